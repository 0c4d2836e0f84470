/*
 * Fills a one-day list of calendar events, one row per event, with title, content, a time or label
 * column, a memo button and a colour marker. Layouts, ids and drawables are looked up by name in
 * resourceContext's package, while strings, preferences and the started activity use context. The
 * time column depends on the event kind and on where the shown day (startDate) falls within the
 * event. Times are formatted in UTC with a 24- or 12-hour pattern chosen from the system setting
 * and an app preference. notifyDataSetChanged sorts the shared list with CalendarComparator before
 * the base class refreshes, so the displayed order comes from that sort.
 */
package jp.co.velbemex.android.elenote.calendar.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.InformationListDialog;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.util.ColorPaletteManager;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.PlanBarSet;

/**
 * デイリーカレンダーで使用
 * 日ごとのカレンダーイベントリストを設定する
 */
public class DailyCalendarAdapter extends ArrayAdapter<CalendarData> {

    /** UTC用タイムゾーン */
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    //---------------------------------------------------------------------
    // メンバー変数

    /** カレンダーデータリスト */
    private final List<CalendarData> list;
    /** 開始日時 */
    private final Calendar startDate;
    /** 終了日時 */
    private final Calendar endDate;
    /** LayoutInflater */
    private final LayoutInflater inflater;
    /** ColorPaletteManager */
    private final ColorPaletteManager colorManager;
    /** コンテキスト */
    private final Context context;
    /** リソースを取得するコンテキスト */
    private final Context resourceContext;
    /** LayoutParams */
    private final LinearLayout.LayoutParams params;

    //---------------------------------------------------------------------
    // コンストラクタ

