/*
 * Decodes a chosen image into an ImageView and projects that view through the shared client. Play
 * gives the capture settings, with ivPhoto as the view, and then starts image play for split 0x80;
 * Stop stops it. Both run on a worker thread and then redraw the button from m_bPlaying. That flag
 * is set true only after StartPlayImage returns and set false by onMediaStop. Leaving while
 * playing hands the stop to Screen.StopPlayLater.
 */
package com.telverel.sphone2tvtcl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.wps.IBClient;
import com.telverel.wps.WPSException;

/** Shows a picture chosen with FileBrowser and projects it by capturing its ImageView. */
public class Photo extends Activity
{
	private ImageView ivPhoto;
	private ImageButton btnPlayStop;
	private TextView tvPlayStop;
	/**
	 * Volatile because worker threads write it and the UI thread reads it.
	 */
	private volatile boolean m_bPlaying = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v("AWSENDER", "Photo:: onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);
		Global.m_PhotoContext = this;

		ivPhoto = (ImageView) findViewById(R.id.ImageViewPhoto);
		btnPlayStop = (ImageButton) findViewById(R.id.ImageButtonPlayStop);
		tvPlayStop = (TextView) findViewById(R.id.TextViewPlayStop);
		btnPlayStop.setEnabled(false);

		findViewById(R.id.ImageButtonOpen).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v("AWSENDER", "Photo:: Click Open");
				FileBrowser.Open(Photo.this, "Photo");
			}
		});

		btnPlayStop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v("AWSENDER", "Photo:: Click Play/Stop");
				// Captured before the thread starts, so each press is either a start or a stop
				// whatever happens meanwhile.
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
								// The settings are given before the start request, with ivPhoto
								// passed as the view.
								Global.wpsClient.SetPlayImageForAndroid(ivPhoto, false, false, 1, 0, IBClient.TRI_BOOL.TRUE);
								Global.wpsClient.StartPlayImage((byte) 0x80);
								// Set only after a successful start; a WPSException skips it, so
								// the button stays on Play.
								m_bPlaying = true;
							}
						}
						catch (WPSException e)
						{
							Log.e("AWSENDER", "Photo:: ", e);
							Global.wpsClient.ShowErrorMessage(Photo.this, e);
						}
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

	/** Callback of the file browser: shows the chosen picture. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode != RESULT_OK)
			return;
		String szPath = data.getExtras().getString("path");
		Log.v("AWSENDER", "Photo:: onActivityResult() " + szPath);
		// decodeFile returns null for a file it cannot read or decode; the message is shown and
		// the button keeps its previous state.
		Bitmap bm = BitmapFactory.decodeFile(szPath);
		if (bm == null)
		{
			Global.MessageBox(this, "Error", "Can't open " + szPath, 0, true, false);
			return;
		}
		ivPhoto.setImageBitmap(bm);
		btnPlayStop.setEnabled(true);
	}

	private void DrawButton()
	{
		btnPlayStop.setImageResource(m_bPlaying ? R.drawable.btn_stop : R.drawable.btn_play);
		tvPlayStop.setText(m_bPlaying ? "Stop" : "Play");
	}

	/** Play stopped (by the receiver, the Stop button or a send error). */
	public void onMediaStop(byte pucSplit)
	{
		Log.i("AWSENDER", "Photo:: onMediaStop()");
		m_bPlaying = false;
		// May be called from any thread, so only the redraw is posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				DrawButton();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		Log.v("AWSENDER", "Photo:: onDestroy()");
		Global.m_PhotoContext = null;
		if (m_bPlaying)
			Screen.StopPlayLater();
		super.onDestroy();
	}
}
