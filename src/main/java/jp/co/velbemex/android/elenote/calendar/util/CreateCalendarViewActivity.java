/*
 * Lets the user confirm or cancel pending entries that are counted in the app preferences. On
 * Complete, each pending index whose ADDED and REPLACED counters differ has its stored package
 * name resolved to an app label; a CalendarViews row is inserted for it and linked through
 * CalendarsWithView to every calendar the provider returns. Both buttons then reset the per-index
 * counters, refillnum and refillflg, clear refillall when the checkbox is ticked, and finish with
 * RESULT_OK.
 */
package jp.co.velbemex.android.elenote.calendar.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

//カレンダービュー作成画面
public class CreateCalendarViewActivity extends Activity implements View.OnClickListener {

	/**
	 * Read on every click; when ticked, either button clears the refillall preference.
	 */
	private CheckBox chk_disable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_calendarview);

        Button CompleteButton = (Button) findViewById(R.id.CompleteButton);
        CompleteButton.setOnClickListener(this);

        Button CancelButton = (Button) findViewById(R.id.CancelButton);
        CancelButton.setOnClickListener(this);
        
        chk_disable = (CheckBox)findViewById(R.id.chk_disable);
        // Starts unticked on each creation, so refillall is only cleared by an explicit tick.
        chk_disable.setChecked(false);
        chk_disable.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		// Ends as the id of the last inserted CalendarViews row, or 0 when no row was inserted.
		long id = 0;
		SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(this);
		String save_location = settings.getString("save_location", "google");
		int ver = 0;
		boolean chkflg = false;
		chkflg = chk_disable.isChecked();
		
		//DBからCalendars取得
		ContentDBHelper contentDBHelper;
		// The database is opened on every click, including clicks on the checkbox itself, which is
		// why it is closed again at the end.
		contentDBHelper = new ContentDBHelper(this);
		SQLiteDatabase db = contentDBHelper.getWritableDatabase();
				
		Uri uri = null;
		if(save_location.equals("google")){
			// Build.VERSION.SDK is a string; below API 8 the older calendar authority is used.
			ver = Integer.parseInt(Build.VERSION.SDK);
			if (ver < 8){
				uri = Uri.parse("content://calendar/calendars");
			}else{
				uri = Uri.parse("content://com.android.calendar/calendars");
			}
		}else{
			uri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(this) +"/calendars");
		}
		ContentResolver cr = getContentResolver();

		int refillnum = 0;
		String refilldata;
		if (view.getId() == R.id.CompleteButton) {
			refillnum = settings.getInt("refillnum", 0);

			for (int i = 0; i < refillnum; i++) {
				refilldata = "refilldata" + String.valueOf(i);
				// Entries whose two counters are equal get no view and are only reset below.
				if (settings.getInt(refilldata + "ADDED", 0) != settings.getInt(refilldata + "REPLACED", 0)) {
					ContentValues values = new ContentValues();
					// The stored string is used as a package name; if no installed package
					// matches, the NameNotFoundException is caught and the entry is skipped.
					String refill = settings.getString(refilldata, "デフォルト");

					//PackageManagerインスタンス取得
					PackageManager pm = this.getPackageManager();
					try{
						//アプリケーション名取得
						ApplicationInfo appInfo = pm.getApplicationInfo(refill, 0);
						String refillname = appInfo.loadLabel(pm).toString();
						values.put("calendar_name", refillname);
						values.put("save_location", save_location);
						values.put("extends_monthly", 0);
						values.put("monthly_view_package", refill);
				        values.put("weekly_view_package", refill);
				        values.put("daily_view_package", refill);
						id = db.insert("CalendarViews", null, values);

						// No selection is given, so the new view is linked to every calendar row
						// the provider returns.
						Cursor ac = cr.query(uri, null, null, null, null);
						if (ac != null) {
							while (ac.moveToNext()) {
								ContentValues values1 = new ContentValues();
								values1.put("view_id", id);
								values1.put("calendar_id", ac.getInt(ac.getColumnIndex("_id")));
						        values1.put("save_location", save_location);
								db.insert("CalendarsWithView", null, values1);
							}
							ac.close();
						}

					} catch( PackageManager.NameNotFoundException e ){
						//アプリが見つからない場合
					}
				}
				// Runs for every index, whether or not a view was inserted, committing once per
				// entry.
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(refilldata + "ADDED", 0);
				editor.putInt(refilldata + "REPLACED", 0);
				editor.commit();
			}

			SharedPreferences pref = EleNotePackageUtil.getEleNotePreference(this);
			// The last inserted id becomes the current view: with rows 5 and 6 inserted it stores
			// 6, and with none it stores 0.
			pref.edit().putInt("current_calendar_view", (int) id).commit();
			db.close();
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("refillflg", false);
			if(chkflg){
				editor.putBoolean("refillall", false);
			}
			editor.putInt("refillnum", 0);
			editor.commit();
			
			setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
		if (view.getId() == R.id.CancelButton) {
			SharedPreferences.Editor editor = settings.edit();
			if(chkflg){
				editor.putBoolean("refillall", false);
			}
			refillnum = settings.getInt("refillnum", 0);

			for (int i = 0; i < refillnum; i++) {
				refilldata = "refilldata" + String.valueOf(i);
				editor.putInt(refilldata + "ADDED", 0);
				editor.putInt(refilldata + "REPLACED", 0);
			}
			editor.putBoolean("refillflg", false);
			editor.putInt("refillnum", 0);
			editor.commit();
			setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
		// Reached after a checkbox click too, where neither button branch ran and the database is
		// still open.
		if (db.isOpen()) {
			db.close();
		}
	}
}
