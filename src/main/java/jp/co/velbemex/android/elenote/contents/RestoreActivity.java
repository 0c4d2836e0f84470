/*
 * Builds the restore list by walking the backup root on external storage, treating each direct
 * subfolder as one backup set and sorting matching database files into a RestoreData per set.
 * onCreate fills mRestoreList through setList and shows it with a NormalAdapter. A tap passes that
 * same list to setIntentStart, which copies the chosen set's names, paths and flags into extras
 * for RestoreSelectActivity. setList must run before any click is handled, since the click handler
 * reads the list it stores.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.contents.adapter.NormalAdapter;
import jp.co.velbemex.android.elenote.contents.container.RestoreData;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * Lists the backup folders under /VELBEMEX/BACKUP/ on external storage and hands the chosen one's
 * database file names and paths to RestoreSelectActivity.
 */
public class RestoreActivity extends Activity {

	/**
	 * Log tag passed to every LogWriter call in this class.
	 */
	private static final String TAG = RestoreActivity.class.getSimpleName();

	// 復元ファイル
	final private String restoreFileName = "RESTORE_FILE";
	/**
	 * Extra keys read by the receiving screen; the string values, not these field names, are the
	 * contract, so renaming a value means changing the reader too.
	 */
	final private String restoreFilePath = "RESTORE_FILE_PATH";

	final private String restoreFileCalendarDbName = "RESTORE_CALENDAR_DB";
	final private String restoreFileCalendarDbPath = "RESTORE_CALENDAR_DB_PATH";
	final private String restoreFileMainDbName = "RESTORE_MAIN_DB";
	final private String restoreFileMainDbPath = "RESTORE_MAIN_DB_PATH";
	final private String restoreFileContentsDbName = "RESTORE_CONTENTS_DB";
	final private String restoreFileContentsDbPath = "RESTORE_CONTENTS_DB_PATH";

	final private String restoreFileTegakimemoDbName = "RESTORE_TEGAKIMEMO_DB";
	final private String restoreFileTegakimemoDbPath = "RESTORE_TEGAKIMEMO_DB_PATH";
	final private String restoreElenoteBackupFileStatus = "RESTORE_ELENOTE_BACKUP_FILE_STATUS";

	/**
	 * Carries the same age flag as TAG_RESTORE_AGEDIARY_STATUS; both keys are sent.
	 */
	final private String RESTORE_AGE = "RESTORE_AGEDIARY";

	final private String restoreFileInformationDbName = "RESTORE_INFORMATION_DB";
	final private String restoreFileInformationDbPath = "RESTORE_INFORMATION_DB_PATH";
	final private String restoreFileShukatsuDbName = "RESTORE_SHUKATSU_DB";
	final private String restoreFileShukatsuDbPath = "RESTORE_SHUKATSU_DB_PATH";
	final private String restoreShukatsuBackupFileStatus = "RESTORE_SHUKATSU_BACKUP_FILE_STATUS";

	final private String TAG_RESTORE_AGEDIARY_STATUS = "RESTORE_AGEDIARY_BACKUP_FILE_STATUS";
	final private String TAG_RESTORE_AGEDIARY_DB_NAME = "RESTORE_AGEDIARY_DB";
	final private String TAG_RESTORE_AGEDIARY_DB_PATH = "RESTORE_AGEDIARY_DB_PATH";

	private Context mContext;
	private NormalAdapter mAdapter;
	private ListView mListView;
	/**
	 * Built by setList and used both as the adapter's data and as the lookup list in
	 * setIntentStart, so both read the same entries by index.
	 */
	private List<ListData> mRestoreList;

	/**
	 * Appended to the external storage root to form the one folder that setList scans.
	 */
	final private String restoreSdCardPath = "/VELBEMEX/BACKUP/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		setTitle(R.string.restore_list_title);
		setContentView(R.layout.bk_restore_list);

