/*
 * Lets the user pick a PtG file from the SD card, check it against the connected display device,
 * and stream its pages to that device through a native player and a socket connection. startOpen
 * runs on a worker thread: it queries device capability, opens the file in PtGPlayerJniWrapper,
 * checks the file's pixel format against the display depth, and then calls onPlayStop to start
 * projection. onPlayStop picks play or stop from the Play/Stop label text, and DrawButton sets
 * that label and the enabled controls from m_State. Long work runs on background threads and posts
 * UI changes through runOnUiThread, and vecThumb feeds the thumbnail gallery through ImageAdapter.
 */
package com.telverel.sphone2tvtcl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.util.PtGPlayerJniWrapper;
import com.telverel.wps.DeviceCapType;
import com.telverel.wps.IBClient;
import com.telverel.wps.WPSClient;
import com.telverel.wps.WPSException;

import java.io.File;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class PtG extends Activity {
	/**
	 * Screen states read by DrawButton: CLOSE disables every control except Open, STOP enables
	 * only Open and Play, and PLAY enables all navigation and shows the thumbnails.
	 */
	enum STATE 
	{STATE_CLOSE, STATE_STOP, STATE_PLAY};
	
	/**
	 * Connection that carries the player's frames to the device. It is opened in onPlayStop and
	 * its socket is handed to ptgPlayer.m_Socket; it is closed on Stop or Back, and stays null if
	 * its constructor threw in onCreate.
	 */
	IBClient ibClient;
	/**
	 * Native player that is created and initialised once in onCreate and released only in the Back
	 * handler.
	 */
	PtGPlayerJniWrapper ptgPlayer;
	/**
	 * Offsets that centre the page on the device display: half of display size minus page size.
	 * They are reset to 0 before each start and recomputed in onPlayStop.
	 */
	public int m_nPtGShiftX;
	public int m_nPtGShiftY;
	
	private ImageButton btnPgUp;
	private ImageButton btnPrev;
	private ImageButton btnNext;
	private ImageButton btnPgDown;
	private ImageButton btnPlayStop;
	private ImageButton btnHome;
	private ImageButton btnJump;
	private ImageButton btnOpen;
	private TextView tvPlayStop;
	private TextView tvJump;
	private TextView tvPageNum;
	private TextView tvFileName;
 	/**
 	 * Thumbnail strip, visible only in STATE_PLAY. Its item index is the zero-based page index.
 	 */
 	private Gallery glThumb; 
    private SharedPreferences m_Settings;
 	
 	/**
 	 * Scratch bitmap for the thumbnail being built; it is set to null after each one is added to
 	 * vecThumb.
 	 */
 	protected Bitmap bm;
 	/**
 	 * One entry per page, filled by PrepareThumb, indexed by zero-based page and read by
 	 * ImageAdapter.
 	 */
 	public   Vector<Bitmap> vecThumb = new Vector<Bitmap>(); 
	
    /**
     * Reusable buffer sized from page 0's thumbnail data; every page's thumbnail passes through
     * it.
     */
    protected ByteBuffer data;    
	
	/**
	 * Path last run through startOpen, kept even when the file was rejected. onActivityResult
	 * compares it with the new choice.
	 */
	private String m_szCurPtGPath = "";
	/**
	 * Name shown in tvFileName. It is emptied when the file is rejected, and a non-empty value
	 * makes startOpen build thumbnails.
	 */
	private String m_szCurPtGName = "";
	
	/**
	 * True from StartReplay until StopReplay. It decides whether onPlayStop starts at page 1 or
	 * resumes the current page, and whether Stop does anything.
	 */
	private boolean m_bReplaying = false;
	private boolean m_bPause = false;
	
	/**
	 * Loading dialog, shown on the UI thread and dismissed from worker threads.
	 */
	private ProgressDialog pd = null;
	
	public STATE m_State = STATE.STATE_CLOSE;

	/**
	 * Back closes the screen and tears playback down; all other keys go straight to the default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch( keyCode )
		{
		case KeyEvent.KEYCODE_BACK:
	      	Log.v("AWSENDER", "PtG:: onKeyDown KEYCODE_BACK");	   

	      	// finish() only schedules the close, so the cleanup below still runs inside this call.
	      	finish();	   	     		                
        	
  	       	// While replaying, the projection connection is closed and the device is told to stop
  	       	// before the local player is paused.
  	       	if (m_bReplaying)
  	       	{
				m_bPause = true;
				ibClient.CloseConnect();
				
				// Stop tv player.
				try 
				{
					// A failed stop request only shows a message; the local player is still
					// paused, closed and released.
					Global.wpsClient.m_CmdClient.StopPlayImage( (byte) 0x80, false );						
				} 
				catch (WPSException e)
				{
					Global.MessageBox(this, "Error", getString(R.string.STR_IDX_PTG_StopPlayFail), 0, true, false);									
				}
	        	ptgPlayer.PtGP_Pause();			           		
  	       	}      	
  	      	
        	{
        		// Runs whether or not replay was active, so Back always closes the player
        		// (StopReplay) before PtGP_Release frees it.
        		StopReplay();	        		        		
        		ptgPlayer.PtGP_Release();	        		
        	}	        	      	        

			break;	
		}

	    // Back is handed on after cleanup; finish() has already been requested.
	    return super.onKeyDown(keyCode, event); 
	}
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {    	
    	Log.v("AWSENDER", "PtG:: onCreate()");
    	
        super.onCreate(savedInstanceState);
              
        this.setContentView(R.layout.ptg);        
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);            
        
        // Stores this activity in the shared Global field.
        Global.m_PtGContext = this;
        
        try {
			// A constructor failure is only logged, leaving ibClient null.
			ibClient = new IBClient();
		} catch (WPSException e) {
			Log.e("AWSENDER", "PtG:: ", e);
		}
        
    	ptgPlayer = new PtGPlayerJniWrapper();
		// The native player is initialised once here, and m_Context gives the wrapper this
		// activity.
		ptgPlayer.PtGP_Init();
		ptgPlayer.m_Context = this;
        
    	this.btnPgUp = (ImageButton)this.findViewById(R.id.ImageButtonPgUp);
    	this.btnPrev = (ImageButton)this.findViewById(R.id.ImageButtonPrev);
    	this.btnNext = (ImageButton)this.findViewById(R.id.ImageButtonNext);
    	this.btnPgDown = (ImageButton)this.findViewById(R.id.ImageButtonPgDown);
    	this.btnPlayStop = (ImageButton)this.findViewById(R.id.ImageButtonPlayStop);
    	this.btnHome = (ImageButton)this.findViewById(R.id.ImageButtonHome);
    	this.btnJump = (ImageButton)this.findViewById(R.id.ImageButtonJump);
    	this.btnOpen = (ImageButton)this.findViewById(R.id.ImageButtonOpen);
        this.glThumb = (Gallery)this.findViewById(R.id.GalleryThumb); 
        // The gallery and navigation buttons start hidden or disabled, as in STATE_CLOSE, so Open
        // is the first usable control.
        this.glThumb.setVisibility(View.GONE);           
    	this.btnPgUp.setEnabled(false);
    	this.btnPrev.setEnabled(false);
    	this.btnNext.setEnabled(false);
    	this.btnPgDown.setEnabled(false);
    	this.btnPlayStop.setEnabled(false);
    	this.btnHome.setEnabled(false);
    	this.btnJump.setEnabled(false);

    	
    	this.tvPlayStop = (TextView)this.findViewById(R.id.TextViewPlayStop);
    	this.tvJump = (TextView)this.findViewById(R.id.TextViewJump);
    	this.tvPageNum = (TextView)this.findViewById(R.id.TextViewPageNum);
    	this.tvFileName = (TextView)this.findViewById(R.id.TextViewFileName);

    	// Hide jump button.
    	{
    		this.btnJump.setVisibility(View.GONE);
			this.tvJump.setVisibility(View.GONE);
    	}
		
		// Settings hold "PtGFolder", the folder of the last opened file, which becomes the file
		// browser's start folder.
		m_Settings = this.getSharedPreferences(Global.PREF_NAME, MODE_PRIVATE);
		
		m_State = STATE.STATE_CLOSE;
		
        // Selection changes, including those made by ShowPageNum, trigger nothing; only clicks
        // move the player.
        glThumb.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
        	public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
        	{
        	}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
        });
        
    	// A thumbnail click jumps to that page. Like the other navigation handlers, it refuses
    	// when CheckNCC returns 255, but an exception from CheckNCC is only reported and the
    	// action still goes ahead.
    	glThumb.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
 			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    		{
 				Log.d("AWSENDER", "PtG:: Click Thumbnail. position = " + position);
    			try 
    			{
					if (255 == Global.wpsClient.m_CmdClient.CheckNCC())
					{	
	  					Log.w("AWSENDER", "PtG:: In conference mode!");
	    				Global.MessageBox(PtG.this, "Error", "The projector is in the conference mode. Only the conference admin can assign someone to project.", 0, true, false);																	    			
						return;
					}
				}
    			catch (WPSException e) 
				{
					Log.e("AWSENDER", "PtG:: ", e);										
    				Global.wpsClient.ShowErrorMessage(PtG.this, e);
				}
    			// A non-negative position pauses the player and, only if PtGP_Pause returns 1,
    			// jumps to that zero-based page. A negative position resumes instead.
    			if (position>=0)
    			{
	    			if (1 == ptgPlayer.PtGP_Pause())
	    			{    				
	    				ptgPlayer.PtGP_GoToPage(position);
	    			}
    			}
    			else
    			{	    				
	    				ptgPlayer.PtGP_Resume();
    			}
    		}    	
    	});
    	
    	// Moves one page back from the current page number: at 3 it goes to page 2, and at 0
    	// nothing happens.
    	btnPgUp.setOnClickListener(new ImageButton.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			Log.v("AWSENDER", "PtG:: Click PgUp");

    			try 
    			{
					if (255 == Global.wpsClient.m_CmdClient.CheckNCC())
					{	
	  					Log.w("AWSENDER", "PtG:: In conference mode!");
	    				Global.MessageBox(PtG.this, "Error", "The projector is in the conference mode. Only the conference admin can assign someone to project.", 0, true, false);																	    			
						return;
					}
				}
    			catch (WPSException e) 
				{
					Log.e("AWSENDER", "PtG:: ", e);										
    				Global.wpsClient.ShowErrorMessage(PtG.this, e);
				}
    			
    			// PtGP_GoToPage is given zero-based indexes here and elsewhere: Home uses 0, and
    			// onPlayStop shows index + 1 to the user.
    			int nPageNum = ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_CURR_PAGE_NUM.ordinal() ); 	    			
    			if (nPageNum > 0)
    			{
	    			if (1 == ptgPlayer.PtGP_Pause())
	    			{
	    				ptgPlayer.PtGP_GoToPage(nPageNum-1);
	    			}
    			}
    		}    		
    	});

    	// Pauses, then steps to the previous item, only when the pause reports 1.
    	btnPrev.setOnClickListener(new ImageButton.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			Log.v("AWSENDER", "PtG:: Click Prev");

    			try 
    			{
					if (255 == Global.wpsClient.m_CmdClient.CheckNCC())
					{	
	  					Log.w("AWSENDER", "PtG:: In conference mode!");
	    				Global.MessageBox(PtG.this, "Error", "The projector is in the conference mode. Only the conference admin can assign someone to project.", 0, true, false);																	    			
						return;
					}
				}
    			catch (WPSException e) 
				{
					Log.e("AWSENDER", "PtG:: ", e);										
    				Global.wpsClient.ShowErrorMessage(PtG.this, e);
				}

    			if (1 == ptgPlayer.PtGP_Pause())
    			{
    				ptgPlayer.PtGP_PrevItem();
    			}
    		}    		
    	});    	

    	// If the player is playing, it pauses and steps to the next item; in any other state it
    	// starts playing instead of advancing.
    	btnNext.setOnClickListener(new ImageButton.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			Log.v("AWSENDER", "PtG:: Click Next");

    			try 
    			{
					if (255 == Global.wpsClient.m_CmdClient.CheckNCC())
					{	
	  					Log.w("AWSENDER", "PtG:: In conference mode!");
	    				Global.MessageBox(PtG.this, "Error", "The projector is in the conference mode. Only the conference admin can assign someone to project.", 0, true, false);																	    			
						return;
					}
				}
    			catch (WPSException e) 
				{
					Log.e("AWSENDER", "PtG:: ", e);										
    				Global.wpsClient.ShowErrorMessage(PtG.this, e);
				}

    			int nState = ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_PLAYER_STATUS.ordinal() );
    			if (nState == PtGPlayerJniWrapper.PtGP_STATE.PtGP_STATE_PLAYING.ordinal())
    			{
    				ptgPlayer.PtGP_Pause();
    				ptgPlayer.PtGP_NextItem();
    			}
    			else
    				ptgPlayer.PtGP_Play();
    		}    		
    	});    	

    	// Pauses, then moves to the next page, only when the pause reports 1.
    	btnPgDown.setOnClickListener(new ImageButton.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			Log.v("AWSENDER", "PtG:: Click PgDown");

    			try 
    			{
					if (255 == Global.wpsClient.m_CmdClient.CheckNCC())
					{	
	  					Log.w("AWSENDER", "PtG:: In conference mode!");
	    				Global.MessageBox(PtG.this, "Error", "The projector is in the conference mode. Only the conference admin can assign someone to project.", 0, true, false);																	    			
						return;
					}
				}
    			catch (WPSException e) 
				{
					Log.e("AWSENDER", "PtG:: ", e);										
    				Global.wpsClient.ShowErrorMessage(PtG.this, e);
				}


				if (1 == ptgPlayer.PtGP_Pause())
				{
									
					ptgPlayer.PtGP_NextPage();
				}
    		}    		
    	});

    	// Toggles projection. onPlayStop does network calls, so it runs on its own thread and the
    	// buttons are redrawn afterwards on the UI thread.
    	btnPlayStop.setOnClickListener(new ImageButton.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			Log.v("AWSENDER", "PtG:: Click Play/Stop");
    			    	    			
       			// The loading dialog is created only when restarting from STATE_STOP. In other
       			// states pd keeps whatever dialog it last held.
       			if (m_State == STATE.STATE_STOP)
       			{
					pd = ProgressDialog.show(PtG.this, "" , getString(R.string.STR_IDX_Loading), false);
       			}
			
				Thread thread = new Thread() 
				{
					public void run() 
					{
						try 
						{
							onPlayStop();				
						} 
						catch (Exception e) 
						{
							Log.e("AWSENDER", "PtG:: ", e);
						} 
						finally 
						{
							// finally runs after success or any exception from onPlayStop, so the
							// buttons always reflect the resulting m_State.
							pd.dismiss();
							
							runOnUiThread(new Runnable() 
							{
								public void run() 
								{  	              
									DrawButton();       	           
								}
							});
						}
					}
				};
				thread.start();
    		}    		
    	});
    	
    	// Pauses and returns to the first page, index 0.
    	btnHome.setOnClickListener(new ImageButton.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    			Log.v("AWSENDER", "PtG:: Click Home");
    			
    			try 
    			{
					if (255 == Global.wpsClient.m_CmdClient.CheckNCC())
					{	
	  					Log.w("AWSENDER", "PtG:: In conference mode!");
	    				Global.MessageBox(PtG.this, "Error", "The projector is in the conference mode. Only the conference admin can assign someone to project.", 0, true, false);																	    			
						return;
					}
				}
    			catch (WPSException e) 
				{
					Log.e("AWSENDER", "PtG:: ", e);										
    				Global.wpsClient.ShowErrorMessage(PtG.this, e);
				}

				if (1 == ptgPlayer.PtGP_Pause())
				{
					ptgPlayer.PtGP_GoToPage(0);
				}
    		}    		
    	});

    	// Has no action; the button is hidden in onCreate.
    	btnJump.setOnClickListener(new ImageButton.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{
    		}    		
    	});

    	// Opens the file browser at the remembered folder. The result comes back in
    	// onActivityResult.
    	btnOpen.setOnClickListener(new ImageButton.OnClickListener() 
    	{
    		public void onClick(View v) 
    		{    			    			
    			Log.v("AWSENDER", "PtG:: Click Open");

    			// Check whether the SD card exists.
    			File f = new File("/sdcard");
    			// The browser is started only if /sdcard exists and can be listed; listFiles
    			// returns null when the directory cannot be read.
    			if( f.exists() && f.listFiles() != null )
    			{
    				Intent intent = new Intent();
    				Bundle bundle = new Bundle();
    				
    				String szDefaultFolder = m_Settings.getString("PtGFolder", "/sdcard");
    				
    				// A remembered folder that no longer exists falls back to /sdcard.
    				if( !szDefaultFolder.equals("/sdcard") )
    				{
    					File folder = new File(szDefaultFolder);
    					
    					if( !folder.exists() )
    					{
    						szDefaultFolder = "/sdcard";
    					}
    				}
    				
    				// FileBrowser receives the "type" and "folder" extras and is started with
    				// request code 0.
    				bundle.putString("type", "PtG");
    				bundle.putString("folder", szDefaultFolder);
    				intent.putExtras(bundle);
    				intent.setClass(PtG.this, FileBrowser.class);
        			Log.v("AWSENDER", "PtG:: Start FileBrowser activity.");
        			
    				PtG.this.startActivityForResult(intent, 0);
    			}
    			else
    			{
        			Log.w("AWSENDER", "PtG:: SD card doesn't exist.");
    				Global.MessageBox(PtG.this, "Error", "SD card doesn't exist.", 0, true, false);
    			}
    		}    		
    	});
    }
       

    /** Callback of the file browser. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
          
    {
        // Only RESULT_OK is acted on, and the request code is not checked.
        switch (resultCode){
        case RESULT_OK:
        {
        	Log.v("AWSENDER", "PtG:: onActivityResult() resultCode=RESULT_OK");        	
        	
        	String szPath = data.getExtras().getString("path");
        	// The name is the text after the last "/": "/sdcard/talks/deck.ptg" gives "deck.ptg".
        	String szFileName = szPath.substring( szPath.lastIndexOf("/") + 1 );
        	
        	// Choosing the path that is already recorded does not reopen it, unless the screen is
        	// closed because that file was rejected or failed to start.
        	if( !m_szCurPtGPath.equals(szPath) || m_State == STATE.STATE_CLOSE )
        	{
        		this.startOpen(szPath, szFileName);
        	}
        	
        }
        
        	break;
        
        default:
        	break;
        }

    }
   
	/**
	 * Opens and checks a PtG file on a worker thread and starts projection when it fits the
	 * device. Each rejection dismisses the dialog and shows a message; m_State, the name and the
	 * path are updated only after the checks run.
	 */
	protected void startOpen( final String szPath, final String szFileName )
	{
		Log.d("AWSENDER", "PtG:: startOpen() " + szPath);
		
		pd = ProgressDialog.show(PtG.this, "" , getString(R.string.STR_IDX_Loading), false);

		Thread thread = new Thread() 
		{
			public void run() 
			{
				boolean bFormatCompatible = true;
			    DeviceCapType  DeviceCap = new DeviceCapType();

				try 
				{
					try 
					{
						// Device capability is read first; its CUR_DISP_ACTUAL_BPP is needed below
						// when the frame buffer cannot be changed.
						Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);

						// A .ptg2 file needs JPEG decoding on the device. If the device cannot
						// decode it, a WPSException is thrown so the same ShowErrorMessage path
						// reports it.
						if( isJPEGPtG(szFileName) && ! Global.wpsClient.CanDevDecode(IBClient.IB_FORMAT.JPEG_FMT))
						{
							throw new WPSException(-6528325, null, null, null);
						}						
					} catch (WPSException e) {
						pd.dismiss();
						Log.e("AWSENDER", "PtG:: ", e);										
	    				Global.wpsClient.ShowErrorMessage(PtG.this, e);
	    				return;
					}

					// Any result other than 1 from PtGP_Open ends the open, leaving the stored
					// path and state as they were.
					if( 1 != ptgPlayer.PtGP_Open( szPath ) )
					{
						pd.dismiss();
						Global.MessageBox(PtG.this, "Error", getString(R.string.STR_IDX_PTG_OpenFail), 0, true, false);
						return;
					}	

					// The pixel format read here drives both the compatibility checks below and
					// the frame buffer setup in onPlayStop.
					int ptgPxfmt = ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_PXFMT.ordinal() );										
		        	ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_W.ordinal() ); 
		        	ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_H.ordinal() ); 
					
		        	// Mark this player as the sender.
					ptgPlayer.SetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_IS_SENDER.ordinal(), 1 );
					
		        	// Set stay at last page to true.
					ptgPlayer.SetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_STAY_END.ordinal(), 1 );

					// Stop replay if needed.
					if (m_bReplaying)
					{
						try 
						{	
							// The device is told to stop the previous replay before the new file
							// is checked. A failure ends the open.
							Global.wpsClient.m_CmdClient.StopPlayImage((byte) 0x80, false);
						}  
						catch (WPSException e) 
						{
							pd.dismiss();
							Log.e("AWSENDER", "PtG:: ", e);										
							Global.MessageBox(PtG.this, "Error", getString(R.string.STR_IDX_PTG_StopPlayFail), 0, true, false);
							return;
						}
					}												
																		
					// Only four formats are accepted: 16, 272 (16|0x100), 32 and 288 (32|0x100).
					// onPlayStop logs them as RGB1555, 16-bit, RGB8888 and JPEG.
					if ((ptgPxfmt != 16) && (ptgPxfmt != (16|0x100)) &&
						(ptgPxfmt != 32) && (ptgPxfmt != (32|0x100)) )
					{			
						pd.dismiss();
						Log.w("AWSENDER", String.format("PtG:: Color depth of this PtG file is not compatible with the device. ptgPxfmt = %d", ptgPxfmt));						
	    				Global.MessageBox(PtG.this, "Error", "Color depth of this PtG file is not compatible with the device.", 0, true, false);						
						bFormatCompatible = false;
					}		    			
					else
					{				
						// When the device frame buffer is fixed, its current depth must match
						// exactly: 16 needs 15 bpp, 272 needs 16, 32 needs 32 and 288 needs 24.
						if (!Global.wpsClient.m_CmdClient.IsFrameBufferChangeable()) 
						{							
							if ((16 == ptgPxfmt) && 
								(15 != DeviceCap.CUR_DISP_ACTUAL_BPP)) 
							{
								pd.dismiss();
								Log.w("AWSENDER", String.format("PtG:: Color depth of this PtG file is not compatible with the device. ptgPxfmt = %d", ptgPxfmt));						
			    				Global.MessageBox(PtG.this, getString(R.string.STR_IDX_Error), getString(R.string.STR_IDX_PTG_formateFail), 0, true, false);						
								bFormatCompatible = false;
							} 
							else if (((16|0x100) == ptgPxfmt) && 
									(16 != DeviceCap.CUR_DISP_ACTUAL_BPP)) 
							{
								pd.dismiss();
								Log.w("AWSENDER", String.format("PtG:: Color depth of this PtG file is not compatible with the device. ptgPxfmt = %d", ptgPxfmt));						
			    				Global.MessageBox(PtG.this, getString(R.string.STR_IDX_Error), getString(R.string.STR_IDX_PTG_formateFail), 0, true, false);						
								bFormatCompatible = false;
							} 
							else if ((32 == ptgPxfmt) && 
									(32 != DeviceCap.CUR_DISP_ACTUAL_BPP)) 
							{
								pd.dismiss();
								Log.w("AWSENDER", String.format("PtG:: Color depth of this PtG file is not compatible with the device. ptgPxfmt = %d", ptgPxfmt));						
			    				Global.MessageBox(PtG.this, getString(R.string.STR_IDX_Error), getString(R.string.STR_IDX_PTG_formateFail), 0, true, false);						
								bFormatCompatible = false;
							}	
							else if (((32|0x100) == ptgPxfmt) && 
									(24 != DeviceCap.CUR_DISP_ACTUAL_BPP)) 
							{
								pd.dismiss();
								Log.w("AWSENDER", String.format("PtG:: Color depth of this PtG file is not compatible with the device. ptgPxfmt = %d", ptgPxfmt));						
			    				Global.MessageBox(PtG.this, getString(R.string.STR_IDX_Error), getString(R.string.STR_IDX_PTG_formateFail), 0, true, false);						
								bFormatCompatible = false;
							}	
						} 
						
						if( bFormatCompatible )
						{
							Log.i("AWSENDER", "PtG format is compatible.");

							// A playing file is stopped first. The label is set back to "Play"
							// because onPlayStop chooses its branch from the label text, and the
							// wait lets that posted change land before the second onPlayStop call
							// reads it.
							if( tvPlayStop.getText().toString().equals("Stop") )
							{
						    	// This call takes the Stop branch of onPlayStop, because the label
						    	// still reads "Stop".
						    	onPlayStop();
		       					runOnUiThread( new Runnable() 
		           				{
		    						public void run() 
		    						{	            					
		    							btnPlayStop.setImageResource( R.drawable.btn_play );
		    							tvPlayStop.setText("Play");
		    						}           			
		               			} );
								while( !tvPlayStop.getText().toString().equals("Play") )
									TimeUnit.MILLISECONDS.sleep(10);
							}
						}				    		 
					}
					
					if( bFormatCompatible )
					{
						// With the label now "Play", this call starts projection. An early return
						// inside onPlayStop leaves m_State unchanged.
						onPlayStop();
					}
					
					// A rejected file sets STATE_CLOSE and clears the name, so no thumbnails are
					// built and DrawButton disables the controls. The path is still stored, which
					// is why onActivityResult reopens it when the state is CLOSE.
					if ( ( ((ptgPxfmt != 16) && (ptgPxfmt != (16|0x100)) &&
						    (ptgPxfmt != 32) && (ptgPxfmt != (32|0x100)))
			      	       ||!bFormatCompatible)) 
					{
						m_State = STATE.STATE_CLOSE;
						
						m_szCurPtGName = "";
					}
					else
					{
						m_szCurPtGName = szFileName;
					}
					
					m_szCurPtGPath = szPath;
					
			    	SharedPreferences.Editor editor = m_Settings.edit();
			    	{		    		
			    		// Stores the folder part of the path: "/sdcard/talks/deck.ptg" gives
			    		// "/sdcard/talks".
			    		editor.putString("PtGFolder", szPath.substring( 0, szPath.lastIndexOf("/") ) );			    		
			    	}
			    	editor.commit();	
		    	}
				catch (Exception e) 
				{
					Log.e("AWSENDER", "PtG:: ", e);	
				}
				finally 
				{
					// Also runs after the early returns above, so the dialog is closed and the
					// buttons are redrawn on every path.
					pd.dismiss();
					
					runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							if( m_szCurPtGName.length() > 0 )
				        	{
					        	PrepareThumb();
				        	}						
							
       	         			DrawButton();       	           
						}
					});
				}
			}
		};
		thread.start();

	}
	
	/**
	 * Shows "n/total" for a one-based page number and selects gallery item n-1: page 3 of 10 shows
	 * "3/10" and selects index 2.
	 */
	public void ShowPageNum(final int nPageNum)
	{
		Log.d("AWSENDER", "PtG:: ShowPageNum() " + nPageNum);

		// The total is read on the calling thread; only the view changes are posted to the UI
		// thread.
		final int nTotalPage = ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_TOTAL_PAGE.ordinal() ); 
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
		    	// Outside replay, or when the number exceeds the total, the label is cleared
		    	// instead.
		    	if (m_bReplaying && (nPageNum <= nTotalPage) )
		    	{
		    		String szPage = String.format("%d/%d", nPageNum, nTotalPage );
		    		tvPageNum.setText(szPage );
		    		
		    		// Set browser showing index.
		    		glThumb.setSelection( nPageNum-1, true );
		    	}
		    	else
		    		tvPageNum.setText("" );
			}
		});
	}

	public void StartReplay()
	{
		Log.d("AWSENDER", "PtG:: StartReplay()");
		
		// Only sets the flag; the player itself is started by the caller.
		m_bReplaying = true;
	}

	/**
	 * Clears the replay flag and closes the player. Because the flag is cleared first, the
	 * ShowPageNum(1) call here blanks the page label.
	 */
	public void StopReplay()
	{
		Log.d("AWSENDER", "PtG:: StopReplay()");
		m_bReplaying = false;

		ptgPlayer.PtGP_Close();		

    	ShowPageNum(1);
	}
	
	/**
	 * Starts or stops projection, choosing from the label text rather than m_State, so the label
	 * must be "Play" or "Stop". Starting runs these steps in order: conference check,
	 * StartPlayImage, frame buffer setup and size check, connection, and page start. Each failure
	 * shows a message and returns with m_State unchanged.
	 */
	public void onPlayStop()
	{
		Log.v("AWSENDER", "PtG:: onPlayStop()");

		if( tvPlayStop.getText().toString().equals("Play") )
		{
			Log.v("AWSENDER", "PtG:: Button is Play");
			
			try
			{
				if (255 == Global.wpsClient.m_CmdClient.CheckNCC())
				{
	  				Log.w("AWSENDER", "PtG:: In conference mode");
    				Global.MessageBox(PtG.this, "Error", "The projector is in the conference mode. Only the conference admin can assign someone to project.", 0, true, false);
					return;
				}
			}
			catch (WPSException e) 
			{
				Log.e("AWSENDER", "PtG:: ", e);	
				Global.wpsClient.ShowErrorMessage(this, e);
				return;
			}

			try 
			{
				// A result of 0 from StartPlayImage is reported as an error built from a fixed
				// code.
				if( Global.wpsClient.m_CmdClient.StartPlayImage((byte) 0x80 )==0 )
	  		   {
	  				Global.wpsClient.ShowErrorMessage(PtG.this, new WPSException( -6528302, null, null, null) );
	  				return;
		        }				  				
			}
			catch (WPSException e) 
			{
				Log.e("AWSENDER", "PtG:: ", e);	
				
				// For this one error code, a stop request is sent before the error is shown. If
				// that stop also fails, the original error is shown instead.
				if( -6528101 == e.getErrorCode() )
				{
					try 
					{
						Global.wpsClient.m_CmdClient.StopPlayImage((byte) 0x80, false);
					}  
				    catch (WPSException e2) 
					{	
				    	Global.wpsClient.ShowErrorMessage(PtG.this, e);
				    	return;
					}
				}
				
				Global.wpsClient.ShowErrorMessage(PtG.this, e);
				return;
			}


			int ptgw = ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_W.ordinal() ); 
			int ptgh = ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_H.ordinal() ); 
			int ptgPxfmt = ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_PXFMT.ordinal() ); 
			
			Log.i("AWSENDER", String.format("PtG:: PtG file w=%d, h=%d", ptgw, ptgh ));

			// Set FB.
			char ucPtgBpp = 0;									
			ShortBuffer usWidth = ShortBuffer.allocate(1);
			ShortBuffer usHeight = ShortBuffer.allocate(1);
			ByteBuffer ucActualBpp = ByteBuffer.allocate(1);
			ByteBuffer ucColorSpace = ByteBuffer.allocate(1);
			usWidth.put((short)ptgw);
			usHeight.put((short)ptgh);
			// The format maps to a depth and colour space: 16 gives 15 bpp, 272 gives 16, 32 gives
			// 32, and 288 gives 32 with colour space 2.
			if (ptgPxfmt == 16) {
				ucPtgBpp = 15;
				ucActualBpp.put((byte) 15);
				ucColorSpace.put((byte) 1);      	        	        	
				Log.i("AWSENDER", "PtG:: PtG file color format = RGB1555");
			} 
			else if (ptgPxfmt == (16|0x100)) 
			{
				ucPtgBpp = 16;
				ucActualBpp.put((byte) 16);
				ucColorSpace.put((byte) 1);
			} 
			else if (ptgPxfmt == 32) 
			{
				ucPtgBpp = 32;
				ucActualBpp.put((byte) 32);
				ucColorSpace.put((byte) 1);
				Log.i("AWSENDER", "PtG:: PtG file color format = RGB8888");
			} 
			else if (ptgPxfmt == (32|0x100)) 
			{
				ucPtgBpp = 32;
				ucActualBpp.put((byte) 32);
			    ucColorSpace.put((byte) 2);
			    Log.i("AWSENDER", "PtG:: PtG file color format = JPEG");
			} 
			
			m_nPtGShiftX = 0;
			m_nPtGShiftY = 0;
			// A changeable frame buffer is set to the page's format. A fixed one is checked
			// against the device's current mode.
			if( Global.wpsClient.m_CmdClient.IsFrameBufferChangeable() )
			{
				boolean bSetOK = false;
				
				try 
				{          	
					Global.wpsClient.m_CmdClient.SetFrameBuffer(
							usWidth, usHeight, ucActualBpp, ucColorSpace);
					
					// The buffers are read back after SetFrameBuffer; a reported depth of 24 is
					// counted as 32, so it can equal ucPtgBpp for 32-bit pages.
					if (ucActualBpp.get(0) == 24)  
					{
						ucActualBpp.put(0, (byte) 32);
						((Buffer) ucActualBpp).rewind();
	    			}
					bSetOK = true;
            	} catch (WPSException e) {          
            		Log.e("AWSENDER", "PtG:: ", e);	            		
            		try {
            			Global.wpsClient.m_CmdClient.StopPlayImage((byte) 0x80, false);
            		} catch (WPSException e2) {
            			Log.e("AWSENDER", "PtG:: ", e2);
            		}
            		Global.MessageBox(this, getString(R.string.STR_IDX_Error), getString(R.string.STR_IDX_PTG_FBSettomgFail), 0, true, false);        		              		
            		return;
            	}
            	
            	// Each put advanced its buffer's position to 1, so the buffers are rewound before
            	// the relative get() calls below. Without this, get() would throw
            	// BufferUnderflowException.
            	if( bSetOK )
            	{
                	((Buffer) usWidth).rewind();
                	((Buffer) usHeight).rewind();
                	((Buffer) ucActualBpp).rewind();
                	((Buffer) ucColorSpace).rewind();

			        // When the set reply is not used, device capability is queried again to learn
			        // the real display mode.
			        if( Global.wpsClient.m_CmdClient.IsIgnoreSetFbReply() )
			        {
			        	DeviceCapType DeviceCap = new DeviceCapType();
			        	try 
			        	{
							Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);
							
							if( DeviceCap.CUR_DISP_ACTUAL_BPP == 24 )
								DeviceCap.CUR_DISP_ACTUAL_BPP = 32;
							
						} 
			        	catch (WPSException e) 
						{
							Global.wpsClient.ShowErrorMessage(this, e);					
							return;
						}
						
						// Projection is refused if the display is smaller than the page or its
						// depth differs. A depth difference is allowed only for the JPEG format
						// 288.
						if ((DeviceCap.CUR_DISP_W < ptgw) || (DeviceCap.CUR_DISP_H < ptgh) || 
							((DeviceCap.CUR_DISP_ACTUAL_BPP != ucPtgBpp) && (ptgPxfmt != (32|0x100)))) 
						{
							try 
							{
								Global.wpsClient.m_CmdClient.StopPlayImage((byte) 0x80, false);
							}
							catch (WPSException e) 
							{
								Log.e("AWSENDER", "PtG:: ", e);	
								Global.wpsClient.ShowErrorMessage(this, e);					
								return;
							}				
							
							Log.e("AWSENDER", String.format("PtG:: Failed to set FB, CUR_DISP_W=%d, CUR_DISP_H=%d, CUR_DISP_ACTUAL_BPP=%d", DeviceCap.CUR_DISP_W, DeviceCap.CUR_DISP_H, DeviceCap.CUR_DISP_ACTUAL_BPP));	
		            		Global.MessageBox(this, getString(R.string.STR_IDX_Error), getString(R.string.STR_IDX_PTG_FBSettomgFail), 0, true, false);        		              		
							return;
						} 
						else 
						{
							// Centres the page: a 1024x768 display with an 800x600 page gives
							// shifts of 112 and 84.
							m_nPtGShiftX = (DeviceCap.CUR_DISP_W-ptgw)/2;
							m_nPtGShiftY = (DeviceCap.CUR_DISP_H-ptgh)/2;
						}
						
			        } 
			        else 
			        {
						// Each relative get() advances the buffer position, which is why width and
						// height are rewound again before the shifts are computed.
						if ((usWidth.get() < ptgw) || (usHeight.get() < ptgh) || 
								((ucActualBpp.get() != ucPtgBpp) && (ptgPxfmt != (32|0x100)))) 
						{
							try 
							{
								Global.wpsClient.m_CmdClient.StopPlayImage((byte) 0x80, false);
							}
							catch (WPSException e) 
							{							
								Global.wpsClient.ShowErrorMessage(this, e);					
								return;
							}				
							
							Log.e("AWSENDER", String.format("PtG:: Failed to set FB, CUR_DISP_W=%d, CUR_DISP_H=%d, CUR_DISP_ACTUAL_BPP=%d", usWidth.get(0), usHeight.get(0), ucActualBpp.get(0)));	
		            		Global.MessageBox(this, getString(R.string.STR_IDX_Error), getString(R.string.STR_IDX_PTG_FBSettomgFail), 0, true, false);        		              		
							return;
						} 
						else 
						{
							((Buffer) usWidth).rewind();
							((Buffer) usHeight).rewind();
							
							m_nPtGShiftX = (usWidth.get()-ptgw)/2;
							m_nPtGShiftY = (usHeight.get()-ptgh)/2;
						}
			        }
	        	}
			}
			else
			{
				// With a fixed frame buffer, the display must be at least the page size and have
				// exactly its depth, with no JPEG exception.
				DeviceCapType DeviceCap = new DeviceCapType();
				try 
				{
					Global.wpsClient.m_CmdClient.GetDeviceCap(DeviceCap);
					
					if( DeviceCap.CUR_DISP_ACTUAL_BPP == 24 )
						DeviceCap.CUR_DISP_ACTUAL_BPP = 32;
					
				} 
				catch (WPSException e) 
				{
					Log.e("AWSENDER", "PtG:: ", e);
					Global.wpsClient.ShowErrorMessage(this, e);					
					return;
				}
				
				if ((DeviceCap.CUR_DISP_W < ptgw) ||
						 (DeviceCap.CUR_DISP_H < ptgh) || 
						  (DeviceCap.CUR_DISP_ACTUAL_BPP != ucPtgBpp)) 
				{
					  Log.w("AWSENDER", "PtG:: FB is not changable and PtG file format is not compatible! Stop playing.");
					  try 
					  {
						  Global.wpsClient.m_CmdClient.StopPlayImage((byte) 0x80, false);
					  }
					  catch (WPSException e) 
					 {
						  Log.e("AWSENDER", "PtG:: ", e);
						  Global.wpsClient.ShowErrorMessage(this, e);					  
						  return;
					  }
					  
					  Global.MessageBox(this, getString(R.string.STR_IDX_Error), 
						  getString(R.string.STR_IDX_PTG_FBSettomgFail), 0, true, false);					  
					  return;
				}
				else
				{
					m_nPtGShiftX = (DeviceCap.CUR_DISP_W-ptgw)/2;
					m_nPtGShiftY = (DeviceCap.CUR_DISP_H-ptgh)/2;
				}				
			}			
			
			// Connect to device.
       	   Vector<Short> vecIBPort = new Vector<Short>();
       	   // A one-port list is passed to OpenConnect.
       	   vecIBPort.addElement( WPSClient.IB_PORT );

			try {
				InetAddress addrDevice = InetAddress.getByName(	Global.wpsClient.deviceIP);
	            
				ibClient.OpenConnect(addrDevice, vecIBPort, false); 
				// When IsGetKey reports true, the key is passed on for the new socket right after
				// connecting.
				if (Global.wpsClient.m_CmdClient.IsGetKey()) {
					Global.wpsClient.NoticeKeyToIb(Global.wpsClient.m_CmdClient, ibClient.GetSocket() );				
				} 
			} catch (Exception e) {
				Log.e("AWSENDER", "PtG:: ", e);
				// If the connection fails, the device is told to stop so it does not wait for
				// frames.
				try {
					Global.wpsClient.m_CmdClient.StopPlayImage((byte) 0x80, false);
				} catch (WPSException e2) {					
					Global.wpsClient.ShowErrorMessage(this, e2);					  
					return;
				} 
				Global.MessageBox(this, getString(R.string.STR_IDX_Error), getString(R.string.STR_IDX_PTG_ConnFail), 0, true, false);					  
				return;
			}   
			
			// The player writes its frames to this socket.
			ptgPlayer.m_Socket = ibClient.GetSocket(); 
									
	    	// The first start begins at page 1. A restart after Stop resumes the current page, and
	    	// a page at or past the total wraps to 0: with 10 pages and current 10, it goes to
	    	// page 0 and shows 1.
	    	if (!m_bReplaying)
	    	{
	    		StartReplay();
				ptgPlayer.PtGP_Play();	    
		    	ShowPageNum(1);
	    	}
	    	else
	    	{
		    	int nPageNum = ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_CURR_PAGE_NUM.ordinal() ); 
		    	int nTotalPage = ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_TOTAL_PAGE.ordinal() ); 
		    	if (nPageNum >= nTotalPage)
		    		nPageNum = 0;
		    	
				ptgPlayer.PtGP_GoToPage(nPageNum);		    		
		    	ShowPageNum(nPageNum + 1);
				
		    }
	    	// PLAY is set only after every step above succeeded.
	    	m_State = STATE.STATE_PLAY;
	    	
	    	m_bPause = false;			
		}
		else
		{
			Log.v("AWSENDER", "PtG:: Button is Stop");
			
			// Stop works only during replay. It pauses the player, stops and closes the
			// connection, then stops the device, so an exception skips the later steps. StopReplay
			// is not called, which keeps m_bReplaying true so the next Play resumes the current
			// page.
			if (m_bReplaying)			
			{
				m_State = STATE.STATE_STOP;
				m_bPause = true;
					
				try {
					ptgPlayer.PtGP_Pause();		
					ibClient.Stop(false);
					ibClient.CloseConnect();
						
					// Stop tv player.
					Global.wpsClient.m_CmdClient.StopPlayImage((byte) 0x80, false);			
				}
				catch (WPSException e) 
				{
					Log.e("AWSENDER", "PtG:: ", e);
					Global.MessageBox(this, "Error", getString(R.string.STR_IDX_PTG_StopPlayFail), 0, true, false);			
				}			       		
			}					
		}
	}	

	/**
	 * Builds one gallery bitmap per page from the player's thumbnail data and installs a new
	 * ImageAdapter over vecThumb. It is called on the UI thread after a successful open.
	 */
	protected void PrepareThumb() 
	{
		Log.v("AWSENDER", "PtG:: PrepareThumb()");
		
		// Prepare thumbnail, version 8 and afterward is compatible.		
		int nVersion = ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_VERSION.ordinal() );
		int nTotalPage = ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_TOTAL_PAGE.ordinal() ); 
		
		// Older files get no real thumbnails: a toast is shown and the gallery still gets one
		// entry per page, so positions still match pages.
		if( nVersion <= 7 )
		{
			Log.w("AWSENDER", "PtG:: Version incompatible. Disable thumbnail view. Need to use new converter.");
			Toast.makeText(this, getString(R.string.STR_IDX_Timeout), Toast.LENGTH_LONG).show();				        						

			vecThumb.clear();        	
			
			bm =  Bitmap.createBitmap(128 + 8, 96 + 6, Bitmap.Config.RGB_565);
        	
			for(int i=0;i<nTotalPage;i++) 
			{
        		vecThumb.addElement(bm);     	        	        	    

				bm = null;
				System.gc();              
			}
			
			glThumb.setAdapter(new ImageAdapter(this));
		
			return;
		}
		
		int nPixelFormat = ptgPlayer.GetPtGPropertyInt( PtGPlayerJniWrapper.PtGPropID.PtGPT_PTG_PXFMT.ordinal() );
		Bitmap.Config config = Bitmap.Config.RGB_565;
		
		// Formats not listed here keep RGB_565.
		switch( nPixelFormat )
		{
		case 0x01: config = Bitmap.Config.ALPHA_8; break;

		case 16:
		case 16|0x100: 
			config = Bitmap.Config.RGB_565; 
			break;

		case 24:
		case 32:
		case 32|0x100: config = Bitmap.Config.ARGB_8888;	//RGB8888, JPEG
			break;
		}
	    try
    	{		    		    		     		        		    		        		    		
			int[] nDataSize = new int[1]; 
			int[] nWidth = new int[1]; 
			int[] nHeight = new int[1]; 

   			// A first call with no buffer only reports the data size and dimensions of page 0. The
   			// buffer and every bitmap are sized from it.
   			ptgPlayer.PtGP_GetPageThumb(0, null, nDataSize, nWidth, nHeight);
   			data = ByteBuffer.allocate (nDataSize[0]);

        	vecThumb.clear();
        	
        	for (int i=0;i< nTotalPage;i++) 
        	{ 					
				System.gc();

				bm = Bitmap.createBitmap(nWidth[0], nHeight[0], config);
				
    			((Buffer) data).clear();

    			// The buffer is cleared before and rewound after this fill, so
    			// copyPixelsFromBuffer reads from position 0.
    			ptgPlayer.PtGP_GetPageThumb(i, data.array(), nDataSize, nWidth, nHeight);
    			((Buffer) data).rewind();	
    			    			
    			// Reverse red and blue pixel.    			
    			if( config == Bitmap.Config.ARGB_8888 )
    			{
    				byte[] pb = data.array();    			
    				// Swaps bytes 0 and 2 of each 4-byte pixel: [10,20,30,255] becomes
    				// [30,20,10,255].
    				for( int j = 0; j < nDataSize[0]; j += 4 )
    				{
    					byte tmp = pb[j];
    					pb[j] = pb[j+2];
    					pb[j+2] = tmp;
    				}
    			}

    			// The buffer must hold at least the bitmap's byte count. If not, the copy throws,
    			// the catch below ends the loop, and the adapter is not replaced.
    			bm.copyPixelsFromBuffer(data);
    			vecThumb.addElement(bm);    				    			
    			
				bm = null;
				System.gc();
			}        	    
			
			// The adapter is installed only after every page has been added.
			glThumb.setAdapter(new ImageAdapter(this));
   		    		    		    		    		    		    		    
		} 
	    catch (Exception e) 
	    {
	    	Log.e("AWSENDER", "PtG:: ", e);		    	
		} 		
	}
	
	/**
	 * Sets the enabled controls and labels from m_State, so it must run on the UI thread. STOP and
	 * PLAY also write the "Play" and "Stop" label texts that onPlayStop branches on.
	 */
	protected void DrawButton() 
	{
		Log.v("AWSENDER", "PtG:: DrawButton()");

		switch( m_State )
		{
		
		// CLOSE leaves btnOpen as it was, so Open stays available.
		case STATE_CLOSE:
			this.btnPgUp.setEnabled(false);
	    	this.btnPrev.setEnabled(false);
	    	this.btnNext.setEnabled(false);
	    	this.btnPgDown.setEnabled(false);
	    	this.btnPlayStop.setEnabled(false);
	    	this.btnHome.setEnabled(false);
	    	this.btnJump.setEnabled(false);
	    	this.tvFileName.setText("");
	    	this.glThumb.setVisibility(View.GONE);
	    	break;
	    		
		case STATE_STOP:
			this.btnPgUp.setEnabled(false);
	    	this.btnPrev.setEnabled(false);
	    	this.btnNext.setEnabled(false);
	    	this.btnPgDown.setEnabled(false);
	    	this.btnHome.setEnabled(false);
	    	this.btnJump.setEnabled(false);
	    	this.btnOpen.setEnabled(true);
	    	this.tvPlayStop.setText("Play");
	    	this.btnPlayStop.setImageResource( R.drawable.btn_play );
	    	this.btnPlayStop.setEnabled(true);
	    	this.tvPageNum.setText( "" );
	    	this.tvFileName.setText( m_szCurPtGName );	
	    	this.glThumb.setVisibility(View.GONE);
	    	break;

		case STATE_PLAY:
			this.tvPlayStop.setText("Stop");
			this.btnPlayStop.setImageResource( R.drawable.btn_stop );
	    	this.btnPgUp.setEnabled(true);
	    	this.btnPrev.setEnabled(true);
	    	this.btnNext.setEnabled(true);
	    	this.btnPgDown.setEnabled(true);
	    	this.btnPlayStop.setEnabled(true);
	    	this.btnHome.setEnabled(true);
	    	this.btnJump.setEnabled(true);
	    	this.btnOpen.setEnabled(true);
	    	this.tvFileName.setText( m_szCurPtGName );	
	    	this.glThumb.setVisibility(View.VISIBLE);
	    	break;
	    }
	}

    public void onMediaStop( byte pucSplit )
    {
    	Log.i("AWSENDER", "PtG:: onMediaStop()");
    	
            	  
   		// In PLAY, the label normally reads "Stop", so this call takes the Stop branch and sets
   		// STATE_STOP.
   		if( m_State == STATE.STATE_PLAY )
   		{
       		onPlayStop();
   		}
   		
		runOnUiThread( new Runnable() 
		{
		    public void run() 
		    {	            					
		        DrawButton();	        
		    } 
		});
    }
    
    protected boolean isJPEGPtG( String szFileName )
    {
    	// The text after the last "." is compared without case: "deck.PTG2" is true, and a name
    	// with no dot is compared whole.
    	String szExtName = szFileName.substring( szFileName.lastIndexOf(".") + 1 );
    	
		if( szExtName.equalsIgnoreCase("ptg2") )
			return true;
		else
			return false;
    }
    
    /**
     * Supplies one ImageView per entry in vecThumb to the gallery; positions double as item and id
     * values.
     */
    public class ImageAdapter extends BaseAdapter  
    {
		private Context mContext;
		int mGalleryItemBackground;
		
        public ImageAdapter(Context c)
        {
        	mContext = c;
        	// obtainStyledAttributes comes from the enclosing activity. Index 0 of the Gallery
        	// styleable gives the item background, and the array is recycled after use.
        	TypedArray typedArray = obtainStyledAttributes(R.styleable.Gallery);
        	mGalleryItemBackground = typedArray.getResourceId(0, 0);
        	typedArray.recycle();
        }    			
		
		public int getCount() 
		{
  		    return vecThumb.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position) 
		{
			return position;
		}	
		
		public View getView( final int position, View convertView, 
				                                 ViewGroup parent) 
		{									
	        // A new view is built on every call, with convertView not reused. FIT_XY stretches
	        // each thumbnail to the fixed 136x102 cell.
	        ImageView i = new ImageView(mContext);
	        	        			
	        i.setImageBitmap(vecThumb.get(position));
	        i.setScaleType(ImageView.ScaleType.FIT_XY);
	        
 	        i.setLayoutParams(new Gallery.LayoutParams( 128 + 8, 96 + 6));		        
	        i.setBackgroundResource(mGalleryItemBackground);
	        
	        return i;
		}	
    }
}
