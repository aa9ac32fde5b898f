package com.brisatix.jobs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.brisatix.MainScreenTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.adapters.FeedAdapterRecyclerView;
import com.brisatix.fragments.main.FeedFragment;
import com.brisatix.network.AbstractCallback;
import com.brisatix.network.BrisatixModel;
import com.brisatix.network.MyCallback;
import com.brisatix.objects.MemberObject;
import com.brisatix.utilities.CustomTypefaceSpan;
import com.brisatix.utilities.helpers.TextHelper;
import com.brisatix.widgets.FeedEmptyGridViewHeaderWidget;
import com.brisatix.widgets.SingleCategoryWidget;
import com.brisatix.widgets.SingleFeedItemWidget;
import com.brisatix.widgets.SingleSearchPeopleWidget;
import com.brisatix.widgets.SingleSearchPodcasterWidget;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 9: the feed, its pages, suggestions and refresh, and the empty feed. */
public class FeedJobsTest extends MainScreenTestBase {

    @Test
    public void feedShowsPagesWithSuggestionsAndPullToRefreshReloadsIt() throws Exception {
        MainActivity_ main = openMain("testuser", "testpassword");
        View feed = fragment(main, "feedContainerFragment", "feedFragment").getView();
        final RecyclerView list = (RecyclerView) feed.findViewById(R.id.feedListView);
        final FeedAdapterRecyclerView adapter = (FeedAdapterRecyclerView) list.getAdapter();
        // The first page is done once items exist and no fetch is running.
        waitUntil("the first page", () -> adapter.getItemCount() > 0 && !adapter.isFetching());
        assertEquals("Morning walk by the river", title(rowsFrom(list, 0).get(0)));

        // Row 5 starts the suggestions: a separator and three members, the most followed first.
        List<View> rows = rowsFrom(list, 5);
        assertEquals(main.getString(R.string.suggested_podcast_label), ((TextView) rows.get(0)).getText().toString());
        assertTrue(rows.get(1) instanceof SingleSearchPodcasterWidget);
        assertEquals("Studio Hours", textIn(rows.get(1), R.id.title));
        // Row 9 follows the four suggestion rows 5 to 8.
        assertEquals("Monday briefing", title(rowsFrom(list, 9).get(0)));
        // Scrolling to the end loads the next page (the 11th episode), then the empty one, and
        // then no more.
        for (int i = 0; i < 3; i++) {
            list.scrollToPosition(adapter.getItemCount() - 1);
            idle(100);
            waitUntil("the next page", () -> !adapter.isFetching());
        }
        // The 19 rows are 11 episodes plus two groups of four suggestion rows, at 5 to 8 and 14 to
        // 17. The last episode sits at 18.
        assertEquals(19, adapter.getItemCount());
        assertEquals("Live from the basement", title(rowsFrom(list, 18).get(0)));
        // The second group of suggestions, nine rows after the first, holds people too.
        rows = rowsFrom(list, 14);
        // In the second group, row 0 is the separator and row 2 is a person.
        assertTrue(rows.get(0) instanceof TextView && rows.get(2) instanceof SingleSearchPeopleWidget);
        assertEquals("@sofia", textIn(rows.get(2), R.id.username));

        // Someone followed elsewhere: pulling down shows their newer episode on top.
        follow("m4");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feed.findViewById(R.id.swipeRefreshLayout);
        // Robolectric does not run the spinner's animation that ends the pull gesture and calls
        // the layout's listener, so the listener the feed set is called here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitUntil("the refreshed feed", () -> !adapter.isFetching() && adapter.getItemCount() > 0);
        assertEquals("Hello Brisatix", title(rowsFrom(list, 0).get(0)));
        // The spinner must stop once the reload ends.
        assertFalse(swipe.isRefreshing());

        // the symbols a title writes as escapes get the symbol font, each run to its end
        Spanned smiled = TextHelper.getSmiledText(main, "Sun \\u2600 and rain \\u2614\\u2614!");
        List<String> runs = new ArrayList<>();
        for (CustomTypefaceSpan span : smiled.getSpans(0, smiled.length(), CustomTypefaceSpan.class)) {
            runs.add(smiled.subSequence(smiled.getSpanStart(span), smiled.getSpanEnd(span)).toString());
        }
        assertEquals(Arrays.asList("\u2600", "\u2614\u2614"), runs);
    }

