/*
 * Starts the widget-update service by its action string whenever any broadcast reaches this
 * receiver, ignoring the received intent's action and extras.
 */
package jp.co.velbemex.android.elenote.appwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent i = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
		context.startService(i);
	}

}
