/*
 * Abstract base ViewGroup for the calendar screens. The constructor stores the contexts and the
 * date, pins todayCal to midnight UTC, and runs superInit to obtain the design manager, resources,
 * CalendarResources and an inflater. Subclasses supply createCalendarViews, which onLayout calls
 * on every layout pass, and startReadData, which onLayout or onAnimationEnd call while readTask is
 * still null. The update and read methods forward to readTask once it exists, and the null checks
 * prevent repeated starts only if startReadData assigns readTask.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.EleNoteApplication;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.util.CalendarResources;
import jp.co.velbemex.android.elenote.calendar.util.DesignManager;
import jp.co.velbemex.android.elenote.calendar.util.ReadContentData;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * カレンダーの各コントロールクラスが継承するメイン画面用ViewGroup。
 */
public abstract class CalendarView extends ViewGroup {

    /** タグ */
    private static final String TAG = CalendarView.class.getSimpleName();

    /** カレンダーデータ */
    protected Calendar cal = null;

    /** 本日のデータ */
    protected final Calendar todayCal = Calendar.getInstance();

    /** コンテキスト */
    protected Context mContext;

    /** ViewGroupの幅 */
    protected int mWidthMeasureSpec;

    /** ViewGroupの高さ */
    protected int mHeightMeasureSpec;

    /** ViewInflate用オブジェクト */
    protected LayoutInflater inflater;

    /** リソース取得用コンテキスト */
    protected final Context resourceContext;

    /** デザイン管理クラス */
    protected DesignManager designManager;

    /** リソースクラス(resourceContextから取得される） */
    protected Resources res;

    /** データ読込用スレッド */
    protected ReadContentData readTask;

    /** Calendar表示項目取得用クラス */
    protected CalendarResources calendarResources;

    /** リスナークラス */
    protected ReadContentData.ReadContentListener mReadContentListener;

    /** アプリケーション */
    private EleNoteApplication app;

    /** 表示期間の開始時間 */
    protected Calendar startTime;

    /** 表示期間の終了時間 */
    protected Calendar endTime;

    /** ReadContentDataを起動する/しないのフラグ */
    private final boolean readCal;

    /**
     * getter.
     * @return CalendarResources
     */
    public CalendarResources getCalendarResources() {
        return calendarResources;
    }

    @Override
    protected final void onLayout(final boolean changed, final int l,
        final int t, final int r, final int b) {
        // Runs on every layout pass, not only the first, so createCalendarViews is called
        // repeatedly.
        createCalendarViews();
        if (readTask == null) {
            // Reading starts automatically on layout only when readCal was passed as true;
            // onAnimationEnd starts it regardless of that flag.
            if (readCal) {
                startReadData();
            }
        }

        // ポップアップメニュー用ID
        setId(R.id.CalendarView);
    }

    /**
     * 読み込みが未開始であればデータ読み込みを開始する。
     * @see android.view.View#onAnimationEnd()
     */
    @Override
    public final void onAnimationEnd() {
    	LogWriter.d("Calendar", "onAnimationEnd");
        if (readTask == null) {
        	startReadData();
        }
    }

    /**
     * 初期化用処理。
     */
    private void superInit() {
        // mContext must be an Activity, because the application object is taken from it; any other
        // Context makes this cast throw ClassCastException.
        app = (EleNoteApplication) ((Activity) mContext).getApplication();
        designManager = app.getDesignManager(mContext);
        // Resources and the inflater come from resourceContext, while the design manager and
        // CalendarResources also receive mContext.
        res = resourceContext.getResources();
        calendarResources = new CalendarResources(mContext, resourceContext);
        inflater = LayoutInflater.from(resourceContext);
    }

    /**
     * 各データを読み込む。
     * @param id ID
     */
    public void updateData(final int id) {
        // With no reader yet, a full startReadData runs instead of the per-id reload, so the id is
        // ignored in that case.
        if (readTask != null) {
            readTask.readCalendarData(id);
        } else {
            startReadData();
        }
    }

    /**
     * TODOを読み込む。
     * @param id ID
     */
    public void updateTodoData(final int id) {
        // Same fallback as updateData: the id is passed on only when a reader already exists.
        if (readTask != null) {
            readTask.readTodoData(id);
        } else {
            startReadData();
        }
    }

    /**
     * 実行データを読み込む。
     */
    public void readExecuteData() {
    	// Requires readTask to exist already; unlike updateData there is no fallback to
    	// startReadData.
    	readTask.readExecuteData();
    }
    
    /**
     * 期間データを読み込む。
     */
    public void readTermData() {
    	readTask.readTermData();
    }
    
    /**
     * データ読み込みを開始する。
     */
    public abstract void startReadData();

    /**
     *
     * コンストラクタ.
     * @param context コンテキスト
     * @param cal カレンダーデータ
     * @param reourceContext リソースコンテキスト
     * @param readCal ReadContentDataを起動するかどうか
     */
    public CalendarView(final Context context, final Calendar cal, final Context reourceContext, final boolean readCal) {
        super(context);
        // コンテキスト設定
        mContext = context;
        // Both contexts are assigned before superInit, which reads them, so superInit has to
        // remain the last step.
        resourceContext = reourceContext;
        this.cal = cal;

        // 今日付のデータは、UTCの0時に設定しておく
        todayCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        // cal is dereferenced here, so the constructor requires a non-null Calendar.
        LogWriter.d(TAG, "CalendarView cal=" + cal.getTime().toGMTString());
        this.readCal = readCal;

        // 初期化
        superInit();
    }

    /**
     * 子Viewを生成する。
     *
     * Viewの生成はサブクラスに依存する。
     *
     */
    public abstract void createCalendarViews();

    /**
     * View計測のデフォルト動作を変更する。指定されたサイズをそのまま自身のサイズとする。
     * {@inheritDoc}
     **/
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs are kept in fields so that subclasses can use them when they lay out
        // their children.
        mWidthMeasureSpec = widthMeasureSpec;
        mHeightMeasureSpec = heightMeasureSpec;
        // super.onMeasureはChildのonMeasureを実行しないので、自身のサイズのみ変更する。
        setMeasuredDimension(mWidthMeasureSpec, mHeightMeasureSpec);
    }

}
