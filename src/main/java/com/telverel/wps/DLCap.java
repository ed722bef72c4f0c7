/*
 * Pulls frames on its own thread from one of three sources: a View drawn on the UI thread, a
 * picture file decoded once, or the device frame buffer. Each frame is scaled and rotated to the
 * output size and compared with the previous one to find the rectangle that changed. Those pixels
 * are packed into one reusable byte frame and handed to the callback as an IMAGE_BLOCK. Start
 * creates the thread; Pause, Close and a failing frame change the volatile status the loop polls,
 * and RefreshScreen makes the next frame go out whole.
 */
package com.telverel.wps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.telverel.util.POINT;
import com.telverel.util.RECT;
import com.telverel.util.SIZE;
import com.telverel.util.WPSUtilJniWrapper;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Captures frames and gives each changed rectangle to the callback. */
public class DLCap extends FrameBufferBase
{
	/**
	 * The source is chosen the same way throughout this class: a non-null view wins, else a
	 * non-empty file name, else the frame buffer.
	 */
	private final View m_hCapWnd;
	private final String m_strFileName;
	private final int m_nRotateDegree;
	private final int m_nMaxFPS;
	private final int m_nWidth;
	private final int m_nHeight;
	private final int m_nFBWidth;
	private final int m_nFBHeight;
	private final int m_nBytesPP;
	private final int m_nPixFmt;
	private final COLOR_FORMAT m_ColorFormat;
	private final DLCAP_IB_FUNC m_Callback;
	private final byte[] m_Param;
	/**
	 * Sized for the output and reused: each frame rewrites only the changed rectangle, so the
	 * bytes around it are left from earlier frames and the buffer always shows the whole latest
	 * picture.
	 */
	private final ByteBuffer m_Frame;
	private int[] m_LastPixels = null;
	/**
	 * Decoded on the first frame and kept; a failed decode stays null and is tried again on the
	 * next frame.
	 */
	private Bitmap m_FileBitmap = null;
	private volatile STATUS m_Status = STATUS.STATUS_STOP;
	/**
	 * Starts true so the first frame is sent whole.
	 */
	private volatile boolean m_bRefresh = true;
	private POINT m_CursorPos = new POINT(0, 0);
	private Thread m_Thread = null;

	DLCap(DLCapPool pool, DLCAP_IB_FUNC callback, byte[] param, int nWidth, int nHeight)
	{
		m_hCapWnd = pool.m_hCapWnd;
		m_strFileName = pool.m_strFileName;
		// Brings any degree into 0..359, e.g. -90 gives 270 and 450 gives 90.
		m_nRotateDegree = (pool.m_nRotateDegree % 360 + 360) % 360;
		m_nMaxFPS = pool.m_nMaxFPS;
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		m_nBytesPP = pool.m_biBitCount == 16 ? 2 : 4;
		m_ColorFormat = m_nBytesPP == 2 ? COLOR_FORMAT.CF_16BPP_565 : COLOR_FORMAT.CF_32BPP_X888;
		// IBClient encodes picture-file frames as R,G,B,X and the others in DLCapCore's order.
		m_nPixFmt = m_nBytesPP == 2 ? 1 : (m_strFileName.length() > 0 ? 3 : DLCapCore.GetFbColorFormat());
		m_Callback = callback;
		m_Param = param;
		// Zero capacity when either size is zero; Frame then sends nothing.
		m_Frame = ByteBuffer.allocate(nWidth * nHeight * m_nBytesPP);
		// The frame buffer's size is the display's, as the pool reports it.
		IntBuffer w = IntBuffer.allocate(1), h = IntBuffer.allocate(1);
		// Views and files are measured from their bitmap on every frame, so only the frame buffer
		// needs a size here; otherwise both stay 0.
		if (m_hCapWnd == null && m_strFileName.length() == 0)
			pool.GetWindowSize(w, h);
		m_nFBWidth = w.get(0);
		m_nFBHeight = h.get(0);
	}

	public void GetFrameBufSize(IntBuffer w, IntBuffer h)
	{
		w.put(0, m_nWidth);
		h.put(0, m_nHeight);
	}

