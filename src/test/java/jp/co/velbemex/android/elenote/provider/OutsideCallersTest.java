/*
 * Acts as other apps calling in through the manifest. One path starts the registration service
 * with a title, a photo file and a date. Another opens the event picker on a day and links a
 * second file to a chosen event. The last queries and updates the settings provider. Results are
 * read back from the calendar and main databases or from the next started activity. The looper is
 * paused, so posted work runs only when a helper idles it.
 */
package jp.co.velbemex.android.elenote.provider;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.velbemex.android.elenote.DummyActivity;
import jp.co.velbemex.android.elenote.Manifest;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.calendar.DailyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34: other apps register events, pick events, and read the settings, through the manifest. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OutsideCallersTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUpApp() throws Exception {
		StartApp.host();
		StartApp.setUpCalendar();
	}

	/** A photo of the other app's, as a file it hands over. */
	private String photo() throws Exception {
		// A solid 40 by 30 bitmap is enough to make a real PNG, and the file name is what the plan
		// screen is later checked for.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		File file = new File(app.getCacheDir(), "interview.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Each call rewrites the same cache file, so two calls in one test hand over the same
		// path.
		return file.getPath();
	}

	/** Runs the service for the other app's intent and returns the screen it then opens. */
	private Intent runService(Intent intent) throws Exception {
		// Flags 0 and start id 1 make one plain start, as the first command the service receives.
		Robolectric.buildService(EventRegistService.class, intent).create().startCommand(0, 1);
		Intent next = null;
		// Polls up to 100 times at 50 ms, about five seconds, idling the paused main looper each
		// time so posted work runs. Null comes back if no activity was started in that time.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
			next = shadowOf(app).getNextStartedActivity();
		}
		return next;
	}

	/**
	 * Collects the text of every TextView depth first, a parent before its children, so button
	 * labels count as well.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}

	@Test
	public void anotherAppRegistersAnEventWithItsPhoto() throws Exception {
		Calendar day = Calendar.getInstance();
		// Every month has a 15th, so the event always lands inside the current month.
		day.set(Calendar.DAY_OF_MONTH, 15);
		Intent register = new Intent().setClassName(app.getPackageName(), EventRegistService.class.getName())
				.putExtra("EVENT_TITLE", "Interview").putExtra("FILE_PATH", photo())
				.putExtra("DATE", android.text.format.DateFormat.getDateFormat(app).format(day.getTime()));
		Intent daily = runService(register);
		assertEquals(DailyCalendarActivity.class.getName(), daily.getComponent().getClassName());

		SQLiteDatabase db = new ContentDBHelper(app).getReadableDatabase();
		// The event row lives in the content database, and its link lives in the main database's
		// Information table, keyed by the Calendar name and the event row id.
		long event = DatabaseUtils.longForQuery(db, "select _id from Events where title='Interview'", null);
		db.close();
		db = new MainDBHelper(app).getReadableDatabase();
		Cursor link = db.rawQuery("select _targetUri from Information where _myName='Calendar' and _myRowId=?", new String[] {"" + event});
		assertTrue(link.moveToNext());
		// The link's value is the failure message, and its prefix shows the photo was stored as a
		// photo memo.
		assertTrue(link.getString(0), link.getString(0).startsWith("content://jp.co.velbemex.android.elenote.contents/photomemo"));
		link.close();
		db.close();

		Activity dayScreen = Robolectric.buildActivity(DailyCalendarActivity.class, daily).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(texts(dayScreen.getWindow().getDecorView()).toString(),
				texts(dayScreen.getWindow().getDecorView()).contains("Interview"));

		// Its plan shows the link to the photo.
		Activity page = ((ActivityGroup) dayScreen).getLocalActivityManager().getCurrentActivity();
		// The day screen is an ActivityGroup, and the plan list sits in its current child
		// activity, not in the group itself.
		ListView plans = (ListView) page.findViewById(R.id.lv_event);
		plans.performItemClick(plans.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		Intent view = shadowOf(dayScreen).getNextStartedActivity();
		Activity plan = Robolectric.buildActivity(StartApp.activityClass(view), view).setup().get();
		ShadowLooper.idleMainLooper();
		List<String> shown = texts(plan.getWindow().getDecorView());
		// Both the title and the file name must appear, which shows that the plan screen lists the
		// linked photo.
		assertTrue(shown.toString(), shown.contains("Interview") && shown.contains("interview.png"));
	}

	/**
	 * Counts link rows for the row id under any _myName, so every file linked to the event is
	 * included.
	 */
	private long informationCount(long event) {
		SQLiteDatabase db = new MainDBHelper(app).getReadableDatabase();
		long count = DatabaseUtils.longForQuery(db, "select count(*) from Information where _myRowId=?", new String[] {"" + event});
		db.close();
		return count;
	}

	/** Waits until the picker's loading thread has listed the day's events. */
	private static ListView loaded(Activity picker, int rows) throws Exception {
		ListView list = (ListView) picker.findViewById(R.id.event_listview);
		// Waits up to about five seconds for at least rows items. If the old rows are still shown
		// after a date change, the loop ends at once, and only the fixed 200 ms wait below lets
		// the reload land.
		for (int i = 0; i < 100 && list.getCount() < rows; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		return list;
	}

	@Test
	public void anotherAppPicksAnEventOfADayAndLinksItsFile() throws Exception {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, 15);
		runService(new Intent().setClassName(app.getPackageName(), EventRegistService.class.getName())
				.putExtra("EVENT_TITLE", "Interview").putExtra("FILE_PATH", photo())
				.putExtra("DATE", android.text.format.DateFormat.getDateFormat(app).format(day.getTime())));
		SQLiteDatabase db = new ContentDBHelper(app).getReadableDatabase();
		long event = DatabaseUtils.longForQuery(db, "select _id from Events where title='Interview'", null);
		// The event's start time goes to the picker as selectDate, so the picker opens on the
		// event's day.
		long start = DatabaseUtils.longForQuery(db, "select dtstart from Events where _id=?", new String[] {"" + event});
		db.close();
		assertEquals(1, informationCount(event));

		Intent pick = new Intent().setClassName(app.getPackageName(), EventListActivity.class.getName())
				.putExtra("EVENT_TITLE", "Offer letter").putExtra("FILE_PATH", photo()).putExtra("selectDate", start);
		Activity picker = Robolectric.buildActivity(EventListActivity.class, pick).setup().get();
		ListView list = loaded(picker, 1);
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Interview", ((TextView) row.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(picker.getString(R.string.preset_time_item_all_day), ((TextView) row.findViewById(R.id.txt_time)).getText().toString());

		// The next day has nothing; back to the day of the event.
		String shown = ((TextView) picker.findViewById(R.id.btn_today)).getText().toString();
		picker.findViewById(R.id.btn_after_date).performClick();
		// The next day is empty, so the count stays below 1 and this wait runs its full five
		// seconds before zero is checked.
		assertEquals(0, loaded(picker, 1).getCount());
		picker.findViewById(R.id.btn_bef_date).performClick();
		list = loaded(picker, 1);
		assertEquals(shown, ((TextView) picker.findViewById(R.id.btn_today)).getText().toString());

		picker.findViewById(R.id.btn_regist).performClick();
		// Pressing register before any row is picked must leave the picker open.
		assertTrue("nothing picked, nothing linked", !picker.isFinishing());
		list.performItemClick(list.getChildAt(0), 0, 0);
		picker.findViewById(R.id.btn_regist).performClick();
		// Picking row 0 and registering adds a second link to the same event, which makes two.
		assertEquals(2, informationCount(event));
		assertTrue(picker.isFinishing());
		Intent daily = shadowOf(picker).getNextStartedActivity();
		assertEquals(DailyCalendarActivity.class.getName(), daily.getComponent().getClassName());
		assertEquals(start, daily.getLongExtra("selectDate", 0));
	}

	@Test
	public void aPlanOnSeveralDaysOfTheMonthLeavesTheDaysEventsListed() throws Exception {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, 15);
		runService(new Intent().setClassName(app.getPackageName(), EventRegistService.class.getName())
				.putExtra("EVENT_TITLE", "Interview").putExtra("FILE_PATH", photo())
				.putExtra("DATE", android.text.format.DateFormat.getDateFormat(app).format(day.getTime())));
		SQLiteDatabase db = new ContentDBHelper(app).getReadableDatabase();
		long start = DatabaseUtils.longForQuery(db, "select dtstart from Events where title='Interview'", null);
		db.close();
		Calendar first = (Calendar) day.clone();
		// The plan starts a month earlier at 10:00, so the current month's 15th is one of its
		// repeats rather than its first instance.
		first.add(Calendar.MONTH, -1);
		first.set(Calendar.HOUR_OF_DAY, 10);
		ContentValues plan = new ContentValues();
		plan.put("calendar_id", 1);
		plan.put("title", "Rent");
		plan.put("dtstart", first.getTimeInMillis());
		plan.put("eventTimezone", first.getTimeZone().getID());
		plan.put("allDay", 0);
		plan.put("hasAlarm", 0);
		plan.put("eventStatus", 1);
		// Repeats monthly on the 15th and 28th, so one repeat falls on the Interview's day.
		plan.put("rrule", "FREQ=MONTHLY;WKST=SU;BYMONTHDAY=15,28");
		// One hour, given as 3600 seconds, and dtend is left 0 beside it.
		plan.put("duration", "P3600S");
		plan.put("dtend", 0);
		plan.put("lastDate", "");
		app.getContentResolver().insert(Uri.parse("content://jp.co.velbemex.android.elenote.calendar/events"), plan);

		Intent pick = new Intent().setClassName(app.getPackageName(), EventListActivity.class.getName())
				.putExtra("EVENT_TITLE", "Offer letter").putExtra("FILE_PATH", photo()).putExtra("selectDate", start);
		Activity picker = Robolectric.buildActivity(EventListActivity.class, pick).setup().get();
		// Two rows, the Interview and the Rent repeat, show that a repeating plan does not push
		// out the day's other events.
		assertEquals(2, loaded(picker, 2).getCount());
	}

	@Test
	public void beforeTheTermsAreAcceptedOtherAppsAreAskedToOpenTheApp() throws Exception {
		// Clearing the acceptance flag puts the app in its not-yet-accepted state for both entry
		// points below.
		EleNotePackageUtil.getEleNotePreference(app).edit().putBoolean("user_permission_accept", false).commit();
		Intent register = runService(new Intent().setClassName(app.getPackageName(), EventRegistService.class.getName())
				.putExtra("EVENT_TITLE", "Interview"));
		assertEquals(UserAcceptAlertDialogActivity.class.getName(), register.getComponent().getClassName());

		Activity picker = Robolectric.buildActivity(EventListActivity.class,
				new Intent().setClassName(app.getPackageName(), EventListActivity.class.getName())).setup().get();
		assertTrue(picker.isFinishing());
		Activity ask = Robolectric.buildActivity(UserAcceptAlertDialogActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
		ask.findViewById(R.id.btUserAcceptOpenApp).performClick();
		assertEquals(DummyActivity.class.getName(), shadowOf(ask).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Queries the settings provider with the setting's name as both path and sole column. It
	 * returns the first row's value, or null when no row comes back.
	 */
	private String preference(String name) {
		Cursor cursor = app.getContentResolver().query(Uri.parse("content://jp.co.velbemex.android.apps.preferences/" + name),
				new String[] {name}, null, null, null);
		String value = cursor.moveToNext() ? cursor.getString(0) : null;
		cursor.close();
		return value;
	}

	@Test
	public void anotherAppReadsTheSettingsThroughTheGuardedProvider() throws Exception {
		ProviderInfo provider = app.getPackageManager().resolveContentProvider("jp.co.velbemex.android.apps.preferences", 0);
		assertEquals(Manifest.permission.READ_SETTINGS, provider.readPermission);
		assertEquals(Manifest.permission.WRITE_SETTINGS, provider.writePermission);

		assertEquals("local", preference("save_location"));
		assertEquals("1", preference("first_settings"));
		assertEquals("use_timepicker_original", preference("use_timepicker_choice"));
		// The stored int is compared as text, with -1 if it is unset, because the provider's value
		// is read as a string.
		assertEquals("" + EleNotePackageUtil.getEleNotePreference(app).getInt("current_calendar_view", -1),
				preference("current_calendar_view"));

		ContentValues clip = new ContentValues();
		clip.put("information_clipboard", "content://jp.co.velbemex.android.elenote.contents/photomemo/1");
		// An update names the setting in the path and gives its new value in a column of that
		// name. The read-back shows the value was stored.
		app.getContentResolver().update(Uri.parse("content://jp.co.velbemex.android.apps.preferences/information_clipboard"), clip, null, null);
		assertEquals("content://jp.co.velbemex.android.elenote.contents/photomemo/1", preference("information_clipboard"));

		assertEquals("an unknown setting gives no row", null, preference("password"));
	}
}
