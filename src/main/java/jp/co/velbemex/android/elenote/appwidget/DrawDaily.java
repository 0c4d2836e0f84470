/*
 * Draws the daily home-screen widget as one bitmap: a translucent nine-patch panel, a header with
 * an icon and a date label, then today's calendar events and to-do items stacked as rows until the
 * body height is used up. The constructor calls setup first, because the text sizes depend on the
 * user's settings. It then fixes the pixel sizes, the paints, the local-day window (st/stMs to
 * ed/edMs), the time format and the header text. createBitmap goes through createBitmapMain to
 * draw, which calls getCalendarData and ContentReaderTodo.getTodoData. getCalendarData expands
 * repeating events against the day window and uses isDeletedDate to skip excluded occurrences.
 */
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.container.GroupData;
import jp.co.velbemex.android.elenote.calendar.view.SetPresetTimeDialog;
import jp.co.velbemex.android.elenote.container.TodoData;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * 日表示のWidget表示を行うためのクラス 描画内容のBitmapを生成して、返す <BR>
 * <BR>
 * 設定により表示する内容は下記 <BR>
 * ----ヘッダ部分---- <BR>
 * ※アイコン <BR>
 * ※日付 <BR>
 * ----予定表示エリア---- <BR>
 * ●カレンダのデータ（その日） <BR>
 * ※時間(開始　〜　終了) ・・・ 終日は終日の表記 <BR>
 * ※アジェンダの記号(色で区別) <BR>
 * ※アジェンダの予定のタイトル <BR>
 * ※アジェンダの予定の内容説明 <BR>
 * ●TODOデータ（その日） <BR>
 * ※ステータス(完了/未完了のアイコン) <BR>
 * ※TODOのタイトル <BR>
 * <BR>
 * 
 */
public final class DrawDaily extends WidgetUpdater {

    // ログ出力用タグ
    private static final String TAG = DrawDaily.class.getSimpleName();

    // 曜日の表示数
    private static final int NUMBER_OF_DAY_WEEK = 7;

    // 各種サイズ定義
    private static final int MAIN_WIDTH_PORTLATE = 140;
    private static final int MAIN_WIDTH_LANDSCAPE = 228;
    private static final int MAIN_HEIGHT_PORTLATE = 195;
    private static final int MAIN_HEIGHT_LANDSCAPE = 156;
    private static final int HEAD_HEIGHT_PORTLATE = 24;
    private static final int HEAD_HEIGHT_LANDSCAPE = 24;
    private static final int MARKER_WIDTH = 5;

    // オフセット
    private static final float OFFSET_LEFT = 6.0f;
    private static final float OFFSET_RIGHT = 6.0f;
    private static final float HEAD_ICON_OFFSET_LEFT = 14.0f;
    private static final float HEAD_ICON_OFFSET_TOP = 6.0f;
    private static final float HEAD_TEXT_OFFSET_LEFT = 33.0f;
    private static final float HEAD_TEXT_OFFSET_TOP = 14.0f;
    private static final float HEAD_TEXT_OFFSET_RIGHT = 13.0f;

    private static final float TEXT_OFFSET_LEFT = 15.0f;
    private static final float TODO_OFFSET_LEFT = 8.0f;

    private static final float HOUR_MINUTE_TEXT_OFFSET_TOP = 12.0f;
    private static final float TITLE_TEXT_OFFSET_TOP = 24.0f;
    private static final float DESCRIPTION_TEXT_OFFSET_TOP = 39.0f;
    private static final int OFFSET_BOTTOM = 11;
    private static final float HEAD_OFFSET_TOP = 2.0f;
    private static final float MAIN_OFFSET_TOP = 4.0f;

    // 機種固有の補正値
    private static final int CORRECT_H = 40;
    /**
     * Stays 0 unless Build.MODEL is one of the two listed models, in which case it becomes
     * CORRECT_H; it is subtracted only from the landscape width.
     */
    private int correctH;

    // 各種文字サイズ
    private static final float HEAD_TEXT_SIZE = 10.0f;
    private static final float HOUR_MINUTE_TEXT_SIZE = 10.0f;
    private static final float TITLE_TEXT_SIZE = 11.0f;
    private static final float DESCRIPTION_TEXT_SIZE = 11.0f;

    /** Bitmapのサイズ */
    private int w;

    /**
     * Bitmap height in pixels: the portrait or landscape constant times the density, truncated to
     * int.
     */
    private int h;

    /**
     * Header band height in pixels; draw starts its row cursor here, so rows begin just below the
     * header.
     */
    private int headH;

    /**
     * Height of the row area, h - headH - OFFSET_BOTTOM*den. For example, in portrait at den 2.0:
     * w=280, h=390, headH=48, mainH=(int)(390-48-22)=320. draw stops adding rows once its cursor
     * reaches this value.
     */
    private int mainH;

    /** ヘッダの表示文字列（日付・曜日・六曜） */
    private String headLabelText;

    /** ヘッダの文字位置補正 */
    private float headOffsetTop = HEAD_OFFSET_TOP;

    /**
     * Scaled by den in the constructor and not read anywhere else in this class.
     */
    private float mainOffsetTop = MAIN_OFFSET_TOP;

    /** 予定表示エリア描画オブジェクト */
    private final Paint paintHourMinute;

