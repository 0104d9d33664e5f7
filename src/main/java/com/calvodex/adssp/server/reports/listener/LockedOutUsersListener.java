/*
 * Produces the locked-out users report by querying each selected container with the domain's
 * lockout duration and its password settings objects. The lockout duration is read from stored
 * policies or, failing that, from the directory; without a numeric duration the query is skipped
 * and only a log line is written. executeTask creates a generation record, starts an Action
 * thread, polls until isCompleted is true and then marks the record done. Action can split one
 * container entry into several filtered queries, one per group value, when searchFilters holds an
 * entry keyed by that list item.
 */
package com.calvodex.adssp.server.reports.listener;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeException;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.reports.ReportHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LockedOutUsersListener extends AbstractListener {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	@SuppressWarnings("rawtypes")
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener) throws Exception {
		Properties props = new Properties();
		doAction(domainName, loginId, distinguishedName, attributeList, listener, props);
		updateQueue();
	}

	@SuppressWarnings("rawtypes")
	public void doAction(String domainName, Long loginId, String distinguishedName, ArrayList attributeList, NativeListener listener, Properties filterProps)
			throws Exception {

		// Stored policies are tried first; an empty or missing lockoutDuration falls back to the
		// directory. If that call throws, property stays empty, getProperty returns null and
		// parsing below fails, so domLockDur ends as -1.
		JSONObject prop = DomainHandler.getPolicies(domainName, loginId);
		String lckPolicy = prop.optString("lockoutDuration");
		if (lckPolicy == null || lckPolicy.isEmpty()) {
			Properties property = new Properties();
			try {
				property = ADHandler.getAccountLockOutPolicy(domainName, loginId);
			}
			catch (NativeException ne) {
				ne.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			lckPolicy = property.getProperty("lockoutDuration");
		}
		long domLockDur = -1;
		try {
			domLockDur = Long.parseLong(lckPolicy);
		}
		catch (Exception e) {
			e.printStackTrace();
			domLockDur = -1;
		}
		// -1 marks an unknown duration, and then no accounts are fetched.
		if (domLockDur != -1) {
			ArrayList psoList = DomainHandler.getPSObjects(domainName);
			ADHandler.getLockedOutAccounts(domainName, loginId, distinguishedName, attributeList, psoList, domLockDur, listener, filterProps);
		}
		else {
			reportLogger.log(Level.INFO, "Error in Getting Locked Out Accounts");
		}
	}

	public class Action extends Thread {

		private ArrayList containerList = null;
		@SuppressWarnings("rawtypes")
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private JSONObject dnDomainNameMap = null;

		private Long loginId = null;
		private Properties searchFilters = new Properties();

		@SuppressWarnings("rawtypes")
		public Action(Long loginId, ArrayList list, ArrayList attributeList, NativeListener li, JSONObject map, Properties searchFilters) {

			this.loginId = loginId;
			this.containerList = list;
			this.attributeList = attributeList;
			this.listener = li;
			this.dnDomainNameMap = map;
			this.searchFilters = searchFilters;
		}

		public void run() {
			guidList = new ArrayList();
			Hashtable tableProps = getQueueProps();
			for (int i = 0; i < containerList.size(); i++) {
				try {
					@SuppressWarnings("rawtypes")
					List<String> filterValues = new ArrayList();
					String dn = (String) containerList.get(i);

					String attribute = "";
					// A container entry that is a key in searchFilters (executeTask only adds
					// memberOf) is an attribute name: the real DN and the list of values come from
					// its JSON, and each value runs as its own query. Other entries get one empty
					// value, which means no filter.
					if (searchFilters.containsKey(dn)) {
						JSONObject filterProps = (JSONObject) searchFilters.get(dn);
						attribute = dn;
						dn = filterProps.getString("containerDN");
						filterValues = (List) filterProps.getJSONArray("filterValues").toList();

					}
					else {
						filterValues.add("");
					}

					for (String value : filterValues) {
						domainName = (String) dnDomainNameMap.get(dn);
						// Queries run only when reportId is 1; for any other id the loop does
						// nothing.
						if (reportId != null && reportId == 1) {
							Properties props = new Properties();
							if (value != null && !(value.equals(""))) {
								props.setProperty(attribute, value);
								// Filtered results switch the queue's result handling to
								// addOrUpdate.
								tableProps.put("resultHandling", "addOrUpdate");
							}
							queue.setTableProps(tableProps);
							doAction(domainName, loginId, dn, attributeList, listener, props);
							updateQueue();
						}
					}
				}
				catch (Exception e) {
					// Any failure records its message and stops processing the remaining
					// containers.
					e.printStackTrace();
					errorMessage = e.getMessage();
					break;
				}
			}

			updatedCount = 0;
			totalCount = 0;
			completedAction();

		}

	}

	@SuppressWarnings("rawtypes")
	public void executeTask(ArrayList containerList, JSONObject dnDomainNameMap, JSONObject values) {

		try {
			// Only searchFilters.memberOf is read from values; a missing or malformed entry is
			// logged and the run continues without a filter.
			Properties searchFilters = new Properties();
			try {

				if (values != null) {
					Iterator it = values.keys();
					while (it.hasNext()) {

						String key = (String) it.next();
						values.get(key);
						if (key.equalsIgnoreCase("searchFilters")) {
							JSONObject searchValue = values.getJSONObject(key);
							searchFilters.put("memberOf", searchValue.get("memberOf"));
						}
					}
				}

			}
			catch (Exception e) {

				e.printStackTrace();
			}

			reportLogger.log(Level.INFO, "Execute Task Started ");
			this.isCompleted = false;

			Hashtable reportProps = new Hashtable();
			reportProps.put("REPORT_ID", reportId);
			reportProps.put("LOGIN_ID", loginId);
			reportProps.put("DOMAIN_NAME", dnDomainNameMap.get((String) containerList.get(0)));
			reportProps.put("DESCRIPTION", desc);
			reportProps.put("STATUS", new Long(0));
			generationId = ReportHandler.addReportGenerationDetails(reportProps);
			// The thread runs with login ID 1 rather than this listener's loginId.
			Action action = new Action(1L, containerList, getAttributeList(), this, dnDomainNameMap, searchFilters);
			action.start();
			// Polls every 200 ms until isCompleted is true, then sets the generation status to 1.
			while (!this.isCompleted) {
				try {
					Thread.sleep(200);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);

			reportLogger.log(Level.INFO, "Execute Task Completed");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
