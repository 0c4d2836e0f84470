/*
 * Holds one stamp record: a numeric id, two URI strings, creation and update times as longs, and a
 * checked flag, each with a getter and setter that do no checks and have no side effects.
 */
package jp.co.velbemex.android.elenote.calendarview.custom.container;

public class StampData {

    private long mId;
    private String mBaseUri;
    private String mDataUri;
    private long mCreateDate;
    private long mUpdateDate;
    /**
     * The checked flag is plain mutable state in this object; nothing here persists it, and it
     * starts false.
     */
    private boolean mIsChecked;

    public long getId() {
        return mId;
    }
    public void setId(long id) {
        this.mId = id;
    }
    public String getBaseUri() {
        return mBaseUri;
    }
    public void setBaseUri(String baseUri) {
        this.mBaseUri = baseUri;
    }
    public String getDataUri() {
        return mDataUri;
    }
    public void setDataUri(String dataUri) {
        this.mDataUri = dataUri;
    }
    public long getCreateDate() {
        return mCreateDate;
    }
    public void setCreateDate(long createDate) {
        this.mCreateDate = createDate;
    }
    public long getUpdateDate() {
        return mUpdateDate;
    }
    public void setUpdateDate(long updateDate) {
        this.mUpdateDate = updateDate;
    }
    public boolean isChecked() {
        return mIsChecked;
    }
    public void setChecked(boolean isChecked) {
        this.mIsChecked = isChecked;
    }

}
