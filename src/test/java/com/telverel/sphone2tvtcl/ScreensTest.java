/*
 * Tests the Screen, Photo and MediaSender activities against the Receiver. Screen reads a raw
 * B,G,R,X frame file set as the frame-buffer device, sends it with audio until stopped, sends only
 * the changed rectangle when the file changes, and also reads through the native wrapper; another
 * test leaves Screen after play was started on the client. Photo projects a PNG until the Receiver
 * stops play, and MediaSender sends a video file until its end or the Stop button and refuses a
 * file that is not a video. Pixel checks turn the last block's bytes into a set of colours. The
 * @After method resets the globals these tests set.
 */
package com.telverel.sphone2tvtcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.telverel.receiver.Receiver;
import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.wps.FrameBufferBase;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void end()
	{
		Session.end();
		// These static contexts are cleared so no activity from this test stays reachable in the
		// next one.
		Global.m_ScreenContext = Global.m_PhotoContext = Global.m_MediaSenderContext = null;
		com.telverel.wps.Global.bGoToHomeScreen = com.telverel.wps.Global.bAudioProjection = false;
		com.telverel.wps.Global.bUseNativeToReadFB = false;
		// Restores the device path that the first test points at a temporary file.
		com.telverel.wps.Global.strFBDevice = "/dev/graphics/fb0";
		// CleanUpFB lets the next test start without the frame buffer the native path opened.
		WPSUtilJniWrapper.CleanUpFB();
	}

	private static TextView label(Activity a)
	{
		return a.findViewById(R.id.TextViewPlayStop);
	}

	private static void playStop(Activity a)
	{
		a.findViewById(R.id.ImageButtonPlayStop).performClick();
	}

	/** A raw frame of the display's size, B,G,R,X: red left half, blue right half, with a green square at the top left. */
	private File frame(boolean bGreen) throws Exception
	{
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		// Little-endian putInt stores 0xFFFF0000 as bytes 00 00 FF FF, which as B,G,R,X is pure
		// red; 0xFF0000FF gives blue and 0xFF00FF00 green.
		ByteBuffer b = ByteBuffer.allocate(dm.widthPixels * dm.heightPixels * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int y = 0; y < dm.heightPixels; y++)
			for (int x = 0; x < dm.widthPixels; x++)
				b.putInt(bGreen && x < 32 && y < 32 ? 0xFF00FF00 : x < dm.widthPixels / 2 ? 0xFFFF0000 : 0xFF0000FF);
		File f = tmp.newFile();
		Files.write(f.toPath(), b.array());
		return f;
	}

	/** The colours (0xRRGGBB) of the last block the stand-in decompressed. */
	private static Set<Integer> colours()
	{
		byte[] p = Session.receiver.lastPixels();
		Set<Integer> c = new HashSet<Integer>();
		for (int i = 0; i < p.length; i += 4)
			c.add((p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8 | (p[i + 2] & 0xFF) << 16);
		return c;
	}

	private static long count(String prefix)
	{
		// Counts lines that start with prefix, unlike Session.saw, which finds the text anywhere
		// in a line.
		return Session.receiver.lines().stream().filter(l -> l.startsWith(prefix)).count();
	}

	@Test
	public void screenSendsTheFrameBufferAndAudioUntilStopped() throws Exception
	{
		File fb = frame(false);
		com.telverel.wps.Global.strFBDevice = fb.getPath();
		com.telverel.wps.Global.bAudioProjection = true;
		com.telverel.wps.Global.bGoToHomeScreen = true;
		Receiver.Options opt = new Receiver.Options();
		opt.width = 320;
		opt.height = 240; // one block a frame
		Session.login(opt);
		ActivityController<Screen> c = Robolectric.buildActivity(Screen.class).setup();
		Screen screen = c.get();
		playStop(screen);
		// Play is up once the first block arrived, the label turned to "Stop" and audio bytes are
		// flowing.
		Session.waitFor(() -> count("block ") == 1 && label(screen).getText().equals("Stop")
				&& Session.receiver.audioBytes() > 0, 5000);
		// The first block is the whole frame: only the red and blue halves.
		assertEquals(new HashSet<Integer>(Arrays.asList(0xFF0000, 0x0000FF)), colours());
		// A changed frame sends only the changed rectangle.
		Files.move(frame(true).toPath(), fb.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		Session.waitFor(() -> count("block ") == 2, 5000);
		// Only the 32x32 green square changed, so the second block holds green and nothing else.
		assertEquals(Collections.singleton(0x00FF00), colours());

		playStop(screen);
		Session.waitFor(() -> Session.saw("stop play image") && count("audio ") == 1 && label(screen).getText().equals("Play"), 5000);
		// With bGoToHomeScreen set, an intent in the home category was started.
		assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(FrameBufferBase.STATUS.STATUS_STOP, com.telverel.wps.Global.dlcapPool.dlcap.GetStatus());

		// Through the wrapper, whose stand-in reads the file that InitFB opened before the move: no green.
		com.telverel.wps.Global.bUseNativeToReadFB = true;
		playStop(screen);
		// A third block comes after play is restarted, now read through the native wrapper.
		Session.waitFor(() -> count("block ") == 3, 5000);
		assertEquals(new HashSet<Integer>(Arrays.asList(0xFF0000, 0x0000FF)), colours());
		// Leaving while playing stops play.
		c.destroy();
		// The count reaching 2 shows destroy sent its own stop after the earlier one.
		Session.waitFor(() -> count("stop play image") == 2, 3000);
	}

	@Test
	public void screenLeftAfterTheConnectionIsGoneSendsNoStop() throws Exception
	{
		Session.login(new Receiver.Options());
		ActivityController<Screen> c = Robolectric.buildActivity(Screen.class).setup();
		// Play is started on the client directly, without the Play button.
		Global.wpsClient.OnStartPlayImage((byte) 0x80);
		c.get().setFinishActivity(true);
		c.destroy();
		Thread.sleep(300);
		// CheckNCC runs after destroy and the pause; no stop may have reached the Receiver by
		// then.
		Global.wpsClient.m_CmdClient.CheckNCC();
		assertFalse(Session.saw("stop play image"));
	}

	@Test
	public void photoProjectsThePictureUntilTheReceiverStops() throws Exception
	{
		Session.login(new Receiver.Options());
		Photo photo = Robolectric.buildActivity(Photo.class).setup().get();
		File png = tmp.newFile("p.png");
		// TYPE_INT_RGB starts black, so the picture is a red left half and a black right half.
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 32, 48);
		ImageIO.write(img, "png", png);
		photo.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("path", png.getPath()));
		playStop(photo);
		Session.waitFor(() -> Session.saw("block") && label(photo).getText().equals("Stop"), 10000);
		// Every block the Receiver got so far must have decoded with " ok".
		assertTrue(Session.receiver.lines().stream().filter(l -> l.startsWith("block")).allMatch(l -> l.endsWith(" ok")));
		// Stopping from the Receiver side must turn Photo's label back to "Play".
		Session.receiver.stopPlay();
		Session.waitFor(() -> label(photo).getText().equals("Play"), 3000);
	}

	private MediaSender playVideo(byte[] content) throws Exception
	{
		Session.login(new Receiver.Options());
		MediaSender media = Robolectric.buildActivity(MediaSender.class).setup().get();
		File f = tmp.newFile("v.mp4");
		Files.write(f.toPath(), content);
		media.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("path", f.getPath()));
		playStop(media);
		assertEquals("Stop", label(media).getText());
		return media;
	}

	@Test
	public void videoPlaysUntilItsEndOrTheStopButton() throws Exception
	{
		byte[] mp4 = new byte[64];
		// "ftypisom" at offset 4 is where MP4 puts the ftyp box type and brand, and the Receiver
		// then logs the 64 bytes as mp4.
		System.arraycopy("ftypisom".getBytes(), 0, mp4, 4, 8);
		MediaSender media = playVideo(mp4);
		// The file plays to its end by itself: "video stopped 0" is logged and the label returns
		// to "Play" with no error dialog.
		Session.waitFor(() -> Session.saw("video stopped 0") && label(media).getText().equals("Play"), 3000);
		assertTrue(Session.saw("video 64 bytes mp4"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		playStop(media);
		// Playing again resends the same 64 bytes, giving a second "video 64" line; the next press
		// stops it by the button.
		Session.waitFor(() -> Session.receiver.lines().stream().filter(l -> l.startsWith("video 64")).count() == 2, 3000);
		playStop(media);
		Session.waitFor(() -> Session.saw("stop video") && label(media).getText().equals("Play"), 3000);
	}

	@Test
	public void fileThatIsNotAVideoShowsFormatError() throws Exception
	{
		MediaSender media = playVideo("not a video".getBytes());
		Session.waitFor(() -> label(media).getText().equals("Play"), 3000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Bytes that are not a video end play and show "Format error."
		assertEquals("Format error.", shadowOf(dialog).getMessage());
	}
}
