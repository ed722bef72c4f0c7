/*
 * Process-wide static state shared by the sender activities. It holds the single WPSClientAdapter,
 * one Context slot per screen, licensing values, lowercase app-name identifiers compared against
 * app_name, and a helper that shows an alert dialog on an activity's UI thread.
 */
package com.telverel.sphone2tvtcl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Date;

public class Global
{
	public static final String szLogTag = "AWSENDER";        	

	public static WPSClientAdapter wpsClient = null;
	
	public static Context m_LoginContext = null;
	public static Context m_FunctionContext = null;
	public static Context m_ScreenContext = null;
	public static Context m_PhotoContext = null;
	public static Context m_DeviceScanContext = null;
	public static Context m_FileBrowserContext = null;
	public static Context m_MediaSenderContext = null;
	public static Context m_PtGContext = null;
	
	public static int m_LicensedType = Global.NOT_LICENSED;
	public static Date ExpirationTime = new Date(112, 0, 0);
	public static final int LICENSED = 8226;
	public static final int NOT_LICENSED = 5885;
	
	public static final int FB_SERVER_FB0 = 0;
	public static final int FB_SERVER_SF = 1;
	public static final int FB_SERVER_TEGRA = 2;
	
	/**
	 * Kept lowercase because callers lowercase app_name before the startsWith and contains checks;
	 * idSPhone2TV is also compared with equalsIgnoreCase.
	 */
	public static final String idSPhone2TV = "sphone2tv";
	public static final String idMirrorOpSender = "sender";
	public static final String idInternalMirrorOpSender = "internal sender";
	public static final String idPhotoSender = "photo sender";
	public static final String idMobiShow = "mobishow";
	public static final String idTCL = "tcl scrproj";
	public static final String idTCLRCN = "tcl智能传屏";
	public static final String idFree = "free";
	
	public static final int Orientation = 5;
	
	public static final String PREF_NAME = "SPhone2TV-Pref";

	/**
	 * Last button pressed in a MessageBox dialog: 1 after OK, 0 after Cancel. Closing the dialog
	 * any other way leaves the previous value.
	 */
	public static int nMessageBoxRet = 0;

	/**
	 * The context must be an Activity because it is cast for runOnUiThread. The dialog is built
	 * and shown on the UI thread, so this method returns before the user answers and before
	 * nMessageBoxRet changes.
	 */
	public static void MessageBox(final Context context, final String szTitle, final String szMessage, final int iconId,
			final boolean bOK, final boolean bCancel)
	{
		((Activity) context).runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(context);

				alert.setTitle(szTitle);
				alert.setMessage(szMessage);

				// An iconId of 0 means the dialog has no icon.
				if (iconId != 0)
					alert.setIcon(iconId);

				// When both bOK and bCancel are false, the dialog has no buttons at all.
				if (bOK)
					alert.setPositiveButton(
							context.getString(R.string.STR_IDX_OK),
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int which)
						{
							Global.nMessageBoxRet = 1;
						}
					});

				if (bCancel)
					alert.setNegativeButton(
							context.getString(R.string.STR_IDX_Cancel),
							new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog,
								int which)
						{
							Global.nMessageBoxRet = 0;
						}
					});

				alert.show();
			}
		});
	}
}
