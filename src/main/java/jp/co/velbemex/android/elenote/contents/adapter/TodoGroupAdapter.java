/*
 * Shows to-do groups in a list or a spinner and saves groups added through it. getView and
 * getDropDownView bind a row the same way and differ only in layout. A group that is not visible
 * gets the add icon. A visible group gets one of two icons depending on whether it has a sync id,
 * and every row shows the group name. add appends the group to the adapter, inserts it through the
 * DAO, and writes the returned id back onto the group.
 */
package jp.co.velbemex.android.elenote.contents.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
import jp.co.velbemex.android.elenote.contents.database.TodoGroupDAO;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class TodoGroupAdapter extends ArrayAdapter<TodoGroup> {

    private final List<TodoGroup> groupList;
    private final LayoutInflater inflater;
    private final TodoGroupDAO dao;
    private final Context context;

    /**
     * textViewResourceId is used only by the base adapter, because both view methods inflate their
     * own layouts.
     */
    public TodoGroupAdapter(Context context, int textViewResourceId,
            List<TodoGroup> objectList, TodoGroupDAO dao) {
        super(context, textViewResourceId, objectList);
        this.inflater = LayoutInflater.from(context);
        this.groupList = objectList;
        this.context = context;
        this.dao = dao;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TodoGroup group = groupList.get(position);

        View view = convertView;
        // A category_item row is inflated only when no recycled row is offered.
        if (view == null) {
            view = inflater.inflate(R.layout.category_item, null);
        }
        ImageView groupIconField = (ImageView) view
                .findViewById(R.id.categoryImage);

        // Every branch sets an icon, so a recycled row never keeps the previous group's icon.
        if (!group.isVisible()) {

            groupIconField.setImageResource(R.drawable.ic_input_add);

        } else {

            // カテゴリがリモートのカテゴリだったら反転アイコンを設定。
            if (TextUtils.isEmpty(group.getSyncId())) {
                groupIconField.setImageResource(R.drawable.expanse_icon_todo);
            } else {
                groupIconField
                        .setImageResource(R.drawable.expanse_icon_todo_blank);
            }

        }

        TextView groupNameField = (TextView) view
                .findViewById(R.id.categoryName);
        groupNameField.setText(group.getGroupName());

        return view;
    }

    @Override
    public View getDropDownView(final int position, final View convertView,
            final ViewGroup parent) {
        TodoGroup group = groupList.get(position);

        View view = convertView;
        // The drop-down list recycles its own rows, and those use the category_item_dropdown
        // layout.
        if (view == null) {
            view = inflater.inflate(R.layout.category_item_dropdown,
                    null);
        }
        ImageView groupIconField = (ImageView) view
                .findViewById(R.id.categoryImage);

        if (!group.isVisible()) {

            groupIconField.setImageResource(R.drawable.ic_input_add);

        } else {

            // カテゴリがリモートのカテゴリだったら反転アイコンを設定。
            if (TextUtils.isEmpty(group.getSyncId())) {
                groupIconField.setImageResource(R.drawable.expanse_icon_todo);
            } else {
                groupIconField
                        .setImageResource(R.drawable.expanse_icon_todo_blank);
            }

        }

        TextView groupNameField = (TextView) view
                .findViewById(R.id.categoryName);
        groupNameField.setText(group.getGroupName());

        return view;
    }

    @Override
    public final void add(final TodoGroup group) {
        // The group joins the adapter before the insert, so it can be drawn before it has been
        // given an id.
        super.add(group);
        LogWriter.d("todo", "add group");

        // The DAO returns the new id as a long, and the group stores it narrowed to an int.
        long id = dao.insert(group);

        group.setGroupId((int) id);
    }
}
