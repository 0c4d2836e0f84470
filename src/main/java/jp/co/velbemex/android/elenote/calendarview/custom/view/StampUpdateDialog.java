/*
 * Shows a dialog for one date whose list comes from the stampEditArray string array. Tapping the
 * first entry opens SealGalleryActivity for that date with request code 1. Tapping any other entry
 * deletes the seal stored for that date and broadcasts a refresh. Either way the dialog then
 * closes.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.SealGalleryActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.database.StampSettingDAO;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;

public class StampUpdateDialog extends AlertDialog {

    public StampUpdateDialog(final Context context, final long viewSettingDbId, final long selectDate) {
        super(context);
        setTitle(R.string.title_dialog_stamp_update);
        ListView list = new ListView(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item_1,
                context.getResources().getStringArray(R.array.stampEditArray));
        list.setAdapter(adapter);
        list.setBackgroundColor(Color.WHITE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only position 0 opens the gallery, so any extra entries added to the array would
                // all fall into the delete branch.
                if(i == 0) {
                    Intent intent = new Intent(context, SealGalleryActivity.class);
                    intent.putExtra("selectDate", selectDate);
                    // The context must be an Activity, because the next line casts it to start the
                    // gallery for a result; any other Context throws ClassCastException.
                    intent.putExtra("view_setting_dbid", viewSettingDbId);
                    ((Activity)context).startActivityForResult(intent, 1);
                } else {
                    StampSettingDAO dao = new StampSettingDAO(context);
                    // The seal is keyed by the same millis value that was passed in as selectDate.
                    dao.deleteSeal(selectDate);
                    Intent intent = new Intent();
                    // Uses the package-specific calendar-changed action, with refresh set to true,
                    // to announce that the seal was removed.
                    intent.setAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(context));
                    intent.putExtra("refresh", true);
                    context.sendBroadcast(intent);
                }
                // Runs after both branches, so the dialog never stays open after a choice.
                dismiss();
            }
        });
        // The list is the dialog's only content; no buttons are added.
        this.setView(list);
    }
}
