// Stand-in for the Facebook SDK's LoginManager: logs out, and holds the account that a test sets for the next login (none by default).
package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private String nextToken, nextEmail;

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** For tests only: the token and e-mail that the next login returns. */
    public void setNextLogin(String token, String email) {
        nextToken = token;
        nextEmail = email;
    }

    /** The request for the login screen: it returns the account set for the next login, if any. */
    public Intent takeLoginIntent() {
        Intent intent = new Intent("com.facebook.LOGIN");
        if (nextToken != null) {
            intent.putExtra("token", nextToken).putExtra("email", nextEmail);
        }
        nextToken = null;
        nextEmail = null;
        return intent;
    }
}
