/*
 * Opens TutorialActivity by its class name, pages it to its last page and presses Use. It then
 * compares the calendarviews provider's row count before and after, and checks the newest row's
 * monthly view package.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J23: TutorialActivity, which nothing in the app starts, run through its manifest entry: "use" adds a custom view. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TutorialTest {

	@Test
	public void theLastPageOffersTheCustomViewAndUseAddsIt() throws Exception {
		CustomScreens.monthPage();
		Uri views = Uri.parse("content://" + RuntimeEnvironment.getApplication().getPackageName() + ".calendar/calendarviews");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The count is taken first, so the check after Use needs no fixed number of rows.
		int before = count(resolver.query(views, null, null, null, null));

		TutorialActivity tutorial = CustomScreens.open(new Intent().setClassName(
				RuntimeEnvironment.getApplication(), TutorialActivity.class.getName()));
		View buttons = tutorial.findViewById(R.id.ll_tutorial_buttons);
		// The buttons stay invisible until the pager reaches item 2, its last page.
		assertEquals(View.INVISIBLE, buttons.getVisibility());
		((ViewPager) tutorial.findViewById(R.id.vp_tutorial)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, buttons.getVisibility());
		CustomScreens.press(tutorial, "Use");

		assertTrue(tutorial.isFinishing());
		// Sorting by _id descending puts the row just added first.
		Cursor added = resolver.query(views, null, null, null, "_id desc");
		assertEquals(before + 1, added.getCount());
		added.moveToFirst();
		assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".calendarview.custom",
				added.getString(added.getColumnIndex("monthly_view_package")));
		added.close();
	}

	/**
	 * Returns the row count and closes the cursor, so callers can pass a query inline.
	 */
	private static int count(Cursor cursor) {
		int rows = cursor.getCount();
		cursor.close();
		return rows;
	}
}
