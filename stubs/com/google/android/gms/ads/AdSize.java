/*
 * Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, not on Maven Central).
 * Only the member the app uses: the standard 320x50 banner size.
 */
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth;
	private final int mHeight;

	public AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	@Override
	public String toString() {
		return mWidth + "x" + mHeight;
	}
}
