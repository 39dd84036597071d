/*
 * Default camera-capability profile. A CameraCategory object, set to CategoryA in the constructor,
 * drives the category-dependent answers: RAW format, capture mode, and the X-focus and exposure
 * flags. The other feature queries return fixed booleans. The remaining methods turn camera data
 * into app codes: getCaptureTimeout and the bulb checks read a CaptureInfoDataset, and the two
 * check methods map status bit words onto LiveviewCondition and WarningStatus codes through the
 * Mask constants. Every method is public and non-final, so a subclass can replace any answer, and
 * until the category is changed the category-based queries answer for CategoryA.
 */
package com.belvelia.wu.wmau.Modules;

import com.belvelia.wu.wmau.PtpInterface;
import com.belvelia.wu.wmau.PtpInterface.CaptureInfoDataset;

public class ModBase {
	/**
	 * Text getIso returns in place of a number for scene and user program modes.
	 */
	public static final String UnkownIso = "----";

	/**
	 * Non-static inner class, so each instance belongs to one ModBase; set does not check its
	 * argument against the four constants, and an unknown value falls to each query's non-matching
	 * branch.
	 */
	public class CameraCategory {
		public static final int CategoryA = 10;
		public static final int CategoryB = 11;
		public static final int CategoryC = 12;
		public static final int CategoryD = 13;

		private int category = CategoryA;

		public int get() {
			return category;
		}

		public void set(int category) {
			this.category = category;
		}
	}

	/**
	 * RAW file format codes returned by getRAWtype.
	 */
	public static class RAWtype {
		public static final int NEF = 0;
		public static final int NRW = 1;
	}

	/**
	 * Created once in the constructor and not replaced here; protected so a subclass can change
	 * its category.
	 */
	protected CameraCategory cameraCategory = null;

	private String modelName = null;

	/**
	 * Codes returned by checkWarningStatus; 0 means no tested warning bit was set.
	 */
	public static final int WarningStatus_OK = 0;
	public static final int WarningStatus_ChecksumError = 101;
	public static final int WarningStatus_BulbWarning = 102;
	public static final int WarningStatus_MinFnumberWarning = 103;
	public static final int WarningStatus_iTtlError = 104;
	public static final int WarningStatus_EmptyBattery = 105;
	public static final int MWarningStatus_SequenceError = 106;

	/**
	 * The 1xx codes other than 150 come from checkLiveviewProhibitionCondition, and ConfirmBulb
	 * and 201 to 203 come from the bulb checks; the 150 and 5xx codes are not produced by this
	 * class.
	 */
	public static final int LiveviewCondition_OK = 0;
	public static final int LiveviewCondition_ConfirmBulb = 1;
	public static final int LiveviewCondition_ErrorSequence = 102;
	public static final int LiveviewCondition_ErrorAllButton = 104;
	public static final int LiveviewCondition_FnumberSettingNow = 105;
	public static final int LiveviewCondition_EmptyBattery = 108;
	public static final int LiveviewCondition_TtlError = 109;
	public static final int LiveviewCondition_NotExposureModeM = 111;
	public static final int LiveviewCondition_ExistSdramImage = 112;
	public static final int LiveviewCondition_CardNonInsert = 114;
	public static final int LiveviewCondition_ProcessingCommand = 115;
	public static final int LiveviewCondition_TempertureError = 117;
	public static final int LiveviewCondition_CardProtected = 118;
	public static final int LiveviewCondition_CardError = 119;
	public static final int LiveviewCondition_CardUnformated = 120;
	public static final int LiveviewCondition_CanNotSetModeP = 125;
	public static final int LiveviewCondition_ZoomRingLocked = 124;
	public static final int LiveviewCondition_RecordingImage = 126;
	public static final int LiveviewCondition_PanoramaMode = 127;
	public static final int LiveViewCondition_InvalidLens = 130;
	public static final int LiveviewCondition_SceneMode = 131;
	public static final int LiveviewCondition_WithoutRens = 150;
	public static final int LiveviewCondition_DisconnectedCamera = 501;
	public static final int LiveviewCondition_InvalidStatus = 502;
	public static final int LiveviewCondition_NotLiveView = 503;
	public static final int LiveviewCondition_ProbremDetected = 504;
	public static final int LiveviewCondition_NotSupportBulb = 201;
	public static final int LiveviewCondition_NotSupportBulbSMode = 202;
	public static final int LiveviewCondition_NotSupportTime = 203;

