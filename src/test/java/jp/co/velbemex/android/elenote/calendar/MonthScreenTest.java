package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendarview.custom.AbstCalendarActivity;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: the month screen that a set-up app opens on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MonthScreenTest {
	private Activity month;
	private Activity page;

	@Before
	public void openMonth() throws Exception {
		CalendarScreens.setUpDone("Monthly");
		CalendarScreens.addPlan("Dentist", CalendarScreens.today());
		CalendarScreens.addTodo("Buy milk", CalendarScreens.today());
		month = CalendarScreens.startFromLauncher(0);
		page = CalendarScreens.page(month);
	}

	private List<String> pageTexts() {
		return CalendarScreens.texts(page.getWindow().getDecorView());
	}

	/** Opens the month again from the launcher, as after a change in the settings. */
	private void reopen() {
		month = CalendarScreens.startFromLauncher(0);
		page = CalendarScreens.page(month);
	}

	/**
	 * Updates one column of view 1, the custom design's row in calendarviews, e.g. isVisibleTodo
	 * set to 0.
	 */
	private void changeView(String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		RuntimeEnvironment.getApplication().getContentResolver().update(
				Uri.parse(CalendarScreens.CALENDAR + "calendarviews/1"), values, null, null);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, and metastate is 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		month.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
		// A finger that stays down half a second makes a long press, so only the lift lets time pass.
		ShadowLooper.idleMainLooper(action == MotionEvent.ACTION_UP ? 1000 : 10, TimeUnit.MILLISECONDS);
	}

	private String header() {
		// The flipper holds several month views; only its current child is the month shown.
		View shown = ((ViewFlipper) page.findViewById(R.id.vf_calendar)).getCurrentView();
		return ((TextView) shown.findViewById(R.id.tv_header_month_number)).getText().toString();
	}

	@Test
	public void thisMonthShowsItsPlanAndTodo() {
		assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)),
				((TextView) page.findViewById(R.id.tv_header_year_number)).getText().toString());
		assertTrue(pageTexts().toString(), pageTexts().containsAll(Arrays.asList("Dentist", "Buy milk")));
	}

	@Test
	public void aPlanRepeatingOnSeveralDaysOfTheMonthLeavesTheOtherPlansShown() {
		// The Rent event gets a monthly rule on the 1st and 15th, a duration in place of its fixed
		// length, and its own id as _sync_id.
		long id = CalendarScreens.addPlan("Rent", CalendarScreens.today());
		ContentValues rule = new ContentValues();
		rule.put("rrule", "FREQ=MONTHLY;WKST=SU;BYMONTHDAY=1,15");
		rule.put("duration", "P3600S");
		rule.put("_sync_id", id);
		RuntimeEnvironment.getApplication().getContentResolver().update(
				Uri.parse(CalendarScreens.CALENDAR + "events/" + id), rule, null, null);
		reopen();
		assertTrue(pageTexts().toString(), pageTexts().containsAll(Arrays.asList("Dentist", "Rent", "Buy milk")));
	}

	@Test
	public void theDefaultDesignMonthShowsThisMonthAndItsPlan() {
		CalendarScreens.useDefaultDesign();
		reopen();
		assertEquals(MonthlyCalendarActivity.class, page.getClass());
		// This design draws the month number as a picture: the one of this month.
		int thisMonth = RuntimeEnvironment.getApplication().getResources().obtainTypedArray(R.array.cm_header_months)
				.getResourceId(Calendar.getInstance().get(Calendar.MONTH), 0);
		// The drawable must come from the header array's entry for this month; Calendar.MONTH is
		// zero-based, so January is index 0.
		ImageView number = page.findViewById(R.id.month_number);
		assertEquals(thisMonth, shadowOf(number.getDrawable()).getCreatedFromResId());
		assertTrue(pageTexts().toString(), pageTexts().containsAll(Arrays.asList("Dentist", "Buy milk")));
		// In this design the week button starts the week screen.
		page.findViewById(R.id.button_weekly).performClick();
		assertEquals(WeeklyCalendarActivity.class.getName(), shadowOf(month).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aViewWithTodosHiddenShowsItsPlansOnly() {
		changeView("isVisibleTodo", 0);
		reopen();
		assertTrue(pageTexts().contains("Dentist"));
		assertFalse(pageTexts().contains("Buy milk"));
	}

	@Test
	public void nextAndPreviousCrossTheYearEnd() {
		// The custom page is moved with a UTC calendar set to 15 December 2030.
		Calendar december = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		december.clear();
		december.set(2030, Calendar.DECEMBER, 15);
		AbstCalendarActivity custom = (AbstCalendarActivity) page;
		custom.moveToCalendar(december);
		// true goes forward: December 2030 becomes January 2031, and two steps back land on
		// November 2030.
		custom.calendarFlip(true);
		assertEquals("2031 1", yearAndMonth());
		custom.calendarFlip(false);
		custom.calendarFlip(false);
		assertEquals("2030 11", yearAndMonth());
	}

	private String yearAndMonth() {
		View shown = ((ViewFlipper) page.findViewById(R.id.vf_calendar)).getCurrentView();
		// Year text and month number joined by a space, e.g. "2031 1".
		return ((TextView) shown.findViewById(R.id.tv_header_year_number)).getText() + " " + header();
	}

	/** A day of the grid on the custom page, found by the date its panel holds. */
	private ViewGroup dayPanel(Calendar utcDay) {
		ViewGroup grid = page.findViewById(R.id.ll_month_grid_panel);
		for (int row = 0; row < grid.getChildCount(); row++) {
			ViewGroup days = (ViewGroup) grid.getChildAt(row);
			for (int day = 0; day < days.getChildCount(); day++) {
				// Each day panel's tag holds its date in UTC milliseconds and is compared as a
				// Long; the search gives null when the day is not on the grid.
				if (Long.valueOf(utcDay.getTimeInMillis()).equals(days.getChildAt(day).getTag())) {
					return (ViewGroup) days.getChildAt(day);
				}
			}
		}
		return null;
	}

	private static void addDayRow(String table, int day, String column, int value) {
		// Rows hold the day's local midnight and also a "2030-12-" string without zero padding,
		// e.g. "2030-12-11".
		Calendar local = Calendar.getInstance();
		local.clear();
		local.set(2030, Calendar.DECEMBER, day);
		ContentValues row = new ContentValues();
		row.put("date", local.getTimeInMillis());
		row.put("datetime", "2030-12-" + day);
		row.put(column, value);
		// Holiday rows also need a title.
		if (table.equals("holidays")) {
			row.put("title", "Holiday");
		}
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(CalendarScreens.CALENDAR + table), row);
	}

	@Test
	public void aHolidayIsColouredAsASundayAndADayColourFillsItsDay() {
		// The 11th is a holiday turned on; the 12th gets a green day colour.
		addDayRow("holidays", 11, "onoff", 1);
		addDayRow("dayColors", 12, "color", 0xFF00C000);
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		day.clear();
		day.set(2030, Calendar.DECEMBER, 10);
		((AbstCalendarActivity) page).moveToCalendar((Calendar) day.clone());
		// The holiday's number must use the Sunday text colour, and the 10th, a Tuesday, must not.
		int sunday = RuntimeEnvironment.getApplication().getResources().getColor(R.color.date_panel_sunday_text);
		TextView tuesday = dayPanel(day).findViewById(R.id.tv_date_number);
		day.add(Calendar.DATE, 1);
		TextView holiday = dayPanel(day).findViewById(R.id.tv_date_number);
		assertTrue(tuesday.getCurrentTextColor() != sunday);
		assertEquals(sunday, holiday.getCurrentTextColor());
		day.add(Calendar.DATE, 1);
		// The day colour is the background of the panel's selector layer, read as a ColorDrawable.
		assertEquals(0xFF00C000, ((ColorDrawable) dayPanel(day).findViewById(R.id.ll_selector).getBackground()).getColor());
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void theRokuyoLineShowsTheLunarDaysInJapan() {
		// Runs with the ja-rJP qualifiers and turns the rokuyo line on for view 1 in the custom
		// settings provider; reopen lets the page read it.
		ContentValues rokuyo = new ContentValues();
		rokuyo.put("isVisibleRokuyo", 1);
		RuntimeEnvironment.getApplication().getContentResolver().update(
				Uri.parse("content://jp.co.velbemex.android.elenote.custom/CalendarViewSetting"), rokuyo, "view_id=1", null);
		reopen();
		Calendar may = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		may.clear();
		may.set(2019, Calendar.MAY, 1);
		((AbstCalendarActivity) page).moveToCalendar(may);
		List<String> texts = pageTexts();
		// 1 May 2019 was the 27th day of the third lunar month: taian; the 5th, the 1st of the fourth month: butsumetsu.
		int first = texts.indexOf("1");
		// Each day of early May gives two texts, date then rokuyo, so the 5th sits eight entries
		// after the 1st.
		assertEquals("大安", texts.get(first + 1));
		assertEquals("5", texts.get(first + 8));
		assertEquals("仏滅", texts.get(first + 9));
	}

	@Test
	public void swipingLeftShowsTheNextMonth() {
		// Calendar.MONTH is zero-based, so +1 gives the header's 1 to 12.
		int thisMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		assertEquals(String.valueOf(thisMonth), header());
		View grid = page.findViewById(R.id.CalendarView);
		int[] at = new int[2];
		grid.getLocationInWindow(at);
		float y = at[1] + grid.getHeight() / 2f;
		// A drag from 10 px inside the right edge to 10 px inside the left, across the grid's
		// middle, makes a left swipe.
		touch(MotionEvent.ACTION_DOWN, at[0] + grid.getWidth() - 10, y);
		touch(MotionEvent.ACTION_MOVE, at[0] + grid.getWidth() / 2f, y);
		touch(MotionEvent.ACTION_UP, at[0] + 10, y);
		// thisMonth % 12 + 1 wraps December (12) to 1.
		assertEquals(String.valueOf(thisMonth % 12 + 1), header());
	}

	@Test
	public void tappingADayOpensThatDay() {
		View shown = ((ViewFlipper) page.findViewById(R.id.vf_calendar)).getCurrentView();
		View day = null;
		// Picks the touchable whose parent holds the date text "15"; only one cell can read 15,
		// since leading cells show the last days of the previous month and trailing ones at most
		// the first 14 of the next.
		for (View number : shown.getTouchables()) {
			TextView date = (TextView) ((View) number.getParent()).findViewById(R.id.tv_date_number);
			if (date != null && date.getText().toString().equals("15")) {
				day = number;
				break;
			}
		}
		int[] at = new int[2];
		day.getLocationInWindow(at);
		// Down and up at the same centre, only 10 ms apart, make a tap rather than a long press.
		touch(MotionEvent.ACTION_DOWN, at[0] + day.getWidth() / 2f, at[1] + day.getHeight() / 2f);
		touch(MotionEvent.ACTION_UP, at[0] + day.getWidth() / 2f, at[1] + day.getHeight() / 2f);

		Intent daily = shadowOf(month).getNextStartedActivity();
		assertEquals(DailyCalendarActivity.class.getName(), daily.getComponent().getClassName());
		Calendar picked = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		// selectDate holds the picked day in milliseconds, read here in UTC.
		picked.setTimeInMillis(daily.getLongExtra("selectDate", 0));
		assertEquals(15, picked.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void theWeekButtonSwitchesToTheWeekScreen() {
		View week = page.findViewById(R.id.iv_footer_1);
		week.performClick();
		// Runs the posted work so the switch completes before the intent is read.
		ShadowLooper.idleMainLooper();

		Intent next = shadowOf(month).getNextStartedActivity();
		assertEquals(WeeklyCalendarActivity.class.getName(), next.getComponent().getClassName());
		assertTrue("the month screen closes behind it", month.isFinishing());
	}

	@Test
	public void backOffersTheReviewOnceThenLeaves() {
		// The first back shows a dialog and leaves the screen open.
		page.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(month.isFinishing());
		// With the review and news dialog flags off, the next back closes the screen.
		EleNotePackageUtil.getEleNotePreference(month).edit().putBoolean("is_review_dialog_show", false)
				.putBoolean("is_news_dialog_show", false).commit();
		page.onBackPressed();
		assertTrue(month.isFinishing());
	}
}
