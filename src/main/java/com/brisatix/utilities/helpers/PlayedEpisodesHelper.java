/*
 * Caches played episode ids in memory, loading them once from PlayedTable when the instance is
 * created. isPlayed checks only this list; setIsPlayed adds to it and inserts a row. initInstance
 * must run after DBHelper is ready.
 */
package com.brisatix.utilities.helpers;

import com.brisatix.database.DBHelper;
import com.brisatix.database.tables.PlayedTable;
import com.brisatix.objects.PlayedObject;

import java.util.ArrayList;
import java.util.List;

public class PlayedEpisodesHelper {

    private static PlayedEpisodesHelper instance = null;
    private List<String> playedEpisodes = null;

    public static PlayedEpisodesHelper getInstance() {
        return instance;
    }

    public static void initInstance() {
        instance = new PlayedEpisodesHelper();
    }

    private PlayedEpisodesHelper() {
        playedEpisodes = new ArrayList<String>();
        List<PlayedObject> played = (List<PlayedObject>) (List) DBHelper.getInstance().getMultiple(new PlayedTable(), null);
        for (PlayedObject p : played) {
            playedEpisodes.add(p.episodeId);
        }
    }

    public boolean isPlayed(String episodeId) {
        // Linear search over the list.
        return playedEpisodes.contains(episodeId);
    }

    public void setIsPlayed(String episodeId) {
        // Not checked for duplicates, so repeated calls add the id again.
        playedEpisodes.add(episodeId);
        DBHelper.getInstance().insert(new PlayedTable(), PlayedTable.createQuery(episodeId), episodeId);
    }
}
