/*
 * Shows one calendar event read through PrepareEventData and the notes attached to it, and lets
 * the user edit, copy, delete, map or close the event. onCreate picks the event, reminder and
 * calendar URIs from the "save_location" preference and the SDK level. It then shifts the selected
 * day, loads the event, fills the views and lists the attached rows from the local Information
 * table. Those rows live in infoMainLayout and in three index-aligned lists that the
 * DragDropListView helper also gets. Each change builds a result Intent through retValueManager
 * and calls setResult, and most delete paths then ask the provider to sync, refresh the widget
 * service and finish.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.calendar.database.InformationDAO;
import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;
import jp.co.velbemex.android.elenote.calendar.database.PrepareEventData;
import jp.co.velbemex.android.elenote.calendar.view.DragDropListView;
import jp.co.velbemex.android.elenote.calendar.view.MapGet;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.Org050MovementMethod;
import jp.co.velbemex.android.elenote.util.PlanBarSet;
import jp.co.velbemex.android.elenote.util.ResultValueManager;

/**
 * Acts as its own click listener for every button and as a LocationListener whose callbacks are
 * empty; the listener only exists so GPS updates can be requested before the directions screen
 * opens.
 */
public class CalendarPlanViewActivity extends Activity implements View.OnClickListener, LocationListener{

	private static final String TAG = CalendarPlanViewActivity.class.getSimpleName();

	private Context mContext;
	/** 選択した予定のID*/
	private String event_id;
	/** 選択した日付のLong値*/
	private  long start_day;
	/** 予定のデータを用意するクラス*/
	private PrepareEventData prepare;
	/** タイトルのTextView*/
	private TextView titleTV;
	/** 開始日付のTextView*/
	private TextView startDateTV;
	/** 終了日付のTextView*/
	private TextView endDateTV;
	/** 開始時刻のTextView*/
	private TextView startTimeTV;
	/** 終了時刻のTextView*/
	private TextView endTimeTV;
	/** 説明のTextView*/
	private TextView containTV;
	/** 場所のTextView*/
	private TextView placeTV;
	/** 編集ボタン*/
	private Button editButton;
	/** 削除ボタン*/
	private Button deleteButton;
	/** 完了ボタン*/
	private Button finishButton;
	/** コピーボタン*/
	private Button replicaButton;
	/** マップボタン*/
	private ImageButton mapButton;
	/** 結果返却用のIntent*/
	private Intent intent;
	/** 予定を開始する日付のLong値*/
	private long startDate = 0;
	/** 予定を終了する日付のLong値*/
	private long endDate = 0;
	/** 終日フラグ 1=終日*/
	private int allDay = 0;
	/** 繰り返しの値*/
	private String rrule = "";
	//端末のSDKバージョン
	private int ver;
	/** 画面内を移動するListener*/
	private DragDropListView dragDrop;
	/** 設定で保存先を選択している値*/
	private String save_place;

	/**
	 * Event table URI chosen in onCreate: the local provider when save_place is "local", otherwise
	 * the platform calendar provider under the authority that matches the SDK level.
	 */
	private Uri sendEventsUri;
	/**
	 * Stays null in "local" mode because onCreate only assigns it in the other branch;
	 * afterDeleteExecute reads it only when the events cursor exposes "_sync_account_type".
	 */
	private Uri sendCalendarsUri;
	/**
	 * Reminder URI used by allDeleteExecute when the event is not stored locally; the local path
	 * uses TABLE_REMINDERS directly.
	 */
	private Uri sendReminders;
	/**
	 * Supplies the event projection (COLUMNS) that the delete methods read by column position.
	 */
	private ColumnNameManager columnNameManager;

	/**
	 * Calendar selection received in the launch extras and passed unchanged to the edit and copy
	 * screens.
	 */
	private int select_View_id;

	/** マップのURL*/
	private static final String MAP_HTTP = "http://maps.google.com/maps?";

	/** return時の情報を保持するクラス*/
	private final ResultValueManager retValueManager = new ResultValueManager();

	/** 一日分のmillseconds*/
	private static final long oneDayMills = (long)1000 * 60 * 60 * 24;
	/** インテントID	予定の編集・コピー画面*/
	private static final int INTENT_JUMP = 3;

	//response返却　添付情報
	/** 付加情報を入れるレイアウト*/
	private LinearLayout infoMainLayout;
	//ドラッグアイコン付加情報
	private LinearLayout dragLayout;
	//　ImageView
	ImageView imageIcon;
	//TextView
	TextView tvTitle;
	//　削除ボタン
	Button btDelete;
	//　付加情報1件のレイアウト
	private LinearLayout infoLayout;
	//　付加情報1件のView
	private View mainView;
	/**
	 * Created in onCreate before setInformationData runs, because addInformationData inflates
	 * every attached row with it.
	 */
	private LayoutInflater inflater;


	// ACCESS THE DB FOR THIS PROVIDER
	private static Uri TABLE_EVENTS = Uri.parse( "content://jp.co.velbemex.android.elenote.calendar/events" );
	/**
	 * Rows here are keyed by event_id and save_place and are removed by deleteInformation when the
	 * whole event goes.
	 */
	private static final Uri TABLE_ORIGINALEVENTS = Uri.parse( "content://jp.co.velbemex.android.elenote.calendar/originalevents" );
	/**
	 * Reminders of locally stored events; read to cancel or re-send alarms and deleted in
	 * allDeleteExecute.
	 */
	private static final Uri TABLE_REMINDERS = Uri.parse( "content://jp.co.velbemex.android.elenote.calendar/reminders" );
	/**
	 * Used as the calendars URI on SDK levels below 8 when the event is not stored locally.
	 */
	private static final Uri TABLE_CALENDARS = Uri.parse( "content://jp.co.velbemex.android.elenote.calendar/calendars" );

	/**設定した情報*/
	private final List<String> jumpUriList = new ArrayList<String>();
	/**  最後に付加情報数*/
	private int infoAddCnt;
	/** 　入力の順序を設定*/
	private final List<Integer> infoAddNo = new ArrayList<Integer>();
	/**　付加情報のID*/
	private final List<Integer> informationIdList = new ArrayList<Integer>();
	/** 付加情報追加ボタン*/
	private Button infoAddButton;

	/** コンテキストメニュー　地図表示*/
	private static final int CONTEXT_ITEM_MAP = 10;

	/** コンテキストメニュー　現在地から*/
	private static final int CONTEXT_ITEM_NOW = 11;

	//　ScrollBar
	private ScrollView scroll;

	/** 編集ボタンフラグ true= 編集可能*/
	boolean isEditFlg;
	String[] arrayMethod ;
	String[] arrayEventID ;
	boolean[] arrayIsTodo;


	/**
	 * 同期フラグ false = 同期実行なし（初期値）
	 */
	private boolean isSync = false;

	@Override
	protected void onStart() {

		super.onStart();
		// Reports the screen start to the analysis helper each time the activity becomes visible.
		AnalyzeUtil.reportActivityStart(this);
	}

