package com.telverel.wps;

/** Holds the handler of one command's payload. */
public class EventCommandPtr
{
	public interface EventCommand
	{
		int function(byte[] commandData) throws WPSException;
	}

	private EventCommand m_Listener;

	public void setOnEventListener(EventCommand listener)
	{
		m_Listener = listener;
	}

	/** Runs the handler; 0 when none is set. */
	public int call(byte[] commandData) throws WPSException
	{
		return m_Listener == null ? 0 : m_Listener.function(commandData);
	}
}
