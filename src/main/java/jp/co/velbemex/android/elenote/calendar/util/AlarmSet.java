/*
 * Schedules calendar reminder alarms with AlarmManager, either for every reminder row after the
 * device boots or for one reminder whose details arrive as intent extras. Both paths fill shared
 * fields such as time, title, rule, minutes, event_id and createID, then call setAlarm, which
 * reads them. time holds epoch milliseconds as a string and, when setAlarm runs, means the alarm
 * moment, which is the event start minus minutes. A past alarm on a repeating event is moved to
 * the next occurrence by setNextTime. setAlarm then steps past deleted occurrences with
 * getInterval and schedules nothing once the rule's UNTIL is passed.
 */
package jp.co.velbemex.android.elenote.calendar.util;

import android.app.AlarmManager;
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
import java.util.GregorianCalendar;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * State lives in instance fields. mContext and mManager are assigned only in onReceive, so the
 * other public methods rely on onReceive having run first on the same instance.
 */
public class AlarmSet extends BroadcastReceiver{
    private static final String TAG = AlarmSet.class.getSimpleName();
    
    private int event_id;
    private int minutes;
    private Context  mContext;
    private AlarmManager mManager;
    private String title;
    /**
     * Epoch milliseconds as a decimal string. It holds an event start while loading and the alarm
     * moment by the time setAlarm and pendingIntent read it.
     */
    private String time;
    private String rule;
    private long alarmTime;
    private Bundle bundle;
    /**
     * Reminder row id, used as the PendingIntent request code, so each reminder owns one alarm
     * slot.
     */
    private int createID;
    private static final Uri TABLE_EVENTS;
    private static final Uri TABLE_REMINDERS;
    static {
    	TABLE_EVENTS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/events");
    	TABLE_REMINDERS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/reminders");
    }

   
public void onReceive(Context context, Intent intent) {
	
    mContext = context;
    mManager = (AlarmManager)  context.getSystemService(Context.ALARM_SERVICE);    

// Boot path: AlarmManager alarms do not survive a reboot, so every reminder row is read back and
// rescheduled.
if( intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
    /* BOOT_COMPLETEDだった場合の処理	 */	
   
	LogWriter.d(TAG,"ACTION_BOOT_COMPLETED");
			
	String[] projection = new String[] { "_id","event_id","minutes"};
	ContentResolver cr = context.getContentResolver();
	Cursor cursor = cr.query(TABLE_REMINDERS,projection,null,null, "_id");
	
	if (cursor != null) {
		int _id;
		while (cursor.moveToNext()){   // リマインダ数分
				_id =cursor.getInt(cursor.getColumnIndex("_id"));
				 event_id = cursor.getInt(cursor.getColumnIndex("event_id"));
				 minutes  = cursor.getInt(cursor.getColumnIndex("minutes"));	
		
					/* 1.	通知対象か否か
					 * 1.1 通知対象か判別する
					 *   NO   - 次回のリマインダに移る
 					 *   YES  - 次の処理に移る
					 */
					if(isNotification(event_id,minutes)){
                    	 LogWriter.d(TAG,"ShutDown-AlarmSet:"+event_id);
						// createID is set after isNotification has filled the other fields, so the
						// PendingIntent built in setAlarm carries this reminder's row id.
						createID = _id;
					/* 2.1　アラーム登録処理を行う */
						 setAlarm();
					}
		  }		
		 cursor.close();
		}
	
}else{ 
	          /* BOOT_COMPLETED以外のアラーム時の処理 */

				bundle = intent.getExtras();
				if (bundle != null){  //エクストラがある場合の処理
				
				LogWriter.d(TAG,"AlarmSet");
				
				createID = bundle.getInt("reminders_id");
				time = bundle.getString("time");
				title = bundle.getString("title");
				rule = bundle.getString("rrule");
				// event_id and minutes arrive as strings and are parsed, so a missing or
				// non-numeric value throws NumberFormatException. reminders_id is read as an int
				// and is 0 when missing.
				event_id = Integer.parseInt(bundle.getString("event_id"));
				minutes = Integer.parseInt(bundle.getString("minutes"));
				
				// The extra time is taken as the event start: with time 1,000,000,000 and minutes
				// 10, the alarm moment is 1,000,000,000 - 600,000 = 999,400,000.
				alarmTime = Long.parseLong(time) - (minutes *60 *1000L);
				
				/* 1.	通知時間が現在時刻以降か調べる
				 *   YES  - そのままアラーム登録する
				 *   NO   - 繰り返し予定なら次回の通知時間を登録する
				 */
				
            if(isTimeOver(alarmTime)){	
            	
				LogWriter.d(TAG,"DEFAULT-TimeOverTrue"); 
         	
				// Rewrites time from the event start to the alarm moment, which is the value
				// setAlarm schedules.
				time = Long.toString(Long.parseLong(time)-(minutes*60*1000L));
					setAlarm();
			}else{
				/* 通知時間が過ぎていた場合
				 * rruleがあれば次の定期イベントの時間を算出してアラーム登録する
				 */
				
			if(rule != null && !rule.equals("")){
				/* ●通知時間が過ぎてなおかつ定期イベントの場合	 */
				LogWriter.d(TAG,"DEFAULT-TimeOverFalseButAlarmTimeSet");

				// Past alarm with a non-empty rrule: setNextTime takes the event start and returns
				// the next alarm moment, already reduced by minutes. A past alarm without a rule
				// schedules nothing.
				time = setNextTime(Long.parseLong(time),minutes);
					setAlarm();
			
					}
            		}
			
			}
  	}
    }
 
   
   /***************************************************
    * アラーム登録処理
    ***************************************************/
    
