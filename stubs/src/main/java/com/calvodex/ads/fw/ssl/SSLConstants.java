/* Stand-in for the maker's framework class SSLConstants: where the SSL tool keeps its files. */
package com.calvodex.ads.fw.ssl;

import java.io.File;

public class SSLConstants
{
	public static final String SERVER_HOME = System.getProperty("server.home", ".");
	/** Under the product home: CSRs, keys and uploaded certificates. */
	public static final String DEFAULT_CERTIFICATE_DIR = "Certificates";
	/** The keystore the HTTPS connector of conf/server.xml reads (keystoreFile="./conf/server.keystore"). */
	public static final String KEYSTORE_FILE = "conf" + File.separator + "server.keystore";
	public static final String KEY_ALIAS = "tomcat";
	public static final String APPLY_SUCCESS = "ads.ssl_tool.message.applyCertificate.success";
}
