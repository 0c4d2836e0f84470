package jp.co.velbemex.android.elenote.contents.todo;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.IOException;
import java.util.Collections;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class FirstTodoAccountSettingActivity extends Activity {
	/**
	 * Static so the worker thread in OAuth and onActivityResult see the same instance; it is
	 * replaced each time onCreate or the setup button runs.
	 */
	private static GoogleAccountCredential credential;
	private Context context;
	private static final String TAG = "FirstTodoAccountSettingActivity"; 

	static final int REQUEST_ACCOUNT_PICKER = 241;
	static final int REQUEST_AUTHORIZATION = 242;
	/**
	 * Created with the activity on the main thread, so runnables posted from the OAuth thread run
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		
		credential = GoogleAccountCredential.usingOAuth2(
				this, Collections.singleton("https://www.googleapis.com/auth/tasks") );
		// Preselects the account saved by storeGoogleAccounts during an earlier setup.
		credential.setSelectedAccountName(this.getGoogleAccount());

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.label_first_setting_todo_account_message);
		builder.setPositiveButton(R.string.close, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		// The negative button starts setup; the positive button only closes the activity.
		builder.setNegativeButton(R.string.label_first_setting_todo_account, new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		        //GooglePlayServicesチェック
		        int resultCode =
		            GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		        if(resultCode != ConnectionResult.SUCCESS){
		            //GooglePlayServicesがインストールされていない場合には
		            //インストールさせるためのダイアログを出す
		            Dialog errorDialog =
		                GooglePlayServicesUtil.getErrorDialog(
		                    resultCode,
		                    (Activity)context,
		                    0);
		            // Dismissing the Play Services error dialog ends the activity without any
		            // account being chosen.
		            errorDialog.setOnDismissListener(
		                new DialogInterface.OnDismissListener() {
		                    public void onDismiss(DialogInterface dialog) {
		                    	finish();
		                    }
		              });
		            errorDialog.show();
		        } else {
		        	//GooglePlayServiceがインストールされている場合には
		        	//アカウント選択
					credential = GoogleAccountCredential.usingOAuth2(
							FirstTodoAccountSettingActivity.this, Collections.singleton("https://www.googleapis.com/auth/tasks") );
					// The chooser's answer comes back to onActivityResult under
					// REQUEST_ACCOUNT_PICKER.
					startActivityForResult(
							credential.newChooseAccountIntent(),
							REQUEST_ACCOUNT_PICKER);
		        }
			}
		});
		//初回フラグ
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context); 
		Editor e = pref.edit();
		// Written before the dialog is shown, so the flag is set even when the user just closes
		// it.
		e.putBoolean("todo_first_account_setting", true);
		e.commit();

		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Google アカウントを取得する。
	 * @return Google アカウント
	 */
	private String getGoogleAccount(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String account = pref.getString("todo_account_name", "");
		return account;
	}

	/**
	 * Google アカウントを保存する。
	 * @param account アカウント文字列
	 */
	private void storeGoogleAccounts( String account ) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString( "todo_account_name",
				account );
		edit.commit();
	}

	@Override
	    protected void onActivityResult(
	            int requestCode, int resultCode, Intent data) {
	        switch (requestCode) {
	       case REQUEST_ACCOUNT_PICKER:
	           // Cancelling the chooser, or a result with no extras, ends the activity.
	           if (resultCode == Activity.RESULT_OK
	                   && data != null
	                   && data.getExtras() != null) {
	               String accountName =
	                       data.getStringExtra(
	                               AccountManager.KEY_ACCOUNT_NAME);
	               if (accountName != null) {
	                   if (credential == null) {
	                       credential = GoogleAccountCredential.usingOAuth2(
	                               this,
	                               Collections.singleton(
	                            		   "https://www.googleapis.com/auth/drive"
	                                          ));
	                   }
	                   // The picked name must be set before OAuth, because getToken requests a
	                   // token for the selected account.
	                   credential.setSelectedAccountName(accountName);
	              
	                   OAuth();
	               }
	           } else {
		   			this.finish();
	           }
	           break;
	       case REQUEST_AUTHORIZATION:
	    		  // Reached after the user answers the consent screen raised by
	    		  // UserRecoverableAuthException; approval retries OAuth and refusal ends the
	    		  // activity.
	    		  if (resultCode == Activity.RESULT_OK) {
	    			  OAuth();
	    		  } else {
	    			  this.finish();
	    		  }
	    		  break;
	           }
	        }

	/**
	 * Runs on the main thread via mHandler, which FirstSyncObserver needs because its constructor
	 * shows a dialog.
	 */
	public void onChangeAccounts(){
		TodoSyncTask task = new TodoSyncTask(this);
		Object[] params = {Integer.valueOf(4),new FirstSyncObserver()};
		task.execute(params);
			}

		//OAuth処理
		private void OAuth(){
			//別スレッドからUIを操作する為に、HandlerとRunnableを使う
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// getToken blocks on network access, which is why this runs off the UI thread.
					try{
		   				credential.getToken();
		   				//ここで認証完了
						
		   				storeGoogleAccounts(credential.getSelectedAccountName());
		   				// The account is saved only after a token was obtained, so a failed
		   				// authorization never overwrites the stored name.
		   				mHandler.post(new Runnable() {
			   				public void run() {
			   					onChangeAccounts();
			   				}
						});
						
		   			} catch (UserRecoverableAuthException e) {
		   				// The returned intent asks the user to grant the tasks scope; the answer
		   				// arrives as REQUEST_AUTHORIZATION.
		   				startActivityForResult(e.getIntent(),
		   			            REQUEST_AUTHORIZATION);

		   			} catch (GoogleAuthException e) {
		   				e.printStackTrace();
		   				finish();
		   			} catch (IOException e) {
		   				e.printStackTrace();
		   				finish();
		   			}
				}});
			thread.start();
		}

		/**
		 * Back is ignored, so the activity ends only through the dialogs, an authentication
		 * failure or the sync result.
		 */
		@Override 
		public void onBackPressed() {
		} 

	/**
	 * Lives for one sync: the progress dialog opens in the constructor and closes on the first
	 * refresh.
	 */
	public class FirstSyncObserver extends TodoSyncObserver{

		private final ProgressDialog pDialog;
		
		public FirstSyncObserver(){
			pDialog = new ProgressDialog(context);
			pDialog.setMessage( getString(R.string.msg_server_connecting) );
			pDialog.setCancelable( false );
			pDialog.show();
		}
		@Override
		public void refresh(Integer result) {
			pDialog.dismiss();
			// Only 1 counts as success; any other value shows the connection error dialog. Both
			// paths return RESULT_OK, so callers must read the isSync extra to tell them apart.
			if(result.intValue() == 1){
				Intent intent = new Intent();
				//設定画面に同期が成功したことを知らせる
				intent.putExtra("isSync", true);
				
				LogWriter.d(TAG,"TodoPreferenceActivity refresh sync=true");
				FirstTodoAccountSettingActivity.this.setResult(RESULT_OK,intent);
				

				Intent i = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
				startService(i);

				FirstTodoAccountSettingActivity.this.finish();

			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder( context );
				builder.setTitle( R.string.app_name );
				builder.setMessage( R.string.alert_todo_sync_connect_error );
				builder.setCancelable( false );
				builder.setNeutralButton( R.string.close,
						new OnClickListener() {

					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						// 設定画面に同期が失敗したことを知らせる
						Intent intent = new Intent();
						intent.putExtra("isSync", false);
						FirstTodoAccountSettingActivity.this.setResult(RESULT_OK,intent);
						
						Intent i = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
						startService(i);
						
						FirstTodoAccountSettingActivity.this.finish();
					}
				});
				Dialog alertDialog = builder.create();
				alertDialog.show();
			}
		}
		
	}
}
