package jp.co.velbemex.android.elenote.contents;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.calendar.PreferenceActivity;
import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;
import jp.co.velbemex.android.elenote.contents.util.BackupFileManager;
import jp.co.velbemex.android.elenote.contents.util.GoogleDriveUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J30 and J31: backup and restore through the screens, on the device and on Google Drive. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BackupRestoreTest {

	/**
	 * Application context used by write, read and the assertions, set again in host before each
	 * test.
	 */
	private Context app;

	@Before
	public void host() throws Exception {
		StartApp.host();
		// AsyncTask background work then runs at once on the thread that executes the task,
		// instead of on a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		// The device keeps one SD card: the code holds its paths in statics made at the first use.
		File sdCard = new File(BackupFileManager.VELBEMEX_SD_PATH).getParentFile();
		// Environment.getExternalStorageDirectory() then returns the same root that
		// BackupFileManager's paths start from, so the test's own file paths and the app's paths
		// agree.
		ShadowEnvironment.setExternalStorageDirectory(sdCard.toPath());
		// Runs on the VELBEMEX folder before each test; the restore lists below always pick row 0,
		// so they depend on what this folder holds.
		CloudBackupProgressActivity.clean(new File(sdCard, "VELBEMEX"));
	}

	/**
	 * setup takes the activity through create, start and resume. Draining the looper afterwards
	 * runs anything those callbacks posted before the caller looks at views.
	 */
	private static Activity launch(Intent intent) {
		Activity activity = Robolectric.buildActivity(StartApp.activityClass(intent), intent).setup().get();
		ShadowLooper.idleMainLooper();
		StartApp.print(activity);
		return activity;
	}

	/**
	 * Returns null when nothing was started, so callers can tell that a click kept the user on the
	 * same screen. getNextStartedActivity removes the intent from the shadow's queue, so each
	 * started screen is launched only once.
	 */
	private static Activity next(Activity activity) {
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Draining the looper first records any startActivity calls that handlers posted.
		return intent == null ? null : launch(intent);
	}

	private static Activity click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return next(activity);
	}

	/**
	 * The row view comes straight from the adapter with no recycled view, so the list needs no
	 * layout. The position is also passed as the row id.
	 */
	private static Activity clickRow(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return next(activity);
	}

	/** Lets the screens' worker threads run until the condition holds. */
	private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// At most 400 rounds of 50 ms, about 20 seconds. A timeout ends silently, so the assertion
		// after the wait is the one that fails. Each round drains the main looper, which delivers
		// what the worker threads posted back.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The screen that the activity starts once its work ends. */
	private static Activity awaitNext(Activity activity) throws InterruptedException {
		// Peeking leaves the intent queued, so next can still take it and launch it.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return next(activity);
	}

	/** Runs the screen that the activity started for a result, and hands the result back. */
	private static void forResult(Activity activity, Intent data, int resultCode) throws InterruptedException {
		waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The start for a result is also queued as a plain started activity. It is dropped here so
		// that a later next or awaitNext does not launch the same screen a second time.
		shadowOf(activity).getNextStartedActivity();
		// With no data given, the child screen really runs and its own result is passed back.
		// Otherwise the given data and code are delivered as if the requested screen had returned
		// them, as for the account picker.
		if (data == null) {
			Activity child = launch(intent);
			// A finishing child has set its final result code and intent.
			waitUntil(child::isFinishing);
			resultCode = shadowOf(child).getResultCode();
			data = shadowOf(child).getResultIntent();
		}
		// receiveResult pairs the request intent with its request code and calls the activity's
		// onActivityResult.
		shadowOf(activity).receiveResult(intent, resultCode, data);
		ShadowLooper.idleMainLooper();
	}

	/** A plan, a todo, a memo title and the time input kind: what the user has when backing up. */
	private void write(String plan, String todo, String memo, String timeKind) {
		SQLiteDatabase db = new jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper(app).getWritableDatabase();
		db.delete("Events", null, null);
		ContentValues values = new ContentValues();
		values.put("calendar_id", 1);
		values.put("title", plan);
		values.put("dtstart", 1766016000000L);
		// The event lasts one hour: 1766019600000 − 1766016000000 = 3,600,000 ms.
		values.put("dtend", 1766019600000L);
		values.put("allDay", 0);
		values.put("hasAlarm", 0);
		db.insert("Events", null, values);
		db.close();
		// getWritableDatabase creates the main database file if it is absent, so that file exists
		// before the screens run.
		new MainDBHelper(app).getWritableDatabase().close();
		db = new jp.co.velbemex.android.elenote.contents.database.ContentDBHelper(app).getWritableDatabase();
		db.delete("todo_datas", null, null);
		values = new ContentValues();
		values.put("titlename", todo);
		values.put("status", 0);
		db.insert("todo_datas", null, values);
		db.delete("text_titles", null, null);
		values = new ContentValues();
		values.put("filename", "memo1.txt");
		values.put("titlename", memo);
		db.insert("text_titles", null, values);
		db.close();
		// For example, the kind "default" is stored as "use_timepicker_default", the string the
		// local test later finds in the backed-up preference XML. commit writes synchronously, so
		// a backup started right after sees the new value.
		EleNotePackageUtil.getEleNotePreference(app).edit().putString("use_timepicker_choice", "use_timepicker_" + timeKind).commit();
	}

	private String read(SQLiteOpenHelper helper, String table, String column) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(table, new String[] {column}, null, null, null, null, null);
		// Returns null on an empty table. The cursor and the database are closed each time, so
		// every call opens its own.
		String value = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		db.close();
		return value;
	}

	@Test
	public void driveBackupIsRestoredFromDriveAndAsAMailAttachment() throws Exception {
		StartApp.googleAccount("backup@example.com");
		// The storage root reports 100000 blocks with 50000 free and 50000 available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		Activity settings = backupSettings();
		// Row 2 of the backup settings opens the account screen, where row 0 asks for an account
		// for a result.
		Activity account = clickRow(settings, R.id.pref_list, 2);
		ListView accountRow = (ListView) account.findViewById(R.id.pref_list);
		accountRow.performItemClick(accountRow.getAdapter().getView(0, null, accountRow), 0, 0);
		// Hands back the account name with RESULT_OK, as the platform's account chooser would.
		forResult(account, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "backup@example.com"), Activity.RESULT_OK);
		waitUntil(() -> StartApp.visibleTexts(account.getWindow().getDecorView()).contains("backup@example.com"));
		StartApp.print(account);

		write("Dentist", "Buy milk", "Shopping", "default");
		// Row 0 opens the backup screen. The typed name becomes the backup's name and is later
		// searched for in the Drive file list.
		Activity backup = clickRow(settings, R.id.pref_list, 0);
		((EditText) backup.findViewById(R.id.backup_file_name)).setText("drivebackup");
		Activity type = click(backup, R.id.backupNext);
		// Picks the second backup type. This run ends on CloudBackupEndActivity, whereas the local
		// test keeps the default type and ends on BackupRestoreEndActivity.
		clickRow(type, R.id.lv_select_type, 1);
		((BackupSelectTypeActivity) type).onNextBtnClicked(null);
		Activity attention = next(type);
		assertPageShips(attention);
		Activity progress = click(attention, R.id.backupExecute);
		// The progress screen starts a screen for a result. That screen runs for real, and its
		// result is passed back before the upload goes on.
		forResult(progress, null, 0);
		Activity end = awaitNext(progress);
		assertEquals(CloudBackupEndActivity.class, end.getClass());

		// Other values are written so that a successful restore is visible as the first values
		// coming back.
		write("Gym", "Sell car", "Nothing", "original");
		Activity restoreType = clickRow(settings, R.id.pref_list, 1);
		clickRow(restoreType, R.id.lv_select_type, 1);
		((RestoreSelectTypeActivity) restoreType).onNextBtnClicked(null);
		Activity files = next(restoreType);
		// The Drive file list fills in the background, so the test waits until the backup's name
		// is on screen.
		waitUntil(() -> StartApp.visibleTexts(files.getWindow().getDecorView()).contains("drivebackup"));
		StartApp.print(files);
		Activity extract = clickRow(files, R.id.restore_file_list, 0);
		restoreFrom(awaitNext(extract));
		assertRestored();

		// The same backup as a mail attachment: the mail app opens the .eba file with this app.
		write("Gym", "Sell car", "Nothing", "original");
		// A Drive client for the same account reads the uploaded file directly, bypassing the
		// app's screens.
		Drive drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
				GoogleAccountCredential.usingOAuth2(app, Collections.singleton(DriveScopes.DRIVE))
						.setSelectedAccountName("backup@example.com")).build();
		File attachment = new File(app.getCacheDir(), "drivebackup.eba");
		// Takes the first file listed in the app's Drive folder and copies its content into the
		// cache as drivebackup.eba.
		try (InputStream in = drive.files().get(GoogleDriveUtil.getFileList(drive, GoogleDriveUtil.getFolder(drive))
				.get(0).getId()).executeMediaAsInputStream()) {
			Files.copy(in, attachment.toPath());
		}
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(attachment), "application/vnd.velbemex.schedulest");
		// Launching the view intent opens the screen that takes the file. awaitNext then follows
		// it to the screen that offers the apps to restore.
		restoreFrom(awaitNext(launch(view)));
		assertRestored();
	}

	/** Restores what the backup file held, from the screen that offers its apps to the end screen. */
	private void restoreFrom(Activity apps) throws Exception {
		assertEquals(CloudRestoreSelectApplicationActivity.class, apps.getClass());
		Activity attention = click(apps, R.id.restoreNext);
		assertPageShips(attention);
		Activity progress = click(attention, R.id.backupExecute);
		forResult(progress, null, 0);
		assertEquals(BackupRestoreEndActivity.class, awaitNext(progress).getClass());
	}

	/** The attention screen's page is one of the app's assets. */
	private void assertPageShips(Activity attention) throws IOException {
		String page = shadowOf((WebView) attention.findViewById(R.id.webView1)).getLastLoadedUrl();
		app.getAssets().open(page.replace("file:///android_asset/", "")).close();
	}

	private void assertRestored() {
		assertEquals("Dentist", read(new jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper(app), "Events", "title"));
		assertEquals("Buy milk", read(new jp.co.velbemex.android.elenote.contents.database.ContentDBHelper(app), "todo_datas", "titlename"));
		assertEquals("Shopping", read(new jp.co.velbemex.android.elenote.contents.database.ContentDBHelper(app), "text_titles", "titlename"));
		// The settings screen's time input row shows the kind that the backup held (am/pm).
		clickRow(launch(new Intent(app, PreferenceActivity.class)), R.id.pref_list, 6);
		// Position 1 must be checked after restoring a backup made with "default" over the value
		// "original".
		assertEquals(1, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCheckedItemPosition());
	}

	@Test
	public void localBackupThenRestoreBringsBackPlansTodosAndMemos() throws Exception {
		write("Dentist", "Buy milk", "Shopping", "default");
		Activity settings = backupSettings();
		Activity backup = clickRow(settings, R.id.pref_list, 0);
		((EditText) backup.findViewById(R.id.backup_file_name)).setText("mybackup");
		Activity type = click(backup, R.id.backupNext);
		((BackupSelectTypeActivity) type).onNextBtnClicked(null);
		Activity attention = next(type);
		Activity progress = click(attention, R.id.backupExecute);
		Activity end = next(progress);
		assertEquals(BackupRestoreEndActivity.class, end.getClass());

		write("Gym", "Sell car", "Nothing", "original");
		Activity restoreType = clickRow(settings, R.id.pref_list, 1);
		((RestoreSelectTypeActivity) restoreType).onNextBtnClicked(null);
		Activity list = next(restoreType);
		Activity select = clickRow(list, R.id.restore_file_list, 0);
		Activity rAttention = click(select, R.id.restoreNext);
		Activity rProgress = click(rAttention, R.id.restoreExecute);
		Activity rEnd = next(rProgress);
		assertEquals(BackupRestoreEndActivity.class, rEnd.getClass());

		assertRestored();
		// The backup folder is named after the typed name, and the preference copy inside it is
		// "<name>_<package>.preference.xml". The XML must hold the value from before the
		// overwrite.
		assertTrue(new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "VELBEMEX/BACKUP/"
				+ "mybackup/mybackup_" + app.getPackageName() + ".preference.xml").toPath()), "UTF-8")
				.contains("<string name=\"use_timepicker_choice\">use_timepicker_default</string>"));
	}

	/** The settings' backup row, as the calendar's menu opens the settings. */
	private Activity backupSettings() {
		// Row 3 of the main settings opens the backup settings.
		Activity settings = clickRow(launch(new Intent(app, PreferenceActivity.class)), R.id.pref_list, 3);
		assertEquals(BackupRestorePreferenceActivity.class, settings.getClass());
		return settings;
	}

	/** Opens the restore list on the device from the backup settings and picks its first backup. */
	private Activity chooseLocalBackup() {
		// Row 1 opens the restore type screen. Leaving the default type and pressing Next lists
		// the backups on the device.
		Activity restoreType = clickRow(backupSettings(), R.id.pref_list, 1);
		((RestoreSelectTypeActivity) restoreType).onNextBtnClicked(null);
		return clickRow(next(restoreType), R.id.restore_file_list, 0);
	}

	private static File backupFolder(String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), "VELBEMEX/BACKUP/" + name);
		// mkdirs creates the parents too, and it does nothing if the folder already exists.
		folder.mkdirs();
		return folder;
	}

	@Test
	public void restoreRefusesAFolderWithoutBackupAndANewerDatabase() throws Exception {
		// A backup folder that holds no files at all.
		File empty = backupFolder("empty");
		Activity select = chooseLocalBackup();
		select.findViewById(R.id.restoreNext).performClick();
		assertEquals(app.getString(R.string.check_no_backupfile), ShadowToast.getTextOfLatestToast());
		// A refused restore starts no screen.
		assertNull(shadowOf(select).getNextStartedActivity());

		// Removing the empty folder makes the next folder created here the first row of the list.
		empty.delete();
		// The file is named "<folder>_calendar". The user_version written next must make the app
		// show restore_db_version_error.
		SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(new File(backupFolder("newer"), "newer_calendar"), null);
		newer.setVersion(45);
		newer.close();
		select = chooseLocalBackup();
		select.findViewById(R.id.restoreNext).performClick();
		// The version check reports through a dialog, which appears only after the looper is
		// drained.
		ShadowLooper.idleMainLooper();
		assertEquals(app.getString(R.string.restore_db_version_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(select).getNextStartedActivity());
	}

	@Test
	public void anAgeDiaryBackupIsOfferedOnlyWithAgeDiaryInstalled() throws Exception {
		File backup = backupFolder("agediary");
		// An empty file named like the age diary's database marks this backup as holding that
		// app's data.
		new File(backup, "agediary_age_database").createNewFile();
		Activity select = chooseLocalBackup();
		// With the package absent, its checkbox stays hidden.
		assertEquals(View.GONE, select.findViewById(R.id.chk_restore_agediary).getVisibility());

		PackageInfo ageDiary = new PackageInfo();
		ageDiary.packageName = "jp.co.velbemex.android.elenote.calendarview.agediary";
		ageDiary.applicationInfo = new ApplicationInfo();
		ageDiary.applicationInfo.packageName = ageDiary.packageName;
		ageDiary.applicationInfo.processName = ageDiary.packageName;
		// Once this package is registered, the package manager reports it installed. A fresh
		// select screen then checks again.
		shadowOf(app.getPackageManager()).installPackage(ageDiary);
		select = chooseLocalBackup();
		assertEquals(View.VISIBLE, select.findViewById(R.id.chk_restore_agediary).getVisibility());
		// With the checkbox shown, Next proceeds to the attention screen.
		assertEquals(BackupRestoreAttentionActivity.class, click(select, R.id.restoreNext).getClass());
	}

	@Test
	public void aFullDriveStopsTheBackupWithItsMessage() throws Exception {
		StartApp.googleAccount("full@example.com");
		// The account is stored directly, so the account screen is skipped.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CHOSEN_GOOGLE_ACCOUNT", "full@example.com").commit();
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		write("Dentist", "Buy milk", "Shopping", "default");
		// Sets the driveQuota property to 1000 for this backup. The finally block clears it, so
		// later tests run without it.
		System.setProperty("standin.driveQuota", "1000");
		try {
			Activity backup = clickRow(backupSettings(), R.id.pref_list, 0);
			Activity type = click(backup, R.id.backupNext);
			clickRow(type, R.id.lv_select_type, 1);
			((BackupSelectTypeActivity) type).onNextBtnClicked(null);
			Activity progress = click(next(type), R.id.backupExecute);
			forResult(progress, null, 0);
			// This backup ends in an alert dialog instead of an end screen.
			waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		} finally {
			System.clearProperty("standin.driveQuota");
		}
		assertEquals(app.getString(R.string.backup_error_drive_storage_max),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
