/*
 * Passes playback and connection callbacks from AwRdpProvider on to the app's screens, reaching
 * them through the activity contexts held in Global and casting them to Screen, PtG, Photo,
 * MediaSender or Activity. Each override calls the superclass first, then acts on whichever of
 * these contexts are non-null: starting or stopping audio, redrawing buttons, finishing activities
 * or showing error boxes. SetPlayImageForAndroid wraps SetPlayImage with fixed settings plus a
 * colour format and codec chosen for this device.
 */
package com.telverel.sphone2tvtcl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.telverel.util.WPSUtilJniWrapper;
import com.telverel.wps.AwRdpProvider;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.IBClient;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

public class WPSClientAdapter extends AwRdpProvider
{

  public WPSClientAdapter() throws WPSException
  {
  }

  /**
   * Passed into SetPlayImage by SetPlayImageForAndroid; Tools.SetPreference sets it from the
   * "imagecodec" preference.
   */
  public int imageCodec = WPSClient.IC_DEFAULT;

  /**
   * Destination address passed to StartAudioSender in OnStartPlayImage.
   */
  public String deviceIP;

  /**
   * Static, so one instance is shared by every adapter.
   */
  public static DevAnnounceType DevAnnounce = new DevAnnounceType();

  /**
   * The context must be an Activity, since the dialog is built on its UI thread; the OK button
   * does nothing beyond closing the dialog.
   */
  public void ShowErrorMessage(final Context context, final WPSException e)
  {
    ((Activity) context).runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        new AlertDialog.Builder(context).setTitle("Error")
            .setMessage(e.getMessage())
            .setPositiveButton(context.getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
              }
            }).show();
      }
    });

  }

  /**
   * Audio starts only when pucSplit is -128 and an audio sender exists and is not already sending.
   * A negative result from StartAudioSender clears m_AudioSender, so later calls skip audio. The
   * split value is stored only if no WPSException was thrown, but the buttons are redrawn in
   * either case.
   */
  @Override
  public void OnStartPlayImage(byte pucSplit)
  {
    Log.v("AWSENDER", "WPSClientAdapter:: OnStartPlayImage()");
    super.OnStartPlayImage(pucSplit);
    if (Global.m_ScreenContext != null)
    {
      try
      {
        if (((Screen) Global.m_ScreenContext).m_AudioSender != null)
        {
          if (pucSplit == -128)
          {
            if (!((Screen) Global.m_ScreenContext).m_AudioSender.IsAudioSending())
            {
              if (((Screen) Global.m_ScreenContext).m_AudioSender.StartAudioSender(deviceIP,
                  (short) 1688,
                  44100,
                  1,
                  16,
                  10800) < 0)
              {
                ((Screen) Global.m_ScreenContext).m_AudioSender = null;
              }
            }
          }
        }
        ((Screen) Global.m_ScreenContext).m_nCurrentSplitScreen = pucSplit;
      }
      catch (WPSException e)
      {
        Log.e("AWSENDER", "Screen:: ", e);
      }
      ((Screen) Global.m_ScreenContext).DrawButton();

    }
  }

  /**
   * Stops audio if a sender exists and redraws Screen, then passes the same split value to PtG and
   * Photo, each only when its context is set.
   */
  @Override
  public void OnStopPlayImage(byte pucSplit)
  {
    Log.v("AWSENDER", "WPSClientAdapter:: OnStopPlayImage()");
    super.OnStopPlayImage(pucSplit);
    if (Global.m_ScreenContext != null)
    {

      if (((Screen) Global.m_ScreenContext).m_AudioSender != null)
      {
        ((Screen) Global.m_ScreenContext).m_AudioSender.StopAudioSender();
      }
      ((Screen) Global.m_ScreenContext).DrawButton();
    }

    if (Global.m_PtGContext != null)
    {
      ((PtG) Global.m_PtGContext).onMediaStop(pucSplit);
    }

    if (Global.m_PhotoContext != null)
    {
      ((Photo) Global.m_PhotoContext).onMediaStop(pucSplit);
    }
  }

  /**
   * STOP_INFO[0] of 0x01 shows a format error and 0x02 an unknown error; other values show
   * nothing. OnMediaStop is then run on the MediaSender UI thread in every case, so
   * m_MediaSenderContext must be set and the array must not be empty.
   */
  @Override
  public void OnStopVideo(byte[] STOP_INFO)
  {
    Log.v("AWSENDER", "WPSClientAdapter:: OnStopVideo()");
    super.OnStopVideo(STOP_INFO);
    if (STOP_INFO[0] == 0x01)
    {
      Global.MessageBox(Global.m_MediaSenderContext, "Error", "Format error.", 0, true, false);
    }
    else if (STOP_INFO[0] == 0x02)
    {
      Global.MessageBox(Global.m_MediaSenderContext, "Error", "Unknown error.", 0, true, false);
    }

    ((MediaSender) Global.m_MediaSenderContext).runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        ((MediaSender) Global.m_MediaSenderContext).OnMediaStop();
      }
    });
  }

  /**
   * Fills SetPlayImage with fixed values except for the window, flags, zoom, aspect setting, codec
   * and rotation. The colour format follows the frame buffer depth: 32 bits per pixel gives
   * CF_24BPP and any other depth CF_16BPP_565. In the argument order, ibMaintainAR comes right
   * after iLargeFactor and iRotateDegree comes last.
   */
  public void SetPlayImageForAndroid(View capWnd,
      boolean fAA,
      boolean fDrawCursor,
      int iLargeFactor,
      int iRotateDegree,
      IBClient.TRI_BOOL ibMaintainAR)
  {
    Log.v("AWSENDER", "WPSClientAdapter:: SetPlayImageForAndroid()");
    super.SetPlayImage(capWnd,
        fAA,
        fDrawCursor,
        iLargeFactor,
        ibMaintainAR,
        0,
        false,
        false,
        32,
        WPSUtilJniWrapper.getFBBPP() == 32 ? WPSClient.CF_24BPP
            : WPSClient.CF_16BPP_565,
        true,
        1,
        1000,
        50,
        85,
        0,
        this.imageCodec,
        0,
        0,
        (short) 0,
        iRotateDegree);
  }

  /**
   * Finishes each open activity among the file browser, Screen, Photo, PtG, MediaSender, function
   * and login contexts; Screen is also marked with setFinishActivity(true).
   */
  @Override
  public void OnConnectClose()
  {
    Log.v("AWSENDER", "WPSClientAdapter:: OnConnectClose()");
    boolean bShowMsg = false;
    super.OnConnectClose();
    try
    {
      if (Global.m_FileBrowserContext != null)
      {
        ((Activity) Global.m_FileBrowserContext).finish();
        bShowMsg = true;
      }
      if (Global.m_ScreenContext != null)
      {
        ((Activity) Global.m_ScreenContext).finish();
        ((Screen) Global.m_ScreenContext).setFinishActivity(true);
        bShowMsg = true;
      }
      if (Global.m_PhotoContext != null)
      {
        ((Activity) Global.m_PhotoContext).finish();
        bShowMsg = true;
      }
      if (Global.m_PtGContext != null)
      {
        ((Activity) Global.m_PtGContext).finish();
        bShowMsg = true;
      }
      if (Global.m_MediaSenderContext != null)
      {
        ((Activity) Global.m_MediaSenderContext).finish();
        bShowMsg = true;
      }
      if (Global.m_FunctionContext != null)
      {
        ((Activity) Global.m_FunctionContext).finish();
        bShowMsg = true;
      }
      if (Global.m_LoginContext != null)
      {
        ((Activity) Global.m_LoginContext).finish();
        bShowMsg = true;
      }

    }
    catch (Exception e)
    {
      Log.e("AWSENDER", "WPSClientAdapter:: " + e.getMessage());
    }
    finally
    {
      // The disconnection message appears on the device scan context only if at least one activity
      // was finished, including when an exception stopped the sequence partway.
      if (bShowMsg)
      {
        Global.MessageBox(Global.m_DeviceScanContext,
            Global.m_DeviceScanContext.getString(R.string.STR_IDX_Error),
            Global.m_DeviceScanContext.getString(R.string.STR_IDX_Connect_Disconnection),
            0,
            true,
            false);
      }
    }
  }

  /**
   * Only the first non-null context in the order Screen, PtG, Photo, function gets the timeout
   * message; PtG and Photo are also stopped with split value -128, the same value that starts
   * audio in OnStartPlayImage.
   */
  @Override
  public void OnSendIBError()
  {
    Log.e("AWSENDER", "WPSClientAdapter:: OnSendIBError()");
    super.OnSendIBError();
    if (Global.m_ScreenContext != null)
    {
      Global.MessageBox(Global.m_ScreenContext,
          Global.m_ScreenContext.getString(R.string.STR_IDX_Error),
          Global.m_ScreenContext.getString(R.string.STR_IDX_Timeout),
          0,
          true,
          false);
      ((Screen) Global.m_ScreenContext).DrawButton();
    }
    else if (Global.m_PtGContext != null)
    {
      Global.MessageBox(Global.m_PtGContext,
          Global.m_PtGContext.getString(R.string.STR_IDX_Error),
          Global.m_PtGContext.getString(R.string.STR_IDX_Timeout),
          0,
          true,
          false);
      ((PtG) Global.m_PtGContext).onMediaStop((byte) -128);
    }
    else if (Global.m_PhotoContext != null)
    {
      Global.MessageBox(Global.m_PhotoContext,
          Global.m_PhotoContext.getString(R.string.STR_IDX_Error),
          Global.m_PhotoContext.getString(R.string.STR_IDX_Timeout),
          0,
          true,
          false);
      ((Photo) Global.m_PhotoContext).onMediaStop((byte) -128);
    }
    else if (Global.m_FunctionContext != null)
    {
      Global.MessageBox(Global.m_FunctionContext,
          Global.m_FunctionContext.getString(R.string.STR_IDX_Error),
          Global.m_FunctionContext.getString(R.string.STR_IDX_Timeout),
          0,
          true,
          false);
    }
  }
}
