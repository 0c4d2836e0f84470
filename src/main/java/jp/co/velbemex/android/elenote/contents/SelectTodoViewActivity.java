package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class SelectTodoViewActivity extends Activity {
    private Cursor cursor;
    private List<ViewData> viewDatas;
    LayoutInflater inflater;
    /**
     * Running total of zoom packages across checked rows: seeded while loading and adjusted on
     * each toggle of a zoom row. For example, one checked row whose monthly and daily packages
     * contain the prefix adds 2.
     */
    private int counOfEffectiveZoomPackage = 0;
    /**
     * Matched with contains, so any package name that includes this text anywhere counts as a zoom
     * package.
     */
    private static final String ZOOM_PACKAGE_PREFIX = "jp.co.velbemex.android.elenote.calendarview.zoom";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_select_list);

        SharedPreferences settings = EleNotePackageUtil
                .getEleNotePreference(this);
        // Falls back to "google" when the preference is unset, and only rows stored under that
        // location are listed.
        String saveLocation = settings.getString(
                "save_location",
                "google");

        final ContentDBHelper dbHelper = new ContentDBHelper(this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The loop below reads these columns by index, so reordering this array changes which
        // field each value lands in.
        cursor = db
                .query("CalendarViews",
                        new String[] { "_id", "calendar_name", "isVisibleTodo",
                                "monthly_view_package", "weekly_view_package",
                                "daily_view_package" },
                        "save_location=?", new String[] { saveLocation }, null,
                        null, null);

        viewDatas = new ArrayList<ViewData>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ViewData viewData = new ViewData();
                viewData._id = cursor.getInt(0);
                viewData.name = cursor.getString(1);
                // Only a stored 1 counts as checked; every other value loads as unchecked.
                viewData.isChecked = (cursor.getInt(2) == 1);
                viewData.monthly_view_package = cursor.getString(3);
                viewData.weekly_view_package = cursor.getString(4);
                viewData.daily_view_package = cursor.getString(5);
                // Counted once at load; the per-row count never changes afterwards, so toggling
                // can add or subtract it directly.
                viewData.countOfZoomPackage = countOfZoomPackageContains(viewData);
                if(viewData.isChecked){
                    counOfEffectiveZoomPackage += viewData.countOfZoomPackage;
                }
                viewDatas.add(viewData);
            }
            // Every row is copied into viewDatas, so the list no longer needs the cursor once it
            // is closed.
            cursor.close();
        }
        db.close();

        inflater = LayoutInflater.from(this);

        final ListView selectList = (ListView) findViewById(R.id.selectList);
        // The adapter is built over the same viewDatas list, so flipping isChecked and calling
        // notifyDataSetChanged is enough to redraw the icon.
        final ViewAdapter adapter = new ViewAdapter(this, R.id.text1);
        selectList.setAdapter(adapter);

        selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                    long id) {
                // Zoom rows also keep the running total in step, and only checking such a row
                // shows the alert toast.
                if(isZoomPackageContains(viewDatas.get(position))){
                    viewDatas.get(position).isChecked = !viewDatas.get(position).isChecked;
                    adapter.notifyDataSetChanged();
                    if(viewDatas.get(position).isChecked)    {
                        counOfEffectiveZoomPackage += viewDatas.get(position).countOfZoomPackage;
                        Toast.makeText(SelectTodoViewActivity.this, R.string.todo_pref_entry_calendar_view_alert, Toast.LENGTH_LONG).show();
                    }
                    else{
                        counOfEffectiveZoomPackage -= viewDatas.get(position).countOfZoomPackage;
                    }
                }
                else{
                    viewDatas.get(position).isChecked = !viewDatas.get(position).isChecked;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        Button okButton = (Button) findViewById(R.id.ok_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Writes every row, changed or not, keyed by its _id; nothing is persisted until
                // OK is pressed.
                for (ViewData viewData : viewDatas) {
                    ContentValues values = new ContentValues();
                    values.put("isVisibleTodo", (viewData.isChecked) ? 1 : 0);
                    db.update("CalendarViews", values,
                            "_id=" + viewData._id, null);
                }
                db.close();
                SelectTodoViewActivity.this.finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SelectTodoViewActivity.this.finish();
            }
        });

    }

    /**
     * Snapshot of one CalendarViews row plus its pending checked state, which holds the in-memory
     * selection until OK saves it.
     */
    public class ViewData {
        public int _id;
        public String name;
        public String monthly_view_package;
        public String weekly_view_package;
        public String daily_view_package;
        public int countOfZoomPackage;
        public boolean isChecked = false;
    }

    public class ViewAdapter extends ArrayAdapter<ViewData> {

        public ViewAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId, viewDatas);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // A new row layout is inflated only when no recycled view is passed in; a recycled
                // view gets its text and icon reset below.
                view = inflater.inflate(R.layout.group_list_item, null);
            }

            TextView text = (TextView) view.findViewById(R.id.display_name);
            text.setText(viewDatas.get(position).name);

            ImageView imageCheck = (ImageView) view.findViewById(R.id.check);
            // The icon background is set in both branches, so a recycled view never keeps the
            // previous row's state.
            if (!viewDatas.get(position).isChecked) {
                imageCheck.setBackgroundResource(R.drawable.btn_check_off_disable_focused);
            } else {
                imageCheck.setBackgroundResource(R.drawable.btn_check_on);
            }

            return view;
        }

    }
    /**
     * True when at least one of the three view packages contains the zoom prefix.
     */
    private boolean isZoomPackageContains(ViewData viewData) {
        return viewData.monthly_view_package.contains(ZOOM_PACKAGE_PREFIX) || 
                viewData.weekly_view_package.contains(ZOOM_PACKAGE_PREFIX) || 
                        viewData.daily_view_package.contains(ZOOM_PACKAGE_PREFIX);
    }
    
    /**
     * Counts matches from 0 to 3; for example, matching weekly and daily packages gives 0 + 1 + 1
     * = 2.
     */
    private int countOfZoomPackageContains(ViewData viewData) {
        return (viewData.monthly_view_package.contains(ZOOM_PACKAGE_PREFIX)?1:0) + 
                (viewData.weekly_view_package.contains(ZOOM_PACKAGE_PREFIX)?1:0) + 
                        (viewData.daily_view_package.contains(ZOOM_PACKAGE_PREFIX)?1:0);
    }
}
