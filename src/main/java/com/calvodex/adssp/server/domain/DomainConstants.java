/*
 * Shared map keys, table and column names, and attribute-name arrays used by the domain code, such
 * as DomainOperations. The password-policy and PSO arrays come in pairs read by the same index:
 * the attribute at position i is stored in the column at position i of its partner array. Each
 * pair must therefore keep the same length and the same order.
 */
package com.calvodex.adssp.server.domain;

public interface DomainConstants {
    
    public static final String DOMAIN_LIST = "DOMAIN_LIST";
    public static final String SELECTED_DOMAIN = "SELECTED_DOMAIN";
    
    /**
     * Domain-wide password and lockout attributes. DomainOperations.addPolicies looks up each name
     * first in the password policy and then in the lockout policy, and writes the value to
     * PWD_POLICY_COLUMN_NAMES at the same index.
     */
    public static final String[] PWD_POLICY_ATTRIB_LIST = new String[]{
                                                                "minPwdAge", 
                                                                "maxPwdAge", 
                                                                "minPwdlength", 
                                                                "pwdHistoryLength", 
                                                                "pwdProperties", 
                                                                "lockoutDuration", 
                                                                "lockoutThreshold"};
    public static final String[] PWD_POLICY_COLUMN_NAMES = new String[]{
                                                                "MIN_PWD_AGE", 
                                                                "MAX_PWD_AGE", 
                                                                "MIN_PWD_LENGTH", 
                                                                "PWD_HISTORY_LENGTH", 
                                                                "PWD_PROPS", 
                                                                "LOCK_OUT_DURATION", 
                                                                "LOCK_OUT_THRESHOLD"};
    /**
     * DomainOperations picks the number type for each PSO attribute by its name, not by its
     * position. Reordering this array alone would leave parsing correct but store values in the
     * wrong PSO_COLUMN_NAMES entries.
     */
    public static final String[] PSO_ATTRIB_LIST = new String[]{
                                                                    "msDS-MinimumPasswordAge", 
                                                                    "msDS-MaximumPasswordAge", 
                                                                    "msDS-MinimumPasswordLength", 
                                                                    "msDS-PasswordHistoryLength", 
                                                                    "msDS-PasswordComplexityEnabled", 
                                                                    "msDS-LockoutDuration", 
                                                                    "msDS-LockoutThreshold"};
    /**
     * Same columns as PWD_POLICY_COLUMN_NAMES except index 4, which is PWD_COMPLEXITY here and
     * PWD_PROPS there.
     */
    public static final String[] PSO_COLUMN_NAMES = new String[]{"MIN_PWD_AGE", "MAX_PWD_AGE", "MIN_PWD_LENGTH", "PWD_HISTORY_LENGTH", "PWD_COMPLEXITY", "LOCK_OUT_DURATION", "LOCK_OUT_THRESHOLD"};
    
    public static final String[] DEF_SECONDARY_ATTRIBUTES = new String[]{"mail", "mobile", "otherMobile"};
    
    public static final String ROOT_DOMAIN_NAMING_CONTEXT = "ROOT_DOMAIN_NAMING_CONTEXT";
    public static final String OU_DISTINGUISHED_NAME = "OU_DISTINGUISHED_NAME";
    
    /**
     * DomainOperations.deleteDomainDatas writes this table name out as a literal rather than using
     * this constant.
     */
    public static final String DOMAIN_CONFIG_TABLE_NAME = "ADSMDomainConfiguration"; 
    public static final String IS_DEFAULT_DOMAIN = "IS_DEFAULT_DOMAIN"; 
    /**
     * Used as the domain-name column in several tables: domain policies, PSO rows, configuration,
     * agent computers and group subscriptions.
     */
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String DOMAIN_DNS_NAME = "DOMAIN_DNS_NAME";
}
