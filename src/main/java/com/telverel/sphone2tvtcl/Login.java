/*
 * Shows the chosen receiver's address and hides the code field when the announcement disables
 * login codes. The button runs the login on a worker thread. A fresh WPSClientAdapter is placed in
 * Global.wpsClient before Login, so later screens share it. Function opens only if Login returns
 * without an exception.
 */
package com.telverel.sphone2tvtcl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.telverel.wps.WPSException;

/**
 * Logs in to the receiver chosen on DeviceScan, with a login code when the receiver wants one,
 * and opens Function.
 */
public class Login extends Activity
{
	static final String EXTRA_ADDRESS = "address";

	static int m_nSelectDeviceIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.v(Global.szLogTag, "Login:: onCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		Global.m_LoginContext = this;

		final EditText etAddress = (EditText) findViewById(R.id.EditTextAddress);
		final EditText etCode = (EditText) findViewById(R.id.EditTextCode);
		etAddress.setText(getIntent().getStringExtra(EXTRA_ADDRESS));
		// A nonzero Disable_Login_Code hides the field; its text stays empty and is still passed
		// to Login.
		if (WPSClientAdapter.DevAnnounce.Disable_Login_Code != 0)
			etCode.setVisibility(View.GONE);

		findViewById(R.id.ButtonLogin).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v(Global.szLogTag, "Login:: Press Login");

				// Both texts are read here on the UI thread, before the worker starts, because
				// views must not be read from another thread.
				final String szAddress = etAddress.getText().toString();
				final String szCode = etCode.getText().toString();
				new Thread("Login")
				{
					public void run()
					{
						try
						{
							Global.wpsClient = new WPSClientAdapter();
							Global.wpsClient.deviceIP = szAddress;
							Global.wpsClient.Login(szAddress, szCode);
							startActivity(new Intent(Login.this, Function.class));
						}
						catch (WPSException e)
						{
							Log.e(Global.szLogTag, "Login:: ", e);
							Global.wpsClient.ShowErrorMessage(Login.this, e);
						}
					}
				}.start();
			}
		});
	}
}
