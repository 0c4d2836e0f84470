package jp.co.velbemex.android.elenote.contents;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Date;

import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 *
 * 同期実行用サービス
 *
 */
public class TodoSyncService extends Service {

    public IBinder onBind(Intent intent) {
        // Returning null means binding is refused; the service is only started.
        return null;
    }

    public void onStart(Intent intent, int startId) {
        LogWriter.d("todo", "todo syncService start time="+ new Date().toLocaleString());
         // 非同期実行
        TodoSyncTask task = new TodoSyncTask(this);
        ServiceSyncObserver observer = new ServiceSyncObserver();
        // Set before execute so each overlapping start stops with its own ID.
        observer.mStartId = startId;
        Object[] object = {new Integer(4), observer};
        task.execute(object);
    }


    /**
     * 同期後の動作を行うクラス
     *
     */
    public class ServiceSyncObserver extends TodoSyncObserver {
        /**
         * Action of the broadcast sent after every refresh, whatever the result.
         */
        public static final String INTENT_ACTION_SYNC = "jp.co.velbemex.android.intent.action.todo_sync";

        private int mStartId;

        /**
         * 同期して行う動作
         *
         * @param result
         *            同期結果
         */
        public void refresh(Integer result) {
            // The service stops before the broadcasts unless a later start is pending, but the
            // enclosing instance can still send the intents below.
            TodoSyncService.this.stopSelf(mStartId);

            // result is never read, so success and failure lead to the same widget update and
            // broadcast.
            Intent intent = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
            startService(intent);

            Intent syncIntent = new Intent();
            syncIntent.setAction(INTENT_ACTION_SYNC);
            LogWriter.d("todo", "todoSyncService sencBroadcast");
            sendBroadcast(syncIntent);
        }
    }

}
