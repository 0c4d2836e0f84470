/*
 * Provides a screen for creating one calendar event, with date and time buttons, title, place and
 * description fields, calendar-group and repeat spinners, up to five alarm rows and a list of
 * attached information items. onCreate chooses one of two date-time helpers from a stored
 * preference, seeds start and end from presets or from a day passed in the launching intent, and
 * fills the group spinner. When the complete button is pressed, getAllData copies the widget
 * values into fields, AccessCalendar inserts the event, and DragDropListView stores the attached
 * items under the new event id. onActivityResult adds items returned from other screens while
 * keeping jumpUriList, infoScrollNo and informationIdList in step with the rows of infoLayoutMain.
 * Event ids and a sync flag from those screens build up in one shared result intent.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.calendar.view.DateTimeCorrespond;
import jp.co.velbemex.android.elenote.calendar.view.DateTimeCorrespondDefault;
import jp.co.velbemex.android.elenote.calendar.view.DragDropListView;
import jp.co.velbemex.android.elenote.calendar.view.SetPresetTimeDialog;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.ResultValueManager;

/**
 * Serves as the click listener for the complete, cancel, add-alarm, per-row alarm delete and the
 * three history-list buttons; onClick tells them apart by object identity.
 */
public class CalendarNewPlanActivity extends Activity implements View.OnClickListener {
	private static final String TAG = CalendarNewPlanActivity.class.getSimpleName();
	private Button addAlarm;
	private Button addInformation;
	private ScrollView scroll;
	private LinearLayout infoLayoutMain;
	private LinearLayout layout;
	private LinearLayout alarmView;
	private LinearLayout alarmLayout;
	private LinearLayout infoLayout;
	/**
	 * True while the add-alarm button is shown; it is cleared when the fifth alarm row is added
	 * and set again by addAlarmButton.
	 */
	private boolean alarmFlg;
	private AccessCalendar subGoogleFunction;
	private LayoutInflater inflater;
	private View view;
	/**日付・時間ボタン*/
	private Button startDate;
	private Button startTime;
	private Button endDate;
	private Button endTime;
	/**
	 * onCreate creates only one of these two helpers, chosen by the USE_TIMEPICKER_CHOICE
	 * preference, and the other stays null, so any code that uses one must check the same
	 * preference first.
	 */
	DateTimeCorrespond dateTimePicker;
	DateTimeCorrespondDefault dateTimePickerDefault;
	/**完了・キャンセルボタンと入力欄*/
	private Button completeButton;
	private Button cancelButton;
	private EditText titleEdit;
	private CheckBox allDayCheck;
	private EditText placeEdit;
	private EditText containEdit;
	private Spinner calGroupSpinner;
	private Spinner repeatSpinner;
	private Spinner notifySpinner;
	private SharedPreferences mSettings;
	private ImageButton titleList;
	private ImageButton containList;
	private ImageButton placeList;
	private List<String> strList;
	
	private int strAllDay;
	/**
	 * Delete buttons of the alarm rows now shown, in the order they were added; position k here
	 * matches position k in viewSelectNo, and the list size always equals alarmCount.
	 */
	private List<Button> deleteAlarmButton;
	/**
	 * For each live alarm row, the child index in layout where that row was added. Deleting a row
	 * removes only its inner AddLineaer layout, so the outer child stays in layout and the stored
	 * indices of the other rows remain valid.
	 */
	private List<Integer> viewSelectNo;
	/**
	 * URIs of the attached information items, in the same order as the children of infoLayoutMain;
	 * indexOf on this list both rejects duplicate URIs and finds a row's child position.
	 */
	private List<String> jumpUriList;
	private String[] retUri;
	private String[] retTitle;
	
	private Context mContext;
	/**
	 * Runs in parallel with jumpUriList; onActivityResult appends 0 for every item it adds here.
	 */
	private final List<Integer> informationIdList = new ArrayList<Integer>();
	
	/**
	 * Preference key and its two values; when the key is missing, the original picker is used.
	 */
	private final String USE_TIMEPICKER_CHOICE = "use_timepicker_choice";
	private final String USE_TIMEPICKER_ORG = "use_timepicker_original";
	private final String USE_TIMEPICKER_DEF = "use_timepicker_default";

	/**追加されたアラーム数*/
	private int alarmCount;

	/**
	 * Child index that the next alarm row will get in layout; it only increases, because deleted
	 * rows keep their outer child in the layout.
	 */
	private int viewCount;
	
	private int infoViewCount;
	
	private String strTitle;
	private String strStartDate;
	private String strStartTime;
	private String strStopDate;
	private String strStopTime;
	private String strPlace;
	private String strContain;
	/**
	 * Slash-separated spinner positions of the alarm rows, such as "0/3" for two rows, or an empty
	 * string when there are none.
	 */
	private String strNotify;
	private String save_place;
	
	private int calGroupNo;
	private int repeatNo;
	/**
	 * Sequence numbers 0, 1, 2 and so on, one per added information item, shared with dragDrop
	 * through setInfoNo.
	 */
	private final List<Integer> infoScrollNo = new ArrayList<Integer>();
	private int infoScrollCnt;
	/**
	 * Group numbers in the same order as the items in the group spinner's adapter, so a selected
	 * position maps to its group number.
	 */
	private List<Integer> groupNoList;
	
