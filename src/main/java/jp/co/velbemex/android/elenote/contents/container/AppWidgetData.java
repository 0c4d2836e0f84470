/*
 * Backs one row of a widget setup list whose check mark mirrors whether a component of this app is
 * enabled in the PackageManager. setPackageName names the component and reads its state into the
 * inherited check flag. setView binds the row's check box, title and details button, with this
 * object as their click listener. Tapping the check box flips both the mark and the component's
 * enabled state. Tapping details collects the check state of each item in the shared list and
 * starts InitAppWidgetDetail with those states, the widget name and code, and a layout flag.
 */
package jp.co.velbemex.android.elenote.contents.container;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.appwidget.InitAppWidgetActivity;
import jp.co.velbemex.android.elenote.appwidget.InitAppWidgetDetail;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LayoutParams;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * データ型
 * リスト型クラス
 */
public class AppWidgetData extends AppWidgetListData implements View.OnClickListener {
	private static final String TAG = AppWidgetData.class.getSimpleName();
	/**
	 * Taken from the constructor's context and kept even if setContextName later replaces
	 * mContext; every read and write of component state goes through it.
	 */
	private final PackageManager pm;
	/**
	 * Used to build the component name and to start the details activity; it is also cast to
	 * InitAppWidgetActivity to report changes, so it must be one when the check box is tapped.
	 */
	private Context mContext;
	private String packageName;
	private String mWidgetName;
	private int mWidgetCode;
	/**
	 * Filled by nowCheckBoxStatusList with 1 or 0 per item, in list order, then sent with the
	 * details intent.
	 */
	private ArrayList<Integer> mSelectedItems;
	private List<AppWidgetListData> mListData;
	/**
	 * Component whose enabled state the check box controls; it stays null until setPackageName
	 * runs, so that call must come before the check box is tapped.
	 */
	private ComponentName cm;
	private final boolean mCheckBoxTouched = true;
	/**
	 * These string constants are Intent extra keys for the details screen; the calendar key
	 * carries a boolean layout choice.
	 */
	private final String mCalendarLayout = "APP_WIDGET_CALENDAR";
	private final String mToDoLayout = "APP_WIDGET_TODO";
	private final String mAppWidgetTitle = "APP_WIDGET_TITLE";
	private final String mAppWidgetCodeItem = "APP_WIDGET_CODE_ITEM";
	private final String mAppWidgetCheckBoxStatusItem = "APP_WIDGET_CHECKBOX_STATUS_ITEM";
	private final boolean mCalendarLayoutFlg = true;
	private final boolean mToDoLayoutFlg = true;
	private String mAppWidgetName = null;
	private int mAppWidgetCode = 0;

