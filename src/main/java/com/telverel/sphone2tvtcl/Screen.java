package com.telverel.sphone2tvtcl;

import android.app.Activity;

import com.telverel.wps.AudioSender;

public class Screen extends Activity
{
	public AudioSender m_AudioSender = null;
	public byte m_nCurrentSplitScreen = 0;

	public void DrawButton() {}
	public void setFinishActivity(boolean bFinish) {}
}
