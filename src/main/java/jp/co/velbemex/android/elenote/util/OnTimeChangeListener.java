/*
 * Keeps a time entered on four digit pickers (hour tens and ones, minute tens and ones) within a
 * given maximum hour and minute, and refreshes the dialog title after each change. On every change
 * it rebuilds hour and minute from the digits, then corrects digits depending on which picker
 * moved. A tens change past the maximum clears the ones digit for hours, or the tens digit for
 * minutes. A touched ones picker wrapping from 9 to 0, or from 0 to 9, carries into or borrows
 * from the tens digit.
 */
package jp.co.velbemex.android.elenote.util;

public class OnTimeChangeListener implements NumberPicker_org.OnChangedListener {

    //変数宣言
    private final NumberPicker_org mHour2;
    private final NumberPicker_org mHour1;
    private final NumberPicker_org mMinute2;
    private final NumberPicker_org mMinute1;
    
    private final TimePickerDialog_org mTimePickerOrg;
    
    private final int mMaxRange;
    private final int hMaxRange;
    private int currentHour;
    private int currentMinute;
    private static final String TAG = OnTimeChangeListener.class.getSimpleName();
    /**
     * 
     * @param timePickerOrg リスナを登録するTimePickerDialog_org
     * @param hour1 時の1の位
     * @param hour2 時の10の位
     * @param max 時の最大値
     * @param minute1 分の1の位
     * @param minute2 分の10の位
     * @param max2 分の最大値
     */
    public OnTimeChangeListener(final TimePickerDialog_org timePickerOrg, final NumberPicker_org hour1,final NumberPicker_org hour2, int max, final NumberPicker_org minute1, final NumberPicker_org minute2,int max2){
        this.hMaxRange = max;
        this.mMaxRange = max2;
        mHour2   = hour2;
        mHour1   = hour1;
        mMinute2 = minute2;
        mMinute1 = minute1;

        mTimePickerOrg = timePickerOrg;
        currentHour=hour2.getCurrent()*10+hour1.getCurrent();
        currentMinute=minute2.getCurrent()*10+minute1.getCurrent();
        
    }
    //オーバーライド
    @Override
    public void onChanged(final NumberPicker_org picker, final int oldVal, final int newVal, boolean numberPickerTouched) {
       
        currentHour=mHour2.getCurrent()*10+mHour1.getCurrent();
        currentMinute=mMinute2.getCurrent()*10+mMinute1.getCurrent();
        
            if(picker ==mHour2 ){
                
                LogWriter.d(TAG,"mHour2: mHour2="+mHour2.getCurrent()+" mHour1="+mHour1.getCurrent()+" mMinute2="+mMinute2.getCurrent()+" mMinute1="+mMinute1.getCurrent());
                
                // Example with maximum 23: moving the tens digit to 2 while the ones digit shows 7
                // gives 27, so the ones digit drops to 0, giving 20.
                if(currentHour>hMaxRange)  mHour1.setCurrent(0); 
              
            }else if(picker ==mHour1){
                
                LogWriter.d(TAG,"mHour1 mHour2="+mHour2.getCurrent()+" mHour1="+mHour1.getCurrent()+" mMinute2="+mMinute2.getCurrent()+" mMinute1="+mMinute1.getCurrent());
                
                if(numberPickerTouched) {
                    // Carry: at 19 the ones wheel going from 9 to 0 leaves 10, and the tens digit
                    // rises to give 20. Going from 0 to 9 at 20 leaves 29, and the tens digit
                    // falls to give 19. At 00 the same move jumps to the maximum, for example 23.
                    if(currentHour%10==0&&oldVal==9&&newVal==0)  mHour2.setCurrent(mHour2.getCurrent()+1);
                    if(currentHour%10==9&&oldVal==0&&newVal==9) {
                        if(currentHour/10!=0) {
                            mHour2.setCurrent(mHour2.getCurrent()-1);
                        } else if(currentHour/10==0) {
                            
                            mHour2.setCurrent(hMaxRange/10);
                            mHour1.setCurrent(hMaxRange%10);
                        }
                    }   
                    // currentHour still holds the value from before the carry or borrow. 29, which
                    // the borrow has already corrected to 19, is therefore excluded, while any
                    // other value past the maximum, such as 24 from 23, resets to 00.
                    if(currentHour>hMaxRange&&currentHour!=29){
                        mHour2.setCurrent(0);
                        mHour1.setCurrent(0);
                    }
                } else {
                    // An untouched ones change past the maximum clears the tens digit, so 25
                    // becomes 05.
                    if(currentHour>hMaxRange) mHour2.setCurrent(0);
                }
            }else if(picker ==mMinute2 ){
                
                LogWriter.d(TAG,"mMinute2 mHour2="+mHour2.getCurrent()+" mHour1="+mHour1.getCurrent()+" mMinute2="+mMinute2.getCurrent()+" mMinute1="+mMinute1.getCurrent());
                
                if(currentMinute>mMaxRange) mMinute2.setCurrent(0);
                
            }else if(picker ==mMinute1){
                
                LogWriter.d(TAG,"mMinute1 mHour2="+mHour2.getCurrent()+" mHour1="+mHour1.getCurrent()+" mMinute2="+mMinute2.getCurrent()+" mMinute1="+mMinute1.getCurrent());
                
                if(numberPickerTouched) {
                    if(currentMinute%10==0&&oldVal==9&&newVal==0){
                        // The minute tens limit is fixed at 5: 49 wrapping to 40 becomes 50, while
                        // 59 wrapping to 50 resets to 00.
                        if(currentMinute/10!=5){
                            mMinute2.setCurrent(mMinute2.getCurrent()+1);
                        }else{
                            mMinute2.setCurrent(0);
                            mMinute1.setCurrent(0);
                        }
                    }
                    if(currentMinute%10==9&&oldVal==0&&newVal==9){ 
                        if(currentMinute/10!=0) {
                            mMinute2.setCurrent(mMinute2.getCurrent()-1);
                        } else if(currentMinute/10==0) {
                            // Borrowing below 00 jumps to the maximum minute, so with a maximum of
                            // 59, 09 becomes 59.
                            mMinute2.setCurrent(mMaxRange/10);
                            mMinute1.setCurrent(mMaxRange%10);
                        }
                    }
                }
                
                // Runs whether or not the picker was touched, using the minute from before any
                // correction.
                if(currentMinute>mMaxRange) {
                    mMinute2.setCurrent(0);
                    mMinute1.setCurrent(0);
                }
            }
        mTimePickerOrg.updateTitle(mHour2.getCurrent(),mHour1.getCurrent(),mMinute2.getCurrent(),mMinute1.getCurrent());
        
        LogWriter.d(TAG,"updateTitle"+Integer.toString(mHour2.getCurrent())+Integer.toString(mHour1.getCurrent())+":"+Integer.toString(mMinute2.getCurrent())+Integer.toString(mMinute1.getCurrent()));
    }
}
