/*
 * Tests home-screen widgets end to end under Robolectric. Each test starts the app from the
 * launcher with first-run settings already stored, places a widget through the shadow
 * AppWidgetManager, then runs AppWidgetUpdateService by hand for the queued service starts so the
 * widget's ImageView gets a bitmap. Assertions either count pixels near known colours in that
 * bitmap or compare it with an earlier drawing, and tapping the widget view checks which screen
 * opens. The static app field and the helpers place, runServices, shown, count, day and addPlan
 * are shared with WidgetDrawingTest, so start must run before any of them.
 */
package jp.co.velbemex.android.elenote.appwidget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.calendar.DailyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.PreferenceActivity;
import jp.co.velbemex.android.elenote.calendar.WeeklyCalendarActivity;
import jp.co.velbemex.android.elenote.contents.TodoEditActivity;
import jp.co.velbemex.android.elenote.contents.TodoListActivity;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoGroupDAO;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J33: widgets placed on the home screen, drawn by the update service that the manifest names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class HomeScreenWidgetTest {
	/** The colour of the local calendar that the first run makes, so of its plans. */
	static final int PLAN = 0xff29349c;
	/** The today panel's placeholder colour. */
	static final int TODAY = 0xfffff3a0;
	/** The check box of an open todo. */
	private static final int UNDONE = 0xff6556d8;

	/**
	 * Set by start; every static helper reads it, so a helper called before start fails on a null
	 * app.
	 */
	private static Application app;

	@Before
	public void setUp() throws Exception {
		start();
	}

	/** The app set up for local storage and started once from the launcher. */
	static void start() throws Exception {
		StartApp.host();
		app = RuntimeEnvironment.getApplication();
		// The first-run answers are written before the launcher is built, so the launch sees a
		// first run already done; commit stores them synchronously before the next line runs.
		EleNotePackageUtil.getEleNotePreference(app).edit().putBoolean("user_permission_accept", true)
				.putString("save_location", "local").putBoolean("first_settings", true).commit();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Only the launcher activity itself is built here; an activity it starts is not followed,
		// unlike StartApp.follow.
		Robolectric.buildActivity(StartApp.activityClass(launcher), launcher).setup();
	}

	/** Places a widget of a provider that the manifest declares; the launcher asks it for its first update. */
	static int place(Class<? extends AppWidgetProvider> type) throws Exception {
		// Fails the test unless the manifest declares the provider as a receiver carrying
		// appwidget-provider metadata, before the shadow creates any widget.
		assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, type),
				PackageManager.GET_META_DATA).metaData.get("android.appwidget.provider"));
		// The shadow inflates appwidget_image as the widget's view and returns the new id; service
		// starts queued during creation are handled by runServices.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(type, R.layout.appwidget_image);
		runServices();
		return id;
	}

	/** Runs the widget update service for each start so far that the manifest resolves to it. */
	static void runServices() throws Exception {
		// Idling first lets queued broadcasts and posted work make their service starts before the
		// queue is drained.
		ShadowLooper.idleMainLooper();
		Intent started;
		// getNextStartedService removes each start as it returns it, so the loop ends on an empty
		// queue and also picks up starts made while an earlier one is handled.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Class<?> type = Class.forName(app.getPackageManager().resolveService(started, 0).serviceInfo.name);
			// Starts that resolve to any other service are taken off the queue but not run.
			if (type == AppWidgetUpdateService.class) {
				// onHandleIntent is called directly after create, so the drawing is finished on
				// this thread before the loop goes on.
				Robolectric.buildService(AppWidgetUpdateService.class, started).create().get().onHandleIntent(started);
			}
		}
	}

	static Bitmap shown(int id) {
		// Expects the widget view to be an ImageView holding a BitmapDrawable; any other view
		// throws ClassCastException.
		return ((BitmapDrawable) ((ImageView) view(id)).getDrawable()).getBitmap();
	}

	private static android.view.View view(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	/** Pixels near the colour in the bitmap's columns from one fraction of its width to another. */
	static int count(Bitmap bitmap, int colour, double from, double to) {
		int found = 0;
		// Columns run from the floor of width*from up to, not including, the floor of width*to,
		// each scanned over the full height; with width 700, from 1/7 and to 2/7 it scans x 100 to
		// 199.
		for (int x = (int) (bitmap.getWidth() * from); x < (int) (bitmap.getWidth() * to); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int p = bitmap.getPixel(x, y);
				// Matches when every RGB channel differs by less than 40 and alpha exceeds 128;
				// against PLAN (41, 52, 156) a pixel (60, 60, 180) counts but (90, 52, 156) does
				// not.
				if (Math.abs(Color.red(p) - Color.red(colour)) < 40 && Math.abs(Color.green(p) - Color.green(colour)) < 40
						&& Math.abs(Color.blue(p) - Color.blue(colour)) < 40 && Color.alpha(p) > 128) {
					found++;
				}
			}
		}
		return found;
	}

	/** 10:00 on the day so many days from today. */
	static Calendar day(int fromToday) {
		// Uses the default time zone; adding DATE rolls over month and year ends, and seconds and
		// milliseconds stay those of now.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DATE, fromToday);
		at.set(Calendar.HOUR_OF_DAY, 10);
		at.set(Calendar.MINUTE, 0);
		return at;
	}

	/** Stores a plan of an hour from the time, as the plan screens store it, and asks for the update as they do. */
	static void addPlan(Calendar at, String rrule) {
		ContentValues plan = new ContentValues();
		// Every plan goes into calendar 1 with the title Dentist; the tests find it by counting
		// PLAN-coloured pixels.
		plan.put("calendar_id", 1);
		plan.put("title", "Dentist");
		plan.put("dtstart", at.getTimeInMillis());
		plan.put("eventTimezone", at.getTimeZone().getID());
		plan.put("allDay", 0);
		plan.put("hasAlarm", 0);
		plan.put("eventStatus", 1);
		// A one-off plan ends 3,600,000 ms (one hour) after its start; a repeating one instead
		// carries the rrule with a P3600S duration, dtend 0 and an empty lastDate, so its days
		// come from expanding the rule.
		if (rrule == null) {
			plan.put("dtend", at.getTimeInMillis() + 3600000);
			plan.put("lastDate", at.getTimeInMillis() + 3600000);
		} else {
			plan.put("rrule", rrule);
			plan.put("duration", "P3600S");
			plan.put("dtend", 0);
			plan.put("lastDate", "");
		}
		// Inserts straight through the app's calendar provider; the update start is only queued
		// here, so callers must run runServices before reading the widget.
		app.getContentResolver().insert(Uri.parse("content://jp.co.velbemex.android.elenote.calendar/events"), plan);
		app.startService(new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate"));
	}

	/** Saves a todo due today on the todo screen. */
	private static void saveTodo(String title) {
		Activity edit = Robolectric.buildActivity(TodoEditActivity.class).setup().get();
		((EditText) edit.findViewById(R.id.title_edit)).setText(title);
		((android.widget.Button) edit.findViewById(R.id.contractDate))
				.setText(android.text.format.DateFormat.getDateFormat(edit).format(new Date()));
		edit.findViewById(R.id.save).performClick();
	}

	/** Taps the widget and returns the screen that the app opens on. */
	private static Activity tap(int id) {
		// Clears earlier starts so the next read returns the one this click causes.
		shadowOf(app).clearNextStartedActivities();
		view(id).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		// Without widget_call_act the intent names the screen itself; it is only built, not set
		// up, since the test checks just its class.
		if (!opened.hasExtra("widget_call_act")) {
			return Robolectric.buildActivity(StartApp.activityClass(opened), opened).get();
		}
		// With the extra, the intent goes to an in-between activity that, once set up and the
		// looper idled, starts the real screen; that second intent's class is what is returned.
		assertEquals("widget", opened.getStringExtra("START_KIND"));
		Activity dummy = Robolectric.buildActivity(StartApp.activityClass(opened), opened).setup().get();
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(dummy).getNextStartedActivity();
		return Robolectric.buildActivity(StartApp.activityClass(next), next).get();
	}

	@Test
	public void monthWidgetShowsTodaysNewPlanAndOpensTheMonth() throws Exception {
		int id = place(Monthly4x3.class);
		// Counting before the plan keeps the test valid when the month already shows PLAN-coloured
		// pixels.
		int before = count(shown(id), PLAN, 0, 1);
		addPlan(day(0), null);
		runServices();
		assertTrue(count(shown(id), PLAN, 0, 1) > before);
		assertEquals(MonthlyCalendarActivity.class, tap(id).getClass());
	}

	@Test
	public void weekWidgetShowsASavedTodoAndOpensTheWeek() throws Exception {
		int id = place(Weekly4x2.class);
		Bitmap before = shown(id);
		saveTodo("Buy milk");
		runServices();
		// Passes only when the redrawn widget holds a bitmap whose pixels differ from the first
		// drawing.
		assertFalse(before.sameAs(shown(id)));
		assertEquals(WeeklyCalendarActivity.class, tap(id).getClass());
	}

	@Test
	public void dayWidgetShowsTodaysPlanAndOpensTheDay() throws Exception {
		int id = place(Daily2x2.class);
		addPlan(Calendar.getInstance(), null);
		runServices();
		assertTrue(count(shown(id), PLAN, 0, 1) > 0);
		assertEquals(DailyCalendarActivity.class, tap(id).getClass());
	}

	@Test
	public void todoWidgetListsASavedTodoAndOpensTheList() throws Exception {
		int id = place(Todo2x2.class);
		Bitmap before = shown(id);
		saveTodo("Buy milk");
		runServices();
		assertFalse(before.sameAs(shown(id)));
		assertEquals(TodoListActivity.class, tap(id).getClass());
	}

	/**
	 * Set by openSettings and kept static so a test can reach the list's rows after the settings
	 * screen is confirmed; it holds the last list opened.
	 */
	private static ListView widgetList;

	/** From the calendar's preferences to the widget list, and on to the settings of the widget in that row. */
	private static Activity openSettings(int row) {
		Activity preferences = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		ListView items = (ListView) preferences.findViewById(R.id.pref_list);
		// Clicks the SETTING_WIDGET position with no row view; the preferences screen reacts by
		// starting the widget list.
		items.performItemClick(null, PreferenceActivity.LocalPref.SETTING_WIDGET, 0);
		Intent widgets = shadowOf(preferences).getNextStartedActivity();
		Activity list = Robolectric.buildActivity(StartApp.activityClass(widgets), widgets).setup().get();
		widgetList = (ListView) list.findViewById(R.id.widget_list);
		// The list makes child rows only on layout, so it is measured and laid out 480 by 3000;
		// the tall height lets getChildAt reach rows as low as 13.
		widgetList.measure(0, 0);
		widgetList.layout(0, 0, 480, 3000);
		widgetList.getChildAt(row).findViewById(R.id.init_widget_details).performClick();
		Intent details = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(StartApp.activityClass(details), details).setup().get();
	}

	@Test
	public void theTodoUpdateBroadcastOfATodoAlarmRedrawsTheTodoWidget() throws Exception {
		int id = place(Todo2x2.class);
		jp.co.velbemex.android.elenote.container.TodoData todo = new jp.co.velbemex.android.elenote.container.TodoData();
		todo.setTitle("Call the bank");
		todo.setContractDate(new Date());
		new jp.co.velbemex.android.elenote.contents.database.TodoDAO(new ContentDBHelper(app).getWritableDatabase(), app)
				.insert(todo);
		assertEquals(0, count(shown(id), UNDONE, 0, 1));
		// runServices idles the looper, which delivers this broadcast and lets its receiver queue
		// the update that is then run.
		app.sendBroadcast(new Intent("android.appwidget.action.TODO_UPDATE"));
		runServices();
		assertTrue(count(shown(id), UNDONE, 0, 1) > 0);
	}

	/** Where the today panel stands in a month widget's grid: its column, 0 to 6. */
	static int todayColumn(Bitmap bitmap) {
		// Each column is one seventh of the width; the column with the most TODAY pixels wins, and
		// ties keep the earlier column; with width 700, column 3 covers x 300 to 399.
		int best = 0;
		for (int column = 0; column < 7; column++) {
			if (count(bitmap, TODAY, column / 7.0, (column + 1) / 7.0) > count(bitmap, TODAY, best / 7.0, (best + 1) / 7.0)) {
				best = column;
			}
		}
		return best;
	}

	@Test
	public void settingsFromThePreferencesChangeTheNextDrawing() throws Exception {
		int id = place(Monthly4x3.class);
		int weekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK counts Sunday as 1, so a Sunday-first grid puts a Wednesday (4) in column 3.
		assertEquals(weekday - 1, todayColumn(shown(id)));

		Activity detail = openSettings(0);
		((Spinner) detail.findViewById(R.id.startWeeks_spinner)).setSelection(Calendar.MONDAY - 1);
		((Spinner) detail.findViewById(R.id.alfa_spinner)).setSelection(0);
		detail.findViewById(R.id.initWidgetOK).performClick();
		runServices();

		Bitmap after = shown(id);
		// With Monday first the column is (weekday + 5) % 7: a Wednesday (4) gives 9 % 7 = 2, a
		// Sunday (1) gives 6, the last column.
		assertEquals((weekday + 5) % 7, todayColumn(after));
		// Samples one pixel two rows from the top at mid width; alpha below 200 of 255 shows the
		// transparency took effect.
		assertTrue("10 % transparency", Color.alpha(after.getPixel(after.getWidth() / 2, 2)) < 200);

		// The row's check box is clicked on the list kept from openSettings; the assertion then
		// reads the provider component's enabled state.
		widgetList.getChildAt(0).findViewById(R.id.init_check).performClick();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, Monthly4x3.class)));
	}

	/**
	 * In the settings of the widget in the row, opens the group picker by the button, unchecks the group in
	 * the picker's row, confirms both screens and lets the update run; returns the picker's row count.
	 */
	private static int uncheckGroup(int widgetRow, int button, int groupRow) throws Exception {
		Activity detail = openSettings(widgetRow);
		detail.findViewById(button).performClick();
		Intent pick = shadowOf(detail).getNextStartedActivity();
		Activity groups = Robolectric.buildActivity(StartApp.activityClass(pick), pick).setup().get();
		ListView list = (ListView) groups.findViewById(R.id.selectList);
		list.performItemClick(null, groupRow, 0);
		groups.findViewById(R.id.ok_button).performClick();
		// Robolectric does not deliver the picker's result by itself, so the result code and
		// intent the picker set are handed to the settings screen before its OK is pressed.
		shadowOf(detail).receiveResult(pick, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());
		detail.findViewById(R.id.initWidgetOK).performClick();
		runServices();
		// Read from the picker's list after both screens are confirmed.
		return list.getCount();
	}

	@Test
	public void todoWidgetShowsOnlyTheGroupsChosenInItsSettings() throws Exception {
		TodoGroup work = new TodoGroup();
		work.setGroupName("Work");
		// Added before the widget is placed, so the group picker lists two rows.
		new TodoGroupDAO(new ContentDBHelper(app).getWritableDatabase()).insert(work);
		int id = place(Todo2x2.class);
		saveTodo("Buy milk");
		runServices();
		assertTrue(count(shown(id), UNDONE, 0, 1) > 0);

		assertEquals("no group, Work", 2, uncheckGroup(13, R.id.init_todogroup, 0));
		assertEquals("with no group unchecked only Work's todos are shown", 0, count(shown(id), UNDONE, 0, 1));
	}

	@Test
	public void monthWidgetShowsOnlyTheCalendarsChosenInItsSettings() throws Exception {
		ContentValues work = new ContentValues();
		work.put("name", "Work");
		work.put("displayName", "Work");
		work.put("color", 0xffe03030);
		work.put("access_level", 700);
		work.put("timezone", "UTC");
		// Inserted straight into the Calendars table, giving the picker three rows; row 1,
		// unchecked below, holds the plan's calendar.
		new jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper(app).getWritableDatabase()
				.insert("Calendars", null, work);
		int id = place(Monthly4x3.class);
		addPlan(day(0), null);
		runServices();
		assertTrue(count(shown(id), PLAN, 0, 1) > 0);

		assertEquals("a row to add one, the first run's calendar, Work", 3, uncheckGroup(0, R.id.init_calendargroup, 1));
		assertEquals("the plan's calendar unchecked", 0, count(shown(id), PLAN, 0, 1));
	}
}
