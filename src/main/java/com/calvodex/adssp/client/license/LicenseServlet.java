/*
 * Serves the license pages: it reports the current license as JSON and applies an uploaded license
 * file. If the file does not apply directly, it retries it as a bundle holding an embedded
 * ADSelfService Plus component license. It also shows or hides every feature and then rebuilds the
 * tab list kept in the session, and it records the admin's registration choice. A single shared
 * instance comes from a double-checked lock. Each handler catches its own exceptions and writes a
 * JSON or text body through CommonUtil.
 */
package com.calvodex.adssp.client.license;

import com.adventnet.sym.adsm.common.server.metracker.METrackScheduler;
import com.adventnet.sym.adsm.common.webclient.api.LicenseMgr;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.license.LicenseXMLParser;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.util.ADSSPPersUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseServlet
{
    /**
     * Volatile is what lets the double-checked lock in getInstance publish a fully built instance
     * to other threads.
     */
    private static volatile LicenseServlet instance = null;

    public static LicenseServlet getInstance()
    {
        if(instance == null)
        {
            synchronized (LicenseServlet.class)
            {
                // The second check inside the lock stops two threads that both passed the first
                // check from each creating an instance.
                if(instance == null)
                {
                    instance = new LicenseServlet();
                }
            }
        }
        return instance;
    }

    private LicenseServlet(){}

    private static Logger logger=Logger.getLogger(LicenseServlet.class.getName()); 
    /**
     * These three are keys of persisted parameters that registerAdmin writes; NOTIFY_ADMIN_REG
     * ends up holding either "deny" or a millisecond timestamp.
     */
    private static final String NOTIFY_ADMIN_REG = "NOTIFY_ADMIN_REG";
    private static final String ADMIN_MAIL = "FREE_TOOL_REG_MAIL";
    private static final String NOTIFY_REG_STATUS = "NOTIFY_REG_STATUS";
    /**
    * This method is used to get existing license details and set it onto response object
    * @param request
    * @param response
    */
    public void getLicenseDetails(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject licenseSettings = null;
        try
        {
            licenseSettings = LicenseUtil.getLicenseDetails(request);
            // NO_OF_USERS is cast to String, so a value of another type throws and lands in the
            // catch below.
            if(licenseSettings.has("NO_OF_USERS"))
            {

                String noOfUsers = (String) licenseSettings.get("NO_OF_USERS");
                // A count at or above 1000000 is shown as the localized "unlimited" text, while
                // "500" is sent unchanged; non-numeric text makes parseInt throw, which is logged.
                if(Integer.parseInt(noOfUsers) >= 1000000)
                {
                    ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                    licenseSettings.put("NO_OF_USERS",rb.getString("adssp.tab.license.text.unlimited_license"));
                }

            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.WARNING,"Exception while loading upgrade license page ",ex);
        }
        // Written after the catch, so the response is sent even when an exception was logged.
        CommonUtil.setResponseJSON(response,licenseSettings.toString());
    }

    // ADS license upgrade called
    public void upgradeLicense(HttpServletRequest request, HttpServletResponse response)
    {   
        ResourceBundleMgr.getInstance().getBundle(request);
        JSONObject status = new JSONObject();
        String upgradeStatus = null ;
        try
        {
            String licensePath = null;
            
            // The file comes from the multipart field UPLOADED_FILE; when none is given, fileName
            // stays null and the status falls through to contact_sales below.
            File file = ClientUtil.getFileFromRequest(request,"UPLOADED_FILE");
            
            String fileName = null;
            if(file != null)
            {
                fileName = file.getName();
            }
            if(fileName != null)
            {
                try
                {
                    // If storing fails, the permission error is put under eSTATUS and processing
                    // goes on with licensePath still null; the status write at the end replaces
                    // that key.
                    licensePath = LicenseUtil.storeFile(fileName,file);
                }
                catch(Exception e)
                {
                    upgradeStatus = "adssp.tabcomponents.license.permission_denied_store_file";
                    status.put("eSTATUS",upgradeStatus);
                    logger.log(Level.WARNING,"Exception while storing the license file ",e);
                }
                // Read before upgradeLicense runs, so this is what LicenseManager reports before
                // the new file is applied; it is passed to handleParentAppLicense on success.
                JSONObject licenseDetails = LicenseManager.getLicenseDetails();

                upgradeStatus = LicenseUtil.upgradeLicense(request,licensePath); 
                String successStatus = "adssp.tabcomponents.license.upgraded";
                boolean isFreeTool = com.calvodex.adssp.server.license.LicenseManager.getInstance().isFreeTool();
                status.put("IS_FREE_TOOL",isFreeTool);
                // AD360 license upgrade
                if(!upgradeStatus.equals(successStatus) && successStatus.equals(upgradeAD360License(request,licensePath)))
                {
                    upgradeStatus = successStatus;
                }
                if(upgradeStatus.equals(successStatus))
                {
                    // The parent application is told about the new license only on success.
                    LicenseMgr.handleParentAppLicense(licensePath,licenseDetails);
                }
            }
            // upgradeStatus is still null here only when no file was uploaded.
            if(upgradeStatus == null)
            {
                upgradeStatus = "adssp.tabcomponents.license.contact_sales";
            }
            
            // The client tells success from failure by the key: sSTATUS for the upgraded key,
            // eSTATUS for every other message key.
            if(upgradeStatus.equals("adssp.tabcomponents.license.upgraded"))
            {
                status.put("sSTATUS",upgradeStatus);
            }
            else
            {
                status.put("eSTATUS",upgradeStatus);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.WARNING,"Exception while upgrading the license file ",ex);
        }
        // Set even after an exception, in which case it may be null.
        request.setAttribute("upgradestatus",upgradeStatus);
        CommonUtil.setResponseText(response,status.toString());
    }
    
    /**
     * Parses the file as a bundle and, when it contains the "CalvoDex ADSelfService Plus"
     * component, builds a LicenseManager from that component's license and upgrades from the file
     * location it reports. It returns null when the component is absent or anything throws; the
     * exception is not attached to the log entry.
     */
    public static String upgradeAD360License(HttpServletRequest request,String licensePath)
    {
        String upgradeStatus = null ;
        try
        {
            LicenseXMLParser xmlParser = new LicenseXMLParser(licensePath);
            if(xmlParser.isComponentPresent("CalvoDex ADSelfService Plus"))
            {
                logger.log(Level.INFO,"AD360 License : ADSSP License is available! Going to upgrade ADSSP");
                String adsspLicense = xmlParser.getComponentLicense("CalvoDex ADSelfService Plus");
                LicenseManager licenseManager = new LicenseManager("CalvoDex ADSelfService Plus",adsspLicense);
                upgradeStatus = LicenseUtil.upgradeLicense(request,licenseManager.getLicenseFileLocation());
            }
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING,"Exception while upgrading the AD360 license");
        }
        return upgradeStatus;
    }
    
    /**
     * Shows or hides all features and refreshes the available tabs stored in the session.
     * @param request
     * @param response
     * @throws Exception 
     */
    public void changeFeaturesStatus(HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // Nothing is ever added, so the body is an empty JSON object whatever happens.
        JSONObject status = new JSONObject();
        try{
            String show = request.getParameter("show");
            // Any value but a case-insensitive "true", including a missing parameter, hides the
            // features.
            if(show != null && show.equalsIgnoreCase("true"))
            {
                LicenseUtil.changeFeaturesStatus("true");
            }
            else
            {
                LicenseUtil.changeFeaturesStatus("false");
            }
            HttpSession session = request.getSession();
            Hashtable aaaDetails = (Hashtable)session.getAttribute("ADMP_AAA_DETAILS");
            JSONArray availableTabs = (JSONArray)aaaDetails.get("AVAILABLE_TABS");
            // Tabs are recomputed only when the session already lists some; a missing or empty
            // list leaves the session as it is.
            if((availableTabs != null) && (availableTabs.length() > 0))
            {
                Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
                Long policyId = (Long)session.getAttribute("POLICY_ID");
                ArrayList adsspRoles = (ArrayList)session.getAttribute("ROLES");
                // The list is rebuilt from the login id, policy id and roles stored in the
                // session, so it reflects the feature state just changed.
                aaaDetails.put("AVAILABLE_TABS",ADSSPRoleHandler.getTabsForRole(loginId,policyId,adsspRoles));
                session.setAttribute("ADMP_AAA_DETAILS",aaaDetails);
            }
        }
        catch(Exception ex)
        {
             ex.printStackTrace();
             logger.log(Level.WARNING,"Exception while changing all features status ",ex);
        }

       CommonUtil.setResponseJSON(response,status.toString());
    }

    /**
    * Stores the admin's registration choice (register, deny or later) and uploads tracking data on registration.
    * @param request
    * @param response
    */
    public void registerAdmin(HttpServletRequest request, HttpServletResponse response){

        // status is never filled, so the reply is always "{}".
        JSONObject status = new JSONObject();
        try
        {
            final String choice = request.getParameter("choice");
            if(choice != null && choice.equalsIgnoreCase("register")){
                final String mail = request.getParameter("email");
                // Choosing register sets both flags to "deny" and stores the email. Only after
                // that is tracking data uploaded, synchronously on this request.
                ADSSPPersUtil.updateSyMParameter(NOTIFY_ADMIN_REG, "deny");
                ADSSPPersUtil.updateSyMParameter(NOTIFY_REG_STATUS, "deny");
                ADSSPPersUtil.updateSyMParameter(ADMIN_MAIL , mail);
                METrackScheduler track = new METrackScheduler();
                track.uploadData();
            }
            else if(choice != null && choice.equalsIgnoreCase("deny")){
                ADSSPPersUtil.updateSyMParameter(NOTIFY_ADMIN_REG, "deny");
                ADSSPPersUtil.updateSyMParameter(NOTIFY_REG_STATUS, "deny");
            }
            else if(choice != null && choice.equalsIgnoreCase("later")){
                // Choosing later stores the current time in milliseconds and sets the status to
                // "later". A missing or unknown choice changes nothing.
                ADSSPPersUtil.updateSyMParameter(NOTIFY_ADMIN_REG, String.valueOf(System.currentTimeMillis()));
                ADSSPPersUtil.updateSyMParameter(NOTIFY_REG_STATUS, "later");
            }
        }
        catch(Exception e)
        {
            // Failures are only printed, and the empty response is still sent.
            e.printStackTrace();
        }
       CommonUtil.setResponseJSON(response, status.toString());
    }
}
