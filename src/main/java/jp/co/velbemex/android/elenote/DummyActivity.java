/*
 * Decides which screen opens at launch, after some startup housekeeping. onCreate reads the widget
 * request code, reassigns event ownership when the last recorded broadcast was a package removal,
 * stores a first-run time, starts the billing check and starts a news sync service. setupBilling
 * either skips the store query when billing was already checked today or queries the inventory,
 * and each branch shown then calls checkInstalledAppVersionList. That method may open an update
 * prompt, whose result comes back through onActivityResult before chkLicense runs. chkLicense and
 * onActivityResult share byWidgetActNo and the settings preferences to pick the monthly, weekly or
 * daily calendar, the save-location setup or the permission screen.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.velbemex.android.elenote.billingutil.IabHelper;
import jp.co.velbemex.android.elenote.billingutil.IabResult;
import jp.co.velbemex.android.elenote.billingutil.Inventory;
import jp.co.velbemex.android.elenote.calendar.DailyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.WeeklyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.BillingUtil;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * Sets no content view of its own; on most routes it starts the next screen and then calls finish
 * so it leaves the back stack.
 */
public class DummyActivity extends Activity {
    /**
     * View.ライセンスチェック
     */
    private static final String ACTION_LICENSE = "jp.co.velbemex.android.ACTION_LICENSE";
    /**
     * Extra name under which LICENSE_CODE is passed to the activity that answers ACTION_LICENSE.
     */
    private static final String LICENSE_KEY = "license_key";
    private static final String LICENSE_CODE = "velbemex_license:jp.co.velbemex.android";
    /**
     * Request code for the license activity; onActivityResult matches on it to route the user
     * after the check.
     */
    private static final int LICENSE_CHECK = 1234;
    private static final String TAG = DummyActivity.class.getSimpleName();

    /**
     * App preferences from EleNotePackageUtil holding last_broadcast, license,
     * user_permission_accept, save_location, last_calendar and the update-prompt checkbox; the
     * billing values are kept in the separate CustomPreferenceUtil preferences instead.
     */
    private SharedPreferences settings;

    /**
     * Package names compared in checkInstalledAppVersionList, each against its own minimum version
     * code.
     */
    private static final String VELBEMEX_PACKAGE_ZOOM_BLACK = "jp.co.velbemex.android.elenote.calendarview.zoomblack";
    private static final String VELBEMEX_PACKAGE_ZOOM_BLUE = "jp.co.velbemex.android.elenote.calendarview.zoomblue";
    private static final String VELBEMEX_PACKAGE_ZOOM_PINK = "jp.co.velbemex.android.elenote.calendarview.zoompink";
    private static final String VELBEMEX_PACKAGE_AGEDIARY = "jp.co.velbemex.android.elenote.calendarview.agediary";

    private static final String VELBEMEX_PACKAGE_BIZHOME = "jp.co.velbemex.android.bizhome";
    private static final String VELBEMEX_PACKAGE_BIZHOME_RSS = "jp.co.velbemex.android.bizhome.function.rss";
    private static final String VELBEMEX_PACKAGE_BIZHOME_EMAIL = "jp.co.velbemex.android.bizhome.function.email";
    private static final String VELBEMEX_PACKAGE_BIZHOME_GMAIL = "jp.co.velbemex.android.bizhome.function.gmail";
    private static final String VELBEMEX_PACKAGE_BIZHOME_TWITTER = "jp.co.velbemex.android.bizhome.function.twitter";

    private static final String VELBEMEX_PACKAGE_HANDWRITE = "jp.co.velbemex.android.elenote.handwrite";

    private static final String VELBEMEX_PACKAGE_SALESADDRESS = "jp.co.velbemex.android.salesaddress";

    private static final String VELBEMEX_PACKAGE_SHUKATSU = "jp.co.velbemex.android.shukatsu";

    /**
     * Written into reassigned events by uninstallChk so that they open in this app's plan view.
     */
    private static final String ELENOTE_PACKAGE = "jp.co.velbemex.android.elenote";
    private static final String ELENOTE_CLASSNAME = "jp.co.velbemex.android.elenote.calendar.CalendarPlanViewActivity";
    /**
     * Used by uninstallChk as a substring pattern to delete Information rows whose target URI
     * mentions this package.
     */
    private static final String SHUKATSU_PACKAGE = "jp.co.velbemex.android.shukatsu";
    /**
     * Screen asked for by a widget: 1 monthly, 2 weekly, 3 daily; -1 when the extra is absent,
     * which makes routing fall back to last_calendar. Any other value matches no branch, so no
     * screen is started and the activity does not finish.
     */
    private int byWidgetActNo;

