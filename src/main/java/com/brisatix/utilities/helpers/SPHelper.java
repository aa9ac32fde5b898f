package com.brisatix.utilities.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.twitter.sdk.android.core.TwitterAuthToken;

/**
 * Plain key/value storage in the "com.brisatix.sp" preferences (the file SessionManager uses),
 * plus the Facebook and Twitter sign-in details kept for the automatic social login.
 */
public class SPHelper {

    /**
     * How the user signed in last. Stored by name (Gson) inside "auto_login_object".
     */
    public enum LastLoginType {
        NORMAL, FACEBOOK, TWITTER
    }

    /**
     * Every helper here reads and writes this one private file, so key names must not collide with
     * other callers' keys.
     */
    private static final String SP_NAME = "com.brisatix.sp";

    private static final String TWITTER_USERNAME = "twitter_username";
    private static final String TWITTER_USER_ID = "twitter_user_id";
    private static final String TWITTER_TOKEN = "twitter_token";

    private static final String FB_TOKEN = "facebook_token";
    private static final String FB_USER_ID = "facebook_user_id";
    private static final String FB_NAME = "facebook_name";
    private static final String FB_EMAIL = "facebook_email";

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getData(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void saveData(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        putOrRemove(editor, key, value);
        // apply() writes to disk in the background, but the in-memory values change at once, so a
        // read right after sees the new value.
        editor.apply();
    }

    // ******** TWITTER ********

    public static void saveTwitterInfo(Context context, String userName, long userId, TwitterAuthToken authToken) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        putOrRemove(editor, TWITTER_USERNAME, userName);
        // The id is always written, even when the name or token is null, so a stored 0 and no
        // sign-in read the same.
        editor.putLong(TWITTER_USER_ID, userId);
        // Only the token string is kept from the auth token.
        putOrRemove(editor, TWITTER_TOKEN, authToken != null ? authToken.token : null);
        editor.apply();
    }

    /**
     * 0 when no Twitter sign-in was stored.
     */
    public static long getTwitterUserId(Context context) {
        return getPreferences(context).getLong(TWITTER_USER_ID, 0L);
    }

    public static String getTwitterUsername(Context context) {
        return getPreferences(context).getString(TWITTER_USERNAME, null);
    }

    public static String getTwitterToken(Context context) {
        return getPreferences(context).getString(TWITTER_TOKEN, null);
    }

    // ******** FACEBOOK ********

    /**
     * Null arguments remove what was stored before for that field.
     */
    public static void saveFacebookInfo(Context context, String token, Long id, String name, String email) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        putOrRemove(editor, FB_TOKEN, token);
        // Long rather than long, so that null can clear a previously stored id.
        if (id != null) {
            editor.putLong(FB_USER_ID, id);
        } else {
            editor.remove(FB_USER_ID);
        }
        putOrRemove(editor, FB_NAME, name);
        putOrRemove(editor, FB_EMAIL, email);
        editor.apply();
    }

    /**
     * 0 when no Facebook sign-in was stored.
     */
    public static long getFbUserId(Context context) {
        return getPreferences(context).getLong(FB_USER_ID, 0L);
    }

    public static String getFbEmail(Context context) {
        return getPreferences(context).getString(FB_EMAIL, null);
    }

    public static String getFbToken(Context context) {
        return getPreferences(context).getString(FB_TOKEN, null);
    }

    /**
     * The Facebook display name given to saveFacebookInfo.
     */
    public static String getFbUName(Context context) {
        return getPreferences(context).getString(FB_NAME, null);
    }

    /**
     * Removing instead of storing null means an absent key and a cleared one both read back as
     * null.
     */
    private static void putOrRemove(SharedPreferences.Editor editor, String key, String value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
    }
}
