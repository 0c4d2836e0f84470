/*
 * Checks that the custom design's month page starts the right screen from each drawer row and each
 * footer icon. Each test sets up a finished first run with the month as the last screen and starts
 * it from the launcher. It then clicks on the hosted page and reads the started intents from the
 * outer screen's shadow. Expected class names are APP plus a relative name kept in an array
 * parallel to the positions or ids, so each pair of arrays must keep the same length and order.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.page;
import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.setUpDone;
import static jp.co.velbemex.android.elenote.calendar.CalendarScreens.startFromLauncher;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import jp.co.velbemex.android.elenote.R;

/** J9, J19: the drawer and the footer of the custom design's pages reach their screens. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CustomMenusTest {
	/**
	 * Prefix for the relative names in the screens arrays; a bare name such as
	 * "RecommendMenuActivity" therefore sits directly in this package.
	 */
	private static final String APP = "jp.co.velbemex.android.elenote.";

	@Test
	public void drawerItemsOpenTheirScreens() throws Exception {
		setUpDone("Monthly");
		Activity month = startFromLauncher(0);
		ListView drawer = page(month).findViewById(R.id.ll_drawer_menu);
		// Drawer positions, paired by index with the screens below; positions not in this list,
		// such as 0 to 3, 6, 7 and 13, are not checked.
		int[] items = {4, 5, 8, 9, 10, 11, 12, 14, 15, 18, 19, 20, 21};
		String[] screens = {"calendar.SearchInputActivity", "calendar.RefillViewActivity", "contents.TodoListActivity",
				"contents.TextMemoActivity", "contents.PhotoMemoActivity", "contents.VoiceMemoActivity",
				"calendarview.custom.HandWriteDownloadActivity", "calendar.PreferenceActivity",
				"calendarview.custom.preference.ViewSettingActivity", "RecommendMenuActivity",
				"calendarview.custom.billing.AdRemoveActivity", "calendarview.custom.billing.PointManageActivity",
				"VersionInfoActivity"};
		for (int i = 0; i < items.length; i++) {
			// The row view comes from the adapter so the click carries a real view, and the same
			// number is passed as both position and id.
			drawer.performItemClick(drawer.getAdapter().getView(items[i], null, drawer), items[i], items[i]);
			// getNextStartedActivity takes the intent off the queue, so each round sees only the
			// launch its own click caused.
			assertEquals(APP + screens[i], shadowOf(month).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void footerToolsOpenTheirScreens() throws Exception {
		setUpDone("Monthly");
		Activity month = startFromLauncher(0);
		// Footer icons 2 to 5 only; iv_footer_1, the week switch, is checked in MonthScreenTest.
		int[] tools = {R.id.iv_footer_2, R.id.iv_footer_3, R.id.iv_footer_4, R.id.iv_footer_5};
		String[] screens = {"contents.TodoListActivity", "contents.TextMemoActivity", "contents.VoiceMemoActivity",
				"calendarview.custom.HandWriteDownloadActivity"};
		for (int i = 0; i < tools.length; i++) {
			page(month).findViewById(tools[i]).performClick();
			assertEquals(APP + screens[i], shadowOf(month).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
