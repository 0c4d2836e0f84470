/*
 * Shows the calendar settings menu as a list whose row texts come from string arrays picked by the
 * stored save_location value, and sends each tapped row position through doSetting to the matching
 * settings screen, dialog or preference toggle. The position constants in GooglePref and LocalPref
 * index those rows, and isGoogle, set in onCreate and again in onActivityResult, picks which
 * constant set doSetting and isEnabled compare against. PrefAdapter draws each row and greys out
 * the dialer reset row when no default dialer package is stored. The reset dialog from
 * onCreateDialog clears that preference and refreshes the list. mContext is filled only when a
 * PrefAdapter is constructed, so the dialogs that use it rely on onCreate having built the adapter
 * first.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.velbemex.android.elenote.HolidayLoadTask;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.RecommendMenuActivity;
import jp.co.velbemex.android.elenote.SettingSaveLocationActivity;
import jp.co.velbemex.android.elenote.VersionInfoActivity;
import jp.co.velbemex.android.elenote.appwidget.InitAppWidgetActivity;
import jp.co.velbemex.android.elenote.calendar.view.SelectTimePickerDialog;
import jp.co.velbemex.android.elenote.calendar.view.SetPresetTimeAllDayDialog;
import jp.co.velbemex.android.elenote.contents.BackupRestorePreferenceActivity;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/** カレンダーアプリの設定用アクティビティです。*/
public class PreferenceActivity extends Activity {
    private ListView prefListView;
    /**
     * Display names for the holiday spinner; read in parallel with holiday_urls, so both arrays
     * must have the same length and order.
     */
    private String[] holiday_names;
    private String[] holiday_urls;
    /**
     * Replaced with a new instance in onActivityResult; notifyDataSetChanged calls elsewhere act
     * on whichever instance is current.
     */
    PrefAdapter prefAdapter;
    /**
     * Holds save_location and is_news_dialog_show; the dialer keys are read from the default
     * shared preferences instead, a separate store.
     */
    private SharedPreferences settings;
    /**
     * True when save_location is "google"; it selects GooglePref or LocalPref constants in
     * doSetting and isEnabled.
     */
    private boolean isGoogle = false;
    /**
     * Set only in the PrefAdapter constructor, so it stays null until an adapter exists; the
     * dialogs in doSetting and onCreateDialog use it.
     */
    private Context mContext;

    /** アクティビティの開始時に呼び出されます。 */
    @Override
    protected void onStart() {
        super.onStart();
        // トラッキングコード送信
        AnalyzeUtil.reportActivityStart(this);
    }

    /** アクティビティの再開時に呼び出されます。 */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /** アクティビティの生成時に呼び出されます。 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_preference);

        // リソースから祝日のデータを取得
        holiday_names = getResources().getStringArray(R.array.holiday_names);
        holiday_urls = getResources().getStringArray(R.array.holiday_urls);

        prefListView = (ListView) findViewById(R.id.pref_list);

        settings = EleNotePackageUtil.getEleNotePreference(PreferenceActivity.this);

        String[] prefTitles = null;
        String[] prefContents = null;
        // A missing save_location counts as "google", so a fresh install starts with the online
        // row texts.
        if (settings.getString("save_location", "google")
                .equals("google")) {
            // リソースから設定のタイトルデータを取得(オンライン)
            prefTitles = getResources().getStringArray(R.array.calendarSettingArray_google);
            prefContents = getResources().getStringArray(R.array.calendarSettingContents_google);
            isGoogle = true;
        }
        else {
            // リソースから設定のタイトルデータを取得(オフライン)
            prefTitles = getResources().getStringArray(R.array.calendarSettingArray_google);
            prefContents = getResources().getStringArray(R.array.calendarSettingContents_local);
        }

        // Constructing the adapter also stores this activity in mContext as a side effect.
        prefAdapter = new PrefAdapter(this, R.layout.preference_item_custom, prefTitles, prefContents);

        prefListView.setAdapter(prefAdapter);

        // リストのクリックリスナー
        prefListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row position is passed straight through as the setting id, so the row order
                // in the resource arrays must match the constant values.
                doSetting(position);
            }
        });
    }

    /**
     * Row positions for online mode; each constant equals the row index in the calendarSetting
     * arrays.
     */
    public static class GooglePref {
        public final static int SETTING_VIEW = 0; // カレンダーの表示
        public final static int SETTING_GROUP = 1; // カレンダーのグループ
        public final static int SETTING_SAVE_PLACE = 2; // カレンダーの保存場所
        public final static int SETTING_BACKUP = 3; // カレンダーのバックアップ・復元
        public final static int SETTING_WIDGET = 4; // カレンダーのウィジェット
        public final static int SETTING_PRESET_TIME = 5; // 予定の時間設定
        public final static int SETTING_TIMEPICKER = 6; // 時刻入力ボタンの時間設定
        public final static int SETTING_HOLIDAY = 7; // 祝日登録
        public final static int SETTING_VERSION = 8; // バージョン情報
        public final static int SETTING_NEWS = 9; // ダッシュボード新着情報
        public final static int SETTING_DIALER = 10; // 050plus初期設定
        public final static int SETTING_RECOMMEND = 11; // おすすめメニュー
    }

