/*
 * Sends Google Analytics hits through the Tracker held by the app's EleNoteApplication instance.
 * reportActivityStart records a screen view under a fixed name chosen from the activity's class.
 * sendEventClickActionTracker records an event whose action is always "Click", with a category and
 * label supplied by the caller. Both methods cast act.getApplication() to EleNoteApplication, so
 * an activity running under any other Application class makes them throw ClassCastException. The
 * public constants supply the category and label strings for the event method.
 */
package jp.co.velbemex.android.elenote.util;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jp.co.velbemex.android.elenote.EleNoteApplication;
import jp.co.velbemex.android.elenote.calendar.CalendarEditPlanActivity;
import jp.co.velbemex.android.elenote.calendar.CalendarNewPlanActivity;
import jp.co.velbemex.android.elenote.calendar.CalendarPlanViewActivity;
import jp.co.velbemex.android.elenote.calendar.DailyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.PreferenceActivity;
import jp.co.velbemex.android.elenote.calendar.RefillViewActivity;
import jp.co.velbemex.android.elenote.calendar.SearchInputActivity;
import jp.co.velbemex.android.elenote.calendar.WeeklyCalendarActivity;
import jp.co.velbemex.android.elenote.contents.PhotoMemoActivity;
import jp.co.velbemex.android.elenote.contents.TextMemoActivity;
import jp.co.velbemex.android.elenote.contents.TextMemoEditActivity;
import jp.co.velbemex.android.elenote.contents.TodoEditActivity;
import jp.co.velbemex.android.elenote.contents.TodoListActivity;
import jp.co.velbemex.android.elenote.contents.VoiceMemoActivity;
import jp.co.velbemex.android.elenote.contents.VoiceMemoNewRecordingActivity;

/**
 * Util:Google Analytics用
 *
 */
public class AnalyzeUtil {
    private static final String TAG = "AnalyzeUtil";
	
	/* 定義 */
    public static final String EVENT_CATEGORY_SETTING    = "Setting";
    /**
     * Each category value is sent verbatim as the event category, so renaming a value changes what
     * the analytics side receives.
     */
    public static final String EVENT_CATEGORY_TODO       = "TODO";
    public static final String EVENT_CATEGORY_TEXTMEMO   = "TextMemo";
    public static final String EVENT_CATEGORY_PHOTOMEMO  = "PhotoMemo";
    public static final String EVENT_CATEGORY_VOICEMEMO  = "VoiceMemo";
    public static final String EVENT_CATEGORY_HANDWRTE   = "HandWriteMemo";
    
    /**
     * Label values passed as the event label to sendEventClickActionTracker.
     */
    public static final String EVENT_LABEL_VIEW  = "View";
    public static final String EVENT_LABEL_NEW   = "New";
    
    /**
     * アクティビティ開始時の処理
     */
    public static void reportActivityStart(Activity act) {
        // The cast ties this method to EleNoteApplication; the tracker comes from there rather
        // than being built here.
        EleNoteApplication application = (EleNoteApplication) act.getApplication();
        Tracker t = application.getTracker();
        // The screen name must be set before send so the AppView hit carries it; an activity not
        // listed in getScreenName yields an empty name.
        t.setScreenName(getScreenName(act));
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    
    /* Click時アクション */
    public final static void sendEventClickActionTracker(Activity act, final String category, final String label){
        EleNoteApplication application = (EleNoteApplication) act.getApplication();
        Tracker t = application.getTracker();
        // Category and label are passed through unchecked, so a null from the caller goes straight
        // to the builder.
        t.send(new HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction("Click")
            .setLabel(label)
            .build());
    }
    
    /**
     * アクティビティの名前を取得
     */
    private static String getScreenName(Activity act) {
        // Stays empty when no branch matches, so unlisted activities are reported without a name.
        String screenName = "";
        // Matching uses simple class names, not Class objects, so a subclass with its own simple
        // name falls through to the empty result. A same-named class in another package would
        // match.
        String activityName = act.getClass().getSimpleName();
        // The first match wins; for example, a MonthlyCalendarActivity instance yields
        // "MonthlyActivity".
        if (MonthlyCalendarActivity.class.getSimpleName().equals(activityName)) {
            screenName = "MonthlyActivity";
        } else if (WeeklyCalendarActivity.class.getSimpleName().equals(activityName)) {
            screenName = "WeeklyActivity";
        } else if (DailyCalendarActivity.class.getSimpleName().equals(activityName)) {
            screenName = "DailyActivity";
        }  else if (CalendarNewPlanActivity.class.getSimpleName().equals(activityName)) {
            screenName = "NewEventActivity";
        }  else if (CalendarEditPlanActivity.class.getSimpleName().equals(activityName)) {
            screenName = "EditEventActivity";
        }  else if (CalendarPlanViewActivity.class.getSimpleName().equals(activityName)) {
            screenName = "ViewEventActivity";
        }  else if (SearchInputActivity.class.getSimpleName().equals(activityName)) {
            screenName = "SearchEventActivity";
        } else if (PreferenceActivity.class.getSimpleName().equals(activityName)) {
            screenName = "SettingActivity";
        } else if (TodoListActivity.class.getSimpleName().equals(activityName)) {
            screenName = "TodoActivity";
        } else if (TextMemoActivity.class.getSimpleName().equals(activityName)) {
            screenName = "TextMemoActivity";
        } else if (PhotoMemoActivity.class.getSimpleName().equals(activityName)) {
            screenName = "PhotoMemoActivity";
        } else if (VoiceMemoActivity.class.getSimpleName().equals(activityName)) {
            screenName = "VoiceMemoActivity";
        } else if (TodoEditActivity.class.getSimpleName().equals(activityName)) {
            screenName = "TodoEditActivity";
        } else if (TextMemoEditActivity.class.getSimpleName().equals(activityName)) {
            screenName = "TextEditActivity";
        } else if (VoiceMemoNewRecordingActivity.class.getSimpleName().equals(activityName)) {
            screenName = "VoiceRecActivity";
        } else if (RefillViewActivity.class.getSimpleName().equals(activityName)) {
            screenName = "RefillActivity";
        }
        
        return screenName;
    }
}
