package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.content.ContentResolver;
import android.content.Context;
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

public class WeeklyCalendarView extends AbstCalendarView {

    private static final String TAG = "WeeklyCalendarView";

    /** 値を持つリストのカーソル */
    private int mColorCursorIndex;
    /**
     * Index of the next holiday to match; -1 means there are no holidays, which disables the
     * check.
     */
    private int mHolidayCursorIndex;

    /**
     * A single listener instance is shared by every day panel's selector area.
     */
    CalendarDatePanelOnTouchListener mCalendarDatePanelOnTouchListener;
    CalendarDatePanelOnLongClickListener mCalendarDatePanelOnLongClickListener;

    /** 前回のdatePanelの日付 */
    private Calendar mBeforeDatePanelCal;

    public WeeklyCalendarView(Context context, Calendar current, long viewId, boolean isFirstReadData) {
        super(context, current, viewId, isFirstReadData);
    }

    /**
     * 表示期間のデータ読み込みを開始する
     */
    @Override
    public void startReadData() {

        // Rebuilt on every read so it uses the current start and end of the week.
        mLabelCreater = new WeeklyLabelCreater(mContext, mViewSettingData, this, mStartCalendar, mEndCalendar);

        // Both callbacks simply forward to mLabelCreater.
        mReadContentListener = new ReadContentData.ReadContentListener() {

            @Override
            public boolean createCalPosition(CalendarData calData, Calendar startCal, Calendar dataStartCal, int duration) {
                return mLabelCreater.createCalPosition(calData, startCal, dataStartCal, duration);
            }

            @Override
            public void stopThreadCallback(long stopTime) {
                mLabelCreater.stopThreadCallback(stopTime);
            }
        };

        // save_locationからカレンダーリストを絞る.
        String save_location = EleNotePackageUtil.getEleNotePreference(mContext)
                .getString("save_location", "google");
        List<Integer> groupList = new ArrayList<Integer>();

        ContentResolver cr = mContext.getContentResolver();

        // TODOの表示非表示を取得
        Uri viewUri = Uri.parse("content://" + EleNotePackageUtil.getClassPackage()
                + ".calendar/calendarviews/" + mViewId);
        // Reads the single row for this view; a null cursor or no row leaves isVisibleTodo false.
        Cursor viewCursor = cr.query(viewUri, null, null, null, null);
        boolean isVisibleTodo = false;
        if (viewCursor != null) {
            if (viewCursor.moveToNext()) {
                if (viewCursor.getInt(viewCursor.getColumnIndex("isVisibleTodo")) == 1) {
                    isVisibleTodo = true;
                } else {
                    isVisibleTodo = false;
                }
            }
            viewCursor.close();
        }

        Uri uri = Uri.parse("content://"
                + EleNotePackageUtil.getClassPackage()
                + ".calendar/calendarswithviews/");
        // Keeps the rows whose view_id is this view and whose save_location equals the preference,
        // which defaults to "google".
        Cursor cursor = cr.query(uri,
                null,
                "view_id=" + mViewId
                + " and save_location='" + save_location + "'",
                null,
                null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                groupList.add(cursor.getInt(cursor.getColumnIndex("calendar_id")));
            }
            cursor.close();
        }
        LogWriter.d(TAG, "groupList size=" + groupList.size());


        // Starts with an empty data list; results come back through mReadContentListener.
        mReadContentData = new ReadContentData(mContext, new ArrayList<>(),
                mReadContentListener, groupList, isVisibleTodo);

        // The range is passed as a pair: the start first, then the end.
        Calendar[] cals = { mStartCalendar, mEndCalendar };

