// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in identity, kept in memory
// only (the real one is also persisted).
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;

    /**
     * Takes only the token string; the SDK's constructor also needs application and user ids.
     */
    public AccessToken(String token) {
        this.token = token;
    }

    /**
     * @return the token of the last sign-in, or null after logOut or before any sign-in
     */
    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    /**
     * Stand-in tokens do not expire.
     */
    public boolean isExpired() {
        return false;
    }

    /**
     * The stand-in grants every permission asked for, so none is declined.
     */
    public Set<String> getDeclinedPermissions() {
        return Collections.emptySet();
    }
}
