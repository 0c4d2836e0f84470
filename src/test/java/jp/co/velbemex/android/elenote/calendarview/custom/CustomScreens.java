package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.billingutil.PlayBillingShadow;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the custom design's month page of a set-up app (launcher, then the calendar it names), its
 * drawer and footer, and the screens that they start.
 */
final class CustomScreens {
	static final int DRAWER_HANDWRITE = 12;
	static final int DRAWER_VIEW_SETTING = 15;
	static final int DRAWER_REMOVE_ADS = 19;
	static final int DRAWER_POINT_MANAGE = 20;

	private CustomScreens() {
	}

	/** The month page (child of the host's ActivityGroup), reached from the launcher of a set-up app; no test purchases. */
	static Activity monthPage() throws Exception {
		StartApp.host();
		PlayBillingShadow.PRICES.clear();
		PlayBillingShadow.OWNED.clear();
		return ((ActivityGroup) StartApp.setUpCalendar()).getLocalActivityManager().getCurrentActivity();
	}

	/** Opens the page's drawer with its menu button and taps the row; returns what that starts. */
	static Intent drawer(Activity page, int row) {
		page.findViewById(R.id.btn_menu).performClick();
		ShadowLooper.idleMainLooper();
		ListView menu = (ListView) page.findViewById(R.id.ll_drawer_menu);
		menu.performItemClick(menu.getChildAt(row - menu.getFirstVisiblePosition()), row, row);
		ShadowLooper.idleMainLooper();
		return started();
	}

	/** The footer's tool button whose word is the given one. */
	static View footer(Activity page, String word) {
		for (int slot = 1; slot <= 5; slot++) {
			View tool = page.findViewById(page.getResources().getIdentifier("ll_footer_" + slot, "id",
					page.getPackageName()));
			if (tool.getVisibility() == View.VISIBLE
					&& word.equals(((TextView) tool.findViewWithTag("word")).getText().toString())) {
				return tool.findViewById(page.getResources().getIdentifier("iv_footer_" + slot, "id",
						page.getPackageName()));
			}
		}
		return null;
	}

	/** Presses the shown button with that word on a screen and lets it settle. */
	static void press(Activity screen, String word) {
		ArrayList<View> found = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
		for (View button : found) {
			if (button.isShown() && button.isClickable()
					&& ((TextView) button).getText().toString().equals(word)) {
				button.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no button " + word);
	}

	/** Lets the main looper and the screens' download threads run until the condition holds (at most 20 s). */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(what, condition.getAsBoolean());
	}

	/** A picture file that a picker app (gallery, crop) hands back: the host's part. */
	static Uri picture(Activity activity, String name) throws IOException {
		File file = new File(activity.getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.MAGENTA);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return Uri.fromFile(file);
	}

	/** The next activity that any screen started, or null. */
	static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the activity of an intent that a screen sent, as the system would, and lets it settle. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent intent) {
		assertNotNull("a screen was started", intent);
		ActivityController<T> controller = (ActivityController<T>) Robolectric.buildActivity(
				StartApp.activityClass(intent), intent);
		T activity = controller.setup().get();
		controller.windowFocusChanged(true);
		ShadowLooper.idleMainLooper();
		return activity;
	}
}
