/*
 * Contract each table description class fulfils: the table name, a row-selection clause for an id,
 * the row class name and the column list.
 */
package com.brisatix.database.tables;

public interface AbstractTable{

	public abstract String getTableName();

	public abstract String getWhereClause(String id);

	public abstract String getOutputClassName();

	public abstract String[] getAllColumns();
}
