package jp.co.velbemex.android.elenote.contents;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoDAO;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * 
 * アラームブロードキャストレシーバ.
 *
 */
public class TodoAlarmReceiver extends BroadcastReceiver {

	private final static String LOG_TAG = TodoAlarmReceiver.class.getSimpleName();

	/** 対応インテントアクション */
	public final static String ACTION_TODO_ALARM = "jp.co.velbemex.android.elenote.TODO_ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {

		// DBから行IDをキーにレコードを取得し、通知生成・表示の制御を行う
		ContentDBHelper dbHelper = new ContentDBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		TodoDAO dao = new TodoDAO(db, context);

		// -1 is used when the extra is absent; the database is closed right after this single
		// read.
		TodoData todoData = dao.findById(intent.getIntExtra("rowID", -1));
		db.close();

		String timeMess = context.getString(R.string.button_setting_none);
		if (todoData != null && !todoData.getAlarmTime().equals(timeMess)) {

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification n = new Notification(R.drawable.appicon_todo_72, "TODO[" + todoData.getTitle() + "]", System.currentTimeMillis());

			Intent todoIntent = new Intent(context, TodoEditActivity.class);
			todoIntent.putExtra("rowID", todoData.getRowid());
			PendingIntent contentIntent = PendingIntent.getActivity(context, todoData.getRowid(), todoIntent, 0);

			n.setLatestEventInfo(context,
					context.getString(R.string.simple_app_name),
					"TODO[" + todoData.getTitle() + "]", contentIntent);

			// 音・バイブ・ライトすべてデフォルト
			n.defaults |= Notification.DEFAULT_ALL;

			nm.notify(todoData.getRowid(), n);
			LogWriter.d(LOG_TAG, "setAlarm TodoAlarmReceiver call id=" + todoData.getRowid());
		}

		// Sent whether or not a notification was posted.
		Intent misc = new Intent("android.appwidget.action.TODO_UPDATE");
		context.sendBroadcast(misc);
	}
}
