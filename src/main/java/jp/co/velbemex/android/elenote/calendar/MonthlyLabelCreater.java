package jp.co.velbemex.android.elenote.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.util.CalendarResources;
import jp.co.velbemex.android.elenote.calendar.util.ColorPaletteManager;
import jp.co.velbemex.android.elenote.calendar.util.DateExtraManager;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LabelView;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.PlanBarSet;

/**
 * ラベル1つを生成する機能を持つクラス
 */
public class MonthlyLabelCreater extends LabelCreater{
    private final static String TAG = MonthlyLabelCreater.class.getSimpleName();

    /**
     * Size of the grid: six week rows, each holding seven day columns.
     */
    private final static int NUMBER_OF_WEEK_MONTH = 6;
    private final static int NUMBER_OF_DAY_WEEK = 7;

    /**
     * View ids of the date panels, indexed [week row][day column]; used to find the panels that
     * get overflow tags and icons.
     */
    private final int[][] mDateLayouts;

    final AbsoluteLayout root;
    final Resources res;

    /** 日付パネル内のアイコン表示用ビューのID */
    int markerViewId;

    private final ColorPaletteManager colorManager;

    /** 1日のセルに表示できるラベルの最大段数 */
    private final int showMax;

    private final int maxHeight;

    /** グリッドが開いているか */
    private final boolean[][][] grid;

    /**
     * First day shown; grid cell [0][0]. Every column and row is derived from the day difference
     * to this date.
     */
    private final Calendar startTime;
    private final Calendar endTime;

    private int weekHeight;

    int count = 0;
    final List<Integer> incList = new ArrayList<Integer>();
    final List<Long> calList = new ArrayList<Long>();

    /**
     * Day cursor that the runnable posted by stopThreadCallback walks forward. It is a shared
     * field, so each call resets it.
     */
    private final Calendar dummyStartTime =
        Calendar.getInstance(UTC_TIMEZONE);

    /** タイムゾーンをUTCに設定 */
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    /**
     * Source of the padding offsets for label positions and of the cell size.
     */
    private final  LinearLayout clayout;

    public MonthlyLabelCreater(Context context, AbsoluteLayout root, Calendar startTime, Calendar endTime, final Calendar baseStartTime, final Calendar baseEndTime, Context resourceContext, CalendarResources calendarResources) {
        super(context, root, startTime, endTime, resourceContext, calendarResources);

        this.startTime = startTime;
        this.endTime = endTime;

        this.root = root;
        res = resourceContext.getResources();

        colorManager = calendarResources.getColorManager();

        mDateLayouts = calendarResources.getmDateFrames();

        markerViewId = res.getIdentifier("eventCount",
                                         "id",
                                         resourceContext.getPackageName());

        // Rokuyo and week numbers are drawn into the date panels before any label is placed.
        extraManager = new DateExtraManager(context, resourceContext, root, 0, startTime, endTime);

        extraManager.drawRokuyo(mDateLayouts, markerViewId);
        // weekNumberが表示の場合
        extraManager.drawWeekNum(mDateLayouts, markerViewId);

        int frameId = resourceContext.getResources().getIdentifier("frame", "id", resourceContext.getPackageName());
        // The frame is cleared so that labels from an earlier build of this month view are not
        // stacked under the new ones.
        frame = (AbsoluteLayout)root.findViewById(frameId);
        if(frame.getChildCount() != 0){
            frame.removeAllViews();
        }
        int layoutId = resourceContext.getResources().getIdentifier("calendarLayout", "id", resourceContext.getPackageName());
        clayout = (LinearLayout)root.findViewById(layoutId);
        // Cell size is only recomputed once the layout has been measured (width not 0); otherwise
        // planWidth and planHeight keep their inherited values. Example: inner width 700 and inner
        // height 600 give cells 100 wide and 100 high.
        if(clayout != null && clayout.getWidth() != 0){
            final double dw = clayout.getWidth() - clayout.getPaddingLeft() - clayout.getPaddingRight();
            final int dh = clayout.getHeight() - clayout.getPaddingBottom() - clayout.getPaddingTop();
            planWidth = dw / NUMBER_OF_DAY_WEEK;
            planHeight = dh / NUMBER_OF_WEEK_MONTH;
        }
        int weekDif = startTime.get(Calendar.DAY_OF_WEEK) - 1;
        maxHeight = baseStartTime.getActualMaximum(Calendar.WEEK_OF_MONTH);
        if(maxHeight == 5){
            weekDif += 7;
        }
        // Number of label rows that fit under the date header. For example, planHeight 100,
        // DATE_HEIGHT 20 and LABEL_HEIGHT 16 give floor(80 / 16) = 5.
        showMax = (int) Math.floor((planHeight - DATE_HEIGHT) / LABEL_HEIGHT);

        // At least one slot is allocated per cell. With showMax at 0 or below, the placement loop
        // never runs and every label ends up as overflow.
        if(showMax > 0){
            grid = new boolean[NUMBER_OF_WEEK_MONTH][NUMBER_OF_DAY_WEEK][showMax];
        }else{
            grid = new boolean[NUMBER_OF_WEEK_MONTH][NUMBER_OF_DAY_WEEK][1];
        }

        // true marks a free slot; checkGridDrawLabel sets slots to false as it fills them.
        for(int i = 0; i < NUMBER_OF_WEEK_MONTH; i++){
            for(int k = 0; k < NUMBER_OF_DAY_WEEK; k++){
                Arrays.fill(grid[i][k], true);
            }
        }
        // Field initializers run before this body, so handler already exists here. This raises the
        // priority of the thread whose looper the handler was bound to.
        handler.getLooper().getThread().setPriority(Thread.MAX_PRIORITY);
    }
    
