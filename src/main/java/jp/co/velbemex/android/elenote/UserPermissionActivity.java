/*
 * Shows a permission screen with accept and cancel buttons. It is skipped once the first_settings
 * preference is true, unless the intent carries pref set to true. Accepting stores
 * user_permission_accept, then starts SettingSaveLocationActivity as first setup outside voice
 * mode. In voice mode, set by the VOICE extra, the screen just closes.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class UserPermissionActivity extends Activity{
	private Intent vmIntent;
	private boolean voice_flg;
	private SharedPreferences settings;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = EleNotePackageUtil.getEleNotePreference(this);
		
		voice_flg = getIntent().getBooleanExtra("VOICE", false);
		
		// Finishes before any layout is set, so nothing is shown once first setup is done unless a
		// pref extra asks for the screen.
		if(settings.getBoolean("first_settings", false) && !(getIntent()!=null && getIntent().getBooleanExtra("pref", false) ) ){
			finish();
			return;
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.user_permission);

		Button accept = (Button) findViewById(R.id.acceptButton);
		accept.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean("user_permission_accept", true);
				edit.commit();
				if(voice_flg){
					voice_flg = false;
					finish();
				}else{
					Intent intent = new Intent(UserPermissionActivity.this, SettingSaveLocationActivity.class);
					intent.putExtra("first_settings", true);
					startActivity(intent);
					finish();
				}
			}
		});
		Button cancel = (Button) findViewById(R.id.cancelButton);
		cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(voice_flg){

					// In voice mode, both cancel and back return RESULT_OK with an empty Intent;
					// outside voice mode, no result is set.
					vmIntent = new Intent();
					setResult(RESULT_OK,vmIntent);
					
					voice_flg = false;
					finish();
				}else{
					finish();
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(voice_flg){
				vmIntent = new Intent();
				setResult(RESULT_OK,vmIntent);
				voice_flg = false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
