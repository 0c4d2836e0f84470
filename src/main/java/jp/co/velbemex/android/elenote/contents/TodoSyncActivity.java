package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.velbemex.android.elenote.R;

public class TodoSyncActivity  extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //非同期用のプログレス
        LinearLayout linear = new LinearLayout(this);
        ProgressBar dialog = new ProgressBar(this);
        TextView text = new TextView(this);
        text.setText(this.getString(R.string.msg_server_loading));
        linear.addView(dialog);
        linear.addView(text);
        this.setContentView(linear);
        dialog.setIndeterminate(true);

        // 非同期実行
        TodoSyncTask task = new TodoSyncTask(this);
        // One Object array, so execute gets two arguments in this order: the Integer 4, then the
        // observer.
        Object[] object = {new Integer(4), new ListSyncObserver()};
        task.execute(object);
    }

    /**
     * 全量同期後のBehavior
     * TodoSyncTaskを呼び出した場合これを使い
     * 戻り値で, 後続のBehaviorを変更すること
     *
     */
    public class ListSyncObserver extends TodoSyncObserver{
        @Override
        public void refresh(Integer val) {
            //Widgetのサービスを呼び出し
            Intent TodoListupdateIntent = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
            // The widget update is requested before the result is checked, so it happens on
            // failure too.
            startService(TodoListupdateIntent);

            // Only 0 is treated as failure; any other value counts as success. On failure finish
            // is not called, so the spinner screen stays up behind the toast.
            if (val.intValue() == 0) {
                // エラーの場合、ToastでW通知
                Toast toast = Toast.makeText(TodoSyncActivity.this,
                        R.string.alert_sync_error, Toast.LENGTH_LONG);
                toast.show();
            } else {
                // 成功
                setResult(RESULT_OK);
                finish();
            }
        }
    }

}
