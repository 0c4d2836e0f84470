/*
 * Lists calendar groups and lets the user reload, create, edit or delete them. When save_location
 * is "google", groups come from the system calendar provider, using the older authority below API
 * 8. In that mode a reload button forces a sync and registers a GroupReceiver that is given the
 * callback handler, which re-queries the list. Otherwise groups come from the app's own calendars
 * provider, with an "add new" header, a context menu and EditCalendarGroupActivity for changes.
 * Query rows are copied into dataList, which GroupAdapter renders. Later adds, edits and deletes
 * patch dataList and notify the adapter rather than re-querying. Request code 1 means create and 2
 * means edit.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.container.GroupData;
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.util.GroupReceiver;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/**
 * Setting the calendar group
 *
 */
public class SettingCalendarGroupActivity extends Activity {
	/**
	 * Same object as this; it lets the anonymous listeners and the handler reach the activity.
	 */
	private Context context; // Context

	private ColumnNameManager columnNameManager;

	/**
	 * The app's own group provider; the delete path also counts rows here to decide whether a
	 * group may be removed.
	 */
	private static final Uri TABLE_CALENDARS = Uri
			.parse("content://jp.co.velbemex.android.elenote.calendar/calendars");

	/**
	 * Chosen once in onCreate from the save location; the callback handler reuses it for its
	 * re-query.
	 */
	private Uri uriBox;
	private ListView selectList;
	private Button okButton;
	private Button cancelButton;

	/**
	 * Stays null in "google" mode and is set to null once the list reaches 10 groups after a
	 * delete; the click and context-menu index arithmetic checks it to tell whether position 0 is
	 * the header.
	 */
	private LinearLayout headerLayout; // Header layout
	private Cursor cursor;
	private GroupAdapter adapter;
	/**
	 * Holds the rows copied from the query; list positions are mapped into this list, not into the
	 * cursor.
	 */
	private List<GroupData> dataList; // Group list

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		this.columnNameManager = new ColumnNameManager(this.context);

		setTitle(R.string.setting_group_title);
		setContentView(R.layout.group_select_list);
		this.selectList = (ListView) findViewById(R.id.selectList);