	/**
	 * Bit positions in the warning word read by checkWarningStatus; the two Reserve bits are never
	 * tested.
	 */
	public static final int Mask_Warning_SequenceError = 1 << 0;
	public static final int Mask_Warning_EmptyBattery = 1 << 1;
	public static final int Mask_Warning_Reserve2 = 1 << 2;
	public static final int Mask_Warning_Reserve1 = 1 << 3;
	public static final int Mask_Warning_iTtlError = 1 << 4;
	public static final int Mask_Warning_MinFnumberWarning = 1 << 5;
	public static final int Mask_Warning_BulbWarning = 1 << 6;
	public static final int Mask_Warning_ChecksumError = 1 << 7;
	/**
	 * Bit positions in the separate liveview prohibition word; values may equal warning masks
	 * because the two words are tested independently.
	 */
	public static final int Mask_ErrorSequence = 1 << 2;
	public static final int Mask_ErrorAllButton = 1 << 4;
	public static final int Mask_FnumberSettingNow = 1 << 5;
	public static final int Mask_TtlError = 1 << 9;
	public static final int Mask_EmptyBattery = 1 << 8;
	public static final int Mask_CardNonInsert = 1 << 14;
	public static final int Mask_NotExposureModeM = 1 << 11;
	public static final int Mask_ExistSdramImage = 1 << 12;
	public static final int Mask_ProcessingCommand = 1 << 15;
	public static final int Mask_TempertureError = 1 << 17;
	public static final int Mask_CardProtected = 1 << 18;
	public static final int Mask_CardError = 1 << 19;
	public static final int Mask_CardUnformated = 1 << 20;
	public static final int Mask_CanNotSetModeP = 1 << 25;
	public static final int Mask_ZoomRingLocked = 1 << 24;
	public static final int Mask_InvalidLens = 1 << 30;
	/**
	 * 1 << 31 is the int sign bit, so this mask is negative.
	 */
	public static final int MaskResult_SceneMode = 1 << 31;
	public static final int Mask_RecordingImage = 1 << 26;
	public static final int Mask_PanoramaMode = 1 << 27;

	public ModBase() {
		this.cameraCategory = new CameraCategory();

		// Calls the overridable CameraCategoryInit from the constructor, so an override runs
		// before the subclass's own field initializers.
		CameraCategoryInit();
	}

	public void CameraCategoryInit() {
		cameraCategory.set(CameraCategory.CategoryA);
	}

	public int getCameraCategory() {
		return cameraCategory.get();
	}

	/**
	 * Only CategoryD maps to NRW; A, B, C and any unknown value give NEF.
	 */
	public int getRAWtype() {
		int ret = RAWtype.NEF;

		switch (cameraCategory.get()) {
		case CameraCategory.CategoryC:
		case CameraCategory.CategoryB:
		case CameraCategory.CategoryA:
			ret = RAWtype.NEF;
			break;

		case CameraCategory.CategoryD:
			ret = RAWtype.NRW;
			break;

		default:
			break;
		}

		return ret;
	}

	public boolean isSupportedGetSpecificSizeObject() {
		return false;
	}

	/**
	 * 2 gives 0, 1 gives 1, and every other value, including 0 and negatives, gives 2.
	 */
	public int getGetSpecificSizeObjectParam2(int value) {
		int param2 = 0;

		if (value == 2) {
			param2 = 0;
		} else if (value == 1) {
			param2 = 1;
		} else {
			param2 = 2;
		}

		return param2;
	}

