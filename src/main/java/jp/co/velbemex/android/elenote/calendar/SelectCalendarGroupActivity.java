/*
 * Lets the user pick calendar groups from either the platform calendar provider or the EleNote
 * provider, chosen by save_location, and returns the IDs of the picked groups. onCreate queries
 * the chosen URI into dataList and pre-checks the groups whose IDs arrive in the groups extra.
 * GroupAdapter draws each entry with its color bar, check image and name, and tapping a row flips
 * its check. With the EleNote provider, a header row opens EditCalendarGroupActivity and
 * onActivityResult appends the new group. With the platform provider, the reload button requests a
 * sync, and the callback handler, given to a GroupReceiver that listens for sync-state changes,
 * rebuilds the list.
 */
package jp.co.velbemex.android.elenote.calendar;

import jp.co.velbemex.android.elenote.calendar.container.GroupData;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.calendar.util.GroupReceiver;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/**
 * カレンダーグループを選択するリストを表示するアクティビティです
 */
public class SelectCalendarGroupActivity extends Activity {

	/**
	 * Rows in cursor order, followed by any groups added during this session; callback replaces
	 * the whole list.
	 */
	private List<GroupData> dataList;
	private ListView selectList;
	private GroupAdapter adapter;
	private Button okButton;
	private Button cancelButton;
	private boolean firstSettings = false;
	// 選択済みグループID
	private int[] groups = null;
	private Context context;
	private ColumnNameManager columnNameManager;
	private Uri mTableCalendars;
	// 保存先によって値が変化
	private Uri uriBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mTableCalendars = Uri.parse("content://"
				+ EleNotePackageUtil.getEleNoteCalendarProvider(context)
				+ "/calendars");

		columnNameManager = new ColumnNameManager(context);
		setTitle(R.string.select_group_title);
		setContentView(R.layout.group_select_list);

		selectList = (ListView) findViewById(R.id.selectList);
		SharedPreferences settings = EleNotePackageUtil
				.getEleNotePreference(context);
		String save_location;
		// Build.VERSION.SDK is the API level as a string; below 8 the provider authority is
		// calendar, and from 8 on it is com.android.calendar.
		int ver = Integer.parseInt(Build.VERSION.SDK);

		// When an intent is present, groups, save_location and first_settings come from its
		// extras, and the title switches to the settings title.
		if (getIntent() != null) {
			// 編集時の処理
			groups = getIntent().getIntArrayExtra("groups");
			save_location = getIntent().getStringExtra("save_location");
			firstSettings = getIntent().getBooleanExtra("first_settings",false);
			setTitle(R.string.setting_group_title);
		} else {
			save_location = settings.getString("save_location","google");
		}

		if (save_location.equals("google")) {
			// GoogleCalendar
			if (ver < 8) {
				// Android2.1
				uriBox = Uri.parse("content://calendar/calendars");
			} else {
				// Android2.2以上
				uriBox = Uri.parse("content://com.android.calendar/calendars");
			}

			Button reloadButton = (Button) findViewById(R.id.reload_button);
			reloadButton.setVisibility(View.VISIBLE);
			reloadButton.setOnClickListener(new View.OnClickListener() {

				// SyncAdapter(Googleカレンダー)にSyncしてもらうUri
				private Uri calUri;

				@Override
				public void onClick(View view) {
					int ver = Integer.parseInt(Build.VERSION.SDK);
					if (ver < 8) {
						// Android2.1
						calUri = Uri.parse("content://calendar/calendars");
					} else {
						// Android2.2以上
						calUri = Uri
								.parse("content://com.android.calendar/calendars");
					}
					// force asks for the sync to run now, and upload false asks only for a
					// download. The receiver is registered before startSync so that it is in place
					// for the sync-state broadcast.
					Bundle extras = new Bundle();
					extras.putBoolean("force", true);
					extras.putBoolean("upload", false);

					// 取得処理用インテントの動作指定
					GroupReceiver matcher = new GroupReceiver(context, callback);
					IntentFilter filter = new IntentFilter();
					filter.addAction("android.intent.action.SYNC_STATE_CHANGED");
					context.registerReceiver(matcher, filter);

					context.getContentResolver().startSync(calUri, extras);
				}
			});

		} else {
			// EleNoteカレンダー
			uriBox = mTableCalendars;
			// The add row is built in code from an icon and a large black label at least 65 scaled
			// pixels tall, e.g. 97 pixels at a scaledDensity of 1.5.
			ImageView image = new ImageView(this);
			image.setImageResource(R.drawable.ic_input_add);
			LinearLayout layout = new LinearLayout(this);
			layout.addView(image);
			TextView addText = new TextView(this);
			addText.setText(R.string.add_new);
			addText.setTextAppearance(this, android.R.style.TextAppearance_Large);
			addText.setTextColor(Color.BLACK);
			addText.setTextSize(20f);
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			addText.setMinHeight((int) (65 * metrics.scaledDensity));
			addText.setGravity(Gravity.CENTER_VERTICAL);
			layout.addView(addText);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			selectList.addHeaderView(layout);
		}

		// Columns are read by position (0 ID, 1 display name, 2 color, 3 URL), so COLUMN_STRINGS
		// must keep that order.
		Cursor cursor = managedQuery(uriBox,
				columnNameManager.getGroupTable().COLUMN_STRINGS, null, null, null);
		dataList = new ArrayList<GroupData>();

		if (cursor != null) {
			while (cursor.moveToNext()) {
				GroupData data = new GroupData();

				data.setId(cursor.getInt(0));
				data.setDisplayName(cursor
						.getString(1));
				data.setUrl(cursor
						.getString(3));

				// A group is pre-checked when its ID appears in the groups extra; a null array
				// leaves every row unchecked.
				if (groups != null) {
					for (int i = 0; i < groups.length; i++) {
						if (groups[i] == data.getId()) {
							data.setCheck(true);
						}
					}
				}

				data.setColor(cursor
						.getInt(2));

				dataList.add(data);
			}
		}

