package com.telverel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telverel.keyserver.KeyServer;

import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyClientTest
{
	KeyServer server;

	/** A 31-char key: first4 + middle + last4, where first4+last4 is base64 of poc. */
	static String key(String poc, String middle)
	{
		String b64 = Base64.getEncoder().encodeToString(poc.getBytes());
		return b64.substring(0, 4) + middle + b64.substring(4, 8);
	}

	static void assertRefused(String sn, String message)
	{
		KeyClient kc = new KeyClient(sn);
		assertFalse(kc.verifyKey());
		assertEquals(message, kc.getMessage());
	}

	@Before
	public void startServer() throws Exception
	{
		server = KeyServer.start(0);
	}

	@After
	public void stopServer()
	{
		server.close();
	}

	@Test
	public void verifyKeyRejectsKeysThatBreakOneRule()
	{
		assertRefused("ABCD-1111-0000-0000-ABCDEFG", "The key length is not correct.");
		assertRefused("ABCD1-111-0000-0000-ABCDEFGHIJK", "The key format is not correct.");
		assertRefused(key("XXAD??", "-1111-0000-0000-ABCDEFG"), "The key is not correct. (PID)");
		assertRefused(key("MPXX??", "-1111-0000-0000-ABCDEFG"), "The key is not correct. (OSID)");
	}

	@Test
	public void verifyKeyRejectsABadChecksum()
	{
		// PID and OSID are right; the middle groups sum to 4, not a multiple of 88.
		KeyClient kc = new KeyClient(key("MPAD??", "-1111-0000-0000-ABCDEFG"));
		assertFalse(kc.verifyKey());
		assertNull(kc.getMessage()); // no earlier rule fired; the checksum sets no message
	}

	@Test
	public void startConnIsRefusedByTheStandIn() throws Exception
	{
		KeyClient kc = new KeyClient("127.0.0.1", server.getPort(), "not-a-key", "a@mail.example", "uuid");
		try
		{
			assertEquals(1, kc.startConn());
			assertNotNull(kc.getMessage());
			assertEquals("Failed in initial authentication.", kc.getMessage());
			assertTrue(server.getHeads().contains("conn"));
		}
		finally
		{
			kc.close();
		}
	}

	@Test
	public void malformedKeyIsNeverSentToTheServer() throws Exception
	{
		KeyClient kc = new KeyClient("127.0.0.1", server.getPort(), "not-a-key", "a@mail.example", "uuid");
		try
		{
			assertEquals(1, kc.Register());
			assertEquals("The key length is not correct.", kc.getMessage());
			assertEquals(1, kc.unRegister());
			Thread.sleep(200);
			assertFalse(server.getHeads().contains("private"));
			assertFalse(server.getHeads().contains("deac"));
		}
		finally
		{
			kc.close();
		}
	}
}
