/*
 * Runs a request/reply protocol over one connection, matching replies by command byte. Request is
 * synchronized, so only one request waits at a time. It records the expected command in
 * m_nReplyCmd, writes the frame and polls m_Replies, which OnCommand fills as frames arrive.
 * OnCommand hands the two stop events to the provider on fresh threads and logs and drops other
 * unmatched commands. Login stores the capability byte and key, which the capability queries and
 * GetKey then read.
 */
package com.telverel.wps;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The command channel: each request is one frame, its reply one frame with the same command
 * byte. The receiver also sends events unasked (stop play image, video stopped).
 */
public class CmdClient extends ProtocolBase
{
	/**
	 * Request command bytes; each reply carries the same byte as its request.
	 */
	public static final int CMD_LOGIN = 0x01;
	public static final int CMD_LOGOUT = 0x02;
	public static final int CMD_DEVICE_CAP = 0x03;
	public static final int CMD_SET_FB = 0x04;
	public static final int CMD_START_PLAY_IMAGE = 0x05;
	public static final int CMD_STOP_PLAY_IMAGE = 0x06;
	public static final int CMD_CHECK_NCC = 0x07;
	public static final int CMD_START_VIDEO = 0x08;
	public static final int CMD_STOP_VIDEO = 0x09;
	/**
	 * Sent on the image socket by AwRdpProvider.NoticeKeyToIb, not through Request.
	 */
	public static final int CMD_KEY = 0x20;
	/**
	 * Event bytes the receiver sends unasked: 0x06 and 0x09 with the high bit set.
	 */
	public static final int EVT_STOP_PLAY_IMAGE = 0x86;
	public static final int EVT_VIDEO_STOPPED = 0x89;

	// Capability flags, as the receiver sends them after its display size and depth.
	public static final int CAP_FB_CHANGEABLE = 1;
	public static final int CAP_IGNORE_SET_FB_REPLY = 2;
	public static final int CAP_HARDWARE_SCALER = 4;
	public static final int CAP_DECODE_JPEG = 8;
	public static final int CAP_GET_KEY = 16;

	/**
	 * Seven bytes including the trailing NUL, matching the length given to SetCmdPrefix.
	 */
	public static final byte[] PREFIX = "wppcmd\0".getBytes(StandardCharsets.US_ASCII);

	private final AwRdpProvider m_Provider;
	private final LinkedBlockingQueue<byte[]> m_Replies = new LinkedBlockingQueue<byte[]>();
	/**
	 * Command byte of the request in flight; -1 before the first request, so no frame counts as a
	 * reply until then.
	 */
	private int m_nReplyCmd = -1;
	/**
	 * Bit set of CAP_ flags from the last login or device-cap reply; 0 until then, so every
	 * capability query answers false.
	 */
	private int m_nCapFlags = 0;
	private byte[] m_Key = new byte[0];

	public CmdClient(AwRdpProvider provider)
	{
		m_Provider = provider;
		SetCmdPrefix(PREFIX, 7);
		// Every command byte from 0 to 255 gets a listener that leads into OnCommand, so all
		// dispatch is decided there.
		for (int i = 0; i < 256; ++i)
		{
			// Copied into a final local because the anonymous listener cannot capture the loop
			// variable.
			final int cmd = i;
			m_EventCommandTable[i] = new EventCommandPtr();
			m_EventCommandTable[i].setOnEventListener(new EventCommandPtr.EventCommand()
			{
				public int function(byte[] commandData)
				{
					return OnCommand(cmd, commandData);
				}
			});
		}
	}

