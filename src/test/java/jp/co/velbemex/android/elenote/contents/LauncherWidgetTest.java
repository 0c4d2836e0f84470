package jp.co.velbemex.android.elenote.contents;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The launcher widgets for text, photo and voice memos and todos: a tap opens their screen. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LauncherWidgetTest {
	@Test
	public void eachPlacedWidgetOpensItsScreen() {
		// setPackage limits the query to this app's receivers.
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<String> declared = new ArrayList<String>();
		for (ResolveInfo receiver : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(update, 0)) {
			declared.add(receiver.activityInfo.name);
		}
		// Each row holds the provider class, the layout that the placed widget uses, and the
		// activity that a tap must open.
		Object[][] widgets = {
				{Widget_act_text.class, R.layout.wd_text, TextMemoActivity.class},
				{Widget_act_photo.class, R.layout.wd_photo, PhotoMemoActivity.class},
				{Widget_act_voice.class, R.layout.wd_voice, VoiceMemoActivity.class},
				{Widget_act_todo.class, R.layout.wd_todo, TodoListActivity.class}};
		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		for (Object[] widget : widgets) {
			@SuppressWarnings("unchecked")
			Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) widget[0];
			assertEquals(true, declared.contains(provider.getName()));
			int id = launcher.createWidget(provider, (Integer) widget[1]);
			// The click fires the pending intent that the provider set on widget_root. The start
			// is recorded on the application's shadow, not on an activity's.
			launcher.getViewFor(id).findViewById(R.id.widget_root).performClick();
			ShadowLooper.idleMainLooper();
			Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(((Class<?>) widget[2]).getName(), opened.getComponent().getClassName());
			if (provider != Widget_act_todo.class) {
				assertEquals(true, MonthMenus.texts(MonthMenus.start(opened)).contains("Add new"));
			}
		}
	}
}
