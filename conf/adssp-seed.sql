-- Seed rows of the product's own data, run once after adssp-schema.sql on an empty database.
-- Default admin account: admin / admin in the product's own authentication domain
-- ${adssp.authentication}, the value of ADSSPRoleHandler.ADSSP_AUTHENTICATION (LOGIN_ID 1). Its password is stored as AuthUtil.getEncryptedPassword
-- stores it: Base64 of SHA-256 of the password followed by the lower-case login name.

-- Authentication framework: service, profiles, roles
INSERT INTO AaaService (SERVICE_ID, NAME) VALUES (1, 'System');
INSERT INTO AaaAccountProfile (ACCOUNTPROFILE_ID, NAME) VALUES (1, 'Profile 1');
INSERT INTO AaaPasswordProfile (PASSWDPROFILE_ID, NAME) VALUES (1, 'Profile 1');
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (1, 'Administrator'), (2, 'DomainUser');

-- The default admin account
INSERT INTO AaaUser (USER_ID, FIRST_NAME, DISPLAY_NAME, FULL_NAME) VALUES (1, 'admin', 'admin', 'admin');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 1, 'admin', '${adssp.authentication}');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_ID, ACCOUNTPROFILE_ID) VALUES (1, 1, 1, 1);
INSERT INTO AaaPassword (PASSWORD_ID, PASSWORD, PASSWDPROFILE_ID) VALUES (1, '2CSU8F1pF7oC96qilonMtES7c/IDgIdssF0fN1N7eJI=', 1);
INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) VALUES (1, 1);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 1);
INSERT INTO AaaAccOwnerProfile (ACCOUNT_ID, ALLOWED_SUBACCOUNT) VALUES (1, -1);

-- Product roles (ADSSPRoleHandler: 1 and 2 are technicians, 10000 the self-service user) and the admin's role
INSERT INTO ADMPRoles (ADMP_ROLE_ID, ADMP_ROLE_NAME) VALUES (1, 'Super Admin'), (2, 'Operator'), (10000, 'SelfService Portal');
INSERT INTO ADMPUsersRoleMapping (LOGIN_ID, ADMP_ROLE_ID, USER_CREDENTIAL) VALUES (1, 1, 'true');
INSERT INTO ADMPUsersPersonal (LOGIN_ID, DATE_FORMAT, TIME_FORMAT) VALUES (1, 'yyyy/MM/dd', 'hh:mm a');

-- Main tabs (ADSSPRoleHandler.getTabsForRole); action 27 is the self-service tab
INSERT INTO ADMPTotalTabs (TAB_ID, TAB_DISPLAY_NAME, TAB_URL, ACTION_ID, PRIORITY_ID, FREE_TOOL_PRIORITY_ID, SHOW_IN_FREE_TOOL) VALUES
	('dashboard', 'adssp.tab.dashboard', 'dashboard', 1, 1, 1, true),
	('configuration', 'adssp.tab.configuration', 'configuration', 2, 2, 2, true),
	('reports', 'adssp.tab.reports', 'reports', 3, 3, 3, true),
	('admin', 'adssp.tab.admin', 'admin', 4, 4, 4, true),
	('idm-applications', 'adssp.tab.applications', 'idm-applications', 5, 5, 5, false),
	('support', 'adssp.tab.support', 'support', 6, 6, 6, true),
	('selfservice', 'adssp.tab.selfservice', 'selfservice', 27, 7, 7, false);

-- Tab and action permissions of the roles (26 security Q&A report, 40 disenroll, 41 delete user)
INSERT INTO ADSSPRolePermissions (ADMP_ROLE_ID, ACTION_ID) VALUES
	(1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 6), (1, 26), (1, 27), (1, 40), (1, 41),
	(2, 1), (2, 3), (2, 6), (2, 27),
	(10000, 27);

-- Tabs of the self-service portal (TabCustomization.getDUTabs; priority 1 is the default tab)
INSERT INTO SSPDomainUserTabs (TAB_ID, TAB_NAME, TAB_DISPLAY_NAME, DU_TAB_URL, TECHNICIAN_TAB_URL, PRIORITY) VALUES
	(1, 'MyInfo', 'adssp.domain_user.my_info.heading', 'selfservice.my-info', 'selfservice.my-info', 1),
	(2, 'ChangePwd', 'adssp.domain_user.change_pwd.title', 'selfservice.change-password', 'selfservice.change-password', 2),
	(3, 'Enrollment', 'adssp.domain_user.enrollment.heading', 'selfservice.enrollment', 'selfservice.enrollment', 3),
	(4, 'MyGroup', 'adssp.domain_user.groups_subscription.heading', 'selfservice.my-group', 'selfservice.my-group', 4),
	(5, 'LinkAccount', 'adssp.domain_user.link_acc.heading', 'selfservice.link-accounts', 'selfservice.link-accounts', 5),
	(6, 'Personalize', 'adssp.domain_user.personalize.heading', 'selfservice.personalize', 'selfservice.personalize', 6),
	(7, 'UnAvailable', 'adssp.domain_user.unavailable.heading', 'selfservice.unavailable', 'selfservice.unavailable', 7);

-- Left-hand menus (LHSMenuHandler); a menu is listed when it has a link or sub menus
INSERT INTO SSPAdminLHSPanelMenus (MENU_ID, PARENT_MENU_ID, MENU_NAME, LINK_TO, ORDER_PRIORITY, SHOW_IN_FREE_TOOL) VALUES
	(1, NULL, 'PRODUCT_SETTINGS', NULL, 1, true),
	(11, 1, 'CONNECTION', 'admin.connection', 1, true),
	(12, 1, 'LOGON_SETTINGS', 'admin.logon-settings', 2, true),
	(13, 1, 'PERSONALIZE', 'admin.personalize', 3, true),
	(14, 1, 'TECHNICIANS', 'admin.technicians', 4, true),
	(15, 1, 'MAIL_SMS_SETTINGS', 'admin.server-settings', 5, true),
	(16, 1, 'INTEGRATION', 'admin.integration', 6, false),
	(17, 1, 'LANGUAGE_CUSTOMIZATION', 'admin.language-customization', 7, true),
	(2, NULL, 'ADMIN_TOOLS', NULL, 2, true),
	(21, 2, 'SSL_TOOL', 'admin.ssl-tool', 1, true),
	(22, 2, 'BACKUP', 'admin.backup', 2, true),
	(23, 2, 'HIGH_AVAILABILITY', 'admin.high-availability', 3, false),
	(24, 2, 'LICENSE_MANAGEMENT', 'admin.license-management', 4, true),
	(25, 2, 'DASHBOARD_UPDATER', 'admin.dashboard-updater', 5, false);
INSERT INTO SSPConfigurationLHSPanelMenus (MENU_ID, PARENT_MENU_ID, MENU_NAME, LINK_TO, ORDER_PRIORITY, SHOW_IN_FREE_TOOL) VALUES
	(1, NULL, 'SELF_SERVICE', NULL, 1, true),
	(11, 1, 'POLICY_CONFIGURATION', 'configuration.policy', 1, true),
	(12, 1, 'MULTI_FACTOR_AUTHENTICATION', 'configuration.mfa', 2, false),
	(13, 1, 'PASSWORD_POLICY_ENFORCER', 'configuration.ppe', 3, false),
	(14, 1, 'SELF_UPDATE_LAYOUTS', 'configuration.self-update', 4, false),
	(15, 1, 'GROUP_SUBSCRIPTION', 'configuration.group-subscription', 5, false),
	(16, 1, 'DIRECTORY_SEARCH', 'configuration.directory-search', 6, false),
	(17, 1, 'WORKFLOW', 'configuration.workflow', 7, false),
	(18, 1, 'VPN_SETTINGS', 'configuration.vpn-settings', 8, false),
	(2, NULL, 'ENROLLMENT', NULL, 2, false),
	(21, 2, 'CSV_ENROLLMENT', 'configuration.csv-enrollment', 1, false),
	(22, 2, 'ENROLLMENT_NOTIFICATION', 'configuration.enrollment-notification', 2, false),
	(23, 2, 'DATA_PROVIDER_ENROLLMENT', 'configuration.data-provider-enrollment', 3, false),
	(3, NULL, 'NOTIFICATIONS', NULL, 3, true),
	(31, 3, 'PASSWORD_EXPIRY_NOTIFICATION', 'configuration.soon-to-expire', 1, true),
	(4, NULL, 'LOGON_AGENT', NULL, 4, false),
	(41, 4, 'LOGON_AGENT_INSTALLATION', 'configuration.logon-agent-installation', 1, false),
	(42, 4, 'LOGON_AGENT_CUSTOMIZATION', 'configuration.logon-agent-customization', 2, false);