	/**
	 * One result Intent reused by every setResult call, so extras such as isSync build up across
	 * several returns from child screens.
	 */
	private final Intent intent = new Intent();
	private final ResultValueManager retValueManager = new ResultValueManager();
	/**
	 * Once it becomes true it stays true, because the incoming isSync extra is read only while
	 * this field is still false.
	 */
	private boolean isSync = false;

	protected void onStart() {
	    super.onStart();
	    // Reports the start of this activity to AnalyzeUtil.
	    AnalyzeUtil.reportActivityStart(this);
	}
	
	protected void onRestart() {
		super.onRestart();
	}
	
	/**
	 * Supplies the access-level column name that replaces the table-qualified name in history
	 * queries on API level 8 and above.
	 */
	private ColumnNameManager columnNameManager;

    
    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        columnNameManager = new ColumnNameManager(this);
        
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.calendar_list_main);
        mContext = this;
        
        SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(mContext);
        
        // Defaults to "google"; this value chooses the history query URI, whether a sync is
        // requested and the status label passed to insertInfoDB.
        save_place = settings.getString("save_location","google");

        alarmCount = 0;
        viewCount = 0;
        infoViewCount = 0;
        infoScrollCnt = 0;
        subGoogleFunction = new AccessCalendar(this);
        deleteAlarmButton = new ArrayList<Button>();
        viewSelectNo = new ArrayList<Integer>();
        jumpUriList = new ArrayList<String>();
        /**日付ボタンの登録*/
        startDate = (Button)findViewById(R.id.StartDayButton);
        startTime = (Button)findViewById(R.id.StartTimeButton);
        endDate = (Button)findViewById(R.id.StopDayButton);
        endTime = (Button)findViewById(R.id.StopTimeButton);
        mSettings = EleNotePackageUtil.getEleNotePreference(mContext);
        // Both branches seed the start and end buttons from setupPresetTime applied to the current
        // time; the end calendar is a clone so it can move separately from the start.
        if (mSettings.getString(
        		USE_TIMEPICKER_CHOICE, USE_TIMEPICKER_ORG).equals(USE_TIMEPICKER_ORG)) {
        	LogWriter.d(TAG, "TimePicker:use_timepicker_original");
        	dateTimePicker = new DateTimeCorrespond(
        			mContext, startDate, startTime, endDate, endTime);
        	dateTimePicker.settingButton();
        	SetPresetTimeDialog.BooleanHolder isAllDay = new SetPresetTimeDialog.BooleanHolder(false);
        	Calendar startTimeCal = Calendar.getInstance();
        	Calendar endTimeCal = (Calendar) startTimeCal.clone();
        	SimpleDateFormat timeFormat = new SimpleDateFormat();
        	SetPresetTimeDialog.setupPresetTime(
        			mContext, isAllDay, startTimeCal, endTimeCal, timeFormat);
        	// This all-day value is provisional: the intent extra read below replaces it.
        	allDayFlg = isAllDay.getValue();
        	dateTimePicker.updateDialogTwoDays(startTimeCal.getTimeInMillis(),endTimeCal.getTimeInMillis());
        } else {
    		LogWriter.d(TAG, "TimePicker:use_timepicker_default");
        	dateTimePickerDefault = new DateTimeCorrespondDefault(
        			mContext, startDate, startTime, endDate, endTime);
        	dateTimePickerDefault.settingButton();
        	SetPresetTimeDialog.BooleanHolder isAllDay = new SetPresetTimeDialog.BooleanHolder(false);
        	Calendar startTimeCal = Calendar.getInstance();
        	Calendar endTimeCal = (Calendar) startTimeCal.clone();
        	SimpleDateFormat timeFormat = new SimpleDateFormat();
        	SetPresetTimeDialog.setupPresetTime(
        			mContext, isAllDay, startTimeCal, endTimeCal, timeFormat);
        	allDayFlg = isAllDay.getValue();
        	dateTimePickerDefault.updateDialogTwoDays(startTimeCal.getTimeInMillis(),endTimeCal.getTimeInMillis());
        }
        
        /**完了ボタンの登録*/
        completeButton = (Button)findViewById(R.id.CompleteButton);
        completeButton.setOnClickListener(this);
        cancelButton = (Button)findViewById(R.id.CancelButton);
        cancelButton.setOnClickListener(this);
        Button button = (Button)findViewById(R.id.DeleteButton);
        button.setVisibility(View.GONE);
        /**入力欄の登録*/
        titleEdit = (EditText)findViewById(R.id.TitleEdit);
        allDayCheck = (CheckBox)findViewById(R.id.AllDayCheck);
        placeEdit = (EditText)findViewById(R.id.PlaceEdit);
        containEdit = (EditText)findViewById(R.id.ContainEdit);
        calGroupSpinner = (Spinner)findViewById(R.id.CalendarGroupSpinner);
        repeatSpinner = (Spinner)findViewById(R.id.RepeatSpinner);
        /**リスト表示のボタン登録*/
        titleList = (ImageButton)findViewById(R.id.TitleList);
        containList = (ImageButton)findViewById(R.id.ContainList);
        placeList = (ImageButton)findViewById(R.id.PlaceList);
        titleList.setOnClickListener(this);
        containList.setOnClickListener(this);
        placeList.setOnClickListener(this);
        /**選択した日付の値を取得*/

		Intent intent = getIntent();
		if (intent != null) {
			// The id, defaulting to 0, names the notification to cancel, so opening this screen
			// from a notification removes that notification.
			int id = intent.getIntExtra("id", 0);
			select_day = intent.getLongExtra("select_day", 0);
			select_View_id = intent.getIntExtra("select_calendar", 0);
			allDayFlg = intent.getBooleanExtra("allDay_flg", false);
			normalTimeFlg = intent.getBooleanExtra("normalTime_flg", false);
			
			NotificationManager mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mManager.cancel(id);		// 通知を削除
		}
    		
		// A value of 0 means no day was passed in.
		if (select_day != 0) {

			// 選択日時をUTC基準で解釈し直す
			Calendar castCal = Calendar.getInstance();
			// Changing the calendar's zone does not change the millisecond value that
			// setTimeInMillis stores, so the net effect of these steps is select_day minus the raw
			// offset. For example, a value for 00:00 UTC in a UTC+9 zone loses 32,400,000 ms and
			// becomes 15:00 UTC, which is 00:00 local.
			if (TimeZone.getDefault().getRawOffset() != 0) {
				castCal.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			
			castCal.setTimeInMillis(select_day - TimeZone.getDefault().getRawOffset());
			select_day = castCal.getTimeInMillis();
			
			// ｻﾏｰﾀｲﾑに対応
			castCal.setTimeZone(TimeZone.getDefault());
			select_day -= castCal.get(Calendar.DST_OFFSET);
			
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm");
			Date date = new Date();
			date.setTime(select_day);
			LogWriter.d(TAG, "select-day------->" + format.format(date));
		}
	    
        // Repeats the preference test because only the helper created above exists.
        if (mSettings.getString(
        		USE_TIMEPICKER_CHOICE, USE_TIMEPICKER_ORG).equals(USE_TIMEPICKER_ORG)) {
        	if (select_day != 0) {
        		// With normalTimeFlg set, the end is the start plus 3,600,000 ms, so a start of
        		// 10:00 gives an end of 11:00.
        		if (normalTimeFlg) {
    				long normalTime = select_day + 3600000;
    				dateTimePicker.updateDialogTwoDays(select_day, normalTime);
        		} else {
		        	SetPresetTimeDialog.BooleanHolder isAllDay = new SetPresetTimeDialog.BooleanHolder(false);
		        	Calendar startTimeCal = Calendar.getInstance();
		        	startTimeCal.setTimeInMillis(select_day);
		        	Calendar endTimeCal = (Calendar) startTimeCal.clone();
		        	SimpleDateFormat timeFormat = new SimpleDateFormat();
		        	SetPresetTimeDialog.setupPresetTime(
		        			mContext, isAllDay, startTimeCal, endTimeCal, timeFormat);
		        	// An all-day flag from the intent wins; only when it is false is the preset's
		        	// value used.
		        	allDayFlg = (allDayFlg == true) ? allDayFlg : isAllDay.getValue();
		        	dateTimePicker.updateDialogTwoDays(startTimeCal.getTimeInMillis(),endTimeCal.getTimeInMillis());
        		}
        	}
        } else {
        	if (select_day != 0) {
        		if (normalTimeFlg) {
    				long normalTime = select_day + 3600000;
    				dateTimePickerDefault.updateDialogTwoDays(select_day, normalTime);
        		} else {
	        		SetPresetTimeDialog.BooleanHolder isAllDay = new SetPresetTimeDialog.BooleanHolder(false);
	        		Calendar startTimeCal = Calendar.getInstance();
		        	startTimeCal.setTimeInMillis(select_day);
		        	Calendar endTimeCal = (Calendar) startTimeCal.clone();
		        	SimpleDateFormat timeFormat = new SimpleDateFormat();
		        	SetPresetTimeDialog.setupPresetTime(
		        			mContext, isAllDay, startTimeCal, endTimeCal, timeFormat);
		        	allDayFlg = (allDayFlg == true) ? allDayFlg : isAllDay.getValue();
	        		dateTimePickerDefault.updateDialogTwoDays(startTimeCal.getTimeInMillis(),endTimeCal.getTimeInMillis());
	        	}
        	}
        }
        /**カレンダーグループの登録*/
        List<String> dispName = new ArrayList<String>();
        groupNoList = new ArrayList<Integer>();
        ContentResolver cr = getContentResolver();
        dispName = subGoogleFunction.getCalendarGroup(cr, select_View_id);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
        		android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        /***グループ番号と、名前を分けて、リストと番号のリストを持つ。*/
        for (int i = 1; i < dispName.size(); i+= 2) {
        	adapter.add(dispName.get(i));
        	groupNoList.add(Integer.parseInt(dispName.get(i-1)));
        }
	    calGroupSpinner.setAdapter(adapter);
	    // Two or fewer entries means at most one group, so there is nothing to choose and the
	    // spinner is disabled.
	    if (dispName.size() <= 2) {
	    	calGroupSpinner.setEnabled(false);
	    } else {
	    	calGroupSpinner.setEnabled(true);
	    }
	    /**アラームなどの登録*/
	    layout = (LinearLayout)findViewById(R.id.AddAlarmList);
	    infoLayoutMain = (LinearLayout)findViewById(R.id.AddInfoList);
	    dragDrop = new DragDropListView(this);
	    dragDrop.setSave_place(save_place);
	    scroll = (ScrollView)findViewById(R.id.ScrollView01);
	    // The same DragDropListView object handles touch on the scroll view and, later, clicks and
	    // long clicks on each information row.
	    scroll.setOnTouchListener(dragDrop);
	    dragDrop.setScroll(scroll);
        dragDrop.setIntentAction(EleNotePackageUtil.getContentGetIntentAction(mContext));
	    inflater = LayoutInflater.from(this);
	    addAlarm = (Button)findViewById(R.id.AddAlarmImageButton);
	    addAlarm.setOnClickListener(this);
	    // The add-alarm button starts out visible.
	    alarmFlg = true;

	    addInformation = (Button)findViewById(R.id.AddInformationButton);
	    dragDrop.setInfoAddButton(addInformation);
	    
	    // Hides both time buttons when the event starts out as all-day; the listener below keeps
	    // them in step with the checkbox after that.
	    if (allDayFlg) {
	    	allDayCheck.setChecked(true);
        	startTime.setVisibility(View.GONE);
        	endTime.setVisibility(View.GONE);
	    }
	    allDayCheck.setOnCheckedChangeListener(
	    		new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    	if (allDayCheck.isChecked()) {
                        	startTime.setVisibility(View.GONE);
                        	endTime.setVisibility(View.GONE);
                    	} else {
                        	startTime.setVisibility(View.VISIBLE);
                        	endTime.setVisibility(View.VISIBLE);
                    	}
                    }
	    		});

	    // Hands dragDrop the shared list objects; onActivityResult changes these same lists and
	    // then passes them again.
	    dragDrop.setInfoLayoutMain(infoLayoutMain);
	    dragDrop.setInfoNo(infoScrollNo);
	    dragDrop.setJumpUriList(jumpUriList);
	    dragDrop.setInformationIdList(informationIdList);
    }
    
    public void onPause () {
    	super.onPause();
    }
    

    private int select_View_id;
    private long select_day;
    private boolean allDayFlg = false;
    private boolean normalTimeFlg = false;
    private DragDropListView dragDrop;
    
    
    /**時間の文字列をそのまま返す。*/
    public final String getStartLongDay(String time) {
    	String retTime = "";
    	if (retTime.equals("")) {
    		retTime = time;
    		LogWriter.d(TAG, "timeHM.equals() : timeHM = " + retTime);
    	}
    	return retTime;
    }
    
    /**入力欄とボタンの文字列を取得する*/
    public void getAllData() {
    	strTitle = titleEdit.getText().toString();
    	strStartDate = startDate.getText().toString();
    	strStartTime = startTime.getText().toString();
    	strStopDate = endDate.getText().toString();
    	strStopTime = endTime.getText().toString();
    	// Removes as many trailing characters as "(曜)" has, three, so the date text must end in a
    	// weekday mark of that length; text shorter than three characters makes substring throw.
    	strStartDate = strStartDate.substring(0, strStartDate.length() - "(曜)".length());
    	strStopDate = strStopDate.substring(0, strStopDate.length() - "(曜)".length());
    	strStartTime = getStartLongDay(strStartTime);
    	strStopTime = getStartLongDay(strStopTime);
    	if (allDayCheck.isChecked()) {
    		strAllDay = 1;
    	} else {
    		strAllDay = 0;
    	}
    	strPlace = placeEdit.getText().toString();
    	strContain = containEdit.getText().toString();
    	// Converts the selected spinner position to a group number through the parallel
    	// groupNoList.
    	calGroupNo = groupNoList.get(calGroupSpinner.getSelectedItemPosition());
    	repeatNo = repeatSpinner.getSelectedItemPosition();
    	String str = "";
    	// Reads each live row's spinner through its stored child index. For rows at positions 0
    	// and 3, str becomes "0/3/" and the trailing slash is then cut, giving "0/3".
    	for (int i = 0; i < viewSelectNo.size(); i++) {
    		alarmView = (LinearLayout)layout.getChildAt(viewSelectNo.get(i));
    		alarmLayout = (LinearLayout)alarmView.findViewById(R.id.AddLineaer);
    		notifySpinner = (Spinner)alarmLayout.findViewById(R.id.NotifySpinner);
    		str += notifySpinner.getSelectedItemPosition() + "/";
    	}
    	if (str.length() != 0) {
    		str = str.substring(0, str.length() - 1);
    	}
    	strNotify = str;
    }
    
	/**ボタンが押された時の動作*/
	@Override
	public void onClick(View v) {
		if (v == completeButton) {
			ContentResolver cr;
			cr = getContentResolver();
			getAllData();
			// isBrank returns true for a non-blank title, so the event is saved only when it has a
			// title.
			if (isBrank(strTitle)) {
				subGoogleFunction.clearData();
				// Copies the gathered values into subGoogleFunction and then inserts;
				// insertEventData returns the new event id as a string, which is later parsed with
				// Integer.parseInt.
				subGoogleFunction.setCalGroupNo(calGroupNo);
				subGoogleFunction.setStrTitle(strTitle);
				subGoogleFunction.setStartDay(strStartDate);
				subGoogleFunction.setEndDay(strStopDate);
				subGoogleFunction.setStartTime(strStartTime);
				subGoogleFunction.setEndTime(strStopTime);
				subGoogleFunction.setAllDay(strAllDay);
				subGoogleFunction.setPlace(strPlace);
				subGoogleFunction.setContain(strContain);
				subGoogleFunction.setRepeat(repeatNo);
				subGoogleFunction.setNotify(strNotify);
				// The alarm flag is 1 whenever at least one alarm row produced a notify entry.
				if (strNotify.equals("") || strNotify == null) {
					subGoogleFunction.setAlarm(0);
				} else {
					subGoogleFunction.setAlarm(1);
				}
				
				String insertID = subGoogleFunction.insertEventData(cr,0);
				
				//ウィジェット更新
				Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
				startService(intentWidgetService); 
				
	            // 同期
	            if (save_place.equals("google") && repeatNo != 0) {
                
					String urString;
		    		//OSCheck
			    	int ver=Integer.parseInt( Build.VERSION.SDK );
			    	
			    	
			    	if (ver < 8) {
			    		urString = "content://calendar/events/";
			    	} else {
			    		urString = "content://com.android.calendar/events/";
			    	}
					Uri calUri = Uri.parse(urString);
		            
		            Bundle extras = new Bundle();
		            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false);
		            extras.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
	                mContext.getContentResolver().startSync(calUri, extras);
	                
	            }
	            /**情報をデータベースに登録*/
	            String strStatus;
	            if (save_place.equals("google")) {
	            	strStatus = "CalendarGoogle";
	            } else {
	            	strStatus = "Calendar";
	            }
	            // Stores the attached information items under the new event id, labelled by save
	            // location.
	            dragDrop.insertInfoDB(Integer.parseInt(insertID), strStatus, false);
	            
				Toast.makeText(mContext, R.string.CompleteMessage, Toast.LENGTH_SHORT).show();
				clearInputData();
				titleEdit.requestFocus();
				
				// Reports one "insert" record with the new id through the shared result intent and
				// then closes the screen.
				String[] arrayMethod = {"insert"};
				String[] arrayEventID = {insertID};
				boolean[] arrayIsTodo = {false};
				retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
				retValueManager.setResultIntent(intent);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else {
				Toast.makeText(mContext, R.string.ChangeTitleError, Toast.LENGTH_SHORT).show();
			}
		} else if (v == cancelButton) {
			finish();
		} else if (v == addAlarm) {
			// Allows at most five alarm rows; adding the fifth hides the add button until a row is
			// deleted.
			if (alarmCount < 5) {
				view = inflater.inflate(R.layout.calendar_list_alarm, null);
				deleteAlarmButton.add((Button)view.findViewById(R.id.AlarmImageButton));
				// Before alarmCount is incremented it equals the index of the button just
				// appended, so this wires the new row's delete button.
				deleteAlarmButton.get(alarmCount).setOnClickListener(this);
				layout.addView(view);
				alarmCount++;
				viewSelectNo.add(viewCount);
				viewCount++;
				if (alarmCount == 5) {
					addAlarm.setVisibility(View.GONE);
					alarmFlg = false;
				}
			}
			addAlarm.setFocusable(true);
			addAlarm.requestFocus();
		} else if (deleteAlarmButton.size() > 0
				&& v == deleteAlarmButton.get(0)) {
			alarmView = (LinearLayout)layout.getChildAt(viewSelectNo.get(0));
			alarmLayout = (LinearLayout)alarmView.findViewById(R.id.AddLineaer);
			alarmView.removeView(alarmLayout);
			alarmView.invalidate();
			deleteAlarmButton.remove(0);
			alarmCount--;
			viewSelectNo.remove(0);
			addAlarmButton();
		} else if (deleteAlarmButton.size() > 1
				&& v == deleteAlarmButton.get(1)) {
			alarmView = (LinearLayout)layout.getChildAt(viewSelectNo.get(1));
			alarmLayout = (LinearLayout)alarmView.findViewById(R.id.AddLineaer);
			alarmView.removeView(alarmLayout);
			alarmView.invalidate();
			deleteAlarmButton.remove(1);
			alarmCount--;
			viewSelectNo.remove(1);
			addAlarmButton();
		} else if (deleteAlarmButton.size() > 2
				&& v == deleteAlarmButton.get(2)) {
			alarmView = (LinearLayout)layout.getChildAt(viewSelectNo.get(2));
			alarmLayout = (LinearLayout)alarmView.findViewById(R.id.AddLineaer);
			alarmView.removeView(alarmLayout);
			alarmView.invalidate();
			deleteAlarmButton.remove(2);
			alarmCount--;
			viewSelectNo.remove(2);
			addAlarmButton();
		} else if (deleteAlarmButton.size() > 3
				&& v == deleteAlarmButton.get(3)) {
			alarmView = (LinearLayout)layout.getChildAt(viewSelectNo.get(3));
			alarmLayout = (LinearLayout)alarmView.findViewById(R.id.AddLineaer);
			alarmView.removeView(alarmLayout);
			alarmView.invalidate();
			deleteAlarmButton.remove(3);
			alarmCount--;
			viewSelectNo.remove(3);
			addAlarmButton();
		} else if (deleteAlarmButton.size() > 4
				&& v == deleteAlarmButton.get(4)) {
			alarmView = (LinearLayout)layout.getChildAt(viewSelectNo.get(4));
			alarmLayout = (LinearLayout)alarmView.findViewById(R.id.AddLineaer);
			alarmView.removeView(alarmLayout);
			alarmView.invalidate();
			deleteAlarmButton.remove(4);
			alarmCount--;
			viewSelectNo.remove(4);
			addAlarmButton();
		}else {
			// History lists read past events from the app's own provider, or from the system
			// calendar provider for the "google" location, using the same version switch as the
			// sync code.
			Uri sendEventsUri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(mContext) + "/events");
			if (save_place.equals("google")) {
				//OSCheck
		    	int ver=Integer.parseInt( Build.VERSION.SDK );
		    	
		    	if (ver < 8) {
		    		sendEventsUri = Uri.parse("content://calendar/events");
		    	} else {
		    		sendEventsUri = Uri.parse("content://com.android.calendar/events");
		    	}
			}
			// Rebuilt on every click so each dialog shows only values for the field that was
			// tapped.
			strList = new ArrayList<String>();
			String dialogTitle = "";
			if (titleList == v) {
				ContentResolver cr = mContext.getContentResolver();
				// The default filter joins events to their calendar by calendar_id; the "google"
				// filter drops that join. On API level 8 and above, table-qualified names are then
				// rewritten to bare column names, and the access-level column comes from
				// columnNameManager.
				String where = "calendar_id = Calendars._id AND Calendars.access_level >= 600";
				String orderBy = "Events._id desc";
				if (save_place.equals("google")) {
					where = "Calendars.access_level >= 600";
					orderBy = "Calendars.access_level desc,Events._id desc";
				}
				// OSChenk
				int ver = Integer.parseInt(Build.VERSION.SDK);
				
				
				if (ver > 7) {
					if (save_place.equals("google")) {
						where = where.replaceAll("Events.calendar_id", "calendar_id");
						where = where.replaceAll("Calendars._id", "_id");
						where = where.replaceAll(
								"Calendars.access_level"
								, columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING);
						orderBy = orderBy.replaceAll("Events._id", "_id");
						orderBy = orderBy.replaceAll(
								"Calendars.access_level"
								, columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING);
					}
				}
				Cursor cursor;
				cursor = cr.query(sendEventsUri, null, where, null,
						orderBy);		
				// Collects non-null, non-empty titles in query order and skips repeats; a null
				// cursor leaves the list empty, so no dialog appears.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String mTitle;
						mTitle = cursor.getString(cursor.getColumnIndex("title"));
						if (mTitle != null)
							if (strList.indexOf(mTitle) == -1)
								if (!mTitle.equals(""))
									strList.add(mTitle);
					}
					cursor.close();
				}
				dialogTitle = mContext.getResources().getString(R.string.TitleListTitle);
			} else if (containList == v) {
				// Same query as for titles, but collecting distinct non-empty values from the
				// description column.
				ContentResolver cr = mContext.getContentResolver();
				String where = "calendar_id = Calendars._id AND Calendars.access_level >= 600";
				String orderBy = "Events._id desc";
				if (save_place.equals("google")) {
					where = "Calendars.access_level >= 600";
					orderBy = "Calendars.access_level desc,Events._id desc";
				}
				// OSChenk
				int ver = Integer.parseInt(Build.VERSION.SDK);
				
				
				if (ver > 7) {
					if (save_place.equals("google")) {
						where = where.replaceAll("Events.calendar_id", "calendar_id");
						where = where.replaceAll("Calendars._id", "_id");
						orderBy = orderBy.replaceAll("Events._id", "_id");
						orderBy = orderBy.replaceAll(
								"Calendars.access_level"
								, columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING);
						where = where.replaceAll(
								"Calendars.access_level"
								, columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING);
					}
				}
				Cursor cursor;
				cursor = cr.query(sendEventsUri, null, where, null,
						orderBy);		
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String mContain;
						mContain = cursor.getString(cursor.getColumnIndex("description"));
						if (mContain != null)
							if (strList.indexOf(mContain) == -1)
								if (!mContain.equals(""))
									strList.add(mContain);
					}
					cursor.close();
				}
				dialogTitle = mContext.getResources().getString(R.string.ContainListTitle);
			} else if (placeList == v) {
				// Same query again, collecting distinct non-empty values from the eventLocation
				// column.
				ContentResolver cr = mContext.getContentResolver();
				String where = "calendar_id = Calendars._id AND Calendars.access_level >= 600";
				String orderBy = "Events._id desc";
				if (save_place.equals("google")) {
					where = "Calendars.access_level >= 600";
					orderBy = "Calendars.access_level desc,Events._id desc";
				}
				// OSChenk
				int ver = Integer.parseInt(Build.VERSION.SDK);
				
				
				if (ver > 7) {
					if (save_place.equals("google")) {
						where = where.replaceAll("Events.calendar_id", "calendar_id");
						where = where.replaceAll("Calendars._id", "_id");
						orderBy = orderBy.replaceAll("Events._id", "_id");
						orderBy = orderBy.replaceAll(
								"Calendars.access_level"
								, columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING);
						where = where.replaceAll(
								"Calendars.access_level"
								, columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING);
					}
				}
				Cursor cursor;
				cursor = cr.query(sendEventsUri, null, where, null,
						orderBy);		
				if (cursor != null) {
					while (cursor.moveToNext()) {
						String mPlace;
						mPlace = cursor.getString(cursor.getColumnIndex("eventLocation"));
						if (mPlace != null)
							if (strList.indexOf(mPlace) == -1)
								if (!mPlace.equals(""))
									strList.add(mPlace);
					}
					cursor.close();
				}
				dialogTitle = mContext.getResources().getString(R.string.PlaceListTitle);
			}
			// The dialog appears only when at least one value was found.
			if (strList.size() > 0) {
				final String arrayList [] = new String[strList.size()];
				for (int i = 0; i < strList.size(); i++) {
					arrayList[i] = strList.get(i);
				}
				new AlertDialog.Builder(mContext)
				.setTitle(dialogTitle)
				.setItems(arrayList, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The captured v tells which list button opened the dialog, so the chosen
						// value goes into the matching field.
						if (titleList == v) {
							titleEdit.setText(arrayList[which]);
						}else if (containList == v) {
							containEdit.setText(arrayList[which]);
						} else if (placeList == v) {
							placeEdit.setText(arrayList[which]);
						}

					}})
				.show();
			}
		}
	}
	
	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode,
			final Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		LogWriter.d(TAG, "requestCode---->" + requestCode);
		LogWriter.d(TAG, "resultCode----->" + resultCode);
		
		// Request code 1 returns items chosen for attachment, and code 4 returns event changes and
		// title updates; other codes only reach the logging above.
		if(requestCode == 1){
			if(resultCode == RESULT_OK){
				// data is read without a null check here, so this path expects data on RESULT_OK.
				retUri = data.getStringArrayExtra("retUri");
				if(retUri != null){
					int retDataCnt = retUri.length;
					retTitle = data.getStringArrayExtra("retTitle");
					ContentResolver cr = mContext.getContentResolver();
					for (int i = 0; i < retDataCnt; i++) {
						// A URI that is already attached is skipped, so each URI appears at most
						// once.
						if (jumpUriList.indexOf(retUri[i]) != -1) {
							LogWriter.d(TAG, "selected");
						} else {
							LogWriter.d(TAG, "noSelect");
							// Builds one information row: the drag icon, title and button all
							// report to dragDrop, and the thumbnail is tagged with its URI.
							// retTitle is read at the same index as retUri, so both arrays must be
							// the same length.
							view = inflater.inflate(R.layout.calendar_list_item, null);
							infoLayout = (LinearLayout) view.findViewById(R.id.InfoLinear);
							LinearLayout dragLayout = (LinearLayout) infoLayout
							        .findViewById(R.id.infoDragIcon);
					        dragLayout.setOnLongClickListener(dragDrop);
							ImageView image = (ImageView) dragLayout
							        .findViewById(R.id.infoImageView);
							image.setImageBitmap(loadBitmapFromContentUri(cr,
							        Uri.parse(retUri[i])));
							image.setTag(retUri[i]);
							TextView tv = (TextView) infoLayout.findViewById(R.id.infoTextView);
							tv.setOnClickListener(dragDrop);
							tv.setOnLongClickListener(dragDrop);
							tv.setOnTouchListener(dragDrop.getMyOnTouch());
							tv.setText(retTitle[i]);
							Button imageBT = (Button) infoLayout.findViewById(R.id.infoImageButton);
							imageBT.setOnClickListener(dragDrop);
							// Adding to jumpUriList and to infoLayoutMain in the same step keeps
							// each list index equal to its child index.
							jumpUriList.add(retUri[i]);
							infoLayoutMain.addView(view);
	
							infoViewCount++;
							view.setDrawingCacheEnabled(true);
							infoScrollNo.add(infoScrollCnt);
							infoScrollCnt++;
							informationIdList.add(0);	// 追加なので「0」固定
						}
					}
					// Passes the updated lists to dragDrop again and lets it refresh the
					// add-information button.
					dragDrop.setInfoLayoutMain(infoLayoutMain);
					dragDrop.setInfoNo(infoScrollNo);
					dragDrop.setJumpUriList(jumpUriList);
					dragDrop.setInformationIdList(informationIdList);
					dragDrop.infoAddButtonVisible();
					
					// The arrays are sized from "method" and then replaced by the extras, so
					// whenever eventID is present, method must be present too.
					if (data.getStringArrayExtra("eventID") != null) {
						String[] arrayMethod = new String[data.getStringArrayExtra("method").length];
						String[] arrayEventID = new String[data.getStringArrayExtra("method").length];
						boolean[] arrayIsTodo = new boolean[data.getStringArrayExtra("method").length];
						arrayMethod = data.getStringArrayExtra("method");
						arrayEventID = data.getStringArrayExtra("eventID");
						arrayIsTodo = data.getBooleanArrayExtra("isTodo");
						
						retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
					}
					
					if (!isSync) {
						isSync = data.getBooleanExtra("isSync", false);
					}
					intent.putExtra("isSync", isSync);
					
					retValueManager.setResultIntent(intent);
					setResult(RESULT_OK, intent);
				}
			}
		} else if (requestCode == 4) {
			if (data != null) {
				if (data.getStringArrayExtra("eventID") != null) {
					String[] arrayMethod = new String[data.getStringArrayExtra("method").length];
					String[] arrayEventID = new String[data.getStringArrayExtra("method").length];
					boolean[] arrayIsTodo = new boolean[data.getStringArrayExtra("method").length];
					arrayMethod = data.getStringArrayExtra("method");
					arrayEventID = data.getStringArrayExtra("eventID");
					arrayIsTodo = data.getBooleanArrayExtra("isTodo");
					
					retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
				}
				
				if (!isSync) {
					isSync = data.getBooleanExtra("isSync", false);
				}
				intent.putExtra("isSync", isSync);
				
				retValueManager.setResultIntent(intent);
				setResult(RESULT_OK, intent);

			}
			// A returned titleArray with its parallel uriArray retitles rows that are already
			// attached.
			if (data != null && (data.getStringArrayExtra("titleArray") != null)) {
				String[] retTitleArray = data.getStringArrayExtra("titleArray");
				String[] retUriArray = data.getStringArrayExtra("uriArray");
				
				setInformationTitleOnly(retTitleArray, retUriArray);
			}
		}
		// This check and the next block run for request code 1 whenever data is present, whatever
		// the result code.
		if (requestCode == 1 && data != null) {
			String[] retChangeUri = data.getStringArrayExtra("retChangeUri");
			String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");
			if (retChangeUri != null) {
				setInformationTitleOnly(retChangeTitle, retChangeUri);
			}
		}
		/*****************************************/
		/** イベントID,メソッド                  */
		/*****************************************/
		if (requestCode == 1 && data != null) {
			if (data.getStringArrayExtra("eventID") != null) {
				String[] arrayMethod = new String[data.getStringArrayExtra("method").length];
				String[] arrayEventID = new String[data.getStringArrayExtra("method").length];
				boolean[] arrayIsTodo = new boolean[data.getStringArrayExtra("method").length];
				arrayMethod = data.getStringArrayExtra("method");
				arrayEventID = data.getStringArrayExtra("eventID");
				arrayIsTodo = data.getBooleanArrayExtra("isTodo");
				
				retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
			}
			
			if (!isSync) {
				isSync = data.getBooleanExtra("isSync", false);
			}
			intent.putExtra("isSync", isSync);
			
			retValueManager.setResultIntent(intent);
			setResult(RESULT_OK, intent);
		}
		/***************************************/
	}
	
	/**
	 * Matches each URI against jumpUriList and sets the new title on the row at the same child
	 * index; URIs not in the list are ignored. title and uri are parallel, and uri must be at
	 * least as long as title.
	 */
	public void setInformationTitleOnly(String[] title, String[] uri) {
		for (int i = 0; i < title.length; i++) {
			if (jumpUriList.indexOf(uri[i]) != -1) {
				int index = jumpUriList.indexOf(uri[i]);
				LinearLayout infoLayout = (LinearLayout)infoLayoutMain.getChildAt(index);
				infoLayout = (LinearLayout)infoLayout.findViewById(R.id.InfoLinear);
				TextView tv = (TextView) infoLayout.findViewById(R.id.infoTextView);
				tv.setOnClickListener(dragDrop);
				tv.setOnLongClickListener(dragDrop);
				tv.setText(title[i]);
				infoLayoutMain.invalidate();
			}
		}
	}
	
	public void addAlarmButton() {
		// Shows the add-alarm button again only if it was hidden, and leaves it as is otherwise.
		if (alarmFlg == false) {
			addAlarm.setVisibility(View.VISIBLE);
			alarmFlg = true;
		}
	}
	
	/**数値を2桁の文字列にする。*/
	public String castTwo(int data) {
		// Pads only one-character results: 7 gives "07", 12 stays "12", and -5 stays "-5".
		String ret = Integer.toString(data);
		if (ret.length() == 1) {
			ret = "0" + ret;
		}
		return ret;
	}
	
	/**入力された内容を全てクリアする*/
	public void clearInputData() {
		titleEdit.setText("");
		allDayCheck.setChecked(false);
		placeEdit.setText("");
		containEdit.setText("");
		calGroupSpinner.setSelection(0);
		repeatSpinner.setSelection(0);
		// The count is taken before the loop, and each pass removes position 0, so every row is
		// removed whatever the order of the lists.
		int size = viewSelectNo.size();
		if(size > 0){
		    for (int i = 0; i < size; i++) {
		        alarmView = (LinearLayout) layout.getChildAt(viewSelectNo.get(0));
		        alarmLayout = (LinearLayout) alarmView.findViewById(R.id.AddLineaer);
		        alarmView.removeView(alarmLayout);
		        alarmView.invalidate();
		        deleteAlarmButton.remove(0);
		        alarmCount--;
		        viewSelectNo.remove(0);
	        }
		    addAlarmButton();
		}
	    
	    // Clears dragDrop's items and then starts a new, empty jumpUriList with the information
	    // counters reset.
	    dragDrop.infoAllClear();
		jumpUriList = new ArrayList<String>();
	
		infoViewCount = 0;
		infoScrollCnt = 0;
	}
	
	/**現在の時間をlong型にして返す。*/
	public long getTimeNow() {
		// Returns milliseconds since local midnight. For 13:05:30 that is 13×3,600,000 + 5×60,000
		// + 30×1,000 = 47,130,000; the largest result, just under 86,400,000, still fits in the
		// int arithmetic.
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		long retTime = hour*60*60*1000;
		retTime += minute*60*1000;
		retTime += second*1000;
		return retTime;
	}

	/**
	 * Stringの null 判定を行う
	 * 
	 * @param str
	 * @return 判定結果 null 又は 要素が無い場合：false それ以外：true
	 */
	public boolean isBrank(String str) {
		// Whitespace-only text such as "  " is empty after trim, so it counts as blank and gives
		// false.
		boolean ret = false;

		if (null != str) {
			if (!str.trim().equals("")) {
				ret = true;
			}
		}

		return ret;
	}
	
	/**
	 * Returns null when the stream cannot be opened or BitmapFactory cannot decode it. The stream
	 * is closed in finally whenever it was opened, and a failure while closing is ignored.
	 */
	public static Bitmap loadBitmapFromContentUri(ContentResolver r, Uri uri) {
		Bitmap result = null;
		InputStream input = null;
		try {
			input = r.openInputStream(uri);
			result = BitmapFactory.decodeStream(input);
		} catch (FileNotFoundException ex) {
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ex) {
				}
			}
		}
		return result;
	}
}
