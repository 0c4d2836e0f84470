package jp.co.velbemex.android.elenote.calendar.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * 同期終了時にカレンダーグループ一覧の再読込を要求するレシーバ。
 * Same logic as CalendarReceiver, but the reload is asked of the given Handler.
 */
public class GroupReceiver extends BroadcastReceiver {

	/**
	 * Holds the context the receiver was registered on, so it can unregister itself later.
	 */
	Context context;

	/** 再読込を行うハンドラ */
	Handler handler;

	public GroupReceiver(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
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
		// Only the end of a sync, when active is false, triggers the reload.
		if ("android.intent.action.SYNC_STATE_CHANGED".equals(intent.getAction())) {
			boolean isActive = intent.getBooleanExtra("active", false);
			if (!isActive) {
				updateSyncState();
			}
		}
	}

	/**
	 * 同期が終了したときに実行され、グループ一覧の再読込を要求する。
	 * 
	 */
	private void updateSyncState() {
		LogWriter.d("GroupReceiver", "updateSyncState");
		handler.sendEmptyMessage(0);

		// Unregisters after the first sync ends, so it fires at most once per registration.
		context.unregisterReceiver(this);
	}
}
