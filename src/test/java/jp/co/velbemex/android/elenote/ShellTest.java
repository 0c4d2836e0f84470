/*
 * Each test starts from the calendar that StartApp.setUpCalendar returns after StartApp.host,
 * keeps it in month, and drives it through the drawer menu, back presses or launcher restarts. A
 * drawer row is picked by index, and the intent it produces is built and set up like a launch,
 * with the paused main looper idled by hand. The checks cover the version screen, the ad banner
 * for premium users, and the once-a-day news dialog followed later by the review dialog. They also
 * cover clean-up after a companion package is removed, the news time fetched by NewsSyncService,
 * and the recommended-apps page online and offline.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;
import jp.co.velbemex.android.elenote.calendar.view.NewsDialog;
import jp.co.velbemex.android.elenote.calendar.view.ReviewDialog;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2-J8: the app's shell around the calendar (version, banner, review, companion apps). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShellTest {
	/** The drawer rows of the calendar page that these tests use. */
	private static final int RECOMMEND = 18, VERSION = 21;
	/**
	 * Tests that restart from the launcher reassign this, so later steps act on the newest
	 * calendar.
	 */
	private Activity month;

	@Before
	public void openMonth() throws Exception {
		StartApp.host();
		month = StartApp.setUpCalendar();
	}

	/** Picks the drawer menu's row and starts the screen it opens. */
	private Activity menu(int row) {
		// StartApp.drawerMenu returns the intent that the chosen row started.
		Intent next = StartApp.drawerMenu(month, row);
		Activity activity = Robolectric.buildActivity(StartApp.activityClass(next), next).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void versionFromTheMenu() {
		Activity version = menu(VERSION);
		assertEquals(VersionInfoActivity.class, version.getClass());
		assertEquals("Ver. 1.15.7", ((TextView) version.findViewById(R.id.tvVersionName)).getText().toString());
		version.findViewById(R.id.btVersionOk).performClick();
		assertTrue(version.isFinishing());
	}

	private static int adViews(View view) {
		int count = view instanceof AdView ? 1 : 0;
		// Counts ad views depth-first over the whole subtree. For a view that is not a group the
		// loop condition fails at once, so a leaf adds only its own 0 or 1.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			count += adViews(((ViewGroup) view).getChildAt(i));
		}
		return count;
	}

	@Test
	public void theBannerIsHiddenForAPremiumUser() {
		// A non-premium user gets exactly one banner inside adLayout.
		assertEquals(1, adViews(month.findViewById(R.id.adLayout)));

		// Premium, as a purchase would record it.
		CustomPreferenceUtil.getSharedPreferences(month).edit().putBoolean("is_premium", true).commit();
		Activity premium = StartApp.calendarFromLauncher();
		assertEquals(0, adViews(premium.getWindow().getDecorView()));
		// The calendar that was already open is expected to lose its banner too, not just the
		// newly started one.
		assertEquals(0, adViews(month.getWindow().getDecorView()));
	}

	@Test
	public void backOffersTheNewsThenTheReviewOnceTwoWeeksHavePassed() {
		// No review within two weeks of the install: the news page comes up, once a day.
		month.onBackPressed();
		android.app.Dialog news = ShadowDialog.getLatestDialog();
		assertTrue(news instanceof NewsDialog && news.isShowing());
		assertEquals(NewsSyncService.getNewsFile(), shadowOf((WebView) news.findViewById(R.id.webView1)).getLastLoadedUrl());
		news.findViewById(R.id.close).performClick();
		// Closing the news dialog finishes the calendar, completing the back press it interrupted.
		assertTrue(month.isFinishing());

		month = StartApp.calendarFromLauncher();
		month.onBackPressed();
		// A second back press on the same day finishes at once, with no dialog.
		assertTrue("the news only once a day", month.isFinishing());

		month = StartApp.calendarFromLauncher();
		// 15 * 24 * 3600 * 1000L is 1,296,000,000 ms, fifteen days back and so past the two-week
		// mark. The trailing L makes the last multiplication long.
		long install = System.currentTimeMillis() - 15 * 24 * 3600 * 1000L;
		EleNotePackageUtil.getEleNotePreference(month).edit().putLong("review_version_update_time", install).commit();
		month.onBackPressed();
		AlertDialog review = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(review instanceof ReviewDialog && review.isShowing());
		review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(month.isFinishing());
		// Accepting the review stores a new time that is later than the install time written
		// above.
		assertTrue(EleNotePackageUtil.getEleNotePreference(month).getLong("review_version_update_time", 0) > install);
	}

	/**
	 * The system's part: it hands a package broadcast to each receiver that the manifest declares for
	 * it (Robolectric's own delivery leaves out filters with data schemes).
	 */
	private static void systemBroadcast(Intent intent) throws Exception {
		// queryBroadcastReceivers matches the intent against the manifest filters, including the
		// package: data scheme. Each matching receiver is created by reflection and called
		// directly on this thread.
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
					.onReceive(RuntimeEnvironment.getApplication(), intent);
		}
	}

	@Test
	public void eventsOfAnUninstalledCompanionAppGoBackToTheCalendar() throws Exception {
		// A plan that the companion app registered, with its link.
		SQLiteDatabase db = new ContentDBHelper(month).getWritableDatabase();
		ContentValues event = new ContentValues();
		event.put("event_id", 1);
		event.put("save_place", "local");
		event.put("app_name", "jp.co.velbemex.android.shukatsu");
		event.put("class_name", "jp.co.velbemex.android.shukatsu.EventActivity");
		event.put("creater_name", "ShukatsuEvent");
		db.insert("OriginalEvents", null, event);
		db.close();
		db = new MainDBHelper(month).getWritableDatabase();
		ContentValues link = new ContentValues();
		link.put("_myName", "ShukatsuEvent");
		link.put("_myRowId", 1);
		link.put("_targetUri", "content://jp.co.velbemex.android.shukatsu/company/1");
		link.put("_iconUri", "");
		link.put("_orderNo", 0);
		db.insert("Information", null, link);
		db.close();

		// The tables are read only after both the removal broadcast and a fresh start from the
		// launcher.
		systemBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:jp.co.velbemex.android.shukatsu")));
		StartApp.calendarFromLauncher();

		db = new ContentDBHelper(month).getReadableDatabase();
		Cursor c = db.rawQuery("select creater_name, class_name from OriginalEvents where event_id=1", null);
		c.moveToNext();
		// The event now belongs to the calendar itself and opens the calendar's plan screen.
		assertEquals("Calendar", c.getString(0));
		assertEquals("jp.co.velbemex.android.elenote.calendar.CalendarPlanViewActivity", c.getString(1));
		c.close();
		db.close();
		db = new MainDBHelper(month).getReadableDatabase();
		c = db.rawQuery("select count(*) from Information", null);
		c.moveToNext();
		assertEquals("the companion's link is gone", 0, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void theStartFetchesTheNewsTimeThatTheNewsPageIsShownFor() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity dummy = Robolectric.buildActivity(StartApp.activityClass(launcher), launcher).setup().get();
		// The launcher start hands the news sync to a service. The shadow only records that
		// intent, so the service is built and started by hand.
		Intent service = shadowOf(dummy).getNextStartedService();
		assertEquals(NewsSyncService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(NewsSyncService.class, service).create().startCommand(0, 1);
		String stored = null;
		// The preference shows up asynchronously, so this polls up to 100 times at 100 ms each,
		// about ten seconds, before the assertion runs.
		for (int i = 0; i < 100 && stored == null; i++) {
			Thread.sleep(100);
			stored = EleNotePackageUtil.getEleNotePreference(dummy).getString("last_news_update_time", null);
		}
		assertEquals("2026-12-01 10:00:00", stored);

		month.onBackPressed();
		assertTrue(ShadowDialog.getLatestDialog() instanceof NewsDialog);
		// Showing the news stores the fetched time as the time the page was shown for.
		assertEquals(stored, EleNotePackageUtil.getEleNotePreference(dummy).getString("last_news_show_update_time", null));
	}

	@Test
	public void theRecommendedAppsPageFromTheMenu() throws Exception {
		Activity recommend = menu(RECOMMEND);
		String url = shadowOf((WebView) recommend.findViewById(R.id.webRecommend)).getLastLoadedUrl();
		assertEquals(recommend.getString(R.string.recommend_url), url);
		// A real HTTP request checks that the configured page answers with status 200.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		page.disconnect();

		// Offline: a notice instead of the page.
		shadowOf((ConnectivityManager) recommend.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		recommend = menu(RECOMMEND);
		assertEquals(View.VISIBLE, recommend.findViewById(R.id.tvNoConnection).getVisibility());
		assertEquals(View.GONE, recommend.findViewById(R.id.webRecommend).getVisibility());
	}
}
