/*
 * Asks during first setup whether to load holiday data. onCreate fills a spinner from the
 * holiday_names array. OK starts a HolidayLoadTask with the URL at the same index of holiday_urls.
 * Cancel sets the first_settings preference to true and opens the calendar view used last. The
 * back key sets the same flag, and so does a close-system-dialogs broadcast, which is received
 * only between onResume and onPause.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import jp.co.velbemex.android.elenote.calendar.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.WeeklyCalendarActivity;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/*
 * 祝日データを読み込むかの確認をとるダイアログ
 */
public class LoadHolidayActivity extends Activity {
	private IntentFilter mIntentFilter;
	/**
	 * Created again in each onResume and unregistered in onPause; these calls must stay paired,
	 * since unregistering a receiver that was never registered throws.
	 */
	private HomeKeyEventReceive mHomeKeyEvent;	
    private Button okButton;
    private Button cancelButton;
    private SharedPreferences settings;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.load_holiday_act);
        
        okButton = (Button)findViewById(R.id.yesButton);
        cancelButton = (Button)findViewById(R.id.noButton);

        settings = EleNotePackageUtil.getEleNotePreference(this);
        
        final String[] holiday_names = getResources().getStringArray(R.array.holiday_names);
        // Parallel to holiday_names: the spinner position indexes this array, so both arrays must
        // have the same length and order.
        final String[] holiday_urls = getResources().getStringArray(R.array.holiday_urls);
        
        final Spinner spinner = (Spinner) findViewById(R.id.holidaySpinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, holiday_names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        
        cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//settings変更。次の画面ではもう表示させないため
				SharedPreferences.Editor edit = LoadHolidayActivity.this.settings.edit();
				edit.putBoolean("first_settings", true);
				edit.commit();
				
		        // A missing key defaults to "Monthly"; any other stored value opens the weekly
		        // calendar.
		        if(LoadHolidayActivity.this.settings.getString("last_calendar", "Monthly").equals("Monthly")){
		        	Intent intent = new Intent(LoadHolidayActivity.this, MonthlyCalendarActivity.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(LoadHolidayActivity.this, WeeklyCalendarActivity.class);
					startActivity(intent);
					finish();
				}
				finish();
			}
        });
        
        okButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        // The task gets this activity as its context and the URL for the current spinner
		        // position; what follows the load is left to HolidayLoadTask.
		        HolidayLoadTask task = new HolidayLoadTask(LoadHolidayActivity.this, true, holiday_urls[spinner.getSelectedItemPosition()]);
		       	task.execute(1);
			}
        });

    }
    
	@Override
	public void onResume() {
		super.onResume();
		mHomeKeyEvent = new HomeKeyEventReceive();
		mIntentFilter = new IntentFilter();
		// This broadcast is sent when system dialogs close, for example on a Home press, which is
		// never delivered to dispatchKeyEvent, so this is how Home still sets the flag.
		mIntentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		registerReceiver(mHomeKeyEvent, mIntentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();

		unregisterReceiver(mHomeKeyEvent);
	}
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Writes only on ACTION_DOWN so that one back press commits once rather than twice;
			// the event is still passed on, so the activity closes as usual.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				//settings変更。次の画面ではもう表示させないため
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean("first_settings", true);
				edit.commit();
			}
		}
		return super.dispatchKeyEvent(event);
	}

    public class HomeKeyEventReceive extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			//HOMEキーでフラグを立てる
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("first_settings", true);
			edit.commit();
		}
    }
}
