/*
 * Opens the drawer's hand-write row on the month page and, on the download screen it starts,
 * presses "Download". It checks that this starts a view intent for the hand-write app's store
 * page.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import static org.junit.Assert.assertEquals;

/** J23: the drawer's hand-write memo without the hand-write app offers its store page. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class HandWriteTest {

	@Test
	public void withoutTheAppItsStorePageIsOffered() throws Exception {
		// Row 12 of the drawer starts the download screen; the helper builds it from the intent
		// that the tap sent.
		HandWriteDownloadActivity download = CustomScreens.open(
				CustomScreens.drawer(CustomScreens.monthPage(), CustomScreens.DRAWER_HANDWRITE));
		CustomScreens.press(download, "Download");
		Intent store = CustomScreens.started();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store address names the hand-write app's package.
		assertEquals("market://details?id=jp.co.velbemex.android.elenote.handwrite", store.getData().toString());
	}
}
