/*
 * Receives alarm broadcasts for calendar events and, unless the "save_location" preference is
 * "google", posts a notification that opens the plan view activity for that event. onReceive
 * copies the broadcast extras into instance fields, and the other methods read those fields, so
 * they give meaningful results only after onReceive has filled them. For a repeating event
 * (non-empty rule), getInterval works out the next occurrence from the RRULE text, and a ".Alarm"
 * broadcast carries the next start time on so the next alarm can be scheduled. The remaining
 * methods parse BYDAY, BYMONTHDAY and UNTIL from the rule, or check the events provider for
 * deleted occurrences.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * スケジュールのアラームのあった際に来るブロードキャストを受け取るBroadcastReceiverのサブクラスです。
 */
public class NotificationSet extends BroadcastReceiver {

	private static final String TAG = NotificationSet.class.getSimpleName();

	private Context mContext;
	private NotificationManager mManager;
    final private static Uri TABLE_EVENTS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/events");

	/**
	 * Per-broadcast state, filled from the intent extras in onReceive and read by every other
	 * method; time holds the alarm time in epoch milliseconds as a decimal string.
	 */
	private Bundle bundle;
	private String time;
	private String title;
	private int createID;
    private String rule;
    private int minutes;
    private int eventID;

	@Override
	public void onReceive(Context context, Intent intent) {
		
        // VelbemexCalendarの場合のみアラームの通知を表示
	    android.content.SharedPreferences eleNotePref = EleNotePackageUtil.getEleNotePreference(context);
        final String saveLocation = eleNotePref.getString("save_location", "google");
        if (!saveLocation.equals("google")) {
        	// Fields are only assigned in this branch, so when the preference is "google" the rule
        	// check below sees whatever rule already held (null on a fresh instance).
        	bundle = intent.getExtras();
        	time = bundle.getString("time");
        	title = bundle.getString("title");
        	createID = bundle.getInt("createID");
        	LogWriter.d(TAG, "Notification createID--->" + createID);
        	rule = bundle.getString("rule");
        	minutes = bundle.getInt("minutes");
        	eventID = bundle.getInt("eventID");
        	mContext = context;
        	mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        	LogWriter.d(TAG, "Notification");
        	sendNotification();
        }
    	
    	//繰り返しのときにAlarmManagerを回し続けるため
    	if (rule != null && !rule.equals("")) {
    		LogWriter.d(TAG, "Notification_AlarmSet");
    		// time is the alarm time, so adding minutes gives the start time; getInterval returns
    		// the next start minus minutes, which is the next alarm time. For example, with
    		// minutes=10 and a daily alarm at 9:50, the start is 10:00 and the result is 9:50 the
    		// next day.
    		time = Long.toString(getInterval(rule, getStartDateMill(Long.parseLong(time), minutes), minutes, false));
            Intent repeatInt = new Intent(EleNotePackageUtil.getPackageName(mContext) + ".Alarm");
            
            // Adds the lead minutes back, so the outgoing "time" extra is the next start time
            // (10:00 the next day in the example above), not the alarm time.
            String setTime = Long.toString(Long.parseLong(time) + (minutes * 60 *1000L));
            
            Date dt2 = new Date();
            dt2.setTime(Long.parseLong(setTime));
            LogWriter.d(TAG,"Notification to Alarm -> setTime-------->"  + dt2.toLocaleString() );
            
            repeatInt.putExtra("time", setTime);
            repeatInt.putExtra("title", title);
            // The keys differ from the ones onReceive reads, and event_id and minutes are sent as
            // strings, so the receiver of ".Alarm" must use these names and types.
            repeatInt.putExtra("reminders_id", createID);
            repeatInt.putExtra("event_id", Integer.toString(eventID));
            repeatInt.putExtra("rrule", rule);
            repeatInt.putExtra("minutes", Integer.toString(minutes));
            mContext.sendBroadcast(repeatInt);
    	}
	}

