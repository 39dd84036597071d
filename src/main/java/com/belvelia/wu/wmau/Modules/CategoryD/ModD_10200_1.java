package com.belvelia.wu.wmau.Modules.CategoryD;

/**
 * Category D model that reports itself as WMA internal, disables the WMA setting and always
 * enables camera capture mode.
 */
public class ModD_10200_1 extends ModCategoryD {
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
}