	public int getGetSpecificSizeObjectParam3(int value) {
		return 0;
	}

	public boolean isVisibleWMASettingModel() {
		return true;
	}

	public boolean isWMAInternalModel() {
		return false;
	}

	/**
	 * True for CategoryA, CategoryB and any unknown value; false only for CategoryC and CategoryD.
	 */
	public boolean isEnabledCameraCaptureMode() {
		boolean enabled = false;
		int category = cameraCategory.get();

		if (category != CameraCategory.CategoryC
				&& category != CameraCategory.CategoryD) {
			enabled = true;
		}

		return enabled;
	}

	/**
	 * This and the next two flag queries are all true only for CategoryC.
	 */
	public boolean isUseXFocusMode() {
		boolean used = false;
		int category = cameraCategory.get();

		if (category == CameraCategory.CategoryC) {
			used = true;
		}

		return used;
	}

	public boolean isUseXExposureProgramMode() {
		boolean used = false;
		int category = cameraCategory.get();

		if (category == CameraCategory.CategoryC) {
			used = true;
		}

		return used;
	}

	public boolean isFixedExposureMode() {
		boolean fixed = false;
		int category = cameraCategory.get();

		if (category == CameraCategory.CategoryC) {
			fixed = true;
		}

		return fixed;
	}

	public boolean isLiveviewAutoRestart() {
		return true;
	}

	/**
	 * Result is in milliseconds: twice the exposure time plus 5000, never below 30000, with bulb
	 * and sync fixed at 30000. Example: 30/1 gives 30.0 s, so 30000 * 2 + 5000 = 65000; 1/250
	 * gives 4 * 2 + 5000 = 5008, raised to 30000. Only exposures longer than 12.5 s lift the
	 * result above the floor.
	 */
	public int getCaptureTimeout(PtpInterface.CaptureInfoDataset data) {
		int timeout = 30000;

		switch (data.ShutterSpeed) {
		case CaptureInfoDataset.ShutterSpeed_Bulb:
		case CaptureInfoDataset.ShutterSpeed_Sync:
			timeout = 30000;
			break;
		default:
			// upper 16 bits: numerator, lower 16 bits: denominator
			int numerator = (data.ShutterSpeed & 0xFFFF0000) >> 16;
			int denominator = (data.ShutterSpeed & 0x0000FFFF);
			String txtSpeed;

			float timeShutterSpeed = ((float) numerator / (float) denominator);
			// When the speed is at least one second, denominator becomes the remainder. A remainder
			// of 0 marks a whole number of seconds for the text branch below.
			if (( numerator / denominator) != 0){
				denominator = numerator % denominator;
			}
			
			// Only sub-second speeds reach this branch, because for a second or more the numerator
			// is at least the original denominator, which exceeds the remainder. Example 10/13:
			// timeShutterSpeed becomes 1.3, text "1/1.3", timeout 1300 * 2 + 5000 = 7600, then
			// raised to 30000.
			if (numerator < denominator) {
				if (numerator == 1) {
					txtSpeed = String.format("%d/%d", numerator, denominator);
				} else {
					// For other numerators the value becomes denominator/numerator and is shown as
					// "1/x.x". That same value then feeds the timeout.
					timeShutterSpeed = ((float) denominator / (float) numerator);
					txtSpeed = String.format("1/%.1f", timeShutterSpeed);
				}
			} else {
				// Example 25/10: the denominator became the remainder 5, so the text is 2.5 with a
				// seconds mark; 30/1 leaves remainder 0 and prints 30.
				if (denominator == 0) {
					txtSpeed = String.format("%d\"", (int)timeShutterSpeed);
				} else {
					txtSpeed = String.format("%.1f\"", timeShutterSpeed);
				}
			}

			// The float seconds are truncated to whole milliseconds before doubling.
			timeout = (int) (timeShutterSpeed * 1000);
			timeout *= 2;
			timeout += 5000;
			break;
		}

		if (timeout < 30000) {
			timeout = 30000;
		}

		return timeout;
	}