    /**
     * Row positions for offline mode; the values are the same numbers as GooglePref, so a position
     * means the same row in both modes.
     */
    public static class LocalPref {
        public final static int SETTING_VIEW = 0; // カレンダーの表示
        public final static int SETTING_GROUP = 1; // カレンダーのグループ
        public final static int SETTING_SAVE_PLACE = 2; // カレンダーの保存場所
        public final static int SETTING_BACKUP = 3; // カレンダーのバックアップ・復元
        public final static int SETTING_WIDGET = 4; // カレンダーのウィジェット
        public final static int SETTING_PRESET_TIME = 5; // 予定の時間設定
        public final static int SETTING_TIMEPICKER = 6; // 時刻入力ボタンの時間設定
        public final static int SETTING_HOLIDAY = 7; // 祝日登録
        public final static int SETTING_VERSION = 8; // バージョン情報
        public final static int SETTING_NEWS = 9; // ダッシュボード新着情報
        public final static int SETTING_DIALER = 10; // 050plus初期設定
        public final static int SETTING_RECOMMEND = 11; // おすすめメニュー
    }

    /**
     * 設定ポイント処理
     *
     * @param id 設定ポイント
     */
    public void doSetting(int id) {
        // オフラインの場合
        if (!isGoogle) {
            // 端末依存が無いものはここで処理
            switch(id) {
                // The first switch handles every row except news and recommend, and the second
                // switch handles those two, so any id runs at most one case; ids outside 0 to 11
                // do nothing.
                case LocalPref.SETTING_VIEW:
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "CalendarView");
                    Intent intent = new Intent(PreferenceActivity.this,
                            SettingCalendarViewActivity.class);
                    startActivity(intent);
                    // Marks this activity's result as OK for whichever activity started it; the
                    // version, dialer, news and recommend rows do not set it.
                    setResult(RESULT_OK);
                    break;

                case LocalPref.SETTING_GROUP:
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "CalendarGroup");
                    intent = new Intent(PreferenceActivity.this, SettingCalendarGroupActivity.class);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    break;

                case LocalPref.SETTING_SAVE_PLACE: // 保存場所
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "CalendarLocation");
                    intent = new Intent(PreferenceActivity.this, SettingSaveLocationActivity.class);
                    intent.putExtra("pref", true);
                    // Request code 2 routes the result to onActivityResult, which rebuilds the
                    // list if the save location changed.
                    startActivityForResult(intent, LocalPref.SETTING_SAVE_PLACE);
                    setResult(RESULT_OK);
                    break;

