/*
 * Follows a font from the date row of the view settings: the list dialog, the detail screen, the
 * download into the app's files and the choice handed back. After Save, it reads the stored view
 * setting to check the font path and that the template is marked changed. A second test opens the
 * detail screen straight away with a download address that finds no font, and checks the failure
 * toast and that the font cannot be used.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.FontDetailActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.FontSettingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19: a font from the list in assets, downloaded from the stand-in server and chosen for the dates. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FontSettingTest {

	@Test
	public void aDownloadedFontIsChosenForTheDates() throws Exception {
		Activity page = CustomScreens.monthPage();
		// Opens the view settings' date-font row on the month page through the view-setting test's
		// helper.
		FontSettingActivity fonts = ViewSettingTest.openRow(page, ViewSettingTest.FONT_DATE);
		assertEquals("Standard font", ((TextView) fonts.findViewById(R.id.et_font)).getText().toString());
		assertEquals("the size is only for events", View.GONE, fonts.findViewById(R.id.et_size).getVisibility());

		fonts.findViewById(R.id.et_font).performClick();
		// Tapping the font field opens a dialog, and its list holds the fonts to choose from.
		ListView list = (ListView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.lv_font);
		Intent detailIntent = ViewSettingTest.tapRow(fonts, list, 1);
		final FontDetailActivity detail = CustomScreens.open(detailIntent);
		assertEquals("DejaVu Sans", ((TextView) detail.findViewById(R.id.tv_font_name)).getText().toString());
		CustomScreens.press(detail, "Download");
		// Download runs off the main thread, so the helper sleeps and idles the looper until the
		// "Use" button shows, for at most 20 seconds.
		CustomScreens.await("downloaded", () -> detail.findViewById(R.id.btn_use).getVisibility() == View.VISIBLE);
		// The download must leave the font file under "font/" in the app's files directory.
		assertTrue(new File(detail.getFilesDir(), "font/DejaVuSans.ttf").isFile());
		CustomScreens.press(detail, "Use");
		// The detail screen's result intent is handed to the font screen by hand, as the system
		// would deliver it.
		shadowOf(fonts).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		assertEquals("DejaVu Sans", ((TextView) fonts.findViewById(R.id.et_font)).getText().toString());
		CustomScreens.press(fonts, "Save");

		// Reads the stored setting back for the page's view id rather than trusting the screen, so
		// the "Save" press is what is tested.
		ViewSettingData saved = ViewSettingData.getInstanceFromViewId(page, ((AbstCalendarActivity) page).getViewId(), 1);
		assertEquals(new File(detail.getFilesDir(), "font/DejaVuSans.ttf").getPath(), saved.getFontSettingData().mDateFont);
		assertTrue(saved.getTemplateData().isChanged());
	}

	@Test
	public void aMissingFontSaysSo() throws Exception {
		CustomScreens.monthPage();
		// The extras give the title and the download address; no such font is found at that
		// address.
		final FontDetailActivity detail = CustomScreens.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
				FontDetailActivity.class).putExtra("font_title", "Gone").putExtra("font_download_url",
				"http://localhost:8080/fonts/NoSuchFont.zip"));
		CustomScreens.press(detail, "Download");
		// The progress bar hiding marks the end of the download whether it worked or not, so the
		// test waits on that rather than on the "Use" button.
		CustomScreens.await("the download ends", () -> detail.findViewById(R.id.download_progress).getVisibility() == View.GONE);
		assertEquals("The download failed.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_use).getVisibility());
	}
}
