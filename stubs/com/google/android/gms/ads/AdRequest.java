/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not on Maven Central).
 * An empty request: this build has no ad network to send it to.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	/** The ad request was fine but no ad came back (the only outcome in this build). */
	public static final int ERROR_CODE_NO_FILL = 3;

	private AdRequest() {
	}

	public static final class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
