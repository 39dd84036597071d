/*
 * Category C model that turns on exposure bias compensation and turns off exposure index, X focus
 * mode, X exposure program mode, zoom control and the WMA setting. It reports itself as a WMA
 * internal model with the setting hidden and no null appended to the SSID. It also enables picup
 * transfer and specific-size object retrieval, whose two parameters come from the getters at the
 * end.
 */
package com.belvelia.wu.wmau.Modules.CategoryC;

public
class ModC_10401_1 extends ModCategoryC {
    @Override
    public
    boolean isExposureBiasCompSettingEnabled() {
        return true;
    }
    @Override
    public
    boolean isUseExposureIndex() {
        return false;
    }
    @Override
    public
    boolean isUseXFocusMode() {
        return false;
    }
    @Override
    public
    boolean isUseXExposureProgramMode() {
        return false;
    }
    @Override
    public
    boolean isEnabledWMASetting() {
        return false;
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
    boolean isEnabledZoomControlOperation() {
        return false;
    }
    @Override
    public
    boolean isAddNullToEndSSIDCamera() {
        return false;
    }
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
        // Index 2 yields 0 and index 1 yields 1; every other value, such as 0, 3 or −1, returns 2.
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
        // The index is not read, so every index gets this same constant.
        return 0xFFFF0101;
    }
}
