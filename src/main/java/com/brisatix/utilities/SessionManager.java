/*
 * initInstance must run first: getInstance returns null until then, and the first context passed
 * is the one kept. Reads load lazily from preferences when the in-memory copy is empty. Writes
 * update memory at once and save asynchronously through apply. Settings are stored under their own
 * key as well as on the member; notifySettingsChanged saves the member's settings and then tells
 * the registered listeners.
 */
package com.brisatix.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.brisatix.activities.MainActivity;
import com.brisatix.objects.MemberObject;
import com.brisatix.objects.SessionObject;
import com.brisatix.objects.SettingsObject;

import java.util.ArrayList;

/**
 * Process-wide holder of the session, member and settings, cached in memory and saved as JSON in
 * the "com.brisatix.sp" preferences.
 */
public class SessionManager {

    public interface onSettingsChanged{
        public void onSettingsChanged();
    }
    private static final String SESSION_SP = "session_object";
    private static final String MEMBER_SP = "member_object";
    private static final String SETTINGS_SP = "settings_object";
    private static SessionManager instance = null;
    private Context context;
    private SessionObject currentSession = null;
    private MemberObject currentMember = null;
    /**
     * Listeners are notified in the order they were added. Adding the same listener twice makes it
     * run twice, and a remove takes out one occurrence.
     */
    private ArrayList<onSettingsChanged> settingsListeners = new ArrayList<>();
    private SessionManager(){

    }
    public static void  initInstance(Context context){
        if(instance == null){
            instance = new SessionManager();
            instance.context = context;
        }
    }

    public static SessionManager getInstance(){
        return instance;
    }

    public void saveSession(SessionObject session){
        this.currentSession = session;
        // The session's user becomes the current member; a null session clears only the session
        // and leaves the member cached.
        if(currentSession!=null)
            setMember(currentSession.user);
        Gson gson = new Gson();
        // A null session is still written, as Gson's JSON for null, so a later load falls back to
        // an empty SessionObject.
        String json = gson.toJson(session);
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brisatix.sp", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(SESSION_SP, json).apply();
    }
    public void setMember(MemberObject member){
        this.currentMember = member;
        Gson gson = new Gson();
        String json = gson.toJson(currentMember);
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brisatix.sp", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(MEMBER_SP, json).apply();
    }
    private void saveSettings(SettingsObject settings){
        Gson gson = new Gson();
        String json = gson.toJson(settings);
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brisatix.sp", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(SETTINGS_SP, json).apply();
    }

    public SettingsObject getSettings(){
        Gson gson = new Gson();
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.brisatix.sp", Context.MODE_PRIVATE);
        // Read fresh from preferences on every call, with no caching. When parsing yields null, a
        // default SettingsObject is returned, so the result is never null.
        SettingsObject settingsObject = gson.fromJson(sharedPreferences.getString(SETTINGS_SP, ""), SettingsObject.class);
        if(settingsObject == null){
            settingsObject = new SettingsObject();
        }
        return settingsObject;
    }

    public MemberObject getMember(){
        if(currentMember == null) {
            Gson gson = new Gson();
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.brisatix.sp", Context.MODE_PRIVATE);
            // May stay null when no member was saved, and then getMember returns null.
            currentMember = gson.fromJson(sharedPreferences.getString(MEMBER_SP, ""), MemberObject.class);

        }
        // A member stored without settings gets the separately stored settings, or the defaults.
        if(currentMember != null && currentMember.settings == null){
            currentMember.settings = SessionManager.this.getSettings();
        }
        return currentMember;
    }

    public SessionObject getCurrentSession(){
        if(currentSession == null) {
            Gson gson = new Gson();
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.brisatix.sp", Context.MODE_PRIVATE);
            currentSession = gson.fromJson(sharedPreferences.getString(SESSION_SP, ""), SessionObject.class);
            // Never returns null: a missing session becomes a fresh SessionObject, which is then
            // cached.
            if(currentSession == null){
                currentSession = new SessionObject();
            }
        }
        return currentSession;
    }

    public void addSettingsListeners(onSettingsChanged s){
        settingsListeners.add(s);
    }
    public void removeSettingsListeners(onSettingsChanged s){
        settingsListeners.remove(s);
    }
    public void notifySettingsChanged(){
        // Saves the cached member's settings rather than a fresh load, so the member must already
        // be in memory through setMember, saveSession or getMember.
        saveSettings(currentMember.settings);
        for(onSettingsChanged s: settingsListeners)
            s.onSettingsChanged();
    }

    public boolean canPerformAction(MainActivity activity) {
        // Anonymous members are sent to the login and sign-up screen, and the action is refused.
        if(getMember().anonymous){
            activity.goToLoginSignUpFragment();
            return false;
        }
        return true;
    }

    public void setNotificationNumber(MemberObject member){
        MemberObject m = getMember();
        // Only these three counters are taken from the given member; the rest of the stored member
        // is kept and then saved.
        m.notificationCounter = member.notificationCounter;
        m.followersCount = member.followersCount;
        m.followingCount = member.followingCount;
        setMember(m);
    }
}
