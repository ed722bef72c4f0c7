package com.telverel.util;

/** A rectangle whose right and bottom are inclusive, as IBClient uses it. */
public class RECT
{
	public int left;
	public int top;
	public int right;
	public int bottom;

	public RECT(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public RECT(RECT r)
	{
		this(r.left, r.top, r.right, r.bottom);
	}
}
