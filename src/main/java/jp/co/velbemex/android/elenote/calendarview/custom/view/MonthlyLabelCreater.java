/*
 * Lays out and draws event labels on a six-week month grid. createCalPosition turns an event's
 * start into a week row and weekday column and hands it to checkGridDrawLabel. That method finds
 * the first label row free across all days the event spans, caches the placement in drawCashList,
 * and either queues drawLabel on the handler or calls it directly. Slot occupancy and per-day
 * event counts live in two grids shared by placement and removal. The remove methods clear one
 * week's grids and views, re-place that week's surviving labels, and then call stopThreadCallback
 * to refresh the "+N" overflow markers.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LabelView;
import jp.co.velbemex.android.elenote.util.PlanBarSet;

/**
 * 月間表示専用のイベントラベルの作成・描画を行うクラス。
 */
public class MonthlyLabelCreater extends AbstLabelCreater {

	private static final String TAG = MonthlyLabelCreater.class.getSimpleName();
	
	/** 月間表示でのイベントラベル非表示フラグの数：6週 */
	private static final int NUMBER_OF_WEEK_MONTH = 6;
	/** 月間表示でのイベントラベル非表示フラグの数：7日 */
	private static final int NUMBER_OF_DAY_WEEK = 7;
	
	/** 描画をするラベルの参照用、LayoutParams:WRAP_CONTENT,WRAP_CONTENTでの定義 */
	protected static final LinearLayout.LayoutParams layout_2 = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	
	/** 定義したイベントの親Resource */
	final Resources res;
	/** 描画用のFrameLayout */
	final FrameLayout mRootLayout;
	/** レイアウト展開用のLayoutInflater */
	protected LayoutInflater mInflater;
	/** 現在描画されているイベントラベルが格納されるリスト */
	protected List<DrawCashData> drawCashList = new ArrayList<DrawCashData>();
	/** 非表示件数ラベルの更新時に日付を走査するためのカレンダー */
	private final Calendar dummyStartTime = Calendar.getInstance(UTC_TIMEZONE);
	/** ラベル描画用のHandler */
	protected final Handler handler = new Handler() {
		// Runs on the looper of the thread that built this object. Each message carries a
		// DrawCashData whose position and size checkGridDrawLabel has already set, so only the
		// view creation is deferred.
		@Override
		public void handleMessage(Message msg) {
			DrawCashData drawData = (DrawCashData) msg.obj;
			drawLabel(drawData);
		}
	};
	/** イベントラベル同士の余白 */
	private int mEventAreaMargin;
	/** 通常イベント用ラベルの色表示部分の幅 */
	private float mNormalDayLabelWidth;
	/** 背景のくすみ色を表示するラインの幅の大きさ */
	private float mBackgroundTodayLineWidth;
	/** イベントラベル描画用のFrameLayout */
	private FrameLayout mEventDrawFrame;
	/** イベントラベル表示領域でのイベント表示可能高さの最大値 */
	private int mDateAreaHeight;
	/** イベントラベル表示領域でのイベント表示可能横幅の最大値 */
	private int mDateAreaWidth;
	/** イベントラベル表示領域での上部のマージン */
	private int mDateAreaTop;
	/* 6週分イベントの描画済の範囲を示す */
	private final boolean[][][] mEventDrawCheckGrid;
	/* 6週分イベントの表示件数数を示す */
	private final int[][] mEventDrawOverGrid;
	/* カレンダー内の行数定義 */
	private final int maxHeight;
	/** 1日のセル内に表示できるラベルの最大数 */
	private final int showMax;
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param viewSettingData
	 * @param root
	 * @param startTime
	 * @param endTime
	 * @param baseStartTime
	 */
	public MonthlyLabelCreater(Context context, ViewSettingData viewSettingData,
			FrameLayout root, Calendar startTime, Calendar endTime, Calendar baseStartTime) {
		super(context, viewSettingData, startTime, endTime);
		mRootLayout = root;
		res = context.getResources();
		mInflater = LayoutInflater.from(context);
		
		mEventAreaMargin = res.getDimensionPixelSize(R.dimen.event_label_margin);
		mNormalDayLabelWidth = res.getDimensionPixelSize(R.dimen.event_normalday_label_width);
		mBackgroundTodayLineWidth = res.getDimensionPixelSize(R.dimen.background_today_line_width);

		// Starting from an empty frame keeps the views in step with drawCashList, which also
		// starts empty.
		mEventDrawFrame = (FrameLayout) root.findViewById(R.id.fl_event_label);
		if (mEventDrawFrame.getChildCount() != 0) {
			mEventDrawFrame.removeAllViews();
		}
		
		//フォントからラベルの高さを算出する
		Paint dummyPaint = new Paint();
		dummyPaint.setTypeface(mEventResources.getEventTypeFace());
		dummyPaint.setTextSize(mEventResources.getMonthlyEventLabelTextSize());
		Paint.FontMetrics metrics = dummyPaint.getFontMetrics();
		// Label height runs from the ascent, which is negative, down to the bottom, so descenders
		// fit. For example, an ascent of -12 and a bottom of 4 give 16 px.
		mEventAreaHeight = metrics.bottom - metrics.ascent;

		//描画可能サイズの情報を取得する(所定のViewが存在する前提)
		View dayRootDummy = ((ViewGroup)((ViewGroup)mRootLayout.
				findViewById(R.id.ll_month_grid_panel)).
				getChildAt(0)).getChildAt(0);
		// Only the first day cell of the first week is measured, and every cell is assumed to be
		// that size. The values come from laid-out views, so the grid must already be measured or
		// they read 0.
		mDateAreaHeight = dayRootDummy.getHeight();
		mDateAreaWidth = dayRootDummy.getWidth();
		// The date header's height plus its padding. Labels start below it.
		mDateAreaTop = dayRootDummy.findViewById(R.id.ll_date_panel).getHeight()+
				dayRootDummy.findViewById(R.id.ll_date_panel).getPaddingTop()+
		dayRootDummy.findViewById(R.id.ll_date_panel).getPaddingBottom();

		maxHeight = baseStartTime.getActualMaximum(Calendar.WEEK_OF_MONTH);
		// Number of label rows that fit below the header, floored. A 120 px cell with a 30 px
		// header and 15 px labels plus a 3 px margin gives floor(90 / 18) = 5.
		showMax = (int) Math.floor((mDateAreaHeight - mDateAreaTop)/(mEventAreaHeight+mEventAreaMargin));
		
		//機能上6週以上の表示は行わない設計とする
		if (showMax > 0) {
			mEventDrawCheckGrid = new boolean[NUMBER_OF_WEEK_MONTH][NUMBER_OF_DAY_WEEK][showMax];
		} else {
			mEventDrawCheckGrid = new boolean[NUMBER_OF_WEEK_MONTH][NUMBER_OF_DAY_WEEK][1];
		}
		mEventDrawOverGrid = new int[NUMBER_OF_WEEK_MONTH][NUMBER_OF_DAY_WEEK];
		
		// true marks a free slot, and the counts start at zero.
		for (int week=0;week<NUMBER_OF_WEEK_MONTH;week++) {
			for (int day=0;day<NUMBER_OF_DAY_WEEK;day++) {
				Arrays.fill(mEventDrawCheckGrid[week][day], true);
			}
			Arrays.fill(mEventDrawOverGrid[week], 0);
		}

		//ラベル描画スレッドの優先度を最高に変更
		handler.getLooper().getThread().setPriority(Thread.MAX_PRIORITY);
	}
	
