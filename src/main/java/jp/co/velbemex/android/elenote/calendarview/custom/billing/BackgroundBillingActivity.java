/*
 * Unlocks the background-image feature either through an in-app purchase or by spending
 * accumulated points. On create it shows the stored point total and starts billing setup. When
 * setup succeeds it queries the one background SKU, takes the first run of digits in its price as
 * the point cost, and enables the point button if the balance covers that cost. A successful
 * purchase or a confirmed point spend writes unlock flags to the custom preferences and forwards
 * to the background settings screen with the view_setting_id and view_type extras. An offer-wall
 * receiver registered on each resume adds earned points, and the billing helper created in
 * onCreate receives activity results until onDestroy disposes it.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.billing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velbemex.android.elenote.billingutil.IabHelper;
import jp.co.velbemex.android.elenote.billingutil.IabResult;
import jp.co.velbemex.android.elenote.billingutil.Inventory;
import jp.co.velbemex.android.elenote.billingutil.Purchase;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.BackgroundSettingActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

import net.metaps.sdk.Factory;
import net.metaps.sdk.Offer;
import net.metaps.sdk.Receiver;

public class BackgroundBillingActivity extends ActionBarActivity {

    private String mBillingPublicKey;

    private IabHelper mBillingHelper;
    private Inventory mInventory;

    /**
     * SKU of the background-setting item, used to launch the purchase, to query the inventory and
     * to recognise the purchased item in the result listener.
     */
    private String BILLING_BACKGROUND_SETTING_KEY = "func.inapps.backimage";

    /**
     * Request code for the purchase flow; the returning result reaches the helper through
     * onActivityResult.
     */
    private static final int REQUEST_CODE_PURCHASE_PREMIUM = 1;

    TextView mNowPointTv;
    /**
     * Holds 0 until the inventory listener sets it from the parsed SKU price.
     */
    int mTemplatePoint;//ポイントで使用可能なテンプレートの価格

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_billing);

        mNowPointTv = (TextView) findViewById(R.id.tv_now_point);
        // The point total is stored as a string and is shown with a pt suffix.
        String totalPoint = SecretClipUtil.getTotalPoint(BackgroundBillingActivity.this);
        mNowPointTv.setText(totalPoint + "pt");

        getSupportActionBar().hide();

        // Setup is asynchronous; the buttons are shown, hidden or enabled later by the setup and
        // inventory callbacks.
        setupBilling();

    }

    /**
     * Starts the purchase of the background SKU; the outcome arrives via onActivityResult and
     * mPurchaseFinishedListener. An IllegalStateException from the helper is reported with the
     * shared billing error toast.
     */
    public void onBuyBillingButtonClicked(View view) {
        try {
            mBillingHelper.launchPurchaseFlow(this,
                    BILLING_BACKGROUND_SETTING_KEY,
                    REQUEST_CODE_PURCHASE_PREMIUM,
                    mPurchaseFinishedListener);
        } catch (IllegalStateException e) {
            BillingUtil.showErrorToast(this);
        }
    }

    /**
     * Asks for confirmation before spending points. No only closes the dialog; Yes deducts
     * mTemplatePoint from the stored total, saves the new total, sets both unlock flags and moves
     * on to the settings screen.
     */
    public void onBuyPointButtonClicked(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_point_use);

        builder.setNegativeButton(R.string.btn_no, null);
        builder.setNeutralButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String totalPoint = SecretClipUtil.getTotalPoint(BackgroundBillingActivity.this);
                int point = Integer.parseInt(totalPoint);

                // Example: a stored total of 500 and a cost of 300 gives 200, which is both
                // displayed and saved.
                int nowPoint = point - mTemplatePoint;
                mNowPointTv.setText(nowPoint + "pt");

                SecretClipUtil.saveTotalPoint(BackgroundBillingActivity.this, nowPoint);

                SharedPreferences pref = CustomPreferenceUtil.getSharedPreferences(getApplicationContext());
                // is_background_activate_by_point is the flag that
                // BillingUtil.isBackgroundSettingUsable accepts as an alternative to a purchase.
                pref.edit().putBoolean("is_background_activate", true).commit();
                pref.edit().putBoolean("is_background_activate_by_point", true).commit();

                startNextActivity();
            }
        });

        builder.create().show();

    }

    /**
     * Passes on the view setting id and view type this screen was started with, using 0 when they
     * are absent, then finishes so this screen is removed from the back stack.
     */
    private void startNextActivity() {
        Intent intent = new Intent(this, BackgroundSettingActivity.class);
        intent.putExtra("view_setting_id", getIntent().getLongExtra("view_setting_id", 0));
        intent.putExtra("view_type", getIntent().getIntExtra("view_type", 0));
        startActivity(intent);

        finish();
    }

    private void setupBilling() {
        mBillingPublicKey = getString(R.string.billing_key);
        mBillingHelper = new IabHelper(this, mBillingPublicKey);
        mBillingHelper.enableDebugLogging(true);
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                LogWriter.d("BillingActivity", "onIabSetupFinished result=" + result + " failure=" + result.isFailure());
                // If setup fails, the not-available message replaces both purchase buttons.
                if (result.isFailure()) {
                    // 課金システムが利用できない
                    findViewById(R.id.tv_cannot_use_appbiling).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_buy_app_billing).setVisibility(View.GONE);
                    findViewById(R.id.btn_buy_point).setVisibility(View.GONE);
                } else {
                    // 背景設定用アイテムの情報を問い合わせる
                    List<String> skuList = new ArrayList<String>();
                    skuList.add(BILLING_BACKGROUND_SETTING_KEY);
                    // Passing true asks for SKU details as well, and the price in those details is
                    // needed for the button labels and the point cost.
                    mBillingHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                }
            }
        });
    }

    /**
     * Initializes the offer-wall SDK with mReceiver and the app id on every resume, then sends the
     * install report; onPointGetButtonClicked checks whether that initialization has finished.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // MetapsSDKの初期化
        Factory.initialize(BackgroundBillingActivity.this, mReceiver, getString(R.string.metaps_id), 0);

        // インストールレポートの送信
        Factory.runInstallReport();
    }

    /**
     * Shows a toast instead of the offer wall while SDK initialization has not finished.
     */
    public void onPointGetButtonClicked(View view) {
        // オファーウォールの表示
        if (Factory.isInitializationFinished() == false) {
            Toast.makeText(BackgroundBillingActivity.this, getString(R.string.toast_cannot_use_metaps), Toast.LENGTH_LONG).show();
        } else {
            Factory.launchOfferWall(BackgroundBillingActivity.this, "", "");
        }
    }

    /**
     * Offer-wall callback. retrieve adds the awarded points to the stored total, and
     * finalizeOnError only logs the failed offer.
     */
    Receiver mReceiver = new Receiver() {

        /**
         * 広告主側が設定したポイントをインセンティブとして加算
         * 加算後のポイントを表示し、保存する
         */
        @Override
        public boolean retrieve(int point, Offer offer) {
            LogWriter.d("PointManageActivity", "retrieve point=" + point);

            String totalPoint = SecretClipUtil.getTotalPoint(BackgroundBillingActivity.this);

            int p = Integer.parseInt(totalPoint);
            p += point;

            mNowPointTv.setText(p + "pt");
            // Example: a stored 250 plus an award of 100 gives 350, and with a cost of 300 the
            // point button becomes enabled. Nothing here disables the button again.
            if (p >= mTemplatePoint) {
                Button btn = (Button) findViewById(R.id.btn_buy_point);
                btn.setEnabled(true);
            }

            SecretClipUtil.saveTotalPoint(BackgroundBillingActivity.this, p);
            return true;
        }

        @Override
        public boolean finalizeOnError(Offer offer) {
            // Logs the app id, campaign id, app name, status and error code, one per line, with
            // null fields replaced by empty strings.
            StringBuffer buf = new StringBuffer();
            String appName = offer.getAppName() == null ? "" : offer.getAppName().trim();
            String appId = offer.getAppId() == null ? "" : offer.getAppId().trim();
            String campaignId = offer.getCampaignId() == null ? "" : offer.getCampaignId().trim();
            String status = String.valueOf(offer.getStatus());
            String errorCode = offer.getErrorCode() == null ? "" : offer.getErrorCode().trim();
            buf.append(appId).append("\n").append(campaignId).append("\n").append(appName).append("\n").append(status).append("\n").append(errorCode);
            Log.e("SampleActivity", buf.toString());
            return true;
        }
    };

    //課金アイテムの問い合わせ完了時に呼ばれるリスナー
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogWriter.d("com.android.vending.billing", "Query inventory finished. isFailure=" + result.isFailure() + " result=" + result.getMessage());
            // A failed query disables the billing entry button and hides both purchase buttons
            // behind the not-available message.
            if (result.isFailure()) {
                findViewById(R.id.btn_to_billing).setEnabled(false);
                findViewById(R.id.tv_cannot_use_appbiling).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_buy_app_billing).setVisibility(View.GONE);
                findViewById(R.id.btn_buy_point).setVisibility(View.GONE);
            } else {
                Button billButton = (Button) findViewById(R.id.btn_buy_app_billing);
                Button pointButton = (Button) findViewById(R.id.btn_buy_point);
                mInventory = inventory;
                // When no details exist for the SKU, the screen is handled the same way as when
                // billing is unavailable.
                if (mInventory.hasDetails(BILLING_BACKGROUND_SETTING_KEY)) {
                    String sku = mInventory.getSkuDetails(BILLING_BACKGROUND_SETTING_KEY).getPrice();

                    // Takes the first run of digits in the localized price string as the point
                    // cost; for example, a price shown as $300 yields 300. If nothing matches, the
                    // labels and the cost are left unchanged.
                    Pattern p = Pattern.compile("\\D*(\\d+)\\D*");
                    Matcher m = p.matcher(sku);

                    if (m.find()) {
                        String price = m.group(1);
                        String totalPoint = SecretClipUtil.getTotalPoint(BackgroundBillingActivity.this);
                        // The purchase button shows the full price string, and the point button
                        // shows only the extracted digits.
                        billButton.setText(getString(R.string.text_buy_app_billing, sku));
                        pointButton.setText(getString(R.string.text_buy_point, price));
                        mTemplatePoint = Integer.parseInt(price);
                        // The point button is enabled only when the stored total covers the cost;
                        // otherwise it stays in its layout state.
                        if (Integer.parseInt(totalPoint) >= mTemplatePoint) {
                            pointButton.setEnabled(true);
                        }
                        // setAllCaps exists only from API 14, so older devices keep the default
                        // text style.
                        if (Build.VERSION.SDK_INT >= 14) {
                            pointButton.setAllCaps(false);
                        }
                    }
                } else {
                    findViewById(R.id.tv_cannot_use_appbiling).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_buy_app_billing).setVisibility(View.GONE);
                    findViewById(R.id.btn_buy_point).setVisibility(View.GONE);
                }
            }
        }
    };
    // 課金結果のリスナー
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failure shows the error toast. A success for the background SKU disables the
            // billing button, sets is_background_activate and is_premium, and forwards to the
            // settings screen. A success for any other SKU is only logged.
            LogWriter.d("com.android.vending.billing", "Purchase finished: " + result + ", purchase: " + purchase);
            if (result.isFailure()) {
                BillingUtil.showErrorToast(BackgroundBillingActivity.this);
            } else {
                LogWriter.d("com.android.vending.billing", "Purchase successful.");
                if (purchase.getSku().equals(BILLING_BACKGROUND_SETTING_KEY)) {
                    LogWriter.d("com.android.vending.billing", "Purchase is premium upgrade. Congratulating user.");

                    findViewById(R.id.btn_to_billing).setEnabled(false);
                    SharedPreferences pref = CustomPreferenceUtil.getSharedPreferences(BackgroundBillingActivity.this.getApplicationContext());
                    pref.edit().putBoolean("is_background_activate", true).commit();
                    // is_premium is one of the two flags that BillingUtil.isPremiumUser checks.
                    pref.edit().putBoolean("is_premium", true).commit();

                    startNextActivity();
                }
            }
        }
    };

    //OnDestroyでクラス内のリソースを開放
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dispose:インスタンスがいらなくなったら解放
        tearDownBilling();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper consumes the result of its own purchase request; any other result goes to the
        // superclass.
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // このActivityで処理しないリクエストは継承クラスへ
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //課金システム開放
    private void tearDownBilling() {
        // The null check allows this to run even if the helper was never created, and clearing the
        // field prevents reuse of a disposed helper.
        if (mBillingHelper != null) {
            mBillingHelper.dispose();
        }
        mBillingHelper = null;
    }
}
