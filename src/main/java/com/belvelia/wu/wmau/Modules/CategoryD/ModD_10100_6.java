/*
 * Category D WMA internal model with the WMA setting off. Whether camera capture mode is enabled
 * is decided on each call from the device version string.
 */
package com.belvelia.wu.wmau.Modules.CategoryD;

import com.belvelia.wu.wmau.DscController;
import com.belvelia.wu.wmau.PtpInterface;

public class ModD_10100_6 extends ModCategoryD {
    /**
     * Fetched from DscController.getInstance() once, at instance construction.
     */
    DscController dsc = DscController.getInstance();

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
        PtpInterface.DeviceInfoDataset diset = dsc.GetDeviceInfo();
        // Starts as false, so a null device-info result leaves capture mode disabled.
        boolean enabled =false;
        // for S6500
        if(diset != null){
            // Any version other than the one excluded exact string enables capture mode.
            if(!diset.DeviceVersion.equals("COOLPIX S6500 V1.0")){
                enabled =true;
            }
        }
        return enabled;
    }
}
