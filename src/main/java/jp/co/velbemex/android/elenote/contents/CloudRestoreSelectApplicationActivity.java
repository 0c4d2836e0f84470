/*
 * Offers one checkbox row per app whose unpacked backup folder exists under the external-storage
 * tmp directory, and pre-checks each row it shows. The two external packages' rows are also hidden
 * when their CloudRestoreFileActivity does not resolve on the device. If every row ends up hidden,
 * Next is disabled and a no-data message replaces the prompt. Next needs at least one box checked,
 * validates the in-app databases when that box is checked, and then forwards the three flags plus
 * restore_type to CloudRestoreAttentionActivity.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.util.BackupFileManager;
import jp.co.velbemex.android.elenote.contents.util.RestoreDbVersionChecker;

/**
 * バックアップファイルが存在するアプリを選択するアクティビティ
 * 
 */
public class CloudRestoreSelectApplicationActivity extends Activity {

	private static final String TAG = "CloudRestoreSelectApplicationActivity";

	/**
	 * Built once at class load; tmp/ holds one folder per app: ScheduleStreet/, AgeDiary/ and
	 * Shukatsu/.
	 */
	private static final String VELBEMEX_SD_PATH = Environment.getExternalStorageDirectory() + "/VELBEMEX/";
	private static final String BACKUP_SD_PATH = VELBEMEX_SD_PATH + "BACKUP/";
	private static final String TMP_SD_PATH = BACKUP_SD_PATH + "tmp/";

	/** 終活をインストールしているバージョン裕かを判定に使う */
	private final String mShukatsuPackage = "jp.co.velbemex.android.shukatsu";
	/** AgeDiaryをインストールしているバージョン裕かを判定に使う */
	private final String TAG_AGEDIARY_PACKAGE = "jp.co.velbemex.android.elenote.calendarview.agediary";

