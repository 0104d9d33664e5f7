/*
 * Holds the fixed vocabulary for the audit reports: single-bit long flags that tag an audit
 * entry's kind, outcome, channel and method, and parallel arrays that map those flags to
 * localisation keys. It also holds report-ID lists and a column layout for each report's UI. A
 * lazily created singleton builds a static JSON description of four audit tables, once, with their
 * columns, indexes and foreign keys, and getColList reads it back by table name. getDefAuditFilter
 * picks a default filter string for a report ID by checking the report-ID lists in a fixed order.
 * The table fields are mutable public statics that stay null until getInstance has run the private
 * constructor.
 */
package com.calvodex.adssp.server.reports;

import org.json.JSONObject;

public class AuditMgmtUtil {

    /**
     * Volatile, so a thread that sees a non-null value in the unlocked first check of getInstance
     * also sees the static tables the constructor filled before this field was set.
     */
    private static volatile AuditMgmtUtil handle = null;

    /**
     * Each flag from here to SMARTCARD_LOGIN and beyond is a distinct single bit of a long, so
     * flags combine with | and test with & without clashing. A new flag must take a bit that no
     * other constant in this class uses. These notification flags pair with MAIL_ACTIONS through
     * MAIL_IDS.
     */
    public static final long ENROLLMENT_NOTIFICATION = 2L;
    public static final long PWD_EXPIRE_NOTIFICATION = 4L;
    public static final long ACC_EXPIRE_NOTIFICATION = 8L;
    public static final long PWD_EXPIRED_NOTIFICATION = 0x2000000L;
    public static final long RP_NOTIFICATION = 16L;
    public static final long UA_NOTIFICATION = 32L;
    public static final long CP_NOTIFICATION = 64L;
    public static final long VC_NOTIFICATION = 128L;
    public static final long MAIL_TO_ADMIN_NOTIFICATION = 256L;
    public static final long ACC_EXPIRED_NOTIFICATION = 0x4000000L;
    public static final long VC_LOGIN_NOTIFICATION = 0x10000000L;
    /**
     * The L suffix matters here: as an int literal 0x80000000 is negative and would widen to a
     * long with all high 32 bits set, overlapping every higher flag.
     */
    public static final long ENROLLMENT_ACKNOWLEDGEMENT_NOTIFICATION = 0x80000000L;
    public static final long SELF_UPDATE_NOTIFICATION = 0x100000000L;
    public static final long BLOCKED_USER_NOTIFICATION = 0x200000000L;
    public static final long MFA_NOTIFICATION = 0x40000000000L;
    public static final long SMARTCARD_LOGIN = 0x100000000000L;
 

    /**
     * Outcome flags, paired by index with the STATUS labels through STATUS_IDS; 512 + 1024 = 1536,
     * the value of MISC_FILTER.
     */
    public static final long SUCCESS = 512L;
    public static final long FAILURE = 1024L;
    
    /**
     * Paired by index with CHANGE_PWD_TYPES through CHANGE_PWD_TYPE_IDS.
     */
    public static final long CHANGE_PASSWORD = 0x200000000000L;
    public static final long USER_MUST_CHANGE_PASSWORD = 0x400000000000L;

    /**
     * Delivery channel flags, paired by index with NOTIFICATIONS through NOTIFICATION_IDS.
     */
    public static final long MAIL = 2048L;
    public static final long SMS = 4096L;
    public static final long MOBILE = 0x400000L;

    /**
     * Used in both DELEGATE_IDS and RPUA_TYPE_IDS, always at index 0 and index 1 in that order.
     */
    public static final long SELF_SERVED = 8192L;
    public static final long AUTOMATIC = 16384L;

    /**
     * The nine identity verification flags; their sum, 32768 + 65536 + 2097152 plus the six high
     * bits, is exactly ID_VERIFICATION_FILTER, 4226250014720.
     */
    public static final long SECURITY_QA = 32768L;
    public static final long VERIFICATION_CODE = 65536L;
    public static final long GOOGLE_AUTHENTICATOR = 0x200000L;
    public static final long RSA_SECURID = 0x800000000L;
    public static final long RADIUS_AUTHENTICATOR = 0x1000000000L;
    public static final long PUSH_AUTHENTICATOR = 0x4000000000L;
    public static final long FINGER_PRINT_AUTHENTICATOR = 0x8000000000L;
    public static final long QR_CODE_AUTHENTICATOR = 0x10000000000L;
    public static final long TOTP_AUTHENTICATOR = 0x20000000000L;
    
    /**
     * Login and action kinds listed in USR_ATTEMPTS_IDS. The bits are not in order of declaration:
     * RSA_LOGIN sits above VC_LOGIN and DUOWEB_LOGIN.
     */
    public static final long MANUAL_LOGIN = 0x20000L;
    public static final long SSO_LOGIN = 0x40000L;
    public static final long RP = 0x80000L;
    public static final long UA = 0x100000L;
    public static final long RSA_LOGIN = 0x40000000L;
    public static final long VC_LOGIN = 0x8000000L;
    public static final long DUOWEB_LOGIN = 0x20000000L;
    public static final long RADIUS_LOGIN = 0x400000000L;
    public static final long MOBILE_AUTO_LOGIN = 0x2000000000L;
    
