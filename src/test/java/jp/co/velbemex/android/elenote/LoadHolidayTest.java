/*
 * Runs the holiday screen with AsyncTask work executed inline, picks the second spinner entry and
 * confirms. It then reads HolidayTable directly through ContentDBHelper to check six rows ordered
 * by date, and checks that the month calendar opens next. After that it runs a HolidayLoadTask
 * against a feed path that yields no data and checks that the row count is unchanged.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import jp.co.velbemex.android.elenote.calendar.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J5: the holiday screen loads the chosen country's feed from the stand-in server into HolidayTable. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoadHolidayTest {

	@Test
	public void chosenCountrysFeedFillsHolidayTableThenTheMonthOpens() throws Exception {
		StartApp.host();
		// Runnable::run makes each AsyncTask body run on the calling thread, so idling the main
		// looper afterwards also completes the post-execute step.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity activity = Robolectric.buildActivity(LoadHolidayActivity.class).setup().get();
		((Spinner) activity.findViewById(R.id.holidaySpinner)).setSelection(1);
		activity.findViewById(R.id.yesButton).performClick();
		ShadowLooper.idleMainLooper();

		SQLiteDatabase db = new ContentDBHelper(activity).getReadableDatabase();
		Cursor cursor = db.query("HolidayTable", new String[] {"title", "datetime"}, null, null, null, null, "date");
		// Six rows sorted by the date column: the first row's title and datetime are checked next.
		assertEquals(6, cursor.getCount());
		cursor.moveToFirst();
		assertEquals("New Year's Day", cursor.getString(0));
		assertEquals("2026-01-01", cursor.getString(1));
		cursor.close();
		assertEquals(MonthlyCalendarActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// A reload from the settings that fails keeps the holidays.
		new HolidayLoadTask(activity, false, "http://localhost:8080/holiday/none.json").execute(1);
		ShadowLooper.idleMainLooper();
		cursor = db.query("HolidayTable", null, null, null, null, null, null);
		assertEquals(6, cursor.getCount());
		cursor.close();
		db.close();
	}
}
