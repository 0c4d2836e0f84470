/*
 * Runs the first start from the launcher with the google storage choice, then adds, views, deletes
 * and edits plans. It checks that plans land in the device's calendar provider under the account's
 * name. Moves between screens go through next, which clicks a button and starts the intent that
 * click produced. PlanScreens supplies the form, the day lookup and the confirm and choose steps
 * for dialogs. For a daily plan, the assertions show that option 0 of the delete and edit choice
 * changes only the day picked.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.RadioGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.util.AnimationHelper;

import static jp.co.velbemex.android.elenote.calendar.PlanScreens.choose;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.click;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.confirm;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.newPlanForm;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.open;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.plans;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.save;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.text;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 and J12-J14 with the device's calendar (save_location google), the Google account's calendar. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GooglePlanTest {

	/**
	 * Clicks the button, then builds and starts the screen the click started.
	 */
	private static Activity next(Activity screen, int button) {
		click(screen, button);
		return open(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aFirstRunWithGoogleCalendarKeepsPlansInTheDevicesCalendar() throws Exception {
		StartApp.host();
		// The static touch status is set to 0 before any screen reacts to clicks.
		AnimationHelper.TouchStatus.status = 0;
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher's activity starts another screen, which is the terms screen.
		Activity terms = open(shadowOf(open(launcher)).getNextStartedActivity());
		Activity location = next(terms, R.id.acceptButton);
		((RadioGroup) location.findViewById(R.id.save_loc_radio)).check(R.id.loc_google);
		// Selecting the storage and then answering no ends on the month screen.
		Activity month = next(next(location, R.id.selectButton), R.id.noButton);
		assertEquals(MonthlyCalendarActivity.class, month.getClass());
		PlanScreens app = new PlanScreens();
		app.month = month;

		Activity form = newPlanForm(app.day(15));
		// The form's calendar list starts on the account's calendar.
		assertEquals("user@example.com",
				((Spinner) form.findViewById(R.id.CalendarGroupSpinner)).getSelectedItem().toString());
		save(form, "Dentist", "Tokyo Station");

		Cursor stored = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.android.calendar/events"), new String[] {"title", "account_name"},
				null, null, null);
		// A row in the device calendar's events shows the plan went there and not to the app's own
		// store.
		assertTrue(stored.moveToNext());
		assertEquals("Dentist", stored.getString(0));
		assertEquals("user@example.com", stored.getString(1));
		stored.close();

		Activity plan = view(app.day(15), "Dentist");
		assertEquals("Tokyo Station", text(plan, R.id.Place));
		click(plan, R.id.DeleteButton);
		confirm();
		// Confirming the delete leaves the 15th with no plans.
		assertEquals(Arrays.asList(), plans(app.day(15)));

		// dailyPlan adds a plan named Walk, which the checks below expect on the 15th through the
		// 18th.
		app.dailyPlan("Walk");
		click(view(app.day(16), "Walk"), R.id.DeleteButton);
		choose(0);
		// Option 0 removed only the 16th; the 15th still has Walk.
		assertEquals(Arrays.asList("Walk"), app.plansOn(15));
		assertEquals(Arrays.asList(), app.plansOn(16));
		// Edit opens the form on the 17th's Walk, saved with a new title and an empty place.
		save(next(view(app.day(17), "Walk"), R.id.EditButton), "Swim", "");
		choose(0);
		assertEquals(Arrays.asList("Swim"), app.plansOn(17));
		assertEquals(Arrays.asList("Walk"), app.plansOn(18));
	}
}
