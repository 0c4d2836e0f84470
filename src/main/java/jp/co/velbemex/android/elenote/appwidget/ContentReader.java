/*
 * Reads calendar events from a content provider for the app widget and turns each row into a
 * CalendarData. getList copies the requested window into the startTime and endTime fields and
 * resets calList. It then runs readRepeatData followed by readNormalData, so repeating events come
 * before single ones in the returned list. The three-argument getList first builds the calendarIds
 * filter that both queries append, and that filter stays set for later two-argument calls. For
 * each repeating row, setDisableEvents gathers the other rows that share its sync id, and chkRrule
 * parses the recurrence rule into fields of the CalendarData.
 */
package jp.co.velbemex.android.elenote.appwidget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.container.GroupData;
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * Widget用イベント
 * Google,ICS用
 */
public class ContentReader {
    private final static String TAG = ContentReader.class.getSimpleName();
    private final static TimeZone TZ_UTC = TimeZone.getTimeZone("UTC");
    private final static int API_VERSION_8 = 8;
    /**
     * Events table chosen by the constructor; every query in this class, including the lookup in
     * setDisableEvents, runs against it.
     */
    private Uri calUri;
    private final ContentResolver cr;
    /**
     * Window bounds are held in new Calendar objects that copy the caller's millisecond values, so
     * later changes to the caller's objects do not affect a read in progress.
     */
    private Calendar startTime;
    private Calendar endTime;
    /**
     * Replaced with a new list on each getList call, and that same list object is what the caller
     * receives.
     */
    private List<CalendarData> calList;
    /**
     * Given to rows whose title column is null; the constructor loads it from resources.
     */
    private String noTitle = "";
    /**
     * Overlap test for one-off events: the first placeholder is the window end, the second the
     * window start. With a window of 0 to 86400000, an event from 3600000 to 7200000 matches, one
     * ending exactly at 0 matches, and one starting exactly at 86400000 does not.
     */
    private static final String SELECTION_NORMAL =
            "rrule IS NULL AND eventStatus <> 2 AND dtstart < ? AND dtend >= ? ";
    /**
     * Repeating events whose lastDate is null or not before the window start; the single
     * placeholder is the window start.
     */
    private static final String SELECTION_REPEAT =
            "rrule IS NOT NULL AND  ( lastDate IS NULL OR lastDate >= ? ) AND eventStatus <> 2";
    private static final String SORT_ORDER_NORMAL = "allDay DESC, dtstart ASC";
    private static final String SORT_ORDER_REPEAT = "allDay DESC, dtstart ASC ,duration ASC";
    /**
     * Extra SQL appended to both selections; an empty string means all calendars. Only the
     * three-argument getList changes it.
     */
    private String calendarIds = "";

    /**
     * Rule-part prefixes that chkRrule searches for anywhere in the RRULE string.
     */
    private static final String UNTIL = "UNTIL=";
    private static final String INTERVAL = "INTERVAL=";
    private static final String COUNT = "COUNT=";
    private static final String BYDAY = "BYDAY=";
    private static final int NUMBER_OF_DAY_WEEK = 7;
    /**
     * Each index equals Calendar.DAY_OF_WEEK minus one, so SU is 0 and SA is 6; chkRrule stores
     * these indexes in getByDay.
     */
    private static final String BY_DAY_WEEKS[] = { "SU", "MO", "TU", "WE",
            "TH", "FR", "SA" };
    /**
     * True only for the system Google provider on API 11 or later; in that case both selections
     * get a deleted = 0 prefix.
     */
    boolean bICS = false;
    private ColumnNameManager columnNameManager;

