/*
 * Builds the bottom toolbar shown on the calendar screens from per-view settings. The constructor
 * works out which screen hosts it (monthly, weekly or other) and loads that screen's
 * ViewSettingData. It then picks a black or white icon set, fills the toolbar slots, and applies
 * the divider colors and the footer background color and image. setupLayout reads the checked
 * toolbar rows for this screen and view setting from SQLite in order, and hands each to
 * setFooterMenu, which uses setIcon to attach an icon and a click action for the item's
 * identifier. One of those actions, syncBroadcast, asks the system to sync the calendar provider.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.LinearLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import jp.co.velbemex.android.elenote.calendar.util.CalendarReceiver;
import jp.co.velbemex.android.elenote.calendarview.custom.AbstCalendarActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.HandWriteDownloadActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.MonthlyCalendarActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.WeeklyCalendarActivity;
import jp.co.velbemex.android.elenote.calendarview.custom.container.ViewSettingData;
import jp.co.velbemex.android.elenote.calendarview.custom.database.CustomDBHelper;
import jp.co.velbemex.android.elenote.calendarview.custom.preference.ViewSettingActivity;
import jp.co.velbemex.android.elenote.util.EleNotePackageUtil;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class FooterView extends LinearLayout
{
    /**
     * Inflated footer_layout; every slot, divider and background view is looked up from it.
     */
    View              mRootLayout;
    /**
     * Screen kind used as activity_type in the toolbar_settings query: 1 monthly, 2 weekly, 3 any
     * other host.
     */
    int               mActivityType;
    /**
     * Settings for the hosting view; they supply the icon color, the footer background values and
     * the database id that filters toolbar rows.
     */
    ViewSettingData   mViewSettingData;
    /**
     * Either "black" or "white"; setIcon appends it to drawable names, so "btn_memo_" becomes
     * "btn_memo_white".
     */
    String            mIconColorPrefix;

    public FooterView(final Context context, final AttributeSet attrs)
    {
        // Inflating with a null parent drops the layout's own root params, so explicit full-width,
        // wrap-height params are given when the view is added.
        super(context, attrs);

        mRootLayout = LayoutInflater.from(context).inflate(R.layout.footer_layout, null);
        addView(mRootLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        // 1=月カレンダー、2=週カレンダー、3=その他
        mActivityType = 1;
        // The earlier default of 1 is always overwritten by one of these three branches.
        if (context instanceof MonthlyCalendarActivity)
        {
            mActivityType = 1;
        }
        else if (context instanceof WeeklyCalendarActivity)
        {
            mActivityType = 2;
        }
        else
        {
            mActivityType = 3;
        }

        // Precondition: the hosting context must be an AbstCalendarActivity, otherwise this cast
        // throws and the view cannot be created.
        final AbstCalendarActivity parentActivity = (AbstCalendarActivity)context;

        mViewSettingData = ViewSettingData.getInstanceFromViewId(context, parentActivity.getViewId(), parentActivity.getViewType());

        // A toolbar icon color of 0 selects the black icon set and gray dividers; any other value
        // selects white icons and the alternate divider colors.
        int iconPrefix = mViewSettingData.getToolbarIconColor();
        if (iconPrefix == 0)
        {
            mIconColorPrefix = "black";
        }
        else
        {
            mIconColorPrefix = "white";
        }

        // Must run after mActivityType, mViewSettingData and mIconColorPrefix are set, because the
        // query and the icon names depend on all three.
        setupLayout();

        final View footerDivider = mRootLayout.findViewById(R.id.footer_divider);
        if (iconPrefix == 0)
        {
            footerDivider.setBackgroundColor(getResources().getColor(R.color.gray2));
        }
        else
        {
            // The constant is added to the resolved color int rather than combined bitwise, so the
            // result depends on the resource's own value.
            footerDivider.setBackgroundColor(0x26000000 + getResources().getColor(R.color.black));
        }

        final View footerDividerItem1 = mRootLayout.findViewById(R.id.footer_divider_item_1);
        final View footerDividerItem2 = mRootLayout.findViewById(R.id.footer_divider_item_2);
        final View footerDividerItem3 = mRootLayout.findViewById(R.id.footer_divider_item_3);
        final View footerDividerItem4 = mRootLayout.findViewById(R.id.footer_divider_item_4);

        if (iconPrefix == 0)
        {
            footerDividerItem1.setBackgroundColor(getResources().getColor(R.color.gray5));
            footerDividerItem2.setBackgroundColor(getResources().getColor(R.color.gray5));
            footerDividerItem3.setBackgroundColor(getResources().getColor(R.color.gray5));
            footerDividerItem4.setBackgroundColor(getResources().getColor(R.color.gray5));
        }
        else
        {
            footerDividerItem1.setBackgroundColor(0x66000000 + getResources().getColor(R.color.white));
            footerDividerItem2.setBackgroundColor(0x66000000 + getResources().getColor(R.color.white));
            footerDividerItem3.setBackgroundColor(0x66000000 + getResources().getColor(R.color.white));
            footerDividerItem4.setBackgroundColor(0x66000000 + getResources().getColor(R.color.white));
        }

        //背景画像、背景色の設定
        final View backgroundColor = mRootLayout.findViewById(R.id.v_footer_background_color);
        final ImageView backgroundIv = (ImageView) mRootLayout.findViewById(R.id.iv_footer_background);
        // The color is set first because setAlpha is then applied to the drawable that
        // setBackgroundColor just created.
        backgroundColor.setBackgroundColor(mViewSettingData.getTemplateData().getBackgroundData().mFooterColor);
        backgroundColor.getBackground().setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mFooterColorAlpha);
        backgroundIv.setAlpha(mViewSettingData.getTemplateData().getBackgroundData().mFooterImageAlpha);

        try
        {
            // With no footer image configured, the image view is left empty and only the
            // background color shows.
            if(mViewSettingData.getTemplateData().getBackgroundData().mFooterImageUri != null)
            {
                InputStream is = getContext().getContentResolver().openInputStream(mViewSettingData.getTemplateData().getBackgroundData().mFooterImageUri);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 with a sample size of 2 decodes at half width and half height with no
                // alpha channel, so a 1080x200 image becomes a 540x100 bitmap. This keeps memory
                // use down.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inSampleSize = 2;
                Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
                backgroundIv.setImageBitmap(bmp);

                is.close();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            //InputStreamクローズ時の例外
            e.printStackTrace();
        }
    }

    /**
     * コンテンツの生成
     */
    private void setupLayout()
    {
        // Opens the app database read-only for the toolbar query, and closes it at the end whether
        // or not any row was found.
        CustomDBHelper dbHelper = new CustomDBHelper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        //Googleへの保存指定の取得
        String save_location = EleNotePackageUtil.getEleNotePreference(getContext()).getString(
                "save_location", "google");

        // Selects only checked rows for this screen kind and this view setting, sorted by
        // order_number, so toolbar slots follow the user's saved order.
        Cursor cursor = db.query("toolbar_settings", null, "activity_type=" + mActivityType + " and checked=1 and " +
                "view_setting_id=" + mViewSettingData.getViewSettingDbId(), null, null, null, "order_number asc");

        if (cursor != null)
        {
            // Counts the slots filled so far, not the rows read. It is both the next slot index
            // and the total shown.
            int cursorIndex = 0;

            while (cursor.moveToNext())
            {
                LogWriter.d("FooterView", "id=" + cursor.getInt(cursor.getColumnIndex("identifier")) + " index=" + cursorIndex);
                // At most five slots are filled; rows after the fifth accepted one are still
                // iterated but ignored.
                if (cursorIndex < 5)
                {
                    final int id = cursor.getInt(cursor.getColumnIndex("identifier"));

                    // Identifier 9 is the sync item. Skipping it does not advance cursorIndex, so
                    // the next item moves into the free slot. For example, ids 0, 9, 3 with a
                    // non-Google location fill slot 1 with 0 and slot 2 with 3.
                    if(!save_location.equals("google") && id == 9)
                    {
                        //Google保存でなければ同期アイコンは表示しない
                        continue;
                    }

                    setFooterMenu(cursorIndex, id);
                    cursorIndex++;
                }
            }
            cursor.close();
            // If no row was usable, for instance because only the sync item was checked and the
            // location is not Google, the whole footer is hidden rather than shown empty.
            if (cursorIndex == 0)
            {// 許可されたアイコンが1つもなかった場合、ツールバーを非表示にする

                mRootLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            mRootLayout.setVisibility(View.GONE);
        }

        db.close();
    }

    /**
     * Maps the zero-based slot to the one-based view ids, so posi 0 resolves "ll_footer_1" and
     * "iv_footer_1", and makes that slot visible. Slots that are never passed here keep their
     * layout-defined visibility.
     */
    private void setFooterMenu(int posi, final int id)
    {
        final View toolBarLayout = mRootLayout.findViewById(getContext().getResources().getIdentifier("ll_footer_" + (posi + 1), "id", getContext().getPackageName()));

        final ImageButton iv = (ImageButton)mRootLayout.findViewById(getContext().getResources().getIdentifier("iv_footer_" + (posi + 1), "id", getContext().getPackageName()));
        toolBarLayout.setVisibility(View.VISIBLE);
        String[] words = getResources().getStringArray(R.array.toolbar_edit_titles);
        ((TextView)toolBarLayout.findViewWithTag("word")).setText(id < words.length ? words[id] : "");
        setIcon(iv, id);
    }

    /**
     * Each identifier from 0 to 11 gets a drawable named "btn_<item>_" plus the color prefix and
     * its own click action. The name is resolved at run time with getIdentifier, so a misnamed
     * drawable yields id 0 instead of a build error. Any other identifier leaves the resource id
     * at 0 and the click listener null, and both are still applied at the end.
     */
    private void setIcon(final ImageButton iv, final int type)
    {
        int imageResourceId = 0;

        OnClickListener onClickListener = null;

        // Clears any long-click handler first, so only identifier 11 ends up with one; the other
        // cases never set it.
        iv.setOnLongClickListener(null);

        switch(type)
        {
        case 0:
            imageResourceId = getContext().getResources().getIdentifier("btn_monthly_" + mIconColorPrefix, "drawable", getContext().getPackageName());
            onClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Tapping the monthly item while already on the monthly screen does nothing,
                    // instead of opening a second copy.
                    if(!(getContext() instanceof MonthlyCalendarActivity))
                    {
                        ((AbstCalendarActivity)getContext()).startMonthlyCalendarActivity();
                    }
                }
            };
            break;
        case 1:
            imageResourceId = getContext().getResources().getIdentifier("btn_weekly_" + mIconColorPrefix, "drawable", getContext().getPackageName());
            onClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(!(getContext() instanceof WeeklyCalendarActivity))
                    {
                        ((AbstCalendarActivity)getContext()).startWeeklyCalendarActivity();
                    }
                }
            };
            break;
        case 2:
            imageResourceId = getContext().getResources().getIdentifier("btn_todo_" + mIconColorPrefix, "drawable", getContext().getPackageName());
            onClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent intent = new Intent();
                    // The target activity is named by a string built from
                    // EleNotePackageUtil.getClassPackage() and launched for a result. Request code
                    // 2 is what the host activity receives back.
                    intent.setClassName(getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".contents.TodoListActivity");
                    ((Activity)getContext()).startActivityForResult(intent, 2);
                }
            };
            break;
        case 3:
            imageResourceId = getContext().getResources().getIdentifier("btn_memo_" + mIconColorPrefix, "drawable", getContext().getPackageName());
            onClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent intent = new Intent();
                    intent.setClassName(getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".contents.TextMemoActivity");
                    ((Activity)getContext()).startActivityForResult(intent, 2);
                }
            };
            break;
        case 4:
            imageResourceId = getContext().getResources().getIdentifier("btn_voice_" + mIconColorPrefix, "drawable", getContext().getPackageName());
            onClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent intent = new Intent();
                    intent.setClassName(getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".contents.VoiceMemoActivity");
                    ((Activity)getContext()).startActivityForResult(intent, 2);
                }
            };
            break;
        case 5:
            imageResourceId = getContext().getResources().getIdentifier("btn_handwrite_" + mIconColorPrefix, "drawable", getContext().getPackageName());
            onClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Launching is delegated to HandWriteDownloadActivity, which is given the host
                    // activity.
                    HandWriteDownloadActivity.startHandWriteActivity((Activity)getContext());
                }
            };
            break;
        case 6:
            imageResourceId = getContext().getResources().getIdentifier("btn_photo_" + mIconColorPrefix, "drawable", getContext().getPackageName());
            onClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent intent = new Intent();
                    intent.setClassName(getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".contents.PhotoMemoActivity");
                    ((Activity)getContext()).startActivityForResult(intent, 2);
                }
            };
            break;
        case 7:
            imageResourceId = getContext().getResources().getIdentifier("btn_setting_" + mIconColorPrefix, "drawable", getContext().getPackageName());
            onClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent intent = new Intent();
                    // Launched with request code 1, the same code the view-settings item uses
                    // below.
                    intent.setClassName(getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".calendar" + ".PreferenceActivity");
                    ((Activity)getContext()).startActivityForResult(intent, 1);
                }
            };
            break;
        case 8:
            imageResourceId = getContext().getResources().getIdentifier("btn_viewsettings_" + mIconColorPrefix, "drawable", getContext().getPackageName());
            onClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getContext(), ViewSettingActivity.class);
                    final AbstCalendarActivity parentActivity = (AbstCalendarActivity)getContext();
                    // Passes the current view's id and type so the settings screen edits the same
                    // settings this footer was built from.
                    intent.putExtra("view_id", parentActivity.getViewId());
                    intent.putExtra("view_type", parentActivity.getViewType());
                    ((Activity)getContext()).startActivityForResult(intent, 1);
                }
            };
            break;
        case 9:
            imageResourceId = getContext().getResources().getIdentifier("btn_sync_" + mIconColorPrefix, "drawable", getContext().getPackageName());
            onClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Starts a sync and returns immediately; the outcome arrives through the
                    // receiver registered in syncBroadcast.
                    syncBroadcast();
                }
            };
            break;
        case 10:
            imageResourceId = getContext().getResources().getIdentifier("btn_search_" + mIconColorPrefix, "drawable", getContext().getPackageName());
            onClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final Intent intent = new Intent();
                    // Search is the only item that uses request code 3.
                    intent.setClassName(getContext().getPackageName(), EleNotePackageUtil.getClassPackage() + ".calendar" + ".SearchInputActivity");
                    ((Activity)getContext()).startActivityForResult(intent, 3);
                }
            };
            break;
        case 11:
            imageResourceId = getContext().getResources().getIdentifier("btn_changeview_" + mIconColorPrefix, "drawable", getContext().getPackageName());
            onClickListener = new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((AbstCalendarActivity)getContext()).onUpFlip();
                }
            };

            // Returning true consumes the long press, so releasing it does not also trigger
            // onUpFlip.
            OnLongClickListener longClickListener = new OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    ((AbstCalendarActivity)getContext()).showViewList();
                    return true;
                }
            };

            iv.setOnLongClickListener(longClickListener);
            break;
        default:
            break;
        }

        // Runs for every identifier, including unknown ones, with whatever id and listener the
        // switch left.
        iv.setImageResource(imageResourceId);
        iv.setOnClickListener(onClickListener);
    }

    /**
     * システムにSYNC開始を要求する。
     */
    private void syncBroadcast()
    {
        String urString = null;
        // Build.VERSION.SDK is a numeric string. Below API level 8 the older "calendar" provider
        // authority is used, otherwise "com.android.calendar".
        if (Integer.parseInt(Build.VERSION.SDK) < 8)
        {
            urString = "content://calendar/";
        }
        else
        {
            urString = "content://com.android.calendar/";
        }
        final Uri calUri = Uri.parse(urString);

        Bundle extras = new Bundle();
        // force asks for the sync even if automatic sync would not run it now; upload=false asks
        // it not to send local changes.
        extras.putBoolean("force", true); // 強制的にSYNC
        extras.putBoolean("upload", false); // upload は不要
        CalendarReceiver receiver = new CalendarReceiver(getContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SYNC_STATE_CHANGED");
        // A new CalendarReceiver is registered for SYNC_STATE_CHANGED on each tap, before the sync
        // starts, so it can observe the sync's state changes.
        getContext().registerReceiver(receiver, filter);

        getContext().getContentResolver().startSync(calUri, extras);
    }
}
