/*
 * Draws a horizontal recording-level meter as 20 equal bitmap segments. Segments below the current
 * level use the lit bitmap and the rest use the unlit one. setRecordingLevel accepts 0 to 100 and
 * only stores the value, so the change shows on the next draw. The bitmaps are decoded in the
 * constructors; onDraw needs them, so it must not run after releaseLayout.
 */
package jp.co.velbemex.android.elenote.contents;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.velbemex.android.elenote.R;

/**
 * 録音音量表示クラス
 * 
 */
public class RecordingLevelView extends LinearLayout {
    /**
     * Index 0 is drawn for segments at or above the level, index 1 for segments below it.
     */
    Bitmap m_bmpIndicator[];
	/**
	 * Starts at 0, so every segment is unlit until a level is set.
	 */
	int m_nLevel = 0;

	public RecordingLevelView(Context context) {
        super(context);
        initLayout();
	}
	
	public RecordingLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
	}
	
	protected void initLayout() {
        m_bmpIndicator = new Bitmap[2];
        m_bmpIndicator[0] = BitmapFactory.decodeResource(getResources(), R.drawable.vm_input_indicator_vol_1);
        m_bmpIndicator[1] = BitmapFactory.decodeResource(getResources(), R.drawable.vm_input_indicator_vol_2);
	}
	
	protected void releaseLayout() {
	    m_bmpIndicator[0] = null;
	    m_bmpIndicator[1] = null;
	    m_bmpIndicator = null;
	}
	
    // 20分割としてLevel表示を行う。
    final int LEVEL_NUM = 20;
    final int LEVEL_MAX = 100;
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int w = m_bmpIndicator[0].getWidth();
		int h = m_bmpIndicator[0].getHeight();
		// インジケータ表示
		int width = getWidth();
		int margin = width % LEVEL_NUM / 2;
		// For a width of 410, the margin is 410 % 20 / 2 = 5 and each segment is (410 - 5) / 20 =
		// 20 pixels wide.
		int level_width = (width - margin) / LEVEL_NUM;
		int left = (((View) getParent()).getWidth() - width) / 2;
        int py = (getHeight() - h) / 2;
        // Integer division rounds down: level 37 lights 7 segments, level 4 lights none, level 100
        // lights all 20.
        int nLevelOn = (m_nLevel * LEVEL_NUM) / LEVEL_MAX;
        // Centres the 20 segments horizontally; with a width of 410 and segments of 20, drawing
        // starts at (410 - 400) / 2 = 5.
        int px = (getWidth() - (level_width * LEVEL_NUM)) / 2;
        
		Rect rcSrc = new Rect();
		// The source rectangle covers the whole bitmap, and the destination spans py to py+h
		// in height, so the image is centred vertically.
		rcSrc.set(0, 0, w, h);
		Rect rcDst = new Rect();
		// The bitmap is stretched or shrunk to the segment width and keeps its own height.
		rcDst.set(px, py, px+level_width, py+h);

        // 現在の録音レベル以下のインジケータ表示
		for(int i = 0; i < nLevelOn; i++) {
		    canvas.drawBitmap(m_bmpIndicator[1], rcSrc, rcDst, null);
            // Moves the destination one segment to the right, and the second loop continues from
            // where the first stopped.
            rcDst.offset(level_width, 0);
		}

		// 現在の録音レベル以上のインジケータ表示
        for(int i = nLevelOn; i < LEVEL_NUM; i++) {
            canvas.drawBitmap(m_bmpIndicator[0], rcSrc, rcDst, null);
            rcDst.offset(level_width, 0);
        }
	}

	/**
	 * 録音レベルの設定
	 * @param    nLevel   0 ～ 100
	 * @return            0 成功<br>
	 *                    1 パラメータ異常
	 */
	public int setRecordingLevel(int nLevel) {
		// An out-of-range value returns 1 and leaves the stored level unchanged.
		if (nLevel < 0 || nLevel > LEVEL_MAX)
			return 1;

		m_nLevel = nLevel;
		return 0;
	}

}
