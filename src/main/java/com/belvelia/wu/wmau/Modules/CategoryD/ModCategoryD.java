/*
 * Base for the Category D models: it tags the camera category, enables zoom control, hides the AF
 * area and allows capture without focusing. Live-view status is filtered before the shared check.
 */
package com.belvelia.wu.wmau.Modules.CategoryD;

import com.belvelia.wu.wmau.Modules.ModBase;

public
class ModCategoryD extends ModBase {
    @Override
    public
    void CameraCategoryInit() {
        cameraCategory.set(CameraCategory.CategoryD);
    }
    @Override
    public
    boolean isEnabledZoomControlOperation() {
        return true;
    }
    @Override
    public
    boolean isVisibleAfArea() {
        return  false;
    }
    @Override
    public
    boolean isUnFocusingCapture() { return true; }
    // the highest status bit is ignored
    @Override
    public
    int checkLiveviewProhibitionCondition(int status) {
        // Clearing bit 31 turns 0x80000010 into 0x00000010 before the base check, so the base
        // never receives a negative status.
        return super.checkLiveviewProhibitionCondition(status & 0x7FFFFFFF);
    }
}
