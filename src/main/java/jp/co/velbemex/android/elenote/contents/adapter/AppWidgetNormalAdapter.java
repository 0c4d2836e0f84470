/*
 * Feeds a list of AppWidgetListData items to a list view, one row per item. getView reuses or
 * inflates a list_item row and lets the item fill that row through setView. It then paints the
 * init_check button on or off from the item's check flag and gives the item the adapter's whole
 * backing list. getItem, getCount and getItems all read the list passed to the constructor, so
 * each draw reflects that list as it stands at that moment.
 */
package jp.co.velbemex.android.elenote.contents.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.container.AppWidgetListData;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class AppWidgetNormalAdapter extends ArrayAdapter<AppWidgetListData>
        implements View.OnClickListener {
    private static final String TAG = AppWidgetNormalAdapter.class
            .getSimpleName();

    private final String SETTEING_APP_WIDGETLIST = "AppWidgetList";

    private final List<AppWidgetListData> mListData;
    private final ArrayList<Object> mSelectedItems = new ArrayList<Object>();

    private final LayoutInflater mInflater;
    private final Context mContext;

    public AppWidgetNormalAdapter(Context context, List<AppWidgetListData> data) {
        super(context, R.layout.list_item, data);
        mContext = context;
        mListData = data;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(final int position, final View convertView,
            final ViewGroup parent) {
        // The list view supplies a position from 0 to getCount() - 1, and List.get throws for
        // anything outside that range.
        final AppWidgetListData data = mListData.get(position);
        ViewGroup vg = (ViewGroup) convertView;

        // A recycled row still holds the previous item's views. Only when none is offered is a
        // fresh list_item inflated, with no parent attached.
        if (vg == null) {
            vg = (ViewGroup) mInflater.inflate(R.layout.list_item, null);
        }

        LogWriter.d(TAG, "getView:" + position);

        data.setView(mInflater, vg);

        ImageButton checked = (ImageButton) vg.findViewById(R.id.init_check);
        // Both branches set a background, so a recycled button never keeps the previous row's
        // check image.
        if (data.getCheck() != true) {
            checked.setBackgroundResource(R.drawable.btn_check_off_disable_focused);
        } else {
            checked.setBackgroundResource(R.drawable.btn_check_on);
        }
        LogWriter.d(TAG, "Tono2 CheckBoxStatus:" + data.getCheck() + " index="
                + position);

        // Every bound item receives a reference to the full backing list, and this happens again
        // on each draw.
        data.setWidgetItems(getItems());
        return vg;
    }

    /**
     * 中身のリストを返すメソッド。
     * 
     * @return 中身のリスト。
     */
    public final List<AppWidgetListData> getItems() {
        return mListData;
    }

    /**
     * 要素を取得するメソッド。
     * 
     * @params pos 取得する要素のリスト内での位置(0～)。
     * @return 要素のインスタンス。
     */
    @Override
    public final AppWidgetListData getItem(final int pos) {
        return mListData.get(pos);
    }

    /**
     * リストの要素数を返すメソッド。
     * 
     * @return 要素数。
     */
    @Override
    public final int getCount() {
        return mListData.size();
    }

    @Override
    public void onClick(View v) {
        LogWriter.d(TAG, "check test");
    }
}
