/*
 * Runs the one-day page of the calendar: it builds each day view with its event list, and it turns
 * touches on that list into page flips, taps or context menus. Tapping or choosing a menu item
 * looks the event up in the originalevents content provider, keyed by event id and save location,
 * to pick which screen opens it. Touch handling and the context menu share the static
 * AnimationHelper.TouchStatus, so the menu only appears for a press that began on the list and did
 * not turn into a flip. Paging moves mCurrentCalendar one day at a time, and most launched screens
 * use request code 3.
 */
package jp.co.velbemex.android.elenote.calendarview.custom;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.List;

import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.database.ColumnNameManager;
import jp.co.velbemex.android.elenote.calendarview.custom.adapter.DailyAdapter;
import jp.co.velbemex.android.elenote.calendarview.custom.database.StampSettingDAO;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CalendarUtil;
import jp.co.velbemex.android.elenote.calendarview.custom.view.AbstCalendarView;
import jp.co.velbemex.android.elenote.calendarview.custom.view.DaylyCalendarView;
import jp.co.velbemex.android.elenote.calendarview.custom.view.StampUpdateDialog;
import jp.co.velbemex.android.elenote.util.AnimationHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class DailyCalendarActivity extends AbstCalendarActivity {
    /**
     * Item ids for the context menu that onContextItemSelected switches on; the two information
     * items also go into menu groups 2 and 1 so that each can be disabled as a group.
     */
    public static final int DAILY_CONTEXT_VIEW = 8;
    public static final int DAILY_CONTEXT_EDIT = 9;
    public static final int DAILY_CONTEXT_INFORMATION_VIEW = 10;
    public static final int DAILY_CONTEXT_INFORMATION_PASTE = 12;

    private ColumnNameManager columnNameManager;
    private InformationClipboard mInformationClipboard;
    /**
     * Read once in onCreate from the "save_location" setting, defaulting to "google". It is put
     * into the originalevents query filters, and the value "google" turns on the calendar access
     * check in onCreateContextMenu.
     */
    private String mSaveLocation;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        columnNameManager = new ColumnNameManager(this);
        mInformationClipboard = new InformationClipboard(this);
        mSaveLocation =  mSettings.getString("save_location", "google");
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The day view may not exist yet, so focus is only requested when both the view and its
        // list are present.
        if(mCurrentCalendarView != null) {
            ListView dailyList = (ListView) mCurrentCalendarView.findViewById(R.id.lv_event);
            if(dailyList != null) {
                dailyList.requestFocus();
            }
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When the window regains focus, the list is told directly and redrawn so that its rows
        // paint again.
        if(hasFocus && mCurrentCalendarView != null) {
            ListView dailyList = (ListView) mCurrentCalendarView.findViewById(R.id.lv_event);
            if(dailyList != null) {
                dailyList.onWindowFocusChanged(true);
                dailyList.invalidate();
                dailyList.invalidateViews();
            }
        }
    }
    @Override
    protected AbstCalendarView createCurrentView(Calendar cal,boolean isFirstReadData) {
        // The view receives mViewId and isFirstReadData from the base class, and its fixed id lets
        // later calls find the current list through findViewById(R.id.lv_event).
        DaylyCalendarView daylyCalendarView = new DaylyCalendarView(this,cal,mViewId,isFirstReadData);
        daylyCalendarView.setId(R.id.CalendarView);

        ListView dailyList = (ListView) daylyCalendarView.findViewById(R.id.lv_event);
        dailyList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // Returning false everywhere except the flip lets the ListView still handle clicks
                // and long presses itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if(AnimationHelper.TouchStatus.status == 1) {
                        // A short movement counts as a tap; a longer one flips the page
                        int x = (int)event.getRawX() - AnimationHelper.TouchStatus.x;
                        int y = (int)event.getRawY() - AnimationHelper.TouchStatus.y;
                        // Worked example: a press at raw (100, 200) and a release at (300, 210)
                        // give x = 200, which is at least 120, so the page flips. A release at
                        // (150, 260) gives x = 50 and y = 60, which is a tap, so status is reset
                        // and the item click goes through.
                        if(Math.abs(x) < 120 && Math.abs(y) < 120) {
                            AnimationHelper.TouchStatus.status = 0;
                            return false;
                        }
                        return mCalendarAnimationHelper.flipWithAnimation(mCalendarFlipper.getCurrentView(), event , mContext);
                    }
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The start point is only recorded when no gesture is in progress, so status 1
                    // marks a press that began on this list. onCreateContextMenu also relies on
                    // this mark.
                    if(AnimationHelper.TouchStatus.status == 0) {
                        AnimationHelper.TouchStatus.x = (int)event.getRawX();
                        AnimationHelper.TouchStatus.y = (int)event.getRawY();
                        AnimationHelper.TouchStatus.status = 1;
                    }
                    return false;
                }
                return false;
            }
        });
        // A long press raises the context menu built in onCreateContextMenu, which only adds items
        // when the TouchStatus press mark is set.
        registerForContextMenu(dailyList);
        dailyList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startPlanViewActivity(position);
            }
        });
        return daylyCalendarView;
    }
    private void startPlanViewActivity(int index) {
        ListView dailyList = (ListView) mCurrentCalendarView.findViewById(R.id.lv_event);
        CalendarData data = (CalendarData)dailyList.getAdapter().getItem(index);
        try {
            Intent intent = new Intent();
            final String[] columns = new String[] {
                    "app_name","class_name"};
            ContentResolver cr = getContentResolver();
            // mSaveLocation is joined into the selection string and quoted by hand, so the filter
            // matches only rows whose save_place equals that setting exactly.
            Cursor originalcursor = cr.query(
                    Uri.parse("content://" + EleNotePackageUtil.getPackageName(mContext) + ".calendar/originalevents/"), columns,
                    "event_id=" + data.getId() + " and "
                            + "save_place='" + mSaveLocation + "'", null, null);
            if(data.getTodoUri() != null && data.getTodoUri().indexOf("content://" + EleNotePackageUtil.getPackageName(mContext) + ".contents/todo/") != -1){
                if (originalcursor != null) {
                    originalcursor.close();
                }
                intent.setType("jp.co.velbemex.android.contents.cursor.item/*");
                intent.setAction(EleNotePackageUtil.getViewAction(mContext));
                intent.setData(Uri.parse(data.getTodoUri()));
                startActivityForResult(intent, 4);
            }else{
                if (originalcursor != null){
                    try {
                    if (originalcursor.moveToNext()){
                        intent.setClassName(originalcursor.getString(0),
                                originalcursor.getString(1));
                        intent.putExtra("select_day_start",data.getStartTime().getTimeInMillis());
                        intent.putExtra("select_id",data.getId());
                        intent.putExtra("select_calendar",mViewId);
                        intent.putExtra("called_by","EleNote");
                        startActivityForResult(intent,3);
                    }
                    else{
                        intent.setAction(EleNotePackageUtil.getPlanViewIntentAction(mContext));
                        intent.putExtra("select_day_start",data.getStartTime().getTimeInMillis());
                        intent.putExtra("select_id",data.getId());
                        intent.putExtra("select_calendar",mViewId);
                        intent.putExtra("called_by","EleNote");
                        startActivityForResult(intent,3);
                    }
                    } finally {
                        originalcursor.close();
                    }
                }
            }
        } catch (Exception e) {
            Toast toast = Toast.makeText(mContext, "Activity Not Found..",
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        ListView dailyList = (ListView) mCurrentCalendarView.findViewById(R.id.lv_event);
        LogWriter.d("DailyCalendarActivity","onCreateContextMenu called v=" + v.hashCode() + " dailyList=" + dailyList.hashCode());
        // The method returns without adding any items unless the press was marked by ACTION_DOWN
        // on the current day list. The mark is then cleared, so the next gesture starts fresh.
        if(AnimationHelper.TouchStatus.status != 1) return;

        if(dailyList != v) return;
        AnimationHelper.TouchStatus.status = 0;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        CalendarData data = (CalendarData)dailyList.getAdapter().getItem(info.position);

        int position = info.position;

        menu.setHeaderTitle(R.string.ContextMenuTitle);
        menu.add(0, DAILY_CONTEXT_VIEW, 0, R.string.ContextMenuDisplay);
        // Edit is offered unless the save location is "google" and the calendar row for this event
        // has a value below 600 in column 4 of the group table's columns. If no row is found or
        // the cursor is null, edit stays offered.
        boolean editFlg = true;
        if(mSaveLocation.equals("google")){
            String urString;
            // Build.VERSION.SDK is the API level as a string. Below level 8 the older calendar
            // authority is queried, and from level 8 on the com.android.calendar authority is
            // used.
            if (Integer.parseInt(Build.VERSION.SDK) < 8) {
                urString = "content://calendar/calendars";
            } else {
                urString = "content://com.android.calendar/calendars";
            }
            Uri calUri = Uri.parse(urString);
            Cursor cursor = getContentResolver().query(calUri, columnNameManager.getGroupTable().COLUMN_STRINGS, "_id=" + data.getCalendarId(), null, null);
            if(cursor != null){
                if(cursor.moveToNext()){
                    if(cursor.getInt(4) < 600) editFlg = false;
                }
                cursor.close();
            }


        }
        if(editFlg) menu.add(0, DAILY_CONTEXT_EDIT, 0, R.string.ContextMenuEdit);

        // The output item sits alone in group 2 and the paste item in group 1, so setGroupEnabled
        // can grey out each one: paste when the information clipboard is empty, output when the
        // event has no contents.
        menu.add(2, DAILY_CONTEXT_INFORMATION_VIEW, 0, R.string.ContextMenuOutPut);
        menu.add(1, DAILY_CONTEXT_INFORMATION_PASTE, 0, R.string.ContextMenuPast);
        if(!mInformationClipboard.isInformationClipboard()){
            menu.setGroupEnabled(1, false);
        }
        if(data.getContentCount() == 0){
            menu.setGroupEnabled(2, false);
        }
        // The base class is called after the items are added, so its handling sees the finished
        // menu.
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // The list and the adapter position come from the menu that was opened, so the adapter
        // must not have changed since the menu was shown.
        ListView dailyList = (ListView) mCurrentCalendarView.findViewById(R.id.lv_event);
        CalendarData data;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case DAILY_CONTEXT_VIEW:
                startPlanViewActivity(info.position);
                return true;
            case DAILY_CONTEXT_EDIT:
            {
                data = (CalendarData)dailyList.getAdapter().getItem(info.position);
                try {
                    Intent intent = new Intent();
                    ContentResolver cr = getContentResolver();
                    final String[] columns = new String[] {
                            "app_name","class_name","creater_name"};
                    Cursor cursor = cr.query(
                            Uri.parse("content://" + EleNotePackageUtil.getPackageName(mContext) + ".calendar/originalevents/"), columns,
                            "event_id=" + data.getId() + " and "
                                    + "save_place='" + mSaveLocation + "'", null, null);
                    if(cursor != null){
                        try {
                        if(cursor.moveToNext()) {
                            String creator = EleNotePackageUtil.getPackageName(mContext);
                            intent.setAction(creator + ".calendar.action.EDIT");
                            intent.setType("jp.co.velbemex.android.calendar/" + cursor.getString(2));
                            intent.putExtra("isEdit", true);
                            intent.putExtra("select_day_start",data.getStartTime().getTimeInMillis());
                            intent.putExtra("select_id",data.getId());
                            intent.putExtra("select_calendar",mViewId);
                            intent.putExtra("called_by","EleNote");
                            startActivityForResult(intent,3);
                        }
                        else{
                            if(data.getTodoUri()!=null && data.getTodoUri().indexOf("content://" + EleNotePackageUtil.getPackageName(mContext) + ".contents/todo/") != -1){
                                intent.setType("jp.co.velbemex.android.contents.cursor.item/*");
                                intent.setAction(EleNotePackageUtil.getViewAction(mContext));
                                intent.setData(Uri.parse(data.getTodoUri()));
                                startActivityForResult(intent, 4);
                            }else{
                                String creator = EleNotePackageUtil.getPackageName(mContext);
                                intent.setAction(creator + ".calendar.action.EDIT");
                                intent.setType("jp.co.velbemex.android.calendar/CalendarGoogle");
                                intent.putExtra("isEdit", true);
                                intent.putExtra("select_day_start",data.getStartTime().getTimeInMillis());
                                intent.putExtra("select_id",data.getId());
                                intent.putExtra("select_calendar",mViewId);
                                intent.putExtra("called_by","EleNote");
                                startActivityForResult(intent,3);
                            }
                        }
                        } finally {
                            cursor.close();
                        }
                    }
                } catch (Exception e) {
                    Toast toast = Toast.makeText(mContext, "Activity Not Found..",Toast.LENGTH_LONG);
                    toast.show();
                }
                return true;
            }
            // Opens the information list dialog for this event. The row id is parsed as an int
            // from the event id string, so a non-numeric id throws NumberFormatException here.
            case DAILY_CONTEXT_INFORMATION_VIEW: {
                data = (CalendarData)dailyList.getAdapter().getItem(info.position);
                Intent intent = new Intent();
                intent.setClassName(EleNotePackageUtil.getPackageName(mContext),EleNotePackageUtil.getClassPackage() +".InformationListDialog");
                intent.putExtra("myName",data.getMyName());
                intent.putExtra("myRowId",Integer.parseInt(data.getId()));
                intent.putExtra("isContents",true);
                startActivityForResult(intent,3);
                return true;
            }
            // Paste does nothing for an empty clipboard URI. It shows an error toast when the
            // clipboard data no longer exists, and it only inserts when isInformationData agrees
            // for this row and name.
            case DAILY_CONTEXT_INFORMATION_PASTE: {
                data = (CalendarData)dailyList.getAdapter().getItem(info.position);
                String uri = mInformationClipboard.getInformationUri();
                if(TextUtils.isEmpty(uri)) return true;
                boolean isExistData = mInformationClipboard.isExistData(uri);

                if(isExistData){
                    int rowID = Integer.parseInt(data.getId());
                    if(mInformationClipboard.isInformationData(uri, rowID, data.getMyName())){

                        mInformationClipboard.insertInformationData(data.getMyName(),rowID,uri);

                        DailyAdapter adapter = (DailyAdapter) dailyList.getAdapter();
                        List<CalendarData> calList = adapter.getCalendarDatas();
                        // Every adapter entry with the same id and name is removed. j-- recheck
                        // the index that the next entry slides into. For example, with [A, B, A]
                        // and A matching: index 0 is removed, j goes back to 0 and finds B, then
                        // the A now at index 1 is removed.
                        for(int j=0;j<calList.size();j++){
                            if(data.getId().equals(calList.get(j).getId()) && data.getMyName().equals(calList.get(j).getMyName())){
                                calList.remove(j);
                                adapter.notifyDataSetChanged();
                                j--;
                            }
                        }

                        if(TextUtils.isEmpty(data.getTodoUri())){
                            mCurrentCalendarView.updateData(rowID);
                        }else{
                            mCurrentCalendarView.updateTodoData(rowID);
                        }
                    }
                }else{
                    Toast.makeText(this, getString(R.string.pastErrorMessage),Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        }
        return true;
    }
    @Override
    protected void moveToNextCalendar() {
        // Calendar.add carries across month and year ends; for example, the last day of December
        // plus one day gives the first day of January of the next year.
        mCurrentCalendar.add(Calendar.DATE,1);
    }

    @Override
    protected void moveToPrevCalendar() {
        mCurrentCalendar.add(Calendar.DATE,-1);
    }
    /**
     * If no stamp is stored for the shown date, the seal gallery opens with request code 1 and
     * receives the view setting id and date. If a stamp already exists, the update dialog is shown
     * instead.
     */
    public void onAddStampButtonClicked(View view) {
        StampSettingDAO dao = new StampSettingDAO(this);
        if(dao.getSealUriByDate(mCurrentCalendar.getTimeInMillis()) == null ) {
            Intent intent = new Intent(this,SealGalleryActivity.class);
            intent.putExtra("view_setting_dbid",mViewSettingData.getViewSettingDbId());
            intent.putExtra("selectDate",mCurrentCalendar.getTimeInMillis());
            startActivityForResult(intent,1);
        } else {
            StampUpdateDialog dialog = new StampUpdateDialog(this, mViewSettingData.getViewSettingDbId(),mCurrentCalendar.getTimeInMillis());
            dialog.show();
        }
    }
    public void onToDayButtonClicked(View view) {
        Calendar toDayCal = Calendar.getInstance();
        // Today is normalised to the start of the day, and the page only moves when the year,
        // month or day differs, so pressing the button on today's page does nothing.
        CalendarUtil.convCalendarToDayHead(toDayCal);
        if(mCurrentCalendar.get(Calendar.YEAR) != toDayCal.get(Calendar.YEAR)
                || mCurrentCalendar.get(Calendar.MONTH) != toDayCal.get(Calendar.MONTH)
                || mCurrentCalendar.get(Calendar.DATE) != toDayCal.get(Calendar.DATE)) {
            moveToCalendar(toDayCal);
        }
    }
    /**
     * The new event is preset to the date shown in mCurrentCalendar and the calendar mViewId. The
     * editor is opened by action with request code 3.
     */
    public void onNewEventButtonClicked(View view) {
        Intent intent = new Intent();
        intent.setClassName(EleNotePackageUtil.getPackageName(mContext), EleNotePackageUtil.getClassPackage() + ".calendar.CalendarNewPlanActivity");
        Calendar currentDay = Calendar.getInstance();
        CalendarUtil.convCalendarToDayHead(currentDay);
        intent.putExtra("select_day",mCurrentCalendar.getTimeInMillis());
        intent.putExtra("select_calendar",mViewId);
        intent.setAction(EleNotePackageUtil.getPackageName(mContext) +".intent.action.EDIT_EVENTS");
        startActivityForResult(intent,3);
    }
}
