/*
 * Shows which parts of a backup can be restored, lets the user tick them, and forwards the choice
 * plus every database name and path it received to BackupRestoreAttentionActivity. onCreate reads
 * the backup description from the launching intent. It then shows or hides the Elenote, age diary
 * and Shukatsu rows depending on what the backup holds, which companion packages are installed and
 * whether the locale is Japan. Each row's checkbox listener keeps one boolean flag in step, and
 * the Next button reads those flags to either show a toast or call startNextRestoreActivity, which
 * checks database versions before moving on. The Shukatsu row runs the install scan first and only
 * then a probe launch into that app.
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
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.util.RestoreDbVersionChecker;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class RestoreSelectActivity extends Activity {
	private static final String TAG = RestoreSelectActivity.class.getSimpleName();
	
	/* View */
	private CheckBox appElenoteCheck;
	private CheckBox appShukatsuCheck;
	private Button nextButton;
	private Button cancelButton;
	private Context mContext;
	private LinearLayout appElenote;
	private LinearLayout appShukatsu;
	private CheckBox appAgeCheck;

	private boolean mShukatsuCheck = true;
	/**
	 * Becomes true only when the age diary app is installed and the backup holds its data;
	 * together with mAgeIsChecked it decides the RESTORE_AGEDIARY extra.
	 */
	private boolean mAgeCheck = false;


	/**
	 * Selection flags read by the Next button and sent on as extras; each starts false and is set
	 * true only in the branch that shows and pre-ticks its row, so a hidden row is not counted as
	 * selected.
	 */
	private boolean mElenoteIsChecked = false;
	private boolean mShukatsuIsChecked = false;
	private boolean mAgeIsChecked = false;

	/**
	 * Intent extra keys; the same strings are read from the incoming intent in onCreate and
	 * written to the outgoing one in startNextRestoreActivity, so both sides must use matching
	 * keys.
	 */
	private final String layoutChange = "LAYOUT_CHANGE";
	private final String restoreElenote = "RESTORE_ELENOTE";
	private final String restoreShukatsu = "RESTORE_SHUKATSU";
	private final String RESTORE_AGE = "RESTORE_AGEDIARY";
	private final String restoreFileName = "RESTORE_FILE";
	private final String restoreFilePath = "RESTORE_FILE_PATH";
	private final String restoreFileCalendarDbName = "RESTORE_CALENDAR_DB";
	private final String restoreFileCalendarDbPath = "RESTORE_CALENDAR_DB_PATH";
	private final String restoreFileMainDbName = "RESTORE_MAIN_DB";
	private final String restoreFileMainDbPath = "RESTORE_MAIN_DB_PATH";
	private final String restoreFileContentsDbName = "RESTORE_CONTENTS_DB";
	private final String restoreFileContentsDbPath = "RESTORE_CONTENTS_DB_PATH";
	private final String restoreFileTegakimemoDbName = "RESTORE_TEGAKIMEMO_DB";
	private final String restoreFileTegakimemoDbPath = "RESTORE_TEGAKIMEMO_DB_PATH";
	private final String restoreElenoteBackupFileStatus = "RESTORE_ELENOTE_BACKUP_FILE_STATUS";
	private final String TAG_RESTORE_AGEDIARY_STATUS = "RESTORE_AGEDIARY_BACKUP_FILE_STATUS";
	private final String restoreFileInformationDbName = "RESTORE_INFORMATION_DB";
	private final String restoreFileInformationDbPath = "RESTORE_INFORMATION_DB_PATH";
	private final String restoreFileShukatsuDbName = "RESTORE_SHUKATSU_DB";
	private final String restoreFileShukatsuDbPath = "RESTORE_SHUKATSU_DB_PATH";
	private final String restoreShukatsuBackupFileStatus = "RESTORE_SHUKATSU_BACKUP_FILE_STATUS";
	/**
	 * Target of the Shukatsu version probe: the package, an activity class inside it, and the
	 * custom action the probe intent carries.
	 */
	private final String mShukatsuPackage = EleNotePackageUtil.getShukatsuPackage();
	private final String mShukatsuBackupClass = EleNotePackageUtil.getShukatsuPackage() +
			".contents.BackupRestoreProgressActivity";
	private final String mShukatsuCheckAction = "jp.co.velbemex.android.elenote.intent.action.SHUKATSU_VERSION_CHECK";

	/**
	 * Compared with each installed app's process name in ageAppInstallCheck.
	 */
	private final String TAG_AGEDIARY_PACKAGE = "jp.co.velbemex.android.elenote.calendarview.agediary";
	private final String TAG_AGEDIARY_BACKUP_CLASS = "jp.co.velbemex.android.elenote.calendarview.agediary" + ".BackupRestoreProgressActivity";

	/**
	 * Whether the backup being restored holds Elenote, Shukatsu or age diary data; filled from
	 * intent booleans that fall back to false when absent.
	 */
	private boolean mRestoreElenoteBackupFile = false;
	private boolean mRestoreShukatsuBackupFile = false;
	private boolean mRestoreAgeBackupFile = false;
	private String mRestoreFile;
	private String mRestoreFilePath;
	private String mRestoreFileShukatsuDbName;
	private String mRestoreFileShukatsuDbPath;
	private String mRestoreFileCalendarDbName;
	private String mRestoreFileCalendarDbPath;
	private String mRestoreFileMainDbName;
	private String mRestoreFileMainDbPath;
	private String mRestoreFileContentsDbName;
	private String mRestoreFileContentsDbPath;
	private String mRestoreFileTegakimemoDbName;
	private String mRestoreFileTegakimemoDbPath;
	private String mRestoreFileInformationDbName;
	private String mRestoreFileInformationDbPath;
	private String mRestoreFileAgeDb;
	private String mRestoreFileAgeDbPath;

	/**
	 * Cleared only when the backup has Shukatsu data but no Elenote data and the locale is not
	 * Japan; the Next button then refuses to continue whatever is ticked.
	 */
	private boolean mShukatsuOnlyJapanese = true;

	private final String TAG_RESTORE_AGEDIARY_DB_NAME = "RESTORE_AGEDIARY_DB";
	private final String TAG_RESTORE_AGEDIARY_DB_PATH = "RESTORE_AGEDIARY_DB_PATH";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		Intent intent = getIntent();
		// Each value is copied from the launching intent; a missing string extra leaves its field
		// null, and it is forwarded as null later.
		mRestoreFile = intent.getStringExtra(restoreFileName);
		mRestoreFilePath = intent.getStringExtra(restoreFilePath);
		mRestoreFileCalendarDbName = intent.getStringExtra(restoreFileCalendarDbName);
		mRestoreFileCalendarDbPath = intent.getStringExtra(restoreFileCalendarDbPath);
		mRestoreFileMainDbName = intent.getStringExtra(restoreFileMainDbName);
		mRestoreFileMainDbPath = intent.getStringExtra(restoreFileMainDbPath);
		mRestoreFileContentsDbName = intent.getStringExtra(restoreFileContentsDbName);
		mRestoreFileContentsDbPath = intent.getStringExtra(restoreFileContentsDbPath);
		mRestoreFileTegakimemoDbName = intent.getStringExtra(restoreFileTegakimemoDbName);
		mRestoreFileTegakimemoDbPath = intent.getStringExtra(restoreFileTegakimemoDbPath);
		// Passing the field as the default keeps it false when the extra is absent.
		mRestoreElenoteBackupFile = intent.getBooleanExtra(restoreElenoteBackupFileStatus, mRestoreElenoteBackupFile);
		mRestoreAgeBackupFile = intent.getBooleanExtra(TAG_RESTORE_AGEDIARY_STATUS, mRestoreAgeBackupFile);
		mRestoreFileInformationDbName = intent.getStringExtra(restoreFileInformationDbName);
		mRestoreFileInformationDbPath = intent.getStringExtra(restoreFileInformationDbPath);
		mRestoreFileShukatsuDbName = intent.getStringExtra(restoreFileShukatsuDbName);
		mRestoreFileShukatsuDbPath = intent.getStringExtra(restoreFileShukatsuDbPath);
		 mRestoreFileAgeDb = intent.getStringExtra(TAG_RESTORE_AGEDIARY_DB_NAME);
		mRestoreFileAgeDbPath = intent.getStringExtra(TAG_RESTORE_AGEDIARY_DB_PATH);
		mRestoreShukatsuBackupFile = intent.getBooleanExtra(restoreShukatsuBackupFileStatus, mRestoreShukatsuBackupFile);
		int restoreSelectActivityLayout = R.layout.bk_restore_selection;

		setTitle(R.string.restore_title);
		setContentView(restoreSelectActivityLayout);

		// Example: a backup holding only Shukatsu data on an English device gives Elenote false,
		// Shukatsu true and a non-Japan locale, so the flag is cleared and the Elenote box made
		// unclickable; the Elenote row is then hidden below anyway because there is no Elenote
		// data.
		if ((mRestoreElenoteBackupFile == false)
				&& (mRestoreShukatsuBackupFile == true)
				&& (!Locale.JAPAN.equals(Locale.getDefault()))) {

			mShukatsuOnlyJapanese = false;
			appElenoteCheck = (CheckBox) findViewById(R.id.app_elenote_check);
			appElenoteCheck.setClickable(false);
		}

		if (mRestoreElenoteBackupFile) {
			mElenoteIsChecked = true;
			if (appElenoteCheck == null) {
				appElenoteCheck = (CheckBox) findViewById(R.id.app_elenote_check);
			}
			// The box is ticked before the listener is attached, so this initial change does not
			// flip mElenoteIsChecked back to false.
			appElenoteCheck.setChecked(true);
			appElenoteCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The flag is inverted on every change event instead of copying isChecked;
					// starting from true, it follows the box as long as each event reports one
					// real change.
					if (mElenoteIsChecked == false) {
						mElenoteIsChecked = true;
					} else {
						mElenoteIsChecked = false;
					}
					appElenoteCheck.setChecked(isChecked);
				}
			});
		} else {
			// Without Elenote data the whole row is hidden and mElenoteIsChecked stays false.
			appElenote = (LinearLayout) findViewById(R.id.chk_restore_elenote);
			appElenote.setVisibility(View.GONE);
			LogWriter.d(TAG, "Elenote Check:Gone");
		}

		// The age diary row needs both the installed app and age data in the backup;
		// ageAppInstallCheck is evaluated first, so the package scan runs even when the backup
		// holds no age data.
		if (ageAppInstallCheck() && mRestoreAgeBackupFile) {
			appAgeCheck = (CheckBox) findViewById(R.id.app_age_check);
			mAgeCheck = true;
			mAgeIsChecked = true;
			// Ticked before the listener is attached, for the same reason as the Elenote box.
			appAgeCheck.setChecked(true);
			appAgeCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (mAgeIsChecked == false) {
						mAgeIsChecked = true;
					} else {
						mAgeIsChecked = false;
					}
					appAgeCheck.setChecked(isChecked);
				}
			});
		} else {
			// A hidden age row leaves mAgeCheck and mAgeIsChecked false, so RESTORE_AGEDIARY is
			// sent as false.
			LinearLayout appAge = (LinearLayout) findViewById(R.id.chk_restore_agediary);
			appAge.setVisibility(View.GONE);
			LogWriter.d(TAG, "Age Check:Gone");
		}

		// Outside a Japanese locale this whole block is skipped: appShukatsuCheck stays null, no
		// listener is attached and mShukatsuIsChecked stays false.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			if (mRestoreShukatsuBackupFile) {
				appShukatsu = (LinearLayout) findViewById(R.id.chk_restore_Shukatsu);
				appShukatsuCheck = (CheckBox) findViewById(R.id.app_shukatsu_check);

				// Only an installed Shukatsu app gets the version probe; with no app the row is
				// hidden without launching anything.
				if (shukatsuAppInstallCheck()) {
					// This check does more than read a value: it launches an activity in the
					// Shukatsu app. If that launch throws, the row is hidden and a toast asks for
					// a newer version. On success the log line on the next branch records the
					// result without launching it again.
					if (shukatsuAppVersionCheck() != true) {
						// The row is hidden and made unclickable, and mShukatsuIsChecked keeps its
						// false value.
						appShukatsu.setVisibility(View.GONE);
						appShukatsuCheck.setClickable(false);
						mShukatsuCheck = false;
						Toast toast = Toast.makeText(mContext, mContext.getString(R.string.versioncheck_shukatsu),
								Toast.LENGTH_LONG);
						toast.show();

					} else {
						LogWriter.d(TAG, "Shukatsu Check:" + true);
						mShukatsuIsChecked = true;
						// The box is ticked here before its listener is attached further down, so
						// this does not flip the flag.
						appShukatsuCheck.setChecked(true);
					}
				} else {
					appShukatsu.setVisibility(View.GONE);
					appShukatsuCheck.setClickable(false);
					mShukatsuCheck = false;
					// Runs the install scan a second time only to put its result in the log.
					LogWriter.d(TAG, "Shukatsu Check:" + shukatsuAppInstallCheck());
				}

				// The listener is attached whether or not the row was hidden above, since the
				// checkbox was looked up in either case.
				appShukatsuCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (mShukatsuIsChecked == false) {
							mShukatsuIsChecked = true;
						} else {
							mShukatsuIsChecked = false;
						}
						appShukatsuCheck.setChecked(isChecked);
					}
				});

			} else {
				// Without Shukatsu data in the backup the row is hidden and nothing is launched.
				appShukatsu = (LinearLayout) findViewById(R.id.chk_restore_Shukatsu);
				appShukatsu.setVisibility(View.GONE);
				mShukatsuCheck = false;
				LogWriter.d(TAG, "Shukatsu Check:Gone");
			}
		}
		nextButton = (Button) findViewById(R.id.restoreNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// With mShukatsuOnlyJapanese set, the flags decide the outcome. If nothing is
				// ticked and the backup holds none of the three kinds of data, a no-backup toast
				// is shown. If data exists but every box was unticked, a nothing-checked toast is
				// shown. Any ticked box moves on to startNextRestoreActivity.
				if (mShukatsuOnlyJapanese) {
					if ((!mElenoteIsChecked)
							&& (!mShukatsuIsChecked)
							&& (!mAgeIsChecked)) {
						if ((!mRestoreElenoteBackupFile)
								&& (!mRestoreShukatsuBackupFile)
								&& (!mRestoreAgeBackupFile)) {
							Toast toast = Toast.makeText(mContext,
									mContext.getString(R.string.check_no_backupfile), Toast.LENGTH_SHORT);
							toast.show();

						} else {
							Toast toast = Toast.makeText(mContext,
									mContext.getString(R.string.checkbox_no_check), Toast.LENGTH_SHORT);
							toast.show();
						}
					} else {
						startNextRestoreActivity();
					}
				} else {
					// Reached in the Shukatsu-only, non-Japanese case set up at the top of
					// onCreate; the same no-backup toast is shown whatever is ticked.
					Toast toast = Toast.makeText(mContext,
							mContext.getString(R.string.check_no_backupfile), Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
		cancelButton = (Button) findViewById(R.id.restoreCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closes the screen without starting any further activity.
						finish();
					}
				});
	}

	private void startNextRestoreActivity() {

		String elenoteDatabase = null;
		String contentsDatabase = null;
		String informationDatabase = null;
		elenoteDatabase = mRestoreFileCalendarDbPath; // get ElenoteDB path from intent (if not restore , then null)
		contentsDatabase = mRestoreFileContentsDbPath;
		informationDatabase = mRestoreFileMainDbPath;
		// The custom database path is read straight from the intent rather than kept in a field,
		// and is also forwarded unchanged below.
		String customDatabase = getIntent().getStringExtra("RESTORE_CUSTOM_DB_PATH");

		boolean isDbVariable;

		/* If do not restore ElenoteDB, not check DB versions. */
		if (mElenoteIsChecked) {
			// The checker receives the calendar path, the contents path, the main database path
			// and the custom path, in that argument order.
			isDbVariable = RestoreDbVersionChecker.isDbVersionVariable(elenoteDatabase,
					contentsDatabase, informationDatabase, customDatabase);
		} else {
			isDbVariable = true;
		}

		if (isDbVariable) {
			// Forwards the user's choice and every name and path received, under the same keys, so
			// the next screen sees the backup as this one did.
			Intent intent = new Intent(this, BackupRestoreAttentionActivity.class);
			intent.putExtra(layoutChange, false);
			intent.putExtra(restoreElenote, mElenoteIsChecked);
			intent.putExtra(restoreShukatsu, mShukatsuIsChecked);
			// Age diary is requested only when its row was shown and its box is still ticked.
			intent.putExtra(RESTORE_AGE, mAgeCheck && mAgeIsChecked);
			intent.putExtra(restoreFileName, mRestoreFile);
			intent.putExtra(restoreFilePath, mRestoreFilePath);
			intent.putExtra(restoreFileCalendarDbName, mRestoreFileCalendarDbName);
			intent.putExtra(restoreFileCalendarDbPath, mRestoreFileCalendarDbPath);
			intent.putExtra(restoreFileMainDbName, mRestoreFileMainDbName);
			intent.putExtra(restoreFileMainDbPath, mRestoreFileMainDbPath);
			intent.putExtra(restoreFileContentsDbName, mRestoreFileContentsDbName);
			intent.putExtra(restoreFileContentsDbPath, mRestoreFileContentsDbPath);
			intent.putExtra(restoreFileTegakimemoDbName, mRestoreFileTegakimemoDbName);
			intent.putExtra(restoreFileTegakimemoDbPath, mRestoreFileTegakimemoDbPath);
			intent.putExtra(restoreFileInformationDbName, mRestoreFileInformationDbName);
			intent.putExtra(restoreFileInformationDbPath, mRestoreFileInformationDbPath);
			intent.putExtra(restoreFileShukatsuDbName, mRestoreFileShukatsuDbName);
			intent.putExtra(restoreFileShukatsuDbPath, mRestoreFileShukatsuDbPath);
			intent.putExtra(TAG_RESTORE_AGEDIARY_DB_NAME, mRestoreFileAgeDb);
			intent.putExtra(TAG_RESTORE_AGEDIARY_DB_PATH, mRestoreFileAgeDbPath);
			intent.putExtra("RESTORE_CUSTOM_DB_NAME", getIntent().getStringExtra("RESTORE_CUSTOM_DB_NAME"));
			intent.putExtra("RESTORE_CUSTOM_DB_PATH", getIntent().getStringExtra("RESTORE_CUSTOM_DB_PATH"));
			startActivity(intent);

			// Finishing removes this screen, so Back from the next screen does not return here.
			finish();
		} else {
			// On a version mismatch the error dialog is shown and this screen stays open with its
			// selections.
			RestoreDbVersionChecker.showDbErrorDialog(this);
		}
	}

	/**
	 * Scans every installed application and returns true at the first whose processName equals the
	 * age diary package string, or false after the whole list; the flag value is passed to the
	 * lookup as it stands.
	 */
	private boolean ageAppInstallCheck() {
		boolean checkResult = false;
		PackageManager packageManager = getPackageManager();
		List<ApplicationInfo> packageList = packageManager.getInstalledApplications(0x00000080);
		for (ApplicationInfo appInfo : packageList) {
			if (TAG_AGEDIARY_PACKAGE.equals(appInfo.processName)) {
				LogWriter.d(TAG, "Install Check" + appInfo.processName);
				checkResult = true;
				return checkResult;
			}
		}
		LogWriter.d(TAG, "Install Check Not Installed");
		return checkResult;
	}

	/**
	 * Returns true at the first installed app matching mShukatsuPackage and false after the whole
	 * list. Each call fetches the installed list afresh, so onCreate may scan it twice.
	 */
	private boolean shukatsuAppInstallCheck() {
		boolean checkResult = false;
		PackageManager packageManager = getPackageManager();
		List<ApplicationInfo> packageList = packageManager.getInstalledApplications(0x00000080);
		for (ApplicationInfo appInfo : packageList) {

			// This uses the same equality test as ageAppInstallCheck, against the Shukatsu
			// package name.
			if (mShukatsuPackage.equals(appInfo.processName)) {
				LogWriter.d(TAG, "Install Check" + appInfo.processName);
				checkResult = true;
				return checkResult;
			}
		}
		LogWriter.d(TAG, "Install Check Not Installed");
		return checkResult;
	}

	/**
	 * Counts the probe as passed whenever startActivity returns without throwing. For example, an
	 * installed app that lacks the target activity makes startActivity throw, which is caught and
	 * turned into false. The launch carries a new-task flag and a text/plain type alongside the
	 * custom action.
	 */
	private boolean shukatsuAppVersionCheck() {
		boolean check_result = false;
		try {
			Intent intent = new Intent();
			intent.setClassName(mShukatsuPackage, mShukatsuBackupClass);
			intent.setAction(mShukatsuCheckAction);
			intent.setType("text/plain");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			check_result = true;
		} catch (Exception e) {
			check_result = false;
		}
		return check_result;
	}

}
