/*
 * Collects a search keyword and a date range, runs SearchEleDataTask, and passes the results on to
 * SearchResultActivity. onCreate stores the calendar view id from the extras and wires the OK and
 * Cancel buttons; SearchDateInputActivity drives the two date buttons. OK converts the date texts
 * to millisecond strings and starts the task. The task is given this activity and calls onFinish,
 * which packs the results into extras and opens the result screen with request code 1.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.container.SearchResultData;
import jp.co.velbemex.android.elenote.calendar.util.SearchDateInputActivity;
import jp.co.velbemex.android.elenote.calendar.util.SearchEleDataTask;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;

public class SearchInputActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	/**
	 * Calendar view id from the "select_calendar" extra; it stays 0 when there are no extras and
	 * is passed on to the result screen.
	 */
	private int select_View_id;

	//検索キー格納用
	private String keyword;
	private String strStartDate;
	private String strStopDate;

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private final int DAY = 24 * 60 * 60 * 1000;

    private Button startDate;
    private Button stopDate;

    @Override
    protected void onStart() {
    	super.onStart();
        AnalyzeUtil.reportActivityStart(this);
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_input);

        this.mContext = this;

		//Bundleでカレンダービューのidを取得
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			select_View_id = bundle.getInt("select_calendar");
		}

        Button ok = (Button)findViewById(R.id.Ok);
        ok.setOnClickListener(this);

        Button cancel = (Button)findViewById(R.id.Cancel);
        cancel.setOnClickListener(this);

        startDate = (Button)findViewById(R.id.StartDayButton);
        stopDate = (Button)findViewById(R.id.StopDayButton);

        SearchDateInputActivity datePicker = new SearchDateInputActivity(mContext, startDate, stopDate);
        datePicker.settingButton();
	}

	public void onClick(View v) {
		if (v.getId() == R.id.Ok) {
			//キーワード入力チェック
			ContentResolver cr = getContentResolver();

			EditText tx = (EditText)findViewById(R.id.TitleEdit);

			keyword = tx.getText().toString();

			strStartDate = startDate.getText().toString();
			strStopDate   = stopDate.getText().toString();

			// An empty keyword only shows a toast, and no search is run.
			if (keyword.equals("")) {
				Toast.makeText(this, getString(R.string.search_norequest), Toast.LENGTH_LONG).show();
			} else {

				//設定アプリにて選択している日付書式を利用して解析する
				DateFormat format = android.text.format.DateFormat.getDateFormat(mContext);

				//java.util.Dateに変換
				strStartDate = strStartDate.substring(0, strStartDate.indexOf("("));
				// Keeps the text before the first "(", so each date button's text must contain "("
				// or substring throws.
				strStopDate = strStopDate.substring(0, strStopDate.indexOf("("));

				Date StartformatDate;
		    	try {
					// It is parsed with the date format chosen in the system settings; if parsing
					// fails, the trimmed text is passed on unchanged.
					StartformatDate = format.parse(strStartDate);
		    		strStartDate = String.valueOf(StartformatDate.getTime());
				} catch (ParseException e) {}

				Date StopformatDate;
		    	try {
					StopformatDate = format.parse(strStopDate);
		    		// Adds one day so that the whole stop day falls inside the range; if parsing
		    		// fails, "0" is sent.
		    		strStopDate = String.valueOf(StopformatDate.getTime()+DAY);
				} catch (ParseException e) {
					strStopDate="0";
				}
				//検索を実行する
    			SearchEleDataTask task = new SearchEleDataTask(this, this, null, cr, keyword,
    					strStartDate, strStopDate, 0);
    			// The task is given this activity, which it calls back through onFinish.
    			task.execute(1);
			}
		}

		if (v.getId() == R.id.Cancel) {
			finish();
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes RESULT_OK from the result screen on to this activity's caller.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
        }
    }

    public void onFinish(List<SearchResultData> dataparcelable, int num){
		Intent intent = new Intent(this, SearchResultActivity.class);
		// Each result goes under its index as the key ("0", "1", ...), and num must not exceed the
		// list size or get throws.
		for(int i=0;i<num;i++)
		{
			intent.putExtra(String.valueOf(i), dataparcelable.get(i));
		}
		intent.putExtra("num", num);
		intent.putExtra("enddate", strStopDate);
		intent.putExtra("startdate", strStartDate);
		intent.putExtra("keyword", keyword);
		intent.putExtra("select_calendar", select_View_id);
		// Request code 1, so the result screen's RESULT_OK reaches onActivityResult.
		startActivityForResult(intent, 1);
    }
}
