/*
 * Activity that lets the user build an ARGB color and return it to the caller, either with four
 * seek bars or by tapping one of seven preset swatches. onCreate builds the swatch palette from
 * resource colors, which the optional "defaultColors" extra can replace. It then unpacks the
 * incoming "argb" extra into the four number labels and seek bars, and only after that attaches
 * the listeners. Moving a bar copies its value into the matching label and repaints the preview
 * through setColor, while a swatch tap pushes its preset into the bars and labels. On OK the
 * result is built from the labels, not the bars.
 */
package jp.co.velbemex.android.elenote.calendar.util;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.velbemex.android.elenote.R;

public class ViewSettingColorPicker extends Activity {
	/** オリジナルカラー */
	private int[] mColors;
	/** SeekBarのリスナー */
	private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Maps the moved bar to the label that mirrors its value; these four bars are the only
			// ones given this listener in onCreate.
			int id = 0;
			if (seekBar.getId() == R.id.SeekR) {
				id = R.id.TextR;
			} else if (seekBar.getId() == R.id.SeekG) {
				id = R.id.TextG;
			} else if (seekBar.getId() == R.id.SeekB) {
				id = R.id.TextB;
			} else if (seekBar.getId() == R.id.SeekA) {
				id = R.id.TextA;
			}
			final TextView value = (TextView) findViewById(id);
			value.setText(Integer.toString(progress));
			// Repaints the preview from all four bar positions, so the preview follows the drag as
			// it happens.
			setColor();
		}
	};
	/** クリックリスナー */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.Ok) {
				final Intent intent = new Intent();
				// The result is parsed from the labels, which onCreate, onProgressChanged and the
				// swatch handler keep equal to the bar positions, so each holds a decimal integer.
				int a = Integer.parseInt((String) ((TextView) findViewById(R.id.TextA)).getText());
				int r = Integer.parseInt((String) ((TextView) findViewById(R.id.TextR)).getText());
				int g = Integer.parseInt((String) ((TextView) findViewById(R.id.TextG)).getText());
				int b = Integer.parseInt((String) ((TextView) findViewById(R.id.TextB)).getText());
				intent.putExtra("a", ((TextView) findViewById(R.id.TextA)).getText());
				intent.putExtra("r", ((TextView) findViewById(R.id.TextR)).getText());
				intent.putExtra("g", ((TextView) findViewById(R.id.TextG)).getText());
				intent.putExtra("b", ((TextView) findViewById(R.id.TextB)).getText());
				// Color.argb packs the four channels into one int; for example a=255, r=41, g=52,
				// b=156 gives 0xFF29349C. The caller receives this packed value plus the four
				// label texts.
				intent.putExtra("argb", Color.argb(a, r, g, b));
				setResult(RESULT_OK, intent);
				finish();
			} else if (view.getId() == R.id.Cancel) {
				// Cancel finishes without calling setResult, so the caller gets the Activity's
				// default canceled result and no extras.
				finish();
			} else if (view.getId() == R.id.Color01 || view.getId() == R.id.Color02 || view.getId() == R.id.Color03
				|| view.getId() == R.id.Color04 || view.getId() == R.id.Color05 || view.getId() == R.id.Color06
				|| view.getId() == R.id.Color07) {
				((TextView) findViewById(R.id.TextR)).setText(String.valueOf(colors(view.getId(), "r")));
				((SeekBar) findViewById(R.id.SeekR)).setProgress(colors(view.getId(), "r"));
				((TextView) findViewById(R.id.TextG)).setText(String.valueOf(colors(view.getId(), "g")));
				((SeekBar) findViewById(R.id.SeekG)).setProgress(colors(view.getId(), "g"));
				((TextView) findViewById(R.id.TextB)).setText(String.valueOf(colors(view.getId(), "b")));
				((SeekBar) findViewById(R.id.SeekB)).setProgress(colors(view.getId(), "b"));
				((TextView) findViewById(R.id.TextA)).setText("255");
				((SeekBar) findViewById(R.id.SeekA)).setProgress(255);
				// A swatch preset always forces alpha to 255, fully opaque, and the preview is
				// repainted here once all four bars have been set.
				setColor();
			}
		}
	};
	/**
	 * カラーの取得
	 * @param id カラーのID
	 * @param color レッド、グリーン、ブルー
	 * @return レッド、グリーン、ブルーのどれか
	 */
	private int colors(int id, String color) {
		// Maps a swatch view id to its index in mColors (Color01 is 0, Color07 is 6) and extracts
		// one channel; an unrecognised id falls back to index 0 and an unrecognised channel name
		// returns 0.
		int num = 0;
		int cid = 0;
		if (id == R.id.Color01) {
			cid = 0;
		} else if (id == R.id.Color02) {
			cid = 1;
		} else if (id == R.id.Color03) {
			cid = 2;
		} else if (id == R.id.Color04) {
			cid = 3;
		} else if (id == R.id.Color05) {
			cid = 4;
		} else if (id == R.id.Color06) {
			cid = 5;
		} else if (id == R.id.Color07) {
			cid = 6;
		}
		if (color == "r") {
			// Color.red, green and blue each take one byte of the packed int; for example
			// 0xFF29349C gives r=41, g=52, b=156.
			num = Color.red(this.mColors[cid]);
		} else if (color == "g") {
			num = Color.green(this.mColors[cid]);
		} else if (color == "b") {
			num = Color.blue(this.mColors[cid]);
		}
		return num;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewsetting_colorpicker);
		final Intent intent = getIntent();
		final Resources normalRes = getResources();

		// Local用 カラー
		final int[] colors = normalRes.getIntArray(R.array.local_event_colors);

		// Each string is parsed with Color.parseColor and replaces the resource color at the same
		// position; the swatches below read positions 0 to 6, so the palette needs at least seven
		// entries.
		final String[] defaultColor = intent.getStringArrayExtra("defaultColors");
		if (defaultColor != null) {
			for (int i = 0; i < defaultColor.length; i++) {
				colors[i] = Color.parseColor(defaultColor[i]);
			}
		}

		((ImageView) findViewById(R.id.Color01)).setImageDrawable(new ColorDrawable(colors[0]));
		((ImageView) findViewById(R.id.Color02)).setImageDrawable(new ColorDrawable(colors[1]));
		((ImageView) findViewById(R.id.Color03)).setImageDrawable(new ColorDrawable(colors[2]));
		((ImageView) findViewById(R.id.Color04)).setImageDrawable(new ColorDrawable(colors[3]));
		((ImageView) findViewById(R.id.Color05)).setImageDrawable(new ColorDrawable(colors[4]));
		((ImageView) findViewById(R.id.Color06)).setImageDrawable(new ColorDrawable(colors[5]));
		((ImageView) findViewById(R.id.Color07)).setImageDrawable(new ColorDrawable(colors[6]));
		// mColors is set only here, after the overrides, so colors() returns exactly the values
		// the swatches display.
		this.mColors = colors;
		// 選択色の取得
		int argb = intent.getIntExtra("argb", -1);
		// An int with alpha of 128 or more is negative, so it takes this branch. The default -1,
		// used when no "argb" extra is present, becomes 0 below and yields 255 for every channel:
		// opaque white.
		if (argb < 0) {
			// For a negative int, argb * -1 - 1 equals ~argb, a non-negative value whose bytes are
			// each 255 minus the original byte; the divisions below split it and subtracting from
			// 255 restores the channels.
			argb = argb * -1 - 1;
			// 負の値となるのでunsigned-intに変換
			int a = 255 - (int) (argb / Math.pow(256, 3));
			int r = 255 - (int) (argb / Math.pow(256, 2) % Math.pow(256, 1));
			int g = 255 - (int) (argb / Math.pow(256, 1) % Math.pow(256, 1));
			// Example: 0xFF29349C arrives as -14076772 and becomes 14076771 (0x00D6CB63), giving
			// a=255-0=255, r=255-214=41, g=255-203=52 and b=255-99=156.
			int b = 255 - (int) (argb % Math.pow(256, 1));
			((TextView) findViewById(R.id.TextR)).setText(String.valueOf(r));
			((TextView) findViewById(R.id.TextG)).setText(String.valueOf(g));
			((TextView) findViewById(R.id.TextB)).setText(String.valueOf(b));
			((TextView) findViewById(R.id.TextA)).setText(String.valueOf(a));
			((SeekBar) findViewById(R.id.SeekR)).setProgress(r);
			((SeekBar) findViewById(R.id.SeekG)).setProgress(g);
			((SeekBar) findViewById(R.id.SeekB)).setProgress(b);
			((SeekBar) findViewById(R.id.SeekA)).setProgress(a);
		} else {
			// Non-negative values have alpha 0 to 127 and are split directly by byte position; for
			// example 0x7F102030 gives a=127, r=16, g=32, b=48.
			int a = (int) (argb / Math.pow(256, 3));
			int r = (int) (argb / Math.pow(256, 2) % Math.pow(256, 1));
			int g = (int) (argb / Math.pow(256, 1) % Math.pow(256, 1));
			int b = (int) (argb % Math.pow(256, 1));
			((TextView) findViewById(R.id.TextR)).setText(String.valueOf(r));
			((TextView) findViewById(R.id.TextG)).setText(String.valueOf(g));
			((TextView) findViewById(R.id.TextB)).setText(String.valueOf(b));
			((TextView) findViewById(R.id.TextA)).setText(String.valueOf(a));
			((SeekBar) findViewById(R.id.SeekR)).setProgress(r);
			((SeekBar) findViewById(R.id.SeekG)).setProgress(g);
			((SeekBar) findViewById(R.id.SeekB)).setProgress(b);
			((SeekBar) findViewById(R.id.SeekA)).setProgress(a);
		}
		// Listeners are attached only after the bars have been positioned, so the setProgress
		// calls above do not reach onProgressChanged; that is why the labels are filled in by hand
		// there.
		SeekBar seekr = (SeekBar) findViewById(R.id.SeekR);
		seekr.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
		SeekBar seekg = (SeekBar) findViewById(R.id.SeekG);
		seekg.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
		SeekBar seekb = (SeekBar) findViewById(R.id.SeekB);
		seekb.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
		SeekBar seeka = (SeekBar) findViewById(R.id.SeekA);
		seeka.setOnSeekBarChangeListener(this.onSeekBarChangeListener);
		ImageView color01 = (ImageView) findViewById(R.id.Color01);
		color01.setOnClickListener(this.onClickListener);
		ImageView color02 = (ImageView) findViewById(R.id.Color02);
		color02.setOnClickListener(this.onClickListener);
		ImageView color03 = (ImageView) findViewById(R.id.Color03);
		color03.setOnClickListener(this.onClickListener);
		ImageView color04 = (ImageView) findViewById(R.id.Color04);
		color04.setOnClickListener(this.onClickListener);
		ImageView color05 = (ImageView) findViewById(R.id.Color05);
		color05.setOnClickListener(this.onClickListener);
		ImageView color06 = (ImageView) findViewById(R.id.Color06);
		color06.setOnClickListener(this.onClickListener);
		ImageView color07 = (ImageView) findViewById(R.id.Color07);
		color07.setOnClickListener(this.onClickListener);
		Button ok = (Button) findViewById(R.id.Ok);
		ok.setOnClickListener(this.onClickListener);
		Button cancel = (Button) findViewById(R.id.Cancel);
		cancel.setOnClickListener(this.onClickListener);
		// Paints the initial preview, since no listener has fired yet.
		setColor();
	}

	/**
	 * ARGBを作成してプレビューに表示する
	 */
	private void setColor() {
		// Reads the bar positions rather than the labels; Color08 is the preview and receives the
		// composed color as its background.
		final SeekBar r = (SeekBar) findViewById(R.id.SeekR);
		final SeekBar b = (SeekBar) findViewById(R.id.SeekB);
		final SeekBar g = (SeekBar) findViewById(R.id.SeekG);
		final SeekBar a = (SeekBar) findViewById(R.id.SeekA);
		final ImageView color = (ImageView) findViewById(R.id.Color08);
		color.setBackgroundColor(Color.argb(a.getProgress(), r.getProgress(), g.getProgress(), b.getProgress()));
	}
}
