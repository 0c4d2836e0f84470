package jp.co.velbemex.android.elenote.calendarview.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CalendarUtil;
import jp.co.velbemex.android.elenote.calendarview.custom.view.AbstCalendarView;
import jp.co.velbemex.android.elenote.util.AnimationHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.OnFlipListener;
import jp.co.velbemex.android.elenote.util.ViewFlipper;

/**
 * Subclasses supply createCurrentView to build a view for a calendar, and
 * moveToPrevCalendar/moveToNextCalendar to shift mCurrentCalendar; getViewType picks a type code
 * from the concrete subclass.
 */
public abstract class AbstCalendarActivity extends Activity implements OnFlipListener {
    /** 設定画面起動用リクエストコード */
    public static final int INTENT_REQUEST_CODE_SETTING = 1;
    public static final int INTENT_REQUEST_CODE_APPS = 2;
    /** 日別表示起動用リクエストコード */
    public static final int INTENT_REQUEST_CODE_EVENT_VIEW = 3;
    /** ToDo用リクエストコード */
    public static final int INTENT_REQUEST_CODE_TODO = 4;

    /** removeFlipperViewですべてのViewを削除する指定 */
    public static final int FP = -1;
    /**
     * Calendars here hold millis shifted by the local offset and are then set to UTC, so their UTC
     * field values read as local wall-clock time; see onCreate.
     */
    protected static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    /**
     * Shared by the addView calls that pass layout params here; both dimensions fill the flipper.
     */
    public static final ViewGroup.LayoutParams F_F_PARAMS = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

    Context mContext;
    SharedPreferences mSettings;
    SharedPreferences mDefaultSettings;

    /** カレンダーViewをさばくViewFlipper */
    ViewFlipper mCalendarFlipper;

    /** 表示中のカレンダー */
    Calendar mCurrentCalendar;

    /** 表示中のカレンダーView */
    AbstCalendarView mCurrentCalendarView;

    /** カレンダー変更アニメーションをつかさどるフラッパー */
    AnimationHelper mCalendarAnimationHelper;

    /** 表示形式変更アニメーションをつかさどるフラッパー */
    AnimationHelper mViewAnimationHelper;

    /** カレンダーViewID */
    int mViewId;

    protected ViewSettingData mViewSettingData;

    private boolean executeFlg = true;
    private boolean termFlg = true;

