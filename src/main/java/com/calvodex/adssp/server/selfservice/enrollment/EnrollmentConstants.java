/*
 * Shared string keys for the enrollment code. Each constant names a key, and for most of them the
 * value is the constant's own name, so code can use the constant instead of repeating the literal.
 * The seven enrollment-type keys from DUO_ENROLLMENT to TOTP_ENROLLMENT, and ACTIVE_DIRECTORY,
 * hold values that differ from their names, so any comparison must use the value and not the
 * identifier. Of all these keys, EnrollmentToken reads only LOGIN_NAME, which it uses to take the
 * login name out of the user details it is built from.
 */
package com.calvodex.adssp.server.selfservice.enrollment;

public interface EnrollmentConstants {
	String POLICY_ID						=	"POLICY_ID";
	String DOMAIN_NAME						=	"DOMAIN_NAME";
	String LOGIN_NAME						=	"LOGIN_NAME";
	String OBJECT_GUID						=	"OBJECT_GUID";
	String LOGIN_ID							=	"LOGIN_ID";
	String STATUS							=	"STATUS";
	String FORWARD							=	"FORWARD";
	String FORCE_SEC_MAIL					=	"FORCE_SEC_MAIL";
	String FORCE_SEC_MOBILE					=	"FORCE_SEC_MOBILE";
	String ENABLE_SEC_MAIL_MOBILE			=	"ENABLE_SEC_MAIL_MOBILE";
	String ENROLLMENT_PROPERTIES			=	"ENROLLMENT_PROPERTIES";
	String FORCE_ENROLL						=	"FORCE_ENROLL";
	String ALLOW_TO_UPDATE					=	"ALLOW_TO_UPDATE";
	String IS_ENROLLED						=	"IS_ENROLLED";
	String IS_MAIL_ENABLED					=	"IS_MAIL_ENABLED";
	String IS_MOBILE_ENABLED				=	"IS_MOBILE_ENABLED";
	String PREDEFINED_QUESTION_LIST			=	"PREDEFINED_QUESTION_LIST";
	String PRIMARY_MAIL						=	"PRIMARY_MAIL";
	String PRIMARY_MOBILE					=	"PRIMARY_MOBILE";
	String PRIMARY_MAIL_LIST				=	"PRIMARY_MAIL_LIST";
	String PRIMARY_MOBILE_LIST				=	"PRIMARY_MOBILE_LIST";
	String SECONDARY_MAIL					=	"SECONDARY_MAIL";
	String SECONDARY_MOBILE					=	"SECONDARY_MOBILE";
	String ALLOW_TO_REGISTER				=	"ALLOW_TO_REGISTER";
	String SQA_ENABLED						=	"SQA_ENABLED";
	String VC_ENABLED						=	"VC_ENABLED";
	/**
	 * From here to TOTP_ENROLLMENT the values are enrollment-type strings rather than the constant
	 * names; for example, DUO_ENROLLMENT holds DUO_WEB, so matching on the name text would fail.
	 */
	String DUO_ENROLLMENT					=	"DUO_WEB";
	String RSA_ENROLLMENT					=	"RSA";
	String RADIUS_ENROLLMENT				=	"RADIUS";
	String	PUSH_ENROLLMENT					=	"PUSH_NOTIFICATION_AUTH";
	String	FINGER_PRINT_ENROLLMENT			=	"FINGER_PRINT_AUTH";	
	String QR_CODE_ENROLLMENT				=	"QR_CODE_AUTH";
	String TOTP_ENROLLMENT					=	"TOTP_AUTH";
	String OTHER_EMAIL						=	"OTHER_EMAIL";
	String OTHER_MOBILE						=	"OTHER_MOBILE";
	
	/**
	 * SEVERITY is the key; the three SEVERITY_ constants are its possible values, each spelled the
	 * same as its name.
	 */
	String SEVERITY_HIGH					=	"SEVERITY_HIGH";
	String SEVERITY_MEDIUM					=	"SEVERITY_MEDIUM";
	String SEVERITY_LOW						=	"SEVERITY_LOW";
	String SEVERITY							=	"SEVERITY";
	
	/**
	 * The value has a space where the name has an underscore.
	 */
	String ACTIVE_DIRECTORY					=	"ACTIVE DIRECTORY";
	String RESPONSE							=	"RESPONSE";
	String SUCCESS							=	"SUCCESS";
	String ERROR							=	"ERROR";
	String FORWARD_ENROLLMENT				=	"FORWARD_ENROLLMENT";
	String PERMITED_FIELDS					=	"PERMITED_FIELDS";
	String LOCALE							=	"LOCALE";
	String DISPLAY_MESSAGE					=	"DISPLAY_MESSAGE";
	String QUESTION_TEXT					=	"QUESTION_TEXT";
	String ENABLE_MOBILE_AUTH				=	"ENABLE_MOBILE_AUTH";
	String SECRET_KEY						=	"SECRET_KEY";
	String FORCE_ALL_IDENTITY				=	"FORCE_ALL_IDENTITY";
	
}
