package com.brivelin.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds the table and WHERE clause of one SQL statement. Each where() call adds a clause joined
 * with AND, and its values go in as "?" arguments, never into the SQL text.
 */
public class SelectionBuilder {
	private String mTable = null;
	private StringBuilder mSelection = new StringBuilder();
	private ArrayList<String> mSelectionArgs = new ArrayList<String>();
	
	public SelectionBuilder table(String table) {
		mTable = table;
		return this;
	}
	
	/**
	 * An empty or null selection adds nothing, so a provider can pass the caller's selection
	 * through as it comes.
	 */
	public SelectionBuilder where(String selection, String... selectionArgs) {
		if (TextUtils.isEmpty(selection))
			return this;
		
		if (mSelection.length() > 0)
			mSelection.append(" AND ");
		mSelection.append("(").append(selection).append(")");
		if (selectionArgs != null)
			mSelectionArgs.addAll(Arrays.asList(selectionArgs));
		return this;
	}
	
	private String getSelection() {
		return mSelection.toString();
	}
	
	private String[] getSelectionArgs() {
		return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
	}
	
	public Cursor query(SQLiteDatabase db, String[] columns, String orderBy) {
		return query(db, columns, null, null, orderBy, null);
	}
	
	public Cursor query(SQLiteDatabase db, String[] columns, String groupBy, String having, String orderBy, String limit) {
		assertTable();
		return db.query(mTable, columns, getSelection(), getSelectionArgs(), groupBy, having, orderBy, limit);
	}
	
	public int update(SQLiteDatabase db, ContentValues values) {
		assertTable();
		return db.update(mTable, values, getSelection(), getSelectionArgs());
	}
	
	public int delete(SQLiteDatabase db) {
		assertTable();
		return db.delete(mTable, getSelection(), getSelectionArgs());
	}
	
	private void assertTable() {
		if (mTable == null)
			throw new IllegalStateException("Table not specified");
	}
	
}
