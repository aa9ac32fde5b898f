/*
 * Checks that the followers adapter, loaded with the members m1 follows, lists as many rows as the
 * test server's store holds for m1 and gives each row the view type equal to the member's kind.
 * Each row is then built and bound through the adapter's own create and bind calls, and its text
 * is compared with the stored member's.
 */
package com.brisatix.adapters;

import android.widget.FrameLayout;

import com.brisatix.MainScreenTestBase;
import com.brisatix.R;
import com.brisatix.activities.MainActivity_;
import com.brisatix.fragments.main.FollowersFragment;
import com.brisatix.stubserver.Store;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

public class FollowersAdapterRecyclerViewTest extends MainScreenTestBase {

    /** Kind 0 gets a person's row, kind 1 a podcast's row, any other kind is refused. */
    @Test
    public void eachMemberGetsTheRowOfItsKind() throws Exception {
        MainActivity_ main = openMain("testuser", "testpassword");
        final FollowersAdapterRecyclerView adapter = new FollowersAdapterRecyclerView(main, "m1", FollowersFragment.FollowType.FOLLOWING);
        adapter.fetchMembers();
        // fetchMembers answers asynchronously, so the count is polled until rows arrive instead of
        // being read straight away.
        waitUntil("the following list", () -> adapter.getItemCount() > 0);
        List<Store.Member> following = server.store().followingOf("m1");
        assertEquals(following.size(), adapter.getItemCount());
        FrameLayout parent = new FrameLayout(main);
        for (int i = 0; i < following.size(); i++) {
            Store.Member m = following.get(i);
            assertEquals(m.kind, adapter.getItemViewType(i));
            // The view type passed in is the member's kind, which getItemViewType was just shown
            // to return, so the holder has the widget the bind step fills.
            FollowersAdapterRecyclerView.Holder holder = adapter.onCreateViewHolder(parent, m.kind);
            adapter.onBindViewHolder(holder, i);
            if (m.kind == 0) {
                // People rows show the user name behind an "@", so a stored name "x" is expected
                // as "@x".
                assertEquals("@" + m.username, textIn(holder.searchPeopleWidget, R.id.username));
            } else {
                assertEquals(m.title, textIn(holder.searchPodcasterWidget, R.id.title));
            }
        }
        try {
            adapter.onCreateViewHolder(parent, 2);
            fail("a member of kind 2 got a row");
        } catch (IllegalArgumentException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
