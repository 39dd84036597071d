/*
 * Shared Category A behavior: init records the category, several capability flags return true, and
 * liveview and shutter checks are narrowed before they reach the base class, so subclasses
 * override single answers.
 */
package com.belvelia.wu.wmau.Modules.CategoryA;

import com.belvelia.wu.wmau.Modules.ModBase;
import com.belvelia.wu.wmau.PtpInterface;

public class ModCategoryA extends ModBase {
	@Override
	public boolean isNonLiveviewMode() {
		return true;
	}
	
	@Override
	public boolean isAfAreaChange() {
		return true;
	}
	
	@Override
	public void CameraCategoryInit() {
		// Subclasses that do not override this still record Category A.
		cameraCategory.set(CameraCategory.CategoryA);
	}
	
	@Override
	public int checkLiveviewProhibitionCondition(int condition) {
		// The top bit is ignored
		return super.checkLiveviewProhibitionCondition(condition & 0x7FFFFFFF);
	}

	@Override
	public int checkShutterSpeed(PtpInterface.CaptureInfoDataset ci) {
		// A Time shutter setting is rejected here; any other speed goes to the base bulb check,
		// and that result is returned as is.
		if (ci.ShutterSpeed == PtpInterface.CaptureInfoDataset.ShutterSpeed_Time) {
			return LiveviewCondition_NotSupportTime;
		}
		return supportedBulbCapture(ci);
	}

	@Override
	public boolean isUnFocusingCapture() {
		return true;
	}
}
