/*
 * Builds and runs the monthly calendar screen, hosting either a single month grid (design preview)
 * or the app's main switchable calendar views inside an ActivityGroup. onCreate picks the design
 * through DesignManager, inflates the layout, computes the start date and fills either
 * viewChangeFlipper (main screen) or monthChangeFlipper (preview). Horizontal swipes flow through
 * AnimationHelper into nextFlip/prevFlip, which build neighbouring months lazily and keep at most
 * five pages. Menus, touches and content changes are forwarded to a child activity whenever one is
 * registered under the key "flipperHash:viewId"; otherwise this class handles them itself. Results
 * from editors and settings screens are applied in onActivityResult as label deletes and inserts
 * on the current MonthlyCalendarView.
 */
package jp.co.velbemex.android.elenote.calendar;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import jp.co.velbemex.android.elenote.EleNoteApplication;
import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.VersionInfoActivity;
import jp.co.velbemex.android.elenote.calendar.adapter.AppListAdapter;
import jp.co.velbemex.android.elenote.calendar.util.CalendarReceiver;
import jp.co.velbemex.android.elenote.calendar.util.CreateCalendarViewActivity;
import jp.co.velbemex.android.elenote.calendar.util.DesignManager;
import jp.co.velbemex.android.elenote.calendar.util.ViewChangedReceiver;
import jp.co.velbemex.android.elenote.calendar.view.MonthlyCalendarView;
import jp.co.velbemex.android.elenote.calendar.view.NewsDialog;
import jp.co.velbemex.android.elenote.calendar.view.ReviewDialog;
import jp.co.velbemex.android.elenote.calendarview.custom.StampTutorialActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.billing.BillingUtil;
import jp.co.velbemex.android.elenote.contents.database.ContentDBHelper;
import jp.co.velbemex.android.elenote.contents.database.TodoDAO;
import jp.co.velbemex.android.elenote.util.AnalyzeUtil;
import jp.co.velbemex.android.elenote.util.AnimationHelper;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LayoutParams;
import jp.co.velbemex.android.elenote.util.LogWriter;
import jp.co.velbemex.android.elenote.util.OnFlipListener;
import jp.co.velbemex.android.elenote.util.ViewFlipper;

/**
 * ④ 月表示を実現するクラス
 */
public class MonthlyCalendarActivity extends ActivityGroup implements OnFlipListener {
	/** ログ出力用のタグ */
	private static final String TAG = MonthlyCalendarActivity.class.getSimpleName();
	/** グリニッジ時間(UTC)を保持している *　*/
	private final static TimeZone UTC_TIMEZONE = TimeZone.getTimeZone("UTC");

	/** 月表示のビュー（ＡｂｓＣａｌｅｎｄａｒ）を遷移させるイメージ	 */
	private ViewFlipper monthChangeFlipper;
	/** 月表示のビューを遷移させたときのアニメーションを実装するクラス(左右にフリック時） */
	private AnimationHelper monthChangeAnimHelper;
	/** 月表示の最上部にあるレイアウトのビュー */
	private MonthlyCalendarView root;

	/** メイン画面（デフォルトデザイン）だった場合は、このフラグがＴｒｕｅになる */
	private boolean isMainView = false;
	/** このActivity(ActivityGroup)内にあるカレンダービュー（現状は月表示のみ）を遷移させるビューイメージ */
	private ViewFlipper viewChangeFlipper;
	/** カレンダービューをフリックしたときのアニメーション */
	private AnimationHelper viewChangeAnimHelper;
	/** カレンダービューが変更されたことを検出するレシーバー */
	private ViewChangedReceiver viewChangedReceiver;