	  public void setAlarm(){
		  
			 Date log = new Date();
			 log.setTime(Long.parseLong(time));
			 LogWriter.d(TAG,"setAlarmTime----->"+log.toLocaleString());
			 LogWriter.d(TAG,"startIsThisDeleteExecute  Go");
		
			 // 削除された回の場合は次の回へ進める
			 while(AlarmSet.this.isThisDeleteExecute(Long.parseLong(time))){
					LogWriter.d(TAG,"AlarmMinutes--->"+minutes);	  
				  // While the occurrence at the current alarm moment is marked deleted, time
				  // advances one recurrence step through getInterval. The loop stops at the first
				  // occurrence that is not deleted.
				  time = getInterval(rule,Long.parseLong(time),minutes);
			  }
			  
			  /* isUntilAfterDelete():guard
			   * 繰り返し終了時刻が予定日時より前の場合アラームをセットしない
			   */
				  if(!isUntilAfterDelete()){
                    // Scheduled only when isUntilAfterDelete reports no passed UNTIL. RTC_WAKEUP
                    // fires at wall-clock time and wakes the device, and a later set with an equal
                    // PendingIntent (same createID) replaces this alarm.
                    GregorianCalendar mCalendar = new GregorianCalendar();
                    mCalendar.setTimeInMillis(Long.parseLong(time));
                    mManager.set(AlarmManager.RTC_WAKEUP,mCalendar.getTimeInMillis(),pendingIntent());
                    Date logDate1 = new Date();
                    logDate1.setTime(Long.parseLong(time));
                    LogWriter.d(TAG,"AlarmSetTime ---->"+logDate1.toLocaleString());
				  }else{
                    LogWriter.d(TAG,"isUntilAfterDelete True!");
				  }  
		  }
	