	public boolean isSupportedPicupTransfer() {
		return false;
	}

	public boolean isCaptureWithAfDrive() {
		return false;
	}

	public boolean isLiveviewCaptureWithAfDrive() {
		return false;
	}

	public boolean isVisibleAfArea() {
		return true;
	}

	public boolean isAfAreaChange() {
		return false;
	}

	public boolean isCheckCaptureOutOfFocus() {
		return true;
	}

	public boolean isUnFocusingCapture() {
		return false;
	}

	/**
	 * Returns 0 for any speed other than bulb. For bulb, M mode, or U1/U2 whose UserMode is M,
	 * gives ConfirmBulb; S mode, or U1/U2 with UserMode S, gives the S-mode code; every other mode
	 * gives NotSupportBulb.
	 */
	public int supportedBulbCapture(PtpInterface.CaptureInfoDataset data) {
		int result = 0;
		if (data.ShutterSpeed == CaptureInfoDataset.ShutterSpeed_Bulb) {

			switch (data.ExposureProgramMode) {
			case CaptureInfoDataset.ExposureProgramMode_U1:
			case CaptureInfoDataset.ExposureProgramMode_U2:
				if (data.UserMode == CaptureInfoDataset.UserMode_M) {
					result = LiveviewCondition_ConfirmBulb;
				} else if (data.UserMode == CaptureInfoDataset.UserMode_S) {
					result = LiveviewCondition_NotSupportBulbSMode;
				} else {
					result = LiveviewCondition_NotSupportBulb;
				}
				break;
			case CaptureInfoDataset.ExposureProgramMode_M:
				result = LiveviewCondition_ConfirmBulb;
				break;
			case CaptureInfoDataset.ExposureProgramMode_S:
				result = LiveviewCondition_NotSupportBulbSMode;
				break;
			default:
				result = LiveviewCondition_NotSupportBulb;
				break;
			}
		}

		return result;
	}

	/**
	 * Rejects bulb in every mode: NotSupportBulb for bulb, 0 for any other speed.
	 */
	public int unsupportedBulbCapture(PtpInterface.CaptureInfoDataset data) {
		int result = 0;
		if (data.ShutterSpeed == CaptureInfoDataset.ShutterSpeed_Bulb) {
			result = LiveviewCondition_NotSupportBulb;
		}

		return result;
	}

	/**
	 * Uses the rejecting variant, so this profile never returns ConfirmBulb from
	 * checkShutterSpeed.
	 */
	public int checkShutterSpeed(PtpInterface.CaptureInfoDataset data) {
		return unsupportedBulbCapture(data);
	}

	/**
	 * A null data gives an empty string. Program modes 0x8018, 0x8050 and 0x8051 give UnkownIso
	 * instead of the value in iso.
	 */
	public String getIso(int iso, PtpInterface.CaptureInfoDataset data) {
		String strIso = "";
		if (data != null) {
			switch (data.ExposureProgramMode) {
			case CaptureInfoDataset.ExposureProgramMode_Scene:
			case CaptureInfoDataset.ExposureProgramMode_U1:
			case CaptureInfoDataset.ExposureProgramMode_U2:
				strIso = UnkownIso;
				break;
			// M has its own case but gives the same decimal text as the default case.
			case CaptureInfoDataset.ExposureProgramMode_M:
				strIso = String.format("%d", iso);
				break;
			default:
				strIso = String.format("%d", iso);
				break;
			}
		}

		return strIso;
	}

	public boolean isEnabledWMASetting() {
		return true;
	}

	public boolean isEnabledZoomControlOperation() {
		return false;
	}

	public boolean isAddNullToEndSSIDCamera() {
		return true;
	}
	
	public boolean isExposureBiasCompSettingEnabled() {
		return false;
	}

	public boolean isUseExposureIndex() {
		return true;
	}

