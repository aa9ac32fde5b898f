/*
 * Exercises the settings screen reached from a profile header: own playback settings, a podcast's
 * start offset and notifications, and blocking another member. Each test signs in, opens a
 * profile, and waits through profileHeader until the profile's list adapter has stopped
 * downloading before it takes the header row. openSettings then clicks the header's settings
 * button and returns the settings fragment's view. Leaving with back is what saves the values, so
 * the assertions read SessionManager, the local database or the stub server's store only after
 * back, or after a reopen shows them again. The Progress listener collects the player's progress
 * reports so the podcast test can check where playback began.
 */
package com.brisatix.jobs;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brisatix.AppTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.adapters.ProfileAdapter;
import com.brisatix.database.DBHelper;
import com.brisatix.database.tables.SettingsTable;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.MemberObject;
import com.brisatix.objects.MentionObject;
import com.brisatix.objects.SettingsObject;
import com.brisatix.utilities.SessionManager;
import com.brisatix.utilities.helpers.PlayerHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 32 (own settings), 34 (podcast settings) and 35 (block / unblock). */
public class SettingsJobsTest extends AppTestBase {

    @Test
    public void ownSettingsKeepSkipCountersWifiFlagsAndThePushToggle() throws Exception {
        MainActivity_ a = signedInMain();
        a.findViewById(R.id.profileBtn).performClick();
        // The own profile's header opens the settings fragment for the signed-in member.
        View s = openSettings(a, profileHeader(a));
        View forward = s.findViewById(R.id.forwardCounter), backward = s.findViewById(R.id.backwardCounter);
        // Two presses of plus and one of minus end at 12 and 9 seconds, as the checks after back
        // confirm.
        forward.findViewById(R.id.plus).performClick();
        forward.findViewById(R.id.plus).performClick();
        backward.findViewById(R.id.minus).performClick();
        s.findViewById(R.id.downloadOverWifiOnlySettings).performClick();
        s.findViewById(R.id.streamOverWifiOnlySettings).performClick();
        // The push toggle starts checked. Turning it off goes to the server, so the test waits for
        // the box to change and then checks the member's flag in the store.
        assertTrue(box(s, R.id.notificationsSettings).isChecked());
        s.findViewById(R.id.notificationsSettings).performClick();
        waitUntil("the push toggle off", () -> !box(s, R.id.notificationsSettings).isChecked());
        assertFalse(server.store().member("m1").notificationsEnabled);

        // Back is what saves the settings into the session, so they are read only after it.
        a.onBackPressed();
        SettingsObject saved = SessionManager.getInstance().getSettings();
        assertEquals(12, saved.skipForwardCount);
        assertEquals(9, saved.skipBackwardCount);
        assertTrue(saved.downloadOverWifiOnly);
        assertTrue(saved.streamOverWifiOnly);

        // Reopening shows the saved values, including the push flag taken from the server.
        View again = openSettings(a, profileHeader(a));
        assertEquals("12 sec", ((TextView) again.findViewById(R.id.forwardCounter).findViewById(R.id.totalCount)).getText().toString());
        assertEquals("9 sec", ((TextView) again.findViewById(R.id.backwardCounter).findViewById(R.id.totalCount)).getText().toString());
        assertFalse(box(again, R.id.notificationsSettings).isChecked());
        assertTrue(box(again, R.id.downloadOverWifiOnlySettings).isChecked());
        assertTrue(box(again, R.id.streamOverWifiOnlySettings).isChecked());
    }

    @Test
    public void skipCountersStayBetweenOneAndSixtySeconds() throws Exception {
        MainActivity_ a = signedInMain();
        a.findViewById(R.id.profileBtn).performClick();
        View s = openSettings(a, profileHeader(a));
        View forward = s.findViewById(R.id.forwardCounter), backward = s.findViewById(R.id.backwardCounter);
        // Seventy presses each way are more than enough to pass either end, so the counters must
        // clamp at 60 and 1 and never go beyond.
        for (int i = 0; i < 70; i++) {
            forward.findViewById(R.id.plus).performClick();
            backward.findViewById(R.id.minus).performClick();
        }
        a.onBackPressed();
        assertEquals(60, SessionManager.getInstance().getSettings().skipForwardCount);
        assertEquals(1, SessionManager.getInstance().getSettings().skipBackwardCount);
    }

