/*
 * Maps text_titles rows to TextTitles objects holding a row id, file name and title, using a
 * database passed in by the caller. The table and column names are written here as literals that
 * match CREATE_MYDATA_TABLE_SQL in ContentDBHelper.
 */
package jp.co.velbemex.android.elenote.contents.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.contents.container.TextTitles;

public class TextMemoDAO {
	
	private final SQLiteDatabase db;

	public TextMemoDAO(SQLiteDatabase db) {
		this.db = db;
	}

	public final long insert(TextTitles data) {
		ContentValues values = new ContentValues();
		// SQLite column names are case-insensitive, so "fileName" writes the filename column.
		values.put("fileName", data.getFilename());
		values.put("titlename", data.getTitlename());
		return db.insert("text_titles", null, values);
	}

	public final int update(TextTitles data) {
		ContentValues values = new ContentValues();
		values.put("fileName", data.getFilename());
		values.put("titlename", data.getTitlename());
		String whereClause = ("rowid = " + data.getRowid());
		return db.update("text_titles", values, whereClause , null);
	}

	public final List<TextTitles> findAll() {
		List<TextTitles> dataList = new ArrayList<TextTitles>();

		// The reads by index expect TextTitles.Columns.COLUMNS to list the id, file name and title
		// in that order.
		Cursor cursor = db.query("text_titles", TextTitles.Columns.COLUMNS, null,
				null, null, null, null);
		while (cursor.moveToNext()) {
			TextTitles data = new TextTitles();
			data.setRowid(cursor.getInt(0));
			data.setFilename(cursor.getString(1));
			data.setTitlename(cursor.getString(2));
			dataList.add(data);
		}
		cursor.close();
		return dataList;
	}

	/**
	 * Finds the first row with the given file name and returns its id as a decimal string; when
	 * nothing matches, the id of a fresh TextTitles is returned.
	 */
	public final String getRowIdquery(String query) {
		
		String selection = "filename = ?";
		TextTitles data = new TextTitles();
		Cursor cursor = db.query("text_titles", TextTitles.Columns.COLUMNS, selection,
		                new String[] { String.valueOf(query) }, null, null, null);
		if (cursor.moveToNext()) {
			data.setRowid(cursor.getInt(0));
	        data.setFilename(cursor.getString(1));
	        data.setTitlename(cursor.getString(2));
		}
		cursor.close();
		
		return Integer.toString(data.getRowid());
		
	}
	
	/**
	 * Returns null when no row has that id.
	 */
	public final TextTitles findById(int rowID) {
		TextTitles data = null;
		
		String selection = "rowid = " + rowID;
		Cursor cursor = db.query("text_titles", TextTitles.Columns.COLUMNS,
				selection, null, null, null, null);
		if (cursor.moveToNext()) {
			data = new TextTitles();
			data.setRowid(cursor.getInt(0));
			data.setFilename(cursor.getString(1));
			data.setTitlename(cursor.getString(2));
		}
		cursor.close();
		return data;
	}

	/**
	 * Returns the number of rows deleted, 0 if there are none.
	 */
	public final int delete(int rowID) {
		return db.delete("text_titles", "rowid = " + rowID, null);
	}
}
