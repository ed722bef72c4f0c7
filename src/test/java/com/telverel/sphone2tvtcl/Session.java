package com.telverel.sphone2tvtcl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telverel.receiver.Receiver;

import java.util.function.BooleanSupplier;

/** Test helper: a receiver stand-in on loopback and a logged-in Global.wpsClient. */
public class Session
{
	public static Receiver receiver;

	/** Starts the stand-in with the options and logs in as Login does. */
	public static Receiver login(Receiver.Options opt) throws Exception
	{
		receiver = Receiver.start(opt);
		Global.wpsClient = new WPSClientAdapter();
		Global.wpsClient.deviceIP = "127.0.0.1";
		Global.wpsClient.Login("127.0.0.1", opt.loginCode);
		return receiver;
	}

	/** Logs out and stops the stand-in; call from @After. */
	public static void end()
	{
		try
		{
			if (Global.wpsClient != null)
				Global.wpsClient.m_CmdClient.CloseConnect();
		}
		finally
		{
			Global.wpsClient = null;
			if (receiver != null)
				receiver.close();
			receiver = null;
		}
	}

	/** Runs the main looper until the condition holds, failing after ms. */
	public static void waitFor(BooleanSupplier cond, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** True once the stand-in has printed a line that contains text. */
	public static boolean saw(String text)
	{
		for (String line : receiver.lines())
			if (line.contains(text))
				return true;
		return false;
	}
}
