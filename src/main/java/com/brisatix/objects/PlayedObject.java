/*
 * Reads one episode id from column 0 of the cursor's current row.
 */
package com.brisatix.objects;

import android.database.Cursor;

public class PlayedObject {

    public String episodeId;

    public PlayedObject(Cursor c) {
        episodeId = c.getString(0);
    }

}
