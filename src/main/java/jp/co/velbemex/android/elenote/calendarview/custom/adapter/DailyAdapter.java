package jp.co.velbemex.android.elenote.calendarview.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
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

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.util.EventResources;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.PlanBarSet;

public class DailyAdapter extends ArrayAdapter<CalendarData> {
	
	/**
	 * Puts all-day events before timed ones, and for two all-day events or two timed events
	 * starting at the same minute puts the larger numeric id first; otherwise the earlier time of
	 * day wins, e.g. 09:30 is 570 and 10:00 is 600, so 570-600 is negative and 9:30 sorts first.
	 * Only hour and minute are compared, not the date, and a non-numeric id makes parseInt throw.
	 */
	public class CalendarComparator implements Comparator<CalendarData> {

		@Override
		public final int compare(CalendarData object1,
				CalendarData object2) {
			int result;
			if (object1.getAllDay()==1 && object2.getAllDay()==1) {
				result = Integer.parseInt(object2.getId()) - Integer.parseInt(object1.getId());
			} else if (object1.getAllDay()==1) {
				result = -1;
			} else if (object2.getAllDay()==1) {
				result = 1;
			} else {
				// 時間を分換算する
				int object1Time = object1.getStartTime().get(Calendar.HOUR_OF_DAY)*60+
						object1.getStartTime().get(Calendar.MINUTE);
				int object2Time = object2.getStartTime().get(Calendar.HOUR_OF_DAY)*60+
						object2.getStartTime().get(Calendar.MINUTE);
				if (object1Time == object2Time) {
					result = Integer.parseInt(object2.getId()) - Integer.parseInt(object1.getId());
				} else {
					result = object1Time - object2Time; 
				}
			}
			return result;
		}
		
	}

	private List<CalendarData> mCalendarDatas;
	private Calendar mStartTime;
	private Calendar mEndTime;
	private ViewSettingData mViewSettingData;
	private LayoutInflater mInflater;
	private EventResources mEventResources;

