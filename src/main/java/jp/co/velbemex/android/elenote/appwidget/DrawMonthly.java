package jp.co.velbemex.android.elenote.appwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.NinePatchDrawable;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.container.ColorData;
import jp.co.velbemex.android.elenote.calendar.container.GroupData;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * ウィジェットの月間表示を描画するクラス
 *
 */
public final class DrawMonthly extends WidgetUpdater{
    private static final String TAG = DrawMonthly.class.getSimpleName();

    /** ウィンドウのタイトルエリアの高さ（Portlate時） */
    private static final int HEAD_HEIGHT_PORTLATE = 20;
    /** ウィンドウのタイトルエリアの高さ（Landscape時） */
    private static final int HEAD_HEIGHT_LANDSCAPE = 20;
    /** ウィンドウのメインエリアの横幅（Portlate） */
    private static final int MAIN_WIDTH_PORTLATE = 320;
    /** ウィンドウのメインエリアの高さ（Portlate） */
    private static final int MAIN_HEIGHT_PORTLATE = 300;
    /** ウィンドウのメインエリアの横幅（Landscape） */
    private static final int MAIN_WIDTH_LANDSCAPE = 440;
    /** ウィンドウのメインエリアの高さ（Landscape） */
    private static final int MAIN_HEIGHT_LANDSCAPE = 255;
    /** サイズの内の余白のオフセット Bottom */
    private static final int OFFSET_BOTTOM = 15;
    /** サイズの内の余白のオフセット Left */
    private static final float OFFSET_LEFT = 7F;
    /** サイズの内の余白のオフセット Right */
    private static final float OFFSET_RIGHT = 7F;
    /** オフセットtop(label text)　(Portlate) */
    private static final int LABEL_OFFSET_TOP_PORTLATE = 11;
    /** オフセットtop(label text)　(Landscape) */
    private static final int LABEL_OFFSET_TOP_LANDSCAPE = 11;
    /** 1週の日数 */
    private static final int NUMBER_OF_DAY_WEEK = 7;
    /** 月の週数 */
    private static final int NUMBER_OF_WEEK_MONTH = 6;
    /** 曜日行の高さ */
    private static final int HEAD_WEEK_HEIGHT = 12;
    /** タイトル文字のサイズ */
    private static final float HEAD_TEXT_SIZE = 11F;
    /** タイトル文字のオフセットtop */
    private static final float HEAD_TEXT_OFFSET_TOP = 14F;
    /** 週の文字のサイズ */
    private static final float WEEK_TEXT_SIZE = 9F;
    /** 週の文字のオフセットtop */
    private static final float HEAD_WEEK_OFFSET_TOP = 9F;
    /** 予定文字のサイズ */
    private static final float TITLE_TEXT_SIZE = 8F;
    /** 予定文字のオフセットlef BG */
    private static final float TITLE_TEXT_OFFSET_LEFT_BG = 4F;
    /** 予定文字のオフセットtop */
    private static final float TITLE_TEXT_OFFSET_TOP = 8F;
    /** 予定文字のオフセットlef marker */
    private static final float TITLE_TEXT_OFFSET_LEFT_MARKER = 8F;
    /** 六曜文字のサイズ */
    private static final float TEXT_ROKUYO_SIZE = 7F;
    /** 六曜文字のオフセットlef */
    private static final float TEXT_ROKUYO_OFFSET_LEFT = 14F;
    /** 日付の文字のサイズ */
    private static final float DATE_BG_TEXT_SIZE = 9F;
    /** 日付の文字のオフセットtop */
    private static final float DATE_BG_TEXT_OFFSET_TOP = 9F;
    /** 日付の文字のオフセットleft */
    private static final float DATE_BG_TEXT_OFFSET_LEFT = 2F;
    /** 週番号の文字のオフセットleft */
    private static final float TEXT_WEEK_OF_YEAR_OFFSET_LEFT = 31F;
    /** メインパネルの透明度 */
    private static final int[] MAIN_ALPHA = { 174, 183, 192, 201, 210, 219, 228, 237, 246, 255 };
    /** 本日の背景の透明度 */
    private static final int TODAY_BG_ALPHA = 202;
    /** 休日背景の不透明度 */
    private static final int DAYOFF_BG_ALPHA = 128;
    /** 表示項目のメインパネルの透明度のセット値 */
    private static final int BG_ALPHA_DEFAULT = 80;
    /**
     * Accepted range of the background alpha setting. createBitmpaMain maps it to MAIN_ALPHA
     * through bgAlpha / 10 - 1. For example, 80 gives index 7, which is 237, and 100 gives index
     * 9, which is 255.
     */
    private static final int BG_ALPHA_MIN = 10;
    private static final int BG_ALPHA_MAX = 100;
    /** タイトル文字サイズの設定値 */
    private static final int TEXT_SIZE_SETTING_DEFAULT = 8;
    /**
     * Accepted range of the text size setting. The setting minus the default of 8 becomes
     * textSizeOffset, from -2 to +2. That offset is added to the label text size and to the label
     * baseline.
     */
    private static final int TEXT_SIZE_SETTING_MIN = 6;
    private static final int TEXT_SIZE_SETTING_MAX = 10;
    /**
     * Used as the divisor that turns the alpha setting into a MAIN_ALPHA index. It is also the
     * threshold below which day and week numbers get a leading space, so one-digit numbers line up
     * with two-digit ones.
     */
    private static final int TEN = 10;

    /** 休日とする曜日（日曜、土曜） */
    private static final int[] OFF_DAYS = {
        1,
        7
    };

    /**
     * Used for resources, for the content readers and for the default shared preferences.
     */
    private final Context context;
    /**
     * Supplies every color and drawable id, so the widget theme is decided there and not in this
     * class.
     */
    private WidgetResourceManager wResourceManager;
    /** 表アルファ */
    private int alpha;
    /** タイトル文字サイズのオフセット */
    private int textSizeOffset;
    /** Bitmap読み込みオプション */
    private final BitmapFactory.Options opts = new BitmapFactory.Options();
    private final Paint paintHead;
    private final Paint paintWeekHead;
    private final Paint paintLabelTitle;
    private final Paint paintDivider;
    /**
     * Shared by the date numbers and the week numbers. drawWeekOfYear and drawDateBg each set its
     * color before they draw.
     */
    private final Paint paintDate;
    private final Paint paintBitmap;
    /**
     * Created only when isRokuyoDraw is true, and drawRokuyo runs only under the same flag.
     */
    private Paint paintRokuyo;

    /** todoアイコンのdataを定義する */
    private Bitmap todoDo;
    private Bitmap todoUndo;

    /** 六曜表示するための配列 */
    private String[] rokuyoTitle = null;

    /** 描画サイズ */
    private int w;
    private int h;
    /**
     * Height of the title area in pixels. Every grid y coordinate adds headH and headWeekH to
     * reach the first week row.
     */
    private int headH;
    private int mainH;
    private int weekH;
    /**
     * Number of label rows that fit in one cell: the week height divided by the text height plus
     * 2, truncated. For example, weekH 42 and a text height of 10 give (int)(42 / 12) = 3. When it
     * comes out as 0, the grid has no slots and no label is drawn.
     */
    private int showMax;
    private float offsetLabelTop;
    /**
     * Height of one label row, equal to the font's top-to-bottom text height. Labels in a cell
     * stack at multiples of this value.
     */
    private float labelHRow;
    /** 1日の幅 */
    private final int dayW;
    /** 表示グリットの配置 */
    private final boolean[][][] grid;
    /** 週の開始曜日 */
    private int startDayOfWeek;
    /** 六曜のフラグ */
    private boolean isRokuyoDraw;
    /** 週番号のフラグ */
    private boolean isWeekOfYearDraw;
    /** 完了タスク/未完了タスクフラグ  */
    private boolean isTodoCompDraw;
    /** 実行日フラグ  */
    private boolean isTodoExecuteDraw;
    /** 期限日フラグ  */
    private boolean isTodoTermDraw;
    /** 表示するグループ */
    private List<GroupData> groupDataList;

    /**
     * Each offset is its dp constant multiplied by the density once, so the drawing code can add
     * them directly.
     */
    private final float offsetLeft;
    private final float offsetRight;
    private final float offsetHeadTextTop;
    private final float offsetTitleTextBgLeft;
    private final float offsetTitleTextTop;
    private final float offsetTitleTextMarkerLeft;
    private final float offsetRokuyoTextLeft;
    private final float offsetDateBgTextTop;
    private final float offsetDateBgTextLeft;
    private final float offsetWeekOfYearTextLeft;

    /**
     * Height of the weekday name row. It sits between the title area and the first week row, so it
     * is part of every week-row y coordinate.
     */
    private final float headWeekH;
    private final float offsetHeadWeekTop;

    /** グライド上の開始位置 */
    private final Calendar startCal;
    /** グライド上の終了位置 */
    private final Calendar endCal;
    /** 六曜の配列 */
    private int[] rokuyoIds;

