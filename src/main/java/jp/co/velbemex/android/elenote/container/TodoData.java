package jp.co.velbemex.android.elenote.container;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Date;

import jp.co.velbemex.android.elenoteutils.R;

public class TodoData extends ListData {
	private String list_id;
	/**
	 * Public and also wrapped by getIsSyncCompleted and setIsSyncCompleted, so code may read or
	 * write it either way; it starts at 0.
	 */
	public int isSyncCompleted = 0;
	private long latest_sync_point;
	private String sync_id;
	private String title;
	private String content;
	private Date executionDate;
	private Date contractDate;
	private int groupId;
	private int status;
	/**
	 * Kept as a float so setView can pass it straight to RatingBar.setRating.
	 */
	private float priority;
	private int deleted;
    private String alarmTime;
	
	public int getDeleted() {
		return deleted;
	}
	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}
	public String getList_id() {
		return list_id;
	}
	public void setList_id(String listId) {
		// Null or empty list ids are both stored as null, so getList_id never returns an empty
		// string.
		if (TextUtils.isEmpty(listId))
			list_id = null;
		else
			list_id = listId;
	}
	public int getIsSyncCompleted() {
		return isSyncCompleted;
	}
	public void setIsSyncCompleted(int isSyncCompleted) {
		this.isSyncCompleted = isSyncCompleted;
	}
	public final long getLatest_sync_point() {
		return latest_sync_point;
	}
	public final void setLatest_sync_point(long latestSyncPoint) {
		latest_sync_point = latestSyncPoint;
	}
	public String getSync_id() {
		return sync_id;
	}
	public void setSync_id(String syncId) {
		// Same rule as setList_id: null or empty sync ids become null.
		if (TextUtils.isEmpty(syncId))
			sync_id = null;
		else
			sync_id = syncId;
	}
	
	public final String getContent(){
		return content;
	}
	
	public final Date getContractDate(){
		return contractDate;
	}
	
	public final Date getExecutionDate(){
		return executionDate;
	}
	
	public final int getGroupId(){
		return groupId;
	}
	
	public final float getPriority(){
		return priority;
	}
	
	public final int getStatus(){
		return status;
	}
	
	public final String getTitle(){
		return title;
	}

	public final void setContent(String content){
		this.content = content;
	}
	
	public final void setContractDate(Date contractDate){
		this.contractDate = contractDate;
	}
	
	public final void setExecutionDate(Date executionDate){
		this.executionDate = executionDate;
	}
	
	public final void setGroupId(int groupId){
		this.groupId = groupId;
	}

	public final void setPriority(float priority){
		this.priority = priority;
	}
	
	public final void setStatus(int status){
		this.status = status;
	}
	
	public final void setTitle(String title){
		this.title = title;
	}
	
	//ToDoリスト1行を描画
	public final void setView(LayoutInflater inflater ,ViewGroup view){
		
		//描画用レイアウトを生成
		LinearLayout subView = (LinearLayout)view.findViewById(R.id.subLayout);
		if (subView == null){
			subView = (LinearLayout)inflater.inflate(R.layout.todo_list_item, null);
			view.addView(subView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		subView.setGravity(Gravity.BOTTOM);
		RatingBar priorityBar = (RatingBar)subView.findViewById(R.id.priority_rating);
		priorityBar.setRating(priority);
		
		TextView taskTitle = (TextView)subView.findViewById(R.id.taskTitle);
		taskTitle.setText(getTitle());
		
		TextView executionDate = (TextView)subView.findViewById(R.id.executionDate);
		TextView contractDate = (TextView)subView.findViewById(R.id.contractDate);
		
		// Uses the device's date format setting, so the same date can show differently from one
		// device to another.
		java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(inflater.getContext());
		
		//日付が設定されている場合
		if (getExecutionDate() != null) {
			executionDate.setText(format.format(getExecutionDate()));
		}
		//設定されていない場合
		else{
			executionDate.setText(inflater.getContext().getString(R.string.date_none_text));
		}
		
		//日付が設定されている場合
		if (getContractDate() != null) {
			contractDate.setText(format.format(getContractDate()));
		}
		//日付が設定されていない場合
		else{
			contractDate.setText(inflater.getContext().getString(R.string.date_none_text));
		}

		
		ImageView due = (ImageView)subView.findViewById(R.id.td_do);
		// Only status 1 gets the td_list_do image; every other value, including 0 and negatives,
		// shows td_list_undo.
		if (getStatus() == 1) {
			due.setImageResource(R.drawable.td_list_do);
		}
		else{
			due.setImageResource(R.drawable.td_list_undo);
		}
		
	}
		
	public final class Columns {
		
		public static final String TABLE_NAME = "todo_datas";
		/**
		 * The id column is named rowid, the value ListData keeps through getRowid and setRowid.
		 */
		public static final String ID = "rowid";
		public static final String LATEST_SYNC_POINT = "latest_sync_point";
		public static final String SYNC_ID = "sync_id";
		public static final String LIST_ID = "list_id";
		/** TITLEに対するリファレンス用 */
		public static final String TITLENAME = "titlename";
		public static final String CONTENT = "content";
		
		public static final String CONTRACT_DATE = "contract_date";
		public static final String EXECUTION_DATE = "execution_date";
		public static final String GROUP_ID = "group_id";
		public static final String STATUS = "status";
		public static final String SYNC_COMPLETED = "sync_completed";
		public static final String DELETED = "deleted";
		public static final String PRIORITY = "priority";
        /**
         * Column for the alarm time, which this class holds as a plain string in alarmTime.
         */
        public static final String ALARM = "alarm_time";
		
		private Columns() {				
		};
	}
	public String getAlarmTime() {
		return alarmTime;
	}
	public void setAlarmTime(String alarmTime) {
		this.alarmTime = alarmTime;
	}


}
