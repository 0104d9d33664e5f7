/*
 * Serves the helpdesk technician administration requests: it lists technicians with paging and
 * search, adds and deletes them, changes their roles and role permissions, and resets passwords.
 * Each handler reads request parameters and calls TechnicianHandler or related handlers. It then
 * writes a JSON object back through setResponseJSON, with an sSTATUS or eSTATUS message key plus
 * any data. setTechnicianDetailsInResponse rebuilds the full technician list, paginates it and
 * stores it in the session under TECHNICIAN_PG_PROPS. getTechnicians paging requests and
 * changeTechnicianRole read that session object, so a full listing must have run earlier in the
 * same session.
 */
package com.calvodex.adssp.client.helpdesk;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.admin.EnrollmentHandler;
import com.adventnet.sym.adsm.common.server.util.GroupUtil;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.PaginatedList;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianConfigServlet
{
    private static Logger logger = Logger.getLogger(TechnicianConfigServlet.class.getName());
    /**
     * Marked volatile so that, with double-checked locking, other threads never see a partly
     * constructed instance.
     */
    private static volatile TechnicianConfigServlet instance = null;

    /**
     * Private so that instances can only be obtained through getInstance.
     */
    private TechnicianConfigServlet()
    {
    }

    public static TechnicianConfigServlet getInstance()
    {
        // The first null check skips locking once the instance exists.
        if (instance == null)
        {
            synchronized (TechnicianConfigServlet.class)
            {
                // Rechecked inside the lock so two threads that both saw null do not each create
                // an instance.
                if (instance == null)
                {
                    instance = new TechnicianConfigServlet();
                }
            }
        }
        return instance;
    }

    /**
     * The presence of PAGE_SIZE chooses the mode: without it the list is rebuilt from the handlers
     * along with page metadata, and with it only the cached session list is searched and re-paged.
     */
    public void getTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        Long loggedOnLoginId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginId();
        String domainName = com.adventnet.authentication.util.AuthUtil.getUserCredential().getDomainName();
        JSONObject requestObject = new JSONObject();
        CommonUtil.parseRequest(request, requestObject);
        // This initial-load path rebuilds the list through setTechnicianDetailsInResponse, which
        // uses its default page size of 10 because PAGE_SIZE is absent.
        if (request.getParameter("PAGE_SIZE") == null)
        {
            setTechnicianDetailsInResponse(request, responseObj);
            responseObj.put("EXTENDED_ACTIONS", TechnicianHandler.getExtendedActions());
            responseObj.put("CONFIGURED_DOMAINS", DomainHandler.getDomainListObject());
            responseObj.put("LOGGED_IN_USER_ID", loggedOnLoginId);
            responseObj.put("LOGGED_IN_USER_DOMAIN", domainName);

            // Group GUIDs are resolved from the session's userGroups DNs only when the user logged
            // on through a domain other than the built-in authentication domain and is not a
            // technician. Otherwise an empty list is sent so the key is always present.
            if (!domainName.equalsIgnoreCase("ADSelfService Plus Authentication") && !ADSSPRoleHandler.isTechnician(loggedOnLoginId))
            {
                ArrayList groupGUIDList = com.adventnet.sym.adsm.common.server.util.GroupUtil.getGroupsGUIDListFromDN((ArrayList)request.getSession().getAttribute("userGroups"), domainName);
                responseObj.put("LOGGEDIN_USER_GROUP_GUID_LIST", groupGUIDList);
            }
            else
            {
                responseObj.put("LOGGEDIN_USER_GROUP_GUID_LIST", new ArrayList());
            }
        }
        else
        {
            String searchString = requestObject.optString("SEARCH_STRING").trim();
            // Relies on the list that setTechnicianDetailsInResponse stored; if no full listing
            // ran in this session the attribute is null and the calls below throw.
            PaginatedList<Hashtable> pgList = (PaginatedList)request.getSession().getAttribute("TECHNICIAN_PG_PROPS");

            if (!searchString.isEmpty())
            {
                // SEARCH_STRING is itself JSON text, and a missing NAME, ADMP_ROLE_ID, DOMAINNAME
                // or TECHNICIAN_TYPE key throws a JSONException out of this method.
                JSONObject searchDetails = new JSONObject(searchString);

                Hashtable searchDet = new Hashtable();
                searchDet.put("NAME", searchDetails.get("NAME"));
                searchDet.put("ADMP_ROLE_ID", searchDetails.get("ADMP_ROLE_ID"));
                searchDet.put("DOMAINNAME", searchDetails.getString("DOMAINNAME"));
                searchDet.put("TECHNICIAN_TYPE", searchDetails.getString("TECHNICIAN_TYPE"));

                pgList.searchList(searchDet);
            }
            else
            {
                // An empty search clears any earlier filter on the cached list, so paging covers
                // every technician again.
                pgList.clearSearch();
            }
            // Applies the request's paging parameters to the session list; the navigation data,
            // current page and rows below are all read from that paged state.
            PaginatedList.doPaginate(pgList, requestObject);

            responseObj.put("NAVIGATION_PARAMS", PaginatedList.getNavigationParams(pgList));
            responseObj.put("CURRENT_PAGE", pgList.getCurrentPage());
            responseObj.put("TECHNICIAN_DETAIL", pgList.getListForCurrentPage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Only the login whose ID is 1 may change permissions; any other caller gets an eSTATUS key
     * and nothing is changed.
     */
    public void changeRolePermission(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        Long loginId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginId();
        if (loginId.longValue() == 1L)
        {
            // EXTENDED_ACTIONS is a JSON array of objects holding ID and ACTIONS; for example
            // [{"ID":5,"ACTIONS":[...]}] leads to changeRolePermission(5, actions). Roles are
            // updated one at a time, so an exception partway leaves the earlier roles changed and
            // propagates out with no response written.
            JSONArray extendedActions = new JSONArray(request.getParameter("EXTENDED_ACTIONS"));
            for (int i =0; i < extendedActions.length(); i++)
            {
                JSONObject roleDetail = extendedActions.getJSONObject(i);
                Long roleId = roleDetail.getLong("ID");
                JSONArray actions = roleDetail.getJSONArray("ACTIONS");
                TechnicianHandler.changeRolePermission(roleId,actions);
            }
            responseObj.put("sSTATUS", "adssp.helpdesk.change_role_permission.successfully_changed_role_permission");
        }
        else
        {
            responseObj.put("eSTATUS","adssp.helpdesk.change_role_permission.cant_changed_role_permission");
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Persists the role change first, then patches the matching row in the cached session page so
     * the displayed list shows the new role without being rebuilt.
     */
    public void changeTechnicianRole(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginId();
        String type = request.getParameter("TECHNICIAN_TYPE");
        Long roleId = Long.parseLong(request.getParameter("ROLE_ID"));
        String roleName = request.getParameter("ROLE_NAME");
        String domainName = request.getParameter("DOMAIN_NAME");

        // TECHNICIAN_USER entries are identified by LOGIN_ID, and any other type is treated as a
        // group identified by GROUP_GUID together with DOMAIN_NAME.
        if (type.equalsIgnoreCase("TECHNICIAN_USER"))
        {
            Long technicianLoginId = Long.parseLong(request.getParameter("LOGIN_ID"));

            TechnicianHandler.changeRoleID(technicianLoginId, roleId, new String());
        }
        else
        {
            String groupGUID = request.getParameter("GROUP_GUID");
            TechnicianHandler.changeRoleID(groupGUID, domainName, roleId);
        }
        responseObj.put("sSTATUS", "adssp.helpdesk.change_role.successfully_changed_role");

        // Only the rows of the cached list's current page are searched for the changed technician.
        PaginatedList<Hashtable> pgList = (PaginatedList)request.getSession().getAttribute("TECHNICIAN_PG_PROPS");
        List<Hashtable> techList = pgList.getListForCurrentPage();
        for (int i = 0; i < techList.size(); i++)
        {
            Hashtable technicianDetail = techList.get(i);
            String technicianDetailType = (String)technicianDetail.get("TECHNICIAN_TYPE");
            // User rows match on LOGIN_ID value equality and group rows match on case-insensitive
            // GUID and domain; the loop stops at the first match.
            if (type.equalsIgnoreCase("TECHNICIAN_USER"))
            {
                if (technicianDetailType.equalsIgnoreCase("TECHNICIAN_USER"))
                {
                    Long technicianLoginId = Long.parseLong(request.getParameter("LOGIN_ID"));
                    // The cast expects the row to hold LOGIN_ID as a Long; equals then compares
                    // the two values rather than the references.
                    Long techLoginId = (Long)technicianDetail.get("LOGIN_ID");

                    if (techLoginId.equals(technicianLoginId))
                    {
                        technicianDetail.put("ADMP_ROLE_ID", roleId);
                        technicianDetail.put("ADMP_ROLE_NAME", roleName);
                        break;
                    }
                }
            }
            else if (technicianDetailType.equalsIgnoreCase("TECHNICIAN_GROUP"))
            {
                String groupGUID = request.getParameter("GROUP_GUID");
                String techGroupGUID = (String)technicianDetail.get("OBJECT_GUID");
                String techDetDomainName = (String)technicianDetail.get("DOMAINNAME");

                if (groupGUID.equalsIgnoreCase(techGroupGUID) && (domainName.equalsIgnoreCase(techDetDomainName)))
                {
                    technicianDetail.put("ADMP_ROLE_ID", roleId);
                    technicianDetail.put("ADMP_ROLE_NAME", roleName);
                    break;
                }
            }
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * Any failure inside the try becomes an eSTATUS message, and the list is rebuilt in both cases
     * so the client receives refreshed data.
     */
    public void deleteTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        Long loggedOnLoginId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginId();
        try
        {
            String type = request.getParameter("TECHNICIAN_TYPE");
            String domainName = request.getParameter("DOMAIN_NAME");
            request.getParameter("CURRENT_PAGE");
            if (type.equalsIgnoreCase("TECHNICIAN_USER"))
            {
                Long technicianLoginId = Long.parseLong(request.getParameter("LOGIN_ID"));
                // A technician cannot delete their own login; the thrown message key is caught
                // below and returned as eSTATUS.
                if (loggedOnLoginId.equals(technicianLoginId))
                {
                    throw new Exception("adssp.config.tech.error_cannot_delete_logon_user");
                }
                if (technicianLoginId != null)
                {
                    TechnicianHandler.deleteTechnicianProperties(technicianLoginId);
                }

                // Accounts in the built-in authentication domain skip the enrollment check and
                // keep "false", so they are always deleted outright.
                String isEnrollUser = "false";
                if (!"ADSelfService Plus Authentication".equalsIgnoreCase(domainName))
                {
                    isEnrollUser = com.adventnet.sym.adsm.common.server.admin.EnrollmentHandler.isEnrolled(technicianLoginId);
                }
                logger.log(Level.INFO, (new StringBuilder()).append("domainName = ").append(domainName).append(" technicianLoginId = ").append(technicianLoginId)
                        .append(" isEnrollUser : ").append(isEnrollUser).toString());
                // An enrolled domain user keeps the account and is given role 10000, which the log
                // line describes as a domain user; any other user is deleted, and a false result
                // becomes an error.
                if (isEnrollUser.equals("true"))
                {
                    TechnicianHandler.changeRoleID(technicianLoginId, Long.valueOf(10000L), new String());
                    logger.log(Level.INFO, "Changed the role to domain user from technician");
                }
                else if (!ADSSPUserHandler.deleteADSSPUser(technicianLoginId))
                {
                    throw new Exception("adssp.exception.java.unable_delete_user");
                }
            }
            else
            {
                String groupGUID = request.getParameter("GROUP_GUID");
                TechnicianHandler.deleteTechnicianGroup(groupGUID, domainName);
            }
            responseObj.put("sSTATUS", "adssp.enrollment.AD_questions.question_deleted_successfully");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            responseObj.put("eSTATUS", e.getMessage());
        }
        // Runs after success or failure so the response always carries the current list and the
        // session cache is replaced.
        setTechnicianDetailsInResponse(request, responseObj);
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    /**
     * The built-in authentication domain creates a local account from LOGIN_NAME and PASSWORD. Any
     * other domain adds the users and groups selected by DN and GUID from two JSON-array
     * parameters.
     */
    public void addTechnician(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        String domainName = request.getParameter("DOMAIN_NAME");
        // Parsed outside any try, so a missing or non-numeric ROLE_ID throws NumberFormatException
        // out of the method instead of producing eSTATUS.
        Long roleId = Long.parseLong(request.getParameter("ROLE_ID"));

        if (domainName.equalsIgnoreCase("ADSelfService Plus Authentication"))
        {
            String loginName = request.getParameter("LOGIN_NAME");
            String password = request.getParameter("PASSWORD");

            try
            {
                TechnicianHandler.createADSSPTechnician(loginName, password, roleId);
                responseObj.put("sSTATUS", "adssp.configuration.tech_success_user_created");
            }
            catch (Exception e)
            {
                responseObj.put("eSTATUS", e.getMessage());
            }
        }
        else
        {
            JSONArray selectedGroupGUIDList = new JSONArray(request.getParameter("SELECTED_GROUP_GUID_LIST"));
            JSONArray selectedUserList = new JSONArray(request.getParameter("SELECTED_USER_DN_LIST"));

            try
            {
                TechnicianHandler.addDomainTechnician(domainName, selectedUserList, selectedGroupGUIDList, roleId);
                responseObj.put("sSTATUS", "adssp.configuration.tech_success_user_created");
            }
            catch (Exception e)
            {
                // A NativeException's message is mapped through getCustomizedError into a display
                // message, and other exceptions pass their message unchanged.
                if (e instanceof NativeException)
                {
                    String exceptionMsg = ((NativeException)e).getExceptionMsg();
                    responseObj.put("eSTATUS", SelfServiceUtil.getCustomizedError(exceptionMsg));
                }
                else
                {
                    responseObj.put("eSTATUS", e.getMessage());
                }
            }
        }
        // The list is refreshed whether the add succeeded or failed.
        setTechnicianDetailsInResponse(request, responseObj);
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }

    public void resetPassword(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        JSONObject responseObj = new JSONObject();
        String domainName = com.adventnet.authentication.util.AuthUtil.getUserCredential().getDomainName();
        // Parsed before the try, so a bad LOGIN_ID propagates rather than becoming eSTATUS.
        Long technicianLoginId = Long.parseLong(request.getParameter("LOGIN_ID"));

        try
        {
            // Login ID 1 is refused with a generic error key and its password is left unchanged.
            if (technicianLoginId.longValue() == 1L)
            {
                responseObj.put("eSTATUS","adssp.common.text.unexpected_error");
            }
            else
            {
                String password = request.getParameter("NEW_PASSWORD");
                TechnicianHandler.resetPassword(technicianLoginId, password);
                responseObj.put("sSTATUS", "adssp.configuration.tech_success_password_updated");
            }

        }
        catch (Exception e)
        {
            responseObj.put("eSTATUS", e.getMessage());
        }

        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObj.toString());
    }


    /**
     * Builds the combined technician list for the logged-on user, applies any search filter, then
     * paginates. It writes the page data and GUID maps into responseObj and stores the list in the
     * session, replacing any earlier one, for later paging and role updates.
     */
    public static void setTechnicianDetailsInResponse(HttpServletRequest request, JSONObject responseObj) throws Exception
    {
        Long loggedOnLoginId = com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginId();
        JSONObject requestObject = new JSONObject();
        CommonUtil.parseRequest(request, requestObject);
        Hashtable technicianUserGroupDetails = TechnicianHandler.getTechnicianUsersGroups(loggedOnLoginId);
        ArrayList technicianDetail = (ArrayList)technicianUserGroupDetails.get("TECHNICIAN_USER_LIST");
        // Group rows are appended to the returned user list itself, so users come first; for
        // example, 3 users and 2 groups give 5 rows with the users in the first three.
        technicianDetail.addAll((ArrayList)technicianUserGroupDetails.get("TECHNICIAN_GROUP_LIST"));

        // optInt falls back to 10 when PAGE_SIZE is absent or not numeric.
        int pageSize = requestObject.optInt("PAGE_SIZE", 10);
        PaginatedList<Hashtable> pgList = new PaginatedList(technicianDetail, pageSize);
        String searchString = requestObject.optString("SEARCH_STRING").trim();

        if (!searchString.isEmpty())
        {
            // Same search format as in getTechnicians; a missing key throws JSONException before
            // anything is stored in the session.
            JSONObject searchDetails = new JSONObject(searchString);

            Hashtable searchDet = new Hashtable();
            searchDet.put("NAME", searchDetails.get("NAME"));
            searchDet.put("ADMP_ROLE_ID", searchDetails.get("ADMP_ROLE_ID"));
            searchDet.put("DOMAINNAME", searchDetails.getString("DOMAINNAME"));
            searchDet.put("TECHNICIAN_TYPE", searchDetails.getString("TECHNICIAN_TYPE"));

            pgList.searchList(searchDet);
        }
        PaginatedList.doPaginate(pgList, requestObject);

        responseObj.put("NAVIGATION_PARAMS", PaginatedList.getNavigationParams(pgList));
        responseObj.put("CURRENT_PAGE", pgList.getCurrentPage());
        responseObj.put("TECHNICIAN_DETAIL",pgList.getListForCurrentPage());

        // Stored after filtering and paging, so the session keeps the same search and page the
        // client was just shown.
        request.getSession().setAttribute("TECHNICIAN_PG_PROPS", pgList);

        responseObj.put("TECHNICIAN_USER_GUID_MAP",technicianUserGroupDetails.get("TECHNICIAN_USER_GUID_MAP"));
        responseObj.put("TECHNICIAN_GROUP_GUID_MAP",technicianUserGroupDetails.get("TECHNICIAN_GROUP_GUID_MAP"));
    }

}
