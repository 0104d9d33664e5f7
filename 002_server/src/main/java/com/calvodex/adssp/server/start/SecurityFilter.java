package com.calvodex.adssp.server.start;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;

import java.io.IOException;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.ArrayList;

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

/**
 * Runs before every request: makes the request and the signed-in account (the session's Credential)
 * current for the request thread (SecurityUtil, AuthUtil), answers getUserPrincipal() with the signed-in
 * login, wraps the request in the framework's SecurityRequestWrapper (multipart parameters and files),
 * and keeps the adscsrf cookie: a POST to
 * /ServletAPI must send its value as the adscsrf parameter, or it is refused with INVALID_CSRF_TOKEN.
 */
public class SecurityFilter implements Filter
{
	public static final String CSRF_NAME = "adscsrf";/* NO I18N*/
	private static final SecureRandom RANDOM = new SecureRandom();

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		HttpSession session = request.getSession(false);
		final Credential credential = session == null ? null : (Credential) session.getAttribute(AuthenticationServlet.CREDENTIAL);
		try
		{
			SecurityUtil.setCurrentRequest(request);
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
