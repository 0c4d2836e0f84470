package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.adapter.NormalAdapter;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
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
	private TodoScreens todo;

	@Before
	public void openTodoList() throws Exception {
		todo = new TodoScreens();
	}

	@Test
	public void addingATodoShowsItInTheList() throws Exception {
		Activity edit = todo.addTodo("Buy milk");
		((RatingBar) edit.findViewById(R.id.priority_rating)).setRating(2);
		todo.save(edit);
		assertTrue(todo.shownTexts(), todo.shownTexts().contains("Buy milk"));
		// The save returns the new row id as the first string of eventID; stored then reads that
		// record back.
		int rowId = Integer.parseInt(shadowOf(edit).getResultIntent().getStringArrayExtra("eventID")[0]);
		// A rating of 2 is stored as priority 2.0, compared with no tolerance.
		assertEquals(2f, todo.stored(rowId).getPriority(), 0f);
		assertEquals("the drawer's row opens it too", TodoListActivity.class.getName(),
				new MonthMenus().drawer("To-Do").getComponent().getClassName());
	}

	@Test
	public void checkingOffSortingAndHidingDoneTodos() throws Exception {
		Activity edit = todo.addTodo("Pay rent");
		((RatingBar) edit.findViewById(R.id.priority_rating)).setRating(1);
		todo.save(edit);
		edit = todo.addTodo("Call home");
		((RatingBar) edit.findViewById(R.id.priority_rating)).setRating(3);
		todo.save(edit);

		// Priority 1 shows above priority 3, so the current sort is ascending.
		assertTrue("by priority, as last sorted", todo.shownTexts().indexOf("Pay rent") < todo.shownTexts().indexOf("Call home"));
		todo.screen.findViewById(R.id.priority_sort).performClick();
		todo.settle();
		assertTrue("pressing the key again reverses", todo.shownTexts().indexOf("Call home") < todo.shownTexts().indexOf("Pay rent"));

		todo.contextMenu("Pay rent", todo.screen.getString(R.string.menu_complete));
		TodoData done = (TodoData) ((NormalAdapter) todo.shownList().getAdapter()).getItems()
				.stream().filter(d -> ((TodoData) d).getTitle().equals("Pay rent")).findFirst().get();
		assertEquals(1, todo.stored(done.getRowid()).getStatus());

		Activity prefs = settings();
		clickRow(prefs, 5);
		todo.back(prefs);
		assertFalse("done todos hidden", todo.shownTexts().contains("Pay rent"));
		assertTrue(todo.shownTexts().contains("Call home"));
	}

	@Test
	public void editingAndDeletingATodo() throws Exception {
		todo.save(todo.addTodo("Draft letter"));
		todo.touch(todo.row("Draft letter"), 10);
		Activity edit = todo.open(todo.screen);
		assertEquals("Draft letter", ((EditText) edit.findViewById(R.id.title_edit)).getText().toString());
		((EditText) edit.findViewById(R.id.title_edit)).setText("Send letter");
		todo.save(edit);
		assertTrue(todo.shownTexts(), todo.shownTexts().contains("Send letter"));

		todo.touch(todo.row("Send letter"), 10);
		edit = todo.open(todo.screen);
		edit.findViewById(R.id.delete).performClick();
		todo.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(edit.isFinishing());
		todo.back(edit);
		assertFalse(todo.shownTexts(), todo.shownTexts().contains("Send letter"));
	}

	@Test
	public void aNewGroupFromTheSpinnerGetsItsOwnPage() throws Exception {
		Spinner groups = (Spinner) todo.screen.findViewById(R.id.group_spinner);
		// Position 0 opens the new-group dialog; after the positive button the new group is
		// selected in the spinner.
		groups.setSelection(0);
		ShadowLooper.idleMainLooper();
		AlertDialog create = todo.dialog();
		assertNotNull(create);
		EditText name = todo.findEdit(create.getWindow().getDecorView());
		name.setText("Work");
		create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Work", ((TodoGroup) groups.getSelectedItem()).getGroupName());

		Activity edit = todo.addTodo("Plan sprint");
		Spinner editGroups = (Spinner) edit.findViewById(R.id.group_spinner);
		assertEquals("Work", ((TodoGroup) editGroups.getSelectedItem()).getGroupName());
		todo.save(edit);
		assertTrue(todo.shownTexts(), todo.shownTexts().contains("Plan sprint"));
		// Position 1 is "No group", per the assertion message below.
		groups.setSelection(1);
		todo.settle();
		assertFalse("not in No group", todo.shownTexts().contains("Plan sprint"));
	}

	/** The deadline button's date picker: tomorrow. */
	private static Calendar deadlineTomorrow(Activity edit) {
		Calendar tomorrow = Calendar.getInstance();
		// Adding one DATE rolls over month and year ends, e.g. 31 December becomes 1 January of
		// the next year.
		tomorrow.add(Calendar.DATE, 1);
		edit.findViewById(R.id.contractDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH counts from 0, as DatePickerDialog.updateDate expects, so the value is
		// passed unchanged.
		date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return tomorrow;
	}

	@Test
	public void anAlarmOnADeadlinePostsANotification() throws Exception {
		Activity edit = todo.addTodo("Dentist");
		Calendar tomorrow = deadlineTomorrow(edit);
		edit.findViewById(R.id.alarmTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 9 and 30 give a 24-hour time, which is shown as "09:30".
		time.updateTime(9, 30);
		time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("09:30", ((TextView) edit.findViewById(R.id.alarmTime)).getText().toString());
		todo.save(edit);

		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull("the save re-armed the todo alarms", alarm);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		// Only the day of the month is compared for the date, together with the hour and minute.
		assertEquals(tomorrow.get(Calendar.DATE), at.get(Calendar.DATE));
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		// Fires the alarm by broadcasting the intent saved in its PendingIntent, as the alarm
		// service would.
		app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
		ShadowLooper.idleMainLooper();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		Notification posted = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("TODO[Dentist]", posted.tickerText.toString());
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(TodoEditActivity.class.getName(), tap.getComponent().getClassName());

		// A restart loses the alarms; the boot broadcast arms them again.
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// After the boot broadcast the alarm is armed again for the same trigger time.
		assertEquals(alarm.getTriggerAtMs(), alarms.getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void anAlarmSetToNoneArmsNothing() throws Exception {
		Activity edit = todo.addTodo("Someday");
		deadlineTomorrow(edit);
		edit.findViewById(R.id.alarmTime).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(edit.getString(R.string.button_setting_none), ((TextView) edit.findViewById(R.id.alarmTime)).getText().toString());
		todo.save(edit);
		assertEquals(null, shadowOf((AlarmManager) edit.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
	}

	private Activity settings() throws Exception {
		shadowOf(todo.screen).clickMenuItem(3);
		return todo.open(todo.screen);
	}

	private static void clickRow(Activity prefs, int row) {
		ListView rows = (ListView) prefs.findViewById(R.id.prefList);
		rows.performItemClick(rows.getChildAt(row), row, row);
	}

	@Test
	public void theSettingsRowsChangeWhatTheScreensShow() throws Exception {
		todo.save(todo.addTodo("Gym"));
		Activity prefs = settings();
		// Row 1 stays disabled until an account is chosen.
		assertFalse("sync rows wait for an account", ((ListView) prefs.findViewById(R.id.prefList)).getAdapter().isEnabled(1));
		clickRow(prefs, 7);
		clickRow(prefs, 6);
		Activity views = Robolectric.buildActivity(SelectTodoViewActivity.class, shadowOf(prefs).getNextStartedActivityForResult().intent).setup().get();
		ListView viewList = (ListView) views.findViewById(R.id.selectList);
		viewList.performItemClick(viewList.getChildAt(0), 0, 0);
		views.findViewById(R.id.ok_button).performClick();
		assertTrue(views.isFinishing());
		todo.back(prefs);

		Spinner groups = (Spinner) todo.screen.findViewById(R.id.group_spinner);
		for (int i = 0; i < groups.getCount(); i++) {
			assertFalse("no All group", ((TodoGroup) groups.getItemAtPosition(i)).getGroupName().equals(todo.screen.getString(R.string.allGroupName)));
		}
		assertFalse("the view switched off shows no todos on its day page", StartApp.visibleTexts(todaysEvents()).contains("Gym"));
	}

	@Test
	public void thePickerReturnsTheCheckedTodos() throws Exception {
		todo.save(todo.addTodo("Book hotel"));
		Intent pick = new Intent("jp.co.velbemex.android.intent.action.GET_CONTENT")
				.setType("jp.co.velbemex.android.contents.cursor.item/todo").putExtra("infoSize", 0);
		Activity picker = Robolectric.buildActivity(StartApp.activityClass(pick), pick).setup().get();
		todo.settle();
		assertEquals(CalledTodoListActivity.class, picker.getClass());
		ListView shown = (ListView) ((ViewFlipper) picker.findViewById(R.id.groupChangeFlipper)).getCurrentView();
		// Touching the first row checks "Book hotel".
		todo.touch(shown.getChildAt(0), 10);
		// A todo made from the picker comes back checked.
		picker.findViewById(R.id.AddButton).performClick();
		Intent add = shadowOf(picker).getNextStartedActivityForResult().intent;
		Activity edit = Robolectric.buildActivity(TodoEditActivity.class, add).setup().get();
		((EditText) edit.findViewById(R.id.title_edit)).setText("Pack bags");
		edit.findViewById(R.id.save).performClick();
		shadowOf(picker).receiveResult(add, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		todo.settle();
		picker.findViewById(R.id.register).performClick();
		assertTrue(picker.isFinishing());
		String[] uris = shadowOf(picker).getResultIntent().getStringArrayExtra("retUri");
		assertEquals(2, uris.length);
		assertTrue(uris[0], uris[0].startsWith("content://jp.co.velbemex.android.elenote.contents/todo/"));
		assertEquals(java.util.Arrays.asList("Book hotel", "Pack bags"),
				java.util.Arrays.asList(shadowOf(picker).getResultIntent().getStringArrayExtra("retTitle")));
	}

	/** Today's day screen, as a widget opens it; its page's event list. */
	private ListView todaysEvents() throws Exception {
		// Drains activities started so far, so later checks see only new starts.
		while (shadowOf(todo.screen).getNextStartedActivity() != null) {
			// the screens started so far
		}
		// The launch intent with widget_call_act 3 opens the day screen; its page is the current
		// child of that ActivityGroup.
		Activity day = StartApp.follow(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("widget_call_act", 3));
		Activity page = ((ActivityGroup) day).getLocalActivityManager().getCurrentActivity();
		todo.settle();
		return (ListView) page.findViewById(R.id.lv_event);
	}

	@Test
	public void aTodoShowsOnItsDayPageAndOpensFromThere() throws Exception {
		todo.save(todo.addTodo("Dentist"));
		ListView events = todaysEvents();
		assertTrue(StartApp.visibleTexts(events).toString(), StartApp.visibleTexts(events).contains("Dentist"));
		events.performItemClick(events.getChildAt(0), 0, 0);
		Activity day = (Activity) events.getContext();
		Intent view = shadowOf(day).getNextStartedActivity();
		// As the platform does on a start: the type comes from the content provider of the data.
		view.setDataAndType(view.getData(), view.resolveType(day.getContentResolver()));
		assertEquals(TodoEditActivity.class, StartApp.activityClass(view));
		Activity edit = Robolectric.buildActivity(TodoEditActivity.class, view).setup().get();
		assertEquals("Dentist", ((EditText) edit.findViewById(R.id.title_edit)).getText().toString());

		clickRow(settings(), 4);
		assertFalse("deadlines off", StartApp.visibleTexts(todaysEvents()).contains("Dentist"));
	}
}
