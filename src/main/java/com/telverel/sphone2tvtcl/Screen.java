/*
 * Projects the device screen and, when audio projection is on, owns an AudioSender. The button
 * starts or stops image play for split 0x80 on a worker thread. The button state is not changed
 * there but in DrawButton, which derives m_bPlaying from the m_nCurrentSplitScreen set by the
 * start callback. onDestroy stops the audio sender and, unless the connection is already gone,
 * stops play on a background thread through StopPlayLater, which Photo also uses.
 */
package com.telverel.sphone2tvtcl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telverel.wps.AudioSender;
import com.telverel.wps.IBClient;
import com.telverel.wps.WPSException;

/** Projects the whole screen (frame-buffer capture) with one Play/Stop button. */
public class Screen extends Activity
{
	/**
	 * Created only when com.telverel.wps.Global.bAudioProjection is set; otherwise it stays null,
	 * which onDestroy checks.
	 */
	public AudioSender m_AudioSender = null;
	/**
	 * Nonzero only between the start callback setting it and the next DrawButton, which consumes
	 * it.
	 */
	public byte m_nCurrentSplitScreen = 0;

	private ImageButton btnPlayStop;
	private TextView tvPlayStop;
	private volatile boolean m_bPlaying = false;
	private boolean m_bFinishActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v("AWSENDER", "Screen:: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen);
		Global.m_ScreenContext = this;

		if (com.telverel.wps.Global.bAudioProjection)
			m_AudioSender = new AudioSender();

		btnPlayStop = (ImageButton) findViewById(R.id.ImageButtonPlayStop);
		tvPlayStop = (TextView) findViewById(R.id.TextViewPlayStop);
		btnPlayStop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v("AWSENDER", "Screen:: Click Play/Stop");
				final boolean bStop = m_bPlaying;
				new Thread()
				{
					public void run()
					{
						try
						{
							if (bStop)
								Global.wpsClient.StopPlayImage((byte) 0x80);
							else
							{
								// The capability flags kept at login choose 4 over 1 here: either
								// a hardware scaler or a changeable frame buffer gives 4.
								Global.wpsClient.SetPlayImageForAndroid(null, false, false,
										(Global.wpsClient.IsHardwareScaler()
												|| Global.wpsClient.m_CmdClient.IsFrameBufferChangeable()) ? 4 : 1,
										0, IBClient.TRI_BOOL.TRUE);
								Global.wpsClient.StartPlayImage((byte) 0x80);
							}
						}
						catch (WPSException e)
						{
							Log.e("AWSENDER", "Screen:: ", e);
							Global.wpsClient.ShowErrorMessage(Screen.this, e);
						}
					}
				}.start();
			}
		});
	}

	/**
	 * Shows the play state: OnStartPlayImage sets m_nCurrentSplitScreen just before calling this,
	 * every other call follows a stop. Runs on any thread.
	 */
	public void DrawButton()
	{
		Log.v("AWSENDER", "Screen:: DrawButton()");
		// A stop means playing before and no split now. For example, m_bPlaying true with split 0
		// gives bStopped true, while a call after a start (split 0x80) gives false.
		final boolean bStopped = m_bPlaying && m_nCurrentSplitScreen == 0;
		m_bPlaying = m_nCurrentSplitScreen != 0;
		// Reset so that a later call without a new start counts as a stop.
		m_nCurrentSplitScreen = 0;
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				btnPlayStop.setImageResource(m_bPlaying ? R.drawable.btn_stop : R.drawable.btn_play);
				tvPlayStop.setText(m_bPlaying ? "Stop" : "Play");
				// The home screen opens only after a real stop, and only when that option is set.
				if (bStopped && com.telverel.wps.Global.bGoToHomeScreen)
				{
					Intent home = new Intent(Intent.ACTION_MAIN);
					home.addCategory(Intent.CATEGORY_HOME);
					home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(home);
				}
			}
		});
	}

	/** true: the connection is gone, so leaving sends no stop. */
	public void setFinishActivity(boolean bFinish)
	{
		m_bFinishActivity = bFinish;
	}

	@Override
	protected void onDestroy()
	{
		Log.v("AWSENDER", "Screen:: onDestroy()");
		Global.m_ScreenContext = null;
		if (m_AudioSender != null)
			m_AudioSender.StopAudioSender();
		// Skipped when setFinishActivity(true) has marked the connection as gone, since a stop
		// request could not be sent.
		if (m_bPlaying && !m_bFinishActivity)
			StopPlayLater();
		super.onDestroy();
	}

	/** Stops image play off the UI thread, as leaving a playing screen does. */
	static void StopPlayLater()
	{
		// Its own thread lets onDestroy return at once; a failure is only logged because no screen
		// is left to show it.
		new Thread()
		{
			public void run()
			{
				try
				{
					Global.wpsClient.StopPlayImage((byte) 0x80);
				}
				catch (WPSException e)
				{
					Log.e("AWSENDER", "Screen:: StopPlayLater ", e);
				}
			}
		}.start();
	}
}
