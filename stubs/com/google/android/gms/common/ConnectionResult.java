/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Play services base, not on Maven
 * Central). Only the status code used here, with the SDK's value.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
