package com.calvodex.adssp.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes VPN data across three tables: the provider list, a single settings row and
 * per-provider parameter rows. Every method catches its own exceptions and returns an empty or
 * default value instead of throwing.
 */
public class VPNSettingsHandler {

	private static Logger logger = Logger.getLogger(VPNSettingsHandler.class.getName());
	public static final String VPN_PROVIDERS = "VPN_PROVIDERS";
	public static final String VPN_PROVIDER_SETTINGS = "VPN_PROVIDER_SETTINGS";
	public static final String VPN_PARAMS = "VPN_PARAMS";
	public static final String VPN_TYPE_VS_PARAM = "VPN_TYPE_VS_PARAM";

	//DB - Tables and Columns
	public static final String VPN_PROVIDER_TABLE = "ADSVPNProvider";
	public static final String VPN_SETTINGS_TABLE = "ADSVPNProviderSettings";
	public static final String VPN_PROVIDER_PARAMS = "ADSVPNProviderParams";

	public static final String VPN_PROVIDER_ID = "VPN_PROVIDER_ID";
	public static final String PRIORITY = "PRIORITY";
	public static final String VPN_NAME = "VPN_NAME";
	public static final String VPN_DISPLAY_NAME = "VPN_DISPLAY_NAME";
	public static final String VPN_TYPE = "VPN_TYPE";
	public static final String ADSVPNPROVIDER_ID = "ADSVPNProvider_ID";
	public static final String IS_VPN_ENABLED = "IS_VPN_ENABLED";
	public static final String VPN_SERVER_NAME = "VPN_SERVER_NAME";
	public static final String VPN_PORT_NO = "VPN_PORT_NO";
	public static final String PROVIDER_CONFIG_ID = "PROVIDER_CONFIG_ID";
	public static final String PARAM_NAME = "PARAM_NAME";
	public static final String PARAM_VALUE = "PARAM_VALUE";

	//DB - VPN supported Params(Server) and custom VPN object keys(client)
	public static final String VPN_CLIENT_LOCATION = "VPN_CLIENT_LOCATION";
	public static final String CONNECT_CMD = "CONNECT_CMD";
	public static final String DISCONNECT_CMD = "DISCONNECT_CMD";
	public static final String PRE_SHARED_KEY = "PRE_SHARED_KEY";
	public static final String VPN_GROUP_NAME = "VPN_GROUP_NAME";
	public static final String VPN_DOMAIN_NAME = "VPN_DOMAIN_NAME";

	public static final String CUSTOM_VPN = "CUSTOM_VPN";

	public static final String VPN_REALM_NAME = "VPN_REALM_NAME";

	// Parameters stored for each VPN type, indexed by the type value
	public final static String[][] VPN_TYPE_VS_PARAMS = {
			{VPN_CLIENT_LOCATION,CONNECT_CMD, DISCONNECT_CMD},
			{VPN_CLIENT_LOCATION},
			{PRE_SHARED_KEY},
			{VPN_GROUP_NAME, VPN_CLIENT_LOCATION},
			{VPN_DOMAIN_NAME, VPN_CLIENT_LOCATION},
			{VPN_CLIENT_LOCATION},
			{VPN_CLIENT_LOCATION, CONNECT_CMD}
	};