    private final Paint paintTitle;

    private final Paint paintDescription;

    private final Paint paintDivider;

    /** ヘッダ表示エリア描画オブジェクト */
    private final Paint paintHeader;

    /**
     * Panel alpha from 0 to 255, looked up in MAIN_ALPHA by setup from the background-opacity
     * percentage.
     */
    private int alpha;

    private final Context context;

    private WidgetResourceManager wResourceManager;

    /**
     * Local midnight at the start of today; stMs, together with edMs, bounds the window that
     * events must overlap.
     */
    private final Calendar st;

    private final long stMs;

    /**
     * Local midnight at the start of tomorrow, which is an exclusive bound. It also caps how far
     * repeat expansion runs and is the query end for both events and to-dos.
     */
    private final Calendar ed;

    private final long edMs;

    /**
     * One Options instance is shared by every decode in this class; createBitmapMain sets
     * inPurgeable on it before the first decode.
     */
    private final BitmapFactory.Options opt = new BitmapFactory.Options();

    /**
     * Group filter passed to ContentReader.getList; it is null when the widget settings could not
     * be read.
     */
    private List<GroupData> groupDataList;

    // 描画設定値
    private boolean isRokuyoDraw;

    // 補正対象の機種
    private static final String MODEL_IS01 = "IS01";
    private static final String MODEL_SH10B = "SH-10B";

    // 設定用
    private static final int TEXT_SIZE_SETTING_DEFAULT = 8;
    private static final int TEXT_SIZE_SETTING_MAX = 10;
    private static final int TEXT_SIZE_SETTING_MIN = 6;
    private static final int BG_ALPHA_DEFAULT = 80;
    private static final int BG_ALPHA_MAX = 100;
    private static final int BG_ALPHA_MIN = 10;
    
    /**
     * Divides the 10–100 opacity percentage down to a 1–10 step, so MAIN_ALPHA is indexed with
     * step-1.
     */
    private static final int TEN = 10;

    // パーセント　→　内部数値変換
    private static final int[] MAIN_ALPHA = { 174, 183, 192, 201, 210, 219,
        228, 237, 246, 255 };
    /**
     * Text-size setting minus the default of 8, giving a value from -2 to +2. It is added to every
     * body text size and to the time-line top offset before they are scaled by den.
     */
    private int textSizeOffset;

    // TODOの描画設定値
    private boolean isTodoExecuteDraw;

    private boolean isTodoTermDraw;

    private boolean isTodoCompDraw;

    /**
     * Filled in by SetPresetTimeDialog.setupPresetTime in the constructor; getHourMinute formats
     * every event time with it.
     */
    private SimpleDateFormat timeFormat;

    private float offsetLeft;

    private float offsetRight;

    private float offsetHeadIconLeft;

    private float offsetHeadIconTop;

    private float markerWidth;

    private float offsetHeadTextLeft;

    private float offsetHeadTextTop;

    private float offsetTextLeft;

    private float offsetTodoLeft;

