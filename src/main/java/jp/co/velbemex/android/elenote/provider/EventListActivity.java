/*
 * Lets the user pick one event on a chosen day and link it to the title and file path passed in
 * the launching intent. After a preference check, onCreate works out a day in UTC. switchDate then
 * swaps in a fresh list and adapter and starts a loading task that posts each found event to
 * mCallbackHandler. The handler fills in each event's times, creator name and related Information
 * count, then adds it to the adapter, which re-sorts. The day buttons call switchDate again, and
 * the register button saves the checked event and opens the daily calendar.
 */
package jp.co.velbemex.android.elenote.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.DailyCalendarActivity;
import jp.co.velbemex.android.elenote.calendar.container.CalendarData;
import jp.co.velbemex.android.elenote.calendar.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.calendar.database.InformationDAO;
import jp.co.velbemex.android.elenote.calendar.database.MainDBHelper;

/**
 *
 * 予定選択画面
 */
public class EventListActivity extends Activity implements View.OnClickListener{

    private static final TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

    private static final String LOG_TAG = EventListActivity.class.getSimpleName();

    private ListView mListView;
    private Context mContext;
    private final SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Millis of the day being shown; the day buttons step from it, and registering passes it on as
     * selectDate.
     */
    private long mCurrentSelectMillis;
    private List<CalendarData> mCurrentCalendarList;
    /**
     * Only the latest loading task is kept, so that switchDate can halt it before starting
     * another.
     */
    private EventLoadTask mCurrentTask;
    private EventAdapter mAdapter;
    private String mFilePath;
    private String mEventTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ユーザ同意状態の取得
        SharedPreferences settings = getSharedPreferences("jp.co.velbemex.android.elenote.preference", MODE_PRIVATE);
        // Without the stored acceptance flag, no layout is set and the activity ends straight
        // after launching the consent screen.
        boolean isAccept = settings.getBoolean("user_permission_accept", false);
        if (isAccept) {
            // ユーザ同意が行われている場合
            setContentView(R.layout.event_list_act);
            // 最大化させる
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setTitle(R.string.title_event_select);
            mContext = this;

            initViews();


            //処理本体＞＞
            Calendar now = Calendar.getInstance();
            // Moves the current instant by the zone's raw offset plus its DST offset, and from
            // then on reads it in UTC. With a +9h zone and no DST, a local 00:30 (15:30 UTC the
            // day before) becomes 00:30 UTC on the local day, so the UTC date equals the local
            // date.
            now.setTimeInMillis(now.getTimeInMillis() + now.getTimeZone().getRawOffset() + now.get(Calendar.DST_OFFSET));
            now.setTimeZone(UTC_TIMEZONE);
            mFormatter.setTimeZone(UTC_TIMEZONE);

            Intent intent = getIntent();
            if (intent != null) {
                long selectDate = intent.getLongExtra("selectDate", 0);
                mEventTitle = intent.getStringExtra("EVENT_TITLE");
                mFilePath = intent.getStringExtra("FILE_PATH");
                // A selectDate of 0 counts as absent and keeps the adjusted current time; any
                // supplied value is used unchanged, without that shift.
                if (selectDate != 0) {
                    now.setTimeInMillis(selectDate);
                }
            }

            mCurrentSelectMillis = now.getTimeInMillis();
            switchDate(mCurrentSelectMillis);
            //処理本体＜＜

        } else {
            // ユーザ同意が行われていない場合は画面表示なし→同意ダイアログ表示
            Intent intent = new Intent(this, UserAcceptAlertDialogActivity.class);
            startActivity(intent);
            finish();
        }
    }


    private void initViews() {
        mListView = (ListView)findViewById(R.id.event_listview);

        // Single choice mode is what lets getCheckedItemPosition in onClick return the one
        // selected row, or INVALID_POSITION when none is chosen.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // クリックリスナーの登録.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                    final int position, long id) {
                mListView.setItemChecked(position, true);

            }
        });

        findViewById(R.id.btn_bef_date).setOnClickListener(this);
        findViewById(R.id.btn_after_date).setOnClickListener(this);
        findViewById(R.id.btn_regist).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /**
     *
     * 選択日変更時
     *
     * @param newCurrentDate - 新しい日付(ミリ秒)
     */
    private void switchDate(long newCurrentDate){
        //表示に使うカレンダーを日付を加算しページ送りし情報を取得する。

        mCurrentSelectMillis = newCurrentDate;

        // cals holds the start of the selected UTC day and the start of the next one. A selection
        // at 14:20 UTC gives a range from that day's 00:00 to the following day's 00:00.
        Calendar[] cals = new Calendar[2];
        Calendar cal = Calendar.getInstance();

        cal.setTimeZone(UTC_TIMEZONE);
        cal.setTimeInMillis(newCurrentDate);
        TextView nowText = (TextView)findViewById(R.id.btn_today);
        nowText.setText(mFormatter.format(cal.getTime()));

        Calendar startCal = (Calendar)cal.clone();
        Calendar endCal = (Calendar)cal.clone();
        startCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        endCal.setTimeZone(TimeZone.getTimeZone("UTC"));
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE,0);
        startCal.set(Calendar.SECOND,0);
        startCal.set(Calendar.MILLISECOND,0);
        endCal.set(Calendar.HOUR_OF_DAY, 0);
        endCal.set(Calendar.MINUTE,0);
        endCal.set(Calendar.SECOND,0);
        endCal.set(Calendar.MILLISECOND,0);
        endCal.add(Calendar.DATE,1);
        cals[0] = (Calendar)startCal.clone();
        cals[1] = (Calendar)endCal.clone();
        //カレンダー取得タスクがまだ実行中の場合は実行をキャンセルする。
        if (null != mCurrentTask) {
            // The previous task is halted before being replaced. The fresh list and adapter that
            // follow drop any rows already shown for the old day.
            mCurrentTask.halt();
        }
        mCurrentTask = new EventLoadTask(mContext, mCallbackHandler);
        //データキャッシュ格納先初期化
        mCurrentCalendarList = new ArrayList<CalendarData>();
        //adapter作成
        mAdapter = new EventAdapter(mContext, 0, mCurrentCalendarList);

        // The task starts only after the new adapter is attached, because the handler adds every
        // loaded event to mAdapter.
        mListView.setAdapter(mAdapter);
        //キャッシュ情報を渡し参照していく。
        mCurrentTask.start(cals);
    }

    @Override
    protected void onDestroy() {
        if (null != mCurrentTask) {
            mCurrentTask.halt();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.btn_cancel:
            finish();
            break;
        case R.id.btn_bef_date:
        {Calendar now = Calendar.getInstance(UTC_TIMEZONE);
        now.setTimeInMillis(mCurrentSelectMillis);
        // Steps one calendar day from the shown day using UTC, then reloads
        // everything through switchDate.
        now.add(Calendar.DAY_OF_MONTH, -1);
        switchDate(now.getTimeInMillis());}
            break;
        case R.id.btn_after_date:
        {Calendar now = Calendar.getInstance(UTC_TIMEZONE);
        now.setTimeInMillis(mCurrentSelectMillis);
        now.add(Calendar.DAY_OF_MONTH, 1);
        switchDate(now.getTimeInMillis());}
            break;
        case R.id.btn_regist:
            // Nothing happens unless a row is checked. The checked event's ID is parsed as a long
            // and saved with the intent's title and file path, which are null if those extras were
            // missing.
            if (mListView.getCheckedItemPosition() != ListView.INVALID_POSITION) {
                EventRegistManager regMgr = new EventRegistManager(mContext);
                regMgr.saveInfomationData(Long.parseLong(mAdapter.getItem(mListView.getCheckedItemPosition()).getId()), mEventTitle, mFilePath);
                Intent intent = new Intent(this, DailyCalendarActivity.class);
                // CLEAR_TOP removes activities above an existing daily calendar in the task, and
                // selectDate reopens it on the day that was shown here.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("selectDate", mCurrentSelectMillis);
                startActivity(intent);

                finish();
            }
            break;
        default :
            break;
        }
    }

    /**
     * Bound to the thread that constructs the activity, so adapter changes happen there. Each
     * message carries one CalendarData in obj, with its start and end millis stored under
     * startDATE and endDATE.
     */
    private final Handler mCallbackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            CalendarData data = (CalendarData)msg.obj;

            Calendar cal = Calendar.getInstance(UTC_TIMEZONE);
            cal.setFirstDayOfWeek(Calendar.SUNDAY);
            cal.setTimeInMillis(msg.getData().getLong("startDATE"));
            cal.setTimeInMillis(cal.getTimeInMillis());

            Calendar cal2 = Calendar.getInstance(UTC_TIMEZONE);
            cal2.setFirstDayOfWeek(Calendar.SUNDAY);
            cal2.setTimeInMillis(msg.getData().getLong("endDATE"));
            cal2.setTimeInMillis(cal2.getTimeInMillis());



            data.setEndTime(cal2);
            data.setStartTime(cal);

            SharedPreferences settings = mContext.getSharedPreferences("jp.co.velbemex.android.elenote.preference", MODE_PRIVATE);
            // The save location, google by default, selects which OriginalEvents row supplies the
            // creator name for this event ID.
            String save_location = settings.getString("save_location", "google");
            MainDBHelper helper = new MainDBHelper(EventListActivity.this.mContext);
            SQLiteDatabase db = helper.getWritableDatabase();


            String[] projection = { "_id", "creater_name"};
            SQLiteDatabase db2 = new ContentDBHelper(EventListActivity.this.mContext).getWritableDatabase();
            Cursor originalcursor = db2.query("OriginalEvents", projection, "event_id" + "=" + data.getId() + " and " + "save_place" + "=" + DatabaseUtils.sqlEscapeString(save_location), null, null, null, null);
            String myName = null;

            // A missing row or a null cursor falls back to CalendarGoogle. A matching row whose
            // creater_name is null leaves myName null, and the content count then becomes 0.
            if (originalcursor != null) {
                if (originalcursor.moveToNext()) {
                    myName = originalcursor.getString(1);
                } else {
                    myName = "CalendarGoogle";
                }
                originalcursor.close();
            } else {
                myName = "CalendarGoogle";
            }
            db2.close();

            if (myName != null) {
                InformationDAO dao = new InformationDAO(db);
                String where = " ";
                if (save_location.equals("google")) {
                    where += "and " + "_myName" + "=" + DatabaseUtils.sqlEscapeString(myName);
                } else {
                    where += "and " + "_myName" + "=" + DatabaseUtils.sqlEscapeString(myName);
                }
                // Counts Information rows whose _myRowId is the event ID and whose _myName is the
                // creator name; the where suffix begins with a space so it can be appended
                // directly.
                Cursor cursor = dao.query("Information", null, "_myRowId" + "=" + data.getId() + where, null, null, null, null);
                if(cursor != null) {
                    if (data.getTodoUri().indexOf("todo") == -1) {
                        data.setContentCount(cursor.getCount());
                    }else {
                        data.setContentCount(0);
                    }
                    cursor.close();

                } else {
                    data.setContentCount(0);
                }
            } else {
                data.setContentCount(0);
            }
            db.close();
            data.setMyName(myName);
            mAdapter.add(data);
            // Each arriving event causes a full re-sort through the adapter's
            // notifyDataSetChanged, so the list stays ordered as events come in one by one.
            mAdapter.notifyDataSetChanged();
        }
    };
}
