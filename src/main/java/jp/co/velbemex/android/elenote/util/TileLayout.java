/*
 * A FrameLayout that paints one bitmap repeatedly across its area before drawing its children. The
 * tile comes from index 0 of the tileStyle styleable, from setBackgroundResource, or from
 * setBackgroundBitmap. Drawable sources are rendered once into an ARGB_4444 bitmap at their
 * intrinsic size.
 */
package jp.co.velbemex.android.elenote.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import jp.co.velbemex.android.elenote.R;

/**
 * 背景にタイルパターンを描画するカスタムレイアウト
 */
public class TileLayout extends FrameLayout{

	private final Context context;
	
	private Bitmap tileBmp;

	public TileLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.tileStyle, 0,0);
		int indexCount = typedArray.getIndexCount();
		for(int i = 0; i < indexCount; i++){
			int attr = typedArray.getIndex(i);
			// Only attribute index 0 is read, and any others are ignored.
			switch(attr){
			case 0:
				Drawable tileDrawable = typedArray.getDrawable(attr);
				// Bitmap.createBitmap needs positive sizes, so the drawable must have an intrinsic
				// width and height.
				tileBmp = Bitmap.createBitmap(tileDrawable.getIntrinsicWidth(),tileDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
				Canvas canvas2 = new Canvas(tileBmp);
				tileDrawable.setBounds(0, 0,tileDrawable.getIntrinsicWidth(),tileDrawable.getIntrinsicHeight());
				tileDrawable.draw(canvas2);
				break;
			}
		}
		typedArray.recycle();
	}

	public TileLayout(Context context){
		super(context);
		this.context = context;
	}

	@Override
	public void setBackgroundResource(int resid) {
		
		// The resource becomes the tile rather than a stretched view background, and invalidate
		// repaints with it.
		Drawable tileDrawable = context.getResources().getDrawable(resid);
		tileBmp = Bitmap.createBitmap(tileDrawable.getIntrinsicWidth(),tileDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(tileBmp);
		tileDrawable.setBounds(0, 0,tileDrawable.getIntrinsicWidth(),tileDrawable.getIntrinsicHeight());
		tileDrawable.draw(canvas);
	
		invalidate();
	}
	
	public void setBackgroundBitmap(Bitmap bitmap){
		// There is no invalidate here, so the new tile shows on the next redraw.
		tileBmp = bitmap;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if(tileBmp != null){
			int count = 0;
			// The <= bounds draw one extra row and column to cover the remainder, e.g. a height of
			// 250 with a 100-pixel tile draws rows 0, 1 and 2.
			for(int j = 0; j <= this.getMeasuredHeight()/tileBmp.getHeight(); j++){
				for(int i = 0; i <= this.getMeasuredWidth()/tileBmp.getWidth(); i++){
					canvas.drawBitmap(tileBmp, tileBmp.getWidth()*i, tileBmp.getHeight()*j, null);
					count++;
				}
			}

		}
		// The tiles are drawn first so the child views appear on top of them.
		super.dispatchDraw(canvas);
	}

}