	/**
	 * Retrieve VPN providers matching the given criteria, sorted by priority
	 * @return - returns the matching VPN providers (JSONArray)
	 **/
	public static JSONArray getVPNProviders( Criteria crit ) {

		JSONArray providersList = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl( new Table( VPN_PROVIDER_TABLE ) );
			query.setCriteria( crit );
			query.addSelectColumn(Column.getColumn(VPN_PROVIDER_TABLE, "*"));
			// Ascending, so the lowest PRIORITY comes first.
			query.addSortColumn(new SortColumn(Column.getColumn(VPN_PROVIDER_TABLE, PRIORITY), true));
			DataObject obj = CommonUtil.getPersistenceLite().get( query );
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows(VPN_PROVIDER_TABLE );
				while ( it.hasNext() ) {
					Row r = ( Row ) it.next();
					providersList.put( DBUtil.getAsJSON( r ) );
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return providersList;
	}

	/**
	 * Retrieve all VPN providers
	 * @return - returns all VPN providers
	 **/
	public static JSONArray getVPNProviders() {
		 // The cast selects the Criteria overload over the Long one. A null criteria matches every
		 // provider.
		 return getVPNProviders( (Criteria) null );
	}

	/**
	 * Retrieve VPN provider based on provider id
	 * @return - returns VPN provider
	 **/
	public static JSONArray getVPNProviders( Long providerId ) {
		JSONArray providerList = new JSONArray();
		try{
			providerList = getVPNProviders(  new Criteria(Column.getColumn(VPN_PROVIDER_TABLE, VPN_PROVIDER_ID), providerId, QueryConstants.EQUAL ) );
		}catch (Exception e) {
			e.printStackTrace();
		}
		return providerList;
	}


	/**
	 * Retrieve any required column value of VPN provider based on provider id
	 * @param long provider id
	 * @return - returns VPN provider column value
	 **/
	public static Object getVPNProviderColumnValue( long providerId, String columnName ) {
		try {
			Criteria crit = new Criteria(Column.getColumn(VPN_PROVIDER_TABLE, VPN_PROVIDER_ID), providerId, QueryConstants.EQUAL);
			DataObject obj= CommonUtil.getPersistence().get( VPN_PROVIDER_TABLE, crit );
			if (obj.isEmpty()) {
				// Returns "" rather than null when no row matches or on any error. A null column
				// value is passed through as null.
				return "";
			} else {
				Iterator it = obj.getRows(VPN_PROVIDER_TABLE );
				if ( !it.hasNext() ) {
					return "";
				} else {
					Row r=(Row)it.next();
					return r.get( columnName );
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}


	/**
	 * Retrieve VPN provider configured settings
	 * @return - returns VPN provider configuration details (JSONObject)
	 **/
	public static JSONObject getVPNProviderSettings() {
		JSONObject providerSettings = new JSONObject();
		try{
			// Every row overwrites the same keys, so only the last row's values are returned.
			DataObject obj = CommonUtil.getPersistence().get(VPN_SETTINGS_TABLE, (Criteria) null );
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows( VPN_SETTINGS_TABLE );
				while ( it.hasNext() ) {
					Row r = ( Row ) it.next();
					long providerId = (Long) r.get(ADSVPNPROVIDER_ID);
					providerSettings.put(VPN_PROVIDER_ID ,  providerId);
					providerSettings.put(IS_VPN_ENABLED,  r.get(IS_VPN_ENABLED));
					providerSettings.put(VPN_SERVER_NAME,  r.get(VPN_SERVER_NAME));
					providerSettings.put(VPN_PORT_NO,  r.get(VPN_PORT_NO));
					// VPN_TYPE is returned as a string, such as "3", not as a number.
					providerSettings.put(VPN_TYPE, Long.toString((Long)getVPNProviderColumnValue( providerId, VPN_TYPE ))  );
					providerSettings.put(VPN_PARAMS, getVPNProviderSettingsParams( providerId ));
				}
			}
			else {
				// With no settings row, only IS_VPN_ENABLED=false is returned and there is no
				// provider id.
				providerSettings.put(IS_VPN_ENABLED,  false);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return providerSettings;
	}

	/**
	 * Retrieve VPN provider settings parameters 
	 * @ param long - VPN provider id
	 * @return - VPN provider settings parameters (JSONObject)
	 **/
	public static JSONObject getVPNProviderSettingsParams( long providerId ) {
		JSONObject settingsParams = new JSONObject();
		try {
			Criteria c = new  Criteria(Column.getColumn(VPN_PROVIDER_PARAMS , ADSVPNPROVIDER_ID ), providerId, QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(VPN_PROVIDER_PARAMS , c);
			if(!obj.isEmpty()) {
				Iterator it = obj.getRows(VPN_PROVIDER_PARAMS);
				while(it.hasNext()) {
					Row r = ( Row ) it.next();
					// org.json drops a key put with null, so a null value is stored as "" to keep
					// the parameter name present.
					settingsParams.put( r.get( PARAM_NAME ).toString(), (r.get( PARAM_VALUE ) != null) ? r.get( PARAM_VALUE ) : "" );
				}
			}
			// Substitution runs after all rows are loaded, so the order of the rows does not
			// matter.
			replaceProviderSpecificValues(settingsParams);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return settingsParams;
	}

	private static void replaceProviderSpecificValues(JSONObject settingsParams) {
		try {
			if(settingsParams.has(VPN_REALM_NAME)) {
				String vpnRealmName = settingsParams.optString(VPN_REALM_NAME);
				String vpnConnectCmd = settingsParams.optString(CONNECT_CMD);
				String realmName = "%realmname%";
				// replace treats both the pattern and the replacement as literal text. Example:
				// "connect -r %realmname%" with realm "corp" becomes
				// "connect -r corp". If CONNECT_CMD is absent, it is written back as "".
				vpnConnectCmd = vpnConnectCmd.replace(realmName, vpnRealmName);
				settingsParams.put(CONNECT_CMD, vpnConnectCmd);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Enable/Disable VPN based on flag
	 * @ param - VPN enabled boolean flag
	 **/
	public static void toggleVPNState( boolean enable ) {
		try{
			UpdateQuery  updateQuery = new UpdateQueryImpl(VPN_SETTINGS_TABLE);
			// There is no criteria, so every settings row is updated.
			updateQuery.setUpdateColumn(IS_VPN_ENABLED, enable);
			CommonUtil.getPersistence().update( updateQuery );
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Save VPN provider and related settings
	 * @ param - VPN provider details (client form object)
	 * @return - returns the status operation 
	 **/
	public static boolean setVpnSettings(final JSONObject vpnProps, final long type) {
		try {
			// Clears the existing settings rows before inserting, so only one row is kept;
			// getVPNProviderSettings reads whichever row comes last.
			Criteria c = new  Criteria(Column.getColumn( VPN_SETTINGS_TABLE , PROVIDER_CONFIG_ID ), null, QueryConstants.NOT_EQUAL);
			CommonUtil.getPersistence().delete(c);
			// An empty object only clears the settings. The params step then fails on the missing
			// VPN_PROVIDER_ID and returns false.
			if ( vpnProps.length() > 0 )
			{
				DataObject obj = CommonUtil.getPersistenceLite().constructDataObject();
				Row r=new Row( VPN_SETTINGS_TABLE );
				r.set( VPN_SERVER_NAME , vpnProps.optString( VPN_SERVER_NAME ));
				r.set( VPN_PORT_NO, vpnProps.opt( VPN_PORT_NO ));
				r.set( IS_VPN_ENABLED, vpnProps.optBoolean( IS_VPN_ENABLED ));
				// optLong yields 0 when VPN_PROVIDER_ID is absent.
				r.set( ADSVPNPROVIDER_ID, vpnProps.optLong( VPN_PROVIDER_ID ));
				obj.addRow(r);
				CommonUtil.getPersistence().add(obj);
			}
			return setVpnSettingsParams( vpnProps, type );

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Save VPN provider parameter settings 
	 * @ param - VPN provider params (client form object)
	 * @param - type
	 * @return - returns the status operation 
	 **/
	public static boolean setVpnSettingsParams( JSONObject vpnProp, long vpnType ) {
		try {
			long providerId = vpnProp.getLong( VPN_PROVIDER_ID );
			// Parameter rows other than CONNECT_CMD and DISCONNECT_CMD are cleared for every
			// provider, so stored commands survive a save. For the custom provider, all of its own
			// rows are also removed, commands included.
			Criteria crit = new Criteria(Column.getColumn(VPN_PROVIDER_PARAMS , PARAM_NAME ), CONNECT_CMD, QueryConstants.NOT_LIKE, false );
			crit = crit.and(new Criteria(Column.getColumn(VPN_PROVIDER_PARAMS , PARAM_NAME ), DISCONNECT_CMD, QueryConstants.NOT_LIKE, false ));
			if( isCustomVPNProvider(providerId) ) {//is Custom VPN provider
				crit = crit.or(new Criteria(Column.getColumn(VPN_PROVIDER_PARAMS , ADSVPNPROVIDER_ID ), providerId, QueryConstants.EQUAL));
			}
			CommonUtil.getPersistence().delete(crit);
			DataObject obj = CommonUtil.getPersistence().constructDataObject();
			// vpnType is used directly as the row index into VPN_TYPE_VS_PARAMS, so it must be 0
			// to 6. Any other value throws inside the try, and the method returns false after the
			// delete has already run.
			for(final String vpnParam : VPN_TYPE_VS_PARAMS[(int)vpnType] ) {
				Row row=new Row( VPN_PROVIDER_PARAMS );
				row.set( ADSVPNPROVIDER_ID, providerId );
				row.set( PARAM_NAME, vpnParam );
				// opt gives null for a field missing from the form, and that null is read back as
				// "" by getVPNProviderSettingsParams.
				row.set( PARAM_VALUE, vpnProp.opt(vpnParam));
				obj.addRow(row);
			}
			CommonUtil.getPersistence().update(obj);
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}


	/**
	 * Check given VPN provider id - is custom VPN provider or not
	 * @ param - VPN provider id
	 * @return - returns flag operation status
	 **/
	public static boolean isCustomVPNProvider( Long providerId ) {
		try {
			Criteria crit = new Criteria(Column.getColumn(VPN_PROVIDER_TABLE, VPN_PROVIDER_ID), providerId, QueryConstants.EQUAL);
			DataObject obj= CommonUtil.getPersistence().get( VPN_PROVIDER_TABLE, crit );
			if (obj.isEmpty()) {
				return false;
			} else {
				Iterator it = obj.getRows(VPN_PROVIDER_TABLE );
				while(it.hasNext()) {
					Row r=(Row)it.next();
					final String providerName = (String) r.get( VPN_NAME );
					// Custom means VPN_NAME equals CUSTOM_VPN exactly. A null name ends in the
					// catch and yields false.
					if( providerName.equals( CUSTOM_VPN ) ) {
						return true;
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


}
