/*
 * Category C model that enables picup transfer and specific-size object retrieval with fixed
 * parameters. It marks itself as a WMA internal model, keeps the WMA setting hidden, and leaves
 * the camera SSID without a trailing null.
 */
package com.belvelia.wu.wmau.Modules.CategoryC;

public
class ModC_10202_3 extends ModCategoryC {
    @Override
    public
    boolean isSupportedPicupTransfer() {
        return true;
    }
    @Override
    public
    boolean isSupportedGetSpecificSizeObject() {
        return true;
    }
    @Override
    public
    int getGetSpecificSizeObjectParam2(int index) {
        // The mapping is 2 → 0 and 1 → 1, and any other index, for example 0 or 5, returns the
        // default 2.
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
    @Override
    public
    boolean isWMAInternalModel() {
        return true;
    }
    @Override
    public
    boolean isVisibleWMASettingModel() {
        return false;
    }

    @Override
    public
    boolean isAddNullToEndSSIDCamera() {
        return false;
    }
}
