package com.calvodex.adssp.server.start;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.SecureRandom;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The captcha image of the reset and unlock pages: draws a new random text as a PNG and keeps it in the
 * session under SIMPLE_CAPCHA_SESSION_KEY, the value that SelfServiceUtil.validateCaptcha compares.
 */
public class CaptchaServlet extends HttpServlet
{
	public static final String SESSION_KEY = "SIMPLE_CAPCHA_SESSION_KEY";/* NO I18N*/
	private static final String CHARS = "abcdefghkmnpqrstuvwxyz23456789";/* NO I18N*/
	private static final SecureRandom RANDOM = new SecureRandom();

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 5; i++)
		{
			text.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
		}
		request.getSession(true).setAttribute(SESSION_KEY, text.toString());
		BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 150, 50);
		for (int i = 0; i < 8; i++)
		{
			g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
			g.drawLine(RANDOM.nextInt(150), RANDOM.nextInt(50), RANDOM.nextInt(150), RANDOM.nextInt(50));
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
		for (int i = 0; i < text.length(); i++)
		{
			g.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
			g.drawString(String.valueOf(text.charAt(i)), 12 + i * 26, 34 + RANDOM.nextInt(8) - 4);
		}
		g.dispose();
		response.setContentType("image/png");/* NO I18N*/
		response.setHeader("Cache-Control", "no-store");/* NO I18N*/
		ImageIO.write(image, "png", response.getOutputStream());/* NO I18N*/
	}
}
