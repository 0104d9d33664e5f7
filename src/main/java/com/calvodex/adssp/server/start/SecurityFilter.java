package com.calvodex.adssp.server.start;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.io.IOException;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs before every request: makes the request and the signed-in account (the session's Credential)
 * current for the request thread (SecurityUtil, AuthUtil), answers getUserPrincipal() with the signed-in
 * login, wraps the request in the framework's SecurityRequestWrapper (multipart parameters and files),
 * and keeps the adscsrf cookie: a POST to
 * /ServletAPI must send its value as the adscsrf parameter, or it is refused with INVALID_CSRF_TOKEN.
 * With the IP restriction on, a request from an address outside the allowed ones is refused (IP_RESTRICTED).
 * A session that an admin closed is signed out. The paths of OPEN are served before sign-in; the self-service
 * paths need a signed-in directory user, those of SIGNED_IN any signed-in account, and all others an account
 * with an admin role (UNAUTHENTICATED without sign-in, UNAUTHORISED with too few rights).
 */
public class SecurityFilter implements Filter
{
	public static final String CSRF_NAME = "adscsrf";/* NO I18N*/
	private static final SecureRandom RANDOM = new SecureRandom();
	/** Sign-in and sign-out, the reset and unlock pages with their captcha, mailed link and multi-factor steps, the texts, the header's product details, the directory search of the login page, the SAML paths and the secure-messaging API. */
	static final Pattern OPEN = Pattern.compile("/j_security_check|/logout|/Captcha\\.png|/accounts/secureLink|/ServletAPI/(accounts/.*|mfa/MFA/.*|i18n/.*|header/HeaderElements/get(DS)?HeaderElements|directorysearch/.*)|/iamapps/ssologin/.*|/IDMSSOSAMLAuthenticator|/samlLogin/.*|/api/SSPSecureMessagingAPI\\.do");/* NO I18N*/
	static final Pattern SELF_SERVICE = Pattern.compile("/ServletAPI/selfservice/.*");/* NO I18N*/
	/** The tabs and the own personal settings of every signed-in account. */
	static final Pattern SIGNED_IN = Pattern.compile("/ServletAPI/(header/HeaderElements/getMainTabs|admin/Personalize/(getPersonalizeSettings|setUserPersonalizeSettings|restoreDefaults))");/* NO I18N*/

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		HttpSession session = request.getSession(false);
		Credential credential = session == null ? null : (Credential) session.getAttribute(AuthenticationServlet.CREDENTIAL);
		if (credential != null && AuthenticationServlet.isClosed(session))
		{
			session.invalidate();
			credential = null;
		}
		try
		{
			SecurityUtil.setCurrentRequest(request);
			String refused = refusal(request, credential);
			if (refused != null)
			{
				throw new ServletException(new IAMSecurityException(refused));
			}
			AuthUtil.setUserCredential(credential);
			HttpServletRequest signedIn = new HttpServletRequestWrapper(request)
			{
				public Principal getUserPrincipal()
				{
					Credential c = currentCredential(this);
					return c == null ? null : c::getLoginName;
				}

				public String getRemoteUser()
				{
					Credential c = currentCredential(this);
					return c == null ? null : c.getLoginName();
				}

				public boolean isUserInRole(String role)
				{
					HttpSession s = getSession(false);
					ArrayList roles = s == null ? null : (ArrayList) s.getAttribute("ROLES");/* NO I18N*/
					return roles != null && roles.contains(role);
				}
			};
			SecurityRequestWrapper wrapped = new SecurityRequestWrapper(signedIn);
			String csrf = csrfCookie(request);
			if (csrf == null)
			{
				csrf = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
				Cookie cookie = new Cookie(CSRF_NAME, csrf);
				cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
				response.addCookie(cookie);
			}
			if ("POST".equalsIgnoreCase(request.getMethod()) && "/ServletAPI".equals(request.getServletPath()) && !csrf.equals(wrapped.getParameter(CSRF_NAME)))/* NO I18N*/
			{
				throw new ServletException(new IAMSecurityException("INVALID_CSRF_TOKEN"));/* NO I18N*/
			}
			chain.doFilter(wrapped, response);
		}
		finally
		{
			AuthUtil.setUserCredential(null);
			SecurityUtil.setCurrentRequest(null);
		}
	}

	/** The error code that refuses the request, or null. */
	private static String refusal(HttpServletRequest request, Credential credential)
	{
		String path = (request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo())).replaceAll("/+", "/");/* NO I18N*/
		if (!isAllowedAddress(request.getRemoteAddr()))
		{
			return "IP_RESTRICTED";/* NO I18N*/
		}
		if (OPEN.matcher(path).matches())
		{
			return null;
		}
		if (credential == null)
		{
			return "UNAUTHENTICATED";/* NO I18N*/
		}
		// an admin role: Super Admin, Operator or another technician role, any role but the self-service one
		ArrayList<?> roles = (ArrayList<?>) request.getSession().getAttribute("ROLES");/* NO I18N*/
		boolean allowed = SELF_SERVICE.matcher(path).matches() ? !ADSSPRoleHandler.ADSSP_AUTHENTICATION.equals(credential.getDomainName())
			: SIGNED_IN.matcher(path).matches() || roles != null && roles.stream().anyMatch(role -> role != null && !"SelfService Portal".equals(role));/* NO I18N*/
		return allowed ? null : "UNAUTHORISED";/* NO I18N*/
	}

	/** False only when the IP restriction is on (IP_RESTRICT_CHECKED) with saved addresses, and the address is none of them and in none of the ranges. */
	private static boolean isAllowedAddress(String address)
	{
		if (!Boolean.parseBoolean(ADSSPPersUtil.getSyMParameter("IP_RESTRICT_CHECKED")))/* NO I18N*/
		{
			return true;
		}
		String stored = IPRestrictionHandler.getSettings().getString("IP_ADDRESS");/* NO I18N*/
		JSONObject allowed = new JSONObject(stored.isEmpty() ? "{}" : stored);
		JSONArray unique = allowed.optJSONArray("uniqueAddress") == null ? new JSONArray() : allowed.getJSONArray("uniqueAddress");/* NO I18N*/
		JSONArray ranges = allowed.optJSONArray("ipRange") == null ? new JSONArray() : allowed.getJSONArray("ipRange");/* NO I18N*/
		long ip = ipv4(address);
		boolean found = unique.length() + ranges.length() == 0;
		for (int i = 0; i < unique.length() && !found; i++)
		{
			found = ip >= 0 && ip == ipv4(unique.getString(i));
		}
		for (int i = 0; i < ranges.length() && !found; i++)
		{
			found = ip >= 0 && ipv4(ranges.getJSONObject(i).getString("FROM")) <= ip && ip <= ipv4(ranges.getJSONObject(i).getString("TO"));/* NO I18N*/
		}
		return found;
	}

	/** The IPv4 address as a number; -1 for any other address. */
	private static long ipv4(String address)
	{
		String[] parts = address.split("\\.");
		long ip = 0;
		try
		{
			for (String part : parts)
			{
				int b = Integer.parseInt(part);
				if (b < 0 || b > 255)
				{
					return -1;
				}
				ip = ip * 256 + b;
			}
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
		return parts.length == 4 ? ip : -1;
	}

	/** The signed-in account of the request's session (it may sign in or out during the request). */
	private static Credential currentCredential(HttpServletRequest request)
	{
		HttpSession s = request.getSession(false);
		try
		{
			return s == null ? null : (Credential) s.getAttribute(AuthenticationServlet.CREDENTIAL);
		}
		catch (IllegalStateException invalidated)
		{
			return null;
		}
	}

	private static String csrfCookie(HttpServletRequest request)
	{
		Cookie[] cookies = request.getCookies();
		if (cookies != null)
		{
			for (Cookie c : cookies)
			{
				if (CSRF_NAME.equals(c.getName()))
				{
					return c.getValue();
				}
			}
		}
		return null;
	}
}
