package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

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

		CustomScreens.drawer(page, 17); // help: asks, then opens the online manual
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent manual = CustomScreens.started();
		assertEquals(Intent.ACTION_VIEW, manual.getAction());
		assertEquals(page.getString(R.string.manual_url), manual.getDataString());
	}
}
