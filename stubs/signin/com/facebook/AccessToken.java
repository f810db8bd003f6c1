// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in Facebook user; nobody is signed in by default.
package com.facebook;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    final String email;

    public AccessToken(String token, String email) {
        this.token = token;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
