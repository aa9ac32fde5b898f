/*
 * Drives the main screen under Robolectric to check episode downloads end to end: queuing and
 * pausing while offline, resuming a partial file with an HTTP Range request, the uploads and
 * downloads list and its badge, auto-cleanup that keeps the newest episode, and deleting locally
 * or on the server. Each test starts with openMain, which signs in, launches the main activity and
 * captures the FileDownloaderHelper singleton that the assertions query. The resume test uses
 * gate, a local HttpServer that records each Range header in ranges and holds its first answer on
 * the release latch, so a tap can land while a request is open. Rows are found by polling with
 * waitUntil because the feed fills in asynchronously.
 */
package com.brisatix.jobs;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisatix.AppTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.SessionObject;
import com.brisatix.utilities.Utilities;
import com.brisatix.utilities.helpers.AndroidHttp;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.utilities.helpers.FileDownloaderHelper.FileState;
import com.brisatix.widgets.SingleFeedItemWidget;
import com.brisatix.widgets.SinglePodcastItemWidget;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 25-27 and 30: downloading episodes, the uploads and downloads screen, cleanup, deleting. */
@Config(qualifiers = "w360dp-h1600dp")
public class DownloadJobsTest extends AppTestBase {

    /**
     * Assigned only in openMain, so every test must call openMain before touching it.
     */
    private FileDownloaderHelper files;

    @Before
    public void androidHttp() throws Exception {
        // Turned on before each test and off again in jvmHttp after it, so the setting does not
        // carry over into the next test.
        AndroidHttp.use(true);
    }

    @After
    public void jvmHttp() throws Exception {
        AndroidHttp.use(false);
    }

    @Test
    public void downloadIsQueuedPausedAndResumedWithARangeUntilTheFileHoldsTheServersBytes() throws Exception {
        MainActivity_ main = openMain();
        final View row = row(main.getWindow().getDecorView(), "Coffee shop chatter");
        // A size ending in " MB" means the episode's details have loaded, so the taps below act on
        // a ready row.
        waitUntil("the row's size", () -> ((TextView) row.findViewById(R.id.toDownload)).getText().toString().endsWith(" MB"));
        ShadowConnectivityManager network = Shadow.extract(app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Saved before going offline so that the same network can be restored later.
        NetworkInfo connected = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the first tap can only queue the episode, which is why it shows 0
        // % rather than progress.
        network.setActiveNetworkInfo(null);

        // offline, the tap queues the episode and the row shows it waiting at 0 %
        row.findViewById(R.id.downloadState).performClick();
        // getStateOfFile takes the owner id first and the file id second ("m2", "y3"), while
        // getFile and getFilePathById take the file id first.
        assertEquals(FileState.STATE_DOWNLOADING, files.getStateOfFile("m2", "y3"));
        waitUntil("0 % on the row", () -> shown(row.findViewById(R.id.toDownloadLeft))
                && "0%".equals(((TextView) row.findViewById(R.id.toDownloadLeft)).getText().toString()));
        // a second tap pauses it
        row.findViewById(R.id.downloadState).performClick();
        assertEquals(FileState.STATE_NONE, files.getStateOfFile("m2", "y3"));
        waitUntil("the row back to download", () -> !shown(row.findViewById(R.id.toDownloadLeft)));

        // a part already on disk, as a paused transfer leaves it
        byte[] expected = fetch(files.getFile("y3", "m2").url);
        // This is the path the app writes y3 to, so a part placed here is what a resumed transfer
        // continues from.
        File target = new File(files.getFilePathById("y3"));
        // Exactly 100000 bytes are written, which is why both Range headers asserted at the end
        // read "bytes=100000-".
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(expected, 0, 100000);
        }
        // Still offline, so this third tap only queues the episode again.
        row.findViewById(R.id.downloadState).performClick();
        assertEquals(FileState.STATE_DOWNLOADING, files.getStateOfFile("m2", "y3"));

        // back online the queue resumes the transfer from the part's end; a tap pauses it while it
        // waits for the answer, which leaves the part and the entry as they are
        HttpServer gate = gate(expected);
        try {
            // The gate listens on a free port and serves the same expected bytes that fetch read
            // from the episode's real url, so the final file can be compared byte for byte.
            files.getFile("y3", "m2").url = "http://localhost:" + gate.getAddress().getPort() + "/y3.wav";
            network.setActiveNetworkInfo(connected);
            // The broadcast is what tells the app the connection is back; only changing the
            // shadow's network would not reach its listeners.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // One recorded range means the resumed request has reached the gate and is now blocked
            // on release.
            waitUntil("the transfer at the gate", () -> ranges.size() == 1);
            row.findViewById(R.id.downloadState).performClick();
            assertEquals(FileState.STATE_NONE, files.getStateOfFile("m2", "y3"));
            // Lets the first, already paused, handler answer; if the client has gone, its write
            // fails and the handler's catch swallows it.
            release.countDown();
            // The new transfer is served at once because only the first request to the gate waits
            // on the latch.
            row.findViewById(R.id.downloadState).performClick();
            // the paused transfer's end leaves the resumed one downloading
            waitUntil("the resumed transfer at the gate", () -> ranges.size() == 2);
            // Runs the pending main-looper tasks so that the paused transfer's end has been
            // handled before checking that it did not reset the state to none.
            idle(0);
            assertFalse(files.getStateOfFile("m2", "y3") == FileState.STATE_NONE);
            waitUntil("the download to finish", () -> files.getStateOfFile("m2", "y3") == FileState.STATE_READY);
        } finally {
            // Stopped with no delay in finally so the port is released even when a wait times out.
            gate.stop(0);
        }
        // The file holds the first 100000 bytes from the part plus the remainder from the 206
        // answer, matching the server's bytes only if nothing was written twice.
        assertArrayEquals(expected, Files.readAllBytes(target.toPath()));
        assertEquals(Arrays.asList("bytes=100000-", "bytes=100000-"), ranges);
        waitUntil("the row done", () -> !shown(row.findViewById(R.id.toDownload)));
    }

