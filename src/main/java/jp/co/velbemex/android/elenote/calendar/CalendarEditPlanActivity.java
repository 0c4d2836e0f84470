/*
 * Edits one existing calendar event, stored either in the app's own calendar provider or in the
 * system calendar provider, depending on the "save_location" preference. onCreate loads the event
 * through PrepareEventData, fills the form, builds the calendar, repeat and alarm rows, and
 * attaches linked information rows managed by DragDropListView. The Complete and Delete buttons
 * then pick one path: edit or delete this instance only, the whole series, or the series from this
 * instance on. Every path writes through a ContentResolver or AccessCalendar, asks for a Google
 * sync when needed and refreshes the widget. It then puts method/eventID/isTodo arrays into the
 * single result intent held in the intent field before finishing.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.calendar.database.InformationDAO;
import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;
import jp.co.velbemex.android.elenote.calendar.database.PrepareEventData;
import jp.co.velbemex.android.elenote.calendar.view.DateTimeCorrespond;
import jp.co.velbemex.android.elenote.calendar.view.DateTimeCorrespondDefault;
import jp.co.velbemex.android.elenote.calendar.view.DragDropListView;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.PlanBarSet;
import jp.co.velbemex.android.elenote.util.ResultValueManager;

/**
 *
 * カレンダーの予定編集Activity
 */
