package jp.co.velbemex.android.elenote.calendar.util;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.DailyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.WeeklyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.adapter.PackageAdapter;
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.AnimationHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LayoutParams;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.OnFlipListener;
import jp.co.velbemex.android.elenote.util.ViewFlipper;

/**
 * カレンダー画面(ActivityGroup)のデザイン(カレンダービュー)を管理するクラス.
 *
 * A design is one row of the CalendarViews table for the current "save_location". Its view
 * package for this host (monthly, weekly or daily) decides how the page is built: a package
 * under "<pkg>.calendarview" is a calendar view with its own activity, started by changeView;
 * any other package is a refill whose resources are read by name, shown by starting the host
 * activity class again with isDesignView=true (changeRefill). Either child runs in the host's
 * LocalActivityManager under the key "flipperHash:viewId" and its decor view is put into the
 * view-change flipper. Vertical swipes on that flipper step through the designs.
 */
public class DesignManager implements OnFlipListener {

	/** ログ出力用のタグ */
	private static final String TAG = DesignManager.class.getSimpleName();

	/** 現在使用されているviewのキー. */
	private static final String CURRENT_CALENDAR_VIEW = "current_calendar_view";

	/** 現在使用されているviewのパッケージ名. */
	private static final String CURRENT_CALENDAR_VIEW_PACKAGE = "current_calendar_view_package";

	/** アプリ内のカスタムカレンダービューのパッケージ */
	private static final String CUSTOM_VIEW_PACKAGE = EleNotePackageUtil.getClassPackage() + ".calendarview.custom";

	/** カレンダービュー(画面を持つデザイン)のパッケージ名に含まれる文字列 */
	private static final String CALENDAR_VIEW_PACKAGE = EleNotePackageUtil.getClassPackage() + ".calendarview";

	/** リフィル(リソースだけのデザイン)のパッケージ名に含まれる文字列 */
	private static final String REFILL_PACKAGE = EleNotePackageUtil.getClassPackage() + ".design";

	/** 表示形式(0:月, 1:週, 2:日)ごとのCalendarViewsのパッケージ列 */
	private static final String[] VIEW_PACKAGE_COLUMNS = {"monthly_view_package", "weekly_view_package", "daily_view_package"};

	/** 表示形式(0:月, 1:週, 2:日)ごとのカレンダービューのActivity名 */
	private static final String[] VIEW_ACTIVITIES = {"MonthlyCalendarActivity", "WeeklyCalendarActivity", "DailyCalendarActivity"};

	/** ホストのActivity(ActivityGroup) */
	private final Context context;

	/** 表示形式(0:月, 1:週, 2:日) ViewAppSettingDataと同じ値 */
	private final int viewType;

	/** 選択できるデザインの一覧 */
	private final List<DesignData> designList = new ArrayList<DesignData>();

	/** 現在のデザイン */
	private DesignData currentData;

	/** デザインのリソースを持つコンテキスト */
	private Context designContext;

	/** デザインのインフレータ */
	private LayoutInflater designInflater;

	/** デザインを切り替えるフリッパー */
	private ViewFlipper viewChangeFlipper;

	/** デザイン切替えのアニメーション */
	private AnimationHelper animHelper;

	/** 表示中の日付 */
	private Calendar nowCal;

	/** ホストのウィンドウ */
	private Window window;

	/** 子Activityへ再描画を伝えるかどうか(refreshViewの間だけtrue) */
	private boolean refresh = false;

	/** フリッパーに入れた子ActivityのView(キー:"flipperHash:viewId") */
	private final Map<String, View> childViews = new HashMap<String, View>();

	/**
	 * コンストラクタ.
	 * @param context ホストのActivity
	 */
	public DesignManager(final Context context) {
		this.context = context;
		// The host class gives the view type; any other context is treated as monthly.
		if (context instanceof WeeklyCalendarActivity) {
			viewType = 1;
		} else if (context instanceof DailyCalendarActivity) {
			viewType = 2;
		} else {
			viewType = 0;
		}
		init();
	}

