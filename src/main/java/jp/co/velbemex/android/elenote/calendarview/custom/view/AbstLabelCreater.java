/*
 * Provides the shared base for label creators, which place calendar items inside the time range
 * bounded by startTime and endTime. The constructor stores that range, the context, the event
 * resources and the app preferences. It also picks the "HH:mm" or "K:mm a" time format from the
 * device's 12/24-hour setting and the time-picker preference. Subclasses implement the abstract
 * removal, placement and callback methods.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.util.EventResources;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/**
 * ラベル生成クラスの基本クラス
 * 共通で使う定数、フィールドを持つ
 */
public abstract class AbstLabelCreater {

	protected EventResources mEventResources;

	protected Context mContext;

	protected float mEventAreaHeight;  // 図形領域の高さ

	protected static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
	/**
	 * Inclusive bounds of the displayed week. Subclasses compare item times against them to clamp
	 * or skip labels.
	 */
	protected final Calendar startTime;
	protected final Calendar endTime;

	//レイアウト定数
	protected static final int FP = FrameLayout.LayoutParams.FILL_PARENT;
	protected static final int WC = FrameLayout.LayoutParams.WRAP_CONTENT;

	//端末設定情報
	SharedPreferences mSettings;

	/**
	 * The 24-hour pattern is the fallback. It is kept when the system setting is null, is "24", or
	 * the picker preference is not "use_timepicker_default".
	 */
	SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("HH:mm");
	

	/**
	 * コンストラクタ (必要なデータをフィールドに保持する)
	 * 
	 * @param context コンテキスト
	 * @param eventResources イベント表示に必要な情報が設定されているクラス
	 * @param startTime 週のはじめの時刻
	 * @param endTime 週の終わりの時刻
	 */
	public AbstLabelCreater(Context context, ViewSettingData eventResources, Calendar startTime, Calendar endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
		mContext = context;
		mEventResources = new EventResources(context, eventResources);

		mSettings = EleNotePackageUtil.getEleNotePreference(mContext);
		String value = Settings.System.getString(mContext.getContentResolver(), Settings.System.TIME_12_24);
		if(value != null) {
			if (value.equals("24")) {
				mSimpleDateFormat = new SimpleDateFormat("HH:mm");
			} else {
				if ( mSettings.getString("use_timepicker_choice",
						"use_timepicker_original").equals("use_timepicker_default")) {
					 //端末が12時間表記で、デフォルトのピッカーを使う設定の場合は AM/PMをカレンダーアプリと合わせる
					mSimpleDateFormat = new SimpleDateFormat("K:mm a", Locale.ENGLISH);
				}
			}
		}
		
		// Set after whichever pattern was chosen, so formatted times read the UTC fields of a
		// Calendar without any local offset.
		mSimpleDateFormat.setTimeZone(UTC_TIMEZONE);
	}
	
	/**
	 * Holds one label's view, its calendar item, position, width, date span, week count and layout
	 * params. isLayout starts false.
	 */
	public class DrawCashData {
		public View view;
		public CalendarData calData;
		public int x;
		public int y;
		public int width;
		public Calendar startDate;
		public Calendar endDate;
		public FrameLayout.LayoutParams params;
		public boolean isLayout = false;
		public int weekcount;
		public int duration;
	}

	public abstract void removeTodoLabel(int id);
	
	public abstract void removeEventLabel(int id);
	
	public abstract void removeAllTodoLabels();

	public abstract boolean createCalPosition(CalendarData calData, Calendar startDate, Calendar itemStartTime, int duration);
	
	public abstract void stopThreadCallback(long threadId);
	

}
