package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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

/** J11: the day screen, opened by the day widget, in the custom design and in the app's own design. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DayScreenTest {

	/**
	 * Asserts the screen class first, so a wrong screen fails here rather than as a missing text.
	 */
	private static List<String> pageTexts(Activity day) {
		assertEquals(DailyCalendarActivity.class, day.getClass());
		return texts(page(day).getWindow().getDecorView());
	}

	/**
	 * Formats the shifted day as month/day without padding; Calendar.MONTH is zero-based, hence
	 * the +1, so 31 December with offset 1 gives "1/1".
	 */
	private static String monthDay(Calendar day, int offset) {
		Calendar shifted = (Calendar) day.clone();
		shifted.add(Calendar.DATE, offset);
		return (shifted.get(Calendar.MONTH) + 1) + "/" + shifted.get(Calendar.DATE);
	}

	@Test
	public void theCustomDayShowsTodayAndItsPlan() throws Exception {
		setUpDone("Monthly");
		addPlan("Dentist", today());
		List<String> texts = pageTexts(startFromLauncher(3));
		// The custom day shows today's day of the month as a bare number, e.g. "7".
		assertTrue(texts.toString(), texts.contains(String.valueOf(today().get(Calendar.DATE))));
		// addPlan sets the plan from 10:00 to 11:00, so both times appear beside the title.
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("10:00", "11:00", "Dentist")));
	}

	@Test
	public void theDefaultDesignDayShowsItsPlanBetweenYesterdayAndTomorrow() throws Exception {
		setUpDone("Monthly");
		addPlan("Dentist", today());
		CalendarScreens.useDefaultDesign();
		// The app's own design shows the day before and the day after as month/day labels around
		// the plans.
		List<String> texts = pageTexts(startFromLauncher(3));
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(monthDay(today(), -1), monthDay(today(), 1), "Dentist")));
	}

	@Test
	public void aRecreatedDayScreenKeepsTheDayTheUserMovedTo() throws Exception {
		setUpDone("Monthly");
		CalendarScreens.useDefaultDesign();
		Intent day = new Intent(CalendarScreens.app(), DailyCalendarActivity.class);
		// Built directly from an intent without extras, so the day starts on today.
		ActivityController<DailyCalendarActivity> controller = Robolectric.buildActivity(DailyCalendarActivity.class, day).setup();
		CalendarScreens.settle();
		((DailyCalendarActivity) page(controller.get())).nextFlip();
		CalendarScreens.settle();
		// After one flip forward the page's next-day label reads today plus two; if the moved day
		// were lost on recreate, only today's neighbours would show.
		controller.recreate();
		CalendarScreens.settle();
		assertTrue(pageTexts(controller.get()).toString(), pageTexts(controller.get()).contains(monthDay(today(), 2)));
	}

	@Test
	public void anEditedTodoReturnedToADayWithPlansIsReloaded() throws Exception {
		setUpDone("Monthly");
		addPlan("Dentist", today());
		CalendarScreens.addTodo("Buy milk", today());
		CalendarScreens.useDefaultDesign();
		Activity page = page(startFromLauncher(3));
		assertTrue(texts(page.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Dentist", "Buy milk")));
		Intent edited = new Intent().putExtra("eventID", new String[] {"1"}).putExtra("method", new String[] {"update"})
				.putExtra("isTodo", new boolean[] {true});
		// onActivityResult is protected, so it is called by reflection with request code 1 and
		// RESULT_OK.
		ReflectionHelpers.callInstanceMethod(page, "onActivityResult", ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, edited));
		List<String> texts = texts(page.getWindow().getDecorView());
		// Polls up to 50 times at 100 ms, about five seconds, because settle joins only
		// ReadContentData threads and does not wait for an executor.
		for (int i = 0; i < 50 && !texts.contains("Buy milk"); i++) { // the todo is read again on an executor
			Thread.sleep(100);
			CalendarScreens.settle();
			texts = texts(page.getWindow().getDecorView());
		}
		assertTrue("the plan of the same id stays: " + texts, texts.containsAll(java.util.Arrays.asList("Dentist", "Buy milk")));
	}
}
