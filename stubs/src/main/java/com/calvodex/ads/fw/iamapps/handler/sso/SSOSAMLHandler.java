/* Stand-in for the maker's framework class SSOSAMLHandler: small SAML helpers (file text, Base64 of a relay state). */
package com.calvodex.ads.fw.iamapps.handler.sso;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class SSOSAMLHandler
{
	public static String getFileAsString(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static String base64Encode(String value)
	{
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}
}
