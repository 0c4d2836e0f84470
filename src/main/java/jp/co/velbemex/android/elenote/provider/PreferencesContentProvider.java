/*
 * Exposes a few values from the app's private preference file to other apps, each addressed by a
 * URI path under its authority. query maps the path to a code through the UriMatcher built in
 * onCreate, reads the matching preference, and returns it in the column whose projection name
 * equals that path. update writes only the information_clipboard string. insert, delete and
 * getType do nothing and return null or 0. Each query and update fetches the preferences again
 * before reading or writing.
 */
package jp.co.velbemex.android.elenote.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import jp.co.velbemex.android.elenote.util.LogWriter;

public class PreferencesContentProvider extends ContentProvider {

	private static final String TAG = PreferencesContentProvider.class
			.getSimpleName();
	 /** content provider authority */
	private static final String AUTHORITY = "jp.co.velbemex.android.apps.preferences";
	/** content query uri */
	private static final String USE_TIMEPICKER_CHOICE = "use_timepicker_choice";
	private static final String USE_TIMEPICKER_DEF = "use_timepicker_default";
	private static final String USE_TIMEPICKER_ORG = "use_timepicker_original";

	private static final String USE_INFORMATION_CLIP = "information_clipboard";
	private static final String USE_FIRST_SETTINGS = "first_settings";
	private static final String USE_SAVE_LOCATION = "save_location";
	private static final String USE_CULENDAR_VIEW = "current_calendar_view";
	private static final String USE_NONE = "";
	private static final String USE_NO_ELENOTE = "NO_ELENOTE";

    private static final String  ELENOTE_PREFERENCE =  "jp.co.velbemex.android.elenote.preference";

    /**
     * Match codes that the UriMatcher returns; query and update switch on them, so each must stay
     * distinct.
     */
    private final int USE_TIMEPICKER_CHOICE_NO = 0;
	private final int USE_INFORMATION_CLIP_NO = 1;
	private final int USE_FIRST_SETTINGS_NO = 2;
	private final int USE_SAVE_LOCATION_NO = 3;
	private final int USE_CALENDAR_VIEW_NO = 4;

	private UriMatcher mUriMatcher;
	private SharedPreferences mSettings;
	
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		LogWriter.e(TAG, "onCreate()");
		
		mUriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
		mUriMatcher.addURI( AUTHORITY,  USE_TIMEPICKER_CHOICE, USE_TIMEPICKER_CHOICE_NO );
		mUriMatcher.addURI( AUTHORITY,  USE_INFORMATION_CLIP, USE_INFORMATION_CLIP_NO );
		mUriMatcher.addURI( AUTHORITY,  USE_FIRST_SETTINGS, USE_FIRST_SETTINGS_NO );
		mUriMatcher.addURI( AUTHORITY,  USE_SAVE_LOCATION, USE_SAVE_LOCATION_NO );
		mUriMatcher.addURI( AUTHORITY,  USE_CULENDAR_VIEW, USE_CALENDAR_VIEW_NO );
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		LogWriter.e(TAG, "query:"+uri.toString());
		
		// The caller's projection becomes the cursor's column list. If it does not contain the
		// path name, the cursor has no rows.
		MatrixCursor result = new MatrixCursor( projection );
		
        mSettings = getContext().getSharedPreferences(ELENOTE_PREFERENCE,
                Context.MODE_PRIVATE);
        
        // Rows are full-width arrays in which only the column named like the path is set. The
        // int-valued calendar view preference uses the Integer array.
        String[] value = new String[projection.length];
        Integer[] value2 = new Integer[projection.length];
        
		switch( mUriMatcher.match( uri ) ){
		case USE_TIMEPICKER_CHOICE_NO:
			// For example, a projection {"use_timepicker_choice"} on the use_timepicker_choice
			// path gives one row with the stored choice, or "use_timepicker_original" when none is
			// stored. Each repeat of the name in the projection adds another row.
			for(int i = 0; i < projection.length; i++){
				if(projection[i] != null){
					if(projection[i].equals(USE_TIMEPICKER_CHOICE)){
						value[i] = mSettings.getString(USE_TIMEPICKER_CHOICE, USE_TIMEPICKER_ORG);
						LogWriter.e(TAG, "query:" + value[i].toString());
						result.addRow(value);
					}
				}
			}
			break;
		case USE_INFORMATION_CLIP_NO:
			for(int i = 0; i < projection.length; i++){
				if(projection[i] != null){
					if(projection[i].equals(USE_INFORMATION_CLIP)){
						value[i] = mSettings.getString(USE_INFORMATION_CLIP, USE_NONE);
						LogWriter.e(TAG, "query:" + value[i].toString());
						result.addRow(value);
					}
				}
			}
			break;
		// 初回設定を確認する
		case USE_FIRST_SETTINGS_NO:
			for(int i = 0; i < projection.length; i++){
				if(projection[i] != null){
					if(projection[i].equals(USE_FIRST_SETTINGS)){
						
						// The boolean is returned as the text "1" or "0"; an unset preference
						// reads as false and gives "0".
						if(mSettings.getBoolean(USE_FIRST_SETTINGS, false)){
							value[i] = "1";
						} else {
							value[i] = "0";
						}
						LogWriter.e(TAG, "query:" + value[i].toString());
						result.addRow(value);
					}
				}
			}
			break;
		// 保存先を確認する
		case USE_SAVE_LOCATION_NO:
			for(int i = 0; i < projection.length; i++){
				if(projection[i] != null){
					if(projection[i].equals(USE_SAVE_LOCATION)){
						// "NO_ELENOTE" is returned when save_location has never been stored.
						value[i] = mSettings.getString(USE_SAVE_LOCATION, USE_NO_ELENOTE);
						LogWriter.e(TAG, "query:" + value[i].toString());
						result.addRow(value);
					}
				}
			}
			break;
		// 選択しているカレンダービューの形式を返す
		case USE_CALENDAR_VIEW_NO:
			for(int i = 0; i < projection.length; i++){
				if(projection[i] != null){
					if(projection[i].equals(USE_CULENDAR_VIEW)){
						// An unset calendar view reads as 1.
						value2[i] = mSettings.getInt(USE_CULENDAR_VIEW, 1);
						LogWriter.e(TAG, "query:" + value2[i].toString());
						result.addRow(value2);
					}
				}
			}
			break;
		// A URI that matches no path gives an empty cursor with the caller's columns.
		default:
			LogWriter.e(TAG, "query:default");
			break;
		}
		
		LogWriter.e(TAG, "query:End");
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		
		LogWriter.e(TAG, "update:" + uri.toString());
		
        mSettings = getContext().getSharedPreferences(ELENOTE_PREFERENCE,
                Context.MODE_PRIVATE);
        
		switch( mUriMatcher.match( uri ) ){
		case USE_INFORMATION_CLIP_NO:
			if(values != null){
				// The value under the information_clipboard key is stored in its toString form, so
				// non-string values are saved as their text.
				String str = values.get(USE_INFORMATION_CLIP).toString();
				LogWriter.e(TAG, "update:" + str);
				// commit writes synchronously and returns only once the value is stored.
				mSettings.edit().putString(USE_INFORMATION_CLIP, str).commit();
			}
			
			break;
		default:
			break;
		}
		
		LogWriter.e(TAG, "update:End");
		
		// Returns 0 for every URI, including after a successful write.
		return 0;
	}

}
