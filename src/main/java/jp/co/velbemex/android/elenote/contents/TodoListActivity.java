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
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import jp.co.velbemex.android.elenote.InformationListDialog;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.adapter.NormalAdapter;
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
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.AnimationHelper;
import jp.co.velbemex.android.elenote.util.AnimationHelper.TouchStatus;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.InformationClipboard;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.OnFlipListener;
import jp.co.velbemex.android.elenote.util.ResultValueManager;
import jp.co.velbemex.android.elenote.util.TodoComparator;
import jp.co.velbemex.android.elenote.util.ViewFlipper;

public class TodoListActivity extends Activity implements OnFlipListener {
    // リストビュー－－－－－－－－－－
    // Adapter--------------------
    private NormalAdapter     todoAdapter;
    /**
     * Backs the group spinner; it is rebuilt over a new groupList each time createViews runs.
     */
    private TodoGroupAdapter  groupAdapter;
    // DAO------------------------
    private TodoDAO           todoDAO;
    /**
     * Created in createViews on the current db, so it is only usable between onResume and onPause.
     */
    private TodoGroupDAO	  groupDAO;
    // -----------------------------------------------
    // レイアウト
    // -----------------------------------------------
    private Button            addButton;
    /**
     * Holds only the ListView built last in setGroupViews; the context-menu and click handlers
     * read the flipper's current view instead.
     */
    private ListView          todoList;
    /**
     * Its selected position is always meant to be the flipper's displayed child plus one, because
     * groupList index 0 is the create-group entry that has no list view.
     */
    private Spinner			  groupSpinner;
    // -----------------------------------------------
    // アニメーション
    // -----------------------------------------------
    private ViewFlipper		  vf;
    // -----------------------------------------------
    // コンテキスト
    // -----------------------------------------------
    private final Context     context     = this;
    // -----------------------------------------------
    // データベース
    // -----------------------------------------------
    private SQLiteDatabase    db;
    // -----------------------------------------------
    // 定数
    // -----------------------------------------------
    private static final int  MENU_ID_DELETE         = 1;
    /**
     * Option menu ids; 2 is not used here, and request code 2 is passed to the settings screen
     * separately.
     */
    private static final int  MENU_ID_SETTINGS       = 3;
    private static final int  MENU_ID_SYNC           = 4;
    /**
     * Context menu item ids; the group numbers passed to menu.add, not these ids, decide which
     * items setGroupEnabled turns on or off.
     */
    private static final int  CONTEXT_MENU_EDIT      = 1;
    private static final int  CONTEXT_MENU_DELETE    = 2;
    private static final int  CONTEXT_MENU_STATUS    = 3;
    private static final int  CONTEXT_MENU_OUTPUT         = 4;
    /**
     * Copy and paste ids work with the shared InformationClipboard, so a link copied from one
     * to-do can be pasted onto another.
     */
    private static final int  CONTEXT_MENU_COPY = 6;
    private static final int  CONTEXT_MENU_PAST = 7;
    private static final int CONTEXT_MENU_REGISTER = 5;
    // -----------------------------------------------
    // 変数
    // -----------------------------------------------
    private ProgressDialog   progressDialog;

    /**
     * Content name used when counting, listing and linking information for a to-do, and as the
     * path segment of the copied content URI.
     */
    private final String      MY_NAME = "todo";
    private Button prioritySortButton;
    private Button statusSortButton;
    private Button executeSortButton;
    private Button contractSortButton;
    /**
     * Flips the ViewFlipper on a swipe and calls back into onNextFlip or onPreviewFlip through the
     * OnFlipListener this activity implements.
     */
    private AnimationHelper animHelper;
    
    // -----------------------------------------------
    // 定数
    // -----------------------------------------------
    private final int         show_INFORMATION = 4;
    /**
     * Request codes checked in onActivityResult; show_INFORMATION is used to open the
     * linked-information list.
     */
    private final int         register_INFORMATION = 3;
    /**
     * Created in onCreate and kept for the whole activity, unlike the DAOs, which are rebuilt on
     * every resume.
     */
    private InformationClipboard information;
    // -----------------------------------------------
    // 変数
    // -----------------------------------------------
    private String            rowIDNow;
    
    // -----------------------------------------------
    // 変数
    // -----------------------------------------------
    private final static String TAG = TodoListActivity.class.getSimpleName();
    
    // 未変更の間はtrue
    boolean isChangeFlg = true;
    private final int editINTENT = 1;
    /**
     * Becomes true when a sync is started here or when an edit screen reports a sync; it is then
     * sent back with every result.
     */
    private boolean isSync = false;
    /**
     * Turns parallel arrays of ids, methods and to-do flags into extras on retIntent; each change
     * calls setValues and then setResultIntent in that order.
     */
    private final ResultValueManager retValueManager = new ResultValueManager();
    /**
     * One result Intent shared by delete, status change, edit return, group delete and sync, so
     * each change overwrites or adds extras on the same object.
     */
    final Intent retIntent = new Intent();
    

    /**
     * Index 0 is the dummy create-group entry (id -1) and index 1 the no-group entry (id 0); rows
     * loaded from the database follow from index 2.
     */
    private List<TodoGroup> groupList;
    /**
     * Every group adapter is built over this same list and only filters it, so removing an item
     * here removes it from all group views.
     */
    private List<ListData> dataList;
    
    // Activity開始
    @Override
    protected void onStart() {
    	super.onStart();
    	// Reports the start of this screen to the analytics helper on each onStart.
    	AnalyzeUtil.reportActivityStart(this);
    }
    /**
     * Only calls the superclass; nothing is reloaded here because onResume rebuilds the views.
     */
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
   
