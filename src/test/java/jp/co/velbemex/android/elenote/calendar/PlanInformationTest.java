/*
 * Robolectric test that takes one plan's view screen through its information rows: it adds two
 * text memos as rows, drags the second row above the first, taps a row to open its memo, and
 * deletes a row after confirming. The memos are inserted straight into the text memo content
 * provider first, so their URIs can be handed back as the picker's result. Taps, saves and waits
 * come from PlanScreens. Each check reopens the plan from the day screen, so order and deletion
 * are read back from what was stored, not from the open screen's views.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.CalledTextMemoActivity;

import static jp.co.velbemex.android.elenote.calendar.PlanScreens.choose;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.click;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.confirm;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.newPlanForm;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.save;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.settle;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J16: information rows linked to a plan: add, reorder, delete and open. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlanInformationTest {

	/**
	 * Inserts a memo row whose filename is the title plus ".txt" and returns the new row's URI as
	 * a string; that URI is what the picker result carries and what a row tap is expected to open.
	 */
	private static String memo(String title) {
		ContentValues values = new ContentValues();
		values.put("filename", title + ".txt");
		values.put("titlename", title);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(
				Uri.parse("content://jp.co.velbemex.android.elenote.contents/textmemo"), values).toString();
	}

	/**
	 * Collects the title text of each child of the information list in child order, so the
	 * assertions compare the order shown.
	 */
	private static List<String> rows(Activity plan) {
		LinearLayout rows = (LinearLayout) plan.findViewById(R.id.AddInfoList);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.infoTextView)).getText().toString());
		}
		return titles;
	}

	/**
	 * Builds a one-pointer event with x fixed at 10 and the given y, dispatches it to the view and
	 * recycles it.
	 */
	private static void touch(View view, int action, float rawY) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, rawY, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void informationRowsAreAddedReorderedOpenedAndDeleted() throws Exception {
		PlanScreens app = PlanScreens.start("local");
		String list = memo("Shopping list");
		String map = memo("Route");
		// The plan is saved on the 15th, then reopened from that day's list to get its view
		// screen.
		save(newPlanForm(app.day(15)), "Trip", "");
		Activity plan = view(app.day(15), "Trip");

		// Add: the picker list names the apps that give information; the text memo one answers with two memos.
		click(plan, R.id.AddInformationButton);
		// The picker entry is found by its label rather than a fixed position, so the test does
		// not depend on which other apps the list offers.
		choose(pickerIndex(plan));
		Intent pick = shadowOf(plan).getNextStartedActivity();
		assertEquals(CalledTextMemoActivity.class.getName(), pick.getComponent().getClassName());
		// The result carries parallel retUri and retTitle arrays; the rows are expected to appear
		// in the same order as the arrays.
		shadowOf(plan).receiveResult(pick, Activity.RESULT_OK, new Intent()
				.putExtra("retUri", new String[] {list, map}).putExtra("retTitle", new String[] {"Shopping list", "Route"}));
		settle();
		assertEquals(Arrays.asList("Shopping list", "Route"), rows(plan));

		// Reorder: hold the second row and drag it above the first.
		LinearLayout rowList = (LinearLayout) plan.findViewById(R.id.AddInfoList);
		// A long click on the second row's text starts the hold; the move and release then go to
		// the scroll view, landing one pixel below the first row's top on screen.
		rowList.getChildAt(1).findViewById(R.id.infoTextView).performLongClick();
		int[] at = new int[2];
		rowList.getChildAt(0).getLocationOnScreen(at);
		View scroll = plan.findViewById(R.id.ScrollView01);
		touch(scroll, MotionEvent.ACTION_MOVE, at[1] + 1);
		touch(scroll, MotionEvent.ACTION_UP, at[1] + 1);
		// The plan is reopened, so the swapped order must have been stored, not just redrawn.
		assertEquals(Arrays.asList("Route", "Shopping list"), rows(view(app.day(15), "Trip")));

		// Open: a tap on a row opens the linked memo.
		Activity again = view(app.day(15), "Trip");
		((LinearLayout) again.findViewById(R.id.AddInfoList)).getChildAt(0).findViewById(R.id.infoTextView).performClick();
		// After the swap, row 0 is "Route", so the started activity's data must be that memo's
		// URI.
		assertEquals(map, shadowOf(again).getNextStartedActivity().getData().toString());

		// Delete: the row's button, confirmed.
		((LinearLayout) again.findViewById(R.id.AddInfoList)).getChildAt(0).findViewById(R.id.infoImageButton).performClick();
		// confirm presses the delete dialog's positive button; only the other memo's row may
		// remain.
		confirm();
		assertEquals(Arrays.asList("Shopping list"), rows(view(app.day(15), "Trip")));
	}

	/** Where the text memo picker stands in the list of apps that the add button offers. */
	private static int pickerIndex(Activity plan) {
		// Compares the text at each list position with the TextMemoAPP string and returns the
		// first match; with no match the test fails.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (dialog.getListView().getItemAtPosition(i).toString().equals(plan.getString(R.string.TextMemoAPP))) {
				return i;
			}
		}
		throw new AssertionError("no text memo picker");
	}
}
