/*
 * Downloads a JSON list of recommended apps from the URL in the refill_url string resource, drops
 * any whose package is already installed, and lists the rest; tapping a row opens a market search
 * for that package. RefillTask reads and parses on a background thread and passes each parsed
 * entry to the UI thread through publishProgress, where it is filtered and appended to refillList,
 * the list RefillAdapter displays. The activity cancels an unfinished task in onPause, and in
 * onResume it clears the list and starts a fresh task if the previous one was cancelled.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.adapter.RefillAdapter;
import jp.co.velbemex.android.elenote.calendar.container.RefillData;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 自動収集webから上位アプリを表示します
 */
public class RefillViewActivity extends Activity {
    /** 読み込みリターン格納リスト */
    private List<RefillData> refillList;

    /** 連携アプリ取得非同期タスク */
    private RefillTask readTask;

    /** アダプタ */
    private RefillAdapter adapter;

    /** リストビュー*/
    private ListView refillView;

    /** アクティビティの開始時に呼び出されます。 */
    @Override
    protected void onStart() {
        super.onStart();
        // トラッキングコード送信
        AnalyzeUtil.reportActivityStart(this);
    }

    /** アクティビティの再開時に呼び出されます。 */
    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * アクティビティの生成時に呼び出されます。
     *
     * @see Activity
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // タイトルバーを消す
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.refill_view);

        // リストビュー作成
        refillView = (ListView) findViewById(R.id.refillView);
        refillList = new ArrayList<RefillData>();
        // The adapter wraps refillList itself, so entries the task appends appear after
        // notifyDataSetChanged.
        adapter = new RefillAdapter(this, R.layout.refill_list_item, refillList);
        refillView.setAdapter(adapter);

        // 連携アプリの読み込み
        if (readTask == null) {
            readTask = new RefillTask(this);
            readTask.execute(1);

            refillView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row position indexes refillList, the same list the adapter displays.
                    Uri uri = Uri.parse("market://search?q=pname:"
                            + refillList.get(position).getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * アクティビティがバックグランドになった際に呼び出されます。
     *
     * @see Activity
     */
    @Override
    public void onPause() {
        super.onPause();
        // タスクの停止
        if (readTask != null && readTask.getStatus() != AsyncTask.Status.FINISHED && !readTask.isCancelled()) {
            readTask.cancel(true);
        }
    }

    /**
     * アクティビティがフォアグラウンドに戻った際に呼び出されます。
     *
     * @see Activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        // 停止したタスクの再開
        if (readTask != null && readTask.isCancelled()) {
            // The list is emptied before reloading so that entries published before the cancel are
            // not shown twice.
            refillList.clear();
            adapter.notifyDataSetChanged();
            readTask = new RefillTask(this);
            readTask.execute(1);
        }
    }

    /** RefillTask:自動更新用非同期タスク クラスです。 */
    public class RefillTask extends AsyncTask<Integer, RefillData, Object> {
        private final Context context;
        private final ProgressDialog dialog;
        private final List<ApplicationInfo> apps;

        public RefillTask(Context context) {
            this.context = context;
            // アプリケーションのインストール状態を取得
            this.apps = context.getPackageManager().getInstalledApplications(0);

            dialog = new ProgressDialog(context);
            dialog.setMessage(context.getString(R.string.msg_server_loading));
        }

        @Override
        public void onPreExecute() {
            dialog.show();
        }

        @Override
        public void onPostExecute(Object result) {
            dialog.dismiss();
            // The toast covers a download or parse failure and also the case where every entry was
            // already installed; it is skipped after a cancel.
            if (refillList.size() == 0 && !isCancelled()) {
                Toast toast = Toast.makeText(context, context.getString(R.string.refill_alert_nothing),
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }

        @Override
        protected Object doInBackground(Integer... params) {
            // JSONを読みだす
            getResources().getAssets();
            String json = "";
            InputStream is = null;
            try {
                URL url = new URL(getString(R.string.refill_url));
                is = url.openStream();
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(isr);

                String str;
                // Lines are joined without line breaks, so the JSON is handled as one string.
                while (true) {
                    str = br.readLine();
                    if (str == null) {
                        break;
                    }
                    json += str;
                }
                // Keeps only the text from the first '[' to the last ']'; for example, cb([{..}]);
                // becomes [{..}]. With no '[' or with the last ']' before the first '[', nothing
                // is listed.
                if (json.indexOf('[') == -1
                        || json.indexOf('[') >= (json.lastIndexOf(']') + 1)) {
                    return null;
                }
                json = json.substring(json.indexOf('['), json.lastIndexOf(']') + 1);

                // JSONObjectに渡して適切なオブジェクトに格納
                JSONArray jsons = new JSONArray(json);
                for (int i = 0; i < jsons.length(); i++) {
                    JSONObject obj = jsons.getJSONObject(i);
                    RefillData data = new RefillData();

                    // getString throws if a key is missing, which ends the loop; entries already
                    // published stay in the list.
                    data.setName(obj.getString("NAME"));
                    data.setImg(obj.getString("IMG"));
                    data.setDesc(obj.getString("DESC"));
                    data.setPackageName(obj.getString("PACKAGE"));

                    // Each entry goes to onProgressUpdate on the UI thread, which may change
                    // refillList and the adapter.
                    publishProgress(data);
                }

            } catch (IOException e) {
                LogWriter.d("RefillView", "RefillView exception");
                e.printStackTrace();
            } catch (JSONException e) {
                LogWriter.d("RefillView", "RefillView jsonException text=" + json);
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // After cancel, onCancelled runs instead of onPostExecute, so the progress dialog is
            // closed here.
            dialog.dismiss();
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(RefillData... values) {
            // インストール済みのアプリは表示しない
            boolean flg = false;
            // Scans every installed application for a matching package name; a match hides the
            // entry.
            for (ApplicationInfo ai : apps) {
                if (ai.packageName.equals(values[0].getPackageName())) {
                    flg = true;
                }
            }
            if (!flg) {
                refillList.add(values[0]);
                adapter.notifyDataSetChanged();
            }
        }

    }
}
