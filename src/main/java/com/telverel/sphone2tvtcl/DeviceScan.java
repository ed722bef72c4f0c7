/*
 * Broadcasts a scan query, collects receiver announcements for a fixed window, and hands the
 * tapped receiver to Login. onCreate reads the target address and runs Scan on a worker thread.
 * Each parsed announcement is appended on the UI thread to two parallel lists, m_Devices and
 * m_Names. Their indexes must stay aligned because onListItemClick looks up the device by list
 * position. A tap stores the chosen announcement and index in static fields of WPSClientAdapter
 * and Login, then starts Login with the receiver's address.
 */
package com.telverel.sphone2tvtcl;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSClient;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: scans for receivers at the address in the preference "scanaddress" (file
 * Global.PREF_NAME) and lists them; a tap opens Login for that receiver.
 */
public class DeviceScan extends ListActivity
{
	/**
	 * Length of the listening window after the query is sent; the receive loop ends once it has
	 * passed.
	 */
	private static final int SCAN_TIME_MS = 3000;

	/**
	 * Parallel lists: entry i of m_Names is the label shown for entry i of m_Devices, and both are
	 * only changed on the UI thread.
	 */
	private final List<String> m_Names = new ArrayList<String>();
	private final List<DevAnnounceType> m_Devices = new ArrayList<DevAnnounceType>();
	private DeviceListAdapter m_Adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v(Global.szLogTag, "DeviceScan:: onCreate()");

		super.onCreate(savedInstanceState);
		Global.m_DeviceScanContext = this;

		m_Adapter = new DeviceListAdapter(this, m_Names);
		setListAdapter(m_Adapter);

		final String szAddress = getSharedPreferences(Global.PREF_NAME, MODE_PRIVATE)
				.getString("scanaddress", "255.255.255.255");
		// Scan blocks on socket receives for up to SCAN_TIME_MS, and Android forbids network calls
		// on the main thread, so it runs on its own thread.
		new Thread("DeviceScan")
		{
			public void run()
			{
				Scan(szAddress);
			}
		}.start();
	}

	/** Sends one scan query and lists each receiver that announces itself within SCAN_TIME_MS. */
	private void Scan(String szAddress)
	{
		DatagramSocket s = null;
		try
		{
			s = new DatagramSocket();
			s.setBroadcast(true);
			byte[] query = DevAnnounceType.SCAN_QUERY.getBytes(StandardCharsets.US_ASCII);
			s.send(new DatagramPacket(query, query.length, InetAddress.getByName(szAddress), WPSClient.SCAN_PORT));

			long lEnd = System.currentTimeMillis() + SCAN_TIME_MS;
			byte[] buf = new byte[512];
			while (System.currentTimeMillis() < lEnd)
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				// The timeout shrinks to the time left, so the loop ends near lEnd. The floor of 1
				// ms avoids 0, which would mean wait forever: with 0 ms left the timeout becomes
				// 1.
				s.setSoTimeout((int) Math.max(1, lEnd - System.currentTimeMillis()));
				try
				{
					s.receive(p);
				}
				catch (SocketTimeoutException e)
				{
					break;
				}
				// The same buf is reused for every packet, so it is parsed before the next receive
				// overwrites it; null means the datagram is not an announcement and is skipped.
				final DevAnnounceType dev = DevAnnounceType.Parse(p.getData(), p.getLength(),
						p.getAddress().getHostAddress());
				if (dev == null)
					continue;
				Log.i(Global.szLogTag, "DeviceScan:: found " + dev.Name + " at " + dev.Address);
				// Both lists and the adapter are changed only here, on the UI thread, so the list
				// never sees them change between its reads.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						m_Devices.add(dev);
						m_Names.add(dev.Name);
						m_Adapter.notifyDataSetChanged();
					}
				});
			}
		}
		catch (IOException e)
		{
			Log.e(Global.szLogTag, "DeviceScan:: ", e);
		}
		finally
		{
			if (s != null)
				s.close();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		Log.v(Global.szLogTag, "DeviceScan:: onListItemClick() " + position);

		// The static fields carry the choice to Login, whose onCreate reads DevAnnounce to decide
		// whether the code field is shown.
		WPSClientAdapter.DevAnnounce = m_Devices.get(position);
		Login.m_nSelectDeviceIndex = position;

		Intent intent = new Intent(this, Login.class);
		intent.putExtra(Login.EXTRA_ADDRESS, m_Devices.get(position).Address);
		startActivity(intent);
	}
}
