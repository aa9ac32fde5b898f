/*
 * Plays through comments on an episode: posting a text comment with a mention and a timestamp,
 * reporting a comment by swiping its row, and recording a voice comment by holding send. Views are
 * found on the running main activity, and touches are built as MotionEvents with explicit times
 * and coordinates and dispatched straight to views. Each outcome is awaited with waitUntil and
 * checked both on screen and in the test server's store of comments and reports. commentsList is
 * the shared wait point: it returns the list only once the wanted rows are comment widgets.
 */
package com.brisatix.jobs;

import android.Manifest;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brisatix.PlaybackTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.stubserver.Store;
import com.brisatix.utilities.views.ClickableTextView;
import com.brisatix.utilities.views.CustomAutoCompleteTextView;
import com.brisatix.widgets.PlayerCommentWidget;
import com.brisatix.widgets.SingleCommentWidget;
import com.brisatix.widgets.UploadCommentWidget;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommentJobsTest extends PlaybackTestBase {

    @Test
    public void aTextCommentWithAMentionIsPostedAndItsTimestampSeeksThePlayer() throws Exception {
        final MainActivity_ activity = openMain();
        playFromFeed(activity, "Morning walk by the river", 45);
        inPlayer(activity, R.id.commentsBtn).performClick();
        ListView list = commentsList(activity, 2);
        assertEquals("Sounds like a lovely morning!", commentText(list, 0));
        // The second comment shows its mention as a bare user name.
        assertEquals("anna_k you have to hear the ferry at the end", commentText(list, 1));

        final CustomAutoCompleteTextView field = (CustomAutoCompleteTextView) activity.findViewById(R.id.autocompleteTV);
        field.requestFocus();
        // The list offers the people met on the episode once the server has named them; until
        // then the word is typed again.
        waitUntil("the mention list", () -> {
            // Each failed poll clears the field and types "@an" again with the cursor at the end,
            // so the mention is typed afresh.
            if (field.isPopupShowing() && field.getAdapter().getCount() == 2) {
                return true;
            }
            field.setText("");
            field.setText("@an");
            field.setSelection(field.length());
            return false;
        });
        // Typing on in the mention keeps the list open.
        field.append("n");
        assertTrue(field.isPopupShowing());
        // The anna_k entry is found by its text and selected, so performCompletion inserts it.
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if ("anna_k".equals(field.getAdapter().getItem(i).toString())) {
                field.setListSelection(i);
            }
        }
        field.performCompletion();
        field.append("listen at 00:30");
        tapSend(activity);

        // The post has landed once the store holds three comments for y1.
        waitUntil("the comment on the server", () -> server.store().commentsOf("y1").size() == 3);
        Store.Comment posted = server.store().commentsOf("y1").get(2);
        assertEquals("@anna_k listen at 00:30", posted.content);
        // Besides the "@anna_k" text, the mention is kept as a reference to member m2.
        assertEquals("m2", posted.mentions.get(0).id);

        list = commentsList(activity, 3);
        // On screen the mention's "@" is dropped.
        assertEquals("anna_k listen at 00:30", commentText(list, 2));
        ClickableTextView text = (ClickableTextView) list.getChildAt(2).findViewById(R.id.commentContent);
        // Clicking the span on "00:30" seeks the player, whose clock must then read 0:30.
        span(text, "00:30").onClick(text);
        final TextView currentTime = (TextView) inPlayer(activity, R.id.currentTime);
        waitUntil("the player at 0:30", () -> "0:30".equals(currentTime.getText().toString()));
    }

    @Test
    public void aCommentSwipedLeftCanBeReported() throws Exception {
        MainActivity_ activity = openMain();
        feedRow(activity, "Morning walk by the river").findViewById(R.id.commentsBtn).performClick();
        View row = commentsList(activity, 2).getChildAt(0);

        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The press starts 10 pixels inside the row's right edge at mid-height, in the screen
        // coordinates that getLocationOnScreen gives.
        float x = at[0] + row.getWidth() - 10, y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            // Eight moves of 30 pixels each, 10 ms apart, drag the finger 240 pixels left, and the
            // release at x minus 240 ends the swipe there.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 30, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x - 240, y, 0));
        // idle lets the row settle open so the report button is in its final place.
        idle(1000);

        View report = row.findViewById(R.id.reportBtn);
        report.getLocationOnScreen(at);
        x = at[0] + report.getWidth() / 2f;
        y = at[1] + report.getHeight() / 2f;
        // The tap goes to the row at the button's center, two seconds after the swipe, so it
        // reaches the button through the row's touch handling as a separate gesture.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 2050, MotionEvent.ACTION_UP, x, y, 0));
        waitUntil("the confirmation", () -> app.getString(R.string.comment_report_text).equals(ShadowToast.getTextOfLatestToast()));
        // The store records one report, for comment c1 by member m1.
        assertEquals("[comment c1 by m1]", server.store().reports().toString());
    }

    @Test
    public void holdingSendRecordsAVoiceCommentThatIsUploadedAndPlaysBack() throws Exception {
        ((ShadowApplication) Shadow.extract(app)).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final MainActivity_ activity = openMain();
        feedRow(activity, "Morning walk by the river").findViewById(R.id.commentsBtn).performClick();
        final ListView list = commentsList(activity, 2);

        View send = activity.findViewById(R.id.sendBtn);
        long t = SystemClock.uptimeMillis();
        // The press is held, not released, so recording starts; release comes only after the
        // counter reads 0:04, with an up time four seconds later.
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        final View recordView = activity.findViewById(R.id.recordView);
        final TextView recordTime = (TextView) activity.findViewById(R.id.recordTime);
        waitUntil("four seconds of recording", () -> recordView.getVisibility() == View.VISIBLE && "0:04".equals(recordTime.getText().toString()));
        send.dispatchTouchEvent(MotionEvent.obtain(t, t + 4000, MotionEvent.ACTION_UP, 5, 5, 0));

        // While uploading, the third row holds a placeholder widget and the store still has two
        // comments.
        waitUntil("the placeholder row", () -> audioWidget(list, 2) instanceof UploadCommentWidget);
        assertEquals(2, server.store().commentsOf("y1").size());
        idle(1000);
        // After the upload the placeholder is replaced by a player widget.
        waitUntil("the uploaded comment", () -> audioWidget(list, 2) instanceof PlayerCommentWidget);
        List<Store.Comment> stored = server.store().commentsOf("y1");
        assertEquals(3, stored.size());
        assertEquals("m1", stored.get(2).user);
        // A voice comment has no text content, and its stored duration is 4, the seconds held.
        assertNull(stored.get(2).content);
        assertEquals(4, stored.get(2).duration);

        final PlayerCommentWidget player = (PlayerCommentWidget) audioWidget(list, 2);
        final TextView timeLeft = (TextView) player.findViewById(R.id.timeLeft);
        // Before playing, the remaining time shows all four seconds as a negative.
        assertEquals("-0:04", timeLeft.getText().toString());
        player.findViewById(R.id.playPause).performClick();
        idle(2000);
        // About two seconds into playback the clock reads 0:02; at the end it is back at 0:00.
        waitUntil("the voice comment playing", () -> "0:02".equals(((TextView) player.findViewById(R.id.currentTime)).getText().toString()));
        idle(3000);
        waitUntil("the end of the voice comment", () -> "0:00".equals(((TextView) player.findViewById(R.id.currentTime)).getText().toString()));
    }

    /** The comments list once it shows at least the given number of rows. */
    private ListView commentsList(final MainActivity_ activity, final int rows) throws Exception {
        idle(1000);
        waitUntil(rows + " comment rows", () -> {
            ListView list = (ListView) activity.findViewById(R.id.commentsListView);
            // Beyond the child count, the last wanted row must be a SingleCommentWidget, so a row
            // showing another widget does not count yet.
            return list != null && list.getChildCount() >= rows && list.getChildAt(rows - 1) instanceof SingleCommentWidget;
        });
        // The list is looked up again because the one found inside the lambda stays local to it.
        return (ListView) activity.findViewById(R.id.commentsListView);
    }

    private static String commentText(ListView list, int row) {
        // trim strips whitespace around the rendered text before comparison.
        return ((TextView) list.getChildAt(row).findViewById(R.id.commentContent)).getText().toString().trim();
    }

    private static View audioWidget(ListView list, int row) {
        View child = list.getChildAt(row);
        ViewGroup audio = child == null ? null : (ViewGroup) child.findViewById(R.id.audioCommentContainer);
        // Null stands for not ready: no row, no audio container, or an empty container; callers
        // test with instanceof, which is false for null.
        return audio == null || audio.getChildCount() == 0 ? null : audio.getChildAt(0);
    }

    /** A short tap on the send button, which sends the typed text. */
    private void tapSend(MainActivity_ activity) {
        // Down and up only 50 ms apart make a short tap, unlike the held press that records.
        View send = activity.findViewById(R.id.sendBtn);
        long t = SystemClock.uptimeMillis();
        send.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private static ClickableSpan span(TextView view, String word) {
        Spanned text = (Spanned) view.getText();
        int start = text.toString().indexOf(word);
        // Exactly one clickable span must cover the word's range; none or several fails the test.
        ClickableSpan[] spans = text.getSpans(start, start + word.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        return spans[0];
    }
}
