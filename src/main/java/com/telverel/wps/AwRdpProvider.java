package com.telverel.wps;

import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * One session with a receiver: the command channel, and the image channel that StartPlayImage
 * opens with the settings that SetPlayImage stored.
 */
public class AwRdpProvider extends WPSClient
{
	public CmdClient m_CmdClient;
	protected DeviceCapType m_DeviceCap = new DeviceCapType();
	protected IBClient m_IBClient = null;
	protected String m_strHost = null;
	protected FileOutputStream m_Input = null;

	// The settings of SetPlayImage.
	protected View m_hCapWnd;
	protected boolean m_bBitBltCap;
	protected boolean m_bCursorMode;
	protected int m_nLargeFactor = 1;
	protected IBClient.TRI_BOOL m_tbMaintainAR = IBClient.TRI_BOOL.TRUE;
	protected int m_nCapScr;
	protected boolean m_b32BppAlpha;
	protected boolean m_bCapLayer;
	protected int m_nRectDist;
	protected int m_nColorFormat = CF_24BPP;
	protected boolean m_bAvoidScanRace = true;
	protected int m_nIbQueueSize = 4;
	protected int m_nMaxFrameTime;
	protected int m_nMaxFPS;
	protected int m_nJpegQuality = 85;
	protected int m_nIbBufSize;
	protected int m_nImageCodec = IC_DEFAULT;
	protected int m_nIbHandshake;
	protected int m_nDevWidth;
	protected short m_usDevHeight;
	protected int m_nRotateDegree;

	public AwRdpProvider() throws WPSException
	{
		m_CmdClient = new CmdClient(this);
	}

	/** Connects to the receiver at szIP and logs in with the code. */
	public void Login(String szIP, String szLoginCode) throws WPSException
	{
		m_strHost = szIP;
		m_CmdClient.OpenConnect(szIP);
		try
		{
			m_CmdClient.Login(szLoginCode, m_DeviceCap);
		}
		catch (WPSException e)
		{
			m_CmdClient.CloseConnect();
			throw e;
		}
	}

	public void Logout() throws WPSException
	{
		try
		{
			StopIB();
			m_CmdClient.Logout();
		}
		finally
		{
			m_CmdClient.CloseConnect();
		}
	}

	public boolean IsHardwareScaler()
	{
		return m_CmdClient.IsHardwareScaler();
	}

	/** LZO always; JPEG when the receiver decodes it. */
	public boolean CanDevDecode(IBClient.IB_FORMAT fmt)
	{
		if (fmt == IBClient.IB_FORMAT.LZO_FMT)
			return true;
		return fmt == IBClient.IB_FORMAT.JPEG_FMT && m_CmdClient.CanDecodeJpeg();
	}

	/**
	 * Stores the settings of the next StartPlayImage. A large factor n sends 1/n of the window for
	 * the receiver to enlarge; nIbBufSize 0 keeps IBClient's buffer size; nDevWidth and usDevHeight 0
	 * take the receiver's display size.
	 */
	public void SetPlayImage(View hCapWnd, boolean bBitBltCap, boolean bCursorMode, int nLargeFactor,
			IBClient.TRI_BOOL tbMaintainAR, int nCapScr, boolean b32BppAlpha, boolean bCapLayer,
			int nRectDist, int nColorFormat, boolean bAvoidScanRace, int nIbQueueSize, int nMaxFrameTime,
			int nMaxFPS, int nJpegQuality, int nIbBufSize, int nImageCodec, int nIbHandshake,
			int nDevWidth, short usDevHeight, int nRotateDegree)
	{
		m_hCapWnd = hCapWnd;
		m_bBitBltCap = bBitBltCap;
		m_bCursorMode = bCursorMode;
		m_nLargeFactor = Math.max(1, nLargeFactor);
		m_tbMaintainAR = tbMaintainAR;
		m_nCapScr = nCapScr;
		m_b32BppAlpha = b32BppAlpha;
		m_bCapLayer = bCapLayer;
		m_nRectDist = nRectDist;
		m_nColorFormat = nColorFormat;
		m_bAvoidScanRace = bAvoidScanRace;
		m_nIbQueueSize = nIbQueueSize;
		m_nMaxFrameTime = nMaxFrameTime;
		m_nMaxFPS = nMaxFPS;
		m_nJpegQuality = nJpegQuality;
		m_nIbBufSize = nIbBufSize;
		m_nImageCodec = nImageCodec;
		m_nIbHandshake = nIbHandshake;
		m_nDevWidth = nDevWidth;
		m_usDevHeight = usDevHeight;
		m_nRotateDegree = nRotateDegree;
	}

