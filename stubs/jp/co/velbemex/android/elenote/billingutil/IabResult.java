/*
 * Stand-in for the app's in-app billing v3 helper (billingutil.IabResult, never shipped with the
 * sources): the outcome of a billing operation, a Play billing response code and a message.
 */
package jp.co.velbemex.android.elenote.billingutil;

public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
