/*
 * Opens the comments of one feed row in MainActivity and sends recorded WAV files through
 * CommentsFragment.onCommentAudioSend to follow each audio comment row. Files of three seconds or
 * less add no row; longer ones first show an UploadCommentWidget placeholder, which becomes a
 * PlayerCommentWidget on success or shows an upload error on failure. The wav helper writes
 * headers like those RecordingHelper produces, and audio reads the first child of a row's audio
 * container by list position.
 */
package com.brisatix.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brisatix.PlaybackTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.fragments.main.CommentsFragment;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertEquals;

public class SingleCommentWidgetTest extends PlaybackTestBase {

    @Test
    public void voiceCommentRowsFollowTheirOwnUploadAndShortOnesAreDropped() throws Exception {
        final MainActivity_ activity = openMain();
        feedRow(activity, "Coffee shop chatter").findViewById(R.id.commentsBtn).performClick();
        idle(1000);
        // The comment list exists only after the fragment loads, so both null and a first row that
        // is not yet a comment widget are waited out.
        waitUntil("the comment", () -> list(activity) != null && list(activity).getChildAt(0) instanceof SingleCommentWidget);
        CommentsFragment comments = (CommentsFragment) activity.getSupportFragmentManager().findFragmentByTag("commentsFragment");

        // Three seconds or less is not sent.
        comments.onCommentAudioSend(wav("short.wav", 3), 3);
        // The 3 s file adds no row: the existing comment is still the only one.
        assertEquals(1, list(activity).getAdapter().getCount());

        // Two at once: each row is told about its own file only.
        comments.onCommentAudioSend(wav("good.wav", 4), 4);
        // This file is empty but claims 4 s, so it passes the length check and fails only at
        // upload.
        comments.onCommentAudioSend(wav("empty.wav", -1), 4);
        waitUntil("two placeholders", () -> audio(activity, 1) instanceof UploadCommentWidget && audio(activity, 2) instanceof UploadCommentWidget);
        idle(1000);
        // Each row ends in its own state: the good file's becomes a player, the empty file's shows
        // the error.
        waitUntil("the uploads", () -> audio(activity, 1) instanceof PlayerCommentWidget
                && "Upload error".equals(((TextView) audio(activity, 2).findViewById(R.id.uploadMsg)).getText().toString()));

        // The player row shows the full 4 s left, with a minus sign.
        assertEquals("-0:04", ((TextView) audio(activity, 1).findViewById(R.id.timeLeft)).getText().toString());
        assertEquals(View.GONE, audio(activity, 2).findViewById(R.id.progressContainer).getVisibility());
        // Two comments on the server: the existing one and the good upload; the empty file added
        // none.
        assertEquals(2, server.store().commentsOf("y3").size());
        ShadowAlertDialog error = Shadow.extract(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("No audio sent\n", error.getMessage().toString());
    }

    /** A recording as RecordingHelper writes it: 16-bit mono PCM at 44100 Hz; no bytes at all for -1 s. */
    private File wav(String name, int seconds) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // For a negative length nothing is written, leaving an empty file.
            if (seconds >= 0) {
                // Two bytes per sample, mono: 4 s gives 4 × 44100 × 2 = 352800 data bytes.
                int data = seconds * 44100 * 2;
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                // The RIFF size counts the 36 bytes of header after it plus the data; the fmt
                // chunk gives 16 bytes, PCM format 1, one channel, 44100 Hz, a byte rate of 88200,
                // a block align of 2 and 16 bits.
                header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                        .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                        .put("data".getBytes()).putInt(data);
                out.write(header.array());
                out.write(new byte[data]);
            }
        }
        return file;
    }

    private static ListView list(MainActivity_ activity) {
        return (ListView) activity.findViewById(R.id.commentsListView);
    }

    /** What the comment row shows in place of text: the upload or the player, if anything. */
    private static View audio(MainActivity_ activity, int position) {
        ListView list = list(activity);
        // ListView holds children only for visible rows, so the position is made relative to the
        // first visible one.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        ViewGroup audio = row == null ? null : (ViewGroup) row.findViewById(R.id.audioCommentContainer);
        // Null when the row is not shown or its audio container has no child yet.
        return audio == null || audio.getChildCount() == 0 ? null : audio.getChildAt(0);
    }
}
