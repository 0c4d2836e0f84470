package jp.co.velbemex.android.elenote.util;

/**
 * 時間関連のユーティリティ.
 * contents.VoiceMemoActivity's getTime/getMillTime hand on to these.
 */
public final class TimeUtils {

	/** 1日のミリ秒. */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private TimeUtils() {
	}

	/**
	 * 日数をミリ秒に変換
	 * 
	 * @param days 日数
	 * @return ミリ秒
	 */
	public static long DayToMilli(int days) {
		return days * DAY_MILLIS;
	}

	/**
	 * 秒を時間文字列に変換
	 * 
	 * @param mill 秒
	 * @return 時間文字列 ("mm:ss", minutes are not wrapped into hours)
	 */
	public static String getTime(int mill) {
		String retTime = "";
		// The argument is whole seconds; e.g. 125 gives "02:05", and 3725 gives "62:05".
		int sec = mill % 60;
		int min = mill / 60;

		if (min < 10) {
			retTime = retTime + "0" + min + ":";
		} else {
			retTime = retTime + min + ":";
		}

		if (sec < 10) {
			retTime = retTime + "0" + sec;
		} else {
			retTime = retTime + sec;
		}

		return retTime;
	}

	/**
	 * 時間文字列を秒に変換
	 * 
	 * @param str 時間文字列 ("mm:ss" or "hh:mm:ss")
	 * @return 秒 (0 or more)
	 */
	public static int getMillTime(String str) {
		int retMill = 0;
		// e.g. "01:02:03" gives 3723 and "02:05" gives 125; non-numeric parts throw
		// NumberFormatException.
		String[] cnt = str.split(":");

		if (cnt.length > 2) {
			int hour = Integer.parseInt(cnt[0]);
			int minute = Integer.parseInt(cnt[1]);
			int second = Integer.parseInt(cnt[2]);
			retMill = hour * 60 * 60 + minute * 60 + second;
		} else {
			int minute = Integer.parseInt(cnt[0]);
			int second = Integer.parseInt(cnt[1]);
			retMill = minute * 60 + second;
		}

		if (retMill < 0) {
			retMill = 0;
		}

		return retMill;
	}
}