		SharedPreferences preference = EleNotePackageUtil
				.getEleNotePreference(this.context);
		// Build.VERSION.SDK is a string, so it is parsed; below 8 the older calendar authority is
		// used.
		int iVersion = Integer.parseInt(Build.VERSION.SDK);
		String location = preference.getString("save_location", "google");
		if (location.equals("google")) {
			// Save address to URI
			if (iVersion < 8) {
				uriBox = Uri.parse("content://calendar/calendars");
			} else {
				uriBox = Uri.parse("content://com.android.calendar/calendars");
			}

			Button setButton = (Button) findViewById(R.id.reload_button);
			setButton.setVisibility(View.VISIBLE);
			setButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int iVersion = Integer.parseInt(Build.VERSION.SDK);
					String urString = null;
					if (iVersion < 8) {
						urString = "content://calendar/calendars";
					} else {
						urString = "content://com.android.calendar/calendars";
					}
					Uri CAL_URI = Uri.parse(urString);
					// Execute synchronous processing
					Bundle extras = new Bundle();
					// "force" requests a sync even if one is not otherwise due, and "upload" false
					// asks the provider for a download-only sync.
					extras.putBoolean("force", true);
					extras.putBoolean("upload", false);
					GroupReceiver receiver = new GroupReceiver(SettingCalendarGroupActivity.this.context,
							SettingCalendarGroupActivity.this.callback);
					IntentFilter filter = new IntentFilter();
					filter.addAction("android.intent.action.SYNC_STATE_CHANGED");
					// The receiver listens for sync state broadcasts and is handed the callback
					// handler, whose handleMessage re-reads the groups.
					SettingCalendarGroupActivity.this.context.registerReceiver(receiver, filter);
					SettingCalendarGroupActivity.this.context.getContentResolver().startSync(CAL_URI, extras);
				}
			});

		} else {
			this.uriBox = TABLE_CALENDARS;

			this.headerLayout = new LinearLayout(this);
			ImageView image = new ImageView(this);
			image.setImageResource(R.drawable.ic_input_add);
			headerLayout.addView(image);

			TextView addText = new TextView(this);
			addText.setText(this.getString(R.string.add_new));
			addText.setTextColor(Color.BLACK);
			addText.setTextSize(20);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			addText.setMinHeight((int) (65 * dm.scaledDensity));
			addText.setTextAppearance(this, android.R.attr.textAppearanceLarge);
			addText.setGravity(Gravity.CENTER_VERTICAL);
			headerLayout.addView(addText);
			headerLayout.setGravity(Gravity.CENTER_VERTICAL);
			this.selectList.addHeaderView(headerLayout);

			this.registerForContextMenu(this.selectList);
			this.selectList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tap counts as the header only if the header exists, is currently a child
					// view of the list, and the tapped position is 0.
					if (headerLayout != null
							&& selectList.indexOfChild(headerLayout) != -1
							&& position == 0) {
						// New creation
						if (SettingCalendarGroupActivity.this.dataList.size() < 10) {
							Intent intent = new Intent(
									SettingCalendarGroupActivity.this,
									EditCalendarGroupActivity.class);
							intent.putExtra("is_registration_need", true);
							// Request code 1 makes onActivityResult append the returned group.
							startActivityForResult(intent, 1);
						} else {
							Toast toast = Toast.makeText(
									SettingCalendarGroupActivity.this,
									R.string.alert_not_create_group,
									Toast.LENGTH_SHORT);
							toast.show();
						}
					} else {
						// The index is one-based over dataList. With a header, position 1 maps to
						// dataList[0]; without one, position 0 becomes index 1, which also maps to
						// dataList[0].
						int index;
						if (SettingCalendarGroupActivity.this.headerLayout == null) {
							index = position + 1;
						} else {
							index = position;
						}

						// Edit
						SettingCalendarGroupActivity.this.cursor
								.moveToPosition(index - 1);
						Intent intent = new Intent(
								SettingCalendarGroupActivity.this,
								EditCalendarGroupActivity.class);
						intent.putExtra("_id",
								SettingCalendarGroupActivity.this.dataList
										.get(index - 1).getId());
						startActivityForResult(intent, 2);
					}
				}
			});
		}

		// managedQuery ties the cursor to the activity lifecycle. The copy loop reads columns 0, 1
		// and 2, so the projection must list id, display name and color in that order.
		this.cursor = managedQuery(
				uriBox,
				this.columnNameManager.getGroupTable().COLUMN_STRINGS,
				null, null, null);

		this.dataList = new ArrayList<GroupData>();
		// A null cursor leaves the list empty rather than failing.
		if (cursor != null) {
			while (this.cursor.moveToNext()) {
				GroupData data = new GroupData();
				// Columns: 0 = id, 1 = display name, 2 = color
				data.setId(this.cursor.getInt(0));
				data.setDisplayName(this.cursor.getString(1));
				data.setColor(this.cursor.getInt(2));
				this.dataList.add(data);
			}
		}
		this.adapter = new GroupAdapter(this, R.layout.group_list_item,
				dataList);
		this.selectList.setAdapter(adapter);


		this.okButton = (Button) this.findViewById(R.id.ok_button);
		this.cancelButton = (Button) this.findViewById(R.id.cancel_button);
		// The OK and cancel buttons are hidden, because list taps act directly.
		this.okButton.setVisibility(View.GONE);
		this.cancelButton.setVisibility(View.GONE);
	}

	/**
	 * Handler
	 */
	private final Handler callback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			cursor = managedQuery(uriBox,
					columnNameManager.getGroupTable().COLUMN_STRINGS, null, null,
					null);

			dataList = new ArrayList<GroupData>();
			if (cursor != null) {
				while (cursor.moveToNext()) {
					GroupData data = new GroupData();
					data.setId(cursor.getInt(0));
					data.setDisplayName(cursor.getString(1));
					data.setColor(cursor.getInt(2));
					dataList.add(data);
				}
			}
			adapter = new GroupAdapter(context, R.layout.group_list_item,
					dataList);
			selectList.setAdapter(adapter);
		}
	};

	/**
	 * Creating a context menu
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		AdapterContextMenuInfo adpMenuInfo = (AdapterContextMenuInfo) menuInfo;
		// Index 1 means the first data row after this shift; the header gets no menu because it
		// ends at index 0.
		int index = adpMenuInfo.position;
		// If you have a header index well deviate
		if (this.headerLayout == null
				|| this.selectList.indexOfChild(this.headerLayout) == -1) {
			index++;
		}
		if (index > 0) {
			menu.setHeaderTitle(R.string.ContextMenuTitle);
			menu.add(0, 1, 0, R.string.ContextMenuEdit);
			menu.add(0, 2, 0, R.string.delete);
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * Get information about context menu
	 */
	@Override
	public final boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// Here the position is shifted only when headerLayout is null, so a list with a header
		// uses the position as is, one-based over dataList.
		int index = info.position;
		// If you have a header index well deviate
		if (this.headerLayout == null) {
			index++;
		}
		switch (item.getItemId()) {

		case 1:
			// Edit
			this.cursor.moveToPosition(index - 1);
			Intent intent = new Intent(SettingCalendarGroupActivity.this,
					EditCalendarGroupActivity.class);
			intent.putExtra("_id", this.dataList.get(index - 1).getId());
			startActivityForResult(intent, 2);
			break;

		case 2:
			// Delete processing
			Uri uriBox = TABLE_CALENDARS;
			// Counts the rows in the app's own calendars table. With one or none left, the delete
			// is refused with a toast, so the last group cannot be removed.
			Cursor cursor = managedQuery(uriBox, new String[] { "_id",
					"displayName" }, null, null, null);
			if(cursor != null && cursor.getCount() <= 1){
				Toast toast = Toast.makeText(context, R.string.group_not_deleteMsg,
						Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// The index is copied into a final local so the dialog listener can use it after
				// this method returns.
				final int i = index;
				new AlertDialog.Builder(this)
				.setTitle(this.getString(R.string.tag_calendar_group))
				.setMessage(R.string.deleteGroupMsg)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Deleting
						ContentDBHelper dbHelper = new ContentDBHelper(
								SettingCalendarGroupActivity.this);
						SQLiteDatabase db = dbHelper.getWritableDatabase();
						// The group's events are deleted first and then the calendar row itself,
						// both by the numeric _id appended to the where clause.
						db.delete("Events", "calendar_id=" +
								dataList.get(i - 1).getId() ,null);
						db.delete("Calendars", "_id=" +
								dataList.get(i - 1).getId(), null);
						db.close();

						// The local row is removed and the adapter notified instead of
						// re-querying.
						dataList.remove(i - 1);
						adapter.notifyDataSetChanged();

						if (headerLayout != null) {
							// At 10 or more groups the header is removed and cleared, so later
							// taps fall back to the no-header index arithmetic.
							if (adapter.getCount() >= 10) {
								// Delete the header
								selectList.removeHeaderView(headerLayout);
								headerLayout = null;
							} else if (headerLayout == null) {
								// Add header
								selectList.setAdapter(null);
								selectList.addHeaderView(headerLayout);
								selectList.setAdapter(adapter);
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel, null).show();
			}
			break;
		}
		// The menu handling always falls through to the superclass result.
		return super.onContextItemSelected(item);
	}

	/**
	 * Processing in return from another screen
	 *
	 * @see
	 * android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	public void onActivityResult(int requestCode, int resultCode,
			android.content.Intent intent) {
		if (resultCode == RESULT_OK) {
			// The editor can report a deletion with delete set to true. The first entry with that
			// _id is removed. If none matches, nothing changes. Either way the method returns
			// before the request codes are examined.
			if (intent.getBooleanExtra("delete", false)) {
				// Delete processing
				int delId = intent.getIntExtra("_id", -1);
				for (int i = 0; i < this.dataList.size(); ++i) {
					if (this.dataList.get(i).getId() == delId) {
						this.dataList.remove(i);
						this.adapter.notifyDataSetChanged();
						return;
					}
				}
				return;
			}

			// Creation appends the returned group at the end; a missing id or color reads as 0.
			if (requestCode == 1) {
				// New creation
				GroupData gData = new GroupData();
				gData.setId(intent.getIntExtra("_id", 0));
				gData.setDisplayName(intent.getStringExtra("displayName"));
				gData.setColor(intent.getIntExtra("color", 0));
				this.dataList.add(gData);
				this.adapter.notifyDataSetChanged();

			} else if (requestCode == 2) {
				// Edit in place when you receive the pre-assigned index
				GroupData gData = new GroupData();
				gData.setId(intent.getIntExtra("_id", 0));
				gData.setDisplayName(intent.getStringExtra("displayName"));
				gData.setColor(intent.getIntExtra("color", 0));
				int iIndex = 0;
				for (int i = 0; i < this.dataList.size(); ++i) {
					if (this.dataList.get(i).getId() == gData.getId()) {
						this.dataList.remove(i);
						iIndex = i;
						break;
					}
				}
				this.dataList.add(iIndex, gData);
				this.adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Adapter for the group list
	 */
	public class GroupAdapter extends ArrayAdapter<GroupData>{
		private final LayoutInflater inflater;
		/**
		 * The same list object the activity passes in, so changes to the activity's dataList show
		 * here after notifyDataSetChanged.
		 */
		private final List<GroupData> dataList;

		/**
		 * Constructor
		 * @param context
		 * @param textViewResourceId
		 * @param objects
		 */
		public GroupAdapter(Context context, int textViewResourceId,
				List<GroupData> objects) {
			super(context, textViewResourceId, objects);
			this.inflater = LayoutInflater.from(context);
			this.dataList = objects;
		}

		/**
		 * Reuses convertView when given one, paints the color bar with the group color, hides the
		 * check mark and shows the display name.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = inflater.inflate(R.layout.group_list_item, null);
			}

			ImageView image = (ImageView) v.findViewById(R.id.color_bar);
			image.setBackgroundColor(this.dataList.get(position).getColor());

			ImageView check = (ImageView) v.findViewById(R.id.check);
			check.setVisibility(View.GONE);

			TextView text = (TextView) v.findViewById(R.id.display_name);
			text.setText(this.dataList.get(position).getDisplayName());

			return v;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	public final void onResume() {
		super.onResume();

		int iVersion = Integer.parseInt(Build.VERSION.SDK);
		String urString = null;
		if (iVersion < 8) {
			urString = "content://calendar/";
		} else {
			urString = "content://com.android.calendar/";
		}

		Uri.parse(urString);
	}
}
