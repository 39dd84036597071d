/*
 * Holds debug and test settings in one shared manager that fills itself on the first getInstance
 * call. That call creates the three settings holders, marks the manager loaded and then runs
 * LoadProperties. LoadProperties first seeds the live-view model name from the connected camera.
 * It then reads the test-mode properties file at the path FolderManager gives, and each holder
 * reads its own keys from it. With no file, every holder keeps its field defaults and isDebugMode
 * reports false.
 */
package com.belvelia.wu.wmau;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DebugModeManager {

	private static final DebugModeManager manager = new DebugModeManager();

	private boolean isLoaded = false;
	private boolean isDebugConfigFile = false;
	public DbgDebugModeInfo dbgDebugModeInfo = null;
	public DbgDebugLogInfo dbgDebugLogInfo = null;
	public DbgLiveviewInfo dbgLiveviewInfo = null;

	private DebugModeManager() {
	}

	public static DebugModeManager getInstance() {

		if (manager.isLoaded == false) {
			manager.dbgDebugModeInfo = new DbgDebugModeInfo();
			manager.dbgDebugLogInfo = new DbgDebugLogInfo();
			manager.dbgLiveviewInfo = new DbgLiveviewInfo();
			// Set before LoadProperties runs, so a call back into getInstance during loading
			// returns this same, partly filled manager instead of loading again.
			manager.isLoaded = true;
			manager.LoadProperties();
		}

		return manager;
	}
	
	/**
	 * Runs again if called directly: the model name is re-seeded and the file is re-read into the
	 * existing holders.
	 */
	public void LoadProperties() {
		// init testmode config file is maybe absent.
		manager.dbgLiveviewInfo.Initialize();

		// A first call inside try prints the cause if FolderManager's static initialization fails;
		// ordinary exceptions from it are ignored.
		try {
			FolderManager.getInstance();
		} catch (Exception ex) {
		} catch (ExceptionInInitializerError ex) {
			Throwable eie = ex.getCause();
			eie.printStackTrace();
		}
		String ConfigFilePath = FolderManager.getInstance().GetTestmodeConfigPath();

		File f = new File(ConfigFilePath);
		if (f.exists() == true) {
			// Set as soon as the file exists, so isDebugMode is true even when reading the file
			// fails below and the holders keep their defaults.
			this.isDebugConfigFile = true;
			Properties prop = new Properties();
			try {
				InputStream inputStream = new FileInputStream(ConfigFilePath);
				prop.load(inputStream);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}

			manager.dbgDebugModeInfo.Load(prop);
			manager.dbgDebugLogInfo.Load(prop);
			manager.dbgLiveviewInfo.Load(prop);
		}
	}

	public boolean isDebugMode() {
		return manager.isDebugConfigFile;
	}

	public boolean isDisplayDebugMode() {
		if (manager.dbgDebugModeInfo.DisplayDebugMode == 0) {
			return false;
		}

		return true;
	}

	public static class DbgDebugModeInfo {
		public int DisplayDebugMode = 0;

		public void Load(Properties prop) {
			// Integer.parseInt throws NumberFormatException on a non-numeric value, and nothing
			// here catches it.
			DisplayDebugMode = Integer.parseInt(prop.getProperty("debugmode.DisplayDebugMode", "0"));
		}
	}

	public static class DbgDebugLogInfo {
		public int Menu = 0;
		public String NccIpAddr = "";
		public int LogactU1120 = 0;

		public String LicenseUrl = "http://license.example/eula/";
		public String LicenseId = "LICENSE_ID";
		public String LicensePassword = "LICENSE_PASSWORD";
		public int LicenseDebugMode = 0;

		public void Load(Properties prop) {
			Menu = Integer.parseInt(prop.getProperty("debuglog.Menu", "0"));
			NccIpAddr = prop.getProperty("debuglog.NccIpAddr", "");
			LogactU1120 = Integer.parseInt(prop.getProperty("debuglog.LogactU1120", "0"));
			LicenseUrl = prop.getProperty("debuglog.LicenseUrl", "http://license.example/eula/");
			LicenseId = prop.getProperty("debuglog.LicenseId", "LICENSE_ID");
			LicensePassword = prop.getProperty("debuglog.LicensePassword", "LICENSE_PASSWORD");
			LicenseDebugMode = Integer.parseInt(prop.getProperty("debuglog.LicenseDebugMode", "0"));
		}
	}

	public static class DbgLiveviewInfo {
		public int VisibleDisp = 0;
		public int FrameRate = 15;
		public int ShutterSpeed = 0;
		public int Fnumber = 0;
		public int IsoStep = 0;
		public int ExposureIndex = 0;
		public String ReplacedCameraModel = "";
		public int GetCameraInfoPeriod = 1000;

		/**
		 * Leaves ReplacedCameraModel at "" when there is no controller or it returns no device
		 * info.
		 */
		public void Initialize() {
			DscController dsc = DscController.getInstance();
			if (dsc != null) {
				PtpInterface.DeviceInfoDataset DeviceInfo = dsc.GetDeviceInfo();
				if (DeviceInfo != null) {
					this.ReplacedCameraModel = DeviceInfo.Model;
				}
			}
		}

		public void Load(Properties prop) {
			VisibleDisp = Integer.parseInt(prop.getProperty("liveview.VisibleDisp", "0"));
			FrameRate = Integer.parseInt(prop.getProperty("liveview.FrameRate", "15"));
			// These fallbacks differ from the field initializers: with a file that lacks the key,
			// ShutterSpeed becomes 1 rather than staying 0.
			ShutterSpeed = Integer.parseInt(prop.getProperty("liveview.ShutterSpeed", "1"));
			Fnumber = Integer.parseInt(prop.getProperty("liveview.Fnumber", "1"));
			IsoStep = Integer.parseInt(prop.getProperty("liveview.IsoStep", "1"));
			ExposureIndex = Integer.parseInt(prop.getProperty("liveview.ExposureIndex", "1"));
			{
				DscController dsc = DscController.getInstance();
				if (dsc != null) {
					PtpInterface.DeviceInfoDataset DeviceInfo = dsc.GetDeviceInfo();
					if ((DeviceInfo != null) && (DeviceInfo.Model != null)) {
						// Spaces in the model name become underscores, so a model "Cam X1" is
						// looked up under "liveview.Model.Cam_X1"; with no such key the device's
						// own model name is kept.
						String ModelName = String.format("liveview.Model.%s", new String(DeviceInfo.Model).replace(" ", "_"));
						this.ReplacedCameraModel = prop.getProperty(ModelName, DeviceInfo.Model);
					}
				}
			}
			GetCameraInfoPeriod = Integer.parseInt(prop.getProperty("liveview.GetCameraInfoPeriod", "1000"));
		}
	}

}
