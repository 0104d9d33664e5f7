package com.calvodex.adssp.client.selfservice.pss;

import com.calvodex.adssp.client.mfa.MFAServlet;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceController;
import com.calvodex.adssp.server.selfservice.securelink.SecureLinkHandler;
import com.calvodex.adssp.server.selfservice.securelink.SendSecureLink;
import com.calvodex.adssp.server.util.CommonUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * /ServletAPI/accounts/selfservice: the password reset and account unlock pages of a domain user,
 * run step by step by PasswordSelfServiceController. A new flow names its operation in the
 * OPERATION parameter (reset, unlock); a mailed secure link hands in its Token and operation.
 */
public class PasswordSelfServiceServlet
{
	private static volatile PasswordSelfServiceServlet instance = null;

	public static PasswordSelfServiceServlet getInstance()
	{
		if (instance == null)
		{
			synchronized (PasswordSelfServiceServlet.class)
			{
				if (instance == null)
				{
					instance = new PasswordSelfServiceServlet();
				}
			}
		}
		return instance;
	}

	public void doSelfService(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, JSONException
	{
		JSONObject requestObject = new JSONObject();
		JSONObject responseObject = new JSONObject();
		try
		{
			CommonUtil.parseRequest(request, requestObject);
			MFAServlet.getInstance().parseRequest(request, requestObject);
			HttpSession session = request.getSession();
			if (request.getParameter("Token") != null)
			{
				openSecureLink(request, session);
			}
			if (request.getParameter("OPERATION") != null && (requestObject.optBoolean("init") || session.getAttribute("PSS_OPERATION") == null))
			{
				session.setAttribute("PSS_OPERATION", request.getParameter("OPERATION"));
			}
			if (requestObject.optBoolean("init"))
			{
				getCustomLayoutTexts(request, responseObject);
			}
			PasswordSelfServiceController.doSelfService(request, requestObject, responseObject);
		}
		catch (RedirectException re)
		{
			re.doRedirect(request, response);
			return;
		}
		catch (Exception e)
		{
			// The user is verified and the session holds the verification steps: they run next.
			if ("REDIRECT_TO_MFA".equalsIgnoreCase(e.getMessage()))
			{
				request.setAttribute("init", true);
				MFAServlet.getInstance().doAuthenticate(request, response);
				return;
			}
			responseObject.put("eSTATUS", e.getMessage());
			e.printStackTrace();
		}
		CommonUtil.setResponseText(request, response, responseObject);
	}

	/**
	 * A mailed secure link (Token, operation): the flow that was verified before the link was sent
	 * (its PSS_PROPS, saved with the link) goes on in this session, at the reset or unlock page.
	 */
	private void openSecureLink(HttpServletRequest request, HttpSession session) throws Exception
	{
		JSONObject props = new JSONObject().put("OPERATION", String.valueOf(request.getParameter("operation")));
		if (!SendSecureLink.validateLink(request, props))
		{
			throw new ADSSPException("adssp.domainuser.selfservice.linkaccounts.code_not_found_expiry");
		}
		JSONObject params = new JSONObject(SecureLinkHandler.getSecureLinkParams(request.getParameter("Token"), props.getString("OPERATION")).getString("PARAMS"));
		session.setAttribute("PSS_OPERATION", params.getString("OPERATION"));
		session.setAttribute(PasswordSelfServiceController.PSS_PROPS, params.getJSONObject(PasswordSelfServiceController.PSS_PROPS).put("SECURE_LINK", true));
	}

	/** The administrator's text for the page of the session's operation (CustomLayOut.txt, tag = operation). */
	public void getCustomLayoutTexts(HttpServletRequest request, JSONObject responseObject)
	{
		Object operation = request.getSession().getAttribute("PSS_OPERATION");
		if (operation != null)
		{
			String text = ClientUtil.readCustomLayoutText(operation.toString().toUpperCase(), request);
			if (text != null && !text.isEmpty())
			{
				responseObject.put("CUSTOM_LAYOUT_TEXT", text);
			}
		}
	}
}
