/*
 * Describes one backup folder found for restore: its name and path, the name and path of each
 * database backup it holds, and flags telling what kind of backup it is. The restore screen reads
 * these through the getters, while setView shows only the folder name and the folder's
 * last-modified time.
 */
package jp.co.velbemex.android.elenote.contents.container;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.util.LayoutParams;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * データ型
 * リスト型クラス
 */
public class RestoreData extends ListData {
	private static final String TAG = RestoreData.class.getSimpleName();
	/**
	 * Folder name set by setName and shown as the row title.
	 */
	private String mDirName;
	/**
	 * Folder path set by setPath; setView reads its modification time.
	 */
	private String mDirPath;
	/**
	 * Each DB backup is kept as a pair of fields, a file name and a full path, set by
	 * setXxxDbFileName and setXxxDbFilePath and read back by getXxxDbName and getXxxDbPath.
	 */
	private String mCalendarDbBackupFile;
	private String mCalendarDbBackupFilePath;
	private String mMainDbBackupFile;
	private String mMainDbBackupFilePath;
	private String mContentsDbBackupFile;
	private String mContentsDbBackupFilePath;
	/**
	 * Flag telling whether this folder is an VelbemexNote backup. Only set and read here.
	 */
	private boolean mElenoteBackupFile;
	private String mInformationDbBackupFile;
	private String mInformationDbBackupFilePath;
	private String mShukatsuDbBackupFile;
	private String mShukatsuDbBackupFilePath;
	/**
	 * Flag telling whether the folder holds the backup that the Shukatsu pair describes; set and
	 * read only through setShukatsuBackupFile and getShukatsuBackupFile.
	 */
	private boolean mShukatsuBackupFile;
	/**
	 * Shares its name with the isAgeBackupFile getter, which Java allows because fields and
	 * methods are in separate namespaces.
	 */
	private boolean isAgeBackupFile;
	/**
	 * Age backup pair; unlike the other pairs, its accessors keep the field names, as
	 * getmAgeDbBackupFile and getmAgeDbBackupFilePath.
	 */
	private String mAgeDbBackupFile;
	private String mAgeDbBackupFilePath;
	private String mTegakimemoDbBackupFile;
	private String mTegakimemoDbBackupFilePath;

	/**
	 * The custom dictionary backup pair uses getCustomDbBackupFile and getCustomDbBackupFileName,
	 * named after the fields rather than the DbName/DbPath pattern.
	 */
	private String mCustomDbBackupFile;
	private String mCustomDbBackupFileName;


	/**
	 * Plain accessors; none of them check or copy the values they pass through.
	 */
	public String getmAgeDbBackupFile() {
		return mAgeDbBackupFile;
	}
	public void setmAgeDbBackupFile(String mAgeDbBackupFile) {
		this.mAgeDbBackupFile = mAgeDbBackupFile;
	}
	public String getmAgeDbBackupFilePath() {
		return mAgeDbBackupFilePath;
	}
	public void setmAgeDbBackupFilePath(String mAgeDbBackupFilePath) {
		this.mAgeDbBackupFilePath = mAgeDbBackupFilePath;
	}
	public boolean isAgeBackupFile() {
		return isAgeBackupFile;
	}
	public void setAgeBackupFile(boolean isAgeBackupFile) {
		this.isAgeBackupFile = isAgeBackupFile;
	}

	/**
	 * The folder name that the row shows as its title.
	 */
	public void setName(String dirName) {
		this.mDirName = dirName;
	}
	/**
	 * The folder path; setView reads its last-modified time, so it must be set before the row is
	 * drawn.
	 */
	public void setPath(String dirPath) {
		this.mDirPath = dirPath;
	}
	public void setCalendarDbFileName(final String calendarDbFile) {
		this.mCalendarDbBackupFile = calendarDbFile;
	}
	public void setCalendarDbFilePath(final String calendarDbFilePath) {
		this.mCalendarDbBackupFilePath = calendarDbFilePath;
	}
	public void setMainDbFileName(final String mainDbFile) {
		this.mMainDbBackupFile = mainDbFile;
	}
	public void setMainDbFilePath(final String mainDbFilePath) {
		this.mMainDbBackupFilePath = mainDbFilePath;
	}
	public void setContentsDbFileName(final String contentsDbFile) {
		this.mContentsDbBackupFile = contentsDbFile;
	}
	public void setContentsDbFilePath(final String contentsDbFilePath) {
		this.mContentsDbBackupFilePath = contentsDbFilePath;
	}
	public void setTegakimemoDbFileName(final String dbfile) {
		this.mTegakimemoDbBackupFile = dbfile;
	}
	public void setTegakimemoDbFilePath(final String dbpath) {
		this.mTegakimemoDbBackupFilePath = dbpath;
	}
	public void setElenoteBackupFile(final boolean elenoteBackupFile) {
		this.mElenoteBackupFile = elenoteBackupFile;
	}
	public void setInformationDbFileName(final String informationDbFileName) {
		this.mInformationDbBackupFile = informationDbFileName;
	}
	public void setInformationDbFilePath(final String informationDbFilePath) {
		this.mInformationDbBackupFilePath = informationDbFilePath;
	}
	public void setShukatsuDbFileName(final String shukatsuDbFileName) {
		this.mShukatsuDbBackupFile = shukatsuDbFileName;
	}
	public void setShukatsuDbFilePath(final String shukatsuDbFilePath) {
		this.mShukatsuDbBackupFilePath = shukatsuDbFilePath;
	}
	public void setShukatsuBackupFile(final boolean shukatsuBackupFile) {
		this.mShukatsuBackupFile = shukatsuBackupFile;
	}

