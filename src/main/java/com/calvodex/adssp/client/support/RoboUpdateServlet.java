/*
 * Serves the support page's update requests: update history, scheduler settings, checking for a
 * newer patch, recording a patch string sent by the client, downloading patches and restarting the
 * service. The HTTP session carries state between these requests. checkVersion or savePatchSession
 * store IS_PATCH_AVAILABLE, PATCH_DETAILS and PATCH_LIST. download reads PATCH_LIST and stores
 * IS_DOWNLOAD_DONE, and getPatchDetails rebuilds the status from these attributes. So download
 * only works after one of the first two has run in the same session. Replies are JSON strings, and
 * status messages are localized through the request's resource bundle.
 */
package com.calvodex.adssp.client.support;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.roboupdate.CheckPatchVersion;
import com.calvodex.ads.fw.roboupdate.DownloadPatch;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.util.DBUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.tanukisoftware.wrapper.WrapperManager;

public class RoboUpdateServlet
{

    /**
     * volatile is required by the double-checked locking in getInstance, so a thread that skips
     * the lock never sees a partly constructed object.
     */
    private static volatile RoboUpdateServlet instance = null;

    /**
     * The outer null check avoids locking once the instance exists. The inner check stops two
     * threads that both passed the outer check from each creating an instance.
     */
    public static RoboUpdateServlet getInstance() {
        if (instance == null)
        {
            synchronized (RoboUpdateServlet.class)
            {
                if (instance == null)
                {
                    instance = new RoboUpdateServlet();
                }

            }
        }

        return instance;
    }

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private RoboUpdateServlet()
    {
    }

