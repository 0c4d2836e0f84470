/*
 * Loads calendar events and to-do items from content providers for a date window and reports where
 * each item falls in a week-row grid through ReadContentListener. start(Calendar[]) records the
 * window as UTC-zoned calendars, then run() on this thread reads recurring events, then
 * non-recurring events, then to-do execution and deadline dates; readCalendarData and both
 * readTodoData methods queue single reloads on a one-thread executor instead. Event rows go
 * through parseCursorToCalendarData, which shifts times to local wall-clock values, parses the
 * rule with chkRrule and collects exception rows with setDisableEvents. calcCalendarData then
 * splits each item into per-week segments for createCalPosition and, unless it returns early,
 * appends it to calList, with the getNext* methods stepping recurring items. stopThreadCallback
 * signals the end of run() or of a queued task.
 */
package jp.co.velbemex.android.elenote.calendar.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.PlanBarSet;
import jp.co.velbemex.android.elenoteutils.R;

/**
 * The Class ReadContentData. 
 * カレンダーデータの読み込みを行う。
 */
public class ReadContentData extends Thread {
    /**
     * Calendars in this zone apply no offset, so once an instant has been moved forward by the
     * local offset its fields read as local wall-clock values; the window, event times and to-do
     * dates are all compared in this shifted form.
     */
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    /** RRULEのBYDAYで使用する曜日の略称（日曜始まり） */
    private static final String[] byDayWeeks = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    
    /**
     * トレースログファイル
     */
    private static final File file = new File("/sdcard/VELBEMEX/trace.log");
    
    /**
     * インターフェイス.
     * 呼び出し元に処理停止を通知する。
     */
    public interface ReadContentListener{
        
        /**
         * Create Calendarのセルへポジションを設定します。
         *
         * @param newCal カレンダーデータ
         * @param nowCal 対象日付
         * @param startCal 開始日付
         * @param areaSize エリアのサイズ
         * @return true, if successful
         */
        public boolean createCalPosition(CalendarData newCal,Calendar nowCal,Calendar startCal,int areaSize);
        
        /**
         * Stop thread callback.
         *
         * @param lTime システム時間
         */
        public void stopThreadCallback(long lTime);
        
    }
    
    /** The Constant TAG. */
    private static final String TAG = ReadContentData.class.getSimpleName();

    /** The context. */
    private final Context context;

    /** The cr. */
    private final ContentResolver cr;

    /** The cal uri. */
    private Uri calUri;

    /** The calendar list. */
    private List<CalendarData> calList;

    /** The start time. */
    private Calendar startTime;

    /** The end time. */
    private Calendar endTime;

    /** The dummy start time. */
    private Calendar dummyStartTime;

    /** The dummy end time. */
    private Calendar dummyEndTime;

    /** The time zone. */
    private final TimeZone defTimeZone;

    /** The start week number. */
    private final int startWeekNumber = 1;

    /** The m read content listener. */
    private ReadContentListener mReadContentListener;

    /** The m calendar groups. */
    private List<Integer> mCalendarGroups;
    
    /**
     * A single worker thread, so tasks queued by readCalendarData and the readTodoData methods run
     * one at a time in submission order, apart from the thread that executes run().
     */
    ExecutorService exec;

    /** The m is todo visible. */
    private boolean mIsTodoVisible;
    /**
     * Supplies the projection and the sync-id column name for event queries; the column indices
     * read in parseCursorToCalendarData and setDisableEvents follow the order of its COLUMNS
     * array.
     */
    private ColumnNameManager columnNameManager;

    /**
     * コンストラクタ.
     * パラメータを設定する。
     *
     * @param context コンテキスト
     * @param calList CALENDARDATAのリスト
     * @param mListener リスナー
     * @param calendarGroups グループ設定リスト
     * @param isTodoVisible TODOの表示区分
     */
    public ReadContentData(final Context context, final List<CalendarData> calList,
            final ReadContentListener mListener,
            List<Integer> calendarGroups, boolean isTodoVisible) {
        
        // The executor exists from construction, so single-item reloads can be queued whether or
        // not the thread itself has been started.
        exec =Executors.newFixedThreadPool(1);
        this.context = context;
        this.mReadContentListener = mListener;
        this.mCalendarGroups = calendarGroups;
        this.mIsTodoVisible = isTodoVisible;

        columnNameManager = new ColumnNameManager(context);
        // Build.VERSION.SDK is the API level as text; it selects the provider authority and the
        // bICS flag below.
        final int ver = Integer.parseInt(Build.VERSION.SDK);

        // With "google", which is also the default when the key is unset, events come from the
        // system calendar provider, using the older authority below API 8; any other value points
        // at the provider named by getEleNoteCalendarProvider.
        if (EleNotePackageUtil.getEleNotePreference(context).getString("save_location", "google").equals("google") ) {
        	if (ver < 8) {
                calUri = Uri.parse("content://calendar/events");
            } else {
                calUri = Uri.parse("content://com.android.calendar/events");
            }
            // bICS only becomes true here, so the "deleted = 0" condition is added to the event
            // queries only for the system provider on API 11 and above.
            if(ver>=11)bICS=true;
        } else {
        	calUri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(context) + "/events");
        }
        
