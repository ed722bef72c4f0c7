package com.telverel.wps;

/** The receiver's display as it reports it. */
public class DeviceCapType
{
	public int CUR_DISP_W;
	public int CUR_DISP_H;
	public byte CUR_DISP_ACTUAL_BPP;
}
