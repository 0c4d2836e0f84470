/*
 * Copies the app's backup set between its live locations and a staging folder on external storage,
 * and unpacks a backup zip into that folder. The constructor collects the source list once: fixed
 * database and preference paths, files named by photo, text and voice memo rows, the handwrite
 * folder, and everything under the app files directory. saveTmpFolder copies that list into the
 * staging tree under fixed names and layouts. restoreTmpFolder reverses that mapping after
 * extractZip has filled the folder. Both end by calling the package converter, which receives the
 * completion handler given to the constructor.
 */
package jp.co.velbemex.android.elenote.contents.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.velbemex.android.elenote.contents.container.PhotoMemoData;
import jp.co.velbemex.android.elenote.contents.container.TextTitles;
import jp.co.velbemex.android.elenote.contents.container.VoiceTitles;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.PhotoMemoDAO;
import jp.co.velbemex.android.elenote.contents.database.TextMemoDAO;
import jp.co.velbemex.android.elenote.contents.database.VoiceMemoDAO;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class BackupFileManager {

    /** ログ */
	private static final String TAG = "BackupFileManager";

	// DBファイル
	public static final String ELENOTE_DATABASE_FILENAME = "calendar";
	public static final String ELENOTE_CONTENTS_DATABASE_FILENAME = "contents";
	public static final String INFORMATION_DATABASE_FILENAME = "main_database";
	private final String HANDWRITE_DATABASE_FILENAME = "tegakimemo";
	public static final String CUSTOM_DATABASE_FILENAME = "custom.db";

	// Preferenceファイル
	public final String ELENOTE_PRIVATE_BACKUP_PREFERENCE_FILENAME = "elenote_private_preference.xml";
	/**
	 * These are fixed staging names for the three preference files. saveTmpFolder renames the
	 * package-dependent source names to them and restoreTmpFolder maps them back, so the backup
	 * layout does not depend on the package name.
	 */
	public final String ELENOTE_PUBLIC_BACKUP_PREFERENCE_FILENAME = "elenote_public_preference.xml";
	public final String CUSTOM_BACKUP_PREFERENCE_FILENAME = "custom_preference.xml";

	/**
	 * Holds every source file for a backup, filled once by createBackupFileList in the
	 * constructor. Entries that did not exist at that moment are pruned, so later size and copy
	 * steps see a snapshot.
	 */
	private List<File> mBackupSrcFileList;
	private String mEleNotePrivateSrcPreferenceFileName;
	private String mEleNotePublicSrcPreferenceFileName;
	private String mEleNoteCustomBackupSrcPreferenceFileName;

	private Context mContext;

	public static final String VELBEMEX_SD_PATH = Environment.getExternalStorageDirectory() + "/VELBEMEX/";

	public static final String BACKUP_SD_PATH = VELBEMEX_SD_PATH + "BACKUP/";

	public static final String TMP_SD_PATH = BACKUP_SD_PATH + "tmp/";

	/**
	 * In the staging layout, database and preference files sit directly in this folder, files from
	 * under VELBEMEX go to its data/ subfolder, and files from the app files directory go to its
	 * AppData/ subfolder.
	 */
	public static final String TMP_SD_ELENOTE_PATH = TMP_SD_PATH + "ScheduleStreet/";

	private final String TMP_APP_SD_PATH = TMP_SD_ELENOTE_PATH + "AppData/";

	private final String TMP_DATA_SD_PATH = TMP_SD_ELENOTE_PATH + "data/";

	private BackupPackageConverter mBackupPackageConverter;

	private final String DATA_DIRECTORY_PATH = "/data/data/";
	private final String PREFERENCE_DIRECTORY_PATH = "/shared_prefs/";

	public BackupFileManager(Context context, Handler completeHandler) {
		mContext = context;
		mBackupPackageConverter = new BackupPackageConverter(mContext, completeHandler);
		mEleNotePrivateSrcPreferenceFileName = EleNotePackageUtil.getPackageName(mContext) + ".preference.xml";
		mEleNotePublicSrcPreferenceFileName = EleNotePackageUtil.getPackageName(mContext) + "_preferences.xml";
		mEleNoteCustomBackupSrcPreferenceFileName = EleNotePackageUtil.getPackageName(mContext) + ".calendarview.custom.xml";
		mBackupSrcFileList = new ArrayList<File>();
		// createBackupFileList runs here and reads the contents database, so construction does
		// file and database I/O on the calling thread.
		createBackupFileList();

	}

	public Exception restoreTmpFolder() {

		File fEleNoteDatabase = new File(TMP_SD_ELENOTE_PATH + ELENOTE_DATABASE_FILENAME);
		File fEleNoteContentsDatabase = new File(TMP_SD_ELENOTE_PATH + ELENOTE_CONTENTS_DATABASE_FILENAME);
		File fHandwriteDatabase = new File(TMP_SD_ELENOTE_PATH + HANDWRITE_DATABASE_FILENAME);
		File fInformationDatabase = new File(TMP_SD_ELENOTE_PATH + INFORMATION_DATABASE_FILENAME);
		File fPrivatePreferences = new File(TMP_SD_ELENOTE_PATH + ELENOTE_PRIVATE_BACKUP_PREFERENCE_FILENAME);
		File fPublicPreferences = new File(TMP_SD_ELENOTE_PATH + ELENOTE_PUBLIC_BACKUP_PREFERENCE_FILENAME);
		File fCustomPreferences = new File(TMP_SD_ELENOTE_PATH + CUSTOM_BACKUP_PREFERENCE_FILENAME);
		File fCustomDatabase = new File(TMP_SD_ELENOTE_PATH + CUSTOM_DATABASE_FILENAME);

		// Each copy is independent: when a file is absent from the staging folder, transferFile
		// catches the FileNotFoundException and returns it, and the following copies still run.
		transferFile(fEleNoteDatabase.getPath(), getEleNoteDatabasePath());
		transferFile(fEleNoteContentsDatabase.getPath(), getContentsDatabasePath());
		transferFile(fHandwriteDatabase.getPath(), getHandwriteDatabasePath());
		transferFile(fInformationDatabase.getPath(), getInfomationDatabasePath());
		transferFile(fPrivatePreferences.getPath(), getPrivatePreferencePath());
		transferFile(fPublicPreferences.getPath(), getPublicPreferencePath());
		transferFile(fCustomPreferences.getPath(), getCustomPreferencePath());
		transferFile(fCustomDatabase.getPath(), getCustomDatabasePath());

		// data/ holds the VELBEMEX tree, and starting with an empty prefix rebuilds it under
		// VELBEMEX_SD_PATH. For example, data/PHOTO/Thumbnails/a.jpg goes back to
		// VELBEMEX/PHOTO/Thumbnails/a.jpg.
		File fDataDir = new File(TMP_DATA_SD_PATH);
		if(fDataDir.exists()) {
			transferDataFile(fDataDir, "");
		}

		// AppData/ mirrors the app files directory, so a staged AppData/sub/x is written back
		// under getFilesDir() as sub/x.
		File fAppDir = new File(TMP_APP_SD_PATH);
		if(fAppDir.exists()) {
			transferAppDataFile(fAppDir, "/");
		}

		// This is called only after every copy above has finished, so it runs against the restored
		// files.
		mBackupPackageConverter.convertToPrivateDb();

		return null;
	}

	/**
	 * 指定ファイルを削除
	 * @param root
	 */
	public static final void clean(final File root) {
		// ディレクトリを削除
		if (root != null && root.exists()) {
			boolean result;
			if (root.isFile()) {
			    if (root.exists()) {
			        result = root.delete();
			        // When delete fails, the file is scheduled for deletion at JVM exit instead of
			        // raising an error.
			        if(!result) {
			            root.deleteOnExit();
			        }
			    }
			} else {
				// Children are removed first because File.delete fails on a non-empty directory;
				// the directory itself is deleted after the loop.
				File[] files = root.listFiles();
				for (int index = 0; index < files.length; index++) {
					clean(files[index]);
				}
			    if (root.exists()) {
				    result = root.delete();
				    if(!result) {
				        root.deleteOnExit();
				    }
			    }
			}
		}
	}

	public static void cleanTmpFolder() {
		// The path equals TMP_SD_PATH, so this removes every staged and extracted file, including
		// both the data/ and AppData/ subtrees.
		clean(new File(BackupFileManager.BACKUP_SD_PATH + "tmp/"));
	}

	/*
	 * 引数の Zip InputStream を解凍し、
	 * Zip の中身の Stream をtmpフォルダに展開する
	 *
	 * @param srcInputStream：復元対象の Zip InputStream
	 * @return　展開に成功した場合：true,　失敗した場合:false
	 */
	public static boolean extractZip(InputStream srcInputStream) {

		boolean ret = true;
		File tmpFolder = new File(BackupFileManager.BACKUP_SD_PATH + "tmp/");

		// tmp パスが存在するかチェックする
		if (tmpFolder.exists()) {
			// Extraction starts from an empty tmp folder so files from an earlier run cannot mix
			// with this archive.
			clean(tmpFolder);
		}

		// tmp パスをmkdirsする
		tmpFolder.mkdirs();

		ZipInputStream in = null;
		try {
			in = new ZipInputStream(
					srcInputStream);

			// ZipInputStream から ZipEntryを一つ取得する
			ZipEntry zipEntry = in.getNextEntry();

			while (zipEntry != null) {
				// ZipEntry から File情報を作成する
				File newfile = new File(zipEntry.getName());

				// tmp フォルダの外を指すエントリは展開しない
				if (!new File(tmpFolder, zipEntry.getName()).getCanonicalPath()
						.startsWith(tmpFolder.getCanonicalPath() + File.separator)) {
					// An entry whose canonical target does not start with the tmp path plus a
					// separator is skipped. For example, "../x" resolves to BACKUP/x and is
					// dropped; the added separator also rejects a sibling such as tmpX and an
					// entry resolving to tmp itself.
					in.closeEntry();
					zipEntry = in.getNextEntry();
					continue;
				}

				String newFilePath = "";
				// For an entry such as ScheduleStreet/data/a.jpg, the parent ScheduleStreet/data
				// is created under tmp before the file is opened, since FileOutputStream does not
				// create directories.
				if (newfile.getParent() != null) {
					// 解凍先のフォルダが存在するかチェックする
					newFilePath = newfile.getParent() + "/";
					File createFolder = new File(tmpFolder.getPath() + "/" + newFilePath);
					if (!createFolder.exists()) {
						// tmp 配下にフォルダを作成
						createFolder.mkdirs();
					}
				}

				// 展開先を作成する
				File outputFile = new File(tmpFolder.getPath() + "/" + newFilePath + newfile.getName());

				// バッファ
				BufferedOutputStream out = new BufferedOutputStream(
						new FileOutputStream(outputFile.getPath()));
				try {
					byte[] buffer = new byte[1024];
					int len;
					// read returns -1 at the end of the current entry, not of the whole archive,
					// so each pass of this loop copies exactly one entry in 1024-byte chunks.
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}

					// Zipエントリのクローズ
					in.closeEntry();
				} finally {
					// バッファのクローズ
					out.close();
				}

				// 次のZipEntryを取得する
				zipEntry = in.getNextEntry();
			}

			// 入力ストリームクローズ
			srcInputStream.close();
			in.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			// Any I/O failure stops extraction and returns false; entries already written stay in
			// tmp until the next clean.
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}



	/**
	 * SD領域からローカル領域へアプリ配下のファイルを移行する
	 * @param targetFolder 移行先の親フォルダ名
	 * @return
	 */
	private Exception transferAppDataFile(File dataFolder, String targetFolder) {
		Exception retException = null;
		File[] dataInfo = dataFolder.listFiles();
		LogWriter.d(TAG, "transferAppDataFile dataFolder=" + dataFolder + " dataSubFolders=" + dataInfo);
		for(int i = 0; i < dataInfo.length; i++) {
			if(dataInfo[i].isDirectory()) {
				// ディレクトリの場合は再帰
				transferAppDataFile(dataInfo[i], targetFolder + dataInfo[i].getName() + "/");
			} else {
				// The directory is created before copying because FileOutputStream in transferFile
				// fails when the parent directory is missing. The relative path grows by one
				// folder per recursion level.
				File targetDir = new File(mContext.getFilesDir() + "/" + targetFolder);
				if(!targetDir.exists()) {
					targetDir.mkdirs();
				}
				transferFile(dataInfo[i].getPath(), mContext.getFilesDir() + "/" + targetFolder + dataInfo[i].getName());
			}
		}
		return retException;
	}

	/**
	 * SD領域からSD領域へElecom配下のファイルを移行する
	 * @param targetFolder 移行先の親フォルダ名
	 * @return
	 */
	private Exception transferDataFile(File dataFolder, String targetFolder) {
		Exception retException = null;
		File[] dataInfo = dataFolder.listFiles();
		// This is the same walk as transferAppDataFile, but the target root is VELBEMEX_SD_PATH
		// instead of getFilesDir().
		for(int i = 0; i < dataInfo.length; i++) {
			if(dataInfo[i].isDirectory()) {
				// ディレクトリの場合は再帰
				transferDataFile(dataInfo[i], targetFolder + dataInfo[i].getName() + "/");
			} else {
				File targetDir = new File(VELBEMEX_SD_PATH + targetFolder);
				if(!targetDir.exists()) {
					targetDir.mkdirs();
				}
				transferFile(dataInfo[i].getPath(), VELBEMEX_SD_PATH + targetFolder + dataInfo[i].getName());
			}
		}
		return retException;
	}

	/**
	 * ファイルを指定パスに移行する
	 * @param src 移行元
	 * @param target　移行先
	 * @return
	 */
	private Exception transferFile(String src, String target) {
		// Returns the exception from opening or copying, or null on success; checked exceptions
		// are returned rather than thrown, and close failures are only printed.
		Exception retException = null;

		FileChannel srcChannel = null;
		FileChannel outChannel = null;

		File inputFile = new File(src);
		File outputFile = new File(target);
		LogWriter.d(TAG, "transferFile src=" + src +  " target=" + target);
		try {
			// ストリーム取得
			srcChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(outputFile).getChannel();

			// ファイル コピー
			srcChannel.transferTo(0, srcChannel.size(), outChannel);

		} catch (FileNotFoundException e) {
		    retException = e;
			e.printStackTrace();
		} catch (IOException e) {
		    retException = e;
			e.printStackTrace();
		} finally {
			// クローズ
			if (srcChannel != null)
				try {
					srcChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (outChannel != null)
				try {
					outChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return retException;
	}

	public Exception saveTmpFolder() {

		Exception retException = null;

		// The staging root and its data/ folder are made up front; AppData/ subfolders are made
		// per file below.
		File tmpFolder = new File(TMP_SD_ELENOTE_PATH);
		if(!tmpFolder.exists()) {
			tmpFolder.mkdirs();
		}

		File tmpDataFolder = new File(TMP_DATA_SD_PATH);
		if(!tmpDataFolder.exists()) {
			tmpDataFolder.mkdirs();
		}

		for(File file : mBackupSrcFileList) {

			String outputFile = "";

			// Files under VELBEMEX keep only their parent and grandparent folder names, and the
			// grandparent is dropped when it is VELBEMEX itself. So VELBEMEX/handwrite/h1 becomes
			// data/handwrite/h1, and VELBEMEX/PHOTO/Thumbnails/a.jpg becomes
			// data/PHOTO/Thumbnails/a.jpg.
			if(file.getPath().indexOf(VELBEMEX_SD_PATH)!= -1) {
				String path = "";
				if(!file.getParentFile().getParentFile().getName().equals("VELBEMEX")) {
					path = path + file.getParentFile().getParentFile().getName() + "/";
				}
				path = path + file.getParentFile().getName() + "/";

				File path_root = new File(TMP_DATA_SD_PATH + path);
				if(!path_root.exists()) {
					path_root.mkdirs();
				}

				outputFile = TMP_DATA_SD_PATH + path + file.getName();

			} else if(file.getPath().indexOf(mContext.getFilesDir().getPath()) != -1) {
				// Files under the app files directory keep their path relative to it. A file
				// directly in that directory yields path "/", and one in its sub folder yields
				// "/sub/", which transferAppDataFile maps back under getFilesDir().
				String path = "";
				path = path + file.getParent().replace(mContext.getFilesDir().getPath(), "") + "/";

				File path_root = new File(TMP_APP_SD_PATH + path);
				if(!path_root.exists()) {
					path_root.mkdirs();
				}

				outputFile = TMP_APP_SD_PATH + path + file.getName();

			} else {
				// Everything else, meaning the databases and preferences, goes flat into the
				// staging root, and the three package-specific preference names are swapped for
				// the fixed backup names.
				outputFile = TMP_SD_ELENOTE_PATH + file.getName();
				if(outputFile.indexOf(mEleNotePrivateSrcPreferenceFileName) != -1) {
					outputFile = outputFile.replace(mEleNotePrivateSrcPreferenceFileName, ELENOTE_PRIVATE_BACKUP_PREFERENCE_FILENAME);
					LogWriter.d(TAG, "reprace file srcPath=" + file.getPath() + " outPut=" + outputFile);
				} else if(outputFile.indexOf(mEleNotePublicSrcPreferenceFileName) != -1) {
					outputFile = outputFile.replace(mEleNotePublicSrcPreferenceFileName, ELENOTE_PUBLIC_BACKUP_PREFERENCE_FILENAME);
				} else if(outputFile.indexOf(mEleNoteCustomBackupSrcPreferenceFileName) != -1) {
					outputFile = outputFile.replace(mEleNoteCustomBackupSrcPreferenceFileName, CUSTOM_BACKUP_PREFERENCE_FILENAME);
				}
			}

			retException = transferFile(file.getPath(), outputFile);
			// The first failed copy stops the loop and is returned, so the remaining files are not
			// copied.
			if(retException != null) {
				break;
			}
		}

		// This runs whether or not the loop stopped early. It works on the staged copies of the
		// calendar and main_database files, using only their file names under the staging root.
		mBackupPackageConverter.convertToGeneralDb(TMP_SD_ELENOTE_PATH + new File(getEleNoteDatabasePath()).getName(), TMP_SD_ELENOTE_PATH + new File(getInfomationDatabasePath()).getName());

		return retException;
	}

	public long getBackupFileSize() {
		// Sums the lengths of the snapshot taken at construction. Missing files were pruned then,
		// so only files that existed at that time are counted.
		long ret = 0;
		for(File file : mBackupSrcFileList) {
			ret = ret + file.length();
		}
		return ret;
	}

	private void createBackupFileList() {

		// The eight fixed database and preference paths come first; their getters also create
		// parent directories.
		mBackupSrcFileList.add(new File(getEleNoteDatabasePath()));

		mBackupSrcFileList.add(new File(getContentsDatabasePath()));

		mBackupSrcFileList.add(new File(getHandwriteDatabasePath()));

		mBackupSrcFileList.add(new File(getInfomationDatabasePath()));

		mBackupSrcFileList.add(new File(getPrivatePreferencePath()));

		mBackupSrcFileList.add(new File(getPublicPreferencePath()));

		mBackupSrcFileList.add(new File(getCustomDatabasePath()));

		mBackupSrcFileList.add(new File(getCustomPreferencePath()));

		// バックアップ元ファイルのパスを追加する
		ContentDBHelper dbHelperPhoto = new ContentDBHelper(mContext);
		SQLiteDatabase db = dbHelperPhoto.getWritableDatabase();
		PhotoMemoDAO photoMemoDAO = new PhotoMemoDAO(db);
		List<PhotoMemoData> photoList = photoMemoDAO.findAll();
		// Each photo row contributes its raw file and a thumbnail with the same name under
		// VELBEMEX/PHOTO/Thumbnails.
		for (PhotoMemoData data : photoList) {
			// RAWパスを追加する
			mBackupSrcFileList.add(new File(data.getPath()));

			// サムネイルパスを追加する
			String thumbnailsPath = VELBEMEX_SD_PATH + "/PHOTO/Thumbnails/" + new File(data.getPath()).getName();
			mBackupSrcFileList.add(new File(thumbnailsPath));
		}

		TextMemoDAO textMemoDAO = new TextMemoDAO(db);
		List<TextTitles> textList = textMemoDAO.findAll();
		for (TextTitles data : textList) {
			// テキストファイルのパスを追加する
			mBackupSrcFileList.add(new File(data.getFilename()));
		}
		VoiceMemoDAO voiceMemoDAO = new VoiceMemoDAO(db);
		List<VoiceTitles> voiceList = voiceMemoDAO.findAll();
		for (VoiceTitles data : voiceList) {
			// ボイスメモファイルのパスを追加する
			mBackupSrcFileList.add(new File(data.getFilename()));
		}

		// The handle is closed only after all three DAO reads, since they share it.
		db.close();

		File hanwriteFolder = new File(VELBEMEX_SD_PATH + "/handwrite/");
		if(hanwriteFolder.exists()) {
			File[] handwriteFileList = hanwriteFolder.listFiles();
			if(handwriteFileList != null) {
				for(int i=0; i < handwriteFileList.length; i++) {
					mBackupSrcFileList.add(handwriteFileList[i]);
				}
			}
		}

		// 存在しないファイルは削除する
		for(int i=0; i < mBackupSrcFileList.size(); i++) {
			// Removing at i shifts the next entry into slot i, so i is stepped back to re-check
			// that slot. This prunes missing fixed paths, raw files, thumbnails and memo files
			// alike.
			if(!mBackupSrcFileList.get(i).exists()) {
				mBackupSrcFileList.remove(i);
				i--;
			}
		}

		// App files are added after pruning; listFiles returns only existing entries, so they need
		// no existence check.
		backupAppDataFile(mContext.getFilesDir(), "/");

		for(int i=0; i < mBackupSrcFileList.size(); i++) {
			LogWriter.d(TAG, "BackupFile " + i + " : " + mBackupSrcFileList.get(i).getPath());
		}
	}

	/*
	 * アプリ配下のデータをバックアップ対象のファイルに含める
	 * @param dataFolder：コピー元フォルダ
	 * @param targetFolder：コピー先フォルダ
	 */
	private Exception backupAppDataFile(File dataFolder, String targetFolder) {
		// targetFolder is built up through the recursion, but only the files themselves are added.
		// Their staged layout is derived later in saveTmpFolder from each file's own path.
		Exception retException = null;
		File[] dataInfo = dataFolder.listFiles();
		for(int i = 0; i < dataInfo.length; i++) {
			if(dataInfo[i].isDirectory()) {
				// ディレクトリの場合は再帰
				backupAppDataFile(dataInfo[i], targetFolder + dataInfo[i].getName() + "/");
			} else {
				mBackupSrcFileList.add(dataInfo[i]);
			}
		}

		return retException;
	}

	/**
	 *  EleNote DB File Path
	 * */
	public String getEleNoteDatabasePath() {
		// Creating the database directory when it is absent lets a restore open its output file
		// even when that directory does not exist yet.
		if (!mContext.getDatabasePath(ELENOTE_DATABASE_FILENAME).getParentFile().exists()) {
			mContext.getDatabasePath(ELENOTE_DATABASE_FILENAME).getParentFile().mkdirs();
		}
		return mContext.getDatabasePath(ELENOTE_DATABASE_FILENAME).getPath();
	}

	/**
	 *  Contents DB Path
	 * */
	private String getContentsDatabasePath() {
		if (!mContext.getDatabasePath(ELENOTE_CONTENTS_DATABASE_FILENAME).getParentFile().exists()) {
			mContext.getDatabasePath(ELENOTE_CONTENTS_DATABASE_FILENAME).getParentFile().mkdirs();
		}
		return mContext.getDatabasePath(ELENOTE_CONTENTS_DATABASE_FILENAME).getPath();
	}

	/**
	 *  Handwrite DB Path
	 * */
	private String getHandwriteDatabasePath() {
		if (!mContext.getDatabasePath(HANDWRITE_DATABASE_FILENAME).getParentFile().exists()) {
			mContext.getDatabasePath(HANDWRITE_DATABASE_FILENAME).getParentFile().mkdirs();
		}
		return mContext.getDatabasePath(HANDWRITE_DATABASE_FILENAME).getPath();
	}

	/**
	 *  Information DB Path
	 * */
	public String getInfomationDatabasePath() {
		if (!mContext.getDatabasePath(INFORMATION_DATABASE_FILENAME).getParentFile().exists()) {
			mContext.getDatabasePath(INFORMATION_DATABASE_FILENAME).getParentFile().mkdirs();
		}
		return mContext.getDatabasePath(INFORMATION_DATABASE_FILENAME).getPath();
	}

	/**
	 *  Custom DB Path
	 * */
	public String getCustomDatabasePath() {
		if (!mContext.getDatabasePath(CUSTOM_DATABASE_FILENAME).getParentFile().exists()) {
			mContext.getDatabasePath(CUSTOM_DATABASE_FILENAME).getParentFile().mkdirs();
		}
		return mContext.getDatabasePath(CUSTOM_DATABASE_FILENAME).getPath();
	}

	/**
	 * Private Preference Path
	 * @return privateプリファレンスのフルパス
	 */
	private String getPrivatePreferencePath() {
		// The path is built from the app data directory, and shared_prefs is created if absent so
		// a restore can write into it.
		String filePreferences = mContext.getApplicationInfo().dataDir + PREFERENCE_DIRECTORY_PATH + mEleNotePrivateSrcPreferenceFileName;
		File folder = new File(mContext.getApplicationInfo().dataDir + PREFERENCE_DIRECTORY_PATH);
		if(!folder.exists()) {
			folder.mkdirs();
		}
		return filePreferences;
	}

	/**
	 * Public Preference Path
	 * @return publicプリファレンスのフルパス
	 */
	private String getPublicPreferencePath() {
		String filePreferences = mContext.getApplicationInfo().dataDir + PREFERENCE_DIRECTORY_PATH + mEleNotePublicSrcPreferenceFileName;
		File folder = new File(mContext.getApplicationInfo().dataDir + PREFERENCE_DIRECTORY_PATH);
		if(!folder.exists()) {
			folder.mkdirs();
		}
		return filePreferences;
	}

	/**
	 * Custom Preference Path
	 * @return customプリファレンスのフルパス
	 */
	private String getCustomPreferencePath() {
		String filePreferences = mContext.getApplicationInfo().dataDir + PREFERENCE_DIRECTORY_PATH + mEleNoteCustomBackupSrcPreferenceFileName;
		File folder = new File(mContext.getApplicationInfo().dataDir + PREFERENCE_DIRECTORY_PATH);
		if(!folder.exists()) {
			folder.mkdirs();
		}
		return filePreferences;
	}

}
