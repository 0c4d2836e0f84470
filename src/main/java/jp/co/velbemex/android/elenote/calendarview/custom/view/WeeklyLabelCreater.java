/*
 * Lays out calendar entries as text labels in a seven-column weekly view, where each column holds
 * up to three stacked frames of at most showMax labels. createCalPosition splits an entry into one
 * DrawCashData per day, adds it to that day's cache list and posts a Message to mHandler. The
 * handler builds the label view and passes it to insertLabel, which places it among the existing
 * labels by start order, pushing overflow into the next frame and updating a "+n" counter. The
 * delete and remove methods drop entries from the cache, re-sort the column with
 * mDrawCashDataComparator, clear its frames and re-insert the cached views. The per-day caches,
 * the draw counts and showMax are shared by all of these, and showMax is fixed once in the
 * constructor.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LabelView;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.PlanBarSet;

/**
 * 
 *  ラベルを配置するクラス
 *
 */
public class WeeklyLabelCreater extends AbstLabelCreater {
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    private static final String TAG = WeeklyLabelCreater.class.getSimpleName();
    /**
     * Applied to every LabelView before it is wrapped in a row layout or inserted directly into a
     * frame.
     */
    private ViewGroup.LayoutParams labelParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
    /**
     * A single instance is passed to every addView call, so all labels in all frames share it; its
     * bottomMargin is set once in the constructor.
     */
    private final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    /**
     * One cache per day column, where index 0 is the day of startTime. It holds every entry posted
     * for that day, including entries whose view is still null because their handler message has
     * not run yet. The rebuild loops in the delete methods replay this list.
     */
    private List<DrawCashData>[] mDrawCashList = new List[7];
    /**
     * The i-th child of ll_week_list_panel, searched later for tv_over_count.
     */
    private ViewGroup[] mEventRootPanels = new ViewGroup[7];
    /**
     * Each holds the three frames ll_week_event_area_01 to 03 that labels are stacked into.
     */
    private ViewGroup[] mEventEditAreaRootPanels = new ViewGroup[7];
    /**
     * Counts insertLabel calls for the day since the last clearDateFrames and is compared against
     * showMax*3 to drive the overflow counter.
     */
    private int[] mEventDrawCount = new int[7];
    private float mNormalDayLabelWidth;
    private int mEventAreaMargin;
    
    /** 1列に表示できる数 */
    private final int showMax;

    // コンストラクタ-
    public WeeklyLabelCreater(Context context, ViewSettingData viewSettingData, ViewGroup root,
            Calendar startTime, Calendar endTime) {
        super(context, viewSettingData, startTime, endTime);
        mNormalDayLabelWidth = context.getResources().getDimensionPixelSize(R.dimen.event_normalday_label_width);

        // Every list must exist before createCalPosition adds to it, because the lists are indexed
        // without null checks.
        for (int i = 0; i < mDrawCashList.length; i++) {
            mDrawCashList[i] = new ArrayList<DrawCashData>();
        }

        // The root must contain ll_week_list_panel with at least seven children, each holding
        // ll_week_event_area_parent, or the casts and lookups below fail.
        ViewGroup weeklyParent = (ViewGroup) root.findViewById(R.id.ll_week_list_panel);
        for (int i = 0; i < mEventRootPanels.length; i++) {
            mEventRootPanels[i] = (ViewGroup) weeklyParent.getChildAt(i);
            mEventEditAreaRootPanels[i] = (ViewGroup)mEventRootPanels[i]
                    .findViewById(R.id.ll_week_event_area_parent);
            mEventDrawCount[i] = 0;
        }

        mEventAreaMargin = context.getResources().getDimensionPixelSize(R.dimen.weekly_event_area_margin);

        // イベント表示エリアの高さを計算
        Paint dummyPaint = new Paint();
        dummyPaint.setTypeface(mEventResources.getEventTypeFace());
        dummyPaint.setTextSize(mEventResources.getWeeklyEventLabelTextSize());
        Paint.FontMetrics metrics = dummyPaint.getFontMetrics();
        // Ascent is negative, so bottom minus ascent is the full line height: with an ascent of
        // -20 and a bottom of 6 this gives 26 px. showMax then divides the first column's height
        // by that plus the margin, so 200 px with a 4 px margin fits floor(200 / 30) = 6 labels
        // per frame. getHeight() is 0 before layout, so the panels must already be laid out.
        mEventAreaHeight = metrics.bottom - metrics.ascent;

        // 表示する事ができるライン数
        showMax = (int) Math.floor(mEventEditAreaRootPanels[0].getHeight()
                / (mEventAreaHeight + mEventAreaMargin));

        // The same margin is part of the showMax divisor, so the spacing used for counting matches
        // the spacing actually drawn.
        layoutParams.bottomMargin = mEventAreaMargin;
    }