    /**
     * コンストラクタ
     * @param context 画面
     */
    public ContentReader(final Context context) {
        columnNameManager = new ColumnNameManager(context);
        // Build.VERSION.SDK is the API level as a string, so it is parsed into a number for the
        // version checks below.
        int ver = Integer.parseInt(Build.VERSION.SDK);
        String acct = EleNotePackageUtil.getEleNotePreference(context).getString(
                                                                                 "save_location",
                                                                                 "google");
        // Any value other than google selects this app's own provider, whose authority comes from
        // EleNotePackageUtil, and bICS then stays false.
        if (acct.equals("google")) {
            // Googleカレンダーを選択したとき
            if (ver < API_VERSION_8) {
                // Below API 8 the system calendar provider is reached through the older authority.
                calUri = Uri.parse("content://calendar/events");
            } else {
                calUri = Uri.parse("content://com.android.calendar/events");
            }
            // API 11以上の場合のみdeletedがtrueのものを表示しない処理(trueのものは削除するもの)
            if (ver >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                bICS = true;
            }
        } else {
            calUri = Uri.parse("content://"
                    + EleNotePackageUtil.getEleNoteCalendarProvider(context)
                    + "/events");
        }
        cr = context.getContentResolver();
        this.noTitle = context.getString(R.string.label_title_none);
    }

    /**
     * イベント取得
     * @param fromCal 開始日
     * @param toCal 終了日
     * @return カレンダーデータリスト
     */
    public final List<CalendarData> getList(final Calendar fromCal,
                                            final Calendar toCal) {

        // If a query fails, the read method logs the error itself, and getList still returns
        // whatever rows were added before the failure.
        this.startTime = Calendar.getInstance();
        this.endTime = Calendar.getInstance();
        this.startTime.setTimeInMillis(fromCal.getTimeInMillis());
        this.endTime.setTimeInMillis(toCal.getTimeInMillis());

        calList = new ArrayList<CalendarData>();
        readRepeatData();

        readNormalData();

        return calList;
    }

    /**
     * イベント取得
     * @param fromCal 開始日
     * @param toCal 終了日
     * @param groupList カレンダーグループリスト
     * @return カレンダーデータリスト
     */
    public final List<CalendarData> getList(final Calendar fromCal,
                                            final Calendar toCal,
                                            final List<GroupData> groupList) {

        // A null or empty list clears the filter, so all calendars are read.
        if (groupList == null || groupList.isEmpty()) {
            calendarIds = "";
        } else {
            // ID調整
            StringBuilder sb = new StringBuilder();
            // Example: groups with ids 3 and 5 give " AND (  calendar_id = 3 OR  calendar_id =
            // 5)". The leading AND lets this string follow either selection directly.
            sb.append(" AND ( ");
            // The separator is empty before the first id and OR before each later one.
            String d = "";
            for (GroupData group : groupList) {
                sb.append(d).append(" calendar_id = ").append(group.getId());
                d = " OR ";
            }
            sb.append(")");
            calendarIds = sb.toString();
        }

        return getList(fromCal, toCal);
    }

