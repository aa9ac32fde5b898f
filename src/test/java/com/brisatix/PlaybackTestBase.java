package com.brisatix;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brisatix.activities.MainActivity_;
import com.brisatix.stubserver.Store;
import com.brisatix.utilities.helpers.PlayerHelper;
import com.brisatix.widgets.SingleFeedItemWidget;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * AppTestBase for the player, comment and sharing tests: Robolectric's MediaPlayer knows the
 * lengths of the server's episodes (other audio, such as voice comments, lasts OTHER_AUDIO_MILLIS),
 * and playback is stopped after each test.
 */
public abstract class PlaybackTestBase extends AppTestBase {

    protected static final int OTHER_AUDIO_MILLIS = 4000;

    @Before
    public void preparePlayback() {
        // The player's progress loops are AsyncTasks, which run one at a time on the serial
        // executor; Robolectric's clock stands still between idles, so one left running by an
        // earlier test would hold this test's back. Here they get threads of their own.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool(r -> {
            // Daemon threads do not keep the test JVM alive after the run.
            Thread t = new Thread(r, "test-async");
            t.setDaemon(true);
            return t;
        }));
        final Map<DataSource, Integer> lengths = new HashMap<>();
        for (String prefix : new String[]{"m", "p"}) {
            // Scans members m1, m2, … and p1, p2, … up to the first missing one; a gap in
            // numbering ends the scan.
            for (int i = 1; server.store().member(prefix + i) != null; i++) {
                for (Store.Episode e : server.store().episodesOf(prefix + i)) {
                    // The key must equal the URL the player opens; durations are seconds turned
                    // into ms, e.g. 90 becomes 90000.
                    lengths.put(DataSource.toDataSource(server.baseUrl() + "/media/audio/" + e.id + ".wav"), e.duration * 1000);
                }
            }
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                lengths.containsKey(source) ? lengths.get(source) : OTHER_AUDIO_MILLIS, 0));
    }

    @After
    public void stopPlayback() {
        // Subclass @After methods run before AppTestBase.stopServer, so the player instance is
        // still there to be stopped before it is dropped.
        if (PlayerHelper.getInstance() != null) {
            PlayerHelper.getInstance().stop();
        }
    }

    /** Signs in as the seed's test user and opens the main screen. */
    protected MainActivity_ openMain() throws Exception {
        signIn("testuser", "testpassword");
        return launch(MainActivity_.class, new Intent(app, MainActivity_.class)).get();
    }

    /** The feed row showing the episode title, once the feed has loaded. */
    protected View feedRow(MainActivity_ activity, final String title) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.feedListView);
        final View[] row = new View[1];
        waitUntil("the feed row " + title, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // If several rows match, the last one is kept.
                if (child instanceof SingleFeedItemWidget && title.equals(((TextView) child.findViewById(R.id.title)).getText().toString().trim())) {
                    row[0] = child;
                }
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Taps the feed row and waits until the player has prepared the episode and plays it. */
    protected void playFromFeed(MainActivity_ activity, String title, final int seconds) throws Exception {
        feedRow(activity, title).findViewById(R.id.root).performClick();
        final SeekBar progress = (SeekBar) inPlayer(activity, R.id.playProgress);
        // The player's progress bar counts seconds, so its max equals the episode length once
        // prepared.
        waitUntil("playback of " + title, () -> PlayerHelper.getInstance().isPlaying() && progress.getMax() == seconds);
    }

    /** A view of the player panel (the feed rows use some of the same ids). */
    protected static View inPlayer(MainActivity_ activity, int id) {
        return activity.findViewById(R.id.playerContainer).findViewById(id);
    }
}
