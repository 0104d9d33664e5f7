/*
 * Reads and rewrites the SSPSecondaryAttributes table, which lists for each domain the attribute
 * names used for mail and mobile notification, ordered by ORDER_ID. getAttributes returns the
 * enabled names. getNotificationAttributes feeds those names to UserUtil.getObjValList for one
 * login, then merges the distinct values into MAIL_IDS and MOBILE_NUMBERS. getAttributeDetails and
 * its variants return whole rows as JSON grouped into mail and mobile. setMailMobileAttributes
 * replaces a domain's rows and refreshes report attributes for the changed domains. The readers
 * print exceptions and return partial or empty results, while the writer rethrows.
 */
package com.calvodex.adssp.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondaryAttributesHandler {
	
	private static Logger logger = Logger.getLogger(SecondaryAttributesHandler.class.getName());
	
	/**
	 * Returns ATTRIBUTE_NAME strings of enabled rows in ascending ORDER_ID order; with no matching
	 * rows the list is empty, never null.
	 */
	public static ArrayList getAttributes(String domainName, String attributeType) {
		
		ArrayList attributes = new ArrayList();
		
		try {
			
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPSecondaryAttributes"));
			Column column = Column.getColumn("SSPSecondaryAttributes", "ORDER_ID");
			sq.addSelectColumn(Column.getColumn("SSPSecondaryAttributes", "*"));
			
			Criteria crit = new Criteria(Column.getColumn("SSPSecondaryAttributes", "IS_ENABLED"), true, QueryConstants.EQUAL);
			
			// The type filter sits inside the domain check, so with a null domainName the
			// attributeType is ignored and enabled rows of every domain and type come back.
			if (domainName != null) {
				crit = crit.and(new Criteria(Column.getColumn("SSPSecondaryAttributes", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
				
				if (attributeType != null) {
					crit = crit.and(new Criteria(Column.getColumn("SSPSecondaryAttributes", "ATTRIBUTE_TYPE"), attributeType, QueryConstants.EQUAL));
				}
			}
			
			sq.setCriteria(crit);
			
			SortColumn sortColumn = new SortColumn(column, true);
			sq.addSortColumn(sortColumn);
			
			DataObject obj = CommonUtil.getPersistence().get(sq);
			
			if (!obj.isEmpty()) {
				
				Iterator it = obj.getRows("SSPSecondaryAttributes");

				while (it.hasNext()) {
					Row r = (Row) it.next();
					attributes.add((String) r.get("ATTRIBUTE_NAME"));
				}
			}
		} catch (Exception e) {
			// A failure is only printed; the caller gets whatever names were collected before it,
			// usually an empty list.
			e.printStackTrace();
		}
		return attributes;
	}
	
	/**
	 * attributeType null fetches both kinds, "MAIL" or "MOBILE" fetches one, and any other value
	 * fetches neither, leaving both merged keys unset. Returns null if an exception occurs before
	 * the lookup assigns notifyProps.
	 */
	public static Properties getNotificationAttributes(String loginName, String domainName, String attributeType) {
		
		Properties notifyProps = null;
		
		try {
			
			ArrayList attributes = new ArrayList();
			ArrayList mailAttributes = new ArrayList();
			ArrayList mobileAttributes = new ArrayList();
			
			// attribute type is null, get both mail and mobile attributes.
			// attribute type is MAIL, get only mail attributes.
			// attribute type is MOBILE, get only mobile attributes.
			
			if (attributeType == null || "MAIL".equals(attributeType)) {
				mailAttributes = getAttributes(domainName, "MAIL");
				attributes.addAll(mailAttributes);
			}
			
			if (attributeType == null || "MOBILE".equals(attributeType)) {
				mobileAttributes = getAttributes(domainName, "MOBILE");
				
				// When both kinds are fetched, a name in both lists is kept once. For example,
				// mail [mail, altMail] and mobile [mobile, mail] give [altMail, mobile, mail].
				if (attributeType == null) {
					attributes.removeAll(mobileAttributes); // remove all mobile attributes first, so that no duplicates
				}
				
				attributes.addAll(mobileAttributes);
			}
			
			// Each attribute name is expected to map to an ArrayList of String values; the loops
			// below cast to that type.
			notifyProps = UserUtil.getObjValList(loginName, DomainHandler.getConfiguredValues(domainName, new Long(1)), attributes);
			
			ArrayList mailIds = new ArrayList();
			ArrayList mobileNumbers = new ArrayList();
			
			// mail from all mail attributes will be added to MAIL_IDS
			for (int i=0; i<mailAttributes.size(); i++) {
				String attributeKey = (String) mailAttributes.get(i);
				ArrayList attributeValue = (ArrayList) notifyProps.get(attributeKey);
				
				if (attributeValue != null) {
					for (int j=0; j<attributeValue.size(); j++) {
						String value = (String) attributeValue.get(j);
						
						// Only values that pass the email check are kept, each once, in attribute
						// order followed by value order.
						if (StringUtil.isValidEmailID(value) && !mailIds.contains(value)) {
							mailIds.add(value);
						}
					}
				}
			}
			
			// mobile number from all mobile attributes will be added to MOBILE_NUMBERS
			for (int i=0; i<mobileAttributes.size(); i++) {
				String attributeKey = (String) mobileAttributes.get(i);
				ArrayList attributeValue = (ArrayList) notifyProps.get(attributeKey);
				
				if (attributeValue != null) {
					for (int j=0; j<attributeValue.size(); j++) {
						String value = (String) attributeValue.get(j);
						
						// Mobile values are only de-duplicated and checked for empty strings;
						// unlike mail values, their format is not checked.
						if (!mobileNumbers.contains(value) && !value.equals("")) {
							mobileNumbers.add(value);
						}
					}
				}
			}
			
			// a new key MAIL_IDS will have the values of all mail attributes.
			// a new key MOBILE_NUMBERS will have the values of all mobile attributes.
			if (mailIds.size() > 0) {
				// Each merged key is added only when it has at least one value, so callers must
				// handle its absence.
				notifyProps.put("MAIL_IDS", mailIds);
			}
			
			if (mobileNumbers.size() > 0) {
				notifyProps.put("MOBILE_NUMBERS", mobileNumbers);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return notifyProps;
	}
	
	/**
	 * Unlike getAttributes, there is no IS_ENABLED filter, so disabled rows are included. A null
	 * domainName leaves the criteria null and returns rows of every domain.
	 */
	public static JSONObject getAttributeDetails(String domainName) {

		JSONObject mailMobAttributes = new JSONObject();
		
		try {
			JSONArray mails = new JSONArray();
			JSONArray mobiles = new JSONArray();
			
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SSPSecondaryAttributes"));
			Column column = Column.getColumn("SSPSecondaryAttributes", "ORDER_ID");
			sq.addSelectColumn(Column.getColumn("SSPSecondaryAttributes", "*"));
			sq.setCriteria(null);
			
			if (domainName != null) {
				Criteria criteria = new Criteria(Column.getColumn("SSPSecondaryAttributes", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
				sq.setCriteria(criteria);
			}
			
			SortColumn sortColumn = new SortColumn(column, true);
			sq.addSortColumn(sortColumn);
			
			DataObject obj = CommonUtil.getPersistence().get(sq);
				
			if (!obj.isEmpty()) {
				
				Iterator it = obj.getRows("SSPSecondaryAttributes");

				while (it.hasNext()) {
					Row r = (Row) it.next();
					String mailOrMobile = (String) r.get("ATTRIBUTE_TYPE");
					
					// Any ATTRIBUTE_TYPE other than "MAIL" lands in the mobile array.
					if (mailOrMobile.equals("MAIL")) {
						JSONObject mailAttributes = new JSONObject();
						
						// Every column of the row is copied under its column name, so each JSON
						// entry mirrors the full table row.
						for (Iterator iterObj = r.getColumns().iterator(); iterObj.hasNext();) {
							String cN = (String) iterObj.next();
							Object rowValue = r.get(cN);
							mailAttributes.put(cN, rowValue);
						}
						mails.put(mailAttributes);
					} else {
						JSONObject mobAttributes = new JSONObject();
						
						for (Iterator iterObj = r.getColumns().iterator(); iterObj.hasNext();) {
							String cN = (String) iterObj.next();
							Object rowValue = r.get(cN);
							mobAttributes.put(cN, rowValue);
						}
						mobiles.put(mobAttributes);
					}
				}
				// The "mail" and "mobile" keys are set only when at least one row exists; with no
				// rows, or on an exception, the result is an empty JSON object.
				mailMobAttributes.put("mail", mails);
				mailMobAttributes.put("mobile", mobiles);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return mailMobAttributes;
	}
	
	public static JSONObject getAttributeDetails() {
		return getAttributeDetails(null);
	}
	
	/**
	 * Each element must be a JSONObject with DOMAIN_NAME. The result maps each domain name to its
	 * getAttributeDetails object. An exception stops the loop, so only the domains read before it
	 * appear.
	 */
	public static JSONObject getAttributeDetailsFromDomainList(JSONArray domainList) {
		JSONObject mailAttributes = new JSONObject();
		
		try {
			for (int i=0; i<domainList.length(); i++) {
				JSONObject domainProps = (JSONObject) domainList.get(i);
				String domainName = domainProps.getString("DOMAIN_NAME");
				
				JSONObject allAttributes = getAttributeDetails(domainName);
				mailAttributes.put(domainName, allAttributes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mailAttributes;
	}
	
	/**
	 * json is shaped as {domain: {type: [{ATTRIBUTE_NAME, IS_ENABLED}, ...]}}. All rows for each
	 * listed domain are replaced by the given ones, and changedDomains then selects which domains
	 * get their report attributes refreshed.
	 */
	public static void setMailMobileAttributes(JSONObject json, JSONArray changedDomains) throws Exception {
		
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Criteria deleteCrit = null;
			
			for (Iterator it = json.keys(); it.hasNext();) {
				String domainName = it.next().toString();
				
				Criteria crit = new Criteria(Column.getColumn("SSPSecondaryAttributes", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL);
				// The delete runs only after every domain has been read, just before the new rows
				// are inserted together.
				deleteCrit = (deleteCrit == null) ? crit : deleteCrit.or(crit);
				
				JSONObject allAttribs = (JSONObject) json.get(domainName);
				
				for (Iterator attributeTypes = allAttribs.keys(); attributeTypes.hasNext();) {		
					// ORDER_ID restarts at 1 for each type within a domain; two mail entries and
					// one mobile entry get mail 1 and 2, and mobile 1.
					Long order = new Long(1);
					String attrType = attributeTypes.next().toString();
					JSONArray attributes = (JSONArray) allAttribs.get(attrType);
					
					for (int i=0; i<attributes.length(); i++) {
						JSONObject attrJson = attributes.getJSONObject(i);
						
						Row r = new Row("SSPSecondaryAttributes");
						r.set("ATTRIBUTE_NAME", (String) attrJson.get("ATTRIBUTE_NAME"));
						r.set("ORDER_ID", order++);
						r.set("DOMAIN_NAME", domainName);
						r.set("IS_ENABLED", (Boolean) attrJson.get("IS_ENABLED"));
						r.set("IS_PREDEFINED", false);
						// The type is stored in upper case, so "mail" from the JSON matches the
						// "MAIL" filters used by the readers.
						r.set("ATTRIBUTE_TYPE", attrType.toUpperCase());
						dataObject.addRow(r);
					}
				}
			}
			// The delete covers every row of each domain key, including types absent from the
			// JSON, so a domain given an empty object ends up with no rows.
			if (deleteCrit != null) {
				CommonUtil.getPersistence().delete(deleteCrit);
			}
			CommonUtil.getPersistence().add(dataObject);
			
			// changedDomains is read on its own and need not match the keys of json.
			for (int i=0; i<changedDomains.length(); i++) {
				String domainName = changedDomains.get(i).toString();
				logger.log(Level.INFO, "domainName" + domainName);
				ReportAttributeHandler.updateADSyncObjAttrib(domainName);
			}
		} catch(Exception e) {
			// Unlike the read methods, failures here propagate after being printed.
			e.printStackTrace();
			throw e;
		}
	}
}