	/**
	 * アラームのタイミングで通知を行う
	 */
	public void sendNotification()
	{
		Notification n = new Notification();

		n.icon = R.drawable.icon_app;
		n.tickerText = mContext.getResources().getString(R.string.notificationMessage);
		n.defaults = Notification.DEFAULT_VIBRATE;

		n.setLatestEventInfo(mContext,
				mContext.getResources().getString(R.string.notificationTitle),
				title,
				pendingIntent());
		// createID is the notification id, so a later alarm with the same createID replaces this
		// notification instead of adding a new one.
		mManager.notify(createID, n);
	}

	/**
	 * アラームのタイミングで通知があったときに、通知から飛ぶ予定詳細の送る値を設定する。
	 *
	 * @return PendingIntent
	 */
	public PendingIntent pendingIntent() {
		Intent i = new Intent();
		i.setClassName(EleNotePackageUtil.getPackageName(mContext), EleNotePackageUtil.getClassPackage() + ".calendar.CalendarPlanViewActivity");
		i.putExtra("id", createID);
		// Sends the start time (alarm time plus minutes) for display, not the alarm time itself.
		i.putExtra("startTime", getStartDateMill(Long.parseLong(time), minutes));
		i.putExtra("eventID", eventID);
		// アラームからの起動であることを伝える
		i.putExtra("is_from_alarm",true);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Using createID as the request code keeps each event's PendingIntent separate;
		// FLAG_CANCEL_CURRENT replaces an existing one so the extras are always current.
		PendingIntent pi = PendingIntent.getActivity(mContext, createID, i, PendingIntent.FLAG_CANCEL_CURRENT );
		return pi;
	}

	/**
	 * アラームのタイミングでNotificationが呼ばれるブロードキャスト用のPendingIntentを取得する。
	 *
	 * @return PendingIntent
	 */
	public PendingIntent alarmPendingIntent() {

		// Uses the same extra keys and types that onReceive reads, so broadcasts from this
		// PendingIntent go back through onReceive.
		Intent intent = new Intent(EleNotePackageUtil.getPackageName(mContext) + ".Notification");

		intent.putExtra("time", time);
		intent.putExtra("title", title);
		intent.putExtra("createID",createID);
		//繰り返しのときにAlarmManagerを回し続けるため
		intent.putExtra("rule", rule);
		intent.putExtra("minutes", minutes);
		intent.putExtra("eventID", eventID);

		// With flags 0, an existing PendingIntent with the same request code and an equal intent
		// is returned as is, keeping its old extras.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, createID, intent, 0);
		return pi;
	}
	