	/** Starts the capture thread; false when there is nothing to capture. */
	public synchronized boolean Start()
	{
		if (m_hCapWnd == null && m_strFileName.length() == 0 && WPSUtilJniWrapper.InitFB() < 0)
			return false;
		m_Status = STATUS.STATUS_PLAY;
		// A Start after Pause only flips the status back; the existing thread keeps running.
		if (m_Thread == null)
		{
			m_Thread = new Thread(this::Capture, "DLCap");
			m_Thread.start();
		}
		return true;
	}

	public STATUS GetStatus()
	{
		return m_Status;
	}

	public void Pause()
	{
		// Only a playing capture pauses, so Pause never moves a stopped one out of STOP.
		if (m_Status == STATUS.STATUS_PLAY)
			m_Status = STATUS.STATUS_PAUSE;
	}

	/** Stops the capture thread and waits for it. */
	public void Close()
	{
		Thread t;
		synchronized (this)
		{
			m_Status = STATUS.STATUS_STOP;
			t = m_Thread;
			m_Thread = null;
		}
		// When Close runs on the capture thread itself, for example from the callback, joining
		// would wait on itself forever.
		if (t == null || t == Thread.currentThread())
			return;
		try
		{
			t.join();
		}
		catch (InterruptedException e)
		{
			Log.e("AWSENDER", "DLCap:: ", e);
		}
	}

	public void RefreshScreen() throws WPSException
	{
		m_bRefresh = true;
	}

	public void SetCursorPosition(POINT point)
	{
		m_CursorPos = point;
	}

