/*
 * Stand-in for the metaps offer-wall SDK (net.metaps.sdk.Factory, not available to this build).
 * This host has no offer wall: initialisation never finishes, so callers take their "cannot use
 * the offer wall" path; no offers are shown, no install report is sent, and the Receiver is never
 * called, so no points are ever granted.
 */
package net.metaps.sdk;

import android.app.Activity;

public class Factory {

	private Factory() {
	}

	/** Accepts the receiver and app id but keeps neither: there is no wall to report to it. */
	public static void initialize(Activity activity, Receiver receiver, String applicationId, int mode) {
	}

	/** No install report is sent. */
	public static void runInstallReport() {
	}

	/** Always false: the offer wall is never ready on this host. */
	public static boolean isInitializationFinished() {
		return false;
	}

	/** Opens nothing (callers only call it after isInitializationFinished(), which is false). */
	public static void launchOfferWall(Activity activity, String userId, String scenario) {
	}
}
