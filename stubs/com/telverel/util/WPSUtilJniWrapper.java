package com.telverel.util;

/** Stand-in for the native frame-buffer and JPEG library. */
public class WPSUtilJniWrapper
{
	public static int getFBBPP() { return 32; }
	public static void RegisterAll() {}
	public static void SetFBServerType(int nType) {}
	public static int InitFB() { return -1; }
	public static void CleanUpFB() {}
	public static long EncodeJpeg(int w, int h, int nBpp, int nQuality, int nPixFmt, int nRotate, byte[] src, int nDstCap, byte[] dst, int[] outW, int[] outH) { return 0; }
}
