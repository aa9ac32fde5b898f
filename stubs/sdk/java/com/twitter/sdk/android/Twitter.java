// Stand-in for Twitter Kit's Twitter kit (Twitter cannot be reached here). It holds its config and
// the session manager, and the identity a run or test has set with setTestIdentity: the only one
// a TwitterLoginButton sign-in succeeds for.
package com.twitter.sdk.android;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

public class Twitter extends Kit {

    private static final SessionManager<TwitterSession> sessionManager = new SessionManager<>();
    private static TwitterSession testIdentity;

    private final TwitterAuthConfig authConfig;

    public Twitter(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    /**
     * Stand-in only: the Twitter identity that the next sign-ins succeed for.
     */
    public static void setTestIdentity(long userId, String userName, String token, String secret) {
        testIdentity = new TwitterSession(new TwitterAuthToken(token, secret), userId, userName);
    }

    /**
     * Stand-in only: forgets the identity and signs it out, so sign-ins fail.
     */
    public static void clearTestIdentity() {
        testIdentity = null;
        sessionManager.setActiveSession(null);
    }

    /**
     * Stand-in only: the session a sign-in gets, or null when no identity is set.
     */
    public static TwitterSession getTestIdentity() {
        return testIdentity;
    }
}
