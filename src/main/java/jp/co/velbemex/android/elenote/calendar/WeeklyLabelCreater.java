/*
 * Builds the per-day event labels of a seven-day calendar view and keeps them in step with
 * deletions. createCalPosition splits one event into one message per displayed day. It records a
 * DrawCashData entry in that day's list, which is kept as the day layout's tag, and posts the
 * message to mHandler, which builds the label view and places it through insertLabel. Each day
 * column holds one date frame, or two once the first fills to heightAvg / LABEL_HEIGHT labels, and
 * new labels are counted against the frame that currently carries the date-frame id. deleteLabel
 * and deleteTodoLabel drop an entry from a day list, clear that day's frames and re-insert the
 * cached views.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.util.CalendarResources;
import jp.co.velbemex.android.elenote.calendar.util.ColorPaletteManager;
import jp.co.velbemex.android.elenote.calendar.util.DateExtraManager;
import jp.co.velbemex.android.elenote.calendar.view.WeeklyCalendarView;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LabelView;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.PlanBarSet;

/**
 * 
 * 週表示の処理を行う
 * ラベル作成クラス
 *
 */

public class WeeklyLabelCreater extends LabelCreater{
	/** UTC TimeZone **/
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
	/** 親view **/
	private final WeeklyCalendarView wView;

	/** 曜日表示用レイアウトリスト **/
	private final int[] DATE_LAYOUTS;

	/** 曜日表示用レイアウトのパラメータ **/
	private final LinearLayout.LayoutParams prm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

	/** カレンダーラベル表示用レイアウトの平均の高さピクセル値 **/
	private final int heightAvg;

	/** eventOverアイコン表示用リソースID **/
	private final int eventOverId;

	/** カレンダーデータ表示用レイアウトパラメータ **/
	private final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

	/** 日付表記用テキストのリソースIDリスト **/
	private final int[] DATE_PANELS;

	/** 祝日表示用レイアウトパラメータ **/
	private final LinearLayout.LayoutParams fpm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	/** color manager **/
	private final ColorPaletteManager colorManager;
	private static final String TAG = WeeklyLabelCreater.class.getSimpleName();

