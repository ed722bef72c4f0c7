package com.telverel.wps;

/** The pixel layout of captured 32-bit frames, as WPSUtilJniWrapper.EncodeJpeg takes it. */
public class DLCapCore
{
	public static int GetFbColorFormat()
	{
		return 2;
	}
}
