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

	@Test
	public void aReminderNotifiesAndOpensThePlan() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		CalendarNewPlanActivity form = (CalendarNewPlanActivity) newPlanForm(PlanScreens.start("local").day(15));
		// The user picks tomorrow 10:00 to 11:00 in the date and time dialogs.
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, 1);
		start.set(Calendar.HOUR_OF_DAY, 10);
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		form.dateTimePicker.updateDialogTwoDays(start.getTimeInMillis(), start.getTimeInMillis() + 3600000);
		form.findViewById(R.id.AddAlarmImageButton).performClick();
		((Spinner) form.findViewById(R.id.NotifySpinner)).setSelection(1);
		save(form, "Meeting", "");

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals("ten minutes before", start.getTimeInMillis() - 10 * 60000, alarm.getTriggerAtMs());

		alarm.operation.send();
		settle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Meeting", shadowOf(shown).getContentText().toString());
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		Activity plan = open(tap);
		assertEquals("Meeting", text(plan, R.id.TitleText));

		// A restart loses the alarm; the boot broadcast arms it again.
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		assertNull(alarms.getNextScheduledAlarm());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		settle();
		assertEquals(start.getTimeInMillis() - 10 * 60000, alarms.getNextScheduledAlarm().getTriggerAtMs());
	}
}
