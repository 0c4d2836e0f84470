/*
 * Shows the settings list for one calendar view and edits its ViewSettingData, which onCreate
 * loads either from a provider URI passed in the intent or from a view id and view type. Row
 * positions come from ListIndex, and PrefAdapter renders them using the same mDetails array the
 * activity fills, so detail text written here appears after notifyDataSetChanged. A row click
 * either toggles a flag and saves it, opens a choice dialog that saves on selection, or starts
 * another setting activity with view_setting_id and view_type extras. onResume reloads the data so
 * that changes saved by those activities are reflected in the font, template and toolbar icon
 * details.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.BackgroundBillingActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.container.FontData;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.database.CustomProvider;
import jp.co.velbemex.android.elenote.calendarview.custom.util.ContentImageUtil;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CustomPreferenceUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every row click, and onCreate when no view id is given, sets RESULT_OK with the setting data
 * URI, so the caller can learn which setting record was used.
 */
public class ViewSettingActivity extends Activity {
	/**
	 * The three view types are sent as view_type extras; the toolbar rows always send their own
	 * fixed type rather than mViewType.
	 */
	public static final int VIEW_TYPE_MONTHLY = 1;
	public static final int VIEW_TYPE_WEEKLY = 2;
	public static final int VIEW_TYPE_DAILY = 3;
	/**
	 * Read with getIntExtra and widened to long; -1 means the intent carried no view id.
	 */
	private long mViewId;
	private int mViewType;

	private ViewSettingData mViewSettingData;

	ListView mPrefListView;

