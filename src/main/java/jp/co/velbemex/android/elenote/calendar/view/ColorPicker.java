/*
 * AlertDialog that shows a single-choice list of palette colors, with each row painted in its
 * color, and records the chosen value in currentColor. init loads the palette from resources and
 * can prepend an "off" row with value -1, which shifts list positions by plusIndex relative to the
 * colors array. The constructors differ in palette, in whether the off row exists, and in what OK
 * does. The Button variants paint the given Button with the choice; the context-only variant has
 * only Cancel until setOnClickListener adds an OK. Row taps update currentColor at once, and
 * getCurrentColor reads it back.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.velbemex.android.elenoteutils.R;

/**
 * カラーボタンから呼び出されるダイアログクラス
 */
public class ColorPicker extends AlertDialog {
    private static final String TAG = ColorPicker.class.getSimpleName();
    /**
     * Starting value of currentColor; only the (Context, Button) constructor keeps it until a row
     * is tapped or OK is pressed, while the others overwrite it with -1.
     */
    private static final int DEFAULT_COLOR = 0xFF29349C;

    private ListView colorList;
    private ViewGroup colorLayout;
    private int[] colors;

    private enum COLOR_PICKER_TYPE {
    	LOCAL_GROUP_COLOR, // ローカル登録時のグループ色
    	DIRECT_COLOR,
    	EVENT_COLOR
    };

    /**
     * Values aligned with list positions, including the -1 off row at index 0 when present; the
     * row click listener and ColorAdapter read from this.
     */
    private Integer[] colorIntegers;

    // リストする枠の色名
    private String[] dummyStrs;

    /**
     * Offset from a list position to the matching colors index: 1 when the off row occupies
     * position 0, otherwise 0.
     */
    private int plusIndex = 0;

    private int currentColor = DEFAULT_COLOR;

