/*
 * Tests member and podcast profiles: their counters, the subscribe and follow buttons, the episode
 * list and the lists of subscribers, followers and followed. Most expected values are computed
 * from the stub server's store (followers, followingOf, episodesOf), so those checks follow the
 * seed data; a few tests also pin fixed values such as names and counts. Screens are reached
 * through MainScreenTestBase helpers (openMain, tapHeader, searchFor, profileShown, fragment,
 * shownViews, textIn), and the local helpers add opening the own profile, opening a podcast from
 * the podcasts tab and reading a list of people. Follow and subscribe changes are checked both on
 * the server and on the profile views already shown.
 */
package com.brisatix.jobs;

import android.view.View;
import android.widget.ListView;

import com.brisatix.MainScreenTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.fragments.main.ProfileFragment;
import com.brisatix.fragments.main.ProfileFragment_;
import com.brisatix.stubserver.Store;
import com.brisatix.utilities.SessionManager;
import com.brisatix.widgets.SingleFeedItemWidget;
import com.brisatix.widgets.SinglePodcastItemWidget;
import com.brisatix.widgets.SingleSearchPeopleWidget;
import com.brisatix.widgets.SingleSearchPodcasterWidget;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 13 to 16: profiles, subscribing, following and the lists of followers. */
public class ProfileJobsTest extends MainScreenTestBase {

    @Test
    public void ownProfileShowsCountsAboutAndEpisodes() throws Exception {
        MainActivity_ main = openMain("testuser", "testpassword");
        View profile = openOwnProfile(main);
        Store.Member me = server.store().member("m1");
        // The counters are shown as plain numbers, so the store's list sizes are turned into
        // strings to compare.
        assertEquals(server.store().followers("m1").size() + "", textIn(profile, R.id.followersCounter));
        assertEquals(server.store().followingOf("m1").size() + "", textIn(profile, R.id.followingCounter));
        assertEquals(me.aboutMe, textIn(profile, R.id.aboutMe).trim());
        // Only the own profile shows the edit button and hides the follow button.
        assertTrue(shown(profile.findViewById(R.id.editProfile)));
        assertFalse(shown(profile.findViewById(R.id.followBtn)));
        // The header above the profile shows the member's user name as its title.
        assertEquals("testuser", textIn(fragment(main, "simpleHeaderFragment").getView(), R.id.title));
        // Below the header, the episodes, newest first.
        ListView episodes = (ListView) profile.findViewById(R.id.yappsContainer);
        // Scrolling to the first position after the headers makes the list create the first
        // episode row.
        episodes.setSelection(episodes.getHeaderViewsCount());
        idle(100);
        assertEquals(server.store().episodesOf("m1").get(0).title,
                textIn(shownViews(profile, SingleFeedItemWidget.class).get(0), R.id.title).trim());

        // A member handed over before the views exist is shown once they are made.
        ProfileFragment early = ProfileFragment_.builder().build();
        // The member is set before the fragment is added, that is, before its views exist.
        early.setData(SessionManager.getInstance().getMember());
        main.getSupportFragmentManager().beginTransaction().add(R.id.wholeViewContainer, early).commitNow();
        // One header view shows the member was put into the list once when the views were made.
        assertEquals(1, ((ListView) early.getView().findViewById(R.id.yappsContainer)).getHeaderViewsCount());
    }

    @Test
    public void podcastTileOpensThePodcastWithItsEpisodes() throws Exception {
        MainActivity_ main = openMain("testuser", "testpassword");
        View profile = openPodcastFromTab(main, "p1");
        assertEquals("Sound Check", textIn(profile, R.id.podcastName));
        assertEquals(server.store().followers("p1").size() + "", textIn(profile, R.id.subscribersCounter));
        // p1 holds two episodes in the seed data.
        assertEquals("2", textIn(profile, R.id.podcastCounter));
        // The unsubscribe label shows the signed-in member is already subscribed to p1.
        assertEquals(main.getString(R.string.unsubscribe_label), textIn(profile, R.id.subscribeBtn));
        assertEquals(server.store().episodesOf("p1").get(0).title,
                textIn(shownViews(profile, SingleFeedItemWidget.class).get(0), R.id.title).trim());
    }

