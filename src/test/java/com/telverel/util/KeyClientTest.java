/*
 * Tests KeyClient's key checks and its exchange with a KeyServer started with port 0 before each
 * test, its port read back with getPort, and closed after it. Malformed keys are refused locally
 * with one message per broken rule, a key the server refuses gives a message, and a key that fails
 * the local check sends no register or deregister request.
 */
package com.telverel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telverel.keyserver.KeyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyClientTest
{
	KeyServer server;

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
		// This key has 27 characters while the other three have 31, so only it fails on length;
		// the second has 31 but places its dashes differently.
		assertRefused("ABCD-1111-0000-0000-ABCDEFG", "The key length is not correct.");
		assertRefused("ABCD1-111-0000-0000-ABCDEFGHIJK", "The key format is not correct.");
		assertRefused("WFhB-1111-0000-0000-ABCDEFGRD8/", "The key is not correct. (PID)");
		assertRefused("TVBY-1111-0000-0000-ABCDEFGWD8/", "The key is not correct. (OSID)");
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
			// "conn" among the server's request heads shows startConn reached the server before
			// the refusal.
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
			// The pause gives a stray request time to reach the server before checking that
			// neither "private" nor "deac" arrived.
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
