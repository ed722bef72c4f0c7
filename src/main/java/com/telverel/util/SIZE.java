/*
 * A mutable width cx and height cy, with no checks on sign.
 */
package com.telverel.util;

public class SIZE
{
	public int cx;
	public int cy;

	public SIZE(int cx, int cy)
	{
		this.cx = cx;
		this.cy = cy;
	}
}
