/*
 * Serves calendar data from two SQLite databases as a content provider, with one table per URI
 * path under PROVIDER_NAME. Each insert, update, query and delete matches the URI and calls
 * getTableName, which sets the shared tableName field and returns the trailing numeric id. Callers
 * copy tableName inside a block locked on this provider, so a concurrent call cannot swap it
 * mid-operation. Information URIs go to mainDb and all others to db, and event queries are
 * redirected to T_View with their column names rewritten. Inserts and updates on Reminders then
 * broadcast an alarm intent built from the event's start time, title and rule, which are read back
 * through query().
 */
package jp.co.velbemex.android.elenote.calendar.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.TimeZone;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class CalendarDAO extends ContentProvider {
	/******************************************************************************/
	/* private Parameter ContentProvider 関連                                         */
	/******************************************************************************/
	private static final String TAG = CalendarDAO.class.getSimpleName();

	/******************************************************************************/
	/* public Parameter                                                           */
	/******************************************************************************/
	public static final String PROVIDER_NAME = EleNotePackageUtil.getClassPackage()
	                                            + ".calendar";
	/**
	 * Points at this provider's own events route, so the alarm helpers below read events through
	 * query() and therefore through T_View and its name rewriting.
	 */
	private static final Uri TABLE_EVENTS =
			Uri.parse("content://" + EleNotePackageUtil.getClassPackage()
		                          + ".calendar/events");

	/******************************************************************************/
	/* private Parameter UriMatcher 関連                                             */
	/******************************************************************************/
	private static final int NormalEvents = 1;
	/**
	 * Odd codes are bare table paths and even codes carry a trailing "/#" id; getTableName reads
	 * path segment 1 only for the even codes.
	 */
	private static final int SelectEvents = 2;
	private static final int NormalReminders = 3;
	private static final int SelectReminders = 4;
	private static final int NormalCalendars = 5;
	private static final int SelectCalendars = 6;
	private static final int NormalOriginalEvents = 7;
	private static final int SelectOriginalEvents = 8;
	private static final int CalendarViews = 9;
	private static final int SelectCalendarViews = 10;
	private static final int CalendarsWithView = 11;
	private static final int SelectCalendarsWithView = 12;
	private static final int Information = 13;
	private static final int SelectInformation = 14;
	private static final int viewAppSettings = 15;
	private static final int selectViewAppSettings = 16;
	private static final int dayColors = 17;
	private static final int selectDayColors = 18;
	private static final int holidays = 19;
	private static final int selectHolidays = 20;
	// マッチング用UriMatcherインスタンス
	static private final UriMatcher uriMatcher;
	
	static {
		// UriMatcherインスタンス生成時に-1を渡す
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// A URI that fits none of these patterns matches as NO_MATCH, and getTableName then leaves
		// the table name empty.
		uriMatcher.addURI(PROVIDER_NAME, "events", NormalEvents);
		uriMatcher.addURI(PROVIDER_NAME, "events/#", SelectEvents);
		uriMatcher.addURI(PROVIDER_NAME, "reminders", NormalReminders);
		uriMatcher.addURI(PROVIDER_NAME, "reminders/#", SelectReminders);
		uriMatcher.addURI(PROVIDER_NAME, "calendars", NormalCalendars);
		uriMatcher.addURI(PROVIDER_NAME, "calendars/#", SelectCalendars);
		uriMatcher.addURI(PROVIDER_NAME, "originalevents", NormalOriginalEvents);
		uriMatcher.addURI(PROVIDER_NAME, "originalevents/#", SelectOriginalEvents);
		uriMatcher.addURI(PROVIDER_NAME, "calendarviews", CalendarViews);
		uriMatcher.addURI(PROVIDER_NAME, "calendarviews/#", SelectCalendarViews);
		uriMatcher.addURI(PROVIDER_NAME, "calendarswithviews", CalendarsWithView);
		uriMatcher.addURI(PROVIDER_NAME, "calendarswithviews/#", SelectCalendarsWithView);
		uriMatcher.addURI(PROVIDER_NAME, "information", Information);
		uriMatcher.addURI(PROVIDER_NAME, "information/#", SelectInformation);
		uriMatcher.addURI(PROVIDER_NAME, "viewAppSettings", viewAppSettings);
		uriMatcher.addURI(PROVIDER_NAME, "viewAppSettings/#", selectViewAppSettings);
		uriMatcher.addURI(PROVIDER_NAME, "dayColors", dayColors);
		uriMatcher.addURI(PROVIDER_NAME, "dayColors/#", selectDayColors);
		uriMatcher.addURI(PROVIDER_NAME, "holidays", holidays);
		uriMatcher.addURI(PROVIDER_NAME, "holidays/#", selectHolidays);
	}

	/******************************************************************************/
	/* private Parameter DB 関連                                                   */
	/******************************************************************************/
	private ContentDBHelper dbHelper;
	/**
	 * Database from ContentDBHelper, used for every route except the Information ones.
	 */
	private SQLiteDatabase db;

	private MainDBHelper mainDBHelper;
	/**
	 * Database from MainDBHelper, reached only for the Information and SelectInformation codes.
	 */
	private SQLiteDatabase mainDb;
	/******************************************************************************/
	/* private                                                       */
	/******************************************************************************/
	private String tableName;
	private int eventID;

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		long rowID;
		Uri retUri;
		String preTime = null;
		Intent it = null;
		String title = null;
		int reminders_id = 0;
		// Uri matching
		int code = uriMatcher.match(uri);
		// select table
		String localTableName;
		// Both the write of tableName in getTableName and this read hold the provider's monitor,
		// so the name copied here belongs to this URI.
		synchronized (this) {
			getTableName(uri);
			localTableName = tableName;
		}

		// insert
		if(code == Information || code == SelectInformation){// Information or selectInformation
			// Information rows live in the main database; every other table is inserted into db.
			rowID = mainDb.insert(localTableName, null, values);
		} else{
			rowID = db.insert(localTableName, null, values);
		}

		// The new row id is appended to the caller's URI, so inserting on "events" returns
		// "events/<rowID>". If the insert fails, rowID is -1 and null is returned.
		if (rowID == -1) {
			return null;
		}
		retUri = Uri.parse(uri.toString() + "/" + rowID);

		// A reminder insert must carry "event_id" and "minutes" in values, because both are read
		// to build the alarm broadcast.
		if (localTableName.equals("Reminders")){
			// The action is the package name plus ".Alarm", so the broadcast reaches the app's own
			// alarm receiver for that action.
			it = new Intent(EleNotePackageUtil.getPackageName(getContext()) +".Alarm");

			preTime = getAlarmStartTime(values.get("event_id").toString(), 
			                                           values.get("minutes").toString());
			it.putExtra("time", preTime);
			title = getAlarmTitle(values.getAsString("event_id").toString());
			it.putExtra("title", title);
			// For a bare reminders URI and new row 7, retUri is ".../reminders/7"; its segments
			// are ["reminders","7"], so segment 1 gives 7.
			reminders_id = Integer.parseInt(retUri.getPathSegments().get(1));
			it.putExtra("reminders_id", reminders_id);
			it.putExtra("event_id", values.get("event_id").toString());
			
			it.putExtra("rrule", getAlarmRule(values.getAsString("event_id").toString()));
			it.putExtra("minutes", values.get("minutes").toString());
			getContext().sendBroadcast(it);
		}

		return retUri;
	}

	/**
	 * Looks up dtstart and allDay for the event through query(), which matches TABLE_EVENTS to the
	 * events route. It returns "" when no row matches.
	 */
	public String getAlarmStartTime(String event_id, String minutes) {
		String dtstart = "";
		int allDay = 0;
		
		String [] projection = { "_id", "dtstart", "allDay" };
		Cursor c = query(TABLE_EVENTS,
	            projection,
	            "_id = ?", new String[] { event_id }, "_id");
		// Only the first matching row is read; with no row, dtstart stays "" and allDay stays 0.
		if(c!= null && c.moveToNext()){
			dtstart = c.getString(c.getColumnIndex("dtstart"));
			allDay = c.getInt(c.getColumnIndex("allDay"));
		}
		c.close();
		// All-day starts are shifted back by the zone's raw offset. For example, with dtstart
		// 1000000000 and a +9h zone (32400000 ms), the result is 967600000. Daylight saving is not
		// included in getRawOffset.
		if( allDay == 1 ){
			dtstart = Long.toString(Long.parseLong(dtstart)
			                        - TimeZone.getDefault().getRawOffset());
		}
		return dtstart;
	}
	
	/**
	 * Returns the event's title, or "" when the event id matches no row.
	 */
	public String getAlarmTitle(String event_id) {
		String retTitle = "";
		String [] projection = { "_id", "title" };
		Cursor c = query(TABLE_EVENTS, projection, "_id = ?", new String[] { event_id }, "_id");
		if(c!= null && c.moveToNext()){
			retTitle = c.getString(c.getColumnIndex("title"));
		}
		c.close();
		return retTitle;
	}
	
	/**
	 * Returns the event's rrule text (held in retTitle), or "" when no row matches.
	 */
	public String getAlarmRule(String event_id) {
		String retTitle = "";
		String [] projection = { "_id", "rrule" };
		Cursor c = query(TABLE_EVENTS, projection, "_id = ?", new String[] { event_id }, "_id");
		if(c!= null && c.moveToNext()){
			retTitle = c.getString(c.getColumnIndex("rrule"));
		}
		c.close();
		return retTitle;
	}

	@Override
	public final int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		// Uri matching
		int code = uriMatcher.match(uri);
		int selectID;
		String localTableName;
		synchronized (this) {
			selectID = getTableName(uri);
			localTableName = tableName;
		}
		int retRow = 0;
		String preTime = null;
		Intent it = null;
		// An id in the URI narrows the filter. "reminders/12" with where "minutes=?" becomes
		// "minutes=? AND _id=12", and an empty where becomes "_id=12". An id of 0 cannot be told
		// apart from no id.
		if (selectID != 0) {
			if ((where != null) && (where.length() != 0)) {
				where = where + " AND _id=" + selectID;
			} else {
				where = "_id=" + selectID;
			}
		}
		// select action
		if(code == Information || code == SelectInformation){// information or selectInformation
			// whereArgs is passed through to bind any "?" placeholders in where.
			retRow = mainDb.update(localTableName, values, where, whereArgs);
		} else{
			// The row count returned here decides whether the alarm below is broadcast again.
			retRow = db.update(localTableName, values, where, whereArgs);
		}

		// The alarm is broadcast again only when a row actually changed and values carry
		// "event_id" and "minutes".
		if (localTableName.equals("Reminders") && retRow != 0
				&& values.get("event_id") != null && values.get("minutes") != null){
			preTime = getAlarmStartTime(values.get("event_id").toString(), 
										                   values.get("minutes").toString());
			it = new Intent(EleNotePackageUtil.getPackageName(getContext()) +".Alarm");
			it.putExtra("time", preTime);
			String title = getAlarmTitle(values.getAsString("event_id").toString());
			it.putExtra("title", title);
			// A bare reminders URI carries no id, so the changed row's id is read back by its
			// event and minutes.
			int reminders_id = selectID;
			if (reminders_id == 0) {
				Cursor rc = db.query(localTableName, new String[] { "_id" }, "event_id=? AND minutes=?",
						new String[] { values.getAsString("event_id"), values.getAsString("minutes") }, null, null, null);
				// If several reminders share the same event and minutes, the first row's id is
				// used; if none match, reminders_id stays 0.
				if (rc.moveToFirst()) {
					reminders_id = rc.getInt(0);
				}
				rc.close();
			}
			it.putExtra("reminders_id", reminders_id);
			it.putExtra("event_id", values.get("event_id").toString());
			
			it.putExtra("rrule", getAlarmRule(values.getAsString("event_id").toString()));
			it.putExtra("minutes", values.get("minutes").toString());
			getContext().sendBroadcast(it);
		}
		return retRow;
	}

	/**
	 * Query codes are matched here as well as inside getTableName, because the Events and
	 * Information routes need a different table or database.
	 */
	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = uriMatcher.match(uri);
		int selectID;
		String localTableName;
		synchronized (this) {
			selectID = getTableName(uri);
			localTableName = tableName;
		}
		Cursor c = null;

		// Same id narrowing as update. "calendars/3" with no selection gives "_id=3".
		if (selectID != 0) {
			if ((selection != null) && (selection.length() != 0)) {
				selection = selection + " AND _id=" + selectID;
			} else {
				selection = "_id=" + selectID;
			}
		}
		if (code == NormalEvents || code == SelectEvents){// ノーマルEvent系ならT_ViewのViewを使う
			localTableName = "T_View";
			// selection, selectionArgsは元データが"Events._id==??"になってるので、T_Viewの_idに置換する
			// _id系で置き換える

			if(selection != null){
				// replaceAll takes a regular expression, so the "." in "Events._id" matches any
				// single character.
				selection = selection.replaceAll("Events._id", "_id");
				// selectionにrawOriginalEventが含まれていたらT_Viewのハードコードからオリジナル側のIDを使う。
				selection = selection.replaceAll("originalEvent", "_sync_id");
				// _syn_idにする
				if(selection.indexOf("Calendars.") != -1) {
					//Calendarsが含まれているなら、ViewからもうひとつJoinする。
					localTableName = localTableName + ",Calendars";
				}
				
			}
			if(selectionArgs != null){
				for (int i = 0; i < selectionArgs.length; i++) {
					// The caller's selectionArgs array is rewritten in place, so the caller sees
					// the renamed values after the call.
					selectionArgs[i] = selectionArgs[i].replaceAll("Events._id", "_id");
					// selectionArgsにrawOriginalEventが含まれていたらT_Viewの
					// ハードコードからオリジナル側のIDを使う。
					selectionArgs[i] = selectionArgs[i].replaceAll("originalEvent", "_sync_id");
					// ",Calendars" is appended only once, even when several parts contain
					// "Calendars.".
					if(selectionArgs[i].indexOf("Calendars.") != -1
							&& localTableName.indexOf(",Calendars") == -1) {
						//Calendarsが含まれているなら、ViewからもうひとつJoinする。
						localTableName = localTableName + ",Calendars";
					}
				}
			}
			// The sort order gets the same renames, so an order by "Events._id" becomes an order
			// by "_id" on T_View.
			if(sortOrder != null){
				sortOrder = sortOrder.replaceAll("Events._id", "_id");
				// sortOrderにrawOriginalEventが含まれていたらT_Viewのハードコードからオリジナル側のIDを使う。
				sortOrder = sortOrder.replaceAll("originalEvent", "_sync_id");
				if(sortOrder.indexOf("Calendars.") != -1
						&& localTableName.indexOf(",Calendars") == -1) {
					//Calendarsが含まれているなら、ViewからもうひとつJoinする。
					localTableName = localTableName + ",Calendars";
				}
			}
			
			// With ",Calendars" appended, the FROM clause is "T_View,Calendars", a join whose
			// pairing of rows comes only from the selection.
			c = db.query(localTableName, projection, selection, selectionArgs, null, null, sortOrder);
		}else if(code == Information || code == SelectInformation){
			// information or selectInformation
			c = mainDb.query(localTableName, projection, selection, selectionArgs, null, null, sortOrder);
		}else{
			// Every other matched table, and an unmatched URI with its empty table name, is
			// queried on db as is.
			c = db.query(localTableName, projection, selection, selectionArgs, null, null, sortOrder);
		}
		return c;
	}

	/**
	 * Delete follows the same steps as update: resolve the table, narrow by the URI id, then pick
	 * the database by code. It returns the number of rows removed.
	 */
	@Override
	public final int delete(Uri uri, String where, String[] selectionArgs) {
		int code = uriMatcher.match(uri);
		int selectID;
		String localTableName;
		synchronized (this) {
			selectID = getTableName(uri);
			localTableName = tableName;
		}

		if (selectID != 0) {
			if ((where != null) && (where.length() != 0)) {
				where = where + " AND _id=" + selectID;
			} else {
				where = "_id=" + selectID;
			}
		}

		// Information deletes run on mainDb, all others on db.
		if(code == Information || code == SelectInformation){// information or selectInformation
			return mainDb.delete(localTableName, where, selectionArgs);
		} else{
			return db.delete(localTableName, where, selectionArgs);
		}
	}

	/**
	 * Uriに対応したテーブル名を設定し、Uri末尾のIDを返すメソッド
	 * @param uri
	 */
	public synchronized int getTableName(Uri uri) {
		// Stays empty for an unmatched URI, so callers then pass "" as the table name.
		String retTableName = "";
		int eventID = 0;

		switch (uriMatcher.match(uri)){
			case NormalEvents: { //events
				retTableName = "Events";
				break;
			}
			case SelectEvents: { //events/#
				retTableName = "Events";
				// Segment 1 is the "#" part: "events/42" gives 42. An id beyond the int range
				// makes parseInt throw NumberFormatException.
				String path = uri.getPathSegments().get(1);
				eventID = Integer.parseInt(path);
				break;
			}
			case NormalReminders: { // reminder
				retTableName = "Reminders";
				break;
			}
			case SelectReminders: { // reminder/#
				retTableName = "Reminders";
				String path = uri.getPathSegments().get(1);
				eventID = Integer.parseInt(path);
				break;
			}
			case NormalCalendars: { // calendars
				retTableName = "Calendars";
				break;
			}
			case SelectCalendars: { // calendars/#
				retTableName = "Calendars";
				String path = uri.getPathSegments().get(1);
				eventID = Integer.parseInt(path);
				break;
			}
			case NormalOriginalEvents: { // origialEvents
				retTableName = "OriginalEvents";
				break;
			}
			case SelectOriginalEvents: { // origialEvents/#
				retTableName = "OriginalEvents";
				String path = uri.getPathSegments().get(1);
				eventID = Integer.parseInt(path);
				break;
			}
			case CalendarViews: { // calendarviews
				retTableName = "CalendarViews";
				break;
			}
			case SelectCalendarViews: { // calendarviews/#
				retTableName = "CalendarViews";
				String path = uri.getPathSegments().get(1);
				eventID = Integer.parseInt(path);
				break;
			}
			case CalendarsWithView: { // calendarswithviews
				retTableName = "CalendarsWithView";
				break;
			}
			case SelectCalendarsWithView: { // calendarswithviews/#
				retTableName = "CalendarsWithView";
				String path = uri.getPathSegments().get(1);
				eventID = Integer.parseInt(path);
				break;
			}
			case Information: { // information
				retTableName = "Information";
				break;
			}
			case SelectInformation: { // information/#
				retTableName = "Information";
				String path = uri.getPathSegments().get(1);
				eventID = Integer.parseInt(path);
				break;
			}
			case viewAppSettings: { // viewSettings
				retTableName = "ViewappSettings";
				break;
			}
			case selectViewAppSettings: { // viewsettings/#
				retTableName = "ViewappSettings";
				String path = uri.getPathSegments().get(1);
				eventID = Integer.parseInt(path);
				break;
			}
			case dayColors: {
				retTableName = "CalendarColors";
				break;
			}
			case selectDayColors: {
				retTableName = "CalendarColors";
				String path = uri.getPathSegments().get(1);
				eventID = Integer.parseInt(path);
				break;
			}
			case holidays: {
				retTableName = "HolidayTable";
				break;
			}
			case selectHolidays: {
				retTableName = "HolidayTable";
				String path = uri.getPathSegments().get(1);
				eventID = Integer.parseInt(path);
				break;
			}
			default: {
				break;
			}
		}
		// Written while this method holds the provider's monitor, the same lock the callers take
		// before they read tableName.
		tableName = retTableName;

		// 0 means the URI had no id; callers skip the "_id=" filter in that case.
		return eventID;
	}
	/**
	 * このコンテントプロバイダーのMIMEタイプは定義しないためnullを返す
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * コンテントプロバイダーのインスタンスを生成
	 * 両データベースを書き込み可能で開く
	 */
	@Override
	public boolean onCreate() {
		// Both getWritableDatabase calls run here, so any schema creation or upgrade in either
		// helper happens when the provider starts.
		dbHelper = new ContentDBHelper(getContext());
		db = dbHelper.getWritableDatabase();

		mainDBHelper = new MainDBHelper(getContext());
		mainDb = mainDBHelper.getWritableDatabase();
		
		// The result reflects only whether db opened.
		return (db == null)? false:true;
	}
}
