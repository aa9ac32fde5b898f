package com.brisatix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisatix.database.DBHelper;
import com.brisatix.network.BrisatixModel;
import com.brisatix.network.request_objects.LoginRequest;
import com.brisatix.objects.SessionObject;
import com.brisatix.stubserver.StubServer;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.views.ServerChooser;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.fail;

/**
 * Runs the app in Robolectric against the replacement server of stubs/server, started on a free
 * port for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so tests do not clash over one.
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        // Points the app's API calls at this test's stub server.
        ServerChooser.setHostAddress(app, server.baseUrl());
        // HTTPS connections use the stub server's socket factory so the app's secure calls can
        // reach it.
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.trustedSocketFactory());
    }

    /**
     * The app's singletons that keep their first instance are dropped, so the next test's
     * application makes new ones.
     */
    @After
    public void stopServer() throws Exception {
        server.stop();
        // Stops file-state tasks of this test, interrupting running ones, so they cannot touch the
        // next test's objects.
        BackgroundExecutor.cancelAll("GET_FILE_STATE", true);
        // Closed before the instance is dropped, so the next test opens its own database.
        DBHelper.getInstance().close();
        for (String name : new String[]{"database.DBHelper", "utilities.helpers.CacheHelper",
                "utilities.helpers.PlayerHelper", "utilities.helpers.FileDownloaderHelper",
                "utilities.helpers.RecordingHelper", "utilities.SessionManager"}) {
            // Each listed class must keep a static field named "instance"; renaming one makes
            // teardown throw NoSuchFieldException.
            Field f = Class.forName("com.brisatix." + name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper (and the calls it waits for) until the condition holds. */
    protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 15 s. The 20 ms sleep lets background threads move on between looper
        // runs.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // A null result counts as not yet.
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Lets the main looper run the tasks due in the given time, e.g. the screens' delays. */
    protected void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Signs in through the app's own login call and stores the session, as the login screen does. */
    protected SessionObject signIn(final String login, String password) throws Exception {
        final SessionObject[] session = new SessionObject[1];
        BrisatixModel.getInstance().brisatixApi.login(new LoginRequest(login, password),
                (com.brisatix.network.AbstractCallback) new com.brisatix.network.MyCallback<SessionObject>(null) {
                    @Override
                    public void onSuccess(SessionObject s, boolean fromCache) {
                        SessionManager.getInstance().saveSession(s);
                        session[0] = s;
                    }

                    @Override
                    public boolean onUnknownError(retrofit.RetrofitError error) {
                        // A failed login never sets the session, so waitUntil fails after its
                        // timeout.
                        return true;
                    }
                });
        waitUntil("sign-in of " + login, () -> session[0] != null);
        return session[0];
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        // setup takes the activity through create, start, resume and being visible.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    protected static Intent nextStarted(Activity activity) {
        // Each call takes the next started intent off the queue; it returns null when there is
        // none.
        return ((ShadowActivity) Shadow.extract(activity)).getNextStartedActivity();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View view) {
        return view != null && view.isShown();
    }

    /** The views of the given class in the tree under root, in layout order. */
    protected static <T> List<T> views(View root, Class<T> type) {
        List<T> list = new ArrayList<>();
        // The root itself is included, and children follow depth first.
        if (type.isInstance(root)) {
            list.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                list.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return list;
    }
}
