/*
 * Rewrites package names stored in restored backup data, in two directions. convertToGeneralDb
 * opens calendar and information database files by path and turns this app's package into the
 * shared class package. convertToPrivateDb works on the app's own databases and preferences: it
 * turns the prefixes listed on convPackageToApplicationPackage into this app's package, then
 * repoints memo files and resets view templates. Both walk whole tables with a cursor and update
 * each row by its _id. When given a handler, the constructor also starts billing setup and an
 * inventory query, and every outcome of that ends by sending empty message 0.
 */
package jp.co.velbemex.android.elenote.contents.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.billingutil.IabHelper;
import jp.co.velbemex.android.elenote.billingutil.IabResult;
import jp.co.velbemex.android.elenote.billingutil.Inventory;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.database.InformationDAO;
import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.database.CustomDBHelper;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;
import jp.co.velbemex.android.elenote.contents.container.PhotoMemoData;
import jp.co.velbemex.android.elenote.contents.container.TextTitles;
import jp.co.velbemex.android.elenote.contents.container.VoiceTitles;
import jp.co.velbemex.android.elenote.contents.database.PhotoMemoDAO;
import jp.co.velbemex.android.elenote.contents.database.TextMemoDAO;
import jp.co.velbemex.android.elenote.contents.database.VoiceMemoDAO;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * アプリ毎のバックアップデータに変換するクラス。<br>
 */
public class BackupPackageConverter {
	/**
	 * Used for package names, resources, preferences and database helpers throughout the
	 * converter's lifetime.
	 */
	private Context mContext;
	/**
	 * Receives empty message 0 when the billing flow ends, whatever the outcome; a null handler
	 * turns billing off entirely.
	 */
	private Handler mQueryAsyncHandler;
	/**
	 * Set only when the inventory query succeeds, so it stays null after any billing failure or
	 * when no handler was given.
	 */
	private Inventory mInventory;
	private IabHelper mBillingHelper;
	/**
	 * Read from the billing_key string resource and handed to the billing helper.
	 */
	private String mBillingPublicKey;

