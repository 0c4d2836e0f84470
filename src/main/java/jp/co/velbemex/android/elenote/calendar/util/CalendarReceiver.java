/*
 * Waits for a sync-finished broadcast, then asks the calendar view to reload by sending a refresh
 * broadcast. It then unregisters itself, so it reacts to only one finished sync.
 */
package jp.co.velbemex.android.elenote.calendar.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * 同期終了時にカレンダー表示のリロードを要求するレシーバ。
 * 
 */
public class CalendarReceiver extends BroadcastReceiver {

	/**
	 * Context given at construction. Both the refresh broadcast and unregisterReceiver use it, so
	 * the receiver must be registered on this same context.
	 */
	Context context;

	public CalendarReceiver(Context context) {
		super();
		this.context = context;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.SYNC_STATE_CHANGED")) {
			boolean isActive = intent.getBooleanExtra("active", false);
			// A missing "active" extra defaults to false and counts as finished.
			if (!isActive) {
				updateSyncState();
			}
		}
	}

	/**
	 * 同期が終了したときに実行され、カレンダーのリロードを要求する。
	 * 
	 */
	private void updateSyncState() {
		LogWriter.d("test3", "updateSyncState");
		Intent refleshIntent = new Intent();
		refleshIntent.setAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(context));
		refleshIntent.putExtra("refresh", true);
		context.sendBroadcast(refleshIntent);

		context.unregisterReceiver(this);
	}
}
