/*
 * Serves JSON for popup pickers: getGroupAndOu lists groups or OUs across one or more domains, and
 * getTreeViewOu lists tree entries for a given id. Both resolve the target domain first: a
 * requested name is kept only if DomainHandler's permitted list contains it, otherwise that list's
 * first entry is used. An absent name falls back to the login's default domain. The work is then
 * handed to OUUtil and its result written with CommonUtil.setResponseJSON. On any exception both
 * reply with status 500 and an eSTATUS message key.
 */
package com.calvodex.adssp.client.popup;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.util.OUUtil;

import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupServlet
 
{

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PopupServlet instance = null;

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static PopupServlet getInstance()
    {
        if (instance == null)
        {
            synchronized (PopupServlet.class)
            {
                if (instance == null)
                {
                    instance = new PopupServlet();
                }
            }
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private PopupServlet()
    {

    }

    public void getGroupAndOu(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            String domainName = request.getParameter("DOMAIN_NAME");
            // An absent or empty DOMAIN_NAME becomes the login's default domain, which still goes
            // through the permitted-list check below.
            if (domainName == null || domainName.isEmpty())
            {
                domainName = DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId());
            }
            // This and the other JSON parameters below must each hold a JSON object; a missing or
            // malformed one makes the constructor throw, ending in the 500 reply.
            JSONObject navigationDetails = new JSONObject(request.getParameter("NAVIGATION_DETAILS"));
            String objType = request.getParameter("REQUEST_OBJ_TYPE");
            // Without REQUEST_OBJ_TYPE the kind comes from TABLE_NAME. String.valueOf turns a
            // missing parameter into the text "null", so only "domainGroupsTable" in any case
            // selects GROUP, and everything else, including absence, selects OU.
            if (objType == null)
            {
                String tableName = String.valueOf(request.getParameter("TABLE_NAME"));
                if (tableName.equalsIgnoreCase("domainGroupsTable"))
                {
                    objType = new String("GROUP");
                }
                else
                {
                    objType = new String("OU");
                }
            }
            JSONObject domainVsOus = new JSONObject(request.getParameter("DOMAIN_VS_OUS"));
            JSONObject domainVsGroups = new JSONObject(request.getParameter("DOMAIN_VS_GROUPS"));
            JSONObject domainVsUsers = new JSONObject(request.getParameter("DOMAIN_VS_USERS"));
            JSONObject sortingDetails = new JSONObject(request.getParameter("SORTING_DETAILS"));
            JSONObject searchDetails = new JSONObject(request.getParameter("SEARCH_DETAILS"));
            // parseBoolean gives true only for "true" in any case, so an absent parameter means
            // false.
            Boolean includeForestDomains = Boolean.parseBoolean(request.getParameter("INCLUDE_FOREST_DOMAINS"));
            ArrayList permitedDomainNameList = DomainHandler.getDomainNameList(includeForestDomains);

            // A name outside the permitted list is replaced by its first entry; an empty list
            // makes get(0) throw into the catch block.
            if (!permitedDomainNameList.contains(domainName))
            {
                domainName = (String) permitedDomainNameList.get(0);
            }

            ArrayList domainNameList = new ArrayList();
            // ALL_DOMAINS counts only together with INCLUDE_FOREST_DOMAINS. With both "true",
            // every domain of the resolved domain's forest is queried. Otherwise only the resolved
            // domain is used, so INCLUDE_FOREST_DOMAINS=false with ALL_DOMAINS=true still gives a
            // one-element list.
            if (includeForestDomains && Boolean.parseBoolean(request.getParameter("ALL_DOMAINS")))
            {
                domainNameList = DomainHandler.getForestDomainNameList(domainName);
            }
            else
            {
                domainNameList.add(domainName);
            }

            JSONObject obj = OUUtil.getGroupAndOu(domainNameList, objType, navigationDetails, sortingDetails, searchDetails, domainVsOus, domainVsGroups,
                    domainVsUsers, includeForestDomains);
            // The selector list is built around the resolved domain, not the raw parameter.
            if (Boolean.parseBoolean(request.getParameter("SHOW_SELECT_DOMAIN")))
            {
                obj.put("CONFIGURED_DOMAINS", getConfiguredDomains(domainName, includeForestDomains));
            }
            CommonUtil.setResponseJSON(response, obj.toString());
        }
        catch (Exception e)
        {
            JSONObject returnData = new JSONObject();
            // A NativeException supplies its own message key; any other exception gets the generic
            // unexpected-error key.
            returnData.put("eSTATUS", (e instanceof NativeException?((NativeException) e).getExceptionMsg() :"adssp.common.text.unexpected_error"));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            CommonUtil.setResponseJSON(response, returnData.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * With the flag set, lists the domains of the forest whose root naming context belongs to
     * domainName. When that forest has more than one domain, an "all" entry (SERVER_VALUE
     * ALL_DOMAINS) is placed first, so three forest domains give four entries. A single domain is
     * returned unchanged. Without the flag it returns DomainHandler.getDomainListObject(). Any
     * exception, including a null flag failing to unbox, is printed and null is returned.
     */
    public static JSONArray getConfiguredDomains(String domainName, Boolean isForestDomainsOnly)
    {
        try
        {
        	if(isForestDomainsOnly)
        	{
                String rootDomainNamingcontext = DomainHandler.getDomainData("DOMAIN_NAME",domainName,"ROOT_DOMAIN_NAMING_CONTEXT");
                JSONArray domainList = DomainHandler.getForestDomainListObject(rootDomainNamingcontext,AuthUtil.getUserCredential().getLoginId());
                if(domainList.length() > 1)
                {
                	Properties domainProp = new Properties();
            		domainProp.put("CLIENT_VALUE", "adssp.common.text.all");
            		domainProp.put("SERVER_VALUE", "ALL_DOMAINS");
            		
        			JSONArray allDomainList = new JSONArray();
        			allDomainList.put(domainProp);
                	for(int i = 0; i < domainList.length(); i++)
                	{
                		allDomainList.put(domainList.get(i));
                	}
                	return allDomainList;
                }
                else
                {
                	return domainList;
                }
        	}    		
        	else
        	{
        		return DomainHandler.getDomainListObject();
        	}        	
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
		return null;
        
    }
    public void getTreeViewOu(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            String id = request.getParameter("id");
            String domainDetails = request.getParameter("domainDetails");
            JSONObject domainDetailsObj = new JSONObject(domainDetails);
            // A non-empty DOMAIN_NAME is checked against the permitted list without forest
            // domains; an empty or absent one is replaced by the login's default domain without
            // that check.
            if (domainDetailsObj.has("DOMAIN_NAME") && !domainDetailsObj.getString("DOMAIN_NAME").isEmpty())
            {
                String domainName = domainDetailsObj.getString("DOMAIN_NAME");
                ArrayList permitedDomainNameList = DomainHandler.getDomainNameList(false);

                if (!permitedDomainNameList.contains(domainName))
                {
                    domainName = (String) permitedDomainNameList.get(0);
                }
                // Name and GUID are written together, so the object passed to OUUtil always
                // carries the GUID of the final name.
                domainDetailsObj.put("DOMAIN_NAME", domainName);
                domainDetailsObj.put("DOMAIN_GUID", DomainHandler.getDomainGUID(domainName));
            }
            else
            {
                String domainName = DomainHandler.getDefaultDomain(AuthUtil.getUserCredential().getLoginId());
                domainDetailsObj.put("DOMAIN_NAME", domainName);
                domainDetailsObj.put("DOMAIN_GUID", DomainHandler.getDomainGUID(domainName));
            }
            // id and any other fields the client put in domainDetails reach OUUtil unchanged.
            JSONArray returnData = OUUtil.getTreeViewOuList(id, domainDetailsObj);
            CommonUtil.setResponseJSON(response, returnData.toString());
        }
        catch (Exception e)
        {
            JSONObject returnData = new JSONObject();
            returnData.put("eSTATUS", (e instanceof NativeException?((NativeException) e).getExceptionMsg() :"adssp.common.text.unexpected_error"));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            CommonUtil.setResponseJSON(response, returnData.toString());
            e.printStackTrace();
        }
    }
}
