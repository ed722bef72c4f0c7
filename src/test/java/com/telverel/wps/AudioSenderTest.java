/*
 * Tests AudioSender against the Receiver: a sender streams audio to the Receiver on port 1688
 * until stopped, and connecting to a port with no listener throws WPSException. waitFor polls
 * every 20 ms for up to 3 s without running the main looper.
 */
package com.telverel.wps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telverel.receiver.Receiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioSenderTest
{
	private Receiver receiver;

	@After
	public void end()
	{
		if (receiver != null)
			receiver.close();
	}

	private static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 3000;
		while (!cond.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void streamsRecordedPcmToTheReceiverUntilStopped() throws Exception
	{
		receiver = Receiver.start(new Receiver.Options());
		AudioSender sender = new AudioSender();
		// 44100 Hz, one channel and 16 bits make 88200 bytes a second; the test waits for three
		// times the last argument, 32400 bytes.
		assertEquals(0, sender.StartAudioSender("127.0.0.1", (short) 1688, 44100, 1, 16, 10800));
		assertTrue(sender.IsAudioSending());
		waitFor(() -> receiver.audioBytes() >= 3 * 10800);
		sender.StopAudioSender();
		assertFalse(sender.IsAudioSending());
		// The closing "audio N bytes" line must give the same count the Receiver holds.
		waitFor(() -> receiver.lines().contains("audio " + receiver.audioBytes() + " bytes"));
		// With one 16-bit channel each sample is 2 bytes, so an even total means no half sample
		// was sent.
		assertEquals(0, receiver.audioBytes() % 2);
	}

	@Test
	public void unreachableReceiverThrowsSoTheCallerKeepsTheSender() throws Exception
	{
		// Binding to port 0 and closing at once gives a local port number that nothing listens on
		// afterwards.
		java.net.ServerSocket free = new java.net.ServerSocket(0);
		free.close();
		try
		{
			new AudioSender().StartAudioSender("127.0.0.1", (short) free.getLocalPort(), 44100, 1, 16, 10800);
			throw new AssertionError("no exception");
		}
		catch (WPSException e)
		{
			assertEquals(-6528204, e.getErrorCode());
		}
	}
}
