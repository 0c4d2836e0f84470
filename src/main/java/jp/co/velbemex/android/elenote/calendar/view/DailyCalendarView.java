/*
 * Builds the one-day calendar page. init inflates the "daily_calendar" layout by resource name,
 * wires the previous, next and today images to the hosting DailyCalendarActivity, and draws the
 * year, month, weekday and day as digit images from calendarResources. createCalendarViews
 * attaches that tree to this view, then measures it and lays it out. startReadData turns cal into
 * a one-day UTC range, creates the DailyLabelCreater that places entries in the parent layout, and
 * starts a ReadContentData task. That task reports back through the listener built in the
 * constructor, which forwards each callback to whatever labelCreater startReadData last assigned.
 */
package jp.co.velbemex.android.elenote.calendar.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.calendar.DailyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.DailyLabelCreater;
import jp.co.velbemex.android.elenote.calendar.LabelCreater;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.util.DesignManager;
import jp.co.velbemex.android.elenote.calendar.util.ReadContentData;

/**
 * 日表示カレンダー
 * CalendarViewを継承する。
 */
public class DailyCalendarView extends CalendarView {
    /**
     * Assigned only in startReadData and replaced on every call; both listener callbacks
     * dereference it, so it is null until reading has been started.
     */
    private LabelCreater labelCreater;
    /**
     * Whole page tree, inflated once in init and added to this view only by createCalendarViews.
     */
    private LinearLayout root;

    /**
     * コンストラクタ
     */
    public DailyCalendarView(Context context, Calendar cal, Context resourceContext, boolean readCal) {
        super(context, cal, resourceContext, readCal);
        // mContext and cal are assigned before init because init reads cal for the date digits and
        // casts mContext to DailyCalendarActivity in its click handlers.
        mContext = context;
        this.cal = cal;
        init();
        // Passed to ReadContentData in startReadData. It holds no logic of its own and returns the
        // label creator's result for each entry with its start/end range and index.
        mReadContentListener = new ReadContentData.ReadContentListener() {

            @Override
            public void stopThreadCallback(long diff) {
                labelCreater.stopThreadCallback(diff);
            }

            @Override
            public boolean createCalPosition(CalendarData cd, Calendar sCal, Calendar eCal, int index) {
                return labelCreater.createCalPosition(cd, sCal, eCal, index);
            }

        };
    }