    @Test
    public void recreatedMainScreenKeepsOneOfEachScreen() throws Exception {
        signIn("testuser", "testpassword");
        ActivityController<MainActivity_> controller = launch(MainActivity_.class, new Intent(app, MainActivity_.class));
        // This counts the screens before recreating, to compare after.
        int screens = controller.get().getSupportFragmentManager().getFragments().size();
        // Recreated, as on a rotation: the same screens once each, and the tabs still switch.
        MainActivity_ main = controller.recreate().get();
        assertEquals(screens, main.getSupportFragmentManager().getFragments().size());
        tapHeader(main, R.id.podcastsBtn);
        assertTrue(shown(fragment(main, "podcastsFragment").getView()));
        assertFalse(shown(fragment(main, "feedContainerFragment").getView()));
    }

    @Test
    public void emptyFeedShowsPopularPodcastsAndCategories() throws Exception {
        final MemberObject[] made = new MemberObject[1];
        // The account is made through the app's own API, so it starts with nothing followed.
        BrisatixModel.getInstance().brisatixApi.signup("newbie@example.com", "newbie", "newbie-pass", "New Bie", null,
                (AbstractCallback) new MyCallback<MemberObject>(null) {
                    @Override
                    public void onSuccess(MemberObject m, boolean fromCache) {
                        made[0] = m;
                    }

                    @Override
                    public boolean onUnknownError(RetrofitError error) {
                        return true;
                    }
                });
        waitUntil("the new account", () -> made[0] != null);
        signIn("newbie", "newbie-pass");
        ActivityController<MainActivity_> screen = launch(MainActivity_.class, new Intent(app, MainActivity_.class));
        MainActivity_ main = screen.get();
        waitUntil("the empty feed", () -> fragment(main, "feedContainerFragment", "feedEmptyFragment") != null
                && shown(fragment(main, "feedContainerFragment", "feedEmptyFragment").getView()));
        // The feed fragment's view is null because its view was never created.
        assertNull(fragment(main, "feedContainerFragment", "feedFragment").getView());

        View empty = fragment(main, "feedContainerFragment", "feedEmptyFragment").getView();
        List<FeedEmptyGridViewHeaderWidget> strips = shownViews(empty, FeedEmptyGridViewHeaderWidget.class);
        assertEquals(1, strips.size());
        GridView grid = (GridView) empty.findViewById(R.id.categoriesGridView);
        List<String> names = texts(shownViews(grid, SingleCategoryWidget.class), R.id.categoryName);
        assertFalse(names.isEmpty());
        // Each name shown must be one the server sent.
        assertTrue(server.store().categories.containsAll(names));

        // A second empty reply, after the screen has saved its state, fills the same header and
        // shows the categories sent now.
        server.store().categories.remove(names.get(0));
        // The private adapter field is read because the refresh is called on it directly.
        Field feedAdapter = FeedFragment.class.getDeclaredField("adapter");
        feedAdapter.setAccessible(true);
        FeedAdapterRecyclerView adapter = (FeedAdapterRecyclerView) feedAdapter.get(fragment(main, "feedContainerFragment", "feedFragment"));
        // The reply comes in while the screen is stopped and its state saved.
        screen.pause().saveInstanceState(new Bundle()).stop();
        adapter.refreshItems();
        waitUntil("the second reply", () -> !adapter.isFetching());
        screen.restart().resume();
        idle(100);
        // There is still one header, not a second one added by the new reply.
        assertEquals(1, shownViews(empty, FeedEmptyGridViewHeaderWidget.class).size());
        assertFalse(texts(shownViews(grid, SingleCategoryWidget.class), R.id.categoryName).contains(names.get(0)));

        // The first of the popular strip is the podcast with the most subscribers.
        empty.findViewById(R.id.popular1).performClick();
        idle(500);
        assertEquals("Studio Hours", textIn(profileShown(main), R.id.podcastName));
        // With fewer than five the strip draws none, and a tap on a slot does nothing.
        strips.get(0).setData(new ArrayList<>());
        strips.get(0).findViewById(R.id.popular3).performClick();
        idle(100);
        // The tap on a slot left the earlier profile shown.
        assertEquals("Studio Hours", textIn(profileShown(main), R.id.podcastName));
    }

    /** The rows the list shows from the position on, scrolled to show it. */
    private List<View> rowsFrom(RecyclerView list, int position) {
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        idle(50);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAdapterPosition(list.getChildAt(i)) >= position) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static String title(View row) {
        assertTrue(row instanceof SingleFeedItemWidget);
        return textIn(row, R.id.title).trim();
    }

    /** Follows the member through the app's own API call, as if done on another screen. */
    private void follow(String memberId) throws Exception {
        callApi("the follow", cb -> BrisatixModel.getInstance().brisatixApi.followMember(memberId, cb));
    }
}
