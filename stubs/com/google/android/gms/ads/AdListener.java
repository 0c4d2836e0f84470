/*
 * Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not on Maven Central).
 * Callbacks of an AdView; the default bodies do nothing, as in the SDK.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
