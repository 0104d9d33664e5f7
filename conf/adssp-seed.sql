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
INSERT INTO ADMPUsersPersonal (LOGIN_ID) VALUES (1);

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

-- The sample directory's domain (conf/directory.json), default domain of the product
INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DISPLAY_NAME, DOMAIN_DNS_NAME, DOMAIN_FLAT_NAME, DEFAULT_NAMING_CONTEXT, ROOT_DOMAIN_NAMING_CONTEXT, IS_DEFAULT_DOMAIN) VALUES
	('adssp.local', 'ADSSP', 'adssp.local', 'ADSSP', 'DC=adssp,DC=local', 'DC=adssp,DC=local', 'true');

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
