package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.util.AnimationHelper;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives the calendar screens as a user does: the month, a day, its plans and the plan screens. */
class PlanScreens {
	Activity month;

	/** A set-up app (terms accepted, the given store) started from the launcher: its month screen. */
	static PlanScreens start(String store) throws Exception {
		StartApp.host();
		// Each test is a new process: no finger is down (this static outlives Robolectric's tests).
		AnimationHelper.TouchStatus.status = 0;
		StartApp.firstRunDone(store).commit();
		PlanScreens screens = new PlanScreens();
		screens.month = launch();
		return screens;
	}

	/** The app started again from the launcher: its month screen. */
	static Activity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return open(shadowOf(open(launcher)).getNextStartedActivity());
	}

	static Activity open(Intent intent) {
		assertNotNull("a screen was started", intent);
		Activity activity = Robolectric.buildActivity(StartApp.activityClass(intent), intent).setup().get();
		settle();
		return activity;
	}

	/** Lets the screens' reading threads finish (real time) and their results reach the main thread (host time). */
	static void settle() {
		for (int i = 0; i < 8; i++) {
			ShadowLooper.idleMainLooper();
			SystemClock.sleep(50);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Opens the screen that the given one starts, waiting for its background work to start it. */
	static Activity next(Activity screen) {
		Intent started = shadowOf(screen).getNextStartedActivity();
		for (int i = 0; i < 100 && started == null; i++) {
			settle();
			started = shadowOf(screen).getNextStartedActivity();
		}
		return open(started);
	}

	static Activity page(Activity calendarScreen) {
		return ((ActivityGroup) calendarScreen).getLocalActivityManager().getCurrentActivity();
	}

	private static void touch(Activity screen, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		screen.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
		ShadowLooper.idleMainLooper(action == MotionEvent.ACTION_UP ? 1000 : 10, TimeUnit.MILLISECONDS);
	}

	/** Taps the day in the month's grid and opens the day screen that the tap starts. */
	Activity day(int dayOfMonth) {
		View shown = ((ViewFlipper) page(month).findViewById(R.id.vf_calendar)).getCurrentView();
		for (View number : shown.getTouchables()) {
			TextView date = (TextView) ((View) number.getParent()).findViewById(R.id.tv_date_number);
			if (date != null && date.getText().toString().equals(String.valueOf(dayOfMonth))) {
				int[] at = new int[2];
				number.getLocationInWindow(at);
				touch(month, MotionEvent.ACTION_DOWN, at[0] + number.getWidth() / 2f, at[1] + number.getHeight() / 2f);
				touch(month, MotionEvent.ACTION_UP, at[0] + number.getWidth() / 2f, at[1] + number.getHeight() / 2f);
				return open(shadowOf(month).getNextStartedActivity());
			}
		}
		throw new AssertionError("no day " + dayOfMonth);
	}

	static ListView dayList(Activity day) {
		View shown = ((ViewFlipper) page(day).findViewById(R.id.vf_calendar)).getCurrentView();
		return (ListView) shown.findViewById(R.id.lv_event);
	}

	/** The titles in the day screen's list. */
	static List<String> plans(Activity day) {
		ListView list = dayList(day);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			titles.add(((CalendarData) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	List<String> plansOn(int dayOfMonth) {
		return plans(day(dayOfMonth));
	}

	/** The day screen's New button: the new-plan form. */
	static Activity newPlanForm(Activity day) {
		Activity page = page(day);
		page.findViewById(R.id.btn_new_event).performClick();
		settle();
		return open(shadowOf(page).getNextStartedActivity());
	}

	/** Fills the form's title and place and presses Done. */
	static void save(Activity form, String title, String place) {
		((EditText) form.findViewById(R.id.TitleEdit)).setText(title);
		((EditText) form.findViewById(R.id.PlaceEdit)).setText(place);
		form.findViewById(R.id.CompleteButton).performClick();
		settle();
	}

	/** A new plan on the 15th that repeats daily. */
	void dailyPlan(String title) {
		Activity form = newPlanForm(day(15));
		((Spinner) form.findViewById(R.id.RepeatSpinner)).setSelection(1);
		save(form, title, "");
	}

	/** Taps the plan in the day list: its view screen. */
	static Activity view(Activity day, String title) {
		ListView list = dayList(day);
		int at = plans(day).indexOf(title);
		if (at < 0) {
			throw new AssertionError(title + " not in " + plans(day));
		}
		list.performItemClick(list.getChildCount() > at ? list.getChildAt(at) : null, at, list.getItemIdAtPosition(at));
		settle();
		return open(shadowOf(page(day)).getNextStartedActivity());
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Picks an item of the dialog's list and confirms the dialog that it opens, if any. */
	static void choose(int item) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, item, item);
		settle();
		confirm();
	}

	/** Presses the positive button of the dialog on top. */
	static void confirm() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null
				&& dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle();
		}
	}
}
