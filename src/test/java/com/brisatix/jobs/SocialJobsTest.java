/*
 * Covers what a listener does with an episode and its owner: the info dialog, reporting an episode
 * or a member, the notification bell of the own profile, and sharing. The tests start playback
 * from the feed, or use a feed row, through helpers of PlaybackTestBase. They then drive dialogs
 * found with ShadowDialog.getLatestDialog and check results in three places: the text on screen,
 * the stub server's store, and the intents the activity starts. Reports and follows are read
 * straight from the store, so each test also checks what reached the server.
 */
package com.brisatix.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brisatix.PlaybackTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SocialJobsTest extends PlaybackTestBase {

    @Test
    public void theInfoDialogShowsTheEpisodeAndItsOwnerActions() throws Exception {
        MainActivity_ activity = openMain();
        playFromFeed(activity, "Coffee shop chatter", 60);
        inPlayer(activity, R.id.infoBtn).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Coffee shop chatter", text(info, R.id.yappTitle));
        assertEquals("A short story from my favourite café.", text(info, R.id.description));
        // testuser follows anna_k, the owner.
        assertEquals("Unfollow", text(info, R.id.subscribeBtn));
        // The download button shows the file size in megabytes, digits with an optional decimal
        // point, inside the brackets.
        assertTrue(text(info, R.id.downloadBtn).matches("Download \\([0-9.]+MB\\)"));
    }

    @Test
    public void anEpisodeIsReportedFromItsInfoDialog() throws Exception {
        MainActivity_ activity = openMain();
        playFromFeed(activity, "Coffee shop chatter", 60);
        inPlayer(activity, R.id.infoBtn).performClick();
        final View report = ShadowDialog.getLatestDialog().findViewById(R.id.reportBtn);
        report.performClick();
        // The report button is hidden once the server has taken the report, so that is what the
        // test waits for.
        waitUntil("the report", () -> report.getVisibility() == View.GONE);
        // The store's list prints each report as its kind, the id reported and the reporter, so
        // here episode y3 reported by m1.
        assertEquals("[episode y3 by m1]", server.store().reports().toString());
        assertEquals("Yapp reported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMemberIsReportedFromTheSettingsOfTheirProfileWithoutBeingBlocked() throws Exception {
        final MainActivity_ activity = openMain();
        feedRow(activity, "Coffee shop chatter").findViewById(R.id.author).performClick();
        final View profile = activity.findViewById(R.id.profileContainer);
        // The profile loads asynchronously, so the waits check both that a view exists and that it
        // is shown before clicking it.
        waitUntil("the profile of anna_k", () -> profile.findViewById(R.id.settings) != null && profile.findViewById(R.id.settings).isShown());
        profile.findViewById(R.id.settings).performClick();
        waitUntil("the settings of the profile", () -> profile.findViewById(R.id.reportUserBtn) != null && profile.findViewById(R.id.reportUserBtn).isShown());
        profile.findViewById(R.id.reportUserBtn).performClick();
        waitUntil("the confirmation", () -> "User reported".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[member m2 by m1]", server.store().reports().toString());
        // Blocking would have ended the follow.
        assertTrue(server.store().followingOf("m1").contains(server.store().member("m2")));
    }

    @Test
    public void theBellOfTheOwnProfileListsTheNotificationsAndOpensTheirAuthors() throws Exception {
        final MainActivity_ activity = openMain();
        activity.findViewById(R.id.profileBtn).performClick();
        final View header = activity.findViewById(R.id.headerFragment);
        waitUntil("the bell", () -> header.findViewById(R.id.notificationCounter) != null && header.findViewById(R.id.notificationCounter).isShown());
        // The bell's counter shows 8, the number of notifications the list is then expected to
        // hold.
        assertEquals("8", ((TextView) header.findViewById(R.id.notificationCounter)).getText().toString());
        // Keeps the own profile's title so the header can be compared after coming back.
        String own = text(header, R.id.title);

        header.findViewById(R.id.rightBtnView).findViewById(R.id.root).performClick();
        idle(1000);
        waitUntil("the notifications", () -> {
            ListView list = (ListView) activity.findViewById(R.id.notificationsList);
            // Waits until the adapter holds all 8 and at least one row has been laid out, since
            // only laid-out children are checked.
            return list != null && list.getAdapter().getCount() == 8 && list.getChildCount() > 0;
        });
        ListView list = (ListView) activity.findViewById(R.id.notificationsList);
        List<String> contents = Arrays.asList("started following you", "liked your episode Morning walk by the river",
                "liked your episode Rainy Sunday", "commented on Morning walk by the river");
        // Every visible row's text must be one of these four kinds of notification.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertTrue(contents.contains(text(list.getChildAt(i), R.id.title)));
        }

        String author = text(list.getChildAt(0), R.id.username);
        list.getChildAt(0).findViewById(R.id.root).performClick();
        idle(1000);
        // Tapping a notification opens its author's profile, whose name then becomes the header's
        // title.
        assertEquals(author, text(header, R.id.title));
        assertTrue(activity.findViewById(R.id.profileContainer).isShown());

        // back on the own profile, its header holds one bell
        activity.onBackPressed();
        idle(1000);
        assertEquals(own, text(header, R.id.title));
        // After back the own header's right slot holds exactly one child, so the bell is not added
        // twice.
        assertEquals(1, ((ViewGroup) header.findViewById(R.id.rightBtnView)).getChildCount());
    }

    @Test
    public void theShareDialogSendsTheLinkByEmailFacebookAndTwitter() throws Exception {
        MainActivity_ activity = openMain();
        playFromFeed(activity, "Morning walk by the river", 45);
        inPlayer(activity, R.id.shareBtn).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        // The shared link is the server's base URL followed by /share/ and the episode id.
        String link = server.baseUrl() + "/share/y1";

        share.findViewById(R.id.emailShare).performClick();
        // The started intent carries the mail intent inside EXTRA_INTENT, which is a mailto SENDTO
        // holding the link as its text.
        Intent email = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals(link, email.getStringExtra(Intent.EXTRA_TEXT));

        // One press of forward moves the share time to 0:10, and add stamps that time onto the
        // share.
        share.findViewById(R.id.forwardBtn).performClick();
        assertEquals("0:10", text(share, R.id.totalShareTime));
        share.findViewById(R.id.addBtn).performClick();
        assertEquals("0:10", text(share, R.id.timestamp));

        share.findViewById(R.id.facebookShare).performClick();
        Intent facebook = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("Morning walk by the river", facebook.getStringExtra(Intent.EXTRA_SUBJECT));
        // With a timestamp set, the link gains ?timestamp=10, which is the stamp in seconds.
        assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).endsWith(link + "?timestamp=10"));

        share.findViewById(R.id.twitterShare).performClick();
        Intent tweet = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        // The tweet's text is the title, a space, and the timestamped link.
        assertEquals("Morning walk by the river " + link + "?timestamp=10", tweet.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFeedRowSharesItsOwnEpisode() throws Exception {
        MainActivity_ activity = openMain();
        // A feed row's own share button opens the same dialog for that row's episode, with no
        // player involved.
        feedRow(activity, "Coffee shop chatter").findViewById(R.id.shareBtn).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share.isShowing());
        share.findViewById(R.id.facebookShare).performClick();
        assertEquals("Coffee shop chatter", nextStarted(activity).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    private static String text(Dialog dialog, int id) {
        // Both text helpers trim the shown text, so surrounding whitespace in layouts does not
        // affect the comparisons.
        return ((TextView) dialog.findViewById(id)).getText().toString().trim();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }
}
