/*
 * Stand-in for the app's in-app billing v3 helper (billingutil.Inventory, never shipped with the
 * sources): the owned purchases and the store listings found by a query. In this build a query
 * never reaches Play (see IabHelper), so every Inventory stays empty: nothing is owned.
 */
package jp.co.velbemex.android.elenote.billingutil;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	/** True when any item is owned (purchase state 0). */
	public boolean isPurchased() {
		for (Purchase purchase : mPurchaseMap.values()) {
			if (purchase.getPurchaseState() == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "Inventory: purchases " + mPurchaseMap.keySet() + ", details " + mSkuMap.keySet();
	}
}
