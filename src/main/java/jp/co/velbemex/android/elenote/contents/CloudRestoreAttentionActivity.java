/*
 * Shows a notice page before a restore and, on confirmation, starts the restore progress screen.
 * The page is a local HTML asset chosen by two things: whether the default locale is Japan, and
 * whether the restore type is mail (1) or any other value, which shows the Drive page. The confirm
 * button copies the three restore flags into the new intent, while cancel just closes the screen.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;

import java.util.Locale;

import jp.co.velbemex.android.elenote.R;

public class CloudRestoreAttentionActivity extends Activity {
    private static final String TAG = "CloudRestoreAttentionActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bk_backup_html_attention);
		
	    // Stretches the window to the full screen.
	    getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		WebView webView = (WebView) findViewById(R.id.webView1);
		
		// 復元タイプ取得（1:メール）
		int backupType = getIntent().getIntExtra("restore_type", 1);

		// Only a default locale exactly equal to ja_JP picks the Japanese pages. A plain "ja"
		// locale without a country gets the English ones.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			if (backupType == 1) {
			    webView.loadUrl("file:///android_asset/restore_mailjp.html");
			} else {
			    webView.loadUrl("file:///android_asset/restore_googledrivejp.html");
			}
		} else {
			if (backupType == 1) {
			    webView.loadUrl("file:///android_asset/restore_mail.html");
			} else {
			    webView.loadUrl("file:///android_asset/restore_googledrive.html");
			}
		}
		
		Button executeButton = (Button)findViewById(R.id.backupExecute);
		executeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CloudRestoreAttentionActivity.this, CloudRestoreProgressActivity.class);
				// Each flag defaults to false when the launching intent lacks it.
				intent.putExtra("is_elenote_restore", getIntent().getBooleanExtra("is_elenote_restore", false));
				intent.putExtra("is_agediary_restore", getIntent().getBooleanExtra("is_agediary_restore", false));
				intent.putExtra("is_shukatsu_restore", getIntent().getBooleanExtra("is_shukatsu_restore", false));
				startActivity(intent);
				// Finishing removes this notice from the back stack.
				CloudRestoreAttentionActivity.this.finish();
			}
		});
		
		Button cancelButton = (Button)findViewById(R.id.backupExecuteCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CloudRestoreAttentionActivity.this.finish();
			}
		});
	}
	
}
