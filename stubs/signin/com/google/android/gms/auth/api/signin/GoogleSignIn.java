// Stand-in for Google Sign-In: the account signed in last, and the one that a test sets for the next sign-in (none by default).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {

    static GoogleSignInAccount next, last;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** For tests only: the account that the next sign-in returns. */
    public static void setNextSignIn(String email, String idToken) {
        next = new GoogleSignInAccount(email, idToken);
    }

    /** The result of the sign-in screen: a sign-in that returns no account (nobody was signed in) failed. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("idToken") == null) {
            return new Task<GoogleSignInAccount>(null, new ApiException("Anmeldung abgebrochen"));
        }
        last = new GoogleSignInAccount(data.getStringExtra("email"), data.getStringExtra("idToken"));
        return new Task<GoogleSignInAccount>(last, null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return last;
    }
}