    /**
     * Device flags, paired by index with PUSH_NOTIFICATION_DEVICES.
     */
    public static final long ANDROID_NOTIFICATION = 0x800000L;
    public static final long IOS_NOTIFICATION = 0x1000000L;

    /**
     * Reused as the second entry of MAIL_ACTIONS. The same text is also written out as the default
     * of the SSPSTEMAILAUDIT ACTION_NAME column in the constructor, so a change here must be
     * repeated in that JSON literal.
     */
    public static final String PWD_EXPIRY_NOTIFICATION_TYPE = "adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton";
    public static final String ACC_EXPIRY_NOTIFICATION_TYPE = "adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton";

    /**
     * Tests the report-ID lists in a fixed order and returns the filter of the first list that
     * matches. An ID in none of them gets MISC_FILTER: "103", any unknown ID, or null, for which
     * contains on an Arrays.asList list simply returns false. For example, "102" is found in
     * RPUA_REPORT_IDS and yields "26112"; UA_REPORT_IDS also holds it, but that list is never
     * consulted here.
     */
    public String getDefAuditFilter(String repId) {
        return USER_ATTEMPTS_IDS.contains(repId) ? USER_ATTEMPTS_FILTER : NOTIFY_REPORT_IDS.contains(repId) ? NOTIFY_FILTER : RPUA_REPORT_IDS.contains(repId) ? RPUA_FILTER : ID_VERIFICATION_REPORT_IDS.contains(repId) ? ID_VERIFICATION_FILTER : CHANGE_PWD_IDS.contains(repId) ? CHANGE_PWD_FILTER : MISC_FILTER;
    }

    /**
     * Uses double-checked locking. The unlocked check keeps later calls from synchronizing, and
     * the re-check under the class lock stops two racing threads from both running the
     * constructor. The first call builds auditTables as a side effect, so code that reads
     * auditTables or the table fields needs this call first.
     */
    public static AuditMgmtUtil getInstance() {
        if (handle == null) {
            synchronized (AuditMgmtUtil.class) {
                if (handle == null) {
                    handle = new AuditMgmtUtil();
                }
            }
        }
        return handle;
    }
    /**
     * Paired by index with USER_ATTEMPTS: entry i labels flag i. Not to be confused with
     * USER_ATTEMPTS_IDS, the list of report IDs.
     */
    public static final long[] USR_ATTEMPTS_IDS = {MANUAL_LOGIN, SSO_LOGIN,
        RSA_LOGIN, VC_LOGIN, DUOWEB_LOGIN, RADIUS_LOGIN,MOBILE_AUTO_LOGIN, RP, UA};
    /**
     * Holds nine keys, like USR_ATTEMPTS_IDS; a new login kind must be added to both arrays at the
     * same position. The last two entries reuse common reset and unlock keys for the RP and UA
     * flags.
     */
    public static final String[] USER_ATTEMPTS = {"adssp.reports.audit_report.user_attempts.type_manual_login_text",
        "adssp.reports.audit_report.user_attempts.type_sso_text",
        "adssp.reports.audit_report.user_attempts.type_rsa_login_text",
        "adssp.reports.audit_report.user_attempts.type_vc_login_text",
        "adssp.reports.audit_report.user_attempts.type_duoweb_login_text",
        "adssp.reports.audit_report.user_attempts.type_radius_login_text",
        "adssp.reports.audit_report.user_attempts.type_mob_auto_login",
        "adssp.common.text.reset_pwd",
        "adssp.common.text.unlock"
    };
    /**
     * Nine flags, paired by index with the nine keys of IDENTITY_VERIFICATION.
     */
    public static final long[] IDENTITY_VERIFICATION_IDS = {SECURITY_QA, VERIFICATION_CODE, GOOGLE_AUTHENTICATOR, RSA_SECURID, RADIUS_AUTHENTICATOR, PUSH_AUTHENTICATOR, FINGER_PRINT_AUTHENTICATOR, QR_CODE_AUTHENTICATOR, TOTP_AUTHENTICATOR};
    public static final String[] IDENTITY_VERIFICATION = {"adssp.reports.common.text_security_que", "adssp.reports.common.text_verification_code","adssp.reports.common.text_google_auth",
    										"adssp.login.tfa.rsa_heading","adssp.login.tfa.radius_heading",
    										"adssp.enrollment.push_notification_auth.heading",
    										"adssp.enrollment.finger_print_auth.heading",
    										"adssp.enrollment.qr_code_auth.heading",
    										"adssp.enrollment.totp_auth.heading"};
    /**
     * Fifteen flags, paired by index with the fifteen keys of MAIL_ACTIONS. The order is not by
     * bit value: PWD_EXPIRED_NOTIFICATION follows PWD_EXPIRE_NOTIFICATION, for instance. Pairing
     * therefore follows positions in this array.
     */
    public static final long[] MAIL_IDS = {ENROLLMENT_NOTIFICATION, PWD_EXPIRE_NOTIFICATION, PWD_EXPIRED_NOTIFICATION, ACC_EXPIRE_NOTIFICATION, ACC_EXPIRED_NOTIFICATION, RP_NOTIFICATION, UA_NOTIFICATION, CP_NOTIFICATION, VC_NOTIFICATION, MAIL_TO_ADMIN_NOTIFICATION,VC_LOGIN_NOTIFICATION,ENROLLMENT_ACKNOWLEDGEMENT_NOTIFICATION,SELF_UPDATE_NOTIFICATION,BLOCKED_USER_NOTIFICATION,MFA_NOTIFICATION};
    public static final String[] MAIL_ACTIONS = {"adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton", PWD_EXPIRY_NOTIFICATION_TYPE, "adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton", ACC_EXPIRY_NOTIFICATION_TYPE, "adssp.reports.audit_report.notification_delivery_report.account_expired_notification", "adssp.reports.audit_report.notification_delivery_report.reset_password_notificaiton", "adssp.reports.audit_report.notification_delivery_report.unlock_account_notificaiton", "adssp.reports.audit_report.notification_delivery_report.change_password_notificaiton", "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton","adssp.reports.audit_report.notification_delivery_report.mail_to_admin","adssp.reports.audit_report.notification_delivery_report.vc_login","adssp.reports.audit_report.notification_delivery_report.enrollment_ack_notification","adssp.reports.audit_report.notification_delivery_report.self_update_ack_notification","adssp.reports.audit_report.notification_delivery_report.block_user_notification","adssp.reports.audit_report.notification_delivery_report.mfa_notificaiton"}; 

