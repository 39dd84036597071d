/*
 * Category A model that blocks liveview in panorama mode and turns on pickup transfer and
 * fixed-size object requests, with the same param mapping as its siblings.
 */
package com.belvelia.wu.wmau.Modules.CategoryA;

public class ModA_10202_1 extends ModCategoryA {
	@Override
	public int checkLiveviewProhibitionCondition(int condition) {
		// When the panorama bit is set, that result wins and the Category A check, top-bit masking
		// included, is skipped.
		if ((condition & Mask_PanoramaMode) > 0) {
			return LiveviewCondition_PanoramaMode;
		}
		return super.checkLiveviewProhibitionCondition(condition);
	}

	@Override
	public boolean isSupportedPicupTransfer() {
		return true;
	}

	@Override
	public boolean isSupportedGetSpecificSizeObject() {
		return true;
	}

	@Override
	public int getGetSpecificSizeObjectParam2(int param) {
		if (param == 2) {
			return 0;
		} else if (param == 1) {
			return 1;
		} else {
			return 2;
		}
	}

	@Override
	public int getGetSpecificSizeObjectParam3(int param) {
		// The same constant is returned for every param.
		return 0xffff0101;
	}
}
