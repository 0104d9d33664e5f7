/*
 * Resets or changes a user's password in a Google directory and reports the outcome through status
 * keys. getUserDetails opens a connection from the raw request, searches users by a mapped
 * attribute and returns the one match's primary email. passwordOps then updates that user's
 * password through the static connection that lookup just built. authenticate verifies
 * reachability by paging all users, using GoogleAuthentication's URL override and key decoding.
 * The connection objects are static and shared, so connection work runs under a lock on this
 * class. Outcomes are kept in a per-instance status object as eSTATUS or sSTATUS, and getStatus
 * derives a display-message key from them.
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
import com.google.api.client.util.SecurityUtils;
import com.google.api.services.admin.directory.Directory;
import com.google.api.services.admin.directory.model.User;
import com.google.api.services.admin.directory.model.Users;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;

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

public class GoogleHandler implements PasswordSynchronizer {

	private static Logger logger = Logger.getLogger("IDMFLogger");
	/**
	 * These are replaced by each openConnection call. passwordOps holds the class lock while
	 * getUserDetails refreshes them, and because the lock is reentrant, the lookup and the update
	 * use the same credential.
	 */
	public static HttpTransport httpTransport;
	public static JacksonFactory jFactory;
	public static GoogleCredential credential;
	private JSONObject host;
	/**
	 * Collects outcome keys across calls on this instance. Error paths that use optString keep an
	 * eSTATUS that is already stored, so the most specific earlier code wins.
	 */
	private JSONObject status = new JSONObject();
	private String domain;
	private String email;
	public String basePath = System.getProperty("user.dir") + File.separator;
	/**
	 * Set by resetPassword or changePassword before passwordOps runs, and used to form the success
	 * key, e.g. "idm.nonad.pwdsync.google.password_reset_success".
	 */
	String operation;

	/**
	 * Copies the configured proxy into JVM-wide system properties, so https.proxyHost and
	 * https.proxyPort affect the whole process. An empty settings object leaves the existing
	 * properties as they are.
	 */
	public void setProxySettings() throws Exception {
		try {
			JSONObject proxySettings = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getProxySettings();
			if (proxySettings.length() > 0) {
				System.getProperties().put("https.proxyHost", proxySettings.getString("SERVER_NAME"));
				System.getProperties().put("https.proxyPort", proxySettings.getString("PORT"));
				System.getProperties().put("https.proxyUser", proxySettings.getString("USER_NAME"));
				System.getProperties().put("https.proxyPassword", proxySettings.getString("PASSWORD"));
			}
		} catch (Exception e) {
			// The failure is recorded but not thrown, so callers continue as if the proxy step
			// succeeded.
			status.put("eSTATUS", "idm.nonad.pwdsync.google.proxy_error");
		}
	}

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

	/**
	 * Builds the same delegated credential as GoogleAuthentication, but into this class's static
	 * fields, and records error codes in this instance's status.
	 */
	private void openConnection(JSONObject details) throws Exception {
		String APPLICATION_NAME = "PASSWORD_SYNC";
		String SERVICE_ACCOUNT_EMAIL = (String) details.get("SERVICE_ACC_EMAIL");
		String SERVICE_ACCOUNT_USER = (String) details.get("USER_NAME");

		httpTransport = new NetHttpTransport();
		jFactory = new JacksonFactory();

		try {
			InputStream inputStream = null;

			if (details.has("P12_KEY")) {
				inputStream = new ByteArrayInputStream(GoogleAuthentication.getDecodedBytesFromEncodedBinaryURLString(details.getString("P12_KEY")));
			}

			credential = new GoogleCredential.Builder()
					.setTransport(httpTransport)
					.setJsonFactory(jFactory)
					.setTokenServerEncodedUrl(GoogleAuthentication.url("tokenurl", GoogleOAuthConstants.TOKEN_SERVER_URL))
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
			// Returning here skips the final throw, so that throw is reached only after one of the
			// catch blocks has run.
			return;
		} catch (TokenResponseException e) {
			logger.log(Level.INFO, "Exception :: ", e);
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

	@Override
	public boolean authenticate(JSONObject details) throws GeneralSecurityException, IOException, URISyntaxException, JSONException,
			GoogleException {
		String APPLICATION_NAME = "PASSWORD_SYNC";

		// Unlike GoogleAuthentication, the lock here also covers the whole user paging, so other
		// connection work in this class waits until it finishes.
		synchronized (GoogleHandler.class) {
		try {
			openConnection(getHostInfo(details));
			Directory service = new Directory.Builder(httpTransport, jFactory, setHttpTimeout(credential))
					.setRootUrl(GoogleAuthentication.url("url", Directory.DEFAULT_ROOT_URL)).setApplicationName(APPLICATION_NAME).build();


			// List all users of the domain to verify the connection.
			List<User> allUsers = new ArrayList<User>();
			Directory.Users.List grequest = service.users().list().setCustomer("my_customer");
			do {
				Users currentPage = grequest.execute();
				allUsers.addAll(currentPage.getUsers());
				grequest.setPageToken(currentPage.getNextPageToken());
			} while (grequest.getPageToken() != null && grequest.getPageToken().length() > 0);
			return true;
		} catch (Exception e) {
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00004"));
			logger.log(Level.INFO, "Problem while connecting Google domain. {0} ", e.getMessage());
			logger.log(Level.INFO, "Exception :: ", e);
		}
		throw new GoogleException((String) status.get("eSTATUS"));
		}
	}

	/**
	 * Matches GoogleAuthentication's version except that PARAMS values are cast to String, so a
	 * non-string parameter raises ClassCastException.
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
				host.put(pName, (String) parameter.get(pName));
			}
		} else {
			host.put("SERVICE_ACC_EMAIL", (String) details.get("SERVICE_ACC_EMAIL"));
		}

		return host;
	}

	/**
	 * Looks up the user's primary email, then sends an update whose User object carries only the
	 * password field. A failure does not throw: it logs and keeps any eSTATUS already stored, such
	 * as a not-found code from the lookup, or else stores reset_internal_error. Callers must read
	 * getStatus to learn the result.
	 */
	public void passwordOps(JSONObject details) throws Exception {
		synchronized (GoogleHandler.class) {
		try {
			// getUserDetails throws when the match is not exactly one user, so the update below
			// runs only for a single match.
			String userEmail = getUserDetails(details).getString("Email");
			// This client is built without the timeout wrapper used in authenticate, so requests
			// use the library's default timeouts.
			Directory service = new Directory.Builder(httpTransport, jFactory, credential).setRootUrl(GoogleAuthentication.url("url", Directory.DEFAULT_ROOT_URL)).setApplicationName("PASSWORD_SYNC").build();
			User googleuser = new User();
			// NEW_PASSWORD must be present; a missing key throws and is handled by the catch
			// below.
			googleuser.set("password", (String) details.get("NEW_PASSWORD"));
			Directory.Users.Update grequest = service.users().update(userEmail, googleuser);
			grequest.execute();
			status.put("sSTATUS", "idm.nonad.pwdsync.google." + operation + "_success");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
			status.put("eSTATUS", status.optString("eSTATUS", "idm.nonad.pwdsync.google.reset_internal_error"));
		}
		}
	}

	@Override
	public void resetPassword(JSONObject details) throws Exception {
		operation = "password_reset";
		passwordOps(details);
	}

	@Override
	public void changePassword(JSONObject details) throws Exception {
		operation = "password_change";
		passwordOps(details);
	}

	@Override
	public void unlockUser(JSONObject details) throws Exception {

	}

	/**
	 * Needs END_USER_NAME and MAPPED_APP_ATTRIBUTE, plus DOMAIN_NAME when a bare name must be
	 * qualified. It returns {Email: primaryEmail} only when exactly one user matches.
	 */
	@Override
	public JSONObject getUserDetails(JSONObject details) throws Exception {
		synchronized (GoogleHandler.class) {
		try {
			try {
				// Here openConnection gets the raw details, so SERVICE_ACC_EMAIL and USER_NAME
				// must be top-level keys. A GoogleException is logged and rethrown, so the lookup
				// stops and the stored error code is used for the final throw.
				openConnection(details);
			} catch (GeneralSecurityException e) {
				logger.log(Level.INFO, "Exception :: ", e);
			} catch (URISyntaxException e) {
				logger.log(Level.INFO, "Exception :: ", e);
			} catch (GoogleException e) {
				logger.log(Level.INFO, "Exception :: ", e);
				throw e;
			}
			String mappedUserValue = (String) details.get("END_USER_NAME");
			String appAttribName = (String) details.get("MAPPED_APP_ATTRIBUTE");
			// optBoolean gives false when the key is missing, so by default a value without an @
			// is qualified with the domain.
			Boolean isAutoLinked = details.optBoolean("IS_AUTO_LINKING_ENABLED");
			if (!isAutoLinked) {
				// A value that is not a valid email, such as jdoe, becomes jdoe@ plus DOMAIN_NAME.
				if (!StrUtil.isValidEmailID(mappedUserValue)) {
					mappedUserValue = mappedUserValue + "@" + (String) details.get("DOMAIN_NAME");
				}
			}
			logger.log(Level.INFO, "Mapped Attribute name for the provider is {0}", appAttribName);
			// Escapes the value for the single-quoted query literal. Backslashes are doubled first
			// so the backslash added before a quote is not doubled again; O'Neil becomes O\'Neil.
			mappedUserValue = mappedUserValue.replaceAll("\\\\", "\\\\\\\\");
			mappedUserValue = mappedUserValue.replaceAll("'", "\\\\'");
			Directory service = new Directory.Builder(httpTransport, jFactory, credential).setRootUrl(GoogleAuthentication.url("url", Directory.DEFAULT_ROOT_URL)).setApplicationName("PASSWORD_SYNC").build();
			// The query has the form attribute='value', scoped to the admin's own customer.
			Directory.Users.List request = service.users().list().setCustomer("my_customer").setQuery(appAttribName + "='" + mappedUserValue + "'");
			Users result = request.execute();
			List<User> users = result.getUsers();
			// No match and multiple matches only record a code here and fall through to the final
			// throw.
			if (users == null || users.size() == 0) {
				status.put("eSTATUS", "idm.nonad.pwdsync.google.user_not_avil");
			} else if (users.size() > 1) {
				status.put("eSTATUS", "idm.nonad.pwdsync.google.multiple_users_found");
			} else {
				JSONObject userDetails = new JSONObject();
				userDetails.put("Email", users.get(0).getPrimaryEmail());
				return userDetails;
			}
		} catch (Exception e) {
			// A stored code containing ERROR_KEY is replaced by configuration_outdated before the
			// throw.
			if (status.has("eSTATUS")) {
				if (status.getString("eSTATUS").contains("ERROR_KEY")) {
					status.put("eSTATUS", "idm.nonad.pwdsync.google.configuration_outdated");
				}
			}
			logger.log(Level.INFO, "Exception :: ", e);
		}
		// Reached after a lookup that did not find exactly one user or after any caught failure,
		// using the stored code or reset_internal_error.
		throw new GoogleException(status.optString("eSTATUS", "idm.nonad.pwdsync.google.reset_internal_error"));
		}
	}

	@Override
	public JSONObject getStatus() {
		try {
			if (status.has("eSTATUS")) {
				status.put("DISPLAY_MESSAGE", status.get("eSTATUS") + "_message");
			} else if (status.has("sSTATUS")) {
				status.put("DISPLAY_MESSAGE", status.get("sSTATUS") + "_message");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
		}
		return status;
	}

	@Override
	public boolean connectAccount(JSONObject details) throws Exception {
		try {
			setProxySettings();
			return true;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
			status.put("eSTATUS", status.optString("eSTATUS", "idm.nonad.pwdsync.google.invalid_credential"));
		}
		throw new GoogleException((String) status.get("eSTATUS"));
	}
}