    /**
     * Paired by index with PUSH_NOTIFICATION_DEVICES.
     */
    public static final long[] PUSH_NOTIFICATION_IDS = {ANDROID_NOTIFICATION, IOS_NOTIFICATION}; 
    public static final String[] PUSH_NOTIFICATION_DEVICES = {"adssp.reports.audit_report.notification.android", "adssp.reports.audit_report.notification.ios"};

    /**
     * Two-entry pair: SUCCESS labels index 0, FAILURE labels index 1.
     */
    public static final long[] STATUS_IDS = {SUCCESS, FAILURE};
    public static final String[] STATUS = {"adssp.common.text.success", "adssp.common.text.failure"};

    /**
     * DELEGATE_IDS and RPUA_TYPE_IDS hold the same two flags with the same labels, but as separate
     * arrays; editing one pair leaves the other unchanged.
     */
    public static final long[] DELEGATE_IDS = {SELF_SERVED, AUTOMATIC};
    public static final String[] DELEGATIONS = {"adssp.common.text.self", "adssp.common.text.automatic"};

    public static final long[] RPUA_TYPE_IDS = {SELF_SERVED, AUTOMATIC};
    public static final String[] RPUA_TYPES = {"adssp.common.text.self", "adssp.common.text.automatic"};
    /**
     * RP_DB_TEXT and UA_DB_TEXT line up with RPUA_TYPE_IDS: index 0 is the self-served action key
     * and index 1 the automatic one, for reset password and unlock respectively.
     */
    public static final String[] RP_DB_TEXT = {"audit.action.reset_pwd", "audit.action.automatic_reset_pwd"};
    public static final String[] UA_DB_TEXT = {"audit.action.unlocked", "audit.action.automatic_unlock"};
    
    /**
     * Both arrays have two entries in the same order: CHANGE_PASSWORD, then
     * USER_MUST_CHANGE_PASSWORD.
     */
    public static final long[] CHANGE_PWD_TYPE_IDS = {CHANGE_PASSWORD, USER_MUST_CHANGE_PASSWORD};
    public static final String[] CHANGE_PWD_TYPES = {"audit.action.change_pwd","adssp.audit.change_pwd.umcp"};

    /**
     * Three flags paired by index with the three keys of NOTIFICATIONS.
     */
    public static final long[] NOTIFICATION_IDS = {MAIL, SMS, MOBILE};
    public static final String[] NOTIFICATIONS = {"adssp.reports.audit_report.notification_delivery_report.mail", "adssp.reports.audit_report.notification_delivery_report.sms", "adssp.reports.audit_report.notification_delivery_report.push_notification"};
    /**
     * Has four entries where NOTIFICATIONS has three, because the push entry is split into Android
     * and iOS keys, so it cannot be indexed with NOTIFICATION_IDS. Its first entry is also written
     * out as the default NOTIFICATION_TYPE of SSPSTEMAILAUDIT.
     */
    public static final String[] NOTIFICATIONS_CONDITION = {"adssp.reports.audit_report.notification_delivery_report.mail", "adssp.reports.audit_report.notification_delivery_report.sms", "adssp.reports.audit_report.notification_delivery_report.android.push_notification","adssp.reports.audit_report.notification_delivery_report.ios.push_notification"};

    /**
     * Maps each table name (SSPAUDIT, SSPNOTIFICATIONAUDIT, SSPUSERATTEMPTSAUDIT, SSPSTEMAILAUDIT)
     * to that table's definition. It stays null until the constructor completes without error, and
     * a non-null value is what makes the constructor skip the rebuild.
     */
    public static JSONObject auditTables = null;