    /**
     * Every time format below is set to this zone, so start and end instants are shown as UTC
     * clock times.
     */
    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");
	public DailyAdapter(Context context, ViewSettingData viewSettingData,
			Calendar startTime, Calendar endTime, List<CalendarData> calendarDataList) {
		super(context, 0, calendarDataList);
		mStartTime = startTime;
		mEndTime = endTime;
		mViewSettingData = viewSettingData;
		mInflater = LayoutInflater.from(context);
		mEventResources = new EventResources(context,mViewSettingData);
		mCalendarDatas = calendarDataList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A recycled row may still hold another event's text and visibilities, which is why every
		// field below is set again on each call.
		final CalendarData data = getItem(position);
		LinearLayout view = (LinearLayout) convertView;
		if (view == null) {
			view = (LinearLayout) mInflater.inflate(R.layout.daily_item, null);
		}
		TextView text = (TextView) view.findViewById(R.id.tv_event_title);
		text.setText(data.getTitle());
		text.setTextColor(mEventResources.getEventTextColorNormal());
		text.setTypeface(mEventResources.getEventTypeFace());
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, mEventResources.getDailyEventLabelTextSize());
		TextView detail = (TextView) view.findViewById(R.id.tv_event_detail);
		detail.setText(data.getContent());
		detail.setTypeface(mEventResources.getEventTypeFace());
		if (TextUtils.isEmpty(data.getContent())) { 
			detail.setVisibility(View.GONE);
		} else {
			detail.setVisibility(View.VISIBLE);
		}
		// The mask keeps the RGB and reduces the alpha byte, so an opaque color with alpha 0xFF
		// ends up at 0xCC, about 80 percent opacity.
		detail.setTextColor(mEventResources.getEventTextColorNormal() & 0xCCFFFFFF);
		TextView location = (TextView) view.findViewById(R.id.tv_event_location);
		location.setText(data.getEventLocation());
		location.setTypeface(mEventResources.getEventTypeFace());
		location.setTextColor(mEventResources.getEventTextColorNormal() & 0xCCFFFFFF);
		if (TextUtils.isEmpty(data.getEventLocation())) { 
			location.setVisibility(View.GONE);
		} else {
			location.setVisibility(View.VISIBLE);
		}
		TextView dateText = (TextView) view.findViewById(R.id.tv_event_start_time);
		TextView dateLineView = (TextView) view.findViewById(R.id.tv_event_time_line);
		dateText.setTypeface(mEventResources.getDateTypeFace());
		dateText.setTextColor(mViewSettingData.getFontSettingData().mDateFontColor);
		// The separator between start and end starts hidden and is shown only for timed events;
		// both time labels are reset to VISIBLE just below before the branches hide what they do
		// not use.
		dateLineView.setVisibility(View.GONE);
		TextView dateEndText = (TextView) view.findViewById(R.id.tv_event_end_time);
		dateEndText.setTypeface(mEventResources.getDateTypeFace());
		dateEndText.setTextColor(mViewSettingData.getFontSettingData().mDateFontColor);
		dateLineView.setTextColor(mViewSettingData.getFontSettingData().mDateFontColor);
		dateText.setVisibility(View.VISIBLE);
		dateEndText.setVisibility(View.VISIBLE);
		if(!TextUtils.isEmpty(data.getTodoUri())){
			dateText.setText("TODO");
			dateEndText.setVisibility(View.GONE);
		}else if (data.getAllDay() == 1) {
			dateText.setText(getContext().getString(R.string.str_allday));
			dateEndText.setVisibility(View.GONE);
		} else {
			dateLineView.setVisibility(View.VISIBLE);
			// Stays 24-hour by default and when the system setting is null; it switches to English
			// "hh:mm a" only if the setting is not "24" and the preference is
			// use_timepicker_default.
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			SharedPreferences mSettings = EleNotePackageUtil.getEleNotePreference(getContext());
			String value = Settings.System.getString(getContext().getContentResolver(), Settings.System.TIME_12_24);
			if (value != null) {
				if (value.equals("24")) {
					format = new SimpleDateFormat("HH:mm");
				} else {
					   if (mSettings.getString("use_timepicker_choice","use_timepicker_original").equals("use_timepicker_default"))
						   format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
				}
			}
			format.setTimeZone(UTC_TIMEZONE);
			
			// 1日以内の予定は開始・終了時刻を表示する
			if(PlanBarSet.getDateDiff(data.getStartTime(), data.getEndTime())<=1){
				// Events spanning at most one day by PlanBarSet.getDateDiff show both start and
				// end times.
				dateText.setText(format.format(data.getStartTime().getTime()));
		        dateEndText.setText(format.format(data.getEndTime().getTime()));
		        if (mSettings.getString("use_timepicker_choice","use_timepicker_original").equals("use_timepicker_default")
		        		&& null != value && !value.equals("24")) {
		        	// In 12-hour mode a leading zero is replaced by two spaces, so "09:30 AM"
		        	// shows as "  9:30 AM".
		        	if (format.format(data.getStartTime().getTime()).substring(0, 1).equals("0")) {
		        		dateText.setText("  " + format.format(data.getStartTime().getTime()).substring(1));
		        	} 
		        	if (format.format(data.getEndTime().getTime()).substring(0, 1).equals("0")) {
		        		dateEndText.setText("  " + format.format(data.getEndTime().getTime()).substring(1));
		        	} 
		        }      
			// 開始日が表示日の場合は開始時刻のみ表示する
			}else if(data.getStartTime().get(Calendar.YEAR) == mStartTime.get(Calendar.YEAR)
					&& data.getStartTime().get(Calendar.MONTH) == mStartTime.get(Calendar.MONTH)
					&& data.getStartTime().get(Calendar.DATE) == mStartTime.get(Calendar.DATE)){
		        // An event that starts on the same date as mStartTime shows only its start time.
		        dateText.setText(format.format(data.getStartTime().getTime()));
		        if (mSettings.getString("use_timepicker_choice","use_timepicker_original").equals("use_timepicker_default")) {
		        	if (null != value && !value.equals("24"))
		        		if (format.format(data.getStartTime().getTime()).substring(0, 1).equals("0")) {
		        			StringBuilder builder = new StringBuilder();
		        			builder.append(format.format(data.getStartTime().getTime()).substring(1));
		        			String str = System.getProperty("line.separator");
		        			// Inserts a line break and a space two characters before the "M",
		        			// splitting the time from the AM/PM mark: "9:30 AM" has 'M' at 6, so
		        			// the insert goes at 4 and gives "9:30", a line break, then "  AM".
		        			builder.insert(format.format(data.getStartTime().getTime()).substring(1).indexOf('M') - 2, str + " ");
		        			dateText.setText(builder);
		        		} 
		        }      
		        dateEndText.setVisibility(View.GONE);
		        // 終了日が表示日の場合は終了時刻のみ表示する
		    }else if((data.getEndTime().getTimeInMillis() - mStartTime.getTimeInMillis()) <= PlanBarSet.ChangeDayMill(1)){
		    	// Otherwise an event ending no more than one day's worth of milliseconds after
		    	// mStartTime shows only its end time, reshaped the same way.
		    	dateEndText.setText(format.format(data.getEndTime().getTime()));
		    	if (mSettings.getString("use_timepicker_choice","use_timepicker_original").equals("use_timepicker_default")) {
		    		if (null != value && !value.equals("24"))
			    		if (format.format(data.getEndTime().getTime()).substring(0, 1).equals("0")) {
			    			StringBuilder builder = new StringBuilder();
			    			builder.append(format.format(data.getEndTime().getTime()).substring(1));
			    			String str = System.getProperty("line.separator");
			    			builder.insert(format.format(data.getEndTime().getTime()).substring(1).indexOf('M') - 2, str + " ");
			    			dateEndText.setText(builder);
			    		} 
		        }      
		        dateText.setVisibility(View.GONE);
		    }else{
		        // An event that neither fits in a day nor starts or ends within these limits falls
		        // through to the all-day label, with no separator.
		        dateText.setText(getContext().getString(R.string.str_allday));
		        dateEndText.setVisibility(View.GONE);
		        dateLineView.setVisibility(View.GONE);
		        
		    }
		}
		ImageView image = (ImageView) view.findViewById(R.id.iv_content);
		// The listener captures this row's final data, so a recycled row gets a new listener each
		// bind; the context is cast to Activity, so the adapter must be built with one, and the
		// dialog starts with request code 3.
		image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
	            Intent intent = new Intent();
		        
