/*
 * Category D WMA internal model with the WMA setting off and capture mode on. It enables picup
 * transfer and supplies fixed specific-size object parameters, while
 * isSupportedGetSpecificSizeObject keeps its inherited value.
 */
package com.belvelia.wu.wmau.Modules.CategoryD;

public
class ModD_10400_1 extends ModCategoryD {
    @Override
    public
    boolean isWMAInternalModel() {
        return true;
    }
    @Override
    public
    boolean isEnabledWMASetting() {
        return false;
    }
    @Override
    public
    boolean isEnabledCameraCaptureMode() {
        return true;
    }
    @Override
    public
    boolean isSupportedPicupTransfer() {
        return true;
    }
    @Override
    public
    int getGetSpecificSizeObjectParam2(int index) {
        // Index 2 gives 0 and index 1 gives 1; any other index, such as 0 or 3, returns 2.
        int rval = 2;
        if(index == 2){
            rval = 0;
        } else if(index == 1){
            rval = 1;
        }
        return rval;
    }
    @Override
    public
    int getGetSpecificSizeObjectParam3(int index) {
        return 0xFFFF0101;
    }
}