    @Test
    public void theUploadsAndDownloadsScreenListsUploadsFirstAndClearsTheBadge() throws Exception {
        final MainActivity_ main = openMain();
        row(main.getWindow().getDecorView(), "Coffee shop chatter").findViewById(R.id.downloadState).performClick();
        waitUntil("the download", () -> files.getStateOfFile("m2", "y3") == FileState.STATE_READY);
        // A copy of the finished download serves as a real audio file to upload.
        Files.copy(new File(files.getFilePathById("y3")).toPath(), new File(files.getMainBrisatixFolderPath(), "walk.wav").toPath());
        files.startUploading(main, "walk.wav", null, "Walk to work", 60, "");
        // The upload's file id is the SHA1 of its full path, so the test computes it the same way
        // to query its state under owner m1.
        final String upload = Utilities.SHA1(files.getMainBrisatixFolderPath() + "/walk.wav");
        waitUntil("the upload", () -> files.getStateOfFile("m1", upload) == FileState.STATE_READY);

        final TextView badge = (TextView) main.findViewById(R.id.uploadDownloadsBtn).findViewById(R.id.counter);
        assertTrue(shown(badge));
        // Two finished items, the download and the upload, give a count of "2".
        assertEquals("2", badge.getText().toString());

        main.findViewById(R.id.uploadDownloadsBtn).performClick();
        idle(1000);
        final ViewGroup list = (ViewGroup) fragmentView(main, "uploadDownloadsFragment").findViewById(R.id.uploadDownloadListView);
        // Four children: two section headers and one row under each.
        waitUntil("the list", () -> list.getChildCount() == 4);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Section headers are plain TextViews; item rows keep their title in R.id.title.
            shown.add((child instanceof TextView ? (TextView) child : (TextView) child.findViewById(R.id.title)).getText().toString().trim());
        }
        assertEquals(Arrays.asList("Uploads", "Walk to work", "Downloads", "Coffee shop chatter"), shown);
        // Opening the screen hides the badge with INVISIBLE, not GONE, which is the exact
        // visibility checked.
        waitUntil("the badge cleared", () -> badge.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void autoCleanupKeepingTheNewestEpisodeDeletesTheOlderDownload() throws Exception {
        MainActivity_ main = openMain();
        main.findViewById(R.id.podcastsBtn).performClick();
        idle(1000);
        final View podcasts = fragmentView(main, "podcastsFragment");
        // A one-element array lets the polling lambda hand the tile back out.
        final SinglePodcastItemWidget[] tile = new SinglePodcastItemWidget[1];
        waitUntil("the Sound Check tile", () -> {
            for (SinglePodcastItemWidget t : views(podcasts, SinglePodcastItemWidget.class)) {
                // Only a shown tile counts; a match on a hidden one would not take the click.
                if (t.isShown() && "p1".equals(t.getItemId())) {
                    tile[0] = t;
                }
            }
            return tile[0] != null;
        });
        tile[0].findViewById(R.id.root).performClick();
        idle(1000);
        View profile = fragmentView(main, "profileFragment");
        // one at a time: an entry that waited in the queue has its idOfFile replaced by the
        // podcast's id (FileDownloaderHelper.checkDownloadingQueue), so cleanup would miss its file
        row(profile, "Vinyl revival").findViewById(R.id.downloadState).performClick();
        waitUntil("the first download", () -> files.getStateOfFile("p1", "p1e1") == FileState.STATE_READY);
        row(profile, "Live from the basement").findViewById(R.id.downloadState).performClick();
        waitUntil("the second download", () -> files.getStateOfFile("p1", "p1e2") == FileState.STATE_READY);

        profile.findViewById(R.id.settings).performClick();
        idle(500);
        fragmentView(main, "settingsProfileFragment").findViewById(R.id.autoCleanup).performClick();
        idle(500);
        View cleanup = fragmentView(main, "autoCleanup");
        // keepNewest picks the rule, deleteBtn asks for confirmation, and the dialog's positive
        // button carries the cleanup out.
        cleanup.findViewById(R.id.keepNewest).performClick();
        cleanup.findViewById(R.id.deleteBtn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);

        // Cleanup must change both the helper's state and the disk: p1e1 stays ready with its
        // file, p1e2 goes back to none without one.
        assertEquals(FileState.STATE_READY, files.getStateOfFile("p1", "p1e1"));
        assertTrue(new File(files.getFilePathById("p1e1")).exists());
        assertEquals(FileState.STATE_NONE, files.getStateOfFile("p1", "p1e2"));
        assertFalse(new File(files.getFilePathById("p1e2")).exists());
    }

    @Test
    public void theOwnerDeletesADownloadLocallyAndAnEpisodePermanentlyOnTheServer() throws Exception {
        final MainActivity_ main = openMain();
        final View decor = main.getWindow().getDecorView();
        // another member's finished download is deleted from its row, on this device only
        final View coffee = row(decor, "Coffee shop chatter");
        coffee.findViewById(R.id.downloadState).performClick();
        waitUntil("the download", () -> files.getStateOfFile("m2", "y3") == FileState.STATE_READY);
        // On another member's finished episode a second tap deletes the download straight away,
        // with no dialog.
        coffee.findViewById(R.id.downloadState).performClick();
        assertFalse(new File(files.getFilePathById("y3")).exists());
        assertEquals(FileState.STATE_NONE, files.getStateOfFile("m2", "y3"));
        waitUntil("the row back to download", () -> shown(coffee.findViewById(R.id.toDownload)));

        View rainy = row(decor, "Rainy Sunday");
        // the owner downloads the episode from its info dialog
        Dialog info = Utilities.createInfoDialog(main, feedOf(rainy));
        info.show();
        info.findViewById(R.id.downloadBtn).performClick();
        waitUntil("the download", () -> files.getStateOfFile("m1", "y2") == FileState.STATE_READY);
        File downloaded = new File(files.getFilePathById("y2"));
        assertTrue(downloaded.exists());

        // For the owner's downloaded episode the same tap opens a dialog offering both local and
        // permanent deletion.
        rainy.findViewById(R.id.downloadState).performClick();
        Dialog delete = ShadowDialog.getLatestDialog();
        assertTrue(shown(delete.findViewById(R.id.deleteDownload)));
        delete.findViewById(R.id.deleteDownload).performClick();
        assertFalse(delete.isShowing());
        assertFalse(downloaded.exists());
        assertEquals(FileState.STATE_NONE, files.getStateOfFile("m1", "y2"));
        // A local deletion removes only the file and state; the episode must still exist on the
        // server.
        assertNotNull(server.store().episode("y2"));

        row(decor, "Morning walk by the river").findViewById(R.id.downloadState).performClick();
        delete = ShadowDialog.getLatestDialog();
        // y1 was never downloaded, so its dialog hides the local option and only permanent
        // deletion is used.
        assertFalse(shown(delete.findViewById(R.id.deleteDownload)));
        delete.findViewById(R.id.deletePermanently).performClick();
        waitUntil("the episode gone from the server", () -> server.store().episode("y1") == null);
        // The extra idle lets the feed reload after the server deletion before the rows are
        // scanned.
        idle(1000);
        waitUntil("the feed without it", () -> {
            for (SingleFeedItemWidget w : views(decor, SingleFeedItemWidget.class)) {
                if (w.isShown() && title(w).equals("Morning walk by the river")) {
                    return false;
                }
            }
            return true;
        });
        // the reloaded feed still has the other one
        row(decor, "Rainy Sunday");
    }

    // ******** HELPERS ********

    /** The Range header of each request to the gate. */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Counted down once by the test; only the first request awaits it, so later requests never
     * block.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /**
     * Serves the bytes as the server does, with Range; holds its first answer until released, and
     * sends each answer's body a little after its headers.
     */
    private HttpServer gate(final byte[] bytes) throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress().getPort().
        HttpServer gate = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gate.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // String.valueOf stores "null" for a request without a Range header, so such a request
            // still counts in ranges.
            ranges.add(String.valueOf(range));
            try (OutputStream out = exchange.getResponseBody()) {
                if (ranges.size() == 1) {
                    release.await();
                }
                // Removing every non-digit turns "bytes=100000-" into 100000; with no header the
                // body starts at byte 0.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                // With from = 100000 the answer is a 206 whose length is bytes.length minus
                // 100000; without a range it is a 200 for the whole array.
                exchange.sendResponseHeaders(range == null ? 200 : 206, bytes.length - from);
                Thread.sleep(200);
                out.write(bytes, from, bytes.length - from);
            } catch (InterruptedException | IOException stopped) {
                // a paused transfer leaves without reading
            }
        });
        // A cached pool runs each exchange on its own thread; with the default executor the
        // blocked first handler would hold back the second request.
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.start();
        return gate;
    }

    private MainActivity_ openMain() throws Exception {
        signIn("testuser", "testpassword");
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity_ main = launch(MainActivity_.class, new Intent(app, MainActivity_.class)).get();
        // The singleton is read after launch, once the activity is running.
        files = FileDownloaderHelper.getInstance();
        return main;
    }

    private static View fragmentView(MainActivity_ main, String tag) {
        // findFragmentByTag returns null for an unknown tag, and the getView call then throws,
        // failing the test.
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** The shown episode row with the title inside the root, once it is there. */
    private View row(final View root, final String title) throws Exception {
        // A one-element array carries the matching row out of the polling lambda.
        final View[] found = new View[1];
        waitUntil("the row " + title, () -> {
            for (SingleFeedItemWidget w : views(root, SingleFeedItemWidget.class)) {
                // Only shown rows count, and the first one whose trimmed title matches is
                // returned.
                if (w.isShown() && title.equals(title(w))) {
                    found[0] = w;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString().trim();
    }

    private static FeedObject feedOf(View row) throws Exception {
        // Reads the widget's private feed field by reflection, so renaming that field breaks this
        // helper.
        Field feed = SingleFeedItemWidget.class.getDeclaredField("feed");
        feed.setAccessible(true);
        return (FeedObject) feed.get(row);
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole body into memory, 8192 bytes at a time, to keep the server's bytes for
        // the later comparisons.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        }
    }
}
