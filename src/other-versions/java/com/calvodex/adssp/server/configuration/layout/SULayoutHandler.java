/*
 * Turns the stored configuration of an SU layout into the JSON that describes a form, and answers
 * two smaller questions about layouts. getLayoutID maps a policy to its layout. getLayoutDetails
 * loads the layout, its sections, fields, value lists, photo settings and manager search
 * containers with one joined query, then filters that DataObject in memory to build nested JSON.
 * getValidationFlag reduces a stored bitmask to one flag, and isManagerSearchAllowed checks
 * whether a layout holds a built-in manager field. Every method catches its own exceptions and
 * returns a default: 0L, an empty or partly filled JSONObject, or false.
 */
package com.calvodex.adssp.server.configuration.layout;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.usermanagement.UserMgmtUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SULayoutHandler {
	
	private static Logger logger=Logger.getLogger("serverout");

    /**
     * Field type codes, compared with the FIELD_ID column of SUFields. For example, DROP_DOWN,
     * CHECK_BOX and RADIO_BUTTON choose the value table in getLayoutDetails, and BUILD_IN marks
     * the country and manager fields.
     */
    public static final int TEXT_BOX		=1;
    public static final int TEXT_AREA		=2;
    public static final int DROP_DOWN		=3;
    public static final int CHECK_BOX		=4;
    public static final int RADIO_BUTTON	=5;
    public static final int BUILD_IN		=6;
    
    public static final int PHOTO_UPLOAD_ATTRIB	=1956;
    public static final int UPDATE_JPEG_ATTRIB	=1957;
    public static final int FORCE_UPDATE		=1958;
    
    /**
     * Single-bit masks tested by getValidationFlag. Because each is a distinct power of two, a
     * stored VALIDATION_FLAG can carry several of them at once.
     */
    public static final int EMAIL_VALIDATION		=2;
    public static final int PHOTO_NUM_VALIDATION	=4;
    public static final int NUMBER_VALIDATION		=8;
    public static final int LETTER_VALIDATION		=16;
    
    public static final String SU_LAYOUT_TABLE      ="SULayout";

    /**
     * Object type IDs stored in SUFieldSearchContainers.OBJECT_TYPE_ID. Their toString forms ("1",
     * "3", "5") become the keys of each domain's container JSON.
     */
    public static final Integer GROUP_OBJECT_TYPE_ID       	=1;
    public static final Integer USER_OBJECT_TYPE_ID        	=2;
    public static final Integer OU_OBJECT_TYPE_ID        	=3;
    public static final Integer COMPUTER_OBJECT_TYPE_ID     =4;
    public static final Integer DOMAIN_OBJECT_TYPE_ID     	=5;

    public static final int MANAGER_FIELD	= 1213;
    public static final int COUNTRY_FIELD	= 1219;
    public static final int CUSTOM_ATT_STARTS	= 1350;
    public static final int CUSTOM_ATT_ENDS	= 1400;
    
	/**
	 * Returns 0L when the policy has no PolicySULayout row or the lookup throws. If several rows
	 * match, only the first row's LAYOUT_ID is used.
	 */
	public static Long getLayoutID(Long policyId) {
        Long layoutId           =0L;
        try{
        	Criteria lC         =new Criteria(Column.getColumn("PolicySULayout", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject lObj     = CommonUtil.getPersistence().get("PolicySULayout", lC);
            if (lObj != null && !lObj.isEmpty()) {
                Row r           = lObj.getFirstRow("PolicySULayout");
                layoutId        = (Long)r.get("LAYOUT_ID");
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
        return layoutId;
    }

    /**
     * Returns an empty object when no layout matches or an exception is thrown before the final
     * puts. Output keys: layoutName, seqIds, groups, fields, actionList, mandatoryAttribs,
     * nonCustomFields, photoUploadConfig and rules. Index i of seqIds, groups and fields describes
     * the same section.
     */
    public static JSONObject getLayoutDetails(JSONObject layoutProps, ADSSPResourceBundle rb) {
        JSONObject layoutDetails        =new JSONObject();

        try{
            // The current credential takes priority. Only without one is LOGIN_ID read from
            // layoutProps, and there get throws if the key is absent, so the outer catch returns
            // an empty result.
            Long loginId                =AuthUtil.getUserCredential()!=null?AuthUtil.getUserCredential().getLoginId():(Long)layoutProps.get("LOGIN_ID");
            // optLong yields 0 when LAYOUT_ID is missing, so the query then looks for layout 0.
            Long layoutID               =layoutProps.optLong("LAYOUT_ID");
            boolean adminView           =layoutProps.optBoolean("ADMIN_VIEW");
            ArrayList actionList        =new ArrayList();
            ArrayList mandatoryAttribs  =new ArrayList();
            // Loads the whole attribute details table once. The per-column lookup by MODIFY_ID
            // further down searches this object instead of querying again for each field.
            DataObject aNameObj         =CommonUtil.getPersistence().get("ADSMAttributeDetails", (Criteria)null);
            String layoutName           ="";
            Criteria lC                 =new Criteria(Column.getColumn("SULayout", "LAYOUT_ID"), layoutID,QueryConstants.EQUAL);
            SelectQueryImpl sq          =new SelectQueryImpl(new Table("SULayout"));
            // Every join is a LEFT JOIN, so the layout row comes back even without sections,
            // fields or configuration rows. All related rows land in lObj, which the loops below
            // filter with criteria rather than new queries.
            sq.addJoin(new Join(Table.getTable("SULayout"), Table.getTable("SUSections"),new String[]{"LAYOUT_ID"}, new String[] {"LAYOUT_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SULayout"), Table.getTable("SUNonCustomFields"),new String[]{"LAYOUT_ID"}, new String[] {"LAYOUT_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SULayout"), Table.getTable("SUPhotoUploadConfig"),new String[]{"LAYOUT_ID"}, new String[] {"LAYOUT_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUSections"), Table.getTable("SUDropDownVals"),new String[]{"SECTION_ID"}, new String[] {"SECTION_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUSections"), Table.getTable("SUCheckBoxVals"),new String[]{"SECTION_ID"}, new String[] {"SECTION_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUSections"), Table.getTable("SURadioButVals"),new String[]{"SECTION_ID"}, new String[] {"SECTION_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUSections"), Table.getTable("SUFields"),new String[]{"SECTION_ID"}, new String[] {"SECTION_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUFields"), Table.getTable("SUFieldVsDomainMapping"),new String[]{"UNIQUE_ID"}, new String[] {"UNIQUE_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUFieldVsDomainMapping"), Table.getTable("SUFieldSearchContainers"),new String[]{"CONFIG_ID"}, new String[] {"CONFIG_ID"},Join.LEFT_JOIN));
            sq.addJoin(new Join(Table.getTable("SUFieldSearchContainers"), Table.getTable("ADSMOUDetails"),new String[]{"OBJECT_VALUE"}, new String[] {"OBJECT_GUID"},Join.LEFT_JOIN));

    		// Adds one join per domain's group table so that group container names can be read
    		// from lObj later. A group container whose domain is not in this set keeps its GUID in
    		// the GUID list but gets no CONTAINER_DETAILS entry.
    		Set<String> domainSet 	= PolicyHandler.getSUDomains();
    		Iterator<String> domainsItr = domainSet.iterator();
    		while (domainsItr.hasNext()) {
    		    String domainName   =domainsItr.next();
    		    String grpTable     = CommonUtil.getDomainGroupTableName(domainName);
    		    sq.addJoin(new Join(Table.getTable("SUFieldSearchContainers"), Table.getTable(grpTable),new String[]{"OBJECT_VALUE"}, new String[] {"OBJECT_GUID"},Join.LEFT_JOIN));
    		}
           
            sq.setCriteria(lC);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            // Sections are sorted by SECTION_SEQ, then fields by ATTRIB_SEQ, both ascending.
            sq.addSortColumn(new SortColumn(Column.getColumn("SUSections", "SECTION_SEQ"), true));
            sq.addSortColumn(new SortColumn(Column.getColumn("SUFields", "ATTRIB_SEQ"), true));
            DataObject lObj = CommonUtil.getPersistence().get(sq);
            if(!lObj.isEmpty()){
                Row r           =lObj.getFirstRow("SULayout");
                // LAYOUT_NAME and SECTION_NAME hold resource keys, and rb translates them for the
                // caller.
                layoutName      =rb.getString((String)r.get("LAYOUT_NAME"));
                JSONArray sIdArr=new JSONArray();
                JSONArray groups=new JSONArray();
                JSONArray fields=new JSONArray();

                Iterator sIt    =lObj.getRows("SUSections");
                while(sIt.hasNext()){
                    JSONObject sN       =new JSONObject();
                    Row sR              =(Row)sIt.next();
                    sN.put("SECTION_NAME", rb.getString((String)sR.get("SECTION_NAME")));
                    sN.put("SECTION_SEQ", sR.get("SECTION_SEQ"));
                    // The sequence number is stored as a string in seqIds, while groups keeps the
                    // raw value under SECTION_SEQ.
                    sIdArr.put(((Long)sR.get("SECTION_SEQ")).toString());
                    groups.put(sN);
                    // Picks from lObj only the field rows that belong to this section.
                    Criteria fC         =new Criteria(Column.getColumn("SUFields", "SECTION_ID"), (Object)sR.get("SECTION_ID"), QueryConstants.EQUAL);
                    JSONArray fieldsArray=new JSONArray();
                    Iterator fIt        =lObj.getRows("SUFields", fC);
                    while(fIt.hasNext()){
                        Row fR          =(Row)fIt.next();
                        List cL         =fR.getColumns();
                        // Every field's action ID is collected, and mandatory ones a second time.
                        // The four fixed IDs appended after the loop are added only if no field
                        // supplied them.
                        actionList.add(fR.get("ATTRIB_ACTION_ID"));
                        if((Boolean)fR.get("ISMANDATORY")){
                            mandatoryAttribs.add(fR.get("ATTRIB_ACTION_ID"));
                        }
                        JSONObject fA	=new JSONObject();
                        // Copies every column of the field row into fA. Display text, validation
                        // flag and help text are transformed, and the manager and action-ID
                        // columns add extra keys.
                        for(int i=0;i<cL.size();i++){
                        	if(cL.get(i).equals("ATTRIB_DISPLAY_TEXT"))
                        	{
                        		// The translated text goes under ATTRIB_DISPLAY_TEXT and the
                        		// untranslated key under ATTRIB_TXT_KEY, so the client keeps both.
                        		fA.put((String) cL.get(i), rb.getString((String)fR.get((String) cL.get(i))));
                        		fA.put("ATTRIB_TXT_KEY", fR.get((String) cL.get(i)));
                        	}
                        	else if(cL.get(i).equals("VALIDATION_FLAG"))
                        	{
                        		// The stored Long is narrowed to int and reduced by
                        		// getValidationFlag to the single flag it checks first. For
                        		// example, a stored 6 becomes 4.
                        		int validationFlag = new Integer(((Long)fR.get((String) cL.get(i))).toString());
                        		fA.put((String) cL.get(i), getValidationFlag(validationFlag));
                        	}
                        	else if(cL.get(i).equals("HELPTEXT"))
                        	{
                        		String helpTextVal = (String)fR.get((String) cL.get(i));
                        		// Escaping runs before newlines become <br>, so the inserted tags
                        		// are not themselves passed through htmlEscape.
                        		helpTextVal = StringUtil.htmlEscape(helpTextVal);
                        		helpTextVal = helpTextVal.replaceAll("\n", "<br>");
                        		fA.put((String) cL.get(i), helpTextVal);
                        	}
                        	else
                                fA.put((String) cL.get(i),fR.get((String) cL.get(i)));
                        	// Manager field: resolve the default manager's account name and the allowed search containers
                        	if(((Long)fR.get("ATTRIB_ACTION_ID")).longValue()==MANAGER_FIELD && "DEFAULT_VALUE".equals(cL.get(i)))
                        	{
                        		// The domain is taken from the first "DC=" onward. For example,
                        		// "CN=Manager1,OU=Staff,DC=example,DC=com" gives
                        		// "DC=example,DC=com", which DomainHandler maps to a domain name,
                        		// and the user is then searched by DN in that domain.
                        		String managerDN = (String)fR.get("DEFAULT_VALUE");
                        		String managerText = "";
                        		// Uses its own try, so a failed manager lookup only leaves
                        		// DEFAULT_MANAGER_TEXT empty instead of discarding the whole
                        		// layout.
                        		try {
                            		if (managerDN!=null && managerDN.indexOf("DC=")!=-1) { 
                                		String getDNCfromManagerDN=managerDN.substring(managerDN.indexOf("DC="));
                                		String dName=DomainHandler.getDomainName(getDNCfromManagerDN);
                                		if(dName!=null){
                                		Hashtable queryData=new Hashtable();
                                		queryData.put("SEARCH_STRING",managerDN);
                                		queryData.put("SEARCH_COLUMNS",new String[]{"DN_STRING"});
                                		queryData.put("DOMAIN_NAME",dName);
                                		ArrayList objectList	= UserUtil.getUsersList(queryData);
                               			// Only the first matching user supplies the account name.
                               			// With no match, managerText stays "".
                               			if(!objectList.isEmpty()){
                                			Properties userProp=(Properties)objectList.get(0);
    	                        			managerText=(String) userProp.get("SAM_ACCOUNT_NAME");
                                			}
                                		}
                            		}
								} catch (Exception e) {
									e.printStackTrace();
								}
                        		fA.put("DEFAULT_MANAGER_TEXT", managerText);
                        		JSONObject managerContainers = new JSONObject();
							    Criteria domainCrit=null;
							    // Sets which domain mappings are shown. With no login ID, or when
							    // isADSSPUser is true, domainCrit stays null and every mapping is
							    // used. The admin view limits them to the login's own domain;
							    // otherwise the forest domains of the login's root naming context
							    // are OR-ed together.
							    if(loginId!=null && !ADSSPRoleHandler.isADSSPUser(loginId)){
							    	if(adminView){
    							    	domainCrit	=new Criteria(Column.getColumn("SUFieldVsDomainMapping", "DOMAIN_NAME"),DomainHandler.getDomainName(loginId),QueryConstants.EQUAL,false);
							    	}
    							    else{
                                	String rootDomainNamingcontext=DomainHandler.getDomainData("DOMAIN_NAME",DomainHandler.getDomainName(loginId),"ROOT_DOMAIN_NAMING_CONTEXT");
                                    ArrayList<Properties> domainList    =DomainHandler.getForestDomains(rootDomainNamingcontext,loginId);
                                    for(Properties domainProp:domainList){
                                        String domName	=domainProp.get("DOMAIN_NAME").toString();
                                        // The first domain starts the criteria and each later one
                                        // is OR-ed on. An empty forest list leaves domainCrit
                                        // null, so nothing is filtered.
                                        if(domainCrit==null){
                                            domainCrit	=new Criteria(Column.getColumn("SUFieldVsDomainMapping", "DOMAIN_NAME"),domName,QueryConstants.EQUAL,false);
                                        }else{
                                            domainCrit	=domainCrit.or(new Criteria(Column.getColumn("SUFieldVsDomainMapping", "DOMAIN_NAME"),domName,QueryConstants.EQUAL,false));
                                        }
                                    }
							    	}
                                }
							    Criteria fieldCrit	=new Criteria(Column.getColumn("SUFieldVsDomainMapping", "UNIQUE_ID"), fR.get("UNIQUE_ID"), QueryConstants.EQUAL);
							    // Mapping rows for this field, narrowed by domain only when domain
							    // criteria were built.
							    Iterator cItr	= lObj.getRows("SUFieldVsDomainMapping",domainCrit!=null?fieldCrit.and(domainCrit):fieldCrit);
							    while(cItr.hasNext()){
							    	// Builds one container object per mapping row, keyed by that
							    	// row's DOMAIN_NAME in managerContainers. If two rows share a
							    	// domain name, the later one replaces the earlier.
							    	JSONObject containers       =new JSONObject();
                                    JSONArray contDetails  		=new JSONArray();
							    	Row cRow  	= (Row)cItr.next();
							    	String domName = (String)cRow.get("DOMAIN_NAME");
							        String grpTable=CommonUtil.getDomainGroupTableName(domName);
							    	Long configId   =(Long)cRow.get("CONFIG_ID");
                                    Criteria c  	=new Criteria(Column.getColumn("SUFieldSearchContainers", "CONFIG_ID"), configId, QueryConstants.EQUAL);
                                    Criteria ouCrit =new Criteria(Column.getColumn("SUFieldSearchContainers", "OBJECT_TYPE_ID"), OU_OBJECT_TYPE_ID, QueryConstants.EQUAL);
                                    Criteria grpCrit=new Criteria(Column.getColumn("SUFieldSearchContainers", "OBJECT_TYPE_ID"), GROUP_OBJECT_TYPE_ID, QueryConstants.EQUAL);
                                    Criteria domCrit=new Criteria(Column.getColumn("SUFieldSearchContainers", "OBJECT_TYPE_ID"), DOMAIN_OBJECT_TYPE_ID, QueryConstants.EQUAL);
                                	ArrayList<String> ouGuids 			=new ArrayList<String>();
                                	ArrayList<String> grpGuids 			=new ArrayList<String>();
                                    // OU containers of this config. Every GUID goes into ouGuids,
                                    // but a display entry is added only when the joined
                                    // ADSMOUDetails row exists in lObj.
                                    Iterator itr                        = lObj.getRows("SUFieldSearchContainers", c.and(ouCrit) );
		                                    while(itr.hasNext()){
		                                        JSONObject cont 	=new JSONObject();
		                                        Row contRow 		= (Row)itr.next();
		                                        String objGuid 		= (String)contRow.get("OBJECT_VALUE");
		                                        ouGuids.add(objGuid);
		                                        Criteria guidCrit	= new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), objGuid, QueryConstants.EQUAL,false);
	                                		    if(lObj.getRow("ADSMOUDetails",guidCrit)!=null){
		                                        	Row ouRow 			= lObj.getRow("ADSMOUDetails",guidCrit);
			                                        	cont.put("OBJECT_CLASS", "ou");
				                                        cont.put("OBJECT_GUID", objGuid);
				                                        cont.put("OBJECT_NAME", ouRow.get("NAME"));
				                                        contDetails.put(cont);
	                                		    }
		                                    }
                                    // Group containers work the same way, except the name comes
                                    // from DISPLAY_NAME in the group table of the mapping row's
                                    // domain.
                                    Iterator itr1                       = lObj.getRows("SUFieldSearchContainers", c.and(grpCrit) );
		                                    while(itr1.hasNext()){
		                                        JSONObject cont 		=new JSONObject();
		                                        Row contRow 			= (Row)itr1.next();
		                                        String objGuid 			= (String)contRow.get("OBJECT_VALUE");
		                                        grpGuids.add(objGuid);
			                                    Criteria guidCrit	= new Criteria(Column.getColumn(grpTable, "OBJECT_GUID"), objGuid, QueryConstants.EQUAL,false);
			                                    if(lObj.getRow(grpTable, guidCrit) !=null){
			                                        Row ouRow 			= lObj.getRow(grpTable, guidCrit);
			                                        cont.put("OBJECT_CLASS", "group");
			                                        cont.put("OBJECT_GUID", objGuid);
			                                        cont.put("OBJECT_NAME", ouRow.get("DISPLAY_NAME"));
			                                        contDetails.put(cont);
			                                    }
		                                    }
                                    Iterator itr2                       = lObj.getRows("SUFieldSearchContainers", c.and(domCrit) );
                                    JSONArray domDetails				= new JSONArray();
		                                    // Only the first domain-type container row is read,
		                                    // and its OBJECT_VALUE serves as both GUID and name.
		                                    if(itr2.hasNext()){
		                                        Row contRow 			= (Row)itr2.next();
		                                        String domainName 		= (String)contRow.get("OBJECT_VALUE");
		                                        domDetails.put(domainName);
		                                        JSONObject cont			= new JSONObject();
		                                        cont.put("OBJECT_CLASS", "domain");
		                                        cont.put("OBJECT_GUID", domainName);
		                                        cont.put("OBJECT_NAME", domainName);
		                                        contDetails.put(cont);
		                                    }
                                    // The domain key is added only when such a row exists, while
                                    // the OU and group keys are always present, possibly as empty
                                    // arrays.
                                    if(domDetails.length()>0){
	                                	containers.put(DOMAIN_OBJECT_TYPE_ID.toString(), domDetails);
                                    }
	                                containers.put(OU_OBJECT_TYPE_ID.toString(), ouGuids);
	                                containers.put(GROUP_OBJECT_TYPE_ID.toString(), grpGuids);
	                                containers.put("CONTAINER_DETAILS", contDetails);
	                                managerContainers.put(domName, containers);
							    }
							    fA.put("MANAGER_CONTAINERS", managerContainers);
                        	}
                        	// Every ATTRIB_ACTION_ID must have a MODIFY_ID row in the attribute
                        	// details. Otherwise aNR is null and the exception ends the method
                        	// with an empty result.
                        	if(cL.get(i).equals("ATTRIB_ACTION_ID")){
                                Criteria aNC                =new Criteria(Column.getColumn("ADSMAttributeDetails", "MODIFY_ID"), fR.get((String)cL.get(i)), QueryConstants.EQUAL);
                                Row aNR                     =aNameObj.getRow("ADSMAttributeDetails", aNC);
                                fA.put("ATTRIB_ACTION_NAME", rb.getString((String)aNR.get("ATTRIB_COLUMN_NAME")));
                                fA.put("ATTRIB_DATA_HANDLER_TYPE", (Object)aNR.get("DATA_HANDLER_TYPE"));
                        	}
                        }
                        Long fId=(Long)fR.get("FIELD_ID");
                        // Choice fields get their values from the table matching their type, with
                        // SUDropDownVals as the default for DROP_DOWN.
                        if(fId.longValue()==DROP_DOWN || fId.longValue()==CHECK_BOX || fId.longValue()==RADIO_BUTTON){
                            JSONArray mulVal  =new JSONArray();
                            String tN         ="SUDropDownVals";
                            if(fId.longValue()==CHECK_BOX){
                                tN              ="SUCheckBoxVals";
                                }else if(fId.longValue()==RADIO_BUTTON){
                                tN              ="SURadioButVals";
                            }
                            Criteria mVC=new Criteria(Column.getColumn(tN, "ATTRIB_ACTION_ID"), fR.get("ATTRIB_ACTION_ID"), QueryConstants.EQUAL);
                            // Values are matched on both action ID and section, so the same
                            // attribute in two sections keeps separate value lists.
                            mVC         =mVC.and(Column.getColumn(tN, "SECTION_ID"), sR.get("SECTION_ID"), QueryConstants.EQUAL);
                            // Sorts the value rows by UNIQUE_ID so that the options keep ascending
                            // ID order. This reorders that table's rows in lObj for later fields
                            // too.
                            lObj.sortRows(tN, new SortColumn[] { new  SortColumn(Column.getColumn(tN, "UNIQUE_ID"), true) });
                            Iterator mVIt=lObj.getRows(tN, mVC);
                            while(mVIt.hasNext()){
                                Row mVR         =(Row)mVIt.next();
                                String orgVal   =(String)mVR.get("ORIGINAL_VAL");
                                String disVal   =(String)mVR.get("DISPLAY_VAL");
                                Boolean selected=(Boolean)mVR.get("ISSELECTED");
                                JSONObject vals =new JSONObject();
                                vals.put("ORIGINAL_VAL", orgVal);
                                vals.put("DISPLAY_VAL", disVal);
                                vals.put("ISSELECTED",selected);
                                mulVal.put(vals);
                            }
                            fA.put(tN, mulVal);
                        }
                        // The built-in country field gets the country list with its first entry
                        // removed.
                        if(fId.longValue()==BUILD_IN && (Long)fR.get("ATTRIB_ACTION_ID")==COUNTRY_FIELD){
                            List countryList    =UserMgmtUtil.getCountriesList();
                            countryList.remove(0);
                            fA.put("COUNTRY_LIST",countryList);
                        }
                        // Fields are grouped by their 1-based ATTRIB_SEQ into inner arrays at
                        // index seq-1. For example, two fields with seq 2 both go into
                        // fieldsArray[1]. optInt gives 0 for a missing seq, so such fields are
                        // left out of the fields output.
                        int attribSeq       =fA.optInt("ATTRIB_SEQ");
                        if(attribSeq>0){
                            attribSeq		--;
                            if(fieldsArray.opt(attribSeq)==null){
                                fieldsArray.put(attribSeq, new JSONArray());
                            }
                            fieldsArray.getJSONArray(attribSeq).put(fA);
                        }
                    }
                    // One entry per section, even when the section has no placed fields, which
                    // keeps fields aligned with groups and seqIds.
                    fields.put(fieldsArray);
                }
                JSONObject nonCustomFields=new JSONObject();
                // Maps each action ID, as a string, to IS_ENABLED. When the table has no rows, a
                // placeholder key keeps the object from being empty.
                if(lObj.containsTable("SUNonCustomFields")){
                    Iterator fIt=lObj.getRows("SUNonCustomFields");
                    while(fIt.hasNext()){
                        Row fR=(Row)fIt.next();
                        nonCustomFields.put(((Long)fR.get("ATTRIB_ACTION_ID")).toString(), (Object)fR.get("IS_ENABLED"));
                    }
                }else{
                    nonCustomFields.put("EMPTY_ELEMENT", "TO_AVOID_NULLABLE_JSON");
                }

                JSONObject photoUploadConfig=new JSONObject();
                if(lObj.containsTable("SUPhotoUploadConfig")){
                    Iterator fIt=lObj.getRows("SUPhotoUploadConfig");
                    // If several photo config rows exist, the values of the last row win.
                    while(fIt.hasNext()){
                        Row fR=(Row)fIt.next();
                        photoUploadConfig.put("SIZE", (Object)fR.get("SIZE"));
                        photoUploadConfig.put("WIDTH", (Object)fR.get("WIDTH"));
                        photoUploadConfig.put("HEIGHT", (Object)fR.get("HEIGHT"));
                        photoUploadConfig.put("EXTENSIONS", (Object)fR.get("EXTENSIONS"));
                    }
                }else{
                    photoUploadConfig.put("EMPTY_ELEMENT", "TO_AVOID_NULLABLE_JSON");
                }

                // These four action IDs are always in actionList, 1213 being MANAGER_FIELD. The
                // contains checks stop them being added twice.
                if(!actionList.contains(Long.valueOf(1205))){
                    actionList.add(Long.valueOf(1205));
                }
                if(!actionList.contains(Long.valueOf(1211))){
                    actionList.add(Long.valueOf(1211));
                }
                if(!actionList.contains(Long.valueOf(1210))){
                    actionList.add(Long.valueOf(1210));
                }
                if(!actionList.contains(Long.valueOf(1213))){
                    actionList.add(Long.valueOf(1213));
                }
                // The result keys are written only here, so an exception earlier returns an empty
                // object. An exception from getLayoutRules leaves every key except rules filled.
                layoutDetails.put("layoutName", layoutName);
                layoutDetails.put("seqIds", sIdArr);
                layoutDetails.put("groups", groups);
                layoutDetails.put("fields", fields);
                layoutDetails.put("actionList", actionList);
                layoutDetails.put("mandatoryAttribs", mandatoryAttribs);
                layoutDetails.put("nonCustomFields", nonCustomFields);
                layoutDetails.put("photoUploadConfig",photoUploadConfig);
                layoutDetails.put("rules",ModificationRuleHandler.getLayoutRules(layoutID,adminView, rb));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return layoutDetails;
    }
    
    /**
     * Tests the flags in a fixed order, PHOTO_NUM, EMAIL, NUMBER, then LETTER, and returns the
     * first one fully set. For example, 10 (EMAIL|NUMBER) returns 2 and 20 returns 4. Input 0, or
     * a value with none of these bits, returns 0.
     */
    public static int getValidationFlag(int validationFlag)
    {
    	List<Integer> flags = Arrays.asList(PHOTO_NUM_VALIDATION, EMAIL_VALIDATION, NUMBER_VALIDATION, LETTER_VALIDATION);
    	for(int flag : flags)
    	{
    		if((flag & validationFlag) == flag)
    			return flag;
    	}
    	return 0;
    }
    
    /**
     * True only when the layout has a field with action ID 1213 (MANAGER_FIELD) and FIELD_ID 6
     * (BUILD_IN). The criteria on SUFields columns mean a section without such a field does not
     * count despite the LEFT JOIN. Any error yields false.
     */
    public static boolean isManagerSearchAllowed(Long layoutID)
    {
        boolean isManagerSearchAllowed = false;
    	try{
        SelectQueryImpl sq = new SelectQueryImpl(new Table("SUSections"));
        sq.addJoin(new Join(Table.getTable("SUSections"), Table.getTable("SUFields"), new String[]{"SECTION_ID"}, new String[]{"SECTION_ID"}, Join.LEFT_JOIN));
        Criteria crit=new Criteria(Column.getColumn("SUSections", "LAYOUT_ID"), layoutID, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("SUFields","ATTRIB_ACTION_ID"), Long.valueOf(1213), QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("SUFields","FIELD_ID"), Long.valueOf(6), QueryConstants.EQUAL));
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn(null,"*"));
        // Uses getPersistenceLite, unlike the other queries here, which use getPersistence.
        DataObject obj = CommonUtil.getPersistenceLite().get(sq);
        if(!obj.isEmpty())
        	isManagerSearchAllowed = true;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return isManagerSearchAllowed;
    }

}