	/**
	 * time値以降の一番近いRRULE値からAlarmManagerにセットするインターバルを取得する。
	 *
	 * @param rule RULE値
	 * @param time TimeInMillis形式の起動時間
	 * @param minutes アラームから開始時刻までの分数
	 * @param reflg trueの場合、timeにminutesを加えた時刻を基準にする
	 * @return TimeInMillis形式のインターバル
	 */
	public long getInterval(String rule ,long time, int minutes, boolean reflg){
	    Calendar nCal = Calendar.getInstance();
	    nCal.setTimeInMillis(time);
	    int mYear = nCal.get(Calendar.YEAR);
	    int mMonth = nCal.get(Calendar.MONTH);
	    int mDay = nCal.get(Calendar.DAY_OF_MONTH);
	    int mWeek = nCal.get(Calendar.DAY_OF_WEEK);
	    
	    Calendar aCal = Calendar.getInstance();
	    aCal.setTimeInMillis(time);
	    
	    // With reflg the reference point moves minutes ahead, so a time passed in as an alarm time
	    // is treated as the start time.
	    if(reflg){
	    	nCal.setTimeInMillis(time);
	    	nCal.add(Calendar.MINUTE, minutes);
	    	mYear = nCal.get(Calendar.YEAR);
	    	mMonth = nCal.get(Calendar.MONTH);
	    	mDay = nCal.get(Calendar.DAY_OF_MONTH);
	    	mWeek = nCal.get(Calendar.DAY_OF_WEEK);
		    aCal.setTimeInMillis(time);
		    aCal.add(Calendar.MINUTE, minutes);		    	
	    }
	    
	    // The next day at the same clock time; the extra day is added only if the result is still
	    // before the reference time.
	    if(rule.indexOf("FREQ=DAILY") != -1 ){
	    	LogWriter.d(TAG, "DAY");
		    aCal.set(Calendar.YEAR, mYear);
		    aCal.set(Calendar.MONTH, mMonth);
		    aCal.set(Calendar.DAY_OF_MONTH, mDay);
		    aCal.add(Calendar.DAY_OF_MONTH, 1);
		    if(aCal.compareTo(nCal) < 0){
		    	aCal.add(Calendar.DAY_OF_MONTH, 1);
		    }
	    }else if(rule.indexOf("FREQ=WEEKLY") != -1){
	    	LogWriter.d(TAG, "WEEK");
		    aCal.set(Calendar.YEAR, mYear);
		    aCal.set(Calendar.MONTH, mMonth);
		    aCal.set(Calendar.DAY_OF_MONTH, mDay);
		    // Moves one week ahead first, and the branches below then shift that date to the BYDAY
		    // weekday.
		    aCal.add(Calendar.DAY_OF_MONTH, 7);

		    // getAlarmWeek returns SATURDAY+1 (8) when BYDAY is missing or unknown. That value is
		    // treated like the start weekday, so the alarm stays on the same weekday one week
		    // later.
		    int aWeek = getAlarmWeek(); 
		    if(aWeek == mWeek || aWeek > Calendar.SATURDAY){
		    	LogWriter.d(TAG, "alarmWeek == mWeek");
		    	if(aCal.compareTo(nCal) < 0){
		    		aCal.add(Calendar.DAY_OF_MONTH, 7);
		    	}
		    }else if (aWeek > mWeek){
		    	LogWriter.d(TAG, "alarmWeek > mWeek");
		    	aCal.add(Calendar.DAY_OF_MONTH, aWeek - mWeek - 7);
		    }else{
		    	LogWriter.d(TAG, "alarmWeek < mWeek");
		    	// For example, with mWeek=FRIDAY(6) and aWeek=MONDAY(2), ad=3. The 7 days added
		    	// above are taken back, so the alarm moves 3 days ahead to the next Monday.
		    	int ad =  7 - mWeek + aWeek;
		    	aCal.add(Calendar.DAY_OF_MONTH, ad - 7);
		    }
	    
	    }else if(rule.indexOf("FREQ=MONTHLY") != -1){
	    	LogWriter.d(TAG, "MONTH");
	    	// Tries the following months one by one, skipping any month shorter than the
	    	// BYMONTHDAY day. aCal keeps its own day and time. For example, aDay=31 from January
	    	// 31 skips February and lands on March 31. With no BYMONTHDAY, aDay is 0 and the next
	    	// month always qualifies.
	    	boolean isNextMonth = true;

	    	Calendar jCal = Calendar.getInstance();
	    	int lday = nCal.getActualMaximum(Calendar.DAY_OF_MONTH);
	    	int aDay = getAlarmMonthDay();
	    	int addCount = 1;
	    	while(isNextMonth){
			    jCal.set(Calendar.YEAR, mYear);
			    jCal.set(Calendar.MONTH, mMonth);
			    jCal.set(Calendar.DAY_OF_MONTH, 1);
			    jCal.add(Calendar.MONTH, addCount);
			    int maxDay = jCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			    if(maxDay >= aDay){
				    aCal.set(Calendar.YEAR, mYear);
				    aCal.set(Calendar.MONTH, mMonth);
				    aCal.add(Calendar.MONTH, addCount);
				    if(aCal.compareTo(nCal) < 0){
				    	isNextMonth = true;
				    }else{
				    	isNextMonth = false;
				    }
			    }else{
			    	isNextMonth = true;
			    }
			    addCount++;
	    	}
	    
	    }else if(rule.indexOf("FREQ=YEARLY") != -1){
	    	LogWriter.d(TAG, "YEAR");
	    	// Tries the same month in later years, skipping years where that month is shorter than
	    	// aCal's day, so a February 29 start skips three years and lands four years later.
	    	boolean isNextYear = true;
	    	
	    	Calendar jCal = Calendar.getInstance();
	    	int lday = nCal.getActualMaximum(Calendar.DAY_OF_MONTH);
	    	int addCount = 1;
	    	while(isNextYear){
			    jCal.set(Calendar.YEAR, mYear);
			    jCal.set(Calendar.MONTH, mMonth);
			    jCal.set(Calendar.DAY_OF_MONTH, 1);
			    jCal.add(Calendar.YEAR, addCount);
			    int maxDay = jCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			    if(maxDay >= aCal.get(Calendar.DAY_OF_MONTH)){
				    aCal.set(Calendar.YEAR, mYear);
				    aCal.add(Calendar.YEAR, addCount);
				    if(aCal.compareTo(nCal) < 0){
				    	isNextYear = true;
				    }else{
				    	isNextYear = false;
				    }	    	
			    }else{
			    	isNextYear = true;
			    }
			    addCount++;
	    	}	    
	    }
	    
	    //開始時刻からminutes分前をアラーム時刻とする
	    aCal.add(Calendar.MINUTE, - minutes);
	    long interval = aCal.getTimeInMillis();
	    
	    Date dt = new Date();
	    dt.setTime(interval);
	    LogWriter.d(TAG,"testDAILYNotificationSET=" + dt.toLocaleString() );
	    
	    return interval;
	}
	