    /**
     * Private, so the only instance comes from getInstance. It builds each column as a small JSON
     * definition, groups the columns into four table objects with COLUMNS, INDEX and optional FK
     * entries, and assigns auditTables last. A failure anywhere leaves auditTables null and only
     * prints the stack trace; table fields built before the failure keep their values.
     */
    private AuditMgmtUtil() {
        try {
            if (auditTables != null) {
                return;
            }
            // The lenient org.json parser accepts these single-quoted keys, tab padding and
            // unquoted values. Type names such as BIGINT and NCHAR are read as strings, false as a
            // Boolean, and NULL as JSONObject.NULL rather than a Java null.
            JSONObject TIME = new JSONObject("{'type':BIGINT, \t'desc':'Time at which created',			'default':0}");
            JSONObject HOST = new JSONObject("{'type':NCHAR,	'desc':'Machine Name', 	      			'length':255,		'default':NULL}");
            JSONObject IP = new JSONObject("{'type':NCHAR,	'desc':'IP', 	       			'length':100,		'default':NULL}");

            JSONObject TYPE = new JSONObject("{'type':NCHAR,	'desc':'Type of the Action',       		'length':100,		'default':NULL}");
            JSONObject ACCESS_MODE = new JSONObject("{'type':NCHAR,	'desc':'Access Mode',   	       			'length':20 }");

            JSONObject NAME = new JSONObject("{'type':NCHAR,	'desc':'Name of the user',       		'length':50,		'default':NULL}");
            JSONObject DOMAIN_NAME = new JSONObject("{'type':NCHAR,	'desc':'Domain Name', 	      			'length':250,		'default':NULL}");
            JSONObject ERROR_MESSAGE = new JSONObject("{'type':NCHAR,	'desc':'Message at the failure',   		'length':2000}");
            JSONObject DELIVERED_TIME = new JSONObject("{'type':BIGINT,	'desc':'At what time mail deliverd',		'default':0,		'nullable':false}");

            // Both default to 0 and are not nullable; USER_ID is reused under the name
            // USER_UNIQUE_ID in the STE table.
            JSONObject LOGIN_ID = new JSONObject("{'type':BIGINT,	'desc':'Login ID of User', 			'default':0,		'nullable':false}");
            JSONObject USER_ID = new JSONObject("{'type':BIGINT,	'desc':'Target User', 	       			'default':0,		'nullable':false}");
            JSONObject LOGIN_NAME = new JSONObject("{'type':NCHAR,	'desc':'Login Name used to login', 		'length':255,		'nullable':false}");

            JSONObject NOTIFICATION_TYPE = new JSONObject("{'type':NCHAR,	'desc':'Type of the notification', 		'length':200, 		'nullable':false}");
            JSONObject ACTION_NAME = new JSONObject("{'type':NCHAR,	'desc':'For which action mail has been sent',	'length':200, 		'nullable':false}");

            // Holds 0 or 1 according to its own description, not the 512 and 1024 values of the
            // SUCCESS and FAILURE flags.
            JSONObject STATUS = new JSONObject("{'type':INTEGER,	'desc':'Status of the Action - Boolean values 0 : failure, 1 : Success','nullable':false,'default':0}");

            JSONObject OBJECT_GUID = new JSONObject("{'type':NCHAR,        'desc':'GUID of user',  'length':200,           'nullable':true}");
            // The _STE variants differ from the plain columns in defaults and lengths. Times
            // default to -1 instead of 0, NAME is 255 long with a '--' default, and the type and
            // action columns carry default keys and are nullable.
            JSONObject TIME_STE = new JSONObject("{'type':BIGINT,       'desc':'Time at which created',                               	'default':-1,           'nullable':false}");
            JSONObject DELIVERED_TIME_STE = new JSONObject("{'type':BIGINT,       'desc':'Time at which delivered',                               	'default':-1,           'nullable':false}");
            JSONObject NAME_STE = new JSONObject("{'type':NCHAR,        'desc':'Name of the user',                      'length':255,           'default':'--',         'nullable':false }");
            JSONObject NOTIFICATION_TYPE_STE = new JSONObject("{'type':NCHAR,        'desc':'Notification Type',                     'length':255,           'default':'adssp.reports.audit_report.notification_delivery_report.mail',        'nullable':true}");
            JSONObject ACTION_NAME_STE = new JSONObject("{'type':NCHAR,        'desc':'For which action mail has been sent',   'length':255, 			'default':'adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton',                 'nullable':true}");

            // Each table object is an anonymous JSONObject subclass with an instance initializer,
            // so its puts run as the object is created. Column objects such as HOST, IP, TIME,
            // STATUS, DOMAIN_NAME and ERROR_MESSAGE are single instances placed into several
            // tables.
            sspAudit = new JSONObject() {
                {
                    put("COLUMNS", new JSONObject() {
                        {
                            put("LOGIN_ID", LOGIN_ID);
                            put("USER_ID", USER_ID);
                            put("HOST", HOST);
                            put("IP", IP);
                            put("TIME", TIME);
                            put("TYPE", TYPE);
                            put("STATUS", STATUS);
                            put("ERROR_MESSAGE", ERROR_MESSAGE);
                            put("ACCESS_MODE", ACCESS_MODE);		
                        }
                    });

                    // Index entries name columns declared in COLUMNS just above.
                    put("INDEX", new String[]{"HOST", "IP"});

                    // Pairs the LOGIN_ID column with AaaLogin; of the other three tables, only
                    // SSPSTEMAILAUDIT declares an FK key.
                    put("FK", new String[][]{{"AaaLogin", "LOGIN_ID"}});
                }
            };

            // Has no STATUS column and no FK; it records both a creation TIME and a
            // DELIVERED_TIME, each defaulting to 0.
            sspNotificationAudit = new JSONObject() {
                {
                    put("COLUMNS", new JSONObject() {
                        {
                            put("NAME", NAME);
                            put("DOMAIN_NAME", DOMAIN_NAME);
                            put("NOTIFICATION_TYPE", NOTIFICATION_TYPE);
                            put("ACTION_NAME", ACTION_NAME);
                            put("TIME", TIME);
                            put("DELIVERED_TIME", DELIVERED_TIME);
                            put("ERROR_MESSAGE", ERROR_MESSAGE);
                        }
                    });

                    put("INDEX", new String[]{"NAME", "DOMAIN_NAME", "NOTIFICATION_TYPE", "ACTION_NAME"});
                }
            };

            // Shares SSPAUDIT's host, time, type, status, error and access-mode columns, but
            // identifies the user by LOGIN_NAME and DOMAIN_NAME instead of LOGIN_ID and USER_ID.
            sspUserAttemptsAudit = new JSONObject() {
                {
                    put("COLUMNS", new JSONObject() {
                        {
                            put("LOGIN_NAME", LOGIN_NAME);
                            put("DOMAIN_NAME", DOMAIN_NAME);
                            put("HOST", HOST);
                            put("IP", IP);
                            put("TIME", TIME);
                            put("TYPE", TYPE);
                            put("STATUS", STATUS);
                            put("ERROR_MESSAGE", ERROR_MESSAGE);
                            put("ACCESS_MODE", ACCESS_MODE);		
                        }
                    });

                    put("INDEX", new String[]{"LOGIN_NAME", "TYPE"});
                }
            };

            // The only table built from the _STE column variants. It declares an empty INDEX array
            // rather than leaving the key out.
            sspSTEMailAudit = new JSONObject() {
                {
                    put("COLUMNS", new JSONObject() {
                        {
                            put("USER_UNIQUE_ID", USER_ID);
                            put("OBJECT_GUID", OBJECT_GUID);
                            put("NAME", NAME_STE);
                            put("DOMAIN_NAME", DOMAIN_NAME);
                            put("NOTIFICATION_TYPE", NOTIFICATION_TYPE_STE);
                            put("ACTION_NAME", ACTION_NAME_STE);
                            put("TIME", TIME_STE);
                            put("DELIVERED_TIME", DELIVERED_TIME_STE);
                            put("STATUS", STATUS);
                            put("ERROR_MESSAGE", ERROR_MESSAGE);
                        }
                    });

                    put("INDEX", new String[]{});

                    put("FK", new String[][]{{"SSPSTEDeliveryStatus", "USER_UNIQUE_ID"}});
                }
            };

            // Assigned only after all four tables are built. Its keys are the exact,
            // case-sensitive names that getColList accepts.
            auditTables = new JSONObject() {
                {
                    put("SSPAUDIT", sspAudit);
                    put("SSPNOTIFICATIONAUDIT", sspNotificationAudit);
                    put("SSPUSERATTEMPTSAUDIT", sspUserAttemptsAudit);
                    put("SSPSTEMAILAUDIT", sspSTEMailAudit);
                }
            };

        } catch (Exception e) {
            // The exception goes no further, so getInstance still stores and returns the instance.
            // Because handle is then non-null, the constructor never runs again and a failed build
            // stays failed.
            e.printStackTrace();
        }
    }