        mReadContentData.start(cals);
    }

    @Override
    public View setupLayout() {
        // Inflated without a parent, so root layout params are not resolved against a container.
        View rootView = mInflater.inflate(R.layout.activity_weekly_calendar, null);

        return rootView;
    }

    @Override
    public void setupCalendarLayout() {

        mCalendarDatePanelOnTouchListener = new CalendarDatePanelOnTouchListener();
        mCalendarDatePanelOnLongClickListener = new CalendarDatePanelOnLongClickListener();

        // When holidays exist, the cursor restarts at the first entry.
        if(mHolidays == null || mHolidays.length == 0) {
            mHolidayCursorIndex = -1;
        } else {
            mHolidayCursorIndex = 0;
        }
        // Both cursors must be reset before each pass, because setDayPanelLayout advances them as
        // it walks forward through the week.
        mColorCursorIndex = 0;
        // Cleared so the first panel always shows month/day.
        mBeforeDatePanelCal = null;
        int column;

        // カレンダーエリア
        ViewGroup calendarGridPanel = (ViewGroup) mRootView.findViewById(R.id.ll_week_list_panel);
        Calendar dayCalendar = (Calendar) mStartCalendar.clone();

        // The number of days comes from the layout's child count, not a fixed 7; dayCalendar moves
        // one day per panel.
        column = calendarGridPanel.getChildCount();
        for (int i = 0; i < column; i++) {

            ViewGroup dayPanel = (ViewGroup) calendarGridPanel.getChildAt(i);

            setDayPanelLayout(dayCalendar, dayPanel);

            dayCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

    }

    public void setDayPanelLayout(Calendar dayCalendar, ViewGroup dayPanel) {


        // Indexes 0–6 follow DAY_OF_WEEK − 1, from Sunday to Saturday, and index 7 holds the
        // holiday color. A null entry means no custom color.
        Integer weekColor = mViewSettingData.getWeekColors().get(dayCalendar.get(Calendar.DAY_OF_WEEK) - 1);
        Integer holidayColor = mViewSettingData.getWeekColors().get(7);

        boolean isWeekEnd = CalendarUtil.isWeekEnd(dayCalendar);
        boolean isHoliday = false;
        // Only the entry under the cursor is checked, and only month and day are compared, not
        // year. Example: with holidays [May 3, May 4], the May 3 panel matches and moves the
        // cursor to 1, ready for May 4.
        if(mHolidayCursorIndex != -1 && dayCalendar.get(Calendar.DATE) == mHolidays[mHolidayCursorIndex].monthDay
                && dayCalendar.get(Calendar.MONTH) == mHolidays[mHolidayCursorIndex].month) {
            // An off flag of 0 turns the day into a plain day, so it is neither weekend nor
            // holiday. Any other value marks it as a holiday.
            if(mHolidayOnOff[mHolidayCursorIndex] == 0) {
                isWeekEnd = false;
            } else {
                isHoliday = true;
            }
            mHolidayCursorIndex++;
            // Clamps to the last index so the array is never overrun; the last entry stays under
            // the cursor for the remaining panels.
            if(mHolidays.length == mHolidayCursorIndex) {
                mHolidayCursorIndex = mHolidays.length - 1;
            }
        }

        // The tag holds this day's millis for later lookup from the panel.
        dayPanel.setTag(dayCalendar.getTimeInMillis());

        // 日付
        TextView dateNumberTv = (TextView) dayPanel.findViewById(R.id.tv_date_number);

        if(mBeforeDatePanelCal != null) {
            LogWriter.d(TAG,"mBeforeDatePanelCal=" + mBeforeDatePanelCal.get(Calendar.MONTH)
                    + " dayCalendar=" + dayCalendar.get(Calendar.MONTH));
        }

        // The first panel, and any panel where the month changes, shows "M/D"; the others show
        // only the day. Example: Jan 29 to Feb 4 gives "1/29", "30", "31", "2/1", "2", … MONTH is
        // zero-based, hence the +1.
        if(mBeforeDatePanelCal == null ||
                mBeforeDatePanelCal.get(Calendar.MONTH) != dayCalendar.get(Calendar.MONTH)) {
            dateNumberTv.setText((dayCalendar.get(Calendar.MONTH) + 1) + "/" + dayCalendar.get(Calendar.DAY_OF_MONTH));
        } else {
            dateNumberTv.setText("" + dayCalendar.get(Calendar.DAY_OF_MONTH));
        }

        dateNumberTv.setTextColor(getDateTextColor(dayCalendar, isHoliday, false));
        dateNumberTv.setTypeface(mCalendarResources.getDateTypeFace());
        // 曜日
        TextView weekTv = (TextView) dayPanel.findViewById(R.id.tv_week);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the seven
        // weekday names.
        weekTv.setText("(" + mCalendarResources.getWeekNameJapanese()[dayCalendar.get(Calendar.DAY_OF_WEEK) - 1] + ")");
        if (dayCalendar.get(Calendar.DAY_OF_WEEK) == 1 || isHoliday) {
            weekTv.setTextColor(getResources().getColor(R.color.monthly_dow_color_sunday));
        }else if (dayCalendar.get(Calendar.DAY_OF_WEEK) == 7) {
            weekTv.setTextColor(getResources().getColor(R.color.monthly_dow_color_saturday));
        } else {
            weekTv.setTextColor(mCalendarResources.getDayOfWeekColor());
        }
        weekTv.setTypeface(mCalendarResources.getDayOfWeekTypeFace());

        // 日イベントオプション
        TextView dayOptionTv = (TextView) dayPanel.findViewById(R.id.tv_day_option);
        // Mondays show the week number when it is enabled; otherwise rokuyo is shown if enabled.
        // If neither applies, the text is left unchanged.
        if (isVisibleWeekNo && dayCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            dayOptionTv.setText(getWeekNoString(dayCalendar));
        } else if(isVisibleRokuyo){
            dayOptionTv.setText(getRokuyoString(dayCalendar));
        }

        if (dayCalendar.get(Calendar.DAY_OF_WEEK) == 1 || isHoliday) {
            dayOptionTv.setTextColor(getResources().getColor(R.color.rokuyo_color_sunday));
        }else if (dayCalendar.get(Calendar.DAY_OF_WEEK) == 7) {
            dayOptionTv.setTextColor(getResources().getColor(R.color.rokuyo_color_saturday));
        } else {
            // ANDing with 0xCCffffff keeps the RGB and limits alpha to at most 0xCC. An opaque
            // 0xFF alpha becomes 0xCC, about 80%.
            dayOptionTv.setTextColor(mCalendarResources.getDayOfWeekColor() & 0xCCffffff);
        }
        // Today's colors override the Sunday, Saturday and holiday colors set just above.
        if (isToday(dayCalendar)) {
            dayOptionTv.setTextColor(mCalendarResources.getCalendarColumnTodayTextColor() & 0xCCffffff);
            weekTv.setTextColor(mCalendarResources.getCalendarColumnTodayTextColor() & 0xCCffffff);
        }
        dayOptionTv.setTypeface(mCalendarResources.getDayOfWeekTypeFace());
        // イベント表示エリア
        View selectorPanel = dayPanel.findViewById(R.id.ll_selector);
        selectorPanel.setClickable(true);

        selectorPanel.setOnLongClickListener(mCalendarDatePanelOnLongClickListener);
        selectorPanel.setOnTouchListener(mCalendarDatePanelOnTouchListener);


        ColorData colorData = null;
        // Intentionally empty: with no remaining color entries, colorData stays null.
        if(mColorDataList.size() == 0 || mColorDataList.size() <= mColorCursorIndex) {

        } else {
            ColorData currentColorData = mColorDataList.get(mColorCursorIndex);
            if(currentColorData.getDateTime().year == dayCalendar.get(Calendar.YEAR) &&
                    currentColorData.getDateTime().month == dayCalendar.get(Calendar.MONTH) &&
                    currentColorData.getDateTime().monthDay == dayCalendar.get(Calendar.DATE)) {
                colorData = currentColorData;
                // Advances only on a match, so a color entry for a later day waits for that day's
                // panel.
                mColorCursorIndex++;
            }
        }

        // Background priority: today, then color data, the custom holiday color, the custom
        // weekday color, the default holiday color, and finally the weekend color. For today, only
        // the date area is painted and the selector is left alone.
        if (isToday(dayCalendar)) {
            // 本日の場合は、選択処理を回避
            View dateTextArea = dayPanel.findViewById(R.id.ll_date_panel);
            dateTextArea.setBackgroundColor(mCalendarResources.getTodayBackgroundColor());

            View datePalentArea = dayPanel.findViewById(R.id.ll_date_parent_panel);
            datePalentArea.setBackgroundDrawable(mCalendarResources.getTodayBackgroundDrawable());
        } else if(colorData != null) {
            selectorPanel.setBackgroundColor(colorData.getColor());
        } else if(holidayColor != null && isHoliday){
            selectorPanel.setBackgroundColor(holidayColor);
        } else if(weekColor != null) {
            selectorPanel.setBackgroundColor(weekColor);
        } else if(isHoliday){
            selectorPanel.setBackgroundColor(mCalendarResources.getCalendarHolidayBackgroundColor());
        } else if(isWeekEnd) {
            selectorPanel.setBackgroundColor(mCalendarResources.getCalendarHolidayBackgroundColor());
        }

        //スタンプ表示処理
        ImageView stampFrameIv = (ImageView) dayPanel.findViewById(R.id.stamp_frame);

        // One lookup per panel, keyed by the day's exact millis, so a stored key must match that
        // timestamp exactly.
        StampSettingDAO dao = new StampSettingDAO(mContext);
        String sealUri = dao.getSealUriByDate(dayCalendar.getTimeInMillis());
        if(sealUri != null) {
            // Scaled to roughly one seventh of the display width, one column's share.
            Bitmap stampBmp = getSmallBitmapFromUri(Uri.parse(sealUri), mDisplayWidth/7);
            stampFrameIv.setImageBitmap(stampBmp);
        }

        // Cloned because the caller keeps adding days to dayCalendar, which would otherwise change
        // the saved previous date.
        mBeforeDatePanelCal = (Calendar) dayCalendar.clone();
    }

    @Override
    protected void calcCalendarRange() {
        // Moves mCurrentCalendar itself back to the week head in place.
        CalendarUtil.convCalendarToWeekHead(mCurrentCalendar, mStartDayOfWeek);
        mStartCalendar = (Calendar) mCurrentCalendar.clone();
        mEndCalendar = (Calendar) mStartCalendar.clone();
        // The end is seven days after the start. Example: a start on Sunday the 6th gives an end
        // on Sunday the 13th.
        mEndCalendar.add(Calendar.DATE, 7);

        LogWriter.d(TAG, "calcCalendarRange mStartCalendar=" + mStartCalendar.getTime() + " mEndCalendar=" + mEndCalendar.getTime());
    }

}
