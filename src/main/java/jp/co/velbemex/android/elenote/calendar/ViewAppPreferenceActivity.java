/*
 * Edits the display settings of one calendar view app for one view type (monthly, weekly or
 * daily): first day of the week, colors per weekday, week-number and rokuyo visibility, and text
 * size. onCreate reads the type, package and calendar view id from the intent. It loads the
 * per-type default row for a new calendar, then the row named by the "uri" extra, then that row's
 * WeekColors, and builds the settings list. Dialogs, checkbox listeners and the color screen's
 * result change only the activity's fields. The save, set-as-default and apply-to-all buttons each
 * write those shared fields to the database.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * ViewAppの設定処理アクティビティクラス
 */
public class ViewAppPreferenceActivity extends Activity {
	/**
	 * 対応するログタグ
	 */
	private static final String TAG = ViewAppPreferenceActivity.class
			.getSimpleName();

	/**
	 * システムデフォルトのパッケージ名
	 */
	private static final String DEFAULT_DESIGN_PACKAGE = EleNotePackageUtil
			.getClassPackage();

	/**
	 * 登録VIEWアプリ名
	 */
	String view_appName;

	/**
	 * Viewアプリのタイプ 0:月表示 1:週表示 2:日表示
	 */
	int view_type;

	/**
	 * Viewアプリのタイプ (月週日の順)
	 */
	private static final String[] TYPES = { "monthly", "weekly", "daily" };

	/**
	 * 設定リスト表示用項目名
	 */
	private String[] prefArray;

	/**
	 * 設定リスト説明文表示用
	 */
	private String[] prefTextArray;

	/**
	 * 設定画面実行コンテキスト
	 */
	private Context context;

	/**
	 * CalendarViews _id passed as "view_id"; -1 means a calendar not yet stored, which makes
	 * onCreate load the per-type default and makes settingNewViewTable do nothing.
	 */
	private int currentViewId;

	private String view_package;

	// 設定リスト表示用インデックス
	private int INDEX_START_WEEK = 0;
	/**
	 * These positions are rewritten by setSettingItems to match the rows actually shown; -1 marks
	 * a row left out of the list, so it never equals a click or getView position.
	 */
	private int INDEX_WEEK_COLOR = 1;
	private int INDEX_VISIBLE_WEEKNO = 2;
	private int INDEX_VISIBLE_ROKUYO = 3;
	private int INDEX_TEXT_SIZE = 4;
	int startIndex = 0;

	// 設定情報取得用
	private int startWeek = 1;
	private boolean weekNumVisiblity = false;
	private boolean rokuyoVisiblity = false;
	/**
	 * Kept in step with the text size dialog, which maps list index i to size i + 8, so the
	 * starting value 10 preselects the third item.
	 */
	private int textSize = 10;
	/**
	 * ViewappSettings row edited here; stays -1 until onCreate reads it from the "uri" row or
	 * saveData inserts one.
	 */
	private int _id = -1;

	/**
	 * Length of the color array exchanged with WeekColorPreferenceActivity; weekColors keys are
	 * 1-based, so key k lives in slot k - 1 and keys must lie in 1..8.
	 */
	private final static int EVENT_COLOR_ITEMS_COUNT = 8;
	// Map<Week, Color>
	private final HashMap<Integer, Integer> weekColors = new HashMap<Integer, Integer>();

