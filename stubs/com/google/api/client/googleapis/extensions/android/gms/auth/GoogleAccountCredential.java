/*
 * Stand-in for com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
 * (google-api-client-android, whose token calls need the Play services auth library that is not on
 * Maven Central). Same behaviour, through the platform AccountManager instead of GoogleAuthUtil:
 * accounts are the device's "com.google" accounts, the token type is "oauth2:<scopes>", a token
 * that needs the user's consent gives UserRecoverableAuthException with the authenticator's
 * screen, and with no account selected there is no token (GoogleAuthException).
 * As an HttpRequestInitializer it adds "Authorization: Bearer <token>" to each request and, on a
 * first 401, drops the cached token and lets the request retry once. It also sends each request to
 * the stand-in server (standin.StandInServer), whose address the run may set with -Dstandin.url.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

import java.io.IOException;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

	private static final String ACCOUNT_TYPE = "com.google";

	private final Context mContext;
	private final String mScope;
	private Account mSelectedAccount;

	private GoogleAccountCredential(Context context, String scope) {
		mContext = context;
		mScope = scope;
	}

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		if (scopes == null || scopes.isEmpty()) {
			throw new IllegalArgumentException("no scopes");
		}
		return new GoogleAccountCredential(context, "oauth2:" + TextUtils.join(" ", scopes));
	}

	/** Selects the device account of that name; an unknown name (or null) selects none. */
	public final GoogleAccountCredential setSelectedAccountName(String accountName) {
		mSelectedAccount = null;
		if (accountName != null) {
			for (Account account : AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE)) {
				if (accountName.equals(account.name)) {
					mSelectedAccount = account;
				}
			}
		}
		return this;
	}

	public final String getSelectedAccountName() {
		return mSelectedAccount == null ? null : mSelectedAccount.name;
	}

	/** The platform account chooser; the chosen name comes back as AccountManager.KEY_ACCOUNT_NAME. */
	public final Intent newChooseAccountIntent() {
		return AccountManager.newChooseAccountIntent(mSelectedAccount, null,
				new String[] {ACCOUNT_TYPE}, true, null, null, null, null);
	}

	/** Blocks, so never on the main thread. */
	public String getToken() throws IOException, GoogleAuthException {
		if (mSelectedAccount == null) {
			throw new GoogleAuthException("no account selected");
		}
		Bundle result;
		try {
			result = AccountManager.get(mContext)
					.getAuthToken(mSelectedAccount, mScope, null, false, null, null).getResult();
		} catch (OperationCanceledException e) {
			throw new GoogleAuthException("token request cancelled", e);
		} catch (AuthenticatorException e) {
			throw new GoogleAuthException("authenticator failed", e);
		}
		String token = result.getString(AccountManager.KEY_AUTHTOKEN);
		if (token != null) {
			return token;
		}
		Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
		if (intent != null) {
			throw new UserRecoverableAuthException("NeedPermission", intent);
		}
		throw new GoogleAuthException("no token for " + mSelectedAccount.name);
	}

	@Override
	public void initialize(HttpRequest request) {
		RequestHandler handler = new RequestHandler();
		request.setInterceptor(handler);
		request.setUnsuccessfulResponseHandler(handler);
	}

	private class RequestHandler implements HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler {
		private boolean mReceived401;
		private String mToken;

		@Override
		public void intercept(HttpRequest request) throws IOException {
			try {
				mToken = getToken();
			} catch (GoogleAuthException e) {
				throw new IOException(e);
			}
			request.getHeaders().setAuthorization("Bearer " + mToken);
			GenericUrl server = new GenericUrl(System.getProperty("standin.url", "http://localhost:8080"));
			request.getUrl().setScheme(server.getScheme());
			request.getUrl().setHost(server.getHost());
			request.getUrl().setPort(server.getPort());
		}

		@Override
		public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
			if (response.getStatusCode() == 401 && !mReceived401) {
				mReceived401 = true;
				AccountManager.get(mContext).invalidateAuthToken(ACCOUNT_TYPE, mToken);
				return true;
			}
			return false;
		}
	}
}
