/*
 * Edits and saves the display settings of one widget type, identified by the code passed in the
 * launching intent. onCreate loads a WidgetSettingData for that code and chooses the to-do or
 * calendar layout from bits 8-11 of the code. It then maps stored values onto spinner positions.
 * The OK button maps the positions back, commits, starts the widget update service and closes.
 * Group selection runs in a separate activity started for a result, and onActivityResult reloads
 * the matching group list into the same settingData.
 */
package jp.co.velbemex.android.elenote.appwidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.SelectCalendarGroupActivity;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

/**
 * ウィジェット設定画面制御
 *
 */


public class InitAppWidgetDetail extends Activity
{
	static final private String TAG = InitAppWidgetDetail.class.getSimpleName();
	/**
	 * Intent extra key carrying the widget code; the same key is forwarded to the to-do group
	 * screen.
	 */
	static private final String APP_WIDGET_CODE = "APP_WIDGET_CODE_ITEM";

	private Context mContext;
    private WidgetSettingData settingData;
    private int widgetCode;
    private Button selectGroup;

    private Spinner startWeeksSpinner;
    private CheckBox visibleRokuyoCheckBox;
    private CheckBox visibleWeekNumCheckBox;
    private TextView start_day_label;

    /**
     * Keys of the boolean and string extras read in onCreate.
     */
    final private String mCalendarLayout = "APP_WIDGET_CALENDAR";
    final private String mToDoLayout = "APP_WIDGET_TODO";
    final private String mAppWidgetTitle = "APP_WIDGET_TITLE";
    private String mAppWidgetName = null;
    /**
     * Both default to true, so with an intent that lacks these extras, OK writes the calendar
     * settings.
     */
    private boolean mCalendarLayoutFlg = true;
    private boolean mToDoLayoutFlg = true;

    /**
     * 初期化
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = this;

        Intent intent = getIntent();
        // A missing extra gives -1, and -1 & 0xf00 is 0xf00, so such a code gets the calendar
        // layout.
        widgetCode = intent.getIntExtra(APP_WIDGET_CODE, -1);
        settingData = new WidgetSettingData( this, widgetCode );


        mAppWidgetName = intent.getStringExtra(mAppWidgetTitle);
        mCalendarLayoutFlg = intent.getBooleanExtra(mCalendarLayout, mCalendarLayoutFlg);
        mToDoLayoutFlg = intent.getBooleanExtra(mToDoLayout, mToDoLayoutFlg);

        setTitle(mAppWidgetName);

        // Bits 8-11 select the variant. 1024 (0x400) means a to-do code, e.g. 1058 & 0xf00 = 1024.
        // setCalendarLayout handles 512 and 768. Others, such as Monthly4x3's 323 giving 256, get
        // the plain calendar layout.
        if( (widgetCode & 0xf00) == 1024 )
        {
            setContentView(R.layout.init_widget_detail_todo);
            setTodoLayout();
        }
        else
        {
            setContentView(R.layout.init_widget_detail_calendar);
            setCalendarLayout();
        }

        final Spinner textSizeSpinner = (Spinner)findViewById(R.id.init_char_spinner);
        final Spinner alphaSpinner = (Spinner)findViewById(R.id.alfa_spinner);

        // Spinner positions are offsets from stored values. Text size 6 is position 0, so size 12
        // selects position 6; alpha 10 is position 0, so alpha 50 selects position 4. The OK
        // handler applies the inverse, so both sides must change together.
        textSizeSpinner.setSelection(settingData.getTextSize() - 6);
        alphaSpinner.setSelection(settingData.getBackgroundAlpha() /  10 - 1);

        Button ok = (Button)findViewById(R.id.initWidgetOK);
        ok.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                settingData.setTextSize(textSizeSpinner.getSelectedItemPosition() + 6);
                settingData.setBackgroundAlpha((alphaSpinner.getSelectedItemPosition() + 1) * 10 );

                // The start-week spinner and both check boxes are bound only in setCalendarLayout,
                // so this branch needs that layout to have been set up.
                if(mCalendarLayoutFlg)
                {
                    if( (widgetCode & 0xf00) == 512 )
                    {
                        // For weekly codes the last spinner item is the added today entry, stored
                        // as -1. With n labels plus today, position n saves -1, while position 2
                        // saves 3.
                        if( startWeeksSpinner.getSelectedItemPosition() <
                                startWeeksSpinner.getAdapter().getCount() - 1 )
                        {
                            settingData.getCalendarSettingData().setStartWeek(
                                    startWeeksSpinner.getSelectedItemPosition() + 1 );
                        }
                        else
                        {
                            settingData.getCalendarSettingData().setStartWeek( -1 );
                        }
                    }
                    else
                    {
                        // Other calendar codes store position + 1, the inverse of the selection
                        // made in setCalendarLayout.
                        settingData.getCalendarSettingData().setStartWeek(
                                startWeeksSpinner.getSelectedItemPosition() + 1 );
                    }

                    // Outside a Japanese locale this box was unchecked and hidden, so false is
                    // saved there.
                    settingData.getCalendarSettingData().setVisibleRokuyo(
                            visibleRokuyoCheckBox.isChecked() );

                    settingData.getCalendarSettingData().setVisibleWeekNum(
                        visibleWeekNumCheckBox.isChecked());
                }
                else if(mToDoLayoutFlg)
                {
                }

                // Settings are committed before the update service starts, so widgets redraw with
                // the new values; cancel closes without calling commit.
                settingData.commit();
                updateTodoWidget();
                finish();

            }
        });

        Button cancel = (Button)findViewById(R.id.initWidgetCancel);
        cancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });
    }

	/**
	 * ウィジェット更新
	 */
    final void updateTodoWidget( ) {

        // ウィジェット更新サービスを起動
        Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
        // Starts the update service by action name; the widget list screen uses the same action
        // after a design change.
        startService(intentWidgetService);
    }


