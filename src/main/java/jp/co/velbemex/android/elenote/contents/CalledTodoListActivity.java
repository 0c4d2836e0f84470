package jp.co.velbemex.android.elenote.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.adapter.CalledAdapter;
import jp.co.velbemex.android.elenote.contents.adapter.TodoFilter;
import jp.co.velbemex.android.elenote.contents.adapter.TodoGroupAdapter;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoDAO;
import jp.co.velbemex.android.elenote.contents.database.TodoGroupDAO;
import jp.co.velbemex.android.elenote.contents.dialog.CreateTodoGroupDialog;
import jp.co.velbemex.android.elenote.contents.todo.FirstTodoAccountSettingActivity;
import jp.co.velbemex.android.elenote.contents.todo.TodoSyncObserver;
import jp.co.velbemex.android.elenote.contents.todo.TodoSyncTask;
import jp.co.velbemex.android.elenote.util.AnimationHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.OnFlipListener;
import jp.co.velbemex.android.elenote.util.TodoComparator;
import jp.co.velbemex.android.elenote.util.ViewFlipper;

/**
 * Flipper child i always shows groupList entry i + 1, and the Spinner position equals the
 * groupList index. Entry 0 is the "create group" pseudo-entry and has no view of its own, which is
 * why so many lookups add or subtract 1.
 */
public class CalledTodoListActivity extends Activity implements OnFlipListener{
    
    private final String TAG = CalledTodoListActivity.class.getClass().getSimpleName();
    
    private static final String retURI = "content://jp.co.velbemex.android.elenote.contents/todo/";

    /**
     * Item ids passed to menu.add and matched in onOptionsItemSelected and onPrepareOptionsMenu.
     */
    private static final int MENU_ID_DELETE = Menu.FIRST;
    private static final int MENU_ID_SETTINGS = Menu.FIRST + 2;
    private static final int MENU_ID_SYNC = Menu.FIRST + 3;

    private final Context context = this;
    private SQLiteDatabase db;
    private CalledAdapter todoAdapter;
    private ListView todoList;
    private Button addButton;
    private Button registerBt;
    private Button cancelBt;
    /**
     * Number of items the caller already holds, read from the "infoSize" extra. The register
     * button rejects a selection that would bring the total to 21 or more.
     */
    private int infoCnt = 0;
    /**
     * Parallel change log: entry i of arrayID, arrayMethod and arrayIsTodo together describe one
     * insert or delete. Every place that records a change appends to all three, so their sizes
     * stay equal for the copy loops that build the result.
     */
    private final List<String> arrayID = new ArrayList<String>();
    private final List<String> arrayMethod = new ArrayList<String>();
    private final List<Boolean> arrayIsTodo = new ArrayList<Boolean>();
    private List<ListData> dataList;
    /**
     * Groups from the database, plus the "create" entry at index 0 and the "none" group (id 0) at
     * index 1; it also backs the Spinner adapter.
     */
    private List<TodoGroup> groupList;
    private ViewFlipper vf;
    private AnimationHelper animHelper;
    private Spinner groupSpinner;
    private Button prioritySortButton;
    private Button statusSortButton;
    private Button executeSortButton;
    private Button contractSortButton;
    private ProgressDialog progressDialog;
    /**
     * Set once a sync has been started from the menu or a sync-finished broadcast arrives, and
     * reported to the caller as the "isSync" extra.
     */
    private boolean isSync = false;
    private TodoGroupAdapter groupAdapter;
    private TodoDAO todoDAO;
    private TodoGroupDAO groupDAO;
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only locates the views and opens the database here; the lists themselves are built in
        // createViews on each onResume.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.called_todo_list);
        
        // The extras can be absent, in which case infoCnt stays 0 and the full limit of 20 items
        // is available.
        Bundle args = getIntent().getExtras();
        if (null != args){
            infoCnt = args.getInt("infoSize");   
        }
        // The database stays open until onDestroy or until the register button closes it before
        // finishing.
        db = new ContentDBHelper(context).getWritableDatabase();

