/*
 * Builds one page of a calendar inside a FrameLayout and keeps its labels and colors up to date.
 * The constructor reads the display width and the view settings, asks the subclass for its date
 * range, loads holiday and day-color rows for that range from content providers, and inflates the
 * subclass layout. It then styles the header and backgrounds and registers the root view for
 * touches with the hosting activity. Later update and delete calls change labels through
 * mLabelCreater and reread rows through mReadContentData. The nested Rokuyo class serves a per-day
 * lookup table, and the two nested listeners turn taps, swipes and long presses on day panels into
 * activity calls, sharing state in AnimationHelper.TouchStatus.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendar.container.ColorData;
import jp.co.velbemex.android.elenote.calendar.util.ReadContentData;
import jp.co.velbemex.android.elenote.calendarview.custom.AbstCalendarActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.util.CalendarResources;
import jp.co.velbemex.android.elenote.util.AnimationHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public abstract class AbstCalendarView extends FrameLayout {
    /**
     * Lookup table of per-day ids read once from the asset rokuyo.txt. Each character of the file
     * is one day, stored as its digit value. Rows are a fixed 31 days per month, starting at the
     * month in ROKUYO_START_CAL.
     */
    public static final class Rokuyo {
        private final static Calendar ROKUYO_START_CAL = Calendar.getInstance();
        private final static Calendar ROKUYO_END_CAL;

        private final static int MONTH_OF_YEAR = 12;
        private final static int YEAR_START = 2000;
        /**
         * 240 month rows; together with the 31-day rows this gives 7440 table entries.
         */
        private final static int MONTH_COUNT = 20 * 12; // 20年
        /**
         * Every month takes a full 31 slots even when it is shorter, so an index depends only on
         * year, month and day number, never on how long the earlier months were.
         */
        private final static int ROKUYO_DATE_COUNT_BY_ROW = 31; // １ヶ月分(固定)
        private final static int ROKUYO_DATE_COUNT = MONTH_COUNT
                * ROKUYO_DATE_COUNT_BY_ROW;

        /**
         * Entries that the file does not fill stay 0.
         */
        private final byte[] ids = new byte[ROKUYO_DATE_COUNT];

        /**
         * Private so that only getInstance builds the table, which makes the asset read happen at
         * most once per process.
         */
        private Rokuyo(Context ctx) {
            InputStream is = null;
            BufferedReader br = null;
            try {
                is = ctx.getResources().getAssets().open("rokuyo.txt");
                br = new BufferedReader(new InputStreamReader(is));

                String line;
                int i = 0;
                // Line breaks are not stored: characters are appended one after another across all
                // lines, so the file's line layout does not matter, only the order of its
                // characters.
                while ((line = br.readLine()) != null) {
                    final int llen = line.length();
                    for (int k = 0; k < llen; k++) {
                        final char ch = line.charAt(k);
                        // Subtracting '0' turns a digit character into its numeric value, e.g. '3'
                        // becomes 3.
                        ids[i++] = (byte) (ch - '0');
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        static {
            // The range starts at midnight on the first of the month in the default time zone.
            // Milliseconds are cleared so the start instant is exact for the compareTo check in
            // getRokuyoId.
            ROKUYO_START_CAL.set(YEAR_START, Calendar.MAY, 1, 0, 0, 0);
            ROKUYO_START_CAL.set(Calendar.MILLISECOND, 0);
            ROKUYO_END_CAL = (Calendar) ROKUYO_START_CAL.clone();
            // End is 240 months after start and is exclusive, so the last covered day is the final
            // day of the month before it.
            ROKUYO_END_CAL.add(Calendar.MONTH, MONTH_COUNT);
        }

        private static Rokuyo self;

        /**
         * Synchronized lazy singleton: the first caller's context loads the table, and every view
         * after that shares the same instance.
         */
        public static synchronized Rokuyo getInstance(Context ctx) {
            if (self == null) {
                self = new Rokuyo(ctx);
            }
            return self;
        }

        /**
         * Returns the table value for the calendar's day, or -1 when its instant falls before the
         * start or at or after the end. Example for 15 March 2001: y = 1, m = 2 - 4 = -2, which
         * wraps to m = 10 and y = 0; the index is (0*12 + 10)*31 + 15 - 1 = 324.
         */
        public int getRokuyoId(Calendar cal) {
            if ((ROKUYO_START_CAL.compareTo(cal) <= 0)
                    && (ROKUYO_END_CAL.compareTo(cal) > 0)) {
                int y = cal.get(Calendar.YEAR) - ROKUYO_START_CAL.get(Calendar.YEAR);
                int m = cal.get(Calendar.MONTH) - ROKUYO_START_CAL.get(Calendar.MONTH);
                // When the month is earlier in the year than the start month, borrow a year so m
                // stays in 0..11.
                if (m < 0) {
                    m += MONTH_OF_YEAR;
                    y--;
                }
                int d = cal.get(Calendar.DATE);

                // Day numbers run from 1, so subtracting 1 maps the 1st of a month to the first
                // slot of its row.
                int idx = ((y * MONTH_OF_YEAR) + m) * ROKUYO_DATE_COUNT_BY_ROW + d - 1;
                return ids[idx];
            }
            return -1;
        }
    }

    public abstract View setupLayout();

    public abstract void setupCalendarLayout();

    public abstract void startReadData();

    /**
     * Set from setupLayout in the constructor; every findViewById in this class searches under it.
     */
    protected View mRootView; // レイアウトに対するインスタンス取得用
    protected Context mContext = null;

    CalendarResources mCalendarResources;

    LayoutInflater mInflater;

    ViewSettingData mViewSettingData;

    /**
     * The current calendar is passed in by the caller. The start and end calendars must be set by
     * calcCalendarRange before the date color queries run.
     */
    Calendar mCurrentCalendar, mStartCalendar, mEndCalendar;

    /**
     * Holds today's date as seen in UTC, with the time fields zeroed; isToday compares its fields
     * against each day.
     */
    Calendar mTodayCalendar = Calendar.getInstance();

    int mStartDayOfWeek;

    AbstLabelCreater mLabelCreater;

    int mDisplayWidth;

    final FrameLayout.LayoutParams lp = new LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * Decides when the first data read starts. When true it starts on the first layout pass; when
     * false it starts when the page animation ends.
     */
    boolean mIsFirstReadData;

    ReadContentData mReadContentData;

    ReadContentData.ReadContentListener mReadContentListener;

    /**
     * Parallel with mHolidayOnOff: index i of both arrays describes the same holiday row, in
     * ascending date order. Both stay null when the holiday query returns no cursor.
     */
    Time[] mHolidays = null;

    int[] mHolidayOnOff = null;

    /**
     * Day color rows for the visible range. setupDateColors always sets this to a list, which may
     * be empty.
     */
    List<ColorData> mColorDataList;

    /**
     * True only when the setting is on and the default locale equals Locale.JAPAN.
     */
    boolean isVisibleRokuyo;
    boolean isVisibleWeekNo;

    String[] mRokuyoStrings;

    final Rokuyo mRokuyo;

    // ViewID
    long mViewId;

    /**
     * The context must be an AbstCalendarActivity, because it is cast to one for the view id, the
     * view type and touch registration. Abstract methods are called from here, before any subclass
     * field initializers run. Subclass overrides of setupLayout, setupCalendarLayout and
     * calcCalendarRange therefore cannot rely on subclass fields that are initialized in their
     * declarations.
     */
    public AbstCalendarView(Context context, Calendar cal, long viewId,
            boolean isFirstReadData) {
        super(context);
        this.mContext = context;

        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        // Display.getSize exists from API 13, so older devices use the older getWidth. The width
        // becomes the target width for background bitmaps.
        if (Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            disp.getSize(size);
            mDisplayWidth = size.x;
        } else {
            mDisplayWidth = disp.getWidth();
        }

        mViewId = viewId;
        mIsFirstReadData = isFirstReadData;

        mRokuyo = Rokuyo.getInstance(context);

        mCurrentCalendar = cal;
        AbstCalendarActivity parentActivity = (AbstCalendarActivity) context;
        mViewSettingData = ViewSettingData.getInstanceFromViewId(context,
                parentActivity.getViewId(),
                parentActivity.getViewType());
        mCalendarResources = new CalendarResources(context, mViewSettingData);
        mStartDayOfWeek = mViewSettingData.getStartWeek();
        mInflater = LayoutInflater.from(context);

        // Setting the zone before the time fields makes the fields that follow apply to the UTC
        // date, so the stored day is the current day in UTC.
        mTodayCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        mTodayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        mTodayCalendar.set(Calendar.MINUTE, 0);
        mTodayCalendar.set(Calendar.SECOND, 0);
        mTodayCalendar.set(Calendar.MILLISECOND, 0);

        // 六曜は日本語ロケールの場合のみ表示
        this.isVisibleRokuyo = (mViewSettingData.isVisibleRokuyo() && Locale.JAPAN
                .equals(Locale.getDefault()));
        this.isVisibleWeekNo = mViewSettingData.isVisibleWeek();
        // 六曜
        mRokuyoStrings = context.getResources().getStringArray(
                R.array.label_rokuyo);

        // The order of the next calls matters. The range must exist before setupDateColors queries
        // by it. mRootView must exist before the header, calendar and template setup search it for
        // views.
        calcCalendarRange();

        setupDateColors();

        mRootView = setupLayout();

        addView(mRootView);

        setupHeaderLayout();

        setupCalendarLayout();

        setupTemplateData();

        // タッチイベント定義
        ((AbstCalendarActivity) mContext).setOnTouchListener(mRootView);
    }

    /**
     * Maps the table id to a label from R.array.label_rokuyo, or returns an empty string when the
     * day is outside the table range.
     */
    public String getRokuyoString(Calendar dayCalendar) {
        return mRokuyo.getRokuyoId(dayCalendar) != -1 ? mRokuyoStrings[mRokuyo
                .getRokuyoId(dayCalendar)] : "";
    }

    /**
     * Uses the week numbering of the given calendar's own locale settings; week 12 gives "W12".
     */
    public String getWeekNoString(Calendar weekCalendar) {
        return "W" + Integer.toString(weekCalendar.get(Calendar.WEEK_OF_YEAR));
    }

    /**
     * Applies the template's header and calendar backgrounds to four layers. Each area has an
     * image layer with its own alpha and a color layer with its own alpha. The layout must contain
     * all four view ids, because none of the lookups is null-checked.
     */
    public void setupTemplateData() {
        // 背景関連のビュー取得
        final ImageView calendarImageBackgroundArea = (ImageView) mRootView
                .findViewById(R.id.calendar_background_image_area);
        final View calendarColorBackgroundArea = mRootView
                .findViewById(R.id.calendar_background_color_area);
        final ImageView headerImageBackgroundArea = (ImageView) mRootView
                .findViewById(R.id.header_background_image_area);
        final View headerColorBackgroundArea = mRootView
                .findViewById(R.id.header_background_color_area);

        // 表示項目設定
        calendarImageBackgroundArea.setAlpha(mViewSettingData.getTemplateData()
                .getBackgroundData().mCalendarImageAlpha);
        headerImageBackgroundArea.setAlpha(mViewSettingData.getTemplateData()
                .getBackgroundData().mHeaderImageAlpha);
        // The image is loaded only when a URI is set; otherwise the image layer keeps whatever the
        // layout gives it.
        if (mViewSettingData.getTemplateData().getBackgroundData().mCalendarImageUri != null) {
            final Bitmap bmp = getSmallBitmapFromUri(mViewSettingData
                    .getTemplateData().getBackgroundData().mCalendarImageUri,
                    mDisplayWidth);
            calendarImageBackgroundArea.setImageBitmap(bmp);
        }
        if (mViewSettingData.getTemplateData().getBackgroundData().mHeaderImageUri != null) {
            final Bitmap bmp = getSmallBitmapFromUri(mViewSettingData
                    .getTemplateData().getBackgroundData().mHeaderImageUri,
                    mDisplayWidth);
            headerImageBackgroundArea.setImageBitmap(bmp);
        }
        calendarColorBackgroundArea.setBackgroundColor(mViewSettingData
                .getTemplateData().getBackgroundData().mCalendarColor);
        headerColorBackgroundArea.setBackgroundColor(mViewSettingData
                .getTemplateData().getBackgroundData().mHeaderColor);
        // Must follow setBackgroundColor, which supplies the background drawable whose alpha is
        // changed here.
        calendarColorBackgroundArea.getBackground().setAlpha(
                mViewSettingData.getTemplateData().getBackgroundData().mCalendarColorAlpha);
        headerColorBackgroundArea.getBackground().setAlpha(
                mViewSettingData.getTemplateData().getBackgroundData().mHeaderColorAlpha);
    }

    /**
     * Decodes the image at uri, scaled so its width is at most the value passed as sampleSize; the
     * constructor passes the display width. Returns null when a stream fails with an IOException.
     */
    public Bitmap getSmallBitmapFromUri(Uri uri, int sampleSize) {
        Bitmap bitmap = null;
        try {
            // First pass: only the bounds are decoded, so outWidth is known without allocating
            // pixels.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream is = mContext.getContentResolver()
                    .openInputStream(uri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();

            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The sample factor starts at 1 and grows by 1 until the sampled width fits. Example:
            // outWidth 3000 with a limit of 1080 gives 3000/1 and 3000/2 = 1500, which are too
            // wide, then 3000/3 = 1000, which fits, so the factor ends at 3.
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > sampleSize) {
                options.inSampleSize++;
            }

            // Second pass decodes the pixels. A new stream is opened because the first one was
            // read and closed.
            options.inJustDecodeBounds = false;
            is = mContext.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Loads holiday and day-color rows whose date lies in [start, end) of this page. Both bounds
     * are shifted back by the default zone's raw offset before comparing. In a zone 9 hours ahead
     * of UTC, that subtracts 32400000 ms. Daylight saving is not part of the raw offset.
     */
    public void setupDateColors() {
        ContentResolver cr = mContext.getContentResolver();
        Uri holidayUri = Uri.parse("content://" +
                EleNotePackageUtil.getEleNoteCalendarProvider(getContext())
                + "/holidays");
        Uri colorUri = Uri.parse("content://" +
                EleNotePackageUtil.getEleNoteCalendarProvider(getContext())
                + "/dayColors");
        Cursor c = cr.query(holidayUri, null, "date >= "
                + (mStartCalendar.getTimeInMillis() - TimeZone
                        .getDefault().getRawOffset()) + " and date "
                + "<" + (mEndCalendar.getTimeInMillis()
                        - TimeZone.getDefault().getRawOffset()),
                null, "date asc");
        if (c != null) {
            // The arrays are sized from the row count, and the loop fills one slot per row in date
            // order.
            mHolidays = new Time[c.getCount()];
            mHolidayOnOff = new int[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                Time holiday = new Time();

                String datetime = c.getString(c.getColumnIndex("datetime"));
                holiday.parse3339(datetime);
                mHolidays[i] = holiday;
                mHolidayOnOff[i] = c.getInt(c.getColumnIndex("onoff"));
            }
            c.close();
        }
        Cursor c2 = cr.query(colorUri, null, "date >= "
                + (mStartCalendar.getTimeInMillis() - TimeZone.
                        getDefault().getRawOffset()) + " and date "
                + "<" + (mEndCalendar.getTimeInMillis()
                        - TimeZone.getDefault().getRawOffset()),
                null, "date asc");
        // A new list is created even when the query returns no cursor, so code that reads the list
        // never sees null after this runs.
        mColorDataList = new ArrayList<ColorData>();
        if (c2 != null) {
            LogWriter.d("MonthlyCalendarView", "colorList=" + c2.getCount());
            while (c2.moveToNext()) {
                ColorData data = new ColorData();
                data.setColor(c2.getInt(c2.getColumnIndex("color")));
                Time time = new Time();
                String datetime = c2.getString(c2.getColumnIndex("datetime"));
                time.parse3339(datetime);
                data.setDateTime(time);
                data.setDate(c2.getLong(c2.getColumnIndex("date")));
                mColorDataList.add(data);
            }

            c2.close();
        }
    }

    /**
     * When a reader already exists, only the one changed event is read again. Otherwise a full
     * read starts.
     */
    public void updateData(final int id) {
        LogWriter.d("AbstCalendarView", "updateData id=" + id);

        if (mReadContentData != null) {
            mReadContentData.readCalendarData(id);
        } else {
            startReadData();
        }
    }

    /**
     * Removes the event's label without querying anything.
     */
    public void deleteData(final int id) {
        LogWriter.d("AbstCalendarView", "deleteData id=" + id);
        mLabelCreater.removeEventLabel(id);
    }

    public void deleteTodoData(final int id) {
        mLabelCreater.removeTodoLabel(id);
    }


    public void updateTodoData(final int id) {
        LogWriter.d("AbstCalendarView", "updateTodoData id=" + id);
        if (mReadContentData != null) {
            mReadContentData.readTodoData(id);
        } else {
            startReadData();
        }
    }

    public void updateTodoData() {
        mLabelCreater.removeAllTodoLabels();
        ContentResolver cr = mContext.getContentResolver();
        Uri viewUri =
                Uri.parse("content://" +
                        EleNotePackageUtil.getPackageName(getContext()) +
                        ".calendar/calendarviews/" + mViewId);
        Cursor viewCursor = cr.query(viewUri, null, null, null, null);
        boolean isVisibleTodo = false;
        if (viewCursor != null) {
            if (viewCursor.moveToNext()) {
                if (viewCursor.getInt(viewCursor.getColumnIndex("isVisibleTodo")) == 1) {
                    isVisibleTodo = true;
                } else {
                    isVisibleTodo = false;
                }
            }
            viewCursor.close();
        }
        if (isVisibleTodo) {
            if (mReadContentData != null) {
                mReadContentData.readTodoData();
            } else {
                startReadData();
            }
        }
    }

    /**
     * The intent carries parallel string arrays: eventID[i] and method[i] describe one change.
     * Unlike the single-id updates, there is no fallback to startReadData, so mReadContentData
     * must already exist whenever a method other than "delete" arrives.
     */
    public void updateIntentTodoData(Intent data) {
        final String[] retIDs = data.getStringArrayExtra("eventID");
        final String[] retMethods = data.getStringArrayExtra("method");

        for (int cnt = 0; cnt < retIDs.length; cnt++) {
            final int retId = Integer.parseInt(retIDs[cnt]);
            final String retMethod = retMethods[cnt];

            mLabelCreater.removeTodoLabel(retId);

            // Every id loses its label first. Ids whose method is not "delete" are then read
            // again, so updates replace the label instead of adding a second one.
            if (!retMethod.equals("delete")) {
                mReadContentData.readTodoData(retId);
            }
        }
    }

    /**
     * Styles the header for the current month. The optional one-point image, month number, dot and
     * year views are skipped when absent. header_divider, btn_menu, btn_edit and btn_today must
     * exist, because they are used without null checks.
     */
    public void setupHeaderLayout() {
        String onepointPath = mViewSettingData.getTemplateData()
                .getOnePointPath();

        final ImageView onePointIv = (ImageView) mRootView
                .findViewById(R.id.iv_header_onepoint);
        // The template path is a format pattern whose first placeholder receives the month as 1 to
        // 12; March supplies "3".
        if (onePointIv != null && !TextUtils.isEmpty(onepointPath)) {
            onepointPath = String
                    .format(onepointPath,
                            Integer.toString(mCurrentCalendar.get(Calendar.MONTH) + 1));
            LogWriter.d("AbstCalendarView", "onePointPath=" + onepointPath);
            onePointIv.setImageURI(Uri.fromFile(new File(onepointPath)));
        }

        final int iconPrefix = mViewSettingData.getToolbarIconColor(),
                dotTextColor = 0xB2000000;
        final String iconColorPrefix;
        // A toolbar icon color of 0 selects the black variants; any other value selects white.
        if (iconPrefix == 0) {
            iconColorPrefix = "black";
        } else {
            iconColorPrefix = "white";
        }

        final Resources res = getResources();
        final TextView headerMonthNumberTv = (TextView) mRootView
                .findViewById(R.id.tv_header_month_number);
        if (headerMonthNumberTv != null) {
            headerMonthNumberTv.setText(Integer.toString(mCurrentCalendar.get(
                    Calendar.MONTH) + 1));
            if (iconPrefix == 0) {
                headerMonthNumberTv.setTextColor(res.getColor(R.color.black));
            } else {
                headerMonthNumberTv.setTextColor(res.getColor(R.color.white));
            }
        }

        final TextView headerDotTv = (TextView) mRootView
                .findViewById(R.id.tv_header_dot);
        if (headerDotTv != null) {
            if (iconPrefix == 0) {
                headerDotTv.setTextColor(dotTextColor + res.getColor(R.color.black));
            } else {
                headerDotTv.setTextColor(dotTextColor + res.getColor(R.color.white));
            }
        }

        final TextView headerYearNumberTv = (TextView) mRootView
                .findViewById(R.id.tv_header_year_number);
        if (headerYearNumberTv != null) {
            headerYearNumberTv.setText(Integer.toString(mCurrentCalendar.get(Calendar.YEAR)));
            if (iconPrefix == 0) {
                headerYearNumberTv.setTextColor(dotTextColor + res.getColor(R.color.black));
            } else {
                headerYearNumberTv.setTextColor(dotTextColor + res.getColor(R.color.white));
            }
        }

        final View headerDivider = mRootView
                .findViewById(R.id.header_divider);
        if (iconPrefix == 0) {
            headerDivider.setBackgroundColor(res.getColor(R.color.gray2));
        } else {
            headerDivider.setBackgroundColor(0x26000000 + res.getColor(R.color.black));
        }
        final ImageView menuBtn = (ImageView) mRootView
                .findViewById(R.id.btn_menu);
        final ImageView editBtn = (ImageView) mRootView
                .findViewById(R.id.btn_edit);
        final ImageView todayBtn = (ImageView) mRootView
                .findViewById(R.id.btn_today);

        // Drawable names are built at run time, e.g. "btn_menu_white", so the drawables must exist
        // under exactly those names in this package.
        menuBtn.setImageResource(res.getIdentifier("btn_menu_" + iconColorPrefix,
                "drawable", mContext.getPackageName()));
        editBtn.setImageResource(res.getIdentifier("btn_edit_" + iconColorPrefix,
                "drawable", mContext.getPackageName()));
        // The today button icon depends on the concrete subclass: monthly, weekly, or a generic
        // today icon for any other type.
        if (this instanceof MonthlyCalendarView) {
            todayBtn.setImageResource(res.getIdentifier("btn_monthly_" + iconColorPrefix,
                    "drawable", mContext.getPackageName()));
        } else if (this instanceof WeeklyCalendarView) {
            todayBtn.setImageResource(res.getIdentifier("btn_weekly_" + iconColorPrefix,
                    "drawable", mContext.getPackageName()));
        } else {
            todayBtn.setImageResource(res.getIdentifier("btn_today_" + iconColorPrefix,
                    "drawable", mContext.getPackageName()));
        }
    }

    /**
     * Picks a day's text color. Checks run in order, and the first match wins: today, then Sunday
     * or a holiday, then Saturday, then the font setting color. When isAlpha is set, days whose
     * month differs from the current month are masked. Today's color is never masked.
     */
    protected int getDateTextColor(Calendar dayCalendar, boolean isHoliday,
            boolean isAlpha) {
        int dayTextAlpha = 0xFFFFFFFF;
        int dayTextColor;

        // Only the month field is compared. AND-ing with 0x4CFFFFFF keeps the low 24 color bits
        // and ANDs the top byte with 0x4C. The default 0xFFFFFFFF leaves a color unchanged.
        if (dayCalendar.get(Calendar.MONTH) != mCurrentCalendar.get(Calendar.MONTH)) {
            //前後の月の場合
            dayTextAlpha = 0x4CFFFFFF;
        }

        if (isToday(dayCalendar)) {
            //今日
            dayTextColor =
                    mCalendarResources.getCalendarColumnTodayTextColor();
        } else if ((dayCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) || isHoliday) {
            //日曜 or 祝日
            if (isAlpha) {
                dayTextColor =
                        getResources().getColor(R.color.date_panel_sunday_text)
                                & dayTextAlpha;
            } else {
                dayTextColor =
                        getResources().getColor(R.color.date_panel_sunday_text);
            }
        } else if (dayCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            //土曜
            if (isAlpha) {
                dayTextColor =
                        getResources().getColor(
                                R.color.date_panel_saturday_text)
                                & dayTextAlpha;
            } else {
                dayTextColor =
                        getResources().getColor(
                                R.color.date_panel_saturday_text);
            }
        } else {
            //その他
            if (isAlpha) {
                dayTextColor =
                        mViewSettingData.getFontSettingData().mDateFontColor
                                & dayTextAlpha;
            } else {
                dayTextColor =
                        mViewSettingData.getFontSettingData().mDateFontColor;
            }
        }
        return dayTextColor;
    }

    /**
     * True when year, month and day-of-month fields match the UTC date stored in mTodayCalendar.
     * Each day calendar's fields are read in its own zone.
     */
    protected boolean isToday(Calendar dayCal) {
        if (((mTodayCalendar.get(Calendar.YEAR) == dayCal.get(Calendar.YEAR))
                &&
                (mTodayCalendar.get(Calendar.MONTH) == dayCal.get(Calendar.MONTH))
        &&
        (mTodayCalendar.get(Calendar.DAY_OF_MONTH)) == dayCal.get(Calendar.DAY_OF_MONTH))) {
            return true;
        }
        return false;
    }

    /**
     * Must set mStartCalendar and mEndCalendar. The constructor calls it before setupDateColors,
     * which queries by both.
     */
    protected abstract void calcCalendarRange();

    /**
     * For pages flagged as first reads, loading begins at layout. The null check keeps later
     * layout passes from starting it again once mReadContentData is set.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LogWriter.d("AbstCalendarView", "onLayout mReadContentData=" + mReadContentData
                + " mIsFirstReadData=" + mIsFirstReadData);
        if ((mReadContentData == null)
                && mIsFirstReadData) {
            startReadData();
        }
    }

    /**
     * Counterpart of onLayout for pages that are not flagged as first reads: loading waits until
     * the page animation ends.
     */
    @Override
    public void onAnimationEnd() {
        LogWriter.d("AbstCalendarView", "onAnimationEnd mReadContentData=" + mReadContentData
                + " mIsFirstReadData=" + mIsFirstReadData);
        if ((mReadContentData == null)
                && !mIsFirstReadData) {
            startReadData();
        }
    }

    public Calendar getStartCalendar() {
        return mStartCalendar;
    }

    public Calendar getEndCalendar() {
        return mEndCalendar;
    }

    /**
     * Depends on mStartCalendar, so it is only usable after calcCalendarRange has run.
     */
    @Override
    public String toString() {
        return "AbstCalendarView " + Integer.toHexString(this.hashCode())
                + " " + mStartCalendar.getTime().toString();
    }

    /**
     * Turns touches on a day panel into a tap, which opens the daily screen, or a swipe, which
     * flips the calendar. It shares the press state with other panels through the static
     * AnimationHelper.TouchStatus. The pressed look is shown by swapping the background, with the
     * original kept in the view's tag.
     */
    public class CalendarDatePanelOnTouchListener implements View.OnTouchListener {
        /**
         * Set on ACTION_DOWN and cleared on ACTION_UP, so swipes are judged only for gestures that
         * started on a panel handled by this listener.
         */
        private boolean bTouchDown = false;
        private float pre_x;
        private float pre_y;

        /**
         * Always returns false, except after a tap starts the daily screen, which also returns
         * false. The view's own touch handling therefore still runs, which keeps long-click
         * detection working.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // スクロールで戻ってきた時に起こす対応
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A cancel, such as when a scroll takes over, puts back the background saved on
                // ACTION_DOWN.
                Drawable drawable = (Drawable) v.getTag();
                if (drawable != null) {
                    v.setBackgroundDrawable(drawable);
                }
            }

            // イベントが上がった時に起こす対応
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Drawable drawable = (Drawable) v.getTag();
                if (drawable != null) {
                    v.setBackgroundDrawable(drawable);
                }

                // 1: タップ中
                if (AnimationHelper.TouchStatus.status == 1) {
                    // X軸Y軸どちらかの軸移動量が一定幅以上ある場合はタッチイベントとして
                    // 処理しない
                    float fMoveValue = 120.0f;

                    // A tap needs the view still pressed and a movement under 120 px on both axes.
                    // At exactly 120 px the gesture is neither a tap nor a flip, because flips
                    // need more than 120.
                    float xMove = Math.abs(event.getRawX() - pre_x);
                    float yMove = Math.abs(event.getRawY() - pre_y);

                    // 押下状態でないか、
                    // 操作中に大幅に位置がずれたときは動作しない
                    if (!v.isPressed() || (fMoveValue <= xMove)
                     || (fMoveValue <= yMove)) {
                        // 移動量が多いのでなにもしない
                    }
                    else {
                        // タッチイベント実行
                        // １日分のレイアウトを取得
                        ViewGroup rootTile = (ViewGroup) v.getParent();
                        // 日表示画面を開く
                        ((AbstCalendarActivity) mContext).startDailyActivity((Long) rootTile.getTag());
                        // 0: タッチなし
                        AnimationHelper.TouchStatus.status = 0;

                        return false;
                    }

                    // From API 11 the larger axis decides the flip. Example: dx = -200 and dy = 50
                    // is horizontal and below -120, so calendarFlip(true) is called; dx = +200
                    // calls calendarFlip(false). Vertical swipes call onDownFlip or onUpFlip.
                    // Older devices pass the event to the root view instead.
                    if (Build.VERSION.SDK_INT >= 11) {
                        if (bTouchDown) {
                            // X軸Y軸どちらに移動しているか
                            if (Math.abs(event.getRawX() - pre_x) > Math.abs(event.getRawY() - pre_y)) {
                                // 左右に移動
                                if ((event.getRawX() - pre_x) > fMoveValue) {
                                    ((AbstCalendarActivity) mContext).calendarFlip(false);
                                } else if ((event.getRawX() - pre_x) < -fMoveValue) {
                                    ((AbstCalendarActivity) mContext).calendarFlip(true);
                                }
                            } else {
                                // 上下に移動
                                if ((event.getRawY() - pre_y) > fMoveValue) {
                                    ((AbstCalendarActivity) mContext).onDownFlip();
                                } else if ((event.getRawY() - pre_y) < -fMoveValue) {
                                    ((AbstCalendarActivity) mContext).onUpFlip();
                                }
                            }
                        }
                    } else {
                        // Android 3.0未満の端末ではルートビューへイベントを渡す
                        mRootView.dispatchTouchEvent(event);
                    }
                }
                // タッチ放した
                bTouchDown = false;
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // タッチダウンのみ判定したい場合
                bTouchDown = true;
                // Raw screen coordinates are used so the movement stays measurable even if the
                // panel itself moves during the gesture.
                pre_x = event.getRawX();
                pre_y = event.getRawY();
                // タッチされた
                if (AnimationHelper.TouchStatus.status == 0) {
                    AnimationHelper.TouchStatus.x = (int) event.getRawX();
                    AnimationHelper.TouchStatus.y = (int) event.getRawY();
                    AnimationHelper.TouchStatus.status = 1;

                    v.setPressed(true);

                    // The current background is stored in the tag so that cancel, up and long
                    // click can restore it.
                    v.setTag(v.getBackground());

                    // 日タッチ状態に切り替え
                    v.setBackgroundResource(mCalendarResources.getCalendarColumnSelector());
                }
            }
            return false;
        }
    }

    /**
     * A long press on a day panel clears the shared press state and opens CustomDateUtilDialog.
     * The dialog receives the date from the parent tile's Long tag, the panel view and the
     * settings DB id. The panel's saved background is then restored.
     */
    public class CalendarDatePanelOnLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            LogWriter.d("AbstCalendarView", "onLongClick");
            // Clearing the pressed state and setting status to 0 keeps the following ACTION_UP
            // from being treated as a tap that opens the daily screen.
            v.setPressed(false);
            v.clearFocus();
            AnimationHelper.TouchStatus.status = 0;

            // １日分のレイアウトを取得
            ViewGroup rootTile = (ViewGroup) v.getParent();

            // 日付タップポップアップ起動
            CustomDateUtilDialog dateUtilDialog =
                    new CustomDateUtilDialog(mContext, (Long) rootTile.getTag(), v,
                            mViewSettingData.getViewSettingDbId());
            LogWriter.d("WeeklyCalendarView", "OnLongTouchListener context=" + mContext
                    + " parent=" + ((Activity) mContext).getParent());
            dateUtilDialog.show();

            // 背景を元に戻す
            Drawable drawable = (Drawable) v.getTag();
            // Returning true afterwards marks the long press as consumed.
            if (drawable != null) {
                v.setBackgroundDrawable(drawable);
            }

            // ロングクリックで処理済み
            return true;
        }
    }
}
