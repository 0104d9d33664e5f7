/*
 * Manages per-domain secondary mail and mobile attributes stored as rows of the
 * SSPSecondaryAttributes table, and turns them into a user's notification addresses. Reads build
 * select queries on domain, type and enabled flag, sorted by ORDER_ID ascending. Writes add,
 * delete, reorder, toggle or replace a whole domain's rows through the shared persistence object.
 * Every write except setAttributeOrder then calls ReportAttributeHandler.updateADSyncObjAttrib for
 * a domain. Most methods catch exceptions, print the stack trace and return a default;
 * setMailMobileAttributes rethrows and getDomainName does not catch.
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
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecondaryAttributesHandler {
	
	private static Logger logger = Logger.getLogger(SecondaryAttributesHandler.class.getName());
	
	public static final String SECONDARY_ATTRIB_TABLE = "SSPSecondaryAttributes";
	private static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";
	public static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
	public static final String ATTRIBUTE_TYPE = "ATTRIBUTE_TYPE";
	private static final String IS_ENABLED = "IS_ENABLED";
	private static final String ORDER_ID = "ORDER_ID";
	
	/**
	 * Returns names of enabled rows in ORDER_ID order. The domain filter applies only when
	 * domainName is non-null, and the type filter only when both are non-null, so a type passed
	 * with a null domain is ignored and names from every domain and type come back. On failure the
	 * names gathered so far are returned.
	 */
	public static ArrayList getAttributes(String domainName, String attributeType) {
		ArrayList attributes = new ArrayList();
		try {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(SECONDARY_ATTRIB_TABLE));

			Column column = Column.getColumn(SECONDARY_ATTRIB_TABLE, ORDER_ID);
			sq.addSelectColumn(Column.getColumn(SECONDARY_ATTRIB_TABLE, "*"));

			Criteria crit = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, IS_ENABLED), true, QueryConstants.EQUAL);

			if(domainName != null) {
				crit = crit.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL));
				if(attributeType != null) {
					crit = crit.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_TYPE), attributeType, QueryConstants.EQUAL));
				}
			}
			sq.setCriteria(crit);
			
			SortColumn sortColumn = new SortColumn(column, true);
			sq.addSortColumn(sortColumn);
			
			DataObject obj = CommonUtil.getPersistence().get(sq);
			if(!obj.isEmpty()){
				Iterator it = obj.getRows(SECONDARY_ATTRIB_TABLE);
				while(it.hasNext()) {
					Row r = (Row) it.next();
					attributes.add((String) r.get(ATTRIBUTE_NAME));
				}

			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return attributes;
	}
	
	/**
	 * A null type looks up both MAIL and MOBILE names, "MAIL" or "MOBILE" looks up one, and any
	 * other type looks up none. Returns the user's values from UserUtil plus MAIL_IDS and
	 * MOBILE_NUMBERS lists, or null if a failure occurs before that lookup returns.
	 */
	public static Properties getNotificationAttributes(String loginName, String domainName, String attributeType) {
		Properties notifyProps = null;
		
		try {
			
			ArrayList attributes = new ArrayList();
			ArrayList mailAttributes = new ArrayList();
			ArrayList mobileAttributes = new ArrayList();
			
			// Get list of mail attributes if AttributeType is null or MAIL
			if(attributeType ==  null || "MAIL".equals(attributeType)) {
				mailAttributes = getAttributes(domainName, "MAIL");
				attributes.addAll(mailAttributes);
			}
			
			// Get list of mobile attributes if AttributeType is null or MOBILE
			if(attributeType ==  null || "MOBILE".equals(attributeType)) {
				mobileAttributes = getAttributes(domainName, "MOBILE");
				if(attributeType ==  null) {
					// Removing the mobile names first keeps a name configured under both types
					// from being requested twice, e.g. mail [a, b] and mobile [c, b] give [a, c,
					// b].
					attributes.removeAll(mobileAttributes);
				}
				attributes.addAll(mobileAttributes);
			}
			
			// Get user's value for requested attributes
			notifyProps = UserUtil.getObjValList(loginName, DomainHandler.getConfiguredValues(domainName, new Long(1L)), attributes);
			
			ArrayList mailIds = new ArrayList();
			ArrayList mobileNumbers = new ArrayList();
			
			for(int i=0;i<mailAttributes.size();i++) {
				String attributeKey = (String) mailAttributes.get(i);
				ArrayList attributeValue = (ArrayList) notifyProps.get(attributeKey);
				if(attributeValue != null) {
					for(int j=0;j<attributeValue.size();j++) {
						String value = (String) attributeValue.get(j);
						// Only values passing isValidEmailID are kept, and repeats across
						// attributes are dropped, keeping first-seen order.
						if (StringUtil.isValidEmailID(value)) {
							if (!mailIds.contains(value)) {
								mailIds.add(value);
							}
						}
					}
				}
			}
			
			for(int i=0;i<mobileAttributes.size();i++) {
				String attributeKey = (String) mobileAttributes.get(i);
				ArrayList attributeValue = (ArrayList) notifyProps.get(attributeKey);
				if(attributeValue != null) {
					for(int j=0;j<attributeValue.size();j++) {
						String value = (String) attributeValue.get(j);
						// Mobile values are not format-checked; only empty strings and repeats are
						// skipped.
						if (!mobileNumbers.contains(value)&&!value.equals("")) {
							mobileNumbers.add(value);
						}
					}
				}
			}

			// The key is added only when at least one value was found, so callers see an absent
			// key rather than an empty list.
			if(mailIds.size() > 0) {
				notifyProps.put("MAIL_IDS",mailIds);
			}
			
			if(mobileNumbers.size() > 0) {
				notifyProps.put("MOBILE_NUMBERS",mobileNumbers);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return notifyProps;
	}

    /**
     * Returns every row, enabled or not, copied column by column into JSON objects, split into
     * "mail" and "mobile" arrays in ORDER_ID order. A null domain reads all domains. Both keys are
     * set only when some row is found; otherwise the result is an empty object.
     */
    public static JSONObject getAttributeDetails(String domainName) {
        JSONObject mailMobAttributes = new JSONObject();
        try {
            JSONArray mails = new JSONArray();
            JSONArray mobiles = new JSONArray();

            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(SECONDARY_ATTRIB_TABLE));

            Column column = Column.getColumn(SECONDARY_ATTRIB_TABLE, ORDER_ID);
            sq.addSelectColumn(Column.getColumn(SECONDARY_ATTRIB_TABLE, "*"));
            // With no criteria the query reads the whole table unless a domain filter replaces it
            // below.
            sq.setCriteria(null);

            if(domainName != null) {
                Criteria criteria = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL);
                sq.setCriteria(criteria);
            }

            SortColumn sortColumn = new SortColumn(column, true);
            sq.addSortColumn(sortColumn);

            DataObject obj = CommonUtil.getPersistence().get(sq);
            if(!obj.isEmpty()){
                Iterator it = obj.getRows(SECONDARY_ATTRIB_TABLE);
                while(it.hasNext()) {
                    Row r = (Row) it.next();
                    String mailOrMobile = (String) r.get(ATTRIBUTE_TYPE);
                    // Any type other than exactly "MAIL" is grouped under mobile.
                    if (mailOrMobile.equals("MAIL")) {
                        JSONObject mailAttributes = new JSONObject();
                        for (Object object : r.getColumns()) {
                            String cN = (String) object;
                            Object rowValue = r.get(cN);
                            mailAttributes.put(cN, rowValue);
                        }
                        mails.put(mailAttributes);

                    } else {
                        JSONObject mobAttributes = new JSONObject();
                        for (Object object : r.getColumns()) {
                            String cN = (String) object;
                            Object rowValue = r.get(cN);
                            mobAttributes.put(cN, rowValue);
                        }

                        mobiles.put(mobAttributes);
                    }
                }
                mailMobAttributes.put("mail", mails);
                mailMobAttributes.put("mobile", mobiles);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return mailMobAttributes;
    }

    /**
     * Rows from every domain are mixed into one mail and one mobile array.
     */
    public static JSONObject getAttributeDetails() {
        return getAttributeDetails(null);
    }

    /**
     * Results are keyed by each entry's DOMAIN_NAME; a repeated name overwrites the earlier
     * result, and a failure stops the loop and returns the domains done so far.
     */
    public static JSONObject getAttributeDetailsFromDomainList(JSONArray domainList) {

		JSONObject mailAttributes = new JSONObject();
		try{
		for(int i =0 ; i<domainList.length();i++){
			JSONObject domainProps = (JSONObject)domainList.get(i);
			String domainName = domainProps.getString("DOMAIN_NAME");

			JSONObject allAttributes = getAttributeDetails(domainName);
			mailAttributes.put(domainName,allAttributes);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	
	return mailAttributes;
}

   /**
    * Each domain key in json replaces that domain's rows completely. Its existing rows are deleted
    * after all new rows are built, and the new rows are all written by the single add after that.
    */
   public static void setMailMobileAttributes(JSONObject json, JSONArray changedDomains) throws Exception{
		try{
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			ArrayList deleteCriterias = new ArrayList();
			Iterator it = json.keys();
			while(it.hasNext()) {
				String domainName = it.next().toString();
				Criteria crit = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL);
				deleteCriterias.add(crit);

				JSONObject allAttribs = (JSONObject) json.get(domainName);
				Iterator attributeTypes = allAttribs.keys();
				while(attributeTypes.hasNext()) {
					// ORDER_ID restarts at 1 for each type key in each domain, so order follows
					// array position, e.g. mail [x, y] gets 1, 2 and mobile [z] gets 1.
					Long order = 1l;
					String attrType = attributeTypes.next().toString();
					JSONArray attributes = (JSONArray) allAttribs.get(attrType);
					for(int i=0;i<attributes.length();i++) {
						JSONObject attrJson = attributes.getJSONObject(i);
						Row r = new Row(SECONDARY_ATTRIB_TABLE);
						r.set(ATTRIBUTE_NAME, (String) attrJson.get(ATTRIBUTE_NAME));
						r.set(ORDER_ID, order++);
						r.set(DOMAIN_NAME, domainName);
						// IS_ENABLED must be a JSON boolean for this cast; every rebuilt row is
						// marked not predefined.
						r.set(IS_ENABLED, (Boolean) attrJson.get(IS_ENABLED));
						r.set("IS_PREDEFINED", false);
						// The type key is upper-cased, so "mail" is stored as "MAIL", the value
						// the readers filter and group on.
						r.set(ATTRIBUTE_TYPE, attrType.toUpperCase());
						dataObject.addRow(r);
					}
				}
			}
			// Deletes run only after every row is built, so malformed input throws before any
			// existing row is removed.
			for(int i=0;i<deleteCriterias.size();i++) {
				CommonUtil.getPersistence().delete((Criteria) deleteCriterias.get(i));
			}
			CommonUtil.getPersistence().add(dataObject);
			// Syncing covers the domains listed in changedDomains, which the caller supplies
			// separately from the keys of json.
			for(int i =0;i<changedDomains.length();i++){
				String domainName = changedDomains.get(i).toString();
				logger.log(Level.INFO, "domainName"+ domainName);
				ReportAttributeHandler.updateADSyncObjAttrib(domainName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is rethrown after printing, so callers learn the save failed.
			throw e;
		}
	}
	
	/**
	 * Assigns ORDER_ID = position + 1 to each ATTRIBUTE_ID in array order, e.g. ids "7" then "3"
	 * get 1 and 2. Ids must be JSON strings for the cast; ids with no row are skipped. The whole
	 * table is loaded and one update writes all changed rows, so a failure before that update
	 * writes nothing.
	 */
	public static void setAttributeOrder(JSONArray json) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get(SECONDARY_ATTRIB_TABLE,(Criteria) null);
			for(int i=0;i<json.length();i++) {
				JSONObject jsonObject = (JSONObject) json.get(i);
				Long uniqueId = Long.parseLong((String) jsonObject.get(ATTRIBUTE_ID));
				Criteria cri = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_ID), uniqueId, QueryConstants.EQUAL);
				Row row = dataObject.getRow(SECONDARY_ATTRIB_TABLE, cri);
				if(row != null) {
					row.set(ORDER_ID, (long) (i+1));
					dataObject.updateRow(row);
				}
			}
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * attributeId is the ATTRIBUTE_ID as a decimal string, for either type.
	 */
	public static void toggleAttributeStatus(String attributeId, Boolean isEnabled) {		
		try {
			Long id = Long.parseLong(attributeId);
			Criteria c = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_ID), id, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get(SECONDARY_ATTRIB_TABLE, c);
			// The criteria match on ATTRIBUTE_ID, so the loaded object holds the single row for
			// that id.
			Row r = dataObject.getRow(SECONDARY_ATTRIB_TABLE);
			r.set(IS_ENABLED, isEnabled);
			dataObject.updateRow(r);
			CommonUtil.getPersistence().update(dataObject);
			// The domain is looked up by id after the update to choose which domain to sync.
			String domainName = getDomainName(id);
			ReportAttributeHandler.updateADSyncObjAttrib(domainName);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The domain is read before the delete because the row no longer exists afterwards.
	 */
	public static void deleteAttribute(Long id) {
		try{
			String domainName = getDomainName(id);
			Criteria c = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_ID), id, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
			ReportAttributeHandler.updateADSyncObjAttrib(domainName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Any type other than "MAIL" is treated as mobile for ordering and the duplicate check, but is
	 * stored as given. The new ORDER_ID is the highest existing one of that type in the domain
	 * plus one, counting disabled rows, e.g. 1, 2, 5 gives 6 and none gives 1. A name matching an
	 * existing one of that type, ignoring case, causes nothing to be written or synced.
	 */
	public static void addAttribute(String domainName, String attrib_type, String attrib_name) {
		try {
			JSONObject json = SecondaryAttributesHandler.getAttributeDetails(domainName);
			Long Order;
			Boolean unique = true;
			if("MAIL".equals(attrib_type)) {
				JSONArray secondaryMailAttribute = json.has("mail") ? (JSONArray) json.get("mail") : new JSONArray();
				ArrayList Ordered = new ArrayList();
				for(int i =0;i<secondaryMailAttribute.length();i++) {
					JSONObject allMails = (JSONObject) secondaryMailAttribute.get(i);
					Ordered.add(allMails.get(ORDER_ID));
					if(attrib_name.equalsIgnoreCase((String)allMails.get(ATTRIBUTE_NAME))) {
						unique = false;
					}
				}
				// Sorting ascending puts the highest ORDER_ID last, where it is read below.
				Collections.sort(Ordered);

				if (Ordered.size() != 0) {
				Order = (Long) Ordered.get(Ordered.size() - 1);
				} else {
				Order = 0l;
				}
				Order = Order + 1;
			} else {
				JSONArray secondaryMobAttribute = json.has("mobile") ? (JSONArray) json.get("mobile") : new JSONArray();
				ArrayList OrderedMob = new ArrayList();
				for(int i =0;i<secondaryMobAttribute.length();i++) {
					JSONObject allMobiles = (JSONObject) secondaryMobAttribute.get(i);
					OrderedMob.add(allMobiles.get(ORDER_ID));
					if(attrib_name.equalsIgnoreCase((String)allMobiles.get(ATTRIBUTE_NAME))) {
						unique = false;
					}
				}
				Collections.sort(OrderedMob);
				// same logic like mail attribute
				if (OrderedMob.size() != 0) {

				Order = (Long) OrderedMob.get(OrderedMob.size() - 1);
				} else {
				Order = 0l;
				}
				Order = Order + 1;
			}	

			if(unique)
			{	DataObject obj = CommonUtil.getPersistence().constructDataObject();
				Row r = new Row(SECONDARY_ATTRIB_TABLE);
				r.set(ATTRIBUTE_NAME, attrib_name);
				r.set(ORDER_ID, Order);
				r.set(DOMAIN_NAME, domainName);
				r.set(IS_ENABLED, true);
				r.set("IS_PREDEFINED", false);
				r.set(ATTRIBUTE_TYPE, attrib_type);
				obj.addRow(r);
				CommonUtil.getPersistence().add(obj);
				ReportAttributeHandler.updateADSyncObjAttrib(domainName);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True when another enabled attribute of the same domain and type exists besides attributeId,
	 * e.g. a domain whose only enabled mail attribute is this one gives false. Errors also give
	 * false.
	 */
	public static boolean isAttributeAllowedToModify(String domainName, String attributeType, Long attributeId){
		try {
			Criteria c = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_ID), attributeId, QueryConstants.NOT_EQUAL);
			Criteria crit = c.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME), domainName, QueryConstants.EQUAL));
			Criteria criteria = crit.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_TYPE), attributeType, QueryConstants.EQUAL));
			c = criteria.and(new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, IS_ENABLED), true, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(SECONDARY_ATTRIB_TABLE, c);
			if(dataObject.isEmpty()){
				return false;
			}else{
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Reads DOMAIN_NAME of the row with this ATTRIBUTE_ID through DBUtil; exceptions from that
	 * call are not caught here.
	 */
	public static String getDomainName(Long id) {
		Criteria cr = new Criteria(Column.getColumn(SECONDARY_ATTRIB_TABLE, ATTRIBUTE_ID), id, QueryConstants.EQUAL);
		return (String) DBUtil.getColumnValue(SECONDARY_ATTRIB_TABLE, DOMAIN_NAME, cr);
	}
	
}