                case LocalPref.SETTING_BACKUP: // バックアップ/復元
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "Backup");
                    intent = new Intent(PreferenceActivity.this,
                            BackupRestorePreferenceActivity.class);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    break;

                case LocalPref.SETTING_WIDGET: // ウィジェット
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "Widget");
                    intent = new Intent(PreferenceActivity.this, InitAppWidgetActivity.class);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    break;

                case LocalPref.SETTING_PRESET_TIME: // 予定の時間設定
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "NewEvent");
                    SetPresetTimeAllDayDialog setPresetTimeAllDayDialog =
                            new SetPresetTimeAllDayDialog(mContext);
                    setPresetTimeAllDayDialog.showPresetTimeAllDayDialog();
                    setResult(RESULT_OK);
                    break;

                case LocalPref.SETTING_TIMEPICKER: // 時刻入力ボタンの時間設定(暫定)
                    // プレファレンス内に作成。
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "TimeInput");
                    SelectTimePickerDialog selectTimePicker =
                            new SelectTimePickerDialog(getApplicationContext());
                    selectTimePicker.showTimePickerSelectDialog(mContext);
                    setResult(RESULT_OK);
                    break;

                case LocalPref.SETTING_HOLIDAY: {
                    // 祝日登録
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "Holiday");
                    // A new spinner and adapter are built for each tap, listing holiday_names in
                    // resource order.
                    final Spinner spinner = new Spinner(PreferenceActivity.this);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(PreferenceActivity.this,
                            android.R.layout.simple_spinner_item, holiday_names);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);

                    new AlertDialog.Builder(PreferenceActivity.this)
                            .setTitle(R.string.SettingHoliday)
                            .setMessage(R.string.setting_holiday_infomation)
                            .setView(spinner)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The selected spinner position indexes holiday_urls; for example,
                            // choosing the third name loads holiday_urls[2].
                            HolidayLoadTask task = new HolidayLoadTask(PreferenceActivity.this,
                                    false,
                                    holiday_urls[spinner.getSelectedItemPosition()]);
                            task.execute(1);
                            setResult(RESULT_OK);
                        }
                    }).setNegativeButton(R.string.no, null).show();
                    }

                    break;

                case LocalPref.SETTING_VERSION: // バージョン情報
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "Version");
                    Intent i = new Intent(PreferenceActivity.this, VersionInfoActivity.class);
                    startActivity(i);
                    break;

                case LocalPref.SETTING_DIALER: // 050plus初期設定

                    // Opens dialog id 1 from onCreateDialog. This row is only reachable when
                    // isEnabled reports it enabled, that is, when a default dialer package is
                    // stored.
                    showDialog(1);

                    break;
            }

            // 共通処理
            switch(id) {
                case LocalPref.SETTING_NEWS: // ダッシュボード新着情報

                    // Flips the stored flag, reading a missing key as false; for example, an
                    // absent key is read as false and true is written.
                    boolean isNewsDialogShow = settings.getBoolean("is_news_dialog_show", false);
                    settings.edit().putBoolean("is_news_dialog_show", !isNewsDialogShow).commit();
                    LogWriter.d("PreferenceActivity", "setting news isShow=" + isNewsDialogShow);

                    // Rebinding calls getView, which sets the checkbox from the stored flag.
                    prefAdapter.notifyDataSetChanged();
                    break;

                case LocalPref.SETTING_RECOMMEND: // おすすめメニュー
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "Recommend");
                    Intent in = new Intent(PreferenceActivity.this, RecommendMenuActivity.class);
                    startActivity(in);
                    break;
            }
        }
        else {
            // 端末依存が無いものはここで処理
            switch(id) {
                // Same row handling as the offline branch, matched against GooglePref constants,
                // which hold the same numbers as LocalPref.
                case GooglePref.SETTING_VIEW:
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "CalendarView");
                    Intent intent = new Intent(PreferenceActivity.this,
                            SettingCalendarViewActivity.class);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    break;

                case GooglePref.SETTING_GROUP:
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "CalendarGroup");
                    intent = new Intent(PreferenceActivity.this, SettingCalendarGroupActivity.class);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    break;

                case GooglePref.SETTING_SAVE_PLACE: // 保存場所
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "CalendarLocation");
                    intent = new Intent(PreferenceActivity.this, SettingSaveLocationActivity.class);
                    intent.putExtra("pref", true);
                    // Request code 2, the same value as LocalPref.SETTING_SAVE_PLACE, so results
                    // from either mode arrive at the same case in onActivityResult.
                    startActivityForResult(intent, GooglePref.SETTING_SAVE_PLACE);
                    setResult(RESULT_OK);
                    break;

                case GooglePref.SETTING_BACKUP: // バックアップ/復元
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "Backup");
                    intent = new Intent(PreferenceActivity.this,
                            BackupRestorePreferenceActivity.class);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    break;

                case GooglePref.SETTING_WIDGET: // ウィジェット
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "Widget");
                    intent = new Intent(PreferenceActivity.this, InitAppWidgetActivity.class);
                    startActivity(intent);
                    setResult(RESULT_OK);
                    break;

                case GooglePref.SETTING_PRESET_TIME: // 予定の時間設定
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "NewEvent");
                    SetPresetTimeAllDayDialog setPresetTimeAllDayDialog =
                            new SetPresetTimeAllDayDialog(mContext);
                    setPresetTimeAllDayDialog.showPresetTimeAllDayDialog();
                    setResult(RESULT_OK);
                    break;

                case GooglePref.SETTING_TIMEPICKER: // 時刻入力ボタンの時間設定(暫定)
                    // プレファレンス内に作成。
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "TimeInput");
                    SelectTimePickerDialog selectTimePicker =
                            new SelectTimePickerDialog(getApplicationContext());
                    selectTimePicker.showTimePickerSelectDialog(mContext);
                    setResult(RESULT_OK);
                    break;

                case GooglePref.SETTING_HOLIDAY: {
                    // 祝日登録
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "Holiday");
                    final Spinner spinner = new Spinner(PreferenceActivity.this);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(PreferenceActivity.this,
                            android.R.layout.simple_spinner_item, holiday_names);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);

                    new AlertDialog.Builder(PreferenceActivity.this)
                            .setTitle(R.string.SettingHoliday)
                            .setMessage(R.string.setting_holiday_infomation)
                            .setView(spinner)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            HolidayLoadTask task = new HolidayLoadTask(PreferenceActivity.this,
                                    false,
                                    holiday_urls[spinner.getSelectedItemPosition()]);
                            task.execute(1);
                            setResult(RESULT_OK);
                        }
                    }).setNegativeButton(R.string.no, null).show();
                    }

                    break;

                case GooglePref.SETTING_VERSION: // バージョン情報
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "Version");
                    Intent i = new Intent(PreferenceActivity.this, VersionInfoActivity.class);
                    startActivity(i);
                    break;

                case GooglePref.SETTING_DIALER: // 050plus初期設定

                    showDialog(1);

                    break;
            }

            // 共通処理
            switch(id) {
                // Toggles the news flag exactly as the offline branch does.
                case GooglePref.SETTING_NEWS: // ダッシュボード新着情報

                    boolean isNewsDialogShow = settings.getBoolean("is_news_dialog_show", false);
                    settings.edit().putBoolean("is_news_dialog_show", !isNewsDialogShow).commit();
                    LogWriter.d("PreferenceActivity", "setting news isShow=" + isNewsDialogShow);

                    prefAdapter.notifyDataSetChanged();
                    break;

                case GooglePref.SETTING_RECOMMEND: // おすすめメニュー
                    AnalyzeUtil.sendEventClickActionTracker(PreferenceActivity.this, "Setting",
                            "Recommend");
                    Intent in = new Intent(PreferenceActivity.this, RecommendMenuActivity.class);
                    startActivity(in);
                    break;
            }

        }
    }

    /** 起動したアクティビティから戻った時に呼び出されます。 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 2 is handled; because GooglePref and LocalPref share that value,
        // save-location results from either mode land in this case.
        switch(requestCode) {
            case GooglePref.SETTING_SAVE_PLACE: {
                // A cancelled or failed return leaves the current list and mode unchanged.
                if (resultCode == RESULT_OK) {
                    String[] prefTitles = null;
                    String[] prefContents = null;
                    // Re-reads save_location from the store, because the launched screen may have
                    // changed it since onCreate.
                    if (EleNotePackageUtil.getEleNotePreference(PreferenceActivity.this)
                            .getString("save_location", "google")
                            .equals("google")) {
                        // リソースから設定のタイトルデータを取得(オンライン)
                        prefTitles =
                                getResources().getStringArray(R.array.calendarSettingArray_google);
                        prefContents = getResources().getStringArray(
                                R.array.calendarSettingContents_google);
                        isGoogle = true;
                    }
                    else {
                        // リソースから設定のタイトルデータを取得(オフライン)
                        prefTitles =
                                getResources().getStringArray(R.array.calendarSettingArray_google);
                        prefContents = getResources().getStringArray(
                                R.array.calendarSettingContents_local);
                        // Unlike onCreate, this branch also resets isGoogle to false, so switching
                        // from online to offline takes effect here.
                        isGoogle = false;
                    }

                    // The field takes the new adapter, so later notifyDataSetChanged calls
                    // redraw the list on screen.
                    prefAdapter = new PrefAdapter(this,
                            R.layout.preference_item_custom, prefTitles, prefContents);

                    // Rebuilding the adapter runs the constructor again, which reassigns mContext
                    // to this activity.
                    prefListView.setAdapter(prefAdapter);

                    // Widgetの変更
                    Intent intentWidgetService = new Intent(
                            "jp.co.velbemex.android.elenote.AppWidgetUpdate");
                    // Starts the service matched by this action string so widgets can react to the
                    // new save location.
                    startService(intentWidgetService);
                }
            }
                break;

            default:
                break;
        }

    }

    /** PrefAdapter:点設定画面用アダプタ クラスです。 */
    public class PrefAdapter extends ArrayAdapter<String> {
        /**
         * Row titles; passed to the superclass too, so getCount equals their length and
         * prefContents must be at least as long.
         */
        private final String[] prefTitles;
        private final String[] prefContents;
        private final LayoutInflater inflater;

        public PrefAdapter(Context context, int textViewResourceId, String[] prefTitles,
                String[] prefContents) {
            super(context, textViewResourceId, prefTitles);
            inflater = LayoutInflater.from(context);

            this.prefTitles = prefTitles;
            this.prefContents = prefContents;
            // Side effect on the enclosing activity: mContext becomes the context passed in, which
            // is the activity in both call sites.
            mContext = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row view when the list supplies one and inflates a new row only
            // otherwise.
            if (v == null) {
                v = inflater.inflate(R.layout.preference_item_custom, null);
            }

            TextView textTitle = (TextView) v.findViewById(R.id.text1);
            textTitle.setText(prefTitles[position]);
            TextView textContent = (TextView) v.findViewById(R.id.text2);
            textContent.setText(prefContents[position]);
            // Both colours are set on every bind because a recycled view keeps the colour from its
            // previous row.
            if (!isEnabled(position)) {
                textTitle.setTextColor(Color.GRAY);
                textContent.setTextColor(Color.GRAY);
            }
            else {
                textTitle.setTextColor(Color.WHITE);
                textContent.setTextColor(Color.WHITE);
            }

            CheckBox prefCheckBox = (CheckBox) v.findViewById(R.id.prefCheckBox);
            ImageView prefIcon = (ImageView) v.findViewById(R.id.prefIcon);

            // Position 9 is the news row in both modes, so checking against LocalPref alone covers
            // online mode as well.
            if (position == LocalPref.SETTING_NEWS) {
                prefCheckBox.setVisibility(View.VISIBLE);
                prefIcon.setVisibility(View.GONE);

                // The listener is attached before setChecked, so if the checked state changes it
                // fires and writes the same value back; a missing key shows as checked.
                prefCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {

                        settings.edit().putBoolean("is_news_dialog_show", isChecked).commit();
                        LogWriter.d("PreferenceActivity", "setting news isShow=" + isChecked);
                    }
                });
                prefCheckBox.setChecked(settings.getBoolean("is_news_dialog_show", true));
            }
            else {
                prefCheckBox.setVisibility(View.GONE);
                // Clearing the listener keeps a recycled former news row from writing the news
                // flag when its hidden checkbox changes.
                prefCheckBox.setOnCheckedChangeListener(null);
                prefIcon.setVisibility(View.VISIBLE);

            }
            return v;
        }

        /**
         * Returns false for the dialer row (position 10) when default_dialer_package is missing or
         * empty, otherwise the ArrayAdapter default; ListView does not deliver clicks for rows
         * reported as disabled, and getView greys them.
         */
        @Override
        public boolean isEnabled(int position) {

            // ダイヤラー未設定の時は050plus初期設定を無効にする
            if (!isGoogle) {
                if (position == LocalPref.SETTING_DIALER
                        && TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(
                                PreferenceActivity.this).getString("default_dialer_package", null))) {
                    return false;
                }
            }
            else {
                if (position == GooglePref.SETTING_DIALER
                        && TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(
                                PreferenceActivity.this).getString("default_dialer_package", null))) {
                    return false;
                }
            }

            return super.isEnabled(position);
        }

    }

    /**
     * Builds dialog id 1, the dialer reset confirmation requested by doSetting; the activity keeps
     * the dialog after it is first created and shows the same one on later requests.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        switch(id) {

            case 1:
                // mContext must already be set by the PrefAdapter constructor, which onCreate
                // guarantees.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                builder.setMessage(R.string.d_050plus_initial_question);

                builder.setNeutralButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences pref =
                                PreferenceManager.getDefaultSharedPreferences(mContext);

                        // A null value removes the key, so isEnabled then sees an empty package
                        // and disables the dialer row.
                        pref.edit().putString("default_dialer_package", null).commit();
                        pref.edit().putString("default_dialer_app", null).commit();

                        Toast.makeText(mContext, R.string.d_050plus_initial_success, Toast.LENGTH_LONG).show();
                        // Redrawing the list applies the new isEnabled result, greying the dialer
                        // row.
                        prefAdapter.notifyDataSetChanged();

                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                dialog = builder.create();

                break;

            default:
                // Any other id goes to the default Activity behaviour.
                dialog = super.onCreateDialog(id);
        }

        return dialog;

    }

}
