/*
 * Shows the calendar views stored for the current save location, with an "add new" row on top, and
 * hands the chosen view's id back to the caller. A query on the CalendarViews table, filtered by
 * the save_location preference, feeds a cursor adapter. Tapping a data row returns its _id through
 * setResult and finishes. Tapping the header opens EditCalendarViewActivity while fewer than 10
 * views exist. The database and cursor opened in onCreate are shared by the click listener and
 * onActivityResult and closed in onDestroy.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/**
 * Select calendar view
 *
 */
public class SelectCalendarViewActivity extends Activity {
	private ListView selectList;
	private ContentDBHelper dbHelper;
	private SQLiteDatabase db;
	/**
	 * Opened in onCreate and kept open for the activity's life, because the adapter and the click
	 * listener read rows from this same cursor.
	 */
	private Cursor cursor;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.select_view_title);
		setContentView(R.layout.select_list);
		this.selectList = (ListView) findViewById(R.id.selectList);

		LinearLayout headerLayout = new LinearLayout(this);
		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.ic_input_add);
		headerLayout.addView(image);

		TextView addText = new TextView(this);
		addText.setText(this.getString(R.string.add_new));
		addText.setTextAppearance(this, android.R.style.TextAppearance_Large);
		addText.setTextColor(Color.BLACK);
		addText.setTextSize(20);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The minimum height scales with the font density; for example, a scaledDensity of 1.5
		// gives 97 pixels, since the cast truncates 97.5.
		addText.setMinHeight((int) (65 * dm.scaledDensity));
		addText.setGravity(Gravity.CENTER_VERTICAL);
		headerLayout.addView(addText);
		headerLayout.setGravity(Gravity.CENTER_VERTICAL);
		// The header takes list position 0, so every data row sits one position after its cursor
		// row.
		this.selectList.addHeaderView(headerLayout);

		dbHelper = new ContentDBHelper(this);
		db = dbHelper.getWritableDatabase();
		SharedPreferences pref = EleNotePackageUtil
				.getEleNotePreference(this);
		// With no saved preference, views stored under "google" are listed.
		String which = pref.getString("save_location", "google");

		// The _id column is included because SimpleCursorAdapter needs a column named _id.
		cursor = db.query("CalendarViews", new String[] {
				"_id", "calendar_name" },
				"save_location" + "=?", new String[] { which },
				null, null, null);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.simple_list_item_1, cursor,
				new String[] { "calendar_name" },
				new int[] { R.id.text1 });
		this.selectList.setAdapter(adapter);
		this.selectList.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// Position 0 is the header; for example, tapping position 3 reads cursor row 2.
				if (position != 0) {
					cursor.moveToPosition(position - 1);
					intent.putExtra("calendar_id", cursor.getInt(cursor
							.getColumnIndex("_id")));
					intent.putExtra("_id", cursor.getInt(cursor
								.getColumnIndex("_id")));
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					// The header opens the editor only while this location has fewer than 10
					// views; at 10 or more it shows a toast instead.
					if (cursor.getCount() < 10) {
						intent.setClass(SelectCalendarViewActivity.this,
								EditCalendarViewActivity.class);

						// Forwards the caller's extras to the editor; _id falls back to -1 when
						// the caller did not send one.
						if (getIntent() != null) {
							intent.putExtra("ShukatsuGroup", getIntent()
									.getStringExtra("ShukatsuGroup"));
							intent.putExtra("_id", getIntent().getIntExtra(
									"_id", -1));
							intent.putExtra("displayName", getIntent()
									.getStringExtra("displayName"));
						}

						// Request code 1 is the one onActivityResult checks for before reloading.
						startActivityForResult(intent, 1);
					} else {
						Toast toast = Toast.makeText(
								SelectCalendarViewActivity.this,
								R.string.alert_not_create_view,
								Toast.LENGTH_SHORT);
						toast.show();
					}
				}
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor is closed before the database it was read from.
		cursor.close();
		db.close();
	}

	public void onActivityResult(int requestCode, int resultCode,
            android.content.Intent intent){
		// requery re-runs the original query, so a view added in the editor shows up in the
		// existing adapter.
		if(requestCode == 1 && resultCode == RESULT_OK){
			cursor.requery();
		}

	};
}