	/** デザインマネージャ */
	private DesignManager designManager;
	/** EleNoteのデフォルトのコンテキスト */
	private Context context;
	/** 現在適用されている月表示のデザインのリソースファイルを保持するコンテキスト */
	private Context resourceContext;
	/** 現在適用されている月表示のデザインのインフレータを保持する */
	private LayoutInflater inflater;
	/** アプリケーションクラス変数 */
	private EleNoteApplication app;
	/** カレンダーの変更フラグ */
	private boolean executeFlg = true;
	/** カレンダーの変更フラグ */
	private boolean termFlg = true;
	/** プリファレンス変数 */
	private SharedPreferences preference;
	/** ソフト起動の確認用*/
	private static int startCount = 0;
	/**
	 * 構築時の呼び出し処理。
	 */
	public MonthlyCalendarActivity(){
		super();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only the main calendar reports to AnalyzeUtil; the design preview never counts as an
		// active start.
		if(this.isMainView){
		    //メインカレンダーの場合はアクティブユーザ数の計測対象
		     AnalyzeUtil.reportActivityStart(this);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returns from the background are reported by the onStart that follows, so each return is
		// counted once for the main view.
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	public final void onCreate(Bundle savedInstanceState) {
		// Order matters: the first-launch checks run before any window setup, the window features
		// are requested before setContentView, and the date is placed into designManager only
		// after the layout and flippers exist, because changeView and changeRefill fill those
		// flippers.
		super.onCreate(savedInstanceState);
		Intent myIntent = getIntent();

		SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(this);

		// startCount is static, so the tutorial and refill checks run once per process, not once
		// per activity instance; a recreated activity skips them.
		if(startCount == 0){
			startCount++;
			boolean isTutorialShowed = false;
			//初回起動ならチュートリアルを出す		
			if(!settings.getBoolean("stamp_frends_tutorial_showed",false)) {
				//一度開いたので、保存
				settings.edit().putBoolean("stamp_frends_tutorial_showed", true).commit();
				//チュートリアルを開く
				Intent intent = new Intent(this,StampTutorialActivity.class);
				// Request code 5 makes onActivityResult run the refill check after the tutorial
				// closes, which is why the refill block below is skipped when the tutorial was
				// just shown.
				startActivityForResult(intent,5);
				isTutorialShowed = true;
			}
			//リフィルAll処理と、再ダウンロード処理
			//表示データがなくなったもので、インストールされたものがあれば「リロード」をだす。
			if(!isTutorialShowed && settings.getBoolean("refillall",true)){
				// "refillflg" marks pending refill entries stored as "refilldata0" to
				// "refilldata{refillnum-1}", each holding a package name plus ADDED and REPLACED
				// counters.
				if(settings.getBoolean("refillflg", false)){
				int refillnum = settings.getInt("refillnum", 0);
				int refillchecknum = 0;
				PackageManager pm = getPackageManager();
				// Counts how many entries are settled: an entry is settled when its package is not
				// installed, or when its ADDED and REPLACED counters match, in which case both
				// counters are reset to 0.
				for(int i=0;i<refillnum;i++){
					String refilldata = "refilldata"+String.valueOf(i);
					try{
						// getApplicationInfo throws NameNotFoundException for a package that is
						// not installed, including the "nodata" default, which lands in the catch
						// and is counted as settled.
						pm.getApplicationInfo(settings.getString(refilldata, "nodata"), 0);
						// Example: ADDED 2 and REPLACED 2 counts as settled and both are zeroed;
						// ADDED 2 and REPLACED 1 leaves the entry pending.
						if(settings.getInt(refilldata + "ADDED", 0) == settings.getInt(refilldata + "REPLACED",0)){
							//今回の消費カウントとしてカウント
							refillchecknum ++;
							//					リフィルから消去（こちらの処理を消費回数のカウントするように
							settings.edit();
							SharedPreferences.Editor edit = settings.edit();
							edit.putInt(refilldata + "ADDED",0);
							edit.putInt(refilldata + "REPLACED",0);
							edit.commit();
						}
					}catch(PackageManager.NameNotFoundException e){
						//消費カウントの足しこみと、アップデート
						refillchecknum ++;
					}
				}
				// When every entry is settled the whole refill record is cleared; with refillnum 0
				// the loop never runs and 0 == 0 also clears it.
				if(refillchecknum == refillnum){
					//このフラグをFALSEに
					SharedPreferences.Editor edit = settings.edit();
					edit.putBoolean("refillflg", false);
					edit.putInt("refillnum", 0);
					edit.commit();
				}else{
					//ダイアログの表示クラス
					Intent check_intent = new Intent(this, CreateCalendarViewActivity.class);
					// Any unsettled entry opens CreateCalendarViewActivity under request code 3,
					// which onActivityResult treats like a return from a settings screen.
					startActivityForResult(check_intent, 3);
				}
				}
			}
		}
		DateFormat.getDateFormat(this);

		//コンテンツビュー(Xmlイメージ)
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Both features must be requested before setContentView below, or Android throws an
		// exception.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.context = this;
		preference = PreferenceManager.getDefaultSharedPreferences(context);
		this.executeFlg = preference.getBoolean("show_execute",true);
		this.termFlg = preference.getBoolean("show_term",true);

		app = (EleNoteApplication)this.getApplication();

		//デザインビュー（開発用）かどうかの判断
		if(myIntent != null && myIntent.getBooleanExtra("isDesignView", false)){
			//デザインマネージャーからダミーのデザインを受け取る
			this.designManager = this.app.getDesignManager(this);
			// Preview branch: the design comes from the isDesignView intent extra, only
			// monthChangeFlipper is used, viewChangeFlipper stays null and isMainView stays false.
			this.resourceContext = this.designManager.getDesignContext();
			this.inflater = this.designManager.getDesignInflater();

			//レイアウト変更フリッパー
			setContentView(R.layout.monthly_desined_mainlayout);
			this.viewChangeAnimHelper = this.designManager.getAnimHelper();
			this.monthChangeFlipper = (ViewFlipper)findViewById(R.id.monthChangeFlipper);
		}else{
			// Main-screen branch: this design manager is also handed to the application and
			// "last_calendar" is stored so the monthly screen is remembered as the last one used.
			this.designManager = this.app.getDesignManager(this,true);
			this.isMainView = true;
			this.app.setDesignManager(this.designManager);
			settings.edit().putString("last_calendar", "Monthly").commit();

			//デザインマネージャーから現在のデザインを取得する
			designManager.getCurrentDesign();
			this.resourceContext = this.designManager.getDesignContext();
			this.designManager.getCurrentData().setWindow(getWindow());
			this.inflater = this.designManager.getDesignInflater();

			//レイアウト変更フリッパー
			if(BillingUtil.isPremiumUser(this)) {
				// Premium users get a layout without the ad area; both layouts must contain
				// viewChangeFlipper and monthChangeFlipper ids.
				setContentView(R.layout.calendar_non_ad_mainlayout);
			} else {
				setContentView(R.layout.monthly_mainlayout);
			}
			this.viewChangeFlipper = (ViewFlipper)findViewById(R.id.viewChangeFlipper);
			// The view-switching helper is shared with designManager, which is also its flip
			// listener, so swipes on this flipper change calendar views rather than months.
			this.viewChangeAnimHelper = new AnimationHelper(this.viewChangeFlipper,2);
			this.designManager.setChangeViewFlipper(viewChangeFlipper,this.viewChangeAnimHelper);
			this.viewChangeAnimHelper.setFlipListener(this.designManager);
			// Touches on the outer flipper go straight to the animation helper, with the current
			// child as the view being dragged.
			this.viewChangeFlipper.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View arg0, MotionEvent event) {
					boolean ret = viewChangeAnimHelper.flipWithAnimation(viewChangeFlipper.getCurrentView(), event, context);
					return ret;
				}

			});

			//アプリケーションにアニメーションとビューフリッパーを登録
			this.app.setRootAnimHelper(this.viewChangeAnimHelper);
			// The application keeps these so other screens can reach the root animation helper and
			// flipper.
			this.app.setRootViewFlipper(this.viewChangeFlipper);

			//カレンダー（本体）の場合はこちらのフリッパーを利用
			if(!designManager.getCurrentData().isCalendarView()){
				// Only when the current design is not a calendar view is monthChangeFlipper looked
				// up; its tag carries the design id as a string.
				this.monthChangeFlipper = (ViewFlipper)findViewById(R.id.monthChangeFlipper);
				this.monthChangeFlipper.setTag(""+designManager.getCurrentData().getId());
			}
		}
		
		//Intentから表示日付を取得（指定がなかった場合には、現在の時刻）
		long currentMillis = myIntent.getLongExtra("selectDate", 0);
		Calendar cal = Calendar.getInstance();
		// Shifts the instant by the zone's raw offset so that, once the zone is UTC, the fields
		// read local wall-clock values; in a zone at +9 hours with no DST offset, 00:30 UTC
		// becomes fields showing 09:30.
		cal.setTimeInMillis(cal.getTimeInMillis()+cal.getTimeZone().getRawOffset()+cal.get(Calendar.DST_OFFSET));
		cal.setTimeZone(UTC_TIMEZONE);
		//0以外が来ていたら、その時間をセットする。
		if(currentMillis != 0){
			// A non-zero "selectDate" extra replaces today; it is taken as-is, with the UTC zone
			// set above.
			cal.setTimeInMillis(currentMillis);
		}

