package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoDAO;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.ViewFlipper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27: the todo screens, reached from the month screen's footer as a user would. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TodoTest {
	private ActivityController<TodoListActivity> list;
	private TodoListActivity screen;
	private Intent started;

	@Before
	public void openTodoList() throws Exception {
		StartApp.host();
		EleNotePackageUtil.getEleNotePreference(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("user_permission_accept", true).putBoolean("first_settings", true)
				.putString("save_location", "local").putBoolean("stamp_frends_tutorial_showed", true).commit();
		Activity month = StartApp.follow(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		Activity page = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
		for (int slot = 1; slot <= 5; slot++) {
			View footer = page.findViewById(page.getResources().getIdentifier("ll_footer_" + slot, "id", page.getPackageName()));
			if ("To-Do".equals(((TextView) footer.findViewWithTag("word")).getText().toString())) {
				page.findViewById(page.getResources().getIdentifier("iv_footer_" + slot, "id", page.getPackageName())).performClick();
			}
		}
		Intent todo = shadowOf(month).getNextStartedActivityForResult().intent;
		list = Robolectric.buildActivity(TodoListActivity.class, todo).setup();
		screen = list.get();
		settle();
	}

	/** Lets the list filters' worker thread and the main looper finish. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(30);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Starts the screen that the activity started for a result. */
	private Activity open(Activity from) throws InterruptedException {
		started = shadowOf(from).getNextStartedActivityForResult().intent;
		Activity next = Robolectric.buildActivity(StartApp.activityClass(started), started).setup().get();
		settle();
		return next;
	}

	/** Hands the finished screen's result back to the list, which comes to the front again. */
	private void back(Activity done) throws InterruptedException {
		list.pause();
		shadowOf(screen).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		list.resume();
		settle();
	}

	private ListView shownList() {
		return (ListView) ((ViewFlipper) screen.findViewById(R.id.groupChangeFlipper)).getCurrentView();
	}

	private String shownTexts() {
		return String.join("|", StartApp.visibleTexts(shownList()));
	}

	/** A finger on the view: down, held for the given time, up. */
	static void touch(View view, long holdMillis) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		view.getRootView().dispatchTouchEvent(down);
		ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
		MotionEvent up = MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
		view.getRootView().dispatchTouchEvent(up);
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
	}

	private View row(String title) {
		ListView shown = shownList();
		for (int i = 0; i < shown.getChildCount(); i++) {
			if (StartApp.visibleTexts(shown.getChildAt(i)).contains(title)) {
				return shown.getChildAt(i);
			}
		}
		throw new AssertionError(title + " not shown: " + shownTexts());
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A finger down on the row opens its context menu (as a dialog); picks the entry with that text. */
	private void contextMenu(String title, String entry) {
		View row = row(title);
		int[] at = new int[2];
		row.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		row.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		shownList().showContextMenuForChild(row);
		ShadowLooper.idleMainLooper();
		ListView items = dialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getAdapter().getItem(i).toString().equals(entry)) {
				items.performItemClick(items.getChildAt(i), i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(entry + " not in the menu");
	}

	private Activity addTodo(String title) throws InterruptedException {
		screen.findViewById(R.id.AddButton).performClick();
		Activity edit = open(screen);
		((EditText) edit.findViewById(R.id.title_edit)).setText(title);
		return edit;
	}

	private void save(Activity edit) throws InterruptedException {
		edit.findViewById(R.id.save).performClick();
		assertTrue(edit.isFinishing());
		back(edit);
	}

	private static TodoData stored(int rowId) {
		SQLiteDatabase db = new ContentDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		TodoData data = new TodoDAO(db, RuntimeEnvironment.getApplication()).findById(rowId);
		db.close();
		return data;
	}

	@Test
	public void addingATodoShowsItInTheList() throws Exception {
		Activity edit = addTodo("Buy milk");
		((android.widget.RatingBar) edit.findViewById(R.id.priority_rating)).setRating(2);
		save(edit);
		assertTrue(shownTexts(), shownTexts().contains("Buy milk"));
		int rowId = Integer.parseInt(shadowOf(edit).getResultIntent().getStringArrayExtra("eventID")[0]);
		assertEquals(2f, stored(rowId).getPriority(), 0f);
	}

	@Test
	public void checkingOffSortingAndHidingDoneTodos() throws Exception {
		Activity edit = addTodo("Pay rent");
		((android.widget.RatingBar) edit.findViewById(R.id.priority_rating)).setRating(1);
		save(edit);
		edit = addTodo("Call home");
		((android.widget.RatingBar) edit.findViewById(R.id.priority_rating)).setRating(3);
		save(edit);

		assertTrue("by priority, as last sorted", shownTexts().indexOf("Pay rent") < shownTexts().indexOf("Call home"));
		screen.findViewById(R.id.priority_sort).performClick();
		settle();
		assertTrue("pressing the key again reverses", shownTexts().indexOf("Call home") < shownTexts().indexOf("Pay rent"));

		contextMenu("Pay rent", screen.getString(R.string.menu_complete));
		TodoData done = (TodoData) ((jp.co.velbemex.android.elenote.contents.adapter.NormalAdapter) shownList().getAdapter()).getItems()
				.stream().filter(d -> ((TodoData) d).getTitle().equals("Pay rent")).findFirst().get();
		assertEquals(1, stored(done.getRowid()).getStatus());

		PreferenceManager.getDefaultSharedPreferences(screen).edit().putBoolean("show_compTask", false).commit();
		list.pause().resume();
		settle();
		assertFalse("done todos hidden", shownTexts().contains("Pay rent"));
		assertTrue(shownTexts().contains("Call home"));
	}

	@Test
	public void editingAndDeletingATodo() throws Exception {
		save(addTodo("Draft letter"));
		touch(row("Draft letter"), 10);
		Activity edit = open(screen);
		assertEquals("Draft letter", ((EditText) edit.findViewById(R.id.title_edit)).getText().toString());
		((EditText) edit.findViewById(R.id.title_edit)).setText("Send letter");
		save(edit);
		assertTrue(shownTexts(), shownTexts().contains("Send letter"));

		touch(row("Send letter"), 10);
		edit = open(screen);
		edit.findViewById(R.id.delete).performClick();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(edit.isFinishing());
		back(edit);
		assertFalse(shownTexts(), shownTexts().contains("Send letter"));
	}

	@Test
	public void aNewGroupFromTheSpinnerGetsItsOwnPage() throws Exception {
		Spinner groups = (Spinner) screen.findViewById(R.id.group_spinner);
		groups.setSelection(0);
		ShadowLooper.idleMainLooper();
		AlertDialog create = dialog();
		assertNotNull(create);
		EditText name = findEdit(create.getWindow().getDecorView());
		name.setText("Work");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Work", ((jp.co.velbemex.android.elenote.contents.container.TodoGroup) groups.getSelectedItem()).getGroupName());

		Activity edit = addTodo("Plan sprint");
		Spinner editGroups = (Spinner) edit.findViewById(R.id.group_spinner);
		assertEquals("Work", ((jp.co.velbemex.android.elenote.contents.container.TodoGroup) editGroups.getSelectedItem()).getGroupName());
		save(edit);
		assertTrue(shownTexts(), shownTexts().contains("Plan sprint"));
		groups.setSelection(1);
		settle();
		assertFalse("not in No group", shownTexts().contains("Plan sprint"));
	}

	private static EditText findEdit(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void anAlarmOnADeadlinePostsANotification() throws Exception {
		Activity edit = addTodo("Dentist");
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		edit.findViewById(R.id.contractDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		edit.findViewById(R.id.alarmTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("09:30", ((TextView) edit.findViewById(R.id.alarmTime)).getText().toString());
		save(edit);

		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull("the save re-armed the todo alarms", alarm);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(tomorrow.get(Calendar.DATE), at.get(Calendar.DATE));
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		ShadowLooper.idleMainLooper();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification posted = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("TODO[Dentist]", posted.tickerText.toString());
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(TodoEditActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void theSettingsRowsChangeWhatTheListShows() throws Exception {
		shadowOf(screen).clickMenuItem(3);
		Activity prefs = open(screen);
		ListView rows = (ListView) prefs.findViewById(R.id.prefList);
		assertFalse("sync rows wait for an account", rows.getAdapter().isEnabled(1));
		rows.performItemClick(rows.getChildAt(5), 5, 5);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("show_compTask", true));
		rows.performItemClick(rows.getChildAt(7), 7, 7);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("show_allGroup", true));

		rows.performItemClick(rows.getChildAt(6), 6, 6);
		Activity views = Robolectric.buildActivity(SelectTodoViewActivity.class, shadowOf(prefs).getNextStartedActivityForResult().intent).setup().get();
		ListView viewList = (ListView) views.findViewById(R.id.selectList);
		assertTrue(viewList.getCount() > 0);
		viewList.performItemClick(viewList.getChildAt(0), 0, 0);
		views.findViewById(R.id.ok_button).performClick();
		assertTrue(views.isFinishing());
		SQLiteDatabase db = new jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper(views).getReadableDatabase();
		android.database.Cursor c = db.query("CalendarViews", new String[] {"isVisibleTodo"}, null, null, null, null, "_id");
		c.moveToFirst();
		int shown = c.getInt(0);
		c.close();
		db.close();
		assertEquals("the first view's todo display was switched", 0, shown);
	}

	@Test
	public void thePickerReturnsTheCheckedTodos() throws Exception {
		save(addTodo("Book hotel"));
		Intent pick = new Intent("jp.co.velbemex.android.intent.action.GET_CONTENT")
				.setType("jp.co.velbemex.android.contents.cursor.item/todo").putExtra("infoSize", 0);
		Activity picker = Robolectric.buildActivity(StartApp.activityClass(pick), pick).setup().get();
		settle();
		assertEquals(CalledTodoListActivity.class, picker.getClass());
		ListView shown = (ListView) ((ViewFlipper) picker.findViewById(R.id.groupChangeFlipper)).getCurrentView();
		touch(shown.getChildAt(0), 10);
		picker.findViewById(R.id.register).performClick();
		assertTrue(picker.isFinishing());
		String[] uris = shadowOf(picker).getResultIntent().getStringArrayExtra("retUri");
		assertEquals(1, uris.length);
		assertTrue(uris[0], uris[0].startsWith("content://jp.co.velbemex.android.elenote.contents/todo/"));
		assertEquals("Book hotel", shadowOf(picker).getResultIntent().getStringArrayExtra("retTitle")[0]);
	}
}