    /**
     * When true, checkGridDrawLabel for events records each placed label in drawLocations so its
     * column, row, span and style can be read back through getDrawLocations.
     */
    public boolean unitTest = false;
    /**
     * Stays null until the first label is recorded while unitTest is true.
     */
    private ArrayList<DrawLocation> drawLocations = null;
    /**
     * Grid cell for a date. x is the column counted from startCal's weekday and y is the week row,
     * both as getLocation computes them.
     */
    final class Location {
        private final int x;
        private final int y;

        private Location(final int locX, final int locY) {
            x = locX;
            y = locY;
        }
    }

    /**
     * isPortlate picks one of the two size sets. den scales every dp constant into pixels.
     */
    public DrawMonthly(final Context ctx, final boolean isPortlate, final float den) {
        context = ctx;
        wResourceManager = new WidgetResourceManager(context);

        // Must run before the code below it. textSizeOffset feeds the label paint and the
        // baseline, startDayOfWeek positions startCal, and isRokuyoDraw decides whether rokuyo
        // data is loaded.
        setup(ctx);

        paintHead = new Paint();
        paintHead.setTextSize(HEAD_TEXT_SIZE * den);
        paintHead.setAntiAlias(true);
        paintHead.setColor(wResourceManager.getWindowTitleColor());

        paintWeekHead = new Paint();
        paintWeekHead.setColor(wResourceManager.getWeekHeadWeekOfDayColor());
        paintWeekHead.setTextSize(WEEK_TEXT_SIZE * den);
        paintWeekHead.setAntiAlias(true);

        paintLabelTitle = new Paint();
        paintLabelTitle.setTextSize((TITLE_TEXT_SIZE + textSizeOffset) * den);
        paintLabelTitle.setAntiAlias(true);
        // The text height is |top| + bottom from the label paint's font metrics. It sizes both
        // showMax and labelHRow, so it has to be read after the text size is set.
        final Paint.FontMetrics fm = paintLabelTitle.getFontMetrics();
        final float textHight = Math.abs(fm.top) + fm.bottom;

        paintDivider = new Paint();
        paintDivider.setColor(Color.LTGRAY);

        paintDate = new Paint();
        paintDate.setTextSize(DATE_BG_TEXT_SIZE * den);
        paintDate.setAntiAlias(true);

        paintBitmap = new Paint();

        // One options object is reused for every decodeResource call in this class.
        opts.inPurgeable = true;
        if (isPortlate) {
            w = (int) (MAIN_WIDTH_PORTLATE * den);
            h = (int) (MAIN_HEIGHT_PORTLATE * den);
            headH = (int) (HEAD_HEIGHT_PORTLATE * den);
            // The six week rows get what is left after the title, the weekday row and the bottom
            // margin. Portrait at density 1 gives 300 - 20 - (15 + 12) = 253, and weekH = 253 / 6
            // = 42.
            mainH = h - headH - (int) ((OFFSET_BOTTOM + HEAD_WEEK_HEIGHT) * den);
            weekH = mainH / NUMBER_OF_WEEK_MONTH;
            // The extra 2 pixels per row leave a small gap between stacked labels.
            showMax = (int) (weekH / (2F + textHight));
            offsetLabelTop = LABEL_OFFSET_TOP_PORTLATE * den;
            labelHRow = textHight;
        } else {
            w = (int) (MAIN_WIDTH_LANDSCAPE * den);
            h = (int) (MAIN_HEIGHT_LANDSCAPE * den);
            headH = (int) (HEAD_HEIGHT_LANDSCAPE * den);
            mainH = h - headH - (int) ((OFFSET_BOTTOM + HEAD_WEEK_HEIGHT) * den);
            weekH = mainH / NUMBER_OF_WEEK_MONTH;
            showMax = (int) (weekH / (2F + textHight));
            offsetLabelTop = LABEL_OFFSET_TOP_LANDSCAPE * den;
            labelHRow = textHight;
        }
        // Column width after the left and right margins, truncated. Portrait at density 1 gives
        // (320 - 14) / 7 = 43, and landscape gives (440 - 14) / 7 = 60.
        dayW = (w - (int) (OFFSET_LEFT * 2F * den)) / NUMBER_OF_DAY_WEEK;
        // grid[week][day][row] is true while that label row of that cell is free. Every slot
        // starts free.
        grid = new boolean[NUMBER_OF_WEEK_MONTH][NUMBER_OF_DAY_WEEK][showMax];
        for (int i = 0; i < NUMBER_OF_WEEK_MONTH; i++) {
            for (int k = 0; k < NUMBER_OF_DAY_WEEK; k++) {
                Arrays.fill(grid[i][k], true);
            }
        }

        offsetLeft = OFFSET_LEFT * den;
        offsetRight = OFFSET_RIGHT * den;
        offsetHeadTextTop = HEAD_TEXT_OFFSET_TOP * den;
        offsetTitleTextBgLeft = TITLE_TEXT_OFFSET_LEFT_BG * den;
        offsetTitleTextTop = (TITLE_TEXT_OFFSET_TOP + textSizeOffset) * den;
        offsetTitleTextMarkerLeft = TITLE_TEXT_OFFSET_LEFT_MARKER * den;
        offsetRokuyoTextLeft = TEXT_ROKUYO_OFFSET_LEFT * den;
        offsetDateBgTextTop = DATE_BG_TEXT_OFFSET_TOP * den;
        offsetDateBgTextLeft = DATE_BG_TEXT_OFFSET_LEFT * den;
        offsetWeekOfYearTextLeft = TEXT_WEEK_OF_YEAR_OFFSET_LEFT * den;

        headWeekH = HEAD_WEEK_HEIGHT * den;
        offsetHeadWeekTop = HEAD_WEEK_OFFSET_TOP * den;

        // グライドの日付の設定
        Calendar cal = Calendar.getInstance();
        // Moves to the 1st of the current month at midnight. The loop then steps back at most six
        // days to the configured first weekday. For example, with Sunday as the start and a month
        // beginning on a Wednesday, it steps back three days.
        cal.set(Calendar.DATE, 1);
        DateUtil.doTimeZero(cal);
        for (int i = 0; i < NUMBER_OF_DAY_WEEK; ++i) {
            if (cal.get(Calendar.DAY_OF_WEEK) == startDayOfWeek) {
                break;
            }
            cal.add(Calendar.DATE, -1);
        }
        // Cloned so that moving cal on to the end does not move startCal.
        startCal = (Calendar) cal.clone();

        cal.add(Calendar.DATE, 42);
        endCal = (Calendar) cal.clone();

        System.gc();

        // 六曜パラメータをセットする
        if (isRokuyoDraw) {
            // Titles are looked up by the ids that getRokuyoIds returns, so this array and those
            // ids must use the same numbering.
            rokuyoTitle = ctx.getResources().getStringArray(R.array.rokuyo_array);

            final DateUtil.Rokuyo rok = DateUtil.Rokuyo.getInstance(ctx);
            final Calendar cal2 = (Calendar) startCal.clone();
            // One id per cell for all 42 cells, in the same day order as the grid. A clone is
            // passed so startCal stays unchanged whatever the helper does with its argument.
            rokuyoIds = rok.getRokuyoIds(cal2, 42);

            paintRokuyo = new Paint();
            paintRokuyo.setColor(wResourceManager.getRokuyoColor());
            paintRokuyo.setTextSize(TEXT_ROKUYO_SIZE * den);
            paintRokuyo.setAntiAlias(true);
        }
    }

