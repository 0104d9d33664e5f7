package com.calvodex.adssp.server.start;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.webclient.LoginUtil;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sign-in (POST /j_security_check with j_username, j_password and domainName) and sign-out (/logout).
 * The domain ADSSPRoleHandler.ADSSP_AUTHENTICATION (the default) signs in a product account against its
 * stored password; any other domain signs in a directory user of that domain (ADAuthHandler). A signed-in
 * request carries the session attributes that the product reads (ADMP_SESSION_LOGIN_ID, ROLES,
 * DOMAIN_NAME, LOGIN_NAME, USER_DN, userGroups, POLICY_ID, ADMP_AAA_DETAILS, USER_LOCALE) and the
 * Credential that AuthUtil.getUserCredential() returns. Each signed-in session has its AaaAccSession row
 * (ACTIVE, CLOSED when the session ends); with DENY_CONCURRENT_LOGIN on, an account that has an active session
 * in another browser is refused. Answers are JSON; a refused sign-in answers 401.
 */
public class AuthenticationServlet extends HttpServlet
{
	private static Logger logger = Logger.getLogger(AuthenticationServlet.class.getName());
	public static final String CREDENTIAL = "com.adventnet.authentication.Credential";/* NO I18N*/
	public static final String SERVICE = "System";/* NO I18N*/
	public static final String ACC_SESSION = "ACC_SESSION";/* NO I18N*/

	/** The AaaAccSession row of a signed-in session; it is closed when the session ends (sign-out, time-out, a new sign-in). */
	static class AccountSession implements HttpSessionBindingListener, java.io.Serializable
	{
		final Long sessionId;

		AccountSession(Long sessionId)
		{
			this.sessionId = sessionId;
		}

