/*
 * Runs a backup as a chain of child screens, packs what they leave in the temporary folder into
 * one archive, and then either opens the end screen or uploads the archive to Google Drive.
 * onCreate clears the temporary folder and builds the child intents from boolean extras. For a
 * Drive backup it first sets up an OAuth2 credential, asking for an account when none is stored.
 * onActivityResult drives the chain: the picker and authorization results lead to OAuth(), and
 * each child's result starts the next child, with the last one starting the zip task. Worker
 * threads post dialogs and screen changes back through mHandler.
 */
package jp.co.velbemex.android.elenote.contents;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.util.BackupErrorDialogCreater;
import jp.co.velbemex.android.elenote.contents.util.BackupFileManager;
import jp.co.velbemex.android.elenote.contents.util.GoogleDriveUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class CloudBackupProgressActivity extends Activity {
	
	private static final String TAG = "CloudBackupProgressActivity";
	
	private static final int BACKUP_TYPE_MAIL = 1;
	/**
	 * Evaluates to 2. Type 1 (mail) is used when the "backup_type" extra is absent.
	 */
	private static final int BACKUP_TYPE_DRIVE = BACKUP_TYPE_MAIL + 1;
	
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it from
	 * the upload and OAuth threads run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Built in onCreate when an account is already stored, or after the account picker returns.
	 * Used by driveFreeSizeChk and uploadGoogleDrive.
	 */
	private Drive service;
    private GoogleAccountCredential credential;
    /**
     * Each intent's array index is also its request code, so the children use codes 0 to 2. These
     * never reach REQUEST_ACCOUNT_PICKER (241) or REQUEST_AUTHORIZATION (242).
     */
    private Intent[] mBackupIntents;
    private int mBackupType;

    /** 保存するzipファイル名(末尾.ebaで保存) */
    private String mBackupFileName;
    
    /**
     * Resolved once per instance from the external storage root. The archive goes into BACKUP/ and
     * the children's output into BACKUP/tmp/.
     */
    private final String VELBEMEX_SD_PATH =  Environment.getExternalStorageDirectory()
    		+ "/VELBEMEX/";
    private final String BACKUP_SD_PATH = VELBEMEX_SD_PATH + "BACKUP/";
    private final String TMP_SD_PATH = BACKUP_SD_PATH + "tmp/";
    
    /**
     * Intent extra keys read from the launching intent. Each flag selects one child screen, and
     * the last key names the archive.
     */
    private final String backupElenote = "BACKUP_ELENOTE";
    private final String backupShukatsu = "BACKUP_SHUKATSU";
    private final String TAG_BACKUP_AGEDIARY = "BACKUP_AGEDIARY";
	private final String backupFileName = "BACKUP_FILE_NAME";
	/**
	 * Package names of the other apps whose CloudFileBackupActivity runs as a child. The class
	 * name is built by appending to the package.
	 */
	private final String mShukatsuPackage = "jp.co.velbemex.android.shukatsu";
	private final String TAG_AGEDIARY_PACKAGE = "jp.co.velbemex.android.elenote.calendarview.agediary";     
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bk_backup_restore_progress);
		
		// バックアップファイル名取得
		mBackupFileName = getIntent().getStringExtra(backupFileName);

		// バックアップタイプ取得
		mBackupType = getIntent().getIntExtra("backup_type", BACKUP_TYPE_MAIL);
		
        // バックアップデータのクリーンアップ
		File tmpFolder = new File(TMP_SD_PATH);
		// Emptying the temporary folder before any child runs keeps leftovers from an earlier run
		// out of the archive.
		CloudBackupProgressActivity.clean(tmpFolder);
		
		//　バックアップ処理を行う各画面Intentの生成
		createBackupIntents();
		
		// With no connection, isConnected shows dialog 1 and nothing is started, so the screen
		// stays on that dialog.
		if (mBackupType == BACKUP_TYPE_DRIVE) {
			// ネットワーク接続確認
			if (isConnected(this)) {
		        // 認証に必要な登録を行う
		        credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(
		                DriveScopes.DRIVE));
		        // 保存済みのアカウントを設定
		        credential.setSelectedAccountName(getGoogleAccount());
		        
		        // The stored name is null when no account was ever saved, so the account picker is
		        // opened. Its result comes back as REQUEST_ACCOUNT_PICKER.
		        if (TextUtils.isEmpty(credential.getSelectedAccountName())) {
		            // まだアカウントを選択していない場合
		            startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
		        } else {
		            // With a stored account the children start at once. The token is fetched
		            // later, in uploadGoogleDrive.
		            service = getDriveService(credential);
		            
		            if (mBackupIntents.length != 0) {
		                // バックアップ処理を行う画面を先頭から順に仕事をさせる
		                startActivityForResult(mBackupIntents[0], 0);
				    } else {
				    	finish();
				    }
		        }
				
			}
		} else {
            // A mail backup needs neither a network nor an account, so the children start
            // directly.
            if (mBackupIntents.length != 0) {
                // バックアップ処理を行う画面を先頭から順に仕事をさせる
                startActivityForResult(mBackupIntents[0], 0);
		    } else {
		    	finish();
		    }
		}

		
	}
	
	/**
	 * ネットワークに接続されているか
	 *
	 * @param context
	 * @return
	 */

	public boolean isConnected(Context context) {
		boolean ret = false;

		ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// getActiveNetworkInfo returns null when there is no active network, and then ret stays
		// false.
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			ret = cm.getActiveNetworkInfo().isConnected();
		}

		if (!ret) {
			// Dialog ids are turned into dialogs by onCreateDialog.
			showDialog(1);
		}

		return ret;
	}
    
    /**
     * 保存済みのGoogleアカウント名を取得する
     * @return
     */
    private String getGoogleAccount() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Returns null when nothing was saved under this key. storeGoogleAccounts writes the same
        // key.
        String googleAccounts = mPrefs.getString("CHOSEN_GOOGLE_ACCOUNT", null);
        return googleAccounts;
    }

    static final int REQUEST_ACCOUNT_PICKER = 241;
    static final int REQUEST_AUTHORIZATION = REQUEST_ACCOUNT_PICKER + 1;

    private void storeGoogleAccounts(String account) {
        // 選択したアカウント設定を保存する
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("CHOSEN_GOOGLE_ACCOUNT", account);
        // commit writes synchronously. Its only caller here is OAuth's worker thread.
        editor.commit();
        
    }
	
	
	/**
	 * バックアップ処理を行う各画面のインテント生成
	 */
	private void createBackupIntents() {
		// The flags are counted first so the array is exactly sized. Filling then follows a fixed
		// order. For example, with only the shukatsu and agediary flags set the array has length
		// 2: shukatsu at 0 and agediary at 1.
		int backupIntentCount = 0;

		// 各画面で バックアップ１　実行処理
		boolean isEleNoteBackup = getIntent().getBooleanExtra(backupElenote, false);
		// 就活NOTEでバックアップ１
		boolean isShukatsuBackup = getIntent().getBooleanExtra(backupShukatsu, false);
		// 年代記日記でバックアップ１
		boolean isAgeDiaryBackup = getIntent().getBooleanExtra(TAG_BACKUP_AGEDIARY, false);

		if (isEleNoteBackup) {
			backupIntentCount++;
		}
		if (isShukatsuBackup) {
			backupIntentCount++;
		}
		if (isAgeDiaryBackup) {
			backupIntentCount++;
		}
		mBackupIntents = new Intent[backupIntentCount];

		int intentSetProgress = 0;
		if (isEleNoteBackup) {				
			mBackupIntents[intentSetProgress] = new Intent(this, CloudFileBackupActivity.class);
			intentSetProgress++;
		}

		if (isShukatsuBackup) {
			// An explicit component in another package, addressed by package and class name.
			mBackupIntents[intentSetProgress] = new Intent();
			mBackupIntents[intentSetProgress].setClassName(
					mShukatsuPackage,
					mShukatsuPackage + ".CloudFileBackupActivity");
			intentSetProgress++;
		}
		
		if (isAgeDiaryBackup) {
			mBackupIntents[intentSetProgress] = new Intent();
			mBackupIntents[intentSetProgress].setClassName(
					TAG_AGEDIARY_PACKAGE,
					TAG_AGEDIARY_PACKAGE + ".CloudFileBackupActivity");
			intentSetProgress++;
		}

	}
	
	/**
	 * 対象フォルダ削除
	 *
	 * 対象フォルダ以下のファイルも含めて削除します。<br>
	 *
	 * @param destDir 削除対象となるフォルダ
	 */
	public static final void clean(final File destDir) {
		// nullの可能性があるので empty check
		if ((destDir == null) || !destDir.exists()) {
			// A null or already missing path is a no-op.
			return;
		}

		if (destDir.isFile()) {
			if (destDir.exists() && !destDir.delete()) {
				// If immediate deletion fails, the file is scheduled for deletion when the process
				// exits.
				destDir.deleteOnExit();
			}
		} else {
			// 見つかったファイルが フォルダなので 配下を再帰に渡して掃除
			File[] list = destDir.listFiles();
			// Children are removed first because a directory can only be deleted once it is empty.
			for (int i = 0; i < list.length; i++) {
				CloudBackupProgressActivity.clean(list[i]);
			}
			if (destDir.exists() && !destDir.delete()) {
				destDir.deleteOnExit();
			}
		}
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The credential is null for a mail backup or after the activity has been recreated. It is
        // rebuilt from the stored account so the branches below have one.
        if (resultCode == Activity.RESULT_OK && credential == null) {
            // 認証情報が未生成の場合は生成する
            credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(
                DriveScopes.DRIVE));
            credential.setSelectedAccountName(getGoogleAccount());
        }

        switch(requestCode) {
        case REQUEST_ACCOUNT_PICKER:
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    // 選択したアカウントを設定する
                    credential.setSelectedAccountName(accountName);
                    // The service is rebuilt for the newly chosen account. The account is saved
                    // only after OAuth() has obtained a token.
                    service = getDriveService(credential);
                    OAuth();
                }
            } else {
                // アカウント選択なしの場合は離脱
                finish();
            }
            break;
        case REQUEST_AUTHORIZATION:
            if (resultCode == Activity.RESULT_OK) {
                // The user granted access on the consent screen, so the token fetch is retried.
                OAuth();
            } else {
                // 認証取られなければ離脱
                finish();
            }
            break;
        default:
        	// The request code equals the index of the child that just finished, so index + 1 runs
        	// the next child; after the last child the zip is made. A non-OK child result or an
        	// error message closes the screen.
        	if (resultCode == Activity.RESULT_OK) {
        		// A child sets "error_msg" when its own work failed, while still returning
        		// RESULT_OK.
        		String errorMsg = data.getStringExtra("error_msg");
        		if (errorMsg == null) {
        			// 順番に各画面のインテントを実行する
                    int nextIndex = requestCode + 1;
                    if (nextIndex < mBackupIntents.length) {
        			    startActivityForResult(mBackupIntents[nextIndex], nextIndex);
                    } else {
                        // An AsyncTask instance can be executed only once. Its parameter is
                        // ignored.
                        mCreateZipTask.execute(0);
                    }
        		} else {
        			Toast.makeText(this, "エラー", Toast.LENGTH_LONG).show();
        			finish();
        		}
        	} else {
        		finish();
        	}
        }
    }
	
	/**
	 * getToken blocks on the network, so it runs on a new thread. UserRecoverableAuthException
	 * carries a consent intent whose result comes back as REQUEST_AUTHORIZATION and calls this
	 * method again. Other auth or I/O failures close the screen.
	 */
	private void OAuth() {
		new Thread(new Runnable() {

            @Override
            public void run() {
            	try {
                    credential.getToken();

                    storeGoogleAccounts(credential.getSelectedAccountName());

                    // 順番に各画面のインテントを実行する
                    if (mBackupIntents.length != 0) {
                        startActivityForResult(mBackupIntents[0], 0);
                    } else {
                        finish();
                    }

                } catch (UserRecoverableAuthException e) {
                    startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                } catch (GoogleAuthException e) {
                	e.printStackTrace();
                	finish();
                } catch (IOException e) {
                	e.printStackTrace();
                	finish();
                }
            }
		}).start();
    }
	
	
    /**
     * Googleドライブのサービスを生成する
     */
    private Drive getDriveService(GoogleAccountCredential credential) {
        // Uses the platform-compatible HTTP transport, Gson for JSON, and the credential to
        // authorize requests.
        return new Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .build();
    }

    /**
     * AsyncTask zipファイル生成タスク
     */
    private AsyncTask<Integer, Integer, Integer> mCreateZipTask = new AsyncTask<Integer, Integer, Integer>() {

        @Override
        protected Integer doInBackground(Integer... params) {
	           // Any failure while zipping or cleaning deletes the archive file. onPostExecute
	           // then finds no file and shows dialog 2. The task's result is always null.
	           try {

	               // 指定したフォルダ以下をzip圧縮
	               zipFileMake(TMP_SD_PATH, BACKUP_SD_PATH + mBackupFileName + ".eba");

		            // 退避場所のcleanup
		            BackupFileManager.cleanTmpFolder();

	           } catch(Exception e) {
	               e.printStackTrace();
	               File file = new File(BACKUP_SD_PATH + mBackupFileName + ".eba");
	               file.delete();
	           }

            return null;
        }

        /**
         * zipファイルを作成する
         * @param dir
         * @param zipfile
         * @throws Exception
         */
        private void zipFileMake(String dir, String zipfile) throws Exception {
            File zippath = new File(zipfile);
            // Creates the BACKUP folder when it does not exist yet.
            if(!zippath.getParentFile().exists()){
                zippath.getParentFile().mkdirs();
            }
            ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(zipfile));
            try {
            File tgtdir = new File(dir);
            File[] tgtpaths = tgtdir.listFiles();

            // Top-level items get an empty prefix, so the tmp folder itself is not part of entry
            // names. For example, tmp/notes/a.txt becomes the entry "notes/a.txt".
            for(int i = 0; i < tgtpaths.length; i++) {
                zipFileMakeProc(zo, tgtpaths[i], "");
            }

            zo.flush();
            } finally {
            // zipfileクローズ
            zo.close();
            }
        }

        /**
         * zip形式で圧縮作成する再帰処理
         * @param zo
         * @param path
         * @param hrc
         * @throws Exception
         */
        private void zipFileMakeProc(ZipOutputStream zo, File path, String hrc) throws Exception {
            byte[] buf = null;
            if (!path.isDirectory()) {
                // フォルダ以外であればファイルコピー
                ZipEntry entry = new ZipEntry(hrc + path.getName().replace("\\", "/"));  // 「\」を「/」に置換
                zo.putNextEntry(entry);

                // Copies in 1024-byte chunks until read returns -1 at end of file. Then the entry
                // is closed before the next putNextEntry.
                buf = new byte[1024];
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(path.getPath()));
                try {
                int size;
                for (;;) {
                    size = in.read(buf, 0, buf.length);
                    if (size == -1) {
                        break;
                    }
                    zo.write(buf, 0, size);
                }
                zo.closeEntry();
                } finally {
                in.close();
                }
            } else {
                // フォルダ時再帰
                File[] files = path.listFiles();
                for(int i = 0; i < files.length; i++){
                    // Each level adds the directory's name and a slash to the prefix of its
                    // children.
                    zipFileMakeProc(zo, files[i], hrc + path.getName() + "/");
                }

            }

        }

        @Override
        protected void onPostExecute(Integer result) {

	            // zip out ファイル存在確認
	            File file = new File(BACKUP_SD_PATH + mBackupFileName + ".eba");
	            LogWriter.d(TAG, "finish zip create file=" + file + " exist=" + file.exists());
	            // The archive's existence is the only success signal from doInBackground.
	            if (file.exists()) {
	            	// A mail backup stops here with the local archive. Any other type goes on to
	            	// upload.
	            	if (mBackupType == BACKUP_TYPE_MAIL) {
	            		// バックアップファイル作成完了後に終了画面へ遷移
	            		Intent intent = new Intent(CloudBackupProgressActivity.this, CloudBackupEndActivity.class);
	            		intent.putExtra("backup_type", mBackupType);
	            		intent.putExtra("saved_zip_file_path", BACKUP_SD_PATH + mBackupFileName + ".eba");
	            		startActivity(intent);
	            		CloudBackupProgressActivity.this.finish();
	            	} else {
	            		// Googleドライブへアップロード
	            		uploadGoogleDrive();
	            	}
	            } else {
	            	showDialog(2);
	            }

        }

    };	
	
	/** 
	 * 空き容量チェック
	 * @return
	 */
	private boolean driveFreeSizeChk() {
		// Runs on the upload thread, so every dialog is posted through mHandler. false stops the
		// upload.
		boolean ret = true;
		try {
			// バックアップサイズ取得
			FileInputStream file = new FileInputStream(BACKUP_SD_PATH + mBackupFileName + ".eba");
			// available() on the freshly opened file stream is used as the archive size.
			long fileSize = file.available();
			file.close();
			
			// ドライブ容量取得
			About about = service.about().get().execute();
			about.getMaxUploadSizes();
			Long total = about.getQuotaBytesTotal();
			// Free space is the total quota minus the sum of the three usage figures. For example,
			// a total of 100 and usage summing to 60 leaves 40 free. A 50-byte archive exceeds
			// that and shows dialog 3.
			Long used = about.getQuotaBytesUsed() + about.getQuotaBytesUsedAggregate() + about.getQuotaBytesUsedInTrash();
			long freeSize = total - used;
			if (fileSize > freeSize) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						CloudBackupProgressActivity.this.showDialog(3);
					}
				});
				ret = false;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = false;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					CloudBackupProgressActivity.this.showDialog(2);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					CloudBackupProgressActivity.this.showDialog(2);
				}
			});
		}
		return ret;
	}

	/**
     * Googleドライブへバックアップファイルをアップロード
     */
    private void uploadGoogleDrive() {
		// Drive calls block on the network, so the upload runs on a new thread.
		new Thread(new Runnable() {

            @Override
            public void run() {
            	try {
                    credential.getToken();

                    // Reuses the backup folder found on Drive, or creates it when none is found.
                    com.google.api.services.drive.model.File parentFolder = GoogleDriveUtil.getFolder(service);
                    if (parentFolder == null) {
                    	parentFolder = GoogleDriveUtil.folderCreate(service);
                    }
                    if (driveFreeSizeChk()) {
	                    GoogleDriveUtil.fileCreate(
	                    		service,
	                    		parentFolder,
	                    		new java.io.File(BACKUP_SD_PATH + mBackupFileName + ".eba"));
	                    
	                    // Driveアップロード時はローカルのバックアップファイルを削除
	                    if (mBackupType == BACKUP_TYPE_DRIVE) {
	                    	File tmpfile = new File(BACKUP_SD_PATH + mBackupFileName + ".eba");
	                    	tmpfile.delete();
	                    }
	                    
	                    mHandler.post(new Runnable() {
							@Override
							public void run() {
			            		// バックアップファイル作成完了後に終了画面へ遷移
			            		Intent intent = new Intent(CloudBackupProgressActivity.this, CloudBackupEndActivity.class);
			            		intent.putExtra("backup_type", mBackupType);
			            		intent.putExtra("saved_zip_file_path", BACKUP_SD_PATH + mBackupFileName + ".eba");
			            		startActivity(intent);
			            		CloudBackupProgressActivity.this.finish();
							}
						});
                    }
                } catch (IOException e1) {
					// Every failure, whatever its kind, is posted as dialog 2.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							CloudBackupProgressActivity.this.showDialog(2);
						}
					});
					e1.printStackTrace();
				} catch (GoogleAuthException e2) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							CloudBackupProgressActivity.this.showDialog(2);
						}
					});
					e2.printStackTrace();
				} catch (Exception e3) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							CloudBackupProgressActivity.this.showDialog(2);
						}
					});
					e3.printStackTrace();
				}
            }
        }).start();
    		
    }
    
    /**
	 *
	 * ダイアログ生成
	 *
	 * @see android.app.Activity#showDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// This class uses dialog id 1 for no network, 2 for a failed backup and 3 for too little
		// Drive space.
		return BackupErrorDialogCreater.onCreateDialog(this, id);

	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    		
    	switch(keyCode) {
    	// The back key is not passed to the superclass while the backup runs.
    	case KeyEvent.KEYCODE_BACK:
    		/* バックキーは無効 */
    		return false;
    	}
        return super.onKeyDown(keyCode, event);
    }
	
}