    /**
     * Receives DrawCashData entries queued by checkGridDrawLabel and draws them on the handler's
     * thread, in the order they were sent.
     */
    @SuppressWarnings("deprecation")
	protected final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            DrawCashData drawData = (DrawCashData) msg.obj;
            drawLabel(drawData);
        }
    };

    public final void drawLabel(DrawCashData drawData) {
        final CalendarData data = drawData.calData;

        final int color = data.getColor();

        // このFrameLayoutにTextViewを追加する
        AbsoluteLayout.LayoutParams la = drawData.params;
        drawData.params = la;

        LabelView tv = new LabelView(resourceContext);
        tv.setLayoutParams(la);
        // タイトルを設定
        tv.setTextSize(LABEL_TEXTSIZE);
        tv.setTextColor(Color.WHITE);
        tv.setText(data.getTitle());
        
        long edmillis;
        int allDayDiff;
        // allDayDiff is the number of calendar days the event touches. Repeating events have no
        // usable end time, so theirs is derived from the duration plus a daylight-saving offset.
        if(data.getRrule() == null){
        	allDayDiff = PlanBarSet.getDateDiff(data.getStartTime(), data.getEndTime());
        }else{
            // 繰り返しイベントは期間とサマータイム差から終了時刻を求める
            edmillis = data.getDuration() + PlanBarSet.getEndDateSummerTimeDif(data, data.getStartTime());
        	allDayDiff = PlanBarSet.getDateDiff(data.getStartTime(),  edmillis);
        }

        // For timed events, an end at exactly 0:00 raises allDayDiff above 1. This sends such
        // events to the bar style below instead of the marker style.
        if(data.getAllDay() != 1){
	        if(data.getRrule() == null){
	        	// 開始・終了がともに0:00の場合は1日分加算する
	        	if(data.getStartTime().get(Calendar.HOUR_OF_DAY) == 0 && data.getEndTime().get(Calendar.HOUR_OF_DAY) == 0){
	                if(data.getStartTime().get(Calendar.MINUTE) == 0 && data.getEndTime().get(Calendar.MINUTE) == 0){
	    	        	allDayDiff++;
	    	        }
	        	}
	        	
	        }else{
	        	// 期間が日単位で開始が0:00の繰り返しイベントは1日分加算する
	        	if(data.getDuration() % PlanBarSet.ChangeDayMill(1) == 0
	        			&& allDayDiff == 1 && data.getStartTime().get(Calendar.HOUR_OF_DAY) == 0 && data.getStartTime().get(Calendar.MINUTE) == 0){
	        		allDayDiff++;
	        	}
	        }
        }
        if(!TextUtils.isEmpty(data.getTodoUri())){
        	// TODO表示の場合
        	LinearLayout layout = new LinearLayout(context);
        	ImageView image = new ImageView(resourceContext);
        	
        	Drawable resourceBitmap;
        	
        	if (data.isCompleted()) {
        		resourceBitmap = calendarResources.getResourceContext().getResources().getDrawable(calendarResources.getTodoDoId());
        	}
        	else {
        		resourceBitmap = calendarResources.getResourceContext().getResources().getDrawable(calendarResources.getTodoUndoId());
        	}
            image.setScaleType(ScaleType.FIT_START);
            image.setImageDrawable(resourceBitmap);
            image.requestLayout();
	        layout.setLayoutParams(la);
            layout.addView(image);
        	
        	layout.setGravity(Gravity.CENTER_VERTICAL);
        	tv.setTextColor(colorManager.getEventStringColor(color));
        	layout.addView(tv);
        	
	        layout.setId(Integer.parseInt(data.getId()));
			drawData.view = layout;
	        frame.addView(layout);
        }else if(drawData.duration <= 1 && data.getAllDay() != 1 && allDayDiff <= 1 &&
        		PlanBarSet.ChangeMillDay(data.getDuration()) <= 1){
        	// 1日以内の予定はマーカー付きで表示する
	        LinearLayout layout = new LinearLayout(context);
        	// Timed events whose cell span, day difference and duration are all at most one day
        	// get a colored marker icon and colored text instead of a filled bar.
        	ImageView image = new ImageView(resourceContext);
        	image.setImageDrawable(colorManager.getMarkerDrawable(color));
	        layout.setLayoutParams(la);
	        layout.addView(image);
        	
        	layout.setGravity(Gravity.CENTER_VERTICAL);
        	tv.setTextColor(colorManager.getEventStringColor(color));
        	layout.addView(tv);
        	
	        layout.setId(Integer.parseInt(data.getId()));
			drawData.view = layout;
	        frame.addView(layout);
        }else{
        	// Multi-day and all-day events are drawn as a bar filled with the event color.
        	tv.setBackgroundDrawable(colorManager.getBackgroundDrawable(color));
        	tv.setTextColor(colorManager.getEventAllDayStringColor(color));

        	tv.setPadding(1, 1, 1, 1);
	        tv.setId(Integer.parseInt(data.getId()));
	        frame.addView(tv);
        	drawData.view = tv;
        }
    }

    /**
     * Removes the user-event label with this id and re-packs its week row. The row's grid slots
     * and panel tags are reset; every cached entry of that week loses its view and is placed again
     * synchronously, except entries of the deleted id, which stay out. Re-placed entries are
     * appended to drawCashList by checkGridDrawLabel.
     */
    public final void deleteLabel(int id) {
        for(int i = 0; i < drawCashList.size(); i++){
            DrawCashData dummy = drawCashList.get(i);
			if ((dummy.calData.getTodoUri() == null)
					|| (dummy.calData.getTodoUri().equals(""))) {
				// ユーザイベントの場合
				if (id == Integer.parseInt(dummy.calData.getId())) {
					for (int k = 0; k < NUMBER_OF_DAY_WEEK; k++) {
						Arrays.fill(grid[dummy.weekcount][k], true);

						((ViewGroup) root.findViewById(mDateLayouts[dummy.weekcount][k]))
								.setTag(null);
					}
					
					List<DrawCashData> dDummyList = getDrawList(dummy);
					for(int index = 0; index < dDummyList.size(); index++){
						// cashListからも削除する
						DrawCashData cData = dDummyList.get(index);
						if(cData != dummy){
							drawCashList.remove(cData);
						}
						frame.removeView(cData.view);
						// 同じ週のラベルを再配置する
						if(cData.calData.getTodoUri() != null && !cData.calData.getTodoUri().equals("")){
							// Recovers the day column from the stored pixel x. Example: padding 4
							// and planWidth 50 store x = ceil(4 + 100) = 104, and (104 − 4) / 50 =
							// 2.
							int x = (int) ((cData.x - clayout.getPaddingLeft()) / planWidth);
							LogWriter.d("MonthlyLabelCreater","deleteLabel");
							checkGridDrawLabel(cData.calData, x, cData.weekcount, cData.duration, false);
						}else{
							// 消そうとしているイベント以外
							if(id != Integer.parseInt(cData.calData.getId())){
								int x = (int) ((cData.x - clayout.getPaddingLeft()) / planWidth);
								LogWriter.d("MonthlyLabelCreater","deleteLabel");
								checkGridDrawLabel(cData.calData, x, cData.weekcount, cData.duration, false);
							}
						}
					}
					// The loop continues at the position the deleted entry held; other entries
					// were removed from the list first, so its index may have moved.
					i = drawCashList.indexOf(dummy) - 1;
					drawCashList.remove(dummy);
				}
			}
        }
        // 表示しきれないラベルのアイコンを再描画する
        stopThreadCallback(0);
    }

    /**
     * 削除処理
     * <p>
     * 指定したIDのTODOラベルを削除し、同じ週のラベルを再配置する。
     * @param id	削除するTODOのＩＤ
     */
    public final void deleteTodoLabel(int id) {
        for(int i = 0; i < drawCashList.size(); i++){
            DrawCashData dummy = drawCashList.get(i);
            if(dummy.calData.getTodoUri() != null &&
                    dummy.calData.getTodoUri().indexOf("content://"+ EleNotePackageUtil.getPackageName(context)+".contents/todo/") != -1 && id == Integer.parseInt(dummy.calData.getId())){
                for(int k=0; k<7; k++){
                    Arrays.fill( grid[dummy . weekcount][k], true );

                    ((ViewGroup) root.findViewById(mDateLayouts[dummy . weekcount][k])).setTag(null);
                }

                List<DrawCashData> dDummyList = getDrawList(dummy);

                for(int index = 0; index < dDummyList.size(); index++){
                    // cashListからも削除する
                    DrawCashData cData = dDummyList.get(index);
                    if(cData != dummy){
                        drawCashList.remove(cData);
                    }

                	frame.removeView(cData.view);
                	// 同じ週のラベルを再配置する
	                if(cData.calData.getTodoUri() != null && cData.calData.getTodoUri().indexOf("content://"+EleNotePackageUtil.getPackageName(context)+".contents/todo/") != -1){
	                	if(id != Integer.parseInt(cData.calData.getId())){
		                	int x = (int) ((cData.x - clayout.getPaddingLeft()) / planWidth);
		                	LogWriter.d("MonthlyLabelCreater","deleteTodoLabel");
		                	checkGridDrawLabel(cData.calData, x, cData.weekcount, cData.duration, false);
	                	}
	                }else{
		                int x = (int) ((cData.x - clayout.getPaddingLeft()) / planWidth);
		                LogWriter.d("MonthlyLabelCreater","deleteTodoLabel");
		                checkGridDrawLabel(cData.calData, x, cData.weekcount, cData.duration, false);
	                }
                }

                i = drawCashList.indexOf(dummy) - 1;
                drawCashList.remove(dummy);
            }
        }
        // 表示しきれないラベルのアイコンを再描画する
        stopThreadCallback(0);
    }

    /**
     * Maps an event onto the grid and queues it for drawing through the handler; it always returns
     * false.
     */
    @Override
    public final boolean createCalPosition(CalendarData data, Calendar startDate, Calendar dataStartDate, int duration) {
        // 開始日にdurationを加算した終了日
    	final Calendar edTime = (Calendar)startDate.clone();
        edTime.add(Calendar.DAY_OF_MONTH, duration);

        // A start before the first shown day is clamped to that day's date, keeping its time of
        // day, so the label begins in column 0 of week 0.
        final Calendar inDate = (Calendar)startDate.clone();
        if(startTime.getTimeInMillis() > inDate.getTimeInMillis()){
            inDate.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
            inDate.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
            inDate.set(Calendar.DATE, startTime.get(Calendar.DATE));
        }
        // Example: a start 10 days after startTime gives column 10 % 7 = 3 and week row 10 / 7 =
        // 1.
        int diff = PlanBarSet.getSimpleDateDiff(startTime, inDate);
        int x = diff % 7;
        int y = diff / 7;
        int dura = 0;

        // A zero or negative span still occupies one cell.
        dura = duration;

        if(duration <= 0){
            dura = 1;
        }

        data.setStartTime(dataStartDate);

        checkGridDrawLabel(data, x, y, dura,true);
        return false;
    }

    /**
     * 描画ラベル情報を作成し、描画データへ追加する。
     * @param data			表示対象のイベントデータ
     * @param daysIndex		表示開始日の曜日位置（２階層目の要素インデックス）
     * @param weekIndex		表示日の週位置（１階層目の要素インデックス）
     * @param days			表示させる日数
     * @param isPost		trueの場合はHandler経由で描画、falseの場合は直接描画
     */
    private void checkGridDrawLabel(CalendarData data, int daysIndex, int weekIndex, int days, boolean isPost) {
        // Places one label in a week row using first fit over the label rows. The entry is added
        // to drawCashList before any slot is found, so unplaced labels are also kept and can be
        // re-placed when the week is re-packed. daysIndex + days must not exceed 7, or the grid
        // index runs past the week row.
        DrawCashData d = new DrawCashData();
        double xPoint = planWidth * daysIndex;
        // Left edge of the starting column, rounded up to a whole pixel.
        d.x = (int) Math.ceil(clayout.getPaddingLeft() + xPoint);  //縦線の位置
        // Top of the first label row, just below the date header of that week.
        d.y = DATE_HEIGHT + planHeight * weekIndex + clayout.getPaddingTop();
        d.weekcount = weekIndex;
        d.calData = data;
        d.duration = days;

        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(layout);
        layoutParams.x = d.x;
        layoutParams.height = LABEL_HEIGHT;
        d.params = layoutParams;

        drawCashList.add(d);

        // Row i is taken only if every spanned day is free in it; otherwise the search moves to
        // the next row.
        loop: for (int i = 0; i < showMax; i++) {
            if (grid[weekIndex][daysIndex][i]) {
                // このグリッドを開ける
                int labelW = (int) planWidth;
                if (days > 1) {
                    // Width is the truncated cell width times the number of days. Example:
                    // planWidth 45.5 over 3 days gives 45 * 3 = 135.
                    labelW *= days;
                    for (int k = 0; k < days; k++) {
                        if (!grid[weekIndex][daysIndex + k][i]) {
                            continue loop;
                        }
                    }

                    // 使用するグリッドを埋める
                    for (int k = 0; k < days; k++) {
                        grid[weekIndex][daysIndex + k][i] = false;
                    }
                } else {
                    // 今は1日なので当日のみ
                    grid[weekIndex][daysIndex][i] = false;
                }

                d.isLayout = true;
                d.width = labelW;

                // Each occupied row moves the label down by one LABEL_HEIGHT.
                layoutParams.y = d.y + LABEL_HEIGHT * i;
                layoutParams.width = d.width;

                Message msg = new Message();
                msg.obj = d;
                if(isPost){
                    handler.sendMessage(msg);
                }else{
                    drawLabel(d);
                }
                break;
            }
        }

        // No free row was found. The non-null tag on each spanned date panel later makes
        // stopThreadCallback show that day's overflow icon.
        if(!d.isLayout){
            LogWriter.d( "MonthlyLabelCreater","chk backmode"+
                             " weekIndex=" +weekIndex + " dayxIndex="+ daysIndex+ "days="+ days+" "
                       );

            // 表示しきれなかった日付パネルに印を付ける
            for (int k = 0; k < days; k++) {
                ViewGroup datePanel = ((ViewGroup) root.findViewById(mDateLayouts[weekIndex][daysIndex + k]));
                datePanel.setTag(new Integer(1));
            }
        }
    }

    /**
     * Returns every cached entry in the same week row as d, including d itself, and flags each of
     * them as laid out.
     */
    private List<DrawCashData> getDrawList(DrawCashData d){
    	List<DrawCashData> dummyList = new ArrayList<DrawCashData>();
        for(int i = 0; i < drawCashList.size(); i++){
        	DrawCashData befData = drawCashList.get(i);
        	if(befData . weekcount == d.weekcount){
        		befData.isLayout = true;
        		dummyList.add(befData);
        	}
        }
    	return dummyList;
    }

    @Override
    public final void stopThreadCallback(long stopTime) {
        // The walk starts at the first shown day. The cursor is reset on each call because the
        // posted runnable advances it.
        dummyStartTime.setTimeInMillis(startTime.getTimeInMillis());
        dummyStartTime.setFirstDayOfWeek(Calendar.SUNDAY);

        // Posted to the same handler as the draw messages, so it runs after the labels already
        // queued for drawing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Visits each day up to endTime and stops early if the day falls outside the
                // six-by-seven grid.
                while (dummyStartTime.getTimeInMillis() < endTime.getTimeInMillis()) {
                    // WeekCnt 0~5
                    final int weekCnt = PlanBarSet.getSimpleDateDiff(
                        startTime, dummyStartTime) / 7;

                    int weekDif = PlanBarSet.getSimpleDateDiff(
                        startTime, dummyStartTime) % 7;

                    if (weekCnt >= NUMBER_OF_WEEK_MONTH
                            || weekDif >= NUMBER_OF_DAY_WEEK) {
                        break;
                    }
                    ViewGroup datePanel = (ViewGroup) root
                                          .findViewById(mDateLayouts[weekCnt][weekDif]);
                    ImageView img = (ImageView) datePanel.findViewById(markerViewId);

                    // Panels without a marker view are skipped. A non-null tag means at least one
                    // label did not fit on that day.
                    if(img != null){
                        if( datePanel.getTag() != null ){
                            LogWriter.d( "test2","datePanel tag!=null"+
                                             " cal=" + dummyStartTime.getTime().toLocaleString()
                                       + " tag="+ datePanel.getTag()
                                       );
                            // A clone is passed, so the cursor can keep advancing without changing
                            // the date handed to the manager.
                            extraManager.drawOverIcon(img, true, (Calendar)dummyStartTime.clone());

                        }else{
                            extraManager.drawOverIcon(img, false, (Calendar)dummyStartTime.clone());
                        }
                    }
                    dummyStartTime.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        });
        // Logged when the runnable is posted, before it has run.
        LogWriter.d("LabelCreater", "monthly ViewThread end Time="+ (System.currentTimeMillis() - stopTime));
    }
}