	/**
	 * Indexed by ListIndex positions, so the view_setting_details resource array must be long
	 * enough for every index written here; the adapter holds this same array instance.
	 */
	String[] mDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view_setting);
		// The default of -1 is checked below to decide whether the result is set immediately.
		mViewId = getIntent().getIntExtra("view_id", -1);
		mViewType = getIntent().getIntExtra("view_type", VIEW_TYPE_MONTHLY);

		final String[] titles = getResources().getStringArray(R.array.view_setting_titles);
		mDetails = getResources().getStringArray(R.array.view_setting_details);

		mPrefListView = (ListView) findViewById(R.id.pref_list);

		String uri = getIntent().getStringExtra("uri");
		LogWriter.d("test", "mViewId=" + mViewId + " view_uri=" + uri);
		// Only a URI containing the provider name is used; its last path segment is parsed as a
		// long setting id, and Long.parseLong throws NumberFormatException if it is not numeric.
		if (uri != null && uri.indexOf(CustomProvider.getProviderName(this)) != -1) {
			mViewSettingData = ViewSettingData.getInstanceFromViewSettingId(this, Long.parseLong(Uri.parse(uri)
					.getLastPathSegment()), mViewType);
		} else {
			mViewSettingData = ViewSettingData.getInstanceFromViewId(this, mViewId, mViewType);
		}

		PrefAdapter adapter = new PrefAdapter(this, titles, mDetails);
		mPrefListView.setAdapter(adapter);
		mPrefListView.setOnItemClickListener(mOnItemClickListener);

		// With no view id, the result URI is set now so the caller still gets it if the user
		// leaves without clicking a row.
		if (mViewId == -1) {
			Intent i = new Intent();
			i.putExtra("uri", mViewSettingData.getDataUri().toString());
			setResult(RESULT_OK, i);
		}

	}

	@SuppressWarnings("unused")
	private void debugAppFolderLog() {
		File f = getFilesDir();
		logFolder(f);

	}

	/**
	 * Walks depth first, writing a start line and an end line around each folder's children and
	 * one line per plain file.
	 */
	private void logFolder(File f) {
		if (f.isDirectory()) {

			File[] someFiles = f.listFiles();

			LogWriter.d("ViewSettingActivity", "-----------FolderStart:" + f.getName() + "------------------");
			for (int i = 0; i < someFiles.length; i++) {
				logFolder(someFiles[i]);
			}
			LogWriter.d("ViewSettingActivity", "-----------FolderEnd:" + f.getName() + "------------------");
		} else {
			LogWriter.d("ViewSettingActivity", "File:" + f.getName());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads before any detail text is rebuilt, because child activities save their changes
		// directly and this activity holds older values.
		mViewSettingData.loadViewSettingData();
		loadFontData();
		loadTemplateData();

		// The stored toolbar icon value is used directly as an index into label_toolbar_icon, so
		// it must stay within that array.
		int toolbar_icon_format = mViewSettingData.getToolbarIconColor();
		String[] labelArray = getResources().getStringArray(R.array.label_toolbar_icon);
		mDetails[ListIndex.TOOLBAR_ICON] = labelArray[toolbar_icon_format];

		((PrefAdapter) mPrefListView.getAdapter()).notifyDataSetChanged();

	}

	/**
	 * Detail is empty when there is no template name; otherwise it is the name, plus the customize
	 * suffix when the template has been changed.
	 */
	private void loadTemplateData() {
		String templateTitle = mViewSettingData.getTemplateData().getTemplateName();
		mDetails[ListIndex.TEMPLATE] = "";
		if (!TextUtils.isEmpty(templateTitle)) {
			mDetails[ListIndex.TEMPLATE] = templateTitle;
			boolean isChanged = mViewSettingData.getTemplateData().isChanged();
			if (isChanged) {
				mDetails[ListIndex.TEMPLATE] += getString(R.string.str_template_customize);
			}

		}
	}

	/**
	 * Maps list positions to rows. On a Japan default locale the rokuyo row is at 3 and every
	 * later row moves down one, so TEMPLATE is 5 there and 4 elsewhere. Elsewhere ROKUYO is -1,
	 * which no position equals. The values are fixed once when the class loads, so a later locale
	 * change does not recompute them.
	 */
	static class ListIndex {
		public static final int DIVIDER_0 = 0;
		public static final int START_WEEK = 1;
		public static final int WEEK_NO = 2;
		private static final boolean isShowRokuyo = Locale.JAPAN.equals(Locale.getDefault());
		public static final int ROKUYO = isShowRokuyo ? 3 : -1;
		public static final int DIVIDER_1 = isShowRokuyo ? 4 : 3;
		public static final int TEMPLATE = isShowRokuyo ? 5 : 4;
		public static final int BACKGROUND = isShowRokuyo ? 6 : 5;
		public static final int WEEK_COLOR = isShowRokuyo ? 7 : 6;
		public static final int DIVIDER_2 = isShowRokuyo ? 8 : 7;
		public static final int FONT_DATE = isShowRokuyo ? 9 : 8;
		public static final int FONT_DAYOFWEEK = isShowRokuyo ? 10 : 9;
		public static final int FONT_EVENT = isShowRokuyo ? 11 : 10;
		public static final int DIVIDER_3 = isShowRokuyo ? 12 : 11;
		public static final int TOOLBAR_MONTHLY = isShowRokuyo ? 13 : 12;
		public static final int TOOLBAR_WEEKLY = isShowRokuyo ? 14 : 13;
		public static final int TOOLBAR_DAILY = isShowRokuyo ? 15 : 14;
		public static final int TOOLBAR_ICON = isShowRokuyo ? 16 : 15;
		public static final int DIVIDER_4 = isShowRokuyo ? 17 : 16;
		public static final int TEMPLATE_RESET = isShowRokuyo ? 18 : 17;
		public static final int STAMP_SETTING = isShowRokuyo ? 19 : 18;

	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// The result is set before dispatching, so it is set even for rows that match no
			// branch.
			Intent i = new Intent();
			i.putExtra("uri", mViewSettingData.getDataUri().toString());
			setResult(RESULT_OK, i);

			if (position == ListIndex.START_WEEK) {
				setStartWeek();
			} else if (position == ListIndex.WEEK_NO) {
				// The flag is saved first, then the adapter refresh redraws the checkbox from the
				// new value.
				mViewSettingData.setVisibleWeek(!mViewSettingData.isVisibleWeek());
				mViewSettingData.saveSettingData();
				((PrefAdapter) mPrefListView.getAdapter()).notifyDataSetChanged();
			}

			else if (position == ListIndex.ROKUYO) {
				mViewSettingData.setVisibleRokuyo(!mViewSettingData.isVisibleRokuyo());
				mViewSettingData.saveSettingData();
				((PrefAdapter) mPrefListView.getAdapter()).notifyDataSetChanged();
			}

			else if (position == ListIndex.TEMPLATE) {
				Intent templateIntent = new Intent(ViewSettingActivity.this, TemplateListActivity.class);
				templateIntent.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
				templateIntent.putExtra("view_type", mViewType);
				startActivity(templateIntent);
			} else if (position == ListIndex.TEMPLATE_RESET) {
				resetTemplate();
			} else if (position == ListIndex.BACKGROUND) {
				// The is_background_activate flag in the custom shared preferences chooses between
				// the settings screen and the billing screen; both get the same extras.
				if (CustomPreferenceUtil.getSharedPreferences(ViewSettingActivity.this).getBoolean(
						"is_background_activate", false)) {
					Intent backgroundIntent = new Intent(ViewSettingActivity.this, BackgroundSettingActivity.class);
					backgroundIntent.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
					backgroundIntent.putExtra("view_type", mViewType);
					startActivity(backgroundIntent);
				} else {
					Intent backgroundIntent = new Intent(ViewSettingActivity.this, BackgroundBillingActivity.class);
					backgroundIntent.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
					backgroundIntent.putExtra("view_type", mViewType);
					startActivity(backgroundIntent);
				}

			} else if (position == ListIndex.FONT_DATE) {
				Intent fontIntent = new Intent(ViewSettingActivity.this, FontSettingActivity.class);
				// font_setting_type is 0 here, 1 for the day-of-week font and 2 for the event
				// font.
				fontIntent.putExtra("font_setting_type", 0);
				fontIntent.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
				fontIntent.putExtra("view_type", mViewType);
				startActivity(fontIntent);
			} else if (position == ListIndex.FONT_DAYOFWEEK) {
				Intent fontIntent = new Intent(ViewSettingActivity.this, FontSettingActivity.class);
				fontIntent.putExtra("font_setting_type", 1);
				fontIntent.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
				fontIntent.putExtra("view_type", mViewType);
				startActivity(fontIntent);
			} else if (position == ListIndex.FONT_EVENT) {
				Intent fontIntent = new Intent(ViewSettingActivity.this, FontSettingActivity.class);
				fontIntent.putExtra("font_setting_type", 2);
				fontIntent.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
				fontIntent.putExtra("view_type", mViewType);
				startActivity(fontIntent);
			} else if (position == ListIndex.TOOLBAR_MONTHLY) {
				Intent toolbarSettingIntent = new Intent(ViewSettingActivity.this, ToolBarSettingActivity.class);
				// Here setting_type and view_type both carry the fixed monthly type, independent
				// of which view this screen edits.
				toolbarSettingIntent.putExtra("setting_type", VIEW_TYPE_MONTHLY);
				toolbarSettingIntent.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
				toolbarSettingIntent.putExtra("view_type", VIEW_TYPE_MONTHLY);
				startActivity(toolbarSettingIntent);
			} else if (position == ListIndex.TOOLBAR_WEEKLY) {
				Intent toolbarSettingIntent = new Intent(ViewSettingActivity.this, ToolBarSettingActivity.class);
				toolbarSettingIntent.putExtra("setting_type", VIEW_TYPE_WEEKLY);
				toolbarSettingIntent.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
				toolbarSettingIntent.putExtra("view_type", VIEW_TYPE_WEEKLY);
				startActivity(toolbarSettingIntent);
			} else if (position == ListIndex.TOOLBAR_DAILY) {
				Intent toolbarSettingIntent = new Intent(ViewSettingActivity.this, ToolBarSettingActivity.class);
				toolbarSettingIntent.putExtra("setting_type", VIEW_TYPE_DAILY);
				toolbarSettingIntent.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
				toolbarSettingIntent.putExtra("view_type", VIEW_TYPE_DAILY);
				startActivity(toolbarSettingIntent);
			} else if (position == ListIndex.TOOLBAR_ICON) {
				setToolBarIconColor();

			} else if (position == ListIndex.WEEK_COLOR) {
				Intent weekColorSetting = new Intent(ViewSettingActivity.this, WeekColorPreferenceActivity.class);
				weekColorSetting.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
				weekColorSetting.putExtra("view_type", mViewType);
				startActivity(weekColorSetting);
			}

			else if (position == ListIndex.STAMP_SETTING) {
				Intent stampSetting = new Intent(ViewSettingActivity.this, StampSettingActivity.class);
				stampSetting.putExtra("view_setting_id", mViewSettingData.getViewSettingDbId());
				stampSetting.putExtra("view_type", mViewType);
				startActivity(stampSetting);

			}
		}
	};

	/**
	 * The start week is stored 1-based and the dialog index is 0-based. For example, a stored 2
	 * preselects item 1, and tapping item 0 stores 1. The choice is saved as soon as it is tapped.
	 */
	private void setStartWeek() {
		int mStartWeek = mViewSettingData.getStartWeek();
		AlertDialog.Builder startWeekDialog = new AlertDialog.Builder(this);
		startWeekDialog.setTitle(R.string.str_start_week);
		startWeekDialog.setSingleChoiceItems(R.array.label_startWeeks, mStartWeek - 1,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						int newStartWeek = which + 1;
						mViewSettingData.setStartWeek(newStartWeek);
						mViewSettingData.saveSettingData();
						dialog.dismiss();
					}
				});
		startWeekDialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		startWeekDialog.create().show();
	}

	/**
	 * The stored value and the dialog index match one to one. On selection the detail text is
	 * updated here directly, because onResume does not run when a dialog closes.
	 */
	private void setToolBarIconColor() {
		AlertDialog.Builder iconFormatDialog = new AlertDialog.Builder(this);
		iconFormatDialog.setTitle(R.string.title_toolbar_icon_setting);

		int toolbar_icon_format = mViewSettingData.getToolbarIconColor();

		iconFormatDialog.setSingleChoiceItems(R.array.label_toolbar_icon, toolbar_icon_format,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saved before the label is refreshed, so the list shows only a value that
						// has been persisted.
						mViewSettingData.setToolbarIconColor(which);
						mViewSettingData.saveSettingData();
						String[] labelArray = getResources().getStringArray(R.array.label_toolbar_icon);
						mDetails[ListIndex.TOOLBAR_ICON] = labelArray[which];
						((ArrayAdapter<?>) mPrefListView.getAdapter()).notifyDataSetChanged();
						dialog.dismiss();
					}
				});

		iconFormatDialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		iconFormatDialog.create().show();

	}

	/**
	 * On confirmation it deletes background images that are no longer used, applies the default
	 * template, saves it and rebuilds the font and template details, because both change with the
	 * template. The neutral button serves as yes.
	 */
	private void resetTemplate() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.simple_app_name);
		dialog.setMessage(R.string.str_reset_template_confirm);
		dialog.setNeutralButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContentImageUtil.deleteUnusedBackgroundImage(ViewSettingActivity.this);
				mViewSettingData.loadDefaultTemplate();
				mViewSettingData.saveSettingData();
				loadFontData();
				loadTemplateData();
				((ArrayAdapter<?>) mPrefListView.getAdapter()).notifyDataSetChanged();
				Toast.makeText(ViewSettingActivity.this, R.string.str_reset_template_complete, Toast.LENGTH_LONG)
						.show();
			}
		});
		dialog.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.create().show();

	}

	/**
	 * Fills the three font details. Empty font names first get the default label. Then each entry
	 * in a locale-specific JSON asset is matched against the stored names, and a match overwrites
	 * the detail with that entry's display name. An IOException or JSONException is printed, and
	 * details already set stay as they are.
	 */
	private void loadFontData() {

		AssetManager as = getAssets();
		InputStream is;
		try {
			String dateFontName = mViewSettingData.getFontSettingData().mDateFont;
			String dayofweekFont = mViewSettingData.getFontSettingData().mDayOfWeekFont;
			String eventFont = mViewSettingData.getFontSettingData().mEventFont;
			int eventFontSize = mViewSettingData.getFontSettingData().mEventFontSize;

			// mEventFontSize indexes this array, so it must fall within font_size_variation.
			String[] eventFontSizeArray = this.getResources().getStringArray(R.array.font_size_variation);

			if (TextUtils.isEmpty(dateFontName)) {
				mDetails[ListIndex.FONT_DATE] = getString(R.string.str_default_font);
			}

			if (TextUtils.isEmpty(dayofweekFont)) {
				mDetails[ListIndex.FONT_DAYOFWEEK] = getString(R.string.str_default_font);
			}
			if (TextUtils.isEmpty(eventFont)) {
				mDetails[ListIndex.FONT_EVENT] = getString(R.string.str_default_font) + "," + eventFontSizeArray[eventFontSize];
			}

			// The Japan locale reads fonts.json; every other locale reads fonts-en.json.
			String dataFileName = "fonts-en.json";
			Locale thisLocale = Locale.getDefault();
			if (thisLocale.equals(Locale.JAPAN)) {
				dataFileName = "fonts.json";
			}

			is = as.open(dataFileName);

			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			// Lines are joined without separators, which is enough for JSON parsing.
			String str, json = "";
			while ((str = br.readLine()) != null) {
				json += str;
			}
			br.close();
			is.close();
			try {
				JSONObject objJsonDatas = new JSONObject(json);
				JSONArray jArry = objJsonDatas.getJSONArray("font_datas");
				for (int i = 0; i < jArry.length(); i++) {
					JSONObject json_data = jArry.getJSONObject(i);

					FontData fontData = new FontData();
					fontData.setFontName(json_data.getString("font_name"));
					fontData.setFontDetail(json_data.getString("font_detail_text"));
					fontData.setFontDownloadUrl(json_data.getString("font_download_url"));
					fontData.setFontThumbUri(json_data.getString("font_sample_image"));

					File temp = new File(fontData.getFontDownloadUrl());

					// The match uses the file name of the download URL with every "zip" removed,
					// and checks whether the stored name contains it. For example, a URL ending in
					// abc.zip gives "abc.", which a stored name such as abc.ttf contains.
					if (dateFontName.indexOf(temp.getName().replace("zip", "")) != -1) {
						mDetails[ListIndex.FONT_DATE] = fontData.getFontName();
					}

					if (dayofweekFont.indexOf(temp.getName().replace("zip", "")) != -1) {
						mDetails[ListIndex.FONT_DAYOFWEEK] = fontData.getFontName();
					}

					if (eventFont.indexOf(temp.getName().replace("zip", "")) != -1) {
						// The event detail keeps the ",size" suffix in both the default and the
						// matched case.
						mDetails[ListIndex.FONT_EVENT] = fontData.getFontName() + "," + eventFontSizeArray[eventFontSize];
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes resource id 0 to ArrayAdapter because getView inflates its own layout. Its mDetails
	 * refers to the activity's array, so later writes show up on the next refresh.
	 */
	public class PrefAdapter extends ArrayAdapter<String> {
		String[] mTitles;
		String[] mDetails;
		LayoutInflater mInflater;

		public PrefAdapter(Context context, String[] objects, String[] details) {
			super(context, 0, objects);
			mTitles = objects;
			mDetails = details;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = mInflater.inflate(R.layout.preference_item_custom, null);
			}

			TextView text = (TextView) view.findViewById(R.id.text1);
			text.setText(mTitles[position]);

			TextView text2 = (TextView) view.findViewById(R.id.text2);
			TextView textDevider = (TextView) view.findViewById(R.id.text3);
			textDevider.setText(mTitles[position]);
			text2.setText(getDetailText(position));

			// チェックボックス
			CheckBox checkBox = (CheckBox) view.findViewById(R.id.prefCheckBox);
			// アイコン
			ImageView prefIcon = (ImageView) view.findViewById(R.id.prefIcon);

			// 無効化
			if (!isEnabled(position)) {
				// 灰色
				view.setBackgroundColor(Color.GRAY);

				// 非表示
				prefIcon.setVisibility(View.GONE);
				checkBox.setVisibility(View.GONE);
				text.setVisibility(View.GONE);
				text2.setVisibility(View.GONE);
				textDevider.setVisibility(View.VISIBLE);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);

				// 文字
				text.setTextColor(Color.WHITE);
				text2.setTextColor(Color.WHITE);

				text.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(getDetailText(position))) {
					text2.setVisibility(View.GONE);
				} else {
					text2.setVisibility(View.VISIBLE);
				}
				// 区切り線非表示
				textDevider.setVisibility(View.GONE);

				// チェックボックス表示切り替え
				if (position == ListIndex.WEEK_NO || position == ListIndex.ROKUYO) {
					prefIcon.setVisibility(View.GONE);
					checkBox.setVisibility(View.VISIBLE);
				} else {
					prefIcon.setVisibility(View.VISIBLE);
					checkBox.setVisibility(View.GONE);
				}
			}

			// チェック状態更新
			if (position == ListIndex.WEEK_NO) {
				checkBox.setChecked(mViewSettingData.isVisibleWeek());
			}

			if (position == ListIndex.ROKUYO) {
				checkBox.setChecked(mViewSettingData.isVisibleRokuyo());
			}

			return view;
		}

		/**
		 * Disabled rows are not clickable in ListView, which keeps dividers from reaching the
		 * click listener.
		 */
		@Override
		public boolean isEnabled(int position) {
			// 先頭項目と区切りは無効にする
			return !(position == ListIndex.DIVIDER_0 || position == ListIndex.DIVIDER_1
					|| position == ListIndex.DIVIDER_2 || position == ListIndex.DIVIDER_3 || position == ListIndex.DIVIDER_4);
		}

		/**
		 * Only the listed rows show detail text. Rows such as background, week color and the three
		 * toolbar rows return "", which hides their second line.
		 */
		private String getDetailText(int position) {
			if (!isEnabled(position)) {
				return "";
			}

			if (position == ListIndex.START_WEEK || position == ListIndex.WEEK_NO
					|| position == ListIndex.ROKUYO || position == ListIndex.TEMPLATE_RESET
					|| position == ListIndex.FONT_DAYOFWEEK || position == ListIndex.FONT_DATE
					|| position == ListIndex.FONT_EVENT || position == ListIndex.TEMPLATE
					|| position == ListIndex.TOOLBAR_ICON || position == ListIndex.STAMP_SETTING) {
				return mDetails[position];
			}
			return "";

		}
	}

}