INSERT INTO SSPReportLHSPanelMenus (MENU_ID, PARENT_MENU_ID, MENU_NAME, LINK_TO, REPORT_PROFILE_ID, ORDER_PRIORITY, SHOW_IN_FREE_TOOL) VALUES
	(1, NULL, 'USER_REPORTS', NULL, NULL, 1, true),
	(11, 1, 'LOCKED_OUT_USERS', 'reports.report', 1, 1, true),
	(12, 1, 'SOON_TO_EXPIRE_PASSWORD_USERS', 'reports.report', 2, 2, true),
	(13, 1, 'PASSWORD_EXPIRED_USERS', 'reports.report', 3, 3, true),
	(14, 1, 'SOON_TO_EXPIRE_ACCOUNT_USERS', 'reports.report', 4, 4, true),
	(15, 1, 'ACCOUNT_EXPIRED_USERS', 'reports.report', 5, 5, true),
	(2, NULL, 'AUDIT_REPORTS', NULL, NULL, 2, false),
	(21, 2, 'RESET_PASSWORD', 'reports.report', 101, 1, false),
	(22, 2, 'UNLOCK_ACCOUNT', 'reports.report', 102, 2, false),
	(23, 2, 'SELF_UPDATE', 'reports.report', 103, 3, false),
	(24, 2, 'CHANGE_PASSWORD', 'reports.report', 108, 4, false),
	(25, 2, 'FAILED_ATTEMPTS', 'reports.report', 106, 5, false),
	(26, 2, 'USER_ATTEMPTS', 'reports.report', 111, 6, false),
	(27, 2, 'BLOCKED_USERS', 'reports.report', 112, 7, false),
	(3, NULL, 'ENROLLMENT_REPORTS', NULL, NULL, 3, false),
	(31, 3, 'ENROLLED_USERS', 'reports.report', 104, 1, false),
	(32, 3, 'NON_ENROLLED_USERS', 'reports.report', 105, 2, false),
	(33, 3, 'Security_QA', 'reports.report', 109, 3, false),
	(34, 3, 'PUSH_REGISTERED_DEVICES', 'reports.report', 115, 4, false),
	(4, NULL, 'LICENSE_REPORTS', NULL, NULL, 4, false),
	(41, 4, 'LICENSED_USERS', 'reports.report', 107, 1, false),
	(42, 4, 'RESTRICTED_USERS', 'reports.report', 306, 2, false);

-- The sample directory's domains (conf/directory.json), adssp.local the default domain of the product, with their
-- domain controllers (the domain tables are in the schema; refreshing a domain fills them)
INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DISPLAY_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, ROOT_DOMAIN_NAMING_CONTEXT, IS_DEFAULT_DOMAIN, IS_AUTHENTICATION_REQUIRED, DOMAIN_FUNCTIONAL_LEVEL, MESSAGE, CONFIGURATION_NAMING_CONTEXT, SCHEMA_NAMING_CONTEXT, USER_DOMAIN_DNS_NAME) VALUES
	('adssp.local', 'ADSSP', 'adssp.local', 'ADSSP', 'DC=adssp,DC=local', 'DC=adssp,DC=local', 'true', 'false', 'Windows Server 2016', 'Success',
		'CN=Configuration,DC=adssp,DC=local', 'CN=Schema,CN=Configuration,DC=adssp,DC=local', 'adssp.local'),
	('branch.adssp.local', 'BRANCH', 'branch.adssp.local', 'BRANCH', 'DC=branch,DC=adssp,DC=local', 'DC=branch,DC=adssp,DC=local', 'false', 'false', 'Windows Server 2016', 'Success',
		'CN=Configuration,DC=branch,DC=adssp,DC=local', 'CN=Schema,CN=Configuration,DC=branch,DC=adssp,DC=local', 'branch.adssp.local');
INSERT INTO ADSMDCConfiguration (DOMAIN_CONTROLLER_NAME, DOMAIN_NAME, PRIORITY_ID, MESSAGE) VALUES
	('dc1.adssp.local', 'adssp.local', 1, 'Success'), ('dc1.branch.adssp.local', 'branch.adssp.local', 1, 'Success');
-- The sample domains' default self-service policies, as PolicyHandler.addDefaultPolicy (with AdvancedPolicyHandler.addAPCRows
-- and MFAConfigurationHandler.addAuthenticatorRows) makes them when a domain is added
INSERT INTO PolicyConfiguration (POLICY_NAME, RESET_PASSWORD, UNLOCK_ACCOUNT, SELF_UPDATE, CHANGE_PASSWORD, DOMAIN_NAME) VALUES
	('adssp.local', 'true', 'true', 'true', 'true', 'adssp.local'), ('branch.adssp.local', 'true', 'true', 'true', 'true', 'branch.adssp.local');
INSERT INTO PolicyCriteria (POLICY_ID, DISTINGUISHED_NAME, OBJECT_GUID, DOMAIN_NAME) SELECT p.POLICY_ID, d.DEFAULT_NAMING_CONTEXT, g.guid, p.DOMAIN_NAME
	FROM PolicyConfiguration p JOIN ADSMDomainConfiguration d ON d.DOMAIN_NAME = p.DOMAIN_NAME
	JOIN (VALUES ('adssp.local', 'b6f8c5fd-3434-5b37-9c48-0d111a136b11'), ('branch.adssp.local', '931d907f-c904-5638-bafe-5b391685938a')) g(domain, guid) ON g.domain = p.DOMAIN_NAME;
INSERT INTO PolicySULayout (POLICY_ID, LAYOUT_ID) SELECT POLICY_ID, 1 FROM PolicyConfiguration;
INSERT INTO SSPQASettings (POLICY_ID) SELECT POLICY_ID FROM PolicyConfiguration;
INSERT INTO PolicyNotifications (POLICY_ID, NOTIFICATION_ID, NOTIFICATION_TYPE, SUBJECT, MAIL_CONTENT, SEND_VIA, ENABLED) SELECT p.POLICY_ID, v.* FROM PolicyConfiguration p, (VALUES
	(1, 'Reset Password', 'adssp.admin.policies.policy_config.apc_notify_rp_subject', 'adssp.admin.policies.policy_config.apc_notify_rp_body', 'MAIL', 0),
	(2, 'Unlock Account', 'adssp.admin.policies.policy_config.apc_notify_ua_subject', 'adssp.admin.policies.policy_config.apc_notify_ua_body', 'MAIL', 0),
	(3, 'Change Password', 'adssp.admin.policies.policy_config.apc_notify_cp_subject', 'adssp.admin.policies.policy_config.apc_notify_cp_body', 'MAIL', 0),
	(4, 'VERIFICATION_CODE_MAIL', 'adssp.admin.policies.policy_config.apc_notify_rp_verify_code_subject', 'adssp.admin.policies.policy_config.apc_notify_rp_mail_verify_code_body', 'MAIL', 1),
	(5, 'VERIFICATION_CODE_MOBILE', 'adssp.admin.policies.policy_config.apc_notify_rp_verify_code_subject', 'adssp.admin.policies.policy_config.apc_notify_rp_sms_verify_code_body', 'SMS', 1),
	(6, 'Reset Password', 'adssp.admin.policies.policy_config.apc_notify_rp_subject', 'adssp.admin.policies.policy_config.apc_sms_notify_rp_body', 'SMS', 0),
	(7, 'Unlock Account', 'adssp.admin.policies.policy_config.apc_notify_ua_subject', 'adssp.admin.policies.policy_config.apc_sms_notify_ua_body', 'SMS', 0),
	(8, 'Change Password', 'adssp.admin.policies.policy_config.apc_notify_cp_subject', 'adssp.admin.policies.policy_config.apc_sms_notify_cp_body', 'SMS', 0),
	(9, 'Admin Notification', 'adssp.admin.policies.policy_config.apc_notify_admin_subject', 'adssp.admin.policies.policy_config.apc_notify_admin_body_new', 'MAIL', 0),
	(21, 'Ticket Generation', 'Ticket Subject', E'{\r\n"operation": {\r\n"details": {\r\n"requester": "%displayName%",\r\n"subject": "%action%",\r\n"description": "%action%", \r\n"technician": "ADSSP Technician",\r\n"status": "open"\r\n}\r\n}\r\n}', 'MAIL', 0),
	(10, 'Reset Password', 'adssp.admin.policies.policy_config.apc_notify_rp_subject', 'adssp.admin.policies.policy_config.apc_sms_notify_rp_body', 'PushNotification', 0),
	(11, 'Unlock Account', 'adssp.admin.policies.policy_config.apc_notify_ua_subject', 'adssp.admin.policies.policy_config.apc_sms_notify_ua_body', 'PushNotification', 0),
	(12, 'Change Password', 'adssp.admin.policies.policy_config.apc_notify_cp_subject', 'adssp.admin.policies.policy_config.apc_sms_notify_cp_body', 'PushNotification', 0),
	(13, 'Enrollment Acknowledgement', 'adssp.reports.filter.enrollment_notification_ack', 'adssp.admin.policies.policy_config.aidv_enr_cont', 'MAIL', 0),
	(14, 'Enrollment Acknowledgement', 'adssp.admin.policies.policy_config.aidv_enr_mob_sub', 'adssp.admin.policies.policy_config.aidv_enr_mob_cont', 'SMS', 0),
	(15, 'Self Update', 'adssp.reports.audit_report.notification_delivery_report.self_update_ack_notification', 'adssp.admin.policies.policy_config.aidv_self_update_content', 'MAIL', 0),
	(16, 'Self Update', 'adssp.reports.audit_report.notification_delivery_report.self_update_ack_notification', 'adssp.admin.policies.policy_config.aidv_self_update_content_sms', 'SMS', 0),
	(17, 'Blocked User', 'adssp.reports.audit_report.notification_delivery_report.block_user_notification', 'adssp.admin.policies.policy_config.aidv_user_blcoked_content', 'MAIL', 0),
	(18, 'Blocked User', 'adssp.reports.audit_report.notification_delivery_report.block_user_notification', 'adssp.admin.policies.policy_config.aidv_user_blcoked_content_sms', 'SMS', 0),
	(19, 'Enrollment Acknowledgement', 'adssp.reports.filter.enrollment_notification_ack', 'adssp.admin.policies.policy_config.aidv_enr_mob_cont', 'PushNotification', 0),
	(20, 'Blocked User', 'adssp.reports.audit_report.notification_delivery_report.block_user_notification', 'adssp.admin.policies.policy_config.aidv_user_blcoked_content_sms', 'PushNotification', 0),
	(22, 'LOGON_TFA_MAIL', 'adssp.login.tfa.email_verification_subject', 'adssp.login.tfa.email_verification_message', 'MAIL', 1),
	(23, 'LOGON_TFA_MOBILE', 'adssp.login.tfa.email_verification_subject', 'adssp.login.tfa.sms_verification_message', 'SMS', 1),
	(24, 'WIN_TFA_MAIL', 'adssp.configuration.mfa.advanced.win_tfa_mail_subject', 'adssp.configuration.mfa.advanced.win_tfa_mail_content', 'MAIL', 1),
	(25, 'WIN_TFA_MOBILE', 'adssp.configuration.mfa.advanced.win_tfa_mail_subject', 'adssp.configuration.mfa.advanced.win_tfa_mobile_content', 'SMS', 1)) v;
