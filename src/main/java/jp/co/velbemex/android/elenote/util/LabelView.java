/*
 * Draws one line of text with a single Paint and sizes itself to the measured text plus padding.
 * The setters for text, size and typeface change the text's width or line height, so they call
 * requestLayout before invalidate to make onMeasure run again; the colour setter only redraws.
 * onMeasure and onDraw read the same paint, so the ascent that sets the height also places the
 * baseline.
 */
package jp.co.velbemex.android.elenote.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * 1行のテキストを描画する軽量ラベル.
 * The text is drawn on one line from the left padding and clipped to the view's bounds.
 * setTextSize takes pixels.
 */
public class LabelView extends View {

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mText = "";

	public LabelView(Context context) {
		super(context);
		initLabelView();
	}

	public LabelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLabelView();
	}

	private void initLabelView() {
		mTextPaint.setTextSize(16);
		mTextPaint.setColor(0xFF000000);
	}

	public void setText(String text) {
		// Null is stored as an empty string, so measureText and drawText never receive null.
		mText = (text == null) ? "" : text;
		requestLayout();
		invalidate();
	}

	public void setTextSize(int size) {
		mTextPaint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidate();
	}

	public void setTypeFace(Typeface typeface) {
		mTextPaint.setTypeface(typeface);
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) mTextPaint.measureText(mText) + getPaddingLeft() + getPaddingRight();
		// ascent() is negative, hence the minus: an ascent of -15 and a descent of 4 give a line
		// height of 19 before padding.
		int height = (int) (-mTextPaint.ascent() + mTextPaint.descent()) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		// Subtracting the negative ascent from the top padding puts the tops of the tallest glyphs
		// on the padding edge.
		canvas.drawText(mText, getPaddingLeft(), getPaddingTop() - mTextPaint.ascent(), mTextPaint);
		canvas.restore();
	}
}