    private float offsetHourMinuteTextTop;

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param isPortlate
     *            スマホのタテ画面かどうか
     * @param den
     *            密度
     */
    public DrawDaily(Context context, boolean isPortlate, float den) {
        // setup must run before the Paint objects are built, because their text sizes read
        // textSizeOffset. For example, a text setting of 10 gives a title size of (11+2)*den.
        super();

        this.context = context;
        wResourceManager = new WidgetResourceManager(this.context);

        // 設定値の取得
        setup(context);

        paintHourMinute = new Paint();
        paintHourMinute.setTextSize((HOUR_MINUTE_TEXT_SIZE + textSizeOffset)
            * den);
        paintHourMinute.setColor(wResourceManager.getTimelineColor());
        paintHourMinute.setAntiAlias(true);

        paintTitle = new Paint();
        paintTitle.setTextSize((TITLE_TEXT_SIZE + textSizeOffset) * den);
        paintTitle.setAntiAlias(true);

        paintDescription = new Paint();
        paintDescription.setTextSize((DESCRIPTION_TEXT_SIZE + textSizeOffset)
            * den);
        paintDescription.setColor(wResourceManager.getDescriptionColor());
        paintDescription.setAntiAlias(true);

        paintDivider = new Paint();
        paintDivider.setColor(Color.LTGRAY);

        paintHeader = new Paint();
        paintHeader.setTextSize((HEAD_TEXT_SIZE * den));
        paintHeader.setAntiAlias(true);
        paintHeader.setColor(wResourceManager.getWindowTitleColor());

        // 機種固有の補正
        // IS01・SH-10Bの補正
        if ((Build.MODEL.equals(MODEL_IS01)) || (Build.MODEL.equals(MODEL_SH10B))) {
            // The other branch leaves correctH at 0, so portrait sizes and other models are
            // unaffected.
            correctH = CORRECT_H;
        }

        // 表示領域の設定
        if (isPortlate) {
            // スマホ縦
            w = (int) (MAIN_WIDTH_PORTLATE * den);
            h = (int) (MAIN_HEIGHT_PORTLATE * den);
            headH = (int) (HEAD_HEIGHT_PORTLATE * den);
            mainH = (int) (h - headH - (OFFSET_BOTTOM * den));
        } else {
            // スマホ横
            w = (int) (MAIN_WIDTH_LANDSCAPE * den);
            // Only the landscape width is narrowed by the model correction; the height and header
            // height are unchanged.
            w -= correctH;
            h = (int) (MAIN_HEIGHT_LANDSCAPE * den);
            headH = (int) (HEAD_HEIGHT_LANDSCAPE * den);
            mainH = (int) (h - headH - (OFFSET_BOTTOM * den));
        }

        // 当日の範囲を取得
        st = Calendar.getInstance();
        // The start of the window is today's local midnight, so events that already ended today
        // are shown too.
        DateUtil.doTimeZero(st);
        // stMs and edMs are snapshots taken at construction, so one instance always draws the day
        // it was created on.
        stMs = st.getTimeInMillis();
        ed = Calendar.getInstance();
        DateUtil.doTimeZero(ed);
        // Adding one day to midnight, rather than 24 hours, keeps the bound on the next local
        // midnight even across a daylight-saving change.
        ed.add(Calendar.DAY_OF_MONTH, 1);
        edMs = ed.getTimeInMillis();

        // The all-day flag and the two calendars here are scratch arguments for setupPresetTime;
        // only the configured timeFormat is kept.
        timeFormat = new SimpleDateFormat();
        SetPresetTimeDialog.BooleanHolder isAllDay = new SetPresetTimeDialog.BooleanHolder(false);
        Calendar startTimeCal = Calendar.getInstance();
        Calendar endTimeCal = (Calendar) startTimeCal.clone();
        SetPresetTimeDialog.setupPresetTime(context, isAllDay, startTimeCal, endTimeCal, timeFormat);

        // ヘッダ設定　曜日＋日付
        DateFormat format = android.text.format.DateFormat
            .getDateFormat(context);
        // The header starts with the date in the device's short date format, followed by the
        // weekday name in parentheses.
        StringBuilder sb = new StringBuilder(format.format(st.getTime()));
        String[] labelWeek = this.context.getResources().getStringArray(
            R.array.appwidget_week_names);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes a seven-entry name array
        // starting at Sunday.
        sb.append("(").append(labelWeek[st.get(Calendar.DAY_OF_WEEK) - 1])
            .append(") "); // MON

        // 旧暦
        if (isRokuyoDraw) {
            String[] rokuyoTitles = context.getResources().getStringArray(
                R.array.rokuyo_array);
            DateUtil.Rokuyo rok = DateUtil.Rokuyo.getInstance(context);
            Calendar c = (Calendar) st.clone();
            int id = rok.getRokuyoId(c);
            // getRokuyoId returns -1 when it has no entry for the date; the header then ends after
            // the weekday.
            if (id != -1) {
                sb.append(rokuyoTitles[id]);
            }
        }
        headLabelText = sb.toString();

        // テキストサイズ補正分を足す
        mainOffsetTop *= den;
        headOffsetTop *= den;
        offsetLeft = OFFSET_LEFT * den;
        offsetRight = OFFSET_RIGHT * den;
        offsetHeadIconLeft = HEAD_ICON_OFFSET_LEFT * den;
        offsetHeadIconTop = HEAD_ICON_OFFSET_TOP * den;
        offsetHeadTextLeft = HEAD_TEXT_OFFSET_LEFT * den;
        offsetHeadTextTop = HEAD_TEXT_OFFSET_TOP * den;
        markerWidth = MARKER_WIDTH * den;
        offsetTextLeft = TEXT_OFFSET_LEFT * den;
        offsetTodoLeft = TODO_OFFSET_LEFT * den;
        // The time line's baseline grows with the text-size setting so larger text does not
        // overlap the row's top edge.
        offsetHourMinuteTextTop
            = (HOUR_MINUTE_TEXT_OFFSET_TOP + textSizeOffset) * den;
    }

    /**
     * 設定値を取得する
     * 
     * @param context
     */
    private void setup(Context context) {
        // widgetの表示設定の取得
        int bgAlpha = BG_ALPHA_DEFAULT;
        int textSize = TEXT_SIZE_SETTING_DEFAULT;
        try {
            WidgetSettingData wsd = new WidgetSettingData(context, 802);
            WidgetSettingData.CalendarSettingData csd = wsd
                .getCalendarSettingData();

            bgAlpha = wsd.getBackgroundAlpha();
            // Out-of-range opacity falls back to the default of 80 rather than being clamped, so 5
            // becomes 80, not 10.
            if ((bgAlpha < BG_ALPHA_MIN) || (bgAlpha > BG_ALPHA_MAX)) {
                // 設定値が異常な場合はデフォルト値
                bgAlpha = BG_ALPHA_DEFAULT;
            }
            textSize = wsd.getTextSize();
            // Valid text settings are 6 to 10 inclusive; anything else becomes 8, which gives an
            // offset of 0.
            if ((textSize < TEXT_SIZE_SETTING_MIN)
                || (textSize > TEXT_SIZE_SETTING_MAX)) {
                // 設定値が異常な場合はデフォルト値
                textSize = TEXT_SIZE_SETTING_DEFAULT;
            }

            isRokuyoDraw = csd.isVisibleRokuyo();
            groupDataList = csd.getGroupList();
        } catch (Exception e) {
            // 取得できない場合はデフォルト値で
            bgAlpha = BG_ALPHA_DEFAULT;
            textSize = TEXT_SIZE_SETTING_DEFAULT;
            isRokuyoDraw = false;

            groupDataList = null;
        }
        // Integer division picks the table entry. For example, 80 gives 80/10-1=7, which is 237;
        // 15 gives index 0 (174); and 100 gives index 9 (255). The range check above keeps the
        // index between 0 and 9.
        alpha = MAIN_ALPHA[bgAlpha / TEN - 1];
        textSizeOffset = textSize - TEXT_SIZE_SETTING_DEFAULT;
        // 日本語ロケールのみ旧暦ありとする
        if (!Locale.JAPAN.equals(Locale.getDefault())) {
            // The old-calendar label is suppressed for every default locale other than
            // Locale.JAPAN, whatever the widget setting says.
            isRokuyoDraw = false;
        }

        SharedPreferences sp = PreferenceManager
            .getDefaultSharedPreferences(context);
        // These three to-do display flags come from the app's default shared preferences, not from
        // the widget settings, and each defaults to shown.
        isTodoExecuteDraw = sp.getBoolean("show_execute", true);
        isTodoTermDraw = sp.getBoolean("show_term", true);
        isTodoCompDraw = sp.getBoolean("show_compTask", true);
    }