	private int OnCommand(final int cmd, final byte[] data)
	{
		// Any other byte counts as a reply only if it matches the request in flight; a late reply
		// to an earlier request is logged and dropped.
		if (cmd == EVT_STOP_PLAY_IMAGE || cmd == EVT_VIDEO_STOPPED)
		{
			// Events run off the reader thread, so their handlers can send requests.
			new Thread("CmdClient event")
			{
				public void run()
				{
					// Event payloads may be empty: a stop-image event then defaults to split 0x80,
					// and a video-stopped event to a one-byte zero array.
					if (cmd == EVT_STOP_PLAY_IMAGE)
						m_Provider.OnStopPlayImage(data.length > 0 ? data[0] : (byte) 0x80);
					else
						m_Provider.OnStopVideo(data.length > 0 ? data : new byte[1]);
				}
			}.start();
		}
		else if (cmd == m_nReplyCmd)
			m_Replies.add(data);
		else
			Log.w("AWSENDER", "CmdClient:: unexpected command " + cmd);
		return 0;
	}

	public int OpenConnect(String strIP) throws WPSException
	{
		Vector<Short> vecPort = new Vector<Short>();
		vecPort.add(WPSClient.CMD_PORT);
		return OpenConnect(strIP, vecPort, false, 10);
	}

	@Override
	public void OnConnectClose()
	{
		// Forwards to the provider, whose base version stops image capture.
		m_Provider.OnConnectClose();
	}

	/** Sends one request and waits for its reply. */
	protected synchronized ByteBuffer Request(int cmd, byte[] payload, String szFunction) throws WPSException
	{
		if (GetSocket() == null)
			throw new WPSException(-6526000, szFunction, "not connected", null);
		// Stale replies left by an earlier timed-out request are cleared before the new command is
		// registered.
		m_Replies.clear();
		m_nReplyCmd = cmd;
		WriteFrame(GetSocket(), cmd, payload);
		try
		{
			// 100 polls of 100 ms allow about 10 s before the timeout error -6528203; after each
			// empty poll a closed socket fails the request sooner.
			for (int i = 0; i < 100; i++)
			{
				byte[] reply = m_Replies.poll(100, TimeUnit.MILLISECONDS);
				if (reply != null)
					return ByteBuffer.wrap(reply);
				if (GetSocket() == null)
					throw new WPSException(-6526000, szFunction, "connection closed", null);
			}
		}
		catch (InterruptedException e)
		{
			throw new WPSException(-6526000, szFunction, null, e);
		}
		throw new WPSException(-6528203, szFunction, null, null);
	}

	private int RequestResult(int cmd, byte[] payload, String szFunction) throws WPSException
	{
		// The first four bytes of every reply are the int result, big-endian by ByteBuffer's
		// default order.
		return Request(cmd, payload, szFunction).getInt();
	}

	private void ReadCap(ByteBuffer reply, DeviceCapType cap)
	{
		// After the result: width and height as unsigned 16-bit, one depth byte and one flag byte;
		// e.g. bytes 07 80 04 38 give 1920 by 1080.
		cap.CUR_DISP_W = reply.getShort() & 0xFFFF;
		cap.CUR_DISP_H = reply.getShort() & 0xFFFF;
		cap.CUR_DISP_ACTUAL_BPP = reply.get();
		m_nCapFlags = reply.get() & 0xFF;
	}

	/** Logs in with the code; the receiver's capabilities and key are kept. */
	public void Login(String szLoginCode, DeviceCapType cap) throws WPSException
	{
		ByteBuffer reply = Request(CMD_LOGIN, szLoginCode.getBytes(StandardCharsets.UTF_8), "Login");
		int nResult = reply.getInt();
		if (nResult != 0)
			throw new WPSException(nResult, "Login", null, null);
		ReadCap(reply, cap);
		// The key is whatever follows the flag byte, and may be empty.
		m_Key = Arrays.copyOfRange(reply.array(), reply.position(), reply.limit());
	}

	public void Logout() throws WPSException
	{
		RequestResult(CMD_LOGOUT, new byte[0], "Logout");
	}

	public void GetDeviceCap(DeviceCapType cap) throws WPSException
	{
		ReadCap(Request(CMD_DEVICE_CAP, new byte[0], "GetDeviceCap"), cap);
	}

