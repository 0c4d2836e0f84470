/*
 * Drives the month page's stamp features end to end under Robolectric with a paused main looper,
 * so each click is followed by an explicit idle before its dialog or started intent is read. Each
 * test opens a fresh month page through CustomScreens. The helpers long-press the 15th, pick an
 * item from whichever AlertDialog is newest, and return the intent that item starts, so the day
 * menu, the gallery's Add menu and the delete choice all go through one path. The stamp test
 * checks its settings and stamp in storage, then reopens the month page to see them drawn.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendar.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.database.StampSettingDAO;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.StampSettingActivity;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: the stamp tutorial, stamp settings, a stamp added from the gallery and put on a day from the month page, then taken off. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StampTest {
	/**
	 * These are list positions, not ids: PICK_FROM_GALLERY, STAMP_FRIENDS and BATTERY_SAVER index
	 * the gallery's Add dialog, and DELETE indexes the list the day menu's stamp item shows once
	 * the day already has a stamp.
	 */
	static final int PICK_FROM_GALLERY = 3, STAMP_FRIENDS = 0, BATTERY_SAVER = 1, DELETE = 1;

	@Test
	public void aPictureBecomesADaysStampAndIsTakenOff() throws Exception {
		Activity page = CustomScreens.monthPage();
		StampSettingActivity stampSettings = ViewSettingTest.openRow(page, ViewSettingTest.STAMP_SETTING);
		((SeekBar) stampSettings.findViewById(R.id.sb_stamp_size)).setProgress(5);
		((SeekBar) stampSettings.findViewById(R.id.sb_stamp_alpha)).setProgress(60);
		// The label shows the progress plus one, so progress 5 reads "6", while the stored size
		// checked below stays 5.
		assertEquals("6", ((TextView) stampSettings.findViewById(R.id.tv_stamp_size)).getText().toString());
		CheckBox autoTrim = (CheckBox) stampSettings.findViewById(R.id.cb_auto_triming);
		assertEquals(View.VISIBLE, autoTrim.getVisibility());
		// The box is clicked only when unchecked, because clicking a ticked box would turn
		// auto-trim off and fail the isStampAutoResize check.
		if (!autoTrim.isChecked()) {
			autoTrim.performClick();
		}
		CustomScreens.press(stampSettings, "Save");
		// Reads back what Save stored for the page's view, not the screen's in-memory state.
		ViewSettingData saved = ViewSettingData.getInstanceFromViewId(page, ((AbstCalendarActivity) page).getViewId(), 1);
		assertEquals(5, saved.getStampSize());
		assertEquals(60, saved.getStampAlpha());
		assertTrue(saved.isStampAutoResize());

		// Item 2 of the day menu is the stamp item, and its intent carries the long-pressed day in
		// selectDate, which is later used to look up the stored stamp.
		Intent galleryIntent = dayMenu(page, 2);
		long day = galleryIntent.getLongExtra("selectDate", 0);
		SealGalleryActivity gallery = CustomScreens.open(galleryIntent);
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.iv_empty).getVisibility());
		CustomScreens.press(gallery, "Add");
		Intent pick = chooseItem(gallery, PICK_FROM_GALLERY);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// receiveResult hands the picker's answer to the gallery's onActivityResult, with a
		// content URI made for the test as the chosen picture.
		shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(CustomScreens.picture(gallery, "photo.png")));
		ReflectionHelpers.callInstanceMethod(gallery, "onResume"); // back on screen after the picker
		// Idling runs what the result and onResume posted, so the grid is counted only after that
		// work has run.
		ShadowLooper.idleMainLooper();
		RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.rv_gallery);
		assertEquals("the picture is cut square and kept", 1, grid.getAdapter().getItemCount());
		// Without a measure and a layout the RecyclerView has no child views and getChildAt(0)
		// would return null; 480 by 480 gives the first cell room to be laid out.
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 480);
		grid.getChildAt(0).performClick();
		// Tapping a picture stores it as the stamp of the selected day and closes the gallery.
		assertTrue(gallery.isFinishing());
		StampSettingDAO stamps = new StampSettingDAO(page);
		assertNotNull("the day has the stamp", stamps.getSealUriByDate(day));

		// A newly opened month page reads stamps from storage, so a drawable in the 15th's stamp
		// frame shows the stored stamp is drawn.
		Activity again = CustomScreens.monthPage();
		assertNotNull("the month shows it", ((ImageView) ((View) day15(again).getParent()).findViewById(R.id.stamp_frame)).getDrawable());
		// The day now has a stamp, so the stamp item opens a choice list instead of the gallery,
		// and DELETE removes the stamp stored for the same date.
		dayMenu(again, 2);
		chooseItem(again, DELETE);
		assertNull(stamps.getSealUriByDate(day));
	}

	@Test
	public void theHolidaySettingStartsFromTheDaysState() throws Exception {
		Activity page = CustomScreens.monthPage();
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The date is read in UTC, so its weekday and its %tF form (yyyy-MM-dd) describe the same
		// day that selectDate holds.
		date.setTimeInMillis(dayMenu(page, 2).getLongExtra("selectDate", 0));
		// a day with no holiday row: only its weekday decides
		page.getContentResolver().delete(Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(page)
				+ "/holidays"), "datetime=?", new String[] {String.format(Locale.US, "%tF", date)});
		// Item 0 opens the holiday choice, whose pre-checked row is the day's current state.
		dayMenu(page, 0);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// With no holiday row, Saturday and Sunday are expected to count as holidays and every
		// other weekday not.
		boolean weekend = date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
		assertEquals(weekend ? "Holiday" : "Not a holiday", choices.getItemAtPosition(choices.getCheckedItemPosition()));
	}

	@Test
	public void withoutTheStampAppsTheirStorePagesAreOffered() throws Exception {
		Activity page = CustomScreens.monthPage();
		SealGalleryActivity gallery = CustomScreens.open(dayMenu(page, 2));
		CustomScreens.press(gallery, "Add");
		StampFrendsInfoActivity info = CustomScreens.open(chooseItem(gallery, STAMP_FRIENDS));
		CustomScreens.press(info, "Download");
		Intent store = CustomScreens.started();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getData().toString().startsWith("market://details?id="));

		// The gallery is still there behind the info screen, so its Add dialog can be opened again
		// for the battery saver item.
		CustomScreens.press(gallery, "Add");
		BatterySaverInfoActivity batterySaver = CustomScreens.open(chooseItem(gallery, BATTERY_SAVER));
		CustomScreens.press(batterySaver, "Close");
		assertTrue(batterySaver.isFinishing());
	}

	@Test
	public void theStampTutorialShowsOnceOnTheMonthScreen() throws Exception {
		Activity page = CustomScreens.monthPage();
		SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(page);
		// Clearing the flag and zeroing the static startCount make the next
		// MonthlyCalendarActivity act as the first start of a process, which is when it starts the
		// tutorial.
		settings.edit().putBoolean("stamp_frends_tutorial_showed", false).commit();
		ReflectionHelpers.setStaticField(MonthlyCalendarActivity.class, "startCount", 0); // a new process
		// Drains the intents queued by earlier starts, so that started() after the rebuild returns
		// the tutorial's intent; the condition does all the work.
		while (CustomScreens.started() != null) {
			// what the first start opened
		}
		Robolectric.buildActivity(MonthlyCalendarActivity.class).setup();
		StampTutorialActivity tutorial = CustomScreens.open(CustomScreens.started());
		CustomScreens.press(tutorial, "Close");
		assertTrue(tutorial.isFinishing());
		// Closing the tutorial stores the flag that marks it as shown.
		assertTrue(settings.getBoolean("stamp_frends_tutorial_showed", false));
	}

	/** Long-presses the 15th on the month page and picks an item of its day menu (0 holiday, 1 colour, 2 stamp). */
	private static Intent dayMenu(Activity page, int item) {
		day15(page).performLongClick();
		// The long click's dialog shows only after the paused looper is idled, and chooseItem
		// reads it through ShadowDialog.getLatestDialog.
		ShadowLooper.idleMainLooper();
		return chooseItem(page, item);
	}

	/** The touchable panel of the 15th on the month page. */
	private static View day15(Activity page) {
		// Only the flipper's current page is searched, since its other pages hold other months.
		View shown = ((ViewFlipper) page.findViewById(R.id.vf_calendar)).getCurrentView();
		for (View panel : shown.getTouchables()) {
			// The date number sits beside the touchable panel, so it is looked up through the
			// panel's parent; panels without one are skipped, and the first panel whose number
			// reads 15 is returned.
			TextView date = (TextView) ((View) panel.getParent()).findViewById(R.id.tv_date_number);
			if (date != null && date.getText().toString().equals("15")) {
				return panel;
			}
		}
		throw new AssertionError("no 15th");
	}

	/** Taps an item of the latest dialog's list; returns what that starts. */
	private static Intent chooseItem(Activity screen, int item) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// getListView is null for a dialog that supplies its own view, so the decor view is
		// searched for its first ListView instead.
		ListView list = dialog.getListView() != null ? dialog.getListView() : findList(dialog.getWindow().getDecorView());
		return ViewSettingTest.tapRow(screen, list, item);
	}

	/**
	 * Depth-first search that returns the first ListView in child order, or null when the tree
	 * holds none.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
