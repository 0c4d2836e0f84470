/*
 * Writes calendar events and their reminders either to the app's own calendar provider or to the
 * system calendar provider, chosen once in the constructor from the "save_location" preference and
 * the SDK level. Callers fill the event through the setters, with clearData resetting them, then
 * call insertEventData or updateEventData. Both convert the stored date and time strings to
 * milliseconds, build a recurrence rule with repeatJudg and a duration with addRecurrenceRule,
 * write the event row, and write one reminder row per alarm selection. Insertion also records the
 * event in the app's originalevents table. Other helpers list writable calendar groups and format
 * stored milliseconds as dates.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * Holds one event's form values at a time; insertEventData and updateEventData read them and also
 * overwrite startLongDay, endLongDay, strRrule and strDuration as working fields, so the setters
 * must be called before either method.
 */
public class AccessCalendar extends Activity {
    private static final String TAG = AccessCalendar.class.getSimpleName();
    //calenderContentProvider
    private static final Uri TABLE_EVENTS = Uri
            .parse("content://jp.co.velbemex.android.elenote.calendar/events");
    private static final Uri TABLE_REMINDERS = Uri
            .parse("content://jp.co.velbemex.android.elenote.calendar/reminders");
    private static final Uri TABLE_CALENDARS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/calendars");
    /**
     * Always the app's own provider, whichever store is selected, so every inserted event gets a
     * link row here.
     */
    private static final Uri TABLE_ORIGINALEVENTS = Uri
            .parse("content://jp.co.velbemex.android.elenote.calendar/originalevents");
    /**
     * Read only by getCalendarGroup, to map a view id and store to calendar ids.
     */
    private static final Uri TABLE_CALENDARS_WITH_VIEW = Uri
            .parse("content://jp.co.velbemex.android.elenote.calendar/calendarswithviews");

    /**
     * Set once by the constructor and used for every event, calendar and reminder query
     * afterwards.
     */
    private Uri sendEventsUri;
    private Uri sendCalendarsUri;
    private Uri sendRemindersUri;

    private int calGroupNo;
    private String strTitle;
    private String startDay;
    private String endDay;
    private int allDay;
    private String place;
    private String contain;
    private int repeat;
    private String notify;
    private int alarm;

    /**
     * Supplied by the caller and written as the rrule only when repeat is 5 (custom).
     */
    private String defaultStrRurle;
    /**
     * Recomputed on every insert and update; an empty value marks a non-recurring event, which
     * gets dtend and lastDate instead of a duration.
     */
    private String strDuration = "";
    private String startTime;
    private String endTime;

    /**
     * Epoch milliseconds written as dtstart and dtend; for all-day events endLongDay is the UTC
     * midnight after the last day.
     */
    private long startLongDay;
    private long endLongDay;
    private String strRrule;

    /**
     * Existing reminder row ids, matched by position to the entries of notify when updating.
     */
    private List<Integer> alarmIdList = new ArrayList<Integer>();
    /**
     * Reminder row ids that deleteAlarmData removes before updateEventData rewrites the reminders.
     */
    private List<Integer> alarmDeleteIdList = new ArrayList<Integer>();

    private final Context mContext;
    private ColumnNameManager columnNameManager;


    /**
     * Holds "local" for the app's provider; any other value routes to the system calendar, and
     * "google" also adds a reminder method.
     */
    private final String save_place;
    /**
     * Parsed from the SDK string; it picks the provider authority and the calendar query's column
     * prefix.
     */
    private final int ver;

    /**
     * 86,400,000 ms, used to push all-day end dates to the following midnight and to count days.
     */
    private static final long oneDayMills = 24 * 60 * 60 * 1000;

