/*
 * Holds state shared by the app's activities: a lazily created analytics tracker, a cache of
 * DesignManager objects keyed by activity class, the root ViewFlipper and AnimationHelper that one
 * screen sets and others read, and a single banner AdView. An activity calls setAdView with itself
 * to move that one banner into its own adLayout, or to remove it for a premium user. It calls
 * pauseAdView and resumeAdView to match its own lifecycle. The banner is destroyed when the
 * application terminates.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import jp.co.velbemex.android.elenote.calendar.util.DesignManager;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.BillingUtil;
import jp.co.velbemex.android.elenote.util.AnimationHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.ViewFlipper;

public class EleNoteApplication extends MultiDexApplication {
    private static final String PROPERTY_ID = "UA-00000000-0";
    private Tracker mTracker;

    private DesignManager designManager;

    /**
     * Keyed by context.getClass().toString(), so all instances of one activity class share one
     * entry, built from the context that asked first.
     */
    private Map<String, DesignManager> designManagerMap = new HashMap<String, DesignManager>();

    private ViewFlipper rootViewFlipper;
    private AnimationHelper rootAnimHelper;

    /**
     * The one banner for the whole app. It is null until first built, and again after a premium
     * user's banner was destroyed.
     */
    AdView mAdView = null;

    /**
     * Synchronized so that concurrent first calls create only one tracker; every later call
     * returns the cached one.
     */
    synchronized public Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(PROPERTY_ID);
        }
        return mTracker;
    }

    /**
     * Returns the cached manager for this context's class, or builds one, stores it in the map and
     * records it in designManager.
     */
    public DesignManager getDesignManager(Context context) {
        DesignManager retDesignManager;
        if (designManagerMap.get(context.getClass().toString()) != null){
            retDesignManager = designManagerMap.get(context.getClass().toString());
        }else{
            designManager = new DesignManager(context);
            designManagerMap.put(context.getClass().toString(), designManager);
            retDesignManager = designManager;
        }
        return retDesignManager;
    }

    /**
     * With renew true a new manager is always built and replaces the cached entry; with renew
     * false this behaves like the one-argument form.
     */
    public DesignManager getDesignManager(Context context ,boolean renew) {
        DesignManager retDesignManager;
        if (designManagerMap.get(context.getClass().toString()) != null && !renew) {
            retDesignManager = designManagerMap.get(context.getClass().toString());
        }else{
            designManager = new DesignManager(context);
            designManagerMap.put(context.getClass().toString(), designManager);
            retDesignManager = designManager;
        }
        return retDesignManager;
    }

    public ViewFlipper getRootViewFlipper() {
        return rootViewFlipper;
    }

    public void setRootViewFlipper(ViewFlipper rootViewFlipper) {
        this.rootViewFlipper = rootViewFlipper;
    }

    public final void setDesignManager(DesignManager designManager) {
        this.designManager = designManager;
    }

    public final AnimationHelper getRootAnimHelper() {
        return rootAnimHelper;
    }

    public void setRootAnimHelper(AnimationHelper rootAnimHelper) {
        this.rootAnimHelper = rootAnimHelper;
    }
    /**
     * When the activity has an adLayout view, it must be a LinearLayout for this cast to succeed.
     */
    public void setAdView(Activity parent){
        EleNotePackageUtil.getEleNotePreference(this);
        LinearLayout frameLayout = (LinearLayout)parent.findViewById(R.id.adLayout);

        // For a premium user the banner is detached, its container hidden and the view destroyed,
        // so a later non-premium call builds a fresh one.
        if (BillingUtil.isPremiumUser(this)) {
            if (mAdView != null) {
                if (mAdView.getParent() != null) {
                    ViewGroup tmpLayout = (ViewGroup)mAdView.getParent();
                    tmpLayout.removeView(mAdView);
                }

                if (frameLayout != null) {
                    frameLayout.setVisibility(View.GONE);
                }

                mAdView.destroy();
                mAdView = null;
            }
        } else {
            // The banner is built on the application context and requests an ad only when first
            // created; later calls reuse the same view and whatever it loaded.
            if (mAdView == null) {
                mAdView = new AdView(this);
                mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                mAdView.setAdSize(AdSize.BANNER);
                mAdView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                mAdView.loadAd(new AdRequest.Builder().build());
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // Transparent while no ad is shown, white behind a loaded ad.
                        mAdView.setBackgroundColor(0);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        mAdView.setBackgroundColor(Color.WHITE);
                    }
                });
            }

            // A view can have only one parent and addView throws for a child that still has one,
            // so the banner leaves the previous activity's layout first.
            if (mAdView.getParent() != null) {
                ViewGroup tmpLayout = (ViewGroup) mAdView.getParent();
                tmpLayout.removeView(mAdView);
            }

            if (frameLayout != null) {
                frameLayout.addView(mAdView);
            }
        }
    }

    /**
     * Does nothing when no banner exists, for example for a premium user.
     */
    public void pauseAdView(){
        if (mAdView != null){
            mAdView.pause();
        }
    }
    public void resumeAdView(){
        if (mAdView != null){
            mAdView.resume();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if(mAdView != null){
            mAdView.destroy();
        }
        mAdView = null;
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files as the base context is attached, before other
        // application code runs.
        MultiDex.install(this);
    }
}
