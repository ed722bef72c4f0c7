/*
 * Owns one socket at a time. OpenConnect closes any previous socket and tries the ports in order
 * until one connects and passes HandShake. Unless write-only, it then starts a daemon reader on
 * that socket. Subclasses set the prefix with SetCmdPrefix, fill both handler tables, and may
 * override HandShake and OnConnectClose. The reader stops on the first bad prefix or I/O error and
 * tears down only if its socket is still the current one.
 */
package com.telverel.wps;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Vector;

/**
 * A connection that speaks frames: a 7-byte prefix, one command byte, four bytes that give the
 * length of the payload after them. Unless write-only, a reader thread hands each frame's payload
 * to m_RecvDataTable[cmd] to read and then to m_EventCommandTable[cmd].
 */
public class ProtocolBase
{
	/**
	 * 7 prefix bytes + 1 command byte + 4 length bytes.
	 */
	public static final int HEADER_SIZE = 12;

	protected SocketChannel m_Socket = null;
	/**
	 * Indexed by the unsigned command byte, so every value 0..255 has a slot; null slots are
	 * skipped.
	 */
	protected RecvDataPtr[] m_RecvDataTable = new RecvDataPtr[256];
	protected EventCommandPtr[] m_EventCommandTable = new EventCommandPtr[256];
	protected byte[] m_CmdPrefix = new byte[7];
	private Thread m_Reader = null;

	protected void SetCmdPrefix(byte[] prefix, int nLen)
	{
		// nLen must be 7: ReadFrames compares exactly seven bytes with this array, and
		// WriteFrame's header size assumes seven.
		m_CmdPrefix = Arrays.copyOf(prefix, nLen);
	}

	/** Connects to the first port that accepts and passes HandShake; 0 on success. */
	public int OpenConnect(String strIP, Vector<Short> vecPort, boolean bWriteOnly, int nTimeoutSec)
			throws WPSException
	{
		CloseSocket();
		for (short port : vecPort)
		{
			SocketChannel s = null;
			try
			{
				s = SocketChannel.open();
				// & 0xFFFF reads the short as unsigned, so (short) -1 becomes port 65535; a
				// time-out of 0 waits without limit.
				s.socket().connect(new InetSocketAddress(strIP, port & 0xFFFF), nTimeoutSec * 1000);
				s.socket().setTcpNoDelay(true);
				if (HandShake(s) == 0)
				{
					m_Socket = s;
					break;
				}
				s.close();
			}
			catch (IOException e)
			{
				Log.w("AWSENDER", "ProtocolBase:: connect " + strIP + ":" + port + " " + e);
				try
				{
					if (s != null)
						s.close();
				}
				catch (IOException e2)
				{
				}
			}
		}
		if (m_Socket == null)
			throw new WPSException(-6528204, "OpenConnect", strIP, null);
		if (!bWriteOnly)
		{
			// The reader keeps its own channel, so a later OpenConnect that swaps m_Socket does
			// not redirect it.
			final SocketChannel sock = m_Socket;
			m_Reader = new Thread("ProtocolBase reader")
			{
				public void run()
				{
					ReadFrames(sock);
				}
			};
			m_Reader.setDaemon(true);
			m_Reader.start();
		}
		return RETURN(0);
	}