	/**
	 * 描画用データからイベントラベルを作成し、描画領域に追加するメソッド。
	 * @param drawData 描画用データ
	 */
	public final void drawLabel(final DrawCashData drawData) {
		final CalendarData data = drawData.calData;
		final int color = data.getColor();
		FrameLayout.LayoutParams params = drawData.params;
		
		// All three branches below reuse this text view; they differ only in colors, wrapper and
		// icon.
		LabelView tv = new LabelView(mContext);
		tv.setLayoutParams(params);
		tv.setTextColor(Color.WHITE);
		tv.setText(data.getTitle());
		tv.setTypeFace(mEventResources.getEventTypeFace());
		tv.setTextSize(mEventResources.getMonthlyEventLabelTextSize());
		
		//イベントの期間(日数)を取得する
		int datediff;
		// Non-recurring events measure from start to end. Recurring events rebuild the span from
		// their duration plus the daylight-saving offset, without reading getEndTime.
		if (data.getRrule() == null) {
			datediff = PlanBarSet.getDateDiff(data.getStartTime(), data.getEndTime());
		} else {
			long duration = data.getDuration()+
					PlanBarSet.getEndDateSummerTimeDif(data, data.getStartTime()) ;
			datediff = PlanBarSet.getDateDiff(data.getStartTime(), duration);
		}

		if(data.getAllDay() != 1) {
			if (data.getRrule() == null) {
				// A timed event that starts and ends exactly at midnight gets one extra day. This
				// turns, for example, a computed 1 into 2, so the event fails the datediff <= 1
				// test below and is drawn as a filled bar.
				if(data.getStartTime().get(Calendar.HOUR_OF_DAY) == 0 && data.getEndTime().get(Calendar.HOUR_OF_DAY) == 0 &&
						data.getStartTime().get(Calendar.MINUTE) == 0 && data.getEndTime().get(Calendar.MINUTE) == 0) {
					datediff++;
				}
			} else {
				// For recurring events the same midnight rule is checked through the duration: a
				// whole number of days, a datediff of 1 and a midnight start.
				if(data.getDuration() % PlanBarSet.ChangeDayMill(1) == 0 && datediff == 1 &&
						data.getStartTime().get(Calendar.HOUR_OF_DAY) == 0 && data.getStartTime().get(Calendar.MINUTE) == 0){
					datediff++;
				}
			}
		}

		if (!TextUtils.isEmpty(data.getTodoUri())) {
			final LinearLayout layout = new LinearLayout(mContext);
			ImageView image = new ImageView(mContext);

			Drawable d;
			if (data.isCompleted()) {
				d = mContext.getResources().getDrawable(
						R.drawable.wm_event_todo_do);
			} else {
				d = mContext.getResources().getDrawable(
						R.drawable.wm_event_todo_undo);
			}
			image.setScaleType(ImageView.ScaleType.FIT_START);
			image.setImageDrawable(d);
			image.requestLayout();
			layout.setLayoutParams(params);
			layout.addView(image);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextColor(mEventResources.getEventTextColorNormal());
			layout.addView(tv);
			// The event ID becomes the view ID, so getId must hold a decimal integer or parseInt
			// throws.
			layout.setId(Integer.parseInt(data.getId()));
			drawData.view = layout;
			mEventDrawFrame.addView(layout);
		} else if (drawData.duration <= 1 && 
				data.getAllDay() != 1 && 
				datediff <= 1 && 
				PlanBarSet.ChangeMillDay(data.getDuration()) <= 1) {
			// Short timed events are drawn as a thin colored strip followed by plain text. They
			// must cover one cell here, not be all-day, and last at most one day by both measures.
			LinearLayout layout = new LinearLayout(mContext);
			ImageView image = new ImageView(mContext);
			image.setBackgroundColor(mEventResources.getEventColor(color));
			image.setMinimumWidth((int)mNormalDayLabelWidth);
			image.setMinimumHeight((int)mEventAreaHeight);
			layout.setLayoutParams(params);
			layout.addView(image);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextColor(mEventResources.getEventTextColorNormal());
			layout.addView(tv);
			layout.setId(Integer.parseInt(data.getId()));
			drawData.view = layout;
			mEventDrawFrame.addView(layout);
		} else {
			// All-day, multi-day and long events become a bar filled with the event color,
			// params.width wide.
			tv.setBackgroundColor(mEventResources.getEventColor(color));
			tv.setTextColor(mEventResources.getEventTextColorAllday());
			tv.setPadding(1,1,1,1);
			tv.setId(Integer.parseInt(data.getId()));
			// The view is kept on the entry so the remove methods can take this exact view out of
			// the frame.
			drawData.view = tv;
			mEventDrawFrame.addView(tv);
		}
	}
	