	/**
	 * 開始時刻（表示用）を取得
	 * 
	 * @param start アラーム時刻
	 * @param offset 開始時刻までの分数
	 * @return 開始時刻
	 */
	public long getStartDateMill(long start, long offset) {
		// Converts the offset in minutes to milliseconds and adds it, turning an alarm time into
		// the event start time.
		long mMinutes = offset * 60 * 1000;	// ミリ秒に変換
		start = start + mMinutes;
		return start;
	}

	/**
	 * 月日繰り返し時の、日に当たる値を取得する
	 * 
	 * @return アラーム設定の日
	 */
	public int getAlarmMonthDay(){
		int alDay = 0;
		
		// Reads the text after "BYMONTHDAY=" (11 characters) up to the next semicolon as an int,
		// and returns 0 when the key is absent.
		int ruleIndex = rule.indexOf("BYMONTHDAY=");
		if(ruleIndex != -1){
			String tmpStr = rule.substring(ruleIndex + 11);
			String[] arrayRule = tmpStr.split(";");
			alDay = Integer.parseInt(arrayRule[0]);
		}
		
		return alDay;
	}
	
	/**
	 * 週繰り返し時の、曜日に当たる値を取得する
	 * 
	 * @return アラーム設定の曜日
	 */
	public int getAlarmWeek(){
		// SATURDAY+1 (8) is the "no weekday" result, kept when BYDAY is missing or its value is
		// not one of the single two-letter codes below (for example "MO,WE").
		int alWeek = Calendar.SATURDAY + 1;
		
		int ruleIndex = rule.indexOf("BYDAY=");
		if(ruleIndex != -1){
			// Skips the 6 characters of "BYDAY=" and keeps only the text before the next
			// semicolon.
			String tmpStr = rule.substring(ruleIndex + 6);
			String[] arrayRule = tmpStr.split(";");
			String alStrWeek = arrayRule[0];
			if(alStrWeek.equals("SU")){
				alWeek = Calendar.SUNDAY;
			}else if(alStrWeek.equals("MO")){
				alWeek = Calendar.MONDAY;
			}else if(alStrWeek.equals("TU")){
				alWeek = Calendar.TUESDAY;
			}else if(alStrWeek.equals("WE")){
				alWeek = Calendar.WEDNESDAY;
			}else if(alStrWeek.equals("TH")){
				alWeek = Calendar.THURSDAY;
			}else if(alStrWeek.equals("FR")){
				alWeek = Calendar.FRIDAY;
			}else if(alStrWeek.equals("SA")){
				alWeek = Calendar.SATURDAY;
			}
		}
		return alWeek;
	}
	
