package jp.co.velbemex.android.elenote.provider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.co.velbemex.android.elenote.DummyActivity;
import jp.co.velbemex.android.elenote.R;

/**
 * 利用規約未同意時の案内ダイアログ.
 * Shown by EventRegistService and EventListActivity when the user has not accepted the terms yet.
 * It asks the user to open eleNote and accept them first; OK just closes it, and the open button
 * starts the launcher activity, which leads to the terms screen.
 */
public class UserAcceptAlertDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_accept_alert_dialog);
		setTitle(R.string.app_name);

		Button okButton = (Button)findViewById(R.id.btUserAcceptOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button openButton = (Button)findViewById(R.id.btUserAcceptOpenApp);
		openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserAcceptAlertDialogActivity.this, DummyActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
