package jp.co.velbemex.android.elenote.appwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;

import java.util.List;

import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * タスクウィジェット描画クラス.<br>
 *
 */
public final class DrawTodo extends WidgetUpdater {
	/** 未完了 */
	private static final int TODO_DATA_STATUS_UNDO = 0;
	
	/** 完了 */
	private static final int TODO_DATA_STAUTS_DO = 1;
	
	/** 背景アルファ値初期値. */
	private static final int BG_ALPHA_DEFAULT = 80;
	
	/** 背景アルファ値最大値. */
	private static final int BG_ALPHA_MAX = 100;
	
	/** 背景アルファ値最小値. */
	private static final int BG_ALPHA_MIN = 10;
	/**
	 * ベースセルの数から、ウィジェットのサイズを調整する値
	 */
	private static final int CORRECT_H = 80;	
	
	/** 基準セル数でのwidget幅(縦). */
	private static final int BASE_WIDTH_P = 80;

	/** 基準セル数でのwidget高さ(縦). */
	private static final int BASE_HEIGHT_P = 100;

	/** 基準セル数でのwidget幅(横). */
	private static final int BASE_WIDTH_L = 120;

	/** 基準セル数でのwidget高さ(横). */
	private static final int BASE_HEIGHT_L = 90;
	
	/** テキストサイズ初期値. */
	private static final int TEXT_SIZE_SETTING_DEFAULT = 8;
	
	/** テキストサイズ最大値. */
	private static final int TEXT_SIZE_SETTING_MAX = 10;
	
	/** テキストサイズ最小値. */
	private static final int TEXT_SIZE_SETTING_MIN = 6;
	
	/** 文字サイズ. */
	private static final float TILE_TEXT_SIZE = 9;
	
	/** 文字サイズ. */
	private static final float HEAD_TEXT_SIZE = 11;
	
	/** タイトル余白上. */
	private static final float TITLE_OFFSET_TOP = 8;

	/** タイトル余白左. */
	private static final float TITLE_OFFSET_LEFT = (float) 2.67;

	/** ヘッダー文字余白上. */
	private static final float HEAD_TEXT_OFFSET_TOP = 15;

	/** ヘッダー文字余白左. */
	private static final float HEAD_TEXT_OFFSET_LEFT = 35;

	/** ヘッダーアイコン余白上. */
	private static final float HEAD_ICON_OFFSET_TOP = 7;
	
	/** 描画オフセット左.<br> */
	private static final float OFFSET_LEFT = 18;
	
	/** 描画オフセット右.<br> */
	private static final float OFFSET_RIGHT = 10;
	
	/** 下側オフセット. */
	private static final int OFFSET_BOTTOM = 14;

	/** ヘッダーの高さ. */
	private static final int HEAD_HEIGHT = 24;	

	/** クラス名 */
	private static final String TAG = DrawTodo.class.getSimpleName();

	/** 背景アルファ値. */
	private static final int[] MAIN_ALPHA = { 
		174, 183, 192, 201, 210, 219, 228, 237, 246, 255 
	};
	
	/** タスクアイコンの拡大量. */
	private final float checkImgSize;
	
	/** ロググループのリスト */
	private List<TodoGroup> groupDataList;
	
	/** タスクの表示件数の上限. */
	private int showMax;
	
	/** テキストサイズオフセット. */
	private int textSizeOffset;
	
	/** アルファ値. */
	private int alpha;
	
	/** 横幅. */
	private int w;
	
	/** 高さ. */
	private int h;
	
	/** ヘッダー高さ. */
	private int headH;
	
	/** ヘッダーの描画 */
	private final Paint paintHead;
	
	/** 本体の表示 */
	private  final Paint paintMain;
	
	/** 本体部分の高さ. */
	private int mainH;
	
	/** コンテキスト */
	private final Context context;
	
	/**
	 * This and the following offsets are the layout constants scaled by screen density.
	 */
	private final float offsetLeft;
	
	private final float offsetRight;
	
