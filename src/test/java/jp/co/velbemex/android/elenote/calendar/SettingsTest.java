/*
 * Tests the settings screens reached from the calendar's drawer menu and what they change on the
 * calendar: calendar views, groups, preset time, save location, per-design display settings, the
 * day long-press menu, holiday loading, and a view picked for another app's group. Robolectric
 * records a startActivity call but never runs it. So launch(), row() and click() build the next
 * started activity from its intent, and back() hands a finished screen's result to its caller;
 * each of them idles the paused main looper so posted work runs first. month holds the calendar
 * host. It is set up before each test, replaced whenever a test restarts the calendar, and serves
 * as the context for preference and database checks.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.app.TimePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.Set;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.LabelView;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18: the settings, reached from the calendar screen's menu, and their effect on the calendar. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {
	/** The drawer rows of the calendar page that these tests use. */
	private static final int CHANGE_VIEW = 3, APP_SETTING = 14;
	/**
	 * The calendar host activity; each calendar page is read as its ActivityGroup's current child.
	 */
	private Activity month;

	@Before
	public void openMonth() throws Exception {
		StartApp.host();
		month = StartApp.setUpCalendar();
	}

	static Activity launch(Intent intent) {
		// activityClass resolves the class the intent targets, and setup() runs create, start and
		// resume before the looper is idled.
		Activity activity = Robolectric.buildActivity(StartApp.activityClass(intent), intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Picks the drawer menu's row on the calendar page. */
	private void menu(int row) {
		StartApp.drawerMenu(month, row);
	}

	/** The settings screen, from the calendar's menu. */
	private Activity settings() {
		return launch(StartApp.drawerMenu(month, APP_SETTING));
	}

	/** Taps the list row and returns the screen it started, if any. */
	static Activity row(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// getChildAt counts laid-out children, so the position matches the child only while the
		// list is scrolled to its top. Tests that reach lower rows scroll first and subtract
		// getFirstVisiblePosition.
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Null when the row opened no screen, as for rows that only show a dialog.
		return next == null ? null : launch(next);
	}

	static Activity click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? null : launch(next);
	}

	/** Hands the finished screen's result back to the screen that started it. */
	static void back(Activity caller, Activity finished) {
		// Fails unless the screen has finished. receiveResult keys the result to the finished
		// screen's own intent and delivers its result code and intent to the caller.
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Presses OK on the latest AlertDialog, so it must come right after the action that showed the
	 * dialog to be confirmed.
	 */
	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String viewName(int id) {
		// Reads the name straight from the view table and returns null when no row has the id,
		// which the deletion check relies on.
		SQLiteDatabase db = new ContentDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		Cursor c = db.rawQuery("select calendar_name from CalendarViews where _id=?", new String[] {"" + id});
		String name = c.moveToNext() ? c.getString(0) : null;
		c.close();
		return name;
	}

	@Test
	public void addEditAndDeleteACalendarView() {
		Activity views = row(settings(), R.id.pref_list, 0);
		assertEquals(SettingCalendarViewActivity.class, views.getClass());
		ListView list = (ListView) views.findViewById(R.id.selectList);
		assertEquals("the add row and the one view", 2, list.getCount());

		// Row 0 is the add row, so this opens an empty editor.
		Activity edit = row(views, R.id.selectList, 0);
		// Completing with no name is checked through the toast it shows.
		edit.findViewById(R.id.completeButton).performClick();
		assertEquals(edit.getString(R.string.alert_no_edit_view_name), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.name_edit)).setText("Work");
		Activity groups = click(edit, R.id.groupSelectButton);
		row(groups, R.id.selectList, 1);
		groups.findViewById(R.id.ok_button).performClick();
		back(edit, groups);
		edit.findViewById(R.id.completeButton).performClick();
		back(views, edit);
		assertEquals(3, list.getCount());
		// The new view's id comes back as a long extra; -1 would mean the extra was missing.
		int id = (int) shadowOf(edit).getResultIntent().getLongExtra("view_id", -1);
		assertEquals("Work", viewName(id));

		// The calendar's "change view" steps to the new view.
		month = StartApp.calendarFromLauncher();
		// After the restart the old view is current, and one step of change view reaches the new
		// one.
		menu(CHANGE_VIEW);
		assertEquals(id, EleNotePackageUtil.getEleNotePreference(month).getInt("current_calendar_view", -1));

		// Row 2 is the new view: the add row, the first view, then this one.
		edit = row(views, R.id.selectList, 2);
		((EditText) edit.findViewById(R.id.name_edit)).setText("Office");
		edit.findViewById(R.id.completeButton).performClick();
		// The rename is checked in the table directly, without handing the result back.
		assertEquals("Office", viewName(id));

		// The view on screen can't be deleted; another can.
		edit = row(views, R.id.selectList, 2);
		// The new view is current after the earlier step, so deletion is refused with a toast.
		edit.findViewById(R.id.deleteButton).performClick();
		assertEquals(edit.getString(R.string.selected_view_not_deleteMsg), ShadowToast.getTextOfLatestToast());
		// With two views, stepping again moves the current view off the new one, so the next
		// delete goes through.
		menu(CHANGE_VIEW);
		edit.findViewById(R.id.deleteButton).performClick();
		confirm();
		back(views, edit);
		// Only the add row and the first view remain.
		assertEquals(2, list.getCount());
		assertEquals(null, viewName(id));
	}

	@Test
	public void presetTimeAndTimePickerApplyToANewPlan() {
		Activity settings = settings();
		// Row 6 shows a dialog rather than a screen, so the null it returns is ignored.
		row(settings, R.id.pref_list, 6);
		AlertDialog kind = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, kind.getListView().getCount()); // the app's own input, Android's picker
		// Position 1 is Android's picker, stored below as use_timepicker_default.
		kind.getListView().performItemClick(null, 1, 1);
		confirm();
		assertEquals("use_timepicker_default", EleNotePackageUtil.getEleNotePreference(month)
				.getString("use_timepicker_choice", null));

		row(settings, R.id.pref_list, 5);
		android.app.Dialog preset = ShadowDialog.getLatestDialog();
		// Clicking the view with this id in the preset dialog leaves a TimePickerDialog as the
		// latest dialog.
		preset.findViewById(1002).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		preset.findViewById(R.id.okButton).performClick();
		ShadowLooper.idleMainLooper();

		// The calendar page's "new event" button opens the plan at the preset time, with the AM/PM picker.
		Activity page = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
		page.findViewById(R.id.btn_edit).performClick();
		// The page's start is read from the host month activity, where the test finds it recorded.
		Activity plan = launch(shadowOf(month).getNextStartedActivity());
		assertEquals(CalendarNewPlanActivity.class, plan.getClass());
		String start = ((TextView) plan.findViewById(R.id.StartTimeButton)).getText().toString();
		// contains allows a leading zero or an AM/PM suffix around 9:30; the full text is the
		// failure message.
		assertTrue(start, start.contains("9:30"));
	}

	@Test
	public void changingTheSaveLocationRebuildsTheSettingsAndTheNewsRowStillToggles() {
		Activity settings = settings();
		// Row 2 opens the save-location screen.
		Activity location = row(settings, R.id.pref_list, 2);
		((RadioGroup) location.findViewById(R.id.save_loc_radio)).check(R.id.loc_google);
		location.findViewById(R.id.selectButton).performClick();
		back(settings, location);
		assertEquals("google", EleNotePackageUtil.getEleNotePreference(month).getString("save_location", null));
		ListView list = (ListView) settings.findViewById(R.id.pref_list);
		// Row 2's subtitle now comes from the google variant of the setting contents, which shows
		// the list was rebuilt.
		assertEquals(settings.getResources().getStringArray(R.array.calendarSettingContents_google)[2],
				((TextView) list.getChildAt(2).findViewById(R.id.text2)).getText().toString());

		// Scrolling to row 9 lays it out; its child index is 9 minus the first visible position.
		list.setSelection(9);
		ShadowLooper.idleMainLooper();
		View news = list.getChildAt(9 - list.getFirstVisiblePosition());
		boolean shown = ((CheckBox) news.findViewById(R.id.prefCheckBox)).isChecked();
		list.performItemClick(news, 9, 9);
		ShadowLooper.idleMainLooper();
		// The row is looked up again because the click may have rebuilt the list's children.
		news = list.getChildAt(9 - list.getFirstVisiblePosition());
		// The default equals the old state, so a key that was never written fails the check.
		assertEquals(!shown, EleNotePackageUtil.getEleNotePreference(month).getBoolean("is_news_dialog_show", shown));
		assertEquals("the row shows the new state", !shown, ((CheckBox) news.findViewById(R.id.prefCheckBox)).isChecked());
	}

	/** The groups the calendar page's "new event" screen offers. */
	private List<String> groupsOfANewPlan() {
		Activity page = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
		page.findViewById(R.id.btn_edit).performClick();
		// The start is read from the host month activity; each call opens a fresh plan form.
		Spinner spinner = (Spinner) launch(shadowOf(month).getNextStartedActivity()).findViewById(R.id.CalendarGroupSpinner);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			// Spinner items are taken to be Strings; any other item type would throw
			// ClassCastException.
			names.add((String) spinner.getItemAtPosition(i));
		}
		return names;
	}

	@Test
	public void addAColouredGroupToTheViewThenDeleteIt() {
		Activity groups = row(settings(), R.id.pref_list, 1);
		assertEquals(SettingCalendarGroupActivity.class, groups.getClass());
		ListView list = (ListView) groups.findViewById(R.id.selectList);
		// The add row and one group.
		assertEquals(2, list.getCount());

		Activity edit = row(groups, R.id.selectList, 0);
		edit.findViewById(R.id.saveButton).performClick();
		assertEquals(edit.getString(R.string.group_no_name_alert), ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.groupName)).setText("Family");
		edit.findViewById(R.id.colorButton).performClick();
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView colours = (ListView) picker.findViewById(R.id.colorList);
		// The colour list's position 2; the expected colour is entry 2 of local_event_colors.
		colours.performItemClick(null, 2, 2);
		confirm();
		int red = edit.getResources().getIntArray(R.array.local_event_colors)[2];
		// Saving a named group opens the screen that registers it to calendar views. Its OK leaves
		// the editor finishing, which back() checks.
		Activity views = click(edit, R.id.saveButton);
		assertEquals(RegistrationToCalendarVIewActivity.class, views.getClass());
		views.findViewById(R.id.okButton).performClick();
		back(groups, edit);
		assertEquals(3, list.getCount());
		assertEquals(red, shadowOf(edit).getResultIntent().getIntExtra("color", 0));
		// The new group must be offered by the plan form on the calendar page.
		assertTrue(groupsOfANewPlan().contains("Family"));

		// Row 2 is the new group, after the add row and the first group.
		edit = row(groups, R.id.selectList, 2);
		edit.findViewById(R.id.deleteButton).performClick();
		confirm();
		back(groups, edit);
		assertEquals(2, list.getCount());
		assertTrue(!groupsOfANewPlan().contains("Family"));
	}

	/** The background colours of the day cells' selectors on the view. */
	static List<Integer> cellColours(View view) {
		List<Integer> colours = new ArrayList<Integer>();
		// Walks the tree depth-first and records each selector's plain colour background. A
		// selector that is itself a ViewGroup is still searched below.
		if (view.getId() == R.id.selector && view.getBackground() instanceof ColorDrawable) {
			colours.add(((ColorDrawable) view.getBackground()).getColor());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				colours.addAll(cellColours(((ViewGroup) view).getChildAt(i)));
			}
		}
		return colours;
	}

	@Test
	public void displaySettingsOfTheOwnDesignShowOnTheMonth() {
		Activity views = row(settings(), R.id.pref_list, 0);
		// Row 1 is the existing view.
		Activity edit = row(views, R.id.selectList, 1);
		// The custom design's own settings screen, per view type (1 month, 2 week, 3 day).
		edit.findViewById(R.id.weekly_viewapp_button).performClick();
		// getNextStartedActivity consumes the intent it returns, so each check reads the start
		// made by its own click.
		assertEquals(2, shadowOf(edit).getNextStartedActivity().getIntExtra("view_type", 0));
		edit.findViewById(R.id.daily_viewapp_button).performClick();
		assertEquals(3, shadowOf(edit).getNextStartedActivity().getIntExtra("view_type", 0));

		// The month shows this app's own design, its display set: weeks from Monday, Sundays in the second swatch.
		edit.findViewById(R.id.monthly_select_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Activity display = click(edit, R.id.monthly_viewapp_button);
		assertEquals(ViewAppPreferenceActivity.class, display.getClass());
		// Row 0 of the display list is the week start, and position 1 of its dialog is Monday.
		row(display, R.id.appSettingList, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// Row 1 opens the weekday colours, whose first row opens the colour picker.
		Activity weekColours = row(display, R.id.appSettingList, 1);
		Activity picker = row(weekColours, android.R.id.list, 0);
		picker.findViewById(R.id.Color02).performClick();
		picker.findViewById(R.id.Ok).performClick();
		back(weekColours, picker);
		// The picked colour, returned as argb, is what the month's Sunday cells must show.
		int sunday = shadowOf(picker).getResultIntent().getIntExtra("argb", 0);
		// finish() is called because back() requires the screen to be finishing.
		weekColours.finish();
		back(display, weekColours);
		// Saves these display settings as the design's default, as the toast confirms.
		display.findViewById(R.id.toDefaultButton).performClick();
		assertEquals("Saved as the default settings.", ShadowToast.getTextOfLatestToast());
		display.findViewById(R.id.CompleteButton).performClick();
		back(edit, display);
		edit.findViewById(R.id.completeButton).performClick();

		month = StartApp.calendarFromLauncher();
		Activity page = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
		assertEquals(MonthlyCalendarActivity.class, page.getClass());
		ImageView first = (ImageView) ((ViewGroup) page.findViewById(R.id.cm_header_week)).getChildAt(0);
		// The first header image is checked by the resource it was created from.
		assertEquals(R.drawable.cm_header_week_01, shadowOf(first.getDrawable()).getCreatedFromResId());
		// The picked colour must be the background of some day cell's selector.
		assertTrue(cellColours(page.getWindow().getDecorView()).contains(sunday));

		// They were made the default too: a new view of this design starts from them.
		edit = row(views, R.id.selectList, 0);
		((EditText) edit.findViewById(R.id.name_edit)).setText("Second");
		// The second view gets the same design and group, to see that it starts from the saved
		// default.
		edit.findViewById(R.id.monthly_select_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Activity groups = click(edit, R.id.groupSelectButton);
		row(groups, R.id.selectList, 1);
		groups.findViewById(R.id.ok_button).performClick();
		back(edit, groups);
		edit.findViewById(R.id.completeButton).performClick();
		int second = (int) shadowOf(edit).getResultIntent().getLongExtra("view_id", -1);
		// The next start; this design's own "change view" button.
		month = StartApp.calendarFromLauncher();
		((ActivityGroup) month).getLocalActivityManager().getCurrentActivity().findViewById(R.id.button_changeview).performClick();
		ShadowLooper.idleMainLooper();
		// The page's own change-view button, not the drawer, stepped to the new view. Its matching
		// first header image below shows it took the default.
		assertEquals(second, EleNotePackageUtil.getEleNotePreference(month).getInt("current_calendar_view", -1));
		page = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
		first = (ImageView) ((ViewGroup) page.findViewById(R.id.cm_header_week)).getChildAt(0);
		assertEquals(R.drawable.cm_header_week_01, shadowOf(first.getDrawable()).getCreatedFromResId());
	}

	/** Opens the own design's month display settings from the view editor and picks the week start. */
	private static Activity monthDisplayStartingOn(Activity edit, int startItem) {
		// Leaves the display screen open, so the caller decides whether to save it as the default
		// and when to complete it.
		edit.findViewById(R.id.monthly_select_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Activity display = click(edit, R.id.monthly_viewapp_button);
		row(display, R.id.appSettingList, 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, startItem, startItem);
		return display;
	}

	@Test
	public void aNewViewsOwnDisplaySettingsLeaveTheDefaultAlone() {
		Activity views = row(settings(), R.id.pref_list, 0);
		Activity edit = row(views, R.id.selectList, 1);
		Activity display = monthDisplayStartingOn(edit, 1);
		// Monday is saved as the default before this screen is completed.
		display.findViewById(R.id.toDefaultButton).performClick();
		display.findViewById(R.id.CompleteButton).performClick();
		back(edit, display);
		edit.findViewById(R.id.completeButton).performClick();

		// A new view of the design starts its own weeks from Sunday.
		edit = row(views, R.id.selectList, 0);
		display = monthDisplayStartingOn(edit, 0);
		// Completed without saving as the default, so Sunday stays with this view alone.
		display.findViewById(R.id.CompleteButton).performClick();
		back(edit, display);

		// The default still starts weeks from Monday.
		String uri = android.preference.PreferenceManager.getDefaultSharedPreferences(month)
				.getString("default_app_setting_uri_0", null);
		// The default settings live behind a content URI kept in the default shared preferences;
		// that row's start_week must still be Calendar.MONDAY.
		Cursor c = month.getContentResolver().query(android.net.Uri.parse(uri), null, null, null, null);
		assertTrue(c.moveToNext());
		assertEquals(Calendar.MONDAY, c.getInt(c.getColumnIndex("start_week")));
		c.close();
	}

	/** The markers of the days on the page (week number, rokuyo or the overflow icon). */
	private static List<ImageView> dayMarkers(View view) {
		// Collects every view with id eventCount, depth-first in child order, so the list follows
		// the grid's cells.
		List<ImageView> markers = new ArrayList<ImageView>();
		if (view.getId() == R.id.eventCount) {
			markers.add((ImageView) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			markers.addAll(dayMarkers(((ViewGroup) view).getChildAt(i)));
		}
		return markers;
	}

	@Test
	@Config(qualifiers = "ja")
	public void weekNumbersRokuyoAndTextSizeAppliedToAllViewsOfTheDesign() {
		// A second view of this app's design is on screen; the first view is set to the design and its display set for all.
		int second = CalendarScreens.useDefaultDesign();
		Activity views = row(settings(), R.id.pref_list, 0);
		Activity edit = row(views, R.id.selectList, 1);
		edit.findViewById(R.id.monthly_select_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Activity display = click(edit, R.id.monthly_viewapp_button);
		ListView list = (ListView) display.findViewById(R.id.appSettingList);
		// Rows 2 and 3 are scrolled into view before their check boxes are ticked; each child
		// index is the position minus the first visible position.
		for (int position : new int[] {2, 3}) {
			list.setSelection(position);
			ShadowLooper.idleMainLooper();
			((CheckBox) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.check)).setChecked(true);
		}
		row(display, R.id.appSettingList, 4);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 6, 6);
		// Applies these settings to every view of the design before the screen is cancelled.
		display.findViewById(R.id.toAllAppSettingButton).performClick();
		display.findViewById(R.id.CancelButton).performClick();
		// The day page's own settings (no week rows there): rokuyo, for all views too.
		edit.findViewById(R.id.daily_select_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// The day page's settings list is short, so its row 0 is reached below by child index
		// without scrolling.
		display = click(edit, R.id.daily_viewapp_button);
		((CheckBox) ((ListView) display.findViewById(R.id.appSettingList)).getChildAt(0).findViewById(R.id.check)).setChecked(true);
		display.findViewById(R.id.toAllAppSettingButton).performClick();
		display.findViewById(R.id.CancelButton).performClick();
		edit.findViewById(R.id.completeButton).performClick();

		// The second view, on 3 June 2019 (inside the rokuyo table), with a plan that day.
		Calendar day = CalendarScreens.today();
		day.set(2019, Calendar.JUNE, 3);
		CalendarScreens.addPlan("Dentist", day);
		Intent launcher = month.getPackageManager().getLaunchIntentForPackage(month.getPackageName());
		// The launcher screen starts the calendar. Its intent is taken and given a selected day
		// before the calendar is started from it.
		Intent calendar = shadowOf(launch(launcher)).getNextStartedActivity();
		// Date.UTC counts years from 1900, so 119 names the same year as above; the extra is that
		// day's UTC midnight in milliseconds.
		calendar.putExtra("selectDate", Date.UTC(119, Calendar.JUNE, 3, 0, 0, 0));
		month = CalendarScreens.start(calendar);
		assertEquals(second, EleNotePackageUtil.getEleNotePreference(month).getInt("current_calendar_view", -1));
		Activity page = CalendarScreens.page(month);
		// Mondays carry their week's number, one mark each; the other days the rokuyo, six marks in turn.
		List<ImageView> markers = dayMarkers(page.getWindow().getDecorView()).subList(0, 42);
		Set<Bitmap> weeks = new HashSet<Bitmap>(), rokuyo = new HashSet<Bitmap>();
		// Cells 1, 8, 15, 22, 29 and 36, column 1 of each row, are the Mondays; the other 36 cells
		// go to the rokuyo set.
		for (int cell = 0; cell < markers.size(); cell++) {
			(cell % 7 == 1 ? weeks : rokuyo).add(((BitmapDrawable) markers.get(cell).getDrawable()).getBitmap());
		}
		assertEquals(6, weeks.size());
		assertEquals(6, rokuyo.size());
		// No bitmap may serve both as a week number and as a rokuyo mark.
		weeks.retainAll(rokuyo);
		assertTrue(weeks.isEmpty());
		// The plan's label in the chosen text size.
		assertEquals(14 * month.getResources().getDisplayMetrics().scaledDensity, labelTextSize(page.getWindow().getDecorView(), "Dentist"), 0.5f);

		// A tap on 4 June (a Tuesday) opens its day page, the day's rokuyo above its header.
		View selector = page.getWindow().getDecorView().findViewWithTag("" + Date.UTC(119, Calendar.JUNE, 4, 0, 0, 0)).findViewById(R.id.selector);
		// Day tiles are tagged with their UTC midnight as a decimal string. The tile's selector
		// takes the touches: a down then an up at (5, 5) make a tap, and recycle returns each
		// event to the pool.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent event = MotionEvent.obtain(0, 0, action, 5, 5, 0);
			selector.dispatchTouchEvent(event);
			event.recycle();
		}
		Activity dayPage = CalendarScreens.page(CalendarScreens.start(shadowOf(month).getNextStartedActivity()));
		assertTrue(((ImageView) dayPage.getWindow().getDecorView().findViewById(R.id.eventCount)).getDrawable() instanceof BitmapDrawable);
	}

	/** The text size of the plan label with the text, 0 if none shows. */
	private static float labelTextSize(View view, String text) {
		// Reads the label's private text and paint by reflection. The size is in pixels and is
		// compared with 14 sp times scaledDensity, within 0.5.
		if (view instanceof LabelView && text.equals(ReflectionHelpers.getField(view, "mText"))) {
			return ((Paint) ReflectionHelpers.getField(view, "mTextPaint")).getTextSize();
		}
		float size = 0;
		// The size == 0 condition stops the search at the first label found.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount() && size == 0; i++) {
			size = labelTextSize(((ViewGroup) view).getChildAt(i), text);
		}
		return size;
	}

	/** The month page of this app's own design, its day tiles tagged with their times. */
	private Activity ownDesignMonth() {
		SQLiteDatabase db = new ContentDBHelper(month).getWritableDatabase();
		// There is no where clause, so every view's month design becomes this app's own; the
		// calendar is then restarted so the change is loaded.
		db.execSQL("update CalendarViews set monthly_view_package=?", new Object[] {month.getPackageName()});
		db.close();
		month = StartApp.calendarFromLauncher();
		return ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
	}

	/** The day tile of this month's first weekday from the given day on, today aside (it shows as today). */
	private static ViewGroup weekdayTile(View view, int from) {
		// Only tags made of digits are tile times. They are read in UTC because the tags are UTC
		// midnights, while the current month and today come from the default zone.
		if (view.getTag() instanceof String && ((String) view.getTag()).matches("\\d+")) {
			Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			day.setTimeInMillis(Long.parseLong((String) view.getTag()));
			int weekDay = day.get(Calendar.DAY_OF_WEEK);
			// With from 8, the first weekday tile of this month dated the 8th or later, other than
			// today, is returned; the search gives null when none exists.
			return day.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH) && day.get(Calendar.DAY_OF_MONTH) >= from
					&& day.get(Calendar.DAY_OF_MONTH) != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
					&& weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY ? (ViewGroup) view : null;
		}
		// Depth-first, so the first matching tile in child order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ViewGroup tile = weekdayTile(((ViewGroup) view).getChildAt(i), from);
			if (tile != null) {
				return tile;
			}
		}
		return null;
	}

	/** Long-presses the tile and picks the row of the day menu. */
	private static void dayMenu(ViewGroup tile, int row) {
		tile.findViewById(R.id.selector).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The day menu's list is the first child of the dialog's custom panel.
		ListView list = (ListView) ((ViewGroup) menu.findViewById(android.R.id.custom)).getChildAt(0);
		list.performItemClick(null, row, row);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void longPressADayToColourItOrMakeItAHoliday() {
		Activity page = ownDesignMonth();
		ViewGroup tile = weekdayTile(page.getWindow().getDecorView(), 8);
		String time = (String) tile.getTag();
		// Row 1 of the day menu opens the colour picker.
		dayMenu(tile, 1);
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((ListView) picker.findViewById(R.id.colorList)).performItemClick(null, 2, 2);
		confirm();
		// The picker's position 2 is expected to give entry 1 of date_frame_colors.
		int colour = month.getResources().getIntArray(R.array.date_frame_colors)[1];
		// The page is fetched again since its tiles may be redrawn; the unchanged tag shows it is
		// the same day.
		page = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
		tile = weekdayTile(page.getWindow().getDecorView(), 8);
		assertEquals(time, tile.getTag());
		assertEquals(colour, ((ColorDrawable) tile.findViewById(R.id.selector).getBackground()).getColor());

		// A later weekday becomes a holiday: it opens on "Not a holiday", so "Holiday" is picked.
		dayMenu(weekdayTile(page.getWindow().getDecorView(), 18), 0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// Confirms the Holiday choice made from row 0 of the day menu. The day is the first
		// weekday from the 18th, a different day from the coloured one.
		confirm();
		page = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
		tile = weekdayTile(page.getWindow().getDecorView(), 18);
		assertEquals("a holiday gets the day-off tile", R.drawable.cm_dayoff,
				shadowOf(tile.getBackground()).getCreatedFromResId());
	}

	/** A month's place in time, for stepping between months. */
	private static int monthIndex(Calendar day) {
		// Counts months from year 0: December of year y is y × 12 + 11 and the next January y × 12
		// + 12, one apart.
		return day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH);
	}

	/** The table's holiday on a weekday (not today) whose month is nearest to this one. */
	private static Calendar nearestWeekdayHoliday() {
		int thisMonth = monthIndex(Calendar.getInstance());
		SQLiteDatabase db = new ContentDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// Dates are stored as milliseconds and read in ascending order.
		Cursor c = db.rawQuery("select date from HolidayTable order by date", null);
		Calendar nearest = null;
		while (c.moveToNext()) {
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(c.getLong(0));
			int weekDay = day.get(Calendar.DAY_OF_WEEK);
			// The strict < keeps the earliest of holidays that are equally far away. The method
			// returns null when no weekday holiday other than today exists.
			if (weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY && !DateUtils.isToday(day.getTimeInMillis())
					&& (nearest == null || Math.abs(monthIndex(day) - thisMonth) < Math.abs(monthIndex(nearest) - thisMonth))) {
				nearest = day;
			}
		}
		c.close();
		db.close();
		return nearest;
	}

	/** Swipes the month page: right to left for the next month, left to right for the previous one. */
	private void swipeMonth(boolean next) {
		View grid = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity().findViewById(R.id.CalendarView);
		int[] at = new int[2];
		grid.getLocationInWindow(at);
		// Half way down the grid, in window coordinates.
		float y = at[1] + grid.getHeight() / 2f;
		// Clear of the left edge, where a drag opens the drawer menu.
		float right = at[0] + grid.getWidth() - 10, left = at[0] + 40;
		// For the next month the gesture goes down 10 px inside the right edge, moves through the
		// middle and lifts 40 px inside the left edge; the previous month runs the other way.
		float[] xs = {next ? right : left, at[0] + grid.getWidth() / 2f, next ? left : right};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < 3; i++) {
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, actions[i], xs[i], y, 0);
			month.getWindow().getDecorView().dispatchTouchEvent(event);
			event.recycle();
			// Short idles follow the down and the move, and 1000 ms follows the up, so tasks the
			// gesture posts with a delay run before the next swipe.
			ShadowLooper.idleMainLooper(i == 2 ? 1000 : 10, TimeUnit.MILLISECONDS);
		}
	}

	@Test
	public void holidaysLoadedFromTheSettingsShowOnTheMonth() {
		// AsyncTask background work runs inline, so the holiday load finishes inside confirm().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity settings = settings();
		// Row 7 asks which holidays to load; spinner position 1 is chosen in the dialog's custom
		// panel before confirming.
		row(settings, R.id.pref_list, 7);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((Spinner) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setSelection(1);
		confirm();
		Calendar holiday = nearestWeekdayHoliday();
		assertTrue("the feed has a weekday holiday", holiday != null);

		// The next start, stepped to the holiday's month.
		month = StartApp.calendarFromLauncher();
		// One swipe per month toward the holiday's month, forward or back, until the indices
		// match.
		for (int shown = monthIndex(Calendar.getInstance()); shown != monthIndex(holiday); shown += shown < monthIndex(holiday) ? 1 : -1) {
			swipeMonth(shown < monthIndex(holiday));
		}
		Activity page = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
		// The flipper's current view is the month page on screen.
		View pageShown = ((android.widget.ViewFlipper) page.findViewById(R.id.vf_calendar)).getCurrentView();
		int red = month.getResources().getColor(R.color.date_panel_sunday_text);
		boolean found = false;
		// Each touchable's parent holds a date number. The holiday counts as shown when its number
		// is drawn in the Sunday text colour.
		for (View number : pageShown.getTouchables()) {
			TextView date = (TextView) ((View) number.getParent()).findViewById(R.id.tv_date_number);
			found |= date != null && date.getText().toString().equals("" + holiday.get(Calendar.DAY_OF_MONTH))
					&& date.getCurrentTextColor() == red;
		}
		assertTrue("the holiday's date is red", found);
	}

	@Test
	public void anotherAppAddsAViewForItsGroupAndPicksIt() {
		// A companion app's group, as it would have registered it.
		SQLiteDatabase db = new ContentDBHelper(month).getWritableDatabase();
		ContentValues group = new ContentValues();
		group.put("name", "Job hunt");
		group.put("displayName", "Job hunt");
		group.put("color", 0xFF3A8E3A);
		group.put("access_level", 700);
		group.put("timezone", "UTC");
		// The group is written straight into the group table; insert returns the new row id, used
		// as the group's id below.
		int groupId = (int) db.insert("Calendars", null, group);
		db.close();

		// Starts the view picker directly, with the group's id and name as extras.
		Intent call = new Intent().setClassName(month.getPackageName(), SelectCalendarViewActivity.class.getName())
				.putExtra("ShukatsuGroup", "shukatsu").putExtra("_id", groupId).putExtra("displayName", "Job hunt");
		Activity select = launch(call);
		Activity edit = row(select, R.id.selectList, 0);
		// Since the caller gives the group, the editor hides its group button.
		assertEquals(View.GONE, edit.findViewById(R.id.groupSelectButton).getVisibility());
		((EditText) edit.findViewById(R.id.name_edit)).setText("Job view");
		edit.findViewById(R.id.completeButton).performClick();
		back(select, edit);
		int viewId = (int) shadowOf(edit).getResultIntent().getLongExtra("view_id", -1);

		// Row 2 is the view just made; picking it sets the caller's result.
		row(select, R.id.selectList, 2);
		assertEquals(viewId, shadowOf(select).getResultIntent().getIntExtra("calendar_id", -1));
		// The link table must hold exactly one row joining the new view and the group.
		assertEquals(1, DatabaseUtils.longForQuery(new ContentDBHelper(month).getReadableDatabase(),
				"select count(*) from CalendarsWithView where view_id=? and calendar_id=?", new String[] {"" + viewId, "" + groupId}));
	}

	@Test
	public void anUnreachableHolidayFeedLoadsNothingAndTheSettingsStay() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity settings = settings();
		row(settings, R.id.pref_list, 7);
		// The network is down: every request goes to a proxy that is not there.
		System.setProperty("http.nonProxyHosts", "");
		// setProperty returns the previous values, which are put back in finally even if confirm()
		// throws. The emptied exclusion list above keeps every host behind the proxy.
		String host = System.setProperty("http.proxyHost", "localhost");
		String port = System.setProperty("http.proxyPort", "9");
		try {
			confirm();
		} finally {
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", port);
			System.clearProperty("http.nonProxyHosts");
		}
		// After the failure the settings stay open, the progress dialog is dismissed and the
		// holiday table holds no rows.
		assertTrue(!settings.isFinishing());
		assertTrue("the progress dialog is gone", !ShadowDialog.getLatestDialog().isShowing());
		SQLiteDatabase db = new ContentDBHelper(month).getReadableDatabase();
		assertEquals(0, DatabaseUtils.longForQuery(db, "select count(*) from HolidayTable", null));
		db.close();
	}
}
