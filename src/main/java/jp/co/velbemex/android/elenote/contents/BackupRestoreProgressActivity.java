/*
 * Runs either a backup or a restore of the app's databases, shared preference XML files and
 * files-directory tree, copying between app storage and a folder under external storage. onCreate
 * reads the mode and the file names from the launching Intent, then builds a
 * BackupPackageConverter around a Handler. When that Handler receives a message it starts
 * BackupTask or RestoreTask, chosen by isBackup. Each task copies files on a background thread
 * through FileChannel transfers and calls the converter as its last step. Its onPostExecute then
 * opens BackupRestoreEndActivity, the Shukatsu activity or the agediary activity, and finishes.
 * While a task runs, its control flag makes dispatchKeyEvent swallow the back key.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.util.BackupPackageConverter;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * Activity that owns both tasks. The fields below are shared by onCreate, the Handler, the two
 * AsyncTask inner classes and the copy helpers, so the order in which those run decides which
 * values they see.
 */
public class BackupRestoreProgressActivity extends Activity {

    /** TAG */
    private final static String TAG = BackupRestoreProgressActivity.class
            .getSimpleName();

    /** バックアップ用パッケージ変換クラス */
    private BackupPackageConverter mBackupPackageConverter;
    /**
     * Set to this activity in onCreate. It is the Context used for getDatabasePath,
     * ApplicationInfo and every Intent, both on the main thread and inside doInBackground.
     */
    private Context mContext;

    /**
     * Intent extra key for the mode. true means backup and false means restore. onPostExecute
     * sends it on to the next screen so that screen knows which mode ran.
     */
    private final String layoutChange = "LAYOUT_CHANGE";
    private final String backupFileName = "BACKUP_FILE_NAME";
    /**
     * Names passed to getDatabasePath. Backup copies are stored as the backup name plus a suffix,
     * for example set1_calendar and set1_main_database.
     */
    private final String mCalendarDb = "calendar";
    private final String mMainDb = "main_database";
    private final String mContentsDb = "contents";
    private final String mTegakimemoDb = "tegakimemo";
    // DBファイル名
    private final String CUSTOM_DB = "custom.db";
    /**
     * Extra key for the Shukatsu selection flag. It is used both when reading the incoming intent
     * and when forwarding, in backup mode and in restore mode.
     */
    private final String backupShukatsu = "BACKUP_SHUKATSU";

    /**
     * mBackupFilePath is rewritten by every backupDbToSd call to the external storage path plus
     * backupSdCardPath plus the backup name. backupPreferences, backupAppDataFile and the paths
     * handed to the converter all read it, so a backupDbToSd call has to run before any of them.
     */
    private String mBackupFileName = null;
    private String mBackupFilePath = null;
    /**
     * The backup* names are the on-device file names built from the runtime package name. The
     * restore* counterparts use the class package, and they appear only as the suffix of file
     * names inside the backup folder.
     */
    private String backupPrivatePreferenceFile;
    private String backupPublicPreferenceFile;
    private String backupCustomPreferenceFile;

    // 復元
    private final String restoreShukatsu = "RESTORE_SHUKATSU";
    /**
     * Restore extra keys come in pairs. RestoreTask restores a DB only when its name extra is
     * non-empty, and it copies that DB from the matching path extra.
     */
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

    // 年齢日記用
    private final String TAG_RESTORE_AGEDIARY_DB_NAME = "RESTORE_AGEDIARY_DB";
    private final String TAG_RESTORE_AGEDIARY_DB_PATH = "RESTORE_AGEDIARY_DB_PATH";

    /**
     * restoreCancel reads entries 0 to 3 of this list as the copies to write back into the
     * calendar, main, contents and tegakimemo databases.
     */
    private final List<String> mRestoreCancelFilePath = null;

    /**
     * Backup root, relative to the external storage directory. Each backup gets its own subfolder
     * named after the backup name, for example <external>/VELBEMEX/BACKUP/set1.
     */
    private final String backupSdCardPath = "/VELBEMEX/BACKUP/";
    private final String backupPreferencesDir = "/data/data/";
    /**
     * Appended to ApplicationInfo.dataDir to locate the SharedPreferences XML files, both as a
     * backup source and as a restore target.
     */
    private final String sharedPreferencesDir = "/shared_prefs/";
    private String mRestoreFileName;
    private String mRestoreFilePath;
    private String mRestoreFileCalendarDbName = null;
    private String mRestoreFileCalendarDbPath = null;
    private String mRestoreFileMainDbName = null;
    private String mRestoreFileMainDbPath = null;
    private String mRestoreFileContentsDbName = null;
    private String mRestoreFileContentsDbPath = null;
    private String mRestoreFileTegakimemoDbName = null;
    private String mRestoreFileTegakimemoDbPath = null;
    private String restorePrivatePreferenceFile;
    private String restorePublicPreferenceFile;
    private String restoreCustomPreferenceFile;

    /**
     * Created fresh by the Handler on each message, because an AsyncTask instance can be executed
     * only once.
     */
    private BackupTask mBackupTask = null;
    private RestoreTask mRestoreTask = null;
    // バックアップ時のボタン制御
    private boolean mBackupTaskControl = false;
    // 復元時のボタン制御
    private boolean mRestoreTaskControl = false;

    /**
     * Read by both onPostExecute methods to choose the next screen. When both flags are false the
     * flow ends at BackupRestoreEndActivity. When mAgeIsChecked is true the agediary activity is
     * opened whatever the Shukatsu flag is.
     */
    private boolean mShukatsuIsChecked = false;
    private boolean mAgeIsChecked = false;
    private String mRestoreFileCustomDbName;
    private String mRestoreFileCustomDbPath;
    private String mRestoreFileAgeDbName;
    private String mRestoreFileAgeDbPath;
    private String mRestoreFileInformationDbName;
    private String mRestoreFileInformationDbPath;
    private String mRestoreFileShukatsuDbName;
    private String mRestoreFileShukatsuDbPath;

    /**
     * Component of the chained Shukatsu step. These finals are assigned in the instance
     * initializer below, which runs during construction, before onCreate.
     */
    private final String mShukatsuPackage;
    private final String mShukatsuBackupClass;