INSERT INTO SSPSecurity (POLICY_ID, SESSION_EXPIRY) SELECT POLICY_ID, 1 FROM PolicyConfiguration;
INSERT INTO SSPBlocking (POLICY_ID, BLOCKING_DURATION, MAX_ATTEMPTS, RESET_ATTEMPTS) SELECT POLICY_ID, 30, 5, 30 FROM PolicyConfiguration;
INSERT INTO SSPPolicyGeneral (POLICY_ID) SELECT POLICY_ID FROM PolicyConfiguration;
INSERT INTO SSPCustomScript (POLICY_ID, OPERATION_ID) SELECT p.POLICY_ID, v.* FROM PolicyConfiguration p, generate_series(1, 2) v;
INSERT INTO SSPPasswordPolicy (POLICY_ID, LEVEL_NAME, MIN_LEN, NO_OF_SPL_CHARS, START_WITH_ALPHA, UPPER_CASE, LOWER_CASE, NUMERAL_REQ, PALINDROME_REQ, PREVENT_REPEATED_CHARS, PREVENT_CHARS_FRM_NAME, EXCLUDED_WORDS) SELECT p.POLICY_ID, v.* FROM PolicyConfiguration p, (VALUES
	('Strong', 8, 2, 0, 1, 1, 1, 1, 2, 5, NULL),
	('Good', 6, 1, 0, 1, 1, 1, 1, 2, 0, NULL),
	('Weak', 5, 0, 0, 0, 0, 0, 0, 0, 0, NULL),
	('Too Short', 4, 0, 0, 0, 0, 0, 0, 0, 0, NULL),
	('Custom', 8, 2, 3, 1, 1, 1, 1, 2, 5, 'qwerty,asdf,1234')) v;
INSERT INTO SSPPCPolicyVsModules (POLICY_ID, PC_MODULE_ID, FLAG_BIT_VALS) SELECT p.POLICY_ID, v.* FROM PolicyConfiguration p, (VALUES (1, 0), (2, 0), (3, 0)) v;
INSERT INTO SSPPolicies (POLICYCONFIG_ID, POLICY_ID, POLICY_NAME) SELECT p.POLICY_ID, v.* FROM PolicyConfiguration p, (VALUES (13, 'Reset Password Policy'), (12, 'UnLockOut Policy')) v;
INSERT INTO SSPPolicyDetails (POLICYCONFIG_ID, POLICY_ID, PROPERTY_VALUE, PROPERTY_NAME) SELECT POLICY_ID, 13, '%logonName%', 'pwdValue' FROM PolicyConfiguration;
INSERT INTO SSPEnrollmentSettings (POLICY_ID, IS_ENABLED, AUTHENTICATOR_ID, IS_MANDATORY, PRIORITY) SELECT p.POLICY_ID, n = 1, n, false, n FROM PolicyConfiguration p, generate_series(1, 15) n;
INSERT INTO SSPMFAVerificationsSettings (POLICY_ID, IS_ENABLED, AUTHENTICATOR_ID, IS_MANDATORY, PRIORITY) SELECT POLICY_ID, true, 1, false, 1 FROM PolicyConfiguration;
INSERT INTO SSPTabSettings (POLICY_ID, TAB_ID, PRIORITY, IS_DEFAULT, TAB_DISPLAY_NAME) SELECT p.POLICY_ID, v.* FROM PolicyConfiguration p, (VALUES
	(1, 1, true, 'adssp.domain_user.my_info.heading'),
	(2, 2, false, 'adssp.domain_user.change_pwd.title'),
	(3, 3, false, 'adssp.domain_user.enrollment.heading'),
	(4, 4, false, 'adssp.domain_user.groups_subscription.heading'),
	(5, 5, false, 'adssp.domain_user.link_acc.heading')) v;
-- The directory search profile (1, off until enabled; ADSSP users and, when shown on the login page, anonymous users
-- search with it) and its objects; users shown and searched by name, logon name and e-mail address
INSERT INTO ADSMSearchProfile (SEARCH_PROFILE_ID, IS_ENABLED, SHOW_JPEGPHOTO, ENABLE_OU_CHART, HIDE_UNMANAGED_USERS, HIDE_DISABLED_USERS, SHOW_ON_LOGIN_PAGE, DISABLE_PHOTO, SHOW_SAME_FOREST_USERS_ONLY) VALUES
	(1, '0', '0', '1', '0', '0', '0', '0', '0');
INSERT INTO SSPSPObjects (OBJECT_ID, OBJECT_CLASS, LDAP_CRITERIA, IS_ENABLED, SEARCH_PROFILE_ID) VALUES
	(1, 'user', '(&(objectCategory=person)(objectClass=user))', '1', 1), (2, 'contact', '(&(objectCategory=person)(objectClass=contact))', '0', 1),
	(3, 'group', '(objectClass=group)', '0', 1);
INSERT INTO SSPSPDisplayColumn (SEARCH_PROFILE_ID, OBJECT_ID, ATTRIB_ID, ATTRIB_LDAP_NAME, ATTRIB_DISP_NAME, PRIORITY) VALUES
	(1, 1, 1001, 'displayName', 'adssp.reports.column.display_name', '1'), (1, 1, 1002, 'sAMAccountName', 'adssp.reports.column.logon_name', '2'),
	(1, 1, 1004, 'mail', 'adssp.reports.column.email', '3');
INSERT INTO SSPSPSearchCriteria (SEARCH_PROFILE_ID, OBJECT_ID, ATTRIB_ID, ATTRIB_LDAP_NAME, ATTRIB_DISP_NAME, LDAP_CRITERIA, PRIORITY) VALUES
	(1, 1, 1001, 'displayName', 'adssp.reports.column.display_name', '(displayName=%searchString%)', 1),
	(1, 1, 1002, 'sAMAccountName', 'adssp.reports.column.logon_name', '(sAMAccountName=%searchString%)', 2);
-- The self-update section of the custom attributes (child of CUSTOM_ATTRIBUTES 8800); the custom attributes screen adds
-- each custom attribute's action under it
INSERT INTO ADMPActionDetails (ACTION_ID, PARENT_ID, ACTION_NAME) VALUES (8800, NULL, 'adssp.custom_attributes.heading'), (8801, 8800, 'adssp.custom_attributes.heading');

-- Task classes of the enrollment schedules (CSV file, external data source, reminder to enrol)
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES
	('AutoEnrollment', 'com.adventnet.sym.adsm.common.server.taskengine.AutoEnrollment'),
	('SQAFetcher', 'com.adventnet.sym.adsm.common.server.taskengine.SQAFetcher'),
	('RemindToEnroll', 'com.adventnet.sym.adsm.common.server.taskengine.RemindToEnroll'),
	('adssp.xml.taskflow.gina_installation', 'com.calvodex.ads.fw.agent.installation.LogonAgentTask'),
	('adssp.xml.taskflow.gina_cusotmization', 'com.calvodex.ads.fw.agent.installation.LogonAgentTask');

-- The logon agent's default texts (the row SchedulerHandler.populateASCustomValues adds with a domain)
INSERT INTO SSPASCustomValues (AGENT_ID, FRAME_TEXT, BUTTON_TEXT, SHOW_ADSSP_TILE) VALUES
	(-1, 'adssp.config.management.gina_custom.def_frame_text', 'adssp.config.management.gina_custom.def_button_text', 'true');

-- Task class of the mobile app deployment schedules that adding a domain creates (SchedulerHandler.populateMDMSchedulers)
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES
	('MADNotificationTask', 'com.calvodex.adssp.server.taskengine.MDMTasks'),
	('MADInstallationTask', 'com.calvodex.adssp.server.taskengine.MDMTasks'),
	('MADStatusUpdateTask', 'com.calvodex.adssp.server.taskengine.MDMTasks'),
	('MADStatusUpdateTaskExternal', 'com.calvodex.adssp.server.taskengine.MDMTasks');
-- and the four of them for the sample domains, daily at 14, 8, 4 and 2 o'clock, as populateMDMSchedulers writes them
CREATE TEMP TABLE mdm_seed (n, descr, task, hr) AS VALUES
	('ads.configuration.mdm.schedulers.notification_scheduler', 'ads.configuration.mdm.schedulers.notification_scheduler.desc', 'MADNotificationTask', 14),
	('ads.configuration.mdm.schedulers.installation_scheduler', 'ads.configuration.mdm.schedulers.installation_scheduler.desc', 'MADInstallationTask', 8),
	('ads.configuration.mdm.schedulers.status_update.scheduler', 'ads.configuration.mdm.schedulers.status_update_scheduler.desc', 'MADStatusUpdateTask', 4),
	('ads.configuration.mdm.schedulers.sync_app_status.external', 'ads.configuration.mdm.schedulers.sync_app_status_scheduler.desc', 'MADStatusUpdateTaskExternal', 2);
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, DESCRIPTION) SELECT 100 + row_number() OVER (), m.n || '_' || d.d, m.descr FROM mdm_seed m, (VALUES ('adssp.local'), ('branch.adssp.local')) d(d);
INSERT INTO SSPMASConfiguration (DOMAIN_NAME, SCHEDULE_ID) SELECT substr(s.SCHEDULE_NAME, length(m.n) + 2), s.SCHEDULE_ID FROM Schedule s JOIN mdm_seed m ON s.SCHEDULE_NAME LIKE m.n || '%';
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY) SELECT s.SCHEDULE_ID, 'Daily', m.hr FROM Schedule s JOIN mdm_seed m ON s.SCHEDULE_NAME LIKE m.n || '%';
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID) SELECT s.SCHEDULE_ID, t.TASK_ID FROM Schedule s JOIN mdm_seed m ON s.SCHEDULE_NAME LIKE m.n || '%' JOIN TaskEngine_Task t ON t.TASK_NAME = m.task;
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, ADMIN_STATUS, SCHEDULE_TIME) SELECT s.SCHEDULE_ID, t.TASK_ID, 4, date_trunc('day', now()) + interval '1 day' + m.hr * interval '1 hour'
	FROM Schedule s JOIN mdm_seed m ON s.SCHEDULE_NAME LIKE m.n || '%' JOIN TaskEngine_Task t ON t.TASK_NAME = m.task;
