/*
 * Tests feed paging against the stub server's seed data, reaching the adapter through the nested
 * feed fragments and triggering fetches by hand.
 */
package com.brisatix.adapters;

import com.brisatix.MainScreenTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FeedAdapterRecyclerViewTest extends MainScreenTestBase {

    /** An empty page ends paging: no more requests until a refresh starts over. */
    @Test
    public void pagingStopsOnAnEmptyPageUntilRefreshed() throws Exception {
        MainActivity_ main = openMain("testuser", "testpassword");
        final FeedAdapterRecyclerView adapter = feedAdapter(main);
        waitUntil("the first page", () -> adapter.getItemCount() > 0 && !adapter.isFetching());
        // The seed yields 18 rows on the first page and one on the second, hence 18 then 19.
        assertEquals(18, adapter.getItemCount());
        adapter.fetchItems();
        waitUntil("the second page", () -> !adapter.isFetching());
        assertEquals(19, adapter.getItemCount());
        adapter.fetchItems();
        waitUntil("the empty page", () -> !adapter.isFetching());

        // Once a page came back empty, fetchItems starts no request, so isFetching is false at
        // once.
        adapter.fetchItems();
        assertFalse(adapter.isFetching());
        assertEquals(19, adapter.getItemCount());

        adapter.refreshItems();
        // Refresh starts a request straight away and restarts from the first page, back to 18
        // rows.
        assertTrue(adapter.isFetching());
        waitUntil("the first page again", () -> !adapter.isFetching());
        assertEquals(18, adapter.getItemCount());
    }

    static FeedAdapterRecyclerView feedAdapter(MainActivity_ main) {
        return (FeedAdapterRecyclerView) ((android.support.v7.widget.RecyclerView) fragment(main, "feedContainerFragment", "feedFragment")
                .getView().findViewById(R.id.feedListView)).getAdapter();
    }
}
