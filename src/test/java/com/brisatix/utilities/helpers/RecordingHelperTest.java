/*
 * Records with RecordingHelper under Robolectric's AudioRecord shadow and checks the WAV file
 * handed to onRecordingFinished. The callback stores the file, the reported seconds and a tick
 * count into one-element arrays that the tests poll. One test pauses and resumes and expects a
 * single file whose header sizes match its bytes; the other resets mid-recording and expects the
 * file deleted and the next start to open a new one.
 */
package com.brisatix.utilities.helpers;

import com.brisatix.AppTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The recording's reported length against its WAV file, under Robolectric's AudioRecord shadow. */
public class RecordingHelperTest extends AppTestBase {

    /**
     * One-element arrays so the anonymous callback can write results that the test methods read.
     */
    private final File[] finished = new File[1];
    private final int[] finishedSeconds = new int[1];
    private final int[] ticks = new int[1];

    private final RecordingHelper.RecordingHelperCallback callback = new RecordingHelper.RecordingHelperCallback() {
        public void onRecordingTimeChanged(String currentRecordTime, long progressInMillis) {
            ticks[0]++;
        }

        public void onRecordingFinished(File audioFile, int durationInSeconds) {
            finished[0] = audioFile;
            finishedSeconds[0] = durationInSeconds;
        }

        public void onRecordingStateChanged(boolean isRecording) {
        }
    };

    @Test
    public void aResumedRecordingContinuesTheSameFileAndTheReportedLengthIsTheWavs() throws Exception {
        final RecordingHelper recorder = RecordingHelper.getInstance();
        recorder.startRecording(callback);
        waitUntil("1 s", () -> recorder.getCurrentDurationInt() >= 1);
        recorder.pauseRecording();
        // Pausing does not finish the recording; onRecordingFinished has not been called.
        assertNull(finished[0]);

        recorder.startRecording(callback);
        waitUntil("2 s", () -> recorder.getCurrentDurationInt() >= 2);
        recorder.stopRecording();

        byte[] wav = Files.readAllBytes(finished[0].toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // RIFF chunk size is the file length minus 8, sample rate at offset 24 is 44100, and the
        // data size at 40 is the length minus the 44-byte header.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(44100, header.getInt(24));
        assertEquals(wav.length - 44, header.getInt(40));
        // 88200 bytes make one second of 16-bit mono at 44100 Hz, so 176400 data bytes report 2 s.
        assertEquals((wav.length - 44) / 88200, finishedSeconds[0]);
        assertEquals(2, finishedSeconds[0]);
        // Exactly one recording_ file shows the resumed part went into the same file.
        assertEquals(1, new File(finished[0].getParent()).listFiles((d, n) -> n.startsWith("recording_")).length);
    }

    @Test
    public void resetDropsAnUnfinishedRecordingAndTheNextStartsANewFile() throws Exception {
        final RecordingHelper recorder = RecordingHelper.getInstance();
        recorder.startRecording(callback);
        waitUntil("some audio", () -> ticks[0] > 0);
        File dropped = folder().listFiles((d, n) -> n.startsWith("recording_"))[0];
        recorder.reset();
        assertFalse(dropped.exists());
        // Reset also brings the duration text back to 0:00.
        assertEquals("0:00", recorder.getCurrentDuration());
        // nothing is open, so stop reports nothing
        recorder.stopRecording();
        assertNull(finished[0]);

        recorder.startRecording(callback);
        waitUntil("1 s", () -> recorder.getCurrentDurationInt() >= 1);
        recorder.stopRecording();
        assertTrue(finished[0].exists());
        // The new recording gets its own file name, not the deleted one's.
        assertNotEquals(dropped.getName(), finished[0].getName());
        assertEquals(1, finishedSeconds[0]);
    }

    private static File folder() {
        return new File(FileDownloaderHelper.getInstance().getMainBrisatixFolderPath());
    }
}
