/*
 * Drives the account screens end to end against the test server: registering with a picked photo,
 * asking for a password reset, entering as a guest and logging out. Each test opens an activity
 * with launch, clicks through its fragments, which are looked up by container id or tag, and
 * pauses with idle so fragment changes settle before the next lookup. Outcomes that depend on the
 * network are awaited with waitUntil. Results are checked on three sides: the next activity
 * started, the member stored on the server, and the session and saved auto-login data on the
 * device.
 */
package com.brisatix.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.brisatix.AppTestBase;
import com.brisatix.R;
import com.brisatix.activities.LoginActivity_;
import com.brisatix.activities.MainActivity_;
import com.brisatix.objects.AutoLoginObject;
import com.brisatix.stubserver.Store;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.SPHelper;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 3, 4, 7 and 8: register with a photo, forgot password, skip as a guest, logout.
 */
public class AccountJobsTest extends AppTestBase {

    /**
     * Starts the login activity and hands back the running instance.
     */
    private LoginActivity_ loginScreen() {
        return launch(LoginActivity_.class, new Intent(app, LoginActivity_.class)).get();
    }

    /** Opens the forgot-password screen from the login choice, through the login screen. */
    private View forgotPasswordScreen() {
        // Each click swaps the shown fragment, so idle lets the transaction finish before the next
        // fragment is looked up in its container.
        LoginActivity_ activity = loginScreen();
        fragmentView(activity, R.id.chooseFragment).findViewById(R.id.loginBtn).performClick();
        idle(500);
        fragmentView(activity, R.id.loginFragment).findViewById(R.id.forgotPasswordBtn).performClick();
        idle(500);
        return fragmentView(activity, R.id.forgotPasswordFragment);
    }

