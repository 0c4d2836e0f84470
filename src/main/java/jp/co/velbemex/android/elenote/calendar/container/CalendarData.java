/*
 * Holds one calendar entry as a mutable bean: its display data (title, memo, location, calendar
 * id, name and colour), start and end as java.util.Calendar values, and recurrence details such as
 * the rule text, frequency, interval, weekday list, month day, end date and repeat counters. The
 * constructor keeps a separate copy of the start as pureStartTime, so callers can later move
 * startTime, for example to one repeat of the event, and still read the first start. clone()
 * produces a new instance carrying every field, but only pureStartTime is a fresh Calendar. The
 * start and end Calendars, the lists, until and the time zone are shared with the original.
 */
package jp.co.velbemex.android.elenote.calendar.container;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Every field except id and the event location can be replaced through a setter. The location is
 * only set by the constructor.
 */
public class CalendarData {

	/**
	 * イベントの持続時間
	 */
	private long duration;

	/**
	 * 終日フラグ
	 */
	private int allDay;
	
	/**
	 * ID
	 */
	private final String id;
	
	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show up here;
	 * clone() passes this same list on to the copy.
	 */
	public void setDeleteDay(List<CalendarData> deleteDay) {
		this.deleteDay = deleteDay;
	}

	/**
	 * タイムゾーン
	 */
	private TimeZone eventTimeZone;
	
	public TimeZone getEventTimeZone() {
		return eventTimeZone;
	}

	public void setEventTimeZone(TimeZone eventTimeZone) {
		this.eventTimeZone = eventTimeZone;
	}

	/**
	 * 何回繰り返すかのカウント
	 */
	private int repeatCount = -1;
	
	/**
	 * 現時点でリピートは何回目か
	 * ex. 3回繰り返しの2回目ならnowRepeatCountは2
	 */

	private int nowRepeatCount = 1;
	
	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public int getNowRepeatCount() {
		return nowRepeatCount;
	}

	public void setNowRepeatCount(int nowRepeatCount) {
		this.nowRepeatCount = nowRepeatCount;
	}

	/**
	 * Starts at -1 until setWeekOfMonth assigns it; NewCalendarData leaves its counterpart at 0
	 * instead.
	 */
	private int weekOfMonth = -1;
	
	/**
	 * 日リスト
	 */
	private List<Integer> byDay = new ArrayList<Integer>();
	
	/**
	 * 削除日のリスト
	 */
	private List<CalendarData> deleteDay = new ArrayList<CalendarData>();
	
	/**
	 * Default label each new instance carries until setMyName replaces it; clone() copies whatever
	 * value is current.
	 */
	private String myName = "CalendarGoogle";

	/**
	 * Starts at -1 and changes only through setContentCount or by being copied in clone().
	 */
	private int contentCount = -1;
	
	
	/**
	 * 繰り返しイベント有りならtrue
	 */
	private boolean repeat = false;
	
	/**
	 * 繰り返しの終了日時
	 */
	private Time until;
	
	/**
	 * 毎月指定の場合の日
	 */
	private int byMonthDay;

	/**
	 * 間隔
	 */
	private int interval;
	
	/**
	 * Calendar start
	 */
	private Calendar startTime;

	/**
	 * Returns the start captured when the object was built, or the value given to
	 * setPureStartTime; setStartTime never touches it.
	 */
	public Calendar getPureStartTime() {
		return pureStartTime;
	}

	public void setPureStartTime(Calendar pureStartTime) {
		this.pureStartTime = pureStartTime;
	}

	/**
	 * Independent copy of the constructor's start argument, so reassigning startTime or mutating
	 * the Calendar passed in leaves this value unchanged.
	 */
	private Calendar pureStartTime;
	    
	/**
	 * Calendar end
	 */
	private Calendar endTime;
    
	
	
	public String getTodoUri() {
		return todoUri;
	}

	public void setTodoUri(String todoUri) {
		this.todoUri = todoUri;
	}

	/**
	 * TODOの場合の使用用Uri
	 */
	private String todoUri = "";

	/**
	 * 題名
	 */
	private String title;
	/**
	 * メモ
	 */
	    
	private String content;
	
	/**
	 * 終了フラグ
	 */
	private boolean isCompleted = false;

	/**
	 * There is no setter for this field, so clone() carries it over by passing it back into the
	 * constructor.
	 */
	private String mEventLocation;
	
	
	public boolean isCompleted() {
		return isCompleted;
	}