    private void setup(final Context ctx) {
        int bgAlpha;
        int textSize;
        try {
            WidgetSettingData wsd = new WidgetSettingData(ctx, 323);
            WidgetSettingData.CalendarSettingData csd = wsd.getCalendarSettingData();
            bgAlpha = wsd.getBackgroundAlpha();
            // A value out of range falls back to the default, so the MAIN_ALPHA index below always
            // stays between 0 and 9.
            if(bgAlpha < BG_ALPHA_MIN || bgAlpha > BG_ALPHA_MAX) {
                bgAlpha = BG_ALPHA_DEFAULT;
            }

            textSize = wsd.getTextSize();
            if(textSize < TEXT_SIZE_SETTING_MIN || textSize > TEXT_SIZE_SETTING_MAX) {
                textSize = TEXT_SIZE_SETTING_DEFAULT;
            }

            startDayOfWeek = csd.getStartWeek();
            isRokuyoDraw = csd.isVisibleRokuyo();
            isWeekOfYearDraw = csd.isVisibleWeekNum();
            groupDataList = csd.getGroupList();
        } catch (Exception e) {
            bgAlpha = BG_ALPHA_DEFAULT;
            startDayOfWeek = Calendar.SUNDAY;
            isRokuyoDraw = false;
            isWeekOfYearDraw = false;
            textSize = TEXT_SIZE_SETTING_DEFAULT;
            groupDataList = null;
        }
        // bgAlpha is 10 to 100 on both paths, so bgAlpha / 10 - 1 is 0 to 9. For example, 15 gives
        // index 0, which is 174.
        alpha = MAIN_ALPHA[bgAlpha/TEN - 1];
        textSizeOffset = textSize - TEXT_SIZE_SETTING_DEFAULT;

        // 日本語以外は六曜を表示しない
        if (!Locale.getDefault().equals(Locale.JAPAN)) {
            // The locale must equal Locale.JAPAN exactly, language and country both. A
            // language-only Japanese locale also turns rokuyo off.
            isRokuyoDraw = false;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        isTodoExecuteDraw = sp.getBoolean("show_execute", true);
        isTodoTermDraw = sp.getBoolean("show_term", true);
        isTodoCompDraw = sp.getBoolean("show_compTask", true);
    }


    private Bitmap createBitmpaMain() {
        // A bitmap of the full widget size. Everything below is drawn into it through canvasMain.
        final Bitmap main = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        final Canvas canvasMain = new Canvas(main);

        // The panel is a nine-patch stretched to the full bitmap, with the alpha from the
        // settings. Its source bitmap is recycled once it has been drawn into main.
        final Bitmap panel = BitmapFactory.decodeResource(wResourceManager.getmResources(), wResourceManager.getmWmPanelDrawableId(), opts);
        final NinePatchDrawable npdPanel = new NinePatchDrawable(context.getResources(), panel, panel.getNinePatchChunk(), new Rect(0, 0, panel.getWidth(), panel.getHeight()), null);
        npdPanel.setBounds(0, 0, w, h);
        npdPanel.setAlpha(alpha);
        npdPanel.draw(canvasMain);
        panel.recycle();

        // 共通枠描画
        drawHead(canvasMain);
        // The day-off and today backgrounds are painted before the date numbers, so the numbers
        // stay on top. Today is painted after the day-off colors, so it covers them.
        drawWeekHead(canvasMain);
        drawDivider(canvasMain);
        drawDayoffBg(canvasMain);
        drawTodayBg(canvasMain);
        drawDateBg(canvasMain);

        // 週数描画
        if (isWeekOfYearDraw) {
            drawWeekOfYear(canvasMain);
        }

        // 六曜描画
        if (isRokuyoDraw) {
            drawRokuyo(canvasMain);
        }

        // イベント読み取り
        List<CalendarData> dataList = new ArrayList<CalendarData>();
        try {
            ContentReader cl = new ContentReader(context);
            dataList = cl.getList(startCal, endCal,groupDataList);
        } catch (Exception e) {
            LogWriter.e(TAG, e.getMessage(), e);
        }

        // イベント描画
        for (CalendarData data : dataList) {
            CalendarDataDebugger.d(data);
            // Repeating events are dispatched on their frequency string. A frequency other than
            // these four draws nothing, and events that do not repeat go to drawNormal.
            if (data.isRepeat()) {
                final String freq = data.getFreq();
                if (freq.equals("WEEKLY")) {
                    drawRepeatWeekly(canvasMain, data);
                }
                if (freq.equals("YEARLY")) {
                    drawRepeatYearly(canvasMain, data);
                }
                if (freq.equals("MONTHLY")) {
                    drawRepeatMonthly(canvasMain, data);
                }
                if (freq.equals("DAILY")) {
                    drawRepeatDaily(canvasMain, data);
                }
            } else {
                drawNormal(canvasMain, data);
            }
        }

        // Any exception here, in decoding or in reading, is logged. The image built so far is
        // still returned.
        try {
            // TODO完了/未完了の画像を取得
            todoDo = BitmapFactory.decodeResource(wResourceManager.getmResources(), wResourceManager.getmWmEventTodoDoDrawableId(), opts);
            todoUndo = BitmapFactory.decodeResource(wResourceManager.getmResources(), wResourceManager.getmWmEventTodoUnDoDrawableId(), opts);

            // TODO読み取り
            List<TodoData> todoList = ContentReaderTodo.getTodoData(context, startCal.getTimeInMillis(), endCal.getTimeInMillis());
            drawTodoData(canvasMain, todoList);
            todoDo.recycle();
            todoUndo.recycle();
        } catch (Exception e) {
            LogWriter.e(TAG, " todo read error", e);
        }
        return main;
    }

    private void drawTodoData(Canvas c, List<TodoData> list) {
        for (TodoData data : list) {

            if (!isTodoCompDraw && data.getStatus() == 1) {
                continue;
            }

            // 実行日描画
            if (isTodoExecuteDraw && data.getExecutionDate() != null) {
                // The date is read in the default time zone, so the cell follows local dates.
                final Calendar cal = Calendar.getInstance();
                cal.setTime(data.getExecutionDate());
                Location loc = getLocation(cal);
                clipCanvas(c, loc.y);
                checkGridDrawLabel(c, data, loc.x, loc.y);
            }
            // 期限日描画
            if (isTodoTermDraw && data.getContractDate() != null) {
                final Calendar cal = Calendar.getInstance();
                cal.setTime(data.getContractDate());
                Location loc = getLocation(cal);
                clipCanvas(c, loc.y);
                checkGridDrawLabel(c, data, loc.x, loc.y);
            }
        }
    }

    /**
     * Draws one rokuyo title per cell, beside the date number. idx runs row by row in the same
     * order as the 42 ids.
     */
    private void drawRokuyo(final Canvas c) {
        int idx = 0;
        for (int k = 0; k < NUMBER_OF_WEEK_MONTH; k++) {
            for (int i = 0; i < NUMBER_OF_DAY_WEEK; i++) {
                // The index runs 0..41 in the same day order as getRokuyoIds filled rokuyoIds from
                // startCal; -1 means no rokuyo is available for the date.
                final int id = rokuyoIds[idx++];
                if (id != -1) {
                    // Uses the same baseline as the date number, moved offsetRokuyoTextLeft to the
                    // right so it follows the digits.
                    c.drawText(rokuyoTitle[id], dayW * i + offsetRokuyoTextLeft + offsetDateBgTextLeft
                            + offsetLeft, weekH * k + offsetDateBgTextTop + headH + headWeekH, paintRokuyo);
                }
            }
        }
    }


    /**
     * 週の文字を表示する。
     *
     * @param c
     */
    private void drawWeekOfYear(final Canvas c) {
        // Week numbers count weeks from Monday, and the first week must have all seven days in the
        // new year. If the year begins on a Wednesday, those first days still count in the last
        // week of the previous year.
        final Calendar cald = Calendar.getInstance();
        cald.setFirstDayOfWeek(Calendar.MONDAY);
        cald.setMinimalDaysInFirstWeek(NUMBER_OF_DAY_WEEK);
        cald.setTimeInMillis(startCal.getTimeInMillis());
        int i;
        // Finds the first Monday in the top row. i ends as that column, so each row's number is
        // drawn beside its Monday: column 0 with a Monday start, column 1 with a Sunday start.
        for (i = 0; i < NUMBER_OF_DAY_WEEK; i++) {
            if (Calendar.MONDAY == cald.get(Calendar.DAY_OF_WEEK)) {
                break;
            }
            cald.add(Calendar.DATE, 1);
        }

        paintDate.setColor(wResourceManager.getWeekOfYearColor());
        for (int k = 0; k < NUMBER_OF_WEEK_MONTH; k++) {
            // WEEK_OF_YEAR is read before the week is advanced, so row k shows the week of its own
            // Monday.
            int woy = cald.get(Calendar.WEEK_OF_YEAR);
            String woyString;
            if (woy < TEN) {
                woyString = " " + woy;
            } else {
                woyString = String.valueOf(woy);
            }
            c.drawText(woyString, offsetWeekOfYearTextLeft + dayW * i + offsetDateBgTextLeft + offsetLeft,
                    weekH * k + offsetDateBgTextTop + headH + headWeekH, paintDate);
            // Moves to the next row's Monday.
            cald.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
        }
    }

    /**
     * 上部枠を表示する。
     *
     * @param c
     */
    private void drawHead(final Canvas c) {
        // The title uses the current clock, not startCal. The month is 1-based without zero
        // padding, and the text is centred with measureText.
        Calendar cal = Calendar.getInstance();
        final StringBuffer sb = new StringBuffer();
        sb.append(cal.get(Calendar.YEAR)).append(".").append(cal.get(Calendar.MONTH) + 1);
        final String date = sb.toString();
        c.drawText(sb.toString(), w / 2 - paintHead.measureText(date) / 2, offsetHeadTextTop, paintHead);
    }

    private void drawWeekHead(final Canvas c) {
        // The array is indexed by DAY_OF_WEEK - 1, so it is read with Sunday at index 0 whatever
        // startDayOfWeek is.
        final String[] labelWeek = context.getResources().getStringArray(R.array.appwidget_week_names);
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startCal.getTimeInMillis());
        for (int i = 0; i < NUMBER_OF_DAY_WEEK; i++) {
            final int idx = cal.get(Calendar.DAY_OF_WEEK) - 1;
            // Centred in its column: the column's midpoint minus half the text width, plus the
            // left margin.
            c.drawText(labelWeek[idx],
                    i * dayW + dayW / 2 - paintWeekHead.measureText(labelWeek[idx]) / 2 + offsetLeft,
                    offsetHeadWeekTop + headH, paintWeekHead);
            cal.add(Calendar.DATE, 1);
        }
    }

