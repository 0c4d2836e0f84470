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
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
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
 * Subclass of WidgetUpdater; the only override is createBitmap near the end, which delegates to
 * createBitmpaMain.
 */
public final class DrawWeekly extends WidgetUpdater {

    private static final String TAG = DrawWeekly.class.getSimpleName();

    // 基準値
    private static final int NUMBER_OF_DAY_WEEK = 7;// 依存関係有
    /**
     * Used as the divisor that turns a 10..100 background alpha into a MAIN_ALPHA index, and as
     * the threshold below which day and week numbers get a leading space.
     */
    private static final int TEN = 10;

    // サイズ基準
    // 明細
    private static final float OFFSET_LEFT = 7f;
    /**
     * The size constants in this block are density-independent units that the constructor
     * multiplies by den. OFFSET_BOTTOM is the margin kept below the body and is subtracted from h
     * when mainH is derived.
     */
    private static final int OFFSET_BOTTOM = 13;
    private static final float OFFSET_RIGHT = 7f;
    /**
     * Added on top of the date-number position, so rokuyo text sits to the right of the day number
     * on the same baseline; the week number uses the wider offset below.
     */
    private static final float TEXT_ROKUYO_OFFSET_LEFT = 14f;
    private static final float TEXT_WEEK_OF_YEAR_OFFSET_LEFT = 30f;

    private static final float DATE_BG_TEXT_SIZE = 10f;
    private static final float DATE_BG_TEXT_OFFSET_TOP = 23f;
    private static final float DATE_BG_TEXT_OFFSET_LEFT = 2.5f;

    /**
     * Raw pixels, not scaled by den; subtracted from the landscape width only, and only when
     * Build.MODEL matches one of the two model constants.
     */
    private static final int CORRECT_H = 80;

    private static final float HEAD_TEXT_SIZE = 11f;
    private static final float HEAD_TEXT_OFFSET_TOP = 2f;
    private static final float HEAD_TEXT_OFFSET_LEFT = 15f;
    private static final int HEAD_HEIGHT_PORTLATE = 19;
    private static final int HEAD_HEIGHT_LANDSCAPE = 19;

    private static final int HEAD_WEEK_HEIGHT = 15;
    private static final float WEEK_TEXT_SIZE = 9f;
    private static final float HEAD_WEEK_OFFSET_TOP = 9f;

    private static final float TITLE_TEXT_SIZE = 8f;
    private static final float TEXT_ROKUYO_SIZE = 8f;
    private static final float TITLE_TEXT_OFFSET_TOP = 9f;
    private static final float TITLE_TEXT_OFFSET_LEFT_MARKER = 5f;
    private static final float TITLE_TEXT_OFFSET_LEFT_BG = 3f;
    /**
     * Per-cell sizes: the constructor multiplies the scaled width by col and the scaled height by
     * row to get the whole bitmap.
     */
    private static final int MAIN_WIDTH_PORTLATE = 80;
    private static final int MAIN_HEIGHT_PORTLATE = 100;
    private static final int LABEL_OFFSET_TOP_PORTLATE = 24;
    private static final int MAIN_WIDTH_LANDSCAPE = 115;
    private static final int MAIN_HEIGHT_LANDSCAPE = 85;
    private static final int LABEL_OFFSET_TOP_LANDSCAPE = 24;

    /**
     * The text size setting is accepted from 6 to 10 and anything outside falls back to 8. The
     * difference from 8 becomes textSizeOffset, which is added to the title size and the title
     * baseline.
     */
    private static final int TEXT_SIZE_SETTING_DEFAULT = 8;
    private static final int TEXT_SIZE_SETTING_MAX = 10;
    private static final int TEXT_SIZE_SETTING_MIN = 6;

    /**
     * Calendar.SUNDAY and Calendar.SATURDAY values, painted with the day-off bitmap by
     * drawDayoffBg.
     */
    private static final int[] OFF_DAYS = {1, 7};// 日, 土

    /**
     * Indexed by col (1..4) to give the number of day columns: 1, 3, 5 or 7. Index 0 is never used
     * because the constructor rejects col 0.
     */
    private static final int[] DISP_DAYS = {0, 1, 3, 5, 7};// 依存関係有

    /**
     * Upper bound checked in the constructor. COLS_MAX also marks the 7-day layout, the only one
     * that honours the configured first day of the week.
     */
    private static final int ROWS_MAX = 4;// 依存関係有

    private static final int COLS_MAX = 4;// 依存関係有

    /**
     * Ten panel alpha levels, chosen by setup as MAIN_ALPHA[bgAlpha / 10 - 1]. A setting of 80
     * gives index 7 and alpha 237; a setting of 100 gives 255.
     */
    private static final int[] MAIN_ALPHA = {174, 183, 192, 201, 210, 219, 228, 237, 246, 255};

    /**
     * Valid background alpha settings are 10..100; setup replaces out-of-range values with the
     * default instead of clamping them.
     */
    private static final int BG_ALPHA_MAX = 100;

    private static final int BG_ALPHA_MIN = 10;

    private static final int BG_ALPHA_DEFAULT = 80;

    /**
     * Paint alpha for the translucent holiday and weekend bitmap.
     */
    private static final int DAYOFF_BG_ALPHA = 128;

    /**
     * Alpha of the nine-patch that highlights today's column.
     */
    private static final int TODAY_BG_ALPHA = 202;

    /**
     * Compared against Build.MODEL in the constructor to decide whether correctH is applied.
     */
    private static final String MODEL_IS01 = "IS01";

    private static final String MODEL_SH10B = "SH-10B";

    /**
     * Shared by every BitmapFactory.decodeResource call in this class; the constructor sets
     * inPurgeable on it before any decode runs.
     */
    private final BitmapFactory.Options opts = new BitmapFactory.Options();

    private final Context context;

    /**
     * Default paint used only to blit finished label bitmaps onto the main canvas.
     */
    private final Paint p;
    private final Paint paintHead;

    /**
     * Shared by all label bitmaps. getLabel and getLabelTodo set its color before each drawText,
     * so a color never carries over from one label to the next.
     */
    private final Paint paintLabelTitle;

    /**
     * Shared by the date numbers and the week number; each user sets the color right before
     * drawing.
     */
    private final Paint paintDate;

    private final Paint paintWeekHead;

    private WidgetResourceManager wResourceManager;

    /**
     * Stays 0 unless the model check in the constructor sets it.
     */
    private int correctH;
    /**
     * Total bitmap width in pixels; for example, portrait with col 4 at den 1.5 gives (int)(80 *
     * 1.5) * 4 = 480.
     */
    private int w;
    /**
     * Total bitmap height in pixels; the body height mainH is what remains after headH, headWeekH
     * and the bottom margin.
     */
    private int h;
    private int headH;
    private int headWeekH;
    private int mainH;
    /**
     * Number of label rows that fit in one day column; also the second dimension of grid.
     */
    private int showMax;

    /**
     * Distance from headH down to the top of the first label row.
     */
    private float offsetLabelTop;

    /**
     * Height of one label row and of every label bitmap: the title text height plus 1 * den of
     * spacing.
     */
    private float labelHRow;

    private final int row;// 依存関係有
    private final int col;// 依存関係有
    /**
     * Number of day columns actually shown, taken from DISP_DAYS[col]; every loop over visible
     * days and every span clip uses it.
     */
    private final int dispDays;
    /**
     * Width of one day column in pixels; column i starts at dayW * i + offsetLeft.
     */
    private final int dayW;// 依存関係有

    // カレンダー
    private final boolean[][] grid;

    /**
     * den-scaled copies of the offset constants, computed once in the constructor.
     */
    private final float offsetBottom;
    private final float offsetLeft;
    private final float offsetDateBgTextTop;
    private final float offsetDateBgTextLeft;
    private final float offsetHeadTextTop;
    private final float offsetHeadTextLeft;
    private final float offsetTitleTextBgLeft;
    private final float offsetTitleTextTop;
    private final float offsetTitleTextMarkerLeft;
    private final float offsetWeekOfYearTextLeft;
    private final float offsetRokuyoTextLeft;
    private final float offsetHeadWeekTop;

    /**
     * First shown day. In the 7-day layout the constructor moves it back to the configured week
     * start, then passes it to DateUtil.doTimeZero before its millis are cached.
     */
    private final Calendar startCal;
    /**
     * Calendar day-of-week constant of column 0. setup may leave -1, which the constructor
     * replaces with today's weekday. Column indices are then derived as weekday - startDayOfWeek,
     * plus 7 when negative.
     */
    private int startDayOfWeek;
    private final long startCalMs;
    /**
     * Exclusive end of the window, dispDays days after startCal; for example, a 5-day widget
     * starting Monday ends at the start of the following Saturday.
     */
    private final Calendar endCal;
    private final long endCalMs;