	private CheckBox mEleNoteChk;
	private CheckBox mAgeDiaryChk;
	private CheckBox mShukatsuChk;
	private View mEleNoteChkLayout;
	private View mAgeChkLayout;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bk_restore_selection);

		mEleNoteChk = (CheckBox) findViewById(R.id.app_elenote_check);
		mAgeDiaryChk = (CheckBox) findViewById(R.id.app_age_check);
		mEleNoteChkLayout = findViewById(R.id.chk_restore_elenote);
		mShukatsuChk = (CheckBox) findViewById(R.id.app_shukatsu_check);
		mAgeChkLayout = findViewById(R.id.chk_restore_agediary);
		mContext = this;

		View shukatsuLayout = findViewById(R.id.chk_restore_Shukatsu);

		// A present folder makes its row visible and checked; an absent folder hides the row.
		File elenoteFolder = new File(TMP_SD_PATH + "ScheduleStreet/");
		if (!elenoteFolder.exists()) {
			mEleNoteChkLayout.setVisibility(View.GONE);
		} else {
			mEleNoteChk.setChecked(true);
		}

		File ageFolder = new File(TMP_SD_PATH + "AgeDiary/");
		if (!ageFolder.exists()) {
			mAgeChkLayout.setVisibility(View.GONE);
		} else {
			mAgeDiaryChk.setChecked(true);
		}
		// The row is hidden even when backup data exists if the external package's restore
		// activity cannot be resolved.
		if (!chkBackupInstallAppVersion(TAG_AGEDIARY_PACKAGE, TAG_AGEDIARY_PACKAGE + ".CloudRestoreFileActivity")) {
			mAgeChkLayout.setVisibility(View.GONE);
			mAgeDiaryChk.setChecked(false);
		}

		File shukatsuFolder = new File(TMP_SD_PATH + "Shukatsu/");
		if (!shukatsuFolder.exists()) {
			// The Shukatsu row is null-checked throughout, because the layout may not contain it.
			if (shukatsuLayout != null) {
				shukatsuLayout.setVisibility(View.GONE);
			}
		} else {
			mShukatsuChk.setChecked(true);
		}
		if (!chkBackupInstallAppVersion(mShukatsuPackage, mShukatsuPackage + ".CloudRestoreFileActivity")) {
			if (shukatsuLayout != null) {
				shukatsuLayout.setVisibility(View.GONE);
			}
			if (mShukatsuChk != null) {
				mShukatsuChk.setChecked(false);
			}
		}

		Button nextButton = (Button) findViewById(R.id.restoreNext);

		// A missing Shukatsu row counts as hidden, so only three absent or unusable sources
		// trigger the no-data state.
		if (mEleNoteChkLayout.getVisibility() == View.GONE && mAgeChkLayout.getVisibility() == View.GONE
				&& (shukatsuLayout == null || shukatsuLayout.getVisibility() == View.GONE)) {
			nextButton.setEnabled(false);
			View noAppView = findViewById(R.id.cloud_restore_no_app_data);
			noAppView.setVisibility(View.VISIBLE);
			View restoreMessageTv = findViewById(R.id.restore_message_tv);
			restoreMessageTv.setVisibility(View.GONE);
		}

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The Shukatsu box only counts when its row exists in the layout; with nothing
				// checked a toast is shown and the screen stays.
				if (!mEleNoteChk.isChecked() && !mAgeDiaryChk.isChecked()
						&& (shukatsuLayout == null || !mShukatsuChk.isChecked())) {
					// いずれも選択されていなければトーストを表示する
					Toast toast = Toast.makeText(mContext, mContext.getString(R.string.checkbox_no_check),
							Toast.LENGTH_SHORT);
					toast.show();
				} else {
					startNextActivity();
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.restoreCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// 次の画面へ遷移
	private void startNextActivity() {

		// Stays true unless the in-app restore is checked and the checker rejects its databases;
		// the other apps' data is not checked here.
		boolean isDbVariable = true;

		// DBバージョンチェック用のパス作成
		String elenoteDatabase = BackupFileManager.TMP_SD_ELENOTE_PATH + "calendar";
		String contentsDatabase = BackupFileManager.TMP_SD_ELENOTE_PATH + "contents";
		String informationDatabase = BackupFileManager.TMP_SD_ELENOTE_PATH + "main_database";
		String customDatabase = BackupFileManager.TMP_SD_ELENOTE_PATH + "custom.db";

		if (mEleNoteChk.isChecked() && !RestoreDbVersionChecker.isDbVersionVariable(elenoteDatabase, contentsDatabase,
				informationDatabase, customDatabase)) {
			isDbVariable = false;
		}

		if (isDbVariable == false) {
			// エレノートのDBバージョンチェックに失敗した場合
			// ダイアログ表示処理
			RestoreDbVersionChecker.showDbErrorDialog(this);
		} else {
			Intent intent = new Intent(this, CloudRestoreAttentionActivity.class);
			intent.putExtra("is_elenote_restore", mEleNoteChk.isChecked());
			intent.putExtra("is_agediary_restore", mAgeDiaryChk.isChecked());
			if (mShukatsuChk != null) {
				intent.putExtra("is_shukatsu_restore", mShukatsuChk.isChecked());
			}
			// restore_type is passed through unchanged, defaulting to 1 when the incoming intent
			// lacks it.
			intent.putExtra("restore_type", getIntent().getIntExtra("restore_type", 1));

			startActivity(intent);
			// Finishing removes this screen from the back stack, so leaving the attention screen
			// does not return here.
			finish();
		}
	}

	/**
	 * 復元用アクティビティがインストール済みアプリに存在するかの判定処理
	 */
	public boolean chkBackupInstallAppVersion(String packageName, String className) {
		// Resolves an explicit component with MATCH_DEFAULT_ONLY; a package that is not installed
		// yields an empty list, so the method returns false.
		Intent activityListIntent = new Intent();
		activityListIntent.setClassName(packageName, className);
		List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(activityListIntent,
				PackageManager.MATCH_DEFAULT_ONLY);

		// リストが取得できないorリストが0
		if (resolveInfo == null || resolveInfo.size() == 0) {
			return false;
		}
		return true;
	}

}
