/*
 * Shared string constants for the password self-service flow: keys for request parameters and
 * password-policy settings, keys and values for responses, step and operation names, short status
 * words, and component paths. The interface declares no methods. SendSecureLink implements it so
 * that it can use OPERATION, USER_NAME and DOMAIN_NAME without qualification when it reads a
 * request's details.
 */
package com.calvodex.adssp.server.selfservice.pss;

/**
 * Fields in an interface are implicitly public, static and final. These string constants are
 * compile-time constants, so they are inlined into the classes that use them, and a changed value
 * only reaches classes that are recompiled.
 */
public interface PasswordSelfServiceConstants
{
	// PARAMETERS
	public static final String CAPTCHA = "CAPTCHA";
	public static final String SHOW_DOMAIN = "SHOW_DOMAIN";
	public static final String DOMAIN_LIST = "DOMAIN_LIST";
	public static final String DEFAULT_DOMAIN = "DEFAULT_DOMAIN";
	public static final String IS_GINA = "IS_GINA";
	public static final String OPERATION = "OPERATION";
	/**
	 * The constant's name and its value differ. The key actually used is DOMAIN_USER_NAME, and
	 * sendSecureLink reads the account name from its details under that key.
	 */
	public static final String USER_NAME = "DOMAIN_USER_NAME";
	public static final String LOGIN_ID = "LOGIN_ID";
	public static final String POLICY_ID = "POLICY_ID";
	public static final String IS_ENCRYPTED = "IS_ENCRYPTED";

	/**
	 * One flag key for each verification method; each value simply repeats its constant's name.
	 */
	public static final String CAPTCHA_EUL_VERIFIED = "CAPTCHA_EUL_VERIFIED";
	public static final String CAPTCHA_UV_VERIFIED = "CAPTCHA_UV_VERIFIED";
	public static final String CAPTCHA_QA_VERIFIED = "CAPTCHA_QA_VERIFIED";
	public static final String CAPTCHA_RU_VERIFIED = "CAPTCHA_RU_VERIFIED";
	public static final String CAPTCHA_CH_VERIFIED = "CAPTCHA_CH_VERIFIED";
	public static final String CAPTCHA_RSA_VERIFIED = "CAPTCHA_RSA_VERIFIED";
	public static final String CAPTCHA_RADIUS_VERIFIED = "CAPTCHA_RADIUS_VERIFIED";
	public static final String CAPTCHA_TOTP_VERIFIED = "CAPTCHA_TOTP_VERIFIED";

	/**
	 * Password-policy setting keys. Like the keys above, each value equals its constant's name.
	 */
	public static final String ENFORCE_PWD_HIS = "ENFORCE_PWD_HIS";
	public static final String ONLY_PWD_EXPIRED = "ONLY_PWD_EXPIRED";
	public static final String HIDE_OLD_PWD = "HIDE_OLD_PWD";
	public static final String USER_PWD_EXPIRED = "USER_PWD_EXPIRED";
	public static final String USER_CANT_CP = "USER_CANT_CP";
	public static final String PWD_NEVER_EXPIRED = "PWD_NEVER_EXPIRED";
	public static final String MIN_PWD_AGE = "MIN_PWD_AGE";
	public static final String PWD_COMPLEXITY = "PWD_COMPLEXITY";
	public static final String PASSWORD_STRENGTH = "PASSWORD_STRENGTH";
	public static final String FORCED_LEVEL = "FORCED_LEVEL";
	public static final String PREVENT_COPY_PASTE = "PREVENT_COPY_PASTE";
	public static final String PASSWORD_STRENGTHENER = "PASSWORD_STRENGTHENER";
	public static final String MAX_PWD_AGE = "MAX_PWD_AGE";
	public static final String MIN_PWD_LENGTH = "MIN_PWD_LENGTH";
	public static final String PWD_HISTORY_LENGTH = "PWD_HISTORY_LENGTH";
	public static final String DICT_WORDS = "DICT_WORDS";
	public static final String CUSTOM_TEXT = "CUSTOM_TEXT";

