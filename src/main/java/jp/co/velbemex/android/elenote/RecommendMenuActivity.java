/*
 * Loads the page named by the recommend_url string into a WebView with JavaScript on. With no
 * active network reported, it hides the WebView and leaves the no-connection text showing.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

public class RecommendMenuActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recommend);
		
		WebView wv = (WebView)findViewById(R.id.webRecommend);
		TextView tv = (TextView)findViewById(R.id.tvNoConnection);
		
		boolean bNetwork = false;
		
		// ネットワークチェック.
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null){
            // 現在接続されているネットワークの情報を取得
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
			// Checks only that an active network entry exists, not that it is connected; a null
			// manager or a null entry both leave bNetwork false.
			if( nInfo != null ){
				tv.setVisibility(View.GONE);

				wv.getSettings().setJavaScriptEnabled(true);
				bNetwork = true;
				wv.loadUrl(this.getString(R.string.recommend_url));
			}
        }
        
        if( !bNetwork ){
        	wv.setVisibility(View.GONE);
        }
	}

}
