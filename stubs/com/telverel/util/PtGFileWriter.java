package com.telverel.util;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Writes plain PtG files as PtGPlayerJniWrapper (the stand-in for the native player) reads them,
 * one colour a page, for tests and runs.
 */
public class PtGFileWriter
{
	/** Writes a version 8 file of w x h pages in the pixel format, one page a colour (ARGB). */
	public static void Write(File f, int nPxfmt, int w, int h, int... colors) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f))))
		{
			out.writeInt(8);
			out.writeInt(w);
			out.writeInt(h);
			out.writeInt(nPxfmt);
			out.writeInt(colors.length);
			for (int color : colors)
			{
				byte[] page = Page(nPxfmt, w, h, color);
				if (nPxfmt == PtGPlayerJniWrapper.PXFMT_JPEG)
					out.writeInt(page.length);
				out.write(page);
			}
		}
	}

	/** A page of one colour as the file holds it: JPEG bytes or little-endian pixels. */
	public static byte[] Page(int nPxfmt, int w, int h, int color) throws IOException
	{
		if (nPxfmt == PtGPlayerJniWrapper.PXFMT_JPEG)
		{
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					img.setRGB(x, y, color);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", jpeg);
			return jpeg.toByteArray();
		}
		int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
		int v = color;
		if (nPxfmt == 16)
			v = ((r >> 3) << 10) | ((g >> 3) << 5) | (b >> 3);
		else if (nPxfmt == (16 | 0x100))
			v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
		int nBytes = (nPxfmt & 0xFF) / 8;
		ByteBuffer page = ByteBuffer.allocate(w * h * nBytes);
		while (page.hasRemaining())
			for (int k = 0; k < nBytes; k++)
				page.put((byte) (v >> (8 * k)));
		return page.array();
	}

	/** Writes a 3-page 800x600 sample (red, green, blue) to the path; pixel format 32 unless given. */
	public static void main(String[] args) throws IOException
	{
		Write(new File(args[0]), args.length > 1 ? Integer.decode(args[1]) : 32, 800, 600, 0xFFC00000, 0xFF00A000, 0xFF0000C0);
		System.out.println("wrote " + args[0]);
	}
}