    /**
     * An empty history array makes getJSONObject(0) throw. The exception is logged and rethrown to
     * the caller rather than turned into a response.
     */
    public void getUpdateHistory(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            JSONArray updateHistory = RoboUpdateHandler.getAllUpdateHistory(request);
            // The database and HA flags are attached only to the first history entry, so the
            // client must read them from index 0.
            updateHistory.getJSONObject(0).put("IS_BUNDLED_DB", DBUtil.isBundledDB());
            updateHistory.getJSONObject(0).put("IS_HA_ENABLED", HAHandler.isHAEnabled());
            CommonUtil.setResponseJSON(response, updateHistory.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * On failure the reply is a bare 500 status with no JSON body.
     */
    public void saveSchedulerSettings(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            JSONArray saveSchedulerStatus = RoboUpdateHandler.setSchedulerSettings(request);
            CommonUtil.setResponseJSON(response, saveSchedulerStatus.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds the status purely from session attributes, without contacting the update server. In a
     * session that never ran a check, IS_PATCH_AVAILABLE defaults to false and the message says
     * the product is up to date.
     */
    public void getPatchDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            JSONObject result = new JSONObject();
            result.put("IS_BUNDLED_DB", DBUtil.isBundledDB());
            result.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
            result.put("CREATOR_URL", RoboUpdateUtil.getRUMParam(CommonUtil.getProductName()));
            Boolean isPatchAvailable=session.getAttribute("IS_PATCH_AVAILABLE") != null ? (Boolean) session.getAttribute("IS_PATCH_AVAILABLE") : false;
            // A finished download counts only when a patch is also marked available. For example,
            // IS_PATCH_AVAILABLE false with IS_DOWNLOAD_DONE true gives isDownloadDone false.
            Boolean isDownloadDone= isPatchAvailable && session.getAttribute("IS_DOWNLOAD_DONE") != null && (Boolean) session.getAttribute("IS_DOWNLOAD_DONE");
            String patchStatusMessage = rb.getString("ads.support.roboupdate.in_latest_version");
            // Once the download is done, the message stays at the up-to-date text and the client
            // relies on IS_DOWNLOAD_DONE instead.
            if(isPatchAvailable && !isDownloadDone)
            {
                Properties patchDetails = (Properties) session.getAttribute("PATCH_DETAILS");
                // Placeholder order is {0} current version, {1} current build, {2} new version,
                // {3} new build; checkVersion and savePatchSession use the same order.
                patchStatusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"), new Object[] { (String) patchDetails.get("EXISTING_VERSION"), (String)patchDetails.get("EXISTING_BUILD_NO"),(String) patchDetails.get("PRODUCT_VERSION"), (String)patchDetails.get("BUILD_NO") });
                result.put("EXISTING_BUILD_NO",patchDetails.get("EXISTING_BUILD_NO"));
                result.put("BUILD_NO",patchDetails.get("BUILD_NO"));
            }
            result.put("IS_DOWNLOAD_DONE",isDownloadDone);
            result.put("PATCH_STATUS", patchStatusMessage);
            result.put("IS_PATCH_AVAILABLE",isPatchAvailable);
            CommonUtil.setResponseJSON(response, result.toString());
        }
        catch(Exception e)
        {
            // Errors are only logged, so the client gets no body.
            e.printStackTrace();
        }
    }

    /**
     * Queries the update server through the configured proxy and writes exactly one of four JSON
     * shapes: patch available, already downloaded, up to date, or previous upgrade failed.
     */
    public void checkVersion(HttpServletRequest request, HttpServletResponse response)
    {
        HttpSession session = request.getSession();
        JSONObject proxySettings = ProxyHandler.getProxySettings();
        CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
        checkPatchVersion.setProxy(proxySettings);
        Properties patchDetails = null;
        String productName = CommonUtil.getProductName();
        JSONObject patchStatus = new JSONObject();
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            try
            {
                // After a failed upgrade, no new check is made. The reply carries only the flag
                // and the failed build number.
                if(!RoboUpdateUtil.isPreviousUpgradeFailed(productName))
                {
                    boolean patchAvailable = checkPatchVersion.isPatchAvailableForDownload(CommonUtil.getProductName());
                    if(patchAvailable)
                    {
                        // These session attributes are what download and getPatchDetails later
                        // read.
                        patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
                        List<Properties> patchList = checkPatchVersion.getPatchList();
                        session.setAttribute("IS_PATCH_AVAILABLE", true);
                        session.setAttribute("PATCH_DETAILS", patchDetails);
                        session.setAttribute("PATCH_LIST", patchList);
                        patchStatus.put("IS_PATCH_AVAILABLE",true);
                        String statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"), new Object[] { (String) patchDetails.get("EXISTING_VERSION"), (String)patchDetails.get("EXISTING_BUILD_NO"),(String) patchDetails.get("PRODUCT_VERSION"), (String)patchDetails.get("BUILD_NO") });
                        patchStatus.put("PATCH_STATUS",statusMessage);
                        patchStatus.put("EXISTING_BUILD_NO",patchDetails.get("EXISTING_BUILD_NO"));
                        patchStatus.put("BUILD_NO",patchDetails.get("BUILD_NO"));
                        response.getWriter().write(patchStatus.toString());
                    }
                    else if(checkPatchVersion.getLatestPatchDetails() != null)
                    {
                        patchStatus.put("IS_DOWNLOAD_DONE",true);
                        session.setAttribute("IS_DOWNLOAD_DONE", true);
                        response.getWriter().write(patchStatus.toString());

                    }
                    else
                    {
                        // Storing false explicitly makes getPatchDetails report up to date instead
                        // of reusing an earlier result.
                        session.setAttribute("IS_PATCH_AVAILABLE", false);
                        patchStatus.put("IS_PATCH_AVAILABLE",false);
                        patchStatus.put("PATCH_STATUS",rb.getString("ads.support.roboupdate.in_latest_version"));
                        response.getWriter().write(patchStatus.toString());
                    }
                }
                else
                {
                    patchStatus.put("IS_PREVIOUS_UPGRADE_FAILED",true);
                    JSONObject failedUpdateDetail = RoboUpdateUtil.getFailedUpdateDetails(productName);
                    patchStatus.put("buildNo",failedUpdateDetail.getString("BUILD_NO"));
                    response.getWriter().write(patchStatus.toString());
                }
            }
            catch(Exception e)
            {
                // Every failure inside the check, whatever its cause, is reported with this one
                // eSTATUS value. The outer catch covers only the bundle lookup and the writing of
                // this reply.
                response.getWriter().write(new JSONObject().put("eSTATUS", "ENABLE_CLIENT_SIDE_PROXY_ERROR").toString());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Parses patch information from the patchString parameter against the product's creator URL.
     * It fills the same session attributes as checkVersion, so download and getPatchDetails work
     * the same either way.
     */
    public void savePatchSession(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            HttpSession session = request.getSession();
            String patchString = request.getParameter("patchString");
            String creatorURL = new CheckPatchVersion().getCreatorURL(CommonUtil.getProductName());
            Properties patchDetails = null;
            CheckPatchVersion checkPatchVersion = new CheckPatchVersion();
            checkPatchVersion.updatePatchDetail(creatorURL, patchString);
            patchDetails = checkPatchVersion.getLatestPatchDetailsForDownload();
            List<Properties> patchList = checkPatchVersion.getPatchList();
            JSONObject patchStatus = new JSONObject();
            String statusMessage = null;
            // A null result means the string described nothing newer, so the session is marked as
            // having no patch.
            if(patchDetails != null)
            {
                session.setAttribute("IS_PATCH_AVAILABLE", true);
                session.setAttribute("PATCH_DETAILS", patchDetails);
                session.setAttribute("PATCH_LIST", patchList);
                statusMessage = MessageFormat.format(rb.getString("ads.support.roboupdate.latest_version_available"), new Object[] { (String) patchDetails.get("EXISTING_VERSION"), (String)patchDetails.get("EXISTING_BUILD_NO"),(String) patchDetails.get("PRODUCT_VERSION"), (String)patchDetails.get("BUILD_NO") });
                // Also exposed as a request attribute, alongside the JSON reply.
                request.setAttribute("PATCH_STATUS", statusMessage); // No I18N
                patchStatus.put("IS_PATCH_AVAILABLE",true);
                patchStatus.put("PATCH_STATUS",statusMessage);
                patchStatus.put("EXISTING_BUILD_NO",patchDetails.get("EXISTING_BUILD_NO"));
                patchStatus.put("BUILD_NO",patchDetails.get("BUILD_NO"));
            }
            else
            {
                session.setAttribute("IS_PATCH_AVAILABLE", false);
                patchStatus.put("IS_PATCH_AVAILABLE",false);
                patchStatus.put("PATCH_STATUS",rb.getString("ads.support.roboupdate.in_latest_version"));
            }
            response.getWriter().write(patchStatus.toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // A partly written reply may already exist only if the failure came from the final
            // write.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Downloads every patch in PATCH_LIST at once. If a check never ran in this session the list
     * is null, the loop throws, and the catch replies with IS_DOWNLOAD_DONE false.
     */
    public void download(HttpServletRequest request, HttpServletResponse response)
    {
        JSONObject downloadStatus = new JSONObject();
        try
        {
            JSONObject proxySettings = ProxyHandler.getProxySettings();
            HttpSession session = request.getSession(true);
            List<Properties> patchList = (List<Properties>) session.getAttribute("PATCH_LIST");
            List<DownloadPatch> downloadPatchList = new ArrayList<>();
            for (Properties patch : patchList)
            {
                DownloadPatch downloadPatch = new DownloadPatch(patch);
                downloadPatch.setProxy(proxySettings);
                // All threads are started before any join, so the downloads run concurrently
                // rather than one after another.
                downloadPatch.start();
                downloadPatchList.add(downloadPatch);
            }
            boolean allPatchesDownloaded = true;
            for(DownloadPatch downloadPatch : downloadPatchList)
            {
                // The status is read only after join, once that thread has finished.
                downloadPatch.join();
                if(!downloadPatch.getDownloadStatus())
                {
                    // The loop keeps joining after a failure, so no thread is left running when
                    // the reply is sent.
                    allPatchesDownloaded = false;
                }
            }
            if(allPatchesDownloaded)
            {
                // Patches are recorded in the database only if every download succeeded; with
                // three patches and one failure, none are recorded. An empty list leaves the flag
                // true and records nothing.
                for (Properties patch : patchList)
                {
                    RoboUpdateUtil.addToDB(patch);
                }
                downloadStatus.put("IS_DOWNLOAD_DONE", true);
                session.setAttribute("IS_DOWNLOAD_DONE", true);
            }
            else
            {
                downloadStatus.put("IS_DOWNLOAD_DONE", false);
                session.setAttribute("IS_DOWNLOAD_DONE", false);
            }
            response.getWriter().write(downloadStatus.toString());
        }
        catch(Exception e)
        {
            // The session's IS_DOWNLOAD_DONE is left as it was, so getPatchDetails may still show
            // an earlier value.
            try
            {
                downloadStatus.put("IS_DOWNLOAD_DONE", false);
                response.getWriter().write(downloadStatus.toString());
            }
            catch(Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Sets a JVM-wide property and asks the service wrapper to restart the JVM. restartAndReturn
     * returns at once, and no reply body is written.
     */
    public void upgradeNow(HttpServletRequest request, HttpServletResponse response)
    {
        System.setProperty("isRoboUpdateRunning", "true");
        WrapperManager.restartAndReturn();
    }
}