    /**
     * With no stored preference the store is "google", so the system calendar provider is used.
     */
    public AccessCalendar(Context context) {

        mContext = context;
        columnNameManager = new ColumnNameManager(context);

        save_place = EleNotePackageUtil.getEleNotePreference(context).getString("save_location",
                "google");
        ver = Integer.parseInt(Build.VERSION.SDK);

        if (save_place.equals("local")) {
            sendEventsUri = TABLE_EVENTS;
            sendCalendarsUri = TABLE_CALENDARS;
            sendRemindersUri = TABLE_REMINDERS;
        } else {
            // SDK levels below 8 use the older "calendar" authority; later levels use
            // "com.android.calendar".
            if (ver < 8) {
                sendEventsUri = Uri.parse("content://calendar/events");
                sendCalendarsUri = Uri.parse("content://calendar/calendars");
                sendRemindersUri = Uri.parse("content://calendar/reminders");
            } else {
                sendEventsUri = Uri.parse("content://com.android.calendar/events");
                sendCalendarsUri = Uri.parse("content://com.android.calendar/calendars");
                sendRemindersUri = Uri.parse("content://com.android.calendar/reminders");
            }
        }

    }


    /**
     * Inserts the event built from the current fields and returns its new id as text, taken from
     * the second path segment of the returned URI, so ".../events/42" gives "42".
     */
    public  String insertEventData(final ContentResolver cr, final int myEvent_id) {
        ContentValues values = new ContentValues();

        // All-day events are stored as UTC midnights; a one-day event with equal start and end
        // dates spans exactly 86,400,000 ms once a day is added to the end.
        if (allDay == 1) {

            SimpleDateFormat logFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

            // Cal周りの変数の作成
            Date logDate = new Date();

            java.text.DateFormat dayFormat = android.text.format.DateFormat.getDateFormat(mContext);

            // This parse only feeds the debug log; a failure is printed and does not stop the
            // insert.
            try {
                logDate = dayFormat.parse(startDay);
                LogWriter.d(TAG, "startDay LogFormat-------->" + logFormat.format(logDate));
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            startLongDay = getLongDayOnley(startDay);
            endLongDay = getLongDayOnley(endDay);
            endLongDay += oneDayMills;
            logDate.setTime(startLongDay);
            LogWriter.d(TAG, "!!!!!!!startLongDay------------------->" + logDate.toGMTString());
            logDate.setTime(endLongDay);
            LogWriter.d(TAG, "!!!!!!!endLongDay--------------------->" + logDate.toGMTString());

        } else {
            startLongDay = getStartLongDay();
            endLongDay = getEndLongDay();

        }
        // Sets strRrule to null for repeat 0 or unknown values, to "" for custom (5), or to a
        // generated rule for 1 to 4.
        repeatJudg();
        if (strRrule != null) {
            // Custom repetition keeps the computed duration but takes its rule text from
            // defaultStrRurle.
            if (repeat == 5) {
                strDuration = addRecurrenceRule();
                strRrule = defaultStrRurle;
                values.put("rrule", strRrule);
                values.put("duration", strDuration);
            } else if (repeat != 0) {
                strDuration = addRecurrenceRule();
                values.put("rrule", strRrule);
                values.put("duration", strDuration);
                LogWriter.d(TAG, "rrule---->" + strRrule);
                LogWriter.d(TAG, "duration->" + strDuration);
            } else {
                strDuration = "";
            }
        } else {
            strDuration = "";
        }

        values.put("calendar_id", calGroupNo);
        values.put("title", strTitle);
        values.put("eventLocation", place);
        values.put("description", contain);
        values.put("dtstart", startLongDay);


        Date logDate = new Date();
        logDate.setTime(startLongDay);
        LogWriter.d(TAG, "startLongDay---->" + logDate.toGMTString());

        // All-day events use the UTC zone id in both SDK branches.
        if (allDay == 1) {
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                values.put("eventTimezone", TimeZone.getTimeZone("UTC").getID());
            } else {
                values.put("eventTimezone", TimeZone.getTimeZone("UTC").getID());
            }

            LogWriter.d(TAG, "allDAy=1 -----eventTimezone--->"
                    + TimeZone.getTimeZone("UTC").getDisplayName());
        } else {
            // A Time built without a zone argument carries the device's default zone id.
            Time eventTime = new Time();
            LogWriter.d(TAG, "allDAy=0 -----eventTimezone--->" + eventTime.timezone);
            values.put("eventTimezone", eventTime.timezone);
        }

        values.put("allDay", allDay);
        values.put("hasAlarm", alarm);
        values.put("eventStatus", 1);

        // Non-recurring events get an explicit end; recurring ones rely on the duration, and the
        // local store additionally gets dtend 0.
        if (TextUtils.isEmpty(strDuration)) {
            values.put("dtend", endLongDay);
            values.put("lastDate", endLongDay);
            Date logDate1 = new Date();
            logDate1.setTime(endLongDay);
            LogWriter.d(TAG, "endLongDay------>" + logDate1.toLocaleString());
        } else {
            // 繰り返しの予定ではDTENDの代わりにDURATIONで期間を指定する
            if (save_place.equals("local")) {
                values.put("dtend", 0);
            }
        }

        // The whole events table is queried only to see whether the provider has a
        // _sync_account_type column; if so the row is marked as a "com.google" account row.
        Cursor gCursor = cr.query(sendEventsUri, null, null, null, null);
        if (gCursor != null) {
            if (gCursor.getColumnIndex("_sync_account_type") != -1) {
                values.put("_sync_account_type", "com.google");
            }
            gCursor.close();
        }

        Uri resUri = cr.insert(sendEventsUri, values);
        String resEventID = resUri.getPathSegments().get(1);


        // In the local store _sync_id is set to the new row id, or to myEvent_id when the caller
        // passes a non-zero id.
        if (save_place.equals("local")) {
            values = new ContentValues();

            if (myEvent_id == 0) {
                values.put("_sync_id", resEventID);
            } else {
                values.put("_sync_id", myEvent_id);
            }

            cr.update(resUri, values, null, null);

        }

        // The link row points back to this app's plan view activity, and creater_name records
        // which store the event went to.
        values = new ContentValues();

        values.put("event_id", resEventID);
        values.put("app_name", EleNotePackageUtil.getPackageName(mContext));
        values.put("class_name", EleNotePackageUtil.getClassPackage()
                + ".calendar.CalendarPlanViewActivity");
        values.put("save_place", save_place);
        if (save_place.equals("local")) {
            values.put("creater_name", "Calendar");
        } else {
            values.put("creater_name", "CalendarGoogle");
        }
        cr.insert(TABLE_ORIGINALEVENTS, values);

        long longMinute;

        if (alarm == 1) {
            // notify holds "/"-separated alarm indexes, for example "2/7" gives reminders at 15
            // and 60 minutes; an empty notify splits to one empty string and returns early.
            String[] minute = notify.split("/");

            // 分割結果が0個、もしくは空だった場合
            if (minute.length == 0 || minute[0].equals("")) {
                return resEventID;
            }
            for (int i = 0; i < minute.length; i++) {
                longMinute = castMinute(minute[i]);
                // Index 14 maps to 0 minutes and is skipped, so it writes no reminder.
                if (longMinute == 0) {
                    continue;
                }
                values = new ContentValues();
                values.put("event_id", resEventID);
                values.put("minutes", longMinute);
                // The reminder method column is set only for the "google" store.
                if (save_place.equals("google")) {
                    values.put("method", 1);
                }
                cr.insert(sendRemindersUri, values);
            }
        }
        return resEventID;

    }