	@Override
	protected void onRestart(){

		super.onRestart();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Column names are needed by the delete methods, so the manager is built first.
		super.onCreate(savedInstanceState);
		columnNameManager = new ColumnNameManager(this);
		//TitleBar非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Keeps the soft keyboard closed, since this screen only displays data.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mContext = this;
		this.prepare = new PrepareEventData(mContext);
		// Falls back to "google" when no storage place is saved; every branch below treats any
		// value other than "local" like "google" for URIs.
		save_place = EleNotePackageUtil.getEleNotePreference(mContext).getString("save_location", "google");
		ver = Integer.parseInt(Build.VERSION.SDK);
		if(save_place.equals("local")){
			sendEventsUri = TABLE_EVENTS;
			sendReminders = TABLE_REMINDERS;
		}else{
			if(ver<8){
				sendEventsUri = Uri.parse( "content://calendar/events" );
				sendReminders = Uri.parse( "content://calendar/reminders" );
				sendCalendarsUri = TABLE_CALENDARS;
			}else{
				sendEventsUri = Uri.parse( "content://com.android.calendar/events" );
				sendReminders = Uri.parse("content://com.android.calendar/reminders");
				sendCalendarsUri = Uri.parse("content://com.android.calendar/calendars");
			}
		}

		// Cancels the notification whose id arrived as the "id" extra, so opening the event from a
		// notification clears it; a missing extra cancels id 0.
		Intent oldIntent = getIntent();
		if(oldIntent != null){
			int id = oldIntent.getIntExtra("id", 0);
			NotificationManager mManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			mManager.cancel(id);
		}

    	//IntentからdayDataとeventIDを受け取る
		Bundle bundle = getIntent().getExtras();
		// Two launch shapes are accepted: "select_id" with "select_day_start", or, when
		// "select_id" is absent, the int "eventID" with "startTime".
		if (bundle != null) {
        	this.event_id = bundle.getString("select_id");
			this.start_day = bundle.getLong("select_day_start");
			this.select_View_id = bundle.getInt("select_calendar");
			/*editflgを受け取る。eventflgが存在しない場合はfalseを入れる*/
			isEditFlg = getIntent().getBooleanExtra("isEdit", false);
			// The int extra is converted to a string so later code can treat both launch shapes
			// the same; a missing "eventID" yields "0".
			if(this.event_id == null){
				this.event_id = Integer.toString(bundle.getInt("eventID"));
				this.start_day = bundle.getLong("startTime");
			}
		}

		// A zero start day skips the time zone correction and is passed to PrepareEventData
		// unchanged.
		if(this.start_day != 0){
			Date logDate =  new Date();
			logDate.setTime(this.start_day);

			LogWriter.d(TAG, "select_start_day_beforeCast----->"+logDate.toGMTString());
			Calendar castCal = Calendar.getInstance();
			castCal.setTimeZone(TimeZone.getTimeZone("UTC"));

			//dayDataをgetRawOffsetを除いて修正(NOTIFICATIONからの場合は除かない)
			if(getIntent().getBooleanExtra("is_from_alarm", false)){
				castCal.setTimeInMillis(this.start_day);
			}else{
				castCal.setTimeInMillis(this.start_day-TimeZone.getDefault().getRawOffset());
			}


			// Reading the value back from the UTC calendar returns the same millisecond count that
			// was set.
			this.start_day = castCal.getTimeInMillis();
			castCal.setTimeZone(TimeZone.getDefault());
			LogWriter.d(TAG,"TimeZone.getDefault----->"+TimeZone.getDefault());

			// The DST offset is read from a calendar switched to the default zone and subtracted
			// only when that zone's raw offset is non-zero; in a zone without daylight saving the
			// offset is 0 and nothing changes.
			if(TimeZone.getDefault().getRawOffset() != 0){
				this.start_day -= (long)castCal.get(Calendar.DST_OFFSET);
			}
			LogWriter.d(TAG,"DST_OFFSET------>"+castCal.get(Calendar.DST_OFFSET));
			Date logDate1 =  new Date();
			logDate1.setTime(this.start_day);
			LogWriter.d(TAG,"select-day------->"+logDate1.toGMTString());
		}


		// The event id must be numeric; parseInt throws if the extras gave no usable id. The id
		// and day must be set before execute, which fills the getters read below.
		this.prepare.setEvent_id(Integer.parseInt(event_id));
		this.prepare.setSelect_day(this.start_day);
		this.prepare.execute();

		// These four values are cached because the delete paths use them after the dialogs close,
		// without asking PrepareEventData again.
		startDate = this.prepare.getLongStartDay();
		endDate = this.prepare.getLongEndDay();
		allDay = this.prepare.getAllDay();
		rrule = this.prepare.getRrule();

		setContentView(R.layout.calendar_plan_view_main);
		// Also re-fetched in onResume, because onActivityResult drops the manager after removing
		// location updates.
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		//Viewのアサイン

		this.titleTV = (TextView)findViewById(R.id.TitleText);
		this.startDateTV = (TextView)findViewById(R.id.StartDate);
		this.endDateTV = (TextView)findViewById(R.id.EndDate);
		this.startTimeTV = (TextView)findViewById(R.id.StartTime);
		this.endTimeTV = (TextView)findViewById(R.id.EndTime);
		this.containTV = (TextView)findViewById(R.id.Content);
		this.placeTV = (TextView)findViewById(R.id.Place);
		this.editButton = (Button)findViewById(R.id.EditButton);
		this.deleteButton = (Button)findViewById(R.id.DeleteButton);
		this.finishButton = (Button)findViewById(R.id.FinishButton);
		this.replicaButton = (Button)findViewById(R.id.ReplicaButton);
		this.mapButton = (ImageButton)findViewById(R.id.MapButton);

		this.editButton.setOnClickListener(this);
		this.deleteButton.setOnClickListener(this);
		this.finishButton.setOnClickListener(this);
		this.replicaButton.setOnClickListener(this);
		this.mapButton.setOnClickListener(this);

		// A long press on the map button opens the context menu built in onCreateContextMenu.
		registerForContextMenu(mapButton);
		//AccessLevelが600未満の場合は、編集・削除を禁止する
    	if(prepare.getAccessLevel(prepare.getCalGroup())<600) {
    		//編集ボタンの表示を隠す
    		this.editButton.setVisibility(View.GONE);
    		//削除ボタンの表示を隠す
    		this.deleteButton.setVisibility(View.GONE);
    	}else{
    		//編集ボタンの表示
    		this.editButton.setVisibility(View.VISIBLE);
    		//削除ボタンの表示
    		this.deleteButton.setVisibility(View.VISIBLE);
    	}

    	//response処理
    	//レイアウト
    	this.dragDrop = new DragDropListView(this);
    	// The helper is configured before setInformationData runs, since that method hands it the
    	// lists and calls infoAddButtonVisible.
    	dragDrop.setSave_place(save_place);
    	//スクロールバー
    	scroll = (ScrollView)findViewById(R.id.ScrollView01);
    	// Touches on the scroll view go to the drag helper so a dragged row can scroll the list.
    	scroll.setOnTouchListener(dragDrop);
    	dragDrop.setScroll(scroll);
    	infoMainLayout = (LinearLayout) findViewById(R.id.AddInfoList);
    	infoAddButton = (Button) findViewById(R.id.AddInformationButton);
    	dragDrop.setInfoAddButton(infoAddButton);
    	//IntentActionAddInformation
    	this.intent = new Intent();
    	// The same Intent object is shared with the helper and later passed to setResult, so
    	// extras written on either side reach the caller.
    	dragDrop.setRetIntent(this.intent);

    	dragDrop.setResultValuesmanager(this.retValueManager);
    	inflater = LayoutInflater.from(this);

    	//intentAction
		dragDrop.setIntentAction(EleNotePackageUtil.getContentGetIntentAction(mContext));
    	// Tells the helper which event its attached rows belong to when it writes them to the
    	// database.
    	dragDrop.setEvent_id(Integer.parseInt(event_id));
    	dragDrop.setPlanViewFlg(true);

		//各TextViewにデータを設定
		this.titleTV.setText(this.prepare.getTitle());
		this.startDateTV.setText(this.prepare.getStrStartDate());
		this.endDateTV.setText(this.prepare.getStrEndDate());
		this.startTimeTV.setText(this.prepare.getStrStartTime());
		this.endTimeTV.setText(this.prepare.getStrEndTime());
		SpannableString containSpannableString;
		// A null description leaves the view empty; a SpannableString buffer is used so the
		// movement method set next can handle it.
		if(this.prepare.getContain() != null){
			containSpannableString = new SpannableString(this.prepare.getContain());
			this.containTV.setText(containSpannableString,TextView.BufferType.SPANNABLE);
		}
		this.containTV.setMovementMethod(new Org050MovementMethod());
		this.placeTV.setText(this.prepare.getPlace());
		// The map button is only enabled when a place is set, because goMapFromAddress geocodes
		// that text.
		if(this.placeTV.getText() == null || this.placeTV.getText().equals("")){
			this.mapButton.setEnabled(false);
		}else{
			this.mapButton.setEnabled(true);
		}
		// Attached rows are loaded last, after dragDrop has its layout, scroll view and add
		// button.
		setInformationData();

	}

