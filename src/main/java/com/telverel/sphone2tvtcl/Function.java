/*
 * Activity that lays out the Screen, Photo, Media and PtG buttons and starts the matching activity
 * when one is pressed. It picks a layout from the app_name string, then shows, hides or enables
 * each button based on that name, Tools.prepareFBServer and flags in
 * WPSClientAdapter.DevAnnounce.Model. It needs Global.wpsClient to be set before it starts and
 * closes itself at once if that client is null. Back cleans up input and logs out of the shared
 * client before finishing. For some app names the options menu offers a Settings item that opens
 * EngineerPreferences.
 */
package com.telverel.sphone2tvtcl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telverel.wps.WPSException;

public class Function extends Activity
{
	private ImageButton btnScreen;
    private TextView    tvScreen;
	private ImageButton btnPhoto;
    private ImageButton btnVideo;
    private TextView    tvVideo;
    private ImageButton btnPtG;
    private TextView    tvPtG;	
	
	/**
	 * Called when the options menu is about to be shown. 
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Log.v(Global.szLogTag, "Function:: onPrepareOptionsMenu()");

		// The menu is rebuilt from empty each time it is shown, so the Settings item is never
		// added twice.
		menu.clear();
		
        String appName = getString(R.string.app_name);
        
        // Settings is added only when app_name equals idSPhone2TV ignoring case, or its lowercase
        // form starts with idMirrorOpSender or idInternalMirrorOpSender. Its item id 0 is what
        // onOptionsItemSelected matches.
        if(appName.equalsIgnoreCase(Global.idSPhone2TV) || 
        		appName.toLowerCase().startsWith(Global.idMirrorOpSender) || 
        		appName.toLowerCase().startsWith(Global.idInternalMirrorOpSender))
		{
			menu.add(0, 0, 0, "Settings");
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Called when a menu item is clicked. 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Log.v(Global.szLogTag, "Function:: onOptionsItemSelected()");
		
	    super.onOptionsItemSelected(item);
	    
	    switch(item.getItemId())
	    {
	        // Open the preferences configuration user interface. 
	        case 0:
	            Intent i = new Intent(this, EngineerPreferences.class);
	            startActivity(i);
	            break;
	    }
	    
	    // Returns true for any item, so the selection counts as handled even when no case matched.
	    return true;
	}	
	
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {        
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_MENU:
                Log.v(Global.szLogTag, "Function:: onKeyDown() KEYCODE_MENU");
                break;
            case KeyEvent.KEYCODE_BACK:
                Log.v(Global.szLogTag, "Function:: onKeyDown() KEYCODE_BACK");
                
                // CleanUpInput runs before Logout. If either throws, the error is shown on a
                // context chosen below, and finish still runs afterwards.
                try 
                {
					if(Global.wpsClient!=null)
					{
						Global.wpsClient.CleanUpInput();
						Global.wpsClient.Logout();
					}

				} 
                catch (WPSException e) 
                {
                	// The error goes to the login context when no device was selected (index -1)
                	// or when DevAnnounce.Disable_Login_Code is 0. Otherwise it goes to the device
                	// scan context.
                	if(Login.m_nSelectDeviceIndex == -1)
                		Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, e);
                	else
                	{
                		if(WPSClientAdapter.DevAnnounce.Disable_Login_Code==0)
                			Global.wpsClient.ShowErrorMessage(Global.m_LoginContext, e);
                		else
                			Global.wpsClient.ShowErrorMessage(Global.m_DeviceScanContext, e);
                	}
                			
					Log.e(Global.szLogTag, "Function:: ", e);
				}
                finish();
                break;
        }
        
        // Menu is only logged; both keys still reach the default Activity handling after the
        // switch.
        return super.onKeyDown(keyCode,event);
    }	

	protected void onDestroy()
	{
		Log.v(Global.szLogTag, "Function:: onDestroy()");

		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v(Global.szLogTag, "Function:: onCreate()");

		super.onCreate(savedInstanceState);
		
        String appName = getString(R.string.app_name);
        
        // A lowercase app_name that contains idMobiShow, or starts with idTCL or idTCLRCN, gets
        // the function layout; every other name gets function_2x2.
        if(appName.toLowerCase().contains(Global.idMobiShow)  || 
        	(appName.toLowerCase().startsWith(Global.idTCL)) || 
        	(appName.toLowerCase().startsWith(Global.idTCLRCN)))
        	setContentView(R.layout.function);
        else
        	setContentView(R.layout.function_2x2);
		setRequestedOrientation(Global.Orientation);
        
        // Published in Global so code elsewhere can use this activity as a context.
        Global.m_FunctionContext = this;
		
		//Prepare Preference first.
		Tools.CreatePreference(this);

        btnScreen = (ImageButton)findViewById(R.id.ImageButtonScreen);
        tvScreen = (TextView)findViewById(R.id.TextViewScreen);
        btnPhoto = (ImageButton)findViewById(R.id.ImageButtonPhoto);
        btnVideo = (ImageButton)findViewById(R.id.ImageButtonMediaSender);
        tvVideo = (TextView)findViewById(R.id.TextViewMediaSender);
        btnPtG = (ImageButton)findViewById(R.id.ImageButtonPtG);
        tvPtG = (TextView)findViewById(R.id.TextViewPtG);
		
		// Without the shared client no button is wired, and finish closes the activity once
		// onCreate returns.
		if(Global.wpsClient==null)
		{
			Log.e(Global.szLogTag, "Function:: A serious problem has occurred. The activity will be closed automatically. (Global.wpsClient == null)");
			finish();
		}
		else 
		{
			if(appName.equalsIgnoreCase(Global.idSPhone2TV) || 
        		appName.toLowerCase().startsWith(Global.idMirrorOpSender) || 
        		appName.toLowerCase().startsWith(Global.idInternalMirrorOpSender))
			{
                // The Screen button is enabled only if Tools.prepareFBServer reports success.
                boolean bIsScreenCapOK = Tools.prepareFBServer(this);
                if (bIsScreenCapOK)
                    btnScreen.setEnabled(true);
                else
                    btnScreen.setEnabled(false);
                
                // The character at index 8 of DevAnnounce.Model gates the Media button. These app
                // names only disable the button when the flag is not '1', while other names hide
                // the button and its label.
                if(WPSClientAdapter.DevAnnounce.Model[8] == '1')
                {
                    btnVideo.setEnabled(true);
                }
                else
                {
                    btnVideo.setEnabled(false);
                }
			}
			else
			{
				// Other app names hide Screen here; the idTCL block below may show it again.
				btnScreen.setVisibility(View.GONE);
				tvScreen.setVisibility(View.GONE);
				if(WPSClientAdapter.DevAnnounce.Model[8] == '1')
				{
					btnVideo.setEnabled(true);
				}
				else
				{
					btnVideo.setVisibility(View.GONE);
					tvVideo.setVisibility(View.GONE);
				}
			}
			
			// For idTCL and idTCLRCN names, prepareFBServer runs again and Screen is made visible
			// only on success; on failure it stays hidden from the block above. PtG is always
			// hidden for these names. For every other name, PtG depends on Model index 15.
			if(appName.toLowerCase().startsWith(Global.idTCL) || 
					appName.toLowerCase().startsWith(Global.idTCLRCN))
			{
                boolean bIsScreenCapOK = Tools.prepareFBServer(this);
                if (bIsScreenCapOK)
                {
                	btnScreen.setEnabled(true);
                	btnScreen.setVisibility(View.VISIBLE);
                	tvScreen.setVisibility(View.VISIBLE);
                }
                else
                    btnScreen.setEnabled(false);	
                btnPtG.setVisibility(View.GONE);
                tvPtG.setVisibility(View.GONE);
			}
			else
			{
				if(WPSClientAdapter.DevAnnounce.Model[15] == '1')
				{
					btnPtG.setEnabled(true);
				}
				else
				{
					btnPtG.setVisibility(View.GONE);
					tvPtG.setVisibility(View.GONE);
				}
			}

			btnScreen.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.v(Global.szLogTag, "Function:: Press Screen");

					//Reset Preference.
					Tools.SetPreference();

					Intent intent = new Intent();
					intent.setClass(Function.this, Screen.class);
					
					Function.this.startActivity(intent);
				}
			});
			
			btnPhoto.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.v(Global.szLogTag, "Function:: Press Photo");
					
					// Photo cannot run with com.telverel.wps.Global.bGetJpegDirectly set, so the
					// shared flag is cleared before Photo starts and stays cleared afterwards.
					if(com.telverel.wps.Global.bGetJpegDirectly==true)
					{
						Log.w(Global.szLogTag,
								"Function:: GetJpegDirectly option can't use in Photo activity! Auto disable it.");
						com.telverel.wps.Global.bGetJpegDirectly = false;
					}

					Intent intent = new Intent();
					intent.setClass(Function.this, Photo.class);
					Function.this.startActivity(intent);
				}
			});
			
			btnVideo.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.v(Global.szLogTag, "Function:: Press Media");

					Intent intent = new Intent();
					intent.setClass(Function.this, MediaSender.class);
					Function.this.startActivity(intent);
				}
			});	
			
			btnPtG.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Log.v(Global.szLogTag, "Function:: Press PtG");

					Intent intent = new Intent();
					intent.setClass(Function.this, PtG.class);
					Function.this.startActivity(intent);
				}
			});				
		}
	}
}
