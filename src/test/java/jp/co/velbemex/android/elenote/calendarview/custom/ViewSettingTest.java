/*
 * Covers the view settings list and provides the navigation helpers the other screen tests share.
 * openRow opens the list from the month page's drawer and returns the screen a row starts. tapRow
 * clicks a list row, idles the paused looper and returns the next started intent. Each test opens
 * a fresh month page and the settings screen, and checks results through saved(), which reads the
 * stored view settings rather than the screen's state. The row constants are positions in the list
 * as shown outside Japan.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.calendar.util.ViewSettingColorPicker;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.ViewSettingActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.WeekColorPreferenceActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: the view settings list, opened from the month page's drawer. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ViewSettingTest {
	// Rows of view_setting_titles outside Japan (no rokuyo row)
	static final int START_WEEK = 1, WEEK_NO = 2, TEMPLATE = 4, BACKGROUND = 5, WEEK_COLOR = 6, FONT_DATE = 8,
			TOOLBAR_MONTHLY = 12, TOOLBAR_ICON = 15, STAMP_SETTING = 18;

	private Activity page;
	private ViewSettingActivity settings;

	@Before
	public void openSettings() throws Exception {
		page = CustomScreens.monthPage();
		settings = CustomScreens.open(CustomScreens.drawer(page, CustomScreens.DRAWER_VIEW_SETTING));
	}

	/** The screen that a row of the view settings opens, reached from the page's drawer. */
	static <T extends Activity> T openRow(Activity page, int row) throws Exception {
		// A new settings screen is opened on each call, so callers never depend on one already
		// being shown.
		ViewSettingActivity settings = CustomScreens.open(CustomScreens.drawer(page, CustomScreens.DRAWER_VIEW_SETTING));
		return CustomScreens.open(tapRow(settings, R.id.pref_list, row));
	}

	static Intent tapRow(Activity screen, int listId, int row) {
		return tapRow(screen, (ListView) screen.findViewById(listId), row);
	}

	static Intent tapRow(Activity screen, ListView list, int row) {
		// performItemClick needs the row's child view, so the adapter position is shifted by the
		// first visible position; the row number is passed as both position and id.
		list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
		ShadowLooper.idleMainLooper();
		return CustomScreens.started();
	}

	private ViewSettingData saved() {
		return ViewSettingData.getInstanceFromViewId(settings, ((AbstCalendarActivity) page).getViewId(), 1);
	}

	@Test
	public void switchesAndChoicesAreSaved() throws Exception {
		assertTrue(StartApp.visibleTexts(settings.getWindow().getDecorView()).contains("First day of the week"));
		// The current value is read first, so the check holds whichever way the switch starts.
		boolean weekNumbers = saved().isVisibleWeek();
		tapRow(settings, R.id.pref_list, WEEK_NO);
		assertEquals(!weekNumbers, saved().isVisibleWeek());

		tapRow(settings, R.id.pref_list, START_WEEK);
		AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choice 1 is stored as 2, which matches Calendar.MONDAY.
		days.getListView().performItemClick(null, 1, 1);
		assertEquals("Monday first", 2, saved().getStartWeek());
		// A new month page is opened so that the stored start day reaches its week header, whose
		// first name should be index 1 of week_names_japanese.
		View shown = ((ViewFlipper) CustomScreens.monthPage().findViewById(R.id.vf_calendar)).getCurrentView();
		assertEquals("the month's weeks start on Monday", page.getResources().getStringArray(R.array.week_names_japanese)[1],
				((TextView) ((ViewGroup) shown.findViewById(R.id.ll_week_name)).getChildAt(0)).getText().toString());

		tapRow(settings, R.id.pref_list, TOOLBAR_ICON);
		AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
		colours.getListView().performItemClick(null, 1, 1);
		assertEquals(1, saved().getToolbarIconColor());
		ListView rows = (ListView) settings.findViewById(R.id.pref_list);
		// The row is rebuilt through the adapter's getView, so its summary shows the stored
		// colour's name, White for 1.
		assertEquals("White", ((TextView) rows.getAdapter().getView(TOOLBAR_ICON, null, rows).findViewById(R.id.text2))
				.getText().toString());
	}

	@Test
	public void eachRowOpensItsScreen() {
		assertEquals("preference.TemplateListActivity", screen(TEMPLATE));
		// Without a purchase the background row opens the billing screen rather than its settings.
		assertEquals("unpaid: the purchase first", "billing.BackgroundBillingActivity", screen(BACKGROUND));
		assertEquals("preference.WeekColorPreferenceActivity", screen(WEEK_COLOR));
		assertEquals("preference.FontSettingActivity", screen(FONT_DATE));
		assertEquals("preference.ToolBarSettingActivity", screen(TOOLBAR_MONTHLY));
		assertEquals("preference.StampSettingActivity", screen(STAMP_SETTING));
	}

	@Test
	public void aWeekdayColourIsPickedAndSaved() throws Exception {
		WeekColorPreferenceActivity colours = openRow(page, WEEK_COLOR);
		Intent picker = tapRow(colours, android.R.id.list, 0);
		assertEquals(ViewSettingColorPicker.class.getName(),
				picker.getComponent().getClassName());
		// The picker answers with an argb extra; row 0 stores it as Sunday's colour, at index 0.
		shadowOf(colours).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("argb", 0xFF00AA00));
		assertEquals("Sunday's colour", Integer.valueOf(0xFF00AA00), saved().getWeekColors().get(0));
	}

	@Test
	public void aColourPickedWhileTheListWasRecreatedIsSaved() throws Exception {
		ActivityController<WeekColorPreferenceActivity> colours = Robolectric.buildActivity(
				WeekColorPreferenceActivity.class, tapRow(settings, R.id.pref_list, WEEK_COLOR)).setup();
		Intent picker = tapRow(colours.get(), android.R.id.list, 1);
		colours.recreate(); // e.g. turned while the picker is open
		// The result goes to the recreated instance, which must still know that row 1 was picked.
		shadowOf(colours.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("argb", 0xFF0000AA));
		assertEquals("Monday's colour", Integer.valueOf(0xFF0000AA), saved().getWeekColors().get(1));
	}

	private String screen(int row) {
		Intent intent = tapRow(settings, R.id.pref_list, row);
		// Each row's intent must carry the page's view setting id, so the opened screen edits the
		// same settings.
		assertEquals(saved().getViewSettingDbId(), intent.getLongExtra("view_setting_id", -1));
		// Strips this package and the dot after it, so
		// "...calendarview.custom.preference.TemplateListActivity" becomes
		// "preference.TemplateListActivity".
		return intent.getComponent().getClassName().substring(getClass().getPackage().getName().length() + 1);
	}
}
