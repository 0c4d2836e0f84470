/*
 * Offers the purchase of the background-setting item through in-app billing, plus a button that
 * opens the background template list. onCreate reads the view id and type from the intent, loads
 * the matching ViewSettingData, hides the action bar and starts billing setup. Only after setup
 * succeeds is the inventory queried, and the buy button is turned off if the query fails or the
 * item is already owned. A completed purchase of that item sets the background and premium flags
 * in preferences and closes the screen with RESULT_OK. Activity results go to the billing helper
 * first, and the helper is disposed in onDestroy.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.billing;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import jp.co.velbemex.android.elenote.billingutil.IabHelper;
import jp.co.velbemex.android.elenote.billingutil.IabResult;
import jp.co.velbemex.android.elenote.billingutil.Inventory;
import jp.co.velbemex.android.elenote.billingutil.Purchase;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.TemplateListActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * 広告を消すので背景設定を使いませんか？的な説明を行うためのActivity。
 */
public class AdRemoveActivity extends ActionBarActivity {
    /**
     * View Type。
     */
    int mViewType;
    /**
     * View ID。
     */
    int mViewId;
    /**
     * 購入フローのリクエストコード。
     */
    private static final int REQUEST_CODE_PURCHASE_PREMIUM = 1;

    /**
     * ViewSettingDataのインスタンス。
     */
    private ViewSettingData mViewSettingData;
    /**
     * Iab用のHelperインスタンス。
     */
    private IabHelper mBillingHelper;
    /**
     * 課金用の公開鍵。
     */
    private String mBillingPublicKey;
    /**
     * 購入した商品のキー。
     */
    private String BILLING_BACKGROUND_SETTING_KEY = "func.inapps.backimage";

    /**
     * 購入が完了しているかを判断するQueryFinishListener。
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // The buy button stays enabled only when the query succeeds and the item is not owned.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            LogWriter.d("com.android.vending.billing", "Query inventory finished. isFailure=" + result.isFailure() + " result=" + result.getMessage());

            // Is it a failure?
            if (result.isFailure()) {
                findViewById(R.id.btn_to_billing).setEnabled(false);
                return;
            }

            LogWriter.d("com.android.vending.billing", "Query inventory was successful.");

            boolean isPremiumPurchased = BillingUtil.isPurchased(inventory, BILLING_BACKGROUND_SETTING_KEY);

            if(isPremiumPurchased){
                findViewById(R.id.btn_to_billing).setEnabled(false);
            }
            LogWriter.d("com.android.vending.billing", "User is " + (isPremiumPurchased ? "PREMIUM" : "NOT PREMIUM"));
        }
    };

    /**
     * 購入処理のリスナ。
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogWriter.d("com.android.vending.billing", "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                BillingUtil.showErrorToast(AdRemoveActivity.this);


                return;
            } else {
                LogWriter.d("com.android.vending.billing", "Purchase successful.");
            }


            // Only a purchase of this item's SKU changes anything; any other successful SKU leaves
            // the screen open and the flags unchanged.
            if (purchase.getSku().equals(BILLING_BACKGROUND_SETTING_KEY)) {
                // bought the premium upgrade!
                LogWriter.d("com.android.vending.billing", "Purchase is premium upgrade. Congratulating user.");

                findViewById(R.id.btn_to_billing).setEnabled(false);
                SharedPreferences pref = CustomPreferenceUtil.getSharedPreferences(getApplicationContext());
                // Each flag is written with commit, so it is stored before setResult and finish
                // run.
                pref.edit().putBoolean("is_background_activate", true).commit();
                //広告も消す
                pref.edit().putBoolean("is_premium", true).commit();

                setResult(RESULT_OK);
                finish();
                return;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_remove);

        // A missing view_id gives -1 and a missing view_type gives 1, and both are passed to
        // ViewSettingData.
        mViewId = getIntent().getIntExtra("view_id", -1);
        mViewType = getIntent().getIntExtra("view_type", 1);

        mViewSettingData = ViewSettingData.getInstanceFromViewId(this, mViewId, mViewType);

        // アクションバー抑制
        getSupportActionBar().hide();

        // IAP設定
        setupBilling();

    }

    /**
     * 購入ボタンのクリックイベント。
     * @param v クリックされたView
     */
    public void onToBillingButtonClicked(View v) {
        try {
            // An IllegalStateException from the helper is shown as an error toast instead of
            // ending the app.
            mBillingHelper.launchPurchaseFlow(this, BILLING_BACKGROUND_SETTING_KEY, REQUEST_CODE_PURCHASE_PREMIUM, mPurchaseFinishedListener);
        } catch (IllegalStateException e) {
            BillingUtil.showErrorToast(this);
        }
    }

    /**
     * 背景テンプレートリストボタンのクリックイベント。
     * @param v クリックされたView
     */
    public void onToTemplateListButtonClicked(View v) {
        Intent intent = new Intent(this, TemplateListActivity.class);
        intent.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
        intent.putExtra("view_type", mViewType);
        // Request code 2 differs from the purchase request code 1, which keeps the template list's
        // result apart from the purchase result.
        startActivityForResult(intent, 2);
    }

    /**
     * IAP設定。
     */
    private void setupBilling() {
        mBillingPublicKey = this.getString(R.string.billing_key);

        // IAP初期化
        mBillingHelper = new IabHelper(this, mBillingPublicKey);
        mBillingHelper.enableDebugLogging(true);

        // IAP接続開始
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                LogWriter.d("BillingActivity", "onIabSetupFinished result=" + result + " failure=" + result.isFailure());

                // Inventory is queried only after a successful setup; after a failed setup the buy
                // button is left as it is.
                if (!result.isFailure()) {
                    mBillingHelper.queryInventoryAsync(mGotInventoryListener);
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        tearDownBilling();
    }

    /**
     * IAPのEnd処理。
     */
    private void tearDownBilling() {
        if (mBillingHelper != null) {
            mBillingHelper.dispose();
        }
        // The field is cleared after dispose so a second teardown does nothing.
        mBillingHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the helper does not consume come from the template list. A premium user leaves
        // with RESULT_OK, while any other user whose result is OK gets RESULT_OK set but stays on
        // this screen.
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            if(BillingUtil.isPremiumUser(this)){
                setResult(RESULT_OK);
                finish();
            }else if(resultCode == RESULT_OK){
                setResult(RESULT_OK);
            }
        }
    }
}