    /**
     * <p>
     * 格納されたミリ秒の数値を日付の文字列に変換
     * </p>
     * 
     * @param strMill 格納されたmillisec数値
     * @return 文字列に変換された年月日
     */
    public String getDateOrTime(String strMill) {
        java.util.Date date = new java.util.Date();
        String retStr = "";
        // Null or empty input returns ""; text that is not a number throws NumberFormatException
        // from Long.parseLong.
        if (strMill != null && !strMill.equals("")) {
            java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
            date.setTime(Long.parseLong(strMill));
            retStr = dateFormat.format(date);

        }
        return retStr;
    }

    /**
     * Subtracts the default zone's raw offset, without daylight saving, from longDate and, when
     * isEnd is true, adds longRrule as milliseconds, then formats the result in the device's zone.
     * With longDate "86400000" and a +9 h raw offset the value becomes 54,000,000 before
     * formatting. The UTC zone on the Calendar does not change getTimeInMillis, which is all that
     * is read back.
     */
    public  String getStringDateTimeEnd(String longDate,
            boolean isEnd, String longRrule) {
        Calendar endCal = java.util.Calendar.getInstance();

        endCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        String retStr;

        if (!isEnd) {
            endCal.setTimeInMillis(Long.parseLong(longDate)
                    - TimeZone.getDefault().getRawOffset());
            retStr = Long.toString(endCal.getTimeInMillis());
        } else {

            endCal.setTimeInMillis(Long.parseLong(longDate) - TimeZone.getDefault().getRawOffset()
                    + Long.parseLong(longRrule));
            retStr = Long.toString(endCal.getTimeInMillis());

        }

        return getDateOrTime(retStr);

    }

