package jp.co.velbemex.android.elenote.contents.container;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

import jp.co.velbemex.android.elenote.R;

/**
 * ToDo用データ
 *
 *
 */
public class TodoData extends ListData {

    /*同期完了フラグ*/
    public int isSyncCompleted = 0;

    /** 最新同期に使用する履歴ID */
    private long latest_sync_point;
    /** 同期に使用するToDo ID */
    private String sync_id;
    /** toDoのListのID */
    private String list_id;
    /** TO DOリスト 内容 */
    private String content;
    /** TO DOリスト 期限 */
    private Date executionDate;
    /** TO DOリスト 契約日 */
    private Date contractDate;
    /** TO DOリスト グループ */
    private int groupId;
    /** TO DOリスト 優先度 */
    private float priority;
    /** TO DOリスト ステータス */
    private int status;
    /** TO DOリスト タイトル */
    private String title;
    /** TO DOリスト アラーム */
    private String alarmTime;
    /** TO DOリスト 削除フラグ */
    private int deleted;


     /**
     * DBテーブル カラム名定義用クラス
     *
     * TodoData
     *
     */
    public final class Columns {
        /** テーブル名 */
        public static final String TABLE_NAME = "todo_datas";

        /** 行ID */
        public static final String ID = "rowid";
        /** 内容 */
        public static final String CONTENT = "content";
        /** アラーム */
        public static final String ALARM = "alarm_time";
        /** 期日 */
        public static final String EXECUTION_DATE = "execution_date";
        /** Tlistのタイトル */
        public static final String TITLENAME = "titlename";
        /** 契約日 */
        public static final String CONTRACT_DATE = "contract_date";
        /** グループID */
        public static final String GROUP_ID = "group_id";
        /** ステータス */
        public static final String STATUS = "status";
        /** 優先度 */
        public static final String PRIORITY = "priority";
        /** 最新同期点 */
        public static final String LATEST_SYNC_POINT = "latest_sync_point";
        /** 同期ID */
        public static final String SYNC_ID = "sync_id";
        /** 同期完了 */
        public static final String SYNC_COMPLETED = "sync_completed";
        /** TO DOリスト ID */
        public static final String LIST_ID = "list_id";
        /** TO DOリスト 削除フラグ */
        public static final String DELETED = "deleted";



        // 外からのアクセス不可
        private Columns() {
        }
    }



    /**
     *
     * Deletedのget
     *
     */
    public int getDeleted() {
        return deleted;
    }

    /**
     *
     * Deletedのset
     *
     * @param deleted
     */
    public void setDeleted(int deleted) {
        // Any int is accepted; no value range is enforced here.
        this.deleted = deleted;
    }

    /**
    *
    * listのget
    *
    */
    public String getList_id() {
        return list_id;
    }

    /**
     *
     * listのset
     *
     * @param list_id
     */
    public void setList_id(String list_id) {
        // TextUtils.isEmpty treats null and "" alike, so both store null: "" becomes null, while
        // "abc" stays "abc". The getter therefore never returns an empty string.
        this.list_id = TextUtils.isEmpty(list_id) ? null : list_id;
    }

    /**
    *
    * 同期完了フラグのget
    *
    */
    public int getIsSyncCompleted() {
        // Reads the same value as the public isSyncCompleted field, which callers can also write
        // directly without this setter.
        return isSyncCompleted;
    }

    /**
     *
     * 同期完了フラグのset
     *
     */
    public void setIsSyncCompleted(int isSyncCompleted) {
        this.isSyncCompleted = isSyncCompleted;
    }

    /**
    *
    * getter　最新同期データ
    *
    */
   public final long getLatest_sync_point() {
       // Defaults to 0 until set.
       return latest_sync_point;
   }

   /**
    *
    * setter 最新同期データ
    *
    * @param latest_sync_time
    */
   public final void setLatest_sync_point(long latest_sync_time) {
       this.latest_sync_point = latest_sync_time;
   }

    /**
    *
    * @return sync_id
    */
    public String getSync_id() {
        return sync_id;
    }

    /**
    *
    * @param sync_id
    */
    public void setSync_id(String sync_id) {
        // Normalised like setList_id: null or "" is stored as null.
        this.sync_id = TextUtils.isEmpty(sync_id) ? null : sync_id;
    }