DROP TABLE mdm_seed;

-- Task class of the restrict/unrestrict users schedules; request paths whose use is counted (METrackHandler)
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES
	('SchedulerRestrictUsers', 'com.calvodex.adssp.server.taskengine.RestrictUsersTask');

-- The four dashboard schedules (SchedulerHandler.schedulerName/taskNames, listed by the scheduler overview), daily at
-- 1-4 o'clock, enabled and mapped to the sample domains as adding a domain does (populateDashBoardScheduler)
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES
	('reports.name.update_ad_objects', 'com.calvodex.adssp.server.taskengine.ADObjectsUpdateTask'),
	('reports.name.locked_out_reports', 'com.calvodex.adssp.server.taskengine.LockedOutTask'),
	('reports.name.pwd_expired_reports', 'com.calvodex.adssp.server.taskengine.PwdExpiredTask'),
	('reports.name.soon_to_expire_reports', 'com.calvodex.adssp.server.taskengine.SoonToExpTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (1, 'adssp.xml.schedule.name.adupdate'), (2, 'adssp.xml.schedule.name.dashboard_lockedoutuser'),
	(3, 'adssp.xml.schedule.name.dashboard_pwdexpireduser'), (4, 'adssp.xml.schedule.name.dashboard_soontoexpireuser');
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY) SELECT SCHEDULE_ID, 'Daily', SCHEDULE_ID FROM Schedule WHERE SCHEDULE_ID <= 4;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, SKIP_MISSED_SCHEDULE) SELECT s.SCHEDULE_ID, t.TASK_ID, true FROM Schedule s, TaskEngine_Task t
	WHERE (s.SCHEDULE_ID, t.TASK_NAME) IN ((1, 'reports.name.update_ad_objects'), (2, 'reports.name.locked_out_reports'), (3, 'reports.name.pwd_expired_reports'), (4, 'reports.name.soon_to_expire_reports'));
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME) SELECT SCHEDULE_ID, TASK_ID, date_trunc('day', now()) + interval '1 day' + SCHEDULE_ID * interval '1 hour' FROM Scheduled_Task WHERE SCHEDULE_ID <= 4;
-- their runs refresh the dashboard (UpdateDashBoard: the tasks and ReportHandler.executeReport record each domain's last status)
INSERT INTO Default_Task_Input (INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE) SELECT INSTANCE_ID, 'UpdateDashBoard', 'true' FROM Task_Input WHERE SCHEDULE_ID <= 4;
INSERT INTO SSPSchedulerReportOUs (DOMAIN_NAME, SCHEDULE_ID) SELECT d.DOMAIN_NAME, s.SCHEDULE_ID FROM Schedule s, ADSMDomainConfiguration d WHERE s.SCHEDULE_ID <= 4;
INSERT INTO SSPSchRepObjects (CONFIG_ID, OBJECT_CLASS, OBJECT_VALUE) SELECT o.CONFIG_ID, 'OU', d.DEFAULT_NAMING_CONTEXT FROM SSPSchedulerReportOUs o
	JOIN ADSMDomainConfiguration d ON d.DOMAIN_NAME = o.DOMAIN_NAME WHERE o.SCHEDULE_ID <= 4;
INSERT INTO METrackURL (URL) VALUES
	('ServletAPI/admin/SSLTool/addNewCertificate'), ('ServletAPI/admin/SSLTool/applySelfSignedCertificate'), ('ServletAPI/admin/SSLTool/generateCSR'),
	('ServletAPI/admin/LangCustomization/modify'), ('ServletAPI/admin/LangCustomization/bulkModify');
-- The usage statistics schedule (ConnectionServlet's usage statistics switch turns it on and off), daily at 5 o'clock
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('METrack', 'com.adventnet.sym.adsm.common.server.metracker.METrackScheduler');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) SELECT MAX(SCHEDULE_ID) + 1, 'METrack' FROM Schedule;
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY) SELECT SCHEDULE_ID, 'Daily', 5 FROM Schedule WHERE SCHEDULE_NAME = 'METrack';
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID) SELECT s.SCHEDULE_ID, t.TASK_ID FROM Schedule s, TaskEngine_Task t WHERE s.SCHEDULE_NAME = 'METrack' AND t.TASK_NAME = 'METrack';
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME) SELECT SCHEDULE_ID, TASK_ID, date_trunc('day', now()) + interval '1 day' + interval '5 hours'
	FROM Scheduled_Task WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'METrack');

-- The sign-in and reset/unlock pages: domain box shown, the sample domain listed
INSERT INTO SystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('showDomainBox', 'true'), ('selectDomainOption', 'false'), ('otherLoginAttributes', 'false');
INSERT INTO SSPLogonDomains (DOMAIN_NAME, DISPLAY_STATUS, MOBILE_DISPLAY_STATUS) VALUES ('adssp.local', 1, 1);

-- Reports (server.reports): categories (1 user, 2 audit, 3 enrollment as ScheduleReportsTask runs them), the
-- reports with their listener (audit and enrollment reports export through AbstractListener.exportSSPReports),
-- the user attributes of the user reports, the columns shown, and export settings
INSERT INTO ADSMReportCategory (REPORT_CATEGORY_ID, REPORT_CATEGORY_NAME) VALUES
	(1, 'adssp.reports.category.user_reports'), (2, 'adssp.reports.category.audit_reports'), (3, 'adssp.reports.category.enrollment_reports');