	/** message handler **/
	private final Handler mHandler = new Handler(){
		// Runs on the Looper of the thread that created this object, since the no-argument Handler
		// constructor binds to it. msg.arg1 is the day index 0..6, msg.obj is the DrawCashData
		// already stored in that day's list, and the "startDATE" extra is the event start in
		// milliseconds.
		@Override
		@SuppressWarnings("deprecation")
		public void handleMessage(Message msg){
			// Cloning keeps startTime unchanged; adding index days gives this column's date, e.g.
			// index 3 is three days after startTime, which drawOverIcon receives.
			Calendar dummyStartCal = (Calendar)startTime.clone();
			DrawCashData cashData = (DrawCashData)msg.obj;
			CalendarData data = cashData.calData;
			int index = msg.arg1;
			dummyStartCal.add(Calendar.DATE, index);
			int color = data.getColor();
			LinearLayout layout = (LinearLayout)root.findViewById(DATE_LAYOUTS[index]);
			LinearLayout dateFrame = (LinearLayout)layout.findViewById(calendarResources.getDateFrameId());
			// ScreenShot時に領域が重なるのを回避するため
			layout.setBaselineAligned(false);
			ImageView eventOver = (ImageView)((View)layout.getParent()).findViewById(eventOverId);
			// Capacity is heightAvg / LABEL_HEIGHT labels per frame; e.g. heightAvg 300 and
			// LABEL_HEIGHT 20 give 15, so the sixteenth label takes this branch. With one frame,
			// the old frame's id is set to 0 and a new vertical frame takes the date-frame id, so
			// later lookups by that id find the new frame; with two frames already present, the
			// over icon is shown instead.
			if(dateFrame.getChildCount()+1 > Math.ceil(heightAvg / LABEL_HEIGHT)){
				if(layout.getChildCount() == 1){
					dateFrame.setId(0);
					dateFrame = new LinearLayout(context);
					dateFrame.setId(calendarResources.getDateFrameId());
					dateFrame.setOrientation(LinearLayout.VERTICAL);
					layout.addView(dateFrame, prm);
				}else{
					extraManager.drawOverIcon(eventOver, true, dummyStartCal);
				}
			}

			LabelView tv = new LabelView(resourceContext);
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(LABEL_TEXTSIZE);
			// HH:mm stays the pattern unless the system setting exists, is not "24", and the app
			// preference selects use_timepicker_default, which switches to the English 12-hour
			// K:mm a pattern.
			SimpleDateFormat sd = new SimpleDateFormat("HH:mm");
			SharedPreferences mSettings = EleNotePackageUtil.getEleNotePreference(context);
			String value = Settings.System.getString(context.getContentResolver(),
					Settings.System.TIME_12_24);
			if (value != null) {
				if (value.equals("24")) {
					sd = new SimpleDateFormat("HH:mm");
				} else {
					if (mSettings.getString("use_timepicker_choice", "use_timepicker_original").equals("use_timepicker_default")) {
						sd = new SimpleDateFormat("K:mm a", Locale.ENGLISH);
					}
				}
			}

			// Formatting in UTC renders the stored milliseconds with no local offset added.
			sd.setTimeZone(UTC_TIMEZONE);
 			// Timed events get the start time in front of the title; all-day events show the title
 			// alone.
 			if(data.getAllDay() != 1){
				Calendar cursorDummy = Calendar.getInstance();
				cursorDummy.setTimeInMillis(msg.getData().getLong("startDATE"));
				tv.setText(sd.format(msg.getData().getLong("startDATE")) + " "+data.getTitle());
			}else{
				tv.setText(data.getTitle());
			}

			// dateDiff decides below whether a timed event gets the bar style; for recurring
			// events the span comes from the duration plus the summer-time correction instead of
			// the end time.
			int dateDiff;
			if (data.getRrule() == null) {
				dateDiff = PlanBarSet.getDateDiff(data.getStartTime(), data.getEndTime());
			} else {
				long eventDuration = data.getDuration() + PlanBarSet.getEndDateSummerTimeDif(data, data.getStartTime());
				dateDiff = PlanBarSet.getDateDiff(data.getStartTime(), eventDuration);
			}

			if (data.getAllDay() != 1) {
				/*
				 * 終日ではない場合
				 */
				if(data.getRrule() == null){
					/*
					 * 繰り返し予定ではない場合
					 * 開始・終了時刻がともに00:00なら1日伸ばす
					 */
					boolean match = false;
					if(data.getStartTime().get(Calendar.HOUR_OF_DAY) == 0 && data.getEndTime().get(Calendar.HOUR_OF_DAY) == 0){
						if(data.getStartTime().get(Calendar.MINUTE) == 0 && data.getEndTime().get(Calendar.MINUTE) == 0){
							match = true;
						}
					}
					// Raising dateDiff by one, e.g. from 1 to 2, makes a midnight-to-midnight
					// event take the bar style below.
					if (match) {
						dateDiff++;
					}
				} else {
					/*
					 * 繰り返し予定の場合
					 */
					if(data.getDuration() % PlanBarSet.ChangeDayMill(1) == 0 &&
							dateDiff == 1 && data.getStartTime().get(Calendar.HOUR_OF_DAY) == 0 &&
							data.getStartTime().get(Calendar.MINUTE) == 0){
						// A recurring event that starts at 00:00, has a duration that is a whole
						// multiple of PlanBarSet.ChangeDayMill(1) and came out with dateDiff 1 is
						// raised to 2, so it also takes the bar style.
						dateDiff++;
					}
				}
			}
			if(!TextUtils.isEmpty(data.getTodoUri())){
		     	LinearLayout layout2 = new LinearLayout(context);
		     	layout2.setOrientation(LinearLayout.HORIZONTAL);
		     	ImageView image = new ImageView(resourceContext);
		     	Drawable resourceBitmap = null;
				if(data.isCompleted()){
					resourceBitmap = calendarResources.getResourceContext().getResources().getDrawable(calendarResources.getTodoDoId());
				}else{
					resourceBitmap = calendarResources.getResourceContext().getResources().getDrawable(calendarResources.getTodoUndoId());
				}
				image.setScaleType(ImageView.ScaleType.FIT_START);
				image.setImageDrawable(resourceBitmap);
				layout2.addView(image);
				layout2.setGravity(Gravity.CENTER_VERTICAL);
				tv.setTextColor(colorManager.getEventStringColor(color));
				layout2.addView(tv);
				// Integer.parseInt needs the id to be a decimal int string or it throws
				// NumberFormatException. The tag carries the CalendarData that insertLabel reads
				// to order siblings, and cashData.view keeps the view so the delete methods can
				// re-insert it.
				layout2.setId(Integer.parseInt(data.getId()));
				layout2.setTag(data);
				cashData.view = layout2;
				insertLabel(layout, data, layout2);
			}else{
				// All-day or multi-day events become a coloured bar label; single-day timed events
				// get a colour marker image beside the text.
				if (data.getAllDay() == 1 || dateDiff > 1) {
					tv.setBackgroundDrawable(colorManager.getBackgroundDrawable(color));
					tv.setTextColor(colorManager.getEventAllDayStringColor(color));
					tv.setPadding(3, 2, 3, 0);
					tv.setId(Integer.parseInt(data.getId()));
					tv.setTag(data);
					cashData.view = tv;
					insertLabel(layout, data, tv);
				} else {
					LinearLayout layout2 = new LinearLayout(context);
					layout2.setOrientation(LinearLayout.HORIZONTAL);
					ImageView image = new ImageView(resourceContext);
					image.setImageDrawable(colorManager.getMarkerDrawable(color));
					layout2.addView(image);
					layout2.setGravity(Gravity.CENTER_VERTICAL);
					tv.setTextColor(colorManager.getEventStringColor(color));
					layout2.addView(tv);
					layout2.setId(Integer.parseInt(data.getId()));
					layout2.setTag(data);
					cashData.view = layout2;
					insertLabel(layout, data, layout2);
				}
			}
			// insertLabel can leave the frame one over capacity; its last child is removed and
			// this entry's isLayout is set false.
			if(dateFrame.getChildCount() > Math.ceil(heightAvg / LABEL_HEIGHT)){
				dateFrame.removeViewAt(dateFrame.getChildCount()-1);
				cashData.isLayout = false;
			}
			layout.invalidate();
			}//handleMessage
	};

