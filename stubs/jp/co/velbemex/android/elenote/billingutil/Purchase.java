/*
 * Stand-in for the app's in-app billing v3 helper (billingutil.Purchase, never shipped with the
 * sources): one owned item. This build never makes one (see IabHelper).
 */
package jp.co.velbemex.android.elenote.billingutil;

public class Purchase {

	private final String mSku;
	private final int mPurchaseState;

	Purchase(String sku, int purchaseState) {
		mSku = sku;
		mPurchaseState = purchaseState;
	}

	public String getSku() {
		return mSku;
	}

	/** 0 purchased, 1 cancelled, 2 refunded. */
	public int getPurchaseState() {
		return mPurchaseState;
	}

	@Override
	public String toString() {
		return "Purchase: " + mSku + " state " + mPurchaseState;
	}
}
