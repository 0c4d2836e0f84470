/*
 * Shows saved stamp images as a three-column RecyclerView grid, sized from the display width, and
 * either applies the tapped stamp to a date or toggles its check mark in select mode. Each image
 * is decoded at roughly cell size from its file, and the smaller copy is saved next to the
 * original so later binds read only that copy. One click listener, shared by every row, reads the
 * StampData stored in the row's tag. The select-mode flag decides both checkbox visibility and
 * what a tap does, and the list passed in is kept and changed by removeItem.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.velbemex.android.elenote.calendarview.custom.R;
import jp.co.velbemex.android.elenote.calendarview.custom.container.StampData;
import jp.co.velbemex.android.elenote.calendarview.custom.database.StampSettingDAO;
import jp.co.velbemex.android.elenote.util.LogWriter;

public class StampAdapter extends RecyclerView.Adapter<StampAdapter.ViewHolder> {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private ArrayList<StampData> mDataList;
    private int mItemSize;
    private int mMarginSize;
    private long mSelectedDate;

    /**
     * The value argument is kept as the date used when a tapped stamp is applied outside select
     * mode.
     */
    public StampAdapter(Context context, ArrayList<StampData> list, long value) {
        super();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mDataList = list;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = 0;
        // Display.getSize exists only from API 13, so older devices fall back to getWidth.
        if (Build.VERSION.SDK_INT >= 13) {
            final Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }

        mMarginSize = context.getResources().getDimensionPixelOffset(R.dimen.stamp_item_padding);
        // Three cells share the width with four margins (both edges plus two gaps), e.g. width
        // 1080 and margin 12 give (1080 - 48) / 3 = 344 pixels per cell.
        mItemSize = (width - (mMarginSize * 4))/3;
        mSelectedDate = value;
    }


    @Override
    public StampAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.list_item_stamp,parent,false);
        ViewHolder holder = new ViewHolder(v);

        // The cast assumes fl_layout sits inside a LinearLayout in list_item_stamp; the square
        // size is set once here, not on every bind.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.ff.getLayoutParams();
        params.height = mItemSize;
        params.width = mItemSize;
        holder.ff.setLayoutParams(params);

        return holder;
    }

    @Override
    public void onBindViewHolder(StampAdapter.ViewHolder viewHolder, int position) {
        Uri uri = Uri.parse(mDataList.get(position).getDataUri());
        // The bitmap is requested at cell size so a large photo is not decoded at full resolution
        // for a small cell.
        Bitmap anotherBitmap = loadBitmapIcon(uri.getPath(), mItemSize, mItemSize);

        Drawable drawable = viewHolder.img.getDrawable();
        viewHolder.img.setImageBitmap(anotherBitmap);
        // The old bitmap is recycled only after the view shows the new one, so the view never
        // draws a recycled bitmap.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }

        if((position % 3) == 0){
            viewHolder.root.setGravity(Gravity.CENTER);
        } else if((position % 3) == 1){
            viewHolder.root.setGravity(Gravity.CENTER);
        } else {
            viewHolder.root.setGravity(Gravity.CENTER);
        }

        // The tag carries the StampData so the shared listener can tell which item was tapped.
        viewHolder.root.setTag(mDataList.get(position));
        viewHolder.root.setOnClickListener(mItemClickListener);

        if(isSelectMode()) {
            viewHolder.chk.setVisibility(View.VISIBLE);
        } else {
            viewHolder.chk.setVisibility(View.GONE);
        }
        // The check state is set on every bind because recycled holders keep the previous item's
        // state.
        viewHolder.chk.setChecked(mDataList.get(position).isChecked());
    }

    /**
     * In select mode a tap flips the item's flag and rebinds all rows; otherwise it stores the
     * stamp for mSelectedDate through the DAO and closes the hosting screen with RESULT_OK, which
     * needs the context to be an Activity.
     */
    View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final StampData data = (StampData) v.getTag();

            if(isSelectMode()) {
                data.setChecked(!data.isChecked());
                notifyDataSetChanged();
            } else {
                StampSettingDAO dao = new StampSettingDAO(mContext);
                dao.applySeal(mSelectedDate, data.getId());
                ((Activity) mContext).setResult(Activity.RESULT_OK);
                ((Activity) mContext).finish();
            }
        }
    };

    private Bitmap loadBitmapIcon(String path, int reqWidth, int reqHeight) {
        Bitmap ret = null;

        File originalFile = new File(path);
        // The reduced copy is cached as "thumb_" plus the original name in the same folder, e.g.
        // a/b.png becomes a/thumb_b.png.
        File trimingFile = new File(originalFile.getParent() + "/" + "thumb_" + originalFile.getName());
        LogWriter.d("StampAdapter", "trimingFile=" + trimingFile + " exist=" + trimingFile.exists());
        if (!trimingFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the size and MIME type, without decoding pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int ratio = options.outHeight / reqHeight;
            int ratio2 = options.outWidth / reqWidth;
            // The larger of the two integer ratios is used, e.g. 1200x900 for a 344 cell gives
            // max(900/344, 1200/344) = max(2, 3) = 3; an image smaller than the cell gives 0,
            // which the decoder treats as no subsampling.
            options.inSampleSize = Math.max(ratio, ratio2);
            options.inJustDecodeBounds = false;
            ret = BitmapFactory.decodeFile(path, options);

            if (ret != null) {
                FileOutputStream fileOutputStream = null;

                try {
                    fileOutputStream = new FileOutputStream(trimingFile);

                    // JPEG sources are cached as JPEG and all others as PNG, both at quality 100.
                    if (options.outMimeType.equals("image/jpeg")) {
                        ret.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    } else {
                        ret.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // Once a cached copy exists it is decoded as is, with no further sample size.
            ret = BitmapFactory.decodeFile(trimingFile.getPath());
        }

        return ret;
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout root;
        ImageView img;
        CheckBox chk;
        FrameLayout ff;
        public ViewHolder(View v) {
            super(v);
            root = (LinearLayout)v;
            img = (ImageView)v.findViewById(R.id.iv_stamp);
            chk = (CheckBox)v.findViewById(R.id.chk_delete);
            ff = (FrameLayout)v.findViewById(R.id.fl_layout);
        }
    }

    /**
     * setSelectMode rebinds every row so checkboxes appear or vanish at once.
     */
    private boolean mIsSelectMode = false;
    public void setSelectMode(boolean valid) {
        mIsSelectMode = valid;
        notifyDataSetChanged();
    }

    public boolean isSelectMode() {
        return mIsSelectMode;
    }

    /**
     * Checked items are returned in list order, and the list is empty when none are checked.
     */
    public List<StampData> getSelectedStampList() {
        List<StampData> dstList = new ArrayList<StampData>();

        for(int i=0;i<getItemCount();++i) {
            if(mDataList.get(i).isChecked()) {
                dstList.add(mDataList.get(i));
            }
        }

        return dstList;
    }

    public void removeItem(StampData data) {
        // The index is read before removal so notifyItemRemoved gets the position the row had.
        int index = mDataList.indexOf(data);
        mDataList.remove(data);
        notifyItemRemoved(index);
    }
}
