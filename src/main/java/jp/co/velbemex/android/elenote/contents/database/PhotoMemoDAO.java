/*
 * Maps photo_titles rows (id, file path, title) to PhotoMemoData, using a database passed in by
 * the caller. Inserts and updates store getPath in the filename column and getTitle in titlename,
 * and the reads put them back in the same fields. getRowIdquery looks a row up by file path, while
 * findById looks it up by row id.
 */
package jp.co.velbemex.android.elenote.contents.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.contents.container.PhotoMemoData;

public class PhotoMemoDAO {
	public static final class Columns {
		public static final String TABLE_NAME = "photo_titles";
		public static final String COLUMN_ID = "rowid";
		public static final String COLUMN_FILENAME = "filename";
		public static final String COLUMN_TITLENAME = "titlename";
		
		/**
		 * The cursor reads use these indexes: 0 is the id, 1 the file name and 2 the title.
		 */
		public static final String[] COLUMNS = { COLUMN_ID, COLUMN_FILENAME, COLUMN_TITLENAME };

		private Columns() {
		}
	}

	private final SQLiteDatabase db;

	public PhotoMemoDAO(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Returns the new row id, or -1 if the insert fails, for example when a null path or title
	 * meets a not-null column.
	 */
	public final long insert(PhotoMemoData data) {
		ContentValues values = new ContentValues();
		values.put(Columns.COLUMN_FILENAME, data.getPath());
		values.put(Columns.COLUMN_TITLENAME, data.getTitle());
		return db.insert(Columns.TABLE_NAME, null, values);
	}

	public final int update(PhotoMemoData newData) {
		ContentValues values = new ContentValues();
		values.put(Columns.COLUMN_FILENAME, newData.getPath());
		values.put(Columns.COLUMN_TITLENAME, newData.getTitle());
		// Targets the row whose id equals getRowID and returns the number of rows changed.
		String whereClause = Columns.COLUMN_ID + " = " + newData.getRowID();
		return db.update(Columns.TABLE_NAME,values, whereClause, null);
	}

	public final List<PhotoMemoData> findAll() {
		List<PhotoMemoData> dataList = new ArrayList<PhotoMemoData>();

		Cursor cursor = db.query(Columns.TABLE_NAME, Columns.COLUMNS, null,
				null, null, null, null);
		while (cursor.moveToNext()) {
			PhotoMemoData data = new PhotoMemoData();
			data.setRowID(cursor.getString(0));
			data.setPath(cursor.getString(1));
			data.setTitle(cursor.getString(2));
			dataList.add(data);
		}
		cursor.close();
		return dataList;
	}

	public final String getRowIdquery(String query) {
		
		// The file path is bound as a ? argument rather than joined into the SQL text.
		String selection = PhotoMemoDAO.Columns.COLUMN_FILENAME + " = ?";
		PhotoMemoData data = new PhotoMemoData();
		Cursor cursor = db.query(Columns.TABLE_NAME, Columns.COLUMNS, selection,
		                new String[] { String.valueOf(query) }, null, null, null);
		// Only the first matching row is used when several rows share a path; with no match, the
		// id of the fresh object is returned as it is.
		if (cursor.moveToNext()) {
			data.setRowID(cursor.getString(0));
	        data.setPath(cursor.getString(1));
	        data.setTitle(cursor.getString(2));
		}
		cursor.close();
		
		return data.getRowID();
		
	}
	
	/**
	 * Returns null if no row has that id.
	 */
	public final PhotoMemoData findById(int rowID) {
		PhotoMemoData data = null;
		
		String selection = PhotoMemoDAO.Columns.COLUMN_ID + " = " + rowID;
		Cursor cursor = db.query(Columns.TABLE_NAME, Columns.COLUMNS,
				selection, null, null, null, null);
		if (cursor.moveToNext()) {
			data = new PhotoMemoData();
			data.setRowID(cursor.getString(0));
			data.setPath(cursor.getString(1));
			data.setTitle(cursor.getString(2));
			cursor.close();
		} else {
			cursor.close();
		}
		return data;
	}

	public final int delete(int rowID) {
		return db.delete(Columns.TABLE_NAME, Columns.COLUMN_ID + " = " + rowID, null);
	}
}
