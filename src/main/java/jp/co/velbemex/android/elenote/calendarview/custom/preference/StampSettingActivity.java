/*
 * Edits the stamp size, stamp alpha and auto-resize flag of a stored view setting through two seek
 * bars and a checkbox. The edits are written back only when the save button is pressed. Size is
 * kept as progress 0..9 and shown as 1..10, while alpha is 0..100 shown with a percent sign.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.preference;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class StampSettingActivity extends Activity {
	TextView mStampSizeTv;
	TextView mStampAlphaTv;
	SeekBar mStampSizeSb, mStampAlphaSb;
	private CheckBox mTrimingChk;
    private int mStampAlpha;
    private int mStampSize;
    private long mViewSettingDbId;
    private ViewSettingData mViewSettingData;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stamp_setting);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        
		mStampSizeTv = (TextView)findViewById(R.id.tv_stamp_size);
		mStampAlphaTv = (TextView)findViewById(R.id.tv_stamp_alpha);
		mStampSizeSb = (SeekBar)findViewById(R.id.sb_stamp_size);
		mStampAlphaSb = (SeekBar)findViewById(R.id.sb_stamp_alpha);
		mTrimingChk = (CheckBox)findViewById(R.id.cb_auto_triming);
		
        // -1 when the extra is absent; passed unchanged to the setting lookup.
        this.mViewSettingDbId = this.getIntent().getLongExtra(
        		"view_setting_id", -1);
        
        mViewSettingData = ViewSettingData.getInstanceFromViewSettingId(
        		this,
        		this.mViewSettingDbId,
				this.getIntent().getIntExtra(
						"view_type", 0));
        
		mStampSizeSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				mStampSizeTv.setText(Integer.toString(progress+1));
				mStampSize = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
		
		mStampAlphaSb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mStampAlphaTv.setText(Integer.toString(progress)+"%");
				mStampAlpha = progress;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
		
		// Ranges: size progress 0..9, shown as 1..10, and alpha 0..100.
		mStampAlphaSb.setMax(100);
		mStampSizeSb.setMax(9);
		
		mStampSize = mViewSettingData.getStampSize();
		mStampAlpha = mViewSettingData.getStampAlpha();
		
		mStampSizeSb.setProgress(mStampSize);
		mStampAlphaSb.setProgress(mStampAlpha);
		
		// Labels are set directly because setProgress fires the listeners only when the value
		// changes; for example, a stored size of 0 leaves progress at 0 and would leave the label
		// blank.
		mStampSizeTv.setText(""+ (mStampSize+1));
		mStampAlphaTv.setText(mStampAlpha+ "%");
		
		// The checkbox is made visible only when the application's package name equals the class
		// package; its checked state is loaded and saved either way.
		if(EleNotePackageUtil.getPackageName(getApplicationContext()).equals(
				EleNotePackageUtil.getClassPackage())){
			mTrimingChk.setVisibility(View.VISIBLE);
		}
		
		mTrimingChk.setChecked(mViewSettingData.isStampAutoResize());
	}
	
	public void onCloseButtonClicked(View v){
		this.finish();
	}
	
	public void onSaveButtonClicked(View v){
		// Saves the seek bars' current progress, which equals mStampSize and mStampAlpha after any
		// change since the listeners keep them in step.
		mViewSettingData.setStampSize(mStampSizeSb.getProgress());
		mViewSettingData.setStampAlpha(mStampAlphaSb.getProgress());
		mViewSettingData.setStampAutoResize(mTrimingChk.isChecked());
		mViewSettingData.saveSettingData();
		
		this.finish();
	}

}
