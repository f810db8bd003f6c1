// Stand-in for Google Sign-In's GoogleSignInClient: the request for the sign-in screen, sign-out and revoke.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    /** The sign-in screen returns the account set for the next sign-in, if any. */
    public Intent getSignInIntent() {
        Intent intent = new Intent("com.google.android.gms.auth.SIGN_IN");
        if (GoogleSignIn.next != null) {
            intent.putExtra("email", GoogleSignIn.next.getEmail()).putExtra("idToken", GoogleSignIn.next.getIdToken());
        }
        GoogleSignIn.next = null;
        return intent;
    }

    public void signOut() {
        GoogleSignIn.last = null;
    }

    public void revokeAccess() {
        GoogleSignIn.last = null;
    }
}
