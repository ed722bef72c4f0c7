/*
 * Carries an error code, the failing function, an optional detail and a cause in one exception.
 * Describe builds its message from these, so callers can show the text or branch on getErrorCode.
 */
package com.telverel.wps;

/** An error of the protocol library; the message names the code, since the app shows it. */
public class WPSException extends Exception
{
	private final int m_nErrorCode;

	public WPSException(int nErrorCode, String szFunction, String szMessage, Throwable cause)
	{
		// The message must exist by the super call, which is why Describe is static.
		super(Describe(nErrorCode, szFunction, szMessage, cause), cause);
		m_nErrorCode = nErrorCode;
	}

	public int getErrorCode()
	{
		return m_nErrorCode;
	}

	static String Describe(int nCode, String szFunction, String szMessage, Throwable cause)
	{
		String szName;
		switch (nCode)
		{
		case -6526000: szName = "Network or I/O error"; break;
		case -6528101: szName = "The receiver is busy"; break;
		case -6528110: szName = "The receiver refused the login code"; break;
		case -6528202: szName = "Screen capture failed to start"; break;
		case -6528203: szName = "Timeout"; break;
		case -6528204: szName = "Connection failed"; break;
		case -6528302: szName = "The receiver refused to play"; break;
		case -6528325: szName = "The receiver can't decode JPEG"; break;
		default: szName = "Error"; break;
		}
		// Code -6528204 from OpenConnect with detail "host" reads "Connection failed (-6528204) in
		// OpenConnect: host"; an unlisted code reads "Error".
		StringBuilder sb = new StringBuilder(szName).append(" (").append(nCode).append(')');
		if (szFunction != null)
			sb.append(" in ").append(szFunction);
		if (szMessage != null)
			sb.append(": ").append(szMessage);
		if (cause != null)
			sb.append(" [").append(cause).append(']');
		return sb.toString();
	}
}
