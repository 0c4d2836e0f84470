/*
 * Exposes the view_settings table of CustomDBHelper through a content provider under the authority
 * "<package>.custom". It accepts both the CalendarViewSetting collection path and
 * CalendarViewSetting/<id>. Every operation resolves its table with getTableName and narrows the
 * caller's selection with appendSelection when the URI carries an id. Deleting view settings also
 * deletes their child rows in the font, week color, template, stamp and toolbar tables, matched by
 * view_setting_id.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class CustomProvider extends ContentProvider {

	private UriMatcher uriMatcher;
	private static final int PROVIDER_ID_CALENDAR_VIEW = 1;

	private CustomDBHelper mCustomDBHelper;

    /**
     * Returns the same authority that onCreate registers, so callers can build URIs that match.
     */
    public static String getProviderName(Context context) {
        String providerName = EleNotePackageUtil.getPackageName(context) + ".custom";
        return providerName;
    }

	@Override
	public boolean onCreate() {
		String providerName = EleNotePackageUtil.getPackageName(getContext()) + ".custom";

		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(providerName, "CalendarViewSetting", PROVIDER_ID_CALENDAR_VIEW);
		// Both patterns map to the same code, so getTableName resolves either one to
		// view_settings; any other URI matches nothing.
		uriMatcher.addURI(providerName, "CalendarViewSetting" + "/#", PROVIDER_ID_CALENDAR_VIEW);

		// Creating the helper here may run its one-time preference migration during provider
		// startup.
		mCustomDBHelper = new CustomDBHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mCustomDBHelper.getReadableDatabase();
		
		LogWriter.d("CustomProvider", "query uri=" + uri + " selection=" + appendSelection(uri, selection) + " selectionArgs=" + selectionArgs + " projection=" + projection + " normalSelection=" + selection);
		
		// The database is left open because the returned cursor still reads from it.
		Cursor cursor = db.query(getTableName(uri),
				projection, appendSelection(uri, selection), selectionArgs, null,
				null, sortOrder);
		
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		SQLiteDatabase db = mCustomDBHelper.getWritableDatabase();
		long rowId = db.insert(getTableName(uri),
				null, contentValues);
		// SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in /-1.
		Uri returnUri = ContentUris.withAppendedId(uri, rowId);
		return returnUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mCustomDBHelper.getWritableDatabase();
		List<Long> id = new ArrayList<>();
		// Matching ids are collected before the delete because the child rows are found by these
		// ids once the parent rows are gone.
		Cursor idCursor = db.query(getTableName(uri), null, appendSelection(uri, selection), selectionArgs, null, null, null);
		if(idCursor != null) {
			while(idCursor.moveToNext()) {
				id.add(idCursor.getLong(idCursor.getColumnIndex("_id")));
			}
			idCursor.close();
		}
		
		
		// count covers only view_settings rows, not the child rows removed below.
		int count = db.delete(getTableName(uri), appendSelection(uri, selection),
				selectionArgs);
		
		for(int i = 0; i < id.size(); i++) {
			db.delete("view_font_settings", "view_setting_id" + "=" + String.valueOf(id.get(i)), null);
			db.delete("WeekColors", "view_setting_id" + "=" + String.valueOf(id.get(i)), null);
			db.delete("view_template_settings", "view_setting_id" + "=" + String.valueOf(id.get(i)), null);
			db.delete("view_stamp_settings", "view_setting_id" + "=" + String.valueOf(id.get(i)), null);
			db.delete("toolbar_settings", "view_setting_id" + "=" + String.valueOf(id.get(i)), null);
			
			LogWriter.d("CustomProvider", "CustomProvider delete id=" + String.valueOf(id.get(i)) + " uri=" + uri + " selection=" + appendSelection(uri, selection));
		}
		

		return count;
	}

	@Override
	public int update(Uri uri, ContentValues contentValues, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = mCustomDBHelper.getWritableDatabase();
		int count = db.update(getTableName(uri), contentValues, appendSelection(uri, selection), selectionArgs);
		
		LogWriter.d("CustomProvider", "cr update uri=" + uri + " selection=" + appendSelection(uri, selection) + " updateCount=" + count);
		
		return count;
	}

	private String appendSelection(Uri uri, String selection) {
		List<String> pathSegments = uri.getPathSegments();

		// IDが付いたパスならIDで絞り込む
		if (pathSegments.size() != 1) {
			// Example: .../CalendarViewSetting/5 with selection view_type=1 gives "_id = 5 AND
			// (view_type=1)", and with no selection just "_id = 5"; the collection path keeps the
			// caller's selection unchanged.
			selection = "_id" + " = " + uri.getLastPathSegment()
					+ (selection == null ? "" : " AND (" + selection + ")");
		}
		return selection;
	}
	
	private String getTableName(Uri uri) {
		String tableName = "";
		
		// An unmatched URI leaves the table name empty.
		switch(uriMatcher.match(uri)) {
		case PROVIDER_ID_CALENDAR_VIEW:
			tableName = "view_settings";
			break;
		}
		
		return tableName;
	}
}