    /**
     * 指定した週の行に描画範囲を限定する。
     *
     * @param c
     * @param weekIndex
     *            週
     */
    private void clipCanvas(final Canvas c, final int weekIndex) {
        // REPLACE discards any earlier clip, so each call clips to exactly one week row. The
        // bottom edge is one pixel above the next row, which keeps the divider line clear.
        c.clipRect(0f, weekH * weekIndex + headH + headWeekH, w, weekH * weekIndex + weekH - 1 + headH + headWeekH,
                Region.Op.REPLACE);
    }

    private void checkGridDrawLabel(final Canvas c, TodoData data, final int daysIndex, final int weekIndex) {

        // Dates outside the 42-day grid are dropped here by their column or row index. A date
        // before startCal gives negative indexes, which are dropped as well.
        if (daysIndex < 0 || weekIndex < 0 || daysIndex >= NUMBER_OF_DAY_WEEK  || weekIndex >= NUMBER_OF_WEEK_MONTH) {
            return;
        }

        Bitmap bmpLabel = null;
        for (int i = 0; i < showMax; i++) {
            if (grid[weekIndex][daysIndex][i]) {
                grid[weekIndex][daysIndex][i] = false;
                boolean isDone = data.getStatus() == 1;
                bmpLabel = getLabelTodo(data.getTitle(), isDone);
                // Row i sits i label heights below offsetLabelTop inside the week row.
                c.drawBitmap(bmpLabel, dayW * daysIndex + offsetLeft, weekH * weekIndex + i * labelHRow + offsetLabelTop
                        + headH + headWeekH, paintBitmap);
                // The label bitmap is recycled once it has been drawn into the canvas.
                bmpLabel.recycle();
                return;
            }
        }
    }


    private Bitmap getLabelTodo(final String title, final boolean isDone) {
        Bitmap bmp =  Bitmap.createBitmap(dayW - 2, (int) labelHRow, Bitmap.Config.ARGB_4444);
        final Canvas c = new Canvas(bmp);

        // 改行を半角スペースに置換して一行表示
        final String t = title.replaceAll("\r", "").replaceAll("\n", " ");

        // Both branches put the text labelHRow + 2 pixels in, just past the icon, so only the icon
        // differs between them.
        float leftOffset = 0F;
        if (isDone) {
            c.drawBitmap(todoDo, new Rect(0, 0, todoDo.getWidth(), todoDo.getHeight()), new Rect(2, 0, (int)labelHRow, (int)labelHRow-1), paintLabelTitle);
            leftOffset = labelHRow+2;
        } else {
            c.drawBitmap(todoUndo, new Rect(0, 0, todoUndo.getWidth(), todoUndo.getHeight()), new Rect(2, 0, (int)labelHRow, (int)labelHRow-1), paintLabelTitle);
            leftOffset = labelHRow+2;
        }

        // The color is set on every call because paintLabelTitle is shared with the event labels.
        paintLabelTitle.setColor(wResourceManager.getTodoTitleColor());
        c.drawText(t, leftOffset, offsetTitleTextTop, paintLabelTitle);

        return bmp;
    }

    /**
     * マーカーの表示
     *
     * @param c
     * @param data
     * @param daysIndex
     * @param weekIndex
     * @param days
     */
    private void checkGridDrawLabel(final Canvas c, final CalendarData data, final int daysIndex,
                                    final int weekIndex, final int days) {
        // Callers pass a column already wrapped into 0 to 6 and a row from their 0 to 5 loop, so
        // only indexes that are too large are rejected here.
        if (daysIndex >= NUMBER_OF_DAY_WEEK  || weekIndex >= NUMBER_OF_WEEK_MONTH) {
            return;
        }
        if(days == 0) {
            // 表示しないのでスキップ
            return;
        }

        Bitmap bmpLabel = null;
        // A label spanning several days needs the same row index free in every cell it covers. If
        // any cell is taken, the next row is tried. For example, days 3 at column 2 with row 0
        // taken at column 3 moves the label to row 1.
        OUTER:
        for (int i = 0; i < showMax; i++) {
            if (grid[weekIndex][daysIndex][i]) {
                // A label spanning several days is one bitmap days columns wide.
                int labelW = dayW;
                if (days > 1) {
                    labelW = labelW * days;
                    // 日数分のマスクチェック処理
                    for (int k = 0; k < days; k++) {
                        // daysIndex + k stays at 6 or below because every caller caps days to 7 -
                        // daysIndex.
                        if (!grid[weekIndex][daysIndex + k][i]) {
                            // マスクされているのでcontinue;
                            continue OUTER;
                        }
                    }
                    // マスクをfalseにする
                    for (int k = 0; k < days; k++) {
                        grid[weekIndex][daysIndex + k][i] = false;
                    }
                } else {
                    grid[weekIndex][daysIndex][i] = false;
                }

                // 日をまたぐ予定の場合背景付きで表示
                // duration未セット時はend time - start time
                long duration = data.getDuration();
                // For non-repeating events with an end time, the span is taken from end minus
                // start and not from the stored duration.
                if (data.getEndTime() != null && !data.isRepeat()) {
                    duration = data.getEndTime().getTimeInMillis() - data.getStartTime().getTimeInMillis();
                }

                // The background style is used when the label spans several cells, when the event
                // is all-day, when start and end are more than one date apart, or when it lasts at
                // least one full day. A timed event from 10:00 to 18:00 on one day lasts 8 hours
                // and gets the marker style.
                boolean isBg = false;
                if (days > 1                                        // 複数日にまたがる
                    || data.getAllDay() == 1                        // 終日
                    || (data.getEndTime() != null && DateUtil.getDateDiff(data.getStartTime(), data.getEndTime()) > 1)) { // 開始日と終了日が2日以上離れている
                    isBg = true;
                } else if (duration > 0 && duration / DateUtil.MS_OF_DAY >= 1) { // 1日以上の場合は背景付きで表示
                    isBg = true;
                }

                // title
                bmpLabel = getLabel(data.getTitle(), data.getColor(), labelW, isBg);
                // The label is drawn at its first cell. Being days columns wide, it covers the
                // rest of the span.
                c.drawBitmap(bmpLabel, dayW * daysIndex + offsetLeft, weekH * weekIndex + i * labelHRow + offsetLabelTop + headH + headWeekH, paintBitmap);
                bmpLabel.recycle();

                // Records where the event label landed, for unitTest runs.
                if (unitTest) {
                    if (drawLocations == null) {
                        drawLocations = new ArrayList<DrawMonthly.DrawLocation>();
                    }
                    drawLocations.add(new DrawLocation(daysIndex, weekIndex, days, isBg));
                }
                return;
            }
        }
    }

    /**
     * タイトルの表示
     *
     * @param title
     * @param color
     * @param width
     * @param isBg
     */
    private Bitmap getLabel(final String title, final int color, final int width, final boolean isBg) {
        // Builds one event label, two pixels narrower than width. It has two styles. The
        // background style stretches the color's nine-patch behind the text. The marker style
        // draws the color's marker at the left and indents the text past it.
        final Bitmap bmp = Bitmap.createBitmap(width - 2, (int) labelHRow, Bitmap.Config.ARGB_4444);

        final Canvas c = new Canvas(bmp);

        // 改行を半角スペースに置換して一行表示
        final String t = title.replaceAll("\r", "").replaceAll("\n", " ");

        Bitmap bmpMarker = null;
        if (isBg) {
            int textColor = Color.BLACK;
            try {
                bmpMarker = BitmapFactory.decodeResource(wResourceManager.getmResources(), wResourceManager.getWidgetBackgroundResourceId(color), opts);
                final NinePatchDrawable npdMarker = new NinePatchDrawable(context.getResources(), bmpMarker, bmpMarker.getNinePatchChunk(),
                        new Rect(0, 0, bmpMarker.getWidth(), bmpMarker.getHeight()), null);
                // The nine-patch fills from x 1 to width - 2 at full label height.
                npdMarker.setBounds(1, 0, width - 2, (int) labelHRow);
                npdMarker.draw(c);
                textColor = wResourceManager.getEventAllDayStringColor(color);
            } catch (Exception e) {
                // If decoding or drawing the resource fails, the title is still drawn, in dark
                // gray.
                textColor = Color.DKGRAY;
            } finally {
                // finally recycles the decoded resource on both the success path and the failure
                // path.
                if (bmpMarker != null) {
                    bmpMarker.recycle();
                    bmpMarker = null;
                }
            }

            paintLabelTitle.setColor(textColor);
            c.drawText(t, offsetTitleTextBgLeft, offsetTitleTextTop, paintLabelTitle);
        } else {
            int textColor = Color.BLACK;
            try {
                bmpMarker = BitmapFactory.decodeResource(wResourceManager.getmResources(), wResourceManager.getWidgetMarkerResourceId(color), opts);
                // The marker keeps its own width less two pixels and is stretched to the label
                // height.
                c.drawBitmap(bmpMarker, new Rect(0, 0, bmpMarker.getWidth(), bmpMarker.getHeight()), new Rect(1, 0,
                        bmpMarker.getWidth() - 1, (int) labelHRow), paintLabelTitle);
                textColor = wResourceManager.getEventStringColor(color);
            } catch (Exception e) {
                textColor = Color.DKGRAY;
            } finally {
                if (bmpMarker != null) {
                    bmpMarker.recycle();
                    bmpMarker = null;
                }
            }

            paintLabelTitle.setColor(textColor);
            c.drawText(t, offsetTitleTextMarkerLeft, offsetTitleTextTop, paintLabelTitle);
        }

        return bmp;
    }

