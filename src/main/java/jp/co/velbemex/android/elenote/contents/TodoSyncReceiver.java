package jp.co.velbemex.android.elenote.contents;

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
        // With auto_chk off, nothing is scheduled and no existing alarm is cancelled.
        if (pref.getBoolean("auto_chk", false)) {
            // 同期周期と次回同期時刻をセットする
            // サービスが動く時間になると(この時ね)、TodoSyncServiceが呼び出される
            final PendingIntent alarmSender = PendingIntent.getService(context, 0, new Intent(context, TodoSyncService.class), 0);
            final long time = pref.getLong("auto_time", 0);
            if (time != 0) {
                final AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // auto_time is the interval in milliseconds; for example 3600000 fires first one
                // hour from now and then hourly, waking the device.
                am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, time, alarmSender);
            }
        }
	}

}
