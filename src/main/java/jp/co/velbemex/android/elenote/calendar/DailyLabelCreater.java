/*
 * Builds the day and week event list shown under the calendar header. The constructor draws rokuyo
 * and week-number extras into the header, then binds a DailyCalendarAdapter over
 * calendarTitleDatas to the calendarList ListView. Each createCalPosition call works out one
 * occurrence's check start and end instants and clamps its display day to the view start. Unless
 * the occurrence is filtered out, it posts a Message to mHandler. The handler writes those
 * instants back onto the CalendarData, looks up the creator name and attached-content count in two
 * databases, and then adds the entry to the adapter.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.adapter.DailyCalendarAdapter;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.database.InformationDAO;
import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;
import jp.co.velbemex.android.elenote.calendar.util.CalendarResources;
import jp.co.velbemex.android.elenote.calendar.util.DateExtraManager;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.PlanBarSet;

/**
 * 日、週 予定OBJ生成クラス
 *
 */
public class DailyLabelCreater extends LabelCreater {
	/**
	 * The handler rebuilds start and end Calendars in this zone from the millisecond instants
	 * carried in the Bundle; the zone only affects how their fields read, not the instant itself.
	 */
	private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
	/** イベント情報 */
	List<CalendarData> calendarTitleDatas = new ArrayList<CalendarData>();
	/** リストアダプター */
	DailyCalendarAdapter adapter;

	/**
	 * コンストラクター
	 * @param context コンテキスト
	 * @param root 部品を表示するViewGroup
	 * @param startTime 表示開始日
	 * @param endTime 表示終了日
	 */
	@SuppressWarnings("deprecation")
	public DailyLabelCreater(Context context, ViewGroup root,
			Calendar startTime, Calendar endTime, Context resourceContext,
			CalendarResources calendarResources) {
		// The base constructor stores the view range and scales LIST_HEIGHT for screen density and
		// the text-size setting, and that scaled value is handed to the adapter below.
		super(context, root, startTime, endTime, resourceContext, calendarResources);

		// 日付、休日、祝日
		DateExtraManager extraManager = new DateExtraManager(context,
				resourceContext, root, 2, startTime, endTime);
		// View ids are resolved by name from resourceContext's package, so they match the layout
		// that the calendar resources inflated into root.
		int headerWeekId = resourceContext.getResources().getIdentifier(
				"header_week", "id", resourceContext.getPackageName());
		int markerViewId = resourceContext.getResources().getIdentifier(
				"eventCount", "id", resourceContext.getPackageName());
		// Both extras are placed relative to the same header and event-count marker views.
		extraManager.drawRokuyo(root, headerWeekId,markerViewId);
		extraManager.drawWeekNum(root, headerWeekId,markerViewId);

		// 予定リスト
		int calendarListId = resourceContext.getResources().getIdentifier(
				"calendarList", "id", resourceContext.getPackageName());
		// The list lives inside root, the same ViewGroup the header extras were drawn into.
		ListView list = (ListView) root.findViewById(calendarListId);

		// リストアダプターの生成
		adapter = new DailyCalendarAdapter(context,
				R.layout.daily_calendar_list_item, calendarTitleDatas,
				resourceContext, startTime, LIST_HEIGHT);
		// The adapter is built over the same calendarTitleDatas list instance this class holds.
		list.setAdapter(adapter);
		// Raises the list above its siblings in root so it draws over the header extras.
		list.bringToFront();

	}

