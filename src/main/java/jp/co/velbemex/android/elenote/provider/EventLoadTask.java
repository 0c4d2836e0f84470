/*
 * Loads calendar events for a date range on a background thread and posts pieces of them, split at
 * 7-day row boundaries, to a Handler. start(Calendar[]) records the range and launches run. run
 * queries recurring rows, then one-off rows, from an events provider chosen in the constructor.
 * Each cursor row becomes a CalendarData whose times are shifted so UTC calendar fields read as
 * local wall-clock time, and chkRrule parses its RRULE. calcCalendarData then walks the
 * occurrences with the getNext*Data methods. createCalPosition builds one Message per piece, and
 * halt stops further rows and posts.
 */
package jp.co.velbemex.android.elenote.provider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.appwidget.DateUtil;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.PlanBarSet;

/**
 * Runs once per instance, as a Thread. The range fields are set by start(Calendar[]) before the
 * thread begins, so the plain start() inherited from Thread would run with startTime and endTime
 * still null.
 */
public class EventLoadTask extends Thread {
    private static final String LOG_TAG = EventLoadTask.class.getSimpleName();

    /**
     * Two-letter RRULE weekday codes in Sunday-first order, so index + 1 equals the matching
     * Calendar.DAY_OF_WEEK value (SU gives 1, SA gives 7).
     */
    private static final String[] byDayWeeks = new String[] { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    /**
     * Zone for every calendar that holds a shifted wall-clock value, so reading its fields yields
     * the local date and time without a second conversion.
     */
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone(Time.TIMEZONE_UTC);

    private final int startWeekNumber = 1;

    /**
     * Receives each CalendarData handled by calcCalendarData; replaced with an empty list at the
     * start of run.
     */
    private List<CalendarData> calList;

    /**
     * Range start in UTC, compared directly with the shifted event times.
     */
    private Calendar startTime;

    /**
     * Range end in the same form; occurrences starting at or after it are not posted.
     */
    private Calendar endTime;

    /**
     * Same instant as startTime but in the device zone, read only for its DST_OFFSET when the
     * queries turn the range back into provider time.
     */
    private Calendar dummyStartTime;

    private Calendar dummyEndTime;

    /**
     * Events table URI, paired with groupUri for the calendars table; both are picked in the
     * constructor from the storage preference and the platform level.
     */
    private Uri calUri;

    private Uri groupUri;

    private final Context context;

    private final ContentResolver cr;

    private final Handler mHandler;

    private final TimeZone defTimeZone;

    /**
     * Set by halt; checked before each cursor row, before calcCalendarData and before each message
     * is posted.
     */
    private boolean isHalt;

    private final ColumnNameManager columnNameManager;

    /**
     * The preference value google, which is also the default, selects the system calendar, whose
     * authority differs below API level 8; any other value selects this app's own calendar
     * provider.
     */
    public EventLoadTask(Context context, Handler callbackHandler) {
        this.context = context;
        columnNameManager = new ColumnNameManager(context);
        // Build.VERSION.SDK is a string, so it is parsed to an int for the API-level comparison.
        int ver = Integer.parseInt(Build.VERSION.SDK);
        SharedPreferences data = context.getSharedPreferences("jp.co.velbemex.android.elenote.preference",
                Activity.MODE_PRIVATE);
        String saveLocation = data.getString("save_location", "google");
        if (saveLocation.equals("google")) {
            if (ver < 8) {
                calUri = Uri.parse("content://calendar/events");
                groupUri = Uri.parse("content://calendar/calendars");
            } else {
                calUri = Uri.parse("content://com.android.calendar/events");
                groupUri = Uri.parse("content://com.android.calendar/calendars");

            }

        } else {
            calUri = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/events");
            groupUri = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/calendars");
        }

        cr = context.getContentResolver();
        // Captured once at construction and used for every timed-event shift in
        // parseCursorToCalendarData.
        defTimeZone = Calendar.getInstance().getTimeZone();

        mHandler = callbackHandler;
    }

    /**
     * Expects seDate[0] as the range start and seDate[1] as the end. Copying their millis into
     * fresh UTC calendars keeps later changes to the caller's objects away from this thread.
     */
    public final void start(Calendar[] seDate) {
        startTime = Calendar.getInstance(UTC_TIMEZONE);
        endTime = Calendar.getInstance(UTC_TIMEZONE);

        startTime.setTimeInMillis(seDate[0].getTimeInMillis());
        endTime.setTimeInMillis(seDate[1].getTimeInMillis());

        dummyStartTime = Calendar.getInstance(UTC_TIMEZONE);
        dummyStartTime.setTimeInMillis(startTime.getTimeInMillis());
        dummyEndTime = Calendar.getInstance(UTC_TIMEZONE);
        dummyEndTime.setTimeInMillis(endTime.getTimeInMillis());

        // setTimeZone keeps the instant, so the dummy copies differ only in the zone used to
        // evaluate get(DST_OFFSET).
        dummyStartTime.setTimeZone(defTimeZone);
        dummyEndTime.setTimeZone(defTimeZone);

        // Thread.start runs run on the new thread once the range fields are set.
        super.start();
    }

    @Override
    public void run() {
        // Recurring events are read first, then one-off events, so posts for recurring ones are
        // queued earlier.
        calList = new ArrayList<CalendarData>();
        readRepeatData();
        readNormalData();
    }

    private final void readRepeatData() {
        newReadRepeatData();
    }

    private final void readNormalData() {
        newReadNormalData();
    }

    private void newReadRepeatData() {
        TimeZone dummy = Calendar.getInstance().getTimeZone();

        LogWriter.d("ReadContentData",
                "lastDate>="
                        + new Date(startTime.getTimeInMillis() - dummy.getRawOffset() - dummyStartTime.get(Calendar.DST_OFFSET))
                                .toLocaleString());
        // Undoes the wall-clock shift: subtracting the raw offset and the DST offset at the range
        // start gives the true UTC instant the provider stores. In a UTC+9 zone without DST, a
        // range start of 00:00 read as UTC becomes 15:00 UTC of the previous day.
        long lastDate = startTime.getTimeInMillis() - dummy.getRawOffset() - dummyStartTime.get(Calendar.DST_OFFSET);
        long dtStartLimit = endTime.getTimeInMillis() - dummy.getRawOffset() - dummyEndTime.get(Calendar.DST_OFFSET);
        // Selects repeating rows without eventStatus 2 whose recurrence has not ended before the
        // range (lastDate null or at or after its start) and that began before the range end. The
        // sort puts all-day rows first.
        Cursor cursor = cr.query(calUri, columnNameManager.getEventTable().COLUMNS, "rrule is not null and (lastDate is null OR lastDate>="
                + lastDate + ") and eventStatus<>2 and dtstart<" + dtStartLimit, null, "allDay desc,dtstart asc ,duration asc");
        // A null cursor skips this step without error.
        if (cursor != null) {
            parseCursorToCalendarData(cursor);
            cursor.close();
        }
    }

    private void newReadNormalData() {
        TimeZone dummy = Calendar.getInstance().getTimeZone();
        // Overlap test: a one-off event qualifies when it starts at or before the range end and
        // ends at or after the range start. Both limits are converted back to provider time as in
        // newReadRepeatData.
        long dtStartLimit = endTime.getTimeInMillis() - dummy.getRawOffset() - dummyEndTime.get(Calendar.DST_OFFSET);

        long dtEndLimit = startTime.getTimeInMillis() - dummy.getRawOffset() - dummyStartTime.get(Calendar.DST_OFFSET);
        Cursor cursor = cr.query(calUri, columnNameManager.getEventTable().COLUMNS, "rrule is null and eventStatus<>2 and dtstart<="
                + dtStartLimit + " and dtend>=" + dtEndLimit, null, "allDay desc,dtstart asc ");
        if (cursor != null) {
            parseCursorToCalendarData(cursor);
            cursor.close();
        }
    }

    /**
     * Parses the rule into CalendarData fields. Only the first block is read as the frequency, so
     * the rule is expected to begin with FREQ=. Each other key is found by a plain substring
     * search and cut at the next semicolon.
     */
    private final void chkRrule(CalendarData data) {
        String rrule = data.getRrule();
        if (rrule != null) {
            String[] block = rrule.split(";");
            // For FREQ=WEEKLY;INTERVAL=2 the first block is FREQ=WEEKLY, and type becomes WEEKLY.
            String type = block[0].substring(block[0].indexOf("=") + 1);

            if (rrule.indexOf("UNTIL=") != -1) {
                String until = rrule.substring(rrule.indexOf("UNTIL=") + 6);

                if (until.indexOf(';') != -1)
                    until = until.substring(0, until.indexOf(';'));

                // Kept as a Time object; callers convert it with toMillis and add the raw offset
                // to compare it with shifted times.
                Time untilTime = new Time();
                untilTime.parse(until);
                data.setUntil(untilTime);
            }

            if (rrule.indexOf("INTERVAL=") != -1) {
                String intervalStr = rrule.substring(rrule.indexOf("INTERVAL=") + 9);

                if (intervalStr.indexOf(';') != -1)
                    intervalStr = intervalStr.substring(0, intervalStr.indexOf(';'));

                // A missing or non-numeric value yields 0, which each getNext*Data method treats
                // as an interval of 1.
                int interval = 0;
                if (!intervalStr.equals("") && TextUtils.isDigitsOnly(intervalStr)) {
                    interval = Integer.parseInt(intervalStr);
                }

                data.setInterval(interval);
            }

            if (rrule.indexOf("COUNT=") != -1) {
                String countStr = rrule.substring(rrule.indexOf("COUNT=") + 6);

                if (countStr.indexOf(';') != -1)
                    countStr = countStr.substring(0, countStr.indexOf(';'));

                // COUNT is stored only when it is all digits; calcCalendarData applies no count
                // limit while repeatCount is -1.
                if (!countStr.equals("") && TextUtils.isDigitsOnly(countStr)) {
                    int repeatCount = Integer.parseInt(countStr);
                    data.setRepeatCount(repeatCount);
                }
            }

            // For a WEEKLY rule with no BYDAY, the weekday of the start is used.
            if (type.equals("WEEKLY")) {
                String byday = "";
                if (rrule.indexOf("BYDAY=") != -1) {
                    // The substring matching below also finds codes with a numeric prefix;
                    // BYDAY=MO,WE,FR gives 2, 4 and 6.
                    byday = rrule.substring(rrule.indexOf("BYDAY=") + 6);
                } else {
                    data.getByDay().add(data.getStartTime().get(Calendar.DAY_OF_WEEK));
                }

                if (byday.indexOf(';') != -1)
                    byday = byday.substring(0, byday.indexOf(';'));

                for (int i = 0; i < 7; i++) {
                    if (byday.indexOf(byDayWeeks[i]) != -1)
                        data.getByDay().add((i + 1));
                }

                // Orders the weekdays Sunday first. Since every value is 1 to 7, each key is value
                // - 1 and the list ends up ascending. getNextWeeklyData relies on this order to
                // find the next listed day and to detect the wrap into a new week.
                Collections.sort(data.getByDay(), new Comparator<Integer>() {
                    public int compare(Integer object1, Integer object2) {
                        int dif1 = object1 -
                                1;
                        if (dif1 < 0) {
                            dif1 += 7;
                        }
                        int dif2 = object2 - 1;
                        if (dif2 < 0) {
                            dif2 += 7;
                        }
                        return (dif1) - (dif2);
                    }
                });
            }

            // For MONTHLY, byMonthDay holds either a weekday number (BYDAY form) or a day of the
            // month (BYMONTHDAY form); getNextMonthlyData tells them apart by searching the rule
            // string again.
            if (type.equals("MONTHLY")) {
                if (rrule.indexOf("BYDAY=") != -1) {
                    String bymonth = rrule.substring(rrule.indexOf("BYDAY=") + 6);

                    if (bymonth.indexOf(';') != -1)
                        bymonth = bymonth.substring(0, bymonth.indexOf(';'));

                    // The first weekday code found in Sunday-first order wins, and its digit
                    // prefix is the week of the month: BYDAY=2TU sets byMonthDay 3 and weekOfMonth
                    // 2. A signed prefix such as -1 fails the digit check, so weekOfMonth is not
                    // set here.
                    for (int i = 0; i < 7; i++) {
                        if (bymonth.indexOf(byDayWeeks[i]) != -1) {
                            data.setByMonthDay((i + 1));
                            String tempStr = bymonth.substring(0, bymonth.indexOf(byDayWeeks[i]));
                            if (!tempStr.equals("") && TextUtils.isDigitsOnly(tempStr)) {
                                int weekOfMonth = Integer.parseInt(tempStr);
                                data.setWeekOfMonth(weekOfMonth);
                            }
                            break;
                        }
                    }
                } else if (rrule.indexOf("BYMONTHDAY=") != -1) {
                    String bymonthday = rrule.substring(rrule.indexOf("BYMONTHDAY=") + "BYMONTHDAY=".length());

                    if (bymonthday.indexOf(';') != -1)
                        bymonthday = bymonthday.substring(0, bymonthday.indexOf(';'));

                    // Only the first listed day is used.
                    if (bymonthday.indexOf(',') != -1)
                        bymonthday = bymonthday.substring(0, bymonthday.indexOf(','));

                    data.setByMonthDay(Integer.valueOf(bymonthday));
                } else {
                    // Neither form is present: 0 is stored, and getNextMonthlyData falls back to
                    // the start date's day of month.
                    data.setByMonthDay(0);
                }
            }

            // freq is set last and only for a non-null rule; getNextData dispatches on it.
            data.setFreq(type);
        }
    }

    /**
     * Walks the event's occurrences inside the range and posts each one through createCalPosition,
     * cut into row pieces. It returns false on every path; on any exception the trace is printed
     * and the event never reaches calList.
     */
    public boolean calcCalendarData(CalendarData data) {
        try {
            int dateCount = 0;

            long moveMill;

            long startDay = data.getStartTime().getTimeInMillis();

            if (data.isRepeat()) {
                Calendar startDATE = Calendar.getInstance(UTC_TIMEZONE);
                startDATE.setTimeInMillis(startDay);

                // A series starting at or after the range end has nothing to show.
                if (endTime.getTimeInMillis() <= startDATE.getTimeInMillis())
                    return false;
                // 最初の日時を求める繰越を考慮した求め方

                moveMill = PlanBarSet.getOffset(data, startDATE);

                // The PlanBarSet.getOffset amount is removed while stepping and added back only
                // for comparisons and posting, so getNext*Data always works on the unadjusted
                // time.
                startDATE.setTimeInMillis(startDATE.getTimeInMillis() - moveMill);

                // Duration and offset are recomputed together for each occurrence, since both are
                // derived from that occurrence's own date.
                long duration = data.getDuration() + PlanBarSet.getEndDateSummerTimeDif(data, startDATE);

                // 最初の日時の取得
                while (startDATE.getTimeInMillis()
                        + duration + moveMill < startTime.getTimeInMillis()) {
                    // Skips occurrences that end before the range starts. If getNextData leaves
                    // the time unchanged, as it does for a frequency it does not handle, the loop
                    // would not end, so the event is abandoned.
                    long before = startDATE.getTimeInMillis();
                    getNextData(data, startDATE);
                    if (startDATE.getTimeInMillis() == before)
                        return false;
                    moveMill = PlanBarSet.getOffset(data, startDATE);
                    duration = data.getDuration() + PlanBarSet.getEndDateSummerTimeDif(data, startDATE);
                }

                startDATE.setTimeInMillis(startDATE.getTimeInMillis() + moveMill);

                // 削除対象のものかをチェック
                List<CalendarData> deleteList = data.getDeleteDay();
                // An occurrence on the same year, month and day as a deleted instance from
                // setDisableEvents is replaced by the next one. The list is sorted by dtstart, so
                // a single forward pass also skips consecutive deleted dates.
                for (CalendarData deleteData : deleteList) {

                    if (startDATE.getTime().getYear() == deleteData.getStartTime().getTime().getYear()
                            && startDATE.get(Calendar.MONTH) == deleteData.getStartTime().get(Calendar.MONTH)
                            && startDATE.get(Calendar.DAY_OF_MONTH) == deleteData.getStartTime().get(Calendar.DAY_OF_MONTH)) {

                        startDATE.setTimeInMillis(startDATE.getTimeInMillis() - moveMill);
                        getNextData(data, startDATE);
                        moveMill = PlanBarSet.getOffset(data, startDATE);
                        startDATE.setTimeInMillis(startDATE.getTimeInMillis() + moveMill);

                    }
                    startDATE.getTimeInMillis();
                }
                startDATE.setTimeInMillis(startDATE.getTimeInMillis() - moveMill);
                startDATE.getTimeInMillis();
                startDATE.setTimeInMillis(startDATE.getTimeInMillis() + moveMill);

                // UNTIL is compared after adding the raw offset, matching the shifted times; a
                // first visible occurrence past UNTIL ends the series.
                if (data.getUntil() != null) {
                    long untilTime = data.getUntil().toMillis(true) + TimeZone.getDefault().getRawOffset();
                    if (untilTime < startDATE.getTimeInMillis()) {
                        return false;
                    }
                }
                // 以後の繰り返しを処理
                while (startDATE.getTimeInMillis() < endTime.getTimeInMillis()) {
                    startDay = startDATE.getTimeInMillis();

                    long repeatDuration = data.getDuration() + PlanBarSet.getEndDateSummerTimeDif(data, startDATE);
                    // dateCount is the number of day cells the occurrence covers, forced to at
                    // least 1 so a short same-day event still fills one cell.
                    dateCount = PlanBarSet.getDateDiff(startDATE, repeatDuration);

                    // 表示開始日からの日数を取得する
                    int dN = PlanBarSet.getSimpleDateDiff(startTime, startDATE);
                    if (dateCount == 0)
                        dateCount = 1;

                    // startBlank is the occurrence's column in its 7-day row, counted from the
                    // range start, which is therefore column 0 of the first row.
                    int startBlank = dN % 7;

                    int dNST = 0;

                    // Cells past the range end are removed from dateCount.
                    if (startDATE.getTimeInMillis() + repeatDuration > endTime.getTimeInMillis()) {
                        dNST = PlanBarSet.ChangeMillDay(startDATE.getTimeInMillis() + repeatDuration
                                - endTime.getTimeInMillis());
                        dateCount -= dNST;
                    }

                    // An occurrence begun before the range is cut so that it starts in the range's
                    // first cell, column 0.
                    if (startDATE.getTimeInMillis() < startTime.getTimeInMillis()) {
                        dNST = PlanBarSet.getSimpleDateDiff(startDATE, startTime);
                        dateCount -= dNST;
                        startBlank = 0;
                        startDay = startTime.getTimeInMillis();
                    }

                    // Cells left in the first row. Example: starting in column 5 with 4 cells
                    // gives addDay 2. The loop posts 2 cells, leaves dateCount 2 and breaks since
                    // 2 < 7, and the code below posts the last 2 cells from the next row's start.
                    int addDay = 7 - startBlank;

                    // 週をまたぐ場合は週ごとに分割して通知する
                    while (dateCount > addDay) {
                        Calendar startCal = Calendar.getInstance(UTC_TIMEZONE);
                        Calendar endCal = Calendar.getInstance(UTC_TIMEZONE);

                        startCal.setTimeInMillis(startDay);
                        // The column is recomputed from the current piece's start, so every piece
                        // after the first starts on a row boundary and gets addDay 7.
                        int sCount = PlanBarSet.getSimpleDateDiff(startTime, startCal);
                        startBlank = sCount % 7;

                        addDay = 7 - startBlank;

                        endCal.setTimeInMillis(startDay);

                        endCal.add(Calendar.DATE, addDay);
                        if (data.getUntil() != null) {
                            long untilTime = data.getUntil().toMillis(true) + TimeZone.getDefault().getRawOffset();
                            if (untilTime < startDay) {
                                dateCount = 0;
                                break;
                            }
                        }
                        // Each piece is posted with the occurrence start, so the handler receives
                        // the same start and end for all pieces of one occurrence.
                        createCalPosition(data, startCal, startDATE, addDay);

                        // Later pieces use a clone, so the object already placed in a message is
                        // not changed by further work.
                        data = data.clone();
                        startDay = endCal.getTimeInMillis();

                        dateCount -= addDay;

                        // Fewer than 7 remaining cells fit in one row, so the remainder is posted
                        // below.
                        if (dateCount < 7) {
                            break;
                        }
                    }

                    // 残りの日数分を通知する
                    Calendar lastCal = Calendar.getInstance(UTC_TIMEZONE);
                    lastCal.setTimeInMillis(startDay);
                    if (dateCount > 0) {
                        createCalPosition(data, lastCal, startDATE, dateCount);
                    }

                    // The next occurrence is counted on a fresh clone for the same reason.
                    data = data.clone();

                    // nowRepeatCount grows by one each time getNextData advances, and the series
                    // stops once it reaches COUNT.
                    if (data.getRepeatCount() != -1 && data.getNowRepeatCount() >= data.getRepeatCount()) {
                        LogWriter.d("ReadContentData", "repeatcount break");
                        break;
                    }

                    // A new Calendar object holds the next occurrence, and the step is again made
                    // on the time without moveMill; a step that does not move ends the loop.
                    long backup = startDATE.getTimeInMillis();
                    startDATE = Calendar.getInstance(UTC_TIMEZONE);
                    startDATE.setTimeInMillis(backup - moveMill);

                    getNextData(data, startDATE);

                    long getTim = startDATE.getTimeInMillis();
                    if (getTim == backup - moveMill)
                        break;

                    startDATE.setTimeInMillis(getTim);

                    // The offset is recomputed for the new date before it is added back.
                    moveMill = PlanBarSet.getOffset(data, startDATE);

                    startDATE.setTimeInMillis(startDATE.getTimeInMillis() + moveMill);
                    // 削除日付のチェック
                    for (CalendarData deleteData : data.getDeleteDay()) {
                        if (startDATE.getTime().getYear() == deleteData.getStartTime().getTime().getYear()
                                && startDATE.get(Calendar.MONTH) == deleteData.getStartTime().get(Calendar.MONTH)
                                && startDATE.get(Calendar.DAY_OF_MONTH) == deleteData.getStartTime().get(Calendar.DAY_OF_MONTH)) {
                            startDATE.setTimeInMillis(startDATE.getTimeInMillis() - moveMill);
                            getNextData(data, startDATE);
                            startDATE.setTimeInMillis(startDATE.getTimeInMillis() + moveMill);
                        }
                    }

                    if (data.getUntil() != null) {
                        long untilTime = data.getUntil().toMillis(true) + TimeZone.getDefault().getRawOffset();
                        if (untilTime < startDATE.getTimeInMillis()) {
                            break;
                        }
                    }
                }
            } else {
                // One-off event: the cell count runs from start to end and is at least 1.
                dateCount = PlanBarSet.getDateDiff(data.getStartTime(), data.getEndTime());
                if (dateCount == 0)
                    dateCount = 1;

                // 表示開始日からの日数を取得する
                int dN = PlanBarSet.getSimpleDateDiff(startTime, data.getStartTime());
                int startBlank = dN % 7;

                int dNST = 0;

                // An event ending at or after the range end loses the cells beyond it.
                if (data.getEndTime().getTimeInMillis() >= endTime.getTimeInMillis()) {
                    dNST = PlanBarSet.getDateDiff(endTime, data.getEndTime());
                    dateCount -= dNST;
                }

                if (data.getStartTime().getTimeInMillis() < startTime.getTimeInMillis()) {
                    dNST = PlanBarSet.getSimpleDateDiff(data.getStartTime(), startTime);
                    dateCount -= dNST;
                    startBlank = 0;
                    startDay = startTime.getTimeInMillis();
                }

                int addDay = 7 - startBlank;

                // 週をまたぐ場合は週ごとに分割して通知する
                while (dateCount > addDay) {
                    // Pieces copy the event's calendars and only move their time, so each piece
                    // keeps the event's UTC zone.
                    Calendar startCal = (Calendar) data.getStartTime().clone();
                    Calendar endCal = (Calendar) data.getEndTime().clone();

                    startCal.setTimeInMillis(startDay);
                    int sCount = PlanBarSet.getSimpleDateDiff(startTime, startCal);
                    startBlank = sCount % 7;

                    addDay = 7 - startBlank;

                    endCal.setTimeInMillis(startDay);
                    endCal.add(Calendar.DATE, addDay);

                    // A piece starting at or after the range end stops the split, and nothing more
                    // is posted for the event.
                    if (startCal.getTimeInMillis() >= endTime.getTimeInMillis()) {
                        dateCount = 0;
                        break;
                    }
                    createCalPosition(data, startCal, data.getStartTime(), addDay);
                    startDay = endCal.getTimeInMillis();

                    dateCount -= addDay;

                    if (dateCount < 7) {
                        break;
                    }
                }

                // 残りの日数分を通知する
                if (dateCount > 0) {

                    Calendar lastCal = Calendar.getInstance(UTC_TIMEZONE);
                    lastCal.setTimeInMillis(startDay);
                    createCalPosition(data, lastCal, data.getStartTime(), dateCount);

                }
            }
            // For a repeating event this adds the last clone, not the object passed in.
            calList.add(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Adds INTERVAL years (1 when unset), then restores the start's month and day. Example: a
     * series started on February 29 lands on February 28 after Calendar.add clamps the day. That
     * month's maximum is below 29, so whole intervals are added until a February has 29 days, and
     * then day 29 is set.
     */
    public void getNextYearlyData(CalendarData data, Calendar nowCal) {
        data.setNowRepeatCount(data.getNowRepeatCount() + 1);

        int yearCounts = 1;
        if (data.getInterval() != 0) {
            yearCounts = data.getInterval();
        }

        nowCal.add(Calendar.YEAR, yearCounts);

        if (nowCal.getActualMaximum(Calendar.DAY_OF_MONTH) < data.getStartTime().get(Calendar.DAY_OF_MONTH)) {
            // 日付が合わなければ合う月が出現するまで繰り返し
            while (nowCal.getActualMaximum(Calendar.DAY_OF_MONTH) < data.getStartTime().get(Calendar.DAY_OF_MONTH)) {
                nowCal.add(Calendar.YEAR, yearCounts);
                nowCal.set(Calendar.MONTH, data.getStartTime().get(Calendar.MONTH));
            }

            nowCal.set(Calendar.DAY_OF_MONTH, data.getStartTime().get(Calendar.DAY_OF_MONTH));
        } else {
            nowCal.set(Calendar.MONTH, data.getStartTime().get(Calendar.MONTH));
            nowCal.set(Calendar.DAY_OF_MONTH, data.getStartTime().get(Calendar.DAY_OF_MONTH));
        }

        if (data.getAllDay() == 1) {
            DateUtil.doTimeZero(nowCal);
        }
    }

    /**
     * Dispatches on the frequency set by chkRrule. Any other value leaves nowCal untouched, which
     * calcCalendarData detects by comparing millis before and after the call.
     */
    public final void getNextData(CalendarData data, Calendar nowCal) {
        if (data.getFreq().equals("DAILY")) {
            getNextDailyData(data, nowCal);
        }
        else if (data.getFreq().equals("WEEKLY")) {
            getNextWeeklyData(data, nowCal);
        }
        else if (data.getFreq().equals("MONTHLY")) {
            getNextMonthlyData(data, nowCal);
        }
        else if (data.getFreq().equals("YEARLY")) {
            getNextYearlyData(data, nowCal);
        }
    }

    /**
     * Steps by a fixed number of milliseconds per day rather than by calendar days; in a UTC
     * calendar these agree, since UTC has no DST.
     */
    public final void getNextDailyData(CalendarData data, Calendar nowCal) {
        data.setNowRepeatCount(data.getNowRepeatCount() + 1);

        if (data.getInterval() != 0) {
            int dateCounts = data.getInterval();
            nowCal.setTimeInMillis(nowCal.getTimeInMillis() + PlanBarSet.ChangeDayMill(dateCounts));
        }
        else {
            nowCal.add(Calendar.MILLISECOND, (int) PlanBarSet.ChangeDayMill(1));
        }
    }

    /**
     * Moves to the next weekday listed in byDay, which chkRrule sorted Sunday first.
     */
    @SuppressWarnings("deprecation")
    public final void getNextWeeklyData(CalendarData data, Calendar nowCal) {
        data.setNowRepeatCount(data.getNowRepeatCount() + 1);

        // 現在の曜日を取得する
        int befindex = nowCal.get(Calendar.DAY_OF_WEEK);

        // Position of the current weekday in the list, or -1 when the current date is not a listed
        // day.
        int nowWeek = data.getByDay().indexOf(befindex);

        int dummy = -1;
        if (nowWeek == -1) {
            // 指定曜日に該当しない場合は最も近い指定曜日まで進める
            int count;
            // Picks the smallest forward distance to any listed day. On a Tuesday (3) with list
            // [2, 6], Saturday is 3 days ahead and Monday 6, so 3 days are added.
            for (Integer index : data.getByDay()) {
                if (befindex < index) {
                    count = index - befindex;
                }
                else {
                    count = 7 - befindex + index;
                }
                if (dummy == -1 || dummy > count) {
                    dummy = count;
                }
            }
            if (dummy == 0) {
                dummy = 7;
            }

            nowCal.add(Calendar.DATE, dummy);
        }
        else {
            // Next listed day, wrapping to the first entry after the last.
            int nextWeekCount = nowWeek + 1;

            if (nextWeekCount >= data.getByDay().size()) {
                nextWeekCount = 0;
            }
            if (data.getInterval() != 0) {
                int dif1 = data.getByDay().get(nowWeek) - 1;
                if (dif1 < 0) {
                    dif1 += 7;
                }
                int dif2 = data.getByDay().get(nextWeekCount) - 1;
                if (dif2 < 0) {
                    dif2 += 7;
                }
                // A wrap, where the next day is not later in the Sunday-first week, crosses into a
                // new week, so INTERVAL - 1 whole weeks are added first. Example: list [2, 4],
                // interval 2, on Wednesday: wrap to Monday, add 1 week, then def 2 - 4 = -2
                // becomes 2 + 3 = 5 days, 12 days in all.
                if (dif1 >= dif2) {
                    nowCal.add(Calendar.WEEK_OF_YEAR, data.getInterval() - 1);
                }
            }
            int nextWeek = data.getByDay().get(nextWeekCount);
            int def = nextWeek - data.getByDay().get(nowWeek);
            // A non-positive difference is wrapped around the week; with a single listed day, def
            // is 0 and becomes 7.
            if (def <= 0) {
                def = (nextWeek + (7 - data.getByDay().get(nowWeek)));
            }
            nowCal.add(Calendar.DATE, def);
        }
        if (data.getAllDay() == 1) {
            DateUtil.doTimeZero(nowCal);
        }
    }

    /**
     * Sets Sunday as the first day of the week, so WEEK_OF_MONTH rows begin on Sunday, matching
     * the Sunday-first weekday numbers stored by chkRrule.
     */
    @SuppressWarnings("deprecation")
    public final void getNextMonthlyData(CalendarData data, Calendar nowCal) {
        nowCal.setFirstDayOfWeek(Calendar.SUNDAY);
        data.setNowRepeatCount(data.getNowRepeatCount() + 1);

        // Neither BYMONTHDAY nor BYDAY means the series repeats on the start date's day of month.
        boolean byStartDay = data.getRrule().indexOf("BYMONTHDAY=") == -1 && data.getRrule().indexOf("BYDAY=") == -1;
        int monthDay = byStartDay ? data.getStartTime().get(Calendar.DAY_OF_MONTH) : data.getByMonthDay();
        if (data.getRrule().indexOf("BYMONTHDAY=") != -1 || byStartDay) {
            // At or past the target day, the date moves ahead one month or INTERVAL months.
            // Setting day 1 first keeps add from clamping, so the 31st does not slide to the 28th
            // or 30th.
            if (monthDay <= nowCal.get(Calendar.DAY_OF_MONTH)) {
                nowCal.set(Calendar.DATE, 1);
                int monthCount = 1;
                if (data.getInterval() != 0) {
                    monthCount = data.getInterval();
                }
                nowCal.add(Calendar.MONTH, monthCount);// 格納
            }

            // A month too short for the target day is skipped by further intervals. Example:
            // target 31 from January 31: day 1 plus one month gives February, whose 28 days are
            // too few, so March follows and day 31 is set.
            if (nowCal.getActualMaximum(Calendar.DAY_OF_MONTH) < monthDay) {
                int monthCount = 1;
                if (data.getInterval() != 0) {
                    monthCount = data.getInterval();
                }
                while (nowCal.getActualMaximum(Calendar.DAY_OF_MONTH) < monthDay) {
                    nowCal.add(Calendar.MONTH, monthCount);// 格納
                }
                nowCal.set(Calendar.DAY_OF_MONTH, monthDay);
            }
            else {
                nowCal.set(Calendar.DAY_OF_MONTH, monthDay);// 格納
            }
        }
        else {

            int weeks = data.getByMonthDay();
            int weekOfMonth = data.getWeekOfMonth();
            if (weekOfMonth == -1) {
                // 最終週指定の処理

                LogWriter.d("ReadContentData", "getNextMonthlyData step1=" + nowCal.getTime().toGMTString());
                // Advances exactly one month and sets the target weekday in the last week row.
                // When that weekday falls into the following month, the month is restored and the
                // row before the last is used instead.
                nowCal.add(Calendar.MONTH, 1);
                int backup = nowCal.get(Calendar.MONTH);
                weekOfMonth = nowCal.getActualMaximum(Calendar.WEEK_OF_MONTH);
                nowCal.set(Calendar.WEEK_OF_MONTH, weekOfMonth);//最終規定週
                LogWriter.d("ReadContentData", "getNextMonthlyData step2=" + nowCal.getTime().toGMTString());
                nowCal.set(Calendar.DAY_OF_WEEK, weeks);
                if (backup != nowCal.get(Calendar.MONTH)) {
                    nowCal.set(Calendar.MONTH, backup);
                    nowCal.set(Calendar.WEEK_OF_MONTH, nowCal.getActualMaximum(Calendar.WEEK_OF_MONTH) - 1);
                    nowCal.set(Calendar.DAY_OF_WEEK, weeks);
                    LogWriter.d("ReadContentData", "getNextMonthlyData step3-1=" + nowCal.getTime().toGMTString());
                }
                LogWriter.d("ReadContentData", "getNextMonthlyData step3-2=" + nowCal.getTime().toGMTString());

            }
            else {

                int monthCount = 1;
                if (data.getInterval() != 0) {
                    monthCount = data.getInterval();
                }
                nowCal.add(Calendar.MONTH, monthCount);// 格納

                nowCal.set(Calendar.DAY_OF_MONTH, 1);
                int plusCount = 0;
                // If the month's first day comes after the target weekday, the first row lacks
                // that weekday, so the row number is raised by one. Example: the second Tuesday
                // (3, week 2) in a month starting on a Thursday (5) uses row 3.
                if (nowCal.get(Calendar.DAY_OF_WEEK) > weeks) {
                    plusCount = -1;
                }
                nowCal.set(Calendar.WEEK_OF_MONTH, weekOfMonth - plusCount);
                nowCal.set(Calendar.DAY_OF_WEEK, weeks);

            }
        }
    }

    /**
     * Collects the other rows that share the recurring event's column 10 value as deleted dates,
     * skipping the row with the event's own id. Each start in column 13 gets the same wall-clock
     * shift as in parseCursorToCalendarData, except that the raw offset is added only when the
     * parent row has a column 11 zone.
     */
    private void setDisableEvents(Cursor cursor, CalendarData calData) {
        Cursor deleteCursor = cr.query(calUri, columnNameManager.getEventTable().COLUMNS,
                columnNameManager.getEventTable().COLUMN_NAME_SYNC_ID_STRING + "=?",
                new String[] { String.valueOf(cursor.getString(10)) }, "dtstart asc");

        if (deleteCursor != null) {
            List<CalendarData> deleteList = calData.getDeleteDay();
            while (deleteCursor.moveToNext()) {
                if (!deleteCursor.getString(0).equals(calData.getId())) {
                    // 削除対象のリストに追加
                    Calendar dstartCal = Calendar.getInstance();
                    dstartCal.setFirstDayOfWeek(Calendar.SUNDAY);
                    dstartCal.setTimeInMillis(deleteCursor.getLong(13));

                    // 終日以外は時差を補正
                    if (deleteCursor.getInt(12) != 1) {
                        if (cursor.getString(11) != null) {
                            dstartCal.setTimeInMillis(dstartCal.getTimeInMillis()
                                    + TimeZone.getDefault().getRawOffset());
                        }
                        dstartCal.setTimeInMillis(dstartCal.getTimeInMillis() + dstartCal.get(Calendar.DST_OFFSET));

                    }
                    // After the shift, switching to UTC makes the fields show the local date,
                    // which calcCalendarData compares by year, month and day.
                    dstartCal.setTimeZone(UTC_TIMEZONE);

                    CalendarData deleteData = new CalendarData(deleteCursor.getString(0), deleteCursor.getString(1),
                            dstartCal, dstartCal, null);
                    deleteList.add(deleteData);

                }
            }
            deleteCursor.close();
        }
    }

    /**
     * Turns each cursor row into a CalendarData and hands it to calcCalendarData. Rows are handled
     * one at a time with a 10 ms pause between them, and isHalt ends the loop.
     */
    private void parseCursorToCalendarData(Cursor cursor) {

        while (cursor.moveToNext()) {
            if(isHalt){
                break;
            }
            Calendar startCal = Calendar.getInstance();
            Calendar endCal = Calendar.getInstance();

            startCal.setTimeInMillis(cursor.getLong(2));
            endCal.setTimeInMillis(cursor.getLong(3));

            // 終日以外は時差を補正
            if (cursor.getInt(4) != 1) {
                // Timed events: adding the raw offset and the DST offset in effect at each instant
                // makes the UTC fields read local time. In UTC+9, a start stored as 01:00 UTC then
                // reads 10:00; all-day rows keep their stored value.
                int dif = defTimeZone.getRawOffset();

                long s = startCal.getTimeInMillis();
                long e = endCal.getTimeInMillis();

                startCal.setTimeZone(defTimeZone);
                endCal.setTimeZone(defTimeZone);

                s += startCal.get(Calendar.DST_OFFSET);
                e += endCal.get(Calendar.DST_OFFSET);

                startCal.setTimeInMillis(dif + s);
                endCal.setTimeInMillis(dif + e);

            }

            // From here every event time lives in a UTC calendar, so get(...) returns the shifted
            // wall-clock fields.
            startCal.setTimeZone(UTC_TIMEZONE);
            endCal.setTimeZone(UTC_TIMEZONE);

            // 範囲内のデータかをチェック
            boolean isEditableEvents = false;

            int allDay = cursor.getInt(4);
            // A repeating row with a non-empty rule is always kept here. A one-off row needs its
            // end at or after the range start, or strictly after it when all-day, so an all-day
            // event ending exactly at the range start is dropped.
            if (!TextUtils.isEmpty(cursor.getString(5))) {
                isEditableEvents = true;
            }
            else {
                if ((endCal.getTimeInMillis() >= startTime.getTimeInMillis() && allDay == 0)
                        || (endCal.getTimeInMillis() > startTime.getTimeInMillis() && allDay == 1))
                    isEditableEvents = true;
            }
            // Any row must also start before the range end.
            if (isEditableEvents && endTime.getTimeInMillis() > startCal.getTimeInMillis()) {

                String rule = cursor.getString(5);
                CalendarData calData = new CalendarData(cursor.getString(0), cursor.getString(1), startCal, endCal, null);
                // Title
                if (TextUtils.isEmpty(calData.getTitle())) {
                    calData.setTitle(context.getString(R.string.label_title_none));
                }

                String eventTZstr = cursor.getString(11);
                if (!TextUtils.isEmpty(eventTZstr)) {
                    calData.setEventTimeZone(TimeZone.getTimeZone(eventTZstr));
                }

                // Carriage returns are dropped and line feeds become spaces, keeping the title on
                // one line.
                String title = calData.getTitle().replaceAll("\r", "");
                title = title.replaceAll("\n", " ");
                calData.setTitle(title);

                // 繰り返し設定かをチェック
                if (!TextUtils.isEmpty(rule)) {
                    // Only repeating rows look up their deleted instances.
                    setDisableEvents(cursor, calData);
                }
                calData.setRrule(rule);
                // duration
                String durationStr = cursor.getString(6);
                if (!TextUtils.isEmpty(cursor.getString(9))) {
                    calData.setContent(cursor.getString(9));
                }
                calData.setAllDay(cursor.getInt(4));

                long durations = 0;
                // The number is cut out between the first and last characters: P3600S gives 3600
                // s, or 3,600,000 ms, and P1D gives one day in ms. A string with neither S nor D
                // stores 0.
                if (!TextUtils.isEmpty(durationStr)) {

                    if (durationStr.indexOf("S") != -1) {
                        durations = Long.parseLong(durationStr.substring(1, durationStr.length() - 1)) * 1000;
                    }
                    else if (durationStr.indexOf("D") != -1) {
                        durations = PlanBarSet.ChangeDayMill(Integer.parseInt(durationStr.substring(1,
                                durationStr.length() - 1)));
                    }

                    calData.setDuration(durations);
                }

                if (!TextUtils.isEmpty(rule)) {
                    calData.setRepeat(true);
                }
                // chkRrule runs after setRrule, since it reads the rule back from calData.
                chkRrule(calData);

                if (calData.getUntil() != null) {

                    // A series whose UNTIL, shifted by the raw offset and widened by one duration,
                    // lies before the range start has nothing to show and is skipped.
                    if (startTime.getTimeInMillis() > (calData.getUntil().toMillis(false)
                            + TimeZone.getDefault().getRawOffset() + calData.getDuration())) {
                        continue;
                    }
                }

                calData.setCalendarId(cursor.getInt(8));
                calData.setColor(cursor.getInt(7));

                // Looks up the calendar's display name, column 1 of the group query, by the
                // calendar id; no matching row leaves the name unset.
                Cursor groupCursor = cr.query(groupUri, columnNameManager.getGroupTable().COLUMN_STRINGS,
                        "_id=" + calData.getCalendarId(), null, null);
                if (groupCursor != null) {
                    if (groupCursor.moveToNext()) {
                        calData.setCalendarName(groupCursor.getString(1));
                    }
                    groupCursor.close();
                }
                if(!isHalt){
                    calcCalendarData(calData);
                }
            }
            try{
                // Pauses 10 ms after every row, including skipped ones; an interrupt is printed
                // and the loop goes on.
                Thread.sleep(10);
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts one Message for a piece that begins at startDate, where dataStartDate is the
     * occurrence start. arg1 holds the piece's weekday as 0 (Sunday) to 6, obj holds the
     * CalendarData, and the bundle holds the occurrence's start and end millis under startDATE and
     * endDATE. Returns false on every path.
     */
    public final boolean createCalPosition(CalendarData data, Calendar startDate, Calendar dataStartDate, int count) {
        long buckUpEnd;
        long eventDuration = data.getDuration() + PlanBarSet.getEndDateSummerTimeDif(data, dataStartDate);

        Calendar endTime;
        long buckUpStart;

        if (data.getRrule() == null) {
            endTime = (Calendar) data.getEndTime().clone();
            // One-off: the end keeps the event's own length, measured from dataStartDate.
            // Repeating: start plus duration is used for both the piece end and the reported end.
            buckUpEnd = dataStartDate.getTimeInMillis() + (data.getEndTime().getTimeInMillis() - data.getStartTime().getTimeInMillis());
        }
        else {
            endTime = (Calendar) startDate.clone();
            endTime.setTimeInMillis(startDate.getTimeInMillis() + eventDuration);

            buckUpEnd = dataStartDate.getTimeInMillis() + eventDuration;
        }
        buckUpStart = dataStartDate.getTimeInMillis();

        // This local startTime shadows the field; this.startTime is the range start.
        Calendar startTime = (Calendar) startDate.clone();

        // A piece before the range start takes the range's date while keeping its own time of day.
        if (this.startTime.getTimeInMillis() > startTime.getTimeInMillis()) {
            startTime.set(Calendar.YEAR, this.startTime.get(Calendar.YEAR));
            startTime.set(Calendar.MONTH, this.startTime.get(Calendar.MONTH));
            startTime.set(Calendar.DAY_OF_MONTH, this.startTime.get(Calendar.DAY_OF_MONTH));
        }
        if (this.endTime.getTimeInMillis() < endTime.getTimeInMillis()) {
            endTime.set(Calendar.HOUR_OF_DAY, 0);
            endTime.set(Calendar.MINUTE, 0);
            endTime.set(Calendar.SECOND, 0);
            count -= PlanBarSet.getDateDiff(this.endTime, endTime);
        }
        // A message is skipped only when the piece ends exactly at the range start and begins
        // before it, or when halt has been called.
        if (this.startTime.getTimeInMillis() != endTime.getTimeInMillis()
                || this.startTime.getTimeInMillis() <= startTime.getTimeInMillis()) {
            if (!isHalt) {
                Message msg = new Message();
                msg.arg1 = startTime.get(Calendar.DAY_OF_WEEK) - 1;
                msg.obj = data;
                Bundle bundle = new Bundle();
                bundle.putLong("startDATE", buckUpStart);
                bundle.putLong("endDATE", buckUpEnd);
                msg.setData(bundle);

                mHandler.sendMessage(msg);
            }
        }
        return false;

    }
    /**
     * Requests a stop. Work already under way may continue, but no further rows are read and no
     * further messages are sent once the flag is seen.
     */
    public void halt(){
        isHalt=true;
    }
}
