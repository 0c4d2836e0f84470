/*
 * Drives the new-plan form to save a plan with a ten-minute reminder, then checks the alarm the
 * app arms, read through the shadow AlarmManager. plan() returns the plan's start, and each test
 * derives the expected trigger time from it. An alarm fires only when the test sends its
 * PendingIntent by hand. The main looper is paused, so settle() must follow each send or broadcast
 * to let the queued receiver work run before anything is asserted.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import jp.co.velbemex.android.elenote.R;

import static jp.co.velbemex.android.elenote.calendar.PlanScreens.newPlanForm;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.open;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.save;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.settle;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J15: a plan's reminder arms an alarm; its firing posts a notification that opens the plan; boot re-arms. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ReminderTest {

	/** Tomorrow 10:00 to 11:00, picked in the form's date and time dialogs, a 10-minute reminder and the repeat choice. */
	private static Calendar plan(String title, int repeat) throws Exception {
		CalendarNewPlanActivity form = (CalendarNewPlanActivity) newPlanForm(PlanScreens.start("local").day(15));
		// Tomorrow at 10:00:00.000 keeps the reminder in the future whenever the suite runs.
		// Seconds and milliseconds are zeroed so the exact equality with the alarm's trigger time
		// can hold.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, 1);
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// The end is 3600000 ms, one hour, after the start: 10:00 to 11:00.
		form.dateTimePicker.updateDialogTwoDays(start.getTimeInMillis(), start.getTimeInMillis() + 3600000);
		((Spinner) form.findViewById(R.id.RepeatSpinner)).setSelection(repeat);
		// The alarm row is added before the notify spinner below is set; that spinner's index 1 is
		// the ten-minute choice the assertions expect.
		form.findViewById(R.id.AddAlarmImageButton).performClick();
		((Spinner) form.findViewById(R.id.NotifySpinner)).setSelection(1);
		save(form, title, "");
		return start;
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void aReminderNotifiesAndOpensThePlan() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Calendar start = plan("Meeting", 0);
		ShadowAlarmManager alarms = alarms();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// A 10:00 start gives 9:50: the start minus 10 × 60000 ms.
		assertEquals("ten minutes before", start.getTimeInMillis() - 10 * 60000, alarm.getTriggerAtMs());

		alarm.operation.send();
		settle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Takes the first posted notification to be the reminder's.
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Meeting", shadowOf(shown).getContentText().toString());
		assertEquals("Plan reminder", shown.tickerText.toString());
		// The intent a tap would launch, opened as a screen to check that it shows the plan.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		Activity plan = open(tap);
		assertEquals("Meeting", text(plan, R.id.TitleText));

		// A restart loses the alarm; the boot broadcast arms it again.
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		// With the old alarm gone, the assertion after the broadcast can pass only on an alarm
		// armed anew.
		assertNull(alarms.getNextScheduledAlarm());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		assertEquals(start.getTimeInMillis() - 10 * 60000, alarms.getNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void aDailyReminderArmsTheNextDayWhenItFires() throws Exception {
		Calendar start = plan("Walk", 1);
		ShadowAlarmManager.ScheduledAlarm first = alarms().getNextScheduledAlarm();
		assertEquals(start.getTimeInMillis() - 10 * 60000, first.getTriggerAtMs());
		first.operation.send();
		settle();
		// Calendar.add carries the day across month and year ends, so the expected trigger is
		// still 9:50, one day later.
		start.add(Calendar.DATE, 1);
		assertEquals("the next day's", start.getTimeInMillis() - 10 * 60000, alarms().getNextScheduledAlarm().getTriggerAtMs());
	}
}