    /**
     * 予定表示エリアのBitmapを生成する
     * 
     * @return 生成されたBitmap
     */
    private Bitmap createBitmapMain() {
        LogWriter.d(TAG, "createBitmapMain()");

        // Set before the first decode so that every bitmap decoded with opt in this class gets the
        // option.
        opt.inPurgeable = true; // メモリを圧迫しないためにpurgeableオプションを有効
        // ------------------------------------------------------
        // 予定表示エリアを描画するためのBitmapを生成
        // ------------------------------------------------------
        Bitmap main = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
        Canvas canvasMain = new Canvas(main);

        Bitmap panel = BitmapFactory.decodeResource(
            wResourceManager.getmResources(),
            wResourceManager.getmWdPanel(), opt);
        // The decoded panel's nine-patch chunk lets it stretch to the full w×h bitmap with its
        // borders intact; the alpha from setup makes it translucent.
        NinePatchDrawable npdPanel = new NinePatchDrawable(context
            .getResources(), panel, panel.getNinePatchChunk(), new Rect(0, 0,
            panel.getWidth(), panel.getHeight()), null);
        npdPanel.setBounds(0, 0, w, h);
        npdPanel.setAlpha(alpha);
        npdPanel.draw(canvasMain);
        // The panel has already been drawn onto the canvas, so its source bitmap can be released
        // here.
        panel.recycle();

        Bitmap bmpHeadIcon = BitmapFactory.decodeResource(
            wResourceManager.getmResources(),
            wResourceManager.getmWdHeaderIcon(), opt);

        // アイコン描画
        canvasMain.drawBitmap(bmpHeadIcon, offsetHeadIconLeft,
            offsetHeadIconTop, paintHeader);
        // 日付描画
        canvasMain.drawText(headLabelText, offsetHeadTextLeft,
            offsetHeadTextTop + headOffsetTop, paintHeader);

        // メイン部分の描画領域を設定
        canvasMain.clipRect(new RectF(offsetLeft, (float) headH, (float) w
            - offsetRight, (float) headH + mainH - 2));

        // ------------------------------------------------------
        // 描画処理
        // ------------------------------------------------------
        draw(canvasMain);

        return main;
    }

