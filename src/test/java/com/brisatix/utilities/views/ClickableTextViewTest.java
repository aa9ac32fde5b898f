/*
 * Feeds text through ClickableTextView.setClickableText inside MainActivity and checks which words
 * become ClickableSpans and what clicking them does. Mentions lose their @ and open a profile only
 * when the name is in the given MentionObject list; timestamps are linked only when the episode's
 * duration string is known and they fall before its end. Clicking a timestamp makes the episode
 * PlayerHelper's current one and the player's time view shows the seek. links and span read the
 * spans back from the view's Spanned text.
 */
package com.brisatix.utilities.views;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.brisatix.PlaybackTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.objects.MentionObject;
import com.brisatix.utilities.helpers.PlayerHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ClickableTextViewTest extends PlaybackTestBase {

    @Test
    public void mentionsLoseTheirAtSignAndOpenTheNamedProfile() throws Exception {
        final MainActivity_ activity = openMain();
        ClickableTextView view = ClickableTextView_.build(activity);
        view.setClickableText("@anna_k and @testuser ask @nobody", episode("45"), Arrays.asList(
                new MentionObject("m2", "anna_k"), new MentionObject("m1", "testuser")));
        assertEquals("anna_k and testuser ask nobody", view.getText().toString());
        assertEquals("[anna_k, testuser, nobody]", links(view).toString());

        final View profile = activity.findViewById(R.id.profileContainer);
        span(view, "anna_k").onClick(view);
        waitUntil("the profile of anna_k", () -> profile.isShown() && "anna_k".equals(headerTitle(activity)));
        // Another member's profile shows the follow button.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.followBtn).getVisibility());

        span(view, "testuser").onClick(view);
        waitUntil("the own profile", () -> "testuser".equals(headerTitle(activity)));
        // The signed-in member's own profile shows edit profile instead.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.editProfile).getVisibility());

        // A name that was not picked as a mention leads nowhere.
        span(view, "nobody").onClick(view);
        idle(1000);
        // The header still shows the last opened profile after a second of idling.
        assertEquals("testuser", headerTitle(activity));
    }

    @Test
    public void timestampsBeforeTheEndOfTheEpisodeSeekTheEpisode() throws Exception {
        MainActivity_ activity = openMain();
        // Every source reports a length of one hour, matching the duration string of the episode
        // below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600 * 1000, 0));
        FeedObject hour = episode("01:00:00");
        ClickableTextView view = ClickableTextView_.build(activity);
        view.setClickableText("at 00:59:59 not 01:00:00 nor 1:30 nor 75:00 but 12:30", hour, new ArrayList<MentionObject>());
        // Only times before the 1 h end are links: 01:00:00 equals the end and 75:00 is past it;
        // 1:30 is not linked either, as this assertion requires.
        assertEquals("[00:59:59, 12:30]", links(view).toString());

        span(view, "12:30").onClick(view);
        // The click makes the same FeedObject instance PlayerHelper's current episode.
        assertSame(hour, PlayerHelper.getInstance().getCurrentYapp());
        final TextView currentTime = (TextView) inPlayer(activity, R.id.currentTime);
        waitUntil("the player at 12:30", () -> "12:30".equals(currentTime.getText().toString()));

        // Without a known length no timestamp is a link.
        view.setClickableText("at 00:30", episode("an hour"), new ArrayList<MentionObject>());
        assertEquals("[]", links(view).toString());
    }

    private FeedObject episode(String duration) {
        FeedObject e = new FeedObject();
        e._id = "y1";
        e.title = "Morning walk by the river";
        e.user = new MemberObject(new MentionObject("m1", "testuser"));
        e.mp3Url = server.baseUrl() + "/media/audio/y1.wav";
        e.duration = duration;
        return e;
    }

    /** The words of the text that are links, in order. */
    private static List<String> links(TextView view) {
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        List<String> words = new ArrayList<>();
        for (ClickableSpan s : spans) {
            words.add(text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)).toString());
        }
        return words;
    }

    private static ClickableSpan span(TextView view, String word) {
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan s : text.getSpans(0, text.length(), ClickableSpan.class)) {
            if (word.equals(text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)).toString())) {
                return s;
            }
        }
        // Failing with the word makes a missing link show in the test output.
        throw new AssertionError("no link on " + word);
    }

    private static String headerTitle(MainActivity_ activity) {
        // Trimmed because the header title may carry spaces around the name.
        return ((TextView) activity.findViewById(R.id.headerFragment).findViewById(R.id.title)).getText().toString().trim();
    }
}
