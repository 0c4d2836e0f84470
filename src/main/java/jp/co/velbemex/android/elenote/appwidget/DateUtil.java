/*
 * Static date helpers for the app widget. They compute a daylight-saving adjustment for an event,
 * read holiday dates and per-day calendar colours from the app's SQLite database, and turn
 * calendar pairs or durations into whole day counts. They also clone a calendar onto a given week
 * and weekday. The nested Rokuyo class is a lazily built singleton that loads one small integer
 * per day from the rokuyo.txt asset. A date inside its fixed 240-month window maps to an index
 * into that array.
 */
package jp.co.velbemex.android.elenote.appwidget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.container.ColorData;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * 日付または時刻に関するユーティリティクラス
 */
public final class DateUtil {
	/** ミリ秒への変換用定数値 */
	static final int MS_OF_SECOND = 1000;
	
	/**
	 * コンストラクタ<br>
	 * ※このクラスをインスタンス化させないようにするため、privateにします.
	 */
	private DateUtil() {
		
	}

	/**
	 * 1日のミリ秒数
	 */
	public static final int MS_OF_DAY = 86400000;
	
	/** 曜日 */
	static final int DATE_OF_WEEK = 7;

	/** 週 */
	static final int WEEKS_OF_MONTH_MAX = 6;
	
	/** クラス名 */
	private static final String TAG = DateUtil.class.getSimpleName();
	
	/**
	 * サマータイムの場合調整値を取得する<br>
	 * @param cdata カレンダーデータ
	 * @param windowTime 現在時刻
	 * @return　時差(0:なし、n:調整値)
	 */
	public static long getSummerTimeDif(final CalendarData cdata, final Calendar windowTime) {
		// Stays 0 for all-day events, where allDay is 1, so those are never shifted.
		long dif = 0;
		// 1:終日イベント
		if (1 != cdata.getAllDay()) {
			// 端末時間のオフセット値
			final Calendar cal00 = Calendar.getInstance();
			// cal00 uses the default zone and so does the DST_OFFSET read from it; windowTime only
			// supplies the instant, which is moved forward by the raw offset of windowTime's zone.
			cal00.setTimeInMillis(windowTime.getTimeInMillis());
			final TimeZone deviceTz = windowTime.getTimeZone();
			cal00.setTimeInMillis(cal00.getTimeInMillis() + deviceTz.getRawOffset());
			final long deviceDstOffset = cal00.get(Calendar.DST_OFFSET);
			
			// イベントのオフセット値
			long eventDstOffset = 0;
			// With no event zone, eventDstOffset stays 0, so during device daylight time the
			// result is negative. For example, a device DST offset of 3600000 gives -3600000.
			if (cdata.getEventTimeZone() != null) {
				// タイムゾーンが設定されている場合
				// 以前のイベント時間に対するオフセットの差を求める
				cal00.setTimeZone(cdata.getEventTimeZone());
				eventDstOffset = cal00.get(Calendar.DST_OFFSET);
			}
			// Milliseconds to add to the event time. It is positive when only the event zone is in
			// daylight time at that instant.
			dif = eventDstOffset - deviceDstOffset;

		}
		return dif;
	}
	
	/**
	 * 祝日リストを生成する<br>
	 * @param context コンテキスト 
	 * @param min 最小値
	 * @param max 最大値
	 * @return コントロールリスト
	 */
	public static List<Calendar> getHoliday(Context context, Calendar min, Calendar max) {
		// Converts both bounds to epoch milliseconds and delegates; the range is start inclusive,
		// end exclusive.
		return getHoliday(context, min.getTimeInMillis(), max.getTimeInMillis());
	}

