/*
 * Replaces the base ISO label for four high values only; this model has no Lo steps and no 9000
 * entry.
 */
package com.belvelia.wu.wmau.Modules.CategoryA;

import com.belvelia.wu.wmau.PtpInterface;

public class ModA_10002_1 extends ModCategoryA {
	@Override
	public String getIso(int ival, PtpInterface.CaptureInfoDataset ci) {
		String ret;
		ret = super.getIso(ival, ci);
		// An unknown base result is returned before any Hi mapping is tried.
		if (ret.equals(UnkownIso))
		{
			return ret;
		}
		switch (ival)
		{
		case 8000:
			ret = "Hi 0.3";		break;
		case 10000:
			ret = "Hi 0.7";		break;
		case 12800:
			ret = "Hi 1";		break;
		case 25600:
			ret = "Hi 2";		break;
		}
		return ret;
	}
}
