/*
 * Creates and migrates the local SQLite database "calendar", which holds events, reminders,
 * calendar groups, holiday and date-color marks, per-view display settings and widget settings.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate builds every table and seeds one local calendar with its view row. It
 * also links each calendar reported by the device calendar provider to a second view row marked
 * "google". onUpgrade either rebuilds everything through onCreate or applies per-version ALTER and
 * CREATE steps in ascending order, so both paths lead to the same columns and tables.
 */
package jp.co.velbemex.android.elenote.calendar.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class ContentDBHelper extends SQLiteOpenHelper {

    private static final String TAG = ContentDBHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "calendar";
    /**
     * Stored schema version; raising it makes SQLiteOpenHelper call onUpgrade with the old number,
     * so each raise needs a matching "oldVersion <" block there and the same change made for
     * onCreate.
     */
    public final static int DATABASE_VERSION = 44;

    public static final boolean IS_REFILL15_DISABLE = false;

    private static final String CREATE_Events_TABLE_SQL =
            "create table Events (" +
            "_id integer primary key autoincrement, " +
            "calendar_id integer not null," +
            "title text," +
            "eventLocation text," +
            "description text," +
            "dtstart integer not null," +
            "dtend integer not null," +
            "eventTimezone text," +
            "duration text," +
            "allDay integer not null," +
            "hasAlarm integer not null," +
            "rrule text," +
            "lastDate integer,"+
            "eventStatus integer,"+
            "_sync_id text," +
            "originalInstanceTime integer," +
            "originalAllDay integer)";
    /**
     * Each DROP statement is used only by the rebuild path in onUpgrade for versions below 33, and
     * "if exists" lets it run even when an older schema never had that table.
     */
    private static final String DROP_Events_TABLE_SQL = "drop table if exists Events";

    private static final String CREATE_Reminders_TABLE_SQL =
            "create table Reminders (" +
            "_id integer primary key autoincrement, " +
            "event_id integer not null," +
            "minutes integer not null)";
    private static final String DROP_Reminders_TABLE_SQL = "drop table if exists Reminders";

    private static final String CREATE_HOLIDAY_SQL =
            "create table HolidayTable (_id integer primary key autoincrement," +
    		"date long not null,"+
    		"title text not null,"+
            "onoff integer default 1,"+
    		"datetime text)"
    		;
    private static final String DROP_HOLIDAY_SQL = "drop table if exists HolidayTable";

    /**
     * Calendars の 定義
     * カレンダーグループ情報を格納するテーブル
     * */
    private static final String CREATE_Calendars_TABLE_SQL =
            "create table Calendars (" +
            "_id integer primary key autoincrement, " +
            "name text not null," +
            "displayName text not null,"+
            "color integer not null,"+
            "access_level integer not null,"+
            "selected integer not null default 1,"+
            "timezone text not null)"
            ;
    private static final String DROP_Calendars_TABLE_SQL = "drop table if exists Calendars";

    private static final String CREATE_OriginalEvents_TABLE_SQL =
            "create table OriginalEvents (" +
            "_id integer primary key autoincrement, " +
            "event_id integer not null," +
            "save_place text not null," +
            "app_name text not null," +
            "class_name text not null," +
            "creater_name text not null )";
    private static final String DROP_OriginalEvents_TABLE_SQL = "drop table if exists OriginalEvents";

    /**
     * Inner join of Events with Calendars that adds the owning calendar's color to each event row;
     * an event whose calendar_id matches no Calendars row does not appear in the view. The column
     * list is fixed here, so columns later added to Events are not visible through the view until
     * it is recreated.
     */
    private static final String CREATE_T_View_VIEW_SQL = "create view T_View as "+
        "select Events._id as _id,"+
        "Events.calendar_id as calendar_id,"+
        "Events.title as title,"+
        "Events.eventLocation as eventLocation,"+
        "Events.description as description,"+
        "Events.dtstart as dtstart,"+
        "Events.dtend as dtend,"+
        "Events.eventTimezone as eventTimezone,"+
        "Events.duration as duration,"+
        "Events.allDay as allDay,"+
        "Events.hasAlarm as hasAlarm,"+
        "Events.rrule as rrule,"+
        "Events.lastDate as lastDate," +
        "Events.eventStatus as eventStatus,"+
        "Events._sync_id as _sync_id,"+
        "Events.originalInstanceTime as originalInstanceTime,"+
        "Events.originalAllDay as originalAllDay,"+
        "Calendars.color as color "+
        "from Events,Calendars where Events.calendar_id = Calendars._id";
    private static final String DROP_T_View_VIEW_SQL = "drop view if exists T_View";


    /**
     * CalenderColorsテーブル 定義
     * 日付とカレンダー色の色反転情報を格納するテーブル
     * */
    private static final String CREATE_CALENDAR_COLOR_TABLE_SQL =
            " create table CalendarColors ("+
            "_id integer primary key autoincrement," +
            "date integer not null," +
            "color integer not null,"+
            "datetime text)"
            ;
    private static final String DROP_CALENDAR_COLORS_SQL = "drop table if exists CalendarColors";

    /**
     * CalendarView テーブル
     * カレンダーグループのカレンダー表示をカスタマイズするための情報を
     * 格納するテーブル。
     * */
    private static final String CREATE_CALENDAR_VIEW_SQL =
            "create table CalendarViews ("+
            "_id integer primary key autoincrement," +
            "calendar_name text not null,"+
            "save_location text not null," +
            "monthly_view_package text not null," +
            "weekly_view_package text not null," +
            "daily_view_package text not null,"+
            "monthly_setting_uri text ,"+
            "weekly_setting_uri text ,"+
            "daily_setting_uri text,"+
            "isVisibleTodo integer default 1)"
            ;
    private static final String DROP_CALENDAR_VIEW_SQL = " drop table if exists CalendarViews";

    /**
     * CalenderViewWithCalendar テーブル
     * カレンダーグループでどのカレンダーに対してカスタマイズする
     * 情報を格納する
     * */
    private static final String CREATE_CALENDARS_WITH_VIEW_SQL =
            "create table CalendarsWithView ("+
            "_id integer primary key autoincrement," +
            "view_id integer,"+
            "save_location text not null,"+
            "calendar_id integer)"
            ;
    private static final String DROP_CALENDARS_WITH_VIEW_SQL = " drop table if exists CalendarsWithView";

    /**
     * 曜日色テーブル
     * */
    private static final String CREATE_STARTWEEK_SQL =
            "create table WeekColors("+
    		"_id integer primary key autoincrement,"+
    		"setting_id integer,"+
    		"week integer,"+
    		"color integer)"
    		;
    private static final String DROP_STARTWEEK_SQL = "drop table if exists StartWeeks";


    /**
     * 表示設定用テーブル
     * */
    private static final String CREATE_VIEWAPP_SETTING_SQL = "create table ViewappSettings(_id integer primary key autoincrement,view_id integer ,view_type text ,start_week integer default 1,isVisibleWeek integer default 0,isVisibleRokuyo integer default 0,text_size default 10)";
    private static final String DROP_VIEWAPP_SETTING_SQL = "drop table if exists ViewappSettings";


    /**
     * ウィジットデータ保持用テーブル
     * */
    private static final String CREATE_WIDGET_SETTINGS = "create table WidgetSettings (" +
    			"widget_code integer primary key," +			// ウィジットID
    			"text_size integer ," +
    			"background_alpha integer," +
    			"startWeek integer," +
    			"isVisibleRokuyo integer," +
    			"isVisibleWeekNum integer," +
    			"isVisibleDescliption integer," +
    			"isVisiblePriority integer," +
    			"isVisibleExecDate integer," +
    			"isVisibleDeadline integer)"
    			;
    private static final String DROP_WIDGET_SETTINGS = "drop table if exists WidgetSettings";

    /**
     * ウィジット表示対象カレンダーテーブル
     * */
    private static final String CREATE_WIDGET_VIEWGROUPS = "create table WidgetGroupSettings (" +
    			"_id integer primary key," +
    			"widget_code integer,"	+
    			"group_id integer, "+
    			"group_syncid text)"
    			;
    private static final String DROP_WIDGET_GROUPSETTINGS = "drop table if exists WidgetGroupSettings";


    /**
     * Needed for resource strings and the content resolver used by onCreate; onUpgrade uses it
     * only through its call to onCreate.
     */
    private final Context context;

    public ContentDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_Events_TABLE_SQL);

        db.execSQL(CREATE_Reminders_TABLE_SQL);
        db.execSQL(CREATE_Calendars_TABLE_SQL);
        db.execSQL(CREATE_OriginalEvents_TABLE_SQL);

        db.execSQL(CREATE_T_View_VIEW_SQL);
        db.execSQL(CREATE_CALENDAR_VIEW_SQL);
        db.execSQL(CREATE_CALENDARS_WITH_VIEW_SQL);

        db.execSQL(CREATE_CALENDAR_COLOR_TABLE_SQL);
        db.execSQL(CREATE_HOLIDAY_SQL);

        // 初回作成時にデフォルトのカレンダーグループを作成する
        String stragetyName = this.context.getString(R.string.custom_refill_name);
        String packageName = EleNotePackageUtil.getClassPackage()+".calendarview.custom";

        if(Build.VERSION.SDK_INT < 14){
            stragetyName = this.context.getString(R.string.default_calendar_group_name);
            packageName = EleNotePackageUtil.getClassPackage();
        }
        ContentValues valueView = new ContentValues();
        valueView.put("calendar_name", stragetyName);
        valueView.put("save_location", "local");
        valueView.put("monthly_view_package", packageName);
        valueView.put("weekly_view_package", packageName);
        valueView.put("daily_view_package", packageName);
        // insert returns the new row id, or -1 if the row could not be written; that value is cast
        // to int and stored as view_id in CalendarsWithView below.
        int viewID = (int) db.insert("CalendarViews", null, valueView);

        ContentValues valueCalendars = new ContentValues();
        valueCalendars.put("name", this.context.getString(R.string.default_calendar_group_name));
        valueCalendars.put("displayName", this.context.getString(R.string.default_calendar_group_name));
        valueCalendars.put("color", 0xff29349c);
        valueCalendars.put("access_level", 700);
        valueCalendars.put("timezone", "Asia/Tokyo");
        int calendarID = (int) db.insert("Calendars", null, valueCalendars);

        // Links the seeded local calendar to the local view row, so the default calendar has
        // display settings on first launch.
        ContentValues valueRelation = new ContentValues();
        valueRelation.put("view_id", viewID);
        valueRelation.put("save_location", "local");
        valueRelation.put("calendar_id", calendarID);
        db.insert("CalendarsWithView", null, valueRelation);

        // Googleカレンダーも同じ表示設定に結びつける
        ContentValues valueGoogleView = new ContentValues();
        valueGoogleView.put("calendar_name", stragetyName);
        valueGoogleView.put("save_location", "google");
        valueGoogleView.put("monthly_view_package", packageName);
        valueGoogleView.put("weekly_view_package", packageName);
        valueGoogleView.put("daily_view_package", packageName);
        int googleViewID = (int) db.insert("CalendarViews", null, valueGoogleView);

        // OSバージョンに合わせたContentProviderにアクセスするようにする
        Uri calendar_uri = null;
        // Build.VERSION.SDK is a string and is parsed; below API level 8 the provider is reached
        // under the "calendar" authority, from 8 on under "com.android.calendar".
        int sdk_version = Integer.parseInt(Build.VERSION.SDK);
        if(sdk_version < 8){
            calendar_uri = Uri.parse("content://calendar/calendars");
        }else{
            calendar_uri = Uri.parse("content://com.android.calendar/calendars");
        }

        // With all projection, selection and sort arguments null this asks for every calendar row
        // the provider exposes; a null cursor skips the linking and leaves the google view with no
        // calendars.
        Cursor googleCalendarCursor = this.context.getContentResolver().query(calendar_uri, null, null,null, null);
        if(googleCalendarCursor != null){

            while(googleCalendarCursor.moveToNext()){
                ContentValues valueGoogleRelation = new ContentValues();
                valueGoogleRelation.put("view_id", googleViewID);
                valueGoogleRelation.put("save_location", "google");
                // Only the provider's _id column is read; a device with three calendars gets three
                // CalendarsWithView rows, all pointing at googleViewID.
                valueGoogleRelation.put("calendar_id", googleCalendarCursor.getInt(googleCalendarCursor.getColumnIndex("_id")));

                db.insert("CalendarsWithView", null, valueGoogleRelation);
            }

            googleCalendarCursor.close();
        }

        // DBバージョン34未満からのマイグレーション対応
        db.execSQL("ALTER TABLE CalendarViews ADD extends_monthly integer default 0");

        // DBバージョン35未満からのマイグレーション対応
        db.execSQL("ALTER TABLE Calendars ADD url text default 0");
        // Runs after the default calendar is inserted, so its url becomes its own _id (for _id 1,
        // url reads "1"); rows inserted later keep the column default unless a url is supplied.
        db.execSQL("update Calendars set url=_id");

        // Created last; the 37 and 44 steps of onUpgrade create these same four tables for older
        // databases.
        db.execSQL(CREATE_VIEWAPP_SETTING_SQL);
        db.execSQL(CREATE_STARTWEEK_SQL);

        db.execSQL(CREATE_WIDGET_VIEWGROUPS);
        db.execSQL(CREATE_WIDGET_SETTINGS);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogWriter.d("ContentDBHelper", "onDBUpgrade oldVersion="+oldVersion+" newVersion="+newVersion);

        // DBバージョン33未満からの移行は、既存のテーブルを削除して作り直す
        if(oldVersion < 33){
            // Databases older than 33 are not migrated: every table and the view are dropped and
            // onCreate rebuilds and reseeds them, so stored events, calendars and settings are
            // lost.
            db.execSQL(DROP_Events_TABLE_SQL);
            db.execSQL(DROP_Reminders_TABLE_SQL);
            db.execSQL(DROP_Calendars_TABLE_SQL);
            db.execSQL(DROP_OriginalEvents_TABLE_SQL);
            db.execSQL(DROP_T_View_VIEW_SQL);
            db.execSQL(DROP_CALENDAR_VIEW_SQL);
            db.execSQL(DROP_CALENDARS_WITH_VIEW_SQL);
            db.execSQL(DROP_CALENDAR_COLORS_SQL);
            db.execSQL(DROP_HOLIDAY_SQL);

            db.execSQL(DROP_VIEWAPP_SETTING_SQL);
            db.execSQL(DROP_STARTWEEK_SQL);

            db.execSQL(DROP_WIDGET_SETTINGS);
            db.execSQL(DROP_WIDGET_GROUPSETTINGS);

            // onCreate already adds the 34 and 35 columns and creates the 37 and 44 tables, so
            // none of the else-branch steps are needed after this rebuild.
            onCreate(db);
        }else{

            //バージョン毎の差分を修正
            if(oldVersion < 34){
                // DBバージョン34未満からのマイグレーション対応
                db.execSQL("ALTER TABLE CalendarViews ADD extends_monthly integer default 0");
            }

            if(oldVersion < 35){
                // DBバージョン35未満からのマイグレーション対応
                db.execSQL("ALTER TABLE Calendars ADD url text default 0");
                // Same backfill as in onCreate: each existing calendar gets its own _id as url
                // instead of the default 0.
                db.execSQL("update Calendars set url=_id");
            }

            // Steps are cumulative and run in ascending order: a database at version 36 skips the
            // 34 and 35 steps and then applies the 37, 38, 41, 42, 43 and 44 steps in turn.
            if(oldVersion < 37){
                db.execSQL(CREATE_VIEWAPP_SETTING_SQL);
                db.execSQL(CREATE_STARTWEEK_SQL);
            }

            // version 38
            if(oldVersion < 38){
                // Added without defaults, so existing view rows read null for each setting URI.
                db.execSQL("ALTER TABLE CalendarViews ADD monthly_setting_uri text ");
                db.execSQL("ALTER TABLE CalendarViews ADD weekly_setting_uri text ");
                db.execSQL("ALTER TABLE CalendarViews ADD daily_setting_uri text ");
            }


            // version 41
            if(oldVersion < 41){
            		// datetime列を追加し、既存のdateから値を設定する
            		db.execSQL("ALTER TABLE HolidayTable ADD datetime text");
            		// Both tables gain a text datetime column that the loops below fill from each
            		// row's millisecond date value.
            		db.execSQL("ALTER TABLE CalendarColors ADD datetime text");
            		
            		// Each date is set on a Time in the device's default time zone and written
            		// with format3339(true), the date-only RFC 3339 form; the update matches on
            		// date rather than _id, so all rows sharing a date value get the same string.
            		Cursor cursor = db.query("HolidayTable", null,null, null, null, null, null);
            		if(cursor != null){
            			Time time = new Time();
            			while(cursor.moveToNext()){
            				long longtime = cursor.getLong(cursor.getColumnIndex("date"));
            				time.set(longtime);
            				ContentValues values = new ContentValues();
            				values.put("datetime", time.format3339(true));
            				db.update("HolidayTable", values, "date="+longtime, null);
            			}
            			cursor.close();
            		}
            		
            		Cursor cursor2 = db.query("CalendarColors", null,null, null, null, null, null);
            		if(cursor2 != null){
            			Time time = new Time();
            			while(cursor2.moveToNext()){
            				long longtime = cursor2.getLong(cursor2.getColumnIndex("date"));
            				time.set(longtime);
            				ContentValues values = new ContentValues();
            				values.put("datetime", time.format3339(true));
            				db.update("CalendarColors", values, "date="+longtime, null);
            			}
            			cursor2.close();
            		}
            	
            }

            // version 42
            if(oldVersion < 42){
	            	// Recomputes HolidayTable.datetime with the same formatting as the 41 step; a
	            	// database coming from below 41 runs both passes, and the second overwrites
	            	// the first.
	            	Cursor cursor = db.query("HolidayTable", null,null, null, null, null, null);
	          		if(cursor != null){
	          			Time time = new Time();
	          			while(cursor.moveToNext()){
	          				long longtime = cursor.getLong(cursor.getColumnIndex("date"));
	          				time.set(longtime);
	          				ContentValues values = new ContentValues();
	          				values.put("datetime", time.format3339(true));
	          				db.update("HolidayTable", values, "date="+longtime, null);
	          			}
	          			cursor.close();
	          		}
            }

            // version 43
            if(oldVersion < 43){
                // Existing view rows get isVisibleTodo 1, the same default
                // CREATE_CALENDAR_VIEW_SQL declares for new databases.
                db.execSQL("ALTER TABLE CalendarViews ADD isVisibleTodo integer default 1");
            }

            // version 44
            if (oldVersion < 44) {
                // Reached only on the else branch, because databases rebuilt through onCreate
                // already have both widget tables.
                db.execSQL(CREATE_WIDGET_SETTINGS);
                db.execSQL(CREATE_WIDGET_VIEWGROUPS);
            }

        }

    }


}
