/*
 * Records from the microphone and writes the raw samples over a TCP connection on its own thread.
 * StartAudioSender sets up the recorder and socket, sets m_bSending and starts the thread. The
 * thread loops until the flag clears or a read or write fails, then releases the recorder and
 * socket itself. StopAudioSender clears the flag and waits for the thread to finish.
 */
package com.telverel.wps;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Streams recorded 16-bit PCM to the receiver. */
public class AudioSender
{
	private Thread m_Thread = null;
	/**
	 * Cleared by StopAudioSender or by the thread on its way out, so IsAudioSending also turns
	 * false after a failure.
	 */
	private volatile boolean m_bSending = false;

	public boolean IsAudioSending()
	{
		return m_bSending;
	}

	/** 0 once streaming; -1 when the microphone can't record; throws when the receiver can't be reached. */
	public int StartAudioSender(String szIP, short usPort, int nRate, int nChannels, int nBits, int nBufferSize)
			throws WPSException
	{
		Log.v("AWSENDER", "AudioSender:: StartAudioSender() " + szIP + ":" + (usPort & 0xFFFF));
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, nRate,
				nChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
				nBits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT, nBufferSize);
		// A recorder that did not initialize is released at once, and -1 is returned without
		// touching the network.
		if (record.getState() != AudioRecord.STATE_INITIALIZED)
		{
			Log.e("AWSENDER", "AudioSender:: AudioRecord can't be initialized.");
			record.release();
			return -1;
		}
		final Socket s = new Socket();
		try
		{
			// usPort & 0xFFFF turns a negative short back into its port, e.g. (short)-1 becomes
			// 65535; the connect waits at most 3000 ms.
			s.connect(new InetSocketAddress(szIP, usPort & 0xFFFF), 3000);
		}
		catch (IOException e)
		{
			record.release();
			Close(s);
			throw new WPSException(-6528204, "StartAudioSender", szIP, e);
		}
		m_bSending = true;
		final byte[] buf = new byte[nBufferSize];
		m_Thread = new Thread("AudioSender")
		{
			public void run()
			{
				try
				{
					OutputStream out = s.getOutputStream();
					record.startRecording();
					while (m_bSending)
					{
						int n = record.read(buf, 0, buf.length);
						// A negative count is an AudioRecord error code, which ends the stream.
						if (n < 0)
							break;
						out.write(buf, 0, n);
					}
				}
				catch (IOException e)
				{
					Log.e("AWSENDER", "AudioSender:: ", e);
				}
				finally
				{
					m_bSending = false;
					record.stop();
					record.release();
					Close(s);
				}
			}
		};
		m_Thread.start();
		return 0;
	}

	public void StopAudioSender()
	{
		Log.v("AWSENDER", "AudioSender:: StopAudioSender()");
		m_bSending = false;
		try
		{
			// join blocks until the thread has released the recorder and socket, so a following
			// start cannot overlap it.
			if (m_Thread != null)
				m_Thread.join();
		}
		catch (InterruptedException e)
		{
			Log.e("AWSENDER", "AudioSender:: ", e);
		}
		m_Thread = null;
	}

	private static void Close(Socket s)
	{
		try
		{
			s.close();
		}
		catch (IOException e)
		{
			Log.e("AWSENDER", "AudioSender:: ", e);
		}
	}
}