    /**
     * ヘッダー部分の初期化
     */
    public void init() {

        // daily_calendarをインフレートしてrootに割り当てる。
        int dailyCalendarId = res.getIdentifier("daily_calendar", "layout", resourceContext.getPackageName());
        // Inflated without a parent, so it carries no layout params; createCalendarViews supplies
        // FILL_PARENT params when adding it.
        root = (LinearLayout) this.inflater.inflate(dailyCalendarId, null);

        // 前の日へ戻る
        int prevButtonId = res.getIdentifier("prevPage", "id", resourceContext.getPackageName());
        ImageView prevButton = (ImageView) root.findViewById(prevButtonId);
        // Previous and next buttons are optional in the layout; when a view is not found, no
        // listener is set and nothing else depends on it.
        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((DailyCalendarActivity) mContext).prevFlip();
                }
            });
        }

        // 次の日へ進む
        int nextButtonId = res.getIdentifier("nextPage", "id", resourceContext.getPackageName());
        ImageView nextButton = (ImageView) root.findViewById(nextButtonId);
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((DailyCalendarActivity) mContext).nextFlip();
                }
            });
        }

        // 現在の日に戻る
        int toDayButtonId = res.getIdentifier("today", "id", resourceContext.getPackageName());
        ImageView toDayButton = (ImageView) root.findViewById(toDayButtonId);

        toDayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((DailyCalendarActivity) mContext).moveToCurrentDay();
            }
        });

        // Today's date is compared field by field with cal, ignoring the time of day.
        int nowYear, nowMonth, nowDay;

        // 今の日を覚える
        Calendar calendar = Calendar.getInstance();
        nowYear = calendar.get(Calendar.YEAR);
        nowMonth = calendar.get(Calendar.MONTH);
        nowDay = calendar.get(Calendar.DATE);

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DATE);

        // On the current day the today button is hidden and the header tab gets
        // ca_headermaintab_1. getIdentifier returns 0 when that drawable is not in the package,
        // and then the tab image is left unchanged.
        if (year == nowYear && month == nowMonth && day == nowDay) {
            toDayButton.setVisibility(View.INVISIBLE);
            int headerMainTabId = res.getIdentifier("HeaderMainTab", "id", resourceContext.getPackageName());
            ImageView headerMainTab = (ImageView) root.findViewById(headerMainTabId);

            int headerMainBackgroundId = res.getIdentifier("ca_headermaintab_1", "drawable", resourceContext
                    .getPackageName());
            if (headerMainBackgroundId != 0) {
                headerMainTab.setImageResource(headerMainBackgroundId);
            }
        } else {
            toDayButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((DailyCalendarActivity) mContext).moveToCurrentDay();
                }
            });
        }

        // 年
        int yearOneId = res.getIdentifier("year_1", "id", resourceContext.getPackageName());
        int yearTwoId = res.getIdentifier("year_2", "id", resourceContext.getPackageName());
        int yearThreeId = res.getIdentifier("year_3", "id", resourceContext.getPackageName());
        int yearFourId = res.getIdentifier("year_4", "id", resourceContext.getPackageName());

        // The year is split into four digits by peeling off thousands, hundreds and tens in turn.
        // For example 2013 / 1000 = 2 leaves 13, 13 / 100 = 0 leaves 13, 13 / 10 = 1 leaves 3,
        // giving images 2, 0, 1, 3.
        ImageView yearOneImage = (ImageView) root.findViewById(yearOneId);
        year = cal.get(Calendar.YEAR);
        yearOneImage.setImageDrawable(calendarResources.getCdYearImages().getDrawable(year / 1000));
        year = year - ((year / 1000) * 1000);
        ImageView yearTwoImage = (ImageView) root.findViewById(yearTwoId);
        yearTwoImage.setImageDrawable(calendarResources.getCdYearImages().getDrawable(year / 100));
        year = year - ((year / 100) * 100);
        ImageView yearThreeImage = (ImageView) root.findViewById(yearThreeId);
        yearThreeImage.setImageDrawable(calendarResources.getCdYearImages().getDrawable(year / 10));
        year = year - ((year / 10) * 10);
        ImageView yearFourImage = (ImageView) root.findViewById(yearFourId);
        yearFourImage.setImageDrawable(calendarResources.getCdYearImages().getDrawable(year));

        // 曜日
        int weekImageViewId = res.getIdentifier("header_week", "id", resourceContext.getPackageName());
        ImageView weekImage = (ImageView) root.findViewById(weekImageViewId);
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 gives a 0-based index into the
        // weekday images.
        weekImage.setImageDrawable(calendarResources.getCdWeeksImages().getDrawable(cal.get(Calendar.DAY_OF_WEEK) - 1));

        // 月
        int month_int = cal.get(Calendar.MONTH);
        int monthOneId = res.getIdentifier("month_1", "id", resourceContext.getPackageName());
        ImageView monthOne = (ImageView) root.findViewById(monthOneId);
        monthOne.setImageDrawable(calendarResources.getCdYearImages().getDrawable((month_int + 1) / 10));
        int monthTwoId = res.getIdentifier("month_2", "id", resourceContext.getPackageName());
        ImageView monthTwo = (ImageView) root.findViewById(monthTwoId);
        monthTwo.setImageDrawable(calendarResources.getCdYearImages().getDrawable((month_int + 1)
                - ((month_int + 1) / 10) * 10));

        // 日
        int dayImageViewId = res.getIdentifier("ImageView_D", "id", resourceContext.getPackageName());
        ImageView dayImage = (ImageView) root.findViewById(dayImageViewId);
        // Day images are indexed from 0, so day 1 uses entry 0 and day 31 uses entry 30.
        dayImage.setImageDrawable(calendarResources.getCdDayImages().getDrawable(cal.get(Calendar.DAY_OF_MONTH) - 1));
    }

    /**
     * Viewを登録し、画面上にカレンダーを描画する。
     */
    @Override
    public final void createCalendarViews() {
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        // addViewInLayout adds the child without requesting a new layout pass. The method
        // therefore measures root itself against the stored mWidthMeasureSpec/mHeightMeasureSpec
        // with no padding, and lays it out at (0,0) at its measured size.
        addViewInLayout(this.root, -1, lp);
        int childWidthMeasureSpec = ViewGroup.getChildMeasureSpec(this.mWidthMeasureSpec, 0, lp.width);
        int childHeightMeasureSpec = ViewGroup.getChildMeasureSpec(this.mHeightMeasureSpec, 0, lp.height);
        this.root.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        this.root.layout(0, 0, this.root.getMeasuredWidth() + 0, this.root.getMeasuredHeight() + 0);
    }

    @Override
    public final void startReadData() {
        Calendar cs[] = new Calendar[2];
        // Clones are used so the displayed cal keeps its time zone and time fields.
        Calendar scal = (Calendar) cal.clone();
        Calendar ecal = (Calendar) cal.clone();

        // The zone is switched to UTC before the time fields are zeroed, so both copies land on
        // midnight UTC. Adding one day then yields a range exactly 86,400,000 ms long.
        scal.setTimeZone(TimeZone.getTimeZone("UTC"));
        ecal.setTimeZone(TimeZone.getTimeZone("UTC"));

        scal.set(Calendar.HOUR_OF_DAY, 0);
        scal.set(Calendar.MINUTE, 0);
        scal.set(Calendar.SECOND, 0);
        scal.set(Calendar.MILLISECOND, 0);
        ecal.set(Calendar.HOUR_OF_DAY, 0);
        ecal.set(Calendar.MINUTE, 0);
        ecal.set(Calendar.SECOND, 0);
        ecal.set(Calendar.MILLISECOND, 0);

        ecal.add(Calendar.DATE, 1);

        // The task gets its own copies; scal itself is stored as the parent layout's tag.
        cs[0] = (Calendar) scal.clone();
        cs[1] = (Calendar) ecal.clone();

        ((AbsoluteLayout) this.getParent()).setTag(scal);

        labelCreater = new DailyLabelCreater(mContext, (ViewGroup) this.getParent(), cs[0], cs[1], resourceContext,
                calendarResources);

        // Ids of every group in the current design data, passed to ReadContentData together with
        // an empty list and the to-do visibility flag.
        List<Integer> glist = new ArrayList<Integer>();
        for (int i = 0; i < designManager.getCurrentData().getGroupList().size(); i++) {
            glist.add(designManager.getCurrentData().getGroupList().get(i).getId());
        }
        readTask = new ReadContentData(mContext, new ArrayList<CalendarData>(), mReadContentListener, glist, designManager
                .getCurrentData().isVisibleTodo());
        // Starts reading the one-day range; each result comes back through mReadContentListener to
        // the labelCreater just created.
        readTask.start(cs);
    }
}