	/**
	 * @param id イベントのID（EVENT_IDの値)
	 * */
	public final void deleteLabel(int id) {

		for (int i = 0; i < drawCashList.size(); i++) {
			DrawCashData dummy = drawCashList.get(i);
			
			if((dummy.calData.getTodoUri() != null && 
					!dummy.calData.getTodoUri().equals(""))
					|| 
					(id != Integer.parseInt(dummy.calData.getId()))){
				continue;
			}
		
			// The whole week row is reset, not just the event's cells. Its surviving labels are
			// then placed again first-fit and may move to lower rows.
			for(int k =0; k < NUMBER_OF_DAY_WEEK;k++) {
				Arrays.fill(mEventDrawCheckGrid[dummy.weekcount][k], true);
				mEventDrawOverGrid[dummy.weekcount][k] = 0;
			}

			// Every cached entry of that week, the deleted one included, leaves the frame. All
			// entries except the deleted ID are placed again synchronously, which appends fresh
			// entries to the end of drawCashList.
			List<DrawCashData> dummyList = getDrawList(dummy);
			for (int index = 0; index < dummyList.size();index++) {
				DrawCashData cData = dummyList.get(index);
				if(cData != dummy) {
					drawCashList.remove(cData);
				}
				mEventDrawFrame.removeView(cData.view);
				//Todo付きのイベントは再描画する
				if((cData.calData.getTodoUri() != null && 
						!cData.calData.getTodoUri().equals(""))){
				// The column is recovered from the stored left edge. With 100 px cells and a 2 px
				// today line, x = 302 gives 302 / 100 = column 3.
				checkGridDrawLabel(cData.calData,(cData.x/mDateAreaWidth),
						cData.weekcount, cData.duration,false);
				}else if(id != Integer.parseInt(cData.calData.getId())){
					// 削除対象以外は再描画
					checkGridDrawLabel(cData.calData,(cData.x/mDateAreaWidth),
							cData.weekcount, cData.duration,false);
				}
			}
			//削除した位置から走査を続ける
			i = drawCashList.indexOf(dummy)-1;
			drawCashList.remove(dummy);
		}
		
		// The counts were rebuilt, so the overflow markers are refreshed.
		stopThreadCallback(0);
	}

