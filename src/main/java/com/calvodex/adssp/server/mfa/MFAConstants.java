/*
 * Holds the shared string constants for the MFA code; AuthFactorToken picks them up by
 * implementing the interface. Each value is a key, flag, component path, page path or fixed
 * literal, so changing a value changes the text itself, not just the constant's label.
 * CAPTCHA_FLAGS and the AUTH_COMPONENTS and AUTH_PAGES pair gather several values into arrays, and
 * these have to be kept in step by hand when an entry is added.
 */
package com.calvodex.adssp.server.mfa;

public interface MFAConstants
{
    /**
     * Each constant from here down to VERIFICATION_CODE_LENGTH has a value equal to its own name,
     * except TWO_FACTOR.
     */
    final static String LOGIN_ID = "LOGIN_ID";
    final static String POLICY_ID = "POLICY_ID";
    final static String DOMAIN_USER_NAME = "DOMAIN_USER_NAME";
    final static String DOMAIN_NAME = "DOMAIN_NAME";
    final static String DOMAIN_DISPLAY_NAME = "DOMAIN_DISPLAY_NAME";
    final static String MFA_PROPS = "MFA_PROPS";
    final static String MFA_CLIENT_PROPS = "MFA_CLIENT_PROPS";
    final static String FACTOR_AUTH_FOR = "FACTOR_AUTH_FOR";
    final static String ANY_AUTH_FACT_VERIFIED = "ANY_AUTH_FACT_VERIFIED";
    final static String REDIRECT_TO = "REDIRECT_TO";
    final static String ERROR_API = "ERROR_API";
    final static String LOCALE = "LOCALE";
    final static String REDIRECT_ENROLL_URL= "REDIRECT_ENROLL_URL";
    final static String AUTH_FACTOR_TOKEN = "AUTH_FACTOR_TOKEN";
    final static String VERIFIED_FACTORS = "VERIFIED_FACTORS";
    final static String AUTHENTICATOR_ID = "AUTHENTICATOR_ID";
    final static String CURR_AUTH_PRIORITY = "CURR_AUTH_PRIORITY";
    final static String RESET = "RESET";
    final static String UNLOCK = "UNLOCK";
    /**
     * The value is "TWOFACTOR" with no underscore, so it does not match the constant's name.
     */
    final static String TWO_FACTOR = "TWOFACTOR";
    final static String VERIFICATION_CODE_LENGTH = "VERIFICATION_CODE_LENGTH";
    
    //captcha flags
    final static String HIDE_CAPTCHA_EUL = "HIDE_CAPTCHA_EUL";
    final static String HIDE_CAPTCHA_UV = "HIDE_CAPTCHA_UV";
    final static String HIDE_CAPTCHA_MS = "HIDE_CAPTCHA_MS";
    final static String HIDE_CAPTCHA_YK = "HIDE_CAPTCHA_YK";
    final static String HIDE_CAPTCHA_QA = "HIDE_CAPTCHA_QA";
    final static String HIDE_CAPTCHA_RU = "HIDE_CAPTCHA_RU";
    final static String HIDE_CAPTCHA_CH = "HIDE_CAPTCHA_CH";
    final static String HIDE_CAPTCHA_RSA = "HIDE_CAPTCHA_RSA";
    final static String HIDE_CAPTCHA_RADIUS = "HIDE_CAPTCHA_RADIUS";
    final static String HIDE_CAPTCHA_TOTP = "HIDE_CAPTCHA_TOTP";
    final static String HIDE_CAPTCHA_AD_SEC_QA = "HIDE_CAPTCHA_AD_SEC_QA";

    /**
     * Lists all eleven HIDE_CAPTCHA_ constants declared above, in declaration order. A new captcha
     * flag has to be added here as well, or any code that goes through this array will not see it.
     */
    final static String[] CAPTCHA_FLAGS = new String[]{HIDE_CAPTCHA_EUL,HIDE_CAPTCHA_UV,HIDE_CAPTCHA_MS,HIDE_CAPTCHA_YK,
                                                HIDE_CAPTCHA_QA,HIDE_CAPTCHA_RU,HIDE_CAPTCHA_CH,HIDE_CAPTCHA_RSA,
                                                HIDE_CAPTCHA_RADIUS,HIDE_CAPTCHA_TOTP, HIDE_CAPTCHA_AD_SEC_QA};

    /**
     * Uses the same "authenticators/" prefix as the entries of AUTH_COMPONENTS but is not one of
     * them.
     */
    final static String CHOOSE_AUTH_COMPONENT = "authenticators/choose-authenticator";