    /**
     * todo以外のラベルの削除
     */
    public void deleteLabel(int id){
    	Calendar dummyStartCal = (Calendar)startTime.clone();
    	// Every column is checked, but within a column the break after the rebuild means only the
    	// first matching entry is removed.
    	for( int i = 0 ; i < 7 ; i++ ){
    		List<DrawCashData> drawCashList = mDrawCashList[i];
    		LinearLayout layout = (LinearLayout)mEventEditAreaRootPanels[i];
	    	for(int j=0;j<drawCashList.size();j++){
	    		DrawCashData dummy = drawCashList.get(j);
	    		if(dummy.calData.getTodoUri()==null||dummy.calData.getTodoUri().equals("")){
	    			// todo以外のループの場合
	    			if(Integer.parseInt(dummy.calData.getId()) == id){
	    				drawCashList.remove(j);
	    				j--;

	    				// 配置し直し
		    			Collections.sort(drawCashList, mDrawCashDataComparator);
		    			// Sorting happens before the clear, so the re-insertion below runs in
		    			// comparator order. The clear also resets the draw count, so the overflow
		    			// counter is recomputed from scratch.
		    			clearDateFrames(i);

		    			// ラベルの設定
		    			for(DrawCashData cData : drawCashList) {
		    				// A null view means the entry's handler message has not run yet. That
		    				// message will insert the label itself later, so skipping it here
		    				// avoids adding it twice.
		    				if (cData.view == null) {
		    					continue;
		    				}
		    				insertLabel(layout, cData.calData, cData.view, i);
	                    }
		    			// Stops scanning this column once one entry has been removed and the
		    			// column rebuilt.
		    			break;
	    			}
	    		}
	    	}
	    	dummyStartCal.add(Calendar.DATE, 1);
       }
    }
    /**
     * todoだけラベル抜く
     * @param id
     */
    public void deleteTodoLabel(int id){
    	Calendar dummyStartCal = (Calendar)startTime.clone();
    	for( int i = 0 ; i < 7 ; i++ ){
    		List<DrawCashData> drawCashList = mDrawCashList[i];
    		LinearLayout layout = (LinearLayout)mEventEditAreaRootPanels[i];
	    	for(int j=0;j<drawCashList.size();j++){
	    		DrawCashData dummy = drawCashList.get(j);
	    		if(dummy.calData.getTodoUri()!=null&&dummy.calData.getTodoUri().indexOf("content://"+EleNotePackageUtil.getPackageName(mContext)+".contents/todo/")!=-1){
	    			// The entry id is parsed as a decimal int, so a non-numeric id throws
	    			// NumberFormatException here.
	    			if(Integer.parseInt(dummy.calData.getId()) == id){
		    			LogWriter.d(TAG, "remove(j)----->" + j );
		    			drawCashList.remove(j);
		    			j--;
	
		    			// 配置し直し
		    			Collections.sort(drawCashList, mDrawCashDataComparator);
		    			clearDateFrames(i);
	
		    			// ラベルの設定
		    			for(DrawCashData cData : drawCashList) {
		    				if (cData.view == null) {
		    					continue;
		    				}
		    				insertLabel(layout, cData.calData, cData.view, i);
	                    }
		    			break;
	    			}
	    		}
	    	}
	    	dummyStartCal.add(Calendar.DATE, 1);
        }
    }
    /**
     *  座標作成
     */
    @Override
    public boolean createCalPosition(CalendarData data, Calendar startDate, Calendar dataStartDate, int duration) {
        // Cloned because it is advanced one day per loop pass and the caller's calendar must not
        // move.
        Calendar _startTime = (Calendar) startDate.clone();

        // 先頭開始日を確認
        long cloneStartTime;
        // The millis stored here go into the message bundle as startDATE, and the handler formats
        // them as the label's time text.
        if (data.getRrule() == null) {
            cloneStartTime = dataStartDate.getTimeInMillis();
        } else {
            cloneStartTime = dataStartDate.getTimeInMillis();
        }

        // For an entry that began before this week, only its date is moved to the week's first
        // day, keeping the time of day, so the first day diff is 0.
        if(startTime.getTimeInMillis() > _startTime.getTimeInMillis()) {
            _startTime.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
            _startTime.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
            _startTime.set(Calendar.DATE, startTime.get(Calendar.DATE));
        }

        // A zero duration still produces one label on the start day.
        if (duration == 0) {
            duration = 1;
        }

        // This is set before posting because the handler, insertLabel and the comparator all read
        // getStartTime.
        data.setStartTime(dataStartDate);
        for ( int i = 0; i < duration; i++ ) {
            // 1日単位に配置する為のループ
            Message msg = new Message();
            int diff = PlanBarSet.getSimpleDateDiff(startTime, _startTime);
            // For a non-negative diff, the modulo keeps the column index in 0..6; for example, a
            // diff of 9 gives column 2.
            int x = diff % 7;
            msg.arg1 = x; //x座標
            Bundle bundle = new Bundle();
            bundle.putLong("startDATE", cloneStartTime);
            msg.setData(bundle);
            DrawCashData cashData = new DrawCashData();
            cashData.calData = data;
            msg.obj = cashData;
            // Cached on the calling thread before the message is handled, so cashData.view stays
            // null until the handler builds it.
            mDrawCashList[x].add(cashData);
            mHandler.sendMessage(msg);
            _startTime.add(Calendar.DATE, 1);
        }

        // Returns false in every case.
        return false;
    }

