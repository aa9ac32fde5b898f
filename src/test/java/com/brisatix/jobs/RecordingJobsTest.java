/*
 * Drives the episode recorder from the main screen under Robolectric and checks both the recorded
 * audio and the publish flow against the stub server's store. Each test signs in and launches the
 * main activity through openMain. recordThreeSeconds then records and pauses twice on step 1, so
 * the timer adds up across the pause, and moves on to step 2. The step fragments are children of
 * the fragment tagged recordingFragment, which is why they are looked up through its child
 * fragment manager. Waits poll the shown time or the store until a condition holds, and the saved
 * recording file is read afterwards to measure its length.
 */
package com.brisatix.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brisatix.AppTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.objects.SessionObject;
import com.brisatix.stubserver.Store;
import com.brisatix.utilities.helpers.FileDownloaderHelper;
import com.brisatix.widgets.SingleFeedItemWidget;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 28 and 29: recording a new episode and publishing it. */
@Config(qualifiers = "w360dp-h1600dp")
public class RecordingJobsTest extends AppTestBase {

    /** 16-bit mono at 44100 Hz. */
    private static final int BYTES_A_SECOND = 88200;

    @Test
    public void recordPauseResumeAndNextGiveStepTwoAndAWavOfTheRecordedLength() throws Exception {
        // Recording needs both permissions granted before launch, which openMain takes care of.
        MainActivity_ main = openMain();
        View step1 = recordThreeSeconds(main);

        File wav = recording();
        // The first 44 bytes are the WAV header, as in the common PCM WAV layout, and the rest is
        // audio at 88200 bytes a second. For example, 264,644 bytes gives (264,644 - 44) / 88,200
        // = 3. Integer division floors, so anything up to one byte short of 4 s of audio still
        // counts as 3.
        long seconds = (wav.length() - 44) / BYTES_A_SECOND;
        assertEquals(3, seconds);
        // The timer stays at 0:03 after the final pause, so it reports the total across both
        // record runs.
        assertEquals("0:03", ((TextView) step1.findViewById(R.id.currentRecordTime)).getText().toString());
        assertTrue(step(main, "step2Fragment").getView().isShown());
    }

    @Test
    public void publishingUploadsTheRecordingAndItAppearsInTheMembersEpisodes() throws Exception {
        MainActivity_ main = openMain();
        recordThreeSeconds(main);
        // After recordThreeSeconds the recorder is on step 2, where the episode's details are
        // entered.
        View step2 = step(main, "step2Fragment").getView();

        // the title is required
        step2.findViewById(R.id.doneBtn).performClick();
        // Done with an empty title sets an error on the field and sends nothing.
        assertNotNull(((EditText) step2.findViewById(R.id.title)).getError());
        // The store starts with two episodes for m1, so a count still at 2 shows that nothing was
        // uploaded.
        assertEquals(2, server.store().episodesOf("m1").size());
        // a camera that sends back no picture leaves the episode without one
        step2.findViewById(R.id.image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.takePhoto).performClick();
        ShadowActivity shadow = Shadow.extract(main);
        // The camera's result comes back as RESULT_OK with a null data intent, so there is no
        // picture in it.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        ((EditText) step2.findViewById(R.id.title)).setText("Harbour at dawn");
        ((EditText) step2.findViewById(R.id.description)).setText("Gulls and engines.");
        step2.findViewById(R.id.doneBtn).performClick();
        // The upload is asynchronous, so the test polls the store until m1 has a third episode.
        waitUntil("the upload on the server", () -> server.store().episodesOf("m1").size() == 3);
        // Index 0 is read as the new upload, so the test relies on the store listing the newest
        // episode first.
        Store.Episode uploaded = server.store().episodesOf("m1").get(0);
        assertEquals("Harbour at dawn", uploaded.title);
        assertEquals("Gulls and engines.", uploaded.description);
        // The stored duration is in whole seconds and matches the 3 s recorded.
        assertEquals(3, uploaded.duration);
        // The idle lets the recorder's closing run before its visibility is checked.
        idle(500);
        assertFalse(shown(main.getSupportFragmentManager().findFragmentByTag("recordingFragment").getView()));

        // the next visit starts on step 1, where back closes the recorder
        main.findViewById(R.id.recordBtn).performClick();
        idle(500);
        main.onBackPressed();
        idle(500);
        assertFalse(shown(main.getSupportFragmentManager().findFragmentByTag("recordingFragment").getView()));

        // The profile lists the member's episodes, so the published one should turn up there.
        main.findViewById(R.id.profileBtn).performClick();
        idle(1000);
        final View profile = main.getSupportFragmentManager().findFragmentByTag("profileFragment").getView();
        // Rows load asynchronously, so each check scans every SingleFeedItemWidget in the profile
        // and succeeds once a shown one has the trimmed title.
        waitUntil("the episode in the profile", () -> {
            for (SingleFeedItemWidget w : views(profile, SingleFeedItemWidget.class)) {
                if (w.isShown() && "Harbour at dawn".equals(((TextView) w.findViewById(R.id.title)).getText().toString().trim())) {
                    return true;
                }
            }
            return false;
        });
    }

