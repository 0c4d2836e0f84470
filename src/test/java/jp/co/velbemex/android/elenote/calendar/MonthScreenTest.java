package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;

import static org.junit.Assert.assertEquals;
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
		month = StartApp.month();
		page = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		month.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
		// A finger that stays down half a second makes a long press, so only the lift lets time pass.
		ShadowLooper.idleMainLooper(action == MotionEvent.ACTION_UP ? 1000 : 10, TimeUnit.MILLISECONDS);
	}

	private String header() {
		View shown = ((ViewFlipper) page.findViewById(R.id.vf_calendar)).getCurrentView();
		return ((TextView) shown.findViewById(R.id.tv_header_month_number)).getText().toString();
	}

	@Test
	public void swipingLeftShowsTheNextMonth() {
		int thisMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
		assertEquals(String.valueOf(thisMonth), header());
		View grid = page.findViewById(R.id.CalendarView);
		int[] at = new int[2];
		grid.getLocationInWindow(at);
		float y = at[1] + grid.getHeight() / 2f;
		touch(MotionEvent.ACTION_DOWN, at[0] + grid.getWidth() - 10, y);
		touch(MotionEvent.ACTION_MOVE, at[0] + grid.getWidth() / 2f, y);
		touch(MotionEvent.ACTION_UP, at[0] + 10, y);
		assertEquals(String.valueOf(thisMonth % 12 + 1), header());
	}

	@Test
	public void tappingADayOpensThatDay() {
		View shown = ((ViewFlipper) page.findViewById(R.id.vf_calendar)).getCurrentView();
		View day = null;
		for (View number : shown.getTouchables()) {
			TextView date = (TextView) ((View) number.getParent()).findViewById(R.id.tv_date_number);
			if (date != null && date.getText().toString().equals("15")) {
				day = number;
				break;
			}
		}
		int[] at = new int[2];
		day.getLocationInWindow(at);
		touch(MotionEvent.ACTION_DOWN, at[0] + day.getWidth() / 2f, at[1] + day.getHeight() / 2f);
		touch(MotionEvent.ACTION_UP, at[0] + day.getWidth() / 2f, at[1] + day.getHeight() / 2f);

		Intent daily = shadowOf(month).getNextStartedActivity();
		assertEquals(DailyCalendarActivity.class.getName(), daily.getComponent().getClassName());
		Calendar picked = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		picked.setTimeInMillis(daily.getLongExtra("selectDate", 0));
		assertEquals(15, picked.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void theWeekButtonSwitchesToTheWeekScreen() {
		View week = page.findViewById(R.id.iv_footer_1);
		week.performClick();
		ShadowLooper.idleMainLooper();

		Intent next = shadowOf(month).getNextStartedActivity();
		assertEquals(WeeklyCalendarActivity.class.getName(), next.getComponent().getClassName());
		assertTrue("the month screen closes behind it", month.isFinishing());
	}
}
