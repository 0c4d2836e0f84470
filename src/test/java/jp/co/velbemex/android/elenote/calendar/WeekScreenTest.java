/*
 * Checks the week screen that the launcher opens once the "Weekly" set-up is done, by reading
 * every text on the page and comparing it with dates worked out from today. The helpers turn a
 * Calendar into the "month/day" form the page prints and find the first day's date by pairing it
 * with the "(weekday)" text that follows it. One test moves the week's first day by writing
 * "start_week" into the custom provider's view setting for view 1 and opening the week again.
 * Another switches to the app's own design and looks for the previous week's range and the plan.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.Calendar;
import java.util.List;

import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.addPlan;
import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.page;
import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.setUpDone;
import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.startFromLauncher;
import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.texts;
import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J10: the week screen, in the custom design (the first view) and in the app's own design. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WeekScreenTest {

	/**
	 * Opens the screen from the launcher, fails at once unless it is the week activity, and
	 * returns the page's texts in the order the helper collects them.
	 */
	private static List<String> weekPage() {
		Activity week = startFromLauncher(0);
		assertEquals(WeeklyCalendarActivity.class, week.getClass());
		return texts(page(week).getWindow().getDecorView());
	}

	/** The first day shown, as "date (weekday)". */
	private static String firstDay(List<String> texts) {
		// Starts at 1 so that the date before the "(weekday)" text always exists; if no text
		// starts with "(", the result is null and the caller's equality check fails.
		for (int i = 1; i < texts.size(); i++) {
			if (texts.get(i).startsWith("(")) {
				return texts.get(i - 1) + " " + texts.get(i);
			}
		}
		return null;
	}

	/** The week's first panel shows its month with the day, for example "2/1". */
	private static String monthAndDay(Calendar day) {
		// Calendar.MONTH counts from 0, so February is 1 and the first of February gives "2/1".
		return (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DATE);
	}

	private static Calendar weekStart(int firstDayOfWeek) {
		Calendar start = today();
		// Steps back to the nearest earlier or equal first day: on a Wednesday (4) with Sunday (1)
		// first, (4 - 1 + 7) % 7 = 3 days back; on a Sunday with Monday (2) first, (1 - 2 + 7) % 7
		// = 6 days back.
		start.add(Calendar.DATE, -((start.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7));
		return start;
	}

	@Test
	public void theCustomWeekShowsThisWeekFromSundayWithItsPlan() throws Exception {
		setUpDone("Weekly");
		addPlan("Dentist", today());
		List<String> texts = weekPage();
		assertEquals(monthAndDay(weekStart(Calendar.SUNDAY)) + " (Sun)", firstDay(texts));
		// texts.toString() is the failure message, so a missing plan row prints everything the
		// page did show.
		assertTrue(texts.toString(), texts.contains("10:00 Dentist"));
	}

	@Test
	public void aWeekStartFromTheViewSettingsMovesTheFirstDay() throws Exception {
		setUpDone("Weekly");
		weekPage();
		ContentValues monday = new ContentValues();
		// Calendar.MONDAY is 2, the value the view setting's "start_week" column holds for a
		// Monday start.
		monday.put("start_week", Calendar.MONDAY);
		CalendarScreens.app().getContentResolver().update(
				Uri.parse("content://jp.co.velbemex.android.elenote.custom/CalendarViewSetting"), monday, "view_id=1", null);
		// The week is opened again after the update so that the page reads the changed setting.
		assertEquals(monthAndDay(weekStart(Calendar.MONDAY)) + " (Mon)", firstDay(weekPage()));
	}

	@Test
	public void theDefaultDesignWeekShowsItsPlanBetweenTheNeighbouringWeeks() throws Exception {
		setUpDone("Weekly");
		addPlan("Dentist", today());
		CalendarScreens.useDefaultDesign();
		List<String> texts = weekPage();
		Calendar previous = weekStart(Calendar.SUNDAY);
		previous.add(Calendar.DATE, -7);
		// A clone, so adding six days for the week's Saturday leaves the previous Sunday
		// unchanged.
		Calendar saturday = (Calendar) previous.clone();
		saturday.add(Calendar.DATE, 6);
		// The range is "start～end" with a full-width tilde; if this week starts on Sunday 3/8, the
		// previous week gives "3/1～3/7".
		assertTrue(texts.toString(), texts.contains((previous.get(Calendar.MONTH) + 1) + "/" + previous.get(Calendar.DATE)
				+ "～" + (saturday.get(Calendar.MONTH) + 1) + "/" + saturday.get(Calendar.DATE)));
		assertTrue(texts.toString(), texts.contains("10:00 Dentist"));
	}
}
