/*
 * Lists the apps named in the starting intent by their display names, and sends the user to each
 * one's market page when it is tapped. onCreate reads the package list and the item count, and
 * setList turns each package into a RefreshData holding a string-resource name and a market URI.
 * AppAdapter shows those names from the shared mRefreshList, and a tap builds an ACTION_VIEW
 * intent from the stored URI. The OK button returns RESULT_OK with a fixed marker value, adds a
 * boolean flag only when the box is ticked, and then closes.
 */
package jp.co.velbemex.android.elenote;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.container.ListData;
import jp.co.velbemex.android.elenote.contents.container.RefreshData;

public class AppRefreshCheckActivity extends Activity {
    /** ログのタグ */
    private static final String TAG = AppRefreshCheckActivity.class.getSimpleName();

    private ListView mListView;

    private AppAdapter mAdapter;

    /**
     * Built by setList and shared by the adapter and the click handler. It stays null when no
     * package list arrives, and in that case no layout or adapter is set up.
     */
    private List<ListData> mRefreshList;

    /**
     * Extras the OK button puts on the result intent. INTENT_REFRESH_APPS_KEY always carries
     * 10000, and INTENT_PUT_CHECKBOX_STATE is added only when its value is true.
     */
    private static final String INTENT_REFRESH_APPS_KEY = "intent_refresh_apps_key";

    private static final String INTENT_PUT_CHECKBOX_STATE = "intent_put_checkbox_state";

    private static final int INTENT_REFRESH_APPS_KEY_VALUE = 10000;

    /**
     * Package names that setList recognises. Each one maps to its own display-name string, and any
     * other name gets an empty name and an empty URI.
     */
    private static final String VELBEMEX_PACKAGE_AGEDIARY = "jp.co.velbemex.android.elenote.calendarview.agediary";
    private static final String VELBEMEX_PACKAGE_ZOOM_BLACK = "jp.co.velbemex.android.elenote.calendarview.zoomblack";
    private static final String VELBEMEX_PACKAGE_ZOOM_BLUE = "jp.co.velbemex.android.elenote.calendarview.zoomblue";
    private static final String VELBEMEX_PACKAGE_ZOOM_PINK = "jp.co.velbemex.android.elenote.calendarview.zoompink";

    private static final String VELBEMEX_PACKAGE_SHUKATSU = "jp.co.velbemex.android.shukatsu";
    private static final String VELBEMEX_PACKAGE_BIZHOME = "jp.co.velbemex.android.bizhome";
    private static final String VELBEMEX_PACKAGE_BIZHOME_RSS = "jp.co.velbemex.android.bizhome.function.rss";
    private static final String VELBEMEX_PACKAGE_BIZHOME_EMAIL = "jp.co.velbemex.android.bizhome.function.email";
    private static final String VELBEMEX_PACKAGE_BIZHOME_GMAIL = "jp.co.velbemex.android.bizhome.function.gmail";
    private static final String VELBEMEX_PACKAGE_BIZHOME_TWITTER = "jp.co.velbemex.android.bizhome.function.twitter";

    private static final String VELBEMEX_PACKAGE_HANDWRITE = "jp.co.velbemex.android.elenote.handwrite";
    private static final String VELBEMEX_PACKAGE_SALESADDRESS = "jp.co.velbemex.android.salesaddress";

    /**
     * Keys of the extras this activity reads from its starting intent: the item count and the
     * package-name list.
     */
    private static final String INTENT_REFRESH_APPS_ITEMCOUNT_KEY = "intent_refresh_apps_itemcount_key";

    private static final String INTENT_REFRESH_APPS_LIST_KEY = "intent_refresh_apps_list_key";

    private static final String MARKET_BASE_URL = "market://details?id=";

    private StringBuilder mAppUrl;

    /**
     * Mirrors the check box by flipping on every change to it; the OK button reads it.
     */
    private boolean mCheckBoxState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 変数の初期化
        ArrayList<String> velbemexAppsList = null;

        int itemCount = 0;

        Intent intent = getIntent();

