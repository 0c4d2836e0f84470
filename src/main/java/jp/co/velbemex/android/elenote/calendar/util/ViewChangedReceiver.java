/*
 * Forwards calendar view change broadcasts to a DesignManager. On creation it reinitializes the
 * manager and refreshes the view only when the view id or package stored in preferences differs
 * from the one that was current before. Each matching broadcast then sets the reference date,
 * flips a page, opens the design dialog or refreshes, chosen from its extras.
 */
package jp.co.velbemex.android.elenote.calendar.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * viewが変わる際に受け取るレシーバ.
 */
public class ViewChangedReceiver extends BroadcastReceiver {

	/** 現在使用されているviewのキー. */
	private static final String CURRENT_CALENDAR_VIEW = "current_calendar_view";

	/** 現在使用されているviewのパッケージ名. */
	private static final String CURRENT_CALENDAR_VIEW_PACKAGE = "current_calendar_view_package";

	/** UI処理、CalendarViewの管理をするクラス. */
	DesignManager designManager;

	/**
	 * コンストラクタ.
	 * @param designManager viewの管理
	 * @param context コンテキスト
	 */
	public ViewChangedReceiver(final DesignManager designManager, final Context context) {
		super();
		this.designManager = designManager;
		// Read before init so they can be compared with the stored values afterwards.
		int backupId = designManager.getCurrentData().getId();
		String backupPackage = designManager.getCurrentData().getPackageName();
		SharedPreferences pref = EleNotePackageUtil.getEleNotePreference(context);
		designManager.init();
		LogWriter.d("DesignManager", " designManager.refreshView(); backupPackage=" + backupPackage
				+ " now=" + pref.getString(CURRENT_CALENDAR_VIEW_PACKAGE, null));
		// idが違うかパッケージが違うかした場合.
		if (backupId != pref.getInt(CURRENT_CALENDAR_VIEW, 1)
				|| !backupPackage.equals(pref.getString(CURRENT_CALENDAR_VIEW_PACKAGE, null))) {
			// A missing stored id counts as 1 and a missing package as null, which never equals a
			// package name, so a missing package also leads here.
			designManager.refreshView();
		}
	}

	/**
	 * ブロードキャスト.
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public final void onReceive(final Context context, final Intent intent) {

		// インテントを受信した場合.
		if (intent != null) {
			// calendarViewが変更された通知でないなら終了.
			if (!intent.getAction().equals(EleNotePackageUtil.getCalendarViewChangedIntentAction(context))) {
				return;
			}

			String move = intent.getStringExtra("move");
			String show = intent.getStringExtra("show");
			boolean refresh = intent.getBooleanExtra("refresh", false);

			// Dates from the extras are applied to a calendar in UTC.
			Calendar nowCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// -1 marks an absent extra.
			long startMillis = intent.getLongExtra("startDate", -1);
			long changeMillis = intent.getLongExtra("change_calendar", -1);
			// change_calendar takes priority: only the date is set, and move, show and refresh are
			// ignored.
			if (changeMillis != -1) {
				nowCal.setTimeInMillis(changeMillis);
				designManager.setNowCal(nowCal);
			} else {
				// 基準日付の変更.
				if (startMillis != -1) {
					nowCal.setTimeInMillis(startMillis);
					designManager.setNowCal(nowCal);
				}

				// A move other than next or prev does nothing and still skips the refresh below.
				if (move != null) {
					if (move.equals("next")) {
						designManager.onUpFlip();
					}
					if (move.equals("prev")) {
						designManager.onDownFlip();
					}
				} else if (show != null) {
					// Any other show value does nothing.
					if (show.equals("view_dialog")) {
						designManager.showDesignChangeDialog();
					}
				} else if (refresh) {

					designManager.refreshView();

				} else {
					// Both branches refresh, so any intent with neither move nor show refreshes,
					// whatever refresh holds.
					designManager.refreshView();
				}
			}
		}
	}

}
