/*
 * Drives the launch flow in Robolectric with a paused main looper. Each screen is built through
 * setup, the looper is drained, and the activity that screen started is launched next, so a test
 * follows the same chain the app would. StartApp.host runs before each test. The tests cover the
 * first-run sequence from the terms to the month calendar, cancelling the terms, later starts that
 * read last_calendar, widget extras that pick a calendar, and a companion-app list shown before
 * the terms.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import jp.co.velbemex.android.elenote.calendar.DailyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.WeeklyCalendarActivity;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1: the start from the launcher, as a new user and as a returning one. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FirstRunTest {

	@Before
	public void host() throws Exception {
		StartApp.host();
	}

	private static Activity launch(Intent intent) {
		// StartApp.activityClass resolves the intent to a class for buildActivity, and setup takes
		// the activity through create, start and resume.
		Activity activity = Robolectric.buildActivity(StartApp.activityClass(intent), intent).setup().get();
		// In paused mode, posted work runs only when the looper is idled, so it is drained here
		// before the caller inspects the screen.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Clicks the view and starts the screen that the click opened. */
	private static Activity click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
		// The shadow only records the intent that the click started, so the next screen is built
		// explicitly from it.
		return launch(shadowOf(activity).getNextStartedActivity());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static Intent launcher() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	private static Activity startFromLauncher() {
		// The launcher intent opens an entry activity that in turn starts the first real screen,
		// and that second intent is the one launched and returned.
		return launch(shadowOf(launch(launcher())).getNextStartedActivity());
	}

	@Test
	public void firstRunAcceptsTermsChoosesLocalAndLandsOnThisMonth() {
		Activity permission = startFromLauncher();
		assertEquals(UserPermissionActivity.class, permission.getClass());
		Activity location = click(permission, R.id.acceptButton);
		assertEquals(SettingSaveLocationActivity.class, location.getClass());
		((android.widget.RadioGroup) location.findViewById(R.id.save_loc_radio)).check(R.id.loc_velbemex);
		Activity holiday = click(location, R.id.selectButton);
		assertEquals(LoadHolidayActivity.class, holiday.getClass());
		Activity month = click(holiday, R.id.noButton);
		assertEquals(MonthlyCalendarActivity.class, month.getClass());

		assertEquals("local", EleNotePackageUtil.getEleNotePreference(month).getString("save_location", null));
		Calendar now = Calendar.getInstance();
		// The month page is the design's child activity, embedded in the calendar screen.
		Activity page = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
		assertEquals(String.valueOf(now.get(Calendar.YEAR)), text(page, R.id.tv_header_year_number));
		// Calendar.MONTH is zero-based, so January is 0 and the header is expected to show 1.
		assertEquals(String.valueOf(now.get(Calendar.MONTH) + 1), text(page, R.id.tv_header_month_number));

		// The preferences written during the first run persist within the test, so this launcher
		// start skips the setup screens.
		assertEquals("a second start goes straight to the month", MonthlyCalendarActivity.class,
				startFromLauncher().getClass());
	}

	@Test
	public void cancellingTheTermsEndsTheApp() {
		Activity permission = startFromLauncher();
		permission.findViewById(R.id.cancelButton).performClick();
		assertTrue(permission.isFinishing());
		// Null shows that cancelling the terms started no further screen.
		assertNull(shadowOf(permission).getNextStartedActivity());
	}

	private static void setUpDone(String lastCalendar) {
		// These four keys mark setup as done, so the launcher can skip straight to a calendar.
		EleNotePackageUtil.getEleNotePreference(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("user_permission_accept", true).putString("save_location", "local")
				.putBoolean("first_settings", true).putString("last_calendar", lastCalendar).commit();
	}

	@Test
	public void laterStartsGoStraightToTheLastCalendar() {
		setUpDone("Weekly");
		assertEquals(WeeklyCalendarActivity.class, startFromLauncher().getClass());
	}

	@Test
	public void aWidgetOpensTheCalendarItNames() {
		setUpDone("Monthly");
		Class<?>[] screens = {MonthlyCalendarActivity.class, WeeklyCalendarActivity.class, DailyCalendarActivity.class};
		// Values 1, 2 and 3 index screens[0..2] as monthly, weekly and daily. last_calendar is
		// Monthly, so only the extra can lead to weekly or daily.
		for (int act = 1; act <= 3; act++) {
			Activity dummy = launch(launcher().putExtra("widget_call_act", act));
			assertEquals(screens[act - 1].getName(), shadowOf(dummy).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void anOutdatedCompanionAppIsListedBeforeTheTerms() {
		PackageInfo shukatsu = new PackageInfo();
		shukatsu.packageName = "jp.co.velbemex.android.shukatsu";
		// The companion package is registered with version code 10, and the launch check is
		// expected to treat that as outdated.
		shukatsu.versionCode = 10;
		shukatsu.applicationInfo = new ApplicationInfo();
		shukatsu.applicationInfo.packageName = shukatsu.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(shukatsu);

		Activity dummy = launch(launcher());
		Intent refresh = shadowOf(dummy).getNextStartedActivity();
		Activity list = launch(refresh);
		assertEquals(AppRefreshCheckActivity.class, list.getClass());
		((CheckBox) list.findViewById(R.id.app_dialog_display_check)).setChecked(true);
		list.findViewById(R.id.apps_refresh_ok).performClick();

		// Robolectric does not route a finished activity's result back to its caller, so the
		// list's result code and intent are delivered to the entry activity by hand.
		shadowOf(dummy).receiveResult(refresh, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(UserPermissionActivity.class.getName(),
				shadowOf(dummy).getNextStartedActivity().getComponent().getClassName());
		assertTrue("not shown again", EleNotePackageUtil.getEleNotePreference(dummy)
				.getBoolean("preference_put_checkbox_state", false));
	}
}