	  /**
	   * Scans event rows whose _sync_id equals event_id. It returns true at the first row, other
	   * than the un-cancelled event itself, whose start falls on the same local day as the
	   * occurrence at mTime. It returns false when none matches or there is no cursor.
	   */
	  public boolean isThisDeleteExecute(long mTime){
		  
		  /*
		   * 繰り返し予定の処理。
           * 同期IDが同じ予定のうち、対象の回が削除されていたら true を返す
		   */
		  
		  boolean wkResultdel = false;
		  String where ="_sync_id="+event_id;
		  
		  ContentResolver cr = mContext.getContentResolver();
		  Cursor cursor = cr.query(TABLE_EVENTS,null,where,null,null);
		  
		  if(cursor != null){
			  while(cursor.moveToNext()){
				  LogWriter.d(TAG,"cursorCNT---->"+cursor.getCount());
				  int eventStatus = cursor.getInt(cursor.getColumnIndex("eventStatus"));
				  int data_eventID = cursor.getInt(cursor.getColumnIndex("_id"));
				  
				  // eventStatus 2 is treated as cancelled. Only the event's own row with another
				  // status is skipped, so any other matching row, cancelled or not, is compared by
				  // date.
				  if(eventStatus != 2 && data_eventID == event_id){  // 2はキャンセル（削除）
					  
					  LogWriter.d(TAG,"not delete!!!");
					  
				  }else{
					  LogWriter.d(TAG,"in delete!!");

					// mTime is an alarm moment, so adding minutes back gives the occurrence start:
					// 999,400,000 with 10 minutes gives 1,000,000,000.
					long thisDayStartTime = mTime + (minutes * 60 * 1000L);  // アラーム時刻+分=予定開始時刻
					
					int allFlg = cursor.getInt(cursor.getColumnIndex("allDay"));
		    
		    		long strMillStart = cursor.getLong(cursor.getColumnIndex("dtstart"));
		    
		    if(allFlg == 1){
		    	// All-day starts are shifted back by the zone's raw offset. In a UTC+9 zone that
		    	// is 32,400,000 ms, which turns UTC midnight (09:00 local) into local midnight.
		    	// getRawOffset excludes daylight saving.
		    	strMillStart -= TimeZone.getDefault().getRawOffset();
		    	}
		            Date logDate = new Date();
		    		logDate.setTime(strMillStart);
		    		LogWriter.d(TAG,"logDate deletePlanDtstart---->"+logDate.toLocaleString());
		    		
					LogWriter.d(TAG,"thisDayStartTime------>"+thisDayStartTime);
					LogWriter.d(TAG,"strMillStartTime------->"+strMillStart);
					
					  /* 日付だけで比較する */
					Calendar thisDayCal = Calendar.getInstance();                      // アラーム日
					Calendar strMillCal = Calendar.getInstance();                      // 予定日
					  
					thisDayCal.setTimeInMillis(thisDayStartTime);
					strMillCal.setTimeInMillis(strMillStart);
					  
					int thisDayCalYear = thisDayCal.get(Calendar.YEAR);
					int strMillCalYear = strMillCal.get(Calendar.YEAR);
					
					int thisDayCalMonth = thisDayCal.get(Calendar.MONTH);
					int strMillCalMonth = strMillCal.get(Calendar.MONTH);
					
					int thisDayCalDay = thisDayCal.get(Calendar.DATE);
					int strMillCalDay = strMillCal.get(Calendar.DATE);
					  
					  // Only year, month and day are compared, so a deleted instance matches
					  // regardless of its time of day. The cursor is closed before the early
					  // return.
					  if(thisDayCalYear == strMillCalYear && thisDayCalMonth == strMillCalMonth && thisDayCalDay == strMillCalDay){
						  wkResultdel =true;
						  LogWriter.d(TAG,"delete!!!");
						  cursor.close();
						  return wkResultdel;
					  }
				  }
				  
			  }
			  cursor.close();
		  }

		  return wkResultdel;
	  }

