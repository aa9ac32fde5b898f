package com.brisatix.utilities.helpers;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

/**
 * Records the microphone to a WAV file (16-bit PCM, mono, 44100 Hz) in the Brisatix folder.
 * A background thread reads the recorder and appends to the file; pausing stops that thread and
 * keeps the file open, so the next start continues the same file. stopRecording writes the final
 * WAV header and reports the file. The control methods are called from the main thread.
 */
public class RecordingHelper {

    public interface RecordingHelperCallback {
        /** Fires off the main thread, about every 100 ms while recording. */
        void onRecordingTimeChanged(String currentRecordTime, long progressInMillis);

        /** Fires inside stopRecording, before it returns. */
        void onRecordingFinished(File audioFile, int durationInSeconds);

        /** Fires with false when recording stops by itself (maximum length or recorder error). */
        void onRecordingStateChanged(boolean isRecording);
    }

    private static final String TAG = "RecordingHelper";

    /**
     * Must match the WAV header and every sample-to-time calculation below.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int MAX_SECONDS = 300;
    /**
     * 300 × 44100 = 13,230,000 samples; the cast to long comes before the multiplication.
     */
    private static final long MAX_SAMPLES = (long) MAX_SECONDS * SAMPLE_RATE;
    /**
     * Size of a PCM WAV header with one fmt and one data chunk.
     */
    private static final int WAV_HEADER_SIZE = 44;
    // one read is 100 ms of audio
    private static final int CHUNK_SAMPLES = SAMPLE_RATE / 10;

    private static RecordingHelper instance = null;

    private RecordingHelperCallback callback;
    private File outputFile = null;
    private RandomAccessFile output = null;
    private Thread captureThread = null;
    /**
     * volatile so the capture thread sees false from stopCapture without a lock.
     */
    private volatile boolean capturing = false;
    // written by the capture thread while it runs; the length is samplesWritten / SAMPLE_RATE
    private volatile long samplesWritten = 0;

    /**
     * getInstance returns null until this has run.
     */
    public static void initInstance() {
        if (instance == null) {
            instance = new RecordingHelper();
        }
    }

    public static RecordingHelper getInstance() {
        return instance;
    }

    private RecordingHelper() {
    }

    /**
     * Recorded time as "m:ss", for example "1:05"; "0:00" after reset.
     */
    public String getCurrentDuration() {
        // Multiplying by 1000 before dividing keeps milliseconds: 2,866,500 samples gives 65,000
        // ms, shown as "1:05".
        return formatTime(samplesWritten * 1000 / SAMPLE_RATE);
    }

    /**
     * Recorded time in whole seconds.
     */
    public long getCurrentDurationInt() {
        return samplesWritten / SAMPLE_RATE;
    }

