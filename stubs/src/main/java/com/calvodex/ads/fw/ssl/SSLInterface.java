/* Stand-in for the maker's framework interface SSLInterface: the HTTPS keystore's password handling. */
package com.calvodex.ads.fw.ssl;

public interface SSLInterface
{
	void initalize(String keystoreFile, String keystorePassword, String alias, String keyPassword) throws Exception;

	boolean verifyKeystorePass() throws Exception;

	void setKeystoreMacro() throws Exception;

	void removeKeystoreMacro() throws Exception;

	void setEncryptedKeystorePass() throws Exception;

	void setKeystoreEncryptionStatus(boolean enabled) throws Exception;

	boolean isKeystoreEncryptionEnabled() throws Exception;
}
