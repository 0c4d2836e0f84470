/*
 * Tests the mail picker against mails inserted through the mail provider's URIs for one account on
 * the device. Three mails are seeded before each test, and two of them carry the keyword elcmail,
 * one in its subject and one in its body. The picker is opened with the app's GET_CONTENT action,
 * its list is filled in the background and polled by loaded, and Save returns the saved memos'
 * URIs and titles as extras. Other tests cover a bulk delete, a reload that asks for a sync, and a
 * refused account.
 */
package jp.co.velbemex.android.elenote.contents;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.database.TextMemoDAO;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static jp.co.velbemex.android.elenote.contents.MonthMenus.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J29: the mail picker reads the device's mail app (the stand-in provider, the host's part) for mails that
 * carry the keyword that the mail settings screen holds, and saves the picked ones as text memos.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MailPickerTest {
	private static final String ACCOUNT = "user@example.com";

	@Before
	public void openMonth() throws Exception {
		new MonthMenus();
		// The account of type "com.google" that the picker expects on the device.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(ACCOUNT, "com.google"));
		// Conversation 1 holds two keyword mails and conversation 2 holds none, so the list shows
		// 2 rows.
		mail(1, "Trip elcmail", "Flight at 9", 1767250800000L);
		mail(1, "Re: Trip", "Hotel booked elcmail", 1767254400000L);
		mail(2, "Newsletter", "Nothing to keep", 1767258000000L);
	}

	private static void mail(int conversation, String subject, String body, long received) {
		ContentValues values = new ContentValues();
		values.put("subject", subject);
		values.put("body", body);
		values.put("dateReceivedMs", received);
		RuntimeEnvironment.getApplication().getContentResolver()
				.insert(Uri.parse("content://gmail-ls/conversations/" + ACCOUNT + "/" + conversation + "/messages"), values);
	}

	/**
	 * Targets CalledMailListActivity by class name and carries the single text memo type as the
	 * requested content.
	 */
	private static Intent picker() {
		return new Intent("jp.co.velbemex.android.intent.action.GET_CONTENT")
				.setType("jp.co.velbemex.android.contents.cursor.item/textmemo")
				.setClassName("jp.co.velbemex.android.elenote", CalledMailListActivity.class.getName());
	}

	/** The list fills once the background scan is done. */
	private static ListView loaded(Activity picker) throws Exception {
		ListView rows = (ListView) picker.findViewById(R.id.ListView);
		for (int i = 0; i < 50 && rows.getCount() == 0; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		return rows;
	}

	@Test
	public void mailsWithTheKeywordArePickedAsTextMemos() throws Exception {
		// Here the account is chosen through the mail settings screen, whereas the other tests
		// write the preferences directly.
		Activity settings = start(new Intent().setClassName("jp.co.velbemex.android.elenote", MailPreferenceActivity.class.getName()));
		MonthMenus.tapRow(settings, R.id.pref_list, 0);
		MonthMenus.answer(ACCOUNT);

		Activity picker = start(picker());
		ListView rows = loaded(picker);
		assertEquals(2, rows.getCount());
		MonthMenus.tapRow(picker, R.id.ListView, 0);
		picker.findViewById(R.id.SaveText).performClick();
		ShadowLooper.idleMainLooper();

		Intent picked = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// The title is the mail's subject, while its body becomes the memo file's text.
		assertArrayEquals(new String[] {"Trip elcmail"}, picked.getStringArrayExtra("retTitle"));
		String memo = picked.getStringArrayExtra("retUri")[0];
		assertTrue(memo.startsWith("content://jp.co.velbemex.android.elenote.contents/textmemo/"));
		// The last segment of the returned URI is the memo's row id, which leads to the file
		// holding the body.
		String file = new TextMemoDAO(new ContentDBHelper(picker).getReadableDatabase())
				.findById(Integer.parseInt(Uri.parse(memo).getLastPathSegment())).getFilename();
		assertEquals("Flight at 9", new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void saveAfterBulkDeleteReturnsNoMail() throws Exception {
		EleNotePackageUtil.getEleNotePreference(RuntimeEnvironment.getApplication()).edit().putString("GOOGLE_ACCOUNT_KEY", ACCOUNT)
				.putString("KEYWORD_KEY", "elcmail").commit();
		Activity picker = start(picker());
		assertEquals(2, loaded(picker).getCount());

		// Menu.FIRST + 1 clears the picked rows, so Save still returns RESULT_OK but with an empty
		// retUri array.
		shadowOf(picker).clickMenuItem(Menu.FIRST + 1);
		picker.findViewById(R.id.SaveText).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertArrayEquals(new String[0], shadowOf(picker).getResultIntent().getStringArrayExtra("retUri"));
	}

	@Test
	public void reloadAsksTheMailAppToSyncAndListsWhatArrived() throws Exception {
		EleNotePackageUtil.getEleNotePreference(RuntimeEnvironment.getApplication()).edit().putString("GOOGLE_ACCOUNT_KEY", ACCOUNT)
				.putString("KEYWORD_KEY", "elcmail").commit();
		Activity picker = start(picker());
		assertEquals(2, loaded(picker).getCount());
		// A third keyword mail arrives in a new conversation after the first load.
		mail(3, "Dinner elcmail", "At 8", 1767261600000L);

		// Menu.FIRST triggers the reload, which records one sync request for the mail authority.
		shadowOf(picker).clickMenuItem(Menu.FIRST);
		assertEquals(1, ShadowContentResolver.getStatus(null, "gmail-ls").syncRequests);
		// The device's sync manager reports the end of the sync.
		picker.sendBroadcast(new Intent("android.intent.action.SYNC_STATE_CHANGED").putExtra("active", false));
		ListView rows = (ListView) picker.findViewById(R.id.ListView);
		// Waits up to about 5 seconds for the third row.
		for (int i = 0; i < 50 && rows.getCount() != 3; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		assertEquals(3, rows.getCount());
	}

	@Test
	public void anAccountThatIsNotOnTheDeviceIsRefused() throws Exception {
		// No account is saved in the preferences in this test. Only create runs, and that is
		// enough for the screen to show R.string.Danger and finish.
		Activity picker = Robolectric.buildActivity(CalledMailListActivity.class, picker()).create().get();
		assertEquals(picker.getString(R.string.Danger), ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isFinishing());
	}
}
