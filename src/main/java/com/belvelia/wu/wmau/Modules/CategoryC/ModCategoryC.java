/*
 * Base for the Category C models: it tags the camera category and hides the AF area. It returns 0
 * from bulb-capture handling, skips the out-of-focus check after capture, and filters live-view
 * status before the shared check runs.
 */
package com.belvelia.wu.wmau.Modules.CategoryC;

import com.belvelia.wu.wmau.Modules.ModBase;
import com.belvelia.wu.wmau.PtpInterface;

public
class ModCategoryC extends ModBase {
    @Override
    public
    void CameraCategoryInit() {
        cameraCategory.set(CameraCategory.CategoryC);
    }
    @Override
    public
    boolean isVisibleAfArea() {
        return  false;
    }
    @Override
    public
    int unsupportedBulbCapture(PtpInterface.CaptureInfoDataset ciset) {
        // The capture dataset is not read; 0 is returned for every input.
        return  0;
    }
    @Override
    public
    boolean isCheckCaptureOutOfFocus() {return false;}
    // the highest status bit is ignored
    @Override
    public
    int checkLiveviewProhibitionCondition(int status) {
        // Masking clears bit 31 before delegating, so 0x80000004 is checked as 0x00000004, and a
        // negative status arrives as non-negative.
        return super.checkLiveviewProhibitionCondition(status & 0x7FFFFFFF);
    }
}
