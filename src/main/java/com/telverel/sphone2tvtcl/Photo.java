package com.telverel.sphone2tvtcl;

import android.app.Activity;

public class Photo extends Activity
{
	public void onMediaStop(byte pucSplit) {}
}