    /**
     * ラベル挿入
     * @param parent
     * @param data
     * @param label
     * @param dayOfWeek
     */
    private void insertLabel(ViewGroup parent, CalendarData data, View label, int dayOfWeek) {
        // Labels re-inserted during a rebuild are counted as well, since clearDateFrames has just
        // reset this count to 0.
        mEventDrawCount[dayOfWeek]++;
        TextView overCountTv = (TextView)mEventRootPanels[dayOfWeek].findViewById(R.id.tv_over_count);
        LogWriter.d("WeeklyLabelCreater", "insertLabel call mEventDrawCount[dayOfWeek]=" + mEventDrawCount[dayOfWeek] + " dayOfWeek=" + dayOfWeek);
        // Three frames of showMax labels fit on screen. With showMax 4, the 14th label shows "+2",
        // and from the 22nd label on the difference reaches 10 and only "+" is shown.
        if(mEventDrawCount[dayOfWeek] > showMax*3) {
            overCountTv.setVisibility(View.VISIBLE);
            if(mEventDrawCount[dayOfWeek]-showMax*3 < 10) {
                overCountTv.setText("+"+(mEventDrawCount[dayOfWeek]-showMax*3));
            } else {
                overCountTv.setText("+");
            }
        } else {
            overCountTv.setVisibility(View.GONE);
        }

        // 既に登録済みのラベルの場所に応じて適切な場所に表示を入れる
        // 一度全てのラベルを確認し、途中に入り込む
        ViewGroup dateFrame;
        CalendarData befData;
        View view;
        // Frames are scanned in child order, and every view inside a frame must carry a
        // CalendarData tag as the handler sets it; a label goes in front of the first existing
        // label it outranks.
        for ( int k = 0; k < parent.getChildCount(); k++ ) {
            if ( parent.getChildAt(k) instanceof ViewGroup ) {
                dateFrame = (ViewGroup)parent.getChildAt(k);
                for ( int j = 0; j < dateFrame.getChildCount(); j++ ) {
                    befData = (CalendarData)dateFrame.getChildAt(j).getTag();

                    // Recomputed on each pass because inserts and moves change which frame still
                    // has room.
                    ViewGroup nextDateFrame = getCurrentDateFrame(dayOfWeek);

                    // An all-day label goes ahead of any timed label. No branch places a timed
                    // label before an all-day one, so timed labels always end up after all-day
                    // labels.
                    if ( data.getAllDay() == 1 && befData.getAllDay() != 1) {
                        // When the target frame is not the one with room, that frame's last label
                        // moves to the front of the frame with room first, so the target frame
                        // keeps its size.
                        if (dateFrame != nextDateFrame){
                            view = dateFrame.getChildAt( dateFrame.getChildCount() - 1 );
                            dateFrame.removeView(view);
                            nextDateFrame.addView(view, 0, layoutParams);
                            nextDateFrame.setVisibility(View.VISIBLE);
                        }

                        dateFrame.addView(label, j, layoutParams);
                        return;
                    } else if ( data.getAllDay() != 1 && befData.getAllDay() != 1
                            && data.getStartTime().before(
                                    befData.getStartTime()) ) {
                        if (dateFrame != nextDateFrame) {
                            view = dateFrame.getChildAt( dateFrame.getChildCount() - 1 );
                            dateFrame.removeView(view);
                            nextDateFrame.addView(view, 0, layoutParams);
                            nextDateFrame.setVisibility(View.VISIBLE);
                        }

                        dateFrame.addView(label, j, layoutParams);
                        return;
                    } else if ( data.getAllDay() == 1 && befData.getAllDay() == 1 ) {
                        if ( data.getStartTime()
                                .before( befData.getStartTime() ) ) {
                            if (dateFrame != nextDateFrame) {
                                view = dateFrame.getChildAt( dateFrame.getChildCount() - 1 );
                                dateFrame.removeView(view);
                                nextDateFrame.addView( view, 0, layoutParams );
                                nextDateFrame.setVisibility(View.VISIBLE);
                            }

                            dateFrame.addView( label, j, layoutParams );
                            return;
                        } else if ( data.getStartTime().equals( befData.getStartTime() ) 
                                 && Integer.parseInt(data.getId()) < Integer.parseInt(befData.getId()) ) {
                            // On equal start times the smaller numeric id goes first: id 5 is
                            // placed before id 12.
                            if (dateFrame != nextDateFrame) {
                                view = dateFrame.getChildAt( dateFrame.getChildCount() - 1 );
                                dateFrame.removeView( view );
                                nextDateFrame.addView( view, 0, layoutParams );
                                nextDateFrame.setVisibility( View.VISIBLE );
                            }

                            dateFrame.addView( label, j, layoutParams );
                            return;
                        }
                    }
                }
            }
        }

        // No existing label was outranked, so the label is appended to the first frame that still
        // has room.
        dateFrame = getCurrentDateFrame(dayOfWeek);
        if (dateFrame != null) {
        	dateFrame.addView(label, layoutParams);
        } else {
        	LogWriter.d(TAG, "insertLabel addView none");
        }
    }

