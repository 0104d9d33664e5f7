/*
 * Serves the password policy enforcer screens, reading request parameters and turning each
 * operation into a JSON response via PPEHandler and PolicyHandler. Policy settings, custom
 * messages and password checks are keyed by a numeric POLICY_ID parsed from the request.
 * Dictionary uploads are renamed per policy and stored under the product's resources/dictionaries
 * folder, and deletions pass the unescaped name to the handler. Most handlers catch their own
 * exceptions, log them and report the message as eSTATUS. A POST reaches only password validation.
 */
package com.calvodex.adssp.client.configuration;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.client.util.ClientUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.ppe.PPEHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.File;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PPEServlet extends HttpServlet {

	/**
	 * Lazily created shared instance; volatile so the double-checked locking below publishes a
	 * fully built object.
	 */
	private static volatile PPEServlet instance = null;
	
	/**
	 * Returns the single shared instance, creating it once under the class lock if no thread has
	 * yet.
	 */
	public static PPEServlet getInstance() {

       if(instance == null) {
           synchronized (PPEServlet.class) {
               if(instance == null) {
                   instance = new PPEServlet();
               }
           }
       }
       return instance;
	}
	
	/**
	 * Builds the data for the policy settings page: selectable policies, the chosen policy, its
	 * password rules and a licence restriction flag.
	 */
	public void getCustomPPESettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();

		try {
			boolean isPolicyPresent = false;
			// A non-numeric POLICY_ID throws here, and the page then gets an empty object because
			// the catch below swallows it.
			Long policyId = request.getParameter("POLICY_ID") != null
					? Long.parseLong(request.getParameter("POLICY_ID"))
					: PolicyHandler.getDefaultDomainPolicyID();

			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONArray policyDetails = PolicyHandler.getPolicyProps(rb);
			JSONObject selectPolicyData = new JSONObject();
			for (int i = 0; i < policyDetails.length(); i++) {

				JSONObject policyData = policyDetails.getJSONObject(i);
				// Presence is checked against every policy, not only those that qualify for the
				// select list below.
				if (policyId == policyData.optLong("POLICY_ID")) {

					isPolicyPresent = true;
				}
				// Only policies allowing change or reset password are offered, mapped as id to
				// name, e.g. {"3":"Sales"}.
				if (policyData.getBoolean("CHANGE_PASSWORD") || policyData.getBoolean("RESET_PASSWORD")) {

					selectPolicyData.put(policyData.optString("POLICY_ID"), policyData.getString("POLICY_NAME"));
				}
			}
			// An id matching no known policy falls back to the default domain policy, so the page
			// never shows an unknown selection.
			if (!isPolicyPresent) {

				policyId = PolicyHandler.getDefaultDomainPolicyID();
			}
			responseObj.put("POLICY_NAMES_LIST", selectPolicyData);
			responseObj.put("SELECTED_POLICY_ID", policyId);
			responseObj.put("DEFAULT_DICTIONARY_NAME", "defaultDictionary.txt");

			JSONObject passwordPolicyDetails = new JSONObject();
			// The handler fills the passed object in place rather than returning one.
			PPEHandler.getPasswordPolicyDetails(policyId, passwordPolicyDetails);
			responseObj.put("PASSWORD_POLICY_DETAILS", passwordPolicyDetails);

			LicenseManager licenseMgr = LicenseManager.getInstance();

			// True when the user type is "T" or no licence message is needed; the response carries
			// the negation as the restriction flag.
			Boolean isModuleLicensed = "T".equals(licenseMgr.getUserType()) || !(LicenseUtil.isLicenseMessageNeeded()) ? true : false;

			responseObj.put("RP_UA_LICENSE_RESTRICT", !isModuleLicensed);


		} catch (Exception e) {
			e.printStackTrace();
		}
		// Outside the try, so a response is written even when building it failed part way.
		CommonUtil.setResponseJSON(response, responseObj.toString());

	}

	/**
	 * Save the password policy settings for individual policies.
	 */
	public void saveCustomPPESettings(HttpServletRequest request, HttpServletResponse response) throws Exception {

		JSONObject responseObj = new JSONObject();

		try {

			Long policyId = Long.parseLong(request.getParameter("POLICY_ID"));

			JSONObject ppeParams = new JSONObject(request.getParameter("PPE_PARAMS"));

			// The handler's result replaces the empty object, so its keys form the base of the
			// reply.
			responseObj = PPEHandler.savePPEValues(policyId, ppeParams);

			// To display the updated policy details
			JSONObject passwordPolicyDetails = new JSONObject();
			// Reloads the saved policy so the page shows stored values rather than what was sent.
			PPEHandler.getPasswordPolicyDetails(policyId, passwordPolicyDetails);
			responseObj.put("PASSWORD_POLICY_DETAILS", passwordPolicyDetails);

			CommonUtil.setResponseJSON(response, responseObj.toString());

		} catch (Exception e) {
			e.printStackTrace();
			// If the failure came after the save, eSTATUS is added on top of the handler's result.
			responseObj.put("eSTATUS", e.getMessage());
			CommonUtil.setResponseJSON(response, responseObj.toString());
		}



	}
	
	public void getCustomPPEMessage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		
		try {
			Long policyId = Long.parseLong(request.getParameter("POLICY_ID"));
			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			// "ALL" asks the handler for every message text of the policy, written into
			// responseObj.
			PPEHandler.getCustomMsgText(policyId,"ALL",responseObj, rb);
	        CommonUtil.setResponseJSON(response, responseObj.toString());
				
			
		}catch(Exception e) {
			e.printStackTrace();
		}		
    }

	public void getDefCustomPPEMessage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();

		try {
			String msgMode = request.getParameter("MSG_MODE");

			// MSG_MODE is passed through unchecked to pick which default message set to return.
			responseObj = PPEHandler.getDefaultCustomMsg(msgMode);

			CommonUtil.setResponseJSON(response, responseObj.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	public void saveCustomPPEMessage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject responseObj = new JSONObject();
		
		try {
			Long policyId = Long.parseLong(request.getParameter("POLICY_ID"));
			JSONObject ppeCustomMsg = new JSONObject(request.getParameter("PPE_CUSTOM_MESSAGE"));
			// Both parameters must be JSON object text; a missing or malformed one throws and is
			// reported as eSTATUS.
			JSONObject ppeCustomMsgPriority = new JSONObject(request.getParameter("PPE_CUSTOM_MSG_PRIORITY"));

			ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			
			
			responseObj = PPEHandler.savePPECustomMessage(policyId,ppeCustomMsg, ppeCustomMsgPriority, rb);
			CommonUtil.setResponseJSON(response, responseObj.toString());
			
		}catch(Exception e) {
			e.printStackTrace();
			responseObj.put("eSTATUS", e.getMessage());
			CommonUtil.setResponseJSON(response, responseObj.toString());
		}		
	}
	
	public void saveDictFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		JSONObject responseObj = new JSONObject();
		
		try {
			File dictFile = ClientUtil.getFileFromRequest(request, "DICT_FILE");
			String dictFileName = ClientUtil.getUploadedFileName(request, "DICT_FILE");
			String pID=request.getParameter("POLICY_ID");
			if(dictFileName!=null && (!dictFileName.isEmpty())) {
				// Drops the last four characters, assumed to be ".txt", and tags the policy, e.g.
				// "words.txt" with POLICY_ID 3 becomes "words___3.txt"; a name under four
				// characters throws.
				dictFileName = dictFileName.substring(0, dictFileName.length()-4) + "___" +pID+".txt";
				String dictDirectory = com.calvodex.adssp.server.util.CommonUtil.adsspDir + File.separator + "resources" + File.separator + "dictionaries";
				// Canonical paths resolve ".." and links so the containment check compares real
				// locations.
				File dictDir = new File(dictDirectory).getCanonicalFile();
				File targetFile = new File(dictDir, dictFileName).getCanonicalFile();
				// Rejects any name that resolves outside the dictionary folder or to the folder
				// itself.
				if (!targetFile.toPath().startsWith(dictDir.toPath()) || targetFile.equals(dictDir)) {
					throw new IllegalArgumentException("Invalid dictionary file name");
				}
				FileUtil.storeFile(dictFile, dictDirectory, dictFileName);
			}
			// Success is reported even when no file name came with the request and nothing was
			// stored.
			responseObj.put("sSTATUS", "Success");
			responseObj.put("POLICY_ID", pID);
		}catch(Exception e) {
			e.printStackTrace();
			responseObj.put("eSTATUS", e.getMessage());
		}
		
        CommonUtil.setResponseJSON(response, responseObj.toString());

	}
	
	public void deleteDictFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseObj = new JSONObject();
		
		try {
			String dictToDelete = request.getParameter("DICTIONARY_TO_DEL");
			// The name arrives HTML-escaped from the page and is unescaped before the handler uses
			// it.
			dictToDelete = StringUtil.htmlUnescape(dictToDelete);
			PPEHandler.deleteDict(dictToDelete);
			responseObj.put("sSTATUS", "Success");
			
		}catch(Exception e) {
			e.printStackTrace();
			responseObj.put("eSTATUS", e.getMessage());
		}
		CommonUtil.setResponseJSON(response, responseObj.toString());
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException{
		
		// Only URIs containing "/validatePPE" are handled; other POSTs get no body from this
		// method.
		if(request.getRequestURI().contains("/validatePPE")){
			try {
				validatePPE(request, response);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void validatePPE(HttpServletRequest request, HttpServletResponse response) throws Exception{
		JSONObject responseObj = new JSONObject();
		try{
			// Without POLICY_ID no check runs and an empty object is returned.
			if(request.getParameter("POLICY_ID")!=null){
				Long policyId = Long.parseLong(request.getParameter("POLICY_ID"));
				String pwd="";
				String oldPwd="";
				String loginName = request.getParameter("LOGIN_NAME");
				pwd = request.getParameter("NEW_PASSWORD");
				// Both passwords are HTML-unescaped so the policy sees the characters the user
				// typed.
				pwd = StringUtil.htmlUnescape(pwd);
				oldPwd = request.getParameter("OLD_PASSWORD");
				oldPwd = StringUtil.htmlUnescape(oldPwd);
				
				responseObj = PPEHandler.validatePasswordPolicy(policyId, pwd, oldPwd, loginName);
				
			}
			CommonUtil.setResponseJSON(response, responseObj.toString());
		}catch(Exception e){
			e.printStackTrace();
			responseObj.put("eSTATUS", e.getMessage());
			CommonUtil.setResponseJSON(response, responseObj.toString());
		}
	}

}