    /** Billing checking. **/
    private IabHelper mBillingHelper;
    /**
     * Loaded from resources only on days when a store query actually runs.
     */
    private String mBillingPublicKey;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Does not wait for billing before returning; the routing happens later, in callbacks and
        // activity results.
        super.onCreate(savedInstanceState);

        // Intent parameter.
        byWidgetActNo = getIntent().getIntExtra("widget_call_act", -1);
        // The widget code is read once here and reused by every later routing step, including
        // after onActivityResult.
        LogWriter.d("test3", "widget_call_Act=" + byWidgetActNo);

        // SharedPreference のインスタンスを生成.
        settings = EleNotePackageUtil.getEleNotePreference(this);
        // 前回のブロードキャストがパッケージ削除なら、イベントの関連付けを戻す
        if (settings.getString("last_broadcast", "").equals("android.intent.action.PACKAGE_REMOVED")) {
            uninstallChk(this);
        }

        // Zero means the time was never stored, so it is written only on the first launch and
        // later launches keep the original value.
        long install_time = settings.getLong("review_version_update_time", 0);
        if(0==install_time){
            long now_time = System.currentTimeMillis();
            settings.edit().putLong("review_version_update_time",now_time).commit();
        }

        // Setup for BILLING
        setupBilling();



        // The sync service starts right away, while the billing setup callbacks may still be
        // pending.
        Intent news_service_intent = new Intent(DummyActivity.this, NewsSyncService.class);
        startService(news_service_intent);
    }

    /**
     * Runs the in-app billing check at most once per local calendar day and always continues into
     * the app version check afterwards.
     */
    private void setupBilling() {
        final SharedPreferences prefs = CustomPreferenceUtil.getSharedPreferences(getApplicationContext());
        // Default 0 is the epoch, whose year never equals the current one, so a first launch
        // always queries the store.
        long last_billing_time = prefs.getLong("last_billing_check_time", 0);

        Calendar last_billing = Calendar.getInstance();
        last_billing.setTimeInMillis(last_billing_time);
        Calendar now_time = Calendar.getInstance();

        // 同じ日に確認済みなら課金確認を省略する
        if(now_time.get(Calendar.YEAR) == last_billing.get(Calendar.YEAR)
                && now_time.get(Calendar.DAY_OF_YEAR) == last_billing.get(Calendar.DAY_OF_YEAR)){

            // Same year and day of year skips the store, e.g. last check at 09:00 and now 23:00 on
            // the same day; after midnight the day of year differs and a new query runs.
            checkInstalledAppVersionList();
        }else{
            mBillingPublicKey = getString(R.string.billing_key);

            // The helper is kept in a field because the setup callback uses it again to query the
            // inventory.
            mBillingHelper = new IabHelper(this, mBillingPublicKey);
            mBillingHelper.enableDebugLogging(true);
            mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(IabResult result) {
                    LogWriter.d("BillingActivity", "onIabSetupFinished result=" + result + " failure=" + result.isFailure());

                    // On setup failure the launch carries on without writing
                    // last_billing_check_time, so the next launch tries the store again.
                    if ( result.isFailure() ) {
                        checkInstalledAppVersionList();
                    } else {
                        // The result arrives in mGotInventoryListener, which saves the billing
                        // flags and then resumes the launch flow.
                        mBillingHelper.queryInventoryAsync( mGotInventoryListener );
                    }
                }
            });
        }
    }

    /**
     * 就活アプリのイベントをカレンダーのイベントに付け替える
     *
     * @param mContext
     */
    private void uninstallChk(Context mContext) {
        // Hands events and info rows that were tied to the job-hunting app over to the calendar,
        // in two separate databases opened one after the other.
        ContentDBHelper DbHelper = new ContentDBHelper(mContext);
        SQLiteDatabase mDB = DbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("app_name", ELENOTE_PACKAGE);
        values.put("class_name", ELENOTE_CLASSNAME);
        values.put("creater_name", "Calendar");
        // Plain events become "Calendar"; the Google-synced variant is mapped separately below to
        // "CalendarGoogle" so the two kinds stay apart.
        mDB.update("OriginalEvents", values, "creater_name='ShukatsuEvent'", null);

        ContentValues values2 = new ContentValues();
        values2.put("app_name", ELENOTE_PACKAGE);
        values2.put("class_name", ELENOTE_CLASSNAME);
        values2.put("creater_name", "CalendarGoogle");
        mDB.update("OriginalEvents", values2, "creater_name='ShukatsuEventGoogle'", null);
        // The content database is closed before the main database is opened, so only one handle is
        // open at a time.
        mDB.close();

        MainDBHelper helper = new MainDBHelper(mContext);
        mDB = helper.getWritableDatabase();
        // Removes every Information row whose _targetUri contains the package name anywhere, since
        // LIKE with % on both sides matches substrings.
        mDB.delete("Information", "_targetUri LIKE '%" + SHUKATSU_PACKAGE + "%'", null);
        ContentValues values3 = new ContentValues();
        values3.put("_myName", "Calendar");
        // Remaining rows keep their content but are renamed to the calendar owner, with the same
        // plain/Google split as the event table.
        mDB.update("Information", values3, "_myName='ShukatsuEvent'", null);

        ContentValues values4 = new ContentValues();
        values4.put("_myName", "CalendarGoogle");
        mDB.update("Information", values4, "_myName='ShukatsuEventGoogle'", null);
        mDB.close();
    }

    /**
     * 配布先アプリが存在するか、ライセンスチェックを行う
     */
    private void chkLicense() {
        // プリファレンスを保存
        SharedPreferences.Editor editor = settings.edit();
        // Resets the flag first so it is true only if this run confirms it, either through the
        // device list below or a successful license activity result.
        editor.putBoolean("license", false);
        editor.commit();

        // ライセンスチェック
        Intent intent = new Intent();
        intent.setAction(ACTION_LICENSE);
        PackageManager manage = getPackageManager();

        // Finds installed activities that answer ACTION_LICENSE; an empty list means no license
        // provider is present.
        List<ResolveInfo> resolveInfoList = manage.queryIntentActivities(intent,
                PackageManager.GET_ACTIVITIES);

        // 広告対象機種ならライセンス:取得済みにする
        boolean license = false;

        // Device models listed in the ad_products resource count as licensed without asking any
        // license activity.
        String[] ad_products = getResources().getStringArray(R.array.ad_products);
        String myProduct = Build.MODEL;
        LogWriter.d("DummyActivity","myProduct = " + myProduct + "  device " + Build.MODEL);

        for(String device : ad_products){
            if(device.equals(myProduct)){
                license = true;
                // プリファレンスを保存
                editor = settings.edit();
                editor.putBoolean("license", true);
                editor.commit();
                break;
            }
        }

        // With no license provider installed or on a listed device, the routing runs here;
        // otherwise the first license provider decides, through onActivityResult.
        if (resolveInfoList.size() == 0 || license == true) {

            // 個人情報取り扱い確認済みなら、
            if (settings.getBoolean("user_permission_accept", false)) {
                // With no braces, the else further down pairs with this save_location test,
                // because the widget test nested inside already has its own else.
                if (!settings.getString("save_location", "NO_SETTING").equals(
                        "NO_SETTING"))
                    // カレンダー切り替え画面へ遷移
                    if (byWidgetActNo != -1) {
                        // Widget codes open the matching calendar view directly, whatever
                        // last_calendar holds.
                        if (byWidgetActNo == 1) {
                            Intent new_intent = new Intent(this,
                                    MonthlyCalendarActivity.class);
                            startActivity(new_intent);
                            finish();
                        } else if (byWidgetActNo == 2) {
                            Intent new_intent = new Intent(this,
                                    WeeklyCalendarActivity.class);
                            startActivity(new_intent);
                            finish();
                        } else if (byWidgetActNo == 3) {
                            Intent new_intent = new Intent(this,
                                    DailyCalendarActivity.class);
                            startActivity(new_intent);
                            finish();
                        }
                    } else {
                        // Without a widget code the last used view is reopened; any stored value
                        // other than "Monthly" opens the weekly view.
                        if (settings.getString("last_calendar", "Monthly")
                                .equals("Monthly")) {
                            Intent new_intent = new Intent(this,
                                    MonthlyCalendarActivity.class);
                            startActivity(new_intent);
                            finish();
                        } else {
                            Intent new_intent = new Intent(this,
                                    WeeklyCalendarActivity.class);
                            startActivity(new_intent);
                            finish();
                        }
                    }
                else {
                    // A save location is required before any calendar opens, so the first-settings
                    // screen comes first.
                    Intent intent_filer = new Intent(this,
                            SettingSaveLocationActivity.class);

                    intent_filer.putExtra("first_settings", true);
                    startActivity(intent_filer);
                    finish();
                }
            } else {
                // Only a widget launch explains itself in a dialog first; going back from the
                // dialog cancels it and finishes without opening settings.
                String start_act_kind = getIntent().getStringExtra("START_KIND");
                if (null != start_act_kind && start_act_kind.equals("widget")) {

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.WidgetInfomation)
                            .setPositiveButton(
                                    R.string.GoSetting,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            Intent intent = new Intent(
                                                    DummyActivity.this,
                                                    UserPermissionActivity.class);
                                            intent.putExtra("first_settings",
                                                    true);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    finish();
                                }
                            }).show();
                } else {
                    // Normal launches go straight to the permission screen in first-settings mode.
                    Intent intent1 = new Intent(this,
                            UserPermissionActivity.class);
                    intent1.putExtra("first_settings", true);
                    startActivity(intent1);
                    finish();
                }
            }
        } else {
            // The explicit component is the first resolved provider, while the action set earlier
            // stays on the intent.
            intent.setClassName(
                    resolveInfoList.get(0).activityInfo.packageName,
                    resolveInfoList.get(0).activityInfo.name);
            intent.putExtra(LICENSE_KEY, LICENSE_CODE);

            // The outcome is handled under LICENSE_CHECK in onActivityResult.
            startActivityForResult(intent, LICENSE_CHECK);
        }
    }

    /**
     * インストールされているアプリのバーションチェック
     */
    private static final int INTENT_REFRESH_APPS_KEY_VALUE = 10000;
    /**
     * Extra names shared with AppRefreshCheckActivity for the package list, its size and the
     * returned checkbox state.
     */
    private static final String INTENT_REFRESH_APPS_LIST_KEY = "intent_refresh_apps_list_key";
    private static final String INTENT_REFRESH_APPS_ITEMCOUNT_KEY = "intent_refresh_apps_itemcount_key";
    private static final String INTENT_PUT_CHECKBOX_STATE = "intent_put_checkbox_state";
    /**
     * Preference key that stays true once the user has asked not to see the update prompt again.
     */
    private static final String PREFERENCE_PUT_CHECKBOX_STATE = "preference_put_checkbox_state";

    /**
     * Collects the known companion packages whose installed version code is below a minimum, then
     * either shows the update prompt or goes on to the license check.
     */
    private void checkInstalledAppVersionList() {

        PackageManager pkgManager = this.getPackageManager();
        // Flag 0 asks for no extra data; the version code is read per package below.
        List<ApplicationInfo> list = pkgManager.getInstalledApplications(0);
        ArrayList<String> packageNameList = new ArrayList<String>();

        LogWriter.e(TAG,"Before checkInstalledAppVersionList");
        for (ApplicationInfo app : list) {
            String packageName = null;
            try {
                packageName = app.packageName;
                int versionCode;
                // A package removed between listing and this lookup throws NameNotFoundException;
                // it is caught, so that package is just skipped.
                PackageInfo pi = pkgManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                versionCode = pi.versionCode;

                // numbers represent version codes below which the target application needs an update.
                if (packageName.equals(VELBEMEX_PACKAGE_AGEDIARY)) {
                    if (versionCode < 8) packageNameList.add(packageName);
                }
                else if (packageName.equals(VELBEMEX_PACKAGE_BIZHOME)) {
                    if (versionCode < 2) packageNameList.add(packageName);
                }
                else if (packageName.equals(VELBEMEX_PACKAGE_BIZHOME_RSS)) {
                    if (versionCode < 2) packageNameList.add(packageName);
                }
                else if (packageName.equals(VELBEMEX_PACKAGE_BIZHOME_EMAIL)) {
                    if (versionCode < 3) packageNameList.add(packageName);
                }
                else if (packageName.equals(VELBEMEX_PACKAGE_BIZHOME_GMAIL)) {
                    if (versionCode < 2) packageNameList.add(packageName);
                }
                else if (packageName.equals(VELBEMEX_PACKAGE_BIZHOME_TWITTER)) {
                    if (versionCode < 2) packageNameList.add(packageName);
                }
                else if (packageName.equals(VELBEMEX_PACKAGE_HANDWRITE)) {
                    if (versionCode < 6) packageNameList.add(packageName);
                }
                else if (packageName.equals(VELBEMEX_PACKAGE_SALESADDRESS)) {
                    if (versionCode < 3) packageNameList.add(packageName);
                }
                else if (packageName.equals(VELBEMEX_PACKAGE_SHUKATSU)) {
                    if (versionCode < 11) packageNameList.add(packageName);
                }
                else if (packageName.equals(VELBEMEX_PACKAGE_ZOOM_BLACK)) {
                    if (versionCode < 4) packageNameList.add(packageName);
                }
                else if (packageName.equals(VELBEMEX_PACKAGE_ZOOM_BLUE)) {
                    if (versionCode < 4) packageNameList.add(packageName);
                }
                else if (packageName.equals(VELBEMEX_PACKAGE_ZOOM_PINK)) {
                    if (versionCode < 4) packageNameList.add(packageName);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        int packageListSize = packageNameList.size();

        // The prompt appears only when at least one package is out of date and the user has not
        // suppressed it; otherwise the license check runs at once.
        if (packageListSize > 0
                && !settings.getBoolean(PREFERENCE_PUT_CHECKBOX_STATE, false)) {
            Intent intent = new Intent(this, AppRefreshCheckActivity.class);
            intent.putStringArrayListExtra(INTENT_REFRESH_APPS_LIST_KEY,
                    packageNameList);
            intent.putExtra(INTENT_REFRESH_APPS_ITEMCOUNT_KEY, packageListSize);
            // The license check then runs from onActivityResult once the prompt closes, whatever
            // its result.
            startActivityForResult(intent, INTENT_REFRESH_APPS_KEY_VALUE);
        } else {
            LogWriter.e(TAG,"No Dialog:checkInstalledAppVersionList");
            chkLicense();
        }
        LogWriter.e(TAG,"After checkInstalledAppVersionList");
    }

    /*
     * (非 Javadoc)
     * 
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles the two results this activity asks for: the license provider and the update
        // prompt.
        LogWriter.d("test3", "activity result no==" + byWidgetActNo
                + " requestCode=" + requestCode + " resultCode=" + resultCode);
        switch (requestCode) {

            // ライセンスチェック後の動作
            case LICENSE_CHECK:
                // A confirmed license is saved and then routed exactly as in chkLicense's licensed
                // branch, including the dangling else on save_location.
                if (resultCode == RESULT_OK) {
                    // 取得済みフラグをセット
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("license", true);
                    editor.commit();

                    // 個人情報取り扱い確認済みなら、

                    if (settings.getBoolean("user_permission_accept", false)) {
                        if (!settings.getString("save_location", "NO_SETTING")
                                .equals("NO_SETTING"))
                            if (byWidgetActNo != -1) {
                                if (byWidgetActNo == 1) {
                                    Intent new_intent = new Intent(this,
                                            MonthlyCalendarActivity.class);
                                    startActivity(new_intent);
                                    finish();
                                } else if (byWidgetActNo == 2) {
                                    Intent new_intent = new Intent(this,
                                            WeeklyCalendarActivity.class);
                                    startActivity(new_intent);
                                    finish();
                                } else if (byWidgetActNo == 3) {
                                    Intent new_intent = new Intent(this,
                                            DailyCalendarActivity.class);
                                    startActivity(new_intent);
                                    finish();
                                }
                            } else {
                                if (settings.getString("last_calendar", "Monthly")
                                        .equals("Monthly")) {
                                    Intent new_intent = new Intent(this,
                                            MonthlyCalendarActivity.class);
                                    startActivity(new_intent);
                                    finish();
                                } else {
                                    Intent new_intent = new Intent(this,
                                            WeeklyCalendarActivity.class);
                                    startActivity(new_intent);
                                    finish();
                                }
                            }
                        else {
                            Intent intent_filer = new Intent(this,
                                    SettingSaveLocationActivity.class);

                            intent_filer.putExtra("first_settings", true);
                            startActivity(intent_filer);
                            finish();
                        }
                    } else {
                        String start_act_kind = getIntent().getStringExtra("START_KIND");
                        if (null != start_act_kind && start_act_kind.equals("widget")) {

                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.app_name)
                                    .setMessage(R.string.WidgetInfomation)
                                    .setPositiveButton(
                                            R.string.GoSetting,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    Intent intent = new Intent(
                                                            DummyActivity.this,
                                                            UserPermissionActivity.class);
                                                    intent.putExtra("first_settings",
                                                            true);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            finish();
                                        }
                                    }).show();
                        } else {
                            Intent intent1 = new Intent(this,
                                    UserPermissionActivity.class);
                            intent1.putExtra("first_settings", true);
                            startActivity(intent1);
                            finish();
                        }
                    }
                } else {
                    // Without RESULT_OK the license flag stays false from chkLicense; this branch
                    // starts a screen only when the permission was already accepted.
                    if (settings.getBoolean("user_permission_accept", false)) {
                        // Here the save_location test is written the other way round from the
                        // branch above, but the outcomes for each case are the same.
                        if (settings.getString("save_location", "NO_SETTING").equals(
                                "NO_SETTING")) {
                            Intent intent_filer = new Intent(this, SettingSaveLocationActivity.class);
                            intent_filer.putExtra("first_settings", true);
                            startActivity(intent_filer);
                            finish();
                        } else {
                            if (byWidgetActNo != -1) {
                                if (byWidgetActNo == 1) {
                                    Intent new_intent = new Intent(this,
                                            MonthlyCalendarActivity.class);
                                    startActivity(new_intent);
                                    finish();
                                } else if (byWidgetActNo == 2) {
                                    Intent new_intent = new Intent(this,
                                            WeeklyCalendarActivity.class);
                                    startActivity(new_intent);
                                    finish();
                                } else if (byWidgetActNo == 3) {
                                    Intent new_intent = new Intent(this,
                                            DailyCalendarActivity.class);
                                    startActivity(new_intent);
                                    finish();
                                }
                            } else {
                                if (settings.getString("last_calendar", "Monthly").equals(
                                        "Monthly")) {
                                    Intent new_intent = new Intent(this,
                                            MonthlyCalendarActivity.class);
                                    startActivity(new_intent);
                                    finish();
                                } else {
                                    Intent new_intent = new Intent(this,
                                            WeeklyCalendarActivity.class);
                                    startActivity(new_intent);
                                    finish();
                                }
                            }
                        }
                    }
                }
                break;
            case INTENT_REFRESH_APPS_KEY_VALUE:
                // The returned checkbox is read only on RESULT_OK, and only true is stored, so
                // once set the prompt stays suppressed on later launches.
                if (resultCode == RESULT_OK) {
                    boolean checkboxState = data.getBooleanExtra(
                            INTENT_PUT_CHECKBOX_STATE, false);
                    if (checkboxState) {
                        settings.edit().putBoolean(PREFERENCE_PUT_CHECKBOX_STATE, checkboxState).commit();
                        LogWriter.e(TAG,"checkboxState:true:commit");
                    }
                }
                // Whether the prompt was confirmed or dismissed, the license check runs next.
                chkLicense();
                break;
            default:
                break;
        }
    }

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after the inventory query; it saves the billing state and then resumes the launch
        // flow through the version check.
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Is it a failure?
            if (result.isFailure()) {
                // A failed query leaves the saved billing state and check time untouched, so the
                // store is queried again on the next launch.
                checkInstalledAppVersionList();
                return;
            }

            // Do we have the premium upgrade?
            boolean is_premium = inventory.isPurchased();

            // Same preferences that setupBilling reads, so the time saved below makes later
            // launches that day skip the store.
            final SharedPreferences prefs = CustomPreferenceUtil.getSharedPreferences(getApplicationContext());
            final SharedPreferences.Editor edit = prefs.edit();

            // 課金状態の確認日時を保存
            edit.putLong("last_billing_check_time", System.currentTimeMillis()).commit();

            // Written on every successful check, so a purchase no longer reported turns the stored
            // flag back to false.
            if(is_premium) {
                edit.putBoolean("is_premium", true).commit();
            } else {
                edit.putBoolean("is_premium", false).commit();
            }

            // Background-setting access is worked out by BillingUtil from the same inventory and
            // stored in its own flag.
            boolean result_value = BillingUtil.isBackgroundSettingUsable(DummyActivity.this, inventory);
            if (result_value) {
                edit.putBoolean("is_background_activate", true).commit();
            } else {
                edit.putBoolean("is_background_activate", false).commit();
            }


            // BillingUtil.chkLicense is a separate method from this activity's chkLicense, which
            // runs later through checkInstalledAppVersionList.
            BillingUtil.chkLicense(DummyActivity.this, inventory);

            // Launch routing continues exactly as on the days when the store query is skipped.
            checkInstalledAppVersionList();
            LogWriter.d("com.android.vending.billing", "User is " + (is_premium ? "PREMIUM" : "NOT PREMIUM"));
        }
    };
}
