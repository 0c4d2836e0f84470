package jp.co.velbemex.android.elenote.appwidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoGroupDAO;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 *
 *  ウィジェット ToDo グループ選択画面
 *
 */
public class SelectWidgetGroupActivity extends Activity {

    private ListView selectList;
    private List<TodoGroup> dataList;
    /**
     * One flag per entry of dataList, at the same index; it is rebuilt whenever setGroupList
     * replaces dataList, so the two lengths always match.
     */
    private boolean checkList[];
    TodoGroupAdapter adapter;
    private static final String APP_WIDGET_CODE = "APP_WIDGET_CODE_ITEM";
    private Context context;
    private WidgetSettingData settingData;
    private int widgetCode;
    private Uri uriBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the adapter and setGroupList, which need a Context outside this method's scope.
        context = this;

        // インテントより編集対象のwidgetcodeを取得
        widgetCode = getIntent().getIntExtra(APP_WIDGET_CODE, -1);

        // オブジェクトを生成し表データを設定する
        settingData = new WidgetSettingData(this, widgetCode);

        setContentView(R.layout.group_select_list);
        selectList = (ListView) findViewById(R.id.selectList);

        // Must run after settingData is built, since it reads the saved selection from it, and
        // before the adapter is created, since it fills dataList and checkList.
        setGroupList();

        // アダプターを生成
        adapter = new TodoGroupAdapter(context, android.R.layout.simple_list_item_1, dataList);
        selectList.setAdapter(adapter);


        Button okButton = (Button) findViewById(R.id.ok_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);

        // Walks dataList and checkList together, so the nth id in "groups" and the nth id in
        // "syncIds" come from the same row.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Integer> chkList = new ArrayList<Integer>();
                List<String> chkSyncIds = new ArrayList<String>();
                int i =0;

                // 選択された項目をリストに追加する
                for(TodoGroup data: dataList){
                    if(checkList[i]){
                        chkList.add(data.getGroupId()) ;
                        chkSyncIds.add(data.getSyncId());
                    }
                    i++;
                }

                Intent result = new Intent();
                // With nothing checked the result intent carries no extras, yet it is still
                // returned as RESULT_OK.
                if(chkList.size() != 0) {
                    int[] chks = new int[chkList.size()];
                    String[] syncids = new String[chkList.size()];
                    for(i=0; i < chkList.size(); i++){
                        chks[i] = chkList.get(i);
                        syncids[i] = chkSyncIds.get(i);
                    }

                    LogWriter.d("SelectWidgetGroupActivity", "result=" + chks);
                    result.putExtra("groups", chks);
                    result.putExtra("syncIds", syncids);
                }
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // Finishes without setResult, so the caller receives the Activity default,
        // RESULT_CANCELED.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    finish();
            }
        });
        //リストビューがクリックされたときの処理
    	selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position,
    				long id) {
    			// Only the flag changes here; notifyDataSetChanged makes getView redraw the check
    			// images from checkList.
    			checkList[position] = !checkList[position];
    			adapter.notifyDataSetChanged();

    		}
    	});

    }


    /*
     *  サブクラス：Adapter
     */
    public class TodoGroupAdapter extends ArrayAdapter<TodoGroup> {
        private final Context context;
        private final List<TodoGroup> groupList;
        private final LayoutInflater inflater;

        public TodoGroupAdapter(Context context, int textViewResourceId,
                List<TodoGroup> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
            this.groupList = objects;
            this.context = context;
        }

        /**
         * Reuses convertView when given, so every field is set again on each call, including the
         * check image read from the outer activity's checkList.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TodoGroup group =  groupList.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.select_todo_group_list_item, null);
            }

            ImageView categoryImage = (ImageView) convertView.findViewById(R.id.icon);
            if(group.getSyncId() == null){
            	categoryImage.setImageResource(R.drawable.expanse_icon_todo);
            }else{
            	categoryImage.setImageResource(R.drawable.expanse_icon_todo_blank);
            }
            ImageView imageCheck = (ImageView) convertView.findViewById(R.id.check);

            if(checkList[position] == false){
            	imageCheck.setBackgroundResource(R.drawable.btn_check_off_disable_focused);
            }else{
            	imageCheck.setBackgroundResource(R.drawable.btn_check_on);
            }

            TextView categoryName = (TextView) convertView.findViewById(R.id.display_name);

            categoryName.setText(group.getGroupName());

            return convertView;
        }
    }

    /*
     *  選択肢のグループをリストにセットする
     */
    private void setGroupList(){
        // Reads every group from the database, drops the entry for allGroupId when show_allGroup
        // is on, then prepends a fixed none group and marks the groups already saved for this
        // widget.
        ContentDBHelper todoDBhelper = new ContentDBHelper(context);
        SQLiteDatabase todoDB = todoDBhelper.getWritableDatabase();

        TodoGroupDAO todoDAO = new TodoGroupDAO(todoDB);
        // DBからすべてのデータを取り出す
        dataList = todoDAO.findAll();

        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 when the preference was never stored, which then matches no group id in the removal
        // loop below.
        long allGroupId = preference.getLong("allGroupId", -1);
        boolean showAll = preference.getBoolean("show_allGroup", true);
        int i;
        // Only the first group whose id equals allGroupId and whose syncId is null is removed; the
        // break stops the loop right after the removal, so the shifted index is never used.
        if (showAll == true) {
	        // 全体のグループは表示しない
	        for (i = 0; i < dataList.size(); i++) {
	        	if ((allGroupId == dataList.get(i).getGroupId())
	        			&& (dataList.get(i).getSyncId() == null) ) {
	        		dataList.remove(i);
	        		break;
	        	}
	        }
        }

        // The database is only needed for findAll; dataList stays in memory after closing.
        todoDB.close();
    	// なしグループ追加
        TodoGroup noneGroup = new TodoGroup();
        noneGroup.setGroupId(0);
        noneGroup.setGroupName(context.getString(R.string.nothing_group));
        noneGroup.setDeletable(false);
    	// Inserted at index 0 with group id 0, shifting every database group down by one;
    	// checkList is sized after this so it covers the extra row.
    	dataList.add(0, noneGroup);

    	// すべて非選択状態にする
        checkList = new boolean[dataList.size()];

        // 現在の選択状態になるように修正する
        List<TodoGroup> settingList = settingData.getTodoSettingData().getGroupList();
        // j follows the position in dataList so each flag lands at the index the adapter and OK
        // button read.
        int j = 0;
        for(TodoGroup base:dataList){
        	checkList[j] = false;
        	if(settingList != null){
        		  for(i = 0; i < settingList.size(); i++){
    				LogWriter.d("SelectWidgetGroupActivity", "baseid=" +
    								base.getGroupId() + " setting=" + settingList.get(i).getGroupId());
                	// A row counts as selected only when group id matches and both sync ids are
                	// null or equal; a saved group 3 with null syncId marks local group 3 but not
                	// a group 3 whose syncId is set.
                	if(base.getGroupId() == settingList.get(i).getGroupId()){
                		// groupIdが同じもの
                		if( ((base.getSyncId() != null) && (base.getSyncId().equals(settingList.get(i).getSyncId())) ) ||
                				((base.getSyncId() == null) && (settingList.get(i).getSyncId() == null)) ){
                    		// syncid も同じ
	                		checkList[j] = true;
	                		break;	// 次のグループへ
	                	}
                	}
                }
            }
            j++;
        }
    }

}
