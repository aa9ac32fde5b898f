/*
 * Tests playback started from the feed, the full player's controls, the playback service's
 * notification buttons and the like heart of the full player. The helpers of PlaybackTestBase
 * (openMain, playFromFeed, feedRow, inPlayer) drive the screen, while state is read back from the
 * PlayerHelper and LikesHelper singletons and from the stub server's store. Robolectric records a
 * startService call without running the service, so the notification test builds PlaybackService
 * itself from the recorded intent. notificationView() inflates the one posted notification's
 * remote view, so the buttons in it can be clicked like ordinary views.
 */
package com.brisatix.jobs;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisatix.PlaybackTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.fragments.main.PlayerFragment;
import com.brisatix.fragments.player.PlayerFullButtonsFragment;
import com.brisatix.utilities.PlaybackService;
import com.brisatix.utilities.helpers.LikesHelper;
import com.brisatix.utilities.helpers.PlayerHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayerJobsTest extends PlaybackTestBase {

    @Test
    public void tappingAnEpisodePlaysItPausesResumesAndMarksItPlayedAfterTenSeconds() throws Exception {
        final MainActivity_ activity = openMain();
        playFromFeed(activity, "Morning walk by the river", 45);
        // The server counts one play event for episode y1 once playback has started.
        waitUntil("the play event on the server", () -> server.store().plays("y1") > 0);
        // At the start the time left shows the whole length, written with a minus sign.
        assertEquals("-0:45", ((TextView) inPlayer(activity, R.id.timeLeft)).getText().toString());

        // A second tap on the playing episode opens the full player.
        feedRow(activity, "Morning walk by the river").findViewById(R.id.root).performClick();
        assertTrue(((PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("playerFragment")).isPlayerShowing());

        // The play/pause button of the player pauses the episode.
        inPlayer(activity, R.id.playPause).performClick();
        assertFalse(PlayerHelper.getInstance().isPlaying());
        // Tapping the paused episode resumes it.
        feedRow(activity, "Morning walk by the river").findViewById(R.id.root).performClick();
        assertTrue(PlayerHelper.getInstance().isPlaying());

        // The episode is not yet marked played right after starting.
        assertFalse(PlayerHelper.getInstance().getCurrentYapp().isPlayed());
        // Lets 12 s of playback time pass, more than the ten seconds in the test's name.
        idle(12000);
        final SeekBar progress = (SeekBar) inPlayer(activity, R.id.playProgress);
        // The seek bar must also have reached 11, so the played mark is checked together with
        // progress that kept moving.
        waitUntil("the episode marked played", () -> PlayerHelper.getInstance().getCurrentYapp().isPlayed() && progress.getProgress() >= 11);
        // one play event for the one playback, however often it was paused and resumed
        assertEquals(1, server.store().plays("y1"));
    }

    @Test
    public void theNotificationOfThePlaybackServiceControlsThePlayer() throws Exception {
        MainActivity_ activity = openMain();
        // The intent the activity sent when it started the service, as recorded by the application
        // shadow.
        Intent started = ((ShadowApplication) Shadow.extract(app)).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
        // Builds the service with that intent and runs onCreate, then onStartCommand with flags 0
        // and start id 1.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1);

        playFromFeed(activity, "Morning walk by the river", 45);
        // The notification shows the playing episode's name and a visible pause button.
        View controls = notificationView();
        assertEquals("Morning walk by the river", ((TextView) controls.findViewById(R.id.episodeName)).getText().toString());
        assertEquals(View.VISIBLE, controls.findViewById(R.id.btnPause).getVisibility());

        // Clicking the inflated copy runs the click action the notification's remote view carries.
        controls.findViewById(R.id.btnPause).performClick();
        idle(100);
        assertFalse(PlayerHelper.getInstance().isPlaying());
        // The view is fetched again because each inflated copy shows the notification only as it
        // was when inflated.
        controls = notificationView();
        assertEquals(View.VISIBLE, controls.findViewById(R.id.btnPlay).getVisibility());
        // While paused, play is visible and pause is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, controls.findViewById(R.id.btnPause).getVisibility());

        controls.findViewById(R.id.btnPlay).performClick();
        idle(100);
        assertTrue(PlayerHelper.getInstance().isPlaying());

        final TextView currentTime = (TextView) inPlayer(activity, R.id.currentTime);
        notificationView().findViewById(R.id.btnF).performClick();
        // Forward skips 10 s from the start, so the player's current time reads 0:10; backward
        // then returns it to 0:00.
        waitUntil("a skip of 10 s forward", () -> "0:10".equals(currentTime.getText().toString()));
        notificationView().findViewById(R.id.btnB).performClick();
        waitUntil("a skip of 10 s backward", () -> "0:00".equals(currentTime.getText().toString()));

        // once the service is gone, the player's changes post no notification
        service.destroy();
        // Pausing the player after the service is destroyed must leave the notification list
        // empty.
        PlayerHelper.getInstance().pause();
        idle(100);
        assertTrue(((ShadowNotificationManager) Shadow.extract(app.getSystemService(Context.NOTIFICATION_SERVICE))).getAllNotifications().isEmpty());
    }

    @Test
    public void theHeartOfTheFullPlayerLikesAndUnlikesTheEpisodeOnTheServer() throws Exception {
        signIn("testuser", "testpassword");
        ActivityController<MainActivity_> screen = launch(MainActivity_.class, new Intent(app, MainActivity_.class));
        MainActivity_ activity = screen.get();
        playFromFeed(activity, "Morning walk by the river", 45);
        final TextView likes = (TextView) inPlayer(activity, R.id.likes);
        // Before any tap the episode has two likes on the server.
        assertEquals("2 Likes", likes.getText().toString());
        // the feed row's count follows
        final TextView rowLikes = (TextView) feedRow(activity, "Morning walk by the river").findViewById(R.id.likesCounter);

        inPlayer(activity, R.id.loveBtn).performClick();
        waitUntil("the like", () -> "3 Likes".equals(likes.getText().toString()) && "3".equals(rowLikes.getText().toString()));
        // m1 is the signed-in test user, so the like is stored under that member.
        assertTrue(server.store().episode("y1").likes.contains("m1"));

        inPlayer(activity, R.id.loveBtn).performClick();
        waitUntil("the unlike", () -> "2 Likes".equals(likes.getText().toString()) && "2".equals(rowLikes.getText().toString()));
        // A second tap on the heart unlikes; both the player and the feed row drop back to 2.
        assertFalse(server.store().episode("y1").likes.contains("m1"));

        // A closed screen's player follows no more episodes or likes; a remade screen's player
        // keeps its one set of buttons.
        TextView title = (TextView) inPlayer(activity, R.id.title);
        // The first screen is destroyed while its player views are still held by the test.
        screen.pause().stop().destroy();
        ActivityController<MainActivity_> next = launch(MainActivity_.class, new Intent(app, MainActivity_.class));
        playFromFeed(next.get(), "Coffee shop chatter", 60);
        // A like change for y1 after that must not reach the destroyed screen's views.
        LikesHelper.getInstance().notifyLikesChanged(3, "y1", true);
        // The old title still names the first episode although the new screen plays another one.
        assertEquals("Morning walk by the river", title.getText().toString().trim());
        assertEquals("2 Likes", likes.getText().toString());
        // Recreating the new screen must leave exactly one full-buttons fragment inside each
        // player fragment, not one more per recreation.
        for (Fragment player : next.recreate().get().getSupportFragmentManager().getFragments()) {
            if (player instanceof PlayerFragment) {
                int buttons = 0;
                for (Fragment child : player.getChildFragmentManager().getFragments()) {
                    buttons += child instanceof PlayerFullButtonsFragment ? 1 : 0;
                }
                assertEquals(1, buttons);
            }
        }
    }

    /** The player notification's small view as it would be drawn now. */
    private View notificationView() {
        // Lets pending player changes post their notification first.
        idle(100);
        List<Notification> posted = ((ShadowNotificationManager) Shadow.extract(
                app.getSystemService(Context.NOTIFICATION_SERVICE))).getAllNotifications();
        // Exactly one notification must be posted; a second one would make the returned view
        // ambiguous.
        assertEquals(1, posted.size());
        // apply() inflates the remote view into real views, with a FrameLayout as parent for its
        // layout parameters.
        return posted.get(0).contentView.apply(app, new FrameLayout(app));
    }
}
