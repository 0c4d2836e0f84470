/*
 * Runs on IntentService's worker thread, one request at a time. Each widget code is type << 8 |
 * cols << 4 | rows. The type nibble picks the WidgetUpdater factory and the screen that a tap
 * opens. The full code is the PendingIntent request code. The screen density and orientation are
 * read once per request and passed to every updater.
 */
package jp.co.velbemex.android.elenote.appwidget;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.RemoteViews;

import jp.co.velbemex.android.elenote.DummyActivity;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.TodoListActivity;

/**
 * ウィジェット更新サービス (action jp.co.velbemex.android.elenote.AppWidgetUpdate).
 * Draws each widget type that has widgets placed (only the type of extra WIDGET_CODE when a
 * provider asks) and puts the bitmap on them; a tap on a calendar widget opens the app on its
 * calendar screen, on a ToDo widget the ToDo list.
 */
public class AppWidgetUpdateService extends IntentService {

	public AppWidgetUpdateService() {
		super(AppWidgetUpdateService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// Density lets the updaters scale their drawing to the screen, for example 2.0 on a 320
		// dpi display.
		float scale = getResources().getDisplayMetrics().density;
		// Any orientation other than landscape, including undefined, is drawn as portrait.
		boolean portrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
		// Zero means every code. A null intent, as when the system restarts the service, also
		// falls back to every code.
		int only = intent == null ? 0 : intent.getIntExtra(BaseAppWidgetProvider.EXTRA_WIDGET_CODE, 0);
		for (int code : WidgetUpdater.WIDGET_CODE_LIST) {
			if (only != 0 && only != code) {
				continue;
			}
			WidgetUpdater updater = create(code, scale, portrait);
			int[] ids = manager.getAppWidgetIds(new ComponentName(this, updater.getWidgetClassName()));
			// No widget of this provider is placed, so rendering its bitmap is skipped.
			if (ids.length == 0) {
				continue;
			}
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.appwidget_image);
			views.setImageViewBitmap(R.id.appwidget_image, updater.createBitmap());
			Intent open;
			if ((code & 0xf00) == 0x400) {
				open = new Intent(this, TodoListActivity.class);
			} else {
				open = new Intent(this, DummyActivity.class);
				// Passes only the type. For example, 0x144 >> 8 = 1, the monthly type.
				open.putExtra("widget_call_act", code >> 8);
				open.putExtra("START_KIND", "widget");
			}
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Using the code as the request code keeps one PendingIntent per widget code. Intents
			// that differ only in extras would otherwise share a single PendingIntent.
			views.setOnClickPendingIntent(R.id.appwidget_image, PendingIntent.getActivity(this, code, open, 0));
			manager.updateAppWidget(ids, views);
		}
	}

	private WidgetUpdater create(int code, float scale, boolean portrait) {
		switch (code & 0xf00) {
		case 0x100:
			return WidgetUpdater.createMonthly(this, scale, portrait, code);
		case 0x200:
			return WidgetUpdater.createWeekly(this, scale, portrait, code);
		case 0x300:
			return WidgetUpdater.createDaily(this, scale, portrait, code);
		default:
			return WidgetUpdater.createTodo(this, scale, portrait, code);
		}
	}
}
