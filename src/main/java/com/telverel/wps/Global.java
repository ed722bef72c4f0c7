package com.telverel.wps;

/** Settings of the protocol library; Tools.SetPreference sets them from the preferences. */
public class Global
{
	public static boolean bEnableScanDirtyRect = true;
	public static boolean bUseNativeToReadFB = false;
	public static boolean bAudioProjection = false;
	public static boolean bGoToHomeScreen = false;
	public static boolean bGetJpegDirectly = false;
	/** The frame-buffer device that screen capture reads. */
	public static String strFBDevice = "/dev/graphics/fb0";

	public static DLCapPool dlcapPool = new DLCapPool();
}