    /**
     * Returns the key names of the named table's COLUMNS object, or null in any of three cases:
     * the tables were never built, the name is not an exact key, or a lookup throws. JSONObject
     * keeps no insertion order, so the array need not follow the put order above; for SSPAUDIT it
     * holds nine names.
     */
    public String[] getColList(String tableName) {
        try {
            if (auditTables == null) {
                return null;
            }
            if (!auditTables.has(tableName)) {
                return null;
            }
            JSONObject auditTable = (JSONObject) auditTables.get(tableName);
            return JSONObject.getNames(auditTable.getJSONObject("COLUMNS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Filled by the constructor. These static initializers run when the class is initialized,
     * before getInstance can call the constructor, so they never overwrite the built tables.
     */
    public static JSONObject sspAudit = null;
    public static JSONObject sspNotificationAudit = null;
    public static JSONObject sspUserAttemptsAudit = null;
    public static JSONObject sspSTEMailAudit = null;
    
    /**
     * Literal decimal strings, not computed from the flags: RPUA_FILTER 26112 = 512 + 1024 + 8192
     * + 16384 (SUCCESS, FAILURE, SELF_SERVED, AUTOMATIC). CHANGE_PWD_FILTER equals CHANGE_PASSWORD
     * + USER_MUST_CHANGE_PASSWORD + 1536, and ID_VERIFICATION_FILTER is the sum of the nine
     * identity flags. Changing a flag's value does not update these strings.
     */
    public static final String RPUA_FILTER = "26112";
    public static final String NOTIFY_FILTER = "4413477363710";
    public static final String MISC_FILTER = "1536";
    public static final String CHANGE_PWD_FILTER = "105553116268032";
    public static final String ID_VERIFICATION_FILTER = "4226250014720";
    public static final String USER_ATTEMPTS_FILTER = "26544644687360";

    /**
     * Report IDs are strings matched with equals by contains. "101" and "102" are in
     * RPUA_REPORT_IDS and also in RP_REPORT_IDS and UA_REPORT_IDS respectively. Arrays.asList
     * lists are fixed size, so add or remove on them throws UnsupportedOperationException.
     */
    public static final java.util.List RPUA_REPORT_IDS = java.util.Arrays.asList(new String[]{"101", "102"});
    public static final java.util.List UA_REPORT_IDS = java.util.Arrays.asList(new String[]{"102"});
    public static final java.util.List RP_REPORT_IDS = java.util.Arrays.asList(new String[]{"101"});
    public static final java.util.List NOTIFY_REPORT_IDS = java.util.Arrays.asList(new String[]{"110"});
    public static final java.util.List MISC_REPORT_IDS = java.util.Arrays.asList(new String[]{"103"});
    public static final java.util.List CHANGE_PWD_IDS = java.util.Arrays.asList(new String[]{"108"});
    public static final java.util.List ID_VERIFICATION_REPORT_IDS = java.util.Arrays.asList(new String[]{"106"});
    public static final java.util.List USER_ATTEMPTS_IDS = java.util.Arrays.asList(new String[]{"111"});

    /**
     * Each report's UI arrays run in parallel. Entry i of the IDs, column names, display keys,
     * filter types, visible flags and sort flags all describe column i, so the six arrays must
     * keep the same length, eight here, and the same order. IDs use one hundreds block per report:
     * 101–108 here, 201–208 for notifications, and so on.
     */
    public static final int[] USER_ATTEMPTS_UI_COLUMNS_ID = new int[]{101, 102, 103, 104, 105, 106, 107, 108};
    public static final String[] USER_ATTEMPTS_UI_COLUMNS = new String[]{"LOGIN_NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "NO_OF_ATTEMPT", "TYPE", "ERROR_MESSAGE", "SHOW_ATTEMPTS"};
    public static final String[] USER_ATTEMPTS_UI_COLUMNS_DISP = new String[]{"adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress", "adssp.common.text.domain_name", "adssp.reports.audit_report.total_attempt", "adssp.common.text.type", "adssp.reports.common.text.status", ""};

    /**
     * Search and filter columns are picked by index from USER_ATTEMPTS_UI_COLUMNS; search gets
     * LOGIN_NAME, HOST_WITH_IP and DOMAIN_NAME. Inserting a column before a picked index shifts
     * what these arrays select.
     */
    public static final String[] USER_ATTEMPTS_UI_SEARCH_COLUMNS = new String[]{USER_ATTEMPTS_UI_COLUMNS[0], USER_ATTEMPTS_UI_COLUMNS[2], USER_ATTEMPTS_UI_COLUMNS[3]};
    public static final String[] USER_ATTEMPTS_UI_FILTER_COLUMNS = new String[]{USER_ATTEMPTS_UI_COLUMNS[0], USER_ATTEMPTS_UI_COLUMNS[3], USER_ATTEMPTS_UI_COLUMNS[5], USER_ATTEMPTS_UI_COLUMNS[6]};
    /**
     * One code per column, by position: TYPE at index 5 has 10 and ERROR_MESSAGE at index 6 has 7.
     * ERROR_MESSAGE is also the only column that is not sortable.
     */
    public static final int[] USER_ATTEMPTS_UI_FILTER_COLUMNS_TYPES = new int[]{1, 3, 1, 1, 0, 10, 7, 1};
    public static final boolean[] USER_ATTEMPTS_UI_VISIBLE_COLUMNS = new boolean[]{true, true, true, true, true, true, true, true};
    public static final boolean[] USER_ATTEMPTS_UI_SORT_COLUMNS = new boolean[]{true, true, true, true, true, true, false, true};


    public static final int[] NOTIFY_UI_COLUMNS_ID = new int[]{201, 202, 203, 204, 205, 206, 207, 208};
    /**
     * The ERROR_MESSAGE column is labelled with the delivery-status key. The filters pick indexes
     * 0, 2, 3 and 6: NAME, ACTION_NAME, NOTIFICATION_TYPE and ERROR_MESSAGE.
     */
    public static final String[] NOTIFY_UI_COLUMNS = new String[]{"NAME", "TIME", "ACTION_NAME", "NOTIFICATION_TYPE", "DOMAIN_NAME", "SENT_COUNT", "ERROR_MESSAGE", "SHOW_ATTEMPTS"};
    public static final String[] NOTIFY_UI_COLUMNS_DISP = new String[]{"adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.audit_sent_on", "adssp.reports.audit_rep.column.action_name", "adssp.reports.audit_rep.column.notify_type", "adssp.common.text.domain_name", "adssp.reports.notify_audit_rep.column.count", "adssp.common.text.delivery_status", ""};

    public static final String[] NOTIFY_UI_SEARCH_COLUMNS = new String[]{NOTIFY_UI_COLUMNS[0]};
    public static final String[] NOTIFY_UI_FILTER_COLUMNS = new String[]{NOTIFY_UI_COLUMNS[0], NOTIFY_UI_COLUMNS[2], NOTIFY_UI_COLUMNS[3], NOTIFY_UI_COLUMNS[6]};
    public static final int[] NOTIFY_UI_FILTER_COLUMNS_TYPES = new int[]{1, 3, 10, 10, 1, 0, 7, 1};
    public static final boolean[] NOTIFY_UI_VISIBLE_COLUMNS = new boolean[]{true, true, true, true, true, true, true, true};
    public static final boolean[] NOTIFY_UI_SORT_COLUMNS = new boolean[]{true, true, true, true, true, true, false, true};


    public static final int[] RP_UI_COLUMNS_ID = new int[]{301, 302, 303, 304, 305, 306, 307, 308};
    /**
     * Same layout as the user-attempts report, except the first column is NAME rather than
     * LOGIN_NAME. Search uses NAME and HOST_WITH_IP, and the filters only TYPE and ERROR_MESSAGE.
     */
    public static final String[] RP_UI_COLUMNS = new String[]{"NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "NO_OF_ATTEMPT", "TYPE", "ERROR_MESSAGE", "SHOW_ATTEMPTS"};
    public static final String[] RP_UI_COLUMNS_DISP = new String[]{"adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress", "adssp.common.text.domain_name", "adssp.reports.audit_report.total_attempt", "adssp.common.text.type", "adssp.reports.common.text.status", ""};

    public static final String[] RP_UI_SEARCH_COLUMNS = new String[]{RP_UI_COLUMNS[0], RP_UI_COLUMNS[2]};
    public static final String[] RP_UI_FILTER_COLUMNS = new String[]{RP_UI_COLUMNS[5], RP_UI_COLUMNS[6]};
    public static final int[] RP_UI_FILTER_COLUMNS_TYPES = new int[]{1, 3, 1, 1, 0, 10, 7, 1};
    public static final boolean[] RP_UI_VISIBLE_COLUMNS = new boolean[]{true, true, true, true, true, true, true, true};
    public static final boolean[] RP_UI_SORT_COLUMNS = new boolean[]{true, true, true, true, true, true, false, true};


    /**
     * Matches the RP layout entry for entry except for the 401–408 IDs.
     */
    public static final int[] UA_UI_COLUMNS_ID = new int[]{401, 402, 403, 404, 405, 406, 407, 408};
    public static final String[] UA_UI_COLUMNS = new String[]{"NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "NO_OF_ATTEMPT", "TYPE", "ERROR_MESSAGE", "SHOW_ATTEMPTS"};
    public static final String[] UA_UI_COLUMNS_DISP = new String[]{"adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress", "adssp.common.text.domain_name", "adssp.reports.audit_report.total_attempt", "adssp.common.text.type", "adssp.reports.common.text.status", ""};

    public static final String[] UA_UI_SEARCH_COLUMNS = new String[]{UA_UI_COLUMNS[0], UA_UI_COLUMNS[2]};
    public static final String[] UA_UI_FILTER_COLUMNS = new String[]{UA_UI_COLUMNS[5], UA_UI_COLUMNS[6]};
    public static final int[] UA_UI_FILTER_COLUMNS_TYPES = new int[]{1, 3, 1, 1, 0, 10, 7, 1};
    public static final boolean[] UA_UI_VISIBLE_COLUMNS = new boolean[]{true, true, true, true, true, true, true, true};
    public static final boolean[] UA_UI_SORT_COLUMNS = new boolean[]{true, true, true, true, true, true, false, true};


    /**
     * Seven columns with no TYPE, so ERROR_MESSAGE moves to index 5. Its filter code 7 and its
     * false sort flag therefore sit at index 5 too.
     */
    public static final int[] MISC_UI_COLUMNS_ID = new int[]{501, 502, 503, 504, 505, 506, 507};
    public static final String[] MISC_UI_COLUMNS = new String[]{"NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "NO_OF_ATTEMPT", "ERROR_MESSAGE", "SHOW_ATTEMPTS"};
    public static final String[] MISC_UI_COLUMNS_DISP = new String[]{"adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress", "adssp.common.text.domain_name", "adssp.reports.audit_report.total_attempt", "adssp.reports.common.text.status", ""};

    public static final String[] MISC_UI_SEARCH_COLUMNS = new String[]{MISC_UI_COLUMNS[0], MISC_UI_COLUMNS[2]};
    public static final String[] MISC_UI_FILTER_COLUMNS = new String[]{MISC_UI_COLUMNS[5]};
    public static final int[] MISC_UI_FILTER_COLUMNS_TYPES = new int[]{1, 3, 1, 1, 0, 7, 1};
    public static final boolean[] MISC_UI_VISIBLE_COLUMNS = new boolean[]{true, true, true, true, true, true, true};
    public static final boolean[] MISC_UI_SORT_COLUMNS = new boolean[]{true, true, true, true, true, false, true};


    public static final int[] ID_VERIFICATION_UI_COLUMNS_ID = new int[]{601, 602, 603, 604, 605, 606, 607};
    /**
     * TYPE comes at index 4, before NO_OF_ATTEMPT, and there is no ERROR_MESSAGE column. The only
     * filter is TYPE, code 10 at index 4, and every column is sortable.
     */
    public static final String[] ID_VERIFICATION_UI_COLUMNS = new String[]{"NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "TYPE", "NO_OF_ATTEMPT", "SHOW_ATTEMPTS"};
    public static final String[] ID_VERIFICATION_UI_COLUMNS_DISP = new String[]{"adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress", "adssp.common.text.domain_name", "adssp.common.text.identity_type", "adssp.reports.audit_report.total_attempt", ""};

    public static final String[] ID_VERIFICATION_UI_SEARCH_COLUMNS = new String[]{ID_VERIFICATION_UI_COLUMNS[0], ID_VERIFICATION_UI_COLUMNS[2]};
    public static final String[] ID_VERIFICATION_UI_FILTER_COLUMNS = new String[]{ID_VERIFICATION_UI_COLUMNS[4]};
    public static final int[] ID_VERIFICATION_UI_FILTER_COLUMNS_TYPES = new int[]{1, 3, 1, 1, 10, 0, 1};
    public static final boolean[] ID_VERIFICATION_UI_VISIBLE_COLUMNS = new boolean[]{true, true, true, true, true, true, true};
    public static final boolean[] ID_VERIFICATION_UI_SORT_COLUMNS = new boolean[]{true, true, true, true, true, true, true};


    /**
     * Same layout as RP and UA, with IDs 701–708.
     */
    public static final int[] CP_UI_COLUMNS_ID = new int[]{701, 702, 703, 704, 705, 706, 707, 708};
    public static final String[] CP_UI_COLUMNS = new String[]{"NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "NO_OF_ATTEMPT", "TYPE", "ERROR_MESSAGE", "SHOW_ATTEMPTS"};
    public static final String[] CP_UI_COLUMNS_DISP = new String[]{"adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress", "adssp.common.text.domain_name", "adssp.reports.audit_report.total_attempt", "adssp.common.text.type", "adssp.reports.common.text.status", ""};

    public static final String[] CP_UI_SEARCH_COLUMNS = new String[]{CP_UI_COLUMNS[0], CP_UI_COLUMNS[2]};
    public static final String[] CP_UI_FILTER_COLUMNS = new String[]{CP_UI_COLUMNS[5], CP_UI_COLUMNS[6]};
    public static final int[] CP_UI_FILTER_COLUMNS_TYPES = new int[]{1, 3, 1, 1, 0, 10, 7, 1};
    public static final boolean[] CP_UI_VISIBLE_COLUMNS = new boolean[]{true, true, true, true, true, true, true, true};
    public static final boolean[] CP_UI_SORT_COLUMNS = new boolean[]{true, true, true, true, true, true, false, true};


    /**
     * USER_ATTEMPTS_QUERY_COLUMNS holds the SSPUSERATTEMPTSAUDIT columns other than ACCESS_MODE,
     * plus NO_OF_ATTEMPT, which no table here declares.
     */
    public static final String[] AUDIT_QUERY_COLUMNS = new String[]{"LOGIN_ID", "USER_ID", "NAME", "DOMAIN_NAME", "ERROR_MESSAGE", "HOST", "IP", "TYPE", "STATUS", "TIME", "NO_OF_ATTEMPT"};
    public static final String[] NOTIFY_AUDIT_QUERY_COLUMNS = new String[]{"DOMAIN_NAME", "STATUS", "ERROR_MESSAGE", "TIME", "SENT_COUNT", "ACTION_NAME", "NAME", "NOTIFICATION_TYPE"};
    public static final String[] USER_ATTEMPTS_QUERY_COLUMNS = new String[]{"LOGIN_NAME", "DOMAIN_NAME", "HOST", "IP", "TIME", "TYPE", "STATUS", "ERROR_MESSAGE", "NO_OF_ATTEMPT"};
    /**
     * A single string of thirteen single-quoted, comma-separated audit action keys, in the form of
     * an SQL IN list. It is not index-paired with IDENTITY_VERIFICATION_IDS, which has nine
     * entries.
     */
    public static final String IDENTITY_VERIFICATION_FAILURES_TYPES = "'audit.action.security_ques','audit.action.verification_code','audit.action.authenticator_code','audit.action.ms_authenticator_code','audit.action.rsa_authentication','audit.action.radius_authentication','audit.action.mobile_app_auth.push','audit.action.mobile_app_auth.finger_print','audit.action.mobile_app_auth.qr_code','audit.action.mobile_app_auth.totp','audit.action.saml_idp_authentication','audit.action.ad_security_ques','audit.action.yk_authenticator_code'";
}
