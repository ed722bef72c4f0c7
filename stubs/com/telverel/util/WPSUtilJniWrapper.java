package com.telverel.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Stand-in for the native frame-buffer and JPEG library: InitFB opens the frame-buffer device
 * (com.telverel.wps.Global.strFBDevice, /dev/graphics/fb0) when the system has one, ReadFB reads
 * from it, EncodeJpeg encodes with javax.imageio.
 */
public class WPSUtilJniWrapper
{
	private static RandomAccessFile m_FB = null;

	/** The depth of the frames that capture produces. */
	public static int getFBBPP()
	{
		return 32;
	}

	public static void RegisterAll()
	{
	}

	public static void SetFBServerType(int nType)
	{
	}

	/** 0 when the frame buffer opens, -1 when it can't. */
	public static synchronized int InitFB()
	{
		try
		{
			if (m_FB == null)
				m_FB = new RandomAccessFile(com.telverel.wps.Global.strFBDevice, "r");
			return 0;
		}
		catch (IOException e)
		{
			return -1;
		}
	}

	/** Reads the frame buffer that InitFB opened from its start into buf; the bytes read, -1 when it can't. */
	public static synchronized int ReadFB(byte[] buf)
	{
		try
		{
			if (m_FB == null)
				return -1;
			m_FB.seek(0);
			m_FB.readFully(buf);
			return buf.length;
		}
		catch (IOException e)
		{
			return -1;
		}
	}

	public static synchronized void CleanUpFB()
	{
		try
		{
			if (m_FB != null)
				m_FB.close();
		}
		catch (IOException e)
		{
		}
		m_FB = null;
	}

	/**
	 * Encodes w x h pixels of src (nPixFmt 1 = RGB565 little-endian, 2 = B,G,R,X, 3 = R,G,B,X),
	 * turned clockwise by nRotate degrees, as a JPEG into dst; returns its length, -1 on failure.
	 */
	public static long EncodeJpeg(int w, int h, int nBpp, int nQuality, int nPixFmt, int nRotate, byte[] src,
			int nDstCap, byte[] dst, int[] outW, int[] outH)
	{
		int nRotate360 = (nRotate % 360 + 360) % 360;
		BufferedImage img = nRotate360 % 180 == 0 ? new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
				: new BufferedImage(h, w, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
			{
				int rgb;
				if (nPixFmt == 1)
				{
					int i = (y * w + x) * 2, v = (src[i] & 0xFF) | (src[i + 1] & 0xFF) << 8;
					rgb = ((v >> 11) * 255 / 31) << 16 | ((v >> 5 & 0x3F) * 255 / 63) << 8 | (v & 0x1F) * 255 / 31;
				}
				else
				{
					int i = (y * w + x) * 4, c0 = src[i] & 0xFF, c2 = src[i + 2] & 0xFF;
					rgb = (nPixFmt == 2 ? c2 << 16 | c0 : c0 << 16 | c2) | (src[i + 1] & 0xFF) << 8;
				}
				if (nRotate360 == 90)
					img.setRGB(h - 1 - y, x, rgb);
				else if (nRotate360 == 180)
					img.setRGB(w - 1 - x, h - 1 - y, rgb);
				else if (nRotate360 == 270)
					img.setRGB(y, w - 1 - x, rgb);
				else
					img.setRGB(x, y, rgb);
			}
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out))
		{
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(nQuality / 100f);
			writer.setOutput(ios);
			writer.write(null, new IIOImage(img, null, null), param);
		}
		catch (IOException e)
		{
			return -1;
		}
		finally
		{
			writer.dispose();
		}
		if (out.size() > nDstCap)
			return -1;
		System.arraycopy(out.toByteArray(), 0, dst, 0, out.size());
		if (outW != null)
			outW[0] = img.getWidth();
		if (outH != null)
			outH[0] = img.getHeight();
		return out.size();
	}
}
