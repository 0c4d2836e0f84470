/*
 * Image view for calendar stamps that sizes itself as a square from the host activity's measure
 * spec. When a bitmap is set, it applies the stamp size and transparency from the view settings.
 * setImageBitmap stores the size level that onMeasure uses to grow the square, and it requires the
 * context to be an AbstCalendarActivity.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.co.velbemex.android.elenote.calendarview.custom.AbstCalendarActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.WeeklyCalendarActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;

/**
 * スタンプ用のImageView<br>
 */
public class StampImageView extends ImageView {
	
	/** スタンプのサイズ */
	private int mStampSize = 0;

	public StampImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_END);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		float valueWidth = 0;
		float valueHeight = 0;
		float tmp = 0;
		// Monthly hosts use half the width spec minus 1, grown by a ninth per size level. A 100 px
		// spec at size 4 gives 49 + 49 / 9 × 4 ≈ 70 px.
		if (getContext() instanceof MonthlyCalendarActivity) {
			tmp = ((float)View.MeasureSpec.getSize(widthMeasureSpec)/2.0f);
			valueHeight = valueWidth = tmp-1;
			valueWidth += valueWidth/9.0f*mStampSize;
			valueHeight += valueHeight/9.0f*mStampSize;
		} else if (getContext() instanceof WeeklyCalendarActivity ) {
			tmp = ((float)View.MeasureSpec.getSize(heightMeasureSpec)/2.0f);
			valueHeight = valueWidth = tmp-1;
			valueWidth += valueWidth/9.0f*mStampSize;
			valueHeight += valueHeight/9.0f*mStampSize;
		} else {
			// Other hosts start at 45% of 98% of the height and grow toward the full 98% by a
			// ninth of the gap per size level.
			tmp = (float) View.MeasureSpec.getSize(heightMeasureSpec)*0.98f;
			valueHeight = valueWidth = tmp*0.45f;
			valueHeight = valueWidth += (((tmp - valueWidth)/9.0f)*mStampSize);
		}
		setMeasuredDimension((int)valueWidth, (int)valueHeight);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mStampSize = 4;
		AbstCalendarActivity parentCalendarActivity = ((AbstCalendarActivity) getContext());
		
        ViewSettingData viewSettingData = ViewSettingData.
                getInstanceFromViewId(parentCalendarActivity,
                		parentCalendarActivity.getViewId(),
                        parentCalendarActivity.getViewType());	
		
		// Stamp alpha is a percentage mapped to 0–255 and then inverted. A setting of 40 gives
		// 102, so the image alpha is 153.
		int alpha = (int) (viewSettingData.getStampAlpha()*2.55f);//スタンプ透過率の算出
		mStampSize = viewSettingData.getStampSize();
		this.setAlpha(255 - alpha);
		super.setImageBitmap(bm);
	}

	
	
}