    /**
     * Rokuyo index for each of 7 days starting at startCal, where -1 means none for that day; only
     * set when isRokuyoDraw.
     */
    private int[] rokuyoIds;
    /**
     * Stays null unless rokuyo drawing is on; drawRokuyo is only called in that case.
     */
    private String[] rokuyoTitle = null;

    /**
     * Lies in the range -2..2 after setup's validation.
     */
    private int textSizeOffset;

    private Paint paintRokuyo;

    /**
     * Passed to ContentReader.getList to choose which calendars to read; null when the settings
     * could not be loaded.
     */
    private List<GroupData> groupDataList;

    private boolean isRokuyoDraw;
    private boolean isTodoExecuteDraw;
    private boolean isTodoTermDraw;
    private boolean isTodoCompDraw;
    private boolean isWeekOfYearDraw;
    /**
     * Panel alpha taken from MAIN_ALPHA, set in setup.
     */
    private int alpha;

    /**
     * Decoded just before drawTodoData and recycled right after, so getLabelTodo may only run
     * inside that window.
     */
    private Bitmap todoDo;
    private Bitmap todoUndo;

    // UnitTest
    public boolean unitTest = false;
    /**
     * Last label placement recorded by checkGridDrawLabel, only while unitTest is true.
     */
    private DrawLocation drawLocation = null;

    /**
     * Geometry and the date window are fixed here and do not change for the life of the instance.
     */
    public DrawWeekly(Context context, boolean isPortlate, float den, int col, int row) {
        // Rejecting col 0 also keeps DISP_DAYS[0] = 0 away from the division that computes dayW.
        if (col <= 0 || col > COLS_MAX || row <= 0 || row > ROWS_MAX) {
            throw new IllegalArgumentException("invalid value cols=" + col + " rows=" + row);
        }
        this.context = context;
        wResourceManager = new WidgetResourceManager(this.context);

        // setup below must run before the paints, the geometry and the start-day search that
        // follow, because it sets the textSizeOffset, startDayOfWeek, alpha and rokuyo and
        // week-number flags they read.
        this.col = col;
        this.row = row;

        // 設定値取得
        setup(context, col, row);

        // For example, col 3 gives 5 day columns.
        dispDays = DISP_DAYS[col];// 実際に表示する日数

        p = new Paint();

        paintHead = new Paint();
        paintHead.setTextSize(HEAD_TEXT_SIZE * den);
        paintHead.setAntiAlias(true);
        paintHead.setColor(wResourceManager.getWindowTitleColor());

        paintLabelTitle = new Paint();
        // Title text grows or shrinks with the text size setting; a setting of 10 gives offset 2
        // and a size of 10 * den.
        paintLabelTitle.setTextSize((TITLE_TEXT_SIZE + textSizeOffset) * den);
        paintLabelTitle.setAntiAlias(true);
        Paint.FontMetrics fm = paintLabelTitle.getFontMetrics();
        // fm.top is negative, so this sum is the full line height from the highest glyph top to
        // the lowest bottom; it drives showMax and labelHRow.
        float textHight = Math.abs(fm.top) + fm.bottom;

        paintDate = new Paint();
        paintDate.setTextSize(DATE_BG_TEXT_SIZE * den);
        paintDate.setAntiAlias(true);

        paintWeekHead = new Paint();
        paintWeekHead.setColor(wResourceManager.getWeekHeadWeekOfDayColor());
        paintWeekHead.setTextSize(WEEK_TEXT_SIZE * den);
        paintWeekHead.setAntiAlias(true);

        opts.inPurgeable = true;

        // correctH is only used in the landscape branch below.
        if (Build.MODEL.equals(MODEL_IS01) || Build.MODEL.equals(MODEL_SH10B)) {
            // 一部機種は横幅を補正する
            correctH = CORRECT_H;
        }

        if (isPortlate) {
            // Each cell size is truncated to whole pixels before multiplying. For example,
            // portrait at den 1.5 with col 4 and row 2: w = 120 * 4 = 480, h = 150 * 2 = 300,
            // headH = 28, headWeekH = 22, mainH = (int)(300 - 28 - 22 - 19.5) = 230.
            w = (int) (MAIN_WIDTH_PORTLATE * den) * col;
            h = (int) (MAIN_HEIGHT_PORTLATE * den) * row;
            headH = (int) (HEAD_HEIGHT_PORTLATE * den);
            headWeekH = (int) (HEAD_WEEK_HEIGHT * den);
            mainH = (int) (h - headH - headWeekH - OFFSET_BOTTOM * den);
            // The row count allows 2 pixels of spacing per row; with a text height of 14, 230 / 16
            // gives 14 rows.
            showMax = (int) (mainH / (2.0F + textHight));
            offsetLabelTop = LABEL_OFFSET_TOP_PORTLATE * den;
        } else {
            w = (int) (MAIN_WIDTH_LANDSCAPE * den) * col;
            // correctH is 0 on most devices, leaving the width unchanged.
            w = w - correctH;
            h = (int) (MAIN_HEIGHT_LANDSCAPE * den) * row;
            headH = (int) (HEAD_HEIGHT_LANDSCAPE * den);
            headWeekH = (int) (HEAD_WEEK_HEIGHT * den);
            mainH = (int) (h - headH - headWeekH - OFFSET_BOTTOM * den);
            showMax = (int) (mainH / (2.0F + textHight));
            offsetLabelTop = LABEL_OFFSET_TOP_LANDSCAPE * den;
        }
        labelHRow = textHight + 1.0f * den;

        // The left and right margins (2 * OFFSET_LEFT) are removed before splitting the width
        // evenly. For example, w 480 at den 1.5 over 7 days gives (480 - 21) / 7 = 65, leaving 4
        // pixels unused.
        dayW = (w - (int) (2.0F * OFFSET_LEFT * den)) / dispDays;
        // Always 7 day columns wide. Slots in columns at or beyond dispDays start false and are
        // never set true, so labels aimed there never find room; a 3-day widget, for example,
        // blocks columns 3..6.
        grid = new boolean[NUMBER_OF_DAY_WEEK][showMax];
        for (int i = 0; i < NUMBER_OF_DAY_WEEK; i++) {
            Arrays.fill(grid[i], (i < dispDays) ? true : false);
        }

        offsetBottom = OFFSET_BOTTOM * den;
        offsetLeft = OFFSET_LEFT * den;
        offsetDateBgTextTop = DATE_BG_TEXT_OFFSET_TOP * den;
        offsetDateBgTextLeft = DATE_BG_TEXT_OFFSET_LEFT * den;
        offsetHeadTextTop = HEAD_TEXT_OFFSET_TOP * den;
        offsetHeadTextLeft = HEAD_TEXT_OFFSET_LEFT * den;
        offsetTitleTextBgLeft = TITLE_TEXT_OFFSET_LEFT_BG * den;
        offsetTitleTextTop = (TITLE_TEXT_OFFSET_TOP + textSizeOffset) * den;
        offsetTitleTextMarkerLeft = TITLE_TEXT_OFFSET_LEFT_MARKER * den;
        offsetWeekOfYearTextLeft = TEXT_WEEK_OF_YEAR_OFFSET_LEFT * den;
        offsetRokuyoTextLeft = TEXT_ROKUYO_OFFSET_LEFT * den;
        offsetHeadWeekTop = HEAD_WEEK_OFFSET_TOP * den;

        startCal = Calendar.getInstance();

        // -1 means start at today. Otherwise the loop steps back at most 6 days to the configured
        // weekday; for example, today Wednesday (4) with start Monday (2) steps back twice.
        if (startDayOfWeek == -1) {
            startDayOfWeek = startCal.get(Calendar.DAY_OF_WEEK);
        } else {
            for (int i = 0; i < NUMBER_OF_DAY_WEEK; i++) {
                if (startCal.get(Calendar.DAY_OF_WEEK) == startDayOfWeek) {
                    break;
                }
                startCal.add(Calendar.DAY_OF_MONTH, -1);
            }
        }

        // startCalMs and endCal are taken after this call, so both carry its result.
        DateUtil.doTimeZero(startCal);
        startCalMs = startCal.getTimeInMillis();

        // Cloned so that moving the end does not move startCal.
        endCal = (Calendar) startCal.clone();
        endCal.add(Calendar.DAY_OF_MONTH, dispDays);
        endCalMs = endCal.getTimeInMillis();

        System.gc();

        // Rokuyo data is computed once for the whole window; setup has already turned this flag
        // off outside the Japan locale.
        if (isRokuyoDraw) {
            rokuyoTitle = context.getResources().getStringArray(R.array.rokuyo_array);

            DateUtil.Rokuyo rok = DateUtil.Rokuyo.getInstance(context);
            Calendar cal = (Calendar) startCal.clone();
            // Passes a clone so the call cannot change startCal; 7 ids are requested even when
            // fewer days are shown.
            rokuyoIds = rok.getRokuyoIds(cal, NUMBER_OF_DAY_WEEK);

            paintRokuyo = new Paint();
            paintRokuyo.setColor(wResourceManager.getRokuyoColor());
            paintRokuyo.setTextSize(TEXT_ROKUYO_SIZE * den);
            paintRokuyo.setAntiAlias(true);
        }
    }

