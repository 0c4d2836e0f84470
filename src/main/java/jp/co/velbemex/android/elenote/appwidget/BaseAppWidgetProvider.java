package jp.co.velbemex.android.elenote.appwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/**
 * 各ウィジェットプロバイダの基底クラス.
 * Drawing is done by the widget update service (action EleNotePackageUtil.getAppWidgetUpdateAction),
 * so an update request only starts that service, limited to this package and with the
 * widget code of the provider as extra WIDGET_CODE.
 */
public abstract class BaseAppWidgetProvider extends AppWidgetProvider {
	/** 更新サービスに渡すウィジェットコードのキー. */
	static final String EXTRA_WIDGET_CODE = "WIDGET_CODE";

	/**
	 * アプリウィジェットコード取得 (type << 8 | cols << 4 | rows).
	 */
	abstract int getAppWidgetCode();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Intent intent = new Intent(EleNotePackageUtil.getAppWidgetUpdateAction(context));
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_WIDGET_CODE, getAppWidgetCode());
		context.startService(intent);
	}
}
