/*
 * Runs the splash screen against the test server with different saved logins and checks which
 * screen it opens and what session it leaves. Each test writes a login under the
 * "auto_login_object" key before calling startFromSplash. That helper launches the splash, idles
 * past its delay, polls for the intent it starts and returns the intent's target class. The
 * Facebook test identity is static state, so it is cleared around every test. The last test nulls
 * SessionManager's in-memory fields by reflection to show that the session is read back from
 * storage.
 */
package com.brisatix.jobs;

import android.content.Intent;

import com.brisatix.AppTestBase;
import com.brisatix.activities.LoginActivity_;
import com.brisatix.activities.MainActivity_;
import com.brisatix.activities.SplashScreenActivity_;
import com.brisatix.objects.AutoLoginObject;
import com.brisatix.objects.SessionObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.SPHelper;
import com.brisatix.utilities.views.ServerChooser;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 1: the splash screen signs in again with the saved login and opens the next screen.
 */
public class StartJobsTest extends AppTestBase {

    /**
     * Runs both before and after each test, so an identity set by one test never changes the
     * outcome of a saved Facebook login in another.
     */
    @Before
    @After
    public void forgetFacebookIdentity() {
        LoginManager.clearTestIdentity();
    }

    /** Starts the splash screen, lets its delay pass and returns the class of the screen it opens. */
    private String startFromSplash() throws Exception {
        // get() gives the created activity, and the 750 ms idle lets the splash's delay pass
        // before polling starts.
        final SplashScreenActivity_ splash = launch(SplashScreenActivity_.class, new Intent(app, SplashScreenActivity_.class)).get();
        idle(750);
        final Intent[] next = new Intent[1];
        // A lambda can only capture effectively final locals, so the one-element array carries the
        // found intent out. The poll repeats until nextStarted returns non-null.
        waitUntil("the screen after the splash", () -> (next[0] = nextStarted(splash)) != null);
        // The splash is expected to have finished itself once it has started the next screen.
        assertTrue(splash.isFinishing());
        return next[0].getComponent().getClassName();
    }

    /** Saves the login as the login screens do. */
    private void saveLogin(String username, String password, SPHelper.LastLoginType type) {
        // Stores the login as JSON under the key the splash reads, so no login screen has to be
        // driven.
        SPHelper.saveData(app, "auto_login_object", new Gson().toJson(new AutoLoginObject(username, password, type)));
    }

    @Test
    public void savedLoginSignsInAndOpensTheMainScreen() throws Exception {
        saveLogin("testuser", "testpassword", SPHelper.LastLoginType.NORMAL);
        // A NORMAL login signs in with the password; on the test server "testuser" is member m1.
        assertEquals(MainActivity_.class.getName(), startFromSplash());
        SessionObject session = SessionManager.getInstance().getCurrentSession();
        assertNotNull(session.accessToken);
        assertEquals("m1", session.user.getId());
    }

    @Test
    public void withoutSavedLoginTheLoginScreenOpens() throws Exception {
        // Saving null leaves the splash with no login to use at all.
        SPHelper.saveData(app, "auto_login_object", null);
        assertEquals(LoginActivity_.class.getName(), startFromSplash());
    }

    @Test
    public void unreachableServerStartsOfflineOnTheMainScreenWithTheOldSession() throws Exception {
        // signIn first creates a session whose token must survive. The host is then pointed at
        // port 1 on loopback, so the splash's own sign-in cannot connect.
        String token = signIn("testuser", "testpassword").accessToken;
        saveLogin("testuser", "testpassword", SPHelper.LastLoginType.NORMAL);
        ServerChooser.setHostAddress(app, "http://127.0.0.1:1");
        assertEquals(MainActivity_.class.getName(), startFromSplash());
        // The token is still current, so the failed sign-in neither replaced nor cleared the old
        // session.
        assertEquals(token, SessionManager.getInstance().getCurrentSession().accessToken);
    }

    @Test
    public void loginThatCannotBeUsedOpensTheLoginScreen() throws Exception {
        // What skip saves, a login type this version does not know, and a refused password.
        SPHelper.saveData(app, "auto_login_object", "");
        assertEquals(LoginActivity_.class.getName(), startFromSplash());
        SPHelper.saveData(app, "auto_login_object", "{\"loginType\":\"GOOGLE\"}");
        assertEquals(LoginActivity_.class.getName(), startFromSplash());
        // Every case launches the splash again within the one test, and each launch must reach the
        // login screen on its own.
        saveLogin("testuser", "not-the-password", SPHelper.LastLoginType.NORMAL);
        assertEquals(LoginActivity_.class.getName(), startFromSplash());
        // A saved Facebook login whose sign-in is cancelled (no identity is set).
        saveLogin(null, null, SPHelper.LastLoginType.FACEBOOK);
        assertEquals(LoginActivity_.class.getName(), startFromSplash());
        // A Facebook profile without an email.
        LoginManager.setTestIdentity("100200300", "Jan Berg", null, "fb-token-jan");
        assertEquals(LoginActivity_.class.getName(), startFromSplash());
    }

    @Test
    public void savedFacebookLoginSignsInThroughFacebookAgain() throws Exception {
        // The identity is set before the splash starts, so the Facebook sign-in it begins
        // completes with this email and token.
        LoginManager.setTestIdentity("100200300", "Jan Berg", "jan@example.com", "fb-token-jan");
        saveLogin(null, null, SPHelper.LastLoginType.FACEBOOK);
        assertEquals(MainActivity_.class.getName(), startFromSplash());
        // The test server maps this Facebook identity to m5. The Facebook id is also kept in
        // SPHelper, read back as a long, together with the token.
        assertEquals("m5", SessionManager.getInstance().getCurrentSession().user.getId());
        assertEquals(100200300L, SPHelper.getFbUserId(app));
        assertEquals("fb-token-jan", SPHelper.getFbToken(app));
    }

    @Test
    public void sessionSavedAtStartIsReadBackAfterARestart() throws Exception {
        saveLogin("testuser", "testpassword", SPHelper.LastLoginType.NORMAL);
        // The opened screen is not checked here; only the session this start saves matters.
        startFromSplash();
        String token = SessionManager.getInstance().getCurrentSession().accessToken;
        // As in a new process: nothing is held in memory, so both are read from storage.
        for (String name : new String[]{"currentSession", "currentMember"}) {
            // getDeclaredField reaches the private fields, and setAccessible lets the test null
            // them on the singleton.
            Field held = SessionManager.class.getDeclaredField(name);
            held.setAccessible(true);
            held.set(SessionManager.getInstance(), null);
        }
        // With both fields null, the getters can only answer from stored data.
        assertEquals(token, SessionManager.getInstance().getCurrentSession().accessToken);
        assertEquals("m1", SessionManager.getInstance().getMember().getId());
        // The stored member must bring back its settings too, not just its id.
        assertNotNull(SessionManager.getInstance().getMember().settings);
    }
}