	public final void deleteTodoLabel(int id) {

		for (int i = 0; i < drawCashList.size(); i++) {
			DrawCashData dummy = drawCashList.get(i);
			
			if(dummy.calData.getTodoUri() == null || 
					dummy.calData.getTodoUri().indexOf("content://" + EleNotePackageUtil.getPackageName(mContext) + ".contents/todo/") == -1
					||  
					id != Integer.parseInt(dummy.calData.getId())){
				continue;
			}

			for(int k =0; k < NUMBER_OF_DAY_WEEK;k++) {
				Arrays.fill(mEventDrawCheckGrid[dummy.weekcount][k], true);
				mEventDrawOverGrid[dummy.weekcount][k] = 0;
			}

			List<DrawCashData> dummyList = getDrawList(dummy);
			for (int index = 0; index < dummyList.size();index++) {
				DrawCashData cData = dummyList.get(index);
				if(cData != dummy) {
					drawCashList.remove(cData);
				}
				mEventDrawFrame.removeView(cData.view);
				if(cData.calData.getTodoUri() != null && 
						cData.calData.getTodoUri().indexOf("content://" + EleNotePackageUtil.getPackageName(mContext) + ".contents/todo/") != -1) {
					if(id != Integer.parseInt(cData.calData.getId())){
					// 削除対象以外は再描画
					checkGridDrawLabel(cData.calData,(cData.x/mDateAreaWidth),
							cData.weekcount, cData.duration,false);
					}
				}else{
				checkGridDrawLabel(cData.calData,(cData.x/mDateAreaWidth),
						cData.weekcount, cData.duration,false);
				}
			}
			//削除した位置から走査を続ける
			i = drawCashList.indexOf(dummy)-1;
			drawCashList.remove(dummy);
		}
		
		stopThreadCallback(0);
	}
	/**
	 * イベント一つの描画位置計算を行い、ラベルの作成・描画を行う。
	 * @param data 描画イベントデータ
	 * @param startDate 開始時間<br>
	 * 			　(表示カレンダー内に開始日が無い場合カレンダー表示最初の日となる)
	 * @param dataStartDate データとして保存されている開始時間
	 * @param duration イベントの期間(日数)
	 * @return 常に<code>false</code>
	 */
	@Override
	public final boolean createCalPosition(CalendarData data,
			Calendar startDate, Calendar dataStartDate, int duration) {
		
		Calendar endTime = (Calendar)startDate.clone();
		endTime.add(Calendar.DAY_OF_MONTH, duration);

		Calendar newStartTime = (Calendar)startDate.clone();
		// An event that began before the view is moved to the view's first day; only its date
		// fields change. It then lands in week 0, column 0.
		if(startTime.getTimeInMillis() > newStartTime.getTimeInMillis()) {
			newStartTime.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
			newStartTime.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
			newStartTime.set(Calendar.DAY_OF_MONTH, startTime.get(Calendar.DAY_OF_MONTH));
		}
		
		// The day offset from the view start picks the cell. An offset of 17 gives week 2, day 3.
		int simleDiff = PlanBarSet.getSimpleDateDiff(startTime, newStartTime);
		int day = (simleDiff%NUMBER_OF_DAY_WEEK);
		int week = (simleDiff/NUMBER_OF_DAY_WEEK);

        // The stored start is written back onto the event before it is cached.
        data.setStartTime(dataStartDate);

		// A zero or negative span still takes one cell.
		if (duration <= 0) {
			duration = 1;
		}
	    // Placement happens now, and view creation is queued on the handler.
	    checkGridDrawLabel(data, day, week, duration, true);
		return false;
	}
	