    /**
     * ルール値において、startよりしたのUNTILが設定されているかチェックを行い
     * 繰り返しの削除を行うかの判断を行う。
     *
     * @return 終了フラグ
     */
	public boolean isUntilAfterDelete(){
		boolean isdel = false;
		if(rule != null && !rule.equals("")){
			int ruleIndex = rule.indexOf("UNTIL=");
			if(ruleIndex != -1){
				
		    	String tmpStr = rule.substring(ruleIndex + 6);
		    	String[] arrayStrUntile = tmpStr.split(";");
		    	String strUNTIL = arrayStrUntile[0];
	
		    	SimpleDateFormat dataAdd = new SimpleDateFormat("yyyyMMdd HH:mm");
		    	Date date = new Date();
		    	long setTime = 0;
		    	
		    	//日付のみの場合
		    	if(strUNTIL.length() <= 8){
		    		try{
		    			date = dataAdd.parse(strUNTIL + " 00:00");
		    		}catch (ParseException e){
		    			e.printStackTrace();
		    		}
		    		setTime = date.getTime();
		    		
		    	}else{
		    		try{
		    			date = dataAdd.parse(strUNTIL.substring(0, 8) + " " + strUNTIL.substring(9, 11) + ":" + strUNTIL.substring(11, 13));
		    		}catch (ParseException e){
		    			e.printStackTrace();
		    		}
		    		setTime = date.getTime();
		    	}
		    	
		    	//予定の開始時刻を求める。
                long planStartTime = Long.parseLong(time) + (minutes * 60 * 1000L);
		    	// true when UNTIL falls before this occurrence's start time (alarm time plus
		    	// minutes), meaning the series has ended.
		    	if(setTime < planStartTime){
		    		isdel = true;
		    	}
			}
		}
		
		return isdel;
	}
	
    /**
     * 指定された時刻の繰り返し予定に削除フラグ付きのものがあるか
     *
     * @param mTime アラーム時刻
     * @return 削除フラグ付きの予定がある場合true
     */
	public boolean isThisDeleteExecute(long mTime){
		boolean isDelete = false;

        // Matches rows whose _sync_id equals eventID and whose eventStatus is 2, the rows treated
        // here as deleted occurrences.
        String where = "_sync_id=" + eventID
                + " AND " + "eventStatus=" + 2;
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(TABLE_EVENTS, null, where, null, null);
        if(cursor != null){

            while(cursor.moveToNext()){

                LogWriter.d(TAG, "cursorCNT---->" + cursor.getCount());
                // Converts the given alarm time to the occurrence start time so it can be compared
                // with dtstart.
                long scheduleDtstart = mTime + (minutes * 60 * 1000L);
                //終日予定の場合はデフォルトのタイムゾーンの表示毎に合わせる。
                int iAllDay = cursor.getInt(cursor.getColumnIndex("allDay"));
                long strMillStart = cursor.getLong(cursor.getColumnIndex("dtstart"));
                if(iAllDay == 1){
                    // All-day dtstart values are shifted by the default zone's raw offset, which
                    // ignores daylight saving time, so that they line up with local-time starts.
                    strMillStart = strMillStart - TimeZone.getDefault().getRawOffset();
                }
                long deletePlanDtstart = strMillStart;

                Date logDate = new Date();
                logDate.setTime(deletePlanDtstart);
                LogWriter.d(TAG, "logDate deletePlanDtstart---->" + logDate.toLocaleString());
                // Needs an exact millisecond match; the first matching row ends the loop, and the
                // cursor is still closed below.
                if(scheduleDtstart == deletePlanDtstart){
                    isDelete = true;
                    break;
                }
            }
            cursor.close();
        }

		return isDelete;
	}
}
