/*
 * Creates or edits a calendar view record made of a display name, a view package for each of the
 * monthly, weekly and daily displays, a setting URI for each display, and a set of calendar group
 * ids. onCreate fills the defaults or, when a calendar_id extra is given, loads the stored row
 * through setDefaultView. Button handlers open the group picker, the setting screens and the
 * design dialogs, and their results come back through onActivityResult into calendarGroups and the
 * image button tags. The complete button checks the fields, copies any shared default settings
 * into rows owned by this view through insertDefaultValues, writes the CalendarViews and
 * CalendarsWithView rows, and then stamps the new view id onto each setting row. The db field is
 * opened and closed around each use and is not kept open between events.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.velbemex.android.elenote.LoadHolidayActivity;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.util.DesignManager;
import jp.co.velbemex.android.elenote.calendarview.custom.database.CustomProvider;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.ViewSettingActivity;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class EditCalendarViewActivity extends Activity {

	/**
	 * Preference key that holds the id of the view now in use. The delete handler refuses to
	 * delete that view, and completion writes the saved id here on the non-first-settings path.
	 */
	private static final String CURRENT_CALENDAR_VIEW = "current_calendar_view";

	/**
	 * The three app-setting codes 0 to 2 match the view_type numbers used in the
	 * default_app_setting_uri_ preference keys. Code 3 marks the group picker result.
	 */
	private static final int REQUEST_CODE_APPSETTING_MONTHLY = 0;
	private static final int REQUEST_CODE_APPSETTING_WEEKLY = 1;
	private static final int REQUEST_CODE_APPSETTING_DAILY = 2;
	private static final int REQUEST_CODE_SELECT_GROUP = 3;

	/**
	 * Reassigned by onCreate and by the delete and complete handlers. Each opens it through a
	 * fresh ContentDBHelper and closes it when finished.
	 */
	private SQLiteDatabase db;

	private Button monthlySelectButton;
	private Button weeklySelectButton;
	private Button dailySelectButton;
	private Button completeButton;
	private Button cancelButton;

	/**
	 * The monthly, weekly and daily edits keep the chosen view package name in their tag, and the
	 * text only shows a label. The setting buttons, isSharedDefaultUri, insertDefaultValues and
	 * the complete handler all read the tag.
	 */
	private EditText monthlySelectEdit;
	private EditText displayNameEdit;
	private EditText weeklySelectEdit;
	private EditText dailySelectEdit;

	private Button groupSelectButton;
	private TextView groupTextView;

	private Button deleteButton;

	private CheckBox extendsMonthlyChk;

	private Context context;

	/**
	 * Ids of the calendar groups linked to this view. Null means no selection has been made yet,
	 * and saving is refused in that state.
	 */
	private int[] calendarGroups;
	
	/**
	 * Each image button's tag holds the content URI string of the setting row for its display
	 * type, or null.
	 */
	private ImageButton monthlyViewAppSettingButton;
	private ImageButton weeklyViewAppSettingButton;
	private ImageButton dailyViewAppSettingButton;
	private SharedPreferences settings;
	/**
	 * Row id taken from the calendar_id extra, or -1 when a new view is being created. It decides
	 * between update and insert, and whether cancel removes the setting rows.
	 */
	private int viewId;
	/**
	 * "google" selects the platform calendar provider and any other value selects the app's own
	 * provider. setDefaultView overwrites it with the value stored in the row being edited.
	 */
	private String save_location;
	/**
	 * When false, onCreate preselects every calendar and hides cancel. Completion then stores the
	 * view as current and moves on to LoadHolidayActivity instead of returning a result.
	 */
	private boolean firstSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.view_setting_title);
		setContentView(R.layout.edit_calendarview);
		settings = EleNotePackageUtil.getEleNotePreference(this);		
		firstSettings = settings.getBoolean("first_settings",false);
		
		context = this;

		monthlySelectButton = (Button) findViewById(R.id.monthly_select_button);
		weeklySelectButton = (Button) findViewById(R.id.weekly_select_button);
		dailySelectButton = (Button) findViewById(R.id.daily_select_button);

		completeButton = (Button) findViewById(R.id.completeButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);

		monthlySelectEdit = (EditText) findViewById(R.id.monthly_edit);
		displayNameEdit = (EditText) findViewById(R.id.name_edit);
		weeklySelectEdit = (EditText) findViewById(R.id.weekly_edit);
		dailySelectEdit = (EditText) findViewById(R.id.daily_edit);

		groupSelectButton = (Button) findViewById(R.id.groupSelectButton);
		groupTextView = (TextView) findViewById(R.id.groupTextView);

		deleteButton = (Button) findViewById(R.id.deleteButton);
		extendsMonthlyChk = (CheckBox) findViewById(R.id.chk_all_view);
		
		monthlyViewAppSettingButton = (ImageButton)findViewById(R.id.monthly_viewapp_button);
		weeklyViewAppSettingButton = (ImageButton)findViewById(R.id.weekly_viewapp_button);
		dailyViewAppSettingButton = (ImageButton)findViewById(R.id.daily_viewapp_button);

		// While checked, weekly and daily follow the monthly choice: their select buttons are
		// disabled and their labels greyed. Completion then does not require weekly or daily
		// packages.
		extendsMonthlyChk
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						weeklySelectButton.setEnabled(!isChecked);
						dailySelectButton.setEnabled(!isChecked);
						if (isChecked) {
							weeklySelectEdit.setTextColor(Color.GRAY);
							dailySelectEdit.setTextColor(Color.GRAY);
						} else {
							weeklySelectEdit.setTextColor(Color.BLACK);
							dailySelectEdit.setTextColor(Color.BLACK);
						}
					}
				});

		// This handle is used by setDefaultView and closed at the end of onCreate.
		ContentDBHelper helper = new ContentDBHelper(this);
		db = helper.getWritableDatabase();
		save_location = settings.getString("save_location", "google");

		// These defaults apply before any stored row is loaded. All three displays start on the
		// built-in custom view, whose tag is the class package plus ".calendarview.custom".
		monthlySelectEdit.setText(R.string.custom_refill_name);
		monthlySelectEdit.setTag(EleNotePackageUtil.getClassPackage() + ".calendarview.custom");
		weeklySelectEdit.setText(R.string.custom_refill_name);
		weeklySelectEdit.setTag(EleNotePackageUtil.getClassPackage() + ".calendarview.custom");
		dailySelectEdit.setText(R.string.custom_refill_name);
		dailySelectEdit.setTag(EleNotePackageUtil.getClassPackage() + ".calendarview.custom");
		
		if (getIntent() != null) {
			// A ShukatsuGroup extra with a valid _id ties the view to that single group. The group
			// button is hidden so the choice cannot be changed.
			if (getIntent().getStringExtra("ShukatsuGroup") != null) {
				int id = getIntent().getIntExtra("_id", -1);
				if (id != -1) {
					groupSelectButton.setVisibility(View.GONE);
					calendarGroups = new int[1];
					calendarGroups[0] = id;
				}
			}
			// On this path, when no group was fixed above, every calendar from the current source
			// is preselected, so the user can save without opening the picker.
			if(!firstSettings){
				if(calendarGroups == null){
					groupSelectButton.setText(R.string.setting_group_title);
					String save_location = settings.getString("save_location",
							"google");
					Uri uri;
					if (save_location.equals("google")) {
						// Build.VERSION.SDK is the API level as a string. Below 8 the older
						// "calendar" authority is used, otherwise "com.android.calendar".
						int ver = Integer.parseInt(Build.VERSION.SDK);
						if (ver < 8) {
							uri = Uri.parse("content://calendar/calendars");
						} else {
							uri = Uri
									.parse("content://com.android.calendar/calendars");
						}
					} else {
						uri = Uri.parse("content://"
								+ EleNotePackageUtil.getEleNoteCalendarProvider(this)
								+ "/calendars");
					}
					Cursor groupCursor = getContentResolver().query(uri, null,
							null, null, null);
					if (groupCursor != null) {
						// The array is sized from the row count and filled with each row's _id in
						// cursor order. If the query returns null, calendarGroups stays null.
						calendarGroups = new int[groupCursor.getCount()];
						int i = 0;
						while (groupCursor.moveToNext()) {
							calendarGroups[i] = groupCursor.getInt(groupCursor
									.getColumnIndex("_id"));
							i++;
						}
						groupCursor.close();
					}
				}
				cancelButton.setVisibility(View.GONE);
			}
			
			// Editing loads the stored row. Creating instead starts each display on its package's
			// shared default setting URI.
			viewId = getIntent().getIntExtra("calendar_id", -1);
			if(viewId != -1){
				setDefaultView(viewId);
			}
			else{
				String selectMonthlyPackageName = (String) monthlySelectEdit.getTag();
				String selectWeeklyPackageName = (String) weeklySelectEdit.getTag();
				String selectDailyPackageName = (String) dailySelectEdit.getTag();
				// These start as this activity's context. All three lookups share one try, so a
				// NameNotFoundException at any step leaves that context and the ones after it on
				// this activity.
				Context monthlyContext = context;
				Context weeklyContext = context;
				Context dailyContext = context;
				try {
					monthlyContext = context.createPackageContext(selectMonthlyPackageName, Context.CONTEXT_INCLUDE_CODE);
					weeklyContext = context.createPackageContext(selectWeeklyPackageName, Context.CONTEXT_INCLUDE_CODE);
					dailyContext = context.createPackageContext(selectDailyPackageName, Context.CONTEXT_INCLUDE_CODE);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				// Each package's default shared preferences may hold default_app_setting_uri_N,
				// where N is 0, 1 or 2 for monthly, weekly or daily. A value found there becomes
				// the button tag, so the new view starts on that shared setting until
				// insertDefaultValues copies it.
				SharedPreferences monthlyPref = PreferenceManager.getDefaultSharedPreferences(monthlyContext);
				String monthDefaultUri = monthlyPref.getString("default_app_setting_uri_0", null);
				if(monthDefaultUri != null){
					monthlyViewAppSettingButton.setTag(monthDefaultUri);
				}
				
				SharedPreferences weeklyPref = PreferenceManager.getDefaultSharedPreferences(weeklyContext);
				String weekDefaultUri = weeklyPref.getString("default_app_setting_uri_1", null);
				if(weekDefaultUri != null){
					weeklyViewAppSettingButton.setTag(weekDefaultUri);
				}
				
				SharedPreferences dailypref = PreferenceManager.getDefaultSharedPreferences(dailyContext);
				String dayDefaultUri = dailypref.getString("default_app_setting_uri_2", null);
				if(dayDefaultUri != null){
					dailyViewAppSettingButton.setTag(dayDefaultUri);
				}

				
				LogWriter.d("test2", " tag="+monthlyViewAppSettingButton.getTag());
			}
		}
		// Listeners are attached only after every tag has been set. db is closed afterwards, and
		// later handlers reopen their own handle.
		setOnClickToButton();
		db.close();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A group result replaces calendarGroups with the picker's "groups" array. A setting
		// result replaces the matching button tag with its "uri" extra. A result other than
		// RESULT_OK changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_SELECT_GROUP) {
				calendarGroups = data.getIntArrayExtra("groups");

			} else if(data != null){
				String uri = data.getStringExtra("uri");
				if(requestCode == REQUEST_CODE_APPSETTING_MONTHLY){
					monthlyViewAppSettingButton.setTag(uri);
				}
				else if(requestCode == REQUEST_CODE_APPSETTING_WEEKLY){
					weeklyViewAppSettingButton.setTag(uri);
				}
				else if(requestCode == REQUEST_CODE_APPSETTING_DAILY){
					dailyViewAppSettingButton.setTag(uri);
				}
			}
		}
	}

	/**
	 * Loads the CalendarViews row with this id into the form: name, extends flag, package tags and
	 * labels, setting URIs and group ids. If no row matches, the defaults stay and the delete
	 * button is not made visible.
	 */
	private void setDefaultView(int calendarId) {
		Cursor cursor = db.query("CalendarViews", null, "_id==" + calendarId,
				null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				deleteButton.setVisibility(View.VISIBLE);
				// The row's save_location replaces the preference value, so the group query and
				// the later delete count use the location this view was saved under.
				save_location = cursor.getString(cursor
						.getColumnIndex("save_location"));
				PackageManager pm = getPackageManager();
				
				CharSequence nameStr;
				displayNameEdit.setText(cursor.getString(cursor
						.getColumnIndex("calendar_name")));
				if (cursor.getInt(cursor.getColumnIndex("extends_monthly")) == 1) {
					extendsMonthlyChk.setChecked(true);
				}
				// The label rules work as follows. The built-in custom view shows the custom
				// refill name, and a package other than the one named by current_package shows its
				// installed app label. The current package shows the default group name. If the
				// package is not installed, the label falls back and the tag is reset to this
				// app's package name, which saving will then store.
				monthlySelectEdit
						.setTag(cursor.getString(cursor
								.getColumnIndex("monthly_view_package")));
				if ((EleNotePackageUtil.getPackageName(this)+".calendarview.custom").equals(cursor
						.getString(cursor
								.getColumnIndex("monthly_view_package")))) {
					nameStr = getString(R.string.custom_refill_name);
				} else if(!context.getString(R.string.current_package).equals(cursor
						.getString(cursor.getColumnIndex("monthly_view_package")))){
					try {
						ApplicationInfo ai = pm.getApplicationInfo(cursor
								.getString(cursor.getColumnIndex("monthly_view_package")), 0);
						nameStr = pm.getApplicationLabel(ai);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
						nameStr = getString(R.string.default_calendar_group_name);
						monthlySelectEdit.setTag(EleNotePackageUtil.getPackageName(context));
					}
				}
				else{
					nameStr = getString(R.string.default_calendar_group_name);
				}
				monthlySelectEdit.setText(nameStr);

				// The weekly package follows the same labelling and fallback rules as the monthly
				// one.
				weeklySelectEdit
						.setTag(cursor.getString(cursor
								.getColumnIndex("weekly_view_package")));
				if ((EleNotePackageUtil.getPackageName(this)+".calendarview.custom").equals(cursor
						.getString(cursor
								.getColumnIndex("weekly_view_package")))) {
					nameStr = getString(R.string.custom_refill_name);
				} else if(!context.getString(R.string.current_package).equals(cursor
						.getString(cursor.getColumnIndex("weekly_view_package")))){
					try {
						ApplicationInfo ai = pm.getApplicationInfo(cursor
								.getString(cursor.getColumnIndex("weekly_view_package")), 0);
						nameStr = pm.getApplicationLabel(ai);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
						nameStr = getString(R.string.default_calendar_group_name);
						weeklySelectEdit.setTag(EleNotePackageUtil.getPackageName(context));
					}
				}
				else{
					nameStr = getString(R.string.default_calendar_group_name);
				}
				weeklySelectEdit.setText(nameStr);

				// The daily package follows the same labelling and fallback rules as the monthly
				// one.
				dailySelectEdit
						.setTag(cursor.getString(cursor
								.getColumnIndex("daily_view_package")));
				if ((EleNotePackageUtil.getPackageName(this)+".calendarview.custom").equals(cursor
						.getString(cursor
								.getColumnIndex("daily_view_package")))) {
					nameStr = getString(R.string.custom_refill_name);
				} else if(!context.getString(R.string.current_package).equals(cursor
						.getString(cursor.getColumnIndex("daily_view_package")))){
					try {
						ApplicationInfo ai = pm.getApplicationInfo(cursor
								.getString(cursor.getColumnIndex("daily_view_package")), 0);
						nameStr = pm.getApplicationLabel(ai);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
						nameStr = getString(R.string.default_calendar_group_name);
						dailySelectEdit.setTag(EleNotePackageUtil.getPackageName(context));
					}
				}
				else{
					nameStr = getString(R.string.default_calendar_group_name);
				}
				dailySelectEdit.setText(nameStr);
				
				// The stored URIs replace the defaults chosen in onCreate. They may be null when
				// the columns are empty.
				monthlyViewAppSettingButton.setTag(cursor.getString(cursor.getColumnIndex("monthly_setting_uri")));
				weeklyViewAppSettingButton.setTag(cursor.getString(cursor.getColumnIndex("weekly_setting_uri")));
				dailyViewAppSettingButton.setTag(cursor.getString(cursor.getColumnIndex("daily_setting_uri")));

				// Group ids come from link rows for this view id and save location. The id is read
				// again from the intent and equals calendarId here.
				Cursor groupCursor = db.query(
						"CalendarsWithView",
						null,
						"view_id=="
								+ getIntent().getIntExtra("calendar_id", -1)
								+ " and save_location='" + save_location + "'",
						null, null, null, null);
				if (groupCursor != null) {
					calendarGroups = new int[groupCursor.getCount()];
					int i = 0;
					while (groupCursor.moveToNext()) {
						calendarGroups[i] = groupCursor.getInt(groupCursor
								.getColumnIndex("calendar_id"));
						i++;
					}
					groupCursor.close();
				}
				// This fallback runs only when the link query gave a null cursor. An empty cursor
				// produces a zero-length array, not null, so in that case no calendars are
				// preselected.
				if(calendarGroups == null){
					String save_location = settings.getString("save_location",
							"google");
					Uri uri;
					if (save_location.equals("google")) {
						int ver = Integer.parseInt(Build.VERSION.SDK);
						// Below API level 7 the older "calendar" authority is used here.
						if (ver < 7) {
							uri = Uri.parse("content://calendar/calendars");
						} else {
							uri = Uri
									.parse("content://com.android.calendar/calendars");
						}
					} else {
						uri = Uri.parse("content://"
								+ EleNotePackageUtil.getEleNoteCalendarProvider(this)
								+ "/calendars");
					}
					groupCursor = getContentResolver().query(uri, null,
							null, null, null);
					if (groupCursor != null) {
						calendarGroups = new int[groupCursor.getCount()];
						int i = 0;
						while (groupCursor.moveToNext()) {
							calendarGroups[i] = groupCursor.getInt(groupCursor
									.getColumnIndex("_id"));
							i++;
						}
						groupCursor.close();
					}
				}
			}
			cursor.close();
		}
	}

	private void setOnClickToButton() {
		// If the selected package contains the custom view path, this opens ViewSettingActivity
		// with its monthly constant; otherwise it opens ViewAppPreferenceActivity with view_type
		// 0. Both receive the current setting URI, the package and the view id. The returned URI
		// arrives in onActivityResult under REQUEST_CODE_APPSETTING_MONTHLY.
		monthlyViewAppSettingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String selectPackageName = (String) monthlySelectEdit.getTag();
				Intent intent = new Intent();
				if(selectPackageName.indexOf(EleNotePackageUtil.getClassPackage() + 
					".calendarview.custom") != -1){
					intent.setClassName(EleNotePackageUtil.getPackageName(getApplicationContext()), 
							EleNotePackageUtil.getClassPackage() +
							".calendarview.custom.preference.ViewSettingActivity");
					intent.putExtra("view_type", ViewSettingActivity.VIEW_TYPE_MONTHLY);
				}
				else{
					intent.setClassName(EleNotePackageUtil.getPackageName(getApplicationContext()), 
							EleNotePackageUtil.getClassPackage() +	
							".calendar.ViewAppPreferenceActivity");
					intent.putExtra("view_type", 0);
				}
				intent.putExtra("uri", (String)monthlyViewAppSettingButton.getTag());
				intent.putExtra("view_package", selectPackageName);
				intent.putExtra("view_id", viewId);
				startActivityForResult(intent, REQUEST_CODE_APPSETTING_MONTHLY);
			}
		});
		// Weekly counterpart of the monthly setting button, using view_type 1 and its own request
		// code.
		weeklyViewAppSettingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String selectPackageName = (String) weeklySelectEdit.getTag();
				Intent intent = new Intent();
				if(selectPackageName.indexOf(EleNotePackageUtil.getClassPackage() + 
					".calendarview.custom") != -1){
					intent.setClassName(EleNotePackageUtil.getPackageName(getApplicationContext()), 
							EleNotePackageUtil.getClassPackage() +
							".calendarview.custom.preference.ViewSettingActivity");
					intent.putExtra("view_type", ViewSettingActivity.VIEW_TYPE_WEEKLY);
				}
				else{
					intent.setClassName(EleNotePackageUtil.getPackageName(getApplicationContext()), 
							EleNotePackageUtil.getClassPackage() +	
							".calendar.ViewAppPreferenceActivity");
					intent.putExtra("view_type", 1);
				}
				intent.putExtra("uri", (String)weeklyViewAppSettingButton.getTag());
				intent.putExtra("view_package", selectPackageName);
				intent.putExtra("view_id", viewId);
				startActivityForResult(intent, REQUEST_CODE_APPSETTING_WEEKLY);
			}
		});
		// Daily counterpart of the monthly setting button, using view_type 2 and its own request
		// code.
		dailyViewAppSettingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String selectPackageName = (String) dailySelectEdit.getTag();
				Intent intent = new Intent();
				if(selectPackageName.indexOf(EleNotePackageUtil.getClassPackage() + 
					".calendarview.custom") != -1){
					intent.setClassName(EleNotePackageUtil.getPackageName(getApplicationContext()), 
							EleNotePackageUtil.getClassPackage() +
							".calendarview.custom.preference.ViewSettingActivity");
					intent.putExtra("view_type", ViewSettingActivity.VIEW_TYPE_DAILY);
				}
				else{
					intent.setClassName(EleNotePackageUtil.getPackageName(getApplicationContext()), 
							EleNotePackageUtil.getClassPackage() +	
							".calendar.ViewAppPreferenceActivity");
					intent.putExtra("view_type", 2);
				}
				intent.putExtra("uri", (String)dailyViewAppSettingButton.getTag());
				intent.putExtra("view_package", selectPackageName);
				intent.putExtra("view_id", viewId);
				startActivityForResult(intent, REQUEST_CODE_APPSETTING_DAILY);
			}
		});
	
		// The design dialogs are numbered 1, 2 and 3, unlike the 0-based view types used for
		// setting URIs. Each dialog receives the edit whose tag it may change and the matching
		// setting button.
		monthlySelectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DesignManager.showDesignChangeDialog(context, 1, monthlySelectEdit, monthlyViewAppSettingButton);
			}
		});
		weeklySelectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DesignManager.showDesignChangeDialog(context, 2, weeklySelectEdit, weeklyViewAppSettingButton);
			}
		});
		dailySelectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DesignManager.showDesignChangeDialog(context, 3, dailySelectEdit, dailyViewAppSettingButton);
			}
		});
		groupSelectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker receives the current selection if one exists, the first_settings
				// intent extra (not the preference field) and the save location.
				Intent intent = new Intent(EditCalendarViewActivity.this,
						SelectCalendarGroupActivity.class);
				if (calendarGroups != null) {
					intent.putExtra("groups", calendarGroups);
				}
				intent.putExtra("first_settings",getIntent().getBooleanExtra("first_settings",false));
				intent.putExtra("save_location", save_location);
				startActivityForResult(intent, REQUEST_CODE_SELECT_GROUP);
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only when creating a view are the setting rows named by the tags deleted, so
				// nothing created during this session is left behind. A URI equal to the package's
				// shared default is skipped so that shared row survives.
				if(viewId == -1){
					ContentResolver cr = getContentResolver();
					String monthlySettingUri = (String)monthlyViewAppSettingButton.getTag();
					if(monthlySettingUri != null && !isSharedDefaultUri(0, monthlySettingUri)){
						cr.delete(Uri.parse(monthlySettingUri), null, null);
					}
					String weeklySettingUri = (String)weeklyViewAppSettingButton.getTag();
					if(weeklySettingUri != null && !isSharedDefaultUri(1, weeklySettingUri)){
						cr.delete(Uri.parse(weeklySettingUri), null, null);
					}
					String dailySettingUri = (String)dailyViewAppSettingButton.getTag();
					if(dailySettingUri != null && !isSharedDefaultUri(2, dailySettingUri)){
						cr.delete(Uri.parse(dailySettingUri), null, null);
					}
				}
				finish();
			}
		});
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The views sharing this save location are counted first. For example, two rows
				// under "google" give a count of 2, so lastView is false and the confirmation
				// dialog can appear.
				final ContentDBHelper helper = new ContentDBHelper(EditCalendarViewActivity.this);
				db = helper.getWritableDatabase();
				Cursor cursor = db.query("CalendarViews", null,
						"save_location='" + save_location + "'", null, null,
						null, null);
				boolean lastView = cursor != null && cursor.getCount() <= 1;
				if (cursor != null) {
					cursor.close();
				}
				db.close();
				// Deletion is refused while this view is the current one in the
				// CURRENT_CALENDAR_VIEW preference. It is also refused when it is the last view in
				// its location.
				if (settings.getInt(CURRENT_CALENDAR_VIEW, 0) == getIntent()
						.getIntExtra("calendar_id", -1)) {
					Toast toast = Toast.makeText(context, R.string.selected_view_not_deleteMsg, Toast.LENGTH_SHORT);
					toast.show();
				} else if(lastView){
					Toast toast = Toast.makeText(context, R.string.group_not_deleteMsg, Toast.LENGTH_SHORT);
					toast.show();
				} else {
					new AlertDialog.Builder(context)
							.setTitle(R.string.delete)
							.setMessage(R.string.DeleteMessage)
							.setPositiveButton(R.string.delete,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The link rows are deleted before the view row. Then
											// each non-empty setting URI is deleted through the
											// content resolver, and RESULT_OK tells the caller
											// that the view is gone.
											db = helper.getWritableDatabase();
											db.delete(
													"CalendarsWithView",
													"view_id=="
															+ getIntent().getIntExtra(
																	"calendar_id",
																	-1), null);
											db.delete(
													"CalendarViews",
													"_id=="
															+ getIntent().getIntExtra(
																	"calendar_id",
																	-1), null);
											db.close();
											
											ContentResolver cr = getContentResolver();
											String monthlySettingUri = (String)monthlyViewAppSettingButton.getTag();
											if(!TextUtils.isEmpty(monthlySettingUri)){
												cr.delete(Uri.parse(monthlySettingUri), null, null);
											}
											String weeklySettingUri = (String)weeklyViewAppSettingButton.getTag();
											if(!TextUtils.isEmpty(weeklySettingUri)){
												cr.delete(Uri.parse(weeklySettingUri), null, null);
											}
											String dailySettingUri = (String)dailyViewAppSettingButton.getTag();
											if(!TextUtils.isEmpty(dailySettingUri)){
												cr.delete(Uri.parse(dailySettingUri), null, null);
											}
											setResult(RESULT_OK);
											finish();
										}
									}).setNegativeButton(R.string.cancel, null)
							.create().show();
				}
			}
		});

		completeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are checked in this order: name, monthly package, then weekly and daily
				// unless extending, then groups. Each failure shows a toast and closes db without
				// saving anything.
				ContentDBHelper helper = new ContentDBHelper(EditCalendarViewActivity.this);
				db = helper.getWritableDatabase();
				ContentValues values = new ContentValues();
				if (TextUtils.isEmpty(displayNameEdit.getText().toString())) {
					Toast toast = Toast.makeText(context, R.string.alert_no_edit_view_name, Toast.LENGTH_LONG);
					toast.show();
					db.close();
				} else {
					values.put("calendar_name", displayNameEdit.getText()
							.toString());
					values.put("save_location", save_location);

					if (monthlySelectEdit.getTag() == null) {
						Toast toast = Toast.makeText(context, R.string.alert_no_select_monthly_view_app, Toast.LENGTH_LONG);
						toast.show();
						db.close();
					} else {
						values.put("monthly_view_package", monthlySelectEdit
								.getTag().toString());
						// When extending monthly, the weekly and daily packages are saved only if
						// a tag exists, and a missing one is not an error.
						if (extendsMonthlyChk.isChecked()) {
							values.put("extends_monthly", 1);
							if (weeklySelectEdit.getTag() != null) {
								values.put("weekly_view_package",
										weeklySelectEdit.getTag().toString());
							}
							if (dailySelectEdit.getTag() != null) {
								values.put("daily_view_package",
										dailySelectEdit.getTag().toString());
							}
						} else {
							values.put("extends_monthly", 0);
							LogWriter.d("CalendarView", "MonthlyPackage=" + monthlySelectEdit.getTag().toString());
							if (weeklySelectEdit.getTag() == null) {
								Toast toast = Toast.makeText(context, R.string.alert_no_select_weekly_view_app, Toast.LENGTH_LONG);
								toast.show();
								db.close();
								return;
							} else {
								values.put("weekly_view_package",
										weeklySelectEdit.getTag().toString());
							}
							if (dailySelectEdit.getTag() == null) {
								Toast toast = Toast.makeText(context, R.string.alert_no_select_daily_view_app, Toast.LENGTH_LONG);
								toast.show();
								db.close();
								return;
							} else {
								values.put("daily_view_package",
										dailySelectEdit.getTag().toString());
							}
						}
						if (calendarGroups == null) {
							Toast toast = Toast.makeText(context,R.string.alert_no_select_group, Toast.LENGTH_LONG);
							toast.show();
							db.close();
						} else {
							// Each call returns a new per-view URI when the tag still equals the
							// package's shared default, and otherwise returns the tag unchanged,
							// which may be null.
							String testUri = insertDefaultValues(0, (String)monthlyViewAppSettingButton.getTag());
							LogWriter.d("test2", "update value uri="+testUri+" tag="+monthlyViewAppSettingButton.getTag());
							values.put("monthly_setting_uri", testUri);
							String weeklyUri = insertDefaultValues(1, (String)weeklyViewAppSettingButton.getTag());
							values.put("weekly_setting_uri", weeklyUri);
							String dailyUri = insertDefaultValues(2, (String)dailyViewAppSettingButton.getTag());
							values.put("daily_setting_uri", dailyUri);
							long id;
							// An existing view id leads to an update of that row. Otherwise the
							// returned row id of the insert becomes the view id used for links and
							// setting rows.
							if (getIntent() != null
									&& viewId != -1) {
								db.update(
										"CalendarViews",
										values,
										"_id = "
												+ viewId, null);
								id = viewId;
							} else {
								id = db.insert("CalendarViews", null, values);
							}
							
							// Old links for this id and location are removed before one link per
							// group is inserted, so the stored set matches calendarGroups. A
							// zero-length array leaves no links.
							db.delete(
									"CalendarsWithView",
									"view_id==" + id
											+ " and save_location=='"
											+ save_location + "'", null);

							for (int groupid : calendarGroups) {
								values = new ContentValues();
								values.put("view_id", id);
								values.put("calendar_id", groupid);
								values.put("save_location", save_location);
								db.insert("CalendarsWithView", null, values);
							}
								// Each setting row receives the saved view id. onDestroy deletes
								// CalendarViewSetting rows whose view_id is still -1 from the
								// custom provider, so rows stamped here are excluded from that
								// cleanup.
								ContentResolver cr = getContentResolver();
								ContentValues values1 = new ContentValues();
								values1.put("view_id", id);
								if(!TextUtils.isEmpty(testUri))
									cr.update(Uri.parse(testUri), values1, null, null);
								if(!TextUtils.isEmpty(weeklyUri))
									cr.update(Uri.parse(weeklyUri), values1, null, null);
								if(!TextUtils.isEmpty(dailyUri))
									cr.update(Uri.parse(dailyUri), values1, null, null);
							// After saving, this starts the service that matches the
							// AppWidgetUpdate action name.
							Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
				    		startService(intentWidgetService);
							
				    		// On the non-first-settings path the view is recorded as current and
				    		// LoadHolidayActivity opens with first_settings set to true. Otherwise
				    		// the view id is returned to the caller with RESULT_OK.
				    		if(!firstSettings){
								// This local variable hides the field but reads the same
								// preference file through the same utility.
								SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
								SharedPreferences.Editor edit = settings.edit();
								edit.putInt(CURRENT_CALENDAR_VIEW, (int)id);
								edit.commit();
								
								Intent intent = new Intent(EditCalendarViewActivity.this,
				    						LoadHolidayActivity.class);
				    			intent.putExtra("first_settings", true);
								db.close();
				    			startActivity(intent);
				    			finish();
				    		}else{
								Intent result = new Intent();
								result.putExtra("view_id", id);
								setResult(RESULT_OK, result);
								db.close();
								finish();
				    		}
						}
					}
				}
			}
		});
	}

	// Whether the URI is the shared default setting of the package selected for this view type.
	private boolean isSharedDefaultUri(int view_type, String uri){
		// Takes the tag of the edit that matches view_type: 0 is monthly, 1 is weekly, anything
		// else is daily. That package's context, created with flags 0, supplies its default
		// preferences. An empty tag or a package that is not installed falls back to this
		// activity's preferences.
		String pkg = (String)(view_type == 0 ? monthlySelectEdit : view_type == 1 ? weeklySelectEdit : dailySelectEdit).getTag();
		Context c = context;
		try {
			if(!TextUtils.isEmpty(pkg)){
				c = context.createPackageContext(pkg, 0);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// A null uri returns false. For example, with view_type 1 the uri is compared with
		// default_app_setting_uri_1 of the weekly package.
		return uri != null && uri.equals(PreferenceManager.getDefaultSharedPreferences(c).getString("default_app_setting_uri_" + view_type, null));
	}

	// If the current setting is still the shared default, copy it so this view gets its own setting row.
	private String insertDefaultValues(int view_type, String nowString){
		// A view_type outside 0 to 2 keeps the empty name, so this activity's own preferences are
		// read.
		String selectPackageName = "";
		switch(view_type){
		case 0:
			selectPackageName = (String) monthlySelectEdit.getTag();
			break;
		case 1:
			selectPackageName = (String) weeklySelectEdit.getTag();
			break;
		case 2:
			selectPackageName = (String) dailySelectEdit.getTag();
			break;
		default:
			break;
		}

		Context selectContext = context;
		try {
			if(!TextUtils.isEmpty(selectPackageName)){
				selectContext = context.createPackageContext(selectPackageName, 0);
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(selectContext);
		String defaultUri = pref.getString("default_app_setting_uri_" + view_type, null);
		
		// A copy is made only while the tag still points at the shared default. That way each view
		// edits its own row and leaves the shared one alone.
		if(defaultUri != null && defaultUri.equals(nowString)){
			// The row _id is taken from the URI's last path segment.
			Cursor baseCursor = db.query("ViewappSettings", null, "_id="+Uri.parse(defaultUri).getLastPathSegment(), null, null, null, null);
			if(baseCursor != null){
				if(baseCursor.moveToNext()){
					ContentValues copyValues = new ContentValues();
					copyValues.put("start_week", baseCursor.getInt(baseCursor.getColumnIndex("start_week")));
					copyValues.put("text_size", baseCursor.getInt(baseCursor.getColumnIndex("text_size")));
					copyValues.put("isVisibleRokuyo", baseCursor.getInt(baseCursor.getColumnIndex("isVisibleRokuyo")));
					copyValues.put("isVisibleWeek", baseCursor.getInt(baseCursor.getColumnIndex("isVisibleWeek")));
					// Only these four columns are copied into the new row. The new URI is the
					// utility's prefix with the new id appended. For example, a default ending in
					// 5 and a new row id of 9 give the prefix followed by 9.
					long id = db.insert("ViewappSettings", null, copyValues);
					defaultUri = EleNotePackageUtil.getViewAppSettingDefaultUri(context)+id;
					
					// Week colours are copied from the old setting id to the new one, one row at a
					// time.
					Cursor weekCursor = db.query("WeekColors", null, "setting_id="+Uri.parse(nowString).getLastPathSegment(),
							null, null, null, null);
					if(weekCursor != null){
						while(weekCursor.moveToNext()){
							ContentValues weekValues = new ContentValues();
							weekValues.put("setting_id", id);
							weekValues.put("week", weekCursor.getInt(weekCursor.getColumnIndex("week")));
							weekValues.put("color", weekCursor.getInt(weekCursor.getColumnIndex("color")));
							db.insert("WeekColors", null, weekValues);
						}
						weekCursor.close();
					}
				}
				// If the base row is missing, defaultUri is still the shared URI, which equals
				// nowString, so the tag is effectively kept.
				baseCursor.close();
				return defaultUri;
			}
		}
		// Reached when there is no default, when the tag differs from it, or when the query
		// returned a null cursor.
		return nowString;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Runs on every destroy, including after a successful save. It removes custom provider
		// setting rows still marked view_id -1 and logs how many were deleted.
		ContentResolver cr = getContentResolver();
		Uri uri = Uri.parse("content://"+CustomProvider.getProviderName(this)+"/CalendarViewSetting/");
		int count = cr.delete(uri, "view_id=-1", null);
		LogWriter.d("EditCalendarViewActivity", "delete viewsetting count="+count);
	}

}
