/*
 * Drives FileDownloaderHelper against the stub server and a local HttpServer, checking file
 * states, saved bytes, listener events and server episode counts. Setup routes http URLs through
 * Android's connection before signing in, and teardown switches them back. Transfers run in the
 * background, so each test starts one and waits for a listener event or a file state that shows it
 * has ended. Episodes come from the podcast details call, the network type is set through
 * Robolectric's connectivity shadow, and wav builds the test audio.
 */
package com.brisatix.utilities.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brisatix.AppTestBase;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.network.MyCallback;
import com.brisatix.network.respons.PodcastDetailsResponse;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.SessionObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.FileDownloaderHelper.FileState;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The download and upload states and the cleanup choices of FileDownloaderHelper. */
public class FileDownloaderHelperTest extends AppTestBase {

    /**
     * The helper's singleton, taken after sign-in.
     */
    private FileDownloaderHelper files;

    @Before
    public void signInWithAndroidHttp() throws Exception {
        // Switched on before signIn, so that every http request in the test goes through Android's
        // connection.
        AndroidHttp.use(true);
        signIn("testuser", "testpassword");
        files = FileDownloaderHelper.getInstance();
    }

    @After
    public void jvmHttp() throws Exception {
        // The switch is a global property, so it is turned off after each test for the tests that
        // follow.
        AndroidHttp.use(false);
    }

    @Test
    public void anAnswerOtherThan200Or206EndsAsACrashWithNothingSaved() throws Exception {
        FeedObject missing = episodes("p1")[0];
        // The stub server has no file at this path, so it answers with something other than 200 or
        // 206.
        missing.mp3Url = server.baseUrl() + "/media/audio/none.wav";
        final List<String> heard = new ArrayList<>();
        files.startDownloading(null, missing, new Listener(heard));
        // Listener records a crash, reported to onDownloadingPaused, as "crashed".
        waitUntil("the crash", () -> heard.contains("crashed"));

        assertFalse(heard.contains("ready"));
        // No partial file is left at the episode's path.
        assertFalse(new File(files.getFilePathById("p1e1")).exists());
        assertFalse(files.getStateOfFile("p1", "p1e1") == FileState.STATE_READY);
    }

    @Test
    public void retriesAndResumesEndWithTheServersBytesOrACrash() throws Exception {
        // Two seconds of audio: 44 + 2 * 8000 = 16044 bytes.
        final byte[] bytes = wav(2);
        final int[] asked = new int[1];
        // answers 503 once, then twice the whole file whatever the range, then cuts each answer off
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        plain.createContext("/", exchange -> {
            // From the fourth request on, each answer sends 200 and the first 1000 bytes, then
            // throws, so the body is cut off.
            if (asked[0] >= 3) {
                asked[0]++;
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(bytes, 0, 1000);
                exchange.getResponseBody().flush();
                throw new IOException("cut off");
            }
            // asked is read again after its increment. The first request gets 503 with -1 as the
            // length, meaning no body. Requests two and three get 200 with the full length,
            // whatever range was asked.
            exchange.sendResponseHeaders(asked[0]++ == 0 ? 503 : 200, asked[0] == 1 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Only the 200 answers carry a body.
                if (asked[0] > 1) {
                    out.write(bytes);
                }
            }
        });
        plain.start();
        try {
            FeedObject episode = episodes("p1")[0];
            episode.mp3Url = "http://localhost:" + plain.getAddress().getPort() + "/p1e1.wav";
            File target = new File(files.getFilePathById("p1e1"));
            // The first round starts from nothing and must retry past the 503. The second starts
            // from a 1000-byte file and gets a full 200 answer to its resume, which must replace
            // the partial file, not extend it.
            for (int part : new int[] {0, 1000}) {
                if (part > 0) {
                    // Leaves the first 1000 bytes, as if an earlier download had stopped there.
                    Files.write(target.toPath(), Arrays.copyOf(bytes, part));
                }
                final List<String> heard = new ArrayList<>();
                files.startDownloading(null, episode, new Listener(heard));
                waitUntil("the end", () -> heard.contains("ready") || heard.contains("crashed"));
                assertEquals(FileState.STATE_READY, files.getStateOfFile("p1", "p1e1"));
                assertArrayEquals(bytes, Files.readAllBytes(target.toPath()));
            }

            final List<String> heard = new ArrayList<>();
            files.startDownloading(null, episode, new Listener(heard));
            // The third download only meets cut-off answers, so it has to end in a crash.
            waitUntil("the crash", () -> heard.contains("crashed"));
            // Three requests for the first two downloads, then five tries by the third before it
            // gave up.
            assertEquals(3 + 5, asked[0]);
        } finally {
            // Stopped in finally, so the port is released even when an assertion fails.
            plain.stop(0);
        }
    }

