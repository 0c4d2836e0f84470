/*
 * Date arithmetic for drawing schedule bars: time-zone and daylight-saving offsets for a
 * CalendarData event, day counts between instants, day and hour conversions, and week indexes.
 * getOffset combines the raw zone difference with getSummerTimeDif. The getDateDiff variants move
 * the start to midnight and round the remaining span up to whole days through ChangeMillDay.
 * All-day events always get a zero offset.
 */
package jp.co.velbemex.android.elenote.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;

public class PlanBarSet {
	
	//時差の計算
	public static long getOffset(CalendarData calData,Calendar stDate){
		long offset=0;
		// All-day events skip every correction and keep an offset of 0.
		if(calData.getAllDay()==1){
		}else{
		if(calData.getEventTimeZone() !=null){
		// The offset is the device raw offset minus the event zone raw offset, e.g. a device at
		// +9h and an event at +1h give +8h in milliseconds. Without an event zone the offset stays
		// 0 and only the DST correction applies.
		offset = TimeZone.getDefault().getRawOffset();
		long eventRawOffset = calData.getEventTimeZone().getRawOffset();
		offset = offset - eventRawOffset;
		}
		// The DST correction is taken at stDate shifted by the raw offset just computed.
		offset=offset-PlanBarSet.getSummerTimeDif(calData, stDate,offset);	
		
		}
		
		return offset;
	}
	
	//サマータイムの計算
	public static long getSummerTimeDif(CalendarData calData,Calendar nowCal,long offset){
		Calendar nowDummy,dummy;
		// 現時点でサマータイムかどうかを調べ、その後の時間にサマータイム期間があるかどうか検索
		long dif;
			dif=0;
			if(calData.getAllDay()==1){
			}else{
		    nowDummy = Calendar.getInstance();
			nowDummy.setTimeInMillis(calData.getStartTime().getTimeInMillis()-TimeZone.getDefault().getRawOffset());
			dummy = Calendar.getInstance();
			// dummy is placed at nowCal plus offset minus the device raw offset. Its DST_OFFSET in
			// the device zone is negated, then the event zone's DST at the same instant is added,
			// giving event DST minus device DST, or just minus device DST when there is no event
			// zone.
			dummy.setTimeInMillis(nowCal.getTimeInMillis()+offset-TimeZone.getDefault().getRawOffset());
			dummy.getTimeInMillis();
			dif=dummy.get(Calendar.DST_OFFSET)*-1;
			if(calData.getEventTimeZone() !=null){
			dummy.setTimeZone(calData.getEventTimeZone());
			nowDummy.setTimeZone(calData.getEventTimeZone());
			dif+=dummy.get(Calendar.DST_OFFSET);
	}
	}
	return dif;
	}
	
	//サマータイムの変更点の時間の計算
	public static long getEndDateSummerTimeDif(CalendarData calData,Calendar nowCal){
		long offset = TimeZone.getDefault().getRawOffset();
		Calendar nowDummy,dummy;
		// 現時点でサマータイムかどうかを調べ、その後の時間にサマータイム期間があるかどうか検索
		long dif;
			if(calData.getAllDay()==1){
				dif=0;
			}else{
				nowDummy = Calendar.getInstance();
				nowDummy.setTimeInMillis(nowCal.getTimeInMillis()-offset);
				dummy = Calendar.getInstance();
				dummy.setTimeInMillis(((nowCal.getTimeInMillis()-offset)+calData.getDuration()));
				dummy.getTimeInMillis();
				// Returns the DST change between nowCal and nowCal plus the duration, both shifted
				// back by the raw offset. An event crossing into a one-hour summer time gives
				// +3600000, and equal offsets give 0.
				if(nowDummy.get(Calendar.DST_OFFSET)!=dummy.get(Calendar.DST_OFFSET)){
					dif =dummy.get(Calendar.DST_OFFSET)-nowDummy.get(Calendar.DST_OFFSET);
				}else{
					dif=0;
				}
			}
		return dif;
	}
	
	/**
	 * 時間での日数計算
	 */
	public static int ChangeMillDay(long duration){
		int day=0;
		if(duration>0){
		// Whole seconds are taken first by integer division, then days are rounded up. 86,400,999
		// ms is 86400 s, exactly 1.0 day, so it gives 1, while 86,401,000 ms gives 2. Zero or
		// negative durations give 0.
		day=(int) Math.ceil(((double)(duration/1000)/60/60/24));
		}
		return day;
	}
	
	public static int changeMillHour(long duration){
		// Truncates toward zero, e.g. 5,399,999 ms is 5399 s, about 1.49 h, so it gives 1.
		return (int) ((double) (duration/1000)/60/60);
	}
	