    /**
     * 月日の文字を描画する。
     *
     * @param c
     */
    private void drawDateBg(final Canvas c) {
        // Dates in the current month, by the clock and not by startCal, use the inner color. The
        // leading and trailing days use the outer color.
        final Calendar cald = Calendar.getInstance();
        final int curMonth = cald.get(Calendar.MONTH);
        cald.setTimeInMillis(startCal.getTimeInMillis());

        for (int k = 0; k < NUMBER_OF_WEEK_MONTH; k++) {
            for (int i = 0; i < NUMBER_OF_DAY_WEEK; i++) {
                if (curMonth == cald.get(Calendar.MONTH)) {
                    paintDate.setColor(wResourceManager.getInnerDateColor());
                } else {
                    paintDate.setColor(wResourceManager.getOuterDateColor());
                }
                int date = cald.get(Calendar.DATE);
                String dateString;
                // One-digit dates get a leading space so they line up with two-digit dates.
                if (date < TEN) {
                    dateString = " " + date;
                } else {
                    dateString = String.valueOf(date);
                }
                c.drawText(dateString, dayW * i + offsetDateBgTextLeft + offsetLeft, weekH
                        * k + offsetDateBgTextTop + headH + headWeekH, paintDate);
                cald.add(Calendar.DATE, 1);
            }
        }
    }

    /**
     * 区切り線を描画する。
     *
     * @param c
     */
    private void drawDivider(final Canvas c) {
        // Draws five lines between the six rows. Starting at 1 leaves no line above the first row.
        for (int i = 1; i < NUMBER_OF_WEEK_MONTH; i++) {
            c.drawLine(offsetLeft, weekH * i + headH + headWeekH, w - offsetRight, weekH * i + headH + headWeekH,
                    paintDivider);
        }
    }

    /**
     * 本日の背景画像を表示する。
     *
     * @param c
     */
    private void drawTodayBg(final Canvas c) {
        // Today's cell is found by its day offset from startCal. The nine-patch is drawn at alpha
        // 202 over the whole cell, less the last pixel row.
        final Calendar cal = Calendar.getInstance();

        final Bitmap bodyToday = BitmapFactory.decodeResource(wResourceManager.getmResources(), wResourceManager.getmWaBodyTodayDrawableId(), opts);
        final NinePatchDrawable nineBodyToday = new NinePatchDrawable(context.getResources(), bodyToday, bodyToday.getNinePatchChunk(),
                new Rect(0, 0, bodyToday.getWidth(), bodyToday.getHeight()), null);

        final Location loc = getLocation(cal);
        // Left, top, right and bottom of the cell at column loc.x and row loc.y.
        nineBodyToday.setBounds(dayW * loc.x + (int) offsetLeft, weekH * loc.y + headH + (int) headWeekH, dayW * loc.x
                + dayW + (int) offsetLeft, weekH * loc.y + weekH - 1 + headH + (int) headWeekH);
        nineBodyToday.setAlpha(TODAY_BG_ALPHA);
        nineBodyToday.draw(c);
        bodyToday.recycle();
    }

    /**
     * 背景から休日と祝日を塗る。
     *
     * @param c
     */
    private void drawDayoffBg(final Canvas c) {
        // Paints cell backgrounds in three passes. The passes are dates that have a color, then
        // holidays, then the fixed weekend columns. isDrew makes the first pass that reaches a
        // cell win, so a colored date is never painted over by the holiday or weekend image.
        float ldayW = (float) dayW;
        final float loLeft = offsetLeft;

        final Bitmap dayoff = BitmapFactory.decodeResource(wResourceManager.getmResources(), wResourceManager.getmWaBodyDayoffBg(), opts);
        final Rect srcRect = new Rect(0, 0, dayoff.getWidth(), dayoff.getHeight());
        final boolean[][] isDrew = new boolean[NUMBER_OF_WEEK_MONTH][NUMBER_OF_DAY_WEEK];
        for (int i = 0; i < NUMBER_OF_WEEK_MONTH; i++) {
            Arrays.fill(isDrew[i], false);
        }

        // Dates with their own colors within the grid range. Each one fills its cell with a solid
        // rectangle inset by one pixel.
        final List<ColorData> colors = DateUtil.getColor(context, startCal, endCal);

        final int clen = colors.size();
        final Calendar cdt = Calendar.getInstance();

        final Paint colorp = new Paint();
        // 色つき描画
        for (int i = 0; i < clen; i++) {
            cdt.setTimeInMillis(colors.get(i).getDate());
            final Location loc = getLocation(cdt);

            // A second color entry for the same cell is ignored, so the first entry in list order
            // wins.
            if (!isDrew[loc.y][loc.x]) {
                isDrew[loc.y][loc.x] = true;

                colorp.setColor(colors.get(i).getColor());
                c.drawRect(loc.x * ldayW + 1f + loLeft, weekH * loc.y + 1 + headH + headWeekH, loc.x
                        * ldayW + ldayW - 1f + loLeft, weekH * loc.y + weekH - 1 + headH + headWeekH, colorp);
            }
        }

        final Paint paint = new Paint();
        // This alpha applies to the holiday and weekend bitmap draws that use this paint.
        paint.setAlpha(DAYOFF_BG_ALPHA);

        // holiday
        final List<Calendar> holidays = DateUtil.getHoliday(context, startCal, endCal);
        final int hlen = holidays.size();
        for (int i = 0; i < hlen; i++) {
            final Location loc = getLocation(holidays.get(i));
            if (!isDrew[loc.y][loc.x]) {
                isDrew[loc.y][loc.x] = true;

                RectF rf = new RectF(loc.x * ldayW + loLeft, weekH * loc.y + headH + headWeekH,
                                    loc.x * ldayW + loLeft + ldayW, weekH + weekH * loc.y + headH + headWeekH);
                c.drawBitmap(dayoff, srcRect, rf, paint);
            }
        }

        // 休日とする曜日の背景を塗る
        for (int wi = 0; wi < NUMBER_OF_WEEK_MONTH; wi++) {
            for (int di : OFF_DAYS) {
                // The column of a weekday is its distance from the start weekday, wrapped into 0
                // to 6. With a Monday start (2), Sunday (1) gives -1 + 7 = 6 and Saturday (7)
                // gives 5.
                int diff = di - startDayOfWeek;
                if (diff < 0) {
                    diff += NUMBER_OF_DAY_WEEK;
                }

                if (!isDrew[wi][diff]) {
                    RectF rf = new RectF(diff * ldayW + offsetLeft, weekH * wi + headH + headWeekH,
                                        diff * ldayW + offsetLeft + ldayW, weekH + weekH * wi + headH + headWeekH);
                    c.drawBitmap(dayoff, srcRect, rf, paint);
                }
            }
        }
        dayoff.recycle();
    }

    /**
     * データ描画を行う。
     *
     * @param c
     */
    private void drawNormal(final Canvas c, final CalendarData data) {
        // Lays out an event that does not repeat, week row by week row. A span that crosses rows
        // gets one label per row, starting at column 0 after the first row.
        final Calendar weekStartCal = (Calendar) startCal.clone();
        final Calendar weekStartNextCal = (Calendar) startCal.clone();

        // For all-day events both bounds move forward by startCal's zone and DST offset. In a
        // UTC+9 zone, local midnight plus 9 hours is midnight UTC of the same date, so all-day
        // instants are compared against UTC midnights of the grid dates.
        if (data.getAllDay() == 1) {
            int offset = (weekStartCal.get(Calendar.ZONE_OFFSET)
                + weekStartCal.get(Calendar.DST_OFFSET));
            weekStartCal.add(Calendar.MILLISECOND, offset);

            offset = weekStartNextCal.get(Calendar.ZONE_OFFSET)
                    + weekStartNextCal.get(Calendar.DST_OFFSET);
                weekStartNextCal.add(Calendar.MILLISECOND, offset);
        }
        weekStartNextCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);