    @Test
    public void withWifiOnlyADownloadWaitsInTheQueueUntilWifi() throws Exception {
        // Changes the signed-in member's setting in memory.
        SessionManager.getInstance().getMember().settings.downloadOverWifiOnly = true;
        network(ConnectivityManager.TYPE_MOBILE);
        FeedObject episode = episodes("p1")[0];
        // With Wi-Fi only on mobile data, the download is queued: its state is DOWNLOADING, but no
        // file exists yet.
        files.startDownloading(null, episode, null);
        assertEquals(FileState.STATE_DOWNLOADING, files.getStateOfFile("p1", "p1e1"));
        assertFalse(new File(files.getFilePathById("p1e1")).exists());

        network(ConnectivityManager.TYPE_WIFI);
        // The queue check starts the waiting download now that the network allows it.
        files.checkDownloadingQueue(null);
        waitUntil("the download", () -> files.getStateOfFile("p1", "p1e1") == FileState.STATE_READY);
        // The length of a 120-second file in the format wav builds: a 44-byte header plus 8000
        // bytes a second.
        assertEquals(44 + 120 * 8000, new File(files.getFilePathById("p1e1")).length());
    }

    @Test
    public void cleanupResetsOnlyTheReadyFilesItSelects() throws Exception {
        FeedObject[] p1 = episodes("p1");
        // Episodes come newest first, so p1[0] is p1e1 and p1[1] is p1e2.
        download(p1[0]);
        download(p1[1]);
        File newer = new File(files.getFilePathById("p1e1"));
        File older = new File(files.getFilePathById("p1e2"));

        // delete listened: only the played one
        PlayedEpisodesHelper.getInstance().setIsPlayed("p1e1");
        // Only p1e1 is marked played, so only its file is deleted and its state reset.
        files.deleteListenedFiles("p1");
        assertEquals(FileState.STATE_NONE, files.getStateOfFile("p1", "p1e1"));
        assertFalse(newer.exists());
        assertEquals(FileState.STATE_READY, files.getStateOfFile("p1", "p1e2"));
        assertTrue(older.exists());
        // Both entries are still listed: deleting resets an entry to STATE_NONE but keeps it.
        assertEquals(2, files.getFilesOfMember("p1").size());

        // keep newest: the first n of the list given; a transfer not yet done is left alone
        download(p1[0]);
        // With no active network, the next download stays queued.
        network(-1);
        FeedObject queued = episodes("p1")[1];
        // A fresh fetch gives a separate object, renamed here so it becomes a new entry that never
        // leaves the queue.
        queued._id = "p1e3";
        files.startDownloading(null, queued, null);
        List<FeedObject> latest = Arrays.asList(p1[1], p1[0], queued);
        // Five is more than the list holds, so nothing is removed.
        files.keepNewest("p1", 5, latest);
        assertTrue(newer.exists() && older.exists());
        // Keeping one keeps p1e2, the first of the list given, although p1e1 is newer; the queued
        // p1e3 keeps its state.
        files.keepNewest("p1", 1, latest);
        assertEquals(FileState.STATE_READY, files.getStateOfFile("p1", "p1e2"));
        assertTrue(older.exists());
        assertEquals(FileState.STATE_NONE, files.getStateOfFile("p1", "p1e1"));
        assertFalse(newer.exists());
        assertEquals(FileState.STATE_DOWNLOADING, files.getStateOfFile("p1", "p1e3"));

        // a member with no entries is left out, not given a missing list
        files.deleteListenedFiles("m3");
        // Neither m3 nor m4 has entries, and neither call adds one, so three entries remain.
        files.keepNewest("m4", 1, latest);
        assertEquals(3, files.getFiles().size());
    }

