/*
 * Shows a confirmation screen before a backup or restore and, when the user confirms, hands the
 * job to a progress activity. onCreate reads the LAYOUT_CHANGE extra to choose backup or restore
 * mode, copies the extras for that mode into fields, and then builds one of two layouts. The
 * execute listeners read those fields later to build the outgoing intent. The three checked flags
 * pick the target: the in-app progress activity, the AgeDiary package's activity or the Shukatsu
 * package's activity. Each path starts that target and finishes this screen, while cancel only
 * finishes it.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class BackupRestoreAttentionActivity extends Activity {
    private final String TAG = BackupRestoreAttentionActivity.class.getSimpleName();
    private Context mContext;
    /**
     * These key constants name the extras read from the incoming intent in onCreate and also the
     * extras written to the outgoing intent, so one key carries a value from the previous screen
     * on to the progress screen.
     */
    private final String layoutChange = "LAYOUT_CHANGE";
    private final String backupFileName = "BACKUP_FILE_NAME";
    private final String backupElenote = "BACKUP_ELENOTE";
    private final String backupShukatsu = "BACKUP_SHUKATSU";
    private final String TAG_BACKUP_AGEDIARY = "BACKUP_AGEDIARY";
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
    private final String restoreFileInformationDbName = "RESTORE_INFORMATION_DB";
    private final String restoreFileInformationDbPath = "RESTORE_INFORMATION_DB_PATH";
    private final String restoreFileShukatsuDbName = "RESTORE_SHUKATSU_DB";
    private final String restoreFileShukatsuDbPath = "RESTORE_SHUKATSU_DB_PATH";
    private final String TAG_RESTORE_AGEDIARY_DB_NAME = "RESTORE_AGEDIARY_DB";
    private final String TAG_RESTORE_AGEDIARY_DB_PATH = "RESTORE_AGEDIARY_DB_PATH";
    /**
     * These record which app's data the user selected. They start false and stay false when the
     * incoming intent lacks the extra, because the current value is passed as the getBooleanExtra
     * default.
     */
    private boolean mElenoteIsChecked = false;
    private boolean mShukatsuIsChecked = false;
    private boolean mAgeIsChecked = false;
    /**
     * These are evaluated when the instance is constructed, before onCreate. The class name is the
     * package from EleNotePackageUtil with ".contents.BackupRestoreProgressActivity" appended.
     */
    String mShukatsuPackage = EleNotePackageUtil.getShukatsuPackage();
    String mShukatsuBackupClass = EleNotePackageUtil
    .getShukatsuPackage()
            + ".contents.BackupRestoreProgressActivity";
    String mBackupRestoreAction = "jp.co.velbemex.android.elenote.intent.action.BACKUP_RESTORE";
    /**
     * The AgeDiary target uses a fixed package, unlike the Shukatsu target, whose package comes
     * from EleNotePackageUtil. Its class is that package plus ".BackupRestoreProgressActivity".
     */
    private final String TAG_AGEDIARY_PACKAGE = "jp.co.velbemex.android.elenote.calendarview.agediary";
    private final String TAG_AGEDIARY_BACKUP_CLASS = TAG_AGEDIARY_PACKAGE
            + ".BackupRestoreProgressActivity";
    private Button executeButton;
    private Button cancelButton;
    /**
     * バックアップファイル名保存変数
     */
    private String mBackupFileName;
    /**
     * These restore values are set only in the restore branch of onCreate, so in backup mode they
     * stay null.
     */
    private String mRestoreFileName;
    private String mRestoreFilePath;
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
    private String mRestoreFileShukatsuDbName;
    private String mRestoreFileShukatsuDbPath;
    private String mRestoreFileAgeDbName;
    private String mRestoreFileAgeDbPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Intent intent = getIntent();
        /* バックアップ画面からの遷移か判別 */
        if (intent.getBooleanExtra(this.layoutChange, true)) {
            // Only the backup file name and the three flags are read here, and all restore fields
            // stay null.
            mBackupFileName = intent.getStringExtra(this.backupFileName);
            mElenoteIsChecked = intent.getBooleanExtra(this.backupElenote, mElenoteIsChecked);
            mShukatsuIsChecked = intent.getBooleanExtra(this.backupShukatsu, mShukatsuIsChecked);
            mAgeIsChecked = intent.getBooleanExtra(this.TAG_BACKUP_AGEDIARY, mAgeIsChecked);
            LogWriter.d(TAG, "mBackupFileName:" + mBackupFileName);
            makeBackupLayout();
        } else {
            // Each restore name and path is copied into a field so the execute listener can
            // forward it later. getStringExtra returns null for any pair the sender omitted, and
            // that null is forwarded as is.
            mRestoreFileName = intent.getStringExtra(this.restoreFileName);
            mRestoreFilePath = intent.getStringExtra(this.restoreFilePath);
            mRestoreFileCalendarDbName = intent.getStringExtra(this.restoreFileCalendarDbName);
            mRestoreFileCalendarDbPath = intent.getStringExtra(this.restoreFileCalendarDbPath);
            mRestoreFileMainDbName = intent.getStringExtra(this.restoreFileMainDbName);
            mRestoreFileMainDbPath = intent.getStringExtra(this.restoreFileMainDbPath);
            mRestoreFileContentsDbName = intent.getStringExtra(this.restoreFileContentsDbName);
            mRestoreFileContentsDbPath = intent.getStringExtra(this.restoreFileContentsDbPath);
            mRestoreFileTegakimemoDbName = intent.getStringExtra(this.restoreFileTegakimemoDbName);
            mRestoreFileTegakimemoDbPath = intent.getStringExtra(this.restoreFileTegakimemoDbPath);
            mRestoreFileInformationDbName = intent.getStringExtra(this.restoreFileInformationDbName);
            mRestoreFileInformationDbPath = intent.getStringExtra(this.restoreFileInformationDbPath);
            mRestoreFileShukatsuDbName = intent.getStringExtra(this.restoreFileShukatsuDbName);
            mRestoreFileShukatsuDbPath = intent.getStringExtra(this.restoreFileShukatsuDbPath);
            mRestoreFileAgeDbName = intent.getStringExtra(this.TAG_RESTORE_AGEDIARY_DB_NAME);
            mRestoreFileAgeDbPath = intent.getStringExtra(this.TAG_RESTORE_AGEDIARY_DB_PATH);
            mElenoteIsChecked = intent.getBooleanExtra(this.restoreElenote, mElenoteIsChecked);
            mShukatsuIsChecked = intent.getBooleanExtra(this.restoreShukatsu, mShukatsuIsChecked);
            mAgeIsChecked = intent.getBooleanExtra(this.RESTORE_AGE, mAgeIsChecked);

            makeRestoreLayout();
        }
    }

    /**
     * バックアップレイアウト実行
     * 　１．バックアップ実行
     * 　２．バックアップキャンセル
     */
    private void makeBackupLayout() {
        // The title is set and the layout inflated before any findViewById call. Without the
        // layout, findViewById returns null and setOnClickListener throws.
        this.setTitle(R.string.backup_attention_title);
        setContentView(R.layout.bk_backup_attetion);

        /* バックアップ開始ボタン */
        executeButton = (Button) findViewById(R.id.backupExecute);
        executeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LogWriter.d(TAG, "mBackupFileName:" + mBackupFileName);
                /* 別パッケージ遷移判定（普通に遷移と別パッケージへ遷移の場合分け） */
                if (mElenoteIsChecked) {
                    /* エレノート自分を呼び出す場合の処理 */
                    Intent intent = new Intent(BackupRestoreAttentionActivity.this, BackupRestoreProgressActivity.class);
                    // True marks backup mode under the same key that onCreate reads.
                    intent.putExtra(layoutChange, true);
                    intent.putExtra(backupFileName, mBackupFileName);
                    // The other two flags are forwarded with the file name, but the EleNote flag
                    // itself is not sent.
                    intent.putExtra(backupShukatsu, mShukatsuIsChecked);
                    intent.putExtra(TAG_BACKUP_AGEDIARY, mAgeIsChecked);
                    startActivity(intent);
                    // finish() removes the confirmation from the back stack, so pressing Back on
                    // the next screen does not return here.
                    finish();
                } else if (mAgeIsChecked) {
                    /* AgeDiaryを呼び出す場合の処理 */
                    Intent intent = new Intent();
                    // An explicit package and class name routes the intent to the other app's
                    // activity. startActivity throws ActivityNotFoundException if no such
                    // component is installed.
                    intent.setClassName(TAG_AGEDIARY_PACKAGE, TAG_AGEDIARY_BACKUP_CLASS);
                    intent.setAction(EleNotePackageUtil.getBackupRestoreAction(mContext));
                    intent.setType("text/plain");
                    // FLAG_ACTIVITY_NEW_TASK launches the other package's activity as a new task
                    // rather than inside this app's task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // This branch forwards only the Shukatsu flag. The AgeDiary target gets no
                    // AgeDiary flag.
                    intent.putExtra(backupShukatsu, mShukatsuIsChecked);
                    intent.putExtra(layoutChange, true);
                    intent.putExtra(backupFileName, mBackupFileName);
                    startActivity(intent);
                    finish();
                } else {
                    /* 就活を呼び出す場合の処理 */
                    Intent intent = new Intent();
                    intent.setClassName(mShukatsuPackage, mShukatsuBackupClass);
                    intent.setAction(EleNotePackageUtil.getBackupRestoreAction(mContext));
                    intent.setType("text/plain");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The Shukatsu branch forwards the mode and the file name but none of the
                    // flags.
                    intent.putExtra(layoutChange, true);
                    intent.putExtra(backupFileName, mBackupFileName);
                    startActivity(intent);
                    finish();
                }
            }
        });
        /* バックアップキャンセルボタン */
        cancelButton = (Button) findViewById(R.id.backupExecuteCancel);
        // Cancel closes the screen without starting anything, which returns to whatever launched
        // it.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * リストアレイアウト実行
     * 　１．リストア実行
     * 　２．リストアキャンセル
     */
    private void makeRestoreLayout() {
        this.setTitle(R.string.restore_attention_title);
        setContentView(R.layout.bk_restore_attetion);

        /* リストア開始ボタン */
        executeButton = (Button) findViewById(R.id.restoreExecute);
        executeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /* 別パッケージ遷移判定（普通に遷移と別パッケージへ遷移の場合分け） */
                if (mElenoteIsChecked) {
                    /* エレノート自分を呼び出す場合の処理 */
                    Intent intent = new Intent(BackupRestoreAttentionActivity.this, BackupRestoreProgressActivity.class);
                    // False selects restore mode. This in-app branch forwards every database name
                    // and path pair, the Shukatsu and AgeDiary flags, and the custom database
                    // extras.
                    intent.putExtra(layoutChange, false);
                    intent.putExtra(restoreFileName, mRestoreFileName);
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
                    intent.putExtra(TAG_RESTORE_AGEDIARY_DB_NAME, mRestoreFileAgeDbName);
                    intent.putExtra(TAG_RESTORE_AGEDIARY_DB_PATH, mRestoreFileAgeDbPath);
                    // Here the flags go out under the backup keys, not the restore keys they were
                    // read from.
                    intent.putExtra(backupShukatsu, mShukatsuIsChecked);
                    intent.putExtra(TAG_BACKUP_AGEDIARY, mAgeIsChecked);
                    // The custom database name and path are read straight from the incoming intent
                    // at click time rather than from fields. Only this in-app branch forwards
                    // them.
                    intent.putExtra("RESTORE_CUSTOM_DB_NAME",
                            getIntent().getStringExtra("RESTORE_CUSTOM_DB_NAME"));
                    intent.putExtra("RESTORE_CUSTOM_DB_PATH",
                            getIntent().getStringExtra("RESTORE_CUSTOM_DB_PATH"));
                    startActivity(intent);
                    finish();
                } else if (mAgeIsChecked) {
                    /* AgeDiaryを呼び出す場合の処理 */
                    Intent intent = new Intent();
                    intent.setClassName(TAG_AGEDIARY_PACKAGE, TAG_AGEDIARY_BACKUP_CLASS);
                    intent.setAction(EleNotePackageUtil.getBackupRestoreAction(mContext));
                    intent.setType("text/plain");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The external branches forward only the file, information, Shukatsu and
                    // AgeDiary pairs, with no calendar, main, contents or tegakimemo pairs.
                    // mBackupFileName is never set in restore mode, so that extra carries null.
                    intent.putExtra(layoutChange, false);
                    intent.putExtra(backupFileName, mBackupFileName);
                    intent.putExtra(backupShukatsu, mShukatsuIsChecked);
                    intent.putExtra(restoreFileName, mRestoreFileName);
                    intent.putExtra(restoreFilePath, mRestoreFilePath);
                    intent.putExtra(restoreFileInformationDbName, mRestoreFileInformationDbName);
                    intent.putExtra(restoreFileInformationDbPath, mRestoreFileInformationDbPath);
                    intent.putExtra(restoreFileShukatsuDbName, mRestoreFileShukatsuDbName);
                    intent.putExtra(restoreFileShukatsuDbPath, mRestoreFileShukatsuDbPath);
                    intent.putExtra(TAG_RESTORE_AGEDIARY_DB_NAME, mRestoreFileAgeDbName);
                    intent.putExtra(TAG_RESTORE_AGEDIARY_DB_PATH, mRestoreFileAgeDbPath);
                    startActivity(intent);
                    finish();
                } else {
                    /* 就活を呼び出す場合の処理 */
                    Intent intent = new Intent();
                    intent.setClassName(mShukatsuPackage, mShukatsuBackupClass);
                    intent.setAction(EleNotePackageUtil.getBackupRestoreAction(mContext));
                    intent.setType("text/plain");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // This sends the same extras as the AgeDiary branch, addressed to the Shukatsu
                    // package's activity instead.
                    intent.putExtra(layoutChange, false);
                    intent.putExtra(backupFileName, mBackupFileName);
                    intent.putExtra(backupShukatsu, mShukatsuIsChecked);
                    intent.putExtra(restoreFileName, mRestoreFileName);
                    intent.putExtra(restoreFilePath, mRestoreFilePath);
                    intent.putExtra(restoreFileInformationDbName, mRestoreFileInformationDbName);
                    intent.putExtra(restoreFileInformationDbPath, mRestoreFileInformationDbPath);
                    intent.putExtra(restoreFileShukatsuDbName, mRestoreFileShukatsuDbName);
                    intent.putExtra(restoreFileShukatsuDbPath, mRestoreFileShukatsuDbPath);
                    intent.putExtra(TAG_RESTORE_AGEDIARY_DB_NAME, mRestoreFileAgeDbName);
                    intent.putExtra(TAG_RESTORE_AGEDIARY_DB_PATH, mRestoreFileAgeDbPath);
                    startActivity(intent);
                    finish();
                }
            }
        });
        /* リストアキャンセルボタン */
        cancelButton = (Button) findViewById(R.id.restoreExecuteCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

}