	private final float titleOffsetLeft;
	
	private final float titleOffsetTop;
	
	private final float headTextOffsetTop;
	
	private final float headTextOffsetLeft;
	
	private final float headIconOffsetTop;
	
	/** タスクウィジェットのヘッダー文字列. */
	private static final String HEAD_TEXT = "TODO";
	
	/**
	 * Shared decode options for every resource bitmap drawn by this instance.
	 */
	private final BitmapFactory.Options opt;

	private WidgetResourceManager wResourceManager;
	
	/**
	 * Models whose landscape width is reduced by CORRECT_H in the constructor.
	 */
	private static final String MODEL_IS01 = "IS01";
	private static final String MODEL_SH10B = "SH-10B";
	
	/**
	 * コンストラクタ.
	 * 
	 * @param context コンテキスト
	 * @param isPortlate 縦向きかどうか
	 * @param densityPx 画面密度
	 * @param colls 横方向のセルの数
	 * @param rows 縦方向のセルの数
	 */
	public DrawTodo(Context context, final boolean isPortlate, final float densityPx, final int colls, final int rows) {
		// Each of cols and rows must be 1 to 4; anything else throws before any state is set.
		if (!((colls > 0 && colls < 5) && (rows > 0 && rows < 5))) {
			throw new IllegalArgumentException("invalid values cols=" 
					+ colls + " rows=" + rows);
		}
		
		this.context = context;
		wResourceManager = new WidgetResourceManager(context);
		
		// Must run before the paints are built, because it sets textSizeOffset and alpha.
		this.setup(context, colls, rows);
		paintMain = new Paint();
		// The text size is shifted by the setting: a stored size of 10 gives offset 2, so (9 + 2)
		// * density.
		paintMain.setTextSize(((TILE_TEXT_SIZE + textSizeOffset) * densityPx));
		paintMain.setColor(wResourceManager.getTodoTitleColor());
		paintMain.setAntiAlias(true);
		final Paint.FontMetrics fontMetrics = paintMain.getFontMetrics();
		// タスクの高さ
		final float textHight = (Math.abs(fontMetrics.top) + fontMetrics.bottom);
		
		// Extra icon edge length in pixels: 1 at the default size, and for offset -2 at density 2
		// it is -3, which shrinks the icons.
		checkImgSize = (1 + ((textSizeOffset) * densityPx));
		
		paintHead = new Paint();
		paintHead.setTextSize(HEAD_TEXT_SIZE * densityPx);
		paintHead.setAntiAlias(true);
		paintHead.setColor(wResourceManager.getWindowTitleColor());
		
		opt = new BitmapFactory.Options();
		opt.inPurgeable = true;
	
		if (isPortlate) {
			w = (int) ((colls * BASE_WIDTH_P) * densityPx);
			h = (int) ((rows * BASE_HEIGHT_P) * densityPx);
			headH = (int) (HEAD_HEIGHT * densityPx); 
			mainH = h - headH - ((int) (OFFSET_BOTTOM * densityPx));
			// Rows that fit below the header. Portrait, 2 rows, density 1: h = 200, mainH = 200 -
			// 24 - 14 = 162, divided by text height plus 3.
			showMax = (int) (mainH / (textHight + (3 * densityPx)));
		} else {
			w = (int) ((colls * BASE_WIDTH_L) * densityPx);
			h =  (int) ((rows * BASE_HEIGHT_L) * densityPx);
			headH =  (int) (HEAD_HEIGHT * densityPx);
			mainH = h - headH - ((int) (OFFSET_BOTTOM * densityPx));
			showMax =  (int) (mainH / (textHight + 3 * densityPx));
		}
		offsetLeft = (OFFSET_LEFT * densityPx);
		offsetRight = (OFFSET_RIGHT * densityPx);
		titleOffsetLeft = TITLE_OFFSET_LEFT * densityPx;
		titleOffsetTop = (TITLE_OFFSET_TOP + textSizeOffset) * densityPx;
		headTextOffsetLeft = HEAD_TEXT_OFFSET_LEFT * densityPx;
		headTextOffsetTop = HEAD_TEXT_OFFSET_TOP * densityPx;
		headIconOffsetTop = HEAD_ICON_OFFSET_TOP * densityPx;
		
		// IS01、SH-10Bの横向き時は幅を補正する.
		if ( ! isPortlate &&
				(Build.MODEL.equals(MODEL_IS01) || Build.MODEL.equals(MODEL_SH10B)))  {				
			// Multi-column widgets lose the full CORRECT_H pixels of width, single-column ones
			// half.
			if (colls > 1) {
				w -= CORRECT_H;
			} else {
				w -= (CORRECT_H / 2);
			}
		}
	}
	
