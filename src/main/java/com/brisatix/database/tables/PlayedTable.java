/*
 * Describes the single-column table that records played episode ids. It provides the create
 * statement, the ContentValues for one row, and, through AbstractTable, the lookup clause, row
 * class and column list.
 */
package com.brisatix.database.tables;

import android.content.ContentValues;

import com.brisatix.objects.PlayedObject;

public class PlayedTable implements AbstractTable{

	public static final String TABLE_NAME = "played_table";

	public static final String CREATE_TABLE = "create table IF NOT EXISTS " + TABLE_NAME +
		" ( p_episode_id text primary key );";

	private static final String EPISODE_ID = "p_episode_id";

	/**
	 * The id column is the primary key, so inserting an id that is already present conflicts with
	 * the existing row.
	 */
	public static ContentValues createQuery(String episodeId){
		ContentValues values = new ContentValues();
		values.put(EPISODE_ID, episodeId);
		return values;
	}

	@Override
	public String getTableName(){
		return TABLE_NAME;
	}

	/**
	 * A null id gives a null clause instead of a comparison. For example, the id O'Neil becomes
	 * p_episode_id = 'O''Neil'.
	 */
	@Override
	public String getWhereClause(String id){
		// single quotes are doubled so the id stays a literal
		return id == null ? null : EPISODE_ID + " = " + "'" + id.replace("'", "''") + "'";
	}

	@Override
	public String getOutputClassName(){
		return PlayedObject.class.getName();
	}

	@Override
	public String[] getAllColumns(){
		return new String[]{EPISODE_ID};
	}
}