        final long dataSMs = data.getStartTime().getTimeInMillis();
        final long dataEMs = data.getEndTime().getTimeInMillis();
        for (int wi = 0; wi < NUMBER_OF_WEEK_MONTH; wi++) {
            // 表示させるための許可をキャンバスにセットする
            clipCanvas(c, wi);
            // The event is in this row if it ends after the row starts and starts before the next
            // row starts. The second test admits a zero-length event sitting exactly on the row
            // start.
            final long weekStartCalMs = weekStartCal.getTimeInMillis();
            final long weekStartNextCalMs = weekStartNextCal.getTimeInMillis();
            // 日をまたいで翌週以降に継続する予定は、その週まで表示
            if ((dataEMs > weekStartCalMs || dataSMs == dataEMs && dataEMs == weekStartCalMs)
                    && dataSMs < weekStartNextCalMs) {
                // Column of the start day, wrapped into 0 to 6 relative to startDayOfWeek.
                int di = data.getStartTime().get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
                if (di < 0) {
                    di += NUMBER_OF_DAY_WEEK;
                }

                int days = 0;
                // 終日に関する日数取得
                if (data.getAllDay() != 1) {
                    // 終日ではない時は、時間と日を両方考慮する
                    days = DateUtil.getDateDiff(data.getStartTime(), data.getEndTime(), (data.getAllDay() == 1));
                    // A timed event within one day still takes one cell.
                    if (days == 0) {
                        days = 1; // 1日として計算
                    }
                } else {
                    // All-day events take their span from the millisecond length between start and
                    // end.
                    days = DateUtil.changeMillDay(dataEMs - dataSMs);
                }

                // 前の週から続いている予定は、最初から
                if (dataSMs < weekStartCalMs) {
                    // An event carried over from an earlier row starts at column 0. It spans from
                    // the row start to its end, or the full seven days if it runs past this row.
                    di = 0;
                    if (dataEMs < weekStartNextCalMs) {
                        days = DateUtil.changeMillDay(dataEMs - weekStartCalMs);
                        if (days < 0) {
                            // A negative count is wrapped by adding seven.
                            days += NUMBER_OF_DAY_WEEK;
                        }
                    } else {
                        days = NUMBER_OF_DAY_WEEK;
                    }
                }

                // その前は枠足りない場合の調整
                if (NUMBER_OF_DAY_WEEK - di < days) {
                    // Clamps the span to the cells left in the row. Column 5 with 4 days becomes
                    // 2, and the rest is drawn from column 0 of the next row.
                    days = NUMBER_OF_DAY_WEEK - di;
                }

                checkGridDrawLabel(c, data, di, wi, days);
            }
            // Both bounds move together, so they always stay exactly seven days apart.
            weekStartCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
            weekStartNextCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
        }
    }

    /**
     * 繰り返し表示の毎日の配置を行う。
     *
     * @param c
     * @param data
     */
    private void drawRepeatDaily(final Canvas c, final CalendarData data) {
        // Daily repeats. For each row, occurrences are generated again from the event start,
        // stepping interval days until the until time, or the end of this row when there is none.
        // count restarts every row, so repCount always counts from the first occurrence.
        final Calendar weekStartCal = (Calendar) startCal.clone();
        final Calendar weekStartNextCal = (Calendar) startCal.clone();
        long offset = 0;
        weekStartNextCal.setTimeInMillis(weekStartCal.getTimeInMillis());
        weekStartNextCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
        // For all-day events the zone offset is kept in offset, because the until time below is
        // moved by the same amount.
        if (data.getAllDay() == 1) {
            offset = (weekStartCal.get(Calendar.ZONE_OFFSET) + weekStartCal.get(Calendar.DST_OFFSET));
            weekStartCal.add(Calendar.MILLISECOND, (int) offset);
            final long nextOffset = (weekStartNextCal.get(Calendar.ZONE_OFFSET) + weekStartNextCal.get(Calendar.DST_OFFSET));
            weekStartNextCal.setTimeInMillis(weekStartNextCal.getTimeInMillis() + nextOffset);
        }
        final int repCount = data.getRepeatCount();
        for (int wi = 0; wi < NUMBER_OF_WEEK_MONTH; wi++) {
            clipCanvas(c, wi); // キャンバスに表示させる枠
            final long weekStartCalMs = weekStartCal.getTimeInMillis();
            final long weekStartNextCalMs = weekStartNextCal.getTimeInMillis();
            int count = 0;
            final Calendar repSt = (Calendar) data.getStartTime().clone();
            repSt.setTimeZone(data.getEventTimeZone());

            Calendar repEd;
            // Without an until time, generation stops at the end of the current row, since later
            // occurrences cannot fall in it.
            if (data.getUntil() == null) {
                repEd = Calendar.getInstance();
                repEd.setTimeInMillis(weekStartNextCal.getTimeInMillis());
            } else {
                repEd = Calendar.getInstance();
                repEd.setTimeInMillis(data.getUntil().toMillis(true) + offset);
            }
            long duration = data.getDuration();
            int interval = data.getInterval();
            // An interval of 0 is treated as 1 so the loop always advances.
            if (interval == 0) {
                interval = 1;
            }
            final long repEdMs = repEd.getTimeInMillis();
            // repCount -1 means no limit on the number of occurrences.
            while (repSt.getTimeInMillis() <= repEdMs && (repCount == -1 || count < repCount)) {
                final long repStMs = repSt.getTimeInMillis();
                // 削除されていない、週内である。という条件がそろったもののみ、表示させるようにチェックする
                if (!isDeletedDate(repSt, data) && (repStMs + duration) > weekStartCalMs
                        && repStMs < weekStartNextCalMs) {
                    // 終日の場合のタイムゾーンの変更に対応する
                    if (data.getAllDay() != 1) {
                        // For timed events the weekday is read in the device zone so the column
                        // matches the local date. The event zone is then restored so the following
                        // date steps stay in the event's zone.
                        repSt.setTimeZone(TimeZone.getDefault());
                    }
                    int di = repSt.get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
                    repSt.setTimeZone(data.getEventTimeZone());
                    if (di < 0) {
                        di += NUMBER_OF_DAY_WEEK;
                    }
                    final Calendar endDate = (Calendar) repSt.clone();
                    endDate.setTimeInMillis(repStMs + duration);
                    // The span in cells comes from the occurrence start and start + duration, with
                    // the all-day flag passed on.
                    int days = DateUtil.getDateDiff(repSt, endDate, (data.getAllDay() == 1));

                    // An occurrence that began in an earlier row starts at column 0, and its span
                    // is counted from the row start.
                    if (repStMs < weekStartCalMs) {
                        di = 0;
                        if ((repStMs + duration) < weekStartNextCalMs) {
                            days = DateUtil.changeMillDay(endDate.getTimeInMillis() - weekStartCalMs);
                        } else {
                            days = NUMBER_OF_DAY_WEEK;
                        }
                    }

                    // その前は枠足りない場合の調整
                    if (NUMBER_OF_DAY_WEEK - di < days) {
                        days = NUMBER_OF_DAY_WEEK - di;
                    }

                    checkGridDrawLabel(c, data, di, wi, days);
                }
                // Steps by interval calendar days in the event's zone.
                repSt.add(Calendar.DATE, interval);
                count++;
            }
            weekStartCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
            weekStartNextCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
        }
    }

    /**
     * Monthly repeats, in two modes. With a day of month set, each generated month must land on
     * that exact day. With it 0, the first byDay entry and getWeekOfMonth pick a weekday
     * occurrence within each month. Occurrences are generated again for every week row.
     */
    private void drawRepeatMonthly(final Canvas c, final CalendarData data) {
        final Calendar weekStartCal = (Calendar) startCal.clone();
        final Calendar weekStartNextCal = (Calendar) startCal.clone();
        if (data.getAllDay() == 1) {
            int offset = (weekStartCal.get(Calendar.ZONE_OFFSET) + weekStartCal.get(Calendar.DST_OFFSET));
            weekStartCal.add(Calendar.MILLISECOND, offset);
            offset = (weekStartNextCal.get(Calendar.ZONE_OFFSET) + weekStartNextCal.get(Calendar.DST_OFFSET));
            weekStartNextCal.add(Calendar.MILLISECOND, offset);
        }
        weekStartNextCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
        final int repCount = data.getRepeatCount();
        for (int wi = 0; wi < NUMBER_OF_WEEK_MONTH; wi++) {
            clipCanvas(c, wi);
            final long weekStartCalMs = weekStartCal.getTimeInMillis();
            final long weekStartNextCalMs = weekStartNextCal.getTimeInMillis();
            int count = 0;
            Calendar wstartCal = Calendar.getInstance();
            final Calendar repSt = (Calendar) data.getStartTime().clone();
            // In weekday mode the start moves to the 1st of its month. The time fields are read
            // first and set again after the move, so the time of day is kept.
            if (data.getByMonthDay() == 0) {
                repSt.clear(Calendar.DAY_OF_MONTH);
                final int hod = repSt.get(Calendar.HOUR_OF_DAY);
                final int m = repSt.get(Calendar.MINUTE);
                final int s = repSt.get(Calendar.SECOND);
                final int ms = repSt.get(Calendar.MILLISECOND);
                repSt.set(Calendar.DAY_OF_MONTH, 1);
                repSt.set(Calendar.HOUR_OF_DAY, hod);
                repSt.set(Calendar.MINUTE, m);
                repSt.set(Calendar.SECOND, s);
                repSt.set(Calendar.MILLISECOND, ms);
            }
            repSt.setTimeZone(data.getEventTimeZone());

            Calendar repEd;
            if (data.getUntil() == null) {
                // Without an until time, generation stops at the start of the next row.
                repEd = (Calendar) weekStartNextCal.clone();
            } else {
                repEd = Calendar.getInstance();
                repEd.setTimeInMillis(data.getUntil().toMillis(true));
            }
            long duration = data.getDuration();
            int interval = data.getInterval();
            if (interval == 0) {
                interval = 1;
            }
            int intervalAdd = 0;
            final long repEdMs = repEd.getTimeInMillis();
            while (repSt.getTimeInMillis() <= repEdMs && (repCount == -1 || count < repCount)) {
                repSt.setTimeZone(data.getEventTimeZone());
                long repStMs = repSt.getTimeInMillis();
                if (data.getByMonthDay() != 0) {
                    // BYMONTHDAY

                    int date = repSt.get(Calendar.DAY_OF_MONTH);
                    // Calendar.add(MONTH) clamps to the month's last day. A start on the 31st
                    // lands on the 30th in a 30-day month, fails the day check here, and that
                    // month is skipped.
                    if (!isDeletedDate(repSt, data) && (repStMs + duration) > weekStartCalMs
                            && repStMs < weekStartNextCalMs && data.getByMonthDay() == date) {
                        if (data.getAllDay() != 1) {
                            repSt.setTimeZone(TimeZone.getDefault());
                        }
                        int di = repSt.get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
                        repSt.setTimeZone(data.getEventTimeZone());
                        if (di < 0) {
                            di += NUMBER_OF_DAY_WEEK;
                        }
                        final Calendar endDate = (Calendar) repSt.clone();
                        // The duration is added in whole seconds. Durations of zero or below leave
                        // endDate equal to the start.
                        if (duration > 0) {
                            final int sec = (int) (duration / 1000L);
                            endDate.add(Calendar.SECOND, sec);
                        }
                        int days = DateUtil.getDateDiff(repSt, endDate, (data.getAllDay() == 1));
                        if (repStMs < weekStartCalMs) {
                            di = 0;
                            final long endDMs = endDate.getTimeInMillis();
                            if (endDMs < weekStartNextCalMs) {
                                days = DateUtil.changeMillDay(endDate.getTimeInMillis() - weekStartCalMs);
                            } else {
                                days = NUMBER_OF_DAY_WEEK;
                            }
                            // Even after the carry-over calculation, the span never exceeds one
                            // row.
                            if (days > NUMBER_OF_DAY_WEEK) {
                                days = NUMBER_OF_DAY_WEEK;
                            }
                        }
                        if (NUMBER_OF_DAY_WEEK - di < days) {
                            days = NUMBER_OF_DAY_WEEK - di;
                        }
                        checkGridDrawLabel(c, data, di, wi, days);
                    }
                } else {
                    // WEEKOFMONTH
                    if (data.getByDay().size() > 0) {

                        // Only the first byDay entry is used. byDay + 1 is passed as the weekday,
                        // so 0 maps to Calendar.SUNDAY.
                        final int wom = data.getWeekOfMonth();
                        int di = data.getByDay().get(0);

                        final Calendar womCal = DateUtil.getCalendarWeekOfMonthAndDay(repSt, wom, di+1);
                        // 週番号がその日までに存在する時のみ処理する。
                        if (womCal != null) {
                            // womCal is this month's chosen weekday occurrence. It is tested
                            // against the row bounds the same way as the day-of-month mode.
                            long womCalMs = womCal.getTimeInMillis();
                            if (!isDeletedDate(womCal, data) && (womCalMs + duration) > weekStartCalMs
                                    && womCalMs < weekStartNextCalMs) {
                                if (data.getAllDay() != 1) {
                                    womCal.setTimeZone(TimeZone.getDefault());
                                }
                                di = womCal.get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
                                womCal.setTimeZone(data.getEventTimeZone());
                                if (di < 0) {
                                    di += NUMBER_OF_DAY_WEEK;
                                }
                                final Calendar endDate = (Calendar) womCal.clone();

                                // 期間がある場合は終了日時を進める
                                if (duration > 0) {
                                    final int dur = (int) (duration / 1000L);
                                    endDate.add(Calendar.SECOND, dur);
                                }
                                int days = DateUtil.getDateDiff(womCal, endDate, (data.getAllDay() == 1));
                                if (womCalMs < weekStartCalMs) {
                                    di = 0;
                                    final long endDateMs = endDate.getTimeInMillis();
                                    if (endDateMs < weekStartNextCalMs) {
                                        // For an occurrence carried over from an earlier row, this
                                        // mode counts the span as a date difference from the row
                                        // start.
                                        days = DateUtil.getDateDiff(weekStartCal, endDate, (data.getAllDay() == 1));
                                    } else {
                                        days = NUMBER_OF_DAY_WEEK;
                                    }
                                }
                                if (NUMBER_OF_DAY_WEEK - di < days) {
                                    days = NUMBER_OF_DAY_WEEK - di;
                                }
                                checkGridDrawLabel(c, data, di, wi, days);
                            }
                        }
                    }
                }

                // Each step rebuilds from the original start plus the running total of months.
                // Clamping in one short month therefore does not carry on: a start on the 31st
                // plus 1 month lands on the 28th or 29th, but plus 2 months lands on the 31st
                // again.
                repSt.setTimeInMillis(data.getStartTime().getTimeInMillis());
                if (data.getByMonthDay() == 0) {
                    // In weekday mode each generated month is reset to its 1st, so womCal is
                    // searched from the month start.
                    repSt.clear(Calendar.DAY_OF_MONTH);
                    repSt.set(Calendar.DAY_OF_MONTH, 1);
                }
                intervalAdd += interval;

                repSt.add(Calendar.MONTH, intervalAdd);
                count++;
            }

            weekStartCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
            weekStartNextCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
        }
    }

    /**
     * 繰り返しの毎年単位の配置を行う。
     *
     * @param c
     * @param data
     */
    private void drawRepeatYearly(final Canvas c, final CalendarData data) {
        // Yearly repeats. Occurrences are the start date plus multiples of interval years,
        // generated again for every week row and kept only when they keep the original day of
        // month.
        final Calendar weekStartCal = (Calendar) startCal.clone();
        final Calendar weekStartNextCal = (Calendar) startCal.clone();
        if (data.getAllDay() == 1) {
            int offset = (weekStartCal.get(Calendar.ZONE_OFFSET) + weekStartCal.get(Calendar.DST_OFFSET));
            weekStartCal.add(Calendar.MILLISECOND, offset);
            offset = (weekStartNextCal.get(Calendar.ZONE_OFFSET) + weekStartNextCal.get(Calendar.DST_OFFSET));
            weekStartNextCal.add(Calendar.MILLISECOND, offset);
        }
        weekStartNextCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
        final int repCount = data.getRepeatCount();
        for (int wi = 0; wi < NUMBER_OF_WEEK_MONTH; wi++) {
            clipCanvas(c, wi);
            final long weekStartCalMs = weekStartCal.getTimeInMillis();
            final long weekStartNextCalMs = weekStartNextCal.getTimeInMillis();
            int count = 0;
            final Calendar repSt = (Calendar) data.getStartTime().clone();
            repSt.setTimeZone(data.getEventTimeZone());
            Calendar repEd;
            if (data.getUntil() == null) {
                repEd = (Calendar) weekStartNextCal.clone();
            } else {
                repEd = Calendar.getInstance();
                repEd.setTimeInMillis(data.getUntil().toMillis(true));
            }

            long duration = data.getDuration();
            int interval = data.getInterval();
            if (interval == 0) {
                interval = 1;
            }
            // Day of month of the original start, read through the default zone. A start on a leap
            // day is clamped by add(YEAR) to the 28th in other years, fails this match, and is
            // skipped in those years.
            final int monthYearByDate = repSt.getTime().getDate();
            int intervalAdd = 0;
            final long repEdMs = repEd.getTimeInMillis();
            while (repSt.getTimeInMillis() <= repEdMs && (repCount == -1 || count < repCount)) {
                final long repStMs = repSt.getTimeInMillis();
                int date = repSt.getTime().getDate();
                if (!isDeletedDate(repSt, data) && (repStMs + duration) > weekStartCalMs
                        && repStMs < weekStartNextCalMs && monthYearByDate == date) {
                    if (data.getAllDay() != 1) {
                        repSt.setTimeZone(TimeZone.getDefault());
                    }
                    int di = repSt.get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
                    repSt.setTimeZone(data.getEventTimeZone());
                    if (di < 0) {
                        di += NUMBER_OF_DAY_WEEK;
                    }
                    final Calendar endDate = (Calendar) repSt.clone();
                    if (duration > 0) {
                        endDate.add(Calendar.SECOND, (int) (duration / 1000L));
                    }
                    int days = DateUtil.getDateDiff(repSt, endDate, (data.getAllDay() == 1));
                    if (repStMs < weekStartCalMs) {
                        di = 0;
                        if (endDate.getTimeInMillis() < weekStartNextCalMs) {
                            days = DateUtil.changeMillDay(endDate.getTimeInMillis() - weekStartCalMs);
                        } else {
                            days = NUMBER_OF_DAY_WEEK;
                        }
                    }
                    if (NUMBER_OF_DAY_WEEK - di < days) {
                        days = NUMBER_OF_DAY_WEEK - di;
                    }
                    checkGridDrawLabel(c, data, di, wi, days);
                }

                // Rebuilt from the original start plus the running total of years, so one clamped
                // year does not shift later ones.
                repSt.setTimeInMillis(data.getStartTime().getTimeInMillis());
                intervalAdd += interval;

                repSt.add(Calendar.YEAR, intervalAdd);
                count++;
            }

            weekStartCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
            weekStartNextCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
        }
    }

    /**
     * 繰り返しの毎週単位の配置を行う。
     *
     * @param c
     * @param data
     */
    private void drawRepeatWeekly(final Canvas c, final CalendarData data) {
        // Weekly repeats. Each row walks weeks from the Monday on or before the event start.
        // Within each week it places one occurrence for each byDay entry, and it advances interval
        // weeks per step. Here the all-day shift uses only the zone's raw offset, without DST.
        final Calendar weekStartCal = (Calendar) startCal.clone();
        if (data.getAllDay() == 1) {
            weekStartCal.add(Calendar.MILLISECOND, TimeZone.getDefault().getRawOffset());
        }
        final Calendar weekStartNextCal = (Calendar) weekStartCal.clone();
        weekStartNextCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
        // One Calendar is reused across rows. It is reset to the event start at the top of each
        // row.
        final Calendar repSt = Calendar.getInstance();
        final int repCount = data.getRepeatCount();
        for (int wi = 0; wi < NUMBER_OF_WEEK_MONTH; wi++) {
            clipCanvas(c, wi);
            final long weekStartCalMs = weekStartCal.getTimeInMillis();
            final long weekStartNextCalMs = weekStartNextCal.getTimeInMillis();
            int count = 0;
            repSt.setTimeInMillis(data.getStartTime().getTimeInMillis());
            repSt.setTimeZone(data.getEventTimeZone());
            // Steps back at most six days to the Monday on or before the start, which anchors
            // every generated week.
            for (int i = 0; i < NUMBER_OF_DAY_WEEK; i++) {
                if (Calendar.MONDAY == repSt.get(Calendar.DAY_OF_WEEK)) {
                    break;
                }
                repSt.add(Calendar.DATE, -1);
            }
            Calendar repEd;
            if (data.getUntil() == null) {
                repEd = (Calendar) weekStartNextCal.clone();
            } else {
                repEd = Calendar.getInstance();
                repEd.setTimeInMillis(data.getUntil().toMillis(true));
            }
            long duration = data.getDuration();
            int interval = data.getInterval();
            if (interval == 0) {
                interval = 1;
            }
            final long repEdMs = repEd.getTimeInMillis();
            while (repSt.getTimeInMillis() <= repEdMs && (repCount == -1 || count < repCount)) {
                Calendar wstartCal = Calendar.getInstance();
                wstartCal.setTimeZone(data.getEventTimeZone());
                // Each byDay value is placed by its offset from Monday, value + 1 - MONDAY days. A
                // value of 3 gives 2 days, Wednesday. A value of 0 gives -1, and the next step
                // adds seven so it becomes the Sunday ending that week.
                for (int i = 0, len = data.getByDay().size(); i < len; i++) {
                    wstartCal.setTimeInMillis(repSt.getTimeInMillis());
                    wstartCal.add(Calendar.DATE, data.getByDay().get(i) + 1 - Calendar.MONDAY);
                    if (data.getByDay().get(i) == 0) {
                        wstartCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
                    }
                    long wstartCalMs = wstartCal.getTimeInMillis();
                    if (data.getAllDay() != 1) {
                        wstartCal.setTimeZone(TimeZone.getDefault());
                    }
                    int di = wstartCal.get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
                    wstartCal.setTimeZone(data.getEventTimeZone());
                    if (di < 0) {
                        di += NUMBER_OF_DAY_WEEK;
                    }
                    // Weekdays that fall before the event start in the first anchored week are
                    // skipped and not counted.
                    if (data.getStartTime().getTimeInMillis() <= wstartCalMs) {
                        // Each weekday occurrence, not each week, counts toward repCount.
                        if (repCount != -1 && count >= repCount) {
                            break;
                        }
                        count++;

                        // While the device zone is in DST at the row start, the lower bound for an
                        // occurrence's end is raised by the DST savings.
                        long dst = 0;
                        if ((TimeZone.getDefault()).inDaylightTime(weekStartCal.getTime())) {
                            dst = TimeZone.getDefault().getDSTSavings();
                        }
                        if (!isDeletedDate(wstartCal, data) && (wstartCalMs + duration) > (weekStartCalMs + dst)
                                && wstartCalMs < weekStartNextCalMs) {
                            final Calendar endDate = (Calendar) wstartCal.clone();
                            if (duration > 0) {
                                endDate.add(Calendar.SECOND, (int) (duration / 1000L));
                            }
                            int days = DateUtil.getDateDiff(wstartCal, endDate, (data.getAllDay() == 1));
                            if (wstartCalMs < weekStartCalMs) {
                                di = 0;

                                if (endDate.getTimeInMillis() < weekStartNextCalMs) {
                                    days = DateUtil.changeMillDay(endDate.getTimeInMillis() - weekStartCalMs);
                                } else {
                                    days = NUMBER_OF_DAY_WEEK;
                                }
                            }
                            if (NUMBER_OF_DAY_WEEK - di < days) {
                                days = NUMBER_OF_DAY_WEEK - di;
                            }
                            checkGridDrawLabel(c, data, di, wi, days);
                        }
                    }
                }

                // Steps to the next anchored Monday, interval weeks on.
                repSt.add(Calendar.DATE, interval * NUMBER_OF_DAY_WEEK);
            }
            weekStartCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
            weekStartNextCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
        }
    }

    /**
     * Span in cells from a start and a duration. It is at least 1 and clamped to the cells left in
     * the row from daysIndex.
     */
    @Deprecated
    private static int getDays(final Calendar start, final long duration, final int daysIndex) {
        int days = DateUtil.getDateDiff(start, duration);
        if (days < 1) {
            days = 1;
        }
        if (NUMBER_OF_DAY_WEEK - daysIndex < days) {
            days = NUMBER_OF_DAY_WEEK - daysIndex;
        }
        return days;
    }

    /**
     * Cell of a date: the whole-day difference from startCal, split into column and row. A
     * difference of 10 gives column 3, row 1. Java division truncates toward zero, so -1 gives
     * column -1, row 0, and 45 gives row 6.
     */
    private Location getLocation(final Calendar cal) {
        final int diff = DateUtil.getDateDiff(startCal, cal);
        final int x = diff % NUMBER_OF_DAY_WEEK;
        final int y = diff / NUMBER_OF_DAY_WEEK;
        return new Location(x, y);
    }

    /**
     * @param subCal 判定する日時
     * @param data
     * @return 削除日、または繰り返し終了日以降の場合true
     *
     */
    private boolean isDeletedDate(Calendar subCal, final CalendarData data) {
        // For all-day events the until limit is moved by startCal's zone and DST offset, matching
        // the shift applied to the row bounds.
        int offset = 0;
        if (data.getAllDay() == 1) {
            offset = (startCal.get(Calendar.ZONE_OFFSET) + startCal.get(Calendar.DST_OFFSET));
        }

        final List<CalendarData> deleteList = data.getDeleteDay();
        // The until check is inside this loop, so it applies only when the event has at least one
        // deleted day. Otherwise the callers' repEd bounds the occurrences.
        for (CalendarData deleteData : deleteList) {
            if (data.getUntil() != null
                    && subCal.getTimeInMillis() > data.getUntil().toMillis(false) + offset) {
                return true;
            }
            // All-day occurrences match a deleted day by year, month and date read in subCal's own
            // zone.
            if (data.getAllDay() == 1
                    && subCal.get(Calendar.YEAR) == deleteData.getStartTime().get(Calendar.YEAR)
                    && subCal.get(Calendar.MONTH) == deleteData.getStartTime().get(Calendar.MONTH)
                    && subCal.get(Calendar.DATE) == deleteData.getStartTime().get(Calendar.DATE)) {
                return true;
            }
            // Also matches by year, month and date read through Date, which uses the default zone.
            // The two zones can give different dates for the same instant.
            if (subCal.getTime().getYear() == deleteData.getStartTime().getTime().getYear() &&
                    subCal.getTime().getMonth() == deleteData.getStartTime().getTime().getMonth() &&
                    subCal.getTime().getDate() == deleteData.getStartTime().getTime().getDate()) {
                return true;
            }
        }
        return false;
    }

    /*
     * (非 Javadoc)
     *
     * @see jp.co.velbemex.android.elenote.appwidget.WidgetUpdater#createBitmap()
     */
    @Override
    Bitmap createBitmap() {
        // Entry point used through WidgetUpdater. It delegates to the full drawing pass.
        return createBitmpaMain();
    }

    /**
     * Record of one placed event label for tests. It holds the column, the week row, the span in
     * cells and whether the background style was used.
     */
    public final class DrawLocation {
        public int testDayIndex;
        public int testWeekIndex;
        public int testDays;
        public boolean testBg;

        public DrawLocation(int di, int wi, int day, boolean bg) {
            testDayIndex = di;
            testWeekIndex = wi;
            testDays = day;
            testBg = bg;
        }
    }

    /**
     * Returns null when unitTest was false or no event label was placed.
     */
    public ArrayList<DrawLocation> getDrawLocations() {
        return drawLocations;
    }
}
