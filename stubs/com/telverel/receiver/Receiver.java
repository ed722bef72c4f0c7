/*
 * start binds the loopback UDP scan socket and three TCP listeners, runs each accepted connection
 * on its own daemon thread, and records every socket in m_Open, so close() ends all loops through
 * the IOException it causes. Command reads a 12-byte header whose byte 7 is the command and bytes
 * 8 to 11 the payload length, and answers with the same command number; WriteFrame locks the
 * socket because the delayed video-end event is written from another thread. A later video or
 * stop-video raises m_nVideoSerial and cancels a pending end event. Each line logged is kept in
 * m_Lines, which tests poll.
 */
package com.telverel.receiver;

import org.anarres.lzo.LzoDecompressor1x_safe;
import org.anarres.lzo.lzo_uintp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Stand-in for the receiver (a TV box or projector), on this machine's loopback. It answers the
 * scan (UDP 3048), the command channel (3268), the image channel (8080), audio (1688), and
 * prints one line for each request or block it gets. Typed lines: "stop" sends the stop-play
 * event, "close" drops the command connections.
 */
public class Receiver
{
	public static final int SCAN_PORT = 3048, CMD_PORT = 3268, IB_PORT = 8080, AUDIO_PORT = 1688;

	public static class Options
	{
		public String name = "Receiver WPS";
		public String model = "0000000010000001";
		public String loginCode = "";
		public int width = 1024, height = 768, bpp = 32;
		public boolean fbChangeable, ignoreSetFbReply, hardwareScaler, decodeJpeg, key, conference;
	}

	final Options m_Opt;
	final List<String> m_Lines = new CopyOnWriteArrayList<String>();
	final List<Socket> m_CmdSockets = new CopyOnWriteArrayList<Socket>();
	final List<java.io.Closeable> m_Open = new CopyOnWriteArrayList<java.io.Closeable>();
	final byte[] m_Key;
	volatile long m_lAudioBytes = 0;
	volatile int m_nVideoSerial = 0;
	volatile byte[] m_LastPixels = null;

	Receiver(Options opt)
	{
		m_Opt = opt;
		m_Key = ("key-" + System.nanoTime()).getBytes(StandardCharsets.US_ASCII);
	}

	/** Starts the receiver's services in the background. */
	public static Receiver start(Options opt) throws IOException
	{
		final Receiver r = new Receiver(opt);
		InetAddress addr = InetAddress.getLoopbackAddress();
		final DatagramSocket scan = new DatagramSocket(null);
		scan.setReuseAddress(true);
		scan.bind(new InetSocketAddress(addr, SCAN_PORT));
		r.m_Open.add(scan);
		r.Loop("scan", () -> r.Scan(scan));
		try
		{
			r.Serve(addr, CMD_PORT, s -> r.Command(s));
			r.Serve(addr, IB_PORT, s -> r.Image(s));
			r.Serve(addr, AUDIO_PORT, s -> r.Audio(s));
		}
		catch (IOException e)
		{
			// A port in use: free the ones already taken.
			r.close();
			throw e;
		}
		return r;
	}

	interface Job { void run() throws IOException; }
	interface Conn { void run(Socket s) throws IOException; }

	void Loop(String name, final Job job)
	{
		Thread t = new Thread(() -> {
			try
			{
				job.run();
			}
			catch (IOException e)
			{
				// closed
			}
		}, "receiver " + name);
		t.setDaemon(true);
		t.start();
	}

