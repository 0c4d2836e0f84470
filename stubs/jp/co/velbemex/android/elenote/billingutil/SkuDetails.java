/*
 * Stand-in for the app's in-app billing v3 helper (billingutil.SkuDetails, never shipped with the
 * sources): the store listing of one item. This build never makes one (see IabHelper).
 */
package jp.co.velbemex.android.elenote.billingutil;

public class SkuDetails {

	private final String mSku;
	private final String mPrice;

	SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	/** The localized price text, e.g. "¥100". */
	public String getPrice() {
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails: " + mSku + " " + mPrice;
	}
}