	public String getName() {
		return this.mDirName;
	}
	public String getPath() {
		return this.mDirPath;
	}
	public String getCalendarDbName() {
		return this.mCalendarDbBackupFile;
	}
	public String getCalendarDbPath() {
		return this.mCalendarDbBackupFilePath;
	}
	public String getMainDbName() {
		return this.mMainDbBackupFile;
	}
	public String getMainDbPath() {
		return this.mMainDbBackupFilePath;
	}
	public String getContentsDbName() {
		return this.mContentsDbBackupFile;
	}
	public String getContentsDbPath() {
		return this.mContentsDbBackupFilePath;
	}
	public String getTegakimemoDbName() {
		return this.mTegakimemoDbBackupFile;
	}
	public String getTegakimemoDbPath() {
		return this.mTegakimemoDbBackupFilePath;
	}
	public boolean getElenoteBackupFile() {
		return this.mElenoteBackupFile;
	}
	public String getInformationDbName() {
		return this.mInformationDbBackupFile;
	}
	public String getInformationDbPath() {
		return this.mInformationDbBackupFilePath;
	}
	public String getShukatsuDbName() {
		return this.mShukatsuDbBackupFile;
	}
	public String getShukatsuDbPath() {
		return this.mShukatsuDbBackupFilePath;
	}
	public boolean getShukatsuBackupFile() {
		return this.mShukatsuBackupFile;
	}

	/**
	 * カスタム辞書バックアップファイルの取得
	 */
	public String getCustomDbBackupFile() {
		return mCustomDbBackupFile;
	}
	/**
	 * カスタム辞書バックアップファイルの設定
	 */
	public void setCustomDbBackupFile(String customDbBackupFile) {
		this.mCustomDbBackupFile = customDbBackupFile;
	}
	/**
	 * カスタム辞書バックアップファイル名の取得
	 */
	public String getCustomDbBackupFileName() {
		return mCustomDbBackupFileName;
	}
	/**
	 * カスタム辞書バックアップファイル名の設定
	 */
	public void setCustomDbBackupFileName(String customDbBackupFileName) {
		this.mCustomDbBackupFileName = customDbBackupFileName;
	}

	/**
	 * ListViewに従う、リストを設定
	 * @param inflater LayoutInflater
	 * @param view ViewGroup
	 */
	@Override
	public void setView(LayoutInflater inflater, ViewGroup view) {
		LogWriter.d(TAG, "DebugLog.");
		// Reuses a child with id restoreItemLayout when present; otherwise inflates
		// bk_restore_item and appends it at fill-width.
		LinearLayout subView = (LinearLayout)view.findViewById(R.id.restoreItemLayout);

		if(subView == null){
			subView = (LinearLayout)inflater.inflate(R.layout.bk_restore_item, null);

			// レイアウトを設定
			view.addView(subView,LayoutParams.F_W_PARAMS);
		}
	      //ファイル名を設定
		TextView titleText = (TextView)subView.findViewById(R.id.restore_file_name);
		titleText.setText( this.getName() );

		// 保存日時
		File file = new File(this.getPath());
		// File.lastModified returns 0 when the path does not exist, which shows as the epoch
		// start.
		long date = file.lastModified();
		Date dayTime = new Date(date);

		// Both date and time use MEDIUM style, so this row shows seconds, unlike the mail, photo
		// and text rows that use a SHORT time.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
		TextView initTitle = (TextView)subView.findViewById(R.id.backup_file_timestamp);
		initTitle.setText(df.format(dayTime));


	}
}
