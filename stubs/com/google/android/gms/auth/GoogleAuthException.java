/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthException (Play services auth, not on Maven
 * Central): a token could not be had and the user cannot fix it.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}

	public GoogleAuthException(String message, Throwable cause) {
		super(message, cause);
	}
}
