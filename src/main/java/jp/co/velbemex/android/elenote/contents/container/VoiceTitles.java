/*
 * Plain holder for one voice_titles row: row id, file path, title and record time, with Columns
 * naming the table and its columns. The fields start as 0 and empty strings, so the getters never
 * return null unless a setter stores null.
 */
package jp.co.velbemex.android.elenote.contents.container;

/**
 * アプリ側名前格納用クラス
 *
 */
public class VoiceTitles {
	private int rowid = 0;					//DB参照用ID
	private String filename = "";			//ファイルパス
	private String titlename = "";			//タイトル名
	private String recordtime = "";			//録音時間

	public static final class Columns {
		public static final String TABLE_NAME = "voice_titles";
		public static final String COLUMN_ID = "rowid";
		/**
		 * SQLite matches column names case-insensitively, so "fileName" refers to the filename
		 * column created in ContentDBHelper.
		 */
		public static final String COLUMN_FILENAME = "fileName";
		public static final String COLUMN_TITLENAME = "titlename";
		public static final String COLUMN_RECORDTIME = "recordtime";

		/**
		 * Fixes the projection order: id, file, title, record time.
		 */
		public static final String[] COLUMNS = { COLUMN_ID, COLUMN_FILENAME,
												 COLUMN_TITLENAME, COLUMN_RECORDTIME };
	}
	
	public final void setRowid(int setId) {
		this.rowid = setId;
	}
	
	public final void setFilename(String setName) {
		this.filename = setName;
	}

	public final void setTitlename(String setTitle) {
		this.titlename = setTitle;
	}

	public final void setRecordtime(String setTime) {
		this.recordtime = setTime;
	}

	public final int getRowid() {
		return rowid;
	}

	public final String getFilename() {
		return filename;
	}

	public final String getTitlename() {
		return titlename;
	}

	public final String getRecordtime() {
		return recordtime;
	}
}