	/**
	 * 祝日リストを生成する<br>
	 * @param context コンテキスト
	 * @param start 最小値
	 * @param end 最大値
	 * @return コントロールリスト
	 */
	public static List<Calendar> getHoliday(Context context, final long start, final long end) {
		final List<Calendar> result = new ArrayList<Calendar>();

		final ContentDBHelper dbHelper = new ContentDBHelper(context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor curs = null;
		try {
			final String sort = "date asc";
			//リストを取得
			curs = db.query("HolidayTable", null, "date >= "+start+ " and date < " + end, null, null, null, sort);	
			if(null != curs && curs.moveToFirst()) {
				final int date_index = curs.getColumnIndex("datetime");
				do {
					final Calendar cal = Calendar.getInstance();
					final String value = curs.getString(date_index);
				    final Time time = new Time();
				    // datetime holds RFC 3339 text; toMillis(true) ignores the parsed DST flag
				    // when converting.
				    time.parse3339(value); 
				    cal.setTimeInMillis(time.toMillis(true));
					result.add(cal);
				} while(curs.moveToNext());
			}			
		} catch (Exception e) {
			// Any failure is only logged, so the caller gets the rows read so far, possibly none,
			// and never an exception.
			LogWriter.e(TAG, e.getMessage(), e);
		} finally {
			if(null != curs) {
				curs.close();
			}
			// The database is closed on every path, so each call opens and closes its own
			// connection.
			db.close();
		}
		return result;
	}

	/**
	 * カレンダーカラーデータを取得する<br>
	 * @param context コンテキスト
	 * @param start 最小値
	 * @param end 最大値
	 * @return コントロールリスト
	 */	
	public static List<ColorData> getColor(Context context, Calendar start, Calendar end) {
		return getColor(context, start.getTimeInMillis(), end.getTimeInMillis());
	}
	
	/**
	 * カレンダーカラーデータを取得する<br>
	 * @param context Applicationコンテキスト
	 * @param start 最小値
	 * @param end 最大値
	 * @return コントロールリスト
	 */
	public static List<ColorData> getColor(Context context, final long start, final long end) {
		final List<ColorData> result = new ArrayList<ColorData>();
		
		final ContentDBHelper dbHelper = new ContentDBHelper(context);
		final SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor curs = null;
		try {
			final String sort = "date asc";
			// Grouping by datetime yields one ColorData per distinct datetime within [start, end).
			final String group = "datetime";
			final String having = null;
			//リストを取得
			curs = db.query("CalendarColors", null, 
					"date >= "+start+" and date <"+end, 
					null, group, having, sort);	
			if(null != curs && curs.moveToFirst()) {
				final int date_color = curs.getColumnIndex("color");
				final int date_index = curs.getColumnIndex("datetime");
				do {
					final ColorData data = new ColorData();
					data.setColor(curs.getInt(date_color));
					final String value = curs.getString(date_index);
				    final Time time = new Time();
				    time.parse3339(value); 
					data.setDate(time.toMillis(true));
					result.add(data);
				} while(curs.moveToNext());
			}			
		} catch (Exception e) {
			LogWriter.e(TAG, e.getMessage(), e);
		} finally {
			if(null != curs) {
				curs.close();
			}
			// As in getHoliday, the cursor and database are closed even after an error.
			db.close();
		}
		return result;
	}	
	
	
	/**
	 * タイムスタンプを日数に変換する
	 * @param day タイムスタンプ
	 * @return 日数
	 */
	public static int changeMillDay(long day) {
		// Zero or negative spans give 0 days.
		int result = 0;
		if (day > 0) {
			// Rounds up to whole days: 1 ms and 86400000 ms both give 1, and 86400001 ms gives 2.
			result = (int) Math.ceil(day / (double) MS_OF_DAY);
		}
		return result;
	}

	/**
	 * 開始日時と終了日との差の日数を取得する<br>
	 * @see #getDateDiff(Calendar, Calendar, boolean)
	 * @param st 開始のカレンダークラス
	 * @param ed 終了のカレンダークラス
	 * @return 日数
	 */
	public static int getDateDiff(final Calendar st, final Calendar ed) {
		// Works on clones moved to the default zone, so the callers' calendars are not changed.
		final Calendar temp_stCal_ = (Calendar) st.clone();
		temp_stCal_.setTimeZone(TimeZone.getDefault());
		final Calendar temp_edCal_ = (Calendar) ed.clone();
		temp_edCal_.setTimeZone(TimeZone.getDefault());
		final Calendar stCal_sec_zero = temp_stCal_; // 0秒
		final Calendar edCal_sec_zero = temp_edCal_;
		// Zeroing the time makes the count depend only on the dates: start 23:59 and end at 00:01
		// the next day gives 86400000 ms, which is 1 day when no DST offset applies.
		doTimeZero(stCal_sec_zero);
		doTimeZero(edCal_sec_zero);
		// The DST offsets of both dates are subtracted from the span before ceiling division.
		final int result  = changeMillDay(edCal_sec_zero.getTimeInMillis() - stCal_sec_zero.getTimeInMillis() - stCal_sec_zero.get(Calendar.DST_OFFSET) - edCal_sec_zero.get(Calendar.DST_OFFSET));
		return result;
	}

	/**
	 * 開始日時とイベント期間(ミリ秒)から日数を取得する<br>
	 * @param st 開始のカレンダークラス
	 * @param duration イベント期間[ミリ秒]
	 * @return 日数
	 */
	public static int getDateDiff(final Calendar st, final long duration) {
		int result = 0;
		final Calendar stCal_ = Calendar.getInstance(st.getTimeZone());
		stCal_.setTimeInMillis(st.getTimeInMillis());
		final long edCal_ = stCal_.getTimeInMillis() + duration;
		
		// The start time cancels out, so the result depends only on duration: 90000000 ms gives 2
		// and 0 gives 0.
		result = changeMillDay(edCal_ - stCal_.getTimeInMillis());

		return result;
	}

	/**
	 * 開始日時と終了日との差の日数を取得する<br>
	 * @param st 開始のカレンダー
	 * @param ed 終了のカレンダー
	 * @param isAllDay 開始終了時間を検知するかしないかの判断　true:日付の差分のみ　false:開始と終了時間も考慮して取得する
	 * @return 日数
	 */
	public static int getDateDiff(final Calendar st, final Calendar ed, final boolean isAllDay) {
		int result;
		if (isAllDay) {
			result = getDateDiff(st, ed);
		} else {
			// Timed events start from a ceiling of the exact span, then are adjusted to count the
			// calendar days touched.
			result = changeMillDay(ed.getTimeInMillis() - st.getTimeInMillis());
			// Remainder of the span after whole days; 0 means the span is an exact multiple of 24
			// hours.
			final long sur = (ed.getTimeInMillis() - st.getTimeInMillis()) % MS_OF_DAY;
			
			final int stDay = st.get(Calendar.DAY_OF_MONTH);
			final int edDay = ed.get(Calendar.DAY_OF_MONTH);
			// A span of at most one day that crosses midnight counts both days. For example, 10:30
			// to 10:10 the next day is 23h40m, so ceil gives 1; the hours are equal, so the result
			// becomes 2. Ends at hour 0 are excluded.
			if (result == 1 && stDay != edDay 
					&& st.get(Calendar.HOUR_OF_DAY) != 0
					&& ed.get(Calendar.HOUR_OF_DAY) != 0) {
				// 日付をまたいでいる場合は2日とする
				result = 2;
			} else if (result != 1 && sur == 0
					&& (st.get(Calendar.HOUR_OF_DAY) != 0 
							|| st.get(Calendar.MINUTE) != 0 
							)
					) {
				// An exact multi-day span not starting at midnight touches one more date: 10:00 to
				// 10:00 two days later is 48h, giving 2 and then 3.
				result = result + 1;
			}
			// Zero-length or reversed spans still count as one day.
			if (result < 1) {
				result = 1;
			}
		}
		return result;
	}


	/**
	 * カレンダーの時,分,秒,ミリ秒の値を0にする
	 * @param cal カレンダー(Calendarクラス)
	 */
	public static void doTimeZero(final Calendar cal) {
		// Mutates the given calendar in place; the date fields are kept.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * カレンダーの取得<br>
	 * @param cal カレンダー(Calendarクラス)
	 * @param weekOfMonth  月に対する週データ (-1 - 6)
	 * @param daysIndex 曜日のインデックス (1 - 7)
	 * @return カレンダー(nullの場合もアリ)
	 */	
	public static Calendar getCalendarWeekOfMonthAndDay(final Calendar cal, final int weekOfMonth, final int daysIndex ){
		// Out-of-range arguments give null instead of a calendar.
		Calendar result = null;
		if (weekOfMonth >= -1 && weekOfMonth <= WEEKS_OF_MONTH_MAX && daysIndex > 0 && daysIndex <= DATE_OF_WEEK){
			// 正常な値のチェック
			result = (Calendar) cal.clone();
			// 7日間
			result.set(Calendar.DAY_OF_WEEK, daysIndex);
			// 週毎 (the Nth such weekday of the month, -1 the last)
			result.set(Calendar.DAY_OF_WEEK_IN_MONTH, weekOfMonth);
		}
		// The clone only has DAY_OF_WEEK and DAY_OF_WEEK_IN_MONTH set; Calendar resolves the actual date
		// on the next read.
		return result;
	}
	
	
	/**
	 * 六曜データクラス.<br>
	 * 
	 * assets/rokuyo.txtにある六曜データを<br>
	 * 読み込む.
	 * 
	 */
	public final static class Rokuyo {
		/**
		 * 六曜データ取得対象 開始年
		 */
		private final static int YEAR_START = 2000;
		
		/**
		 * 六曜データファイルで取得対象とする<br>
		 * 月の数
		 */
		private final static int MONTH_COUNT = 240;
		
		/**
		 * 六曜データファイルに表現している
		 * 「月」の数
		 */
		private final static int MONTH_OF_YEAR = 12;
				
		/**
		 * 六曜データファイルに定義されている
		 * １行の日にちデータの数
		 */
		private final static int ROKUYO_DATE_COUNT_BY_ROW = 31;
		
		/**
		 * 六曜データの総数.
		 */
		private final static int ROKUYO_DATE_COUNT = 
			MONTH_COUNT * ROKUYO_DATE_COUNT_BY_ROW;

		/**
		 * 読み込んだ六曜データの内容を格納
		 */
		private final byte[] ids;
		
		/**
		 * インスタンス.
		 */
		private static Rokuyo self;
		
		/**
		 * 取得対象 月カレンダーの開始日
		 */
		private final static Calendar ROKUYO_START_CAL = Calendar.getInstance();

		/**
		 * 取得対象 月カレンダーの終了日
		 */
		private final static Calendar ROKUYO_END_CAL;

		static {
			// Start of the data window: 1 May of YEAR_START at local midnight in the default zone.
			ROKUYO_START_CAL.set(YEAR_START, Calendar.MAY, 1, 0, 0, 0);			
			ROKUYO_START_CAL.set(Calendar.MILLISECOND, 0);
			
			ROKUYO_END_CAL = (Calendar) ROKUYO_START_CAL.clone();
			// The end is exclusive, MONTH_COUNT months after the start, so each month owns one
			// 31-slot row of ids.
			ROKUYO_END_CAL.add(Calendar.MONTH, MONTH_COUNT);		
		}
		
		/**
		 * コンストラクタ.
		 * 
		 * @param context
		 *            コンテキスト
		 */
		private Rokuyo(Context context) {
			// Fixed size of MONTH_COUNT * 31 entries; slots never written stay 0.
			ids = new byte[ROKUYO_DATE_COUNT];
			InputStream is = null;
			BufferedReader reader = null;
			try {
				is = context.getResources().getAssets().open(
					"rokuyo.txt");
				
				reader = new BufferedReader(new InputStreamReader(is));
				String line;
				int index = 0;
				// readLine drops line breaks, so the lines are concatenated into one run of
				// per-day digits.
				while ((line = reader.readLine()) != null) {
					final int llen = line.length();
					for (int i = 0; i < llen; i++) {
						final char ch = line.charAt(i);
						// Each character becomes its digit value, for example '3' becomes 3.
						ids[index++] = (byte) (ch - '0');
					}					
				}
			} catch (IOException e) {
				// On a read failure the array keeps whatever was loaded, with zeros after it.
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		/**
		 * Only the first caller's context is used to load the asset; later calls return the same
		 * instance.
		 */
		public static synchronized Rokuyo getInstance(Context context) {
			if (self == null) {
				self = new Rokuyo(context);
			}
			return self;
		}
		
		/**
		 * ある日にちの「六曜ID」を取得する.
		 * 
		 * @param cal
		 *            取得対象の日付
		 * @return 六曜ID
		 */
		public int getRokuyoId(final Calendar cal) {
			int result = -1;
			// Dates before the start or at or after the end return -1 without touching ids.
			if (ROKUYO_START_CAL.compareTo(cal) <= 0
				&& ROKUYO_END_CAL.compareTo(cal) > 0) {
				// カレンダーの開始と引数との年、月の差を取得
				int syear =
					cal.get(Calendar.YEAR) - ROKUYO_START_CAL.get(Calendar.YEAR);
				int smonth =
					cal.get(Calendar.MONTH) - ROKUYO_START_CAL.get(Calendar.MONTH);
				// Borrows a year when the month is before the start month. For 10 Feb 2001: syear
				// 1, smonth 1-4 = -3, which becomes 9 with syear 0.
				if (smonth < 0) {
					smonth += MONTH_OF_YEAR;
					syear--;
				}
				
				final int day = cal.get(Calendar.DATE);
				
				// データ中から取得する行をindexを取得する.
				final int index = 
					((syear * MONTH_OF_YEAR) + smonth) * ROKUYO_DATE_COUNT_BY_ROW + day - 1;
				result = ids[index];
			}
			return result;
		}
		
		/**
		 * 六曜IDの配列を戻す.<br>
		 * 指定した日数分の六曜IDの配列を戻す.
		 * 
		 * @param cal 開始日時
		 * @param length 取得する日数、<br>
		 * 											例: 日表示では「1」
		 * @return 六曜IDの配列
		 */
		public int[] getRokuyoIds(final Calendar cal, final int length) {
			final int[] result = new int[length];
			Arrays.fill(result, -1);
			// Advances the caller's calendar by one day per entry, so after the call it sits
			// length days later.
			for (int i = 0; i < length; i++) {
				result[i] = getRokuyoId(cal);
				cal.add(Calendar.DATE, 1);
			}
			return result;
		}
	}	
	
}
