/*
 * Stores and reads per-configuration attribute mappings in three tables: directory source
 * attributes (IDMFDirectoryAttributeMapping), attributes sent in SAML responses
 * (IDMFSAMLResponseAttributeMapping), and account-linking settings (IDMFAppConfigAccLinkSettings).
 * Attribute names and IDs are converted by a handler class whose name is read from the
 * IDMFDirectoryTypes row for a directory type. That class is instantiated by reflection on every
 * conversion. When no rows are stored, most readers fall back to defaults built from application,
 * SAML or password-sync properties. Every method catches exceptions and logs them, then returns
 * null, false, an empty or partly built object, or nothing, so a failure usually looks the same to
 * the caller as missing data.
 */
package com.calvodex.idmf.fw.iamapps.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMAppAttributeInterface;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static methods and a logger, so no state is kept between calls apart from what the
 * persistence layer holds.
 */
public class IDMAttributeHandler extends IDMConstants
{
		
	/**
	 * Logger.getLogger returns the same instance for the same name, so these messages share one
	 * logger with any other class that asks for "IDMLogger".
	 */
	private static Logger logger = Logger.getLogger("IDMLogger");
		
	/**
	 * Adds one mapping row per element of selAttributes. Every element needs ATTRIBUTE_NAME, and
	 * PRIORITY is optional. Existing rows for the same config and directory type are left in
	 * place; flushMappedDirAttribDetails removes them by config and directory type. Rows are
	 * collected first and written in a single add, so an exception on any element means no row
	 * from this call is written.
	 */
	public static void setDirMappingAttribute(Long configId,Long dirTypeId,JSONArray selAttributes,Long moduleId)
	{
		try
		{
			DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
				
			for(int i=0; i<selAttributes.length(); i++)
			{
				JSONObject selAttrData = selAttributes.getJSONObject(i);
				Row r = new Row("IDMFDirectoryAttributeMapping");
				r.set("APP_CONFIG_ID", configId);
				r.set("DIRECTORY_TYPE_ID", dirTypeId);
				// getAttributeID turns the name into the handler's ID for this directory type. It
				// returns null when the handler cannot be found or throws, and that null is what
				// gets stored.
				r.set("ATTRIBUTE_ID", getAttributeID(dirTypeId, selAttrData.getString("ATTRIBUTE_NAME")));
				r.set("MODULE_ID", moduleId);
				// optLong gives 1 when PRIORITY is absent or not numeric, which matches the
				// priority used for default mappings.
				r.set("PRIORITY", selAttrData.optLong("PRIORITY",1));
				dataobject.addRow(r);
			}
			CommonUtil.getPersistence().add(dataobject);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while setting default source attribute details :: {0} ",e.getMessage());
		}
	}

	/**
	 * reqResponseAttributes is keyed by directory tag name, and each value is an array of objects
	 * that hold ATTRIBUTE_NAME and APP_ATTRIBUTE_NAME. For example,
	 * {"ActiveDirectory":[{"ATTRIBUTE_NAME":"mail","APP_ATTRIBUTE_NAME":"email"}]} yields one row.
	 * Every row from all keys is written in one add after both loops finish.
	 */
	public static void setReqSAMLResponseAttribute(Long configId, JSONObject reqResponseAttributes)
	{
		try
		{
			DataObject dataobject = CommonUtil.getPersistence().constructDataObject();
			
			for(Iterator it = reqResponseAttributes.keys(); it.hasNext();)
			{
				String directoryTagName = (String) it.next();
				JSONArray mappedAttrData = reqResponseAttributes.getJSONArray(directoryTagName);
				// Resolved once per tag name and shared by every row under that key.
				Long dirTypeId = getDirectoryTypeID(directoryTagName);
				
				for(int i=0; i<mappedAttrData.length(); i++)
				{
					JSONObject attrData = mappedAttrData.getJSONObject(i);
					Row r = new Row("IDMFSAMLResponseAttributeMapping");
					r.set("APP_CONFIG_ID", configId);
					r.set("DIRECTORY_TYPE_ID", dirTypeId);
					r.set("ATTRIBUTE_ID", getAttributeID(dirTypeId, attrData.getString("ATTRIBUTE_NAME")));
					r.set("APP_ATTRIBUTE_NAME", attrData.getString("APP_ATTRIBUTE_NAME"));
					dataobject.addRow(r);
				}
			}
			
			CommonUtil.getPersistence().add(dataobject);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while setting default source attribute details :: {0} ",e.getMessage());
		}
	}
	
