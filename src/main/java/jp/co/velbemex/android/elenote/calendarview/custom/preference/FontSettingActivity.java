/*
 * Edits one font slot of a stored view setting: the date, the day-of-week or the event text, as
 * chosen by the setting-type extra. For that slot it edits the font and its colour, and for event
 * text only, a size. onCreate loads the setting and then fills the font list from a locale-chosen
 * JSON asset, the size names and the colour. The dialogs and the colour picker result update the
 * selected indexes and mColor, and onSaveButtonClicked writes them back into the setting's font
 * data and saves it. mFontDatas and mFontTitles stay parallel, with index 0 a null entry for the
 * default font, and fonts not yet in the files directory go through FontDetailActivity.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.FontData;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FontSettingActivity extends Activity {
    /**
     * Intent extra key whose int value picks which of the three font slots below is edited; when
     * the extra is absent, FONT_SETTING_TYPE_DATE is used.
     */
    public static final String INTENT_TAG_SETTING_TYPE = "font_setting_type";
    public static final int FONT_SETTING_TYPE_DATE = 0;
    public static final int FONT_SETTING_TYPE_DAYOFWEEK = 1;
    public static final int FONT_SETTING_TYPE_EVENT = 2;
    public static final String ONEPOINT_DOWNLOAD_FOLDER = "/onepoint/";
    public static final String FONT_DOWNLOAD_FOLDER = "/font/";
    ViewSettingData mViewSettingData;
    private int mFontSettingType;
    private EditText mFontEditText;
    /**
     * Index into both mFontDatas and mFontTitles; 0 is the default-font entry, and it stays 0 when
     * no listed font matches the stored path.
     */
    private int mSelectedFontIndex = 0;
    /**
     * Position in mFontSizeNames, saved as-is into mEventFontSize, so the stored size is an index
     * into the font_size_variation array.
     */
    private int mSelectedFontSizeIndex;
    /**
     * Element 0 is null for the default font, followed by one FontData per JSON entry in file
     * order, matching mFontTitles position for position.
     */
    private List<FontData> mFontDatas = new ArrayList<FontData>();
    private String[] mFontTitles;
    private String[] mFontSizeNames;
	private EditText mSizeEditText;
    /**
     * ARGB colour of the slot being edited, loaded in loadColorData and replaced by the colour
     * picker result.
     */
    private int mColor;
	private Button mColorButton;
	private static final int REQUEST_CODE_FONT = 1;
	private static final int REQUEST_CODE_COLOR = 2;
	/**
	 * Kept so that a font download result can close the open list; replaced each time the font
	 * field is clicked.
	 */
	FontSelectDialog mFontSelectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_font_setting);

        // Both extras fall back to 0 when absent.
        mViewSettingData = ViewSettingData.getInstanceFromViewSettingId(
                this,
                this.getIntent().getLongExtra("view_setting_id",0),
                this.getIntent().getIntExtra("view_type",0));

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mFontSettingType = this.getIntent().getIntExtra(INTENT_TAG_SETTING_TYPE, FONT_SETTING_TYPE_DATE);

        mFontEditText = (EditText) this.findViewById(R.id.et_font);
        mSizeEditText = (EditText) this.findViewById(R.id.et_size);
        mColorButton = (Button) this.findViewById(R.id.colorButton);
        
        // Size controls apply only to event text; for the other slots they are hidden and
        // mFontSizeNames stays null, and the size dialog that reads it is only reachable through
        // the visible size field.
        if(mFontSettingType != FONT_SETTING_TYPE_EVENT){
        	mSizeEditText.setVisibility(View.GONE);
        	this.findViewById(R.id.tv_font_size).setVisibility(View.GONE);
        }else{
        	loadSizeData();
        }

        // Must run before any dialog opens, since the list adapters read mFontTitles and
        // mFontDatas.
        loadFontData();
        loadColorData();
        
    }
    
    public void onCloseButtonClicked(View v){
    	this.finish();
    }

    public void onSaveButtonClicked(View v){
    	// Index 0 holds null, so choosing the default font stores an empty path for the slot.
    	if(mFontDatas.get(mSelectedFontIndex) == null){
    		if(mFontSettingType == FONT_SETTING_TYPE_DATE)
    			mViewSettingData.getFontSettingData().mDateFont = "";
    		else if(mFontSettingType == FONT_SETTING_TYPE_DAYOFWEEK)
    			mViewSettingData.getFontSettingData().mDayOfWeekFont = "";
    		else
    			mViewSettingData.getFontSettingData().mEventFont = "";
    		
    	}else{
            String fontPath = null;
            
            // For a downloaded font the path comes from getDownloadFontPath, which yields the .ttf
            // or .otf file under the files directory, or null if neither exists.
            if(mSelectedFontIndex == -1){
            	fontPath = "";
            }else{
            	FontData fontData = mFontDatas.get(mSelectedFontIndex);
            	fontPath = getDownloadFontPath(fontData);
            }
            
    		if(mFontSettingType == FONT_SETTING_TYPE_DATE)
    			mViewSettingData.getFontSettingData().mDateFont = fontPath;
    		else if(mFontSettingType == FONT_SETTING_TYPE_DAYOFWEEK)
    			mViewSettingData.getFontSettingData().mDayOfWeekFont = fontPath;
    		else
    			mViewSettingData.getFontSettingData().mEventFont = fontPath;
    	}
		// Size is stored only for event text; the other slots keep their saved size untouched.
		if(mFontSettingType == FONT_SETTING_TYPE_EVENT){
			mViewSettingData.getFontSettingData().mEventFontSize = mSelectedFontSizeIndex;
		}
		
        //テンプレート変更フラグ
        mViewSettingData.getTemplateData().setChanged(true);
        if(mFontSettingType == FONT_SETTING_TYPE_DATE)
        	mViewSettingData.getFontSettingData().mDateFontColor = mColor;
        else if(mFontSettingType == FONT_SETTING_TYPE_DAYOFWEEK)
        	mViewSettingData.getFontSettingData().mDayOfWeekFontColor = mColor;
        else
        	mViewSettingData.getFontSettingData().mEventFontColor = mColor;
 
        // Until this call the changes exist only in mViewSettingData.
        mViewSettingData.saveSettingData();

    	this.finish();
    }

	private void loadColorData() {
    	
        if(mFontSettingType == FONT_SETTING_TYPE_DATE)
        	mColor = mViewSettingData.getFontSettingData().mDateFontColor;
        else if(mFontSettingType == FONT_SETTING_TYPE_DAYOFWEEK)
        	mColor = mViewSettingData.getFontSettingData().mDayOfWeekFontColor;
        else
        	mColor = mViewSettingData.getFontSettingData().mEventFontColor;
        
        mColorButton.setBackgroundColor(mColor);
	}
	
	private void loadSizeData() {		
    	mFontSizeNames = this.getResources().getStringArray(R.array.font_size_variation);
        
        // The stored size is used directly as an array index; for example, a saved 2 shows the
        // third name in font_size_variation.
        mSelectedFontSizeIndex = mViewSettingData.getFontSettingData().mEventFontSize;
        mSizeEditText.setText(mFontSizeNames[mSelectedFontSizeIndex]);
	}

	private void loadFontData() {

        try {
            String currentFontPath;

            // The slot's current path is what the loop below matches against to preselect a font.
            if(mFontSettingType == FONT_SETTING_TYPE_DATE){
        		currentFontPath = mViewSettingData.getFontSettingData().mDateFont;
        	}else if(mFontSettingType == FONT_SETTING_TYPE_DAYOFWEEK){
        		currentFontPath = mViewSettingData.getFontSettingData().mDayOfWeekFont;
        	}else{
        		currentFontPath = mViewSettingData.getFontSettingData().mEventFont;
        	}

            String fileName = "fonts-en.json";
            // Locale.equals needs both language ja and country JP, so only that exact locale reads
            // fonts.json; every other locale, including Japanese without a country, reads
            // fonts-en.json.
            if(Locale.getDefault().equals(Locale.JAPAN)){
                fileName = "fonts.json";
            }
            InputStream diaryConfigIs = this.getAssets().open(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(diaryConfigIs));
            String line;
            String jsonMessage = "";
            // Lines are joined without the newlines that readLine strips; JSON treats those
            // newlines as whitespace only, so parsing is unaffected.
            while((line = br.readLine() ) != null){
                jsonMessage = jsonMessage + line;
            }
            br.close();
            diaryConfigIs.close();

            try {
                JSONObject json = new JSONObject(jsonMessage);
                JSONArray array = json.getJSONArray("font_datas");

                // One extra slot for the default font at index 0, so JSON entry k lands at
                // position k+1; for example, three entries give titles at 0..3.
                mFontTitles = new String[array.length() + 1];
                mFontTitles[0] = this.getString(R.string.str_default_font);
                mFontDatas.add(null);

                for(int position = 1; position < array.length() + 1; position++){
                    JSONObject obj = array.getJSONObject(position - 1);
                    FontData fontData = new FontData();
                    fontData.setFontName(obj.getString("font_name"));
                    fontData.setFontDetail(obj.getString("font_detail_text"));
                    fontData.setFontDownloadUrl(obj.getString("font_download_url"));
                    fontData.setFontThumbUri(obj.getString("font_sample_image"));

                    File file = new File(fontData.getFontDownloadUrl());

                    // Matches by file name: a URL ending in abc.zip gives "abc." once "zip" is
                    // removed, which is found in a stored path such as .../font/abc.ttf. An empty
                    // stored path matches nothing, and a later match overwrites an earlier one.
                    if(currentFontPath.indexOf(file.getName().replace("zip","")) != -1){
                        mSelectedFontIndex = position;
                    }
                    mFontTitles[position] = fontData.getFontName();
                    mFontDatas.add(fontData);
                }

                // Shows the preselected title, or the default-font title when nothing matched.
                mFontEditText.setText(mFontTitles[mSelectedFontIndex]);

            } catch( JSONException e ) {
                // On a JSON error the lists may be partly filled and no title is shown; the error
                // is only printed.
                e.printStackTrace();
            }
        } catch (IOException e) {
            // On an asset read error the lists stay empty and mFontTitles stays null.
            e.printStackTrace();
        }
	}
	
	public void onColorButtonClicked(View v){
		// Starts the colour picker by class name within the package from EleNotePackageUtil,
		// passing the current colour and the custom_event_text_colors array; the result returns
		// under REQUEST_CODE_COLOR.
		Intent intent = new Intent();
		intent.setClassName(EleNotePackageUtil.getPackageName(this),
				EleNotePackageUtil.getClassPackage()+".calendar.util.ViewSettingColorPicker");
		intent.putExtra("argb", mColor);
		
		final String[] colors = getResources().getStringArray(R.array.custom_event_text_colors);
		intent.putExtra("defaultColors",colors);
		startActivityForResult(intent, REQUEST_CODE_COLOR);
	}	


	public void onFontEditTextClicked(View v){
		// A fresh dialog is built on each click and kept in the field so onActivityResult can
		// dismiss it.
		mFontSelectDialog = new FontSelectDialog(this);
        mFontSelectDialog.show();
	}
	
	public void onSizeEditTextClicked(View v){
		FontSizeSelectDialog dialog = new FontSizeSelectDialog(this);
        dialog.show();
	}

    /**
     * Renders each title with a radio button mirroring the list's checked position and, for
     * non-default entries, a sample image read from assets.
     */
    class FontAdapter extends ArrayAdapter<String>{

        LayoutInflater mInflater;

        public FontAdapter(Context context, int textViewResourceId,
                String[] objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Recycled rows are reused, so the thumbnail is cleared and hidden below before each
            // bind; without that, a default-font row could show another font's sample.
            if( view == null )
                view = mInflater.inflate(R.layout.font_list_item, null);

            RadioButton rb = (RadioButton) view.findViewById(R.id.rb_check);
            rb.setChecked(((ListView)parent).getCheckedItemPosition() == position ? true : false);

            TextView title = (TextView) view.findViewById(R.id.tv_font_name);
            title.setText(mFontTitles[position]);

            ImageView thumb = (ImageView) view.findViewById(R.id.iv_font_thumb);
            thumb.setImageDrawable(null);
            thumb.setVisibility(View.GONE);
            
            if(mFontDatas.get(position) != null){
                InputStream thumbIs = null;
                try {
					// The sample path from the JSON is an asset path; the stream is closed in
					// finally whether or not decoding worked.
					thumbIs = getAssets().open(mFontDatas.get(position).getFontThumbUri());
					Drawable d = Drawable.createFromStream(thumbIs, null);
					thumb.setImageDrawable(d);
					thumb.setVisibility(View.VISIBLE);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if(thumbIs != null){
						try {
							thumbIs.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
            }

            return view;
        }
    }
    
	/**
	 * Builds filesDir/font/ plus the URL's last segment with "zip" replaced, trying .ttf before
	 * .otf; a URL ending in abc.zip checks .../font/abc.ttf, then .../font/abc.otf. Returns the
	 * first existing path, or null when neither exists, which callers read as not yet downloaded.
	 */
	public String getDownloadFontPath(FontData fontData) {
    	Uri fontDownloadUri = Uri.parse(fontData.getFontDownloadUrl());
    	String downFolder = this.getFilesDir() + FontSettingActivity.FONT_DOWNLOAD_FOLDER+ fontDownloadUri.getLastPathSegment().replace("zip", "ttf");
    	File file = new File(downFolder);
    	if(file.exists()){
    		return file.getPath();
    	}else{
    		downFolder = this.getFilesDir() + FontSettingActivity.FONT_DOWNLOAD_FOLDER+ fontDownloadUri.getLastPathSegment().replace("zip", "otf");
    	    file = new File(downFolder);
    	    if(file.exists()){
    	    	return file.getPath();
    	    }else{
    	    	return null;
    	    }
    	}
	}
	
	/**
	 * Picking the default or a downloaded font commits it to mSelectedFontIndex and the edit text
	 * and closes the list. Picking one not yet downloaded opens its detail screen and leaves the
	 * selection unchanged.
	 */
	class FontSelectDialog extends AlertDialog{
		
		protected FontSelectDialog(Context context) {
			super(context);

        	final View dialogView = getLayoutInflater().inflate(R.layout.dialog_font_select, null);
        	setView(dialogView);
        	
        	setTitle(R.string.str_font_select);
        	
            final ListView fontList = (ListView) dialogView.findViewById(R.id.lv_font);
            FontAdapter fontListAdapter = new FontAdapter(context,R.layout.simple_list_item_single_choce, mFontTitles);
            fontList.setAdapter(fontListAdapter);

            fontList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            if(mSelectedFontIndex != -1){
                fontList.setItemChecked(mSelectedFontIndex, true);
            }
            
        	final View btnClose = dialogView.findViewById(R.id.btn_close);
        	btnClose.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					FontSelectDialog.this.dismiss();
				}
        	});
            
            fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	String downloadedFont = null;
                	
                	// The default entry is null and never needs a download.
                	if(mFontDatas.get(position)!= null){
                		downloadedFont = getDownloadFontPath(mFontDatas.get(position));
                	}
                	
                    if(downloadedFont == null && mFontDatas.get(position)!= null){
                        Intent intent = new Intent(getContext(),FontDetailActivity.class);
                        intent.putExtra("font_title", mFontDatas.get(position).getFontName());
                        intent.putExtra("font_thumb", mFontDatas.get(position).getFontThumbUri());
                        intent.putExtra("font_detail", mFontDatas.get(position).getFontDetail());
                        intent.putExtra("font_download_url", mFontDatas.get(position).getFontDownloadUrl());
                        startActivityForResult(intent,REQUEST_CODE_FONT);
                        
                        // The ListView has already checked the tapped row, so the previous
                        // selection is re-checked to keep the radio state in step with
                        // mSelectedFontIndex until the download result arrives.
                        if(mSelectedFontIndex != -1){
                            fontList.setItemChecked(mSelectedFontIndex, true);
                        }else{
                        	fontList.setItemChecked(position, false);
                        }
                    }else{
                    	mSelectedFontIndex = position;
                        mFontEditText.setText(mFontTitles[position]);
                        
                        FontSelectDialog.this.dismiss();
                    }
                    
                }
            });
		}
		
	}
	
	/**
	 * Reuses the font-select layout and title to pick an entry of mFontSizeNames; the choice only
	 * updates mSelectedFontSizeIndex and the field text, and is persisted by onSaveButtonClicked.
	 */
	class FontSizeSelectDialog extends AlertDialog{
		
		protected FontSizeSelectDialog(Context context) {
			super(context);

        	final View dialogView = getLayoutInflater().inflate(R.layout.dialog_font_select, null);
        	setView(dialogView);
        	
        	setTitle(R.string.str_font_select);
        	
            final ListView fontList = (ListView) dialogView.findViewById(R.id.lv_font);
            
            final ArrayAdapter<String> fontListAdapter = new ArrayAdapter<String>(
            		context, 
            		R.layout.simple_list_item_single_choce,
            		mFontSizeNames);
            
            fontList.setAdapter(fontListAdapter);
            fontList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            
            if(mSelectedFontSizeIndex != -1){
                fontList.setItemChecked(mSelectedFontSizeIndex, true);
            }
            
        	final View btnClose = dialogView.findViewById(R.id.btn_close);
        	btnClose.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					dismiss();
				}
        	});
            
            fontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        mSelectedFontSizeIndex = position;
                        mSizeEditText.setText(mFontSizeNames[position]);
                        
                        FontSizeSelectDialog.this.dismiss();
                    
                }
            });
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		//OKで
		if(resultCode == Activity.RESULT_OK){
			//フォントDLからの帰り
			if(requestCode == REQUEST_CODE_FONT){
				// Selects the font whose download URL equals the returned one; if none matches,
				// the selection and the list stay as they were.
				String url = data.getStringExtra("font_download_url");
				
				for(int i = 0; i<mFontDatas.size();i++){
					if(mFontDatas.get(i) != null && mFontDatas.get(i).getFontDownloadUrl().equals(url)){
						mSelectedFontIndex = i;
						mFontEditText.setText(mFontDatas.get(mSelectedFontIndex).getFontName());
						// mFontSelectDialog is set whenever the font list is opened, but is null
						// when this activity was recreated while the detail screen was open.
						if(mFontSelectDialog != null && mFontSelectDialog.isShowing())
							mFontSelectDialog.dismiss();
						break;
					}
				}
			}
			//カラーピッカーでの選択から
			else if(requestCode == REQUEST_CODE_COLOR){
				// A missing extra yields 0, fully transparent black.
				mColor = data.getIntExtra("argb", 0);
				mColorButton.setBackgroundColor(mColor);
			}
		}
	}
    
}
