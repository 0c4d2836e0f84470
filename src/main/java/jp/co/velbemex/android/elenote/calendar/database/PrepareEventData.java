/*
 * Loads one calendar event from a content provider chosen by a saved preference and turns its
 * stored times into values and formatted strings for display or editing. The constructor picks the
 * provider URIs once, from the "save_location" preference and the SDK level. Callers then call
 * setEvent_id, and setSelect_day for recurring events, before execute. They read the results
 * through the getters. execute fills the shared fields from the first matching row. Recurring
 * events start on the selected day and run for the parsed duration, and all-day events have their
 * shown end moved back one day. getAccessLevel queries the calendars table, and setRruleString
 * rewrites the UNTIL part of a recurrence rule.
 */
package jp.co.velbemex.android.elenote.calendar.database;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class PrepareEventData {
	private static final String TAG = PrepareEventData.class.getSimpleName();

	// イベント表示時に、開始・終了時間を１日分減られるための数値。
	private static final long oneDayMills = 24 * 60 * 60 * 1000; // 1日

	// SDKバージョン
	private final int ver;

	// Providerを操作する為のUri
	private Uri sendEventsUri;
	/**
	 * Both URIs are fixed in the constructor and never change, so a preference change affects only
	 * instances created afterwards.
	 */
	private Uri sendCalendarsUri;

	// カラム取得用クラス
	private ColumnNameManager columnNameManager;

	// 各変数
	private int event_id = 0;
	private long select_day = 0; // タップした日時のMill秒
	private String title = "";
	private int allDay = 0; // 終日イベントかどうか
	private long longStartDay = 0;
	private long longEndDay = 0; // 開始・終了日時
	private long longDuration = 0; // 開始・終了日時の差(duration)(ミリ秒)
	private String duration = ""; // duration(Google用)
	private String rrule = ""; // rrule文字列を格納(繰り返し系イベントのみ)
	private String strStartDate = "";
	private String strStartTime = "";
	private String strEndDate = "";
	private String strEndTime = ""; // 開始・終了時間（Start Date.Start Time End Date, End Time の切り替え用）
	private int calGroup = 0; // どのグループか
	private String place = ""; // イベントの場所
	private String contain = ""; // 詳細
	private long oldStartDay = 0;
	private long oldEndDay = 0; // 元の開始・終了時間
	/**
	 * Set only by the recurring branches of execute; for one-off events it keeps its previous
	 * value, which is 0 on a fresh instance.
	 */
	private long lastDate = 0;
	private int hasAlarm = 0; // アラーム登録があるか
	private String save_place = "";
	Context mContext;

	public PrepareEventData(Context context) {
		mContext = context;

		// カラム取得用クラスのインスタンス
		columnNameManager = new ColumnNameManager(context);

		// 保存先を取得
		save_place = EleNotePackageUtil.getEleNotePreference(mContext).getString("save_location", "google");

		// Build.VERSION.SDK is a string, so it is parsed here; ver later decides both the provider
		// authority and whether the selection needs the "Events." prefix.
		ver = Integer.parseInt(Build.VERSION.SDK);

		// Any value other than "local", including the default "google", uses the platform calendar
		// provider.
		if (save_place.equals("local")) {
			// Local
			sendEventsUri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(mContext) + "/events");
			sendCalendarsUri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(mContext) + "/calendars");
		} else {
			// Google
			if (ver < 8) {
				sendEventsUri = Uri.parse("content://calendar/events");
				sendCalendarsUri = Uri.parse("content://calendar/calendars");
			} else {
				sendEventsUri = Uri.parse("content://com.android.calendar/events");
				sendCalendarsUri = Uri.parse("content://com.android.calendar/calendars");
			}
		}

	}

	public final void execute() {
		// 指定IDのイベントの内容を取得し、各フィールドに設定する。

		String[] mCursor_cols = { "_id", // 0 id
				"calendar_id", // 1 グループID
				"title", // 2 イベント名
				"eventLocation", // 3 場所
				"description", // 4 内容
				"dtstart", // 5 開始日時
				"dtend", // 6 終了日時
				"eventTimezone", // 7 イベントタイムゾーン
				"duration", // 8 duration
				"allDay", // 9 終日イベントかどうか
				"hasAlarm", // 10 アラームがあるか
				"rrule", // 11 rrule
				"lastDate", // 12 最後の日
				"eventStatus", // 13 ステータス
				"color" }; // 14 色

		ContentResolver cr = mContext.getContentResolver();

		// Cursorの作成
		int id = event_id; // イベントIDを取得
		String selection;
		String sortOrder;
		// Below API level 8 the column is qualified with the table name; from level 8 on the bare
		// "_id" is used.
		if (ver < 8) {
			selection = "Events._id=" + id; // 指定したidのイベントを抽出
			sortOrder = "Events._id"; // ソート条件
		} else {
			selection = "_id=" + id; // 指定したidのイベントを抽出
			sortOrder = "_id"; // ソート条件
		}
		// The projection comes from columnNameManager, and every column below is looked up by
		// name, so those names must be part of that projection. Only the first row is read.
		Cursor mCursor = cr.query(sendEventsUri, // URI
				columnNameManager.getEventTable().COLUMNS, // 列
				selection, // 行の定義
				null, // あとの３つ組
				sortOrder);

		if (mCursor != null) {
			// 上記のidが含まれた場合コールされる
			if (mCursor.moveToNext() != false) {
				// データ取得＆セット
				allDay = mCursor.getInt(mCursor.getColumnIndex("allDay"));
				rrule = mCursor.getString(mCursor.getColumnIndex("rrule"));
				duration = mCursor.getString(mCursor.getColumnIndex("duration"));
				LogWriter.d(TAG, "PrepareEventDate-----GoogleDuration->" + duration);

				/* -------GoogleのDuration を　Durationlong へ -> durationをミリ秒に　------- */
				longDuration = getDurationLongVer(duration);
				/* ---------------------------------------------------------------- */

				/* -------終日イベントや繰り返しイベントの時は日付を調整する -------- */
				if (allDay == 0) {
					// 時間指定の場合

					if (rrule == null || rrule.equals("")) {
						// A one-off timed event shows its stored dtstart and dtend unchanged.
						longStartDay = mCursor.getLong(mCursor.getColumnIndex("dtstart"));
						longEndDay = mCursor.getLong(mCursor.getColumnIndex("dtend"));
					} else {
						// A recurring event uses the tapped day as its start, so setSelect_day
						// must be called first. Example: with duration "P3600S" and select_day T,
						// the end becomes T + 3,600,000.
						longStartDay = select_day;
						longEndDay = select_day + longDuration;
						lastDate = select_day + longDuration;

						Calendar sCal = Calendar.getInstance();
						Calendar eCal = Calendar.getInstance();

						sCal.setTimeInMillis(longStartDay);
						eCal.setTimeInMillis(longEndDay);

						LogWriter.d(TAG, "sCalLogStart------>" + sCal.getTime().toLocaleString());
						LogWriter.d(TAG, "eCalLogEnd-------->" + eCal.getTime().toLocaleString());

						// This applies only when the default zone's raw offset is zero. The end
						// then shifts by the difference in DST offset between start and end; a
						// start offset of 3,600,000 and an end offset of 0 move the end one hour
						// later. lastDate then takes this adjusted end.
						if (TimeZone.getDefault().getRawOffset() == 0) {
							longEndDay += sCal.get(Calendar.DST_OFFSET) - eCal.get(Calendar.DST_OFFSET);
						}

						// 繰り返しの最終日時を終了日時に設定
						lastDate = longEndDay;
					}

					strStartDate = getStringDate(longStartDay);
					strStartTime = getStringTime(longStartDay);
					strEndDate = getStringDate(longEndDay);
					strEndTime = getStringTime(longEndDay);

					LogWriter.d(TAG, "longEndTime---->" + strEndTime);
				} else {
					// 終日イベントの場合
					if (rrule == null || rrule.equals("")) {
						// Start and end pass through castTimeToNormal, and the end is reduced by
						// one day. A stored one-day event whose dtend is the following midnight
						// therefore shows the same start and end date. No time strings are set for
						// all-day events.
						longStartDay = castTimeToNormal(mCursor.getLong(mCursor.getColumnIndex("dtstart")));
						longEndDay = castTimeToNormal(mCursor.getLong(mCursor.getColumnIndex("dtend"))) - oneDayMills;
					} else {
						// Example: with duration "P1D", the end equals select_day, giving a
						// single-day display.
						longStartDay = select_day;
						longEndDay = select_day + longDuration - oneDayMills;
						lastDate = select_day + longDuration - oneDayMills;
					}
					strStartDate = getStringDate(longStartDay);
					strEndDate = getStringDate(longEndDay);
				}
				/* ----------------------------------------------------------------- */

				LogWriter.d(TAG, "longDate----->" + strEndDate);
				/* ---------------------元の開始終了時間を取得-------------------------------- */
				oldStartDay = mCursor.getLong((mCursor.getColumnIndex("dtstart")));
				// These keep the raw stored dtstart and dtend, unaffected by the adjustments
				// above.
				oldEndDay = mCursor.getLong((mCursor.getColumnIndex("dtend")));
				/* --------------------------------------------------------------------- */

				title = mCursor.getString(mCursor.getColumnIndex("title"));
				place = mCursor.getString(mCursor.getColumnIndex("eventLocation"));
				contain = mCursor.getString(mCursor.getColumnIndex("description"));
				// The group is the calendar_id, which can be passed to getAccessLevel.
				calGroup = mCursor.getInt(mCursor.getColumnIndex("calendar_id"));
				hasAlarm = mCursor.getInt(mCursor.getColumnIndex("hasAlarm"));

			}

			mCursor.close();
		}

	}

	// DurationデータをミリSecondに変換して返す
	public long getDurationLongVer(String duration) {
		// ミリ秒に換算したduration
		long retDuration = 0;

		// Null or empty input returns 0. The substring drops the first character and the trailing
		// unit letter: "P2D" gives 2 × 86,400,000 = 172,800,000 and "P90S" gives 90,000. Any other
		// ending returns 0, and a non-numeric middle makes Long.parseLong throw.
		if (duration != null && !duration.equals("")) {
			if (duration.charAt(duration.length() - 1) == 'D') {
				LogWriter.d(TAG, "duration-----D");
				// 日単位でdurationが設定された場合
				retDuration = Long.parseLong(duration.substring(1, duration.length() - 1)) * oneDayMills;
			} else if (duration.charAt(duration.length() - 1) == 'S') {
				LogWriter.d(TAG, "duration-----S");
				// 秒単位でdurationが設定された場合
				retDuration = Long.parseLong(duration.substring(1, duration.length() - 1)) * 1000;
			}
		}
		return retDuration;
	}

	// utcのタイムからその地域のタイムを返す。
	public long castTimeToNormal(long utcTime) {

		long retNormalTime = 0;

		// Zero or negative input returns 0.
		if (utcTime > 0) {
			// UTCの為のカレンダーインスタンス
			Calendar endCal = Calendar.getInstance();
			endCal.setTimeZone(TimeZone.getTimeZone("UTC"));

			// Setting the zone does not change the instant, so the result is simply utcTime minus
			// the default raw offset. With an offset of +32,400,000, a UTC midnight value becomes
			// the instant of local midnight. DST is not applied.
			endCal.setTimeInMillis(utcTime - TimeZone.getDefault().getRawOffset());

			retNormalTime = endCal.getTimeInMillis();
		}

		return retNormalTime;

	}

	// タイムスタンプから端末の設定に合わせた形式の日付文字列を返す。
	public String getStringDate(long mill) {

		Date date = new Date();
		// Uses the device's date format setting, fetched again on each call.
		DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
		date.setTime(mill);

		return dateFormat.format(date);
	}

	// タイムスタンプから端末の設定に合わせた形式の時刻文字列を返す。
	public String getStringTime(long mill) {

		// 24-hour "HH:mm" is the fallback when the system setting is missing or when the app
		// preference does not ask for the default picker.
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm"); // 「時：分」の形式で表示
		SharedPreferences mSettings = EleNotePackageUtil.getEleNotePreference(mContext);
		String value = Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24);

		if (value != null) {
			if (value.equals("24")) {
				timeFormat = new SimpleDateFormat("HH:mm"); // 「時：分」の形式で表示
			} else {
				String pfStr = mSettings.getString("use_timepicker_choice", "use_timepicker_original");
				if (pfStr.equals("use_timepicker_default")) {
					// K gives hours 0–11, so 13:05 shows as "1:05 PM" and 00:05 as "0:05 AM".
					timeFormat = new SimpleDateFormat("K:mm a", Locale.ENGLISH); // 12時間制の「時：分 AM/PM」の形式で表示
				}
			}
		}

		Date time = new Date();
		time.setTime(mill);

		return timeFormat.format(time);
	}

	/**
	 * Returns the access-level column, at index 2 of the projection, for calendar calID. It
	 * returns 0 when the cursor is null or no row matches.
	 */
	public int getAccessLevel(int calID) {
		int retLevel = 0;

		ContentResolver cr = mContext.getContentResolver();

		String[] mCursor_cols = { "_id", // 0 id
				"name", // 1 カレンダー名
				columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING
		// 2 アクセスレベル
		};

		String selection = "_id=" + calID; // 指定したidのカレンダーを抽出
		Cursor cursor = cr.query(sendCalendarsUri, // URI
				mCursor_cols, // 列
				selection, // 行の定義
				null, // あとの３つ組
				null);

		if (cursor != null) {
			if (cursor.moveToNext()) {
				retLevel = cursor.getInt(2);
			}
			cursor.close();
		}

		LogWriter.d(TAG, "retLevel--->" + retLevel);
		return retLevel;
	}

	// 編集したrrule文字列を改めてセットする。
	public String setRruleString(String rrule, String until, String lastC) {
		/*------------GoogleのRRULE UNTIL 設定-----------*/
		String retRrule = "";

		// Any part containing "UNTIL=" is replaced by "UNTIL=" + until + lastC and the parts are
		// rejoined. Example: "FREQ=DAILY;UNTIL=A" with until "B" and lastC "Z" gives
		// "FREQ=DAILY;UNTIL=BZ". A null rrule throws here.
		String[] rruleArray = rrule.split(";"); // ';'で分割
		boolean flg = true;
		for (int i = 0; i < rruleArray.length; i++) {
			if (rruleArray[i].indexOf("UNTIL=") != -1) {
				rruleArray[i] = "UNTIL=" + until + lastC;
				flg = false;
			}
			retRrule += rruleArray[i] + ";";
		}
		// Removes the trailing ';' added by the loop.
		retRrule = retRrule.substring(0, retRrule.length() - 1);
		if (flg) {
			// With no UNTIL part the clause is appended after a ';'. An empty rrule splits to one
			// empty part, leaves retRrule empty, and takes the branch without a separator.
			if (retRrule.length() != 0) {
				retRrule = rrule + ";" + "UNTIL=" + until + lastC;
			} else {
				retRrule = rrule + "UNTIL=" + until + lastC;
			}
		}

		LogWriter.d(TAG, "PrepareEventDate--UNTIL-------------------->" + retRrule);
		/*-------------------------------------------------------*/
		return retRrule;
	}

	public void setEvent_id(int id) {
		event_id = id;
	}

	/**
	 * Read only by the recurring branches of execute.
	 */
	public void setSelect_day(long day) {
		select_day = day;
	}

	public long getOldStartDay() {
		return oldStartDay;
	}

	public long getOldEndDay() {
		return oldEndDay;
	}

	public String getStrStartDate() {
		return strStartDate;
	}

	public String getStrStartTime() {
		return strStartTime;
	}

	public String getStrEndDate() {
		return strEndDate;
	}

	public String getStrEndTime() {
		return strEndTime;
	}

	public long getLastDate() {
		return lastDate;
	}

	public int getCalGroup() {
		return calGroup;
	}

	public String getContain() {
		return contain;
	}

	public String getPlace() {
		return place;
	}

	public String getTitle() {
		return title;
	}

	public int getAllDay() {
		return allDay;
	}

	public long getLongStartDay() {
		return longStartDay;
	}

	public long getLongEndDay() {
		return longEndDay;
	}

	public String getRrule() {
		return rrule;
	}

	public String getDuration() {
		return duration;
	}

	public int getHasAlarm() {
		return hasAlarm;
	}

}
