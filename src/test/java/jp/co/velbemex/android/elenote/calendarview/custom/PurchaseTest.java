/*
 * Tests buying and points from the drawer and the view settings against the app's shared
 * preferences and its own database. Each test starts from a fresh month page, and the billing test
 * shadow starts with no prices and no owned items. Tests without the shadow, or with no price set,
 * must show why a purchase cannot be made and leave the flags unset. Tests that set a price buy
 * the background feature, edit colour, opacity and a cropped image, and save them into the view
 * setting. The last test makes a past purchase look unchecked, starts the app again, and expects
 * what billing no longer owns to be taken back.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import jp.co.velbemex.android.elenote.billingutil.PlayBillingShadow;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.AdRemoveActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.BackgroundBillingActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.BillingUtil;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.PointManageActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.database.CustomDBHelper;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.BackgroundSettingActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.TemplateListActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.util.ContentImageUtil;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: purchases and points from the drawer and the view settings; J19: the background setting once bought. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PurchaseTest {
	/**
	 * Set again before each test, so no test reuses another's screen.
	 */
	private Activity page;

	/**
	 * The custom design's preferences, where "is_premium", "is_background_activate" and
	 * "last_billing_check_time" are kept.
	 */
	private SharedPreferences custom() {
		return CustomPreferenceUtil.getSharedPreferences(page);
	}

	@Before
	public void monthPage() throws Exception {
		page = CustomScreens.monthPage();
	}

	@Test
	public void unpaidPurchaseFailsAndSaysSo() {
		AdRemoveActivity adRemove = CustomScreens.open(CustomScreens.drawer(page, CustomScreens.DRAWER_REMOVE_ADS));
		CustomScreens.press(adRemove, "Buy the background setting");
		// With no billing available, the buy button must only show this toast: neither flag is set
		// and the screen stays open.
		assertEquals("In-app purchases are not available.", ShadowToast.getTextOfLatestToast());
		assertFalse(custom().getBoolean("is_premium", false));
		assertFalse(custom().getBoolean("is_background_activate", false));
		assertFalse(adRemove.isFinishing());
		CustomScreens.press(adRemove, "Templates");
		// The same screen still leads to the template list without a purchase.
		assertEquals(TemplateListActivity.class.getName(), CustomScreens.started().getComponent().getClassName());
	}

	@Test
	public void noOfferWallNoPoints() {
		PointManageActivity points = CustomScreens.open(CustomScreens.drawer(page, CustomScreens.DRAWER_POINT_MANAGE));
		// With nothing earned, the point total reads "0pt".
		assertEquals("0pt", ((TextView) points.findViewById(R.id.tv_now_point)).getText().toString());
		CustomScreens.press(points, "Get points");
		assertEquals("this screen says so with the purchase message", "In-app purchases are not available.",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unpaidBackgroundStaysLocked() throws Exception {
		BackgroundBillingActivity billing = openBackgroundRow();
		// With no price for the background item, the screen shows that purchases cannot be used
		// and hides both ways to buy.
		assertEquals(View.VISIBLE, billing.findViewById(R.id.tv_cannot_use_appbiling).getVisibility());
		assertEquals(View.GONE, billing.findViewById(R.id.btn_buy_app_billing).getVisibility());
		assertEquals(View.GONE, billing.findViewById(R.id.btn_buy_point).getVisibility());
	}

	@Test
	@Config(shadows = PlayBillingShadow.class, instrumentedPackages = "jp.co.velbemex.android.elenote.billingutil")
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the preview decodes the picked image
	public void boughtBackgroundIsEditedAndSaved() throws Exception {
		// Giving the background product a price is what makes the buy button show and work; its
		// label then carries the price.
		PlayBillingShadow.PRICES.put("func.inapps.backimage", "$1.99");
		BackgroundBillingActivity billing = openBackgroundRow();
		assertEquals("Buy ($1.99)", ((TextView) billing.findViewById(R.id.btn_buy_app_billing)).getText().toString());
		billing.findViewById(R.id.btn_buy_app_billing).performClick();
		// One tap sets both flags and starts the background setting screen, which is opened from
		// that intent.
		assertTrue(custom().getBoolean("is_background_activate", false));
		assertTrue(custom().getBoolean("is_premium", false));
		BackgroundSettingActivity background = CustomScreens.open(CustomScreens.started());

		SeekBar colourOpacity = (SeekBar) background.findViewById(R.id.sb_background_color);
		// The listener is called directly as if the user dragged the bar to 128, and the label
		// then reads 50%.
		shadowOf(colourOpacity).getOnSeekBarChangeListener().onProgressChanged(colourOpacity, 128, true);
		assertEquals("Opacity 50%", ((TextView) background.findViewById(R.id.tv_background_color_opacity)).getText()
				.toString());
		CustomScreens.press(background, "Background colour");
		Intent picker = CustomScreens.started();
		// The opacity travels in the alpha byte of the "argb" extra, so 128 from the bar comes out
		// as alpha 128.
		assertEquals("the picker gets the colour with its opacity", 128, Color.alpha(picker.getIntExtra("argb", 0)));
		// The picker answers with 0x40FF0000: alpha 0x40 over pure red.
		shadowOf(background).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("argb", 0x40FF0000));
		CustomScreens.press(background, "Background image");
		Intent gallery = CustomScreens.started();
		shadowOf(background).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(CustomScreens.picture(background, "wall.png")));
		// The gallery result is not the end: a crop intent must be started for the picked picture.
		Intent crop = CustomScreens.started();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(background).receiveResult(crop, Activity.RESULT_OK,
				new Intent().setData(CustomScreens.picture(background, "cropped.png")));
		CustomScreens.press(background, "Save");

		ViewSettingData saved = ViewSettingData.getInstanceFromViewId(page, ((AbstCalendarActivity) page).getViewId(), 1);
		// The colour is saved with full alpha, 0xFFFF0000, and the picker's alpha 0x40 is kept in
		// its own field.
		assertEquals(0xFFFF0000, saved.getTemplateData().getBackgroundData().mCalendarColor);
		assertEquals(0x40, saved.getTemplateData().getBackgroundData().mCalendarColorAlpha);
		assertTrue(saved.getTemplateData().isChanged());
		assertTrue("the image is kept in the app's files",
				new File(saved.getTemplateData().getBackgroundData().mCalendarImageUri.getPath()).isFile());

		// A new month page is opened so that its drawer is built after the purchase; row 19's view
		// must then be hidden.
		ListView drawer = (ListView) CustomScreens.monthPage().findViewById(R.id.ll_drawer_menu);
		assertEquals("a premium user is offered no ad removal", View.GONE,
				drawer.getAdapter().getView(CustomScreens.DRAWER_REMOVE_ADS, null, drawer).getVisibility());
	}

	@Test
	@Config(shadows = PlayBillingShadow.class, instrumentedPackages = "jp.co.velbemex.android.elenote.billingutil")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aCropThatWroteNoPictureSavesNoBackgroundImage() throws Exception {
		PlayBillingShadow.PRICES.put("func.inapps.backimage", "$1.99");
		BackgroundBillingActivity billing = openBackgroundRow();
		billing.findViewById(R.id.btn_buy_app_billing).performClick();
		BackgroundSettingActivity background = CustomScreens.open(CustomScreens.started());
		CustomScreens.press(background, "Background image");
		// The gallery answers with a picture, so the screen goes on to start the crop.
		shadowOf(background).receiveResult(CustomScreens.started(), Activity.RESULT_OK,
				new Intent().setData(CustomScreens.picture(background, "wall.png")));
		// The cropper read its copy and wrote nothing (the copy and the output are both named by the millisecond).
		ContentImageUtil.clearCacheFiles();
		// The crop reports success but returns no data, and nothing is left in the cache to read.
		shadowOf(background).receiveResult(CustomScreens.started(), Activity.RESULT_OK, new Intent());
		CustomScreens.press(background, "Save");
		ViewSettingData saved = ViewSettingData.getInstanceFromViewId(page, ((AbstCalendarActivity) page).getViewId(), 1);
		// A crop that left no file must leave the saved background with no image URI.
		assertNull(saved.getTemplateData().getBackgroundData().mCalendarImageUri);
	}

	@Test
	@Config(shadows = PlayBillingShadow.class, instrumentedPackages = "jp.co.velbemex.android.elenote.billingutil")
	public void theDailyLicenceCheckTakesBackWhatPlayNoLongerOwns() throws Exception {
		// A check time of 0 makes the next start run the licence check; both flags are set as if
		// they had been bought.
		custom().edit().putBoolean("is_premium", true).putBoolean("is_background_activate", true)
				.putLong("last_billing_check_time", 0).commit();
		// The false entry stands for a template bought with money, the true entry for one paid
		// with points, as the assert message below says.
		BillingUtil.saveBuyTemplate(page, "template_night", false);
		BillingUtil.saveBuyTemplate(page, "template_points", true);
		// Starting again runs the check while the billing shadow owns nothing, so every bought
		// flag is cleared.
		CustomScreens.monthPage(); // the next start
		assertFalse(custom().getBoolean("is_premium", true));
		assertFalse(custom().getBoolean("is_background_activate", true));
		Cursor bought = new CustomDBHelper(page).getReadableDatabase().query("buy_template",
				new String[] {"price_id"}, null, null, null, null, null);
		// The template bought with money is removed and only the one paid with points is kept.
		assertEquals("only the one paid with points stays", 1, bought.getCount());
		bought.moveToFirst();
		assertEquals("template_points", bought.getString(0));
		bought.close();
	}

	/**
	 * Opens the view settings' background row; until the feature is bought, that row leads to the
	 * billing screen that is returned.
	 */
	private BackgroundBillingActivity openBackgroundRow() throws Exception {
		return ViewSettingTest.openRow(page, ViewSettingTest.BACKGROUND);
	}
}