	private void Capture()
	{
		long lStart = System.currentTimeMillis();
		while (m_Status != STATUS.STATUS_STOP)
		{
			long lFrame = System.currentTimeMillis();
			if (m_Status == STATUS.STATUS_PLAY && !Frame((int) (lFrame - lStart)))
			{
				m_Status = STATUS.STATUS_STOP;
				break;
			}
			// Paused loops poll every 100 ms. Playing sleeps the rest of the frame budget: at max
			// FPS 20 the budget is 50 ms, so a 30 ms frame sleeps 20 ms and a 60 ms frame not at
			// all; max FPS 0 never sleeps.
			long lWait = m_Status != STATUS.STATUS_PLAY ? 100
					: (m_nMaxFPS > 0 ? 1000 / m_nMaxFPS : 0) - (System.currentTimeMillis() - lFrame);
			try
			{
				if (lWait > 0)
					Thread.sleep(lWait);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		Log.v("AWSENDER", "DLCap:: capture ends");
	}

	/** Captures one frame and sends what changed; false when the callback refuses it or the frame buffer can't be read. */
	private boolean Frame(int nMilliseconds)
	{
		int[] src;
		int sw, sh;
		if (m_hCapWnd == null && m_strFileName.length() == 0)
		{
			sw = m_nFBWidth;
			sh = m_nFBHeight;
			if ((src = ReadFB(sw, sh)) == null)
				return false;
		}
		else
		{
			if (m_hCapWnd == null && m_FileBitmap == null)
				m_FileBitmap = BitmapFactory.decodeFile(m_strFileName);
			Bitmap bmp = m_hCapWnd != null ? DrawView() : m_FileBitmap;
			// No picture yet (view not laid out, capture stopped meanwhile, file unreadable): this
			// frame is skipped, but capture goes on.
			if (bmp == null)
				return true;
			sw = bmp.getWidth();
			sh = bmp.getHeight();
			src = new int[sw * sh];
			bmp.getPixels(src, 0, sw, 0, 0, sw, sh);
		}
		// Checked again because DrawView can return after Pause or Close.
		if (m_Frame.capacity() == 0 || m_Status != STATUS.STATUS_PLAY)
			return true;
		int[] px = Transform(src, sw, sh);
		// The whole frame goes out on a refresh, on the first frame, when dirty-rectangle scanning
		// is off, or in JPEG mode, which encodes the full frame.
		RECT rect = m_bRefresh || m_LastPixels == null || !Global.bEnableScanDirtyRect || Global.bGetJpegDirectly
				? new RECT(0, 0, m_nWidth - 1, m_nHeight - 1) : Changed(px, m_LastPixels);
		m_bRefresh = false;
		// Kept even when nothing changed, so the next comparison is against this frame.
		m_LastPixels = px;
		if (rect == null)
			return true;
		Convert(px, rect);
		IMAGE_BLOCK block = new IMAGE_BLOCK();
		block.rectIB = rect;
		// Counts the rectangle alone, although pFB holds the whole frame; a 10 × 4 rectangle at 4
		// bytes a pixel is 160.
		block.lBytes = (rect.right - rect.left + 1) * (rect.bottom - rect.top + 1) * m_nBytesPP;
		block.nColorFormat = m_ColorFormat;
		block.pFB = m_Frame;
		block.lMilliseconds = nMilliseconds;
		block.usIbSerialNum = 0;
		block.usIbTotalNum = 1;
		if (Global.bGetJpegDirectly)
		{
			byte[] jpeg = new byte[m_Frame.capacity()];
			int nLen = (int) WPSUtilJniWrapper.EncodeJpeg(m_nWidth, m_nHeight, m_nBytesPP * 8, 85, m_nPixFmt, 0,
					m_Frame.array(), jpeg.length, jpeg, null, null);
			block.pFB = ByteBuffer.wrap(jpeg, 0, nLen);
		}
		try
		{
			// A negative result stops capture; zero or more keeps it going.
			return m_Callback.call(block, m_Param) >= 0;
		}
		catch (WPSException e)
		{
			Log.e("AWSENDER", "DLCap:: ", e);
			return false;
		}
	}

	/**
	 * Reads sw x sh pixels at WPSUtilJniWrapper.getFBBPP()'s depth (RGB565 little-endian, or B,G,R,X)
	 * from the start of the frame buffer, through the wrapper when bUseNativeToReadFB, else from the
	 * device file; null when they can't be read.
	 */
	private int[] ReadFB(int sw, int sh)
	{
		// The device's depth can differ from the output depth; pixels are widened to ARGB here and
		// packed again in Convert.
		int nBytesPP = WPSUtilJniWrapper.getFBBPP() / 8;
		byte[] b = new byte[sw * sh * nBytesPP];
		if (Global.bUseNativeToReadFB ? WPSUtilJniWrapper.ReadFB(b) < b.length : !ReadDevice(b))
			return null;
		int[] px = new int[sw * sh];
		for (int i = 0, j = 0; i < px.length; i++, j += nBytesPP)
		{
			int v = (b[j] & 0xFF) | (b[j + 1] & 0xFF) << 8;
			// Each 565 field is stretched to 0..255, e.g. red 31 gives 255 and 16 gives 131. The
			// fourth byte of B,G,R,X is ignored, and alpha is forced opaque.
			px[i] = 0xFF000000 | (nBytesPP == 2
					? ((v >> 11) * 255 / 31) << 16 | ((v >> 5 & 0x3F) * 255 / 63) << 8 | (v & 0x1F) * 255 / 31
					: (b[j + 2] & 0xFF) << 16 | v);
		}
		return px;
	}

	private static boolean ReadDevice(byte[] b)
	{
		// Opened and read from its start on every frame; a short read makes readFully throw
		// EOFException, which ends as false.
		try (DataInputStream in = new DataInputStream(new FileInputStream(Global.strFBDevice)))
		{
			in.readFully(b);
			return true;
		}
		catch (IOException e)
		{
			Log.e("AWSENDER", "DLCap:: " + Global.strFBDevice, e);
			return false;
		}
	}

	/** Draws the view into a bitmap on the UI thread; null when stopped meanwhile or not laid out. */
	private Bitmap DrawView()
	{
		// The one-element array carries the bitmap out of the lambda; countDown happens-before
		// await returns, so bmp[0] is visible here.
		final Bitmap[] bmp = new Bitmap[1];
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (m_Status != STATUS.STATUS_STOP && m_hCapWnd.getWidth() > 0 && m_hCapWnd.getHeight() > 0)
			{
				bmp[0] = Bitmap.createBitmap(m_hCapWnd.getWidth(), m_hCapWnd.getHeight(), Bitmap.Config.ARGB_8888);
				m_hCapWnd.draw(new Canvas(bmp[0]));
			}
			done.countDown();
		});
		try
		{
			// Waits in 100 ms slices so a Close is noticed even while the UI thread is busy.
			while (!done.await(100, TimeUnit.MILLISECONDS))
				if (m_Status == STATUS.STATUS_STOP)
					return null;
		}
		catch (InterruptedException e)
		{
			return null;
		}
		return bmp[0];
	}

