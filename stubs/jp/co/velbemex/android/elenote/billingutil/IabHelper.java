/*
 * Stand-in for the app's in-app billing v3 helper (billingutil.IabHelper, never shipped with the
 * sources; Google Play billing is not available to this build). It behaves as the v3 helper does
 * on a device without the Play billing service: setup fails with BILLING_UNAVAILABLE, and every
 * later call answers with that failure at once (an empty Inventory, no Purchase), so callers
 * always get their callback and nothing ever counts as paid.
 */
package jp.co.velbemex.android.elenote.billingutil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class IabHelper {

	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private boolean mDebugLog = false;
	private boolean mDisposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		logDebug("Starting in-app billing setup.");
		if (listener != null) {
			listener.onIabSetupFinished(unavailable());
		}
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(true, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		checkNotDisposed();
		logDebug("Querying inventory, skus " + moreSkus);
		if (listener != null) {
			listener.onQueryInventoryFinished(unavailable(), new Inventory());
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		checkNotDisposed();
		logDebug("Purchase of " + sku + " not possible.");
		if (listener != null) {
			listener.onIabPurchaseFinished(unavailable(), null);
		}
	}

	/** No purchase screen is ever started, so no result is this helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
		logDebug("Disposing.");
		mDisposed = true;
	}

	private IabResult unavailable() {
		return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing service unavailable on device.");
	}

	private void checkNotDisposed() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
