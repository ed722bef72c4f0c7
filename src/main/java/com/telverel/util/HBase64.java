package com.telverel.util;

/** Base64 decoding for KeyClient; a malformed text decodes to no bytes. */
public class HBase64
{
	public static byte[] decode(String szText)
	{
		try
		{
			return java.util.Base64.getDecoder().decode(szText);
		}
		catch (IllegalArgumentException e)
		{
			return new byte[0];
		}
	}
}
