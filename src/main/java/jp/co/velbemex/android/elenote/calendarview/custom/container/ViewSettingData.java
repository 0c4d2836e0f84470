/*
 * Holds one set of calendar view display settings: week start, week-number and rokuyo flags,
 * weekday colors, stamp options, fonts, toolbar layout and a price id. These are spread over
 * several SQLite tables keyed by a view_settings row id. Both factories resolve that row id, then
 * loadViewSettingData copies every table into fields, and TemplateData is loaded last. When a view
 * id has no row yet, createNewData inserts default rows in every table and registers the settings
 * URI with the calendarviews provider. Callers change fields through setters or the returned live
 * collections, then call saveSettingData, which only updates existing rows.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.container;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.database.CustomDBHelper;
import jp.co.velbemex.android.elenote.calendarview.custom.database.CustomProvider;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * Both constructors are private, so instances come only from the two static factories, and each
 * constructor opens and closes its own database connection before loading.
 */
public class ViewSettingData {
	//表示中のカレンダータイプ、ID
    private int mViewType;
    /**
     * Set from the argument in the view-id constructor; the settings-id constructor reads it back
     * from view_id and leaves it at 0 when no row matches.
     */
    private long mViewId;

	/**
	 * -1 means no row has been found or inserted yet; the view-id constructor tests this value to
	 * choose between creating defaults and reusing the existing row.
	 */
	private long mViewSettingDbId = -1L;//データベースのview_settingsのID
	/**
	 * Stored as a plain int in start_week; Calendar.SUNDAY is 1.
	 */
	private int mStartWeek = Calendar.SUNDAY;//週の始まりの曜日
	private boolean mIsVisibleWeek = false;//週番号表示有無
	private boolean mIsVisibleRokuyo = false;//六曜表示有無
	/**
	 * Keys are week indexes 0 to 7 as written by createNewData; rows whose color is 0 are skipped
	 * on load, so a missing key means no color is set.
	 */
	private HashMap<Integer, Integer> mWeekColors = new HashMap<Integer, Integer>();//週色の設定内容

	//スタンプサイズ
	private int mStampSize = 4;

	// ユーザースタンプの透明度
	private int mStampAlpha = 50;

	//スタンプの自動リサイズモード
	private boolean mStampAutoResize = true;

	/**
	 * Holds only the toolbar rows for the current mViewType, in order_number order, and is rebuilt
	 * from scratch on every load.
	 */
	private List<ToolBarData> mToolBarDataList = new ArrayList<ToolBarData>();
	/**
	 * Mirrors one toolbar_settings row: mId is the identifier column, mOrder is order_number, and
	 * mChecked is true only when checked equals 1.
	 */
	public static class ToolBarData {
		public int mId;
		public int mOrder;
		public boolean mChecked;
	}

	//スタンプ以外のテンプレート情報
	private TemplateData mTemplateData;

    //dummy値...全画面共通の設定としてview_typeに入れる値
	private static final int DUMMY_ALL_TYPE = 0;
	/**
	 * Used for every database helper, resource lookup and content resolver call for the life of
	 * the instance.
	 */
	private Context mContext;

	// ツールバーアイコン色
	private int mToolbarIconColor;
	/**
	 * Created in each constructor before loading, because loadViewSettingData writes straight into
	 * its fields.
	 */
	private FontSettingData mFontSettingData;

	//商品ID
	private String mPriceId;