    private final String mBackupRestoreAction;
    {
        mShukatsuPackage = EleNotePackageUtil.getShukatsuPackage();
        mShukatsuBackupClass = "jp.co.velbemex.android.shukatsu.contents.BackupRestoreProgressActivity";
        mBackupRestoreAction = "jp.co.velbemex.android.elenote.intent.action.BACKUP_RESTORE";
    }

    // 年齢日記用
    private final String TAG_AGEDIARY_PACKAGE = "jp.co.velbemex.android.elenote.calendarview.agediary";
    /**
     * The agediary step is launched by explicit package and class name through setClassName, not
     * through intent resolution.
     */
    private final String TAG_AGEDIARY_BACKUP_CLASS = "jp.co.velbemex.android.elenote.calendarview.agediary.BackupRestoreProgressActivity";
    private final String TAG_BACKUP_AGEDIARY = "BACKUP_AGEDIARY";

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity,
     * which is the main thread. handleMessage therefore cannot run until onCreate has returned,
     * and isBackup has its final value by the time any message arrives. The message content is
     * ignored.
     */
    private Handler mConverterSetupCompleteHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Every message creates and executes a new task, so each message the converter sends
            // starts one more run.
            if(isBackup){
                // バックアップのタスクを実行する
                mBackupTask = new BackupTask();
                mBackupTask.execute(mContext);
            } else {
                // リストアのタスクを実行する
                mRestoreTask = new RestoreTask();
                mRestoreTask.execute(mContext);
            }

        }
    };

    /**
     * Assigned in onCreate from the layoutChange extra. It is read only by the Handler, to choose
     * which task to start.
     */
    private boolean isBackup = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        // The converter gets the Handler here, before the mode is known. That order is fine
        // because the Handler reads isBackup only when a message is handled, which is after
        // onCreate.
        mBackupPackageConverter = new BackupPackageConverter(mContext, mConverterSetupCompleteHandler);

        // プログレスバー非同期処理
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // 結果画面のレイアウトを設定する
        setContentView(R.layout.bk_backup_restore_progress);

        Intent intent = getIntent();

        // Example: with runtime package P and class package C, the device file is P.preference.xml
        // and the backup stores it as set1_C.preference.xml. When P and C are equal, the two names
        // match.
        backupPrivatePreferenceFile = EleNotePackageUtil.getPackageName(mContext) + ".preference.xml";
        restorePrivatePreferenceFile = EleNotePackageUtil.getClassPackage() + ".preference.xml";
        backupPublicPreferenceFile = EleNotePackageUtil.getPackageName(mContext) + "_preferences.xml";
        restorePublicPreferenceFile = EleNotePackageUtil.getClassPackage() + "_preferences.xml";
        backupCustomPreferenceFile = EleNotePackageUtil.getPackageName(mContext) + ".calendarview.custom.xml";
        restoreCustomPreferenceFile = EleNotePackageUtil.getClassPackage() + ".calendarview.custom.xml";

        // layoutChange defaults to true, so an intent without that extra runs a backup.
        if (intent.getBooleanExtra(layoutChange, true)) {
            // バックアップ処理
            isBackup = true;

            // バックアップファイル名を取得する
            mBackupFileName = intent.getStringExtra(backupFileName);
            // In backup mode only the backup name and the two chain flags are read. All restore
            // fields stay null.
            LogWriter.d(TAG, "mBackupFileName:" + mBackupFileName);

            // 就職支援の選択フラグ
            mShukatsuIsChecked = intent.getBooleanExtra(backupShukatsu, mShukatsuIsChecked);
            // 年齢日記の選択フラグ
            mAgeIsChecked = intent.getBooleanExtra(TAG_BACKUP_AGEDIARY, mAgeIsChecked);
        } else {
            // リストア処理
            isBackup = false;
            // リストアファイル名を取得する
            mRestoreFileName = intent.getStringExtra(restoreFileName);
            // In restore mode mBackupFileName is never set here. The Shukatsu and agediary
            // name/path pairs are not restored by this activity; onPostExecute only forwards them.
            LogWriter.d(TAG, "mRestoreFileName:" + mRestoreFileName);

            // リストアファイルパスを取得する
            mRestoreFilePath = intent.getStringExtra(restoreFilePath);
            // リストアファイルパス(カレンダーDB)を取得する
            mRestoreFileCalendarDbName = intent.getStringExtra(restoreFileCalendarDbName);
            // リストアファイルパス(カレンダーDB)を取得する
            mRestoreFileCalendarDbPath = intent.getStringExtra(restoreFileCalendarDbPath);
            // リストアファイルパス(メインDB)を取得する
            mRestoreFileMainDbName = intent.getStringExtra(restoreFileMainDbName);
            // リストアファイルパス(メインDB)を取得する
            mRestoreFileMainDbPath = intent.getStringExtra(restoreFileMainDbPath);
            // リストアファイルパス(コンテンツDB)を取得する
            mRestoreFileContentsDbName = intent.getStringExtra(restoreFileContentsDbName);
            // リストアファイルパス(コンテンツDB)を取得する
            mRestoreFileContentsDbPath = intent.getStringExtra(restoreFileContentsDbPath);
            // リストアファイルパス(手書きメモDB)を取得する
            mRestoreFileTegakimemoDbName = intent.getStringExtra(restoreFileTegakimemoDbName);
            // リストアファイルパス(手書きメモDB)を取得する
            mRestoreFileTegakimemoDbPath = intent.getStringExtra(restoreFileTegakimemoDbPath);
            // リストアファイルパス(情報DB)を取得する
            mRestoreFileInformationDbName = intent.getStringExtra(restoreFileInformationDbName);
            // リストアファイルパス(情報DB)を取得する
            mRestoreFileInformationDbPath = intent.getStringExtra(restoreFileInformationDbPath);
            // リストアファイルパス(就活DB)を取得する
            mRestoreFileShukatsuDbName = intent.getStringExtra(restoreFileShukatsuDbName);
            // リストアファイルパス(就活DB)を取得する
            mRestoreFileShukatsuDbPath = intent.getStringExtra(restoreFileShukatsuDbPath);
            // 就職支援の選択フラグ
            mShukatsuIsChecked = intent.getBooleanExtra(backupShukatsu, mShukatsuIsChecked);
            // 年齢日記の選択フラグ
            mAgeIsChecked = intent.getBooleanExtra(TAG_BACKUP_AGEDIARY, mAgeIsChecked);
            // リストアファイルパス(年齢日記DB)を取得する
            mRestoreFileAgeDbName = intent.getStringExtra(TAG_RESTORE_AGEDIARY_DB_NAME);
            // リストアファイルパス(年齢日記DB)を取得する
            mRestoreFileAgeDbPath = intent.getStringExtra(TAG_RESTORE_AGEDIARY_DB_PATH);

            // 年齢日記の選択フラグ
            mAgeIsChecked = intent.getBooleanExtra(TAG_BACKUP_AGEDIARY, mAgeIsChecked);
            // リストアファイルパス(カスタムDB)を取得する
            mRestoreFileCustomDbName = intent.getStringExtra("RESTORE_CUSTOM_DB_NAME");
            // リストアファイルパス(カスタムDB)を取得する
            mRestoreFileCustomDbPath = intent.getStringExtra("RESTORE_CUSTOM_DB_PATH");
        }

    }

    /**
     * バックアップタスク
     */
    private class BackupTask extends AsyncTask<Context, Integer, Void> {
        /**
         * 処理開始前の処理
         */
        protected void onPreExecute() {

            // プログレスバーの表示
            setProgressBarVisibility(true);
            // Set before doInBackground starts, which checks it. It also makes dispatchKeyEvent
            // swallow the back key until onPostExecute clears it.
            mBackupTaskControl = true;
            LogWriter.d(TAG, "mBackupTaskControl" + mBackupTaskControl);
        }

        /**
         * 処理開始(バックグラウンドで処理するもの)
         */
        protected Void doInBackground(Context... params) {
            try {
                // The backup name must resolve to a folder strictly inside the backup root. If it
                // does not, nothing is copied, but onPostExecute still runs and navigates as
                // usual.
                if (mBackupTaskControl && isInsideBackupFolder(mBackupFileName)) {
                    // These stay null when the matching DB was not copied, and convertToGeneralDb
                    // then receives null for them.
                    String calendarDbPath = null;
                    String infomationDbPath = null;

                    // カレンダーＤＢをバックアップ
                    if (backupDbToSd(mContext, mCalendarDb, mBackupFileName
                            + "_calendar", mBackupFileName, backupSdCardPath)) {
                        LogWriter.d(TAG, "mCalendarDb backup");
                        // Example: with mBackupFilePath <external>/VELBEMEX/BACKUP/set1 and the
                        // name set1, the result is <external>/VELBEMEX/BACKUP/set1/set1_calendar.
                        calendarDbPath = mBackupFilePath + "/" + mBackupFileName
                                + "_calendar";
                    }

                    // 情報・ＳＮＳＤＢをバックアップ
                    if (backupDbToSd(mContext, mMainDb, mBackupFileName
                            + "_main_database", mBackupFileName, backupSdCardPath)) {
                        LogWriter.d(TAG, "mMainDb backup");
                        infomationDbPath = mBackupFilePath + "/" + mBackupFileName
                                + "_main_database";
                    }

                    // コンテンツＤＢをバックアップ
                    if (backupDbToSd(mContext, mContentsDb, mBackupFileName
                            + "_contents", mBackupFileName, backupSdCardPath)) {
                        LogWriter.d(TAG, "mContentsDb backup");
                    }

                    // 手書きメモＤＢをバックアップ
                    if (backupDbToSd(mContext, mTegakimemoDb, mBackupFileName
                            + "_tegakimemo", mBackupFileName, backupSdCardPath)) {
                        LogWriter.d(TAG, "mTegakimemoDb backup");
                    }

                    // カスタムＤＢのバックアップ
                    if (backupDbToSd(mContext, CUSTOM_DB, mBackupFileName
                            + "_" + CUSTOM_DB, mBackupFileName, backupSdCardPath)) {
                        LogWriter.d(TAG, "customDb backup");
                    }


                    // プリファレンスファイルのバックアップ
                    backupPreferences(mContext, backupPrivatePreferenceFile,
                            mBackupFileName + "_" + restorePrivatePreferenceFile);

                    backupPreferences(mContext, backupPublicPreferenceFile,
                            mBackupFileName + "_" + restorePublicPreferenceFile);

                    backupPreferences(mContext, backupCustomPreferenceFile,
                            mBackupFileName + "_" + restoreCustomPreferenceFile);

                    // AppFolder
                    File appFolder = BackupRestoreProgressActivity.this.getFilesDir();
                    backupAppDataFile(appFolder, "/AppFolder/");

                    // 汎用DBへの変換
                    mBackupPackageConverter.convertToGeneralDb(calendarDbPath, infomationDbPath);
                }
            } catch (Exception e) {
                // An exception skips all remaining steps. It is only logged, so onPostExecute
                // still runs and navigates as if the backup had finished.
                LogWriter.d(TAG, "Exception:" + e);
            }
            return null;
        }

        /**
         * 処理終了後の処理
         */
        protected void onPostExecute(Void result) {

            // Routing by the two chain flags: neither set goes to the result screen, only Shukatsu
            // goes to the Shukatsu activity, and any case with mAgeIsChecked goes to agediary.
            if (mShukatsuIsChecked == false && mAgeIsChecked == false) {
                // 結果画面のレイアウトへ遷移する
                Intent intent = new Intent(BackupRestoreProgressActivity.this,
                        BackupRestoreEndActivity.class);
                // true tells BackupRestoreEndActivity that the run was a backup. The backup name
                // is passed along for that screen.
                intent.putExtra(layoutChange, true);

                // ファイル名の取得
                intent.putExtra(backupFileName, mBackupFileName);
                // 就職支援の処理後へ処理したActivityを変更
                BackupRestoreProgressActivity.this.startActivity(intent);

                // Cleared before finish so that the back key is no longer swallowed.
                mBackupTaskControl = false;
                LogWriter.d(TAG, "mBackupTaskControl" + mBackupTaskControl);

                // このActivityを終了する
                BackupRestoreProgressActivity.this.finish();
            } else if (mAgeIsChecked == false && mShukatsuIsChecked == true) {

                // 通常バックアップから就職支援バックアップへ遷移する
                Intent intent = new Intent();
                // Explicit component plus the action from EleNotePackageUtil and the text/plain
                // type. NEW_TASK is set because the target lives in another package.
                intent.setClassName(mShukatsuPackage, mShukatsuBackupClass);
                intent.setAction(EleNotePackageUtil.getBackupRestoreAction(mContext));
                intent.setType("text/plain");
                // Activityインスタンスが存在しないときは新規インスタンスを作る。
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(layoutChange, true);
                // ファイル名の取得
                intent.putExtra(backupFileName, mBackupFileName);
                // 就職支援の処理後へ処理したActivityを変更
                BackupRestoreProgressActivity.this.startActivity(intent);

                mBackupTaskControl = false;
                LogWriter.d(TAG, "mBackupTaskControl" + mBackupTaskControl);

                // このActivityを終了する
                BackupRestoreProgressActivity.this.finish();
            } else {
                // 通常バックアップから年齢日記バックアップへ遷移する
                Intent intent = new Intent();
                // This branch is reached whenever mAgeIsChecked is true. It forwards the Shukatsu
                // flag so that the agediary step can decide whether to continue to Shukatsu.
                intent.setClassName(TAG_AGEDIARY_PACKAGE, TAG_AGEDIARY_BACKUP_CLASS);
                intent.setAction(EleNotePackageUtil.getBackupRestoreAction(mContext));
                intent.setType("text/plain");
                // Activityインスタンスが存在しないときは新規インスタンスを作る。
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(layoutChange, true);
                // ファイル名の取得
                intent.putExtra(backupFileName, mBackupFileName);
                // 就職支援の選択フラグ
                intent.putExtra(backupShukatsu, mShukatsuIsChecked);
                // 就職支援の処理後へ処理したActivityを変更
                BackupRestoreProgressActivity.this.startActivity(intent);

                mBackupTaskControl = false;
                LogWriter.d(TAG, "mBackupTaskControl" + mBackupTaskControl);

                // このActivityを終了する
                BackupRestoreProgressActivity.this.finish();
            }

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            LogWriter.d(TAG, "onCancelled:backup Cancel");
        }

    }

    /**
     * バックアップのアプリデータフォルダを内部領域へ復元するメソッド.
     *
     * @param dataFolder 復元元のフォルダ
     * @param parentFolderName 内部領域での親フォルダ名
     * @return 常にnull
     */
    private Exception restoreAppDataFile(File dataFolder, String parentFolderName) {
        // Recursive mirror of backupAppDataFile. Files under dataFolder are written to the same
        // relative path under getFilesDir(). Nested calls receive the longer prefix, and the
        // results of transferFile are not checked.
        Exception retException = null;

        // リストアファイルのパス
        File[] dataSubFolders = dataFolder.listFiles();

        // listFiles returns null when the folder does not exist or is not a directory. In that
        // case nothing is restored and the method returns null.
        if (dataSubFolders != null) {
            for (int i = 0; i < dataSubFolders.length; i++) {
                if (dataSubFolders[i].isDirectory()) {
                    // Extends the relative prefix one level per folder. For example, "" becomes
                    // "img/" for a subfolder named img.
                    restoreAppDataFile(dataSubFolders[i],
                            parentFolderName + dataSubFolders[i].getName() + "/");
                } else {
                    // mkdirs runs for each file, and its result is ignored. When the folders
                    // already exist it simply returns false.
                    File parentFolder = new File(getFilesDir() + "/" + parentFolderName);
                    parentFolder.mkdirs();

                    // Example: <restore path>/AppFolder/img/a.png with the prefix "img/" is copied
                    // to getFilesDir()/img/a.png.
                    transferFile(dataSubFolders[i].getPath(),
                            getFilesDir() + "/" + parentFolderName +
                                    dataSubFolders[i].getName());
                }
            }
        }

        return retException;
    }

    /**
     * アプリデータフォルダをバックアップ先へコピーするメソッド.
     *
     * @param dataFolder コピー元のフォルダ
     * @param parentFolderName バックアップ先での親フォルダ名
     * @return 常にnull
     */
    private Exception backupAppDataFile(File dataFolder, String parentFolderName) {
        Exception retException = null;

        // バックアップ元ファイルのパス
        File[] dataSubFolders = dataFolder.listFiles();

        if (dataSubFolders != null) {
            for (int i = 0; i < dataSubFolders.length; i++) {
                if (dataSubFolders[i].isDirectory()) {
                    backupAppDataFile(dataSubFolders[i],
                            parentFolderName + dataSubFolders[i].getName() + "/");
                } else {
                    // parentFolderName always starts with "/AppFolder/", so the target is, for
                    // example, <backup folder>/AppFolder/img/ for the files of the img subfolder.
                    File parentFolder = new File(mBackupFilePath + parentFolderName);
                    if (!parentFolder.exists()) {
                        parentFolder.mkdirs();
                    }

                    // Example: getFilesDir()/img/a.png is copied to <backup
                    // folder>/AppFolder/img/a.png. Copy failures are not reported to the caller.
                    transferFile(
                            dataSubFolders[i].getPath(),
                            mBackupFilePath + parentFolderName +
                                    dataSubFolders[i].getName());
                }
            }
        }

        return retException;
    }

    /**
     * ファイルをコピーするメソッド.
     *
     * @param src コピー元のファイルパス
     * @param target コピー先のファイルパス
     * @return 発生した例外、成功ならnull
     */
    private Exception transferFile(String src, String target) {

        // Returns the caught exception, or null on success. The callers shown discard this value.
        Exception retException = null;

        FileChannel channelFrom = null;
        FileChannel channelTo = null;

        // コピー元のファイル
        File fSrc = new File(src);

        // コピー先のファイル
        File fDst = new File(target);

        LogWriter.d(TAG, "transferFile src=" + src + " target=" + target);

        try {
            // Closing a FileChannel also closes the stream it came from, so the finally block
            // releases both streams.
            channelFrom = new FileInputStream(src).getChannel();
            channelTo = new FileOutputStream(fDst).getChannel();
            // Copies from position 0 for the source's size at the time of the call. The
            // FileOutputStream opened above truncates any existing target first.
            channelFrom.transferTo(0,channelFrom.size(),channelTo);
        } catch (FileNotFoundException e) {
            retException = e;
            e.printStackTrace();
        } catch (IOException e) {
            retException = e;
            e.printStackTrace();
        } finally {
            if (channelFrom != null) {
                try {
                    channelFrom.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (channelTo != null) {
                try {
                    channelTo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return retException;
    }

    /**
     * チャネルを閉じる
     */
    private void closeChannel(FileChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                LogWriter.d(TAG, "Exception:" + e);
            }
        }
    }

    /**
     * バックアップ名がバックアップフォルダ配下を指すかを判定する
     */
    private boolean isInsideBackupFolder(String name) {
        // Both sides are canonicalized, which resolves ".." and symbolic links, before comparing
        // path prefixes. Any IOException during that step yields false, which skips the backup.
        try {
            File base = new File(Environment.getExternalStorageDirectory().getPath()
                    + backupSdCardPath).getCanonicalFile();
            // String.valueOf turns a null name into the text "null", so null is checked as a
            // folder literally named null.
            File dir = new File(base, String.valueOf(name)).getCanonicalFile();
            // The trailing separator is required so that the root itself does not count. A sibling
            // such as BACKUPX does not pass the prefix test either. For example, set1 passes,
            // while ../other resolves outside the root and fails.
            return dir.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            LogWriter.d(TAG, "Exception:" + e);
            return false;
        }
    }

    /**
     * ＤＢをＳＤカードにバックアップする
     */
    private boolean backupDbToSd(Context context, String dbName,
            String backupFileName, String timeStamp, String backupSdCardPath) {
        // Returns true only when an existing DB file was copied. A missing DB, a folder that
        // cannot be created or any exception gives false.
        boolean ret = false;

        try {
            // Side effect shared by the other backup helpers. The folder is recomputed on every
            // call from the same inputs, so consecutive calls agree.
            mBackupFilePath = Environment.getExternalStorageDirectory().getPath() + backupSdCardPath + timeStamp;
            LogWriter.d(TAG, "mBackupFilePath" + mBackupFilePath);

            File filePathToSaved = new File(mBackupFilePath);

            if (!filePathToSaved.exists()) {
                // When the folder cannot be created, the method returns false before touching the
                // DB.
                if (!filePathToSaved.mkdirs()) {
                    return ret;
                }
            }

            // The DB is resolved through getDatabasePath, so dbName is a database name, not a
            // path.
            String fileDb = context.getDatabasePath(dbName).getPath();
            String fileSd = mBackupFilePath + "/" + backupFileName;

            LogWriter.d(TAG, "Backup File:" + fileSd);

            FileChannel channelTo = null;
            FileChannel channelFrom = null;

            File lNullDbFile = new File(fileDb);
            LogWriter.d(TAG,"lNullDbFile:" + lNullDbFile);

            // When the DB file is missing, an empty file is created under the backup name for the
            // four listed names only. The method still returns false, so the caller leaves the
            // converter path null.
            if (!lNullDbFile.exists()) {
                File tmpFile;
                LogWriter.d(TAG,"Tmp File:" + fileSd);
                if (mCalendarDb.equals(dbName)) {
                    tmpFile = new File(fileSd);
                    tmpFile.createNewFile();
                    LogWriter.d(TAG,"mCalendarDb File:" + dbName);
                } else if (mMainDb.equals(dbName)) {
                    tmpFile = new File(fileSd);
                    tmpFile.createNewFile();
                    LogWriter.d(TAG,"mMainDb File:" + dbName);
                } else if (mContentsDb.equals(dbName)) {
                    tmpFile = new File(fileSd);
                    tmpFile.createNewFile();
                    LogWriter.d(TAG,"mContentsDb File:" + dbName);
                } else if (mTegakimemoDb.equals(dbName)) {
                    tmpFile = new File(fileSd);
                    tmpFile.createNewFile();
                    LogWriter.d(TAG,"mTegakimemoDb File:" + dbName);
                }
                // The empty placeholder is not handed to the converter, so no path is set for it.
                return ret;
            } else {
                try {
                    // Overwrites any existing file at fileSd. Both channels are closed whether or
                    // not transferTo throws.
                    channelFrom = new FileInputStream(fileDb).getChannel();
                    channelTo = new FileOutputStream(fileSd).getChannel();

                    channelFrom.transferTo(0, channelFrom.size(), channelTo);
                } finally {
                    closeChannel(channelFrom);
                    closeChannel(channelTo);
                }
            }

            LogWriter.d(TAG, "from fileDb=" + fileDb + " To fileSd=" + fileSd);
            // Reached only after the copy completes without an exception.
            ret = true;
        } catch (Exception e) {
            LogWriter.d(TAG, "Exception:" + e);
            ret = false;
        }

        return ret;
    }


    /**
     * Copies one SharedPreferences XML from dataDir/shared_prefs to the backup folder. Returns
     * true only when the source exists and is copied.
     */
    private boolean backupPreferences(Context context, String preferenceName,
            String backupFileName) {
        boolean ret = false;

        // Source path, for example <dataDir>/shared_prefs/P.preference.xml. The target sits inside
        // mBackupFilePath, which a backupDbToSd call must already have set.
        String filePreferences = context.getApplicationInfo().dataDir
                + sharedPreferencesDir
                + preferenceName;
        String sdPreferences = mBackupFilePath + "/" + backupFileName;

        FileChannel channelTo = null;
        FileChannel channelFrom = null;
        try {

            File lNullDbFile = new File(filePreferences);
            LogWriter.d(TAG,"lNullDbFile:" + lNullDbFile);

            // A missing private or public preference file still leaves an empty file at the
            // target. The custom preference name gets no placeholder.
            if (!lNullDbFile.exists()) {
                File tmpFile;
                LogWriter.d(TAG,"Tmp File:" + mBackupFilePath);
                if (backupPrivatePreferenceFile.equals(preferenceName)) {
                    tmpFile = new File(sdPreferences);
                    tmpFile.createNewFile();
                    LogWriter.d(TAG,"backupPreferencesFileDef:" + preferenceName);
                } else  if (backupPublicPreferenceFile.equals(preferenceName)) {
                    tmpFile = new File(sdPreferences);
                    tmpFile.createNewFile();
                    LogWriter.d(TAG,"backupPreferencesFile:" + preferenceName);
                }
            } else {
                channelFrom = new FileInputStream(filePreferences).getChannel();
                channelTo = new FileOutputStream(sdPreferences).getChannel();
            }

            // When the source is missing, no channel was opened and this call throws. The catch
            // block then returns false, with the placeholder already written.
            channelFrom.transferTo(0, channelFrom.size(), channelTo);

            // Closed here on success and again in finally. A second close on a closed FileChannel
            // returns immediately.
            channelFrom.close();
            channelTo.close();

            LogWriter.d(TAG, "from fileDb=" + filePreferences + " To fileSd=" + sdPreferences);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        } finally {
            closeChannel(channelFrom);
            closeChannel(channelTo);
        }

        return ret;
    }

    /**
     * SDカードにあるDBファイルを復元するメソッド.
     *
     * @param context {@link Context}オブジェクト
     * @param dbName 復元先のDB名
     * @return 成功ならtrue,失敗ならfalse
     */
    private boolean restoreDbFromSd(Context context, String dbName, String restoreDbFileName, String restoreDbFileParth) {

        // Overwrites the database file named dbName with the file at restoreDbFileParth. Returns
        // true when the copy completes and false on any exception, including a missing source.
        boolean ret = false;
        try {
            LogWriter.d(TAG, "restoreDbFromSd");
            // Opening the FileOutputStream truncates the existing DB before the copy. A failed
            // read can therefore leave the DB empty or partly written.
            String fileDb = context.getDatabasePath(dbName).getPath();
            // The source is taken from the path argument only. restoreDbFileName plays no part in
            // locating it.
            String fileSd = restoreDbFileParth;

            LogWriter.d(TAG, "Restore File:" + fileSd);

            FileChannel channelTo = null;
            FileChannel channelFrom = null;

            try {
                channelFrom = new FileInputStream(fileSd).getChannel();
                channelTo = new FileOutputStream(fileDb).getChannel();

                channelFrom.transferTo(0, channelFrom.size(), channelTo);
            } finally {
                closeChannel(channelFrom);
                closeChannel(channelTo);
            }

            LogWriter.d(TAG, "To fileDb=" + fileDb + " from fileSd=" + fileSd);
            ret = true;
        } catch (Exception e) {
            LogWriter.d(TAG, "Exception:" + e);
            ret = false;
        }
        return ret;
    }

    /**
     * DBファイルを削除するメソッド.
     *
     * @param context {@link Context}オブジェクト
     * @param dbName 削除するDB名
     * @return 成功ならtrue,失敗ならfalse
     */
    private boolean deleteDb(Context context, String dbName) {

        boolean ret = false;
        try {
            // The path is resolved through getDatabasePath. The boolean returned by File.delete is
            // not examined.
            String fileDb = context.getDatabasePath(dbName).getPath();

            File deleteFilePath = new File(fileDb);
            deleteFilePath.delete();
            ret = true;
        } catch (Exception e) {
            LogWriter.d(TAG, "Exception:" + e);
            ret = false;
        }
        return ret;
    }

    /**
     * Copies a preference XML from the restore folder back into shared_prefs. Returns false
     * without touching the device file when no source is found.
     */
    private boolean restorePreferencesFromSd(Context context,
            String preferenceName, String restoreDbFileName) {
        boolean ret = false;

        String filePreferences = context.getApplicationInfo().dataDir
                + sharedPreferencesDir
                + preferenceName;
        // The file is looked up by the restore name plus the class-package file name, mirroring
        // the names written by backupPreferences.
        String sdPreferences = mRestoreFilePath + "/" + restoreDbFileName;

        File sdFile = new File(sdPreferences);

        // Falls back to the name built from the master package, for backups whose file names carry
        // that package instead.
        if (!sdFile.exists()) {
            String masterPackage  = EleNotePackageUtil.getMasterPackage();
            String privatePackage = EleNotePackageUtil.getClassPackage();

            // String.replace changes every occurrence of the class package in the whole path,
            // folders included. For example, set1_C.preference.xml becomes set1_M.preference.xml.
            sdPreferences = sdPreferences.replace(privatePackage, masterPackage);
            sdFile = new File(sdPreferences);

            if (!sdFile.exists()) {
                return ret;
            }
        }

        try {
            FileChannel channelFrom = null;
            FileChannel channelTo = null;

            try {
                channelFrom = new FileInputStream(sdPreferences).getChannel();
                // Writing through FileOutputStream replaces the whole device preference file.
                channelTo = new FileOutputStream(filePreferences).getChannel();

                channelFrom.transferTo(0, channelFrom.size(), channelTo);
            } finally {
                closeChannel(channelFrom);
                closeChannel(channelTo);
            }

            LogWriter.d(TAG, "from fileSd=" + sdPreferences
                    + " To fileDb=" + filePreferences);

            ret = true;
        } catch (Exception e) {
            LogWriter.d(TAG, "Exception:" + e);
            ret = false;
        }

        return ret;
    }

    /**
     * Restore counterpart of BackupTask. It is driven by the restore fields read in onCreate and
     * uses the same start, copy, convert and navigate sequence.
     */
    private class RestoreTask extends AsyncTask<Context, Integer, Void> {
        /**
         * 処理開始前の処理
         */
        protected void onPreExecute() {
            // プログレスバーの表示
            setProgressBarVisibility(true);

            // Set before doInBackground and cleared in the first branch of onPostExecute. While it
            // is true, dispatchKeyEvent swallows the back key.
            mRestoreTaskControl = true;
            LogWriter.d(TAG, "mRestoreTaskControl" + mRestoreTaskControl);
        }

        /**
         * 処理開始(バックグラウンドで処理するもの)
         */
        protected Void doInBackground(Context... params) {
            try {
                if (mRestoreTaskControl) {

                    // A null or empty name skips that DB and leaves the current one untouched. A
                    // non-empty name copies from the matching path extra, and the result is
                    // ignored.
                    if (!TextUtils.isEmpty(mRestoreFileCalendarDbName)) {
                        // カレンダーをリストア
                        restoreDbFromSd(mContext, mCalendarDb, mRestoreFileCalendarDbName, mRestoreFileCalendarDbPath);
                    }

                    if (!TextUtils.isEmpty(mRestoreFileMainDbName)) {
                        // 情報・ＳＮＳＤＢをリストア
                        restoreDbFromSd(mContext, mMainDb, mRestoreFileMainDbName, mRestoreFileMainDbPath);
                    }

                    if (!TextUtils.isEmpty(mRestoreFileContentsDbName)) {
                        // コンテンツＤＢをリストア
                        restoreDbFromSd(mContext, mContentsDb, mRestoreFileContentsDbName, mRestoreFileContentsDbPath);
                    }

                    if (!TextUtils.isEmpty(mRestoreFileTegakimemoDbName)) {
                        // 手書きメモＤＢをリストア
                        restoreDbFromSd(mContext, mTegakimemoDb, mRestoreFileTegakimemoDbName, mRestoreFileTegakimemoDbPath);
                    }

                    if (!TextUtils.isEmpty(mRestoreFileCustomDbName)) {
                        // カスタムＤＢをリストア
                        restoreDbFromSd(mContext, CUSTOM_DB, mRestoreFileCustomDbName, mRestoreFileCustomDbPath);
                    }

                    // プリファレンスファイルのリストア
                    restorePreferencesFromSd(mContext,
                            backupPrivatePreferenceFile, mRestoreFileName
                            + "_" + restorePrivatePreferenceFile);

                    restorePreferencesFromSd(mContext,
                            backupPublicPreferenceFile, mRestoreFileName
                            + "_" + restorePublicPreferenceFile);

                    restorePreferencesFromSd(mContext,
                            backupCustomPreferenceFile, mRestoreFileName
                            + "_" + restoreCustomPreferenceFile);

                    // AppFolder
                    File appFolder = new File(mRestoreFilePath + "/" + "AppFolder");
                    restoreAppDataFile(appFolder, "");

                    // プライベートDBへの変換
                    mBackupPackageConverter.convertToPrivateDb();
                }
            } catch (Exception e) {
                LogWriter.d(TAG, "Exception:" + e);
            }

            return null;
        }

        /**
         * 処理終了後の処理
         */

        protected void onPostExecute(Void result) {

            // Same routing as the backup: the result screen when neither flag is set, Shukatsu
            // when only it is set, and agediary otherwise.
            if (mShukatsuIsChecked == false && mAgeIsChecked == false) {
                // 結果画面のレイアウトへ遷移する
                Intent intent = new Intent(BackupRestoreProgressActivity.this, BackupRestoreEndActivity.class);
                // false tells BackupRestoreEndActivity that the run was a restore.
                intent.putExtra(layoutChange, false);
                // 就職支援の処理後へ処理したActivityを変更
                BackupRestoreProgressActivity.this.startActivity(intent);

                mRestoreTaskControl = false;
                LogWriter.d(TAG, "mRestoreTaskControl" + mRestoreTaskControl);

                // このActivityを終了する
                BackupRestoreProgressActivity.this.finish();
            } else if (mShukatsuIsChecked == true && mAgeIsChecked == false) {

                // 通常リストアから就職支援リストアへ遷移する
                Intent intent = new Intent();
                intent.setClassName(mShukatsuPackage, mShukatsuBackupClass);
                intent.setAction(EleNotePackageUtil.getBackupRestoreAction(mContext));
                intent.setType("text/plain");
                // Activityインスタンスが存在しないときは新規インスタンスを作る。
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Forwards the restore name, the folder and the information and Shukatsu DB pairs
                // that this activity did not restore itself.
                intent.putExtra(layoutChange, false);
                // 就職支援の選択フラグ
                intent.putExtra(backupShukatsu, mShukatsuIsChecked);
                // ファイル名の取得
                intent.putExtra(backupFileName, mBackupFileName);
                // リストア時に、リストアファイル名の取得
                intent.putExtra(restoreFileName, mRestoreFileName);
                // リストアファイルパスを取得する
                intent.putExtra(restoreFilePath, mRestoreFilePath);
                // 情報ＤＢを取得
                intent.putExtra(restoreFileInformationDbName, mRestoreFileInformationDbName);
                intent.putExtra(restoreFileInformationDbPath, mRestoreFileInformationDbPath);
                // 就活ＤＢを取得
                intent.putExtra(restoreFileShukatsuDbName, mRestoreFileShukatsuDbName);
                intent.putExtra(restoreFileShukatsuDbPath, mRestoreFileShukatsuDbPath);
                // 就職支援のレイアウトへ処理を行う
                BackupRestoreProgressActivity.this.startActivity(intent);

                mBackupTaskControl = false;
                LogWriter.d(TAG, "mBackupTaskControl" + mBackupTaskControl);

                // このActivityを終了する
                BackupRestoreProgressActivity.this.finish();
            } else {

                // 通常リストアから年齢日記リストアへ遷移する
                Intent intent = new Intent();
                intent.setClassName(TAG_AGEDIARY_PACKAGE, TAG_AGEDIARY_BACKUP_CLASS);
                intent.setAction(EleNotePackageUtil.getBackupRestoreAction(mContext));
                intent.setType("text/plain");
                // Activityインスタンスが存在しないときは新規インスタンスを作る。
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Forwards the same extras as the Shukatsu branch plus the agediary DB pair and
                // the Shukatsu flag, so the chain can continue after the agediary step.
                intent.putExtra(layoutChange, false);
                // ファイル名の取得
                intent.putExtra(backupFileName, mBackupFileName);
                // 就職支援の選択フラグ
                intent.putExtra(backupShukatsu, mShukatsuIsChecked);
                // リストア時に、リストアファイル名の取得
                intent.putExtra(restoreFileName, mRestoreFileName);
                // リストアファイルパスを取得する
                intent.putExtra(restoreFilePath, mRestoreFilePath);

                // 情報ＤＢを取得
                intent.putExtra(restoreFileInformationDbName, mRestoreFileInformationDbName);
                intent.putExtra(restoreFileInformationDbPath, mRestoreFileInformationDbPath);
                // 就活ＤＢを取得
                intent.putExtra(restoreFileShukatsuDbName, mRestoreFileShukatsuDbName);
                intent.putExtra(restoreFileShukatsuDbPath, mRestoreFileShukatsuDbPath);
                // 年齢日記ＤＢを取得
                intent.putExtra(TAG_RESTORE_AGEDIARY_DB_NAME, mRestoreFileAgeDbName);
                intent.putExtra(TAG_RESTORE_AGEDIARY_DB_PATH, mRestoreFileAgeDbPath);
                // 年齢日記のレイアウトへ処理を行う
                BackupRestoreProgressActivity.this.startActivity(intent);

                mBackupTaskControl = false;
                LogWriter.d(TAG, "mBackupTaskControl" + mBackupTaskControl);

                // このActivityを終了する
                BackupRestoreProgressActivity.this.finish();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            LogWriter.d(TAG, "onCancelled:restore Cancel");
        }
    }

    /**
     * バックアップファイルを削除するメソッド.
     *
     * @param fileList 削除するファイルまたはフォルダ
     * @return 成功ならtrue,失敗ならfalse
     */
    private boolean backupCancel(File fileList) {
        // Deletes depth-first, so each folder is already empty when its own delete runs. It does
        // nothing and returns false while mBackupFilePath is null.
        boolean ret = false;

        // バックアップファイル保存パス
        if (mBackupFilePath != null) {
            if (fileList.isDirectory()) {
                String[] subFile = fileList.list();
                boolean sucessFile;
                for (int i = 0; i < subFile.length; i++) {
                    LogWriter.d(TAG, "deleteFile:" + subFile[i]);
                    sucessFile = backupCancel(new File(fileList, subFile[i]));
                    // Stops at the first child that cannot be deleted and returns false, leaving
                    // the remaining children and the folder in place.
                    if (!sucessFile) {
                        LogWriter.d(TAG, "deleteFile failed");
                        return ret;
                    }
                }
            }
            LogWriter.d(TAG, "deleteDir");
            // The final result reflects only whether this file or the now-empty folder was
            // deleted.
            ret = fileList.delete();
        }

        return ret;
    }

    /**
     * バックアップを元に戻し、バックアップファイルを削除するメソッド.
     *
     * @param fileList 削除するバックアップファイルまたはフォルダ
     * @return 成功ならtrue,失敗ならfalse
     */
    private boolean restoreCancel(File fileList) {
        // Writes saved copies back into the four main databases, then deletes the backup folder.
        // The folder is kept when none of the four copies succeeded.
        boolean ret = false;

        try {
            boolean calendarDbExist = false;
            boolean mainDbExist = false;
            boolean contentsDbExist = false;
            boolean tegakimemoDbExist = false;

            // Entries 0 to 3 map to the calendar, main, contents and tegakimemo DBs in that order,
            // and a null entry skips its DB.
            if (!mRestoreCancelFilePath.isEmpty()) {
                if (mRestoreCancelFilePath.get(0) != null) {
                    // カレンダーＤＢを元に戻す
                    LogWriter.d(TAG, "restoreCalendarDbFileTmp:" + mRestoreCancelFilePath.get(0));
                    calendarDbExist = restoreDbFromSd(mContext, mCalendarDb, mRestoreFileCalendarDbName, mRestoreCancelFilePath.get(0));
                }
                if (mRestoreCancelFilePath.get(1) != null) {
                    // 情報・ＳＮＳＤＢを元に戻す
                    LogWriter.d(TAG, "restoreMainDbFileTmp:" + mRestoreCancelFilePath.get(1));
                    mainDbExist = restoreDbFromSd(mContext, mMainDb, mRestoreFileMainDbName, mRestoreCancelFilePath.get(1));
                }
                if (mRestoreCancelFilePath.get(2) != null) {
                    // コンテンツＤＢを元に戻す
                    LogWriter.d(TAG, "restoreContentsDbFileTmp:" + mRestoreCancelFilePath.get(2));
                    contentsDbExist = restoreDbFromSd(mContext, mContentsDb, mRestoreFileContentsDbName, mRestoreCancelFilePath.get(2));
                }
                if (mRestoreCancelFilePath.get(3) != null) {
                    // 手書きメモＤＢを元に戻す
                    LogWriter.d(TAG, "restoreTegakimemoDbFileTmp:" + mRestoreCancelFilePath.get(3));
                    tegakimemoDbExist = restoreDbFromSd(mContext, mTegakimemoDb, mRestoreFileTegakimemoDbName, mRestoreCancelFilePath.get(3));
                }

                // When none of the four copies succeeded, the backup folder is kept and only a log
                // line is written.
                if (!calendarDbExist && !mainDbExist && !contentsDbExist && !tegakimemoDbExist) {
                    LogWriter.d(TAG, "No RestoreTmpFile1. Need not to restore.");
                } else {
                    // バックアップファイルを削除
                    backupCancel(fileList);
                }
                // Returns true even when nothing was written back. The results of backupCancel are
                // not checked.
                ret = true;
            } else {
                // バックアップファイルを削除
                backupCancel(fileList);
                LogWriter.d(TAG, "No RestoreTmpFile2. Need not to restore.");
                ret = true;
            }
        } catch (Exception e) {
            // バックアップファイルを削除
            backupCancel(fileList);
            LogWriter.d(TAG, "Exception at Restore." + e);
            ret = false;
        }

        return ret;
    }

    /**
     * ハードウェアのキーイベントをwrapするメソッド.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallows only the back key's ACTION_DOWN, and only while a task flag is set. Every other
        // event goes to the default dispatch.
        boolean ret = false;

        // タスク実行中の戻るボタン制御
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Returning true consumes the event, so the activity cannot be closed mid-copy.
            if (mBackupTaskControl) {
                LogWriter.d(TAG, "mBackupTaskControl:" + mBackupTaskControl);
                ret = true;
                return ret;
            } else if (mRestoreTaskControl) {
                LogWriter.d(TAG, "mRestoreTaskControl:" + mRestoreTaskControl);
                ret = true;
                return ret;
            }
        }
        // Reached for all other keys, and for back once both flags are false after onPostExecute.
        return super.dispatchKeyEvent(event);

    }

}