    /**
     * Todoレイアウトの詳細設定
     */
	private void setTodoLayout()
	{
        selectGroup = (Button)findViewById(R.id.init_todogroup);
        selectGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Sends the current to-do groups as two parallel arrays, with group ids under
                // groups and sync ids under syncids, where index i describes the same group. The
                // widget code is also sent, and the request code 1 is not checked on return.
                Intent intent = new Intent(InitAppWidgetDetail.this, SelectWidgetGroupActivity.class);
                int[] groups = new int[settingData.getTodoSettingData().getGroupList().size()];
                String[] syncIds = new String[settingData.getTodoSettingData().getGroupList().size()];
                for( int i = 0; i < groups.length; i++)
                {
                    groups[i] = settingData.getTodoSettingData().getGroupList().get(i).getGroupId();
                    syncIds[i] = settingData.getTodoSettingData().getGroupList().get(i).getSyncId();
                }
                intent.putExtra("groups", groups);
                intent.putExtra("syncids", syncIds);

                intent.putExtra(APP_WIDGET_CODE, widgetCode);
                startActivityForResult(intent, 1);
            }
        });

	}


	/**
	 * カレンダーレイアウトの詳細設定
	 */
    private void setCalendarLayout()
    {
        selectGroup = (Button)findViewById(R.id.init_calendargroup);
        selectGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(InitAppWidgetDetail.this, SelectCalendarGroupActivity.class);

                // The save_location preference, defaulting to google, is forwarded together with
                // the current calendar group ids.
                SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(mContext);

                int[] groups = new int[settingData.getCalendarSettingData().getGroupList().size()];
                for( int i = 0; i < groups.length; i++)
                {
                    groups[i] = settingData.getCalendarSettingData().getGroupList().get(i).getId();
                }
                intent.putExtra("groups", groups);
                intent.putExtra("save_location",settings.getString("save_location", "google"));

                startActivityForResult(intent, 1);
            }
        });

        start_day_label = (TextView)findViewById(R.id.init_start_day_label);

        startWeeksSpinner = (Spinner)findViewById(R.id.startWeeks_spinner);
        visibleRokuyoCheckBox = (CheckBox)findViewById(R.id.init_visible_rokuyo_check);
        visibleWeekNumCheckBox = (CheckBox)findViewById(R.id.init_visible_weeknum_check);

        // Positions the spinner of the layout's own adapter at startWeek - 1. For weekly codes the
        // adapter is replaced below and the selection is set again.
        startWeeksSpinner.setSelection(settingData.getCalendarSettingData().getStartWeek() - 1);

        // Compares the display name of the default locale with those of Japan and Japanese; only a
        // match keeps the check box visible.
        if (   Locale.getDefault().getDisplayName().equals(Locale.JAPAN.getDisplayName())
       	    || Locale.getDefault().getDisplayName().equals(Locale.JAPANESE.getDisplayName())
       	)
        {
            visibleRokuyoCheckBox.setChecked(settingData.getCalendarSettingData().isVisibleRokuyo());
        }
        else
        {
        	visibleRokuyoCheckBox.setChecked(false);
        	visibleRokuyoCheckBox.setVisibility(View.GONE);
        }

        visibleWeekNumCheckBox.setChecked(settingData.getCalendarSettingData().isVisibleWeekNum());

        if( (widgetCode & 0xf00) == 512 )
        {
            // Weekly codes get the resource labels plus a final today entry, which represents the
            // stored value -1.
            String[] startWeeks = getResources().getStringArray(R.array.label_startWeeks);

            List<String> weeks = new ArrayList<String>(Arrays.asList(startWeeks));
            weeks.add(getString(R.string.init_appwidget_today));

            ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item,weeks);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            startWeeksSpinner.setAdapter(adapter);
            // Bits 4-7 equal to 32 or 48 lock the spinner on today. 546 = 0x222 and 562 = 0x232
            // are locked, while 577 = 0x241 gives 64 and stays selectable.
            if( ((widgetCode & 0xf0) == 32) ||
                ((widgetCode & 0xf0) == 48) )
            {
                startWeeksSpinner.setSelection(weeks.size() - 1);
                startWeeksSpinner.setEnabled(false);
            }
            else
            {
                if( settingData.getCalendarSettingData().getStartWeek() != -1)
                {
                    startWeeksSpinner.setSelection(settingData.getCalendarSettingData().getStartWeek() - 1);
                }
                else
                {
                    startWeeksSpinner.setSelection(weeks.size() - 1);
                }
            }
        }

        // Code 802 gives 802 & 0xf00 = 768, so the start-day controls and the week-number option
        // are hidden. The box is unchecked first so that OK saves false.
        if( (widgetCode & 0xf00) == 768 )
        {
            start_day_label.setVisibility(View.GONE);
            startWeeksSpinner.setVisibility(View.GONE);
            visibleWeekNumCheckBox.setChecked(false);
            visibleWeekNumCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * 詳細パラメータ設定画面終了時の処理
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result is applied. Request codes are not told apart because both group
        // screens use 1; the same to-do bit test picks which group list to reload.
        if (resultCode == Activity.RESULT_OK)
        {
            if( (widgetCode & 0xf00) == 1024 )
            {
                int[] groups = data.getIntArrayExtra("groups");
                String[] syncIds = data.getStringArrayExtra("syncIds");
                settingData.getTodoSettingData().reloadGroupList(groups, syncIds);
            }
            else
            {
                int[] groups = data.getIntArrayExtra("groups");
                settingData.getCalendarSettingData().reloadGroupList(groups);
            }
        }
    }

}
