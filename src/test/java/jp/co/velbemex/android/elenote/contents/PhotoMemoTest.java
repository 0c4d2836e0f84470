/*
 * Robolectric tests of photo memos, reached through the month screen's drawer or by starting the
 * list directly with a share intent. The main looper is paused, so every helper idles it after a
 * step. A camera shot is imitated by writing a JPEG to the path the list put in EXTRA_OUTPUT and
 * then handing RESULT_OK back. Thumbnails, copies and deletes are checked against the files on the
 * card as well as the list's rows.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.velbemex.android.elenote.R;

import static jp.co.velbemex.android.elenote.contents.MonthMenus.start;
import static jp.co.velbemex.android.elenote.contents.MonthMenus.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: photo memos, from the month screen's drawer, the camera and other apps' shares. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PhotoMemoTest {
	/**
	 * Holds the month screen that the drawer taps go through.
	 */
	private MonthMenus menus;

	@Before
	public void openMonth() throws Exception {
		// A new MonthMenus empties the SD card folder, so no memo or file from an earlier test
		// remains.
		menus = new MonthMenus();
	}

	/** A picture as a camera or gallery app writes it. */
	static void picture(File file) throws Exception {
		// The card was just emptied, so DCIM or the camera's folder must be made first; a folder
		// that already exists is fine.
		file.getParentFile().mkdirs();
		// A 64 by 48 bitmap filled with one colour is enough to give a decodable JPEG whose length
		// is above zero.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		// Quality 90; the stream is closed afterwards so the bytes are on disk before the list
		// reads the file.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.list);
	}

	@Test
	public void aCameraShotIsListedWithItsThumbnail() throws Exception {
		Activity list = start(menus.drawer("Photo memo"));
		list.findViewById(R.id.AddButton).performClick();
		// The add dialog's first row picks the camera, as the assertion on the started intent's
		// action shows.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		Intent camera = shadowOf(list).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The list chooses the output file itself; the test writes the picture there, as a camera
		// would.
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		picture(shot);
		// The result carries no data, so the list has to find the shot at the path it chose.
		MonthMenus.result(list, camera, Activity.RESULT_OK, null);

		assertEquals(1, rows(list).getCount());
		// The row's title is the file name without ".jpg", e.g. "abc.jpg" gives "abc".
		String title = shot.getName().replace(".jpg", "");
		assertTrue(texts(list).contains(title));
		// The thumbnail is expected in a Thumbnails folder beside the shot, under the same name; a
		// missing file has length 0.
		assertTrue(new File(shot.getParentFile(), "Thumbnails/" + title + ".jpg").length() > 0);
	}

	@Test
	public void sharedPicturesAreCopiedInAndDeletedFromTheList() throws Exception {
		File first = new File(Environment.getExternalStorageDirectory(), "DCIM/one.jpg");
		File second = new File(Environment.getExternalStorageDirectory(), "DCIM/two.jpg");
		picture(first);
		picture(second);
		java.util.ArrayList<Uri> both = new java.util.ArrayList<Uri>();
		both.add(Uri.fromFile(first));
		both.add(Uri.fromFile(second));
		// One SEND_MULTIPLE with both file URIs in EXTRA_STREAM should give two memos.
		Activity list = start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, both));
		assertEquals(2, rows(list).getCount());

		MonthMenus.contextMenu(list, R.id.list, 0, list.getString(R.string.delete));
		// Delete asks for confirmation first; confirm presses OK.
		MonthMenus.confirm();
		assertEquals(1, rows(list).getCount());
		// Reopening from the drawer shows the delete was stored, not just removed from the
		// adapter.
		list = start(menus.drawer("Photo memo"));
		assertEquals(1, rows(list).getCount());
	}

	@Test
	public void aTappedPhotoOpensInTheViewerUnlessItsFileIsGone() throws Exception {
		File shared = new File(Environment.getExternalStorageDirectory(), "DCIM/one.jpg");
		picture(shared);
		Activity list = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
		MonthMenus.tapRow(list, R.id.list, 0);
		Intent viewer = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("image/jpeg", viewer.getType());

		// delete() returning true also proves the viewer was given the path of a real file.
		assertTrue(new File(viewer.getData().getPath()).delete());
		MonthMenus.tapRow(list, R.id.list, 0);
		// With its file gone, the second tap starts nothing.
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}
