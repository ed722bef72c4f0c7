package com.telverel.util;

import com.telverel.sphone2tvtcl.PtG;

import java.nio.channels.SocketChannel;

/** Stand-in for the native PtG player. */
public class PtGPlayerJniWrapper
{
	public enum PtGPropID { PtGPT_PTG_VERSION, PtGPT_PTG_W, PtGPT_PTG_H, PtGPT_PTG_PXFMT, PtGPT_TOTAL_PAGE, PtGPT_CURR_PAGE_NUM, PtGPT_PLAYER_STATUS, PtGPT_IS_SENDER, PtGPT_STAY_END };
	public enum PtGP_STATE { PtGP_STATE_CLOSE, PtGP_STATE_STOP, PtGP_STATE_PLAYING, PtGP_STATE_PAUSE };

	public PtG m_Context;
	public SocketChannel m_Socket;

	public void PtGP_Init() {}
	public int PtGP_Open(String szPath) { return 0; }
	public void PtGP_Close() {}
	public void PtGP_Release() {}
	public void PtGP_Play() {}
	public int PtGP_Pause() { return 0; }
	public void PtGP_Resume() {}
	public void PtGP_GoToPage(int nPage) {}
	public void PtGP_NextPage() {}
	public void PtGP_NextItem() {}
	public void PtGP_PrevItem() {}
	public int GetPtGPropertyInt(int nId) { return 0; }
	public void SetPtGPropertyInt(int nId, int nValue) {}
	public void PtGP_GetPageThumb(int nPage, byte[] data, int[] nDataSize, int[] nWidth, int[] nHeight) {}
}
