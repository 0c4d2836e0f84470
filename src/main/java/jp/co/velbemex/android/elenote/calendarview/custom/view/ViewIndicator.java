/*
 * Draws one circle per page of the attached ViewPager. updateNumOfViews reads the page count from
 * the adapter, setPosition chooses the highlighted circle, and both redraw. Nothing here listens
 * to the pager, so the caller must call them when pages or the position change.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPagerのページ位置を示すドット。レイアウトからのみ使用する。
 * One dot per page, centred; the dot of the current page is opaque, the others faded.
 */
public class ViewIndicator extends View {
	private ViewPager mViewPager;
	private int mNumOfViews;
	private int mPosition;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewPager(ViewPager pager) {
		mViewPager = pager;
		updateNumOfViews();
		// Reads the count before the current item, so the first draw has both values.
		setPosition(pager.getCurrentItem());
	}

	/**
	 * ページ数をアダプタから取り直す
	 */
	public void updateNumOfViews() {
		if (mViewPager != null && mViewPager.getAdapter() != null) {
			mNumOfViews = mViewPager.getAdapter().getCount();
		} else {
			mNumOfViews = 0;
		}
		invalidate();
	}

	public void setPosition(int position) {
		mPosition = position;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With no pager or adapter the count is 0 and nothing is drawn.
		if (mNumOfViews <= 0) {
			return;
		}
		// 直径は高さの半分、間隔は直径と同じ
		float radius = getHeight() / 4.0f;
		float step = radius * 4;
		// Centres the row of circles: with height 40 the radius is 10 and the step 40; with width
		// 200 and 3 pages x is 60 and the centres are at 60, 100 and 140.
		float x = (getWidth() - step * (mNumOfViews - 1)) / 2.0f;
		float y = getHeight() / 2.0f;
		for (int i = 0; i < mNumOfViews; i++) {
			mPaint.setColor(i == mPosition ? Color.DKGRAY : Color.LTGRAY);
			canvas.drawCircle(x + step * i, y, radius, mPaint);
		}
	}
}
