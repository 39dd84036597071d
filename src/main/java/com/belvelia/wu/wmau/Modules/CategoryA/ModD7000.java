/*
 * D7000 ISO Hi labels, liveview auto restart turned off, and a shutter check that skips the
 * Category A Time rejection.
 */
package com.belvelia.wu.wmau.Modules.CategoryA;

import com.belvelia.wu.wmau.PtpInterface;

public class ModD7000 extends ModCategoryA {
	@Override
	public String getIso(int ival, PtpInterface.CaptureInfoDataset ci) {
		String ret;
		ret = super.getIso(ival, ci);
		// An unknown base result is returned at once.
		if (ret.equals(UnkownIso))
		{
			return ret;
		}
		switch (ival)
		{
		case 8000:
			ret = "Hi 0.3";		break;
		case 9000:
			ret = "Hi 0.5";		break;
		case 10000:
			ret = "Hi 0.7";		break;
		case 12800:
			ret = "Hi 1";		break;
		case 25600:
			ret = "Hi 2";		break;
		}
		return ret;
	}
	
	/**
	 * This is the only flag here that differs from the Category A parent, apart from the shutter
	 * check.
	 */
	@Override
	public boolean isLiveviewAutoRestart() {
		return false;
	}
	
	@Override
	public boolean isNonLiveviewMode() {
		return true;
	}
	
	@Override
	public boolean isAfAreaChange() {
		return true;
	}

	/**
	 * No Time check first: every shutter setting, Time included, goes straight to the base bulb
	 * check.
	 */
	@Override
	public int checkShutterSpeed(PtpInterface.CaptureInfoDataset ci) {
		return supportedBulbCapture(ci);
	}

	@Override
	public boolean isUnFocusingCapture() {
		return true;
	}
}
