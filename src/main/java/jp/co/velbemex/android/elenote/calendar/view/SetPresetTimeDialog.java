/*
 * Loads a stored preset start time and all-day flag from the app's shared preferences, derives an
 * end time one duration later, and builds one of two time pickers, chosen by a preference, for
 * changing the start. When a time is picked, the active listener rebuilds start and end on the
 * same date, setPresetTime clamps the end and writes the start back, the dialog closes and the
 * dismiss callback runs. The static setupPresetTime does the loading and time-format choice and
 * takes the holders to fill as arguments, so it can be used without an instance. Callers read
 * results through getters that return copies.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.TimePickerDialog_org;

public class SetPresetTimeDialog {
	/**
	 * Only the all-day flag and the start hour and minute are stored; the end is derived from the
	 * start each time.
	 */
	public final static String PRESET_TIME_ALL_DAY = "preset_time_all_day";
	public final static String PRESET_TIME_START_HOUR = "preset_time_start_hour";
	public final static String PRESET_TIME_START_MINUTE = "preset_time_start_minute";

	public static final boolean PRESET_TIME_DEFAULT_ALL_DAY = false;
	public static final int PRESET_TIME_DEFAULT_START_HOUR = 0;
	public static final int PRESET_TIME_DEFAULT_START_MINUTE = 0;
	
	/**
	 * Added to the start to get the end, so a 9:15 start gives a 10:15 end.
	 */
	public static final int PRESET_TIME_DURATION_HOUR = 1;
	public static final int PRESET_TIME_DURATION_MINUTE = 0;
	
	/**
	 * A missing value counts as the original digit picker, both in the constructor and in
	 * setupPresetTime.
	 */
	public final static String USE_TIMEPICKER_CHOICE = "use_timepicker_choice";
	public final static String USE_TIMEPICKER_ORG = "use_timepicker_original";
	public final static String USE_TIMEPICKER_DEF = "use_timepicker_default";
	
	private static final String TAG = SetPresetTimeDialog.class.getSimpleName();

	private Context context;
	private OnDismissCallBack dismissCallBack;
	
	private SharedPreferences settings;
	
	private boolean isGoogle = false;
	/**
	 * Set once in the constructor; it decides which listener and dialog pair gets built, and the
	 * other pair stays null.
	 */
	private boolean isOriginalTimePicker = false;
	/**
	 * True means a 24-hour platform picker; it is only read when the original picker is not used.
	 */
	private boolean whichTime24or12 = false;
	
	/**
	 * A holder rather than a boolean so the static setupPresetTime can write the loaded flag back.
	 */
	private BooleanHolder isAllDay;
	/**
	 * Each calendar is one object for the life of this instance; setters and listeners overwrite
	 * its instant instead of replacing it.
	 */
	private Calendar startTimeCal;
	private Calendar endTimeCal;
	private SimpleDateFormat timeFormat;
	
	private TimePickerDialog_org.OnTimeSetListener presetTimeListener_original;
	private TimePickerDialog_org presetTimeDialog_original;
	
	private TimePickerDialog.OnTimeSetListener presetTimeListener_default;
	private TimePickerDialog presetTimeDialog_default;

	public SetPresetTimeDialog(Context context, OnDismissCallBack dismissCallBack) {
		this.context = context;
		this.dismissCallBack = dismissCallBack;
		
		// プリファレンスからデータを取得し、投稿先がーGoogleカレンダー∞(isGoogle)かどうかを判定
		settings = EleNotePackageUtil.getEleNotePreference(this.context);
		if ("google".equals(settings.getString("save_location", "google"))) {
			isGoogle = true;
		} else {
			isGoogle = false;
		}
		
		isAllDay = new BooleanHolder(PRESET_TIME_DEFAULT_ALL_DAY);
		startTimeCal = Calendar.getInstance();
		// A separate object at the same instant; setupPresetTime overwrites its time right after.
		endTimeCal = (Calendar) startTimeCal.clone();
		timeFormat = new SimpleDateFormat();
		
		// Must run before the pickers are built, because their initial hour and minute come from
		// startTimeCal.
		setupPresetTime(this.context, isAllDay, startTimeCal, endTimeCal, timeFormat);
		
		// timepickerの選択によって、リスナーをふりわけ
		if(USE_TIMEPICKER_ORG.equals(settings.getString(USE_TIMEPICKER_CHOICE, USE_TIMEPICKER_ORG))) {
			isOriginalTimePicker = true;
			
			// 時間変更時のイベントリスナー
			presetTimeListener_original = new TimePickerDialog_org.OnTimeSetListener() {
				// The four ints are tens and ones digits, so 0, 9, 3, 0 becomes 9:30; year, month,
				// day, seconds and milliseconds of startTimeCal are kept.
				public void onTimeSet(int event_4th_tens, int event_4th_ones, int event_5th_tens, int event_5th_ones) {
					// 選択された開始時間のセット
					startTimeCal.set(startTimeCal.get(Calendar.YEAR), startTimeCal.get(Calendar.MONTH),
							startTimeCal.get(Calendar.DATE), event_4th_tens * 10 + event_4th_ones, event_5th_tens * 10 + event_5th_ones);
					// 時間の開始から予定時間を加算
					endTimeCal.setTimeInMillis(startTimeCal.getTimeInMillis());
					endTimeCal.add(Calendar.HOUR_OF_DAY, PRESET_TIME_DURATION_HOUR);
					endTimeCal.add(Calendar.MINUTE, PRESET_TIME_DURATION_MINUTE);
					
					// Runs before the dismiss and the callback, so the caller sees the clamped end
					// and the stored start.
					setPresetTime();
					
					// 不必要になったためダイアログを閉じる
					presetTimeDialog_original.dismiss();
					
					SetPresetTimeDialog.this.dismissCallBack.onDismiss();
				}
			};
			
			// 開始時刻で時刻選択ダイアログを作成
			presetTimeDialog_original = new TimePickerDialog_org(this.context,
					presetTimeListener_original, startTimeCal.get(Calendar.HOUR_OF_DAY) / 10,
					startTimeCal.get(Calendar.HOUR_OF_DAY) % 10, startTimeCal.get(Calendar.MINUTE) / 10,
					startTimeCal.get(Calendar.MINUTE) % 10);
			// 初期値を設定
			presetTimeDialog_original.updateTime(startTimeCal.get(Calendar.HOUR_OF_DAY) / 10,
					startTimeCal.get(Calendar.HOUR_OF_DAY) % 10, startTimeCal.get(Calendar.MINUTE) / 10,
					startTimeCal.get(Calendar.MINUTE) % 10);
			
		} else {
			isOriginalTimePicker = false;
			
			// 12h/24hの参照情報を取得
			String time12or24 = Settings.System.getString(this.context.getContentResolver(), Settings.System.TIME_12_24);
			if(null != time12or24) {
				if(time12or24.equals("24")) {
					whichTime24or12 = true;
				} else {
					whichTime24or12 = false;
				}
			} else {
				// default は 12h モード
				whichTime24or12 = false;
			}
			
			// 時間変更時のイベントリスナー
			presetTimeListener_default = new TimePickerDialog.OnTimeSetListener() {
				// Same steps as the original listener, but the hour arrives whole, as 0 to 23.
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// 選択された開始時間のセット
					startTimeCal.set(startTimeCal.get(Calendar.YEAR), startTimeCal.get(Calendar.MONTH),
							startTimeCal.get(Calendar.DATE), hourOfDay, minute);
					// 時間の開始から予定時間を加算
					endTimeCal.setTimeInMillis(startTimeCal.getTimeInMillis());
					endTimeCal.add(Calendar.HOUR_OF_DAY, PRESET_TIME_DURATION_HOUR);
					endTimeCal.add(Calendar.MINUTE, PRESET_TIME_DURATION_MINUTE);
					
					setPresetTime();
					
					// 不必要になったためダイアログを閉じる
					presetTimeDialog_default.dismiss();
					
					SetPresetTimeDialog.this.dismissCallBack.onDismiss();
				}
			};
			
			// The last argument picks the 24-hour view from the system setting read above.
			presetTimeDialog_default = new TimePickerDialog(this.context, presetTimeListener_default,
					startTimeCal.get(Calendar.HOUR_OF_DAY), startTimeCal.get(Calendar.MINUTE), whichTime24or12);
			presetTimeDialog_default.updateTime(startTimeCal.get(Calendar.HOUR_OF_DAY), startTimeCal.get(Calendar.MINUTE));
		}
		
		LogWriter.d(TAG, "SetPresetTimeDialog#constructor "
				+ " startTime=" + String.format("%1$02d:%2$02d", startTimeCal.get(Calendar.HOUR_OF_DAY), startTimeCal.get(Calendar.MINUTE))
				+ ", endTime=" + String.format("%1$02d:%2$02d", endTimeCal.get(Calendar.HOUR_OF_DAY), endTimeCal.get(Calendar.MINUTE)));
	}
	
	/**
	 * Shows whichever dialog the constructor built; the null checks cover the pair that was never
	 * created.
	 */
	public void showPresetTimeDialog() {
		if(isOriginalTimePicker) {
			if(null != presetTimeDialog_original) {
				presetTimeDialog_original.show();
			}
		} else {
			if(null != presetTimeDialog_default) {
				presetTimeDialog_default.show();
			}
		}
	}

	public boolean isOriginalTimePicker() {
		return isOriginalTimePicker;
	}
	
	/**
	 * Null means the original picker is in use, where no 12/24 choice was read.
	 */
	public Boolean whichTime24or12() {
		return isOriginalTimePicker ? null : Boolean.valueOf(whichTime24or12);
	}
	
	/**
	 * A copy, so callers cannot change the pattern this instance holds.
	 */
	public SimpleDateFormat getTimeFormatter() {
		return (SimpleDateFormat) timeFormat.clone();
	}
	
	public boolean isAllDay() {
		return isAllDay.getValue();
	}
	
	/**
	 * Copies, so changes by the caller do not reach the stored times.
	 */
	public Calendar getStartTime() {
		return (Calendar) startTimeCal.clone();
	}
	
	public Calendar getEndTime() {
		return (Calendar) endTimeCal.clone();
	}

	public void setAllDay(boolean isAllDay) {
		this.isAllDay.setValue(isAllDay);
	}
	
	/**
	 * Only the instant is copied; the end is not recomputed and nothing is stored until
	 * setPresetTime runs.
	 */
	public void setStartTime(Calendar startTime) {
		startTimeCal.setTimeInMillis(startTime.getTimeInMillis());
	}
	
	public void setEndTime(Calendar endTime) {
		endTimeCal.setTimeInMillis(endTime.getTimeInMillis());
	}
	
	/**
	 * If the end is before the start or falls on another day of the month, it is set equal to the
	 * start; a 23:30 start gives a 00:30 end on the next day, so the end becomes 23:30. Unlike
	 * setupPresetTime, this clamp ignores the all-day flag.
	 */
	public void setPresetTime() {
		if(startTimeCal.after(endTimeCal) || (startTimeCal.get(Calendar.DATE) != endTimeCal.get(Calendar.DATE))) {
			endTimeCal.setTimeInMillis(startTimeCal.getTimeInMillis());
		}
		
		// The end is not stored, and commit writes the preferences synchronously.
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PRESET_TIME_ALL_DAY, isAllDay.getValue());
		editor.putInt(PRESET_TIME_START_HOUR, startTimeCal.get(Calendar.HOUR_OF_DAY));
		editor.putInt(PRESET_TIME_START_MINUTE, startTimeCal.get(Calendar.MINUTE));
		editor.commit();
		
		LogWriter.d(TAG, "SetPresetTimeDialog#setPresetTime " + " isAllDay=" + Boolean.toString(isAllDay.getValue())
				+ ", startTime=" + String.format("%1$02d:%2$02d", startTimeCal.get(Calendar.HOUR_OF_DAY), startTimeCal.get(Calendar.MINUTE))
				+ ", endTime=" + String.format("%1$02d:%2$02d", endTimeCal.get(Calendar.HOUR_OF_DAY), endTimeCal.get(Calendar.MINUTE)));
	}

	/**
	 * Every argument must be non-null; startTime keeps its date, seconds and milliseconds, and
	 * only its hour and minute are replaced.
	 */
	public static void setupPresetTime(Context context, BooleanHolder isAllDay, Calendar startTime, Calendar endTime, SimpleDateFormat timeFormat) {
		if(null == context) {
			throw new IllegalArgumentException("arguments of 'context' in SetPresetnTimeDialog#setupPresentTime is null.");
		}
		if(null == isAllDay) {
			throw new IllegalArgumentException("arguments of 'isAllDay' in SetPresetnTimeDialog#setupPresentTime is null.");
		}
		if(null == startTime) {
			throw new IllegalArgumentException("arguments of 'startTime' in SetPresetnTimeDialog#setupPresentTime is null.");
		}
		if(null == endTime) {
			throw new IllegalArgumentException("arguments of 'endTime' in SetPresetnTimeDialog#setupPresentTime is null.");
		}
		if(null == timeFormat) {
			throw new IllegalArgumentException("arguments of 'timeFormat' in SetPresetnTimeDialog#setupPresentTime is null.");
		}
		
		SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
		
		boolean presetAllDay = settings.getBoolean(PRESET_TIME_ALL_DAY, PRESET_TIME_DEFAULT_ALL_DAY);
		int presetStartTimeHour = settings.getInt(PRESET_TIME_START_HOUR, PRESET_TIME_DEFAULT_START_HOUR);
		int presetStartTimeMinute = settings.getInt(PRESET_TIME_START_MINUTE, PRESET_TIME_DEFAULT_START_MINUTE);
		isAllDay.setValue(presetAllDay);
		// Unset keys give the defaults, so a first run starts at 0:00 and ends at 1:00.
		startTime.set(Calendar.HOUR_OF_DAY, presetStartTimeHour);
		startTime.set(Calendar.MINUTE, presetStartTimeMinute);
		
		endTime.setTimeInMillis(startTime.getTimeInMillis());
		endTime.add(Calendar.HOUR_OF_DAY, PRESET_TIME_DURATION_HOUR);
		endTime.add(Calendar.MINUTE, PRESET_TIME_DURATION_MINUTE);
		
		// timepickerの選択によって、timeFormatの時刻表示を変更
		if(USE_TIMEPICKER_ORG.equals(settings.getString(USE_TIMEPICKER_CHOICE, USE_TIMEPICKER_ORG))) {
			timeFormat.applyPattern("HH:mm");
		} else {
			// 12h/24hのどちらを選択しているかの参照値を取得
			String time12or24 = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
			if(null != time12or24) {
				if(time12or24.equals("24")) {
					timeFormat.applyPattern("HH:mm");
				} else {
					timeFormat.applyLocalizedPattern(Locale.ENGLISH.getCountry());
					// K is the hour from 0 to 11, so 13:05 is shown as 1:05 followed by the am/pm
					// marker.
					timeFormat.applyPattern("K:mm a");
				}
			} else {
				// A missing system setting is treated as 12-hour, as in the constructor.
				timeFormat.applyPattern("K:mm a");
			}
		}
		
		// Not applied to all-day presets; otherwise an end past midnight, as from a stored 23:30
		// start, is set equal to the start, and the same values are written back to the
		// preferences.
		if(!isAllDay.getValue() && (startTime.after(endTime) || (startTime.get(Calendar.DATE) != endTime.get(Calendar.DATE)))) {
			endTime.setTimeInMillis(startTime.getTimeInMillis());
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(PRESET_TIME_ALL_DAY, isAllDay.getValue());
			editor.putInt(PRESET_TIME_START_HOUR, startTime.get(Calendar.HOUR_OF_DAY));
			editor.putInt(PRESET_TIME_START_MINUTE, startTime.get(Calendar.MINUTE));
			editor.commit();
		}

		LogWriter.d(TAG, "SetPresetTimeDialog#setupPresetTime " + " isAllDay=" + Boolean.toString(isAllDay.getValue())
				+ ", startTime=" + String.format("%1$02d:%2$02d", startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE))
				+ ", endTime=" + String.format("%1$02d:%2$02d", endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE))
				+ ", timeFormat=" + timeFormat.toLocalizedPattern());
	}

	/**
	 * A mutable box, so a static method can return a boolean through an argument.
	 */
	public static class BooleanHolder {
		private boolean bool;
		
		public BooleanHolder(boolean bool) {
			setValue(bool);
		}
		
		public boolean getValue() {
			return this.bool;
		}
		
		public void setValue(boolean bool) {
			this.bool = bool;
		}
	}

	/**
	 * Called only from the time-set listeners, after the preset is stored and the dialog is
	 * dismissed.
	 */
	public interface OnDismissCallBack {
		public void onDismiss();
	}
}
