/*
 * Acts as an AdMob mediation custom banner event that answers every banner request with a new
 * BelvevoAdnetView. requestBannerAd forwards to requrestBannerAd, which builds and sizes the view
 * and hands it straight to the listener, so success is reported at once and there is no failure
 * path.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import net.belvevo.belvevoAdnet.sdk.BelvevoAdnetView;

/**
 * Custom banner event for AdMob mediation that supplies a BelvevoAdnetView as the ad.
 */
public class FluctAd implements CustomEventBanner {
	/**
	 * Full width and wrapped height, used together as the banner's layout params.
	 */
	private final int FP = LinearLayout.LayoutParams.FILL_PARENT;
	private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;

	@Override
    public void requestBannerAd(CustomEventBannerListener listener, Activity activity,
            String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest,
            Object customEventExtra) {
	    // customEventExtra is dropped here, and the callee also ignores the label, server
	    // parameter, size and request.
	    requrestBannerAd(listener, activity, label, serverParameter, adSize, mediationAdRequest);
    }

	@Override
	public void destroy() {
		// 特に今は何もやることなし
	}
	public void requrestBannerAd(CustomEventBannerListener listner,
			Activity activity, String label, String serverParameter,
			AdSize adSize, MediationAdRequest mediationAdRequest) {
	    BelvevoAdnetView bannerView = new BelvevoAdnetView(activity);
		bannerView.setLayoutParams(new LinearLayout.LayoutParams(FP, WC));
		listner.onReceivedAd(bannerView);
	}
}