	void Serve(InetAddress addr, int port, final Conn conn) throws IOException
	{
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(addr, port));
		m_Open.add(ss);
		Loop("accept " + port, () -> {
			while (true)
			{
				final Socket s = ss.accept();
				m_Open.add(s);
				Loop("conn " + port, () -> {
					try
					{
						conn.run(s);
					}
					finally
					{
						s.close();
					}
				});
			}
		});
	}

	public void close()
	{
		for (java.io.Closeable c : m_Open)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/** Every line printed so far. */
	public List<String> lines()
	{
		return m_Lines;
	}

	/** The decompressed pixels of the last LZO block. */
	public byte[] lastPixels()
	{
		return m_LastPixels;
	}

	public long audioBytes()
	{
		return m_lAudioBytes;
	}

	void Log(String line)
	{
		System.out.println("receiver: " + line);
		m_Lines.add(line);
	}

	void Scan(DatagramSocket scan) throws IOException
	{
		byte[] buf = new byte[512];
		while (true)
		{
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			scan.receive(p);
			if (!"WPSSCAN".equals(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII)))
				continue;
			Log("scan from " + p.getAddress().getHostAddress());
			byte[] a = ("WPSANNOUNCE|" + m_Opt.name + "|" + m_Opt.model + "|" + (m_Opt.loginCode.isEmpty() ? 1 : 0))
					.getBytes(StandardCharsets.UTF_8);
			scan.send(new DatagramPacket(a, a.length, p.getSocketAddress()));
		}
	}

	// ---- command channel ----

	static void WriteFrame(Socket s, String prefix, int cmd, byte[] payload) throws IOException
	{
		ByteBuffer f = ByteBuffer.allocate(12 + payload.length);
		f.put(prefix.getBytes(StandardCharsets.US_ASCII)).put((byte) cmd).putInt(payload.length).put(payload);
		synchronized (s)
		{
			s.getOutputStream().write(f.array());
			s.getOutputStream().flush();
		}
	}

	byte[] Cap(int nResultBytes)
	{
		int flags = (m_Opt.fbChangeable ? 1 : 0) | (m_Opt.ignoreSetFbReply ? 2 : 0) | (m_Opt.hardwareScaler ? 4 : 0)
				| (m_Opt.decodeJpeg ? 8 : 0) | (m_Opt.key ? 16 : 0);
		return ByteBuffer.allocate(nResultBytes + 6).position(nResultBytes).putShort((short) m_Opt.width)
				.putShort((short) m_Opt.height).put((byte) m_Opt.bpp).put((byte) flags).array();
	}

	static byte[] Int(int n)
	{
		return ByteBuffer.allocate(4).putInt(n).array();
	}

	void Command(Socket s) throws IOException
	{
		m_CmdSockets.add(s);
		DataInputStream in = new DataInputStream(s.getInputStream());
		try
		{
			while (true)
			{
				byte[] h = new byte[12];
				in.readFully(h);
				ByteBuffer hb = ByteBuffer.wrap(h);
				int cmd = h[7] & 0xFF;
				byte[] p = new byte[hb.getInt(8)];
				in.readFully(p);
				ByteBuffer pb = ByteBuffer.wrap(p);
				byte[] reply;
				switch (cmd)
				{
				case 0x01:
					String code = new String(p, StandardCharsets.UTF_8);
					if (!m_Opt.loginCode.isEmpty() && !m_Opt.loginCode.equals(code))
					{
						Log("login refused");
						reply = Int(-6528110);
					}
					else
					{
						Log("login ok");
						byte[] cap = Cap(4);
						reply = Arrays.copyOf(cap, cap.length + (m_Opt.key ? m_Key.length : 0));
						if (m_Opt.key)
							System.arraycopy(m_Key, 0, reply, cap.length, m_Key.length);
					}
					break;
				case 0x02:
					Log("logout");
					reply = Int(0);
					break;
				case 0x03:
					Log("device cap");
					reply = Cap(0);
					break;
				case 0x04:
					int w = pb.getShort(), hh = pb.getShort(), bpp = pb.get(), cs = pb.get();
					if (w > m_Opt.width || hh > m_Opt.height)
					{
						Log("set frame buffer " + w + "x" + hh + " refused");
						reply = Int(-1);
						break;
					}
					if (m_Opt.fbChangeable)
						m_Opt.bpp = bpp;
					Log("set frame buffer " + w + "x" + hh + " bpp=" + bpp + " cs=" + cs + " -> bpp=" + m_Opt.bpp);
					reply = ByteBuffer.allocate(10).putInt(0).putShort((short) m_Opt.width)
							.putShort((short) m_Opt.height).put((byte) m_Opt.bpp).put((byte) cs).array();
					break;
				case 0x05:
					Log("start play image split=" + (p[0] & 0xFF));
					reply = Int(1);
					break;
				case 0x06:
					Log("stop play image split=" + (p[0] & 0xFF));
					reply = Int(0);
					break;
				case 0x07:
					Log("check ncc");
					reply = Int(m_Opt.conference ? 255 : 0);
					break;
				case 0x08:
					reply = Int(0);
					Video(s, p);
					break;
				case 0x09:
					Log("stop video");
					m_nVideoSerial++;
					reply = Int(0);
					break;
				default:
					Log("unknown command " + cmd);
					reply = Int(-1);
					break;
				}
				WriteFrame(s, "wppcmd\0", cmd, reply);
			}
		}
		finally
		{
			m_CmdSockets.remove(s);
		}
	}

	/** Checks the video's container, then reports its end: 0 when it plays, 1 on a format error. */
	void Video(final Socket s, byte[] v)
	{
		String fmt = Container(v);
		Log("video " + v.length + " bytes " + (fmt == null ? "format error" : fmt));
		final int serial = ++m_nVideoSerial;
		final byte info = (byte) (fmt == null ? 1 : 0);
		Loop("video", () -> {
			try
			{
				Thread.sleep(300);
			}
			catch (InterruptedException e)
			{
			}
			if (serial == m_nVideoSerial)
			{
				Log("video stopped " + info);
				WriteFrame(s, "wppcmd\0", 0x89, new byte[] { info });
			}
		});
	}

	static String Container(byte[] v)
	{
		String head = new String(v, 0, Math.min(v.length, 12), StandardCharsets.ISO_8859_1);
		if (head.length() >= 8 && head.startsWith("ftyp", 4))
			return "mp4";
		if (head.length() >= 12 && head.startsWith("RIFF") && head.startsWith("AVI ", 8))
			return "avi";
		if (v.length >= 4 && (v[0] & 0xFF) == 0x1A && (v[1] & 0xFF) == 0x45 && (v[2] & 0xFF) == 0xDF && (v[3] & 0xFF) == 0xA3)
			return "mkv";
		if (v.length > 188 && v[0] == 0x47 && v[188] == 0x47)
			return "ts";
		if (v.length >= 4 && v[0] == 0 && v[1] == 0 && v[2] == 1 && (v[3] & 0xFF) == 0xBA)
			return "mpg";
		return null;
	}

	/** Sends the stop-play event on each command connection. */
	public void stopPlay() throws IOException
	{
		for (Socket s : m_CmdSockets)
			WriteFrame(s, "wppcmd\0", 0x86, new byte[] { (byte) 0x80 });
		Log("sent stop");
	}

	/** Drops each command connection. */
	public void dropCommand() throws IOException
	{
		for (Socket s : m_CmdSockets)
			s.close();
		Log("closed command connection");
	}

	// ---- image channel ----

	void Image(Socket s) throws IOException
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		while (true)
		{
			byte[] tag = new byte[7];
			in.readFully(tag);
			String t = new String(tag, StandardCharsets.US_ASCII);
			if (t.equals("wppib\0\0"))
			{
				int cmd = in.readUnsignedByte();
				byte[] p = new byte[in.readInt()];
				in.readFully(p);
				if (cmd == 0x20)
					Log("key " + (Arrays.equals(p, m_Key) ? "ok" : "wrong"));
			}
			else if (t.equals("AWINDIB"))
				Block(s, in);
			else
			{
				Log("image channel: bad data");
				return;
			}
		}
	}

	void Block(Socket s, DataInputStream in) throws IOException
	{
		int bpp = in.readUnsignedByte(), fmt = in.readUnsignedByte();
		in.readUnsignedByte();
		in.readInt();
		int x1 = in.readShort(), y1 = in.readShort(), x2 = in.readShort(), y2 = in.readShort();
		int orgBytes = in.readInt(), chksum = in.readInt(), orgLen = in.readInt(), compLen = in.readInt();
		byte[] vsmk = new byte[8];
		in.readFully(vsmk);
		byte[] data = new byte[compLen];
		in.readFully(data);
		int serial = in.readInt(), split = in.readUnsignedByte();
		in.readShort();
		in.readShort();
		byte[] tail = new byte[33];
		in.readFully(tail);
		List<String> errors = new ArrayList<String>();
		if (chksum != x1 + y1 + x2 + y2 + orgBytes)
			errors.add("checksum");
		if (!new String(tail, 27, 6, StandardCharsets.US_ASCII).equals("IBTAIL"))
			errors.add("tail");
		CRC32 crc = new CRC32();
		String name;
		if (fmt == 4)
		{
			name = "JPEG";
			java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null)
				errors.add("not a JPEG");
			else
				name += " " + img.getWidth() + "x" + img.getHeight();
			crc.update(data);
		}
		else
		{
			name = "LZO";
			byte[] out = new byte[orgLen];
			lzo_uintp outLen = new lzo_uintp(orgLen);
			int r = new LzoDecompressor1x_safe().decompress(data, 0, compLen, out, 0, outLen);
			if (r != 0 || outLen.value != orgLen)
				errors.add("decompressed " + outLen.value + " of " + orgLen);
			crc.update(out, 0, Math.min(outLen.value, orgLen));
			m_LastPixels = out;
		}
		Log(String.format("block %d,%d-%d,%d %s bpp=%d split=%d org=%d comp=%d serial=%d crc=%08x %s", x1, y1, x2, y2,
				name, bpp, split, orgLen, compLen, serial, crc.getValue(), errors.isEmpty() ? "ok" : errors));
		WriteFrame(s, "wppib\0\0", 0x10, Int(serial));
	}

	// ---- audio ----

	void Audio(Socket s) throws IOException
	{
		byte[] buf = new byte[8192];
		long n = 0;
		int r;
		while ((r = s.getInputStream().read(buf)) > 0)
		{
			n += r;
			m_lAudioBytes += r;
		}
		Log("audio " + n + " bytes");
	}

	/** Options: --name N --model M --code C --size WxH --bpp B --fbchangeable --ignoresetfbreply
	 * --scaler --jpeg --key --conference */
	public static void main(String[] args) throws IOException
	{
		Options o = new Options();
		for (int i = 0; i < args.length; i++)
		{
			switch (args[i])
			{
			case "--name": o.name = args[++i]; break;
			case "--model": o.model = args[++i]; break;
			case "--code": o.loginCode = args[++i]; break;
			case "--size":
				String[] wh = args[++i].split("x");
				o.width = Integer.parseInt(wh[0]);
				o.height = Integer.parseInt(wh[1]);
				break;
			case "--bpp": o.bpp = Integer.parseInt(args[++i]); break;
			case "--fbchangeable": o.fbChangeable = true; break;
			case "--ignoresetfbreply": o.ignoreSetFbReply = true; break;
			case "--scaler": o.hardwareScaler = true; break;
			case "--jpeg": o.decodeJpeg = true; break;
			case "--key": o.key = true; break;
			case "--conference": o.conference = true; break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		Receiver r = start(o);
		System.out.println("receiver: listening on " + InetAddress.getLoopbackAddress().getHostAddress() + "; type stop or close");
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = stdin.readLine()) != null)
		{
			if (line.trim().equals("stop"))
				r.stopPlay();
			else if (line.trim().equals("close"))
				r.dropCommand();
		}
		r.close();
	}
}
