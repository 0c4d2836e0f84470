package jp.co.velbemex.android.elenote.contents.todo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TodoSyncReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		//タイマー起動かチェック
		if( pref.getBoolean("auto_chk", false) ){
			// The request code and intent are the same each time, so a later setRepeating replaces
			// the earlier alarm rather than adding one.
			PendingIntent pendingIntent =  PendingIntent.getService(
					context,
					0,
					new Intent(context, TodoSyncService.class),
					 0);
			// Interval in milliseconds; with the default of 3600000 (one hour) the alarm first
			// fires an hour from now and then hourly.
			long time = Long.valueOf(
					pref.getLong("auto_time", 3600000L)).longValue();
			
			// An interval of 0 means no alarm is set.
			if(time != 0){

				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				am.setRepeating(
						android.app.AlarmManager.RTC_WAKEUP,
						System.currentTimeMillis()+time,
						time,
						pendingIntent);
				
			}
		}
	}
}