    @Test
    public void aFailedUploadWaitsInTheQueueAndStartingTheSameRecordingAgainFindsIt() throws Exception {
        // startUploading is given only the file name, so the recording is first written into the
        // main folder.
        try (FileOutputStream out = new FileOutputStream(new File(files.getMainBrisatixFolderPath(), "take.wav"))) {
            out.write(wav(3));
        }
        final int[] finished = new int[1];
        // Counts every finished upload, whether it failed or not.
        files.setFinishUploadListener(() -> finished[0]++);
        SessionObject session = SessionManager.getInstance().getCurrentSession();
        String token = session.accessToken;
        // The wrong token makes the uploads fail until the real one is put back.
        session.accessToken = "expired";

        files.startUploading(null, "take.wav", null, "Take one", 3, "");
        waitUntil("the failed upload", () -> finished[0] == 1);
        // The entry id is Utilities.SHA1 of the recording's full path, filed under m1.
        String id = Utilities.SHA1(files.getMainBrisatixFolderPath() + "/take.wav");
        // The failed upload stays queued as DOWNLOADING.
        assertEquals(FileState.STATE_DOWNLOADING, files.getStateOfFile("m1", id));
        files.startUploading(null, "take.wav", null, "Take one", 3, "");
        waitUntil("the second failed upload", () -> finished[0] == 2);
        // Starting the same recording again reuses its one entry instead of adding a second.
        assertEquals(1, files.getFilesOfMember("m1").size());
        // Neither failed upload added an episode to the two m1 already has.
        assertEquals(2, server.store().episodesOf("m1").size());

        session.accessToken = token;
        // With the token restored, the queue check sends the waiting upload.
        files.checkDownloadingQueue(null);
        waitUntil("the upload", () -> finished[0] == 3);
        assertEquals(FileState.STATE_READY, files.getStateOfFile("m1", id));
        assertEquals(3, server.store().episodesOf("m1").size());
        // The new episode is first in the list.
        assertEquals("Take one", server.store().episodesOf("m1").get(0).title);

        // a queue check while the upload runs does not upload it a second time
        files.startUploading(null, "take.wav", null, "Take one", 3, "");
        // This queue check runs while the upload just started is still in progress.
        files.checkDownloadingQueue(null);
        waitUntil("the upload", () -> finished[0] == 4);
        // Waits past the upload and then idles, so that a duplicate started by the queue check
        // would have time to reach the server.
        Thread.sleep(1000);
        idle(0);
        // Exactly one more episode reached the server.
        assertEquals(4, server.store().episodesOf("m1").size());
    }

    // ******** HELPERS ********

    /** The podcast's episodes as the app gets them from the server, newest first. */
    private FeedObject[] episodes(String podcastId) throws Exception {
        // The one-element array carries the reply out of the callback.
        final PodcastDetailsResponse[] details = new PodcastDetailsResponse[1];
        BrisatixModel.getInstance().brisatixApi.getPodcastDetails(podcastId,
                (AbstractCallback) new MyCallback<PodcastDetailsResponse>(null) {
                    @Override
                    public void onSuccess(PodcastDetailsResponse d, boolean fromCache) {
                        details[0] = d;
                    }

                    @Override
                    public boolean onUnknownError(RetrofitError error) {
                        // Unknown errors are claimed, since a null activity cannot handle them.
                        return true;
                    }
                });
        waitUntil("the episodes of " + podcastId, () -> details[0] != null);
        return details[0].episodes;
    }

    private void download(final FeedObject episode) throws Exception {
        files.startDownloading(null, episode, null);
        // Waits on the state, because no listener is passed.
        waitUntil("the download of " + episode.getId(),
                () -> files.getStateOfFile(episode.getUser().getId(), episode.getId()) == FileState.STATE_READY);
    }

    /** Makes the active network Wi-Fi, mobile, or none for -1. */
    private void network(int type) {
        ShadowConnectivityManager cm = Shadow.extract(app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // A negative type clears the active network; any other type becomes a connected
        // NetworkInfo of that type.
        cm.setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A WAV of silence, 8000 Hz mono 8-bit. */
    private static byte[] wav(int seconds) {
        // A 44-byte header, then one byte per sample at 8000 samples a second, with every sample
        // left zero.
        byte[] b = new byte[44 + seconds * 8000];
        System.arraycopy("RIFF".getBytes(), 0, b, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, b, 8, 8);
        System.arraycopy("data".getBytes(), 0, b, 36, 4);
        // Each pair is an offset and a value written little-endian over four bytes: RIFF size, fmt
        // size, sample rate, byte rate and data size. For 2 seconds the RIFF size is 36 + 16000 =
        // 16036.
        int[][] fields = {{4, 36 + seconds * 8000}, {16, 16}, {24, 8000}, {28, 8000}, {40, seconds * 8000}};
        for (int[] f : fields) {
            for (int i = 0; i < 4; i++) {
                b[f[0] + i] = (byte) (f[1] >>> (8 * i));
            }
        }
        // PCM format 1, one channel, block align 1 and 8 bits per sample, each set in the low byte
        // of its field.
        b[20] = 1;
        b[22] = 1;
        b[32] = 1;
        b[34] = 8;
        return b;
    }

    /** Writes down what a download tells its listener. */
    private static class Listener implements FileDownloaderHelper.DownloadingListener {
        private final List<String> heard;

        Listener(List<String> heard) {
            this.heard = heard;
        }

        public void onDownloadingStart(String id) {
            heard.add("started");
        }

        public void onDownloadingProgress(int progress, String id) {
        }

        public void onDownloadingStop(String id) {
            heard.add("stopped");
        }

        public void onDownloadingEnd(String id) {
            heard.add("ready");
        }

        /**
         * The helper reports a crashed download as paused, so this is recorded as "crashed".
         */
        public void onDownloadingPaused(String id, Integer progress) {
            heard.add("crashed");
        }
    }
}
