/*
 * Drives a calendar screen through its choices of view and the first-start flow. Covered are the
 * change-view button, a swipe on the custom page, the long-press dialog, the stamp tutorial and
 * the offer of a view for a new design, the options menu for the local and google stores, and the
 * refill list. The current view is read from the current_calendar_view preference: view 1 is the
 * custom design's view, and useDefaultDesign adds the app's own design and makes it current. Each
 * step that swaps the hosted page is followed by settle, because the new page reads its plans off
 * the main thread.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.VersionInfoActivity;
import jp.co.velbemex.android.elenote.calendar.util.CreateCalendarViewActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.AbstCalendarActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.StampTutorialActivity;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.app;
import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.page;
import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.setUpDone;
import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.settle;
import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.start;
import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.startFromLauncher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9-J11: the views a calendar screen switches among through DesignManager, and what the first start offers. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DesignSwitchTest {

	/**
	 * Gives -1 when no view has been chosen.
	 */
	private static int currentView() {
		return EleNotePackageUtil.getEleNotePreference(app()).getInt("current_calendar_view", -1);
	}

	@Test
	public void changeViewFlipsToTheNextViewAndTheDialogChoosesOne() throws Exception {
		setUpDone("Monthly");
		// own is the id of the app's design view, now current, while view 1 stays the custom one.
		int own = CalendarScreens.useDefaultDesign();
		Activity month = startFromLauncher(0);
		// The app's own design hosts this package's MonthlyCalendarActivity; the custom design
		// uses the class of the same name in calendarview.custom.
		assertEquals(MonthlyCalendarActivity.class, page(month).getClass());

		// A click steps to the next view, here from own to view 1.
		page(month).findViewById(R.id.button_changeview).performClick();
		settle();
		assertEquals(jp.co.velbemex.android.elenote.calendarview.custom.MonthlyCalendarActivity.class, page(month).getClass());
		assertEquals(1, currentView());

		// A swipe up on the custom page asks the screen, by broadcast, for the next view.
		((AbstCalendarActivity) page(month)).onUpFlip();
		settle();
		assertEquals(MonthlyCalendarActivity.class, page(month).getClass());
		assertEquals(own, currentView());

		// A long click opens a list of views instead; row 0 is expected to be view 1, whose page
		// is a custom AbstCalendarActivity.
		page(month).findViewById(R.id.button_changeview).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, 0, 0);
		settle();
		assertEquals(1, currentView());
		assertTrue(page(month) instanceof AbstCalendarActivity);
	}

	@Test
	public void theFirstStartShowsTheStampTutorialThenOffersAViewForANewDesign() throws Exception {
		setUpDone("Monthly");
		// Both values are reset so this start counts as the first: the stamp tutorial flag is off
		// and the month screen's static start counter is zero.
		EleNotePackageUtil.getEleNotePreference(app()).edit().putBoolean("stamp_frends_tutorial_showed", false).commit();
		ReflectionHelpers.setStaticField(MonthlyCalendarActivity.class, "startCount", 0);
		// A design is installed: the system tells the app's package receivers.
		PackageInfo design = new PackageInfo();
		// The fake package carries a label, which later becomes the name of the offered view.
		design.packageName = "jp.co.velbemex.android.elenote.design.sakura";
		design.applicationInfo = new ApplicationInfo();
		design.applicationInfo.packageName = design.packageName;
		design.applicationInfo.nonLocalizedLabel = "Sakura";
		shadowOf(app().getPackageManager()).installPackage(design);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + design.packageName));
		// Each receiver the application has for PACKAGE_ADDED is called directly with the
		// package's uri, as on an install.
		for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(added)) {
			receiver.onReceive(app(), added);
		}

		Activity month = startFromLauncher(0);
		// The stamp tutorial must be started first, before any view is offered.
		Intent tutorial = shadowOf(month).getNextStartedActivity();
		assertEquals(StampTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		Activity shown = start(tutorial);
		java.util.ArrayList<View> close = new java.util.ArrayList<View>();
		shown.getWindow().getDecorView().findViewsWithText(close, shown.getString(R.string.close), View.FIND_VIEWS_WITH_TEXT);
		close.get(0).performClick();
		assertTrue(shown.isFinishing());
		// Passes the tutorial's result code back to the month screen so it can go on to the next
		// step of the first start.
		shadowOf(month).receiveResult(tutorial, shadowOf(shown).getResultCode(), null);

		Intent offer = shadowOf(month).getNextStartedActivity();
		// Only after the tutorial is closed is the view creation for the installed design offered.
		assertEquals(CreateCalendarViewActivity.class.getName(), offer.getComponent().getClassName());
		Activity create = start(offer);
		create.findViewById(R.id.CompleteButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// The new view, named after the design, is the current one (its pages come from the design's own resources).
		Cursor view = app().getContentResolver().query(Uri.parse(CalendarScreens.CALENDAR + "calendarviews/" + currentView()),
				new String[] {"calendar_name", "monthly_view_package"}, null, null, null);
		assertTrue(view.moveToFirst());
		// Both columns are joined so one assertion shows them together: the name is the package
		// label and the monthly pages come from the design package.
		assertEquals("Sakura " + design.packageName, view.getString(0) + " " + view.getString(1));
		view.close();
	}

	@Test
	public void theOptionsMenuOfTheDefaultDesignReachesItsScreens() throws Exception {
		setUpDone("Monthly");
		CalendarScreens.useDefaultDesign();
		Activity month = startFromLauncher(0);
		// onPrepareOptionsMenu fills this menu, so items can then be looked up by id.
		RoboMenu menu = new RoboMenu(month);
		month.onPrepareOptionsMenu(menu);
		// Item id 6 is absent when the store is local.
		assertNull("reload is for the google store only", menu.findItem(6));
		Class<?>[] screens = {PreferenceActivity.class, ViewAppPreferenceActivity.class, VersionInfoActivity.class,
				SearchInputActivity.class};
		// Item ids paired by index with the screens above.
		int[] items = {1, 8, 4, 9};
		for (int i = 0; i < items.length; i++) {
			month.onOptionsItemSelected(menu.findItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(month).getNextStartedActivity().getComponent().getClassName());
		}
		// Item 7 is sent as a stand-alone RoboMenuItem and shows a dialog instead of starting a
		// screen.
		month.onOptionsItemSelected(new RoboMenuItem(7));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void inTheGoogleStoreTheMenuReloadsTheCalendars() throws Exception {
		setUpDone("Monthly");
		// Both the preference and the new view say google, so the month screen uses the device
		// calendar store.
		EleNotePackageUtil.getEleNotePreference(app()).edit().putString("save_location", "google").commit();
		CalendarScreens.useDefaultDesign("google");
		Activity month = start(new Intent(app(), MonthlyCalendarActivity.class));
		RoboMenu menu = new RoboMenu(month);
		month.onPrepareOptionsMenu(menu);
		month.onOptionsItemSelected(menu.findItem(6));
		// The reload is seen as a sync request on the com.android.calendar authority, counted by
		// the shadow resolver; exactly one is expected.
		assertEquals(1, ShadowContentResolver.getStatus(null, "com.android.calendar").syncRequests);
	}

	@Test
	public void refillsListsTheServedDesignsNotInstalledAndATapOpensTheStore() throws Exception {
		setUpDone("Monthly");
		CalendarScreens.useDefaultDesign();
		Activity month = startFromLauncher(0);
		page(month).findViewById(R.id.button_refill).performClick();
		Intent open = shadowOf(month).getNextStartedActivity();
		assertEquals(RefillViewActivity.class.getName(), open.getComponent().getClassName());
		Activity refills = start(open);
		ListView list = refills.findViewById(R.id.refillView);
		// The list is filled off the main thread, so this polls up to 200 times at 50 ms, ten
		// seconds, running the main looper each time.
		for (int wait = 0; wait < 200 && list.getCount() == 0; wait++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Simple Blue", ((TextView) row.findViewById(R.id.refill_name)).getText().toString());
		list.performItemClick(row, 0, 0);
		// A tap opens the market: search for that refill's package name.
		assertEquals("market://search?q=pname:jp.co.velbemex.android.elenote.refill.simpleblue",
				shadowOf(refills).getNextStartedActivity().getDataString());
	}
}