    // onCreate
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        // Restores the row id of the last register or copy target, so onActivityResult can still
        // link information after the activity is recreated.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            rowIDNow = savedInstanceState.getString("rowIDNow");
        }
        // Keeps the soft keyboard hidden when this screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Must run before setContentView, because the window feature cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // -----------------------------------------------
        // 画面表示
        // -----------------------------------------------
        setContentView(R.layout.todo_list);

        
        // ViewFlipper
        vf = (ViewFlipper) findViewById(R.id.groupChangeFlipper);
        // Spinner
        groupSpinner 		= (Spinner) findViewById(R.id.group_spinner);
        // Only the view references are taken here; the click listeners are set in setSortViews,
        // called from createViews.
        prioritySortButton  = (Button) findViewById(R.id.priority_sort);
        statusSortButton 	= (Button) findViewById(R.id.status_sort);
    	executeSortButton 	= (Button) findViewById(R.id.execution_sort);
    	contractSortButton 	= (Button) findViewById(R.id.contract_sort);
       
        // アニメーションヘルパーを作成
        animHelper = new AnimationHelper(vf, 1);
        // Lets swipe handling call back into onNextFlip and onPreviewFlip to keep the spinner and
        // sort in step.
        animHelper.setFlipListener(this);

        /** 情報クリップボードの準備 */
        information = new InformationClipboard(context);
        
    }
    /** ソートボタン設定メソッド */
    private void setSortViews(){
    	// ソート機能
    	prioritySortButton.setOnClickListener(new View.OnClickListener(){
			// Each sort button reads the comparator of the group at displayed child plus one,
			// since index 0 of groupList has no view.
			@Override
			public void onClick(View v) {
				// 優先順にソート
				TodoComparator comp = groupList.get(vf.getDisplayedChild() + 1).getComparator();
				// Tag 0 is this button's key; pressing it again multiplies the order by -1, so
				// order 1 becomes -1 and back, while another key resets to order 1 with this tag.
				// For example tag 2 order -1 becomes tag 0 order 1.
				if(comp.getTag() == 0) {
					// 同じキーなら逆順
					comp.setOrder(comp.getOrder() * -1);
				}else {
					// 昇順
					comp.setOrder(1);
					comp.setTag(0);
				}
				// Sorts the adapter's shown items in place, then notifies so the list redraws in
				// the new order.
				Collections.sort(((NormalAdapter)groupList.get(vf.getDisplayedChild() + 1).getAdapter()).getItems(), comp);
			    ((NormalAdapter)groupList.get(vf.getDisplayedChild() + 1).getAdapter()).notifyDataSetChanged();
			}
    	});
    	// Same toggle rule as the priority button, using tag 1.
    	statusSortButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// ステータスでソート
				TodoComparator comp = groupList.get(vf.getDisplayedChild() + 1).getComparator();
				// Repeated presses on tag 1 reverse the order; a change from another tag starts at
				// order 1.
				if(comp.getTag() == 1) {
					// 同じキーなら逆順
					comp.setOrder(comp.getOrder() * -1);
				}else {
					// 昇順
					comp.setOrder(1);
					comp.setTag(1);
				}
				// Sorts only the current group's filtered items; other groups keep their own
				// comparator state.
				Collections.sort(((NormalAdapter)groupList.get(vf.getDisplayedChild() + 1).getAdapter()).getItems(), comp);
			    ((NormalAdapter)groupList.get(vf.getDisplayedChild() + 1).getAdapter()).notifyDataSetChanged();
			}
    	});
    	// Same toggle rule using tag 2.
    	executeSortButton.setOnClickListener(new View.OnClickListener(){
    		@Override
		public void onClick(View v) {
				// 作業予定日でソート
				TodoComparator comp = groupList.get(vf.getDisplayedChild() + 1).getComparator();
				// With tag 2 and order 1, one press gives order -1 and a second press order 1
				// again.
				if(comp.getTag() == 2) {
					// 同じキーなら逆順
					comp.setOrder(comp.getOrder() * -1);
				}else {
					// 昇順
					comp.setOrder(1);
					comp.setTag(2);
				}
				// The comparator changed above is the group's own object, so the next flip to this
				// group sorts with it again.
				Collections.sort(((NormalAdapter)groupList.get(vf.getDisplayedChild() + 1).getAdapter()).getItems(), comp);
			    ((NormalAdapter)groupList.get(vf.getDisplayedChild() + 1).getAdapter()).notifyDataSetChanged();
		}
    	});
    	// Same toggle rule using tag 3.
    	contractSortButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// 締切日でソート
    			TodoComparator comp = groupList.get(vf.getDisplayedChild() + 1).getComparator();
				// A press after another button sets tag 3 and order 1 rather than reversing.
				if(comp.getTag() == 3) {
					// 同じキーなら逆順
					comp.setOrder(comp.getOrder() * -1);
				}else {
					// 昇順
					comp.setOrder(1);
					comp.setTag(3);
				}
				// This state is what setLastGroupSpinnerInformation saves and createViews
				// restores.
				Collections.sort(((NormalAdapter)groupList.get(vf.getDisplayedChild() + 1).getAdapter()).getItems(), comp);
			    ((NormalAdapter)groupList.get(vf.getDisplayedChild() + 1).getAdapter()).notifyDataSetChanged();
    		}
    	});
    }
    
    /** リストビューの生成 */
    private void setGroupViews() {
    	// ビューの生成
    	for(TodoGroup group : groupList) {
    		// The labeled block lets break skip one group while the loop goes on to the next.
    		filter : {
    			// ダミーを回避
	    		if(group.getGroupId() == -1) break filter;
	    		// Each real group gets its own ListView, added to the flipper in groupList order.
	    		todoList = new ListView(context);
				// キャッシュを使用しない
		        todoList.setAnimationCacheEnabled(false);
		        // The animation and scrolling caches are turned off for every list built here.
		        todoList.setScrollingCacheEnabled(false);
		        NormalAdapter groupTodoAdapter = new NormalAdapter(context, dataList);
		        TodoFilter filter = new TodoFilter(groupTodoAdapter, group.getComparator(), dataList, context);
		        // The filter must be set before getFilter is called on the next lines.
		        groupTodoAdapter.setFilter(filter);
		        // Groups without a sync id filter on the group id alone, for example "5"; synced
		        // groups pass id and sync id joined by a semicolon, such as "5;abc".
		        if(group.getSyncId() == null){
		        	// The filter string format here must match the one used in the spinner
		        	// listener and after a delete.
		        	groupTodoAdapter.getFilter().filter(group.getGroupId() + "");
		        }else {
		        	LogWriter.d("todo", "filter call groupid=" + group.getGroupId());
		        	groupTodoAdapter.getFilter().filter(group.getGroupId() + ";" + group.getSyncId());
		        }
		        // The group keeps a reference to its adapter so the sort buttons, menus and flips
		        // can reach it through groupList.
		        todoList.setAdapter(groupTodoAdapter);
		        // Without this the sort buttons and onNextFlip would find no adapter for the
		        // group.
		        group.setAdapter(groupTodoAdapter);
		        // リストビューの設定----------------------------------
		        // リスト選択処理
		        todoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		            // Opens the editor for the tapped row, using this group's adapter to map
		            // position to row id.
		            @Override
		            public void onItemClick(final AdapterView<?> parent, final View view,
		                    final int position, final long id) {
		                // Status 0 means the touch was not a swipe or long press, so only a plain
		                // tap opens the editor.
		                if (TouchStatus.status == 0) {
		                    // The editor result comes back under editINTENT in onActivityResult.
		                    final Intent intent = new Intent(TodoListActivity.this,
		                            TodoEditActivity.class);
		                    // 選択した行のデータを送る
		                    intent.putExtra("rowID", group.getAdapter().getItem(position).getRowid());
		                    // The requested row id is read from the group's own adapter, not the
		                    // flipper's current view.
		                    startActivityForResult(intent, editINTENT);
		                }
		            }
		        });
		        // Swipe detection: down stores the raw start point, up measures the move and flips
		        // if it is large enough.
		        todoList.setOnTouchListener(new View.OnTouchListener() {
		        	@Override
		        	public boolean onTouch(View v, MotionEvent event) {
		        		// Returning false lets the ListView handle the same event for scrolling
		        		// and clicks.
		        		boolean ret = false;
		        		// On release, dx and dy are taken from the point saved on ACTION_DOWN in
		        		// shared TouchStatus.
		        		if (event.getAction() == MotionEvent.ACTION_UP){
		        			// フリック処理
		        			final int x = (int)event.getRawX() - TouchStatus.x;
		        			// Raw screen coordinates are used so the difference does not depend on
		        			// the list's scroll position.
		        			final int y = (int)event.getRawY() - TouchStatus.y;
		        	        // A move of 120 pixels or more on either axis counts as a swipe; for
		        	        // example down at x 300 and up at x 150 gives dx -150, so it flips,
		        	        // while dx 80 and dy 40 does not.
		        	        if(!(Math.abs(x) < 120 && Math.abs(y) < 120)){
		        	        	// 子ビューが一つのときは処理しない
		        	        	if(vf.getChildCount() != 1){
		        	         		// The helper decides direction and calls onNextFlip or
		        	         		// onPreviewFlip.
		        	         		ret = animHelper.flipWithAnimation(v, event, context);
		        	         	} else {
		        	         		// With a single group there is nothing to flip to, so the
		        	         		// status is reset to let later taps work.
		        	         		TouchStatus.status = 0;
		        	         	}
		        	        } else {
		        	        	// A short move is treated as a tap, so status 0 lets onItemClick
		        	        	// open the editor.
		        	        	TouchStatus.status = 0;
		        	        }	
		        		}else if(event.getAction() == MotionEvent.ACTION_DOWN){
		        			// タッチした座標を格納
		        			TouchStatus.x = (int)event.getRawX();
		        			// The saved point is shared across all lists, since only one list is
		        			// touched at a time.
		        			TouchStatus.y = (int)event.getRawY();
		        			// Status 1 marks a touch in progress; onCreateContextMenu only builds
		        			// the menu in that state.
		        			TouchStatus.status = 1;
		        		}
		        		// Returns the helper's result when it flipped, otherwise false.
		        		return ret;
		        	}
		        });
		        // コンテキストメニューを生成
		        registerForContextMenu(todoList);
		        // ロングクリックを有効にする
		        todoList.setLongClickable(true);
		        // Both long click and click are enabled for the context menu and the item
		        // listener.
		        todoList.setClickable(true);
		        // ビュー追加
		        vf.addView(todoList, vf.getChildCount());
    		}
    	}
    }
    
    // --------------------------------------------------
    // コンテキストメニュー
    // --------------------------------------------------
    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
    	// The menu is built only while a touch is in progress, so a context menu request without
    	// one shows nothing.
    	if(TouchStatus.status == 1){
    		// 長押し中の状態をタップ前の状態に戻す
        	TouchStatus.status = 0;
	        // The adapter is taken from the flipper's current view, which belongs to the group at
	        // displayed child plus one.
	        ListView list = (ListView)vf.getCurrentView();
	        NormalAdapter adapter = (NormalAdapter)list.getAdapter();
	        // The position from the menu info indexes the current adapter's filtered items.
	        AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
	        int i = info.position;
	
	        // Group 0 holds edit, delete, the status toggle and copy; groups 1, 2 and 3 are paste,
	        // list and register so each can be disabled as a unit.
	        menu.setHeaderTitle(R.string.ContextMenuTitle);
	        menu.add(0, CONTEXT_MENU_EDIT, 0, R.string.ContextMenuEdit);
	        menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.delete);
	        // The status item is added only for a position inside the list; -1 or a position past
	        // the end gets no status item.
	        if(i != -1 && i<list.getCount()){
	            TodoData data = (TodoData)adapter.getItem(i);
	            // Status 1 means complete, so the label offers to mark it incomplete; any other
	            // value offers to mark it complete.
	            if(data.getStatus() == 1){
	                menu.add(0, CONTEXT_MENU_STATUS, 0, R.string.menu_incomplete);
	            } else {
	                menu.add(0, CONTEXT_MENU_STATUS, 0, R.string.menu_complete);
	            }
	        }
	        // Group 2 lists the information already linked to this to-do.
	        menu.add(2,CONTEXT_MENU_OUTPUT,0,R.string.ContextMenuOutPut);
	        // 情報メモへの登録
	        menu.add(3,CONTEXT_MENU_REGISTER,0,R.string.ContextMenuRegister);
	        //---------------------------------------------------------------------------------
	        // 情報の中身を確認
	        //---------------------------------------------------------------------------------
	        // コピー
		    menu.add(0,CONTEXT_MENU_COPY,0,R.string.ContextMenuCopy);
		    // 貼り付け
		    menu.add(1,CONTEXT_MENU_PAST,0,R.string.ContextMenuPast);

		    // 情報クリップボードが空の場合、インデックスが1のメニュー（貼り付け）を無効にする
			if(!information.isInformationClipboard()){
				// Disables paste while the information clipboard holds nothing.
				menu.setGroupEnabled(1, false);
			}
			//----------------------------------------------------------------------------
			// 選択したIDのコンテンツに登録されている情報を取得
			// （使えないメニューを無効にするため）
			//----------------------------------------------------------------------------
			AdapterContextMenuInfo selectInfo = (AdapterContextMenuInfo)menuInfo;

			// Logs the content name and row id used for the counts below.
			LogWriter.d(TAG,"MY_NAME--->" + MY_NAME);
			LogWriter.d(TAG,"id-------->" + adapter.getItem(selectInfo.position).getRowid());

			// The information count is looked up by content name and this row id.
			int information_ID = adapter.getItem(selectInfo.position).getRowid();
			// 登録数が0の場合、インデックスが2のメニュー(一覧表示)を無効にする
			if(information.getInformationCnt(MY_NAME,information_ID) <= 0){
				// With no linked information the list item would be empty, so group 2 is disabled.
				menu.setGroupEnabled(2, false);
			}
			// 登録数が上限の場合、インデックスが3のメニュー（内容に登録）と貼り付けを無効にする
			if(information.getInformationCnt(MY_NAME,information_ID) >= 20){
				// At 20 or more linked items, registering and pasting are both turned off, so a
				// to-do cannot go over that limit through this menu.
				menu.setGroupEnabled(3, false);
				menu.setGroupEnabled(1, false);
			}
			// Called only inside the touch check, so the superclass also sees the menu only when
			// it was built.
			super.onCreateContextMenu(menu, v, menuInfo);
    	}
     }

    @Override
    public final boolean onContextItemSelected(final MenuItem item) {
        // The menu info carries the position that was long pressed; it indexes the current view's
        // adapter.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
        ListView list = (ListView)vf.getCurrentView();
        // Final so the delete dialog's listener can use it after this method returns.
        final NormalAdapter adapter = (NormalAdapter)list.getAdapter();

        switch (item.getItemId()) {
        // Edit opens the same editor as a tap, with the same request code.
        case CONTEXT_MENU_EDIT:
                // 編集
                final Intent intent = new Intent(this, TodoEditActivity.class);
                // The row id comes from the filtered adapter, so positions refer to what is shown,
                // not to dataList.
                intent.putExtra("rowID", adapter.getItem(info.position).getRowid());
                startActivityForResult(intent, editINTENT);
            break;
        // Deletion waits for the OK button; cancel leaves the data unchanged.
        case CONTEXT_MENU_DELETE:
                // 確認ダイアログの表示
                new AlertDialog.Builder(context).setTitle(R.string.ToDoAPP).setMessage(R.string.DeleteMessage)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    // OK時
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // データの削除
                    	todoDAO.delete(adapter.getItem(info.position).getRowid());
                    	// Removing from the shared dataList drops the item from every group
                    	// adapter's source.
                    	dataList.remove(adapter.getItem(info.position));
        				// The reported id is read through the adapter at the same position after
        				// the list changed.
        				String []arrayID = {Integer.toString(adapter.getItem(info.position).getRowid())};
        				String []arrayMethod = {"delete"};
        				boolean []arrayIsTodo = {true};
        				// Records a delete of one to-do for the caller, then writes it into
        				// retIntent.
        				retValueManager.setValues(arrayID, arrayMethod, arrayIsTodo);
        				retValueManager.setResultIntent(retIntent);
        				// The sync flag and to-do marker travel with every result this screen
        				// sets.
        				retIntent.putExtra("isSync", isSync);
        				retIntent.putExtra("todo", true);
    					setResult(RESULT_OK, retIntent);
    					// Marks the screen as changed, so the back key keeps this result instead
    					// of replacing it.
    					isChangeFlg = false;
    					// 再描画
    					if(groupList.get(vf.getDisplayedChild() + 1).getSyncId() == null){
    						adapter.getFilter().filter((groupList.get(vf.getDisplayedChild() + 1).getGroupId()+ ""));
    					}else {
    						adapter.getFilter().filter((groupList.get(vf.getDisplayedChild() + 1).getGroupId()+ ";" + groupList.get(vf.getDisplayedChild() + 1).getSyncId()));
    					}
    					adapter.notifyDataSetChanged();
                        // Asks the widget update service to refresh after the database changed.
                        updateTodoWidget();
                    }
                }).setNegativeButton(getString(R.string.cancel), null).show();
            break;
        // Flips status 1 to 0 and any other value to 1, then saves and reports it as an update.
        case CONTEXT_MENU_STATUS:
                // 状態変更(ステータスが0⇔1を変更)
                TodoData data = (TodoData)adapter.getItem(info.position);
                if(data.getStatus() == 0){
                    data.setStatus(1);
                } else {
                    data.setStatus(0);
                }
				// The id and method "update" are reported to the caller the same way as a delete.
				String []arrayID = {Integer.toString(adapter.getItem(info.position).getRowid())};
				String []arrayMethod = {"update"};
				boolean []arrayIsTodo = {true};
				retValueManager.setValues(arrayID, arrayMethod, arrayIsTodo);
				retValueManager.setResultIntent(retIntent);
				retIntent.putExtra("isSync", isSync);
				retIntent.putExtra("todo", true);
				setResult(RESULT_OK, retIntent);
				isChangeFlg = false;
                // The object shown in the adapter is changed in place and then written, so the
                // list shows the new status without re-filtering.
                todoDAO.update(data);
                // 再描画
                adapter.notifyDataSetChanged();
                // Refreshes the widget after the stored status changed.
                updateTodoWidget();
            break;

        // Opens the list of information linked to this to-do, passing the content name and row id.
        case CONTEXT_MENU_OUTPUT:
            // 登録済み情報の一覧表示
            Intent information_intent = new Intent(context, InformationListDialog.class);
            information_intent.putExtra("myName", MY_NAME);
            information_intent.putExtra("myRowId",adapter.getItem(info.position).getRowid());
            information_intent.putExtra("isContents", true);
            ((Activity) context).startActivityForResult(information_intent, show_INFORMATION);
            break;
        // Keeps the row id before starting registration, since onActivityResult links the returned
        // URIs to rowIDNow.
        case CONTEXT_MENU_REGISTER:
            // 情報の登録
            LogWriter.d(TAG,"MY_NAME--->" + MY_NAME);
            LogWriter.d(TAG,"id-------->" + adapter.getItem(info.position).getRowid());

            // Stored as a string so onSaveInstanceState can keep it across recreation.
            rowIDNow = Integer.toString(adapter.getItem(info.position).getRowid());
            information.newInformation(MY_NAME,adapter.getItem(info.position).getRowid());
            break;
        // Copy puts a content URI for this to-do on the information clipboard for a later paste.
        case CONTEXT_MENU_COPY:
            // コピー
            rowIDNow = Integer.toString(adapter.getItem(info.position).getRowid());
            String uri = "content://" + EleNotePackageUtil.getPackageName(this) + ".contents/" + MY_NAME + "/" + rowIDNow;

            information.setInformationUri(uri);
            break;
        // Paste links the clipboard's URI to the long-pressed to-do.
        case CONTEXT_MENU_PAST:
            // 貼り付け
            String informationUri = information.getInformationUri();


            // An empty URI means nothing was copied, so no action or message follows.
            if(!informationUri.equals("")){
                // The title lookup's return value is not used.
                information.getInformationTitle(informationUri);
                // 存在チェック
                if(information.isExistData(informationUri)){
                    // The link is made only when the target data still exists and is not already
                    // linked to this row.
                    int rowID = adapter.getItem(info.position).getRowid();
                    // すでにリストに追加されていないかチェック
                    if(information.isInformationData(informationUri, rowID, MY_NAME)){
                        // Stores the link under this content name and row id.
                        information.insertInformationData(MY_NAME, rowID, informationUri);
                    }
                }else{
                    // Shows an error when the copied item no longer exists.
                    Toast.makeText(context, context.getResources().getString(R.string.pastErrorMessage), Toast.LENGTH_SHORT).show();
                }
            }
            break;
        default:
            break;
        }
        // Each handled case breaks out of the switch, so the superclass result is always returned.
        return super.onContextItemSelected(item);
    }

    /**
     * The three items are always added; onPrepareOptionsMenu hides delete and sync when they do
     * not apply.
     */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        menu.add(0, MENU_ID_DELETE, 0, R.string.delete_group).setIcon(
                android.R.drawable.ic_menu_delete);
        menu.add(0, MENU_ID_SETTINGS, 0, R.string.menu_setting).setIcon(
        		R.drawable.menu_button_setting);
        menu.add(0, MENU_ID_SYNC, 0, R.string.menu_sync).setIcon(
                R.drawable.ic_menu_refresh);
        return super.onCreateOptionsMenu(menu);
    }

    // --------------------------------------------------
    // Resumeイベント
    // --------------------------------------------------
    @Override
    protected void onResume() {
        // The database is opened on every resume and closed in onPause, so all DAOs are rebuilt in
        // createViews.
        super.onResume();
        LogWriter.d("todo", "onResume call");
        // データベース接続
        ContentDBHelper c = new ContentDBHelper(context);
        // Must be open before createViews, which builds both DAOs on it.
        db = c.getWritableDatabase();

        // Rebuilds groups, lists and sort state from the database and saved preferences.
        createViews();
        IntentFilter filter = new IntentFilter();
        filter.addAction(EleNotePackageUtil.getTodoSyncIntentAction(getApplicationContext()));
        // Registered only while resumed; a sync broadcast rebuilds the views through createViews.
        registerReceiver(mIntentReceiver, filter);
        
        Handler handler = new Handler();
        // Posted so the check runs after this resume completes.
        handler.post(new Runnable() {
			@Override
			public void run() {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TodoListActivity.this);
		        // Opens the first-account setting screen once an account is set but the first
		        // to-do account setup flag is still false.
		        if(!pref.getBoolean("todo_first_account_setting", false) && !TextUtils.isEmpty(pref.getString("account", ""))){
		            Intent intent = new Intent(TodoListActivity.this, FirstTodoAccountSettingActivity.class);
		            TodoListActivity.this.startActivity(intent);
		        }
			}
        });
    }
  // --------------------------------------------------
    // Pauseイベント
    // --------------------------------------------------
    @Override
    protected void onPause() {
        // The order matters: the receiver is removed before the database is closed, so a sync
        // broadcast cannot rebuild views on a closed database.
        super.onPause();
        unregisterReceiver(mIntentReceiver);
        // データベース切断
        db.close();
        // Saves the shown group and sort state for the next createViews.
        setLastGroupSpinnerInformation();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the last register or copy row id for onActivityResult after recreation.
        outState.putString("rowIDNow", rowIDNow);
    }

    // --------------------------------------------------
    // オプションメニュー
    // --------------------------------------------------
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for handled items and the superclass result otherwise.
        boolean ret = true;
        switch (item.getItemId()) {
        case MENU_ID_DELETE: {
        	// Plus one maps the flipper child to groupList, skipping the create-group entry.
        	final int pos = vf.getDisplayedChild() + 1;
    		final int id  = groupList.get(pos).getGroupId();
    		// The group id stored as allGroupId gets a single confirmation and keeps its to-dos.
    		long allGroupId = PreferenceManager.getDefaultSharedPreferences(context).getLong("allGroupId", -1);
    		if(id == allGroupId){
    			// Confirmation before removing the group; OK runs deleteGroup.
    			new AlertDialog.Builder(context)
                .setTitle(R.string.ToDoAPP)
                .setMessage(R.string.DeleteMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // Moves this group's to-dos out of it rather than deleting them.
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // 削除の実行
                         deleteGroup();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    		}else {
    			// グループ内TODOも削除するか確認する
    			new AlertDialog.Builder(context)
                .setTitle(R.string.ToDoAPP)
                .setMessage(R.string.DeleteMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // 確認
                        new AlertDialog.Builder(context)
                        .setTitle(R.string.TodoGroupDeleteMessageTitle)
                        .setMessage(R.string.DeleteTodoWithTask)
                        .setPositiveButton("YES" , new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletes the group and its to-dos.
								deleteGroupWithTODO();
							}
                        }).setNegativeButton("NO", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletes only the group and moves its to-dos to no group.
								deleteGroup();
							}
                        }).show();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    		}
        }
            break;
        case MENU_ID_SETTINGS:
        	// Saved first so the list opens on the same group and sort after returning from
        	// settings.
        	setLastGroupSpinnerInformation();
            Intent intent = new Intent(this, TodoPreferenceActivity.class);
            // Request code 2 is not handled in onActivityResult.
            startActivityForResult(intent, 2);
            break;
        case MENU_ID_SYNC:
            // Without a connection the helper shows an alert and the sync is skipped.
            if (!isNetworkConnected()) {
                break;
            }
            LogWriter.d("todo", "sync start itemSelected =" + groupSpinner.getSelectedItemPosition());
                    // Saves position and sort so createViews can restore them after the sync
                    // rebuilds the views.
                    setLastGroupSpinnerInformation();
                    TodoSyncTask task = new TodoSyncTask(this);
                    Object[] object = new Object[2];
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.msg_server_loading));
                    // The dialog cannot be cancelled; ListSyncObserver dismisses it when the task
                    // reports back.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // The task receives the menu id and an observer in a two-element array.
                    object[0] = Integer.valueOf(MENU_ID_SYNC);
                    object[1] = new ListSyncObserver();
                    task.execute(object);
                    // Marks that a sync ran, so every later result reports it.
                    isSync = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        return ret;
    }

    /**
     * Returns true only when an active network exists and is connected; otherwise shows a
     * closeable alert and returns false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        boolean ret = false;
        // A null network info means no active network, treated as offline.
        if (nInfo != null && nInfo.isConnected()) {
            ret = true;
        }
        if (!ret) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.noconnection);
            builder.setNeutralButton(R.string.close, null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // The alert is shown before returning false.
        return ret;
    }

    /**
     * グループ削除メソッド
     */
    private void deleteGroup() {
    	// groupListの先頭はダミーのため+1する
    	final int pos = vf.getDisplayedChild() + 1;
		// 引数に指定するidは事前にとっておく
		final int id = groupList.get(pos).getGroupId();
		// グループ情報を削除し、Todo側のGroup情報も無効にする
		groupDAO.deleteWithUpdate(id, groupList.get(pos).getSyncId());
		// The database already moved this group's to-dos; this repeats it in memory, setting group
		// id 0 for each matching item.
		for(ListData data : dataList){
			TodoData todoData = (TodoData)data;
			if(todoData.getGroupId() == id){
				todoData.setGroupId(0);
			}
		}
		// The flipper child is one less than the groupList index, so pos - 1 removes the deleted
		// group's view.
		vf.removeViewAt(pos - 1);
		// Moves to the view before the removed one, since the removed position may no longer
		// exist.
		vf.showPrevious();
		// Keeps the spinner in step with the new flipper position.
		groupSpinner.setSelection(vf.getDisplayedChild() + 1);
		// Re-filters the no-group list with "0" so the to-dos moved out of the deleted group
		// appear there.
		groupList.get(1).getAdapter().getFilter().filter("0");
		// Logs the no-group adapter's count after filtering.
		LogWriter.d("test", "group=" + groupList.get(1).getGroupName() + " filterCount=" + groupList.get(1).getAdapter().getCount());
		// Removed after the views, because pos was read from the flipper before the removal.
		groupList.remove(pos);
		// The current view gets a touch listener that only flips, replacing the one set in
		// setGroupViews.
		vf.getCurrentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = animHelper.flipWithAnimation(v, event, context);
				return ret;
			}
	    });
         // Deleting the group stored as allGroupId also sets show_allGroup to false.
         SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		long allGroupId = preference.getLong("allGroupId", -1);
		if(id == allGroupId){
			SharedPreferences.Editor allGroup_edit = preference.edit();
			allGroup_edit.putBoolean("show_allGroup", false);
			// Written with commit so the setting is saved before this returns.
			allGroup_edit.commit();
		}
    }
    /**
     * グループ＆TODO削除メソッド
     */
    private void deleteGroupWithTODO(){
    	// groupListの先頭はダミーのため+1する
    	final int pos = vf.getDisplayedChild() + 1;
		// 引数に指定するidは事前にとっておく
		final int id = groupList.get(pos).getGroupId();
		// グループ情報とグループ内のTodoを削除
		groupDAO.deleteWithDelete(id, groupList.get(pos).getSyncId());
		// Removes every to-do of the deleted group from the shared dataList and reports each as a
		// delete.
		for(int i = 0; i < dataList.size(); i++){
			TodoData todoData = (TodoData)dataList.get(i);
			// Only items whose group id matches are removed.
			if(todoData.getGroupId() == id){
				String []arrayID = {Integer.toString(todoData.getRowid())};
				String []arrayMethod = {"delete"};
				boolean []arrayIsTodo = {true};
				// Each removal rewrites the same arrays into retIntent.
				retValueManager.setValues(arrayID, arrayMethod, arrayIsTodo);
				retValueManager.setResultIntent(retIntent);
				retIntent.putExtra("isSync", isSync);
				retIntent.putExtra("todo", true);
				setResult(RESULT_OK, retIntent);
				// Marks the screen as changed so the back key keeps this result.
				isChangeFlg = false;
				// Removing shifts later items left by one.
				dataList.remove(todoData);
				// Steps back so the shifted item is checked: removing at i 2 moves the next item
				// to index 2, and i-- then i++ checks index 2 again.
				i--;
			}
		}
		// Widgetのアップデート
		updateTodoWidget();
		// 画面変更
		vf.removeViewAt(pos - 1);
		// The flipper, spinner and groupList are then updated the same way as in deleteGroup.
		vf.showPrevious();
		// Keeps the spinner position equal to flipper child plus one.
		groupSpinner.setSelection(vf.getDisplayedChild() + 1);
		// Removed after the view, since pos was computed before the change.
		groupList.remove(pos);
		// Replaces the current view's touch listener with one that only flips.
		vf.getCurrentView().setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = animHelper.flipWithAnimation(v, event, context);
				return ret;
			}
	    });

    }
    /**
     * Runs before each options menu display, so visibility follows the group shown at that moment.
     */
    @Override
	public final boolean onPrepareOptionsMenu(final Menu menu) {
    	// The create-group and no-group entries are made non-deletable in createViews, so delete
    	// is hidden for them.
    	final int pos = vf.getDisplayedChild() + 1;
		// 選択されているグループが削除可能かどうかを明示的に代入
    	if(!groupList.get(pos).isDeletable()){
			// Hides delete for a group that cannot be deleted.
			menu.findItem(MENU_ID_DELETE).setVisible(false);
		}else {
			// Shows it again, since the same menu object is reused across calls.
			menu.findItem(MENU_ID_DELETE).setVisible(true);
		}

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String account = pref.getString("todo_account_name", "");
        // Sync is offered only when a to-do account name is saved.
        if(TextUtils.isEmpty(account)){
            menu.findItem(MENU_ID_SYNC).setVisible(false);
        }else{
            menu.findItem(MENU_ID_SYNC).setVisible(true);
        }
		// The superclass result decides whether the menu is shown.
		return super.onPrepareOptionsMenu(menu);
	}

    /** フリック操作を監視（次のビューへ）*/
	@Override
	public boolean onNextFlip() {
		// flip
		vf.showNext();
		// スピナーの選択状態もflipに合わせて変更する
		groupSpinner.setSelection(vf.getDisplayedChild() + 1);
		// ソートを反映
		groupList.get(groupSpinner.getSelectedItemPosition()).getAdapter().sort(groupList.get(groupSpinner.getSelectedItemPosition()).getComparator());
		
		// After showing the next view and setting the spinner to match, the group's adapter is
		// re-sorted with its own comparator; false is returned.
		return false;
	}
	/** フリック操作を監視（前のビューへ）*/
	@Override
	public boolean onPreviewFlip() {
		// flip
		vf.showPrevious();
		// スピナーの選択状態もflipに合わせて変更する
		groupSpinner.setSelection(vf.getDisplayedChild() + 1);
		// ソートを反映
		groupList.get(groupSpinner.getSelectedItemPosition()).getAdapter().sort(groupList.get(groupSpinner.getSelectedItemPosition()).getComparator());
		// Same as onNextFlip in the other direction: show the previous view, match the spinner,
		// re-sort with the group's comparator.
		return false;
	}
	/**
	 * Vertical swipes do nothing on this screen.
	 */
	@Override
	public boolean onUpFlip() {
		return false;
	}
	@Override
	public boolean onDownFlip() {
		return false;
	}
	/**
	 * No work is needed when a flip animation ends.
	 */
	@Override
	public void onAnimationEnd() {
	}
	/**
	 * Only logs the displayed child; the superclass is not called.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		LogWriter.d("todo", "focus changed pos=" + vf.getDisplayedChild());
	}
	/** GroupSpinnerの情報(表示位置とソート状態を保存) */
	private void setLastGroupSpinnerInformation(){
		// Saves the spinner position, the current group's sort tag and order, and the matching
		// groupList index, read back in createViews.
		final SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putInt("Last_Group", groupSpinner.getSelectedItemPosition());
		// The comparator is read from the group at displayed child plus one, the same group the
		// sort buttons change.
		TodoComparator comp = groupList.get(vf.getDisplayedChild() + 1).getComparator();
		e.putInt("Last_CompareTag", comp.getTag());
		e.putInt("Last_CompareOrder", comp.getOrder());
		// Stored under this key as written; createViews reads it but does not use the value.
		e.putInt("Last_CompareDispleaydChild", vf.getDisplayedChild() + 1);
		// commit writes before returning, so a following createViews reads the new values.
		e.commit();
	}
	
	
	// 画面の生成
	private void createViews() {
		// Animations are cleared so rebuilding the views does not animate.
		vf.setInAnimation(null);
		vf.setOutAnimation(null);
		// The spinner position before the rebuild is kept only for the log at the end.
		final int selectBackup = groupSpinner.getSelectedItemPosition();
		// Defaults: group 0, tag 0 and order 1 when nothing was saved.
		int selectGroup  = PreferenceManager.getDefaultSharedPreferences(context).getInt("Last_Group", 0);
		final int selectComparatorTag = PreferenceManager.getDefaultSharedPreferences(context).getInt("Last_CompareTag", 0);
		final int selectComparatorOrder = PreferenceManager.getDefaultSharedPreferences(context).getInt("Last_CompareOrder", 1);
		PreferenceManager.getDefaultSharedPreferences(context).getInt("Last_CompareDispleaydChild", 0);
		// All list views are dropped and rebuilt below, so old adapters and listeners are
		// discarded.
		vf.removeAllViews();
		// group関連
		groupDAO = new TodoGroupDAO(db);
		// A fresh list is loaded on each rebuild; the two fixed entries are inserted in front of
		// it below.
		groupList = groupDAO.findAll();
		// The create-group entry has id -1, cannot be deleted and is hidden; setGroupViews skips
		// it, so it has no list view.
		TodoGroup createGroup = new TodoGroup();
		createGroup.setGroupId(-1);
		createGroup.setGroupName(getString(R.string.create_group_title));
		createGroup.setDeletable(false);
		createGroup.setVisible(false);
		groupList.add(0, createGroup);
		// The no-group entry has id 0, matching to-dos whose group id was cleared.
		TodoGroup noneGroup = new TodoGroup();
		noneGroup.setGroupId(0);
		noneGroup.setGroupName(getString(R.string.nothing_group));
		noneGroup.setDeletable(false);
		groupList.add(1, noneGroup);
		// A saved position past the end is clamped to the last group; for example 5 with 4 groups
		// becomes 3.
		if(selectGroup >= groupList.size()){
			// 保存位置が範囲外なら一番うしろのグループに移動する
			selectGroup = groupList.size() - 1;
		}
		
		// The spinner adapter wraps the same groupList that the flipper views are built from.
		groupAdapter = new TodoGroupAdapter(context, R.layout.category_item, groupList, groupDAO);
		groupAdapter.setDropDownViewResource(R.layout.category_item_dropdown);
		groupSpinner.setAdapter(groupAdapter);
		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				LogWriter.d("todo", "groupSpinner itemSelected pos=" + position + " nowPos=" + groupSpinner.getSelectedItemPosition() + " vf=" + vf.getDisplayedChild());
				// A real group is picked: move the flipper to position - 1 if needed, then re-run
				// that group's filter.
				if(position > 0){
					if(position != vf.getDisplayedChild() + 1){
						 // Skipped when the flipper already shows it, as after a swipe has set the
						 // spinner.
						 vf.setDisplayedChild(position - 1);
					}
					todoAdapter = (NormalAdapter)groupList.get(position).getAdapter();
					// Same filter string rule as setGroupViews: id alone, or id;syncId.
					if(groupList.get(position).getSyncId() == null){
						todoAdapter.getFilter().filter((groupList.get(position).getGroupId()+ ""));
					}else {
						todoAdapter.getFilter().filter((groupList.get(position).getGroupId()+ ";" + groupList.get(position).getSyncId()));
					}
				}else {
					// 先頭はグループ作成
					CreateTodoGroupDialog dialog = new CreateTodoGroupDialog(context, vf, groupSpinner, dataList);
					dialog.show();
					groupSpinner.setSelection(1);
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected, falls back to the no-group entry and filters it on group
				// 0.
				groupSpinner.setSelection(1);
				todoAdapter = (NormalAdapter)groupList.get(1).getAdapter();
    			todoAdapter.getFilter().filter(0 + "");
				LogWriter.d("onItemSelected", dataList.size() + "");
			}
		});
        // --------------------------------------------
        // リストのデータ取得
        // --------------------------------------------
        todoDAO = new TodoDAO(db, context);
        // With show_compTask false only incomplete to-dos are loaded; missing setting means true,
        // so all are loaded.
        if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_compTask", true)){
        	// 完了タスクを表示しない場合
        	dataList = todoDAO.findNoComp();
        }else {
        	// 完了タスクも表示する場合
        	dataList = todoDAO.findAll();
        }
        
        // addボタンの設定
        addButton = (Button) findViewById(R.id.AddButton);
        // New to-dos start in the shown group: the flipper index, group id and sync id go to the
        // editor.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Intent intent = new Intent(TodoListActivity.this, TodoEditActivity.class);
                // The flipper child index is passed as-is, without the plus-one offset used for
                // groupList.
                intent.putExtra("group", vf.getDisplayedChild());
                // グループ情報を引き渡す
                intent.putExtra("groupId", groupList.get(vf.getDisplayedChild() + 1).getGroupId());
                intent.putExtra("syncId", groupList.get(vf.getDisplayedChild() + 1).getSyncId());
                startActivityForResult(intent, editINTENT);
            }
        });
        // Builds the list views first; the sort buttons need groupList with adapters attached.
        setGroupViews();
        setSortViews();
        // 最後に表示したグループの表示位置を再現
        
        groupSpinner.setSelection(selectGroup);
        // Position 0 would open the create-group dialog, so the no-group entry is shown instead.
        if(groupSpinner.getSelectedItemPosition() == 0){
        	groupSpinner.setSelection(1);
        }
        // ソート情報を反映して再描画
        final int selectComparatorDisplayedChild = groupSpinner.getSelectedItemPosition();
        // The saved sort is applied only when the selected group has an adapter.
        if((NormalAdapter)groupList.get(selectComparatorDisplayedChild).getAdapter()!= null){
        	
	        final int selectDisplayChild = selectComparatorDisplayedChild;
	        Handler handler = new Handler();
	        // Posted so the sort runs after the current work, once the filter has filled the
	        // adapter.
	        handler.post(new Runnable() {
				@Override
				public void run() {
					final NormalAdapter adapter = (NormalAdapter)groupList.get(selectDisplayChild).getAdapter();
					final List<ListData> list = ((NormalAdapter)groupList.get(selectDisplayChild).getAdapter()).getItems();
					final TodoComparator comp = groupList.get(selectDisplayChild).getComparator();
					// Restores the saved tag and order onto the group's comparator before sorting.
					comp.setTag(selectComparatorTag);
					comp.setOrder(selectComparatorOrder);
					// Sorts the adapter's items in place and redraws.
					Collections.sort(list, comp);
					adapter.notifyDataSetChanged();
				}
	        });

        }
        // Refreshes the spinner after its list got the new entries.
        groupAdapter.notifyDataSetChanged();
		LogWriter.d("todo", "refresh create views selectGroup=" + selectGroup + " pos=" + selectBackup + " spinner Select=" + groupSpinner.getSelectedItemPosition());
		LogWriter.d("todo", "refresh create views end displayChild=" + vf.getDisplayedChild());
		
	}
	/**
	 * Receives the to-do sync broadcast while resumed and rebuilds the views from the database.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	LogWriter.d("todo", "TodoListActivity Broadcast onReceive");
	        String action = intent.getAction();
	        // Compares the action with the one built from the application context, the same action
	        // registered in onResume.
	        if (action.equals(EleNotePackageUtil.getTodoSyncIntentAction(getApplicationContext()))) {
	        	createViews();
	        	// A broadcast sync marks the result as synced even if no sync was started here.
	        	retIntent.putExtra("isSync", true);
			}
	    }

	};
	/**
	 * Asks a service to refresh the to-do widget by action name; called after each data change
	 * here.
	 */
	final void updateTodoWidget() {
		// Widgetのアップデート
        final Intent intentWidgetService = new Intent("jp.co.velbemex.android.elenote.AppWidgetUpdate");
        startService(intentWidgetService);
	}
    @Override
  protected final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      LogWriter.d(TAG, "onActivityResult");
      // Only successful results with data are handled.
      if (resultCode == RESULT_OK && data != null){
      	// 情報登録からの戻り
      	if(requestCode == register_INFORMATION){
      		LogWriter.d(TAG,"rowIDNow--->" + rowIDNow);

      		final String[] retUri = data.getStringArrayExtra("retUri");
      		// A missing URI array links nothing.
      		if(retUri != null){

      			for(int i =0;i < retUri.length;i++){
      				// すでにリストに追加されていないかチェック
      				if(information.isInformationData(retUri[i], Integer.parseInt(rowIDNow), MY_NAME)){
      					information.insertInformationData(MY_NAME, Integer.parseInt(rowIDNow), retUri[i]);
      				}
      			}
				}
      		// setGroupViews runs after linking.
      		setGroupViews();
      	} else if(requestCode == editINTENT){
      		// Only the first element of each returned array is copied into the result.
      		String []arrayID = {data.getStringArrayExtra("eventID")[0]};
			String []arrayMethod = {data.getStringArrayExtra("method")[0]};
			boolean []arrayIsTodo = {data.getBooleanArrayExtra("isTodo")[0]};
			retValueManager.setValues(arrayID, arrayMethod, arrayIsTodo);
			retValueManager.setResultIntent(retIntent);
			retIntent.putExtra("isSync", isSync);
			retIntent.putExtra("todo", true);
			setResult(RESULT_OK, retIntent);
			// Marks the screen as changed so the back key keeps this result.
			isChangeFlg = false;
      	}
      		// The sync flag is taken from the returned data only while false, so once true it
      		// stays true.
      		if(!isSync){
      			isSync = data.getBooleanExtra("isSync", isSync);
      		}
      	}
      }

	// キー押下処理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Only the back key is checked; other keys go straight to the superclass.
    	if(keyCode == KeyEvent.KEYCODE_BACK){
    			LogWriter.d(TAG, "onKeyDown");
    	// If nothing changed, a fresh result with only the to-do marker and sync flag is set;
    	// after a change the fuller retIntent stays.
    	if(isChangeFlg){
    		Intent retIntent = new Intent();
    		retIntent.putExtra("todo", true);
    		retIntent.putExtra("isSync", isSync);
    		setResult(RESULT_OK, retIntent);
    		LogWriter.d(TAG, "finish");
    	}
    	}
    	// The superclass still handles the key, so back closes the screen with the result set
    	// above.
    	return super.onKeyDown(keyCode, event);
    }
	/** Todo同期のオブザーバー */
	public class ListSyncObserver extends TodoSyncObserver{
		/**
		 * Called with the sync task's result code; 1 means success, anything else shows the
		 * connection error.
		 */
		@Override
		public void refresh(Integer result) {
				// Closes the dialog shown when the sync started.
				progressDialog.dismiss();
				// Rebuilds only while the database is open; after onPause it is closed, so the
				// rebuild is skipped.
				if(db.isOpen()){
					createViews();
				}
				// Widgetのアップデート
				updateTodoWidget();
				// Any result other than 1 shows an alert that must be closed with its button.
				if(result.intValue() != 1){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.app_name);
					builder.setMessage(R.string.alert_todo_sync_connect_error);
					builder.setCancelable(false);
					builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
					android.app.AlertDialog alert = builder.create();
					alert.show();
				}

			// The result is set with the sync flag, which the menu set to true when it started the
			// task.
			retIntent.putExtra("isSync", isSync);
			retIntent.putExtra("todo", true);
			setResult(RESULT_OK, retIntent);
	    }

		
	}
}