	public void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	/**
	 * カレンダーID
	 */
	private int calendarId;

	public int getCalendarId() {
		return calendarId;
	}

	public void setCalendarId(int calendarId) {
		this.calendarId = calendarId;
	}

	public int getColor() {
		return color;
	}

	/**
	 * カレンダーカラー
	 */
	private int color;

	/**
	 * カレンダー名
	 */
	private String calendarName;

	public String getCalendarName() {
		return calendarName;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	public CalendarData(String id, String title, Calendar startTime,
			Calendar endTime, String content) {
		// Delegates with a null location.
		this(id, title, startTime, endTime, content, null);
	}
	
	/**
	 * startTime must not be null, because it is cloned below and a null would throw
	 * NullPointerException. The other arguments are stored as given, and every other field keeps
	 * its declared default.
	 */
	public CalendarData(String id, String title, Calendar startTime,
			Calendar endTime, String content, String location) {
		this.id = id;
		this.title = title;
		this.startTime = startTime;
		this.endTime = endTime;
		this.content = content;
		this.mEventLocation = location;
		// Example: if the caller later calls add(Calendar.DAY_OF_MONTH, 7) on the Calendar it
		// passed in, getStartTime() shows the shifted date while getPureStartTime() still shows
		// the original one.
		pureStartTime = (Calendar)startTime.clone();
	}

	@Override
	public CalendarData clone() {
		// pureStartTime is passed as the start, so the copy's pureStartTime becomes a fresh clone
		// of this one's. The copy's startTime is then overwritten with this object's startTime
		// reference.
		CalendarData data = new CalendarData(id, title, pureStartTime,
				endTime, content, mEventLocation);
		data.setAllDay(allDay);
		data.setStartTime(startTime);
		data.setEndTime(endTime);
		// deleteDay and byDay are handed over as the same list objects, so adding to either list
		// on the copy also changes this instance.
		data.setDeleteDay(deleteDay);
		data.setByDay(byDay);
		data.setByMonthDay(byMonthDay);
		data.setCalendarId(calendarId);
		data.setColor(color);
		data.setContent(content);
		data.setContentCount(contentCount);
		data.setDuration(duration);
		data.setFreq(freq);
		data.setInterval(interval);
		data.setMyName(myName);
		data.setRepeat(repeat);
		data.setRrule(rrule);
		data.setStartTime(startTime);
		data.setTitle(title);
		// until, the time zone and both Calendars are shared references as well. Mutating them
		// affects both objects, while replacing one through a setter on the copy affects only the
		// copy.
		data.setUntil(until);
		data.setWeekOfMonth(weekOfMonth);
		data.setTodoUri(todoUri);
		data.setCompleted(isCompleted);
		data.setRepeatCount(repeatCount);
		data.setNowRepeatCount(nowRepeatCount);
		data.setEventTimeZone(eventTimeZone);
		data.setCalendarName(calendarName);
		return data;
	}
	
	public int getAllDay() {
		return allDay;
	}

	public List<Integer> getByDay() {
		return byDay;
	}

	public int getByMonthDay() {
		return byMonthDay;
	}

	public String getContent() {
		return content;
	}

	public int getContentCount() {
		return contentCount;
	}

	public List<CalendarData> getDeleteDay() {
		return deleteDay;
	}

	public long getDuration() {
		return duration;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public String getFreq() {
		return freq;
	}

	public String getId() {
		return id;
	}

	public int getInterval() {
		return interval;
	}

	public String getMyName() {
		return myName;
	}

	public String getRrule() {
		return rrule;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public String getTitle() {
		return title;
	}

	public Time getUntil() {
		return until;
	}

	public int getWeekOfMonth() {
		return weekOfMonth;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setAllDay(int allDay) {
		this.allDay = allDay;
	}

	public void setByDay(List<Integer> byDay) {
		this.byDay = byDay;
	}

	public void setByMonthDay(int byMonthDay) {
		this.byMonthDay = byMonthDay;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setContentCount(int contentCount) {
		this.contentCount = contentCount;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	public void setFreq(String freq) {
		this.freq = freq;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setMyName(String myName) {
		this.myName = myName;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public void setRrule(String rrule) {
		this.rrule = rrule;
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUntil(Time until) {
		this.until = until;
	}

	public void setWeekOfMonth(int weekOfMonth) {
		this.weekOfMonth = weekOfMonth;
	}

	private String freq;
	private String rrule;//RRULE の中身
	
	public String getEventLocation() {
		return mEventLocation;
	}
}
