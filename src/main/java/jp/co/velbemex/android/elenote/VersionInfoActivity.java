/*
 * Shows the app name and the version name of this app's own package, read from the package
 * manager, and closes itself when the OK button is tapped.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * バージョン情報画面 (アプリ名とバージョン名).
 */
public class VersionInfoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = VersionInfoActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.version_info);
		setTitle(R.string.menu_version);

		TextView appName = (TextView)findViewById(R.id.tvVersionAppName);
		TextView version = (TextView)findViewById(R.id.tvVersionName);
		Button okButton = (Button)findViewById(R.id.btVersionOk);

		appName.setText(R.string.app_name);
		// Starts empty, so the label reads just "Ver. " when the package lookup fails or the
		// package has no version name.
		String versionName = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (info.versionName != null) {
				versionName = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogWriter.e(TAG, "package not found", e);
		}
		version.setText("Ver. " + versionName);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Nothing else is held, so finishing simply returns to the previous screen.
		finish();
	}
}
