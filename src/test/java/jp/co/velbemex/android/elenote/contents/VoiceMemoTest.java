/*
 * Tests voice memos: recording from the list screen, playback, handing a recording to another app,
 * a full card, shared audio copied in, sharing a memo from its link and a memo whose file is gone.
 * Setup gives the disk free space and gives every clip a length of 3000 ms before any screen
 * opens. The helpers speak, which writes the file the recorder was pointed at, shareClip and rows
 * stand for the user's actions and the list they see.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static jp.co.velbemex.android.elenote.contents.MonthMenus.back;
import static jp.co.velbemex.android.elenote.contents.MonthMenus.start;
import static jp.co.velbemex.android.elenote.contents.MonthMenus.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J26: voice memos, from the month screen's footer and other apps' shares. Robolectric's MediaRecorder and
 * MediaPlayer play the device: here the microphone writes what the recorder was told to record, the disk
 * reports its free space and the decoder gives each clip three seconds.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class VoiceMemoTest {
	private MonthMenus menus;

	@Before
	public void openMonth() throws Exception {
		menus = new MonthMenus();
		// Registers block count 100000 with 50000 free and 50000 available blocks for the storage
		// directory.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		// Every source plays for 3000 ms, which yields the "-00:03" end time and the three seconds
		// idled before playback stops.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** The microphone: what the recorder records lands in the file it was given, in a folder that must exist. */
	static String speak(Activity recording) throws Exception {
		// Reads the activity's private recorder field by reflection and takes the output path it
		// was given.
		File out = new File(shadowOf((MediaRecorder) ReflectionHelpers.getField(recording, "recorder")).getOutputPath());
		assertTrue("the recorder's folder exists", out.getParentFile().isDirectory());
		// Writes a few fixed bytes, so the file exists and is not empty.
		Files.write(out.toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n'});
		return out.getPath();
	}

	/** Another app shares a clip: the voice memo screen opens on it. */
	static Activity shareClip() throws Exception {
		File shared = new File(Environment.getExternalStorageDirectory(), "Music/talk.3gp");
		// Creates the folder first, since the write below fails without it.
		shared.getParentFile().mkdirs();
		Files.write(shared.toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n'});
		return start(new Intent(Intent.ACTION_SEND).setType("audio/3gp").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
	}

	private static ListView rows(Activity list) {
		return (ListView) list.findViewById(R.id.list);
	}

	@Test
	public void aRecordingIsListedAndPlayed() throws Exception {
		Activity list = start(menus.footer("Voice memo"));
		list.findViewById(R.id.AddButton).performClick();
		Intent record = shadowOf(list).getNextStartedActivity();
		Activity recording = start(record);
		recording.findViewById(R.id.start).performClick();
		assertEquals(recording.getString(R.string.Recoing), ((TextView) recording.findViewById(R.id.vm_record_status)).getText().toString());
		String path = speak(recording);
		recording.findViewById(R.id.stop).performClick();
		// Returns the recording screen's result to the list, which should then show the new memo.
		back(recording, list, record);

		assertEquals(1, rows(list).getCount());
		// The listed title is the file name without its ".3gp" ending.
		String title = new File(path).getName().replace(".3gp", "");
		assertTrue(texts(list).contains(title));
		MonthMenus.tapRow(list, R.id.list, 0);
		assertEquals(title, ((TextView) list.findViewById(R.id.title)).getText().toString());
		assertEquals("-00:03", ((TextView) list.findViewById(R.id.endTime)).getText().toString());
		list.findViewById(R.id.start).performClick();
		assertEquals(list.getString(R.string.Play), ((TextView) list.findViewById(R.id.status)).getText().toString());
		MediaPlayer player = ReflectionHelpers.getField(list, "mp");
		assertTrue(player.isPlaying());
		// Advancing 3 seconds reaches the end of the clip, so the status changes to Stop.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(list.getString(R.string.Stop), ((TextView) list.findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void anotherAppGetsARecordingAsAFile() throws Exception {
		// GET_CONTENT for audio opens the recording screen directly, without the list.
		Activity recording = start(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"));
		recording.findViewById(R.id.start).performClick();
		String path = speak(recording);
		recording.findViewById(R.id.stop).performClick();
		// The back key ends the screen with RESULT_OK and the file's URI.
		recording.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertEquals(Activity.RESULT_OK, shadowOf(recording).getResultCode());
		assertEquals(Uri.fromFile(new File(path)), shadowOf(recording).getResultIntent().getData());
		assertTrue(path.contains("/VELBEMEX/VOICE/"));
	}

	@Test
	public void aSecondRecordingStopsWhenTheCardFillsUp() throws Exception {
		Activity list = start(menus.footer("Voice memo"));
		list.findViewById(R.id.AddButton).performClick();
		Intent record = shadowOf(list).getNextStartedActivity();
		Activity recording = start(record);
		recording.findViewById(R.id.start).performClick();
		speak(recording);
		recording.findViewById(R.id.stop).performClick();
		// Real time passes here, not just looper time, before the pending main-thread work runs.
		Thread.sleep(600);
		ShadowLooper.idleMainLooper();
		recording.findViewById(R.id.start).performClick();
		speak(recording);
		ShadowLooper.idleMainLooper();

		// Dropping free and available blocks to 1 during the second recording should make it stop
		// with the savedMessageError toast, and both recordings are still listed.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 1, 1);
		Thread.sleep(1200);
		ShadowLooper.idleMainLooper();
		assertEquals(recording.getString(R.string.savedMessageError), ShadowToast.getTextOfLatestToast());
		back(recording, list, record);
		assertEquals(2, rows(list).getCount());
	}

	@Test
	public void sharedAudioIsCopiedInAndDeletedFromTheList() throws Exception {
		Activity list = shareClip();
		assertEquals(1, rows(list).getCount());
		// The shared clip is copied into the app's voice folder, and exactly one copy is expected.
		File[] copies = new File(Environment.getExternalStorageDirectory(), "VELBEMEX/VOICE").listFiles();
		assertEquals(1, copies.length);
		assertTrue(texts(list).contains(copies[0].getName().replace(".3gp", "")));

		MonthMenus.contextMenu(list, R.id.list, 0, list.getString(R.string.delete));
		MonthMenus.confirm();
		assertEquals(0, rows(list).getCount());
	}

	@Test
	public void aMemoOpenedFromItsLinkIsShared() throws Exception {
		Activity list = shareClip();
		File copy = new File(Environment.getExternalStorageDirectory(), "VELBEMEX/VOICE").listFiles()[0];
		// Id 1 is the memo the share just made, the only one in the list.
		Uri link = Uri.parse("content://" + EleNotePackageUtil.getPackageName(list) + ".contents/voicememo/1");
		Activity memo = Robolectric.buildActivity(VoiceMemoActivity.class,
				new Intent(EleNotePackageUtil.getViewAction(list), link)).setup().get();
		// Menu item 1 shares the memo as an ACTION_SEND with its file's URI.
		shadowOf(memo).clickMenuItem(1);

		Intent share = shadowOf(memo).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(copy), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aMemoWhoseFileIsGoneIsNotLoaded() throws Exception {
		Activity list = shareClip();
		// Deletes every copy while the row stays listed; tapping it then loads nothing, leaving an
		// empty title and the start button disabled.
		for (File copy : new File(Environment.getExternalStorageDirectory(), "VELBEMEX/VOICE").listFiles()) {
			assertTrue(copy.delete());
		}
		MonthMenus.tapRow(list, R.id.list, 0);
		assertEquals("", ((TextView) list.findViewById(R.id.title)).getText().toString());
		assertFalse(list.findViewById(R.id.start).isEnabled());
	}
}
