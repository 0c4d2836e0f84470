package jp.co.velbemex.android.elenote.util;

public interface OnFlipListener {

    /**
     * ViewFlipperの動作が完了したかを通知.
     */
    public void onAnimationEnd();

    /**
     * ViewFlipperで次画面が表示される前にコールされる.
     * @return true: 表示を変更する false:表示を変更しない
     */
    public boolean onNextFlip();

    /**
     * ViewFlipperで前画面が表示される前にコールされる.
     * @return true: 表示を変更する false:表示を変更しない
     */
    public boolean onPreviewFlip();
    
    /**
     * 上に動かされた時コールされる.
     * @return true: 正常処理された false:処理されなかった
     */
    public boolean onUpFlip();
    
    /**
     * 下に動かされた時コールされる.
     * @return true: 正常処理された false:処理されなかった
     */
    public boolean onDownFlip();
}
