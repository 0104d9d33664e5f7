/*
 * Serves the admin page for the directory search profile: one method reads the profile, and the
 * other saves it from the request and returns what was stored. Both load search profile 1 from
 * DirectorySearchHandler. For users whose credential domain differs from the fixed
 * authentication-domain literal, both cut the domain-to-OU maps down to that user's own domain
 * before sending them. No exceptions are caught here; they propagate to the caller, and no
 * response is written in that case.
 */
package com.calvodex.adssp.client.configuration;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.directorysearch.DirectorySearchHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.workflow.WFConstants;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A lazily created singleton rather than an HttpServlet subclass, called with the caller's request
 * and response.
 */
public class DirectorySearchConfigServlet implements WFConstants
{
    private final static Logger logger = Logger.getLogger(DirectorySearchConfigServlet.class.getName());
    /**
     * volatile is required by the double-checked locking in getInstance, so no thread can see a
     * partly constructed instance.
     */
    private static volatile DirectorySearchConfigServlet instance = null;

    public static DirectorySearchConfigServlet getInstance()
    {
        if (instance == null)
        {
            synchronized (DirectorySearchConfigServlet.class)
            {
                if (instance == null)
                {
                    instance = new DirectorySearchConfigServlet();
                }
            }
        }
        return instance;
    }

    public void getDirectorySearchConfig(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
        HttpSession session = request.getSession();
        // The IS_FROM_SEARCH session flag is set on every load and is never cleared in this class.
        session.setAttribute("IS_FROM_SEARCH", true);
        // The request is passed here, while updateDirectorySearchConfig reloads the profile with
        // the id alone.
        JSONObject searchProfile = DirectorySearchHandler.getInstance().getSearchProfileDetails(1L, request);
        String domainName = AuthUtil.getUserCredential().getDomainName();
        // For any other domain, only that domain's entry is kept in DOMAIN_VS_OUS_DETAILS and
        // DOMAIN_VS_OUS. If the details map has no entry for it, both maps are sent empty. Users
        // of the literal domain see every domain unfiltered.
        if (!"ADSelfService Plus Authentication".equals(domainName))
        {
            JSONObject domainVsOusDetails = (JSONObject) searchProfile.get("DOMAIN_VS_OUS_DETAILS");
        JSONObject domainVsOus = (JSONObject) searchProfile.get("DOMAIN_VS_OUS");
        JSONObject tempDomainVsOusDetails = new JSONObject();
        JSONObject tempDomainVsOus = new JSONObject();
        if (domainVsOusDetails.has(domainName)) {
            tempDomainVsOusDetails.put(domainName, domainVsOusDetails.get(domainName));
            tempDomainVsOus.put(domainName, domainVsOus.get(domainName));
        }
        searchProfile.put("DOMAIN_VS_OUS_DETAILS", tempDomainVsOusDetails);
        searchProfile.put("DOMAIN_VS_OUS", tempDomainVsOus);
        }
        responseObj.put("SEARCH_PROFILE", searchProfile);
        responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
        // Only the name and id of each policy are forwarded. getString makes a missing POLICY_NAME
        // throw, while a missing POLICY_ID becomes an empty string.
        JSONArray policyDetails = PolicyHandler.getPolicyProps(rb);
        JSONArray policyDetailArray = new JSONArray();
        for(int i=0;i<policyDetails.length();i++)
        {
        	JSONObject policyData = policyDetails.getJSONObject(i);
        	JSONObject policyDetail = new JSONObject();
        	policyDetail.put("POLICY_NAME", policyData.getString("POLICY_NAME"));
        	policyDetail.put("POLICY_ID", policyData.optString("POLICY_ID"));
        	policyDetailArray.put(policyDetail);
        }
        responseObj.put("ALL_POLICY_DETAIL", policyDetailArray);
        responseObj.put("ACCESS_URL", AccessURLHandler.getAccessURL());
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void updateDirectorySearchConfig(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        // Saves first and then reloads, so the response shows the stored profile rather than
        // echoing the request.
        DirectorySearchHandler.getInstance().setSearchProfileDetails(request);
        JSONObject searchProfile = DirectorySearchHandler.getInstance().getSearchProfileDetails(1L);
        String domainName = AuthUtil.getUserCredential().getDomainName();
        // Applies the same per-domain trimming as getDirectorySearchConfig to the reloaded profile
        // before it is returned.
        if (!"ADSelfService Plus Authentication".equals(domainName))
        {
            JSONObject domainVsOusDetails = (JSONObject) searchProfile.get("DOMAIN_VS_OUS_DETAILS");
        JSONObject domainVsOus = (JSONObject) searchProfile.get("DOMAIN_VS_OUS");
        JSONObject tempDomainVsOusDetails = new JSONObject();
        JSONObject tempDomainVsOus = new JSONObject();
        if (domainVsOusDetails.has(domainName)) {
            tempDomainVsOusDetails.put(domainName, domainVsOusDetails.get(domainName));
            tempDomainVsOus.put(domainName, domainVsOus.get(domainName));
        }
        searchProfile.put("DOMAIN_VS_OUS_DETAILS", tempDomainVsOusDetails);
        searchProfile.put("DOMAIN_VS_OUS", tempDomainVsOus);
        }
        responseObj.put("SEARCH_PROFILE", searchProfile);
        responseObj.put("sSTATUS", "adssp.config.employee_search.saved_successfully");
        CommonUtil.setResponseJSON(response, responseObj.toString());
    }

}
