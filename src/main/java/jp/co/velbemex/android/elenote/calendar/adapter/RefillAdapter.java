package jp.co.velbemex.android.elenote.calendar.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velbemex.android.elenote.R;
import jp.co.velbemex.android.elenote.calendar.container.RefillData;
import jp.co.velbemex.android.elenote.util.LogWriter;

/**
 * リフィル(デザイン)の一覧を名前・説明・画像で表示する
 */
public class RefillAdapter extends ArrayAdapter<RefillData> {

    /** リフィル情報 */
    private final List<RefillData> list;

    /** 行のレイアウトID */
    private final int layoutId;

    /** LayoutInflater */
    private final LayoutInflater inflater;

    /** 読込済みの画像(URL→画像) */
    private final Map<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

    /** 画像を画面へ反映するためのハンドラ */
    private final Handler handler = new Handler();

    /**
     * @param context コンテキスト
     * @param textViewResourceId 行のレイアウトID
     * @param objects リフィル情報
     */
    public RefillAdapter(final Context context,
            final int textViewResourceId,
            final List<RefillData> objects) {
        super(context, textViewResourceId, objects);
        // The list is the caller's own, so entries it adds show up after notifyDataSetChanged.
        this.list = objects;
        this.layoutId = textViewResourceId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(layoutId, null);
        }
        RefillData data = list.get(position);

        TextView nameText = (TextView) view.findViewById(R.id.refill_name);
        nameText.setText(data.getName());
        TextView descText = (TextView) view.findViewById(R.id.refill_desc);
        descText.setText(data.getDesc());

        ImageView imageView = (ImageView) view.findViewById(R.id.refill_img);
        // The tag names the image the row wants now, so a recycled row ignores a late download
        // that was started for its earlier entry.
        final String url = data.getImg();
        imageView.setTag(url);
        if (url == null || url.length() == 0) {
            imageView.setImageDrawable(null);
        } else if (imageCache.containsKey(url)) {
            imageView.setImageBitmap(imageCache.get(url));
        } else {
            imageView.setImageDrawable(null);
            loadImage(url, imageView);
        }
        return view;
    }

    /**
     * 画像をバックグラウンドで読み込み、読込後に行へ設定する
     * @param url 画像のURL
     * @param imageView 設定先
     */
    private void loadImage(final String url, final ImageView imageView) {
        // Marks the URL as in progress, so rows drawn again meanwhile do not start another read.
        imageCache.put(url, null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                InputStream is = null;
                try {
                    is = new URL(url).openConnection().getInputStream();
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                    LogWriter.d("RefillAdapter", "image load error url=" + url);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            // A failed read may be tried again the next time the row is drawn.
                            imageCache.remove(url);
                            return;
                        }
                        imageCache.put(url, result);
                        if (url.equals(imageView.getTag())) {
                            imageView.setImageBitmap(result);
                        }
                    }
                });
            }
        }).start();
    }
}
