package jp.co.velbemex.android.elenote.calendar.container;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

public class NewCalendarData {
	
	/**
	 * Order matters. The COLUMN_INDEX_ constants below are positions in this array, so inserting,
	 * removing or reordering a name requires renumbering them.
	 */
	public static final String[] COLUMNS = new String[] { 
			"_id",
			"title",
			"dtstart", 
			"dtend", 
			"allDay",
			"rrule", 
			"duration", 
			"color",
			"calendar_id", 
			"description", 
			"_sync_id",
			"eventTimezone"
	};

	/**
	 * Example: COLUMN_INDEX_RRULE is 5 because "rrule" is the sixth entry of COLUMNS, counting
	 * "_id" as 0.
	 */
	public static final int COLUMN_INDEX_ID = 0;
	public static final int COLUMN_INDEX_TITLE = 1;
	public static final int COLUMN_INDEX_START = 2;
	public static final int COLUMN_INDEX_END = 3;
	public static final int COLUMN_INDEX_ALLDAY = 4;
	public static final int COLUMN_INDEX_RRULE = 5;
	public static final int COLUMN_INDEX_DURATION = 6;
	public static final int COLUMN_INDEX_COLOR = 7;
	public static final int COLUMN_INDEX_CALENDAR_ID = 8;
	public static final int COLUMN_INDEX_DESCRIPTION = 9;
	public static final int COLUMN_INDEX_SYNC_ID = 10;
	/**
	 * Highest index, one less than the twelve entries in COLUMNS.
	 */
	public static final int COLUMN_INDEX_TIMEZONE = 11;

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
	 * It has no initializer, so it is 0 until setWeekOfMonth is called; contentCount and
	 * repeatCount start at -1 and nowRepeatCount at 1.
	 */
	private int weekOfMonth;
	
	/**
	 * 日リスト
	 */
	private List<Integer> byDay = new ArrayList<Integer>();
	/**
	 * 削除日のリスト
	 */
	private List<NewCalendarData> deleteDay = new ArrayList<NewCalendarData>();

	/**
	 * Default label every new instance starts with; clone() copies the current value.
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
	 * 開始日時
	 */
	private Time startTime;
	    
	/**
	 * 終了日時
	 */
	private Time endTime;
	/**
	 * 題名
	 */
	private String title;
	/**
	 * メモ
	 */
	    
	private String content;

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
	 * Stores start and end as given, with no copy, so later changes the caller makes to those Time
	 * objects show here. Unlike CalendarData, a null start is accepted because nothing is cloned;
	 * every other field keeps its default.
	 */
	public NewCalendarData(String id, String title, Time startTime,
			Time endTime, String content) {
		this.id = id;
		this.title = title;
		this.startTime = startTime;
		this.endTime = endTime;
		this.content = content;
	}
	
	/**
	 * Keeps the caller's list itself, which is how clone() gives the copy the same list.
	 */
	public void setDeleteDay(List<NewCalendarData> deleteDay) {
		this.deleteDay = deleteDay;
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
	
	@Override
	public NewCalendarData clone() {
		// Start and end go in as the same Time objects, so changing the start's fields on the copy
		// also changes it on this instance.
		NewCalendarData data = new NewCalendarData(id, title, startTime,
				endTime, content);
		data.setAllDay(allDay);
		// The lists and until are shared references too. Mutating a shared object affects both
		// instances, while replacing it through a setter on the copy affects only the copy.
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
		data.setUntil(until);
		data.setWeekOfMonth(weekOfMonth);
		data.setRepeatCount(repeatCount);
		data.setNowRepeatCount(nowRepeatCount);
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

	public List<NewCalendarData> getDeleteDay() {
		return deleteDay;
	}

	public long getDuration() {
		return duration;
	}

	public Time getEndTime() {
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

	public Time getStartTime() {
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

	public void setEndTime(Time endTime) {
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

	public void setStartTime(Time startTime) {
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
}
