/*
 * Builds one week page of a calendar: a header with navigation, the year and the month, a footer
 * with mode buttons, and seven day cells tinted by holiday and colour tables from the database.
 * The constructor calls init, which moves cal back to the configured first weekday at midnight;
 * createCalendarViews and startReadData then read cal as the first of seven days. Touch handlers
 * share the static AnimationHelper.TouchStatus with the hosting WeeklyCalendarActivity to tell
 * taps, long presses and swipes apart. startReadData creates the label creator and then starts a
 * ReadContentData task, whose callbacks are forwarded to that creator.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.EleNoteApplication;
import jp.co.velbemex.android.elenote.calendar.DailyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.LabelCreater;
import jp.co.velbemex.android.elenote.calendar.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.RefillViewActivity;
import jp.co.velbemex.android.elenote.calendar.WeeklyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.WeeklyLabelCreater;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.container.ColorData;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.util.DesignManager;
import jp.co.velbemex.android.elenote.calendar.util.ReadContentData;
import jp.co.velbemex.android.elenote.util.AnimationHelper;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.PlanBarSet;
import jp.co.velbemex.android.elenote.util.TimeUtils;

public class WeeklyCalendarView extends CalendarView {

    private static final String TAG = WeeklyCalendarView.class.getClass().getSimpleName();

    // 日・日付の表示Viewレイアウト
    private int[] dateLayouts;

    // ラベル
    private LabelCreater labelCreater;


    /**
     * Inflates the week layout, fills header and footer, tints each of the seven day cells, then
     * attaches, measures and lays out the result in this view. Needs cal already aligned by init.
     */
    @Override
    public void createCalendarViews() {
    	
        int weekly_calendar = res.getIdentifier("weekly_calendar",
                "layout", resourceContext.getPackageName());
        LinearLayout v = (LinearLayout) inflater.inflate(weekly_calendar, null);

        // ヘッダー処理

        this.createHeaderViews(v);

        // フッター処理

        this.createFooterViews(v);

        // メイン処理

        // 期間内の祝日データを取得します。
        SQLiteDatabase db = new ContentDBHelper(mContext).getWritableDatabase();
        // Both bounds are the seven-day window starting at cal, shifted by the zone's raw offset
        // (daylight saving is not counted). For UTC+9 the offset is 32,400,000 ms, so each bound
        // is nine hours earlier than cal's own millis. Rows are grouped by datetime, so duplicate
        // entries for one day collapse, and sorted by date so the day loop below can walk them in
        // step.
        Cursor dateCursor = db.query("HolidayTable", null,
        "date >= " + (cal.getTimeInMillis() - TimeZone.getDefault().getRawOffset()) + " and date <" +
        (cal.getTimeInMillis() + TimeUtils.DayToMilli(7) - TimeZone.getDefault().getRawOffset()),
        null, "datetime", null, "date asc");
        Time[] holidays = null;
        int[] onoff = null;
        // Stays -1 unless at least one holiday row is read; -1 means no more holidays to match in
        // this week.
        int currentIndex = -1;
        if (dateCursor != null)
        {
            holidays = new Time[dateCursor.getCount()];
            onoff = new int[dateCursor.getCount()];
            int i = 0;
            while (dateCursor.moveToNext())
            {
                Time time = new Time();
                String str = dateCursor.getString(dateCursor.getColumnIndex("datetime"));
                time.parse3339(str);
                holidays[i] = time;
                currentIndex = 0;
                // onoff 0 marks a day whose weekend shading is removed; any other value marks a
                // real day off.
                onoff[i] = dateCursor.getInt(dateCursor.getColumnIndex("onoff"));
                i++;
            }
            dateCursor.close();
        }

        // 週のデフォルト表示色を取得します。
        HashMap<Integer, Integer> weekColors = designManager.getCurrentData().getSettingData().getWeekColors();

        // 指定日の色指定を取得します。
        Cursor colorCursor = db.query("CalendarColors", null,
            "date >= " + (cal.getTimeInMillis() - TimeZone.getDefault().getRawOffset()) + " and date <" +
            (cal.getTimeInMillis() + TimeUtils.DayToMilli(7) - TimeZone.getDefault().getRawOffset()),
            null, "datetime", null, "date asc");
        List<ColorData> colorList = new ArrayList<ColorData>();
        if (colorCursor != null)
        {
            while (colorCursor.moveToNext())
            {
                ColorData colorData = new ColorData();
                colorData.setColor(colorCursor.getInt(colorCursor.getColumnIndex("color")));
                Time time = new Time();
                String str = colorCursor.getString(colorCursor.getColumnIndex("datetime"));
                time.parse3339(str);
                colorData.setDateTime(time);
                colorData.setDate(colorCursor.getLong(colorCursor.getColumnIndex("date")));
                colorList.add(colorData);
            }
            colorCursor.close();
        }
        // The database is closed once both cursors are drained; everything below works from the
        // in-memory arrays and list.
        db.close();

        // -1 ensures the first cell always gets a month tag; later cells get one only when the
        // month changes, e.g. a week running 29 March to 4 April tags the first cell and the 1
        // April cell.
        int startMonth = -1;
        // Copy advanced one day per loop pass so cal itself stays at the week start.
        Calendar dummy = (Calendar) cal.clone();
        int date = res.getIdentifier("date",
                "id", resourceContext.getPackageName());
        int day_of_week = res.getIdentifier("day_of_week",
                "id", resourceContext.getPackageName());
        int month_tag = res.getIdentifier("month_tag",
                "id", resourceContext.getPackageName());

        // 現在の日付(横割)
        int today = res.getIdentifier("today",
                "id", resourceContext.getPackageName());
        int cw_body_today = res.getIdentifier("cw_body_today",
                "drawable", resourceContext.getPackageName());

        // セレクター
        int selector = res.getIdentifier("selector",
                "id", resourceContext.getPackageName());

        int bg = res.getIdentifier("bg",
                "id", resourceContext.getPackageName());

        int cm_dayoff = res.getIdentifier("cm_dayoff", "drawable",
                resourceContext.getPackageName());

        // Position in colorList of the next unmatched colour entry.
        int index = 0;
        for (int k = 0; k < 7; k++) {
            final LinearLayout dateLayout = (LinearLayout) v.findViewById(dateLayouts[k]);

            // 各Layoutにカレンダーの時刻がミリ秒でセットされています。
            dateLayout.setTag("" + dummy.getTimeInMillis());

            ImageView tv = (ImageView) dateLayout.findViewById(date);
            ImageView tv2 = (ImageView) dateLayout.findViewById(day_of_week);

            if (startMonth != dummy.get(Calendar.MONTH)) {
                ImageView tagLayout = (ImageView) dateLayout.findViewById(month_tag);
                startMonth = dummy.get(Calendar.MONTH);
                tagLayout.setImageDrawable(calendarResources.getCwMonthImages().getDrawable(startMonth));
            }

            // DAY_OF_WEEK runs 1 (Sunday) to 7 and DAY_OF_MONTH 1 to 31, so both are shifted to
            // zero-based image indexes.
            tv2.setImageDrawable(calendarResources.getCwWeekImages().getDrawable(dummy.get(Calendar.DAY_OF_WEEK) - 1));
            tv.setImageDrawable(calendarResources.getCwWeekDateImages().getDrawable(dummy.get(Calendar.DAY_OF_MONTH) - 1));

            final FrameLayout selectorLayout = (FrameLayout) dateLayout.findViewById(selector);
            // Tap handling. DOWN records the raw start point in the shared TouchStatus, stores the
            // current background in the view's tag and shows a pressed image. UP restores that
            // background; if the finger moved under 120 px on both axes and the view is still
            // pressed, it opens the day view, otherwise the event goes to the activity as a
            // possible swipe. Returning false lets the long-click listener still fire.
            selectorLayout.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // A cancelled gesture resets the shared status so the next DOWN is
                        // accepted, and restores the saved background.
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            AnimationHelper.TouchStatus.status = 0;
                            v.setPressed(false);
                            Drawable d = (Drawable) v.getTag();
                            if (d != null)
                                v.setBackgroundDrawable(d);
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Drawable d = (Drawable) v.getTag();
                            if (d != null)
                                v.setBackgroundDrawable(d);
                            if (AnimationHelper.TouchStatus.status == 1) {
                                int x = (int) event.getRawX() - AnimationHelper.TouchStatus.x;
                                int y = (int) event.getRawY() - AnimationHelper.TouchStatus.y;
                                // For example, a move of (30, -50) px counts as a tap, while (150,
                                // 10) goes to dummyOnTouchEvent.
                                if (Math.abs(x) < 120 && Math.abs(y) < 120) {
                                    if (v.isPressed()) {

                                        // 日付をlongで参照渡し

                                        Intent intent = new Intent(mContext, DailyCalendarActivity.class);
                                        // The day view gets this cell's midnight millis as
                                        // selectDate; request code 1 lets the activity tell this
                                        // result apart.
                                        intent.putExtra("selectDate", Long.parseLong((String) dateLayout.getTag()));
                                        AnimationHelper.TouchStatus.status = 0;
                                        ((Activity) mContext).startActivityForResult(intent, 1);
                                    } else {
                                        AnimationHelper.TouchStatus.status = 0;
                                    }
                                } else {
                                    ((WeeklyCalendarActivity) mContext).dummyOnTouchEvent(event, WeeklyCalendarView.this);
                                }
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Only the first DOWN of a gesture is recorded; status 1 means a press
                            // is in progress.
                            if (AnimationHelper.TouchStatus.status == 0) {
                                AnimationHelper.TouchStatus.x = (int) event.getRawX();
                                AnimationHelper.TouchStatus.y = (int) event.getRawY();
                                AnimationHelper.TouchStatus.status = 1;
                                v.setTag(v.getBackground());
                                v.setPressed(true);
                                int backimage = res.getIdentifier("backimage",
                                        "drawable", resourceContext.getPackageName());
                                v.setBackgroundResource(backimage);
                            }
                        }
                        return false;
                    }
                });
            // Long press opens the date dialog for this cell, but only while a press recorded by
            // the touch handler is still in progress; it resets the status so the following UP
            // takes no tap action, and returns true to consume the event.
            selectorLayout.setOnLongClickListener(new OnLongClickListener() {
                    public boolean onLongClick(View v) {
                        if (AnimationHelper.TouchStatus.status == 1) {
                            v.setPressed(false);
                            v.clearFocus();
                            AnimationHelper.TouchStatus.status = 0;
                            DateUtilDialog util = new DateUtilDialog(mContext, Long.parseLong((String) dateLayout.getTag()), selectorLayout, resourceContext);
                            util.show();
                            Drawable d = (Drawable) v.getTag();
                            if (d != null)
                                v.setBackgroundDrawable(d);
                        }
                        return true;
                    }

                });

            // The colour list is walked in step with the days: the entry at index is used only
            // when its year, month and day match this cell, and index advances only on a match.
            // This relies on the list being sorted by date.
            ColorData currentColorData = null;
            if (colorList.size() != 0 && colorList.size() > index)
            {
                currentColorData = colorList.get(index);
                if (currentColorData.getDateTime().year != dummy.get(Calendar.YEAR)
                  || currentColorData.getDateTime().month != dummy.get(Calendar.MONTH)
                  || currentColorData.getDateTime().monthDay != dummy.get(Calendar.DAY_OF_MONTH))
                {
                    currentColorData = null;
                }
                else
                {
                    index++;
                }
            }

            // 現在の日付の曜日の曜日色を取得する
            Integer bgColor = weekColors.get(dummy.get(Calendar.DAY_OF_WEEK) - 1);
            // 祝日の色を取得
            Integer holidayColor = weekColors.get(7);
            // 選択された日付の曜日状態を取得する
            boolean weekStatus = (dummy.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || dummy.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);

            // 休日の時は、休日状態を取得する
            boolean holStatus = false;
            // Holidays are matched on month and day only, against the entry at currentIndex. A
            // match with onoff 0 clears the weekend flag, and any other value sets holStatus.
            if (holidays != null && currentIndex != -1 && dummy.get(Calendar.DAY_OF_MONTH) == holidays[currentIndex].monthDay && dummy.get(Calendar.MONTH) == holidays[currentIndex].month)
            {
                if (0 == onoff[currentIndex])
                {
                    weekStatus = false;
                } else {
                    holStatus = true;
                }
            }

            // 今日の日付
            if (todayCal.get(Calendar.YEAR) == dummy.get(Calendar.YEAR) && todayCal.get(Calendar.MONTH) == dummy.get(Calendar.MONTH) && todayCal.get(Calendar.DATE) == dummy.get(Calendar.DATE)) 
            {
                FrameLayout todayFrame = (FrameLayout) dateLayout.findViewById(today);
                todayFrame.setBackgroundResource(cw_body_today);
            }
            else if (currentColorData != null)
            {
                selectorLayout.setBackgroundColor(currentColorData.getColor());
            }
            // 休日の日には色を表示する
            else if (holidayColor != null && holidays != null && currentIndex != -1 && dummy.get(Calendar.DAY_OF_MONTH) == holidays[currentIndex].monthDay && dummy.get(Calendar.MONTH) == holidays[currentIndex].month && onoff != null && currentIndex != -1 && onoff[currentIndex] == 1)
            {
                selectorLayout.setBackgroundColor(holidayColor);
                ViewGroup back = (ViewGroup) dateLayout.findViewById(bg);
                back.setBackgroundResource(cm_dayoff);
            }
            else if (bgColor != null)
            {
                selectorLayout.setBackgroundColor(bgColor);
                if (weekStatus)
                {
                    ViewGroup back = (ViewGroup) dateLayout.findViewById(bg);
                    back.setBackgroundResource(cm_dayoff);
                }
            }
            else if (holStatus)
            {
                ViewGroup back = (ViewGroup) dateLayout.findViewById(bg);
                back.setBackgroundResource(cm_dayoff);
            }
            else if (weekStatus)
            {
                ViewGroup back = (ViewGroup) dateLayout.findViewById(bg);
                back.setBackgroundResource(cm_dayoff);
            }

            // 祝日と日付が一致した場合は次の要素を見る。
            if (holidays != null && currentIndex != -1 && dummy.get(Calendar.DAY_OF_MONTH) == holidays[currentIndex].monthDay && dummy.get(Calendar.MONTH) == holidays[currentIndex].month)
            {
                if (holidays.length == currentIndex + 1)
                {
                    currentIndex = -1;
                }
                else
                {
                    currentIndex++;
                }
            }

            // 日付加算
            dummy.add(Calendar.DATE, 1);
        }

        // The inflated page fills this view; it is measured with the parent's stored specs and
        // laid out at the origin, because addViewInLayout does not trigger a layout pass itself.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);
        addViewInLayout(v, -1, lp);

        int lwidth_spec = ViewGroup.getChildMeasureSpec(mWidthMeasureSpec,
                0, lp.width);
        int lheight_spec = ViewGroup.getChildMeasureSpec(mHeightMeasureSpec,
                0, lp.height);
        v.measure(lwidth_spec, lheight_spec);

        v.layout(0, 0, v.getMeasuredWidth() + 0,
                v.getMeasuredHeight() + 0);

        ((WeeklyCalendarActivity) mContext).setOnTouchEvent(this);
    }

    /**
     * Wires the previous, next and this-week buttons to the activity's flip methods and shows the
     * year and month of cal as image digits. The previous and next buttons are optional in the
     * layout.
     */
    private void createHeaderViews(View v)
    {
        // 前週画面へ移動
        int prevPageId = res.getIdentifier("prevPage",
                "id", resourceContext.getPackageName());
        ImageView ButtonPrev = (ImageView) v.findViewById(prevPageId);

        if (ButtonPrev != null) {
            ButtonPrev.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ((WeeklyCalendarActivity) mContext).prevFlip();
                }
            });
        }

        // 次週画面へ移動
        int nextPageId = res.getIdentifier("nextPage",
                "id", resourceContext.getPackageName());
        ImageView ButtonNext = (ImageView) v.findViewById(nextPageId);
        if (ButtonNext != null) {
            ButtonNext.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ((WeeklyCalendarActivity) mContext).nextFlip();
                }
            });
        }

        // 今週に戻る
        int toweeksId = res.getIdentifier("toweeks",
                "id", resourceContext.getPackageName());
        ImageView toCurrentMonth = (ImageView) v.findViewById(toweeksId);
        Calendar endCal = (Calendar) cal.clone();
        endCal.add(Calendar.DATE, 7);
        LogWriter.d("WeeklyCalendarView", "createHeaderTodayView cal=" + cal.getTime().toGMTString() + " today=" + todayCal.getTime().toGMTString());
        // The week is current when today falls in [cal, cal + 7 days). Then the this-week button
        // is hidden and, if the drawable exists, the header tab image is replaced; otherwise the
        // button jumps back to the current week.
        if (cal.getTimeInMillis() <= todayCal.getTimeInMillis() && (todayCal.getTimeInMillis() < cal.getTimeInMillis() + TimeUtils.DayToMilli(7))) {
            toCurrentMonth.setVisibility(View.INVISIBLE);
            int headerMainTabId = res.getIdentifier("HeaderMainTab",
                    "id", resourceContext.getPackageName());
            ImageView headerMainTab = (ImageView) v.findViewById(headerMainTabId);
            int headerMainBackgroundId = res.getIdentifier("ca_headermaintab_1",
                    "drawable", resourceContext.getPackageName());
            if (headerMainBackgroundId != 0) {
                headerMainTab.setImageResource(headerMainBackgroundId);
            }
        } else {
            toCurrentMonth.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ((WeeklyCalendarActivity) mContext).moveToCurrentWeek();
                }
            });
        }

        // 年月表示
        int id_year_1 = res.getIdentifier("year_1", "id", resourceContext.getPackageName());
        int id_year_2 = res.getIdentifier("year_2", "id", resourceContext.getPackageName());
        int id_year_3 = res.getIdentifier("year_3", "id", resourceContext.getPackageName());
        int id_year_4 = res.getIdentifier("year_4", "id", resourceContext.getPackageName());
        ImageView image = (ImageView) v.findViewById(id_year_1);
        // Splits the year into four digits by repeated division, e.g. 2024 gives 2, then 24 / 100
        // = 0, then 24 / 10 = 2, then 4. Years outside 1000 to 9999 would give other indexes.
        int y = cal.get(Calendar.YEAR);
        image.setImageDrawable(calendarResources.getYearImages().getDrawable(y / 1000));

        y = y - (y / 1000 * 1000);
        image = (ImageView) v.findViewById(id_year_2);
        image.setImageDrawable(calendarResources.getYearImages().getDrawable(y / 100));

        y = y - (y / 100 * 100);
        image = (ImageView) v.findViewById(id_year_3);
        image.setImageDrawable(calendarResources.getYearImages().getDrawable(y / 10));
        y = y - (y / 10 * 10);
        image = (ImageView) v.findViewById(id_year_4);
        image.setImageDrawable(calendarResources.getYearImages().getDrawable(y));
        // 画像表示

        int month_name = res.getIdentifier("month_name", "id", resourceContext.getPackageName());
        ImageView mm = (ImageView) v.findViewById(month_name);
        int month_number = res.getIdentifier("month_number", "id", resourceContext.getPackageName());
        ImageView mNomber = (ImageView) v.findViewById(month_number);
        // Month images are indexed by Calendar.MONTH (0 to 11) of the week's first day, so a week
        // crossing into a new month shows the earlier month.
        mNomber.setImageDrawable(calendarResources.getMonthlyNumberImages().getDrawable(cal.get(Calendar.MONTH)));
        mm.setImageDrawable(calendarResources.getMonthlyNameImages().getDrawable(cal.get(Calendar.MONTH)));
    }

    /**
     * Writes the previous and next week ranges as month/day text and wires the monthly, refill and
     * design-switch buttons.
     */
    private void createFooterViews(View v)
    {
        //--- フッター処理
        // 先週 表記
        int id = res.getIdentifier("BeforeWeek", "id", resourceContext.getPackageName());
        TextView monthText = (TextView) v.findViewById(id);

        // The previous week runs from cal minus 7 days to cal minus 1 day. With cal on 10 March
        // this gives "3/3", the separator, then "3/9".
        Calendar befStart = (Calendar)cal.clone();
        befStart.add(Calendar.DATE, -7);

        Calendar befEnd = (Calendar)cal.clone();
        befEnd.add(Calendar.DATE, -1);

        // (month + 1) is added first because the expression is read left to right before the first
        // string joins it, so March shows as 3, not "21".
        monthText.setText(befStart.get(Calendar.MONTH)+1 + "/" + befStart.get(Calendar.DATE) + "\uff5e" + (befEnd.get(Calendar.MONTH)+1) + "/" + befEnd.get(Calendar.DATE));

        // 来週 表記
        id = res.getIdentifier("AfterWeek", "id", resourceContext.getPackageName());
        monthText = (TextView) v.findViewById(id);

        // The next week runs from cal plus 7 days to cal plus 13 days; with cal on 10 March this
        // is 3/17 to 3/23.
        Calendar afterStart = (Calendar)cal.clone();
        afterStart.add(Calendar.DATE, +7);
        Calendar afterEnd = (Calendar)afterStart.clone();
        afterEnd.add(Calendar.DATE, +6);

        monthText.setText(afterStart.get(Calendar.MONTH)+1 + "/" + afterStart.get(Calendar.DATE) + "\uff5e" + (afterEnd.get(Calendar.MONTH)+1) + "/" + afterEnd.get(Calendar.DATE));

        // 月間に戻るボタン
        int id_button_monthly = res.getIdentifier("button_monthly",
        "id", resourceContext.getPackageName());
        Button buttonMonthly = (Button) v.findViewById(id_button_monthly);
        buttonMonthly.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mContext, MonthlyCalendarActivity.class);
                // If now lies within the value PlanBarSet.ChangeDayMill(7) adds to cal, the
                // monthly view opens on the current time. Otherwise it opens on the Calendar the
                // constructor stored in the parent layout's tag, so that parent must be an
                // AbsoluteLayout carrying that tag.
                if (cal.getTimeInMillis() <= System.currentTimeMillis() && System.currentTimeMillis() <= cal.getTimeInMillis() + PlanBarSet.ChangeDayMill(7))
                {
                    intent.putExtra("selectDate", System.currentTimeMillis());
                }
                else
                {
                    // 親レイアウトのタグから日付を取得
                    AbsoluteLayout tempView = (AbsoluteLayout) getParent();
                    Calendar dateCal = (Calendar) tempView.getTag();
                    intent.putExtra("selectDate", dateCal.getTimeInMillis());
                }
                // The weekly activity finishes after starting the monthly one, so back does not
                // return here.
                mContext.startActivity(intent);
                ((Activity) mContext).finish();
            }
        });

        // リフィルボタン
        int id_button_refill = res.getIdentifier("button_refill",
                "id", resourceContext.getPackageName());
        Button buttonRefill = (Button) v.findViewById(id_button_refill);
        buttonRefill.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mContext, RefillViewActivity.class);
                mContext.startActivity(intent);
            }
        });

        // 予定表切替
        int id_button_changeview = res.getIdentifier("button_changeview", "id",
                resourceContext.getPackageName());
        Button buttonChangeview = (Button) v.findViewById(id_button_changeview);

        // デザイン数が1以下の場合は切替不可
        if (designManager.getDesignCount() <= 1)
        {
            buttonChangeview.setEnabled(false);
        }
        else
        {
            buttonChangeview.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                  // デザイン選択ダイアログを表示する
                  EleNoteApplication app = ((EleNoteApplication)((Activity)mContext).getApplication());
                  app.getDesignManager(mContext).showDesignChangeDialog();
                  return true;
                }
            });

            buttonChangeview.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                  // 次のデザインへ切り替える
                  EleNoteApplication app = ((EleNoteApplication)((Activity)mContext).getApplication());
                  app.getDesignManager(mContext).onUpFlip();
                }
            });
        }
    }

    /**
     * The listener forwards read-task callbacks to labelCreater, which is read each time a
     * callback runs, so it must be set by startReadData before the task starts.
     */
    public WeeklyCalendarView(Context context, Calendar cal, Context resource,
            boolean readCal, ViewGroup viewlayout) {
        super(context, cal, resource, readCal);
        // Here cal is the constructor argument, which hides the field of the same name.
        LogWriter.d("WeeklyCalendarView", "init cal1=" + cal.getTime().toGMTString());
        
        // Aligns the cal field to the week start and resolves the cell ids before any view is
        // built.
        init();
        mReadContentListener = new ReadContentData.ReadContentListener()
        {

            @Override
            public void stopThreadCallback(long date) {
                labelCreater.stopThreadCallback(date);
            }

            @Override
            public boolean createCalPosition(CalendarData data,
                    Calendar itemCal, Calendar endCal, int OriginCellNumber) {
                return labelCreater.createCalPosition(data, itemCal, endCal, OriginCellNumber);
            }
            
        };
        // The container's tag gets a copy of the cal argument; the monthly button later reads it
        // back through getParent().
        viewlayout.setTag(cal.clone());
    }

    /**
     * First weekday from settings, compared directly with Calendar.DAY_OF_WEEK, so it uses the
     * same 1 (Sunday) to 7 (Saturday) scale.
     */
    private int startWeekNumber;

    /**
     * Zeroes the time of day in cal and moves it back to the most recent configured start weekday,
     * then resolves the seven cell ids. It changes cal in place, so calling it again is harmless
     * once cal is aligned.
     */
    public void init() {
        startWeekNumber = designManager.getCurrentData().getSettingData().getStart_week();
        LogWriter.d("WeeklyCalendarView", "init cal=" + cal.getTime().toGMTString());

        // 日、時分を0:00に
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // start_Week に開始日を設定
        if (cal.get(Calendar.DAY_OF_WEEK) != startWeekNumber) {
            
            cal.setFirstDayOfWeek(java.util.Calendar.SUNDAY);
            
            // Steps back the distance to the start weekday, wrapping through the previous week.
            // For example, Wednesday (4) with a Monday (2) start goes back 2 days; Wednesday with
            // a Friday (6) start goes back 4 - 6 + 7 = 5 days to the previous Friday.
            if (cal.get(Calendar.DAY_OF_WEEK) > startWeekNumber) {
                cal.add(Calendar.DATE, (cal.get(Calendar.DAY_OF_WEEK) - startWeekNumber) * -1);
            } else {
                cal.add(Calendar.DATE, (cal.get(Calendar.DAY_OF_WEEK) - startWeekNumber + 7) * -1);
            }
        }

        dateLayouts = new int[7];
        // Ids are looked up as week_of_date_01 to week_of_date_07; a name missing from the package
        // gives id 0.
        for (int j = 1; j <= 7; j++) {
            // 日・日付の表示Viewレイアウト
            int dailyText = res.getIdentifier("week_of_date_0" + j, "id",
                    resourceContext.getPackageName());
            dateLayouts[j - 1] = dailyText;
        }
    }
    
    /**
     * Creates a WeeklyLabelCreater for one week starting at cal, then starts a ReadContentData
     * task over that range for the current design's groups and to-do visibility. Each call
     * replaces the previous creator and task reference.
     */
    @Override
    public final void startReadData() {
        
        Calendar[] cals = new Calendar[2];
        Calendar startTime = (Calendar) cal.clone();
        // 一時的にUTCを設定
        startTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        Calendar endTime = (Calendar) startTime.clone();
        endTime.add(Calendar.WEEK_OF_YEAR, 1);

        cals[0] = (Calendar) startTime.clone();
        cals[1] = (Calendar) endTime.clone();
        labelCreater = new WeeklyLabelCreater(mContext, (ViewGroup) getParent(),
                    cals[0], cals[1], resourceContext,calendarResources, this);
        List<Integer> groupList = new ArrayList<Integer>();
        for (int i = 0; i < designManager.getCurrentData().getGroupList().size(); i++)
        {
            groupList.add(designManager.getCurrentData().getGroupList().get(i).getId());
        }
        // The label creator is assigned before the task starts, because the task's callbacks go to
        // it.
        readTask = new ReadContentData(mContext, new ArrayList<CalendarData>(), mReadContentListener,groupList,designManager.getCurrentData().isVisibleTodo());
        readTask.start(cals);
    }
    
    /**
     * Removes one label through the existing creator; if no data has been read yet, a full read
     * starts instead. Here id is passed through unchanged.
     */
    public void deleteLabel(int id)
    {
        if (labelCreater != null)
        {
            ((WeeklyLabelCreater) labelCreater).deleteLabel(id);
        }
        else
        {
            startReadData();
        }
    }
    
    /**
     * Same as deleteLabel but for to-do labels; it also falls back to a full read when no creator
     * exists.
     */
    public void deleteTodoLabel(int id)
    {
        if (labelCreater != null)
        {
            ((WeeklyLabelCreater) labelCreater).deleteTodoLabel(id);
        }
        else
        {
            startReadData();
        }
    }
}