    private String[] mResultIds;
    private String[] mResultMethods;
    private boolean[] mRetIsTodo;
    /**
     * When true, setResultIntent tells the parent to refresh and redraw; set on launch with the
     * refresh extra and after a settings or refresh result.
     */
    private boolean mResultRefresh;
    /**
     * A pending refresh broadcast, sent by the next onResume and then cleared.
     */
    private boolean mIsRefresh = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it, after the
     * current callback returns.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar feature must be requested before setContentView below, which is why it
        // comes right after super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            requestWindowFeature(Window.FEATURE_ACTION_BAR);
        }

        mContext = this;

        // Preferenceのインスタンスを取得
        mSettings = EleNotePackageUtil.getEleNotePreference(mContext);
        // Two preference stores are kept; the default shared preferences hold the
        // show_execute/show_term display flags read below and in onActivityResult.
        mDefaultSettings = PreferenceManager.getDefaultSharedPreferences(mContext);

        // インテントからカレンダーを取得
        long currentMillis = getIntent().getLongExtra("selectDate", 0);
        // A missing viewId yields 0, which is still passed to ViewSettingData and to every screen
        // started from here.
        mViewId = getIntent().getIntExtra("viewId", 0);


        // The settings lookup uses getViewType, so it depends on which subclass is running.
        mViewSettingData = ViewSettingData.getInstanceFromViewId(this, mViewId, getViewType());

        // 現在日時の取得
        mCurrentCalendar = Calendar.getInstance();
        // timeZone補正
        mCurrentCalendar.setTimeInMillis(mCurrentCalendar.getTimeInMillis() + mCurrentCalendar.getTimeZone().getRawOffset()
                + mCurrentCalendar.get(Calendar.DST_OFFSET));
        // Adding the raw and daylight offsets and then switching to UTC makes UTC fields equal
        // local wall-clock time: at 10:00 in a zone 9 hours ahead, the millis mean 01:00 UTC,
        // become 10:00 UTC after adding 9 hours, and get(HOUR_OF_DAY) then returns 10.
        mCurrentCalendar.setTimeZone(UTC_TIMEZONE);

        // A selectDate extra replaces the shifted current time; 0, the default when the extra is
        // missing, keeps the shifted now.
        if (currentMillis != 0) {
            mCurrentCalendar.setTimeInMillis(currentMillis);
        }


        setContentView(R.layout.activity_calendar_base);

        mCalendarFlipper = (ViewFlipper) findViewById(R.id.vf_calendar);

        // The first view is built with isInitShow true; neighbours built later during flips pass
        // false.
        mCurrentCalendarView = createCurrentView(mCurrentCalendar, true);
        mCalendarFlipper.addView(mCurrentCalendarView);

        // カレンダーの移動
        mCalendarAnimationHelper = new AnimationHelper(mCalendarFlipper, 1);
        // The calendar-move helper and the view-change helper drive the same flipper and both
        // report back to this activity through OnFlipListener.
        mCalendarAnimationHelper.setFlipListener(this);
        // 表示形式の変更
        mViewAnimationHelper = new AnimationHelper(mCalendarFlipper, 2);
        mViewAnimationHelper.setFlipListener(this);

        setOnTouchListener(mCalendarFlipper);
        // mDrawerLayout must be set here, before onResume, onPrepareOptionsMenu, onKeyDown and
        // onBackPressed use it.
        mDrawerLayout = (DrawerLayout)findViewById(R.id.layout_drawer);

        executeFlg = mDefaultSettings.getBoolean("show_execute",true);
        termFlg = mDefaultSettings.getBoolean("show_term",true);

        // When launched with refresh set, the parent's result is filled at once, so it carries
        // refresh and drawView true even if no later result arrives.
        mResultRefresh = getIntent().getBooleanExtra("refresh", false);
        if (mResultRefresh) {
            Intent intent = new Intent();
            setResultIntent(intent);
            getParent().setResult(RESULT_OK, intent);
        }
        LogWriter.d("AbstCalendarActivity", "onCreate executeFlg=" + executeFlg + " termFlg=" + termFlg + " mResultRefresh=" + mResultRefresh);
    }

    public int getViewId(){
        return mViewId;
    }

    /**
     * Maps the concrete subclass to a type code: 1 for monthly, 2 for weekly, 3 for any other
     * subclass.
     */
    public int getViewType(){
        if( this instanceof MonthlyCalendarActivity  ){
            return 1;
        }else if( this instanceof WeeklyCalendarActivity  ){
            return 2;
        }else{
            return 3;
        }

    }

    /**
     * ViewFlipper上のタッチ/フリックイベントのListener登録
     *
     * @param view
     *            Flipper全体の大本のView(親)を指定すること
     */
    public final void setOnTouchListener(View view) {
        // Each touch goes first to the calendar-move helper; only when that returns false is the
        // shared static touch status set to 1 and the view-change helper tried. The returned flag
        // tells Android whether the event was consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // カレンダーの移動
                boolean ret = mCalendarAnimationHelper.flipWithAnimation(mCalendarFlipper.getCurrentView(), event, mContext);
                if (!ret) {
                    AnimationHelper.TouchStatus.status = 1;
                    ret = mViewAnimationHelper.flipWithAnimation(mCalendarFlipper.getCurrentView(), event, mContext);
                }

                return ret;
            }
        });
    }

    /**
     * CalendarViewを削除し、同時にViewFlipperからも除去する
     *
     * @param which
     *            removeのParameter。-1の場合はViewFlipper上すべてのViewを削除し、また、ViewFlipperの中身もすべて削除する
     */
    private void removeFlipperView(int which) {
        AbstCalendarView indexView = null;
        // With FP every child is cleared recursively before removal; the flipper itself is passed
        // to cleanupView, so its own background is cleared as well.
        if (which == FP) {
            cleanupView(mCalendarFlipper);
            mCalendarFlipper.removeAllViews();
            LogWriter.d("AbstCalendarActivity", "removeFlipperView all");
        } else {

            indexView = (AbstCalendarView) mCalendarFlipper.getChildAt(which);
            // The child is detached and then stripped of its drawables, so the index must be
            // valid; removal shifts later children down by one.
            mCalendarFlipper.removeViewAt(which);
            cleanupView(indexView);

            LogWriter.d("AbstCalendarActivity", "removeFlipperView indexView=" + indexView.getStartCalendar().getTime().toLocaleString());
        }
    }

    /**
     * 引数で指定した日の日別表示を起動する
     *
     * @param selectDate
     *            指定する日。ミリ秒で指定すること
     */
    public void startDailyActivity(long selectDate) {
        // Cached neighbours are dropped before leaving, so only the current view stays in the
        // flipper.
        removeViewExpectCurrent();
        // カレンダー日別の起動
        Intent intent = new Intent();
        // The daily screen is addressed by a class-name string built from the package helpers and
        // gets the same viewId; its result returns to onActivityResult under the event-view
        // request code.
        intent.setClassName(EleNotePackageUtil.getPackageName(mContext), EleNotePackageUtil.getClassPackage()
                + ".calendar.DailyCalendarActivity");
        intent.putExtra("selectDate", selectDate);
        intent.putExtra("viewId", mViewId);

        ((Activity) mContext).startActivityForResult(intent, INTENT_REQUEST_CODE_EVENT_VIEW);
    }

    /**
     * 次の月/Flipper上に現在のカレンダーがある場合はFlipper上のViewを使い回す
     *
     * @param isFlipUp
     *            次の場合はtrue
     */
    private void moveToCurrentCalendar(boolean isFlipUp) {

        // editFlipperIndex is the end of the flipper in the direction of travel; if the displayed
        // view sits there, no cached neighbour exists and one must be built.
        int editFlipperIndex;
        if (isFlipUp) {
            // 次の月があるときの項目追加
            editFlipperIndex = mCalendarFlipper.getChildCount() - 1;
        } else {
            // 前の月があるときの項目追加
            editFlipperIndex = 0;
        }

        if (mCalendarFlipper.getCurrentView().equals(mCalendarFlipper.getChildAt(editFlipperIndex))) {
            // まだない場合はFlipperに追加
            AbstCalendarView present = createCurrentView(mCurrentCalendar, false);

            // Caps the flipper at three views: with [A,B,C] showing C and a forward flip, D is
            // built, A is dropped and D appended, giving [B,C,D]. With two or fewer children
            // nothing is removed.
            if (mCalendarFlipper.getChildCount() > 2) {
                // 移動方向と反対側の端のViewを削除する
                if (isFlipUp) {
                    removeFlipperView(0);
                } else {
                    removeFlipperView(mCalendarFlipper.getChildCount() - 1);
                }
            }

            if (isFlipUp) {
                // Forward views go at the end and backward ones at index 0, so showNext or
                // showPrevious reaches the new view.
                mCalendarFlipper.addView(present, mCalendarFlipper.getChildCount(), F_F_PARAMS);
            } else {
                mCalendarFlipper.addView(present, 0, F_F_PARAMS);
            }

            mCurrentCalendarView = present;
        } else {
            // すでにFlipperに存在する場合はそこから取得
            if (isFlipUp) {
                // A cached neighbour one position after or before the displayed view is reused
                // without being rebuilt.
                mCurrentCalendarView = (AbstCalendarView) mCalendarFlipper.getChildAt(mCalendarFlipper.indexOfChild(mCalendarFlipper
                        .getCurrentView()) + 1);
            } else {
                mCurrentCalendarView = (AbstCalendarView) mCalendarFlipper.getChildAt(mCalendarFlipper.indexOfChild(mCalendarFlipper
                        .getCurrentView()) - 1);
            }
        }

        // カレンダーの移動を通知
        Intent intent = new Intent();
        // Receivers learn the new mCurrentCalendar millis through the change_calendar extra.
        intent.setAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(mContext));
        intent.putExtra("change_calendar", mCurrentCalendar.getTimeInMillis());
        sendBroadcast(intent);

        LogWriter.d("AbstCalendarActivity", "mCurrentCalendarView=" + mCurrentCalendarView);
    }

    /**
     * Implementations shift mCurrentCalendar one step back or forward; they run before
     * moveToCurrentCalendar, which reads the updated value.
     */
    protected abstract void moveToPrevCalendar();

    protected abstract void moveToNextCalendar();

    /**
     * Jumps without animation: the new view is built before the flipper is emptied and added only
     * afterwards, so the full cleanup cannot strip its drawables. The passed calendar is stored as
     * is, so later moves change the caller's object.
     */
    public final void moveToCalendar(Calendar cal) {
        mCurrentCalendar = cal;
        mCurrentCalendarView = createCurrentView(mCurrentCalendar, true);
        mCalendarFlipper.setInAnimation(null);
        mCalendarFlipper.setOutAnimation(null);
        removeFlipperView(FP);
        mCalendarFlipper.addView(mCurrentCalendarView, mCalendarFlipper.getChildCount(), F_F_PARAMS);
        mCalendarFlipper.setDisplayedChild(0);

        // カレンダーの移動を通知
        Intent intent = new Intent();
        intent.setAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(mContext));
        intent.putExtra("change_calendar", mCurrentCalendar.getTimeInMillis());
        sendBroadcast(intent);
    }

    /**
     * isInitShow is true for the first view and for jumps, false for flip neighbours.
     */
    protected abstract AbstCalendarView createCurrentView(Calendar cal, boolean isInitShow);

    @Override
    public boolean onPreviewFlip() {
        // Animations are set before the move, so the flipper change that follows slides in from
        // the left and out to the right.
        mCalendarFlipper.setInAnimation(mCalendarAnimationHelper.inFromLeft);
        mCalendarFlipper.setOutAnimation(mCalendarAnimationHelper.outToRight);

        moveToPrevCalendar();
        moveToCurrentCalendar(false);

        return true;
    }

    @Override
    public boolean onNextFlip() {
        // Same sequence as onPreviewFlip, mirrored: slide from the right, then advance and reuse
        // or append the next view.
        mCalendarFlipper.setInAnimation(mCalendarAnimationHelper.inFromRight);
        mCalendarFlipper.setOutAnimation(mCalendarAnimationHelper.outToLeft);

        moveToNextCalendar();
        moveToCurrentCalendar(true);

        return true;
    }

    /**
     * Programmatic flip where leftFlip true goes forward. The callback first places or finds the
     * neighbour, then showNext or showPrevious displays it; in the other order the flipper would
     * step to a view that is not yet the right one.
     */
    public void calendarFlip(boolean leftFlip) {
        if (leftFlip) {
            onNextFlip();
            mCalendarFlipper.showNext();
        } else {
            onPreviewFlip();
            mCalendarFlipper.showPrevious();
        }
    }

    @Override
    public boolean onUpFlip() {
        // This flip does not move the calendar here: the flipper is trimmed to the current view
        // and a broadcast with move=next and the current millis asks receivers to act. Returning
        // false reports the flip as not handled by this activity.
        removeViewExpectCurrent();
        Intent intent = new Intent();
        intent.setAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(mContext));
        intent.putExtra("move", "next");
        intent.putExtra("startDate", mCurrentCalendar.getTimeInMillis());
        sendBroadcast(intent);

        return false;
    }

    /**
     * Only broadcasts show=view_dialog with the current millis; the receiver decides what to
     * display.
     */
    public void showViewList() {
        Intent intent = new Intent();
        intent.setAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(mContext));
        intent.putExtra("show", "view_dialog");
        intent.putExtra("startDate", mCurrentCalendar.getTimeInMillis());
        sendBroadcast(intent);

    }

    @Override
    public boolean onDownFlip() {
        // Mirror of onUpFlip, sending move=prev.
        removeViewExpectCurrent();
        Intent intent = new Intent();
        intent.setAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(mContext));
        intent.putExtra("move", "prev");
        intent.putExtra("startDate", mCurrentCalendar.getTimeInMillis());
        sendBroadcast(intent);

        return false;

    }

    @Override
    public void onAnimationEnd() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LogWriter.d("AbstCalendarActivity", "onCreateOptionsMenu");
        // Returning true lets the framework go on to onPrepareOptionsMenu, where the drawer is
        // toggled instead.
        return true;
    }

    /**
     * True once the first menu preparation since the last resume has toggled the drawer.
     */
    private boolean mIsPrepareOptionsMenu = false;

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is emptied and false returned, so no options menu appears; only the first
        // preparation after each resume toggles the drawer, and later menu presses are handled in
        // onKeyDown.
        menu.clear();
        LogWriter.d("AbstCalendarActivity", "onPrepareOptionsMenu");
        // オプションメニューの代わりに、初回のみドロワーを開閉する
        if (!mIsPrepareOptionsMenu) {
            View leftDrawerView = findViewById(R.id.left_drawer);
            if (mDrawerLayout.isDrawerOpen(leftDrawerView)) {
                mDrawerLayout.closeDrawers();
            } else {
                mDrawerLayout.openDrawer(leftDrawerView);
            }
            mIsPrepareOptionsMenu = true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogWriter.d("AbstCalendarActivity", "onKeyDown keyCode=" + keyCode);
        // The menu key toggles the drawer here only after the first preparation has run, which
        // leaves that first toggle to onPrepareOptionsMenu alone.
        if ((keyCode == KeyEvent.KEYCODE_MENU) && mIsPrepareOptionsMenu) {
            View leftDrawerView = findViewById(R.id.left_drawer);
            LogWriter.d("AbstCalendarActivity", "onKeyDown mDrawerLayout.isDrawerVisible(leftDrawerView)="
                    + mDrawerLayout.isDrawerVisible(leftDrawerView));
            if (mDrawerLayout.isDrawerOpen(leftDrawerView)) {
                mDrawerLayout.closeDrawers();
            } else {
                mDrawerLayout.openDrawer(leftDrawerView);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Takes a View, so it fits a click handler; toggles the left drawer the same way as the menu
     * key.
     */
    public void onMenuButtonClicked(View v) {
        View leftDrawerView = findViewById(R.id.left_drawer);
        if (mDrawerLayout.isDrawerOpen(leftDrawerView)) {
            mDrawerLayout.closeDrawers();
        } else {
            mDrawerLayout.openDrawer(leftDrawerView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag hands the next menu press after returning back to
        // onPrepareOptionsMenu.
        mIsPrepareOptionsMenu = false;
        mDrawerLayout.requestLayout();
        mDrawerLayout.invalidate();

        if (mIsRefresh) {
            // Posting defers the broadcast until after onResume returns; the flag is cleared at
            // once so one refresh request yields one broadcast.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(mContext));
                    intent.putExtra("refresh", true);
                    intent.putExtra("startDate", mCurrentCalendar.getTimeInMillis());
                    sendBroadcast(intent);
                }
            });
            mIsRefresh = false;
        }
    }

     @Override
     public void onBackPressed() {
         View leftDrawerView = findViewById(R.id.left_drawer);
         LogWriter.d("AbstCalendarActivity", "onBackPressed isDrawerOpen="
                 + mDrawerLayout.isDrawerOpen(leftDrawerView));
         // An open drawer absorbs Back; otherwise Back is passed to the parent activity.
         if (mDrawerLayout.isDrawerOpen(leftDrawerView)) {
             mDrawerLayout.closeDrawers();
         } else {
             getParent().onBackPressed();
         }
     }

    @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. A null data Intent is replaced so extras can be
        // added and handed to the parent at the end.
        if (resultCode == RESULT_OK) {

         	if ( data == null ){
         		data = new Intent() ;
         	}

             // A settings result always marks a refresh, both for the pending broadcast in
             // onResume and for the result passed upward.
             if (requestCode == INTENT_REQUEST_CODE_SETTING) {
                 mIsRefresh = true;
                 mResultRefresh = true;
                 data.putExtra("refresh", true);
             } else {
                 if (data != null) {
                     boolean isFinish = data.getBooleanExtra("isFinish", false);
                     // isFinish is the flag startMonthlyCalendarActivity and
                     // startWeeklyCalendarActivity send when they close a screen, so this screen
                     // closes too.
                     if (isFinish) {
                         finish();
                     } else {
                         boolean refresh = data.getBooleanExtra("refresh", false);

                         LogWriter.d("AbstCalendarActivity", "onActivityResult refresh=" + refresh);
                         if (refresh) {
                             mIsRefresh = true;
                             mResultRefresh = true;
                         } else {
                             boolean todoFlg = data.getBooleanExtra("todo", false);
                             boolean isSync = data.getBooleanExtra("isSync", false);
                             // データ表示設定変更用
                             mDefaultSettings = PreferenceManager.getDefaultSharedPreferences(mContext);

                             if (todoFlg) {
                                 getParent().setResult(RESULT_OK, data);
                                 if (isSync) {
                                     // データ同期時
                                     getParent().setResult(RESULT_OK, data);
                                     mCurrentCalendarView.updateTodoData();
                                 } else {
                                     // todo表示を変更していたら、dataをリフレッシュ
                                     if ((mDefaultSettings.getBoolean("show_execute",true) != executeFlg)
                                             || (mDefaultSettings.getBoolean("show_term",true) != termFlg)) {
                                         mCurrentCalendarView.updateTodoData();
                                         isSync = true;
                                     }
                                 }

                                 // The snapshots are updated so the next result compares against
                                 // the new settings.
                                 executeFlg = mDefaultSettings.getBoolean("show_execute",true);
                                 termFlg = mDefaultSettings.getBoolean("show_term",true);
                             }

                             String[] ids = data.getStringArrayExtra("eventID");
                             String[] methods = data.getStringArrayExtra("method");
                             boolean[] isTodo = data.getBooleanArrayExtra("isTodo");
                             // Without an isTodo array every id is treated as a regular event.
                             if (isTodo == null && ids != null) {
                                 isTodo = new boolean[ids.length];
                                 int cnt = ids.length;
                                 for (int i = 0; i < cnt; i++) {
                                     isTodo[i] = false;
                                 }
                             }

                             // The ids are merged into the accumulated result, then applied to the
                             // current view: every id is deleted first, and only those whose
                             // method is not delete are rebuilt. For ids {"3","8"} with methods
                             // {"update","delete"}, both are deleted and only 3 returns. Ids must
                             // parse as integers and methods must be at least as long as ids.
                             if (ids != null) {
                                 setValues(ids, methods, isTodo);

                                 int i;
                                 // 先にすべて削除してから作り直す
                                 // todoは同期済みの場合は作り直さない
                                 for (i = 0; i < ids.length; i++) {
                                     int id = Integer.parseInt(ids[i]);

                                     if (isTodo[i]) {
                                         if (!isSync) {
                                             mCurrentCalendarView.deleteTodoData(id);
                                         }
                                     } else {
                                         mCurrentCalendarView.deleteData(id);
                                     }

                                 }

                                 for (i = 0; i < ids.length; i++) {
                                     int id = Integer.parseInt(ids[i]);

                                     if (isTodo[i]) {
                                         if (!isSync) {
                                             if (!methods[i].equals("delete")) {
                                                 mCurrentCalendarView.updateTodoData(id);
                                             }
                                         }
                                     } else {
                                         if (!methods[i].equals("delete")) {
                                             mCurrentCalendarView.updateData(id);
                                         }
                                     }
                                 }
                             }
                         }

                         // Cached neighbours were built with the old data, so they are dropped and
                         // rebuilt on later flips.
                         removeViewExpectCurrent();
                     }
                 } else {
                     moveToCalendar(mCurrentCalendar);
                     mResultRefresh = true;
                     data.putExtra("refresh", true);
                 }
             }

            // The accumulated result, including refresh, goes to the parent on every OK result and
            // replaces any result set there earlier.
            setResultIntent(data);
            getParent().setResult(RESULT_OK, data);
        }

    }

    /**
     * Animations are cleared so the removals do not animate. i steps back after each removal
     * because later children shift down: for [A,B,C] with B current, A goes, B moves to index 0
     * and is kept, then C goes, leaving [B].
     */
    protected void removeViewExpectCurrent() {
    	LogWriter.d("AbstCalendarActivity", "removeViewExpectCurrent mCurrentCalendarView=" + mCurrentCalendarView);
        mCalendarFlipper.setInAnimation(null);
        mCalendarFlipper.setOutAnimation(null);
        for (int i = 0; i < mCalendarFlipper.getChildCount(); i++) {
            if (mCalendarFlipper.getChildAt(i) != mCurrentCalendarView) {
                removeFlipperView(i);
                i--;
            }
        }
    }

    public void setValues(String[] retIds, String[] retMethod, boolean[] retIsTodo) {
        if (mResultIds == null) {
            mResultIds = retIds;
            mResultMethods = retMethod;
            mRetIsTodo = retIsTodo;
        } else {
            // 今までのデータにマージ
            int befSize = mResultIds.length;

            List<String> dresultIds = new ArrayList<String>();
            List<String> dresultMethods = new ArrayList<String>();
            List<Boolean> dresultIsTodo = new ArrayList<Boolean>();

            int i;

            for (i = 0; i < retIds.length; i++) {
                dresultIds.add(retIds[i]);
                dresultMethods.add(retMethod[i]);
                if (retIsTodo[i]) {
                    dresultIsTodo.add(true);
                } else {
                    dresultIsTodo.add(false);
                }
            }

            for (i = 0; i < befSize; i++) {
                for (int j = 0; j < dresultIds.size(); j++) {
                    if (mResultIds[i].equals(dresultIds.get(j))) {
                        if (mRetIsTodo[i] == dresultIsTodo.get(j)) {
                            if (dresultMethods.get(j).equals("delete")) {
                                mResultMethods[i] = "delete";

                            } else {
                                mResultMethods[i] = "update";
                            }
                            dresultIds.remove(j);
                            dresultMethods.remove(j);
                            dresultIsTodo.remove(j);
                            j--;

                        }

                    }
                }
                dresultIds.add(mResultIds[i]);
                dresultMethods.add(mResultMethods[i]);
                dresultIsTodo.add(mRetIsTodo[i]);
            }

            mResultIds = dresultIds.toArray(new String[0]);
            mResultMethods = dresultMethods.toArray(new String[0]);
            mRetIsTodo = new boolean[dresultIsTodo.size()];
            for (i = 0; i < dresultIsTodo.size(); i++) {
                mRetIsTodo[i] = dresultIsTodo.get(i);
            }
        }
    }

    /**
     * The arrays may still be null if nothing was ever merged; refresh and drawView both carry
     * mResultRefresh.
     */
    public void setResultIntent(Intent intent) {
        intent.putExtra("eventID", mResultIds);
        intent.putExtra("method", mResultMethods);
        intent.putExtra("isTodo", mRetIsTodo);
        intent.putExtra("refresh", mResultRefresh);
        intent.putExtra("drawView", mResultRefresh);
        LogWriter.d("AbstCalendarActivity", "setResultIntent refresh=" + mResultRefresh);
    }

    /**
     * 月別表示に移動
     */
    public void startMonthlyCalendarActivity() {
        // setClassName below replaces the component given here, so the target is the class-name
        // string.
        Intent intent = new Intent(this, MonthlyCalendarActivity.class);
        intent.setClassName(EleNotePackageUtil.getPackageName(mContext), EleNotePackageUtil.getClassPackage()
                + ".calendar.MonthlyCalendarActivity");

        // 表示されているカレンダーに本日が含まれているか確認
        if (mCurrentCalendarView.getStartCalendar().getTimeInMillis() <= System.currentTimeMillis() && System.currentTimeMillis() <= mCurrentCalendarView.getEndCalendar().getTimeInMillis()) {
            // 現在日時に設定
            Calendar cal = Calendar.getInstance();
            // Reached when the current time lies within the displayed view's start and end, both
            // inclusive; the monthly screen then opens on today cut to the start of the day.
            CalendarUtil.convCalendarToDayHead(cal);
            intent.putExtra("selectDate", cal.getTimeInMillis());
        } else {
            // カレンダー上の選択日に設定
            intent.putExtra("selectDate", mCurrentCalendar.getTimeInMillis());
        }
        intent.putExtra("viewId", mViewId);
        // CLEAR_TOP closes activities above an existing instance of the target in the task and
        // delivers the intent to it, instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // 新しい画面を表示
        startActivity(intent);

        // 自画面を終了
        Intent retData = new Intent();
        // The parent gets isFinish true, the flag that onActivityResult in this class answers by
        // calling finish().
        retData.putExtra("isFinish", true);
        getParent().setResult(RESULT_OK, retData);
        finish();
    }

    /**
     * 週別表示に移動
     */
    public void startWeeklyCalendarActivity() {
        Intent intent = new Intent();
        intent.setClassName(EleNotePackageUtil.getPackageName(mContext), EleNotePackageUtil.getClassPackage()
                + ".calendar.WeeklyCalendarActivity");
        // One of the two branches below replaces this value, since putExtra overwrites an extra
        // under the same key.
        intent.putExtra("selectDate", mCurrentCalendar.getTimeInMillis());

        // 表示中の月の開始日、終了日を取得
        Calendar dummyStartCalendar = (Calendar) mCurrentCalendar.clone();
        // The test window runs from the start of the current month to the start of the next, both
        // inclusive: for any date in March it spans March 1 to April 1.
        CalendarUtil.convCalendarToMonthHead(dummyStartCalendar);

        Calendar dummyEndCalendar = (Calendar) dummyStartCalendar.clone();
        dummyEndCalendar.add(Calendar.MONTH, 1);

        // 表示されているカレンダーに本日が含まれているか確認
        if (dummyStartCalendar.getTimeInMillis() <= System.currentTimeMillis() && System.currentTimeMillis() <= dummyEndCalendar.getTimeInMillis()) {
            // 現在日時に設定
            Calendar cal = Calendar.getInstance();
            CalendarUtil.convCalendarToDayHead(cal);
            intent.putExtra("selectDate", cal.getTimeInMillis());
        } else {
            // カレンダー上の選択日に設定
            intent.putExtra("selectDate", mCurrentCalendar.getTimeInMillis());
        }
        intent.putExtra("viewId", mViewId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        // 自画面を終了
        Intent retData = new Intent();
        retData.putExtra("isFinish", true);
        getParent().setResult(RESULT_OK, retData);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Every view still in the flipper is released when the activity is destroyed.
        super.onDestroy();
        removeFlipperView(-1);
    }

    /**
     * Viewのメモリ解放
     *
     * @param view
     *            解放するView。子Viewも再帰的に解放する
     */
    public static final void cleanupView(View view) {
        // Drops the image drawables and backgrounds of the view and all its descendants, releasing
        // the views' references to those images, and holds the view's lock while doing so.
        // setBackground is used from API 16 on, where it exists, and setBackgroundDrawable before.
        synchronized (view) {
            if (view instanceof ImageButton) {
                ImageButton ib = (ImageButton) view;
                ib.setImageDrawable(null);
            } else if (view instanceof ImageView) {
                ImageView iv = (ImageView) view;
                iv.setImageDrawable(null);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackground(null);
            } else {
                view.setBackgroundDrawable(null);
            }

            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                int size = vg.getChildCount();
                for (int i = 0; i < size; i++) {
                    cleanupView(vg.getChildAt(i));
                }
            }
        }
    }

    /**
     * Set in onCreate; every drawer handler above uses it without a null check.
     */
    DrawerLayout mDrawerLayout;

}