public class CalendarEditPlanActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	/**
	 * Log tag passed to every LogWriter.d call in this activity.
	 */
	private static final String TAG = CalendarEditPlanActivity.class.getSimpleName();
	/**
	 * Reminders table of the app's own provider; the local-storage alarm cancel and rebroadcast
	 * code queries it directly instead of going through sendRemindersUri.
	 */
	private static final Uri TABLE_REMINDERS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/reminders");

	//Uriの宣言
	private static Uri TABLE_EVENTS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/events");
	/**
	 * Rows here tie an event id to this app's plan viewer class; thisEditExecute inserts one per
	 * new exception event and deleteInformation removes them by event_id and save_place.
	 */
	private static final Uri TABLE_ORIGINALEVENTS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/originalevents");
	private static final Uri TABLE_CALENDARS = Uri.parse("content://jp.co.velbemex.android.elenote.calendar/calendars");

	/**
	 * Event being edited, parsed from the "select_id" extra; it stays 0 when the intent has no
	 * extras and is used in every where clause and result array below.
	 */
	private int event_id = 0;
	/**
	 * Start millis of the tapped instance; when editing, onCreate shifts it by the zone offsets
	 * before PrepareEventData sees it.
	 */
	private long select_start_day = 0;
	/**
	 * Calendar group filter from the "select_calendar" extra; 0 makes the group spinner list all
	 * groups.
	 */
	private int select_View_id = 0;
	/**
	 * Group id currently chosen; set from PrepareEventData and then overwritten from groupNoList
	 * by the spinner position in onClick and getAllData.
	 */
	private int calGroup = 0;
	private String title = "";
	private String contain = "";
	private String place = "";
	/**
	 * Instance start and end in millis as computed by PrepareEventData; the this-only and
	 * from-here paths write them straight into dtstart, dtend and originalInstanceTime.
	 */
	private long millStartDay = 0;
	private long millEndDay = 0;
	private int allDay = 0;
	/**
	 * Repeat rule text; afterDeleteExecute replaces it with the rule carrying the new UNTIL, and
	 * the alarm broadcasts send whatever it holds at that moment.
	 */
	private String rrule = "";

	/**
	 * Snapshot of the event as loaded, taken in onCreate before any edit, so onClick can tell
	 * whether the stored event repeats.
	 */
	private long oldStartDay = 0;
	private long oldEndDay = 0;
	private String oldRrule = "";
	private int oldAllDay = 0;
	/**
	 * 1 makes setAlarm_view query the event's reminders and build one alarm row per reminder.
	 */
	private int hasAlarm = 0;

	/**
	 * Raw text of the four date and time buttons, refreshed by getAllData just before any write.
	 */
	private String strStartDate = "";
	private String strEndDate = "";
	private String strStartTime = "";
	private String strEndTime = "";
	/**
	 * Milliseconds in one day, 86,400,000, used to step an UNTIL or an all-day end by one day.
	 */
	private final static long oneDayMills = 24 * 60 * 60 * 1000;

	/**
	 * Preference key and values choosing the picker; any stored value other than
	 * USE_TIMEPICKER_ORG selects DateTimeCorrespondDefault.
	 */
	private final String USE_TIMEPICKER_CHOICE = "use_timepicker_choice";
	private final String USE_TIMEPICKER_ORG = "use_timepicker_original";
	private final String USE_TIMEPICKER_DEF = "use_timepicker_default";
	private SharedPreferences mSettings;

	private LayoutInflater inflater;
	private CheckBox allDayCheck;
	/**
	 * Repeat spinner position; onCreate records the position shown for the loaded rule, and
	 * onClick treats position 0 on either side as "no repeat".
	 */
	private int selectRruleNo = 0;
	private Spinner notifySpinner;
	private Button addAlarm;
	private Button alarmButton;
	/**
	 * Holds one inflated row per alarm; rows are only appended, so a row's child index stays fixed
	 * for the life of the activity.
	 */
	private LinearLayout alarmLayout;
	/**
	 * Duration string of the stored event; a non-empty value makes allEditExecute take start and
	 * end dates from oldStartDay rather than the form.
	 */
	private String duration = "";

	private Button cancelButton;
	private Button completeButton;
	private ImageButton titleList;
	private ImageButton containList;
	private ImageButton placeList;
	private Button startDateButton;
	private Button startTimeButton;
	private Button endDateButton;
	private Button endTimeButton;

	/**
	 * Only one of these two pickers is created in onCreate, chosen by the stored preference; the
	 * other stays null.
	 */
	DateTimeCorrespond dateTimePicker;
	DateTimeCorrespondDefault dateTimePickerDefault;

	private EditText titleEdit;
	private EditText containEdit;
	private EditText placeEdit;

	private Spinner calGroupSpinner;
	private String strAlarm = "";
	private Spinner repeatSpinner;
	private Button deleteButton;

	//DrapDrop関連
	private DragDropListView dragDrop;
	/**
	 * Opens the information picker; DragDropListView is told about it so it can show or hide it.
	 */
	private Button infoAddButton;

	private ScrollView scroll;
	private LinearLayout infoLayout;
	private View mainView;
	private LinearLayout infoMainLayout;
	private LinearLayout dragLayout;
	ImageView imageIcon;
	TextView tvTitle;
	Button btDelete;

	/**
	 * Loads the event row and derives the instance times; the this-edit and from-here paths also
	 * use it for duration parsing and UNTIL rewriting.
	 */
	private PrepareEventData prepare;

	/**
	 * isEditFlg decides the "retStr" result and whether the start time is zone-shifted;
	 * isReplicaFlg makes Complete save a copy instead of replacing the event.
	 */
	private boolean isEditFlg;
	private boolean isReplicaFlg;
	private Context mContext;

	//呼び出し元への返り値
	String[] arrayMethod;
	/**
	 * Result arrays kept in step: entry i of arrayMethod applies to event id arrayEventID[i]; they
	 * are pushed into retValueManager before each setResult.
	 */
	String[] arrayEventID;
	boolean[] arrayIsTodo;

	//情報
	private final List<Integer> groupNoList = new ArrayList<Integer>();
	/**
	 * Parallel lists for linked information rows: entry i describes child i of infoMainLayout,
	 * with informationIdList holding 0 for rows not yet stored.
	 */
	private final List<String> jumpUriList = new ArrayList<String>();
	private final List<Integer> infoAddNo = new ArrayList<Integer>();
	private int infoAddCnt;
	private final List<Integer> informationIdList = new ArrayList<Integer>();

	//削除対象ルール
	private final List<Integer> alarmIdList = new ArrayList<Integer>();
	private final List<Integer> alarmDeleteIdList = new ArrayList<Integer>();
	private final List<Integer> informationDeleteIdList = new ArrayList<Integer>();
	/**
	 * Alarm rows currently shown; onClick caps it at 5 and hides the add button at that count.
	 */
	private int alarmCnt = 0;

	private final List<Button> alarmDeleteBTList = new ArrayList<Button>();
	private final List<Integer> alarmCntList = new ArrayList<Integer>();
	/**
	 * Next child index for a new alarm row; it only grows, matching the append-only alarmLayout.
	 */
	private int addAlarmCnt = 0;
	/**
	 * Calendar group at load time; a different group on Complete forces the whole-series path.
	 */
	private int oldGroupNo = 0;
	/**
	 * Collects the result arrays and writes them into the result intent through setResultIntent.
	 */
	private final ResultValueManager retValueManager = new ResultValueManager();
	/**
	 * "local" selects the app's own provider; any other stored value, "google" by default, selects
	 * the system calendar provider.
	 */
	private String save_place;
	/**
	 * Once a child activity reports isSync true it stays true and is copied into the result intent
	 * on every later result.
	 */
	private boolean isSync = false;
	private AccessCalendar subGoogleFunction;

	// カラム名管理クラス
	private ColumnNameManager columnNameManager;

	// Android OSバージョン
	private int ver;

	/**
	 * Provider URIs chosen in onCreate from save_place and API level; allDeleteExecute later
	 * reassigns sendEventsUri to the item URI.
	 */
	private Uri sendEventsUri;
	private Uri sendRemindersUri;
	private Uri sendCalendarsUri;

	/**
	 * The one result intent reused for every setResult, so extras such as "retStr" and "isSync"
	 * build up across calls.
	 */
	private Intent intent;

	/**
	 * アナリティクス処理開始
	 * <p>NOTE:アナリティクスを開始します。</p>
	 *
	 */
	protected void onStart() {
		// Reports the start of this activity to AnalyzeUtil after the framework start.
		super.onStart();
		AnalyzeUtil.reportActivityStart(this);
	}

	/**
	 * アナリティクス処理再開
	 * <p>NOTE:アナリティクスを再開します。</p>
	 *
	 */
    protected void onRestart(){
    	super.onRestart();
    }

	/**
	 *
	 * 生成時
	 * <p>NOTE:Activityの生成時に呼び出されます。</p>
	 * @param savedInstanceState 保持情報
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView below, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mContext = this;

		columnNameManager = new ColumnNameManager(mContext);
		setContentView(R.layout.calendar_list_main);
		prepare = new PrepareEventData(mContext);
		subGoogleFunction = new AccessCalendar(this);

		// "google" is the default, so a fresh install writes to the system calendar provider.
		this.save_place = EleNotePackageUtil.getEleNotePreference(mContext).getString("save_location", "google");

		// 実行している Android OS のバージョンを取得
		this.ver = Integer.parseInt(Build.VERSION.SDK);

		// 保存先の判定
		if (this.save_place.equals("local")) {
			// Local storage uses the app's own provider tables declared above.
			sendEventsUri = TABLE_EVENTS;
			sendRemindersUri = TABLE_REMINDERS;
			sendCalendarsUri = TABLE_CALENDARS;
		} else {
			// Google カレンダーの ContentProvider を指定
			// バージョン 2.2 未満かどうかで URI を変更
			if (this.ver < 8) {
				// Below API 8 the system calendar provider uses the "calendar" authority; from API
				// 8 on it uses "com.android.calendar".
				sendEventsUri = Uri.parse("content://calendar/events");
				sendRemindersUri = Uri.parse("content://calendar/reminders");
				sendCalendarsUri = Uri.parse("content://calendar/calendars");
			} else {
				sendEventsUri = Uri.parse("content://com.android.calendar/events");
				sendRemindersUri = Uri.parse("content://com.android.calendar/reminders");
				sendCalendarsUri = Uri.parse("content://com.android.calendar/calendars");
			}
		}

		inflater = LayoutInflater.from(this);

		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null) {
			// select_id comes as a string and is parsed here; a non-numeric value throws
			// NumberFormatException and the activity fails to open.
			this.event_id = Integer.parseInt(bundle.getString("select_id"));
			this.select_start_day = bundle.getLong("select_day_start");
			this.select_View_id = bundle.getInt("select_calendar");
			this.isEditFlg = getIntent().getBooleanExtra("isEdit", false);
			this.isReplicaFlg = getIntent().getBooleanExtra("isReplica", false);
		}

		/**********時差補正******************/
		if(this.isEditFlg){
			// Shifts the tapped start back by the raw zone offset and, outside UTC-aligned zones,
			// by the DST offset. At UTC+9 with no DST, 1,000,000,000,000 becomes 1,000,000,000,000
			// - 32,400,000 = 999,967,600,000.
			if(this.select_start_day != 0L){
				Calendar wCal = Calendar.getInstance();
				wCal.setTimeZone(TimeZone.getTimeZone("UTC"));
				wCal.setTimeInMillis(this.select_start_day - TimeZone.getDefault().getRawOffset());
				this.select_start_day = wCal.getTimeInMillis();
				wCal.setTimeZone(TimeZone.getDefault());
				if(TimeZone.getDefault().getRawOffset() != 0){
					this.select_start_day = this.select_start_day - wCal.get(Calendar.DST_OFFSET);
				}
	        	SimpleDateFormat wSdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	        	Date wDate = new Date();
	        	wDate.setTime(this.select_start_day);
	        	// Debug log of the shifted start, shown as local date and time.
	        	LogWriter.d(TAG, "select-day------->" + wSdf.format(wDate));
			}
		}

		//準備
		prepare.setEvent_id(event_id);
		prepare.setSelect_day(select_start_day);
		// execute must run after both setters, because every getter below reads the values it
		// computed.
		prepare.execute();

		this.title = prepare.getTitle();
		this.place = prepare.getPlace();
		this.contain = prepare.getContain();
		this.allDay = prepare.getAllDay();
		this.rrule = prepare.getRrule();
		this.duration = prepare.getDuration();
		this.calGroup = prepare.getCalGroup();
		// Kept so onClick can detect a change of calendar group.
		this.oldGroupNo = this.calGroup;
		this.hasAlarm = prepare.getHasAlarm();
		this.millStartDay = prepare.getLongStartDay();
		this.millEndDay = prepare.getLongEndDay();

		this.oldStartDay = prepare.getOldStartDay();
		this.oldEndDay = prepare.getOldEndDay();

		// Snapshot for onClick and allEditExecute, taken before any UI edit can change allDay or
		// rrule.
		this.oldAllDay = this.allDay;
		this.oldRrule = this.rrule;

		/**************画面設定****************/
		this.completeButton = (Button)findViewById(R.id.CompleteButton);
		completeButton.setOnClickListener(this);
		this.cancelButton = (Button)findViewById(R.id.CancelButton);
		cancelButton.setOnClickListener(this);
		this.deleteButton = (Button)findViewById(R.id.DeleteButton);
		deleteButton.setOnClickListener(this);
		this.titleEdit = (EditText)findViewById(R.id.TitleEdit);
		this.allDayCheck = (CheckBox)findViewById(R.id.AllDayCheck);
		this.placeEdit = (EditText)findViewById(R.id.PlaceEdit);
		this.containEdit = (EditText)findViewById(R.id.ContainEdit);
		this.calGroupSpinner = (Spinner)findViewById(R.id.CalendarGroupSpinner);
		this.repeatSpinner = (Spinner)findViewById(R.id.RepeatSpinner);
		this.alarmLayout = (LinearLayout)findViewById(R.id.AddAlarmList);

		this.titleList = (ImageButton)findViewById(R.id.TitleList);
		this.containList = (ImageButton)findViewById(R.id.ContainList);
		this.placeList = (ImageButton)findViewById(R.id.PlaceList);

		this.titleList.setOnClickListener(this);
		this.containList.setOnClickListener(this);
		this.placeList.setOnClickListener(this);

		//時間設定ボタン
		this.startDateButton = (Button)findViewById(R.id.StartDayButton);
		this.startTimeButton = (Button)findViewById(R.id.StartTimeButton);
		this.endDateButton = (Button)findViewById(R.id.StopDayButton);
		this.endTimeButton = (Button)findViewById(R.id.StopTimeButton);
		this.mSettings = EleNotePackageUtil.getEleNotePreference(mContext);
		// Missing preference falls back to the original picker; both pickers are given the same
		// four buttons and the loaded start and end.
		if(this.mSettings.getString(this.USE_TIMEPICKER_CHOICE, this.USE_TIMEPICKER_ORG).equals(this.USE_TIMEPICKER_ORG)){
			LogWriter.d(TAG, "TimePicker:use_timepicker_original");
			dateTimePicker = new DateTimeCorrespond(mContext, startDateButton, startTimeButton, endDateButton, endTimeButton);
			dateTimePicker.settingButton();
			dateTimePicker.updateDialogTwoDays(this.millStartDay, this.millEndDay);
		}
		else{
			LogWriter.d(TAG, "TimePicker:use_timepicker_default");
			dateTimePickerDefault = new DateTimeCorrespondDefault(mContext, startDateButton, startTimeButton, endDateButton, endTimeButton);
			dateTimePickerDefault.settingButton();
			dateTimePickerDefault.updateDialogTwoDays(this.millStartDay, this.millEndDay);
		}

		// A repeating event keeps its dates fixed here; only times and other fields can be changed
		// from the form.
		if(this.rrule != null && !this.rrule.equals("")){//繰り返し設定時、日付の変更を不可に
			startDateButton.setEnabled(false);
			endDateButton.setEnabled(false);
		}

		// DragDropListView handles touch on the scroll view, long press, reordering and deletion
		// of the information rows, so it is given the scroll view and add button.
		this.dragDrop = new DragDropListView(this);
		this.scroll = (ScrollView)findViewById(R.id.ScrollView01);
		this.scroll.setOnTouchListener(dragDrop);
		dragDrop.setScroll(this.scroll);
		this.infoMainLayout = (LinearLayout)findViewById(R.id.AddInfoList);
		this.infoAddButton = (Button)findViewById(R.id.AddInformationButton);
		dragDrop.setInfoAddButton(this.infoAddButton);

		dragDrop.setIntentAction(EleNotePackageUtil.getContentGetIntentAction(this));
		dragDrop.setEvent_id(this.event_id);
		dragDrop.setPlanViewFlg(false);

		dragDrop.setSave_place(this.save_place);

		this.titleEdit.setText(title);

		// All-day events hide the time buttons; onCheckedChanged keeps this in step afterwards.
		if(this.allDay == 1){
			allDayCheck.setChecked(true);
			startTimeButton.setVisibility(View.GONE);
			endTimeButton.setVisibility(View.GONE);
		}

		this.placeEdit.setText(place);
		this.containEdit.setText(contain);

		this.allDayCheck.setOnCheckedChangeListener(this);

		// Default result: one "update" for this event, so leaving by back press still tells the
		// caller to refresh it.
		this.arrayMethod = new String[]{"update"};
		this.arrayEventID = new String[]{Integer.toString(event_id)};
		this.arrayIsTodo = new boolean[]{false};

		this.intent = new Intent();

		// "notCancel" tells the caller an edit happened; a non-edit open returns "Cancel" until a
		// save or delete changes it.
		if(this.isEditFlg){
			this.intent.putExtra("retStr", "notCancel");
		}
		else{
			this.intent.putExtra("retStr", "Cancel");
		}

		retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
		retValueManager.setResultIntent(this.intent);
		// Setting the result now makes it valid even if the activity ends before any button is
		// pressed.
		setResult(RESULT_OK, this.intent);

		// setCalendar_view must run before any save, since saves index groupNoList by spinner
		// position.
		setCalendar_view();
		setRrule_view();
		setAlarm_view();

		this.addAlarm = (Button)findViewById(R.id.AddAlarmImageButton);
		addAlarm.setOnClickListener(this);
		// true means the add-alarm button is visible; onClick flips it when the cap of 5 is
		// reached.
		this.alarmFlg = true;

		setInformationData();
	}

	/**
	 *
	 * カレンダー選択設定(Spinner構築)
	 */
	public void setCalendar_view(){
		// Reads calendar groups as a flat list of id, name pairs through AccessCalendar, all
		// groups or only those for select_View_id.
		List<String> dispName = new ArrayList<String>();
		ContentResolver cr = getContentResolver();

    	if(this.select_View_id == 0){
    		dispName = this.subGoogleFunction.getAllCalendarGroup(cr);
    	}
    	else{
    		dispName = this.subGoogleFunction.getCalendarGroup(cr, this.select_View_id);
    	}

    	//spinner作成
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // simple_spinner_dropdown_item

		// Walks the pairs: ["3","Work","5","Home"] adds "Work" and "Home" to the spinner and 3 and
		// 5 to groupNoList, so positions line up.
		for(int i = 1; i < dispName.size(); i = i + 2){
			adapter.add(dispName.get(i));
			this.groupNoList.add(Integer.parseInt(dispName.get(i - 1)));
		}

		this.calGroupSpinner.setAdapter(adapter);

		// If the event's group is not in the list the spinner stays at position 0 and a save moves
		// the event to that group.
		int calId = this.groupNoList.indexOf(this.calGroup);
		if(calId != -1){
			try{
				this.calGroupSpinner.setSelection(calId);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		// Two entries or fewer means at most one group, so there is nothing to choose.
		if(dispName.size() <= 2){
			this.calGroupSpinner.setEnabled(false);
		}
		else{
			this.calGroupSpinner.setEnabled(true);
		}
	}

	/**
	 *
	 * 繰り返しルール設定(Spinner構築)
	 */
	public void setRrule_view(){
		// Maps the stored rule to a spinner position: 1 daily, 2 weekly, 3 monthly by day, 4
		// yearly. Anything else adds an extra "custom" item after ArrayRepeat and selects it.
		String strRrule = this.rrule;

		if(this.rrule != null && !this.rrule.equals("")){
			boolean check = false;
			// WKST=SU is dropped before matching, so "FREQ=WEEKLY;WKST=SU;BYDAY=MO" is read as
			// "FREQ=WEEKLY;BYDAY=MO", two parts containing WEEKLY, giving position 2.
			strRrule = strRrule.replaceAll(";WKST=SU", "");
			// A comma means a list such as several weekdays, which the fixed items cannot express.
			if(strRrule.indexOf(",") != -1){
				check = true;	//カスタムに飛ばす
			}
			else if(strRrule.split(";").length >= 3){
				check = true;	//カスタムに飛ばす
			}
			else if(strRrule.equals("FREQ=DAILY")){
				this.repeatSpinner.setSelection(1);
			}
			else if(strRrule.equals("FREQ=YEARLY")){
				this.repeatSpinner.setSelection(4);
			}
			else if(strRrule.indexOf("WEEKLY") != -1){
				this.repeatSpinner.setSelection(2);
			}
			else if(strRrule.indexOf("MONTHLY") != -1){
				// "FREQ=MONTHLY;BYMONTHDAY=5" maps to position 3; a monthly rule without
				// BYMONTHDAY goes to custom.
				if(strRrule.indexOf("BYMONTHDAY") != -1){
					this.repeatSpinner.setSelection(3);
				}
				else{
					check = true;	//カスタムへ
				}
			}
			else if(strRrule.indexOf("UNTIL") != -1){
				check = true;	//カスタムに飛ばす
			}
			else{
				check = true;	//カスタムに飛ばす
			}

			// The custom adapter replaces the layout's adapter with ArrayRepeat plus one extra
			// item at index arrayStr.length, which is then selected.
			if(check){
				String[] arrayStr = getResources().getStringArray(R.array.ArrayRepeat);
				ArrayAdapter<String> spinnerAdapter;
				spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
				spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // simple_spinner_dropdown_item

				int repeatSize = arrayStr.length;
				for(int i = 0; i < repeatSize; i++){
					spinnerAdapter.add(arrayStr[i]);
				}
				spinnerAdapter.add(mContext.getResources().getString(R.string.notExtendsInformation));
				this.repeatSpinner.setAdapter(spinnerAdapter);
				this.repeatSpinner.setSelection(repeatSize);
			}
		}
		// Baseline position; onClick compares the new position against it to pick the save path.
		this.selectRruleNo = this.repeatSpinner.getSelectedItemPosition();
	}

	/**
	 *
	 * アラーム設定(Spinner構築)
	 */
	public void setAlarm_view(){
		ArrayList<Integer> alarmList = new ArrayList<Integer>();
		// Without a stored alarm flag no reminder rows are built and the alarm area starts empty.
		if(this.hasAlarm == 1){

			String[] projection = { "_id", "event_id", "minutes" };
	    	ContentResolver cResolver = getContentResolver();

			// Reads the event's reminders from the provider chosen by save_place; minutes and _id
			// are parsed from strings, so non-numeric values would throw.
			Cursor c = cResolver.query(sendRemindersUri, projection, "event_id=" + this.event_id, null, null);

			if(c != null){
				while (c.moveToNext()) {
					alarmList.add(Integer.parseInt(c.getString(c.getColumnIndex("minutes"))));
					this.alarmIdList.add(Integer.parseInt(c.getString(c.getColumnIndex("_id"))));
				}
				c.close();
			}

		    for(int i = 0; i < alarmList.size(); i++){
		    	View view = inflater.inflate(R.layout.calendar_list_alarm, null);

			    Spinner alarmSpinner = (Spinner)view.findViewById(R.id.NotifySpinner);
			    // Index of the minutes in the fixed table, or -1 when they are not in it.
			    int selected = getSelectedAlarmSpinner(alarmList.get(i));
			    //選択されていなければ、カスタムへ
			    if(selected == -1){
			    	//Spinner作成
					String[] arrayStr = getResources().getStringArray(R.array.ArrayNotify);
					ArrayAdapter<String> alarmAdapter;
					alarmAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
					alarmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); // simple_spinner_dropdown_item

					int repeatSize = arrayStr.length;
					for(int j = 0; j < repeatSize; j++){
						alarmAdapter.add(arrayStr[j]);
					}
					alarmAdapter.add(mContext.getResources().getString(R.string.notExtendsInformation));
					alarmSpinner.setAdapter(alarmAdapter);
					alarmSpinner.setSelection(repeatSize);
					alarmSpinner.setTag(repeatSize + alarmList.get(i));
			    }
			    else{
			    	// For a known value the spinner keeps the layout's own list and selects that
			    	// index.
			    	alarmSpinner.setSelection(selected);
			    }

			    // Each row's delete button is registered so onClick can find its row by the
			    // button's index in alarmDeleteBTList.
			    alarmButton = (Button)view.findViewById(R.id.AlarmImageButton);
			    alarmButton.setOnClickListener(this);
			    this.alarmDeleteBTList.add(alarmButton);

			    alarmLayout.addView(view);
			    alarmCnt++;
				// The row's child index in alarmLayout; deleting a row only removes its inner
				// layout, so these indexes stay valid.
				this.alarmCntList.add(this.addAlarmCnt);
				this.addAlarmCnt++;
		    }
		}
	}

	/**
	 *
	 * 日記情報のセット
	 */
	public void setInformationData(){
		// Reads linked information rows for this event from the app's own database, ordered by
		// _orderNo, and builds one view per row.
		MainDBHelper dbHelper = new MainDBHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		InformationDAO infoDAO = new InformationDAO(db);
		String myName;
		// Rows are keyed by owner name and row id; the name is quoted here because it is
		// concatenated into the where clause.
		if(this.save_place.equals("google")){
			myName = "'CalendarGoogle'";
		}
		else{
			myName = "'Calendar'";
		}
    	String[] projection = {
    			"_id", "_myName", "_myRowId", "_targetUri", "_iconUri", "_orderNo"
    	};
    	Cursor cursor = infoDAO.query("Information", projection, "_myRowId=" + this.event_id + " AND _myName=" + myName, null, null, null,  "_orderNo");

    	if(cursor != null){
    		String 	_id;
    		String 	_targetUri;
    		String _iconUri;

    		while(cursor.moveToNext()){
    			_id = cursor.getString(cursor.getColumnIndex("_id"));
				_targetUri = cursor.getString(cursor.getColumnIndex("_targetUri"));
				_iconUri = cursor.getString(cursor.getColumnIndex("_iconUri"));

				// If the target no longer exists the row is still shown, but with the "no title"
				// string.
				InformationClipboard information = new InformationClipboard(mContext);
				String _title = information.getInformationTitle(_targetUri);
				if(information.isExistData(_targetUri) == false){
					_title = mContext.getResources().getString(R.string.informationNoTitle);
				}
				// The stored _id goes with the row so later deletes and reordering can refer to
				// it.
				addInformationData(_iconUri, _title, _targetUri, _id);
    		}

    		// After loading, DragDropListView gets the current layout and parallel lists and
    		// decides whether the add button shows.
    		this.dragDrop.setInfoLayoutMain(this.infoMainLayout);
    		this.dragDrop.setInfoNo(this.infoAddNo);
    		this.dragDrop.setJumpUriList(this.jumpUriList);
    		this.dragDrop.setInformationIdList(this.informationIdList);
    		this.dragDrop.setInformationDeleteIdList(this.informationDeleteIdList);
    		this.dragDrop.infoAddButtonVisible();

    		// The cursor and database are closed only inside the non-null branch.
    		cursor.close();
    		db.close();
    	}
	}

	/**
	 *
	 * @param iconUri
	 * @param title
	 * @param targetUri
	 * @param infoId
	 */
	public void addInformationData(String iconUri, String title, String targetUri, String infoId) {
		// Appends one information row to infoMainLayout and the matching entries to the parallel
		// lists. Callers pass infoId "0" for rows not yet stored.
		ContentResolver cr = getContentResolver();

		mainView = inflater.inflate(R.layout.calendar_list_item, null);
		this.infoLayout = (LinearLayout)mainView.findViewById(R.id.InfoLinear);	//親

		dragLayout = (LinearLayout)infoLayout.findViewById(R.id.infoDragIcon);
		dragLayout.setOnLongClickListener(dragDrop);

		imageIcon = (ImageView)dragLayout.findViewById(R.id.infoImageView);
		// A missing or unreadable icon gives a null bitmap, which leaves the image empty; the icon
		// URI is kept in the tag.
		imageIcon.setImageBitmap(loadBitmapFromContentUri(cr, Uri.parse(iconUri)));
		imageIcon.setTag(iconUri);

		tvTitle = (TextView)infoLayout.findViewById(R.id.infoTextView);
		// Title clicks and long presses go to DragDropListView, as does the delete button below.
		tvTitle.setOnClickListener(dragDrop);
		tvTitle.setOnLongClickListener(dragDrop);
		tvTitle.setOnTouchListener(dragDrop.getMyOnTouch());
		tvTitle.setText(title);

		this.btDelete = (Button)infoLayout.findViewById(R.id.infoImageButton);
		this.btDelete.setOnClickListener(dragDrop);

		// The view and the list entries are appended together, keeping child index i of
		// infoMainLayout matched to entry i of jumpUriList.
		this.infoMainLayout.addView(mainView);
		this.jumpUriList.add(targetUri);
		this.informationIdList.add(Integer.parseInt(infoId));
		this.infoAddNo.add(this.infoAddCnt);
		this.infoAddCnt++;

		// Drawing cache is turned on for the row view, which DragDropListView can use while a row
		// is dragged.
		mainView.setDrawingCacheEnabled(true);
	}

	/**
	 *
	 * ActivityからActivityへ遷移からの返り値
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 comes back from the information picker and code 4 from another child
		// screen. Code 4 is handled the same whether or not the result is OK.
		if(resultCode == RESULT_OK){
			if(requestCode == 1){//DragDrop等からのイベントを受け取った時
				// Newly chosen targets come as parallel retUri and retTitle arrays; the URI is
				// used both as icon URI and target.
				String[] retUri = data.getStringArrayExtra("retUri");

				if(retUri != null){
					int retDataCnt = retUri.length;
					String[] retTitle = data.getStringArrayExtra("retTitle");
					for(int i = 0; i < retDataCnt; i++){
						// A target already linked is skipped, so picking it twice does not add a
						// second row.
						if(this.jumpUriList.indexOf(retUri[i]) != -1){
							//選択済みのものは何もしない
							LogWriter.d(TAG, "selected");
						}
						else{
							LogWriter.d(TAG, "noSelect");
							//非選択項目のみ選択項目に追加
							addInformationData(retUri[i], retTitle[i], retUri[i], "0");
						}
					}

					// The refreshed layout and lists are handed back to DragDropListView after the
					// additions.
					this.dragDrop.infoAddButtonVisible();
					this.dragDrop.setInfoLayoutMain(this.infoMainLayout);
					this.dragDrop.setInfoNo(this.infoAddNo);
					this.dragDrop.setJumpUriList(this.jumpUriList);
		    		this.dragDrop.setInformationIdList(this.informationIdList);
		    		this.dragDrop.setInformationDeleteIdList(this.informationDeleteIdList);

					// When the child reports changed events, its method, eventID and isTodo arrays
					// replace the current result arrays.
					if(data.getStringArrayExtra("eventID") != null){
						arrayMethod = new String[data.getStringArrayExtra("method").length];	//削除キー | 追加キー
						arrayEventID = new String[data.getStringArrayExtra("method").length];	//削除ID | 追加ID
						arrayIsTodo = new boolean[data.getStringArrayExtra("method").length];

						arrayMethod = data.getStringArrayExtra("method");
						arrayEventID = data.getStringArrayExtra("eventID");
						arrayIsTodo = data.getBooleanArrayExtra("isTodo");

						retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
					}

					// Only a false isSync is overwritten, so one true result keeps it true for the
					// rest of the session.
					if(this.isSync == false){
						this.isSync = data.getBooleanExtra("isSync", false);
					}

					intent.putExtra("isSync", this.isSync);

					retValueManager.setResultIntent(intent);
					setResult(RESULT_OK, intent);
				}
				// A sync reported by the picker clears every information row and reloads them from
				// the database.
				if(data.getBooleanExtra("isSync", false) == true){
					this.dragDrop.infoAllClear();
					setInformationData();
				}
			}
			else if(requestCode == 4){
				if(data != null){
					if(data.getStringArrayExtra("method") != null){
						// setValues is called first with this event's "update" entry and then with
						// the child's arrays, so the caller hears about both.
						arrayMethod = new String[]{"update"};
						arrayEventID = new String[]{Integer.toString(event_id)};
						arrayIsTodo = new boolean[]{false};
						retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);

						String[] method = data.getStringArrayExtra("method");
						String[] eventID = data.getStringArrayExtra("eventID");
						boolean[] retIsTodo = data.getBooleanArrayExtra("isTodo");
						retValueManager.setValues(eventID, method, retIsTodo);
					}

					if(this.isSync == false){
						this.isSync = data.getBooleanExtra("isSync", false);
					}
					intent.putExtra("isSync", this.isSync);

					// Titles changed in the child screen are written into the matching rows
					// without reloading them.
					String[] retChangeUri = data.getStringArrayExtra("retChangeUri");
					String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");
					if(retChangeUri != null){
						setInformationTitleOnly(retChangeTitle, retChangeUri);
					}

					retValueManager.setResultIntent(intent);
					setResult(RESULT_OK, intent);
				}
			}
		}
		else{
			if(requestCode == 4){
				if(data != null){
					if(data.getStringArrayExtra("method") != null){
						arrayMethod = new String[]{"update"};
						arrayEventID = new String[]{Integer.toString(event_id)};
						arrayIsTodo = new boolean[]{false};
						retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);

						String[] method = data.getStringArrayExtra("method");
						String[] eventID = data.getStringArrayExtra("eventID");
						boolean[] retIsTodo = data.getBooleanArrayExtra("isTodo");
						retValueManager.setValues(eventID, method, retIsTodo);
					}

					if(this.isSync == false){
						this.isSync = data.getBooleanExtra("isSync", false);
					}
					intent.putExtra("isSync", this.isSync);

					String[] retChangeUri = data.getStringArrayExtra("retChangeUri");
					String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");
					if(retChangeUri != null){
						setInformationTitleOnly(retChangeTitle, retChangeUri);
					}

					retValueManager.setResultIntent(intent);
					setResult(RESULT_OK, intent);
				}
			}
		}
		//このActivity内でリンク先の日記情報を変更した時
		if(requestCode == 1) {
			if(data != null){
				String[] retChangeUri = data.getStringArrayExtra("retChangeUri");
				String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");

				if(retChangeUri != null){
					setInformationTitleOnly(retChangeTitle, retChangeUri);
				}
			}
		}
		// The same result-array and isSync handling as for code 4, applied to the information
		// picker.
		if(requestCode == 1) {
			if(data != null){
				if(data.getStringArrayExtra("method") != null){
					arrayMethod = new String[]{"update"};
					arrayEventID = new String[]{Integer.toString(event_id)};
					arrayIsTodo = new boolean[]{false};
					retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);

					String[] method = data.getStringArrayExtra("method");
					String[] eventID = data.getStringArrayExtra("eventID");
					boolean[] retIsTodo = data.getBooleanArrayExtra("isTodo");
					retValueManager.setValues(eventID, method, retIsTodo);
				}

				if(this.isSync == false){
					this.isSync = data.getBooleanExtra("isSync", false);
				}
				intent.putExtra("isSync", this.isSync);

				retValueManager.setResultIntent(intent);
				setResult(RESULT_OK, intent);
			}
		}
	}

	/**
	 * Finds each changed URI in jumpUriList and rewrites the title of the row at the same index in
	 * infoMainLayout; URIs not shown here are ignored. title and uri must have the same length.
	 */
	public void setInformationTitleOnly(String[] title, String[] uri) {
		int index;
		LinearLayout wInfoLayout;
		for(int i = 0; i < title.length; i++){
			if(this.jumpUriList.indexOf(uri[i]) != -1){
				index =  this.jumpUriList.indexOf(uri[i]);

				wInfoLayout = (LinearLayout)this.infoMainLayout.getChildAt(index).findViewById(R.id.InfoLinear);
				TextView tv = (TextView)wInfoLayout.findViewById(R.id.infoTextView);
				tv.setOnClickListener(dragDrop);
				tv.setOnLongClickListener(dragDrop);
				tv.setText(title[i]);
				this.infoMainLayout.invalidate();
			}
		}
	}

	/**
	 * Mirrors the add-alarm button's visibility; the add and delete handlers in onClick keep it in
	 * step.
	 */
	private boolean alarmFlg;

	/**
	 *
	 * クリック処理
	 * <p>NOTE:クリック処理時に呼び出されます。</p>
	 * @param v View情報
	 */
    public void onClick(View v) {
    	//完了ボタンイベント
    	if(v == this.completeButton){
    		// The position before this save is kept so a change from or to "no repeat" can be
    		// detected below.
    		int oldRruleNo = selectRruleNo;
    		selectRruleNo = this.repeatSpinner.getSelectedItemPosition();
    		// The spinner position indexes groupNoList, which setCalendar_view filled in the same
    		// order.
    		this.calGroup = this.groupNoList.get(this.calGroupSpinner.getSelectedItemPosition());

    		//繰り返し有りの予定の時
    		if(this.oldRrule != null && !this.oldRrule.equals("") && this.isReplicaFlg == false){
    			// A group change cannot be split by instance, so the whole series is rewritten.
    			if(this.oldGroupNo != this.calGroup){
    				allEditExecute();
    			}
    			else if(selectRruleNo == 0 || oldRruleNo == 0){	//無繰り返しに
    				allDeleteAndInsertExecute();
    			}
    			else{
	    			// Item 0 edits this instance only, item 1 the whole series, item 2 this and
	    			// later instances, in planEditArray order.
	    			CharSequence[] items = getResources().getStringArray(R.array.planEditArray);
	    			new AlertDialog.Builder(this)
	    			.setTitle(R.string.planEditTitle)
	    			.setItems(items, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int item) {
	    					switch (item) {
	    						case 0:
                      		    	thisEditExecute();
	    							break;
	    						case 1:
	    							allEditExecute();
	    							break;
	    						case 2:
	    							afterEditExecute();
	    							break;
	    					}
	    				}
	    			})
	    			.show();
    			}
    		}
    		else{
	    		allEditExecute();
    		}
    	}
    	//削除ボタンイベント
    	else if(v == this.deleteButton){
    		//繰り返しあり
    		if(this.oldRrule != null && !this.oldRrule.equals("")){
	    		CharSequence[] items = getResources().getStringArray(R.array.planDeleteArray);
	        	new AlertDialog.Builder(this)
	        	.setTitle(R.string.planDeleteTitle)
	        	.setItems(items, new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog, int item) {
	        			switch (item) {
	        				case 0:
                            	new AlertDialog.Builder(mContext)
                            	.setTitle(R.string.planDeleteTitle)
                            	.setMessage(R.string.DeleteMessage)

	                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int whichButton) {
	                        			// Deleting one instance or the later part of a series
	                        			// leaves the event in place, so the caller gets "update";
	                        			// deleting everything returns "delete".
	                        			thisDeleteExecute();
	                                	endAfterDelete("update");
	                                }
	                            })

	                            .setNegativeButton(R.string.cancel, null)
	                            .show();
	        					break;

	        				case 1:
                            	new AlertDialog.Builder(mContext)
                            	.setTitle(R.string.planDeleteTitle)
                            	.setMessage(R.string.DeleteMessage)

	                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int whichButton) {
		        					allDeleteExecute();
	        	                	endAfterDelete("delete");
	                                }
	                            })

	                            .setNegativeButton(R.string.cancel, null)
	                            .show();
	        					break;

	        				case 2:
                            	new AlertDialog.Builder(mContext)
                            	.setTitle(R.string.planDeleteTitle)
                            	.setMessage(R.string.DeleteMessage)

	                            .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int whichButton) {
	                    			afterDeleteExecute();
	                                	endAfterDelete("update");
	                                }
	                            })

	                            .setNegativeButton(R.string.cancel, null)
	                            .show();
	        					break;
	        			}
	        		}
	        	})
	        	.show();
    		}
    		else{
            	new AlertDialog.Builder(mContext)
            	.setTitle(R.string.planDeleteTitle)
            	.setMessage(R.string.DeleteMessage)

                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
            			allDeleteExecute();
                    	endAfterDelete("delete");
                    }
                })

                .setNegativeButton(R.string.cancel, null)
                .show();
    		}
    	}
    	//キャンセルボタンイベント
    	else if(v == this.cancelButton) {
    		// Cancel returns the intent with the "retStr" matching how the screen was opened and
    		// finishes.
    		this.arrayMethod = new String[]{"update"};
    		this.arrayEventID = new String[]{Integer.toString(event_id)};
    		this.arrayIsTodo = new boolean[]{false};

    		if(this.isEditFlg){
    			this.intent.putExtra("retStr", "notCancel");
    		}
    		else{
    			this.intent.putExtra("retStr", "Cancel");
    		}

			setResult(RESULT_OK, intent);
    		finish();
    	}
    	//アラーム追加ボタン
    	else if(v == this.addAlarm){
    		// At most 5 alarm rows; a new row has reminder id 0 so saving knows it is not stored
    		// yet.
    		if(this.alarmCnt < 5){
    			View view = inflater.inflate(R.layout.calendar_list_alarm, null);
    		    alarmButton = (Button)view.findViewById(R.id.AlarmImageButton);
    		    alarmButton.setOnClickListener(this);
    		    this.alarmDeleteBTList.add(alarmButton);
    		    this.alarmIdList.add(0);
    		    alarmLayout.addView(view);
    		    this.alarmCnt++;
				this.alarmCntList.add(this.addAlarmCnt);
				this.addAlarmCnt++;

				// At the fifth row the add button hides and alarmFlg drops to false.
				if(alarmCnt == 5){
    		    	this.addAlarm.setVisibility(View.GONE);
    		    	this.alarmFlg = false;
    			}
    		}

    		// Moves focus to the add button after the click.
    		addAlarm.setFocusable(true);
    		addAlarm.requestFocus();
    	}
    	else if(this.alarmDeleteBTList.indexOf(v) != -1){ //アラーム削除ボタン群
    	    	// The button's index selects matching entries in the three parallel lists; the
    	    	// row's inner layout is detached but the row view stays in alarmLayout, so other
    	    	// rows keep their child indexes.
    	    	int index = this.alarmDeleteBTList.indexOf(v);
    	    	LinearLayout alarmView = (LinearLayout)alarmLayout.getChildAt(this.alarmCntList.get(index));
    	    	LinearLayout deleteLayout = (LinearLayout)alarmView.findViewById(R.id.AddLineaer);
    	    	alarmView.removeView(deleteLayout);
    	    	alarmView.invalidate();
			    //最初から登録されていたアラーム処理のみ削除
			    int alarm_id = this.alarmIdList.remove(index);
			    this.alarmDeleteIdList.add(alarm_id);	//削除アラーム

			    this.alarmDeleteBTList.remove(index);
			    this.alarmCnt--;
			    this.alarmCntList.remove(index);

			    // Freeing a slot under the cap shows the add button again.
			    if(this.alarmFlg == false){
			    	this.addAlarm.setVisibility(View.VISIBLE);
	    		    this.alarmFlg = true;
			    }
    	}
    	else{
    		// Any other view is one of the three list buttons; they offer values already used in
    		// other events, read from the provider in use.
    		Uri sendEventsUri = Uri.parse("content://" + EleNotePackageUtil.getEleNoteCalendarProvider(mContext) + "/events");

    		if(this.save_place.equals("google")){
    			if(Integer.parseInt(Build.VERSION.SDK) < 8){
    				sendEventsUri = Uri.parse("content://calendar/events");
    			}
    			else{
    				sendEventsUri = Uri.parse("content://com.android.calendar/events");
    			}
    		}

     		List<String> strList = new ArrayList<String>();
     		String dialogTitle = "";
     		String mTitle;
     		String mContain;
     		String mPlace;
     		if(this.titleList == v){
     			 ContentResolver cr = mContext.getContentResolver();
     			 // Default filter for the app's provider, which joins events to calendars. Google
     			 // storage drops the join term and sorts by access level first.
     			 String where = "calendar_id = Calendars._id AND Calendars.access_level >= 600";
     			 String orderBy = "Events._id desc";

     			if(this.save_place.equals("google")){
     				where = "Calendars.access_level >= 600";
     				orderBy = "Calendars.access_level desc,Events._id desc";
     			}

     			// From API 8 the system provider takes unqualified column names, so table prefixes
     			// are stripped and the access-level column name comes from ColumnNameManager.
     			if (Integer.parseInt(Build.VERSION.SDK) > 7 && this.save_place.equals("google")) {
     				where = where.replaceAll("Events.calendar_id", "calendar_id");
     				where = where.replaceAll("Calendars._id", "_id");
     				where = where.replaceAll("Calendars.access_level",
     						columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING);
     				orderBy = orderBy.replaceAll("Events._id", "_id");
     				orderBy = orderBy.replaceAll("Calendars.access_level",
     						columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING);
     			}

     			Cursor cursor = cr.query(sendEventsUri, null, where, null, orderBy);
     			if(cursor != null){
     				while (cursor.moveToNext()) {
     					mTitle = cursor.getString(cursor.getColumnIndex("title"));
     					// Keeps each distinct non-empty title once, in query order, so the newest
     					// events come first.
     					if(mTitle != null && strList.indexOf(mTitle) == -1 && !mTitle.equals("")){
     						strList.add(mTitle);
     					}
     	    		}
     				cursor.close();
     			}
     			dialogTitle = mContext.getResources().getString(R.string.TitleListTitle);
     		}
     		else if(this.containList == v){
    			 ContentResolver cr = mContext.getContentResolver();
    			 String where = "calendar_id = Calendars._id AND Calendars.access_level >= 600";
    			 String orderBy = "Events._id desc";

     			if(this.save_place.equals("google")){
     				where = "Calendars.access_level >= 600";
     				orderBy = "Calendars.access_level desc,Events._id desc";
     			}

     			if (Integer.parseInt(Build.VERSION.SDK) > 7 && this.save_place.equals("google")) {
     				where = where.replaceAll("Events.calendar_id", "calendar_id");
     				where = where.replaceAll("Calendars._id", "_id");
     				where = where.replaceAll("Calendars.access_level",
     						columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING);
     				orderBy = orderBy.replaceAll("Events._id", "_id");
     				orderBy = orderBy.replaceAll("Calendars.access_level",
     						columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING);
     			}

     			Cursor cursor = cr.query(sendEventsUri, null, where, null, orderBy);
     			if(cursor != null){
     				while (cursor.moveToNext()) {
     					// Same collection for descriptions.
     					mContain = cursor.getString(cursor.getColumnIndex("description"));
     					if(mContain != null && strList.indexOf(mContain) == -1 && !mContain.equals("")){
     						strList.add(mContain);
     					}
     	    		}
     				cursor.close();
     			}
     			dialogTitle = mContext.getResources().getString(R.string.ContainListTitle);
     		}
     		else if(this.placeList == v){
     			 ContentResolver cr = mContext.getContentResolver();
     			 String where = "calendar_id = Calendars._id AND Calendars.access_level >= 600";
     			 String orderBy = "Events._id desc";

     			if(this.save_place.equals("google")){
     				where = "Calendars.access_level >= 600";
     				orderBy = "Calendars.access_level desc,Events._id desc";
     			}

     			if (Integer.parseInt(Build.VERSION.SDK) > 7 && this.save_place.equals("google")) {
     				where = where.replaceAll("Events.calendar_id", "calendar_id");
     				where = where.replaceAll("Calendars._id", "_id");
     				where = where.replaceAll("Calendars.access_level",
     						columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING);
     				orderBy = orderBy.replaceAll("Events._id", "_id");
     				orderBy = orderBy.replaceAll("Calendars.access_level",
     						columnNameManager.getGroupTable().COLUMN_NAME_ACCESS_LEVEL_STRING);
     			}

     			Cursor cursor = cr.query(sendEventsUri, null, where, null, orderBy);
     			if(cursor != null){
     				while (cursor.moveToNext()) {
     					// Same collection for locations.
     					mPlace = cursor.getString(cursor.getColumnIndex("eventLocation"));
     					if(mPlace != null && strList.indexOf(mPlace) == -1 && !mPlace.equals("")){
     						strList.add(mPlace);
     					}
     	    		}
     				cursor.close();
     			}
     			dialogTitle = mContext.getResources().getString(R.string.PlaceListTitle);
     		}

    		// With no earlier values nothing is shown; otherwise a list dialog copies the chosen
    		// value into the matching field.
    		if(strList.size() > 0){
		        final String[] arrayList = new String[strList.size()];
		        for(int i = 0; i < strList.size(); i++){
		        	arrayList[i] = strList.get(i);
		        }

		        new AlertDialog.Builder(mContext)
		            .setTitle(dialogTitle)
		            .setItems(arrayList, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	//選択された要素をとる
		                	if(titleList == v){
			                	titleEdit.setText(arrayList[which]);
		                	}
		                	else if(containList == v){
		                		containEdit.setText(arrayList[which]);
		                	}
		                	else if(placeList == v){
		                		placeEdit.setText(arrayList[which]);
		                	}
		                }
		            })
		            .show();
    		}
    	}
    }

	/**
	 *
	 * 繰り返し、この予定のみ変更時の削除処理
	 */
    public final void thisDeleteExecute(){
    	// Marks one instance of a repeating event by inserting a new event row for that instance.
    	// The row copies calendar and title from the original, takes this instance's times, and
    	// carries originalInstanceTime and eventStatus 2.
    	ContentResolver cr = mContext.getContentResolver();
		ContentValues values = new ContentValues();

		String where = "Events._id=" + this.event_id;
		String orderBy = "Events._id";

		// From API 8 the events table rejects the "Events." prefix, so the filter and order use
		// bare _id.
		if(this.ver > 7){
			where = where.replaceAll("Events._id=", "_id=");
			orderBy = orderBy.replaceAll("Events._id", "_id");
		}

    	String[] aProjection = {
    			"_id",
    			"calendar_id",
    			"title",
    			"eventLocation",
    			"description",
    			"dtstart",
    			"dtend",
    			"eventTimezone",
    			"duration",
    			"allDay",
    			"hasAlarm",
    			"rrule",
    			"lastDate",
    			"eventStatus",
    			"_sync_id"
    	};

		long lDate;
    	String alarmStartTime;
    	String alarmTitle;
		Cursor c = cr.query(sendEventsUri, aProjection, where, null, orderBy);
		if(c != null){
    		if (c.moveToNext()) {
				values.put("calendar_id", c.getString(c.getColumnIndex("calendar_id")));
				values.put("title", c.getString(c.getColumnIndex("title")));
				// 通知用に title を保持しておく
				alarmTitle = c.getString(c.getColumnIndex("title"));
				// For a timed original the instance times are used as they are, and the alarm time
				// is the original dtstart.
				if(c.getString(c.getColumnIndex("allDay")).equals("0")){	//終日以外
					values.put("dtstart", this.millStartDay);
					alarmStartTime = c.getString(c.getColumnIndex("dtstart"));

					values.put("dtend", this.millEndDay);

					// Here allDay is the form value at load time, so only a timed original loaded
					// as all-day takes the English display-name zone; otherwise Time's default
					// zone id is used.
					if(allDay == 1){
						values.put("eventTimezone",  TimeZone.getDefault().getDisplayName(Locale.ENGLISH));
						LogWriter.d(TAG, "allDAy=1 -----eventTimezone--->" + TimeZone.getDefault().getDisplayName(Locale.ENGLISH));
					}
					else{
						Time wTime = new Time();
						LogWriter.d(TAG, "allDAy=0 -----eventTimezone--->" + wTime.timezone);
						values.put("eventTimezone", wTime.timezone);
					}
					values.put("originalInstanceTime", this.millStartDay);
					lDate = this.millEndDay;
				}
				else{
					//時差処理(起動)
					alarmStartTime = Long.toString(Long.parseLong(c.getString(c.getColumnIndex("dtstart"))) - TimeZone.getDefault().getRawOffset());
					values.put("dtstart", getMillsUTC(this.millStartDay));
					values.put("dtend", getMillsUTC(this.millEndDay));
					values.put("eventTimezone", "UTC");
					values.put("originalInstanceTime", getMillsUTC(this.millStartDay));
					lDate = getMillsUTC(this.millEndDay);
				}

				values.put("allDay", Integer.parseInt(c.getString(c.getColumnIndex("allDay"))));
				values.put("originalAllDay", Integer.parseInt(c.getString(c.getColumnIndex("allDay"))));

				values.put("eventStatus", 2);

				// ローカル保存の場合は、アラーム設定を無効にして、_sync_id と lastDate をセットする
				if (this.save_place.equals("local")) {
					String strSyncID = c.getString(c.getColumnIndex("_sync_id"));
					if (strSyncID != null && !strSyncID.equals("")) {
						values.put("_sync_id", strSyncID);
					} else {
						values.put("_sync_id", this.event_id);
					}
					values.put("hasAlarm", 0);
					values.put("lastDate", lDate);
				// Google カレンダーの場合は、_sync_id をセットする
				} else {
					values.put(columnNameManager.getEventTable().COLUMN_NAME_SYNC_ID_STRING, c.getString(c.getColumnIndex("_sync_id")));
				}

				// Google カレンダーの場合は、_sync_account_type もセットする
				Cursor gCursor = cr.query(sendEventsUri, null, null, null, null);
				if (gCursor != null) {
					if (gCursor.getColumnIndex("_sync_account_type") != -1) {
						values.put("_sync_account_type", "com.google");
					}
					gCursor.close();
				}

				cr.insert(sendEventsUri, values);

				// For local storage, each reminder of the original has its alarm and notification
				// cancelled, then is sent again as an ".Alarm" broadcast for the receiver to set.
				if(this.save_place.equals("local")){
					// 通知処理
					// reminders テーブルから値を取得
					String[] aProjection2 = {
					    		"_id",
					    		"event_id",
					    		"minutes"
					    	};
					where = "event_id=" + this.event_id;
					Cursor aCursor = cr.query(TABLE_REMINDERS, aProjection2, where, null, null);

					String createID;
					Intent intent;
					AlarmManager alarmM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		            NotificationManager notificationM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

					if(aCursor != null){
			    		while(aCursor.moveToNext()) {
			    			// まずは通知の削除
			    			createID = aCursor.getString(aCursor.getColumnIndex("_id"));
			    			// The cancel only matches an alarm whose PendingIntent used the same
			    			// action and the reminder id as request code.
			    			intent = new Intent(EleNotePackageUtil.getPackageName(mContext) + ".Notification");
			    			PendingIntent sender = PendingIntent.getBroadcast(
			    	        		mContext,
			    	        		Integer.parseInt(createID),
			    	        		intent,
			    	        		0);

			    	        alarmM.cancel(sender);
			    	        notificationM.cancel(Integer.parseInt(createID));
			    	        // ここまで

			    	        // 今度は受けとり側でもアラームを解除してから、アラームをセットする
			    	        final String preTime = alarmStartTime;
		    				intent = new Intent(EleNotePackageUtil.getPackageName(mContext) + ".Alarm");
		    				intent.putExtra("time", preTime);
		    	    		final String title = alarmTitle;
		    	    		intent.putExtra("title", title);
		    	    		intent.putExtra("reminders_id", Integer.parseInt(createID));
		    	    		intent.putExtra("event_id", aCursor.getString(aCursor.getColumnIndex("event_id")));
		    	    		intent.putExtra("rrule", this.rrule);
		    	    		intent.putExtra("minutes", aCursor.getString(aCursor.getColumnIndex("minutes")));
		    	    		mContext.sendBroadcast(intent);
		    	    		// ここまで
			    		}
						aCursor.close();
			    	}
				}

				// Asks the widget service to redraw after the change.
				Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
				startService(intentWidgetService);
    		}
    		c.close();
    	}
		this.executeGoogleSync();
    }

    /**
     *
     * 長い時間軸のUTCへの補正
     * @param strMill 時間
     * @return 補正後時間
     */
	public long getMillsUTC(long strMill) {
		// Returns getLongDayOnley of the value; if parsing fails there, the result is 0.
		long retLong = 0;
		retLong = getLongDayOnley(strMill);
		return retLong;
	}

    /**
     *
     * 繰り返し予定のこの日以降を削除(繰り返しの終了日を前日までに変更)
     */
    public void afterDeleteExecute(){
    	// Cuts a repeating event so it ends before this instance: the rule gets an UNTIL, and the
    	// row is updated, or the whole event is deleted when this instance is its first.
    	long strDBstartDate = 0;
    	String alarmStartTime = "";
    	String alarmTitle = "";
    	int mCalendarID = 0;

    	//新しく作成する終了時間の作成(1日引いて)
		Time wTime = new Time();
		String strUntil;	//過去のデータ(-1日)
		// For timed events the UNTIL is the day before this instance. When the zone's display name
		// contains "GMT" and the rule is daily, the instance start itself is used. format2445
		// gives "yyyyMMddTHHmmss", marked with "Z" by setRruleString.
		if(this.allDay == 0){
			if(TimeZone.getDefault().getDisplayName().indexOf("GMT") != -1){
				if(this.rrule.indexOf("DAILY") != -1){
		    		wTime.set(this.millStartDay);
				}
				else{
		    		wTime.set(this.millStartDay - this.oneDayMills);
				}
			}
			else{
	    		wTime.set(this.millStartDay - this.oneDayMills);
			}
    		strUntil = wTime.format2445();

    		rrule = this.prepare.setRruleString(this.rrule, strUntil, "Z");
		}
		else{
			Date wDate = new Date();
			if(this.rrule.indexOf("DAILY") != -1){
				wDate.setTime(this.millStartDay);
			}
			else{
				wDate.setTime(this.millStartDay - this.oneDayMills);
			}
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			strUntil = sdf.format(wDate);
			rrule = this.prepare.setRruleString(this.rrule, strUntil, "");
		}

    	long wLastDate;

		// Local storage records lastDate as one day before this instance.
		wLastDate = this.millStartDay - this.oneDayMills;

    	ContentResolver cr = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		String where = "Events._id=" + this.event_id;
		String orderBy = "Events._id";

		if(this.ver > 7){
			where = where.replaceAll("Events._id=", "_id=");
			orderBy = orderBy.replaceAll("Events._id", "_id");
		}

		Cursor c = cr.query(sendEventsUri, columnNameManager.getEventTable().COLUMNS, where, null, orderBy);

		// COLUMNS の並び: 1=タイトル, 2=開始日時, 4=終日, 8=カレンダーID
		if(c != null){
    		if (c.moveToNext()) {
    			//intent用
				alarmTitle = c.getString(1);

	    		long strOldStart = c.getLong(2);
		        //時差処理(繰り返し有りの予定はUTC固定)
	    		Calendar wCal = Calendar.getInstance();
	    		wCal.setTimeZone(TimeZone.getTimeZone("UTC"));
	    		wCal.setTimeInMillis(strOldStart);

	        	wTime = new Time();
				// All-day rows are normalized, stored in UTC and get a duration rewritten as whole
				// days "P<n>D" from the stored duration.
				if(c.getString(4).equals("1")){
					wTime.timezone = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
				}

	        	wTime.set(c.getLong(2));
	        	long times = wTime.normalize(true);
	        	wTime.switchTimezone("UTC");	//UTCへ

				if(c.getString(4).equals("1")){
					values.put("dtstart", times);
					alarmStartTime = Long.toString(Long.parseLong(c.getString(2)) - TimeZone.getDefault().getRawOffset());
					values.put("eventTimezone", "UTC");

					String duration = c.getString(c.getColumnIndex("duration"));
					long longDuration = prepare.getDurationLongVer(duration);

					values.put("duration", "P" + PlanBarSet.ChangeMillDay(longDuration) + "D");
					// Start as stored in the database, used below to decide between update and
					// delete.
					strDBstartDate = times - TimeZone.getDefault().getRawOffset();
				}
				else{
					// Timed rows keep their start, take Time's default zone id, and report the
					// stored start as the alarm time.
					values.put("dtstart", c.getString(2));
					alarmStartTime = c.getString(2);
					strDBstartDate = c.getLong(2);		//DBからの値
					Time wTimeFlg = new Time();
					LogWriter.d(TAG, "allDAy=0 -----eventTimezone--->" + wTimeFlg.timezone);
					values.put("eventTimezone",  wTimeFlg.timezone);
				}

				// this.rrule already holds the rule with the new UNTIL from above.
				values.put("rrule", this.rrule);
				values.put("eventStatus", 1);
				if(this.save_place.equals("local")){
					values.put("lastDate", wLastDate);
				}

				// Calendar id from column 8, used to look up the sync account.
				mCalendarID = c.getInt(8);
    		}
    		c.close();
    	}

		// process for sync account type
		Cursor gCursor = cr.query(sendEventsUri, null, null, null, null);
		if (gCursor != null) {
			if (gCursor.getColumnIndex("_sync_account_type") != -1) {
				where = "Calendars._id=" + mCalendarID;
				if (this.ver > 7) {
					where = where.replaceAll("Calendars._id=", "_id=");
				}
				Cursor calCur = cr.query(sendCalendarsUri, null, where, null, null);
				if (calCur != null) {
					if (calCur.moveToNext()) {
						if (calCur.getColumnIndex("_sync_account") != -1) {
							values.put("_sync_account", calCur.getString(calCur.getColumnIndex("_sync_account")));
						}
					}
					calCur.close();
				}
				values.put("_sync_account_type", "com.google");
			}
			gCursor.close();
		}
		// ここまで

		//アラームの解除と再設定
		if(this.save_place.equals("local")){
			// reminders テーブルから値を取得
			String[] aProjection = {
		    		"_id",
		    		"event_id",
		    		"minutes"
		    	};
			where = "event_id=" + this.event_id;
			Cursor aCursor = cr.query(TABLE_REMINDERS, aProjection, where, null, null);

			String createID;
			Intent intent;
			AlarmManager alarmM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            NotificationManager notificationM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			if(aCursor != null){
	    		while(aCursor.moveToNext()) {
	    			// まずは通知の削除
	    			createID = aCursor.getString(aCursor.getColumnIndex("_id"));
	    			intent = new Intent(EleNotePackageUtil.getPackageName(mContext) + ".Notification");
	    			PendingIntent sender = PendingIntent.getBroadcast(
	    					mContext,
	    					Integer.parseInt(createID),
	    					intent,
	    					0);

	    	        alarmM.cancel(sender);
	    	        notificationM.cancel(Integer.parseInt(createID));
	    	        // ここまで

	    	        // 今度は受けとり側でもアラームを解除してから、アラームをセットする
	    	        final String preTime = alarmStartTime;
    				intent = new Intent(EleNotePackageUtil.getPackageName(mContext) + ".Alarm");
    				intent.putExtra("time", preTime);
    	    		final String title = alarmTitle;
    	    		intent.putExtra("title", title);
    	    		intent.putExtra("reminders_id", Integer.parseInt(createID));
    	    		intent.putExtra("event_id", aCursor.getString(aCursor.getColumnIndex("event_id")));
    	    		intent.putExtra("rrule", this.rrule);
    	    		intent.putExtra("minutes", aCursor.getString(aCursor.getColumnIndex("minutes")));
    	    		mContext.sendBroadcast(intent);
    	    		// ここまで
	    		}
				aCursor.close();
	    	}
		}

		// When this instance is the series' first start, the UNTIL would fall before every
		// instance, so the whole event is deleted instead of updated.
		if(strDBstartDate != this.millStartDay){
			//参照先
			Uri sendUri = Uri.parse(sendEventsUri.toString() + "/" + this.event_id);
			cr.update(sendUri, values, null, null);
		}
		else{
			allDeleteExecute();
		}

		this.executeGoogleSync();

		Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
		startService(intentWidgetService);
    }

    /**
     *
     * 削除後の処理
     */
    public void endAfterDelete(String method){
    	// Shows the deleted toast and returns one result entry for this event with the given
    	// method. It marks the result "notCancel", refreshes the widget and finishes.
    	Toast.makeText(mContext, R.string.DeleteOkMessage, Toast.LENGTH_SHORT).show();
    	this.arrayMethod = new String[]{method};
		this.arrayEventID = new String[]{Integer.toString(event_id)};
		this.arrayIsTodo = new boolean[]{false};
		this.intent.putExtra("retStr", "notCancel");

		this.retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
		this.retValueManager.setResultIntent(intent);

		setResult(RESULT_OK, intent);

		Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
		startService(intentWidgetService);

		finish();
    }

    /**
     *
     * 補正された値を0時0分0秒に
     * @param dayTime 日付
     * @return 補正後日付
     */
    public long getLongDayOnley(long dayTime){
    	// Formats dayTime as a date in the device locale and zone, reparses that text as midnight
    	// UTC, then zeroes hours and minutes through Date's local-zone setters. Any parse error is
    	// printed and 0 is returned.
    	long time = 0;

    	try{
    		Date mDate = new Date();	//dayTime
        	mDate.setTime(dayTime);

        	java.text.DateFormat mFormat = android.text.format.DateFormat.getDateFormat(mContext);
        	String mDayTime = mFormat.format(mDate);

        	DateFormat dayFormat = android.text.format.DateFormat.getDateFormat(mContext);
        	dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        	timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        	Date dayDate = dayFormat.parse(mDayTime);
    		Date timeDate = timeFormat.parse("00:00:00");

    		dayDate.setHours(timeDate.getHours());
            dayDate.setMinutes(timeDate.getMinutes());

        	Time wTime = new Time();
        	// Time.set with millis and normalize(true) give back the millis of the adjusted date.
        	wTime.set(dayDate.getTime());	//呼び出し日を設定する(ここがポイント)
        	time = wTime.normalize(true);
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    	return time;
    }

    /**
     *
     * 予定の全削除
     */
    public void allDeleteExecute(){
    	// Deletes the event, its information links, its originalevents entry and its reminders.
    	// For local storage it first cancels each reminder's alarm and notification.
    	ContentResolver cr = mContext.getContentResolver();

    	// The shared sendEventsUri field is replaced by the item URI of this event and keeps that
    	// value afterwards.
    	sendEventsUri = Uri.parse(sendEventsUri.toString() + "/" + this.event_id);

    	//Eventの削除
		String where = "";
		int retInt = cr.delete(sendEventsUri, null, null);

		// Information links are removed only when the provider reports a deleted row.
		if(retInt != 0){
			deleteInformation(cr, this.event_id, true);
		}

		if(this.save_place.equals("local")){
			// reminders テーブルから値を取得
			String[] projection = {
		    		"_id",
		    		"event_id",
		    		"minutes"
		    	};
			where = "event_id=" + this.event_id;
			Cursor cursor = cr.query(TABLE_REMINDERS, projection, where, null, null);

			String createID;
			Intent intent;
			AlarmManager alarmM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            NotificationManager notificationM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			if(cursor != null){
	    		while(cursor.moveToNext()) {
	    			// まずは通知の削除
	    			createID = cursor.getString(cursor.getColumnIndex("_id"));
	    			intent = new Intent(EleNotePackageUtil.getPackageName(mContext) + ".Notification");
	    			PendingIntent sender = PendingIntent.getBroadcast(
	    	        		mContext,
	    	        		Integer.parseInt(createID),
	    	        		intent,
	    	        		0);

	    	        alarmM.cancel(sender);
	    	        notificationM.cancel(Integer.parseInt(createID));
	    	        // ここまで
	    		}
				cursor.close();
			}
			// Local reminders are deleted in one call after all their alarms have been cancelled.
			cr.delete(TABLE_REMINDERS, where, null);
		} else {
			where = "event_id=" + this.event_id;
			cr.delete(sendRemindersUri, where, null);
		}
		//ここまで

		this.executeGoogleSync();
    }

    /**
     *
     * 全ての繰り返し予定を変更時の、現在と同じルールを一度削除して、新しく追加し直す
     */
    public void allDeleteAndInsertExecute(){
    	// Replaces a series with a fresh event built from the form: read fields, delete the old
    	// event, then insert through AccessCalendar with no duration and an empty default rule.
    	ContentResolver cr = getContentResolver();

    	getAllData();

        // isBrank returns true for a title that is not blank. A blank title leaves the event
        // untouched and only shows an error toast. allDeleteExecute runs only after this check
        // has passed.
        if(isBrank(this.title)){
        	// The delete happens before the insert, so a failing insert leaves no event.
        	allDeleteExecute();
    		this.subGoogleFunction.clearData();
        	this.subGoogleFunction.setCalGroupNo(this.calGroup);
        	this.subGoogleFunction.setStrTitle(this.title);
        	this.subGoogleFunction.setStartDay(this.strStartDate);
        	this.subGoogleFunction.setEndDay(this.strEndDate);
        	this.subGoogleFunction.setStartTime(this.strStartTime);
        	this.subGoogleFunction.setEndTime(this.strEndTime);
        	this.subGoogleFunction.setAllDay(this.allDay);
        	this.subGoogleFunction.setPlace(this.place);
        	this.subGoogleFunction.setContain(this.contain);
        	this.subGoogleFunction.setRepeat(this.selectRruleNo);
        	this.subGoogleFunction.setNotify(this.strAlarm);
        	this.subGoogleFunction.setStrDuration(null);

        	// An empty alarm string means no alarm flag; otherwise AccessCalendar gets the
        	// "/"-joined positions as notify data.
        	if(this.strAlarm.equals("") || this.strAlarm == null){
        		this.subGoogleFunction.setAlarm(0);
        	}
        	else{
        		this.subGoogleFunction.setAlarm(1);
        	}

        	this.subGoogleFunction.setDefaultStrRurle("");

        	this.subGoogleFunction.setAlarmIdList(this.alarmIdList);
        	this.subGoogleFunction.setAlarmDeleteIdList(this.alarmDeleteIdList);

        	// insertEventData returns the new event id as a string; it is parsed for the
        	// information links and sent back in the results.
        	String retEventID = this.subGoogleFunction.insertEventData(cr, event_id);
    		this.executeGoogleSync();

    		Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
    		startService(intentWidgetService);

    		String name;
    		if(this.save_place.equals("google")){
    			name = "CalendarGoogle";
    		}
    		else{
    			name = "Calendar";
    		}
    		// The information rows are stored again against the new event id.
    		this.dragDrop.insertInfoDB(Integer.parseInt(retEventID), name, true);
    		Toast.makeText(mContext, R.string.planEditComplete, Toast.LENGTH_SHORT).show();

    		// The caller is told the old id was deleted and the new one inserted.
    		this.arrayMethod = new String[]{"delete", "insert"};
    		this.arrayEventID = new String[]{Integer.toString(this.event_id), retEventID};
    		this.arrayIsTodo = new boolean[]{false, false};

    		this.intent.putExtra("retStr", "notCancel");
    		this.retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
    		this.retValueManager.setResultIntent(intent);
    		setResult(RESULT_OK, this.intent);
    		finish();
        }
        else{
        	Toast.makeText(mContext, R.string.ChangeTitleError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *
     * 全ての繰り返し予定を変更
     */
    public void allEditExecute(){
    	// Rewrites the whole event with the form values, or with isReplicaFlg inserts a copy and
    	// leaves the original. It then stores information links and returns results.
    	ContentResolver cr = getContentResolver();

    	int replicaEvent_id = 0;
    	int nowEventID;

    	getAllData();

        if(isBrank(this.title)){
    		this.subGoogleFunction.clearData();
        	this.subGoogleFunction.setCalGroupNo(this.calGroup);
        	this.subGoogleFunction.setStrTitle(this.title);

			// A stored duration marks a duration-based event; its dates come from the loaded start
			// rather than the disabled date buttons.
			if(this.duration != null && !this.duration.equals("")){				//繰り返し
				long longDuration = prepare.getDurationLongVer(this.duration);

				if(this.oldAllDay == 1){
					// For all-day, a start of midnight UTC with a two-day duration at UTC+9 gives
					// start - 32,400,000 and end start - 32,400,000 + 172,800,000 - 86,400,000,
					// i.e. one day later.
					this.subGoogleFunction.setStartDay(getStringDateTimeEnd(this.oldStartDay, false, longDuration));
					this.subGoogleFunction.setEndDay(getStringDateTimeEnd(this.oldStartDay, true, longDuration));
				}
				else{
					// Timed events use the loaded start and start plus the duration, formatted as
					// local dates.
					this.subGoogleFunction.setStartDay(getDateString(this.oldStartDay));
					this.subGoogleFunction.setEndDay(getDateString(this.oldStartDay + longDuration));
				}
			}
			else{
				this.subGoogleFunction.setStartDay(this.strStartDate);
				this.subGoogleFunction.setEndDay(this.strEndDate);
			}

        	this.subGoogleFunction.setStartTime(this.strStartTime);
        	this.subGoogleFunction.setEndTime(this.strEndTime);
        	this.subGoogleFunction.setAllDay(this.allDay);
        	this.subGoogleFunction.setPlace(this.place);
        	this.subGoogleFunction.setContain(this.contain);
        	this.subGoogleFunction.setRepeat(this.selectRruleNo);
        	this.subGoogleFunction.setNotify(this.strAlarm);
        	this.subGoogleFunction.setStrDuration(this.duration);

        	if(this.strAlarm.equals("") || this.strAlarm == null){
        		this.subGoogleFunction.setAlarm(0);
        	}
        	else{
        		this.subGoogleFunction.setAlarm(1);
        	}

        	this.subGoogleFunction.setDefaultStrRurle(this.oldRrule);

        	this.subGoogleFunction.setAlarmIdList(this.alarmIdList);
        	this.subGoogleFunction.setAlarmDeleteIdList(this.alarmDeleteIdList);

        	// A copy is inserted with id 0 and the original stays; an edit deletes the original
        	// first and then inserts.
        	if(this.isReplicaFlg){	//複写作成
        		replicaEvent_id = Integer.parseInt(this.subGoogleFunction.insertEventData(cr, 0));
        		nowEventID = replicaEvent_id;
        	}
        	else{
        		allDeleteExecute();
        		nowEventID = Integer.parseInt(this.subGoogleFunction.insertEventData(cr, 0));
        	}

    		Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
    		startService(intentWidgetService);

    		 // Information rows removed in DragDropListView are deleted from the database by their
    		 // stored ids.
    		 for(int i = 0; i < this.informationDeleteIdList.size(); i++){
    			 this.dragDrop.deleteInformationData(informationDeleteIdList.get(i));
    		 }

    		String name;
    		if(this.save_place.equals("google")){
    			name = "CalendarGoogle";
    		}
    		else{
    			name = "Calendar";
    		}
    		// Both branches store the information links against the new event id.
    		if(this.isReplicaFlg){
    			this.dragDrop.insertInfoDB(nowEventID, name, true);
    		}
    		else{
    			this.dragDrop.insertInfoDB(nowEventID, name, true);
    		}

    		this.executeGoogleSync();

    		// A copy reports "update" for the original and "insert" for the copy; an edit reports
    		// "delete" for the old id and "insert" for the new one.
    		if(this.isReplicaFlg){
    			Toast.makeText(mContext, R.string.ReplicaComp, Toast.LENGTH_SHORT).show();
    			this.arrayMethod = new String[]{"update", "insert"};
    			this.arrayEventID = new String[]{Integer.toString(this.event_id), Integer.toString(replicaEvent_id)};
    			this.arrayIsTodo = new boolean[]{false, false};
    		}
    		else{
        		Toast.makeText(mContext, R.string.planEditComplete, Toast.LENGTH_SHORT).show();
        		this.arrayMethod = new String[]{"delete", "insert"};
        		this.arrayEventID = new String[]{Integer.toString(this.event_id), Integer.toString(nowEventID)};
        		this.arrayIsTodo = new boolean[]{false, false};
    		}

    		this.intent.putExtra("retStr", "notCancel");
    		this.retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
    		this.retValueManager.setResultIntent(intent);
    		setResult(RESULT_OK, this.intent);
    		finish();
        }
        else{
        	Toast.makeText(mContext, R.string.ChangeTitleError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 繰り返し、この予定のみ変更
     */
    public void thisEditExecute(){
    	// Saves this instance as a separate event built from the form and keeps the series row.
    	// The new row gets reminders, an originalevents entry and information links.
    	getAllData();

        if(isBrank(this.title)){
        	ContentResolver cr = mContext.getContentResolver();
    		ContentValues values = new ContentValues();
    		Uri retUri = null;
    		String where;
    		String orderBy;
    		String alarmTitle = "";
    		String alarmStartTime = "";

			where = "Events._id=" + this.event_id;
			orderBy = "Events._id";

			if(this.ver > 7){
				where = where.replaceAll("Events._id=", "_id=");
				orderBy = orderBy.replaceAll("Events._id", "_id");
			}

			// Columns are read by position from COLUMNS, following the order in the comment below.
			Cursor c = cr.query(sendEventsUri, columnNameManager.getEventTable().COLUMNS, where, null, orderBy);
			// COLUMNS の並び: 2=開始日時, 4=終日, 10=同期ID
			if(c != null){
	    		if (c.moveToNext()) {
    				values.put("calendar_id", this.calGroup);

    				values.put("title", this.title);
    				// intent用
    				alarmTitle = this.title;

    				values.put("eventLocation", this.place);
    				values.put("description", this.contain);

    	    		// dtstart is rebuilt from the button text; all-day values come out as UTC
    	    		// midnight.
    	    		values.put("dtstart", addDateAndTime(this.strStartDate, this.strStartTime, this.allDay, false));

					// The alarm time comes from the series' stored start. For all-day series it is
					// shifted back by the raw offset; the UTC calendar's DST offset is always 0.
					alarmStartTime = c.getString(2);
	    			if(c.getInt(4) == 1){
	    				Calendar wCal = Calendar.getInstance();
	    				wCal.setTimeZone(TimeZone.getTimeZone("UTC"));
	    				alarmStartTime = Long.toString(Long.parseLong(alarmStartTime) - TimeZone.getDefault().getRawOffset() - wCal.get(Calendar.DST_OFFSET));
	    			}

		    		//時差調整用
	    			if(c.getInt(4) == 1){
	    				// originalInstanceTime adds the raw offset back for all-day series, so at
	    				// UTC+9 it is millStartDay + 32,400,000.
	    				values.put("originalInstanceTime", this.millStartDay + TimeZone.getDefault().getRawOffset());
	    			}
	    			else{
	    				values.put("originalInstanceTime", this.millStartDay);
	    			}
		    		//ここまで
	    			values.put("dtend", addDateAndTime(this.strEndDate, this.strEndTime, this.allDay, true));

	    			// lastDate is set to the same value as dtend.
	    			values.put("lastDate", addDateAndTime(this.strEndDate, this.strEndTime, this.allDay, true));

	    			values.put("allDay", this.allDay);
	    			// originalAllDay takes the series' all-day column; allDay takes the form
	    			// value.
	    			values.put("originalAllDay", c.getString(4));

	    			// All-day rows use the display name of UTC from API 16 and the device zone's
	    			// English display name before that; timed rows use Time's default zone id.
	    			if(this.allDay == 1){
	    				if (Build.VERSION.SDK_INT >= 16) {
	    					values.put("eventTimezone", TimeZone.getTimeZone("UTC").getDisplayName());
	    	    		} else {
	    	    			values.put("eventTimezone", TimeZone.getDefault().getDisplayName(Locale.ENGLISH));
	    	    		}
	    			}
	    			else{
	    				Time wTime = new Time();
	    				LogWriter.d(TAG, "allDAy=0 -----eventTimezone--->" + wTime.timezone);
	    				values.put("eventTimezone", wTime.timezone);
	    			}

		    		values.put("eventStatus", 1);
		    		if(this.strAlarm.equals("") || this.strAlarm == null){
		    			values.put("hasAlarm", 0);
		    		}
		    		else{
		    			values.put("hasAlarm", 1);
		    		}

		    		// Google rows copy the series' sync id into the column name ColumnNameManager
		    		// gives; local rows fall back to the event id when none is stored.
		    		if (this.save_place.equals("google")) {
		    			values.put(columnNameManager.getEventTable().COLUMN_NAME_SYNC_ID_STRING, c.getString(10));
		    		} else {
				    	// ローカル保存の場合 でもオリジナルイベントの _sync_id が存在しないなら、新たにセットする
		    			String strSyncID = c.getString(10);
		    			if (strSyncID != null && !strSyncID.equals("")) {
		    				values.put("_sync_id", strSyncID);
		    			} else {
		    				values.put("_sync_id", this.event_id);
		    			}
		    		}

	    			// process for sync account type
					Cursor gCursor = cr.query(sendEventsUri, null, null, null, null);
					if (gCursor != null) {
						if (gCursor.getColumnIndex("_sync_account_type") != -1) {
							values.put("_sync_account_type", "com.google");
						}
						gCursor.close();
					}
					// ここまで
		    		retUri = cr.insert(sendEventsUri, values);
		    		this.executeGoogleSync();

		    		// カレンダーウィジェットのアップデート
		    		Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
		    		startService(intentWidgetService);
	    		}
	    		c.close();
	    	}

			// ローカルデータベース保存用のアラーム設定
			if(this.save_place.equals("local")){
				// reminders テーブルから値を取得
				String[] aProjection2 = {
			    		"_id",
			    		"event_id",
			    		"minutes"
			    	};
				where = "event_id=" + this.event_id;
				Cursor aCursor = cr.query(TABLE_REMINDERS, aProjection2, where, null, null);
				String createID;
				Intent intent;
				AlarmManager alarmM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				NotificationManager notificationM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				if(aCursor != null){
		    		while(aCursor.moveToNext()) {
		    			// まずは通知の削除
		    			createID = aCursor.getString(aCursor.getColumnIndex("_id"));
		    			intent = new Intent(EleNotePackageUtil.getPackageName(mContext) + ".Notification");
		    			PendingIntent sender = PendingIntent.getBroadcast(
		    					mContext,
		    					Integer.parseInt(createID),
		    					intent,
		    					0);

		    	        alarmM.cancel(sender);
		    	        notificationM.cancel(Integer.parseInt(createID));
		    	        // ここまで

		    	        // 今度は受けとり側でもアラームを解除してから、アラームをセットする
		    	        final String preTime = alarmStartTime;
	    				intent = new Intent(EleNotePackageUtil.getPackageName(mContext) + ".Alarm");
	    				intent.putExtra("time", preTime);
	    	    		final String title = alarmTitle;
	    	    		intent.putExtra("title", title);
	    	    		intent.putExtra("reminders_id", Integer.parseInt(createID));
	    	    		intent.putExtra("event_id", aCursor.getString(aCursor.getColumnIndex("event_id")));
	    	    		intent.putExtra("rrule", this.rrule);
	    	    		intent.putExtra("minutes", aCursor.getString(aCursor.getColumnIndex("minutes")));
	    	    		mContext.sendBroadcast(intent);
	    	    		// ここまで
		    		}
					aCursor.close();
		    	}
			}
			//ここまで

			/*******アラーム作成*******/
			ContentValues aValues = new ContentValues();
			long longMinute;
			String[] minute = this.strAlarm.split("/");

			if(minute.length != 0 && !minute[0].equals("")){	//アラームの必要有り
				for(int i = 0; i < minute.length; i++){
					longMinute = castMinute(minute[i]);
					aValues = new ContentValues();
					aValues.put("event_id", retUri.getPathSegments().get(1));
					aValues.put("minutes", longMinute);

					// process for sync account type
					if(this.save_place.equals("google")){
						aValues.put("method", 1);
					}
					// ここまで
					cr.insert(sendRemindersUri, aValues);
				}
			}

			// オリジナルイベントの登録
            aValues = new ContentValues();
            // Registers the new event as created by this app so its plan view can be opened from
            // the calendar.
            aValues.put("event_id", retUri.getPathSegments().get(1));
            aValues.put("app_name", EleNotePackageUtil.getPackageName(mContext));
            aValues.put("class_name", EleNotePackageUtil.getClassPackage() + ".calendar.CalendarPlanViewActivity");
            aValues.put("save_place", this.save_place);
            if (this.save_place.equals("local")) {
            	aValues.put("creater_name", "Calendar");
            } else {
            	aValues.put("creater_name", "CalendarGoogle");
            }
            cr.insert(TABLE_ORIGINALEVENTS, aValues);
            // ここまで

    		String name;
    		if(this.save_place.equals("google")){
    			name = "CalendarGoogle";
    		}
    		else{
    			name = "Calendar";
    		}
    		this.dragDrop.insertInfoDB(Integer.parseInt(retUri.getPathSegments().get(1)), name, true);
    		Toast.makeText(mContext, R.string.planEditComplete, Toast.LENGTH_SHORT).show();

    		// The caller is told the series was updated and the new instance event inserted.
    		this.arrayMethod = new String[]{"update", "insert"};
    		this.arrayEventID = new String[]{Integer.toString(event_id), retUri.getPathSegments().get(1)};
    		this.arrayIsTodo = new boolean[]{false, false};

    		this.intent.putExtra("retStr", "notCancel");
    		this.retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
    		this.retValueManager.setResultIntent(intent);
    		setResult(RESULT_OK, this.intent);
    		finish();
        }
        else{
        	Toast.makeText(mContext, R.string.ChangeTitleError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     *
     * @param time
     * @return
     */
    public long castMinute(String time){
    	// The index-to-minutes table must match the order of R.array.ArrayNotify and the table in
    	// getSelectedAlarmSpinner. For example, "7" gives 60 and "13" gives 10080, which is one
    	// week. The "Custom" item of a reminder outside the table is sent as 14 plus its minutes.
    	List<Integer> alarmList = new ArrayList<Integer>();
    	alarmList.add(5);
    	alarmList.add(10);
    	alarmList.add(15);
    	alarmList.add(20);
    	alarmList.add(25);
    	alarmList.add(30);
    	alarmList.add(45);
    	alarmList.add(60);
    	alarmList.add(120);
    	alarmList.add(180);
    	alarmList.add(720);
    	alarmList.add(1440);
    	alarmList.add(2880);
    	alarmList.add(10080);

    	int index = Integer.parseInt(time);
    	return index < alarmList.size() ? alarmList.get(index) : index - alarmList.size();
    }

    /**
     *
     * @param strDate 年月日
     * @param strTime 時分
     * @param allDay
     * @param isEnd
     * @return
     */
    public long addDateAndTime(String strDate, String strTime, int allDay, boolean isEnd){
    	// Turns the date and time button texts into millis. All-day dates become UTC midnight, and
    	// an all-day end moves one day later so the end is exclusive. A parse error is printed and
    	// leaves 0, or one day for an all-day end.
    	long retTime = 0;

    	try{
    		DateFormat dayFormat = android.text.format.DateFormat.getDateFormat(mContext);
        	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        	Time wTime = new Time();

			// The date text is parsed with the locale date format in UTC.
			if(allDay == 1){
				dayFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date dayDate = dayFormat.parse(strDate);

				wTime.set(dayDate.getTime());
				retTime = wTime.normalize(true);

				//day_light_saving_time修正
				if(retTime != 0L){
					// In UTC the DST offset is always 0, so this subtraction leaves the value
					// unchanged.
					Calendar wCal = Calendar.getInstance();
	    			wCal.setTimeZone(TimeZone.getTimeZone("UTC"));
					wCal.setTimeInMillis(retTime);

					retTime = wCal.getTimeInMillis() - wCal.get(Calendar.DST_OFFSET);
					LogWriter.d(TAG, "DST_OFFSET----------->" + wCal.get(Calendar.DST_OFFSET));
				}
				//ここまで
			}
			else{
				// "09:30" becomes "09:30:00"; the date is parsed in the device zone and gets hours
				// and minutes from the parsed time.
				String stokTime = strTime + ":00";

	    		wTime.timezone = TimeZone.getDefault().getDisplayName();

				Date dayDate = dayFormat.parse(strDate);
	    		Date timeDate = timeFormat.parse(stokTime);

	    		dayDate.setHours(timeDate.getHours());
	            dayDate.setMinutes(timeDate.getMinutes());

				wTime.set(dayDate.getTime());
				retTime = wTime.normalize(true);
			}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}

    	// An all-day end date of day N becomes midnight UTC of day N+1.
    	if(isEnd && allDay == 1){
    		retTime = retTime + oneDayMills;
    	}

// Debug output of the result in GMT form.
Date nowe = new Date();
nowe.setTime(retTime);
LogWriter.d(TAG, "retTime--------------------->" + nowe.toGMTString());
    	return retTime;
    }

    /**
     *
     * 今後変更、変更された日時から、予定を作成
     */
    public void afterEditExecute(){
    	// Splits the series at this instance: afterDeleteExecute ends the old series before it,
    	// then a new series starting here is inserted with the form values.
    	ContentResolver cr = getContentResolver();

        // The title is checked straight from the field because getAllData runs only after the old
        // series has been cut.
        if(isBrank(this.titleEdit.getText().toString())){
        	// allDay is set first because afterDeleteExecute branches on it.
        	if(this.allDayCheck.isChecked()){
        		this.allDay = 1;
        	}
        	else{
        		this.allDay = 0;
        	}

        	//新しく作成する終了時間の作成(1日引いて)
    		afterDeleteExecute();
        	getAllData();

    		this.subGoogleFunction.clearData();
        	this.subGoogleFunction.setCalGroupNo(this.calGroup);
        	this.subGoogleFunction.setStrTitle(this.title);
        	this.subGoogleFunction.setStartDay(this.strStartDate);
        	this.subGoogleFunction.setEndDay(this.strEndDate);
        	this.subGoogleFunction.setStartTime(this.strStartTime);
        	this.subGoogleFunction.setEndTime(this.strEndTime);
        	this.subGoogleFunction.setAllDay(this.allDay);
        	this.subGoogleFunction.setPlace(this.place);
        	this.subGoogleFunction.setContain(this.contain);
        	this.subGoogleFunction.setRepeat(this.selectRruleNo);
        	this.subGoogleFunction.setNotify(this.strAlarm);
        	this.subGoogleFunction.setStrDuration(this.duration);

        	if(this.strAlarm.equals("") || this.strAlarm == null){
        		this.subGoogleFunction.setAlarm(0);
        	}
        	else{
        		this.subGoogleFunction.setAlarm(1);
        	}

        	this.subGoogleFunction.setDefaultStrRurle(this.oldRrule);

        	this.subGoogleFunction.setAlarmIdList(this.alarmIdList);
        	this.subGoogleFunction.setAlarmDeleteIdList(this.alarmDeleteIdList);

        	// The old event id is passed to AccessCalendar along with the old rule as the default
        	// rule.
        	String retEventID = this.subGoogleFunction.insertEventData(cr, event_id);
    		this.executeGoogleSync();

    		Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
    		startService(intentWidgetService);

    		String name;
    		if(this.save_place.equals("google")){
    			name = "CalendarGoogle";
    		}
    		else{
    			name = "Calendar";
    		}
    		this.dragDrop.insertInfoDB(Integer.parseInt(retEventID), name, true);

    		Toast.makeText(mContext, R.string.planEditComplete, Toast.LENGTH_SHORT).show();

    		// The old series is reported as updated and the new series as inserted.
    		this.arrayMethod = new String[]{"update", "insert"};
    		this.arrayEventID = new String[]{Integer.toString(event_id), retEventID};
    		this.arrayIsTodo = new boolean[]{false, false};

    		this.intent.putExtra("retStr", "notCancel");
    		this.retValueManager.setValues(arrayEventID, arrayMethod, arrayIsTodo);
    		this.retValueManager.setResultIntent(intent);
	        setResult(RESULT_OK, this.intent);
    		finish();
        }
        else{
        	Toast.makeText(mContext, R.string.ChangeTitleError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * UIコンポーネントからテキストを取得
     */
    public void getAllData(){
        // Copies every form value into the fields the save methods read. It also builds strAlarm
        // from the alarm rows, so it must run before each save.
        title = this.titleEdit.getText().toString();
    	this.strStartDate = this.startDateButton.getText().toString();
    	this.strStartTime =	this.startTimeButton.getText().toString();
    	this.strEndDate =  this.endDateButton.getText().toString();
    	this.strEndTime = this.endTimeButton.getText().toString();
    	// Date labels longer than 10 characters lose their last three, so a 13-character label
    	// keeps its first 10.
    	if(this.strStartDate.length() > 10){
    		this.strStartDate = this.strStartDate.substring(0, this.strStartDate.length() - 3);
    	}
    	if(this.strEndDate.length() > 10){
    		this.strEndDate = this.strEndDate.substring(0, this.strEndDate.length() - 3);
    	}
    	this.strStartTime =	getStartLongDay(this.strStartTime);
    	this.strEndTime = getStartLongDay(this.strEndTime);
    	if(this.allDayCheck.isChecked()){
    		this.allDay = 1;
    	}
    	else{
    		this.allDay = 0;
    	}
    	this.place = this.placeEdit.getText().toString();
    	this.contain = this.containEdit.getText().toString();
    	// The group id comes from groupNoList at the spinner's position.
    	this.calGroup = this.groupNoList.get(this.calGroupSpinner.getSelectedItemPosition());

    	this.selectRruleNo = this.repeatSpinner.getSelectedItemPosition();

	    /**************************アラーム処理**************************/
    	String str = "";
		// Each remaining alarm row gives its spinner position, joined by "/". For example,
		// positions 2 and 7 give "2/7". The inner layout of each row is detached once it has been
		// read and the title is not blank.
		for(int i = 0; i < this.alarmCntList.size(); i++){
    		LinearLayout alarmView = (LinearLayout)this.alarmLayout.getChildAt((this.alarmCntList.get(i)));
	    	LinearLayout deleteLayout = (LinearLayout)alarmView.findViewById(R.id.AddLineaer);

	    	this.notifySpinner = (Spinner)deleteLayout.findViewById(R.id.NotifySpinner);
	    	// The "Custom" item stands for the reminder's own minutes, kept in the tag.
	    	int position = this.notifySpinner.getSelectedItemPosition();
	    	str += (position == this.notifySpinner.getCount() - 1 && this.notifySpinner.getTag() != null
	    			? this.notifySpinner.getTag() : position) + "/";
	    	if(isBrank(title)){
	    		alarmView.removeView(deleteLayout);
	    		alarmView.invalidate();
	    	}
		}
		// Drops the trailing "/", so "2/7/" becomes "2/7"; with no rows the string stays empty.
		if(str.length() != 0){
			str = str.substring(0, str.length() - 1);
		}

		//Notifyの結果
		this.strAlarm = str;
    }

    /**
     * 時刻文字列をそのまま返す
     * @param time
     * @return
     */
	public final String getStartLongDay(String time){
		// Returns the text unchanged; a null input comes back as null.
		String retTime = "";

		if(retTime.equals("")){
			retTime = time;
		}

		return retTime;
	}

	/**
	 *
	 * Googleカレンダーとの同期
	 */
    public void executeGoogleSync(){
    	// Only Google storage asks for an upload sync of the events authority; local storage does
    	// nothing here.
    	if(this.save_place.equals("google")){
    		String urString;
    		if(Integer.parseInt(Build.VERSION.SDK) < 8){
				urString = "content://calendar/events/";
			}
			else{
				urString = "content://com.android.calendar/events/";
			}

    		Uri calUri = Uri.parse(urString);
			Bundle extras = new Bundle();
			// "force" false and "upload" true are passed as the sync extras.
			extras.putBoolean("force", false);
			extras.putBoolean("upload", true);
			mContext.getContentResolver().startSync(calUri, extras);
    	}
    }

    /**
     *
     * 日記情報からの削除
     * @param cr
     * @param event_id イベントID
     * @param isDelete true:オリジナルイベントからも削除
     */
	public final void deleteInformation(ContentResolver cr, int event_id, boolean isDelete) {
		// Removes the event's information rows from the app database by owner name and event id.
		// With isDelete it also removes the event's originalevents rows for the current
		// save_place.
		MainDBHelper dbHelper = new MainDBHelper(mContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		InformationDAO infoDAO = new InformationDAO(db);

		String myName;
		if(this.save_place.equals("google")){
			myName = "'CalendarGoogle'";
		}
		else{
			myName = "'Calendar'";
		}
		String where = "_myRowId=" + event_id + " AND _myName=" + myName;

		infoDAO.delete("Information", where, null);
		db.close();

		if(isDelete) {
			// オリジナルイベントから削除
			where = "event_id=" + event_id + " AND save_place='" + this.save_place + "'";
			cr.delete(TABLE_ORIGINALEVENTS, where, null);
		}
	}

    /**
     *
     * dayTimeを文字列に変換する
     * @param strMill Milliデータ
     * @return 文字列データ
     */
    public String getDateString(long strMill){
    	// Formats millis as a date in the device locale; 0 gives an empty string.
    	DateFormat mFormat;
    	Date date = new Date();
    	String retStr = "";

    	if(strMill != 0){
    		mFormat = android.text.format.DateFormat.getDateFormat(mContext);
        	date.setTime(strMill);
        	retStr = mFormat.format(date);
    	}

    	return retStr;
    }

    /**
     *
     * @param longDate
     * @param isEnd
     * @param longRrule
     * @return
     */
    public String getStringDateTimeEnd(long longDate, boolean isEnd, long longRrule){
    	// Start returns the date of longDate minus the raw offset; end adds the duration minus one
    	// day, so a two-day event ends on the next day's date.
    	String retStr;
    	if(!isEnd){		//最初
    		retStr = Long.toString(longDate - TimeZone.getDefault().getRawOffset());
    	}
    	else{			//最後
    		retStr = Long.toString((longDate - TimeZone.getDefault().getRawOffset()) + longRrule - oneDayMills);
    	}

    	return getDateString(Long.parseLong(retStr));
    }

    /**
     *
     * イベントリスナー
     * @param buttonView 参照CheckBox
     * @param isChecked true:選択
     */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Reads the checkbox itself rather than isChecked; either way the time buttons hide for
		// all-day and show otherwise.
		if(this.allDayCheck.isChecked()){
			startTimeButton.setVisibility(View.GONE);
			endTimeButton.setVisibility(View.GONE);
		}
		else{
			startTimeButton.setVisibility(View.VISIBLE);
			endTimeButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 *
	 * alam選択用
	 * @param selected
	 * @return
	 */
	public int getSelectedAlarmSpinner(int selected){
    	// Same minutes table as castMinute; returns the spinner index for the minutes, or -1 when
    	// absent, so 60 gives 7 and 90 gives -1.
    	List<Integer> alarmList = new ArrayList<Integer>();
    	alarmList.add(5);
    	alarmList.add(10);
    	alarmList.add(15);
    	alarmList.add(20);
    	alarmList.add(25);
    	alarmList.add(30);
    	alarmList.add(45);
    	alarmList.add(60);
    	alarmList.add(120);
    	alarmList.add(180);
    	alarmList.add(720);
    	alarmList.add(1440);
    	alarmList.add(2880);
    	alarmList.add(10080);

    	return alarmList.indexOf(selected);
	}

	/**
	 *
	 * Null・空文字チェック
	 */
	public boolean isBrank(final String str) {
		// Only null, "" and whitespace-only strings such as "   " give false.
		if (str == null || str.trim().equals("")) {
			return false;
		}
		return true;
	}

	/**
	 *
	 * 日記情報のデコード
	 * @param resolver
	 * @param uri
	 * @return Bitmap
	 */
	public static Bitmap loadBitmapFromContentUri(ContentResolver resolver, Uri uri) {
	    // Opens the content URI and decodes it; a missing target gives null. A decode failure also
	    // gives null, and a close error is ignored.
	    Bitmap result = null;
	    InputStream input = null;
	    try {
	        input = resolver.openInputStream(uri);
	        result = BitmapFactory.decodeStream(input);
	    } catch (FileNotFoundException e) {
	    } finally {
	        if (input != null) {
	            try {input.close();} catch (IOException e) {}
	        }
	    }
	    return result;
	}
}
