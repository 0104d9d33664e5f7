/*
 * Builds the inactive-users report by asking every reachable domain controller of each selected
 * domain for users whose last logon is older than a cutoff, then keeping only the GUIDs that all
 * those controllers reported. Two entry points start the same background Action thread.
 * executeTask, for scheduled runs, records a generation row and blocks until isCompleted turns
 * true. start, for interactive requests, returns at once after saving input parameters in the
 * session. Action walks domains, containers and controllers, gathers each controller's guidList
 * into dcVsGuidList, and calls updateResult to intersect and store them, sharing inherited fields
 * such as guidList, generationId and errorMessage with the caller.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.reports.ReportDomain;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class InActiveUsersListener extends MultiDCListener {

	/**
	 * Set to true by start and passed to Action, which keeps its own copy, so changing this field
	 * does not affect an Action that is already running.
	 */
	private boolean multiDC = true;

	/**
	 * Maps a domain controller name to the ArrayList of GUIDs it returned for the current domain;
	 * Action replaces it with a fresh table for each domain and updateResult reads it.
	 */
	private Hashtable dcVsGuidList = null;

	private static Logger inactiveUserLogger = Logger.getLogger("InActiveUsersListener");

	public void getDescription() {
		desc = "Users inactive since ";
	}

	/**
	 * Returns a new Hashtable on every call, so Action can change resultHandling in its copy
	 * without touching other callers.
	 */
	public Hashtable getQueueProps() {
		Hashtable tableProps = new Hashtable();
		tableProps.put("baseTableName", baseTableName);
		tableProps.put("resultTableName", resultTableName);
		tableProps.put("generationId", generationId);
		tableProps.put("resultHandling", "no-update");
		return tableProps;
	}

	public void updateResult() {
		inactiveUserLogger.log(Level.INFO, "InActive List before sorting" + dcVsGuidList);
		// With no controller results for this domain, nothing is stored.
		if (dcVsGuidList.size() > 0) {
			// Intersects the GUID lists: the first controller's list, in Hashtable key order, is
			// filtered in place, dropping any GUID missing from another controller's list.
			// Example: lists {A,B,C} and {B,C,D} leave {B,C}.
			Enumeration<String> e = dcVsGuidList.keys();
			String domainController = e.nextElement();
			ArrayList guids = (ArrayList) dcVsGuidList.get(domainController);
			while (e.hasMoreElements()) {
				String dc = e.nextElement();
				ArrayList l = (ArrayList) dcVsGuidList.get(dc);
				for (int i = 0; i < guids.size(); i++) {
					String guid = (String) guids.get(i);
					if (!l.contains(guid)) {
						guids.remove(i);
						// Steps back after a removal so the element shifted into index i is
						// checked too.
						i--;
					}
				}
			}
			// Caps the result at the licensed object count; 0 means no cap, and it stays 0 when
			// the property is missing, "unlimited" or not a number.
			int totalObjectCountFromLicense = 0;
			String reportObjects = LicenseManager.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
			if (reportObjects != null && !(reportObjects.equalsIgnoreCase("unlimited"))) {
				try {
					totalObjectCountFromLicense = Integer.parseInt(reportObjects);
					totalObjectCountFromLicense--;
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Removes from the end while the index is above the decremented limit, keeping indices
			// 0..limit. Example: a licence of 5 gives a limit of 4, so 10 GUIDs shrink to indices
			// 0..4, which is 5 GUIDs.
			if (guids.size() > totalObjectCountFromLicense && totalObjectCountFromLicense != 0) {
				for (int i = guids.size() - 1; totalObjectCountFromLicense < i; i--) {
					guids.remove(i);
				}
			}
			this.guidList = guids;
			ReportHandler.addSIDReportResult(generationId, resultTableName, this.guidList);
		}
	}

	/**
	 * Empty hook called on the attribute list before each run; a subclass can override it to
	 * adjust the list.
	 */
	protected void checkAttributeList(ArrayList attributeList) {

	}

	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {

	}

	/**
	 * Action passes value as an absolute cutoff in epoch milliseconds, not as a duration; matching
	 * users are delivered to listener.
	 */
	public void doAction(Properties domainDetails, String distinguishedName, String dcName, ArrayList attributeList, NativeListener listener, long value) throws Exception {
		inactiveUserLogger.log(Level.INFO, "Getting the InActive Users, DN : " + distinguishedName + " DC : " + dcName + ", ATTB :  " + attributeList + ", TIME : " + value);
		ADHandler.getInActiveUsers(domainDetails, distinguishedName, dcName, attributeList, listener, value);
	}

	/**
	 * Same query, but the domain details are first resolved from the domain name and login id.
	 */
	public void doAction(String domainName, long loginid, String distinguishedName, String dcName, ArrayList attributeList, NativeListener listener, long value) throws Exception {
		inactiveUserLogger.log(Level.INFO, "Getting the InActive Users, DN : " + distinguishedName + " DC : " + dcName + ", ATTB :  " + attributeList + ", TIME : " + value);
		ADHandler.getInActiveUsers(ADHandler.getDomainDetails(domainName, loginid), distinguishedName, dcName, attributeList, listener, value);
	}
	
	
	@SuppressWarnings("rawtypes")
	public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap, JSONObject values) {

		try {
			// Defaults to 7 days; a noOfDays key (any case) or INACTIVE_NO_OF_DAYS overrides it,
			// and a non-numeric value is logged and leaves the earlier value in place.
			int noOfDays = 7;

			try {

				if (values != null) {
					Iterator it = values.keys();
					while (it.hasNext()) {

						String key = (String) it.next();
						Object value = values.get(key);
						if (key.equalsIgnoreCase("noOfDays") || key.equals("INACTIVE_NO_OF_DAYS")) {
							noOfDays = Integer.parseInt(value.toString());
						}
					}
				}

			}
			catch (Exception e) {

				e.printStackTrace();
			}

			errorMessage = null;
			inactiveUserLogger.log(Level.INFO, "Execute Task Started ");
			this.isCompleted = false;
			// Converts days to milliseconds, e.g. 7 days gives 604,800,000; Action later subtracts
			// this from the current time.
			long value = noOfDays * 24 * 60 * 60 * 1000L;
			// The description and the recorded domain name come from the first container only.
			String description = MessageFormat.format(rb.getString("adssp.reports.adreport.step.domain_desc"), noOfDays, dnDomainNameMap.get((String) containerList.get(0)));
			desc = description;
			Hashtable reportProps = new Hashtable();
			reportProps.put("REPORT_ID", reportId);
			reportProps.put("LOGIN_ID", loginId);
			reportProps.put("DOMAIN_NAME", dnDomainNameMap.get((String) containerList.get(0)));
			reportProps.put("DESCRIPTION", desc);
			reportProps.put("STATUS", new Long(0));
			// The generation record is created with status 0 before the thread starts, because
			// updateResult stores its GUIDs under generationId.
			generationId = ReportHandler.addReportGenerationDetails(reportProps);

			ArrayList attributeList = super.getAttributeList();
			checkAttributeList(attributeList);
			Hashtable reportDomains = getReportDomains(loginId, containerList, dnDomainNameMap);
			Action action = new Action(loginId, reportDomains, attributeList, value, this, dnDomainNameMap, true);
			action.start();
			// Blocks this caller, polling every 200 ms, until the run sets isCompleted; the record
			// then moves to status 1.
			while (!this.isCompleted) {
				try {
					Thread.sleep(200);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);

			inactiveUserLogger.log(Level.INFO, "Inactive Users - Execute Task Completed");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void start(ArrayList attributeList, HttpServletRequest request, JSONObject requestObj) {
		HttpSession session = request.getSession();
		Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
		try {
			checkAttributeList(attributeList);
			Map inputParams = new HashMap();
			Hashtable reportDomains = getReportDomains(request, requestObj, loginId);
			inputParams.put("reportDomains", reportDomains);
			multiDC = true;
			inputParams.put("multiDC", "true");
			JSONObject dnDomainNameMap = (JSONObject) requestObj.get("dnDomainNameMap");
			// Interactive runs default to 30 days (2,592,000,000 ms) when NO_OF_DAYS is absent.
			int day = requestObj.optInt("NO_OF_DAYS", 30);
			inactiveUserLogger.log(Level.INFO, "The input day is : " + day);
			long time = day * 24 * 60 * 60 * 1000L;

			String[] domainList = request.getParameterValues("DOMAINS");

			inputParams.put("domain", StringUtil.getStringFromArray(domainList));
			desc = getDescription("adssp.reports.adreport.inactive.report_desc", String.valueOf(day), domainList, dnDomainNameMap);

			Action action = new Action(loginId, reportDomains, attributeList, time, this, dnDomainNameMap, multiDC);
			// The thread runs asynchronously; this method returns without waiting for results.
			action.start();
			session.setAttribute("inputParams", inputParams);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Background worker that queries per domain, per container and per controller, writing into
	 * the enclosing listener's shared fields.
	 */
	private class Action extends Thread {

		private Hashtable reportDomains = null;
		private ArrayList attributeList = null;
		private long value = 0;
		private NativeListener listener = null;
		private JSONObject dnDomainNameMap = null;
		private Long loginId = null;

		private boolean multiDC = true;

		public Action(Long loginId, Hashtable hash, ArrayList attributeList, long value, NativeListener li, JSONObject dnDomainNameMap, boolean multiDC) {
			this.loginId = loginId;
			this.reportDomains = hash;
			this.attributeList = attributeList;
			this.value = value;
			this.listener = li;
			this.dnDomainNameMap = dnDomainNameMap;
			this.multiDC = multiDC;
		}

		public void run() {
			errorMessage = null;
			guidList = new ArrayList();
			Hashtable tableProps = getQueueProps();
			// Turns the duration into a cutoff timestamp, e.g. now minus 604,800,000 ms for 7
			// days.
			this.value = System.currentTimeMillis() - value;
			for (Enumeration e = reportDomains.keys(); e.hasMoreElements();) {
				try {
					domainName = (String) e.nextElement();
					Properties domainDetails = DomainHandler.getConfiguredValues(domainName, loginId);
					ReportDomain reportDomain = (ReportDomain) reportDomains.get(domainName);
					ArrayList containerList = reportDomain.getContainerList();
					// Reset for each domain so the intersection in updateResult covers only this
					// domain's controllers.
					dcVsGuidList = new Hashtable();
					ArrayList dcList = reportDomain.getDCList();
					updateDCStatus(dcList);

					for (int i = 0; i < containerList.size(); i++) {
						String dn = (String) containerList.get(i);
						tableProps.put("resultHandling", "no-update");
						queue.setTableProps(tableProps);
						// In single-DC mode the controller list is cut down to its first entry.
						if (!multiDC) {
							Hashtable dcHash = (Hashtable) dcList.get(0);
							dcList.clear();
							dcList.add(dcHash);
						}
						// An error is reported only when none of the domain controllers returned the report.
						boolean error = true;
						String errStr = null;
						for (int j = 0; j < dcList.size(); j++) {
							Hashtable hash = (Hashtable) dcList.get(j);
							Integer status = (Integer) hash.get("status");
							// Only controllers whose status is 0 are queried.
							if (status.intValue() == 0) {
								currentDCHash = hash;
								dcName = (String) hash.get("dcName");
								try {
									updateStatus(hash);
									inactiveUserLogger.log(Level.INFO, "Getting the InActive Reports for the period " + value + " from the domain : " + domainName + ", details : "
											+ domainDetails + ", DN : " + dn + ", domain controller name : " + dcName + ", Attribute List : " + attributeList);
									ArrayList list = new ArrayList();
									// Only the first queried controller fetches the full attribute list.
									// The others fetch just enough to match GUIDs and lastLogon.
									// Until a controller succeeds, the caller's list itself is used.
									if (error) {
										list = attributeList;
									}
									else {
										list.add("objectGUID");
										list.add("objectSID");
										list.add("lastLogon");
										list.add("distinguishedName");
									}
									toBeExecutedAttributeList = list;
									if (multiDC) {
										doAction(domainDetails, dn, dcName, list, this.listener, this.value);
									}
									updateCompletionStatus(hash);
									error = false;
									// After a successful query, guidList holds what was collected
									// for this container from this controller; it is appended to
									// that controller's entry and then reset for the next
									// controller.
									ArrayList containerVsGuidList = (ArrayList) dcVsGuidList.get(dcName);
									if (containerVsGuidList == null) {
										containerVsGuidList = new ArrayList();
									}
									containerVsGuidList.addAll(guidList);
									dcVsGuidList.put(dcName, containerVsGuidList);
									guidList = new ArrayList();
								}
								catch (NativeException ne) {
									errStr = ne.getExceptionMsg();
								}
								catch (Exception ex) {
									ex.printStackTrace();
									errStr = "Error while getting the Reports from the Domain " + domainName + ". " + ex.getMessage();
								}
								status = new Integer(1);
								updatedCount = 0;
							}
						}
						updateDCStatus(dcList);
						// If no controller succeeded for this container, its message is recorded
						// and the remaining containers of this domain are skipped.
						if (error) {
							errorMessage = errStr;
							break;
						}
						updateQueue();
					}
					// updateResult runs once per domain, after all its containers.
					if (updateDetails) {
						updateResult();
					}
				}
				catch (Exception exp) {
					exp.printStackTrace();
				}
			}
			completedAction();
			totalCount = 0;
			completedAction();
		}
	}

}
