/*
 * Stores and serves self-update form layouts: named layouts made of ordered sections, each holding
 * ordered fields, with choice lists, manager search containers per domain, and per-layout advanced
 * settings for non-custom options and photo upload. getLayoutDetails runs one joined query and
 * walks the result in memory to produce the JSON describing a layout. saveLayout takes that same
 * shape back and rebuilds all sections of a layout on each save. Layouts are tied to policies
 * through PolicySULayout, which both blocks deletion of assigned layouts and drives the per-policy
 * lookup. Advanced settings also feed the photo upload URL definition, which gets the union of
 * allowed extensions across all layouts, and every piece of state lives in the database rather
 * than in the class.
 */
package com.calvodex.adssp.server.configuration.layout;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.adssp.server.authentication.ADSSPRoleHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.usermanagement.UserMgmtUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SULayoutHandler {

    private static Logger logger = Logger.getLogger("serverout");

    /**
     * Values of SUFields.FIELD_ID, giving the kind of input a field is shown as. DROP_DOWN,
     * CHECK_BOX and RADIO_BUTTON carry choice lists, and BUILD_IN is the type checked together
     * with the manager and country fields.
     */
    public static final int TEXT_BOX = 1;
    public static final int TEXT_AREA = 2;
    public static final int DROP_DOWN = 3;
    public static final int CHECK_BOX = 4;
    public static final int RADIO_BUTTON = 5;
    public static final int BUILD_IN = 6;

    /**
     * Action IDs kept in SUNonCustomFields rather than in SUFields. addAdvanceLayoutDetails
     * enables PHOTO_UPLOAD_ATTRIB, SHOW_REPORTING_TO and SHOW_DIRECT_REPORTS for each new layout.
     */
    public static final int PHOTO_UPLOAD_ATTRIB = 1956;
    public static final int UPDATE_JPEG_ATTRIB = 1957;
    public static final int FORCE_UPDATE = 1958;
    public static final int READ_ONLY_LAYOUT = 1959;
    public static final int SHOW_REPORTING_TO = 1960;
    public static final int SHOW_DIRECT_REPORTS = 1961;

    /**
     * Bit values inside the VALIDATION_FLAG column. getValidationFlag reduces a stored mask to one
     * of them, and updateValidationFlag writes NUMBER_VALIDATION for integer data types.
     */
    public static final int EMAIL_VALIDATION = 2;
    public static final int PHOTO_NUM_VALIDATION = 4;
    public static final int NUMBER_VALIDATION = 8;
    public static final int LETTER_VALIDATION = 16;

    /**
     * Table names shared by the queries. A SULayout row owns sections, sections own fields and
     * choice values, fields own domain mappings, and mappings own search containers. The links run
     * through LAYOUT_ID, SECTION_ID, UNIQUE_ID and CONFIG_ID, as the joins in getLayoutDetails
     * show.
     */
    public static final String SU_LAYOUT_TABLE = "SULayout";
    public static final String SU_SECTIONS_TABLE = "SUSections";
    public static final String SU_FIELDS_TABLE = "SUFields";
    public static final String SU_FIELDS_VS_DOMAIN_MAPPING = "SUFieldVsDomainMapping";
    public static final String SU_FIELD_SEARCH_CONTAINERS = "SUFieldSearchContainers";
    public static final String POLICY_VS_SUL_TABLE = "PolicySULayout";
    public static final String SU_NON_CUSTOM_FIELDS = "SUNonCustomFields";
    public static final String SU_PHOTO_UPLOAD_CONFIG = "SUPhotoUploadConfig";

    public static final String LAYOUT_ID = "LAYOUT_ID";
    public static final String LAYOUT_NAME = "LAYOUT_NAME";
    public static final String CREATED_TIME = "CREATED_TIME";
    public static final String MODIFIED_TIME = "MODIFIED_TIME";

    public static final String ATTRIB_ACTION_ID = "ATTRIB_ACTION_ID";
    public static final String ATTRIB_ACTION_NAME = "ATTRIB_ACTION_NAME";
    public static final String IS_ENABLED = "IS_ENABLED";

    public static final String SIZE = "SIZE";
    public static final String WIDTH = "WIDTH";
    public static final String HEIGHT = "HEIGHT";
    public static final String EXTENSIONS = "EXTENSIONS";

    /**
     * OBJECT_TYPE_ID values in SUFieldSearchContainers. Their string forms are also the keys
     * inside each domain's entry of MANAGER_CONTAINERS, both as built by getLayoutDetails and as
     * read back by saveLayout.
     */
    public static final Integer GROUP_OBJECT_TYPE_ID = 1;
    public static final Integer USER_OBJECT_TYPE_ID = 2;
    public static final Integer OU_OBJECT_TYPE_ID = 3;
    public static final Integer COMPUTER_OBJECT_TYPE_ID = 4;
    public static final Integer DOMAIN_OBJECT_TYPE_ID = 5;

    public static final String SECTION_NAME = "SECTION_NAME";
    public static final String SECTION_SEQ = "SECTION_SEQ";
    public static final String SECTION_ID = "SECTION_ID";
    public static final String FIELD_ID = "FIELD_ID";
    public static final String ATTRIB_SEQ = "ATTRIB_SEQ";
    public static final String POSITION = "POSITION";
    public static final String ATTRIB_DISPLAY_TEXT = "ATTRIB_DISPLAY_TEXT";
    public static final String DEFAULT_VALUE = "DEFAULT_VALUE";
    public static final String ISMANDATORY = "ISMANDATORY";
    public static final String ISREADONLY = "ISREADONLY";
    public static final String MINLEN = "MINLEN";
    public static final String MAXLEN = "MAXLEN";
    public static final String HELPTEXT = "HELPTEXT";
    public static final String VALIDATION_FLAG = "VALIDATION_FLAG";
    public static final String PHONE_FORMAT = "PHONE_FORMAT";

    /**
     * ATTRIB_ACTION_ID values that get extra handling. The manager field gains a resolved default
     * and its search containers, and the country field gains a country list.
     */
    public static final int MANAGER_FIELD = 1213;
    public static final int COUNTRY_FIELD = 1219;

    public static final int CUSTOM_ATT_STARTS = 1350;
    public static final int CUSTOM_ATT_ENDS = 1400;

    /**
     * Whitelist used by saveLayout. Only field keys whose upper-cased form appears here are copied
     * into SUFields columns, and any other key in a submitted field is ignored unless it is
     * handled separately.
     */
    public static final List<String> SUFIELDS_REQUIRED_COLUMNS = Arrays.asList(ATTRIB_ACTION_ID, FIELD_ID, ATTRIB_SEQ, POSITION, ATTRIB_DISPLAY_TEXT, DEFAULT_VALUE, ISMANDATORY, ISREADONLY, MINLEN, MAXLEN, HELPTEXT, VALIDATION_FLAG, PHONE_FORMAT);

    /**
     * Returns the layout mapped to a policy in PolicySULayout, taking the first matching row. It
     * returns 0 when the policy has no mapping or the lookup fails, so callers must read 0 as no
     * layout.
     */
    public static Long getLayoutID(Long policyId) {
        Long layoutId = 0L;
        try {

            Criteria policyCriteria = new Criteria(Column.getColumn(POLICY_VS_SUL_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);

            DataObject policyObj = CommonUtil.getPersistence().get(POLICY_VS_SUL_TABLE, policyCriteria);

            if (policyObj != null && !policyObj.isEmpty()) {
                Row policyRow = policyObj.getFirstRow(POLICY_VS_SUL_TABLE);
                layoutId = (Long) policyRow.get(LAYOUT_ID);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return layoutId;
    }

    /**
     * Builds the full description of one layout with a single joined query and then filters the
     * in-memory result per section and field. layoutProps supplies LAYOUT_ID and ADMIN_VIEW, and
     * also LOGIN_ID for when no user is logged in. An unknown layout and a failure both return an
     * empty object, so callers cannot tell the two apart.
     */
    public static JSONObject getLayoutDetails(JSONObject layoutProps, ADSSPResourceBundle rb) {
        JSONObject layoutDetails = new JSONObject();
        try {
            // The current credential wins, and LOGIN_ID is used only when there is none. loginId
            // may end up null, which turns off the domain filtering of manager containers below.
            Long loginId = AuthUtil.getUserCredential() != null ? AuthUtil.getUserCredential().getLoginId() : (Long) layoutProps.get("LOGIN_ID");
            Long layoutID = layoutProps.optLong("LAYOUT_ID");
            boolean adminView = layoutProps.optBoolean("ADMIN_VIEW");
            // Maps the lower-cased LDAP names of custom attributes to their data types. It is read
            // once and consulted only for attributes with IDs from 1501 to 2000.
            Hashtable customAttribDataTypeMap = ReportAttributeHandler.getCustomAttributesDataType();
            // actionList gathers the ATTRIB_ACTION_ID of every field shown on the layout, and
            // mandatoryAttribs gathers those whose ISMANDATORY is set. Both are returned as flat
            // lists, not grouped by section.
            ArrayList actionList = new ArrayList();
            ArrayList mandatoryAttribs = new ArrayList();
            // Every attribute detail row is loaded once with no criteria, so the per-field name
            // lookups below run in memory instead of as one query per field.
            DataObject attribNameObj = CommonUtil.getPersistence().get("ADSMAttributeDetails", (Criteria) null);

            String layoutName = "";
            String layoutNameKey = "";

            Criteria layoutCriteria = new Criteria(Column.getColumn(SU_LAYOUT_TABLE, LAYOUT_ID), layoutID, QueryConstants.EQUAL);

            SelectQuery selectQuery = new SelectQueryImpl(new Table(SU_LAYOUT_TABLE));

            // Left joins keep a layout that has no sections, fields, choice values or advanced
            // settings. Each joined table only adds rows where a link exists.
            selectQuery.addJoin(new Join(Table.getTable(SU_LAYOUT_TABLE), Table.getTable(SU_SECTIONS_TABLE), new String[]{LAYOUT_ID}, new String[]{LAYOUT_ID}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(Table.getTable(SU_LAYOUT_TABLE), Table.getTable(SU_NON_CUSTOM_FIELDS), new String[]{LAYOUT_ID}, new String[]{LAYOUT_ID}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(Table.getTable(SU_LAYOUT_TABLE), Table.getTable(SU_PHOTO_UPLOAD_CONFIG), new String[]{LAYOUT_ID}, new String[]{LAYOUT_ID}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(Table.getTable(SU_SECTIONS_TABLE), Table.getTable("SUDropDownVals"), new String[]{SECTION_ID}, new String[]{SECTION_ID}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(Table.getTable(SU_SECTIONS_TABLE), Table.getTable("SUCheckBoxVals"), new String[]{SECTION_ID}, new String[]{SECTION_ID}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(Table.getTable(SU_SECTIONS_TABLE), Table.getTable("SURadioButVals"), new String[]{SECTION_ID}, new String[]{SECTION_ID}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(Table.getTable(SU_SECTIONS_TABLE), Table.getTable(SU_FIELDS_TABLE), new String[]{SECTION_ID}, new String[]{SECTION_ID}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(Table.getTable(SU_FIELDS_TABLE), Table.getTable(SU_FIELDS_VS_DOMAIN_MAPPING), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join(Table.getTable(SU_FIELDS_VS_DOMAIN_MAPPING), Table.getTable(SU_FIELD_SEARCH_CONTAINERS), new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, Join.LEFT_JOIN));
            // OU names come from ADSMOUDetails, matched by taking the container's OBJECT_VALUE as
            // the OU's GUID.
            selectQuery.addJoin(new Join(Table.getTable(SU_FIELD_SEARCH_CONTAINERS), Table.getTable("ADSMOUDetails"), new String[]{"OBJECT_VALUE"}, new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN));

            // Group names live in a separate table per domain, so a join is added for the group
            // table of every domain that getSUDomains returns. A container group can only be named
            // when its domain's table is among these joins.
            Set<String> domainSet = PolicyHandler.getSUDomains();
            Iterator<String> domainsItr = domainSet.iterator();
            while (domainsItr.hasNext()) {
                String domainName = domainsItr.next();
                String grpTable = DomainUtil.getDomainGroupTableName(domainName);
                selectQuery.addJoin(new Join(Table.getTable(SU_FIELD_SEARCH_CONTAINERS), Table.getTable(grpTable), new String[]{"OBJECT_VALUE"}, new String[]{"OBJECT_GUID"}, Join.LEFT_JOIN));
            }

            selectQuery.setCriteria(layoutCriteria);
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Sections are ordered by SECTION_SEQ and fields by ATTRIB_SEQ, both ascending.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(SU_SECTIONS_TABLE, SECTION_SEQ), true));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(SU_FIELDS_TABLE, ATTRIB_SEQ), true));

            DataObject layoutObj = CommonUtil.getPersistence().get(selectQuery);

            // All output is built only when the layout row exists; otherwise layoutDetails stays
            // empty.
            if (!layoutObj.isEmpty()) {
                Row layoutRow = layoutObj.getFirstRow(SU_LAYOUT_TABLE);
                // LAYOUT_NAME is passed through the resource bundle for display. The raw value is
                // also returned as layoutNameKey, so that a later save can keep the key instead of
                // the translated text.
                layoutName = rb.getString((String) layoutRow.get(LAYOUT_NAME));
                layoutNameKey = (String) layoutRow.get(LAYOUT_NAME);

                // These are three parallel arrays with one entry per section. sIdArr holds
                // SECTION_SEQ as text, groups holds the section names, and fields holds that
                // section's field objects grouped by sequence.
                JSONArray sIdArr = new JSONArray();
                JSONArray groups = new JSONArray();
                JSONArray fields = new JSONArray();

                Iterator sectionIt = layoutObj.getRows(SU_SECTIONS_TABLE);

                while (sectionIt.hasNext()) {
                    JSONObject sectionObj = new JSONObject();
                    Row sectionRow = (Row) sectionIt.next();

                    sectionObj.put(SECTION_NAME, rb.getString((String) sectionRow.get(SECTION_NAME)));
                    sectionObj.put("SECTION_NAME_KEY", (String) sectionRow.get(SECTION_NAME));
                    sectionObj.put(SECTION_SEQ, sectionRow.get(SECTION_SEQ));
                    sIdArr.put(((Long) sectionRow.get(SECTION_SEQ)).toString());

                    groups.put(sectionObj);

                    // The joined result holds the fields of every section, so they are filtered in
                    // memory to the current section by SECTION_ID.
                    Criteria fieldCriteria = new Criteria(Column.getColumn(SU_FIELDS_TABLE, SECTION_ID), sectionRow.get(SECTION_ID), QueryConstants.EQUAL);

                    JSONArray fieldsArray = new JSONArray();
                    Iterator fieldIt = layoutObj.getRows(SU_FIELDS_TABLE, fieldCriteria);

                    while (fieldIt.hasNext()) {
                        Row fieldRow = (Row) fieldIt.next();

                        List columnList = fieldRow.getColumns();
                        actionList.add(fieldRow.get(ATTRIB_ACTION_ID));

                        // ISMANDATORY is cast straight to Boolean and unboxed, so every field row
                        // must hold a non-null value in that column.
                        if ((Boolean) fieldRow.get(ISMANDATORY)) {
                            mandatoryAttribs.add(fieldRow.get(ATTRIB_ACTION_ID));
                        }

                        JSONObject fieldObj = new JSONObject();
                        // Every column of the SUFields row is copied into fieldObj, and three
                        // columns are transformed on the way. The manager and action-name checks
                        // below also run once per column, but each acts only when the column it
                        // needs comes up.
                        for (int i = 0; i < columnList.size(); i++) {

                            // Display text is sent localized, while the stored key is kept as
                            // ATTRIB_TXT_KEY. saveLayout uses that key to map unchanged text back
                            // to the key.
                            if (((String) columnList.get(i)).equals(ATTRIB_DISPLAY_TEXT)) {
                                fieldObj.put((String) columnList.get(i), rb.getString((String) fieldRow.get((String) columnList.get(i))));
                                fieldObj.put("ATTRIB_TXT_KEY", fieldRow.get((String) columnList.get(i)));
                            } else if (((String) columnList.get(i)).equals(VALIDATION_FLAG)) {
                                // The stored mask is reduced to a single flag. For example, a
                                // stored 6 is sent as 4, because PHOTO_NUM_VALIDATION is tested
                                // first.
                                int validationFlag = ((Long) fieldRow.get((String) columnList.get(i))).intValue();
                                fieldObj.put((String) columnList.get(i), getValidationFlag(validationFlag));
                            } else if (((String) columnList.get(i)).equals(HELPTEXT)) {
                                String helpTextVal = (String) fieldRow.get((String) columnList.get(i));
                                // Newlines become HTML line breaks, so the help text keeps its
                                // line layout when it is shown in a page.
                                helpTextVal = helpTextVal.replaceAll("\n", "<br>");
                                fieldObj.put((String) columnList.get(i), helpTextVal);
                            } else {
                                fieldObj.put((String) columnList.get(i), fieldRow.get((String) columnList.get(i)));
                            }

                            // This block applies to the manager field only. When the DEFAULT_VALUE
                            // column comes up, the stored default DN is resolved to an account
                            // name and the allowed search containers are attached.
                            if (((Long) fieldRow.get(ATTRIB_ACTION_ID)) == MANAGER_FIELD) {
                                if (DEFAULT_VALUE.equals(columnList.get(i))) {

                                    String managerDN = (String) fieldRow.get(DEFAULT_VALUE);
                                    String managerText = "";
                                    try {

                                        // The domain is found from the part of the DN that starts
                                        // at the first DC=. For example, CN=A,OU=B,DC=x,DC=y gives
                                        // DC=x,DC=y. A DN without DC=, an unknown domain or a
                                        // search with no match all leave the text empty.
                                        if (managerDN != null && managerDN.indexOf("DC=") != -1) {

                                            String getDNCfromManagerDN = managerDN.substring(managerDN.indexOf("DC="));
                                            String dName = DomainHandler.getDomainName(getDNCfromManagerDN);
                                            if (dName != null) {
                                                Hashtable queryData = new Hashtable();
                                                queryData.put("SEARCH_STRING", managerDN);
                                                queryData.put("SEARCH_COLUMNS", new String[]{"DN_STRING"});
                                                queryData.put("DOMAIN_NAME", dName);

                                                // The user is searched by exact DN_STRING in that
                                                // domain, and the first match's SAM_ACCOUNT_NAME
                                                // becomes the default text that is shown.
                                                ArrayList objectList = UserUtil.getUsersList(queryData);

                                                if (!objectList.isEmpty()) {
                                                    Properties userProp = (Properties) objectList.get(0);
                                                    managerText = (String) userProp.get("SAM_ACCOUNT_NAME");
                                                }
                                            }

                                        }
                                    } catch (Exception e) {
                                        // A failed lookup only leaves DEFAULT_MANAGER_TEXT empty;
                                        // the containers and the rest of the field are still
                                        // built.
                                        e.printStackTrace();
                                    }
                                    fieldObj.put("DEFAULT_MANAGER_TEXT", managerText);

                                    JSONObject managerContainers = new JSONObject();

                                    // domainCrit limits which domain mappings are returned. It
                                    // stays null, which shows every domain, when there is no login
                                    // ID or the login is an ADSSP user. Otherwise the admin view
                                    // shows only the login's own domain, and the other view shows
                                    // every domain of the login's forest.
                                    Criteria domainCrit = null;
                                    if (loginId != null && !ADSSPRoleHandler.isADSSPUser(loginId)) {

                                        if (adminView) {
                                            // Only the login user's own domain
                                            domainCrit = new Criteria(Column.getColumn(SU_FIELDS_VS_DOMAIN_MAPPING, "DOMAIN_NAME"), DomainHandler.getDomainName(loginId), QueryConstants.EQUAL, false);

                                        } else {

                                            String rootDomainNamingcontext = DomainHandler.getDomainData("DOMAIN_NAME", DomainHandler.getDomainName(loginId), "ROOT_DOMAIN_NAMING_CONTEXT");
                                            // The forest's domains are OR-ed into one criteria. An
                                            // empty forest list leaves domainCrit null, so every
                                            // domain is shown.
                                            ArrayList<Properties> domainList = DomainHandler.getForestDomains(rootDomainNamingcontext, loginId);

                                            for (Properties domainProp : domainList) {
                                                String domName = domainProp.get("DOMAIN_NAME").toString();

                                                if (domainCrit == null) {
                                                    domainCrit = new Criteria(Column.getColumn(SU_FIELDS_VS_DOMAIN_MAPPING, "DOMAIN_NAME"), domName, QueryConstants.EQUAL, false);
                                                } else {
                                                    domainCrit = domainCrit.or(new Criteria(Column.getColumn(SU_FIELDS_VS_DOMAIN_MAPPING, "DOMAIN_NAME"), domName, QueryConstants.EQUAL, false));
                                                }
                                            }
                                        }

                                    }

                                    Criteria fieldCrit = new Criteria(Column.getColumn(SU_FIELDS_VS_DOMAIN_MAPPING, "UNIQUE_ID"), fieldRow.get("UNIQUE_ID"), QueryConstants.EQUAL);
                                    // Mappings are selected by this field's UNIQUE_ID and, when a
                                    // domain filter was built, by the allowed domains as well.
                                    // Each mapping then becomes one key in MANAGER_CONTAINERS,
                                    // named after its domain.
                                    Iterator containerIt = layoutObj.getRows(SU_FIELDS_VS_DOMAIN_MAPPING, domainCrit != null ? fieldCrit.and(domainCrit) : fieldCrit);
                                    while (containerIt.hasNext()) {
                                        JSONObject containers = new JSONObject();
                                        JSONArray containerArr = new JSONArray();
                                        Row containerRow = (Row) containerIt.next();

                                        String domName = (String) containerRow.get("DOMAIN_NAME");

                                        // Group names for this domain are read from its own group
                                        // table. That table is in the result only if the domain
                                        // was among those joined above.
                                        String grpTable = DomainUtil.getDomainGroupTableName(domName);
                                        
                                        // CONFIG_ID links the mapping to its container rows. These
                                        // rows are split by OBJECT_TYPE_ID into OUs, groups and a
                                        // domain.
                                        Long configId = (Long) containerRow.get("CONFIG_ID");

                                        Criteria configCriteria = new Criteria(Column.getColumn(SU_FIELD_SEARCH_CONTAINERS, "CONFIG_ID"), configId, QueryConstants.EQUAL);

                                        Criteria ouCrit = new Criteria(Column.getColumn(SU_FIELD_SEARCH_CONTAINERS, "OBJECT_TYPE_ID"), OU_OBJECT_TYPE_ID, QueryConstants.EQUAL);
                                        Criteria grpCrit = new Criteria(Column.getColumn(SU_FIELD_SEARCH_CONTAINERS, "OBJECT_TYPE_ID"), GROUP_OBJECT_TYPE_ID, QueryConstants.EQUAL);
                                        Criteria domCrit = new Criteria(Column.getColumn(SU_FIELD_SEARCH_CONTAINERS, "OBJECT_TYPE_ID"), DOMAIN_OBJECT_TYPE_ID, QueryConstants.EQUAL);

                                        ArrayList<String> ouGuids = new ArrayList<>();
                                        ArrayList<String> grpGuids = new ArrayList<>();
                                        JSONArray contDetails = new JSONArray();

                                        // Every OU GUID is collected for the property lookup
                                        // further down. A display entry, however, is added only
                                        // when the OU is found in ADSMOUDetails.
                                        Iterator ouIt = layoutObj.getRows(SU_FIELD_SEARCH_CONTAINERS, configCriteria.and(ouCrit));

                                        while (ouIt.hasNext()) {
                                            JSONObject cont = new JSONObject();
                                            Row contRow = (Row) ouIt.next();
                                            String objGuid = (String) contRow.get("OBJECT_VALUE");
                                            ouGuids.add(objGuid);

                                            Criteria guidCrit = new Criteria(Column.getColumn("ADSMOUDetails", "OBJECT_GUID"), objGuid, QueryConstants.EQUAL, false);
                                            if (layoutObj.getRow("ADSMOUDetails", guidCrit) != null) {

                                                Row ouRow = layoutObj.getRow("ADSMOUDetails", guidCrit);
                                                cont.put("OBJECT_CLASS", "ou");
                                                cont.put("OBJECT_GUID", objGuid);
                                                cont.put("OBJECT_NAME", ouRow.get("NAME"));
                                                contDetails.put(cont);
                                            }

                                        }

                                        // Groups are handled the same way, named by DISPLAY_NAME
                                        // from the domain's group table. The raw GUID list is what
                                        // goes out under the group type key.
                                        Iterator grpIt = layoutObj.getRows(SU_FIELD_SEARCH_CONTAINERS, configCriteria.and(grpCrit));

                                        while (grpIt.hasNext()) {
                                            JSONObject cont = new JSONObject();

                                            Row contRow = (Row) grpIt.next();
                                            String objGuid = (String) contRow.get("OBJECT_VALUE");
                                            grpGuids.add(objGuid);

                                            Criteria guidCrit = new Criteria(Column.getColumn(grpTable, "OBJECT_GUID"), objGuid, QueryConstants.EQUAL, false);

                                            if (layoutObj.getRow(grpTable, guidCrit) != null) {

                                                Row ouRow = layoutObj.getRow(grpTable, guidCrit);
                                                cont.put("OBJECT_CLASS", "group");
                                                cont.put("OBJECT_GUID", objGuid);
                                                cont.put("OBJECT_NAME", ouRow.get("DISPLAY_NAME"));
                                                contDetails.put(cont);
                                            }

                                        }

                                        // Only the first domain-type row is read. Its OBJECT_VALUE
                                        // is a domain name, used as both the GUID and the name of
                                        // the display entry.
                                        Iterator domIt = layoutObj.getRows(SU_FIELD_SEARCH_CONTAINERS, configCriteria.and(domCrit));

                                        JSONArray domDetails = new JSONArray();
                                        if (domIt.hasNext()) {
                                            Row contRow = (Row) domIt.next();
                                            String domainName = (String) contRow.get("OBJECT_VALUE");
                                            domDetails.put(domainName);

                                            JSONObject cont = new JSONObject();
                                            cont.put("OBJECT_CLASS", "domain");
                                            cont.put("OBJECT_GUID", domainName);
                                            cont.put("OBJECT_NAME", domainName);
                                            contDetails.put(cont);

                                        }

                                        // The domain key is added only when a domain row exists.
                                        // The OU and group keys are always present, possibly as
                                        // empty arrays.
                                        if (domDetails.length() > 0) {
                                            containers.put(DOMAIN_OBJECT_TYPE_ID.toString(), domDetails);
                                        }

                                        ArrayList requiredColumns = new ArrayList();
                                        requiredColumns.add("DISTINGUISHED_NAME");
                                        requiredColumns.add("OBJECT_GUID");

                                        String[] ouGuidsStrArray = (String[]) ouGuids.toArray(new String[ouGuids.size()]);

                                        // OU entries go out as objects holding DISTINGUISHED_NAME
                                        // and OBJECT_GUID for the collected GUIDs. This is why
                                        // saveLayout reads OBJECT_GUID out of each OU entry, while
                                        // it stores group entries as they are.
                                        JSONArray ouProp = OUUtil.getOUProp(domName, "OBJECT_GUID", ouGuidsStrArray, requiredColumns, 1L);

                                        containers.put(OU_OBJECT_TYPE_ID.toString(), ouProp);

                                        containers.put(GROUP_OBJECT_TYPE_ID.toString(), grpGuids);
                                        containers.put("CONTAINER_DETAILS", contDetails);

                                        managerContainers.put(domName, containers);
                                    }
                                    // managerContainers ends up keyed by domain name. Each value
                                    // holds type keys 1 and 3, key 5 when a domain row exists, and
                                    // CONTAINER_DETAILS, and saveLayout expects this same shape
                                    // back.
                                    fieldObj.put("MANAGER_CONTAINERS", managerContainers);
                                }
                            }

                            // When the ATTRIB_ACTION_ID column comes up, the attribute is looked
                            // up by MODIFY_ID in the preloaded details table. Its localized column
                            // name and its handler type are then added to the field.
                            if (((String) columnList.get(i)).equals(ATTRIB_ACTION_ID)) {

                                Criteria attribNameCriteria = new Criteria(Column.getColumn("ADSMAttributeDetails", "MODIFY_ID"), fieldRow.get((String) columnList.get(i)), QueryConstants.EQUAL);
                                Row attribNameRow = attribNameObj.getRow("ADSMAttributeDetails", attribNameCriteria);

                                fieldObj.put("ATTRIB_ACTION_NAME", rb.getString((String) attribNameRow.get("ATTRIB_COLUMN_NAME")));
                                fieldObj.put("ATTRIB_DATA_HANDLER_TYPE", attribNameRow.get("DATA_HANDLER_TYPE"));
                                Integer attribId = (Integer) attribNameRow.get("ATTRIB_ID");

                                // Attribute IDs from 1501 to 2000 also get ATTRIB_DATA_TYPE from
                                // the custom attribute map, keyed by the lower-cased LDAP name. A
                                // name missing from the map gives a null type.
                                if (attribId > 1500 && attribId <= 2000) {
                                    String ldapName = (String) attribNameRow.get("ATTRIB_LDAP_NAME");
                                    String dataType = (String) customAttribDataTypeMap.get(ldapName.toLowerCase());
                                    fieldObj.put("ATTRIB_DATA_TYPE", dataType);
                                }

                            }
                        }

                        Long fId = (Long) fieldRow.get(FIELD_ID);

                        // Choice fields read their values from the table that matches FIELD_ID.
                        // The result goes into fieldObj under that table's name, which is also the
                        // key saveLayout checks for.
                        if (fId == DROP_DOWN || fId == CHECK_BOX || fId == RADIO_BUTTON) {

                            JSONArray mulVal = new JSONArray();

                            String tN = "SUDropDownVals";

                            if (fId == CHECK_BOX) {
                                tN = "SUCheckBoxVals";
                            } else if (fId == RADIO_BUTTON) {
                                tN = "SURadioButVals";
                            }

                            Criteria mVC = new Criteria(Column.getColumn(tN, ATTRIB_ACTION_ID), fieldRow.get(ATTRIB_ACTION_ID), QueryConstants.EQUAL);
                            mVC = mVC.and(Column.getColumn(tN, SECTION_ID), sectionRow.get(SECTION_ID), QueryConstants.EQUAL);

                            // Rows are sorted ascending by UNIQUE_ID before filtering, so the
                            // choices come out in key order. They are then filtered to this
                            // field's action ID and this section.
                            layoutObj.sortRows(tN, new SortColumn[]{new SortColumn(Column.getColumn(tN, "UNIQUE_ID"), true)});
                            Iterator mVIt = layoutObj.getRows(tN, mVC);

                            while (mVIt.hasNext()) {
                                Row mVR = (Row) mVIt.next();
                                String orgVal = (String) mVR.get("ORIGINAL_VAL");
                                String disVal = (String) mVR.get("DISPLAY_VAL");
                                Boolean selected = (Boolean) mVR.get("ISSELECTED");

                                JSONObject vals = new JSONObject();
                                vals.put("ORIGINAL_VAL", orgVal);
                                vals.put("DISPLAY_VAL", disVal);
                                vals.put("ISSELECTED", selected);

                                mulVal.put(vals);
                            }

                            fieldObj.put(tN, mulVal);
                        }

                        // A BUILD_IN country field gets the list from getCountriesList with its
                        // first entry removed.
                        if ((fId == BUILD_IN) && (((Long) fieldRow.get(ATTRIB_ACTION_ID)) == COUNTRY_FIELD)) {
                            List countryList = UserMgmtUtil.getCountriesList();
                            countryList.remove(0);
                            fieldObj.put("COUNTRY_LIST", countryList);
                        }

                        // Fields are placed by ATTRIB_SEQ, counted from one, so sequence n goes
                        // into slot n-1. Fields with the same sequence share that slot's inner
                        // array; for example, sequences 1, 1 and 2 give [[a, b], [c]]. A field
                        // with sequence 0, or with no sequence, is not placed at all.
                        int attribSeq = fieldObj.optInt(ATTRIB_SEQ);

                        if (attribSeq > 0) {
                            attribSeq--;

                            if (fieldsArray.opt(attribSeq) == null) {
                                fieldsArray.put(attribSeq, (new JSONArray()));
                            }

                            fieldsArray.getJSONArray(attribSeq).put(fieldObj);
                        }
                    }

                    // Each section adds one entry to fields even when it has no fields, which
                    // keeps fields aligned with groups and seqIds.
                    fields.put(fieldsArray);
                }

                JSONObject nonCustomFields = new JSONObject();
                // When the layout has no rows in these tables, a placeholder key keeps the object
                // from being empty. getAdvanceLayoutDetails returns plain empty objects in the
                // same case.
                if (layoutObj.containsTable(SU_NON_CUSTOM_FIELDS)) {
                    Iterator fieldIt = layoutObj.getRows(SU_NON_CUSTOM_FIELDS);
                    while (fieldIt.hasNext()) {
                        Row fieldRow = (Row) fieldIt.next();
                        // Keys are action IDs as text, and each maps to its IS_ENABLED value.
                        nonCustomFields.put(((Long) fieldRow.get(ATTRIB_ACTION_ID)).toString(), fieldRow.get(IS_ENABLED));
                    }
                } else {
                    nonCustomFields.put("EMPTY_ELEMENT", "TO_AVOID_NULLABLE_JSON");
                }

                JSONObject photoUploadConfig = new JSONObject();
                if (layoutObj.containsTable(SU_PHOTO_UPLOAD_CONFIG)) {
                    Iterator fieldIt = layoutObj.getRows(SU_PHOTO_UPLOAD_CONFIG);
                    // The photo settings are read row by row, so if more than one row exists, the
                    // last row's values win.
                    while (fieldIt.hasNext()) {
                        Row fieldRow = (Row) fieldIt.next();
                        photoUploadConfig.put(SIZE, fieldRow.get(SIZE));
                        photoUploadConfig.put(WIDTH, fieldRow.get(WIDTH));
                        photoUploadConfig.put(HEIGHT, fieldRow.get(HEIGHT));
                        photoUploadConfig.put(EXTENSIONS, fieldRow.get(EXTENSIONS));
                    }
                } else {
                    photoUploadConfig.put("EMPTY_ELEMENT", "TO_AVOID_NULLABLE_JSON");
                }

                // These three action IDs and the manager field are always added to actionList if
                // missing, whether or not the layout shows them.
                if (!actionList.contains(1205L)) {
                    actionList.add(1205L);
                }

                if (!actionList.contains(1211L)) {
                    actionList.add(1211L);
                }

                if (!actionList.contains(1210L)) {
                    actionList.add(1210L);
                }

                if (!actionList.contains((long) MANAGER_FIELD)) {
                    actionList.add((long) MANAGER_FIELD);
                }

                layoutDetails.put("layoutName", layoutName);
                layoutDetails.put("layoutNameKey", layoutNameKey);
                layoutDetails.put("seqIds", sIdArr);
                layoutDetails.put("groups", groups);
                layoutDetails.put("fields", fields);
                layoutDetails.put("actionList", actionList);
                layoutDetails.put("mandatoryAttribs", mandatoryAttribs);
                layoutDetails.put("nonCustomFields", nonCustomFields);
                layoutDetails.put("photoUploadConfig", photoUploadConfig);
                // Rules for the same layout and view are loaded last and added under rules.
                layoutDetails.put("rules", ModificationRuleHandler.getLayoutRules(layoutID, adminView, rb));

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return layoutDetails;
    }

    /**
     * Returns the first flag that is fully set in the mask, testing PHOTO_NUM_VALIDATION,
     * EMAIL_VALIDATION, NUMBER_VALIDATION and LETTER_VALIDATION in that order, or 0 if none is
     * set. For example, 10 gives 2, 24 gives 8 and 1 gives 0.
     */
    public static int getValidationFlag(int validationFlag) {

        List<Integer> flags = Arrays.asList(PHOTO_NUM_VALIDATION, EMAIL_VALIDATION, NUMBER_VALIDATION, LETTER_VALIDATION);

        for (int flag : flags) {
            if ((flag & validationFlag) == flag) {
                return flag;
            }
        }

        return 0;
    }

    /**
     * Returns true only when some section of the layout holds a manager field of type BUILD_IN. It
     * returns false when there is none or when the query fails.
     */
    public static boolean isManagerSearchAllowed(Long layoutID) {
        boolean isManagerSearchAllowed = false;
        try {

            SelectQuery sq = new SelectQueryImpl(new Table(SU_SECTIONS_TABLE));
            sq.addJoin(new Join(Table.getTable(SU_SECTIONS_TABLE), Table.getTable(SU_FIELDS_TABLE), new String[]{SECTION_ID}, new String[]{SECTION_ID}, Join.LEFT_JOIN));

            Criteria crit = new Criteria(Column.getColumn(SU_SECTIONS_TABLE, LAYOUT_ID), layoutID, QueryConstants.EQUAL);

            crit = crit.and(new Criteria(Column.getColumn(SU_FIELDS_TABLE, ATTRIB_ACTION_ID), Long.valueOf(MANAGER_FIELD), QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn(SU_FIELDS_TABLE, FIELD_ID), Long.valueOf(BUILD_IN), QueryConstants.EQUAL));

            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(null, "*"));

            DataObject obj = CommonUtil.getPersistenceLite().get(sq);

            if (!obj.isEmpty()) {
                isManagerSearchAllowed = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isManagerSearchAllowed;
    }

    /**
     * Lists every layout ordered by LAYOUT_ID, with its times and the names of the policies
     * applied to it. It also returns POLICY_VS_LAYOUT, which maps each assigned policy ID to its
     * layout ID, both as text. Errors are passed on to the caller.
     */
    public static JSONObject getLayoutsGeneralDetails() throws Exception {

        JSONArray layoutDetails = new JSONArray();
        JSONObject policyVsLayoutDetails = new JSONObject();
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable(SU_LAYOUT_TABLE));
        sq.addSortColumn(new SortColumn(Column.getColumn(SU_LAYOUT_TABLE, LAYOUT_ID), true));
        sq.addSelectColumn(new Column(null, "*"));
        
        sq.addJoin(new Join(Table.getTable(SU_LAYOUT_TABLE), Table.getTable(POLICY_VS_SUL_TABLE), new String[] { LAYOUT_ID }, new String[] { LAYOUT_ID }, Join.LEFT_JOIN));

        DataObject obj = CommonUtil.getPersistenceLite().get(sq);
        
        Iterator it = obj.getRows(SU_LAYOUT_TABLE);
        
        while (it.hasNext()) {
            JSONObject layoutObject = new JSONObject();
            Row layoutRow = (Row) it.next();
            Long layoutId = (Long) layoutRow.get(LAYOUT_ID);
            layoutObject.put(LAYOUT_ID, layoutId);
            layoutObject.put(LAYOUT_NAME, layoutRow.get(LAYOUT_NAME));
            layoutObject.put(CREATED_TIME, layoutRow.get(CREATED_TIME));
            layoutObject.put(MODIFIED_TIME, layoutRow.get(MODIFIED_TIME));
            Criteria crit = new Criteria(Column.getColumn(POLICY_VS_SUL_TABLE, LAYOUT_ID), layoutId, QueryConstants.EQUAL);
            // Policy names are joined with commas and no spaces. A layout with no policy gets an
            // empty value.
            StringBuilder policiesTxt= new StringBuilder();
            Iterator itr = obj.getRows(POLICY_VS_SUL_TABLE, crit);
            while(itr.hasNext()) {
                Row row= (Row)itr.next();
                Long policyId=(Long)row.get("POLICY_ID");
                String policyName=PolicyHandler.getPolicyName(policyId);
                policiesTxt.append(policyName);
                if(itr.hasNext()) {
                    policiesTxt.append(",");
                }
                policyVsLayoutDetails.put(policyId.toString(),layoutId.toString());
            }
            layoutObject.put("APPLIED_POLICIES", policiesTxt);
            layoutDetails.put(layoutObject);
        }
        
        JSONObject returnObject = new JSONObject();
        returnObject.put("ALL_LAYOUTS",layoutDetails);
        returnObject.put("POLICY_VS_LAYOUT",policyVsLayoutDetails);
        return returnObject;
    }
    
    /**
     * Deletes a layout together with its modification rules, but only when no policy uses it.
     * Otherwise it throws with the layout ID in the message and deletes nothing. The rules are
     * removed before the layout row.
     */
    public static void deleteLayout(Long layoutID) throws Exception{
        Criteria c = new Criteria(Column.getColumn(POLICY_VS_SUL_TABLE, LAYOUT_ID),layoutID, QueryConstants.EQUAL);
        DataObject obj=CommonUtil.getPersistence().get(POLICY_VS_SUL_TABLE, c);
        if(obj.isEmpty()){
            ModificationRuleHandler.deleteModificationRules(layoutID);
            DBUtil.delete(SU_LAYOUT_TABLE, LAYOUT_ID, layoutID, QueryConstants.EQUAL);
        } else {
            throw new Exception("Unable to delete. This layout is assigned to a policy/policies. Layout ID:"+layoutID);
        }
    }
    
    /**
     * Reads a layout's enabled non-custom fields and its photo settings straight from their
     * tables. Unlike getLayoutDetails, missing data leaves plain empty objects. On failure the
     * result may be empty or only partly filled.
     */
    public static JSONObject getAdvanceLayoutDetails(Long layoutID) {
        JSONObject advancedLayoutDetails = new JSONObject();
        try {
            JSONObject nonCustomFields = new JSONObject();
            Criteria nonCustomCriteria = new Criteria(Column.getColumn(SU_NON_CUSTOM_FIELDS, LAYOUT_ID), layoutID, QueryConstants.EQUAL);
            DataObject nonCustomObj = CommonUtil.getPersistence().get(SU_NON_CUSTOM_FIELDS, nonCustomCriteria);
            if (!nonCustomObj.isEmpty()) {
                Iterator fieldIt = nonCustomObj.getRows(SU_NON_CUSTOM_FIELDS);
                while (fieldIt.hasNext()) {
                    Row fieldRow = (Row) fieldIt.next();
                    nonCustomFields.put(fieldRow.get(ATTRIB_ACTION_ID).toString(), fieldRow.get(IS_ENABLED));
                }
            }
            
            JSONObject photoUploadConfig = new JSONObject();
            Criteria photoUploadCriteria = new Criteria(Column.getColumn(SU_PHOTO_UPLOAD_CONFIG, LAYOUT_ID), layoutID, QueryConstants.EQUAL);
            DataObject photoUploadObj = CommonUtil.getPersistence().get(SU_PHOTO_UPLOAD_CONFIG, photoUploadCriteria);
            if (!photoUploadObj.isEmpty()) {
                Iterator fieldIt = photoUploadObj.getRows(SU_PHOTO_UPLOAD_CONFIG);
                while (fieldIt.hasNext()) {
                    Row fieldRow = (Row) fieldIt.next();
                    photoUploadConfig.put(SIZE, fieldRow.get(SIZE));
                    photoUploadConfig.put(WIDTH, fieldRow.get(WIDTH));
                    photoUploadConfig.put(HEIGHT, fieldRow.get(HEIGHT));
                    photoUploadConfig.put(EXTENSIONS, fieldRow.get(EXTENSIONS));
                }
            }
            
            advancedLayoutDetails.put("NON_CUSTOM_FIELDS", nonCustomFields);
            advancedLayoutDetails.put("PHOTO_UPLOAD_CONFIG", photoUploadConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return advancedLayoutDetails;
    }
    
    /**
     * Replaces a layout's advanced settings and updates its MODIFIED_TIME. Each action ID in
     * enabledNonCustomFields gets a row with IS_ENABLED 1, and any ID left out loses its row, so
     * an empty array disables them all. Afterwards the allowed upload extensions of the photo URL
     * are rebuilt from every layout.
     */
    public static void setAdvanceLayoutDetails(Long layoutId, JSONArray enabledNonCustomFields, JSONObject photoUploadConfig) throws Exception{
        // The layout must exist. Its row is read and saved with the new MODIFIED_TIME before any
        // setting is changed.
        DataObject layoutObject = CommonUtil.getPersistence().get(SU_LAYOUT_TABLE, new Criteria(Column.getColumn(SU_LAYOUT_TABLE, LAYOUT_ID), layoutId, QueryConstants.EQUAL));
        Row layoutRow = layoutObject.getFirstRow(SU_LAYOUT_TABLE);
        layoutRow.set(MODIFIED_TIME,System.currentTimeMillis());
        layoutObject.updateRow(layoutRow);
        CommonUtil.getPersistence().update(layoutObject);
        
        DataObject obj=CommonUtil.getPersistence().constructDataObject();
        // Old non-custom rows are deleted before the new ones are built, and all new rows are
        // written together by the single add below.
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(SU_NON_CUSTOM_FIELDS, LAYOUT_ID), layoutId, QueryConstants.EQUAL));
        for(int i=0;i<enabledNonCustomFields.length();i++){
            Row nonCustomRow = new Row(SU_NON_CUSTOM_FIELDS);
            nonCustomRow.set(LAYOUT_ID,layoutRow.get(LAYOUT_ID));
            // getLong also accepts IDs given as numeric strings, which is the form
            // addClonedAdvanceLayoutDetails passes them in.
            nonCustomRow.set(ATTRIB_ACTION_ID,enabledNonCustomFields.getLong(i));
            nonCustomRow.set(IS_ENABLED,1L);
            obj.addRow(nonCustomRow);
        }

        // Existing photo settings are always removed. An empty photoUploadConfig leaves the layout
        // with no photo settings row. A non-empty one must carry SIZE, or getLong throws. WIDTH,
        // HEIGHT and EXTENSIONS are left empty when absent.
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(SU_PHOTO_UPLOAD_CONFIG, LAYOUT_ID), layoutId, QueryConstants.EQUAL));
        if(photoUploadConfig.length() > 0){
            Row photoUploadRow = new Row(SU_PHOTO_UPLOAD_CONFIG);
            photoUploadRow.set(LAYOUT_ID,layoutRow.get(LAYOUT_ID));
            photoUploadRow.set(SIZE,photoUploadConfig.getLong(SIZE));
            photoUploadRow.set(WIDTH,photoUploadConfig.has(WIDTH) ? (Long) photoUploadConfig.getLong(WIDTH) : null);
            photoUploadRow.set(HEIGHT,photoUploadConfig.has(HEIGHT) ? (Long) photoUploadConfig.getLong(HEIGHT) : null);
            photoUploadRow.set(EXTENSIONS,photoUploadConfig.optString(EXTENSIONS, null));
            obj.addRow(photoUploadRow);
        }
        
        CommonUtil.getPersistence().add(obj);
        
        // The photo upload URL gets the union of the extensions of all layouts, so a change in one
        // layout can widen or narrow what this shared URL accepts.
        JSONObject allURLProps = new JSONObject();
        JSONObject urlProps = new JSONObject();
        
        urlProps.put("CHILD_NODE_NAME", "file");
        urlProps.put("CHILD_NODE_VALUE", "UPLOADED_FILE");
        urlProps.put("CHILD_NODE_PROP_NAME", "allowed-extensions");
        urlProps.put("CHILD_NODE_PROP_VALUE", getAllowedFileExtensions());
        
        allURLProps.put("/ServletAPI/selfservice/updateProfilePhoto", urlProps);
        
        ADSMPersUtil.updateUrlDefinition(allURLProps);
    }
    
    /**
     * Collects the comma-separated EXTENSIONS of every layout's photo settings, trims each entry
     * and drops duplicates. For example, "jpg, png" and "png,gif" give jpg, png and gif joined by
     * commas, in the HashSet's order. It returns an empty string when no layout has extensions or
     * when the read fails.
     */
    public static String getAllowedFileExtensions() {
        try{
            Set<String> extensions = new HashSet<String>();
            DataObject dO = CommonUtil.getPersistence().get(SU_PHOTO_UPLOAD_CONFIG, (Criteria)null);
            if(!dO.isEmpty()) {
                Iterator it = dO.getRows(SU_PHOTO_UPLOAD_CONFIG);
                while(it.hasNext()) {
                    Row row = (Row)it.next();
                    String layoutExtension = (String)row.get(EXTENSIONS);
                    if(layoutExtension != null && !layoutExtension.isEmpty()) {
                        String[] extensionsArray = layoutExtension.split(",");
                        for(String extension : extensionsArray) {
                            extensions.add(extension.trim());
                        }
                    }
                }
            }
            return StringUtils.join(extensions, ",");
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    /**
     * Takes policy IDs as keys and layout IDs as values, and rewrites LAYOUT_ID on the existing
     * PolicySULayout rows of those policies. A policy without a row gets no new row. Failures are
     * only printed.
     */
    public static void updatePolicyVsLayout(JSONObject policyVsLayout){
        try{
            Long policyIds[]=new Long[policyVsLayout.length()];
            Iterator policyIdsIterator = policyVsLayout.keys();
            int i=0;
            while (policyIdsIterator.hasNext()) {
                // Keys must parse as numbers; a key that does not parse fails the whole update.
                policyIds[i++]=Long.parseLong(policyIdsIterator.next().toString());
            }
            Criteria crit = new Criteria(Column.getColumn(POLICY_VS_SUL_TABLE, "POLICY_ID"), policyIds, QueryConstants.IN);
            DataObject obj=CommonUtil.getPersistence().get(POLICY_VS_SUL_TABLE,crit);
            Iterator itr=obj.getRows(POLICY_VS_SUL_TABLE);
            while(itr.hasNext()){
                Row row=(Row)itr.next();
                Long policyId=(Long)row.get("POLICY_ID");
                Long layoutId=policyVsLayout.getLong(policyId.toString());
                row.set(LAYOUT_ID,layoutId);
                obj.updateRow(row);
            }
            CommonUtil.getPersistenceLite().update(obj);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports refusal by throwing an exception whose message is a resource key, instead of
     * returning false. Layout 1 is never deletable, and neither is any layout assigned to a
     * policy; otherwise the result is true.
     */
    public static boolean isAbleToDelete(Long layoutId) throws Exception {
        if(layoutId == 1) {
            throw new Exception("adssp_admin_selfupdate_layout_sorry_cant_del_default_lay");
        }
        if(DBUtil.getColumnValue(POLICY_VS_SUL_TABLE,LAYOUT_ID, new Criteria(Column.getColumn(POLICY_VS_SUL_TABLE,LAYOUT_ID),layoutId,QueryConstants.EQUAL)) != null) {
            throw new Exception("adssp_admin_selfupdate_layout_unable_del_lay_assigned_policy");
        }
        return true;
    }
    
    /**
     * Builds the attribute picker tree from ADMPActionDetails in two levels. For each of the
     * general and custom parent IDs, every child row is a group, and each group's child rows are
     * its attributes. One query runs per group, and a failure stops the walk and returns the
     * groups built so far.
     */
    public static JSONArray getSUAttributeDetails() {
        JSONArray attributeGroups = new JSONArray();
        try {
            String actionsTable = "ADMPActionDetails";
            Long parentAttribs[] = {ModificationRuleHandler.GENERAL_ATTRIBUTES, ModificationRuleHandler.CUSTOM_ATTRIBUTES};
            for (Long parentAttribId : parentAttribs) {
                Criteria parentCriteria = new Criteria(new Column(actionsTable, "PARENT_ID"), parentAttribId, QueryConstants.EQUAL);
                DataObject groupsDataObject = CommonUtil.getPersistenceLite().get(actionsTable, parentCriteria);
                // Filtering again with the criteria used for the fetch only narrows rows that are
                // already loaded.
                Iterator groupsIterator = groupsDataObject.getRows(actionsTable, parentCriteria);
                while (groupsIterator.hasNext()) {
                    JSONObject group = new JSONObject();
                    JSONArray groupAttributes = new JSONArray();
                    Row groupRow = (Row) groupsIterator.next();
                    Long groupActionId = (Long) groupRow.get("ACTION_ID");
                    String groupName = (String) groupRow.get("ACTION_NAME");
                    group.put("ACTION_ID", groupActionId);
                    group.put("ACTION_NAME", groupName);
                    Criteria groupAttributesCriteria = new Criteria(new Column(actionsTable, "PARENT_ID"), groupActionId, QueryConstants.EQUAL);
                    DataObject groupAttributesDataObject = CommonUtil.getPersistenceLite().get(actionsTable, groupAttributesCriteria);
                    Iterator attributesIterator = groupAttributesDataObject.getRows(actionsTable);
                    while (attributesIterator.hasNext()) {
                        JSONObject attribute = new JSONObject();
                        Row attributeRow = (Row) attributesIterator.next();
                        Long attribActionId = (Long) attributeRow.get("ACTION_ID");
                        String attribActionName = (String) attributeRow.get("ACTION_NAME");
                        attribute.put("ACTION_ID", attribActionId);
                        attribute.put("ACTION_NAME", attribActionName);
                        groupAttributes.put(attribute);
                    }
                    group.put("ATTRIBUTES", groupAttributes);
                    attributeGroups.put(group);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attributeGroups;
    }
    
    /**
     * Returns layout details based on name
     * @param layoutName
     * @param layoutId
     * @return JSONObject
     */
    public static JSONObject getLayoutsByName(String layoutName,Long layoutId) {
        // Finds a layout whose LAYOUT_NAME matches the trimmed name. When layoutId is positive
        // that layout is left out, so a layout being renamed does not clash with itself. Returns
        // the first match's ID, name and times, or null when there is no match or the lookup
        // fails.
        JSONObject layoutDetails = null;
        try {
            Criteria layoutCriteria = new Criteria(Column.getColumn(SU_LAYOUT_TABLE, LAYOUT_NAME), layoutName.trim(), QueryConstants.EQUAL, false);
            if (layoutId != null && layoutId > 0L) {
                    layoutCriteria = layoutCriteria.and(new Criteria(Column.getColumn(SU_LAYOUT_TABLE, LAYOUT_ID), layoutId, QueryConstants.NOT_EQUAL));
                }
            
            DataObject dataObject = CommonUtil.getPersistence().get(SU_LAYOUT_TABLE, layoutCriteria);
            if (!dataObject.isEmpty()) {
                layoutDetails = new JSONObject();
                Row layoutRow = dataObject.getFirstRow(SU_LAYOUT_TABLE);
                layoutDetails.put(LAYOUT_ID, layoutRow.get(LAYOUT_ID));
                layoutDetails.put(LAYOUT_NAME, layoutRow.get(LAYOUT_NAME));
                layoutDetails.put(CREATED_TIME, layoutRow.get(CREATED_TIME));
                layoutDetails.put(MODIFIED_TIME, layoutRow.get(MODIFIED_TIME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return layoutDetails;
    }
    
    /**
     * update SULayout details
     * @param layoutDetails in JSONObject.
     * @throws Exception 
     */
    public static void saveLayout(JSONObject layoutDetails, ADSSPResourceBundle rb) throws Exception {
        
        // New rows for the layout, its sections, fields, choice values and container mappings are
        // collected here and written by one add at the end.
        DataObject obj = CommonUtil.getPersistence().constructDataObject();
        
        // A LAYOUT_ID of 0, or no LAYOUT_ID, means a new layout. The other keys are required, and
        // getString, getJSONObject or getJSONArray throws when one is missing. GROUP_SEQ_VS_NAME
        // and GROUP_SEQ_VS_FIELDS are keyed by the same section sequence strings.
        Long layoutID = layoutDetails.optLong("LAYOUT_ID");
        String layoutName = layoutDetails.getString("LAYOUT_NAME");
        JSONObject groupSeqVsName = layoutDetails.getJSONObject("GROUP_SEQ_VS_NAME");
        JSONObject groupSeqVsFields = layoutDetails.getJSONObject("GROUP_SEQ_VS_FIELDS");
        JSONArray rules = layoutDetails.getJSONArray("RULES");
        
        Row layoutRow = null;
        DataObject searchContainersObj = null;
        
        // A new layout row gets both timestamps and is added together with its sections.
        if (layoutID == 0) {
            layoutRow = new Row(SU_LAYOUT_TABLE);
            layoutRow.set(LAYOUT_NAME, layoutName);
            layoutRow.set(CREATED_TIME,System.currentTimeMillis());
            layoutRow.set(MODIFIED_TIME,System.currentTimeMillis());
            obj.addRow(layoutRow);
        } else {
            // For an existing layout, the row is updated in place first. All of its sections are
            // then deleted, so they are rebuilt entirely from the submitted data.
            DataObject layoutDO = CommonUtil.getPersistence().get(SU_LAYOUT_TABLE, new Criteria(Column.getColumn(SU_LAYOUT_TABLE, LAYOUT_ID), layoutID, QueryConstants.EQUAL));
            layoutRow = layoutDO.getFirstRow(SU_LAYOUT_TABLE);
            layoutRow.set(LAYOUT_NAME, layoutName);
            layoutRow.set(MODIFIED_TIME,System.currentTimeMillis());
            layoutDO.updateRow(layoutRow);
            CommonUtil.getPersistence().update(layoutDO);

            Criteria deleteCriteria = new Criteria(Column.getColumn(SU_SECTIONS_TABLE, LAYOUT_ID), layoutID, QueryConstants.EQUAL);
            // For users that are not ADSSP users, the layout's current sections, fields, mappings
            // and containers are read before the delete. This lets domain mappings that the save
            // does not resend be carried over. This path needs a logged-in credential.
            if (!ADSSPRoleHandler.isADSSPUser(AuthUtil.getUserCredential().getLoginId())) {
                    searchContainersObj = CommonUtil.getPersistence().get(new ArrayList(Arrays.asList(SU_SECTIONS_TABLE, SU_FIELDS_TABLE, SU_FIELDS_VS_DOMAIN_MAPPING, SU_FIELD_SEARCH_CONTAINERS)), deleteCriteria);
            }

            CommonUtil.getPersistence().delete(deleteCriteria);
        }
        
        Iterator groupSequenceIterator = groupSeqVsName.keys();
        while (groupSequenceIterator.hasNext()) {
            String groupSequence = (String) groupSequenceIterator.next();
            Row sectionRow = new Row(SU_SECTIONS_TABLE);
            sectionRow.set(LAYOUT_ID, layoutRow.get(LAYOUT_ID));
            sectionRow.set(SECTION_NAME, groupSeqVsName.getString(groupSequence));
            // SECTION_SEQ is the key parsed as a number, so every key must be a numeric string.
            sectionRow.set(SECTION_SEQ, new Long(groupSequence));
            obj.addRow(sectionRow);
            JSONArray fields = groupSeqVsFields.getJSONArray(groupSequence);

            for (int j = 0; j < fields.length(); j++) {
                JSONObject fieldObject = fields.getJSONObject(j);
                Long fieldActionId = fieldObject.getLong(ATTRIB_ACTION_ID);
                Row fieldRow = new Row(SU_FIELDS_TABLE);
                // Field and choice rows take SECTION_ID from the section row before anything is
                // written, which links them to it inside this data object.
                fieldRow.set(SECTION_ID, sectionRow.get(SECTION_ID));
                Iterator fieldKeys = fieldObject.keys();
                while (fieldKeys.hasNext()) {
                    String keyName = (String) fieldKeys.next();

                    // A key that names a choice table holds that field's choices. Each choice
                    // becomes a row in the table of the same name, tied to this section and action
                    // ID, with ISSELECTED false when absent.
                    if (keyName.equals("SUDropDownVals") || keyName.equals("SUCheckBoxVals") || keyName.equals("SURadioButVals")) {
                        JSONArray choices = fieldObject.getJSONArray(keyName);
                        for (int choiceIndex = 0; choiceIndex < choices.length(); choiceIndex++) {
                            JSONObject choice = choices.getJSONObject(choiceIndex);
                            Row dDRow = new Row(keyName);
                            dDRow.set(SECTION_ID, sectionRow.get(SECTION_ID));
                            dDRow.set(ATTRIB_ACTION_ID, fieldActionId);
                            dDRow.set("DISPLAY_VAL", choice.getString("DISPLAY_VAL"));
                            dDRow.set("ORIGINAL_VAL", choice.getString("ORIGINAL_VAL"));
                            dDRow.set("ISSELECTED", choice.optBoolean("ISSELECTED"));
                            obj.addRow(dDRow);

                        }
                    } else if (keyName.equals("MANAGER_CONTAINERS")) {
                        // MANAGER_CONTAINERS is keyed by domain name, as getLayoutDetails builds
                        // it. For each domain sent, that domain's old mapping and containers are
                        // dropped from the snapshot, and a new mapping linked to this field's
                        // UNIQUE_ID is added.
                        JSONObject fieldContainers = fieldObject.getJSONObject(keyName);
                        Iterator domains = fieldContainers.keys();
                        while (domains.hasNext()) {
                            String domainName = (String) domains.next();
                            if (searchContainersObj != null && !searchContainersObj.isEmpty()) {
                                Row suFDMOldRow = searchContainersObj.getRow(SU_FIELDS_VS_DOMAIN_MAPPING, new Criteria(Column.getColumn(SU_FIELDS_VS_DOMAIN_MAPPING, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
                                if (suFDMOldRow != null) {
                                    searchContainersObj.deleteRows(SU_FIELD_SEARCH_CONTAINERS, new Criteria(Column.getColumn(SU_FIELD_SEARCH_CONTAINERS, "CONFIG_ID"), suFDMOldRow.get("CONFIG_ID"), QueryConstants.EQUAL, false));
                                    searchContainersObj.deleteRow(suFDMOldRow);
                                }
                            }
                            JSONObject containers = new JSONObject(fieldContainers.getString(domainName));
                            Row mappingRow = new Row(SU_FIELDS_VS_DOMAIN_MAPPING);
                            mappingRow.set("UNIQUE_ID", fieldRow.get("UNIQUE_ID"));
                            mappingRow.set("DOMAIN_NAME", domainName);
                            obj.addRow(mappingRow);
                            Iterator objectTypeIds = containers.keys();
                            while (objectTypeIds.hasNext()) {
                                String objectTypeIdStr = (String) objectTypeIds.next();

                                // CONTAINER_DETAILS is display data only and is not stored. Every
                                // other key is an object type ID, and its array becomes container
                                // rows.
                                if (objectTypeIdStr.equals("CONTAINER_DETAILS")) {
                                    continue;
                                }

                                Integer objectTypeId = new Integer(objectTypeIdStr);
                                JSONArray guids = (JSONArray) containers.get(objectTypeId.toString());
                                for (int l = 0; l < guids.length(); l++) {
                                    Row containerRow = new Row(SU_FIELD_SEARCH_CONTAINERS);
                                    containerRow.set("CONFIG_ID", mappingRow.get("CONFIG_ID"));
                                    containerRow.set("OBJECT_TYPE_ID", objectTypeId);
                                    // OU entries are objects carrying OBJECT_GUID, as OUUtil
                                    // returns them in getLayoutDetails. Group and domain entries
                                    // are plain values and are stored as text.
                                    if (OU_OBJECT_TYPE_ID.equals(objectTypeId)) {
                                        containerRow.set("OBJECT_VALUE", ((JSONObject) guids.get(l)).get("OBJECT_GUID").toString());
                                    } else {
                                        containerRow.set("OBJECT_VALUE", guids.get(l).toString());
                                    }
                                    obj.addRow(containerRow);
                                }
                            }
                        }
                        // Old mappings still left in the snapshot belong to domains that were not
                        // resent. They are re-linked to this field's UNIQUE_ID and added back with
                        // their containers, so a save keeps domains the caller did not send.
                        if (searchContainersObj != null) {
                            Iterator<Row> oldSUFDMRows = searchContainersObj.getRows(SU_FIELDS_VS_DOMAIN_MAPPING);
                            while (oldSUFDMRows.hasNext()) {
                                Row oldSUFDMRow = oldSUFDMRows.next();
                                oldSUFDMRow.set("UNIQUE_ID", fieldRow.get("UNIQUE_ID"));
                                obj.addRow(oldSUFDMRow);
                            }

                            Iterator<Row> oldSUFSCRows = searchContainersObj.getRows(SU_FIELD_SEARCH_CONTAINERS);
                            while (oldSUFSCRows.hasNext()) {
                                Row oldSUFSCRow = oldSUFSCRows.next();
                                obj.addRow(oldSUFSCRow);
                            }
                        }
                    } else if (!keyName.equals("ATTRIB_TXT_KEY") && SUFIELDS_REQUIRED_COLUMNS.contains(keyName.toUpperCase())) {
                        String columnType = fieldRow.getColumnType(keyName);
                        String columnValueStr = fieldObject.optString(keyName);
                        // Store the resource key instead of its localized text
                        if (keyName.equals("ATTRIB_DISPLAY_TEXT")) {
                            String dispalyName = "";
                            // The action's name in ADMPactionDetails is a resource key, and the
                            // key is stored when the submitted text equals its translation. The
                            // same check then runs with ATTRIB_TXT_KEY, which must be present.
                            // Text that matches neither is stored as typed, so a custom label is
                            // kept.
                            Criteria c = new Criteria(Column.getColumn("ADMPactionDetails", "ACTION_ID"), fieldActionId, QueryConstants.EQUAL);
                            DataObject dObj = CommonUtil.getPersistence().get("ADMPactionDetails", c);
                            if (dObj != null && !dObj.isEmpty()) {
                                Row row = dObj.getFirstRow("ADMPactionDetails");
                                dispalyName = (String) row.get("ACTION_NAME");
                            }
                            if (columnValueStr.equals(rb.getString(dispalyName))) {
                                columnValueStr = dispalyName;
                            }

                            String attribTxtKey = fieldObject.getString("ATTRIB_TXT_KEY");
                            if (columnValueStr.equals(rb.getString(attribTxtKey))) {
                                columnValueStr = attribTxtKey;
                            }
                        }
                        Object columnValue = com.adventnet.sym.adsm.common.server.util.DBUtil.convert(columnValueStr, columnType);
                        fieldRow.set(keyName, columnValue);
                    }
                }
                obj.addRow(fieldRow);
            }
        }
        // The layout's ID is read from its row after this add and is used for the advanced
        // settings and the rules.
        CommonUtil.getPersistence().add(obj);
        
        Long newLayoutId = (Long) layoutRow.get(LAYOUT_ID);
        
        // A new layout gets default advanced settings. A copy then has them replaced by its
        // parent's, taken from PARENT_LAYOUT_ID, because setAdvanceLayoutDetails deletes the old
        // settings before adding. Rules are saved last under the resulting ID.
        if (layoutID == 0) {
            addAdvanceLayoutDetails(newLayoutId);
        }
        if(layoutDetails.optBoolean("IS_COPY")) {
            addClonedAdvanceLayoutDetails(newLayoutId, layoutDetails.getLong("PARENT_LAYOUT_ID"));
        }
        ModificationRuleHandler.saveModificationRules(newLayoutId, new JSONObject().put("rules", rules));
    }
    
    /**
     * Copies a parent layout's advanced settings to another layout. Only the keys of the parent's
     * non-custom fields are passed on, so every action ID present in the parent ends up enabled.
     * The photo settings are passed on as they were read.
     */
    public static void addClonedAdvanceLayoutDetails(Long newLayoutId, Long layoutID) throws Exception {
        JSONObject parentAdvancedLayoutDetails = getAdvanceLayoutDetails(layoutID);
        JSONObject enabledNonCustomFields = parentAdvancedLayoutDetails.getJSONObject("NON_CUSTOM_FIELDS");
        JSONArray NonCustomFieldsArray = new JSONArray();
        for(Iterator<String> keys = enabledNonCustomFields.keys() ; keys.hasNext() ;) {
            NonCustomFieldsArray.put(keys.next());
        }
        setAdvanceLayoutDetails(newLayoutId, NonCustomFieldsArray, parentAdvancedLayoutDetails.getJSONObject("PHOTO_UPLOAD_CONFIG"));
    }
    
    /**
     * Gives a new layout its default advanced settings: photo upload, reporting-to and direct
     * reports are enabled, and a photo row gets SIZE 100 with no width, height or extensions.
     * Failures are only printed, so a layout can end up without these settings.
     */
    public static void addAdvanceLayoutDetails(Long layoutID) {
        try {
            DataObject obj = CommonUtil.getPersistence().constructDataObject();
            Row nonCustomRow = new Row(SU_NON_CUSTOM_FIELDS); //Enable photo upload
            nonCustomRow.set(LAYOUT_ID, layoutID);
            nonCustomRow.set(ATTRIB_ACTION_ID, PHOTO_UPLOAD_ATTRIB);
            nonCustomRow.set(IS_ENABLED, 1L);
            obj.addRow(nonCustomRow);
            nonCustomRow = new Row(SU_NON_CUSTOM_FIELDS); //Enable Reporting to
            nonCustomRow.set(LAYOUT_ID, layoutID);
            nonCustomRow.set(ATTRIB_ACTION_ID, SHOW_REPORTING_TO);
            nonCustomRow.set(IS_ENABLED, 1L);
            obj.addRow(nonCustomRow);
            nonCustomRow = new Row(SU_NON_CUSTOM_FIELDS); //Enable Direct Reports
            nonCustomRow.set(LAYOUT_ID, layoutID);
            nonCustomRow.set(ATTRIB_ACTION_ID, SHOW_DIRECT_REPORTS);
            nonCustomRow.set(IS_ENABLED, 1L);
            obj.addRow(nonCustomRow);
            Row photoUploadRow = new Row(SU_PHOTO_UPLOAD_CONFIG); //Default photo upload size
            photoUploadRow.set(LAYOUT_ID, layoutID);
            photoUploadRow.set(SIZE, 100L);
            obj.addRow(photoUploadRow);
            CommonUtil.getPersistence().add(obj);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a free name for a copied layout from a resource key. When no layout list can be read,
     * no name counts as taken.
     */
    public static String getUniqueLayoutName(String layoutNameKey, ADSSPResourceBundle rb) {
        String layoutName = rb.getString(layoutNameKey);
        List<String> layoutNames = new ArrayList();
        try {
            JSONObject layoutGeneralDetails = getLayoutsGeneralDetails();
            JSONArray allLayouts = layoutGeneralDetails.getJSONArray("ALL_LAYOUTS");
            for (int i = 0; i < allLayouts.length(); i++) {
                JSONObject layoutDetail = allLayouts.getJSONObject(i);
                layoutNames.add(layoutDetail.getString(LAYOUT_NAME));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // " - Copy" is appended when the localized name is taken or differs from the key. For
        // example, a key that resolves to Default becomes Default - Copy.
        if (layoutNames.contains(layoutName)|| !layoutName.equals(layoutNameKey)) {
            layoutName += " - Copy";
        }
        // When that name is also taken, the lowest free suffix from (2) upward is added. For
        // example, with Default - Copy and Default - Copy (2) both taken, the result is Default -
        // Copy (3).
        if (layoutNames.contains(layoutName)) {
            int i = 2;
            while (true) {
                if (layoutNames.contains(layoutName + " (" + i + ")")) {
                    i++;
                } else {
                    break;
                }
            }
            layoutName += " (" + i + ")";
        }
        return layoutName;
    }

    /**
     * Returns true when any layout, not only a particular one, has a field for this action ID.
     * Returns false when none does or the query fails.
     */
    public static boolean isFieldPresent(Long actionId) {
        try {
            Criteria crit = new Criteria(Column.getColumn(SU_FIELDS_TABLE, ATTRIB_ACTION_ID), actionId, QueryConstants.EQUAL);

            DataObject obj = CommonUtil.getPersistence().get(SU_FIELDS_TABLE, crit);

            return !obj.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sets VALIDATION_FLAG on this action's fields in every layout. INTEGER or BIGINT, in any
     * letter case, gives NUMBER_VALIDATION, and any other type gives 0, which clears whatever was
     * set before. Nothing is written when no layout uses the action.
     */
    public static void updateValidationFlag(Long actionId, String dataType) {
        int validationFlag = 0;
        try {
            Criteria crit = new Criteria(Column.getColumn(SU_FIELDS_TABLE, ATTRIB_ACTION_ID), actionId, QueryConstants.EQUAL);

            DataObject obj = CommonUtil.getPersistence().get(SU_FIELDS_TABLE, crit);

            if (!obj.isEmpty()) {
                if (dataType.equalsIgnoreCase("INTEGER") || dataType.equalsIgnoreCase("BIGINT")) {
                    validationFlag = NUMBER_VALIDATION;
                }
                Iterator itr = obj.getRows(SU_FIELDS_TABLE);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    row.set(VALIDATION_FLAG, validationFlag);
                    obj.updateRow(row);
                }
                CommonUtil.getPersistenceLite().update(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
