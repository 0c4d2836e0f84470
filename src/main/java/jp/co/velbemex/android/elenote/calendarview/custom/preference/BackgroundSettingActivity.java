/*
 * Lets the user edit the background of three preview sections (header, calendar body and footer):
 * a color with its own alpha, and an image with its own alpha. onCreate loads a ViewSettingData
 * from intent extras. The first window-focus callback measures the display, sizes the preview, and
 * selects the calendar section. Seek bars and section buttons then edit the shared background data
 * in place and mirror each change on the preview views. Colors come from a picker activity. Images
 * go through a get-content, copy-to-temp, crop chain of startActivityForResult calls, whose crop
 * output path survives instance saving. Save marks the template changed and calls saveSettingData;
 * close only finishes.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.preference;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.util.ContentImageUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/**
 * Every edit writes straight into mViewSettingData's background data, so nothing beyond this
 * object changes until onSaveButtonClicked calls saveSettingData.
 */
public class BackgroundSettingActivity extends Activity {
	
	/**
	 * The order header, calendar, footer (0, 1, 2) must match the offset of each color request
	 * code from REQUEST_CODE_COLOR_HEADER, because onActivityResult subtracts that base to recover
	 * the section.
	 */
	static class SettingTypes {
		public static final int HEADER = 0;
		public static final int CALENDAR = 1;
		public static final int FOOTER = 2;
	}
	
	/**
	 * Starts on CALENDAR; the first onWindowFocusChanged applies this value to the buttons,
	 * layouts and seek bars.
	 */
	private int mCurrentSettingType = SettingTypes.CALENDAR;
	private ViewSettingData mViewSettingData;
	private ImageView mCalendarBackgroundIv;
	private ImageView mHeaderBackgroundIv;
	private ImageView mFooterBackgroundIv;
	private View mHeaderBackgroundColorView;
	private View mCalendarBackgroundColorView;
	private View mFooterBackgroundColorView;
	private SeekBar mBackgroundColorAlphaSb;
	private SeekBar mBackgroundAlphaSb;
	private TextView mBackgroundAlphaTv;
	private TextView mBackgroundColorAlphaTv;
	
	/**
	 * Display width in pixels set by calcDisplaySize; while it is 0 the one-time preview setup in
	 * onWindowFocusChanged has not run yet.
	 */
	private int mContentViewWidth;
	private int mContentViewHeight;
	
	
	/**
	 * The request codes form three contiguous ranges (crop 0-2, get 3-5, color 6-8) that
	 * onActivityResult tests by range; each range is ordered header, calendar, footer.
	 */
	private static final int REQUEST_CODE_CROP_HEADER   = 0;
	private static final int REQUEST_CODE_CROP_CALENDAR = 1;
	private static final int REQUEST_CODE_CROP_FOOTER   = 2;
	private static final int REQUEST_CODE_GET_HEADER    = 3; //インテントから画像取得（ヘッダ）
	private static final int REQUEST_CODE_GET_CALENDAR  = 4; //インテントから画像取得（カレンダー）
	private static final int REQUEST_CODE_GET_FOOTER    = 5; //インテントから画像取得（フッタ）
	private static final int REQUEST_CODE_COLOR_HEADER   = 6; //色選択（ヘッダ）
	private static final int REQUEST_CODE_COLOR_CALENDAR = 7; //色選択（カレンダー）
	private static final int REQUEST_CODE_COLOR_FOOTER   = 8; //色選択（フッタ）