	/**
	 * Non-static inner class, so each instance belongs to its enclosing ViewSettingData; loading
	 * replaces these defaults with whatever view_font_settings holds.
	 */
	public class FontSettingData {
		public String mDateFont = ""; // 空は標準フォント
	    public String mDayOfWeekFont = ""; // 空は標準フォント
	    public String mEventFont = ""; // 空は標準フォント
	    public int mDateFontColor ;
	    public int mDayOfWeekFontColor;
	    public int mEventFontColor;
	    // font size
	    public int mEventFontSize = 2;
	}
	public long getViewSettingDbId() {
		return mViewSettingDbId;
	}
	public Uri getDataUri() {
    	return ContentUris.withAppendedId(
    			Uri.parse("content://" + CustomProvider.getProviderName(mContext) +
    					"/CalendarViewSetting/"), mViewSettingDbId);
	}
	/**
	 * The viewType argument only selects which toolbar rows are loaded; the lookup below always
	 * uses DUMMY_ALL_TYPE, so one settings row is shared by every screen type of a view.
	 */
	private ViewSettingData(Context context, long viewId, int viewType) {
    	mContext = context;
    	mViewId = viewId;
    	mViewType = viewType;
    	mFontSettingData = new FontSettingData();

    	CustomDBHelper dbHelper = new CustomDBHelper(mContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		//view_typeは常にダミー値で検索する
        Cursor viewSettingDataCursor = db.query("view_settings", null,
        		"view_id=" + viewId
        		+ " and view_type=" + DUMMY_ALL_TYPE, null, null, null, null);

        // Only the first matching row is used; any further rows with the same view_id are ignored.
        if(viewSettingDataCursor != null) {
            if(viewSettingDataCursor.moveToNext()) {
            	mViewSettingDbId = viewSettingDataCursor.getLong(
            					viewSettingDataCursor.getColumnIndex("_id"));
            }

            viewSettingDataCursor.close();
        }


		// Closed before createNewData and loadViewSettingData, each of which opens its own
		// connection.
		db.close();

		//データの作成、引き継ぎ
		if(mViewSettingDbId == -1) {
			//引き継ぐデータ無し。新規作成
			createNewData(viewId, viewType);
		} else {
			//データが存在した場合でもテンプレート情報は持ってないので。
			mTemplateData = new TemplateData(mContext, mViewSettingDbId);

		}

		// Runs even after createNewData, so fields end up re-read from the rows just written.
		loadViewSettingData();//ロード
	}

	/**
	 * Parameters are (viewType, viewSettingDbId), the reverse of the other constructor's (viewId,
	 * viewType); the swapped order is what keeps the two overloads distinct. No rows are created
	 * here, so an unknown id loads nothing and keeps the field defaults.
	 */
	private ViewSettingData(Context context, int viewType, long viewSettingDbId) {
    	mContext = context;
    	mViewSettingDbId = viewSettingDbId;
    	mViewType = viewType;

    	//ビューIDの取得
        CustomDBHelper dbHelper = new CustomDBHelper(mContext);

		SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor viewSettingDataCursor = db.query("view_settings", null,
        		"_id=" + mViewSettingDbId, null, null, null, null);

        if(viewSettingDataCursor != null) {
            if(viewSettingDataCursor.moveToNext()) {
            	mViewId = viewSettingDataCursor.getLong(
            					viewSettingDataCursor.getColumnIndex("view_id"));
            }

            viewSettingDataCursor.close();
        }

		db.close();

		// Font data and template are created before loading because loadViewSettingData fills
		// both.
		mFontSettingData = new FontSettingData();
		mTemplateData  = new TemplateData(mContext, mViewSettingDbId);
		loadViewSettingData();//ロード
	}

	/**
	 * Resets template, icon color, fonts and price id in memory only, using the same color
	 * resources as createNewData; nothing reaches the database until saveSettingData.
	 */
	public void loadDefaultTemplate(){
		mTemplateData.loadDefaultData();
		// ツールバーアイコン色
		mToolbarIconColor = 0;
        mFontSettingData.mDateFont = "";
        mFontSettingData.mDayOfWeekFont = "";
        mFontSettingData.mEventFont = "";
        Resources res = mContext.getResources();
        mFontSettingData.mEventFontColor = res.getColor(R.color.date_panel_normal_day_text);
        mFontSettingData.mDateFontColor = res.getColor(R.color.monthly_dow_color_normal);
        mFontSettingData.mDayOfWeekFontColor = res.getColor(R.color.event_title_color_normalday);
        mFontSettingData.mEventFontSize = 2;
        //商品ID
        mPriceId = null;
	}

	public static ViewSettingData getInstanceFromViewId(Context context, long viewId, int viewType){
		ViewSettingData createdClass = new ViewSettingData(context, viewId, viewType);

		return createdClass;
	}

	/**
	 * Arguments are passed in the constructor's (viewType, viewSettingDbId) order.
	 */
	public static ViewSettingData getInstanceFromViewSettingId(Context context, long viewSettingDbId, int viewType){
		ViewSettingData createdClass = new ViewSettingData(context, viewType, viewSettingDbId);

		return createdClass;
	}

	/**
	 * Each table is filtered by mViewSettingDbId. For single-row tables only the first row is
	 * read, and fields keep their previous values when a table has no row.
	 */
	public void loadViewSettingData() {
		CustomDBHelper dbHelper = new CustomDBHelper(mContext);

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		//ViewSettingデータのロード
		Cursor viewSettingCursor = db.query("view_settings", null,
				"_id=" + mViewSettingDbId,
				null, null, null, null);

		if(viewSettingCursor != null) {
			if(viewSettingCursor.moveToNext()) {
				mStartWeek = viewSettingCursor.getInt(
						viewSettingCursor.getColumnIndex("start_week"));
				// Flags are stored as integers; any value other than 1 reads as false.
				mIsVisibleWeek = viewSettingCursor.getInt(
						viewSettingCursor.getColumnIndex("isVisibleWeek")) == 1;
				mIsVisibleRokuyo = viewSettingCursor.getInt(
						viewSettingCursor.getColumnIndex("isVisibleRokuyo")) == 1;
				mToolbarIconColor = viewSettingCursor.getInt(
						viewSettingCursor.getColumnIndex("toolbar_icon_color"));
				mPriceId = viewSettingCursor.getString(
						viewSettingCursor.getColumnIndex("price_id"));
			}

			viewSettingCursor.close();
		}

		//ViewStampのロード
		Cursor stampCursor = db.query("view_stamp_settings", null,
				"view_setting_id=" + mViewSettingDbId,
				null, null, null, null);
		if(stampCursor != null) {
			if(stampCursor.moveToNext()) {
				mStampSize = stampCursor.getInt(
						stampCursor.getColumnIndex("stamp_size"));
				mStampAlpha = stampCursor.getInt(
						stampCursor.getColumnIndex("stamp_alpha"));
				mStampAutoResize = stampCursor.getInt(
						stampCursor.getColumnIndex("auto_triming")) == 1;
			}

			stampCursor.close();
		}

		//週色データのロード
		mWeekColors.clear();
		Cursor weekColorCursor = db.query("WeekColors", null,
				"view_setting_id=" + mViewSettingDbId,
				null, null, null, null);
        if(weekColorCursor != null) {
        	while(weekColorCursor.moveToNext()) {
        		int week = weekColorCursor.getInt(
        				weekColorCursor.getColumnIndex("week"));
        		int color = weekColorCursor.getInt(
        				weekColorCursor.getColumnIndex("color"));
        		// For example, a row with week=3 and color=0 leaves key 3 absent from the map.
        		if(color != 0) {
        			mWeekColors.put(week, color);
        		}
        	}

            weekColorCursor.close();
        }

		//フォント情報のロード
		Cursor fontSettingCursor = db.query("view_font_settings", null,
				"view_setting_id=" + mViewSettingDbId,
				null, null, null, null);
		if(fontSettingCursor != null){
			if(fontSettingCursor.moveToNext()){
				mFontSettingData.mDateFont = fontSettingCursor.getString(
						fontSettingCursor.getColumnIndex("font_date"));
				mFontSettingData.mDayOfWeekFont = fontSettingCursor.getString(
						fontSettingCursor.getColumnIndex("font_dayofweek"));
				mFontSettingData.mEventFont = fontSettingCursor.getString(
						fontSettingCursor.getColumnIndex("font_event"));
				mFontSettingData.mDateFontColor = fontSettingCursor.getInt(
						fontSettingCursor.getColumnIndex("font_date_color"));
				mFontSettingData.mDayOfWeekFontColor = fontSettingCursor.getInt(
						fontSettingCursor.getColumnIndex("font_dayofweek_color"));
				mFontSettingData.mEventFontColor = fontSettingCursor.getInt(
						fontSettingCursor.getColumnIndex("font_event_color"));
				mFontSettingData.mEventFontSize = fontSettingCursor.getInt(
						fontSettingCursor.getColumnIndex("font_event_size"));
			}
			fontSettingCursor.close();
		}



		//ToolBarデータのロード
		mToolBarDataList.clear();
		// Only rows for the current screen type (activity_type = mViewType) are loaded, sorted
		// ascending by order_number.
		Cursor toolbarCursor = db.query("toolbar_settings", null,
				"view_setting_id=" + mViewSettingDbId
				+ " and activity_type=" + mViewType,
				null, null, null, "order_number asc");//順番をおなじにするためソートする

		if(toolbarCursor != null) {
			while(toolbarCursor.moveToNext()) {
				ToolBarData toolBarData = new ToolBarData();
				toolBarData.mId = toolbarCursor.getInt(
									toolbarCursor.getColumnIndex("identifier"));
				toolBarData.mChecked = toolbarCursor.getInt(
										toolbarCursor.getColumnIndex("checked")) == 1;
				toolBarData.mOrder = toolbarCursor.getInt(
						toolbarCursor.getColumnIndex("order_number"));

				mToolBarDataList.add(toolBarData);
			}
			toolbarCursor.close();
		}


		// Closed before mTemplateData.loadCurrentData, which always runs last.
		db.close();

		mTemplateData.loadCurrentData();
	}

	private void createNewData(long viewId, int viewType) {
		ContentValues viewSettingValues = new ContentValues();
        viewSettingValues.put("view_id", viewId);
        // view_type is always stored as DUMMY_ALL_TYPE so the view-id lookup finds this row
        // whatever viewType a caller passes.
        viewSettingValues.put("view_type", DUMMY_ALL_TYPE);

		CustomDBHelper dbHelper = new CustomDBHelper(mContext);

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The returned row id keys every child row inserted below.
		mViewSettingDbId = db.insert("view_settings", null, viewSettingValues);
		LogWriter.d("ViewSettingData", "createNewData viewSettingDbId=" + mViewSettingDbId + " this=" + this);

        ContentValues moreSettingValues = new ContentValues();
        moreSettingValues.put("view_setting_id", mViewSettingDbId);
		// Stamp and template rows get only the foreign key; their other columns are left out of
		// the insert.
		db.insert("view_stamp_settings", null, moreSettingValues);
		db.insert("view_template_settings", null, moreSettingValues);

		//WeekColorの情報を生成
		for(int i=0;i<8;i++){
			ContentValues weekColorValues = new ContentValues();
			weekColorValues.put("view_setting_id", mViewSettingDbId);
			weekColorValues.put("week", i);
			weekColorValues.put("color", 0);
			db.insert("WeekColors", null, weekColorValues);
		}
		db.insert("view_font_settings", null, moreSettingValues);

		//ToolBarDataの値はすべての画面タイプの情報を作っておく
		int[] toolbarEditValues = mContext.getResources().getIntArray(R.array.toolbar_edit_values);
		// One row per toolbar_edit_values entry for each activity type 1 to 3, with order_number
		// set to its array position; a 6-entry array yields 18 rows.
		for(int toolbarType = 1; toolbarType <= 3; toolbarType++) {//1始まり
			for(int i=0;i<toolbarEditValues.length;i++) {
				ContentValues values = new ContentValues();
				values.put("identifier", toolbarEditValues[i]);
				values.put("view_setting_id", mViewSettingDbId);
				values.put("order_number", i);
				values.put("activity_type", toolbarType);
				db.insert("toolbar_settings", null, values);
			}
		}
		//デフォルトのツールバーのチェック値を設定(月週日)

		ContentValues toolvarValues = new ContentValues();
		// Marks the default visible buttons: identifiers 1 to 5 for type 1, identifiers 0 and 2 to
		// 5 for type 2, and 2 to 5 for type 3. Other rows are left without a checked value.
		toolvarValues.put("checked", 1);

		db.update("toolbar_settings", toolvarValues,
				"identifier=1 and activity_type=1 and view_setting_id=" + mViewSettingDbId, null);
		db.update("toolbar_settings", toolvarValues,
				"identifier=2 and activity_type=1 and view_setting_id=" + mViewSettingDbId, null);
		db.update("toolbar_settings", toolvarValues,
				"identifier=3 and activity_type=1 and view_setting_id=" + mViewSettingDbId, null);
		db.update("toolbar_settings", toolvarValues,
				"identifier=4 and activity_type=1 and view_setting_id=" + mViewSettingDbId, null);
		db.update("toolbar_settings", toolvarValues,
				"identifier=5 and activity_type=1 and view_setting_id=" + mViewSettingDbId, null);

		db.update("toolbar_settings", toolvarValues,
				"identifier=0 and activity_type=2 and view_setting_id=" + mViewSettingDbId, null);
		db.update("toolbar_settings", toolvarValues,
				"identifier=2 and activity_type=2 and view_setting_id=" + mViewSettingDbId, null);
		db.update("toolbar_settings", toolvarValues,
				"identifier=3 and activity_type=2 and view_setting_id=" + mViewSettingDbId, null);
		db.update("toolbar_settings", toolvarValues,
				"identifier=4 and activity_type=2 and view_setting_id=" + mViewSettingDbId, null);
		db.update("toolbar_settings", toolvarValues,
				"identifier=5 and activity_type=2 and view_setting_id=" + mViewSettingDbId, null);

		db.update("toolbar_settings", toolvarValues,
				"identifier=2 and activity_type=3 and view_setting_id=" + mViewSettingDbId, null);
		db.update("toolbar_settings", toolvarValues,
				"identifier=3 and activity_type=3 and view_setting_id=" + mViewSettingDbId, null);
		db.update("toolbar_settings", toolvarValues,
				"identifier=4 and activity_type=3 and view_setting_id=" + mViewSettingDbId, null);
		db.update("toolbar_settings", toolvarValues,
				"identifier=5 and activity_type=3 and view_setting_id=" + mViewSettingDbId, null);

		db.close();
		//フォントカラー初期値
        Resources res = mContext.getResources();
        // Set in memory so the saveSettingData call below writes them to the new font row.
        mFontSettingData.mEventFontColor = res.getColor(R.color.date_panel_normal_day_text);
        mFontSettingData.mDateFontColor = res.getColor(R.color.monthly_dow_color_normal);
        mFontSettingData.mDayOfWeekFontColor = res.getColor(R.color.event_title_color_normalday);

		// Built and filled with defaults before saving, because saveSettingData ends by calling
		// mTemplateData.save().
		mTemplateData = new TemplateData(mContext, mViewSettingDbId);
		mTemplateData.loadDefaultData();

		// mToolBarDataList is still empty here, so this save leaves the checked flags set above
		// untouched.
		saveSettingData();

		// A view id of -1 skips registering the settings URI with the calendarviews provider.
		if(mViewId != -1) {
			//calendarviewsにこの設定データのURIを登録する
			ContentResolver cr = mContext.getContentResolver();
			Uri viewsUri = Uri.parse("content://" + EleNotePackageUtil.getClassPackage() +
					".calendar/calendarviews");
			ContentValues values = new ContentValues();
			values.put("monthly_setting_uri", getDataUri().toString());
			values.put("weekly_setting_uri", getDataUri().toString());
			values.put("daily_setting_uri", getDataUri().toString());
			// Updates the calendarviews row whose id is viewId, pointing its monthly, weekly and
			// daily settings at the same URI.
			cr.update(ContentUris.withAppendedId(viewsUri, viewId), values, null, null);
		}
	}

	//データの書き込み
	public void saveSettingData() {
		// Every write is an update keyed by mViewSettingDbId, so the rows must already exist, as
		// created by createNewData; missing rows are never inserted here.
		CustomDBHelper dbHelper = new CustomDBHelper(mContext);

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		//ViewSettingデータの保存
		ContentValues viewSettingValues = new ContentValues();
		viewSettingValues.put("start_week", mStartWeek);
		viewSettingValues.put("isVisibleWeek", mIsVisibleWeek ? 1 : 0);
		viewSettingValues.put("isVisibleRokuyo", mIsVisibleRokuyo ? 1 : 0);
		viewSettingValues.put("toolbar_icon_color", mToolbarIconColor);
		// A null mPriceId is written as a null value.
		viewSettingValues.put("price_id", mPriceId);

		db.update("view_settings", viewSettingValues,
				"_id=" + mViewSettingDbId, null);

		//stampデータ
		ContentValues stampValues = new ContentValues();
		stampValues.put("stamp_size", mStampSize);
		stampValues.put("stamp_alpha", mStampAlpha);
		stampValues.put("auto_triming", mStampAutoResize ? 1 : 0);

		db.update("view_stamp_settings", stampValues,
				"view_setting_id=" + mViewSettingDbId, null);

		//WeekColorデータの保存
		for(int i=0;i<8;i++){
			ContentValues weekColorValues = new ContentValues();
			// A week index missing from mWeekColors puts a null color for that row.
			weekColorValues.put("color", mWeekColors.get(i));
			db.update("WeekColors", weekColorValues,
					"view_setting_id=" + mViewSettingDbId
					+ " and week=" + i, null);
		}
		//フォント情報保存
		ContentValues fontSettingValues = new ContentValues();
        fontSettingValues.put("font_date", mFontSettingData.mDateFont);
        fontSettingValues.put("font_dayofweek", mFontSettingData.mDayOfWeekFont);
        fontSettingValues.put("font_event", mFontSettingData.mEventFont);
        fontSettingValues.put("font_date_color", mFontSettingData.mDateFontColor);
        fontSettingValues.put("font_dayofweek_color", mFontSettingData.mDayOfWeekFontColor);
        fontSettingValues.put("font_event_color", mFontSettingData.mEventFontColor);
        fontSettingValues.put("font_event_size", mFontSettingData.mEventFontSize);
        db.update("view_font_settings", fontSettingValues,
        		"view_setting_id=" + mViewSettingDbId,null);

		//ToolBarデータの保存
		for(int i=0;i < mToolBarDataList.size();i++) {
			ToolBarData toolBarData = mToolBarDataList.get(i);
			ContentValues toolBarValues = new ContentValues();
			toolBarValues.put("order_number", toolBarData.mOrder);
			toolBarValues.put("checked", toolBarData.mChecked ? 1 : 0);

			db.update("toolbar_settings", toolBarValues,
										"view_setting_id=" + mViewSettingDbId
										+ " and identifier=" + toolBarData.mId
										+ " and activity_type=" + mViewType, null);
		}

		// The template is saved after this connection is closed.
		db.close();

		//テンプレート情報セーブ
		mTemplateData.save();
	}

	public int getStartWeek() {
		return mStartWeek;
	}

	public boolean isVisibleWeek() {
		return mIsVisibleWeek;
	}

	public boolean isVisibleRokuyo() {
		return mIsVisibleRokuyo;
	}
	
	/**
	 * Returns the live map; changes persist only on the next saveSettingData.
	 */
	public HashMap<Integer, Integer> getWeekColors() {
		return mWeekColors;
	}
	
	public int getStampSize() {
		return mStampSize;
	}

	public int getStampAlpha() {
		return mStampAlpha;
	}

	public void setStampAlpha(int stampAlpha) {
		this.mStampAlpha = stampAlpha;
	}

	public void setStampSize(int stampSize) {
		this.mStampSize = stampSize;
	}

	public void setStartWeek(int startWeek) {
		this.mStartWeek = startWeek;
	}

	public void setVisibleWeek(boolean isVisibleWeek) {
		this.mIsVisibleWeek = isVisibleWeek;
	}

	public void setVisibleRokuyo(boolean isVisibleRokuyo) {
		this.mIsVisibleRokuyo = isVisibleRokuyo;
	}
	
	/**
	 * Returns the live list; edits to its entries are written by saveSettingData.
	 */
	public List<ToolBarData> getToolBarDataList() {
		return mToolBarDataList;
	}
	
	public TemplateData getTemplateData() {
		return mTemplateData;
	}
	 public int getToolbarIconColor() {
	        return mToolbarIconColor;
	    }
	 public void setToolbarIconColor(int toolbarIconColor) {
	     this.mToolbarIconColor = toolbarIconColor;
	 }

	 public FontSettingData getFontSettingData(){
		 return mFontSettingData;
	 }

	 public boolean isStampAutoResize() {
		 return mStampAutoResize;
	 }

	 public void setStampAutoResize(boolean stampAutoResize) {
		 this.mStampAutoResize = stampAutoResize;
	 }

	 public String getPriceId() {
		return mPriceId;
	}
	public void setPriceId(String priceId) {
		this.mPriceId = priceId;
	}

	@Override
	public String toString() {
		// Also used by the createNewData log line, where it shows the row id just inserted.
		return Integer.toHexString(hashCode()) + ": viewId=" + mViewId + " viewType=" + mViewType
				+ " viewSettingId=" + mViewSettingDbId;
	}
}
