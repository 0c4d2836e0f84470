/*
 * Lets the user pick which installed apps' data to back up and under what file name, then hands
 * those choices to BackupSelectTypeActivity. EleNote is always offered and checked at start; the
 * age-diary row shows only when its package is installed, and the SHU row only under the Japan
 * locale when its package is installed and its version-check activity can be started. Each
 * checkbox has a boolean flag, and the Next button reads those flags, together with a file name
 * cleaned from the text field, forwards them as intent extras and closes this screen.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class BackupActivity extends Activity {
	private final String TAG = BackupActivity.class.getSimpleName();

	// バックアップ・リストア種類Activityへの引数 キー
	private final String backupElenote = "BACKUP_ELENOTE";
	private final String backupShukatsu = "BACKUP_SHUKATSU";
	private final String TAG_BACKUP_AGEDIARY = "BACKUP_AGEDIARY";
	private final String layoutChange = "LAYOUT_CHANGE";
	private final String backupFileName = "BACKUP_FILE_NAME";
	/**
	 * SHU's package comes from EleNotePackageUtil, and its class is that package plus
	 * .contents.BackupRestoreProgressActivity; shukatsuAppVersionCheck targets this pair.
	 */
	private final String mShukatsuPackage = EleNotePackageUtil
			.getShukatsuPackage();
	private final String mShukatsuBackupClass = EleNotePackageUtil
			.getShukatsuPackage() + ".contents.BackupRestoreProgressActivity";

	private final String TAG_AGEDIARY_PACKAGE = "jp.co.velbemex.android.elenote.calendarview.agediary";
	private final String TAG_AGEDIARY_BACKUP_CLASS = "jp.co.velbemex.android.elenote.calendarview.agediary.BackupRestoreProgressActivity";

	private final String mShukatsuCheckAction = "jp.co.velbemex.android.elenote.intent.action.SHUKATSU_VERSION_CHECK";

	// UI
	private CheckBox appElenoteCheck;
	private CheckBox appShukatsuCheck;
	private CheckBox appAgeCheck;
	private LinearLayout appShukatsu;
	private Context mContext;

	/**
	 * The flags mirror the checkboxes and are what the Next button reads; they start false, and
	 * onCreate sets the flag of each row it checks at start.
	 */
	private boolean mElenoteIsChecked = false;
	private boolean mShukatsuIsChecked = false;
	private boolean mAgeIsChecked = false;
	private String mDefaultBackupFileName;

	private Button nextButton;
	private Button cancelButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setTitle(R.string.backup_title);

		// レイアウト
		setContentView(R.layout.bk_backup_selection);

		// エレノートのチェック有無をtrueにする
		mElenoteIsChecked = true;
		// エレノートは初期状態でチェックする
		appElenoteCheck = (CheckBox) findViewById(R.id.app_elenote_check);
		appElenoteCheck.setChecked(true);
		appElenoteCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The flag is flipped on every change event rather than copied from
						// isChecked, so it matches the box only because onCreate sets both to the
						// same state first. Setting the box to the state it already has does
						// nothing in CompoundButton, so this listener is not called again.
						if (!mElenoteIsChecked) {
							mElenoteIsChecked = true;
						} else {
							mElenoteIsChecked = false;
						}
						appElenoteCheck.setChecked(isChecked);
					}
				});

		appAgeCheck = (CheckBox) findViewById(R.id.app_age_check);
		// エレノートファミリー用がインストールされている場合
		if (ageAppInstallCheck()) {
			appAgeCheck.setChecked(true);
			mAgeIsChecked = true;
			appAgeCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (!mAgeIsChecked) {
								mAgeIsChecked = true;
							} else {
								mAgeIsChecked = false;
							}
							appAgeCheck.setChecked(isChecked);
						}
					});
		} else {
			appAgeCheck.setChecked(false);
			LinearLayout appAge = (LinearLayout) findViewById(R.id.chk_bk_age);
			appAge.setVisibility(View.GONE);
		}

		// 日本語ロケールの場合のみ
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			appShukatsu = (LinearLayout) findViewById(R.id.chk_bk_Shukatsu);
			appShukatsuCheck = (CheckBox) findViewById(R.id.app_shukatsu_check);
			// SHUがインストールされているかチェック
			if (shukatsuAppInstallCheck()) {
				// SHUのバージョンチェック用Activityを起動できるかチェック
				if (!shukatsuAppVersionCheck()) {
					appShukatsu.setVisibility(View.GONE);
					appShukatsuCheck.setClickable(false);
					Toast toast = Toast.makeText(mContext,mContext.getResources().getString(R.string.versioncheck_shukatsu), Toast.LENGTH_LONG);
					toast.show();
				} else {
					// The log message reports the result of the check above without starting
					// SHU's activity again.
					LogWriter.d(TAG, "Shukatsu Check:"
							+ true);
					mShukatsuIsChecked = true;
					appShukatsuCheck.setChecked(true);
				}
				// インストールされていない場合は アプリを非表示&チェック不可
			} else {
				// SHU not installed: the row is hidden, the box cannot be clicked and its flag
				// stays false.
				appShukatsu.setVisibility(View.GONE);
				appShukatsuCheck.setClickable(false);
			}
			appShukatsuCheck
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (!mShukatsuIsChecked) {
								mShukatsuIsChecked = true;
							} else {
								mShukatsuIsChecked = false;
							}
							appShukatsuCheck.setChecked(isChecked);
						}
					});
		}

		// 日付取得
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date sDate = new Date();
		long sTime = sDate.getTime();
		// ファイル名表示
		EditText edit = (EditText) findViewById(R.id.backup_file_name);
		// Kept in a field so the Next handler can fall back to it when the typed name is empty or
		// has a space.
		mDefaultBackupFileName = sDateFormat.format(new Date(sTime));
		edit.setText(mDefaultBackupFileName);

		nextButton = (Button) findViewById(R.id.backupNext);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This edit is the one found in onCreate; the handler looks the field up again
				// just below.
				LogWriter.d(TAG, "mBackupFileName:" + edit.getText().toString());

				final String fileNameWithoutLineSeparators;
				
           		//ファイル未入力のときはデフォルトのファイル名を登録する
				EditText edit = (EditText) findViewById(R.id.backup_file_name);
				String editbackupFileName = edit.getText().toString();
				//改行が含まれていれば、取り除く
				if (editbackupFileName.contains((System.getProperty("line.separator")))){
					editbackupFileName = editbackupFileName.replace(System.getProperty("line.separator"), "");

				}
				if(editbackupFileName.equals("")) {
					//もし空の場合、デフォルトのファイル名をセットする
					editbackupFileName = mDefaultBackupFileName;
				}
				//スペースが含まれていたら、デフォルトのファイル名をセットする
				else if (editbackupFileName.contains(" ")){
					editbackupFileName = mDefaultBackupFileName;
				}
				else{
					editbackupFileName = edit.getText().toString().replace(System.getProperty("line.separator"), "");
				}
				
				fileNameWithoutLineSeparators = editbackupFileName;

				// With no app checked, a toast is shown and the screen stays open.
				if (!mElenoteIsChecked && !mShukatsuIsChecked && !mAgeIsChecked) {
					Toast toast = Toast.makeText(mContext,
							mContext.getResources().getString(R.string.checkbox_no_check), Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// intentにレイアウト切替キーを設定
					Intent intent = new Intent(BackupActivity.this, BackupSelectTypeActivity.class);
					intent.putExtra(layoutChange, true);
					// intentにエレノート、SHUのチェックを渡す
					intent.putExtra(backupElenote, mElenoteIsChecked);
					intent.putExtra(backupShukatsu, mShukatsuIsChecked);
					intent.putExtra(TAG_BACKUP_AGEDIARY, mAgeIsChecked);
					intent.putExtra(backupFileName, fileNameWithoutLineSeparators);
					startActivity(intent);
					// Finishing here means Back on the next screen does not return to this one.
					finish();
				}
			}
		});

		// キャンセルボタン押下時の処理
		cancelButton = (Button) findViewById(R.id.backupCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish(); // 画面を閉じる
			}
		});

	}

	// インストールチェック SHU専用
	private boolean shukatsuAppInstallCheck() {
		PackageManager pm = getPackageManager();
		// Scans every installed application and compares its processName, which is the package
		// name unless the app sets another; returns true on the first match.
		List<ApplicationInfo> packageList = pm
				.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo applicationInfo : packageList) {
			if (mShukatsuPackage.equals(applicationInfo.processName)) {
				LogWriter.d(TAG, "Install Check" + applicationInfo.processName);
				return true;
			}
		}
		LogWriter.d(TAG, "Install Check Not Installed");
		return false;
	}

	// インストールチェック Age用
	private boolean ageAppInstallCheck() {
		PackageManager pm = getPackageManager();
		List<ApplicationInfo> packageList = pm
				.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo applicationInfo : packageList) {
			// Same scan as shukatsuAppInstallCheck, matched against the age-diary package.
			if (TAG_AGEDIARY_PACKAGE.equals(applicationInfo.processName)) {
				LogWriter.d(TAG, "Install Check" + applicationInfo.processName);
				return true;
			}
		}
		LogWriter.d(TAG, "Install Check Not Installed");
		return false;
	}

	/**
	 * Returns true when the explicit intent to SHU's BackupRestoreProgressActivity starts,
	 * launching it in a new task as a side effect, and false on any exception, such as when the
	 * installed SHU has no such class.
	 */
	private boolean shukatsuAppVersionCheck() {
		try {
			Intent intent = new Intent();
			intent.setClassName(mShukatsuPackage, mShukatsuBackupClass);
			intent.setAction(mShukatsuCheckAction);
			intent.setType("text/plain");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
