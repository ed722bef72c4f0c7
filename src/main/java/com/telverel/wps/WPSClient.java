package com.telverel.wps;

/** The constants of the client library. */
public class WPSClient
{
	// Image codecs.
	public static final int IC_DEFAULT = 0;
	public static final int IC_LZO = 1;

	// Colour formats given to SetPlayImage.
	public static final int CF_16BPP_565 = 16;
	public static final int CF_24BPP = 24;

	// Ports.
	public static final short CMD_PORT = 3268;
	public static final short IB_PORT = 8080;
	public static final short SCAN_PORT = 3048;
}
