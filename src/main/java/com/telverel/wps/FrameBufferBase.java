package com.telverel.wps;

/** Base of the capture engines: the pixel formats and states they report. */
public class FrameBufferBase
{
	public enum COLOR_FORMAT { CF_16BPP_565, CF_16BPP_0555, CF_32BPP_X888, CF_32BPP_8888, CF_32BPP_0888 };

	public enum STATUS { STATUS_STOP, STATUS_PLAY, STATUS_PAUSE };
}
