package com.telverel.sphone2tvtcl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.telverel.receiver.Receiver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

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
		Global.m_ScreenContext = Global.m_PhotoContext = Global.m_MediaSenderContext = null;
		com.telverel.wps.Global.bGoToHomeScreen = false;
	}

	private static TextView label(Activity a)
	{
		return a.findViewById(R.id.TextViewPlayStop);
	}

	private static void playStop(Activity a)
	{
		a.findViewById(R.id.ImageButtonPlayStop).performClick();
	}

	@Test
	public void screenButtonFollowsStartAndStop() throws Exception
	{
		Session.login(new Receiver.Options());
		com.telverel.wps.Global.bGoToHomeScreen = true;
		ActivityController<Screen> c = Robolectric.buildActivity(Screen.class).setup();
		Screen screen = c.get();
		Global.wpsClient.OnStartPlayImage((byte) 0x80);
		Session.waitFor(() -> label(screen).getText().equals("Stop"), 2000);
		assertNull(shadowOf(screen).getNextStartedActivity());
		Global.wpsClient.OnStopPlayImage((byte) 0x80);
		Session.waitFor(() -> label(screen).getText().equals("Play"), 2000);
		assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// Leaving while playing stops play.
		Global.wpsClient.OnStartPlayImage((byte) 0x80);
		c.destroy();
		Session.waitFor(() -> Session.saw("stop play image split=128"), 3000);
	}

	@Test
	public void screenLeftAfterTheConnectionIsGoneSendsNoStop() throws Exception
	{
		Session.login(new Receiver.Options());
		ActivityController<Screen> c = Robolectric.buildActivity(Screen.class).setup();
		Global.wpsClient.OnStartPlayImage((byte) 0x80);
		c.get().setFinishActivity(true);
		c.destroy();
		Thread.sleep(300);
		Global.wpsClient.m_CmdClient.CheckNCC();
		assertFalse(Session.saw("stop play image"));
	}

	@Test
	public void photoProjectsThePictureUntilTheReceiverStops() throws Exception
	{
		Session.login(new Receiver.Options());
		Photo photo = Robolectric.buildActivity(Photo.class).setup().get();
		File png = tmp.newFile("p.png");
		BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 32, 48);
		ImageIO.write(img, "png", png);
		photo.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("path", png.getPath()));
		playStop(photo);
		Session.waitFor(() -> Session.saw("block") && label(photo).getText().equals("Stop"), 10000);
		assertTrue(Session.receiver.lines().stream().filter(l -> l.startsWith("block")).allMatch(l -> l.endsWith(" ok")));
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
		System.arraycopy("ftypisom".getBytes(), 0, mp4, 4, 8);
		MediaSender media = playVideo(mp4);
		Session.waitFor(() -> Session.saw("video stopped 0") && label(media).getText().equals("Play"), 3000);
		assertTrue(Session.saw("video 64 bytes mp4"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		playStop(media);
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
		assertEquals("Format error.", shadowOf(dialog).getMessage());
	}
}
