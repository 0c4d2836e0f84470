package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.adapter.DailyAdapter;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.PlanBarSet;

/**
 * 日の全日ラベル、周間全日ラベルを表示するラベルクリエイター
 */
public class DailyLabelCreater extends AbstLabelCreater {

	OriginalListView  mListView;
	DailyAdapter adapter;

	private static final TimeZone UTC_TIMEZONE
	   = TimeZone.getTimeZone("UTC");
	
	/**
	 * The backing list given to the adapter at construction.
	 */
	List<CalendarData> calendarTitleDatas = new ArrayList<CalendarData>();

	/**
	 * Constructor of DailyLabelCreater
	 * @param context Context
	 * @param eventResources ViewSettingData
	 * @param topView 全日ラベルを表示するView
	 * @param startTime 表示開始時刻
	 * @param endTime 表示終了時刻
	 */
	public DailyLabelCreater(Context context, ViewSettingData eventResources, ViewGroup topView, Calendar startTime, Calendar endTime) {
		super(context, eventResources, startTime, endTime);

		// ビューの設定をする。
		mListView = ((OriginalListView)topView.findViewById(R.id.lv_event));
		adapter = new DailyAdapter(context, eventResources, startTime, endTime, calendarTitleDatas);
		mListView.setAdapter(adapter);
		mListView.bringToFront();
	}

    /**
     * 表示情報作成メソッド
     *
     * @param calData 表示するイベント
     * @param aParamTime 表示開始日
     * @param startDate イベントの開始日
     * @param duration 表示日数
     * @return 常にfalse
     */
	@Override
	public final boolean createCalPosition(CalendarData calData, Calendar aParamTime, Calendar startDate, int duration) {
		// The event's duration is extended by the offset that PlanBarSet reports for a summer-time
		// change at its end.
		long dif = PlanBarSet.getEndDateSummerTimeDif(calData, startDate);
		long thisWeekDuration = calData.getDuration() + dif;
		Calendar endDate;
		long vStartDate = startDate.getTimeInMillis();
		long vEndDate;
		Calendar startTime = (Calendar)aParamTime.clone();

		// A non-recurring event keeps its stored end, and its shown span is its original length.
		// For example, a two-day event starting at S gets vEndDate S+172800000. A recurring
		// event's end is derived from aParamTime plus the adjusted duration.
		if(calData.getRrule() == null){
			endDate = (Calendar)calData.getEndTime().clone();

			vEndDate = startDate.getTimeInMillis()
							+ (calData.getEndTime().getTimeInMillis()
							-  calData.getStartTime().getTimeInMillis());
		} else {
			endDate = (Calendar)aParamTime.clone();
			endDate.setTimeInMillis(aParamTime.getTimeInMillis()
					+ thisWeekDuration);

			vEndDate = startDate.getTimeInMillis()
			+ thisWeekDuration;
		}

		// Only year, month and day are copied from the range start. The time of day is kept, and
		// only the weekday is read from startTime afterwards.
		if(this.startTime.getTimeInMillis() > startTime.getTimeInMillis()){
			startTime.set(Calendar.YEAR, this.startTime.get(Calendar.YEAR));
			startTime.set(Calendar.MONTH, this.startTime.get(Calendar.MONTH));
			startTime.set(Calendar.DAY_OF_MONTH, this.startTime.get(Calendar.DAY_OF_MONTH));
		}

		// An end past the range is cut to midnight, which the visibility check below compares
		// against the range start.
		if(this.endTime.getTimeInMillis() < endDate.getTimeInMillis()){
			endDate.set(Calendar.HOUR_OF_DAY, 0);
			endDate.set(Calendar.MINUTE, 0);
			endDate.set(Calendar.SECOND, 0);

			duration -= PlanBarSet.getDateDiff(this.endTime, endDate);
		}

		// 抽出開始時刻に終了するイベントは表示しない
		if(!(this.startTime.getTimeInMillis()==endDate.getTimeInMillis() && this.startTime.getTimeInMillis()>aParamTime.getTimeInMillis() )){
			//時間表示セットを生成
			Message msg = new Message();
			// DAY_OF_WEEK runs from 1 to 7, so arg1 is 0 for Sunday through 6 for Saturday.
			msg.arg1 = startTime.get(Calendar.DAY_OF_WEEK) - 1;

			msg.obj = calData;
			Bundle data = new Bundle();
			data.putLong("startDATE", vStartDate);
			data.putLong("endDATE", vEndDate);
			msg.setData(data);

			// 時間表示セットをキューに追加。
			mHandler.sendMessage(msg);

		}

		// Always false for this creator.
		return false;
	}