	/** Asks the receiver to play, then captures and sends with the stored settings. */
	public int StartPlayImage(final byte ucSplit) throws WPSException
	{
		if (m_CmdClient.StartPlayImage(ucSplit) == 0)
			throw new WPSException(-6528302, "StartPlayImage", null, null);
		StopIB();
		IBClient ib = new IBClient()
		{
			@Override
			protected int IBCallback(IMAGE_BLOCK pImageBlock) throws WPSException
			{
				int nLen = super.IBCallback(pImageBlock);
				if (nLen < 0)
					OnIBFailed(this, ucSplit);
				return nLen;
			}
		};
		ib.SetWindowCapture(m_hCapWnd, m_bBitBltCap);
		ib.SetCursorMode(m_bCursorMode);
		ib.SetScreenCapture(m_nCapScr);
		ib.SetCapLayer(m_bCapLayer);
		ib.SetRectDist(m_nRectDist);
		ib.Set16BitRGB(m_nColorFormat == CF_16BPP_565);
		ib.SetAvoidScanRace(m_bAvoidScanRace);
		ib.SetIbQueueSize(m_nIbQueueSize);
		ib.SetMaxFrameTime(m_nMaxFrameTime);
		ib.SetMaxFPS(m_nMaxFPS);
		ib.SetJpegQuality(m_nJpegQuality);
		if (m_nIbBufSize > 0)
			ib.SetIbBufSize(m_nIbBufSize);
		ib.SetIbHandshake(m_nIbHandshake != 0);
		Vector<Short> vecPort = new Vector<Short>();
		vecPort.add(IB_PORT);
		m_IBClient = ib;
		IBClient.IB_FORMAT fmt = (m_nImageCodec == IC_DEFAULT && CanDevDecode(IBClient.IB_FORMAT.JPEG_FMT))
				? IBClient.IB_FORMAT.JPEG_FMT : IBClient.IB_FORMAT.LZO_FMT;
		try
		{
			ib.OpenConnect(Address(), vecPort, false);
			if (m_CmdClient.IsGetKey())
				NoticeKeyToIb(m_CmdClient, ib.GetSocket());
			ib.Start(m_nDevWidth > 0 ? m_nDevWidth : m_DeviceCap.CUR_DISP_W,
					m_usDevHeight > 0 ? m_usDevHeight : m_DeviceCap.CUR_DISP_H,
					(byte) (m_nColorFormat == CF_16BPP_565 ? 16 : 32), ucSplit, fmt, m_b32BppAlpha,
					1.0f / m_nLargeFactor, m_nRotateDegree, m_tbMaintainAR);
		}
		catch (WPSException e)
		{
			// The receiver already plays: it is told to stop again.
			StopIB();
			m_CmdClient.StopPlayImage(ucSplit, false);
			throw e;
		}
		OnStartPlayImage(ucSplit);
		return 0;
	}

	private InetAddress Address() throws WPSException
	{
		try
		{
			return InetAddress.getByName(m_strHost);
		}
		catch (IOException e)
		{
			throw new WPSException(-6528204, "StartPlayImage", m_strHost, e);
		}
	}

	/** Stops capture and asks the receiver to stop; OnStopPlayImage follows. */
	public int StopPlayImage(byte ucSplit) throws WPSException
	{
		StopIB();
		return m_CmdClient.StopPlayImage(ucSplit, true);
	}

	private void StopIB()
	{
		if (m_IBClient != null)
			m_IBClient.CloseConnect();
		m_IBClient = null;
	}

	/** A block could not be sent: play stops and OnSendIBError reports it. */
	private void OnIBFailed(final IBClient ib, final byte ucSplit)
	{
		new Thread("AwRdpProvider IB error")
		{
			public void run()
			{
				if (ib != m_IBClient)
					return;
				StopIB();
				try
				{
					m_CmdClient.StopPlayImage(ucSplit, false);
				}
				catch (WPSException e)
				{
					Log.e("AWSENDER", "AwRdpProvider:: ", e);
				}
				OnSendIBError();
			}
		}.start();
	}

	/** Sends the login key as the first frame on the image socket. */
	public void NoticeKeyToIb(CmdClient cmdClient, SocketChannel s) throws WPSException
	{
		byte[] key = cmdClient.GetKey();
		ByteBuffer frame = ByteBuffer.allocate(ProtocolBase.HEADER_SIZE + key.length);
		frame.put("wppib\0\0".getBytes(StandardCharsets.US_ASCII)).put((byte) CmdClient.CMD_KEY)
				.putInt(key.length).put(key).flip();
		try
		{
			while (frame.hasRemaining())
				s.write(frame);
		}
		catch (IOException e)
		{
			throw new WPSException(-6526000, "NoticeKeyToIb", null, e);
		}
	}

	/** Opens the remote-input device when the system has one. */
	public void InitInput()
	{
		File dev = new File("/dev/uinput");
		try
		{
			if (m_Input == null && dev.canWrite())
				m_Input = new FileOutputStream(dev);
		}
		catch (IOException e)
		{
			Log.e("AWSENDER", "AwRdpProvider:: ", e);
		}
	}

	public void CleanUpInput()
	{
		try
		{
			if (m_Input != null)
				m_Input.close();
		}
		catch (IOException e)
		{
			Log.e("AWSENDER", "AwRdpProvider:: ", e);
		}
		m_Input = null;
	}

	public void OnStartPlayImage(byte pucSplit)
	{
	}

	/** The receiver stopped play (or was asked to): capture stops too. */
	public void OnStopPlayImage(byte pucSplit)
	{
		StopIB();
	}

	public void OnStopVideo(byte[] STOP_INFO)
	{
	}

	public void OnConnectClose()
	{
		StopIB();
	}

	public void OnSendIBError()
	{
	}
}