INSERT INTO ADSMReports (REPORT_ID, SUB_CATEGORY_ID, REPORT_NAME, CLASS_NAME, REPORT_FILE_NAME, BASE_TABLE_NAME, RESULT_TABLE_NAME) VALUES
	(1, 1, 'adssp.reports.name.locked_out_users', 'com.calvodex.adssp.server.reports.listener.LockedOutUsersListener', 'ADReport.jrxml', 'ADSMUserGeneralDetails', 'ADSMUserReportResult'),
	(2, 1, 'adssp.reports.name.soon_to_expire_password_users', 'com.calvodex.adssp.server.reports.listener.SoonToPasswordExpireListener', 'ADReport.jrxml', 'ADSMUserGeneralDetails', 'ADSMUserReportResult'),
	(3, 1, 'adssp.reports.name.password_expired_users', 'com.calvodex.adssp.server.reports.listener.PwdExpiredUsersListener', 'ADReport.jrxml', 'ADSMUserGeneralDetails', 'ADSMUserReportResult'),
	(4, 1, 'adssp.reports.name.soon_to_expire_account_users', 'com.calvodex.adssp.server.reports.listener.SoonToExpireListener', 'ADReport.jrxml', 'ADSMUserGeneralDetails', 'ADSMUserReportResult'),
	(5, 1, 'adssp.reports.name.account_expired_users', 'com.calvodex.adssp.server.reports.listener.ExpiredUsersListener', 'ADReport.jrxml', 'ADSMUserGeneralDetails', 'ADSMUserReportResult'),
	(307, NULL, 'adssp.admin.general.restrict_users.account_type.service_account', 'com.calvodex.adssp.server.reports.listener.ServiceAccountsListener', 'ADReport.jrxml', 'ADSMUserGeneralDetails', 'ADSMUserReportResult'),
	(308, NULL, 'adssp.admin.general.restrict_users.account_type.all_user', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', 'ADReport.jrxml', 'ADSMUserGeneralDetails', 'ADSMUserReportResult'),
	(309, NULL, 'adssp.admin.general.restrict_users.account_type.smartcard_user', 'com.calvodex.adssp.server.reports.listener.SmartcardUsersListener', 'ADReport.jrxml', 'ADSMUserGeneralDetails', 'ADSMUserReportResult'),
	(101, 2, 'adssp.reports.name.reset_password', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(102, 2, 'adssp.reports.name.unlock_account', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(103, 2, 'adssp.reports.name.self_update', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(106, 2, 'adssp.reports.name.failed_attempts', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(108, 2, 'adssp.reports.name.change_password', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(111, 2, 'adssp.reports.name.user_attempts', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(112, 2, 'adssp.reports.name.blocked_users', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(110, 2, 'adssp.reports.name.delivery_report', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(104, 3, 'adssp.reports.name.enrolled_users', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(105, 3, 'adssp.reports.name.non_enrolled_users', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(109, 3, 'adssp.reports.name.security_qa', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(107, 3, 'adssp.reports.audit.licensedUsers', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(115, 3, 'adssp.reports.audit_rep.ssp_push_registerd_device', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL),
	(306, NULL, 'adssp.reports.restricted_users.heading', 'com.calvodex.adssp.server.reports.listener.AllUsersListener', NULL, NULL, NULL);
-- The reports of the users to restrict (RestrictUsersHandler.accountType 301-304: inactive, disabled, expired, deleted)
INSERT INTO ADSMReports (REPORT_ID, SUB_CATEGORY_ID, REPORT_NAME, CLASS_NAME, REPORT_FILE_NAME, BASE_TABLE_NAME, RESULT_TABLE_NAME) VALUES
	(301, NULL, 'adssp.admin.general.restrict_users.account_type.inactive_user', 'com.calvodex.adssp.server.reports.listener.InActiveUsersListener', 'ADReport.jrxml', 'ADSMUserGeneralDetails', 'ADSMUserReportResult'),
	(302, NULL, 'adssp.admin.general.restrict_users.account_type.disabled_user', 'com.calvodex.adssp.server.reports.listener.DisabledUsersListener', 'ADReport.jrxml', 'ADSMUserGeneralDetails', 'ADSMUserReportResult'),
	(303, NULL, 'adssp.admin.general.restrict_users.account_type.account_expired', 'com.calvodex.adssp.server.reports.listener.ExpiredUsersListener', 'ADReport.jrxml', 'ADSMUserGeneralDetails', 'ADSMUserReportResult'),
	(304, NULL, 'adssp.admin.general.restrict_users.account_type.deleted_user', 'com.calvodex.adssp.server.reports.listener.DeletedUsersListener', 'ADReport.jrxml', 'ADSMUserGeneralDetails', 'ADSMUserReportResult');
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, ATTRIB_LDAP_NAME, ATTRIB_DISP_NAME, TABLE_NAME, ATTRIB_COLUMN_NAME, RELATIONAL_TYPE, SHOW_SEARCH, ATTRIB_DATA_TYPE, DATA_HANDLER_TYPE) VALUES
	(1001, 'displayName', 'adssp.reports.column.display_name', 'ADSMUserGeneralDetails', 'DISPLAY_NAME', 0, true, 1, 3),
	(1002, 'sAMAccountName', 'adssp.reports.column.logon_name', 'ADSMUserGeneralDetails', 'SAM_ACCOUNT_NAME', 0, true, 1, 3),
	(1003, 'distinguishedName', 'adssp.reports.column.distinguished_name', 'ADSMUserGeneralDetails', 'DISTINGUISHED_NAME', 0, true, 1, 3),
	(1004, 'mail', 'adssp.reports.column.email', 'ADSMUserGeneralDetails', 'EMAIL_ADDRESS', 0, true, 1, 3),
	(1005, 'userAccountControl', 'adssp.reports.column.account_status', 'ADSMUserGeneralDetails', 'ACCOUNT_STATUS', 0, true, 1, 3),
	(1006, 'domainName', 'adssp.reports.column.domain_name', 'ADSMUserGeneralDetails', 'DOMAIN_NAME', 0, true, 1, 3),
	(1040, 'lockoutTime', 'adssp.reports.column.lockout_time', 'ADSMUserAccountDetails', 'LOCK_OUT_TIME', 0, false, 1, 10),
	(1150, 'pwdLastSet', 'adssp.reports.column.password_expiry_date', 'ADSMUserAccountDetails', 'PASSWORD_EXPIRY_DATE', 0, false, 1, 10),
	(1151, 'pwdLastSet', 'adssp.reports.column.days_to_expire_password', 'ADSMUserAccountDetails', 'DAYS_TO_EXPIRE_PASSWORD', 0, true, 1, 3),
	(1152, 'accountExpires', 'adssp.reports.column.account_expiry_date', 'ADSMUserAccountDetails', 'ACCOUNT_EXPIRY_DATE', 0, false, 1, 10);
INSERT INTO ADSMTotalReports (REPORT_ID, ATTRIB_ID)
	SELECT r, a FROM unnest(ARRAY[1, 2, 3, 4, 5, 307, 308, 309]) r, unnest(ARRAY[1001, 1002, 1003, 1004, 1005, 1006]) a
	UNION ALL VALUES (1, 1040), (2, 1150), (2, 1151), (2, 1152), (3, 1150), (3, 1151), (3, 1152), (4, 1152), (5, 1152);
-- the users-to-restrict reports show the user reports' general columns and the user's OU (RestrictUsersHandler lists it)
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, ATTRIB_LDAP_NAME, ATTRIB_DISP_NAME, TABLE_NAME, ATTRIB_COLUMN_NAME, RELATIONAL_TYPE, SHOW_SEARCH, ATTRIB_DATA_TYPE, DATA_HANDLER_TYPE) VALUES
	(1301, 'distinguishedName', 'adssp.xml.attributedetails.ouName', 'ADSMUserGeneralDetails', 'OU_NAME', 0, true, 1, 3);
INSERT INTO ADSMTotalReports (REPORT_ID, ATTRIB_ID) SELECT r, a FROM unnest(ARRAY[301, 302, 303, 304]) r, unnest(ARRAY[1001, 1002, 1003, 1004, 1005, 1006, 1301]) a;
INSERT INTO ADSMViewReports (REPORT_ID, ATTRIB_ID, PRIORITY_ID)
	SELECT REPORT_ID, ATTRIB_ID, ATTRIB_ID FROM ADSMTotalReports WHERE ATTRIB_ID <> 1004 AND (ATTRIB_ID <> 1152 OR REPORT_ID IN (4, 5));
UPDATE ADSMReports SET DESCRIPTION = 'adssp.reports.description.' || REPORT_ID;
INSERT INTO SSPReportExportSettings (REPORT_ID, LOGO_IN_ALL_HEADER, DESCRIPTION)
	SELECT REPORT_ID, 'false', 'adssp.reports.description.' || REPORT_ID FROM ADSMReports;
-- The audit period that a schedule of audit reports asks for (AUDIT_DAYS, ReportHandler.executeAuditReport; the
-- choices of ReportSchedulerHandler.auditPeriod)
INSERT INTO ScheduleElement (SCHEDULE_ELEMENT_ID, TYPE, DEFAULT_VALUE) VALUES (1, 'select', 'Last_7_Days');
INSERT INTO ScheduleElementAttr (SCHEDULE_ELEMENT_ID, ATTRNAME, ATTRVALUE) VALUES (1, 'name', 'AUDIT_DAYS'), (1, 'label', 'adssp.reports.common.text.audit_period');
INSERT INTO ScheduleSelectElementAttr (PRIORITY_ID, SCHEDULE_ELEMENT_ID, CLIENT_VALUE, SERVER_VALUE) VALUES
	(1, 1, 'adssp.report.common.select_element_client_text_today', 'today'), (2, 1, 'adssp.report.common.select_element_client_text_yesterday', 'yesterday'),
	(3, 1, 'adssp.report.common.select_element_client_text_this_week', 'thisWeek'), (4, 1, 'adssp.report.common.select_element_client_text_last_7_days', 'Last_7_Days'),
	(5, 1, 'adssp.report.common.select_element_client_text_last_week', 'lastWeek'), (6, 1, 'adssp.report.common.select_element_client_text_this_month', 'thisMonth'),
	(7, 1, 'adssp.report.common.select_element_client_text_last_30_days', 'Last_30_Days'), (8, 1, 'adssp.report.common.select_element_client_text_last_month', 'lastMonth');
INSERT INTO ScheduleCategoryElementMap (CATEGORY_ID, SCHEDULE_ELEMENT_ID) VALUES (2, 1);
-- Task class of the report schedules (ReportSchedulerHandler.setSchedulerProps)
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('ScheduleReports', 'com.calvodex.adssp.server.taskengine.ScheduleReportsTask');
-- Choices of the audit reports' result filter (column 307, AuditMgmtUtil.RP_UI_COLUMNS_ID; AuditQueryGenerator maps them)
INSERT INTO SSPReportFilterOptions (COLUMN_ID, FILTER_OPTION_VALUE, FILTER_OPTION_DISPLAY_KEY) VALUES
	(307, 'adssp.common.text.success', 'adssp.common.text.success'), (307, 'adssp.common.text.failure', 'adssp.common.text.failure');
-- Log level of the audit queries (AuditAPI.printLog; ADSSPPersUtil writes NORMAL when missing)
INSERT INTO SystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('LogLevel', 'NORMAL');

-- The multi-factor authenticators (MFAConfigurationHandler ids) and the classes that verify them
INSERT INTO SSPAuthenticators (AUTHENTICATOR_ID, AUTHENTICATOR_NAME, AUTHENTICATOR_DISPLAY_NAME, AUTHENTICATOR_CLASS, VERIFICATION_AUTH_COMPONENT, VERIFICATION_ENROLL_COMPONENT, AUTHENTICATOR_ICON_CLASS, PRIORITY) VALUES
	(1, 'Security Questions', 'Security Questions', 'com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator', 'mfa-components/security-questions', 'enrollment-components/security-questions', 'icon-sqa', 1),
	(2, 'Email Verification', 'Email Verification', 'com.calvodex.adssp.server.mfa.authenticators.VCMailAuthenticator', 'mfa-components/mail-verification', 'enrollment-components/mail-verification', 'icon-mail', 2),
	(3, 'Google Authenticator', 'Google Authenticator', 'com.calvodex.adssp.server.mfa.authenticators.MobileAuthenticator', 'mfa-components/google-authenticator', 'enrollment-components/google-authenticator', 'icon-google', 3),
	(4, 'Duo Security', 'Duo Security', 'com.calvodex.adssp.server.mfa.authenticators.DUOAuthenticator', 'mfa-components/duo', 'enrollment-components/duo', 'icon-duo', 4),
	(5, 'RSA SecurID', 'RSA SecurID', 'com.calvodex.adssp.server.mfa.authenticators.RSAAuthenticator', 'mfa-components/rsa', 'enrollment-components/rsa', 'icon-rsa', 5),
	(6, 'RADIUS Authentication', 'RADIUS Authentication', 'com.calvodex.adssp.server.mfa.authenticators.RADIUSAuthenticator', 'mfa-components/radius', 'enrollment-components/radius', 'icon-radius', 6),
	(7, 'Push Notification', 'Push Notification', 'com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator', 'mfa-components/push-notification', 'enrollment-components/push-notification', 'icon-push', 7),
	(8, 'Fingerprint', 'Fingerprint', 'com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator', 'mfa-components/fingerprint', 'enrollment-components/fingerprint', 'icon-fingerprint', 8),
	(9, 'QR Code', 'QR Code', 'com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator', 'mfa-components/qr-code', 'enrollment-components/qr-code', 'icon-qr', 9),
	(10, 'TOTP Authenticator', 'TOTP Authenticator', 'com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator', 'mfa-components/totp', 'enrollment-components/totp', 'icon-totp', 10),
	(11, 'SAML Authentication', 'SAML Authentication', 'com.calvodex.adssp.server.mfa.authenticators.SAMLAuthenticator', 'mfa-components/saml', 'enrollment-components/saml', 'icon-saml', 11),
	(12, 'AD Security Questions', 'AD Security Questions', 'com.calvodex.adssp.server.mfa.authenticators.ADQuestionsAuthenticator', 'mfa-components/ad-questions', 'enrollment-components/ad-questions', 'icon-adsqa', 12),
	(13, 'SMS Verification', 'SMS Verification', 'com.calvodex.adssp.server.mfa.authenticators.VCMobileAuthenticator', 'mfa-components/sms-verification', 'enrollment-components/sms-verification', 'icon-sms', 13),
	(14, 'Microsoft Authenticator', 'Microsoft Authenticator', 'com.calvodex.adssp.server.mfa.authenticators.MicrosoftAuthenticator', 'mfa-components/microsoft-authenticator', 'enrollment-components/microsoft-authenticator', 'icon-microsoft', 14),
	(15, 'YubiKey Authenticator', 'YubiKey Authenticator', 'com.calvodex.adssp.server.mfa.authenticators.YubiKeyAuthenticator', 'mfa-components/yubikey', 'enrollment-components/yubikey', 'icon-yubikey', 15);
-- The built-in security questions (a new policy copies them; CSV enrollment without a policy offers them)
INSERT INTO SSPBuildInQ (QUESTION_TEXT) VALUES ('What is the name of your first pet?'), ('In which town were you born?'),
	('What was the name of your first school?'), ('What is your favourite colour?'), ('What is your favourite sport?');
-- the sample domains' default policies have them, as addDefaultPolicy copies them
INSERT INTO SSPSecretQues (POLICY_ID, QUESTION_TEXT) SELECT p.POLICY_ID, q.QUESTION_TEXT FROM PolicyConfiguration p, SSPBuildInQ q ORDER BY p.POLICY_ID, q.QUESTION_ID;

-- Admin settings: the SMS provider of an HTTP gateway (its URL in the API settings' ACCESS_PARAM), the date and
-- time formats offered in personalization
INSERT INTO ADSSMSProvider (PROVIDER_ID, PROVIDER_NAME, CLASS_NAME) VALUES (1, 'Custom', 'com.adventnet.sym.adsm.common.server.sms.HTTPSMSProvider');
INSERT INTO SSPDateFormats (UNIQUE_ID, SERVER_VALUE, CLIENT_VALUE) VALUES (1, 'yyyy/MM/dd', 'Year/Month/Day'), (2, 'dd/MM/yyyy', 'Day/Month/Year'), (3, 'MM/dd/yyyy', 'Month/Day/Year');
INSERT INTO SSPTimeFormats (UNIQUE_ID, SERVER_VALUE, CLIENT_VALUE) VALUES (1, 'HH:mm:ss', '24 hours'), (2, 'hh:mm a', '12 hours');
INSERT INTO SystemParams (PARAM_NAME, PARAM_VALUE) VALUES ('IS_PASSWORD_CHANGED', 'false');
-- Languages offered (0: the browser's, its language and country set on choice; 1: the shipped English texts)
INSERT INTO LocaleDetails (LOCALE_ID, LOCALE_LANGUAGE, LOCALE_DISPLAY, LOCALE_COUNTRY, DIRECTION) VALUES (0, 'en', 'Browser language', 'US', 'ltr'), (1, 'en', 'English', 'US', 'ltr');
-- The database backup schedule (BackupHandler.getScheduledProps), weekly on Sunday at 1 o'clock into ../Backup, off
-- until the admin saves it
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('adssp.xml.taskflow.dbbackup_scheduler', 'com.calvodex.adssp.server.taskengine.DBBackupTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, DESCRIPTION) SELECT COALESCE(MAX(SCHEDULE_ID), 0) + 1, 'adssp.admin.customization.dbbackup_scheduler', 'adssp.admin.customization.dbbackup_scheduler' FROM Schedule;
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, DAY_OF_WEEK) SELECT SCHEDULE_ID, 'Weekly', 1, 1 FROM Schedule WHERE SCHEDULE_NAME = 'adssp.admin.customization.dbbackup_scheduler';
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, 4 FROM Schedule s, TaskEngine_Task t
	WHERE s.SCHEDULE_NAME = 'adssp.admin.customization.dbbackup_scheduler' AND t.TASK_NAME = 'adssp.xml.taskflow.dbbackup_scheduler';
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT SCHEDULE_ID, TASK_ID, 4 FROM Scheduled_Task WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'adssp.admin.customization.dbbackup_scheduler');
INSERT INTO Default_Task_Input (INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE) SELECT i.INSTANCE_ID, 'adssp.admin.customization.dbbackup_scheduler', '../Backup' FROM Task_Input i JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID
	WHERE s.SCHEDULE_NAME = 'adssp.admin.customization.dbbackup_scheduler';
-- The two logon agent schedules of each sample domain, daily at 4 and 8 o'clock, off, as adding a domain writes them
-- (LogonAgentSchedulerHandler.populateLogonAgentSchedulers)
CREATE TEMP TABLE gina_seed (n, descr, task, hr) AS VALUES
	('adssp.configuration.admin_tools.gina_install_scheduler_title', 'adssp.configuration.admin_tools.gina_install_scheduler_desc_with_vpn', 'adssp.xml.taskflow.gina_installation', 4),
	('adssp.configuration.admin_tools.gina_custom_scheduler_title', 'adssp.configuration.admin_tools.gina_custom_scheduler_desc_with_vpn', 'adssp.xml.taskflow.gina_cusotmization', 8);
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME, DESCRIPTION) SELECT (SELECT MAX(SCHEDULE_ID) FROM Schedule) + row_number() OVER (), g.n || '_' || d.DOMAIN_NAME, g.descr
	FROM gina_seed g, ADSMDomainConfiguration d;
INSERT INTO SSPASConfiguration (DOMAIN_NAME, SCHEDULE_ID) SELECT substr(s.SCHEDULE_NAME, length(g.n) + 2), s.SCHEDULE_ID FROM Schedule s JOIN gina_seed g ON s.SCHEDULE_NAME LIKE g.n || '%';
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY) SELECT s.SCHEDULE_ID, 'Daily', g.hr FROM Schedule s JOIN gina_seed g ON s.SCHEDULE_NAME LIKE g.n || '%';
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID) SELECT s.SCHEDULE_ID, t.TASK_ID FROM Schedule s JOIN gina_seed g ON s.SCHEDULE_NAME LIKE g.n || '%' JOIN TaskEngine_Task t ON t.TASK_NAME = g.task;
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, ADMIN_STATUS, SCHEDULE_TIME) SELECT s.SCHEDULE_ID, t.TASK_ID, 4, date_trunc('day', now()) + interval '1 day' + g.hr * interval '1 hour'
	FROM Schedule s JOIN gina_seed g ON s.SCHEDULE_NAME LIKE g.n || '%' JOIN TaskEngine_Task t ON t.TASK_NAME = g.task;
DROP TABLE gina_seed;
-- The user disclaimer, off, with the default texts (resource keys)
INSERT INTO SystemUtility (USER_DISCLAIMER_ENABLE_STATUS, USER_DISCLAIMER_TITLE, USER_DISCLAIMER_CONTENT, USER_DISCLAIMER_CHKBOX_CONTENT, USER_DISCLAIMER_AGREE_CHKBOX)
	VALUES ('false', 'adssp.admin.general.disclaimer.customize.disclaimer_title', 'adssp.admin.general.disclaimer.customize.disclaimer_content', 'adssp.admin.general.disclaimer.customize.agree_checkbox_content', 'false');
-- The mobile app settings as MobileUtil.resetMobileSettings writes them
INSERT INTO SSPMobileAppSettings (HOME_VIEW_PROPERTIES) VALUES ('[{"KEY":"MOB_HOME_RESET","TXT_VALUE":"adssp.mobile.home.button.password_reset","ACTION":"resetPassword","ENABLED_STATUS":"true"},{"KEY":"MOB_HOME_UNLOCK","TXT_VALUE":"adssp.mobile.home.button.account_unlock","ACTION":"unlockAccount","ENABLED_STATUS":"true"},{"KEY":"MOB_HOME_CHANGEPWD","TXT_VALUE":"adssp.mobile.home.button.password_change","ACTION":"changePwd","ENABLED_STATUS":"false"},{"KEY":"MOB_HOME_SS","TXT_VALUE":"adssp.mobile.home.button.server_settings","ACTION":"serverSettings","ENABLED_STATUS":"true"},{"KEY":"MOB_HOME_LOGIN","TXT_VALUE":"adssp.mobile.login.button.login","ACTION":"login","ENABLED_STATUS":"true"},{"KEY":"MOB_HOME_HELP","TXT_VALUE":"adssp.mobile.home.button.help","ACTION":"help","ENABLED_STATUS":"true"},{"KEY":"MOB_HOME_FEEDBACK","TXT_VALUE":"adssp.mobile.home.button.feedback","ACTION":"feedback","ENABLED_STATUS":"true"}]');
-- The extended technician actions (TechnicianHandler.getExtendedActions: 26 security Q&A report, 40 disenroll, 41 delete user)
INSERT INTO ADSSPOperations (ACTION_ID, ACTION_NAME) VALUES (26, 'adssp.config.admin_tool.technician.permission.view_sqa_report'),
	(40, 'adssp.config.admin_tool.technician.permission.disenroll_user'), (41, 'adssp.config.admin_tool.technician.permission.delete_user');
-- The sample domain's directory object (its objectGUID in conf/directory.json) and its predefined mail and mobile attributes
INSERT INTO ADSMDomainGeneralDetails (NAME, OBJECT_GUID, DISTINGUISHED_NAME) VALUES ('adssp.local', 'b6f8c5fd-3434-5b37-9c48-0d111a136b11', 'DC=adssp,DC=local'),
	('branch.adssp.local', '931d907f-c904-5638-bafe-5b391685938a', 'DC=branch,DC=adssp,DC=local');
INSERT INTO SSPSecondaryAttributes (ATTRIBUTE_ID, ORDER_ID, IS_ENABLED, DOMAIN_NAME, ATTRIBUTE_TYPE, ATTRIBUTE_NAME, IS_PREDEFINED) VALUES
	(1, 1, true, 'adssp.local', 'MAIL', 'mail', true), (2, 1, true, 'adssp.local', 'MOBILE', 'mobile', true),
	(3, 1, true, 'branch.adssp.local', 'MAIL', 'mail', true), (4, 1, true, 'branch.adssp.local', 'MOBILE', 'mobile', true);

-- The application modules and their bits (IDMAppHandler reads them when it loads; the custom attributes screen checks
-- the password sync mapping through it)
INSERT INTO IDMFModules (MODULE_ID, MODULE_PRIORITY, MODULE_NAME, MODULE_BIT, MODULE_DISPLAY_NAME) VALUES (1, '1', 'SSO', 1, 'Single Sign-On'), (2, '2', 'PASSWORD_SYNC', 2, 'Password Sync');
-- application catalogue of linked accounts, password sync and SAML sign-on (area I)
INSERT INTO IDMFDirectoryTypes (DIRECTORY_TYPE_ID, TAG_NAME, ATTRIBUTE_HANDLER_CLASS, TYPE_DISPLAY_NAME) VALUES (1, 'ActiveDirectory', 'com.calvodex.idmf.fw.directory.ad.IDMADAppAttributesImpl', 'Active Directory');
INSERT INTO IDMFADAttributes (ATTRIBUTE_NAME, DISPLAY_NAME, DATA_TYPE, OBJECT_TYPE) VALUES ('sAMAccountName', 'Logon Name', 'String', 'user'), ('userPrincipalName', 'User Principal Name', 'String', 'user'), ('mail', 'E-mail', 'String', 'user'), ('givenName', 'First Name', 'String', 'user'), ('sn', 'Last Name', 'String', 'user'), ('displayName', 'Display Name', 'String', 'user'), ('employeeID', 'Employee ID', 'String', 'user');
INSERT INTO IDMFApplications (APP_ID, CATEGORY_ID, APP_NAME, PRIORITY, DISPLAY_NAME) VALUES (1, 1, 'postgresql', 1, 'postgresql'), (2, 1, 'mssql', 2, 'mssql'), (3, 1, 'openldap', 3, 'openldap'), (4, 1, 'office365', 4, 'office365'), (5, 1, 'gsuite', 5, 'gsuite'), (6, 1, 'zendesk', 6, 'zendesk'), (7, 1, 'servicenow', 7, 'servicenow'), (8, 1, 'dynamicscrm', 8, 'dynamicscrm'), (9, 1, 'custom_saml', 9, 'custom_saml');
INSERT INTO IDMFApplicationProps (APP_ID, IS_CUSTOM_APP, SUPPORTED_MODULES_BIT, DEF_APP_ATTRIB_LIST, FORM_FIELDS) VALUES (1, false, 2, '{"1":"username"}', '{}'), (2, false, 2, '{"1":"username"}', '{}'), (3, false, 2, '{"1":"username"}', '{}'), (4, false, 3, '{"1":"username"}', '{}'), (5, false, 3, '{"1":"username"}', '{}'), (6, false, 3, '{"1":"username"}', '{}'), (7, false, 3, '{"1":"username"}', '{}'), (8, false, 2, '{"1":"username"}', '{}'), (9, false, 1, '{"1":"username"}', '{}');
INSERT INTO IDMFPasswordSyncProps (APP_ID, PASSWORD_SYNC_CLASS, AUTHENTICATION_CLASS, DEFAULT_DIR_ATTRIB_MAPPING) VALUES (1, 'com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.postgres.PostgreSQLDBHandler', 'com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.postgres.PostgreSQLDBAuthentication', '{"ActiveDirectory":{"ATTRIBUTE_NAME":"sAMAccountName"}}'), (2, 'com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.mssql.MsSQLDBHandler', 'com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.mssql.MsSQLDBAuthentication', '{"ActiveDirectory":{"ATTRIBUTE_NAME":"sAMAccountName"}}'), (3, 'com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.openldap.OpenLDAPHandler', 'com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.openldap.OpenLDAPHandler', '{"ActiveDirectory":{"ATTRIBUTE_NAME":"sAMAccountName"}}'), (4, 'com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.Office365Handler', 'com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.office365.Office365Authentication', '{"ActiveDirectory":{"ATTRIBUTE_NAME":"sAMAccountName"}}'), (5, 'com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.google.GoogleHandler', 'com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.google.GoogleAuthentication', '{"ActiveDirectory":{"ATTRIBUTE_NAME":"sAMAccountName"}}'), (6, 'com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zendesk.ZendeskHandler', 'com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.zendesk.ZendeskAuthentication', '{"ActiveDirectory":{"ATTRIBUTE_NAME":"sAMAccountName"}}'), (7, 'com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.servicenow.ServiceNowHandler', 'com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.servicenow.ServiceNowHandler', '{"ActiveDirectory":{"ATTRIBUTE_NAME":"sAMAccountName"}}'), (8, 'com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.dynamicscrm.DynamicCRMHandler', 'com.calvodex.idmf.fw.iamapps.server.passwordSync.cloud.dynamicscrm.DynamicCRMAuthentication', '{"ActiveDirectory":{"ATTRIBUTE_NAME":"sAMAccountName"}}');
INSERT INTO IDMFSamlProps (APP_ID, DEFAULT_DIR_ATTRIB_MAPPING, SHA_METHOD, SIGNED_SAML_RESPONSE, IS_IDP_INITIATED_FLOW) VALUES (9, '{"ActiveDirectory":{"ATTRIBUTE_NAME":"sAMAccountName"}}', 'SHA256', 'true', 'false');
SELECT setval(pg_get_serial_sequence('IDMFApplications', 'app_id'), 100);
-- The user attributes the directory search offers (its attribute list reads those of reports from 10001 on)
INSERT INTO ADSMTotalReports (REPORT_ID, ATTRIB_ID) SELECT 10001, ATTRIB_ID FROM ADSMAttributeDetails WHERE ATTRIB_ID BETWEEN 1001 AND 1006;

-- The policy modules and their flags (MFAAdvancedConfigHandler, APCModuleHandler); a new policy gets each module's
-- enabled flags (none here)
INSERT INTO SSPPCMODULES (PC_MODULE_ID, PC_MODULE_NAME) VALUES (1, 'VERIFICATION_CODE'), (2, 'ENROLLMENT'), (3, 'ID_VERIFICATIONS');
INSERT INTO SSPPCMODULEFLAGS (PC_MODULE_ID, FLAG_NAME, FLAG_BIT_VAL, IS_ENABLED) VALUES
	(1, 'MAIL_SECURE_LINK', 1, false), (1, 'ENABLE_SEC_MAIL_MOBILE', 2, false), (1, 'FORCE_SEC_MAIL', 4, false), (1, 'FORCE_SEC_MOBILE', 8, false),
	(2, 'FORCE_ENROLLMENT', 1, false), (2, 'PERMIT_QA_CONFIG', 2, false);

-- Product id 1 is the forwarding server's product, which ForwardingServerServlet asks by that id once its connection
-- settings are saved (ADSProductDetails, PRODUCT_ID 1)
INSERT INTO ADSProducts (PRODUCT_ID, PRODUCT_NAME) VALUES (1, 'Forwarding Server');

-- The enrollment notification schedules' task (EnrollmentNotifyHandler.TASK_CLASS)
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('EnrollmentNotification', 'com.adventnet.sym.adsm.common.server.taskengine.EnrollmentNotification');

-- The default self-update layout (layout 1: policies with self update get it, and it cannot be deleted)
INSERT INTO SULayout (LAYOUT_ID, LAYOUT_NAME, CREATED_TIME, MODIFIED_TIME) VALUES (1, 'Default Layout', 0, 0);
-- The directory attributes that a self-update layout offers (SULayoutHandler, UserUtil.getAttributeDetailsForActionIds):
-- each attribute's action id (MODIFY_ID, the ATTRIB_ACTION_ID of a layout field) with its LDAP name and the column
-- name that the self update keeps its value under; single-valued text attributes of the user
INSERT INTO ADSMAttributeDetails (MODIFY_ID, ATTRIB_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, ATTRIB_DISP_NAME, AU_TABLE_NAME, TABLE_NAME, RELATIONAL_TYPE, SHOW_SEARCH, ATTRIB_DATA_TYPE, DATA_HANDLER_TYPE, ATTRIB_VALUE_COUNT)
	SELECT m, a, l, c, d, 'ADSMUserGeneralDetails', 'ADSMUserGeneralDetails', 0, false, 1, 3, 1 FROM (VALUES
	(1204, 1204, 'givenName', 'FIRST_NAME', 'adssp.self_update.attribute.first_name'),
	(1206, 1206, 'sn', 'LAST_NAME', 'adssp.self_update.attribute.last_name'),
	(1207, 1207, 'initials', 'INITIALS', 'adssp.self_update.attribute.initials'),
	(1205, 1205, 'displayName', 'FULL_NAME', 'adssp.self_update.attribute.full_name'),
	(1209, 1209, 'description', 'DESCRIPTION', 'adssp.self_update.attribute.description'),
	(1214, 1214, 'telephoneNumber', 'TELEPHONE_NUMBER', 'adssp.self_update.attribute.telephone_number'),
	(1215, 1215, 'mobile', 'MOBILE', 'adssp.self_update.attribute.mobile'),
	(1216, 1216, 'mail', 'EMAIL_ADDRESS', 'adssp.self_update.attribute.email_address'),
	(1223, 1223, 'homePhone', 'HOME_PHONE', 'adssp.self_update.attribute.home_phone'),
	(1225, 1225, 'facsimileTelephoneNumber', 'FAX', 'adssp.self_update.attribute.fax'),
	(1226, 1226, 'wWWHomePage', 'WEB_PAGE', 'adssp.self_update.attribute.web_page'),
	(1210, 1210, 'title', 'TITLE', 'adssp.self_update.attribute.title'),
	(1211, 1211, 'department', 'DEPARTMENT', 'adssp.self_update.attribute.department'),
	(1212, 1212, 'company', 'COMPANY', 'adssp.self_update.attribute.company'),
	(1213, 1213, 'manager', 'MANAGER', 'adssp.self_update.attribute.manager'),
	(1217, 1217, 'physicalDeliveryOfficeName', 'OFFICE', 'adssp.self_update.attribute.office'),
	(1227, 1227, 'employeeID', 'EMPLOYEE_ID', 'adssp.self_update.attribute.employee_id'),
	(1218, 1218, 'streetAddress', 'STREET_ADDRESS', 'adssp.self_update.attribute.street_address'),
	(1220, 1220, 'l', 'CITY', 'adssp.self_update.attribute.city'),
	(1221, 1221, 'st', 'STATE', 'adssp.self_update.attribute.state'),
	(1222, 1222, 'postalCode', 'ZIP_CODE', 'adssp.self_update.attribute.zip_code')) v (m, a, l, c, d);
-- The layout designer's attribute groups (children of 8000, the general attributes) and their attributes
INSERT INTO ADMPActionDetails (ACTION_ID, PARENT_ID, ACTION_NAME) VALUES (8000, NULL, 'adssp.self_update.attribute_group.all'),
	(8001, 8000, 'adssp.self_update.attribute_group.general'), (8002, 8000, 'adssp.self_update.attribute_group.contact'),
	(8003, 8000, 'adssp.self_update.attribute_group.organization'), (8004, 8000, 'adssp.self_update.attribute_group.address');
INSERT INTO ADMPActionDetails (ACTION_ID, PARENT_ID, ACTION_NAME) VALUES
	(1204, 8001, 'adssp.self_update.attribute.first_name'),
	(1206, 8001, 'adssp.self_update.attribute.last_name'),
	(1207, 8001, 'adssp.self_update.attribute.initials'),
	(1205, 8001, 'adssp.self_update.attribute.full_name'),
	(1209, 8001, 'adssp.self_update.attribute.description'),
	(1214, 8002, 'adssp.self_update.attribute.telephone_number'),
	(1215, 8002, 'adssp.self_update.attribute.mobile'),
	(1216, 8002, 'adssp.self_update.attribute.email_address'),
	(1223, 8002, 'adssp.self_update.attribute.home_phone'),
	(1225, 8002, 'adssp.self_update.attribute.fax'),
	(1226, 8002, 'adssp.self_update.attribute.web_page'),
	(1210, 8003, 'adssp.self_update.attribute.title'),
	(1211, 8003, 'adssp.self_update.attribute.department'),
	(1212, 8003, 'adssp.self_update.attribute.company'),
	(1213, 8003, 'adssp.self_update.attribute.manager'),
	(1217, 8003, 'adssp.self_update.attribute.office'),
	(1227, 8003, 'adssp.self_update.attribute.employee_id'),
	(1218, 8004, 'adssp.self_update.attribute.street_address'),
	(1220, 8004, 'adssp.self_update.attribute.city'),
	(1221, 8004, 'adssp.self_update.attribute.state'),
	(1222, 8004, 'adssp.self_update.attribute.zip_code');
-- The Default Layout's fields: text boxes (FIELD_ID 1) and the built-in manager field (6)
INSERT INTO SUSections (SECTION_ID, SECTION_SEQ, LAYOUT_ID, SECTION_NAME) VALUES (1, 1, 1, 'adssp.self_update.attribute_group.general'), (2, 2, 1, 'adssp.self_update.attribute_group.contact');
INSERT INTO SUFields (SECTION_ID, ATTRIB_ACTION_ID, FIELD_ID, ATTRIB_SEQ, ATTRIB_DISPLAY_TEXT) VALUES
	(1, 1205, 1, '1', 'adssp.self_update.attribute.full_name'), (1, 1210, 1, '2', 'adssp.self_update.attribute.title'),
	(1, 1211, 1, '3', 'adssp.self_update.attribute.department'), (1, 1213, 6, '4', 'adssp.self_update.attribute.manager'),
	(2, 1214, 1, '1', 'adssp.self_update.attribute.telephone_number'), (2, 1215, 1, '2', 'adssp.self_update.attribute.mobile');

-- The password policy enforcer's default rule messages (PPEHandler): each rule for each platform, its text a resource
-- key (adssp.ppe.rule.<rule>) and its place in the list
INSERT INTO SSPPPEDefaultRules (PLATFORM, RULE_NAME, RULE_VALUE, PRIORITY)
	SELECT p, r, 'adssp.ppe.rule.' || lower(r), n FROM unnest(ARRAY['WEB', 'MOB', 'GINA']) p,
	(VALUES ('MIN_LEN', '1'), ('MAX_LEN', '2'), ('NO_OF_SPL_CHARS', '3'), ('START_WITH_ALPHA', '4'), ('UPPER_CASE', '5'), ('LOWER_CASE', '6'), ('NUMERAL_REQ', '7'), ('PALINDROME_REQ', '8'), ('PREVENT_REPEATED_CHARS', '9'), ('PREVENT_CHARS_FRM_NAME', '10'), ('EXCLUDED_WORDS', '11'), ('INCREMENTAL_PWD', '12'), ('DICTIONARY', '13'), ('UNICODE_CHARS', '14'), ('PASS_PHRASE_LENGTH', '15'), ('DISALLOW_DIGIT_AS_LAST_CHAR', '16')) v (r, n);

-- The VPN clients that the logon agent can start (VPNSettingsHandler): VPN_TYPE is the row of VPN_TYPE_VS_PARAMS that
-- names each client's parameters (0: custom commands, 2: pre-shared key, 3: group, 4: domain, 6: connect command)
INSERT INTO ADSVPNProvider (VPN_PROVIDER_ID, PRIORITY, VPN_NAME, VPN_DISPLAY_NAME, VPN_TYPE) VALUES
	(1, 1, 'FORTINET', 'Fortinet SSL VPN', 1), (2, 2, 'WINDOWS_NATIVE', 'Windows VPN (L2TP/IPsec)', 2), (3, 3, 'CISCO_ANYCONNECT', 'Cisco AnyConnect', 3),
	(4, 4, 'SONICWALL', 'SonicWall NetExtender', 4), (5, 5, 'OPENVPN', 'OpenVPN', 5), (6, 6, 'PULSE_SECURE', 'Pulse Secure', 6), (7, 7, 'CUSTOM_VPN', 'Custom VPN', 0);

-- The workflow provider (another product, which approves requests; its stand-in in stubs/) and the request actions
-- that the code names, each taken by an action class of the provider (WorkflowConfigHandler, WorkFlowRequestHandler)
INSERT INTO ADSProducts (PRODUCT_ID, PRODUCT_NAME) SELECT COALESCE(MAX(PRODUCT_ID), 0) + 1, 'Workflow Provider' FROM ADSProducts;
INSERT INTO SSPWFProviders (WF_PROVIDER_ID, WF_PROVIDER_NAME, WF_PROVIDER_CLASS, PRODUCT_ID)
	SELECT 1, 'Workflow Provider', 'com.calvodex.ads.workflow.WorkflowProviderStandIn', PRODUCT_ID FROM ADSProducts WHERE PRODUCT_NAME = 'Workflow Provider';
INSERT INTO SSPWFRequestActions (WF_ACTION_ID, WF_ACTION_NAME, PRIORITY, WF_ACTION) VALUES (1, 'adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account', 1, 'RESET_PASSWORD'),
	(2, 'adssp.config.admin_tools.helpdesk.action_self_update', 2, 'SELF_UPDATE'), (3, 'adssp.config.admin_tools.helpdesk.action_grp_subscription', 3, 'MAIL_GROUP_SUBSCRIPTION');
INSERT INTO SSPWFProviderVsActions (WF_PROVIDER_ACTION_ID, WF_PROVIDER_ID, WF_ACTION_ID, WF_PROVIDER_ACTION_CLASS) VALUES
	(1, 1, 1, 'com.calvodex.ads.workflow.WorkflowProviderStandIn$ResetUnlock'), (2, 1, 2, 'com.calvodex.ads.workflow.WorkflowProviderStandIn$SelfUpdate'),
	(3, 1, 3, 'com.calvodex.ads.workflow.WorkflowProviderStandIn$GroupSubscription');

-- Generated ids continue after the seeded ones
DO $$
DECLARE r record; m bigint;
BEGIN
	FOR r IN SELECT c.relname AS tbl, a.attname AS col, pg_get_serial_sequence(quote_ident(c.relname), a.attname) AS seq
		FROM pg_class c JOIN pg_attribute a ON a.attrelid = c.oid
		WHERE c.relkind = 'r' AND c.relnamespace = 'public'::regnamespace AND a.attnum > 0 AND NOT a.attisdropped
			AND pg_get_serial_sequence(quote_ident(c.relname), a.attname) IS NOT NULL
	LOOP
		EXECUTE format('SELECT max(%I) FROM %I', r.col, r.tbl) INTO m;
		IF m IS NOT NULL THEN
			PERFORM setval(r.seq, m);
		END IF;
	END LOOP;
END $$;
