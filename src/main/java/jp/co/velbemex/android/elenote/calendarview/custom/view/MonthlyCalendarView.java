/*
 * Builds a month grid: it works out a six-week, 42-day range that begins on the configured first
 * weekday, fills each day panel with its date, colors, option text, attribute color and stamp, and
 * starts a background reader for that range. calcCalendarRange sets mStartCalendar and
 * mEndCalendar, which both startReadData and setupCalendarLayout then use. setupCalendarLayout
 * walks the grid panels in order while moving one Calendar ahead a day at a time.
 * setDayPanelLayout advances holiday and color cursors that only match entries listed in display
 * order. Read results are passed to a MonthlyLabelCreater, which places the schedule labels.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.container.ColorData;
import jp.co.velbemex.android.elenote.calendar.util.ReadContentData;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.database.StampSettingDAO;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CalendarUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class MonthlyCalendarView extends AbstCalendarView{
	/**
	 * Index of the next mHolidays entry to match against the day being laid out; -1 turns holiday
	 * matching off.
	 */
	private int mHolidayCursorIndex;
	/**
	 * Index of the next mColorDataList entry; it is reset to 0 before each grid fill and moves
	 * forward only on a match.
	 */
	private int mColorCursorIndex;
	
	MonthlyCalendarView.CalendarDatePanelOnLongClickListener mCalendarDatePanelOnLongClickListener;
	MonthlyCalendarView.CalendarDatePanelOnTouchListener mCalendarDatePanelOnTouchListener;
	
	public MonthlyCalendarView(Context context, Calendar cal, long viewId, boolean isFirstReadData) {
		super(context, cal, viewId, isFirstReadData);
	}

	/**********************************************************************
	 *  スレッドを起動し、コンテントからデータ取得処理を開始
	 *  取得するデータの年月日範囲(mStartCalendar mEndCalendar)はcalcCalendarRangeで計算済
	 **********************************************************************/
	@Override
	public void startReadData(){
		// A new label creator is made for each read and given the display range plus the current
		// month.
		mLabelCreater = new MonthlyLabelCreater(mContext, mViewSettingData, this, mStartCalendar, mEndCalendar, mCurrentCalendar);
		//////データ取得を経由した予定ラベルビューへの書き込み時のコールバック設定//////////////
		mReadContentListener = new ReadContentData.ReadContentListener(){

			@Override
			public void stopThreadCallback(long offset) {
				mLabelCreater.stopThreadCallback(offset);
			}

			@Override
			public boolean createCalPosition(CalendarData calData, Calendar rowStartCal, Calendar rowEndCal, int calStartOffset) {
				return mLabelCreater.createCalPosition(calData, rowStartCal, rowEndCal, calStartOffset);
			}
		};
		
		// 同期モードを取得
		String save_location = EleNotePackageUtil.getEleNotePreference(mContext).getString("save_location", "google");
		// グループを取得
		List<Integer> groupList = new ArrayList<Integer>();
		ContentResolver cr = mContext.getContentResolver();
		// isVisibleTodoを取得
		Uri viewUri = Uri.parse(EleNotePackageUtil.getCalendarViewsUri() + mViewId);
		// isVisibleTodo is true only when the view row exists and its column equals 1; a missing
		// row or null cursor leaves it false.
		Cursor viewCursor = cr.query(viewUri, null, null, null,null);
		boolean isVisibleTodo = false;
		if(viewCursor != null){
			if(viewCursor.moveToNext()){
				if(viewCursor.getInt(viewCursor.getColumnIndex("isVisibleTodo")) == 1){
					isVisibleTodo = true;
				}else{
					isVisibleTodo = false;
				}
			}
			viewCursor.close();
		}
		
		Uri groupUri = EleNotePackageUtil.getCalendarWithViewsUri();
		// Collects the calendar ids linked to this view for the active save location, which
		// defaults to "google"; both values are concatenated into the selection text.
		Cursor cursor = cr.query(groupUri,
				null,
				"view_id=" + mViewId + " and save_location='" + save_location + "'",
				null, null);
		if( cursor != null) {
			while(cursor.moveToNext()){
				groupList.add(cursor.getInt(cursor.getColumnIndex("calendar_id")));
			}
			cursor.close();
		}
		LogWriter.d("MonthlyCalendarView", "groupList size=" + groupList.size());

		/// スレッドの起動////////
		mReadContentData = new ReadContentData(mContext, new ArrayList<CalendarData>(), mReadContentListener, groupList, isVisibleTodo);

		// The reader gets the whole visible range at once, start through the end six weeks later.
		Calendar []cals = {mStartCalendar, mEndCalendar};
		//表示全部を一気に読み込む
		mReadContentData.start(cals);
		
	}

	/**********************************************************************
	 * 月表示のレイアウトを生成する。
	 **********************************************************************/
	@Override
	public View setupLayout() {
		// Inflated with no parent, so the caller is left to attach the returned root.
		View rootView = mInflater.inflate(R.layout.activity_monthly_calendar, null);
		return rootView;
	}
	
	/**********************************************************************
	 * カレンダー指定範囲で日付とかの基本データをセットする
	 **********************************************************************/
	@Override
	public void setupCalendarLayout(){
		// リスナー設定
		mCalendarDatePanelOnTouchListener = new CalendarDatePanelOnTouchListener();
		mCalendarDatePanelOnLongClickListener = new CalendarDatePanelOnLongClickListener();

		ViewGroup calendarGridPanel = (ViewGroup)mRootView.findViewById(R.id.ll_month_grid_panel);
		// Each child of the grid is a week row and each row child is a day panel, so panel order
		// alone decides which date each panel gets.
		int rowCount = calendarGridPanel.getChildCount();
		Calendar dayCalendar = (Calendar)mStartCalendar.clone();

		// The cursor is set to -1 only when there are no holidays; otherwise it keeps its current
		// value.
		if(mHolidays == null || mHolidays.length == 0){
			mHolidayCursorIndex = -1;
		}
		mColorCursorIndex = 0;

		Resources res = getResources();

		// 曜日設定
		ViewGroup weekNameLayout = (ViewGroup)mRootView.findViewById(R.id.ll_week_name);
		// Headers begin at mStartDayOfWeek and wrap from 7 to 1. With a start of 2 (Monday) they
		// read 2..7 then 1, each indexing the name array at dayOfWeek-1.
		int dayOfWeek = mStartDayOfWeek;
		for(int i = 0; i < weekNameLayout.getChildCount(); i++){
			TextView weekNameTextView = (TextView)weekNameLayout.getChildAt(i);
			weekNameTextView.setText(mCalendarResources.getWeekNameJapanese()[dayOfWeek-1]);
			if(dayOfWeek == 1){
				weekNameTextView.setTextColor(res.getColor(R.color.monthly_dow_color_sunday));
			}else if(dayOfWeek == 7){
				weekNameTextView.setTextColor(res.getColor(R.color.monthly_dow_color_saturday));
			}else{
				weekNameTextView.setTextColor(mCalendarResources.getDayOfWeekColor());
			}
			weekNameTextView.setTypeface(mCalendarResources.getDayOfWeekTypeFace());

			dayOfWeek++;
			if(dayOfWeek > 7){
				dayOfWeek = 1;
			}
		}

		// 日付と休日設定
		for(int i = 0; i < rowCount; i++){
			ViewGroup calendarRowPanel = (ViewGroup)calendarGridPanel.getChildAt(i);
			int dayCount = calendarRowPanel.getChildCount();


			for(int j = 0; j < dayCount; j++){
				ViewGroup dayPanel = (ViewGroup)calendarRowPanel.getChildAt(j);
				setDayPanelLayout(dayCalendar, dayPanel);
				dayCalendar.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
	}

	/**********************************************************************
	 * 1日分のパネルに日付、色、スタンプなどの基本データをセットする
	 **********************************************************************/
	public void setDayPanelLayout(Calendar dayCalendar, ViewGroup dayPanel){
		// 日付色設定
		Integer weekColor = mViewSettingData.getWeekColors().get(dayCalendar.get(Calendar.DAY_OF_WEEK)-1);
		// 添字7は祝日用の色
		Integer holidayColor = mViewSettingData.getWeekColors().get(7);
		boolean isWeekEnd = CalendarUtil.isWeekEnd(dayCalendar); // 土日
		boolean isHoliday = false; // 祝日
		
		// Holidays match on month and day of month only; the year is not compared.
		if(mHolidayCursorIndex != -1 &&
				dayCalendar.get(Calendar.DAY_OF_MONTH) == mHolidays[mHolidayCursorIndex].monthDay&&
				dayCalendar.get(Calendar.MONTH) == mHolidays[mHolidayCursorIndex].month) {
			// An on/off value of 0 drops weekend styling for that date, while any other value
			// marks it as a holiday.
			if(mHolidayOnOff[mHolidayCursorIndex] == 0){
				isWeekEnd = false;
			}else{
				isHoliday = true;
			}
			mHolidayCursorIndex++;
			// When the last holiday has matched, the cursor stays on it instead of running past
			// the array.
			if(mHolidays.length == mHolidayCursorIndex){
				mHolidayCursorIndex = mHolidays.length-1;
			}
		}
		
		// The tag holds the day's time in milliseconds.
		dayPanel.setTag(dayCalendar.getTimeInMillis());

		TextView dateNumberTv = (TextView)dayPanel.findViewById(R.id.tv_date_number);
		dateNumberTv.setText("" + dayCalendar.get(Calendar.DAY_OF_MONTH));
		dateNumberTv.setTextColor(getDateTextColor(dayCalendar, isHoliday, true));
		dateNumberTv.setTypeface(mCalendarResources.getDateTypeFace());

		View selectorPanel = dayPanel.findViewById(R.id.ll_selector);
		selectorPanel.setOnLongClickListener(mCalendarDatePanelOnLongClickListener);
		selectorPanel.setOnTouchListener(mCalendarDatePanelOnTouchListener);


		// その他設定(曜日or日付色と同じ)OptionTv
		TextView dayOptionTv = (TextView)dayPanel.findViewById(R.id.tv_day_option);
		dayOptionTv.setTextColor(getDateTextColor(dayCalendar, isHoliday, true));
		// The week number is shown only on Mondays (DAY_OF_WEEK 2) when enabled; on other days
		// rokuyo is shown if enabled, and otherwise the text is left as it was.
		if(isVisibleWeekNo && dayCalendar.get(Calendar.DAY_OF_WEEK) == 2){
			dayOptionTv.setText(getWeekNoString(dayCalendar));
		}else if(isVisibleRokuyo){
			dayOptionTv.setText(getRokuyoString(dayCalendar));
		}
		if(dayCalendar.get(Calendar.DAY_OF_WEEK) == 1 || isHoliday ){
			dayOptionTv.setTextColor(getResources().getColor(R.color.rokuyo_color_sunday));
		}else if(dayCalendar.get(Calendar.DAY_OF_WEEK) == 7 ){
			dayOptionTv.setTextColor(getResources().getColor(R.color.rokuyo_color_saturday));
		}else{
			// The AND keeps the RGB bits and masks alpha with 0xCC, so an opaque 0xFF alpha
			// becomes 0xCC, about 80% opacity.
			dayOptionTv.setTextColor(mCalendarResources.getDayOfWeekColor() & 0xCCFFFFFF);
		}

		// Runs after the weekday colors, so today's color wins over them.
		if(isToday(dayCalendar)){
			dayOptionTv.setTextColor(mCalendarResources.getCalendarColumnTodayTextColor() & 0xCCFFFFFF);
		}
		dayOptionTv.setTypeface(mCalendarResources.getDayOfWeekTypeFace());


		// 属性色設定
		ColorData colorData = null;
		// A color entry applies only when year, month and day all equal the panel's date. Because
		// the cursor moves only on a match, an out-of-order entry blocks every later one.
		if(mColorDataList.size() != 0 && mColorDataList.size() > mColorCursorIndex){
			ColorData currentColorData = mColorDataList.get(mColorCursorIndex);
			if(	currentColorData.getDateTime().year == dayCalendar.get(Calendar.YEAR) &&
					currentColorData.getDateTime().month == dayCalendar.get(Calendar.MONTH) &&
					currentColorData.getDateTime().monthDay == dayCalendar.get(Calendar.DAY_OF_MONTH)){
				colorData = currentColorData;
				mColorCursorIndex++;
			}
		}

		// 今日設定
		if(isToday(dayCalendar)){
			View dateTextArea = dayPanel.findViewById(R.id.ll_date_panel);
			dateTextArea.setBackgroundColor(mCalendarResources.getTodayBackgroundColor());

			View datePalentArea = dayPanel.findViewById(R.id.ll_date_parent_panel);
			datePalentArea.setBackgroundDrawable(mCalendarResources.getTodayBackgroundDrawable());
		}else if(colorData != null){
			selectorPanel.setBackgroundColor(colorData.getColor());
		}else if(holidayColor != null && isHoliday){
			selectorPanel.setBackgroundColor(holidayColor);
		}else if(weekColor != null){
			selectorPanel.setBackgroundColor(weekColor);
		}else if(isHoliday){
			selectorPanel.setBackgroundColor(mCalendarResources.getCalendarHolidayBackgroundColor());
		}else if(isWeekEnd){
			selectorPanel.setBackgroundColor(mCalendarResources.getCalendarHolidayBackgroundColor());
		}
		
		// スタンプ設定
		ImageView stampFrameIv = (ImageView)(dayPanel.findViewById(R.id.stamp_frame));
		// The stamp for the day is looked up by its millisecond time and scaled to a seventh of
		// the display width.
		StampSettingDAO dao = new StampSettingDAO(mContext);
		String sealUri = dao.getSealUriByDate(dayCalendar.getTimeInMillis());
		if(sealUri != null){
			Bitmap stampBmp = getSmallBitmapFromUri(Uri.parse(sealUri), mDisplayWidth/7);
			stampFrameIv.setImageBitmap(stampBmp);
		}

	}
	
	/**********************************************************************
	 * 表示範囲を計算する カレンダーを描画するのに必要な範囲　6週×7=42日
	 **********************************************************************/
	@Override
	protected void calcCalendarRange(){
		// 月度計算
		CalendarUtil.convCalendarToMonthHead(mCurrentCalendar);
		// Start and end are copies, so later shifts leave mCurrentCalendar unchanged.
		mStartCalendar = (Calendar)mCurrentCalendar.clone();
		mEndCalendar = (Calendar)mStartCalendar.clone();
		mEndCalendar.add(Calendar.MONTH, 1);
		mEndCalendar.set(Calendar.DAY_OF_MONTH, 1);
		// 開始・終了日計算
		int weekDif = mStartCalendar.get(Calendar.DAY_OF_WEEK) - mStartDayOfWeek;
		mStartCalendar.add(Calendar.DAY_OF_MONTH, weekDif * -1);
		// A start past the current date means the shift went forward, so one week back puts it on
		// or before that date.
		if(mStartCalendar.getTimeInMillis() > mCurrentCalendar.getTimeInMillis()){
			mStartCalendar.add(Calendar.DAY_OF_MONTH, -7);
		}
		mEndCalendar.setTimeInMillis(mStartCalendar.getTimeInMillis());
		// End is set to exactly 42 days after start, which fills six rows of seven days.
		mEndCalendar.add(Calendar.DAY_OF_MONTH, 6*7);
	}

}
