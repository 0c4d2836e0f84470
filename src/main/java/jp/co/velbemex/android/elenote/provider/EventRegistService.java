/*
 * Handles a request that carries an event title, a photo path and a date string. If the user has
 * accepted permission in the app's preferences, it registers the event and the photo through
 * EventRegistManager and then opens the daily calendar on that date; otherwise it opens the
 * acceptance dialog. The registration runs on the IntentService worker thread, and both activity
 * starts are posted to a Handler.
 */
package jp.co.velbemex.android.elenote.provider;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import jp.co.velbemex.android.elenote.calendar.DailyCalendarActivity;

public class EventRegistService extends IntentService {
	// ログ用タグ.
	private static final String LOG_TAG = EventRegistService.class.getSimpleName();

	/**
	 * Created when the service is constructed, so it posts to that thread's looper, the main
	 * thread for a service.
	 */
	Handler mHandler = new Handler();
	
	public EventRegistService() {
		super("EventRegistService");
	}
	
	public EventRegistService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        SharedPreferences mSettings = getSharedPreferences("jp.co.velbemex.android.elenote.preference",  MODE_PRIVATE);
        
        if(mSettings.getBoolean("user_permission_accept", false)){
            final EventRegistManager manager = new EventRegistManager(this);
            String eventTitle = intent.getStringExtra("EVENT_TITLE");
            String filePath = intent.getStringExtra("FILE_PATH");
            final String date = intent.getStringExtra("DATE"); 
    
            long eventId = manager.insert(eventTitle, date);	//予定登録
            // The value returned by insert, -1 on failure, is passed on to saveInfomationData as
            // it is.
            manager.saveInfomationData(eventId, eventTitle, filePath);	//インフォメーションへ登録
            
            mHandler.post(new Runnable() {
                public void run() {
                    Intent intent = new Intent(EventRegistService.this, DailyCalendarActivity.class);
                	// NEW_TASK is needed to start an activity from a service context; CLEAR_TOP
                	// removes any activities above an existing instance of the target.
                	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                	// selectDate is the UTC-midnight millis for the date string, or 0 if it could
                	// not be parsed.
                	intent.putExtra("selectDate", manager.getLongDayOnley(date));
        			startActivity(intent);
                }
            });
        } else {
            mHandler.post(new Runnable() {
                public void run() {
                    
                    Intent intent = new Intent(EventRegistService.this, UserAcceptAlertDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
		
	}
	
}
