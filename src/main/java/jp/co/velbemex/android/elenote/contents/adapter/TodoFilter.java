package jp.co.velbemex.android.elenote.contents.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.TodoComparator;

/**
 * ToDoリストをフィルタリングするためのクラス。
 */
public class TodoFilter extends Filter {
    private final String TAG = TodoFilter.class.getClass().getSimpleName();

    private final ArrayAdapter<ListData> adapter;
    private final TodoComparator comparator;
    private final List<ListData> mainData; // データベースからの抽出データが入る
    /**
     * Holds the latest published result. Until the first publish it is the same list object as
     * mainData.
     */
    private List<ListData> subData;

    private final Context mContext;

    /**
     * コンストラクタ。
     * 
     * @param adapter
     *            リスト管理アダプタ。
     * @param comparator
     *            ソートのための比較器。
     * @param List
     *            ToDoのデータ。
     */
    public TodoFilter(final ArrayAdapter<ListData> adapter,
            final TodoComparator comparator, final List<ListData> List,
            final Context context) {
        this.adapter = adapter;
        this.comparator = comparator;
        this.mainData = List;
        subData = List;
        mContext = context;
    }

    /**
     * subDataのゲッター。
     * 
     * @return リストの中身。
     */
    public final List<ListData> getTodoDatas() {
        return subData;
    }

    /**
     * ToDoリストをフィルタリング。
     * 
     * @param constraint
     *            フィルタ条件。("グループID" または "グループID;syncId")
     */
    @Override
    protected final FilterResults performFiltering(final CharSequence constraint) {
        FilterResults result = new FilterResults();
        ArrayList<ListData> filteredList = new ArrayList<ListData>();

        // A null or empty constraint skips all matching and publishes mainData itself, not a copy.
        if (constraint != null && constraint.toString().length() > 0) {
            // フィルタ条件あり
            String constraintString = constraint.toString();
            int requestGroupId;
            String requestSyncId = null;
            // syncIdを取得
            if (constraintString.indexOf(";") == -1) {
                // With no ';', the whole string must parse as an int, or parseInt throws
                // NumberFormatException. For example, "5" gives group 5 and no sync id.
                requestGroupId = Integer.parseInt(constraintString);
            } else {
                // The constraint is split at the first ';'. For example, "5;abc" gives group 5 and
                // sync id "abc", while "5;" gives an empty sync id, which still takes the remote
                // branch below.
                requestGroupId = Integer.parseInt(constraintString.substring(0,
                        constraintString.indexOf(";")));
                requestSyncId = constraintString
                        .substring(constraintString.indexOf(";") + 1);
            }

            if (requestSyncId == null) {
                LogWriter.d("TodoFilter", "id----->" + requestGroupId);
                // リモート以外の場合
                SharedPreferences sharedPreferences = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                // The stored value is a long, and the int group id is widened to compare with it.
                // When nothing is stored, -1 is used.
                long allGroupId = sharedPreferences.getLong("allGroupId", -1);
                if (requestGroupId == allGroupId) {
                    // With show_allGroup false, the list stays empty.
                    if (sharedPreferences.getBoolean("show_allGroup", true)) {
                        LogWriter.d("TodoFilter", "allGroup");
                        // Filter runs performFiltering on a worker thread, so the scan holds
                        // mainData's monitor while it reads the size and each item.
                        synchronized (mainData) {
                            for (int i = 0; i < mainData.size(); i++) {
                                TodoData data = (TodoData) mainData.get(i);
                                filteredList.add(data);
                            }
                        }
                    }
                    result.values = filteredList;
                    result.count = filteredList.size();
                } else {
                    LogWriter.d("TodoFilter", "atherGroup");
                    synchronized (mainData) {
                        for (int i = 0; i < mainData.size(); i++) {
                            TodoData data = (TodoData) mainData.get(i);
                            if (data.getGroupId() == requestGroupId) {
                                // requestSyncId is null on this path, so only items of the
                                // requested group whose list id is null are added.
                                if ((requestSyncId == null)
                                        && (data.getList_id() == null)) {
                                    filteredList.add(data);
                                }
                                if ((requestSyncId != null)
                                        && (requestSyncId.equals(data
                                                .getList_id()))) {
                                    filteredList.add(data);
                                }
                            }
                        }
                    }
                    result.values = filteredList;
                    result.count = filteredList.size();
                }
            } else {
                LogWriter.d("TodoFilter", "syncGroup");
                // リモートの場合
                synchronized (mainData) {
                    for (int i = 0; i < mainData.size(); i++) {
                        TodoData data = (TodoData) mainData.get(i);
                        // In the remote case an item must match both values. For example, "5;abc"
                        // keeps items in group 5 whose list id equals "abc".
                        if (data.getGroupId() == requestGroupId) {
                            if ((requestSyncId == null)
                                    && (data.getList_id() == null)) {
                                filteredList.add(data);
                            }
                            if ((requestSyncId != null)
                                    && (requestSyncId.equals(data.getList_id()))) {
                                filteredList.add(data);
                            }
                        }
                    }
                }
                result.values = filteredList;
                result.count = filteredList.size();
            }
        } else {
            // フィルタ条件なし
            synchronized (mainData) {
                result.values = mainData;
                result.count = mainData.size();
            }
        }

        return result;
    }

    /**
     * ToDoリストを表示。
     * 
     * @param constraint
     *            フィルタ条件。
     * @param results
     *            フィルタされたデータ。
     */
    @Override
    protected final void publishResults(final CharSequence constraint,
            final FilterResults results) {
        // publishResults runs on the UI thread after performFiltering, and replaces the previous
        // result outright.
        subData = (ArrayList<ListData>) results.values;
        if (comparator != null) {
            // The sort works in place. On the empty-constraint path the list is mainData itself,
            // so mainData is reordered as well.
            Collections.sort(subData, comparator);
        }
        // The adapter reads subData during this call, so the call must come after the assignment
        // and the sort.
        adapter.notifyDataSetChanged();
    }
}
