/*
 * Stores and reads Active Directory attribute definitions in the IDMFADAttributes table through
 * the shared persistence layer, and supplies a fixed default mapping for SAML response attributes.
 * Lookups query by ATTRIBUTE_ID or ATTRIBUTE_NAME and return null when no row matches or the query
 * fails. Add and update turn failures into IllegalStateException, while delete only logs them.
 */
package com.calvodex.idmf.fw.directory.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.idmf.fw.iamapps.server.IDMConstants;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppAttributeInterface;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class IDMADAppAttributesImpl extends IDMConstants implements IDMAppAttributeInterface{
	
	private static Logger logger = Logger.getLogger("IDMFLogger");

	@Override
	public JSONObject getDefReqSAMLRespAttributes() {
		// Keys are directory attribute names and values are response field names, e.g. givenName
		// maps to first_name.
		JSONObject defaultADAttributeList = new JSONObject();
		try {
		defaultADAttributeList.put("sn", "last_name");
		defaultADAttributeList.put("givenName", "first_name");
		defaultADAttributeList.put("mail", "mail");
		}catch(JSONException e) {
			logger.log(Level.INFO, "Exception :: ", e);
		}
		return defaultADAttributeList;
		
	}

	@Override
	public JSONObject getAttributesList() {
		JSONObject attribList = new JSONObject();	
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFADAttributes", (Criteria)null);
			if(!dataObj.isEmpty()) {
				for (Iterator<Row> rowIterator = dataObj.getRows("IDMFADAttributes"); rowIterator.hasNext();) {
					Row row = rowIterator.next();
					// Each name is both key and value, so the result acts as a name set; a name
					// stored twice yields one entry.
					attribList.put((String)row.get("ATTRIBUTE_NAME"),(String)row.get("ATTRIBUTE_NAME"));
				}
			}
		}
		catch(Exception e) {
			// Errors are only logged; the caller gets whatever entries were put before the
			// failure, possibly none.
			logger.log(Level.INFO, "Exception :: ", e);
		}
		return attribList;
	}
	
	@Override
	public JSONObject getAttributeProps(Long attrId) {
		try {
		Criteria c = new Criteria(Column.getColumn("IDMFADAttributes", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL);
		DataObject dataObj = CommonUtil.getPersistence().get("IDMFADAttributes", c);
		// An unknown id gives null, the same value a failed query returns, so callers cannot tell
		// the two apart.
		if(dataObj.isEmpty()) {
			return null;
		}
		Row row = dataObj.getRow("IDMFADAttributes");
		return JSONUtil.rowToJSON(row);
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
		}
		return null;
	}
	

	@Override
	public Long getAttributeId(String attrName) {
		try {
		Criteria c = new Criteria(Column.getColumn("IDMFADAttributes", "ATTRIBUTE_NAME"), attrName, QueryConstants.EQUAL);
		DataObject dataObj = CommonUtil.getPersistence().get("IDMFADAttributes", c);
		if(dataObj.isEmpty()) {
			return null;
		}
		Row row = dataObj.getRow("IDMFADAttributes");
		// Null covers both an unmatched name and a failed query.
		return (Long)row.get("ATTRIBUTE_ID");
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
		}
		return null;
	}

	
	@Override
	public Object getAttributeProperty(Long attrId, String property) {
		try {
		Criteria c = new Criteria(Column.getColumn("IDMFADAttributes", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL);
		DataObject dataObj = CommonUtil.getPersistence().get("IDMFADAttributes", c);
		if(dataObj.isEmpty()) {
			return null;
		}
		Row row = dataObj.getRow("IDMFADAttributes");
		return row.get(property);
		}
		catch(Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
		}
		return null;
	}

	@Override
	public void addAttribute(JSONObject attrProps) {
		try {
			DataObject dObj = CommonUtil.getPersistence().constructDataObject();
			Row r = new Row("IDMFADAttributes");
			
			// All four keys are required: getString throws for a missing key, which is wrapped
			// into an IllegalStateException before anything is written.
			r.set("DISPLAY_NAME", attrProps.getString("DISPLAY_NAME"));
			r.set("ATTRIBUTE_NAME", attrProps.getString("ATTRIBUTE_NAME"));
			r.set("DATA_TYPE", attrProps.getString("DATA_TYPE"));
			r.set("OBJECT_TYPE", attrProps.getString("OBJECT_TYPE"));
			
			dObj.addRow(r);
			CommonUtil.getPersistence().add(dObj);
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception :: ", e);
			throw new IllegalStateException("Unable to add attribute", e);
		}
	}

	@Override
	public void updateAttribute(Long attrId, JSONObject attrProps) {
		try {
			Criteria c = new Criteria(Column.getColumn("IDMFADAttributes", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("IDMFADAttributes", c);
			
			// If no row has this id the call does nothing and reports no error.
			if(!obj.isEmpty()) {
				Row r = obj.getFirstRow("IDMFADAttributes");
				// Only these three columns change and OBJECT_TYPE keeps its stored value; a
				// missing key in attrProps aborts the update with an IllegalStateException.
				r.set("DISPLAY_NAME", attrProps.getString("DISPLAY_NAME"));
				r.set("ATTRIBUTE_NAME", attrProps.getString("ATTRIBUTE_NAME"));
				r.set("DATA_TYPE", attrProps.getString("DATA_TYPE"));
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj) ;
			}
		}catch(Exception e) {
			logger.log(Level.SEVERE, "Exception :: ", e);
			throw new IllegalStateException("Unable to update attribute", e);
		}
	}

	@Override
	public void deleteAttribute(Long attrId) {
		try {
			Criteria crit =  new Criteria(Column.getColumn("IDMFADAttributes", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL);
			// Unlike add and update, a failure here is only logged, so callers get no signal that
			// the delete did not happen.
			CommonUtil.getPersistence().delete(crit);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ", e);
		}
	}
}
