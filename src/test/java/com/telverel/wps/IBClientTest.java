/*
 * Tests IBClient, which turns captured image blocks into what the Receiver gets. Unit tests
 * override WriteImageBlock to see how an oversized block is cut into row bands, check the
 * aspect-kept output size and the rectangle header with its offsets and checksum, and run the
 * connect handshake against a one-shot local server. Two end-to-end tests mirror Browser through
 * Session: a full frame of random bytes goes as one LZO block, and a failed send stops play and
 * shows the timeout message.
 */
package com.telverel.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import com.telverel.receiver.Receiver;
import com.telverel.sphone2tvtcl.Browser;
import com.telverel.sphone2tvtcl.R;
import com.telverel.sphone2tvtcl.Session;
import com.telverel.util.RECT;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class IBClientTest
{
	@After
	public void tearDown()
	{
		// Mirror points this static context at its Browser, so it is cleared to keep that Browser
		// out of the next test.
		com.telverel.sphone2tvtcl.Global.m_FunctionContext = null;
		Session.end();
		if (Global.dlcapPool.dlcap != null)
			Global.dlcapPool.dlcap.Close();
	}

	static IMAGE_BLOCK Block(int left, int top, int right, int bottom, int nBytesPP)
	{
		IMAGE_BLOCK b = new IMAGE_BLOCK();
		b.rectIB = new RECT(left, top, right, bottom);
		// Corners are inclusive: Block(0, 7, 9, 109, 4) is 10 by 103 pixels, 4120 bytes.
		b.lBytes = (right - left + 1) * (bottom - top + 1) * nBytesPP;
		b.nColorFormat = FrameBufferBase.COLOR_FORMAT.CF_32BPP_X888;
		b.pFB = ByteBuffer.allocate(b.lBytes);
		b.lMilliseconds = 40;
		return b;
	}

	@Test
	public void aBlockOverTheMaximumGoesAsBandsExceptInJpeg() throws Exception
	{
		final List<int[]> bands = new ArrayList<int[]>();
		IBClient ib = new IBClient()
		{
			@Override
			protected int WriteImageBlock(IMAGE_BLOCK b)
			{
				bands.add(new int[] { b.rectIB.top, b.rectIB.bottom, b.lBytes, b.lMilliseconds });
				return 1;
			}
		};
		ib.m_nMaxRectSize = 1000;
		ib.m_SelectFmt = IBClient.IB_FORMAT.LZO_FMT;
		// Rows are 10 x 4 = 40 bytes, so a 1000-byte maximum fits 25 rows; 103 rows go as 25, 25,
		// 25, 25 and 3, and with each write returning 1 the callback returns 5.
		assertEquals(5, ib.IBCallback(Block(0, 7, 9, 109, 4)));
		int nTop = 7;
		for (int[] band : bands)
		{
			assertEquals(nTop, band[0]);
			assertEquals((band[1] - band[0] + 1) * 10 * 4, band[2]);
			// Only the first band carries the block's 40 ms; the rest carry 0.
			assertEquals(nTop == 7 ? 40 : 0, band[3]);
			nTop = band[1] + 1;
		}
		// The bands follow each other with no gap and end after row 109.
		assertEquals(110, nTop);
		bands.clear();
		ib.m_SelectFmt = IBClient.IB_FORMAT.JPEG_FMT;
		ib.IBCallback(Block(0, 7, 9, 109, 4));
		// In JPEG the same block is written whole, as one band.
		assertEquals(1, bands.size());
	}

	@Test
	public void outputSizeKeepsTheAspectRatio() throws Exception
	{
		IBClient ib = new IBClient();
		// Each case is input width and height, then the expected size inside 1920x1080: 2560x1600
		// is bound by height (1080 / 1600 = 0.675, giving 1728x1080), 2000x500 by width (0.96,
		// giving 1920x480), and 800x600 already fits and is kept.
		int[][] cases = { { 2560, 1600, 1728, 1080 }, { 2000, 500, 1920, 480 }, { 800, 600, 800, 600 } };
		for (int[] c : cases)
		{
			java.nio.IntBuffer w = java.nio.IntBuffer.allocate(1), h = java.nio.IntBuffer.allocate(1);
			ib.CalcOutputSize(c[0], c[1], 1920, 1080, true, w, h);
			assertEquals(c[2] + "x" + c[3], w.get(0) + "x" + h.get(0));
		}
	}

	@Test
	public void headerChecksumIsTheSumOfTheWrittenCoordinatesAndSize() throws Exception
	{
		IBClient ib = new IBClient();
		ib.m_strSendBuf = ByteBuffer.allocate(64);
		ib.m_SelectFmt = IBClient.IB_FORMAT.LZO_FMT;
		ib.m_nXOffset = 10;
		ib.m_nYOffset = 20;
		// With offsets 10 and 20 the corners become 10,20-109,69, and the checksum at byte 26 is
		// 10 + 20 + 109 + 69 + 20000 = 20208.
		ib.WriteRectHeader(5, (short) 0, (short) 0, (short) 99, (short) 49, 20000);
		ByteBuffer h = ib.m_strSendBuf;
		int nSum = h.getShort(14) + h.getShort(16) + h.getShort(18) + h.getShort(20) + h.getInt(22);
		assertEquals("10,20-109,69", h.getShort(14) + "," + h.getShort(16) + "-" + h.getShort(18) + "," + h.getShort(20));
		assertEquals(nSum, h.getInt(26));
	}

	static int Connect(final byte[] hello) throws Exception
	{
		// Backlog 1 on loopback: the server takes the single client below.
		try (final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			new Thread(() -> {
				try (Socket s = ss.accept())
				{
					s.getOutputStream().write(hello);
					// Reading one byte keeps the server side open until the client sends or
					// closes.
					s.getInputStream().read();
				}
				catch (IOException e)
				{
				}
			}).start();
			IBClient ib = new IBClient();
			ib.SetIbHandshake(true);
			Vector<Short> ports = new Vector<Short>();
			ports.add((short) ss.getLocalPort());
			try
			{
				return ib.OpenConnect(InetAddress.getLoopbackAddress(), ports, true);
			}
			finally
			{
				// The client is closed in every case, which also ends the server thread's read.
				ib.CloseConnect();
			}
		}
	}

	@Test
	public void handshakeMustMatch() throws Exception
	{
		// The first greeting is accepted and OpenConnect returns 0; the second, a different
		// greeting, makes it throw WPSException.
		assertEquals(0, Connect("wppib\0\0\020\0\0\0\0".getBytes("ISO-8859-1")));
		assertThrows(WPSException.class, () -> Connect("wppcmd\0\020\0\0\0\0".getBytes("ISO-8859-1")));
	}

	/** Logs in, opens Browser as the current screen and presses Menu, until the first block arrives. */
	static Browser Mirror() throws Exception
	{
		Session.login(new Receiver.Options());
		Browser browser = Robolectric.buildActivity(Browser.class).setup().get();
		com.telverel.sphone2tvtcl.Global.m_FunctionContext = browser;
		browser.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Session.waitFor(() -> Session.saw("block "), 5000);
		return browser;
	}

	@Test
	public void anIncompressibleFullFrameGoesAsOneLzoBlock() throws Exception
	{
		Mirror();
		IBClient ib = com.telverel.sphone2tvtcl.Global.wpsClient.m_IBClient;
		// The block covers the whole output, m_nFbWidth by m_nOutHeight pixels at 4 bytes each.
		IMAGE_BLOCK b = Block(0, 0, ib.m_nFbWidth - 1, ib.m_nOutHeight - 1, 4);
		// Seeded random bytes leave LZO nothing to shrink; the return above lBytes and one org=
		// line for the whole frame show it still goes as a single block.
		new java.util.Random(1).nextBytes(b.pFB.array());
		// Cleared so the first line afterwards belongs to this block.
		Session.receiver.lines().clear();
		assertTrue(ib.IBCallback(b) > b.lBytes);
		Session.waitFor(() -> Session.saw("org=" + b.lBytes), 5000);
		assertTrue(Session.receiver.lines().get(0).endsWith(" ok"));
	}

	@Test
	public void aFailedSendStopsPlayAndShowsTimeout() throws Exception
	{
		Browser browser = Mirror();
		// An interrupted write fails at once, like a dropped link, before the reader sees the close.
		Thread.currentThread().interrupt();
		try
		{
			// A one-pixel block of 4 bytes; the failed write makes IBCallback return -10.
			assertEquals(-10, com.telverel.sphone2tvtcl.Global.wpsClient.m_IBClient.IBCallback(Block(0, 0, 0, 0, 4)));
		}
		finally
		{
			// The flag is cleared so the sleeps in Session.waitFor below do not throw
			// InterruptedException.
			Thread.interrupted();
		}
		// The failure must also stop play on the Receiver and leave a dialog with the timeout
		// text.
		Session.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && Session.saw("stop play image"), 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(browser.getString(R.string.STR_IDX_Timeout),
				org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
	}
}
