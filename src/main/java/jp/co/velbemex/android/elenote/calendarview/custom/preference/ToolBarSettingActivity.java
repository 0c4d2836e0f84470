/*
 * Lets the user choose which toolbar items appear, and in what order, for one stored view setting.
 * onCreate loads that setting from intent extras, and loadDBvalues fills three parallel arrays:
 * titles, ids and checked flags. The list adapter, the click handler and the drag listener all
 * read and rewrite these arrays in place, keeping the same index across all three. Saving writes
 * the arrays back with each item's index as its order, then closes the screen.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Toast;

import java.util.List;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.view.SortableListView;

public class ToolBarSettingActivity extends Activity {

	/**
	 * Intent extra key whose value picks one of the three setting types below; monthly is used
	 * when the extra is absent.
	 */
	public static final String TAG_TOOLBAR_SETTING_TYPE = "setting_type";
	public static final int TOOLBAR_SETTING_TYPE_MONTHLY = 1;
	public static final int TOOLBAR_SETTING_TYPE_WEEKLY = 2;
	public static final int TOOLBAR_SETTING_TYPE_DAILY = 3;

    /** 設定種別 */
    private int mSettingType;

	SortableListView mListView;

	/**
	 * Parallel arrays indexed by list position; every reorder must move the same index in all
	 * three, or titles, ids and check states fall out of step.
	 */
	String[] mTitles;
	int[] mIds;
	boolean[] mChecked;

	ViewSettingData mViewSettingData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toolbar_setting);
		
		// Missing extras fall back to zero for both the setting id and the view type.
		mViewSettingData = ViewSettingData.getInstanceFromViewSettingId(this, getIntent().getLongExtra("view_setting_id", 0), getIntent().getIntExtra("view_type", 0));
		mSettingType = getIntent().getIntExtra(TAG_TOOLBAR_SETTING_TYPE, TOOLBAR_SETTING_TYPE_MONTHLY);
		
		mListView = (SortableListView) findViewById(R.id.lv_toolbar);
		loadDBvalues();

		// The adapter wraps mTitles itself, so reordering that array in place during a drag
		// changes what the list shows without a new adapter.
		final ToolBarAdapter adapter = new ToolBarAdapter(this, android.R.layout.simple_list_item_multiple_choice, mTitles);

		mListView.setAdapter(adapter);

		DragListener dragListener = new DragListener();
		mListView.setDragListener(dragListener);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int checkCount = 0;
				for (int i = 0; i < mChecked.length; i++) {
					if (mChecked[i] == true) checkCount++;
				}
				// At most five items may be checked: checking a sixth shows a warning, while
				// unchecking is allowed at any count.
				if (!mChecked[position] && checkCount >= 5) {
					Toast.makeText(ToolBarSettingActivity.this, getString(R.string.alert_toolbar_check_over), Toast.LENGTH_LONG).show();
				} else {
					mChecked[position] = mChecked[position] ? false : true;
					adapter.notifyDataSetChanged();					
				}
			}
		});
	}

    /**
     * 既存の値をロードする
     */
	private void loadDBvalues() {
		int[] values      = getResources().getIntArray(R.array.toolbar_edit_values);
        String[] titles = getResources().getStringArray(R.array.toolbar_edit_titles);

		mTitles = new String[titles.length];
		mIds = new int[values.length];
		mChecked = new boolean[values.length];

		List<ViewSettingData.ToolBarData> dataList = mViewSettingData.getToolBarDataList();
	    int j = 0;
        // Stored entries come first, in the stored list's order, and a stored id with no matching
        // resource value is skipped. With values {10,20,30} and a stored list [30 checked, 10
        // unchecked], this pass yields ids {30,10} with flags {true,false}, and the next loop
        // appends 20 unchecked.
        for (int i = 0; i < dataList.size(); i++) {
			int dbId = dataList.get(i).mId;

			for (int k = 0; k < values.length; k++) {
				if (dbId == values[k]) {
					// 並び順の取得
					mTitles[j] = titles[k];
					mIds[j] = values[k];

					// チェック状態の取得
				    mChecked[j] = dataList.get(i).mChecked;
				    j++;
				}
			}
		}

		// Resource items not found in the stored list are appended unchecked.
		for (int k = 0; k < values.length; k++) {
			boolean found = false;
			for (int m = 0; m < j; m++) {
				if (mIds[m] == values[k]) found = true;
			}
			if (!found) {
				mTitles[j] = titles[k];
				mIds[j] = values[k];
				mChecked[j] = false;
				j++;
			}
		}
	}

	public void onCloseButtonClicked(View v) {
		finish();
	}

	public void onSaveButtonClicked(View v) {
        // The stored list is replaced wholesale, and each entry's order is its current array
        // index, so the on-screen order becomes the saved order.
        mViewSettingData.getToolBarDataList().clear();
		for (int i = 0; i < mIds.length; i++) {
			ViewSettingData.ToolBarData data = new ViewSettingData.ToolBarData();
			data.mId = mIds[i];
			data.mChecked = mChecked[i];
			data.mOrder = i;

			mViewSettingData.getToolBarDataList().add(data);
		}

		mViewSettingData.saveSettingData();
		finish();
	}

	class ToolBarAdapter extends ArrayAdapter<String> {

		public ToolBarAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			// The multiple-choice row layout yields a CheckedTextView whose text alone is set by
			// the base adapter, so the check mark is applied here from mChecked; this keeps
			// recycled rows correct.
			CheckedTextView cv = (CheckedTextView) view;
			cv.setChecked(mChecked[position]);

			return view;
		}
	}

	class DragListener extends SortableListView.SimpleDragListener {

		@Override
		public int onStartDrag(int itemIndex) {
			return super.onStartDrag(itemIndex);
		}

		@Override
		public int onDuringDrag(int positionFrom, int positionTo) {
			// Returns the position the dragged item now occupies; when nothing moves it stays at
			// positionFrom.
			int tmpTo = positionFrom;
			if (positionFrom >= 0 && positionTo >= 0 && positionFrom != positionTo) {
				// Moving down rotates the span left by one: dragging from 1 to 3 turns A,B,C,D
				// into A,C,D,B.
				if (positionFrom < positionTo) {
					int from = positionFrom;
					int to = positionTo;

					String titl = mTitles[from];
					int id = mIds[from];
					boolean chk = mChecked[from];

					for (int i= from; i < to; i++) {
						mTitles[i] = mTitles[i+1];
						mIds[i] = mIds[i+1];
						mChecked[i] = mChecked[i+1];
					}

					mTitles[to] = titl;
					mIds[to] = id;
					mChecked[to] = chk;
				} else if (positionFrom > positionTo) {
					int from = positionTo;
					int to = positionFrom;

					String titl = mTitles[to];
					int id = mIds[to];
					boolean chk = mChecked[to];

					for (int i= to; i > from; i--) {
						mTitles[i] = mTitles[i-1];
						mIds[i] = mIds[i-1];
						mChecked[i] = mChecked[i-1];
					}

					mTitles[from] = titl;
					mIds[from] = id;
					mChecked[from] = chk;
				}

				tmpTo = positionTo;
				// Redraws the visible rows from the rearranged arrays.
				mListView.invalidateViews();
			}
			return tmpTo;
		}

		@Override
		public boolean onStopDrag(int itemIndex, int newPosition) {
			return super.onStopDrag(itemIndex, newPosition);
		}
	}
}
