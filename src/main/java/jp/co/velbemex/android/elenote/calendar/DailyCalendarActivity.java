/*
 * Shows one day of calendar entries per page and lets the user swipe between days, open, edit,
 * link or paste entries, and switch to other views. The "isDesignView" extra picks one of two
 * modes. Hosted, it sits inside a parent activity, builds its own day flipper and reports results
 * through getParent(). As the root screen, it owns the design-switch flipper and leaves page
 * building to DesignManager. Each day page comes from createView and is tagged with its Calendar;
 * onNextFlip, onPreviewFlip and moveToDay read those tags and point the shared currentView and
 * dailyList fields at the page in view. Results from child screens reach onActivityResult, which
 * edits the adapter's list in place, reloads changed rows through currentView and drops off-screen
 * pages so they are rebuilt with fresh data.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.EleNoteApplication;
import jp.co.velbemex.android.elenote.InformationListDialog;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.VersionInfoActivity;
import jp.co.velbemex.android.elenote.calendar.adapter.AppListAdapter;
import jp.co.velbemex.android.elenote.calendar.adapter.DailyCalendarAdapter;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.util.CalendarReceiver;
import jp.co.velbemex.android.elenote.calendar.util.DesignManager;
import jp.co.velbemex.android.elenote.calendar.util.ViewChangedReceiver;
import jp.co.velbemex.android.elenote.calendar.view.DailyCalendarView;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.BillingUtil;
import jp.co.velbemex.android.elenote.contents.database.TodoDAO;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.AnimationHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LayoutParams;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.OnFlipListener;
import jp.co.velbemex.android.elenote.util.ResultValueManager;
import jp.co.velbemex.android.elenote.util.ViewFlipper;

/**
 * 日ビュー専用のActivity
 */
