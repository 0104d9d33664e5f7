/*
 * Shared compile-time constants for the reports package: an audit table name and integer report
 * IDs, which any implementing class inherits. The IDs fall into three groups: 1 to 5, 101 to 115
 * (113 and 114 unused), and 306.
 */
package com.calvodex.adssp.server.reports;

public interface ReportConstants {

	public static final String STEP_MAIL_AUDIT_TABLE = "SSPSTEMailAudit"; 

	public static final int LOCKED_OUT_USER_REPORT_ID = 1;
	public static final int SOON_TO_PWD_EXPIRE_REPORT_ID = 2;
	public static final int PWD_EXPIRED_USER_REPORT_ID = 3;
	public static final int SOON_TO_ACC_EXPIRE_USER_REPORT_ID = 4;
	public static final int ACC_EXPIRED_USER_REPORT_ID = 5;

	/**
	 * ReportUtil.getAuditName matches the string forms "101", "102", "103", "106" and "108" of
	 * these values.
	 */
	public static final int RESET_PWD_REPORT_ID = 101;
	public static final int UNLOCK_ACC_REPORT_ID = 102;
	public static final int SELF_UPDATE_REPORT_ID = 103;
	public static final int ENROLLED_USERS_REPORT_ID = 104;
	public static final int NON_ENROLLED_USERS_REPORT_ID = 105;
	public static final int FAILED_ATTEMPTS_REPORT_ID = 106;
	public static final int LICENSED_USERS_REPORT_ID = 107;
	public static final int CHANGE_PWD_REPORT_ID = 108;
	public static final int SEC_QA_REPORT_ID = 109;
	public static final int DELIVERY_REPORT_ID = 110;
	public static final int USER_ATTEMPTS_REPORT_ID = 111;
	public static final int BLOCKED_USER_REPORT_ID = 112;
	public static final int PUSH_REG_DEVICE_REPORT_ID = 115;
	
	/**
	 * ReportUtil.setReportOUMapping folds every report ID from 300 to 309 onto this value before
	 * it looks up OU mappings.
	 */
	public static final int RESTRICTED_USER_REPORT_ID = 306;

}
