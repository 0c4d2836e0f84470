/*
 * Lists backup files found in a Google Drive folder and lets the user pick one to extract.
 * onCreate checks connectivity first, then reuses the account name saved in default
 * SharedPreferences. With no saved account it opens the account picker, and the picker's result
 * runs OAuth, which confirms a token on a worker thread, saves the account and then lists. Drive
 * calls run on plain threads, and every UI update is posted back through mHandler and skipped once
 * mIsDestoroyed is set. Tapping a row sends that file's Drive id to CloudBackupFileExtractActivity
 * and closes this screen.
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
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.util.BackupErrorDialogCreater;
import jp.co.velbemex.android.elenote.contents.util.GoogleDriveUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * ファイル選択アクティビティ
 * 
 */
public class CloudRestoreSelectFileActivity extends Activity {

	private static final String TAG = "CloudRestoreSelectActivity";

	private FileAdapter mAdapter;
	/**
	 * Request codes that tell account-picker results from authorization-consent results in
	 * onActivityResult.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 241;
	static final int REQUEST_AUTHORIZATION = 242;

	/**
	 * Static, so these are shared by all instances; each connected onCreate replaces credential,
	 * while service is set only once an account name is known.
	 */
	private static GoogleAccountCredential credential;
	private static Drive service;

	private Handler mHandler = new Handler();

