/*
 * Gives this camera model its own ISO labels: the base label is kept unless the raw value is one
 * of the extra Lo or Hi steps listed here.
 */
package com.belvelia.wu.wmau.Modules.CategoryA;

import com.belvelia.wu.wmau.PtpInterface;

public class ModA_10000_1 extends ModCategoryA {
	@Override
	public String getIso(int ival, PtpInterface.CaptureInfoDataset ci) {
		String ret;
		ret = super.getIso(ival, ci);
		// An unknown value from the base stays unknown, even if it is in the tables below.
		if (ret.equals(UnkownIso))
		{
			return ret;
		}
		// The two switches share no case values, so at most one of them changes the label.
		switch (ival)
		{
		case 50:
			ret = "Lo 1";		break;
		case 64:
			ret = "Lo 0.7";		break;
		case 72:
			ret = "Lo 0.5";		break;
		case 80:
			ret = "Lo 0.3";		break;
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
}
