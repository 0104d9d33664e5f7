/*
 * Contract for managing application attributes, addressed by numeric id, with lookups from a name
 * to its id and of one named property, plus add, update and delete.
 */
package com.calvodex.idmf.fw.iamapps.server.interfaces;

import org.json.JSONObject;

public interface IDMAppAttributeInterface {

    JSONObject getDefReqSAMLRespAttributes();

    JSONObject getAttributesList();

    JSONObject getAttributeProps(Long attributeID);

    Long getAttributeId(String attributeName);

    Object getAttributeProperty(Long attributeId, String propertyName);

    void addAttribute(JSONObject props);

    void updateAttribute(Long attributeID, JSONObject props);

    void deleteAttribute(Long attributeId);
    
}