    /**
     * 予定内容の描画処理を行う
     * 
     * @param c
     *            描画対象のCanvas
     */
    private void draw(Canvas c) {
        // Each line height is |top| + bottom of its paint's font metrics; these three heights set
        // every row's vertical spacing.
        Paint.FontMetrics fmHM = paintHourMinute.getFontMetrics();
        float fmHeightHM = Math.abs(fmHM.top) + fmHM.bottom;
        Paint.FontMetrics fmT = paintTitle.getFontMetrics();
        float fmHeightT = Math.abs(fmT.top) + fmT.bottom;
        Paint.FontMetrics fmD = paintDescription.getFontMetrics();
        float fmHeightD = Math.abs(fmD.top) + fmD.bottom;

        // 当日の予定を取得
        List<CalendarData> dataList = getCalendarData();

        // dy is the row cursor in canvas coordinates; it starts just below the header and grows by
        // each row's height.
        float dy = headH;
        String allDay = context.getString(R.string.label_appwidget_daily_allday);
        for (CalendarData data : dataList) {
            Bitmap bmpMarker;

            // An event row holds a time line and a title line plus 2px. A description adds one
            // more line plus 1px, and that description is drawn only when getContent is non-null.
            float labelH = fmHeightHM + fmHeightT + 2.0f;
            if (data.getContent() != null) {
                labelH += 1.0f + fmHeightD;
            }

            boolean nomarker = false;
            // If the color has no marker resource or the decode fails, the exception is swallowed;
            // the row is drawn without a marker bar and the title color switches below.
            try {
                bmpMarker = BitmapFactory.decodeResource(
                    wResourceManager.getmResources(), wResourceManager
                        .getWidgetDailyMarkerResourceId(data.getColor()), opt);
                NinePatchDrawable npdMarker = new NinePatchDrawable(context
                    .getResources(), bmpMarker, bmpMarker.getNinePatchChunk(),
                    new Rect(0, 0, bmpMarker.getWidth(), bmpMarker.getHeight()),
                    null);
                // The marker is a vertical nine-patch bar markerWidth wide that spans the full
                // height of this row.
                npdMarker.setBounds((int) offsetLeft, (int) dy, (int) (offsetLeft + markerWidth),
                    (int) (dy + labelH));
                npdMarker.draw(c);
            } catch (Exception e) {
                nomarker = true;
            }

            // 時間
            String hourMinute;
            // All-day events (getAllDay()==1) show the localized all-day label instead of a time
            // range.
            if (data.getAllDay() == 1) {
                hourMinute = allDay;
            } else {
                hourMinute = getHourMinute(data.getStartTime().getTimeInMillis());
                // A repeating event's own start time is used, and its end is computed as start +
                // duration. The duration is in milliseconds and converted to whole seconds, so
                // 5400000 ms gives start + 5400 s.
                if (data.isRepeat()) {
                    Calendar end = (Calendar) data.getStartTime().clone();
                    end.add(Calendar.SECOND, (int) (data.getDuration() / 1000));
                    hourMinute += "～" + getHourMinute(end.getTimeInMillis());
                } else {
                    // A non-repeating event with no end time shows only its start time.
                    if (data.getEndTime() != null) {
                        long et = data.getEndTime().getTimeInMillis();
                        hourMinute += "～" + getHourMinute(et);
                    }
                }
            }
            c.drawText(hourMinute, offsetTextLeft, offsetHourMinuteTextTop + dy, paintHourMinute);

            // タイトル
            if (data.getTitle() != null) {
                // The all-day color lookup is used whenever the marker failed to draw, whether or
                // not the event is actually all-day.
                if (nomarker) {
                    paintTitle.setColor(wResourceManager
                        .getEventAllDayStringColor(data.getColor()));
                } else {
                    paintTitle.setColor(wResourceManager
                        .getEventStringColor(data.getColor()));
                }
                String title = data.getTitle();
                // Line breaks are flattened: CR is removed and LF becomes a space, so the title
                // fits on one text line.
                title = title.replaceAll("\r", "");
                title = title.replaceAll("\n", " ");
                // メッセージの表示領域オーバーチェック
                float targetW = w - offsetLeft + offsetRight - offsetTextLeft;
                // Characters are dropped from the end one at a time until the measured width fits
                // targetW; there is no ellipsis.
                while (paintTitle.measureText(title) > targetW) {
                    title = title.substring(0, title.length() - 1);
                }

                // The title baseline sits one time-line height plus 1px below the time baseline.
                c.drawText(title, offsetTextLeft,
                    offsetHourMinuteTextTop + dy + fmHeightHM + 1.0f,
                    paintTitle);
            }

            // 内容説明
            if (data.getContent() != null) {
                String content = data.getContent().replaceAll("\r", "")
                    .replaceAll("\n", " ");
                // メッセージの表示領域オーバーチェック
                float targetW = w - offsetLeft + offsetRight - offsetTextLeft;
                LogWriter.d(TAG, "w=" + w + " targetW=" + targetW + " content="
                    + content + " measureText="
                    + paintDescription.measureText(content));
                // The same one-character trimming as for the title, using the description paint;
                // each step is logged.
                while (paintDescription.measureText(content) > targetW) {
                    content = content.substring(0, content.length() - 1);
                    LogWriter.d(TAG, " content=" + content);
                }
                // The description baseline is one title height plus 2px below the title baseline.
                c.drawText(content, offsetTextLeft, offsetHourMinuteTextTop + dy + fmHeightHM + fmHeightT + 2.0f,
                    paintDescription);
            }

            dy += labelH;
            // Once the cursor reaches mainH, no more events are drawn, and the loop breaks before
            // the divider so no line is drawn below the last row.
            if (mainH <= dy) {
                break;
            }
            
            c.drawLine(offsetLeft, dy + 1, w - offsetRight, dy + 1, paintDivider);
        }
        // If events filled the area, to-dos are not read at all.
        if (mainH <= dy) {
            return;
        }

        // -----------------------------
        // TODO描画
        // -----------------------------
        float labelH = fmHeightHM + 3.0f;
        // TODO取得、当日分
        Calendar sc = Calendar.getInstance();
        DateUtil.doTimeZero(sc);
        // The to-do query covers from today's local midnight up to the same edMs used for events.
        List<TodoData> todoList = ContentReaderTodo.getTodoData(context, sc
                .getTimeInMillis(), edMs);

        Bitmap todoDo = BitmapFactory.decodeResource(wResourceManager.getmResources(),
            wResourceManager.getmWmEventTodoDoDrawableId(), opt);
        Bitmap todoUndo = BitmapFactory.decodeResource(wResourceManager.getmResources(),
            wResourceManager.getmWmEventTodoUnDoDrawableId(), opt);
        Paint p = new Paint();

        // Status 1 is treated as completed here: such items are skipped when completed tasks are
        // hidden, and they show the done icon.
        for (TodoData data : todoList) {
            if (!isTodoCompDraw) {
                if (data.getStatus() == 1) {
                    continue;
                }
            }

            // 描画したかどうか（区切り線の描画判定用）
            boolean draw = false;

            String title = data.getTitle();
            title = title.replaceAll("\r", "");
            title = title.replaceAll("\n", " ");
            // メッセージの表示領域オーバーチェック
            float targetW = w - offsetLeft + offsetRight - offsetTextLeft
                - fmHeightHM - offsetTodoLeft;
            while (paintHourMinute.measureText(title) > targetW) {
                title = title.substring(0, title.length() - 1);
            }

            // If both the execution and due dates are present and shown, the icon and title are
            // drawn twice at the same position.
            if ((isTodoExecuteDraw) && (data.getExecutionDate() != null)) {
                if (data.getStatus() == 1) {
                    // The icon is scaled from its full source size into a square roughly one
                    // time-line high, starting 2px below the row top.
                    c.drawBitmap(todoDo,
                        new Rect(0, 0, todoDo.getWidth(), todoDo.getHeight()),
                        new RectF(offsetLeft + offsetTodoLeft, 2.0f + dy,
                                offsetLeft + offsetTodoLeft + fmHeightHM, dy + fmHeightHM),
                        p);
                } else {
                    c
                        .drawBitmap(todoUndo, new Rect(0, 0, todoUndo
                                .getWidth(), todoUndo.getHeight()),
                                new RectF(offsetLeft + offsetTodoLeft, 2.0f
                                                + dy,
                                                offsetLeft + offsetTodoLeft + fmHeightHM,
                                                dy + fmHeightHM), p);
                }
                // The baseline is |top| below the row top, so the glyphs start at the row's upper
                // edge.
                c.drawText(title, offsetLeft + offsetTextLeft + offsetTodoLeft, Math.abs(fmHM.top)
                    + dy, paintHourMinute);
                draw = true;
            }

            if ((isTodoTermDraw) && (data.getContractDate() != null)) {
                if (data.getStatus() == 1) {
                    c.drawBitmap(todoDo,
                        new Rect(0, 0, todoDo.getWidth(), todoDo.getHeight()),
                        new RectF(offsetLeft + offsetTodoLeft, 2.0f + dy,
                            offsetLeft + offsetTodoLeft + fmHeightHM, dy + fmHeightHM),
                        p);
                } else {
                    c.drawBitmap(todoUndo, new Rect(0, 0, todoUndo
                            .getWidth(), todoUndo.getHeight()),
                            new RectF(offsetLeft + offsetTodoLeft, 2.0f + dy,
                                offsetLeft + offsetTodoLeft + fmHeightHM, dy + fmHeightHM),
                            p);
                }
                c.drawText(title, offsetLeft + offsetTextLeft + offsetTodoLeft, Math.abs(fmHM.top) + dy,
                    paintHourMinute);
                draw = true;
            }

            dy += labelH;
            // The same stop rule as for events applies: the divider is drawn only when another row
            // could still follow.
            if (mainH <= dy) {
                break;
            }
            if (draw) {
                c.drawLine(offsetLeft, dy + 1, w - offsetRight, dy + 1, paintDivider);
            }
        }
        // Both status icons are released once all rows are drawn; they are shared by every row.
        todoDo.recycle();
        todoUndo.recycle();
    }