    @Test
    public void subscribeAndUnsubscribeOnThePodcastPage() throws Exception {
        final MainActivity_ main = openMain("testuser", "testpassword");
        final View search = searchFor(main, false, "canvas");
        waitUntil("the podcast found", () -> shownViews(search, SingleSearchPodcasterWidget.class).size() == 1);
        shownViews(search, SingleSearchPodcasterWidget.class).get(0).findViewById(R.id.root).performClick();
        idle(500);
        final View profile = profileShown(main);
        assertEquals("Canvas Talks", textIn(profile, R.id.podcastName));
        assertEquals(main.getString(R.string.subscribe_label), textIn(profile, R.id.subscribeBtn));
        // Canvas Talks starts with one subscriber and the member not among them.
        assertEquals("1", textIn(profile, R.id.subscribersCounter));

        // The flag is cleared first so the check below proves the subscription set it.
        main.setRefreshFeed(false);
        profile.findViewById(R.id.subscribeBtn).performClick();
        waitUntil("the subscription", () -> textIn(profile, R.id.subscribeBtn).equals(main.getString(R.string.unsubscribe_label)));
        // p2 is the store's id of the podcast found as Canvas Talks.
        assertTrue(server.store().followers("p2").contains(server.store().member("m1")));
        assertEquals("2", textIn(profile, R.id.subscribersCounter));
        assertTrue(main.isShouldRefreshFeed());

        profile.findViewById(R.id.subscribeBtn).performClick();
        waitUntil("the unsubscription", () -> textIn(profile, R.id.subscribeBtn).equals(main.getString(R.string.subscribe_label)));
        assertFalse(server.store().followers("p2").contains(server.store().member("m1")));
        // Unsubscribing brings the button and the count back to their first state.
        assertEquals("1", textIn(profile, R.id.subscribersCounter));
    }

    @Test
    public void followAndUnfollowOnAMembersProfile() throws Exception {
        final MainActivity_ main = openMain("testuser", "testpassword");
        final View search = searchFor(main, true, "sofia");
        waitUntil("the person found", () -> shownViews(search, SingleSearchPeopleWidget.class).size() == 1);
        // Followed from her row first: her profile (one episode) shows the server's counts.
        SingleSearchPeopleWidget row = shownViews(search, SingleSearchPeopleWidget.class).get(0);
        row.findViewById(R.id.followBtn).performClick();
        // The row's button is enabled again only once the reply has been handled.
        waitUntil("the follow from the row", row.findViewById(R.id.followBtn)::isEnabled);
        row.findViewById(R.id.mainContainer).performClick();
        idle(500);
        final View profile = profileShown(main);
        assertEquals("sofia", textIn(fragment(main, "simpleHeaderFragment").getView(), R.id.title));
        // The profile opened afterwards already shows the follow made from the row.
        assertEquals(main.getString(R.string.unfollow_button_text), textIn(profile, R.id.followBtn));
        assertEquals("1", textIn(profile, R.id.followersCounter));

        profile.findViewById(R.id.followBtn).performClick();
        waitUntil("the unfollow", () -> textIn(profile, R.id.followBtn).equals(main.getString(R.string.follow_button_text)));
        assertEquals("0", textIn(profile, R.id.followersCounter));
        // m4 is the member found as sofia.
        assertFalse(server.store().followingOf("m1").contains(server.store().member("m4")));

        profile.findViewById(R.id.followBtn).performClick();
        waitUntil("the follow", () -> textIn(profile, R.id.followBtn).equals(main.getString(R.string.unfollow_button_text)));
        // Following again restores the server's follower count on the profile.
        assertEquals(server.store().followers("m4").size() + "", textIn(profile, R.id.followersCounter));
        assertTrue(server.store().followingOf("m1").contains(server.store().member("m4")));
    }

