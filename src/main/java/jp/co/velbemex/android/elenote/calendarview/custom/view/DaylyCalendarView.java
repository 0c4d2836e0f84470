/*
 * Shows one day of a calendar view. calcCalendarRange snaps mCurrentCalendar to midnight and sets
 * a one-day start/end range, which startReadData then reads. startReadData loads this view's to-do
 * flag and its linked calendar IDs from content providers, then starts a ReadContentData load
 * whose callbacks go to a DailyLabelCreater. setupCalendarLayout colors the date header, the
 * day-of-week and option text, the toolbar buttons and the stamp image. Holiday coloring depends
 * on mHolidayCursorIndex, a cursor into the inherited mHolidays and mHolidayOnOff arrays that
 * moves forward only when the start date matches.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.util.ReadContentData;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.database.StampSettingDAO;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CalendarUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class DaylyCalendarView extends AbstCalendarView {
	/**
	 * Index of the one holiday compared against the start date. As an int field it begins at 0,
	 * and setupCalendarLayout sets it to -1 when mHolidays is null or empty, so the comparison is
	 * skipped.
	 */
	private int mHolidayCursorIndex;

	/**
	 * コンストラクタ。
	 */
	public DaylyCalendarView(Context context, Calendar cal, long viewId, boolean isFirstReadData)
	{
		super(context, cal, viewId, isFirstReadData);
	}

	/**
	 * コンテンツデータ読みだし開始。
	 */
	public void startReadData()
	{
		// Created before the listener and the load because both listener callbacks forward to it;
		// it gets the same start/end range that is loaded.
		mLabelCreater =  new DailyLabelCreater(mContext, mViewSettingData, this, mStartCalendar, mEndCalendar);

		// Adapts ReadContentData callbacks to mLabelCreater, passing the createCalPosition result
		// back unchanged.
		mReadContentListener = new ReadContentData.ReadContentListener() {
			@Override
			public void stopThreadCallback(long start) {
				mLabelCreater.stopThreadCallback(start);
			}

			@Override
			public boolean createCalPosition(CalendarData data, Calendar start, Calendar end, int inum) {
				return mLabelCreater.createCalPosition(data, start, end, inum);
			}
		};
		SharedPreferences eleNotePref = EleNotePackageUtil.getEleNotePreference(mContext);
  		// Falls back to the literal default when the preference is unset; the value filters the
  		// calendarswithviews rows below.
  		String save_location = eleNotePref.getString("save_location", "google");
		List<Integer> groupList = new ArrayList<Integer>();
        ContentResolver cr = mContext.getContentResolver();
        Uri uri;
        // Reads this view's row by mViewId. Only the first row counts, and its isVisibleTodo
        // column must equal 1 to enable to-dos. A null cursor or no row leaves the flag false.
        uri = Uri.parse("content://" + EleNotePackageUtil.getPackageName(mContext) + ".calendar/calendarviews/" + mViewId);
        Cursor cursor = cr.query(uri, null, null, null, null);
        boolean isVisibleTodo = false;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                isVisibleTodo = cursor.getInt(cursor.getColumnIndex("isVisibleTodo")) == 1;
            }
            cursor.close();
        }
        // グループ表示テーブルの読み込み
		uri = Uri.parse("content://" + EleNotePackageUtil.getPackageName(mContext) + ".calendar/calendarswithviews/");
        // Collects every calendar_id linked to this view and save location; if nothing matches or
        // the cursor is null, an empty groupList is passed on.
        cursor = cr.query(uri, null, "view_id=" + mViewId +" and save_location='" + save_location + "'", null, null);
        if (cursor != null) {
	        while (cursor.moveToNext()) {
	    		// 表示カレンダーIDの取得
	    		int id = cursor.getInt(cursor.getColumnIndex("calendar_id"));
	    		groupList.add(id);
	        }
	        cursor.close();
        }

		// 主ThreadでDBからデータ読み込み(画面描画にすぐに使うデータのみ)
		mReadContentData = new ReadContentData(mContext, new ArrayList<>(), mReadContentListener, groupList, isVisibleTodo);
		// The range is passed as a two-element array, start first, then the end one day later.
		Calendar[] cals = new Calendar[2];
		cals[0] = mStartCalendar;
		cals[1] = mEndCalendar;
		LogWriter.d("DailyCalendarView", "mStartCalendar=" + mStartCalendar.getTime() + " mEndCalendar=" + mEndCalendar.getTime());
		mReadContentData.start(cals);
	}

	public View setupLayout() {
		View rootView = mInflater.inflate(R.layout.activity_daily_calendar, null);
		return rootView;
	}

	public void setupCalendarLayout(){
		// 週末、祝日チェック
		CalendarUtil.isWeekEnd(mStartCalendar);
		boolean holidayFlg = false;

		if(mHolidays == null || mHolidays.length == 0){
			mHolidayCursorIndex = -1;
		}
		// Only the holiday at the cursor is checked, by day of month and month, with no year
		// compared. For example, monthDay 3 with month 4 (Calendar.MONTH is 0-based, so May)
		// matches the 3rd of May. It then takes the on/off flag and moves the cursor to the next
		// holiday.
		if (mHolidayCursorIndex != -1 && (mStartCalendar.get(Calendar.DATE) == mHolidays[mHolidayCursorIndex].monthDay) &&
				(mStartCalendar.get(Calendar.MONTH) == mHolidays[mHolidayCursorIndex].month)) {
			// Any nonzero on/off value counts as a holiday.
			holidayFlg = mHolidayOnOff[mHolidayCursorIndex] == 0 ? false : true;

			mHolidayCursorIndex++;
			if(mHolidays.length == mHolidayCursorIndex){
				// 最終行以上になるとArrayIndexOutOfBoundsExceptionが発生するので矯正
				mHolidayCursorIndex = mHolidays.length - 1;
			}
		}

		// 日付のセット
		TextView headerDateNumberTv = (TextView)mRootView.findViewById(R.id.tv_header_date_number);
		if(headerDateNumberTv != null){
			// The header reads mCurrentCalendar while the checks above read mStartCalendar; after
			// calcCalendarRange both hold the same day.
			headerDateNumberTv.setText(Integer.toString(mCurrentCalendar.get(Calendar.DATE)));
			int color;
			// Sunday or an enabled holiday gets the Sunday color, Saturday its own color, and
			// other days the user's date font color.
			if (mCurrentCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || holidayFlg) {
				color = getResources().getColor(R.color.date_panel_sunday_text);
			} else if (mCurrentCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
				color = getResources().getColor(R.color.date_panel_saturday_text);
			} else {
				color = mViewSettingData.getFontSettingData().mDateFontColor;
			}
			headerDateNumberTv.setTextColor(color);
			headerDateNumberTv.setTypeface(mCalendarResources.getDateTypeFace());
		}
		// 曜日のセット
		TextView headerWeekTv = (TextView)mRootView.findViewById(R.id.tv_header_week);
		if(headerWeekTv != null){
	        // DAY_OF_WEEK runs from 1 (SUNDAY) to 7, so subtracting 1 indexes a name array that
	        // starts at Sunday; Wednesday (4) reads index 3.
	        headerWeekTv.setText("(" + mCalendarResources.getWeekNameJapanese()[mCurrentCalendar.get(Calendar.DAY_OF_WEEK)-1] + ")");
			int color;
			if (mCurrentCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || holidayFlg){
				color = getResources().getColor(R.color.monthly_dow_color_sunday);
			} else if (mCurrentCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
				color = getResources().getColor(R.color.monthly_dow_color_saturday);
			} else {
				color = mCalendarResources.getDayOfWeekColor();
			}
			headerWeekTv.setTextColor(color);
			headerWeekTv.setTypeface(mCalendarResources.getDayOfWeekTypeFace());
		}
		// 特殊文字列のセット
		TextView dayOptionTv = (TextView)findViewById(R.id.tv_day_option);
		// The week number wins on Mondays when enabled. Otherwise rokuyo is shown if enabled, and
		// if neither applies the text is not set here.
		if (isVisibleWeekNo && mStartCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			dayOptionTv.setText(getWeekNoString(mStartCalendar));
		} else if (isVisibleRokuyo) {
			dayOptionTv.setText(getRokuyoString(mStartCalendar));
		}
		int color;
		if (mStartCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || holidayFlg){
			color = getResources().getColor(R.color.rokuyo_color_sunday);
		} else if (mStartCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY){
			color = getResources().getColor(R.color.rokuyo_color_saturday);
		} else {
			color = mCalendarResources.getDayOfWeekColor();
			// The mask keeps RGB and ANDs the alpha byte with 0xCC, so opaque 0xFF333333 becomes
			// 0xCC333333, about 80% opacity.
			color = ((color) & 0xCCFFFFFF);
		}
		dayOptionTv.setTextColor(color);
		dayOptionTv.setTypeface(mCalendarResources.getDayOfWeekTypeFace());

		// ツールバー(+ボタン、スタンプボタン)の色設定
		int iconPrefix = mViewSettingData.getToolbarIconColor();
		Button newEventButton = (Button)findViewById(R.id.btn_new_event);
		Button addStampButton = (Button)findViewById(R.id.btn_add_stamp);
		// 0 selects white button backgrounds with black text; any other value selects black
		// backgrounds with white text.
		if (iconPrefix == 0) {
			newEventButton.setBackgroundResource(R.drawable.btn_event_add_white);
			newEventButton.setTextColor(mContext.getResources().getColor(R.color.daily_event_button_black));
			addStampButton.setBackgroundResource(R.drawable.btn_stamp_add_white);
		} else {
			newEventButton.setBackgroundResource(R.drawable.btn_event_add_black);
			newEventButton.setTextColor(mContext.getResources().getColor(R.color.white));
			addStampButton.setBackgroundResource(R.drawable.btn_stamp_add_black);
		}
		
		// スタンプ表示
		ImageView stampFrameIv = (ImageView)findViewById(R.id.stamp_frame);
		StampSettingDAO dao = new StampSettingDAO(mContext);
		// Looks up a stamp by this day's midnight millis and scales its bitmap to the display
		// width. With no stamp the ImageView is left unchanged.
		String uriString = dao.getSealUriByDate(mStartCalendar.getTimeInMillis());
		if(uriString != null){
			Uri stampUri = Uri.parse(uriString);
			Bitmap stampBmp = getSmallBitmapFromUri(stampUri, mDisplayWidth);
			stampFrameIv.setImageBitmap(stampBmp);
		}
		
	}

	@Override
	protected void calcCalendarRange()
	{
		// 本日の00:00に変換
		CalendarUtil.convCalendarToDayHead(mCurrentCalendar);

		// Start and end are clones, so later changes to one do not move the other. For example, a
		// current time of 14:15 on the 10th gives start 00:00 on the 10th and end 00:00 on the
		// 11th.
		mStartCalendar = (Calendar)mCurrentCalendar.clone();
		mEndCalendar = (Calendar)mStartCalendar.clone();
		mEndCalendar.add(Calendar.DAY_OF_MONTH, 1);
	}
}