    /**
     * @param context コンテキスト
     * @param textViewResourceId ビューリソースID
     * @param calendarTitleDatas カレンダーデータリスト
     * @param resourceContext リソースを取得するコンテキスト
     * @param startDate 開始日
     * @param listHeight リストアイテムの高さ
     */
    public DailyCalendarAdapter(final Context context,
            final int textViewResourceId,
            final List<CalendarData> calendarTitleDatas,
            final Context resourceContext,
            final Calendar startDate,
            final int listHeight) {
        super(context, textViewResourceId, calendarTitleDatas);
        // This is the same list object given to the base class, so sorting it in place reorders
        // what the base class counts and returns.
        list = calendarTitleDatas;

        // startDate is kept by reference, so later changes by the caller shift the day that rows
        // are compared against.
        this.startDate = startDate;
        // Cloning keeps the caller's startDate unchanged when a day is added.
        endDate = (Calendar) startDate.clone();
        endDate.add(Calendar.DATE, 1);

        this.inflater = LayoutInflater.from(resourceContext);
        this.colorManager = new ColorPaletteManager(context, resourceContext);

        this.context = context;
        this.resourceContext = resourceContext;

        // Built once and shared by every row: full width, with a height of listHeight pixels.
        this.params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight);
    }

    //---------------------------------------------------------------------
    // 関数

    /**
     * カレンダーデータリストを返す
     * @return カレンダーデータリスト
     */
    public List<CalendarData> getCalendarDatas() {
        return list;
    }

    //---------------------------------------------------------------------
    // オーバライド

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final CalendarData data = list.get(position);
        LinearLayout view = (LinearLayout) convertView;

        if (view == null) {
            // The layout is found by name in resourceContext's package and inflated with the
            // inflater made from that context, so it can come from a package other than the app's
            // own.
            int id = resourceContext.getResources().getIdentifier("daily_calendar_list_item",
                    "layout", resourceContext.getPackageName());
            view = (LinearLayout) inflater.inflate(id, null);
        }

        //カレンダーイベント毎に高さを指定
        ViewGroup cg = (ViewGroup) view.getChildAt(0);
        // Applied on every bind to the row's first child, including recycled rows.
        cg.setLayoutParams(params);

        int textId = resourceContext.getResources().getIdentifier("dataText", "id", resourceContext.getPackageName());
        TextView text = (TextView) view.findViewById(textId);
        text.setText(data.getTitle());
        text.setTextColor(colorManager.getEventStringColor(data.getColor()));

        int textDetailId = resourceContext.getResources().getIdentifier("dataDetail", "id", resourceContext.getPackageName());
        TextView detail = (TextView) view.findViewById(textDetailId);
        detail.setText(data.getContent());


        int dataDateId = resourceContext.getResources().getIdentifier("dateText", "id", resourceContext.getPackageName());
        TextView dateText = (TextView) view.findViewById(dataDateId);
        int dataDateEndId = resourceContext.getResources().getIdentifier("dateEndText", "id", resourceContext.getPackageName());
        TextView dateEndText = (TextView) view.findViewById(dataDateEndId);
        // Both time views are made visible again first, because a recycled row may still have one
        // hidden by an earlier branch.
        dateText.setVisibility(View.VISIBLE);
        dateEndText.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(data.getTodoUri())) {
            //Todo
            dateText.setText("TODO");
            dateEndText.setVisibility(View.GONE);
        } else if (data.getAllDay() == 1) {
            //終日イベントは「終日」
            dateText.setText(context.getString(R.string.ALLDAY));
            dateEndText.setVisibility(View.GONE);
        } else {
            // This 24-hour pattern stays unless the system setting is present and not "24" and the
            // preference "use_timepicker_choice" equals "use_timepicker_default"; a null system
            // setting also keeps it.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
            //カレンダーの時間取得用 12時間、24時間選択
            SharedPreferences mSettings = (EleNotePackageUtil.getEleNotePreference(context));
            String time_format = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
            if (time_format != null) {
                if (time_format.equals("24")) {
                    //24時間設定の場合
                    dateFormat = new SimpleDateFormat("HH:mm");
                } else if (mSettings.getString("use_timepicker_choice", "use_timepicker_original").equals("use_timepicker_default")) {
                    //端末の12時間(午前/午後)である時かつデフォルト(端末時間設定)の場合
                    dateFormat = new SimpleDateFormat("hh:mm a",Locale.ENGLISH);
                }
            }
            // The formatter uses UTC rather than the device zone, so the text shows the UTC hours
            // and minutes of each stored instant.
            dateFormat.setTimeZone(UTC_TIMEZONE);

            //イベント期間が1日以内の場合
            if (PlanBarSet.getDateDiff(data.getStartTime(),data.getEndTime()) <= 1) {
                dateText.setText(dateFormat.format(data.getStartTime().getTime()));
                dateEndText.setText(dateFormat.format(data.getEndTime().getTime()));

                //デフォルトで設定している場合
                if (mSettings.getString("use_timepicker_choice", "use_timepicker_original")
                        .equals("use_timepicker_default")
                        && (time_format != null) && (!time_format.equals("24"))) {
                    // This condition is the same one that selected "hh:mm a", whose hour is
                    // zero-padded; a leading zero is replaced by two spaces, so "09:30 AM" becomes
                    // "  9:30 AM".
                    if (dateFormat.format(data.getStartTime().getTime()).substring(0, 1).equals("0")) {
                        dateText.setText("  "+ dateFormat.format(data.getStartTime().getTime()).substring(1));
                    }
                    if (dateFormat.format(data.getEndTime().getTime()).substring(0, 1).equals("0")) {
                        dateEndText.setText("  " + dateFormat.format(data.getEndTime().getTime()).substring(1));
                    }
                }

            //複数日にまたがるイベントで、かつこの日がイベント開始日だった場合
            } else if (data.getStartTime().get(Calendar.YEAR) == startDate.get(Calendar.YEAR)
                    && data.getStartTime().get(Calendar.MONTH) == startDate.get(Calendar.MONTH)
                    && data.getStartTime().get(Calendar.DATE) == startDate.get(Calendar.DATE)) {
                // On the first day of a multi-day event, only the start time is shown, followed by
                // "～", and the end view is hidden below.
                dateText.setText(dateFormat.format(data.getStartTime().getTime()) + "～");

                //デフォルトで設定している場合
                if (mSettings.getString("use_timepicker_choice", "use_timepicker_original")
                        .equals("use_timepicker_default")) {
                    //端末の12時間(午前/午後)である時
                    if ((time_format != null) && (!time_format.equals("24"))) {
                        // For a zero-padded start such as "09:30 AM": substring(1) is "9:30 AM",
                        // indexOf('M') is 6, and minus 2 gives 4. The separator and a space are
                        // inserted after "9:30", giving "9:30", a line break, then "  AM～".
                        // Without a leading zero the text stays on one line.
                        if (dateFormat.format(data.getStartTime().getTime()).substring(0, 1).equals("0")) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(dateFormat.format(data.getStartTime().getTime()).substring(1));
                            //改行コードを取得
                            String crlf = System.getProperty("line.separator");
                            sb.insert(dateFormat.format(data.getStartTime().getTime()).substring(1).indexOf('M') - 2, crlf + " ");
                            dateText.setText(sb + "～");
                        }
                    }
                }
                dateEndText.setVisibility(View.GONE);

            //複数日にまたがるイベントで、かつこの日がイベント終了日だった場合
            //この日を1日と考えたときに終了時刻が1日以内だったら処理を通す
            } else if (data.getEndTime().getTimeInMillis() - startDate.getTimeInMillis() <= PlanBarSet.ChangeDayMill(1)) {
                // On the last day, only the end time is shown, prefixed by "～", and the start view
                // is hidden below.
                dateEndText.setText("～" + dateFormat.format(data.getEndTime().getTime()));

                //デフォルトで設定している場合
                if (mSettings.getString("use_timepicker_choice", "use_timepicker_original")
                        .equals("use_timepicker_default")) {
                    //端末の12時間(午前/午後)である時
                    if ((time_format != null) && (!time_format.equals("24"))) {
                        if (dateFormat.format(data.getEndTime().getTime()).substring(0, 1).equals("0")) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(dateFormat.format(data.getEndTime().getTime()).substring(1));
                            //改行コードを取得
                            String crlf = System.getProperty("line.separator");
                            // This is the same split as on the start day; "07:15 PM" becomes
                            // "7:15", a line break, then "  PM", shown after "～".
                            sb.insert(dateFormat.format(data.getEndTime().getTime()).substring(1).indexOf('M') - 2, crlf + " ");
                            dateEndText.setText("～" + sb);
                        }
                    }
                }
                dateText.setVisibility(View.GONE);

            //複数日にまたがるイベントで、かつこの日がイベント開始日と終了日の間にあった場合
            } else {
                // Days strictly inside a multi-day event show the all-day label with no time.
                dateText.setText(context.getString(R.string.ALLDAY));
                dateEndText.setVisibility(View.GONE);
            }
        }

        //メモボタンのイベントハンドラ
        int imageId = resourceContext.getResources().getIdentifier("contentImage", "id", resourceContext.getPackageName());
        ImageView image = (ImageView) view.findViewById(imageId);
        // The listener is replaced on every bind and captures this row's data, so a recycled row
        // opens its current event.
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View arg0) {
                // The dialog is started with request code 1 through context cast to Activity, so
                // context must be an Activity; the result returns to that activity.
                Intent intent = new Intent(context, InformationListDialog.class);
                intent.putExtra("myName", data.getMyName());
                // getId must parse as an int, or the tap throws NumberFormatException.
                intent.putExtra("myRowId", Integer.parseInt(data.getId()));
                intent.putExtra("isContents", true);
                ((Activity) context).startActivityForResult(intent, 1);
            }
        });

        //メモ画像の表示
        int markerBlankId = resourceContext.getResources().getIdentifier("cd_event_marker_blank", "drawable", resourceContext.getPackageName());
        // The button is enabled only when the event has content; otherwise it shows the blank
        // marker and, being disabled, ignores taps.
        if (data.getContentCount() > 0) {
            int contentImage = resourceContext.getResources().getIdentifier("cd_event", "drawable", resourceContext.getPackageName());
            image.setImageResource(contentImage);
            image.setEnabled(true);
        } else {
            image.setImageResource(markerBlankId);
            image.setEnabled(false);
        }

        //色マーカの表示
        int markerId = resourceContext.getResources().getIdentifier("markerImage", "id", resourceContext.getPackageName());
        ImageView markerImage = (ImageView) view.findViewById(markerId);
        // All-day events get the same blank drawable as the empty memo button instead of a colour
        // marker.
        if (data.getAllDay() != 1) {
            markerImage.setImageDrawable(colorManager.getCdMarkerDrawable(data.getColor()));
        } else {
            markerImage.setImageResource(markerBlankId);
        }

        return view;
    }

    @Override
    public final void notifyDataSetChanged() {
        // The sort runs before the base class notifies, so views rebuilt afterwards read the
        // sorted positions; Collections.sort is stable, so rows that compare equal keep their
        // order.
        Collections.sort(list, new CalendarComparator());
        super.notifyDataSetChanged();
    }

    //---------------------------------------------------------------------
    // 内部クラス

    /**
     * カレンダーデータのソート用クラス
     */
    public class CalendarComparator implements Comparator<CalendarData> {
        @Override
        public final int compare(final CalendarData object1, final CalendarData object2) {
            // Starting at 1 means that when only object2 is all-day, object1 sorts after it,
            // keeping all-day events first.
            int difference = 1;
            //2つとも終日イベントの場合は開始時刻では並ばない。より大きいIDのほうが前に。
            if ((object1.getAllDay() == 1) && (object2.getAllDay() == 1)) {
                // Larger ids come first: for ids 5 and 8 the result is 8 - 5 = 3, which is
                // positive, so id 5 goes after id 8. Both ids must parse as ints.
                difference = Integer.parseInt(object2.getId()) - Integer.parseInt(object1.getId());

            //片方が終日イベントで片方がそうでない場合、非終日イベントのほうが後に
            } else if (object1.getAllDay() == 1) {
                // object1 is all-day and object2 is not, so object1 comes first.
                return -1;
            } else if (object2.getAllDay() != 1) {
                // Only the minute of the day in each Calendar's own zone is compared, and the date
                // is ignored; 9:30 gives 570 and 10:00 gives 600, so 570 - 600 = -30 puts 9:30
                // first.
                int minutes1 = object1.getStartTime().get(Calendar.HOUR_OF_DAY) * 60;
                minutes1 += object1.getStartTime().get(Calendar.MINUTE);
                int minutes2 = object2.getStartTime().get(Calendar.HOUR_OF_DAY) * 60;
                minutes2 += object2.getStartTime().get(Calendar.MINUTE);
                //開始時刻が同じ場合もより大きいIDのほうが前に。
                if (minutes1 == minutes2) {
                    difference = Integer.parseInt(object2.getId()) - Integer.parseInt(object1.getId());
                } else {
                    difference = minutes1 - minutes2;
                }
            }
            return difference;
        }
    }

}
