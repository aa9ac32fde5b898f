package com.brisatix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brisatix.activities.SplashScreenActivity_;
import com.brisatix.objects.AutoLoginObject;
import com.brisatix.stubserver.StubServer;
import com.brisatix.utilities.helpers.SPHelper;
import com.brisatix.utilities.views.ServerChooser;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app as a person would, in Robolectric as its host. Starts the replacement
 * server of stubs/server with its seed data, launches the manifest's launcher activity under
 * BrisatixApplication, follows the screens it starts, then prints where it got to and saves a
 * screenshot. Run by the README's start command, not by the default test run.
 * -Dlogin=user:password starts with that login saved, as after an earlier sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        try {
            ServerChooser.setHostAddress(RuntimeEnvironment.getApplication(), server.baseUrl());
            String login = System.getProperty("login", "");
            // Without a colon no login is saved. A limit of 2 keeps any colons in the password.
            if (login.contains(":")) {
                String[] parts = login.split(":", 2);
                SPHelper.saveData(RuntimeEnvironment.getApplication(), "auto_login_object",
                        new Gson().toJson(new AutoLoginObject(parts[0], parts[1], SPHelper.LastLoginType.NORMAL)));
            }
            Activity activity = Robolectric.buildActivity(SplashScreenActivity_.class).setup().get();
            // Ten rounds of one second of looper time each; every started activity is built and
            // followed, and earlier ones stay alive.
            for (int second = 0; second < 10; second++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                // Real time for the background calls, which the looper clock does not advance.
                Thread.sleep(200);
                Intent next = ((ShadowActivity) Shadow.extract(activity)).getNextStartedActivity();
                if (next != null) {
                    // Needs an explicit intent; an intent without a component would throw here.
                    activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                }
            }
            View root = activity.getWindow().getDecorView();
            // The decor size comes from the qualifiers: 360x640 dp at xhdpi is 720x1280 px. NATIVE
            // graphics mode makes the drawing produce real pixels.
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            String file = System.getProperty("screenshot", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value has no effect.
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Reached " + activity.getClass().getSimpleName() + " against " + server.baseUrl()
                    + "; screenshot: " + file);
        } finally {
            // Stopped even when a screen throws, so the port is released.
            server.stop();
        }
    }
}
