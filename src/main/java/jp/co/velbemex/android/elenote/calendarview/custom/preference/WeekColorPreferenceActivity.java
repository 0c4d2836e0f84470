/*
 * Lets the user pick a colour for each entry of a label list and writes each choice back to a view
 * setting. onCreate loads the setting named by the intent extras and copies its week colours into
 * colors, index by index alongside the labels in weeks. The inner adapter draws each row from
 * those two arrays. A row click remembers its position and opens a colour picker activity for a
 * result; onActivityResult writes the returned colour into colors and into the setting, then saves
 * it, so it relies on the click that set selectedPosition.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.preference;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class WeekColorPreferenceActivity extends ListActivity {
    // 色変更用の選択したリスト位置を格納
    int selectedPosition = -1;

    String[] weeks;
    /**
     * Parallel to weeks: colors[i] is the ARGB value shown for weeks[i].
     */
    int[] colors;

    ViewSettingData mViewSettingData;
    WeekColorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt("selected_position", -1);
        }

        // The setting id defaults to 0 and the view type to 1 when the extras are absent.
        mViewSettingData = ViewSettingData.getInstanceFromViewSettingId(WeekColorPreferenceActivity.this, getIntent().getLongExtra("view_setting_id", 0), getIntent().getIntExtra("view_type", 1));
        weeks = getResources().getStringArray(R.array.label_color_item_array);
        // Sized by the label array, so a row with no stored colour still gets an entry.
        colors = new int[weeks.length];

        for (int loop = 0; loop < colors.length; loop++) {
            // The lookup is done per label index; a missing entry leaves that row at 0.
            if ( mViewSettingData.getWeekColors().get(loop) != null) {
                colors[loop] = mViewSettingData.getWeekColors().get(loop);
            } else {
                // 未設定の場合は透明
                colors[loop] = 0;
            }
        }

        // Resource id 0 is passed because getView below always inflates its own row layout.
        adapter = new WeekColorAdapter(this, 0, weeks);
        setListAdapter(adapter);
        getListView().setScrollingCacheEnabled(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_position", selectedPosition);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        selectedPosition = position;
        Intent it = new Intent();
        it.setClassName(EleNotePackageUtil.getPackageName(this),
                EleNotePackageUtil.getClassPackage()
                        + ".calendar.util.ViewSettingColorPicker");
        // The current colour goes out under "argb", the same key the result is read from.
        it.putExtra("argb", colors[position]);
        startActivityForResult(it, 1);
    }

    public void onActivityResult(int reqCode, int resCode, Intent data) {
        if (resCode == Activity.RESULT_OK && reqCode == 1) {
            // Stored in colors first so that the refresh below redraws the row with the new
            // colour.
            colors[selectedPosition] = data.getIntExtra("argb", 0);
            adapter.notifyDataSetChanged();

            // The setting is updated and saved only when the picker returned RESULT_OK for request
            // 1; a cancelled pick changes nothing.
            mViewSettingData.getWeekColors().put(selectedPosition, colors[selectedPosition]);
            mViewSettingData.saveSettingData();
        }
    }

    public class WeekColorAdapter extends ArrayAdapter<String> {
        LayoutInflater inflater;

        public WeekColorAdapter(Context context,
                int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);

            inflater = LayoutInflater.from(context);
        }

        /**
         * Reuses convertView when given and always rebinds label and colour, so a recycled row
         * never shows another row's colour.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View retView = convertView;
            if (null == retView) {
                retView = inflater.inflate(R.layout.week_color_pref_item, null);
            }
            TextView weekTag = (TextView) retView.findViewById(R.id.weekTag);
            ImageView colorImage = (ImageView) retView.findViewById(R.id.colorImage);

            weekTag.setText(weeks[position]);
            colorImage.setBackgroundColor(colors[position]);
            colorImage.invalidate();
            return retView;
        }

    }

}
