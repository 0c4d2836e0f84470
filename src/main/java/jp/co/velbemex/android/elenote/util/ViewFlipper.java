package jp.co.velbemex.android.elenote.util;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The flipper of the calendar screens, used from layouts.
 */
public class ViewFlipper extends android.widget.ViewFlipper {

	public ViewFlipper(Context context) {
		super(context);
	}

	public ViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (IllegalArgumentException e) {
			// A child may already have been detached when the flipper stops.
			stopFlipping();
		}
	}
}
