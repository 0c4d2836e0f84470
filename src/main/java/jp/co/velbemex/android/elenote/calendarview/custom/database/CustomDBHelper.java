/*
 * Owns the SQLite file custom.db that stores per-view calendar skin settings and a few related
 * tables. The per-view data is a view_settings row with stamp, week color, template, font and
 * toolbar child rows, all keyed by view_setting_id. onCreate builds the version 6 schema directly,
 * while onUpgrade walks older files forward one step at a time, so both paths end at the same
 * layout. Constructing the helper also runs a one-time migration: for each custom-skin view listed
 * by the calendar provider, it copies the global custom-skin preferences and unlinked toolbar rows
 * into a ViewSettingData and saves it.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.TemplateData;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class CustomDBHelper extends SQLiteOpenHelper {
    /**
     * Raising this needs a matching oldVersion block in onUpgrade and the same change appended in
     * onCreate, because onCreate never runs on an existing file.
     */
    public static final int DATABASE_VERSION = 6;
    private static final String DATABASE_NAME = "custom.db";

    private static final String CREATE_TABLE_STAMP_SETTINGS = "create table stamp_settings(" +
            "_id integer primary key," +
            "stamp_uri text," +
            "stamp_base_uri text," +
            "create_date integer," +
            "update_date integer default 0" +
            ")";
    /**
     * Rows link a stamp_settings _id to a date through stamp_id; the schema declares no foreign
     * key, so nothing enforces the link.
     */
    private static final String CREATE_TABLE_STAMP_CALENDAR_SETTINGS = "create table stamp_calendar_settings(" +
            "_id integer primary key," +
            "stamp_id integer," +
            "selected_date integer" +
            ")";

    /**
     * One row per saved view setting; its _id is the view_setting_id that the stamp, week color,
     * template, font and toolbar tables refer to, and CustomProvider.delete removes those child
     * rows by it.
     */
    private static final String CREATE_TABLE_VIEW_SETTINGS = "create table view_settings(" +
            "_id integer primary key," +
            "view_id integer," +
            "view_type integer," +
            "start_week integer default 1," +
            "isVisibleWeek integer default 0," +
            "isVisibleRokuyo integer default 0," +
            "toolbar_icon_color integer" +
            ")";
    private static final String CREATE_VIEW_STAMP_SETTINGS = "create table view_stamp_settings(" +
            "_id integer primary key," +
            "view_setting_id integer," +
            "stamp_size integer default 4," +
            "stamp_alpha integer default 50" +
            ")";
    /**
     * Unlike the other tables, _id here is autoincrement, so ids of deleted rows are not reused.
     */
    private static final String CREATE_VIEW_WEEK_COLOR_SQL = "create table WeekColors(" +
            "_id integer primary key autoincrement," +
            "view_setting_id integer," +
            "week integer," +
            "color integer" +
            ")";
    /**
     * The image alpha default of 127 and color alpha default of 128 match the fallbacks used when
     * preferences are copied in replaceViewSettingToDb.
     */
    private static final String CREATE_VIEW_TEMPLATE_SETTINGS = "create table view_template_settings(" +
            "_id integer primary key," +
            "view_setting_id integer," +
            "header_image_uri text," +
            "header_color integer," +
            "header_image_alpha integer default 127," +
            "header_color_alpha integer default 128," +
            " calendar_image_uri text," +
            "calendar_color integer," +
            "calendar_image_alpha integer default 127," +
            "calendar_color_alpha integer default 128," +
            " footer_image_uri text," +
            "footer_color integer," +
            "footer_image_alpha integer default 127," +
            "footer_color_alpha integer default 128," +
            "template_changed integer," +
            "template_name text," +
            "onepoint_image text" +
            ")";
    private static final String CREATE_VIEW_FONT_SETTINGS = "create table view_font_settings(" +
            "_id integer primary key," +
            "view_setting_id integer," +
            "font_date text," +
            "font_dayofweek text," +
            "font_event text," +
            "font_date_color integer," +
            "font_dayofweek_color integer," +
            "font_event_color integer," +
            "font_event_size integer" +
            ")";

    /**
     * Created only by the version 6 step, both in onCreate and in onUpgrade.
     */
    private static final String CREATE_BUY_TEMPLATE = "create table buy_template(_id integer primary key,price_id text,is_point_use integer default 0)";

    /**
     * Kept so the migration can reach the content resolver, resources and preferences after the
     * SQLiteOpenHelper constructor has returned.
     */
    private Context mContext;

    public CustomDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;

        SharedPreferences pref = CustomPreferenceUtil.getSharedPreferences(context);

        // Check preference that has been copied view settings or not;
        if (!pref.getBoolean("refill15_viewsetting_copy_finished", false)) {
            // The flag is committed synchronously before the copy starts, so the copy is attempted
            // at most once per preference store, even if it throws part way.
            pref.edit().putBoolean("refill15_viewsetting_copy_finished", true).commit();
            // This runs on the first construction, including from CustomProvider.onCreate; it
            // opens the database, so onCreate or onUpgrade may run here.
            replaceViewSettingToDb();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // toolbar_settings is created inline with view_setting_id already present, while onUpgrade
        // adds that column separately for files older than version 3; rows default to
        // view_setting_id 0 until they belong to a view setting.
        db.execSQL("create table toolbar_settings(_id integer primary key,view_setting_id integer default 0,identifier integer,order_number integer,checked integer default 0,activity_type integer)");
        db.execSQL(CREATE_TABLE_STAMP_SETTINGS);
        db.execSQL(CREATE_TABLE_STAMP_CALENDAR_SETTINGS);
        db.execSQL(CREATE_TABLE_VIEW_SETTINGS);
        db.execSQL(CREATE_VIEW_STAMP_SETTINGS);
        db.execSQL(CREATE_VIEW_WEEK_COLOR_SQL);
        db.execSQL(CREATE_VIEW_TEMPLATE_SETTINGS);
        db.execSQL(CREATE_VIEW_FONT_SETTINGS);

        //バージョン6までのマイグレーションと同じ変更を適用
        db.execSQL("alter table stamp_settings add deleted integer default 0");
        db.execSQL("alter table view_stamp_settings add auto_triming integer default 1");
        db.execSQL("alter table view_settings add price_id text");
        db.execSQL(CREATE_BUY_TEMPLATE);
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and each assumes the earlier ones ran: a file at version 3 runs
        // only the <4, <5 and <6 blocks, while a version 1 file runs all five.
        if (oldVersion < 2) {
            db.execSQL(CREATE_TABLE_STAMP_SETTINGS);
            db.execSQL(CREATE_TABLE_STAMP_CALENDAR_SETTINGS);
        }

        if (oldVersion < 3) {
            db.execSQL(CREATE_TABLE_VIEW_SETTINGS);
            db.execSQL(CREATE_VIEW_STAMP_SETTINGS);
            // toolbar_settings existed before version 3 without this column; existing rows get 0,
            // the value the migration later uses to pick toolbar entries not tied to a view
            // setting.
            db.execSQL("alter table toolbar_settings add view_setting_id integer default 0");
            db.execSQL(CREATE_VIEW_WEEK_COLOR_SQL);
            db.execSQL(CREATE_VIEW_TEMPLATE_SETTINGS);
            db.execSQL(CREATE_VIEW_FONT_SETTINGS);
        }

        if (oldVersion < 4) {
            db.execSQL("alter table stamp_settings add deleted integer default 0");
        }

        if (oldVersion < 5) {
            db.execSQL("alter table view_stamp_settings add auto_triming integer default 1");
        }

        //有料テンプレートのテーブル追加
        if (oldVersion < 6) {
            db.execSQL("alter table view_settings add price_id text");
            db.execSQL(CREATE_BUY_TEMPLATE);
        }
    }

    /**
     * カスタムスキンのテンプレート設定をViewSettingテーブルにコピーする
     */
    public void replaceViewSettingToDb() {
        // Reads every row of the calendar provider's calendarviews table; if the query returns a
        // null cursor, the method does nothing.
        ContentResolver cr = mContext.getContentResolver();
        Uri viewsUri = Uri.parse("content://"
                + EleNotePackageUtil.getPackageName(mContext) + ".calendar"
                + "/calendarviews");

        Cursor viewCursor = cr.query(viewsUri, null, null, null, null);
        Uri skinUri = null;

        if (viewCursor != null) {
            while (viewCursor.moveToNext()) {
                String monthlyViewPackage = viewCursor.getString(viewCursor.getColumnIndex("monthly_view_package"));
                String weeklyViewPackage = viewCursor.getString(viewCursor.getColumnIndex("weekly_view_package"));
                String dailyViewPackage = viewCursor.getString(viewCursor.getColumnIndex("daily_view_package"));

                long viewId = viewCursor.getLong(viewCursor.getColumnIndex("_id"));
                ContentValues values = new ContentValues();
                int extendsMonthly = viewCursor.getInt(viewCursor.getColumnIndex("extends_monthly"));

                // A view counts as custom when its package string contains
                // "<package>.calendarview.custom". View type 1 is monthly, 2 weekly and 3 daily,
                // and the same number is used as activity_type when copying toolbar rows.
                if (monthlyViewPackage.indexOf(EleNotePackageUtil.getPackageName(mContext)+".calendarview.custom") != -1) {
                    // Monthly
                    skinUri = replaceViewSettingToDb(viewId, 1);
                    // values gathers the saved setting URIs for this view under
                    // monthly_setting_uri, weekly_setting_uri and daily_setting_uri.
                    values.put("monthly_setting_uri", skinUri.toString());
                }

                if (weeklyViewPackage.indexOf(EleNotePackageUtil.getPackageName(mContext)+".calendarview.custom") != -1) {
                    // Weekly
                    skinUri = replaceViewSettingToDb(viewId, 2);
                    values.put("weekly_setting_uri", skinUri.toString());
                } else {
                    // Example: monthly custom, weekly not custom and extends_monthly = 1 still
                    // produce a weekly setting of type 2; with extends_monthly = 0 no weekly
                    // setting is made.
                    if (monthlyViewPackage.indexOf(EleNotePackageUtil.getPackageName(mContext)+".calendarview.custom") != -1) {
                        if (extendsMonthly == 1) {
                            //拡張月表示のスキンがカスタムならカスタムのWeeklyスキンを設定しておく
                            skinUri = replaceViewSettingToDb(viewId, 2);
                            values.put("weekly_setting_uri", skinUri.toString());
                        }
                    }
                }

                if (dailyViewPackage.indexOf(EleNotePackageUtil.getPackageName(mContext)+".calendarview.custom") != -1) {
                    // Daily
                    skinUri = replaceViewSettingToDb(viewId, 3);
                    values.put("daily_setting_uri", skinUri.toString());
                } else {
                    // Same rule as the weekly branch: a custom monthly view with extends_monthly =
                    // 1 also gets a daily setting of type 3.
                    if (monthlyViewPackage.indexOf(EleNotePackageUtil.getPackageName(mContext)+".calendarview.custom") != -1) {
                        if (extendsMonthly == 1) {
                            //拡張月表示のスキンがカスタムならカスタムのDailyスキンを設定しておく
                            skinUri = replaceViewSettingToDb(viewId, 3);
                            values.put("daily_setting_uri", skinUri.toString());
                        }
                    }
                }
            }
            // Closed only after every view row has been processed.
            viewCursor.close();
        }
    }

    /**
     * Builds one view setting for viewId and viewType from the global custom-skin preferences and
     * returns the URI that ViewSettingData reports after saving. Preference values overwrite what
     * getInstanceFromViewId supplied. Missing preferences fall back to the defaults given here;
     * for start week, the visibility flags and the alphas these equal the column defaults in the
     * tables above.
     */
    private Uri replaceViewSettingToDb(long viewId, int viewType) {
        Uri uri = null;
        SharedPreferences pref = CustomPreferenceUtil.getSharedPreferences(mContext);

        ViewSettingData data = ViewSettingData.getInstanceFromViewId(mContext, viewId, viewType);

        data.setStartWeek(pref.getInt("start_week", 1));
        data.setVisibleWeek(pref.getBoolean("is_week_no_visible", false));
        data.setVisibleRokuyo(pref.getBoolean("is_rokuyo_visible", false));

        // background images and colors
        TemplateData templateData = data.getTemplateData();
        Resources res = mContext.getResources();
        templateData.getBackgroundData().mHeaderImageAlpha = pref.getInt("header_background_alpha",
                127);
        templateData.getBackgroundData().mHeaderColorAlpha = pref.getInt("header_background_color_alpha",
                128);
        templateData.getBackgroundData().mCalendarImageAlpha = pref.getInt("calendar_background_alpha",
                127);
        templateData.getBackgroundData().mCalendarColorAlpha = pref.getInt("calendar_background_color_alpha",
                128);
        templateData.getBackgroundData().mFooterImageAlpha = pref.getInt("footer_background_alpha",
                127);
        templateData.getBackgroundData().mFooterColorAlpha = pref.getInt("footer_background_color_alpha",
                128);
        // Fallback colors come from resources, so they follow the app's color definitions rather
        // than fixed numbers.
        templateData.getBackgroundData().mHeaderColor = pref.getInt("header_background_color",
                res.getColor(R.color.gray1));
        templateData.getBackgroundData().mCalendarColor = pref.getInt("calendar_background_color",
                res.getColor(R.color.white));
        templateData.getBackgroundData().mFooterColor = pref.getInt("footer_background_color",
                res.getColor(R.color.gray1));

        String filePath = pref.getString("header_background_image", "");
        // An empty or absent path leaves the image URI as the instance supplied it, instead of
        // parsing an empty URI.
        if (!TextUtils.isEmpty(filePath)) {
            templateData.getBackgroundData().mHeaderImageUri = Uri.parse(filePath);
        }

        filePath = pref.getString("calendar_background_image", "");
        if (!TextUtils.isEmpty(filePath)) {
            templateData.getBackgroundData().mCalendarImageUri = Uri.parse(filePath);
        }

        filePath = pref.getString("footer_background_image", "");
        if (!TextUtils.isEmpty(filePath)) {
            templateData.getBackgroundData().mFooterImageUri = Uri.parse(filePath);
        }

        // The template flag, name and one-point image path are copied as stored, with false or
        // empty defaults.
        templateData.setChanged(pref.getBoolean("template_is_changed", false));
        templateData.setTemplateName(pref.getString("template_name", ""));
        templateData.setOnePointPath(pref.getString("onepoint_image", ""));

        // weekly colors
        for (int i = 0; i < 8; i++) {
            int weekColor = pref.getInt("week_color_" + i, 0);
            data.getWeekColors().put(i, weekColor);
        }

        SQLiteDatabase db = getReadableDatabase();

        // toolbar
        data.getToolBarDataList().clear();
        // Copies only toolbar rows with view_setting_id 0 for this activity type, ordered by
        // order_number so the list keeps the stored order. viewType is an int, so the concatenated
        // selection is always numeric.
        Cursor cursor = db.query("toolbar_settings", null,
                "activity_type=" + viewType
                        + " and view_setting_id=0",
                null, null, null, "order_number asc");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("identifier"));

                ViewSettingData.ToolBarData toolBarData = new ViewSettingData.ToolBarData();
                toolBarData.mId = id;
                // checked counts as true only when the column equals exactly 1.
                toolBarData.mChecked = cursor.getInt(cursor.getColumnIndex("checked")) == 1;
                toolBarData.mOrder = cursor.getInt(cursor.getColumnIndex("order_number"));
                data.getToolBarDataList().add(toolBarData);
            }

            cursor.close();
        }
        // Closes the helper's database; later getReadableDatabase or getWritableDatabase calls
        // reopen it.
        db.close();
        // Icon color defaults to 0 when unset.
        data.setToolbarIconColor(pref.getInt("toolbar_icon_color", 0));

        // font setting
        ViewSettingData.FontSettingData fontdata = data.getFontSettingData();
        // Font names default to empty strings, and the three font colors fall back to the same
        // resource color.
        fontdata.mDateFont = pref.getString("date_font", "");
        fontdata.mDayOfWeekFont = pref.getString("dayofweek_font", "");
        fontdata.mEventFont = pref.getString("event_font", "");
        fontdata.mDateFontColor = pref.getInt("date_font_color", res.getColor(R.color.date_panel_normal_day_text));
        fontdata.mDayOfWeekFontColor = pref.getInt("dayofweek_font_color", res.getColor(R.color.date_panel_normal_day_text));
        fontdata.mEventFontColor = pref.getInt("event_font_color", res.getColor(R.color.date_panel_normal_day_text));
        fontdata.mEventFontSize = pref.getInt("event_font_size", 2);

        // The URI is read after saving and becomes the monthly, weekly or daily setting URI in the
        // public method.
        data.saveSettingData();
        uri = data.getDataUri();

        return uri;
    }

}
