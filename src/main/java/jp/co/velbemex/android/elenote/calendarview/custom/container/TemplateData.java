/*
 * Loads, edits and stores the background settings of one view against the view_template_settings
 * table, keyed by a view setting id. The constructor reads the matching row at once through
 * loadCurrentData and fills a BackgroundData holder with an image URI, a colour and two alpha
 * values for each of the header, calendar and footer parts, plus the changed flag, template name
 * and one-point path. Callers then change values through the setters or the holder from
 * getBackgroundData, or reset them with loadDefaultData, and call save to write them back to the
 * same row.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.container;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.database.CustomDBHelper;
import jp.co.velbemex.android.elenote.calendarview.custom.util.ContentImageUtil;

public class TemplateData {

    /**
     * Stored in the template_changed column from a boolean and read back as an integer, where only
     * 1 counts as true.
     */
    private boolean mIsChanged;

    /**
     * Both strings start empty, but loadCurrentData replaces them with whatever the row holds, so
     * after a load they can be null.
     */
    private String mTemplateName = "";
    private String mOnePointPath = "";

    /**
     * Header/Calendar/Footerの背景画像情報
     */
    public class BackgroundData {
        // ヘッダー部分
        public Uri mHeaderImageUri;
        /**
         * Colours hold packed int values like those from Resources.getColor; each part pairs an
         * image alpha with a separate colour alpha.
         */
        public int mHeaderColor;
        public int mHeaderImageAlpha;
        public int mHeaderColorAlpha;

        // カレンダー部分
        public Uri mCalendarImageUri;
        public int mCalendarColor;
        public int mCalendarImageAlpha;
        public int mCalendarColorAlpha;

        // フッター部分
        public Uri mFooterImageUri;
        public int mFooterColor;
        public int mFooterImageAlpha;
        public int mFooterColorAlpha;
    }

    /**
     * Selects the row of view_template_settings that both loading and saving address through a
     * view_setting_id filter.
     */
    private long mViewSettingDbId;
    /**
     * Created once in the constructor and not replaced by any method of this class, so a reference
     * taken from getBackgroundData stays live across loads and resets.
     */
    BackgroundData mBackgroundData;
    Context mContext;

    /**
     * Reads the stored row immediately; if none matches, fields keep their Java defaults: zero
     * colours and alphas, null URIs, a false flag and empty strings.
     */
    public TemplateData(Context con, long viewSettingDbId) {
        mContext = con;
        mViewSettingDbId = viewSettingDbId;
        mBackgroundData = new BackgroundData();
        loadCurrentData();
    }

    public boolean isChanged() {
        return mIsChanged;
    }
    public String getTemplateName() {
        return mTemplateName;
    }
    public void setTemplateName(String templateName) {
        this.mTemplateName = templateName;
    }
    public void setChanged(boolean isChanged) {
        this.mIsChanged = isChanged;
    }
    public String getOnePointPath() {
        return mOnePointPath;
    }
    public void setOnePointPath(String onePointName) {
        this.mOnePointPath = onePointName;
    }

    // デフォルトのデータを読み込み
    public void loadDefaultData() {
        // デフォルトのアルファ値設定
        mBackgroundData.mHeaderImageAlpha = 127;
        // Each part gets the same image and colour alpha pair; nothing here touches the database,
        // so the reset is lost unless save follows.
        mBackgroundData.mHeaderColorAlpha = 128;
        mBackgroundData.mCalendarImageAlpha = 127;
        mBackgroundData.mCalendarColorAlpha = 128;
        mBackgroundData.mFooterImageAlpha = 127;
        mBackgroundData.mFooterColorAlpha = 128;

        // デフォルトのカラーを白に設定
        Resources res = mContext.getResources();
        mBackgroundData.mHeaderColor = res.getColor(R.color.white);
        mBackgroundData.mCalendarColor = res.getColor(R.color.white);
        mBackgroundData.mFooterColor = res.getColor(R.color.white);

        // デフォルトの背景画像Uriを設定
        mBackgroundData.mHeaderImageUri = null;
        mBackgroundData.mCalendarImageUri = null;
        mBackgroundData.mFooterImageUri = null;

        // 変化なし
        mIsChanged = false;

        // テンプレート名は空文字
        mTemplateName = "";

        // 選択中のワンポイントを全消しする
        mOnePointPath = "";
    }


    // 背景の画像・色情報を保存
    public void save() {

        // DBを開く
        CustomDBHelper helper = new CustomDBHelper(mContext);
        // A new helper and connection are opened on each call and the connection is closed at the
        // end, so no database handle is kept between calls.
        SQLiteDatabase db = helper.getWritableDatabase();

        // The stored image URIs are the ones copyImageToDataFolder returns, so a later load points
        // at the copies rather than the caller's source images.
        ContentValues values = new ContentValues();
        // カスタムデータ用のフォルダに画像をコピー
        values.put("header_image_uri",
                ContentImageUtil.copyImageToDataFolder(mContext, mBackgroundData.mHeaderImageUri).toString());
        values.put("header_color", mBackgroundData.mHeaderColor);
        values.put("header_image_alpha", mBackgroundData.mHeaderImageAlpha);
        values.put("header_color_alpha", mBackgroundData.mHeaderColorAlpha);
        // カスタムデータ用のフォルダに画像をコピー
        values.put("calendar_image_uri",
                ContentImageUtil.copyImageToDataFolder(mContext, mBackgroundData.mCalendarImageUri).toString());
        values.put("calendar_color", mBackgroundData.mCalendarColor);
        values.put("calendar_image_alpha", mBackgroundData.mCalendarImageAlpha);
        values.put("calendar_color_alpha", mBackgroundData.mCalendarColorAlpha);
        // カスタムデータ用のフォルダに画像をコピー
        values.put("footer_image_uri",
                ContentImageUtil.copyImageToDataFolder(mContext, mBackgroundData.mFooterImageUri).toString());
        values.put("footer_color", mBackgroundData.mFooterColor);
        values.put("footer_image_alpha", mBackgroundData.mFooterImageAlpha);
        values.put("footer_color_alpha", mBackgroundData.mFooterColorAlpha);
        // A Boolean put into ContentValues lands in SQLite as 1 or 0, which matches the == 1 test
        // in loadCurrentData.
        values.put("template_changed", mIsChanged);
        values.put("template_name", mTemplateName);
        // update changes only rows already present for this id; save never inserts, so with no
        // matching row nothing is written.
        values.put("onepoint_image", mOnePointPath);

        // レコードをアップデート
        db.update("view_template_settings",
                values, "view_setting_id=" + mViewSettingDbId,null);

        // DBを閉じる
        db.close();
    }


    // 現在のデータを読み込み
    public void loadCurrentData() {
        // DBを開く
        CustomDBHelper helper = new CustomDBHelper(mContext);
        // The connection is closed at the end whether or not a row was found.
        SQLiteDatabase db = helper.getWritableDatabase();

        mContext.getResources();

        // テンプレートデータの設定をDBから取得
        Cursor cursor = db.query("view_template_settings",
                null, "view_setting_id=" + mViewSettingDbId,null,null,null,null);

        // カーソルを取得できたら
        if(cursor != null) {
            // カーソルを最初に持っていく
            if(cursor.moveToNext()) {
                // 各設定項目のデータをカーソルから読み込む
                mBackgroundData.mHeaderImageAlpha = cursor.getInt(cursor.getColumnIndex("header_image_alpha"));
                mBackgroundData.mHeaderColorAlpha = cursor.getInt(cursor.getColumnIndex("header_color_alpha"));
                mBackgroundData.mCalendarImageAlpha = cursor.getInt(cursor.getColumnIndex("calendar_image_alpha"));
                mBackgroundData.mCalendarColorAlpha = cursor.getInt(cursor.getColumnIndex("calendar_color_alpha"));
                mBackgroundData.mFooterImageAlpha = cursor.getInt(cursor.getColumnIndex("footer_image_alpha"));
                mBackgroundData.mFooterColorAlpha = cursor.getInt(cursor.getColumnIndex("footer_color_alpha"));
                mBackgroundData.mHeaderColor = cursor.getInt(cursor.getColumnIndex("header_color"));
                mBackgroundData.mCalendarColor = cursor.getInt(cursor.getColumnIndex("calendar_color"));
                mBackgroundData.mFooterColor = cursor.getInt(cursor.getColumnIndex("footer_color"));
                String imagePath = cursor.getString(cursor.getColumnIndex("header_image_uri"));
                // An empty or null path leaves the current URI untouched, so a reload keeps any
                // image URI already in memory rather than clearing it.
                if(!TextUtils.isEmpty(imagePath)) {
                    mBackgroundData.mHeaderImageUri = Uri.parse(imagePath);
                }
                imagePath = cursor.getString(cursor.getColumnIndex("calendar_image_uri"));
                if(!TextUtils.isEmpty(imagePath)) {
                    mBackgroundData.mCalendarImageUri = Uri.parse(imagePath);
                }
                imagePath = cursor.getString(cursor.getColumnIndex("footer_image_uri"));
                if(!TextUtils.isEmpty(imagePath)) {
                    mBackgroundData.mFooterImageUri = Uri.parse(imagePath);
                }
                setChanged(
                        cursor.getInt(
                                cursor.getColumnIndex("template_changed")) == 1);

                // テンプレート名
                mTemplateName =
                        cursor.getString(cursor.getColumnIndex("template_name"));

                // ワンポイント画像Uri
                mOnePointPath =
                        cursor.getString(cursor.getColumnIndex("onepoint_image"));
            }
            // Only the first matching row is read before the cursor is closed; any further rows
            // for the same id are ignored.
            cursor.close();
        }
        db.close();
    }

    /**
     * Returns the live holder, so edits made through it are what the next save writes, and a later
     * load or reset overwrites them.
     */
    public BackgroundData getBackgroundData() {
        return mBackgroundData;
    }
}
