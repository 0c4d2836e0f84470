/*
 * Lets the user choose where data is saved and writes the choice to the save_location preference
 * as "local" or "google". On OK, the change may first be refused while a task of the package from
 * getShukatsuPackage is running. After saving, first setup moves on to LoadHolidayActivity.
 * Otherwise it selects a calendar view stored for the new location, or opens
 * EditCalendarViewActivity when there is none.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import java.util.List;

import jp.co.velbemex.android.elenote.calendar.EditCalendarViewActivity;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/*
 * 保存場所の選択ダイアログ
 */
public class SettingSaveLocationActivity extends Activity {
    private RadioGroup rGroup;
    private Button okButton;
    private Context context;
	/**
	 * Read from the chkRunning extra with a default of true; false skips the running-task check.
	 */
	private boolean chkRunning = true;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(this);
        
    	context = this;
    	setTitle(R.string.save_location_change_title);
        setContentView(R.layout.save_location_change_act);
        rGroup = (RadioGroup) findViewById(R.id.save_loc_radio);
        okButton = (Button)findViewById(R.id.selectButton);
        
        // Only "google" selects the Google button; "local" (the default) and any other value
        // select loc_velbemex.
        if( settings.getString("save_location", "local").equals("google") )
        	rGroup.check(R.id.loc_google);
        else
        	rGroup.check(R.id.loc_velbemex);
        
        chkRunning = this.getIntent().getBooleanExtra("chkRunning", true);
        
        okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        boolean changeFlg = true;
				if( chkRunning ){
					//就活アプリが実行中かチェックする
					ActivityManager activityManager = (ActivityManager) getSystemService(Activity.ACTIVITY_SERVICE);
					// Looks at up to 256 running tasks and compares each base activity's package;
					// each match shows its own alert, so two matching tasks give two dialogs.
					List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(256);
					for(ActivityManager.RunningTaskInfo ti:taskInfo){ 
						if( ti.baseActivity.getPackageName().equals(EleNotePackageUtil.getShukatsuPackage()) ){
							changeFlg = false;
						
							// アラート・ダイアログのビルダーを生成.
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setMessage(R.string.alert_change_save_location);
							builder.setPositiveButton(R.string.close, null);
							// ダイアログの生成
							AlertDialog dialog = builder.create();
							// ダイアログの表示
							dialog.show();
						}
					}
				}
		        
				if(changeFlg){
					int id = rGroup.getCheckedRadioButtonId();
					SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
					SharedPreferences.Editor edit = settings.edit();
					// Any other checked id, including -1 when nothing is checked, is stored as
					// "google".
					if( id == R.id.loc_velbemex ){
						edit.putString("save_location", "local");
					} else {
						edit.putString("save_location", "google");
					}
					edit.commit();
		
					// 最初の設定で来た場合は祝日読み込み画面へ
					if(getIntent().getBooleanExtra("first_settings", false)){
						Intent intent = new Intent(SettingSaveLocationActivity.this, LoadHolidayActivity.class);
						intent.putExtra("first_settings", settings.getBoolean("first_settings", false));
						startActivity(intent);
						finish();
					}else{
						//既存のビューもしくは最初のビューを表示するようにstartActivity
						ContentDBHelper dbHelper = new ContentDBHelper(SettingSaveLocationActivity.this);
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						// Matches rows against the value just committed, so the "google" default
						// is never used here.
						Cursor cursor = db.query("CalendarViews", null, "save_location=?", new String[]{settings.getString("save_location", "google")}, null, null, null, null);
						if( cursor == null || cursor.getCount()  < 1 ){
							if( cursor != null )
								cursor.close();
							db.close();
							Intent intent = new Intent(context, EditCalendarViewActivity.class);
							intent.putExtra("first_settings", settings.getBoolean("first_settings", false));
							startActivity(intent);
							finish();
						} else {
							// Only the first matching row is used: its _id becomes
							// current_calendar_view, and RESULT_OK tells the caller that a view
							// was chosen.
							if( cursor.moveToNext() ){
								edit = settings.edit();
								edit.putInt("current_calendar_view", cursor.getInt(cursor.getColumnIndex("_id")));
								edit.commit();
							}
							cursor.close();
							db.close();
		
							setResult(Activity.RESULT_OK);
							finish();
						}
					}
				}
			}
        });
    }
}
