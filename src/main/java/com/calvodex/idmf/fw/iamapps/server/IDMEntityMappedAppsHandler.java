/*
 * Lists the application configurations mapped to a policy for one user and works out the account
 * name that user has in each application. getPolicyMappedAppList reads IDMFAppConfig rows for the
 * policy's config ids and turns each into a JSON record with its modules, SAML URL, host or domain
 * and mapped user name. getMappedUserAccounts filters that list by operation and by whether an
 * account name can be found. For auto-linked configs, getMappedUserName builds the name from
 * directory attributes in priority order, may Base64-encode it for Office 365 SAML, and may append
 * a domain from getEmailSuffix. isUserFoundInApp asks a provider class, loaded by reflection,
 * whether an account exists, and isSSOModuleEnabledForEntity checks the SSO bit of enabled configs
 * mapped to a policy.
 */
package com.calvodex.idmf.fw.iamapps.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;
import com.calvodex.idmf.fw.iamapps.server.sso.SSOSAMLUtil;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

/**
 * Holds only static methods; the logger is the only shared state.
 */
public class IDMEntityMappedAppsHandler extends IDMConstants{
	private static Logger logger = Logger.getLogger("IDMFLogger");
	
	/**
	 * Any exception, including a missing DIRECTORY_TYPE_ID, LOGIN_ID or LOGON_NAME in userDetails,
	 * ends the loop; it is logged at INFO and the records built so far are returned.
	 */
	public static JSONArray getPolicyMappedAppList(Long policyId, JSONObject userDetails)
	{
		logger.log(Level.INFO, "Getting Mapped app user accounts starts...");
		JSONArray mappedAppList = new JSONArray();
		try{
			int count = 0;
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			ArrayList appConfigIdList = idmApplicationsImpl.getMappedAppConfigIds("POLICY",policyId);
			Long[] appConfigIds = (Long[]) appConfigIdList.toArray(new Long[appConfigIdList.size()]);
			Criteria crit = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"),appConfigIds,QueryConstants.IN,false);
			DataObject dO = CommonUtil.getPersistence().get("IDMFAppConfig",crit);
			Iterator it = dO.getRows("IDMFAppConfig");
			while(it.hasNext()){
				// Turned off only for an "ad" auto-linked config whose provider reports that the
				// user is absent.
				Boolean addHost = true;
				Row row = (Row)it.next();
				Long appConfigId = (Long)row.get("APP_CONFIG_ID");
				Long appId = (Long)row.get("APP_ID");
				String providerName = (String)IDMAppHandler.getAppDetails(appId,"DISPLAY_NAME");
				String appName = (String)IDMAppHandler.getAppDetails(appId,"APP_NAME");
				
				Boolean isAutoLink = (Boolean)IDMAttributeHandler.getAccMappingProperty(appConfigId,userDetails.getLong("DIRECTORY_TYPE_ID") ,"IS_AUTO_LINKING_ENABLED");
				
				String configuredModules = "";
				// MODULES is stored as a decimal string bitmask; a value that does not parse stops
				// the whole listing through the outer catch.
				Long iamModulesConfigBit = Long.parseLong(IDMAppHandler.getAppConfigParams(appConfigId, "MODULES"));
				
				Long ssoModuleBit = IDMAppHandler.getModuleBitValue("SSO");
				// A bit counts as set only when all of its bits are present; for example, if SSO
				// were 1 and PASSWORD_SYNC 2, a value of 3 would give "SSO,PASSWORD_SYNC".
				if((iamModulesConfigBit & ssoModuleBit) == ssoModuleBit)
				{
					configuredModules+="SSO";
				}
				
				Long pwdSyncBit = IDMAppHandler.getModuleBitValue("PASSWORD_SYNC");
				if((iamModulesConfigBit & pwdSyncBit) == pwdSyncBit)
				{
					if(!configuredModules.equals(""))
					{
						configuredModules+=",";
					}
					configuredModules+="PASSWORD_SYNC";
				}
				
				JSONObject appConfigProps = new JSONObject();
				appConfigProps.put("APP_CONFIG_ID", appConfigId);
				appConfigProps.put("APP_ID", appId);
				appConfigProps.put("APP_NAME", appName);
				appConfigProps.put("PROVIDER_NAME", providerName);
				
				String applicationName = (String)row.get("APPLICATION_NAME");
				appConfigProps.put("APPLICATION_NAME", applicationName);
				appConfigProps.put("ICON_STYLE", (String)IDMAppHandler.getAppDetails(appId, "ICON_STYLE"));
				appConfigProps.put("SP_BIG_ICON", (String)row.get("SP_BIG_ICON"));
				appConfigProps.put("MODULES", configuredModules);
				appConfigProps.put("CONFIGURED_MODULES_BIT", iamModulesConfigBit);
				appConfigProps.put("IS_AUTO_LINKING_ENABLED", isAutoLink);
				String mappedUserName = "-";
				// Without auto-linking, the name is the linked account's user name, or "-" when no
				// account is linked.
				if(!isAutoLink)
				{
					appConfigProps.put("AUTH_MODE", IDMAppHandler.getAuthMode(appId));
					IDMApplicationsInterface idmApplicationsInterface = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
					Boolean isAccountLinked = idmApplicationsInterface.isAccountLinked(userDetails.getLong("LOGIN_ID"),appConfigId);
					if(isAccountLinked)
					{
						mappedUserName = idmApplicationsInterface.getLinkedAccountUserName(userDetails.getLong("LOGIN_ID"),appConfigId);
					}
					appConfigProps.put("IS_ACCOUNT_LINKED", isAccountLinked);
				}
				else
				{
					// With auto-linking, the name is derived from directory attributes and may be
					// null when that lookup fails.
					mappedUserName = getMappedUserName(appConfigId,userDetails.getLong("LOGIN_ID"),userDetails.getLong("DIRECTORY_TYPE_ID"),userDetails.getString("LOGON_NAME"));
				}
				if(configuredModules.contains("SSO"))
				{
					String samlUrl = IDMAppHandler.getSamlConfigProps(appConfigId).optString("SAML_URL");
					// For google, the mapped user name is appended to the SAML URL.
					if(appName.equals("google"))
					{
						samlUrl+=mappedUserName;
					}
					appConfigProps.put("SAML_URL", samlUrl);
				}
				appConfigProps.put("MAPPED_USER_NAME", mappedUserName);
				appConfigProps.put("DISP_USER_NAME", StrUtil.htmlEscape(mappedUserName));
				appConfigProps.put("DISP_APPLICATION_NAME", StrUtil.htmlEscape(applicationName));
				
				Long suppModulesBitForApp = (Long)IDMAppHandler.getAppProperty(appId, "SUPPORTED_MODULES_BIT");
				String hostLabelName = "idm.iamapps.app_config.fields.system_name";
				String hostName = "";
				// The choice uses the app's supported-modules bit, not the configured one; such
				// apps, plus "ad" and "dynamicscrm", show DOMAIN_NAME under a domain label, and
				// the rest show HOST_NAME.
				if((suppModulesBitForApp & ssoModuleBit) == ssoModuleBit || appName.equals("ad") || appName.equals("dynamicscrm") )
				{
					hostLabelName = "idm.iamapps.assign_policy.domain_name";
					hostName = IDMAppHandler.getAppConfigParams(appConfigId, "DOMAIN_NAME");
					appConfigProps.put("DOMAIN_NAME", hostName);
				}
				else
				{
					hostName = IDMAppHandler.getAppConfigParams(appConfigId, "HOST_NAME");
				}
				
				appConfigProps.put("HOST_LABEL_NAME", hostLabelName);
				appConfigProps.put("HOST_NAME", hostName);
				if(appName.equalsIgnoreCase("ad"))
				{
					// isUserFoundInApp reads PROVIDER_CLASS, USERNAME and DOMAIN_NAME from this
					// record; DOMAIN_NAME is already set because "ad" takes the domain branch
					// above.
					appConfigProps.put("PROVIDER_CLASS", IDMAppHandler.getPasswordSyncProperty(appId, "AUTHENTICATION_CLASS"));
					appConfigProps.put("USERNAME", mappedUserName);
					
					if(isAutoLink)
					{
						if(isUserFoundInApp(appConfigProps) == false){
							addHost = false;
						}
					}
					
					// isUserFoundInApp copies TARGET_USER_NAME back when the provider supplies
					// one, and that name is then displayed in place of the mapped one.
					if(appConfigProps.has("TARGET_USER_NAME"))
					{
						appConfigProps.put("DISP_USER_NAME", StrUtil.htmlEscape(appConfigProps.getString("TARGET_USER_NAME")));
					}
				}
				if(addHost)
					mappedAppList.put(count++, appConfigProps);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception :: ", e);
		}
		logger.log(Level.INFO, "Getting Mapped app user accounts ends...");
		return mappedAppList;
	}
	
	/**
	 * Skips records whose MODULES is exactly "SSO" (an "SSO,PASSWORD_SYNC" record is kept). For
	 * "unlock" it also skips the listed cloud and database apps, and it keeps a record only when a
	 * USERNAME can be set for it.
	 */
	public static JSONArray getMappedUserAccounts(Long policyId, JSONObject userDetails, String operation) 
	{
		JSONArray hosts = new JSONArray();
		try
		{
			IDMApplicationsInterface idmApplicationsInterface=IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			JSONArray hostList=getPolicyMappedAppList(policyId, userDetails);
			for (int cid=0;cid<hostList.length();cid++) {
				JSONObject host = hostList.getJSONObject(cid);
				if(host.has("MODULES"))
				{
					if(host.getString("MODULES").equals("SSO"))
					{
						continue;
					}
				}
				String appName = host.getString("APP_NAME");
				if ((appName.equals("google")
						||appName.equals("office365")
						||appName.equals("dynamicscrm")
					    ||appName.equals("salesforce")
					    ||appName.equals("zoho")
					    ||appName.equals("zendesk")
					    ||appName.equals("postgres")
						)&&(operation.equals("unlock")))
				{
					continue;
				}
				
				// Safe to cast because APP_CONFIG_ID was put as a Long when the record was built.
				long appConfigId=(Long) host.get("APP_CONFIG_ID");
				if (host.getBoolean("IS_AUTO_LINKING_ENABLED")){
					String autoLinkedUserName = getMappedUserName(appConfigId,userDetails.getLong("LOGIN_ID"),userDetails.getLong("DIRECTORY_TYPE_ID"),userDetails.getString("LOGON_NAME"));
					// A null from getMappedUserName falls back to the plain logon name.
					if(autoLinkedUserName != null)
					{
						host.put("USERNAME",autoLinkedUserName);
					}
					else
					{
						host.put("USERNAME",userDetails.getString("LOGON_NAME"));
					}
					
					if(!host.getString("APP_NAME").equalsIgnoreCase("ad"))
					{
						hosts.put(host);
					}
					else{
						// isUserFoundInApp returns true when the provider call fails, so an "ad"
						// record is dropped only on an explicit false.
						if(isUserFoundInApp(host)){
							hosts.put(host);
						}
					}
				}
				else
				{
					// Non-auto-linked configs are listed only when the user has a linked account
					// there.
					boolean isLinkedSaccount=idmApplicationsInterface.isAccountLinked(userDetails.getLong("LOGIN_ID"), appConfigId);
					if(isLinkedSaccount )
					{
						String userName=idmApplicationsInterface.getLinkedAccountUserName(userDetails.getLong("LOGIN_ID"), appConfigId);
						host.put("USERNAME", userName);
						hosts.put(host);
					}
				}							
			}
		}
		catch(Exception e){
			logger.log(Level.INFO,"Exception :: ",e);
		}
		logger.log(Level.INFO,"linkedaccounts ... ",hosts);	
		return hosts;
	}
	/**
	 * Method to obtain user name to which SSO would be enabled for the resource provided
	 * @param appConfigId
	 * @return the mapped user name, or null if no auto link is present or the lookup fails
	 */
	@SuppressWarnings("deprecation")
	public static String getMappedUserName(Long appConfigId, Long loginId, Long dirTypeId, String logonName, Boolean...forSSOSAML)
	{
		String mappedUserName = null;
		try{
			IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
			
			String directoryTagName = IDMAppHandler.getDirectoryTagName(dirTypeId);
			Boolean isAutoLinked = (Boolean)IDMAttributeHandler.getAccMappingProperty(appConfigId,dirTypeId,"IS_AUTO_LINKING_ENABLED");
			
			if(!isAutoLinked)
			{
				return mappedUserName;
			}
			
			Long appId = (Long)IDMAppHandler.getAppConfigProperty(appConfigId,"APP_ID");
			Long selModuleBit = Long.parseLong(IDMAppHandler.getAppConfigParams(appConfigId, "MODULES"));
			JSONArray mappedAttributes = IDMAttributeHandler.getMappedAttributeForDir(appConfigId, dirTypeId, IDMAppHandler.getSelModIdByPriority(selModuleBit),appId);
			// Sorting ascending by PRIORITY fixes the order in which attribute values are joined
			// below.
			JSONUtil.sortJSONArray(mappedAttributes, "PRIORITY", true);
			String[] srcAttributes = {};
			// The directory lookup fetches the non-custom attribute names plus the directory's
			// default source attribute.
			ArrayList <String> srcAttribNames = new ArrayList<String>();
			for(int i=0;i<mappedAttributes.length(); i++)
			{
				JSONObject attribDetails = mappedAttributes.getJSONObject(i);
				String attrName = attribDetails.getString("ATTRIBUTE_NAME");
				if(!attribDetails.getBoolean("IS_CUSTOM"))
				{
					srcAttribNames.add(attrName);
				}
			}
			srcAttribNames.add(idmApplicationsImpl.getDefaultDirSrcAttributeName(dirTypeId));
			srcAttribNames.toArray(srcAttributes);
			
			logger.log(Level.INFO,"Mapped Attributes ",mappedAttributes);
			JSONObject userAttrDetails = new JSONObject();
			// Only an ActiveDirectory directory is queried; for any other, userAttrDetails stays
			// empty, so no non-custom value is found.
			if(directoryTagName.equalsIgnoreCase("ActiveDirectory"))
			{
				userAttrDetails = idmApplicationsImpl.getMappedADUserDetails(loginId, logonName, srcAttribNames);
			}
			
			logger.log(Level.INFO,"Mapped User Details are ",userAttrDetails);
			mappedUserName = "";
			boolean isEmptyAttributes=true;
			String appName = (String) IDMAppHandler.getAppDetails(appId,"APP_NAME");
			Long configuredForModule = Long.parseLong(IDMAppHandler.getAppConfigParams(appConfigId, "MODULES"));
			Long ssoModuleBit = IDMAppHandler.getModuleBitValue("SSO");
			
			// Non-custom attributes add the user's value, and custom entries add their
			// ATTRIBUTE_NAME as literal text. For example, givenName, custom ".", sn with values
			// John and Smith give "John.Smith".
			for(int i=0;i<mappedAttributes.length(); i++)
			{
				JSONObject attribDetails = mappedAttributes.getJSONObject(i);
				String attrName = attribDetails.getString("ATTRIBUTE_NAME");
				if(!attribDetails.getBoolean("IS_CUSTOM"))
				{
					if(userAttrDetails.has(attrName))
					{
						if(userAttrDetails.getString(attrName).length() != 0)
						{
							isEmptyAttributes=false;
						}
						mappedUserName+=userAttrDetails.getString(attrName);
					}
				}
				else
				{
					mappedUserName+=attrName;
				}
				
				
				// This check runs after each attribute, on the name built so far, and only for an
				// SSO-configured office365 config when the caller passes true.
				if(forSSOSAML != null && forSSOSAML.length > 0 && forSSOSAML[0] &&
						appName.equals("office365")
						&& ((configuredForModule & ssoModuleBit) == ssoModuleBit) )
				{
					if(directoryTagName.equalsIgnoreCase("ActiveDirectory") && attrName.equals("objectGUID"))
					{
						// Takes the text between the first "{" and "}", parses it as a UUID, turns
						// it into bytes with SSOSAMLUtil.asByteArray and Base64-encodes them.
						mappedUserName= mappedUserName.substring(mappedUserName.indexOf("{")+1, mappedUserName.indexOf("}"));
						mappedUserName= Base64.getEncoder().encodeToString(SSOSAMLUtil.asByteArray(UUID.fromString(mappedUserName)));
					}
					else
					{
						// String.getBytes() uses the platform default charset.
						mappedUserName= Base64.getEncoder().encodeToString(mappedUserName.getBytes());
					}
					
				}
			}

			// Still true when no non-custom attribute had a non-empty value; if the default
			// attribute is also absent, getString throws and the method returns null.
			if(isEmptyAttributes)
			{
				logger.log(Level.INFO, "Empty attributes found so reverting to sAMAccountName");
				mappedUserName = userAttrDetails.getString(idmApplicationsImpl.getDefaultDirSrcAttributeName(dirTypeId));
			}
			
			
			JSONObject appConfigDetails = IDMAppConfigurationHandler.getAppConfigDetails(appConfigId);
			// HOST_NAME is used first, then DOMAIN_NAME, then an empty string.
			String appendDomainName = appConfigDetails.optString("HOST_NAME", appConfigDetails.optString("DOMAIN_NAME"));
			Object includeDomainName = IDMAttributeHandler.getAccMappingProperty(appConfigId, dirTypeId, "INCLUDE_DOMAIN_NAME");
			// A missing INCLUDE_DOMAIN_NAME property counts as including the domain; only an
			// explicit false skips it.
			Boolean excludeHostName = includeDomainName!=null ? !(Boolean)includeDomainName : false;
			
			if(!excludeHostName && !StrUtil.isValidEmailID(mappedUserName))
			{			
				mappedUserName= mappedUserName+"@"+getEmailSuffix(appendDomainName);		
			}

			logger.log(Level.INFO,"Mapped User Name is ",mappedUserName);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception :: ", e);		
			mappedUserName = null;
		}
		return mappedUserName;
	}
	
	/**
	 * Starts at true and stays true if any step fails (missing keys, unknown class, no public
	 * no-arg constructor or isUserFound(JSONObject) method), since failures are only logged. The
	 * provider may add TARGET_USER_NAME to the object it is given, and that value is copied back
	 * into host.
	 */
	public static Boolean isUserFoundInApp(JSONObject host)
	{
		Boolean isUserFoundInAd = true;
		try{
			JSONObject userDetails = new JSONObject();
			// optString with a null default gives null when USERNAME is absent, so END_USER_NAME
			// is tried next.
			String userName = host.optString("USERNAME", null);
			if(userName == null)
			{
				userName = host.getString("END_USER_NAME");
			}
			userDetails.put("END_USER_NAME", userName);
			userDetails.put("DOMAIN_NAME", host.getString("DOMAIN_NAME"));
			userDetails.put("IS_AUTO_LINKING_ENABLED", host.getString("IS_AUTO_LINKING_ENABLED"));
			userDetails.put("APP_CONFIG_ID", host.getString("APP_CONFIG_ID"));
			userDetails.put("APP_ID", host.getString("APP_ID"));
			Class providerHandler= Class.forName(host.getString("PROVIDER_CLASS"));
			Object obj = providerHandler.getConstructor().newInstance();
			Method action = providerHandler.getMethod("isUserFound",JSONObject.class); 
			isUserFoundInAd = (Boolean)action.invoke(obj,userDetails);
			
			if(userDetails.has("TARGET_USER_NAME"))
			{
				host.put("TARGET_USER_NAME", userDetails.getString("TARGET_USER_NAME"));
			}
		}
		catch (NoSuchMethodException ne) {
			logger.log(Level.INFO,"Exception :: ",ne);
		}
		catch (Exception e) {
			logger.log(Level.INFO,"Exception :: ",e);
		}
		return isUserFoundInAd;
	}
	/**
	 * Returns the URL's host when hostName parses as a URL, and otherwise returns hostName
	 * unchanged; for example, "mail.example.com" has no protocol and is returned as it is.
	 */
	public static String getEmailSuffix(String hostName)
	{
		String emailSuffix = hostName;
		try
		{
			URL url= new URL(hostName);
            emailSuffix = url.getHost();
            if(emailSuffix.indexOf("www") != -1)
            {
            	emailSuffix = emailSuffix.substring(emailSuffix.indexOf("www")+4);
                logger.log(Level.INFO,"Email suffix obtained from HostName ",emailSuffix);
            }
		}
		catch(MalformedURLException malURL)
		{
			logger.log(Level.INFO, "HostName was not in URL format and hence appending it as it is.");
		}
		
		return emailSuffix;
	}
	
	/**
	 * appConfigId is parsed as a Long, and a non-numeric value ends in false through the catch.
	 * Only the "POLICY" object type gathers mapped configs; any other type returns false.
	 */
	public static boolean isSSOModuleEnabledForEntity(String objectType, Long objectId, String appConfigId)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("IDMFAppConfig", "APP_CONFIG_ID"),Long.valueOf(appConfigId), QueryConstants.EQUAL,false);			
			// Only the single given config is queried, and only if it is enabled, so an empty
			// result means false.
			c=c.and(new Criteria(Column.getColumn("IDMFAppConfig", "IS_ENABLED"), Boolean.valueOf(true),QueryConstants.EQUAL,false));
			DataObject dataobject=CommonUtil.getPersistence().get("IDMFAppConfig",c);
			if(!dataobject.isEmpty())
			{
				ArrayList<Long> enabledAppConfigIds = new ArrayList<Long>();
				ArrayList<Long> mappedApps = new ArrayList<Long>();
				Iterator<Row> it = dataobject.getRows("IDMFAppConfig");
				while(it.hasNext())
				{
					enabledAppConfigIds.add(Long.valueOf(((Row)it.next()).get("APP_CONFIG_ID").toString()));
				}
				if(objectType.equalsIgnoreCase("POLICY"))
				{
					IDMApplicationsInterface idmApplicationsImpl = IDMAPIFactory.getInstance().getIdmApplicationsImpl();
					// The returned list decides which configs' MODULES parameters are checked
					// below.
					mappedApps = idmApplicationsImpl.getPolicyMappedAppConfigIds(objectId, enabledAppConfigIds);
				}
				
				if(mappedApps.size()==0)
				{
					return false;
				}
				
				Long[] appliedAppsArr = new Long[mappedApps.size()];
				c= new Criteria(Column.getColumn("IDMFAppConfigParams", "APP_CONFIG_ID"),(mappedApps.toArray(appliedAppsArr)), QueryConstants.IN,false);
				c=c.and(new Criteria(Column.getColumn("IDMFAppConfigParams", "PARAM_NAME"), "MODULES",QueryConstants.EQUAL,false));
				DataObject modulesParamsDO=CommonUtil.getPersistence().get("IDMFAppConfigParams",c);
				if(!modulesParamsDO.isEmpty())
				{
					for(it = modulesParamsDO.getRows("IDMFAppConfigParams"); it.hasNext();)						
					{
						Row row = (Row)it.next();
						// PARAM_VALUE is stored as a string, so it is parsed before the SSO bit is
						// tested; the first config with the bit set returns true.
						Long suppModuleBit=Long.parseLong((String) row.get("PARAM_VALUE"));
						Long ssoModuleBit = IDMAppHandler.getModuleBitValue("SSO");
						if((suppModuleBit & ssoModuleBit) == ssoModuleBit)
						{
							return true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "", e);
		}
		return false;
	}
}