	public boolean isNonLiveviewMode() {
		return false;
	}
	
	/**
	 * Tests the bits in a fixed priority order and returns the code of the first set one, so only
	 * one condition is reported. Example: bits 19 and 14 both set give CardError, since bit 19 is
	 * tested first. Bits with no mask, such as 0 or 13, are ignored and leave OK.
	 */
	public int checkLiveviewProhibitionCondition(int info) {
		int status = LiveviewCondition_OK;

		// Uses != 0 because ANDing with the negative bit-31 mask gives a negative number, which a
		// > 0 test would miss.
		if ((info & MaskResult_SceneMode) != 0) {
			status = LiveviewCondition_SceneMode;
		} else if ((info & Mask_InvalidLens) > 0) {
			status = LiveViewCondition_InvalidLens;
		} else if ((info & Mask_CanNotSetModeP) > 0) {
			status = LiveviewCondition_CanNotSetModeP;
		} else if ((info & Mask_ZoomRingLocked) > 0) {
			status = LiveviewCondition_ZoomRingLocked;
		} else if ((info & Mask_RecordingImage) > 0) {
			status = LiveviewCondition_RecordingImage;
		} else if ((info & Mask_PanoramaMode) > 0) {
			status = LiveviewCondition_PanoramaMode;
		} else if ((info & Mask_CardUnformated) > 0) {
			status = LiveviewCondition_CardUnformated;
		} else if ((info & Mask_CardError) > 0) {
			status = LiveviewCondition_CardError;
		} else if ((info & Mask_CardProtected) > 0) {
			status = LiveviewCondition_CardProtected;
		} else if ((info & Mask_TempertureError) > 0) {
			status = LiveviewCondition_TempertureError;
		} else if ((info & Mask_ProcessingCommand) > 0) {
			status = LiveviewCondition_ProcessingCommand;
		} else if ((info & Mask_CardNonInsert) > 0) {
			status = LiveviewCondition_CardNonInsert;
		} else if ((info & Mask_ExistSdramImage) > 0) {
			status = LiveviewCondition_ExistSdramImage;
		} else if ((info & Mask_NotExposureModeM) > 0) {
			status = LiveviewCondition_NotExposureModeM;
		} else if ((info & Mask_TtlError) > 0) {
			status = LiveviewCondition_TtlError;
		} else if ((info & Mask_EmptyBattery) > 0) {
			status = LiveviewCondition_EmptyBattery;
		} else if ((info & Mask_FnumberSettingNow) > 0) {
			status = LiveviewCondition_FnumberSettingNow;
		} else if ((info & Mask_ErrorAllButton) > 0) {
			status = LiveviewCondition_ErrorAllButton;
		} else if ((info & Mask_ErrorSequence) > 0) {
			status = LiveviewCondition_ErrorSequence;
		}

		return status;
	}

	/**
	 * Tests bits 7, 6, 5, 4, 1 and 0 in that order and returns the first match. Example: 0x21 sets
	 * bits 5 and 0 and gives MinFnumberWarning; 0x0C sets only the reserve bits and gives OK.
	 */
	public int checkWarningStatus(int info) {
		int status = WarningStatus_OK;

		if ((info & Mask_Warning_ChecksumError) > 0) {
			status = WarningStatus_ChecksumError;
		} else if ((info & Mask_Warning_BulbWarning) > 0) {
			status = WarningStatus_BulbWarning;
		} else if ((info & Mask_Warning_MinFnumberWarning) > 0) {
			status = WarningStatus_MinFnumberWarning;
		} else if ((info & Mask_Warning_iTtlError) > 0) {
			status = WarningStatus_iTtlError;
		} else if ((info & Mask_Warning_EmptyBattery) > 0) {
			status = WarningStatus_EmptyBattery;
		} else if ((info & Mask_Warning_SequenceError) > 0) {
			status = MWarningStatus_SequenceError;
		}

		return status;
	}
}
