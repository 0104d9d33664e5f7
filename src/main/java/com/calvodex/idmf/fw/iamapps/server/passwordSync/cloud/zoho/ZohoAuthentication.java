/*
 * Checks supplied domain and token settings against the remote user feed by fetching a single
 * user; at least one Atom entry counts as success. The first call builds and caches one
 * ZohoAPIAction from the details, so later calls on the same object reuse that domain and token
 * whatever details are passed. Failures store a message in the status JSON under eSTATUS and are
 * rethrown as ZohoException.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zoho;

import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.idmf.fw.iamapps.server.interfaces.AuthenticationInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ZohoAuthentication implements AuthenticationInterface  {
    
    private static final Logger LOGGER = Logger.getLogger("IDMFLogger");
    
    /**
     * Holds the latest failure message under eSTATUS; each new failure overwrites it.
     */
    private JSONObject status;
    
    private ZohoAPIAction zApiAction = null;
    
    public ZohoAuthentication (){
        status = new JSONObject();
    }
        
    @Override
    public boolean authenticate(JSONObject details) throws Exception {
        try {
            LOGGER.log(Level.FINE, "Gonna fetch user to validate the AuthToken in Zoho.");
            // If fetchUsers returns null, the next line throws, and that exception lands in the
            // generic catch below.
            Document document = getZohoAPIInstance(details).fetchUsers(0, 1);
            NodeList nl = document.getElementsByTagNameNS(ZohoAPIAction.ATOM_NAMESPACE, ZohoAPIAction.ATOM_FEED_ENTRY_TAGNAME); //No I18N
            LOGGER.log(Level.FINE, "User details fetched to validate AuthToken. No of Users received was : {0}", nl.getLength());
            return (nl.getLength() > 0);
        }
        catch(ZohoException zex) {
          status.put("eSTATUS", zex.getMessage());
          throw zex;
        }
        catch(Exception ex) {
          LOGGER.log(Level.WARNING, null, ex);
          status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));  //No I18N
          throw new ZohoException(ADSErrorHandler.getFormattedError("00009")); //No I18N
        }
    }
    
     /**
      * Reads the token from top-level AUTH_TOKEN or, if that key is absent, from the PARAMS
      * object; an empty token gives API106. A missing DOMAIN_NAME or PARAMS throws JSONException,
      * which the generic catch turns into ZohoException.
      */
     private ZohoAPIAction getZohoAPIInstance(JSONObject details) throws JSONException, ZohoException {
      try {
        // Built only once per ZohoAuthentication object.
        if(zApiAction == null) {
          String domain = details.getString("DOMAIN_NAME"); //No I18N
          String authToken = details.has("AUTH_TOKEN") ? details.getString("AUTH_TOKEN") : details.getJSONObject("PARAMS").getString("AUTH_TOKEN"); //No I18N
          if(authToken == null || authToken.length() < 1) {
            throw new ZohoException(ZohoException.ErrorCode.API106);
          }
          LOGGER.log(Level.FINE, "Creating instance of ZBAction for Domain : {0}, Auth Token length : {1}", new Object[]{domain, authToken.length()});
          zApiAction = new ZohoAPIAction(domain, authToken);
        }
        return zApiAction;
      }
      catch(ZohoException zex) {
        status.put("eSTATUS", zex.getMessage());  //No I18N
        throw zex;
      }
      catch(Exception ex) {
        LOGGER.log(Level.WARNING, null, ex);
        status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009")); //No I18N
        throw new ZohoException(ADSErrorHandler.getFormattedError("00009")); //No I18N
      }
    }
    
}
