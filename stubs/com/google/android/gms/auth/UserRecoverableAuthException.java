/*
 * Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (Play services auth, not
 * on Maven Central): a token needs the user's action first (consent, sign-in); getIntent() is the
 * screen for it, as handed back by the account's authenticator.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent == null ? null : new Intent(mIntent);
	}
}
