/*
 * D300S ISO labels on their own scale, plus liveview auto restart turned off; any value not listed
 * keeps the base label.
 */
package com.belvelia.wu.wmau.Modules.CategoryA;

import com.belvelia.wu.wmau.PtpInterface;

public class ModD300S extends ModCategoryA {
	@Override
	public String getIso(int ival, PtpInterface.CaptureInfoDataset ci) {
		String ret;
		ret = super.getIso(ival, ci);
		// An unknown base result is kept before any mapping.
		if (ret.equals(UnkownIso))
		{
			return ret;
		}
		// The Lo steps start higher than on ModA_10000_1: 100 gives Lo 1 and 160 gives Lo 0.3.
		switch (ival)
		{
		case 100:
			ret = "Lo 1";		break;
		case 125:
			ret = "Lo 0.7";		break;
		case 140:
			ret = "Lo 0.5";		break;
		case 160:
			ret = "Lo 0.3";		break;
		}
		// The Hi steps stop at 6400, which gives Hi 1.
		switch (ival)
		{
		case 4000:
			ret = "Hi 0.3";		break;
		case 4500:
			ret = "Hi 0.5";		break;
		case 5000:
			ret = "Hi 0.7";		break;
		case 6400:
			ret = "Hi 1";		break;
		}
		return ret;
	}

	@Override
	public boolean isLiveviewAutoRestart() {
		return false;
	}
	
	@Override
	public boolean isNonLiveviewMode() {
		return true;
	}
}
