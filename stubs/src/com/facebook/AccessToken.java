package com.facebook;

/** Stand-in for the Facebook SDK's AccessToken (facebook-login): the signed-in user's token. */
public class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Kept only in memory; the SDK also caches and broadcasts it.
     */
    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}
