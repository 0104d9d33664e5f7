package com.calvodex.adssp.client.selfservice.pss;

import com.calvodex.adssp.client.mfa.MFAServlet;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceController;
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
 * OPERATION parameter (reset, unlock).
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
