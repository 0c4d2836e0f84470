/*
 * Displays the two strings saved under KEYWORD_KEY and GOOGLE_ACCOUNT_KEY in the private
 * preferences file named by PREFERENSE_FILE_NAME, showing "fail" for any missing key.
 */
package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.velbemex.android.elenote.R;

public class ConfirmationActivity extends Activity {

	public static final String PREFERENSE_FILE_NAME = "Test";
	private static final String  KEYWORD_KEY = "KEYWORD_KEY";
	private static final String  GOOGLE_ACCOUNT_KEY = "GOOGLE_ACCOUNT_KEY";

	EditText edtInput;
	Context mContext;

	/**
	 * A named preferences file, separate from the default preferences where
	 * CloudRestoreSelectFileActivity keeps CHOSEN_GOOGLE_ACCOUNT.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// レイアウトの適用
		setContentView(R.layout.confirmation);

		settings = getSharedPreferences(PREFERENSE_FILE_NAME, MODE_PRIVATE);
		editor = settings.edit();

		String key1 = settings.getString(KEYWORD_KEY, "fail");
		String key2 = settings.getString(GOOGLE_ACCOUNT_KEY, "fail");
		editor.commit();

		TextView text1 = (TextView) findViewById(R.id.Text01);
		TextView text2 = (TextView) findViewById(R.id.Text02);
		// Text01 shows the keyword value and Text02 the account value.
		text1.setText(key1);
		text2.setText(key2);

	}
}