	// RESPONSE
	public static final String LOCALE = "LOCALE";
	/**
	 * sendSecureLink reads the user's domain under this key and passes it on to the
	 * mail-attribute, domain and user lookups.
	 */
	public static final String DOMAIN_NAME = "DOMAIN_NAME";
	public static final String TYPE = "TYPE";
	public static final String SOURCE = "SOURCE";
	public static final String RESPONSE = "RESPONSE";
	public static final String FORWARD = "FORWARD";
	public static final String PASSWORD_PROPERTIES = "PASSWORD_PROPERTIES";
	public static final String PASSWORD_POLICY = "PASSWORD_POLICY";
	public static final String HOST_LIST = "HOST_LIST";
	/**
	 * Unlike the other values, this one contains a space rather than an underscore, so it must be
	 * matched exactly as written.
	 */
	public static final String ACTIVE_DIRECTORY = "ACTIVE DIRECTORY";
	public static final String STATUS = "STATUS";
	public static final String NONAD_STATUS = "NONAD_STATUS";
	public static final String DISPLAY_MESSAGE = "DISPLAY_MESSAGE";
	public static final String SEVERITY_HIGH = "SEVERITY_HIGH";
	public static final String SEVERITY_MEDIUM = "SEVERITY_MEDIUM";
	public static final String SEVERITY_LOW = "SEVERITY_LOW";
	public static final String SEVERITY = "SEVERITY";
	public static final String ERROR = "ERROR";
	public static final String SUCCESS = "SUCCESS";
	public static final String OTHER_MOBILE = "OTHER_MOBILE";
	public static final String OTHER_EMAIL = "OTHER_EMAIL";
	public static final String HIDE_LINK_ACCOUNTS = "HIDE_LINK_ACCOUNTS";
	public static final String MAKE_AD_OPTIONAL = "MAKE_AD_OPTIONAL";
	public static final String IS_RETRY_ENABLED = "IS_RETRY_ENABLED";
	public static final String OPERATION_FAILED = "OPERATION_FAILED";
	public static final String ENABLE_MOBILE_AUTH = "ENABLE_MOBILE_AUTH";

	/**
	 * From here the values are mostly mixed-case step names rather than upper-case keys, so they
	 * do not match the keys above even where the words look alike.
	 */
	public static final String SECURITY_QA = "SecurityQA";
	public static final String CHOOSE_RECIPIENT = "ChooseRecipient";
	public static final String CHOOSE_VERIFYMODE = "ChooseVerifyMode";
	public static final String VERIFY_CODE = "VerifyCode";
	public static final String MOBILE_AUTHCODE = "MobileAuthCode";
	public static final String DUO_WEB = "DuoWeb";
	public static final String RSA = "RSA";
	public static final String RADIUS = "RADIUS";
	public static final String PUSH_NOTIFICATION_AUTH = "PUSH_NOTIFICATION_AUTH";
	public static final String FINGER_PRINT_AUTH = "FINGER_PRINT_AUTH";
	public static final String QR_CODE_AUTH = "QR_CODE_AUTH";
	public static final String TOTP_AUTH = "TOTP_AUTH";
	public static final String SAML_IDP_AUTH = "SAML_IDP_AUTH";
	/**
	 * Operation names. When one of these is passed as the operation, sendSecureLink lower-cases it
	 * to build resource keys; for example, ResetPassword leads to
	 * adssp.workflow.text.resetpassword_secure_link_subject.
	 */
	public static final String CHANGE_PASSWORD = "ChangePassword";
	public static final String RESET_PASSWORD = "ResetPassword";
	public static final String UNLOCK_ACCOUNT = "UnlockAccount";
	public static final String RESULT = "Result";
	public static final String VERIFICATION_CODE_LENGTH = "VerificationCodeLength";
	/**
	 * The constant's name and its value differ here as well.
	 */
	public static final String HELPDESK_RESET_UNLOCK = "WFResetUnlock";

	/**
	 * Short lower-case status words. They differ in case from the upper-case ERROR and SUCCESS
	 * above.
	 */
	public static final String DENY = "deny";
	public static final String LATER = "later";
	public static final String FAIL = "fail";
	public static final String DISABLE = "disable";

	// Components
	public static final String ENTER_USER_COMPONENT = "selfservice-components/user-verification";
	public static final String RESET_PASSWORD_COMPONENT = "selfservice-components/reset-password";
	public static final String UNLOCK_ACCOUNT_COMPONENT = "selfservice-components/unlock-account";
	public static final String RESULT_PAGE_COMPONENT = "selfservice-components/result-page";
	public static final String WORKFLOW_VERIFICATION_COMPONENT = "selfservice-components/workflow-verification";
	
}
