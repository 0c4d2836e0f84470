/*
 * Shows the search results passed in through the intent as a list of date headers and item rows,
 * and opens an item when its row is tapped. onCreate unpacks the extras into dataparcelable and
 * calls viewcreate, which rebuilds mainView so that mainView.get(i) is the row for
 * dataparcelable.get(i). A tap launches the plan view for that result. When the plan view returns
 * OK, onActivityResult merges the returned IDs into resultIds and starts SearchEleDataTask.
 * research then redraws the list when fresh results come back.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.container.SearchResultData;
import jp.co.velbemex.android.elenote.calendar.util.SearchEleDataTask;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class SearchResultActivity extends Activity implements View.OnClickListener {
	private LinearLayout infoMainLayout;
	private int num;
	private String strStartDate,strStopDate;
	private List<View> mainView;
	private String keyword;
	/**
	 * Loop counter shared by onCreate, onClick and research; viewcreate and onActivityResult
	 * declare their own local i instead.
	 */
	private int i;
    private final int DAY = 86400000;	//１日をミリ秒に変換
	private List<SearchResultData> dataparcelable;
	/**
	 * True while no plan view started from this screen is pending. onClick clears it and
	 * onActivityResult sets it again, so a burst of taps starts only one activity.
	 */
	private Boolean guard;
	private int select_View_id;
	private String[] resultIds;			//TODOの検索に引っかかったIDたち

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);   	
        setContentView(R.layout.search_result);
        Intent instance = getIntent();
        num = instance.getIntExtra("num", 0);				//カレンダー表示関連
        strStartDate = instance.getStringExtra("startdate");
        strStopDate = instance.getStringExtra("enddate");
        keyword = instance.getStringExtra("keyword");
        select_View_id = instance.getIntExtra("select_calendar", 0);
		guard = true;
		dataparcelable = new ArrayList<SearchResultData>();
		// Each result is stored under its index as the key, so three results use the extras "0",
		// "1" and "2".
		for(i = 0;i < num; i++){
			dataparcelable.add((SearchResultData)instance.getParcelableExtra(String.valueOf(i)));
		}
		viewcreate();
    }
    
    
    
	/**
	 * Only note rows get this listener, so the loop finds the index of the tapped note row to pick
	 * the matching SearchResultData.
	 */
	public void onClick(View v) {
		if(guard){
			guard = false;
			for(i = 0;i < num;i++){
				if(v == mainView.get(i)){
					Intent intent = new Intent();
					intent.setAction(EleNotePackageUtil.getPlanViewIntentAction(SearchResultActivity.this));
					Calendar cal = Calendar.getInstance();
					// getdata(1) is the item's start time in milliseconds, held as a string.
					cal.setTimeInMillis(Long.valueOf(dataparcelable.get(i).getdata(1)));
					// Adds the zone's raw offset and the current DST offset before passing the day
					// start on.
					intent.putExtra("select_day_start", cal.getTimeInMillis()+TimeZone.getDefault().getRawOffset()+cal.get(Calendar.DST_OFFSET));
					intent.putExtra("select_id", dataparcelable.get(i).getdata(7));
					intent.putExtra("select_calendar", select_View_id);
					intent.putExtra("called_by", "EleNote");
					startActivityForResult(intent,Activity.RESULT_FIRST_USER);					
				}
			}
		}
	}

    /**
     * Runs for every result code, so guard is re-armed even when the plan view is cancelled; data
     * is read only on RESULT_OK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	ContentResolver cr = getContentResolver();
    	if(resultCode == Activity.RESULT_OK){
    		String[] ids = data.getStringArrayExtra("eventID");
    		if(resultIds == null){
    			resultIds = ids;
    		}else{
	    		// IDs found only in the new array stay at the front in their order, and every
	    		// earlier ID follows, with its copy in the new array removed. For old [a, b] and
	    		// new [b, c], the list goes [b, c], then [b, c, a], then [c, a, b].
	    		int befSize = resultIds.length;
	    		List<String> dresultIds = new ArrayList<String>();
	    		for(int i = 0;i < ids.length;i++){
	    			dresultIds.add(ids[i]);
	    		}
	    		for(int i = 0;i < befSize;i++){
	    			if(dresultIds.indexOf(resultIds[i]) != -1){
	    				int index = dresultIds.indexOf(resultIds[i]);
	    				dresultIds.remove(index);
	    			}
	    			dresultIds.add(resultIds[i]);
	    		}
	    		resultIds = dresultIds.toArray(new String[0]);
	    		// Only on the second and later returns is data rewritten with the merged IDs and
	    		// the update and isTodo flags; the first result is passed on as received.
	    		data.putExtra("eventID", resultIds);
	    		data.putExtra("method", "update");
	    		data.putExtra("isTodo", true);
    		}
    		SearchEleDataTask task = new SearchEleDataTask(SearchResultActivity.this,null,this,cr,keyword,
    				strStartDate,strStopDate,1);	//resultコードを1にすることで再検索を呼び出す
    		task.execute(1);
    		// The same intent becomes this activity's result, so the caller receives the latest
    		// merged IDs when this screen closes.
    		setResult(RESULT_OK, data);
    	}
    	guard = true;
    }

	
    //検索結果アイテムを再作成(SearchEleDataTaskクラスから実行)
	public void research(List<SearchResultData> newdataparcelable,int newid){   	
		// Only the first newid entries are copied, so newid must not exceed the size of
		// newdataparcelable.
		dataparcelable = new ArrayList<SearchResultData>();
		num = newid;
		for(i=0;i<num;i++){
			dataparcelable.add(i,newdataparcelable.get(i));
		}
		// Setting the layout again discards the rows of the previous search, because viewcreate
		// only appends to AddInfoList.
		setContentView(R.layout.search_result);
		viewcreate();
	}
    

	
    /**
     * Entries with datatype 0 become note rows with title, place, description and time; any other
     * datatype becomes a date header with its weekday. Each pass adds exactly one view to
     * mainView, which keeps its indices aligned with dataparcelable.
     */
    void viewcreate(){
        Date datestart= new Date();
        Date datestop = new Date();
    	
        //年と曜日の設定をしておく（eventitemで使う）
    	String[] WeekString = getResources().getStringArray(R.array.week_array);
    	Calendar cal = Calendar.getInstance();

		infoMainLayout = (LinearLayout) findViewById(R.id.AddInfoList);
		LayoutInflater inflater = LayoutInflater.from(this);
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy/MM/dd");
        datestart.setTime(Long.parseLong(strStartDate));
        String sstart = timeFormat.format(datestart);
        // The range label shows the day before enddate, so an enddate at midnight on the 11th
        // shows the 10th as the last day.
        datestart.setTime(Long.parseLong(strStopDate)-DAY);
        String send = timeFormat.format(datestart);    

		mainView = new ArrayList<View>(num);   	

		//何も検索結果がなければテキスト追加して終了
		if(num == 0){			
			((TextView)findViewById(R.id.TitleText)).setText(
					sstart+" - "+send+" "+getString(R.string.search_noresulttext));
		} else {
			((TextView)findViewById(R.id.TitleText)).setText(
					sstart+" - "+send+" "+getString(R.string.search_resulttext));
		
			for(int i = 0;i < num;i++){
				if (dataparcelable.get(i).getdatatype() == 0){
					mainView.add(inflater.inflate(R.layout.search_result_noteitem, null));
					mainView.get(i).setOnClickListener(this);
					long dts = Long.valueOf(dataparcelable.get(i).getdata(1));
					long dte = Long.valueOf(dataparcelable.get(i).getdata(2));
					SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HH:mm");
					datestart.setTime(dts);
					datestop.setTime(dte);
					String dt;
					// A dtype of 3 shows the all-day label, 1 shows only the start time, 2 shows
					// only the end time, and any other value shows both, e.g. 09:00 - 10:30.
					if(dataparcelable.get(i).getdtype() == 3){
						dt = getString(R.string.ALLDAY);
					}else if(dataparcelable.get(i).getdtype() == 1){
						dt = hourMinuteFormat.format(datestart)+" - ";
					}else if(dataparcelable.get(i).getdtype() == 2){
						dt = " - "+hourMinuteFormat.format(datestop);
					}else{
						dt = hourMinuteFormat.format(datestart)+" - "+hourMinuteFormat.format(datestop);
					}
					
					// A null or empty title falls back to the no-title label, while an empty
					// location or description is set to GONE so it takes no space.
					if(dataparcelable.get(i).getdata(0) != null &&
							!dataparcelable.get(i).getdata(0).equals("")){
						((TextView)mainView.get(i).findViewById(R.id.title)).setText(dataparcelable.get(i).getdata(0));
					}else{
						((TextView)mainView.get(i).findViewById(R.id.title)).setText(getString(R.string.label_title_none));
					}
					
					if(dataparcelable.get(i).getdata(3) != null &&
							!dataparcelable.get(i).getdata(3).equals("")){
						((TextView)mainView.get(i).findViewById(R.id.eventlocation)).setText(dataparcelable.get(i).getdata(3));
					}else{
						((TextView)mainView.get(i).findViewById(R.id.eventlocation)).setVisibility(View.GONE);
					}
					
					if(dataparcelable.get(i).getdata(4) != null &&
							!dataparcelable.get(i).getdata(4).equals("")){
						((TextView)mainView.get(i).findViewById(R.id.description)).setText(dataparcelable.get(i).getdata(4));
					}else{
						((TextView)mainView.get(i).findViewById(R.id.description)).setVisibility(View.GONE);
					}
					
					((TextView)mainView.get(i).findViewById(R.id.dt)).setText(dt);
					// The color is stored as a signed decimal int, so opaque ARGB colors arrive as
					// negative numbers, e.g. -16777216 for black.
					int color =  Integer.parseInt(dataparcelable.get(i).getdata(6));
					((TextView)mainView.get(i).findViewById(R.id.title)).setTextColor(color);					
					infoMainLayout.addView(mainView.get(i));
				}else{
					View dailyView = inflater.inflate(R.layout.search_result_eventitem, null);
					mainView.add(dailyView);					
					String dt;
	    	        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd");
					long dts = Long.valueOf(dataparcelable.get(i).getdata(1));
					datestart.setTime(dts);
					dt = dayFormat.format(datestart);
					//開始日時から曜日を取得する
					cal.setTimeInMillis(dts);
					// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so week_array is indexed 0
					// to 6 and needs seven entries, starting with Sunday.
					int week = cal.get(Calendar.DAY_OF_WEEK)-1;
					dt = dt+" ("+WeekString[week]+")";
					((TextView)dailyView.findViewById(R.id.day)).setText(dt);
					infoMainLayout.addView(dailyView);
				}
			}
		}
    }
}
