/*
 * Walks the main screen's browse tabs while signed in as testuser: the podcasts grid, the popular
 * charts with their categories view, and search for podcasts and people. Tabs are chosen through
 * header buttons, fragments are found by tag, and the widgets on screen are collected by class to
 * read what is displayed. Expected values are rebuilt from the test server's store, from following
 * lists and from a ranking of podcasts by follower count. The store and subscriptions are changed
 * beforehand or through the API to check that the screens follow.
 */
package com.brisatix.jobs;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.Checkable;
import android.widget.GridView;

import com.brisatix.MainScreenTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity;
import com.brisatix.activities.MainActivity_;
import com.brisatix.fragments.main.SearchFragment;
import com.brisatix.fragments.main.HeaderFragment;
import com.brisatix.fragments.main.HeaderFragment_;
import com.brisatix.fragments.main.PodcastsFragment_;
import com.brisatix.network.BrisatixModel;
import com.brisatix.stubserver.Store;
import com.brisatix.widgets.ProfileListHeaderWidget;
import com.brisatix.widgets.SingleCategoryWidget;
import com.brisatix.widgets.SinglePodcastItemWidget;
import com.brisatix.widgets.SingleSearchPeopleWidget;
import com.brisatix.widgets.SingleSearchPodcasterWidget;
import com.brisatix.widgets.SingleTopChartItemWidget;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 10 to 12: the podcasts tab, top charts and categories, and search. */
public class BrowseJobsTest extends MainScreenTestBase {

    @Test
    public void podcastsTabShowsTheSubscribedPodcastsAndFollowsChanges() throws Exception {
        MainActivity_ main = openMain("testuser", "testpassword");
        tapHeader(main, R.id.podcastsBtn);
        final View podcasts = fragment(main, "podcastsFragment").getView();
        // The grid fills after a network answer, so the test waits for three tiles before
        // comparing them with m1's subscriptions.
        waitUntil("the podcasts", () -> tiles(podcasts).size() == 3);
        // Order matters: the tiles must match subscribedIds, which keeps the store's following
        // order.
        assertEquals(subscribedIds("m1"), tiles(podcasts));

        // Left elsewhere: the podcast drops out when the tab is selected again.
        callApi("the unsubscription", cb -> BrisatixModel.getInstance().brisatixApi.unsubscribePodcast("p5", cb));
        // Going to the feed and back selects the podcasts tab again.
        tapHeader(main, R.id.feedBtn);
        tapHeader(main, R.id.podcastsBtn);
        waitUntil("the podcasts again", () -> tiles(podcasts).size() == 2);
        assertEquals(Arrays.asList("p1", "p3"), tiles(podcasts));

        // All followed, the grid scrolled to its end: deleting the downloads of all keeps each
        // followed podcast, those out of view too.
        final List<Store.Member> all = podcastsByRank();
        // Each podcast not yet in the grid is subscribed through the API, so every ranked podcast
        // ends up followed.
        for (final Store.Member m : all) {
            if (!tiles(podcasts).contains(m.id)) {
                callApi("the subscription", cb -> BrisatixModel.getInstance().brisatixApi.subscribePodcast(m.id, cb));
            }
        }
        podcasts.findViewById(R.id.edit).performClick();
        final GridView grid = (GridView) podcasts.findViewById(R.id.podcastsGridView);
        // Waits on the adapter count, not on shown tiles, because the grid cannot show every
        // podcast at once.
        waitUntil("all podcasts", () -> grid.getCount() == all.size());
        // Scrolling to the last item leaves the first tiles out of view, which the next assert
        // confirms: fewer children than items.
        grid.setSelection(all.size() - 1);
        idle(100);
        assertTrue(grid.getChildCount() < all.size());
        podcasts.findViewById(R.id.edit).performClick();
        podcasts.findViewById(R.id.addPodcast).performClick();
        idle(1000);
        // After the button presses the adapter still counts every podcast, those off screen
        // included.
        assertEquals(all.size(), grid.getCount());
        // A tab selected before the views exist is kept for them.
        PodcastsFragment_.builder().build().onFragmentSelected();
        // The header likewise gets its checked button before it is added; commitNow creates its
        // views at once, so the check can be read right after.
        HeaderFragment header = HeaderFragment_.builder().build();
        header.setCheckedButton(MainActivity.HeaderButtons.PODCASTS_FRAGMENT);
        main.getSupportFragmentManager().beginTransaction().add(R.id.wholeViewContainer, header).commitNow();
        // The podcasts button shows checked and the feed button does not.
        assertTrue(((Checkable) header.getView().findViewById(R.id.podcastsBtn)).isChecked());
        assertFalse(((Checkable) header.getView().findViewById(R.id.feedBtn)).isChecked());
    }