    @Test
    public void podcastStartOffsetSurvivesThePickerIsSavedAndStartsThePlayer() throws Exception {
        MainActivity_ a = signedInMain();
        // Seeds a settings row for podcast p1 in the local database before its profile opens, with
        // an offset of 1 min 5 s.
        SettingsObject earlier = new SettingsObject();
        earlier.startMinutes = 1;
        earlier.startSeconds = 5;
        DBHelper.getInstance().insert(new SettingsTable(), SettingsTable.createQuery("p1", earlier), "p1");
        MemberObject podcast = member("p1", "soundcheck");
        podcast.kind = 1;
        a.showPodcastDetails(podcast, null, ProfileFragment.PreviousFragment.PODCAST_FRAGMENT);
        View s = openSettings(a, profileHeader(a));
        TextView startFrom = (TextView) s.findViewById(R.id.startFromTV);
        // The offset is shown as two-digit minutes and seconds, so 1 and 5 read 01:05.
        assertEquals("01:05", startFrom.getText().toString());

        s.findViewById(R.id.startsFrom).performClick();
        idle(100);
        Dialog picker = ShadowDialog.getLatestDialog();
        // Closing the picker with done and no change must keep the seeded offset rather than reset
        // it.
        picker.findViewById(R.id.doneBtn).performClick();
        assertEquals("01:05", startFrom.getText().toString());
        // Podcaster notifications start off, so one click turns them on, and the saved row is
        // checked for true.
        s.findViewById(R.id.podcasterNotificationsSettings).performClick();
        a.onBackPressed();
        // Back writes the podcast's row, which is read again under the key p1.
        SettingsObject row = (SettingsObject) DBHelper.getInstance().get(new SettingsTable(), "p1");
        assertEquals(1, row.startMinutes);
        assertEquals(5, row.startSeconds);
        assertTrue(row.notifications);

        // Playing the podcast's newest episode starts it at 65 s.
        profileHeader(a);
        ListView list = profileList(a);
        // Position 0 of the list is the header, so position 1 is the first episode row.
        FeedObject episode = (FeedObject) list.getAdapter().getItem(1);
        // Gives the shadow player a 120,000 ms duration for the episode's URL so it can prepare
        // and seek.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(episode.getAudioFileUrl()), new ShadowMediaPlayer.MediaInfo(120000, 0));
        final List<Integer> progress = new ArrayList<>();
        PlayerHelper.getInstance().addListener(new Progress(progress));
        // A fresh row view from the adapter is built and its root clicked to start playback.
        list.getAdapter().getView(1, null, list).findViewById(R.id.root).performClick();
        waitUntil("the first progress", () -> !progress.isEmpty());
        // Playback is stopped before the check so no later reports come in, and only the first
        // report matters.
        PlayerHelper.getInstance().stop();
        // The first report is the saved offset in seconds: 1 * 60 + 5 = 65.
        assertEquals(65, (int) progress.get(0));
    }

