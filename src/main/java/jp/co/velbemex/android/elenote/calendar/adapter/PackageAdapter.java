/*
 * Lists installed applications as one text row each, reusing convertView when given. An exact
 * package match with EleNotePackageUtil.getClassPackage() shows the default calendar group name
 * string. Packages whose name contains that name and that carry meta-data show their "refill_name"
 * entry, and all others show their PackageManager label.
 */
package jp.co.velbemex.android.elenote.calendar.adapter;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class PackageAdapter extends ArrayAdapter<ApplicationInfo> {
    /** LayoutInflater */
    private final LayoutInflater inflater;
    private final List<ApplicationInfo> dataList;
    private final PackageManager manager;

    public PackageAdapter(final Context context, final int textViewResourceId, final List<ApplicationInfo> viewList) {
        super(context, textViewResourceId, viewList);
        inflater = LayoutInflater.from(context);
        dataList = viewList;
        manager = context.getPackageManager();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = inflater.inflate(R.layout.simple_list_item_1, null);
        }

        TextView textView = (TextView) view.findViewById(R.id.text1);

        // The exact match is tested first, so that package always shows the default group name,
        // even if it has meta-data.
        if (dataList.get(position).packageName.equals(EleNotePackageUtil.getClassPackage())) {
            textView.setText(R.string.default_calendar_group_name);
        } else if (dataList.get(position).packageName.indexOf(EleNotePackageUtil.getClassPackage()) != -1
                && dataList.get(position).metaData != null) {
            // Bundle.getString gives null when the "refill_name" key is absent.
            textView.setText(dataList.get(position).metaData.getString("refill_name"));
        } else {
            // This is the fallback for any other package, and for related packages with no
            // meta-data.
            textView.setText(dataList.get(position).loadLabel(manager).toString());
        }

        return view;
    }
}
