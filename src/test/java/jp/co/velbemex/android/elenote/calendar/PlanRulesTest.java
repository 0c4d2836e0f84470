/*
 * Robolectric tests of the rows and rules the plan screens write, and of which alarm the alarm
 * receiver schedules next. Some tests use the screens through PlanScreens and then read columns
 * straight from the app's events provider or the platform calendar provider. The two alarm tests
 * skip the screens: they insert a series row, set its _sync_id to its own _id, send the alarm
 * broadcast, and read the next alarm scheduled on the alarm manager. Because column sorts by _id,
 * its lists come back in insertion order.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static jp.co.velbemex.android.elenote.calendar.PlanScreens.choose;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.click;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.newPlanForm;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.open;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.save;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.settle;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the plan jobs rest on: repeat rules and UNTIL, exception rows, reminder minutes, calendars. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlanRulesTest {
	/**
	 * The app's own events table, where plans go when the store is "local".
	 */
	private static final Uri LOCAL_EVENTS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/events");

	/**
	 * Queries one column with an optional where clause and no selection arguments, ordered by _id,
	 * and returns every value as a string; the cursor is closed before returning.
	 */
	private static List<String> column(Uri uri, String name, String where) {
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {name},
				where, null, "_id");
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(0));
		}
		cursor.close();
		return values;
	}

	/**
	 * Today at the current time of day, moved to the given day of the current month.
	 */
	private static Calendar day(int dayOfMonth) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		return day;
	}

	@Test
	public void eachRepeatChoiceBuildsItsRule() throws Exception {
		PlanScreens app = PlanScreens.start("local");
		// Spinner positions 1 to 4 are saved as four plans; the assertion expects daily, weekly,
		// monthly and yearly rules in that order.
		for (int choice = 1; choice <= 4; choice++) {
			Activity form = newPlanForm(app.day(15));
			((Spinner) form.findViewById(R.id.RepeatSpinner)).setSelection(choice);
			save(form, "Plan " + choice, "");
		}
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 indexes the array; a Wednesday
		// 15th gives 4 - 1 = 3, which is "WE".
		String weekday = new String[] {"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[day(15).get(Calendar.DAY_OF_WEEK) - 1];
		// The monthly rule takes BYMONTHDAY from the day the form was opened on; the daily and
		// yearly rules carry no BY part.
		assertEquals(Arrays.asList("FREQ=DAILY;WKST=SU", "FREQ=WEEKLY;WKST=SU;BYDAY=" + weekday,
				"FREQ=MONTHLY;WKST=SU;BYMONTHDAY=15", "FREQ=YEARLY;WKST=SU"), column(LOCAL_EVENTS, "rrule", null));
	}

	@Test
	public void deletingOccurrencesWritesAnExceptionRowAndAnUntil() throws Exception {
		PlanScreens app = PlanScreens.start("local");
		app.dailyPlan("Walk");
		Activity plan = view(app.day(16), "Walk");
		click(plan, R.id.DeleteButton);
		// Position 0 of the repeat dialog is "this occurrence"; choose also confirms any dialog
		// that follows.
		choose(0);
		// This one: a cancelled row of the series (same sync id) at the occurrence's start, local midnight.
		String series = column(LOCAL_EVENTS, "_id", "eventStatus=1").get(0);
		Calendar sixteenth = day(16);
		sixteenth.set(Calendar.HOUR_OF_DAY, 0);
		sixteenth.set(Calendar.MINUTE, 0);
		sixteenth.set(Calendar.SECOND, 0);
		sixteenth.set(Calendar.MILLISECOND, 0);
		// The exception row is linked to its series by a _sync_id equal to the series row's _id.
		assertEquals(Arrays.asList(series), column(LOCAL_EVENTS, "_sync_id", "eventStatus=2"));
		// originalInstanceTime must be midnight of the 16th in the default time zone, in epoch
		// milliseconds.
		assertEquals(Arrays.asList(String.valueOf(sixteenth.getTimeInMillis())),
				column(LOCAL_EVENTS, "originalInstanceTime", "eventStatus=2"));

		// This and following, from the 18th: the rule ends on the 17th.
		plan = view(app.day(18), "Walk");
		click(plan, R.id.DeleteButton);
		// Position 2 is "this and following", chosen here on the 18th.
		choose(2);
		String rule = column(LOCAL_EVENTS, "rrule", "eventStatus=1").get(0);
		// The expected UNTIL is the 17th of the current month in yyyyMMdd form; the rule is the
		// assertion message, so a failure shows it.
		String until = new java.text.SimpleDateFormat("yyyyMMdd").format(day(17).getTime());
		assertTrue(rule, rule.startsWith("FREQ=DAILY") && rule.contains("UNTIL=" + until));
	}

	@Test
	public void aReminderOutsideThePresetsSurvivesAnEdit() throws Exception {
		// With the "google" store, the saved reminder lands in the platform calendar provider's
		// reminders table, which this test then changes directly.
		PlanScreens app = PlanScreens.start("google");
		Activity form = newPlanForm(app.day(15));
		form.findViewById(R.id.AddAlarmImageButton).performClick();
		save(form, "Dentist", "");
		// The device's own calendar app sets the reminder to 90 minutes.
		Uri reminders = Uri.parse("content://com.android.calendar/reminders");
		ContentValues ninety = new ContentValues();
		ninety.put("minutes", 90);
		// The update has no selection, so it sets every reminder row; only the one made by the
		// form exists.
		RuntimeEnvironment.getApplication().getContentResolver().update(reminders, ninety, null, null);

		Activity plan = view(app.day(15), "Dentist");
		click(plan, R.id.EditButton);
		Activity edit = open(shadowOf(plan).getNextStartedActivity());
		save(edit, "Dentist at ten", "");
		assertTrue(edit.isFinishing());
		// After the edit is saved, the reminders table must still hold the single value 90.
		assertEquals(Arrays.asList("90"), column(reminders, "minutes", null));
	}

	@Test
	public void anEditFromOutsideOffersEveryWritableCalendar() throws Exception {
		// The device has a second Google account, so its calendar provider has two calendars.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(
				new Account("work@example.com", "com.google"));
		// The second account is added before the app starts, so the platform provider is expected
		// to hold two writable calendars.
		PlanScreens app = PlanScreens.start("google");
		save(newPlanForm(app.day(15)), "Dentist", "");
		String id = column(Uri.parse("content://com.android.calendar/events"), "_id", null).get(0);
		// The action is the package name plus ".calendar.action.EDIT", the MIME type selects the
		// store, and select_id names the event to edit.
		Intent edit = new Intent(RuntimeEnvironment.getApplication().getPackageName() + ".calendar.action.EDIT")
				.setType("jp.co.velbemex.android.calendar/CalendarGoogle").putExtra("select_id", id);
		Spinner calendars = (Spinner) open(edit).findViewById(R.id.CalendarGroupSpinner);
		// The calendar spinner must offer both calendars, not just the one the plan was saved in.
		assertEquals(2, calendars.getCount());
	}

	@Test
	public void aYearlyAlarmOnFebruary29SkipsToTheNextLeapYear() throws Exception {
		StartApp.host();
		Context context = RuntimeEnvironment.getApplication();
		// StartApp.host() runs without the launcher screens, so the store preference is written
		// directly to make the receiver read the local events table.
		EleNotePackageUtil.getEleNotePreference(context).edit().putString("save_location", "local").commit();
		Calendar leapDay = Calendar.getInstance();
		leapDay.set(2024, Calendar.FEBRUARY, 29, 10, 0, 0);
		leapDay.set(Calendar.MILLISECOND, 0);
		ContentValues series = new ContentValues();
		series.put("calendar_id", 1);
		series.put("title", "Birthday");
		series.put("dtstart", leapDay.getTimeInMillis());
		// dtend 0 with duration P3600S, one hour, is how these series rows state their length.
		series.put("dtend", 0);
		series.put("duration", "P3600S");
		series.put("rrule", "FREQ=YEARLY;WKST=SU");
		series.put("eventStatus", 1);
		series.put("allDay", 0);
		series.put("hasAlarm", 1);
		String id = context.getContentResolver().insert(LOCAL_EVENTS, series).getLastPathSegment();
		ContentValues sync = new ContentValues();
		sync.put("_sync_id", id);
		// The series row's _sync_id is set to its own _id after the insert, because that id is
		// only known once the row exists; exception rows link through this value.
		context.getContentResolver().update(Uri.withAppendedPath(LOCAL_EVENTS, id), sync, null, null);

		// The 2024 alarm has passed; the next one is on the next 29 February (outside February
		// the old month check took this month's length and moved it to 1 March).
		Intent alarm = new Intent(context.getPackageName() + ".Alarm").putExtra("reminders_id", 1)
				.putExtra("time", String.valueOf(leapDay.getTimeInMillis())).putExtra("title", "Birthday")
				.putExtra("rrule", "FREQ=YEARLY;WKST=SU").putExtra("event_id", id).putExtra("minutes", "10");
		// The broadcast's time extra is the occurrence start as a decimal string, and minutes is
		// the lead time before it.
		context.sendBroadcast(alarm);
		settle();
		Calendar next = Calendar.getInstance();
		// Adding back the 10-minute lead (10 * 60000 = 600000 ms) turns the trigger time into the
		// start of the occurrence the alarm is for.
		next.setTimeInMillis(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().getTriggerAtMs() + 10 * 60000);
		assertEquals(Calendar.FEBRUARY, next.get(Calendar.MONTH));
		assertEquals(29, next.get(Calendar.DATE));
		// That occurrence must be a later 29 February, one that is still in the future.
		assertTrue(next.after(Calendar.getInstance()));
	}

	@Test
	public void aWeeklyAlarmSkipsACancelledOccurrenceToTheRuleDay() throws Exception {
		StartApp.host();
		Context context = RuntimeEnvironment.getApplication();
		EleNotePackageUtil.getEleNotePreference(context).edit().putString("save_location", "local").commit();
		Calendar wednesday = Calendar.getInstance();
		// Starting two days ahead and stepping forward always gives a Wednesday at least two days
		// out; for example, from a Tuesday, +2 gives Thursday and six more steps give the
		// Wednesday eight days ahead.
		wednesday.add(Calendar.DATE, 2);
		while (wednesday.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) {
			wednesday.add(Calendar.DATE, 1);
		}
		wednesday.set(Calendar.HOUR_OF_DAY, 10);
		wednesday.set(Calendar.MINUTE, 0);
		wednesday.set(Calendar.SECOND, 0);
		wednesday.set(Calendar.MILLISECOND, 0);
		// A weekly series on Mondays whose first row starts on a Wednesday, as a synced plan can,
		// and that Wednesday cancelled.
		ContentValues series = new ContentValues();
		series.put("calendar_id", 1);
		series.put("title", "Swim");
		series.put("dtstart", wednesday.getTimeInMillis());
		series.put("dtend", 0);
		series.put("duration", "P3600S");
		series.put("rrule", "FREQ=WEEKLY;WKST=SU;BYDAY=MO");
		series.put("eventStatus", 1);
		series.put("allDay", 0);
		series.put("hasAlarm", 1);
		String id = context.getContentResolver().insert(LOCAL_EVENTS, series).getLastPathSegment();
		ContentValues sync = new ContentValues();
		sync.put("_sync_id", id);
		context.getContentResolver().update(Uri.withAppendedPath(LOCAL_EVENTS, id), sync, null, null);
		// The cancelled row copies the series values, takes status 2, points at the series by
		// _sync_id, and cancels the occurrence starting on that Wednesday.
		ContentValues cancelled = new ContentValues(series);
		cancelled.put("eventStatus", 2);
		cancelled.put("_sync_id", id);
		cancelled.put("originalInstanceTime", wednesday.getTimeInMillis());
		context.getContentResolver().insert(LOCAL_EVENTS, cancelled);

		Intent alarm = new Intent(context.getPackageName() + ".Alarm").putExtra("reminders_id", 1)
				.putExtra("time", String.valueOf(wednesday.getTimeInMillis())).putExtra("title", "Swim")
				.putExtra("rrule", "FREQ=WEEKLY;WKST=SU;BYDAY=MO").putExtra("event_id", id).putExtra("minutes", "10");
		context.sendBroadcast(alarm);
		settle();
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().getTriggerAtMs() + 10 * 60000);
		// Once the cancelled Wednesday is skipped, the next alarm must be for a Monday, the rule's
		// BYDAY, after that Wednesday.
		assertEquals(Calendar.MONDAY, next.get(Calendar.DAY_OF_WEEK));
		assertTrue(next.after(wednesday));
	}
}
