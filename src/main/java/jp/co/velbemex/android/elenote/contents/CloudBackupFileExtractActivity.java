/*
 * Restores a backup by extracting it, either from a file opened through a view intent or from a
 * Drive file chosen earlier, then moves to the application selection screen. Each path does its
 * blocking work on a new thread. That thread checks that free external storage is at least twice
 * the backup size, extracts the archive, and posts the outcome back through a handler bound to the
 * main thread. Success starts the selection screen with restore_type 1 for the local file or 2 for
 * Drive, then finishes; failures show numbered dialogs built by a shared creator. The Drive path
 * first needs an active network and builds a client from the account saved in preferences.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.util.BackupErrorDialogCreater;
import jp.co.velbemex.android.elenote.contents.util.BackupFileManager;
import jp.co.velbemex.android.elenote.contents.util.GoogleDriveUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/*
 * バックアップファイル展開画面
 * 
 */
public class CloudBackupFileExtractActivity extends Activity {

	private static final String TAG = "CloudBackupFileExtractActivity";
	private static GoogleAccountCredential credential;
	/**
	 * Static, so every instance shares it; onCreate assigns it before starting the worker thread
	 * that reads it.
	 */
	private static Drive service;
	/**
	 * Created during construction on the main thread, so runnables posted from worker threads run
	 * on the UI thread, where dialogs and activity starts happen.
	 */
	private Handler mHandler = new Handler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = this.getIntent().getAction();
        setContentView(R.layout.bk_backup_restore_progress);
        
