/*
 * Lets the user link or unlink the Google account used for Google Drive backup, shown as one row
 * whose second line is the stored account name. Tapping the row while no account is stored starts
 * the account picker; its result selects that account on an OAuth2 credential with full Drive
 * scope, builds a Drive client and runs OAuth to fetch a token on a worker thread. Only after a
 * token arrives is the name saved to the default shared preferences and the row refreshed on the
 * main thread through mHandler. Tapping while an account is stored offers to clear it by saving an
 * empty name.
 */
package jp.co.velbemex.android.elenote.contents;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.io.IOException;
import java.util.Collections;

import jp.co.velbemex.android.elenote.R;

/*
 * アカウント連携設定画面Activity
 */
public class BackupAccountSettingActivity extends Activity {
	private static final String TAG = "BackupAccountSettingActivity";
	/**
	 * Static, so the credential and Drive client outlive one instance of this screen;
	 * onActivityResult reuses the credential made in doSetting when it still exists and creates
	 * one otherwise.
	 */
	private static GoogleAccountCredential credential;
	private static Drive service;
	PrefAdapter prefAdapter;
	ListView prefListView;

	/**
	 * Created while the activity is built on the main thread, so runnables posted from the OAuth
	 * worker thread update the adapter on that thread.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Request codes that let onActivityResult tell the account picker's result from the consent
	 * screen's result; they only need to differ from each other.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 241;
	static final int REQUEST_AUTHORIZATION = 242;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_preference);
		prefListView = (ListView) findViewById(R.id.pref_list);

		String[] prefTitles = { getString(R.string.backup_name_google_drive) };
		// One row only; prefTitles and prefContents must keep the same length because PrefAdapter
		// indexes both with the same position.
		String[] prefContents = { getGoogleAccount() };
		prefAdapter = new PrefAdapter(this, R.layout.preference_item_custom,
				prefTitles, prefContents);
		prefListView.setAdapter(prefAdapter);
		prefListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						doSetting(position);
					}

				});
	}

	/**
	 * Google アカウントを取得
	 * @return アカウント
	 */
	private String getGoogleAccount() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Returns an empty string when no account has been saved, which doSetting treats as not
		// linked.
		return settings.getString("CHOSEN_GOOGLE_ACCOUNT", "");
	}

	/**
	 * Google アカウントを保存
	 * 
	 * @param accountName
	 */
	private void storeGoogleAccounts(String accountName) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("CHOSEN_GOOGLE_ACCOUNT", accountName);
		// commit writes synchronously, so a getGoogleAccount call right after it on the same
		// thread already sees the new name.
		editor.commit();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			// A cancelled picker, or a result without extras, closes the screen and leaves the
			// stored account as it was.
			if (resultCode != RESULT_OK || data == null
					|| data.getExtras() == null) {
				finish();
			} else {
				String accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				// With no account name in the result, nothing is stored and the screen stays open.
				if (accountName != null) {
					if (credential == null) {
						credential = GoogleAccountCredential
								.usingOAuth2(
										this,
										Collections
												.singleton(DriveScopes.DRIVE));
					}
					// The selected name is set on the shared credential before the Drive client
					// and the token request use it.
					credential.setSelectedAccountName(accountName);
					service = getDriveService(credential);
					OAuth();
				}
			}
			break;
		case REQUEST_AUTHORIZATION:
			// After the user grants access, OAuth runs again to fetch the token; refusing closes
			// the screen without storing anything.
			if (resultCode == RESULT_OK) {
				OAuth();
			} else {
				finish();
			}
			break;
		}
	}

	private void OAuth() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// getToken can block on the network, which is why this runs off the main
					// thread; the account is saved only if it returns without throwing.
					credential.getToken();
					storeGoogleAccounts(credential.getSelectedAccountName());
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Writes into the adapter's own array and notifies it, so the row text
							// changes without building a new adapter.
							prefAdapter.prefContents[0] = getGoogleAccount();
							prefAdapter.notifyDataSetChanged();
						}
					});

				} catch (UserRecoverableAuthException e) {
					// Opens the consent screen; its result comes back as REQUEST_AUTHORIZATION,
					// which calls this method again.
					startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				} catch (GoogleAuthException e) {
					// Unrecoverable auth errors and I/O failures close the screen without saving
					// the account.
					e.printStackTrace();
					finish();
				} catch (IOException e) {
					e.printStackTrace();
					finish();
				}
			}
		}).start();
	}

	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).build();
	}

	private void doSetting(int position) {
		if (TextUtils.isEmpty(getGoogleAccount())) {
			// Each trip to the picker starts from a new credential that replaces any static one
			// left from before.
			credential = GoogleAccountCredential.usingOAuth2(this,
					Collections.singleton(DriveScopes.DRIVE));
			startActivityForResult(credential.newChooseAccountIntent(),
					REQUEST_ACCOUNT_PICKER);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.delete_googledrive_account_title);
			builder.setMessage(R.string.delete_googledrive_account_message);
			builder.setNeutralButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Saving an empty name is how unlinking is kept, so the next tap
							// starts the picker again and the row's second line becomes empty.
							storeGoogleAccounts("");
							prefAdapter.prefContents[0] = getGoogleAccount();
							prefAdapter.notifyDataSetChanged();
							dialog.dismiss();
						}
					});
			// The No button has no listener, so it only closes the dialog.
			builder.setNegativeButton(R.string.no, null);
			builder.create().show();
		}
	}

	/**
	 * 設定画面apdapter
	 */
	public class PrefAdapter extends ArrayAdapter<String> {
		private final LayoutInflater inflater;
		private final String[] prefTitles;
		private final String[] prefContents;

		public PrefAdapter(Context context, int textViewResourceId,
				String[] prefTitles, String[] prefContents) {
			// The titles go to ArrayAdapter, so the list shows as many rows as prefTitles has
			// entries.
			super(context, textViewResourceId, prefTitles);
			this.inflater = LayoutInflater.from(context);
			this.prefTitles = prefTitles;
			this.prefContents = prefContents;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses the view the list hands back and inflates preference_item_custom only when
			// there is none.
			if (view == null) {
				view = inflater.inflate(R.layout.preference_item_custom, null);
			}
			TextView textView1 = (TextView) view.findViewById(R.id.text1);
			textView1.setText(prefTitles[position]);
			TextView textView2 = (TextView) view.findViewById(R.id.text2);
			textView2.setText(prefContents[position]);

			return view;
		}
	}
}
