// Stand-in for the Facebook SDK's LoginManager (Facebook cannot be reached here). A sign-in succeeds
// only for the identity a run or test has set with setTestIdentity; with none set it ends as
// cancelled. As with the real login activity, the result comes back through the host's
// onActivityResult (posted to the main looper), which the app forwards to its CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Collection;

public class LoginManager {

    /**
     * The request code of the login result, as in the real SDK.
     */
    private static final int LOGIN_REQUEST_CODE = 0xface;

    private static final LoginManager instance = new LoginManager();

    private static String testUserId;
    private static String testName;
    private static String testEmail;
    private static String testToken;

    private AccessToken pendingToken;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Stand-in only: the Facebook identity that the next sign-ins succeed for.
     */
    public static void setTestIdentity(String userId, String name, String email, String token) {
        testUserId = userId;
        testName = name;
        testEmail = email;
        testToken = token;
    }

    /**
     * Stand-in only: forgets the identity and signs it out, so sign-ins end as cancelled.
     */
    public static void clearTestIdentity() {
        setTestIdentity(null, null, null, null);
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Stand-in only: the Graph "me" answer for token: id, name and email of the set identity if
     * token is its token, else an empty object.
     */
    public static JSONObject getTestProfile(String token) {
        JSONObject profile = new JSONObject();
        if (testToken != null && testToken.equals(token)) {
            try {
                profile.putOpt("id", testUserId).putOpt("name", testName).putOpt("email", testEmail);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return profile;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(LOGIN_REQUEST_CODE,
                (resultCode, data) -> onActivityResult(resultCode, callback));
    }

    /**
     * The result reaches activity.onActivityResult.
     */
    public void logInWithReadPermissions(final Activity activity, Collection<String> permissions) {
        // The permissions are ignored; the SDK asks the user to grant them.
        final int resultCode = startLogin();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, LOGIN_REQUEST_CODE, resultCode, new Intent());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The result reaches fragment.onActivityResult.
     */
    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        final int resultCode = startLogin();
        new Handler(Looper.getMainLooper()).post(() -> fragment.onActivityResult(LOGIN_REQUEST_CODE, resultCode, new Intent()));
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private int startLogin() {
        pendingToken = testToken != null ? new AccessToken(testToken) : null;
        return pendingToken != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    private boolean onActivityResult(int resultCode, FacebookCallback<LoginResult> callback) {
        AccessToken token = pendingToken;
        pendingToken = null;
        // Any result other than OK ends in onCancel. onError is never called, unlike in the SDK.
        if (resultCode == Activity.RESULT_OK && token != null) {
            AccessToken.setCurrentAccessToken(token);
            callback.onSuccess(new LoginResult(token));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
