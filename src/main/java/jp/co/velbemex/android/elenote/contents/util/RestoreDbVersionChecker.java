/*
 * Checks restored database files against a fixed maximum schema version for each database, and
 * shows the blocking dialog used when that check fails. The check reads each file's SQLite
 * user_version and compares it with its ceiling; the dialog clears the temporary restore folder
 * and finishes the calling activity.
 */
package jp.co.velbemex.android.elenote.contents.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * リストアファイルのDBバージョンがアプリに対応しているかをチェックするクラス。<br>
 */
public class RestoreDbVersionChecker {
	/**
	 * リストア対象の全DBのDBバージョンチェックを行う。<br>
	 * 各DBのバージョンが対応している最大バージョンを超えていればfalseとなる。<br>
	 * @param elenoteDbFilePath カレンダーDBのパス。null可。
	 * @param contentDbFilePath コンテンツDBのパス。null可。
	 * @param infoDbFilePath インフォメーションDBのパス。null可。
	 * @param refill15DbFilePath refill15 DBのパス。null可。
	 * @return 全てのDBファイルが対応しているDBバージョンであればtrue。
	 */
	public static boolean isDbVersionVariable(String elenoteDbFilePath, String contentDbFilePath, String infoDbFilePath, 
			String refill15DbFilePath) {
		// Starts true and is only ever cleared, so every file is still opened and logged after one
		// fails; with no usable paths the result is true.
		boolean isValiable = true;
		File elenoteDbFile = null;
		File contentDbFile = null;
		File infoDbFile = null;
		File refill15DbFile = null;
		// A null or empty path leaves its File null, and a missing file is skipped below; either
		// way that database counts as acceptable.
		if(!TextUtils.isEmpty(elenoteDbFilePath)) {
			elenoteDbFile = new File(elenoteDbFilePath);
		}
		if(!TextUtils.isEmpty(contentDbFilePath)) {
			contentDbFile = new File(contentDbFilePath);
		}
		if(!TextUtils.isEmpty(infoDbFilePath)) {
			infoDbFile = new File(infoDbFilePath);
		}
		if(!TextUtils.isEmpty(refill15DbFilePath)) {
			refill15DbFile = new File(refill15DbFilePath);
		}
		
		if(elenoteDbFile != null && elenoteDbFile.exists()) {
			SQLiteDatabase calendarDb = SQLiteDatabase.openDatabase(elenoteDbFile.getPath(), null,
					SQLiteDatabase.OPEN_READWRITE);
			// getVersion reads the file's user_version; for this database 44 passes and 45 fails.
			int restoreFileVersion = calendarDb.getVersion();
			calendarDb.close();
			if(44 < restoreFileVersion) {
				isValiable = false;
			}
		}

		if(contentDbFile != null && contentDbFile.exists()) {
			SQLiteDatabase contentDb = SQLiteDatabase.openDatabase(contentDbFile.getPath(), null,
					SQLiteDatabase.OPEN_READWRITE);
			int restoreFileVersion = contentDb.getVersion();
			contentDb.close();
			// The ceilings differ per database: content files fail above 17, information above 5
			// and refill15 above 6.
			if(17 < restoreFileVersion) {
				isValiable = false;
			}
		}
		
		if(infoDbFile != null && infoDbFile.exists()) {
			SQLiteDatabase infoDb = SQLiteDatabase.openDatabase(infoDbFile.getPath(), null,
					SQLiteDatabase.OPEN_READWRITE);
			int restoreFileVersion = infoDb.getVersion();
			infoDb.close();
			if(5 < restoreFileVersion) {
				isValiable = false;
			}
		}
		
		if(refill15DbFile != null && refill15DbFile.exists()) {
			SQLiteDatabase refill15Db = SQLiteDatabase.openDatabase(refill15DbFile.getPath(), null,
					SQLiteDatabase.OPEN_READWRITE);
			int restoreFileVersion = refill15Db.getVersion();
			refill15Db.close();
			if(6 < restoreFileVersion) {
				isValiable = false;
			}
		}
		LogWriter.d("RestoreDbVersionChecker", "isDbVersionVariable elenoteDbFile="+elenoteDbFile+" contentDbFile="+contentDbFile+" infoDbFile="+infoDbFile+" refill15DbFile="+refill15DbFile+" isValiable="+isValiable);
		return isValiable;
	}
	
	/**
	 * リストア対象ファイルのDBバージョンが不一致の場合の対応ダイアログ
	 * @param context ダイアログを表示し、閉じた後に終了するActivity
	 */
	public static void showDbErrorDialog(final Activity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.simple_app_name);
		builder.setMessage(R.string.restore_db_version_error);
		// Not cancelable, so back presses and outside taps cannot dismiss it; the single button is
		// the only way out.
		builder.setCancelable(false);
		builder.setNeutralButton(R.string.close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//一時保存ファイルを削除
						BackupFileManager.cleanTmpFolder();

						dialog.dismiss();

						context.finish(); // ボタンを押したあとにActivityも終了
					}
				});
		builder.create().show();
	}
}