	/**
	 * Order matters: defaults first, then setSettingItems, then the "uri" row overrides the
	 * defaults, then colors that depend on _id or defaultId, and only then the adapter, which
	 * needs prefArray.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.view_app_settings);
		this.context = this;

		// Intent情報からViewAppタイプ情報を取得する
		Intent intent = getIntent();
		// view_type indexes TYPES and R.array.view_types, so it is expected to be 0, 1 or 2.
		view_type = intent.getIntExtra("view_type", 0);
		view_package = intent.getStringExtra("view_package");
		currentViewId = intent.getIntExtra("view_id", -1);
		int defaultId = -1;

		// カレンダーを新規作成した場合
		if (currentViewId == -1) {
			// デフォルトの設定を設定
			// プリファレンス情報取得
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this.context);

			// 表示タイプごとに対応するカラムを取得する
			String defaultUri = pref.getString("default_app_setting_uri_"
					+ view_type, null);

			// One default URI is stored per view type, under a key ending in the type number, as
			// written by settingDefault.
			if (!TextUtils.isEmpty(defaultUri)) {
				// クエリ実行
				ContentResolver cr = this.context.getContentResolver();
				Cursor cursor = cr.query(Uri.parse(defaultUri), null, null,
						null, null);
				if (cursor != null) {
					// Only the first row of the query result is read.
					if (cursor.moveToNext()) {
						defaultId = cursor.getInt(cursor.getColumnIndex("_id"));
						startWeek = cursor.getInt(cursor
								.getColumnIndex("start_week"));
						weekNumVisiblity = (cursor.getInt(cursor
								.getColumnIndex("isVisibleWeek")) == 1);
						rokuyoVisiblity = (cursor.getInt(cursor
								.getColumnIndex("isVisibleRokuyo")) == 1);
						textSize = cursor.getInt(cursor
								.getColumnIndex("text_size"));
					}
					// カーソルを閉じる
					cursor.close();
				}
			}
		}
		// Must run before the adapter is created, because ViewAppPrefAdapter takes prefArray in
		// its constructor and getView reads both arrays by position.
		setSettingItems();

		// 指定された設定Uriから設定値を取得
		String uri = intent.getStringExtra("uri");
		// Values read here replace any defaults loaded above; without a "uri" extra the defaults
		// or field initial values stay.
		if (uri != null) {
			ContentResolver cr = this.getContentResolver();
			Cursor cursor = cr.query(Uri.parse(uri), null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					// A new calendar given the shared default row keeps _id unset, so saving
					// inserts its own row.
					if (cursor.getInt(cursor.getColumnIndex("_id")) != defaultId) {
						_id = cursor.getInt(cursor.getColumnIndex("_id"));
					}
					startWeek = cursor.getInt(cursor
							.getColumnIndex("start_week"));
					weekNumVisiblity = (cursor
							.getInt(cursor
									.getColumnIndex("isVisibleWeek")) == 1);
					rokuyoVisiblity = (cursor
							.getInt(cursor
									.getColumnIndex("isVisibleRokuyo")) == 1);
					textSize = cursor.getInt(cursor
							.getColumnIndex("text_size"));
				}
				// カーソルを閉じる
				cursor.close();
			}
		}

		// 曜日ごとの色設定を取得
		ContentDBHelper helper = new ContentDBHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();

		// Colors are looked up by _id, or by the default row's id when _id is unset, so this
		// must follow both loads; with neither set this reads rows stored under setting_id -1.
		Cursor c = db.query("WeekColors", null,
				"setting_id=" + (_id != -1 ? _id : defaultId), null,
				null, null, null, null);
		if (c != null) {
			// Each row maps a weekday number to a color; if two rows share a week, the later row
			// wins in the map.
			while (c.moveToNext()) {
				weekColors.put(c.getInt(c
						.getColumnIndex("week")),
						c.getInt(c
								.getColumnIndex("color")));
			}
			c.close();
		}
		db.close();

		// 設定リスト生成
		ListView prefList = (ListView) findViewById(R.id.appSettingList);
		ViewAppPrefAdapter adapter = new ViewAppPrefAdapter(this);
		prefList.setAdapter(adapter);
		prefList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				LogWriter.d("test2", "onItemClick index=" + index + " id="
						+ id);
				// The week-number and rokuyo rows have no branch here; their values change only
				// through the checkbox listeners set in the adapter.
				if (index == INDEX_START_WEEK) {
					setStartWeek();
				}
				if (index == INDEX_WEEK_COLOR) {
					Intent intent = new Intent(context,
							WeekColorPreferenceActivity.class);
					// _id may still be -1 when this calendar's settings have never been saved.
					intent.putExtra("setting_id", _id);
					intent.putExtra("view_type", view_type);
					// Slots with no stored color stay 0, which onActivityResult reads back as "no
					// color" for that weekday.
					int[] colors = new int[EVENT_COLOR_ITEMS_COUNT];
					if (weekColors.size() != 0) {
						for (Integer key : weekColors.keySet()) {
							colors[key - 1] = weekColors.get(key);
						}
					}
					intent.putExtra("colors", colors);
					// Any RESULT_OK return is handled in onActivityResult, which does not check
					// this request code.
					startActivityForResult(intent, 1);
				}
				if (index == INDEX_TEXT_SIZE) {
					setTextSize();
				}
			}
		});

		Button toDefaultButton = (Button) findViewById(R.id.toDefaultButton);
		Button toAllAppSettingButton = (Button) findViewById(R.id.toAllAppSettingButton);

		toDefaultButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				settingDefault();
			}
		});

		toAllAppSettingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				settingAllApp();
			}
		});

		// 「完了」ボタンクリックイベント
		Button completeButton = (Button) findViewById(R.id.CompleteButton);
		Button cancelButton = (Button) findViewById(R.id.CancelButton);

		// 保存ボタン処理
		completeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveData();
			}
		});

		// 戻るボタン処理
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any non-OK result returns early, so a cancelled color screen leaves weekColors as it
		// was.
		if (resultCode != RESULT_OK || data.getIntArrayExtra("colors") == null)
			return;

		int[] colors = data.getIntArrayExtra("colors");
		weekColors.clear();
		weekColors.values().clear();

		// Rebuilds the 1-based map from the 0-based array, skipping zeros; for example colors[1] =
		// 5 with all other slots 0 gives the map {2: 5}.
		for (int i = 0; i < EVENT_COLOR_ITEMS_COUNT; i++) {
			if (colors[i] != 0) {
				weekColors.put(i + 1, colors[i]);
			}
		}
	}

	/**
	 * 設定リスト表示用アイテム設定(月週日によって非表示項目が変わるため)
	 */
	private void setSettingItems() {
		// Builds the visible list from the full resource arrays and recomputes every INDEX_ field.
		// A daily view in a Japanese locale shows only rokuyo at 0 and text size at 1. Any other
		// view type outside a Japanese locale gives 0, 1, 2, rokuyo -1, and text size 3.
		List<String> prefList = new ArrayList<String>();
		List<String> prefTextList = new ArrayList<String>();

		// 設定リスト名の配列
		prefArray = getResources().getStringArray(R.array.label_viewapp_prefs);
		prefTextArray = getResources().getStringArray(
				R.array.label_viewapp_prefs_txt);

		String[] view_typeStrings = getResources().getStringArray(
				R.array.view_types);

		// The title is set only when a package was passed; if the package lookup fails,
		// view_appName stays null and the title is left unchanged.
		if (view_package != null) {
			// デザインテーマがシステムのデフォルト以外の場合はアプリ名をパッケージ情報から取得
			if (!view_package.equals(EleNotePackageUtil.getClassPackage())) {
				PackageManager pm = getPackageManager();
				try {
					ApplicationInfo ai = pm.getApplicationInfo(view_package, 0);
					view_appName = ai.loadLabel(pm).toString();
					setTitle(view_typeStrings[view_type] + " " + view_appName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				view_appName = getString(R.string.default_calendar_group_name);
				setTitle(view_typeStrings[view_type] + " " + view_appName);
			}
		}

		// Type 2 is daily in TYPES; daily views drop start week, week colors and week number.
		if (view_type != 2) {
			INDEX_START_WEEK = 0;
			prefList.add(prefArray[INDEX_START_WEEK]);
			prefTextList.add(prefTextArray[INDEX_START_WEEK]);
			INDEX_WEEK_COLOR = INDEX_START_WEEK + 1;
			prefList.add(prefArray[INDEX_WEEK_COLOR]);
			prefTextList.add(prefTextArray[INDEX_WEEK_COLOR]);
			INDEX_VISIBLE_WEEKNO = INDEX_WEEK_COLOR + 1;
			// 「何週目か表示する」
			prefList.add(prefArray[INDEX_VISIBLE_WEEKNO]);
			prefTextList.add(prefTextArray[INDEX_VISIBLE_WEEKNO]);
		} else {
			INDEX_START_WEEK = -1;
			INDEX_WEEK_COLOR = -1;
			INDEX_VISIBLE_WEEKNO = -1;
		}

		// Japanese is detected by comparing the display name of the default locale with those of
		// Locale.JAPAN and Locale.JAPANESE.
		if (Locale.getDefault().getDisplayName()
				.equals(Locale.JAPAN.getDisplayName())
				|| Locale.getDefault().getDisplayName()
						.equals(Locale.JAPANESE.getDisplayName())) {
			// For a daily view INDEX_VISIBLE_WEEKNO is -1, so rokuyo becomes position 0.
			INDEX_VISIBLE_ROKUYO = INDEX_VISIBLE_WEEKNO + 1;

			// 「六曜を表示する」
			prefList.add(prefArray[3]);
			prefTextList.add(prefTextArray[3]);
		} else {
			INDEX_VISIBLE_ROKUYO = -1;
		}

		prefList.add(prefArray[4]);
		prefTextList.add(prefTextArray[4]);

		if (INDEX_VISIBLE_ROKUYO != -1)
			INDEX_TEXT_SIZE = INDEX_VISIBLE_ROKUYO + 1;
		else
			INDEX_TEXT_SIZE = INDEX_VISIBLE_WEEKNO + 1;

		// The text size row is always added, so the list is never empty; toArray allocates a new
		// array when the list holds more than one item.
		prefArray = prefList.toArray(new String[1]);
		prefTextArray = prefTextList.toArray(new String[1]);
	}

	// 「デフォルトに設定」ボタン処理
	private void settingDefault() {
		// Stores the current values as a new ViewappSettings row with no view_id or view_type. It
		// points the per-type preference at that row's URI and deletes the previously recorded
		// default row. It then copies weekColors under the new row id.
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);

		ContentDBHelper helper = new ContentDBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues settingValues = new ContentValues();
		settingValues.put("start_week", startWeek);
		settingValues.put("text_size", textSize);
		settingValues.put("isVisibleRokuyo",
				rokuyoVisiblity);
		settingValues.put("isVisibleWeek",
				weekNumVisiblity);
		long id = db.insert("ViewappSettings",
				null, settingValues);

		//既存のdefault表示設定のデータは削除
		String uri = pref.getString("default_app_setting_uri_" + view_type,
				null);
		// The old default row is deleted through the content resolver only when its URI differs
		// from the one built for this screen's own _id, so the row being edited is kept.
		if (uri != null
				&& !uri.equals(EleNotePackageUtil
						.getViewAppSettingDefaultUri(context) + _id)) {
			ContentResolver cr = ViewAppPreferenceActivity.this
					.getContentResolver();
			cr.delete(Uri.parse(uri), null, null);
		}
		
		pref.edit()
				.putString(
						"default_app_setting_uri_" + view_type,
						EleNotePackageUtil.getViewAppSettingDefaultUri(context)
								+ id).commit();

		// Deletes color rows keyed by a negative number per type, for example -1 for monthly (0)
		// and -3 for daily (2); the new colors below are stored under the new row's id.
		db.delete(
				"WeekColors",
				"setting_id="
						+ (view_type + 1) * -1, null);
		for (Integer key : weekColors.keySet()) {
			ContentValues values = new ContentValues();
			values.put("setting_id", id);
			values.put("week", key);
			values.put("color",
					weekColors.get(key));
			db.insert("WeekColors", null, values);
		}

		db.close();

		Toast.makeText(this, getString(R.string.msg_viewappSetting_toDefault),
				Toast.LENGTH_LONG).show();
	}

	// 「全アプリの設定に適用」ボタン処理
	private void settingAllApp() {
		// Applies the current values to every CalendarViews row whose column for this type holds
		// view_package. For each view it updates the ViewappSettings row matched by view_id and
		// type name, or inserts one. It then rewrites that setting's colors.
		ContentDBHelper helper = new ContentDBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		String selection = null;
		String[] selectionArgs = null;
		if (view_type == 0) {
			selection = "monthly_view_package=?";
			selectionArgs = new String[] { String.valueOf(view_package) };
		} else if (view_type == 1) {
			selection = "weekly_view_package=?";
			selectionArgs = new String[] { String.valueOf(view_package) };
		} else if (view_type == 2) {
			selection = "daily_view_package=?";
			selectionArgs = new String[] { String.valueOf(view_package) };
		}

		// If view_type is not 0–2, selection stays null and every CalendarViews row is selected.
		Cursor viewCursor = db.query(
				"CalendarViews", null, selection,
				selectionArgs, null, null, null);
		if (viewCursor != null) {
			while (viewCursor.moveToNext()) {
				int setting_id = -1;
				// 設定値保存(INSERTまたはUPDATE)
				ContentValues values = null;
				int view_id = viewCursor
						.getInt(viewCursor
								.getColumnIndex("_id"));
				values = new ContentValues();
				values.put("start_week", startWeek);
				values.put("text_size", textSize);
				values.put("isVisibleRokuyo",
						rokuyoVisiblity);
				values.put("isVisibleWeek",
						weekNumVisiblity);

				values.put("view_id", view_id);
				values.put("view_type",
						TYPES[view_type]);

				// The update runs first; when it matches no row, a new row is inserted and its URI
				// is linked into CalendarViews, otherwise the existing id is looked up below.
				int updateNumber = db.update(
						"ViewappSettings", values,
						"view_id="
								+ view_id + " and "
								+ "view_type"
								+ "='" + TYPES[view_type] + "'", null);
				if (updateNumber == 0) {
					setting_id = (int) db.insert(
							"ViewappSettings",
							null, values);
					settingNewViewTable(setting_id, view_id);
				} else {
					// Only the first matching row's _id is read, so if several rows share this
					// view and type, the colors are written under that first id.
					Cursor dummyCursor = db.query(
							"ViewappSettings",
							null,
							"view_id="
									+ view_id + " and "
									+ "view_type"
									+ "='" + TYPES[view_type] + "'", null,
							null, null, null);
					if (dummyCursor != null) {
						if (dummyCursor.moveToNext()) {
							setting_id = dummyCursor
									.getInt(dummyCursor
											.getColumnIndex("_id"));
						}
						dummyCursor.close();
					}
				}
				// Colors are replaced, not merged: an empty weekColors map leaves the setting with
				// no color rows.
				db.delete(
						"WeekColors",
						"setting_id="
								+ setting_id, null);
				for (Integer key : weekColors.keySet()) {
					values = new ContentValues();
					values.put("setting_id",
							setting_id);
					values.put("week", key);
					values.put("color",
							weekColors.get(key));
					db.insert("WeekColors",
							null, values);
				}
			}
			viewCursor.close();
		}

		Toast.makeText(
				this,
				getString(R.string.msg_viewappSetting_toAll) + view_appName,
				Toast.LENGTH_LONG).show();
		db.close();
	}

	// 「保存」ボタン処理
	private void saveData() {
		// DB取得
		ContentDBHelper helper = new ContentDBHelper(context);
		// Updates the _id row when it is known; otherwise it inserts a row bound to currentViewId
		// and the type name and links it into CalendarViews. It then replaces the colors, returns
		// the row URI and closes the screen.
		SQLiteDatabase db = helper.getWritableDatabase();

		// 設定値保存(INSERTまたはUPDATE)
		ContentValues values = new ContentValues();
		values.put("start_week", startWeek);
		values.put("text_size", textSize);
		values.put("isVisibleRokuyo", rokuyoVisiblity);
		values.put("isVisibleWeek", weekNumVisiblity);

		if (_id != -1) {
			db.update("ViewappSettings", values,
					"_id=" + _id, null);
		} else {
			values.put("view_id",
					currentViewId);
			values.put("view_type",
					TYPES[view_type]);
			// The new id is kept in _id, so the color rows and the returned URI below use it.
			_id = (int) db.insert(
					"ViewappSettings", null,
					values);
			settingNewViewTable(_id, currentViewId);
		}
		db.delete("WeekColors",
				"setting_id=" + _id,
				null);
		for (Integer key : weekColors.keySet()) {
			values = new ContentValues();
			values.put("setting_id", _id);
			values.put("week", key);
			values.put("color",
					weekColors.get(key));
			db.insert("WeekColors", null,
					values);
		}

		// The returned "uri" has the same form as the "uri" extra read in onCreate, so reopening
		// this screen with it loads the saved row.
		settingResultValue(_id);
		db.close();
		// アクティビティ終了
		finish();
	}

	/**
	 * CalendarViewsテーブルに表示設定Uriを新規設定
	 * @param id
	 * @param view_id
	 */
	private void settingNewViewTable(int id, int view_id) {
		// A view id of -1 means no CalendarViews row exists yet, so nothing is linked; the column
		// chosen depends on view_type.
		if (view_id != -1) {
			ContentDBHelper helper = new ContentDBHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			if (view_type == 0) {
				values.put("monthly_setting_uri",
						EleNotePackageUtil.getViewAppSettingDefaultUri(context)
								+ id);
			} else if (view_type == 1) {
				values.put("weekly_setting_uri",
						EleNotePackageUtil.getViewAppSettingDefaultUri(context)
								+ id);
			} else if (view_type == 2) {
				values.put("daily_setting_uri",
						EleNotePackageUtil.getViewAppSettingDefaultUri(context)
								+ id);
			}
			db.update("CalendarViews", values,
					"_id=" + view_id,
					null);
			db.close();
		}
	}

	/**
	 * 親Activityに返却するUriを設定
	 * @param id
	 */
	private void settingResultValue(int id) {
		// The URI is the settings base URI followed by the row id, matching the keys used by
		// settingDefault and settingNewViewTable.
		Intent intent = new Intent();
		intent.putExtra("uri", EleNotePackageUtil
				.getViewAppSettingDefaultUri(context) + id);
		setResult(RESULT_OK, intent);
	}

	/**
	 * 週の始まり設定ダイアログ表示
	 */
	private void setStartWeek() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(R.string.title_startWeek);
		// startWeek is 1-based and the dialog index 0-based: startWeek 1 checks the first item,
		// and choosing the third item stores 3. The value changes only in memory until a button
		// writes it.
		builder.setSingleChoiceItems(R.array.label_startWeeks, startWeek - 1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int index) {
						startWeek = index + 1;
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog ad = builder.create();
		ad.show();
	}

	private void setTextSize() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.title_textSize);
		// Uses an offset of 8: textSize 10 checks index 2, and choosing index 0 stores 8.
		builder.setSingleChoiceItems(R.array.label_textSizes, textSize - 8,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int index) {
						textSize = index + 8;
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * Renders each row of prefArray with its title and description; only the week-number and
	 * rokuyo rows show a checkbox, and every other row shows an icon instead.
	 */
	public class ViewAppPrefAdapter extends ArrayAdapter<String> {
		LayoutInflater inflater;
		Context context;
		OnRokuyoCheckedChangeListener rokuyoListener = new OnRokuyoCheckedChangeListener();
		OnWeekNoCheckedChangeListener weekListener = new OnWeekNoCheckedChangeListener();

		public ViewAppPrefAdapter(Context context) {
			// The item count comes from prefArray as it stands when the adapter is built, after
			// setSettingItems.
			super(context, 0, prefArray);
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A new row is inflated only when no recycled view is given; if the layout lacks the
			// check view, a CheckBox with that id is added so the lookups below find one.
			if (view == null) {
				view = inflater.inflate(R.layout.viewapp_setting_listitem, null);
				CheckBox chkbox = (CheckBox) view.findViewById(R.id.check);
				if (chkbox == null) {
					chkbox = new CheckBox(context);
					chkbox.setId(R.id.check);
					((ViewGroup) view).addView(chkbox);
				}
			}

			TextView title = (TextView) view.findViewById(R.id.title);
			TextView overview = (TextView) view.findViewById(R.id.overview);

			title.setText(prefArray[position]);
			overview.setText(prefTextArray[position]);

			final CheckBox chkbox = (CheckBox) view.findViewById(R.id.check);
			chkbox.setVisibility(View.VISIBLE);
			ImageView prefIcon = (ImageView) view.findViewById(R.id.prefIcon);
			// Recycled rows keep old state, so each call sets the checked value, the listener and
			// the visibility of both the checkbox and the icon again.
			if (INDEX_VISIBLE_WEEKNO == position) {
				chkbox.setChecked(weekNumVisiblity);
				chkbox.setOnCheckedChangeListener(weekListener);
				prefIcon.setVisibility(View.GONE);
			} else if (INDEX_VISIBLE_ROKUYO == position) {
				chkbox.setChecked(rokuyoVisiblity);
				chkbox.setOnCheckedChangeListener(rokuyoListener);
				prefIcon.setVisibility(View.GONE);
			} else {
				chkbox.setVisibility(View.GONE);
				prefIcon.setVisibility(View.VISIBLE);
			}
			return view;
		}
	}

	public class OnRokuyoCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Changes only the field; it reaches the database when save, set-as-default or
			// apply-to-all runs.
			rokuyoVisiblity = isChecked;
		}
	}

	public class OnWeekNoCheckedChangeListener implements
			CompoundButton.OnCheckedChangeListener {
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Changes only the field; it reaches the database when save, set-as-default or
			// apply-to-all runs.
			weekNumVisiblity = isChecked;
		}
	}
}