	/**
	 * タスクウィジェットの共通設定を取得します.<br>
	 * --ID
	 * -- テキストサイズ
	 * -- 背景透明度
	 * -- ロググループ一覧
	 * 
	 * @param context コンテキスト
	 * @param col セル横数
	 * @param raw セル縦数
	 */
	private void setup(final Context context, final int col, final int raw) {
		// 0x400:タスクウィジェット
		final int id = (col << 4) | 0x400 | raw;
		
		// Settings key for this widget: for 4 columns and 2 rows, (4 << 4) | 0x400 | 2 = 0x442.
		int backGrown;
		int textSize;
		try {
			// タスク設定データを取得します.
			final WidgetSettingData setting =
				new WidgetSettingData(context, id);
			final WidgetSettingData.TodoSettingData todoSetting =
				setting.getTodoSettingData();
			
			// 背景の透明度
			backGrown = setting.getBackgroundAlpha();
			
			// Values outside 10 to 100 fall back to 80, which keeps the MAIN_ALPHA index below
			// within 0 to 9.
			if (backGrown < BG_ALPHA_MIN || backGrown > BG_ALPHA_MAX) {
				// 取得値が不正な場合は、デフォルト値とします.
				backGrown = BG_ALPHA_DEFAULT;
			}
			
			// テキストサイズ
			textSize = setting.getTextSize();
			if (textSize < TEXT_SIZE_SETTING_MIN || textSize > TEXT_SIZE_SETTING_MAX) {
				// 取得値が不正な場合は、デフォルト値とします.
				textSize = TEXT_SIZE_SETTING_DEFAULT;
			}
			
			// タスク共通設定内のロググループリストを取得します.
			groupDataList = todoSetting.getGroupList();
		} catch (Exception e) {
			// 例外の場合はデフォルト値とします.
			backGrown = BG_ALPHA_DEFAULT;
			// Any failure while reading settings falls back to the defaults and a null group list.
			textSize = TEXT_SIZE_SETTING_DEFAULT;
			// The null list is passed as is to ContentReaderTodo.getTodoData when drawing.
			groupDataList = null;
		}		
		
		// アルファ値
		alpha = MAIN_ALPHA[backGrown / 10 - 1];
		
		// テキストサイズオフセット.
		textSizeOffset = textSize - TEXT_SIZE_SETTING_DEFAULT;
	}
	/**
	 * タスクの本体部分を描画.
	 * 
	 * @return Bitmap
	 */
	private Bitmap createBitmapMain() {
		LogWriter.d(TAG,"createBitmapMain()");
		// A fresh full-size bitmap is allocated on every call.
		final Bitmap main = Bitmap.createBitmap(
			w, h, Bitmap.Config.ARGB_4444);
		
		final Canvas canvasMain = new Canvas(main);
		
		final Bitmap panel = BitmapFactory.decodeResource(
		wResourceManager.getmResources(), wResourceManager.getmWtPanel(),opt);
		// The panel is stretched as a nine-patch to the whole w by h area at the configured alpha.
		final NinePatchDrawable npdPanel = new NinePatchDrawable(context.getResources(), panel,
			panel.getNinePatchChunk(), new Rect(0, 0, panel.getWidth(),
			panel.getHeight()), null);
		npdPanel.setBounds(0, 0, w, h);
		npdPanel.setAlpha(alpha);
		npdPanel.draw(canvasMain);
		
		// Its pixels are already on the canvas, so the source bitmap can be released.
		panel.recycle();
		
		// タスク用のチェックボックス
		final Bitmap todoDo = BitmapFactory.decodeResource(
				wResourceManager.getmResources(), wResourceManager.getmWmEventTodoDoDrawableId(),opt);	
		final Bitmap todoUndo = BitmapFactory.decodeResource(
				wResourceManager.getmResources(), wResourceManager.getmWmEventTodoUnDoDrawableId(),opt);	
		final Bitmap bmpHeader = BitmapFactory.decodeResource(
		wResourceManager.getmResources(), wResourceManager.getmWtHeaderIcon(),opt);
		// Tasks are read anew on every redraw, filtered by the configured group list.
		final List<TodoData> dataList = ContentReaderTodo.getTodoData(context, groupDataList);
		
		canvasMain.drawBitmap(bmpHeader, this.offsetLeft, this.headIconOffsetTop, paintHead);
		canvasMain.drawText(HEAD_TEXT, this.headTextOffsetLeft,
				this.headTextOffsetTop, paintHead);
		
		// 表示個数を最大数にする.
		int len = dataList.size();
		// Tasks beyond showMax are not drawn.
		if (len > showMax) {
			// 表示上限を超える場合は、調整する
			len = showMax;
		}
		for (int i = 0; i < len; i++) {
			float dx = offsetLeft;
			final TodoData data = dataList.get(i);
			// Rows are evenly spaced with integer division: mainH 162 and showMax 10 give a
			// 16-pixel pitch.
			final float dy = headH // ヘッダー
				+ ((mainH / showMax) * i); // 行
			// Statuses other than 0 and 1 draw no icon, so their title starts at offsetLeft.
			if (data.getStatus() == TODO_DATA_STATUS_UNDO) {
				// 未完了の場合は、チェックなしのアイコン
				canvasMain.drawBitmap(todoUndo, new Rect(0,0,todoUndo.getWidth(),todoUndo.getHeight()),
						new RectF(dx, dy, dx+todoUndo.getWidth()+checkImgSize,+dy+todoUndo.getHeight()+checkImgSize) 
						, paintMain);
				// The next row's text starts after the enlarged icon width.
				dx += todoUndo.getWidth() + checkImgSize;
			} else if (data.getStatus() == TODO_DATA_STAUTS_DO) {
				// 完了の場合は、チェックありのアイコン
				canvasMain.drawBitmap(todoDo, new Rect(0,0,todoDo.getWidth(),todoDo.getHeight()),
						new RectF(dx, dy, dx+todoDo.getWidth()+checkImgSize,dy+todoDo.getHeight()+checkImgSize)
						, paintMain);
				dx += todoDo.getWidth() + checkImgSize;
			}
			String title = data.getTitle();
			// 改行コードを変換する
			title = title.replaceAll("\r", "");
			title = title.replaceAll("\n", " ");
			
			float targetW = (w - dx 
					- titleOffsetLeft - offsetRight);
			// 表示幅に収まるまで末尾を削る
			while (paintMain.measureText(title) > targetW) {
				
				// Removes one trailing character per pass until the measured width fits.
				title = title.substring(0, title.length() - 1);
				
			}		
			
			// The baseline sits titleOffsetTop below the row top.
			canvasMain.drawText(title, this.titleOffsetLeft + dx, dy + titleOffsetTop,  paintMain);				
		}

		
		return main;
	}
	
	/* (非 Javadoc)
	 * @see jp.co.velbemex.android.elenote.appwidget.WidgetUpdater#createBitmap()
	 */
	@Override
	Bitmap createBitmap() {
		// Every refresh rebuilds the whole bitmap from scratch.
		return createBitmapMain();
	}
	
}