	/**
	 * 予定の表示期間を求め、リストへの追加を依頼する
	 * @param data 対象の予定
	 * @param startDate 対処の予定の表示日
	 * @param dataStartDate  対処の予定の開始日
	 * @param week 予定の表示日数
	 * @return 常にfalse
	 */
	@Override
	public final boolean createCalPosition(final CalendarData data, final Calendar startDate,
			final Calendar dataStartDate, int week) {
		// 期間取得
		long duration = data.getDuration() + PlanBarSet.getEndDateSummerTimeDif(data,dataStartDate);

		// 開始日、終了日取得
		long startCheckTime;
		long endCheckTime;
		Calendar box;
		// A single event (null rrule) takes its length from its own end minus start. A recurring
		// one uses getDuration plus the summer-time adjustment. Example: for a 10:00–11:30 single
		// event, dura is 5,400,000 ms, so endCheckTime is dataStartDate plus 5,400,000.
		if (data.getRrule() == null) {
			// box holds the occurrence's end instant, cloned so that later field changes don't
			// touch the event's own Calendar.
			box = (Calendar) data.getEndTime().clone();
			long dura = data.getEndTime().getTimeInMillis()	- data.getStartTime().getTimeInMillis();
			startCheckTime = dataStartDate.getTimeInMillis();
			endCheckTime = startCheckTime + dura;
		} else {
			box = (Calendar) startDate.clone();
			// For recurring events the end is this display date plus the adjusted duration.
			box.setTimeInMillis(startDate.getTimeInMillis() + duration);
			startCheckTime = dataStartDate.getTimeInMillis();
			endCheckTime = startCheckTime + duration;
		}


		// 表示開始日より前に始まる予定は表示開始日に合わせる
		Calendar dataStartBox = (Calendar) startDate.clone();
		// An occurrence shown before the view start keeps its time of day but moves to the view's
		// start date. Example: starting on the 30th at 9:00 with a view starting on the 1st gives
		// the 1st at 9:00.
		if (startTime.getTimeInMillis() > dataStartBox.getTimeInMillis()) {
			dataStartBox.set(Calendar.YEAR, startTime.get(Calendar.YEAR));
			dataStartBox.set(Calendar.MONTH, startTime.get(Calendar.MONTH));
			dataStartBox.set(Calendar.DAY_OF_MONTH, startTime.get(Calendar.DAY_OF_MONTH));
		}
		// 時刻の振り分け
		if (endTime.getTimeInMillis() < box.getTimeInMillis()) {
			// 現在以降の場合
			box.set(Calendar.HOUR_OF_DAY, 0);
			// When the end lies past the view end, box is cut to midnight of its day, and week is
			// reduced by the day gap between endTime and that midnight.
			box.set(Calendar.MINUTE, 0);
			box.set(Calendar.SECOND, 0);
			week -= PlanBarSet.getDateDiff(endTime, box);
		}

		// 日間予定除外
		if (!(startTime.getTimeInMillis() == box.getTimeInMillis() && startTime.getTimeInMillis() > dataStartBox.getTimeInMillis())) {
			// The message is skipped only when box lands exactly on the view start and the
			// occurrence began before it. An example is an event ending at the very midnight the
			// view begins.
			Message msg = new Message();
			// DAY_OF_WEEK runs from 1 to 7, so arg1 is 0 for Sunday through 6 for Saturday.
			msg.arg1 = dataStartBox.get(Calendar.DAY_OF_WEEK) - 1;
			msg.obj = data;
			Bundle bundle = new Bundle();
			// The key strings must match the ones read in handleMessage.
			bundle.putLong("startDATE", startCheckTime);
			bundle.putLong("endDATE", endCheckTime);
			msg.setData(bundle);
			// The DB lookups and the adapter update run later on the Looper thread mHandler is
			// bound to, not inside this call.
			mHandler.sendMessage(msg);
		}

		// Every path returns false.
		return false;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, since
	 * field initializers run during construction.
	 */
	protected final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the same CalendarData passed to createCalPosition, and it is mutated in
			// place here.
			CalendarData data = (CalendarData) msg.obj;
			Calendar startTime = Calendar.getInstance(UTC_TIMEZONE);
			startTime.setFirstDayOfWeek(Calendar.SUNDAY);
			startTime.setTimeInMillis(msg.getData().getLong("startDATE"));
			startTime.setTimeInMillis(startTime.getTimeInMillis());
			Calendar endTime = Calendar.getInstance(UTC_TIMEZONE);
			endTime.setFirstDayOfWeek(Calendar.SUNDAY);
			endTime.setTimeInMillis(msg.getData().getLong("endDATE"));
			endTime.setTimeInMillis(endTime.getTimeInMillis());
			// This overwrites the event's own start and end with this occurrence's instants before
			// it reaches the adapter.
			data.setEndTime(endTime);
			data.setStartTime(startTime);

			// save_location defaults to "google" and narrows the OriginalEvents lookup to one
			// storage place.
			SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
			String save_location = settings.getString("save_location", "google");
			MainDBHelper helper = new MainDBHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();

			String columns[] = { "_id", "creater_name" };
			String myName;

			if (TextUtils.isEmpty(data.getTodoUri())) {
				ContentDBHelper contenthelper = new ContentDBHelper(context);
				SQLiteDatabase contentdb = contenthelper.getWritableDatabase();
				Cursor originalcursor = contentdb.query("OriginalEvents",
						columns, "event_id=" + data.getId() + " and save_place=?", new String[] { save_location }, null, null, null);
				if (originalcursor != null) {
					if (originalcursor.moveToNext()) {
						myName = originalcursor.getString(1);
					} else {
						myName = "CalendarGoogle";
					}
					originalcursor.close();
				} else {
					myName = "CalendarGoogle";
				}
				contentdb.close();
			} else {
				myName = "todo";
			}

			// Attached contents are the Information rows whose _myRowId equals the event id and
			// whose _myName equals the creator name.
			if (myName != null) {
				InformationDAO infoDAO = new InformationDAO(db);
				String select = "";
				if (save_location.equals("google")) {
					select += " and _myName='" + myName + "'";
				} else {
					select += " and _myName='" + myName + "'";
				}
				String selectParam = "_myRowId=" + data.getId() + select;
				Cursor cursor = infoDAO.query("Information", null, selectParam,
						null, null, null, null);
				if (cursor != null) {
					// check if event type is 'calendar event' or not.
					if(TextUtils.isEmpty(data.getTodoUri()) || data.getTodoUri().indexOf("todo") == -1)
					{
						data.setContentCount(cursor.getCount());
					}
					else
					{
						data.setContentCount(0);
					}
					cursor.close();
				} else {
					data.setContentCount(0);
				}
			} else {
				data.setContentCount(0);
			}
			// The main database is closed only after its cursor is closed.
			db.close();
			data.setMyName(myName);

			// アダプター
			adapter.add(data);

			// Notifying after each add makes the ListView redraw as each message is handled.
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * 表示処理終了時の経過時間をログ出力する
	 */
	@Override
	public void stopThreadCallback(long creatTime) {
		// Logs the milliseconds elapsed since creatTime.
		LogWriter.d("LabelCreater", "daily ViewThread end Time="
				+ (System.currentTimeMillis() - creatTime));
	}
}