	/**
	 * プリファレンスとDBから現在のデザインを読み直す.
	 * The current design is the row named by "current_calendar_view", or the first row of the
	 * current save_location; its id and package are written back to the preferences.
	 */
	public void init() {
		SharedPreferences pref = EleNotePackageUtil.getEleNotePreference(context);
		String saveLocation = pref.getString("save_location", "google");
		int currentId = pref.getInt(CURRENT_CALENDAR_VIEW, -1);

		designList.clear();
		ContentDBHelper helper = new ContentDBHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("CalendarViews", null, "save_location=?", new String[] {saveLocation},
				null, null, "_id asc");
		if (cursor != null) {
			int todoIndex = cursor.getColumnIndex("isVisibleTodo");
			while (cursor.moveToNext()) {
				DesignData data = new DesignData(cursor.getInt(cursor.getColumnIndex("_id")),
						cursor.getString(cursor.getColumnIndex("calendar_name")), saveLocation,
						cursor.getString(cursor.getColumnIndex(VIEW_PACKAGE_COLUMNS[viewType])),
						todoIndex == -1 || cursor.getInt(todoIndex) == 1);
				designList.add(data);
			}
			cursor.close();
		}
		db.close();

		DesignData data = null;
		for (DesignData design : designList) {
			if (design.getId() == currentId) {
				data = design;
			}
		}
		if (data == null && designList.size() > 0) {
			data = designList.get(0);
		}
		if (data == null) {
			// No view row at all for this save_location: the custom calendar view without groups.
			data = new DesignData(0, "", saveLocation, CUSTOM_VIEW_PACKAGE, true);
		}
		setCurrentData(data);
	}

	/**
	 * 現在のデザインを読み込み、そのデータを返す.
	 * @return 現在のデザイン
	 */
	public DesignData getCurrentDesign() {
		loadDesignContext();
		return currentData;
	}

	/**
	 * @return 現在のデザイン
	 */
	public DesignData getCurrentData() {
		return currentData;
	}

	/**
	 * @return デザインの数
	 */
	public int getDesignCount() {
		return designList.size();
	}

	/**
	 * @return デザインのリソースを持つコンテキスト
	 */
	public Context getDesignContext() {
		return designContext;
	}

	/**
	 * @return デザインのインフレータ
	 */
	public LayoutInflater getDesignInflater() {
		return designInflater;
	}

	/**
	 * @return デザイン切替えのアニメーション
	 */
	public AnimationHelper getAnimHelper() {
		return animHelper;
	}

	/**
	 * @return デザインを切り替えるフリッパー
	 */
	public ViewFlipper getViewChangeFlipper() {
		return viewChangeFlipper;
	}

	/**
	 * デザインを切り替えるフリッパーを設定する.
	 * @param flipper フリッパー
	 * @param helper アニメーション
	 */
	public void setChangeViewFlipper(final ViewFlipper flipper, final AnimationHelper helper) {
		viewChangeFlipper = flipper;
		animHelper = helper;
		childViews.clear();
	}

	/**
	 * @param cal 表示中の日付
	 */
	public void setNowCal(final Calendar cal) {
		nowCal = cal;
	}

	/**
	 * @return 表示中の日付
	 */
	public Calendar getNowCal() {
		return nowCal;
	}

	/**
	 * カレンダービューのデザインを表示する.
	 * @param id CalendarViewsの_id
	 * @param anim アニメーションするかどうか
	 */
	public void changeView(final int id, final boolean anim) {
		changeView(id, 1, anim);
	}