        // All queries of this class, on either thread, go through this one resolver.
        this.cr = context.getContentResolver();
        this.calList = calList;
        // The trace log is removed on each construction.
        file.delete();
        // Captured once; start() gives it to the dummy calendars and parseCursorToCalendarData
        // uses it for the wall-clock shift.
        defTimeZone = Calendar.getInstance().getTimeZone();
    }

    /**
     * 実行
     *
     * @param seDate 開始日と終了日
     */
    public final void start(final Calendar[] seDate) {
    	// This overloads rather than overrides Thread.start(), so calling the no-argument start()
    	// would run run() with startTime and endTime still null. seDate[0] is the window start and
    	// seDate[1] its end; only their instants are copied, so later changes to the passed
    	// calendars do not affect this read.
    	startTime = Calendar.getInstance(UTC_TIMEZONE);
    	endTime = Calendar.getInstance(UTC_TIMEZONE);
        startTime.setTimeInMillis(seDate[0].getTimeInMillis());
        endTime.setTimeInMillis(seDate[1].getTimeInMillis());

        // The dummy copies hold the same instants as the window but are switched to the local zone
        // below, so DST_OFFSET at each window edge can be read from them when provider query
        // bounds are built.
        dummyStartTime = Calendar.getInstance(UTC_TIMEZONE);
        dummyStartTime.setTimeInMillis(startTime.getTimeInMillis());
        dummyEndTime = Calendar.getInstance(UTC_TIMEZONE);
        dummyEndTime.setTimeInMillis(endTime.getTimeInMillis());

        dummyStartTime.setTimeZone(defTimeZone);
        dummyEndTime.setTimeZone(defTimeZone);
        
        // The window must be set before this call because run() reads it on the new thread;
        // readCalendarData and readTodoData also read it, so start() must precede them as well.
        super.start();
    }

    /**
     * カレンダーデータを読み出します。
     */
    public final void run() {
        // The start instant is both the base for the elapsed-time log and the value passed to
        // stopThreadCallback, whereas the executor tasks pass 0.
        final long lStart = System.currentTimeMillis();
        synchronized (this) {
            // Each run starts a fresh list, so the list given to the constructor and items from an
            // earlier run are not kept; the lock is the same monitor calcCalendarData uses when
            // appending.
            calList = new ArrayList<CalendarData>();
        }
        // Recurring events are read first, then non-recurring events and to-dos; each item is
        // reported to the listener as soon as it is processed, not at the end.
        readRepeatData(); // 繰り返し
        readNormalData(); // 通常、期限、期日
        LogWriter.d("Calendar", "Thread end Time=" + (System.currentTimeMillis() - lStart));

        // Reached only after all reads return; an uncaught exception in a read ends the thread
        // before this callback.
        mReadContentListener.stopThreadCallback(lStart);
    }

    /**
     * Queues a reload of one event row by provider id, limited to the selected calendars, and
     * reports it through the same parse and placement path as run(), then calls stopThreadCallback
     * with 0.
     */
    public final void readCalendarData(final int id){
    	
    	exec.execute(new Runnable(){

			@Override
			public void run() {
                LogWriter.d("MonthlyLabelCreater", "readCalendarData ----start----------id="+id);
                // With groups [1, 2] the filter becomes " and ( calendar_id == 1 OR calendar_id ==
                // 2 )"; with null or empty groups no calendar filter is added and the id alone
                // selects the row.
                String cal ="";
                if (mCalendarGroups != null && mCalendarGroups.size() != 0) {
                    cal += " and (";
                    int i = 0;
                    for (Integer groupId : mCalendarGroups) {
                        if (i != 0) {
                            cal += " OR ";
                        }
                        cal += " calendar_id == " + groupId;
                        i++;
                    }
                    cal += " )";
                }
                
                // For id 5 this starts as "Events._id=5"; above API level 7 the prefix is removed,
                // giving "_id=5", and the calendar filter is appended after that.
                String where = "Events._id="+id;
                // 2.1対策
                if(Integer.parseInt(Build.VERSION.SDK) > 7){
                    where = where.replaceAll("Events._id=", "_id=");
                }
                where+=cal;
                // Same projection and ordering as the recurring-event query, so
                // parseCursorToCalendarData reads the same column indices.
                final Cursor calCursor = cr.query(calUri,columnNameManager.getEventTable().COLUMNS,where,null,
                        "allDay desc,dtstart asc ,duration asc");
                // A null cursor means nothing is placed, but the callback below still fires.
                if(calCursor!=null){
                	parseCursorToCalendarData(calCursor);
                    calCursor.close();
                }
                mReadContentListener.stopThreadCallback(0);
                LogWriter.d("MonthlyLabelCreater", "readCalendarData ----end----------");
			}
    	});
    }
    
    /**
     * Each row becomes a CalendarData that is handed to calcCalendarData if it can overlap the
     * window; indices read here are 0 id, 1 title, 2 start, 3 end, 4 all-day flag, 5 rrule, 6
     * duration, 7 color, 8 calendar id, 9 content, 11 event time zone and 15 sync id.
     */
    private void parseCursorToCalendarData(Cursor calCursor){
        LogWriter.d(TAG, "ReadContentData#parseCursorToCalendarData()  debug calUri=" + this.calUri+ " cursor="+calCursor.getCount());
        while (calCursor.moveToNext()) {

            // New calendars for every row, since both are passed into the CalendarData built
            // below.
            final Calendar fstDate = Calendar.getInstance();
            final Calendar teDate = Calendar.getInstance();
            // 開始日時・終了日時
            fstDate.setTimeInMillis(calCursor.getLong(2));
            teDate.setTimeInMillis(calCursor.getLong(3));
            // Time Zone修正
            if (calCursor.getInt(4) != 1) {
                final int offSetTime = defTimeZone.getRawOffset();
                long fstTime = fstDate.getTimeInMillis();
                long teTime = teDate.getTimeInMillis();
                fstDate.setTimeZone(defTimeZone);
                teDate.setTimeZone(defTimeZone);
                // The DST offset is read after switching to the local zone, so it is the offset of
                // that zone at the event's own time.
                fstTime += fstDate.get(Calendar.DST_OFFSET);
                teTime += teDate.get(Calendar.DST_OFFSET);
                fstDate.setTimeInMillis(fstTime + offSetTime);
                teDate.setTimeInMillis(teTime + offSetTime);
            }

            // From here both calendars are UTC-zoned, so their fields show the shifted wall-clock
            // values used in every later comparison.
            fstDate.setTimeZone(UTC_TIMEZONE);
            teDate.setTimeZone(UTC_TIMEZONE);

            final int alldayFlag = calCursor.getInt(4);

            boolean inDate = false;
            // Any row with an rrule passes this test; otherwise a timed event ending exactly at
            // the window start is kept, while an all-day event ending there is not, because the
            // all-day test is strictly greater.
            if (!TextUtils.isEmpty(calCursor.getString(5))) {
                inDate = true;
            } else if (
            		teDate.getTimeInMillis() >= startTime.getTimeInMillis()
                    && alldayFlag == 0 
                    ||
                    teDate.getTimeInMillis() > startTime.getTimeInMillis()
                    && alldayFlag == 1) {
                
                inDate = true;
            }

            if (inDate) {
                // Rows starting at or after the window end are dropped, whether recurring or not.
                if (endTime.getTimeInMillis() > fstDate
                        .getTimeInMillis()) {

                	final String rrule = calCursor.getString(5);

                    final String id = calCursor.getString(0);

                    final String title = calCursor.getString(1);
                    String sync_id = calCursor.getString(15);
                    final CalendarData newCal = new CalendarData(
                            id, title, fstDate, teDate, null, sync_id);

                    // タイトル未設定時は既定の文字列を表示
                    if(TextUtils.isEmpty(newCal.getTitle())) {
                        // An empty or null title is replaced by the default label string.
                        newCal.setTitle(context.getString(R.string.label_title_none));
                    }
                    
                    final String eventTimezone = calCursor.getString(11);
                    // The event zone is stored only when the column has text; otherwise the
                    // CalendarData keeps whatever it had by default.
                    if(!TextUtils.isEmpty(eventTimezone)){
                        newCal.setEventTimeZone(TimeZone.getTimeZone(eventTimezone));
                    }

                    // CR改行対応
                    String lfTitle = newCal.getTitle().replaceAll("\r","");
                    // Carriage returns are removed and line feeds become spaces, so a title
                    // "a\r\nb" is shown as "a b" on one line.
                    lfTitle = lfTitle.replaceAll("\n"," ");
                    newCal.setTitle(lfTitle);
                    
                    // 無効なEventsを取得
                    if (!TextUtils.isEmpty(rrule)) {
                        // Only recurring rows need their exception list, and collecting it costs
                        // one more query per row.
                        setDisableEvents(calCursor, newCal);
                    }

                    newCal.setRrule(rrule);
                    String duration = calCursor.getString(6);
                    final String content = calCursor.getString(9);
                    if (!TextUtils.isEmpty(content)) {
                        newCal.setContent(calCursor.getString(9));
                    }
                    newCal.setAllDay(calCursor.getInt(4));
                    // The first and last characters are removed before parsing: "P3600S" gives
                    // 3600 * 1000 = 3600000 ms, "P2D" gives PlanBarSet.ChangeDayMill(2), and a
                    // form with neither S nor D leaves 0.
                    if (!TextUtils.isEmpty(duration)) {
                        long duborg = 0;
                        if (duration.indexOf("S") != -1) {
                            duborg = Long.parseLong(duration.substring(1,
                                    duration.length() - 1)) * 1000L;
                        } else if (duration.indexOf("D") != -1) {
                            duborg = PlanBarSet.ChangeDayMill(Integer
                                    .parseInt(duration.substring(1,
                                            duration.length() - 1)));
                        }
                        newCal.setDuration(duborg);
                    }
                    if (!TextUtils.isEmpty(rrule)) {
                        // The repeat flag is what sends calcCalendarData down its recurrence
                        // branch.
                        newCal.setRepeat(true);
                    }

                    // chkRrule fills until, interval, count, weekdays and frequency from the rule;
                    // it must run before the until test below and before calcCalendarData, which
                    // both read those values.
                    chkRrule(newCal);
                    // A series whose until plus raw offset plus duration is still before the
                    // window start is skipped; continue also skips the pause at the end of the
                    // loop.
                    if (newCal.getUntil() != null
                            && startTime.getTimeInMillis() > newCal
                                    .getUntil().toMillis(false)
                                    + TimeZone.getDefault().getRawOffset()
                                    + newCal.getDuration()) {
                        continue;
                    }
                    // Calendar id and color are set only for kept rows.
                    newCal.setCalendarId(calCursor.getInt(8));
                    newCal.setColor(calCursor.getInt(7));
                    // Placement and the append to calList both happen inside this call.
                    calcCalendarData(newCal);
                }
            }
            // A 10 ms pause follows each row that reaches here; an interruption is printed and the
            // loop goes on.
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read todo data.
     * TODOのデータを取得する\n
     * 期日は全てのタスクを取得します。\n
     * なお、リピートについては実装しない。\n
     * 
     */
    public final void readTodoData(){
        // Queues a reload of every non-deleted to-do and places its execution date and deadline
        // when they fall inside the window; nothing is queued while to-dos are hidden.
        if(! mIsTodoVisible){
            return;
        }
        exec.execute(new Runnable(){
            @Override
            public void run() {
                Uri mUri = Uri.parse("content://"
                        + EleNotePackageUtil.getClassPackage()
                        + ".contents/todo/");
                // カーソル取得
                final Cursor mCursor = cr.query(mUri, null,
                    "deleted ==0 ", null, null);

                // Columns 0 to 10 are read by position and the last three by name, in the same
                // layout as the other to-do readers.
                ArrayList<TodoData> mMemoList = new ArrayList<TodoData>();

                if (mCursor != null) {
                    while (mCursor.moveToNext()) {
                        TodoData data = new TodoData();
                        data.setRowid(mCursor.getInt(0));
                        data.setTitle(mCursor.getString(1));
                        data.setContent(mCursor.getString(2));
                        data.setPriority(mCursor.getFloat(3));
                        data.setStatus(mCursor.getInt(4));
                        // 契約期日/実行期日の取得とDateオブジェクトへの変換
                        if (mCursor.getLong(5) != 0) {
                            // A stored 0 means no date, so the date stays unset and the display
                            // checks below skip it.
                            data.setContractDate(new Date(mCursor.getLong(5)));
                        }
                        if (mCursor.getLong(6) != 0) {
                            data.setExecutionDate(new Date(mCursor.getLong(6)));
                        }
                        data.setGroupId(mCursor.getInt(7));
                        // Column 8 is parsed as a long only when it is not null; non-numeric text
                        // would throw out of the task before the callback.
                        if (mCursor.getString(8) != null) {
                            data.setLatest_sync_point(Long
                                .parseLong(mCursor.getString(8)));
                        }
                        data.setSync_id(mCursor.getString(9));
                        data.setList_id(mCursor.getString(10));
                        data.setIsSyncCompleted(mCursor.getInt(mCursor
                            .getColumnIndex("sync_completed")));
                        data.setDeleted(mCursor.getInt(mCursor
                            .getColumnIndex("deleted")));
                        data.setAlarmTime(mCursor.getString(mCursor
                            .getColumnIndex("alarm_time")));
                        mMemoList.add(data);
                    }
                    mCursor.close();
                }

                // Both display switches default to true when the preference was never saved.
                final SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
                // Only the raw offset is taken here; the DST part is read per date in the loop.
                final int rawOffset = TimeZone.getDefault().getRawOffset();

                Calendar judgTime = Calendar.getInstance();
                LogWriter.d("ReadContentData", "todo show="
                    + "execute=" + pref.getBoolean("show_execute", true)
                    + " show_term=" + pref.getBoolean("show_term", true));
                for (TodoData data : mMemoList) {
                    // Todo実行期日表示
                    if (pref.getBoolean("show_execute", true)
                        && data.getExecutionDate() != null) {

                        // The to-do instant is shifted like event times: raw offset added, then
                        // the DST offset the default-zone calendar reports at the shifted time,
                        // then the calendar is marked UTC so its fields show local wall-clock
                        // values.
                        judgTime.setTimeInMillis(data.getExecutionDate()
                            .getTime() + rawOffset);
                        judgTime.setTimeInMillis(judgTime.getTimeInMillis()
                            + judgTime.get(Calendar.DST_OFFSET));
                        judgTime.setTimeZone(UTC_TIMEZONE);

                        LogWriter.d("ReadContentData", "judgTime start="
                            + new Date(startTime.getTimeInMillis()).toGMTString()
                            + " judg="
                            + new Date(judgTime.getTimeInMillis()).toGMTString()
                            + " judg2=" + judgTime.getTime().toGMTString());

                        // The window test is half-open: a date equal to startTime is shown, one
                        // equal to endTime is not.
                        if (judgTime.getTimeInMillis() >= startTime
                            .getTimeInMillis()
                            && judgTime.getTimeInMillis() < endTime
                                .getTimeInMillis()) {
                            LogWriter.d(TAG, "getExecutionDate----------->"+ judgTime.getTime().toLocaleString());
                            final CalendarData calData = new CalendarData(Integer
                                .toString(data.getRowid()), data.getTitle(),
                                judgTime, judgTime, null, null);
                            calData.setRepeat(false);
                            calData.setAllDay(1);
                            calData.setContent(data.getContent());
                            calData.setTodoUri("content://"
                                + EleNotePackageUtil.getClassPackage()
                                + ".contents/todo/" + data.getRowid());
                            calData.setCompleted(data.getStatus() == 1);
                            calData.setColor(Color.BLACK);
                            calcCalendarData(calData);
                        }
                    }

                  // A fresh default-zone calendar is needed here, since the previous one was
                  // switched to UTC and was handed to a CalendarData.
                  judgTime = Calendar.getInstance();
                    // Todo期限表示
                    if (pref.getBoolean("show_term", true)
                        && data.getContractDate() != null) {

                        judgTime.setTimeInMillis(data.getContractDate()
                            .getTime() + rawOffset);
                        judgTime.setTimeInMillis(judgTime.getTimeInMillis()
                            + judgTime.get(Calendar.DST_OFFSET));
                        judgTime.setTimeZone(UTC_TIMEZONE);

                        if (judgTime.getTimeInMillis() >= startTime
                            .getTimeInMillis()
                            && judgTime.getTimeInMillis() < endTime
                                .getTimeInMillis()) {

                            LogWriter.d(TAG, "getContractDate----------->"+ judgTime.getTime().toLocaleString());
                            CalendarData calData = new CalendarData(Integer
                                .toString(data.getRowid()), data.getTitle(),
                                judgTime, judgTime, null, null);
                            calData.setRepeat(false);
                            calData.setAllDay(1);
                            calData.setContent(data.getContent());
                            calData.setCompleted(data.getStatus() == 1);
                            calData.setTodoUri("content://"
                                + EleNotePackageUtil.getClassPackage()
                                + ".contents/todo/" + data.getRowid());
                            calData.setColor(Color.RED);
                            calcCalendarData(calData);
                        }
                    }

                }
                // After all rows are placed the task pauses 10 ms and then reports completion with
                // 0.
                try {
                    Thread.sleep(10);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }

                mReadContentListener.stopThreadCallback(0);

            }
        });
    }

    /**
     * Queues the same placement as readTodoData() for the single row whose rowid equals id;
     * nothing is queued while to-dos are hidden.
     */
    public final void readTodoData(final int id){
        if(! mIsTodoVisible){
            return;
        }
        exec.execute(new Runnable(){
            @Override
            public void run() {
                // For id 7 the selection is "rowid = 7", with no deleted filter, so a deleted row
                // is also read.
                String where ="rowid = " + id;
                Uri mUri = Uri.parse("content://"
                        + EleNotePackageUtil.getClassPackage()
                        + ".contents/todo/");
                // カーソル取得
                final Cursor mCursor = cr.query(mUri, null,
                    where, null, null);

                // Without a matching row, data keeps its initial values and the callback still
                // fires.
                TodoData data = new TodoData();
                if (mCursor.moveToNext()) {
                    data.setRowid(mCursor.getInt(0));
                    data.setTitle(mCursor.getString(1));
                    data.setContent(mCursor.getString(2));
                    data.setPriority(mCursor.getFloat(3));
                    data.setStatus(mCursor.getInt(4));
                    // 契約期日/実行期日の取得とDateオブジェクトへの変換
                    if (mCursor.getLong(5) != 0) {
                        data.setContractDate(new Date(mCursor.getLong(5)));
                    }
                    if (mCursor.getLong(6) != 0) {
                        data.setExecutionDate(new Date(mCursor.getLong(6)));
                    }
                    data.setGroupId(mCursor.getInt(7));
                    if (mCursor.getString(8) != null) {
                        data.setLatest_sync_point(Long
                            .parseLong(mCursor.getString(8)));
                    }
                    data.setSync_id(mCursor.getString(9));
                    data.setList_id(mCursor.getString(10));
                    data.setIsSyncCompleted(mCursor.getInt(mCursor
                        .getColumnIndex("sync_completed")));
                    data.setDeleted(mCursor.getInt(mCursor
                        .getColumnIndex("deleted")));
                    data.setAlarmTime(mCursor.getString(mCursor
                        .getColumnIndex("alarm_time")));

                    mCursor.close();
                }
                mCursor.close();

                // From here the code mirrors readTodoData(): same preferences, same wall-clock
                // shift and the same colors for execution date and deadline.
                final SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
                final int rawOffset = TimeZone.getDefault().getRawOffset();

                Calendar judgTime = Calendar.getInstance();
                if(data!=null){
                // Todo実行期日表示
                    if (pref.getBoolean("show_execute", true)
                        && data.getExecutionDate() != null) {

                        judgTime.setTimeInMillis(data.getExecutionDate()
                            .getTime() + rawOffset);
                        judgTime.setTimeInMillis(judgTime.getTimeInMillis()
                            + judgTime.get(Calendar.DST_OFFSET));
                        judgTime.setTimeZone(UTC_TIMEZONE);

                        LogWriter.d("ReadContentData", "judgTime start="
                            + new Date(startTime.getTimeInMillis()).toGMTString()
                            + " judg="
                            + new Date(judgTime.getTimeInMillis()).toGMTString()
                            + " judg2=" + judgTime.getTime().toGMTString());

                        if (judgTime.getTimeInMillis() >= startTime
                            .getTimeInMillis()
                            && judgTime.getTimeInMillis() < endTime
                                .getTimeInMillis()) {
                            LogWriter.d(TAG, "getExecutionDate----------->"+ judgTime.getTime().toLocaleString());
                            final CalendarData calData = new CalendarData(Integer
                                .toString(data.getRowid()), data.getTitle(),
                                judgTime, judgTime, null, null);
                            calData.setRepeat(false);
                            calData.setAllDay(1);
                            calData.setContent(data.getContent());
                            calData.setTodoUri("content://"
                                + EleNotePackageUtil.getClassPackage()
                                + ".contents/todo/" + data.getRowid());
                            calData.setCompleted(data.getStatus() == 1);
                            calData.setColor(Color.BLACK);
                            calcCalendarData(calData);
                        }
                    }

                  judgTime = Calendar.getInstance();
                    // Todo期限表示
                    if (pref.getBoolean("show_term", true)
                        && data.getContractDate() != null) {

                        judgTime.setTimeInMillis(data.getContractDate()
                            .getTime() + rawOffset);
                        judgTime.setTimeInMillis(judgTime.getTimeInMillis()
                            + judgTime.get(Calendar.DST_OFFSET));
                        judgTime.setTimeZone(UTC_TIMEZONE);

                        if (judgTime.getTimeInMillis() >= startTime
                            .getTimeInMillis()
                            && judgTime.getTimeInMillis() < endTime
                                .getTimeInMillis()) {
                            LogWriter.d(TAG, "getContractDate----------->"+ judgTime.getTime().toLocaleString());
                            CalendarData calData = new CalendarData(Integer
                                .toString(data.getRowid()), data.getTitle(),
                                judgTime, judgTime, null, null);
                            calData.setRepeat(false);
                            calData.setAllDay(1);
                            calData.setContent(data.getContent());
                            calData.setCompleted(data.getStatus() == 1);
                            calData.setTodoUri("content://"
                                + EleNotePackageUtil.getClassPackage()
                                + ".contents/todo/" + data.getRowid());
                            calData.setColor(Color.RED);
                            calcCalendarData(calData);
                        }
                    }

                }
                try {
                    Thread.sleep(10);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }

                // Completion is reported with 0, as for the other executor tasks.
                mReadContentListener.stopThreadCallback(0);

            }
        });
    }
    
    /**
     * Set only by the constructor; when true, both event queries add "deleted = 0".
     */
    private boolean bICS=false;
    /**
     * Read repeat data.
     * 繰り返しデータをプロバイダーから読み出す。
     */
    private final void readRepeatData() {
        
        // where条件の作成
        String alCal="";
        // With no selected calendars no recurring events are read at all.
        if (mCalendarGroups == null || mCalendarGroups.size() == 0) {
            return;
        }
        // Groups [3, 4] give "calendar_id=3 OR calendar_id=4"; the separator is added only between
        // entries.
        int i = 0;
        for (Integer groupId : mCalendarGroups) {
        	alCal += "calendar_id="+groupId;
        	i++;
        	if(i!=mCalendarGroups.size())alCal += " OR ";
        }
        newReadRepeatData(alCal);
        
    }
    
    
    
    /**
     * Read normal data.
     */
    private final void readNormalData() {
        // ここで、カレンダーデータを読み出す。
        String alCal="";
        // With null groups neither events nor to-dos are read; with an empty list the events are
        // skipped but the to-do dates are still read.
        if (mCalendarGroups != null ){
            if(mCalendarGroups.size() != 0){
                int i = 0;
                for (Integer groupId : mCalendarGroups) {
                    alCal += "calendar_id="+groupId;
                    i++;
                    if(i!=mCalendarGroups.size())alCal += " OR ";
                }
                newReadNormalData(alCal);
              
            }
            readExecuteData();
            readTermData();
        }
    }

    /**
     * Read execute data.
     * TODOのデータを取得する\n
     * 実行期日はstartTime~endTime
     * なお、リピートについては実装しない。\n
     * 
     */
    public void readExecuteData(){
        // Runs on the caller's thread and needs start() to have set the window; it returns at once
        // when to-dos are hidden or the execution-date display is off.
        if(! mIsTodoVisible){
            return;
        }
        final SharedPreferences mPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        
        if(!mPref.getBoolean("show_execute", true)) return;
        
        List<TodoData> mMemoList = new ArrayList<TodoData>();
        
        // The bounds turn the window's wall-clock values back into real instants by subtracting
        // the raw offset and the DST offset at each window edge, reversing the shift applied when
        // the rows are placed; at +9 hours with no DST, a window start of 00:00 wall-clock becomes
        // 15:00 UTC of the previous day.
        String where;
        where = "deleted == 0";

        where += " AND execution_date >= "
            + (startTime.getTimeInMillis() - TimeZone.getDefault().getRawOffset() - dummyStartTime.get(Calendar.DST_OFFSET));

        where += " AND execution_date < "
            + (endTime.getTimeInMillis() - dummyEndTime.get(Calendar.DST_OFFSET) - TimeZone.getDefault().getRawOffset());

        // Same to-do table as readTodoData, but filtered in the query, so no window test is needed
        // afterwards.
        Uri mUri = Uri.parse("content://" + EleNotePackageUtil.getClassPackage()
            + ".contents/todo/");
        // カーソル取得
        Cursor mCursor = cr.query(mUri, null,
            where, null, null);
        
        TodoData data;
        LogWriter.d("ReadContentData", "ReadExecuteData where="+where+" cursor count="+mCursor.getCount());
        // Columns are mapped exactly as in readTodoData.
        while(mCursor.moveToNext()){
            data = new TodoData();
            data.setRowid(mCursor.getInt(0));
            data.setTitle(mCursor.getString(1));
            data.setContent(mCursor.getString(2));
            data.setPriority(mCursor.getFloat(3));
            data.setStatus(mCursor.getInt(4));
            // 契約期日/実行期日の取得とDateオブジェクトへの変換
            if (mCursor.getLong(5) != 0) {
                data.setContractDate(new Date(mCursor.getLong(5)));
            }
            if (mCursor.getLong(6) != 0) {
                data.setExecutionDate(new Date(mCursor.getLong(6)));
            }
            data.setGroupId(mCursor.getInt(7));
            if (mCursor.getString(8) != null) {
                data.setLatest_sync_point(Long
                    .parseLong(mCursor.getString(8)));
            }
            data.setSync_id(mCursor.getString(9));
            data.setList_id(mCursor.getString(10));
            data.setIsSyncCompleted(mCursor.getInt(mCursor
                .getColumnIndex("sync_completed")));
            data.setDeleted(mCursor.getInt(mCursor
                .getColumnIndex("deleted")));
            data.setAlarmTime(mCursor.getString(mCursor
                .getColumnIndex("alarm_time")));
            mMemoList.add(data);
        }
        
        mCursor.close();
        
        // Every selected row is placed; its execution date is shifted back to wall-clock form
        // before the CalendarData is built.
        for(int i = 0;i<mMemoList.size();i++){
  
            TodoData readData = mMemoList.get(i);
            Calendar judgTime=Calendar.getInstance();
            
            // Raw offset first, then the DST offset the default-zone calendar reports at that
            // time, then the zone is set to UTC, so the fields read as local wall-clock values.
            judgTime.setTimeInMillis(readData.getExecutionDate().getTime() + TimeZone.getDefault().getRawOffset());
            judgTime.setTimeInMillis(judgTime.getTimeInMillis() + judgTime.get(Calendar.DST_OFFSET));
            judgTime.setTimeZone(UTC_TIMEZONE);
            //計算
            CalendarData calData = new CalendarData(Integer.toString(readData.getRowid()), readData.getTitle(), judgTime, judgTime, null
                    ,null);
            calData.setRepeat(false);
            calData.setAllDay(1);
            
            calData.setContent(readData.getContent());
            
            //color
            calData.setTodoUri("content://" + EleNotePackageUtil.getClassPackage() + ".contents/todo/" + readData.getRowid());
            calData.setColor(Color.BLACK);
            // completed
            calData.setCompleted((readData.getStatus() == 1));
            // Placed as a one-day black all-day item, completed when status is 1.
            calcCalendarData(calData);
            
        }
    }

    /**
     * Read term data.
     * TODOのデータを取得する\n
     * 期限はstartTime~endTime
     * なお、リピートについては実装しない。\n
     * 
     */
    public void readTermData(){
        // Same flow as readExecuteData but on the contract date, placed in red; it needs start()
        // first and does nothing when to-dos are hidden.
        if(! mIsTodoVisible){
            return;
        }
        final SharedPreferences mPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        
        List<TodoData> todoDataList = new ArrayList<TodoData>();
        String where;
        
        // The query, parsing and placement below happen only when the deadline display is on.
        if(mPref.getBoolean("show_term", true)){
            
            where = "deleted == 0";

            where += " AND contract_date >= "
                    + (startTime.getTimeInMillis() - TimeZone.getDefault().getRawOffset()- dummyStartTime.get(Calendar.DST_OFFSET));

            where += " AND contract_date < "
                    + (endTime.getTimeInMillis() - dummyEndTime.get(Calendar.DST_OFFSET) - TimeZone.getDefault().getRawOffset());

            Uri mUri = Uri.parse("content://" + EleNotePackageUtil.getClassPackage()
                    + ".contents/todo/");
            // カーソル取得
            Cursor mCursor = cr.query(mUri, null,
                where, null, null);
            
            TodoData data;
            
            LogWriter.d("ReadContentData", "todo readTermData where="+where+" cursor count="+mCursor.getCount());
            
            // Columns are mapped exactly as in readTodoData.
            while(mCursor.moveToNext()){
                data = new TodoData();
                data.setRowid(mCursor.getInt(0));
                data.setTitle(mCursor.getString(1));
                data.setContent(mCursor.getString(2));
                data.setPriority(mCursor.getFloat(3));
                data.setStatus(mCursor.getInt(4));
                // 契約期日/実行期日の取得とDateオブジェクトへの変換
                if (mCursor.getLong(5) != 0) {
                    data.setContractDate(new Date(mCursor.getLong(5)));
                }
                if (mCursor.getLong(6) != 0) {
                    data.setExecutionDate(new Date(mCursor.getLong(6)));
                }
                data.setGroupId(mCursor.getInt(7));
                if (mCursor.getString(8) != null) {
                    data.setLatest_sync_point(Long
                        .parseLong(mCursor.getString(8)));
                }
                data.setSync_id(mCursor.getString(9));
                data.setList_id(mCursor.getString(10));
                data.setIsSyncCompleted(mCursor.getInt(mCursor
                    .getColumnIndex("sync_completed")));
                data.setDeleted(mCursor.getInt(mCursor
                    .getColumnIndex("deleted")));
                data.setAlarmTime(mCursor.getString(mCursor
                    .getColumnIndex("alarm_time")));
                todoDataList.add(data);
            }
            
            mCursor.close();
            
            for(int i=0;i<todoDataList.size();i++){
                data = new TodoData();
                
                TodoData readData = todoDataList.get(i);
                Calendar judgTime=Calendar.getInstance();
                // The deadline is shifted to wall-clock form the same way as the execution date.
                judgTime.setTimeInMillis(readData.getContractDate().getTime() + TimeZone.getDefault().getRawOffset());
                judgTime.setTimeInMillis(judgTime.getTimeInMillis() + judgTime.get(Calendar.DST_OFFSET));
                judgTime.setTimeZone(UTC_TIMEZONE);
                //計算
                CalendarData calData = new CalendarData(Integer.toString(readData.getRowid()), readData.getTitle(), judgTime, judgTime, null
                        ,null);
                calData.setRepeat(false);
                calData.setAllDay(1);
                calData.setContent(readData.getContent());
                //color
                calData.setTodoUri("content://" + EleNotePackageUtil.getClassPackage() + ".contents/todo/" + readData.getRowid());
                calData.setColor(Color.RED);
                // completed
                calData.setCompleted((readData.getStatus() == 1));
                // Placed as a one-day red all-day item, completed when status is 1.
                calcCalendarData(calData);
                
            }
            
        }
    }
    

    /**
     * 繰り返しデータを取得する。
     * 
     * 引数の条件で、データを取得
     * @param clwhere String
     *            グループ条件
     */
    private void newReadRepeatData(final String clwhere) {
     
        // Builds a selection such as "deleted = 0 and rrule is not null and (lastDate is null OR
        // lastDate>=S) and eventStatus<>2 and dtstart<E and (calendar_id=1)", where S and E are
        // the window edges turned back into real instants.
        final StringBuilder  where = new StringBuilder ();
        final StringBuilder sb ;
        final TimeZone mTimeZone;
        
        sb = new StringBuilder();
        // The current default zone supplies the raw offset subtracted from both window edges.
        mTimeZone = Calendar.getInstance().getTimeZone();
        LogWriter.d("ReadContentData", "lastDate>=" + new Date((startTime.getTimeInMillis() -  mTimeZone.getRawOffset() - dummyStartTime.get(Calendar.DST_OFFSET))).toLocaleString());
        if(bICS){
        	sb.append("deleted = 0 and ");
        }
        // Rows with no lastDate are always selected here; later occurrences are filtered by the
        // until test in parseCursorToCalendarData and by calcCalendarData.
        sb.append("rrule is not null and (lastDate is null OR lastDate>=");
        sb.append(startTime.getTimeInMillis() - mTimeZone.getRawOffset() - dummyStartTime.get(Calendar.DST_OFFSET));
        sb.append(") and eventStatus<>2");
        sb.append(" and dtstart<");
        // Series starting at or after the window end are excluded, with the same raw and DST
        // correction as the lower bound.
        sb.append(endTime.getTimeInMillis() - mTimeZone.getRawOffset() - dummyEndTime.get(Calendar.DST_OFFSET));
        sb.append(" and (" + clwhere);
        sb.append(")");
        where.append(sb.toString());
        
        // 再取得
        Cursor calCursor = cr.query(calUri,columnNameManager.getEventTable().COLUMNS,where.toString(),null,
                "allDay desc,dtstart asc ,duration asc");
        
        // A null cursor leaves nothing read and nothing placed.
        if(calCursor!=null){
        	parseCursorToCalendarData(calCursor);
            calCursor.close();
        }
        
    }

    /**
     * 繰り返しを除くデータを取得する。
     * @param where グループ条件
     */
    private void newReadNormalData(final String where) {
        
        // Selects rows with no rrule that overlap the window, inclusive at both edges: dtstart<=E
        // and dtend>=S, with S and E turned back into real instants; parseCursorToCalendarData
        // then applies its own edge rules.
        TimeZone mTimeZone;
        StringBuilder sb = new StringBuilder();
        mTimeZone = Calendar.getInstance().getTimeZone();
        
        if(bICS){
        	sb.append("deleted = 0 and ");
        }
        sb.append("rrule is null and eventStatus<>2 and dtstart<=");
        sb.append(endTime.getTimeInMillis() - mTimeZone.getRawOffset() - dummyEndTime.get(Calendar.DST_OFFSET));
        sb.append(" and dtend>=");
        sb.append(startTime.getTimeInMillis() - mTimeZone.getRawOffset() - dummyStartTime.get(Calendar.DST_OFFSET));
        
        sb.append(" and (" + where);
        sb.append(")");
        // Unlike the recurring query, the order has no duration key: all-day rows first, then by
        // start.
        Cursor calCursor = cr.query(calUri,columnNameManager.getEventTable().COLUMNS,sb.toString(),null,
                "allDay desc,dtstart asc ");
        
        if(calCursor!=null){
            parseCursorToCalendarData(calCursor);
            
            calCursor.close();
        }
    }

    /**
     * Chk Rrule data.
     * 繰り返しデータを解析する。
     * @param calData the CALDATA
     */
    private final void chkRrule(CalendarData calData) {
        // SQLからRRULEを取得
        final String rroleget = calData.getRrule();
        // A null rule leaves calData unchanged, including its frequency. The frequency is taken as
        // the text after the first "=" of the first ';' part, so "FREQ=WEEKLY;BYDAY=MO" gives
        // "WEEKLY"; the rule must therefore begin with FREQ.
        if (rroleget != null) {
            final String[] rrole = rroleget.split(";");
            final String type = rrole[0].substring(rrole[0].indexOf("=") + 1);

            // UNTIL解析
            if (rroleget.indexOf("UNTIL=") != -1) {
                // The UNTIL value runs up to the next ';' or the end of the rule and is handed to
                // Time.parse, which throws on a value it cannot read.
                String strCounts;
                String strcount = rroleget
                        .substring(rroleget.indexOf("UNTIL=") + 6);

                if (strcount.indexOf(';') != -1) {
                    strCounts = strcount.substring(0, strcount.indexOf(';'));
                } else {
                    strCounts = strcount;
                }
                final Time timeLogAlert = new Time();
                // 時間設定
                timeLogAlert.parse(strCounts);
                calData.setUntil(timeLogAlert);
            }
            // INTERVAL解析
            if (rroleget.indexOf("INTERVAL=") != -1) {
                String strCounts;
                String strcount = rroleget.substring(rroleget
                        .indexOf("INTERVAL=") + 9);
                if (strcount.indexOf(';') != -1) {
                    strCounts = strcount.substring(0, strcount.indexOf(';'));
                } else {
                    strCounts = strcount;
                }
                // Empty or non-numeric INTERVAL text gives 0, which the getNext* methods treat as
                // an interval of 1.
                int count = 0;
                if (!strCounts.equals("")) {
                    if (TextUtils.isDigitsOnly(strCounts)) {
                        count = Integer.parseInt(strCounts);
                    }
                }
                calData.setInterval(count);
            }
            // COUNT解析
            if (rroleget.indexOf("COUNT=") != -1) {
                
                String strCounts;
                String strcount = rroleget.substring(rroleget
                        .indexOf("COUNT=") + 6);
                if (strcount.indexOf(';') != -1) {
                    strCounts = strcount.substring(0, strcount.indexOf(';'));
                } else {
                    strCounts = strcount;
                }
                // COUNT is stored only when it is all digits; otherwise the repeat count keeps its
                // prior value.
                if (!strCounts.equals("")) {
                    if (TextUtils.isDigitsOnly(strCounts)) {
                        int count = Integer.parseInt(strCounts);
                        calData.setRepeatCount(count);
                    }
                }
            }

            // The start as the getNext* steps see it, with the offset removed.
            final Calendar stepStart = (Calendar) calData.getStartTime().clone();
            stepStart.setTimeInMillis(stepStart.getTimeInMillis() - PlanBarSet.getOffset(calData, stepStart));

            // MONDAY VALUE
            if (type.equals("WEEKLY")) {
                // For a WEEKLY rule with no BYDAY, the weekday of the start is used.
                String strcount = "";
                // For "BYDAY=MO,WE" the text "MO,WE" matches indices 1 and 3, so 2 and 4 are
                // added; index plus one equals Calendar's numbering, where Sunday is 1.
                if (rroleget.indexOf("BYDAY=") != -1) {
                    strcount = rroleget.substring(rroleget
                            .indexOf("BYDAY=") + 6);
                } else {
                    // Here strcount stays empty, so the loop below adds nothing more and the list
                    // holds only the start's weekday.
                    calData.getByDay().add(stepStart.get(Calendar.DAY_OF_WEEK));
                }
                if (strcount.indexOf(';') != -1) {
                    strcount = strcount.substring(0, strcount.indexOf(';'));
                }
                for (int i = 0; i < byDayWeeks.length; i++) {
                    if (strcount.indexOf(byDayWeeks[i]) != -1) {
                        calData.getByDay().add(i + 1);
                    }
                }

                // Sunday is 1, the lowest value, so no difference goes negative and the list ends
                // up ascending from 1 to 7; getNextWeeklyData walks the list in this order and
                // wraps to the first entry.
                Collections.sort(calData.getByDay(), new Comparator<Integer>() {
                    public int compare(Integer object1, Integer object2) {
                        int dif1 = object1 - Calendar.SUNDAY;
                        if (dif1 < 0) {
                            dif1 += 7;
                        }
                        int dif2 = object2 - Calendar.SUNDAY;
                        if (dif2 < 0) {
                            dif2 += 7;
                        }
                        return dif1 - dif2;
                    }
                });
            }

            // BYMONTHDAY VALUE
            if (type.equals("MONTHLY")) {
                // byMonthDay
                if (rroleget.indexOf("BYDAY=") != -1) {

                    // For "BYDAY=2TU" the first match in Sunday-first order is "TU", so byMonthDay
                    // becomes 3 and the prefix "2" sets weekOfMonth to 2; a prefix such as "-1" is
                    // not all digits, so weekOfMonth is left as it was.
                    String strcount = rroleget.substring(rroleget
                            .indexOf("BYDAY=") + 6);

                    if (strcount.indexOf(';') != -1) {
                        strcount = strcount.substring(0, strcount.indexOf(';'));
                    }

                    for (int i = 0; i < byDayWeeks.length; i++) {
                        if (strcount.indexOf(byDayWeeks[i]) != -1) {
                            // In this branch byMonthDay holds a weekday number, not a day of the
                            // month; getNextMonthlyData reads it that way.
                            calData.setByMonthDay(i + 1);
                            String tempStr = strcount.substring(0,
                                    strcount.indexOf(byDayWeeks[i]));
                            if (!tempStr.equals("")) {
                                if (TextUtils.isDigitsOnly(tempStr)) {
                                    int weeks = Integer.parseInt(tempStr);
                                    calData.setWeekOfMonth(weeks);
                                }
                            }
                            break;
                        }
                    }
                } else if (rroleget.indexOf("BYMONTHDAY=") != -1) {
                    // The offset is the length of "BYMONTHDAY=", so the value text starts right
                    // after the key.
                    String strcount = rroleget.substring(rroleget
                            .indexOf("BYMONTHDAY=") + "BYMONTHDAY=".length());
                    if (strcount.indexOf(';') != -1) {
                        strcount = strcount.substring(0, strcount.indexOf(';'));
                    }
                    // Only the first day of a list is used; a non-numeric value throws
                    // NumberFormatException, which is not caught here.
                    calData.setByMonthDay(Integer.valueOf(strcount.split(",")[0]));
                } else {
                    // With neither BYDAY nor BYMONTHDAY, the day of the start is used.
                    calData.setByMonthDay(stepStart.get(Calendar.DAY_OF_MONTH));
                }
            }

            // FREQUENCY VALUE
            calData.setFreq(type);
        }
    }

    /**
     * カレンダーデータを設定します。\n
     * 表示期間内の位置をリスナーへ通知する。
     *
     * @param newCal the CALDATA
     * @return 常にfalse
     */
    public boolean calcCalendarData(CalendarData newCal) {
        // For a recurring item it skips to the first occurrence reaching the window and places
        // each occurrence until the window end, until or COUNT is reached; a one-off item is
        // placed once. Each placement is split at week boundaries and reported with
        // createCalPosition, and the item is appended to calList at the end. Any exception is
        // printed, and the item is then not appended.
        try {
            CalendarData calData = newCal;
            // startTime2 is the instant the next bar segment starts from; it moves forward as
            // segments are placed.
            long startTime2 = calData.getStartTime().getTimeInMillis();

            // 繰り返し系の処理
            if (calData.isRepeat()) {
                Calendar startDATE = Calendar.getInstance(UTC_TIMEZONE);
                startDATE.setTimeInMillis(startTime2);
                
                // A series starting at or after the window end is neither placed nor added to
                // calList.
                if (this.endTime.getTimeInMillis() <= startDATE.getTimeInMillis()) return false;

                // The offset from PlanBarSet is removed so the getNext* steps work on the same
                // base as chkRrule's stepStart, and it is added back whenever an occurrence is
                // compared with the window.
                long offset = PlanBarSet.getOffset(calData, startDATE);
                startDATE.setTimeInMillis(startDATE.getTimeInMillis() - offset);
                long duration = calData.getDuration() + PlanBarSet.getEndDateSummerTimeDif(calData, startDATE);
                // 表示開始日まで繰り返しを進める
                while (startDATE.getTimeInMillis() + duration + offset < this.startTime.getTimeInMillis()) {
                    long before = startDATE.getTimeInMillis();
                    getNextData(calData, startDATE);
                    // If a step leaves the time unchanged, as for a frequency that is none of
                    // DAILY, WEEKLY, MONTHLY or YEARLY, the series is dropped instead of looping
                    // forever.
                    if (startDATE.getTimeInMillis() == before) return false;
                    offset = PlanBarSet.getOffset(calData, startDATE);
                    duration = calData.getDuration() + PlanBarSet.getEndDateSummerTimeDif(calData, startDATE);
                }

                startDATE.setTimeInMillis(startDATE.getTimeInMillis() + offset);
                
                // An occurrence on an exception date is moved on one step; only year, month and
                // day are compared, so time of day is ignored. The list is in start order, so a
                // moved occurrence can still match a later entry in the same pass.
                List<CalendarData> deleteList = calData.getDeleteDay();
                for (CalendarData deleteData:deleteList) {
                    if (startDATE.getTime().getYear() == deleteData.getStartTime()
                            .getTime().getYear()
                            && startDATE.get(Calendar.MONTH) == deleteData.getStartTime()
                                    .get(Calendar.MONTH)
                            && startDATE.get(Calendar.DAY_OF_MONTH) == deleteData
                                    .getStartTime().get(Calendar.DAY_OF_MONTH)) {
                        startDATE.setTimeInMillis(startDATE.getTimeInMillis() - offset);
                        getNextData(calData, startDATE);
                        offset = PlanBarSet.getOffset(calData, startDATE);
                        startDATE.setTimeInMillis(startDATE.getTimeInMillis() + offset);
                    }
                }
                
                // When the first occurrence in view already lies past until, the whole series is
                // dropped and not added to calList.
                if (calData.getUntil() != null
                        && calData.getUntil().toMillis(true) + TimeZone.getDefault().getRawOffset() < startDATE.getTimeInMillis()) return false;
                
                // Each pass places one occurrence, then steps to the next.
                while (startDATE.getTimeInMillis() < this.endTime
                        .getTimeInMillis()) {
                    startTime2 = startDATE.getTimeInMillis();
                    long duration1 = calData.getDuration() + PlanBarSet.getEndDateSummerTimeDif(calData, startDATE);
                    
                    // データ(初日)
                    int term = PlanBarSet.getDateDiff(startDATE, duration1);
                    int diff = PlanBarSet.getSimpleDateDiff(startTime, startDATE);
                    if (term == 0) {
                        term = 1;
                    }
                    // The window start is the grid's first cell, so diff modulo 7 is the column
                    // within a week row; diff 12 gives column 5 of the second row.
                    int first = diff % 7;
                    
                    // Days past the window end are cut off the bar.
                    if (startDATE.getTimeInMillis() + duration1 > this.endTime.getTimeInMillis()) {
                        term -= PlanBarSet.ChangeMillDay(startDATE.getTimeInMillis() + duration1
                                - endTime.getTimeInMillis());
                    }
                    
                    // An occurrence that began before the window loses its earlier days and starts
                    // at column 0 of the first row.
                    if (startDATE.getTimeInMillis() < startTime.getTimeInMillis()) {
                        term -= PlanBarSet.getSimpleDateDiff(startDATE, startTime);
                        startTime2 = startTime.getTimeInMillis();
                        first = 0;
                    }
                    
                    // maxTerm is how many cells remain in the current row.
                    int maxTerm = 7 - first;
                    
                    // 週をまたぐ場合は週ごとに分割
                    while (term > maxTerm) {
                        // A bar longer than its row is reported in pieces: an occurrence in column
                        // 5 lasting 3 days gives first 2 cells at column 5, then the remaining
                        // cell at column 0 of the next row after the loop.
                        Calendar startOfCal = Calendar.getInstance(UTC_TIMEZONE);
                        Calendar endOfCal = Calendar.getInstance(UTC_TIMEZONE);
                        startOfCal.setTimeInMillis(startTime2);
                        first = PlanBarSet.getSimpleDateDiff(startTime, startOfCal) % 7;
                        maxTerm = 7 - first;
                        endOfCal.setTimeInMillis(startTime2);
                        endOfCal.add(Calendar.DAY_OF_MONTH, maxTerm);

                        // A segment whose start lies past until ends the bar without reporting it.
                        if (calData.getUntil() != null
                                && calData.getUntil().toMillis(true) + TimeZone.getDefault().getRawOffset() < startTime2) {
                            term = 0;
                            break;
                        }
                        mReadContentListener.createCalPosition(calData, startOfCal, startDATE, maxTerm);
                        // After each report the item is cloned, so every segment passed to the
                        // listener is its own object.
                        calData = calData.clone();
                        startTime2 = endOfCal.getTimeInMillis();
                        term -= maxTerm;
                        
                        // Once fewer than 7 days remain, the rest is reported after the loop in a
                        // single call.
                        if (7 > term) {
                            break;
                        }
                    }
                    
                    Calendar nowCal = Calendar.getInstance(UTC_TIMEZONE);
                    nowCal.setTimeInMillis(startTime2);
                    // カラムの状態(X軸のポジション設定
                    if (term > 0) {
                        // Reports the last, or only, segment of this occurrence.
                        mReadContentListener.createCalPosition(calData, nowCal, startDATE, term);
                    }

                    calData = calData.clone();

                    // A repeat count of -1 skips this test; otherwise the steps counted by the
                    // getNext* methods, including the skip steps above, are compared with the
                    // COUNT value.
                    if (calData.getRepeatCount() != -1
                            && calData.getNowRepeatCount() >= calData.getRepeatCount()) {
                        LogWriter.d("ReadContentData", "repeatcount break");
                        break;
                    }
                    // The next occurrence is computed from the offset-free time; a step that
                    // changes nothing ends the loop.
                    long befStartTime = startDATE.getTimeInMillis();
                    startDATE = Calendar.getInstance(UTC_TIMEZONE);
                    startDATE.setTimeInMillis(befStartTime - offset);
                    getNextData(calData, startDATE);
                    if (startDATE.getTimeInMillis() == befStartTime - offset) break;
                    
                    offset = PlanBarSet.getOffset(calData, startDATE);
                    startDATE.setTimeInMillis(startDATE.getTimeInMillis() + offset);
                    
                    // The same exception-date skip as before the loop, applied to each new
                    // occurrence.
                    for (CalendarData deleteData : calData.getDeleteDay()) {
                        if (startDATE.getTime().getYear() == deleteData.getStartTime()
                                .getTime().getYear()
                                && startDATE.get(Calendar.MONTH) == deleteData.getStartTime()
                                        .get(Calendar.MONTH)
                                && startDATE.get(Calendar.DAY_OF_MONTH) == deleteData
                                        .getStartTime().get(Calendar.DAY_OF_MONTH)) {
                            startDATE.setTimeInMillis(startDATE.getTimeInMillis() - offset);
                            // 次の日付を取得
                            getNextData(calData, startDATE);
                            startDATE.setTimeInMillis(startDATE.getTimeInMillis() + offset);
                        }
                    }
                    //set Until
                    if (calData.getUntil() != null
                            && calData.getUntil().toMillis(true) + TimeZone.getDefault().getRawOffset() < startDATE.getTimeInMillis()) break;
                }

            } else {
                // 以降は、１回きりの設定
                int term = PlanBarSet.getDateDiff(calData.getStartTime(), calData.getEndTime());
                // A one-off item also covers at least one cell.
                if (term == 0) {
                    term = 1;
                }
                // Column of the start within its week row, counted from the window start.
                int first = PlanBarSet.getSimpleDateDiff(startTime, calData.getStartTime()) % 7;
                // An item ending at or after the window end loses the days beyond it.
                if (calData.getEndTime().getTimeInMillis() >= endTime.getTimeInMillis()) {
                    // 表示期間外の日数を除く
                    term -= PlanBarSet.getDateDiff(endTime, calData.getEndTime());
                }
                // An item that began before the window starts at column 0 and loses its earlier
                // days.
                if (calData.getStartTime().getTimeInMillis() < startTime.getTimeInMillis()) {
                    term -= PlanBarSet.getSimpleDateDiff(calData.getStartTime(), startTime);
                    first = 0;
                    startTime2 = startTime.getTimeInMillis();
                }
                
                int max = 7 - first;
                // Same row splitting as for recurring items; a segment that would start at or
                // after the window end stops placement.
                while (term > max) {
                    Calendar startOfCal = (Calendar) calData.getStartTime().clone();
                    Calendar endOfCal = (Calendar) calData.getEndTime().clone();
                    startOfCal.setTimeInMillis(startTime2);
                    first = PlanBarSet.getSimpleDateDiff(startTime, startOfCal) % 7;
                    max = 7 - first;
                    endOfCal.setTimeInMillis(startTime2);
                    endOfCal.add(Calendar.DAY_OF_MONTH, max);
                    if (startOfCal.getTimeInMillis() >= endTime.getTimeInMillis()) {
                        term = 0;
                        break;
                    }
                    mReadContentListener.createCalPosition(calData, startOfCal, calData.getStartTime(), max);
                    startTime2 = endOfCal.getTimeInMillis();
                    term -= max;
                    if (7 > term) {
                        break;
                    }
                }
                // Whatever remains after the split is reported from startTime2.
                if (term > 0) {
                    Calendar nowCal = Calendar.getInstance(UTC_TIMEZONE);
                    nowCal.setTimeInMillis(startTime2);
                    mReadContentListener.createCalPosition(calData, nowCal, calData.getStartTime(), term);
                }
            }
            // calList may be replaced by run() on another thread, so appends share that monitor;
            // for a recurring item this is the last clone made.
            synchronized (this) {
                calList.add(calData);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        // The return value is false on every path.
        return false;
    }
    public void getNextYearlyData(final CalendarData calData,final Calendar day) {
        
        // Advances a yearly occurrence by the interval, or by 1 year when it is 0, keeping the
        // start's month and day. With interval 1, a start on day 29 of a 29-day February lands in
        // a 28-day February, so the loop keeps adding years until February again has 29 days.
        calData.setNowRepeatCount(calData.getNowRepeatCount() + 1);
        
        if (calData.getInterval() != 0) {
            day.add(Calendar.YEAR, calData.getInterval());
        }else{
            day.add(Calendar.YEAR, 1);
        }
        // 同日が存在する月ならその日を設定する。
        if(day.getActualMaximum(Calendar.DAY_OF_MONTH) >= calData.getStartTime().get(Calendar.DAY_OF_MONTH)){
            day.set(Calendar.MONTH, calData.getStartTime().get(Calendar.MONTH));
            day.set(Calendar.DAY_OF_MONTH, calData.getStartTime().get(Calendar.DAY_OF_MONTH));
        } else {
            while(day.getActualMaximum(Calendar.DAY_OF_MONTH) < calData.getStartTime().get(Calendar.DAY_OF_MONTH)){
                if (calData.getInterval() != 0) {
                    day.add(Calendar.YEAR, calData.getInterval());
                }else{
                    day.add(Calendar.YEAR, 1);
                }
                day.set(Calendar.MONTH, calData.getStartTime().get(Calendar.MONTH));
                        }
            day.set(Calendar.DAY_OF_MONTH, calData.getStartTime().get(Calendar.DAY_OF_MONTH));
        }
                
        
        // Time Zero Clear
        if (calData.getAllDay() == 1){
            // All-day items have their time of day cleared after the step.
            PlanBarSet.doTimeZero(day);
        }
    }
    /**
     * 次の日付を取得します。
     *
     * @param calData the CALDATA
     * @param day the DAY
     */
    public final void getNextData(final CalendarData calData,
            final Calendar day) {
        // Dispatches on the frequency string; any other value leaves day unchanged, which
        // calcCalendarData treats as no further occurrence.
        if (calData.getFreq().equals("DAILY")) {
            getNextDailyData(calData, day);
        } else if (calData.getFreq().equals("WEEKLY")) {
            getNextWeeklyData(calData, day);
        } else if (calData.getFreq().equals("MONTHLY")) {

            getNextMonthlyData(calData, day);

        } else if (calData.getFreq().equals("YEARLY")) {
            getNextYearlyData(calData, day);
        }

    }

    /**
     * 日ベースの繰り返しデータを取得します。
     *
     * @param calData the CALDATA
     * @param nowCal the NOW cal
     */
    public final void getNextDailyData(final CalendarData calData,
            final Calendar nowCal) {

        // Each step counts toward COUNT; the time moves by interval days, or by one day when the
        // interval is 0, as a fixed number of milliseconds from PlanBarSet.ChangeDayMill.
        calData.setNowRepeatCount(calData.getNowRepeatCount() + 1);
        if (calData.getInterval() != 0) {
            int dateCounts = calData.getInterval();
            // 現在の状態の日数で対処
            nowCal.setTimeInMillis(nowCal.getTimeInMillis() + PlanBarSet
                    .ChangeDayMill(dateCounts));
        } else {
            nowCal.add(Calendar.MILLISECOND,
                    (int) PlanBarSet.ChangeDayMill(1));
        }
    }

    /**
     * 週繰り返しデータを取得します。
     *
     * @param calData the CALDATA
     * @param nowCal the NOW cal
     */
    public final void getNextWeeklyData(final CalendarData calData,
            final Calendar nowCal) {
        // befdate is the number of days to the next listed weekday.
        int befdate = 0;
        
        calData.setNowRepeatCount(calData.getNowRepeatCount() + 1);
        // The current weekday is looked up in the sorted byDay list to find which listed day this
        // occurrence is.
        final int befindex = nowCal.get(Calendar.DAY_OF_WEEK);
        final int nowWeek = calData.getByDay().indexOf(befindex);
        if (nowWeek != -1) {
            
            int nextWeekCount = 0;
            
            // After the last listed day the step wraps to the first one.
            if (nowWeek + 1 >= calData.getByDay().size()) {
                // 次の日付;
                nextWeekCount = 0;
            } else {
                nextWeekCount = nowWeek + 1;
            }

            // Only a wrap into a new week skips weeks: with byDay [2, 4] and interval 2, from
            // Wednesday dif1 3 >= dif2 1 adds 1 week, then befdate 2 + (7 - 4) = 5 lands on the
            // Monday two weeks on.
            if (calData.getInterval() != 0) {
                int dif1 = calData.getByDay().get(nowWeek) - Calendar.SUNDAY;
                if (dif1 < 0) {
                    dif1 += 7;
                }
                int dif2 = calData.getByDay().get(nextWeekCount) - Calendar.SUNDAY;
                if (dif2 < 0) {
                    dif2 += 7;
                }
                if (dif1 >= dif2) {
                    nowCal.add(Calendar.WEEK_OF_MONTH,(calData.getInterval() - 1));
                }
            }
            final int nextWeek = calData.getByDay().get(nextWeekCount);
            // With one listed day, both values are the same and befdate is 7, one week.
            if (nextWeek - calData.getByDay().get(nowWeek) > 0) {
                befdate = nextWeek - calData.getByDay().get(nowWeek);
            } else {
                befdate = nextWeek + (7 - calData.getByDay().get(nowWeek));
            }
            nowCal.add(Calendar.DAY_OF_MONTH, befdate);

        } else {
            // When the current day is not in the list, the nearest later listed weekday is taken:
            // on Thursday (5) with [2, 4], the gaps are 7 - 5 + 2 = 4 and 7 - 5 + 4 = 6, so the
            // step is 4 days, to Monday.
            int dummy = -1;
            // 次の入力データを取得
            for (int index : calData.getByDay()) {
                int count;
                if (befindex < index) {
                    count = index - befindex;
                } else {
                    count = 7 - befindex + index;
                }
                if (dummy != -1) {
                    if (dummy > count) {
                        dummy = count;
                    }
                } else {
                    dummy = count;
                }
            }
            if (dummy == 0) {
                dummy = 7;
            }
            nowCal.add(Calendar.DAY_OF_MONTH, dummy);
        }
        // Time Zero Clear
        if (calData.getAllDay() == 1) {
            // All-day items have their time of day cleared after the step.
            PlanBarSet.doTimeZero(nowCal);
        }
    }

    /**
     * 月繰り返しデータを取得します。
     *
     * @param calData the CALDATA
     * @param nowCal the NOW cal
     */
    public final void getNextMonthlyData(final CalendarData calData,
            final Calendar nowCal) {
             // Week rows start on Sunday, so the WEEK_OF_MONTH values set below match Sunday-first
             // rows.
             nowCal.setFirstDayOfWeek(Calendar.SUNDAY);
        
        // Each call counts one step toward COUNT.
        calData.setNowRepeatCount(calData.getNowRepeatCount() + 1);

        // The day-of-month path is taken when the rule names BYMONTHDAY or has no BYDAY; otherwise
        // byMonthDay holds a weekday.
        if(calData.getRrule().indexOf("BYMONTHDAY=") != -1 || calData.getRrule().indexOf("BYDAY=") == -1){
            // 一致しない場合は加算
            if(calData.getByMonthDay() <= nowCal.get(Calendar.DAY_OF_MONTH)){
                
                // Setting the 1st before adding months keeps a late day from being clamped by the
                // shorter month; the target day is set afterwards.
                nowCal.set(Calendar.DAY_OF_MONTH, 1);
                
                int monthCount=1;
                
                if(calData.getInterval()==0){
                    monthCount=1;
                }else{
                    monthCount=calData.getInterval();
                }
                
                nowCal.add(Calendar.MONTH, monthCount);

                
            }
            // 同日が存在する月ならその日を設定する。
            
            if(nowCal.getActualMaximum(Calendar.DAY_OF_MONTH) >= calData.getByMonthDay()){
                nowCal.set(Calendar.DAY_OF_MONTH, calData.getByMonthDay());
            } else {

                int monthCount=1;
                if(calData.getInterval()==0){
                    monthCount=1;
                }else{
                    monthCount=calData.getInterval();
                }
                
                while(nowCal.getActualMaximum(Calendar.DAY_OF_MONTH) < calData.getByMonthDay()){
                    nowCal.add(Calendar.MONTH, monthCount);
                }
                nowCal.set(Calendar.DAY_OF_MONTH, calData.getByMonthDay());
            }
            
        }
        else {
            // byMonthDay holds the weekday number from BYDAY, and weekOfMonth the ordinal before
            // it.
            final int byWeek = calData.getByMonthDay();

            final int weeks = calData.getWeekOfMonth();
            
            // A weekOfMonth of -1 picks that weekday in the last week row of the next month; when
            // that row has no such day within the month, the row before it is used.
            if (weeks == -1) {
                LogWriter.d("ReadContentData", "getNextMonthlyData step1="+(nowCal.getTime().toGMTString()));
                nowCal.add(Calendar.MONTH, 1);
                int nowMonth = nowCal.get(Calendar.MONTH);
                nowCal.set(Calendar.WEEK_OF_MONTH, nowCal
                        .getActualMaximum(Calendar.WEEK_OF_MONTH));
                LogWriter.d("ReadContentData", "getNextMonthlyData step2="+(nowCal.getTime().toGMTString()));
                nowCal.set(Calendar.DAY_OF_WEEK, byWeek);
                
                if(nowMonth != nowCal.get(Calendar.MONTH)){
                    nowCal.set(Calendar.MONTH,nowMonth);
                    nowCal.set(Calendar.WEEK_OF_MONTH, nowCal.getActualMaximum(Calendar.WEEK_OF_MONTH) - 1 );
                    nowCal.set(Calendar.DAY_OF_WEEK, byWeek);
                    LogWriter.d("ReadContentData", "getNextMonthlyData step3-1="+(nowCal.getTime().toGMTString()));
                }
                LogWriter.d("ReadContentData", "getNextMonthlyData step3-2="+(nowCal.getTime().toGMTString()));
            } else {
                // For the nth weekday, the month moves by the interval and the row is counted from
                // the 1st: if the 1st falls after the target weekday, the first row lacks it, so
                // row weeks + 1 is used. For 2TU in a month starting on Thursday (5 > 3) row 3 is
                // set, which holds the second Tuesday.
                int monthCount=1;
                if(calData.getInterval()==0){
                    monthCount=1;
                }else{
                    monthCount=calData.getInterval();
                }
                nowCal.add(Calendar.MONTH, monthCount);
                nowCal.set(Calendar.DAY_OF_MONTH,1);
                
                int GAP = 0;
                if(nowCal.get(Calendar.DAY_OF_WEEK)>byWeek){
                    GAP = -1;
                }
                
                nowCal.set(Calendar.WEEK_OF_MONTH, weeks - GAP);
                
                nowCal.set(Calendar.DAY_OF_WEEK, byWeek);

            }
        }
        
        
    }
    /**
     * Sets the disable events.
     *
     * @param calCursor the cal cursor
     * @param newCal the new cal
     */
    private void setDisableEvents(final Cursor calCursor,
            CalendarData newCal) {
        // Collects every other event row that shares this series' sync value as an exception date
        // in newCal's delete list, which calcCalendarData compares by year, month and day.
        final String syncId = calCursor.getString(10);
        // Rows come back in start order, which the exception skip in calcCalendarData relies on to
        // pass consecutive dates in one pass.
        Cursor deleteCursor = cr.query(calUri,
        		columnNameManager.getEventTable().COLUMNS,
                columnNameManager.getEventTable().COLUMN_NAME_SYNC_ID_STRING+ "=?",
                new String[] { String.valueOf(syncId) }, "dtstart asc");
        if (deleteCursor != null) {
            int deleteCursorSize = deleteCursor.getCount();
            LogWriter.d("ReadContentData", "disableEvents deleteCursorSize="+deleteCursorSize+
                    " title="+newCal.getTitle()+
                    " where="+columnNameManager.getEventTable().COLUMN_NAME_SYNC_ID_STRING+ "='"+ calCursor.getString(10)+ "'");
            List<CalendarData> deleteList = newCal.getDeleteDay();
            while (deleteCursor.moveToNext()) {
                // 無効イベントをリストアップ
                if (!deleteCursor.getString(0).equals(
                			newCal.getId())) {
                    // Every row except the series itself becomes an exception entry.
                    CalendarData deleteData;
                    Calendar dstartCal = Calendar.getInstance();
                    dstartCal.setFirstDayOfWeek(Calendar.SUNDAY);
                    // The exception time comes from column 13 and is shifted below like the
                    // series' own times.
                    dstartCal.setTimeInMillis(deleteCursor.getLong(13));
                    // For timed exceptions the same local-time shift is applied as for the main
                    // event. Raw offset is added only when the series has a zone, and DST is then
                    // added.
                    if(deleteCursor.getInt(12) != 1){
                        if (calCursor.getString(11) != null) {
                            final int offSetTime = TimeZone.getDefault().getRawOffset();
                            dstartCal.setTimeInMillis(dstartCal.getTimeInMillis()+offSetTime);
                        }
                        dstartCal.setTimeInMillis(dstartCal.getTimeInMillis() + dstartCal.get(Calendar.DST_OFFSET));
                    }
                    // Marked UTC so the fields give the local wall-clock date compared in
                    // calcCalendarData.
                    dstartCal.setTimeZone(UTC_TIMEZONE);
                    // Start and end are the same calendar, since only the date is compared.
                    deleteData = new CalendarData(
                    		deleteCursor.getString(0),
                            deleteCursor.getString(1),
                            dstartCal, dstartCal, null, null);
                    LogWriter.d("ReadContentData", "deleteData title="+deleteData.getTitle()+" start="+deleteData.getStartTime().getTimeInMillis()+" current="+startTime.getTimeInMillis());
                    // Entries are added to the list held by newCal, so they are seen by its later
                    // clones.
                    deleteList.add(deleteData);
                }
                
            }
            deleteCursor.close();
        }
    }

}
