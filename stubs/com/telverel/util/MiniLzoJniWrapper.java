package com.telverel.util;

/** Stand-in for the native miniLZO library. */
public class MiniLzoJniWrapper
{
	public static int lzo_init() { return 0; }
	public static int lzo1x_1_compress(byte[] src, int nSrcLen, byte[] dst, long[] dstLen, byte[] wrkmem, int nSrcOffset) { return 0; }
}
