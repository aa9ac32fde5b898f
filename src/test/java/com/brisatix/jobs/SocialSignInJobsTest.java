/*
 * Signs in and signs up through Facebook and Twitter from the login activity's choose screen,
 * using test identities set on the two SDKs in place of a real provider. A known social account
 * goes straight to the main screen. A new one first fills in a sign-up fragment and then creates a
 * member on the stub server. nextScreen polls for the intent the activity starts, and savedLogin
 * reads the login kept in shared preferences so the next start can sign in again.
 */
package com.brisatix.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.brisatix.AppTestBase;
import com.brisatix.R;
import com.brisatix.activities.LoginActivity_;
import com.brisatix.activities.MainActivity_;
import com.brisatix.activities.SplashScreenActivity_;
import com.brisatix.objects.AutoLoginObject;
import com.brisatix.stubserver.Store;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.SPHelper;
import com.facebook.login.LoginManager;
import com.google.gson.Gson;
import com.twitter.sdk.android.Twitter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Jobs 5 and 6: signing in and signing up with Facebook and Twitter, from the choose screen.
 */
public class SocialSignInJobsTest extends AppTestBase {

    /**
     * Runs both before and after each test so no social identity carries over from one test to
     * another.
     */
    @Before
    @After
    public void forgetSocialIdentities() {
        LoginManager.clearTestIdentity();
        Twitter.clearTestIdentity();
    }

    private LoginActivity_ loginScreen() {
        return launch(LoginActivity_.class, new Intent(app, LoginActivity_.class)).get();
    }

    private static View fragmentView(FragmentActivity activity, int containerId) {
        // Returns the view of the fragment hosted in the given container of the activity.
        return activity.getSupportFragmentManager().findFragmentById(containerId).getView();
    }

    /** Waits for the activity to start another screen and returns that screen's class. */
    private String nextScreen(final Activity activity) throws Exception {
        // A one-element array holds the intent because the lambda cannot assign a local variable,
        // and the poll stops at the first started intent.
        final Intent[] next = new Intent[1];
        waitUntil("the next screen", () -> (next[0] = nextStarted(activity)) != null);
        return next[0].getComponent().getClassName();
    }

    private AutoLoginObject savedLogin() {
        // The saved login is JSON under auto_login_object, parsed back with Gson.
        return new Gson().fromJson(SPHelper.getData(app, "auto_login_object"), AutoLoginObject.class);
    }

    @Test
    public void facebookSignInWithAKnownAccountOpensTheMainScreen() throws Exception {
        LoginManager.setTestIdentity("100200300", "Jan Berg", "jan@example.com", "fb-token-jan");
        LoginActivity_ activity = loginScreen();
        fragmentView(activity, R.id.chooseFragment).findViewById(R.id.facebookSignUp).performClick();
        // The Facebook id belongs to an existing member, so sign-in skips the sign-up screen and
        // signs in as m5.
        assertEquals(MainActivity_.class.getName(), nextScreen(activity));
        assertEquals("m5", SessionManager.getInstance().getCurrentSession().user.getId());
        assertEquals(SPHelper.LastLoginType.FACEBOOK, savedLogin().loginType);
    }

    @Test
    public void facebookSignUpOfANewAccountFinishesOnTheServer() throws Exception {
        LoginManager.setTestIdentity("700800900", "Nora Field", "nora@example.com", "fb-token-nora");
        LoginActivity_ activity = loginScreen();
        fragmentView(activity, R.id.chooseFragment).findViewById(R.id.facebookSignUp).performClick();
        final EditText username = (EditText) fragmentView(activity, R.id.facebookSignUpFragment).findViewById(R.id.username);
        // The sign-up form is filled asynchronously, so the test waits until the username field is
        // shown with the proposed name.
        waitUntil("the Facebook sign-up screen", () -> shown(username) && "nora".equals(username.getText().toString()));
        // The header's right button submits the sign-up.
        fragmentView(activity, R.id.header).findViewById(R.id.rightBtn).performClick();
        assertEquals(MainActivity_.class.getName(), nextScreen(activity));
        Store.Member member = server.store().memberByLogin("nora");
        assertNotNull(member);
        assertEquals("facebook", member.socialPlatform);
        assertEquals("700800900", member.socialId);
        assertEquals("nora@example.com", member.email);
        assertEquals("Nora Field", member.name);
        // The new member becomes the current session's user.
        assertEquals(member.id, SessionManager.getInstance().getCurrentSession().user.getId());
    }

    @Test
    public void twitterSignUpThenSignInAndTheNextStartUseTheNewAccount() throws Exception {
        Twitter.setTestIdentity(4242L, "tom_tweets", "tw-token", "tw-secret");
        LoginActivity_ activity = loginScreen();
        fragmentView(activity, R.id.chooseFragment).findViewById(R.id.twitterSignUp).performClick();
        View signUp = fragmentView(activity, R.id.twitterSignUpFragment);
        final EditText username = (EditText) signUp.findViewById(R.id.username);
        waitUntil("the Twitter sign-up screen", () -> shown(username) && "tom_tweets".equals(username.getText().toString()));
        ((EditText) signUp.findViewById(R.id.email)).setText("tom@example.com");
        fragmentView(activity, R.id.header).findViewById(R.id.rightBtn).performClick();
        assertEquals(MainActivity_.class.getName(), nextScreen(activity));
        Store.Member member = server.store().memberByLogin("tom_tweets");
        assertNotNull(member);
        assertEquals("twitter", member.socialPlatform);
        assertEquals("4242", member.socialId);
        assertEquals("tom@example.com", member.email);

        // Now a known account: straight to the main screen, and remembered for the next start.
        LoginActivity_ again = loginScreen();
        fragmentView(again, R.id.chooseFragment).findViewById(R.id.twitterSignUp).performClick();
        assertEquals(MainActivity_.class.getName(), nextScreen(again));
        assertEquals(SPHelper.LastLoginType.TWITTER, savedLogin().loginType);

        // Clearing the session makes the splash screen sign in again from the saved Twitter login.
        SessionManager.getInstance().saveSession(null);
        final SplashScreenActivity_ splash = launch(SplashScreenActivity_.class, new Intent(app, SplashScreenActivity_.class)).get();
        // The idle lets the splash screen run before the test looks for the screen it starts.
        idle(750);
        assertEquals(MainActivity_.class.getName(), nextScreen(splash));
        assertEquals(member.id, SessionManager.getInstance().getCurrentSession().user.getId());
    }
}
