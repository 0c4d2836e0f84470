package jp.co.velbemex.android.elenote.billingutil;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Test code only: sets the billing stand-in to a connected Play store for the tests that take a paid path
 * (use with @Config(shadows = PlayBillingShadow.class, instrumentedPackages = "...billingutil")). It lists
 * the items in PRICES, owns those in OWNED, and a purchase of a listed item succeeds and is owned.
 */
@Implements(IabHelper.class)
public class PlayBillingShadow {
	public static final Map<String, String> PRICES = new HashMap<String, String>();
	public static final TreeSet<String> OWNED = new TreeSet<String>();

	@Implementation
	protected void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	@Implementation
	protected void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	@Implementation
	protected void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			IabHelper.QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		Map<String, SkuDetails> details = ReflectionHelpers.getField(inventory, "mSkuMap");
		Map<String, Purchase> purchases = ReflectionHelpers.getField(inventory, "mPurchaseMap");
		for (Map.Entry<String, String> item : PRICES.entrySet()) {
			details.put(item.getKey(), new SkuDetails(item.getKey(), item.getValue()));
		}
		for (String sku : OWNED) {
			purchases.put(sku, new Purchase(sku, 0));
		}
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
	}

	@Implementation
	protected void launchPurchaseFlow(Activity act, String sku, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener) {
		if (!PRICES.containsKey(sku)) {
			listener.onIabPurchaseFinished(new IabResult(4, "Item unavailable."), null);
			return;
		}
		OWNED.add(sku);
		listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku, 0));
	}
}