	public AppWidgetData(Context context){
		this.pm = context.getPackageManager();
		this.mContext = context;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
		// The argument is used as the class part of the component, paired with the package name
		// that EleNotePackageUtil returns for this app.
		this.cm = new ComponentName(EleNotePackageUtil.getPackageName(mContext), packageName);
		LogWriter.d("AppWidgetData","setPackage="+packageName+" setting="+pm.getComponentEnabledSetting(cm));
		// Checked when the component is in its default state or explicitly enabled; any disabled
		// state leaves it unchecked.
		this.setCheck(pm.getComponentEnabledSetting(cm) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
						|| pm.getComponentEnabledSetting(cm) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public void setWidgetName(final String widgetName) {
		this.mWidgetName = widgetName;
	}
	public void setWidgetCode(final int widgetCode) {
		this.mWidgetCode = widgetCode;
	}
	public void setContextName(final Context context) {
		this.mContext = context;
	}
	public String getWidgetName() {
		return this.mWidgetName;
	}
	public int getWidgetCode() {
		return this.mWidgetCode;
	}
	public Context getContext() {
		return this.mContext;
	}
	public void setView(LayoutInflater inflater, ViewGroup view) {
		// Reuses a child with id restoreItemLayout if the row already has one, so binding again
		// adds no second copy; otherwise inflates init_widget_item and appends it at fill-width.
		LinearLayout subView = (LinearLayout) view.findViewById(R.id.restoreItemLayout);
		if (subView == null) {
			subView = (LinearLayout) inflater.inflate(R.layout.init_widget_item, null);
			// レイアウトを設定
			view.addView(subView, LayoutParams.F_W_PARAMS);
		}
		ImageButton imageCheckBox = (ImageButton) subView.findViewById(R.id.init_check);
		imageCheckBox.setBackgroundResource(this.getCheck() ? R.drawable.btn_check_on : R.drawable.btn_check_off_disable_focused);
		// The check box and the details button both send clicks here, and onClick tells them apart
		// by view id.
		imageCheckBox.setOnClickListener(this);
		TextView titleText = (TextView) subView.findViewById(R.id.init_widget_name);
		titleText.setText(this.getWidgetName());
		ImageButton detailButton = (ImageButton) subView.findViewById(R.id.init_widget_details);
		detailButton.setOnClickListener(this);
	}
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.init_check:
			// findViewById on a view whose own id matches returns that view, so this is the tapped
			// button itself.
			ImageButton imageCheckBox = (ImageButton) view.findViewById(R.id.init_check);
			if ( this.getCheck()) {
				imageCheckBox.setBackgroundResource(R.drawable.btn_check_off_disable_focused);
				this.setCheck(false);
				toggleEnabledSetting(this.cm, false);
			} else {
				imageCheckBox.setBackgroundResource(R.drawable.btn_check_on);
				toggleEnabledSetting(this.cm, true);
				this.setCheck(true);
			}
			LogWriter.d(TAG, "Tono3 CheckBoxStatus:"+this.getCheck());
			break;
		case R.id.init_widget_details:
			// Opens details only when the check states of all items could be collected; otherwise
			// the tap does nothing.
			if (nowCheckBoxStatusList()) {
				this.mAppWidgetName = this.getWidgetName();
				this.mAppWidgetCode = this.getWidgetCode();
				this.mContext = this.getContext();
				LogWriter.d(TAG,"DebugLog mAppWidgetName:"+this.mAppWidgetName);
				LogWriter.d(TAG,"DebugLog mAppWidgetCode:"+this.mAppWidgetCode);
				LogWriter.d(TAG,"DebugLog mContext:"+this.mContext);
				Intent intent = new Intent(this.mContext,InitAppWidgetDetail.class);
				intent.putExtra(this.mAppWidgetTitle,this.mAppWidgetName);
				intent.putExtra(this.mAppWidgetCodeItem,this.mAppWidgetCode);
				if(this.mAppWidgetName.contains("TODO")) {
					intent.putExtra(this.mCalendarLayout,false);
				} else {
					intent.putExtra(this.mCalendarLayout,true);
				}
				intent.putIntegerArrayListExtra(this.mAppWidgetCheckBoxStatusItem,this.mSelectedItems);
				this.mContext.startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Writes ENABLED or DISABLED with DONT_KILL_APP so the app keeps running, then flags the
	 * owning activity as changed. If mContext is not an InitAppWidgetActivity, the cast throws
	 * ClassCastException after the new state has already been written.
	 */
	private void toggleEnabledSetting(ComponentName cn, boolean enable) {
		int newState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		if (enable) {
			newState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		}
		pm.setComponentEnabledSetting(cn, newState, PackageManager.DONT_KILL_APP);
		InitAppWidgetActivity context = (InitAppWidgetActivity) mContext;
		context.setDataChanged(true);
	}
	/**
	 * Rebuilds mSelectedItems from the list given to setWidgetItems, one entry per item: items
	 * checked, unchecked, checked give [1, 0, 1]. If no list was set, size() throws, the catch
	 * swallows it, and false is returned with mSelectedItems empty.
	 */
	private boolean nowCheckBoxStatusList() {
		boolean lMethodStatus = false;
		int lResult;
		try {
			mSelectedItems = new ArrayList<Integer>();
			mListData = this.getWidgetItems();
			for(int i=0;i<mListData.size();i++) {
				if (mListData.get(i).getCheck()) {
					lResult = 1;
					LogWriter.d(TAG, "Tono4 CheckBoxStatus:"+lResult);
				} else {
					lResult = 0;
					LogWriter.d(TAG, "Tono4 CheckBoxStatus:"+lResult);
				}
				mSelectedItems.add(lResult);
			}
			lMethodStatus = true;
		} catch (Exception e) {

		}
		return lMethodStatus;
	}
}
