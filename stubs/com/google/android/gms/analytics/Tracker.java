/*
 * Stand-in for com.google.android.gms.analytics.Tracker (Play services analytics, not on Maven
 * Central). There is no analytics service in this build: a hit is completed with the tracking id
 * and the current screen name and written to the debug log, and goes no further.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

	private static final String TAG = "Tracker";

	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", mTrackingId);
		if (mScreenName != null) {
			hit.put("&cd", mScreenName);
		}
		Log.d(TAG, "hit not sent (no analytics in this build): " + hit);
	}
}
