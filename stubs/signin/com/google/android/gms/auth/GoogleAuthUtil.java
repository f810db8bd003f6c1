// Stand-in for Google Play services' GoogleAuthUtil: the stand-in caches no tokens, so clearing one has nothing to drop.
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {
    public static void clearToken(Context context, String token) {
    }
}
