package jp.co.velbemex.android.elenote.contents.container;

import android.text.TextUtils;
import android.widget.ArrayAdapter;

import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.util.TodoComparator;

public class TodoGroup {

	public final class Columns {
        public static final String TABLE_NAME = "todo_groups";
        public static final String SYNC_TABLE_NAME = "todo_sync_groups";
        public static final String ID = "rowid";
        public static final String TITLENAME = "groupname";
        
        private Columns() {}
    }
	
	/**
	 * Primary key read from the rowid column; the upgrade in ContentDBHelper keeps it as the old
	 * id before it re-inserts a group.
	 */
	private int groupId;		//pkid
	private String groupName;	//名前
	private String syncId;		//同期時固有ID
	/**
	 * Both flags start as true, so a new group is deletable and visible until a setter changes
	 * them.
	 */
	private boolean deletable = true;
	private boolean visible = true;

	/**
	 * Created once per group and never replaced, so getComparator always returns the same
	 * instance.
	 */
	private final TodoComparator comparator = new TodoComparator();

	//最終同期時点
    private long latestSyncPoint;

    private ArrayAdapter<ListData> adapter;
    
    /**
     * 同期リストの固有IDを取得する。
     * @return リストの固有ID
     */
    public String getSyncId() {
		return syncId;
	}
    
    /**
     * 同期リストの固有IDを設定する。空文字列の場合はnullを設定する。
     * @param syncId リストの固有ID
     */
	public void setSyncId(String syncId) {
		this.syncId = TextUtils.isEmpty(syncId) ? null : syncId;
	}

	public long getLatestSyncPoint() {
		return latestSyncPoint;
	}
    
	/**
	 * 最終同期時点を設定する。
	 * @param latestSyncPoint 最終同期時点
	 */
	public void setLatestSyncPoint(long latestSyncPoint) {
		this.latestSyncPoint = latestSyncPoint;
	}

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final TodoComparator getComparator() {
		return comparator;
	}    
    
    public final ArrayAdapter<ListData> getAdapter() {
		return adapter;
	}
	
	public final void setAdapter(ArrayAdapter<ListData> adapter) {
		this.adapter = adapter;
	}
	
	public final int getGroupId() {
		return groupId;
	}

	public final String getGroupName() {
		return groupName;
	}

	public final void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public final void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * ArrayAdapter renders items with toString by default, so a list of groups would show their
	 * names; a group with no name yields null here.
	 */
	@Override
	public final String toString() {
		return groupName;
	}
	
}