	/**
	 * Both branches send the same message 0, so the handler cannot tell success from failure; only
	 * mInventory records which happened.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			if (result.isFailure()) {
				mQueryAsyncHandler.sendEmptyMessage(0);
			} else {
				mInventory = inventory;
				mQueryAsyncHandler.sendEmptyMessage(0);
			}

		}
	};

	/**
	 * アプリ毎のバックアップデータに変換するクラスのコンストラクタ
	 * @param context コンテキスト
	 * @param queryAsyncHandler 処理終了ハンドラ
	 */
	public BackupPackageConverter(final Context context, Handler queryAsyncHandler) {
		mContext = context;
		mQueryAsyncHandler = queryAsyncHandler;
		// Without a handler nothing could be notified, so billing setup is skipped and the
		// instance serves only for conversion.
		if (mQueryAsyncHandler != null) {
			mBillingPublicKey = mContext.getString(R.string.billing_key);
			mBillingHelper = new IabHelper(mContext, mBillingPublicKey);
			mBillingHelper.enableDebugLogging(true);
			// Setup runs asynchronously; on success it chains to the inventory query, whose
			// listener sends the final message, and on failure it sends message 0 itself, so each
			// path through these listeners sends the message once.
			mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					LogWriter.d("BillingActivity", "onIabSetupFinished result="
							+ result + " failure=" + result.isFailure());
					if (!result.isFailure()) {
						mBillingHelper.queryInventoryAsync(mGotInventoryListener);
					} else {
						mQueryAsyncHandler.sendEmptyMessage(0);
					}
				}
			});
		}
	}

	/**
	 * 復旧用のDB(一般アプリで使用するDB)に変換<br>
	 * <br>
	 * 
	 * <変換内容><br>
	 * ・重複イベント書込みアプリ名、クラス名<br>
	 *   アプリのパッケージ名をクラスパッケージに変換<br>
	 * ・インフォメーションデータのターゲットURI、アイコンURI<br>
	 *   アプリのパッケージ名をクラスパッケージに変換<br>
	 * @param calendarDbPath カレンダーDBのパス
	 * @param infomationDbPath インフォメーションDBのパス
	 */
	public void convertToGeneralDb(String calendarDbPath, String infomationDbPath) {

		// A null path skips this database; the information path below is handled the same way.
		if (calendarDbPath != null) {
			// 1.カレンダーDBを書き換え
			SQLiteDatabase calendarDb = SQLiteDatabase.openDatabase(
					calendarDbPath, null, SQLiteDatabase.OPEN_READWRITE);

			// カレンダービューの設定アプリ情報変換
			convViewSettingPackageToGeneral(calendarDb);

			// Only events written under this app's package are rewritten; rows with any other
			// app_name are left as they are.
			String where = "app_name" + " = '"
					+ EleNotePackageUtil.getPackageName(mContext) + "'";

			Cursor cursor = calendarDb.query(
					"OriginalEvents", null, where,
					null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// For class package C the row becomes app_name C and class_name
					// C.calendar.CalendarPlanViewActivity.
					ContentValues cv = new ContentValues();
					cv.put("app_name",
							EleNotePackageUtil.getClassPackage());
					cv.put("class_name",
							EleNotePackageUtil.getClassPackage()
									+ ".calendar.CalendarPlanViewActivity");
					String w = "_id" + " ="
							+ cursor.getLong(cursor
									.getColumnIndex("_id"));
					calendarDb.update("OriginalEvents",
							cv, w, null);
				}
				cursor.close();
			}

			calendarDb.close();
		}

		if (infomationDbPath != null) {

			// 2.インフォメーションDBを書き換え
			SQLiteDatabase mainDb = SQLiteDatabase.openDatabase(
					infomationDbPath, null, SQLiteDatabase.OPEN_READWRITE);
            InformationDAO infoDAO = new InformationDAO(mainDb);

			String where = "_targetUri" + " like 'content://"
					+ EleNotePackageUtil.getPackageName(mContext) + ".contents/%'";
			Cursor cursor = infoDAO.query("Information",
					null, where, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    String targetUri = cursor.getString(cursor
                            .getColumnIndex("_targetUri"));
                    targetUri = convApplicationPackageToClassPackage(targetUri);

                    String iconUri = cursor.getString(cursor
                            .getColumnIndex("_iconUri"));
                    // The icon is converted even if it holds no app package; a null or empty icon
                    // comes back as an empty string and is stored that way.
                    iconUri = convApplicationPackageToClassPackage(iconUri);

                    ContentValues cv = new ContentValues();
                    cv.put("_targetUri", targetUri);
                    cv.put("_iconUri", iconUri);

                    String w = "_id" + " ="
                            + cursor.getLong(cursor
                            .getColumnIndex("_id"));
                    infoDAO.update(
							"Information", cv,
							w, null);
                }
                cursor.close();
            }

            mainDb.close();
        }
        /*
         * ジャーナルファイルを削除 ジャーナルファイルは更新中に強制終了や電源断が発生して、処理途中だったトランザクション処理を
         * トランザクション開始時点にRollBackするのに使用されるだけで、他の役割はない
         */
        File file = new File(calendarDbPath + "-journal");
        // Runs only after both databases are closed; delete simply returns false when no journal
        // file exists.
        file.delete();
        file = new File(infomationDbPath + "-journal");
        file.delete();
    }

	/**
	 * 各アプリ用のバックアップに変換<br><br>
	 * 
	 * <変換内容><br><br>
	 * 
	 * ・カレンダービュー設定のパッケージ名、設定URI<br>
	 * ・カレンダー重複イベント書込みアプリ名<br>
	 * ・インフォメーションデータのターゲットURI、アイコンURI（手書き以外）<br>
	 * ・クリップボードのインフォメーションデータのプリファレンス<br>
	 * ・デフォルトアプリ(default_app_setting_uri_*)のプリファレンス<br>
	 * ・ウィジェットデザインパッケージのプリファレンス<br>
	 * ・テキスト、ボイス、写真のパス、スタンプ、テンプレート、フォントのURI<br>
	 * ・ビュー設定のテンプレートをデフォルトに戻す<br>
	 */
	public void convertToPrivateDb() {
		// The order matters: calendar, then information, then preferences, then content paths,
		// then view settings, because the last step reloads settings after the templates have been
		// converted.
		// The restore has just copied the preference files: MODE_MULTI_PROCESS makes the process's
		// cached preferences reload a changed file, so the reads and commits below use the restored values.
		for (String name : new String[] {".preference", "_preferences", ".calendarview.custom"}) {
			mContext.getSharedPreferences(mContext.getPackageName() + name, Context.MODE_MULTI_PROCESS);
		}
		// This is the calendar-side ContentDBHelper; renameSdcardPath opens a different class of
		// the same name from the contents database package.
		ContentDBHelper contentDb = new ContentDBHelper(mContext);
		SQLiteDatabase calendarDb = contentDb.getWritableDatabase();
		// カレンダービューの設定アプリ情報変換
		convViewSettingPackageToPrivate(calendarDb);

		Cursor cursor = calendarDb.query(
				"OriginalEvents", null, null,
				null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String appName = cursor.getString(cursor.getColumnIndex("app_name"));
				// Every event whose app_name differs from this app's package, a null one included,
				// is moved to it; rows already carrying the package are skipped.
				if (!EleNotePackageUtil.getPackageName(mContext).equals(appName)) {
					ContentValues cv = new ContentValues();
					cv.put("app_name",
							EleNotePackageUtil.getPackageName(mContext));
					// Unlike app_name, class_name is built from the class package, the same value
					// convertToGeneralDb writes.
					cv.put("class_name",
							EleNotePackageUtil.getClassPackage()
									+ ".calendar.CalendarPlanViewActivity");
					String w = "_id" + " ="
							+ cursor.getLong(cursor
									.getColumnIndex("_id"));

					calendarDb.update("OriginalEvents",
							cv, w, null);
				}
			}
			cursor.close();
		}
		calendarDb.close();

		MainDBHelper mainDbHelper = new MainDBHelper(mContext);
		SQLiteDatabase mainDb = mainDbHelper.getWritableDatabase();
        InformationDAO infoDAO = new InformationDAO(mainDb);

		// Unlike the general direction, every Information row is read, not only those under this
		// app's authority.
		Cursor infoCursor = infoDAO.query(
				"Information", null, null,
				null, null, null, null);
        if (infoCursor != null) {
            while (infoCursor.moveToNext()) {

                String targetUri = infoCursor.getString(infoCursor
                        .getColumnIndex("_targetUri"));
                String iconUri = infoCursor.getString(infoCursor
                        .getColumnIndex("_iconUri"));

                // Handwriting items keep both URIs; their row is still written back, with the
                // values just read.
                if (targetUri.indexOf("handwrite") == -1) {
                    targetUri = convPackageToApplicationPackage(targetUri);
                    // The icon follows its target's decision, so a null or empty icon on a
                    // converted row is stored as an empty string.
                    iconUri = convPackageToApplicationPackage(iconUri);
                }

                ContentValues cv = new ContentValues();
                cv.put("_targetUri", targetUri);
                cv.put("_iconUri", iconUri);

                String w = "_id" + " ="
                        + infoCursor.getLong(infoCursor
                        .getColumnIndex("_id"));

                infoDAO.update("Information",
						cv, w, null);
            }
            infoCursor.close();
        }
        mainDb.close();

        // 前回保存しておいたクリップボードアプリデータが古いアプリなら変更
        SharedPreferences settings = EleNotePackageUtil
                .getEleNotePreference(mContext);
        //手書きは変更しない
		String save_information = settings.getString(
                "information_clipboard", "");
        // With no saved value the default empty string has no handwrite marker, converts to empty
        // and is committed back as an empty string.
        if (save_information.indexOf("handwrite") == -1) {
            settings.edit()
                    .putString("information_clipboard",
                            convPackageToApplicationPackage(save_information))
                    .commit();
        }

		SharedPreferences defaultSettings = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// Each matching key is converted and committed on its own, so a failure partway leaves the
		// earlier keys already rewritten.
		for (Iterator<String> it = defaultSettings.getAll().keySet().iterator(); it.hasNext();) {
			String key = it.next();
			if (key.startsWith("default_app_setting_uri_")) {
				String value = defaultSettings.getString(key, "");
				defaultSettings.edit().putString(key, convPackageToApplicationPackage(value))
						.commit();
			}
		}
		String widget_design_package = defaultSettings.getString("widget_design_package", null);
		// A missing key stays missing; converting it would have written an empty string.
		if (widget_design_package != null) {
			defaultSettings.edit().putString("widget_design_package", convPackageToApplicationPackage(widget_design_package)).commit();
		}

		// コンテンツデータの変換
		renameSdcardPath();

		// テンプレート一覧のダウンロード時間のクリア
		CustomPreferenceUtil.getSharedPreferences(mContext)
				.edit()
				.putLong("last_download_template_list",
						0).commit();

		CustomDBHelper settingDbHelper = new CustomDBHelper(mContext);
		SQLiteDatabase settingDatabase = settingDbHelper.getWritableDatabase();
		// Ids are gathered and the settings database closed first, so no cursor on view_settings
		// stays open while each ViewSettingData loads and saves.
		List<Long> viewSettingIdList = new ArrayList<Long>();

		Cursor viewSettingCursor = settingDatabase.query("view_settings", null, null, null, null, null, null);
		while (viewSettingCursor.moveToNext()) {
			viewSettingIdList.add(viewSettingCursor.getLong(viewSettingCursor.getColumnIndex("_id")));
		}
		viewSettingCursor.close();
		settingDatabase.close();
		for(int i = 0; i < viewSettingIdList.size(); i++) {
			ViewSettingData viewSettingData = ViewSettingData.getInstanceFromViewSettingId(mContext, viewSettingIdList.get(i), 0);
			// jPadカスタム関連のクリア
			viewSettingData.loadDefaultTemplate();
			viewSettingData.saveSettingData();
		}
	}

	/**
	 * Points photo, text and voice memos at the fixed storage root, keeping only the file name;
	 * for example "/x/y/PHOTO/a.jpg" becomes VELBEMEX_SD_PATH + "PHOTO/a.jpg". It also rewrites
	 * stamp, template and font URIs to this app's package.
	 */
	private void renameSdcardPath() {
		// Fully qualified because the ContentDBHelper imported at the top belongs to the calendar
		// database package.
		jp.co.velbemex.android.elenote.contents.database.ContentDBHelper dbHelper = new jp.co.velbemex.android.elenote.contents.database.ContentDBHelper(mContext);
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		PhotoMemoDAO photoMemoDao = new PhotoMemoDAO(database);

		List<PhotoMemoData> photoMemoList = photoMemoDao.findAll();
		for (PhotoMemoData photoMemoData : photoMemoList) {
			// Only the last path element survives, so /z/a.jpg also ends up as the storage root
			// plus PHOTO/a.jpg, and a bare a.jpg keeps its name.
			photoMemoData.setPath(BackupFileManager.VELBEMEX_SD_PATH
					+ "PHOTO/"
					+ new File(photoMemoData.getPath()).getName());
			photoMemoDao.update(photoMemoData);
		}

		TextMemoDAO textMemoDao = new TextMemoDAO(database);
		List<TextTitles> textMemoList = textMemoDao.findAll();
		for (TextTitles textTitleData : textMemoList) {
			// Text memos get the same treatment under TEXT/, and voice memos below under VOICE/.
			textTitleData.setFilename(BackupFileManager.VELBEMEX_SD_PATH
					+ "TEXT/"
					+ new File(textTitleData.getFilename()).getName());
			textMemoDao.update(textTitleData);
		}

		VoiceMemoDAO voiceMemoDao = new VoiceMemoDAO(database);
		List<VoiceTitles> voiceMemoList = voiceMemoDao.findAll();
		for (VoiceTitles voiceMemoData : voiceMemoList) {
			voiceMemoData
					.setFilename(BackupFileManager.VELBEMEX_SD_PATH
							+ "VOICE/"
							+ new File(voiceMemoData.getFilename()).getName());
			voiceMemoDao.update(voiceMemoData);
		}

		// The memo database is closed before the custom settings database is opened, so only one
		// connection is held at a time.
		database.close();
		
		CustomDBHelper customDbHelper = new CustomDBHelper(mContext);
		SQLiteDatabase customDatabase = customDbHelper.getWritableDatabase();
		
		// スタンプ情報の変換
		Cursor stampCursor = customDatabase.query(
				"stamp_settings", null, null,
				null, null, null, null);
		// A null or empty stamp_uri is stored back as an empty string, because the conversion
		// returns one for such input.
		while (stampCursor.moveToNext()) {
			String stampUri = stampCursor.getString(stampCursor.getColumnIndex("stamp_uri"));
			
			ContentValues c = new ContentValues();
			c.put("stamp_uri", 
					convPackageToApplicationPackage(stampUri));
			
			String w = "_id" + "="
					+ stampCursor.getLong(stampCursor.getColumnIndex("_id"));
			
			customDatabase.update("stamp_settings", c, w, null);
		}
		stampCursor.close();
		
		// jPadテンプレート情報の変換
		Cursor templateCursor = customDatabase.query(
				"view_template_settings", null, null,
				null, null, null, null);
		while (templateCursor.moveToNext()) {
			String headerImageUri = templateCursor.getString(templateCursor.getColumnIndex("header_image_uri"));
			String calendarImageUri = templateCursor.getString(templateCursor.getColumnIndex("calendar_image_uri"));
			String footerImageUri = templateCursor.getString(templateCursor.getColumnIndex("footer_image_uri"));
			// The fourth column is named onepoint_image, without the _uri suffix of the other
			// three.
			String onepointImageUri = templateCursor.getString(templateCursor.getColumnIndex("onepoint_image"));
			
			ContentValues c = new ContentValues();
			c.put("header_image_uri", 
					convPackageToApplicationPackage(headerImageUri));
			c.put("calendar_image_uri", 
					convPackageToApplicationPackage(calendarImageUri));
			c.put("footer_image_uri", 
					convPackageToApplicationPackage(footerImageUri));
			c.put("onepoint_image", 
					convPackageToApplicationPackage(onepointImageUri));
			
			String w = "_id" + "="
					+ templateCursor.getLong(templateCursor.getColumnIndex("_id"));
			
			customDatabase.update("view_template_settings", c, w, null);
		}
		templateCursor.close();
		
		// jPad フォントの変換
		Cursor fontCursor = customDatabase.query(
				"view_font_settings", null, null,
				null, null, null, null);
		// The three font columns hold URIs too and get the same prefix conversion; null ones
		// become empty strings.
		while (fontCursor.moveToNext()) {
			String dateFontUrl = fontCursor.getString(fontCursor.getColumnIndex("font_date"));
			String fontDayofweek = fontCursor.getString(fontCursor.getColumnIndex("font_dayofweek"));
			String fontEvent = fontCursor.getString(fontCursor.getColumnIndex("font_event"));
			
			ContentValues c = new ContentValues();
			c.put("font_date", 
					convPackageToApplicationPackage(dateFontUrl));
			c.put("font_dayofweek", 
					convPackageToApplicationPackage(fontDayofweek));
			c.put("font_event", 
					convPackageToApplicationPackage(fontEvent));
					
			String w = "_id" + "="
					+ fontCursor.getLong(fontCursor.getColumnIndex("_id"));
			
			customDatabase.update("view_font_settings", c, w, null);
		}
		fontCursor.close();
		
		customDatabase.close();
	}
	
	/**
	 * For each CalendarViews row, rewrites the three setting URIs to this app's package and the
	 * three view packages to the class package; a URI that is empty after conversion is stored as
	 * NULL, while a null view package becomes an empty string. Below API 14 a view that resolves
	 * to the custom view package is switched to the class package itself and its setting URI is
	 * cleared.
	 */
	private void convViewSettingPackageToPrivate(SQLiteDatabase calendarDb) {
		 Cursor cursor = calendarDb.query("CalendarViews", null, null,
				null, null, null, null);
		while (cursor.moveToNext()) {
			String monthly_view_package = cursor.getString(cursor
					.getColumnIndex("monthly_view_package"));
			String weekly_view_package = cursor.getString(cursor
					.getColumnIndex("weekly_view_package"));
			String daily_view_package = cursor.getString(cursor
					.getColumnIndex("daily_view_package"));
			String monthly_setting_uri = cursor.getString(cursor
					.getColumnIndex("monthly_setting_uri"));
			String weekly_setting_uri = cursor.getString(cursor
					.getColumnIndex("weekly_setting_uri"));
			String daily_setting_uri = cursor.getString(cursor
					.getColumnIndex("daily_setting_uri"));
			monthly_setting_uri = convPackageToApplicationPackage(monthly_setting_uri);
			weekly_setting_uri = convPackageToApplicationPackage(weekly_setting_uri);
			daily_setting_uri = convPackageToApplicationPackage(daily_setting_uri);

				ContentValues c = new ContentValues();
			// Example for class package C: a monthly_view_package that converts to
			// C.calendarview.custom is stored as C with monthly_setting_uri NULL; any other value
			// is stored converted, keeping its URI.
			if (Build.VERSION.SDK_INT < 14) {
				//API14未満ではカスタムビューを標準パッケージに置き換え、設定URIをクリア
				String customClassName;
				customClassName = EleNotePackageUtil.getClassPackage() + ".calendarview.custom";
				if(customClassName.equals(convPackageToClassPackage(monthly_view_package))) {
					c.put("monthly_view_package",
							EleNotePackageUtil.getClassPackage());
					c.put("monthly_setting_uri", (String) null);

				} else {
					c.put("monthly_view_package",
							convPackageToClassPackage(monthly_view_package));
					// TextUtils.isEmpty turns the empty string the conversion returns for null
					// input back into NULL, so a missing URI stays missing.
					c.put("monthly_setting_uri", TextUtils.isEmpty(monthly_setting_uri) ? null : monthly_setting_uri);
				}
				if(customClassName.equals(convPackageToClassPackage(weekly_view_package))) {
					c.put("weekly_view_package",
							EleNotePackageUtil.getClassPackage());
					c.put("weekly_setting_uri", (String) null);
					
				} else {
					c.put("weekly_view_package",
							convPackageToClassPackage(weekly_view_package));
					c.put("weekly_setting_uri", TextUtils.isEmpty(weekly_setting_uri) ? null : weekly_setting_uri);
				}
				if(customClassName.equals(convPackageToClassPackage(daily_view_package))) {
					c.put("daily_view_package",
							EleNotePackageUtil.getClassPackage());
					c.put("daily_setting_uri", (String) null);
					
				} else {
					c.put("daily_view_package",
							convPackageToClassPackage(daily_view_package));
					c.put("daily_setting_uri", TextUtils.isEmpty(daily_setting_uri) ? null : daily_setting_uri);
				}
			} else {
				//API14以上ならpackage変換のみ
				c.put("monthly_view_package",
						convPackageToClassPackage(monthly_view_package));
				c.put("monthly_setting_uri", TextUtils.isEmpty(monthly_setting_uri) ? null :  monthly_setting_uri);
				c.put("weekly_view_package",
						convPackageToClassPackage(weekly_view_package));
				c.put("weekly_setting_uri", TextUtils.isEmpty(weekly_setting_uri) ? null : weekly_setting_uri);
				c.put("daily_view_package",
						convPackageToClassPackage(daily_view_package));
				c.put("daily_setting_uri", TextUtils.isEmpty(daily_setting_uri) ? null : daily_setting_uri);
			}
			
			String w = "_id" + "="
					+ cursor.getLong(cursor.getColumnIndex("_id"));
			calendarDb.update("CalendarViews", c, w, null);
		}
		cursor.close();
	}

	/**
	 * Rewrites only the three setting URIs of each CalendarViews row from this app's package to
	 * the class package; view packages are left alone, and a null URI is stored as an empty
	 * string, not NULL.
	 */
	private void convViewSettingPackageToGeneral(SQLiteDatabase calendarDb) {
		Cursor cursor = calendarDb.query("CalendarViews", null, null,
				null, null, null, null);
		while (cursor.moveToNext()) {
			String monthly_setting_uri = cursor.getString(cursor
					.getColumnIndex("monthly_setting_uri"));
			String weekly_setting_uri = cursor.getString(cursor
					.getColumnIndex("weekly_setting_uri"));
			String daily_setting_uri = cursor.getString(cursor
					.getColumnIndex("daily_setting_uri"));
			ContentValues c = new ContentValues();
			c.put("monthly_setting_uri",
					convApplicationPackageToClassPackage(monthly_setting_uri));
			c.put("weekly_setting_uri",
					convApplicationPackageToClassPackage(weekly_setting_uri));
			c.put("daily_setting_uri",
					convApplicationPackageToClassPackage(daily_setting_uri));
			String w = "_id" + "="
					+ cursor.getLong(cursor.getColumnIndex("_id"));
			calendarDb.update("CalendarViews", c, w, null);
		}
		cursor.close();
	}

	/*
	 * パッケージ変換用
	 */
	private String convPackageToClassPackage(String package_path) {
		String ret = "";
		if (!TextUtils.isEmpty(package_path)) {
			ret = package_path.replace(
					"jp.co.velbemex.android.ausmart.elenote",
					EleNotePackageUtil.getClassPackage());
		}
		return ret;
	}

	/**
	 * Replaces every occurrence of this app's package with the class package and logs both values;
	 * null or empty input yields an empty string without logging.
	 */
	private String convApplicationPackageToClassPackage(String package_path) {
		String ret = "";
		if (!TextUtils.isEmpty(package_path)) {
			ret = package_path.replace(EleNotePackageUtil.getPackageName(mContext), EleNotePackageUtil.getClassPackage());
			LogWriter.d("BackupPackageConverter", "convApplicationPackageToClassPackage from="+package_path+" to="+ret);
		}
		return ret;
	}

	/**
	 * 変換用 <br/>
 	 * 以下を各アプリにあったアプリデータに変換する。
	 * <pre>
	 *         jp.co.velbemex.android.ausmart.elenote
	 *         jp.co.velbemex.android.elenote
	 *         com.mobiroo.n.velbemex.elenote
	 * </pre>
	 *
	 * @param package_path 変換対象の文字列
	 * @return 変換後の文字列。空またはnullの場合は空文字
	 */
	public String convPackageToApplicationPackage(String package_path) {
		String ret = "";
		if (!TextUtils.isEmpty(package_path)) {
			ret = package_path.replace("jp.co.velbemex.android.elenote",
					EleNotePackageUtil.getPackageName(mContext));
			ret = ret.replace("jp.co.velbemex.android.ausmart.elenote",
					EleNotePackageUtil.getPackageName(mContext));
			ret = ret.replace("com.mobiroo.n.velbemex.elenote",
					EleNotePackageUtil.getPackageName(mContext));
		}
		return ret;
	}
}