    @Test
    public void popularShowsTopChartsByOrderOfSubscribersAndCategories() throws Exception {
        // The store is edited before openMain so the screen loads the changed data: p9 loses the
        // Arts category and the Games & Hobby category is dropped.
        server.store().member("p9").categories.remove("Arts");
        server.store().categories.remove("Games & Hobby");
        MainActivity_ main = openMain("testuser", "testpassword");
        tapHeader(main, R.id.searchBtn);
        final View search = fragment(main, "searchFragment").getView();
        // More than one row is awaited so the list has filled past a first entry before it is
        // compared.
        waitUntil("the top charts", () -> shownViews(search, SingleTopChartItemWidget.class).size() > 1);
        List<SingleTopChartItemWidget> rows = shownViews(search, SingleTopChartItemWidget.class);
        List<String> expected = new ArrayList<>();
        for (Store.Member m : podcastsByRank()) {
            expected.add(m.title);
        }
        // Only the rows on screen are compared, against the same number of leading titles from
        // podcastsByRank.
        assertEquals(expected.subList(0, rows.size()), texts(rows, R.id.title));
        assertEquals(Arrays.asList("#1", "#2"), texts(rows, R.id.position).subList(0, 2));

        // The header's right button switches to the categories grid.
        fragment(main, "simpleHeaderFragment").getView().findViewById(R.id.rightRadioRB).performClick();
        idle(100);
        // In categories mode the chart list is hidden.
        assertFalse(shown(search.findViewById(R.id.searchListView)));
        List<String> names = texts(shownViews(search, SingleCategoryWidget.class), R.id.categoryName);
        assertFalse(names.isEmpty());
        // Every category name on screen must exist in the store.
        assertTrue(server.store().categories.containsAll(names));
        // One cell for each of the six categories sent.
        assertEquals(6, ((GridView) search.findViewById(R.id.gridView)).getAdapter().getCount());
        // Arts has three podcasts: a tap on its empty fourth slot does nothing.
        shownViews(search, SingleCategoryWidget.class).get(names.indexOf("Arts")).findViewById(R.id.img4).performClick();
        idle(100);
        // The search screen staying shown means the empty slot opened nothing.
        assertTrue(search.isShown());

        // Back on the charts, the first row opens the podcast.
        fragment(main, "simpleHeaderFragment").getView().findViewById(R.id.leftRadioRB).performClick();
        idle(100);
        shownViews(search, SingleTopChartItemWidget.class).get(0).findViewById(R.id.root).performClick();
        idle(500);
        // The profile opened shows the name of the top-ranked podcast.
        assertEquals(expected.get(0), textIn(profileShown(main), R.id.podcastName));
    }

