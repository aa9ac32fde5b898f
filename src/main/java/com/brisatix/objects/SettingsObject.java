/*
 * Per-user playback and download preferences, either defaulted by the no-argument constructor or
 * read from one database row.
 */
package com.brisatix.objects;

import android.database.Cursor;

public class SettingsObject {

    public boolean notifications = false;

    public boolean downloadAllNewEpisodes = false;
    public boolean downloadOverWifiOnly = false;
    public boolean streamOverWifiOnly = false;

    // index of the selected auto-cleanup option, 0 means none
    public int autoCleanup = 0;

    public int skipForwardCount = 10;
    public int skipBackwardCount = 10;

    public int startMinutes = 0;
    public int startSeconds = 0;

    public SettingsObject() {
    }

    public SettingsObject(Cursor c) {
        // Starts at column 2 and reads four ints in order: notifications (true only for 1),
        // autoCleanup, startMinutes, startSeconds; other fields keep their defaults, so skip
        // counts stay 10.
        int counter = 2;

        notifications = c.getInt(counter++) == 1;
        autoCleanup = c.getInt(counter++);
        startMinutes = c.getInt(counter++);
        startSeconds = c.getInt(counter++);
    }

}
