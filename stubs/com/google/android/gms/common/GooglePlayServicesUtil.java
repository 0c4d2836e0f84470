/*
 * Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Play services base, not on
 * Maven Central).
 *
 * Choice: isGooglePlayServicesAvailable answers SUCCESS. Every caller uses it only as a gate in
 * front of the Google account screens (backup/restore settings, Todo account): a "not available"
 * answer leads to an error dialog and nothing else, which would also shut off the local SD-card
 * backup. What the app needs from Play services here, the account picker and OAuth2 tokens, the
 * GoogleAccountCredential stand-in takes from the platform AccountManager, so nothing is missing.
 * getErrorDialog still builds a plain dialog for any other code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services is not available (error " + errorCode + ").")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