        if(Intent.ACTION_VIEW.equals(action)) {
        	LogWriter.d(TAG, "intent=" + this.getIntent());
            final Uri contentUri = this.getIntent().getData();
            
            // Opening and unzipping the stream blocks, so it runs off the main thread.
            new Thread(new Runnable() {
				
				@Override
				public void run() {
					//バックアップファイルの展開
					InputStream in = null;
					try {
				        in = getContentResolver().openInputStream(contentUri);
				        
				        // The size is taken from the file descriptor. available() only estimates the
				        // bytes readable without blocking, so it is used only when the length is unknown.
				        AssetFileDescriptor afd = getContentResolver().openAssetFileDescriptor(contentUri, "r");
				        long fileSize = afd.getLength();
				        afd.close();
				        if(fileSize < 0) {
				        	fileSize = in.available();
				        }
						//空き容量チェック
						if(CloudBackupFileExtractActivity.this.tmpFreeSizeCheck(fileSize)) {
							//ファイルの展開
							final boolean ret = BackupFileManager.extractZip(in);
					        
					        mHandler.post(new Runnable() {
								@Override
								public void run() {
									// ret is final so the posted runnable can capture the worker's
									// result.
									if(ret) {
										//アプリ選択画面へ遷移
								    	Intent intent = new Intent(CloudBackupFileExtractActivity.this, CloudRestoreSelectApplicationActivity.class);
								    	// 1 marks a restore from a local file; the Drive path
								    	// passes 2.
								    	intent.putExtra("restore_type", 1);
								    	startActivity(intent);
								    	CloudBackupFileExtractActivity.this.finish();
									} else {
							        	//展開失敗
										CloudBackupFileExtractActivity.this.showDialog(5);
									}
								}
							});
					        
						} else {
							//容量不足の場合はファイルクローズのみ行う
					    	try {
								// When space is short, tmpFreeSizeCheck has already posted dialog
								// 4, so only the stream is closed here.
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						// A content Uri that cannot be opened ends the screen without any dialog.
						CloudBackupFileExtractActivity.this.finish();
					} catch (IOException e) {
						e.printStackTrace();
						if(in != null) {
							try {
								in.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						}
						// Read or size errors surface as dialog 5, the same dialog as a failed
						// extraction.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								//展開失敗
								CloudBackupFileExtractActivity.this.showDialog(5);
							}
						});
					}
				}
			}).start();
		} else {
			// If offline, isConnected has already shown dialog 1 and nothing else runs, leaving
			// the progress layout on screen.
			if(isConnected(CloudBackupFileExtractActivity.this)) {
				
		    	// Requests the full Drive scope for the OAuth2 credential.
		    	credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive"));
		    	// The account comes from preferences and is null when none was saved.
		    	credential.setSelectedAccountName(getGoogleAccount());
		    	service = getDriveService(credential);
		    	
		        //バックアップファイルの取得と展開
		        new Thread(new Runnable() {
					@Override
					public void run() {
						// Id of the Drive file picked on an earlier screen.
						String fileId = CloudBackupFileExtractActivity.this.getIntent().getStringExtra("select_restore_fileid");
						try {
							// A blocking network call for the file's metadata, which is why this
							// runs on a worker thread.
							File file = service.files().get(fileId).execute();
							if(file != null) {
								// getFileSize returns a Long; if it is null, unboxing throws and
								// the general catch below shows dialog 6.
								long fileSize = file.getFileSize();
								//空き容量チェック
								if(CloudBackupFileExtractActivity.this.tmpFreeSizeCheck(fileSize)) {
									//ファイルの展開
									final boolean ret = GoogleDriveUtil.extractDriveData(service, file);
									
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											if(ret) {
												//アプリ選択画面へ遷移
										    	Intent intent = new Intent(CloudBackupFileExtractActivity.this, CloudRestoreSelectApplicationActivity.class);
										    	intent.putExtra("restore_type", 2);
										    	startActivity(intent);
										    	CloudBackupFileExtractActivity.this.finish();
											} else {
									        	//展開失敗
												CloudBackupFileExtractActivity.this.showDialog(5);
											}
										}
									});
								}
							} else {
								// Missing metadata and any fetch error both map to dialog 6, kept
								// apart from dialog 5 for a failed extraction.
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										CloudBackupFileExtractActivity.this.showDialog(6);
									}
								});
							}
						} catch (IOException e) {
							e.printStackTrace();
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									CloudBackupFileExtractActivity.this.showDialog(6);
								}
							});
						} catch(Exception e) {
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									CloudBackupFileExtractActivity.this.showDialog(6);
								}
							});
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
    }
    
    /**
     * 一時ディレクトリ格納先空き容量チェック
     * @param fileSize 展開元ファイルのサイズ
     * @return true:容量十分
     *         false:容量不十分
     */
    private boolean tmpFreeSizeCheck(long fileSize) {
    	boolean ret = true;
    	// Free space is measured on the external storage root.
    	StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
    	long freeSize = statFs.getBlockSize();
    	// Block size times available blocks gives free bytes; the product is taken in long, so
    	// 4096-byte blocks × 1,000,000 blocks = 4,096,000,000 without int overflow.
    	freeSize = freeSize * statFs.getAvailableBlocks();
    	
    	LogWriter.d(TAG, "tmpFreeSizeCheck fileSize=" + fileSize + " freeSize=" + freeSize);
    	//空き容量2倍以上の環境があるか
    	if((2 * fileSize) > freeSize) {
        	// Twice the file size must fit, so a 300 MB backup with 500 MB free fails because 600
        	// > 500. This method is called from worker threads, so the dialog is posted to the
        	// main thread.
        	mHandler.post(new Runnable() {
            	@Override
            	public void run() {
                	//容量不足
                    CloudBackupFileExtractActivity.this.showDialog(4);
            	}
        	});
        	ret = false;
    	} 
    	return ret;
    }
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// Maps each dialog id to its error dialog; this activity uses 1 when offline, 4 for low
		// space, 5 when extraction fails and 6 when the Drive file cannot be fetched.
		return BackupErrorDialogCreater.onCreateDialog(this, id);
	}

    
    /**
     * 接続チェック
     * 
     */
    public boolean isConnected(Context context){
    	boolean ret = false;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    if(ni != null) {
	    	// Reads the active network again and reports whether it is connected.
	    	ret = cm.getActiveNetworkInfo().isConnected();
	    }
	    
	    if(!ret) {
	    	// Shows the offline dialog itself, so callers need only check the result.
	    	showDialog(1);
	    }
	    return ret;
    }
    
	/**
	 * Build and returns a Drive service object authorized with the Google
	 * Accounts.
	 * 
	 * @return Drive service object that is ready to make requests.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).build();
	}
	
	/**
	 * Gets the last selected Google account name from shared preferences
	 * 
	 * @return the last selected Google account name, or null if unable to
	 *         retrieve it
	 */
	private String getGoogleAccount() {
		// Restore the last selected account
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Null when no account was stored under this key.
		String googleAccount = settings.getString("CHOSEN_GOOGLE_ACCOUNT", null);
		return googleAccount;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//戻るボタン抑制
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning before super.onKeyDown skips the default back handling, so this screen
            // cannot be left while extraction runs.
            return false;
        }
        return super.onKeyDown(keyCode, event);
	}
	
}