	/**
	 * カレンダービューの子Activityをフリッパーへ入れる.
	 * @param id CalendarViewsの_id
	 * @param direction 1:上へ(次), -1:下へ(前), 0:その場
	 * @param anim アニメーションするかどうか
	 */
	private void changeView(final int id, final int direction, final boolean anim) {
		selectDesign(id);
		String viewPackage = currentData.getPackageName();
		// The custom view lives in this app; other calendar views are their own packages.
		String componentPackage = viewPackage;
		if (viewPackage.startsWith(CUSTOM_VIEW_PACKAGE)) {
			componentPackage = context.getPackageName();
		}
		Intent intent = new Intent();
		intent.setClassName(componentPackage, viewPackage + "." + VIEW_ACTIVITIES[viewType]);
		intent.putExtra("viewId", currentData.getId());
		startChild(intent, direction, anim);
	}

	/**
	 * リフィルのデザインを表示する. The host activity class is started as the child with
	 * isDesignView=true; it builds its pages from the design context.
	 * @param designId CalendarViewsの_id
	 * @param direction 1:上へ(次), -1:下へ(前), 0:その場
	 * @param anim アニメーションするかどうか
	 */
	public void changeRefill(final String designId, final int direction, final boolean anim) {
		selectDesign(Integer.parseInt(designId));
		Intent intent = new Intent(context, context.getClass());
		intent.putExtra("isDesignView", true);
		startChild(intent, direction, anim);
	}

	/**
	 * 現在のデザインを表示し直す. The design is read again first, so a view chosen or edited
	 * in the settings is shown, and the child is told to refresh.
	 */
	public void refreshView() {
		init();
		refresh = true;
		showDesign(currentData, 0, false);
		refresh = false;
	}