	/** Asks for a frame buffer; the accepted values are written back into the buffers. */
	public void SetFrameBuffer(ShortBuffer usWidth, ShortBuffer usHeight, ByteBuffer ucActualBpp,
			ByteBuffer ucColorSpace) throws WPSException
	{
		// Six bytes: 16-bit width and height, then depth and color space.
		ByteBuffer req = ByteBuffer.allocate(6);
		req.putShort(usWidth.get(0)).putShort(usHeight.get(0)).put(ucActualBpp.get(0)).put(ucColorSpace.get(0));
		ByteBuffer reply = Request(CMD_SET_FB, req.array(), "SetFrameBuffer");
		int nResult = reply.getInt();
		if (nResult != 0)
			throw new WPSException(nResult, "SetFrameBuffer", null, null);
		// Absolute puts at index 0 leave positions alone; the rewinds then reset any position the
		// caller left.
		usWidth.put(0, reply.getShort());
		usHeight.put(0, reply.getShort());
		ucActualBpp.put(0, reply.get());
		ucColorSpace.put(0, reply.get());
		((Buffer) usWidth).rewind();
		((Buffer) usHeight).rewind();
		((Buffer) ucActualBpp).rewind();
		((Buffer) ucColorSpace).rewind();
	}

	/** 1 when the receiver accepts, 0 when it refuses; throws the busy error (-6528101). */
	public int StartPlayImage(byte ucSplit) throws WPSException
	{
		int nResult = RequestResult(CMD_START_PLAY_IMAGE, new byte[] { ucSplit }, "StartPlayImage");
		if (nResult < 0)
			throw new WPSException(nResult, "StartPlayImage", null, null);
		return nResult;
	}

	/** Asks the receiver to stop; with bNotify the provider's OnStopPlayImage follows. */
	public int StopPlayImage(byte ucSplit, boolean bNotify) throws WPSException
	{
		int nResult = RequestResult(CMD_STOP_PLAY_IMAGE, new byte[] { ucSplit }, "StopPlayImage");
		// The result is returned whatever bNotify is; OnStopPlayImage runs on the calling thread
		// after the reply has arrived.
		if (bNotify)
			m_Provider.OnStopPlayImage(ucSplit);
		return nResult;
	}

	/** 255 when the receiver is in conference mode. */
	public int CheckNCC() throws WPSException
	{
		return RequestResult(CMD_CHECK_NCC, new byte[0], "CheckNCC");
	}

	/** Sends a video file to the receiver to play; the end comes as OnStopVideo. */
	public int StartVideo(byte[] fileData) throws WPSException
	{
		// The file bytes form the whole payload; the reply holds only a result, and the end
		// arrives later as EVT_VIDEO_STOPPED.
		return RequestResult(CMD_START_VIDEO, fileData, "StartVideo");
	}

	public int StopVideo() throws WPSException
	{
		return RequestResult(CMD_STOP_VIDEO, new byte[0], "StopVideo");
	}

	public boolean IsFrameBufferChangeable()
	{
		// Each query tests one bit of m_nCapFlags; e.g. flags 0x0C answer true only for the
		// hardware scaler and JPEG decoding.
		return (m_nCapFlags & CAP_FB_CHANGEABLE) != 0;
	}

	public boolean IsIgnoreSetFbReply()
	{
		return (m_nCapFlags & CAP_IGNORE_SET_FB_REPLY) != 0;
	}

	public boolean IsHardwareScaler()
	{
		return (m_nCapFlags & CAP_HARDWARE_SCALER) != 0;
	}

	public boolean CanDecodeJpeg()
	{
		return (m_nCapFlags & CAP_DECODE_JPEG) != 0;
	}

	public boolean IsGetKey()
	{
		return (m_nCapFlags & CAP_GET_KEY) != 0;
	}

	public byte[] GetKey()
	{
		// Returns the stored array itself, which is empty before a successful login.
		return m_Key;
	}
}
