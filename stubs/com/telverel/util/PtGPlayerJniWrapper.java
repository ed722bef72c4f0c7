package com.telverel.util;

import android.util.Log;

import com.telverel.sphone2tvtcl.PtG;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.lzo_uintp;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native PtG player (a renderer). It reads a plain PtG file: big-endian ints
 * version, width, height, pixel format, page count; then each page, for 32|0x100 an int length
 * and the JPEG bytes, else the raw little-endian pixels (16: RGB1555, 16|0x100: RGB565, 32: BGRA).
 * Playing sends the current page as an image block on m_Socket, then the next one every second.
 */
public class PtGPlayerJniWrapper
{
	public enum PtGPropID { PtGPT_PTG_VERSION, PtGPT_PTG_W, PtGPT_PTG_H, PtGPT_PTG_PXFMT, PtGPT_TOTAL_PAGE, PtGPT_CURR_PAGE_NUM, PtGPT_PLAYER_STATUS, PtGPT_IS_SENDER, PtGPT_STAY_END };
	public enum PtGP_STATE { PtGP_STATE_CLOSE, PtGP_STATE_STOP, PtGP_STATE_PLAYING, PtGP_STATE_PAUSE };

	static final int PXFMT_JPEG = 32 | 0x100;
	static final int THUMB_W = 128, THUMB_H = 96;

	public PtG m_Context;
	public SocketChannel m_Socket;

	private ScheduledExecutorService m_Exec;
	private ScheduledFuture<?> m_Tick;
	private final int[] m_Set = new int[PtGPropID.values().length];
	private int m_nVersion, m_nWidth, m_nHeight, m_nPxfmt;
	private byte[][] m_Pages;
	private int m_nPage;
	private int m_nSerial;
	private PtGP_STATE m_State = PtGP_STATE.PtGP_STATE_CLOSE;