		mListView = (ListView) findViewById(R.id.restore_file_list);
		// setList is called here, so mRestoreList is filled before the listener below is
		// registered.
		mAdapter = new NormalAdapter(mContext, setList());
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				// The adapter id, not the position, is used as the list index, so the adapter's
				// ids must equal row indexes for the tapped row to be the one restored.
				setIntentStart(position,(int) id,mRestoreList);
			}

		});

	}

	public List<ListData> setList(){
		mRestoreList = new ArrayList<ListData>();
		List<String> fileList = new ArrayList<String>();
		List<String> filePathList = new ArrayList<String>();
		List<String> dirList = new ArrayList<String>();
		List<String> dirNameList = new ArrayList<String>();
		List<String> dirPathList = new ArrayList<String>();

		RestoreData restoreData = new RestoreData();
		File exportLogs;
		File subDirLogs;
		String[] subFileName;
		// Keywords by index: 0 calendar, 1 main, 2 contents, 3 information, 4 shukatsu, 5 age, 6
		// tegakimemo, 7 custom; the branches below refer to them by number.
		String[] checkArray = {"calendar", "main_database", "contents", "Information", "_shukatsu","age_database", "tegakimemo" , "custom.db"};
		int i;
		int j;

		exportLogs = Environment.getExternalStorageDirectory();
		// Seeds the breadth-first scan with the backup root; folders found later are appended to
		// this same list.
		dirList.add(exportLogs.getPath() + restoreSdCardPath);
		LogWriter.d(TAG, "SDCARD_PATH:" + exportLogs.getPath());

		LogWriter.d(TAG, "Dir Exist");

		//ファイル一覧の取得
		for(i = 0; i < dirList.size(); i++) {
			// dirList grows inside this loop and size() is re-read on each pass, so folders at
			// every depth are visited in the order they were found.
			subDirLogs = new File(dirList.get(i));
			// list() gives null when the path is missing or not a folder, so a missing backup root
			// just yields an empty restore list.
			subFileName = subDirLogs.list();
			if(subFileName != null){
				for(j = 0; j < subFileName.length; j++) {
					File subFile=new File(subDirLogs.getPath() + "/" + subFileName[j]);
					//ディレクトリであれば
					if(subFile.isDirectory() && i == 0) {
						LogWriter.d(TAG, "Directory:"+subFile.getPath() + " subDir=" + subDirLogs.getPath() + " parent=" + subFile.getParent());
						dirList.add(subDirLogs.getPath() + "/" + subFileName[j]);
						dirPathList.add(subDirLogs.getPath() + "/" + subFileName[j]);
						dirNameList.add(subFileName[j]);
					}else if(subFile.isDirectory()){
						dirList.add(subDirLogs.getPath() + "/" + subFileName[j]);
					} else {
						LogWriter.d(TAG, "etc:"+subFileName[j]);
						// Files at every depth, including the root itself, go into one flat list;
						// which set a file belongs to is decided later by its name, not its
						// folder.
						filePathList.add(subDirLogs.getPath() + "/" + subFileName[j]);
						fileList.add(subFileName[j]);
					}
				}
			}
		}

		//バックアップディレクトリ名を含むファイルを種類ごとに振り分ける
		for(i = 0; i < dirNameList.size(); i++) {
			// Each set starts with all three flags false, so a folder with no matching files still
			// appears in the list, with no kind marked.
			restoreData = new RestoreData();
			restoreData.setName(dirNameList.get(i));
			restoreData.setPath(dirPathList.get(i));
			restoreData.setElenoteBackupFile(false);
			restoreData.setShukatsuBackupFile(false);
			restoreData.setAgeBackupFile(false);
			LogWriter.d(TAG,"getName:" + restoreData.getName());
			LogWriter.d(TAG,"getPath:" + restoreData.getPath());
			for(j = 0; j < fileList.size(); j++) {
				// A file joins this set when its name contains the folder name, wherever it sits.
				// The first branch that matches wins, so a name with both "contents" and
				// "Information" counts as contents. Calendar alone needs the name to end with the
				// keyword: for folder "bk01", "bk01_calendar" matches but "bk01_calendarview" is
				// excluded and falls through to "etc".
				if(fileList.get(j).contains(dirNameList.get(i))
						&& fileList.get(j).toString().endsWith(checkArray[0])
								&& !fileList.get(j).toString().contains("calendarview")
								&&!fileList.get(j).toString().contains("agediary")){
					// If several files match the same kind, each overwrites the last, so the one
					// met last in File.list() order, which is unspecified, is kept.
					restoreData.setCalendarDbFileName(fileList.get(j).toString());
					restoreData.setCalendarDbFilePath(filePathList.get(j).toString());
					LogWriter.d(TAG,"getCalendarName:" + restoreData.getCalendarDbName());
					LogWriter.d(TAG,"getCalendarPath:" + restoreData.getCalendarDbPath());
					// Calendar, main, contents, tegakimemo and custom matches mark an Elenote
					// backup.
					restoreData.setElenoteBackupFile(true);
				} else if(fileList.get(j).contains(dirNameList.get(i))
						&& fileList.get(j).toString().contains(checkArray[1])
								&&!fileList.get(j).toString().contains("agediary")){
					restoreData.setMainDbFileName(fileList.get(j).toString());
					restoreData.setMainDbFilePath(filePathList.get(j).toString());
					LogWriter.d(TAG,"getMainDbName:" + restoreData.getMainDbName());
					LogWriter.d(TAG,"getMainDbPath:" + restoreData.getMainDbPath());
					restoreData.setElenoteBackupFile(true);
				} else if(fileList.get(j).contains(dirNameList.get(i))
						&& fileList.get(j).toString().contains(checkArray[2])
								&&!fileList.get(j).toString().contains("agediary")){
					restoreData.setContentsDbFileName(fileList.get(j).toString());
					restoreData.setContentsDbFilePath(filePathList.get(j).toString());
					LogWriter.d(TAG,"getContentsDbName:" + restoreData.getContentsDbName());
					LogWriter.d(TAG,"getContentsDbPath:" + restoreData.getContentsDbPath());
					restoreData.setElenoteBackupFile(true);
				} else if(fileList.get(j).contains(dirNameList.get(i))
						&& fileList.get(j).toString().contains(checkArray[3])
						&&!fileList.get(j).toString().contains("agediary")){
					restoreData.setInformationDbFileName(fileList.get(j).toString());
					restoreData.setInformationDbFilePath(filePathList.get(j).toString());
					LogWriter.d(TAG,"getInformationDbName:" + restoreData.getInformationDbName());
					LogWriter.d(TAG,"getInformationDbPath:" + restoreData.getInformationDbPath());
					// Information and shukatsu matches mark a Shukatsu backup instead.
					restoreData.setShukatsuBackupFile(true);
				}else if(fileList.get(j).contains(dirNameList.get(i))
						&& fileList.get(j).toString().contains(checkArray[4])
						&&!fileList.get(j).toString().contains("agediary")){
					restoreData.setShukatsuDbFileName(fileList.get(j).toString());
					restoreData.setShukatsuDbFilePath(filePathList.get(j).toString());
					LogWriter.d(TAG,"getShukatsuDbName:" + restoreData.getShukatsuDbName());
					LogWriter.d(TAG,"getShukatsuDbPath:" + restoreData.getShukatsuDbPath());
					restoreData.setShukatsuBackupFile(true);
				}else if(fileList.get(j).contains(dirNameList.get(i))
						&& fileList.get(j).toString().contains(checkArray[5])){
					restoreData.setmAgeDbBackupFile(fileList.get(j).toString());
					restoreData.setmAgeDbBackupFilePath(filePathList.get(j).toString());
					LogWriter.d(TAG,"getSAgeDbName:" + restoreData.getmAgeDbBackupFile());
					LogWriter.d(TAG,"getAgeDbPath:" + restoreData.getmAgeDbBackupFilePath());
					restoreData.setAgeBackupFile(true);
				}else if(fileList.get(j).contains(dirNameList.get(i))
						&& fileList.get(j).toString().contains(checkArray[6])
								&&!fileList.get(j).toString().contains("agediary")){
					restoreData.setTegakimemoDbFileName(fileList.get(j).toString());
					restoreData.setTegakimemoDbFilePath(filePathList.get(j).toString());
					LogWriter.d(TAG,"getContentsDbName:" + restoreData.getTegakimemoDbName());
					LogWriter.d(TAG,"getContentsDbPath:" + restoreData.getTegakimemoDbPath());
					restoreData.setElenoteBackupFile(true);
				} else if (fileList.get(j).contains(dirNameList.get(i))
						&& fileList.get(j).toString().contains(checkArray[7])
						&& !fileList.get(j).toString().contains("agediary")) {
					// The name goes into setCustomDbBackupFile and the full path into
					// setCustomDbBackupFileName; setIntentStart reads them back the same way.
					restoreData.setCustomDbBackupFile(fileList.get(j).toString());
					restoreData.setCustomDbBackupFileName(filePathList.get(j).toString());
					LogWriter.d(TAG,"getCustomDBname:" + restoreData.getCustomDbBackupFile());
					LogWriter.d(TAG,"getCustomDBpath:" + restoreData.getCustomDbBackupFileName());
					restoreData.setElenoteBackupFile(true);
				}else{
					LogWriter.d(TAG, "etc");
				}

			}
			mRestoreList.add(restoreData);
		}
		return mRestoreList;
	}

	public final void setIntentStart(int position,int id,List<ListData> data){
		LogWriter.d(TAG,"RestoreActivity:" + data.get(id));
		// The cast holds because setList only adds RestoreData objects to this list.
		RestoreData restoreData = (RestoreData)data.get(id);

		LogWriter.d(TAG,"getName:" + restoreData.getName());
		LogWriter.d(TAG,"getPath:" + restoreData.getPath());
		LogWriter.d(TAG,"getCalendarName:" + restoreData.getCalendarDbName());
		LogWriter.d(TAG,"getCalendarPath:" + restoreData.getCalendarDbPath());
		LogWriter.d(TAG,"getMainDbName:" + restoreData.getMainDbName());
		LogWriter.d(TAG,"getMainDbPath:" + restoreData.getMainDbPath());
		LogWriter.d(TAG,"getContentsDbName:" + restoreData.getContentsDbName());
		LogWriter.d(TAG,"getContentsDbPath:" + restoreData.getContentsDbPath());
		LogWriter.d(TAG,"getInformationDbName:" + restoreData.getInformationDbName());
		LogWriter.d(TAG,"getInformationDbPath:" + restoreData.getInformationDbPath());
		LogWriter.d(TAG,"getShukatsuDbName:" + restoreData.getShukatsuDbName());
		LogWriter.d(TAG,"getShukatsuDbPath:" + restoreData.getShukatsuDbPath());

		// Null names or paths for kinds that had no matching file are put into the extras
		// unchanged.
		final Intent intent = new Intent(this, RestoreSelectActivity.class);
		intent.putExtra(restoreFileName, restoreData.getName());
		intent.putExtra(restoreFilePath, restoreData.getPath());
		intent.putExtra(restoreFileCalendarDbName, restoreData.getCalendarDbName());
		intent.putExtra(restoreFileCalendarDbPath, restoreData.getCalendarDbPath());
		intent.putExtra(restoreFileMainDbName, restoreData.getMainDbName());
		intent.putExtra(restoreFileMainDbPath, restoreData.getMainDbPath());
		intent.putExtra(restoreFileContentsDbName, restoreData.getContentsDbName());
		intent.putExtra(restoreFileContentsDbPath, restoreData.getContentsDbPath());
		intent.putExtra(restoreFileTegakimemoDbName, restoreData.getTegakimemoDbName());
		intent.putExtra(restoreFileTegakimemoDbPath, restoreData.getTegakimemoDbPath());
		intent.putExtra(restoreFileInformationDbName, restoreData.getInformationDbName());
		intent.putExtra(restoreFileInformationDbPath, restoreData.getInformationDbPath());
		intent.putExtra(restoreFileShukatsuDbName,restoreData.getShukatsuDbName());
		intent.putExtra(restoreFileShukatsuDbPath, restoreData.getShukatsuDbPath());
		intent.putExtra(restoreElenoteBackupFileStatus, restoreData.getElenoteBackupFile());
		intent.putExtra(restoreShukatsuBackupFileStatus, restoreData.getShukatsuBackupFile());
		// The age flag is sent under both age status keys so either key reads the same value.
		intent.putExtra(TAG_RESTORE_AGEDIARY_STATUS, restoreData.isAgeBackupFile());
		intent.putExtra(RESTORE_AGE, restoreData.isAgeBackupFile());
		intent.putExtra(TAG_RESTORE_AGEDIARY_DB_NAME, restoreData.getmAgeDbBackupFile());
		intent.putExtra(TAG_RESTORE_AGEDIARY_DB_PATH, restoreData.getmAgeDbBackupFilePath());

		// The custom database name comes from getCustomDbBackupFile and its path from
		// getCustomDbBackupFileName, matching how setList stored them.
		intent.putExtra("RESTORE_CUSTOM_DB_NAME", restoreData.getCustomDbBackupFile());
		intent.putExtra("RESTORE_CUSTOM_DB_PATH", restoreData.getCustomDbBackupFileName());

		startActivity(intent);

		// Closing this screen means pressing back on the select screen skips this list.
		finish();

	}

}