	/**
	 *
	 * @param context context
	 * @param root layout
	 * @param startTime start time
	 * @param endTime end time
	 * @param resourceContext resource context
	 * @param calendarResources  calendarResources
	 * @param wView WeeklyCalendarView view
	 */
	public WeeklyLabelCreater(Context context, ViewGroup root, Calendar startTime, Calendar endTime, Context resourceContext,  CalendarResources calendarResources, WeeklyCalendarView wView){
		// The superclass receives the shared context, root, range and resources before any day
		// layout is looked up.
		super(context, root, startTime, endTime, resourceContext, calendarResources);
		this.wView = wView;
		// Every label is LABEL_HEIGHT tall; weight 1 on prm lets an added second frame share the
		// column with the first.
		layoutParams.height = LABEL_HEIGHT;
		prm.weight = 1;

		DATE_LAYOUTS = new int[7];

		/*
		 * 曜日ごとのViewオブジェクト取得
		 */
		int heights = 0;
		// Resource ids week_date_frame_01 to _07 are looked up by name; index 0 of DATE_LAYOUTS is
		// the column for startTime's day.
		for(int i=1; i<8; i++){
			DATE_LAYOUTS[i-1] = resourceContext.getResources().getIdentifier("week_date_frame_0" + i, "id", resourceContext.getPackageName());
			LinearLayout layout = (LinearLayout)root.findViewById(DATE_LAYOUTS[i-1]);
			/*作成したラベルのviewを保持 Viewスレッドからの参照用*/
			List<DrawCashData> drawCashList = new ArrayList<DrawCashData>();
			// The tag list is the per-day cache that createCalPosition appends to and the delete
			// methods rebuild from; a fresh empty list replaces any earlier one.
			layout.setTag(drawCashList);
			// getMeasuredHeight returns 0 for a view not yet measured, which would give heightAvg
			// 0 and make every label count as overflow.
			heights += layout.getMeasuredHeight();
			// dateFrameViewを取得
			Resources res = resourceContext.getResources();
			int dateFrameId = res.getIdentifier("week_date_frame", "id", resourceContext.getPackageName());
			LinearLayout dateFrame = (LinearLayout) layout.findViewById(dateFrameId);
			/*
			 * 初期表示で日付部分をremove
			 */
			for(int j = 0; j < layout.getChildCount(); j++){
				((ViewGroup) layout.getChildAt(j)).removeAllViews();
			}
			// A column left with two frames keeps only the second, the one the handler gave the
			// date-frame id when it overflowed.
			if(layout.getChildCount() > 1){
				layout.removeViewAt(0);
			}
		}
		extraManager = new DateExtraManager(context, resourceContext, root, 1, startTime, endTime);
		eventOverId = resourceContext.getResources().getIdentifier("eventOver", "id", resourceContext.getPackageName());
		//六曜表示
		extraManager.drawRokuyo(DATE_LAYOUTS, eventOverId);
		//週番号表示
		extraManager.drawWeekNum(DATE_LAYOUTS, eventOverId);

		// Integer division, e.g. heights summing to 2103 give 300.
		heightAvg = heights / 7;

		DATE_PANELS = new int[7];
		for(int i=1; i<=7; i++){
			int dailyTextId = resourceContext.getResources().getIdentifier("week_of_date_0" + i, "id", resourceContext.getPackageName());
			DATE_PANELS[i-1] = dailyTextId;
		}
		colorManager = calendarResources.getColorManager();
	}