	/**
	 * イベントラベルの描画が可能かどうかを確認し、
	 * 必要であればイベントのキャッシュを行う<br>
	 * @param data 描画イベントデータ
	 */
	private void checkGridDrawLabel(CalendarData data, int daysIndex, int weekIndex, int days, boolean isPost) {

		// Each call caches an entry, even when no row is free, so later re-placement after a
		// removal considers it again.
		DrawCashData d = new DrawCashData();
		ViewGroup gridRoot = (ViewGroup) mRootLayout.findViewById(R.id.ll_month_grid_panel);
		ViewGroup weekRoot = (ViewGroup) gridRoot.getChildAt(weekIndex);
		View dayRootDummy = weekRoot.getChildAt(daysIndex);
		// x sits inside the cell by the today-line width. y is the week row's top plus the date
		// header.
		d.x = (int) (dayRootDummy.getLeft()+mBackgroundTodayLineWidth);
		d.y = weekRoot.getTop()+mDateAreaTop;

		d.weekcount = weekIndex;
		d.calData = data;
		d.duration = days;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layout_2);
		params.leftMargin = d.x;
		params.height = (int) mEventAreaHeight;
		d.params = params;
		drawCashList.add(d);
		
		// First fit: takes the lowest row that is free on every day of the span, and skips to the
		// next row if any day is taken. Spans are indexed within one week row, so daysIndex + days
		// must not exceed 7.
		for (int row=0; row<showMax; row++) {
			if (mEventDrawCheckGrid[weekIndex][daysIndex][row]) {
				int ald = mDateAreaWidth;
				if (days > 1) {
					ald *= days;
					boolean flg = true;
					for (int day=0; day<days;day++) {
						if (!mEventDrawCheckGrid[weekIndex][daysIndex+day][row]) {
							flg = false;
							break;
						}
					}
					if (!flg)
						continue;
					for (int day=0; day<days;day++) {
						mEventDrawCheckGrid[weekIndex][daysIndex+day][row] = false;
					}
				} else {
					mEventDrawCheckGrid[weekIndex][daysIndex][row] = false;
				}
				d.isLayout = true;
				// The width covers all spanned cells minus the today line on both sides and 2 px
				// more. Three 100 px cells with a 2 px line give 300 - 4 - 2 = 294.
				d.width = (int) ((ald)-(mBackgroundTodayLineWidth*2)) - 2;
				// For example, row 2 with 15 px labels, a 3 px margin and y = 40 gives 40 + 36 + 1
				// = 77.
				params.topMargin = (int) (d.y+(row*(mEventAreaHeight+mEventAreaMargin))) + 1;//定型的に+1pxする
				params.width = d.width;
				Message msg = new Message();
				msg.obj = d;
				// The remove paths pass false, so their redrawn views are added before this method
				// returns.
				if (isPost){
					handler.sendMessage(msg);
				} else {
					this.drawLabel(d);
				}
				break;
			}
		}
		// Counts rise for each spanned day whether or not a row was found. stopThreadCallback
		// compares them against showMax.
		for (int day=0; day<days;day++) {
			mEventDrawOverGrid[weekIndex][daysIndex+day]++;
		}
	}

	/**
	 * イベントラベル作成時に、同じ週内にあるイベントラベルをリストにして返却する
	 * @param d
	 * @return
	 */
	private List<DrawCashData> getDrawList(DrawCashData d) {
		List<DrawCashData> dummyList = new ArrayList<DrawCashData>();
		for (int i = 0; i < drawCashList.size(); i++) {
			DrawCashData befData = drawCashList.get(i);
			
			// Matches on week only, so the result includes d itself, and every returned entry is
			// marked isLayout.
			if (befData.weekcount == d.weekcount) {
				befData.isLayout = true;
				dummyList.add(befData);
			}
		}
		return dummyList;
	}

	@Override
	public void removeAllTodoLabels(){
		for (int i = 0; i < drawCashList.size(); i++) {
			DrawCashData dummy = drawCashList.get(i);
			
			if(dummy.calData.getTodoUri() == null ||
					dummy.calData.getTodoUri().indexOf("content://" + EleNotePackageUtil.getPackageName(mContext) + ".contents/todo/") == -1){
				continue;
			}
		
			for(int k =0; k < NUMBER_OF_DAY_WEEK;k++) {
				Arrays.fill(mEventDrawCheckGrid[dummy.weekcount][k], true);
				mEventDrawOverGrid[dummy.weekcount][k] = 0;
			}

			List<DrawCashData> dummyList = getDrawList(dummy);
			for (int index = 0; index < dummyList.size();index++) {
				DrawCashData cData = dummyList.get(index);
				if(cData != dummy) {
					drawCashList.remove(cData);
				}
				mEventDrawFrame.removeView(cData.view);
				//Todo付きのイベントでなければ再描画可能
				if(TextUtils.isEmpty(cData.calData.getTodoUri())){
				checkGridDrawLabel(cData.calData,(cData.x/mDateAreaWidth),
						cData.weekcount, cData.duration,false);
				}
			}
			//削除した位置から走査を続ける
			i = drawCashList.indexOf(dummy)-1;
			drawCashList.remove(dummy);
		}
		
		stopThreadCallback(0);
	}
	
	@Override
	public void removeTodoLabel(int id){
		deleteTodoLabel(id);
	}
	
	@Override
	public void removeEventLabel(int id){
		deleteLabel(id);
	}
	
	/**
	 * 各日の表示しきれないイベント件数を示すラベルを更新する。
	 */
	@Override
	public final void stopThreadCallback(long time){

		// The scan cursor is a shared field reset here. The runnable advances it one day at a time
		// from the view start toward endTime.
		dummyStartTime.setTimeInMillis(startTime.getTimeInMillis());
		dummyStartTime.setFirstDayOfWeek(Calendar.SUNDAY);
		// Posted to the same handler as the label messages, so the runnable runs on that thread
		// after messages already queued there.
		handler.post(new Runnable() {

			@Override
			public void run() {
				int simleDiff;
				int week;
				int day;
				while (dummyStartTime.getTimeInMillis() < endTime.getTimeInMillis()) {
					simleDiff = PlanBarSet.getSimpleDateDiff(startTime, dummyStartTime);
					week = (simleDiff/NUMBER_OF_DAY_WEEK);
					day = (simleDiff%NUMBER_OF_DAY_WEEK);
					// Days past the sixth week have no grid cell, so the scan ends there.
					if (week>=NUMBER_OF_WEEK_MONTH||day>=NUMBER_OF_DAY_WEEK) {
						break;
					}
					// A day is over when more events touch it than rows fit.
					final boolean isOver = mEventDrawOverGrid[week][day]>showMax;
					
					if (isOver) {
						TextView overView = (TextView) mInflater.inflate(R.layout.over_count, null);
						//10件以上の場合は件数を表示しない
						if (mEventDrawOverGrid[week][day] -showMax < 10) {
							overView.setText("+"+(mEventDrawOverGrid[week][day] -showMax));
						} else {
							overView.setText("+");
						}

						FrameLayout.LayoutParams overParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						overParams.width = mContext.getResources().getDimensionPixelSize(R.dimen.over_count_width);
						overParams.height = mContext.getResources().getDimensionPixelSize(R.dimen.over_count_height);
						ViewGroup gridRoot = (ViewGroup) mRootLayout.findViewById(R.id.ll_month_grid_panel);
						ViewGroup weekRoot = (ViewGroup)gridRoot.getChildAt(week);
						View dayRootDummy = weekRoot.getChildAt(day);
						// The marker sits in the day cell's bottom-right corner, 1 px in from the
						// week's bottom and the cell's right edge.
						overParams.topMargin = weekRoot.getBottom()-overParams.height-1;
						overParams.leftMargin = dayRootDummy.getRight()-overParams.width-1;
						// The tag lets the marker be found and removed later. A new marker is
						// added on every pass while the day is over, and the older one with the
						// same tag is removed first.
						View oldOverView = mEventDrawFrame.findViewWithTag("over_area_"+week+"_"+day);
						if (oldOverView != null) {
							mEventDrawFrame.removeView(oldOverView);
						}
						overView.setTag("over_area_"+week+"_"+day);
						mEventDrawFrame.addView(overView, overParams);
					} else {
						// A day that is no longer over loses any marker left from an earlier pass.
						View overView = mEventDrawFrame.findViewWithTag("over_area_"+week+"_"+day);
						if (overView != null) {
							mEventDrawFrame.removeView(overView);
						}
						
					}
					
					dummyStartTime.add(Calendar.DATE, 1);
				}
			}
		});
    }

}