        registerBt = (Button)findViewById(R.id.register);
        cancelBt = (Button)findViewById(R.id.cancel);
        todoList = (ListView)findViewById(R.id.todo_list_view);
        vf = (ViewFlipper)findViewById(R.id.groupChangeFlipper);
        groupSpinner = (Spinner)findViewById(R.id.group_spinner);
        prioritySortButton = (Button)findViewById(R.id.priority_sort);
        statusSortButton = (Button)findViewById(R.id.status_sort);
        executeSortButton = (Button)findViewById(R.id.execution_sort);
        contractSortButton = (Button)findViewById(R.id.contract_sort);
        animHelper = new AnimationHelper(vf,1);
        animHelper.setFlipListener(this);
        
    }
    
    /**
     * Wires the four sort buttons to sort tags 0 to 3 on the comparator of the group that is
     * showing. Pressing the button for the current tag flips the order between 1 and -1. Pressing
     * a different one selects that tag and resets the order to 1, so repeated presses alternate
     * ascending and descending.
     */
    private void setSortViews(){
        
        prioritySortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                
                // The displayed flipper child plus 1 gives the matching groupList entry, because
                // the create entry has no view.
                TodoComparator comp = groupList.get(vf.getDisplayedChild() + 1).getComparator();
                if (comp.getTag() == 0){
                    comp.setOrder(comp.getOrder()*-1);
                }else{
                    comp.setOrder(1);
                    comp.setTag(0);
                }
                // Sorting the adapter's item list in place and then notifying the adapter redraws
                // the rows in the new order without refiltering.
                Collections.sort(((CalledAdapter)groupList.get(vf.getDisplayedChild() + 1).getAdapter()).getItems(),comp);
            
                groupList.get(vf.getDisplayedChild() + 1).getAdapter().notifyDataSetChanged();
                
            }
        });
        // Same toggling as the priority button, using tag 1.
        statusSortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
               
                TodoComparator comp = groupList.get(vf.getDisplayedChild() + 1).getComparator();
                if (comp.getTag() == 1){
                    comp.setOrder(comp.getOrder()*-1);
                }else{
                    comp.setOrder(1);
                    comp.setTag(1);
                }
                Collections.sort(((CalledAdapter)groupList.get(vf.getDisplayedChild() + 1).getAdapter()).getItems(),comp);
            
                groupList.get(vf.getDisplayedChild() + 1).getAdapter().notifyDataSetChanged();
                
            }
        });  
        // Same toggling, using tag 2.
        executeSortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                
                TodoComparator comp = groupList.get(vf.getDisplayedChild() + 1).getComparator();
                if (comp.getTag() == 2){
                    comp.setOrder(comp.getOrder()*-1);
                }else{
                    comp.setOrder(1);
                    comp.setTag(2);
                }
                Collections.sort(((CalledAdapter)groupList.get(vf.getDisplayedChild() + 1).getAdapter()).getItems(),comp);
            
                groupList.get(vf.getDisplayedChild() + 1).getAdapter().notifyDataSetChanged();
                
            }
        }); 
        // Same toggling, using tag 3.
        contractSortButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                
                TodoComparator comp = groupList.get(vf.getDisplayedChild() + 1).getComparator();
                if (comp.getTag() == 3){
                    comp.setOrder(comp.getOrder()*-1);
                }else{
                    comp.setOrder(1);
                    comp.setTag(3);
                }
                Collections.sort(((CalledAdapter)groupList.get(vf.getDisplayedChild() + 1).getAdapter()).getItems(),comp);
            
                groupList.get(vf.getDisplayedChild() + 1).getAdapter().notifyDataSetChanged();
                
            }
        }); 
        
    }
    /**
     * Builds one ListView per real group and appends it to the flipper in groupList order, which
     * makes child i match entry i + 1. Each adapter is stored on its group so that sorting,
     * refiltering and deletion can reach it later.
     */
    private void setGroupViews(){
        
        
        for (final TodoGroup group : groupList){
            
            // The create pseudo-entry (id -1) is skipped, so it gets no page in the flipper.
            if (group.getGroupId() != -1){
                todoList = new ListView(context);
                todoList.setAnimationCacheEnabled(false);
                todoList.setScrollingCacheEnabled(false);
                
                // Every adapter and filter receives the same dataList, so a check flag changed in
                // one group's list is seen by every other list and by the register button.
                CalledAdapter adapter = new CalledAdapter(context, dataList);
                
                //フィルタを設定
                TodoFilter filter = new TodoFilter(adapter, group.getComparator(), dataList, context);
                adapter.setFilter(filter);
                // The filter key is the group id alone, such as "5", when the group has no sync
                // id, or "id;syncId" when it has one.
                if (group.getSyncId() == null) {
	                adapter.getFilter().filter("" + group.getGroupId() );
                } else {
                	adapter.getFilter().filter(group.getGroupId() + ";" + group.getSyncId());
                }
                todoList.setAdapter(adapter);
                group.setAdapter(adapter);
                todoList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        
                        // A tap toggles the item's check flag between 0 and 1 and swaps the check
                        // image. It only does so while TouchStatus.status is 0, which the touch
                        // listener sets when the finger barely moved.
                        if (AnimationHelper.TouchStatus.status == 0){
                            ImageView imageCheck = (ImageView)((LinearLayout)view).findViewById(R.id.check);
                            if (group.getAdapter().getItem(position).getCheck() == 0){
                                    imageCheck.setBackgroundResource(R.drawable.btn_check_on);
                                    group.getAdapter().getItem(position).setCheck(1);
                                
                            }else{
                                    imageCheck.setBackgroundResource(R.drawable.btn_check_off_disable_focused);
                                    group.getAdapter().getItem(position).setCheck(0);
                               
                            }
                        }
                        
                    }});
                    
                todoList.setClickable(true);
                todoList.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, final MotionEvent event) {
                        boolean ret = false;
                        // The touch listener runs before the ListView's own click handling and
                        // returns false for taps, so the item click still fires after status has
                        // been reset to 0.
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                           
                            // Distance from the ACTION_DOWN point. For example, down at (100,200)
                            // and up at (180,230) gives 80 and 30; both are under 120 px, so the
                            // gesture counts as a tap and not a swipe.
                            int x = (int)event.getRawX() - AnimationHelper.TouchStatus.x;
                            int y = (int)event.getRawY() - AnimationHelper.TouchStatus.y;
                            if ((Math.abs(x) < 120) && (Math.abs(y) < 120)){
                                AnimationHelper.TouchStatus.status = 0;
                                return ret;
                            }
                            // A swipe is handed to AnimationHelper only when there is more than
                            // one page; with a single page it is treated like a tap so that clicks
                            // still work.
                            if (vf.getChildCount() != 1){
                                ret = animHelper.flipWithAnimation(v, event,CalledTodoListActivity.this.context);
                            }else{
                                AnimationHelper.TouchStatus.status = 0;
                            }
                        }else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            AnimationHelper.TouchStatus.x = (int)event.getRawX();
                            AnimationHelper.TouchStatus.y = (int)event.getRawY();
                            AnimationHelper.TouchStatus.status = 1;
                        }
                        return ret;
                    }
                });
                vf.addView(todoList);
            }

            
        }
        
    }
        
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // The sort and register actions are buttons; the menu holds only group deletion, settings
        // and sync, and onPrepareOptionsMenu hides some of them.
        menu.add(0, MENU_ID_DELETE, 0, R.string.delete_group).setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, MENU_ID_SETTINGS, 0, R.string.menu_setting).setIcon(R.drawable.menu_button_setting);
        menu.add(0, MENU_ID_SYNC, 0, R.string.menu_sync).setIcon(R.drawable.ic_menu_refresh);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case MENU_ID_DELETE:
            new AlertDialog.Builder(context)
           .setTitle(R.string.TodoGroupDeleteMessageTitle)
           .setMessage(R.string.DeleteMessage)
            .setPositiveButton(R.string.OK, 
                new DialogInterface.OnClickListener(){
                    public void onClick(final DialogInterface dialog, final int which) {
                        new AlertDialog.Builder(context)
                       .setTitle(R.string.TodoGroupDeleteMessageTitle)
                       .setMessage(R.string.DeleteTodoWithTask)
                       .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                        	   deleteGroupWithTODO();
                           }
                       })
                       .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                        	   deleteGroup();
                           }
                       })
                       .show();
                    }
                }
            )
            .setNegativeButton(R.string.cancel, null).show();
            ret = true;
            break;
            
        // The current group and sort state are saved first, so that createViews restores them when
        // this screen resumes after the settings screen.
        case MENU_ID_SETTINGS:
            setLastGroupSpinnerInformation();
            final Intent intent = new Intent(this, TodoPreferenceActivity.class);
            startActivityForResult(intent, 2);
            break;
            
        case MENU_ID_SYNC:
            // isNetworkConnected already shows its own dialog when offline, so nothing else
            // happens here in that case.
            if (isNetworkConnected() == true) {
                setLastGroupSpinnerInformation();
                final TodoSyncTask task = new TodoSyncTask(this);
                final Object[] object = new Object[2];
                
                // The progress dialog cannot be cancelled; only ListSyncObserver.refresh dismisses
                // it when the sync task reports back.
                this.progressDialog = new ProgressDialog(this);
                this.progressDialog.setMessage(this.getString(R.string.msg_server_loading));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();

                //オブザーバにこの画面を設定
                object[0] = new Integer(4);
                object[1] = new ListSyncObserver();
                task.execute(object);
                
                // Set as soon as the task is started, whatever its result.
                isSync = true;
            }
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }
    
    /**
     * ネットワーク接続できるかの判定
     * @return ネットワーク接続ができる場合にtrue,できない場合にfalse
     */
    private boolean isNetworkConnected() {
        // getActiveNetworkInfo can return null when no network is active, which the null check
        // treats as not connected.
        final ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo nInfo = cm.getActiveNetworkInfo();
     
        boolean ret = false;
        if (nInfo != null && nInfo.isConnected() == true) {
            ret = true;
        }

        // The method also shows the no-connection dialog, so callers only need to test the result.
        if (ret == false) {
            //ネットワーク接続なしの場合のダイアログを表示
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.noconnection);
            builder.setNeutralButton(R.string.close, null);
            builder.create().show();
        }
        
        return ret;
    }
    
    private void deleteGroup(){
        
        // Position of the displayed group in groupList, found through the flipper-plus-one
        // mapping.
        int pos = vf.getDisplayedChild() + 1;
        int id = groupList.get(pos).getGroupId();
        
        LogWriter.d("deleteGroup", "id=" + id);

        // グループ情報削除
        groupDAO.deleteWithUpdate(id, groupList.get(pos).getSyncId());
        
        //そのグループのTodoは所属なしにする
        for (ListData data : dataList) {
            TodoData todoData = (TodoData)data;
            if (todoData.getGroupId() == id) {
                todoData.setGroupId(0);
            }
        }
        //ViewFlipperから削除し、その前の画面を表示
        vf.removeViewAt(pos - 1);
        vf.showPrevious();
        groupSpinner.setSelection(vf.getDisplayedChild() + 1);
        groupList.get(1).getAdapter().getFilter().filter("0");
        //TodoGroupから削除
        groupList.remove(pos);
        // The page now showing gets a touch listener that hands every event to flipWithAnimation,
        // replacing the tap-or-swipe listener set in setGroupViews.
        vf.getCurrentView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean ret = false;

                ret = animHelper.flipWithAnimation(v, event,context);

                return ret;
            }
        });
        
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        if (requestCode == 1 && resultCode == RESULT_OK) {
            // An update reloads the row from the database, drops the old copy from dataList by row
            // id and appends the fresh one.
            if (intent.getIntExtra("updateid", -1) != -1) {
                TodoData data = todoDAO.findById(intent.getIntExtra("updateid", -1));
                for (int i = 0; i<dataList.size(); i++) {
                    if (dataList.get(i).getRowid() == intent.getIntExtra("updateid", -1)){
                        dataList.remove(i);
                    }
                }
                dataList.add(data);
            } else if (intent.getIntExtra("saveid", -1) != -1) {
                TodoData data = todoDAO.findById(intent.getIntExtra("saveid", -1));
                LogWriter.d("test","activityResult " + data.getGroupId());
                data.setCheck(1);

                dataList.add(data);
                LogWriter.d("CalledTodoListactivity","insert new data");
                arrayID.add(Integer.toString(intent.getIntExtra("saveid", -1)));
                arrayMethod.add("insert");
                arrayIsTodo.add(true);
            } else if (intent.getIntExtra("removeid", -1) != -1) {
                LogWriter.d("test","dataList.remove 2");
                for (int i = 0; i<dataList.size(); i++) {
                    if (dataList.get(i).getRowid() == intent.getIntExtra("removeid", -1)){
                        dataList.remove(i);
                    }
                }
            } 
            
            // Every page's adapter is refiltered with its plain group id and redrawn so that it
            // reflects the changed dataList.
            for (int i = 0; i < vf.getChildCount(); i++) {
                todoAdapter = (CalledAdapter)groupList.get(i+1).getAdapter();
                todoAdapter.getFilter().filter(""+groupList.get(i+1).getGroupId());
                todoAdapter.notifyDataSetChanged();
                LogWriter.d("test","activityResult2 i=" + i + " count=" + todoAdapter.getCount());
            }
            updateTodoWidget();
        }
    }

    private void deleteGroupWithTODO(){
        
    	int pos = vf.getDisplayedChild() + 1;
        int id = groupList.get(pos).getGroupId();
      
        groupDAO.deleteWithDelete(id, groupList.get(pos).getSyncId());
        
        //削除したTodoを記録してリストから除く
        for (int i = 0; i < dataList.size(); i++) {
            TodoData todoData = (TodoData)dataList.get(i);
            
            if (todoData.getGroupId() == id) {
                LogWriter.d("CalledTodoLsit", "delete-->" + todoData.getGroupId());
                arrayID.add(Integer.toString(todoData.getRowid()));
                arrayMethod.add("delete");
                arrayIsTodo.add(true);
                dataList.remove(todoData);
                // The list shrinks by one after the removal, so the index is stepped back to
                // examine the element that moved into slot i.
                i--;
            }
        }
        // The widget refresh is requested before the page is removed; the flipper, Spinner and
        // groupList are then updated in the same order as in deleteGroup.
        updateTodoWidget();

        vf.removeViewAt(pos - 1);
        vf.showPrevious();
        groupSpinner.setSelection(vf.getDisplayedChild() + 1);
        groupList.remove(pos);
        vf.getCurrentView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                boolean ret = false;

                ret = animHelper.flipWithAnimation(v, event,context);

                return ret;
            }
        });
    }
    
    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        
        // Delete is offered only when the displayed group is deletable; the create and "none"
        // entries are created with deletable set to false.
        int pos = vf.getDisplayedChild() + 1;
        if (groupList.get(pos).isDeletable() == false) {
            menu.findItem(MENU_ID_DELETE).setVisible(false);
        } else {
            menu.findItem(MENU_ID_DELETE).setVisible(true);
        }
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String account = pref.getString("todo_account_name", "");
        if (TextUtils.isEmpty(account) == true) {
            menu.findItem(MENU_ID_SYNC).setVisible(false);
        } else {
            menu.findItem(MENU_ID_SYNC).setVisible(true);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    
    @Override
    public boolean onNextFlip() {
        // Called by AnimationHelper after a swipe. It moves the flipper, points the Spinner at the
        // new page (child + 1) and re-sorts that group's adapter with its own comparator, so each
        // page keeps its own sort order. Returns false.
        vf.showNext();
        groupSpinner.setSelection(vf.getDisplayedChild() + 1);
        //アダプタのソート
        groupList.get(groupSpinner.getSelectedItemPosition()).getAdapter().sort(groupList.get(groupSpinner.getSelectedItemPosition()).getComparator());
        return false;
    }

    @Override
    public boolean onPreviewFlip() {
        // Mirror of onNextFlip for the other swipe direction.
        vf.showPrevious();
        groupSpinner.setSelection(vf.getDisplayedChild() + 1);
        //アダプタのソート
        groupList.get(groupSpinner.getSelectedItemPosition()).getAdapter().sort(groupList.get(groupSpinner.getSelectedItemPosition()).getComparator());
        return false;
    }
    
    /**
     * Vertical flips have no effect on this screen.
     */
    @Override
    public boolean onDownFlip() {
        return false;
    }

    @Override
    public void onAnimationEnd() {
        
    }

    @Override
    public boolean onUpFlip() {
        return false;
    }

    final void updateTodoWidget() {
        //TODOウィジェットの更新をサービスに依頼する
        Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
        startService(intentWidgetService);
    }
    
    private void setLastGroupSpinnerInformation(){
        // Saves the Spinner position, the displayed group's sort tag and order, and the displayed
        // child plus 1 to the default preferences. createViews reads these values back.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        
        e.putInt("Last_Group", groupSpinner.getSelectedItemPosition());
        TodoComparator comp = groupList.get(vf.getDisplayedChild() + 1).getComparator();
        e.putInt("Last_CompareTag", comp.getTag());
        e.putInt("Last_CompareOrder", comp.getOrder());
        e.putInt("Last_CompareDispleaydChild", vf.getDisplayedChild() + 1);
        
        // commit writes the values synchronously, so they are in place before onPause returns or
        // before another screen starts.
        e.commit();
        
    }
    private void createViews(){
        // Rebuilds the whole screen from the database; it runs on every onResume, after a finished
        // sync and after a sync broadcast. Animations are turned off first so that removing and
        // re-adding pages does not animate.
        vf.setInAnimation(null);
        vf.setOutAnimation(null);
        
        // A missing sort order is stored as 0 and turned into 1 (ascending) when it is applied
        // further down.
        int selectGroup = PreferenceManager.getDefaultSharedPreferences(context).getInt("Last_Group", 0);
        int selectComparatorTag = PreferenceManager.getDefaultSharedPreferences(context).getInt("Last_CompareTag", 0);
        int selectComparatorOrder = PreferenceManager.getDefaultSharedPreferences(context).getInt("Last_CompareOrder", 0);
        int selectComparatorDisplayedChild = PreferenceManager.getDefaultSharedPreferences(context).getInt("Last_CompareDispleaydChild", 0);
            
           
        // All pages are dropped before setGroupViews adds them again, so the flipper never holds
        // stale lists.
        vf.removeAllViews();
        
        //まずはGroupを表示させる
        groupDAO = new TodoGroupDAO(db);
        //データベースより最新のいまのGroup情報を取得
        groupList = groupDAO.findAll();

        // 用意されている作成のアイテムは最初に
        TodoGroup createGroup = new TodoGroup();
        // The create entry has id -1, which setGroupViews skips, and it cannot be deleted.
        createGroup.setGroupId(-1);
        createGroup.setGroupName(getString(R.string.create_group_title));
        createGroup.setDeletable(false);
        createGroup.setVisible(false);
        groupList.add(0, createGroup);
        //"なし"グループを作成
        TodoGroup noneGroup = new TodoGroup();
        noneGroup.setGroupId(0);
        noneGroup.setDeletable(false);
        noneGroup.setGroupName(getString(R.string.nothing_group));
        
        groupList.add(1, noneGroup);
        
        //Spinnerに設定するアダプター
        groupAdapter = new TodoGroupAdapter(context, android.R.layout.simple_spinner_item, groupList,groupDAO);
        groupAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        groupSpinner.setAdapter(groupAdapter);

        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(final AdapterView<?> arg0, final View arg1, int position, final long arg3) {
            
                // CREATE以外が選択された場合
                if (position > 0) {
                    
                    // Spinner position p shows flipper child p - 1, and that group's list is
                    // refiltered with the same key format used in setGroupViews.
                    vf.setDisplayedChild(position - 1);
                    
                    todoAdapter = (CalledAdapter)groupList.get(position).getAdapter();
                    if (groupList.get(position).getSyncId() == null) {
                    	todoAdapter.getFilter().filter("" + groupList.get(position).getGroupId());
                    } else {
                    	todoAdapter.getFilter().filter(groupList.get(position).getGroupId() + ";" + groupList.get(position).getSyncId());
                    }
                } else {
                    // Choosing the create entry opens the create-group dialog with the flipper,
                    // Spinner and dataList, then moves the Spinner back to the "none" group so
                    // that the create entry never stays selected.
                    final CreateTodoGroupDialog dialog = new CreateTodoGroupDialog(context, vf, groupSpinner, dataList);
                    dialog.show();
                    
                    groupSpinner.setSelection(1);
                    
                }
                
                
            }

            @Override
            public void onNothingSelected(final AdapterView<?> arg0) {
                
                // With nothing selected, the "none" list is refiltered with group 0.
                todoAdapter = (CalledAdapter)groupList.get(1).getAdapter();
                    todoAdapter.getFilter().filter("0");
                
            }

        });
            
        //Todoのデータベースから値を取得        
        final List<ListData> backup = dataList;
        todoDAO = new TodoDAO(db, context);
        dataList = todoDAO.findAll();
        
        if (backup != null) {
            final int backupCnt = backup.size();
            final int tmpCnt = dataList.size();
            for (int i = 0; i < tmpCnt; i++) {
                for (int j = 0; j < backupCnt; j++) {
                    if (dataList.get(i).getRowid() == backup.get(j).getRowid()) {
                        if (backup.get(j).getCheck() == 1) {
                            dataList.get(i).setCheck(1);
                        }
                    }
                }
                
            }
        }
        
  
        // Pages must exist before the sort buttons and the saved Spinner selection below can use
        // groupList adapters.
        setGroupViews();
        setSortViews();      
        
        //登録ボタンが押されたらチェックされたTodoを呼び出し元に返す
        registerBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final List<String> retTitleStr = new ArrayList<String>();
                final List<String> retUriStr = new ArrayList<String>(); 
                final int length = dataList.size();
                for (int i = 0; i < length; i++) {
                    final TodoData data = (TodoData)dataList.get(i);
               
                    if (data.getCheck() == 1) {
                        final TodoData retRecord = data;
                        
                        retUriStr.add(retURI + retRecord.getRowid());
                        retTitleStr.add(retRecord.getTitle());
                    }
                }   
                
                // With 18 items already held, 2 checked items give 20 and are accepted, while 3
                // give 21 and only show the over-limit toast.
                if((infoCnt + retUriStr.size()) < 21) {
                    final Intent intent = new Intent();
                    final String[] retUri = new String[retUriStr.size()];
                    for (int i = 0; i < retUriStr.size(); i++) {
                        retUri[i] = retUriStr.get(i);
                    }
                    final String[] retTitle = new String[retTitleStr.size()];
                    for (int i = 0; i < retTitleStr.size(); i++) {
                        retTitle[i] = retTitleStr.get(i);
                    }
                    intent.putExtra("retUri", retUri);
                    intent.putExtra("retTitle", retTitle);
                    // The database is closed before the result is sent and the activity finishes.
                    db.close();
                    
                    //if event substract or insert, need to return event id
                    if(arrayID.size() > 0){
                        final String[] retArrayEventID = new String[arrayID.size()];
                        final String[] retArrayMethod = new String[arrayID.size()];
                        final boolean[] retArrayIsTodo = new boolean[arrayID.size()];
                        
                        for (int i = 0; i < arrayID.size(); i++)  {
                            retArrayEventID[i] = arrayID.get(i);
                            retArrayMethod[i] = arrayMethod.get(i);
                            retArrayIsTodo[i] = arrayIsTodo.get(i);
                        }
                        
                        intent.putExtra("eventID", retArrayEventID);
                        intent.putExtra("method", retArrayMethod);
                        intent.putExtra("isTodo", retArrayIsTodo);
                        intent.putExtra("todo", true);
                        intent.putExtra("isSync", isSync);
                        
                        setResult(RESULT_OK, intent);
                    }else{
                        intent.putExtra("todo", true);
                        intent.putExtra("isSync", isSync);
                        setResult(RESULT_OK, intent);
                        LogWriter.d("CalledTodoListActivity","finish");
                    }
                    finish();
                }else {
                    Toast.makeText(context, R.string.infoCntOver, Toast.LENGTH_SHORT).show();
                }
            }
        });

        //キャンセルボタンが押された場合は作成を終了する
        cancelBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Cancel returns no data, so the caller gets neither the checked items nor the
                // change log.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        addButton = (Button)findViewById(R.id.AddButton);
        
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                final Intent intent = new Intent(CalledTodoListActivity.this,
                        TodoEditActivity.class);
                // The editor receives the displayed flipper index together with that group's id
                // and sync id; request code 1 routes its answer to onActivityResult.
                intent.putExtra("group", vf.getDisplayedChild());
                intent.putExtra("groupId", groupList.get(vf.getDisplayedChild() + 1).getGroupId());
                intent.putExtra("syncId", groupList.get(vf.getDisplayedChild() + 1).getSyncId());
                startActivityForResult(intent, 1);
            }
        });
        groupAdapter.notifyDataSetChanged();
        groupSpinner.requestFocus();
        // The saved Spinner position is restored; if it lands on the create entry (0), it is moved
        // to the "none" group instead.
        groupSpinner.setSelection(selectGroup);
        
        if (groupSpinner.getSelectedItemPosition() == 0) {
            groupSpinner.setSelection(1);
        }
        groupSpinner.invalidate();
        
        // The sort state is applied to the group at the Spinner's current position, taking the
        // place of the value read from preferences.
        selectComparatorDisplayedChild = groupSpinner.getSelectedItemPosition();
        
        //選択されているグループのソート情報を設定
        if (groupList.get(selectComparatorDisplayedChild).getAdapter() != null) {
            final int selectDisplayChild = selectComparatorDisplayedChild;
            Handler handler = new Handler();
            handler.post(new Runnable(){
                @Override
                public void run(){
                    CalledAdapter adapter = (CalledAdapter)groupList.get(selectDisplayChild).getAdapter();
                    
                    List<ListData> list = ((CalledAdapter)groupList.get(selectDisplayChild).getAdapter()).getItems();
                    TodoComparator comp = groupList.get(selectDisplayChild).getComparator();
                    
                    comp.setTag(selectComparatorTag);
                    // A stored order of 0, the default when nothing was saved, becomes 1.
                    comp.setOrder(selectComparatorOrder != 0 ? selectComparatorOrder : 1);
                    Collections.sort(list, comp);
                    adapter.notifyDataSetChanged();
                }
            });
            
        }
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // The views are rebuilt on each resume, so changes made on other screens show up.
        createViews();
        
        //ブロードキャストを登録
        final IntentFilter filter = new IntentFilter();
        final Context context = getApplicationContext();
        // Listens for the sync-finished broadcast only while resumed; onPause unregisters it, so
        // the two calls must stay paired.
        filter.addAction(EleNotePackageUtil.getTodoSyncIntentAction(context));
        registerReceiver(mIntentReceiver, filter);
        
        final Handler handler = new Handler();
        handler.post(new Runnable(){
            @Override
            public void run(){
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CalledTodoListActivity.this);
                boolean isFirstAccountSetting = preferences.getBoolean("todo_first_account_setting", false);
                final String account = preferences.getString("account", "");
                
                if (isFirstAccountSetting == false && TextUtils.isEmpty(account) == false) {
                    final Intent intent = new Intent(CalledTodoListActivity.this, FirstTodoAccountSettingActivity.class);
                    CalledTodoListActivity.this.startActivity(intent);
                }
            }
        });
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // The current group and sort are saved on every pause, so the next createViews restores
        // them.
        unregisterReceiver(mIntentReceiver);
        setLastGroupSpinnerInformation();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate.
        db.close();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    
    
        // Back sets a result that holds the change log, if there is one, and the sync flag;
        // super.onKeyDown then handles the key, so the result is in place before the activity
        // closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogWriter.d("CalledTodoActivity", "onKeyDown");
            
            if(arrayID.size() > 0){
                Intent retIntent = new Intent();
                final String[] retArrayEventID = new String[arrayID.size()];
                final String[] retArrayMethod = new String[arrayID.size()];
                final boolean[] retArrayIsTodo = new boolean[arrayID.size()];
                
                for (int i = 0; i < arrayID.size(); i++)  {
                    retArrayEventID[i] = arrayID.get(i);
                    retArrayMethod[i] = arrayMethod.get(i);
                    retArrayIsTodo[i] = arrayIsTodo.get(i);
                }
                
                retIntent.putExtra("eventID", retArrayEventID);
                retIntent.putExtra("method", retArrayMethod);
                retIntent.putExtra("isTodo", retArrayIsTodo);
                retIntent.putExtra("todo", true);
                retIntent.putExtra("isSync", this.isSync);
                
                setResult(RESULT_OK, retIntent);
                LogWriter.d("CalledTodoListActivity","finish");

            }else{
                Intent retIntent = new Intent();
                retIntent.putExtra("todo", true);
                retIntent.putExtra("isSync", this.isSync);
                setResult(RESULT_OK, retIntent);
                LogWriter.d("CalledTodoListActivity","finish");
            }
            
        }
        return super.onKeyDown(keyCode, event);
   }

    
    /** ブロードキャストを受けるレシーバ */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A finished sync rebuilds the screen from the database and marks that a sync
            // happened.
            if (action.equals(EleNotePackageUtil.getTodoSyncIntentAction(context))) {
                //ToDoリストの同期が完了した場合
                createViews();
                isSync = true;
            }
        }
        
    };
    
    /**
     * 予定リストの同期時にサーバから帰ってきた情報を反映させるためのObserverクラス
     */
    public class ListSyncObserver extends TodoSyncObserver {
        /**
         * Called by the sync task when it finishes. Dismisses the progress dialog, rebuilds the
         * screen and refreshes the widget.
         */
        @Override
        public void refresh(final Integer result){
            //progressを消す
            progressDialog.dismiss();
            //画面を新しくして
            createViews();
            
            //TODOウィジェットを書き換える
            updateTodoWidget();
            

            // Any result other than 1 is treated as a failed sync, and a non-cancelable error
            // dialog is shown.
            if (result != 1){
                //同期失敗したのでメッセージを出してあげる
                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.alert_todo_sync_connect_error);
                builder.setCancelable(false); 
                builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
            
            
            Intent retIntent = new Intent();
            retIntent.putExtra("todo", true);
            setResult(RESULT_OK, retIntent);
        
            
        }
        
    }

}
