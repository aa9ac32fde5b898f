/*
 * Drives LoginActivity_ under Robolectric through its fragments: the choose screen leads to the
 * login form, whose submit either starts MainActivity_ or puts the server's error message on the
 * email or password field. A further test checks that the shown screen survives a pause and resume
 * and a recreation, and that back and login still work afterwards. Fragments are reached by
 * container id through screen, server replies are awaited with waitUntil, and nextStarted gives
 * the next intent the activity started, or null when there is none.
 */
package com.brisatix.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.brisatix.AppTestBase;
import com.brisatix.R;
import com.brisatix.activities.LoginActivity_;
import com.brisatix.activities.MainActivity_;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginJobsTest extends AppTestBase {

    @Test
    public void loginWithUsernameAndPasswordOpensTheMainScreen() throws Exception {
        // The activity is opened with a plain intent, so it starts on the choose screen.
        final LoginActivity_ activity = launch(LoginActivity_.class, new Intent(app, LoginActivity_.class)).get();
        View choose = activity.getSupportFragmentManager().findFragmentById(R.id.chooseFragment).getView();
        choose.findViewById(R.id.loginBtn).performClick();
        idle(500);
        View login = activity.getSupportFragmentManager().findFragmentById(R.id.loginFragment).getView();
        ((EditText) login.findViewById(R.id.email)).setText("testuser");
        ((EditText) login.findViewById(R.id.password)).setText("testpassword");
        login.findViewById(R.id.loginBtn).performClick();
        final Intent[] next = new Intent[1];
        // The lambda stores each polled intent in next so that the one found can be asserted on
        // afterwards.
        waitUntil("the main screen", () -> (next[0] = nextStarted(activity)) != null);
        assertEquals(MainActivity_.class.getName(), next[0].getComponent().getClassName());
    }

    @Test
    public void refusedLoginShowsTheServerErrorOnItsField() throws Exception {
        final LoginActivity_ activity = launch(LoginActivity_.class, new Intent(app, LoginActivity_.class)).get();
        activity.getSupportFragmentManager().findFragmentById(R.id.chooseFragment).getView().findViewById(R.id.loginBtn).performClick();
        idle(500);
        View login = activity.getSupportFragmentManager().findFragmentById(R.id.loginFragment).getView();
        final EditText email = (EditText) login.findViewById(R.id.email);
        final EditText password = (EditText) login.findViewById(R.id.password);
        email.setText("nobody");
        password.setText("testpassword");
        login.findViewById(R.id.loginBtn).performClick();
        waitUntil("the login error", () -> email.getError() != null);
        // The server's exact message is expected on the email field, and the password field must
        // stay free of errors.
        assertEquals("No account with this user name or email", email.getError().toString());
        assertNull(password.getError());
        email.setText("testuser");
        password.setText("wrong-password");
        login.findViewById(R.id.loginBtn).performClick();
        waitUntil("the password error", () -> password.getError() != null);
        assertEquals("Wrong password", password.getError().toString());
        // The earlier email error must be gone after the second attempt, which puts its error on
        // the password field only.
        assertNull(email.getError());
        // Neither refused attempt may start another activity.
        assertNull(nextStarted(activity));
    }

    @Test
    public void screensStayAsTheyWereOverAReturnAndARecreation() throws Exception {
        // Opened on the login screen, as a guest's way to log in does; forgot password stays after a return.
        ActivityController<LoginActivity_> controller = launch(LoginActivity_.class, LoginActivity_.intent(app).goToFragment("login").get());
        LoginActivity_ activity = controller.get();
        screen(activity, R.id.loginFragment).findViewById(R.id.forgotPasswordBtn).performClick();
        idle(500);
        // A pause followed by a resume stands for leaving the app and coming back.
        controller.pause().resume();
        assertFalse(shown(screen(activity, R.id.loginFragment)));
        assertTrue(shown(screen(activity, R.id.forgotPasswordFragment)));

        // Recreated, as on a rotation: each screen once, the same one shown, and back and login still work.
        activity = controller.recreate().get();
        // A recreation must end up with exactly seven fragments, so screens that were added again
        // would raise the count.
        assertEquals(7, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(shown(screen(activity, R.id.forgotPasswordFragment)));
        activity.onBackPressed();
        // The two presses step back from forgot password to the login form and then to the choose
        // screen, whose login button is tapped next.
        activity.onBackPressed();
        idle(500);
        screen(activity, R.id.chooseFragment).findViewById(R.id.loginBtn).performClick();
        idle(500);
        assertTrue(shown(screen(activity, R.id.loginFragment)));
        assertFalse(shown(screen(activity, R.id.chooseFragment)));
    }

    /**
     * Throws if no fragment sits in the container, which fails the calling test.
     */
    private static View screen(LoginActivity_ activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId).getView();
    }
}