	/**
	 * @param id id
	 *
	 * 指定IDのラベル（ToDo以外）を各日のリストから削除し再描画するメソッド
	 *
	 */
	public void deleteLabel(int id){
		Calendar dummyStartCal = (Calendar)startTime.clone();
		for(int i=0; i<7; i++){
			LinearLayout layout = (LinearLayout)root.findViewById(DATE_LAYOUTS[i]);
			List<DrawCashData> drawCashList = (List<DrawCashData>)layout.getTag();
			for(int j=0; j<drawCashList.size(); j++){
				DrawCashData dummy = drawCashList.get(j);
				if((dummy.calData.getTodoUri() == null || dummy.calData.getTodoUri().equals("")) && Integer.parseInt(dummy.calData.getId()) == id){
					drawCashList.remove(j);

					//リストのソート
					Collections.sort(drawCashList, new Comparator<DrawCashData>() {
						public int compare(DrawCashData befCash, DrawCashData dataCash) {
							CalendarData data = dataCash.calData;
							CalendarData befData = befCash.calData;
							int result = 1;
							if(data.getAllDay() == befData.getAllDay()){
								if(data.getStartTime().getTimeInMillis() == befData.getStartTime().getTimeInMillis()){
									result = Integer.parseInt(data.getId())
											- Integer.parseInt(befData.getId());
								}else{
									// Only the sign of the millisecond difference is
									// returned.
									result = data.getStartTime().getTimeInMillis()
											< befData.getStartTime().getTimeInMillis() ? -1 : 1;
								}
							}else if(!(data.getAllDay() == 1)){
								result = -1;
							}
							return result;
						}
					});

					/*
					 * 日付部分をremove
					 */
					for(int k = 0; k < layout.getChildCount(); k++){
						((ViewGroup) layout.getChildAt(k)).removeAllViews();
					}
					// removeAllViews has detached every cached view, so they can be added again;
					// dropping the second frame and giving the first back the date-frame id
					// restores the single-frame state the constructor left.
					if(layout.getChildCount() == 2){
						layout.getChildAt(0).setId(calendarResources.getDateFrameId());
						layout.removeViewAt(1);
					}

					/*
					 * 必要な分だけ再描画
					 */
					LinearLayout dateFrame = (LinearLayout)layout.findViewById(calendarResources.getDateFrameId());
					ImageView eventOver = (ImageView)((View)layout.getParent()).findViewById(eventOverId);
					// The over icon is hidden first and shown again only if re-insertion overflows
					// again.
					extraManager.drawOverIcon(eventOver, false, dummyStartCal);
					// Cached views are re-inserted in sorted order with the same overflow rule as
					// the handler, including entries whose isLayout was set false.
					for(DrawCashData cData : drawCashList){
						if(dateFrame.getChildCount()+1 > Math.ceil(heightAvg / LABEL_HEIGHT)){
							if(layout.getChildCount() == 1){
								dateFrame.setId(0);
								dateFrame = new LinearLayout(context);
								dateFrame.setId(calendarResources.getDateFrameId());
								dateFrame.setOrientation(LinearLayout.VERTICAL);
								layout.addView(dateFrame, prm);
							}else{
								extraManager.drawOverIcon(eventOver, true, dummyStartCal);
							}
						}
						insertLabel(layout, cData.calData, cData.view);
					}
					break;
				}
			}
			dummyStartCal.add(Calendar.DATE, 1);
		}
	}

