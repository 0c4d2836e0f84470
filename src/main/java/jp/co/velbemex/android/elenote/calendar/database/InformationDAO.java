/*
 * Forwards insert, update, query and delete to the SQLiteDatabase passed to its constructor;
 * opening and closing that database stays with the caller.
 */
package jp.co.velbemex.android.elenote.calendar.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class InformationDAO {

	
	private static final String TAG = InformationDAO.class.getSimpleName();
	
	private final SQLiteDatabase db;

	public InformationDAO(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails; with no null-column hack, an empty
	 * values set is not inserted.
	 */
	public final long insert(String table, ContentValues values) {
		return this.db.insert(table, null, values);
	}

	public final int update(String table, ContentValues values,String whereClause, String[] whereArgs) {
		return this.db.update(table, values, whereClause, whereArgs);
	}

	public final Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,String orderBy) {
		// groupBy and having are passed on to the database.
		return this.db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}

	public final int delete(String table, String whereClause, String[] whereArgs) {
		return this.db.delete(table, whereClause, whereArgs);
	}
}
