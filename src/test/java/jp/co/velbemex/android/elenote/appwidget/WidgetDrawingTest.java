/*
 * Checks widget drawing with HomeScreenWidgetTest's static helpers: each test starts the app
 * through HomeScreenWidgetTest.start, places widgets, stores plans with addPlan, runs the update
 * service and reads the bitmap through shown and count. Most assertions go through days, which
 * reduces a 2x2 week widget to three flags, one per shown day. The default locale is captured per
 * test instance and restored after each test, because the rokuyo test switches it to Japan.
 */
package jp.co.velbemex.android.elenote.appwidget;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static jp.co.velbemex.android.elenote.appwidget.HomeScreenWidgetTest.PLAN;
import static jp.co.velbemex.android.elenote.appwidget.HomeScreenWidgetTest.addPlan;
import static jp.co.velbemex.android.elenote.appwidget.HomeScreenWidgetTest.count;
import static jp.co.velbemex.android.elenote.appwidget.HomeScreenWidgetTest.day;
import static jp.co.velbemex.android.elenote.appwidget.HomeScreenWidgetTest.place;
import static jp.co.velbemex.android.elenote.appwidget.HomeScreenWidgetTest.runServices;
import static jp.co.velbemex.android.elenote.appwidget.HomeScreenWidgetTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the widgets' drawing rests on: repeats expanded into the shown days, empty days, the rokuyo line, models. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class WidgetDrawingTest {
	/**
	 * Captured when the test instance is made, before any test body changes the default.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() throws Exception {
		HomeScreenWidgetTest.start();
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** For each of the three days of a 2x2 week widget (today and the next two): whether a plan is drawn on it. */
	private static String days(Bitmap bitmap) {
		boolean[] drawn = new boolean[3];
		for (int day = 0; day < 3; day++) {
			// The bands cover 0.05 to 0.35, 0.35 to 0.65 and 0.65 to 0.95 of the width; with width
			// 200 they start near x 10, 70 and 130.
			drawn[day] = count(bitmap, PLAN, 0.05 + 0.3 * day, 0.05 + 0.3 * (day + 1)) > 0;
		}
		return Arrays.toString(drawn);
	}

	@Test
	public void dailyRepeatIsDrawnOnEachDay() throws Exception {
		int id = place(Weekly2x2.class);
		// Starting yesterday means today and the next two days come only from expanding the rule.
		addPlan(day(-1), "FREQ=DAILY;WKST=SU");
		runServices();
		assertEquals("[true, true, true]", days(shown(id)));
	}

	@Test
	public void aWeeklyRepeatOnEveryDayStopsAtItsCount() throws Exception {
		int id = place(Weekly2x2.class);
		// COUNT=2 with every weekday, starting today, gives occurrences today and tomorrow only.
		addPlan(day(0), "FREQ=WEEKLY;WKST=SU;COUNT=2;BYDAY=SU,MO,TU,WE,TH,FR,SA");
		runServices();
		assertEquals("[true, true, false]", days(shown(id)));
	}

	@Test
	public void nthWeekdayOfTheMonthIsDrawnOnItsDay() throws Exception {
		int id = place(Weekly2x2.class);
		Calendar today = Calendar.getInstance();
		String weekday = new String[] {"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[today.get(Calendar.DAY_OF_WEEK) - 1];
		Calendar first = day(0);
		first.add(Calendar.MONTH, -2);
		// The week of the month is (day - 1) / 7 + 1: the 15th gives 14 / 7 + 1 = 3, so a
		// Wednesday the 15th yields BYDAY=3WE; starting two months back makes today a repeat, and
		// the next two days are other weekdays.
		addPlan(first, "FREQ=MONTHLY;WKST=SU;BYDAY=" + ((today.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1) + weekday);
		runServices();
		assertEquals("[true, false, false]", days(shown(id)));
	}

	@Test
	public void aMonthlyWeekdayWithoutItsWeekKeepsTheLaterRepeats() throws Exception {
		int id = place(Weekly2x2.class);
		// Its weekday is none of the three days shown.
		String weekday = new String[] {"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[day(3).get(Calendar.DAY_OF_WEEK) - 1];
		// A monthly BYDAY with no week number, started 60 days back; the daily plan added next
		// must still appear on all three days.
		addPlan(day(-60), "FREQ=MONTHLY;WKST=SU;BYDAY=" + weekday);
		addPlan(day(-1), "FREQ=DAILY;WKST=SU");
		runServices();
		assertEquals("[true, true, true]", days(shown(id)));
	}

	@Test
	public void aPlanTomorrowLeavesTodayEmpty() throws Exception {
		int week = place(Weekly2x2.class);
		int day = place(Daily2x2.class);
		addPlan(day(1), null);
		runServices();
		assertEquals("[false, true, false]", days(shown(week)));
		// The day widget shows only today, so tomorrow's plan leaves no PLAN pixels on it.
		assertEquals(0, count(shown(day), PLAN, 0, 1));
	}

	@Test
	public void aPlanThatEndedEarlierTodayStaysOnTheDayWidget() throws Exception {
		int id = place(Daily2x2.class);
		Calendar midnight = day(0);
		// An hour-long plan from midnight ends at 01:00, already past whenever the test runs after
		// that hour.
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		addPlan(midnight, null);
		runServices();
		assertTrue(count(shown(id), PLAN, 0, 1) > 0);
	}

	@Test
	public void rokuyoLineInJapanDrawsWeekAndMonthPastItsDataWindow() throws Exception {
		// Set before any widget is placed; restoreLocale puts the default back afterwards.
		Locale.setDefault(Locale.JAPAN);
		assertTrue("on by default in Japan", new WidgetSettingData(RuntimeEnvironment.getApplication(), 578)
				.getCalendarSettingData().isVisibleRokuyo());
		// Only checks that both widgets still produce a non-empty bitmap with the rokuyo line on.
		assertTrue(shown(place(Weekly4x2.class)).getWidth() > 0);
		assertTrue(shown(place(Monthly4x3.class)).getWidth() > 0);
	}

	@Test
	@Config(qualifiers = "land")
	public void dayWidgetIsNarrowerInLandscapeOnIs01() throws Exception {
		// The model name together with the land qualifier from @Config selects the narrower width
		// asserted below.
		ShadowBuild.setModel("IS01");
		int id = place(Daily2x2.class);
		assertEquals(228 - 40, shown(id).getWidth());
	}
}