    /**
     * 時間表記の取得
     * 
     * @param dtstart
     *            開始時間
     * @return 時間
     */
    private String getHourMinute(long dtstart) {
        // Formats in the device's current default time zone; the instant passed in is not changed.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dtstart);
        return timeFormat.format(cal.getTime());
    }

    /**
     * カレンダのデータ一覧を取得する
     * 
     * @return　カレンダのデータ
     */
    private List<CalendarData> getCalendarData() {
        // If the read throws, dataList stays empty and the method returns an empty list, so the
        // widget simply shows no events.
        List<CalendarData> dataList = new ArrayList<CalendarData>();
        List<CalendarData> res = new ArrayList<CalendarData>();

        try {
            // その日のデータを取得
            Calendar stF = Calendar.getInstance();
            // The read starts at today's local midnight and ends at ed, which is tomorrow's
            // midnight.
            DateUtil.doTimeZero(stF);
            ContentReader cl = new ContentReader(context);
            dataList = cl.getList(stF, ed, groupDataList);
        } catch (Exception e) {
            // 処理を継続する
            LogWriter.e(TAG, e.getMessage(), e);
        }

        dataLoop:
        for (CalendarData data : dataList) {
            long startMs = stMs;
            long endMs = edMs;
            // 終日の場合のみ、時差を念頭に置いてリスト項目を選択する
            if (data.getAllDay() == 1) {
                // For all-day items only, both window bounds move by the zone and daylight
                // offsets. For example, at UTC+9 without daylight saving, both move 9 hours later.
                startMs = startMs + st.get(Calendar.ZONE_OFFSET)
                        + st.get(Calendar.DST_OFFSET);
                endMs = endMs + ed.get(Calendar.ZONE_OFFSET)
                        + ed.get(Calendar.DST_OFFSET);
            }

            // 非繰り返しはそのまま追加
            if (!data.isRepeat()) {
                // A non-repeating event is kept when it overlaps the window, meaning it ends after
                // the start and starts before the end; an event ending exactly at startMs is
                // excluded.
                if ((startMs < data.getEndTime().getTimeInMillis())
                        && (endMs > data.getStartTime().getTimeInMillis())) {
                    res.add(data);
                }
                continue;
            }

            // 繰り返し
            // リスト項目を選択する
            String freq = data.getFreq();
            Calendar repSt = (Calendar) data.getStartTime().clone();
            // Monthly rules without a month day keep the start's time of day but move it to the
            // 1st, so nth-weekday lookups begin from the start of the month.
            if ((data.getByMonthDay() == 0) && (freq.equals("MONTHLY"))) {
                // 毎月指定の場合は時分秒ミリ秒だけ合わせて日を１とする
                int hod = repSt.get(Calendar.HOUR_OF_DAY);
                int m = repSt.get(Calendar.MINUTE);
                int s = repSt.get(Calendar.SECOND);
                int ms = repSt.get(Calendar.MILLISECOND);

                repSt.set(Calendar.DAY_OF_MONTH, 1);
                repSt.set(Calendar.HOUR_OF_DAY, hod);
                repSt.set(Calendar.MINUTE, m);
                repSt.set(Calendar.SECOND, s);
                repSt.set(Calendar.MILLISECOND, ms);
            }
            // Later field arithmetic on repSt works in the event's own time zone.
            repSt.setTimeZone(data.getEventTimeZone());
            if (freq.equals("WEEKLY")) {
                // 毎週指定の場合は週始め（月曜日）から始める
                for (int i = 0; i < NUMBER_OF_DAY_WEEK; i++) {
                    if (repSt.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                        repSt.add(Calendar.DAY_OF_MONTH, -1);
                    } else {
                        break;
                    }
                }
            }

            // 表示範囲の終了を取得する　繰り返しの終端日時あり/なし
            Calendar repEd;
            if (data.getUntil() == null) {
                repEd = (Calendar) ed.clone();
            } else {
                // 繰り返しの終端日時あり
                repEd = Calendar.getInstance();
                long repEdMs = data.getUntil().toMillis(true);
                repEd.setTimeInMillis(repEdMs);
            }
            long duration = data.getDuration();
            // 毎月の日付指定の場合に処理するもの
            int monthByDate = 0;
            // The original day of the month is kept so clamped months can be told apart later. For
            // example, a rule starting on the 31st gives 31, and a month with fewer days won't
            // match.
            if (freq.equals("MONTHLY")) {
                monthByDate = repSt.get(Calendar.DATE);
            }
            // intervalが0の場合は1とする
            int interval = data.getInterval();
            if (interval == 0) {
                interval = 1;
            }
            // The total months or years added so far. Each monthly or yearly pass resets repSt to
            // the original start and adds this total, so day clamping does not carry over from one
            // pass to the next.
            int intervalAdd = 0;

            // 「無限回繰り返し」対応のため、単日の一覧画面時は当日の終了に達した時点で繰り返しを打ち切る。
            long repEdMs = ed.getTimeInMillis();
            int repCount = data.getRepeatCount();
            for (int count = 0; (repSt.getTimeInMillis() <= repEdMs)
                    && ((repCount == -1) || (count < repCount)); count++) {
                repSt.setTimeZone(data.getEventTimeZone());
                long repStMs = repSt.getTimeInMillis();

                // Daily rules add the event as soon as one occurrence that is not deleted overlaps
                // the window, then stop expanding.
                if (freq.equals("DAILY")) {
                    // 毎日の場合
                    if ((!isDeletedDate(repSt, data))
                            && ((repStMs + duration) > startMs)
                            && (repStMs < endMs)) {
                        res.add(data);
                        break;
                    }
                    repSt.add(Calendar.DAY_OF_MONTH, interval);
                } else if (freq.equals("WEEKLY")) {
                    // 毎週の場合の対応
                    Calendar wstartCal = (Calendar) repSt.clone();
                    long wstartCalMs;
                    // Weekday indexes run from 0 (Sunday) to 6, matching DAY_OF_WEEK-1. Each
                    // listed day is placed by offset from repSt: from a Monday (index 1), day 3 is
                    // +2 (Wednesday) and day 0 is -1+7 (the following Sunday).
                    int weekIndexData = repSt.get(Calendar.DAY_OF_WEEK) - 1;
                    int len = data.getByDay().size();
                    for (int i = 0; i < len; i++) {
                        int weekIndex = data.getByDay().get(i);
                        wstartCal.setTimeInMillis(repStMs);
                        wstartCal.add(Calendar.DATE, weekIndex - weekIndexData);
                        // 日曜日は週の最後とする
                        if (weekIndex == 0) {
                            wstartCal.add(Calendar.DATE, NUMBER_OF_DAY_WEEK);
                        }
                        wstartCalMs = wstartCal.getTimeInMillis();
                        // Days that fall before the event's first start in the first week are
                        // ignored and do not count as occurrences.
                        if (data.getStartTime().getTimeInMillis() <= wstartCalMs) {
                            // Each weekday occurrence, not each week, counts toward repCount.
                            if ((repCount != -1) && (count >= repCount)) {
                                continue dataLoop;
                            }
                            count++;
                            if (!isDeletedDate(wstartCal, data)) {
                                if (((wstartCalMs + duration) > startMs)
                                        && (wstartCalMs < endMs)) {
                                    res.add(data);
                                    continue dataLoop;
                                }
                            }
                        }
                    }
                    // 週の頭に足す
                    repSt.add(Calendar.DAY_OF_MONTH, interval * NUMBER_OF_DAY_WEEK);
                    // Undoes the loop's own step; the occurrences were counted above.
                    count--;
                } else if (freq.equals("MONTHLY")) {
                    // 毎月の場合
                    if (data.getByMonthDay() != 0) {
                        // 日付が指定されている場合
                        int date = repSt.get(Calendar.DATE);
                        // monthByDate == date rejects passes where the month was too short. For
                        // example, a rule starting on the 31st gives February's 28th or 29th, so
                        // that month is skipped.
                        if ((!isDeletedDate(repSt, data))
                                && ((repStMs + duration) > startMs)
                                && (repStMs < endMs) && (monthByDate == date)) {
                            res.add(data);
                            break;
                        }
                    } else if (data.getByDay().size() > 0) {
                        // 第何週の曜日が指定されている場合
                        int wom = data.getWeekOfMonth();
                        // Only the first listed weekday is used. Its 0-based index plus 1 gives
                        // Calendar's 1-based DAY_OF_WEEK, where Sunday is 1.
                        int di = data.getByDay().get(0);
                        Calendar womCal = DateUtil.getCalendarWeekOfMonthAndDay(repSt,
                            wom, di + 1);
                        if ((!isDeletedDate(womCal, data))
                                && ((womCal.getTimeInMillis() + duration) > startMs)
                                && (womCal.getTimeInMillis() < endMs)) {
                            res.add(data);
                            break;
                        }
                    }
                    // Each pass restarts from the original start and adds the running month total,
                    // so a rule starting on the 31st lands on the 31st of March rather than on a
                    // clamped 28th.
                    repStMs = data.getStartTime().getTimeInMillis();
                    repSt.setTimeInMillis(repStMs);
                    // 毎月指定の場合は日１の位置をキープする必要あり
                    if (data.getByMonthDay() == 0) {
                        // The anchor for month-weekday rules goes back to the 1st before the month
                        // is added, as at the start of the loop.
                        repSt.clear(Calendar.DATE);
                        repSt.set(Calendar.DATE, 1);
                    }
                    intervalAdd += interval;
                    repSt.add(Calendar.MONTH, intervalAdd);
                } else if (freq.equals("YEARLY")) {
                    // 毎年の場合
                    int yearByDate = data.getStartTime().get(Calendar.DATE);
                    int date = repSt.get(Calendar.DATE);
                    LogWriter.d(TAG, " date=" + date + " mybd=" + monthByDate);

                    if ((!isDeletedDate(repSt, data))
                            && ((repStMs + duration) > startMs)
                            && (repStMs < endMs) && (yearByDate == date)) {
                        res.add(data);
                        break;
                    }
                    // The same reset-and-add step as for monthly rules: year N is start +
                    // N*interval years, not a chain of one-year steps.
                    repStMs = data.getStartTime().getTimeInMillis();
                    repSt.setTimeInMillis(repStMs);
                    intervalAdd += interval;
                    repSt.add(Calendar.YEAR, intervalAdd);
                }
            }
        }
        return res;
    }

