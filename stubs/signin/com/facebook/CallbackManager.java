// Stand-in for the Facebook SDK's CallbackManager: hands the result of the login screen to the callback a LoginButton registered.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {

    public static final int LOGIN_REQUEST_CODE = 0xface;

    FacebookCallback<LoginResult> callback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void register(FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** A login that returns no token (nobody was signed in) ends as cancelled. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || callback == null) {
            return false;
        }
        String token = data == null ? null : data.getStringExtra("token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken.setCurrentAccessToken(new AccessToken(token, data.getStringExtra("email")));
            callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
