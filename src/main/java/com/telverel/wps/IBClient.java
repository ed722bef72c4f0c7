/*
 * Streams captured screen regions to a receiver over a socket channel as framed image-block
 * packets. Start pushes the stored capture settings to Global.dlcapPool, works out the output size
 * and centring offsets, sizes the shared source, compression and send buffers, and then starts
 * either the configured Android service or the capture engine. The engine calls IBCallback through
 * IBCallbackAdaptor for each block. IBCallback splits oversized non-JPEG blocks into bands, and
 * WriteImageBlock fills m_strSrcBuf, compresses it into m_strCmpBuf and frames everything in
 * m_strSendBuf for BestEffortSend, so Start must run before blocks arrive. Stop closes the engine
 * and can first wait out the last large send.
 */
package com.telverel.wps;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.telverel.util.MiniLzoJniWrapper;
import com.telverel.util.POINT;
import com.telverel.util.RECT;
import com.telverel.util.SIZE;
import com.telverel.util.WPSUtilJniWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class IBClient extends ProtocolBase {
	private static final String szAWINDIB = "AWINDIB";
	private static final String szVSMK = "VSMK";
	private static final String szIBTAIL = "IBTAIL";
	public enum IB_FORMAT { BMP_FMT, RLE_FMT, LZO_FMT, XLZO_FMT, JPEG_FMT, LZH_FMT };
	public enum STATUS { STATUS_STOP, STATUS_PLAY, STATUS_PAUSE, STATUS_DISCONNECTED };
	public enum TRI_BOOL { TRUE, INDETERMINATE, FALSE }
	/**
	 * Each constant is the sub-sampling ratio written as a number, so 4:2:0 is 420; SS_OTHER is 0.
	 */
	protected static final class JSS
	{	// Jpeg sub-sampling
		public static final int SS_OTHER=0;
		public static final int SS_444=444;
		public static final int SS_422=422;
		public static final int SS_420=420;
		public static final int SS_411=411;
	};

	/**
	 * Command byte used as the index into both dispatch tables and as byte 7 of the expected
	 * handshake.
	 */
	public static final int IB_ACK = 0x10;

	protected View m_hCapWnd = null;
	protected boolean m_bBitBltCap = false;
	protected boolean m_bCursorMode = true;
	protected String m_strFileName = "";
	protected byte m_biDevBPP;
	protected int m_nCapScr;
	protected int m_nDevWidth;
	protected int m_nDevHeight;
	/**
	 * Filled in Start from the engine's frame buffer and used as the row width for the JPEG
	 * right-edge clamp, for IBMask and for buffer sizing, so it can differ from m_nOutWidth.
	 */
	protected int m_nFbWidth;	// set reference to the framebuffer size.
	/**
	 * Block size in bytes above which IBCallback splits non-JPEG blocks; Start sets it to
	 * m_nIbBufSize, or a quarter of that in split mode.
	 */
	protected int m_nMaxRectSize;
	protected int m_nOutWidth;
	protected int m_nOutHeight;
	/**
	 * Added to every coordinate in WriteRectHeader; holds the split-quadrant offset plus half the
	 * gap between device and output size.
	 */
	protected int m_nXOffset;
	protected int m_nYOffset;
	protected byte m_ucSplit;
	protected IB_FORMAT m_SelectFmt;
	/**
	 * Milliseconds truncated to int, taken only after a packet longer than 8192 bytes;
	 * WaitIbQueueDone measures from it.
	 */
	protected int m_dwLastBibTime = 0;
	/**
	 * Set to true only while Stop runs.
	 */
	protected boolean m_bNoMoreWaitAck = false;
	protected int m_nIbQueueSize = 4;
	protected int m_nJpegQuality = 85;
	/**
	 * 6 * 256 * 1024 = 1,572,864 bytes.
	 */
	protected int m_nIbBufSize = 6 * 256 * 1024;
	protected int m_nFrameCount = 0;
	protected long m_ldbDataCount = 0;
	protected int m_ulAckSerialNum;
	protected int m_ulSerialNum;
	protected boolean m_b32BppAlpha;
	protected boolean m_bIbHandshake = false;
	protected HashMap<SocketChannel,ByteBuffer> m_mapHandshake = new HashMap<SocketChannel,ByteBuffer>();
	protected boolean m_bAvoidScanRace = true;
	protected int m_nRotateDegree = 0;
	protected DLCAP_IB_FUNC	IBCallbackAdaptor = new DLCAP_IB_FUNC();
	protected Context m_SvcPkgContext = null;
	protected Class<?> m_SvcClass = null;
	/**
	 * The four buffers start empty and are sized only in Start; every block reuses them.
	 */
	protected ByteBuffer m_strSrcBuf = ByteBuffer.allocate(0);
	protected ByteBuffer m_strCmpBuf = ByteBuffer.allocate(0);
	protected ByteBuffer m_strWrkMem = ByteBuffer.allocate(0);
	protected ByteBuffer m_strSendBuf = ByteBuffer.allocate(0);
	/**
	 * LZO only: headroom kept in front of the pixel data inside m_strCmpBuf, computed in Start.
	 */
	int m_nOverheadSize;

	public IBClient() throws WPSException
	{
		// Seven-byte prefix "wppib" plus two zero bytes, the same bytes HandShake expects at the
		// start of the greeting.
		SetCmdPrefix("wppib\0\0".getBytes(), 7);
		//basic settings
		for (int i = 0; i < 256; ++i) {
			m_RecvDataTable[i] = new RecvDataPtr();
			m_EventCommandTable[i] = new EventCommandPtr();
		}
		m_EventCommandTable[IB_ACK].setOnEventListener(new EventCommandPtr.EventCommand() {
			@Override
			public int function(byte[] commandData) throws WPSException {
				return OnRecvIbAck(commandData);
			}
		});
		m_RecvDataTable[IB_ACK].setOnEventListener(new RecvDataPtr.RecvData() {	
			@Override
			public int function(ByteBuffer strBuffer) throws WPSException  {
				return RecvIbAckData(strBuffer);
			}
		});
		// The capture engine reaches IBCallback through this adaptor; the extra parameter is
		// ignored.
		IBCallbackAdaptor.setOnFunctionListener(new DLCAP_IB_FUNC.Function(){
			@Override
			public int function(IMAGE_BLOCK pImageBlock, byte[] parameter) throws WPSException {
				return IBCallback(pImageBlock);
			}
		});
		// Initialises the LZO library before any block can be compressed.
		MiniLzoJniWrapper.lzo_init();
	}
	
	/**
	 * Clears the buffer and caps its limit at 4, so the read takes only the four-byte ack payload.
	 */
	protected int RecvIbAckData(ByteBuffer strBuffer) throws WPSException {
		strBuffer.clear();
		strBuffer.limit(4);
		return ReadSocket(m_Socket, strBuffer);
	}

	/**
	 * Ignores the ack bytes and always returns 0.
	 */
	protected int OnRecvIbAck(byte[] pulSerialNum)
	{
		return 0;
	}

	/**
	 * Writes a 34-byte big-endian header: "AWINDIB", the bpp byte, a format byte (4 for JPEG, 2
	 * otherwise), a zero byte, the time, four shifted 16-bit coordinates, the raw size and a
	 * checksum. The checksum equals the sum of the shifted coordinates plus org_bytes: offsets
	 * 10,20 with rect 0,0,99,49 and 20000 bytes give 20+40+148+20000 = 20208, the same as
	 * 10+20+109+69+20000.
	 */
	protected void WriteRectHeader(int elapse_time, short x1, short y1, short x2, short y2, int org_bytes)
	{
		int chksum = 0;
		// Writes from position 0; WriteImageBlock has already cleared the buffer.
		m_strSendBuf.rewind();
		m_strSendBuf.put(szAWINDIB.getBytes());
		m_strSendBuf.put(m_biDevBPP);
		switch (m_SelectFmt) {
		case JPEG_FMT:
			m_strSendBuf.put((byte) 4);
			break;
		default:
			m_strSendBuf.put((byte) 2);
			break;
		}
		m_strSendBuf.put((byte) 0);
		m_strSendBuf.putInt(elapse_time);
		chksum = m_nXOffset * 2 + m_nYOffset * 2 + x1 + y1 + x2 + y2 + org_bytes;
		m_strSendBuf.putShort((short)(m_nXOffset + x1));
		m_strSendBuf.putShort((short)(m_nYOffset + y1));
		m_strSendBuf.putShort((short)(m_nXOffset + x2));
		m_strSendBuf.putShort((short)(m_nYOffset + y2));
		m_strSendBuf.putInt(org_bytes);	// 4 bytes
		m_strSendBuf.putInt(chksum);	// 4 bytes
	}

	/**
	 * A channel write may move only part of the buffer, so it keeps writing until the buffer is
	 * drained or 30 seconds pass. Leftover bytes raise -6528203 and an IOException becomes
	 * -6526000. On success it returns the total number of bytes written.
	 */
	protected int BestEffortSend(SocketChannel s, ByteBuffer buf) throws WPSException
	{
		long dwStartTime = System.currentTimeMillis();
		int nWrite = 0;
		int nLen = 0;
		try {
			do {
				nWrite = s.write(buf);
				nLen += nWrite;
			} while (buf.hasRemaining() && (System.currentTimeMillis() - dwStartTime < 30000));
			if (buf.hasRemaining())	// not the whole data sent
			{
				throw new WPSException(-6528203, null, null, null);
			}
		} catch (IOException e) {
			throw new WPSException(-6526000, null, null, e);
		}
		return (nLen);
	}

	/**
	 * Returns 0 without sending when there is no open socket, -200000000 when the send fails, and
	 * otherwise the packet length.
	 */
	protected int WriteImageBlock(IMAGE_BLOCK pImageBlock) throws WPSException
	{
		int result = -1;
		int w, h, x1, y1, x2, y2;
		int org_len;
		long comp_buf_len;
		SIZE size;
		RECT rect;
		FrameBufferBase.COLOR_FORMAT nColorFormat;

		SocketChannel s = GetSocket();
		if (s == null) {
			try {
				// The wait is 30 microseconds, not milliseconds.
				TimeUnit.MICROSECONDS.sleep(30);
			} catch (InterruptedException e) {
				Log.e("AWSENDER", "IBClient:: ", e);
			}
			return 0;
		}
		if (!s.isOpen()) {
			try {
				TimeUnit.MICROSECONDS.sleep(30);
			} catch (InterruptedException e) {
				Log.e("AWSENDER", "IBClient:: ", e);
			}
			return 0;
		}

		// For LZO the source is a slice of m_strCmpBuf that starts at m_nOverheadSize, so both
		// share one backing array: the pixels sit after the headroom and the compressor output
		// goes to the front, with the offset passed to the compressor as its last argument.
		if (IB_FORMAT.LZO_FMT == m_SelectFmt) {
			m_strCmpBuf.position(m_nOverheadSize);
			m_strSrcBuf = m_strCmpBuf.slice();
			m_strCmpBuf.rewind();
		} else {
			m_strSrcBuf.rewind();
			m_strCmpBuf.rewind();
		}
		m_strSendBuf.clear();

		if (IB_FORMAT.JPEG_FMT == m_SelectFmt) {
			// JPEG works on 16-pixel tiles, so left and top are rounded down to a multiple of 16
			// and right and bottom up to 16n-1, then clamped to the frame. For example, left 37
			// and right 50 become 32 and 63, so w is 32.
			x1 = pImageBlock.rectIB.left & 0xFFF0;
			x2 = Math.min(m_nFbWidth - 1, pImageBlock.rectIB.right | 0x000F);
			y1 = pImageBlock.rectIB.top & 0xFFF0;
			y2 = Math.min(m_nOutHeight - 1, pImageBlock.rectIB.bottom | 0x000F);
		} else {
			x1 = pImageBlock.rectIB.left;
			x2 = pImageBlock.rectIB.right;
			y1 = pImageBlock.rectIB.top;
			y2 = pImageBlock.rectIB.bottom;
		}

		w = x2 - x1 + 1;
		h = y2 - y1 + 1;

		// JPEG input in a 32-bit format is encoded as X888. Otherwise, a 32-bpp device with alpha
		// enabled uses 8888, and every other case keeps the block's own format.
		if (pImageBlock.nColorFormat == FrameBufferBase.COLOR_FORMAT.CF_32BPP_0888 ||
			pImageBlock.nColorFormat == FrameBufferBase.COLOR_FORMAT.CF_32BPP_8888) {
			if (IB_FORMAT.JPEG_FMT == m_SelectFmt)
				// it must be color format other than CF_32BPP_8888
				nColorFormat = FrameBufferBase.COLOR_FORMAT.CF_32BPP_X888;
			else {
				if (32 == m_biDevBPP && m_b32BppAlpha)
					nColorFormat = FrameBufferBase.COLOR_FORMAT.CF_32BPP_8888;
				else
					nColorFormat = pImageBlock.nColorFormat;
			}
		} else {
			if (32 == m_biDevBPP && m_b32BppAlpha)
				nColorFormat = FrameBufferBase.COLOR_FORMAT.CF_32BPP_8888;
			else
				nColorFormat = pImageBlock.nColorFormat;
		}
		
		// When JPEG data comes directly, pFB already holds the encoded image, so the masking step
		// is skipped.
		if (!Global.bGetJpegDirectly) {
			size = new SIZE(m_nFbWidth, m_nOutHeight);
			rect = new RECT(x1, y1,x2, y2);
			// IBMask gets m_strSrcBuf as its destination, along with the frame size (m_nFbWidth by
			// m_nOutHeight) and the aligned rectangle; the encoders below read m_strSrcBuf.
			DLCap.IBMask(m_strSrcBuf, pImageBlock.pFB.array(), size, rect, nColorFormat);
		}

		// The raw size uses the aligned width and height; for example, 32 bpp and a 32x32 block
		// give 4 * 1024 = 4096 bytes.
		WriteRectHeader(pImageBlock.lMilliseconds, (short)x1, (short)y1, (short)x2, (short)y2, ((m_biDevBPP / 8) * (w * h)));

		org_len = w * h * (m_biDevBPP / 8);

		switch (m_SelectFmt) {
		case JPEG_FMT:
			if (!Global.bGetJpegDirectly) {
				try {
					int nJpegQuality = m_nJpegQuality;
					// 16-bit input keeps 1. 32-bit input uses 3 in file mode and the engine's
					// frame-buffer format otherwise.
					int pixFmt = 1;
					switch (nColorFormat) {
					case CF_16BPP_565:
					case CF_16BPP_0555:
						pixFmt = 1;
						break;
					case CF_32BPP_X888:
					case CF_32BPP_8888:
					case CF_32BPP_0888:
						if (m_strFileName.length() > 0)
							pixFmt = 3;
						else
							pixFmt = DLCapCore.GetFbColorFormat();
						break;
					}
					if (m_strFileName.length() > 0) {
						// For 90 or 270 degrees the width and height are swapped before encoding.
						if (m_nRotateDegree % 180 == 0)
							comp_buf_len = WPSUtilJniWrapper.EncodeJpeg(w, h,
									WPSUtilJniWrapper.getFBBPP(),
									nJpegQuality, pixFmt, m_nRotateDegree, m_strSrcBuf.array(),
									m_strCmpBuf.capacity(), m_strCmpBuf.array(), null, null);
						else
							comp_buf_len = WPSUtilJniWrapper.EncodeJpeg(h, w,
									WPSUtilJniWrapper.getFBBPP(),
									nJpegQuality, pixFmt, m_nRotateDegree, m_strSrcBuf.array(),
									m_strCmpBuf.capacity(), m_strCmpBuf.array(), null, null);
					} else {
						comp_buf_len = WPSUtilJniWrapper.EncodeJpeg(w, h,
								WPSUtilJniWrapper.getFBBPP(),
								nJpegQuality, pixFmt, 0, m_strSrcBuf.array(),
								m_strCmpBuf.capacity(), m_strCmpBuf.array(), null, null);
					}
					// Caps the buffer at the encoded length.
					m_strCmpBuf.limit((int) comp_buf_len);
				} catch (Exception e) {
					throw new WPSException(-6526000, null, null, e);
				}
				catch (OutOfMemoryError e){
					Log.e("AWSENDER", "IBClient:: ", e);
					throw new WPSException(-6526000, null, null, e);
				}
				
			}
			else
				comp_buf_len = pImageBlock.pFB.limit();
			break;

		default:
			// Every format other than JPEG_FMT is compressed here with LZO1X-1; the one-element
			// array receives the compressed length.
			long[] comp_len = new long[1];
			MiniLzoJniWrapper.lzo1x_1_compress(m_strSrcBuf.array(), org_len, m_strCmpBuf.array(), comp_len, m_strWrkMem.array(), m_nOverheadSize);
			comp_buf_len = comp_len[0];
			break;
		}

		// After the header come the raw length, the compressed length, the "VSMK" marker and a
		// version word, and then the payload.
		m_strSendBuf.putInt(org_len);
		m_strSendBuf.putInt((int)comp_buf_len);
		m_strSendBuf.put(szVSMK.getBytes());

		int version_num = 20070810;
		m_strSendBuf.putInt(version_num);
		
		if (!Global.bGetJpegDirectly) {
			System.arraycopy(m_strCmpBuf.array(), 0, m_strSendBuf.array(), m_strSendBuf.position(), (int)comp_buf_len);
		} else {
			System.arraycopy(pImageBlock.pFB.array(), 0, m_strSendBuf.array(), m_strSendBuf.position(), (int)comp_buf_len);
		}
		// System.arraycopy does not move the buffer position, so it is advanced by hand past the
		// payload.
		m_strSendBuf.position(m_strSendBuf.position() + (int)comp_buf_len);
		// The counter is pre-incremented, so the first packet after Start carries 1.
		m_strSendBuf.putInt(++m_ulSerialNum);
		m_strSendBuf.put(m_ucSplit);
		m_strSendBuf.putShort(pImageBlock.usIbSerialNum);	// 2 bytes
		m_strSendBuf.putShort(pImageBlock.usIbTotalNum);	// 2 bytes
		// Skips 27 bytes without writing them, before the "IBTAIL" marker.
		m_strSendBuf.position(m_strSendBuf.position() + 27);
		m_strSendBuf.put(szIBTAIL.getBytes());

		try {
			// To let 'm_strSendBuf' look like a full buffer with data,
			//		we set the 'limit' of the buffer to the 'position' of it,
			//			 and reset the 'position' to 0 for subsequent reading.
			m_strSendBuf.limit(m_strSendBuf.position());
			m_strSendBuf.rewind();
			BestEffortSend(GetSocket(), m_strSendBuf);
		} catch (WPSException e) {
			Log.e("AWSENDER", "IBClient:: ", e);
			return -200000000;
		}
		
		// Only packets longer than 8192 bytes update the time that WaitIbQueueDone waits on.
		if (m_strSendBuf.limit() > 8192)
		{
			m_dwLastBibTime = (int)System.currentTimeMillis();
		}

		// Every branch yields the packet length: BestEffortSend either drained the buffer, leaving
		// its position at the limit, or threw.
		if (0 == m_ulAckSerialNum || 0 == m_nIbQueueSize ||
			m_bNoMoreWaitAck)
		{	// No need to wait ack.
			result = m_strSendBuf.position();
		}
		else
		{
			if (IB_FORMAT.JPEG_FMT != m_SelectFmt && (System.currentTimeMillis() - m_dwLastBibTime > 3000))
			{
				result = m_strSendBuf.position();
			}
			else
				result = m_strSendBuf.position();
		}
		return result;
	}

	/**
	 * Blocks with a negative top are neither counted nor sent, and return 0. Any send failure
	 * becomes -10. Successful byte counts are added to m_ldbDataCount.
	 */
	protected int IBCallback(IMAGE_BLOCK pImageBlock) throws WPSException
	{
		int nLen = 0;

		if (pImageBlock.rectIB.top >= 0) {
			m_nFrameCount++;
			// The split takes j = ceil(lBytes / m_nMaxRectSize) bands of ch / j rows each; the
			// last band takes the remaining rows. For example, 4,000,000 bytes at 1000x1000 and 32
			// bits with a 1,572,864 limit gives j = 3: rows 0-332 and 333-665 at 1,332,000 bytes
			// each, then rows 666-999.
			if (pImageBlock.lBytes > m_nMaxRectSize && IB_FORMAT.JPEG_FMT != m_SelectFmt) {
				// Split the block into horizontal bands no larger than m_nMaxRectSize.
				IMAGE_BLOCK ImageBlockCopy = new IMAGE_BLOCK(pImageBlock);
				int bottom = ImageBlockCopy.rectIB.bottom; 
				int ch = ImageBlockCopy.rectIB.bottom - ImageBlockCopy.rectIB.top + 1;
				int cw = ImageBlockCopy.rectIB.right - ImageBlockCopy.rectIB.left + 1;
				// Bits per pixel are recovered from the byte count and the rectangle area; for
				// example, 4,000,000 * 8 / 1000 / 1000 = 32.
				short biBitCount = (short)(ImageBlockCopy.lBytes  * 8 / ch / cw);
				int j = (ImageBlockCopy.lBytes + m_nMaxRectSize - 1) / m_nMaxRectSize;
				for (int i = 0; i < j - 1; i++) {
					ImageBlockCopy.rectIB.bottom =
							ImageBlockCopy.rectIB.top + ch / j - 1;
					ImageBlockCopy.lBytes = (ImageBlockCopy.rectIB.bottom - ImageBlockCopy.rectIB.top + 1) * cw * biBitCount / 8;
					nLen += WriteImageBlock(ImageBlockCopy);
					// nLen is a running sum, and it turns negative once any band fails with
					// -200000000.
					if (nLen < 0)
						return -10;
					ImageBlockCopy.rectIB.top = ImageBlockCopy.rectIB.bottom + 1;
					// Only the first band carries the block's time stamp.
					ImageBlockCopy.lMilliseconds = 0;
				}
				ImageBlockCopy.rectIB.bottom = bottom;
				ImageBlockCopy.lBytes = (ImageBlockCopy.rectIB.bottom - ImageBlockCopy.rectIB.top + 1) * cw * biBitCount / 8;
				nLen += WriteImageBlock(ImageBlockCopy);
				if (nLen < 0)
					return -10;
				m_ldbDataCount += nLen;
				return nLen;
			}
			else if (pImageBlock.lBytes <= m_nMaxRectSize || IB_FORMAT.JPEG_FMT == m_SelectFmt) {
				nLen = WriteImageBlock(pImageBlock);
				if (nLen < 0)
					return -10;
			}
			else
				nLen = 0;
		} else {
			nLen = 0;
		}

		m_ldbDataCount += nLen;
		return nLen;
	}

	/**
	 * A window that already fits is kept as is. Otherwise it is scaled by the tighter ratio, or
	 * stretched to the device when the aspect ratio is not kept. For example, 1920x1080 into
	 * 1280x1024 has 1280/1920 < 1024/1080, so the result is 1280x720. Results go into the
	 * IntBuffers at their current position, and callers read them with get(0).
	 */
	protected void CalcOutputSize(int nWndWidth, int nWndHeight, int nDevWidth, int nDevHeight, boolean bMaintainAspectRatio, IntBuffer nOutWidth, IntBuffer nOutHeight)
	{
		if (nWndWidth <= nDevWidth && nWndHeight <= nDevHeight) {
			nOutWidth.put(nWndWidth);
			nOutHeight.put(nWndHeight);
		} else {
			if (bMaintainAspectRatio) {
				if (((float) nDevWidth / (float) nWndWidth) < ((float) nDevHeight / (float) nWndHeight)) {
					nOutWidth.put(nDevWidth);
					nOutHeight.put(nWndHeight * nDevWidth / nWndWidth);
				} else {
					nOutHeight.put(nDevHeight);
					nOutWidth.put(nWndWidth * nDevHeight / nWndHeight);
				}
			} else {
				nOutWidth.put(nDevWidth);
				nOutHeight.put(nDevHeight);
			}
		}
	}

	public void SetIbHandshake(boolean bIbHandshake)
	{
		m_bIbHandshake = bIbHandshake;
	}

	/**
	 * Per-socket handshake buffers left from an earlier connection are dropped before
	 * reconnecting.
	 */
	public int OpenConnect(InetAddress addrHost, Vector<Short> vecPort,
			boolean bWriteOnly) throws WPSException {
		String strIP = addrHost.getHostAddress();
		Log.d("AWSENDER", String.format("IBClient:: OpenConnect %s %d", strIP, vecPort.size()));
		m_mapHandshake.clear();
		return super.OpenConnect(strIP, vecPort, bWriteOnly, 10);
	}

	/**
	 * A non-empty name switches Start to file mode. Then the device size is used as the window
	 * size, JPEG uses pixel format 3 and applies the rotation, and no service is started.
	 */
	public void SetFileName(String szFileName)
	{
		m_strFileName = szFileName;
		Global.dlcapPool.SetFileName(m_strFileName);
	}

	public void SetCursorMode(boolean bCursorMode)
	{
		m_bCursorMode = bCursorMode;
	}

	/**
	 * Stored only; Start forwards it to the capture pool, as it does for the screen and cursor
	 * settings.
	 */
	public void SetWindowCapture(View hCapWnd, boolean bBitBltCap)
	{
		m_hCapWnd = hCapWnd;
		m_bBitBltCap = bBitBltCap;
	}

	public void SetScreenCapture(int nCapScr)
	{
		m_nCapScr = nCapScr;
	}

	public void Set16BitRGB(boolean bRGB565)
	{
		Log.d("AWSENDER", String.format("IBClient:: Set16BitRGB %s", bRGB565));
		Global.dlcapPool.Set16BitRGB(bRGB565);
	}

	public void SetIbQueueSize(int nIbQueueSize)
	{
		m_nIbQueueSize = nIbQueueSize;
	}

	public void SetJpegQuality(int nJpegQuality)
	{
		m_nJpegQuality = nJpegQuality;
	}

	public void SetIbBufSize(int nIbBufSize)
	{
		m_nIbBufSize = nIbBufSize;
	}

	public void SetAvoidScanRace(boolean bAvoidScanRace)
	{
		m_bAvoidScanRace = bAvoidScanRace;
	}

	public void SetCapLayer(boolean bCapLayer)
	{
		Global.dlcapPool.SetCapLayer(bCapLayer);
	}

	public void SetRectDist(int nRectDist)
	{
		Global.dlcapPool.SetRectDist(nRectDist);
	}

	public void SetMaxFrameTime(int nMaxFrameTime)
	{
		Global.dlcapPool.SetMaxFrameTime(nMaxFrameTime);
	}

	public void SetMaxFPS(int nMaxFPS)
	{
		Global.dlcapPool.SetMaxFPS(nMaxFPS);
	}
	
	public void SetAndroidScreenCapService(Context packageContext, Class<?> cls)
	{
		m_SvcPkgContext = packageContext;
		m_SvcClass = cls;
	}

	/**
	 * Order matters here. The previous session is stopped first, the settings are pushed to the
	 * pool, and the pool is opened with the output size. The frame-buffer width is read before the
	 * buffers are sized. Capture starts last.
	 */
	public int Start(int nDevWidth, int nDevHeight, byte biDevBPP,
			byte ucSplit,
			IB_FORMAT SelectFmt,
			boolean b32BppAlpha, float fResizeFactor, int rotateDegree,
			TRI_BOOL tbMaintainAspectRatio) throws WPSException {
		int nXOffset = 0;
		int nYOffset = 0;
		int nWndWidth, nWndHeight;

		m_SelectFmt = SelectFmt;

		if (IB_FORMAT.JPEG_FMT == m_SelectFmt) {
			// JPEG takes its bpp from the frame buffer, and uses 32 when the wrapper reports -1.
			biDevBPP = (byte) WPSUtilJniWrapper.getFBBPP();
			if (biDevBPP == -1)
				biDevBPP = 32;	// This value only take effect when the wrapper returns -1.
		}
		Log.d("AWSENDER", String.format("IBClient:: Start devw:%d devh:%d bpp:%d split:%#2X fmt:%s 32alpha:%s", nDevWidth, nDevHeight, (int)biDevBPP, ucSplit, m_SelectFmt, b32BppAlpha));

		Stop(false);

		// calculate the capture window size
		Global.dlcapPool.SetWindowCapture(m_hCapWnd, m_bBitBltCap);
		Global.dlcapPool.SetScreenCapture(m_nCapScr);
		Global.dlcapPool.SetCursorMode(m_bCursorMode);

		m_nRotateDegree = rotateDegree;
		Global.dlcapPool.SetRotateDegree(m_nRotateDegree);
		
		if (m_strFileName.length() == 0) {
			IntBuffer w = IntBuffer.allocate(1);
			IntBuffer h = IntBuffer.allocate(1);
			Global.dlcapPool.GetWindowSize(w, h);
			nWndWidth = w.get(0);
			nWndHeight = h.get(0);
		} else {
			nWndWidth = nDevWidth;
			nWndHeight = nDevHeight;
		}

		// The scaled size is truncated; for example, 1920 * 0.5 gives 960.
		nWndWidth = (int) (nWndWidth * fResizeFactor);
		nWndHeight = (int) (nWndHeight * fResizeFactor);

		// Calculate output window size.
		if (ucSplit >= 1 && ucSplit <= 4) {
			// set Rect first if using split IB screen capture
			switch (ucSplit) {
			case 1:
				break;
			case 2:
				nXOffset = nDevWidth / 2;
				break;
			case 3:
				nYOffset = nDevHeight / 2;
				break;
			case 4:
				nXOffset = nDevWidth / 2;
				nYOffset = nDevHeight / 2;
				break;
			default:
				break;
			}
			nDevWidth /= 2;
			nDevHeight /= 2;
		}

		IntBuffer nOutWidth = IntBuffer.allocate(1);
		IntBuffer nOutHeight = IntBuffer.allocate(1);
		boolean bMaintainAspectRatio;
		// INDETERMINATE keeps the aspect ratio only when no split quadrant is chosen.
		if (tbMaintainAspectRatio == TRI_BOOL.TRUE) {
			bMaintainAspectRatio = true;
		} else if (tbMaintainAspectRatio == TRI_BOOL.FALSE) {
			bMaintainAspectRatio = false;
		} else if (ucSplit < 1 || ucSplit > 4) {
			bMaintainAspectRatio = true;
		} else {
			bMaintainAspectRatio = false;
		}
		CalcOutputSize(nWndWidth, nWndHeight, nDevWidth, nDevHeight,
				bMaintainAspectRatio, nOutWidth, nOutHeight);

		// Centres the output in the device area; for example, 1280x720 in 1280x1024 adds 152 to
		// the y offset.
		nXOffset += (nDevWidth - nOutWidth.get(0)) / 2;
		nYOffset += (nDevHeight - nOutHeight.get(0)) / 2;

		Log.d("AWSENDER", String.format("IBClient:: Start CalcSize x:%d y:%d wndw:%d wndh:%d outw:%d outh:%d", nXOffset, nYOffset, nWndWidth, nWndHeight, nOutWidth.get(0), nOutHeight.get(0)));

		Global.dlcapPool.SetBitCount(biDevBPP);

		// set data method as a IB and START screen capture driverless engine
		Global.dlcapPool.Open(IBCallbackAdaptor, null,
				nOutWidth.get(0), nOutHeight.get(0));
		Log.v("AWSENDER", "IBClient:: Start driverless screen capture engine.");

		IntBuffer wb = IntBuffer.allocate(1);
		IntBuffer hb = IntBuffer.allocate(1);
		Global.dlcapPool.dlcap.GetFrameBufSize(wb, hb);
		m_nFbWidth = wb.get(0);
		int nFbHeight = hb.get(0);
		
		m_nDevWidth = nDevWidth;
		m_nDevHeight = nDevHeight;
		m_ulAckSerialNum = 0;
		m_ulSerialNum = 0;
		m_ucSplit = ucSplit;
		m_biDevBPP = biDevBPP;
		m_b32BppAlpha = b32BppAlpha;
		m_nXOffset = nXOffset;
		m_nYOffset = nYOffset;
		m_nOutWidth = nOutWidth.get(0);
		m_nOutHeight = nOutHeight.get(0);

		// In split mode, blocks larger than a quarter of the buffer size are split.
		if (ucSplit >= 1 && ucSplit <= 4)
			m_nMaxRectSize = m_nIbBufSize / 4;
		else
			m_nMaxRectSize = m_nIbBufSize;

		m_nFrameCount = 0;
		m_ldbDataCount = 0;

		try {
			if (IB_FORMAT.LZO_FMT == m_SelectFmt) {
				// LZO headroom is min(FbSize, 0xbfff) + FbSize/16 + 70 bytes. For example, FbSize
				// 1,572,864 gives 49151 + 98304 + 70 = 147,525. Existing buffers are kept when
				// large enough, and m_strSrcBuf is made later as a slice.
				int FbSize = Math.min(m_nMaxRectSize, m_nFbWidth * nOutHeight.get(0)
						* biDevBPP / 8);
				m_nOverheadSize = (FbSize > 0xbfff ? 0xbfff : FbSize) + (FbSize / 16) + 64 + 3;
				m_nOverheadSize = m_nOverheadSize + 3;
				if (m_strCmpBuf.capacity() < (m_nOverheadSize + FbSize)) {
					m_strCmpBuf = ByteBuffer.allocate(m_nOverheadSize + FbSize);
				} else {
					m_strCmpBuf.clear();
				}
				if (m_strSendBuf.capacity() < (m_nOverheadSize + FbSize)) {
					m_strSendBuf = ByteBuffer.allocate(m_nOverheadSize + FbSize);
				} else {
					m_strSendBuf.clear();
				}
				if (m_strWrkMem.capacity() < 64 * 1024) {
					m_strWrkMem = ByteBuffer.allocate(64 * 1024);
				} else {
					m_strWrkMem.clear();
				}
			} else {
				// Other formats get a source buffer for the whole output frame, while compression
				// and send buffers get half of it. For example, 1280 rows of frame width at 720
				// rows and 32 bits gives 3,686,400 and 1,843,200 bytes.
				if (null != m_strSrcBuf)
					m_strSrcBuf = null;
				if (null != m_strCmpBuf)
					m_strCmpBuf = null;
				if (null != m_strSendBuf)
					m_strSendBuf = null;
				System.gc();
				m_strSrcBuf = ByteBuffer.allocate(m_nFbWidth
						* nOutHeight.get(0)
						* biDevBPP / 8);
				
				// Give some room (maybe 1/2) for encoded data.
				m_strCmpBuf = ByteBuffer.allocate(m_strSrcBuf.capacity() / 2);
				m_strSendBuf = ByteBuffer.allocate(m_strSrcBuf.capacity() / 2);
			}
		} catch (Exception e) {
			Log.e("AWSENDER", "IBClient:: ", e);
			throw new WPSException(-6526000, null, null, e);
		}catch (OutOfMemoryError e){
			Log.e("AWSENDER", "IBClient:: ", e);
			throw new WPSException(-6526000, null, null, e);
		}

		Log.d("AWSENDER", String.format("IBClient:: Start vars fbw:%d fbh:%d maxfb:%d", m_nFbWidth, nFbHeight, m_nMaxRectSize));
		
		// Without a file name and with a service configured, the service is started instead of the
		// engine. An engine that fails to start raises -6528202.
		if (m_strFileName.length() <= 0 && m_SvcPkgContext != null && m_SvcClass != null) {
			// Start the screen capture service.
			m_SvcPkgContext.startService(new Intent(m_SvcPkgContext, m_SvcClass));
		} else if (!Global.dlcapPool.dlcap.Start()) {
			throw new WPSException(-6528202, null, null, null);
		}
		return RETURN(0);
	}
	
	/**
	 * Sleeps for whatever is left of one second since the last large packet, for example 700 ms if
	 * it went 300 ms ago. It does not sleep when the result falls outside 1..1000.
	 */
	protected void WaitIbQueueDone(boolean bWaitIbQueueDone) throws WPSException {
		if (bWaitIbQueueDone) {
			int nSleepTime = 1000 - (int)(System.currentTimeMillis() - m_dwLastBibTime);
		    if (nSleepTime > 0 && nSleepTime <= 1000) {
		    	try {
					TimeUnit.MILLISECONDS.sleep(nSleepTime);
				} catch (InterruptedException e) {
					throw new WPSException(-6526000, null, null, e);
				}
		    }
		}
	}

	/**
	 * If the engine is running it is closed, with m_bNoMoreWaitAck held true until then. The
	 * configured service is stopped even when the engine was already stopped.
	 */
	public int Stop(boolean bWaitIbQueueDone) throws WPSException {
		Log.d("AWSENDER", String.format("IBClient:: Stop %s", GetStatus()));

		m_bNoMoreWaitAck = true;
		FrameBufferBase.STATUS s;
		if (Global.dlcapPool.dlcap == null) {
			s = FrameBufferBase.STATUS.STATUS_STOP;
		} else {
			s = Global.dlcapPool.dlcap.GetStatus();
		}
		if (FrameBufferBase.STATUS.STATUS_STOP != s) {
			Global.dlcapPool.dlcap.Close();
			WaitIbQueueDone(bWaitIbQueueDone);
		}

		m_bNoMoreWaitAck = false;
		if (m_SvcPkgContext != null && m_SvcClass != null)
			m_SvcPkgContext.stopService(new Intent(m_SvcPkgContext, m_SvcClass));
		return RETURN(0);
	}

	public int Pause()
	{
		Log.d("AWSENDER", String.format("IBClient:: Pause %s", GetStatus()));
		Global.dlcapPool.dlcap.Pause();
		return RETURN(0);
	}

	public void RefreshScreenImage() throws WPSException {
		Log.v("AWSENDER", "IBClient:: RefreshScreenImage");
		Global.dlcapPool.dlcap.RefreshScreen();
	}

	public void SetCursorPosition(POINT point) {
		Log.d("AWSENDER", String.format("IBClient:: SetCursorPosition (%d,%d)", point.x, point.y));
		Global.dlcapPool.dlcap.SetCursorPosition(point);
	}

	/**
	 * Not connected gives DISCONNECTED. A missing engine gives STOP. Otherwise the engine state is
	 * mapped one-to-one, and anything unknown becomes DISCONNECTED.
	 */
	public STATUS GetStatus() {
		STATUS status;
		if (IsConnected()) {
			if (Global.dlcapPool.dlcap != null) {
				switch (Global.dlcapPool.dlcap.GetStatus()) {
				case STATUS_STOP:
					status = STATUS.STATUS_STOP;
					break;
				case STATUS_PLAY:
					status = STATUS.STATUS_PLAY;
					break;
				case STATUS_PAUSE:
					status = STATUS.STATUS_PAUSE;
					break;
				default:
					status = STATUS.STATUS_DISCONNECTED;
					break;
				}
			} else 
				status = STATUS.STATUS_STOP;
		} else
			status = STATUS.STATUS_DISCONNECTED;
		return status;
	}

	public int GetFrameCount()
	{
		return m_nFrameCount;
	}

	public long GetDataCount()
	{
		return m_ldbDataCount;
	}

	/**
	 * Stops capture first, logging rather than throwing on failure, and then closes the socket
	 * through the base class.
	 */
	@Override
	public void CloseConnect()
	{
		Log.d("AWSENDER", "IBClient:: CloseConnect");

		try {
			Stop(false);
		} catch (WPSException e) {
			Log.e("AWSENDER", "IBClient:: ", e);
		}

		super.CloseConnect();
	}

	@Override
	public void OnConnectClose()
	{
		Log.w("AWSENDER", "IBClient:: IB socket disconnected!");
		super.OnConnectClose();
	}

	/**
	 * The buffer for each socket is kept in m_mapHandshake and is not cleared here, so bytes read
	 * by an earlier call remain. Success needs all 12 bytes to equal "wppib", two zero bytes,
	 * IB_ACK and four zero bytes; a timeout, an empty read, an incomplete buffer or a mismatch
	 * returns -1. When the handshake is disabled it returns 0 right after the base handshake.
	 */
	@Override
	protected int HandShake(SocketChannel sock)
	{
		super.HandShake(sock);

		int result = 0;

		if (!m_bIbHandshake)
			return 0;
		if (null == m_mapHandshake.get(sock))
			m_mapHandshake.put(sock, ByteBuffer.allocate(12));

		try {
			int nLen = ReadSocketTimeout(sock, m_mapHandshake.get(sock), 10000);
			if (0 == nLen)
				return -1;
		} catch (WPSException e) {
			return -1;
		}

		// Expected handshake: "wppib" prefix followed by the IB_ACK command.
		byte[] sample = new byte[12];
		sample[0] = 'w';
		sample[1] = 'p';
		sample[2] = 'p';
		sample[3] = 'i';
		sample[4] = 'b';
		sample[7] = IB_ACK;
		ByteBuffer bb = ByteBuffer.wrap(sample);

		if (!m_mapHandshake.get(sock).hasRemaining())
		{
			m_mapHandshake.get(sock).rewind();

			// ByteBuffer.equals compares the remaining bytes, so the rewind makes the comparison
			// cover all 12.
			if (m_mapHandshake.get(sock).equals(bb)) {
				Log.i("AWSENDER", "IBClient:: IB connection handshake OK!");
				result = 0;
			} else {
				result = -1;
			}
		} else {
			result = -1;
		}

		return result;
	}
}
