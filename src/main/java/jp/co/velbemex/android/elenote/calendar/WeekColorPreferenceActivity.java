/*
 * Lists one row per label from a string array, each with a color swatch, and lets the user pick a
 * new color for a row. Colors come from a "colors" intent extra, or else from the WeekColors table
 * for the given setting id, or else from the default rows stored for the view type. Clicking a row
 * opens the color picker, and its result updates that row's slot. The whole array is then returned
 * as this activity's result. Saved instance state takes precedence over all three sources.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.util.ViewSettingColorPicker;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class WeekColorPreferenceActivity extends ListActivity{
	WeekColorAdapter adapter;
	String[] weeks;
	int[] colors;
	/**
	 * Stays -1 until a row is clicked; it is saved with the colors so onActivityResult can still
	 * write the right slot after the activity is recreated.
	 */
	int selectedPosition = -1;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int settingId = getIntent().getIntExtra("setting_id", -1);
		weeks = getResources().getStringArray(R.array.label_color_item_array);
		// One slot per label; weeks with no table row keep 0 as their color.
		colors = new int[weeks.length];

		ContentDBHelper contentDbHelper = new ContentDBHelper(this);
		SQLiteDatabase db = contentDbHelper.getWritableDatabase();
		
		// Only used for the default lookup: view_type 0 queries setting_id -1, and view_type 2
		// queries -3.
		int view_type = getIntent().getIntExtra("view_type", 0);
		
		// A caller-supplied array wins over the database and replaces the array, so its length
		// comes from the caller.
		if(getIntent().getIntArrayExtra("colors") != null){
			colors = getIntent().getIntArrayExtra("colors");
		}
		else if(settingId != -1){
			Cursor cursor = db.query("WeekColors", null, "setting_id=" + settingId, null, null, null,"week asc");
			if(cursor != null){
				while(cursor.moveToNext()){
					 int week = cursor.getInt(cursor.getColumnIndex("week"));
					 int color = cursor.getInt(cursor.getColumnIndex("color"));
					 // Stored weeks are 1-based, so week 1 fills index 0; a week beyond the label
					 // count would throw.
					 colors[week - 1] = color;
				 }
				 cursor.close();
			}
		}
		else{
			// Default colors are stored under a negative setting id derived from the view type
			Cursor cursor = db.query("WeekColors", null, "setting_id=" + (view_type + 1) * -1, null, null, null,"week asc");
			if(cursor != null){
				while(cursor.moveToNext()){
					 int week = cursor.getInt(cursor.getColumnIndex("week"));
					 int color = cursor.getInt(cursor.getColumnIndex("color"));
					 LogWriter.d("test2", "week=" + week + " color=" + color);
					 colors[week - 1] = color;
				 }
				 cursor.close();
			}
		}

		// Applied after the database load so picks made before recreation override the stored
		// values.
		if(savedInstanceState != null && savedInstanceState.getIntArray("colors") != null){
			colors = savedInstanceState.getIntArray("colors");
			selectedPosition = savedInstanceState.getInt("selectedPosition", -1);
		}

		adapter = new WeekColorAdapter(this, 0, weeks);
        setListAdapter(adapter);
		db.close();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putIntArray("colors", colors);
		outState.putInt("selectedPosition", selectedPosition);
	}

	public class WeekColorAdapter extends ArrayAdapter<String>
	{
		LayoutInflater inflater;
		public WeekColorAdapter(Context context, int textViewResourceId, String[] objects)
		{
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// Recycled row views are reused and only their text and swatch are rebound.
			if (view == null)
				view = inflater.inflate(R.layout.week_color_pref_item, null);

			TextView text = (TextView)view.findViewById(R.id.weekTag);
			ImageView colorImage = (ImageView)view.findViewById(R.id.colorImage);
			String string = weeks[position];
			text.setText(string);
			
			colorImage.setBackgroundColor(colors[position]);
			
			return view;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		
		String item = (String)l.getItemAtPosition(position);
		selectedPosition = position;
		
		Intent intent = new Intent(WeekColorPreferenceActivity.this, ViewSettingColorPicker.class);
		intent.putExtra("argb", colors[position]);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK){
			if (requestCode == 1) {
				// Writes to the slot recorded by onListItemClick; a missing extra yields 0.
				colors[selectedPosition] = data.getIntExtra("argb", 0);
				adapter.notifyDataSetChanged();
				
				// Each pick resends the full array, so the caller gets every change made so far;
				// nothing is written to the database here.
				Intent intent = new Intent();
				intent.putExtra("colors", colors);
				setResult(Activity.RESULT_OK, intent);
			}
		}
	}
}
