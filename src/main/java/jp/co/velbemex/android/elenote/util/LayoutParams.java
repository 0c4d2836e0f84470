/*
 * Shorthand constants for the wrap-content and fill-parent sizes, plus two shared
 * ViewGroup.LayoutParams: full width with wrapped height, and full width and height.
 */
package jp.co.velbemex.android.elenote.util;

import android.view.ViewGroup;

public class LayoutParams {
    
    public final static int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    public final static int FP = ViewGroup.LayoutParams.FILL_PARENT;
    
    public final static ViewGroup.LayoutParams F_W_PARAMS = new ViewGroup.LayoutParams(FP,WC);
    public final static ViewGroup.LayoutParams F_F_PARAMS = new ViewGroup.LayoutParams(FP,FP);
}