	/**
	 * Set in onDestroy; posted callbacks check it before touching views or showing dialogs after
	 * the screen is gone.
	 */
	private boolean mIsDestoroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bk_cloud_restore_list);

		mIsDestoroyed = false;

		// When offline, isConnected has already shown dialog 1 and no list load starts.
		if (isConnected(this)) {

			credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton(DriveScopes.DRIVE));

			credential.setSelectedAccountName(getGoogleAccount());
			// A null or empty saved name goes to the picker; otherwise the saved account is
			// trusted and listing starts without a token check.
			if (TextUtils.isEmpty(credential.getSelectedAccountName())) {
				// アカウントが存在しない為アカウント選択ページを表示
				startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
			} else {
				service = getDriveService(credential);
				showList();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mIsDestoroyed = true;
	}

	/*
	 * 接続状態の確認 
	 *  return booleanの値をtrue:接続可 false:接続不可
	 */
	public boolean isConnected(Context context) {
		// Returns false and shows dialog 1 when there is no active network or it is not connected.
		boolean ret = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		if (ni != null) {
			ret = cm.getActiveNetworkInfo().isConnected();
		}
		if (!ret) {
			showDialog(1);
		}
		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids used here (1 for no network, 6 for a failed listing) are turned into dialogs
		// by BackupErrorDialogCreater.
		return BackupErrorDialogCreater.onCreateDialog(this, id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			// Cancel or missing extras finishes the screen; extras without an account name leave
			// it open with nothing loading.
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					credential.setSelectedAccountName(accountName);
					service = getDriveService(credential);
					// A newly picked account is saved only after OAuth obtains a token.
					OAuth();
				}
			} else {
				finish();
			}
			break;
		case REQUEST_AUTHORIZATION:
			if (resultCode == Activity.RESULT_OK) {
				// After the user grants consent, the token fetch is retried.
				OAuth();
			} else {
				finish();
			}
			break;
		}
	}

	/**
	 * ファイルリスト取得処理 対象のアプリのバックアップフォルダが存在しているかチェックする。
	 */
	private void showList() {
		LogWriter.d("CloudRestoreSelectActivity", "showList 0");
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
                    // A null folder means no backup folder on Drive: only the spinner is hidden
                    // and the list stays empty.
                    File backup_folder = GoogleDriveUtil.getFolder(service);
                    if (backup_folder != null) {
                        List<File> result = GoogleDriveUtil.getFileList(service, backup_folder);
                        onFileLoadFinished(result);
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (!mIsDestoroyed) {
                                    findViewById(R.id.loading_progress).setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    // Worker-thread failures are shown as dialog 6 on the main thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (!mIsDestoroyed) {
                                showDialog(6);
                            }
                        }
                    });
                    e.printStackTrace();
                }catch (Exception e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!mIsDestoroyed) {
								showDialog(6);
							}
						}
					});
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * ファイルリスト取得後処理
	 * 
	 * @param list ファイルリスト
	 */
	private void onFileLoadFinished(final List<File> list) {

		// Posts to the main thread because this is called from the listing worker thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {

				if (!mIsDestoroyed) {
					findViewById(R.id.loading_progress).setVisibility(View.GONE);

					mAdapter = new FileAdapter(CloudRestoreSelectFileActivity.this, 0, list);

					ListView listView = (ListView) findViewById(R.id.restore_file_list);
					listView.setAdapter(mAdapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

							Intent intent = new Intent(CloudRestoreSelectFileActivity.this,
									CloudBackupFileExtractActivity.class);

							// Only the Drive file id is passed on; the extract screen works from
							// that id.
							intent.putExtra("select_restore_fileid", mAdapter.getItem(position).getId());

							startActivity(intent);
							finish();
						}
					});
				}
			}
		});
	}

	/**
	 * 認証処理
	 */
	private void OAuth() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// トークン取得で認証を確認する
					credential.getToken();
					storeGoogleAccounts(credential.getSelectedAccountName());

					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!mIsDestoroyed) {
								showList();
							}
						}
					});
				} catch (UserRecoverableAuthException e) {
					// The exception carries a consent intent; its REQUEST_AUTHORIZATION result
					// sends control back into OAuth.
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
	 * GoogleDriveService取得処理
	 * 
	 * @param credential Googleアカウント
	 * @return GoogleDriveService
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		// Drive client using Android's compatible HTTP transport and Gson JSON parsing, with
		// requests authorized by the given credential.
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
	}

	private String getGoogleAccount() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Null when no account was ever saved, which sends onCreate to the account picker.
		String googleAccount = settings.getString("CHOSEN_GOOGLE_ACCOUNT", null);
		return googleAccount;
	}

	private void storeGoogleAccounts(String googleAccounts) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("CHOSEN_GOOGLE_ACCOUNT", googleAccounts);
		// commit writes synchronously; here it runs on the OAuth worker thread.
		editor.commit();
	}

	/**
	 * ファイルリストアダプタ
	 * 
	 */
	public class FileAdapter extends ArrayAdapter<File> {
		/**
		 * Taken from the constructor's context and reused for every row.
		 */
		private LayoutInflater mInflater;

		/**
		 * コンストラクタ
		 * 
		 * @param context cntext
		 * @param textViewResourceId
		 * @param objects リストとなるオブジェクト
		 */
		public FileAdapter(Context context, int textViewResourceId, List<File> objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// Rows are recycled, so a layout is inflated only when none is supplied.
				convertView = mInflater.inflate(R.layout.bk_restore_item, null);
			}

			File item = getItem(position);

			TextView titleText = (TextView) convertView.findViewById(R.id.restore_file_name);
			// Shows the title up to its last dot, if any, e.g. "backup_01.zip" becomes "backup_01".
			int dotIndex = item.getTitle().lastIndexOf(".");
			titleText.setText(dotIndex >= 0 ? item.getTitle().substring(0, dotIndex) : item.getTitle());

			// The timestamp is the user's last-viewed date, formatted as a medium date and time in
			// the device locale.
			if (item.getLastViewedByMeDate() != null) {
				long lastModifytime = item.getLastViewedByMeDate().getValue();
				Date date = new Date(lastModifytime);
				DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

				TextView initTitle = (TextView) convertView.findViewById(R.id.backup_file_timestamp);
				initTitle.setText(format.format(date));
			} else {
				TextView initTitle = (TextView) convertView.findViewById(R.id.backup_file_timestamp);
				// Cleared explicitly because a recycled row may still show the previous file's
				// time.
				initTitle.setText("");
			}

			return convertView;
		}
	}

}
