/*
 * Saves three plans through the form and opens the search screen from the month page's drawer
 * menu. It checks which titles a keyword search lists, then repeats the search narrowed by a start
 * day picked in a DatePickerDialog. search() types the keyword, presses OK and returns the result
 * screen that started; results() reads that screen's titles. Both searches use the same input
 * screen, so the start day picked there carries into the second search.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.velbemex.android.elenote.R;

import static jp.co.velbemex.android.elenote.calendar.PlanScreens.click;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.newPlanForm;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.next;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.open;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.page;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.save;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.settle;
import static jp.co.velbemex.android.elenote.calendar.PlanScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J17: search plans by keyword and by date range, from the month screen's menu. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SearchTest {

	/**
	 * Rows without a title view are skipped, so only plan rows count.
	 */
	private static List<String> results(Activity found) {
		LinearLayout items = (LinearLayout) found.findViewById(R.id.AddInfoList);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView title = (TextView) items.getChildAt(i).findViewById(R.id.title);
			if (title != null) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	private static Activity search(Activity input, String keyword) {
		((EditText) input.findViewById(R.id.TitleEdit)).setText(keyword);
		click(input, R.id.Ok);
		return next(input);
	}

	@Test
	public void plansAreFoundByKeywordAndDateRange() throws Exception {
		// Two titles contain the keyword, one on the 15th and one on the 17th; the third plan's
		// title does not.
		PlanScreens app = PlanScreens.start("local");
		save(newPlanForm(app.day(15)), "Dentist", "Clinic");
		save(newPlanForm(app.day(17)), "Dentist check", "");
		save(newPlanForm(app.day(17)), "Walk", "");

		// The month page's menu: its search item.
		ListView menu = (ListView) page(app.month).findViewById(R.id.ll_drawer_menu);
		menu.performItemClick(null, 4, 4);
		settle();
		// The menu click starts the input screen from the month page, so its intent is read there.
		Activity input = open(shadowOf(page(app.month)).getNextStartedActivity());
		Activity found = search(input, "Dentist");
		assertEquals(Arrays.asList("Dentist", "Dentist check"), results(found));

		// From the 16th on, only the later one.
		click(input, R.id.StartDayButton);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		// The 16th lies between the 15th and the 17th, so only the plan on the 17th is still found
		// after this start day.
		picker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 16);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Arrays.asList("Dentist check"), results(search(input, "Dentist")));

		// A found plan opens its view screen.
		LinearLayout items = (LinearLayout) found.findViewById(R.id.AddInfoList);
		// Taps the first titled row of the first search's screen, which is "Dentist" in date
		// order.
		for (int i = 0; i < items.getChildCount(); i++) {
			if (items.getChildAt(i).findViewById(R.id.title) != null) {
				items.getChildAt(i).performClick();
				break;
			}
		}
		assertEquals("Dentist", text(open(shadowOf(found).getNextStartedActivity()), R.id.TitleText));
	}
}
