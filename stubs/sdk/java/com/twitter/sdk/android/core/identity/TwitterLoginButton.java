// Stand-in for Twitter Kit's TwitterLoginButton (Twitter cannot be reached here). A click signs in:
// it succeeds only for the identity set with Twitter.setTestIdentity, else it fails as cancelled.
// As with the real auth activity, the result comes back through the host activity's
// onActivityResult (posted to the main looper), which the app forwards to this button's
// onActivityResult; the active session is set before the callback's success runs.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.lang.reflect.Method;

public class TwitterLoginButton extends Button {

    /**
     * The request code of the sign-in result, as in the real kit.
     */
    private static final int AUTH_REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;
    private TwitterSession pendingSession;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> authorize());
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /**
     * Results with another request code (Facebook's, for example) are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != AUTH_REQUEST_CODE || callback == null) {
            return;
        }
        TwitterSession session = pendingSession;
        pendingSession = null;
        if (resultCode == Activity.RESULT_OK && session != null) {
            Twitter.getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }

    /**
     * The context must be an Activity: the result goes to its onActivityResult.
     */
    private void authorize() {
        final Activity activity = (Activity) getContext();
        // No sign-in screen is shown, unlike Twitter Kit; the set identity is taken at once.
        pendingSession = Twitter.getTestIdentity();
        final int resultCode = pendingSession != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, AUTH_REQUEST_CODE, resultCode, new Intent());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