        if (intent != null) {

            velbemexAppsList = intent.getStringArrayListExtra(INTENT_REFRESH_APPS_LIST_KEY);

            // A missing count reads as 0, which leaves the list empty even when package names
            // arrive.
            itemCount = intent.getIntExtra(INTENT_REFRESH_APPS_ITEMCOUNT_KEY, 0);
        }

        // アプリ一覧を受け取った場合のみ画面を構築
        if (velbemexAppsList != null) {

            setTitle(getString(R.string.app_refresh_list_string));

            setContentView(R.layout.apps_refresh_list);

            // リストビューの準備
            mListView = (ListView)findViewById(R.id.apps_refresh_item_list);

            // setList must run before the adapter is created, because getCount reads mRefreshList,
            // which setList assigns. mListView must already be found, because setList may resize
            // it.
            setList(velbemexAppsList, itemCount);

            mAdapter = new AppAdapter();

            // リストビューのリンク
            mListView.setAdapter(mAdapter);

            // リスナーをセット
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView parent, View view, int position, long id) {

                    // id comes from getItemId, which returns the position, so it indexes
                    // mRefreshList the same way as position.
                    setIntentStart(position, (int)id, mRefreshList);
                }
            });

            Button button = (Button)findViewById(R.id.apps_refresh_ok);
            button.setOnClickListener(buttonClickListener);

            final CheckBox dialogCheckBox = (CheckBox)findViewById(R.id.app_dialog_display_check);
            mCheckBoxState = false;
            // The box is unchecked before the listener is attached, so this call does not flip
            // mCheckBoxState. From here on, each user change flips the flag once, which keeps it
            // equal to the box.
            dialogCheckBox.setChecked(false);

            dialogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!mCheckBoxState) {
                        mCheckBoxState = true;
                    } else {
                        mCheckBoxState = false;
                    }
                    dialogCheckBox.setChecked(isChecked);
                }
            });
        }
    }

    /** ボタンイベントリスナー */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Any exception thrown while building the result or finishing is printed, and the
            // activity stays open.
            try {
                switch (v.getId()) {
                // アプリ更新促進情報画面 OKボタン押下時
                case R.id.apps_refresh_ok:
                    Intent intent = new Intent();
                    intent.putExtra(INTENT_REFRESH_APPS_KEY, INTENT_REFRESH_APPS_KEY_VALUE);
                    // The flag is attached only when true, so the caller learns that the box was
                    // left unticked only from the extra's absence.
                    if (mCheckBoxState) {
                        intent.putExtra(INTENT_PUT_CHECKBOX_STATE, mCheckBoxState);
                    }
                    setResult(RESULT_OK, intent);
                    AppRefreshCheckActivity.this.finish();
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * リストに追加
     */
    private List<ListData> setList(List<String> velbemexAppsList, int itemCount) {

        mRefreshList = new ArrayList<ListData>();

        // With more than five items, the list view gets full parent width and a fixed height of
        // 400 pixels. For example, 6 items give a 400-pixel list, while five or fewer keep the
        // layout's own size.
        if (itemCount > 5) {
            mListView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, 400
                    ));
        }

        // アイテム数分の配列を用意
        final String[] strItems = new String[itemCount];

        // 変数設定
        for (int i = 0; i < itemCount; i++) {

            // One RefreshData is added per index, so mRefreshList.size() equals itemCount, and row
            // i shows the name for velbemexAppsList.get(i).
            RefreshData refreshData = new RefreshData();

            // Throws if itemCount is larger than velbemexAppsList.size().
            strItems[i] = velbemexAppsList.get(i);

            // URL設定
            mAppUrl = new StringBuilder();
            mAppUrl.append(MARKET_BASE_URL);
            mAppUrl.append(strItems[i]);

            if (strItems[i].equals(VELBEMEX_PACKAGE_SHUKATSU)) {

                refreshData.setAppsName(getString(R.string.app_shukatsu_name_string));
                refreshData.setUri(mAppUrl.toString());

            } else if (strItems[i].equals(VELBEMEX_PACKAGE_BIZHOME)) {

                refreshData.setAppsName(getString(R.string.app_bizhome_name_string));
                refreshData.setUri(mAppUrl.toString());

            } else if (strItems[i].equals(VELBEMEX_PACKAGE_BIZHOME_RSS)) {

                refreshData.setAppsName(getString(R.string.app_rssfunction_name_string));
                refreshData.setUri(mAppUrl.toString());

            } else if (strItems[i].equals(VELBEMEX_PACKAGE_BIZHOME_EMAIL)) {

                refreshData.setAppsName(getString(R.string.app_emailfunction_name_string));
                refreshData.setUri(mAppUrl.toString());

            } else if (strItems[i].equals(VELBEMEX_PACKAGE_BIZHOME_GMAIL)) {

                refreshData.setAppsName(getString(R.string.app_gmailfunction_name_string));
                refreshData.setUri(mAppUrl.toString());

            } else if (strItems[i].equals(VELBEMEX_PACKAGE_BIZHOME_TWITTER)) {

                refreshData.setAppsName(getString(R.string.app_twitterfunction_name_string));
                refreshData.setUri(mAppUrl.toString());

            } else if (strItems[i].equals(VELBEMEX_PACKAGE_HANDWRITE)) {

                refreshData.setAppsName(getString(R.string.app_handwrite_name_string));
                refreshData.setUri(mAppUrl.toString());

            } else if (strItems[i].equals(VELBEMEX_PACKAGE_SALESADDRESS)) {

                refreshData.setAppsName(getString(R.string.app_salesaddress_name_string));
                refreshData.setUri(mAppUrl.toString());

            } else if (strItems[i].equals(VELBEMEX_PACKAGE_AGEDIARY)) {

                refreshData.setAppsName(getString(R.string.app_agediary_name_string));
                refreshData.setUri(mAppUrl.toString());

            } else if (strItems[i].equals(VELBEMEX_PACKAGE_ZOOM_BLACK)) {

                refreshData.setAppsName(getString(R.string.app_zoomblack_name_string));
                refreshData.setUri(mAppUrl.toString());

            } else if (strItems[i].equals(VELBEMEX_PACKAGE_ZOOM_BLUE)) {

                refreshData.setAppsName(getString(R.string.app_zoomblue_name_string));
                refreshData.setUri(mAppUrl.toString());

            } else if (strItems[i].equals(VELBEMEX_PACKAGE_ZOOM_PINK)) {

                refreshData.setAppsName(getString(R.string.app_zoompink_name_string));
                refreshData.setUri(mAppUrl.toString());

            } else {

                // An unrecognised package still takes a row, shown with an empty name; tapping
                // that row views an empty URI.
                refreshData.setAppsName("");
                refreshData.setUri("");
            }
            mRefreshList.add(refreshData);
        }
        return mRefreshList;
    }

    /**
     * Intentのセット
     */
    private final void setIntentStart(int postion, int id, List<ListData> mRefreshList) {

        // Looks the entry up by id in the list passed in, which is the field itself when called
        // from onCreate. The cast holds because setList adds only RefreshData.
        RefreshData refreshData = (RefreshData)mRefreshList.get(id);

        Uri uri = Uri.parse(refreshData.getUri());

        // インテントとURIの指定
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // インテント開始
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * アダプター
     */
    private class AppAdapter extends BaseAdapter {

        /**
         * The row count follows mRefreshList directly, so the adapter is valid only after setList
         * has run.
         */
        @Override
        public int getCount() {
            return mRefreshList.size();
        }

        @Override
        public Object getItem(int position) {
            return mRefreshList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            // Reuses a recycled row when one is given and inflates list_item_row only otherwise.
            // Because it is inflated with a null parent, the root layout attributes from the XML
            // are not applied.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_item_row, null);
            }

            // RefreshDataインスタンスを取得
            RefreshData book = (RefreshData)getItem(position);

            // Only the row's text is set, to the stored display name, which is empty for
            // unrecognised packages.
            if (book != null) {
                TextView textView1 = (TextView)v.findViewById(R.id.textView1);
                textView1.setText(book.getAppsName());
            }
            return v;
        }
    }
}
