/*
 * Packs a one-entry zip in the app cache, then takes GoogleDriveUtil through a whole backup cycle.
 * The backup folder starts absent and is created, then receives the zip and lists it with its name
 * and byte size. Extraction then writes the entry back under BackupFileManager.TMP_SD_PATH. The
 * order matters because each later step looks the folder up again through getFolder.
 */
package jp.co.velbemex.android.elenote.contents.util;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.velbemex.android.elenote.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J31's Drive part: a backup file goes up into the backup folder, is listed, and comes back unpacked. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveUtilTest {

	@Test
	public void uploadedBackupIsListedAndExtracted() throws Exception {
		StartApp.host();
		StartApp.googleAccount("drive@example.com");
		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(RuntimeEnvironment.getApplication(),
				Collections.singleton(DriveScopes.DRIVE)).setSelectedAccountName("drive@example.com");
		Drive service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();
		java.io.File local = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "20261218.eba");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(local));
		zip.putNextEntry(new ZipEntry("ScheduleStreet/note.txt"));
		zip.write("a memo".getBytes("UTF-8"));
		// Closing finishes the archive, so the length checked against the uploaded size is the
		// final one.
		zip.close();

		// A null here shows the account starts with no backup folder, so folderCreate has to run
		// before any folder can be handed on.
		assertNull(GoogleDriveUtil.getFolder(service));
		GoogleDriveUtil.folderCreate(service);
		GoogleDriveUtil.fileCreate(service, GoogleDriveUtil.getFolder(service), local);
		List<File> backups = GoogleDriveUtil.getFileList(service, GoogleDriveUtil.getFolder(service));

		assertEquals(1, backups.size());
		assertEquals("20261218.eba", backups.get(0).getTitle());
		// getFileSize gives a boxed Long, and the cast unboxes it so that the long overload of
		// assertEquals is chosen.
		assertEquals(local.length(), (long) backups.get(0).getFileSize());
		assertTrue(GoogleDriveUtil.extractDriveData(service, backups.get(0)));
		// The entry keeps its inner folder path when extracted, relative to TMP_SD_PATH.
		assertEquals("a memo", new String(Files.readAllBytes(
				new java.io.File(BackupFileManager.TMP_SD_PATH + "ScheduleStreet/note.txt").toPath()), "UTF-8"));
	}
}
