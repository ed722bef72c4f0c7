/*
 * Lets the user pick a video file, then toggles its playback on the receiver. onActivityResult
 * stores the path and enables the button. The button flips m_bPlaying at once, then on a worker
 * thread sends either the whole file with StartVideo or a StopVideo request, resetting the state
 * on failure. OnMediaStop resets the state when the receiver reports the end. onDestroy sends a
 * stop if the video is still marked playing.
 */
package com.telverel.sphone2tvtcl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telverel.wps.WPSException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Sends a video chosen with FileBrowser to the receiver to play. */
public class MediaSender extends Activity
{
	private TextView tvFileName;
	private ImageButton btnPlayStop;
	private TextView tvPlayStop;
	private String m_szPath = null;
	/**
	 * Written by the UI thread, the send thread and OnMediaStop, hence volatile; it is true from
	 * the press of Play until a stop, an error or the end event.
	 */
	private volatile boolean m_bPlaying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v("AWSENDER", "MediaSender:: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media);
		Global.m_MediaSenderContext = this;

		tvFileName = (TextView) findViewById(R.id.TextViewFileName);
		btnPlayStop = (ImageButton) findViewById(R.id.ImageButtonPlayStop);
		tvPlayStop = (TextView) findViewById(R.id.TextViewPlayStop);
		// Disabled until onActivityResult supplies a path, so Play never runs with m_szPath null.
		btnPlayStop.setEnabled(false);

		findViewById(R.id.ImageButtonOpen).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v("AWSENDER", "MediaSender:: Click Open");
				FileBrowser.Open(MediaSender.this, "Media");
			}
		});

		btnPlayStop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v("AWSENDER", "MediaSender:: Click Play/Stop");
				// State and path are captured now, so the thread acts on the press that started it
				// even if later presses change the fields.
				final boolean bStop = m_bPlaying;
				final String szPath = m_szPath;
				// Playing is set before the request, so a video-stopped event that comes right
				// after the reply is not overwritten.
				m_bPlaying = !bStop;
				DrawButton();
				new Thread()
				{
					public void run()
					{
						try
						{
							if (bStop)
								Global.wpsClient.m_CmdClient.StopVideo();
							else
								Global.wpsClient.m_CmdClient.StartVideo(ReadFile(szPath));
						}
						catch (WPSException e)
						{
							Log.e("AWSENDER", "MediaSender:: ", e);
							m_bPlaying = false;
							Global.wpsClient.ShowErrorMessage(MediaSender.this, e);
						}
						catch (IOException e)
						{
							Log.e("AWSENDER", "MediaSender:: ", e);
							m_bPlaying = false;
							Global.MessageBox(MediaSender.this, "Error", "Can't read " + szPath, 0, true, false);
						}
						// After a failure this redraws the reset m_bPlaying; on success it redraws
						// the state that was set before the request.
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								DrawButton();
							}
						});
					}
				}.start();
			}
		});
	}

	private static byte[] ReadFile(String szPath) throws IOException
	{
		File f = new File(szPath);
		// The array is sized from the file length, and readFully fills it completely or throws, so
		// StartVideo gets the whole file or nothing.
		byte[] data = new byte[(int) f.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		try
		{
			in.readFully(data);
		}
		finally
		{
			in.close();
		}
		return data;
	}

	/** Callback of the file browser: the video to send. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode != RESULT_OK)
			return;
		m_szPath = data.getExtras().getString("path");
		Log.v("AWSENDER", "MediaSender:: onActivityResult() " + m_szPath);
		// Only the name after the last slash is shown, e.g. /sdcard/a/clip.mp4 shows clip.mp4.
		tvFileName.setText(m_szPath.substring(m_szPath.lastIndexOf("/") + 1));
		btnPlayStop.setEnabled(true);
	}

	private void DrawButton()
	{
		btnPlayStop.setImageResource(m_bPlaying ? R.drawable.btn_stop : R.drawable.btn_play);
		tvPlayStop.setText(m_bPlaying ? "Stop" : "Play");
	}

	/** The receiver reported the video's end (on the UI thread). */
	public void OnMediaStop()
	{
		Log.i("AWSENDER", "MediaSender:: OnMediaStop()");
		m_bPlaying = false;
		DrawButton();
	}

	@Override
	protected void onDestroy()
	{
		Log.v("AWSENDER", "MediaSender:: onDestroy()");
		Global.m_MediaSenderContext = null;
		// The stop runs on its own thread because onDestroy runs on the UI thread and the request
		// waits for a reply.
		if (m_bPlaying)
		{
			new Thread()
			{
				public void run()
				{
					try
					{
						Global.wpsClient.m_CmdClient.StopVideo();
					}
					catch (WPSException e)
					{
						Log.e("AWSENDER", "MediaSender:: ", e);
					}
				}
			}.start();
		}
		super.onDestroy();
	}
}