    private final Context context;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public ColorPicker(final Context context) {
        super(context);
        this.context = context;
        // init receives true, so the list starts with the off row; plusIndex is set to 1
        // afterwards to match.
        init(context, COLOR_PICKER_TYPE.DIRECT_COLOR, true);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.EnglishCancel), new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dismiss();
            }
        });

        plusIndex = 1;
        // -1 is the value of the off row, meaning no color set.
        currentColor = -1;
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param colorButton ボタン
     */
    public ColorPicker(final Context context, final Button colorButton) {
        super(context);
        this.context = context;
        init(context, COLOR_PICKER_TYPE.LOCAL_GROUP_COLOR, false);
        setButton(BUTTON_POSITIVE, context.getText(R.string.OK), new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // This variant has no off row, so the checked position indexes colors directly.
                colorButton.setBackgroundColor(colors[colorList.getCheckedItemPosition()]);

                currentColor = colors[colorList.getCheckedItemPosition()];
                dismiss();
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(R.string.EnglishCancel), new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dismiss();
            }
        });

    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param colorButton ボタン
     * @param isIncludeColorSettingOff 枠色を設定しない項目を含める場合にTRUE
     */
    public ColorPicker(final Context context, final Button colorButton, final boolean isIncludeColorSettingOff) {
        super(context);
        this.context = context;
        // The two branches differ only in plusIndex, which must match whether init adds the off
        // row.
        if (isIncludeColorSettingOff) {
            plusIndex = 1;
            currentColor = -1;
            init(context, COLOR_PICKER_TYPE.EVENT_COLOR, isIncludeColorSettingOff);
        } else {
            plusIndex = 0;
            currentColor = -1;
            init(context, COLOR_PICKER_TYPE.EVENT_COLOR, isIncludeColorSettingOff);
        }
        setButton(BUTTON_POSITIVE, context.getText(R.string.OK), new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // 選択された色を取得する
                final int position = colorList.getCheckedItemPosition();
                // Example with the off row: position 0 gives colorIndex -1 and color -1, and
                // position 3 gives colors[2]. Without the off row plusIndex is 0, so position and
                // index are equal.
                final int colorIndex = position - plusIndex;
                final int color;
                if (colorIndex < 0) {
                    color = -1;
                } else {
                    color = colors[colorIndex];
                }
                // The button shows the row's label, which is the off text for the off row and
                // empty for colors; setBackgroundColor(-1) paints opaque white, since -1 is
                // 0xFFFFFFFF.
                colorButton.setText(dummyStrs[position]);
                colorButton.setBackgroundColor(color);

                currentColor = color;
                dismiss();
            }
        });
        setButton(BUTTON_NEGATIVE, context.getText(R.string.EnglishCancel), new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dismiss();
            }
        });
    }

    /**
     * 選択肢のカラー設定
     * @return カラー
     */
    public int getCurrentColor() {
        return currentColor;
    }

    /**
     * カラー設定.
     * @param currentColor カラー
     */
    public void setCurrentColor(final int currentColor) {
        this.currentColor = currentColor;

        // The first palette match wins. If nothing matches, i stays -1, so with the off row
        // (plusIndex 1) position 0, the off row, is checked. Example: the third palette color
        // gives i=2 and position 3 when the off row is present.
        int i = -1;
        int j = 0;
        for (final int color : colors) {
            if (color == currentColor) {
                i = j;
                break;
            }
            j++;
        }
        if (plusIndex + i >= 0) {
            colorList.setItemChecked(plusIndex + i, true);
        }
    }

    public void setOnClickListener(final DialogInterface.OnClickListener clickListener) {
        // Installs or replaces the OK button with the caller's listener; that listener can read
        // the choice through getCurrentColor, which row taps keep current.
        setButton(BUTTON_POSITIVE, context.getText(R.string.OK), clickListener);
    }

    /**
     * 初期化
     * @param context コンテキスト
     * @param colorPickerType 枠色、表示項目色等カラー設定のうちのどれかを表す
     * @param isDateFrameColor 枠色の場合にTRUE
     */
    private void init(final Context context, final COLOR_PICKER_TYPE colorPickerType, final boolean isDateFrameColor) {

		// DIRECT_COLOR and EVENT_COLOR load the same array, while LOCAL_GROUP_COLOR uses the local
		// event palette.
		switch (colorPickerType) {
		case DIRECT_COLOR:
	        colors = context.getResources().getIntArray(
	                R.array.date_frame_colors);
			break;
		case LOCAL_GROUP_COLOR:
	        colors = context.getResources().getIntArray(
            	R.array.local_event_colors);
	        break;
		case EVENT_COLOR:
	        colors = context.getResources().getIntArray(
            	R.array.date_frame_colors);
	        break;
		}

        // コントロール属性の設定
        final LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent and then handed to the dialog through setView.
        colorLayout = (LinearLayout) inflater.inflate(R.layout.color_picker, null);
        colorList = (ListView) colorLayout.findViewById(R.id.colorList);
        /** ダイアログにピッカーを登録する */
        this.setView(colorLayout);

        // Example: a palette of 8 colors yields 9 rows, with row 0 holding the off label and value
        // -1, and rows 1 to 8 holding the colors with empty labels.
        if (isDateFrameColor) {
            colorIntegers = new Integer[colors.length + 1];
            dummyStrs = new String[colors.length + 1];
            dummyStrs[0] = context.getResources().getString(R.string.color_setting_off);
            colorIntegers[0] = -1; // 表示枠色設定しない場合
            for (int i = 1; i <= colors.length; i++) {
                colorIntegers[i] = colors[i - 1];
                dummyStrs[i] = "";
            }
        } else {
            colorIntegers = new Integer[colors.length];
            dummyStrs = new String[colors.length];
            for (int i = 0; i < colors.length; i++) {
                colorIntegers[i] = colors[i];
                dummyStrs[i] = "";
            }
        }

        final ColorAdapter adapter = new ColorAdapter(context,
                android.R.layout.simple_list_item_single_choice, android.R.id.text1, dummyStrs, colorIntegers);
        colorList.setAdapter(adapter);
        colorList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        colorList.setBackgroundColor(Color.WHITE);
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent,
                    final View view,
                    final int position,
                    final long id) {
                // Runs on every tap, before any button is pressed, so currentColor already follows
                // the selection even if the dialog is then closed with Cancel.
                currentColor = colorIntegers[position];
            }
        });
        // The first row starts checked, which is the off row when one exists.
        colorList.setItemChecked(0, true);

        setTitle(R.string.SettingColor);
    }

    /**
     * 色の選択肢を背景色で描画するAdapter。
     *
     */
    public class ColorAdapter extends ArrayAdapter<String> {

        private final LayoutInflater inflater;

        private final Context context;
        /**
         * Colors aligned with the labels in dummy, one per row; a value of -1 marks the off row.
         */
        private final Integer[] objects;

        // リストする枠の色名
        private final String[] dummy;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param layoutId レイアウトID
         * @param textViewResourceId TextViewリソースID
         * @param dummy 表示文字列配列
         * @param colors カラー配列
         */

        public ColorAdapter(final Context context, final int layoutId, final int textViewResourceId,
                String[] dummy, final Integer[] colors) {
            super(context, layoutId, textViewResourceId, dummy);
            this.context = context;
            this.objects = colors;
            this.dummy = dummy;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            // super.getView inflates or reuses a simple_list_item_single_choice row; only its text
            // and background are changed here.
            View view = super.getView(position, convertView, parent);
            TextView text = (TextView) view.findViewById(android.R.id.text1);
            // Colored rows show an empty label on their own color, and only the off row carries
            // text.
            text.setText(dummy[position]);
            // 項目の色を背景色として表示する
            if (objects[position] != -1) {
                view.setBackgroundColor(objects[position]);
            } else {
                // The off row's background resource is cleared and its text forced black, so it
                // shows the label on the list's white background instead of a color.
                view.setBackgroundResource(0);
                text.setTextColor(Color.BLACK);
            }
            return view;
        }

    }
}
