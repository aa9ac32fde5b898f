// Stand-in for Twitter Kit's SessionManager: the active session, in memory only.
package com.twitter.sdk.android.core;

public class SessionManager<T> {

    private T activeSession;

    /**
     * @return the session of the last sign-in, or null
     */
    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }
}