	/**
	 * @param id id
	 *
	 * 指定IDのToDoラベルを各日のリストから削除し再描画するメソッド
	 */
	public void deleteTodoLabel(int id){
		Calendar dummyStartCal = (Calendar)startTime.clone();
		for(int i=0; i<7; i++){
			LinearLayout layout = (LinearLayout)root.findViewById(DATE_LAYOUTS[i]);
			List<DrawCashData> drawCashList = (List<DrawCashData>)layout.getTag();
			for(int j=0; j<drawCashList.size(); j++){
				LogWriter.d(TAG, "drawCashList.size--->" + drawCashList.size());
				LogWriter.d(TAG, "drawCashList.get(j)----->" + drawCashList.get(j) + " * " + j);
				LogWriter.d(TAG, "drawCashList.get(j).todoUri--->" + drawCashList.get(j).calData.getTodoUri());
				DrawCashData dummy = drawCashList.get(j);
				if(dummy.calData.getTodoUri() != null && (dummy.calData.getTodoUri().indexOf("content://" + EleNotePackageUtil.getPackageName(context) + ".contents/todo/") != -1) && (Integer.parseInt(dummy.calData.getId()) == id)){
					LogWriter.d(TAG, "remove(j)----->" + j);
					drawCashList.remove(j);
					// Stepping j, i and dummyStartCal back before the break makes the loop
					// increments return to the same day, so the day is rescanned until no match
					// remains; e.g. two matches on one day take two passes over it.
					j = j-1;
					// 同じ日をもう一度処理する
					i = i-1;
					dummyStartCal.add(Calendar.DATE, -1);

					//リストのソート
					Collections.sort(drawCashList, new Comparator<DrawCashData>() {
						// Orders by time of day in minutes, e.g. 09:30 gives 570, ignoring the
						// date; all-day entries still go ahead of timed ones and equal minutes
						// fall back to id.
						public int compare(DrawCashData befCash, DrawCashData dataCash) {
							CalendarData data = dataCash.calData;
							CalendarData befData = befCash.calData;
							int min_data1 = data.getStartTime().getTime().getHours() * 60;
							min_data1 += data.getStartTime().get(Calendar.MINUTE);
							int min_data2 = befData.getStartTime().getTime().getHours() * 60;
							min_data2 += befData.getStartTime().get(Calendar.MINUTE);
							int result = 1;
							if (data.getAllDay() == befData.getAllDay()) {
								if (min_data1 == min_data2) {
									result = Integer.parseInt(data.getId())
											- Integer.parseInt(befData.getId());
								} else {
									result = min_data1 - min_data2;
								}
							}else if(!(data.getAllDay() == 1)){
								result = -1;
							}
							return result;
						}
					});

					/*
					 * 日付部分をremove
					 */
					for(int k = 0; k < layout.getChildCount(); k++){
						((ViewGroup) layout.getChildAt(k)).removeAllViews();
					}
					if(layout.getChildCount() == 2){
						layout.getChildAt(0).setId(calendarResources.getDateFrameId());
						layout.removeViewAt(1);
					}

					/*
					 * 必要な分だけ再描画
					 */
					LinearLayout dateFrame = (LinearLayout)layout.findViewById(calendarResources.getDateFrameId());
					ImageView eventOver = (ImageView)((View)layout.getParent()).findViewById(eventOverId);
					extraManager.drawOverIcon(eventOver, false, dummyStartCal);
					for(DrawCashData cData : drawCashList){
						if(dateFrame.getChildCount()+1 > Math.ceil(heightAvg / LABEL_HEIGHT)){
							if(layout.getChildCount() == 1){
								dateFrame.setId(0);
								dateFrame = new LinearLayout(context);
								dateFrame.setId(calendarResources.getDateFrameId());
								dateFrame.setOrientation(LinearLayout.VERTICAL);
								layout.addView(dateFrame, prm);
							}else{
								extraManager.drawOverIcon(eventOver, true, dummyStartCal);
							}
						}
						insertLabel(layout, cData.calData, cData.view);
					}
					break;
				}
			}
			dummyStartCal.add(Calendar.DATE, 1);
		}
	}