    /**
     * Rewrites the existing event row at events/event_id from the current fields and returns
     * event_id unchanged. It follows the same time and recurrence steps as insertEventData, but
     * clears lastDate for recurring events and writes no link row.
     */
    public int updateEventData(final ContentResolver cr, final int event_id) {

        ContentValues values = new ContentValues();

        if (allDay == 1) {
            startLongDay = getLongDayOnley(startDay);
            endLongDay = getLongDayOnley(endDay);
            endLongDay += oneDayMills;
        } else {
            startLongDay = getStartLongDay();
            endLongDay = getEndLongDay();

        }
        repeatJudg();
        if (strRrule != null) {
            if (repeat == 5) {
                strDuration = addRecurrenceRule();
                strRrule = defaultStrRurle;
                values.put("rrule", strRrule);
                values.put("duration", strDuration);
            } else if (repeat != 0) {
                strDuration = addRecurrenceRule();
                values.put("rrule", strRrule);
                values.put("duration", strDuration);
            } else {
                strDuration = "";
            }
        } else {
            strDuration = "";
        }

        values.put("calendar_id", calGroupNo);
        values.put("title", strTitle);
        values.put("eventLocation", place);
        values.put("description", contain);
        values.put("dtstart", startLongDay);
        if (allDay == 1) {
            if (android.os.Build.VERSION.SDK_INT >= 16) {
                values.put("eventTimezone", TimeZone.getTimeZone("UTC").getID());
            } else {
                values.put("eventTimezone", TimeZone.getTimeZone("UTC").getID());
            }
            LogWriter.d(TAG, "allDAy=1 -----eventTimezone--->"
                    + TimeZone.getDefault().getDisplayName(Locale.ENGLISH));
        } else {
            Time eventTime = new Time();
            LogWriter.d(TAG, "allDAy=0 -----eventTimezone--->" + eventTime.timezone);
            values.put("eventTimezone", eventTime.timezone);
        }
        values.put("allDay", allDay);
        values.put("hasAlarm", alarm);
        // set event status is confirmed
        values.put("eventStatus", 1);

        if (TextUtils.isEmpty(strDuration)) {
            values.put("dtend", endLongDay);
            values.put("lastDate", endLongDay);
        } else {
            if (save_place.equals("local")) {
                values.put("dtend", 0);
            }
            values.put("lastDate", "");
        }

        Cursor gCursor = cr.query(sendEventsUri, null, null, null, null);
        if (gCursor != null) {
            if (gCursor.getColumnIndex("_sync_account_type") != -1) {

                Cursor calCur = null;
                // SDK 8 and above take the unprefixed "_id" column name.
                String where = "Calendars._id=" + calGroupNo;
                if (ver > 7) {
                    where = where.replaceAll("Calendars._id=", "_id=");
                }
                // The selected calendar's _sync_account, when the provider has that column, is
                // copied onto the event.
                calCur = cr.query(sendCalendarsUri, null, where, null, null);
                if (calCur != null) {
                    if (calCur.moveToNext()) {
                        if (calCur.getColumnIndex("_sync_account") != -1) {
                            values.put("_sync_account", calCur.getString(calCur.getColumnIndex("_sync_account")));
                        }
                    }
                    calCur.close();
                }
                if (gCursor.getColumnIndex("_sync_account_type") != -1) {
                    values.put("_sync_account_type", "com.google");
                }
            }
            gCursor.close();
        }

        Uri eventUri = Uri.parse(sendEventsUri.toString() + "/" + event_id);
        cr.update(eventUri, values, null, null);

        // Listed reminders are removed before the remaining ones are updated or inserted.
        deleteAlarmData(cr);

        long longMinute;
        if (alarm == 1) {
            String[] minute = notify.split("/");
            // 分割結果が0個、もしくは空だった場合
            if (minute.length == 0 || minute[0].equals("")) {
                return event_id;
            }

            for (int i = 0; i < minute.length; i++) {
                longMinute = castMinute(minute[i]);
                if (longMinute == 0) {
                    continue;
                }
                values = new ContentValues();

                values.put("event_id", event_id);
                values.put("minutes", longMinute);
                if (save_place.equals("google")) {
                    values.put("method", 1);
                }
                // Positions count every notify entry, including skipped ones. With alarmIdList
                // [11, 12] and notify "1/3/5", rows 11 and 12 are updated and the third reminder
                // is inserted; an update that matches no row also falls back to insert.
                int count = 0;
                // 既存のアラームIDが無い分は新規登録する
                if (i < alarmIdList.size()) {
                    Uri sendUri = Uri.parse(sendRemindersUri.toString() + "/" + String.valueOf(alarmIdList.get(i)));
                    count = cr.update(sendUri, values, null, null);
                }
                if (count == 0) {
                    cr.insert(sendRemindersUri, values);
                    LogWriter.d(TAG, "AlarmInsertOK");
                } else {
                    LogWriter.d(TAG, "AlarmUpdateOK");
                }

            }
        }

        return event_id;
    }


