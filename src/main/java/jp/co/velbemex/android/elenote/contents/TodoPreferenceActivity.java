package jp.co.velbemex.android.elenote.contents;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.IOException;
import java.util.Collections;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.contents.container.TodoGroup;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoGroupDAO;
import jp.co.velbemex.android.elenote.contents.todo.TodoSyncObserver;
import jp.co.velbemex.android.elenote.contents.todo.TodoSyncService;
import jp.co.velbemex.android.elenote.contents.todo.TodoSyncTask;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class TodoPreferenceActivity extends Activity {
    
    private static final String TAG = TodoPreferenceActivity.class.getSimpleName();
    
    private Context context;
    
    private ListView prefList;
    private SharedPreferences preference;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the account picker apart from the consent screen.
     */
    static final int REQUEST_ACCOUNT_PICKER = 241;
    static final int REQUEST_AUTHORIZATION = 242;
    /**
     * Static, so one credential is shared by every instance of this activity; onCreate replaces it
     * each time the activity is created.
     */
    private static GoogleAccountCredential credential = null;
    
    private static final int SETTING_ID_ACCOUNT             = 0;
    private static final int SETTING_ID_AUTOCHK             = 1;
    private static final int SETTING_ID_AUTOTIME    = 2;
    private static final int SETTING_SHOW_EXECUTE    = 3;
    private static final int SETTING_SHOW_TERM    = 4;
    private static final int SETTING_SHOW_COMPTASK    = 5;
    private static final int SETTING_SHOW_VIEW = 6;
    private static final int SETTING_SHOW_ALLGROUP = 7;
    private static int requestCode = 1;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from the
	 * OAuth worker thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True while a token request is running; onBackPressed ignores the back key while it is set.
	 */
	boolean mIsOauthProgress = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.todo_pref);
        context = this;
        preference = PreferenceManager.getDefaultSharedPreferences(
                this);
        prefList = (ListView)findViewById(R.id.prefList);
        final String[] entries = getResources().getStringArray(R.array.todo_pref_entries);
        final PrefAdapter prefAdapter = new PrefAdapter(this, R.id.text1, entries);
        // The credential starts with the stored account name, which is an empty string when no
        // account has been saved yet.
        credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/tasks"));
        credential.setSelectedAccountName(getGoogleAccount());
        prefList.setAdapter(prefAdapter);
        prefList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(entries[position]);
                int resultCode = 0;
                
                switch (position) {
                case SETTING_ID_ACCOUNT:
                    // Account selection needs Google Play services; when they are missing or out
                    // of date, the platform error dialog is shown instead of the picker.
                    resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                    if (resultCode != ConnectionResult.SUCCESS) {
                        GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity)context, 0).show();
                        
                    } else {
                    	// isNetworkConnected shows its own "no connection" alert when offline, so
                    	// here the picker is simply not opened.
                    	if (isNetworkConnected()) {
                    		credential = GoogleAccountCredential.usingOAuth2(TodoPreferenceActivity.this, Collections.singleton("https://www.googleapis.com/auth/tasks"));
                        	startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                    	}
                    }
                    break;
                
                case SETTING_ID_AUTOCHK:
                    // commit writes synchronously, so the read of auto_chk just below already sees
                    // the toggled value and the alarm follows the new state.
                    Editor edit = preference.edit();
                    edit.putBoolean("auto_chk", !preference.getBoolean("auto_chk", false));
                    edit.commit();
                    prefAdapter.notifyDataSetChanged();
                    if (preference.getBoolean("auto_chk", false)) {
                        // The same service intent with request code 0 is built in every branch, so
                        // cancel and a later setRepeating act on the alarm set here rather than
                        // adding a second one.
                        PendingIntent sender = 
                            PendingIntent.getService(TodoPreferenceActivity.this, 0, new Intent(TodoPreferenceActivity.this, TodoSyncService.class), 0);
                        // Defaults to 3600 * 1000 ms, one hour, when no interval has been chosen;
                        // a stored interval of 0 leaves no alarm scheduled.
                        long time = preference.getLong("auto_time", 3600 * 1000);
                        if (time != 0) {
                            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, time, sender);
                        }
                    } else {
                        PendingIntent sender = 
                            PendingIntent.getService(TodoPreferenceActivity.this, 0, new Intent(TodoPreferenceActivity.this, TodoSyncService.class), 0);
                        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                        am.cancel(sender);
                    }
                    break;
                    
                case SETTING_ID_AUTOTIME:
                    // Index 3 is preselected when no interval choice has been stored yet.
                    builder.setSingleChoiceItems(
                            context.getResources().getTextArray(R.array.todo_pref_automerge),
                            preference.getInt("auto_time_arg", 3),
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // times holds minutes at the index of the chosen label; for
                                    // example 30 is stored as 30 * 60 * 1000 = 1,800,000 ms.
                                    int[] times = context.getResources().getIntArray(R.array.todo_pref_automerge_time);
                                    Editor edit = preference.edit();
                                    edit.putLong("auto_time", times[which] * 60 * 1000);
                                    edit.putInt("auto_time_arg", which);
                                    edit.commit();
                                    PendingIntent sender = 
                                        PendingIntent.getService(TodoPreferenceActivity.this, 0, new Intent(TodoPreferenceActivity.this, TodoSyncService.class), 0);
                                    AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                                    // The alarm is rescheduled without checking auto_chk, because
                                    // isEnabled keeps this row disabled unless auto-sync is on.
                                    am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + times[which] * 60 * 1000, times[which] * 60 * 1000, sender);                        
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                    break;
                    
                case SETTING_SHOW_EXECUTE:
                	Editor execute_edit = preference.edit();
                	// These display flags default to true, so the first tap turns the option off.
                	execute_edit.putBoolean("show_execute", !preference.getBoolean("show_execute", true));
                	execute_edit.commit();
                	prefAdapter.notifyDataSetChanged();
                	LogWriter.d(TAG, "preference  show_execute------>" + preference.getBoolean("show_execute", true));
                	if (preference.getBoolean("show_execute", true)) {
                		
                	}else {
                		
                	}
                	
                	break;
                	
                case SETTING_SHOW_TERM:
                	Editor term_edit = preference.edit();
                	term_edit.putBoolean("show_term", !preference.getBoolean("show_term", true));
                	term_edit.commit();
                	prefAdapter.notifyDataSetChanged();
                	LogWriter.d(TAG, "preference  show_term------>" + preference.getBoolean("show_term", true));
                	if (preference.getBoolean("show_term", true)) {
                		
                	}else {
                		
                	}
                	
                	break;
                	
                case SETTING_SHOW_COMPTASK:
                	Editor compTask_edit = preference.edit();
                	compTask_edit.putBoolean("show_compTask", !preference.getBoolean("show_compTask", true));
                	compTask_edit.commit();
                	prefAdapter.notifyDataSetChanged();
                	LogWriter.d(TAG, "preference  show_compTask------>" + preference.getBoolean("show_compTask", true));
                	if (preference.getBoolean("show_compTask", true)) {
                		
                	}else {
                		
                	}
                	
                	break;
                	
                case SETTING_SHOW_ALLGROUP:
                	Editor allGroup_edit = preference.edit();
                	// The database is opened before the toggle because both the insert and the
                	// delete below need groupDAO.
                	SQLiteDatabase dbW = new ContentDBHelper(context).getWritableDatabase();
                    TodoGroupDAO groupDAO = new TodoGroupDAO(dbW); 
                	allGroup_edit.putBoolean("show_allGroup", !preference.getBoolean("show_allGroup", true));
                	allGroup_edit.commit();
                	prefAdapter.notifyDataSetChanged();
                	LogWriter.d(TAG, "preference  show_allGroup------>" + preference.getBoolean("show_allGroup", true));
                	// Turning the option on inserts a new group named allGroupName and stores its
                	// row id under allGroupId; turning it off deletes the row with that id, but
                	// only when an id has been stored.
                	if (preference.getBoolean("show_allGroup", true)) {
                		TodoGroup record = new TodoGroup();
						record.setGroupName(context.getResources().getString(R.string.allGroupName));
						
						allGroup_edit = preference.edit();
						long id = groupDAO.insert(record);
						allGroup_edit.putLong("allGroupId", id);
						
						LogWriter.d(TAG, "insert id--->" + id);
						allGroup_edit.commit();
						prefAdapter.notifyDataSetChanged();
                		
                	}else if (preference.getLong("allGroupId", -1) != -1){
                		// The stored long id is narrowed to int for the DAO delete call.
                		groupDAO.delete((int)preference.getLong("allGroupId", -1), null);
                	}
                	dbW.close();
                	
                	break;
                    
                case SETTING_SHOW_VIEW:
                    // The result is set right after the view-selection screen is launched, so the
                    // caller gets isSync=true whenever this activity later closes, whatever
                    // happens on that screen.
                    Intent intent = new Intent(TodoPreferenceActivity.this,
                            SelectTodoViewActivity.class);
                    intent.putExtra("PARENT_ACT", "TodoPreferenceActivity");
                    startActivityForResult(intent, SETTING_SHOW_VIEW);
                    
                    Intent result = new Intent();
                    result.putExtra("isSync", true);
                    setResult(Activity.RESULT_OK, result);
                    
                    break;
                }
            }
        });
    }
    
    /**
     * Returns true only when there is an active network and it reports connected; in every other
     * case it shows a dialog with a close button and returns false.
     */
    private boolean isNetworkConnected() {
    	ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cm.getActiveNetworkInfo();
        boolean ret = false;
        if (nInfo != null && nInfo.isConnected()) {
        	ret = true;
        }
        
        if (!ret) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setMessage(R.string.noconnection);
            builder.setNeutralButton(R.string.close, null);
            builder.create().show();
        }
        
        return ret;
    }
    
    /**
     * Returns an empty string when no account has been stored, and isEnabled treats that the same
     * as no account.
     */
    private String getGoogleAccount() {
        String googleAccount = PreferenceManager.getDefaultSharedPreferences(this).getString("todo_account_name", "");
        return googleAccount;
    }
    
    private void storeGoogleAccounts(String accountName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = preferences.edit();
        editor.putString("todo_account_name", accountName);
        editor.putBoolean("todo_first_account_setting", true);
        editor.commit();
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        case REQUEST_ACCOUNT_PICKER:
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    // onCreate normally sets the static credential, so this branch only covers the
                    // case where it is still null.
                    if (credential == null) {
                        credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive"));
                    }
                    credential.setSelectedAccountName(accountName);
                    OAuth();
                }
            }
            break;
        case REQUEST_AUTHORIZATION:
            if (resultCode == Activity.RESULT_OK) {
                OAuth();
                
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Shows a non-cancelable progress dialog as soon as it is built, so it must be constructed on
     * the UI thread; refresh dismisses it when the sync task reports back.
     */
    public class FirstSyncObserver extends TodoSyncObserver {
        private final ProgressDialog pDialog;
        
        public FirstSyncObserver() {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(getString(R.string.msg_server_connecting));
            pDialog.setCancelable(false);
            pDialog.show();
        }
        
        @Override
        public void refresh(Integer result) {
        	boolean isSync = true;
            pDialog.dismiss();
            
            if(isSync) {
                // Result 1 ends the screen with isSync=true and asks the widget update service to
                // refresh; any other result shows a connection-error alert and keeps the activity
                // open.
                if (result.intValue() == 1) {
                    Intent data = new Intent();
                    data.putExtra("isSync", isSync);
                    LogWriter.d(TAG, "TodoPreferenceActivity refresh sync=" + isSync);
                    setResult(Activity.RESULT_OK, data);
                    Intent intentWidgetService = new Intent( "jp.co.velbemex.android.elenote.AppWidgetUpdate" );
        			startService( intentWidgetService );
                    finish();

                } else {
	            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                builder.setTitle( R.string.app_name );
	                builder.setMessage( R.string.alert_todo_sync_connect_error );
	                builder.setCancelable(false);
	                builder.setNeutralButton(R.string.close, that);
	                builder.create().show();
                } 								
            } 
        }
        
        /**
         * Close handler for the error alert: it sets the result to isSync=false and refreshes the
         * widget, but does not finish the activity.
         */
        DialogInterface.OnClickListener that = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();                         // ダイアログを閉じる
	            Intent data = new Intent();
	            data.putExtra("isSync", false);
	            setResult(Activity.RESULT_OK, data);
	            Intent intentWidgetService = new Intent( "jp.co.velbemex.android.elenote.AppWidgetUpdate" );
    			startService( intentWidgetService );
	        }
	    };
    }
    
    public void onChangeAccounts() {
        final TodoSyncTask task = new TodoSyncTask(this);
        Object[] object = new Object[] {new Integer(4), new FirstSyncObserver()};
        task.execute(object);
    }
    
    public class PrefAdapter extends ArrayAdapter<String> {
        
        String[] entryValues;
        
        public PrefAdapter(Context context, int textViewResourceId, String[] items) {
            super(context, R.layout.preference_item_custom, textViewResourceId, items);
            entryValues = context.getResources().getStringArray(R.array.todo_pref_entryvalues);
        }
            
            public View getView(int position, View convertView, ViewGroup parent) {            
            View view = super.getView(position, convertView, parent);
            TextView valueText = (TextView)view.findViewById(R.id.text2);
            // entryValues is indexed by the row position, so that array needs at least as many
            // items as the entries array.
            valueText.setText(entryValues[position]);
            ImageView chk = (ImageView)view.findViewById(R.id.prefIcon);
            // Toggle rows show an on or off check image from the same keys and defaults the click
            // handler uses; the account, interval and view rows show a "more" icon.
            if (position == SETTING_ID_AUTOCHK) {
                if (preference.getBoolean("auto_chk", false)) {
                    chk.setImageResource(R.drawable.btn_check_on);
                } else {
                    chk.setImageResource(R.drawable.btn_check_off_disable_focused);
                }

            } else if (position == SETTING_SHOW_EXECUTE) {
            	if (preference.getBoolean("show_execute", true)) {
                    chk.setImageResource(R.drawable.btn_check_on);
                } else {
                    chk.setImageResource(R.drawable.btn_check_off_disable_focused);
                }
            	
            } else if (position == SETTING_SHOW_TERM) {
            	if (preference.getBoolean("show_term", true)) {
                    chk.setImageResource(R.drawable.btn_check_on);
                } else {
                    chk.setImageResource(R.drawable.btn_check_off_disable_focused);
                }
            	
            } else if (position == SETTING_SHOW_COMPTASK) {
            	if (preference.getBoolean("show_compTask", true)) {
                    chk.setImageResource(R.drawable.btn_check_on);
                } else {
                    chk.setImageResource(R.drawable.btn_check_off_disable_focused);
                }
            	
            } else if (position == SETTING_SHOW_ALLGROUP) {
            	if (preference.getBoolean("show_allGroup", true)) {
                    chk.setImageResource(R.drawable.btn_check_on);
                } else {
                    chk.setImageResource(R.drawable.btn_check_off_disable_focused);
                }
            	
            } else {
                chk.setImageResource(R.drawable.ic_menu_more);
            }
            
            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            boolean enabled = true;
            if (position == SETTING_ID_ACCOUNT) {
                
            } else if (position <= SETTING_ID_AUTOTIME) {
                if (TextUtils.isEmpty(preference.getString("todo_account_name", null))) {
                    enabled = false;
                } else {
                    if (position == SETTING_ID_AUTOTIME && !preference.getBoolean("auto_chk", false)) {
                        enabled = false;
                    }
                }
            }
            return enabled;
        }
        
    }
    
    /**
     * getToken blocks on the network, so it runs on a new thread. On success the account is stored
     * and the first sync is posted to the main thread. A recoverable error launches the consent
     * screen, which comes back as REQUEST_AUTHORIZATION. Other auth errors close the activity, and
     * an I/O error only clears the progress flag.
     */
    private void OAuth() {
        mIsOauthProgress = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    credential.getToken();
                    storeGoogleAccounts(credential.getSelectedAccountName());
                    mHandler.post(new Runnable() {
                        public void run() {
                            onChangeAccounts();
                            mIsOauthProgress = false;
                        }
                    });
                } catch (UserRecoverableAuthException e) {
                    startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    mIsOauthProgress = false;
                } catch (GoogleAuthException e) {
                    e.printStackTrace();
                    mIsOauthProgress = false;
                    finish();
                } catch (IOException e) {
                    e.printStackTrace();
                    mIsOauthProgress = false;
                }
            }
        }).start();
    }
    
    @Override
    public void onBackPressed() {
        if (!mIsOauthProgress) {
            super.onBackPressed();
        }
    }
}
