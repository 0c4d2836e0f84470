/*
 * Lists the app's home-screen widgets and lets the user pick a design package for them. onCreate
 * builds the list once through setList. setList pairs each entry of the two parallel code and
 * class-name arrays and keeps only codes that getElenoteWidgetName resolves to a non-empty label.
 * The design button scans installed applications with createApplicationList and shows them in a
 * dialog; the chosen package is stored in default preferences and the widget update service is
 * started. When isDataChanged has been set through setDataChanged, onKeyDown keeps the screen open
 * behind a confirmation dialog until OK is pressed.
 */
package jp.co.velbemex.android.elenote.appwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.adapter.PackageAdapter;
import jp.co.velbemex.android.elenote.contents.adapter.AppWidgetNormalAdapter;
import jp.co.velbemex.android.elenote.contents.container.AppWidgetData;
import jp.co.velbemex.android.elenote.contents.container.AppWidgetListData;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * ウィジェット一覧画面制御
 *
 */
public class InitAppWidgetActivity extends Activity
{
	static final private String TAG = InitAppWidgetActivity.class.getSimpleName();
	/**
	 * Widget codes in display order. Index i must match index i of WIDGET_PACKAGE_LIST, and both
	 * arrays hold 22 entries. Each code also needs a case in getElenoteWidgetName, or setList
	 * drops it.
	 */
	static private final int[] WIDGET_CODE_LIST = {
		Monthly4x3.WIDGET_CODE,
		546,
		547,
		548,
		562,
		563,
		564,
		577,
		578,
		579,
		802,
		1041,
		1057,
		1058,
		1059,
		1060,
		1074,
		1075,
		1076,
		1089,
		1090,
		1091,
	};
	/**
	 * Provider class names, parallel to WIDGET_CODE_LIST. Adding or reordering entries in one
	 * array without the other pairs codes with the wrong class.
	 */
	static private final String[] WIDGET_PACKAGE_LIST = {
		Monthly4x3.class.getName(),
		Weekly2x2.class.getName(),
		Weekly2x3.class.getName(),
		Weekly2x4.class.getName(),
		Weekly3x2.class.getName(),
		Weekly3x3.class.getName(),
		Weekly3x4.class.getName(),
		Weekly4x1.class.getName(),
		Weekly4x2.class.getName(),
		Weekly4x3.class.getName(),
		Daily2x2.class.getName(),
		Todo1x1.class.getName(),
		Todo2x1.class.getName(),
		Todo2x2.class.getName(),
		Todo2x3.class.getName(),
		Todo2x4.class.getName(),
		Todo3x2.class.getName(),
		Todo3x3.class.getName(),
		Todo3x4.class.getName(),
		Todo4x1.class.getName(),
		Todo4x2.class.getName(),
		Todo4x3.class.getName(),
	};
	private Button initDesignButton;
	private List<AppWidgetListData> mWidgetList;
	private AppWidgetNormalAdapter mAdapter;
	private Context mContext;
	private ListView mListView;
	/**
	 * When true, any key press raises the confirmation dialog instead of the default handling;
	 * each onCreate resets it to false.
	 */
	private boolean isDataChanged;
	/**
	 * Scratch value reused by setList; once the list is built it holds the label of the last code
	 * checked.
	 */
	private String mAppWidgetName;

