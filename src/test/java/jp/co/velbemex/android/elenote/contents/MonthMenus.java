package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;

import static org.robolectric.Shadows.shadowOf;

/**
 * The way a user reaches the memo screens: from the launcher to the month screen, then its footer or drawer;
 * and the user's moves on the screens that open.
 */
class MonthMenus {
	final Activity month;
	final Activity page;

	MonthMenus() throws Exception {
		sdcard();
		month = StartApp.month();
		page = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * The device's SD card: one folder for the whole run, as a device has one path (the memo screens keep
	 * theirs in static fields), emptied before each test.
	 */
	private static void sdcard() throws Exception {
		Path card = Paths.get("target", "sdcard").toAbsolutePath();
		if (Files.exists(card)) {
			try (Stream<Path> all = Files.walk(card)) {
				all.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
		Files.createDirectories(card);
		ShadowEnvironment.setExternalStorageDirectory(card);
	}

	/** Taps the drawer menu's row with this title and returns the intent it starts. */
	Intent drawer(String title) {
		ListView menu = (ListView) page.findViewById(R.id.ll_drawer_menu);
		int row = Arrays.asList(page.getResources().getStringArray(R.array.drawer_menu_titles)).indexOf(title);
		menu.performItemClick(null, row, row);
		return started();
	}

	/** Taps the footer button labelled with this word and returns the intent it starts. */
	Intent footer(String word) {
		for (int slot = 1; slot <= 5; slot++) {
			View button = page.findViewById(page.getResources().getIdentifier("ll_footer_" + slot, "id", page.getPackageName()));
			TextView label = (TextView) button.findViewWithTag("word");
			if (button.getVisibility() == View.VISIBLE && word.equals(label.getText().toString())) {
				page.findViewById(page.getResources().getIdentifier("iv_footer_" + slot, "id", page.getPackageName())).performClick();
				return started();
			}
		}
		throw new AssertionError("no footer button " + word);
	}

	private Intent started() {
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(month).getNextStartedActivity();
		return next != null ? next : shadowOf(page).getNextStartedActivity();
	}

	static Activity start(Intent intent) {
		Activity activity = Robolectric.buildActivity(StartApp.activityClass(intent), intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	static List<String> texts(Activity activity) {
		return StartApp.visibleTexts(activity.getWindow().getDecorView());
	}

	/** The screen that `to` started with this intent ends (its result is set); `to` gets the result. */
	static void returnTo(Activity to, Intent started, Activity from) {
		ShadowLooper.idleMainLooper();
		result(to, started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** What another app (camera, gallery, recorder) started with this intent answers. */
	static void result(Activity to, Intent started, int code, Intent data) {
		shadowOf(to).receiveResult(started, code, data);
		ShadowLooper.idleMainLooper();
	}

	/** The user presses Back on a screen that `to` started. */
	static void back(Activity from, Activity to, Intent started) {
		from.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returnTo(to, started, from);
	}

	/** Taps a list row as a user does. */
	static void tapRow(Activity screen, int id, int row) {
		ListView rows = (ListView) screen.findViewById(id);
		rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses a list row and picks the item with this title from the context menu that opens. */
	static void contextMenu(Activity screen, int id, int row, String item) {
		ListView rows = (ListView) screen.findViewById(id);
		rows.getChildAt(row).performLongClick();
		ShadowLooper.idleMainLooper();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(items.getChildAt(i), i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Presses OK on the dialog on top. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}
