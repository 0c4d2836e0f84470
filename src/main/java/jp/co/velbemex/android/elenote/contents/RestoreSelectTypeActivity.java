package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.util.BackupErrorDialogCreater;

/**
 * Manage a screen to Select a source of the restore
 *
 */
public class RestoreSelectTypeActivity extends Activity {
	/**
	 * Lets the user pick the restore source. Position 0 is a local restore through
	 * RestoreActivity; any other position is a cloud restore.
	 */
	private static final String TAG = "BackupSelectTypeActivity";
	private final String backupElenote = "BACKUP_ELENOTE";
	private final String backupShukatsu = "BACKUP_SHUKATSU";
	private final String TAG_BACKUP_AGEDIARY = "BACKUP_AGEDIARY";
	private final String layoutChange = "LAYOUT_CHANGE";
    private final String backupFileName = "BACKUP_FILE_NAME";

	private MyAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bk_restore_select_type);
		
		String[] titles = getResources().getStringArray(R.array.backup_type_titles);
		String[] details = getResources().getStringArray(R.array.restore_type_details);
		mAdapter = new MyAdapter(this, titles, details);
		ListView selectList = (ListView) findViewById(R.id.lv_select_type);
		
		selectList.setAdapter(mAdapter);		
		selectList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mAdapter.onItemClicked(position);
			}
		});		
	}

	public void onNextBtnClicked(View view) {
		int selectedPosition = mAdapter.getCheckedItemPosition();		

		if (selectedPosition == 0) {
			// transit to the restore activity
			Intent intent = new Intent(this, RestoreActivity.class);
			startActivity(intent);
			finish();
		} else {
		 // A cloud restore is started only when a network is connected. Otherwise isConnected
		 // shows dialog 1 and the screen stays open.
		 if (isConnected(this)) {
				// transit to the cloud restore file selection activity
			 Intent intent = new Intent(this, CloudRestoreSelectFileActivity.class);
			 startActivity(intent);
			 finish();
			}
		}
	}

	/**
	 * Returns whether the active network is connected. As a side effect, it shows dialog id 1 when
	 * it is not.
	 */
	public boolean isConnected(Context context) {
		boolean ret = false;
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null) {
			ret = cm.getActiveNetworkInfo().isConnected();
		}
		if (!ret) {
			showDialog(1);
		}
		return ret;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids are resolved by BackupErrorDialogCreater.
		return BackupErrorDialogCreater.onCreateDialog(this, id);
	}

	public void onCancelBtnClicked(View view) {
		finish();
	}


	/**
	 * Adapter which keeps the checked state of each radio button and displays it on screen.
	 */
	public class MyAdapter extends ArrayAdapter<String> {
		String[] mTitles; // keep the title list
		String[] mDetails; // keep the description list		
		boolean mCheckItems[]; // keep the checked status of the radio buttons.
		LayoutInflater mInflater;

		public MyAdapter(Context context, String[] titles, String[] details) {
			super(context, 0, titles);
			mTitles = titles;
			mDetails = details;
			// The checked-state array is sized from details while the list rows come from titles.
			// The two resource arrays must be the same length, or getView or onItemClicked will
			// index out of range.
			mCheckItems = new boolean[details.length];
			for (int i = 0; i < mCheckItems.length; i++) {
				mCheckItems[i] = false;
			}
			// The first entry, the local restore, is preselected, so getCheckedItemPosition never
			// returns -1 after construction unless the arrays are empty. With empty arrays this
			// line throws.
			mCheckItems[0] = true;
			mInflater = LayoutInflater.from(context);
				
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// display each layout
			if (view == null) {
				view = mInflater.inflate(R.layout.bk_list_item_select_type, null);
			}

			// set the parameters for each list item.
			TextView text1 = (TextView) view.findViewById(android.R.id.text1);
			TextView text2 = (TextView) view.findViewById(android.R.id.text2);
			RadioButton rb = (RadioButton) view.findViewById(R.id.rb_select);
			text1.setText(mTitles[position]);
			text2.setText(mDetails[position]);
			rb.setChecked(mCheckItems[position]);
			
			Intent intent = new Intent();
			return view;
		}

		/*
		 * Save the check status to show when calling getView()
		 */
		public void onItemClicked(int position) {
				// This is single choice: the clicked position becomes the only true entry, and
				// redrawing the rows refreshes the radio buttons.
				for (int i = 0; i < mCheckItems.length; i++) {
					if (position == i) {
						mCheckItems[i] = true;
					} else {
						mCheckItems[i] = false;
					}
				}
				notifyDataSetChanged();
			
		}

		/*
		 * return the index of the checked restore type. If there is no checked restore type, return -1.
		 */
		public int getCheckedItemPosition() {
			for (int i = 0; i < mCheckItems.length; i++) {
				if (mCheckItems[i]) {
					return i;
				}
			}
			return -1;
		}

		
	}
}
