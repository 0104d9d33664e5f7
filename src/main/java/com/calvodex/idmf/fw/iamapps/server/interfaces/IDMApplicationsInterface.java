package com.calvodex.idmf.fw.iamapps.server.interfaces;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface to be implemented for a new application
 * to implement account linking framework
 */
public interface IDMApplicationsInterface {
    public String getProductAccessURL();

    public JSONObject getProxySettings();
    
    public String getSamlURLPath(String productCode, String ssoType, String appName);
    
    public String getCustomizedDate(Long milliSeconds);
    
    public int getAssignedEntitiesCount(Long appId, String entity);

    /**
     * Retrieves the assigned entity mapping details.
     *
     * @param entity    ROLE/USER/COMPUTER/GROUP/MANAGED_DEVICE
     */
    public JSONObject getAssignedEntityMappingDetails(Long appId, String entity, JSONObject jsonObject);

    /**
     * Retrieves the unassigned entity mapping details.
     *
     * @param entity    ROLE/USER/COMPUTER/GROUP/MANAGED_DEVICE
     */
    public JSONObject getUnassignedEntityMappingDetails(Long appConfigId, String entity, JSONObject jsonObject);


    /**
    * @param entityType ROLE/USER/COMPUTER/GROUP/MANAGED_DEVICE
     */
    public boolean assignEntityMappingDetails(Long appId, String entityType, JSONArray jsonArray);

    /**
    * @param entityType is USER/COMPUTER/GROUP/MANAGED_DEVICE
        */
    public boolean unassignEntityMappingDetails(Long appProvisionConfigId, String entityType, JSONArray jsonArray);

    /**
     * Raw ArrayList in and out, so callers cast the elements themselves.
     */
    public ArrayList getPolicyMappedAppConfigIds(Long policyId, ArrayList list);
    
    /**
     * PasswordSyncHandler passes entityType "POLICY" with a policy id and reads every element back
     * with getLong, so elements must be numeric.
     */
    public ArrayList getMappedAppConfigIds(String entityType, Long entityId);

    public Criteria getAppConfigListCritForEntityMapping();

    /**
     * Checks whether the mapping associated with the specified {@code appConfigId} could be deleted or not.
     * This can be used to perform certain clean up operations before performing the actual delete operation.
     *
     * @param appConfigId The application configuration id to determine the deletability
     * @return true, if delete operation could be performed, false otherwise
     */
    public boolean isDeleteAppConfig(Long appConfigId);

    public JSONObject getMultiADDomainList();

    public JSONObject getMappedADUserDetails(Long appProvisionConfigId, String searchStr, ArrayList<String> sIds);

    public Long getDefaultDirectoryTypeId();

    public String getDefaultDirSrcAttributesforApp();
    
    public String getDefaultDirSrcAttributeName(Long appAttributeId);

    public void linkAccount(JSONObject linkDetails) throws Exception;

    
    /**
     * Takes the same (appProvisionConfigId, resourceId) pair as isAccountLinked and
     * getLinkedAccountUserName.
     */
    public void unLinkAccount(Long appProvisionConfigId,Long resourceId) throws Exception;

    public boolean isAccountLinked(Long appProvisionConfigId,Long resourceId);

    public String getLinkedAccountUserName(Long appProvisionConfigId, Long resourceId);
    
    public JSONObject getSamlResponseFormPath();

    public JSONObject getUserLoginDetails(HttpServletRequest context);

    /**
     * Receives the live request, so implementations can act on the session after a SAML login.
     */
    public void postActionOfSAMLLogin(HttpServletRequest request,JSONObject samlDetails);
    
}
