// Stand-in for Google Sign-In's GoogleSignInAccount: e-mail and ID token of a signed-in account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email, idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}