		public void valueUnbound(HttpSessionBindingEvent event)
		{
			try
			{
				UpdateQuery close = new UpdateQueryImpl("AaaAccSession");/* NO I18N*/
				close.setUpdateColumn("STATUS", "CLOSED");/* NO I18N*/
				close.setUpdateColumn("CLOSETIME", System.currentTimeMillis());/* NO I18N*/
				close.setCriteria(new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), sessionId, QueryConstants.EQUAL)/* NO I18N*/
					.and(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));/* NO I18N*/
				CommonUtil.getPersistence().update(close);
			}
			catch (Exception e)
			{
				logger.log(Level.WARNING, "Cannot close session " + sessionId, e);/* NO I18N*/
			}
		}
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if (request.getServletPath().equals("/logout"))/* NO I18N*/
		{
			signOut(request, response);
		}
		else
		{
			response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		if (request.getServletPath().equals("/logout"))/* NO I18N*/
		{
			signOut(request, response);
			return;
		}
		String userName = request.getParameter("j_username");/* NO I18N*/
		String password = request.getParameter("j_password");/* NO I18N*/
		String domainName = request.getParameter("domainName");/* NO I18N*/
		if (domainName == null || domainName.trim().length() == 0)
		{
			domainName = ADSSPRoleHandler.ADSSP_AUTHENTICATION;
		}
		JSONObject result = new JSONObject();
		try
		{
			Long loginId;
			if (ADSSPRoleHandler.ADSSP_AUTHENTICATION.equalsIgnoreCase(domainName))
			{
				domainName = ADSSPRoleHandler.ADSSP_AUTHENTICATION;
				loginId = userName == null ? null : AuthDBUtil.getLoginId(userName, domainName);
				if (loginId == null || !AuthUtil.isValidPassword(userName, SERVICE, password, domainName))
				{
					loginId = null;
				}
			}
			else
			{
				loginId = ADAuthHandler.authenticate(userName, password, domainName);
			}
			if (loginId == null)
			{
				refuse(response, result, "adssp.login.common.error.invalid_credentials");/* NO I18N*/
				return;
			}
			if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("DENY_CONCURRENT_LOGIN")) && hasOtherSession(request, loginId))/* NO I18N*/
			{
				refuse(response, result, "ads.restapi.error.user_not_authorized");/* NO I18N*/
				return;
			}
			signIn(request, loginId);
			HttpSession session = request.getSession();
			result.put("STATUS", "SUCCESS");/* NO I18N*/
			result.put("LOGIN_ID", loginId);/* NO I18N*/
			result.put("LOGIN_NAME", session.getAttribute("LOGIN_NAME"));/* NO I18N*/
			result.put("DOMAIN_NAME", session.getAttribute("DOMAIN_NAME"));/* NO I18N*/
			result.put("ROLES", new JSONArray((Collection) session.getAttribute("ROLES")));/* NO I18N*/
			write(response, result);
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Sign-in refused for " + userName + " of " + domainName + ": " + e.getMessage());/* NO I18N*/
			refuse(response, result, e.getMessage() == null ? "adssp.login.common.error.invalid_credentials" : e.getMessage());/* NO I18N*/
		}
	}

	/** Starts a new session for the login and fills it. */
	static void signIn(HttpServletRequest request, Long loginId) throws Exception
	{
		HttpSession old = request.getSession(false);
		if (old != null)
		{
			old.invalidate();
		}
		HttpSession session = request.getSession(true);
		String timeout = ADSMPersUtil.getSyMParameter("SESSION_EXPIRY_TIME");/* NO I18N*/
		if (timeout != null)
		{
			session.setMaxInactiveInterval(Integer.parseInt(timeout) * 60);
		}
		Row login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");/* NO I18N*/
		String loginName = (String) login.get("NAME");/* NO I18N*/
		String domainName = (String) login.get("DOMAINNAME");/* NO I18N*/
		ArrayList roles = TechnicianUtil.getRolesForId(loginName, domainName);
		session.setAttribute("ADMP_SESSION_LOGIN_ID", loginId);/* NO I18N*/
		session.setAttribute("LOGIN_NAME", loginName);/* NO I18N*/
		session.setAttribute("DOMAIN_NAME", domainName);/* NO I18N*/
		session.setAttribute("ROLES", roles);/* NO I18N*/
		Credential credential = new Credential(loginId, (Long) login.get("USER_ID"), loginName, domainName, SERVICE);
		session.setAttribute(CREDENTIAL, credential);
		AuthUtil.setUserCredential(credential);
		Row accSession = new Row("AaaAccSession");/* NO I18N*/
		accSession.set("ACCOUNT_ID", AuthDBUtil.getObject("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", loginId));/* NO I18N*/
		accSession.set("USER_HOST", request.getRemoteAddr());/* NO I18N*/
		accSession.set("OPENTIME", System.currentTimeMillis());/* NO I18N*/
		accSession.set("STATUS", "ACTIVE");/* NO I18N*/
		WritableDataObject accSessionDO = new WritableDataObject();
		accSessionDO.addRow(accSession);
		CommonUtil.getPersistence().add(accSessionDO);
		session.setAttribute(ACC_SESSION, new AccountSession((Long) accSession.get("SESSION_ID")));/* NO I18N*/
		session.setAttribute("USER_LOCALE", ResourceBundleMgr.getInstance().getClientLocale(loginId, request));/* NO I18N*/
		Long policyId = -1L;
		if (!ADSSPRoleHandler.ADSSP_AUTHENTICATION.equals(domainName))
		{
			Properties user = UserUtil.getUserObjectDetails(loginName, domainName, new String[]{"distinguishedName", "memberOf"}, true);/* NO I18N*/
			String userDN = first(user.get("distinguishedName"));/* NO I18N*/
			ArrayList groups = new ArrayList();
			Object memberOf = user.get("memberOf");/* NO I18N*/
			if (memberOf instanceof Collection)
			{
				groups.addAll((Collection) memberOf);
			}
			else if (memberOf != null)
			{
				groups.add(memberOf);
			}
			session.setAttribute("USER_DN", userDN);/* NO I18N*/
			session.setAttribute("userGroups", groups);/* NO I18N*/
			policyId = LoginUtil.getUserPermissions(loginId, userDN, groups).getLong("POLICY_ID");/* NO I18N*/
		}
		session.setAttribute("POLICY_ID", policyId);/* NO I18N*/
		Hashtable aaaDetails = ADSSPRoleHandler.ADSSP_AUTHENTICATION.equals(domainName)
			? ADSSPRoleHandler.getAAADetails(login, policyId, roles)
			: ADSSPRoleHandler.getAAADetailsForSU(login, ResourceBundleMgr.getInstance().getBundle(request), policyId, session);
		session.setAttribute("ADMP_AAA_DETAILS", aaaDetails);/* NO I18N*/
		logger.log(Level.INFO, "Signed in " + loginName + " of " + domainName + " with roles " + roles);/* NO I18N*/
	}

	/** Whether an admin closed the session's AaaAccSession row (closeAllSession). */
	static boolean isClosed(HttpSession session)
	{
		try
		{
			AccountSession own = (AccountSession) session.getAttribute(ACC_SESSION);
			return own != null && "CLOSED".equals(AuthDBUtil.getObject("AaaAccSession", "STATUS", "SESSION_ID", own.sessionId));/* NO I18N*/
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Cannot read the session state", e);/* NO I18N*/
			return false;
		}
	}

	/** Whether the login's account has an active session other than the one of this browser. */
	private static boolean hasOtherSession(HttpServletRequest request, Long loginId) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), AuthDBUtil.getObject("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", loginId), QueryConstants.EQUAL)/* NO I18N*/
			.and(new Criteria(Column.getColumn("AaaAccSession", "STATUS"), "ACTIVE", QueryConstants.EQUAL));/* NO I18N*/
		HttpSession session = request.getSession(false);
		AccountSession own = session == null ? null : (AccountSession) session.getAttribute(ACC_SESSION);
		if (own != null)
		{
			c = c.and(new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), own.sessionId, QueryConstants.NOT_EQUAL));/* NO I18N*/
		}
		return !CommonUtil.getPersistence().get("AaaAccSession", c).isEmpty();/* NO I18N*/
	}

	private static String first(Object value)
	{
		if (value instanceof Collection)
		{
			Collection c = (Collection) value;
			return c.isEmpty() ? null : String.valueOf(c.iterator().next());
		}
		return value == null ? null : value.toString();
	}

	private static void signOut(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		HttpSession session = request.getSession(false);
		if (session != null)
		{
			AuthTokenHandler.invalidateAuthToken(session);
			session.invalidate();
		}
		write(response, new JSONObject().put("STATUS", "SUCCESS"));/* NO I18N*/
	}

	private static void refuse(HttpServletResponse response, JSONObject result, String message) throws IOException
	{
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		result.put("eSTATUS", message);/* NO I18N*/
		write(response, result);
	}

	private static void write(HttpServletResponse response, JSONObject json) throws IOException
	{
		response.setContentType("application/json;charset=UTF-8");/* NO I18N*/
		response.getWriter().write(json.toString());
	}
}
