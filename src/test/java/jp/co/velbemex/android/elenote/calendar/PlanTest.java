/*
 * Robolectric tests that each start the app with the "local" store and run the plan jobs from the
 * day screen: create, view, edit, copy and delete; this, all or following choices for repeating
 * plans; and the map button. Results are read back by reopening day screens through PlanScreens,
 * so the tests check what was stored and listed. Where a screen returns a result, its "method"
 * extra names the writes made. Repeat dialog positions 0, 1 and 2 stand for this occurrence, all
 * occurrences, and this and following.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.velbemex.android.elenote.R;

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

/** J12-J14 in the app's own store: new, view, edit, copy and delete plans from the day screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlanTest {
	/**
	 * Set anew before each test by openMonth, so every test starts from a fresh month screen.
	 */
	private PlanScreens app;

	@Before
	public void openMonth() throws Exception {
		app = PlanScreens.start("local");
	}

	@Test
	public void aNewPlanShowsInTheDayListAndItsViewScreen() {
		Activity form = newPlanForm(app.day(15));
		save(form, "Dentist", "Tokyo Station");
		assertTrue(form.isFinishing());
		// The form finishes after Done and reports a single "insert" in its result.
		assertEquals("insert", shadowOf(form).getResultIntent().getStringArrayExtra("method")[0]);

		Activity day = app.day(15);
		assertEquals(Arrays.asList("Dentist"), plans(day));
		Activity plan = view(day, "Dentist");
		assertEquals("Dentist", text(plan, R.id.TitleText));
		assertEquals("Tokyo Station", text(plan, R.id.Place));
		// A one-off plan must not show on the next day.
		assertEquals(Arrays.asList(), app.plansOn(16));
		// The app is launched again and the texts of its month page are collected, so the plan
		// must also show in the month grid.
		assertTrue("on the month page", CalendarScreens.texts(PlanScreens.page(PlanScreens.launch())
				.getWindow().getDecorView()).contains("Dentist"));
	}

	@Test
	public void anAllDayPlanWithAMemoStaysOnItsDay() {
		Activity form = newPlanForm(app.day(15));
		((CheckBox) form.findViewById(R.id.AllDayCheck)).setChecked(true);
		((EditText) form.findViewById(R.id.ContainEdit)).setText("Bring the card");
		save(form, "Holiday", "");
		// The all-day plan must stay on its own day and not show on either neighbouring day.
		assertEquals(Arrays.asList(), app.plansOn(14));
		assertEquals(Arrays.asList(), app.plansOn(16));
		assertEquals("Bring the card", text(view(app.day(15), "Holiday"), R.id.Content));
	}

	/** A new plan "Dentist" on the 15th, opened from the day list. */
	private Activity dentist(String place) {
		// Saves the plan on the 15th and returns its view screen, opened from that day's list.
		save(newPlanForm(app.day(15)), "Dentist", place);
		return view(app.day(15), "Dentist");
	}

	@Test
	public void editingAPlanRewritesIt() {
		Activity plan = dentist("");
		click(plan, R.id.EditButton);
		Activity edit = open(shadowOf(plan).getNextStartedActivity());
		assertEquals("Dentist", text(edit, R.id.TitleEdit));
		save(edit, "Dentist at ten", "Clinic");
		assertTrue(edit.isFinishing());

		Activity plan2 = view(app.day(15), "Dentist at ten");
		assertEquals("Clinic", text(plan2, R.id.Place));
		// The edit rewrites the plan in place: the day keeps a single entry, with the new title.
		assertEquals(Arrays.asList("Dentist at ten"), plans(app.day(15)));
	}

	@Test
	public void aPlanWithAReminderSavesAfterABlankTitleIsFixed() {
		Activity form = newPlanForm(app.day(15));
		form.findViewById(R.id.AddAlarmImageButton).performClick();
		save(form, "Dentist", "");
		Activity plan = view(app.day(15), "Dentist");
		click(plan, R.id.EditButton);
		Activity edit = open(shadowOf(plan).getNextStartedActivity());
		// A blank title is refused with the ChangeTitleError toast and leaves the form open, so
		// the second save on the same form succeeds.
		save(edit, "", "");
		assertEquals(edit.getString(R.string.ChangeTitleError), ShadowToast.getTextOfLatestToast());
		save(edit, "Dentist at ten", "");
		assertTrue(edit.isFinishing());
		assertEquals(Arrays.asList("Dentist at ten"), plans(app.day(15)));
	}

	@Test
	public void copyingAPlanAddsASecondOne() {
		Activity plan = dentist("");
		click(plan, R.id.ReplicaButton);
		confirm();
		Activity copy = open(shadowOf(plan).getNextStartedActivity());
		save(copy, "Dentist again", "");
		List<String> both = plans(app.day(15));
		// The two titles are sorted because the day list's order is not what this test checks.
		Collections.sort(both);
		assertEquals(Arrays.asList("Dentist", "Dentist again"), both);
	}

	@Test
	public void deletingAPlanRemovesIt() {
		Activity plan = dentist("");
		click(plan, R.id.DeleteButton);
		confirm();
		assertTrue(plan.isFinishing());
		// Deleting a one-off plan asks only for a confirmation and then returns "delete".
		assertEquals("delete", shadowOf(plan).getResultIntent().getStringArrayExtra("method")[0]);
		assertEquals(Arrays.asList(), app.plansOn(15));
	}

	private void dailyPlan(String title) {
		app.dailyPlan(title);
		// The check on the 17th shows that the series repeats past its first day.
		assertEquals(Arrays.asList(title), app.plansOn(17));
	}

	/** Deletes the occurrence on the day with one of the repeat choices: this, all, following. */
	private void deleteOccurrence(int day, String title, int choice) {
		Activity plan = view(app.day(day), title);
		click(plan, R.id.DeleteButton);
		choose(choice);
		assertTrue(plan.isFinishing());
	}

	@Test
	public void deletingThisOccurrenceLeavesTheOthers() {
		dailyPlan("Walk");
		// Deleting only the 16th must leave the days on both sides.
		deleteOccurrence(16, "Walk", 0);
		assertEquals(Arrays.asList("Walk"), app.plansOn(15));
		assertEquals(Arrays.asList(), app.plansOn(16));
		assertEquals(Arrays.asList("Walk"), app.plansOn(17));
	}

	@Test
	public void deletingAllOccurrencesRemovesTheSeries() {
		dailyPlan("Walk");
		deleteOccurrence(16, "Walk", 1);
		assertEquals(Arrays.asList(), app.plansOn(15));
		assertEquals(Arrays.asList(), app.plansOn(17));
	}

	@Test
	public void deletingThisAndFollowingKeepsTheEarlierOnes() {
		dailyPlan("Walk");
		// Deleting from the 17th onward must keep the 16th.
		deleteOccurrence(17, "Walk", 2);
		assertEquals(Arrays.asList("Walk"), app.plansOn(16));
		assertEquals(Arrays.asList(), app.plansOn(17));
		assertEquals(Arrays.asList(), app.plansOn(18));
	}

	/** Edits the title of the occurrence on the day with one of the repeat choices: this, all, following. */
	private Activity editOccurrence(int day, String title, int choice) {
		// The occurrence is always found by the title "Walk"; the title argument is the new title
		// typed into the form.
		Activity plan = view(app.day(day), "Walk");
		click(plan, R.id.EditButton);
		Activity edit = open(shadowOf(plan).getNextStartedActivity());
		((EditText) edit.findViewById(R.id.TitleEdit)).setText(title);
		click(edit, R.id.CompleteButton);
		// On a repeating plan, Done opens the repeat dialog, and the choice made there decides
		// which occurrences are rewritten.
		choose(choice);
		assertTrue(edit.isFinishing());
		return edit;
	}

	@Test
	public void editingThisOccurrenceChangesItAlone() {
		dailyPlan("Walk");
		editOccurrence(16, "Swim", 0);
		assertEquals(Arrays.asList("Walk"), app.plansOn(15));
		assertEquals(Arrays.asList("Swim"), app.plansOn(16));
		assertEquals(Arrays.asList("Walk"), app.plansOn(17));
	}

	@Test
	public void editingAllOccurrencesChangesTheSeries() {
		dailyPlan("Walk");
		editOccurrence(16, "Swim", 1);
		assertEquals(Arrays.asList("Swim"), app.plansOn(15));
		assertEquals(Arrays.asList("Swim"), app.plansOn(17));
	}

	@Test
	public void stoppingTheRepeatWithABlankTitleKeepsTheSeries() {
		dailyPlan("Walk");
		Activity plan = view(app.day(16), "Walk");
		click(plan, R.id.EditButton);
		Activity edit = open(shadowOf(plan).getNextStartedActivity());
		((Spinner) edit.findViewById(R.id.RepeatSpinner)).setSelection(0);
		save(edit, "", "");
		assertEquals(edit.getString(R.string.ChangeTitleError), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Walk"), app.plansOn(15));
		assertEquals(Arrays.asList("Walk"), app.plansOn(17));
	}

	@Test
	public void editingThisAndFollowingReturnsTheNewPlan() {
		dailyPlan("Walk");
		Intent result = shadowOf(editOccurrence(17, "Run", 2)).getResultIntent();
		List<String> methods = new ArrayList<String>(Arrays.asList(result.getStringArrayExtra("method")));
		// The methods are sorted because the test checks which writes were made, not their order.
		Collections.sort(methods);
		assertEquals(Arrays.asList("insert", "update"), methods);
		assertEquals(Arrays.asList("Walk"), app.plansOn(16));
		// The old title stays before the 17th and the new one shows after it.
		assertEquals(Arrays.asList("Run"), app.plansOn(18));
	}

	@Test
	public void theMapButtonOpensAMapOfThePlace() {
		Activity plan = dentist("Tokyo Station");
		click(plan, R.id.MapButton);
		Intent map = shadowOf(plan).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map is an ACTION_VIEW intent with a geo URI whose query holds coordinates for the
		// saved place, at zoom 19.
		assertEquals("geo:0,0?q=35.681,139.767&z=19", map.getData().toString());
	}
}