    /**
     * Deletes every reminder row in alarmDeleteIdList, leaving the list itself unchanged; an empty
     * list does nothing.
     */
    public void deleteAlarmData(final ContentResolver cr) {
        for (int i = 0; i < alarmDeleteIdList.size(); i++) {

            String where = "_id=" + String.valueOf(alarmDeleteIdList.get(i));
            cr.delete(sendRemindersUri, where, null);

            if (save_place.equals("local")) {
                AlarmManager alarmM = (AlarmManager) mContext
                        .getSystemService(Context.ALARM_SERVICE);
                // For the local store, the PendingIntent is rebuilt with the same action and the
                // reminder id as request code, so it matches the scheduled one; the notification
                // with that id is also cancelled.
                Intent intent = new Intent(EleNotePackageUtil.getPackageName(mContext)
                        + ".Notification");
                // 登録済みのアラームとその通知を取り消す
                PendingIntent sender = PendingIntent.getBroadcast(mContext, alarmDeleteIdList.get(i),
                        intent, 0);
                alarmM.cancel(sender);

                NotificationManager notificationM = (NotificationManager) mContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationM.cancel(alarmDeleteIdList.get(i));
            }
        }
    }

    /**
     * Maps an alarm selection index to minutes before the event. For example, "0" gives 5, "7"
     * gives 60 and "13" gives 10080 (one week). Non-numeric text throws NumberFormatException.
     * The edit screen's "Custom" item, for a reminder outside the table, is sent as 14 plus its
     * minutes, so 104 gives 90.
     */
    public long castMinute(String time) {

        List<Integer> alarmList = new ArrayList<Integer>();
        alarmList.add(5);
        alarmList.add(10);
        alarmList.add(15);
        alarmList.add(20);
        alarmList.add(25);
        alarmList.add(30);
        alarmList.add(45);
        alarmList.add(60);
        alarmList.add(120);
        alarmList.add(180);
        alarmList.add(720);
        alarmList.add(1440);
        alarmList.add(2880);
        alarmList.add(10080);
        int index = Integer.parseInt(time);
        // A negative index makes get throw IndexOutOfBoundsException.
        return index < alarmList.size() ? alarmList.get(index) : index - alarmList.size();
    }