	private void ReadFrames(SocketChannel sock)
	{
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE);
		try
		{
			while (true)
			{
				header.clear();
				ReadSocket(sock, header);
				byte[] h = header.array();
				if (!Arrays.equals(Arrays.copyOf(h, 7), m_CmdPrefix))
					throw new WPSException(-6526000, "ReadFrames", "bad frame prefix", null);
				int cmd = h[7] & 0xFF;
				// getInt reads bytes 8..11 big-endian; a negative length becomes an empty payload.
				ByteBuffer payload = ByteBuffer.allocate(Math.max(header.getInt(8), 0));
				// A reader returning non-zero is taken to have consumed the payload itself, and
				// whatever it left in the buffer up to its position goes on to the event handler.
				// Otherwise the whole payload is read here, from the buffer's start.
				if (m_RecvDataTable[cmd] == null || m_RecvDataTable[cmd].call(payload) == 0)
				{
					payload.clear();
					ReadSocket(sock, payload);
				}
				if (m_EventCommandTable[cmd] != null)
					m_EventCommandTable[cmd].call(Arrays.copyOf(payload.array(), payload.position()));
			}
		}
		catch (WPSException e)
		{
			Log.i("AWSENDER", "ProtocolBase:: reader ends: " + e.getMessage());
		}
		// The reader of a replaced connection exits quietly instead of closing the new one.
		if (sock == m_Socket)
		{
			CloseConnect();
			OnConnectClose();
		}
	}

	/** Reads until buf is full; throws when the connection ends. */
	public int ReadSocket(SocketChannel s, ByteBuffer buf) throws WPSException
	{
		int nTotal = 0;
		try
		{
			while (buf.hasRemaining())
			{
				int n = s.read(buf);
				if (n < 0)
					throw new WPSException(-6526000, "ReadSocket", "connection closed", null);
				nTotal += n;
			}
		}
		catch (IOException e)
		{
			throw new WPSException(-6526000, "ReadSocket", null, e);
		}
		return nTotal;
	}

	/** Reads what arrives within nTimeoutMs into buf, up to its limit; 0 on time-out. */
	public int ReadSocketTimeout(SocketChannel s, ByteBuffer buf, int nTimeoutMs) throws WPSException
	{
		try
		{
			// Stream reads honour SO_TIMEOUT while SocketChannel.read does not, hence the socket's
			// InputStream; buf must be array-backed.
			s.socket().setSoTimeout(nTimeoutMs);
			InputStream in = s.socket().getInputStream();
			int nTotal = 0;
			while (buf.hasRemaining())
			{
				int n = in.read(buf.array(), buf.arrayOffset() + buf.position(), buf.remaining());
				if (n < 0)
					throw new WPSException(-6526000, "ReadSocketTimeout", "connection closed", null);
				buf.position(buf.position() + n);
				nTotal += n;
			}
			return nTotal;
		}
		catch (SocketTimeoutException e)
		{
			// Bytes read before the time-out stay in buf, as its position shows.
			return 0;
		}
		catch (IOException e)
		{
			throw new WPSException(-6526000, "ReadSocketTimeout", null, e);
		}
	}

	/** Writes one frame on s. */
	public void WriteFrame(SocketChannel s, int cmd, byte[] payload) throws WPSException
	{
		ByteBuffer frame = ByteBuffer.allocate(HEADER_SIZE + payload.length);
		frame.put(m_CmdPrefix).put((byte) cmd).putInt(payload.length).put(payload).flip();
		try
		{
			// Locks the channel so frames from several threads do not interleave; write may need
			// several passes.
			synchronized (s)
			{
				while (frame.hasRemaining())
					s.write(frame);
			}
		}
		catch (IOException e)
		{
			throw new WPSException(-6526000, "WriteFrame", null, e);
		}
	}

	protected int HandShake(SocketChannel sock)
	{
		return 0;
	}

	public SocketChannel GetSocket()
	{
		return m_Socket;
	}

	public boolean IsConnected()
	{
		return m_Socket != null && m_Socket.isConnected();
	}

	public void CloseConnect()
	{
		CloseSocket();
	}

	private void CloseSocket()
	{
		SocketChannel s = m_Socket;
		// Cleared before closing, so IsConnected and the reader's check see the socket gone.
		m_Socket = null;
		if (s != null)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
				Log.e("AWSENDER", "ProtocolBase:: ", e);
			}
		}
	}

	/** Called when the peer closes the connection. */
	public void OnConnectClose()
	{
	}

	protected int RETURN(int n)
	{
		return n;
	}
}