	// 付加情報を設定する
	/**
	 * setInformationData
	 */
	public void setInformationData()
	{
		// Reads the attached rows of this event from the local Information table in _orderNo order
		// and adds one view per row. _myName is "CalendarGoogle" in "google" mode and "Calendar"
		// otherwise, so the two storage places keep separate rows for the same numeric event id.
		String myName;

		MainDBHelper dbHelper = new MainDBHelper(this);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        InformationDAO infoDAO = new InformationDAO(db) ;

		if(save_place.equals("google")){
			myName = "'CalendarGoogle'";
		}else{
			myName = "'Calendar'";
		}

		String[] projection = new String [] {
			    "_id",
			    "_myName",
				"_myRowId",
				"_targetUri",
				"_iconUri",
				"_orderNo"
			};

		// The filter is built by string concatenation; event_id is numeric and myName already
		// carries its SQL quotes, so the clause reads like _myRowId=12 AND _myName='Calendar'.
		Cursor cursor = infoDAO.query("Information", projection, "_myRowId" + "=" + event_id + " AND " +
				 "_myName" + "=" + myName,
				null, null, null, "_orderNo");

		if (cursor != null)
		{

			// Each row keeps its saved _id so a later delete can remove exactly that database row.
			while (cursor.moveToNext())
			{
				String _id=cursor.getString(cursor.getColumnIndex("_id"));
				String _targetUri=cursor.getString(cursor.getColumnIndex("_targetUri"));
				String _iconUri=cursor.getString(cursor.getColumnIndex("_iconUri"));
				InformationClipboard information = new InformationClipboard(mContext);

		    	String _title = information.getInformationTitle(_targetUri);

		    	// When the target no longer exists the row still appears, titled with the
		    	// informationNoTitle string, so the user can remove it.
		    	if (!information.isExistData(_targetUri))
		    	{
		    		_title  = mContext.getResources().getString(R.string.informationNoTitle);
		    	}

				addInformationData(_iconUri,_title,_targetUri,_id);

			}

			// Hands the list layout and the three aligned lists to the drag helper after loading,
			// so reordering, jumping and deleting work on the same positions.
			dragDrop.setInfoLayoutMain(infoMainLayout);
			dragDrop.setInfoNo(infoAddNo);
			dragDrop.setJumpUriList(jumpUriList);
			dragDrop.setInformationIdList(informationIdList);
			dragDrop.infoAddButtonVisible();
		}

		// Closing the database here means each call opens and closes its own connection; the
		// method is called again after results that require a reload.
		cursor.close();
		db.close();
	}

	/**
	 * addInformationData
	 *
	 * @param iconUri   アイコンURI
	 * @param title     title
	 * @param targetUri targetURI
	 * @param infoId    infoID
	 */
	public final void addInformationData(String iconUri,String title,String targetUri,String infoId)
	{
		// Adds one attached-row view and appends to jumpUriList, informationIdList and infoAddNo
		// in the same order, so index i in each list matches child i of infoMainLayout.
		// onActivityResult passes infoId "0" for rows not yet saved.
		ContentResolver cr;
		cr = this.getContentResolver();
		mainView = this.inflater.inflate(jp.co.velbemex.android.elenote.R.layout.calendar_list_item, null);
		infoLayout = (LinearLayout) mainView.findViewById(jp.co.velbemex.android.elenote.R.id.InfoLinear).findViewById(jp.co.velbemex.android.elenote.R.id.InformationLinear);
		dragLayout = (LinearLayout)infoLayout.findViewById(jp.co.velbemex.android.elenote.R.id.infoDragIcon);
		// Long-pressing the drag icon or title starts a drag handled by the helper; a plain click
		// on the title also goes to the helper.
		dragLayout.setOnLongClickListener(dragDrop);

		imageIcon = (ImageView)dragLayout.findViewById(jp.co.velbemex.android.elenote.R.id.infoImageView);
		// A missing icon gives a null bitmap, which leaves the image empty; the tag keeps the icon
		// URI with the view.
		imageIcon.setImageBitmap(loadBitmapFromContentUri(cr,Uri.parse(iconUri)));
		imageIcon.setTag(iconUri);

		tvTitle = (TextView) infoLayout.findViewById(jp.co.velbemex.android.elenote.R.id.infoTextView);
		tvTitle.setOnClickListener(dragDrop);
		tvTitle.setOnLongClickListener(dragDrop);
		tvTitle.setOnTouchListener(dragDrop.getMyOnTouch());
		tvTitle.setText(title);

		btDelete = (Button) infoLayout.findViewById(jp.co.velbemex.android.elenote.R.id.infoImageButton);
		// Delete buttons are routed to this activity's onClick, which recognises them by the
		// infoImageButton id rather than by reference.
		btDelete.setOnClickListener(this);

		infoMainLayout.addView(mainView);

		jumpUriList.add(targetUri);
		informationIdList.add(Integer.parseInt(infoId));

		// infoAddCnt only grows, so infoAddNo holds increasing order numbers even after earlier
		// rows were removed.
		infoAddNo.add(infoAddCnt);

		infoAddCnt++;

		// Drawing cache is enabled so the row's image can be captured.
		mainView.setDrawingCacheEnabled(true);

	}