	@Override
	// 表示情報を削除する
    public void removeTodoLabel(int id) {
		for(int i=0;i<adapter.getCount();i++){
			if(!TextUtils.isEmpty(adapter.getItem(i).getTodoUri())
					&& Integer.parseInt(adapter.getItem(i).getId()) == id){
				adapter.remove(adapter.getItem(i));
				adapter.notifyDataSetChanged();
				i--;
			}
		}
    }

	// 表示情報を削除する
	public void removeEventLabel(int id) {
		for(int i=0;i<adapter.getCount();i++){
			LogWriter.d("DailyLabelCreater", "removeEventLabel todoUri="+adapter.getItem(i).getTodoUri()
					+" id="+id+" getItemId="+adapter.getItem(i).getId());
			if(TextUtils.isEmpty(adapter.getItem(i).getTodoUri())
					&& Integer.parseInt(adapter.getItem(i).getId()) == id){
				adapter.remove(adapter.getItem(i));
				adapter.notifyDataSetChanged();
				i--;
			}
		}
	}
	
	public void removeAllTodoLabels() {
		for(int i=0;i<adapter.getCount();i++){
			if(!TextUtils.isEmpty(adapter.getItem(i).getTodoUri())){
				adapter.remove(adapter.getItem(i));
				i--;
			}
		}
     }

	@Override
	// アダプタの再描画とリストの再レイアウトを行う
	public void stopThreadCallback(long id) {
		// Posting onto the same handler queue makes this refresh run after every handleMessage
		// already queued by createCalPosition.
		mHandler.post(
				new Runnable(){
					public void run(){
						adapter.notifyDataSetChanged();

						mListView.onLayoutCall();
					}
				});
	}

	//時間表示セット作成用のハンドラ
	protected final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{

			CalendarData calData = (CalendarData) msg.obj;

			// 日付を取り直し。同じ(呼び出し時の)時刻を持たないようにするため。
			Calendar startTime = Calendar.getInstance(UTC_TIMEZONE);
			startTime.setFirstDayOfWeek(Calendar.SUNDAY);
			startTime.setTimeInMillis(msg.getData().getLong("startDATE"));
			startTime.setTimeInMillis(startTime.getTimeInMillis());

			Calendar endTime = Calendar.getInstance(UTC_TIMEZONE);
			endTime.setFirstDayOfWeek(Calendar.SUNDAY);
			endTime.setTimeInMillis(msg.getData().getLong("endDATE"));
			endTime.setTimeInMillis(endTime.getTimeInMillis());

			calData.setEndTime(endTime);
			calData.setStartTime(startTime);

			// Selects which saved copy of the event's original data is looked up, and defaults to
			// "google".
			String save_location = mSettings.getString("save_location", "google");

			//付加情報の件数を取得


			String thismyName = null;
			ContentResolver cr = mContext.getContentResolver();

			// ToDoでない場合はmyNameを取得
			if(TextUtils.isEmpty(calData.getTodoUri())){
				// TODO:毎回Cursorで取得しているので、処理速度が遅い可能性高い
				Cursor originalcursor = null;  //myName取得用に使う。
				String[] cols = { "_id", "creater_name"};
				originalcursor = cr.query(Uri.parse("content://" + EleNotePackageUtil.getPackageName(mContext) + ".calendar/originalevents/"),
						cols,
						"event_id=" +calData.getId()+" and save_place='"+save_location+"'", null, null);
				if(originalcursor!=null){
					if(originalcursor.moveToNext()){
						thismyName = originalcursor.getString(1);
					} else {
						thismyName = "CalendarGoogle";
					}
					originalcursor.close();
				} else {
					thismyName = "CalendarGoogle";
				}

			}  else {
				thismyName = "todo";
			}

			if(thismyName!=null){
				String where = "";
				if(save_location.equals("google")){
					where+=" and _myName=\'"+thismyName+"\'";
				} else {
					where+=" and _myName=\'"+thismyName+"\'";
				}
				// The content count is the number of information rows whose _myRowId is the item's
				// id and whose _myName is the name found above; a null cursor counts as 0.
				Cursor infoCursor = cr.query(
						Uri.parse("content://" + EleNotePackageUtil.getPackageName(mContext) + ".calendar/information/"),
						null,
						"_myRowId="+calData.getId() + where, null, null);
				if(infoCursor!=null){
					calData.setContentCount(infoCursor.getCount());
					infoCursor.close();
				} else {
					calData.setContentCount(0);
				}

			}else {
				calData.setContentCount(0);
			}


			calData.setMyName(thismyName);

			// The item becomes visible only here, one message at a time, in the order
			// createCalPosition sent them.
			adapter.add(calData);
			adapter.notifyDataSetChanged();
			LogWriter.d("DailyLabelCreater", "handleMessage data="+calData.getTitle());
		}
	};

}
