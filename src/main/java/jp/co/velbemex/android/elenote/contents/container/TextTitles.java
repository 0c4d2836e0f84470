package jp.co.velbemex.android.elenote.contents.container;

/**
 * データ型
 * リスト型クラス
 */
public class TextTitles {
	private int rowid = 0;
	private String filename = "";
	private String titlename = "";

	/**
	 * Table and column names for text_titles. COLUMNS lists them in id, file name, title order for
	 * projections.
	 */
	public static final class Columns {
		/** テーブル名*/
		public static final String TABLE_NAME = "text_titles";
		/** ROWID */
		public static final String COLUMN_ID = "rowid";
		/** ファイル名 */
		public static final String COLUMN_FILENAME = "fileName";
		/** タイトル名 */
		public static final String COLUMN_TITLENAME = "titlename";
		/** TABLE_COLUMNS */
		public static final String[] COLUMNS = new String[] {COLUMN_ID, COLUMN_FILENAME,COLUMN_TITLENAME};

		/**
		 * Constructor.
		 */
		private Columns() {
		}
	}

	/**
	 * ROWIDをセットする。
	 * @param rowid ROWID
	 */
	public final void setRowid(int rowid) {
		// Plain setter with no range check. The default value is 0.
		this.rowid = rowid;
	}
	/**
	 * ファイル名をセットする。
	 * @param file ファイル名
	 */
	public final void setFilename(String file) {
		this.filename = file;
	}
	/**
	 * タイトル名をセットする。
	 * @param title タイトル名
	 */
	public final void setTitlename(String title) {
		this.titlename = title;
	}
	/**
	 * ROWIDを取り出す
	 * @return ROWID
	 */
	public final int getRowid() {
		return this.rowid;
	}
	/**
	 * ファイル名を取り出す。
	 * @return ファイル名
	 */
	public final String getFilename() {
		return this.filename;
	}
	/**
	 * タイトル名を取り出す。
	 * @return タイトル名
	 */
	public final String getTitlename() {
		return this.titlename;
	}


}