	public void PtGP_Init()
	{
		m_Exec = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "PtG player");
			t.setDaemon(true);
			return t;
		});
	}

	/** 1 when the file was read. */
	public int PtGP_Open(String szPath)
	{
		Log.v("AWSENDER", "PtGPlayerJniWrapper:: PtGP_Open " + szPath);
		PtGP_Close();
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(szPath))))
		{
			int nVersion = in.readInt(), w = in.readInt(), h = in.readInt(), nPxfmt = in.readInt();
			byte[][] pages = new byte[in.readInt()][];
			for (int i = 0; i < pages.length; i++)
			{
				pages[i] = new byte[nPxfmt == PXFMT_JPEG ? in.readInt() : w * h * ((nPxfmt & 0xFF) / 8)];
				in.readFully(pages[i]);
			}
			synchronized (this)
			{
				m_nVersion = nVersion;
				m_nWidth = w;
				m_nHeight = h;
				m_nPxfmt = nPxfmt;
				m_Pages = pages;
				m_nPage = 0;
				m_State = PtGP_STATE.PtGP_STATE_STOP;
			}
			return 1;
		}
		catch (IOException e)
		{
			Log.e("AWSENDER", "PtGPlayerJniWrapper:: ", e);
			return 0;
		}
	}

	public synchronized void PtGP_Close()
	{
		if (m_Tick != null)
			m_Tick.cancel(false);
		m_Pages = null;
		m_State = PtGP_STATE.PtGP_STATE_CLOSE;
	}

	public void PtGP_Release()
	{
		PtGP_Close();
		m_Exec.shutdown();
	}

	/** Sends the current page, then the next one every second. */
	public synchronized void PtGP_Play()
	{
		if (m_Pages == null || m_State == PtGP_STATE.PtGP_STATE_PLAYING)
			return;
		m_State = PtGP_STATE.PtGP_STATE_PLAYING;
		Show(m_nPage);
		m_Tick = m_Exec.scheduleWithFixedDelay(this::Advance, 1000, 1000, TimeUnit.MILLISECONDS);
	}

	private synchronized void Advance()
	{
		if (m_State != PtGP_STATE.PtGP_STATE_PLAYING)
			return;
		if (m_nPage + 1 < m_Pages.length)
			Show(m_nPage + 1);
		else
		{
			m_Tick.cancel(false);
			if (m_Set[PtGPropID.PtGPT_STAY_END.ordinal()] == 0)
				m_State = PtGP_STATE.PtGP_STATE_STOP;
		}
	}

	/** 1 when it paused: it was playing, or already paused on a page. */
	public synchronized int PtGP_Pause()
	{
		if (m_State != PtGP_STATE.PtGP_STATE_PLAYING && m_State != PtGP_STATE.PtGP_STATE_PAUSE)
			return 0;
		if (m_Tick != null)
			m_Tick.cancel(false);
		m_State = PtGP_STATE.PtGP_STATE_PAUSE;
		return 1;
	}

	public synchronized void PtGP_Resume()
	{
		if (m_State == PtGP_STATE.PtGP_STATE_PAUSE)
			PtGP_Play();
	}

	public synchronized void PtGP_GoToPage(int nPage)
	{
		if (m_Pages != null && nPage >= 0 && nPage < m_Pages.length)
			Show(nPage);
	}

	public synchronized void PtGP_NextPage()
	{
		PtGP_GoToPage(m_nPage + 1);
	}

	public synchronized void PtGP_NextItem()
	{
		PtGP_GoToPage(m_nPage + 1);
	}

	public synchronized void PtGP_PrevItem()
	{
		PtGP_GoToPage(m_nPage - 1);
	}

	public synchronized int GetPtGPropertyInt(int nId)
	{
		switch (PtGPropID.values()[nId])
		{
		case PtGPT_PTG_VERSION: return m_nVersion;
		case PtGPT_PTG_W: return m_nWidth;
		case PtGPT_PTG_H: return m_nHeight;
		case PtGPT_PTG_PXFMT: return m_nPxfmt;
		case PtGPT_TOTAL_PAGE: return m_Pages == null ? 0 : m_Pages.length;
		case PtGPT_CURR_PAGE_NUM: return m_nPage;
		case PtGPT_PLAYER_STATUS: return m_State.ordinal();
		default: return m_Set[nId];
		}
	}

	public synchronized void SetPtGPropertyInt(int nId, int nValue)
	{
		m_Set[nId] = nValue;
	}

	/**
	 * A 128x96 thumbnail of the page: RGB565 for the 16-bit formats, else B,G,R,A bytes a pixel
	 * (PtG swaps bytes 0 and 2 into the R,G,B,A of ARGB_8888). With data null only the sizes.
	 */
	public synchronized void PtGP_GetPageThumb(int nPage, byte[] data, int[] nDataSize, int[] nWidth, int[] nHeight)
	{
		int nBytes = (m_nPxfmt & 0xFF) == 16 ? 2 : 4;
		nWidth[0] = THUMB_W;
		nHeight[0] = THUMB_H;
		nDataSize[0] = THUMB_W * THUMB_H * nBytes;
		if (data == null)
			return;
		BufferedImage img = null;
		try
		{
			if (m_nPxfmt == PXFMT_JPEG)
				img = ImageIO.read(new ByteArrayInputStream(m_Pages[nPage]));
		}
		catch (IOException e)
		{
			Log.e("AWSENDER", "PtGPlayerJniWrapper:: ", e);
			return;
		}
		ByteBuffer out = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0; y < THUMB_H; y++)
		{
			for (int x = 0; x < THUMB_W; x++)
			{
				int c = Pixel(m_Pages[nPage], img, x * m_nWidth / THUMB_W, y * m_nHeight / THUMB_H);
				if (nBytes == 2)
					out.putShort((short) (((c >> 8) & 0xF800) | ((c >> 5) & 0x07E0) | ((c >> 3) & 0x1F)));
				else
					out.putInt(c);
			}
		}
	}

	/** The ARGB colour of a page's pixel. */
	private int Pixel(byte[] page, BufferedImage img, int x, int y)
	{
		if (img != null)
			return img.getRGB(x, y);
		ByteBuffer p = ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN);
		int i = y * m_nWidth + x;
		if (m_nPxfmt == 32)
			return p.getInt(i * 4);
		int v = p.getShort(i * 2) & 0xFFFF;
		if (m_nPxfmt == 16)
			return 0xFF000000 | ((v & 0x7C00) << 9) | ((v & 0x03E0) << 6) | ((v & 0x1F) << 3);
		return 0xFF000000 | ((v & 0xF800) << 8) | ((v & 0x07E0) << 5) | ((v & 0x1F) << 3);
	}

	/** Makes the page current and has it sent. */
	private void Show(final int nPage)
	{
		m_nPage = nPage;
		final byte[] page = m_Pages[nPage];
		m_Exec.execute(() -> Send(page, nPage));
	}

	/** Sends the page as one image block, laid out as IBClient.WriteImageBlock does. */
	private void Send(byte[] page, int nPage)
	{
		SocketChannel s = m_Socket;
		if (s == null)
			return;
		int nBpp = m_nPxfmt & 0xFF;
		int nOrg = m_nWidth * m_nHeight * nBpp / 8;
		byte[] data = page;
		int nComp = page.length;
		if (m_nPxfmt != PXFMT_JPEG)
		{
			data = new byte[nOrg + nOrg / 16 + 64 + 3];
			lzo_uintp outLen = new lzo_uintp();
			new LzoCompressor1x_1().compress(page, 0, page.length, data, 0, outLen);
			nComp = outLen.value;
		}
		short x1 = (short) m_Context.m_nPtGShiftX, y1 = (short) m_Context.m_nPtGShiftY;
		short x2 = (short) (x1 + m_nWidth - 1), y2 = (short) (y1 + m_nHeight - 1);
		ByteBuffer b = ByteBuffer.allocate(88 + nComp);
		b.put("AWINDIB".getBytes(StandardCharsets.US_ASCII)).put((byte) nBpp)
				.put((byte) (m_nPxfmt == PXFMT_JPEG ? 4 : 2)).put((byte) 0).putInt(0);
		b.putShort(x1).putShort(y1).putShort(x2).putShort(y2).putInt(nOrg).putInt(x1 + y1 + x2 + y2 + nOrg);
		b.putInt(nOrg).putInt(nComp).put("VSMK".getBytes(StandardCharsets.US_ASCII)).putInt(20070810);
		b.put(data, 0, nComp).putInt(++m_nSerial).put((byte) 0x80).putShort((short) 1).putShort((short) 1);
		b.position(b.position() + 27);
		b.put("IBTAIL".getBytes(StandardCharsets.US_ASCII)).flip();
		try
		{
			synchronized (s)
			{
				while (b.hasRemaining())
					s.write(b);
			}
		}
		catch (IOException e)
		{
			Log.w("AWSENDER", "PtGPlayerJniWrapper:: page not sent: " + e);
			return;
		}
		m_Context.ShowPageNum(nPage + 1);
	}
}
