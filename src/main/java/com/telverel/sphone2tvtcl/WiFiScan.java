/*
 * Shows the main layout and, when the activity is first created, asks the system Wi-Fi service to
 * switch Wi-Fi on if it is currently off.
 */
package com.telverel.sphone2tvtcl;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Bundle;

public class WiFiScan extends Activity {
	
	private WifiManager mWiFiManager;
		/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        mWiFiManager = (WifiManager)getSystemService(WIFI_SERVICE);   
        if (false == mWiFiManager.isWifiEnabled()) {
        	mWiFiManager.setWifiEnabled(true);
        }
	
    }
}
