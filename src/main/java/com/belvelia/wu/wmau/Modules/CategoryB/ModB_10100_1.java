/*
 * Category B model that hides the AF area, turns off camera capture mode, and allows unfocused
 * capture.
 */
package com.belvelia.wu.wmau.Modules.CategoryB;

public class ModB_10100_1 extends ModCategoryB {
	@Override
	public boolean isVisibleAfArea() {
		return false;
	}

	@Override
	public boolean isEnabledCameraCaptureMode() {
		return false;
	}

	@Override
	public boolean isUnFocusingCapture() {
		return true;
	}
}
