package jp.co.velbemex.android.elenote;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import standin.CalendarProviderStandIn;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part. It starts the launcher activity that the manifest names, follows each
 * activity that a screen starts, prints every screen's title and visible texts, and saves a screenshot of the
 * last one to target/start.png. It presses nothing.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

	/**
	 * The host's part that Robolectric leaves out: its activity thread has no SDK sandbox, so the
	 * sandbox-activity flag is turned off for LocalActivityManager, which starts the calendar
	 * screens' embedded children (HostActivityShadow does the rest). It also starts the stand-in server
	 * for the outside servers that the app reads. The device's Google account and its own providers that
	 * the app asks (calendar, media scanner, mail: stand-ins in stubs/standin) are the host's too.
	 */
	public static void host() throws Exception {
		StandInServer.start();
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(
				new Account("user@example.com", "com.google"));
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarProviderStandIn.AUTHORITY);
		Class<?> flags = Class.forName("com.android.sdksandbox.flags.Flags");
		Class<?> featureFlags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
		final Object real = ReflectionHelpers.getStaticField(flags, "FEATURE_FLAGS");
		Object off = Proxy.newProxyInstance(featureFlags.getClassLoader(), new Class<?>[] {featureFlags},
				(proxy, method, args) -> method.getName().equals("sandboxActivitySdkBasedContext")
						? Boolean.FALSE : method.invoke(real, args));
		ReflectionHelpers.setStaticField(flags, "FEATURE_FLAGS", off);
		// The device's media scanner and mail app (stand-ins in stubs/standin).
		Robolectric.setupContentProvider(standin.MediaScanner.class, "media");
		Robolectric.setupContentProvider(standin.GmailProvider.class, "gmail-ls");
	}

	/**
	 * The host's part of a Google account: the device account of that name, with tokens for Drive and
	 * Tasks; the stand-in server keeps that account's data under the token, which is the name.
	 */
	public static Account googleAccount(String name) {
		Account account = new Account(name, "com.google");
		AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(manager).addAccount(account);
		manager.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive", name);
		manager.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/tasks", name);
		return account;
	}

	/** A set-up app (terms accepted, local store) started from the launcher: returns the month screen it opens. */
	public static Activity month() throws Exception {
		host();
		return setUpCalendar();
	}

	@Test
	public void start() throws Exception {
		host();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity last = follow(launch);
		screenshot(last, new File("target/start.png"));
	}

	/** A set-up app (terms accepted, local store, tutorial seen) started from the launcher: its calendar screen. */
	public static Activity setUpCalendar() {
		firstRunDone("local").commit();
		return calendarFromLauncher();
	}

	/** The settings of a first run done (terms accepted, the given store, stamp tutorial seen), to commit. */
	public static SharedPreferences.Editor firstRunDone(String store) {
		return jp.co.velbemex.android.elenote.util.EleNotePackageUtil.getEleNotePreference(RuntimeEnvironment.getApplication())
				.edit().putBoolean("user_permission_accept", true).putString("save_location", store)
				.putBoolean("first_settings", true).putBoolean("stamp_frends_tutorial_showed", true);
	}

	/** Starts the launcher activity and the calendar screen it opens. */
	public static Activity calendarFromLauncher() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity dummy = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
		Intent calendar = shadowOf(dummy).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(activityClass(calendar), calendar).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Picks the row of the drawer menu on the calendar screen's page; returns the intent it started, if any. */
	public static Intent drawerMenu(Activity calendar, int row) {
		Activity page = ((android.app.ActivityGroup) calendar).getLocalActivityManager().getCurrentActivity();
		android.widget.ListView drawer = (android.widget.ListView) page.findViewById(R.id.ll_drawer_menu);
		drawer.performItemClick(drawer.getChildAt(row), row, row);
		ShadowLooper.idleMainLooper();
		return shadowOf(calendar).getNextStartedActivity();
	}

	/** Starts the activity of the intent, then each one that it starts in turn; returns the last. */
	public static Activity follow(Intent intent) {
		Activity activity = null;
		while (intent != null) {
			Class<? extends Activity> type = activityClass(intent);
			activity = Robolectric.buildActivity(type, intent).setup().get();
			ShadowLooper.idleMainLooper();
			print(activity);
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return activity;
	}

	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> activityClass(Intent intent) {
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		try {
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : "")
				+ "  title: " + activity.getTitle());
		for (String text : visibleTexts(activity.getWindow().getDecorView())) {
			System.out.println("   " + text);
		}
	}

	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.addAll(visibleTexts(group.getChildAt(i)));
			}
		}
		return texts;
	}

	public static void screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
		int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