    final static String SSP_MS_AUTH_TABLE = "SSPMicrosoftAuthenticator";
    final static String CAPTCHA_DETAILS = "CAPTCHA_DETAILS";

    // Tags for MFA Verification of system login.
    final static String WIN_TFA_PARAM = "isWinLogTFA";
    final static String MAC_TFA_PARAM = "isMACLogonTFA";
    final static String LINUX_TFA_PARAM = "isLinuxLogonTFA";
    /**
     * The value is the bare string "key", which is not the same as SYSTEM_MFA_KEY's value
     * "SYSTEM_MFA_KEY".
     */
    final static String SYSTEM_MFA_KEY_PARAM = "key";

    /**
     * These are exact, case-sensitive strings such as "macOS", so any comparison against them has
     * to use the same spelling.
     */
    final static String SYSTEM_TYPE_WINDOWS = "Windows";
    final static String SYSTEM_TYPE_MAC = "macOS";
    final static String SYSTEM_TYPE_LINUX = "Linux";

    final static String SYSTEM_MFA_TYPE = "SYSTEM_MFA_TYPE";
    final static String IS_SYSTEM_MFA = "IS_SYSTEM_MFA";
    final static String SYSTEM_MFA_EXPIRE_TIME = "SYSTEM_MFA_EXPIRE_TIME";
    final static String SYSTEM_MFA_RESULT = "SYSTEM_MFA_RESULT";
    final static String SYSTEM_MFA_KEY = "SYSTEM_MFA_KEY";
    final static String SYSTEM_MFA_ERROR_MSG = "SYSTEM_MFA_ERROR_MSG";

    /**
     * The two values "SUCCESS" and "FAILURE" are plain literals, separate from the key name
     * SYSTEM_MFA_RESULT.
     */
    final static String SYSTEM_MFA_SUCCESS = "SUCCESS";
    final static String SYSTEM_MFA_FAILURE = "FAILURE";

    /**
     * Each value is a dotted key path, not display text.
     */
    final static String WINLOGON_AUDIT_KEY = "adssp.reports.audit_report.user_attempts.type_windows_login_text";
    final static String MACLOGON_AUDIT_KEY = "adssp.reports.audit_report.user_attempts.type_mac_login_text";
    final static String LINUXLOGON_AUDIT_KEY = "adssp.reports.audit_report.user_attempts.type_linux_login_text";

    /**
     * Has ten entries, the same count as AUTH_PAGES, and names the authenticator kinds in the same
     * order.
     */
    final static String[] AUTH_COMPONENTS = new String[]{"authenticators/sqa-authenticator",
                                                 "authenticators/mail-authenticator",
                                                 "authenticators/sms-authenticator",
                                                 "authenticators/google-authenticator",
                                                 "authenticators/microsoft-authenticator", 
                                                 "authenticators/duo-authenticator",
                                                 "authenticators/rsa-authenticator",
                                                 "authenticators/radius-authenticator",
                                                 "authenticators/verify-qa", 
                                                 "authenticators/yubikey-authenticator",
                                             };

    /**
     * The second and third entries point to the same ChooseRecipient.jsp, matching the mail and
     * sms entries of AUTH_COMPONENTS. An entry added to one array needs a matching entry at the
     * same position in the other.
     */
    final static String[] AUTH_PAGES= new String[]{"/jsp/mobile/mapp/passwordselfservice/accounts/SecurityQA.jsp",
                                             "/jsp/mobile/mapp/passwordselfservice/accounts/ChooseRecipient.jsp",
                                             "/jsp/mobile/mapp/passwordselfservice/accounts/ChooseRecipient.jsp",
                                             "/jsp/mobile/mapp/passwordselfservice/accounts/MobileAuthCode.jsp",
                                             "/jsp/mobile/mapp/passwordselfservice/accounts/MicrosoftAuthenticator.jsp",
                                             "/jsp/mobile/mapp/passwordselfservice/accounts/DuoAuthenticator.jsp",
                                             "/jsp/mobile/mapp/passwordselfservice/accounts/RSAAuthenticator.jsp",
                                             "/jsp/mobile/mapp/passwordselfservice/accounts/RADIUSAuthenticator.jsp",
                                             "/jsp/mobile/mapp/passwordselfservice/accounts/ADSecurityQA.jsp"
                                             ,"/jsp/mobile/mapp/passwordselfservice/accounts/YubikeyAuthenticator.jsp"
                                             };
}
