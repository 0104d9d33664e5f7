package com.calvodex.adssp.server.reports.listener;

import com.calvodex.adssp.server.reports.ReportDomain;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * This abstract class is the base module for multi domain and multi container implementation support. In this implementation, it chooses every container along with
 * every domain controller in a domain for executing the specified task.
 */
public abstract class MultiDCListener extends AbstractListener {

	protected String dcName = null;

	private Hashtable reportDomain = null;

	private ArrayList dcList = null;

	protected Hashtable currentDCHash = null;

	/**
	 * This method initializes the object of type ReportDomain and it holds the details of Domain Details and the Selected Containers of the specified Domain.
	 * 
	 * @param request
	 * @param requestObj
	 * @param loginId
	 * @return Hashtable
	 * @throws Exception
	 */
	public Hashtable getReportDomains(HttpServletRequest request, JSONObject requestObj, Long loginId) throws Exception {
		// requestObj must contain "dnDomainNameMap" as a JSON object.
		ArrayList containerList = super.getContainerList(request, requestObj);
		JSONObject dnDomainNameMap = (JSONObject) requestObj.get("dnDomainNameMap");
		return getReportDomains(loginId, containerList, dnDomainNameMap);
	}

	/**
	 * This method initializes the object of type ReportDomain and it holds the details of Domain Details and the Selected Containers of the specified Domain.
	 * 
	 * @param loginId
	 *            - Login ID of the Task to be performed
	 * @param containerList
	 *            - List of selected OUs. Every OU will be stored as element in containerList
	 * @param dnDomainNameMap
	 *            - Holds the details of selected DN vs Domain name
	 * @return Hashtable - Contains the list of Domain Details and the Selected Containers of the specified Domain
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Hashtable getReportDomains(Long loginId, ArrayList containerList, JSONObject dnDomainNameMap) throws Exception {

		// Replaces the previous result on every call. Containers are grouped so each domain
		// appears once with all its selected containers.
		reportDomain = new Hashtable();
		for (int i = 0; i < containerList.size(); i++) {
			String container = (String) containerList.get(i);
			// getString throws if a container has no domain mapping, which aborts the whole
			// grouping.
			String domName = dnDomainNameMap.getString(container);
			if (reportDomain.get(domName) == null) {
				ReportDomain domain = new ReportDomain();
				domain.setDomainDetails(domName, loginId);
				domain.addContainer(container);
				reportDomain.put(domName, domain);
			}
			else {
				ReportDomain domain = (ReportDomain) reportDomain.get(domName);
				domain.addContainer(container);
			}
		}
		return reportDomain;
	}

	/**
	 * This method is used to further customize the query. In particular, this method checks whether the column name is "DOMAIN_CONTROLLER_NAME". If this is matched,
	 * then the Domain Controller name currently connects is assigned to that column
	 * 
	 * @param columnName
	 *            - column name
	 * @param ldapName
	 *            - LDAP attribute name
	 * @param prop
	 *            - properties of the object
	 * @return ArrayList - value for that column
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop) {
		ArrayList ret = super.getDBCustomizedValues(columnName, ldapName, prop);
		if (columnName.equalsIgnoreCase("DOMAIN_CONTROLLER_NAME")) {
			// The stored value is replaced by the controller currently being queried, so each row
			// records its source controller.
			ret = new ArrayList();
			ret.add(dcName);
		}
		return ret;
	}

	/**
	 * This method marks the particular Domain Controller as started.
	 * 
	 * @param dc
	 *            - Set the status of currently Performing Domain Controller in the current Action
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void updateStatus(Hashtable dc) {

		dc.put("IS_STARTED", true);
	}

	/**
	 * This method stores the updated object count of the currently executing domain controller
	 * 
	 * @param dc
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void updateCompletionStatus(Hashtable dc) {

		dc.put("COUNT", updatedCount);
	}

	/**
	 * This method is used to update the status of a domain controller. Every multi-dc implementations can override this method.
	 */
	public void updateUI() {
		// Called once per object. currentDCHash must already point at the active controller's
		// entry, and the count is reset by the caller between controllers.
		updatedCount++;
		currentDCHash.put("COUNT", updatedCount);
	}

	/**
	 * Returns the list of Domain Details and the Selected Containers related to the specified Domain
	 * 
	 * @return reportDomain
	 */
	public Hashtable getReportDomains() {
		return reportDomain;
	}

	/**
	 * Assigns the list of Domain Controller available in the Domain for performing its hosting report
	 * 
	 * @param dcList
	 */
	public void updateDCStatus(ArrayList dcList) {
		// Keeps a reference to the caller's list, not a copy, so later changes to that list are
		// visible here.
		this.dcList = dcList;
	}

	/**
	 * Returns the list of Domain Controller available in the Domain for performing its hosting report
	 * 
	 * @return dcList
	 */
	public ArrayList getDCStatus() {
		return dcList;
	}
}
