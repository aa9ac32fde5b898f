/*
 * Checks how FeedResponse.getFeed interleaves episodes with groups of suggested members. The page
 * helper builds a response with numbered episodes and suggestions that alternate between kind 0
 * and kind 1. The tests read the rows getFeed returns, and also the isFollowing flags it sets on
 * episode members as a side effect.
 */
package com.brisatix.network.respons;

import com.brisatix.R;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.ListItem;
import com.brisatix.objects.ListSeparator;
import com.brisatix.objects.MemberObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The feed's rows: a separator and three suggested members every 9 rows, from row 5. */
public class FeedResponseTest {

    @Test
    public void suggestionsComeInGroupsOfThreeEveryNineRowsFromRowFive() {
        // 10 episodes and 6 suggestions give two groups of one separator plus three members: 10 +
        // 2 * 4 = 18 rows.
        FeedResponse page = page(10, 6);
        List<ListItem> rows = page.getFeed();
        assertEquals(18, rows.size());
        for (int group = 0; group < 2; group++) {
            // Each group takes four rows and is followed by five episodes, so groups start at rows
            // 5 and 14.
            int at = 5 + 9 * group;
            assertEquals(R.string.suggested_podcast_label, ((ListSeparator) rows.get(at)).separatorTextResourceId);
            for (int i = 0; i < 3; i++) {
                assertSame(page.toFollow.get(3 * group + i), rows.get(at + 1 + i));
            }
        }
        // The episodes keep their order around the groups.
        assertSame(page.episodes.get(4), rows.get(4));
        // Episodes 5 to 9 fill rows 9 to 13, between the first group (rows 5 to 8) and the second.
        assertSame(page.episodes.get(5), rows.get(9));
        assertSame(page.episodes.get(9), rows.get(13));

        // An incomplete group is left out, and so is a group past the end of a short page.
        assertEquals(10 + 4, page(10, 5).getFeed().size());
        // Above, page(10, 5) gives 10 + 4 rows: one full group, with two suggestions dropped. Four
        // episodes end before row 5, so no group is added. With five, the group comes right after
        // them at row 5.
        assertEquals(4, page(4, 3).getFeed().size());
        assertTrue(page(5, 3).getFeed().get(5) instanceof ListSeparator);
        // No episodes: no rows at all, whatever the suggestions.
        assertTrue(page(0, 6).getFeed().isEmpty());
        FeedResponse none = page(0, 3);
        // A null episode list gives the same empty result as an empty one.
        none.episodes = null;
        assertTrue(none.getFeed().isEmpty());
    }

    @Test
    public void podcastEpisodesMarkTheirPodcastFollowed() {
        FeedResponse page = page(2, 0);
        // getFeed marks the podcast member, of kind 1, as followed, and leaves the episode's user,
        // of kind 0, as it was.
        page.episodes.get(0).podcast = member(1);
        page.episodes.get(1).user = member(0);
        page.getFeed();
        assertTrue(page.episodes.get(0).podcast.isFollowing);
        assertFalse(page.episodes.get(1).user.isFollowing);
    }

    private static FeedResponse page(int episodes, int suggestions) {
        FeedResponse r = new FeedResponse();
        r.episodes = new ArrayList<>();
        for (int i = 0; i < episodes; i++) {
            FeedObject e = new FeedObject();
            e._id = "e" + i;
            r.episodes.add(e);
        }
        r.toFollow = new ArrayList<>();
        for (int i = 0; i < suggestions; i++) {
            // Alternating kinds puts both kinds into every group.
            r.toFollow.add(member(i % 2));
        }
        return r;
    }

    private static MemberObject member(int kind) {
        MemberObject m = new MemberObject();
        m.kind = kind;
        return m;
    }
}
