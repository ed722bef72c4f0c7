package com.telverel.sphone2tvtcl;

import android.app.Activity;

public class Login extends Activity
{
	static int m_nSelectDeviceIndex = -1;
}