    /**
     * 繰り返しデータを読み込みます
     */
    private void readRepeatData() {
        Calendar start;
        Calendar end;
        long startTimeMs = startTime.getTimeInMillis();
        long endTimeMs = endTime.getTimeInMillis();
        // SELECTION_REPEAT has one placeholder, the window start; the window end is checked for
        // each row inside the loop.
        String[] selectionArgs = { String.valueOf(startTimeMs) };

        LogWriter.d("ContentReader", "ids=" + calendarIds);
        String sort = SORT_ORDER_REPEAT;
        String sel = SELECTION_REPEAT;

        // API 11以上の場合のみdeletedがtrueのものを表示しない処理(trueのものは削除するもの)
        if (bICS) {
            // The added condition is joined with AND, and every OR in the selection and in
            // calendarIds sits inside parentheses, so the condition applies to every row.
            sel = "deleted = 0 and " + sel;
        }

        Cursor c = cr.query(calUri, columnNameManager.getEventTable().COLUMNS,
                            sel + calendarIds, selectionArgs, sort);
        // Any exception, such as a bad number in an RRULE or a duration, ends the loop; rows
        // already added stay in calList.
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    start = Calendar.getInstance();
                    // Columns 2 and 3 are read as the start and end in epoch milliseconds.
                    start.setTimeInMillis(c.getLong(2));
                    end = Calendar.getInstance();
                    end.setTimeInMillis(c.getLong(3));
                    String rrule = c.getString(5);

                    // 終了日が開始日より前で繰り返し無しの場合スキップ
                    if (end.getTimeInMillis() < startTimeMs
                            && TextUtils.isEmpty(rrule)) {
                        // A continue inside do-while jumps to the moveToNext condition, so the
                        // cursor still advances.
                        continue;
                    }
                    // A series is kept only if it begins before the window end.
                    if (endTimeMs > start.getTimeInMillis()) {
                        CalendarData calData = new CalendarData(
                                c.getString(0),
                                c.getString(1),
                                start, end, null,
                                c.getString(15));
                        if (calData.getTitle() == null) {
                            calData.setTitle(noTitle);
                        }
                        calData.setContent(c.getString(9));
                        // When the event has no zone, UTC is used instead.
                        String eventTZstr = c.getString(11);
                        if (!TextUtils.isEmpty(eventTZstr)) {
                            calData.setEventTimeZone(TimeZone.getTimeZone(eventTZstr));
                        } else {
                            calData.setEventTimeZone(TZ_UTC);
                        }
                        
                        // The value in column 10 is passed to setDisableEvents as the sync id;
                        // other rows with that sync id are recorded on calData as excluded
                        // instances.
                        String disable = c.getString(10);
                        setDisableEvents(disable, calData, eventTZstr);
                        
                        // The rrule and the event zone set above must be in place before chkRrule
                        // runs, because chkRrule reads both.
                        calData.setRrule(rrule);
                        if (!TextUtils.isEmpty(rrule)) {
                            calData.setRepeat(true);
                        }
                        // 繰り返し情報の取得
                        chkRrule(calData);

                        calData.setAllDay(c.getInt(4));

                        // For all-day events, the fields read from these Calendars then use UTC
                        // rather than the device zone.
                        if (calData.getAllDay() == 1) {
                            calData.getStartTime().setTimeZone(TZ_UTC);
                            calData.getEndTime().setTimeZone(TZ_UTC);
                        }

                        // Column 6 holds a duration such as P3600S or P1D. The first and last
                        // characters are cut off and the number in between is multiplied, so
                        // P3600S gives 3600000 ms and P1D gives one DateUtil.MS_OF_DAY.
                        String dStr = c.getString(6);
                        long duration = 0;
                        if (!TextUtils.isEmpty(dStr)) {
                            // This check runs before the D check, so any string that contains S
                            // takes the seconds branch. A string with neither letter leaves the
                            // duration at 0.
                            if (dStr.indexOf("S") != -1) {
                                duration = Long.parseLong(dStr.substring(1,
                                        dStr.length() - 1)) * 1000L;
                            } else if (dStr.indexOf("D") != -1) {
                                duration = Long.parseLong(dStr.substring(1,
                                        dStr.length() - 1))
                                        * DateUtil.MS_OF_DAY;
                            }
                            // A timed event with zero length is given 1 ms, so a zero duration is
                            // kept only for all-day events.
                            if (duration == 0 && calData.getAllDay() == 0) {
                                duration = 1L;
                            }
                            // setDuration is not called at all when the column is empty.
                            calData.setDuration(duration);
                        }
                        
                        calData.setCalendarId(c.getInt(8));
                        calData.setColor(c.getInt(7));
                        calList.add(calData);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            LogWriter.e(TAG, "drawRepeatData error", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * 非繰り返しデータを読み込みます
     */
    private void readNormalData() {
        Calendar start;
        Calendar end;
        long startTimeMs = startTime.getTimeInMillis();
        long endTimeMs = endTime.getTimeInMillis();
        // The order matches the placeholders in SELECTION_NORMAL: window end first, then window
        // start.
        String[] selectionArgs = { String.valueOf(endTimeMs),
                String.valueOf(startTimeMs) };
        String sel = SELECTION_NORMAL;

        String sort = SORT_ORDER_NORMAL;
        
        // API 11以上の場合のみdeletedがtrueのものを表示しない処理(trueのものは削除するもの)
        if (bICS) {
            sel = "deleted = 0 and " + sel;
        }
        
        Cursor c = cr.query(calUri, columnNameManager.getEventTable().COLUMNS,
                            sel + calendarIds, selectionArgs, sort);
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    start = Calendar.getInstance();
                    start.setTimeInMillis(c.getLong(2));
                    end = Calendar.getInstance();
                    end.setTimeInMillis(c.getLong(3));
                    if (end.getTimeInMillis() >= startTimeMs
                            || endTimeMs >= start.getTimeInMillis()) {

                            // Unlike repeating rows, these rows get no rrule, duration or
                            // exception processing; the start and end from the row are used as
                            // they are.
                            CalendarData calData = new CalendarData(
                                c.getString(0),
                                c.getString(1),
                                start, end, null,
                                c.getString(15));
                        if (calData.getTitle() == null) {
                            calData.setTitle(noTitle);
                        }
                        calData.setContent(c.getString(9));
                        String eventTZstr = c.getString(11);
                        if (!TextUtils.isEmpty(eventTZstr)) {
                            calData.setEventTimeZone(TimeZone.getTimeZone(eventTZstr));
                        } else {
                            calData.setEventTimeZone(TZ_UTC);
                        }
                        
                        calData.setAllDay(c.getInt(4));
                        if (calData.getAllDay() == 1) {
                            calData.getStartTime().setTimeZone(TZ_UTC);
                            calData.getEndTime().setTimeZone(TZ_UTC);
                        }
                        calData.setCalendarId(c.getInt(8));
                        calData.setColor(c.getInt(7));
                        calList.add(calData);
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            LogWriter.e(TAG, "readNormalData error", e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * 繰り返し情報読み込み
     * @param calData カレンダーデーター
     */
    private void chkRrule(final CalendarData calData) {
        String rrule = calData.getRrule();
        String freq = null;
        if (rrule != null) {
            // The rule is split on semicolons only to find FREQ, which is taken from the first
            // part after its '='. For example, FREQ=WEEKLY;BYDAY=MO,WE gives WEEKLY.
            String[] rules = rrule.split(";");
            freq = rules[0].substring(rules[0]
                    .indexOf("=") + 1);

            // Each key is searched for anywhere in the full string, and its value runs to the next
            // ';' or to the end.
            if (rrule.indexOf(UNTIL) != -1) {
                String until = rrule
                        .substring(rrule.indexOf(UNTIL) + UNTIL.length());
                if (until.indexOf(';') != -1) {
                    until = until.substring(
                            0,
                            until.indexOf(';'));
                }
                Time t = new Time();
                // Time.parse reads the UNTIL value, and the resulting Time is stored on calData.
                t.parse(until);
                calData.setUntil(t);
            }
            if (rrule.indexOf(INTERVAL) != -1) {
                String interval = rrule.substring(rrule.indexOf(INTERVAL)
                        + INTERVAL.length());
                if (interval.indexOf(';') != -1) {
                    interval = interval.substring(
                            0,
                            interval.indexOf(';'));
                }
                // parseInt throws on a value that is not a number, and the exception reaches the
                // catch in readRepeatData.
                int i = Integer.parseInt(interval);
                calData.setInterval(i);
            }
            if (rrule.indexOf(COUNT) != -1) {
                String count = rrule
                        .substring(rrule.indexOf(COUNT) + COUNT.length());
                if (count.indexOf(';') != -1) {
                    count = count.substring(
                            0,
                            count.indexOf(';'));
                }
                int c = Integer.parseInt(count);
                calData.setRepeatCount(c);
            }

            if (freq.equals("WEEKLY") && rrule.indexOf(BYDAY) != -1) {
                String byDay = rrule.substring(rrule.indexOf(BYDAY)
                        + BYDAY.length());
                if (byDay.indexOf(';') != -1) {
                    byDay = byDay.substring(
                            0,
                            byDay.indexOf(';'));
                }
                
                // Indexes follow BY_DAY_WEEKS with SU as 0, so "MO,WE,FR" adds 1, 3 and 5. Sunday
                // is added last, as it comes last in the drawn Monday-start weeks, so a repeat
                // count takes the days in date order.
                for (int i = 1; i <= NUMBER_OF_DAY_WEEK; i++) {
                    if (byDay.indexOf(BY_DAY_WEEKS[i % NUMBER_OF_DAY_WEEK]) != -1) {
                        calData.getByDay().add(i % NUMBER_OF_DAY_WEEK);
                    }
                }
            } else if (freq.equals("WEEKLY")) {
                // With no BYDAY the event repeats on the weekday of its start, in its own zone.
                Calendar st = (Calendar) calData.getStartTime().clone();
                st.setTimeZone(calData.getEventTimeZone());
                calData.getByDay().add(st.get(Calendar.DAY_OF_WEEK) - 1);
            }
            if (freq.equals("MONTHLY")) {
                // Only the first weekday found, in SU to SA order, is used, and any characters
                // before it become the week of month. So 2TU gives byDay 2 and week 2, and -1FR
                // gives byDay 5 and week -1.
                if (rrule.indexOf(BYDAY) != -1) {
                    String byDay = rrule.substring(rrule.indexOf(BYDAY)
                            + BYDAY.length());
                    if (byDay.indexOf(';') != -1) {
                        byDay = byDay.substring(
                                0,
                                byDay.indexOf(';'));
                    }
                    
                    for (int i = 0; i < NUMBER_OF_DAY_WEEK; i++) {
                        if (byDay.indexOf(BY_DAY_WEEKS[i]) != -1) {
                            calData.getByDay().add(i);
                            String week = byDay.substring(0,
                                    byDay.indexOf(BY_DAY_WEEKS[i]));
                            if (!TextUtils.isEmpty(week)) {
                                calData.setWeekOfMonth(Integer.parseInt(week));
                            }
                            break;
                        }
                    }
                } else if (rrule.indexOf("BYMONTHDAY=") != -1) {
                    // BYMONTHDAY is read only when there is no BYDAY; for example,
                    // BYMONTHDAY=15,30 gives 15.
                    String bymonthday = rrule.substring(rrule
                            .indexOf("BYMONTHDAY=")
                            + "BYMONTHDAY=".length());
                    if (bymonthday.indexOf(';') != -1) {
                        bymonthday = bymonthday.substring(0, bymonthday
                                .indexOf(';'));
                    }
                    // Only the first listed day is used.
                    if (bymonthday.indexOf(',') != -1) {
                        bymonthday = bymonthday.substring(0, bymonthday.indexOf(','));
                    }
                    calData.setByMonthDay(Integer.valueOf(bymonthday));
                }
            }

            // When rrule is null this whole block is skipped, so calData is left unchanged.
            calData.setFreq(freq);
        }
    }
    
    /**
     * 除外イベント設定
     * @param syncId SyncId
     * @param calData カレンダーデータ
     * @param eventTZstr イベントタイムゾーン
     */
    private void setDisableEvents(final String syncId, final CalendarData calData,
            final String eventTZstr) {

        // Finds every row in the same events table whose sync id column equals the value passed
        // in, ordered by start time.
        String select = columnNameManager.getEventTable().COLUMN_NAME_SYNC_ID_STRING + "=?";
        String[] selectArgs = { String.valueOf(syncId) };
        Cursor delete = cr.query(calUri, columnNameManager.getEventTable().COLUMNS, select, selectArgs,
                                    "dtstart asc");
        
        if (delete != null) {
            // Excluded instances are added to the list that calData returns from getDeleteDay.
            List<CalendarData> deleteList = calData.getDeleteDay();
            Calendar dstartCal;
            CalendarData deleteData;
            while (delete.moveToNext()) {
                // A row whose column 0 equals the series id is skipped; every other match is
                // recorded as an excluded instance.
                if (!delete.getString(0)
                                            .equals(calData.getId())) {
                    dstartCal = Calendar.getInstance();
                    // Column 13 gives the millisecond time stored for the excluded instance;
                    // all-day rows switch to UTC, as in the main read.
                    dstartCal.setTimeInMillis(delete.getLong(13));
                    if (delete.getInt(4) == 1) {
                        dstartCal.setTimeZone(TZ_UTC);
                    }

                    // The same Calendar object is passed as both start and end, so a change to one
                    // is a change to the other.
                    deleteData = new CalendarData(
                        delete.getString(0),
                		delete.getString(1),
                		dstartCal, dstartCal, null, null);
                        deleteList.add(deleteData);
                    }
            }
            delete.close();
        }
    }

}