	// 開始日、終了日の日にち差分を返却する
	public static int getDateDiff(Calendar calendarStart,Calendar calendarEnd){
		//自分のタイムゾーンで取得
		Calendar calStart = Calendar.getInstance(calendarStart.getTimeZone());
		// Both copies use the start's time zone, so day boundaries are measured in one zone.
		Calendar calEnd = Calendar.getInstance(calendarStart.getTimeZone());
		calStart.setTimeInMillis(calendarStart.getTimeInMillis());
		calEnd.setTimeInMillis(calendarEnd.getTimeInMillis());

		// Only the start is moved to midnight, and the end keeps its time. Start 10:00 on day 1
		// and end 09:00 on day 3 become a 57-hour span, which rounds up to 3.
		doTimeZero(calStart);
		
		long startMill = calStart.getTimeInMillis();
		long endMill  = calEnd.getTimeInMillis();
		
		int ans = ChangeMillDay(endMill - startMill);
		return ans;
	}
	
	/**
	* 時間が無視される場合を考慮した、開始日、終了日の日にち差分を返却する
	*/
	public static int getDateDiff(Calendar calendarStart,Calendar calendarEnd, boolean isAllday){
		int res ;
		// Timed events use midnight-to-midnight days. A one-day result becomes 2 when the days of
		// month differ, neither end is at hour 0, and the end hour is not before the start hour,
		// e.g. 10:00 to 11:00 the next day.
		if(isAllday){
			res = getDateDiff(calendarStart, calendarEnd);
		}else{
			//00:00を開始、終了とする
			res = getSimpleDateDiff(calendarStart, calendarEnd);
			
			//日付をまたぎ、時刻がかぶる場合を考慮する
			if(res==1
				&& calendarStart.get(Calendar.DAY_OF_MONTH)!=calendarEnd.get(Calendar.DAY_OF_MONTH)
				&& calendarStart.get(Calendar.HOUR_OF_DAY)!=0 
				&& calendarEnd.get(Calendar.HOUR_OF_DAY)!=0
				&& calendarStart.get(Calendar.HOUR_OF_DAY)<=calendarEnd.get(Calendar.HOUR_OF_DAY)){
				
				//かぶってたら1増やす　ただし、開始が0時のときと、終了が0時のときは例外。
				res = 2;
			}
		}
		
		return res;
	}
	
	public static int getSimpleDateDiff(Calendar calendarStart,Calendar calendarEnd){
		//自分のタイムゾーンで取得
		Calendar calStart = Calendar.getInstance(calendarStart.getTimeZone());
		Calendar calEnd = Calendar.getInstance(calendarStart.getTimeZone());
		calStart.setTimeInMillis(calendarStart.getTimeInMillis());
		calEnd.setTimeInMillis(calendarEnd.getTimeInMillis());

		doTimeZero(calStart);
		doTimeZero(calEnd);
		// After both ends are zeroed, the start's DST offset is added and the end's is subtracted
		// before rounding. Two midnights one day apart without DST give 86,400,000 ms, which is 1.
		long startMill = calStart.getTimeInMillis()+calStart.get(Calendar.DST_OFFSET);
		long endMill  = calEnd.getTimeInMillis()-calEnd.get(Calendar.DST_OFFSET);
		
		int ans = ChangeMillDay(endMill - startMill);
		return ans;
	}
	
	public static int getDateDiff(Calendar calendarStart,long duration){
		//UTCで取得
		Calendar calStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar calEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calStart.setTimeInMillis(calendarStart.getTimeInMillis());
		calEnd.setTimeInMillis(calStart.getTimeInMillis() + duration);
		doTimeZero(calStart);

		
		long endMill  = calEnd.getTimeInMillis();
		
		int ans = ChangeMillDay(endMill - calStart.getTimeInMillis());
		return ans;
	}
	
	public static long ChangeDayMill(int day){
		// The long literals make the product long, so large day counts do not overflow int.
		return day*24L*60L*60L*1000L;
	}
	
	public static long ChangeDayMill(Date day){
		return day.getTime();
	}
	
	public static int getWeek(Date day){
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		// DAY_OF_WEEK minus one gives 0 for Sunday through 6 for Saturday.
		return cal.get(Calendar.DAY_OF_WEEK)-1;
	}
	
	public static int getWeekHeight(Date day){
		Calendar cal = Calendar.getInstance();
		cal.setTime(day);
		// WEEK_OF_MONTH minus one gives a zero-based week row in the default calendar's locale.
		return cal.get(Calendar.WEEK_OF_MONTH)-1;
	}
	
	/**
	 * カレンダーの時分秒ミリ秒を0にリセットします
	 */
	public static void doTimeZero(Calendar cal){
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}
	
}