    /**
     * Reads the widget's settings into fields, and any exception while loading them switches every
     * setting it covers to a default. Must run before the geometry code in the constructor.
     */
    private void setup(Context context, int col, int row) {
        int bgAlpha;
        int textSize;

        // ウィジェット識別コード
        int widgetCode = 2 << 8
                | col << 4 | row;

        // Settings are keyed by widgetCode = 2 << 8 | col << 4 | row, so each column and row
        // combination has its own settings; for example, col 4 and row 2 give 512 | 64 | 2 = 578.
        try {
            WidgetSettingData wsd = new WidgetSettingData(context, widgetCode);
            WidgetSettingData.CalendarSettingData csd = wsd.getCalendarSettingData();

            bgAlpha = wsd.getBackgroundAlpha();
            if (bgAlpha < BG_ALPHA_MIN || bgAlpha > BG_ALPHA_MAX) {
                bgAlpha = BG_ALPHA_DEFAULT;
            }

            textSize = wsd.getTextSize();
            if (textSize < TEXT_SIZE_SETTING_MIN || textSize > TEXT_SIZE_SETTING_MAX) {
                textSize = TEXT_SIZE_SETTING_DEFAULT;
            }

            startDayOfWeek = csd.getStartWeek();
            isRokuyoDraw = csd.isVisibleRokuyo();
            isWeekOfYearDraw = csd.isVisibleWeekNum();
            groupDataList = csd.getGroupList();
        } catch (Exception e) {
            e.printStackTrace();
            bgAlpha = BG_ALPHA_DEFAULT;
            startDayOfWeek = -1;
            if (col == COLS_MAX) {
                startDayOfWeek = Calendar.SUNDAY;
            }
            isRokuyoDraw = false;
            isWeekOfYearDraw = false;
            textSize = TEXT_SIZE_SETTING_DEFAULT;
            groupDataList = null;
        }

        // Narrower layouts ignore the configured start day and always begin today.
        if (col != COLS_MAX) {
            startDayOfWeek = -1;
        }

        // アルファ値
        alpha = MAIN_ALPHA[bgAlpha / TEN - 1];

        textSizeOffset = textSize - TEXT_SIZE_SETTING_DEFAULT;

        // 六曜の表示
        if (!Locale.getDefault().equals(Locale.JAPAN)) {
            // Overrides the widget setting: rokuyo is drawn only when the default locale equals
            // Locale.JAPAN.
            isRokuyoDraw = false;
        }

        // 共通設定値を取得
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // These three flags come from the default shared preferences, apply to all widgets, and
        // default to true when unset.
        isTodoExecuteDraw = sp.getBoolean("show_execute", true);
        isTodoTermDraw = sp.getBoolean("show_term", true);
        isTodoCompDraw = sp.getBoolean("show_compTask", true);
    }

