/*
 * Holds four strings describing a font entry (its name, a thumbnail URI, detail text and a
 * download URL) through plain getters and setters, with no checks or shared state.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.container;

public class FontData {

    /**
     * Every field starts as null until its setter runs, so a reader gets null for any value never
     * set.
     */
    private String mFontName;
    private String mFontThumbUri;
    private String mFontDetail;
    private String mFontDownloadUrl;

    public String getFontName() {
        return mFontName;
    }

    public void setFontName(String fontName) {
        mFontName = fontName;
    }

    public String getFontThumbUri() {
        return mFontThumbUri;
    }

    public void setFontThumbUri(String fontThumbUri) {
        mFontThumbUri = fontThumbUri;
    }

    public String getFontDetail() {
        return mFontDetail;
    }

    public void setFontDetail(String fontDetail) {
        mFontDetail = fontDetail;
    }

    public String getFontDownloadUrl() {
        return mFontDownloadUrl;
    }

    public void setFontDownloadUrl(String fontDownloadUrl) {
        mFontDownloadUrl = fontDownloadUrl;
    }

}
