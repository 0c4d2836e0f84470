/*
 * Lets the user pick a preset event time, either all day or a specific start time, through two
 * radio buttons. The real state lives in a SetPresetTimeDialog, which supplies the initial all-day
 * flag, the start time and its formatter. Selecting a radio button sets that dialog's all-day flag
 * at once. Tapping the time option opens it to edit the time, and its dismiss callback rewrites
 * the label with the new time. OK asks it to apply the preset and closes; cancel only closes.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.text.SimpleDateFormat;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * プリセット 時刻・終日設定ダイアログ
 */
public class SetPresetTimeAllDayDialog extends Dialog {

    private static final String TAG = SetPresetTimeAllDayDialog.class.getSimpleName();

    /**
     * Kept because the listeners and showPresetTimeAllDayDialog use it after the constructor
     * returns.
     */
    private Context context;

    private int choicedItem;

    /**
     * Formatter taken from setPresetTimeDialog and used for every time label.
     */
    private SimpleDateFormat timeFormat;

    private SetPresetTimeDialog setPresetTimeDialog;

    public SetPresetTimeAllDayDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
        this.context = context;
    }

    public void showPresetTimeAllDayDialog() {
        LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.set_preset_time_allday_dialog, null);
        RadioGroup radioGroup = (RadioGroup) root.findViewById(R.id.radio_group);
        final RadioButton radioButton1 = (RadioButton) root.findViewById(R.id.radio_button_all_day);
        final RadioButton radioButton2 = (RadioButton) root.findViewById(R.id.radio_button_time_set);
        Button okButton             = (Button) root.findViewById(R.id.okButton);
        Button cancelButton         = (Button) root.findViewById(R.id.cancelButton);

        // A new inner dialog is created on every call. Its callback reads the timeFormat field,
        // which is assigned just below, before that dialog can be shown.
        setPresetTimeDialog = new SetPresetTimeDialog(context, new SetPresetTimeDialog.OnDismissCallBack() {

            @Override
            public void onDismiss() {
                LogWriter.d(TAG, "SetPresetTimeAllDayDialog#showPresetTimeAllDayDialog -> onDismiss startTime="
                        + timeFormat.format(setPresetTimeDialog.getStartTime().getTime()));
                radioButton2.setText(context.getString(R.string.preset_time_item_time_set) + "        " + timeFormat.format(setPresetTimeDialog.getStartTime().getTime()));
            }
        });
        timeFormat = setPresetTimeDialog.getTimeFormatter();

        // 選択項目の設定
        choicedItem = setPresetTimeDialog.isAllDay() ? 1001:1002;

        // 終日ラジオボタン -----------------------------------------------------------------------------------------------------
        radioButton1.setId(1001);
        radioButton1.setText(context.getString(R.string.preset_time_item_all_day));

        // 時刻設定ラジオボタン -----------------------------------------------------------------------------------------------------
        radioButton2.setId(1002);
        // The button ids are replaced with 1001 and 1002 before radioGroup.check runs, so
        // choicedItem and the switch cases below refer to the same buttons.
        radioButton2.setText(context.getString(R.string.preset_time_item_time_set) + "        " + timeFormat.format(setPresetTimeDialog.getStartTime().getTime()));
        // Runs on every click, even when the button is already checked, so the time can be edited
        // again.
        radioButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setPresetTimeDialog.showPresetTimeDialog();
            }
        });

        // ラジオボタン -------------------------------------------------------------------------------------------------------
        radioGroup.check(choicedItem);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                LogWriter.d(TAG, "SetPresetTimeAllDay#showPresetTimeAllDayDialog -> onCheckedChangeListener checkedId=" + checkedId);
                // Updates the inner dialog's flag as soon as the selection changes. Any other id
                // is ignored.
                switch (checkedId) {
                    case 1001:
                        setPresetTimeDialog.setAllDay(true);
                        break;
                    case 1002:
                        setPresetTimeDialog.setAllDay(false);
                        break;
                }
            }
        });

        // 決定ボタン -----------------------------------------------------------------------------------------------------
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Confirmation is done by setPresetTimeDialog.setPresetTime(). This dialog stores
                // nothing of its own.
                setPresetTimeDialog.setPresetTime();
                dismiss();
            }
        });

        // キャンセルボタン -----------------------------------------------------------------------------------------------------
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Closes without calling setPresetTime(). The all-day flag set by the radio
                // listener has already been passed to the inner dialog.
                dismiss();
            }
        });

        // コンテンツ設定
        setTitle(R.string.preset_time_title);
        // The content is set before show() because the layout is inflated again on each call.
        setContentView(root);
        show();
    }
}