    /**
     * This compares object2 against object1. When the all-day flags differ, the all-day entry
     * sorts first. Otherwise entries are ordered by minutes since midnight (hours*60 + minutes, so
     * 9:30 gives 570), where a larger value on object1 makes r positive. Equal minutes fall back
     * to the numeric id difference.
     */
    Comparator<DrawCashData> mDrawCashDataComparator = new Comparator<DrawCashData>() {
        // Only the time of day is compared and the date part is ignored. With object1 at 9:30
        // (570) and object2 at 8:00 (480), r is 90, so object1 sorts after. On equal minutes, ids
        // 7 and 3 give r = 4.
        @Override
        public int compare(DrawCashData object1, DrawCashData object2) {
            int r = 1;
            CalendarData data = object2.calData;
            CalendarData befData = object1.calData;
            int data1minute = data.getStartTime().getTime().getHours() * 60;
            data1minute += data.getStartTime().get(Calendar.MINUTE);
            int data2minute = befData.getStartTime().getTime().getHours() * 60;
            data2minute += befData.getStartTime().get(Calendar.MINUTE);

            if (data.getAllDay() == befData.getAllDay()) {
                if (data1minute == data2minute) {
                    r = Integer.parseInt(befData.getId()) - Integer.parseInt(data.getId());
                } else {
                    r = data2minute - data1minute;
                }
            } else {
                if (data.getAllDay() == 1) {
                    r = 1;
                } else {
                    r = -1;
                }
            }
            return r;
        }
    };

    // 指定曜日の列を全てクリアする
    private void clearDateFrames(int dayOfWeek) {
        LinearLayout rootPanel1 = (LinearLayout)mEventEditAreaRootPanels[dayOfWeek].findViewById( R.id.ll_week_event_area_01 );
        LinearLayout rootPanel2 = (LinearLayout)mEventEditAreaRootPanels[dayOfWeek].findViewById( R.id.ll_week_event_area_02 );
        LinearLayout rootPanel3 = (LinearLayout)mEventEditAreaRootPanels[dayOfWeek].findViewById( R.id.ll_week_event_area_03 );

        rootPanel1.removeAllViews();
        rootPanel2.removeAllViews();
        rootPanel3.removeAllViews();
        // Reset so that the insertLabel calls in the following rebuild start the overflow count at
        // zero.
        mEventDrawCount[dayOfWeek] = 0;
    }

