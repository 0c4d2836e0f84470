/*
 * Opens the custom month page and taps drawer rows by their position, checking that each of eight
 * rows starts the activity it names and that two rows lead, after a confirm dialog, to web pages.
 * The drawer helper returns the next started intent, so each tap is checked before the next one is
 * made.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

/** J19: the custom design's drawer menu: each row opens the screen that it names. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DrawerMenuTest {

	@Test
	public void eachRowOpensItsScreen() throws Exception {
		Activity page = CustomScreens.monthPage();
		String[][] rows = {{"4", "calendar.SearchInputActivity"}, {"8", "contents.TodoListActivity"},
				{"9", "contents.TextMemoActivity"}, {"10", "contents.PhotoMemoActivity"},
				{"11", "contents.VoiceMemoActivity"}, {"14", "calendar.PreferenceActivity"},
				{"18", "RecommendMenuActivity"}, {"21", "VersionInfoActivity"}};
		for (String[] row : rows) {
			Intent intent = CustomScreens.drawer(page, Integer.parseInt(row[0]));
			assertEquals(page.getPackageName() + "." + row[1], intent.getComponent().getClassName());
		}

		int[][] pages = {{17, R.string.manual_url}, {22, R.string.velbemex_apps_facebook}}; // help, Facebook
		for (int[] row : pages) { // each asks, then opens its page, which the server answers
			CustomScreens.drawer(page, row[0]);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			Intent opened = CustomScreens.started();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			// The opened address must be exactly the string resource, so the response check below
			// requests that same address.
			assertEquals(page.getString(row[1]), opened.getDataString());
			assertEquals(200, ((HttpURLConnection) new URL(opened.getDataString()).openConnection()).getResponseCode());
		}
	}
}
