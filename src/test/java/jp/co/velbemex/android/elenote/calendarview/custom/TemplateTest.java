/*
 * Checks the template screens: listing the catalogue, applying a free template, and buying a paid
 * one with billing replaced by PlayBillingShadow. Each test starts from a fresh month page.
 * openList reaches TemplateListActivity through the view settings and waits until the catalogue
 * has filled the list. Rows and dialog buttons are then clicked, answer picks a button of the
 * latest dialog, and saved reads the page's view settings back from storage to see what a template
 * applied. The failure tests open the detail or billing screen directly, with a download URL they
 * expect to fail.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jp.co.velbemex.android.elenote.billingutil.PlayBillingShadow;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.TemplateBillingActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.TemplateDetailActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.TemplateListActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J21: the template catalogue from the stand-in server, a free template applied, a paid one bought by test code. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TemplateTest {
	/**
	 * The month page each test starts from; saved() reads its view settings.
	 */
	private Activity page;

	@Before
	public void openMonth() throws Exception {
		page = CustomScreens.monthPage();
	}

	private TemplateListActivity openList() throws Exception {
		final TemplateListActivity list = ViewSettingTest.openRow(page, ViewSettingTest.TEMPLATE);
		// await polls until the condition holds, and the adapter is set only once the catalogue
		// has loaded.
		CustomScreens.await("the catalogue is shown", () -> ((ListView) list.findViewById(R.id.lv_template)).getAdapter() != null);
		return list;
	}

	private ViewSettingData saved() {
		return ViewSettingData.getInstanceFromViewId(page, ((AbstCalendarActivity) page).getViewId(), 1);
	}

	/**
	 * position indexes the ListView's child views, which match adapter positions only while the
	 * list is scrolled to the top.
	 */
	private static View row(Activity list, int position, int button) {
		ListView rows = (ListView) list.findViewById(R.id.lv_template);
		return rows.getChildAt(position).findViewById(button);
	}

	private static void answer(String button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// "Yes" maps to the neutral button and any other word to the negative one; the idle then
		// lets the click's posted work run.
		dialog.getButton("Yes".equals(button) ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE)
				.performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void unpaidListsTheFreeTemplateAndAppliesIt() throws Exception {
		final TemplateListActivity list = openList();
		ListView rows = (ListView) list.findViewById(R.id.lv_template);
		// Without a purchase only free templates are listed, so the catalogue's paid entry is
		// dropped and one row remains.
		assertEquals("the paid one is left out", 1, rows.getAdapter().getCount());
		assertEquals("Mint", ((TextView) row(list, 0, R.id.tv_title)).getText().toString());
		assertEquals("[Free]", ((TextView) row(list, 0, R.id.tv_price)).getText().toString());

		row(list, 0, R.id.btn_use).performClick();
		// Even after the negative answer the template is applied, as the toast and the saved
		// settings show.
		answer("No");
		CustomScreens.await("applied", list::isFinishing);
		assertEquals("The template Mint is applied.", ShadowToast.getTextOfLatestToast());
		ViewSettingData saved = saved();
		assertEquals("Mint", saved.getTemplateData().getTemplateName());
		assertEquals(0xFF66CDAA, saved.getTemplateData().getBackgroundData().mHeaderColor);
		assertEquals(1, saved.getToolbarIconColor());
		assertTrue("its font was unpacked", new File(saved.getFontSettingData().mDateFont).isFile());

		// A positive timestamp shows the first open fetched the catalogue; the reopen must leave
		// it unchanged, so it used the stored list.
		long loaded = CustomPreferenceUtil.getSharedPreferences(page).getLong("last_download_template_list", 0);
		assertTrue(loaded > 0);
		openList();
		assertEquals("the catalogue is fetched at most once a day", loaded,
				CustomPreferenceUtil.getSharedPreferences(page).getLong("last_download_template_list", 0));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the detail decodes its thumbnails
	public void cancellingTheConfirmLeavesTheDetailUsable() throws Exception {
		TemplateListActivity list = openList();
		row(list, 0, R.id.btn_detail).performClick();
		TemplateDetailActivity detail = CustomScreens.open(CustomScreens.started());
		assertEquals("Price: Free", ((TextView) detail.findViewById(R.id.tv_price)).getText().toString());
		CustomScreens.press(detail, "Use");
		// Cancelling the confirm dialog must also hide the progress bar, so the detail can still
		// be used.
		ShadowDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, detail.findViewById(R.id.progressBar).getVisibility());
		detail.onBackPressed();
		assertTrue("back closes it again", detail.isFinishing());
	}

	@Test
	public void aFailedDownloadSaysSo() throws Exception {
		// Detail extras are built by hand with an empty price and no thumbnails, and with the
		// page's view setting id and view type, so a success would apply the template to this
		// page.
		Intent missing = new Intent(page, TemplateDetailActivity.class).putExtra("title", "Gone").putExtra("price", "")
				.putExtra("thumbnail", new String[0])
				.putExtra("download_url", "http://localhost:8080/template/gone.json")
				.putExtra("view_setting_id", saved().getViewSettingDbId()).putExtra("view_type", 1);
		final TemplateDetailActivity detail = CustomScreens.open(missing);
		CustomScreens.press(detail, "Use");
		answer("No");
		CustomScreens.await("the download ends", () -> detail.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("The download failed.", ShadowToast.getTextOfLatestToast());
		// After the failed download the detail stays open.
		assertTrue(!detail.isFinishing());
	}

	@Test
	@Config(shadows = PlayBillingShadow.class, instrumentedPackages = "jp.co.velbemex.android.elenote.billingutil")
	public void aBoughtTemplateIsDownloadedAndApplied() throws Exception {
		// The shadow's price map supplies the formatted price that the list shows in brackets for
		// the paid row.
		PlayBillingShadow.PRICES.put("template_night", "$0.99");
		TemplateListActivity list = openList();
		assertEquals("[$0.99]", ((TextView) row(list, 1, R.id.tv_price)).getText().toString());
		row(list, 1, R.id.btn_use).performClick();
		final TemplateBillingActivity billing = CustomScreens.open(CustomScreens.started());
		assertEquals("Night", ((TextView) billing.findViewById(R.id.tv_template_name)).getText().toString());
		billing.findViewById(R.id.btn_buy_app_billing).performClick();
		// The ProgressDialog shown while downloading gives way to a plain dialog when the download
		// ends, and answer then clicks that dialog.
		CustomScreens.await("downloaded", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		answer("Yes");
		assertTrue(billing.isFinishing());
		ViewSettingData saved = saved();
		assertEquals("Night", saved.getTemplateData().getTemplateName());
		assertEquals("template_night", saved.getPriceId());
		assertEquals(0xFF2F4F4F, saved.getTemplateData().getBackgroundData().mCalendarColor);
		// Buying also sets is_premium in the custom preferences.
		assertTrue(CustomPreferenceUtil.getSharedPreferences(page).getBoolean("is_premium", false));
	}

	@Test
	@Config(shadows = PlayBillingShadow.class, instrumentedPackages = "jp.co.velbemex.android.elenote.billingutil")
	public void aBoughtTemplateWhoseDownloadFailsSaysSo() throws Exception {
		PlayBillingShadow.PRICES.put("template_night", "$0.99");
		final TemplateBillingActivity billing = CustomScreens.open(new Intent(page, TemplateBillingActivity.class)
				.putExtra("title", "Night").putExtra("price", "template_night")
				.putExtra("download_url", "http://localhost:8080/template/gone.json")
				.putExtra("view_setting_id", saved().getViewSettingDbId()).putExtra("view_type", 1));
		billing.findViewById(R.id.btn_buy_app_billing).performClick();
		// The wait ends either when the latest dialog is dismissed or when another kind of dialog
		// replaces it; the ProgressDialog check below shows that it was dismissed.
		CustomScreens.await("the download ends", () -> !ShadowDialog.getLatestDialog().isShowing()
				|| !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertEquals("The download failed.", ShadowToast.getTextOfLatestToast());
		assertTrue("nothing to apply", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The purchase stays in the shadow's OWNED set even though nothing was applied.
		assertTrue("bought, so the list lets it be used again", PlayBillingShadow.OWNED.contains("template_night"));
	}
}
