/*
 * Exercises reply handling end to end against the test server. Recorder subclasses MyCallback and
 * keeps whatever reaches onSuccess, onError or onUnknownError, setting done so that each test can
 * poll it with waitUntil. Every call goes through BrisatixModel's singleton API with the callback
 * passed as a raw AbstractCallback. Tests of BaseActivity's shared failure handling host the
 * callback on a launched LoginActivity_ and let unknown errors through. The other tests pass a
 * null activity and claim the error themselves.
 */
package com.brisatix.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.brisatix.AppTestBase;
import com.brisatix.activities.LoginActivity_;
import com.brisatix.network.request_objects.LoginRequest;
import com.brisatix.objects.MemberObject;
import com.brisatix.objects.SessionObject;
import com.brisatix.stubserver.Store;
import com.brisatix.utilities.NetworkChangeReceiver;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.views.ServerChooser;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The reply envelope {status, data, me, errors} through SuccessResponse and MyCallback, and the
 * common handling of failed calls in BaseActivity.
 */
public class ReplyEnvelopeTest extends AppTestBase {

    /** Keeps what MyCallback hands on; an unknown error is passed on to the activity if passOn. */
    private static class Recorder<T> extends MyCallback<T> {
        /**
         * When true, onUnknownError returns false and the failure goes on to the activity's common
         * handling. When false, it returns true and the failure stops here.
         */
        final boolean passOn;
        T result;
        ErrorResponse error;
        boolean unknown;
        /**
         * Set by all three handlers, so a wait ends on success or on either kind of failure.
         */
        boolean done;

        Recorder(Activity activity, boolean passOn) {
            super(activity);
            this.passOn = passOn;
        }

        @Override
        public void onSuccess(T t, boolean fromCache) {
            result = t;
            done = true;
        }

        @Override
        public void onError(ErrorResponse errorResponse) {
            error = errorResponse;
            done = true;
        }

        @Override
        public boolean onUnknownError(RetrofitError retrofitError) {
            unknown = true;
            done = true;
            return !passOn;
        }
    }

    /**
     * The field is read on each call, so a test always gets the API the model holds at that
     * moment.
     */
    private static BrisatixApi api() {
        return BrisatixModel.getInstance().brisatixApi;
    }

    @Test
    public void statusTrueIsParsedIntoTheDeclaredTypeWithTheSenderAsMe() throws Exception {
        signIn("testuser", "testpassword");
        // No activity is hosted, and with passOn false an unknown error never needs one.
        final Recorder<MemberObject[]> following = new Recorder<>(null, false);
        api().getFollowing("m1", (AbstractCallback) following);
        waitUntil("the following list", () -> following.done);
        assertNull(following.error);
        assertFalse(following.unknown);
        List<String> expected = new ArrayList<>(), got = new ArrayList<>();
        // The expected ids come from the stub store in its own order, so the comparison checks
        // both content and order of the parsed array.
        for (Store.Member m : server.store().followingOf("m1")) {
            expected.add(m.id);
        }
        for (MemberObject m : following.result) {
            got.add(m.getId());
        }
        assertEquals(expected, got);
        // me is taken from the envelope and must be the signed-in member, not one of the listed
        // ones.
        assertEquals("m1", following.me.getId());
    }

    @Test
    public void statusFalseGoesToOnErrorWithTheServersErrorsInOrder() throws Exception {
        final Recorder<SessionObject> login = new Recorder<>(null, false);
        // No signIn first: the login call itself is refused with status false.
        api().login(new LoginRequest("testuser", "wrong-password"), (AbstractCallback) login);
        waitUntil("the refused login", () -> login.done);
        // errors maps each failing field to its message; only the password field fails here.
        assertEquals(Collections.singletonMap("password", "Wrong password"), login.error.errors);
        assertNull(login.result);
        assertFalse(login.unknown);

        // Without its own onError, a callback shows the errors in a dialog, one a line.
        Activity host = launch(LoginActivity_.class, new Intent(app, LoginActivity_.class)).get();
        // The bad email and the one-letter name each produce one server error. Returning true from
        // onUnknownError keeps a transport failure from showing a different dialog.
        api().signupSocial("not-an-email", 5L, "facebook", "x", "X", (AbstractCallback) new MyCallback<MemberObject>(host) {
            @Override
            public void onSuccess(MemberObject memberObject, boolean fromCache) {
            }

            @Override
            public boolean onUnknownError(RetrofitError retrofitError) {
                return true;
            }
        });
        waitUntil("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Server error", dialog.getTitle().toString());
        // The messages keep the server's order, email first, and each ends with a newline, the
        // last one included.
        assertEquals("Enter a valid email\nA user name has 3 to 30 letters, digits, '_' or '.'\n", dialog.getMessage().toString());
    }

    @Test
    public void http403SendsTheActivityToTheLoginScreen() throws Exception {
        // The server does not know this token, so the call is answered with 403.
        SessionObject expired = new SessionObject();
        expired.accessToken = "expired-token";
        SessionManager.getInstance().saveSession(expired);
        final Activity host = launch(LoginActivity_.class, new Intent(app, LoginActivity_.class)).get();
        // passOn true hands the 403 to the host's common handling, which starts the login screen
        // and finishes the host.
        final Recorder<MemberObject[]> following = new Recorder<>(host, true);
        api().getFollowing("m1", (AbstractCallback) following);
        final Intent[] next = new Intent[1];
        waitUntil("the login screen", () -> (next[0] = nextStarted(host)) != null);
        assertEquals(LoginActivity_.class.getName(), next[0].getComponent().getClassName());
        assertTrue(host.isFinishing());
        assertTrue(following.unknown);
        // The 403 path shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void otherFailuresShowOneConnectionDialogAndNoneOffline() throws Exception {
        // Port 1 on loopback is not expected to accept connections, so each call fails at connect.
        ServerChooser.setHostAddress(app, "http://127.0.0.1:1");
        LoginActivity_ host = launch(LoginActivity_.class, new Intent(app, LoginActivity_.class)).get();
        final Recorder<MemberObject[]> first = new Recorder<>(host, true);
        api().getFollowing("m1", (AbstractCallback) first);
        waitUntil("the failed call", () -> first.done);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        assertEquals("Connection error", ((ShadowAlertDialog) Shadow.extract(shown)).getTitle().toString());
        // A connection failure leaves the host open and starts no other screen.
        assertFalse(host.isFinishing());
        assertNull(nextStarted(host));

        // While one shows, another failure adds none; offline, none is shown at all.
        final Recorder<MemberObject[]> second = new Recorder<>(host, true);
        api().getFollowing("m1", (AbstractCallback) second);
        waitUntil("the second failed call", () -> second.done);
        // The latest dialog is the same object, so the second failure added none.
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
        shown.dismiss();
        // Set on the activity itself, so the offline branch is taken without changing the device's
        // network.
        host.networkStatus = NetworkChangeReceiver.TYPE_NOT_CONNECTED;
        final Recorder<MemberObject[]> offline = new Recorder<>(host, true);
        api().getFollowing("m1", (AbstractCallback) offline);
        waitUntil("the offline call", () -> offline.done);
        // After the dismissal the same dialog is still the latest and is not showing, so the
        // offline failure showed nothing.
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(shown.isShowing());
    }
}
