/*
 * Handles package broadcasts by matching the package name in the intent's data URI, and keeps its
 * bookkeeping in the shared preferences. The refill list is stored as refillnum plus keys
 * refilldata0 to refilldataN-1, each with its own ADDED and REPLACED counters. When the data of
 * SHUKATSU_PACKAGE or SALES_PACKAGE is cleared, uninstallChk moves that package's events and
 * notifications over to this app in two databases. When this app itself is replaced, the refill
 * list is rebuilt from the installed packages.
 */
package jp.co.velbemex.android.elenote;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class UninstallReceiver extends BroadcastReceiver {
	private static final String SHUKATSU_PACKAGE
		= "jp.co.velbemex.android.shukatsu";
	private static final String SALES_PACKAGE
		= "jp.co.velbemex.android.sales";

	private static final String ELENOTE_PACKAGE
		= "jp.co.velbemex.android.elenote";
	private static final String ELENOTE_REFILL
		= "jp.co.velbemex.android.elenote.design";
	private static final String ZOOM_REFILL
		= "jp.co.velbemex.android.elenote.calendarview.zoom";	
    private static final String ELENOTE_CLASSNAME = "jp.co.velbemex.android.elenote.calendar.CalendarPlanViewActivity";
	
	@Override
	public void onReceive(Context context, Intent intent) {
    	//動作テスト用LOG
		LogWriter.d("UninstallReceiver", "elenote onReceive action=" + intent.getAction() +intent.getDataString());
		SharedPreferences pref = EleNotePackageUtil.getEleNotePreference(context);
		// The scheme-specific part of a package: URI is the package name; the two partner packages
		// need an exact match, while refills match by substring.
		if ( intent.getData().getEncodedSchemeSpecificPart().equals(SHUKATSU_PACKAGE ) ) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("last_broadcast", intent.getAction());
			edit.commit();
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_DATA_CLEARED )){
				uninstallChk(context, SHUKATSU_PACKAGE, "ShukatsuEvent");
			}
		}else if (intent.getData().getEncodedSchemeSpecificPart().indexOf(ELENOTE_REFILL) != -1
		|| intent.getData().getEncodedSchemeSpecificPart().indexOf(ZOOM_REFILL) != -1) {
			//Refillの入れ替え
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
				// Adding a refill already in the list only raises its ADDED counter; a new one is
				// appended at index refillnum. For example, with refillnum 2 a new package is
				// stored at refilldata2 with ADDED 1, and refillnum becomes 3.
				SharedPreferences.Editor edit = pref.edit();
				int refillnum = pref.getInt("refillnum", 0);
				Boolean addrefill = true;
				for (int i = 0; i < refillnum; i++) {
					String refilldata = "refilldata" + String.valueOf(i);
					if (pref.getString(refilldata, "nodata").equals(intent.getData().getEncodedSchemeSpecificPart())){
						addrefill = false;
						int flgnum = pref.getInt( refilldata + "ADDED", 0);
						flgnum = flgnum +1;
						edit.putInt(refilldata + "ADDED", flgnum);
						edit.commit();
					}
				}
				if (addrefill){
					String refilldata = "refilldata"
						+ String.valueOf(refillnum);
					edit.putBoolean("refillflg", true);
					edit.putString(refilldata, intent.getData().getEncodedSchemeSpecificPart());
					edit.putInt(refilldata + "ADDED", 1);
					refillnum = refillnum + 1;
					edit.putInt("refillnum", refillnum);
					edit.commit();
				}
			} else if (intent.getAction()
					.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				// A replaced refill raises its REPLACED counter; a refill missing from the list is
				// ignored.
				SharedPreferences.Editor edit = pref.edit();
				int refillnum = pref.getInt("refillnum", 0);
				for (int i = 0; i < refillnum; i++) {
					String refilldata = "refilldata"
						+ String.valueOf(i);
					if (pref.getString(refilldata, "nodata").equals(intent.getData().getEncodedSchemeSpecificPart())){
						refilldata = "refilldata"
							+ String.valueOf(i);
						int flgnum = pref.getInt(
								refilldata + "REPLACED", 0);
						flgnum = flgnum + 1;
						edit.putInt(refilldata + "REPLACED", flgnum);
						edit.commit();
					}
				}
			}
		} else if(intent.getData().getEncodedSchemeSpecificPart().indexOf(EleNotePackageUtil.getPackageName(context)) != -1){
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
				// refillrep defaults to true and is set to false at the end, so the rebuild runs
				// only while the flag is still unset or true.
				if(pref.getBoolean("refillrep", true)){
					//ビューで未使用のリフィルを登録する
					SharedPreferences.Editor edit = pref.edit();
					// Starts at 0, so the list is rewritten from index 0 and the stored count
					// replaced; older keys at higher indexes keep their values but fall outside
					// refillnum.
					int refillnum = 0;
					ContentDBHelper dbHelper = new ContentDBHelper(context);
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					Cursor cursor = db.query("CalendarViews", null, null, null, null, null, null);
					PackageManager pm = context.getPackageManager();
					List<PackageInfo> pal = pm.getInstalledPackages(0);
					for(PackageInfo info: pal){
						String refillsearch = info.toString();
						if (refillsearch.indexOf(ELENOTE_REFILL) != -1 || refillsearch.indexOf(ZOOM_REFILL) != -1) {
							// Takes the text between the first space and the closing brace of
							// PackageInfo.toString() as the package name.
							int start = refillsearch.indexOf(" ") +1;
							int end = refillsearch.indexOf("}");
							refillsearch =refillsearch.substring(start, end);
							Boolean refilladd = true;
							if(cursor !=null){
								// Rewinds the shared cursor for each installed refill so that
								// every CalendarViews row is compared again.
								cursor.moveToPosition(-1);
								while( cursor.moveToNext() ){
									if(cursor.getString(cursor.getColumnIndex("monthly_view_package")).equals(refillsearch)
									|| cursor.getString(cursor.getColumnIndex("weekly_view_package")).equals(refillsearch)
									|| cursor.getString(cursor.getColumnIndex("daily_view_package")).equals(refillsearch))
										refilladd = false;
								}
							}
							// A refill is listed only if no view uses it as its monthly, weekly or
							// daily package.
							if (refilladd){
								edit.putBoolean("refillflg", true);
								String refilldata = "refilldata"
									+ String.valueOf(refillnum);
								edit.putString(refilldata, refillsearch);
								refillnum = refillnum + 1;
							}
						}
					}
					if(cursor !=null){
						cursor.close();
					}
					edit.putInt("refillnum", refillnum);
					edit.putBoolean("refillrep", false);
					edit.commit();
					db.close();
				}
			}
		} else if (intent.getData().getEncodedSchemeSpecificPart().equals(SALES_PACKAGE )){
		    SharedPreferences.Editor edit = pref.edit();
		    edit.putString("last_broadcast", intent.getAction());
		    edit.putString("last_package", SALES_PACKAGE);
		    edit.commit();
			if(intent.getAction().equals(Intent.ACTION_PACKAGE_DATA_CLEARED )){
				uninstallChk(context, SALES_PACKAGE, "SalesEvent");
			}
		}
	}
	
	/**
	 * 連携アプリのデータ消去時に、通知の依頼先をカレンダーへ付け替える
	 */
	private void uninstallChk(Context context, String AnotherPackage,
			String ANOTHER_TYPE) {
		//パッケージ名を変更することで通知の依頼先のデータを保持する。
		ContentDBHelper dbHelper = new ContentDBHelper(context);
		// Rows created under ANOTHER_TYPE and under ANOTHER_TYPE plus "Google" (for example
		// "SalesEvent" and "SalesEventGoogle") are moved to this app's package and class and
		// renamed "Calendar" and "CalendarGoogle".
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("app_name",EleNotePackageUtil.getPackageName(context));
		values.put("class_name",ELENOTE_CLASSNAME);
		values.put("creater_name","Calendar");
		db.update("OriginalEvents", values, "creater_name='"+ANOTHER_TYPE+"'", null);
		ContentValues values1 = new ContentValues();
		values1.put("app_name",EleNotePackageUtil.getPackageName(context));
		values1.put("class_name",ELENOTE_CLASSNAME);
		values1.put("creater_name","CalendarGoogle");
		db.update("OriginalEvents", values1, "creater_name='"+ANOTHER_TYPE+"Google"+"'", null);
		db.close();

		MainDBHelper mainHelper =  new MainDBHelper(context);
		db = mainHelper.getWritableDatabase();
		// Notification entries whose target URI contains the other package are deleted first; the
		// remaining entries under the two type names are renamed in the same way as the events.
		db.delete("Information", "_targetUri LIKE '%"+AnotherPackage+"%'", null);
		ContentValues values2 = new ContentValues();
        values2.put("_myName","Calendar");
        db.update("Information", values2, "_myName='"+ANOTHER_TYPE+"'", null);
		ContentValues values3 = new ContentValues();
        values3.put("_myName","CalendarGoogle");
        db.update("Information", values3, "_myName='"+ANOTHER_TYPE+"Google"+"'", null);
        db.close();
	}
	
}