    /**
     * Starts or resumes recording. After a pause the same file continues; after stopRecording or
     * reset a new file is started and the time begins at 0.
     */
    public void startRecording(RecordingHelperCallback callback) {
        this.callback = callback;
        // A start while capturing only swaps the callback; the running thread keeps the one it was
        // given, and the new one is used by stopRecording.
        if (capturing) {
            return;
        }
        // a capture thread that ended by itself at the maximum length is joined first
        stopCapture();

        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferSize, CHUNK_SAMPLES * 2 * 2));
        // When the microphone cannot be opened the recorder comes back uninitialised instead of
        // throwing.
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord could not be initialised");
            recorder.release();
            // The caller hears false as if recording had stopped.
            callback.onRecordingStateChanged(false);
            return;
        }

        // After a pause the file is still open and the capture appends to it.
        if (output == null) {
            try {
                openNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Cannot create the recording file", e);
                recorder.release();
                callback.onRecordingStateChanged(false);
                return;
            }
        }

        // The recorder starts before the thread, which reads from it at once.
        recorder.startRecording();
        capturing = true;
        final AudioRecord rec = recorder;
        // The thread gets its own references, so stopRecording clearing output cannot reach a
        // running capture.
        final RandomAccessFile out = output;
        final RecordingHelperCallback cb = callback;
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture(rec, out, cb);
            }
        }, TAG);
        captureThread.start();
    }

    /**
     * Stops reading the microphone and keeps the file open for the next startRecording.
     */
    public void pauseRecording() {
        stopCapture();
    }

    /**
     * Finishes the file and calls onRecordingFinished before returning. Does nothing when no
     * recording is open.
     */
    public void stopRecording() {
        // The capture thread is joined first, so samplesWritten is final and no write competes
        // with the header's seek.
        stopCapture();
        if (output == null) {
            return;
        }
        File file = outputFile;
        long samples = samplesWritten;
        try {
            // Fills the 44 placeholder bytes at the start of the file.
            writeWavHeader(output, samples);
            output.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot finish the recording file", e);
        }
        // Cleared even when finishing failed, so the next start opens a new file.
        output = null;
        outputFile = null;

        if (callback != null) {
            // samplesWritten is kept, so the time still shows the finished length until a new file
            // or reset.
            callback.onRecordingFinished(file, (int) (samples / SAMPLE_RATE));
        }
    }

    /**
     * Drops an unfinished recording (its file is deleted) and clears the time; the next
     * startRecording begins a new file.
     */
    public void reset() {
        stopCapture();
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close the recording file", e);
            }
            // Deleted only after the file is closed.
            outputFile.delete();
            output = null;
            outputFile = null;
        }
        // Clears the time even when no file was open.
        samplesWritten = 0;
    }

    private void openNewFile() throws IOException {
        String folder = FileDownloaderHelper.getInstance().getMainBrisatixFolderPath();
        File file = new File(folder, "recording_" + System.currentTimeMillis() + ".wav");
        // Runs only when the name is taken, for example by two recordings in the same millisecond.
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, "recording_" + System.currentTimeMillis() + "_" + i + ".wav");
        }
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.setLength(0);
        // room for the header, which gets its sizes in stopRecording
        raf.write(new byte[WAV_HEADER_SIZE]);
        outputFile = file;
        output = raf;
        // The time restarts with each new file.
        samplesWritten = 0;
    }

    /**
     * Ends the capture thread, if any, and waits for it, so the file holds everything read.
     */
    private void stopCapture() {
        // Cleared before the interrupt so the loop ends whether it was reading, sleeping or about
        // to check.
        capturing = false;
        if (captureThread != null) {
            // Cuts a pacing sleep short; a blocking read returns by itself after about 100 ms of
            // audio.
            captureThread.interrupt();
            boolean interrupted = false;
            // Joins until the thread has ended even if this thread is interrupted meanwhile; that
            // interrupt is restored afterwards.
            while (captureThread.isAlive()) {
                try {
                    captureThread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            captureThread = null;
        }
    }

    /**
     * Runs on the capture thread: reads the recorder into the file until stopped, until the
     * maximum length, or until a read or write fails.
     */
    private void capture(AudioRecord recorder, RandomAccessFile out, RecordingHelperCallback cb) {
        short[] samples = new short[CHUNK_SAMPLES];
        byte[] bytes = new byte[CHUNK_SAMPLES * 2];
        long startNanos = System.nanoTime();
        long segmentSamples = 0;
        boolean stoppedByItself = false;
        try {
            while (capturing) {
                // The last read is shortened so the file never passes MAX_SAMPLES; at the limit
                // wanted is 0 and the capture ends.
                int wanted = (int) Math.min(CHUNK_SAMPLES, MAX_SAMPLES - samplesWritten);
                if (wanted <= 0) {
                    stoppedByItself = true;
                    break;
                }
                int read = recorder.read(samples, 0, wanted);
                if (read < 0) {
                    Log.e(TAG, "AudioRecord read error " + read);
                    stoppedByItself = true;
                    break;
                }
                if (read == 0) {
                    continue;
                }
                for (int i = 0; i < read; i++) {
                    // Little-endian 16-bit, low byte first, as WAV PCM needs: the sample 0x1234 is
                    // written as 34 12.
                    bytes[2 * i] = (byte) samples[i];
                    bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                out.write(bytes, 0, read * 2);
                // Only this thread changes the count while it runs, so += needs no lock; volatile
                // lets getCurrentDuration see it.
                samplesWritten += read;
                // Counts this run only, so it matches startNanos in the pacing below.
                segmentSamples += read;

                long millis = samplesWritten * 1000 / SAMPLE_RATE;
                // Called on the capture thread; a listener that touches views must post to the
                // main thread.
                cb.onRecordingTimeChanged(formatTime(millis), millis);

                // A recorder never delivers audio faster than real time; this keeps one that
                // answers at once (such as a test double) to the same pace.
                long aheadMillis = segmentSamples * 1000 / SAMPLE_RATE
                        - (System.nanoTime() - startNanos) / 1000000;
                if (aheadMillis > 0) {
                    try {
                        Thread.sleep(aheadMillis);
                    } catch (InterruptedException e) {
                        // stopCapture interrupts; the loop condition ends the capture
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot write the recording file", e);
            stoppedByItself = true;
        } finally {
            // Cleared here too, so after a stop at the limit or an error startRecording does not
            // treat it as still capturing.
            capturing = false;
            // The recorder is stopped and released on every way out, including a failed write.
            recorder.stop();
            recorder.release();
        }
        // Not reported when stopCapture ended the loop, since the caller asked for that.
        if (stoppedByItself) {
            cb.onRecordingStateChanged(false);
        }
    }

    private static void writeWavHeader(RandomAccessFile out, long samples) throws IOException {
        // 2 bytes per mono sample; the limit of 13,230,000 samples gives 26,460,000 bytes, well
        // within int.
        int dataSize = (int) (samples * 2);
        // 44100 × 2 = 88,200 bytes per second.
        int byteRate = SAMPLE_RATE * 2;
        byte[] header = new byte[WAV_HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        // The RIFF size counts everything after these first 8 bytes: the 36 header bytes left plus
        // the data.
        putInt(header, 4, 36 + dataSize);
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putInt(header, 16, 16);             // fmt chunk size
        putShort(header, 20, 1);            // PCM
        putShort(header, 22, 1);            // mono
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, byteRate);
        putShort(header, 32, 2);            // block align
        putShort(header, 34, 16);           // bits per sample
        putAscii(header, 36, "data");
        putInt(header, 40, dataSize);
        // Overwrites the placeholder at the start; the file length is unchanged.
        out.seek(0);
        out.write(header);
    }

    private static void putAscii(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            // Only ASCII tags come here, so each char fits one byte.
            b[offset + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int offset, int value) {
        // Little-endian, like every WAV field: 88,200 gives the bytes 0x88 0x58 0x01 0x00.
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    private static String formatTime(long millis) {
        // Minutes are not capped at 59, so 300 seconds gives "5:00" with no hour part.
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