	/**
	 * カレンダーデータ表記順序作成メソッド
	 * CalendarDataをもとにデータの順序を作成し表示に必要な範囲
	 * だけの最終的なviewのレイアウトを作成していく
	 * @see jp.co.velbemex.android.elenote.calendar.LabelCreater#createCalPosition(jp.co.velbemex.android.elenote.calendar.container.CalendarData, java.util.Calendar, java.util.Calendar, int)
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean createCalPosition(CalendarData data, Calendar startDate, Calendar dataStartDate, int duration){
		long eventDuration = data.getDuration() +
				PlanBarSet.getEndDateSummerTimeDif(data, startDate);

		/*
		 * データの開始終了時刻をセット
		 */
		Calendar st = (Calendar)startDate.clone();
		// Both branches set sStart to the data start date in milliseconds, which each message
		// carries as "startDATE" for the time text.
		long sStart = 0;
		if (data.getRrule() ==  null) {
			Calendar en = (Calendar)data.getEndTime().clone();
				sStart = dataStartDate.getTimeInMillis();
		} else {
			Calendar en = (Calendar)startDate.clone();
			en.add(Calendar.MILLISECOND, (int)eventDuration);
			sStart = dataStartDate.getTimeInMillis();
		}
		/*
		 * 表示開始日が表示対象月に引っかかっている場合
		 * カレンダーの開始日を表示開始日と同日時にセット
		 * これによりdayDtffがプラスになる
		 */
		if(startTime.getTimeInMillis() > st.getTimeInMillis()){
			// An event starting before the shown range is moved to startTime's date, keeping its
			// time of day, so the day difference below is never negative.
			st.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
			st.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
			st.set(Calendar.DATE, startTime.get(Calendar.DATE));
		}

