/*
 * Shared Category B behavior: init records the category, capture with and without liveview drives
 * AF, and liveview prohibition checks clear the top bit.
 */
package com.belvelia.wu.wmau.Modules.CategoryB;

import com.belvelia.wu.wmau.Modules.ModBase;

public class ModCategoryB extends ModBase {
	@Override
	public boolean isLiveviewCaptureWithAfDrive() {
		return true;
	}
	@Override
	public boolean isCaptureWithAfDrive() {
		return true;
	}
	
	@Override
	public void CameraCategoryInit() {
		cameraCategory.set(CameraCategory.CategoryB);
	}
	/**
	 * Clears the top bit before the base check, so 0x80000004 is checked as 0x00000004.
	 */
	@Override
	public int checkLiveviewProhibitionCondition(int condition) {
		return super.checkLiveviewProhibitionCondition(condition & 0x7FFFFFFF);
	}
}
