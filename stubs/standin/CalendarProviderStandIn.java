/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), a host service that
 * Robolectric lacks; the app writes it when "save_location" is google. The start (StartApp.host) and
 * the tests register it with Robolectric as the host's part. It keeps, in SQLite, the calendars,
 * events and reminders tables with the columns that the app reads and writes. As the device's Google
 * sync adapter does, each com.google account in AccountManager gets its calendar. An events query
 * also gives its calendar's columns (calendar_color, calendar_access_level, ...), as the platform's
 * does. Nothing is synced to a server, but the sync's answer to an upload is played: an event written
 * to a Google account's calendar gets a server id in _sync_id (and is no longer dirty), which the app's
 * exceptions of a repeating event name in original_sync_id.
 */
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.net.Uri;

import java.util.TimeZone;
import java.util.UUID;

public class CalendarProviderStandIn extends ContentProvider {
	public static final String AUTHORITY = "com.android.calendar";

	private static final String[] TABLES = {"Calendars", "Events", "Reminders"};
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "calendars", 0);
		MATCHER.addURI(AUTHORITY, "events", 1);
		MATCHER.addURI(AUTHORITY, "reminders", 2);
		MATCHER.addURI(AUTHORITY, "calendars/#", 10);
		MATCHER.addURI(AUTHORITY, "events/#", 11);
		MATCHER.addURI(AUTHORITY, "reminders/#", 12);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "standin_calendar.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
						+ " account_type TEXT, name TEXT, calendar_displayName TEXT, calendar_color INTEGER,"
						+ " calendar_location TEXT, calendar_access_level INTEGER, calendar_timezone TEXT,"
						+ " ownerAccount TEXT, visible INTEGER DEFAULT 1, sync_events INTEGER DEFAULT 1,"
						+ " deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
						+ " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
						+ " duration TEXT, allDay INTEGER DEFAULT 0, rrule TEXT, eventTimezone TEXT,"
						+ " hasAlarm INTEGER DEFAULT 0, eventStatus INTEGER, lastDate INTEGER,"
						+ " originalInstanceTime INTEGER, originalAllDay INTEGER, original_sync_id TEXT,"
						+ " _sync_id TEXT, deleted INTEGER DEFAULT 0, dirty INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE Reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
						+ " minutes INTEGER, method INTEGER DEFAULT 0)");
				db.execSQL("CREATE VIEW view_events AS SELECT Events.*, calendar_displayName, calendar_color,"
						+ " calendar_access_level, account_name, account_type, ownerAccount"
						+ " FROM Events JOIN Calendars ON Events.calendar_id = Calendars._id");
				for (Account account : AccountManager.get(getContext()).getAccountsByType("com.google")) {
					ContentValues calendar = new ContentValues();
					calendar.put("account_name", account.name);
					calendar.put("account_type", account.type);
					calendar.put("name", account.name);
					calendar.put("calendar_displayName", account.name);
					calendar.put("ownerAccount", account.name);
					calendar.put("calendar_color", Color.rgb(0x42, 0x85, 0xF4));
					calendar.put("calendar_access_level", 700);
					calendar.put("calendar_timezone", TimeZone.getDefault().getID());
					db.insert("Calendars", null, calendar);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static int match(Uri uri) {
		int code = MATCHER.match(uri);
		if (code < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	/** The selection, narrowed to the row that a .../table/# URI names. */
	private static String where(Uri uri, String selection) {
		if (match(uri) < 10) {
			return selection;
		}
		String row = "_id=" + ContentUris.parseId(uri);
		return selection == null || selection.length() == 0 ? row : row + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri) % 10;
		String table = code == 1 ? "view_events" : TABLES[code];
		Cursor cursor = helper.getReadableDatabase().query(table, projection, where(uri, selection), selectionArgs,
				null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		if (code == 1 && !values.containsKey("lastDate") && values.get("rrule") == null && values.containsKey("dtend")) {
			values.put("lastDate", values.getAsLong("dtend"));
		}
		long id = helper.getWritableDatabase().insertOrThrow(TABLES[code], null, values);
		if (code == 1 && values.get("_sync_id") == null) {
			helper.getWritableDatabase().execSQL("UPDATE Events SET _sync_id = ?, dirty = 0 WHERE _id = ? AND calendar_id IN"
					+ " (SELECT _id FROM Calendars WHERE account_type = 'com.google')",
					new Object[] {UUID.randomUUID().toString().replace("-", ""), id});
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(TABLES[match(uri) % 10], values, where(uri, selection),
				selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int code = match(uri) % 10;
		String where = where(uri, selection);
		if (code == 1) {
			// An event's reminders go with it.
			db.delete("Reminders", "event_id IN (SELECT _id FROM Events" + (where == null ? "" : " WHERE " + where) + ")",
					selectionArgs);
		}
		int count = db.delete(TABLES[code], where, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