	public void setDataChanged(boolean bChanged)
	{
		isDataChanged = bChanged;
	}
	/**
	 * ウインドウの初期化
	 * @param savedInstanceState
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mContext = this;

		isDataChanged = false;
		mAppWidgetName = null;
		setTitle(R.string.init_widget_title);
		setContentView(R.layout.init_widget_list);

		initDesignButton = (Button)findViewById(R.id.init_widget_design);
		initDesignButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View view) {
				// The application list is rebuilt on each click, so packages installed while this
				// screen is open still appear in the dialog.
				final List<ApplicationInfo> appList = createApplicationList();
				// 選択ダイアログを表示
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(R.string.select_design);

				PackageAdapter adapter = new PackageAdapter(mContext,R.layout.simple_list_item_1,appList);
				// The adapter is built over appList, so which is a position in that same list.
				builder.setAdapter(adapter, new DialogInterface.OnClickListener () {
					public void onClick(DialogInterface dialog, int which)
					{
						SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
						SharedPreferences.Editor editor = pref.edit();
						// Stores the chosen package name with each occurrence of the class-package
						// string replaced by the running package name. commit writes
						// synchronously, so the value is saved before the update service is
						// started below.
						editor.putString("widget_design_package", appList.get(which).packageName.replace(EleNotePackageUtil.getClassPackage(), EleNotePackageUtil.getPackageName(mContext)));
						editor.commit();

						// デザイン反映も行う
		    			Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
		    			// The update service is started by action name right after the choice is
		    			// saved, so widgets pick up the new design at once.
		    			startService(intentWidgetService);
					}
				});

		    	builder.create().show();
			}
		});

		mListView = (ListView)findViewById(R.id.widget_list);
		// The list is built only here; setList also keeps the list it returns in mWidgetList.
		mAdapter = new AppWidgetNormalAdapter(mContext,setList());
		mListView.setAdapter(mAdapter);

        LogWriter.d(TAG, "test0");
	}

	/**
	 * ウィジェットリスト生成.
	 */
	@SuppressWarnings("unused")
	public List<AppWidgetListData> setList()
	{
		// Each call starts a fresh list, so repeated calls do not accumulate entries.
		mWidgetList = new ArrayList<AppWidgetListData>();
		for (int i=0; i<WIDGET_CODE_LIST.length; i++)
		{
			AppWidgetData appWidgetData = new AppWidgetData(this);

			mAppWidgetName =  getElenoteWidgetName(mContext,WIDGET_CODE_LIST[i]);
			// Codes without a label are skipped. For example, a code with no case in the switch
			// keeps the initial empty string and never reaches the list, so its class name is
			// ignored too.
			if(!mAppWidgetName.equals(""))
			{
				appWidgetData.setWidgetName(mAppWidgetName);
				appWidgetData.setWidgetCode(WIDGET_CODE_LIST[i]);
				appWidgetData.setPackageName(WIDGET_PACKAGE_LIST[i]);
				appWidgetData.setContextName(mContext);
				mWidgetList.add(appWidgetData);
			}
		}

		return mWidgetList;
	}