    /**
     * 削除された日付を判断する
     * 
     * @param subCal
     *            判断対象の日付
     * @param data
     *            カレンダーデータ
     * @return true：削除されている　false：削除されていない
     */
    private boolean isDeletedDate(Calendar subCal, CalendarData data) {
        // All-day events shift the end bound of the repeat rule by the same zone and daylight
        // offsets used for their window in getCalendarData.
        int offset = 0;
        // 終日の場合はタイムゾーンのオフセツトを加える
        if (data.getAllDay() == 1) {
            offset = st.get(Calendar.ZONE_OFFSET)
                    + st.get(Calendar.DST_OFFSET);
        }

        // 繰り返し終了日がある場合
        if ((data.getUntil() != null)
                && (subCal.getTimeInMillis() > data.getUntil().toMillis(false)
                        + offset)) {
            // 繰り返し終了を過ぎている
            return true;
        }

        // 削除した日
        List<CalendarData> deleteList = data.getDeleteDay();
        Iterator<CalendarData> iterator = deleteList.iterator();
        while (iterator.hasNext()) {
            CalendarData deleteData = iterator.next();
            // All-day events compare each calendar's own year, month and day fields.
            if ((data.getAllDay() == 1)
                    && (subCal.get(Calendar.YEAR) == deleteData.getStartTime()
                            .get(Calendar.YEAR))
                    && (subCal.get(Calendar.MONTH) == deleteData.getStartTime()
                            .get(Calendar.MONTH))
                    && (subCal.get(Calendar.DAY_OF_MONTH) == deleteData
                            .getStartTime().get(Calendar.DAY_OF_MONTH))) {
                // 削除された日
                return true;
            } else if ((subCal.getTime().getYear() == deleteData
                    .getStartTime().getTime().getYear())
                    && (subCal.getTime().getMonth() == deleteData.getStartTime()
                            .getTime().getMonth())
                    && (subCal.getTime().getDate() == deleteData
                            .getStartTime().getTime().getDate())) {
                // 削除された日
                return true;
            }
        }
        return false;
    }

    /**
     * Bitmap生成
     * @return 生成されたBitmap
     */
    @Override
    Bitmap createBitmap() {
        // The WidgetUpdater entry point; each call builds and returns a new bitmap for the day
        // fixed at construction.
        return createBitmapMain();
    }
}
