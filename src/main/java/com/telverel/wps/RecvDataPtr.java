package com.telverel.wps;

import java.nio.ByteBuffer;

/** Holds the reader of one command's payload. */
public class RecvDataPtr
{
	public interface RecvData
	{
		int function(ByteBuffer strBuffer) throws WPSException;
	}

	private RecvData m_Listener;

	public void setOnEventListener(RecvData listener)
	{
		m_Listener = listener;
	}

	/** Runs the reader; 0 when none is set. */
	public int call(ByteBuffer strBuffer) throws WPSException
	{
		return m_Listener == null ? 0 : m_Listener.function(strBuffer);
	}
}
