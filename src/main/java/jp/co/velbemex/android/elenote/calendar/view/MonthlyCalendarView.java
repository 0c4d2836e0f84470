/*
 * Builds one month page of the calendar as a fixed 6-by-7 grid of day tiles. The grid starts on
 * the configured first weekday on or before the 1st of the month. The same grid range bounds the
 * holiday and per-day colour queries, so both result lists can be matched against the tiles in
 * date order. The header, footer and tiles are inflated from resources looked up by name, and the
 * tile listeners share a press state with the activity through AnimationHelper.TouchStatus. Labels
 * are loaded only after startReadData creates the label creator that the read callbacks forward
 * to; before that they have nothing to forward to.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.EleNoteApplication;
import jp.co.velbemex.android.elenote.calendar.DailyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.LabelCreater;
import jp.co.velbemex.android.elenote.calendar.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.MonthlyLabelCreater;
import jp.co.velbemex.android.elenote.calendar.RefillViewActivity;
import jp.co.velbemex.android.elenote.calendar.WeeklyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.container.ColorData;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.util.DesignManager;
import jp.co.velbemex.android.elenote.calendar.util.ReadContentData;
import jp.co.velbemex.android.elenote.util.AnimationHelper;

/**
 * カレンダーの月間表示のViewクラス.
 */
public class MonthlyCalendarView extends CalendarView {

    /** このViewのタグ */
    private static final String TAG = MonthlyCalendarView.class.getSimpleName();

    /** UTC TimeZoneを取得 */
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    /** 週の開始曜日 */
    private final int startWeekNumber = designManager.getCurrentData()
            .getSettingData().getStart_week();

    /**
     * Fills the parent in both directions; createCalendarViews uses it both to add the root layout
     * and to derive the child measure specs.
     */
    final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    /** 表示月のカレンダー情報 */
    private Calendar[] defaultCals;

    /** 日付レイアウトIDの二次元配列 */
    private int[][] mDateLayouts;

    /** ユーザ作成カレンダー関連の表示クラス */
    private LabelCreater labelCreater;

    /** 月表示のルートレイアウト */
    private LinearLayout root;

    /** スクロールする月表示用レイアウト */
    private final ViewGroup parent;

    /** 日付表示用のタッチしたときのイベントリスナ */
    private final MonthlyOnTouchListener monthlySelectorTouchListener;

    /** 日付表示用のロングクリックしたときのイベントリスナ */
    private final MonthlyOnLongClickListener monthlySelectorLongListener;

    /**
     * コンストラクタ.
     * 
     * @param context
     * @param cal
     * @param resourceContext
     * @param parent
     * @param loadComplete
     */
    public MonthlyCalendarView(final Context context,
                               final Calendar cal,
                               final Context resourceContext,
                               final ViewGroup parent,
                               final boolean loadComplete) {

        // Field initializers such as startWeekNumber run after this call returns, so they can
        // already read the designManager that the superclass provides.
        super(context, cal, resourceContext, loadComplete);

        // The parent and both listeners must be assigned before init(), because init() tags the
        // parent and attaches these listeners to every day tile.
        this.parent = parent;
        this.monthlySelectorTouchListener = new MonthlyOnTouchListener();
        this.monthlySelectorLongListener = new MonthlyOnLongClickListener();

        // レイアウト配置
        init();

        // 変数
        mReadContentListener = new ReadContentData.ReadContentListener() {

            // Both callbacks forward to labelCreater, which is created only in startReadData; the
            // read task is started there too, so the creator exists before any callback arrives.
            @Override
            public void stopThreadCallback(long time) {
                labelCreater.stopThreadCallback(time);
            }

            @Override
            public boolean createCalPosition(CalendarData data,
                    Calendar startDate, Calendar endDate, int maxLine) {
                return labelCreater.createCalPosition(data, startDate, endDate,
                        maxLine);
            }
        };
    }

