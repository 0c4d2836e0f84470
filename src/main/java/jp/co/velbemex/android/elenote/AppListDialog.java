/*
 * Shows a white list of the activities that the package manager resolves for an action supplied by
 * EleNotePackageUtil, and launches whichever one the user taps. onCreate fills the shared list
 * field and hands that same list to AppListAdapter, so a clicked position indexes both in the same
 * way. The launched activity's result comes back to onActivityResult, which only logs it.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import jp.co.velbemex.android.elenote.calendar.adapter.AppListAdapter;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class AppListDialog extends Activity implements AdapterView.OnItemClickListener {

    /** ログタグ */
    private static final String TAG = AppListDialog.class.getSimpleName();

    /**
     * Resolved activities, set in onCreate. onItemClick reads the entry at the clicked position,
     * which matches the adapter's row because both use this same list.
     */
    List<ResolveInfo> list;

    private Context mContext;

    /** 値を返すint */
    private final int appIntent = 1;

    private String[] arrayID;

    private String[] arrayMethod;

    private boolean arrayIsTodo[];

    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView. That is why the left icon is
        // requested here and its drawable is set only after the layout is in place.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);

        setContentView(R.layout.app_dialog);

        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
                R.drawable.ic_menu_more);

        /**
         * コンテキストをセット
         */
        mContext = this;

        /** リストビューをインスタンス化 */
        listView = (ListView) findViewById(R.id.appList);

        LogWriter.d(TAG, "listView set OK");

        /**
         * パッケージマネージャーを取得
         */
        PackageManager manage = mContext.getPackageManager();

        /**
         * インテントを生成
         */
        Intent getAppList = new Intent();

        /**
         * インテントアクションをセット
         */
        getAppList.setAction(EleNotePackageUtil.getMainIntentAction(this));

        /**
         * 該当アプリ一覧をresolveInfoに格納.
         */
        list = manage.queryIntentActivities(getAppList, 1);

        /**
         * スクロールするリスト
         */
        AppListAdapter adapter = new AppListAdapter(mContext, 0, list);

        /**
         * リストビューにアダプター設定
         */
        listView.setAdapter(adapter);

        /**
         * リストビューに背景色をセット
         */
        listView.setBackgroundColor(Color.WHITE);

        /**
         * クリックイベントのセット
         */
        listView.setOnItemClickListener(this);
    }

    /**
     * アイテムをクリックされた時
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        /** パッケージ名を取得 */
        String packageName = list.get(position).activityInfo.packageName;

        /** アクティビティパス取得 */
        String appPath = list.get(position).activityInfo.name;

        /** インテントを準備 */
        Intent intent = new Intent();

        /** パッケージ・クラスネーム設定 */
        intent.setClassName(packageName, appPath);

        // The target is addressed explicitly by the package and class name of the resolved entry.
        // mContext is this activity, so the cast holds, and request code appIntent is the value
        // that onActivityResult matches on.
        LogWriter.d(TAG, "listView click");

        /** 実行 */
        ((Activity)mContext).startActivityForResult(intent, appIntent);
    }


    /**
     * Logs both codes, then logs one more line only when the result is RESULT_OK and the request
     * code is appIntent. Nothing else is done with resultData.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode,
            Intent resultData) {
        LogWriter.d(TAG, "resultCode------------>" + resultCode);
        LogWriter.d(TAG, "requestCode----------->" + requestCode);
        switch (resultCode) {
        case Activity.RESULT_OK:
            switch (requestCode) {
            case appIntent:

                LogWriter.d(TAG, "onActivityResult  requestCode->appIntent");

                break;
            default:
                break;

            }
        default:

            break;
        }
    }
}
