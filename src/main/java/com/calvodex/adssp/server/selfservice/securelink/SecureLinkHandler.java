/*
 * Stores, reads and removes secure-link records in the SSPSecureLinkParams table through the
 * shared persistence layer. A record ties a login id and an operation to a token in the KEY
 * column, the serialized request parameters and an expiry time. setSecureLinkParams writes the
 * record; getSecureLinkParams and isTokenExists look it up by token and operation; clearSecureLink
 * removes it by login id and operation. Every method catches its own exceptions, so a failure
 * shows up only as a printed trace or a warning, together with an empty result or false.
 */
package com.calvodex.adssp.server.selfservice.securelink;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SecureLinkHandler 
{
	public static final Logger LOGGER = Logger.getLogger(SecureLinkHandler.class.getName());

	/**
	 * Every query and row in this class targets this one table.
	 */
	private static String tableName = "SSPSecureLinkParams";
	
	/**
	 * Upserts the record for data's LOGIN_ID and OPERATION: a matching record is updated in place,
	 * otherwise a new one is added. data must hold LOGIN_ID, KEY, OPERATION, EXPIRY, EXPIRY_TIME
	 * and a JSONObject under PARAMS. A missing key or a PARAMS value of another type throws inside
	 * the try, so nothing is written and the caller is not told.
	 */
	public static void setSecureLinkParams(JSONObject data)
	{
		try{
		    Row row = new Row(tableName);
			row.set("LOGIN_ID", data.get("LOGIN_ID"));
			row.set("KEY", data.get("KEY"));
			row.set("OPERATION", data.get("OPERATION"));
			String columnType = row.getColumnType("PARAMS");
			JSONObject j = (JSONObject) data.get("PARAMS");
			// PARAMS is stored as its JSON text, converted to whatever type the column declares;
			// getSecureLinkParams later returns it through toString.
			Object columnValue = MetaDataUtil.convert(j.toString(),columnType );
			row.set("PARAMS", columnValue);
			row.set("EXPIRY", data.get("EXPIRY"));
			row.set("EXPIRY_TIME", data.get("EXPIRY_TIME"));
			Criteria c = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), data.get("LOGIN_ID"), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(tableName, "OPERATION"),data.get("OPERATION") , QueryConstants.EQUAL));
			DataObject dataobject = CommonUtil.getPersistence().get(tableName, c);
			if (!dataobject.isEmpty()) {
				dataobject.updateRow(row);
				CommonUtil.getPersistence().update(dataobject);
			} else {
				dataobject.addRow(row);
				CommonUtil.getPersistence().add(dataobject);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the record matching token and operation as a flat JSONObject that maps each column
	 * name to a string value. Null columns are left out. No match, or an error, gives an empty
	 * object. Because every value is a string, callers parse numbers themselves, as validateLink
	 * does with EXPIRY_TIME.
	 */
	public static JSONObject getSecureLinkParams(String token, String operation)
	{
		JSONObject params = new JSONObject();
		try{
			Criteria c = new Criteria(Column.getColumn(tableName, "KEY"),token, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(tableName, "OPERATION"),operation, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, c);
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows(tableName);
				while (it.hasNext()) {
					Row r = (Row) it.next();
					List columnNames = r.getColumns();
					for (int i = 0; i < columnNames.size(); i++) {
						String columnName = (String) columnNames.get(i);
						if (r.get(columnName) != null) {
							params.put(columnName, r.get(columnName).toString());
						}
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return params;
	}
	
	/**
	 * Deletes every record for the login id and operation in props, whatever its token. LOGIN_ID
	 * must be readable as a long and OPERATION as a string; otherwise the exception is logged and
	 * nothing is removed.
	 */
	public static void clearSecureLink(JSONObject props)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), props.getLong("LOGIN_ID"), QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(tableName, "OPERATION"), props.getString("OPERATION"), QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, c);
			if (!dataObject.isEmpty()) {
				Iterator it = dataObject.getRows(tableName);
				while (it.hasNext()) {
					Row row = (Row) it.next();
					dataObject.deleteRow(row);
				}
				// The deletions take effect only when the modified data object is written back
				// here.
				CommonUtil.getPersistenceLite().update(dataObject);
			}
		}
		catch(Exception ex)
		{
			LOGGER.log(Level.WARNING, "Exception at clearSecureLink : ", ex);
		}
	}
	
	/**
	 * Reports only whether a record with this token and operation exists; expiry is not checked
	 * here. An error is reported the same way as no record.
	 */
	public static boolean isTokenExists(String token, String operation)
	{
		try{
			Criteria c = new Criteria(Column.getColumn(tableName, "KEY"),token, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn(tableName, "OPERATION"),operation, QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get(tableName, c);
			if (dataObject.isEmpty()) {
				return false;
			} else {
				return true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	

}