		adapter = new GroupAdapter(this, R.layout.group_list_item, dataList);
		selectList.setAdapter(adapter);
		final String savedLocation = save_location;
		selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Googleカレンダーには追加ボタンがないので、ポジションを１つ加える
				int index = position;
				// With the EleNote header, position 0 is the add row and position n maps to
				// dataList index n - 1. Without the header, the increment maps position 0 to index
				// 0.
				if (savedLocation.equals("google")) {
					index++;
				}
				// 追加ボタン
				if (index == 0) {
					// A new group may be added only while fewer than 10 exist, counting those
					// added in this session.
					if (dataList.size() < 10) {
						// カレンダグループ新規登録（戻り値あり）
						Intent intent = new Intent(
								SelectCalendarGroupActivity.this,
								EditCalendarGroupActivity.class);
						intent.putExtra("is_registration_need", true);
						startActivityForResult(intent, Activity.RESULT_FIRST_USER);
					} else {
						Toast toast = Toast.makeText(
								SelectCalendarGroupActivity.this,
								R.string.alert_not_create_group,
								Toast.LENGTH_SHORT);
						toast.show();
					}
				} else {
					// Flipping the flag on the shared list and notifying the adapter redraws that
					// row's check image.
					dataList.get(index - 1).setCheck(
							!dataList.get(index - 1).isCheck());
					adapter.notifyDataSetChanged();
				}
			}
		});

		okButton = (Button) findViewById(R.id.ok_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);

		okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				List<Integer> chkList = new ArrayList<Integer>();
				for (GroupData grpData : dataList) {
					if (grpData.isCheck()) {
						chkList.add(grpData.getId());
					}
				}
				Intent result = new Intent();
				// When nothing is checked, the groups extra is left out rather than sent as an
				// empty array.
				if (chkList.size() != 0) {
					int[] chks = new int[chkList.size()];
					for (int i = 0; i < chkList.size(); i++) {
						chks[i] = chkList.get(i).intValue();
					}
					result.putExtra("groups", chks);
				}
				setResult(Activity.RESULT_OK, result);
				finish();
			}

		});

		// Finishing without setResult leaves the result as RESULT_CANCELED.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	public final void onResume() {
		super.onResume();
		Uri calendarUri;
		int ver = Integer.parseInt(Build.VERSION.SDK);
		if (ver < 8) {
			// Android2.1
			calendarUri = Uri.parse("content://calendar/");
		} else {
			// Android2.2以上
			calendarUri = Uri.parse("content://com.android.calendar/");
		}
	}

	/**
	 * Only the request started from the add row is handled. The new group is appended already
	 * checked, and no URL is read for it from the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK
				&& requestCode == Activity.RESULT_FIRST_USER) {
			GroupData gData = new GroupData();
			gData.setId(data.getIntExtra("_id", 0));
			gData.setDisplayName(data.getStringExtra("displayName"));
			gData.setCheck(true);
			gData.setColor(data.getIntExtra("color", 0));
			dataList.add(gData);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds each row from the list passed to its constructor and reuses convertView when one is
	 * given.
	 */
	public class GroupAdapter extends ArrayAdapter<GroupData> {
		private final LayoutInflater inflater;
		private final List<GroupData> dataList;

		public GroupAdapter(Context context, int layout, List<GroupData> dataList) {
			super(context, layout, dataList);
			inflater = LayoutInflater.from(context);
			this.dataList = dataList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.group_list_item, null);
			}

			// 色バーセット
			ImageView colorBar = (ImageView) view.findViewById(R.id.color_bar);
			colorBar.setBackgroundColor(dataList.get(position).getColor());

			// チェックボックスセット
			ImageView imageCheck = (ImageView) view.findViewById(R.id.check);
			if (!dataList.get(position).isCheck()) {
				imageCheck.setBackgroundResource(R.drawable.btn_check_off_disable_focused);
			} else {
				imageCheck.setBackgroundResource(R.drawable.btn_check_on);
			}

			TextView text = (TextView) view.findViewById(R.id.display_name);
			text.setText(dataList.get(position).getDisplayName());

			return view;
		}

	}

	/**
	 * Before the list is replaced, checked groups are remembered by URL rather than by ID, so a
	 * group stays checked across the reload as long as its URL is unchanged.
	 */
	private final Handler callback = new Handler() {

		public void handleMessage(Message msg) {

			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(uriBox,
					columnNameManager.getGroupTable().COLUMN_STRINGS, null, null, null);
			List<String> checkedList = new ArrayList<String>();
			for (GroupData data : dataList) {
				if (data.isCheck()) {
					checkedList.add(data.getUrl());
				}
			}
			dataList = new ArrayList<GroupData>();

			if (cursor != null) {
				while (cursor.moveToNext()) {
					GroupData data = new GroupData();

					data.setId(cursor.getInt(0));
					data.setDisplayName(cursor
							.getString(1));
					data.setColor(cursor
							.getInt(2));
					data.setUrl(cursor
							.getString(3));

					if (checkedList.indexOf(data.getUrl()) != -1) {
						data.setCheck(true);
					}

					dataList.add(data);

				}
				// This cursor comes from a plain query rather than managedQuery, so it is closed
				// here.
				cursor.close();
			}

			// A new adapter is needed because the old one still holds the list that was just
			// replaced.
			adapter = new GroupAdapter(SelectCalendarGroupActivity.this,
					R.layout.group_list_item, dataList);
			selectList.setAdapter(adapter);

		}
	};

}
