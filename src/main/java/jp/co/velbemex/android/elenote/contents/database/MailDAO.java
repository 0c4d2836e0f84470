/*
 * Reads and writes rows of the mail_datas table through a SQLiteDatabase passed in by the caller.
 * Each row maps to one MailData with id, subject, receive date and message, and the read methods
 * fill MailData from cursor positions. close closes that same database object passed in, not a
 * separate copy.
 */
package jp.co.velbemex.android.elenote.contents.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.contents.container.MailData;

public class MailDAO {

	private final SQLiteDatabase db;

	public static final class Columns {
		public static final String TABLE_NAME = "mail_datas";
		public static final String COLUMN_ID = "rowid";
		public static final String COLUMN_SUBJECT = "subject";
		public static final String COLUMN_RECEIVEDATE = "receive_date";
		public static final String COLUMN_MESSAGE = "message";

		/**
		 * The read methods depend on this order: index 0 is the id, 1 the subject, 2 the receive
		 * date and 3 the message.
		 */
		public static final String[] COLUMNS = { COLUMN_ID, COLUMN_SUBJECT,
				COLUMN_RECEIVEDATE, COLUMN_MESSAGE };
		public static final String[] COLUMNS_DATE = { COLUMN_ID,
				COLUMN_RECEIVEDATE };

		private Columns() {
		}
	}

	public MailDAO(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Returns the new row id, or -1 if SQLite rejects the insert; the id column is filled by
	 * autoincrement.
	 */
	public final long insert(MailData data) {
		ContentValues values = new ContentValues();
		values.put(Columns.COLUMN_SUBJECT, data.getSubject());
		values.put(Columns.COLUMN_RECEIVEDATE, data.getDate());
		values.put(Columns.COLUMN_MESSAGE, data.getMessage());
		return db.insert(Columns.TABLE_NAME, null, values);
	}

	public final int update(MailData newData) {
		ContentValues values = new ContentValues();
		values.put(Columns.COLUMN_SUBJECT, newData.getSubject());
		values.put(Columns.COLUMN_RECEIVEDATE, newData.getDate());
		values.put(Columns.COLUMN_MESSAGE, newData.getMessage());
		// The row is chosen by the id from getRowID, so the data must come from a read or have its
		// id set; the result is the number of rows changed, 0 when no row has that id.
		String whereClause = Columns.COLUMN_ID + " = " + newData.getRowID();
		return db.update(Columns.TABLE_NAME, values, whereClause, null);
	}

	public final List<MailData> findAll() {
		List<MailData> dataList = new ArrayList<MailData>();

		Cursor cursor = db.query(Columns.TABLE_NAME, Columns.COLUMNS, null,
				null, null, null, null);
		while (cursor.moveToNext()) {
			MailData data = new MailData();
			data.setRowID(cursor.getString(0));
			data.setSubject(cursor.getString(1));
			data.setDate(cursor.getString(2));
			data.setMessage(cursor.getString(3));
			dataList.add(data);
		}
		cursor.close();
		return dataList;
	}

	public final List<MailData> findAfterTime(long prefTime) {
		List<MailData> dataList = new ArrayList<MailData>();

		Cursor cursor = db.query(Columns.TABLE_NAME, Columns.COLUMNS,
				Columns.COLUMN_RECEIVEDATE + " > " + prefTime, null, null,
				null, null);
		while (cursor.moveToNext()) {
			MailData data = new MailData();
			data.setRowID(cursor.getString(0));
			data.setSubject(cursor.getString(1));
			data.setDate(cursor.getString(2));
			data.setMessage(cursor.getString(3));
			dataList.add(data);
		}
		cursor.close();
		return dataList;
	}

	/**
	 * Returns null when no row has that id; the cursor is closed on both branches.
	 */
	public final MailData findById(long rowID) {
		MailData data = null;

		String selection = Columns.COLUMN_ID + " = " + rowID;
		Cursor cursor = db.query(Columns.TABLE_NAME, Columns.COLUMNS, selection,
				null, null, null, null);
		if (cursor.moveToNext()) {
			data = new MailData();
			data.setRowID(cursor.getString(0));
			data.setSubject(cursor.getString(1));
			data.setDate(cursor.getString(2));
			data.setMessage(cursor.getString(3));
			cursor.close();
		} else {
			cursor.close();
		}
		return data;
	}

	/**
	 * switcher 1 sorts receive dates ascending, 2 sorts them descending, and any other value gives
	 * no ordering; the limit of "1" keeps only the first row.
	 */
	public final String findOldestDate(int switcher) {
		String orderBy = "";
		if (switcher == 1) {
			orderBy = Columns.COLUMN_RECEIVEDATE + " asc";
		}else if(switcher == 2){
			orderBy = Columns.COLUMN_RECEIVEDATE + " desc";
		}
		String date = null;
		Cursor cursor = db.query(true, Columns.TABLE_NAME, Columns.COLUMNS_DATE,
				null, null, null, null, orderBy, "1");
		// null is returned when the table has no rows.
		if (cursor.moveToNext()) {
			date = cursor.getString(0);
			cursor.close();
		} else {
			cursor.close();
		}
		return date;
	}

	/**
	 * Returns how many rows were removed, 0 if the id is not present.
	 */
	public final int delete(int rowID) {
		return db.delete(Columns.TABLE_NAME, Columns.COLUMN_ID + " = " + rowID,
				null);
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	/**
	 * Closing only when the database is open makes a second call harmless.
	 */
	public void close() {
		if (isOpen()) {
			db.close();
		}
	}
}
