/*
 * Exercises the database helper singleton through two tables: podcast settings keyed by podcast
 * id, and played episodes keyed by episode id. Rows are written with insert, given the table's own
 * createQuery output and the key, and read back with get for one object or getMultiple for a list.
 * The asserts show that a second insert with the same key replaces the row instead of adding one.
 */
package com.brisatix.database;

import com.brisatix.AppTestBase;
import com.brisatix.database.tables.PlayedTable;
import com.brisatix.database.tables.SettingsTable;
import com.brisatix.objects.PlayedObject;
import com.brisatix.objects.SettingsObject;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The rows behind podcast settings (job 34) and played episodes. */
public class DBHelperTest extends AppTestBase {

    @Test
    public void settingsRowIsReplacedPerPodcastAndReadBackField() {
        DBHelper db = DBHelper.getInstance();
        SettingsTable table = new SettingsTable();
        // Nothing is stored yet for p1, so get answers null rather than a default object.
        assertNull(db.get(table, "p1"));
        SettingsObject s = new SettingsObject();
        s.notifications = true;
        s.autoCleanup = 3;
        s.startMinutes = 2;
        s.startSeconds = 30;
        db.insert(table, SettingsTable.createQuery("p1", s), "p1");
        s.notifications = false;
        s.startMinutes = 4;
        // Same key p1 again: the second write carries notifications false and four start minutes,
        // while autoCleanup 3 and 30 seconds remain because the same object still holds them.
        db.insert(table, SettingsTable.createQuery("p1", s), "p1");
        SettingsObject quoted = new SettingsObject();
        quoted.startSeconds = 9;
        // A key with an apostrophe goes through both the query and the lookup, and its value must
        // read back unchanged.
        db.insert(table, SettingsTable.createQuery("o'brien", quoted), "o'brien");

        assertEquals(1, db.getMultiple(table, "p1").size());
        SettingsObject back = (SettingsObject) db.get(table, "p1");
        assertFalse(back.notifications);
        assertEquals(3, back.autoCleanup);
        assertEquals(4, back.startMinutes);
        assertEquals(30, back.startSeconds);
        assertEquals(9, ((SettingsObject) db.get(table, "o'brien")).startSeconds);
        // A null id finds no settings row.
        assertNull(db.get(table, null));
    }

    @Test
    public void playedRowsAreOnePerEpisodeAndANullIdListsThemAll() {
        DBHelper db = DBHelper.getInstance();
        PlayedTable table = new PlayedTable();
        db.insert(table, PlayedTable.createQuery("y1"), "y1");
        // The repeated y1 leaves one row, so the table ends with two rows, y1 and y2.
        db.insert(table, PlayedTable.createQuery("y1"), "y1");
        db.insert(table, PlayedTable.createQuery("y2"), "y2");

        // For this table a null id lists every row rather than none.
        List<Object> all = db.getMultiple(table, null);
        Set<String> ids = new HashSet<>();
        for (Object o : all) {
            ids.add(((PlayedObject) o).episodeId);
        }
        assertEquals(2, all.size());
        assertEquals(new HashSet<>(java.util.Arrays.asList("y1", "y2")), ids);
        assertEquals(1, db.getMultiple(table, "y2").size());
        // An unknown id yields an empty list from getMultiple and null from get.
        assertEquals(0, db.getMultiple(table, "y3").size());
        assertNull(db.get(table, "y3"));
    }
}
