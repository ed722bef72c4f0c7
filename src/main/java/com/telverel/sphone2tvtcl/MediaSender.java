package com.telverel.sphone2tvtcl;

import android.app.Activity;

public class MediaSender extends Activity
{
	public void OnMediaStop() {}
}