	/**
	 * ウィジェット名の取得.
	 */
	private String getElenoteWidgetName(Context context, int widgetId) {
		// Maps a widget code to its display label from string resources. Codes without a case
		// leave this empty string, which setList treats as a widget to hide.
		String checkResult = "";
		switch(widgetId){
		case Monthly4x3.WIDGET_CODE:
			/**	4Ｘ3		月カレンダー  */
			checkResult = context.getString(R.string.init_appwidget_monthly_4x3);
			break;
		case 546:
			/**	2Ｘ2		週カレンダー  */
			checkResult = context.getString(R.string.init_appwidget_weekly_2x2);
			break;
		case 547:
			/**	2Ｘ3		週カレンダー  */
			checkResult = context.getString(R.string.init_appwidget_weekly_2x3);
			break;
		case 548:
			/**	2Ｘ4		週カレンダー  */
			checkResult = context.getString(R.string.init_appwidget_weekly_2x4);
			break;
		case 562:
			/**	3Ｘ2		週カレンダー  */
			checkResult = context.getString(R.string.init_appwidget_weekly_3x2);
			break;
		case 563:
			/**	3Ｘ3		週カレンダー  */
			checkResult = context.getString(R.string.init_appwidget_weekly_3x3);
			break;
		case 564:
			/**	3Ｘ4		週カレンダー  */
			checkResult = context.getString(R.string.init_appwidget_weekly_3x4);
			break;
		case 577:
			/**	4Ｘ1		週カレンダー  */
			checkResult = context.getString(R.string.init_appwidget_weekly_4x1);
			break;
		case 578:
			/**	4Ｘ2		週カレンダー  */
			checkResult = context.getString(R.string.init_appwidget_weekly_4x2);
			break;
		case 579:
			/**	4Ｘ3		週カレンダー  */
			checkResult = context.getString(R.string.init_appwidget_weekly_4x3);
			break;
		case 1041:
			/**	1Ｘ1		ToDo */
			checkResult = context.getString(R.string.init_appwidget_todo_1x1);
			break;
		case 1057:
			/**	2Ｘ1		ToDo */
			checkResult = context.getString(R.string.init_appwidget_todo_2x1);
			break;
		case 1058:
			/**	2Ｘ2		ToDo */
			checkResult = context.getString(R.string.init_appwidget_todo_2x2);
			break;
		case 1059:
			/**	2Ｘ3		ToDo */
			checkResult = context.getString(R.string.init_appwidget_todo_2x3);
			break;
		case 1060:
			/**	2Ｘ4		ToDo */
			checkResult = context.getString(R.string.init_appwidget_todo_2x4);
			break;
		case 1074:
			/**	3Ｘ2		ToDo */
			checkResult = context.getString(R.string.init_appwidget_todo_3x2);
			break;
		case 1075:
			/**	3Ｘ3		ToDo */
			checkResult = context.getString(R.string.init_appwidget_todo_3x3);
			break;
		case 1076:
			/**	3Ｘ4		ToDo */
			checkResult = context.getString(R.string.init_appwidget_todo_3x4);
			break;
		case 1089:
			/**	4Ｘ1		ToDo */
			checkResult = context.getString(R.string.init_appwidget_todo_4x1);
			break;
		case 1090:
			/**	4Ｘ2		ToDo */
			checkResult = context.getString(R.string.init_appwidget_todo_4x2);
			break;
		case 1091:
			/**	4Ｘ3		ToDo */
			checkResult = context.getString(R.string.init_appwidget_todo_4x3);
			break;
		case 802:
			/**	2Ｘ2		デイリー */
			checkResult = context.getString(R.string.init_appwidget_daily_2x2);
			break;
		default:
			break;
		}
		return checkResult;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet;
		// Returning true consumes the key, Back included, so the activity finishes only through
		// the dialog's OK button; dismissing the dialog any other way leaves the screen open.
		if(isDataChanged== true)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle( getString( R.string.init_widget_title ) );
			builder.setMessage( getString( R.string.msg_appwidget_enable_setting ) );
			builder.setPositiveButton( getString( R.string.OK ),
									   new DialogInterface.OnClickListener() {
					                       public void onClick(DialogInterface dialog, int which) {
					                    	   finish();
					                       }
									   }
									   );
			builder.create().show();
			bRet = true;
		}
		else
		{
			// With no pending change the key gets normal handling, so Back closes the screen.
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}

	/**
	 * デザインパッケージの検索
	 * @return List<ApplicationInfo>
	 */

	private List<ApplicationInfo> createApplicationList()
	{
		// Flag 0 asks for basic information on every installed application. The loop keeps two
		// kinds: design packages and the running app itself.
		List<ApplicationInfo> list = getPackageManager().getInstalledApplications(0);
		List<ApplicationInfo> packageList = new ArrayList<ApplicationInfo>();

		for (ApplicationInfo infoData : list)
		{
			// 検索対象のパッケージ名のみ追加
			if(infoData.packageName.indexOf(EleNotePackageUtil.getPackageName(mContext)+".design") != -1)
			{
				boolean ret = true;
				try
				{
					final Context dummyContext = createPackageContext(
						infoData.packageName, 0);
					final Resources resources = dummyContext.getResources();

					// A design package qualifies only if it defines an array resource named
					// wm_event_marker. getIdentifier returns 0 when none exists, and the package
					// is then left out.
					int arrayId = resources.getIdentifier("wm_event_marker", "array", dummyContext.getPackageName());
					if (arrayId == 0) {
					    ret = false;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if(ret)
				{
					packageList.add(infoData);
				}
			}
			else if(infoData.packageName.equals(EleNotePackageUtil.getPackageName(mContext)))
			{
				packageList.add(infoData);
			}
		}
		return packageList;
	}
}
