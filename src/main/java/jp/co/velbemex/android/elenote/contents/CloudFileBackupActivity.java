/*
 * Child screen of the backup chain that saves this app's data into the temporary backup folder and
 * reports back to its caller. BackupFileManager is given a Handler, and when it sends a message
 * the save task starts. saveTmpFolder runs in the background, and onPostExecute always returns
 * RESULT_OK, adding "error_msg" when saving returned an exception.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import jp.co.velbemex.android.elenote.contents.util.BackupFileManager;

public class CloudFileBackupActivity extends Activity {
	
	private static final String TAG = "CloudFileBackupActivity";
	
	// ファイルを保存・退避を行う本体
	BackupFileManager mBackupFileManager;
	
    /**
     * The handler is created on the main thread, which satisfies AsyncTask's rule that execute is
     * called on the UI thread. A second message would try to execute the same task again.
     */
    private Handler mConverterSetupCompleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	mFileBackupTask.execute(0);
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mBackupFileManager = new BackupFileManager(
				getApplicationContext(),
				mConverterSetupCompleteHandler);
	}
	
    /**
     * AsyncTask ファイル保存タスク
     */
    AsyncTask<Integer, Integer, Integer> mFileBackupTask = new AsyncTask<Integer, Integer, Integer>() {
        
    	@Override
        protected Integer doInBackground(Integer... params) {
            int error = 0;
    		
            // A non-null exception means saving failed.
            Exception returnValue = mBackupFileManager.saveTmpFolder();
            if (returnValue != null) {
                error = -1;
            }
            return error;
   		}

        // 処理結果を呼び出し元へ返す
        @Override
        protected void onPostExecute(Integer result) {

            Intent resultData = new Intent();
            if (result != 0) {
            	// エラーハンドリング
            	resultData.putExtra("error_msg", "error");
            }
	        // Failure is reported only through the extra, never through the result code.
	        CloudFileBackupActivity.this.setResult(android.app.Activity.RESULT_OK, resultData);
	        CloudFileBackupActivity.this.finish();
        }
    };
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    		
    	switch(keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		/* 処理中のバックキーは無効 */
    		return false;
    	}
        return super.onKeyDown(keyCode, event);
    }
}
