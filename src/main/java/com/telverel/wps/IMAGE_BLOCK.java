package com.telverel.wps;

import com.telverel.util.RECT;

import java.nio.ByteBuffer;

/** One changed rectangle of a captured frame; pFB holds the whole frame. */
public class IMAGE_BLOCK
{
	public RECT rectIB;
	public int lBytes;
	public FrameBufferBase.COLOR_FORMAT nColorFormat;
	public ByteBuffer pFB;
	public int lMilliseconds;
	public short usIbSerialNum;
	public short usIbTotalNum;

	public IMAGE_BLOCK()
	{
	}

	/** Copies the fields; the rectangle is copied, the frame is shared. */
	public IMAGE_BLOCK(IMAGE_BLOCK other)
	{
		rectIB = new RECT(other.rectIB);
		lBytes = other.lBytes;
		nColorFormat = other.nColorFormat;
		pFB = other.pFB;
		lMilliseconds = other.lMilliseconds;
		usIbSerialNum = other.usIbSerialNum;
		usIbTotalNum = other.usIbTotalNum;
	}
}
