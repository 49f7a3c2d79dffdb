/*
 * JSONObject and JSONArray subclasses backed by a SQLite query rather than stored data. Each
 * length or opt call runs a fresh query, so results follow the table's current contents. Object
 * builds its key list as an Array over the same query, with keys from extractKey and values looked
 * up by name through extractValue. These overrides are the calls JsonInputStream makes.
 */
package com.cyvavo.android.lib.jsonstream;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SqliteJson {
	public static class Object extends JSONObject {
		public static abstract class Extractor {
			/**
			 * Receives only the key, not a cursor, so it must find the value itself.
			 */
			public abstract java.lang.Object extractValue(String name);
			public abstract String extractKey(Cursor c);
		}
		
		SQLiteOpenHelper dbHelper;
		boolean distinct;
		String table;
		String[] columns;
		String selection;
		String[] selectionArgs;
		String groupBy;
		String orderBy;
		Extractor extractor;
		
		public Object(SQLiteOpenHelper dbHelper, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, Extractor extractor) {
			this.dbHelper = dbHelper;
			this.distinct = distinct;
			this.table = table;
			this.columns = columns;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.groupBy = groupBy;
			this.orderBy = orderBy;
			this.extractor = extractor;
		}
		
		@Override
		public int length() {
			return names().length();
		}
		
		@Override
		public JSONArray names() {
			// A new Array is built on each call; JsonInputStream calls names once in its
			// constructor, which fixes the order there.
			return new Array(dbHelper, distinct, table, columns, selection, selectionArgs, groupBy, orderBy, new Array.Extractor() {
				public java.lang.Object extract(Cursor c) {
					return extractor.extractKey(c);
				}
			});
		}
		
		@Override
		public java.lang.Object opt(String name) {
			return extractor.extractValue(name);
		}
	}
	
	public static class Array extends JSONArray {
		public static abstract class Extractor {
			public abstract java.lang.Object extract(Cursor c);
		}
		
		SQLiteOpenHelper dbHelper;
		boolean distinct;
		String table;
		String[] columns;
		String selection;
		String[] selectionArgs;
		String groupBy;
		String orderBy;
		Extractor extractor;
		
		public Array(SQLiteOpenHelper dbHelper, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy, Extractor extractor) {
			this.dbHelper = dbHelper;
			this.distinct = distinct;
			this.table = table;
			this.columns = columns;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.groupBy = groupBy;
			this.orderBy = orderBy;
			this.extractor = extractor;
		}
		
		@Override
		public int length() {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Having and limit are null, so this counts all matching rows.
			Cursor c = db.query(distinct, table, columns, selection, selectionArgs, groupBy, null, orderBy, null);
			int ret = c.getCount();
			c.close();
			return ret;
		}
		
		@Override
		public java.lang.Object opt(int index) {
			java.lang.Object ret = null;
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Uses SQLite's "offset, count" form: index 3 gives "3, 1", the fourth row. An index
			// past the end gives an empty cursor and null.
			final String limit = Integer.toString(index, 10) + ", 1";
			Cursor c = db.query(distinct, table, columns, selection, selectionArgs, groupBy, null, orderBy, limit);
			if (c.moveToFirst()) {
				ret = extractor.extract(c);
			}
			// The cursor is closed after extraction, so the extractor must copy values out rather
			// than keep the cursor.
			c.close();
			return ret;
		}
	}
}