    /**
     * Assumes a fragment sits in the container; with none, findFragmentById returns null and the
     * chained getView throws a NullPointerException.
     */
    private static View fragmentView(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId).getView();
    }

    private static View fragmentViewByTag(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private Intent nextIntent(final Activity activity) throws Exception {
        // A one-slot array lets the lambda record the intent it found, since a lambda cannot
        // assign a local variable; polling stops at the first non-null intent from nextStarted.
        final Intent[] next = new Intent[1];
        waitUntil("the next screen", () -> (next[0] = nextStarted(activity)) != null);
        return next[0];
    }

    @Test
    public void registerWithAPhotoCreatesTheAccountAndOpensTheMainScreen() throws Exception {
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A real 120 by 80 PNG is written to a temporary file so the gallery result points at an
        // image that can be decoded and uploaded.
        File photo = File.createTempFile("avatar", ".png");
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", photo);

        LoginActivity_ activity = loginScreen();
        fragmentView(activity, R.id.chooseFragment).findViewById(R.id.registerBtn).performClick();
        idle(500);
        View register = fragmentView(activity, R.id.registerFragment);
        register.findViewById(R.id.userAvatar).performClick();
        // Clicking the avatar opens the source chooser dialog, whose buttons start activities for
        // a result.
        Dialog chooser = ShadowDialog.getLatestDialog();
        // Backing out of Instagram's sign-in, and a camera that sends back no picture, change nothing.
        ShadowActivity shadow = Shadow.extract(activity);
        chooser.findViewById(R.id.fromInstagram).performClick();
        // No real sign-in or camera screen runs, so each result is fed back by hand through the
        // shadow activity, against the intent that was started.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        chooser.findViewById(R.id.takePhoto).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        register.findViewById(R.id.userAvatar).performClick();
        // The dialog is fetched again because the second avatar click opens a new one.
        chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.fromGallery).performClick();
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The gallery answer carries the temporary file's URI as its data, the picture the
        // register screen then uses.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // A picked photo closes the chooser.
        assertFalse(chooser.isShowing());

        ((EditText) register.findViewById(R.id.name)).setText("Nina New");
        ((EditText) register.findViewById(R.id.username)).setText("nina_new");
        ((EditText) register.findViewById(R.id.email)).setText("nina@example.com");
        ((EditText) register.findViewById(R.id.password)).setText("nina-secret");
        // The header's right button submits the form typed above.
        fragmentView(activity, R.id.header).findViewById(R.id.rightBtn).performClick();

        assertEquals(MainActivity_.class.getName(), nextIntent(activity).getComponent().getClassName());
        Store.Member member = server.store().memberByLogin("nina_new");
        assertNotNull(member);
        assertEquals("nina@example.com", member.email);
        assertEquals("Nina New", member.name);
        assertEquals("nina-secret", member.password);
        // The session user is the new member, so registering also signs in.
        assertEquals(member.id, SessionManager.getInstance().getCurrentSession().user.getId());
        // The saved auto-login entry is JSON; decoding it with Gson shows the new user name was
        // kept for the next start.
        AutoLoginObject saved = new Gson().fromJson(SPHelper.getData(app, "auto_login_object"), AutoLoginObject.class);
        assertEquals("nina_new", saved.username);
        // The avatar is the uploaded photo, not the one the server makes when none is sent.
        String avatar = SessionManager.getInstance().getCurrentSession().user.getAvatar();
        // The URL is passed as the message so a failure reports which avatar was given.
        assertFalse(avatar, avatar.endsWith("/img/" + member.id + ".png"));
        // A 200 response and a stream that ImageIO decodes to a non-null image show the uploaded
        // photo is served back as a picture.
        HttpURLConnection connection = (HttpURLConnection) new URL(avatar).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            assertNotNull(ImageIO.read(in));
        }
    }

    @Test
    public void forgotPasswordSendsTheResetAndSaysSo() throws Exception {
        View forgot = forgotPasswordScreen();
        // The helper's clicks must end on a shown forgot-password screen.
        assertTrue(shown(forgot));
        ((EditText) forgot.findViewById(R.id.email)).setText("anna@example.com");
        forgot.findViewById(R.id.send).performClick();
        // The expected text comes from the app's resources, so the check does not hang on its
        // wording.
        final String message = app.getString(R.string.forgot_password_message);
        // Success shows only as a toast, so the test waits for the latest toast's text to match.
        waitUntil("the reset message", () -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void forgotPasswordShowsTheRefusalOnTheFieldThatWasUsed() throws Exception {
        View forgot = forgotPasswordScreen();
        final EditText email = (EditText) forgot.findViewById(R.id.email);
        final EditText username = (EditText) forgot.findViewById(R.id.username);
        // The email wins when both are filled.
        email.setText("nobody@example.com");
        username.setText("anna_k");
        forgot.findViewById(R.id.send).performClick();
        // The refusal arrives as an error set on the field that was used, so the test waits for
        // that error to appear.
        waitUntil("the email error", () -> email.getError() != null);
        assertEquals("No account with this email", email.getError().toString());
        assertNull(username.getError());
        // Clearing the email makes the user name the field used next; the old email error is
        // dropped too so no stale error stays on screen.
        email.setText("");
        email.setError(null);
        username.setText("nobody");
        forgot.findViewById(R.id.send).performClick();
        waitUntil("the user name error", () -> username.getError() != null);
        assertEquals("No account with this user name", username.getError().toString());
        // Refusals appear on the fields alone; no toast is shown for either.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skipOpensTheMainScreenAsAGuestWhoMustSignInForOwnProfile() throws Exception {
        LoginActivity_ activity = loginScreen();
        fragmentView(activity, R.id.chooseFragment).findViewById(R.id.skipBtn).performClick();
        Intent main = nextIntent(activity);
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        // The session member is flagged anonymous, and the saved auto-login entry reads back as an
        // empty string.
        assertTrue(SessionManager.getInstance().getMember().anonymous);
        assertEquals("", SPHelper.getData(app, "auto_login_object"));

        // The intent the login screen sent is launched so the guest's main screen can be tested.
        MainActivity_ mainActivity = launch(MainActivity_.class, main).get();
        fragmentViewByTag(mainActivity, "headerFragment").findViewById(R.id.profileBtn).performClick();
        idle(500);
        // For a guest, the profile button opens a prompt to log in or sign up instead of a
        // profile.
        View prompt = fragmentViewByTag(mainActivity, "loginOrSignUpFragment");
        assertTrue(shown(prompt));
        prompt.findViewById(R.id.loginBtn).performClick();
        Intent login = nextIntent(mainActivity);
        assertEquals(LoginActivity_.class.getName(), login.getComponent().getClassName());
        // Going to log in finishes the main screen instead of leaving it under the login screen.
        assertTrue(mainActivity.isFinishing());
        LoginActivity_ loginActivity = launch(LoginActivity_.class, login).get();
        idle(500);
        // The login screen opened this way shows the login form at once, skipping the choice
        // screen.
        assertTrue(shown(fragmentView(loginActivity, R.id.loginFragment)));
        assertFalse(shown(fragmentView(loginActivity, R.id.chooseFragment)));
    }

    @Test
    public void logoutForgetsTheSavedLoginAndOpensTheLoginScreen() throws Exception {
        // signIn sets the session; the auto-login entry is then written by hand so the test can
        // see logout remove it.
        signIn("testuser", "testpassword");
        SPHelper.saveData(app, "auto_login_object", new Gson().toJson(new AutoLoginObject("testuser", "testpassword", SPHelper.LastLoginType.NORMAL)));
        final MainActivity_ main = launch(MainActivity_.class, new Intent(app, MainActivity_.class)).get();
        fragmentViewByTag(main, "headerFragment").findViewById(R.id.profileBtn).performClick();
        final View profile = fragmentViewByTag(main, "profileFragment");
        // The settings button shows once the own profile has loaded, so the test waits for it
        // before clicking.
        waitUntil("the own profile's settings button", () -> shown(profile.findViewById(R.id.settings)));
        profile.findViewById(R.id.settings).performClick();
        idle(500);
        fragmentViewByTag(main, "settingsProfileFragment").findViewById(R.id.logoutBtn).performClick();
        assertEquals(LoginActivity_.class.getName(), nextIntent(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout removes the saved entry entirely, so it reads back null.
        assertNull(SPHelper.getData(app, "auto_login_object"));
    }
}
