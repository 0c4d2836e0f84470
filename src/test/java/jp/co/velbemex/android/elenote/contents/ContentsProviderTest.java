/*
 * Exercises the contents provider through the application's ContentResolver, with URIs under the
 * contents authority. The tests cover queries, inserts, updates, MIME types, icon streams and the
 * refusal of unknown paths. Memos are created by starting the app with ACTION_SEND intents through
 * MonthMenus.start, as sharing from another app would. They are then read back or opened with the
 * app's own VIEW action, whose type view resolves through the provider. Every test starts from
 * host and MonthMenus.sdcard.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;

import static jp.co.velbemex.android.elenote.contents.MonthMenus.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** J32: the contents provider as other apps reach it through the manifest's authority. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContentsProviderTest {
	private static final String CONTENTS = "content://jp.co.velbemex.android.elenote.contents/";
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/** Other apps reach the provider with no screen of this app open. */
	@Before
	public void host() throws Exception {
		StartApp.host();
		MonthMenus.sdcard();
	}

	/**
	 * Reads the whole stream in 4096-byte chunks and closes it, so whole files can be compared
	 * byte by byte.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Raw bytes of a drawable resource, for comparison with what the provider streams for an icon.
	 */
	private static byte[] drawable(int id) throws Exception {
		return read(RuntimeEnvironment.getApplication().getResources().openRawResource(id));
	}

	@Test
	public void memoRowsAreReadAndAMemoOpensThroughTheViewAction() throws Exception {
		// The shared text becomes a memo whose title is its first line, "Agenda".
		start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Agenda\nbudget"));
		Cursor texts = resolver.query(Uri.parse(CONTENTS + "textmemo"), new String[] {"rowid", "titlename"}, null, null, null);
		assertTrue(texts.moveToFirst());
		assertEquals("Agenda", texts.getString(1));
		// The rowid column gives the single memo's URI.
		Uri memo = Uri.parse(CONTENTS + "textmemo/" + texts.getLong(0));
		texts.close();

		assertEquals("jp.co.velbemex.android.contents.cursor.item/textmemo", resolver.getType(memo));
		Activity editor = start(view("textmemo/" + memo.getLastPathSegment()));
		assertEquals(TextMemoEditActivity.class, editor.getClass());
		// The editor shows the full shared text followed by a newline.
		assertEquals("Agenda\nbudget\n", ((EditText) editor.findViewById(R.id.text)).getText().toString());
	}

	/** What the platform does with a VIEW intent for a memo: its type comes from the provider. */
	private Intent view(String memo) {
		Intent view = new Intent("jp.co.velbemex.android.intent.action.VIEW").setData(Uri.parse(CONTENTS + memo));
		// resolveType asks the provider's getType for the memo URI. setDataAndType keeps both data
		// and type, whereas setData and setType each clear the other.
		return view.setDataAndType(view.getData(), view.resolveType(resolver));
	}

	@Test
	public void photoAndVoiceMemosOpenThroughTheViewAction() throws Exception {
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/one.jpg");
		PhotoMemoTest.picture(picture);
		start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
		// Photo memo 1 is the one the share above created.
		Activity photos = start(view("photomemo/1"));
		// The photo screen hands the picture on to an image viewer with the JPEG type.
		Intent viewer = org.robolectric.Shadows.shadowOf(photos).getNextStartedActivity();
		assertEquals("image/jpeg", viewer.getType());
		// Cancelling the viewer finishes the photo screen too.
		MonthMenus.result(photos, viewer, Activity.RESULT_CANCELED, null);
		assertTrue(photos.isFinishing());

		// Every media source now reports 3000 ms, so the remaining time shows as -00:03.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
		VoiceMemoTest.shareClip();
		Activity voices = start(view("voicememo/1"));
		assertEquals("-00:03", ((android.widget.TextView) voices.findViewById(R.id.endTime)).getText().toString());
		assertTrue(voices.findViewById(R.id.start).isEnabled());
	}

	@Test
	public void otherAppsAddPhotosAndTodoGroupsAndReadTodos() {
		ContentValues photo = new ContentValues();
		photo.put("filename", "/sdcard/VELBEMEX/PHOTO/a.jpg");
		photo.put("titlename", "Receipt");
		// insert returns the new row's URI, which can be queried directly.
		Uri added = resolver.insert(Uri.parse(CONTENTS + "photomemo"), photo);
		Cursor photos = resolver.query(added, new String[] {"titlename"}, null, null, null);
		assertTrue(photos.moveToFirst());
		assertEquals("Receipt", photos.getString(0));
		photos.close();

		ContentValues group = new ContentValues();
		group.put("groupname", "Shop");
		Uri shop = resolver.insert(Uri.parse(CONTENTS + "todogroup"), group);
		ContentValues todo = new ContentValues();
		todo.put("titlename", "Milk");
		// The group's id is the last path segment of the URI that its insert returned.
		todo.put("group_id", Long.parseLong(shop.getLastPathSegment()));
		resolver.insert(Uri.parse(CONTENTS + "todo"), todo);
		Cursor todos = resolver.query(Uri.parse(CONTENTS + "todo"), new String[] {"titlename"}, "group_id=?",
				new String[] {shop.getLastPathSegment()}, null);
		assertEquals(1, todos.getCount());
		todos.close();
		Cursor voices = resolver.query(Uri.parse(CONTENTS + "voicememo"), null, null, null, null);
		assertEquals(0, voices.getCount());
		voices.close();
	}

	@Test
	public void anUpdateThroughATodoGroupsUriChangesThatGroupAlone() {
		ContentValues group = new ContentValues();
		group.put("groupname", "Shop");
		Uri shop = resolver.insert(Uri.parse(CONTENTS + "todogroup"), group);
		group.put("groupname", "Work");
		resolver.insert(Uri.parse(CONTENTS + "todogroup"), group);
		ContentValues renamed = new ContentValues();
		renamed.put("groupname", "Market");
		// An update through a row URI changes one row, and the other group keeps the name "Work".
		assertEquals(1, resolver.update(shop, renamed, null, null));
		Cursor groups = resolver.query(Uri.parse(CONTENTS + "todogroup"), new String[] {"groupname"}, "groupname=?",
				new String[] {"Work"}, null);
		assertEquals(1, groups.getCount());
		groups.close();
	}

	@Test
	public void iconFilesAreServedForEachKindAndAPhotoGivesItsThumbnail() throws Exception {
		// Both collection URIs and single row URIs stream the icon for their kind.
		assertArrayEquals(drawable(R.drawable.expanse_icon_memo), read(resolver.openInputStream(Uri.parse(CONTENTS + "textmemo"))));
		assertArrayEquals(drawable(R.drawable.expanse_icon_todo), read(resolver.openInputStream(Uri.parse(CONTENTS + "todo/3"))));
		assertArrayEquals(drawable(R.drawable.expanse_icon_voice), read(resolver.openInputStream(Uri.parse(CONTENTS + "voicememo"))));

		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/one.jpg");
		PhotoMemoTest.picture(picture);
		start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
		Cursor photo = resolver.query(Uri.parse(CONTENTS + "photomemo/1"), new String[] {"filename"}, null, null, null);
		assertTrue(photo.moveToFirst());
		File copy = new File(photo.getString(0));
		photo.close();
		// The thumbnail sits in a Thumbnails folder beside the copied photo and has the same file
		// name.
		File thumbnail = new File(copy.getParentFile(), "Thumbnails/" + copy.getName());
		assertArrayEquals(Files.readAllBytes(thumbnail.toPath()), read(resolver.openInputStream(Uri.parse(CONTENTS + "photomemo/1"))));
		ContentValues untitled = new ContentValues();
		untitled.put("filename", "");
		untitled.put("titlename", "");
		// A photo row with an empty filename streams the default picture instead of a thumbnail.
		Uri plain = resolver.insert(Uri.parse(CONTENTS + "photomemo"), untitled);
		assertArrayEquals(drawable(R.drawable.ic_contact_picture), read(resolver.openInputStream(plain)));
	}

	@Test
	public void unknownUrisAreRefused() {
		try {
			resolver.query(Uri.parse(CONTENTS + "nothing"), null, null, null, null);
			// Reached only if the query returns instead of throwing IllegalArgumentException.
			fail("a path the contents provider does not know names no table");
		} catch (IllegalArgumentException expected) {
		}
	}
}