    @Test
    public void blockToggleFollowsTheServersBlockedByMe() throws Exception {
        MainActivity_ a = signedInMain();
        // Opens m2's profile as another member's profile, entered from the feed.
        a.onProfileSelected(member("m2", "anna_k"), ProfileFragment.ProfileType.OTHER_PROFILE, ProfileFragment.PreviousFragment.FEED_FRAGMENT, true, false);
        View s = openSettings(a, profileHeader(a));
        ToggleButton toggle = (ToggleButton) s.findViewById(R.id.blockCheckBox);
        assertFalse(toggle.isChecked());
        // The block row sends the request, and the toggle follows once the server reports the
        // member as blocked by testuser.
        s.findViewById(R.id.blockUserSettings).performClick();
        waitUntil("blocked", toggle::isChecked);
        // Blocking ends the follows between the two.
        assertFalse(server.store().followingOf("m1").contains(server.store().member("m2")));

        // Reopening takes the toggle's state from the server again, so it must still be checked.
        // Unblocking then clears it and a further reopen shows it off.
        a.onBackPressed();
        View again = openSettings(a, profileHeader(a));
        ToggleButton reopened = (ToggleButton) again.findViewById(R.id.blockCheckBox);
        assertTrue(reopened.isChecked());
        again.findViewById(R.id.blockUserSettings).performClick();
        waitUntil("unblocked", () -> !reopened.isChecked());
        a.onBackPressed();
        assertFalse(((ToggleButton) openSettings(a, profileHeader(a)).findViewById(R.id.blockCheckBox)).isChecked());
        a.onBackPressed();
        profileHeader(a);

        // A member whose data says she blocked testuser: her header, no episodes and no loader.
        MemberObject blocker = member("m3", "mike.r");
        // blockedMe is set on the member data passed in, not in the server's store.
        blocker.blockedMe = true;
        a.onProfileSelected(blocker, ProfileFragment.ProfileType.OTHER_PROFILE, ProfileFragment.PreviousFragment.FEED_FRAGMENT, true, false);
        profileHeader(a);
        // The wrapped adapter leaves out the header, so a count of 0 means no episode rows and no
        // loading row.
        assertEquals(0, adapter(profileList(a)).getCount());
    }

    private MainActivity_ signedInMain() throws Exception {
        signIn("testuser", "testpassword");
        return launch(MainActivity_.class, new Intent(app, MainActivity_.class)).get();
    }

    /**
     * Builds a member that holds only an id and a username, through a MentionObject.
     */
    private static MemberObject member(String id, String username) {
        MentionObject mention = new MentionObject();
        mention.id = id;
        mention.username = username;
        return new MemberObject(mention);
    }

    private static ListView profileList(MainActivity_ a) {
        return (ListView) a.getSupportFragmentManager().findFragmentByTag("profileFragment").getView().findViewById(R.id.yappsContainer);
    }

    private static ProfileAdapter adapter(ListView list) {
        // The ListView wraps the ProfileAdapter in a HeaderViewListAdapter because of the header,
        // so it is unwrapped to reach download state and row counts.
        return (ProfileAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The list header of the profile shown, once the profile's fetch (sent after the animation time) is back. */
    private View profileHeader(MainActivity_ a) throws Exception {
        // The fixed idle covers the animation time before the fetch is sent, and the poll then
        // waits for the fetch to return.
        idle(500);
        ListView list = profileList(a);
        waitUntil("the profile", () -> !adapter(list).isDownloading());
        // A fresh view for position 0 is built from the adapter, which is the header with the
        // settings button.
        return list.getAdapter().getView(0, null, list);
    }

    private View openSettings(MainActivity_ a, View header) {
        header.findViewById(R.id.settings).performClick();
        // The settings fragment is looked up by tag after an idle, so it has been added before its
        // view is returned.
        idle(500);
        return a.getSupportFragmentManager().findFragmentByTag("settingsProfileFragment").getView();
    }

    private static CheckBox box(View settings, int rowId) {
        // Returns the first direct child of the row that is a CheckBox and fails the test if the
        // row has none.
        ViewGroup row = (ViewGroup) settings.findViewById(rowId);
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof CheckBox) {
                return (CheckBox) row.getChildAt(i);
            }
        }
        throw new AssertionError("no check box");
    }

    /** Collects the player's progress reports. */
    private static class Progress implements PlayerHelper.PlayerStateListener {
        private final List<Integer> seconds;

        Progress(List<Integer> seconds) {
            this.seconds = seconds;
        }

        @Override
        public void onProgress(Integer progress) {
            // Each progress report is appended in order, and the podcast test reads only the
            // first. The other callbacks are not needed and do nothing.
            seconds.add(progress);
        }

        @Override
        public void onPlay(Integer duration) {
        }

        @Override
        public void onLoading() {
        }

        @Override
        public void onPausePlayer() {
        }

        @Override
        public void onNoneState() {
        }

        @Override
        public void onYappChanged(FeedObject objectId) {
        }
    }
}
