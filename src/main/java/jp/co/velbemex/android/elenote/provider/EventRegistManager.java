/*
 * Registers an all-day event for a chosen date, either in the app's own calendar provider or in
 * the system calendar provider, and attaches a photo to that event. The constructor reads the
 * "save_location" preference once and picks the event and calendar URIs, and insert and
 * saveInfomationData both depend on that choice. insert finds the first writable calendar, turns
 * the date string into UTC midnight with getLongDayOnley, adds the event, and records an
 * originalevents row that points back to this app. saveInfomationData stores the photo as a JPEG
 * plus a square thumbnail, adds a photomemo row, and links it to the event id through the
 * information table.
 */
package jp.co.velbemex.android.elenote.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.util.BitmapProcessing;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class EventRegistManager{
	/**
	 * The same timestamp names both the full image and its thumbnail, so the two files share one
	 * name in different folders.
	 */
	private static final String DATEFORMAT = "yyyyMMddHHmmssSSS"; //写真のタイトルを設定するフォーマット

    // 1日のミリ秒数 (24 * 60 * 60 * 1000)
    private static final long ONE_DAY_MILLIS = 86400000L;


	//Elenote用のデータベースAPIのURI一覧
	private static final Uri TABLE_EVENTS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/events");
	private static final Uri TABLE_CALENDARS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/calendars");
	private static final Uri TABLE_ORIGINALEVENTS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/originalevents");
	private static final Uri TABLE_INFOMATIONS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/information");
	private static final Uri PHOTO_CONTENT_URI = Uri.parse("content://jp.co.velbemex.android.elenote.contents/photomemo");	//フォトメモの登録URI
	
	/**サムネイルの保存フォルダ */
	private static final String THUMBNAILPATH = getSdCardPath() + "/VELBEMEX/PHOTO/Thumbnails/";
	/** フォトメモの保存フォルダ設定*/
	private static final String FOLDERPATH = getSdCardPath() + "/VELBEMEX/PHOTO/";
	
	// ログ用タグ.
	private static final String LOG_TAG = EventRegistManager.class.getSimpleName();
	
	Context mContext;
	ContentResolver mContentResolver;
	Uri mSendEventsUri;
	Uri mSendCalendarsUri;
	/**
	 * Only the exact value "local" selects the app's own provider; when the preference is unset
	 * the value is "google".
	 */
	String mSaveLocation;
	

	public EventRegistManager(Context context){
		mContext = context;
		mContentResolver = mContext.getContentResolver();
        
        SharedPreferences mSettings = mContext.getSharedPreferences("jp.co.velbemex.android.elenote.preference", Context.MODE_PRIVATE);

        mSaveLocation = mSettings.getString("save_location", "google");
		// Build.VERSION.SDK is the API level as a string. Below level 8 the older "calendar"
		// authority is used, otherwise "com.android.calendar".
		int ver = Integer.parseInt(Build.VERSION.SDK);
		if (mSaveLocation.equals("local")) {
			
			mSendEventsUri = EventRegistManager.TABLE_EVENTS;
			mSendCalendarsUri = EventRegistManager.TABLE_CALENDARS;

		} else {
			// API Level 8 未満であるか否か
			if(ver < 8){
				mSendEventsUri = Uri.parse("content://calendar/events");
				mSendCalendarsUri = Uri.parse("content://calendar/calendars");
			} else {
				mSendEventsUri = Uri.parse("content://com.android.calendar/events");
				mSendCalendarsUri = Uri.parse("content://com.android.calendar/calendars");
			}
		}
	}


    /** 
     * 最初のGoogleカレンダーIDを取得.
     * 書き込みOKの権限を持ったカレンダーを取得、アカウントタイプの情報からGoogleカレンダーIDを選択しIDを返す。<br>
     * @return Google カレンダーID（見つからない場合は -1）
     */
    private long getFirstCalendarId() {
		// Stays -1 when the cursor is null, has no rows, or has no row that meets the account
		// rule.
		long returnId = -1L;
    	ColumnNameManager columnNameManager = new ColumnNameManager(mContext);
        Cursor cursor = null;

        // The access-level column name comes from ColumnNameManager, so the same ">=600"
        // writable-calendar filter works against either provider.
        cursor = mContentResolver.query(
        		mSendCalendarsUri,
				null,
				columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING + ">=600",
				null,
				null);
        if (cursor != null) {
			while (cursor.moveToNext()) {
				// "account_type" 列が存在しないプロバイダの場合は、最初のカレンダーを採用する
	    		if(cursor.getColumnIndex("account_type") == -1 || "com.google".equals(cursor.getString(cursor.getColumnIndex("account_type")))) {
		        	 LogWriter.d(LOG_TAG, "saveCalendar name=" + cursor.getString(cursor.getColumnIndex(columnNameManager.getGroupTable().COLUMN_NAME_DISPLAY_NAME_STRING)));
		        	 // 先頭列のカレンダーID
		        	 returnId = cursor.getLong(0);
	        		 break;
	    		}
			}
			// Closed after the loop whether it ended by break or by running out of rows.
			cursor.close();
	    }

        return returnId;
    }

    
    /**
     * SDカードのパスを取得する
     * @return SDカードへのファイルパス
     */
    public static String getSdCardPath(){
        File file = Environment.getExternalStorageDirectory();
        return file.toString();
    }

    
    /**
     * Returns the new information row id, or -1 when filePath cannot be decoded or the full-size
     * copy cannot be written. eventId is stored as given. The name is "CalendarGoogle" only when
     * save_location is exactly "google", and "Calendar" for any other value.
     */
    public long saveInfomationData(long eventId,String title , String filePath){
		
		String name = "Calendar";
		if (mSaveLocation.equals("google")) {
		    name = "CalendarGoogle";
		}

		Bitmap mainBitmap = BitmapFactory.decodeFile(filePath);
		if (mainBitmap == null) {
			return -1L;
		}
		Date date = new Date();
		// A SimpleDateFormat with no locale or zone set formats in the device's default time zone.
		DateFormat df = new SimpleDateFormat(DATEFORMAT);
		String photoTitle = df.format(date);
		
		String mainPath = FOLDERPATH + photoTitle + ".jpg";		
		File folder = new File(FOLDERPATH);
		if(!folder.exists()){
			folder.mkdirs();
		}
		
		try {
			FileOutputStream mainOut = new FileOutputStream(mainPath);
			// Re-encoding the decoded bitmap means the saved file is JPEG whatever format the
			// source file had.
			mainBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mainOut);
			mainOut.close();
		    
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		    return -1L;
		} catch (IOException e) {
		    e.printStackTrace();
		    return -1L;
		}
		
		File file = new File(THUMBNAILPATH);
		if(!file.exists()){
			file.mkdirs();
		}
		
		// A failure here is only printed; the photo is still registered with its full-size path.
		try {
			FileOutputStream thumbOut = new FileOutputStream(THUMBNAILPATH + photoTitle + ".jpg");
			Bitmap bitmap = BitmapProcessing.resizeSquareBitmap(filePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbOut);
		    thumbOut.close();
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		} catch (IOException e) {
		    e.printStackTrace();
		}
    	
		File titleFile = new File(filePath);
		// The title is the source file's own name, for example "IMG_1.png" for
		// ".../DCIM/IMG_1.png", not the generated timestamp name.
		String titleName = titleFile.getName();
		
        //DBメモに登録
        ContentValues contentValues = new ContentValues();
        contentValues.put("filename", mainPath);
        contentValues.put("titlename", titleName);
        Uri uri = mContentResolver.insert(PHOTO_CONTENT_URI, contentValues);
        
        
        ContentValues values = new ContentValues();
        values.put("_myName", name);
        values.put("_myRowId", eventId);
        values.put("_targetUri", uri.toString());
        // The photomemo row URI serves as both the target and the icon of the information entry.
        values.put("_iconUri", uri.toString());
        values.put("_orderNo", 1);

        Uri informationUri = mContentResolver.insert(TABLE_INFOMATIONS, values);

    	// Path segment 1 of a URI such as ".../information/5" is "5", which becomes the returned
    	// id.
    	return Long.parseLong(informationUri.getPathSegments().get(1));
    }
    
    

	/**
	 * 書き込み可能な最初のカレンダーに、件名：title、日付：選択した日付 の予定を保存する.
	 * @param title 登録する予定の件名
	 * @param selectDay 選択した日付の文字列
	 * @return 登録した予定のイベントID（登録できない場合は -1）
	 */
	public long insert(String title, String selectDay) {

       	long res_time = -1;
            
		// 書き込み可能な最初のカレンダーIDを取得
		long calendarId = getFirstCalendarId();
		// With no writable calendar, nothing is inserted and -1 is returned.
		if(calendarId == -1) { return res_time; }
		
		long selectDayMillis;
        selectDayMillis =  getLongDayOnley(selectDay);
		// getLongDayOnley returns 0 when the date string cannot be parsed, so 0 serves as the
		// failure marker here.
		if(selectDayMillis == 0) { return res_time; }
	    
		// 登録する予定の値
		ContentValues values = new ContentValues();

		// カレンダーIDと件名、開始時刻、日付イベントフラグ、選択日をそれぞれ設定
		values.put("calendar_id", calendarId);
		values.put("title", title);
		// dtstart is UTC midnight of the chosen day, which agrees with the "UTC" eventTimezone
		// given to this all-day event.
		values.put("dtstart", selectDayMillis);
		values.put("eventTimezone", "UTC");
		values.put("allDay", 1);
		values.put("hasAlarm", 0);
		values.put("eventStatus", 1);
		// 終了時間は、開始日時 ＋ 1日(24時間) * 1 = 翌日の0:00:00にする
		values.put("dtend", selectDayMillis + (ONE_DAY_MILLIS * 1));
		// lastDate uses the same next-midnight value as dtend.
		values.put("lastDate", selectDayMillis + (ONE_DAY_MILLIS * 1));

		// Googleカレンダーの場合はDBに登録するタイプを指定
		Cursor gCursor =
			mContentResolver.query(
					mSendEventsUri,
					null,
					null,
					null,
					null);
		// The whole events table is queried only to check whether a _sync_account_type column
		// exists. When it does, the new row is given the "com.google" account type.
		if (gCursor != null) {
			if (gCursor.getColumnIndex("_sync_account_type") != -1) {
				values.put("_sync_account_type", "com.google");
			}
			gCursor.close();
		}

		// 上記の登録カレンダーの、登録カレンダーIDのカレンダーに予定を追加
		Uri uri = mContentResolver.insert(mSendEventsUri, values);

		LogWriter.d("EventRegistManager", "insert uri=" + uri + " calendarId=" + calendarId);

		// 戻り値のUriからイベントIDを返す
		String resEventID = uri.getPathSegments().get(1);
		// In the app's own provider, a follow-up update on the returned URI sets the new event's
		// _sync_id to its own row id.
		if (mSaveLocation.equals("local")) {
			values = new ContentValues();
			values.put("_sync_id", resEventID);
			mContentResolver.update(uri, values, null, null);
		}

		// 原本情報を登録
		values = new ContentValues();
		values.put("event_id", resEventID);
		values.put("app_name", "jp.co.velbemex.android.elenote");
		values.put("class_name",	"jp.co.velbemex.android.elenote.calendar.CalendarPlanViewActivity");
		values.put("save_place",
				mSaveLocation);
		// This checks for "local", so every other save_location value gives "CalendarGoogle".
		if (mSaveLocation.equals("local")) {
			values.put("creater_name",	"Calendar");
		} else {
			values.put("creater_name",	"CalendarGoogle");
		}
		mContentResolver.insert(TABLE_ORIGINALEVENTS, values);
		// The id was taken from path segment 1 of the insert URI, for example "12" from
		// ".../events/12".
		res_time = Long.parseLong(resEventID);	       
		
		return res_time;
	}

	
    /**
     * 日付文字列から日付だけのミリ秒を返す.<br>
     * 
     * @param dayTime 日付文字列
     * @return 日付だけのミリ秒
     */
    public long getLongDayOnley(String dayTime) {
    	long result = 0;
    	try {
			DateFormat mCalDate;
                mCalDate = android.text.format.DateFormat.getDateFormat(mContext);
			
			mCalDate.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat mCalTime = new SimpleDateFormat("HH:mm:ss");
			mCalTime.setTimeZone(TimeZone.getTimeZone("UTC"));
			
            Date mDate = mCalDate.parse(dayTime);
            
    		// The parsed instant is passed through android.text.format.Time, and normalize(true)
    		// gives it back as milliseconds.
    		Time castTime = new Time();
    		castTime.set(mDate.getTime());
    		result = castTime.normalize(true);

            // UTCのゾーンオフセット分を補正する
            if(result != 0){
                Calendar mCalendar = Calendar.getInstance();
                mCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                mCalendar.setTimeInMillis(result);
                
                result = mCalendar.getTimeInMillis() - mCalendar.get(Calendar.ZONE_OFFSET);
                LogWriter.d(LOG_TAG, "getLongDayOnley dayTime="+ dayTime +" castCal="+ mCalendar);
            }

            Date logtest = new Date();
            logtest.setTime(result);

		} catch (Exception e) {
			e.printStackTrace();
		}
   	  return result;
    }
}