	/**
	 * デザインの選択ダイアログを表示する.
	 */
	public void showDesignChangeDialog() {
		if (designList.isEmpty()) {
			return;
		}
		String[] names = new String[designList.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = designList.get(i).name;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.select_view_title);
		builder.setSingleChoiceItems(names, designList.indexOf(currentData), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				DesignData selected = designList.get(which);
				if (selected != currentData) {
					showDesign(selected, 0, false);
				}
			}
		});
		builder.show();
	}

	/**
	 * 表示形式のデザイン(パッケージ)を選ぶダイアログを表示する. The label of the chosen design goes
	 * into nameEdit's text and its package into nameEdit's tag; the design's default setting URI
	 * (default preference "default_app_setting_uri_<type-1>") goes into settingBtn's tag.
	 * @param context コンテキスト
	 * @param viewType 1:月, 2:週, 3:日
	 * @param nameEdit デザイン名の表示先
	 * @param settingBtn 設定ボタン
	 */
	public static void showDesignChangeDialog(final Context context, final int viewType,
			final EditText nameEdit, final ImageButton settingBtn) {
		final PackageManager pm = context.getPackageManager();
		final List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();

		// This app's own design, then the custom calendar view, then installed designs.
		ApplicationInfo own = new ApplicationInfo();
		own.packageName = EleNotePackageUtil.getClassPackage();
		appList.add(own);
		ApplicationInfo custom = new ApplicationInfo();
		custom.packageName = CUSTOM_VIEW_PACKAGE;
		custom.metaData = new Bundle();
		custom.metaData.putString("refill_name", context.getString(R.string.custom_refill_name));
		appList.add(custom);
		for (ApplicationInfo info : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
			if (info.packageName.indexOf(REFILL_PACKAGE) != -1
					|| info.packageName.indexOf(CALENDAR_VIEW_PACKAGE) != -1) {
				appList.add(info);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.select_design);
		PackageAdapter adapter = new PackageAdapter(context, R.layout.simple_list_item_1, appList);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ApplicationInfo info = appList.get(which);
				// Same label rules as PackageAdapter.
				String label;
				if (info.packageName.equals(EleNotePackageUtil.getClassPackage())) {
					label = context.getString(R.string.default_calendar_group_name);
				} else if (info.metaData != null && info.metaData.getString("refill_name") != null) {
					label = info.metaData.getString("refill_name");
				} else {
					label = info.loadLabel(pm).toString();
				}
				nameEdit.setText(label);
				nameEdit.setTag(info.packageName);

				Context selectContext = context;
				try {
					if (!info.packageName.equals(context.getPackageName())) {
						selectContext = context.createPackageContext(info.packageName, 0);
					}
				} catch (PackageManager.NameNotFoundException e) {
					// Not a package of its own (the custom view): this app's defaults are used.
				}
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(selectContext);
				settingBtn.setTag(pref.getString("default_app_setting_uri_" + (viewType - 1), null));
			}
		});
		builder.create().show();
	}

	/**
	 * 下に動かされた時：前のデザインへ.
	 * @see jp.co.velbemex.android.elenote.util.OnFlipListener#onDownFlip()
	 */
	@Override
	public boolean onDownFlip() {
		return moveDesign(-1);
	}

	/**
	 * 上に動かされた時：次のデザインへ.
	 * @see jp.co.velbemex.android.elenote.util.OnFlipListener#onUpFlip()
	 */
	@Override
	public boolean onUpFlip() {
		return moveDesign(1);
	}

	/**
	 * Designs change only vertically; horizontal flips belong to the pages.
	 * @see jp.co.velbemex.android.elenote.util.OnFlipListener#onNextFlip()
	 */
	@Override
	public boolean onNextFlip() {
		return false;
	}

	/**
	 * @see jp.co.velbemex.android.elenote.util.OnFlipListener#onPreviewFlip()
	 */
	@Override
	public boolean onPreviewFlip() {
		return false;
	}

	/**
	 * デザイン切替えのアニメーション後：前のデザインを片付ける.
	 * @see jp.co.velbemex.android.elenote.util.OnFlipListener#onAnimationEnd()
	 */
	@Override
	public void onAnimationEnd() {
		if (viewChangeFlipper != null) {
			// Posted, because the animation ends while the flipper is drawing its children.
			viewChangeFlipper.post(new Runnable() {
				@Override
				public void run() {
					removeOldViews();
				}
			});
		}
	}

	/**
	 * 前後のデザインへ移動する. The flipper is already switched here, so false is returned and
	 * AnimationHelper does not flip it again.
	 * @param direction 1:次, -1:前
	 * @return false
	 */
	private boolean moveDesign(final int direction) {
		if (designList.size() <= 1) {
			return false;
		}
		int index = designList.indexOf(currentData) + direction;
		if (index < 0) {
			index = designList.size() - 1;
		} else if (index >= designList.size()) {
			index = 0;
		}
		showDesign(designList.get(index), direction, true);
		return false;
	}

	/**
	 * デザインの種類に合わせて表示する.
	 */
	private void showDesign(final DesignData data, final int direction, final boolean anim) {
		if (data.isCalendarView()) {
			changeView(data.getId(), direction, anim);
		} else {
			changeRefill("" + data.getId(), direction, anim);
		}
	}

	/**
	 * idのデザインを現在のデザインにする(見つからなければそのまま).
	 */
	private void selectDesign(final int id) {
		if (currentData != null && currentData.getId() == id) {
			return;
		}
		for (DesignData data : designList) {
			if (data.getId() == id) {
				setCurrentData(data);
				return;
			}
		}
	}

	/**
	 * 現在のデザインを設定し、プリファレンスへ保存する.
	 */
	private void setCurrentData(final DesignData data) {
		currentData = data;
		SharedPreferences.Editor edit = EleNotePackageUtil.getEleNotePreference(context).edit();
		edit.putInt(CURRENT_CALENDAR_VIEW, data.getId());
		edit.putString(CURRENT_CALENDAR_VIEW_PACKAGE, data.getPackageName());
		edit.commit();
		loadDesignContext();
		LogWriter.d(TAG, "current design id=" + data.getId() + " package=" + data.getPackageName());
	}

	/**
	 * デザインのコンテキストとインフレータを用意する. A refill package that is installed gives its
	 * own resources; otherwise this app's resources are the design.
	 */
	private void loadDesignContext() {
		designContext = context;
		String pkg = currentData.getPackageName();
		if (!currentData.isCalendarView() && pkg != null && !pkg.equals(context.getPackageName())
				&& !pkg.equals(EleNotePackageUtil.getClassPackage())) {
			try {
				designContext = context.createPackageContext(pkg, 0);
			} catch (PackageManager.NameNotFoundException e) {
				LogWriter.d(TAG, "design not installed package=" + pkg);
			}
		}
		designInflater = LayoutInflater.from(designContext);
	}

	/**
	 * 子Activityを起動し、そのViewをフリッパーに表示する.
	 * @param intent 起動するActivity
	 * @param direction 1:上へ(次), -1:下へ(前), 0:その場
	 * @param anim アニメーションするかどうか
	 */
	private void startChild(final Intent intent, final int direction, final boolean anim) {
		if (viewChangeFlipper == null || !(context instanceof ActivityGroup)) {
			return;
		}
		intent.putExtra("selectDate", nowCal != null ? nowCal.getTimeInMillis() : 0L);
		intent.putExtra("refresh", refresh);
		// CLEAR_TOP makes LocalActivityManager build a child already under this key again, so
		// the new date and refresh extras are read.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		String key = viewChangeFlipper.hashCode() + ":" + currentData.getId();
		LocalActivityManager manager = ((ActivityGroup) context).getLocalActivityManager();

		View oldView = childViews.remove(key);
		if (oldView != null) {
			viewChangeFlipper.removeView(oldView);
		}
		Window childWindow = manager.startActivity(key, intent);
		if (childWindow == null) {
			LogWriter.d(TAG, "child not started key=" + key);
			return;
		}
		View decor = childWindow.getDecorView();
		if (decor.getParent() != null) {
			((ViewGroup) decor.getParent()).removeView(decor);
		}
		childViews.put(key, decor);

		if (anim && animHelper != null && viewChangeFlipper.getChildCount() > 0) {
			if (direction < 0) {
				viewChangeFlipper.setInAnimation(animHelper.inFromTop);
				viewChangeFlipper.setOutAnimation(animHelper.outToBottom);
			} else {
				viewChangeFlipper.setInAnimation(animHelper.inFromBottom);
				viewChangeFlipper.setOutAnimation(animHelper.outToTop);
			}
			viewChangeFlipper.addView(decor, LayoutParams.F_F_PARAMS);
			viewChangeFlipper.setDisplayedChild(viewChangeFlipper.indexOfChild(decor));
			// The previous design stays until onAnimationEnd removes it.
		} else {
			viewChangeFlipper.setInAnimation(null);
			viewChangeFlipper.setOutAnimation(null);
			viewChangeFlipper.addView(decor, LayoutParams.F_F_PARAMS);
			viewChangeFlipper.setDisplayedChild(viewChangeFlipper.indexOfChild(decor));
			removeOldViews();
		}
	}

	/**
	 * 表示中以外のViewをフリッパーから外し、その子Activityを終了する.
	 */
	private void removeOldViews() {
		if (viewChangeFlipper == null || !(context instanceof ActivityGroup)) {
			return;
		}
		View current = viewChangeFlipper.getCurrentView();
		for (int i = viewChangeFlipper.getChildCount() - 1; i >= 0; i--) {
			if (viewChangeFlipper.getChildAt(i) != current) {
				viewChangeFlipper.removeViewAt(i);
			}
		}
		LocalActivityManager manager = ((ActivityGroup) context).getLocalActivityManager();
		Iterator<Map.Entry<String, View>> it = childViews.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, View> entry = it.next();
			if (entry.getValue() != current) {
				manager.destroyActivity(entry.getKey(), true);
				it.remove();
			}
		}
	}

	/**
	 * デザイン(CalendarViewsの1行)のデータ.
	 */
	public class DesignData {
		/** CalendarViewsの_id */
		private final int id;
		/** ビュー名 */
		private final String name;
		/** 保存先(local/google) */
		private final String saveLocation;
		/** この表示形式のビューのパッケージ */
		private final String packageName;
		/** ToDoを表示するかどうか */
		private final boolean visibleTodo;
		/** 表示設定(読込後に保持) */
		private ViewAppSettingData settingData;
		/** 表示するカレンダーグループ(読込後に保持) */
		private List<CalendarGroup> groupList;

		DesignData(final int id, final String name, final String saveLocation,
				final String packageName, final boolean visibleTodo) {
			this.id = id;
			this.name = name;
			this.saveLocation = saveLocation;
			this.packageName = packageName;
			this.visibleTodo = visibleTodo;
		}

		public int getId() {
			return id;
		}

		public String getPackageName() {
			return packageName;
		}

		/**
		 * @return true:カレンダービュー(独自の画面を持つ) false:リフィル
		 */
		public boolean isCalendarView() {
			return packageName != null && packageName.indexOf(CALENDAR_VIEW_PACKAGE) != -1;
		}

		public boolean isVisibleTodo() {
			return visibleTodo;
		}

		/**
		 * @return この表示形式の表示設定
		 */
		public ViewAppSettingData getSettingData() {
			if (settingData == null) {
				settingData = new ViewAppSettingData(context, id, viewType);
			}
			return settingData;
		}

		/**
		 * @return このビューに結びついたカレンダーグループ
		 */
		public List<CalendarGroup> getGroupList() {
			if (groupList == null) {
				groupList = readGroupList();
			}
			return groupList;
		}

		/**
		 * ホストのウィンドウを設定する. Design images are drawn in 32-bit colour.
		 * @param hostWindow ホストのウィンドウ
		 */
		public void setWindow(final Window hostWindow) {
			window = hostWindow;
			window.setFormat(PixelFormat.RGBA_8888);
		}

		/**
		 * CalendarsWithViewから、このビューのカレンダーと書込み権限を読む.
		 */
		private List<CalendarGroup> readGroupList() {
			List<CalendarGroup> list = new ArrayList<CalendarGroup>();
			Map<Integer, Integer> levels = new HashMap<Integer, Integer>();
			ContentDBHelper helper = new ContentDBHelper(context);
			SQLiteDatabase db = helper.getReadableDatabase();
			List<Integer> ids = new ArrayList<Integer>();
			Cursor cursor = db.query("CalendarsWithView", new String[] {"calendar_id"},
					"view_id=" + id + " and save_location=?", new String[] {saveLocation},
					null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ids.add(cursor.getInt(0));
				}
				cursor.close();
			}

			// Access levels: local groups are in Calendars of this DB, google ones in the
			// platform calendar provider.
			String accessColumn = new ColumnNameManager(context).getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING;
			if (saveLocation.equals("local")) {
				cursor = db.query("Calendars", new String[] {"_id", "access_level"},
						null, null, null, null, null);
			} else {
				Uri uri = Uri.parse(Build.VERSION.SDK_INT < 8 ? "content://calendar/calendars"
						: "content://com.android.calendar/calendars");
				ContentResolver cr = context.getContentResolver();
				try {
					cursor = cr.query(uri, new String[] {"_id", accessColumn}, null, null, null);
				} catch (SecurityException e) {
					cursor = null;
				}
			}
			if (cursor != null) {
				while (cursor.moveToNext()) {
					levels.put(cursor.getInt(0), cursor.getInt(1));
				}
				cursor.close();
			}
			db.close();

			for (Integer calendarId : ids) {
				Integer level = levels.get(calendarId);
				list.add(new CalendarGroup(calendarId, level != null ? level : 0));
			}
			return list;
		}
	}

	/**
	 * ビューに結びついたカレンダーグループ.
	 */
	public static class CalendarGroup {
		/** カレンダーの_id */
		private final int id;
		/** アクセスレベル(600以上で書込み可) */
		private final int access_level;

		CalendarGroup(final int id, final int access_level) {
			this.id = id;
			this.access_level = access_level;
		}

		public int getId() {
			return id;
		}

		public int getAccess_level() {
			return access_level;
		}
	}
}