	/** Scales the source to the output size and rotates it clockwise by the rotate degree. */
	private int[] Transform(int[] src, int sw, int sh)
	{
		boolean bSwap = m_nRotateDegree % 180 != 0;
		int rw = bSwap ? m_nHeight : m_nWidth, rh = bSwap ? m_nWidth : m_nHeight;
		int[] px = new int[m_nWidth * m_nHeight];
		for (int y = 0; y < m_nHeight; y++)
			for (int x = 0; x < m_nWidth; x++)
			{
				// Maps output (x, y) back to (u, v) in an rw × rh grid. At 90 with output 1280 ×
				// 720, rw is 720 and rh 1280, and output (0, 0) reads (0, 1279). That is the
				// source's bottom-left corner, which a clockwise turn puts top-left.
				int u = m_nRotateDegree == 90 ? y : m_nRotateDegree == 180 ? rw - 1 - x : m_nRotateDegree == 270 ? rw - 1 - y : x;
				int v = m_nRotateDegree == 90 ? rh - 1 - x : m_nRotateDegree == 180 ? rh - 1 - y : m_nRotateDegree == 270 ? x : y;
				// Nearest-neighbour scaling; u < rw keeps u * sw / rw below sw, e.g. u 719 of 720
				// over a 1080-wide source reads column 1078.
				px[y * m_nWidth + x] = src[(v * sh / rh) * sw + u * sw / rw];
			}
		return px;
	}

	/** The rectangle around every pixel that differs; null when none does. */
	private RECT Changed(int[] px, int[] last)
	{
		// Rows are scanned top-down, so the first hit fixes top and later hits move bottom;
		// changes at (5, 2) and (3, 7) give left 3, top 2, right 5, bottom 7.
		RECT r = null;
		for (int y = 0; y < m_nHeight; y++)
			for (int x = 0; x < m_nWidth; x++)
				if (px[y * m_nWidth + x] != last[y * m_nWidth + x])
				{
					if (r == null)
						r = new RECT(x, y, x, y);
					r.left = Math.min(r.left, x);
					r.right = Math.max(r.right, x);
					r.bottom = y;
				}
		return r;
	}

	/** Writes the rectangle's pixels into the frame: RGB565 little-endian, or 4 bytes in m_nPixFmt's order. */
	private void Convert(int[] px, RECT rect)
	{
		byte[] f = m_Frame.array();
		for (int y = rect.top; y <= rect.bottom; y++)
			for (int x = rect.left; x <= rect.right; x++)
			{
				int c = px[y * m_nWidth + x], i = (y * m_nWidth + x) * m_nBytesPP;
				if (m_nBytesPP == 2)
				{
					// Keeps the top 5, 6 and 5 bits of red, green and blue, so white 0xFFFFFFFF
					// becomes 0xFFFF; the value is stored low byte first.
					int v = ((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c >> 3) & 0x001F);
					f[i] = (byte) v;
					f[i + 1] = (byte) (v >> 8);
					continue;
				}
				// Format 2 gives B,G,R,A; any other format (picture files use 3) gives R,G,B,A,
				// with the source's alpha last.
				f[i] = (byte) (m_nPixFmt == 2 ? c : c >> 16);
				f[i + 1] = (byte) (c >> 8);
				f[i + 2] = (byte) (m_nPixFmt == 2 ? c >> 16 : c);
				f[i + 3] = (byte) (c >>> 24);
			}
	}

	/** Copies rect out of the frame (size.cx pixels a row) into dst row after row, from dst's start. */
	public static void IBMask(ByteBuffer dst, byte[] frame, SIZE size, RECT rect, COLOR_FORMAT fmt)
	{
		int nBpp = (fmt == COLOR_FORMAT.CF_16BPP_565 || fmt == COLOR_FORMAT.CF_16BPP_0555) ? 2 : 4;
		int nRow = (rect.right - rect.left + 1) * nBpp;
		// dst needs room for every row of rect, or put throws BufferOverflowException. With
		// size.cx 100, left 10 and top 5 at 4 bytes, the first row starts at byte (5 × 100 + 10) ×
		// 4 = 2040.
		dst.position(0);
		for (int y = rect.top; y <= rect.bottom; y++)
			dst.put(frame, (y * size.cx + rect.left) * nBpp, nRow);
	}
}
