package jp.co.velbemex.android.elenote.contents.todo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Date;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class TodoSyncService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		
		// Start-only service; binding is not supported.
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		LogWriter.d("todo", "todo syncService start time="+ new Date().toLocaleString());
		TodoSyncTask task = new TodoSyncTask(this);
		// The observer is an inner instance, so its refresh can stop this service and send
		// broadcasts from it.
		ServiceSyncObserver observer = new ServiceSyncObserver();
		observer.mStartId = startId;
		Object[] params = {Integer.valueOf(4),observer};
		task.execute(params);
	}

	public class ServiceSyncObserver extends TodoSyncObserver{
		
		private int mStartId;

		@Override
		public void refresh(Integer result) {
			stopSelf(mStartId);
			
			Intent i = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
			startService(i);
			
			Intent intent = new Intent();
			intent.setAction(EleNotePackageUtil.getTodoSyncIntentAction(TodoSyncService.this.getApplicationContext()));
			LogWriter.d("todo", "todoSyncService sencBroadcast");
			sendBroadcast(intent);
		}
	}

}
