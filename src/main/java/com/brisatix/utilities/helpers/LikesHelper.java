/*
 * Keeps per-episode lists of like listeners and notifies the listeners registered for an episode
 * id. initInstance must run before getInstance, which otherwise returns null.
 */
package com.brisatix.utilities.helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LikesHelper {

    private static LikesHelper instance = null;
    private HashMap<String, List<LikesCallbacks>> likesListeners = null;

    public static LikesHelper getInstance() {
        return instance;
    }

    public static void initInstance() {
        instance = new LikesHelper();
    }

    public LikesHelper() {
        likesListeners = new HashMap<String, List<LikesCallbacks>>();
    }

    public void addListener(String episodeId, LikesCallbacks listener) {
        List<LikesCallbacks> episodeCallbacks = likesListeners.get(episodeId);
        if (episodeCallbacks == null)
            episodeCallbacks = new ArrayList<LikesCallbacks>();
        // Duplicates are allowed, so a listener added twice for one episode is called twice per
        // notification.
        episodeCallbacks.add(listener);
        likesListeners.put(episodeId, episodeCallbacks);
    }

    public void removeListener(LikesCallbacks listener, String episodeId) {
        List<LikesCallbacks> episodeCallbacks = likesListeners.get(episodeId);
        if (episodeCallbacks != null) {
            // Remove every occurrence of the listener
            while (episodeCallbacks.remove(listener)) {
            }
        }
    }

    public void notifyLikesChanged(int likes, String episodeId, boolean isLiked) {
        List<LikesCallbacks> episodeListeners = likesListeners.get(episodeId);
        // An episode with no registered listeners is silently ignored.
        if (episodeListeners != null) {
            for (LikesCallbacks listener : episodeListeners) {
                listener.onLikesChanged(likes, episodeId, isLiked);
            }
        }
    }

    public interface LikesCallbacks {
        public void onLikesChanged(int likes, String episodeId, boolean isLiked);
    }
}
