/*
 * Shows a dialog with a single-choice list of color rows, preselects the row matching a given
 * color, and reports the chosen color to a listener when OK is pressed. The rows are painted with
 * colors from R.array.date_frame_colors. The reported value is read from
 * R.array.custom_background_colors at the checked position, so both arrays are matched by index.
 * Cancel only closes the dialog.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Arrays;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class BackgroundColorPicker extends AlertDialog {

	BackgroundColorSetListener mBackgroundColorSetListener;

	public interface BackgroundColorSetListener {
		void onBackgroundColorChanged(int color);
	}

	public BackgroundColorPicker(Context context, final BackgroundColorSetListener listener, int defaultColor) {
		super(context);
		mBackgroundColorSetListener = listener;

		final TypedArray colorArray = context.getResources().obtainTypedArray(R.array.custom_background_colors);

		// 表示
		final LayoutInflater inflater = LayoutInflater.from(context);
		final LinearLayout colorLayout = (LinearLayout) inflater.inflate(R.layout.color_picker, null);
		final ListView colorList = (ListView)colorLayout.findViewById(R.id.colorList);


		// カラーリストを表示
		setView(colorLayout);
		// Empty strings serve as row texts, so each row shows only the radio button on its colored
		// background.
		String[] dummy = new String[colorArray.length()];
		Arrays.fill(dummy, "");
		int[] colors = context.getResources().getIntArray(R.array.date_frame_colors);

		final ColorAdapter adapter = new ColorAdapter(context, colors, dummy);
		colorList.setAdapter(adapter);
		colorList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		colorList.setBackgroundColor(Color.WHITE);
		// Starts at row 0. A defaultColor of 0, or one that matches no entry, leaves the first row
		// checked. Otherwise the loop stops at the first index whose color equals defaultColor.
		int index = 0;
		if (defaultColor != 0) {
			for (int i = 0; i < colorArray.length(); i++) {
				int color = colorArray.getColor(i, Color.WHITE);
				LogWriter.d("BackgroundColorPicker", "defaultColor="+ defaultColor + " color=" + color);
				if (defaultColor == color) {
					index = i;
					break;
				}
			}
		}
		colorList.setItemChecked(index, true);

		// ボタン表示
		setTitle(R.string.SettingColor);
		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getText(R.string.OK), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A row is always checked beforehand by setItemChecked, so this position comes
				// from the user's last choice or the preselected row.
				int position = colorList.getCheckedItemPosition();
				// An entry that cannot be read as a color is reported as white.
				mBackgroundColorSetListener.onBackgroundColorChanged(colorArray.getColor(position, Color.WHITE));
				dismiss();
			}
		});
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.EnglishCancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});
	}

	/**
	 * 	色を背景色と指定したリストアダプタ
	 */
	public class ColorAdapter extends ArrayAdapter<String>{
		/** 色の配列 */
		private int[] colors;

		public ColorAdapter(Context context, int[] colors, String[] color) {
			super(context, android.R.layout.simple_list_item_single_choice, color);
			this.colors = colors;
		}

		/**
		 * The row count comes from the color array, not from the string array handed to the
		 * superclass.
		 */
		@Override
		public int getCount() {
			return colors.length;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Set on every call because recycled convertViews would otherwise keep the color of
			// the row they showed before.
			view.setBackgroundColor(colors[position]);
			return view;
		}
	}
}