		// A zero duration still draws one label.
		if(duration == 0){
			duration = 1;
		}
		// Every day's entry shares this one CalendarData object, whose start time is now
		// dataStartDate.
		data.setStartTime(dataStartDate);
		/*
		 * 表示期間日数分ラベル作成を行う　メッセージを発行しメッセージハンドラにより描画を行う
		 */
		for(int i=0; i<duration; i++){
			/*
			 * メッセージに対し日にちを設定
			 */
			Message msg = new Message();
			//dayDiff計算
			int diff = PlanBarSet.getSimpleDateDiff(startTime, st);
			// diff % 7 keeps the index within DATE_LAYOUTS; e.g. an event starting the day after
			// startTime with duration 3 gives diffs 1, 2, 3, and a diff of 8 would land on index
			// 1.
			int index = diff % 7;
			msg.arg1 = index;
			Bundle bundle = new Bundle();
			bundle.putLong("startDATE", sStart);
			msg.setData(bundle);
			/*
			 * 描画
			 */
			DrawCashData cashData = new DrawCashData();
			cashData.calData = data;
			msg.obj = cashData;
			LinearLayout layout = (LinearLayout)root.findViewById(DATE_LAYOUTS[index]);
			drawCashList = (List<DrawCashData>)layout.getTag();
			// The entry joins the day's list before the handler runs, so the delete methods see it
			// even before its view is built.
			drawCashList.add(cashData);
			mHandler.sendMessage(msg);
			st.add(Calendar.DATE, 1);
		}
		return false;
	}

	/**
	 * @param parent parent
	 * @param data data
	 * @param label label
	 *
	 * 日ごとのラベルのリストviewに対しラベルをただしい順序に挿入していくメソッド
	 */
	private void insertLabel(ViewGroup parent, CalendarData data, View label){
		// Walks each frame of the column in order and inserts before the first sibling the label
		// should precede. All-day labels go before the first timed one, timed labels before a
		// later-starting timed one, and all-day labels before a later all-day one or one with the
		// same start and a larger id. Timed labels never precede all-day ones, and every sibling's
		// tag must be its CalendarData.
		ViewGroup dateFrame = null;
		for(int k = 0; k < parent.getChildCount(); k++){
			dateFrame = (ViewGroup) parent.getChildAt(k);
			for(int j = 0; j < dateFrame.getChildCount(); j++){
				CalendarData befData = (CalendarData)dateFrame.getChildAt(j).getTag();
				if(data.getAllDay() == 1 && !(befData.getAllDay() == 1)){
					// When the first frame is full, its last label moves to the top of the second
					// frame to make room, keeping the first frame at capacity; this needs a second
					// frame to be present.
					if(dateFrame.getChildCount() + 1 > Math.ceil(heightAvg / LABEL_HEIGHT) && k == 0){
						View view = dateFrame.getChildAt(dateFrame.getChildCount() - 1);
						dateFrame.removeView(view);
						((ViewGroup)parent.getChildAt(k + 1)).addView(view, 0);
					}
					dateFrame.addView(label, j, layoutParams);
					return;
				}else if(!(data.getAllDay() == 1) && !(befData.getAllDay() == 1) && data.getStartTime().before(befData.getStartTime())){
					if(dateFrame.getChildCount() + 1 > Math.ceil(heightAvg / LABEL_HEIGHT) && k == 0){
						View view = dateFrame.getChildAt(dateFrame.getChildCount() - 1);
						dateFrame.removeView(view);
						((ViewGroup)parent.getChildAt(k + 1)).addView(view, 0);
					}
					dateFrame.addView(label, j, layoutParams);
					return;
				}else if(data.getAllDay() == 1 && (befData.getAllDay() == 1)){
					if(data.getStartTime().before(befData.getStartTime())){
						if(dateFrame.getChildCount() + 1 > Math.ceil(heightAvg / LABEL_HEIGHT) && k == 0){
							View view = dateFrame.getChildAt(dateFrame.getChildCount() - 1);
							dateFrame.removeView(view);
							((ViewGroup)parent.getChildAt(k + 1)).addView(view, 0);
						}
						dateFrame.addView(label, j, layoutParams);
						return;
					}else if(data.getStartTime().equals(befData.getStartTime()) && Integer.parseInt(data.getId()) < Integer.parseInt(befData.getId())){
						if(dateFrame.getChildCount() + 1 > Math.ceil(heightAvg / LABEL_HEIGHT) && k == 0){
							View view = dateFrame.getChildAt(dateFrame.getChildCount() - 1);
							dateFrame.removeView(view);
							((ViewGroup)parent.getChildAt(k + 1)).addView(view, 0);
						}
						dateFrame.addView(label, j, layoutParams);
						return;
					}
				}
			}
		}
		// A label that should follow every sibling is appended to the last frame scanned; a column
		// with no frames gets nothing.
		if(dateFrame != null){
			dateFrame.addView(label, layoutParams);
		}
	}

	@Override
	public final void stopThreadCallback(long st) {
		// Logs the milliseconds elapsed since st.
		long en = System.currentTimeMillis();
		LogWriter.d("LabelCreater", "weekly ViewThread end Time=" + (en-st));
	}
}