    /**
     * 月表示のレイアウトを生成し、日付タイルを配置する.
     */
    public void init() {

        // 表示範囲のカレンダー情報取得
        defaultCals = createMonthlyCalData();
        // Holds 7 columns for each of 6 rows of tile layout ids; the fill loop below walks them
        // row by row, one day per cell.
        mDateLayouts = calendarResources.getmDateLayouts();

        // 祝日リスト取得
        // DesignManager設定情報を使用せずにDB取得
        Time[] tempHoliDay = null;
        int[] holidayMode = null;
        // Index of the next unmatched holiday in tempHoliDay; it stays -1 when no holiday row is
        // read, which turns off every holiday check below.
        int currentPos = -1;
        ContentDBHelper dbhelper = new ContentDBHelper(mContext);
        SQLiteDatabase db = dbhelper.getWritableDatabase();
        // The bounds are the grid's first day and the day after its last, each shifted by the
        // default zone's raw offset (daylight saving is not included), and rows come back in
        // ascending date order.
        Cursor cursor = db.query("HolidayTable",
                null,
                "date >= "
                + (defaultCals[0].getTimeInMillis() - TimeZone.getDefault()
                        .getRawOffset())
                        + " and date <"
                        + (defaultCals[1].getTimeInMillis() - TimeZone
                                .getDefault().getRawOffset()), null,
                                "datetime", null, "date asc");
        if (cursor != null) {
            // Both arrays are sized to the row count, so index k of each describes the same
            // holiday row.
            tempHoliDay = new Time[cursor.getCount()];
            holidayMode = new int[cursor.getCount()];

            int count = 0;
            while (cursor.moveToNext()) {
                Time time = new Time();
                String timeLong = cursor.getString(cursor
                        .getColumnIndex("datetime"));
                time.parse3339(timeLong);
                tempHoliDay[count] = time;
                // Marks that at least one holiday exists, so matching starts from the first,
                // earliest entry.
                currentPos = 0;
                holidayMode[count] = cursor.getInt(cursor
                        .getColumnIndex("onoff"));
                count++;
            }
            cursor.close();
        }

        // 色情報取得
        // DesignManager設定情報を使用せずにDB取得
        cursor = db.query(
                "CalendarColors",
                null,
                "date >= "
                        + (defaultCals[0].getTimeInMillis() - TimeZone
                                .getDefault().getRawOffset())
                        + " and date <"
                        + (defaultCals[1].getTimeInMillis() - TimeZone
                                        .getDefault().getRawOffset()), null,
                "datetime", null, "date asc");
        // Stays empty when no colour row falls in the grid range; colorPos then never advances and
        // no tile gets a custom colour.
        List<ColorData> colorInfoList = new ArrayList<ColorData>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ColorData data = new ColorData();
                data.setColor(cursor.getInt(cursor
                        .getColumnIndex("color")));
                Time time = new Time();
                String str = cursor.getString(cursor
                        .getColumnIndex("datetime"));
                time.parse3339(str);
                data.setDateTime(time);
                data.setDate(cursor.getLong(cursor
                        .getColumnIndex("date")));
                colorInfoList.add(data);
            }
            cursor.close();
        }

        // パターン色情報取得
        HashMap<Integer, Integer> weekColors = designManager.getCurrentData()
                .getSettingData().getWeekColors();
        // Both queries are finished and their cursors closed here, so the database is released
        // before any view work starts.
        db.close();

        // レイアウト生成
        int dummyId = res.getIdentifier("monthly_calendar", "layout",
                resourceContext.getPackageName());
        root = (LinearLayout) inflater.inflate(dummyId, null);
        // The tag holds the first day of the shown month as a Calendar object.
        parent.setTag(startTime);
        ((MonthlyCalendarActivity) mContext).setOnTouchListener(parent);

        // ヘッダー生成
        createHeaderView(root);

        // フッター生成
        createFooterView(root);

        // 日付を書き込みます!
        Calendar dummyCal = (Calendar) defaultCals[0].clone();

        // パラメータなどのId検索
        int dateId = res.getIdentifier("dateImage", "id",
                resourceContext.getPackageName());
        int dateDrawable = res.getIdentifier("cm_dayoff", "drawable",
                resourceContext.getPackageName());
        // Index of the next unmatched entry in the date-sorted colour list; it moves forward only
        // when a tile's year, month and day all match that entry.
        int colorPos = 0;
        int selectorId = res.getIdentifier("selector", "id",
                resourceContext.getPackageName());
        int todayId = res.getIdentifier("today", "id",
                resourceContext.getPackageName());
        int todayDrawableId = res.getIdentifier("cm_body_today", "drawable",
                resourceContext.getPackageName());

        // 日付をレイアウトへ設定
        for (int i = 0; i < 6; i++) {
            // dummyCal starts at the grid's first day and gains one day per cell, so the 42 cells
            // cover exactly the range createMonthlyCalData returned.
            for (int j = 0; j < 7; j++) {

                ViewGroup baseView = (ViewGroup) root
                        .findViewById(mDateLayouts[i][j]);
                // The tile's time is stored as a decimal string; both tile listeners read it back
                // with Long.parseLong to learn which day was touched.
                baseView.setTag("" + dummyCal.getTimeInMillis());
                ImageView dateImage = (ImageView) baseView.findViewById(dateId);
                // Days of the shown month use the full digit images and days of the adjacent
                // months use the half images; both sets are indexed by day of month minus one, so
                // the 31st uses index 30.
                if (dummyCal.get(Calendar.MONTH) == startTime
                        .get(Calendar.MONTH)) {
                    dateImage.setImageDrawable(calendarResources
                            .getDateImages().getDrawable(
                                    dummyCal.get(Calendar.DAY_OF_MONTH) - 1));
                } else {
                    dateImage.setImageDrawable(calendarResources
                            .getDateHalfImages().getDrawable(
                                    dummyCal.get(Calendar.DAY_OF_MONTH) - 1));
                }

                // 選択画面作成
                FrameLayout selector = (FrameLayout) baseView
                        .findViewById(selectorId);
                // The selector gets the listeners, but the date is kept on its grandparent, the
                // tile; this is why the listeners climb two getParent() levels.
                selector.setOnTouchListener(monthlySelectorTouchListener);
                selector.setOnLongClickListener(monthlySelectorLongListener);

                // 表示する色の情報があるか調べる
                ColorData data = null;

                // 色情報が残っていれば該当日かチェック
                if (colorInfoList.size() != 0
                        && colorInfoList.size() > colorPos) {

                    // 最新の色情報を取得
                    ColorData currentData = colorInfoList.get(colorPos);

                    // 該当日の色情報か調べる
                    if (currentData.getDateTime().year == dummyCal.get(Calendar.YEAR)
                            && currentData.getDateTime().month == dummyCal
                                    .get(Calendar.MONTH)
                            && currentData.getDateTime().monthDay == dummyCal
                                    .get(Calendar.DAY_OF_MONTH)) {
                        // 該当すればもらっておく
                        data = currentData;

                        // 色を使用したので次の色情報へ進める
                        colorPos++;
                    }
                }

                // 日付色を調べる
                Integer dateColor = weekColors.get(dummyCal
                        .get(Calendar.DAY_OF_WEEK) - 1);
                // 祝日色があれば適用
                Integer holidayColor = weekColors.get(7);

                // 祝日フラグ
                boolean isHoliday = false;

                // 休日フラグ
                boolean isDayoff = false;

                // 土日ならば休日とする
                if (dummyCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                        || dummyCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    // Saturday and Sunday are always treated as days off here, whatever the
                    // configured first weekday is; a holiday row with onoff 0 can clear this
                    // below.
                    isDayoff = true;
                }

                // 祝日の適用範囲内かどうか
                if (tempHoliDay != null && currentPos != -1
                        && dummyCal.get(Calendar.DAY_OF_MONTH) == tempHoliDay[currentPos].monthDay
                        && dummyCal.get(Calendar.MONTH) == tempHoliDay[currentPos].month) {
                    // A holiday row with onoff 0 makes a weekend date an ordinary day, and any
                    // other value marks it as a holiday. Only the month and day are compared, not
                    // the year.
                    if (holidayMode[currentPos] == 0) {
                        // 設定次第で特定の日だけ休日としない
                        isDayoff = false;
                    } else {
                        // 祝日ならば休日の色を適用
                        isHoliday = true;
                    }
                }

                // 今日ならば今日の背景を設定
                if (todayCal.get(Calendar.YEAR) == dummyCal
                        .get(Calendar.YEAR)
                        && todayCal.get(Calendar.MONTH) == dummyCal
                                .get(Calendar.MONTH)
                        && todayCal.get(Calendar.DAY_OF_MONTH) == dummyCal
                                .get(Calendar.DAY_OF_MONTH)) {

                    // 今日をチェック
                    FrameLayout todayFrame = (FrameLayout) baseView
                            .findViewById(todayId);
                    // Background priority: today's frame beats a stored day colour, which beats
                    // the holiday colour (only when onoff is 1), which beats the weekday colour
                    // from weekColors keyed 0 to 6 by DAY_OF_WEEK minus one; key 7 holds the
                    // holiday colour.
                    todayFrame.setBackgroundResource(todayDrawableId);
                } else if (data != null) {
                    // 色を設定した時はそれを優先的に表示する
                    selector.setBackgroundColor(data.getColor());
                } else if (holidayColor != null && tempHoliDay != null
                        && currentPos != -1
                        && dummyCal.get(Calendar.DAY_OF_MONTH) == tempHoliDay[currentPos].monthDay
                        && dummyCal.get(Calendar.MONTH) == tempHoliDay[currentPos].month
                        && holidayMode != null && currentPos != -1
                        && holidayMode[currentPos] == 1) {
                    // 祝日を設定した時の色を表示
                    selector.setBackgroundColor(holidayColor);
                    // The day-off drawable goes on the tile itself while the colour goes on the
                    // selector, so both show at once.
                    baseView.setBackgroundResource(dateDrawable);
                } else if (dateColor != null) {
                    // 曜日に応じてカラーを変更
                    selector.setBackgroundColor(dateColor);
                    if (isDayoff) {
                        // 休日なら日付部分の背景をつける
                        baseView.setBackgroundResource(dateDrawable);
                    }
                } else {
                    // With no colour configured for this weekday, holidays and days off still get
                    // the day-off drawable so they stand out.
                    if (isHoliday) {
                        //  祝日ならば休日の色を適用
                        baseView.setBackgroundResource(dateDrawable);
                    } else if (isDayoff) {
                        // 休日ならば日付部分の背景をつける
                        baseView.setBackgroundResource(dateDrawable);
                    }
                }

                // 祝日が該当してればその値を使用
                if (tempHoliDay != null && currentPos != -1
                        && dummyCal.get(Calendar.DAY_OF_MONTH) == tempHoliDay[currentPos].monthDay
                        && dummyCal.get(Calendar.MONTH) == tempHoliDay[currentPos].month) {
                    //  祝日情報がなくなったら次の情報は取得しないようにする
                    if (tempHoliDay.length == currentPos + 1) {
                        // After the last holiday is matched, the index drops back to -1 so no
                        // later tile reads past the array end.
                        currentPos = -1;
                    } else {
                        // それ以外なら祝日配列を次に進める
                        currentPos++;
                    }
                }

                // １日足す
                dummyCal.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    /**
     * 月のカレンダー情報を作成する.
     * 
     * @return
     */
    private Calendar[] createMonthlyCalData() {
        // Slot 0 is the first day shown and slot 1 is the day after the last one shown. The method
        // also sets startTime to the 1st of the month and endTime to the 1st of the next month.
        Calendar[] cals = new Calendar[2];

        // 表示月の開始日時
        startTime = (Calendar) cal.clone();

        // 一旦その月の1日にする
        {
            // 1日との差分だけ日を戻す
            int dayofMonth = startTime.get(Calendar.DAY_OF_MONTH);
            // Turns the day of month into a backward offset: on the 15th this gives -14, which
            // lands on the 1st.
            dayofMonth -= 1;
            dayofMonth *= -1;
            startTime.add(Calendar.DAY_OF_MONTH, dayofMonth);

            // 時、分、秒、ミリ秒にゼロを設定
            startTime.set(Calendar.HOUR_OF_DAY, 0);
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);
            // 設定値を反映させる
            startTime.getTimeInMillis();
        }

        // 1ヶ月足して翌月1日を終了日時とする
        endTime = (Calendar) startTime.clone();
        // After adding one month the day is set to 1 again, so endTime is the next month's 1st
        // even though startTime was already on day 1.
        endTime.add(Calendar.MONTH, 1);
        endTime.set(Calendar.DAY_OF_MONTH, 1);

        // 月から何日表示するかを決定
        cals[0] = (Calendar) startTime.clone();
        cals[1] = (Calendar) endTime.clone();
        // startWeekNumber is compared with Calendar.DAY_OF_WEEK, so it follows the same 1 to 7
        // numbering. Example: if the 1st is a Wednesday (4) and weeks start on Sunday (1), the
        // result is 3, and the grid starts three days earlier on the Sunday.
        int difWeekCount = cals[0].get(Calendar.DAY_OF_WEEK) - startWeekNumber;
        // 週の開始曜日まで戻す
        cals[0].add(Calendar.DAY_OF_MONTH, difWeekCount * -1);
        // 開始日が月初より後になった場合には1週間戻す
        if (cals[0].getTimeInMillis() > startTime
                .getTimeInMillis()) {
            // A negative difference moves the start forward. Example: if the 1st is a Sunday (1)
            // and weeks start on Monday (2), the difference is -1, which gives the next Monday;
            // stepping back 7 days restores the Monday before the 1st.
            cals[0].add(Calendar.DAY_OF_MONTH, -7);
        }
        // 終了日は開始日から計算する
        cals[1].setTimeInMillis(cals[0]
                .getTimeInMillis());
        // 6週分表示する
        cals[1].add(Calendar.DAY_OF_MONTH, 42);

        // The end is always start plus 42 days, so 6 full weeks are shown even when the month
        // needs only 4 or 5 rows.
        return cals;
    }

    /**
     * ヘッダー生成 年、月設定とかナビゲーションとか　年月部分だけ画像によるレイアウトにしているため見た目状難しい.
     * 
     * @param parent
     */
    private void createHeaderView(LinearLayout parent) {

        // 前月の表示
        int dummyId = res.getIdentifier("prevPage", "id",
                resourceContext.getPackageName());
        ImageView prevView = (ImageView) parent.findViewById(dummyId);
        if (prevView != null) {
            prevView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MonthlyCalendarActivity) mContext).prevFlip();
                }
            });
        }

        // 次月の表示
        dummyId = res.getIdentifier("nextPage", "id",
                resourceContext.getPackageName());
        ImageView nextView = (ImageView) parent.findViewById(dummyId);
        if (nextView != null) {
            nextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MonthlyCalendarActivity) mContext).nextFlip();
                }
            });
        }

        // 今月に戻す　ただしすでに今月の場合は背景をかえる以外処理しないようにする
        dummyId = res.getIdentifier("tomonth", "id",
                resourceContext.getPackageName());
        ImageView tomonthView = (ImageView) parent.findViewById(dummyId);
        // The current month is judged in the device's default time zone here, while the grid
        // itself uses the Calendar passed to the constructor.
        Calendar todayCal = Calendar.getInstance();
        // When the current month is shown, the return-to-current-month button is hidden and gets
        // no click listener. The header tab image is switched only if the drawable resource exists
        // (a non-zero id).
        if (startTime.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR)
                && startTime.get(Calendar.MONTH) == todayCal
                        .get(Calendar.MONTH)) {
            tomonthView.setVisibility(View.INVISIBLE);
            // ヘッダの設定画像を変更
            dummyId = res.getIdentifier("HeaderMainTab", "id",
                    resourceContext.getPackageName());
            ImageView headerMainTab = (ImageView) parent.findViewById(dummyId);
            dummyId = res.getIdentifier("ca_headermaintab_1", "drawable",
                    resourceContext.getPackageName());
            if (dummyId != 0) {
                headerMainTab.setImageResource(dummyId);
            }
        } else {
            // 今月以外であれば今月へ戻る処理を設定
            tomonthView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MonthlyCalendarActivity) mContext).moveToCurrentMonth();
                }
            });
        }

        // 年の表示
        {
            // Holds the ids of the four ImageViews for the year's thousands, hundreds, tens and
            // ones digits.
            int[] dummyDrawable = new int[4];

            // 4桁分調べる
            for (int i = 0; i < dummyDrawable.length; i++) {
                dummyDrawable[i] = res.getIdentifier("year_" + (i + 1), "id",
                        resourceContext.getPackageName());
            }

            // 年の値を入れる
            int weekYear = startTime.get(Calendar.YEAR);

            // 1000単位の数値設定
            ImageView numView = (ImageView) parent
                    .findViewById(dummyDrawable[0]);
            // Each step shows one digit and removes it from the value: 2024 shows 2, then 0 from
            // 24, then 2 from 24, then 4. Each digit indexes the year images directly, so years
            // must have four digits.
            numView.setImageDrawable(calendarResources.getYearImages()
                    .getDrawable(weekYear / 1000));
            // 1000単位の数値の分を引いておく
            weekYear -= (weekYear / 1000) * 1000;
            // 100単位の数値設定
            numView = (ImageView) parent.findViewById(dummyDrawable[1]);
            numView.setImageDrawable(calendarResources.getYearImages()
                    .getDrawable(weekYear / 100));
            // 100単位の数値の分を引いておく
            weekYear -= (weekYear / 100) * 100;
            // 10単位の数値設定
            numView = (ImageView) parent.findViewById(dummyDrawable[2]);
            numView.setImageDrawable(calendarResources.getYearImages()
                    .getDrawable(weekYear / 10));
            // 10単位の数値の分を引いておく
            weekYear -= (weekYear / 10) * 10;
            // 1単位の数値設定
            numView = (ImageView) parent.findViewById(dummyDrawable[3]);
            numView.setImageDrawable(calendarResources.getYearImages()
                    .getDrawable(weekYear / 1));
        }

        // 月テキストの表示
        {
            // 月テキストの表示
            dummyId = res.getIdentifier("month_name", "id",
                    resourceContext.getPackageName());
            // The month name and month number images are both indexed by Calendar.MONTH, which
            // counts from 0 for January.
            ImageView mText = (ImageView) parent.findViewById(dummyId);
            mText.setImageDrawable(calendarResources.getMonthlyNameImages()
                    .getDrawable(startTime.get(Calendar.MONTH)));
            // 月数字の表示
            dummyId = res.getIdentifier("month_number", "id",
                    resourceContext.getPackageName());
            ImageView mNumber = (ImageView) parent.findViewById(dummyId);
            mNumber.setImageDrawable(calendarResources
                    .getMonthlyNumberImages().getDrawable(
                            startTime.get(Calendar.MONTH)));
        }

        // 曜日表示
        {
            // 曜日表示のレイアウトを探す
            LinearLayout weekLinerLayout = null;
            dummyId = res.getIdentifier("cm_header_week", "id",
                    resourceContext.getPackageName());
            if (dummyId != 0) {
                weekLinerLayout = (LinearLayout) parent.findViewById(dummyId);
            }
            // 見つからなければ位置から取得する
            if (weekLinerLayout == null) {
                // Used when the resource id is missing or no view has it; the weekday strip is
                // then taken as the second child of the root's first child.
                weekLinerLayout = (LinearLayout) ((LinearLayout) parent
                        .getChildAt(0)).getChildAt(1);
            }

            // 画像Id
            int[] weekViews = new int[7];

            // Idを取得
            for (int i = 0; i < weekViews.length; i++) {
                weekViews[i] = res.getIdentifier(
                        "cm_header_week_0" + ("" + i), "drawable",
                        resourceContext.getPackageName());
            }

            // 曜日表記イメージを作成
            int dummyWeekNumber = startWeekNumber;
            // The first header slot shows the configured first weekday. The index then wraps from
            // 7 back to 1; with weeks starting on Monday (2), the images used are 01 to 06 and
            // then 00.
            for (int i = 0; i < weekViews.length; i++) {

                // 各曜日の場所を指定して変更
                ImageView weekView = (ImageView) weekLinerLayout.getChildAt(i);
                // weekViews is 0-based while the weekday numbers start at 1, hence the minus one.
                weekView.setImageResource(weekViews[dummyWeekNumber - 1]);

                // 1足す
                dummyWeekNumber++;
                if (dummyWeekNumber > 7) {
                    dummyWeekNumber = 1;
                }
            }
        }
    }

    /**
     * フッター作成.
     * 
     * @param parent
     */
    private void createFooterView(LinearLayout parent) {

        // 週間ボタンに対してイベントリスナを登録するのみ
        int weekBtnId = res.getIdentifier("button_weekly", "id",
                resourceContext.getPackageName());
        Button weekBtn = (Button) parent.findViewById(weekBtnId);

        // イベントを設定
        weekBtn.setOnClickListener(new View.OnClickListener() {

            // When the current time lies within the shown month, the weekly view opens on today.
            // Otherwise it uses the Calendar stored in the tag of this view's parent. The monthly
            // activity is then finished, so going back does not return to it.
            @Override
            public void onClick(View v) {
                // Intent取得
                Intent intent = new Intent(mContext, WeeklyCalendarActivity.class);

                // 時間設定
                if (startTime.getTimeInMillis() <= System.currentTimeMillis()
                        && System.currentTimeMillis() <= endTime
                                .getTimeInMillis()) {
                    // 現在時間を設定
                    intent.putExtra(
                            "selectDate",
                            todayCal.getTimeInMillis());
                } else {
                    // タッチ時間を設定
                    intent.putExtra(
                            "selectDate",
                            ((Calendar)((AbsoluteLayout)getParent()).getTag())
                                    .getTimeInMillis());
                }

                // 切替え
                mContext.startActivity(intent);
                ((Activity) mContext).finish();
            }
        });

        // デザイン切替え
        int designChageId = res.getIdentifier("button_changeview", "id",
                resourceContext.getPackageName());
        // A design count of 1 or less disables the button, so neither listener below is attached.
        Button designChageBtn = (Button) parent.findViewById(designChageId);
        // デザインが一種類しかない場合はボタン自身を無効化
        if (designManager.getDesignCount() <= 1) {
            designChageBtn.setEnabled(false);
        } else {
            // イベントを設定
            // ダイアログよびだし
            designChageBtn.setOnLongClickListener(new View.OnLongClickListener() {

                // ロングクリック
                @Override
                public boolean onLongClick(View v) {
                    // The long press opens the design selection dialog, and a plain click calls
                    // onUpFlip on the application's DesignManager to move to another design.
                    EleNoteApplication application = 
                        (EleNoteApplication) ((Activity)mContext).getApplication();
                    DesignManager des = application.getDesignManager(mContext);
                    des.showDesignChangeDialog();
                    return true;
                }
            });
            // 次へ送り
            designChageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    EleNoteApplication application = 
                        (EleNoteApplication) ((Activity)mContext).getApplication();
                    DesignManager des = application.getDesignManager(mContext);
                    des.onUpFlip();
                }
            });
        }

        // Refillボタンに対してイベントリスナを登録する
        int refillBtnId = res.getIdentifier("button_refill", "id",
                resourceContext.getPackageName());
        Button refillBtn = (Button) parent.findViewById(refillBtnId);

        // イベントを設定
        refillBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refill screen is started on top of the monthly activity without finishing
                // it, unlike the weekly button.
                Intent intent = new Intent(mContext, RefillViewActivity.class);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * カレンダーレイアウトを作成します.
     */
    @Override
    public void createCalendarViews() {

        // レイアウトを作成
        addViewInLayout(root, -1, lp);

        // 調べる
        final int childWidthSpec = ViewGroup.getChildMeasureSpec(
                mWidthMeasureSpec, 0, lp.width);
        // The specs come from the measure specs stored earlier and lp's MATCH_PARENT values.
        // Measuring and laying out the root here sizes it at once, since addViewInLayout adds the
        // child without asking for a new layout pass.
        final int childHeightSpec = ViewGroup.getChildMeasureSpec(
                mHeightMeasureSpec, 0, lp.height);
        root.measure(childWidthSpec, childHeightSpec);
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    /**
     * Creates the label creator with both the 42-day grid range and the month range. It collects
     * the id of every group in the current design and starts the content read for the grid range;
     * the read callbacks then reach the new creator.
     */
    @Override
    public void startReadData() {

        // UserLabel表示用生成
        Calendar[] dummyCal = defaultCals;
        labelCreater = new MonthlyLabelCreater(mContext,
                (AbsoluteLayout) this.getParent(), dummyCal[0], dummyCal[1],
                startTime, endTime, resourceContext, calendarResources);

        // ラベルも取得する
        List<Integer> dummyGroup = new ArrayList<Integer>();
        for (int i = 0; i < designManager.getCurrentData().getGroupList().size(); i++) {
            dummyGroup.add(designManager.getCurrentData()
                    .getGroupList().get(i).getId());
        }
        readTask = new ReadContentData(mContext, new ArrayList<>(),
                mReadContentListener, dummyGroup, designManager.getCurrentData().isVisibleTodo());
        readTask.start(dummyCal);
    }

    /**
     * ラベルクリエイタを返す.
     * 
     * @return
     */
    public LabelCreater getLabelCreater() {
        return labelCreater;
    }

    /**
     * ラベルをdeleteIdがつくものを削除する.
     * 
     * @param deleteId
     */
    public void deleteLabel(int deleteId) {
        // If no label creator exists yet, a full read is started, which creates the creator and
        // reloads all labels instead of deleting a single one.
        if (labelCreater != null) {
            ((MonthlyLabelCreater) labelCreater).deleteLabel(deleteId);
        } else {
            // 何故かみつからないときには改めて読み込み直し
            startReadData();
        }
    }

    /**
     * TODOラベルをdeleteIdがつくものを削除する.
     * 
     * @param deleteId
     */
    public void deleteTodoLabel(int deleteId) {
        if (labelCreater != null) {
            ((MonthlyLabelCreater) labelCreater).deleteTodoLabel(deleteId);
        } else {
            // 何故かみつからないときには改めて読み込み直し
            startReadData();
        }
    }

    /**
     * MonthlyCalendarViewの日付エリアのタッチイベントクラス.
     */
    public class MonthlyOnTouchListener implements View.OnTouchListener {

        /**
         * Always returns false, so the selector's own touch handling still runs; this is what lets
         * the long-click listener fire after a press.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // A cancelled gesture puts back the background saved in the tag at ACTION_DOWN; the
            // status flag is left unchanged.
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // キャンセルの場合色を戻す。
                Drawable dr = (Drawable) v.getTag();
                if (dr != null) {
                    v.setBackgroundDrawable(dr);
                }
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {

                // もとの色に戻しておく
                Drawable dr = (Drawable) v.getTag();
                if (dr != null) {
                    v.setBackgroundDrawable(dr);
                }
                // Status 1 means this gesture began on a tile. The long-click handler resets it to
                // 0 first, so a release after a long press neither opens the day view nor passes
                // the event on.
                if (AnimationHelper.TouchStatus.status == 1) {

                    // If the selector is still pressed on release, this counts as a tap and opens
                    // the daily view for the tile's date with request code 1. Otherwise the event
                    // goes to the activity, which handles swipes through dummyOnTouchEvent.
                    if (v.isPressed() == true) {
                        // セレクタのParent、のParentが日付Viewなので取得
                        ViewGroup view = (ViewGroup) v
                                .getParent().getParent();
                        long calTimeLong = Long.parseLong((String) view
                                .getTag());
                        Calendar dummyCal = Calendar.getInstance();
                        dummyCal.setTimeInMillis(calTimeLong);

                        // インテント取得
                        Intent intent = new Intent(mContext,
                                DailyCalendarActivity.class);
                        intent.putExtra("selectDate",
                                Long.parseLong((String) view.getTag()));
                        ((Activity)mContext).startActivityForResult(intent, 1);
                        // 終わったらステータスを初期化しておく
                        AnimationHelper.TouchStatus.status = 0;
                    } else {
                        // タッチイベントをActivityへ渡す
                        ((MonthlyCalendarActivity) mContext)
                                .dummyOnTouchEvent(event, parent);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Only the first press is recorded; while status is 1, another ACTION_DOWN is
                // ignored until a release or a long click resets it.
                if (AnimationHelper.TouchStatus.status == 0) {
                    AnimationHelper.TouchStatus.x = (int) event.getRawX();
                    AnimationHelper.TouchStatus.y = (int) event.getRawY();
                    AnimationHelper.TouchStatus.status = 1;
                    // 色を保存
                    v.setPressed(true);
                    // The tag keeps the current background as a Drawable so that release, cancel
                    // and long click can restore it after the pressed image is shown.
                    v.setTag(v.getBackground());
                    // 押下中の背景を設定
                    int backimageId = res.getIdentifier("backimage", "drawable",
                                resourceContext.getPackageName());
                    v.setBackgroundResource(backimageId);

                }
            }
            return false;
        }
    }

    /**
     * MonthlyCalendarViewの日付エリアのロングクリックの処理.
     */
    public class MonthlyOnLongClickListener implements View.OnLongClickListener {

        /**
         * Clears the pressed state and resets the shared status before opening the dialog, so the
         * later ACTION_UP is not taken as a tap.
         */
        @Override
        public boolean onLongClick(View selector) {
            selector.setPressed(false);
            selector.clearFocus();
            AnimationHelper.TouchStatus.status = 0;

            // セレクタのParent、のParentが日付Viewなので取得
            ViewGroup view = (ViewGroup) selector.getParent().getParent();
            // The dialog receives the tile's time parsed from the grandparent's string tag,
            // together with the selector view itself.
            DateUtilDialog dialog = new DateUtilDialog(
                    mContext, Long.parseLong((String) view.getTag()),
                    selector, resourceContext);
            dialog.show();

            // もとの色に戻しておく
            Drawable dr = (Drawable) selector.getTag();
            if (dr != null) {
                selector.setBackgroundDrawable(dr);
            }
            // Returning true consumes the long click.
            return true;
        }
    }
}
