/*
 * Sells one calendar design template, identified by the price id in the launching intent, through
 * in-app billing or by spending a locally stored point balance, then downloads and applies it.
 * onCreate reads the intent and starts billing setup. On success the inventory query supplies the
 * display price, which is parsed into the point cost and used to enable the point button. Either
 * purchase path records the purchase and calls showDownloadDialog. The task result then passes
 * through a confirmation dialog into saveTemplateData, which writes the settings and finishes with
 * RESULT_OK. An offer-wall SDK, initialized on every resume, credits points back through
 * mReceiver.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.velbemex.android.elenote.billingutil.IabHelper;
import jp.co.velbemex.android.elenote.billingutil.IabResult;
import jp.co.velbemex.android.elenote.billingutil.Inventory;
import jp.co.velbemex.android.elenote.billingutil.Purchase;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.util.ContentImageUtil;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

import net.metaps.sdk.Factory;
import net.metaps.sdk.Offer;
import net.metaps.sdk.Receiver;

public class TemplateBillingActivity extends ActionBarActivity {

    // IabHelper
    private IabHelper mBillingHelper;
    // インベントリ
    private Inventory mInventory;
    // Base64エンコードされたアプリのRSA公開鍵
    private String mBillingPublicKey;
    /**
     * Configured once in onCreate as a horizontal, non-cancelable bar with a maximum of 100; shown
     * and advanced by showDownloadDialog and dismissed when the download ends.
     */
    ProgressDialog mProgressDialog;
    // テンプレート名
    private String mTemplateName;
    // テンプレートのポイント
    private int mTemplatePoint;
    // 現在のポイント表示
    TextView mNowPointTv;
    // テンプレートID
    private String mPriceId;
    /**
     * Source of the template package handed to DownloadTemplateTask; taken unchanged from the
     * launching intent.
     */
    private String mDownloadUrl;

    /**
     * Falls back to -1 when the intent carries no id; used together with mViewType to load
     * mViewSettingData.
     */
    private long mViewSettingDbId;
    /**
     * The design settings that saveTemplateData overwrites field by field and then saves.
     */
    private ViewSettingData mViewSettingData;
    private int mViewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_billing);
        getSupportActionBar().hide();
        // All launch data comes from intent extras, and a missing string extra leaves its field
        // null. mPriceId is used as the SKU in both purchase paths and is stored with the saved
        // settings.
        mTemplateName = getIntent().getStringExtra("title");
        mPriceId = getIntent().getStringExtra("price");
        mDownloadUrl = getIntent().getStringExtra("download_url");
        mViewSettingDbId = getIntent().getLongExtra("view_setting_id", -1);
        mViewType = getIntent().getIntExtra("view_type", 0);
        mViewSettingData = ViewSettingData.getInstanceFromViewSettingId(
                this, mViewSettingDbId, mViewType);
        TextView titleTv = (TextView) findViewById(R.id.tv_template_name);
        titleTv.setText(mTemplateName);
        mNowPointTv = (TextView) findViewById(R.id.tv_now_point);
        // The stored balance comes back as a string; the other methods parse it with
        // Integer.parseInt before doing arithmetic.
        String point = SecretClipUtil.getTotalPoint(this);
        mNowPointTv.setText(point + "pt");

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.text_downloading));
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);

        // Billing setup runs last, after the views and the progress dialog exist, because its
        // callbacks change those views.
        setupBilling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Initialization repeats on every resume and registers mReceiver to receive point credits;
        // onPointGetButtonClicked checks that it has finished before opening the offer wall.
        Factory.initialize(this, mReceiver, getString(R.string.metaps_id), 0);
        // 新規インストール報告
        Factory.runInstallReport();
    }

    private void setupBilling() {
        mInventory = null;
        mBillingPublicKey = getString(R.string.billing_key);

        mBillingHelper = new IabHelper(this, mBillingPublicKey);
        mBillingHelper.enableDebugLogging(true);
        // セットアップ実行
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                LogWriter.d("BillingActivity", "onIabSetupFinished result=" + result + " failure=" + result
                        .isFailure());
                // On setup failure the unavailable notice replaces both buy buttons, so neither
                // purchase path can be started.
                if (result.isFailure()) {
                    // セットアップ失敗時
                    findViewById(R.id.tv_cannot_use_appbiling).setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_buy_app_billing).setVisibility(View.GONE);
                    findViewById(R.id.btn_buy_point).setVisibility(View.GONE);
                } else {
                    // セットアップ成功の為、IabHelperにインベントリを問い合わせる
                    List<String> skuList = new ArrayList<>();
                    skuList.add(mPriceId);
                    // Asks for details of this one SKU only; the result arrives in
                    // mGotInventoryListener.
                    mBillingHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                }
            }
        });
    }

    /**
     * インベントリ取得リスナー.<br>
     * インベントリの取得処理が終わると呼び出される.
     */
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new
            IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    // Same fallback as a setup failure: the notice is shown and both buy buttons
                    // are hidden.
                    if (result.isFailure()) {
                        // インベントリ取得失敗時
                        findViewById(R.id.tv_cannot_use_appbiling).setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_buy_app_billing).setVisibility(View.GONE);
                        findViewById(R.id.btn_buy_point).setVisibility(View.GONE);
                    } else {
                        mInventory = inventory;
                        LogWriter.d("TemplateListActivity", "inventory=" + mInventory);
                        // 表示価格を取得し、数値部分を必要ポイントとする
                        Button appBillingButton = (Button) findViewById(R.id.btn_buy_app_billing);
                        Button pointButton = (Button) findViewById(R.id.btn_buy_point);
                        // Without details for the SKU, the buttons keep their layout text and
                        // mTemplatePoint stays 0.
                        if (mInventory.hasDetails(mPriceId)) {
                            String priceBaseStr = mInventory.getSkuDetails(mPriceId).getPrice();
                            // find() takes the first run of digits in the display price. For
                            // example, "¥120" gives group(1) = "120", so the template costs 120
                            // points, while the full string "¥120" still appears on the billing
                            // button.
                            Pattern pattern = Pattern.compile("\\D*(\\d+)\\D*");
                            Matcher matcher = pattern.matcher(priceBaseStr);
                            if (matcher.find()) {
                                String price = matcher.group(1);
                                String point = SecretClipUtil.getTotalPoint(TemplateBillingActivity
                                        .this);
                                appBillingButton.setText(getString(R.string.text_buy_app_billing,
                                        priceBaseStr));
                                pointButton.setText(getString(R.string.text_buy_point, price));
                                mTemplatePoint = Integer.parseInt(price);
                                // The point button is only enabled in this file, here or when
                                // mReceiver raises the balance. A balance of 150 against a cost of
                                // 120 enables it; a balance of 100 leaves it as it was.
                                if (Integer.parseInt(point) >= mTemplatePoint) {
                                    pointButton.setEnabled(true);
                                }
                                // setAllCaps needs API 14, so the call is guarded by the version
                                // check.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    pointButton.setAllCaps(false);
                                }
                            }

                        }
                    }
                }
            };

    /**
     * 決済ボタンクリック時
     *
     * @param view
     */
    public void onBuyBillingButtonClicked(View view) {
        // Request code 1 is routed back through onActivityResult into IabHelper. If the helper
        // throws IllegalStateException, an error toast is shown instead of the purchase dialog.
        try {
            // アプリ内課金購入ダイアログ表示
            mBillingHelper.launchPurchaseFlow(this, mPriceId, 1, mPurchaseFinishedListener);
        } catch (IllegalStateException e) {
            BillingUtil.showErrorToast(this);
        }
    }

    public void onBuyPointButtonClicked(View view) {
        // Asks for confirmation before spending points; choosing No closes the dialog and nothing
        // changes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_point_use);
        builder.setNegativeButton(R.string.btn_no, null);
        builder.setNeutralButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String nowPoint = SecretClipUtil.getTotalPoint(TemplateBillingActivity.this);
                // The balance is re-read at confirmation time and then reduced by mTemplatePoint.
                // For example, 130 points for a 120-point template leaves 10, which is shown and
                // saved before the download starts.
                int point = Integer.parseInt(nowPoint) - mTemplatePoint;
                mNowPointTv.setText(point + "pt");
                SecretClipUtil.saveTotalPoint(TemplateBillingActivity.this, point);
                // Records the template as bought, passing true on this point path; the billing
                // path passes false.
                BillingUtil.saveBuyTemplate(TemplateBillingActivity.this, mPriceId, true);
                showDownloadDialog();
            }
        });
        builder.create().show();
    }

    // コールバック
    Receiver mReceiver = new Receiver() {
        @Override
        public boolean retrieve(int point, Offer offer) {
            LogWriter.d("PointManageActivity", "retrieve point=" + point);
            String nowPoint = SecretClipUtil.getTotalPoint(TemplateBillingActivity.this);
            int nowPointInt = Integer.parseInt(nowPoint);
            int updatePoint = nowPointInt + point;
            mNowPointTv.setText(updatePoint + "pt");
            if (updatePoint >= mTemplatePoint) {
                Button pointButton = (Button) findViewById(R.id.btn_buy_point);
                pointButton.setEnabled(true);
            }
            SecretClipUtil.saveTotalPoint(TemplateBillingActivity.this, updatePoint);
            return true;
        }

        @Override
        public boolean finalizeOnError(Offer offer) {
            StringBuffer buf = new StringBuffer();
            String appName = offer.getAppName() == null ? "" : offer.getAppName().trim();
            String appId = offer.getAppId() == null ? "" : offer.getAppId().trim();
            String campaignId = offer.getCampaignId() == null ? "" : offer.getCampaignId().trim
                    ();
            String status = String.valueOf(offer.getStatus());
            String errorCode = offer.getErrorCode() == null ? "" : offer.getErrorCode().trim();
            buf.append(appId).append("\n").append(campaignId)
                    .append("\n").append(appName).append("\n")
                    .append(status).append("\n").append(errorCode);

            Log.e("SampleActivity", buf.toString());

            return true;
        }
    };

    /**
     * ActivityResult通知.<br>
     * IABの決済フローでActivityResultが通知される.<br>
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ActivityResultの処理はIabHelper内に任せる
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Reached only when IabHelper did not consume the result.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * 購入完了リスナー.<br>
     * 購入処理完了時に呼び出される.<br>
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new
            IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                    LogWriter.d("com.android.vending.billing", "Purchase finished: " + result + ", purchase: " +
                            purchase);
                    // A failed purchase shows the error toast and leaves the buttons, the
                    // preferences and the stored purchases unchanged.
                    if (result.isFailure()) {
                        BillingUtil.showErrorToast(TemplateBillingActivity.this);
                        return;
                    } else {
                        LogWriter.d("com.android.vending.billing", "Purchase successful.");
                        // Only a purchase of this screen's SKU is acted on; any other SKU is
                        // ignored. The billing button is disabled so it can't be pressed again.
                        // The is_premium flag is written synchronously with commit, and the
                        // purchase is recorded with false before the download starts.
                        if (purchase.getSku().equals(mPriceId)) {
                            // ダイアログ表示
                            findViewById(R.id.btn_buy_app_billing).setEnabled(false);
                            SharedPreferences preferences = CustomPreferenceUtil
                                    .getSharedPreferences(getApplicationContext());
                            preferences.edit().putBoolean("is_premium", true)
                                    .commit();
                            BillingUtil.saveBuyTemplate(TemplateBillingActivity.this, mPriceId,
                                    false);
                            showDownloadDialog();
                        }
                    }
                }
            };

    private void showDownloadDialog() {
        // Shown before the task starts, so the bar is visible from the first progress report.
        mProgressDialog.show();
        DownloadTemplateTask task = new DownloadTemplateTask(this, mDownloadUrl, new DownloadTemplateTask.OnApplyListener() {

            @Override
            public void onApplyProgress(int progress) {
                // Each reported value is added to the bar rather than set, so the task's reports
                // act as increments toward the maximum of 100.
                mProgressDialog.incrementProgressBy(progress);
            }

            @Override
            public void onApplyFinished(DownloadTemplateTask.DownloadTemplateData ret) {
                // ダウンロード完了時にダイアログを表示する
                mProgressDialog.dismiss();
                // A failed download hands on no data: say so, as the other template screens do.
                if (ret == null) {
                    Toast.makeText(TemplateBillingActivity.this, R.string.str_template_download_error,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                showSetTemplateDialog(ret);
            }
        });
        task.execute(0);
    }

    /**
     * デザインを初期化してからテンプレートを適用するか確認するダイアログを表示する
     */
    private void showSetTemplateDialog(final DownloadTemplateTask.DownloadTemplateData ret) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.simple_app_name);
        builder.setMessage(R.string.str_reset_design_confirm);
        // Yes resets the design to the default template first, so any fields the download leaves
        // null end up at their defaults. No keeps the current values for those fields.
        builder.setNeutralButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mViewSettingData.loadDefaultTemplate();
                saveTemplateData(ret);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                saveTemplateData(ret);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }


    private void saveTemplateData(DownloadTemplateTask.DownloadTemplateData ret) {
        // Creates the template folder under internal storage before anything is saved; mkdirs
        // leaves an existing folder as it is.
        String tmpFolderPath = getFilesDir().getPath() + "/template/";
        File folder = new File(tmpFolderPath);
        folder.mkdirs();
        mViewSettingData.getTemplateData().setTemplateName(mTemplateName);
        // Each downloaded value replaces the current one only when it is non-null, so a partial
        // template overrides just the parts it defines.
        if (ret.mHeaderColor != null) {
            mViewSettingData.getTemplateData().getBackgroundData().mHeaderColor = ret.mHeaderColor;
        }
        if (ret.mCalendarColor != null) {
            mViewSettingData.getTemplateData().getBackgroundData().mCalendarColor = ret.mCalendarColor;
        }
        if (ret.mFooterColor != null) {
            mViewSettingData.getTemplateData().getBackgroundData().mFooterColor = ret.mFooterColor;
        }
        if (ret.mHeaderColorAlpha != null) {
            mViewSettingData.getTemplateData().getBackgroundData().mHeaderColorAlpha = ret.mHeaderColorAlpha;
        }
        if (ret.mCalendarColorAlpha != null) {
            mViewSettingData.getTemplateData().getBackgroundData().mCalendarColorAlpha = ret.mCalendarColorAlpha;
        }
        if (ret.mFooterColorAlpha != null) {
            mViewSettingData.getTemplateData().getBackgroundData().mFooterColorAlpha = ret.mFooterColorAlpha;
        }
        if (ret.mHeaderImageAlpha != null) {
            mViewSettingData.getTemplateData().getBackgroundData().mHeaderImageAlpha = ret.mHeaderImageAlpha;
        }
        if (ret.mCalendarImageAlpha != null) {
            mViewSettingData.getTemplateData().getBackgroundData().mCalendarImageAlpha = ret.mCalendarImageAlpha;
        }
        if (ret.mFooterImageAlpha != null) {
            mViewSettingData.getTemplateData().getBackgroundData().mFooterImageAlpha = ret.mFooterImageAlpha;
        }
        if (ret.mHeaderImageUri != null) {
            mViewSettingData.getTemplateData().getBackgroundData().mHeaderImageUri = ret.mHeaderImageUri;
        }
        if (ret.mCalendarImageUri != null) {
            mViewSettingData.getTemplateData().getBackgroundData().mCalendarImageUri = ret.mCalendarImageUri;
        }
        if (ret.mFooterImageUri != null) {
            mViewSettingData.getTemplateData().getBackgroundData().mFooterImageUri = ret.mFooterImageUri;
        }
        if (ret.mDateFont != null) {
            mViewSettingData.getFontSettingData().mDateFont = ret.mDateFont;
        }
        if (ret.mDayOfWeekFont != null) {
            mViewSettingData.getFontSettingData().mDayOfWeekFont = ret.mDayOfWeekFont;
        }
        if (ret.mEventFont != null) {
            mViewSettingData.getFontSettingData().mEventFont = ret.mEventFont;
        }
        if (ret.mEventFontSize != null) {
            mViewSettingData.getFontSettingData().mEventFontSize = ret.mEventFontSize;
        }
        if (ret.mToolbarIconColor != null) {
            mViewSettingData.setToolbarIconColor(ret.mToolbarIconColor);
        }
        if (ret.mOnePointPath != null) {
            mViewSettingData.getTemplateData().setOnePointPath(ret.mOnePointPath);
        }

        // The price id is stored with the settings before they are saved, which links the applied
        // design to the purchased SKU.
        mViewSettingData.setPriceId(mPriceId);
        mViewSettingData.saveSettingData();
        // 未使用の背景画像の削除
        ContentImageUtil.deleteUnusedBackgroundImage(this);
        Toast.makeText(this, getString(R.string.str_template_use_complete, mTemplateName), Toast
                .LENGTH_LONG).show();
        // Reports success to the launching screen, then closes this one.
        setResult(RESULT_OK);
        finish();
    }

    public void onPointGetButtonClicked(View view) {
        // Until the SDK reports that initialization has finished, a toast is shown in place of the
        // offer wall; the two empty strings are passed as they are.
        if (!Factory.isInitializationFinished()) {
            Toast.makeText(this, getString(R.string.toast_cannot_use_metaps), Toast.LENGTH_LONG).show();
        } else {
            // オファーウォール表示
            Factory.launchOfferWall(this, "", "");
        }
    }
}
