package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.StartApp;
import jp.co.velbemex.android.elenote.calendar.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import static org.robolectric.Shadows.shadowOf;

/** The way a user reaches the memo screens: from the launcher to the month screen, then its footer or drawer. */
class MonthMenus {
	final Activity month;
	final Activity page;

	MonthMenus() throws Exception {
		StartApp.host();
		EleNotePackageUtil.getEleNotePreference(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("user_permission_accept", true).putString("save_location", "local")
				.putBoolean("first_settings", true).putBoolean("stamp_frends_tutorial_showed", true).commit();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity dummy = Robolectric.buildActivity(StartApp.activityClass(launcher), launcher).setup().get();
		month = Robolectric.buildActivity(MonthlyCalendarActivity.class, shadowOf(dummy).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		page = ((ActivityGroup) month).getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the drawer menu's row with this title and returns the intent it starts. */
	Intent drawer(String title) {
		ListView menu = (ListView) page.findViewById(R.id.ll_drawer_menu);
		int row = Arrays.asList(page.getResources().getStringArray(R.array.drawer_menu_titles)).indexOf(title);
		menu.performItemClick(null, row, row);
		return started();
	}

	/** Taps the footer button labelled with this word and returns the intent it starts. */
	Intent footer(String word) {
		for (int slot = 1; slot <= 5; slot++) {
			View button = page.findViewById(page.getResources().getIdentifier("ll_footer_" + slot, "id", page.getPackageName()));
			TextView label = (TextView) button.findViewWithTag("word");
			if (button.getVisibility() == View.VISIBLE && word.equals(label.getText().toString())) {
				page.findViewById(page.getResources().getIdentifier("iv_footer_" + slot, "id", page.getPackageName())).performClick();
				return started();
			}
		}
		throw new AssertionError("no footer button " + word);
	}

	private Intent started() {
		ShadowLooper.idleMainLooper();
		Intent next = shadowOf(month).getNextStartedActivity();
		return next != null ? next : shadowOf(page).getNextStartedActivity();
	}
}