    /**
     * <p>
     * duration項目を設定する
     * </p>
     * 
     * @return duration値
     */
    public String addRecurrenceRule() {

        // Builds an ISO-style duration from the current start and end fields.
        String duration = "";

        if (allDay == 1) {

            // ミリ秒をセット
            long end = getLongDayOnley(endDay);
            long start = getLongDayOnley(startDay);


            // Counts days inclusively: a start on the 1st and an end on the 3rd give (2 + 1) days,
            // so "P3D".
            long days = (end - start + oneDayMills) / oneDayMills;
            duration = "P" + days + "D";

        } else {

            long end = getEndLongDay();
            long start = getStartLongDay();

            // Timed events use whole seconds: 10:00 to 11:30 gives 5400, so "P5400S".
            long seconds = (end - start) / 1000;

            duration = "P" + seconds + "S";

        }

        return duration;

    }


    /**
     * First collects the calendar ids tied to view_id for the current store from
     * calendarswithviews, then looks up each id in the selected provider. Only calendars with
     * access level 600 or above are kept, as flattened pairs of column 0 and column 1 in ascending
     * _id order; ids with no matching row add nothing.
     */
    public List<String> getCalendarGroup(final ContentResolver cr, final int view_id) {

        String[] projection = new String[] {
                "_id",
                "view_id",
                "save_location",
                "calendar_id"
        };

        List<Integer> calIdList = new ArrayList<Integer>();

        // save_place is quoted directly into the selection string.
        String where = "view_id=" + view_id + " AND " + "save_location=" + "'" + save_place + "'";

        Cursor cursor = cr.query(TABLE_CALENDARS_WITH_VIEW, projection, where, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {

                calIdList.add(cursor.getInt(cursor.getColumnIndex("calendar_id")));

            }
            cursor.close();
        }

        List<String> calList = new ArrayList<String>();
        String sortOrder = "_id";

        for (int i = 0; i < calIdList.size(); i++) {

            where = columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING
                    + " >= 600" + " AND " + "_id=" + String.valueOf(calIdList.get(i));

            cursor = cr.query(sendCalendarsUri,
                    columnNameManager.getGroupTable().COLUMN_STRINGS, where, null, sortOrder);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    calList.add(cursor.getString(0));
                    calList.add(cursor.getString(1));
                }
                cursor.close();
            }
        }
        return calList;
    }


    /**
     * Returns column 0 and column 1 of each calendar, by _id, that has access level 600 or above.
     * The list is empty when none match.
     */
    public List<String> getAllCalendarGroup(final ContentResolver cr) {
        List<String> calList = new ArrayList<String>();
        String sortOrder = "_id";

        String where = columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING + " >= 600";

        Cursor cursor = cr.query(sendCalendarsUri, columnNameManager.getGroupTable().COLUMN_STRINGS, where, null,
                sortOrder);
        if (cursor != null) {
            // Each row adds two entries, so the list size is twice the number of matching
            // calendars.
            while (cursor.moveToNext()) {
                calList.add(cursor.getString(0));
                calList.add(cursor.getString(1));
            }
            cursor.close();
        }

        return calList;
    }


    /**
     * Resets the form fields; strRrule becomes "" rather than null, while defaultStrRurle,
     * strDuration and both alarm id lists keep their values.
     */
    public void clearData() {
        this.calGroupNo = 0;
        this.strTitle = "";
        this.startDay = "";
        this.endDay = "";
        this.allDay = 0;
        this.place = "";
        this.contain = "";
        this.repeat = 0;
        this.notify = "";
        this.alarm = 0;
        this.startTime = "";
        this.endTime = "";
        this.startLongDay = 0;
        this.endLongDay = 0;
        this.strRrule = "";
    }


    public void setCalGroupNo(final int calGroupNo) {
        this.calGroupNo = calGroupNo;
    }

    public void setStrTitle(final String strTitle) {
        this.strTitle = strTitle;
    }

    public void setStartDay(final String startDay) {
        this.startDay = startDay;
    }

    public void setEndDay(final String endDay) {
        this.endDay = endDay;
    }

    public void setAllDay(final int allDay) {
        this.allDay = allDay;
    }

    /**
     * A null place is stored as "", so the event row never gets a null location.
     */
    public void setPlace(final String place) {
        this.place = place;
        if (this.place == null) {
            this.place = "";
        }
    }

    /**
     * A null description is stored as "" for the same reason.
     */
    public void setContain(final String contain) {
        this.contain = contain;
        if (this.contain == null) {
            this.contain = "";
        }
    }

    public void setRepeat(final int repeat) {
        this.repeat = repeat;
    }


    // "/" 区切りのアラーム選択番号（castMinuteの添字）で渡される
    public void setNotify(final String notify) {
        this.notify = notify;
    }

    /**
     * A value of 1 makes insert and update write reminder rows and is also stored as hasAlarm.
     */
    public void setAlarm(final int alerm) {
        this.alarm = alerm;
    }

    public void setStartTime(final String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(final String endTime) {
        this.endTime = endTime;
    }

    public void setDefaultStrRurle(final String rrule) {
        this.defaultStrRurle = rrule;
    }

    public void setStrDuration(final String strDuration) {
        this.strDuration = strDuration;
    }

    /**
     * The field now refers to the caller's list, not a copy.
     */
    public void setAlarmIdList(final List<Integer> alermIdList) {
        this.alarmIdList = alermIdList;
    }

    public void setAlarmDeleteIdList(final List<Integer> list) {
        this.alarmDeleteIdList = list;
    }

    /**
     * <p>
     * startDayとstartTimeに格納されている日付と時間をミリ秒に変換する。
     * </p>
     * 
     * @return c/u処理で利用される開始日ミリ秒数値
     */

    public long getStartLongDay() {
        // Parses startDay with the device date format and takes the time from the text before the
        // first space of startTime plus ":00". The "h:mm AM/PM" forms are converted: "1:30 PM"
        // gives 12 + 1 = 13:30, "12:15 AM" gives 00:15, and "12:15 PM" gives 12:15, while "18:05"
        // is taken as is. Any parse failure returns 0.
        Date dayDate = new Date();
        Date tmDate = null;
        long time = 0;
        try {
            java.text.DateFormat dayFormat = android.text.format.DateFormat.getDateFormat(mContext);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            dayDate = dayFormat.parse(this.startDay);
            tmDate = timeFormat.parse(startTime.split(" ")[0] + ":00");
            boolean isPM = this.startTime.matches("(\\d+:\\d+ )(PM)");
            boolean is12h = isPM || this.startTime.matches("(\\d+:\\d+ )(AM)");
            dayDate.setHours((isPM ? 12 : 0) + (is12h ? tmDate.getHours() % 12 : tmDate.getHours()));
            dayDate.setMinutes(tmDate.getMinutes());

            LogWriter.d(TAG, "AccessCalendar#getStartLongDay  startTime=" + this.startTime + " -> convert startTime="
                    + timeFormat.format(dayDate));

            // The Time object's zone is the default zone's English display name; set then
            // normalize turns the local date back into epoch milliseconds.
            Time times = new Time();
            times.timezone = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);

            times.set(dayDate.getTime());
            time = times.normalize(true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * @return c/u処理で利用される終了日ミリ秒数値
     */
    public long getEndLongDay() {
        // Same conversion as getStartLongDay, applied to endDay and endTime; failures return 0.
        Date dayDate = new Date();
        Date tmDate = null;
        long time = 0;
        try {
            java.text.DateFormat dayFormat = android.text.format.DateFormat.getDateFormat(mContext);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            dayDate = dayFormat.parse(this.endDay);
            tmDate = timeFormat.parse(endTime.split(" ")[0] + ":00");
            boolean isPM = this.endTime.matches("(\\d+:\\d+ )(PM)");
            boolean is12h = isPM || this.endTime.matches("(\\d+:\\d+ )(AM)");
            dayDate.setHours((isPM ? 12 : 0) + (is12h ? tmDate.getHours() % 12 : tmDate.getHours()));
            dayDate.setMinutes(tmDate.getMinutes());
            LogWriter.d(TAG, "AccessCalendar#getEndLongDay  endTime=" + this.endTime + " -> convert endTime="
                    + timeFormat.format(dayDate));
            Time times = new Time();
            times.timezone = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
            times.set(dayDate.getTime());
            time = times.normalize(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * <p>
     * allDayの日はcalenderを使いUTCで取得する
     * </p>
     * 
     * @param dayTime
     * @return long millisec
     */
    public long getLongDayOnley(String dayTime) {

        // Parses the date in the device format as UTC midnight and returns it in epoch
        // milliseconds, so a date parsed as 2 January 1970 gives 86,400,000. A parse failure
        // returns 0, and the offset step is skipped when the result is 0.
        java.text.DateFormat dayFormat;
        Date dayDate = new Date();
        long time = 0;
        try {

            dayFormat = android.text.format.DateFormat.getDateFormat(mContext);
            dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            dayDate = dayFormat.parse(dayTime);
            LogWriter.d(TAG, "dayDate2-------------->" + dayDate.toGMTString());
            Time times = new Time();

            times.set(dayDate.getTime());
            time = times.normalize(true);

            if (time != 0) {
                Calendar castCal = Calendar.getInstance();
                castCal.setTimeZone(TimeZone.getTimeZone("UTC"));
                castCal.setTimeInMillis(time);
                time = castCal.getTimeInMillis() - castCal.get(Calendar.DST_OFFSET);

                LogWriter.d(TAG, "DST_OFFSET----------->" + castCal.get(Calendar.DST_OFFSET));
            }

            Date logDate = new Date();
            logDate.setTime(time);
            LogWriter.d(TAG, "toLocale" + logDate.toGMTString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * <p>
     * rrule文字列を生成する
     * </p>
     */
    public void repeatJudg() {
        // The null versus "" result matters to the callers: null or repeat 0 means no rrule or
        // duration, and "" marks custom repetition.
        switch (repeat) {
            case 0: // 繰り返し無し
                strRrule = null;
                break;
            case 1: // 繰り返し毎日
                strRrule = "FREQ=DAILY;WKST=SU";
                break;
            case 2: // 繰り返し毎週
                strRrule = "FREQ=WEEKLY;WKST=SU;BYDAY=" + getRepeatWeekly();
                break;
            case 3: // 繰り返し毎月
                strRrule = "FREQ=MONTHLY;WKST=SU;BYMONTHDAY=" + getRepeatDaiLy();
                break;
            case 4: // 繰り返し毎年
                strRrule = "FREQ=YEARLY;WKST=SU";
                break;
            case 5:
                // 繰り返しカスタム
                // 呼び出し側でstrRrule = defaultStrRurle; に書き変わります
                strRrule = "";
                break;
            default:
                strRrule = null;
                break;
        }

    }

    /**
     * <p>
     * rrule文字列生成用サポートメソット
     * </p>
     * 
     * @return String 曜日文字列(2文字英語)
     */
    private String getRepeatWeekly() {
        // Returns the two-letter day code of startDay, or of the current day if parsing fails.
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so a Wednesday gives 4 and "WE".
        Calendar now = Calendar.getInstance();

        try {
            java.text.DateFormat dayFormat = android.text.format.DateFormat.getDateFormat(mContext);
            Date dayDate = dayFormat.parse(this.startDay);
            now.setTime(dayDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] week = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
        int week_int = now.get(java.util.Calendar.DAY_OF_WEEK);
        return week[week_int - 1];
    }

    /**
     * <p>
     * rrule文字列生成用サポートメソット
     * (毎月の日付)
     * </p>
     * 
     * @return String 日付
     */
    private String getRepeatDaiLy() {
        // Returns startDay's day of month as text, for example "31", or today's day if parsing
        // fails.
        Calendar now = Calendar.getInstance();

        Date dayDate = new Date();
        try {
            java.text.DateFormat dayFormat = android.text.format.DateFormat.getDateFormat(mContext);
            dayDate = dayFormat.parse(this.startDay);
            now.setTime(dayDate);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return Integer.toString(now.get(java.util.Calendar.DAY_OF_MONTH));
    }
}
