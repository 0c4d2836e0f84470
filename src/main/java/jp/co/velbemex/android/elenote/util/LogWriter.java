package jp.co.velbemex.android.elenote.util;

import android.util.Log;
import jp.co.velbemex.android.elenote.BuildConfig;

/**
 * The app's log: debug lines only in a debug build, errors always.
 */
public class LogWriter {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