	/**
	 * Kept in the instance bundle under "path" so it is still known if the activity is recreated
	 * while the crop activity runs, and read back when the crop result carries no data URI.
	 */
	private String mOutputPhotoPath;	//切り取り後の画像保存先
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_background_setting);
		
		//バンドルからデータを取得
		if (savedInstanceState != null) {
			//リストアからのときデータをバンドルから取得
			mOutputPhotoPath = savedInstanceState.getString("path");
		}
		
		// When the extras are absent the lookup receives -1 as the id and 0 as the view type.
		mViewSettingData = ViewSettingData.getInstanceFromViewSettingId(this, this.getIntent().getLongExtra("view_setting_id", -1), this.getIntent().getIntExtra("view_type", 0));
		mCalendarBackgroundIv = (ImageView)findViewById(R.id.iv_calendar_background);
		mHeaderBackgroundIv   = (ImageView)findViewById(R.id.iv_header_background);
		mFooterBackgroundIv   = (ImageView)findViewById(R.id.iv_footer_background);
		mCalendarBackgroundColorView = findViewById(R.id.iv_calendar_background_color);
		mHeaderBackgroundColorView   = findViewById(R.id.iv_header_background_color);
		mFooterBackgroundColorView   = findViewById(R.id.iv_footer_background_color);
		mBackgroundAlphaSb = (SeekBar)findViewById(R.id.sb_background_image);
		mBackgroundColorAlphaSb = (SeekBar)findViewById(R.id.sb_background_color);
		// A maximum of 255 lets progress values be stored directly as alpha values from 0 to 255.
		mBackgroundAlphaSb.setMax(255);
		mBackgroundColorAlphaSb.setMax(255);
		mBackgroundAlphaTv = (TextView)findViewById(R.id.tv_background_image_opacity);
		mBackgroundColorAlphaTv = (TextView)findViewById(R.id.tv_background_color_opacity);

		// Both bars share one listener, which tells them apart by comparing the bar with
		// mBackgroundAlphaSb.
		mBackgroundAlphaSb.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
		mBackgroundColorAlphaSb.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

	}
	
	SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags are applied; setBackgroundAlpha and setBackgroundColorAlpha call
			// setProgress themselves, and those programmatic changes arrive with fromUser false,
			// so this check stops them from re-entering.
			if (fromUser) {
				if (seekBar.equals(mBackgroundAlphaSb)) {
					setBackgroundAlpha(mCurrentSettingType, progress);
				}
				else {
					setBackgroundColorAlpha(mCurrentSettingType, progress);
				}
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) { }
	};
	
	//OnSaveInstanceState
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the crop output path is saved; the selected section and unsaved edits are not
		// written to the bundle.
		outState.putString("path", mOutputPhotoPath);
		
	}
	
	@Override
	protected final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		//保存先パスの読み込み
		mOutputPhotoPath = savedInstanceState.getString("path");
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		//サイズ未取得のときだけ初期化
		if (mContentViewWidth == 0) {
			// View widths are still 0 before the first layout, so setup waits for window focus;
			// calcDisplaySize must come first because setBackgroundView divides by
			// mContentViewWidth.
			calcDisplaySize();
			setBackgroundView();
			switchSettingType(mCurrentSettingType);
		}
	}

	/**
	 * Reads the stored image and color alphas of the chosen section and pushes them through the
	 * two setters, which move both bars, update the labels and write the same values back; for an
	 * unknown type both bars go to 0 and no data is touched.
	 */
	private void setSeekBarValues(int settingType) {
		
		int seekBackgroundAlphaProgress = 0;
		int seekBackgroundColorAlphaProgress = 0;
		
		switch(settingType) {
		case SettingTypes.HEADER:
			seekBackgroundAlphaProgress = mViewSettingData.getTemplateData().getBackgroundData().mHeaderImageAlpha;
			seekBackgroundColorAlphaProgress =mViewSettingData.getTemplateData().getBackgroundData().mHeaderColorAlpha;
			break;
		case SettingTypes.CALENDAR:
			seekBackgroundAlphaProgress = mViewSettingData.getTemplateData().getBackgroundData().mCalendarImageAlpha;
			seekBackgroundColorAlphaProgress =mViewSettingData.getTemplateData().getBackgroundData().mCalendarColorAlpha;

			break;
		case SettingTypes.FOOTER:
			seekBackgroundAlphaProgress = mViewSettingData.getTemplateData().getBackgroundData().mFooterImageAlpha;
			seekBackgroundColorAlphaProgress =mViewSettingData.getTemplateData().getBackgroundData().mFooterColorAlpha;
			break;
		default:
			break;
		}
		
		setBackgroundAlpha(settingType, seekBackgroundAlphaProgress);
		setBackgroundColorAlpha(settingType, seekBackgroundColorAlphaProgress);

	}
	
	/**
	 * Refreshes all three sections, not only the current one, so the preview always shows the
	 * complete stored state; this runs after every section switch and color pick.
	 */
	private void setBackgroundLayouts() {
		//背景レイアウトの最新設定をセット
		mCalendarBackgroundColorView.setBackgroundColor(mViewSettingData.getTemplateData().getBackgroundData().mCalendarColor);
		mHeaderBackgroundColorView.setBackgroundColor(mViewSettingData.getTemplateData().getBackgroundData().mHeaderColor);
		mFooterBackgroundColorView.setBackgroundColor(mViewSettingData.getTemplateData().getBackgroundData().mFooterColor);
		
		mCalendarBackgroundIv.setImageURI(mViewSettingData.getTemplateData().getBackgroundData().mCalendarImageUri);
		mHeaderBackgroundIv.setImageURI(mViewSettingData.getTemplateData().getBackgroundData().mHeaderImageUri);
		mFooterBackgroundIv.setImageURI(mViewSettingData.getTemplateData().getBackgroundData().mFooterImageUri);
		
		//背景の透明度の設定値をセット
		//背景色
		mHeaderBackgroundColorView.getBackground().setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mHeaderColorAlpha);
		// Color alpha is put on each background drawable because colors are stored opaque and
		// their alpha is kept in a separate field.
		mCalendarBackgroundColorView.getBackground().setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mCalendarColorAlpha);
		mFooterBackgroundColorView.getBackground().setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mFooterColorAlpha);
		
		//背景画像
		mHeaderBackgroundIv.setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mHeaderImageAlpha);
		mCalendarBackgroundIv.setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mCalendarImageAlpha);
		mFooterBackgroundIv.setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mFooterImageAlpha);
		
	}

	/**
	 * Moves the image bar, shows the value as a truncated percentage, then stores it in the
	 * section's image alpha and applies it to that image view. Example: 128 gives 128 / 255 × 100
	 * = 50.19, shown as 50; 255 gives 100.
	 */
	private void setBackgroundAlpha(int settingType, int seekBackgroundAlphaProgress) {
		mBackgroundAlphaSb.setProgress(seekBackgroundAlphaProgress);
		mBackgroundAlphaTv.setText(getString(R.string.str_opacity, Integer.toString((int)(seekBackgroundAlphaProgress / 255.0f * 100.0f))));
		switch(settingType) {
		case SettingTypes.HEADER:
			mViewSettingData.getTemplateData().getBackgroundData().mHeaderImageAlpha = seekBackgroundAlphaProgress;
			mHeaderBackgroundIv.setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mHeaderImageAlpha);
			break;
		case SettingTypes.CALENDAR:
			mViewSettingData.getTemplateData().getBackgroundData().mCalendarImageAlpha = seekBackgroundAlphaProgress;
			mCalendarBackgroundIv.setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mCalendarImageAlpha);
			break;
		case SettingTypes.FOOTER:
			mViewSettingData.getTemplateData().getBackgroundData().mFooterImageAlpha = seekBackgroundAlphaProgress;
			mFooterBackgroundIv.setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mFooterImageAlpha);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Same steps as setBackgroundAlpha but for the color layer, using the color bar, its label,
	 * the ...ColorAlpha fields and the color view's background drawable.
	 */
	private void setBackgroundColorAlpha(int settingType, int seekBackgroundAlphaProgress) {
		mBackgroundColorAlphaSb.setProgress(seekBackgroundAlphaProgress);
		mBackgroundColorAlphaTv.setText(getString(R.string.str_opacity, Integer.toString((int)(seekBackgroundAlphaProgress / 255.0f * 100.0f))));
		switch(settingType) {
		case SettingTypes.HEADER:
			mViewSettingData.getTemplateData().getBackgroundData().mHeaderColorAlpha = seekBackgroundAlphaProgress;
			mHeaderBackgroundColorView.getBackground().setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mHeaderColorAlpha);
			break;
		case SettingTypes.CALENDAR:
			mViewSettingData.getTemplateData().getBackgroundData().mCalendarColorAlpha = seekBackgroundAlphaProgress;
			mCalendarBackgroundColorView.getBackground().setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mCalendarColorAlpha);
			break;
		case SettingTypes.FOOTER:
			mViewSettingData.getTemplateData().getBackgroundData().mFooterColorAlpha = seekBackgroundAlphaProgress;
			mFooterBackgroundColorView.getBackground().setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mFooterColorAlpha);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The active section's button is disabled and the other two are enabled, so the disabled
	 * button marks the current section; an unknown type changes only mCurrentSettingType and
	 * leaves the buttons as they were.
	 */
	private void switchSettingType(int settingType) {
		mCurrentSettingType = settingType;
		//各ボタンのenableをセット
		switch(settingType) {
		case SettingTypes.HEADER:
			findViewById(R.id.btn_header_setting).setEnabled(false);
			findViewById(R.id.btn_calendar_setting).setEnabled(true);
			findViewById(R.id.btn_footer_setting).setEnabled(true);
			break;
		case SettingTypes.CALENDAR:
			findViewById(R.id.btn_header_setting).setEnabled(true);
			findViewById(R.id.btn_calendar_setting).setEnabled(false);
			findViewById(R.id.btn_footer_setting).setEnabled(true);
			break;
		case SettingTypes.FOOTER:
			findViewById(R.id.btn_header_setting).setEnabled(true);
			findViewById(R.id.btn_calendar_setting).setEnabled(true);
			findViewById(R.id.btn_footer_setting).setEnabled(false);
			break;
		default:
			break;
		}
		
		setBackgroundLayouts();
		
		setSeekBarValues(settingType);
	}

	
	//ボタン処理
	public void onCloseButtonClicked(View v) {
		finish();
	}
	
	/**
	 * The template is flagged as changed before saveSettingData is called.
	 */
	public void onSaveButtonClicked(View v) {
		mViewSettingData.getTemplateData().setChanged(true);
		mViewSettingData.saveSettingData();
		finish();
	}
	
	public void onHeaderSettingButtonClicked(View v) { switchSettingType(SettingTypes.HEADER); }
	
	public void onCalendarSettingButtonClicked(View v) { switchSettingType(SettingTypes.CALENDAR); }
	
	public void onFooterSettingButtonClicked(View v) { switchSettingType(SettingTypes.FOOTER); }
	
	/**
	 * viewAspect scales the real screen down to the preview area. Example: area width 540 and
	 * display width 1080 give 0.5, so the area width stays about 540 (float truncation) and a 96
	 * px header dimension becomes 48 px. The method needs calcDisplaySize to have run first.
	 */
	private void setBackgroundView() {
		
		FrameLayout backgroundArea = (FrameLayout)findViewById(R.id.fl_background_area);
		int backgroundAreaWidth = backgroundArea.getWidth();

		float viewAspect = (float)backgroundAreaWidth / mContentViewWidth;
		int backgroundViewWidth = (int)(((float)mContentViewWidth) * viewAspect);
		ViewGroup.LayoutParams params;

		//backgroundAreaの幅を書き換え
		params = backgroundArea.getLayoutParams();
		params.width = backgroundViewWidth;
		backgroundArea.setLayoutParams(params);
		//背景の色は白
		backgroundArea.setBackgroundColor(Color.WHITE);

		// The header and footer heights use the same ratio as the width, so the preview keeps the
		// proportions of the real screen.
		int headerViewHeight = getResources().getDimensionPixelSize(R.dimen.header_menu_height);
		int footerViewHeight = getResources().getDimensionPixelSize(R.dimen.footer_menu_height);

		//各背景レイヤのサイズを書き換え
		mHeaderBackgroundIv.getLayoutParams().height = (int)((float)headerViewHeight * viewAspect);
		mHeaderBackgroundIv.setLayoutParams(mHeaderBackgroundIv.getLayoutParams());
		mFooterBackgroundIv.getLayoutParams().height = (int)((float)footerViewHeight * viewAspect);
		mFooterBackgroundIv.setLayoutParams(mFooterBackgroundIv.getLayoutParams());
		
		mHeaderBackgroundColorView.getLayoutParams().height = (int)((float)headerViewHeight * viewAspect);
		mHeaderBackgroundColorView.setLayoutParams(mHeaderBackgroundColorView.getLayoutParams());
		mFooterBackgroundColorView.getLayoutParams().height = (int)((float)footerViewHeight * viewAspect);
		mFooterBackgroundColorView.setLayoutParams(mFooterBackgroundColorView.getLayoutParams());
	}

	
	/**
	 * Recombines the section's opaque color and its separate alpha into one ARGB value for the
	 * picker. Example: color 0xFF3366CC with alpha 128 gives 0x3366CC | (0x80 << 24) = 0x803366CC.
	 * The picker is started by class name and receives the value under "argb"; for an unknown
	 * section the value stays 0 with the header code.
	 */
	public void onBackgroundColorSelectButtonClicked(View view) {
		int settingColorArgb = 0;
		int requestCode = REQUEST_CODE_COLOR_HEADER;
		
		switch (mCurrentSettingType) {
		case SettingTypes.HEADER:
			// Before calling the picker, the stored opaque color's RGB and its separate alpha
			// are recombined into one ARGB value.
			settingColorArgb = (mViewSettingData.getTemplateData().getBackgroundData().mHeaderColor & 0xFFFFFF) | (mViewSettingData.getTemplateData().getBackgroundData().mHeaderColorAlpha << 24);
			requestCode = REQUEST_CODE_COLOR_HEADER;
			break;
		case SettingTypes.CALENDAR:
			settingColorArgb = (mViewSettingData.getTemplateData().getBackgroundData().mCalendarColor & 0xFFFFFF) | (mViewSettingData.getTemplateData().getBackgroundData().mCalendarColorAlpha << 24);
			requestCode = REQUEST_CODE_COLOR_CALENDAR;
			break;
		case SettingTypes.FOOTER:
			settingColorArgb = (mViewSettingData.getTemplateData().getBackgroundData().mFooterColor & 0xFFFFFF) | (mViewSettingData.getTemplateData().getBackgroundData().mFooterColorAlpha << 24);
			requestCode = REQUEST_CODE_COLOR_FOOTER;
			break;
		default:
			break;
		}
		Intent intent = new Intent();
		intent.setClassName(EleNotePackageUtil.getPackageName(this), EleNotePackageUtil.getClassPackage() + ".calendar.util.ViewSettingColorPicker");
		intent.putExtra("argb", settingColorArgb);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Requests any image through ACTION_GET_CONTENT with a get code, so the result enters the
	 * copy-and-crop branch of onActivityResult; for an unknown section the code stays
	 * REQUEST_CODE_CROP_HEADER.
	 */
	public void onBackgroundImageSelectButtonClicked(View view) {
		int requestCode = REQUEST_CODE_CROP_HEADER;
		switch (mCurrentSettingType) {
		case SettingTypes.HEADER:
			requestCode = REQUEST_CODE_GET_HEADER;
			break;
		case SettingTypes.CALENDAR:
			requestCode = REQUEST_CODE_GET_CALENDAR;
			break;
		case SettingTypes.FOOTER:
			requestCode = REQUEST_CODE_GET_FOOTER;
			break;
		default:
			break;
		}
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, requestCode);
		
	}

	
	/**
	 * Non-OK results are ignored. Any exception in the three branches, for example from a null
	 * data intent, is caught and shown as the trimming error toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		String tempPath;
		int tempAlpha=0;
		Uri outputUri;

		try {
			if (resultCode == RESULT_OK) {
				//カラーピッカーからの戻り
				if ((requestCode >= REQUEST_CODE_COLOR_HEADER) && (requestCode <= REQUEST_CODE_COLOR_FOOTER)) {
					// The picker's alpha is split off and the color is stored with alpha forced to
					// 0xFF. Example: 0x803366CC stores 0xFF3366CC and yields an alpha of 128.
					int argb = data.getIntExtra("argb", 0);
					tempAlpha = Color.alpha(argb);
					argb = argb | 0xFF000000; //アルファは不透明にして格納

					switch(requestCode) {
					case REQUEST_CODE_COLOR_HEADER:
						mViewSettingData.getTemplateData().getBackgroundData().mHeaderColor = argb;
						break;
					case REQUEST_CODE_COLOR_CALENDAR:
						mViewSettingData.getTemplateData().getBackgroundData().mCalendarColor = argb;
						break;
					case REQUEST_CODE_COLOR_FOOTER:
						mViewSettingData.getTemplateData().getBackgroundData().mFooterColor = argb;
						break;
					default:
						break;
					}
					mBackgroundColorAlphaSb.setProgress(tempAlpha);
					// This applies the alpha to the section encoded in requestCode, whose offset
					// from REQUEST_CODE_COLOR_HEADER matches the SettingTypes value.
					setBackgroundColorAlpha(requestCode - REQUEST_CODE_COLOR_HEADER, tempAlpha);
					// setBackgroundLayouts sets the new color and then re-applies every stored
					// color alpha after it.
					setBackgroundLayouts();
				}
				//イメージの切り抜き編集後
				else if (requestCode >= REQUEST_CODE_CROP_HEADER && requestCode <= REQUEST_CODE_CROP_FOOTER) {
					// With no data URI, the image is read from the file the crop was told to
					// write; otherwise the returned URI is copied to the temp folder.
					if (data.getData() == null) {
						outputUri = ContentImageUtil.copyImageToTmpFolder(this, Uri.fromFile(new File(mOutputPhotoPath)));
					}
					else {
						outputUri = ContentImageUtil.copyImageToTmpFolder(this, data.getData());
						// Any scheme containing "content" counts as a match; a null scheme throws
						// here and ends in the catch toast.
						if (data.getData().getScheme().indexOf("content") != -1) {
							//contentスキームの場合はコピー済みなので元の画像を削除する
							getContentResolver().delete(data.getData(), null, null);
						}
					}

					//カレンダービュー設定データに保存
					switch(requestCode) {
					case REQUEST_CODE_CROP_HEADER:
						mViewSettingData.getTemplateData().getBackgroundData().mHeaderImageUri = outputUri;
						mHeaderBackgroundIv.setImageURI(outputUri);
						break;
					case REQUEST_CODE_CROP_CALENDAR:
						mViewSettingData.getTemplateData().getBackgroundData().mCalendarImageUri = outputUri;
						mCalendarBackgroundIv.setImageURI(outputUri);
						break;
					case REQUEST_CODE_CROP_FOOTER:
						mViewSettingData.getTemplateData().getBackgroundData().mFooterImageUri = outputUri;
						mFooterBackgroundIv.setImageURI(outputUri);
						break;
					default:
						break;
					}
				}
				//イメージの切り抜き編集前
				else if (requestCode >= REQUEST_CODE_GET_HEADER && requestCode <= REQUEST_CODE_GET_FOOTER) {
					// The target view's pixel size is passed as the crop aspect ratio. Example: a
					// 540 × 48 header view sends aspectX 540 and aspectY 48.
					int resizeX, resizeY;
					resizeX = 0;
					resizeY = 0;
					Uri inputUri = data.getData();

					//切り取り後の遷移先を変える
					switch(requestCode) {
					// requestCode is rewritten from a get code to the matching crop code, so the
					// crop result lands in the crop branch for the same section.
					case REQUEST_CODE_GET_HEADER:
						requestCode = REQUEST_CODE_CROP_HEADER;
						resizeX = mHeaderBackgroundIv.getWidth();
						resizeY = mHeaderBackgroundIv.getHeight();
						break;
					case REQUEST_CODE_GET_CALENDAR:
						requestCode = REQUEST_CODE_CROP_CALENDAR;
						resizeX = mCalendarBackgroundIv.getWidth();
						resizeY = mCalendarBackgroundIv.getHeight();
						break;
					case REQUEST_CODE_GET_FOOTER:
						requestCode = REQUEST_CODE_CROP_FOOTER;
						resizeX = mFooterBackgroundIv.getWidth();
						resizeY = mFooterBackgroundIv.getHeight();
						break;
					default:
						break;
					}

					//取得したUriをローカルのTempフォルダにコピーする
					outputUri = ContentImageUtil.copyImageToTmpFolder(this, inputUri);

					//イメージをクロップする
					//ファイル保存先
					String outputDirName = Environment.getExternalStorageDirectory() + "/VELBEMEX/cache";
					// The mkdirs result is not checked; a directory that already exists is fine.
					File outputDir = new File(outputDirName);
					outputDir.mkdirs();
					
					// The name is built from the current milliseconds, so each crop writes a new
					// file; the path is kept in mOutputPhotoPath for restore and for crop results
					// with no data URI.
					tempPath = outputDirName + "/" + System.currentTimeMillis() + ".jpg";
					File outputFile = new File(tempPath);
					Uri tempUri = Uri.fromFile(outputFile);
					mOutputPhotoPath = tempUri.getPath();

					// The crop source is the temp copy, not the original URI; the output goes to
					// the file URI above as JPEG, with face detection disabled.
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.putExtra("aspectX", resizeX);
					intent.putExtra("aspectY", resizeY);
					intent.setDataAndType(outputUri, "image/*");
					intent.putExtra("noFaceDetection", true);
					intent.putExtra("output", Uri.fromFile(new File(mOutputPhotoPath)));
					intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
					startActivityForResult(intent, requestCode);

				}
			}
			
		}
		catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_photo_triming), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Runs on every destroy, including the ones Android performs when it recreates the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//イメージキャッシュファイルを削除
		ContentImageUtil.clearCacheFiles();
	}

	
/**
 * Status bar height is the top of the visible display frame, and the title bar height is the
 * content view's top minus that. Example: a frame top of 50 and a content top of 50 give a title
 * bar of 0. The stored height subtracts only the title bar, and the width is the full display
 * width. This method is called after layout, because the content view's top is 0 before it.
 */
private void calcDisplaySize() {
        
        //コンテントViewの高さを取得
        Rect rect = new Rect();
        Window win = getWindow();
        
        win.getDecorView().getWindowVisibleDisplayFrame(rect);
        
        int statusBarHeight = rect.top;
        int contentViewTop = win.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = contentViewTop - statusBarHeight;
        
        Display disp = win.getWindowManager().getDefaultDisplay();

        // Display.getSize(Point) needs API level 13; older devices use getWidth and getHeight
        // instead.
        if (Build.VERSION.SDK_INT >= 13) {
        	Point p = new Point();
            disp.getSize(p);
            
            mContentViewWidth = p.x;
            mContentViewHeight = p.y - titleBarHeight;
        } else {
            mContentViewWidth = disp.getWidth();
            mContentViewHeight = disp.getHeight() - titleBarHeight;
        }
    }

	

}
