/*
 * Adapts a list of ListData items for a list view, with a Filter able to narrow what is shown.
 * Each row is a list_item layout that the item fills itself through setView. When the filter
 * publishes, notifyDataSetChanged takes the filter's result list. getItem, getCount and getItems
 * then read that result instead of the constructor's list.
 */
package jp.co.velbemex.android.elenote.contents.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;

/**
 * リストに表示するTodoデータのアダプタ。 リストウィジェットと各種データの仲介を行う。
 */
public class NormalAdapter extends ArrayAdapter<ListData> implements Filterable {
    private final LayoutInflater inflater;
    private List<ListData> listData;
    private Filter filter;

    /**
     * コンストラクタ。
     * 
     * @param context
     *            コンテキスト。
     * @param list
     *            リスト表示させるデータ。
     */
    public NormalAdapter(final Context context, final List<ListData> list) {
        super(context, R.layout.list_item, list);
        listData = list;
        inflater = LayoutInflater.from(context);
        // The default filter wraps this adapter and the same list with no comparator. Filtered
        // results therefore stay in the order in which the list is scanned.
        filter = new TodoFilter(this, null, list, context);
    }

    /**
     * コンストラクタ。
     * 
     * @param context
     *            コンテキスト。
     * @param list
     *            リスト表示させるデータ。
     * @param filter
     *            フィルタ。
     */
    public NormalAdapter(final Context context, final List<ListData> list,
            final TodoFilter filter) {
        super(context, R.layout.list_item, list);
        listData = list;
        this.filter = filter;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(final int position, final View convertView,
            final ViewGroup parent) {
        final ListData data = listData.get(position);
        ViewGroup vg = (ViewGroup) convertView;

        // A new row is inflated only when the list view has none to recycle. A recycled row is
        // refilled by the item below.
        if (vg == null) {
            vg = (ViewGroup) inflater.inflate(R.layout.list_item, null);
        }

        // All row content comes from the item. The adapter sets no views of its own, so setView
        // must overwrite every field a recycled row shows.
        data.setView(inflater, vg);
        return vg;
    }

    /**
     * フィルタをセットするメソッド。
     * 
     * @param filter
     *            フィルタ。
     */
    public final void setFilter(final Filter filter) {
        this.filter = filter;
    }

    /**
     * ToDoリストのフィルタを返すメソッド。
     * 
     * @return the filter
     */
    @Override
    public final Filter getFilter() {
        return filter;
    }

    /**
     * リストで管理しているデータが変更された場合に実行される。 データ長変更に対応させるために実装。
     */
    @Override
    public final void notifyDataSetChanged() {
        if (filter != null) {
            listData = ((TodoFilter) filter).getTodoDatas();
        }
        // The base call runs last, so observers re-query a list that has already been swapped.
        super.notifyDataSetChanged();
    }

    /**
     * 中身のリストを返すメソッド。
     * 
     * @return 中身のリスト。
     */
    public final List<ListData> getItems() {
        return listData;
    }

    /**
     * 要素を取得するメソッド。
     * 
     * @params pos 取得する要素のリスト内での位置(0～)。
     * @return 要素のインスタンス。
     */
    @Override
    public final ListData getItem(final int pos) {
        return listData.get(pos);
    }

    /**
     * リストの要素数を返すメソッド。
     * 
     * @return 要素数。
     */
    @Override
    public final int getCount() {
        return listData.size();
    }
}