    @Test
    public void searchFindsPodcastsAndPeople() throws Exception {
        MainActivity_ main = openMain("testuser", "testpassword");
        final View search = searchFor(main, false, "sound");
        waitUntil("the podcasts found", () -> shownViews(search, SingleSearchPodcasterWidget.class).size() == 1);
        assertEquals("Sound Check", textIn(shownViews(search, SingleSearchPodcasterWidget.class).get(0), R.id.title));
        // Typed on while the first search is still out: the podcast is listed once.
        SearchFragment searchScreen = (SearchFragment) fragment(main, "searchFragment");
        // Two text changes follow without waiting, so their answers may overlap.
        searchScreen.onSearchTextChange("soun");
        searchScreen.onSearchTextChange("sound c");
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) search.findViewById(R.id.searchSwipeRefresh);
        // The refresh indicator going off marks the second search done; the sleep and idle then
        // let any late answer land before the rows are counted.
        waitUntil("the second search", () -> !swipe.isRefreshing());
        Thread.sleep(300);
        idle(100);
        assertEquals(1, shownViews(search, SingleSearchPodcasterWidget.class).size());

        // The people mode searches the same text first; its (empty) answer must not come last.
        fragment(main, "simpleHeaderFragment").getView().findViewById(R.id.rightRadioRB).performClick();
        // Switching to people mode starts a search; waiting for it to finish keeps its answer from
        // arriving after the next one.
        waitUntil("the people search of the same text", () -> !swipe.isRefreshing());
        ((EditText) search.findViewById(R.id.search)).setText("anna");
        // The pause lets the typed text be taken up before the results are awaited.
        idle(600);
        waitUntil("the people found", () -> shownViews(search, SingleSearchPeopleWidget.class).size() == 1);
        // Podcast rows are gone in people mode.
        assertTrue(shownViews(search, SingleSearchPodcasterWidget.class).isEmpty());
        SingleSearchPeopleWidget row = shownViews(search, SingleSearchPeopleWidget.class).get(0);
        assertEquals("@anna_k", textIn(row, R.id.username));
        assertEquals("Anna Kowalska", textIn(row, R.id.fullName));

        // A person's row opens their profile.
        row.findViewById(R.id.mainContainer).performClick();
        idle(500);
        View profile = profileShown(main);
        assertEquals(1, shownViews(profile, ProfileListHeaderWidget.class).size());
        // The button offers to unfollow, so the profile shows anna_k as already followed by the
        // signed-in user.
        assertEquals(main.getString(R.string.unfollow_button_text), textIn(profile, R.id.followBtn));
        // The header title shows the user name without the "@" the search row used.
        assertEquals("anna_k", textIn(fragment(main, "simpleHeaderFragment").getView(), R.id.title));
    }

    /** The ids of the podcasts in the grid. */
    private static List<String> tiles(View podcasts) {
        // Only shown tiles are read, so items scrolled out of view are missing from the list.
        List<String> ids = new ArrayList<>();
        for (SinglePodcastItemWidget tile : shownViews(podcasts, SinglePodcastItemWidget.class)) {
            ids.add(tile.getItemId());
        }
        return ids;
    }

    private List<String> subscribedIds(String memberId) {
        List<String> ids = new ArrayList<>();
        for (Store.Member m : server.store().followingOf(memberId)) {
            // Kind 1 marks podcasts in the store, so followed people are left out.
            if (m.kind == 1) {
                ids.add(m.id);
            }
        }
        return ids;
    }

    /** The seed's podcasts, most subscribers first. */
    private List<Store.Member> podcastsByRank() {
        List<Store.Member> podcasts = new ArrayList<>();
        // Ids p1, p2 and on are tried in turn; the loop stops at the first missing id, so podcasts
        // after a gap are not counted.
        for (int i = 1; server.store().member("p" + i) != null; i++) {
            podcasts.add(server.store().member("p" + i));
        }
        // The key is the negated follower count, so larger counts sort first: counts 5 and 2 give
        // keys -5 and -2. Collections.sort is stable, so podcasts with equal counts keep their
        // numeric order.
        Collections.sort(podcasts, Comparator.comparingInt((Store.Member m) -> -server.store().followers(m.id).size()));
        return podcasts;
    }
}
