/*
 * Exercises ToolBarSettingActivity, where ticks choose which tools the month page's footer shows
 * and a drag reorders them. Rows are ticked through ViewSettingTest.tapRow, and the drag is driven
 * by synthetic touch events around a direct call to the list's long-click listener. Save stores
 * the list, so a newly opened month page shows the new order in its footer slots. The second test
 * deletes a stored row from toolbar_settings and checks that the screen still lists every title.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import jp.co.velbemex.android.elenote.calendarview.custom.database.CustomDBHelper;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.ToolBarSettingActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.ViewSettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J19: the month toolbar's tools, ticked and dragged in ToolBarSettingActivity, shown by the footer. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ToolBarSettingTest {
	// toolbar_edit_values rows
	static final int WEEK = 1, VOICE = 4, HANDWRITE = 5, VIEW_SETTINGS = 8;

	@Test
	public void ticksAndOrderReachTheFooter() throws Exception {
		Activity page = CustomScreens.monthPage();
		ToolBarSettingActivity toolbar = ViewSettingTest.openRow(page, ViewSettingTest.TOOLBAR_MONTHLY);
		ListView tools = (ListView) toolbar.findViewById(R.id.lv_toolbar);

		// Five tools are already ticked, so ticking a sixth is refused with a toast; unticking
		// Voice frees a slot, so View settings can then be ticked.
		ViewSettingTest.tapRow(toolbar, R.id.lv_toolbar, VIEW_SETTINGS);
		assertEquals("five are ticked already", "Up to five tools can be shown.", ShadowToast.getTextOfLatestToast());
		ViewSettingTest.tapRow(toolbar, R.id.lv_toolbar, VOICE);
		ViewSettingTest.tapRow(toolbar, R.id.lv_toolbar, VIEW_SETTINGS);

		// long-press Hand-write (the list's long click) and drag it above Week
		View from = tools.getChildAt(HANDWRITE), to = tools.getChildAt(WEEK);
		// The drag begins with a down on the Hand-write row, then the list's long-click listener
		// is invoked by hand, then a move and an up at the Week row's centre drop the row there.
		touch(tools, MotionEvent.ACTION_DOWN, from, 10);
		tools.getOnItemLongClickListener().onItemLongClick(tools, from, HANDWRITE, HANDWRITE);
		touch(tools, MotionEvent.ACTION_MOVE, to, 10);
		touch(tools, MotionEvent.ACTION_UP, to, 10);
		// Dropping on position 1 puts Hand-write memo at WEEK and pushes Week down one.
		assertEquals("Hand-write memo", tools.getItemAtPosition(WEEK));
		CustomScreens.press(toolbar, "Save");
		assertTrue(toolbar.isFinishing());

		Activity again = CustomScreens.monthPage();
		// Footer slots count from 1, so the moved tool fills slot 1 and Week slot 2.
		assertEquals("Hand-write memo", footerWord(again, 1));
		assertEquals("Week", footerWord(again, 2));
		View viewSettings = CustomScreens.footer(again, "View settings");
		assertNotNull(viewSettings);
		viewSettings.performClick();
		assertEquals(ViewSettingActivity.class.getName(), CustomScreens.started().getComponent().getClassName());
	}

	@Test
	public void aToolMissingFromTheStoredListIsStillOffered() throws Exception {
		Activity page = CustomScreens.monthPage();
		// a list stored by an older version, before the last tool was added
		new CustomDBHelper(page).getWritableDatabase().delete("toolbar_settings", "identifier=11", null);
		ToolBarSettingActivity toolbar = ViewSettingTest.openRow(page, ViewSettingTest.TOOLBAR_MONTHLY);
		ListView tools = (ListView) toolbar.findViewById(R.id.lv_toolbar);
		String[] titles = page.getResources().getStringArray(R.array.toolbar_edit_titles);
		assertEquals(titles.length, tools.getCount());
		// titles[11] is the title of identifier 11, expected after all the stored tools.
		assertEquals("offered last", titles[11], tools.getItemAtPosition(titles.length - 1));
	}

	private static String footerWord(Activity page, int slot) {
		// Slot ids are found by name, so slot 1 resolves to ll_footer_1, and the tool's label is
		// its child tagged "word".
		View tool = page.findViewById(page.getResources().getIdentifier("ll_footer_" + slot, "id", page.getPackageName()));
		return ((TextView) tool.findViewWithTag("word")).getText().toString();
	}

	private static void touch(ListView list, int action, View row, long wait) {
		long now = SystemClock.uptimeMillis();
		// The event is placed at the row's centre in list coordinates, computed from its left,
		// top, width and height.
		MotionEvent event = MotionEvent.obtain(now, now, action, row.getLeft() + row.getWidth() / 2f,
				row.getTop() + row.getHeight() / 2f, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
		// Advancing the main looper by wait milliseconds runs what the event posted before the
		// next event is sent.
		ShadowLooper.idleMainLooper(wait, TimeUnit.MILLISECONDS);
	}
}
