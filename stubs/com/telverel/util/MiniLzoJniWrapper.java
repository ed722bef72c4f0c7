package com.telverel.util;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.lzo_uintp;

/**
 * Stand-in for the native miniLZO library: hands on to org.anarres.lzo (LZO1X-1). The source
 * starts at nSrcOffset in src; the output is written from the start of dst.
 */
public class MiniLzoJniWrapper
{
	public static int lzo_init()
	{
		return 0;
	}

	public static int lzo1x_1_compress(byte[] src, int nSrcLen, byte[] dst, long[] dstLen, byte[] wrkmem,
			int nSrcOffset)
	{
		lzo_uintp outLen = new lzo_uintp();
		int nRet = new LzoCompressor1x_1().compress(src, nSrcOffset, nSrcLen, dst, 0, outLen);
		dstLen[0] = outLen.value;
		return nRet;
	}
}
