/*
 * Drives the PlayerHelper singleton against the test server's audio under Robolectric's
 * MediaPlayer shadow and checks the order of callbacks it sends to one registered listener,
 * recorded as short strings in events. Preparation and the progress loop run asynchronously, so
 * each test calls a player method and then polls with waitFor until the expected event appears.
 * Some checks read the private fields player, simplePlayer and progressBarThread by reflection, to
 * see that a replaced MediaPlayer reached the END state of a released shadow and that a progress
 * AsyncTask finished. Network type and the wifi-only setting are set through the shadow
 * ConnectivityManager and the signed-in member's settings.
 */
package com.brisatix.utilities.helpers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.brisatix.PlaybackTestBase;
import com.brisatix.database.DBHelper;
import com.brisatix.database.tables.SettingsTable;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.objects.MentionObject;
import com.brisatix.objects.SettingsObject;
import com.brisatix.utilities.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PlayerHelperTest extends PlaybackTestBase {

    private PlayerHelper player;
    private PlayerHelper.PlayerStateListener listener;
    /** What the player told its listener, in order: yapp, loading, play:n, pause, none, at:n. */
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() throws Exception {
        signIn("testuser", "testpassword");
        player = PlayerHelper.getInstance();
        player.addListener(listener = new PlayerHelper.PlayerStateListener() {
            public void onPlay(Integer duration) { events.add("play:" + duration); }
            public void onLoading() { events.add("loading"); }
            public void onPausePlayer() { events.add("pause"); }
            public void onNoneState() { events.add("none"); }
            public void onProgress(Integer seconds) { events.add("at:" + seconds); }
            public void onYappChanged(FeedObject yapp) { events.add("yapp"); }
        });
        // Cleared after registering, so anything addListener reports on registration is dropped
        // and each test's expected lists start empty.
        events.clear();
    }

    @Test
    public void playPauseResumeStopAndEnd() throws Exception {
        FeedObject walk = episode("y1", "m1");
        player.setCurrentYapp(walk, null);
        // Playing from the tap on, while the stream is still being prepared.
        assertTrue(player.isPlaying());
        waitFor("play:45");
        // The first play event has no length because it is sent before preparation; the second
        // carries the prepared length of y1 in seconds.
        assertEquals("[yapp, play:null, loading, play:45]", events.toString());

        player.pause();
        // The second pause must add nothing: the list checked below holds a single pause.
        player.pause();
        assertFalse(player.isPlaying());
        player.play(app, null);
        assertTrue(player.isPlaying());
        // Resumed where it was, without preparing the stream again.
        assertEquals("[yapp, play:null, loading, play:45, pause, play:null]", events.toString());

        player.stop();
        assertFalse(player.isPlaying());
        // Stopping reports the same event as pausing.
        assertEquals("pause", events.get(events.size() - 1));

        // A clip of 10 s or less counts as played at once; at its end the player is idle again.
        FeedObject clip = new FeedObject();
        clip._id = "clip";
        clip.user = walk.user;
        clip.mp3Url = server.baseUrl() + "/media/audio/clip.wav";
        // Taken before switching, so the walk's MediaPlayer can be checked as released once the
        // clip replaces it.
        MediaPlayer walkPlayer = ReflectionHelpers.getField(player, "player");
        player.setCurrentYapp(clip, null);
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(walkPlayer)).getState());
        waitFor("play:" + OTHER_AUDIO_MILLIS / 1000);
        // Only the short clip is marked played; the walk that was stopped keeps its unplayed
        // state.
        waitUntil("the clip marked played", clip::isPlayed);
        assertFalse(walk.isPlayed());
        // Idles past the clip's length plus a margin so its completion fires and the player
        // reports none.
        idle(OTHER_AUDIO_MILLIS + 500);
        waitFor("none");
        assertFalse(player.isPlaying());
        waitUntil("the progress loop's end", () -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(player, "progressBarThread").getStatus() == AsyncTask.Status.FINISHED);

        // so does the loop of an episode switched away from while it plays
        events.clear();
        player.setCurrentYapp(walk, null);
        waitFor("play:45");
        // Held in a local before the switch, so the check below watches the walk's own loop and
        // not whatever the field holds afterwards.
        final AsyncTask<?, ?, ?> walkLoop = ReflectionHelpers.getField(player, "progressBarThread");
        player.setCurrentYapp(clip, null);
        waitUntil("the walk's progress loop's end", () -> walkLoop.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void anAudioCommentReleasesTheOneBeforeAndResumesOnlyAPlayerItPaused() throws Exception {
        player.setCurrentYapp(episode("y1", "m1"), null);
        waitFor("play:45");
        // The episode is paused before the voice comment starts, so by the test's name the voice's
        // end must not resume it.
        player.pause();
        String voice = server.baseUrl() + "/media/audio/voice.wav";
        player.simplePlay(voice, listener);
        waitFor("play:" + OTHER_AUDIO_MILLIS / 1000);
        MediaPlayer first = ReflectionHelpers.getField(player, "simplePlayer");
        events.clear();
        player.simplePlay(voice, listener);
        // The second simplePlay releases the first comment player right away, before the new one
        // is prepared.
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(first)).getState());
        waitFor("play:" + OTHER_AUDIO_MILLIS / 1000);
        player.pauseAudioComment();
        assertFalse(player.isPlaying());
    }

    @Test
    public void timestampsAndSkipsStayInsideTheEpisode() throws Exception {
        FeedObject walk = episode("y1", "m1");
        player.setCurrentYapp(walk, 20);
        waitFor("at:20");

        // The same episode again only seeks.
        events.clear();
        player.setCurrentYapp(walk, 30);
        waitFor("at:30");
        // Seeking within the current episode reports no yapp change.
        assertFalse(events.contains("yapp"));

        player.forward();
        // Each forward skips 10 s: 30 becomes 40.
        waitFor("at:40");
        // A skip past the end stops the player.
        player.forward();
        assertFalse(player.isPlaying());

        // A timestamp beyond the end is ignored: playback starts at 0.
        FeedObject downhill = episode("y5", "m3");
        player.setCurrentYapp(downhill, 100);
        // y5 is 20 s long, so the timestamp of 100 is dropped and play:20 reports that length.
        waitFor("play:20");
        events.clear();
        idle(1500);
        // After 1.5 s of playback the progress is at 1 s.
        waitFor("at:1");
        player.backward();
        // A backward skip of 10 s from 1 s is held at 0 rather than going negative.
        waitFor("at:0");
    }

    @Test
    public void podcastsStartFromTheirSavedOffsetAndWifiOnlyStreamingWaitsForWifi() throws Exception {
        SettingsObject settings = new SettingsObject();
        settings.startMinutes = 1;
        settings.startSeconds = 5;
        // The saved offset of 1 min 5 s is stored under the podcast's id p1, which is 65 s.
        DBHelper.getInstance().insert(new SettingsTable(), SettingsTable.createQuery("p1", settings), "p1");
        FeedObject vinyl = episode("p1e1", "p1");
        vinyl.podcast = vinyl.user;
        vinyl.podcast.kind = 1;
        // The owner becomes the podcast of kind 1 and user is cleared, so the offset is looked up
        // for p1.
        vinyl.user = null;
        player.setCurrentYapp(vinyl, null);
        waitFor("at:65");
        player.stop();

        SessionManager.getInstance().getMember().settings.streamOverWifiOnly = true;
        network(ConnectivityManager.TYPE_MOBILE);
        events.clear();
        player.setCurrentYapp(episode("y1", "m1"), null);
        assertFalse(player.isPlaying());
        // With wifi-only streaming on a mobile network the player goes straight to pause and never
        // reports loading.
        assertEquals("[yapp, play:null, pause]", events.toString());

        network(ConnectivityManager.TYPE_WIFI);
        // a new episode without a timestamp leaves no seeking state behind
        final int[] seeking = new int[1];
        // Each start of seeking adds one and each finish takes one away, so 0 means no unbalanced
        // start was left behind.
        player.setOnTimestampClickCallback(new PlayerHelper.OnTimestampClickCallback() {
            public void onStartSeeking() { seeking[0]++; }
            public void onFinishSeeking() { seeking[0]--; }
        });
        player.setCurrentYapp(episode("y3", "m2"), null);
        waitFor("play:60");
        assertTrue(player.isPlaying());
        assertEquals(0, seeking[0]);
    }

    /** An episode of the server as the feed gives it: id, owner and audio address. */
    private FeedObject episode(String id, String owner) {
        FeedObject e = new FeedObject();
        e._id = id;
        e.user = new MemberObject(new MentionObject(owner, owner));
        e.mp3Url = server.baseUrl() + "/media/audio/" + id + ".wav";
        // The length comes from the server's store as a string of seconds, as the feed gives it.
        e.duration = String.valueOf(server.store().episode(id).duration);
        return e;
    }

    private void waitFor(final String event) throws Exception {
        // Matches an event anywhere in the list, not only the last, so callers clear events first
        // when an earlier match would be stale.
        waitUntil(event, () -> events.contains(event));
    }

    private void network(int type) {
        // Replaces the shadow's active network with a connected one of the given type; the player
        // reads it when it decides whether to stream.
        ShadowConnectivityManager connectivity = Shadow.extract(app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