    /**
     * @return content
     */
    public final String getContent() {
        return content;
    }

    /**
     * @return alarmTime
     */
    public String getAlarmTime() {
        return alarmTime;
    }

    /**
     * @return contractDate
     */
    public final Date getContractDate() {
        return contractDate;
    }

    /**
     * @return executionDate
     */
    public final Date getExecutionDate() {
        return executionDate;
    }

    /**
     * @return groupId
     */
    public final int getGroupId() {
        return groupId;
    }

    /**
     * @return priority
     */
    public final float getPriority() {
        return priority;
    }

    /**
     * @return status
     */
    public final int getStatus() {
        return status;
    }

    /**
     * @return title
     */
    public final String getTitle() {
        return title;
    }

    /**
     * @param content 設定する content
     */
    public final void setContent(String content) {
        this.content = content;
    }

    /**
     * @param alarm 設定するアラーム
     */
    public void setAlarmTime(String alarm) {
        // Kept as a plain string; nothing is parsed or checked here.
        this.alarmTime = alarm;
    }

    /**
     * @param contractDate 設定する contractDate
     */
    public final void setContractDate(Date contractDate) {
        this.contractDate = contractDate;
    }
    /**
     * @param executionDate 設定する executionDate
     */
    public final void setExecutionDate(Date executionDate) {
        // May be null; setView then shows the no-date text instead.
        this.executionDate = executionDate;
    }

    /**
     * @param groupId 設定する groupId
     */
    public final void setGroupId(int groupId) {
        this.groupId = groupId;
    }
    /**
     * @param priority 設定する priority
     */
    public final void setPriority(float priority) {
        this.priority = priority;
    }
    /**
     * @param status 設定する status
     */
    public final void setStatus(int status) {
        this.status = status;
    }
    /**
     * @param title 設定する title
     */
    public final void setTitle(String title) {
        this.title = title;
    }
    /**
     * データの表示用情報を設定する
     *
     * @param inflater
     */
    @Override
    public final void setView(LayoutInflater inflater, ViewGroup view) {
        // A row that already holds a child with the subLayout id is filled in place. Otherwise a
        // new item layout is inflated and attached.
        LinearLayout linear = (LinearLayout) view.findViewById(R.id.subLayout);
        if (linear==null) {
            // Inflated with no parent, so the root's own layout params are not applied; addView
            // sets full width and wrapped height instead.
            linear = (LinearLayout) inflater.inflate(R.layout.todo_list_item, null);
            view.addView(linear, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        linear.setGravity(Gravity.BOTTOM);

        RatingBar setvalue = (RatingBar) linear.findViewById(R.id.priority_rating);
        // The float priority goes to the bar unchanged; the bar's own star count and step decide
        // how it is drawn.
        setvalue.setRating(priority);

        TextView Title = (TextView) linear.findViewById(R.id.taskTitle);
        Title.setText(getTitle());

        TextView ExecutionDate = (TextView) linear.findViewById(R.id.executionDate);
        TextView ContractDate = (TextView) linear.findViewById(R.id.contractDate);

        // Follows the device's date format setting for this context, so the same Date may show day
        // first or month first depending on locale and user choice.
        final DateFormat dateFormat =  android.text.format.DateFormat.getDateFormat(inflater.getContext());

        // A null date shows date_none_text, so a missing date still fills the field and does not
        // keep an old row's text.
        if (getExecutionDate()!=null) {
        	ExecutionDate.setText(dateFormat.format(getExecutionDate()));
        } else {
        	ExecutionDate.setText(inflater.getContext().getString(R.string.date_none_text));
        }
        if (getContractDate()!=null) {
        	ContractDate.setText(dateFormat.format(getContractDate()));
        } else {
        	ContractDate.setText(inflater.getContext().getString(R.string.date_none_text));
        }


        ImageView imageview = (ImageView)linear.findViewById(R.id.td_do);
        // ステータス 1 は実行済み
        if(getStatus() == 1) {
            imageview.setImageResource(R.drawable.td_list_do);
        } else {
            imageview.setImageResource(R.drawable.td_list_undo);
        }

    }




}
