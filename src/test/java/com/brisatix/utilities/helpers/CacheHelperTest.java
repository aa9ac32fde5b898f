/*
 * Fills the response cache through real calls to the test server, then points the app at a closed
 * port and checks that the lists are rebuilt from cached replies. The feed test pages through the
 * main screen's feed adapter and reads entries back with CacheHelper.mockupRequest, keyed by
 * offset. The follow test builds its own adapters for m1's followers and following. goOffline has
 * to come after the online fetches, because once it runs every call fails and only cached data is
 * left.
 */
package com.brisatix.utilities.helpers;

import android.support.v7.widget.RecyclerView;

import com.brisatix.MainScreenTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.adapters.FeedAdapterRecyclerView;
import com.brisatix.adapters.FollowersAdapterRecyclerView;
import com.brisatix.fragments.main.FollowersFragment;
import com.brisatix.utilities.views.ServerChooser;
import com.brisatix.widgets.SingleFeedItemWidget;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the lists show from the cache when the server cannot be reached. */
public class CacheHelperTest extends MainScreenTestBase {

    /** Issue 10, item 3: each page has its own entry, and offline the first page shows the first page. */
    @Test
    public void eachFeedPageIsCachedUnderItsOffsetAndOfflineTheFirstPageComesBack() throws Exception {
        // openMain signs in and opens the main screen; the feed list is reached through two nested
        // fragments found by tag.
        MainActivity_ main = openMain("testuser", "testpassword");
        final RecyclerView list = (RecyclerView) fragment(main, "feedContainerFragment", "feedFragment").getView().findViewById(R.id.feedListView);
        final FeedAdapterRecyclerView adapter = (FeedAdapterRecyclerView) list.getAdapter();
        waitUntil("the first page", () -> adapter.getItemCount() > 0 && !adapter.isFetching());
        // Two more fetches load pages two and three. Each waits until fetching stops, so no two
        // requests overlap.
        for (int page = 2; page <= 3; page++) {
            adapter.fetchItems();
            waitUntil("the next page", () -> !adapter.isFetching());
        }
        // The first page is stored under offset 0 and the next under offset 10, each entry holding
        // that page's reply text.
        assertTrue(cachedFeedPage(0).contains("Morning walk by the river"));
        assertTrue(cachedFeedPage(10).contains("Live from the basement"));

        goOffline();
        // A refresh starts again from the first page, which can now only come from the cache.
        adapter.refreshItems();
        waitUntil("the cached feed", () -> !adapter.isFetching());
        // A short idle lets the RecyclerView lay out its children before they are read.
        idle(100);
        // The count is that of the first page alone, not of the three pages loaded earlier.
        assertEquals(18, adapter.getItemCount());
        assertEquals("Morning walk by the river", textIn(list.getChildAt(0), R.id.title).trim());
        // The first child is an episode row, not a separator.
        assertTrue(list.getChildAt(0) instanceof SingleFeedItemWidget);
    }

    /** Issue 10, item 2: offline, the followers list shows the followers, not the following. */
    @Test
    public void followersAndFollowingAreCachedApart() throws Exception {
        MainActivity_ main = openMain("testuser", "testpassword");
        // Online counts on the test server: three followers and five followed for m1.
        assertEquals(3, fetched(main, FollowersFragment.FollowType.FOLLOWERS).getItemCount());
        assertEquals(5, fetched(main, FollowersFragment.FollowType.FOLLOWING).getItemCount());

        goOffline();
        // Offline, each count matches its own list in the store, so the two cache entries did not
        // overwrite each other.
        assertEquals(server.store().followers("m1").size(), fetched(main, FollowersFragment.FollowType.FOLLOWERS).getItemCount());
        assertEquals(server.store().followingOf("m1").size(), fetched(main, FollowersFragment.FollowType.FOLLOWING).getItemCount());
    }

    private static String cachedFeedPage(int offset) {
        HashMap<String, String> params = new HashMap<>();
        params.put("offset", "" + offset);
        // mockupRequest builds the key the cache uses for a getFeed call with these parameters.
        return CacheHelper.getInstance().getCachedResponse(CacheHelper.mockupRequest("getFeed", params));
    }

    private FollowersAdapterRecyclerView fetched(MainActivity_ main, FollowersFragment.FollowType type) throws Exception {
        // A fresh adapter on every call, so its items come only from this fetch.
        final FollowersAdapterRecyclerView adapter = new FollowersAdapterRecyclerView(main, "m1", type);
        adapter.fetchMembers();
        // Waits for at least one member, which both of m1's lists have.
        waitUntil("the " + type, () -> adapter.getItemCount() > 0);
        return adapter;
    }

    /** Points the app at a port where nothing listens, so every call fails as with no network. */
    private void goOffline() throws Exception {
        int port;
        // Binding port 0 takes a free port from the system. Once the socket is closed nothing
        // listens there, so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ServerChooser.setHostAddress(app, "http://localhost:" + port);
    }
}
