/*
 * Acts as an AdMob mediation custom banner event that answers each request with a NendAdView built
 * from a fixed spot ID and key. requestBannerAd forwards to requrestBannerAd, which sizes the view
 * to full width and wrapped height and passes it to the listener at once, ignoring the other
 * request data.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import net.nend.android.NendAdView;

public class NendAd implements CustomEventBanner {
	private final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;

	@Override
    public void requestBannerAd(CustomEventBannerListener listener, Activity activity,
            String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
            Object customEventExtra) {
	    // customEventExtra is not passed on.
	    requrestBannerAd(listener, activity, label, serverParameter, adSize, mediationAdRequest);
    }

	@Override
	public void destroy() {
		// 特に今は何もやることなし
	}

	public void requrestBannerAd(CustomEventBannerListener listner, Activity activity, String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest) {
		// nend のスポットIDとAPIキー
		NendAdView bannerView = new NendAdView(activity.getApplicationContext(), 0, "YOUR_NEND_API_KEY");

		bannerView.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));

		// これでadMobのapp側にadViewを追加
		listner.onReceivedAd(bannerView);
	}
}
