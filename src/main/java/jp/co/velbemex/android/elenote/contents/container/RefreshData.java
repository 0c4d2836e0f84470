/*
 * One entry in a list of applications, holding a URI and an application name. setView shows only
 * the name, in a refresh_item row that it inflates once and then reuses.
 */
package jp.co.velbemex.android.elenote.contents.container;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.util.LayoutParams;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * データ型
 * リスト型クラス
 */
public class RefreshData extends ListData {
	/** デバックタグ */
	private static final String TAG = RefreshData.class.getSimpleName();
	/**uri*/
	private String mUri = null;
	/**アプリケーションの名前*/
	private String mAppsName = null;

	/**
	 * uriの設定
	 * @param uri uriの設定
	 */
	public void setUri(final String uri) {
		// Stored for callers; setView never reads it.
		this.mUri = uri;
	}
	/**
	 * アプリケーションの名前
	 * @param appsName アプリケーションの名前
	 */
	public void setAppsName(final String appsName) {
		this.mAppsName = appsName;
	}
	/**
	 * URIの取得
	 * @return URIの取得
	 */
	public String getUri() {
		return this.mUri;
	}
	/**
	 * アプリケーションの名前の取得
	 * @return アプリケーションの名前の取得
	 */
	public String getAppsName() {
		return this.mAppsName;
	}

	@Override
	public void setView(LayoutInflater inflater, ViewGroup view) {
		LogWriter.d(TAG, "RefreshData.setView");
		// Reuses a child with id refresh_item_layout when present, so repeated binding does not
		// stack rows; otherwise inflates refresh_item and appends it at fill-width.
		LinearLayout subView = (LinearLayout)view.findViewById(R.id.refresh_item_layout);

		if(subView == null){
			subView = (LinearLayout)inflater.inflate(R.layout.refresh_item, null);

			// レイアウトを設定
			view.addView(subView,LayoutParams.F_W_PARAMS);
		}
	      //ファイル名を設定
		TextView titleText = (TextView)subView.findViewById(R.id.refresh_apps_name);
		// A null name shows as empty text.
		titleText.setText( this.getAppsName() );
	}

}
