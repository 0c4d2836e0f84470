/*
 * Child screen of the restore flow that restores data from the temporary backup folder and reports
 * back to its caller. BackupFileManager is given a Handler, and when it sends a message the
 * restore task starts. restoreTmpFolder runs in the background, and onPostExecute returns
 * RESULT_OK, adding "error_msg" when restoring returned an exception.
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

public class CloudRestoreFileActivity extends Activity {
	
	private static final String TAG = "CloudRestoreProgressActivity";
	
	// ファイルを保存・退避を行う本体
	BackupFileManager mBackupFileManager;
	
    /**
     * The handler is created on the main thread, which satisfies AsyncTask's rule that execute is
     * called on the UI thread.
     */
    private Handler mConverterSetupCompleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	mFileRestoreTask.execute(0);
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
     * AsyncTask ファイル復元タスク
     */
    AsyncTask<Integer, Integer, Integer> mFileRestoreTask = new AsyncTask<Integer, Integer, Integer>() {
        
    	@Override
        protected Integer doInBackground(Integer... params) {
            int error = 0;
    		
            // A non-null exception means restoring failed, and the task returns -1.
            Exception returnValue = mBackupFileManager.restoreTmpFolder();
            if (returnValue != null) {
                error = -1;
            }
            return error;
   		}

        @Override
        protected void onPostExecute(Integer result) {

            Intent resultData = new Intent();
            if (result != 0) {
            	// エラーハンドリング
            	resultData.putExtra("error_msg", "error");
            }
	        // The result code is always RESULT_OK. The caller must check "error_msg" to detect
	        // failure.
	        CloudRestoreFileActivity.this.setResult(android.app.Activity.RESULT_OK, resultData);
	        CloudRestoreFileActivity.this.finish();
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
