/*
 * Backs a single-choice list of calendar events, where each row shows the title, the calendar
 * name, and either an all-day label or a start-end range printed in UTC. Each row also has a radio
 * button that mirrors the ListView's checked item. Every call to notifyDataSetChanged first sorts
 * the shared backing list with CalendarComparator. So rows always show all-day events first, then
 * timed events by start time of day, with ties going to the larger ID.
 */
package jp.co.velbemex.android.elenote.provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;

/**
 * 予定選択ダイアログのListAdapter
 */
public class EventAdapter extends ArrayAdapter<CalendarData> {

    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
    private static final String LOG_TAG = EventAdapter.class.getSimpleName();

    private final Context mContext;
    private final List<CalendarData> list;
    private final LayoutInflater inflater;
    /**
     * Its zone is forced to UTC in the constructor, so printed hours are the calendars' UTC fields
     * rather than device-local ones.
     */
    private SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");


    public EventAdapter(Context context, int textViewResourceId, List<CalendarData> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
        list = objects;
        inflater = LayoutInflater.from(context);

        mFormatter.setTimeZone(UTC_TIMEZONE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View itemView;
        // Recycled rows are reused as they are, and every field below is rewritten so that nothing
        // from an earlier position remains.
        if (convertView == null) {
            itemView = new SelectableEventItemView(mContext);
        } else {
            itemView = convertView;
        }

        TextView titleText = (TextView) itemView.findViewById(R.id.txt_title);
        TextView groupText = (TextView) itemView.findViewById(R.id.txt_group);
        TextView timeText = (TextView) itemView.findViewById(R.id.txt_time);
        RadioButton rb = null;

        titleText.setText(getItem(position).getTitle());
        if (getItem(position).getAllDay() == 1) {
            timeText.setText(R.string.preset_time_item_all_day);
        } else {
            // Produces text of the form yyyy/MM/dd HH:mm-yyyy/MM/dd HH:mm in UTC, repeating the
            // full date even when both ends fall on the same day.
            timeText.setText(
                    new StringBuilder(mFormatter.format(getItem(position).getStartTime().getTime()))
                    .append("-")
                    .append(mFormatter.format(getItem(position).getEndTime().getTime()))
                    .toString());
        }
        groupText.setText(getItem(position).getCalendarName());
        rb = (RadioButton) itemView.findViewById(R.id.select_rb);
        if (rb != null){
            // The item view must implement Checkable or this cast throws; the button only copies
            // the checked state the ListView gives the row in single choice mode.
            rb.setChecked(((Checkable) itemView).isChecked());
        }

        final RadioButton rb2 = rb;
        final View itemView2 = itemView;
        // A tap writes the choice back into the ListView as its checked position and then
        // resynchronises the button from the row, so the ListView's selection stays authoritative;
        // parent must be a ListView for the cast.
        rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                ListView listView = (ListView) parent;
                listView.setItemChecked(position, isChecked);
                rb2.setChecked(((Checkable) itemView2).isChecked());
            }

        });


        return itemView;
    }


    /**
     * Sorting before the base notification means that adding items one at a time and notifying
     * after each keeps the display ordered at every step.
     */
    @Override
    public final void notifyDataSetChanged() {
        Collections.sort(list, new CalendarComparator());
        super.notifyDataSetChanged();
    }

    /**
     *
     *  予定の時間順にソート
     *
     * */
    public class CalendarComparator implements Comparator<CalendarData> {

        @Override
        public final int compare(CalendarData object1, CalendarData object2) {
            int result = 1;

            // For two all-day events with IDs 5 and 8, the result is 8 - 5 = 3, so ID 8 is listed
            // before ID 5; IDs are parsed as decimal integers.
            if (object1.getAllDay() == 1 && object2.getAllDay() == 1) {
                // 終日同士
                // 新しく登録された予定順なので IDの大小で判定
                result = Integer.parseInt(object2.getId()) - Integer.parseInt(object1.getId());
            } else if (object1.getAllDay() == 1) {
                // 終日 < 時間指定 で終日を上位へ
                result = -1;
            } else if (object2.getAllDay() == 1) {
                result = 1;
            } else {
                // Only the start hour and minute are compared, read in each calendar's own zone,
                // and the date is ignored. A 09:30 start gives 570 and a 13:00 start gives 780, so
                // 570 - 780 = -210 lists the 09:30 event first.
                int minute1 = object1.getStartTime().get(Calendar.HOUR_OF_DAY) * 60;
                minute1 += object1.getStartTime().get(Calendar.MINUTE);

                int minute2 = object2.getStartTime().get(Calendar.HOUR_OF_DAY) * 60;
                minute2 += object2.getStartTime().get(Calendar.MINUTE);

                if (minute1 == minute2) {
                    // 同時刻に開始同士
                    // 新しく登録された予定順なので IDの大小で判定
                    result = Integer.parseInt(object2.getId()) - Integer.parseInt(object1.getId());
                } else {
                    // 開始時刻が早い順
                    result = minute1 - minute2;
                }

            }

            return result;
        }
    }


}
