package com.calvodex.adssp.server.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Images of the product: the branding logo, image sizes, inline images and QR codes.
 */
public class ImageUtil
{
	public static JSONObject getLogoProps()
	{
		return ADSSPPersUtil.getLogoProps();
	}

	/**
	 * ImageWidth and ImageHeight of the image, scaled down to fit maxWidth x maxHeight with its
	 * proportions kept; empty when the file is no readable image.
	 */
	public static Properties getImageDimension(String imagePath, int maxWidth, int maxHeight)
	{
		Properties p = new Properties();
		try
		{
			BufferedImage image = ImageIO.read(new File(imagePath));
			if (image != null)
			{
				double scale = Math.min(1.0, Math.min((double) maxWidth / image.getWidth(), (double) maxHeight / image.getHeight()));
				p.put("ImageWidth", (int) Math.round(image.getWidth() * scale));
				p.put("ImageHeight", (int) Math.round(image.getHeight() * scale));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return p;
	}

	/** The file's bytes in Base64, or "" when it cannot be read. */
	public static String getBase64Image(String imagePath)
	{
		try
		{
			return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(imagePath).toPath()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "";
		}
	}

	/** Writes the text as a size x size QR code image into the directory; the name's extension gives the image type. */
	public static void generateQRCode(String text, String fileName, String directory, int size) throws Exception
	{
		Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		File dir = new File(directory);
		dir.mkdirs();
		String format = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		// Drawn in RGB, which every image writer (JPEG too) takes.
		BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
		image.getGraphics().drawImage(MatrixToImageWriter.toBufferedImage(matrix), 0, 0, null);
		ImageIO.write(image, format.equals("jpg") ? "jpeg" : format, new File(dir, fileName));
	}

	/** The QR code of a mobile app sign-in, served as /adssp/temp/mfa/<requestId>.png. */
	public static void generateQRCodeForMFA(String code, String requestId) throws Exception
	{
		generateQRCode(code, requestId + ".png", System.getProperty("server.home") + File.separator + "webapps" + File.separator + "adssp" + File.separator + "temp" + File.separator + "mfa", 150);
	}
}
