package com.telverel.wps;

/** Holds the callback that the capture engine gives each image block to. */
public class DLCAP_IB_FUNC
{
	public interface Function
	{
		int function(IMAGE_BLOCK pImageBlock, byte[] parameter) throws WPSException;
	}

	private Function m_Listener;

	public void setOnFunctionListener(Function listener)
	{
		m_Listener = listener;
	}

	/** Runs the callback; 0 when none is set. */
	public int call(IMAGE_BLOCK pImageBlock, byte[] parameter) throws WPSException
	{
		return m_Listener == null ? 0 : m_Listener.function(pImageBlock, parameter);
	}
}
