package com.telverel.wps;

import com.telverel.util.POINT;
import com.telverel.util.RECT;
import com.telverel.util.SIZE;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/** Captures frames and gives each changed rectangle to the callback. */
public class DLCap extends FrameBufferBase
{
	public void GetFrameBufSize(IntBuffer w, IntBuffer h) { w.put(0, 0); h.put(0, 0); }
	public boolean Start() { return true; }
	public STATUS GetStatus() { return STATUS.STATUS_STOP; }
	public void Close() {}
	public void Pause() {}
	public void RefreshScreen() throws WPSException {}
	public void SetCursorPosition(POINT point) {}

	public static void IBMask(ByteBuffer dst, byte[] frame, SIZE size, RECT rect, COLOR_FORMAT fmt) {}
}
