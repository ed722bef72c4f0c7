package com.telverel.sphone2tvtcl;

import android.app.Activity;

public class FileBrowser extends Activity
{
}
