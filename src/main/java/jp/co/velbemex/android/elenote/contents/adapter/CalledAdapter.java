/*
 * Adapts a list of ListData items for a list view and lets a Filter narrow what it shows. getView
 * binds each row from the called_list_item layout. It paints the check image from the item's check
 * value, then lets the item fill the rest of the row. notifyDataSetChanged swaps the list the
 * adapter reads: when a filter is set, it takes the filter's latest result. From then on getItem,
 * getCount and getItems follow that result instead of the constructor's list.
 */
package jp.co.velbemex.android.elenote.contents.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.container.ListData;

/**
 * リストに表示するTodoデータのアダプタ。 リストウィジェットと各種データの仲介を行う。
 */
public class CalledAdapter extends ArrayAdapter<ListData> implements Filterable {
    private final LayoutInflater inflater;
    /**
     * Starts as the constructor's list. notifyDataSetChanged replaces it whenever a filter is set.
     */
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
    public CalledAdapter(final Context context, final List<ListData> list) {
        super(context, R.layout.list_item, list);
        listData = list;
        inflater = LayoutInflater.from(context);
        // The filter keeps a reference to this adapter, so publishing a result calls back into
        // notifyDataSetChanged here. The null comparator leaves results in scan order.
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
    public CalledAdapter(final Context context, final List<ListData> list,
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

        if (vg == null) {
            // New rows come from called_list_item even though the base adapter was given
            // list_item, so getView alone decides the row layout.
            vg = (ViewGroup) inflater.inflate(R.layout.called_list_item, null);
        }

        ImageView checked = (ImageView) vg.findViewById(R.id.check);
        // Zero shows the unchecked image and any other value shows the checked one. Setting it on
        // both branches keeps a recycled row from carrying an old state.
        if (data.getCheck() == 0) {
            checked.setBackgroundResource(R.drawable.btn_check_off_disable_focused);
        } else {
            checked.setBackgroundResource(R.drawable.btn_check_on);
        }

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
        // The list is swapped before the base call because the view re-reads getCount and getView
        // when notified.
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