    /**
     * 週表示カレンダーのBitmapを生成する
     */
    private Bitmap createBitmpaMain() {

        // BG
        Bitmap main = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas canvasMain = new Canvas(main);

        // The panel nine-patch is stretched over the whole bitmap and faded with the alpha from
        // setup.
        Bitmap panel = BitmapFactory.decodeResource(
                wResourceManager.getmResources(),
                wResourceManager.getmWwPanel(),
                opts);
        NinePatchDrawable npdPanel = new NinePatchDrawable(
                context.getResources(),
                panel,
                panel.getNinePatchChunk(),
                new Rect(0, 0, panel.getWidth(), panel.getHeight()),
                null);
        npdPanel.setBounds(0, 0, w, h);
        npdPanel.setAlpha(alpha);
        npdPanel.draw(canvasMain);

        // 年月
        String[] monthLabel = context.getResources().getStringArray(R.array.appwidget_month_names);
        // Draws the month name above the first shown day and again wherever the month changes. For
        // example, a week starting Jan 29 gets January at column 0 and February at column 3. The x
        // position adds offsetHeadTextTop, and the baseline is offsetHeadTextLeft.
        Calendar cal = (Calendar) startCal.clone();
        int month = -1;
        for (int i = 0; i < dispDays; i++) {
            int m = cal.get(Calendar.MONTH);
            if (month != m) {
                canvasMain.drawText(monthLabel[m],
                        (dayW * i)
                                + offsetLeft
                                + offsetHeadTextTop,
                        offsetHeadTextLeft,
                        paintHead);
                month = m;
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Day-off colors go before today's highlight so the highlight stays on top, and both go
        // before the date numbers so the numbers remain visible.
        drawWeekHead(canvasMain);
        drawDivider(canvasMain);
        drawDayoffBg(canvasMain);
        drawTodayBg(canvasMain);
        drawDateBg(canvasMain);
        if (isWeekOfYearDraw) {
            drawWeekOfYear(canvasMain);
        }

        // 六曜
        if (isRokuyoDraw) {
            drawRokuyo(canvasMain);
        }

        // カレンダー
        List<CalendarData> dataList = new ArrayList<CalendarData>();
        try {
            ContentReader cl = new ContentReader(context);
            dataList = cl.getList(startCal, endCal, groupDataList);
        } catch (Exception e) {
            LogWriter.e(TAG, e.getMessage(), e);
        }

        clipCanvas(canvasMain);// ここからはclip
        // Events claim grid slots in list order, so earlier entries get the upper rows and later
        // ones may find no room.
        for (CalendarData data : dataList) {
            CalendarDataDebugger.d(data);

            // A repeating event whose frequency is none of the four strings is not drawn.
            if (data.isRepeat()) { // 繰り返し
                String freq = data.getFreq();
                if (freq.equals("WEEKLY")) { // 毎週
                    drawRepeatWeekly(canvasMain, data);
                }
                if (freq.equals("YEARLY")) { // 毎年
                    drawRepeatYearly(canvasMain, data);
                }
                if (freq.equals("MONTHLY")) { // 毎月
                    drawRepeatMonthly(canvasMain, data);
                }
                if (freq.equals("DAILY")) { // 毎日
                    drawRepeatDaily(canvasMain, data);
                }
            } else { // 繰り返し無し
                drawNormal(canvasMain, data);
            }
        }

        // ToDo
        try {
            todoDo = BitmapFactory.decodeResource(wResourceManager.getmResources(),
                    wResourceManager.getmWmEventTodoDoDrawableId(), opts);
            todoUndo = BitmapFactory.decodeResource(wResourceManager.getmResources(),
                    wResourceManager.getmWmEventTodoUnDoDrawableId(), opts);

            List<TodoData> todoList = ContentReaderTodo.getTodoData(context,
                    startCal.getTimeInMillis(), endCal.getTimeInMillis());
            drawTodoData(canvasMain, todoList);

            todoDo.recycle();
            todoUndo.recycle();
        } catch (Exception e) {
            LogWriter.e(TAG, " todo read error", e);
        }

        return main;
    }

    /**
     * 以下の描画時に canvas clip する。
     */
    private void clipCanvas(Canvas c) {
        // Limits all later drawing on this canvas to the body band between the headers and the
        // bottom margin, cutting off label rows past the bottom.
        c.clipRect(0, headH + headWeekH,
                w, headH + headWeekH + mainH);
    }

    private void drawTodoData(Canvas c, List<TodoData> list) {
        for (TodoData data : list) {
            // 完了済みを表示しない設定
            if (isTodoCompDraw == false && data.getStatus() == 1) {
                // Status 1 counts as complete here and in the icon choice passed to getLabelTodo.
                continue;
            }

            if (isTodoExecuteDraw && data.getExecutionDate() != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(data.getExecutionDate());
                // The column index comes from DateUtil.getDateDiff against startCal; dates outside
                // the window give indexes that checkGridDrawLabel drops.
                int di = DateUtil.getDateDiff(startCal, cal);

                checkGridDrawLabel(c, data, di);
            }

            if (isTodoTermDraw && data.getContractDate() != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(data.getContractDate());
                int di = DateUtil.getDateDiff(startCal, cal);

                checkGridDrawLabel(c, data, di);
            }
        }
    }

    /**
     * rokuyoIds[i] lines up with column i because both start at startCal; only the first dispDays
     * entries are drawn, on the same baseline as the date numbers.
     */
    private void drawRokuyo(Canvas c) {
        Calendar cald = (Calendar) startCal.clone();
        for (int i = 0; i < dispDays; i++) {
            // -1 means no rokuyo is available for the date.
            if (rokuyoIds[i] != -1) {
                c.drawText(rokuyoTitle[rokuyoIds[i]],
                        (dayW * i)
                                + offsetRokuyoTextLeft + offsetDateBgTextLeft
                                + offsetLeft,
                        offsetDateBgTextTop + headH,
                        paintRokuyo);
            }

            cald.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * 週番号
     */
    private void drawWeekOfYear(Canvas c) {
        // Weeks start on Monday, and week 1 is the first Monday-to-Sunday week lying wholly inside
        // the year, so earlier January days count in the previous year's last week.
        Calendar cald = Calendar.getInstance();
        cald.setFirstDayOfWeek(Calendar.MONDAY);
        cald.setMinimalDaysInFirstWeek(NUMBER_OF_DAY_WEEK);
        cald.setTimeInMillis(startCal.getTimeInMillis());
        // i ends at the column of the first Monday on or after startCal, which is where the number
        // is drawn; in a 7-day window starting on Sunday that is column 1.
        int i = 0;
        for (; i < NUMBER_OF_DAY_WEEK; i++) {
            if (Calendar.MONDAY == cald.get(Calendar.DAY_OF_WEEK)) {
                break;
            }
            cald.add(Calendar.DAY_OF_MONTH, 1);
        }

        String woyString;

        paintDate.setColor(wResourceManager.getWeekOfYearColor());
        // Read after the Monday search, so the number belongs to the week starting at that Monday.
        int woy = cald.get(Calendar.WEEK_OF_YEAR);
        // Single digits get a leading space, so 5 becomes " 5" and lines up with two-digit
        // numbers.
        if (woy < TEN) {
            woyString = " " + woy;
        } else {
            woyString = String.valueOf(woy);
        }

        c.drawText(woyString,
                (dayW * i)
                        + offsetWeekOfYearTextLeft + offsetDateBgTextLeft
                        + offsetLeft,
                offsetDateBgTextTop + headH,
                paintDate);
    }

    /**
     * Weekday names are looked up by DAY_OF_WEEK - 1, so the string array is read in Sunday-first
     * order.
     */
    private void drawWeekHead(Canvas c) {
        String[] labelWeek = context.getResources().getStringArray(R.array.appwidget_week_names);
        Calendar cal = (Calendar) startCal.clone();
        final int len = dispDays;
        for (int i = 0; i < len; i++) {
            int idx = cal.get(Calendar.DAY_OF_WEEK) - 1;
            // Centred in the column: column left plus half the column width minus half the text
            // width. For example, dayW 65 and a text width of 11 give 32.5 - 5.5 = 27 from the
            // column's left edge.
            c.drawText(labelWeek[idx],
                    dayW * i
                            + dayW / 2
                            - paintWeekHead.measureText(labelWeek[idx]) / 2
                            + offsetLeft,
                    offsetHeadWeekTop + headH,
                    paintWeekHead);// UseCenter
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private void checkGridDrawLabel(Canvas c, TodoData data, int daysIndex) {
        if (daysIndex < 0 || daysIndex >= NUMBER_OF_DAY_WEEK) {
            return;
        }

        for (int i = 0; i < showMax; i++) {
            if (grid[daysIndex][i]) {
                grid[daysIndex][i] = false;
                // Title
                Bitmap bmpLabel = getLabelTodo(data.getTitle(),
                        data.getStatus() == 1 ? true : false);
                c.drawBitmap(bmpLabel,
                        (dayW * daysIndex) + offsetLeft,
                        (i * labelHRow) + offsetLabelTop + headH,
                        p);
                bmpLabel.recycle();
                break;
            }
        }
    }

    /**
     * グリッドチェック処理とラベル描画
     * 
     * @param daysIndex 日のIndex
     * @param days 日にち数
     */
    private void checkGridDrawLabel(Canvas c, CalendarData data, int daysIndex, int days) {
        // days of 0 means nothing is visible; a daysIndex outside 0..6 is ignored.
        if (daysIndex < 0 || daysIndex >= NUMBER_OF_DAY_WEEK || days == 0) {
            return;
        }

        // Rows are tried top down. A multi-day label needs the same row free in every column it
        // spans, and if any of those slots is taken the row is skipped. For example, with
        // daysIndex 2, days 3, row 0 busy in column 3 and row 1 free, slots (2,1), (3,1) and (4,1)
        // are claimed and the label is 3 * dayW wide.
        for (int i = 0; i < showMax; i++) {
            if (grid[daysIndex][i]) {
                int labelW = dayW;
                if (days > 1) {
                    labelW *= days;
                    for (int k = 0; k < days; k++) {
                        if (!grid[daysIndex + k][i]) {
                            labelW = -1;
                            break;
                        }
                    }
                    if (labelW > 0) {
                        for (int k = 0; k < days; k++) {
                            grid[daysIndex + k][i] = false;
                        }
                    }
                } else {
                    // A single-day label claims the first free slot directly, with labelW left at
                    // one column.
                    grid[daysIndex][i] = false;
                }

                // 空きが足りない行は飛ばす
                if (labelW <= 0) {
                    continue;
                }

                // Non-repeating events with an end time use their real length; repeating events
                // keep getDuration.
                long duration = data.getDuration();
                if (data.getEndTime() != null && data.isRepeat() == false) {
                    duration = data.getEndTime().getTimeInMillis()
                            - data.getStartTime().getTimeInMillis();
                }

                boolean isBg = false;
                // The background style is used for all-day events, for labels spanning several
                // columns, and for timed events lasting at least DateUtil.MS_OF_DAY; anything
                // shorter gets the marker style.
                if ((data.getAllDay() == 1) || (days > 1)) {
                    isBg = true;
                } else {
                    if (0 < duration && 1 <= duration / DateUtil.MS_OF_DAY) {
                        isBg = true;
                    }
                }
                Bitmap bmpLabel = getLabel(data.getTitle(), data.getColor(), labelW, isBg);
                // The label's top-left corner is the start column's left edge and the top of row
                // i.
                c.drawBitmap(bmpLabel,
                        (dayW * daysIndex) + offsetLeft,
                        (i * labelHRow) + offsetLabelTop + headH,
                        p);
                bmpLabel.recycle();

                // テスト時のみ
                if (unitTest) {
                    drawLocation = new DrawLocation(daysIndex, days, isBg);
                }
                // Only the first row that fits gets the label; if no row fits, nothing is drawn.
                return;
            }
        }
    }

    /**
     * Draws a light grey line at the left edge of each column except the first, from below the
     * month header to the bottom margin. It is drawn before clipping, so it crosses the weekday
     * header band.
     */
    private void drawDivider(Canvas c) {
        Paint paintDivider = new Paint();
        paintDivider.setColor(Color.LTGRAY);
        for (int i = 1; i < dispDays; i++) {// 初日には表示しない
            c.drawLine((dayW * i) + offsetLeft,
                    headH,
                    (dayW * i) + offsetLeft,
                    h - offsetBottom,
                    paintDivider);
        }
    }

    /**
     * Highlights today's column over the full body height.
     */
    private void drawTodayBg(Canvas c) {
        Bitmap bodyToday = BitmapFactory.decodeResource(
                wResourceManager.getmResources(),
                wResourceManager.getmWaBodyTodayDrawableId(),
                opts);
        NinePatchDrawable nineBodyToday = new NinePatchDrawable(
                context.getResources(),
                bodyToday,
                bodyToday.getNinePatchChunk(),
                new Rect(0, 0, bodyToday.getWidth(), bodyToday.getHeight()),
                null);

        int week = 0;
        int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Today's column is today's weekday distance from startDayOfWeek; for example, start
        // Monday (2) and today Sunday (1) give -1 + 7 = 6. In narrower layouts startDayOfWeek is
        // today's weekday, so the result is column 0.
        week = dow - startDayOfWeek;
        if (week < 0) {
            week += NUMBER_OF_DAY_WEEK;
        }

        nineBodyToday.setBounds(
                (dayW * week) + (int) offsetLeft,
                headH + headWeekH,
                (dayW * week) + dayW + (int) offsetLeft,
                headH + headWeekH + mainH);
        nineBodyToday.setAlpha(TODAY_BG_ALPHA);
        nineBodyToday.draw(c);

        bodyToday.recycle();
    }

    /**
     * Paints in three passes, in priority order: solid colors from DateUtil.getColor, then the
     * translucent day-off bitmap for holidays, then the same bitmap for Saturday and Sunday. Only
     * the color pass marks columns in isDrew; the later passes check it but do not set it.
     */
    private void drawDayoffBg(Canvas c) {
        // Holiday
        Bitmap dayoff = BitmapFactory.decodeResource(
                wResourceManager.getmResources(),
                wResourceManager.getmWaBodyDayoffBg(),
                opts);
        Rect srcRect = new Rect(0, 0, dayoff.getWidth(), dayoff.getHeight());

        // 描画済みの曜日 (表示範囲外は描画済み扱い)
        boolean[] isDrew = new boolean[NUMBER_OF_DAY_WEEK];
        Arrays.fill(isDrew, false);

        // Columns past dispDays count as already drawn, so no pass paints outside the shown days;
        // a 3-day widget, for example, marks columns 3..6.
        for (int i = dispDays; i < NUMBER_OF_DAY_WEEK; i++) {
            isDrew[i] = true;
        }

        // Calendar上より優先
        List<ColorData> colors = DateUtil.getColor(context, startCal, endCal);
        int clen = colors.size();
        Calendar cdt = Calendar.getInstance();

        Paint colorp = new Paint();
        for (int i = 0; i < clen; i++) {
            cdt.setTimeInMillis(colors.get(i).getDate());
            // The column comes from the weekday only, relative to startDayOfWeek.
            int diff = cdt.get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
            if (diff < 0) {
                diff += NUMBER_OF_DAY_WEEK;
            }

            if (!isDrew[diff]) {
                colorp.setColor(colors.get(i).getColor());

                // The rectangle is inset by one pixel on each side, leaving the divider lines at
                // both edges of the column uncovered.
                c.drawRect(dayW * diff + 1 + (int) offsetLeft,
                        headH + headWeekH,
                        dayW * diff + dayW - 1 + (int) offsetLeft,
                        h - (int) offsetBottom,
                        colorp);
                isDrew[diff] = true;
            }
        }

        // 透過
        Paint paint = new Paint();
        paint.setAlpha(DAYOFF_BG_ALPHA);

        List<Calendar> holidays = DateUtil.getHoliday(context, startCal, endCal);
        int hlen = holidays.size();
        for (int i = 0; i < hlen; i++) {
            int diff = holidays.get(i).get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
            if (diff < 0) {
                diff += NUMBER_OF_DAY_WEEK;
            }

            if (!isDrew[diff]) {
                // The bitmap is drawn once per widget row, each copy covering mainH / row of the
                // body; for example, mainH 230 with 2 rows gives two 115-pixel bands.
                for (int r = 0; r < row; r++) {
                    c.drawBitmap(dayoff,
                            srcRect,
                            new RectF(
                                    (dayW * diff) + offsetLeft,
                                    headH + headWeekH + mainH / row * r,
                                    (dayW * diff) + offsetLeft + dayW,
                                    headH + headWeekH + mainH / row * (r + 1)
                                    ),
                            paint);
                }
            }
        }

        // 土日など
        for (int i : OFF_DAYS) {
            // For example, with a Monday (2) start, Sunday maps to -1 + 7 = 6 and Saturday to 5.
            int diff = i - startDayOfWeek;
            if (diff < 0) {
                diff += NUMBER_OF_DAY_WEEK;
            }

            if (!isDrew[diff]) {
                for (int r = 0; r < row; r++) {
                    c.drawBitmap(dayoff,
                            srcRect,
                            new RectF(
                                    (dayW * diff) + offsetLeft,
                                    headH + headWeekH + mainH / row * r,
                                    (dayW * diff) + offsetLeft + dayW,
                                    headH + headWeekH + mainH / row * (r + 1)
                                    ),
                            paint);
                }
            }
        }

        dayoff.recycle();
    }

    /**
     * Day numbers in the current month use the inner color and all others the outer color; in
     * March, for example, a shown April 1 uses the outer color.
     */
    private void drawDateBg(Canvas c) {
        Calendar cal = Calendar.getInstance();
        Calendar cald = (Calendar) startCal.clone();
        for (int i = 0; i < dispDays; i++) {
            String dateString;
            if (cal.get(Calendar.MONTH) == cald.get(Calendar.MONTH)) {
                paintDate.setColor(wResourceManager.getInnerDateColor());
            } else {
                paintDate.setColor(wResourceManager.getOuterDateColor());
            }
            int date = cald.get(Calendar.DATE);
            if (date < TEN) {
                dateString = " " + date;
            } else {
                dateString = String.valueOf(date);
            }
            c.drawText(dateString,
                    (dayW * i) + offsetDateBgTextLeft + offsetLeft,
                    offsetDateBgTextTop + headH,
                    paintDate);

            cald.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * Steps through yearly occurrences from the event's first start until the window end or the
     * until time, drawing each occurrence that overlaps the window.
     */
    private void drawRepeatYearly(Canvas c, CalendarData data) {
        Calendar weekStartCal = (Calendar) startCal.clone();
        Calendar weekStartNextCal = (Calendar) endCal.clone();
        // All-day times are compared against window bounds moved by the local zone and DST offset;
        // at UTC+9 with no DST, for example, both bounds move forward by 32,400,000 ms.
        if (data.getAllDay() == 1) {
            int offset = weekStartCal.get(Calendar.ZONE_OFFSET) + weekStartCal.get(Calendar.DST_OFFSET);
            weekStartCal.add(Calendar.MILLISECOND, offset);

            offset = weekStartNextCal.get(Calendar.ZONE_OFFSET) + weekStartNextCal.get(Calendar.DST_OFFSET);
            weekStartNextCal.add(Calendar.MILLISECOND, offset);
        }
        long weekStartCalMs = weekStartCal.getTimeInMillis();
        long weekStartNextCalMs = weekStartNextCal.getTimeInMillis();

        Calendar repSt = (Calendar) data.getStartTime().clone();

        int repCount = data.getRepeatCount();
        int count = 0;
        Calendar repEd = null;
        // Without an until time, the loop stops at the window end.
        if (data.getUntil() == null) {
            repEd = (Calendar) weekStartNextCal.clone();
        } else {
            repEd = Calendar.getInstance();
            repEd.setTimeInMillis(data.getUntil().toMillis(true));
        }

        long duration = data.getDuration();
        int interval = data.getInterval();
        if (interval == 0)
            interval = 1;

        // The day of month of the first occurrence; later occurrences whose day differs are
        // skipped.
        int monthYearByDate = repSt.getTime().getDate();

        int intervalAdd = 0;
        long repEdMs = repEd.getTimeInMillis();
        // repCount -1 means unlimited. count also includes occurrences before the window, so the
        // limit applies to the whole series.
        while (repSt.getTimeInMillis() < repEdMs) {
            if(repCount == -1 || count < repCount){
                count++;
            }else{
                break;
            }
            long repStMs = repSt.getTimeInMillis();
            int date = repSt.getTime().getDate();

            if (!isDeletedDate(repSt, data)) {
                // Overlap test: the occurrence ends after the window start and begins before the
                // window end.
                if (repStMs + duration > weekStartCalMs && repStMs < weekStartNextCalMs) {
                    if (monthYearByDate == date) {
                        // 表示開始 indexをきめる
                        int di = DateUtil.getDateDiff(weekStartCal, repSt);

                        int days;
                        Calendar endDate = (Calendar) repSt.clone();
                        if (duration > 0) {
                            // The end is found by adding the duration in whole seconds.
                            endDate.add(Calendar.SECOND, (int) (duration / 1000));
                        }
                        days = DateUtil.getDateDiff(repSt, endDate, data.getAllDay() == 1 ? true : false);

                        // An occurrence that began before the window is drawn from column 0, with
                        // its span counted from the window start.
                        if (repStMs < weekStartCalMs) {
                            di = 0;
                            if (endDate.getTimeInMillis() < weekStartNextCalMs) {
                                days = DateUtil.changeMillDay(endDate.getTimeInMillis() - weekStartCalMs);
                            } else {
                                days = dispDays;
                            }
                        }

                        // Spans are cut to the window; for example, di 5 and days 4 in a 7-day
                        // window leave days 2.
                        if (days > dispDays) {
                            days = dispDays;
                        }
                        if ((di + days) > dispDays) {
                            days -= (di + days) - dispDays;
                        }

                        // drawBalloon
                        checkGridDrawLabel(c, data, di, days);
                    }
                }
            }

            // Each occurrence is recomputed from the original start plus the accumulated years,
            // not from the previous occurrence, so a clamped day does not drift. For example, a
            // Feb 29 start becomes Feb 28 in a common year and fails the day check above, yet four
            // years on it lands on Feb 29 again.
            repSt.setTimeInMillis(data.getStartTime().getTimeInMillis());
            intervalAdd += interval;
            repSt.add(Calendar.YEAR, intervalAdd);
        }
    }

    /**
     * Handles two monthly forms: a fixed day of the month, when getByMonthDay is non-zero, and a
     * weekday within a week of the month, taken from getByDay and getWeekOfMonth.
     */
    private void drawRepeatMonthly(Canvas c, CalendarData data) {
        Calendar weekStartCal = (Calendar) startCal.clone();
        Calendar weekStartNextCal = (Calendar) endCal.clone();
        if (data.getAllDay() == 1) {
            int offset = weekStartCal.get(Calendar.ZONE_OFFSET) + weekStartCal.get(Calendar.DST_OFFSET);
            weekStartCal.add(Calendar.MILLISECOND, offset);

            offset = weekStartNextCal.get(Calendar.ZONE_OFFSET) + weekStartNextCal.get(Calendar.DST_OFFSET);
            weekStartNextCal.add(Calendar.MILLISECOND, offset);
        }
        long weekStartCalMs = weekStartCal.getTimeInMillis();
        long weekStartNextCalMs = weekStartNextCal.getTimeInMillis();

        int repCount = data.getRepeatCount();
        int count = 0;

        Calendar repSt = (Calendar) data.getStartTime().clone();
        // For the weekday form, the start is moved to day 1 of its month while keeping the time of
        // day, so adding months never clamps the day before the helper picks the target date.
        if (data.getByMonthDay() == 0) {
            repSt.clear(Calendar.DATE);
            int hod = repSt.get(Calendar.HOUR_OF_DAY);
            int m = repSt.get(Calendar.MINUTE);
            int s = repSt.get(Calendar.SECOND);
            int ms = repSt.get(Calendar.MILLISECOND);
            repSt.set(Calendar.DATE, 1);
            repSt.set(Calendar.HOUR_OF_DAY, hod);
            repSt.set(Calendar.MINUTE, m);
            repSt.set(Calendar.SECOND, s);
            repSt.set(Calendar.MILLISECOND, ms);
        }
        // Fields are read in the event's own zone.
        repSt.setTimeZone(data.getEventTimeZone());

        Calendar repEd = null;
        if (data.getUntil() == null) {
            repEd = (Calendar) weekStartNextCal.clone();
        } else {
            repEd = Calendar.getInstance();
            repEd.setTimeInMillis(data.getUntil().toMillis(true));
        }

        long duration = data.getDuration();
        int interval = data.getInterval();
        if (interval == 0)
            interval = 1;

        // In the fixed-day form this is the target day, and a month where adding months clamped
        // the day is skipped. For example, a start on the 31st skips February and April but draws
        // on March 31.
        int monthYearByDate = repSt.get(Calendar.DATE);

        int intervalAdd = 0;
        long repEdMs = repEd.getTimeInMillis();
        while (repSt.getTimeInMillis() <= repEdMs) {
            if(repCount == -1 || count < repCount){
                count++;
            }else{
                break;
            }

            repSt.setTimeZone(data.getEventTimeZone());
            long repStMs = repSt.getTimeInMillis();

            if (data.getByMonthDay() != 0) {
                int date = repSt.get(Calendar.DATE);
                if (!isDeletedDate(repSt, data)) {
                    if (repStMs + duration > weekStartCalMs && repStMs < weekStartNextCalMs) {
                        if (monthYearByDate == date) {
                            // 表示開始 indexをきめる
                            if (data.getAllDay() != 1) {
                                repSt.setTimeZone(TimeZone.getDefault());
                            }
                            int di = repSt.get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
                            repSt.setTimeZone(data.getEventTimeZone());
                            if (di < 0) {
                                di += NUMBER_OF_DAY_WEEK;
                            }

                            int days;
                            Calendar endDate = (Calendar) repSt.clone();
                            if (duration > 0) {
                                endDate.add(Calendar.SECOND, (int) (duration / 1000));
                            }
                            days = DateUtil.getDateDiff(repSt, endDate, data.getAllDay() == 1 ? true : false);

                            if (repStMs < weekStartCalMs) {
                                di = 0;
                                if (endDate.getTimeInMillis() < weekStartNextCalMs) {
                                    days = DateUtil.changeMillDay(endDate.getTimeInMillis() - weekStartCalMs);
                                } else {
                                    days = dispDays;
                                }
                            }

                            if (days > dispDays) {
                                days = dispDays;
                            }
                            if ((di + days) > dispDays) {
                                days -= (di + days) - dispDays;
                            }

                            // drawBalloon
                            checkGridDrawLabel(c, data, di, days);
                        }
                    }
                }
            } else if (data.getByDay().size() > 0) {
                // Only the first getByDay entry is used. Entries count Sunday as 0, so adding 1
                // gives the Calendar constant.
                int wom = data.getWeekOfMonth();// 何週
                int di = data.getByDay().get(0) + 1 - startDayOfWeek;
                if (di < 0) {
                    di += NUMBER_OF_DAY_WEEK;
                }

                // A null result skips this month.
                Calendar womCal = DateUtil.getCalendarWeekOfMonthAndDay(repSt, wom, data.getByDay().get(0) + 1);

                if (womCal != null) {
                    long womCalMs = womCal.getTimeInMillis();
                    if (!isDeletedDate(womCal, data)) {
                        if (womCalMs + duration > weekStartCalMs && womCalMs < weekStartNextCalMs) {
                            if (data.getAllDay() != 1) {
                                womCal.setTimeZone(TimeZone.getDefault());
                            }
                            // DOWから表示開始場所を決める
                            di = (womCal.get(Calendar.DAY_OF_WEEK) - startDayOfWeek + NUMBER_OF_DAY_WEEK) % NUMBER_OF_DAY_WEEK;
                            womCal.setTimeZone(data.getEventTimeZone());

                            Calendar endDate = (Calendar) womCal.clone();
                            if (duration > 0) {
                                int dur = (int) (duration / 1000);
                                endDate.add(Calendar.SECOND, dur);
                            }
                            int days = DateUtil.getDateDiff(womCal, endDate, data.getAllDay() == 1 ? true : false);
                            if (womCalMs < weekStartCalMs) {
                                di = 0;
                                long endDateMs = endDate.getTimeInMillis();

                                if (endDateMs < weekStartNextCalMs) {
                                    days = DateUtil.getDateDiff(weekStartCal, endDate, data.getAllDay() == 1
                                            ? true : false);
                                } else {
                                    days = dispDays;
                                }
                            }
                            if (days > dispDays) {
                                days = dispDays;
                            }
                            if ((di + days) > dispDays) {
                                days -= (di + days) - dispDays;
                            }

                            checkGridDrawLabel(c, data, di, days);
                        }
                    }
                }
            }

            // Resets to the original start plus the accumulated months, moved back to day 1 for
            // the weekday form.
            repSt.setTimeInMillis(data.getStartTime().getTimeInMillis());
            if (data.getByMonthDay() == 0) {
                repSt.clear(Calendar.DATE);
                repSt.set(Calendar.DATE, 1);
            }
            intervalAdd += interval;
            repSt.add(Calendar.MONTH, intervalAdd);
        }
    }

    /**
     * Walks week by week from the Monday of the event's first week, and within each week tries
     * every byDay weekday.
     */
    private void drawRepeatWeekly(Canvas c, CalendarData data) {
        Calendar weekStartCal = (Calendar) startCal.clone();
        if (data.getAllDay() == 1) {
            int offset = weekStartCal.get(Calendar.ZONE_OFFSET) + weekStartCal.get(Calendar.DST_OFFSET);
            weekStartCal.add(Calendar.MILLISECOND, offset);
        }
        long weekStartCalMs = weekStartCal.getTimeInMillis();

        // This end is always 7 days after the start, whatever dispDays is. Occurrences in columns
        // past dispDays end up with a span of 0 or find no free slot.
        Calendar weekStartNextCal = (Calendar) weekStartCal.clone();
        weekStartNextCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
        long weekStartNextCalMs = weekStartNextCal.getTimeInMillis();

        Calendar repSt = (Calendar) data.getStartTime().clone();

        repSt.setTimeZone(data.getEventTimeZone());
        // 繰り返し開始を月曜日に合わせる
        int i = 0;
        for (; i < NUMBER_OF_DAY_WEEK; i++) {
            if (repSt.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                break;
            }
            repSt.add(Calendar.DAY_OF_MONTH, -1);
        }
        int count = 0;

        int repCount = data.getRepeatCount();
        Calendar repEd = null;
        if (data.getUntil() == null) {
            repEd = (Calendar) weekStartNextCal.clone();
        } else {
            repEd = Calendar.getInstance();
            repEd.setTimeInMillis(data.getUntil().toMillis(true));
        }

        long duration = data.getDuration();

        int interval = data.getInterval();// 1 毎週 2 隔週
        if (interval == 0)
            interval = 1;

        long repEdMs = repEd.getTimeInMillis();
        while (repSt.getTimeInMillis() < repEdMs) {
            if (repCount != -1 && count >= repCount) {
                break;
            }

            Calendar wstartCal = Calendar.getInstance();
            wstartCal.setTimeZone(data.getEventTimeZone());
            // Index of repSt's weekday counting Sunday as 0, which is 1 after the Monday search.
            final int wi = repSt.get(Calendar.DAY_OF_WEEK) - 1;
            int len = data.getByDay().size();
            for (i = 0; i < len; i++) {
                int di = data.getByDay().get(i) + 1 - startDayOfWeek;
                if (di < 0) {
                    di += NUMBER_OF_DAY_WEEK;
                }

                wstartCal.setTimeInMillis(repSt.getTimeInMillis());
                // The occurrence date is Monday plus (byDay - 1), so byDay 3 gives Wednesday.
                // Sunday (0) would land on the day before Monday, so it is moved 7 days to the end
                // of the week.
                wstartCal.add(Calendar.DATE, data.getByDay().get(i) - wi);
                if (data.getByDay().get(i) == 0) {
                    wstartCal.add(Calendar.DAY_OF_MONTH, NUMBER_OF_DAY_WEEK);// 日曜は週の末尾へ
                }
                long wstartCalMs = wstartCal.getTimeInMillis();
                // 開始日より前
                if (data.getStartTime().getTimeInMillis() > wstartCalMs) {
                    continue;
                }
                if (repCount != -1 && count >= repCount) {
                    break;
                }
                // Counted before the deletion and window tests, so deleted or off-screen
                // occurrences still use up repCount.
                count++;

                if (data.getAllDay() != 1) {
                    wstartCal.setTimeZone(TimeZone.getDefault());
                }

                // The column comes from the weekday, read in the device zone for timed events.
                di = wstartCal.get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
                if (di < 0) {
                    di += NUMBER_OF_DAY_WEEK;
                }
                wstartCal.setTimeZone(data.getEventTimeZone());

                if (isDeletedDate(wstartCal, data)) {
                    continue;
                }

                if (wstartCalMs + duration > weekStartCalMs && wstartCalMs < weekStartNextCalMs) {
                    int days;
                    Calendar endDate = (Calendar) wstartCal.clone();
                    if (duration > 0) {
                        endDate.add(Calendar.SECOND, (int) (duration / 1000));
                    }
                    days = DateUtil.getDateDiff(wstartCal, endDate, data.getAllDay() == 1 ? true : false);

                    if (wstartCalMs < weekStartCalMs) {
                        di = 0;
                        if (endDate.getTimeInMillis() < weekStartNextCalMs) {
                            days = DateUtil.changeMillDay(
                                    endDate.getTimeInMillis() - weekStartCalMs);
                        } else {
                            days = dispDays;
                        }
                    }
                    if (days > dispDays) { // 表示日数以上にはしない
                        days = dispDays;
                    }

                    if ((di + days) > dispDays) {
                        days -= (di + days) - dispDays;
                    }

                    checkGridDrawLabel(c, data, di, days);
                }
            }
            // Advances by interval weeks; for example, interval 2 jumps 14 days.
            repSt.add(Calendar.DAY_OF_MONTH, interval * NUMBER_OF_DAY_WEEK);
        }
    }

    /**
     * Steps through occurrences interval days apart from the first start and draws those that
     * overlap the window.
     */
    private void drawRepeatDaily(Canvas c, CalendarData data) {
        Calendar weekStartCal = (Calendar) startCal.clone();
        Calendar weekStartNextCal = (Calendar) endCal.clone();
        long offset = 0;
        if (data.getAllDay() == 1) {
            offset = weekStartCal.get(Calendar.ZONE_OFFSET) + weekStartCal.get(Calendar.DST_OFFSET);
            weekStartCal.add(Calendar.MILLISECOND, (int) offset);
            int offsetNext = weekStartNextCal.get(Calendar.ZONE_OFFSET) + weekStartNextCal.get(Calendar.DST_OFFSET);
            weekStartNextCal.add(Calendar.MILLISECOND, offsetNext);
        }
        long weekStartCalMs = weekStartCal.getTimeInMillis();
        long weekStartNextCalMs = weekStartNextCal.getTimeInMillis();

        int repCount = data.getRepeatCount();
        int count = 0;
        Calendar repSt = (Calendar) data.getStartTime().clone();
        Calendar repEd = null;
        if (data.getUntil() == null) {
            repEd = (Calendar) weekStartNextCal.clone();
        } else {
            repEd = Calendar.getInstance();
            // For all-day events, the until time is shifted by the same zone offset as the window
            // bounds.
            repEd.setTimeInMillis(data.getUntil().toMillis(true) + offset);
        }
        long duration = data.getDuration();
        int interval = data.getInterval();
        if (interval == 0)
            interval = 1;

        long repEdMs = repEd.getTimeInMillis();
        // Inclusive of repEd; repCount -1 means unlimited.
        while (repSt.getTimeInMillis() <= repEdMs) {
            if(repCount == -1 || count < repCount){
                count++;
            }else{
                break;
            }
            long repStMs = repSt.getTimeInMillis();
            if (!isDeletedDate(repSt, data)) {
                if (repStMs + duration > weekStartCalMs && repStMs < weekStartNextCalMs) {
                    if (data.getAllDay() != 1) {
                        repSt.setTimeZone(TimeZone.getDefault());
                    }
                    int di = repSt.get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
                    repSt.setTimeZone(data.getEventTimeZone());
                    if (di < 0) {
                        di += NUMBER_OF_DAY_WEEK;
                    }

                    int days;
                    Calendar endDate = (Calendar) repSt.clone();
                    // The end is the start plus the duration in milliseconds.
                    endDate.setTimeInMillis(repStMs + duration);
                    days = DateUtil.getDateDiff(repSt, endDate, data.getAllDay() == 1 ? true : false);

                    if (repStMs < weekStartCalMs) {
                        di = 0;
                        if ((repStMs + duration) < weekStartNextCalMs) {
                            days = DateUtil.changeMillDay(endDate.getTimeInMillis() - weekStartCalMs);
                        } else {
                            days = dispDays;
                        }
                    }
                    if (days > dispDays) { // 表示日数以上にはしない
                        days = dispDays;
                    }
                    if ((di + days) > dispDays) {
                        days -= (di + days) - dispDays;
                    }
                    checkGridDrawLabel(c, data, di, days);
                }
            }
            repSt.add(Calendar.DAY_OF_MONTH, interval);
        }
    }

    /**
     * 通常描画処理
     * 
     */
    private void drawNormal(Canvas c, CalendarData data) {
        // Uses the cached window millis; the all-day branch shifts these local copies and leaves
        // the fields unchanged.
        long weekStartCalMs = startCalMs;
        long weekNextStartCalMs = endCalMs;

        if (data.getAllDay() == 1) { // 終日はTimeZoneが無いのでシステムのTimeZoneを考慮する
            int offset = startCal.get(Calendar.ZONE_OFFSET) + startCal.get(Calendar.DST_OFFSET);
            weekStartCalMs += offset;
            offset = endCal.get(Calendar.ZONE_OFFSET) + endCal.get(Calendar.DST_OFFSET);
            weekNextStartCalMs += offset;
        }

        long dataStMs = data.getStartTime().getTimeInMillis();
        long dataEdMs = data.getEndTime().getTimeInMillis();

        // The event is visible when it ends after the window start, or when it is a zero-length
        // event exactly at the window start, which the first test alone would miss. It must also
        // start before the window end.
        if ((dataEdMs > weekStartCalMs) || ((dataStMs == dataEdMs) && (dataEdMs == weekStartCalMs))) {
            if (dataStMs < weekNextStartCalMs) {
                // The column comes from the start's weekday, read in the start Calendar's own
                // zone.
                int di = data.getStartTime().get(Calendar.DAY_OF_WEEK) - startDayOfWeek;
                if (di < 0) {
                    di += NUMBER_OF_DAY_WEEK;
                }

                int days;
                // All-day spans come from the millisecond length and timed spans from the day
                // difference; a timed result of 0 becomes 1, so a same-day event still takes one
                // column.
                if (data.getAllDay() == 1) {
                    days = DateUtil.changeMillDay(dataEdMs - dataStMs);
                } else {
                    days = DateUtil.getDateDiff(data.getStartTime(), data.getEndTime(), false);
                    if (days == 0) // 日をまたがない場合も1
                        days = 1;
                }

                // An event that started before the window is drawn from column 0, with its span
                // counted from the window start. When it outlasts the window the span is a full 7,
                // trimmed below.
                if (dataStMs < weekStartCalMs) {
                    di = 0;
                    if (dataEdMs < weekNextStartCalMs) {
                        days = DateUtil.changeMillDay(dataEdMs - weekStartCalMs);
                        if (days < 0) {
                            days += NUMBER_OF_DAY_WEEK;
                        }
                    } else {
                        days = NUMBER_OF_DAY_WEEK;
                    }
                }

                // For example, a 5-day window with di 4 and days 3 keeps 1 day.
                if (dispDays - di < days) {
                    days = dispDays - di;
                }

                checkGridDrawLabel(c, data, di, days);
            }
        }
    }

    private Bitmap getLabelTodo(String title, boolean isComplete) {
        Bitmap bmp = Bitmap.createBitmap(dayW - 2, (int) labelHRow, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(bmp);

        // CR is removed and LF becomes a space, so a multi-line title draws on a single line; text
        // wider than the bitmap is cut at its edge.
        final String t = title.replaceAll("\r", "").replaceAll("\n", " ");

        float leftOffset;
        if (isComplete) {
            c.drawBitmap(todoDo, new Rect(0, 0, todoDo.getWidth(), todoDo.getHeight()),
                    new Rect(2, 1, (int) labelHRow, (int) labelHRow - 1), paintLabelTitle);
            leftOffset = labelHRow + 2.0f;
        } else {
            c.drawBitmap(todoUndo, new Rect(0, 0, todoUndo.getWidth(), todoUndo.getHeight()),
                    new Rect(2, 1, (int) labelHRow, (int) labelHRow - 1), paintLabelTitle);
            leftOffset = labelHRow + 2.0f;
        }

        paintLabelTitle.setColor(wResourceManager.getTodoTitleColor());
        c.drawText(t,
                leftOffset,
                offsetTitleTextTop,
                paintLabelTitle);

        return bmp;
    }

    /**
     * タイトル描画処理
     * 
     * @param color
     * @param isBg
     */
    private Bitmap getLabel(String title, int color, int width, boolean isBg) {
        // width is dayW times the number of spanned days, so a multi-day label covers every column
        // it spans.
        Bitmap bmp = Bitmap.createBitmap(width - 2, (int) labelHRow, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(bmp);

        final String t = title.replaceAll("\r", "").replaceAll("\n", " ");
        Bitmap bmpMarker = null;
        // The background style stretches the color's nine-patch across the label and uses a
        // matching text color. The marker style draws the color's marker at its own width on the
        // left. If anything in the try throws, the text is drawn in dark grey.
        if (isBg) {
            try {
                bmpMarker = BitmapFactory.decodeResource(
                        wResourceManager.getmResources(),
                        wResourceManager.getWidgetBackgroundResourceId(color),
                        opts);
                NinePatchDrawable npdMarker = new NinePatchDrawable(
                        context.getResources(),
                        bmpMarker,
                        bmpMarker.getNinePatchChunk(),
                        new Rect(0, 0, bmpMarker.getWidth(), bmpMarker.getHeight()),
                        null);
                // Inset by one pixel on each side.
                npdMarker.setBounds(1, 0,
                        width - 2, (int) labelHRow);
                npdMarker.draw(c);
                paintLabelTitle.setColor(wResourceManager.getEventAllDayStringColor(color));
            } catch (Exception e) {
                paintLabelTitle.setColor(Color.DKGRAY);
            } finally {
                if (bmpMarker != null) {
                    bmpMarker.recycle();
                }
            }

            c.drawText(t,
                    offsetTitleTextBgLeft,
                    offsetTitleTextTop,
                    paintLabelTitle);
        } else {
            // マーカー
            try {
                bmpMarker = BitmapFactory.decodeResource(
                        wResourceManager.getmResources(),
                        wResourceManager.getWidgetMarkerResourceId(color),
                        opts);
                c.drawBitmap(bmpMarker,
                        new Rect(0, 0, bmpMarker.getWidth(), bmpMarker.getHeight()),
                        new Rect(1, 0,
                                bmpMarker.getWidth() - 1,
                                (int) labelHRow), paintLabelTitle);
                paintLabelTitle.setColor(wResourceManager.getEventStringColor(color));
            } catch (Exception e) {
                paintLabelTitle.setColor(Color.DKGRAY);
            } finally {
                if (bmpMarker != null) {
                    bmpMarker.recycle();
                }
            }

            c.drawText(t,
                    offsetTitleTextMarkerLeft,
                    offsetTitleTextTop,
                    paintLabelTitle);
        }

        return bmp;
    }

    /**
     * 表示デュレーション(日数)を取得
     * 
     * @param start DOM開始
     * @param duration イベント期間
     * @param daysIndex start表示日位置 0開始
     * @return
     */
    @Deprecated
    private static int getDays(Calendar start, long duration, int daysIndex) {
        // Clamps the result to at least 1 day and at most the days left in a 7-day week; for
        // example, daysIndex 5 with 4 days gives 2.
        int days = DateUtil.getDateDiff(start, duration);
        if (days < 1) {
            days = 1;
        }
        if (NUMBER_OF_DAY_WEEK - daysIndex < days) {
            days = NUMBER_OF_DAY_WEEK - daysIndex;
        }
        return days;
    }

    private boolean isDeletedDate(Calendar subCal, CalendarData data) {

        // Returns true when subCal is past the until time or falls on the date of a deleted
        // occurrence. Every test sits inside the loop, so an empty delete list always yields
        // false.
        int offset = 0;
        if (data.getAllDay() == 1) {
            offset = startCal.get(Calendar.ZONE_OFFSET) + startCal.get(Calendar.DST_OFFSET);
        }

        List<CalendarData> deleteList = data.getDeleteDay();
        for (CalendarData deleteData : deleteList) {
            if (data.getUntil() != null
                    && subCal.getTimeInMillis() > ((data.getUntil().toMillis(false)) + offset)) {
                return true;
            }

            // All-day events compare calendar fields, each read in its own Calendar's zone; the
            // next test compares the dates in the default zone for every event.
            if (data.getAllDay() == 1
                    && subCal.get(Calendar.YEAR) == deleteData.getStartTime().get(Calendar.YEAR)
                    && subCal.get(Calendar.MONTH) == deleteData.getStartTime().get(Calendar.MONTH)
                    && subCal.get(Calendar.DATE) == deleteData.getStartTime().get(Calendar.DATE)) {
                return true;
            }

            if (subCal.getTime().getYear() == deleteData.getStartTime().getTime().getYear()
                    && subCal.getTime().getMonth() == deleteData.getStartTime().getTime().getMonth()
                    && subCal.getTime().getDate() == deleteData.getStartTime().getTime().getDate()) {
                return true;
            }
        }

        return false;
    }

    /**
     * WidgetUpdater hook. Each call draws a new bitmap but reuses grid, so slots claimed by an
     * earlier call on this instance stay taken.
     */
    @Override
    Bitmap createBitmap() {
        return createBitmpaMain();
    }

    /**
     * For [UnitTest Only]
     */
    public DrawLocation getDrawLocation() {
        // null until a calendar label is drawn with unitTest set; afterwards it holds only the
        // most recent placement.
        return drawLocation;
    }

    /**
     * For [UnitTest Only]
     */
    public final class DrawLocation {
        /**
         * Column index, span in days and background style of the label drawn last.
         */
        public int testDayIndex;
        public int testDays;
        public boolean testBg;

        public DrawLocation(int di, int day, boolean bg) {
            testDayIndex = di;
            testDays = day;
            testBg = bg;
        }
    }
}