    /** Issue 10, item 1: the count the search row changes is the one the own profile shows. */
    @Test
    public void followingSomeoneFromSearchMovesOnesOwnFollowingCount() throws Exception {
        MainActivity_ main = openMain("testuser", "testpassword");
        View profile = openOwnProfile(main);
        // The signed-in member follows five in the seed data.
        assertEquals("5", textIn(profile, R.id.followingCounter));
        main.onBackPressed();
        idle(500);

        final View search = searchFor(main, true, "sofia");
        waitUntil("the person found", () -> shownViews(search, SingleSearchPeopleWidget.class).size() == 1);
        // The button is disabled until the reply has been handled.
        final View followBtn = shownViews(search, SingleSearchPeopleWidget.class).get(0).findViewById(R.id.followBtn);
        followBtn.performClick();
        // The button is disabled right after the tap, before any reply.
        assertFalse(followBtn.isEnabled());
        waitUntil("the follow", followBtn::isEnabled);
        assertTrue(server.store().followingOf("m1").contains(server.store().member("m4")));
        // The profile view opened before the search is still updated, from 5 to 6.
        assertEquals("6", textIn(profile, R.id.followingCounter));
        assertEquals(6, SessionManager.getInstance().getMember().followingCount);
        // Following someone leaves the member's own follower count as the server has it.
        assertEquals(server.store().followers("m1").size(), SessionManager.getInstance().getMember().followersCount);

        followBtn.performClick();
        waitUntil("the unfollow", followBtn::isEnabled);
        assertFalse(server.store().followingOf("m1").contains(server.store().member("m4")));
        // Unfollowing brings the count from 6 back to 5.
        assertEquals("5", textIn(profile, R.id.followingCounter));
    }

    @Test
    public void subscribersAndFollowersListsShowThePeople() throws Exception {
        MainActivity_ main = openMain("testuser", "testpassword");
        View podcast = openPodcastFromTab(main, "p1");
        podcast.findViewById(R.id.subscribersBtn).performClick();
        // The lists are compared in full, so the order of the people must match the store's order
        // too.
        assertEquals(usernames(server.store().followers("p1")), listed(main, R.string.subscribers_label_lower_case));
        main.onBackPressed();
        // Two backs: one closes the list, the other the podcast page.
        main.onBackPressed();
        idle(500);

        View profile = openOwnProfile(main);
        profile.findViewById(R.id.followersBtn).performClick();
        assertEquals(usernames(server.store().followers("m1")), listed(main, R.string.followers_label_lower_case));
        main.onBackPressed();
        idle(500);

        // A podcast in the following list opens its page, the list closed; back returns here.
        profile.findViewById(R.id.followingBtn).performClick();
        // Called here only for its title check and its wait; the names are not used.
        listed(main, R.string.following_label_lower_case);
        final View list = fragment(main, "followersFragment").getView();
        // Opens the first podcast row in the following list.
        shownViews(list, SingleSearchPodcasterWidget.class).get(0).findViewById(R.id.root).performClick();
        idle(500);
        assertFalse(list.isShown());
        assertEquals("Sound Check", textIn(profileShown(main), R.id.podcastName));
        main.onBackPressed();
        idle(500);
        // Back returns to the own profile rather than to the closed list.
        profileShown(main);
        assertEquals("testuser", textIn(fragment(main, "simpleHeaderFragment").getView(), R.id.title));
    }

    private View openOwnProfile(MainActivity_ main) throws Exception {
        tapHeader(main, R.id.profileBtn);
        return profileShown(main);
    }

    /**
     * Opens the podcasts tab, clicks the tile whose item id matches and returns the profile shown.
     */
    private View openPodcastFromTab(MainActivity_ main, final String podcastId) throws Exception {
        tapHeader(main, R.id.podcastsBtn);
        final View podcasts = fragment(main, "podcastsFragment").getView();
        waitUntil("the podcasts", () -> !shownViews(podcasts, SinglePodcastItemWidget.class).isEmpty());
        for (SinglePodcastItemWidget tile : shownViews(podcasts, SinglePodcastItemWidget.class)) {
            // The loop does not stop at a match, so a second tile with the same id would be
            // clicked too.
            if (tile.getItemId().equals(podcastId)) {
                tile.findViewById(R.id.root).performClick();
            }
        }
        idle(500);
        return profileShown(main);
    }

    /** The user names in the list of people that opened, after checking its title. */
    private List<String> listed(MainActivity_ main, int titleId) throws Exception {
        idle(500);
        final View list = fragment(main, "followersFragment").getView();
        assertEquals(main.getString(titleId), textIn(list, R.id.title));
        // Waits until at least one person row is shown, then reads the user name of each.
        waitUntil("the people", () -> !shownViews(list, SingleSearchPeopleWidget.class).isEmpty());
        return texts(shownViews(list, SingleSearchPeopleWidget.class), R.id.username);
    }

    /**
     * Builds the names as the list rows show them, each prefixed with "@".
     */
    private static List<String> usernames(List<Store.Member> members) {
        List<String> names = new ArrayList<>();
        for (Store.Member m : members) {
            names.add("@" + m.username);
        }
        return names;
    }
}