	/*
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public final void onClick(View v) {
		// Edit and copy both open CalendarEditPlanActivity with request code INTENT_JUMP and
		// "isEdit" false; copy also sends "isReplica" true.
		if(v == this.editButton){
			Intent intent = new Intent(
					mContext,
					CalendarEditPlanActivity.class
					);
    		/*Bundleでeventidを渡す*/
    		intent.putExtra("select_id",this.event_id);
    		intent.putExtra("select_day_start",this.start_day);
    		intent.putExtra("select_calendar",this.select_View_id);
    		/*Edit*/
    		intent.putExtra("isEdit",false);
    		startActivityForResult(intent, INTENT_JUMP);
		}else if(v == this.deleteButton){
			// A null or empty rrule means a single event, so only a confirm dialog for deleting
			// the whole event is shown; recurring events first offer three choices.
			if((this.prepare.getRrule()==null)||(this.prepare.getRrule().equals(""))){
				//単発の場合は削除
				new AlertDialog.Builder(mContext)
				.setTitle(R.string.planDeleteTitle)
				.setMessage(R.string.DeleteMessage)
				.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int whichButton) {
    	            	allDeleteExecute();
                    }
            	})
      		  	.setNegativeButton(R.string.cancel, null)
            	.show();
				return;
			}

			// The choice index maps to the entries of planDeleteArray: 0 only this occurrence, 1
			// the whole series, 2 this occurrence and later ones.
			CharSequence[] items = getResources().getStringArray(R.array.planDeleteArray);
			//単発以外の場合は、複数選択画面表示
			new AlertDialog.Builder(this)
				.setTitle(R.string.planDeleteTitle)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						switch(item){
							case 0:
								//この予定のみ削除処理
								new AlertDialog.Builder(mContext)
								.setTitle(R.string.planDeleteTitle)
								.setMessage(R.string.DeleteMessage)
								.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				            		public void onClick(DialogInterface dialog, int whichButton) {
				            			thisDeleteExecute();
				                    }
				            	})
				      		  	.setNegativeButton(R.string.cancel, null)
				            	.show();
								break;
							case 1:
	    						//全予定の削除処理
								new AlertDialog.Builder(mContext)
								.setTitle(R.string.planDeleteTitle)
								.setMessage(R.string.DeleteMessage)
								.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				            		public void onClick(DialogInterface dialog, int whichButton) {
				            			allDeleteExecute();
				                    }
				            	})
				      		  	.setNegativeButton(R.string.cancel, null)
				            	.show();
								break;
							case 2:
								//以降の予定の削除処理
								new AlertDialog.Builder(mContext)
								.setTitle(R.string.planDeleteTitle)
								.setMessage(R.string.DeleteMessage)
								.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				            		public void onClick(DialogInterface dialog, int whichButton) {
				            			afterDeleteExecute();
				                    }
				            	})
				      		  	.setNegativeButton(R.string.cancel, null)
				            	.show();
								break;
						}
					}
				})
				.show();
		}else if(v == this.finishButton){
			// Finishes with whatever result an earlier action set; with no earlier action no
			// result was set.
			finish();
		}else if(v == this.replicaButton){

			new AlertDialog.Builder(mContext)
				.setTitle(R.string.ReplicaTitle)
				.setMessage(R.string.ReplicaDialogTitle)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			//Eventdataの挿入画面を表示
            			Intent intent = new Intent(
    							mContext,
    							CalendarEditPlanActivity.class
    							);
    	        		/*Bundleでeventidを渡す*/
    	        		intent.putExtra("select_id",event_id);
    	        		intent.putExtra("select_day_start",start_day);
    	        		intent.putExtra("select_calendar",select_View_id);
    	        		/*Edit*/
    	        		intent.putExtra("isEdit",false);
    	        		intent.putExtra("isReplica",true);
    	        		startActivityForResult(intent, INTENT_JUMP);
                    }
            	})
      		  	.setNegativeButton(R.string.no, null)
            	.show();
		}else if(v == this.mapButton){
			// Tapping the map button goes straight to the map; the context menu gives the
			// directions option.
			goMapFromAddress();
		}else if(v.getId() == jp.co.velbemex.android.elenote.R.id.infoImageButton)
		{
			// The dialog opens and the result is marked as an "update" for this event straight
			// away, without waiting for the user to confirm the removal.
			infoDeleteExecute(v);
			arrayMethod = new String[] {"update"};
			arrayEventID = new String[] {event_id};
			arrayIsTodo = new boolean[]{false};
	    	retValueManager.setValues(arrayEventID,arrayMethod,arrayIsTodo);

	    	retValueManager.setResultIntent(this.intent);
			setResult(RESULT_OK,this.intent);
		}
	}

	/** 付加情報を削除する処理
	 *
	 * @param v 削除ボタン
	 */
	public void infoDeleteExecute(final View v)
    {
    	// On confirmation, removes one attached row from the layout and from the aligned lists at
    	// the same index, then deletes its database row and rewrites the remaining rows through
    	// the helper.
    	new AlertDialog.Builder(this.mContext)
		.setTitle(jp.co.velbemex.android.elenote.R.string.INFORMATION)
		.setMessage(jp.co.velbemex.android.elenote.R.string.DeleteMessage)
		.setPositiveButton(jp.co.velbemex.android.elenote.R.string.yes, new DialogInterface.OnClickListener() {
			// The row index is the position of the button's grandparent in infoMainLayout, so it
			// depends on the nesting in calendar_list_item.
			public void onClick(DialogInterface dialog, int whichButton) {
				//削除実行

				//RelativeLayoutを取得
				int index = infoMainLayout.indexOfChild((View) v.getParent().getParent());
				//LinearLayoutから該当Layoutを削除
				infoMainLayout.removeViewAt(index);
				infoMainLayout.invalidate();
				// index is a primitive int, so List<Integer>.remove(int) removes by position, not
				// the Integer equal to index.
				infoAddNo.remove(index);
				jumpUriList.remove(index);
				//addButton表示
			    if(infoAddButton != null)infoAddButton.setVisibility(Button.VISIBLE);
				//DBdelete処理
				//addDB処理

				dragDrop.deleteInformationData(informationIdList.remove(index));

				// The name given to insertInfoDB has no SQL quotes here, unlike the query filters
				// that add them.
				String save_name;
				if(save_place.equals("google")){
					save_name = "CalendarGoogle";
				}else{
					save_name = "Calendar";
				}
				dragDrop.insertInfoDB(Integer.parseInt(event_id),save_name,false);



			}
		})
		.setNegativeButton(jp.co.velbemex.android.elenote.R.string.no, null)
		.show();
    }

	/**
	 * マップからの処理
	 */
	private void goMapFromAddress(){
		// Geocodes the place text with MapGet and opens a geo URI at the found coordinates with
		// zoom 19, such as geo:0,0?q=12.5,45.25&z=19; when no address is found a toast is shown
		// instead.
		Address ad;
		MapGet mg = new MapGet(this.mContext);
		ad = mg.getXYFromAdress(this.placeTV.getText().toString());
		if(ad != null){
			Double ido = ad.getLatitude();
			Double keido = ad.getLongitude();
			Uri uri = Uri.parse("geo:0,0?q="+ido+","+keido+"&z=19");
			Intent mapIntent = new Intent(Intent.ACTION_VIEW,uri);
			startActivityForResult(mapIntent,0);
		}else{
			Toast toast = Toast.makeText(this.mContext, this.mContext.getResources().getString(R.string.GetMapFailure),Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * 削除処理（この予定のみ）
	 */
	public final void thisDeleteExecute(){

		// Removes one occurrence of a recurring event by inserting a new event row with
		// eventStatus 2 and originalInstanceTime set to the chosen occurrence start, while the
		// series row stays; local reminders are then re-sent and the screen finishes with an
		// "update" result.
		ContentResolver cr = mContext.getContentResolver();
    	//delete処理
		ContentValues values = new ContentValues();
	    String where = "Events._id" + "=" + Integer.parseInt(event_id);
	    String orderBy = "Events._id";
	    // Above SDK 7 the "Events." table prefix is stripped, so "Events._id=12" becomes "_id=12"
	    // and the order column becomes "_id".
	    if(ver>7){
	    	where = where.replaceAll("Events._id=", "_id=");
	    	orderBy = orderBy.replaceAll("Events._id", "_id");
	    }
		Cursor cursor = cr.query(this.sendEventsUri, columnNameManager.getEventTable().COLUMNS,where,null,orderBy);
		String alarmTitle = "";
		String alarmStartTime = "";
		long lDate;
		if(cursor != null && cursor.moveToNext()){
			// Values are read by position in columnNameManager's projection: index 8 becomes
			// calendar_id, 1 the title, 4 the all-day flag, 2 the stored start and 10 the sync id.
			values.put("calendar_id", cursor.getString(8));
			values.put("title", cursor.getString(1));

			alarmTitle = cursor.getString(1);

			// Index 4 equal to "0" is a timed event: the cached start and end are stored as they
			// are and the alarm uses the stored start.
			if(cursor.getString(4).equals("0")){
				values.put("dtstart",startDate);
				alarmStartTime = cursor.getString(2);

				values.put("dtend",endDate);

				// allDay is the PrepareEventData value, so the time zone choice can differ from
				// the cursor's flag checked just above.
				if(allDay==1){
					values.put("eventTimezone", TimeZone.getDefault().getDisplayName(Locale.ENGLISH));
					LogWriter.d(TAG,"allDAy=1 -----eventTimezone--->"+ TimeZone.getDefault().getDisplayName(Locale.ENGLISH));
				}else{
					Time eventTime = new Time();
					LogWriter.d(TAG,"allDAy=0 -----eventTimezone--->"+ eventTime.timezone);
					values.put("eventTimezone", eventTime.timezone);
				}
				values.put("originalInstanceTime", startDate);
				lDate = endDate;
			}else{
				// All-day event: the stored start loses the default raw offset and the DST offset
				// of a UTC calendar. Example at +9 hours: 86,400,000 becomes 54,000,000.
				alarmStartTime = cursor.getString(cursor.getColumnIndex("dtstart"));
				Calendar offsetCal = Calendar.getInstance();
				offsetCal.setTimeZone(TimeZone.getTimeZone("UTC"));
				alarmStartTime = Long.toString(Long.parseLong(alarmStartTime)-TimeZone.getDefault().getRawOffset()-offsetCal.get(Calendar.DST_OFFSET));
				// Start, end and instance time are moved to 00:00 UTC of their local date by
				// getLongDayOnley, matching the "UTC" time zone stored next.
				values.put("dtstart", getMillsUTC(startDate));
				values.put("dtend", getMillsUTC(endDate));
				values.put("eventTimezone", "UTC");
				values.put("originalInstanceTime", getMillsUTC(startDate));

				lDate = getMillsUTC(endDate);
			}

			values.put("allDay", Integer.parseInt(cursor.getString(4)));
			values.put("originalAllDay", Integer.parseInt(cursor.getString(4)));
			// 2 = キャンセル済み
			values.put("eventStatus",2);

			// Locally stored rows get a _sync_id: the series' own sync id when it has one,
			// otherwise this event id, so the new row stays linked to its series.
			if(save_place.equals("local")){
				String strSyncID = cursor.getString(10);
				if(strSyncID != null && !strSyncID.equals("")){
					//連携を解除しない連携IDを設定
					values.put("_sync_id", strSyncID);
				}else{
					//ローカルDB,icsの場合、を_sync_idを利用するのでここで設定する
					values.put("_sync_id", this.event_id);
				}
				values.put("hasAlarm", 0);
				values.put("lastDate",lDate);
			}else{
				values.put(columnNameManager.getEventTable().COLUMN_NAME_SYNC_ID_STRING,
						cursor.getString(10));
			}
			// All events are queried only to see whether the provider has a "_sync_account_type"
			// column; if so the new row is tagged with "com.google".
			Cursor gCursor = cr.query(this.sendEventsUri, null,null, null, null);
			if(gCursor != null){
				if(gCursor.getColumnIndex("_sync_account_type") != -1){
					values.put("_sync_account_type", "com.google");
				}
				gCursor.close();
			}
		    // The insert comes before the alarm step so the reminders are re-sent only after the
		    // exception row exists.
		    cr.insert(sendEventsUri, values);
			if(save_place.equals("local")){
		    	String[] aProjection = new String[]{
						"_id",
						"event_id",
						"minutes",
					};
		    	where = "event_id="+event_id;
		    	// For each local reminder the pending broadcast is cancelled using the reminder
		    	// _id as request code, its notification is cleared, and an ".Alarm" broadcast with
		    	// title, start time, rrule and minutes asks for the alarm to be set again.
		    	Cursor aCursor = cr.query(TABLE_REMINDERS,aProjection, where, null, null);

		    	AlarmManager alarmM = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		    	NotificationManager notificationM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		    	Intent intent;
		    	if(aCursor != null){
					while(aCursor.moveToNext()){
						//アラームのキャンセル
						String createID = aCursor.getString(aCursor.getColumnIndex("_id"));
						intent = new Intent(EleNotePackageUtil.getPackageName(mContext)+".Notification");
						alarmM.cancel(PendingIntent.getBroadcast(mContext, Integer.parseInt(createID), intent, 0));
						notificationM.cancel(Integer.parseInt(createID));

						//アラームの設定のやり直し
						String preTime = alarmStartTime;
			    		intent = new Intent(EleNotePackageUtil.getPackageName(mContext)+".Alarm");
			    		intent.putExtra("time", preTime);
			    		String title = alarmTitle;
			    		intent.putExtra("title", title);
			    		int reminders_id = Integer.parseInt(createID);
			    		intent.putExtra("reminders_id", reminders_id);
			    		intent.putExtra("event_id",aCursor.getString(aCursor.getColumnIndex("event_id")));
			    		intent.putExtra("rrule", rrule);
			    		intent.putExtra("minutes",aCursor.getString(aCursor.getColumnIndex("minutes")));
			    		mContext.sendBroadcast(intent);
					}
					aCursor.close();
				}
		    }


			//ウィジェットの更新
			Intent intentWidgetService = new Intent( "jp.co.velbemex.android.elenote.AppWidgetUpdate" );
			startService( intentWidgetService );
		}
		if(cursor != null){
			cursor.close();
		}
		// Sync, toast and result happen even when the cursor was empty or null.
		executeGoogleSync();
		Toast.makeText(this.mContext, R.string.DeleteOkMessage,Toast.LENGTH_SHORT).show();
		arrayMethod = new String[] {"update"};
		arrayEventID = new String[] {event_id};
		arrayIsTodo = new boolean[]{false};
		retValueManager.setValues(arrayEventID,arrayMethod,arrayIsTodo);
    	retValueManager.setResultIntent(this.intent);
		setResult(RESULT_OK,this.intent);
		finish();
	}

	/**
	 * Reduces a time to 00:00 UTC of its local date through getLongDayOnley; 0 comes back if that
	 * conversion fails.
	 */
	public long getMillsUTC(long strMill){
    		strMill = getLongDayOnley(strMill);
    	return strMill;
    }


    /**
     * 削除処理（以降の予定）
     */
	public final void afterDeleteExecute(){
		// Ends a recurring series just before the chosen occurrence: an UNTIL date is written into
		// the rrule and the series row is updated. When the chosen occurrence is the first one,
		// everything is deleted through allDeleteExecute instead.
		Time date;
		String strUntil = "";
		String alarmTitle = "";
		String alarmStartTime = "";
		long strDBstartDate = 0;
		int mCalendarID = 0;
		// Timed events get a UTC date-time UNTIL from format2445 with a "Z" suffix. In zones whose
		// display name contains "GMT", a DAILY rule ends at the chosen start itself; every other
		// case ends 86,400,000 ms earlier.
		if(allDay == 0){
			date = new Time();
			if(TimeZone.getDefault().getDisplayName().indexOf("GMT")!=-1){
				if(rrule.indexOf("DAILY")!=-1){

					date.set(startDate);
				}else{
					date.set(startDate - oneDayMills);
				}
			}else{
				date.set(startDate - oneDayMills);
			}
			strUntil = date.format2445();
			rrule = prepare.setRruleString(rrule, strUntil, "Z");
		}else{
			// All-day events get a plain yyyyMMdd UNTIL for the day before the chosen occurrence,
			// with no time zone suffix.
			Date date2 = new Date();
			date2.setTime(startDate - oneDayMills);
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			strUntil = format.format(date2);
			rrule = prepare.setRruleString(rrule, strUntil, "");
		}

		// Stored as lastDate in local mode, so the local table knows the series now ends one day
		// before the chosen start.
		long lDate = startDate - oneDayMills;
		ContentResolver cr = mContext.getContentResolver();

    	//delete処理
		ContentValues values = new ContentValues();
	    String where = "Events._id" + "=" + Integer.parseInt(event_id);
	    String orderBy = "Events._id";

	    if(ver>7){
	    	where = where.replaceAll("Events._id=", "_id=");
	    	orderBy = orderBy.replaceAll("Events._id", "_id");
	    }

		Cursor cursor = cr.query(this.sendEventsUri, columnNameManager.getEventTable().COLUMNS,where,null,orderBy);
		if(cursor != null){
			if(cursor.moveToNext()){
				alarmTitle = cursor.getString(1);
				long strOldStart = cursor.getLong(2);
				Calendar endCal = Calendar.getInstance();
				endCal.setTimeZone(TimeZone.getTimeZone("UTC"));
				endCal.setTimeInMillis(strOldStart);
				date = new Time();


				if(allDay == 1){
					//yyyyMMdd宣言タイプ
					date.timezone = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
				}

				// For all-day rows the Time carries the default zone's English display name;
				// normalize(true) returns the stored start as milliseconds, and switchTimezone
				// afterwards does not change Times.
				date.set(cursor.getLong(2));
				long Times = date.normalize(true);
				date.switchTimezone("UTC");

				if(allDay == 1){
					// All-day rows are rewritten with dtstart, time zone and a duration of "P" +
					// days + "D", where the day count comes from PlanBarSet.ChangeMillDay applied
					// to the parsed duration column at index 6.
					values.put("dtstart", Times);
					alarmStartTime = cursor.getString(2);
					Calendar offsetCal = Calendar.getInstance();
					offsetCal.setTimeZone(TimeZone.getTimeZone("UTC"));
					alarmStartTime = Long.toString(Long.parseLong(alarmStartTime)-TimeZone.getDefault().getRawOffset()-offsetCal.get(Calendar.DST_OFFSET));
					values.put("eventTimezone", TimeZone.getDefault().getDisplayName(Locale.ENGLISH));
					String duration = cursor.getString(6);
					long longDuration = prepare.getDurationLongVer(duration);
					values.put("duration", "P"+PlanBarSet.ChangeMillDay(longDuration)+"D");
					// The stored start minus the raw offset, so it can be compared with the
					// shifted startDate at the end.
					strDBstartDate = Times - TimeZone.getDefault().getRawOffset();
				}else{
					// Timed rows keep their stored start unchanged, so only the rrule and, in
					// local mode, lastDate change.
					values.put("dtstart", cursor.getString(2));
					alarmStartTime = cursor.getString(2);
					strDBstartDate = cursor.getLong(2);
				}


				values.put("rrule", rrule);
				if(save_place.equals("local")){
					values.put("lastDate",lDate);
				}
				mCalendarID = cursor.getInt(8);
			}
			cursor.close();
		}


		// If the provider exposes a sync account type, the account of the event's calendar
		// (mCalendarID from index 8) is copied into the update, together with the type
		// "com.google".
		Cursor gCursor = cr.query(this.sendEventsUri, null,null,null,null);
		if(gCursor != null){
			if(gCursor.getColumnIndex("_sync_account_type") != -1){
				where = "Calendars._id="+mCalendarID;

				if(ver>7){
			    	where = where.replaceAll("Calendars._id=", "_id=");
			    }
				Cursor calCur = cr.query(this.sendCalendarsUri, null,where,null,null);
				if(calCur != null){
					if(calCur.moveToNext()){
						if(calCur.getColumnIndex("_sync_account") != -1){
							values.put("_sync_account", calCur.getString(calCur.getColumnIndex("_sync_account")));
						}
					}
					calCur.close();
				}

				values.put("_sync_account_type", "com.google");
			}
			gCursor.close();
		}

		// Local alarms are re-sent with the shortened rrule, so the alarm receiver sees the new
		// end of the series.
		if(save_place.equals("local")){
	    	String[] aProjection = new String[]{
					"_id",
					"event_id",
					"minutes",
				};
	    	where = "event_id="+event_id;
	    	Cursor aCursor = cr.query(TABLE_REMINDERS,aProjection, where, null, null);

	    	AlarmManager alarmM = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    	NotificationManager notificationM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    	Intent intent;
	    	if(aCursor != null){
				while(aCursor.moveToNext()){
					//アラームのキャンセル
					String createID = aCursor.getString(0);
					intent = new Intent(EleNotePackageUtil.getPackageName(mContext)+".Notification");
					alarmM.cancel(PendingIntent.getBroadcast(mContext, Integer.parseInt(createID), intent, 0));
					notificationM.cancel(Integer.parseInt(createID));

					//アラームの設定のやり直し
					String preTime = alarmStartTime;
		    		intent = new Intent(EleNotePackageUtil.getPackageName(mContext)+".Alarm");
		    		intent.putExtra("time", preTime);
		    		String title = alarmTitle;
		    		intent.putExtra("title", title);
		    		int reminders_id = Integer.parseInt(createID);
		    		intent.putExtra("reminders_id", reminders_id);
		    		intent.putExtra("event_id",aCursor.getString(aCursor.getColumnIndex("event_id")));
		    		intent.putExtra("rrule", rrule);
		    		intent.putExtra("minutes",aCursor.getString(aCursor.getColumnIndex("minutes")));
		    		mContext.sendBroadcast(intent);
				}
				aCursor.close();
			}
	    }


		// Equal start times mean the chosen occurrence is the first of the series, and ending the
		// series before it would leave nothing, so the whole event is deleted; allDeleteExecute
		// sets the result and finishes itself, hence the return.
		if(startDate!= strDBstartDate){
		    // The update goes to the row URI built as the events URI plus "/" plus the event id,
		    // with no selection.
		    Uri sendUri = Uri.parse(this.sendEventsUri.toString() + "/" + event_id);
		    cr.update(sendUri, values, null, null);
		}else{
			allDeleteExecute();
			return;
	    }

		executeGoogleSync();
		Toast.makeText(this.mContext, R.string.DeleteOkMessage,Toast.LENGTH_SHORT).show();
		arrayMethod = new String[] {"update"};
		arrayEventID = new String[] {event_id};
		arrayIsTodo = new boolean[]{false};
		retValueManager.setValues(arrayEventID,arrayMethod,arrayIsTodo);
    	retValueManager.setResultIntent(this.intent);
		setResult(RESULT_OK,this.intent);
		//ウィジェットの更新
		Intent intentWidgetService = new Intent( "jp.co.velbemex.android.elenote.AppWidgetUpdate" );
		startService( intentWidgetService );
		finish();
	}

	/**
	 * 削除処理（全ての予定）
	 */
	public final void allDeleteExecute(){
		// Deletes the event row, its attached rows and its reminders, cancels local alarms,
		// requests a sync and finishes with a "delete" result.
		ContentResolver cr = mContext.getContentResolver();

    	//delete処理
		int delCont = cr.delete(this.sendEventsUri, "_id="+ this.event_id, null);
	    // Attached rows and originalevents rows are only removed when the provider reports at
	    // least one deleted event row.
	    if (delCont != 0 ){
	    	deleteInformation(cr, Integer.parseInt(this.event_id), true);
	    }
	    if(save_place.equals("local")){
	    	String[] projection = new String[]{
					"_id",
					"event_id",
					"minutes",
				};
	    	String where = "event_id="+event_id;
	    	Cursor cursor = cr.query(TABLE_REMINDERS,projection, where, null, null);

	    	// Local reminders are read before the delete, because their _id values are needed to
	    	// cancel the pending alarm broadcasts and notifications.
	    	AlarmManager alarmM = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
	    	NotificationManager notificationM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    	Intent intent;
	    	if(cursor != null){
				while(cursor.moveToNext()){
					String createID = cursor.getString(cursor.getColumnIndex("_id"));
					intent = new Intent(EleNotePackageUtil.getPackageName(mContext)+".Notification");
					alarmM.cancel(PendingIntent.getBroadcast(mContext, Integer.parseInt(createID), intent, 0));
					notificationM.cancel(Integer.parseInt(createID));
				}
				cursor.close();
			}
	    	cr.delete(TABLE_REMINDERS, where, null);
	    }else{
	    	// Non-local reminders are deleted through the provider chosen in onCreate, with no
	    	// alarm cancelling here.
	    	String where = "event_id="+event_id;
	    	cr.delete(this.sendReminders, where, null);
	    }

		executeGoogleSync();
		endAfterDelete("delete");
	}

	/**
	 *　共通削除処理後の処理
	 * @param method 必要なメッソド
	 */
	public void endAfterDelete(String method){
		// Shared end of the delete paths: shows the toast, records the given method for this
		// event, marks "retStr" as "notCancel" and returns RESULT_OK, so a caller checking that
		// marker also closes. onActivityResult applies the same check to results from the edit
		// screen.
		Toast.makeText(this.mContext, R.string.DeleteOkMessage, Toast.LENGTH_SHORT).show();
		arrayMethod = new String[] {method};
		arrayEventID = new String[] {event_id};
		arrayIsTodo = new boolean[]{false};

    	this.intent.putExtra("retStr","notCancel");
		retValueManager.setValues(arrayEventID,arrayMethod,arrayIsTodo);
    	retValueManager.setResultIntent(this.intent);
		setResult(RESULT_OK,this.intent);

		//ウィジェットの更新
		Intent intentWidgetService = new Intent( "jp.co.velbemex.android.elenote.AppWidgetUpdate" );
		startService( intentWidgetService );
		finish();
	}

	/**
	 * 属する付加情報を削除する
	 * @param cr ContentResolver
	 * @param event_id ID
	 * @param isDelete isDelete
	 */
	public final void deleteInformation(ContentResolver cr, int event_id, boolean isDelete){
		// Removes the local Information rows of the event for the current storage place, and also
		// its originalevents rows when isDelete is true; the local database is closed before the
		// provider delete.
		String myName;

		MainDBHelper dbHelper = new MainDBHelper(this.mContext);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        InformationDAO infoDAO = new InformationDAO(db) ;

		if(save_place.equals("google")){
			myName = "'CalendarGoogle'";
		}else{
			myName = "'Calendar'";
		}

		String where = "_myRowId" + "=" + event_id + " AND " +
				 "_myName" + "=" + myName;

		infoDAO.delete("Information", where, null);

		db.close();

		if(isDelete){
			where = "event_id=" + event_id + " AND " + "save_place" + "='" + this.save_place + "'";
			cr.delete(TABLE_ORIGINALEVENTS, where, null);
		}
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning screen stops location updates; onResume fetches the manager again, and it
		// runs after this callback.
		super.onActivityResult(requestCode, resultCode, data);
		if(this.locationManager != null){
			this.locationManager.removeUpdates(this);
			this.locationManager = null;
		}
		if (resultCode == RESULT_OK) {	//保存されたとき
			// Request code 1 with RESULT_OK: each returned URI not yet in jumpUriList is added
			// with id "0", the lists are handed back to the helper and saved through insertInfoDB,
			// and the result becomes an "update" of this event unless the data carries its own
			// event arrays.
			if (requestCode == 1) { //return時の処理
				String[] retUri = data.getStringArrayExtra("retUri");
				if (retUri != null){
					int retDataCnt = retUri.length;
					String[] retTitle = data.getStringArrayExtra("retTitle");
					for (int i = 0;i < retDataCnt; i++){
						// Duplicate URIs are skipped, so the same target cannot appear twice in
						// the list.
						if (jumpUriList.indexOf(retUri[i]) == -1){
							//レイアウトに追加(ただし重複するURIは除外)
							LogWriter.d(TAG,"noSelect");
							addInformationData(retUri[i],retTitle[i],retUri[i],String.valueOf(0));
						} else{
							LogWriter.d(TAG,"selected");
						}
					}
					dragDrop.setInfoLayoutMain(infoMainLayout);
					dragDrop.setInfoNo(infoAddNo);
					dragDrop.setJumpUriList(jumpUriList);
					dragDrop.setInformationIdList(informationIdList);
					dragDrop.infoAddButtonVisible();
					String name;
					if(save_place.equals("google")){
						name = "CalendarGoogle";
					}else{
						name = "Calendar";
					}
					dragDrop.insertInfoDB(Integer.parseInt(event_id),name,false);

					arrayMethod = new String[] {"update"};
					arrayEventID = new String[] {event_id};
					arrayIsTodo = new boolean[]{false};
			    	retValueManager.setValues(arrayEventID,arrayMethod,arrayIsTodo);

					// When the returned data has "eventID", its method, eventID and isTodo arrays
					// replace the default "update" entry.
					if(data.getStringArrayExtra("eventID") != null){

						arrayMethod = new String[data.getStringArrayExtra("method").length] ;
						arrayEventID = new String[data.getStringArrayExtra("method").length] ;
						arrayIsTodo = new boolean[data.getStringArrayExtra("method").length];
						arrayMethod = data.getStringArrayExtra("method");
						arrayEventID = data.getStringArrayExtra("eventID");
						arrayIsTodo = data.getBooleanArrayExtra("isTodo");

				    	retValueManager.setValues(arrayEventID,arrayMethod,arrayIsTodo);
					}
					// isSync only moves from false to true, so a sync reported by any returning
					// screen is kept in the final result.
					if(!isSync) isSync = data.getBooleanExtra("isSync", false);
					this.intent.putExtra("isSync", isSync);
					retValueManager.setResultIntent(this.intent);
					setResult(RESULT_OK,this.intent);

				}
				// A reported sync may have changed the stored rows, so the list is cleared and
				// read again from the database.
				if(data.getBooleanExtra("isSync", false)){
					dragDrop.infoAllClear();
					setInformationData();
				}
			/*INTENT_JUMP*/
			}else if(requestCode == INTENT_JUMP) {
				String[] method = data.getStringArrayExtra("method");
				String[] eventID = data.getStringArrayExtra("eventID");
				boolean[] retIsTodo = data.getBooleanArrayExtra("isTodo");
				LogWriter.d(TAG, "retIsTodo.size!!!-->"+retIsTodo.length);

				if(data.getStringExtra("retStr").equals("notCancel")){
    				retValueManager.setValues(eventID,method,retIsTodo);
    				retValueManager.setResultIntent(this.intent);
    				setResult(RESULT_OK,this.intent);
    				this.finish();
				}else{
					retValueManager.setValues(eventID,method,retIsTodo);
    				retValueManager.setResultIntent(this.intent);
    				setResult(RESULT_OK,this.intent);
				}
			}else if(requestCode == 4){
				if(data != null){
					if(data.getStringArrayExtra("method") != null){
						arrayMethod = new String[] {"update"};
						arrayEventID = new String[] {event_id};
						arrayIsTodo = new boolean[]{false};
				    	retValueManager.setValues(arrayEventID,arrayMethod,arrayIsTodo);

						String[] method = data.getStringArrayExtra("method");
						String[] eventID = data.getStringArrayExtra("eventID");
						boolean[] retIsTodo = data.getBooleanArrayExtra("isTodo");
						retValueManager.setValues(eventID,method,retIsTodo);
					}
					if(!isSync) isSync = data.getBooleanExtra("isSync", false);
					this.intent.putExtra("isSync", isSync);
				}
				retValueManager.setResultIntent(this.intent);
				setResult(RESULT_OK,this.intent);
				dragDrop.infoAllClear();
				setInformationData();
			}

		}else if(requestCode == 4){
			if(data != null){
				if(data.getStringArrayExtra("method") != null){
					arrayMethod = new String[] {"update"};
					arrayEventID = new String[] {event_id};
					arrayIsTodo = new boolean[]{false};
			    	retValueManager.setValues(arrayEventID,arrayMethod,arrayIsTodo);

					String[] method = data.getStringArrayExtra("method");
					String[] eventID = data.getStringArrayExtra("eventID");
					boolean[] retIsTodo = data.getBooleanArrayExtra("isTodo");
					retValueManager.setValues(eventID,method,retIsTodo);
				}
				if(!isSync) isSync = data.getBooleanExtra("isSync", false);
				this.intent.putExtra("isSync", isSync);
			}
			retValueManager.setResultIntent(this.intent);
			setResult(RESULT_OK,this.intent);
			dragDrop.infoAllClear();
			setInformationData();
		}else if(requestCode == INTENT_JUMP) {
			if(data != null)
				if(data.getStringArrayExtra("method") != null){
					String[] method = data.getStringArrayExtra("method");
					String[] eventID = data.getStringArrayExtra("eventID");
					boolean[] retIsTodo = data.getBooleanArrayExtra("isTodo");
					LogWriter.d(TAG, "retIsTodo.size!!!-->"+retIsTodo.length);

					if(data.getStringExtra("retStr").equals("notCancel")){
	    				retValueManager.setValues(eventID,method,retIsTodo);
	    				retValueManager.setResultIntent(this.intent);
	    				setResult(RESULT_OK,this.intent);
	    				this.finish();
					}else{
						retValueManager.setValues(eventID,method,retIsTodo);
	    				retValueManager.setResultIntent(this.intent);
	    				setResult(RESULT_OK,this.intent);
					}
				}
			dragDrop.infoAllClear();
			setInformationData();
		}


		// For request code 1, title changes are applied whatever the result code.
		if (requestCode == 1){
			if (data != null){
			String[] retChangeUri = data.getStringArrayExtra("retChangeUri");
			String[] retChangeTitle = data.getStringArrayExtra("retChangeTitle");

			if (retChangeUri != null){
				this.setInformationTitleOnly( retChangeTitle,retChangeUri);
			}
			}
		}
		// Request code 1 results with data are written again regardless of the result code, so the
		// result also holds when the returning screen did not report RESULT_OK.
		if(requestCode == 1 && data != null){
			if(data.getStringArrayExtra("method") != null){
				arrayMethod = new String[] {"update"};
				arrayEventID = new String[] {event_id};
				arrayIsTodo = new boolean[]{false};
		    	retValueManager.setValues(arrayEventID,arrayMethod,arrayIsTodo);

				String[] method = data.getStringArrayExtra("method");
				String[] eventID = data.getStringArrayExtra("eventID");
				boolean[] retIsTodo = data.getBooleanArrayExtra("isTodo");
				retValueManager.setValues(eventID,method,retIsTodo);
			}
			if(!isSync) isSync = data.getBooleanExtra("isSync", false);
			this.intent.putExtra("isSync", isSync);
			retValueManager.setResultIntent(this.intent);
			setResult(RESULT_OK,this.intent);
		}

	}

	/**付加情報タイトルのみ変更処理
	 *
	 * @param title 付加情報タイトル
	 * @param uri 付加情報Ｕｒｉ
	 */
	public void setInformationTitleOnly(String[] title,String[] uri){
		//タイトルのみ設定
		for(int i=0;i<title.length;i++){
			// Looks up each changed URI in jumpUriList and uses its index as the child index in
			// infoMainLayout, which relies on the lists and the layout staying aligned; URIs not
			// in the list are skipped.
			if (jumpUriList.indexOf(uri[i]) != -1){
				int index = jumpUriList.indexOf(uri[i]);
				LinearLayout ll = (LinearLayout) infoMainLayout.getChildAt(index).findViewById(R.id.InfoLinear);
				TextView tv = (TextView) ll.findViewById(R.id.infoTextView);
				tv.setOnClickListener(dragDrop);
				tv.setOnLongClickListener(dragDrop);
				tv.setText(title[i]);
				infoMainLayout.invalidate();
			}
		}
	}

	/** 　ContentUriから画像を読み込む*/
	public static Bitmap loadBitmapFromContentUri(ContentResolver resolver,Uri uri) {

	       // Returns null when the stream cannot be opened or decoded; the stream is closed in all
	       // cases and close errors are ignored.
	       Bitmap result = null;
	       InputStream input = null;
	       try {
	           input = resolver.openInputStream(uri);
	           result = BitmapFactory.decodeStream(input);
	       } catch (FileNotFoundException e) {

		   }	finally {
	           if (input != null) {
	               try {
	                   input.close();
	               } catch (IOException e) {
	                   /* 無視 */
	               }
	           }
	       }
	       return result;
	   }


	/**
	 * 渡された時間から0(UTC)時が起点のlong値を返す
	 * @param dayTime
	 * @return long
	 */
	public long getLongDayOnley(long dayTime){
		// Gives 00:00 UTC of the date that dayTime shows in the local zone. The time is formatted
		// with the locale's date-only format, which drops the hour, and parsed back with the same
		// format set to UTC. Example: 15:30 local on some day turns into 00:00 UTC of that same
		// day. Any exception is printed and 0 is returned.
		Date mDate = null;
		String mDayTime = "";
		long time = 0;
		try{
			mDate = new Date();
			mDate.setTime(dayTime);
			java.text.DateFormat mFormat;
			mFormat = android.text.format.DateFormat.getDateFormat(mContext);
			mDayTime = mFormat.format(mDate);
			mFormat = android.text.format.DateFormat.getDateFormat(mContext);
    		mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    		SimpleDateFormat format2;
    		Date date = null;
    		format2 = new SimpleDateFormat("HH:mm:ss");
			format2.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = mFormat.parse(mDayTime);
			// Time.set and normalize(true) turn the parsed date back into a millisecond count.
			Time times = new Time();
			times.set(date.getTime());
	    	time =  times.normalize(true);

	    	// The DST offset comes from a calendar set to UTC, and a result of 0 skips this step.
	    	if(time!=0){
	    		Calendar castCal = Calendar.getInstance();
	    		castCal.setTimeZone(TimeZone.getTimeZone("UTC"));
	    		castCal.setTimeInMillis(time);
	    		time = castCal.getTimeInMillis() - (long)castCal.get(Calendar.DST_OFFSET);
	    		LogWriter.d(TAG,"DST_OFFSET----------->"+castCal.get(Calendar.DST_OFFSET));
	    	}

	    	Date logDate =  new Date();
	    	logDate.setTime(time);
	    	LogWriter.d(TAG,"toLocale"+logDate.toGMTString());
		}catch(Exception e){
			e.printStackTrace();
		}
		return time;
	}

	@Override
	public void onPause(){
		super.onPause();
		LogWriter.d(TAG, "CalendarPlanView onPause");
	}

	/**
	 * Nulled in onActivityResult after removing updates and recreated in onResume, so the context
	 * menu checks it for null.
	 */
	private LocationManager locationManager;

	@Override
	public void onResume(){
		super.onResume();
		LogWriter.d(TAG, "CalendarPlanView onResume");
		// Re-fetched because onActivityResult clears it when another screen returns.
		this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	/**
	 * Updates are requested only so the GPS provider starts; the location values are not used.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		LogWriter.d(TAG,"onCreateContextMenu()");
	    // Clearing first keeps repeated long presses from adding the two items again.
	    menu.clear();
		menu.setHeaderTitle(R.string.notificationTitle);
		menu.add(0,CONTEXT_ITEM_MAP,0,R.string.Map);
		menu.add(0,CONTEXT_ITEM_NOW,0,R.string.Now);
	}

	@Override
	public final boolean onContextItemSelected(MenuItem item) {
	    LogWriter.d(TAG,"onContextItemSelected()");
	    boolean addresFlg = false;
	    // The directions item needs a non-empty place; the map item does not check and relies on
	    // the geocode failing with a toast.
	    if(this.placeTV.getText().toString() != null && !this.placeTV.getText().toString().equals("") ){
	    	addresFlg = true;
	    }

		switch (item.getItemId()) {
		case CONTEXT_ITEM_MAP:
			//地図表示ボタン
			goMapFromAddress();
		    break;
		case CONTEXT_ITEM_NOW:
			//現在地からボタン
			if(addresFlg){
				// With a null manager the directions item does nothing and falls through to the
				// default return.
				if(locationManager != null){
					//GPS機能　使用可能かチェック
					boolean isGPS =
					locationManager.
					isProviderEnabled(LocationManager.GPS_PROVIDER);
					//使用不可の場合
					if(!isGPS){
						new AlertDialog.Builder(mContext)
						.setTitle(mContext.getResources().getString(R.string.MapJump))
						.setMessage(mContext.getResources().getString(R.string.GPSError))
						.setPositiveButton(R.string.OK, null)
						.show();
						return false;
					}else{
						// Arguments are a 0 ms minimum time and a 5000 m minimum distance; updates
						// are stopped again in onActivityResult when the map screen returns.
						this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 5000, this);
						Intent intentNow;
						intentNow = new Intent(Intent.ACTION_VIEW);
						// The start address is left empty and the place text is URI-encoded as the
						// destination, with dirflg=t on the maps URL.
						intentNow.setData(Uri.parse(MAP_HTTP + "saddr=&daddr="+Uri.encode(this.placeTV.getText().toString())+"&dirflg=t"));
						startActivityForResult(intentNow,0);
					}
				}
			}else{
				Toast toast = Toast.makeText(this.mContext, this.mContext.getResources().getString(R.string.GetMapFailure),Toast.LENGTH_LONG);
				toast.show();
			}
		}
		// The default result is returned after either item, including after the map or directions
		// screen opens.
		return super.onContextItemSelected(item);
	}

	/**
	 * Requests an upload sync of the platform calendar events, not a forced one; it only acts when
	 * save_place is "google", so "local" and any other stored value skip it.
	 */
	public void executeGoogleSync(){
		String urString;
		if(save_place.equals("google")){
			// The SDK check repeats the one in onCreate, so the sync targets the same authority as
			// sendEventsUri.
			if(Integer.parseInt(Build.VERSION.SDK)<8){
				urString = "content://calendar/events/";
			}else{
				urString = "content://com.android.calendar/events/";
			}
			Uri calUri = Uri.parse(urString);
			Bundle extras = new Bundle();
			extras.putBoolean("force", false);
			extras.putBoolean("upload", true);
			mContext.getContentResolver().startSync(calUri, extras);
		}
	}
}
