package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.EleNoteApplication;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.VersionInfoActivity;
import jp.co.velbemex.android.elenote.calendar.adapter.AppListAdapter;
import jp.co.velbemex.android.elenote.calendar.util.CalendarReceiver;
import jp.co.velbemex.android.elenote.calendar.util.CreateCalendarViewActivity;
import jp.co.velbemex.android.elenote.calendar.util.DesignManager;
import jp.co.velbemex.android.elenote.calendar.util.ViewChangedReceiver;
import jp.co.velbemex.android.elenote.calendar.view.NewsDialog;
import jp.co.velbemex.android.elenote.calendar.view.ReviewDialog;
import jp.co.velbemex.android.elenote.calendar.view.WeeklyCalendarView;
import jp.co.velbemex.android.elenote.calendarview.custom.StampTutorialActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.BillingUtil;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoDAO;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.AnimationHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LayoutParams;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.OnFlipListener;
import jp.co.velbemex.android.elenote.util.ViewFlipper;

/**
 * 週表示のカレンダー画面。
 */
public class WeeklyCalendarActivity extends ActivityGroup implements OnFlipListener
{
    private static final String TAG = WeeklyCalendarActivity.class.getSimpleName();
    /**
     * Shared UTC zone. Calendars are switched to it after their instant has been shifted, so their
     * UTC fields read as the local date.
     */
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    private EleNoteApplication app;
    private Context context;

    /**
     * Static, so it counts per process rather than per instance: the tutorial and refill checks in
     * onCreate run only for the first instance created after the process starts.
     */
    private static int startCount = 0;

    /**
     * Holds the current design, the shared current date (setNowCal/getNowCal) and the view-switch
     * flipper; both modes read the week to show from it.
     */
    private DesignManager designManager;

    /**
     * Context whose resources supply the design layouts; they are looked up by name
     * ("weekly_calendar_rootlayout") rather than by R id.
     */
    private Context designContext;

    private int appCount;

    /**
     * The week view that label updates go to. It is reassigned whenever a page is built or the
     * flipper moves, so it must point at the page being shown before deleteLabel/updateData calls.
     */
    private WeeklyCalendarView root;
    /**
     * Cache of week pages. Each child is read as an AbsoluteLayout whose tag is that week's
     * Calendar and whose child 0 is the WeeklyCalendarView; the flip methods keep at most five
     * children.
     */
    private ViewFlipper weekChangeFlipper;
    /**
     * Assigned only in main mode in onCreate; in design mode it stays null until onActivityResult
     * reads it back from the DesignManager. Its hash code forms part of the key for child
     * activities.
     */
    private ViewFlipper viewChangeFlipper;
    private AnimationHelper viewChangeAnimHelper;
    /** メイン画面がアクティブなときのみに受信 */
    private ViewChangedReceiver viewChangedReceiver;
    /**
     * Created only in design mode; setOnTouchEvent, dummyOnTouchEvent and the flip methods
     * dereference it without a null check.
     */
    private AnimationHelper animHelper;

    /**
     * True only when the intent did not ask for the design view. It decides which receiver
     * onResume registers and whether starts are reported.
     */
    private boolean isMainView = false;
    
    /** アプリ起動のリクエストコード */
    private final int APPINTENT = 10;

    private boolean executeFlg = true;
    private boolean termFlg = true;
    private SharedPreferences preference;

    @Override
    protected void onStart() {
      super.onStart();
      // Only the main-mode instance reports its start to analytics.
      if (isMainView) {
        // レポートを送信
        AnalyzeUtil.reportActivityStart(this);
      }
    }

    @Override
    protected void onRestart() {
      super.onRestart();
    }

