/*
 * Downloads a holiday calendar in the background and replaces the rows of HolidayTable with one
 * row per start date found. doInBackground builds a feed address covering the start of last year
 * to the end of next year. It reads the whole reply and strips the script wrapper, then stores
 * each entry's title with its start time as milliseconds and as date text. A progress dialog shows
 * while the task runs. When callback is set, onPostExecute records that first settings are done
 * and opens the calendar view used last.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import jp.co.velbemex.android.elenote.calendar.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.WeeklyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HolidayLoadTask extends AsyncTask<Integer, Integer, Integer> {

	private final Context context;
	private final ProgressDialog dialog;
	private final String url;
	/**
	 * When true, the context must be an Activity, since onPostExecute casts it and finishes it.
	 */
	private final boolean callback;
	

	public HolidayLoadTask(Context context ,boolean callback,String url) {
		this.context = context;
		this.url = url;
		this.dialog = new ProgressDialog(this.context);
		this.dialog.setMessage(context.getString(R.string.msg_get_holidays));
		this.callback = callback;
	}
	@Override
	public void onPreExecute() {
		this.dialog.show();
	}

	@Override
	protected Integer doInBackground(Integer... arg0) {
		LogWriter.d("HolidayLoadTask", "doInBackground");
		URL url;
		InputStream is = null;
		ContentDBHelper holidayDB;
		SQLiteDatabase db;
		holidayDB = new ContentDBHelper(this.context);
		db = holidayDB.getWritableDatabase();
		
		// Old rows are removed before the download, in a transaction that is kept only when the
		// download and parse succeed, so a failure leaves the old holidays.
		db.beginTransaction();
		db.delete("HolidayTable", null, null);
		try {
			Time time = new Time();
			
			// Window example: run in year Y, start becomes January 1 of Y-1 and end December 31 of
			// Y+1; format3339(true) gives date-only text, so the time of day is dropped.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.YEAR, -1);
			cal.set(Calendar.MONTH, 0);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			time.set(cal.getTimeInMillis());
			String start = time.format3339(true);
			cal.add(Calendar.YEAR,2);
			cal.set(Calendar.MONTH, 11);
			cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			time.set(cal.getTimeInMillis());
			String end = time.format3339(true);
			// A value starting with http is used as the full address; anything else is treated as
			// a calendar id, URL-encoded and placed into a feed query with the window, a
			// callbackHoliday script wrapper and a very high result limit.
			if (this.url.startsWith("http")) {
				url = new URL(this.url);
			} else {
				url = new URL(
						"http://www.google.com/calendar/feeds/"+
								URLEncoder.encode(this.url)+
								"/public/full-noattendees?start-min="+start+
								"&start-max="+end+
								"&alt=json-in-script&callback=callbackHoliday&max-results=1000000");
			}

			LogWriter.d("HolidayLoadTask","start="+start+" end="+end+" url="+url);
			is = url.openStream();
			InputStreamReader is2 = new InputStreamReader(is,"UTF-8");
			BufferedReader br = new BufferedReader(is2);
			String str = "",jsonStr = "";
			// Lines are joined with no separator, so the reply is parsed as one JSON text.
			while((str= br.readLine())!=null){
				jsonStr += str;
			}
			// Cuts the JSON object out of the script wrapper text, from the first '{' to the last
			// '}'. A reply with no braces keeps the old rows.
			if (jsonStr.indexOf('{') != -1 && jsonStr.indexOf('{') < jsonStr.lastIndexOf('}') + 1){
				jsonStr = jsonStr.substring(jsonStr.indexOf('{'),jsonStr.lastIndexOf('}') + 1);
				JSONObject obj = new JSONObject(jsonStr);
				JSONObject feed = obj.getJSONObject("feed");
				JSONArray entryObj = feed.getJSONArray("entry");
				
				LogWriter.d("HolidayLoadTask","doInBackground 2");
				// Each entry's title is stored once for every start time in its gd$when array, so
				// one entry can yield several rows.
				for(int i=0 ; i<entryObj.length();i++){
					JSONObject jsonObj = entryObj.getJSONObject(i);
					String title = jsonObj.getString("title");
					
					JSONArray whenObj = jsonObj.getJSONArray("gd$when");
					for(int j=0 ; j<whenObj.length();j++){
						String date = whenObj.getJSONObject(j).getString("startTime");
						ContentValues values = new ContentValues();
						Time timed = new Time();
						// The RFC 3339 start time is parsed and stored as milliseconds in date and
						// as date-only text in datetime.
						timed.parse3339(date);
						Calendar cald = Calendar.getInstance();
						cald.setTimeInMillis(timed.toMillis(true));
						
						values.put("title",title);
						values.put("date",cald.getTimeInMillis());
						values.put("datetime",timed.format3339(true));
	
						LogWriter.d("HolidayLoadTask","doInBackground put "+cald.getTime().toGMTString());
						db.insert("HolidayTable", null, values);
					}
				}
				// Reached only after every entry was inserted; any caught exception skips it, so
				// endTransaction also discards rows inserted before the failure.
				db.setTransactionSuccessful();
			}
			LogWriter.d("HolidayLoadTask","doInBackground 3");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Runs after caught failures too, closing the transaction opened before the try.
		db.endTransaction();
		db.close();
		// The task returns 1 whether or not the load succeeded, and onPostExecute does not read
		// the value.
		return 1;
	}

	@Override
	public void onPostExecute(final Integer v) {
		this.dialog.dismiss();
		if(this.callback){
			SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
			SharedPreferences.Editor ed = settings.edit();
			// first_settings is saved before the calendar activity starts.
			ed.putBoolean("first_settings", true);
			ed.commit();
			
			// Opens the monthly view unless last_calendar holds another value, in which case the
			// weekly view opens, then finishes the calling activity.
			if (settings.getString("last_calendar", "Monthly").equals("Monthly")) {
				Intent it = new Intent(this.context,MonthlyCalendarActivity.class);
				context.startActivity(it);
			} else {
				Intent it = new Intent(this.context,WeeklyCalendarActivity.class);
				context.startActivity(it);
			}
			((Activity)context).finish();
		}
	}
}
