/*
 * Robolectric tests of the picker screens that other screens open with the GET_CONTENT action to
 * link memos to a memo. Memos are made by sharing text, a picture or a clip; register() picks a
 * picker from a list's Register menu, pickFirst() checks row 0 and presses register, and
 * returnTo() hands the picker's result back to the screen that opened it. links() then reads the
 * stored link count. Some tests recreate the opening screen between start and result to check that
 * the link still lands. Others cover new captures inside a picker, the twenty-link limit,
 * unchecking, and reporting memos edited from the picker.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.InformationClipboard;

import static jp.co.velbemex.android.elenote.contents.MonthMenus.back;
import static jp.co.velbemex.android.elenote.contents.MonthMenus.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pickers (GET_CONTENT for jp.co.velbemex.android.contents.cursor.item/*), reached as a user links
 * information to a memo: the memo's context menu "Register" lists them by label; each returns the picked
 * memos as retUri[] and retTitle[].
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PickerTest {
	/**
	 * Prefix of the URIs that pickers return; the memo kind and row number follow, e.g. CONTENTS +
	 * "textmemo/1" for the first text memo.
	 */
	private static final String CONTENTS = "content://jp.co.velbemex.android.elenote.contents/";

	@Before
	public void openMonth() throws Exception {
		// Kept only for its side effect: an emptied card and an open month screen.
		new MonthMenus();
		// Gives StatFs on the card directory 100000 blocks, of which 50000 are free and 50000
		// available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// Every media source reports a duration of 3000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	private static Activity textMemos() {
		// The shared text becomes one text memo whose first line, "Agenda", is the title expected
		// back in retTitle.
		return start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Agenda\nbudget"));
	}

	private static Activity photoMemos() throws Exception {
		// The picture is written under DCIM and then shared, giving one photo memo.
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/one.jpg");
		PhotoMemoTest.picture(picture);
		return start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
	}

	/** What a plan screen sends to the text memo picker that the user chose. */
	private static Intent textPicker() {
		// The action and MIME type are what the text memo picker answers; setClassName targets it
		// directly, so no resolution is needed.
		return new Intent("jp.co.velbemex.android.intent.action.GET_CONTENT")
				.setType("jp.co.velbemex.android.contents.cursor.item/textmemo")
				.setClassName("jp.co.velbemex.android.elenote", CalledTextMemoActivity.class.getName());
	}

	/** On the memo list, "Register" on the first memo, then the picker with this label: returns the intent. */
	private static Intent register(Activity list, String picker) {
		// Register opens a second dialog listing the pickers by label, which becomes the latest
		// dialog.
		MonthMenus.contextMenu(list, R.id.list, 0, list.getString(R.string.ContextMenuRegister));
		ListView pickers = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < pickers.getCount(); i++) {
			if (picker.equals(pickers.getItemAtPosition(i).toString())) {
				pickers.performItemClick(pickers.getChildAt(i), i, i);
				ShadowLooper.idleMainLooper();
				// The intent the list started for the chosen picker.
				return shadowOf(list).getNextStartedActivity();
			}
		}
		throw new AssertionError("no picker " + picker);
	}

	/** In the picker, checks the first row and presses the register button. */
	private static Activity pickFirst(Intent intent) {
		// Tapping row 0 checks it; a second tap unchecks it, as
		// aMemoUncheckedBetweenTwoEditsIsNotPicked relies on.
		Activity picker = start(intent);
		MonthMenus.tapRow(picker, R.id.list, 0);
		picker.findViewById(R.id.register).performClick();
		ShadowLooper.idleMainLooper();
		return picker;
	}

	private static int links(String memo) {
		// Reads the stored link count for the given memo kind, with 1 as the second argument,
		// through a new InformationClipboard on the test application.
		return new InformationClipboard(org.robolectric.RuntimeEnvironment.getApplication()).getInformationCnt(memo, 1);
	}

	@Test
	public void theTextMemoPickerLinksATextMemoToAPhoto() throws Exception {
		// The text memo is made first, so it is text memo 1.
		textMemos();
		Activity photos = photoMemos();
		Intent get = register(photos, "Text memo");
		assertEquals(CalledTextMemoActivity.class.getName(), get.getComponent().getClassName());
		Activity picker = pickFirst(get);

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent picked = shadowOf(picker).getResultIntent();
		// One URI per checked memo in retUri, with the matching titles in the same order in
		// retTitle.
		assertArrayEquals(new String[] {CONTENTS + "textmemo/1"}, picked.getStringArrayExtra("retUri"));
		assertArrayEquals(new String[] {"Agenda"}, picked.getStringArrayExtra("retTitle"));
		MonthMenus.returnTo(photos, get, picker);
		// Only after the result reaches the photo list is one link stored for the photo memo.
		assertEquals(1, links("Photomemo"));
	}

	@Test
	public void aPickerTurnedWhileThePickerItOpenedRunsStillLinksThePick() throws Exception {
		photoMemos();
		textMemos();
		// A controller is kept so the text picker can be recreated while the photo picker it
		// opened is still running.
		ActivityController<? extends Activity> texts = Robolectric.buildActivity(CalledTextMemoActivity.class, textPicker()).setup();
		ShadowLooper.idleMainLooper();
		Intent get = register(texts.get(), "Photo memo");
		Activity picker = pickFirst(get);
		// recreate() builds a new instance; texts.get() now returns it, so the result reaches a
		// screen that never saw the pick start.
		texts.recreate();
		MonthMenus.returnTo(texts.get(), get, picker);
		assertEquals(1, links("Textmemo"));
	}

	@Test
	public void aMemoListTurnedWhileThePickerItOpenedRunsStillLinksThePick() throws Exception {
		photoMemos();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Agenda\nbudget");
		// Same as above, but the opener is the plain text memo list started by a share.
		ActivityController<TextMemoActivity> texts = Robolectric.buildActivity(TextMemoActivity.class, share).setup();
		ShadowLooper.idleMainLooper();
		Intent get = register(texts.get(), "Photo memo");
		Activity picker = pickFirst(get);
		texts.recreate();
		MonthMenus.returnTo(texts.get(), get, picker);
		assertEquals(1, links("Textmemo"));
	}

	@Test
	public void thePhotoAndVoicePickersLinkTheirMemosToAText() throws Exception {
		photoMemos();
		VoiceMemoTest.shareClip();
		Activity texts = textMemos();

		Intent get = register(texts, "Photo memo");
		Activity picker = pickFirst(get);
		// The single photo memo is photo memo 1.
		assertArrayEquals(new String[] {CONTENTS + "photomemo/1"}, shadowOf(picker).getResultIntent().getStringArrayExtra("retUri"));
		MonthMenus.returnTo(texts, get, picker);

		get = register(texts, "Voice memo");
		picker = pickFirst(get);
		assertArrayEquals(new String[] {CONTENTS + "voicememo/1"}, shadowOf(picker).getResultIntent().getStringArrayExtra("retUri"));
		// One title for the one picked clip.
		assertEquals(1, shadowOf(picker).getResultIntent().getStringArrayExtra("retTitle").length);
		MonthMenus.returnTo(texts, get, picker);
		// One link per returned pick: a photo and a voice memo.
		assertEquals(2, links("Textmemo"));
	}

	private static Intent picker(Class<?> type) {
		// Only the action and the class are set, with no MIME type.
		return new Intent("jp.co.velbemex.android.intent.action.GET_CONTENT").setClassName("jp.co.velbemex.android.elenote", type.getName());
	}

	@Test
	public void aNewPhotoOrRecordingMadeInAPickerComesBackPicked() throws Exception {
		Activity photos = start(picker(CalledPhotoMemoActivity.class));
		photos.findViewById(R.id.AddButton).performClick();
		// In the picker, Add starts the camera without the dialog the plain list shows first.
		Intent camera = shadowOf(photos).getNextStartedActivity();
		PhotoMemoTest.picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		MonthMenus.result(photos, camera, Activity.RESULT_OK, null);
		// Register is pressed without tapping a row, so the new shot must already be checked.
		photos.findViewById(R.id.register).performClick();
		assertArrayEquals(new String[] {CONTENTS + "photomemo/1"}, shadowOf(photos).getResultIntent().getStringArrayExtra("retUri"));

		Activity voices = start(picker(CalledVoiceMemoActivity.class));
		voices.findViewById(R.id.AddButton).performClick();
		Intent record = shadowOf(voices).getNextStartedActivity();
		Activity recording = start(record);
		recording.findViewById(R.id.start).performClick();
		VoiceMemoTest.speak(recording);
		recording.findViewById(R.id.stop).performClick();
		// Back on the recorder hands its result to the voice picker, which lists the new clip as
		// checked.
		back(recording, voices, record);
		voices.findViewById(R.id.register).performClick();
		assertArrayEquals(new String[] {CONTENTS + "voicememo/1"}, shadowOf(voices).getResultIntent().getStringArrayExtra("retUri"));
	}

	@Test
	public void aPickerRefusesMoreThanTwentyLinks() {
		textMemos();
		// infoSize 20 says the memo already holds twenty links, so one more pick is refused with
		// the infoCntOver toast.
		Intent get = textPicker().putExtra("infoSize", 20);
		Activity picker = pickFirst(get);
		assertEquals(picker.getString(R.string.infoCntOver), ShadowToast.getTextOfLatestToast());
		// The picker stays open so the user can change the pick.
		assertFalse(picker.isFinishing());
	}

	@Test
	public void aMemoUncheckedBetweenTwoEditsIsNotPicked() {
		textMemos();
		Activity picker = start(textPicker());
		MonthMenus.tapRow(picker, R.id.list, 0);
		// An edit between the two taps checks that the check state survives returning from the
		// editor.
		edit(picker);
		MonthMenus.tapRow(picker, R.id.list, 0);
		edit(picker);
		picker.findViewById(R.id.register).performClick();
		ShadowLooper.idleMainLooper();

		// The extra is an empty array, not missing: nothing is picked.
		assertArrayEquals(new String[0], shadowOf(picker).getResultIntent().getStringArrayExtra("retUri"));
	}

	/** Opens the first memo's editor from the picker and comes back with Back. */
	private static void edit(Activity picker) {
		MonthMenus.contextMenu(picker, R.id.list, 0, picker.getString(R.string.ContextMenuEdit));
		Intent edit = shadowOf(picker).getNextStartedActivity();
		// The editor's Back returns its result to the picker.
		back(start(edit), picker, edit);
	}

	@Test
	public void aMemoEditedInThePickerIsReportedOnceAsChanged() {
		textMemos();
		Activity picker = start(textPicker());
		MonthMenus.contextMenu(picker, R.id.list, 0, picker.getString(R.string.ContextMenuEdit));
		Intent edit = shadowOf(picker).getNextStartedActivity();
		Activity editor = start(edit);
		((EditText) editor.findViewById(R.id.text)).setText("Agenda\nbudget\nrooms");
		back(editor, picker, edit);
		// Back on the picker itself finishes it, and its result reports the changed memo even
		// though nothing was picked.
		picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Arrays.asList(CONTENTS + "textmemo/1"), Arrays.asList(result.getStringArrayExtra("retChangeUri")));
		// The title stays "Agenda" because the edit kept the first line.
		assertEquals(Arrays.asList("Agenda"), Arrays.asList(result.getStringArrayExtra("retChangeTitle")));
	}
}
