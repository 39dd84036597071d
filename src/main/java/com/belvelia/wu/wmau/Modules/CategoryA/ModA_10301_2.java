/*
 * Category A model with pickup transfer and fixed-size object requests turned on; it counts as
 * WMA-internal and is not shown as a WMA setting model.
 */
package com.belvelia.wu.wmau.Modules.CategoryA;

public class ModA_10301_2 extends ModCategoryA {
	@Override
	public boolean isSupportedPicupTransfer() {
		return true;
	}

	@Override
	public boolean isSupportedGetSpecificSizeObject() {
		return true;
	}

	/**
	 * For example, param 2 gives 0, param 1 gives 1, and param 5 gives 2.
	 */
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
		return 0xffff0101;
	}

	@Override
	public boolean isWMAInternalModel () {
		return true;
	}

	@Override
	public boolean isVisibleWMASettingModel() {
		return false;
	}
}