	 /**
	  * Returns true, meaning no alarm, only when the rule has an UNTIL value earlier than the
	  * occurrence start (time plus minutes). A rule without UNTIL returns false, and an UNTIL
	  * equal to the start still allows the alarm.
	  */
	 public boolean isUntilAfterDelete(){
		 
		 /*
		  * RRULEのUNTILの時刻を超過したらそれ以上アラームを作らない
		  */
		 
		 Date untilDay = new Date();
		 long until;
		 
		 if(rule != null && !rule.equals("") && rule.indexOf("UNTIL=")!=-1){
			// 例: UNTIL=20101124T025930Z;BYMONTH=11;BYMONTHDAY=13;COUNT=270;WKST=SU
			 int index = rule.indexOf("UNTIL=") ;
			 String strUNTIL = rule.substring(index+6).split(";")[0];
			 
	    	  LogWriter.d(TAG,"strUNTIL->"+strUNTIL);
			 
			 SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd"+" "+"HH:mm");
			 
			  if(strUNTIL.length() <= 8){                                               // UNTILが日付のみの場合
			      
	                try {
	                    untilDay = dateFormat.parse( (strUNTIL) +" "+"00:00");
		    		              LogWriter.d(TAG,"strUNTIL ALL------>"+strUNTIL +" "+"00:00");
	                } catch (ParseException e) {
	                    // On a parse failure, untilDay keeps its construction time, so until is
	                    // roughly now.
	                    e.printStackTrace();
	                }
	                until = untilDay.getTime();
			  }else{      
									// 時刻まで指定されている場合
			    
						  try {
			      // Characters 0-8 give the date, 9-11 the hour and 11-13 the minute, skipping the
			      // T, so "20101124T025930Z" becomes "20101124 02:59". Seconds and Z are dropped,
			      // and the format reads it in the default time zone.
			      untilDay = dateFormat.parse((strUNTIL).substring(0,8)+" "+(strUNTIL).substring(9,11)+":"+(strUNTIL).substring(11,13));
	    		      LogWriter.d(TAG,"strUNTIL TIME----->"+ (strUNTIL).substring(0,8)+" "+(strUNTIL).substring(9,11)+":"+(strUNTIL).substring(11,13) );
		    	          } catch (ParseException e) {
			      e.printStackTrace();
			}
									 until = untilDay.getTime();

		 }
			  long planStartTime = (Long.parseLong(time)+ (minutes * 60 * 1000L));                       //次回の予定時間

			  LogWriter.d(TAG,"planStartTime----->"+planStartTime);
			  LogWriter.d(TAG,"untilTime--------->"+until);

			  if(until < planStartTime){
				  /*予定開始日時がuntil以降なのでアラーム登録をしない*/
				  LogWriter.d(TAG,"untilTime < planStartTime");
				  return true;
			  }else{
				  LogWriter.d(TAG,"untilTime >= planStartTime");
				  return false;
			  }
		 }

		        /* UNTILの指定がない場合 */
		 return false;
	 }
/****************************************************
 * 	 ペンディングインテントの発行	
 * 	 @return
 ****************************************************/	 
public PendingIntent pendingIntent(){
	  
  // The action is the app package name plus ".Notification". Here time is the alarm moment, and
  // minutes and eventID are put as ints.
  Intent i = new Intent(EleNotePackageUtil.getPackageName(mContext)+".Notification");

  //extraに含める値
  i.putExtra("time",time);
  i.putExtra("title",title);
  i.putExtra("createID",createID);
  i.putExtra("rule", rule);
  i.putExtra("minutes", minutes);
  i.putExtra("eventID", event_id);
  
  // Request code createID with FLAG_UPDATE_CURRENT gives each reminder its own PendingIntent, and
  // rescheduling the same reminder updates the extras of the existing one.
  PendingIntent pi = PendingIntent.getBroadcast(mContext,createID, i,PendingIntent.FLAG_UPDATE_CURRENT);
  return pi;
  }

/**************************************************
   *　リマインダに対応するイベントが通知対象か判定する
   * 
   * 通知時間が現在時刻以降、または繰り返し予定なら通知時間を設定し true を返す
   * @return
   */	  
public boolean isNotification(int event_id,int minutes){
		
	// Loads the event for event_id. On true it leaves title, rule and time (the alarm moment) in
	// the fields for setAlarm. False means no cursor, no row, or a past alarm without a rule. The
	// parameters shadow the fields of the same name.
	String[] projection = new String[] {
			"_id","title","dtstart","rrule","allDay"};
	
	String where = "Events." + "_id" + "=" + event_id;
	
	// Build.VERSION.SDK is a string parsed to an int. Above 7 the table qualifier is removed, so
	// "Events._id=5" becomes "_id=5".
	if (Integer.parseInt(android.os.Build.VERSION.SDK) > 7) {
		where = where.replaceAll("Events." + "_id" + "=", "_id" + "=");
	}
	
	ContentResolver cr = mContext.getContentResolver();
	
	Cursor cursor = cr.query(TABLE_EVENTS,projection,where,null,null);
	
	if( cursor!= null){
		 if(cursor.moveToNext()){
		 	 title = cursor.getString(cursor.getColumnIndex("title"));
			 int allDay = cursor.getInt(cursor.getColumnIndex("allDay"));   
			 time = cursor.getString(cursor.getColumnIndex("dtstart"));
			if(allDay ==1){
				time = Long.toString(Long.parseLong(time) - TimeZone.getDefault().getRawOffset());
			}
			 rule = cursor.getString(cursor.getColumnIndex("rrule"));
			 
			 	alarmTime = Long.parseLong(time) - (minutes *60 *1000L);
			 	
					/* 1.	通知時間が現在時刻以降か調べる
					 *   YES  - true を返す
					 *   NO   - 繰り返し予定か調べる
					 */
			 	if(isTimeOver(alarmTime)){
			 		LogWriter.d(TAG,"TimeOverTrue"); 
			 		
			 		// On this path time changes meaning from event start to alarm moment, as it
			 		// does on the setNextTime path.
			 		time = Long.toString(alarmTime);
			 		cursor.close();
			 		return true;
			 	}else{
					/* 通知時間が過ぎていた場合
					 * rruleがあれば次の定期イベントの時間を設定する
					 */
			 		
			 		if(rule != null && !rule.equals("")){
			 			/* ●通知時間が過ぎてなおかつ定期イベントの場合	 */
			 			LogWriter.d(TAG,"TimeOverFalseButAlarmTimeSet");
			 			time = setNextTime(Long.parseLong(time),minutes);
			 			cursor.close();
			 			return true;
			 		}	
			 	}		
			 }	
		cursor.close();
			}
		return false;
	}
/**
 * ---------------------------------
 *　 通知処理のためのサブメソッド
 *  @return 
 *  true   - 通知時間が現在時刻以降（通知する）
 *  false  - 通知時間が現在時刻より前（通知しない）
 * @param mAlarmTime 通知予定時刻
 * ---------------------------------  
 */
public boolean isTimeOver(long mAlarmTime){
			
			Date mNow = new Date();
			long mNowTime = mNow.getTime();
	
				// Returns false only when the moment is strictly before the current clock, so an
				// alarm at exactly now still counts as due.
				if(mAlarmTime < mNowTime ){
					/*現在よりも過去なのでアラームは登録しない*/
					return false;
				}else{
					return true;
				}
}	
	
/**
 * 繰り返しルール（FREQ=DAILY/WEEKLY/MONTHLY/YEARLY）から次回通知予定時刻を算出する
 * @param borderLine 予定開始時刻
 * @param minutes 通知する分前
 * @return 次回通知予定時刻
 */
public String setNextTime(long borderLine,int minutes) {

	// The reference is now plus minutes, the start of an occurrence whose alarm would fire right
	// now. Earlier occurrences would need an alarm in the past.
	Calendar nowCalendar = Calendar.getInstance();         // 「今」
	nowCalendar.add(Calendar.MINUTE, minutes);             //通知経過後の時間を基準にする
	
	int mYear  = nowCalendar.get(Calendar.YEAR);           //基準年
	int mMonth = nowCalendar.get(Calendar.MONTH);          //基準月
	int mDay   = nowCalendar.get(Calendar.DATE);           //基準日
	int mWeek = nowCalendar.get(Calendar.DAY_OF_WEEK);     //基準日の曜日	
	
	Calendar alarmCalendar = Calendar.getInstance();
	// alarmCalendar keeps borderLine's time of day. Its day of month is what the monthly and
	// yearly branches carry forward.
	alarmCalendar.setTimeInMillis(borderLine); 

	// 毎日の時の処理
if(rule.indexOf("FREQ=DAILY") != -1){

			LogWriter.d(TAG,"DAY");
		
	alarmCalendar.set(Calendar.YEAR, mYear);                                // 予定日を基準日に合わせる
	alarmCalendar.set(Calendar.MONTH,mMonth);
	alarmCalendar.set(Calendar.DATE, mDay);


	// Example: a reference of 10:00 on the 5th and an event time of 09:00 give 09:00 on the 5th.
	// That is earlier than the reference, so the result is 09:00 on the 6th.
	if(alarmCalendar.compareTo(nowCalendar) < 0){
		alarmCalendar.add(Calendar.DATE,1);    // 基準より前の場合+1日させる
		 }
	}
 
	// 毎週の時の処理
else if(rule.indexOf("FREQ=WEEKLY") != -1){

		LogWriter.d(TAG,"WEEK");
	
	alarmCalendar.set(Calendar.YEAR, mYear);
	alarmCalendar.set(Calendar.MONTH,mMonth);
	alarmCalendar.set(Calendar.DATE, mDay);
	
	int alarmWeek = getAlarmWeek();                                         //アラームを鳴らす曜日を取得
	    LogWriter.d(TAG,"alarmWeek----->"+alarmWeek);
		LogWriter.d(TAG,"mWeek--------->"+mWeek);
	
	 if(alarmWeek == mWeek){
		 LogWriter.d(TAG,"alarmWeek == mWeek");
		 
		 if(alarmCalendar.compareTo(nowCalendar) < 0){
				 alarmCalendar.add(Calendar.DATE,7);
		     }
	 }else if(alarmWeek > mWeek){
		LogWriter.d(TAG,"alarmWeek > mWeek");
		  int addWeek = alarmWeek - mWeek;
		  alarmCalendar.add(Calendar.DATE,addWeek);
		  alarmCalendar.set(Calendar.DAY_OF_WEEK, alarmWeek);
	}else{
		// The weekday has already passed this week: a reference on Friday (6) with BYDAY=MO (2)
		// adds 7 - 6 + 2 = 3 days.
		int addDay = 7 - mWeek + alarmWeek;
		alarmCalendar.add(Calendar.DATE,addDay);
	}
	
}else if(rule.indexOf("FREQ=MONTHLY") != -1){                // 毎月の処理

		LogWriter.d(TAG,"MONTH");
	/*
	 * 指定日が存在しない月は飛ばし、基準以降で最初に指定日がある月を探す
	 */
	
	boolean isNext = false;
	Calendar judgCal = Calendar.getInstance();
	
	int mLastDay = nowCalendar.getActualMaximum(Calendar.DATE);
	// alarmDay only decides which months qualify, while the day set on alarmCalendar stays
	// borderLine's day. It is 0 when BYMONTHDAY is absent, and then every month qualifies.
	int alarmDay = getAlarmMonthDay();
	int JudgeNext = 1;
	
	if( mLastDay >= alarmDay){
		
		alarmCalendar.set(Calendar.YEAR,mYear);
		alarmCalendar.set(Calendar.MONTH,mMonth);
		
		if(alarmCalendar.compareTo(nowCalendar)<0){
			isNext = true;
		}
	}else{
		isNext =true;
	}

	// Example: for an event on the 31st with BYMONTHDAY=31, once the January 31 slot has passed,
	// February (28 days) is skipped and March is chosen.
	while(isNext){
		
		judgCal.set(Calendar.YEAR,mYear);
		judgCal.set(Calendar.MONTH,mMonth+JudgeNext);
		judgCal.set(Calendar.DAY_OF_MONTH,1);
		
		int mLastDay2 = judgCal.getActualMaximum(Calendar.DATE);

		if(mLastDay2 >= alarmDay){
			
			alarmCalendar.set(Calendar.YEAR,mYear);
			alarmCalendar.set(Calendar.MONTH,mMonth+JudgeNext);

			if(alarmCalendar.compareTo(nowCalendar)<0){
				isNext = true;
				
			}else{
				isNext =false;
			}
		}else{
			isNext =true;
		}

		JudgeNext ++;
	}
	
}else if(rule.indexOf("FREQ=YEARLY") != -1){                   // 毎年の処理
	
		LogWriter.d(TAG,"YEAR");
	
	/*
	 * 予定日が存在しない年は飛ばし、基準以降で最初に予定日がある年を探す
	 */
	
	boolean isNext = false;
	Calendar judgCal = Calendar.getInstance();
	
	// Checks whether the event's month in the reference year has its day. For an event on Feb 29,
	// starting from 2013, the code tries 2014 and 2015 and settles on 2016.
	judgCal.set(mYear, alarmCalendar.get(Calendar.MONTH), 1);
	int mLastDay = judgCal.getActualMaximum(Calendar.DATE);
	if( mLastDay >= alarmCalendar.get(Calendar.DATE)){
		
		alarmCalendar.set(Calendar.YEAR,mYear);
		
		if(alarmCalendar.compareTo(nowCalendar)<0){
			isNext = true;
		}
	}else{
		isNext =true;
	}
	int JudgeNext = 1;

	
	while(isNext){
		judgCal.set(Calendar.YEAR,mYear+JudgeNext);
		judgCal.set(Calendar.MONTH,alarmCalendar.get(Calendar.MONTH));
		judgCal.set(Calendar.DATE,1);

		mLastDay = judgCal.getActualMaximum(Calendar.DATE);
		
		int endJudgeDay = alarmCalendar.get(Calendar.DATE);
		

		if( mLastDay >= endJudgeDay){
			
			alarmCalendar.set(Calendar.YEAR,mYear+JudgeNext);
			if(alarmCalendar.compareTo(nowCalendar)<0){
				isNext = true;
			}else{
				isNext =false;
			}
		}else{
			isNext = true;
		}
		JudgeNext ++;
	}
	
}
	
	
    // Turns the chosen occurrence start back into an alarm moment. A rule with no recognised FREQ
    // returns borderLine minus minutes unchanged.
    alarmCalendar.add(Calendar.MINUTE,minutes * -1);
 
    String retMillTime = Long.toString(alarmCalendar.getTimeInMillis()); 
    Date testDate = new Date();
    testDate.setTime(Long.parseLong(retMillTime));
	
    LogWriter.d(TAG,"testDAILY2="+testDate.toLocaleString());
	
	return retMillTime;

}	
/*******************
 * BYMONTHDAYを探す処理
 * @return 
 */
public int getAlarmMonthDay(){

	// Returns the first BYMONTHDAY value, or 0 when it is absent. Offset 11 is the length of
	// "BYMONTHDAY=", so "BYMONTHDAY=13,20;WKST=SU" gives 13.
	int retMinus = 0;
	int WkStartNo = 0;
	String strDay = "";
	
	int WkRRuleMonthday = rule.indexOf("BYMONTHDAY=");
	if(WkRRuleMonthday != -1){
		WkStartNo = WkRRuleMonthday + 11;
		strDay = rule.substring(WkStartNo).split(";")[0].split(",")[0];
		retMinus = Integer.parseInt(strDay);
	}
	return retMinus;
}

/**
 * Maps the BYDAY value to a Calendar weekday (1 Sunday to 7 Saturday). It returns 8 when BYDAY is
 * absent or its value is not exactly one two-letter code, as with "MO,WE" or "2MO". Offset 6 is
 * the length of "BYDAY=".
 */
public int getAlarmWeek(){
	int retWeek = 8;                           // 初期値（エラーで返す）
	
	int WkRRuleWeek = rule.indexOf("BYDAY=");
	
	if(WkRRuleWeek !=-1){
	int startNo = WkRRuleWeek +6;
	String strWeek = rule.substring(startNo).split(";")[0];
	
	if(strWeek.equals("SU")){
		  retWeek = Calendar.SUNDAY;
	}else if(strWeek.equals("MO")){
		  retWeek = Calendar.MONDAY;
	}else if(strWeek.equals("TU")){
		  retWeek = Calendar.TUESDAY;
	}else if(strWeek.equals("WE")){
		  retWeek = Calendar.WEDNESDAY;
	}else if(strWeek.equals("TH")){
		  retWeek = Calendar.THURSDAY;
	}else if(strWeek.equals("FR")){
		  retWeek = Calendar.FRIDAY;
	}else if(strWeek.equals("SA")){
		  retWeek = Calendar.SATURDAY;
	}
		
	}
	return retWeek;
	
}

/**
 *　再登録時の次回のアラーム時間を再設定する
 *  @param rule 繰り返しルール
 *  @param time 現在のアラーム時刻
 *  @param minutes 通知する分前
 *  @return 次回通知予定時刻
 */
	
public String getInterval(String rule,long time,int minutes) {
	
	 // Advances one recurrence step from the given alarm moment and returns the next alarm moment,
	 // which setAlarm uses to skip a deleted occurrence. Unlike setNextTime, the reference is that
	 // occurrence (time plus minutes), not the clock.
	 LogWriter.d(TAG,"goGetInterval");
	 Calendar nowCalendar = Calendar.getInstance();
	 nowCalendar.setTimeInMillis(time);
	 /*
	  * アラーム時刻にminutesを足した予定時刻を基準にする
	  */
	 nowCalendar.add(Calendar.MINUTE, minutes);
	
	// 基準の情報を退避
		int mYear = nowCalendar.get(Calendar.YEAR);
		 	int mMonth = nowCalendar.get(Calendar.MONTH);
		 	int mDay = nowCalendar.get(Calendar.DATE);
		 	
        int mWeek = nowCalendar.get(Calendar.DAY_OF_WEEK);
			
			// 繰り返しチェック
				Calendar alarmCalendar = Calendar.getInstance();
				alarmCalendar.setTimeInMillis(time);
				alarmCalendar.add(Calendar.MINUTE, minutes);
					
		if(rule.indexOf("FREQ=DAILY") != -1){
			
				LogWriter.d(TAG,"DAY");
			
			// アラーム通知された日をセット
			alarmCalendar.set(Calendar.YEAR, mYear);
			alarmCalendar.set(Calendar.MONTH,mMonth);
			alarmCalendar.set(Calendar.DAY_OF_MONTH, mDay);
			// 1日足して翌日のアラームをセット
			alarmCalendar.add(Calendar.DATE,1);
			// After the added day, alarmCalendar is already later than the reference: 09:00 on the
			// 5th becomes 09:00 on the 6th.
			if(alarmCalendar.compareTo(nowCalendar) < 0){
				alarmCalendar.add(Calendar.DATE,1);
		     }
			
		  }else if(rule.indexOf("FREQ=WEEKLY") != -1){
			  
					LogWriter.d(TAG,"WEEK");

			  alarmCalendar.set(Calendar.YEAR, mYear);
			  alarmCalendar.set(Calendar.MONTH,mMonth);
			  alarmCalendar.set(Calendar.DATE, mDay);

			  alarmCalendar.add(Calendar.DATE, 7);
			  
			  int alarmWeek = getAlarmWeek();
			  
			  if(alarmWeek == mWeek){                            // アラームの曜日と基準日の曜日が同じ場合
				  
				  LogWriter.d(TAG,"alarmWeek == mWeek");
				  /*
				   * アラーム予定日が基準日より前の場合一週間プラス
				   */
				  if(alarmCalendar.compareTo(nowCalendar) < 0){
					alarmCalendar.add(Calendar.DATE,7);
				  }
				  
			 }else if(alarmWeek > mWeek){
				 
				 LogWriter.d(TAG,"alarmWeek > mWeek");
					
				 // Weekday later in the week: the date moves within the week that is already one
				 // week ahead.
				 alarmCalendar.set(Calendar.DAY_OF_WEEK, alarmWeek);                           						
											
			 }else{
				 
				 LogWriter.d(TAG,"alarmWeek < mWeek");
				 
				 // Weekday earlier in the week: these days are added on top of the week already
				 // added, so a reference on Friday (6) with BYDAY=MO (2) gives 7 + 3 = 10 days.
				 int addDay = +7 - mWeek + alarmWeek;
				 alarmCalendar.add(Calendar.DATE, addDay);
			}
			 
		  }else if(rule.indexOf("FREQ=MONTHLY") != -1){

			  LogWriter.d(TAG,"MONTH");
			  
			  /*
				* 指定日が存在しない月は飛ばし、次に指定日がある月を探す
				*/
			 
			 int mLastDay = nowCalendar.getActualMaximum(Calendar.DATE);
			 int alarmDay = getAlarmMonthDay();
			 boolean isNext = true;
			 Calendar judgCal = Calendar.getInstance();
				
			 int JudgeNext = 1;
							
				// Starts one month after the reference. For an event on the 31st with
				// BYMONTHDAY=31, starting from January 31, February is skipped and March 31 is
				// returned.
				while(isNext){
					judgCal.set(Calendar.YEAR,mYear);
					judgCal.set(Calendar.MONTH,mMonth);
					judgCal.set(Calendar.DAY_OF_MONTH,1);
					judgCal.add(Calendar.MONTH, JudgeNext);
					
					int mLastDay2 = judgCal.getActualMaximum(Calendar.DATE);

					if(mLastDay2 >= alarmDay){
						
						alarmCalendar.set(Calendar.YEAR,mYear);
						alarmCalendar.set(Calendar.MONTH,mMonth);
						alarmCalendar.add(Calendar.MONTH,JudgeNext);

						if(alarmCalendar.compareTo(nowCalendar)<0){
							isNext = true;
							
						}else{
							isNext =false;
						}
					}else{
						isNext =true;
					}

					JudgeNext ++;
				}
			 
		  }else if(rule.indexOf("FREQ=YEARLY") != -1){

			  LogWriter.d(TAG,"YEAR");
			  
			  /*
				* 次に予定日がある年のアラームを設定
				 */
			  boolean isNext = true;

			  Calendar judgCalendar = Calendar.getInstance();
			  int mLastDay = nowCalendar.getActualMaximum(Calendar.DATE);
			 
			  int JudgeNext = 1;

			  while( isNext == true){
				  judgCalendar.set(Calendar.YEAR, mYear);
				  judgCalendar.set(Calendar.MONTH, mMonth );
				  judgCalendar.set(Calendar.DATE,1);
				  judgCalendar.add(Calendar.YEAR, JudgeNext);
				  
				  mLastDay =judgCalendar.getActualMaximum(Calendar.DATE);
				  
				   // An event on Feb 29, 2012 skips 2013 to 2015 because February has 28 days in
				   // those years, and lands on Feb 29, 2016.
				   if(mLastDay >= alarmCalendar.get(Calendar.DATE)){
		          
				    	 alarmCalendar.set(Calendar.YEAR,mYear);
				    	 alarmCalendar.add(Calendar.YEAR,JudgeNext);
				    	 
		         	if(alarmCalendar.compareTo(nowCalendar) < 0){
		          
		          			isNext = true;
				    		}else{
	    		      			isNext = false;
		    	     	}		
				     }else{
		    	     isNext =true;
	                 }
	              JudgeNext++;
	            }				
		  }
		  
			// Subtracts minutes again so the return value is an alarm moment, like the input.
			alarmCalendar.add(Calendar.MINUTE,minutes * -1);
		 	          
		 	long retInterval = alarmCalendar.getTimeInMillis();

	 		Date testDate = new Date();
			testDate.setTime(retInterval);

	 		LogWriter.d(TAG,"testDAILYNotificationSET="+testDate.toLocaleString());
				return Long.toString(retInterval);
	}
}
