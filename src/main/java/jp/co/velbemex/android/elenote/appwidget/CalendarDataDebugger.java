package jp.co.velbemex.android.elenote.appwidget;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * Writes the event that a widget is about to draw to the debug log.
 */
class CalendarDataDebugger {
	private static final String TAG = CalendarDataDebugger.class.getSimpleName();

	static void d(CalendarData data) {
		LogWriter.d(TAG, "id=" + data.getId() + " title=" + data.getTitle() + " repeat=" + data.isRepeat());
	}
}
