package jp.co.velbemex.android.elenote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public class EleNotePackageUtil {

    public static String getViewAppSettingDefaultUri(Context context) {
        String uri = "content://" + getEleNoteCalendarProvider(context) + "/viewAppSettings/";
        return uri;
    }

    public static String getPlanViewIntentAction(Context context) {
        String action = "jp.co.velbemex.action.planview";
        return action;
    }

    public static String getMainIntentAction(Context context) {
        String action = "jp.co.velbemex.android.intent.action.MAIN";
        return action;
    }

    public static String getTodoSyncIntentAction(Context context) {
        String action = "jp.co.velbemex.android.elenote.intent.action.todo_sync";
        return action;
    }

    public static String getContentGetIntentAction(Context context) {
        String action = "jp.co.velbemex.android.intent.action.GET_CONTENT";
        return action;
    }

    public static String getViewAction(Context context) {
        String action = "jp.co.velbemex.android.intent.action.VIEW";
        return action;
    }

    public static String getBackupRestoreAction(Context context) {
        String action = "jp.co.velbemex.android.elenote.intent.action.BACKUP_RESTORE";
        return action;
    }

    public static Uri getCalendarWithViewsUri() {
        // Uses the fixed class package rather than the running one, so this authority does not
        // follow Context.getPackageName.
        Uri uri = Uri.parse("content://" + getClassPackage() +".calendar/calendarswithviews/");
        return uri;
    }

    public static String getClassPackage() {
        return "jp.co.velbemex.android.elenote";
    }
    public static String getCalendarViewsUri() {
        String cUri = "content://" + getClassPackage() + ".calendar/calendarviews/";
        return cUri;
    }

    public static String getPackageName(Context context) {
        String classPackage = context.getPackageName();
        return classPackage;
    }

    public static String getCalendarViewChangedIntentAction(Context context) {
        // Prefixed with the running package name, so package p gives
        // p.ACTION_CALENDARVIEW_CHANGED.
        String action = context.getPackageName() + ".ACTION_CALENDARVIEW_CHANGED";
        return action;
    }

    public static String getAppWidgetUpdateAction(Context context) {
        String action = context.getPackageName() + ".AppWidgetUpdate";
        return action;
    }

    public static String getEleNoteCalendarProvider(Context context) {
        String auth = context.getPackageName() + ".calendar";
        return auth;
    }

    public static String getViewAppSettingMasterUri() {
        // Points at the provider of the package from getMasterPackage, not at the running one,
        // unlike getViewAppSettingDefaultUri.
        String uri = "content://" + getMasterPackage() + ".calendar/viewAppSettings/";
        return uri;
    }
    public static SharedPreferences getEleNotePreference(Context context) {
        // Opened in private mode under the file name <running package>.preference, so every caller
        // passing a Context of this app reads and writes the same preferences.
        SharedPreferences mGPref =
            context.getSharedPreferences(context.getPackageName() + ".preference",
            Context.MODE_PRIVATE);
        return mGPref;
    }

    public static String getShukatsuPackage() {
        String pkg = "jp.co.velbemex.android.shukatsu";
        return pkg;
    }

    public static String getSalesPackage() {
        String pkg = "jp.co.velbemex.android.sales";
        return pkg;
    }

    public static String getMasterPackage() {
        String pkg = "jp.co.velbemex.android.ausmart.elenote";
        return pkg;
    }
}
