/*
 * Tests window mirroring end to end, and the capture pipeline on its own. Two tests log in through
 * Session, press Browser's Menu key and read the Receiver's first "block" log line for format,
 * size and serial. The third drives a DLCapPool directly on a small red and blue view, checking
 * rotation, scaling, changed-rectangle blocks and the B,G,R,X pixel bytes. Native graphics mode
 * makes the views really draw their colours. tearDown ends the session and closes any capturer
 * left open in the shared global pool.
 */
package com.telverel.sphone2tvtcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telverel.receiver.Receiver;
import com.telverel.util.RECT;
import com.telverel.util.SIZE;
import com.telverel.wps.DLCAP_IB_FUNC;
import com.telverel.wps.DLCap;
import com.telverel.wps.DLCapPool;
import com.telverel.wps.FrameBufferBase;
import com.telverel.wps.IMAGE_BLOCK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MirrorTest
{
	@After
	public void tearDown()
	{
		Session.end();
		// dlcapPool is a static field, so its capturer outlives the test and is closed here before
		// the next test starts.
		if (com.telverel.wps.Global.dlcapPool.dlcap != null)
			com.telverel.wps.Global.dlcapPool.dlcap.Close();
	}

	/** Logs in, presses Browser's Menu key and waits for the first block; the window's size in bytes. */
	static int mirror(Receiver.Options opt) throws Exception
	{
		Session.login(opt);
		Browser browser = Robolectric.buildActivity(Browser.class).setup().get();
		browser.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Session.waitFor(() -> Session.saw("block "), 5000);
		View root = browser.findViewById(R.id.screen).getRootView();
		// At 32 bits per pixel each pixel is 4 bytes, so a 480x800 window would give 1,536,000;
		// the first test matches this against the block's org= field.
		return root.getWidth() * root.getHeight() * 4;
	}

	@Test
	public void menuStreamsTheWindowAsLzoUntilTheReceiverStops() throws Exception
	{
		int nBytes = mirror(new Receiver.Options());
		String line = Session.receiver.lines().stream().filter(l -> l.startsWith("block ")).findFirst().get();
		assertTrue(line, line.contains(" LZO ") && line.contains(" bpp=32 ") && line.contains(" org=" + nBytes + " ")
				&& line.contains(" serial=1 ") && line.endsWith(" ok"));
		Session.receiver.stopPlay();
		// A stop sent from the Receiver side must bring the shared capturer to STATUS_STOP within
		// 5 s.
		Session.waitFor(() -> com.telverel.wps.Global.dlcapPool.dlcap.GetStatus() == FrameBufferBase.STATUS.STATUS_STOP, 5000);
	}

	@Test
	public void jpegWhenTheReceiverDecodesIt() throws Exception
	{
		Receiver.Options opt = new Receiver.Options();
		// decodeJpeg on the Receiver's options makes the block go as JPEG instead of LZO.
		opt.decodeJpeg = true;
		mirror(opt);
		String line = Session.receiver.lines().stream().filter(l -> l.startsWith("block ")).findFirst().get();
		assertTrue(line, line.contains(" JPEG ") && line.endsWith(" ok"));
	}

	static String Rect(IMAGE_BLOCK b)
	{
		// Corners are inclusive, so "0,0-9,19 800" is 10x20 pixels, which at 4 bytes a pixel is
		// 800 bytes.
		return b.rectIB.left + "," + b.rectIB.top + "-" + b.rectIB.right + "," + b.rectIB.bottom + " " + b.lBytes;
	}

	@Test
	public void captureRotatesScalesAndSendsOnlyWhatChanged() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout view = new FrameLayout(activity);
		view.setBackgroundColor(Color.RED);
		View left = new View(activity);
		left.setBackgroundColor(Color.BLUE);
		view.addView(left, new FrameLayout.LayoutParams(20, 20));
		activity.setContentView(view, new ViewGroup.LayoutParams(40, 20));
		// The callback adds to these lists while the test polls them through Session.waitFor;
		// copy-on-write lists let both sides add and read without locking.
		final List<IMAGE_BLOCK> blocks = new CopyOnWriteArrayList<IMAGE_BLOCK>();
		final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
		DLCAP_IB_FUNC callback = new DLCAP_IB_FUNC();
		callback.setOnFunctionListener((b, p) -> {
			// The pixel array is cloned so each entry keeps that block's pixels even if the buffer
			// is refilled for a later block.
			frames.add(b.pFB.array().clone());
			blocks.add(new IMAGE_BLOCK(b));
			// Returning 0 keeps capture going; from the third block on it returns -1, and the test
			// waits for STATUS_STOP after that third block.
			return blocks.size() < 3 ? 0 : -1;
		});
		DLCapPool pool = new DLCapPool();
		pool.SetWindowCapture(view, false);
		pool.SetRotateDegree(90);
		pool.SetBitCount((byte) 32);
		// The 40x20 view turned by 90 degrees is 20x40, which Open scales to 10x20, half in each
		// direction.
		pool.Open(callback, null, 10, 20);
		assertTrue(pool.dlcap.Start());
		Session.waitFor(() -> blocks.size() == 1, 5000);
		assertEquals("0,0-9,19 800", Rect(blocks.get(0)));
		// Turned clockwise, the blue left half is the top half; bytes are B,G,R,X.
		byte[] blue = { -1, 0, 0, -1 }, red = { 0, 0, -1, -1 }, green = { 0, -1, 0, -1 };
		assertArrayEquals(blue, Arrays.copyOfRange(frames.get(0), 0, 4));
		// Offset 760 is pixel 190 (760 / 4), which is row 19, column 0 of a 10-pixel-wide frame:
		// the bottom-left corner, which is red.
		assertArrayEquals(red, Arrays.copyOfRange(frames.get(0), 760, 764));
		left.setBackgroundColor(Color.GREEN);
		Session.waitFor(() -> blocks.size() == 2, 5000);
		// Only the blue child turned green, which after rotation is rows 0 to 9, so the block is
		// 10x10 pixels, 400 bytes.
		assertEquals("0,0-9,9 400", Rect(blocks.get(1)));
		// The slice starts at offset 8, so IBMask's output lands at array index 8, where it is
		// read back.
		ByteBuffer buf = ByteBuffer.allocate(88);
		buf.position(8);
		// RECT(3, 9, 3, 10) is column 3, rows 9 and 10: two pixels, 8 bytes, across the border,
		// green in row 9 and red in row 10.
		DLCap.IBMask(buf.slice(), frames.get(1), new SIZE(10, 20), new RECT(3, 9, 3, 10), blocks.get(1).nColorFormat);
		assertArrayEquals(new byte[] { 0, -1, 0, -1, 0, 0, -1, -1 }, Arrays.copyOfRange(buf.array(), 8, 16));
		// RefreshScreen makes the next block the whole 10x20 frame even though nothing changed;
		// that third block is where the callback returns -1.
		pool.dlcap.RefreshScreen();
		Session.waitFor(() -> pool.dlcap.GetStatus() == FrameBufferBase.STATUS.STATUS_STOP, 5000);
		assertEquals("0,0-9,19 800", Rect(blocks.get(2)));
	}
}
