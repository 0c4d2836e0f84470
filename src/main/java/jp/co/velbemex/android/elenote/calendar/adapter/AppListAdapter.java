/*
 * Shows each ResolveInfo in the list as one row with the app's icon and a black label. Both are
 * loaded on each bind through the PackageManager taken from the constructor's context. A row view
 * supplied through convertView is reused, so getView sets every field on each call.
 */
package jp.co.velbemex.android.elenote.calendar.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.velbemex.android.elenote.R;

/**
 * アプリのアイコンとラベルを一覧表示する
 */
public class AppListAdapter extends ArrayAdapter<ResolveInfo> {

    /** アプリ情報 */
    private final List<ResolveInfo> list;

    /** PackageManager */
    private final PackageManager pm;

    /** LayoutInflater */
    private final LayoutInflater inflater;

    //---------------------------------------------------------------------
    // コンストラクタ

    /**
     * @param context コンテキスト
     * @param textViewResourceId ビューリソースID
     * @param objects アプリ情報
     */
    public AppListAdapter(final Context context,
            final int textViewResourceId,
            final List<ResolveInfo> objects) {
        super(context, textViewResourceId, objects);
        // This is the same list object the base class holds, so positions passed to getView line
        // up with the adapter's count.
        this.list = objects;
        inflater = LayoutInflater.from(context);
        this.pm = context.getPackageManager();
    }

    //---------------------------------------------------------------------
    // パブリックメソッド

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // The row is inflated without a parent, so the XML root's layout params are not
            // resolved against the list.
            view = inflater.inflate(R.layout.app_list_item, null);
        }

        ImageView iconImage = (ImageView) view.findViewById(R.id.app_image);
        TextView labelText = (TextView) view.findViewById(R.id.app_label);

        // The colour is set to black on every bind rather than left to the layout or theme.
        labelText.setTextColor(Color.BLACK);

        ResolveInfo resolveInfo = list.get(position);
        // The icon and label are loaded anew from the PackageManager on every bind; nothing is
        // cached between rows.
        iconImage.setImageDrawable(resolveInfo.loadIcon(pm));
        labelText.setText(resolveInfo.loadLabel(pm));

        return view;
    }

}