    // 空きのある列を返す
    private LinearLayout getCurrentDateFrame(int dayOfWeek) {
        LinearLayout rootPanel1 = (LinearLayout)mEventEditAreaRootPanels[dayOfWeek].findViewById( R.id.ll_week_event_area_01 );
        LinearLayout rootPanel2 = (LinearLayout)mEventEditAreaRootPanels[dayOfWeek].findViewById( R.id.ll_week_event_area_02 );
        LinearLayout rootPanel3 = (LinearLayout)mEventEditAreaRootPanels[dayOfWeek].findViewById( R.id.ll_week_event_area_03 );

        // Frames fill in the order first, second, third. The third is returned even when full, so
        // it is the only frame that can grow past showMax.
        if (rootPanel1.getChildCount() >= showMax) {
            if (rootPanel2.getChildCount() < showMax) {
                return rootPanel2;
            } else {
                return rootPanel3;
            }
        } else {
            return rootPanel1;
        }
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs this
     * object, so messages from createCalPosition are handled there one by one, in the order they
     * were posted.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Calendar dummyStartCal = (Calendar) startTime.clone();
            DrawCashData cashData = (DrawCashData) msg.obj;
            CalendarData data = cashData.calData;
            // The column index chosen by createCalPosition; it selects both the edit area and the
            // day's draw count.
            int index = msg.arg1;
            dummyStartCal.add(Calendar.DATE, index);
            int color = data.getColor();
            LinearLayout layout = (LinearLayout)mEventEditAreaRootPanels[index];
            LabelView tv = new LabelView(mContext);
            tv.setLayoutParams(labelParams);
            tv.setTypeFace(mEventResources.getEventTypeFace());
            tv.setTextSize(mEventResources.getWeeklyEventLabelTextSize());

            // Timed labels are prefixed with startDATE formatted by mSimpleDateFormat. That value
            // is the entry's start, so every day of a multi-day timed entry shows the same time.
            if (data.getAllDay() != 1) {
            	Calendar cursorDummy = Calendar.getInstance();
            	cursorDummy.setTimeInMillis(msg.getData().getLong("startDATE"));
                tv.setText(mSimpleDateFormat.format(msg.getData().getLong("startDATE")) + " " + data.getTitle());
            } else {
                tv.setText(data.getTitle());
            }
            
            int dateDiff;
            // dateDiff only chooses the label style below.
            if (data.getRrule() == null) {
            	dateDiff = PlanBarSet.getDateDiff(data.getStartTime(), data.getEndTime());
            } else {
                // Repeating entries measure their length from getDuration plus the
                // getEndDateSummerTimeDif offset instead of from getEndTime.
                long eventDuration = data.getDuration() + PlanBarSet.getEndDateSummerTimeDif(data, data.getStartTime());
                dateDiff = PlanBarSet.getDateDiff(data.getStartTime(), eventDuration);
            }
            // オールデイではない場合
            if (data.getAllDay() != 1) {
            	
                if (data.getRrule() == null) {
                    if (data.getStartTime().get(Calendar.HOUR_OF_DAY) == 0
                            && data.getEndTime().get(Calendar.HOUR_OF_DAY) == 0
                            && data.getStartTime().get(Calendar.MINUTE) == 0
                            && data.getEndTime().get(Calendar.MINUTE) == 0) {
                        // A timed span running from 00:00 to 00:00 gets one more day, which moves
                        // it toward the filled-background style instead of the swatch row.
                        dateDiff += 1;
                    }
                } else {
                    // 繰り返しの場合
                    if (data.getDuration() % PlanBarSet.ChangeDayMill(1) == 0 
                            && dateDiff == 1
                            && data.getStartTime().get(Calendar.HOUR_OF_DAY) == 0
                            && data.getStartTime().get(Calendar.MINUTE) == 0) {
                        // The same bump applies to a repeating entry that starts at 00:00 and
                        // lasts a whole number of days, with a computed diff of 1.
                        dateDiff += 1;
                    }
                }
            }

            if(!TextUtils.isEmpty(data.getTodoUri())) {
            	// todoはアイコン付きで表示
            	LinearLayout layout2 = new LinearLayout(mContext); 
            	layout2.setOrientation(LinearLayout.HORIZONTAL); 
            	
            	Drawable resourceBitmap;
            	ImageView image = new ImageView(mContext);
            	// The completed flag picks the done icon or the not-done icon.
            	if(data.isCompleted()) {
            		//アイコンの追加
            		resourceBitmap = mContext.getResources().getDrawable(R.drawable.wm_event_todo_do);
            	} else {
            		//アイコンの追加
            		resourceBitmap = mContext.getResources().getDrawable(R.drawable.wm_event_todo_undo);
                }
            	image.setScaleType(ImageView.ScaleType.FIT_START);
            	image.setImageDrawable(resourceBitmap);
            	image.setMinimumWidth((int) mNormalDayLabelWidth);
            	image.setMinimumHeight((int) mEventAreaHeight);
            	layout2.addView(image);
            	layout2.setGravity(Gravity.CENTER_VERTICAL);
            	tv.setTextColor(mEventResources.getEventTextColorNormal());
            	layout2.addView(tv); 
            	// The tag is read back by insertLabel when ordering labels, and the id comes from
            	// the entry's numeric id.
            	layout2.setId(Integer.parseInt(data.getId()) );
            	layout2.setTag(data);
            	// Keeping the view lets the delete methods re-insert it without rebuilding it.
            	cashData.view = layout2;
            	insertLabel(layout, data, layout2, index);
            }else
            if (data.getAllDay() != 1 && dateDiff <= 1) {
                LinearLayout layout2 = new LinearLayout(mContext); 
                layout2.setOrientation(LinearLayout.HORIZONTAL);
                ImageView image = new ImageView(mContext);
                // 予定の色を設定
                image.setBackgroundColor(mEventResources.getEventColor(color));
                image.setMinimumWidth((int) mNormalDayLabelWidth);
                image.setMinimumHeight((int) mEventAreaHeight);
                layout2.addView(image);
                layout2.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTextColor(mEventResources.getEventTextColorNormal());
                layout2.addView(tv);
                layout2.setId(Integer.parseInt(data.getId()));
                layout2.setTag(data); 
                cashData.view = layout2;
                insertLabel(layout, data, layout2, index);
            } else {
                // オールデイは背景色をつける
                tv.setBackgroundColor(mEventResources.getEventColor(color));
                tv.setTextColor(mEventResources.getEventTextColorAllday());
                // Padding in pixels that keeps the filled background off the text edges.
                tv.setPadding(3, 2, 3, 0);
                tv.setId(Integer.parseInt(data.getId()) );
                tv.setTag(data); 
                cashData.view = tv;
                insertLabel(layout, data, tv, index);
            }

            // After insertion only the third frame can exceed showMax, so its last label is
            // dropped and this entry is flagged as not laid out.
            LinearLayout dateFrame = getCurrentDateFrame(index);
            if (dateFrame.getChildCount() > showMax) {
                dateFrame.removeViewAt(dateFrame.getChildCount() - 1);
                cashData.isLayout = false;
            }
        }
    };

    /**
     * Viewの削除
     */
    @Override
	public void removeAllTodoLabels() {
    	Calendar dummyStartCal = (Calendar)startTime.clone();
    	for( int i = 0 ; i < 7 ; i++ ){
    		List<DrawCashData> drawCashList = mDrawCashList[i];
    		LinearLayout layout = (LinearLayout)mEventEditAreaRootPanels[i];
	    	for(int j=0;j<drawCashList.size();j++){
	    		DrawCashData dummy = drawCashList.get(j);
	    		if(dummy.calData.getTodoUri()!=null&&dummy.calData.getTodoUri().indexOf("content://"+EleNotePackageUtil.getPackageName(mContext)+".contents/todo/")!=-1){
	    			LogWriter.d(TAG, "remove(j)----->" + j );
	    			drawCashList.remove(j);
	    			j--;

	    			// 配置し直し
		    			Collections.sort(drawCashList, mDrawCashDataComparator);
		    			clearDateFrames(i);

		    			// ラベルの設定
		    			for(DrawCashData cData : drawCashList) {
		    				if (cData.view == null) {
		    					continue;
		    				}
		    				insertLabel(layout, cData.calData, cData.view, i);
	                    }
		    			// 同じ日を再度確認する
		    			i--;
		    			break;
	    		}
	    	}
	    	dummyStartCal.add(Calendar.DATE, 1);
       }
	}

    /**
     * 表示されているTODOラベルの削除
     */
    @Override
	public void removeTodoLabel(int id) {
    	deleteTodoLabel(id);
	}

    /**
     * 予定のラベルの削除
     */
	@Override
	public void removeEventLabel(int id) {
		deleteLabel(id);
	}

	@Override
	public final void stopThreadCallback(long stopTime) {
       // Only logs the milliseconds elapsed since stopTime; no thread or queue is touched here.
       LogWriter.d("LabelCreater", "weekly ViewThread end Time=" + (System.currentTimeMillis() - stopTime));
    }
}
