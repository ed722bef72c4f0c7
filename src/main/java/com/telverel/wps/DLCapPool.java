/*
 * Collects capture settings through setters. Open builds a new DLCap from this pool, and DLCap
 * copies the view, file name, rotation, max FPS and bit count at that moment, so later changes do
 * not reach an opened dlcap. GetWindowSize measures the source the same way DLCap chooses it.
 */
package com.telverel.wps;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;

import java.nio.IntBuffer;

/** The capture engine's settings; Open creates dlcap with them. */
public class DLCapPool
{
	public DLCap dlcap = null;

	/**
	 * Empty means no file; SetFileName turns null into empty, so the length() checks never meet
	 * null.
	 */
	String m_strFileName = "";
	boolean m_bRGB565;
	boolean m_bCapLayer;
	int m_nRectDist;
	int m_nMaxFrameTime;
	int m_nMaxFPS;
	View m_hCapWnd;
	boolean m_bBitBltCap;
	int m_nCapScr;
	boolean m_bCursorMode;
	int m_nRotateDegree;
	byte m_biBitCount = 32;

	public void SetFileName(String szFileName)
	{
		m_strFileName = szFileName == null ? "" : szFileName;
	}

	public void Set16BitRGB(boolean bRGB565)
	{
		m_bRGB565 = bRGB565;
	}

	public void SetCapLayer(boolean bCapLayer)
	{
		m_bCapLayer = bCapLayer;
	}

	public void SetRectDist(int nRectDist)
	{
		m_nRectDist = nRectDist;
	}

	public void SetMaxFrameTime(int nMaxFrameTime)
	{
		m_nMaxFrameTime = nMaxFrameTime;
	}

	public void SetMaxFPS(int nMaxFPS)
	{
		m_nMaxFPS = nMaxFPS;
	}

	public void SetWindowCapture(View hCapWnd, boolean bBitBltCap)
	{
		m_hCapWnd = hCapWnd;
		m_bBitBltCap = bBitBltCap;
	}

	public void SetScreenCapture(int nCapScr)
	{
		m_nCapScr = nCapScr;
	}

	public void SetCursorMode(boolean bCursorMode)
	{
		m_bCursorMode = bCursorMode;
	}

	public void SetRotateDegree(int nRotateDegree)
	{
		m_nRotateDegree = nRotateDegree;
	}

	public void SetBitCount(byte biBitCount)
	{
		m_biBitCount = biBitCount;
	}

	/** The size of what is captured: the view, else the picture file, else the frame buffer (the display's size). */
	public void GetWindowSize(IntBuffer w, IntBuffer h)
	{
		int nWidth = 0, nHeight = 0;
		// A view not yet laid out reports 0 × 0.
		if (m_hCapWnd != null)
		{
			nWidth = m_hCapWnd.getWidth();
			nHeight = m_hCapWnd.getHeight();
		}
		else if (m_strFileName.length() > 0)
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			// Only the header is read. Android sets outWidth and outHeight to -1 when decoding
			// fails, and the max turns that into 0.
			BitmapFactory.decodeFile(m_strFileName, opt);
			nWidth = Math.max(opt.outWidth, 0);
			nHeight = Math.max(opt.outHeight, 0);
		}
		else
		{
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			nWidth = dm.widthPixels;
			nHeight = dm.heightPixels;
		}
		w.put(0, nWidth);
		h.put(0, nHeight);
	}

	public void Open(DLCAP_IB_FUNC callback, byte[] param, int nWidth, int nHeight)
	{
		// Replaces dlcap on each call; capture does not begin until its Start.
		dlcap = new DLCap(this, callback, param, nWidth, nHeight);
	}
}