		// The start date goes into designManager before any view is built, since changeView and
		// changeRefill below read it from there.
		designManager.setNowCal(cal);
		
		
		//現在表示するのはカレンダーかどうかの判断
		if(designManager.getCurrentData().isCalendarView()){
			// A calendar-type view is filled entirely by designManager; viewChangeFlipper is
			// cleared first so only the newly chosen view remains.
			this.viewChangeFlipper.removeAllViews();

			//設定から表示するビューを変更
			designManager.changeView(designManager.getCurrentData().getId(), false);
		}else{
			//現在表示するのが月表示かどうかの判定
			if(!myIntent.getBooleanExtra("isDesignView", false)){
				viewChangeFlipper.removeAllViews();
				// Main screen with a month design: designManager puts the refill view with this id
				// into the emptied flipper.
				designManager.changeRefill(""+designManager.getCurrentData().getId(),0,false);
			}else{
				View frame;
				int frameid;
				// Preview path: the root layout is looked up by name in the design's own package,
				// so each design can supply its own "monthly_calendar_rootlayout".
				frameid = resourceContext.getResources().getIdentifier("monthly_calendar_rootlayout", "layout", resourceContext.getPackageName());
				frame = inflater.inflate(frameid, null);

				//カレンダーの表示方法を設定
				int orientationId = designManager.getDesignContext().getResources().getIdentifier("orientation", "integer", designManager.getDesignContext().getPackageName());

				//画面表示方向の設定
				int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				if(orientationId != 0){
					// An optional "orientation" integer in the design is shifted by one before
					// use; when the resource is absent, getIdentifier returns 0 and portrait is
					// kept.
					orientation = designManager.getDesignContext().getResources().getInteger(orientationId)+1;
				}
				setRequestedOrientation(orientation);

				//「現在」の時刻で、画面を作る。
				root = new MonthlyCalendarView(context, cal, resourceContext, (AbsoluteLayout)frame, true);
				((AbsoluteLayout)frame).addView(root,0, LayoutParams.F_F_PARAMS);
				// The preview flipper starts with a single month page; nextFlip and prevFlip add
				// neighbours later.
				this.monthChangeFlipper.addView(frame, LayoutParams.F_F_PARAMS);
				// This helper drives month swipes and reports completed flips back to this
				// activity through OnFlipListener.
				this.monthChangeAnimHelper = new AnimationHelper(this.monthChangeFlipper,1);
				this.monthChangeAnimHelper.setFlipListener(this);
			}
		}

	}

	/**
	 * When a child activity is registered under "flipperHash:viewId" and is not this activity, the
	 * change is passed to it; otherwise the month page is rebuilt for designManager's date if a
	 * month flipper exists.
	 */
	public void onContentChanged() {
		//カレンダー（本体）の場合はこちらのフリッパーを利用
		if(viewChangeFlipper != null && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != this && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != null){
			getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()).onContentChanged();
		}else{
			LogWriter.d(TAG," onMainContentChanged this="+Integer.toHexString(hashCode()));
			if(designManager.getNowCal() != null && monthChangeFlipper != null) {
				// moveMonth rebuilds only when the year or month differs from the page on screen.
				moveMonth(designManager.getNowCal());
			}
		}
	}
	/** アプリ起動時のリクエストコード */
	private final int APPINTENT = 10;

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	public final void onResume(){
		super.onResume();
		String urString = Integer.parseInt(Build.VERSION.SDK)<8?"content://calendar/events":"content://com.android.calendar/events";
		Uri.parse(urString);

		//メイン画面の場合はビュー変更のレシーバーを登録する
		if(this.isMainView){
			// The receiver is created anew on every resume and bound to designManager so a
			// broadcast can switch the calendar view while this screen is visible.
			this.viewChangedReceiver = new ViewChangedReceiver(designManager,this);

			//レシーバーの登録
			IntentFilter filter = new IntentFilter();
			filter.addAction(EleNotePackageUtil.getCalendarViewChangedIntentAction(context));
			// Every register here is paired with an unregister in onPause, chosen by the same
			// isMainView flag.
			registerReceiver(viewChangedReceiver,filter);
			//広告の設定
			this.app.setAdView(this);
			this.app.resumeAdView();
			LogWriter.d(TAG, "registerReceiver ");
		} else {
			IntentFilter filter = new IntentFilter();
			filter.addAction(EleNotePackageUtil.getTodoSyncIntentAction(getApplicationContext()));
			registerReceiver(mIntentReceiver, filter);
		}
	}

	public final void onPause(){
		super.onPause();
		if(this.isMainView){
			// Unregistering the exact receiver instance created in onResume; the two lifecycle
			// calls must stay paired.
			unregisterReceiver(viewChangedReceiver);
			this.app.pauseAdView();
		} else {
			unregisterReceiver(mIntentReceiver);
		}
	}

	/**
	 * Touch chain for a month page: the month helper gets the event first, then a registered child
	 * activity, and finally the view-switching helper, so an unhandled swipe can still change the
	 * calendar view.
	 */
	public final void setOnTouchListener(final View view){
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = monthChangeAnimHelper.flipWithAnimation(monthChangeFlipper.getCurrentView(), event, context);
				if(!ret){
					//カレンダー（本体）の場合はこちらのフリッパーを利用
					if(viewChangeFlipper != null && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != MonthlyCalendarActivity.this && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != null){
						ret = getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()).onTouchEvent(event);
					}

					//端の部分をフリックした場合はこちらに来る（ViewFlipperへの通知）
					if(!ret && viewChangeAnimHelper != null){
						//TouchStatusを強制的に変える
						AnimationHelper.TouchStatus.status = 1;
						// The shared touch status is forced to 1 before the outer helper sees the
						// event, so it treats this event as part of a swipe that has already
						// started.
						ret = viewChangeAnimHelper.flipWithAnimation(view, event, context);
					}
				}
				return ret;

			}
		});

	}
	/**
	 * タッチイベントを処理する（結果は返さない）
	 */
	public void dummyOnTouchEvent(MotionEvent event,View view){
		// Same three-step chain as the listener above, for callers that forward events by hand and
		// ignore the result.
		boolean ret = monthChangeAnimHelper.flipWithAnimation(monthChangeFlipper.getCurrentView(), event, context);
		if(!ret){
			//カレンダー（本体）の場合はこちらのフリッパーを利用
			if(viewChangeFlipper != null && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != MonthlyCalendarActivity.this && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != null){
				ret = getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()).onTouchEvent(event);
			}

			//端の部分をフリックした場合はこちらに来る（ViewFlipperへの通知）
			if(!ret && viewChangeAnimHelper != null){
				//TouchStatusを強制的に変える
				AnimationHelper.TouchStatus.status = 1;
				viewChangeAnimHelper.flipWithAnimation(view, event, context);
			}
		}
	}
	/**
	 * onNextFlip runs before showNext so the next month's page is already in the flipper when it
	 * is shown.
	 */
	public final void nextFlip(){
		monthChangeFlipper.setInAnimation(monthChangeAnimHelper.inFromRight);
		monthChangeFlipper.setOutAnimation(monthChangeAnimHelper.outToLeft);
		//イメージをもとに、月表示が変更されるように変更
		onNextFlip();
		monthChangeFlipper.showNext();
	}


	/**
	 * Mirror of nextFlip: the previous month is built, or reused, before showPrevious.
	 */
	public final void prevFlip(){
		monthChangeFlipper.setInAnimation(monthChangeAnimHelper.inFromLeft);
		monthChangeFlipper.setOutAnimation(monthChangeAnimHelper.outToRight);

		onPreviewFlip();
		monthChangeFlipper.showPrevious();

	}

	/**
	 * 左フリック時（次の月に移動する）
	 */
	public final boolean onNextFlip() {
		System.currentTimeMillis();
		this.resourceContext = this.designManager.getDesignContext();
		this.inflater = this.designManager.getDesignInflater();

		// Each page's tag is read as a Calendar holding the month it shows.
		Calendar cal = (Calendar)monthChangeFlipper.getCurrentView().getTag();
		Calendar newCal = Calendar.getInstance();
		newCal.setTimeZone(UTC_TIMEZONE);
		newCal.setTimeInMillis(cal.getTimeInMillis());
		// Calendar.add keeps the day where possible and clamps it to the end of a shorter month,
		// so 31 January plus one month gives 28 or 29 February.
		newCal.add(Calendar.MONTH, +1);

		// A new page is built only when the current page is the last child; otherwise the existing
		// next page is reused.
		if(monthChangeFlipper.getCurrentView().equals(monthChangeFlipper.getChildAt(monthChangeFlipper.getChildCount() - 1))){
			this.resourceContext = this.designManager.getDesignContext();
			this.inflater = this.designManager.getDesignInflater();
			int frameid = resourceContext.getResources().getIdentifier("monthly_calendar_rootlayout", "layout", resourceContext.getPackageName());
			View frame = inflater.inflate(frameid, null);
			root = new MonthlyCalendarView(context, newCal,this.resourceContext, (AbsoluteLayout)frame, false);
			((AbsoluteLayout)frame).addView(root,0, LayoutParams.F_F_PARAMS);

			// Keeps the flipper at no more than five pages by dropping the oldest page at the
			// front before appending.
			if(monthChangeFlipper.getChildCount() > 4){
				monthChangeFlipper.removeViewAt(0);
			}
			monthChangeFlipper.addView(frame, monthChangeFlipper.getChildCount(), LayoutParams.F_F_PARAMS);
		}
		// root always points at the month grid inside the page shown next, which is where later
		// label updates are sent.
		root = (MonthlyCalendarView)((ViewGroup)monthChangeFlipper.getChildAt(monthChangeFlipper.getDisplayedChild() + 1)).getChildAt(0);
		designManager.setNowCal(newCal);
		LogWriter.d("Calendar", "nextFlip time="+newCal.getTime().toLocaleString()+" root="+root);
		return true;
	}

	/**
	 * 右フリック時（前の月に移動する）
	 */
	public final boolean onPreviewFlip() {
		this.resourceContext = this.designManager.getDesignContext();
		LogWriter.d("DesignManager", "onPreviewFlip resource="+this.resourceContext.getPackageName());
		this.inflater = this.designManager.getDesignInflater();

		Calendar cal = (Calendar)monthChangeFlipper.getCurrentView().getTag();
		Calendar newCal = Calendar.getInstance();
		newCal.setTimeZone(UTC_TIMEZONE);
		newCal.setTimeInMillis(cal.getTimeInMillis());
		// Same date stepping as onNextFlip, one month back.
		newCal.add(Calendar.MONTH, -1);
		// A new previous page is inserted only when the current page is the first child.
		if(monthChangeFlipper.getCurrentView().equals(monthChangeFlipper.getChildAt(0))){
			this.resourceContext = this.designManager.getDesignContext();
			this.inflater = this.designManager.getDesignInflater();
			int frameid = resourceContext.getResources().getIdentifier("monthly_calendar_rootlayout", "layout", resourceContext.getPackageName());
			View frame = inflater.inflate(frameid, null);
			root = new MonthlyCalendarView(context, newCal,this.resourceContext, (AbsoluteLayout)frame, false);
			((AbsoluteLayout)frame).addView(root,0, LayoutParams.F_F_PARAMS);

			// With more than four pages, the page at the far end is dropped before the new one
			// goes in at the front.
			if(monthChangeFlipper.getChildCount() > 4){
				monthChangeFlipper.removeViewAt(monthChangeFlipper.getChildCount()-1);
			}
			monthChangeFlipper.addView(frame, 0, LayoutParams.F_F_PARAMS);
		}
		root = (MonthlyCalendarView)((ViewGroup)monthChangeFlipper.getChildAt(monthChangeFlipper.getDisplayedChild() - 1)).getChildAt(0);

		designManager.setNowCal(newCal);
		LogWriter.d("Calendar", "prev time="+newCal.getTime().toLocaleString()+" root="+root);
		return true;
	}

	/**
	 * 現在の月にジャンプします。
	 */
	public final void moveToCurrentMonth(){
		// Today's date is moved to midnight in the UTC zone before the jump.
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(now.getTimeInMillis()+now.getTimeZone().getRawOffset()+now.get(Calendar.DST_OFFSET));
		now.setTimeZone(TimeZone.getTimeZone("UTC"));
		now.set(Calendar.HOUR_OF_DAY,0);
		now.set(Calendar.MINUTE,0);
		now.set(Calendar.SECOND,0);
		now.set(Calendar.MILLISECOND,0);
		moveMonth(now);
	}

	/**
	 * パラメータの月に遷移します。
	 * @param to
	 */
	public final void moveMonth(Calendar to){
		Calendar toCal = null;
		// The displayed month is read from root's tag; with no root yet, toCal stays null and a
		// rebuild is forced.
		if(root != null){
			toCal = (Calendar)root.getTag();
		}
		// Example: showing March 2024 and asked for 15 March 2024 means nothing is rebuilt; asked
		// for April 2024, a new page is built.
		if(toCal==null || toCal.get(Calendar.YEAR) != to.get(Calendar.YEAR) || toCal.get(Calendar.MONTH) != to.get(Calendar.MONTH) ){
			this.resourceContext = this.designManager.getDesignContext();
			this.inflater = this.designManager.getDesignInflater();
			int frameid = resourceContext.getResources().getIdentifier("monthly_calendar_rootlayout", "layout", resourceContext.getPackageName());
			View frame = inflater.inflate(frameid, null);
			root = new MonthlyCalendarView(context, to, this.resourceContext, (AbsoluteLayout)frame, true);
			((AbsoluteLayout)frame).addView(root,0, LayoutParams.F_F_PARAMS);
			// Animations are cleared so the jump appears at once rather than as a swipe.
			monthChangeFlipper.setInAnimation(null);
			monthChangeFlipper.setOutAnimation(null);
			// The flipper is reduced to a single page, dropping all pages built by earlier swipes.
			monthChangeFlipper.removeAllViews();
			monthChangeFlipper.addView(frame,0, LayoutParams.F_F_PARAMS);
			designManager.setNowCal(to);
			monthChangeFlipper.setDisplayedChild(0);
			monthChangeFlipper.invalidate();
			LogWriter.d(MonthlyCalendarActivity.class.getSimpleName(), "moveMonth to=" + to.getTime().toGMTString()+" this="+Integer.toHexString(hashCode()));
		}
		// In both cases root is pointed at the grid in the last page.
		this.root = (MonthlyCalendarView)((ViewGroup)monthChangeFlipper.getChildAt(monthChangeFlipper.getChildCount() - 1)).getChildAt(0);
	}

	/**
	 * Vertical flips are never handled on this screen.
	 */
	public final boolean onDownFlip() {
		return false;
	}

	/**
	 * アニメーション後に呼び出される
	 */
	public void onAnimationEnd() {
		// Forwarded to the current month grid once a month-change animation finishes.
		root.onAnimationEnd();
	}

	public final boolean onUpFlip() {
		return false;
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		LogWriter.d(MonthlyCalendarActivity.class.getSimpleName(), "onCreateOptionsMenu current=" + getLocalActivityManager().getCurrentActivity());
		// A registered child calendar view builds the menu itself; otherwise the menu is filled
		// later in onPrepareOptionsMenu.
		if(viewChangeFlipper != null && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != this && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != null){
			return getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()).onCreateOptionsMenu(menu);
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		// Touches go to a registered child activity when there is one, otherwise the default
		// Activity handling applies.
		if(viewChangeFlipper != null && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != this && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != null){
			int[] locs = new int[2];
			viewChangeFlipper.getLocationInWindow(locs);
			// The event's y value is shifted by the flipper's top position in the window before
			// the child activity gets it.
			event.setLocation(event.getX(), event.getY() + locs[1]);
			ret = getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()).onTouchEvent(event);
		} else {
			ret = super.onTouchEvent(event);
		}
		return ret;
	}



	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		boolean ret = true;
		if(viewChangeFlipper != null && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != this && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != null){
			ret = getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()).onPrepareOptionsMenu(menu);
		}else{
			// The menu is rebuilt from scratch each time it opens; the numeric ids are the ones
			// switched on in onOptionsItemSelected.
			menu.clear();
			menu.add(0, 7, 0, R.string.menu_app_list).setIcon(R.drawable.menu_button_application);
			menu.add(0, 1, 1, R.string.menu_settings).setIcon(R.drawable.menu_button_setting);
			menu.add(0, 8, 2, R.string.menu_viewapp_settings).setIcon(R.drawable.menu_button_refilset);
			menu.add(0, 4, 3, R.string.menu_version).setIcon(R.drawable.menu_button_version);
			menu.add(0, 9, 4, R.string.search).setIcon(R.drawable.menu_button_search);
			//カレンダー連携用のメニュー符追加
			SharedPreferences pref = EleNotePackageUtil.getEleNotePreference(context);
			// The reload item (id 6) appears only while "save_location" is "google", which is also
			// the default; "local" removes it.
			if( (pref.getString("save_location", "google").equals("google")) && menu.findItem(6) == null ){
				menu.add(0, 6, 2, R.string.menu_reload).setIcon(R.drawable.menu_button_calendar);
			} else if( (pref.getString("save_location", "google").equals("local")) && menu.findItem(6) != null ) {
				menu.removeItem(6);
			}
		}
		return ret;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// As with the other menu callbacks, a registered child calendar view handles the selection
		// itself.
		boolean return_val = true;
		if(viewChangeFlipper != null && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != this && getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()) != null){
			return getLocalActivityManager().getActivity(viewChangeFlipper.hashCode()+":"+designManager.getCurrentData().getId()).onOptionsItemSelected(item);
		}else{
			Intent intent = new Intent();
			//メニュー項目の横に出されたアイコンをタップしたときに起動する。
			switch(item.getItemId()){
			// Settings uses request code 3, so onActivityResult refreshes the view when it returns
			// with RESULT_OK.
			case 1:
				intent = new Intent(this, PreferenceActivity.class);
				startActivityForResult(intent, 3);
				return_val = true;
				break;
			case 4:
				intent = new Intent(this, VersionInfoActivity.class);
				startActivity(intent);
				return_val = true;
				break;

			case 6:
				return_val = true;
				// The calendar provider authority depends on the SDK level: "calendar" below level
				// 8, "com.android.calendar" from 8 on.
				String urString = Integer.parseInt(Build.VERSION.SDK)<8?"content://calendar/":"content://com.android.calendar/";
				Uri calUri = Uri.parse(urString);
				Bundle extras = new Bundle();
				extras.putBoolean("force", true);
				extras.putBoolean("upload", false);
				//カレンダー同期のレシーバーを登録
				CalendarReceiver receiver = new CalendarReceiver(context);
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.intent.action.SYNC_STATE_CHANGED");
				// A CalendarReceiver is registered for sync state changes before the forced sync
				// is requested, so it can react to that sync.
				context.registerReceiver(receiver, filter);
				//同期を要求
				context.getContentResolver().startSync(calUri, extras);
				break;
			case 7:
				//アプリ一覧を表示する
				final PackageManager manage = context.getPackageManager();
				intent.setAction(EleNotePackageUtil.getMainIntentAction(getApplicationContext()));
				//メインアクションを持つアプリを取得する
				final List<ResolveInfo> list = manage.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
				new AlertDialog.Builder(context).setTitle(R.string.app_list_title).setAdapter(new AppListAdapter(context, 0, list), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The tapped row index picks the package and class of the activity to
						// start, under request code 10.
						String packageName = list.get(which).activityInfo.packageName;
						String appPath = list.get(which).activityInfo.name;
						Intent intent = new Intent();
						intent.setClassName(packageName, appPath);
						((Activity)context).startActivityForResult(intent,APPINTENT);
					}
				}).show();
				return_val = true;
				break;

			case 8:
				//ビューごとの設定
				intent = new Intent(this, ViewAppPreferenceActivity.class);
				// Opens the settings of the current view, passing its package, settings URI and
				// id; request code 3 leads to a refresh on RESULT_OK.
				intent.putExtra("view_type", 0);
				intent.putExtra("view_package",designManager.getCurrentData().getPackageName());
				intent.putExtra("uri",designManager.getCurrentData().getSettingData().getUri());
				intent.putExtra("view_id",designManager.getCurrentData().getId());
				startActivityForResult(intent,3);
				return_val = true;
				break;

			case 9:
				intent = new Intent(this, SearchInputActivity.class);
				intent.putExtra("select_calendar",designManager.getCurrentData().getId());
				startActivityForResult(intent, 3);
				break;

			default:
				// Unknown ids fall through to the default Activity handling.
				return return_val = super.onOptionsItemSelected(item);
			}
		}
		return return_val;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		//タッチ状態のリセット
		AnimationHelper.TouchStatus.status = 0;
		// Other screens may have replaced these application-wide objects, so they are set back to
		// this activity's before the result is handled.
		this.app.setDesignManager(this.designManager);
		this.app.setRootAnimHelper(this.viewChangeAnimHelper);
		this.app.setRootViewFlipper(this.viewChangeFlipper);
		SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(this);
		settings.edit().putString("last_calendar", "Monthly").commit();
		
		LogWriter.d("MonthlyCalendarActivity","onActivityResult EleNote requestCode->"+requestCode+" resultCode="+resultCode+" data="+data);
		// Three paths: tutorial return (5); results from other screens while the same calendar
		// view is still current; and everything else, which refreshes on RESULT_OK.
		if(requestCode == 5){   //チュートリアルからの帰り
			boolean isDialogShowed = false;
			// Repeats the refill check that onCreate skipped because the tutorial was showing.
			if(settings.getBoolean("refillall",true) && settings.getBoolean("refillflg", false)){
				int refillnum = settings.getInt("refillnum", 0);
				int refillchecknum = 0;
				PackageManager pm = getPackageManager();
				String refilldata;
				for(int i=0;i<refillnum;i++){
					refilldata = "refilldata"+String.valueOf(i);
					try{
						pm.getApplicationInfo(settings.getString(refilldata, "nodata"), 0);
						if(settings.getInt(refilldata + "ADDED", 0) == settings.getInt(refilldata + "REPLACED",0)){
							//今回の消費カウントとしてカウント
							refillchecknum ++;
							//					リフィルから消去（こちらの処理を消費回数のカウントするように
							settings.edit();
							SharedPreferences.Editor edit = settings.edit();
							edit.putInt(refilldata + "ADDED",0);
							edit.putInt(refilldata + "REPLACED",0);
							edit.commit();
						}
					}catch(PackageManager.NameNotFoundException e){
						//消費カウントの足しこみと、アップデート
						refillchecknum ++;
					}
				}
				// All entries settled clears the refill record; otherwise the check screen is
				// shown and the refresh below is skipped.
				if(refillchecknum == refillnum){
					//このフラグをFALSEに
					SharedPreferences.Editor edit = settings.edit();
					edit.putBoolean("refillflg", false);
					edit.putInt("refillnum", 0);
					edit.commit();
				}else{
					//ダイアログの表示クラス
					Intent check_intent = new Intent(this, CreateCalendarViewActivity.class);
					startActivityForResult(check_intent, 3);
					//表示中する
					isDialogShowed = true;
				}
			}

			// The view is refreshed only when no check screen was opened.
			if(!isDialogShowed){
				//カレンダービューの更新
				designManager.refreshView();
			}
			//その他のアプリ系からの終了の場合には、カレンダービューが同じかどうかの判断が必要
		}else if(requestCode != 3 && (data==null || !data.getBooleanExtra("drawView", false)) && designManager.getCurrentData().getId() == settings.getInt("current_calendar_view", -1)){
			//ToDoデータの再取得もしなければいけない（データを削除し、再度取得し直す）
			if(data != null && data.getBooleanExtra("todo", false)){
				if(data != null && data.getBooleanExtra("isSync", false)){
					LogWriter.d(TAG, "isSync -> true -> allReset");
					//ToDo同期時の再描画
					deleteTodoDataExecute();
					designManager.init();
					designManager.getCurrentDesign();
					this.resourceContext = this.designManager.getDesignContext();

					if(designManager.getCurrentData().isVisibleTodo()){
						showTodoDataExecute();
					}
				} else {
					preference = PreferenceManager.getDefaultSharedPreferences(context);
					// Compares the current display settings with those cached in onCreate or in
					// the last result.
					if(preference.getBoolean("show_execute",true) == this.executeFlg && preference.getBoolean("show_term",true) == this.termFlg){
						//表示設定に変更がない場合
						if(!preference.getBoolean("show_execute",true) && !preference.getBoolean("show_term",true)){
							LogWriter.d(TAG, "todoPreference-- noTouch");
						}else{
							LogWriter.d(TAG, "todoPreference-- oneView");
							if(data != null){
								if(requestCode != 1 && data.getStringArrayExtra("eventID") != null){
									LogWriter.d(TAG, "onActivityResult--readTodoDataExecute!!!");
									readTodoDataExecute(data);
								}else{
									LogWriter.d(TAG, "onActivityResult---not--readTodoDataExecute..");
								}
							}
						}
					} else if(!preference.getBoolean("show_execute",true) && !preference.getBoolean("show_term",true)){
						LogWriter.d(TAG, "todoPreference-- allDelete");
						//ToDoデータをすべて消去
						deleteTodoDataExecute();
					} else {
						LogWriter.d(TAG, "todoPreference-- allView");
						deleteTodoDataExecute();
						showTodoDataExecute();
					}

					//表示設定フラグを更新する
					this.executeFlg = preference.getBoolean("show_execute",true);
					this.termFlg = preference.getBoolean("show_term",true);
				}
			}
			//リクエストコード1で戻った場合は変更されたイベントを反映する
			if(resultCode == RESULT_OK && requestCode == 1 && data != null && !data.getBooleanExtra("drawView", false)){
				// An editor returning with "isFinish" closes this screen instead of applying
				// changes.
				if(data.getBooleanExtra("isFinish", false)){
					finish();
				}else{
					LogWriter.d("Calendar", "onActivityResult root="+root);
					String[] ids = data.getStringArrayExtra("eventID");
					String[] methods = data.getStringArrayExtra("method");
					boolean[] retIsTodo = data.getBooleanArrayExtra("isTodo");

					// Missing extras become empty lists, so no changes are applied; ids, methods
					// and isTodo are matched by position.
					List<String> idArray = new ArrayList<String>();
					if(ids != null){
						idArray = new ArrayList<String>(Arrays.asList(ids));
					}
					List<String> methodArray = new ArrayList<String>();
					if(methods != null){
						methodArray = new ArrayList<String>(Arrays.asList(methods));
					}
					List<Boolean> isTodoArray = new ArrayList<Boolean>();
					if(retIsTodo != null){
						LogWriter.d(TAG, "retIsTodo.length---->"+retIsTodo.length);
						for(int i = 0; i < retIsTodo.length; i ++){
							isTodoArray.add(retIsTodo[i]);
						}
					}



					//アップデートの処理をするときには、配列を作らなければいけない
					for(int i = 0; i < idArray.size(); i ++){
						// Each "update" becomes a "delete" plus an "insert" appended at the end,
						// and i-- rechecks the slot that shifted in. Example: [update 5, insert 7]
						// becomes [insert 7, delete 5, insert 5].
						if(methodArray.get(i).equals("update")){
							String id = idArray.get(i);
							idArray.remove(i);
							methodArray.remove(i);
							boolean isDummy = isTodoArray.remove(i);
							idArray.add(id);
							methodArray.add("delete");
							isTodoArray.add(isDummy);
							idArray.add(id);
							methodArray.add("insert");
							isTodoArray.add(isDummy);
							i--;
						}
					}

					// The lists go back to arrays so the sort below can swap the three arrays in
					// step.
					ids = idArray.toArray(new String[0]);
					methods = methodArray.toArray(new String[0]);
					retIsTodo = new boolean[isTodoArray.size()];
					for(int i = 0; i < isTodoArray.size(); i ++){
						retIsTodo[i] = isTodoArray.get(i).booleanValue();
					}

					//delete, update, insert の順にmethodを並べ替える

					//O(n^2)
					int strong = 0;
					// Selection sort by rank, delete 0, update 1, insert 2: each pass finds the
					// lowest rank from i on and swaps it into i, so all deletes run before
					// inserts. Example: [insert 7, delete 5, insert 5] becomes [delete 5, insert
					// 7, insert 5].
					for(int i = 0; i < ids.length-1; i++){
						//現在の処理は配列の最小部分になる（ソートのイメージ）
						if(methods[i].equals("delete")){
							strong = 0;
						}else if(methods[i].equals("update")){
							strong = 1;
						}else if(methods[i].equals("insert")){
							strong = 2;
						}
						// min starts at the rank of slot i, so k changes only when a strictly
						// lower rank appears later.
						int min = strong;
						int k = i;
						int substrong = 0;
						for(int j = i+1; j < ids.length; j++){
							if(methods[j].equals("delete")){
								substrong = 0;
							}else if(methods[j].equals("update")){
								substrong = 1;
							}else if(methods[j].equals("insert")){
								substrong = 2;
							}
							if(substrong < min){
								min = substrong;
								k = j;
							}
						}
						//ｉとｋの入れ替え
						String dummyid = ids[i];
						ids[i] = ids[k];
						ids[k] = dummyid;
						String dummymethod = methods[i];
						methods[i] = methods[k];
						methods[k] = dummymethod;
						boolean dummyIsTodo = retIsTodo[i];
						retIsTodo[i] = retIsTodo[k];
						retIsTodo[k] = dummyIsTodo;
					}

					// The "frame" id is resolved in the design's package so label lookups search
					// the current page's own frame.
					int frameId = resourceContext.getResources().getIdentifier("frame","id", resourceContext.getPackageName());
					AbsoluteLayout frame = (AbsoluteLayout)monthChangeFlipper.getCurrentView().findViewById(frameId);
					// Ids must parse as integers; they identify both the records and the label
					// views on the grid.
					for(int i = 0; i < ids.length; i++){
						int id = Integer.parseInt(ids[i]);
						if(methods[i].equals("update")){
							// An id already drawn in the frame is removed before being redrawn, so
							// the label is not shown twice.
							if(frame.findViewById(id) != null){
								//既に表示されている場合は削除してから更新する
								if(retIsTodo[i]){
									root.deleteTodoLabel(id);
									root.updateTodoData(id);
								}else{
									root.deleteLabel(id);
									root.updateData(id);
								}
							}else{
								if(retIsTodo[i]){
									root.updateTodoData(id);
								}else{
									root.updateData(id);
								}
							}
						}else if(methods[i].equals("insert")){
							if(retIsTodo[i]){
								root.updateTodoData(id);
							}else{
								root.updateData(id);
							}
						}else if(methods[i].equals("delete")){
							if(retIsTodo[i]){
								root.deleteTodoLabel(id);
							}else{
								root.deleteLabel(id);
							}
						}
					}

					//ViewFlipperのアニメーションをなくし、表示中以外のビューを削除する
					if(viewChangeFlipper != null){
						// Both flippers drop their animations and keep only the page on screen, so
						// neighbouring pages built before the change are thrown away and rebuilt
						// later.
						viewChangeFlipper.setInAnimation(null);
						viewChangeFlipper.setOutAnimation(null);
						View nowView = viewChangeFlipper.getCurrentView();
						for(int i = 0; i < viewChangeFlipper.getChildCount(); i++){
							if(viewChangeFlipper.getChildAt(i) != nowView) {
								// i-- after removeViewAt keeps the index on the child that moved
								// into the removed slot.
								viewChangeFlipper.removeViewAt(i);
								i--;
							}
						}
					}
					// After this trim monthChangeFlipper holds one page, so the next swipe builds
					// fresh neighbours.
					monthChangeFlipper.setInAnimation(null);
					monthChangeFlipper.setOutAnimation(null);
					View nowView = monthChangeFlipper.getCurrentView();
					for(int i = 0; i < monthChangeFlipper.getChildCount(); i++){
						if(monthChangeFlipper.getChildAt(i) != nowView) {
							monthChangeFlipper.removeViewAt(i);
							i--;
						}
					}
				}
			}
		} else {
			//		設定のアプリから戻ってきたのでviewを更新
			if(resultCode == RESULT_OK){
				// Settings and other screens returning with RESULT_OK trigger a full refresh
				// through designManager.
				LogWriter.d(TAG, "onActivityResult designManager.refreshView()");
				designManager.refreshView();
			}
		}

	}
	
	/**
	 * ToDo同期時に受信を開始するレシーバー
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(EleNotePackageUtil.getTodoSyncIntentAction(context))) {
				deleteTodoDataExecute();
				showTodoDataExecute();
			}
		}
	};
	
	/**
	 * ToDoのラベルをすべて削除します
	 */
	public void deleteTodoDataExecute(){
		ContentDBHelper helper = new ContentDBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		TodoDAO todoDAO = new TodoDAO(db,context);
		List<Integer> retIdList = new ArrayList<Integer>();
		retIdList = todoDAO.findAllNo();	//すべてのToDoのIDを取得
		for(int i = 0; i < retIdList.size(); i ++){
			root.deleteTodoLabel(retIdList.get(i));
		}
		// The database is closed after the loop, so it stays open while labels are removed.
		db.close();
	}

	/**
	 * ToDoデータを読み込みします
	 */
	public void showTodoDataExecute(){
		ContentDBHelper helper = new ContentDBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		TodoDAO todoDAO = new TodoDAO(db,context);
		List<Integer> retIdList = new ArrayList<Integer>();
		retIdList = todoDAO.findAllActivNo();		//完了していないToDoのIDを取得
		for(int i = 0; i < retIdList.size(); i ++){
			root.updateTodoData(retIdList.get(i));
		}
		db.close();
	}

	/**
	 * ToDoデータを読み込みします
	 */
	public void readTodoDataExecute(Intent data){
		// Same change-applying steps as the request-code-1 path in onActivityResult, for results
		// passed in directly.
		if(data != null){
			if(data.getBooleanExtra("isFinish", false)){
				finish();
			}else{
				LogWriter.d("Calendar", "onActivityResult root="+root);
				String[] ids = data.getStringArrayExtra("eventID");
				String[] methods = data.getStringArrayExtra("method");
				boolean[] retIsTodo = data.getBooleanArrayExtra("isTodo");
				// Unlike onActivityResult, the three arrays are used without null checks, so all
				// three extras must be present.
				LogWriter.d(TAG, "retIsTodo.length1---->"+retIsTodo.length);

				// The arrays are copied into ArrayLists because the expansion below removes and
				// appends entries.
				List<String> idArray = new ArrayList<String>(Arrays.asList(ids));
				List<String> methodArray = new ArrayList<String>(Arrays.asList(methods));
				List<Boolean> isTodoArray = new ArrayList<Boolean>();
				for(int i = 0; i < retIsTodo.length; i ++){
					isTodoArray.add(retIsTodo[i]);
				}

				//アップデートの処理をするときには、配列を作らなければいけない
				for(int i = 0; i < idArray.size(); i ++){
					// Same update expansion as in onActivityResult: [update 5] becomes [delete 5,
					// insert 5].
					if(methodArray.get(i).equals("update")){
						String id = idArray.get(i);
						idArray.remove(i);
						methodArray.remove(i);
						boolean isDummy = isTodoArray.remove(i);
						idArray.add(id);
						methodArray.add("delete");
						isTodoArray.add(isDummy);
						idArray.add(id);
						methodArray.add("insert");
						isTodoArray.add(isDummy);
						i--;
					}
				}

				// The expanded lists are turned back into parallel arrays of equal length.
				ids = idArray.toArray(new String[0]);
				methods = methodArray.toArray(new String[0]);
				retIsTodo = new boolean[isTodoArray.size()];
				for(int i = 0; i < isTodoArray.size(); i ++){
					retIsTodo[i] = isTodoArray.get(i).booleanValue();
				}

				//delete, update, insert の順にmethodを並べ替える

				//O(n^2)
				int strong = 0;
				// Same selection sort by rank, so deletes run before inserts.
				for(int i = 0; i < ids.length-1; i++){
					//現在の処理は配列の最小部分になる（ソートのイメージ）
					if(methods[i].equals("delete")){
						strong = 0;
					}else if(methods[i].equals("update")){
						strong = 1;
					}else if(methods[i].equals("insert")){
						strong = 2;
					}
					int min = strong;
					int k = i;
					int substrong = 0;
					for(int j = i+1; j < ids.length; j++){
						if(methods[j].equals("delete")){
							substrong = 0;
						}else if(methods[j].equals("update")){
							substrong = 1;
						}else if(methods[j].equals("insert")){
							substrong = 2;
						}
						if(substrong < min){
							min = substrong;
							k = j;
						}
					}
					//ｉとｋの入れ替え
					String dummyid = ids[i];
					ids[i] = ids[k];
					ids[k] = dummyid;
					String dummymethod = methods[i];
					methods[i] = methods[k];
					methods[k] = dummymethod;
					boolean dummyIsTodo = retIsTodo[i];
					retIsTodo[i] = retIsTodo[k];
					retIsTodo[k] = dummyIsTodo;
				}

				// Resolves the design's "frame" id to find labels already drawn on the current
				// page.
				int frameId = resourceContext.getResources().getIdentifier("frame","id", resourceContext.getPackageName());
				AbsoluteLayout frame = (AbsoluteLayout)monthChangeFlipper.getCurrentView().findViewById(frameId);
				// Deletes and inserts go to root, the month grid chosen by the last flip or
				// moveMonth.
				for(int i = 0; i < ids.length; i++){
					int id = Integer.parseInt(ids[i]);
					if(methods[i].equals("update")){
						if(frame.findViewById(id) != null){
							//既に表示されている場合は削除してから更新する
							if(retIsTodo[i]){
								root.deleteTodoLabel(id);
								root.updateTodoData(id);
							}else{
								root.deleteLabel(id);
								root.updateData(id);
							}
						}else{
							if(retIsTodo[i]){
								root.updateTodoData(id);
							}else{
								root.updateData(id);
							}
						}
					}else if(methods[i].equals("insert")){
						if(retIsTodo[i]){
							root.updateTodoData(id);
						}else{
							root.updateData(id);
						}
					}else if(methods[i].equals("delete")){
						if(retIsTodo[i]){
							root.deleteTodoLabel(id);
						}else{
							root.deleteLabel(id);
						}
					}
				}

				//ViewFlipperのアニメーションをなくし、表示中以外のビューを削除する
				if(viewChangeFlipper != null){
					// Clears animations and keeps only the visible page in each flipper, as
					// onActivityResult does.
					viewChangeFlipper.setInAnimation(null);
					viewChangeFlipper.setOutAnimation(null);
					View nowView = viewChangeFlipper.getCurrentView();
					for(int i = 0; i < viewChangeFlipper.getChildCount(); i++){
						if(viewChangeFlipper.getChildAt(i) != nowView) {
							viewChangeFlipper.removeViewAt(i);
							i--;
						}
					}
				}
				// The month flipper is reduced to its visible page, so neighbours are rebuilt on
				// the next swipe.
				monthChangeFlipper.setInAnimation(null);
				monthChangeFlipper.setOutAnimation(null);
				View nowView = monthChangeFlipper.getCurrentView();
				for(int i = 0; i < monthChangeFlipper.getChildCount(); i++){
					if(monthChangeFlipper.getChildAt(i) != nowView) {
						monthChangeFlipper.removeViewAt(i);
						i--;
					}
				}
			}
		}
	}
	

	@Override
	public void onBackPressed() {
		// Back first offers the review dialog, then the news dialog, and leaves the screen only
		// when neither is shown.
		boolean isReviewDialogShowed = ReviewDialog.showReviewDialog(this);
		if(isReviewDialogShowed){
			// 本日（時刻を0にした日時）をニュースの最終表示時刻として保存する
			SharedPreferences settings = EleNotePackageUtil.getEleNotePreference(context);
			// When the review dialog is shown, today at midnight in the default time zone is saved
			// as the news display time.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			settings.edit().putLong("news_last_show_time", cal.getTimeInMillis()).commit();	
		} else {
			// The default back action runs only when the news dialog was not shown either.
			boolean isNewsDialogShowed = NewsDialog.showNewsDialog(this);
			if(!isNewsDialogShowed){
				super.onBackPressed();
			}
		}
	}
}