public class DailyCalendarActivity extends ActivityGroup implements
		OnFlipListener {
	
	/** UTC タイムゾーン */
	private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

	/** ログ出力用タグ */
	private static final String TAG = DailyCalendarActivity.class
			.getSimpleName();
	/**
	 * Root-level flipper and animation helper that switch between designs. Only the root path of
	 * onCreate assigns them, and onActivityResult re-reads them from designManager, so the code
	 * null-checks viewChangeFlipper wherever the hosted mode can reach it.
	 */
	private AnimationHelper viewChangeAnimHelper;
	private ViewFlipper viewChangeFlipper;
	/**
	 * Flipper holding the day pages, each tagged with its Calendar, and the helper that animates
	 * swipes between them; this activity is the helper's flip listener, so its OnFlipListener
	 * methods run on each swipe.
	 */
	private AnimationHelper dayChangeAnimHelper;
	private ViewFlipper dayChangeFlipper;
	private LayoutInflater inflater;
	/**
	 * Always this activity; several listeners cast it back to Activity to start screens or finish.
	 */
	private Context context;
	private EleNoteApplication app;
	/**
	 * Context of the current design package. Page layouts and view ids are looked up by name in
	 * its resources, not through R, so it must be set again whenever the design is reloaded, as
	 * createView and the sync reset do.
	 */
	private Context resourceContext;
	private DesignManager designManager;
	private ColumnNameManager columnNameManager;
	
	/**
	 * Calendar view of the page being shown. createView and both flip methods reassign it, and
	 * result handling reloads edited rows through it, so it must point at the displayed page
	 * before any updateData or updateTodoData call.
	 */
	private DailyCalendarView currentView;
	/**
	 * True only when started as the root screen; it decides analytics reporting, which receiver
	 * onResume and onPause handle, and ad handling.
	 */
	private boolean isMainView = false;
	private ViewChangedReceiver viewChangedReceiver;
	/**
	 * List of the displayed page; setEventListener and both flip methods reassign it together with
	 * currentView.
	 */
	private ListView dailyList;
	private InformationClipboard infoClipboard;
	private DailyCalendarAdapter adapter;
	
	final private int todoIntent = 15;
	final private int APPINTENT = 10;
	
	private boolean executeFlg = true;
	private boolean termFlg = true;
	private SharedPreferences pref;	
	private SharedPreferences preference;
	
	final private ResultValueManager retValueManager = new ResultValueManager();
	private String[] resultIds;
	private String[] resultMethods;
	/**
	 * Set once a returned result carries isSync, and then echoed back in the result Intent given
	 * to the parent.
	 */
	private boolean isSync = false;
	
	/**
	 * Start is reported to analytics only when this is the root screen.
	 */
	protected void onStart() {
		super.onStart();
		if (isMainView) {
			AnalyzeUtil.reportActivityStart(this);
		}
	}
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Picks the first day to show, chooses hosted or root mode and builds the first page.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/** コラムの名前を管理用クラスのインスタンス生成*/
		columnNameManager = new ColumnNameManager(this);
		
		// 初期値設定
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Window features must be requested before setContentView, so both requests come before
		// the layout choice below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent i = getIntent(); // インテントを取得
		// Read here, but used only in hosted mode, where it asks the parent to refresh.
		boolean isRefresh = i.getBooleanExtra("refresh", false);

		context = this;
		infoClipboard = new InformationClipboard(context);

		// カスタムAppの取得
		app = (EleNoteApplication) getApplication();

		pref = EleNotePackageUtil.getEleNotePreference(context);

		// カレンダーのクラスを取得し、初期値を現在日付に設定
		Calendar cal = Calendar.getInstance();		
		// Shifts the current instant by the zone's raw and DST offsets and then relabels the calendar as
		// UTC, so its UTC fields read the local wall-clock time. At UTC+9 with no DST, local 10:00
		// is 01:00 UTC; adding nine hours gives an instant that UTC shows as 10:00. This matches
		// the UTC calendars the flip methods build.
		cal.setTimeInMillis(cal.getTimeInMillis() + cal.getTimeZone().getRawOffset() + cal.get(Calendar.DST_OFFSET));
		cal.setTimeZone(UTC_TIMEZONE);
		preference = PreferenceManager.getDefaultSharedPreferences(context);

		executeFlg = preference.getBoolean("show_execute", true);
		termFlg = preference.getBoolean("show_term", true);

		if (i != null) {
			// 日付指定があれば
			long tt = i.getLongExtra("selectDate", 0);
			// Zero means no "selectDate" extra was given, so today is kept.
			if (tt != 0l) {
				// 現在日付を指定日付で書き換え
				cal.setTimeInMillis(tt);
			}
			
			// Saved state is applied after the extra, so a restored "currentCal" wins over
			// "selectDate"; a zero value counts as absent.
			if (savedInstanceState != null) {
				long befTime =savedInstanceState.getLong("currentCal");
				if (befTime != 0) {
					// 現在日付を指定日付で書き換え
					cal.setTimeInMillis(befTime);
				}
			}
		}
		// 単独Viewとして起動された場合

		if (i != null && i.getBooleanExtra("isDesignView", false)) {
			// Hosted mode takes the design from the shared manager. When "refresh" was requested,
			// the parent receives RESULT_OK at once with a result Intent built by retValueManager.
			retValueManager.setRefresh(isRefresh);
			designManager = app.getDesignManager(this);
			designManager.getCurrentDesign();
			resourceContext = designManager.getDesignContext();
			setContentView(R.layout.monthly_desined_mainlayout);
			viewChangeAnimHelper = designManager.getAnimHelper();
			if (isRefresh) {
				Intent retData = new Intent();
				retValueManager.setResultIntent(retData);
				getParent().setResult(Activity.RESULT_OK, retData);
			}
		} else {
			// ルートからの直接起動
			isMainView = true;
			// Root mode gets the manager with the flag set to true and stores it in the
			// application so other screens use the same instance.
			designManager = app.getDesignManager(this, true);
			app.setDesignManager(designManager);
			resourceContext = designManager.getDesignContext();
			designManager.getCurrentData().setWindow(getWindow());
			// Premium users get the layout without the ad area; either layout must provide the
			// viewChangeFlipper id looked up next.
			if (BillingUtil.isPremiumUser(DailyCalendarActivity.this)) {
				setContentView(R.layout.calendar_non_ad_mainlayout);
			} else {
				setContentView(R.layout.monthly_mainlayout);
			}
			// デザインチェンジViewとしても利用する
			viewChangeFlipper = (ViewFlipper) findViewById(R.id.viewChangeFlipper);
			// The helper's listener is designManager, so swipes on the root flipper change designs
			// rather than days.
			viewChangeAnimHelper = new AnimationHelper(viewChangeFlipper, 2);
			designManager.setChangeViewFlipper(viewChangeFlipper,
					viewChangeAnimHelper);
			viewChangeAnimHelper.setFlipListener(designManager);
			// Touches on the root flipper go straight to the helper, and its return value decides
			// whether the event is consumed.
			viewChangeFlipper.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean ret = viewChangeAnimHelper.flipWithAnimation(
							viewChangeFlipper.getCurrentView(), event, context);
					return ret;
				}
			});
			// ルートはただ一つなのでアプリ内に保持
			app.setRootAnimHelper(viewChangeAnimHelper);
			app.setRootViewFlipper(viewChangeFlipper);
			if (designManager.getCurrentData().isCalendarView()) {
				// For calendar-view designs, the month flipper is tagged with the design id as a
				// string.
				dayChangeFlipper = (ViewFlipper) findViewById(R.id.monthChangeFlipper);
				dayChangeFlipper.setTag(""+designManager.getCurrentData().getId());
			}
		}
		// Stores the chosen day as designManager's current day; onContentChanged later reads it
		// back to return to that day.
		designManager.setNowCal(cal);
		// Calendar-view designs are loaded by designManager.changeView. Other designs take the
		// refill path: root mode calls changeRefill with index 0, and hosted mode builds the day
		// flipper itself below.
		if (designManager.getCurrentData().isCalendarView()) {
			viewChangeFlipper.removeAllViews();
			designManager.changeView(designManager.getCurrentData().getId(),
					false);
		} else {
			if (i.getBooleanExtra("isDesignView", false) == false) {
				viewChangeFlipper.removeAllViews();
				designManager.changeRefill(
						"" + designManager.getCurrentData().getId(), 0, false);
			} else {
				// まず回転の可否をチェック
				int current = 1;
				// The design package may define an integer "orientation". When it is missing the
				// identifier is 0 and the value stays 1; otherwise the resource value plus one is
				// passed to setRequestedOrientation.
				int rid = designManager.getDesignContext().getResources().getIdentifier(
						"orientation", "integer",
						designManager.getDesignContext().getPackageName());
				if (rid != 0)
					current = ((designManager.getDesignContext().getResources().getInteger(
									rid)) + 1);
				setRequestedOrientation(current);
				// デザインリフィルViewの場合はフリッパーだけ自分で作って直接読込
				dayChangeFlipper = (ViewFlipper) findViewById(R.id.monthChangeFlipper);
				// Day swipes use a helper built with argument 1 and this activity as flip
				// listener; the first page is built with readCal true and becomes the flipper's
				// only child.
				dayChangeAnimHelper = new AnimationHelper(dayChangeFlipper, 1);
				dayChangeAnimHelper.setFlipListener(this);
				dayChangeFlipper.addView(createView(cal, true));
			}
		}
	}

	/**
	 * Wires the list and the add button found in a page's footer. createView calls it for every
	 * page it builds, so each page's list gets its own listeners, and dailyList ends up pointing
	 * at the last page built until a flip reassigns it.
	 */
	private void setEventListener(ViewGroup currentInflatedView) {
		Resources rs = resourceContext.getResources();
		// Ids are resolved by name in the design package because the footer is inflated from
		// design resources.
		int calendarListId = rs.getIdentifier("calendarList",
				"id", resourceContext.getPackageName());
		dailyList = (ListView) currentInflatedView.findViewById(
				calendarListId);
		// ListViewのスワイプ操作用
		dailyList.setOnTouchListener(new View.OnTouchListener() {
			// Swipe detection shares the static AnimationHelper.TouchStatus with other touch
			// handlers: status 1 means a press on the list is being tracked from the stored raw
			// coordinates.
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret=false;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (AnimationHelper.TouchStatus.status == 1) {
						// Movement is measured from the DOWN point. Under 120 pixels on both axes
						// counts as a tap: the status is reset and false is returned so the list
						// still gets its click. A 50-pixel drag is a tap; a 200-pixel horizontal
						// drag goes to the day helper to flip.
						int x = (int) event.getRawX() - AnimationHelper.TouchStatus.x;
						int y = (int) event.getRawY() - AnimationHelper.TouchStatus.y;
						// 遊びを作っておく
						if (Math.abs(x) < 120 && Math.abs(y) < 120) {
							AnimationHelper.TouchStatus.status = 0;
							return ret;
						}
						ret = dayChangeAnimHelper.flipWithAnimation(dayChangeFlipper.getCurrentView(), event, context);
					}
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The origin is recorded only when no press is being tracked, so a second DOWN
					// does not move it. Returning false keeps the list receiving events for clicks
					// and long presses.
					if (AnimationHelper.TouchStatus.status == 0) {
						AnimationHelper.TouchStatus.x = (int) event.getRawX();
						AnimationHelper.TouchStatus.y = (int) event.getRawY();
						AnimationHelper.TouchStatus.status = 1;
					}
					return ret;
				}
				return ret;
			}
		});
		/*
		 * ListViewにコンテキストメニュー設定
		 */
		registerForContextMenu(dailyList);
		// A tap refreshes the cached adapter and opens the tapped entry's detail screen.
		dailyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				adapter = (DailyCalendarAdapter) dailyList.getAdapter();
				startPlanViewActivity(position);
			}
		});
		/*
		 *  書き込み可能なカレンダーが無い場合はイベント追加用Buttonを無効化
		 */
		Resources r = resourceContext.getResources();
		int buttonId = r.getIdentifier("AddEvent", "id",
				resourceContext.getPackageName());
		Button addEventButton = (Button) currentInflatedView
				.findViewById(buttonId);
		
		// Counts calendar groups with access level 600 or more. With none, the add button is
		// disabled and never gets a click listener.
		int i = 0;
		for (DesignManager.CalendarGroup group : designManager
				.getCurrentData().getGroupList()) {
			if (group.getAccess_level() >= 600) {
				i++;
			}
		}
		if (i == 0) {
			addEventButton.setEnabled(false);
		} else {
			addEventButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					adapter = (DailyCalendarAdapter) dailyList.getAdapter();					
					Intent intent = new Intent(context,
							CalendarNewPlanActivity.class);
					// The new-plan screen gets the day from the displayed page's Calendar tag plus
					// the design id; request code 1 sends its result to the branch that edits the
					// list in place.
					intent.putExtra("select_day", ((Calendar)(dayChangeFlipper.getCurrentView().getTag())).getTimeInMillis());
					intent.putExtra("select_calendar", designManager.getCurrentData()
							.getId());
					intent.setAction(EleNotePackageUtil.getPackageName(getApplicationContext())+".intent.action.EDIT_EVENTS");
					startActivityForResult(intent, 1);
			    }
			});
		}
	}
    /**
     * Registers exactly one receiver depending on the mode, and onPause unregisters the same one,
     * so isMainView must not change between the two calls.
     */
    @Override
    public final void onResume() {
        super.onResume();
        final String EVENT_CALENDAR_URI;
		final int ver = Integer.parseInt(Build.VERSION.SDK);
		if(ver<8){
			EVENT_CALENDAR_URI="content://calendar/events";
		}else{
		    EVENT_CALENDAR_URI="content://com.android.calendar/events";
		}
		Uri eventUri = Uri.parse(EVENT_CALENDAR_URI);
    	if (isMainView) {
			viewChangedReceiver = new ViewChangedReceiver(designManager, this);
			IntentFilter intentFilter = new IntentFilter();
			// Root mode listens for the view-changed broadcast through ViewChangedReceiver, then
			// attaches and resumes the ad view.
			intentFilter.addAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(context));
			this.registerReceiver(viewChangedReceiver, intentFilter);
			// 広告埋め込み
			app.setAdView(this);
			//レジューム処理に広告処理を追加
			app.resumeAdView();
		} else {
			/*
			 * リスナー登録
			 */
			IntentFilter mIntentFilter = new IntentFilter();
			mIntentFilter.addAction(EleNotePackageUtil.getTodoSyncIntentAction(getApplicationContext()));
			this.registerReceiver(mIntentReceiver, mIntentFilter);
		}
	}
    

	@Override
	public void onPause() {
		// Undoes what onResume registered, choosing by the same isMainView test; root mode also
		// pauses the ad view.
		super.onPause();
		if (isMainView) {
			unregisterReceiver(viewChangedReceiver);
			//ポーズ処理に広告処理を追加
			app.pauseAdView();
		} else {
			unregisterReceiver(mIntentReceiver);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The day on screen, read back in onCreate when the screen is made again.
		if (designManager != null && designManager.getNowCal() != null) {
			outState.putLong("currentCal", designManager.getNowCal().getTimeInMillis());
		}
	}

	/*
	 * ListViewのコンテキストメニュー設定
	 */
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// A child activity may be registered in the local activity manager under the root
		// flipper's hash code, a colon and the design id. If one exists and is not this activity,
		// it builds the menu; the other menu callbacks below use the same key test.
		if (viewChangeFlipper != null
				&& getLocalActivityManager().getActivity(
						viewChangeFlipper.hashCode() + ":"
								+ designManager.getCurrentData().getId()) != this
				&& getLocalActivityManager().getActivity(
						viewChangeFlipper.hashCode() + ":"
								+ designManager.getCurrentData().getId()) != null) {
			// 子Activityに処理を委譲
			getLocalActivityManager()
					.getActivity(
							viewChangeFlipper.hashCode() + ":"
									+ designManager.getCurrentData().getId())
					.onCreateContextMenu(menu, v, menuInfo);
		} else if (AnimationHelper.TouchStatus.status == 1) {
			// The menu is built only when a press on the list is being tracked (status 1); the
			// status is reset so the swipe tracker starts fresh after the long press.
			AnimationHelper.TouchStatus.status = 0;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			CalendarData calData = (CalendarData) dailyList.getAdapter().getItem(
					info.position);
			int position = info.position;
			menu.setHeaderTitle(R.string.ContextMenuTitle);
			// Item ids are 8 for details, 9 for edit, APPINTENT for app link and 12 for paste, and
			// onContextItemSelected switches on them. Groups 1 and 2 let paste and app link be
			// disabled as a whole.
			menu.add(/* groupId */0, /* itemId */8, /* order */0,
					R.string.ContextMenuDisplay);
			// With the "google" save location, edit is offered only when the calendar provider
			// reports an access level of 600 or more for the entry's calendar, read from column
			// index 4 of the group-table projection. A null cursor or missing row leaves edit
			// enabled; other save locations always allow it.
			boolean editFlg = true;
			if (EleNotePackageUtil.getEleNotePreference(context).getString(
					"save_location", "google").equals("google")) {
				final String EVENT_CALENDAR_URI;
				final int ver = Integer.parseInt(Build.VERSION.SDK);
				if(ver<8){
					// API levels below 8 use the older calendar provider authority; later ones use
					// com.android.calendar.
					EVENT_CALENDAR_URI="content://calendar/calendars";
				}else{
				    EVENT_CALENDAR_URI="content://com.android.calendar/calendars";
				}
				Uri eventUri = Uri.parse(EVENT_CALENDAR_URI);
				Cursor c = getContentResolver().query(eventUri,
						columnNameManager.getGroupTable().COLUMN_STRINGS, "_id=" + calData.getCalendarId(),
						null, null);
				if (c != null) {
					if (c.moveToNext()) {
						// アクセスレベルが600未満なら編集不可
						if(c.getInt(4) < 600){
							editFlg = false;
						}
					}
					c.close();
				}
			}
			if (editFlg) {
				menu.add(/* groupId */0, /* itemId */9, /* order */0,
						R.string.ContextMenuEdit);
			}
			menu.add(/* groupId */2, /* itemId */APPINTENT, /* order */0,
					R.string.ContextMenuOutPut);/*外部アプリ連携*/
			menu.add(/* groupId */1, /* itemId */12, /* order */0,
					R.string.ContextMenuPast);
			
			// Paste is disabled when the clipboard holds nothing, and app link when the entry has
			// a content count of zero.
			if (!infoClipboard.isInformationClipboard()) {
				menu.setGroupEnabled(1, false);
			}
			if (calData.getContentCount() == 0) {
				menu.setGroupEnabled(2, false);
			}
			adapter = (DailyCalendarAdapter) dailyList.getAdapter();
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * Runs after setContentView as well as on later content changes. The dayChangeFlipper check
	 * matters because the first call comes from setContentView in onCreate, before that flipper is
	 * assigned.
	 */
	public final void onContentChanged() {
		if (viewChangeFlipper != null
				&& getLocalActivityManager().getActivity(
						viewChangeFlipper.hashCode() + ":"
								+ designManager.getCurrentData().getId()) != this
				&& getLocalActivityManager().getActivity(
						viewChangeFlipper.hashCode() + ":"
								+ designManager.getCurrentData().getId()) != null) {
			// 子Activityに処理を委譲
			getLocalActivityManager()
					.getActivity(
							viewChangeFlipper.hashCode() + ":"
									+ designManager.getCurrentData().getId())
					.onContentChanged();
		} else {
			if (designManager.getNowCal() != null&&dayChangeFlipper!=null) {
				// 現在の日付の表示に移動する
				// ※全体更新はActivityResultで行う
				moveToDay(designManager.getNowCal());
			}
		}
	}

	/**
	 * Handles the ids added in onCreateContextMenu for the row at the menu info position; once
	 * handling stays here it returns true for any id, unknown ones included.
	 */
	public final boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;
		if (viewChangeFlipper != null
				&& getLocalActivityManager().getActivity(
						viewChangeFlipper.hashCode() + ":"
								+ designManager.getCurrentData().getId()) != this
				&& getLocalActivityManager().getActivity(
						viewChangeFlipper.hashCode() + ":"
								+ designManager.getCurrentData().getId()) != null) {
			// 子Activityに処理を委譲
			ret = getLocalActivityManager()
					.getActivity(
							viewChangeFlipper.hashCode() + ":"
									+ designManager.getCurrentData().getId())
					.onContextItemSelected(item);
		} else {
			AdapterView.AdapterContextMenuInfo info;
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			switch (item.getItemId()) {
			/*
			 * 詳細ボタン押下時
			 */
			case 8:	/* 予定詳細 */
				// Details open exactly as when the row is tapped.
				startPlanViewActivity(info.position);
				break;
			/*
			 * 編集ボタン押下時
			 */
			case 9: /* 編集画面へ */
				CalendarData calData = (CalendarData) dailyList.getAdapter().getItem(
						info.position);
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					Intent intent = new Intent();
					ContentDBHelper contentDBHelper = new ContentDBHelper(this);
					db=contentDBHelper.getWritableDatabase();
					//表示列セット
					String[] columns = { "app_name", "class_name", "creater_name" };
					// The query matches both the event id and the current save place, so a row for
					// the same id saved elsewhere is ignored.
					cursor = db.query("OriginalEvents", columns,
									 "event_id=" + calData.getId() +
									 " and save_place='" 
									 + pref.getString("save_location", "google")
									 + "'",
									 null,
									 null,
									 null,
									 null
									);
					if (cursor != null) {
						if (cursor.moveToNext()) {
							// 専用クラスが登録されている場合
							intent.setAction(EleNotePackageUtil.getPackageName(this)+".calendar.action.EDIT");
							intent.setType("jp.co.velbemex.android.calendar/" + cursor.getString(2));
							intent.putExtra("isEdit", true);
							intent.putExtra("select_day_start",
									calData.getStartTime().getTimeInMillis());
							intent.putExtra("select_id", calData.getId());
							intent.putExtra("select_calendar",
									designManager.getCurrentData().getId());
							intent.putExtra("called_by", "EleNote");
							startActivityForResult(intent,
									1);
						} else if (calData.getTodoUri() != null
								&& calData
										.getTodoUri()
										.indexOf(
												"content://" 
												+ EleNotePackageUtil.getPackageName(this)
												+ ".contents/todo/"
												) != -1) {
							// todo画面への呼び出し
							intent.setType("jp.co.velbemex.android.contents.cursor.item/*");
							intent.setAction(EleNotePackageUtil.getViewAction(this));
							intent.setData(Uri.parse(calData.getTodoUri()));
							startActivityForResult(intent, todoIntent);
						} else {
							// 登録されていない場合はGoogleカレンダーを呼び出す
							intent.setAction(EleNotePackageUtil.getPackageName(this)+".calendar.action.EDIT");
							intent.setType("jp.co.velbemex.android.calendar/CalendarGoogle");
							intent.putExtra("isEdit", true);
							intent.putExtra("select_day_start",
									calData.getStartTime().getTimeInMillis());
							intent.putExtra("select_id", calData.getId());
							intent.putExtra("select_calendar",
									designManager.getCurrentData().getId());
							intent.putExtra("called_by", "EleNote");
							startActivityForResult(intent,
									1);
						}
						cursor.close();
					}
					db.close();
				} catch (Exception e) {
					Toast toast = Toast.makeText(context,
							"Activity Not Found..", Toast.LENGTH_LONG);
					toast.show();
				} finally {
					if (cursor != null && !cursor.isClosed()) {
						cursor.close();
					}
					if (db != null && db.isOpen()) {
						db.close();
					}
				}
				break;
			case APPINTENT:	/* 外部アプリ連携 */
				CalendarData CalData = (CalendarData) dailyList.getAdapter().getItem(info.position);
				// The app-link dialog receives the entry's name and its id parsed as an int, and
				// is started through the context with request code 1.
				Intent intent = new Intent(context,InformationListDialog.class);
				intent.putExtra("myName", CalData.getMyName());
				intent.putExtra("myRowId", Integer.parseInt(CalData.getId()));
				intent.putExtra("isContents", true);
				((Activity) context).startActivityForResult(intent, 1);
				break;
			case 12: /* 予定を貼り付け */
				CalendarData cal = (CalendarData) dailyList.getAdapter().getItem(
						info.position);
				
				/** コピーデータのURI */
				String myUri;
				// Paste does nothing when the clipboard URI is empty, and shows pastErrorMessage
				// when its data no longer exists. Only when isInformationData returns true (logged
				// as "NoSelecte") is the link inserted and the row refreshed.
				myUri = infoClipboard.getInformationUri();
				
				if (!TextUtils.isEmpty(myUri)) {
					if (infoClipboard.isExistData(myUri)) {
						/** 予定ID */
						int myRowId = Integer.parseInt(cal.getId());
						if (infoClipboard.isInformationData(myUri, myRowId, cal
								.getMyName())) {
							LogWriter.d(TAG, "NoSelecte");
							infoClipboard.insertInformationData(cal.getMyName(),
									myRowId, myUri);
							/*
							 * 月週日ビューのListViewを更新
							 */
							int calendarListId = resourceContext.getResources().getIdentifier(
									"calendarList", "id",
									resourceContext.getPackageName());
							// Uses the adapter of the list sitting next to currentView, found
							// through its parent by the calendarList id, rather than the cached
							// field.
							DailyCalendarAdapter adapter = (DailyCalendarAdapter) ((ListView) ((ViewGroup) currentView
									.getParent()).findViewById(calendarListId))
									.getAdapter();
							List<CalendarData> calList = adapter.getCalendarDatas();
							for (int j = 0; j < calList.size(); j++) {

								if (cal.getId().equals(calList.get(j).getId())
										&& cal.getMyName().equals(
												calList.get(j).getMyName())) {
									calList.remove(j);
									adapter.notifyDataSetChanged();
									j--;
								}
							}
							// ViewのDBを更新
							if (TextUtils.isEmpty(cal.getTodoUri())) {
								currentView.updateData(myRowId);
							} else {
								currentView.updateTodoData(myRowId);
							}
						} else {
							LogWriter.d(TAG, "Selected");
						}
					} else {
						Toast.makeText(this,
								getString(R.string.pastErrorMessage),
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			ret = true;
		}
		return ret;
	}

	private void startPlanViewActivity(int position) {
		CalendarData calData = (CalendarData) dailyList.getAdapter()
				.getItem(position);
		try {
			// 予定詳細ボタン押下時
			Intent intent = new Intent();
			ContentDBHelper contentDBHelper = new ContentDBHelper(this);
			SQLiteDatabase db=contentDBHelper.getWritableDatabase();
			//表示列セット
			String[] columns = { 
								"app_name",
					            "class_name"
					           };
			Cursor cursor=db.query("OriginalEvents", columns,
					 				"event_id="+calData.getId() +
					 				" and save_place='" + pref.getString("save_location", "google") + "'",
		 							null,
		 							null,
		 							null, 
					 				null
					);
			/*呼び出し先を指定*/
			if((calData.getTodoUri()!=null) &&
			   (calData.getTodoUri()
					   	.indexOf("content://"+EleNotePackageUtil.getPackageName(this)+".contents/todo/")!=-1)){
				LogWriter.d(TAG, "select TodoData");
				if (cursor != null) {
					cursor.close();
				}
				intent.setType("jp.co.velbemex.android.contents.cursor.item/*");
				intent.setAction(EleNotePackageUtil.getViewAction(this));
				intent.setData
				(Uri.parse(calData.getTodoUri()));
				startActivityForResult(intent, todoIntent);
			}else if(cursor!=null){
				if(cursor.moveToNext()){
					/*登録されたらそちらに飛ぶ*/
					intent.setClassName(cursor.getString(0),cursor.getString(1));
					intent.putExtra("select_day_start",
							calData.getStartTime().getTimeInMillis());
					intent.putExtra("select_id", calData.getId());
					intent.putExtra("select_calendar",designManager.getCurrentData().getId());
					intent.putExtra("called_by", "EleNote");
					startActivityForResult(intent,1);	
				}else{
					/* 使用アプリを登録しない取得はデフォルトのPlanViewを起動 */
					intent
							.setAction("jp.co.velbemex.action.planview");
					intent.putExtra("select_day_start",
							calData.getStartTime().getTimeInMillis());
					intent.putExtra("select_id", calData.getId());
					intent.putExtra("select_calendar",
							designManager.getCurrentData().getId());
					intent.putExtra("called_by", "EleNote");
					startActivityForResult(intent, 1);
				}
				cursor.close();
			}

			db.close();

		} catch (Exception e) {
			Toast toast = Toast.makeText(context,
					"Activity Not Found..", Toast.LENGTH_LONG);
			toast.show();
		}
	}	

	public void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// The manager's current root flipper and helper replace the fields and are published to
		// the application again before anything else reads them.
		viewChangeFlipper = designManager.getViewChangeFlipper();
		viewChangeAnimHelper = designManager.getAnimHelper();
		app.setDesignManager(designManager);
		app.setRootAnimHelper(viewChangeAnimHelper);
		app.setRootViewFlipper(viewChangeFlipper);
		SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
		// Writes "Monthly" as last_calendar on every result, whatever the request.
		settings.edit().putString("last_calendar", "Monthly")
				.commit();
		LogWriter.d("DailyCalendarActivity", "daily result code="
				+ resultCode + " requestCode=" + requestCode);
		if (dailyList != null) {
			dailyList.invalidateViews();
		}
		// && binds tighter than ||, so this reads as request code 3, or non-null data whose
		// drawView extra is true.
		if (requestCode == 3 || data != null
					&& data.getBooleanExtra("drawView", false) == true) {
			if (resultCode == RESULT_OK) {
				designManager.refreshView();
				Intent retData = new Intent();
				retValueManager.setRefresh(true);
				retValueManager.setResultIntent(retData);
				getParent().setResult(Activity.RESULT_OK, retData);
			}
		} else {
			
			if(data!=null&& data.getBooleanExtra("todo",false) ==true){
				LogWriter.d(TAG, "todo is true");
				data.putExtra("todo",true);
				getParent().setResult(Activity.RESULT_OK, data);
				if (data!=null&&data.getBooleanExtra("isSync",false) ==true) {
					LogWriter.d(TAG, "isSync -> true -> allReset");
					isSync=true;
					data.putExtra("isSync",isSync);					
					getParent().setResult(Activity.RESULT_OK, data);
					deleteTodoDataExecute();
					designManager.init();
					designManager.getCurrentDesign();
					resourceContext = designManager.getDesignContext();
					if (designManager.getCurrentData().isVisibleTodo()) {
						showTodoDataExecute();
					}
				}else{
					preference = PreferenceManager.getDefaultSharedPreferences(context);
					if (preference.getBoolean("show_execute", true) == executeFlg && preference.getBoolean("show_term", true) == termFlg) {
						//ToDo表示用設定が前回実行時と同じ場合
						if (preference.getBoolean("show_execute", true) ||
								preference.getBoolean("show_term", true)) {
							//どちらかをチェックされている場合
							LogWriter.d(TAG, "todoPreference-- oneView");
							if (data!=null&&data.getStringArrayExtra("eventID") != null) {
								readTodoDataExecute(data);
							}
						} else {
							//両方チェックされていない場合
							LogWriter.d(TAG, "todoPreference-- noTouch");
						}
					} else if (!preference.getBoolean("show_execute", true) &&
								!preference.getBoolean("show_term", true)) {
						//todoを全削除し、これ以上Updateをかけない
						LogWriter.d(TAG, "todoPreference-- allDelete");
						deleteTodoDataExecute();
					} else {
						//設定が変更され、どちらかがチェックされている場合
						LogWriter.d(TAG, "todoPreference-- allView");
						deleteTodoDataExecute();
						showTodoDataExecute();
					}
					executeFlg = preference.getBoolean("show_execute", true);
					termFlg = preference.getBoolean("show_term", true);
				}
			}

			if (resultCode ==RESULT_OK) {
				if (requestCode == 1) {
						String[] resultIds = data.getStringArrayExtra("eventID");
						String[] resultMethods = data.getStringArrayExtra("method");
						boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
						// Senders that omit "isTodo" get an all-false array of the same length, so
						// every id is treated as a calendar entry; three ids give {false, false,
						// false}.
						if (arrayIsTodo == null && resultIds != null) {
							LogWriter.d(TAG, "arrayIsTodo == null  Result Shukatsu");
							int cnt = resultIds.length;
							arrayIsTodo = new boolean[cnt];
							for (int i=0; i<cnt; i++) {
								arrayIsTodo[i] = false;
							}
						}
						
						if (data.getBooleanExtra("isSync",false) == true) {
							LogWriter.d(TAG, "isSync -> true -> allReset");
							isSync = true;
							data.putExtra("isSync",isSync);					
							getParent().setResult(Activity.RESULT_OK, data);
							deleteTodoDataExecute();
							showTodoDataExecute();
						}

						// For each returned id, "update" removes the matching rows and reloads the
						// id, "insert" only reloads, and "delete" only removes. isTodo picks
						// updateTodoData or updateData for the reload.
						if (resultIds != null) {
							retValueManager.setValues(resultIds, resultMethods, arrayIsTodo);
							retValueManager.setResultIntent(data);
							getParent().setResult(Activity.RESULT_OK, data);
							if (adapter == null) {
								adapter = (DailyCalendarAdapter) dailyList.getAdapter();
							}
							if (adapter != null) {
								LogWriter.d(TAG, "adapter != null");
								List<CalendarData> calList = adapter.getCalendarDatas();
								for (int i=0; i< resultIds.length; i++) {
									int id = Integer.parseInt(resultIds[i]);
									if (resultMethods[i].equals("update")) {
										for (int j = 0; j < calList.size(); j++) {
											if (!arrayIsTodo[i] && (calList.get(j).getTodoUri() == null ||
													calList.get(j).getTodoUri().equals(""))) {
												if (resultIds[i].equals(calList.get(j).getId())) {
													calList.remove(j);
													adapter.notifyDataSetChanged();
													j--;
												}
											} else {
												if (arrayIsTodo[i] && !TextUtils.isEmpty(calList.get(j).getTodoUri())) {
													if (resultIds[i].equals(calList.get(j).getId())) {
														LogWriter.d(TAG, "calList.remove(j)");													
														calList.remove(j);
														adapter.notifyDataSetChanged();
														j--;
													}
												}
											}
										}
										if (arrayIsTodo[i]) {
											LogWriter.d(TAG, "TodoPlan");
											currentView.updateTodoData(id);
										} else {
											LogWriter.d(TAG, "EleNotePlan");
											currentView.updateData(id);
										}
									} else if (resultMethods[i].equals("insert")) {
										if (arrayIsTodo[i]) {
											currentView.updateTodoData(id);
										} else {
											currentView.updateData(id);
										}
										adapter.notifyDataSetChanged();
									} else if (resultMethods[i].equals("delete")) {
										for (int j = 0; j < calList.size(); j++) {
											if (!arrayIsTodo[i] && (calList.get(j).getTodoUri() == null ||
													calList.get(j).getTodoUri().equals(""))) {
												if (resultIds[i].equals(calList.get(j).getId())) {
													calList.remove(j);
													adapter.notifyDataSetChanged();
													j--;
												}
											} else {
												if (arrayIsTodo[i] && !TextUtils.isEmpty(calList.get(j).getTodoUri())) {
													if (resultIds[i].equals(calList.get(j).getId())) {
														calList.remove(j);
														adapter.notifyDataSetChanged();
														j--;				
													}
												}
											}
										}
									}
								}
								// After the edits, animations are cleared and every flipper child
								// except the shown one is removed. The shown page is then both
								// first and last child, so the next swipe in either direction
								// builds a fresh neighbour page from current data.
								adapter.notifyDataSetInvalidated();
								this.dayChangeFlipper.setInAnimation(null);
								this.dayChangeFlipper.setOutAnimation(null);
								if (viewChangeFlipper != null) {
									viewChangeFlipper.setInAnimation(null);
									viewChangeFlipper.setOutAnimation(null);
									for (int i=0; i < viewChangeFlipper.getChildCount(); i++) {
										if (viewChangeFlipper.getChildAt(i) != viewChangeFlipper.getCurrentView()) {
											viewChangeFlipper.removeViewAt(i);
											i--;
										}
									}
								}
								
								View nowView = dayChangeFlipper.getCurrentView();
								for (int i=0; i < dayChangeFlipper.getChildCount(); i++) {
									if (dayChangeFlipper.getChildAt(i) != nowView) {
										dayChangeFlipper.removeViewAt(i);
										i--;
									}
								}
							} else {
								LogWriter.d(TAG, "adapter == null");
							}
						}
				} else if (requestCode == 15) {
					if (data.getBooleanExtra("startOnResume", false) == true) {
					String[] retIDs = data.getStringArrayExtra("eventID");
					String[] retMethods = data.getStringArrayExtra("method");
					boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
						for (int i=0; i< retIDs.length; i++) {
							int retId = Integer.parseInt(retIDs[i]);
							String retMethod = retMethods[i];

						LogWriter.d(TAG, "getRETMETHOD--->"+retMethod);
						LogWriter.d(TAG, "getRETID------->"+retId);
						
							retValueManager.setValues(retIDs, retMethods, arrayIsTodo);
							retValueManager.setResultIntent(data);
							getParent().setResult(Activity.RESULT_OK, data);
							List<CalendarData> calList = adapter.getCalendarDatas();
							if (retMethod.equals("update")) {
								for (int j = 0; j < calList.size(); j++) {
									if (calList.get(j).getTodoUri() != null && calList.get(j).getTodoUri().indexOf("todo")!=-1){
										if (retId == Integer.parseInt(calList.get(j).getId())) {
											calList.remove(j);
											adapter.notifyDataSetChanged();
											j--;
										}
									}
								}
								currentView.updateTodoData(retId);
							} else if (retMethod.equals("insert")) {
								LogWriter.d(TAG, "todoIntent---insert!!");
								currentView.updateTodoData(retId);
							} else {
								for (int j = 0; j < calList.size(); j++) {
									if (calList.get(j).getTodoUri() != null && calList.get(j).getTodoUri()
											.indexOf("content://"
											+ EleNotePackageUtil.getPackageName(this)
											+ ".contents/todo/")
											!= -1) {
										LogWriter.d(TAG, "getRetId--->"+retId);
										LogWriter.d(TAG, "calList.get["+j+"].getId---->"+calList.get(j).getId());
										if (retId == Integer.parseInt(calList.get(j).getId())) {
											calList.remove(j);
											adapter.notifyDataSetChanged();
											j--;
										}
									}
								}
							}
		
							adapter.notifyDataSetInvalidated();
							this.dayChangeFlipper.setInAnimation(null);
							this.dayChangeFlipper.setOutAnimation(null);
		
							if (viewChangeFlipper != null) {
								LogWriter.d(TAG, "viewChangeFlipper != null");
								viewChangeFlipper.setInAnimation(null);
								viewChangeFlipper.setOutAnimation(null);
								for (int j = 0; j < viewChangeFlipper.getChildCount(); j++) {
									if (viewChangeFlipper.getChildAt(j) != viewChangeFlipper.getCurrentView()) {
										viewChangeFlipper.removeViewAt(j);
										j--;
									}
								}
							}
							View nowView = dayChangeFlipper.getCurrentView();
							for (int j = 0; j < dayChangeFlipper.getChildCount(); j++) {
								if (dayChangeFlipper.getChildAt(j) != nowView) {
									dayChangeFlipper.removeViewAt(j);
									j--;
								}
							}
						}
					}		
				}
			}
		}
	}

	/**
	 * ToDo内予定の削除メゾット
	 */
	public void deleteTodoDataExecute() {
		List<CalendarData> calList ;
		if (adapter == null) {
			adapter = (DailyCalendarAdapter) dailyList.getAdapter();
		}
		calList = adapter.getCalendarDatas();
		for (int i=0; i < calList.size(); i++) {
			if (calList.get(i).getTodoUri() != null && calList.get(i).getTodoUri()
							.indexOf("content://"
									+ EleNotePackageUtil.getPackageName(this)
									+ ".contents/todo/")
							!= -1) {
				calList.remove(i);
				i--;
				adapter.notifyDataSetChanged();
			}
		}
		adapter.notifyDataSetInvalidated();
		this.dayChangeFlipper.setInAnimation(null);
		this.dayChangeFlipper.setOutAnimation(null);
		if (viewChangeFlipper != null) {
			LogWriter.d(TAG, "viewChangeFlipper != null");
			viewChangeFlipper.setInAnimation(null);
			viewChangeFlipper.setOutAnimation(null);
			for (int i=0; i < viewChangeFlipper.getChildCount(); i++) {
				if (viewChangeFlipper.getChildAt(i) != viewChangeFlipper.getCurrentView()) {
					viewChangeFlipper.removeViewAt(i);
					i--;
				}
			}
		}
		View nowView = dayChangeFlipper.getCurrentView();
		for (int i=0; i < dayChangeFlipper.getChildCount(); i++) {
			if (dayChangeFlipper.getChildAt(i) != nowView) {
				dayChangeFlipper.removeViewAt(i);
				i--;
			}
		}
	}

	/**
	 * ToDo内予定の表示メゾット
	 */
	public void showTodoDataExecute() {

		jp.co.velbemex.android.elenote.contents.database.ContentDBHelper dbHelper =
				new jp.co.velbemex.android.elenote.contents.database.ContentDBHelper(context);
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		TodoDAO todoDAO = new TodoDAO(db, context);
		List<Integer> retIdList = new ArrayList<Integer>();
		retIdList = todoDAO.findAllActivNo();

		if (adapter == null) {
			adapter = (DailyCalendarAdapter) dailyList.getAdapter();
		}
		for (int i = 0; i < retIdList.size(); i++) {
			currentView.updateTodoData(retIdList.get(i));
			adapter.notifyDataSetChanged();
		}

		adapter.notifyDataSetInvalidated();
		this.dayChangeFlipper.setInAnimation(null);
		this.dayChangeFlipper.setOutAnimation(null);

		if (viewChangeFlipper != null) {
			LogWriter.d(TAG, "viewChangeFlipper != null");
			viewChangeFlipper.setInAnimation(null);
			viewChangeFlipper.setOutAnimation(null);
			for (int i = 0; i < viewChangeFlipper.getChildCount(); i++) {
				if (viewChangeFlipper.getChildAt(i) != viewChangeFlipper
						.getCurrentView()) {
					viewChangeFlipper.removeViewAt(i);
					i--;
				}
			}
		}
		View nowView = dayChangeFlipper.getCurrentView();
		for (int i = 0; i < dayChangeFlipper.getChildCount(); i++) {
			if (dayChangeFlipper.getChildAt(i) != nowView) {
				dayChangeFlipper.removeViewAt(i);
				i--;
			}
		}			
		db.close();
	}

	/**
	 * ToDo内予定の修正メゾット（更新・追加・削除）
	 */
	public void readTodoDataExecute(Intent data) {
		String[] retIDs = data.getStringArrayExtra("eventID");
		String[] retMethods = data.getStringArrayExtra("method");
		boolean[] arrayIsTodo = data.getBooleanArrayExtra("isTodo");
		LogWriter.d(TAG, "getRetIDs------>"+retIDs.length);

		for (int i=0; i< retIDs.length; i++) {
			int retId = Integer.parseInt(retIDs[i]);
			String retMethod = retMethods[i];

			retValueManager.setValues(retIDs, retMethods, arrayIsTodo);
			retValueManager.setResultIntent(data);
			getParent().setResult(Activity.RESULT_OK, data);
			if (adapter == null) {
				adapter = (DailyCalendarAdapter) dailyList.getAdapter();
			}
			List<CalendarData> calList = adapter.getCalendarDatas();

			LogWriter.d(TAG, "reMethod------>"+retMethod);

			if (retMethod.equals("update")) {
				for (int j = 0; j < calList.size(); j++) {
					if (calList.get(j).getTodoUri() != null && calList.get(j).getTodoUri().indexOf("todo")!=-1){
						if (retId == Integer.parseInt(calList.get(j).getId())) {
							calList.remove(j);
							adapter.notifyDataSetChanged();
							j--;
						}
					}
				}
				currentView.updateTodoData(retId);
			} else if (retMethod.equals("insert")) {
				currentView.updateTodoData(retId);
			} else {
				for (int j = 0; j < calList.size(); j++) {
					if (calList.get(j).getTodoUri() != null && calList.get(j).getTodoUri().indexOf("todo")!=-1){
						if (retId == Integer.parseInt(calList.get(j).getId())) {
							calList.remove(j);
							adapter.notifyDataSetChanged();
							j--;
						}
					}
				}
			}

			adapter.notifyDataSetInvalidated();
			this.dayChangeFlipper.setInAnimation(null);
			this.dayChangeFlipper.setOutAnimation(null);

			if (viewChangeFlipper != null) {
				LogWriter.d(TAG, "viewChangeFlipper != null");
				viewChangeFlipper.setInAnimation(null);
				viewChangeFlipper.setOutAnimation(null);
				for (int j = 0; j < viewChangeFlipper.getChildCount(); j++) {
					if (viewChangeFlipper.getChildAt(j) != viewChangeFlipper.getCurrentView()) {
						viewChangeFlipper.removeViewAt(j);
						j--;
					}
				}
			}
			View nowView = dayChangeFlipper.getCurrentView();
			for (int j = 0; j < dayChangeFlipper.getChildCount(); j++) {
				if (dayChangeFlipper.getChildAt(j) != nowView) {
					dayChangeFlipper.removeViewAt(j);
					j--;
				}
			}
		}
	}
/*-
 * ---------------------------------------
 * |
 * |
 *   BroadCast受信処理
 * |
 * |
 * ◆----------------------------------------
 */
	
	final private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final String getAction = intent.getAction();
			if (getAction.equals(EleNotePackageUtil.getTodoSyncIntentAction(context))) {
                	deleteTodoDataExecute();
                	showTodoDataExecute();
			}
		}
	};
	
	
/*-
 * ---------------------------------------
 * |
 * |
 *   Flip関係のメゾッド
 * |
 * |
 * ◆----------------------------------------
 */

	public boolean onNextFlip() {
		// Moves to the following day. When the shown page is the last child, a page for that day
		// is appended, first dropping the oldest page once more than four exist, so at most five
		// pages are kept. The next child index, wrapping to 0, then selects the page whose
		// calendar view and list become currentView and dailyList.
		Calendar cal = (Calendar) dayChangeFlipper.getCurrentView().getTag();
		Calendar newCal = Calendar.getInstance(UTC_TIMEZONE);
		newCal.setTimeInMillis(cal.getTimeInMillis());
		// Calendar.add rolls over month and year ends, so the last day of a month plus one gives
		// the first of the next.
		newCal.add(Calendar.DAY_OF_MONTH, 1);
		if (dayChangeFlipper.getCurrentView().equals(
				dayChangeFlipper.getChildAt(dayChangeFlipper.getChildCount() - 1))) {
			if (dayChangeFlipper.getChildCount() > 4) {
				dayChangeFlipper.removeViewAt(0);
			}
			dayChangeFlipper.addView(createView(newCal, false),
					dayChangeFlipper.getChildCount());
		}
		int displayed = dayChangeFlipper.getDisplayedChild();
		displayed++;
		if (displayed >= dayChangeFlipper.getChildCount()) {
			displayed = 0;
		}
		Resources rs = resourceContext.getResources();
		int calendarListId = rs.getIdentifier(
				"calendarList", "id",
				resourceContext.getPackageName());
		currentView = (DailyCalendarView) dayChangeFlipper.getChildAt(
				displayed).findViewById(R.id.CalendarView);
		dailyList = (ListView) dayChangeFlipper.getChildAt(displayed)
				.findViewById(calendarListId);
		// Set last because createView also writes the day it builds; here it is the same new day,
		// so designManager ends on the day being shown.
		designManager.setNowCal(newCal);
		return true;
	}
	/**
	 * The animations must be set and the next page built before showNext, or showNext would wrap
	 * to a stale child.
	 */
	public void nextFlip() {
		dayChangeFlipper.setInAnimation(dayChangeAnimHelper.inFromRight);
		dayChangeFlipper.setOutAnimation(dayChangeAnimHelper.outToLeft);
		this.onNextFlip();
		dayChangeFlipper.showNext();
	}
	/**
	 * Mirror of nextFlip: slide-in from the left, then the previous page is built before
	 * showPrevious.
	 */
	public void prevFlip() {
		dayChangeFlipper.setInAnimation(dayChangeAnimHelper.inFromLeft);
		dayChangeFlipper.setOutAnimation(dayChangeAnimHelper.outToRight);
		this.onPreviewFlip();
		dayChangeFlipper.showPrevious();
	}
	/**
	 * Mirror of onNextFlip: when the shown page is the first child, a page for the previous day is
	 * inserted at index 0, dropping the last page once more than four exist. The displayed index
	 * minus one, wrapping to the last child, selects the new currentView and dailyList.
	 */
	public boolean onPreviewFlip() {
		Calendar cal = (Calendar) dayChangeFlipper.getCurrentView().getTag();
		Calendar newCal = Calendar.getInstance(UTC_TIMEZONE);
		newCal.setTimeInMillis(cal.getTimeInMillis());
		newCal.add(Calendar.DAY_OF_MONTH, -1);
		if (dayChangeFlipper.getCurrentView().equals(dayChangeFlipper.getChildAt(0))) {
			if (dayChangeFlipper.getChildCount() > 4) {
				dayChangeFlipper.removeViewAt(dayChangeFlipper.getChildCount() - 1);
			}
			dayChangeFlipper.addView(createView(newCal, false), 0);
		}
		designManager.setNowCal(newCal);
		int displayed = dayChangeFlipper.getDisplayedChild();
		displayed--;
		if (displayed < 0) {
			displayed = dayChangeFlipper.getChildCount() - 1;
		}
		Resources rs = resourceContext.getResources();
		int calendarListId = rs.getIdentifier(
				"calendarList", "id",
				resourceContext.getPackageName());
		currentView = (DailyCalendarView) dayChangeFlipper.getChildAt(
				displayed).findViewById(R.id.CalendarView);
		dailyList = (ListView) dayChangeFlipper.getChildAt(displayed)
				.findViewById(calendarListId);
		return true;
	}
	/**
	 * Builds one day page: a DailyCalendarView for newCal, with readCal passed through, plus a
	 * footer from the design package, both inside an AbsoluteLayout tagged with newCal. As side
	 * effects it makes the new view currentView and newCal the manager's day, which the flip
	 * methods then overwrite for the page really shown.
	 */
	public View createView(Calendar newCal, boolean readCal) {
		resourceContext = designManager.getDesignContext();
		Resources rs = resourceContext.getResources();
		inflater = designManager.getDesignInflater();
		
		// The root layout takes the design package's "root" id and has animation caching off.
		AbsoluteLayout layout = new AbsoluteLayout(context);
		layout.setAnimationCacheEnabled(false);
		int layoutId = rs
				.getIdentifier("root", "id", resourceContext.getPackageName());
		layout.setId(layoutId);
		layout.setLayoutParams(LayoutParams.F_F_PARAMS);
		DailyCalendarView view = new DailyCalendarView(context, newCal,
				resourceContext, readCal);
		view.setId(R.id.CalendarView);
		currentView = view;
		designManager.setNowCal(newCal);
		int footerId = rs
				.getIdentifier("daily_calendar_footer_layout", "layout",
						resourceContext.getPackageName());
		LinearLayout nextFooter = (LinearLayout) inflater.inflate(footerId,
				null);
		int monthlyCallButtonId = resourceContext.getResources()
				.getIdentifier("button_monthly", "id",
						resourceContext.getPackageName());
		Button monthlyCallButton = (Button) nextFooter
				.findViewById(monthlyCallButtonId);
		// The month button opens the monthly view on this page's day with CLEAR_TOP, tells the
		// parent "isFinish" with RESULT_OK and finishes this activity.
		monthlyCallButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent(context,
						MonthlyCalendarActivity.class);
				intent.putExtra("selectDate", newCal.getTimeInMillis());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				Intent retData = new Intent();
				retData.putExtra("isFinish", true);
				getParent().setResult(Activity.RESULT_OK, retData);
				((Activity) context).finish();
			}
		});
		int weeklyCallButtonId = resourceContext.getResources()
				.getIdentifier("button_weekly", "id",
						resourceContext.getPackageName());
		Button weeklyCallButton = (Button) nextFooter
				.findViewById(weeklyCallButtonId);
		// The week button does the same for the weekly view, except that the parent result is set
		// before the new screen starts.
		weeklyCallButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				Intent intent = new Intent(context, WeeklyCalendarActivity.class);
				intent.putExtra("selectDate", newCal.getTimeInMillis());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Intent retData = new Intent();
				retData.putExtra("isFinish", true);
				getParent().setResult(Activity.RESULT_OK, retData);
				context.startActivity(intent);
				((Activity) context).finish();
			}
		});
		int refillButtonId = resourceContext.getResources().getIdentifier(
				"button_refill", "id", resourceContext.getPackageName());
		Button refillButton = (Button) nextFooter.findViewById(refillButtonId);
		// The refill button opens RefillViewActivity without asking for a result.
		refillButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, RefillViewActivity.class);
				context.startActivity(intent);
			}
		});
		int changeViewButtonId = rs.getIdentifier("button_changeview", "id",
				resourceContext.getPackageName());
		Button changeViewButton = (Button) nextFooter
				.findViewById(changeViewButtonId);

		// With one design or none, the change-view button is disabled. Otherwise a long press
		// opens the design change dialog and a click advances with onUpFlip on the application's
		// design manager.
		if (designManager.getDesignCount() <= 1) {
			changeViewButton.setEnabled(false);
		} else {
			changeViewButton.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					EleNoteApplication app;
					app = (EleNoteApplication) getApplication();
					app.getDesignManager(context).showDesignChangeDialog();
					return true;
				}
			});
			changeViewButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					EleNoteApplication app;
					app = (EleNoteApplication) getApplication();
					app.getDesignManager(context).onUpFlip();
				}
			});
		}
		int beforWeekTextId = rs.getIdentifier("BeforeDay", "id",
				resourceContext.getPackageName());
		TextView beforeWeekText = (TextView) nextFooter
				.findViewById(beforWeekTextId);
		// The footer labels show month/day for the days before and after; Calendar.MONTH counts
		// from zero, so index 0 prints as 1.
		Calendar befStart = (Calendar) newCal.clone();
		befStart.add(Calendar.DAY_OF_MONTH, -1);
		beforeWeekText.setText((befStart.get(Calendar.MONTH) + 1) + "/"
				+ befStart.get(Calendar.DAY_OF_MONTH));
		int afterWeekTextId = rs.getIdentifier("AfterDay", "id",
				resourceContext.getPackageName());
		TextView afterWeekText = (TextView) nextFooter
				.findViewById(afterWeekTextId);
		Calendar afterStart = (Calendar) newCal.clone();
		afterStart.add(Calendar.DAY_OF_MONTH, 1);
		afterWeekText.setText((afterStart.get(Calendar.MONTH) + 1) + "/"
				+ afterStart.get(Calendar.DAY_OF_MONTH));		
		view.setLayoutParams(LayoutParams.F_F_PARAMS);			
		layout.addView(view);
		layout.addView(nextFooter, LayoutParams.F_F_PARAMS);		
		// The list and add button live in the footer layout, so listeners are wired on it.
		setEventListener(nextFooter);		
		// The flip methods, moveToDay and the add button all read this tag as a Calendar.
		layout.setTag(newCal);
		
		return layout;
	}
	/**
	 * Shifts the current instant to local wall-clock time, relabels it as UTC and zeroes the time
	 * fields, giving midnight of the local date; moveToDay compares only date fields.
	 */
	public void moveToCurrentDay() {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(now.getTimeInMillis() + now.getTimeZone().getRawOffset() + now.get(Calendar.DST_OFFSET));
		now.setTimeZone(TimeZone.getTimeZone("UTC"));
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND,0);
		moveToDay(now);
	}
	/**
	 * Rebuilds the flipper as a single page, without animation and with readCal true, when there
	 * is no page yet or the year, week of year or day of month differs from the shown page. The
	 * same day keeps the existing pages.
	 */
	public void moveToDay(Calendar to) {
		Calendar pointer = null;
		if (dayChangeFlipper.getCurrentView() != null) {
			pointer = (Calendar) dayChangeFlipper.getCurrentView()
					.getTag();
		}
		if (pointer == null
				|| (to.get(Calendar.YEAR) != pointer.get(Calendar.YEAR)
						|| to.get(Calendar.WEEK_OF_YEAR) != pointer
								.get(Calendar.WEEK_OF_YEAR) || to
						.get(Calendar.DAY_OF_MONTH) != pointer
						.get(Calendar.DAY_OF_MONTH))) {
			dayChangeFlipper.setInAnimation(null);
			dayChangeFlipper.setOutAnimation(null);
			dayChangeFlipper.removeAllViews();
			dayChangeFlipper.addView(createView(to, true), 0);
			dayChangeFlipper.setDisplayedChild(0);
		}
	}
	/**
	 * Vertical flips do not page days here and always report not handled.
	 */
	public boolean onDownFlip() {
		return false;
	}
	/**
	 * The end of a page animation is forwarded to the calendar view now shown.
	 */
	public void onAnimationEnd() {
		currentView.onAnimationEnd();
	}
	public boolean onUpFlip() {
		return false;
	}
	/**
	 * Delegates to the child activity when one is registered; otherwise returns true, and the
	 * items are added in onPrepareOptionsMenu.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) {
		LogWriter.d("DailyCalendarActivity",
		"onCreateOptionsMenu current="
				+ getLocalActivityManager().getCurrentActivity());
		if (viewChangeFlipper != null
				&& getLocalActivityManager().getActivity(
						viewChangeFlipper.hashCode() + ":"
								+ designManager.getCurrentData().getId()) != this
				&& getLocalActivityManager().getActivity(
						viewChangeFlipper.hashCode() + ":"
								+ designManager.getCurrentData().getId()) != null) {
			return getLocalActivityManager()
					.getActivity(
							viewChangeFlipper.hashCode() + ":"
									+ designManager.getCurrentData().getId())
					.onCreateOptionsMenu(menu);
		}
		return true;
	}

	public final boolean onPrepareOptionsMenu(Menu menu) {
		boolean retValue = true;
		LogWriter.d("DailyCalendarActivity",
		"onPrepareOptionsMenu current="
				+ getLocalActivityManager().getCurrentActivity());
		if (viewChangeFlipper != null
				&& getLocalActivityManager().getActivity(
						viewChangeFlipper.hashCode() + ":"
								+ designManager.getCurrentData().getId()) != this
				&& getLocalActivityManager().getActivity(
						viewChangeFlipper.hashCode() + ":"
								+ designManager.getCurrentData().getId()) != null) {
			retValue = getLocalActivityManager()
					.getActivity(
							viewChangeFlipper.hashCode() + ":"
									+ designManager.getCurrentData().getId())
					.onPrepareOptionsMenu(menu);
		} else {
			// The menu is rebuilt each time it opens: app list (7), settings (1), view-app
			// settings (8), version (4) and search (9). Reload (6) is added only for the "google"
			// save location and removed for "local".
			menu.clear();
			menu.add(Menu.NONE, 7, 0, R.string.menu_app_list).setIcon(
					R.drawable.menu_button_application);
			menu.add(Menu.NONE, 1, 1, R.string.menu_settings).setIcon(
					R.drawable.menu_button_setting);
			menu.add(Menu.NONE, 8, 2, R.string.menu_viewapp_settings).setIcon(
					R.drawable.menu_button_refilset);
			menu.add(Menu.NONE, 4, 3, R.string.menu_version).setIcon(
					R.drawable.menu_button_version);
			menu.add(Menu.NONE, 9, 4, R.string.search).setIcon(
					R.drawable.menu_button_search);
			SharedPreferences pref = EleNotePackageUtil.getEleNotePreference(context);
			if (pref.getString("save_location", "google").equals(
					"google")
					&& menu.findItem(6) == null) {
				menu.add(Menu.NONE, 6, 2, R.string.menu_reload).setIcon(
						R.drawable.menu_button_calendar);
			} else if (pref.getString("save_location", "google")
					.equals("local")
					&& menu.findItem(6) != null) {
				menu.removeItem(6);
			}
		}
		return retValue;
	}

	/**
	 * Handles the ids from onPrepareOptionsMenu. Settings, view-app settings and search use
	 * request 3, so their results take the full-refresh branch of onActivityResult; flug starts
	 * true, so every id handled here returns true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flug = false;
		if (viewChangeFlipper != null
				&& getLocalActivityManager().getActivity(
						viewChangeFlipper.hashCode() + ":"
								+ designManager.getCurrentData().getId()) != this
				&& getLocalActivityManager().getActivity(
						viewChangeFlipper.hashCode() + ":"
								+ designManager.getCurrentData().getId()) != null) {
			// 子Activityに処理を委譲
			flug = getLocalActivityManager()
					.getActivity(
							viewChangeFlipper.hashCode() + ":"
									+ designManager.getCurrentData().getId())
					.onOptionsItemSelected(item);
		} else {
			flug = true;
			switch (item.getItemId()) {
			case 1:
				Intent intent = new Intent(this, PreferenceActivity.class);
				startActivityForResult(intent, 3);
				flug = true;
				break;
			case 6:
				final String EVENT_CALENDAR_URI;
				// Older API levels use the older calendar authority. The CalendarReceiver is
				// registered for SYNC_STATE_CHANGED before the forced sync starts, so it can catch
				// the sync's state changes.
				if (Integer.parseInt(Build.VERSION.SDK) < 8) {
					EVENT_CALENDAR_URI = "content://calendar";
				} else {
					EVENT_CALENDAR_URI = "content://com.android.calendar";
				}
				Uri eventUri = Uri.parse(EVENT_CALENDAR_URI);
				Bundle b = new Bundle();
				b.putBoolean("force", true);
				CalendarReceiver mCalendarReceiver = new CalendarReceiver(
						context);
				IntentFilter mIntentFilter = new IntentFilter();
				mIntentFilter.addAction("android.intent.action.SYNC_STATE_CHANGED");
				context.registerReceiver(mCalendarReceiver, mIntentFilter);
				context.getContentResolver().startSync(eventUri, b);
				flug = true;
				break;
			case 4: {
				Intent i = new Intent(this, VersionInfoActivity.class);
				startActivity(i);
				break;
			}
			case 7:
				// Lists the activities that answer this package's main action in a dialog built on
				// AppListAdapter; the chosen one is started explicitly by package and class with
				// request code APPINTENT.
				PackageManager manage = context.getPackageManager();
				Intent intent1 = new Intent();
				intent1.setAction(EleNotePackageUtil.getMainIntentAction(this));
				final List<ResolveInfo> list = manage.queryIntentActivities(
						intent1, PackageManager.GET_ACTIVITIES);
				new AlertDialog.Builder(context).setTitle(
						R.string.app_list_title).setAdapter(
						new AppListAdapter(context, 0, list),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String packageName = list.get(which).activityInfo.packageName;
								String appPath = list.get(which).activityInfo.name;
								Intent intent = new Intent();
								intent.setClassName(packageName, appPath);
								((Activity) context).startActivityForResult(intent,
										APPINTENT);
							}
						}).show();
				flug = true;
				break;
			case 8:
				Intent intent2 = new Intent(this,
						ViewAppPreferenceActivity.class);
				// The view-app settings screen gets view_type 2 plus the current design's package,
				// settings uri and id.
				intent2.putExtra("view_type", 2);
				intent2.putExtra("view_package", designManager.getCurrentData()
						.getPackageName());
				intent2.putExtra("uri", designManager.getCurrentData()
						.getSettingData().getUri());
				intent2.putExtra("view_id", designManager.getCurrentData()
						.getId());
				startActivityForResult(intent2, 3);
				flug = true;
				break;
				// キーワード検索
			case 9:
				// Search is scoped to the current design id, and its result uses request 3.
				Intent intent3 = new Intent(this, SearchInputActivity.class);
				intent3.putExtra("select_calendar", designManager
						.getCurrentData().getId());
				startActivityForResult(intent3, 3);
			}
		}
		return flug;
	}
}
