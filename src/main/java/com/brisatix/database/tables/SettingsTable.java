/*
 * Describes a settings table with one row per podcast, keyed by podcast id. Boolean flags are
 * stored as 0/1 integers, and the start offset is split into minutes and seconds columns.
 * createQuery turns a SettingsObject into the ContentValues for one row, and the AbstractTable
 * methods supply the name, lookup clause, row class and column list.
 */
package com.brisatix.database.tables;

import android.content.ContentValues;

import com.brisatix.objects.SettingsObject;

public class SettingsTable implements AbstractTable{

	public static final String TABLE_NAME = "settings";

	private static final String PODCAST_ID = "s_podcast_id";
	private static final String AUTO_DOWNLOAD_NEW_EPISODES = "s_auto_download";
	private static final String NOTIFICATIONS = "s_notifications";
	private static final String AUTO_CLEANUP = "s_auto_cleanup";
	private static final String START_FROM_MINUTES = "s_start_from_minutes";
	private static final String START_FROM_SECONDS = "s_start_from_seconds";

	/**
	 * The column order here matches the order getAllColumns returns.
	 */
	public static final String CREATE_TABLE = "create table IF NOT EXISTS " + TABLE_NAME +
		" ( " + PODCAST_ID + " text primary key, " +
		AUTO_DOWNLOAD_NEW_EPISODES + " integer, " +
		NOTIFICATIONS +" integer, " +
		AUTO_CLEANUP +" integer, " + START_FROM_MINUTES  + " integer, " + START_FROM_SECONDS + " integer );";

	/**
	 * settings must be non-null, because every field is read directly from it.
	 */
	public static ContentValues createQuery(String podcastId, SettingsObject settings){
		ContentValues values = new ContentValues();
		values.put(PODCAST_ID, podcastId);
		// The two booleans are stored as 1 or 0 because their columns are integers; autoCleanup
		// and both start fields are put as they are.
		values.put(AUTO_DOWNLOAD_NEW_EPISODES, settings.downloadAllNewEpisodes ? 1 : 0);
		values.put(NOTIFICATIONS, settings.notifications ? 1 : 0);
		values.put(AUTO_CLEANUP, settings.autoCleanup);
		values.put(START_FROM_MINUTES, settings.startMinutes);
		values.put(START_FROM_SECONDS, settings.startSeconds);
		return values;
	}

	@Override
	public String getTableName(){
		return TABLE_NAME;
	}

	@Override
	public String getWhereClause(String id){
		// single quotes are doubled so the id stays a literal
		return PODCAST_ID + " = " + "'" + String.valueOf(id).replace("'", "''") + "'";
	}

	@Override
	public String getOutputClassName(){
		return SettingsObject.class.getName();
	}

	@Override
	public String[] getAllColumns(){
		return new String[]{PODCAST_ID, AUTO_DOWNLOAD_NEW_EPISODES, NOTIFICATIONS, AUTO_CLEANUP, START_FROM_MINUTES, START_FROM_SECONDS};
	}
}
