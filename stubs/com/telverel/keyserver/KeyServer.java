// Stand-in for the licence key server: it always refuses and never grants a key.
package com.telverel.keyserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class KeyServer
{
	/** Not a random key: the client's checksum fails on it ("Failed in initial authentication."). */
	static final byte[] REFUSAL = "list|7|refused|".getBytes();
	ServerSocket ss;
	final List<String> heads = new ArrayList<String>();

	public static KeyServer start(int port) throws IOException
	{
		KeyServer ks = new KeyServer();
		ks.ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(ks::acceptLoop);
		return ks;
	}

	static void daemon(Runnable r)
	{
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	public int getPort() { return ss.getLocalPort(); }
	public void close() { try { ss.close(); } catch (IOException e) {} }
	/** Heads of the requests seen so far ("conn", "private", "deac", ...). */
	public synchronized List<String> getHeads() { return new ArrayList<String>(heads); }

	void acceptLoop()
	{
		while (!ss.isClosed())
		{
			try { Socket s = ss.accept(); daemon(() -> serve(s)); } catch (IOException e) {}
		}
	}

	void serve(Socket s)
	{
		try (Socket sock = s)
		{
			InputStream in = sock.getInputStream();
			OutputStream out = sock.getOutputStream();
			byte[] buf = new byte[256];
			int len;
			while ((len = in.read(buf)) > 0)
			{
				String data = new String(buf, 0, len, "ISO-8859-1");
				String head = data.indexOf('|') < 0 ? data : data.substring(0, data.indexOf('|'));
				synchronized (this) { heads.add(head); }
				if (!head.equals("conn"))
				{
					System.out.println("keyserver: " + head + " ignored, closing");
					break;
				}
				System.out.println("keyserver: conn refused");
				// Answers after a pause, as a server across the network would: KeyClient starts
				// waiting for the answer only once its request is written.
				try { Thread.sleep(100); } catch (InterruptedException e) { break; }
				out.write(REFUSAL);
				out.flush();
			}
		}
		catch (IOException e) {}
	}

	public static void main(String[] args) throws Exception
	{
		KeyServer ks = start(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
		System.out.println("keyserver: refusing on 127.0.0.1:" + ks.getPort());
		Thread.currentThread().join();
	}
}