    /**
     * Runs the one-time checks, sets window features, computes the date to show, then builds main
     * or design mode and fills the first page.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent myIntent = getIntent();

        SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(this);
        // 1回だけの処理
        if (startCount == 0)
        {
            // Incremented before anything else, so a later instance in the same process skips this
            // block even if the tutorial or refill screen is still open.
            startCount ++;
            // スタンプのチュートリアル
            boolean isTutorialShowed = false;
            // The flag is written before the tutorial starts so it is shown only once. Its result
            // comes back with request code 5, where onActivityResult runs the refill check
            // instead, so that check is skipped here.
            if (!settings.getBoolean("stamp_frends_tutorial_showed", false)) {
                settings.edit()
                .putBoolean("stamp_frends_tutorial_showed", true)
                .commit();
                Intent intent = new Intent(this, StampTutorialActivity.class);
                startActivityForResult(intent, 5);
                isTutorialShowed = true;
            }

            if (!isTutorialShowed) {
              // カレンダーリロード対応
              if (settings.getBoolean("refillall", true) && settings.getBoolean("refillflg", false))
              {
                  int refillnum = settings.getInt("refillnum", 0);
                  int refillchecknum = 0;
                  PackageManager pm = getPackageManager();
                  // Counts the entries that need no reload. Example: refillnum 2, the first
                  // package is uninstalled and the second has ADDED 3 / REPLACED 1; refillchecknum
                  // ends at 1, which is not 2, so the reload screen opens.
                  for (int i = 0; i < refillnum; i++) {
                      String refilldata = "refilldata" + String.valueOf(i);
                      try {

                          // アプリ存在チェック
                          pm.getApplicationInfo(settings.getString(refilldata, "nodata"), 0);
                          // Equal ADDED and REPLACED counts mark the entry as fully imported. Both
                          // counters are reset to 0, so on the next launch 0 == 0 keeps it counted
                          // as done.
                          if (settings.getInt((refilldata + "ADDED" ), 0) == settings.getInt((refilldata + "REPLACED" ), 0)) {
                              // 存在はするが全て取り込み済みの場合
                              settings.edit();
                              SharedPreferences.Editor edit = settings.edit();
                              edit.putInt(refilldata + "ADDED", 0);
                              edit.putInt(refilldata + "REPLACED", 0);
                              edit.commit();
                              refillchecknum++;
                          }
                      }
                      catch (PackageManager.NameNotFoundException e) {
                          refillchecknum++;
                      }
                  }

                  // With refillnum 0 the loop never runs and 0 == 0, so the flags are simply
                  // cleared.
                  if (refillchecknum == refillnum) {
                      // アプリが全部バックアップのリロード対象ではない場合
                      SharedPreferences.Editor edit = settings.edit();
                      edit.putBoolean("refillflg", false);
                      edit.putInt("refillnum", 0);
                      edit.commit();
                  }
                  else {
                      // カレンダーリロードを実施する
                      Intent check_intent = new Intent(this, CreateCalendarViewActivity.class);
                      // Request code 3 sends the result to the last branch of onActivityResult,
                      // which redraws only on RESULT_OK.
                      startActivityForResult(check_intent, 3);
                  }
              }
            }
        }

        // ウィンドウ機能の設定
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // PROGRESSタイトルバーを表示
        // Window features must be requested before any setContentView call below, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context = this;
        app = (EleNoteApplication) getApplication();

        // Todo表示設定の取得
        preference = PreferenceManager.getDefaultSharedPreferences(context);
        // Both default to true, matching the defaults used when they are compared in
        // onActivityResult.
        executeFlg = preference.getBoolean("show_execute", true);
        termFlg = preference.getBoolean("show_term", true);

        // TimeZone UTCは変換後のタイムゾーン
        Calendar cal = Calendar.getInstance();
        // Shifts the instant by the zone's raw offset plus the current DST offset, then switches
        // the zone to UTC so the fields read as wall-clock values. Example: in a +9h zone without
        // DST, 15:00 UTC becomes 00:00 of the next day in the UTC fields.
        cal.setTimeInMillis(cal.getTimeInMillis() + cal.getTimeZone().getRawOffset() + cal.get(Calendar.DST_OFFSET));
        cal.setTimeZone(UTC_TIMEZONE);
        if (myIntent != null) {
          long currentMillis = myIntent.getLongExtra("selectDate",0L);
          // A "selectDate" of 0 is treated as absent, so the shifted current time is kept.
          if (currentMillis != 0L) cal.setTimeInMillis(currentMillis);
        }

        if (myIntent != null && myIntent.getBooleanExtra("isDesignView", false)) {
          // Design mode reuses the application's DesignManager and takes its animation helper;
          // viewChangeFlipper is not looked up here.
          designManager = app.getDesignManager(this);
          designManager.getCurrentDesign();
          designContext = designManager.getDesignContext();

          setContentView(R.layout.monthly_desined_mainlayout);
          viewChangeAnimHelper = designManager.getAnimHelper();
        } else {
          // Main mode builds its own DesignManager and stores it on the application for other
          // screens to read.
          designManager = app.getDesignManager(this, true);
          isMainView = true;

          // Records that the weekly view was the last calendar shown. onActivityResult writes this
          // again after every returning screen.
          settings.edit().putString("last_calendar", "Weekly").commit();

         // DesignManagerに保存
          app.setDesignManager(designManager);

          designContext = designManager.getDesignContext();
          // The window is handed to the current data, which must happen after getDesignManager and
          // before changeView/changeRefill below.
          designManager.getCurrentData().setWindow(getWindow());

          // プレミアムへの対応に合わせて切り替え
          if (BillingUtil.isPremiumUser(this)) {
            // Premium users get a layout without the ad area; both layouts must contain
            // viewChangeFlipper and monthChangeFlipper.
            setContentView(R.layout.calendar_non_ad_mainlayout);
          } else {
            setContentView(R.layout.monthly_mainlayout);
          }
          viewChangeFlipper = (ViewFlipper)findViewById(R.id.viewChangeFlipper);
          viewChangeAnimHelper = new AnimationHelper(viewChangeFlipper, 2);
          // The DesignManager gets both the flipper and the helper and listens for flips, so its
          // changeView/changeRefill can swap the contents.
          designManager.setChangeViewFlipper(viewChangeFlipper, viewChangeAnimHelper);
          viewChangeAnimHelper.setFlipListener(designManager);
          // Every touch on the view-switch flipper goes to the helper, and its return value
          // decides whether the event is consumed.
          viewChangeFlipper.setOnTouchListener(new View.OnTouchListener() {

              @Override
              public boolean onTouch(View v, MotionEvent event) {
                  boolean ret = viewChangeAnimHelper.flipWithAnimation(viewChangeFlipper.getCurrentView(), event, context);
                  
                  return ret;
              }
          });

          // Published on the application so other screens can reach the root helper and flipper;
          // onActivityResult publishes them again.
          app.setRootAnimHelper(viewChangeAnimHelper);
          app.setRootViewFlipper(viewChangeFlipper);

          if (!designManager.getCurrentData().isCalendarView()) {
            // Only non-calendar-app data uses the week flipper. The data id is stored as a String
            // tag.
            weekChangeFlipper = (ViewFlipper)findViewById(R.id.monthChangeFlipper);
            weekChangeFlipper.setTag("" + designManager.getCurrentData().getId());
          };
        }

        // The start date is stored before any branch builds views, since changeView/changeRefill
        // read it from the DesignManager.
        designManager.setNowCal(cal);
        if(designManager.getCurrentData().isCalendarView())
        {
            // カレンダーアプリ
            viewChangeFlipper.removeAllViews();
            // Calendar-app data: the flipper is cleared and the DesignManager shows the view for
            // that id.
            designManager.changeView(designManager.getCurrentData().getId(), false);
        }
        else if (!myIntent.getBooleanExtra("isDesignView", false))
        {
            // 通常ビュー
            viewChangeFlipper.removeAllViews();
            // Normal view: the refill for the current id is built at page 0 without animation.
            // myIntent is dereferenced here without a null check, unlike above.
            designManager.changeRefill("" + designManager.getCurrentData().getId(), 0, false);
        }
        else
        {
            // デザイン適応ビュー

            // -----向き変更----
            int orinum = designManager.getDesignContext().getResources()
            .getIdentifier("orientation",
                    "integer",
                    designManager.getDesignContext().getPackageName());
            // Orientation defaults to 1. A design that has an "orientation" integer resource has
            // it shifted by one, so a stored 0 requests 1 and a stored 1 requests 2.
            int orientation = 1;
            if (orinum != 0) {
                orientation = designManager.getDesignContext().getResources().getInteger(orinum) + 1;
            }
            setRequestedOrientation(orientation);

            // レイアウトをインスタンス化
            int frameid = designContext.getResources().getIdentifier("weekly_calendar_rootlayout", "layout", designContext.getPackageName());
            // The design layout is inflated, and the WeeklyCalendarView is inserted at index 0 so
            // later code can read it with getChildAt(0).
            AbsoluteLayout frame = (AbsoluteLayout) designManager.getDesignInflater().inflate(frameid, null);
            root = new WeeklyCalendarView(context, cal, designContext, true, frame);
            designManager.setNowCal(cal);
            frame.addView(root,0,LayoutParams.F_F_PARAMS);
            weekChangeFlipper = (ViewFlipper)findViewById(R.id.monthChangeFlipper);
            weekChangeFlipper.setTag("" + designManager.getCurrentData().getId());
            // The week helper reports flips to this activity, which builds neighbouring pages in
            // onNextFlip/onPreviewFlip.
            animHelper = new AnimationHelper(weekChangeFlipper, 1);
            animHelper.setFlipListener(this);
            // The first page is the flipper's only child, so the cap of five in the flip methods
            // starts from one.
            weekChangeFlipper.addView(frame);
        }
    }

    @Override
    public void onResume()
    {
      super.onResume();

      String urString;
      String versionString = Build.VERSION.SDK;
      // API 7以前に対応
      if (Integer.parseInt(versionString) < 8)
      {
          urString = "content://calendar/events";
      }
      else
      {
          urString = "content://com.android.calendar/events";
      }

      if (isMainView) {
        // 表示変更通知
        viewChangedReceiver = new ViewChangedReceiver(designManager, this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(this));
        registerReceiver(viewChangedReceiver, filter);

        // 広告
        app.setAdView(this);
        // The ad is attached and resumed only in main mode; onPause pauses it.
        app.resumeAdView();
  
      } else {
        IntentFilter filter = new IntentFilter();
        filter.addAction(EleNotePackageUtil.getPackageName(context) + ".intent.action.todo_sync");
        registerReceiver(mIntentReceiver, filter);
      }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The child activity key is the flipper's hashCode, ":" and the current data id.
        // Forwarding happens only when such a child exists and is not this activity.
        if (viewChangeFlipper != null && (getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()) != this) 
                && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()) != null) {
          // ほかのアプリを表示している場合はそのアプリから呼び出されたactivityにタッチイベントを横流しする
          LogWriter.d("WeeklyCalendarActivity", "onTouchEvent call");
          int[] locs = new int[2];
          viewChangeFlipper.getLocationInWindow(locs);
          // Moves the event into the child's coordinates by adding the flipper's top in the
          // window. Example: flipper top at 120 and touch y 50 gives y 170.
          event.setLocation(event.getX(), event.getY() + locs[1]);
          return getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()).onTouchEvent(event);
        } else {
          // それ以外は通常の処理
          return super.onTouchEvent(event);
        }    
    }

    @Override
    public final void onPause()
    {
      // Unregisters whichever receiver onResume registered. Both branches assume onResume ran
      // first for this instance.
      super.onPause();
      if (isMainView) {
        unregisterReceiver(viewChangedReceiver);
        app.pauseAdView();
      } else {
        unregisterReceiver(mIntentReceiver);
      }
    }

    @Override
    public void onContentChanged() {
      // During onCreate's setContentView both flippers are still null, so this call reaches
      // neither the forwarding branch nor moveToCurrentWeek.
      if (viewChangeFlipper != null && (getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()) != this)
              && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()) != null) {
        getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()).onContentChanged();
      } else {
        // Redraws the week for the stored date only when the week flipper exists, i.e. when the
        // main calendar view is shown.
        if (designManager.getNowCal() != null && weekChangeFlipper != null) {
          // メインアプリを表示している場合のみ処理を行う
          moveToCurrentWeek(designManager.getNowCal());
        }
      }
    }

    /**
     * Routes a page's touches first to the week helper for horizontal flips. If that does not take
     * the event, the static TouchStatus.status is set to 1 before the event goes to the
     * view-switch helper.
     */
    public void setOnTouchEvent(final View view) {
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = animHelper.flipWithAnimation(weekChangeFlipper.getCurrentView(), event, context);

                if (!ret && viewChangeAnimHelper != null) {
                    // カレンダーアプリの場合は縦スクロールのみ取得してそれ以外は通さない
                    AnimationHelper.TouchStatus.status = 1;
                    ret = viewChangeAnimHelper.flipWithAnimation(view, event, context);
                }

                return ret;
            }
        });
    }

    // 縦スクロールを拾うため直接TouchEventをAnimHelperに渡している
    public void dummyOnTouchEvent(MotionEvent event, View view)
    {
        // Same routing as setOnTouchEvent, but the result is dropped, so the caller cannot tell
        // whether the event was consumed.
        boolean ret = animHelper.flipWithAnimation(weekChangeFlipper.getCurrentView(), event, context);
        
        if (!ret && viewChangeAnimHelper != null) {
            // カレンダーアプリの場合は縦スクロールのみ取得してそれ以外は通さない
            AnimationHelper.TouchStatus.status = 1;
            viewChangeAnimHelper.flipWithAnimation(view, event, context);
        }
    }

    public void nextFlip()
    {
      weekChangeFlipper.setInAnimation(animHelper.inFromRight);
      weekChangeFlipper.setOutAnimation(animHelper.outToLeft);
      // onNextFlip runs before showNext so the page for the next week exists before the flipper
      // moves to it.
      onNextFlip();
      weekChangeFlipper.showNext();
    }

    public void prevFlip()
    {
      weekChangeFlipper.setInAnimation(animHelper.inFromLeft);
      weekChangeFlipper.setOutAnimation(animHelper.outToRight);
      // onPreviewFlip runs before showPrevious so that, when the first child is shown, the
      // previous week is inserted at index 0 first.
      onPreviewFlip();
      weekChangeFlipper.showPrevious();
    }

    @Override
    public boolean onNextFlip()
    {
      // The shown page's tag holds its week's Calendar. It is cloned so the shown page keeps its
      // own date.
      Calendar cal = (Calendar)weekChangeFlipper.getCurrentView().getTag();
      Calendar newCal = (Calendar)cal.clone();
      // インクリメント
      newCal.add(Calendar.WEEK_OF_MONTH, 1);
      View shownView = weekChangeFlipper.getCurrentView();
      // A page is built only when the last cached page is shown; otherwise the existing next child
      // is reused and only the date and root move. WEEK_OF_MONTH +1 adds seven days, e.g. 29 Jan
      // becomes 5 Feb.
      if(weekChangeFlipper.getCurrentView().equals(weekChangeFlipper.getChildAt(weekChangeFlipper.getChildCount()-1)))
      {
          designContext = designManager.getDesignContext();

          // レイアウトをインスタンス化
          Resources res = designContext.getResources();
          int layoutId = res.getIdentifier("weekly_calendar_rootlayout",
                  "layout",
                  designContext.getPackageName());
          AbsoluteLayout layout = (AbsoluteLayout) designManager.getDesignInflater().inflate(layoutId, null);
          WeeklyCalendarView view = new WeeklyCalendarView(context, newCal, designManager.getDesignContext(), false, layout);
          root = view;
          root.setLayoutParams(LayoutParams.F_F_PARAMS);
          layout.addView(root,0);
          AbsoluteLayout currentView = (AbsoluteLayout)weekChangeFlipper.getCurrentView();

          // Keeps at most five pages: with five children the oldest at index 0 is dropped before
          // appending, leaving five again.
          if (weekChangeFlipper.getChildCount() > 4) {
            // 古いビューを破棄
            weekChangeFlipper.removeViewAt(0);
          }
          weekChangeFlipper.addView(layout, weekChangeFlipper.getChildCount());

      }
      // 次に遷移するカレンダーを取得
      root = (WeeklyCalendarView)((ViewGroup)weekChangeFlipper.getChildAt(weekChangeFlipper.indexOfChild(shownView)+1)).getChildAt(0);
      // root now points at the view in the child after the shown one, and the new date is stored for the
      // DesignManager and onContentChanged.
      designManager.setNowCal(newCal);
      return true;
    }

    @Override
    public final boolean onPreviewFlip()
    {
      // Mirror of onNextFlip: it moves back seven days and builds a page only when the first
      // cached page is shown.
      Calendar cal = (Calendar)weekChangeFlipper.getCurrentView().getTag();
      Calendar newCal = (Calendar)cal.clone();
      // デクリメント
      newCal.add(Calendar.WEEK_OF_MONTH, -1);

      // カレンダーの変更
      if(weekChangeFlipper.getCurrentView().equals(weekChangeFlipper.getChildAt(0)))
      {
        designContext = designManager.getDesignContext();

        // レイアウトをインスタンス化
        Resources res = designContext.getResources();
        int layoutId = res.getIdentifier("weekly_calendar_rootlayout",
                "layout",
                designContext.getPackageName());
        AbsoluteLayout layout = (AbsoluteLayout) designManager.getDesignInflater().inflate(layoutId, null);
        layout.setLayoutParams(LayoutParams.F_F_PARAMS);
        WeeklyCalendarView view = new WeeklyCalendarView(context, newCal, designManager.getDesignContext(), false, layout);
        root = view;
        root.setLayoutParams(LayoutParams.F_F_PARAMS);
        layout.addView(root,0);
        // With five children the last one, the farthest forward, is dropped before the new page is
        // inserted at index 0.
        if (weekChangeFlipper.getChildCount() > 4) {
          // 古いビューを破棄
          weekChangeFlipper.removeViewAt(weekChangeFlipper.getChildCount() - 1);
        }
        AbsoluteLayout currentView = (AbsoluteLayout)weekChangeFlipper.getCurrentView();
        weekChangeFlipper.addView(layout, 0);
      }
      // root is taken from the child just before the displayed index, which is where the earlier
      // week sits when showPrevious runs.
      root = (WeeklyCalendarView)((ViewGroup)weekChangeFlipper.getChildAt(weekChangeFlipper.getDisplayedChild()-1)).getChildAt(0);
      designManager.setNowCal(newCal);
      return true;
    }

    /**
     * Builds today's local date at 00:00 in UTC fields, so at 08:00 in a +9h zone it is still
     * today.
     */
    public void moveToCurrentWeek() {
      Calendar now = Calendar.getInstance();
      now.setTimeInMillis(now.getTimeInMillis() + now.getTimeZone().getRawOffset() + now.get(Calendar.DST_OFFSET));
      now.setTimeZone(TimeZone.getTimeZone("UTC"));
      now.set(Calendar.HOUR_OF_DAY, 0);
      now.set(Calendar.MINUTE, 0);
      now.set(Calendar.SECOND, 0);
      now.set(Calendar.MILLISECOND, 0);
      moveToCurrentWeek(now);
    }

    /**
     * Rebuilds the week only when nothing is shown or the year, month or day differs from the
     * shown page's tag. Example: showing 3 Mar and asked for 3 Mar, nothing is rebuilt and only
     * root is refreshed.
     */
    public void moveToCurrentWeek(Calendar to) {
      Calendar pointer = null;
      if (weekChangeFlipper.getCurrentView() != null) {
        pointer = (Calendar)weekChangeFlipper.getCurrentView().getTag();
      }
      if (pointer == null || to.get(Calendar.YEAR) != pointer.get(Calendar.YEAR) 
           || to.get(Calendar.MONTH) != pointer.get(Calendar.MONTH) || to.get(Calendar.DATE) != pointer.get(Calendar.DATE)) {
        // 新しくVIEWを作る場合 or 再度描画する場合
        int layoutId = designManager.getDesignContext().getResources().getIdentifier("weekly_calendar_rootlayout",
                "layout",
                designContext.getPackageName());
        AbsoluteLayout layout = (AbsoluteLayout) designManager.getDesignInflater().inflate(layoutId, null);

        WeeklyCalendarView view = new WeeklyCalendarView(context, to, designManager.getDesignContext(), true, layout);
        root = view;
        root.setLayoutParams(LayoutParams.F_F_PARAMS);
        designManager.setNowCal(to);
        layout.addView(root,0);
        AbsoluteLayout currentView = (AbsoluteLayout)weekChangeFlipper.getCurrentView();

        // アニメーションを無効化
        weekChangeFlipper.setInAnimation(null);
        weekChangeFlipper.setOutAnimation(null);

        // Every cached page is discarded, leaving a single child at index 0, so root below is read
        // from that one page.
        weekChangeFlipper.removeAllViews();
        weekChangeFlipper.addView(layout, 0);
        weekChangeFlipper.setDisplayedChild(0);

      }
      // 次に遷移するカレンダーを取得
      root = (WeeklyCalendarView)((ViewGroup)weekChangeFlipper.getChildAt(weekChangeFlipper.getChildCount()-1)).getChildAt(0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // When a registered child activity is shown, it builds its own menu. Otherwise this
        // returns true and onPrepareOptionsMenu fills the items.
        if(
                viewChangeFlipper != null && (getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()) != this) 
                  && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()) != null) {
            // カレンダーアプリを表示している場合は対応するActivityのメソッドを呼び出す
            return getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()).onCreateOptionsMenu(menu);
        }

        return true;
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu)
    {
      boolean result = true;
      if(
          viewChangeFlipper != null && (getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()) != this) 
            && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()) != null) {
        // カレンダーアプリを表示している場合は対応するActivityのメソッドを呼び出す
        result = getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()).onPrepareOptionsMenu(menu);
      } else {
        // The menu is cleared and rebuilt on every prepare, so items always match the current mode
        // and setting.
        menu.clear();
        // Item ids are Menu.FIRST plus an offset. With Menu.FIRST being 1, these give ids 7, 1, 8,
        // 4 and 9, which onOptionsItemSelected switches on.
        menu.add(Menu.NONE, Menu.FIRST + 6, 0, R.string.menu_app_list)
            .setIcon(R.drawable.menu_button_application);
        menu.add(Menu.NONE, Menu.FIRST + 0, 1, R.string.menu_settings)
            .setIcon(R.drawable.menu_button_setting);
        menu.add(Menu.NONE, Menu.FIRST + 7, 2, R.string.menu_viewapp_settings)
            .setIcon(R.drawable.menu_button_refilset);
        menu.add(Menu.NONE, Menu.FIRST + 3, 3, R.string.menu_version)
            .setIcon(R.drawable.menu_button_version);
        menu.add(Menu.NONE, Menu.FIRST + 8, 4, R.string.search)
            .setIcon(R.drawable.menu_button_search);

        SharedPreferences pref = EleNotePackageUtil.getEleNotePreference(context);
        // The reload item (id 6) appears only when "save_location" is "google", which is also the
        // default when unset.
        if(pref.getString("save_location", "google").equals("google") && menu.findItem(Menu.FIRST + 5) == null) {
          menu.add(Menu.NONE, Menu.FIRST + 5, 2, R.string.menu_reload)
          .setIcon(R.drawable.menu_button_calendar);
        }
        else if (pref.getString("save_location", "google").equals("local") 
            && menu.findItem(Menu.FIRST + 5) != null) {
          menu.removeItem(Menu.FIRST + 5);
        }
      }

      return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean onOptionsItemSelected = true;
        if(
                viewChangeFlipper != null && (getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()) != this) 
                  && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()) != null) {
          // カレンダーアプリを表示している場合は対応するActivityのメソッドを呼び出す
            return getLocalActivityManager().getActivity(viewChangeFlipper.hashCode() + ":" + designManager.getCurrentData().getId()).onOptionsItemSelected(item);
        }

        Intent intent = null;
        // Ids map as 1 settings, 4 version, 6 calendar reload, 7 app list, 8 view-app settings, 9
        // search; anything else goes to the superclass.
        switch(item.getItemId())
        {
            case 1:
                intent = new Intent(this, PreferenceActivity.class);
                // Request code 3 makes onActivityResult redraw through the DesignManager on
                // RESULT_OK.
                startActivityForResult(intent, 3);
                onOptionsItemSelected = true;
                break;
            case 4:
                intent = new Intent(this, VersionInfoActivity.class);
                startActivity(intent);
                onOptionsItemSelected = true;
                break;
            case 6:
                // 再取込み
                onOptionsItemSelected = true;

                // カレンダーの同期を要求
                String urString;
                // The authority is chosen the same way as in onResume: below API 8 the older one
                // is used.
                String versionString = Build.VERSION.SDK;
                // API 7以前に対応
                if (Integer.parseInt(versionString) < 8)
                {
                    urString = "content://calendar/";
                }
                else
                {
                    urString = "content://com.android.calendar/";
                }
                Uri calUri = Uri.parse(urString);

                Bundle extras = new Bundle();
                extras.putBoolean("force", true);

                CalendarReceiver receiver =
                    new CalendarReceiver(context);

                // カレンダー同期受信
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.SYNC_STATE_CHANGED");
                // A CalendarReceiver is registered on the application-side context for sync-state
                // changes before the sync is requested, so no change can come before it is
                // listening.
                context.registerReceiver(receiver, filter);

                ContentResolver resolver = context.getContentResolver();
                // The "force" extra asks ContentResolver.startSync to sync even if sync is not
                // otherwise due.
                resolver.startSync(calUri, extras);
                break;
            case 7:
                // アプリの一覧と選択
                PackageManager manage = context.getPackageManager();
                Intent intent1 = new Intent();
                intent1.setAction(EleNotePackageUtil.getMainIntentAction(context));
                // Lists activities that answer the package's main-intent action. The list is final
                // so the click listener can index into it with the clicked position.
                final List<ResolveInfo> list = manage.queryIntentActivities (intent1, PackageManager.GET_ACTIVITIES);
                AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(R.string.app_list_title);
                // AdapterAppListAdapterにリスト、レイアウト指定
                ListAdapter apAdapter = new AppListAdapter(context, 0, list);

                // アダプター設定
                alertDialogBuilder.setAdapter(apAdapter,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String packageName = list.get(which).activityInfo.packageName;
                        String appPath = list.get(which).activityInfo.name;
                        Intent intent = new Intent();
                        // The chosen activity is started by explicit package and class name, and
                        // its result returns with APPINTENT (10).
                        intent.setClassName(packageName, appPath);
                        // ここでリストクリック処理
                        ((Activity)context).startActivityForResult(intent, APPINTENT);

                    }
                });
                alertDialogBuilder.show();
                onOptionsItemSelected = true;
                break;
            case 8:
                // 表示アプリ設定
                Intent intent2 = new Intent(this, ViewAppPreferenceActivity.class);
                // view_type 1 and the current data's package, URI and id tell the settings screen
                // which view to configure; request code 3 triggers a redraw on RESULT_OK.
                intent2.putExtra("view_type", 1);
                intent2.putExtra("view_package", designManager.getCurrentData().getPackageName());
                intent2.putExtra("uri", designManager.getCurrentData().getSettingData().getUri());
                intent2.putExtra("view_id", designManager.getCurrentData().getId());
                startActivityForResult(intent2, 3);
                onOptionsItemSelected = true;
                break;
            case 9:
            	Intent search_intent = new Intent(this, SearchInputActivity.class);
            	// Search is limited to the current data id. The return value stays true from its
            	// initial value.
            	search_intent.putExtra("select_calendar",designManager.getCurrentData().getId());
            	startActivityForResult(search_intent, 3);
            	break;

            default:
                onOptionsItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return onOptionsItemSelected;
    }

    /**
     * Vertical flips are not handled here and are reported as not consumed.
     */
    public boolean onDownFlip() {
        return false;
    }

    @Override
    public void onAnimationEnd() {
        // Forwards the end of a page animation to the page root currently points at.
        root.onAnimationEnd();
    }

    @Override
    public boolean onUpFlip() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Clears the touch state that setOnTouchEvent sets to 1, so touches start fresh after the
      // launched screen.
      AnimationHelper.TouchStatus.status = 0;

      app.setDesignManager(designManager);
      // In design mode this is where viewChangeFlipper is first assigned, so it may be non-null
      // only from here on.
      viewChangeFlipper = designManager.getViewChangeFlipper();
      viewChangeAnimHelper = designManager.getAnimHelper();
      app.setRootAnimHelper(viewChangeAnimHelper);
      app.setRootViewFlipper(viewChangeFlipper);

      SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
      settings.edit().putString("last_calendar", "Weekly").commit();
      LogWriter.d("WeeklyCalendarActivity", "onActivityResult requestCode->APPINTENT");
      // Result of the tutorial started in onCreate. The refill check skipped there runs here, with
      // the same counting.
      if(requestCode == 5)
      {
        // チュートリアルからのIntentの場合
        boolean isDialogShowed = false;
        if (settings.getBoolean("refillall", true) && settings.getBoolean("refillflg", false))
        {
            int refillnum = settings.getInt("refillnum", 0);
            int refillchecknum = 0;
            PackageManager pm = getPackageManager();
            for (int i = 0; i < refillnum; i++) {
                String refilldata = "refilldata" + String.valueOf(i);
                try {
                    // アプリ存在チェック
                    pm.getApplicationInfo(settings.getString(refilldata, "nodata"), 0);
                    if (settings.getInt((refilldata + "ADDED" ), 0) == settings.getInt((refilldata + "REPLACED" ), 0)) {
                        refillchecknum++;
                        // 取り込み完了の場合バックアップで登録したカウントを初期化
                        settings.edit();
                        SharedPreferences.Editor edit = settings.edit();
                        edit.putInt(refilldata + "ADDED", 0);
                        edit.putInt(refilldata + "REPLACED", 0);
                        edit.commit();
                    }
                }
                catch (PackageManager.NameNotFoundException e) {
                    refillchecknum++;
                }
            }
            if (refillchecknum == refillnum) {
                // アプリが全部バックアップのリロード対象ではない場合
                SharedPreferences.Editor edit = settings.edit();
                edit.putBoolean("refillflg", false);
                edit.putInt("refillnum", 0);
                edit.commit();
            }
            else
            {
                isDialogShowed = true;
                Intent check_intent = new Intent(this, CreateCalendarViewActivity.class);
                startActivityForResult(check_intent, 3);
            }
        }

        // A redraw here would be followed by another one when the refill screen returns with code
        // 3, so it is skipped when that screen was started.
        if (!isDialogShowed) {
          // カレンダーを取り込む様にダイアログが表示された場合以外は、再描画
          designManager.refreshView();
        }
      }
      else if (requestCode != 3
              && (intent == null || !intent.getBooleanExtra("drawView", false)))
      {
        if (intent != null &&
                intent.getBooleanExtra("todo", false)) {
          if (intent != null &&
                  intent.getBooleanExtra("isSync", false)) {
            // タスク同期の場合
            LogWriter.d("MonthlyCalendarActivity", "isSync -> true -> allReset");
            deleteTodoDataExecute();
            designManager.init();
            designManager.getCurrentDesign();
            designContext = designManager.getDesignContext();

            // Todo表示の場合のみ
            if (designManager.getCurrentData().isVisibleTodo()) {
              showTodoDataExecute();
            }
          } else {
            preference = PreferenceManager.getDefaultSharedPreferences(context);
            // Neither setting changed. If both are off there is nothing to redraw; otherwise only
            // the entries listed in the result are patched.
            if (preference.getBoolean("show_execute", true) == executeFlg
                    && preference.getBoolean("show_term", true) == termFlg) {
              // 期限・実行とも変化無し
              if (!preference.getBoolean("show_execute", true) && !preference.getBoolean("show_term", true)) {
                // 期限・実行とも表示を更新しない場合
                LogWriter.d("WeeklyCalendarActivity", "todoPreference-- noTouch");
              } else {
                LogWriter.d("WeeklyCalendarActivity", "todoPreference-- oneView");
                // 期限・実行どちらかの表示更新をする場合
                if (intent != null) {
                  // Request code 1 is skipped here because its eventID list is applied by the
                  // block below, which avoids applying it twice.
                  if (requestCode != 1
                          && intent.getStringArrayExtra("eventID") != null) {
                    // タスク更新対象有りの場合
                    LogWriter.d("WeeklyCalendarActivity", "onActivityResult----readTodoDataExecute!!!");
                    readTodoDataExecute(intent);
                  } else {
                    LogWriter.d("WeeklyCalendarActivity", "onActivityResult----not--readTodoDataExecute..");
                  }
                }
              }
            } else if (!preference.getBoolean("show_execute", true) && !preference.getBoolean("show_term", true)) {
              // 期限・実行とも表示を消す
              LogWriter.d("WeeklyCalendarActivity", "todoPreference-- allDelete");
              deleteTodoDataExecute();
            } else {
              // 期限・実行とも表示
              LogWriter.d("WeeklyCalendarActivity", "todoPreference-- allView");
              deleteTodoDataExecute();
              showTodoDataExecute();
            }
            // The snapshot is refreshed so the next comparison is against the settings now in use.
            executeFlg = preference.getBoolean("show_execute", true);
            termFlg = preference.getBoolean("show_term", true);
          }
        }

        // Only an OK result for request code 1 without "drawView" reaches the event patching.
        if (resultCode == RESULT_OK && requestCode == 1 && intent != null
                && !intent.getBooleanExtra("drawView", false))
        {
          if(intent.getBooleanExtra("isFinish", false))
          {
            // ファイナライズ
            finish();
          }
          else if(intent != null)
          {
            // 更新されたイベントの情報
            String[] ids = intent.getStringArrayExtra("eventID");
            // Missing arrays become empty lists, so the code below runs on empty input without
            // errors and changes nothing.
            String[] methods = intent.getStringArrayExtra("method");
            boolean[] retIsTodo = intent.getBooleanArrayExtra("isTodo");

            List<String> idArray = new ArrayList<String>();
            if (ids != null) idArray = new ArrayList<String>(Arrays.asList(ids));

            List<String> methodArray = new ArrayList<String>();
            if (methods != null) methodArray = new ArrayList<String>(Arrays.asList(methods));

            List<Boolean> isTodoArray = new ArrayList<Boolean>();
            if (retIsTodo != null) {
              for (int i=0;i<retIsTodo.length;i++) {
                isTodoArray.add(retIsTodo[i]);
              }
            }

            //エントリーの分解
            for (int k=0; k<idArray.size(); k++) {
              // Each "update" is replaced by a "delete" and an "insert" appended at the end; k--
              // re-examines the element that slid into slot k. Example: [5 update, 7 insert]
              // becomes [7 insert, 5 delete, 5 insert].
              if (methodArray.get(k).equals("update")) {
                //アップデートを取り除き、削除→追加を追加
                String id = idArray.get(k);
                idArray.remove(k);
                methodArray.remove(k);
                boolean isDummy = isTodoArray.remove(k);

                idArray.add(id);
                methodArray.add("delete");
                isTodoArray.add(isDummy);

                idArray.add(id);
                methodArray.add("insert");
                isTodoArray.add(isDummy);

                // index調整
                k--;
              }
            }

            ids = idArray.toArray(new String[0]);
            methods = methodArray.toArray(new String[0]);
            retIsTodo = new boolean[isTodoArray.size()];
            for (int i=0;i<isTodoArray.size() ;i++ ) {
              retIsTodo[i] = isTodoArray.get(i);
            }

            //ソート
            int min, strong, substrong;
            String dummyid, dummymethod;
            boolean dummyIsTodo;
            strong = 0;
            // Selection sort by rank (delete 0, update 1, insert 2), so deletions run before
            // insertions. The three arrays are swapped together to stay aligned. Example: [7
            // insert, 5 delete, 5 insert] becomes [5 delete, 7 insert, 5 insert].
            for (int i=0; i<ids.length-1; i++) {
              if (methods[i].equals("delete")) {
                strong = 0;
              } else if (methods[i].equals("update")) {
                strong = 1;
              } else if (methods[i].equals("insert")) {
                strong = 2;
              }
              min = strong;
              int k = i;

              substrong = 0;
              for (int j=i+1;j<ids.length;j++ ) {
                if (methods[j].equals("delete")) {
                  substrong = 0;
                } else if (methods[j].equals("update")) {
                  substrong = 1;
                } else if (methods[j].equals("insert")) {
                  substrong = 2;
                }
                if (substrong < min) {
                  min = substrong;
                  k = j;
                }
              }

              dummyid = ids[i];
              ids[i] = ids[k];
              ids[k] = dummyid;


              dummymethod = methods[i];
              methods[i] = methods[k];
              methods[k] = dummymethod;


              dummyIsTodo = retIsTodo[i];
              retIsTodo[i] = retIsTodo[k];
              retIsTodo[k] = dummyIsTodo;
            }
            // Labels are checked against the shown page only, and root is assumed to be that
            // page's view.
            AbsoluteLayout frame = (AbsoluteLayout)weekChangeFlipper.getCurrentView();
            for (int i=0; i<ids.length; i++)
            {
              // Ids arrive as strings and are parsed here. A non-numeric id throws
              // NumberFormatException.
              int id = Integer.parseInt(ids[i]);
              // For an update, an existing label view with that id is removed before the data is
              // re-read; if there is none, only the add is done.
              if(methods[i].equals("update"))
              {
                // アップデート対応
                if(frame.findViewById(id) == null)
                {
                  if (retIsTodo[i]) {
                    root.updateTodoData(id);
                  } else {
                    root.updateData(id);
                  }
                }
                else
                {
                  if (retIsTodo[i]) {
                    root.deleteTodoLabel(id);
                    root.updateTodoData(id);
                  } else {
                    root.deleteLabel(id);
                    root.updateData(id);
                  }
                }
              }
              else if(methods[i].equals("insert"))
              {
                // 追加対応
                if (retIsTodo[i]) {
                  root.updateTodoData(id);
                } else {
                  root.updateData(id);
                }
              }
              else if(methods[i].equals("delete"))
              {
                // 削除対応
                if (retIsTodo[i]) {
                  root.deleteTodoLabel(id);
                } else {
                  root.deleteLabel(id);
                }
              }
            }

            //1枚のみのカレンダーアプリを調整する
            if (viewChangeFlipper != null) {
              // Animations are cleared so removing pages cannot start a transition.
              viewChangeFlipper.setInAnimation(null);
              viewChangeFlipper.setOutAnimation(null);

              // Removes every child except the shown one; i-- compensates for the shift. Example:
              // [A, B, C] with B shown: A is removed, B kept, C removed, leaving [B].
              for (int i=0; i < viewChangeFlipper.getChildCount(); i++)
              {
                if (viewChangeFlipper.getChildAt(i) != viewChangeFlipper.getCurrentView())
                {
                  viewChangeFlipper.removeViewAt(i);
                  i--;
                }
              }
            }

            //次に遷移するカレンダーを調整
            weekChangeFlipper.setInAnimation(null);
            // The cached neighbour weeks are discarded so they are rebuilt with the changed data
            // on the next flip.
            weekChangeFlipper.setOutAnimation(null);
            View nowView;
            nowView = weekChangeFlipper.getCurrentView();
            for (int i=0; i < weekChangeFlipper.getChildCount(); i++)
            {
              if (weekChangeFlipper.getChildAt(i) != nowView)
              {
                weekChangeFlipper.removeViewAt(i);
                i--;
              }

            }

          }
        }
      }
      else
      {
        // Request code 3 or a "drawView" result: the DesignManager redraws only when the screen
        // reported RESULT_OK.
        if (resultCode == RESULT_OK) {
          // 再描画
          designManager.refreshView();
        }
      }
    }

    public void deleteTodoDataExecute() {
        SQLiteDatabase db = (new ContentDBHelper(context)).getWritableDatabase();
        TodoDAO todoDAO = new TodoDAO(db,context);
        List<Integer> retIdList = new ArrayList<Integer>();
        retIdList = todoDAO.findAllNo();
        for (int i=0; i<retIdList.size(); i++) {
            root.deleteTodoLabel(retIdList.get(i));
        }
        db.close();
        return;
    }

    public void showTodoDataExecute() {
        SQLiteDatabase db = (new ContentDBHelper(context)).getWritableDatabase();
        TodoDAO todoDAO = new TodoDAO(db,context);
        List<Integer> retIdList = new ArrayList<Integer>();
        retIdList = todoDAO.findAllActivNo();
        for (int i=0; i<retIdList.size(); i++) {
            root.updateTodoData(retIdList.get(i));
        }
        db.close();
        return;
    }

    /**
     * Same patching as the request-code-1 block in onActivityResult. It requires the eventID,
     * method and isTodo extras to be present, since the arrays are not null-checked here.
     */
    public void readTodoDataExecute(Intent intent) {
        if(intent.getBooleanExtra("isFinish", false))
        {
            // ファイナライズ
            finish();
        }
        else if(intent != null)
        {
            // 更新されたイベントの情報
            String[] ids = intent.getStringArrayExtra("eventID");
            String[] methods = intent.getStringArrayExtra("method");
            boolean[] retIsTodo = intent.getBooleanArrayExtra("isTodo");

            List<String> idArray = new ArrayList<String>(Arrays.asList(ids));
            List<String> methodArray = new ArrayList<String>(Arrays.asList(methods));
            List<Boolean> isTodoArray = new ArrayList<Boolean>();
            for (int i=0;i<retIsTodo.length;i++) {
              isTodoArray.add(retIsTodo[i]);
            }

            //エントリーの分解
            for (int k=0; k<idArray.size(); k++) {
              // Splits each "update" into a trailing "delete" and "insert", as in
              // onActivityResult, with k-- rechecking the shifted slot.
              if (methodArray.get(k).equals("update")) {
                //アップデートを取り除き、削除→追加を追加
                String id = idArray.get(k);
                idArray.remove(k);
                methodArray.remove(k);
                boolean isDummy = isTodoArray.remove(k);

                idArray.add(id);
                methodArray.add("delete");
                isTodoArray.add(isDummy);

                idArray.add(id);
                methodArray.add("insert");
                isTodoArray.add(isDummy);

                // index調整
                k--;
              }
            }

            ids = idArray.toArray(new String[0]);
            methods = methodArray.toArray(new String[0]);
            retIsTodo = new boolean[isTodoArray.size()];
            for (int i=0;i<isTodoArray.size() ;i++ ) {
              retIsTodo[i] = isTodoArray.get(i);
            }

            //ソート
            int min, strong, substrong;
            String dummyid, dummymethod;
            boolean dummyIsTodo;
            strong = 0;
            // Orders the entries delete, update, insert by selection sort, swapping all three
            // arrays together.
            for (int i=0; i<ids.length-1; i++) {
              if (methods[i].equals("delete")) {
                strong = 0;
              } else if (methods[i].equals("update")) {
                strong = 1;
              } else if (methods[i].equals("insert")) {
                strong = 2;
              }
              min = strong;
              int k = i;
              substrong = 0;
              for (int j=i+1;j<ids.length;j++ ) {
                if (methods[j].equals("delete")) {
                  substrong = 0;
                } else if (methods[j].equals("update")) {
                  substrong = 1;
                } else if (methods[j].equals("insert")) {
                  substrong = 2;
                }
                if (substrong < min) {
                  min = substrong;
                  k = j;
                }
              }

              dummyid = ids[i];
              ids[i] = ids[k];
              ids[k] = dummyid;


              dummymethod = methods[i];
              methods[i] = methods[k];
              methods[k] = dummymethod;


              dummyIsTodo = retIsTodo[i];
              retIsTodo[i] = retIsTodo[k];
              retIsTodo[k] = dummyIsTodo;
            }
            AbsoluteLayout frame = (AbsoluteLayout)weekChangeFlipper.getCurrentView();
            for (int i=0; i<ids.length; i++)
            {
              int id = Integer.parseInt(ids[i]);
              // Each entry is applied to root, which must be the view of the shown page looked up
              // in frame.
              if(methods[i].equals("update"))
              {
                // アップデート対応
                if(frame.findViewById(id) == null)
                {
                  if (retIsTodo[i]) {
                    root.updateTodoData(id);
                  } else {
                    root.updateData(id);
                  }
                }
                else
                {
                  if (retIsTodo[i]) {
                    root.deleteTodoLabel(id);
                    root.updateTodoData(id);
                  } else {
                    root.deleteLabel(id);
                    root.updateData(id);
                  }
                }
              }
              else if(methods[i].equals("insert"))
              {
                // 追加対応
                if (retIsTodo[i]) {
                  root.updateTodoData(id);
                } else {
                  root.updateData(id);
                }
              }
              else if(methods[i].equals("delete"))
              {
                // 削除対応
                if (retIsTodo[i]) {
                  root.deleteTodoLabel(id);
                } else {
                  root.deleteLabel(id);
                }
              }
            }

            //１枚のみのカレンダーアプリを調整する
            if (viewChangeFlipper != null) {
              viewChangeFlipper.setInAnimation(null);
              viewChangeFlipper.setOutAnimation(null);

              // Keeps only the shown child of the view-switch flipper, with i-- after each
              // removal.
              for (int i=0; i < viewChangeFlipper.getChildCount(); i++)
              {
                if (viewChangeFlipper.getChildAt(i) != viewChangeFlipper.getCurrentView())
                {
                  viewChangeFlipper.removeViewAt(i);
                  i--;
                }
              }
            }

            //次に遷移するカレンダーを調整
            weekChangeFlipper.setInAnimation(null);
            weekChangeFlipper.setOutAnimation(null);
            View nowView = weekChangeFlipper.getCurrentView();
            // Drops cached neighbour weeks so later flips rebuild them with current data.
            for (int i=0; i < weekChangeFlipper.getChildCount(); i++)
            {
              if (weekChangeFlipper.getChildAt(i) != nowView)
              {
                weekChangeFlipper.removeViewAt(i);
                i--;
              }

            }

        }
    }

    /**
     * Todo同期の通知を受信するBroadcastReceiver
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(EleNotePackageUtil.getPackageName(context) + ".intent.action.todo_sync"))
            {
                deleteTodoDataExecute();
                showTodoDataExecute();
            }
        }
    };

    /**
     * Back shows the review dialog first, then the news dialog, and closes the screen only when
     * neither was shown.
     */
    @Override
    public void onBackPressed() {
        // レビュー＞ニュース＞終了の順で表示

        boolean isReviewDialogShowed = ReviewDialog.showReviewDialog(this);
        if (!isReviewDialogShowed) {
            // ニュースが存在すれば表示
            boolean isNewsDialogShowed = NewsDialog.showNewsDialog(this);

            if (!isNewsDialogShowed) {
                // どれも表示されなかった場合
                super.onBackPressed();
            }
        } else {
            // 最後のニュース表示時間を更新
            SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Stores today's local midnight, e.g. 00:00:00.000 of the current day, as the last
            // news time when the review dialog was shown.
            settings.edit().putLong("news_last_show_time", cal.getTimeInMillis()).commit();
        }
    }

}
