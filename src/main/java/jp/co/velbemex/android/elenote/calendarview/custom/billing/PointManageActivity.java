/*
 * Shows the stored point total and lets the user earn more through the metaps offer wall. Each
 * onResume initializes the SDK with mReceiver, whose retrieve callback adds awarded points to the
 * total kept by SecretClipUtil and refreshes the text view. The button handler opens the wall only
 * once initialization has finished.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.billing;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import jp.co.velbemex.android.elenote.calendarview.custom.R;

import net.metaps.sdk.Factory;
import net.metaps.sdk.Offer;
import net.metaps.sdk.Receiver;

public class PointManageActivity extends ActionBarActivity {

	TextView	mNowPointTv;

	public static final int	mPointManageType	= 0;

	Receiver			mReceiver			= new Receiver() {
												@Override
												public boolean retrieve(int addedPoint, Offer offer) {
													String nowPoint = SecretClipUtil.getTotalPoint(PointManageActivity.this);
													// The stored total is a decimal string, "0" when
													// none is saved; for example, 120 plus 30 added
													// shows "150pt". parseInt throws if the string is
													// not numeric.
													int point = Integer.parseInt(nowPoint) + addedPoint;
													mNowPointTv.setText(point + "pt");
													// Saving the sum makes the next getTotalPoint, here
													// or in onCreate, start from it.
													SecretClipUtil.saveTotalPoint(PointManageActivity.this, point);
													return true;
												}

												@Override
												public boolean finalizeOnError(Offer offer) {
													StringBuffer buf = new StringBuffer();
													String appName = (offer.getAppName() == null) ? "" : offer
															.getAppName().trim();
													String appId = (offer.getAppId() == null) ? "" : offer.getAppId()
															.trim();
													String campaignId = (offer.getCampaignId() == null) ? "" : offer
															.getCampaignId().trim();
													String status = String.valueOf(offer.getStatus());
													String errorCode = (offer.getErrorCode() == null) ? "" : offer
															.getErrorCode().trim();
													buf.append(appId).append("\n").append(campaignId).append("\n")
															.append(appName).append("\n").append(status).append("\n")
															.append(errorCode);
													return true;
												}
											};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_point_manage);

		getSupportActionBar().hide();

		// The view is bound in onCreate, before onResume registers mReceiver, so retrieve always
		// finds it set.
		mNowPointTv = (TextView) findViewById(R.id.tv_now_point);

		String point = SecretClipUtil.getTotalPoint(this);
		mNowPointTv.setText(point + "pt");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, not just the first.
		Factory.initialize(this, mReceiver, getString(R.string.metaps_id), PointManageActivity.mPointManageType);
		Factory.runInstallReport();
	}

	public void onPointGetButtonClicked(View view) {

		// Shows an error toast instead of opening the wall while the SDK is still initializing.
		if (!Factory.isInitializationFinished()) {
			BillingUtil.showErrorToast(this);
		} else {

			Factory.launchOfferWall(this, "", "");
		}
	}
}
