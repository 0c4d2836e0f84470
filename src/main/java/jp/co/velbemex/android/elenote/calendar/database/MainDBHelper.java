/*
 * Opens the SQLite database "main_database", whose only table, Information, holds ordered entries
 * with a name, row id, target URI and icon URI.
 */
package jp.co.velbemex.android.elenote.calendar.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MainDBHelper extends SQLiteOpenHelper {

	/**  ロギングタグ */
	private static final String TAG = MainDBHelper.class.getSimpleName();

	/**  データベース名 */
	private static final String DATABASE_NAME = "main_database";
	
	/** データベースのバージョン */
	public static final int DATABASE_VERSION = 5;

	/**  Informationテーブル作成 */
	private static final String CREATE_Information_TABLE_SQL =
	          "create table Information (" +
	          "_id integer primary key autoincrement, " +
	          "_myName text not null," +
	          "_myRowId integer not null," +
	          "_targetUri text not null," +
	          "_iconUri text not null," +
	          "_orderNo integer not null)";
	private static final String DROP_Information_TABLE_SQL = "drop table if exists Information";
 
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *	コンテキスト
	 */
	public MainDBHelper(Context context) {

		// Version 5 is handed to SQLiteOpenHelper, which calls onUpgrade when the stored version
		// is lower.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	    db.execSQL(CREATE_Information_TABLE_SQL);

		return;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Any upgrade, whatever oldVersion is, drops Information and recreates it empty through
		// onCreate, so stored rows are discarded rather than migrated.
		db.execSQL(DROP_Information_TABLE_SQL);
		
		onCreate(db);
		
		return;
	}
}
