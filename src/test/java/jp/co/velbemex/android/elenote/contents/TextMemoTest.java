/*
 * Robolectric tests of text memos made from the list reached through the month screen's drawer, or
 * from text and files shared by other apps. writeMemo() drives the list's Add button, types into
 * the editor and returns with Back, which saves the memo. The tests check the rows shown in the
 * list against the files in the memo folder on the card. They also cover empty memos, renaming,
 * deleting, a missing file and a screen turned after a share.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.velbemex.android.elenote.R;

import static jp.co.velbemex.android.elenote.contents.MonthMenus.back;
import static jp.co.velbemex.android.elenote.contents.MonthMenus.start;
import static jp.co.velbemex.android.elenote.contents.MonthMenus.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: text memos, from the month screen's drawer and from other apps' shares. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TextMemoTest {
	private MonthMenus menus;

	@Before
	public void openMonth() throws Exception {
		// A new MonthMenus empties the card, so the memo folder starts empty.
		menus = new MonthMenus();
	}

	/**
	 * Add starts the editor, the text is typed, and Back saves it and returns the result to the
	 * list; the editor is returned so the caller can check its result code.
	 */
	private Activity writeMemo(Activity list, String text) {
		list.findViewById(R.id.AddButton).performClick();
		Intent edit = shadowOf(list).getNextStartedActivity();
		Activity editor = start(edit);
		((EditText) editor.findViewById(R.id.text)).setText(text);
		back(editor, list, edit);
		return editor;
	}

	@Test
	public void aNewMemoIsSavedToItsFileAndListedUnderItsFirstLine() throws Exception {
		Activity list = start(menus.drawer("Text memo"));
		// The leading blank line is skipped for the title, giving "Shopping", while the file keeps
		// the text exactly.
		writeMemo(list, "\nShopping\nmilk");

		assertTrue(texts(list).contains("Shopping"));
		File[] files = new File(Environment.getExternalStorageDirectory(), "VELBEMEX/TEXT").listFiles();
		assertEquals(1, files.length);
		assertEquals("\nShopping\nmilk", new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void anEmptyMemoIsNotSaved() {
		Activity list = start(menus.drawer("Text memo"));
		Activity editor = writeMemo(list, "");

		// Empty text ends the editor with RESULT_CANCELED, and no row is added.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		assertEquals(0, ((ListView) list.findViewById(R.id.list)).getCount());
	}

	@Test
	public void anOpenedMemoIsEditedAndThenDeleted() {
		Activity list = start(menus.drawer("Text memo"));
		writeMemo(list, "Call Ann");
		MonthMenus.tapRow(list, R.id.list, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		Activity editor = start(open);
		EditText text = (EditText) editor.findViewById(R.id.text);
		// The memo reads back with a newline added at its end.
		assertEquals("Call Ann\n", text.getText().toString());
		text.setText("Call Ann at 5");
		back(editor, list, open);
		MonthMenus.tapRow(list, R.id.list, 0);
		open = shadowOf(list).getNextStartedActivity();
		editor = start(open);
		assertEquals("Call Ann at 5\n", ((EditText) editor.findViewById(R.id.text)).getText().toString());

		// Options item 1 asks to delete; pressing OK on its dialog confirms.
		shadowOf(editor).clickMenuItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The editor finishes, and its result lets the list drop the row.
		MonthMenus.returnTo(list, open, editor);
		assertTrue(editor.isFinishing());
		assertFalse(texts(list).contains("Call Ann"));
		assertEquals(0, ((ListView) list.findViewById(R.id.list)).getCount());
	}

	private static void rename(Activity list, String title) {
		// ChangeTitle opens a dialog with a text field; answer() types the title and presses OK.
		MonthMenus.contextMenu(list, R.id.list, 0, list.getString(R.string.ChangeTitle));
		MonthMenus.answer(title);
	}

	@Test
	public void aMemoIsRenamedButNotToABlankTitle() {
		Activity list = start(menus.drawer("Text memo"));
		writeMemo(list, "Call Ann");
		// A title of only spaces counts as blank: an error dialog shows ChangeTitleError and the
		// old title stays.
		rename(list, "   ");
		assertEquals(list.getString(R.string.ChangeTitleError),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(texts(list).contains("Call Ann"));
		rename(list, "Errands");
		assertTrue(texts(list).contains("Errands"));
	}

	@Test
	public void aMemoWhoseFileIsGoneDoesNotOpen() {
		Activity list = start(menus.drawer("Text memo"));
		writeMemo(list, "Gone");
		// Every file in the memo folder is deleted while the row is still listed.
		for (File file : new File(Environment.getExternalStorageDirectory(), "VELBEMEX/TEXT").listFiles()) {
			assertTrue(file.delete());
		}
		MonthMenus.tapRow(list, R.id.list, 0);
		// With its file gone, the tap starts no editor.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void aSharedTextStaysOneMemoWhenTheScreenTurns() {
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Train at 7:40");
		ActivityController<TextMemoActivity> shared = Robolectric.buildActivity(TextMemoActivity.class, text).setup();
		// recreate() runs the same share intent again, so one row means the share was not saved
		// twice.
		shared.recreate();
		ShadowLooper.idleMainLooper();

		assertEquals(1, ((ListView) shared.get().findViewById(R.id.list)).getCount());
	}

	@Test
	public void sharedTextAndFilesBecomeMemos() throws Exception {
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Train at 7:40\nplatform 2");
		Activity list = start(text);
		// The visible title is exactly "Train at 7:4", the first line cut to its first 12
		// characters.
		assertTrue(texts(list).contains("Train at 7:4"));

		File shared = new File(Environment.getExternalStorageDirectory(), "Download/notes.txt");
		shared.getParentFile().mkdirs();
		Files.write(shared.toPath(), "from a file".getBytes(StandardCharsets.UTF_8));
		// A text/plain share with a file URI in EXTRA_STREAM makes the file's content a memo.
		Intent file = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		list = start(file);
		assertEquals(2, ((ListView) list.findViewById(R.id.list)).getCount());
		File[] memos = new File(Environment.getExternalStorageDirectory(), "VELBEMEX/TEXT").listFiles();
		// One file per memo, whether it came from shared text or a shared file.
		assertEquals(2, memos.length);
	}
}
