package com.telverel.wps;

import android.view.View;

import java.nio.IntBuffer;

/** The capture engine's settings; Open creates dlcap with them. */
public class DLCapPool
{
	public DLCap dlcap = null;

	public void SetFileName(String szFileName) {}
	public void Set16BitRGB(boolean bRGB565) {}
	public void SetCapLayer(boolean bCapLayer) {}
	public void SetRectDist(int nRectDist) {}
	public void SetMaxFrameTime(int nMaxFrameTime) {}
	public void SetMaxFPS(int nMaxFPS) {}
	public void SetWindowCapture(View hCapWnd, boolean bBitBltCap) {}
	public void SetScreenCapture(int nCapScr) {}
	public void SetCursorMode(boolean bCursorMode) {}
	public void SetRotateDegree(int nRotateDegree) {}
	public void SetBitCount(byte biBitCount) {}
	public void GetWindowSize(IntBuffer w, IntBuffer h) { w.put(0, 0); h.put(0, 0); }
	public void Open(DLCAP_IB_FUNC callback, byte[] param, int nWidth, int nHeight) { dlcap = new DLCap(); }
}
