// Stand-in for the Facebook SDK's LoginButton: a button that opens the login screen for its fragment.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private Fragment fragment;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.startActivityForResult(LoginManager.getInstance().takeLoginIntent(), CallbackManager.LOGIN_REQUEST_CODE);
            }
        });
    }

    /** Permissions are not modelled: a login grants the e-mail. */
    public void setReadPermissions(String... permissions) {
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(callback);
    }
}
