/*
 * Checks that a Google directory domain can be reached with a service account that acts on behalf
 * of an admin user. authenticate copies the request's connection keys into a fresh host object,
 * and openConnection builds a delegated credential from a base64 PKCS#12 key. It stores that
 * credential, the transport and the JSON factory in static fields, and a Directory client then
 * pages through the customer's users. Building the connection and reading those static fields
 * happen together under a lock on this class. Failures store a formatted error code in the status
 * object and are raised as a GoogleException carrying that code.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.google;

import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleOAuthConstants;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.SecurityUtils;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.auth.AuthenticationException;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuthentication implements AuthenticationInterface {

	private static Logger logger = Logger.getLogger("IDMFLogger");
	public static String authMode = "OTPVerification";
	private JSONObject host = null;
	private JSONObject status = new JSONObject();
	/**
	 * These connection objects are shared by all instances and replaced on every openConnection
	 * call, so they are read only inside the same class lock that sets them.
	 */
	public static HttpTransport httpTransport;
	public static JacksonFactory jFactory;
	public static GoogleCredential credential;
	public String basePath = System.getProperty("user.dir") + File.separator;

	/**
	 * Returns the system property "adssp.cloud.google." plus the setting name, or the given
	 * default. For example, setting adssp.cloud.google.tokenurl redirects the OAuth token
	 * endpoint.
	 */
	static String url(String setting, String url) {
		return System.getProperty("adssp.cloud.google." + setting, url);
	}

	/**
	 * Requires SERVICE_ACC_EMAIL and USER_NAME in details; the USER_NAME account is the one the
	 * service account impersonates.
	 */
	private void openConnection(JSONObject details) throws Exception {
		String APPLICATION_NAME = "IAM_AUTHENTICATE";
		String SERVICE_ACCOUNT_EMAIL = (String) details.get("SERVICE_ACC_EMAIL");
		String SERVICE_ACCOUNT_USER = (String) details.get("USER_NAME");

		httpTransport = new NetHttpTransport();
		jFactory = new JacksonFactory();

		try {
			InputStream inputStream = null;

			if (details.has("P12_KEY")) {
				inputStream = new ByteArrayInputStream(getDecodedBytesFromEncodedBinaryURLString(details.getString("P12_KEY")));
			}

			credential = new GoogleCredential.Builder()
					.setTransport(httpTransport)
					.setJsonFactory(jFactory)
					.setTokenServerEncodedUrl(url("tokenurl", GoogleOAuthConstants.TOKEN_SERVER_URL))
					.setServiceAccountId(SERVICE_ACCOUNT_EMAIL)
					.setServiceAccountScopes(
							Arrays.asList(new String[]{"https://www.googleapis.com/auth/admin.directory.user", "https://www.googleapis.com/auth/admin.directory.group", "https://www.googleapis.com/auth/admin.directory.orgunit"}))
					.setServiceAccountUser(SERVICE_ACCOUNT_USER)
					.setServiceAccountPrivateKey(
							SecurityUtils.loadPrivateKeyFromKeyStore(
									SecurityUtils.getPkcs12KeyStore(),
									inputStream, "notasecret",
									"privatekey", "notasecret"))
					.build();
			// Returning here skips the final throw, so reaching that throw always means one of the
			// catch blocks ran.
			return;
		} catch (TokenResponseException e) {
			logger.log(Level.INFO, "Exception :: ", e);
			// A token error that matches neither substring stores no new code, so the final throw
			// uses whatever eSTATUS this instance already holds.
			if (e.toString().contains("email")) {
				logger.log(Level.INFO, "Invalid Email");
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00014"));
			} else if (e.toString().contains("invalid_grant")) {
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
				logger.log(Level.INFO, "Invalid Credentials (or) Grant");
			}
		} catch (GoogleJsonResponseException gje) {
			logger.log(Level.INFO, "Exception :: ", gje);
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00003"));
			logger.log(Level.INFO, "API is disabled");
		} catch (AuthenticationException ae) {
			logger.log(Level.INFO, "Exception :: ", ae);
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00004"));
		} catch (Exception e) {
			logger.log(Level.INFO, "Problem while connecting Google domain. {0} ", e.getMessage());
			logger.log(Level.INFO, "Exception :: ", e);
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
		}
		throw new GoogleException((String) status.get("eSTATUS"));
	}

	/**
	 * Runs the wrapped initializer first, so the credential still sets up each request, and then
	 * raises both timeouts to 30 * 60000 ms = 1,800,000 ms.
	 */
	private HttpRequestInitializer setHttpTimeout(final HttpRequestInitializer requestInitializer) {
		return new HttpRequestInitializer() {
			@Override
			public void initialize(HttpRequest httpRequest) throws IOException {
				requestInitializer.initialize(httpRequest);
				httpRequest.setConnectTimeout(30 * 60000); // 30 minutes connect timeout
				httpRequest.setReadTimeout(30 * 60000); // 30 minutes read timeout
			}
		};
	}

	@Override
	public boolean authenticate(JSONObject details) throws GeneralSecurityException, IOException, URISyntaxException, JSONException, GoogleException {
		String APPLICATION_NAME = "PASSWORD_SYNC";

		try {
			// Connects with the cleaned details, then checks the connection by reading every user
			// page. A code stored by openConnection is kept; any other failure here stores a
			// generic code.
			Directory service;
			// The lock covers both connecting and building the client, because the builder reads
			// the static fields that another thread's openConnection could replace. The paging
			// below uses the local service and runs outside the lock.
			synchronized (GoogleAuthentication.class) {
				openConnection(getHostInfo(details));
				service = new Directory.Builder(
						httpTransport, jFactory, setHttpTimeout(credential))
						.setRootUrl(url("url", Directory.DEFAULT_ROOT_URL)).setApplicationName(APPLICATION_NAME).build();
			}

			// List all users of the domain to verify the connection.
			List<User> allUsers = new ArrayList<User>();
			Directory.Users.List grequest = service.users().list().setCustomer("my_customer");
			// Follows nextPageToken until it is null or empty, so a single-page domain makes
			// exactly one request.
			do {
				Users currentPage = grequest.execute();
				allUsers.addAll(currentPage.getUsers());
				grequest.setPageToken(currentPage.getNextPageToken());
			} while (grequest.getPageToken() != null && grequest.getPageToken().length() > 0);
			return true;
		} catch (GoogleException ge) {
			throw ge;
		} catch (Exception e) {
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00004"));
			logger.log(Level.INFO, "Problem while connecting Google domain. {0} ", e.getMessage());
			logger.log(Level.INFO, "Exception :: ", e);
		}
		throw new GoogleException((String) status.get("eSTATUS"));
	}

	/**
	 * Builds a new host object holding USER_NAME plus any P12_KEY and APP_CONFIG_ID. When PARAMS
	 * is present, every entry in it is copied and may overwrite those keys, and SERVICE_ACC_EMAIL
	 * must come from PARAMS. Otherwise SERVICE_ACC_EMAIL is read from the top level. Example:
	 * {USER_NAME:a, PARAMS:{SERVICE_ACC_EMAIL:s}} gives {USER_NAME:a, SERVICE_ACC_EMAIL:s}.
	 */
	private JSONObject getHostInfo(JSONObject details) throws Exception {
		host = new JSONObject();
		host.put("USER_NAME", (String) details.get("USER_NAME"));

		if (details.has("P12_KEY")) {
			host.put("P12_KEY", (String) details.get("P12_KEY"));
		}

		if (details.has("APP_CONFIG_ID")) {
			host.put("APP_CONFIG_ID", (String) details.get("APP_CONFIG_ID"));
		}

		if (details.has("PARAMS")) {
			JSONObject parameter = details.getJSONObject("PARAMS");
			Iterator it = parameter.keys();
			while (it.hasNext()) {
				String pName = it.next().toString();
				host.put(pName, parameter.get(pName));
			}
		} else {
			host.put("SERVICE_ACC_EMAIL", (String) details.get("SERVICE_ACC_EMAIL"));
		}

		return host;
	}

	/**
	 * Decodes only the text after "base64,", as in a data URL. When that marker is absent, indexOf
	 * returns -1, so the start index is -1 + 7 = 6 and the first six characters are dropped before
	 * decoding.
	 */
	public static byte[] getDecodedBytesFromEncodedBinaryURLString(String binaryString) {
		String encodingPrefix = "base64,";
		int contentStartIndex = binaryString.indexOf(encodingPrefix) + encodingPrefix.length();
		return Base64.decodeBase64(binaryString.substring(contentStartIndex));
	}
}
