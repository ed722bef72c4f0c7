/*
 * Activity with a URL field, a Go button and a WebView. Pressing Go loads the typed text into the
 * WebView and shows a long toast of the loading string followed by that text. Back closes the
 * activity. Menu hands this screen's root view to the shared Global.wpsClient and starts sending
 * images; any WPSException is shown through the client's error message helper.
 */
package com.telverel.sphone2tvtcl;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telverel.wps.IBClient;
import com.telverel.wps.WPSException;

/**
 * This is a basic browser demo.
 *
 */
public class Browser extends Activity
{   
    private Button btnGo;
    private EditText etUrl;
    private WebView  wv;
    
    LinearLayout view;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);

        view = (LinearLayout) this.findViewById(R.id.screen);
        
        btnGo = (Button)findViewById(R.id.ButtonGo);
        etUrl = (EditText)findViewById(R.id.EditTextUrl);
        wv    = (WebView)findViewById(R.id.myWebView1);
        btnGo.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) 
            {
                // The text goes to loadUrl unchecked, so an empty field or a URL without a scheme
                // reaches the WebView as typed.
                String szURI = etUrl.getText().toString();
                
                wv.loadUrl(szURI);
                Toast.makeText(Browser.this,
                    getResources().getString(R.string.STR_IDX_Loading) + szURI, Toast.LENGTH_LONG).show();
            }
        });

        
    }
    
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {      
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            case KeyEvent.KEYCODE_MENU:
                // The fourth argument is 4 when the client reports a hardware scaler or a
                // changeable frame buffer, and 1 otherwise; the remaining flags are fixed.
                Global.wpsClient.SetPlayImageForAndroid(view.getRootView(), false, false, 
                                (Global.wpsClient.IsHardwareScaler() || Global.wpsClient.m_CmdClient.IsFrameBufferChangeable())?
                                    4 : 1, 
                                0, IBClient.TRI_BOOL.TRUE);
                try 
                {
                    Global.wpsClient.StartPlayImage(
                            (byte) 128);
                } 
                catch (WPSException e1) 
                {
                    e1.printStackTrace();
                    Global.wpsClient.ShowErrorMessage(this, e1);
                } 
                break;
        }
        // Returning true for every key, including keys the switch ignores, reports the event as
        // handled, so the default Activity key handling never runs.
        return true;
    }   
}
