/*
 * Home-screen widget that, on each update, makes a tap anywhere on its root view open
 * TextMemoActivity.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.velbemex.android.elenote.R;

public class Widget_act_text extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// 起動インテントを設定
		Intent intent = new Intent(context, TextMemoActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside any
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 表示ビュー設定(ボタン：遷移先インテントとして設定)
		PendingIntent contentIntent = PendingIntent.getActivity(
				context, 0, intent, 0);
		// ボタンに反応させるためのonClickPendingIntentメソッド
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.wd_text);
		views.setOnClickPendingIntent(R.id.widget_root, contentIntent);
		// One RemoteViews is applied to every widget id passed in.
		appWidgetManager.updateAppWidget(appWidgetIds, views);
	}
}
