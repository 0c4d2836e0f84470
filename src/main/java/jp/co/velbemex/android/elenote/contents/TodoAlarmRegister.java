package jp.co.velbemex.android.elenote.contents;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoDAO;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * 
 * TODOアラーム登録用のブロードキャストレシーバ.
 * 
 *
 */
public class TodoAlarmRegister extends BroadcastReceiver {

	private final static String LOG_TAG = TodoAlarmRegister.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// アラームが設定されたTODOすべてについてアラームを再設定する

		ContentDBHelper dbHelper = new ContentDBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		TodoDAO dao = new TodoDAO(db, context);
		List<ListData> all = dao.findAllAlarmTodo();

		db.close();

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent todoIntent;
		PendingIntent sender;

		// アラーム時間の設定
		Date now = new Date();

		// 時間を取得する
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		// none用
		String timeMess = context.getString(R.string.button_setting_none);

		for(int i=0; i<all.size(); i++) {

			TodoData todoData = (TodoData) all.get(i);

			todoIntent = new Intent(TodoAlarmReceiver.ACTION_TODO_ALARM);
			todoIntent.putExtra("rowID", todoData.getRowid());

			sender = PendingIntent.getBroadcast(context, todoData.getRowid(), todoIntent, 0);
			// alarmにあれば、一度削除する。
			try {
				am.cancel(sender);

				// 時間が"未設定"であれば、通知は行わない
				if (!todoData.getAlarmTime().equals(timeMess)) {
					String timeparam = todoData.getAlarmTime();
					Date alarmDate = df.parse(timeparam);

					// 日付の確認処理
					Date alarmTodoDate = getAlarmDate(todoData, alarmDate);
					// 各値を設定する
					if (alarmTodoDate != null) {

						// Only the day is copied over; hour and minute stay as parsed.
						alarmDate.setYear(alarmTodoDate.getYear());
						alarmDate.setMonth(alarmTodoDate.getMonth());
						alarmDate.setDate(alarmTodoDate.getDate());
					}

					LogWriter.d(LOG_TAG, "setAlarm1 time=" + alarmDate.toLocaleString() + " todoData=" + todoData.getTitle() + " execute=" + todoData.getExecutionDate() + " contract=" + todoData.getContractDate());
					// 通知時間が現在時間よりもあとかを確認
					if (alarmDate.getTime() > now.getTime()) {

						// Only a future moment reaches this line. A Date left on the epoch day,
						// because getAlarmDate found no date, always fails the check.
						am.set(AlarmManager.RTC_WAKEUP, alarmDate.getTime(), sender);
						LogWriter.d(LOG_TAG, "setAlarm time=" + alarmDate.toLocaleString() + " todoData=" + todoData.getTitle());
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * アラームの日付設定処理
	 * 日付が過去の場合、nullを返す
	 * 
	 * @param alarmDate アラーム時間
	 * @return アラーム日付
	 */
	private Date getAlarmDate(TodoData todoData, Date alarmDate) {

		// 各設定日付
		Date now = new Date();
		Date contractDate = todoData.getContractDate();
		Date executionDate = todoData.getExecutionDate();

		// 時間を設定する
		if(contractDate != null) {
			contractDate.setHours(alarmDate.getHours());
			contractDate.setMinutes(alarmDate.getMinutes());
		}

		if(executionDate != null) {
			executionDate.setHours(alarmDate.getHours());
			executionDate.setMinutes(alarmDate.getMinutes());
		}

		// 契約・実行予定日が設定されている場合
		if(contractDate != null && executionDate != null) {

			// 実行予定日が契約開始日時より小さい場合
			if(executionDate.getTime() < contractDate.getTime()) {
	
				// Execution is the earlier date here, so it wins if still ahead, and the contract
				// date is the fallback.
				LogWriter.d(LOG_TAG, "setAlarm3 firstIf=" + (todoData.getExecutionDate().getTime() > now.getTime()) + " secondIf=" + (contractDate.getTime() > now.getTime()));

				// 実行予定日が現在日時よりも過去ではないか確認
				if (executionDate.getTime() > now.getTime()) {
					// OK
					return executionDate;
				}
				// 契約日が現在日時よりも過去ではないか確認
				else if (contractDate.getTime() > now.getTime()) {
					return contractDate;
				}
			} else {
				// 実行予定日が契約日以降の場合

				LogWriter.d(LOG_TAG, "setAlarm2 execution=" + executionDate + " now=" + now);
				// 契約日が現在日時よりも過去ではないか確認
				if (contractDate.getTime() > now.getTime()) {
					// Here the contract date is not later, so it wins if still ahead. Example:
					// alarm 08:30, contract date yesterday, execution date in three days. The
					// contract moment is past, so execution at 08:30 is returned.
					return contractDate;
				}
				// 実行予定日が現在日時よりも過去ではないか確認
				else if (executionDate.getTime() > now.getTime()) {
					// OK
					return executionDate;
				}
			}
		} else if(contractDate != null) {
			// 契約日が現在日時よりも過去ではないか確認
			if (contractDate.getTime() > now.getTime()) {
				// With only one date set, it is returned only if it is still after now.
				return contractDate;
			}
		} else if(executionDate != null) {
			// 実行予定日が現在日時よりも過去ではないか確認
			if (executionDate.getTime() > now.getTime()) {
				// OK
				return executionDate;
			}
		}

		// Null when no set date lies after now, or when neither date is set.
		return null;
	}
}
