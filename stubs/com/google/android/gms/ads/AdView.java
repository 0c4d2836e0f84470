/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, not on Maven Central).
 * A FrameLayout with no children, so it takes no room and shows nothing. There is no ad network
 * in this build: every loadAd ends in onAdFailedToLoad(ERROR_CODE_NO_FILL), delivered later on
 * the UI thread (once the view is attached), as the SDK delivers its callbacks.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private AdListener mAdListener;
	private AdSize mAdSize;
	private String mAdUnitId;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	public void loadAd(AdRequest request) {
		post(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the result arrives, so one set after loadAd is told.
				if (mAdListener != null) {
					mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mAdListener = null;
	}
}
