/*
 * Loads the display settings of one calendar view once, in the constructor, and exposes them
 * through getters. It finds the CalendarViews row for the view id and takes the setting URI column
 * that matches the view type. It then reads the first row behind that URI through the
 * ContentResolver for the setting id and, unless the URI is a custom one, the start weekday, the
 * week and rokuyo flags and the text size. Last, it fills the weekday color map from WeekColors by
 * that setting id. Any step that finds nothing leaves the field defaults in place.
 */
package jp.co.velbemex.android.elenote.calendar.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;

import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/**
 * DBに保存された表示設定データ.
 */
public class ViewAppSettingData {

	/** 表示形式のタイプ. */
	private static String[] TYPES = new String[] {"monthly", "weekly", "daily"};

	/** ID (デフォルト:-1). */
	private int _id = -1;

	/** 表示ID. */
	private final int view_id;

	/** 表示するviewのタイプ(月, 週, 日). */
	private final int view_type;

	/** 表示の開始曜日(日曜日:1,月曜日:2,火曜日:3,水曜日:4,木曜日:5,金曜日:6,土曜日:7). */
	private int start_week = 1;

	/** 週を表示するかどうか. */
	private boolean isVisibleWeek = false;

	/** 六曜を表示するかどうか. */
	private boolean isVisibleRokuyo = false;

	/** テキストサイズ. */
	private int text_size = 10;

	/** SettingConfigの設定のuri. */
	private String uri;

	/** 色設定. */
	final HashMap<Integer, Integer> weekColors;

	/**
	 * コンストラクタ. DBの表示設定から取得.
	 * @param context コンテキスト
	 * @param viewId 表示ID
	 * @param viewType 表示する表示方法(0:月, 1:週, 2:日)
	 */
	public ViewAppSettingData(final Context context, final int viewId, final int viewType) {
		ContentDBHelper eleNoteCalendarDBHelper = new ContentDBHelper(context);
		SQLiteDatabase db = eleNoteCalendarDBHelper.getReadableDatabase();
		// viewId is an int, so the concatenated selection holds only a number.
		Cursor _cursor = db.query("CalendarViews", null,
				"_id=" + viewId,
				null, null, null, null);

		view_id = viewId;
		view_type = viewType;

		if (_cursor != null) {
			// 結果セットから一件だけ取得する
			if (_cursor.moveToNext()) {
				ContentResolver cr = context.getContentResolver();

				String urlString = null;
				// A viewType outside 0 to 2 leaves urlString null, so no setting is read and _id
				// stays -1.
				if (viewType == 0) {
					urlString = _cursor.getString(
							_cursor.getColumnIndex("monthly_setting_uri"));
				} else if (viewType == 1) {
					urlString = _cursor.getString(
							_cursor.getColumnIndex("weekly_setting_uri"));
				} else if (viewType == 2) {
					urlString = _cursor.getString(
							_cursor.getColumnIndex("daily_setting_uri"));
				}
				if (urlString != null) {
					// The URI is stored even when its query later returns no row.
					this.uri = urlString;
					Uri uri = Uri.parse(urlString);
					String selection = null;
					String[] selectionArgs = null;
					Cursor settingCursor = cr.query(uri, null, selection, selectionArgs, null);
					if (settingCursor != null) {
						if (settingCursor.moveToNext()) {
							_id = settingCursor.getInt(settingCursor.getColumnIndex("_id"));

							// カスタムデータでなければ.
							if (urlString.indexOf(EleNotePackageUtil.getClassPackage()
									+ ".calendarview.custom") == -1) {

								start_week = settingCursor.getInt(settingCursor.getColumnIndex("start_week"));
								// Only a stored 1 counts as true; 0 or any other value gives
								// false.
								isVisibleWeek = (settingCursor.getInt(settingCursor.getColumnIndex(
										"isVisibleWeek")) == 1);
								isVisibleRokuyo = (settingCursor.getInt(settingCursor.getColumnIndex(
										"isVisibleRokuyo")) == 1);

								// text_size is read only when the column exists; otherwise the
								// default of 10 stays.
								if (settingCursor.getColumnIndex("text_size") != -1) {
									text_size = settingCursor.getInt(settingCursor.getColumnIndex(
											"text_size"));
								}
							}
						}
						settingCursor.close();
					}
				}
			}
			_cursor.close();
		}

		weekColors = new HashMap<Integer, Integer>();
		Cursor weekCursor;
		// With no setting id, the colors come from rows keyed by the negated view type plus one:
		// monthly gives -1, weekly -2 and daily -3.
		if (_id == -1) {
			weekCursor = db.query("WeekColors", null,
					"setting_id=" + ((viewType + 1) * -1),
					null, null, null, null, null);
		} else {
			weekCursor = db.query("WeekColors", null,
					"setting_id=" + _id, null, null, null, null, null);
		}
		if (weekCursor != null) {
			while (weekCursor.moveToNext()) {
				// week is stored counting from 1 and keyed counting from 0, so week 1 becomes key
				// 0; a repeated week keeps the last row read.
				weekColors.put(weekCursor.getInt(
						weekCursor.getColumnIndex("week")) - 1,
						weekCursor.getInt(weekCursor.getColumnIndex("color")));
			}
			weekCursor.close();
		}
		// The database stays open through both queries and is closed only after the colors are
		// loaded.
		db.close();
	}

	/**
	 * 表示の設定をしたURIを取得します.
	 * @return 設定
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * 表示の設定をしたURIを設定します.
	 * @param uri1 設定
	 */
	public void setUri(final String uri1) {
		// Changes only this object; nothing is written back to the database.
		this.uri = uri1;
	}

	/**
	 * 曜日ごうの色を取得します.
	 * @return 曜日
	 */
	public HashMap<Integer, Integer> getWeekColors() {
		// Returns the map itself, so changes made by a caller are seen by this object.
		return weekColors;
	}

	/**
	 * 表示設定のIDを取得します.
	 * @return ID
	 */
	public int get_id() {
		return _id;
	}

	/**
	 * ViewのIDを取得します.
	 * @return ID
	 */
	public int getView_id() {
		return view_id;
	}

	/**
	 * 表示id種別を取得します.
	 * @return 種別(0:月, 1:週, 2:日)
	 */
	public int getView_type() {
		return view_type;
	}

	/**
	 * 表示の開始曜日を取得します.
	 * @return 曜日(日曜日:1,月曜日:2,火曜日:3,水曜日:4,木曜日:5,金曜日:6,土曜日:7)
	 */
	public int getStart_week() {
		return start_week;
	}

	/**
	 * 週を表示するかどうかを取得します.
	 * @return true:表示する, false:表示しない
	 */
	public boolean isVisibleWeek() {
		return isVisibleWeek;
	}

	/**
	 * 六曜を表示するかどうかを取得します.
	 * @return true:表示する, false:表示しない
	 */
	public boolean isVisibleRokuyo() {
		return isVisibleRokuyo;
	}

	/**
	 * カレンダーのテキストサイズを取得します.
	 * @return テキストサイズ
	 */
	public int getText_size() {
		return text_size;
	}
}
