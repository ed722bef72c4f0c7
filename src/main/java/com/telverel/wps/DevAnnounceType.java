package com.telverel.wps;

import java.nio.charset.StandardCharsets;

/**
 * A receiver's answer to the scan: "WPSANNOUNCE|name|model|disable login code". A '1' at index 8
 * of the model string means the receiver plays media, at index 15 that it plays PtG.
 */
public class DevAnnounceType
{
	public static final String SCAN_QUERY = "WPSSCAN";
	static final String ANNOUNCE = "WPSANNOUNCE";

	public String Name = "";
	public String Address = "";
	public byte[] Model = new byte[32];
	public int Disable_Login_Code = 0;

	/** Reads an announce; null when the bytes are not one. */
	public static DevAnnounceType Parse(byte[] data, int nLen, String szAddress)
	{
		String[] parts = new String(data, 0, nLen, StandardCharsets.UTF_8).split("\\|", -1);
		if (parts.length != 4 || !ANNOUNCE.equals(parts[0]))
			return null;
		DevAnnounceType dev = new DevAnnounceType();
		dev.Name = parts[1];
		dev.Address = szAddress;
		byte[] model = parts[2].getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(model, 0, dev.Model, 0, Math.min(model.length, dev.Model.length));
		dev.Disable_Login_Code = "1".equals(parts[3]) ? 1 : 0;
		return dev;
	}
}
