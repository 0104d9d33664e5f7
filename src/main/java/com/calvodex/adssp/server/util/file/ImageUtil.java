package com.calvodex.adssp.server.util.file;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Size of an uploaded image file.
 */
public class ImageUtil
{
	/** ImageWidth and ImageHeight in pixels; an unreadable image throws. */
	public static JSONObject getImageDimension(File imageFile) throws Exception
	{
		BufferedImage image = ImageIO.read(imageFile);
		if (image == null)
		{
			throw new Exception("Not an image: " + imageFile.getName());
		}
		return new JSONObject().put("ImageWidth", image.getWidth()).put("ImageHeight", image.getHeight());
	}
}
