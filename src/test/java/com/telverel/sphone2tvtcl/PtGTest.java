/*
 * Tests PtG playback against the Receiver: a three-page file of solid red, green and blue 64x48
 * pages is written with PtGFileWriter, picked in FileBrowser and handed to PtG through
 * onActivityResult. Pages are recognised by the CRC32 the Receiver prints for each decoded block,
 * together with PtG's "n/3" page label. The tests cover play running through the pages, the
 * navigation buttons, refusal in conference mode, files that the Receiver's options rule out, and
 * a refused frame buffer followed by a retry of the same pick. One PtG activity is kept per test
 * in ptg and released in tearDown.
 */
package com.telverel.sphone2tvtcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.telverel.receiver.Receiver;
import com.telverel.util.PtGFileWriter;
import com.telverel.util.PtGPlayerJniWrapper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class PtGTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opaque ARGB red, green and blue, one per page; crc and the thumbnail check index the same
	 * table.
	 */
	private static final int[] COLORS = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF };
	private final Receiver.Options opts = new Receiver.Options();
	private PtG ptg;
	private TextView page;

	@After
	public void tearDown()
	{
		// PtG is only built inside open, so a test that never got that far has no player to
		// release.
		if (ptg != null)
			ptg.ptgPlayer.PtGP_Release();
		Session.end();
		// m_PtGContext is static, so it is cleared to keep this test's PtG out of the next test.
		Global.m_PtGContext = null;
	}

	/** Picks the file in FileBrowser, entering its folder, and hands the result to PtG; gives that result. */
	private Intent open(String name, int pxfmt) throws Exception
	{
		File dir = tmp.newFolder();
		new File(dir, "sub").mkdir();
		new File(dir, "sub/notes.txt").createNewFile();
		PtGFileWriter.Write(new File(dir, "sub/" + name), pxfmt, 64, 48, COLORS);
		FileBrowser fb = Robolectric.buildActivity(FileBrowser.class,
				new Intent().putExtra("type", "PtG").putExtra("folder", dir.getPath())).setup().get();
		// Entry 1 of the starting folder is sub/, and clicking it enters the folder instead of
		// picking a result.
		assertEquals("sub/", fb.getListAdapter().getItem(1));
		fb.getListView().performItemClick(null, 1, 1);
		assertEquals(2, fb.getListAdapter().getCount());
		assertEquals(name, fb.getListAdapter().getItem(1));
		fb.getListView().performItemClick(null, 1, 1);
		// Clicking the file picks it and finishes FileBrowser; its result code and intent are read
		// back from the shadow below.
		assertTrue(fb.isFinishing());
		// PtG is built once per test; a later open feeds the new pick to the same activity, as the
		// refusal test does three times.
		if (ptg == null)
		{
			ptg = Robolectric.buildActivity(PtG.class).setup().get();
			page = ptg.findViewById(R.id.TextViewPageNum);
		}
		ptg.onActivityResult(0, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
		// The intent is returned so a test can feed the same pick to PtG again without
		// FileBrowser.
		return shadowOf(fb).getResultIntent();
	}

	private static String crc(int i) throws Exception
	{
		CRC32 crc = new CRC32();
		// The CRC is taken over the page bytes PtGFileWriter makes at 32 bits per pixel, formatted
		// as 8 hex digits plus " ok" to match the end of a Receiver block line.
		crc.update(PtGFileWriter.Page(32, 64, 48, COLORS[i]));
		return String.format("crc=%08x ok", crc.getValue());
	}

	private static String firstBlock()
	{
		for (String line : Session.receiver.lines())
			if (line.startsWith("block"))
				return line;
		return "";
	}

	/** Waits until the stand-in's last block is page i and the label shows "i+1/3". */
	private void waitShowing(int i) throws Exception
	{
		String crc = crc(i);
		Session.waitFor(() -> {
			// Only the latest block line counts, so an earlier block of the same page does not end
			// the wait.
			String last = "";
			for (String line : Session.receiver.lines())
				if (line.startsWith("block"))
					last = line;
			// Both must hold: the Receiver decoded page i and the label reads i+1 of 3, e.g. "3/3"
			// for i = 2.
			return last.contains(crc) && page.getText().toString().equals((i + 1) + "/3");
		}, 5000);
	}

	private static boolean shows(String message)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a null message into the text "null", so the check gives false
		// instead of throwing.
		return d != null && String.valueOf(shadowOf(d).getMessage()).contains(message);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void playsThePagesMovesBetweenThemAndStops() throws Exception
	{
		opts.fbChangeable = true;
		Session.login(opts);
		open("deck.ptg", 32);
		// Right after opening, play runs on to the last page, index 2, shown as "3/3".
		waitShowing(2);
		// The first block spans 543-480+1 = 64 by 407-360+1 = 48 pixels, the page's size, sent as
		// 32-bit LZO and holding page 0.
		assertTrue(firstBlock().startsWith("block 480,360-543,407 LZO bpp=32"));
		assertTrue(firstBlock().contains(crc(0)));
		Gallery thumbs = ptg.findViewById(R.id.GalleryThumb);
		assertEquals(3, thumbs.getAdapter().getCount());
		// Entry 1 of the thumbnails is the green page, so its bitmap holds that colour.
		assertEquals(COLORS[1], ptg.vecThumb.get(1).getPixel(64, 48));
		int width = ptg.getWindow().getDecorView().getWidth();
		// Each button needs a width and must end within the window's width, so none is pushed off
		// screen.
		for (int id : new int[] { R.id.ImageButtonPgUp, R.id.ImageButtonPrev, R.id.ImageButtonNext, R.id.ImageButtonPgDown,
				R.id.ImageButtonHome, R.id.ImageButtonPlayStop, R.id.ImageButtonOpen })
		{
			View button = ptg.findViewById(id);
			int[] at = new int[2];
			button.getLocationInWindow(at);
			assertTrue("on screen: " + button.getContentDescription(), button.getWidth() > 0 && at[0] + button.getWidth() <= width);
		}
		ptg.findViewById(R.id.ImageButtonHome).performClick();
		waitShowing(0);
		ptg.findViewById(R.id.ImageButtonPgDown).performClick();
		waitShowing(1);
		ptg.findViewById(R.id.ImageButtonPlayStop).performClick();
		// PlayStop ends play: the Receiver logs "stop play image" and PtG's state becomes
		// STATE_STOP.
		Session.waitFor(() -> Session.saw("stop play image") && ptg.m_State == PtG.STATE.STATE_STOP, 5000);
	}

	@Test
	public void pageButtonInConferenceModeShowsTheMessageAndKeepsThePage() throws Exception
	{
		opts.fbChangeable = true;
		Session.login(opts);
		open("deck.ptg", 32);
		Session.waitFor(() -> Session.saw("block"), 5000);
		ptg.findViewById(R.id.ImageButtonHome).performClick();
		waitShowing(0);
		// Set only after page 0 is showing, so the following PgDown is the first action that meets
		// conference mode.
		opts.conference = true;
		ptg.findViewById(R.id.ImageButtonPgDown).performClick();
		Session.waitFor(() -> shows("conference mode"), 5000);
		// The player's current page is still 0, so the refused PgDown did not move it.
		assertEquals(0, ptg.ptgPlayer.GetPtGPropertyInt(PtGPlayerJniWrapper.PtGPropID.PtGPT_CURR_PAGE_NUM.ordinal()));
	}

	@Test
	public void refusesFilesTheReceiverCannotShow() throws Exception
	{
		opts.fbChangeable = true;
		Session.login(opts);
		// A .ptg2 file written with pixel format 32 | 0x100 is refused with a dialog containing
		// -6528325.
		open("deck.ptg2", 32 | 0x100);
		Session.waitFor(() -> shows("-6528325"), 5000);
		open("deck24.ptg", 24);
		Session.waitFor(() -> shows("Color depth of this PtG file is not compatible"), 5000);
		// With a fixed 16-bit frame buffer on the Receiver, a 32-bit file is refused before play
		// starts: the state is STATE_CLOSE and no "start play image" is logged.
		opts.fbChangeable = false;
		opts.bpp = 16;
		open("deck.ptg", 32);
		Session.waitFor(() -> shows(ptg.getString(R.string.STR_IDX_PTG_formateFail)), 5000);
		assertEquals(PtG.STATE.STATE_CLOSE, ptg.m_State);
		assertFalse(Session.saw("start play image"));
	}

	@Test
	public void aRefusedFrameBufferStopsAndTheSameFileCanBePickedAgain() throws Exception
	{
		opts.fbChangeable = true;
		// A Receiver width of 32 is narrower than the 64-pixel page, and the frame buffer setting
		// is refused.
		opts.width = 32;
		Session.login(opts);
		Intent picked = open("deck.ptg", 32);
		Session.waitFor(() -> shows(ptg.getString(R.string.STR_IDX_PTG_FBSettomgFail)) && Session.saw("stop play image"), 5000);
		// The pause gives any block sent after the refusal time to reach the Receiver's log before
		// checking that none did.
		Thread.sleep(300);
		assertFalse(Session.saw("block"));
		assertEquals(PtG.STATE.STATE_CLOSE, ptg.m_State);
		opts.width = 1024;
		// The same pick is fed back once the width is 1024, and play then runs through to "3/3".
		ptg.onActivityResult(0, Activity.RESULT_OK, picked);
		waitShowing(2);
	}
}
