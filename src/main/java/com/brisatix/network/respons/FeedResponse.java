/*
 * Holds the parsed feed payload and flattens it into one list of rows, marking podcast authors as
 * followed and interleaving suggestion blocks from toFollow.
 */
package com.brisatix.network.respons;

import com.google.gson.annotations.SerializedName;
import com.brisatix.R;
import com.brisatix.objects.FeedObject;
import com.brisatix.objects.ListItem;
import com.brisatix.objects.ListSeparator;
import com.brisatix.objects.MemberObject;
import com.brisatix.objects.PopularObject;

import java.util.ArrayList;
import java.util.List;

public class FeedResponse {


    public List<FeedObject> episodes;

    @SerializedName("to_follow")
    public List<MemberObject> toFollow;

    public PopularObject popular;

    public List<ListItem> getFeed() {


        if (episodes != null) {
            for (FeedObject f : episodes) {
                if (f.isPodcast()) {
                    // This mutates the shared objects in episodes.
                    f.getUser().isFollowing = true;
                }

            }
        }


        List<ListItem> feed = new ArrayList<>();
        if (episodes != null) {

            feed.addAll(episodes);

            if (toFollow != null && toFollow.size() > 0) {
                int toFollowIdx = 0;

                // Insert a separator and three suggested podcasts into the feed at regular intervals
                for (int i = 5; toFollowIdx < toFollow.size() && i <= feed.size(); i = i + 9, toFollowIdx = toFollowIdx + 3) {
                    // Only full triples are inserted, and one or two leftover suggestions are
                    // dropped. With 10 episodes and 6 suggestions, the first block fills indexes
                    // 5–8, then i becomes 14 and the second block goes at the end.
                    if (toFollow.size() > toFollowIdx + 2) {
                        // Inserting at one index in reverse order leaves the separator first and
                        // the suggestions after it in their original order.
                        feed.add(i, toFollow.get(toFollowIdx + 2));
                        feed.add(i, toFollow.get(toFollowIdx + 1));
                        feed.add(i, toFollow.get(toFollowIdx));
                        feed.add(i, new ListSeparator(R.string.suggested_podcast_label));
                    }
                }
            }
        }


        return feed;
    }
}