		        intent.setClassName(EleNotePackageUtil.getPackageName(getContext()), EleNotePackageUtil.getClassPackage() + ".InformationListDialog");
		        // 参照予定の識別名を設定、選択した予定の識別子をIntent
		        intent.putExtra("myName", data.getMyName());
		        intent.putExtra("myRowId", Integer.parseInt(data.getId()));
		        intent.putExtra("isContents", true);
		        ((Activity)getContext()).startActivityForResult(
		        		intent, 3);				
			}
		});
		
		// The contents button shows and responds only when the event has at least one attached
		// content.
		if (data.getContentCount() > 0) {
			image.setImageResource(R.drawable.btn_event);
			image.setEnabled(true);
		} else {
			image.setImageDrawable(null);
			image.setEnabled(false);
		}
		View markerImage = view.findViewById(R.id.v_event_marker);
		markerImage.setBackgroundColor(mEventResources.getEventColor(data.getColor()));
		return view;
	}
	@Override
	public final void notifyDataSetChanged() {
		// The list is sorted in place before views refresh, so rows always appear in comparator
		// order after any change.
		Collections.sort(mCalendarDatas, new CalendarComparator());
		super.notifyDataSetChanged();
	}
	
	/**
	 * Hands out the same list the adapter displays, so changes to it take effect once
	 * notifyDataSetChanged runs.
	 */
	public List<CalendarData> getCalendarDatas() {
		return mCalendarDatas;
	}

}