	/**
	 * Inserts or updates the account linking row for a config and directory type. The lookup
	 * includes MODULE_ID when accMappingProps has it.
	 */
	public static void setAccMappingData(JSONObject accMappingProps)
	{
		try
		{
			// getLong throws when APP_CONFIG_ID or DIRECTORY_TYPE_ID is missing, so both are
			// required. The exception is only logged, and nothing is written.
			Criteria crit = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "APP_CONFIG_ID"), accMappingProps.getLong("APP_CONFIG_ID"), QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "DIRECTORY_TYPE_ID"), accMappingProps.getLong("DIRECTORY_TYPE_ID"), QueryConstants.EQUAL));
			if(accMappingProps.has("MODULE_ID"))
			{
				crit = crit.and(new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "MODULE_ID"), accMappingProps.getLong("MODULE_ID"), QueryConstants.EQUAL));
			}
			DataObject dobj = CommonUtil.getPersistence().get("IDMFAppConfigAccLinkSettings", crit);
			// No matching row, so a new one is inserted. Columns the caller did not supply are
			// taken from defaults computed for the config's application.
			if(dobj.isEmpty())
			{
				JSONObject defaultProps = new JSONObject();
				Long appId = (Long) IDMAppHandler.getAppConfigProperty(accMappingProps.getLong("APP_CONFIG_ID"), "APP_ID");
				// The module passed to the defaults is picked by getSelModIdByPriority from the
				// app's SUPPORTED_MODULES_BIT. It is not the MODULE_ID from accMappingProps.
				// fillDefaultAccMappingData fills only TARGET_ATTRIBUTE_NAME, INCLUDE_DOMAIN_NAME
				// and IS_AUTO_LINKING_ENABLED.
				fillDefaultAccMappingData(appId,defaultProps,IDMAppHandler.getSelModIdByPriority( (Long)IDMAppHandler.getAppProperty(appId, "SUPPORTED_MODULES_BIT"))); // fills the default props for the app
				Row row = new Row("IDMFAppConfigAccLinkSettings");
				List<String> columns = row.getColumns();
				
				for(String col : columns)
				{
					// JSONObject.get throws for a missing key. Any column that is in neither
					// accMappingProps nor the three defaults therefore aborts the insert, and the
					// failure is only logged.
					row.set(col, accMappingProps.has(col) ? accMappingProps.get(col) : defaultProps.get(col)); // takes from defaultProps if not present
				}
				dobj.addRow(row);
				CommonUtil.getPersistence().add(dobj);
			}
			else
			{
				// Without MODULE_ID in the criteria several rows can match, and only the first is
				// changed. Every key of accMappingProps is written as a column name, the lookup
				// keys included.
				Row row = dobj.getFirstRow("IDMFAppConfigAccLinkSettings");
				for(Iterator attributes = accMappingProps.keys(); attributes.hasNext();)
				{
					String columnName = (String) attributes.next();
					row.set(columnName, accMappingProps.get(columnName));
				}
				dobj.updateRow(row);
				CommonUtil.getPersistence().update(dobj);
			}
			
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while setting account mapping details : {0}", e.getMessage());
		}
	}
	
	/**
	 * A null or -1 config id means there is no saved configuration, so the application's defaults
	 * are used directly. Otherwise the stored rows are read, and that path also falls back to the
	 * defaults when nothing is stored.
	 */
	public static JSONArray getMappedAttributeForDir(Long appConfigId, Long dirTypeId, Long moduleId, Long appId)
	{
		JSONArray selAttribList = new JSONArray();
		try
		{
			if(appConfigId == null || appConfigId == -1)
			{		
				selAttribList = getDefaultDirMappedAttrForApp(appId, dirTypeId, moduleId);
			}
			else
			{
				selAttribList = getDirMappedAttrForConfig(appConfigId, appId, dirTypeId, moduleId);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception :: ",e);
		}
		return selAttribList;
	}
	
	/**
	 * Returns objects with ATTRIBUTE_NAME, IS_CUSTOM and PRIORITY, one per stored row for the
	 * config, directory type and module. Defaults are used only when no row exists at all. If rows
	 * exist but none resolves, the result is an empty array.
	 */
	public static JSONArray getDirMappedAttrForConfig(Long appConfigId, Long appId, Long dirTypeId, Long moduleId)
	{
		JSONArray selAttribList = new JSONArray();
		try
		{
			Criteria crit = new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping", "DIRECTORY_TYPE_ID"), dirTypeId,	QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping", "MODULE_ID"), moduleId,	QueryConstants.EQUAL));
			
			DataObject dO = CommonUtil.getPersistence().get("IDMFDirectoryAttributeMapping", crit);			
			
			if(!dO.isEmpty())
			{
				Iterator it=dO.getRows("IDMFDirectoryAttributeMapping");
				while(it.hasNext())
				{
					JSONObject attribData = new JSONObject();
					Row r = (Row)it.next();
					JSONObject attributeProps = getAttributeProps((Long) r.get("DIRECTORY_TYPE_ID"), (Long) r.get("ATTRIBUTE_ID"));
					// A row whose attribute ID the handler cannot resolve is skipped rather than
					// failing the whole list.
					if(attributeProps == null)
					{
						continue;
					}
					
					attribData.put("ATTRIBUTE_NAME", attributeProps.getString("ATTRIBUTE_NAME"));
					attribData.put("IS_CUSTOM", attributeProps.getBoolean("IS_CUSTOM"));
					attribData.put("PRIORITY", (Long) r.get("PRIORITY"));

					selAttribList.put(attribData);
				}
			}
			else
			{
				selAttribList = getDefaultDirMappedAttrForApp(appId, dirTypeId, moduleId);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception :: ",e);
		}
		return selAttribList;
	}
	
	/**
	 * Always yields at most one entry, with IS_CUSTOM false and PRIORITY 1, taken from a JSON of
	 * default attributes keyed by directory tag name. On any exception the array stays empty.
	 */
	public static JSONArray getDefaultDirMappedAttrForApp(Long appId, Long dirTypeId, Long moduleId)
	{
		JSONArray selAttribList = new JSONArray();
		try
		{
			JSONObject attribData = new JSONObject();
			JSONObject defaultDirAttrProps = null;
			String moduleName = IDMAppHandler.getModuleName(moduleId);
			
			// An unknown module (null name) is treated as password sync.
			if(moduleName == null)
			{
				moduleName =  "PASSWORD_SYNC";
			}
			
			if(moduleName.equalsIgnoreCase("SSO"))
			{
				// A positive app id reads the app's SAML properties. Otherwise the default comes
				// from the API factory's applications implementation.
				if(appId > 0)
				{
					defaultDirAttrProps = new JSONObject(IDMAppHandler.getSamlProps(appId).getString("DEFAULT_DIR_ATTRIB_MAPPING"));
				}
				else
				{
					String defDirAttrData = IDMAPIFactory.getInstance().getIdmApplicationsImpl().getDefaultDirSrcAttributesforApp();
					defaultDirAttrProps = new JSONObject(defDirAttrData);
				}
			}
			else if(moduleName.equalsIgnoreCase("PASSWORD_SYNC"))
			{
				defaultDirAttrProps = new JSONObject((String)IDMAppHandler.getPasswordSyncProperty(appId,"DEFAULT_DIR_ATTRIB_MAPPING"));
			}
			
			// For a module name other than SSO or PASSWORD_SYNC, defaultDirAttrProps is still null
			// here. The lookup then throws, and the caught exception leaves the result empty.
			String directoryTagName= IDMAppHandler.getDirectoryTagName(dirTypeId);
			// The defaults JSON has one object per directory tag name, for example
			// {"ActiveDirectory":{"ATTRIBUTE_NAME":"..."}}, and only its ATTRIBUTE_NAME is used.
			JSONObject dirAttrData = defaultDirAttrProps.getJSONObject(directoryTagName);
			
			attribData.put("ATTRIBUTE_NAME", dirAttrData.getString("ATTRIBUTE_NAME"));
			attribData.put("IS_CUSTOM", false);
			attribData.put("PRIORITY", 1);

			selAttribList.put(attribData);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception :: ",e);
		}
		return selAttribList;
	}
	
	/**
	 * Filters only by config id. When the config has rows for several directory types or modules,
	 * this returns TARGET_ATTRIBUTE_NAME from whichever row the iterator yields first. It returns
	 * null when there are no rows or on failure.
	 */
	public static String getMappedAttributeforApp(Long appConfigId)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("IDMFAppConfigAccLinkSettings", crit);
			if(dO.isEmpty())
			{
				return null;
			}
			
			Iterator it = dO.getRows("IDMFAppConfigAccLinkSettings");
			if(!it.hasNext())
			{
				return null;
			}
			
			Row row = (Row) it.next();
			return (String)row.get("TARGET_ATTRIBUTE_NAME");
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getAppAttribMapping ::{0} ",e.getMessage());
			return null;
		}
	}
	
	/**
	 * Reads IS_AUTO_LINKING_ENABLED from the first row for the config only. No rows give false. A
	 * null column value fails unboxing inside the try, which also gives false.
	 */
	public static boolean isAutoLinkingEnabledForApp(Long appConfigId)
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("IDMFAppConfigAccLinkSettings", crit);
			if(dO.isEmpty())
			{
				return false;
			}
			
			Iterator it = dO.getRows("IDMFAppConfigAccLinkSettings");
			if(!it.hasNext())
			{
				return false;
			}
			
			Row row = (Row) it.next();
			return (Boolean)row.get("IS_AUTO_LINKING_ENABLED");
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while isAutoLinkingEnabledForApp check ::{0} ",e.getMessage());
			return false;
		}
	}
	
	/**
	 * Returns the three account-linking keys from the row matching config, directory type and
	 * module. Defaults are used when no row matches. On an exception the object may come back
	 * empty or partly filled.
	 */
	public static JSONObject getAccountMappingData(Long configId, Long dirTypeId, Long appId, Long suppModId)
	{
		JSONObject eachAccMappingObj = new JSONObject();
		
		try
		{
			Criteria crit = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "DIRECTORY_TYPE_ID"), dirTypeId, QueryConstants.EQUAL));
			crit = crit.and(new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "MODULE_ID"), suppModId, QueryConstants.EQUAL));
			DataObject dO = CommonUtil.getPersistence().get("IDMFAppConfigAccLinkSettings", crit);
			
			if(!dO.isEmpty())
			{
				Row row = dO.getRow("IDMFAppConfigAccLinkSettings");
						
				eachAccMappingObj.put("TARGET_ATTRIBUTE_NAME", (String)row.get("TARGET_ATTRIBUTE_NAME"));
				eachAccMappingObj.put("INCLUDE_DOMAIN_NAME", (Boolean)row.get("INCLUDE_DOMAIN_NAME"));
				eachAccMappingObj.put("IS_AUTO_LINKING_ENABLED", (Boolean)row.get("IS_AUTO_LINKING_ENABLED"));
			}
			else
			{
				fillDefaultAccMappingData(appId, eachAccMappingObj, suppModId);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getAppAttribMapping ::{0} ",e.getMessage());
		}
		
		return eachAccMappingObj;
	}
	
	/**
	 * Matches on config and directory type without a module, and reads the named column from the
	 * first row. It returns null when there is no row, when the column is not set, or on failure.
	 */
	public static Object getAccMappingProperty(Long configId, Long dirTypeId,String propName)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "APP_CONFIG_ID"),configId,QueryConstants.EQUAL);				
			Criteria c1 = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "DIRECTORY_TYPE_ID"),dirTypeId,QueryConstants.EQUAL);
			c = c.and(c1);
			DataObject dataobject = CommonUtil.getPersistence().get("IDMFAppConfigAccLinkSettings", c);
			
			if(dataobject.isEmpty())
			{
				return null;
			}
			Row r = dataobject.getFirstRow("IDMFAppConfigAccLinkSettings") ;
			return r.get(propName);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"",e);
			return null;
		}
	}
	
	/**
	 * Writes defaults into accMappingObj. With a null or non-positive appId the values are
	 * "username", domain included, and auto-linking on. All three puts come after every lookup, so
	 * an exception leaves accMappingObj unchanged, which the insert path of setAccMappingData then
	 * cannot fill.
	 */
	public static void fillDefaultAccMappingData(Long appId, JSONObject accMappingObj, Long suppModId)
	{
		try
		{
			String targetAttributeName = "username";
			Boolean includeDomainName = true;

			if( (appId != null) && appId > 0)
			{
				String appName = IDMAppHandler.getAppName(appId);
				// Unboxing throws when EXCLUDE_DOMAIN_NAME_BY_DEF is null. A stored true gives
				// includeDomainName false.
				includeDomainName =  !(Boolean) IDMAppHandler.getAppProperty(appId, "EXCLUDE_DOMAIN_NAME_BY_DEF");
				// For this one app name, password sync always includes the domain, overriding the
				// app property.
				if(appName.equalsIgnoreCase("office365") && (IDMAppHandler.getModuleName(suppModId).equalsIgnoreCase("PASSWORD_SYNC")) )
				{
					includeDomainName = true;
				}
				// The default target is the entry under key "1" of the app's DEF_APP_ATTRIB_LIST
				// JSON, the same entry getDefaultAppAttribute returns.
				targetAttributeName = (new JSONObject( (String) IDMAppHandler.getAppProperty(appId, "DEF_APP_ATTRIB_LIST"))).getString("1");
			}

			accMappingObj.put("TARGET_ATTRIBUTE_NAME", targetAttributeName);
			accMappingObj.put("INCLUDE_DOMAIN_NAME", includeDomainName);
			accMappingObj.put("IS_AUTO_LINKING_ENABLED", true);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getAppAttribMapping default props ::{0} ",e.getMessage());
		}
	}
		
	/**
	 * Builds a map from directory attribute name to application attribute name for the config and
	 * directory type. It returns null when nothing is stored or on failure, and an empty object
	 * when every row is unresolved. If two rows resolve to the same directory attribute, the later
	 * row's value replaces the earlier one.
	 */
	public static JSONObject getReqSAMLResponseAttributes(Long appConfigId, Long dirTypeId) 
	{
		try
		{
			Criteria crit = new Criteria(Column.getColumn("IDMFSAMLResponseAttributeMapping", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("IDMFSAMLResponseAttributeMapping", "DIRECTORY_TYPE_ID"), dirTypeId,	QueryConstants.EQUAL));
			
			DataObject dO = CommonUtil.getPersistence().get("IDMFSAMLResponseAttributeMapping", crit);			
			if(dO.isEmpty())
			{
				return null;
			}
			JSONObject reqAttribList = new JSONObject();
			Iterator it = dO.getRows("IDMFSAMLResponseAttributeMapping");
			while(it.hasNext())
			{
				Row r = (Row)it.next();
				JSONObject attributeProps = getAttributeProps((Long) r.get("DIRECTORY_TYPE_ID"), (Long) r.get("ATTRIBUTE_ID"));
				if(attributeProps == null)
				{
					continue;
				}
				reqAttribList.put(attributeProps.getString("ATTRIBUTE_NAME"), (String) r.get("APP_ATTRIBUTE_NAME"));
			}
			return reqAttribList;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception :: ",e);
			return null;
		}
	}

	/**
	 * tableName must have an APP_ID column, and defaultAttribColumn must hold a JSON string. Only
	 * the first row for the app is used. The result is an empty object when there is no row, the
	 * column is null, or parsing fails.
	 */
	public static JSONObject getDefaultAttribForModule(Long appId,String tableName,String defaultAttribColumn)
	{
		JSONObject attribDetails = new JSONObject();
		try
		{
			Criteria c = new Criteria(Column.getColumn(tableName, "APP_ID"),appId,QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get(tableName, c);
			if(!dO.isEmpty())
			{
				Row r=dO.getFirstRow(tableName);
				if(r.get(defaultAttribColumn) != null) {
					attribDetails = new JSONObject((String)r.get(defaultAttribColumn));
				}

			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"",e);
			logger.log(Level.INFO,"Exception :: ",e);
		}
		return attribDetails;
	}
	
	/**
	 * Returns a map whose keys and values are the same attribute names. An app named "ad" takes
	 * the ActiveDirectory directory's attribute list. A non-positive id gives only "username". The
	 * result is null when no properties row exists, on failure, or for a null appId, since the
	 * comparison then throws.
	 */
	public static JSONObject getAttributeListForApplication(Long appId)
	{
		JSONObject appAttribList = null;
		try
		{
			if(appId > 0)
			{
				if (IDMAppHandler.getAppDetails(appId, "APP_NAME").toString().equalsIgnoreCase("ad"))
				{
					appAttribList = getAttributeListForDirectory(IDMAppHandler.getDirectoryTypeID("ActiveDirectory"));
				}
				else
				{
					Criteria crit =  new Criteria(Column.getColumn("IDMFApplicationProps", "APP_ID"), appId, QueryConstants.EQUAL);
					DataObject dO = CommonUtil.getPersistence().get("IDMFApplicationProps", crit);
					if(!dO.isEmpty())
					{
						for(Iterator it=dO.getRows("IDMFApplicationProps"); it.hasNext();)
						{
							Row row=(Row)it.next();
							// Only the values of DEF_APP_ATTRIB_LIST matter. For example
							// {"1":"username","2":"mail"} becomes
							// {"username":"username","mail":"mail"}. Because the map is recreated
							// for each row, the last row wins.
							JSONObject defAppAttr = new JSONObject((String)row.get("DEF_APP_ATTRIB_LIST"));
							appAttribList = new JSONObject();
							for(Iterator<String> keys = defAppAttr.keys(); keys.hasNext(); )
							{
								String attrName = defAppAttr.getString(keys.next());
								appAttribList.put(attrName, attrName);
							}
						}
					}
				}
			}
			else
			{
				appAttribList = new JSONObject();
				appAttribList.put("username", "username");		
			}
	}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception :: ",e);
		}
		
		return appAttribList;
	}
	
	/**
	 * Returns the "1" entry of DEF_APP_ATTRIB_LIST, taken from the last properties row for the
	 * app. It is null when there is no row, no such key, or any failure.
	 */
	public static String getDefaultAppAttribute(Long appId)
	{
		String defaultAppAttribute = null;
		try
		{
			Criteria crit =  new Criteria(Column.getColumn("IDMFApplicationProps", "APP_ID"), appId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("IDMFApplicationProps", crit);
			if(!dO.isEmpty())
			{
				for(Iterator it=dO.getRows("IDMFApplicationProps"); it.hasNext();)
				{
					Row row=(Row)it.next();
					JSONObject appAttribList = new JSONObject((String)row.get("DEF_APP_ATTRIB_LIST"));
					defaultAppAttribute = appAttribList.getString("1");
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getAppAttribList : ",e.getMessage());
		}
		return defaultAppAttribute;
	}
	
	/**
	 * Returns the whole DEF_APP_ATTRIB_LIST object of the last properties row, or an empty object
	 * when there is none or parsing fails.
	 */
	public static JSONObject getDefaultAppAttributeList(Long appId)
	{
		JSONObject appAttribList = new JSONObject();
		try
		{
			Criteria crit =  new Criteria(Column.getColumn("IDMFApplicationProps", "APP_ID"), appId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("IDMFApplicationProps", crit);
			if(!dO.isEmpty())
			{
				for(Iterator it=dO.getRows("IDMFApplicationProps"); it.hasNext();)
				{
					Row row=(Row)it.next();
					appAttribList = new JSONObject((String)row.get("DEF_APP_ATTRIB_LIST"));
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getAppAttribList : ",e.getMessage());
		}
		return appAttribList;
	}
	
	/**
	 * Each of these handler delegates loads a fresh handler for the directory type. If no handler
	 * is found, the call on null throws and the method returns null.
	 */
	public static JSONObject getDefaultSAMLResponseAttributes(Long dirTypeId)
	{
		try
		{
			IDMAppAttributeInterface directoryAttributeHandler = getAttributeHandlerImpl(dirTypeId);
			return directoryAttributeHandler.getDefReqSAMLRespAttributes();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception :: ",e);
			return null;
		}	
	}
	
	public static JSONObject getAttributeListForDirectory(Long dirTypeId)
	{
		try
		{
			IDMAppAttributeInterface directoryAttributeHandler = getAttributeHandlerImpl(dirTypeId);
			return directoryAttributeHandler.getAttributesList();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception :: ",e);
			return null;
		}	
	}
	
	/**
	 * getDirMappedAttrForConfig and getReqSAMLResponseAttributes use a null result here to skip a
	 * row. The returned object must carry ATTRIBUTE_NAME, and IS_CUSTOM for the first of those
	 * callers.
	 */
	public static JSONObject getAttributeProps(Long dirTypeId, Long attrId)
	{
		try
		{
			IDMAppAttributeInterface directoryAttributeHandler = getAttributeHandlerImpl(dirTypeId);
			return directoryAttributeHandler.getAttributeProps(attrId);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception :: ",e);
			return null;
		}
	}
	
	/**
	 * Inverse of getAttributeProps. Both the write paths and isAttributeMappedForSource depend on
	 * it, and a null result means the name could not be resolved.
	 */
	public static Long getAttributeID(Long dirTypeId, String attrName)
	{
		try
		{
			IDMAppAttributeInterface directoryAttributeHandler = getAttributeHandlerImpl(dirTypeId);
			return directoryAttributeHandler.getAttributeId(attrName);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception :: ",e);
			return null;
		}
	}
	
	/**
	 * Looks up the numeric type by TAG_NAME, the same string used as keys in the SAML mapping
	 * input and the default-mapping JSON. It is null when no row matches.
	 */
	public static Long getDirectoryTypeID(String dirName)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("IDMFDirectoryTypes", "TAG_NAME"),dirName,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFDirectoryTypes", c);
			if(dataObj.isEmpty())
			{
				return null;
			}
			Row row = dataObj.getRow("IDMFDirectoryTypes");
			return (Long)row.get("DIRECTORY_TYPE_ID");
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception :: ",e);
			return null;
		}
	}
	
	/**
	 * Every call runs a query and instantiates the class named in ATTRIBUTE_HANDLER_CLASS through
	 * its no-argument constructor. A missing row gives null. A class that cannot be loaded or
	 * created, or that does not implement IDMAppAttributeInterface, throws and also yields null.
	 */
	public static IDMAppAttributeInterface getAttributeHandlerImpl(Long dirTypeId)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("IDMFDirectoryTypes", "DIRECTORY_TYPE_ID"),dirTypeId,QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("IDMFDirectoryTypes", c);
			if(dataObj.isEmpty())
			{
				return null;
			}
			Row row = dataObj.getRow("IDMFDirectoryTypes");
			String attrHandler = (String)row.get("ATTRIBUTE_HANDLER_CLASS");
			return (IDMAppAttributeInterface)Class.forName(attrHandler).newInstance();
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception :: ",e);
			return null;
		}
	}
	
	/**
	 * Deletes directory mapping rows for the config and directory type across every module, not
	 * only one. The first log message is written for any exception.
	 */
	public static void flushMappedDirAttribDetails(Long appConfigId, Long dirTypeId) 
	{
		Criteria c = null;
		try
		{
			c = new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping","APP_CONFIG_ID"),appConfigId, QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping","DIRECTORY_TYPE_ID"), dirTypeId, QueryConstants.EQUAL));

			CommonUtil.getPersistence().delete(c);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Wrong application ID");
			logger.log(Level.INFO,"Exception :: ",e);
		}
	}
	
	/* -- account linking part -- */
	public static boolean isAttributeMappedInAccountLinking(String directoryTagName, String appName, String attributeName)
	{
		boolean isMapped = false;
		try
		{
			isMapped = isAttributeMappedForSource(directoryTagName, attributeName);
			if(!isMapped)
			{
				isMapped = isAttributeMappedForTarget(appName, attributeName);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Exception in isAttributeMapped :: ", e);
		}
		
		return isMapped;
	}
	
	public static boolean isAttributeMappedForSource(String dirTagName, String attributeName)
	{
		boolean isMapped = false;
		try
		{
			Long dirTypeId = getDirectoryTypeID(dirTagName);
			if(dirTypeId != null)
			{
				isMapped = isAttributeMappedForSource(dirTypeId, attributeName);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Exception in isAttributeMappedForSource :: ", e);
		}
		
		return isMapped;
	}
	
	/**
	 * No config filter, so a mapping in any configuration counts. This query uses
	 * getPersistenceLite, while the rest of the class uses getPersistence.
	 */
	public static boolean isAttributeMappedForSource(Long dirTypeId, String attributeName)
	{
		boolean isMapped = false;
		try
		{
			Long attrId = getAttributeID(dirTypeId, attributeName);
			if(attrId != null)
			{
				Criteria crit = new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping", "DIRECTORY_TYPE_ID"), dirTypeId, QueryConstants.EQUAL);
				crit =crit.and(new Criteria(Column.getColumn("IDMFDirectoryAttributeMapping", "ATTRIBUTE_ID"), attrId, QueryConstants.EQUAL));
				
				DataObject obj = CommonUtil.getPersistenceLite().get("IDMFDirectoryAttributeMapping", crit);
				if(!obj.isEmpty())
				{
					isMapped = true;
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Exception in isAttributeMappedForSource :: ", e);
		}
		
		return isMapped;
	}
	
	/**
	 * Collects every config id of the named app and matches them with one IN query, combined with
	 * the target attribute name. An app with no configs gives false without querying.
	 */
	public static boolean isAttributeMappedForTarget(String appName, String attributeName)
	{
		boolean isMapped = false;
		try
		{
			List<Long> appConfigIdList = IDMAppHandler.getAppConfigIds(appName);
			if( (appConfigIdList != null) && !(appConfigIdList.isEmpty()) )
			{
				Long[] appConfigIds = appConfigIdList.toArray(new Long[appConfigIdList.size()]);

				Criteria crit = new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "APP_CONFIG_ID"), appConfigIds, QueryConstants.IN);
				crit =crit.and(new Criteria(Column.getColumn("IDMFAppConfigAccLinkSettings", "TARGET_ATTRIBUTE_NAME"), attributeName, QueryConstants.EQUAL));
				
				DataObject obj = CommonUtil.getPersistenceLite().get("IDMFAppConfigAccLinkSettings", crit);
				if(!obj.isEmpty())
				{
					isMapped = true;
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING, "Exception in isAttributeMappedForTarget :: ", e);
		}
		
		return isMapped;
	}
	/* -- Ends account linking part -- */
}