    // ******** HELPERS ********

    private MainActivity_ openMain() throws Exception {
        // Signs in before launching so that the main activity opens with a session.
        signIn("testuser", "testpassword");
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // get() returns the launched activity itself, which the tests then click through.
        return launch(MainActivity_.class, new Intent(app, MainActivity_.class)).get();
    }

    /**
     * From the footer's record button: records, pauses, resumes until 3 s, pauses and goes on to
     * step 2; next is refused while the recording is 2 s or shorter.
     */
    private View recordThreeSeconds(MainActivity_ main) throws Exception {
        // The footer's record button opens the recorder, and step 1 starts with the timer at 0:00.
        main.findViewById(R.id.recordBtn).performClick();
        idle(500);
        View step1 = step(main, "step1Fragment").getView();
        final TextView time = (TextView) step1.findViewById(R.id.currentRecordTime);
        assertEquals("0:00", time.getText().toString());

        // The first press starts recording, and the wait holds until the timer shows one second.
        step1.findViewById(R.id.recordBtn).performClick();
        waitUntil("1 s recorded", () -> "0:01".equals(time.getText().toString()));
        // Pressing record again pauses it. Next is then refused, because 1 s is not longer than 2
        // s, so no step2Fragment exists yet.
        step1.findViewById(R.id.recordBtn).performClick();
        step1.findViewById(R.id.nextBtn).performClick();
        idle(500);
        assertNull(step(main, "step2Fragment"));

        // Resuming continues the same recording, so the timer goes from 0:01 to 0:03 rather than
        // restarting.
        step1.findViewById(R.id.recordBtn).performClick();
        waitUntil("3 s recorded", () -> "0:03".equals(time.getText().toString()));
        step1.findViewById(R.id.recordBtn).performClick();
        // With 3 s recorded and paused, next is accepted and opens step 2.
        step1.findViewById(R.id.nextBtn).performClick();
        idle(500);
        return step1;
    }

    private static Fragment step(MainActivity_ main, String tag) {
        // The steps are children of the recorder fragment, so they are found through its child
        // fragment manager, and null comes back while a step hasn't been added.
        return main.getSupportFragmentManager().findFragmentByTag("recordingFragment").getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The one recording in the app's folder. */
    private static File recording() {
        // Lists only files whose names start with recording_ in the app's main folder.
        File[] found = new File(FileDownloaderHelper.getInstance().getMainBrisatixFolderPath())
                .listFiles((dir, name) -> name.startsWith("recording_"));
        // Exactly one match is required, so leftover or duplicate recordings fail the test here.
        assertEquals(1, found.length);
        return found[0];
    }
}
