/*
 * Runs the mobile-app second factor, with four modes: push notification, fingerprint, QR code and
 * TOTP. Each user device is stored as a row holding a bit mask of its enrolled modes. Each pending
 * verification is stored as a buffer row keyed by a random request id, through which the browser
 * and the app exchange the result. An init call to doAuthenticate creates that buffer row, sending
 * the push first for that mode, and keeps the id in the session's MFA_PROPS. Later calls on the
 * same session either poll the row's STATUS or hand off to one validate method, which reads the
 * app's answer, counts the attempt with enrollBlocking, and then deletes the request or clears its
 * status. Enrollment goes through register and doEnrollmentAction, which recompute a device's
 * mask, while remove clears one mode bit on each device that has it. Success is often signalled to
 * callers by throwing ADSSPException with a key, and most helpers log their own errors and return
 * 0, empty or null defaults.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthTokenHandler;
import com.calvodex.ads.fw.mobile.pushnotification.SendPushNotification;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.configuration.EnrollmentNotifyHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.ImageUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the Mobile App Authenticator.
 */
public class SSPMobileAppAuthenticator implements MultiFactAuthenticatorInterface {
    // Constants
    public static final String SSPPCMOBILEONEAUTH = "SSPPolicyVsOneAuthModes";
    /**
     * Table of enrolled devices: one row per device of a user, with USER_LOGIN_ID, UNIQUE_TOKEN,
     * DEVICE_ID, the ENROLLED_MODES bit mask, ENROLLED_TIME and MODIFIED_TIME.
     */
    public static final String SSPMOBILEONEAUTH = "SSPMobileOneAuthEnrollment";
    public static final String SSPMOBILEONEAUTHMODES = "SSPMobileOneAuthModes";
    /**
     * Table of pending verification requests keyed by REQUEST_ID, with REQUEST_NUMBER, MODE_ID,
     * the device tokens, EXPIRY_TIME, PUSH_STATUS and the STATUS the app's answer is read from.
     */
    public static final String SSPMOBILEONEAUTHBUFFER = "SSPMobileOneAuthBuffer";

    /**
     * Status strings written to or compared with buffer STATUS values and push results; the
     * fingerprint path compares DENY and LATER ignoring case, while the push, QR and TOTP paths
     * compare DENY exactly.
     */
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String FAIL = "fail";
    public static final String DENY  = "deny";
    public static final String LATER  = "later";

    /**
     * Mode names used as JSON keys by getMobileAppAuthRegValues and getOneAuthProps, and read by
     * register as per-mode flags in the enrollment request.
     */
    public static final String PUSH_NOTIFICATION_AUTH = "PUSH_NOTIFICATION_AUTH";
    public static final String FINGER_PRINT_AUTH = "FINGER_PRINT_AUTH";
    public static final String QR_CODE_AUTH = "QR_CODE_AUTH";
    public static final String TOTP_AUTH = "TOTP_AUTH";

    /**
     * Mode bits of the ENROLLED_MODES mask at positions 6, 7, 8 and 9; a mask of 576 therefore
     * means push notification (64) plus TOTP (512).
     */
    public static final long PUSH_NOTIFICATION_ID = 64L;
    public static final long FINGERPRINT_ID = 128L;
    public static final long QR_CODE_ID = 256L;
    public static final long TOTP_ID = 512L;

    public static final int TOTP_CODE_LENTH = 6;

    /**
     * Verification ids in the same order as modeIds and modeNames; getModeId maps by index, so
     * reordering any of the three arrays changes which bit a verification id refers to.
     */
    public static final Long[] IDENTITIES = {MFAConfigurationHandler.PN_VERIFICATION_ID, MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID, MFAConfigurationHandler.QR_CODE_VERIFICATION_ID, MFAConfigurationHandler.TOTP_VERIFICATION_ID};
    public static Long[] modeIds = {PUSH_NOTIFICATION_ID, FINGERPRINT_ID, QR_CODE_ID ,TOTP_ID};      // These all are power of 2s
    /**
     * modeNames[i] names the bit modeIds[i]; getOneAuthProps and getMobileAppAuthRegValues pair
     * them by index, and register walks them in this order.
     */
    public static String[] modeNames = {PUSH_NOTIFICATION_AUTH, FINGER_PRINT_AUTH, QR_CODE_AUTH, TOTP_AUTH};


    /**
     * Gets the OneAuth Enrolled Modes also called the Enrolled Value
     * @param 	loginId
     * @return 	long
     */
    public static long getOneAuthEnrolledModes(JSONObject requestObject, Long loginId, boolean checkNativeApp) {
        // Starts at 0, so a user with no device rows, or a query that fails before any row is
        // read, yields an empty mask.
        Long enrolledValue = 0L;
        try {
            Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
            // Only when checkNativeApp is passed and the request comes from the native app is the
            // query narrowed to the sending device's UNIQUE_TOKEN; otherwise every device of the
            // user is included. A missing ONE_AUTH_UNIQUE_TOKEN makes getString throw, and the
            // catch turns that into a 0 result.
            if(checkNativeApp && requestObject.optBoolean("IS_NATIVE_APP")) {
                String oneAuthUniqueToken = requestObject.getString("ONE_AUTH_UNIQUE_TOKEN");
                Criteria Ecri = new Criteria(new Column(SSPMOBILEONEAUTH, "UNIQUE_TOKEN"), oneAuthUniqueToken, QueryConstants.EQUAL);
                cri = cri.and(Ecri);
            }
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);
            if(!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(SSPMOBILEONEAUTH);
                while(it.hasNext()) {
                    Row r = (Row)it.next();
                    Long bitValue = (Long) r.get("ENROLLED_MODES");
                    // ORs the masks of all matching devices; one device with 64 and another with
                    // 512 give 576, so a mode counts as enrolled when any device has it.
                    enrolledValue = enrolledValue | bitValue;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enrolledValue;
    }

    /**
     * Check whether the flag pos of modeId in enrolledValue is set
     * @param	enrolledValue
     * @param	modeId
     * @return boolean             - true if flag pos is set
     *                                              - false if flag pos is not set
     */
    public static boolean isModeBitSet(Long enrolledValue, Long modeId) {
        // Tests the bit at the position derived from modeId rather than masking with modeId
        // itself; for 128 getModePos gives 7, and 1L<<7 is 128 again. A modeId that is not a power
        // of two maps to position 0 and tests bit 0.
        if((enrolledValue & (1L << getModePos(modeId))) != 0)
            return true;
        return false;
    }


    /**
     * Mobile app authentication is enabled when some policy has one-auth modes mapped.
     */
    public static boolean isMobileAppAuthEnabled() {
        try {
            // Any row in the policy-to-modes table turns the feature on; a failed query counts as
            // off.
            return !CommonUtil.getPersistence().get(SSPPCMOBILEONEAUTH, (Criteria) null).isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Check whether the PUSH_NOTIFICATION bit in bitValue is set
     * @param 	bitValue
     * @return boolean             - true if flag pos is set
     *                                              - false if flag pos is not set
     */
    public static boolean isPushNotificationSet(Long bitValue) {
        // True only when bit 64 is set: 576 & 64 = 64 gives true, while 640 (512 + 128) & 64 = 0
        // gives false.
        return ((bitValue & PUSH_NOTIFICATION_ID) == PUSH_NOTIFICATION_ID);
    }

    /**
     * Generates and returns unique Token
     * @param
     * @return String                - Unique Token
     */
    public static String getUniqueToken() {
        try{
            // A random UUID with its four dashes removed leaves 32 hexadecimal characters, used as
            // a new device's UNIQUE_TOKEN.
            String uniqueToken = UUID.randomUUID().toString();
            return uniqueToken.replaceAll("-", "");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Return unique Tokens of the Mobile Devices whose EnrolledValues have modeId bit set
     * @param 	modeId - Power of 2
     * @return List		- List of Unique Tokens
     */
    public static List<String> getUniqueTokenList(Long modeId, Long loginId) {
        // Returned empty rather than null when the user has no devices or the query fails.
        List<String> uniqueList = new ArrayList<String>();
        try {
            Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);
            if(dataObject.isEmpty()) {
                return uniqueList;
            }
            Iterator it = dataObject.getRows(SSPMOBILEONEAUTH);
            while(it.hasNext()) {
                Row row = (Row)it.next();
                Long enrolledModes = (Long)row.get("ENROLLED_MODES");
                // Each device row is tested on its own, so the list holds only the tokens of
                // devices whose own mask has this mode bit.
                boolean isModeSet = isModeBitSet(enrolledModes, modeId);
                if(isModeSet) {
                    uniqueList.add((String)row.get("UNIQUE_TOKEN"));
                }
            }
            return uniqueList;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return uniqueList;
    }

    /**
     * Updates ONE_AUTH_ENROLLMENT Table with the data send by Native App
     * and puts the unique token used into the requestObject
     * @param	loginId
     * @throws Exception
     */
    public static void updateOneAuthEnrollmentStatus(JSONObject requestObject, String oneAuthUniqueToken, Long loginId, Long bitVal)
            throws Exception {

        try {
            // DEVICE_ID is required; a missing key throws before any database work, and the
            // exception reaches the caller through the rethrow below.
            String deviceId = requestObject.getString("DEVICE_ID");

            // Looks up this exact device: the same token and the same user must both match.
            Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "UNIQUE_TOKEN"), oneAuthUniqueToken, QueryConstants.EQUAL);
            Criteria Ecri = new Criteria(new Column(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
            cri = cri.and(Ecri);
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);
            Long currentTime = System.currentTimeMillis();

            // No matching device: a new row is created under a freshly generated token. The token
            // the caller passed is discarded, and only the new one is handed back through
            // requestObject.
            if(dataObject.isEmpty()) {
                dataObject = CommonUtil.getPersistence().constructDataObject();

                oneAuthUniqueToken = getUniqueToken();

                Row row = new Row(SSPMOBILEONEAUTH);
                row.set("USER_LOGIN_ID", loginId);
                row.set("UNIQUE_TOKEN", oneAuthUniqueToken);
                row.set("ENROLLED_MODES", bitVal);
                row.set("DEVICE_ID", deviceId);
                row.set("ENROLLED_TIME", currentTime);

                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
            }
            else {
                Iterator it = dataObject.getRows(SSPMOBILEONEAUTH);
                // Carries the first enrollment time of the existing row into the update, so it
                // survives while MODIFIED_TIME records this change.
                Long enrolledTime=0L;
                if(it.hasNext()) {
                    Row r=(Row)it.next();
                    enrolledTime = (Long)r.get("ENROLLED_TIME");
                }

                // A fresh Row with the full key columns goes to updateRow instead of the fetched
                // one; its mask replaces the stored mask rather than being merged with it, so
                // callers pass the complete new mask.
                Row row = new Row(SSPMOBILEONEAUTH);
                row.set("USER_LOGIN_ID", loginId);
                row.set("UNIQUE_TOKEN", oneAuthUniqueToken);
                row.set("DEVICE_ID", deviceId);
                row.set("ENROLLED_MODES", bitVal);
                row.set("ENROLLED_TIME", enrolledTime);
                row.set("MODIFIED_TIME", currentTime);

                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Rethrown after logging, so when the write fails requestObject receives no token.
            throw e;
        }

        // Hands back either the caller's token or the newly generated one, for the response to the
        // app.
        requestObject.put("ONE_AUTH_UNIQUE_TOKEN", oneAuthUniqueToken);
    }



    /**
     * Updates the expiry time of the request in the buffer
     */
    public static void updateExpiryTime(String requestID, int sessionTime) {
        try{
            // Minutes to milliseconds, counted from now rather than from the old expiry; 30
            // minutes gives now + 1,800,000.
            Long sessionTimeinMillis=(long)(sessionTime*60*1000);
            Criteria cri=new Criteria(new Column(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID"), requestID, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, cri);
            // An unknown request id leaves the buffer unchanged.
            if(!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(SSPMOBILEONEAUTHBUFFER);
                if(it.hasNext()) {
                    Row row=(Row)it.next();
                    Long expiryTime= System.currentTimeMillis() + sessionTimeinMillis;
                    row.set("EXPIRY_TIME", expiryTime);
                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);
                }
            }
        } catch(Exception e){ e.printStackTrace(); }
    }

    /**
     * Gets ModeId based on the AuthId(Verification Id) i.e eg : INPUT = PN_VERIFICATION_ID, output=MODE_ID(64L)
     * @param	authId - Verification Id
     * @return Long		- ModeId either of one of 64, 128, 256, 512, or -1 if not found
     */
    public static Long getModeId(Long authId) {
        // Linear search by position: the second entry of IDENTITIES yields modeIds[1],
        // FINGERPRINT_ID (128).
        for(int i=0; i< IDENTITIES.length; i++) {
            if(IDENTITIES[i].equals(authId)) {
                return modeIds[i];
            }
        }
        // -1 marks an unknown verification id; isEnrolled checks for it before using the value as
        // a mask.
        return -1L;
    }

    /**
     * Checks whether Mobile One Auth has been enrolled.
     * @param 	authId
     * @param 	loginId
     * @param 	policyId
     * @param 	checkNonSup
     * @return boolean
     */
    public static boolean isEnrolled(Long authId, Long loginId, Long policyId, boolean checkNonSup, JSONObject requestObject) {
        Long authMode = getModeId(authId); //get Mode Values for Authid
        if(authMode != -1) {
            Long enrolledValues = getOneAuthEnrolledModes(requestObject, loginId, checkNonSup);
            // Every bit of the mode must be present in the combined mask of the user's devices, or
            // of the sending device when checkNonSup applies to a native-app request.
            if((enrolledValues & authMode) == authMode) {
                return true;
            }
        }
        return false;
    }


    /**
     * Gets the previous enrolled Value based on the specified uniquetoken provided by client
     * @param 	uniqueToken
     * @param 	loginId
     * @return long                - previous_enrolled_value
     */
    public static Long getPrevEnrolledValue(String uniqueToken, Long loginId) {
        try {
            // Without a token there is no earlier device row, so every mode starts as not
            // enrolled.
            if(uniqueToken == null || uniqueToken.equals("")) {
                return 0L;
            }
            Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
            Criteria Ecri = new Criteria(new Column(SSPMOBILEONEAUTH, "UNIQUE_TOKEN"), uniqueToken, QueryConstants.EQUAL);
            cri = cri.and(Ecri);
            DataObject dataObj = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);
            if(!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows(SSPMOBILEONEAUTH);
                if(it.hasNext()) {
                    Row row = (Row)it.next();
                    // Only the first matching row is read, since the pair of user and token
                    // selects one device.
                    return (Long)row.get("ENROLLED_MODES");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * checks if the number is power of two
     * @param number
     * @return boolean            - true if number is zero or a power of two
     *                                              - false otherwise
     */
    private static boolean isPowerOfTwo(long number) {
        // number & -number isolates the lowest set bit, so it equals number only when exactly one
        // bit is set: 64 & -64 = 64, but 96 & -96 = 32. Zero is accepted as well.
        if (number == 0 || (number & (-number)) == number) {
            return true;
        }
        return false;
    }

    /**
     * Returns the flag position i.e eg:Input=64, output=6
     * @param modeIdValue
     * @return (long)		- Mode Position
     */
    public static long getModePos(Long modeIdValue) {
        if (isPowerOfTwo(modeIdValue)) {
            // A binary string has no leading zeros, so its length minus one is the index of its
            // single set bit: 64 is "1000000", 7 characters, giving 6. Zero gives "0", length 1,
            // position 0, and any value that is not a power of two also returns 0.
            return Long.toBinaryString(modeIdValue).length()-1;
        }
        return 0L;
    }

    /**
     * Gets enrolled modes based on the modeNames (eg : PUSH_NOTIFICATION_AUTH,FINGER_PRINT_AUTH...)
     * @param 	loginId
     * @return JSONObject
     */
    public static JSONObject getMobileAppAuthRegValues(JSONObject requestObject, Long loginId, boolean checkNativeApp) {
        JSONObject mobileAppAuthReg = new JSONObject();
        try {
            // Each mode is stored as the string "true" or "false", not as a boolean; if an error
            // occurs, the object holds only the modes written before it.
            Long enrolledValues = getOneAuthEnrolledModes(requestObject, loginId, checkNativeApp);
            for(int i=0; i<modeNames.length; i++) {
                boolean isModeEnrolled = (enrolledValues & modeIds[i]) == modeIds[i];
                mobileAppAuthReg.put(modeNames[i], String.valueOf(isModeEnrolled));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mobileAppAuthReg;
    }

    /**
     * removes the modeBit from the Table
     * @param loginId
     * @param enrolledMode
     */
    public static void removeEnrolledMode(Long loginId, Long enrolledMode) {
        try {
            // Visits every device of the user, not one token, so the mode is withdrawn from all of
            // the user's devices at once.
            Criteria criteria = new Criteria(Column.getColumn(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, criteria);
            if (!dataObject.isEmpty()) {
                Iterator rowsIterator = dataObject.getRows(SSPMOBILEONEAUTH);
                while (rowsIterator.hasNext()) {
                    Row row = (Row) rowsIterator.next();
                    Long Mode = (Long) row.get("ENROLLED_MODES");
                    // Rows without the bit are skipped: mask 576 with enrolledMode 64 becomes 512,
                    // while a row holding only 512 is left untouched.
                    if((Mode & enrolledMode) == enrolledMode){
                        row.set("ENROLLED_MODES", Mode ^ enrolledMode); // bit is set, so ^ clears it
                        dataObject.updateRow(row);
                        // The whole DataObject is written after each changed row, so rows changed
                        // earlier in the loop are written again.
                        CommonUtil.getPersistence().update(dataObject);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Gets all one_auth related props, each with MODE_ID and MODE_NAME
     * @return	JSONArray
     */
    public static JSONArray getOneAuthProps() {
        JSONArray oneAuthProps = new JSONArray();
        try {
            // Builds four entries in the order push, fingerprint, QR code, TOTP, each pairing
            // MODE_ID with MODE_NAME.
            for (int i = 0; i < modeNames.length; i++) {
                JSONObject mode = new JSONObject();
                mode.put("MODE_ID", modeIds[i]);
                mode.put("MODE_NAME", modeNames[i]);
                oneAuthProps.put(mode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return oneAuthProps;
    }

    /**
     * Returns the bitValue of flag position in bitValue
     * @param flagPos
     * @param bitValue
     * @return String		- Bit value either "1" or "0"
     */
    public static String getBitValue(long flagPos, long bitValue)
    {
        // Moves the chosen bit down to position 0: flagPos 9 with bitValue 576 gives 576 >> 9 = 1,
        // so "1"; flagPos 7 gives 4, and 4 & 1 = 0, so "0".
        if(((bitValue >> (int)flagPos) & 1) == 0 ) {
            return "0";
        }
        return "1";
    }

    /**
     * Deletes QR-Code file from the server based on the RequestId - fileName
     * @param imageName
     */
    public static void deleteQRImage(String imageName) {
        // The same directory that doAuthenticate exposes under the web path /adssp/temp/mfa/; the
        // file name is the request id plus ".png".
        String imageDir = System.getProperty("server.home") + File.separator + "webapps"+ File.separator + "adssp" + File.separator + "temp" + File.separator + "mfa" + File.separator;
        String imageNam = imageName+".png";
        String imagePath = imageDir + imageNam;
        File file = new File(imagePath);
        // A missing file is not an error, so this can run for requests of every mode, including
        // ones that never had an image.
        if(file.isFile()) {
            file.delete();
        }
    }


    /**
     * Delete a record from given tableName, columnName and columnValue
     * @param tableName
     * @param columnName
     * @param columnValue
     */
    public static void deleteOneAuthRecord(String tableName,String columnName,String columnValue) {
        try {
            // Deletes every row whose column equals the value, not only the first; failures are
            // logged and ignored.
            Criteria cri = new Criteria(new Column(tableName, columnName), columnValue, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(cri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the "STATUS" after it was read
     * @param requestId
     */
    public static void deleteStatus(String requestId) {
        try {
            Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, cri);
            if(!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(SSPMOBILEONEAUTHBUFFER);
                if(it.hasNext()) {
                    Row row=(Row)it.next();
                    // Clearing STATUS makes getStatusForRequest return an empty string again, so
                    // the same request id can take a fresh answer from the app on the next
                    // attempt.
                    row.set("STATUS", null);			// Setting it to null
                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);
                }
            }
        } catch(Exception e) { e.printStackTrace(); }
    }

    /**
     * Delete a request whose request id matches given requestId
     * @param requestId
     */
    public static void deleteRequest(String requestId) {
        // Removes the buffer row first, then any QR image named after the same id.
        deleteOneAuthRecord(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID", requestId);
        deleteQRImage(requestId);
    }

    /**
     * Checks for the status of the verification Id from Native side using it's Request Id
     * @param requestId
     * @param responseObject
     * @throws Exception
     */
    public static void checkOneAuthStatus(String requestId, JSONObject responseObject) throws Exception {
        String status = getStatusForRequest(requestId);
        status = status == null ? "" : status;
        // Echoes the request id so a polling client can match the reply; ONE_AUTH_STATUS stays
        // empty until the app has answered.
        responseObject.put("REQUEST_ID", requestId);
        responseObject.put("ONE_AUTH_STATUS", status);
    }

    /**
     * Gets the status of the requestId provided by the user
     * @param requestId
     * @return String - Status of the Request id such as Deny, Success etc
     */
    public static String getStatusForRequest(String requestId) {
        String status = null;

        try {
            Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, cri);
            if(!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(SSPMOBILEONEAUTHBUFFER);
                if(it.hasNext()) {
                    Row row=(Row)it.next();
                    status = (String)row.get("STATUS");
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        // Empty string, never null, when the row is missing, its STATUS was cleared or the query
        // failed; the validate methods call equals, equalsIgnoreCase and length on the result
        // without null checks.
        return status == null ? "" : status;
    }

    /**
     * Returns TOTP code lenth based on the policy Id
     * @return int totp code length
     */
    public static int getTOTPCodeLength(Long policyId){
        // 8 is the fallback when the policy's length is outside 1 to 10 or cannot be read.
        int totpLength = 8;
        try {
            totpLength = MFAConfigurationHandler.getVerificationCodeLength(policyId);
            if(totpLength <= 0 || totpLength > 10) {
                totpLength = 8;
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return totpLength;
    }

    /**
     * Returns TOTP code for the given secret, time,crypto(algo) and no.of digits
     * @param secret
     * @param timeUnit
     * @param crypto
     * @param noDigits
     * @return	long	- TOTP code
     */
    private static long getCode(byte[] secret, long timeUnit, String crypto, int noDigits) {
        try {
            // The time-step counter becomes 8 big-endian bytes (ByteBuffer's default order), which
            // form the HMAC message.
            ByteBuffer buffer = ByteBuffer.allocate(8).putLong(timeUnit);
            byte[] timeBytes = buffer.array();

            Mac hmac = Mac.getInstance(crypto);
            SecretKeySpec macKey = new SecretKeySpec(secret, "RAW");
            hmac.init(macKey);
            byte[] hash = hmac.doFinal(timeBytes);

            // The low 4 bits of the last hash byte choose an offset from 0 to 15; with a 20-byte
            // HmacSHA1 hash, offset + 3 stays inside the array.
            int offset = hash[hash.length - 1] & 0xF;
            // Masking the first byte with 0x7F drops the sign bit; the next three bytes are
            // shifted in after it, giving a non-negative 31-bit number.
            long truncatedHash = hash[offset] & 0x7F;
            for (int i = 1; i < 4; i++) {
                truncatedHash <<= 8;
                truncatedHash |= (hash[offset + i] & 0xFF);
            }
            // Keeps the last noDigits decimal digits; with 6 digits this is the value modulo
            // 1,000,000.
            return truncatedHash %= power(10, noDigits);
        } catch (Exception e) { e.printStackTrace(); }

        return 0;
    }

    /**
     * Returns a**b
     * @param a
     * @param b
     * @return long a**b
     */
    private static long power(long a, long b) {
        // Squares the base and halves the exponent: power(10, 6) becomes power(100, 3), then 100 *
        // power(10000, 1) = 1,000,000.
        if(b==0) {
            return 1;
        }
        else if(b==1) {
            return a;
        }
        else {
            if(b%2==0) {
                return power(a*a, b/2);
            }
            else {
                return a * power(a*a, b/2);
            }
        }
    }

    /**
     * Verifies the TOTP code
     * @param secretKey
     * @param code
     * @param time
     * @param crypto
     * @param noDigits
     * @return boolean
     */
    public static boolean verifyTotpCode(String secretKey, String code, Long time, String crypto, int noDigits) {
        // 30-second steps since the epoch; time 1,000,000 ms is 1,000 s, which gives step 33.
        long timeUnit = (time/1000)/30;
        // The secret is the text itself, upper-cased and turned into bytes with the platform
        // default charset, not a decoded key; codes only match when they were computed from the
        // same bytes.
        secretKey = secretKey.toUpperCase();
        byte[] secretBytes = secretKey.getBytes();
        // A non-numeric code throws NumberFormatException to the caller, and leading zeros vanish,
        // so "012345" is compared as 12345.
        long _code = Long.parseLong(code);
        // Accepts 11 consecutive steps, from 5 before to 5 after the current one, tolerating about
        // 150 seconds of clock difference either way.
        for(int i=-5; i<=5; i++) {
            long gCode = getCode(secretBytes, timeUnit+i, crypto, noDigits);
            if(gCode == _code) return true;
        }
        return false;
    }

    /**
     * Gets the list of enrolled deviceId for push notification
     * @param loginId
     * @return ArrayList
     */
    public static ArrayList getPushEnrolledDeviceList(Long loginId) {
        // Device ids of each device of the user whose mask has the push bit; used when the request
        // does not single out one device.
        ArrayList pushEnrolledDeviceList = new ArrayList();
        try {
            Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);
            if(!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(SSPMOBILEONEAUTH);
                while(it.hasNext()) {
                    Row row = (Row)it.next();
                    String deviceId = (String)row.get("DEVICE_ID");
                    Long enrolledValue = (Long)row.get("ENROLLED_MODES");
                    if(isPushNotificationSet(enrolledValue)) {
                        pushEnrolledDeviceList.add(deviceId);
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return pushEnrolledDeviceList;
    }


    /**
     * Gets the list of enrolled deviceId for push notification
     * @param oneAuthToken
     * @return ArrayList
     */
    public static ArrayList getPushEnrolledDevice(String oneAuthToken) {
        // Same push-bit filter as getPushEnrolledDeviceList, but selected by device token alone
        // rather than by user.
        ArrayList pushEnrolledDeviceList = new ArrayList();
        try {
            Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "UNIQUE_TOKEN"), oneAuthToken, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);
            if(!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(SSPMOBILEONEAUTH);
                while(it.hasNext()) {
                    Row row = (Row)it.next();
                    String deviceId = (String)row.get("DEVICE_ID");
                    Long enrolledValue = (Long)row.get("ENROLLED_MODES");
                    if(isPushNotificationSet(enrolledValue)) {
                        pushEnrolledDeviceList.add(deviceId);
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return pushEnrolledDeviceList;
    }


    /**
     * Gets the request number for the requestId
     * @param requestId
     * @return Long	- Row number
     */
    public static Long getRowNumber(String requestId) {
        // 0 means no such request or a failed query.
        Long rowNumber = 0L;
        try {
            Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, cri);
            if(!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(SSPMOBILEONEAUTHBUFFER);
                if(it.hasNext()) {
                    Row row = (Row)it.next();
                    rowNumber = (Long)row.get("REQUEST_NUMBER");
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return rowNumber;
    }


    /**
     * Updates the buffer with the row entry for a verification
     * @param modeId
     * @param loginId
     * @return String	- Unique Id
     */
    public static String updateBuffer(Long modeId, Long loginId, int sessionTime) {
        String uniqueId=null;
        try {
            // The next request number is the highest one in the buffer plus one, read before the
            // insert; with rows numbered 3 and 7, the new row gets 8.
            Long maxRefNum=getMaxReferenceNumber();
            // The request id keeps its dashes here; validateTotp strips them to form the TOTP
            // secret.
            uniqueId = UUID.randomUUID().toString();
            // Stores the list's toString form, such as "[a1b2, c3d4]", covering all of the user's
            // device tokens enrolled for this mode.
            String uniqueTokens=getUniqueTokenList(modeId, loginId).toString();
            Long sessionTimeinMillis=(long)(sessionTime*60*1000);
            Long expiryTime =System.currentTimeMillis() + sessionTimeinMillis;
            DataObject dataObject=CommonUtil.getPersistence().constructDataObject();
            Row row=new Row(SSPMOBILEONEAUTHBUFFER);
            row.set("REQUEST_ID", uniqueId);
            row.set("REQUEST_NUMBER", maxRefNum + 1L);
            row.set("MODE_ID", modeId);
            row.set("UNIQUE_TOKEN", uniqueTokens);
            row.set("USER_LOGIN_ID", loginId);
            row.set("EXPIRY_TIME", expiryTime);
            // A new row starts with PUSH_STATUS "fail"; setPushNotificationStatus changes it after
            // a delivered push.
            row.set("PUSH_STATUS", "fail");
            dataObject.addRow(row);
            CommonUtil.getPersistence().add(dataObject);
        } catch(Exception e) { e.printStackTrace(); }
        // null when anything in the try failed, whether before or during the insert.
        return uniqueId;
    }


    /**
     * Gets the maximum value of the request_number column and returns
     * @param
     * @return Long	- Request number
     */
    public static Long getMaxReferenceNumber() {
        Long maxReferenceNum = 0L;
        try {
            // Scans every buffer row through a null criteria; an empty table gives 0, so the first
            // request is numbered 1.
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, (Criteria)null);
            if(!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(SSPMOBILEONEAUTHBUFFER);
                while(it.hasNext()) {
                    Row row = (Row)it.next();
                    Long refNum = (Long)row.get("REQUEST_NUMBER");
                    if(refNum > maxReferenceNum) {
                        maxReferenceNum = refNum;
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return maxReferenceNum;
    }


    /**
     * Adding the Audit details to audit report
     * @param pushJSON
     * @return void
     */
    public static void addPushNotificationAudit(JSONObject pushJSON)
    {
        try {
            if(pushJSON != null){
                Hashtable notificationProps = new Hashtable();
                notificationProps.put("ACTION_NAME","adssp.reports.audit_report.notification_delivery_report.mfa_notificaiton");
                notificationProps.put("NOTIFICATION_FROM", "MFA_NOTIFICATION");
                // Concatenation turns any STATUS value into text; only a "success" result passes
                // its DELIVERY_DETAILS array to the audit. A missing STATUS throws, and the catch
                // skips the audit.
                String returnValue = pushJSON.get("STATUS")+"";
                if(returnValue.equals(SUCCESS))
                {
                    JSONArray notifiedUserList = pushJSON.getJSONArray("DELIVERY_DETAILS");
                    EnrollmentNotifyHandler.auditProcess(notifiedUserList, notificationProps);
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Marks the push status of the request as success
     */
    public static void setPushNotificationStatus(String requestId) {
        try{
            Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTHBUFFER, "REQUEST_ID"), requestId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTHBUFFER, cri);
            if(!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows(SSPMOBILEONEAUTHBUFFER);
                if(it.hasNext()) {
                    Row row=(Row)it.next();
                    // Only PUSH_STATUS changes; STATUS, which carries the app's answer, is left as
                    // it is.
                    row.set("PUSH_STATUS", SUCCESS);
                    dataObject.updateRow(row);
                    CommonUtil.getPersistence().update(dataObject);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks if the push was success
     * @param pushResponse - JSONObject response from the push Server
     * @return boolean
     */
    public static boolean isPushSuccess(JSONObject pushResponse) {
        try {
            // Success as soon as one device entry reports the sent-success key, even if others
            // failed; a missing or empty array counts as failure.
            JSONArray pnDetails = pushResponse.optJSONArray("DELIVERY_DETAILS") ;
            if(pnDetails != null) {
                for(int i=0; i<pnDetails.length(); i++) {
                    JSONObject cMobile = pnDetails.optJSONObject(i);
                    if(cMobile != null) {
                        String status = cMobile.optString("STATUS");
                        if(status != null && status.equals("ads.push_notification.pn_sent_success_txt")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sends the push and returns the result
     * @param loginId
     * @param domain
     * @param operation
     * @param userName
     * @param timerStr
     * @param requestObject
     */
    public static boolean sendPushNotification(Long loginId, String domain, String operation, String userName,String timerStr,JSONObject requestObject) {

        boolean isPushSuccess = false;

        try {
            // The session and its MFA_PROPS are required; if either is missing, the exception is
            // caught and false is returned before any buffer row exists.
            HttpSession session = (HttpSession) requestObject.get("SESSION");
            JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");

            String oneAuthToken = requestObject.optString("ONE_AUTH_UNIQUE_TOKEN", null);

            int timer;
            // timerStr is the request lifetime in minutes; a non-numeric value throws, and the
            // method returns false.
            timer = new Integer(timerStr);

            String uniqueId = null;

            int notificationId = 8;		// Push_Notification_Only

            // The buffer row is created before sending, so its id can be stored in MFA_PROPS now
            // and deleted again if delivery fails.
            uniqueId = updateBuffer(PUSH_NOTIFICATION_ID, loginId, timer);
            mfaProps.put("REQUEST_ID", uniqueId);

            List<String> tokenList = getUniqueTokenList(PUSH_NOTIFICATION_ID, loginId);
            ArrayList mobUserList = new ArrayList();

            // When the caller's device token is among the user's push-enrolled tokens, only that
            // device is notified and the notification attribute becomes 512; otherwise every
            // push-enrolled device of the user is notified with 8.
            if(oneAuthToken != null && (!oneAuthToken.equals("")) && tokenList.contains(oneAuthToken)) {
                mobUserList = getPushEnrolledDevice(oneAuthToken);
                notificationId = 512;		// Token_Only
            }
            else {
                mobUserList = getPushEnrolledDeviceList(loginId);
            }

            JSONObject customAttribs = new JSONObject();
            customAttribs.put("NA", notificationId);

            JSONObject domainDetails = DomainHandler.getConfiguredDomains();
            String domainDisplayName = "";
            // Searches the configured domains for one whose DOMAIN_NAME equals the given domain;
            // the loop does not stop at a match, so with duplicates the last one wins, and an
            // empty result falls back to the domain name itself.
            for(Iterator iterator = domainDetails.keys(); iterator.hasNext();) {
                String distinName = (String)iterator.next();
                JSONObject domainDetail = domainDetails.getJSONObject(distinName);
                String domainName = domainDetail.getString("DOMAIN_NAME");
                String domainDispName = domainDetail.getString("DOMAIN_DISPLAY_NAME");
                if(domainName.equals(domain)) {
                    domainDisplayName = domainDispName;
                }
            }
            if(domainDisplayName == null || domainDisplayName.equals("")) {
                domainDisplayName = domain;
            }

            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
            String pushNotificationText = "";

            // The reset text and subject are the defaults; the operations "unlock" and
            // "TWOFACTOR", compared ignoring case, choose their own subject and text.
            pushNotificationText = rb.getString("adssp.reset_unlock.accounts.mobile_one_auth.push_notification.reset.mssg");
            String subject="Reset Password";
            if(operation.equalsIgnoreCase("unlock")) {
                subject="Unlock Account";
                pushNotificationText = rb.getString("adssp.reset_unlock.accounts.mobile_one_auth.push_notification.unlock.mssg");
            }
            else if(operation.equalsIgnoreCase("TWOFACTOR")) {
                subject = "Login Request";
                pushNotificationText = rb.getString("adssp.reset_unlock.accounts.mobile_one_auth.push_notification.login.mssg");
            }

            // Placeholders are replaced one after another; replacing one that the template lacks
            // leaves the text unchanged.
            pushNotificationText = pushNotificationText.replace("%sAMAccountName%", userName);
            pushNotificationText = pushNotificationText.replace("%domainDisplayName%", domainDisplayName);
            pushNotificationText = pushNotificationText.replace("%domainName%", domain);
            pushNotificationText = pushNotificationText.replace("%dateTime%", TimeZoneUtil.getPresentDateTime(requestObject, 1L));

            DataObject accountDO = ADAuthHandler.getAccountDO(userName, domain, "System");            // No I18N
            Row aaaUser = accountDO.getRow("AaaUser");                                        // No I18N

            String displayName = (String)aaaUser.get("DISPLAY_NAME");                // No I18N
            String fullName = (String)aaaUser.get("FULL_NAME");                                // No I18N
            String ipAddress = requestObject.getString("IP_ADDRESS");
            // The request's IP goes to getHostDetails and is then replaced by the ip it returns,
            // alongside the host name.
            JSONObject hostDetails = CommonUtil.getHostDetails(requestObject, ipAddress);
            String hostName = hostDetails.optString("host");
            ipAddress = hostDetails.optString("ip");

            // Null values become empty strings before substitution, because String.replace rejects
            // a null replacement.
            displayName = displayName==null ? "" : displayName;
            fullName = fullName==null ? "" : fullName;
            ipAddress = ipAddress==null ? "" : ipAddress;
            hostName = hostName==null ? "" : hostName;

            pushNotificationText = pushNotificationText.replace("%displayName%", displayName);
            pushNotificationText = pushNotificationText.replace("%fullName%", fullName);
            pushNotificationText = pushNotificationText.replace("%ipAddress%", ipAddress);
            pushNotificationText = pushNotificationText.replace("%hostName%", hostName);

            JSONObject returnValueJSON = new JSONObject();
            returnValueJSON = SendPushNotification.getInstance().sendBulkNotificationToDevices(subject,pushNotificationText,customAttribs,mobUserList,domain);

            returnValueJSON.optString("STATUS");
            // Every send result is handed to the audit helper, which records only a "success"
            // status.
            addPushNotificationAudit(returnValueJSON);

            isPushSuccess = isPushSuccess(returnValueJSON);

            // On failure the buffer row, any image and the stored REQUEST_ID are removed, so the
            // next doAuthenticate init call starts a fresh request; on success the row's
            // PUSH_STATUS is set.
            if(!isPushSuccess) {
                deleteRequest(uniqueId);
                mfaProps.remove("REQUEST_ID");
            }
            else {
                setPushNotificationStatus(uniqueId);
            }
        } catch (Exception e) { e.printStackTrace(); }

        return isPushSuccess;
    }

    /**
     * Validate status for Push Notification and enrolls through the enrollblocking
     * @param loginId
     * @param policyId
     * @param requestObject, result
     */
    public static JSONObject validatePushNotification(Long loginId, Long policyId, JSONObject requestObject, JSONObject result) throws Exception{
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        try {
            JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
            // These calls only require OPERATION and IS_GINA to be present; a missing key throws,
            // and the catch puts the exception message in eSTATUS.
            mfaProps.getString("OPERATION");
            mfaProps.getBoolean("IS_GINA");
            String status=null;
            String requestID=null;
            // Without a sent notification there is nothing to validate: the request id is dropped,
            // the auth token is invalidated and an error is returned.
            if(!mfaProps.optBoolean("IS_NOTIFICATION_SENT")) {
                mfaProps.remove("REQUEST_ID");
                result.put("eSTATUS", "adssp.reset_unlock.accounts.push_notification.device_fail");
                result.put("ERROR", true);
                AuthTokenHandler.invalidateAuthToken(session);
                return result;
            }
            // The native app supplies its own request id and RESULT; a browser instead reads the
            // buffer STATUS for the id kept in MFA_PROPS.
            if(requestObject.optBoolean("IS_NATIVE_APP")) {
                requestID = requestObject.getString("REQUEST_ID");
                status = requestObject.getString("RESULT");
            }
            else {
                requestID = mfaProps.optString("REQUEST_ID");
                status = getStatusForRequest(requestID);
            }
            boolean isPushValid=status.equalsIgnoreCase(SUCCESS);
            // Attempts are counted by enrollBlocking only outside the TFA flow; a failed attempt
            // is also audited, and once the account is blocked the request is discarded and the
            // block message returned as an error.
            if(!mfaProps.optBoolean("IS_FROM_TFA")) {
                JSONObject prop=MFAUtil.enrollBlocking(loginId, policyId, isPushValid, "audit.action.mobile_app_auth.push", requestObject);
                String statusMsg = prop.optString("statusMsg");
                if(!isPushValid) {
                    SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.mobile_app_auth.push", 0, "adssp.audit_rep.failed_attempt.status");
                }
                if(statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked")){
                    result.put("eSTATUS", statusMsg);
                    result.put("ERROR", true);
                    deleteRequest(requestID);
                    mfaProps.remove("REQUEST_ID");
                    return result;
                }
            }
            // Success leaves result without eSTATUS or ERROR, which doAuthenticate reads as
            // verified.
            if(isPushValid) {
                deleteRequest(requestID);
                mfaProps.remove("REQUEST_ID");
            }
            else if(status.equals(DENY)) {
                result.put("ERROR", true);
                result.put("eSTATUS", (status.equals(DENY)) ? "adssp.reset_unlock.accounts.push_notification_denied" : "adssp.configuration.enrollment_notificaiton.push_notification.request_expired");
                deleteRequest(requestID);
                mfaProps.remove("REQUEST_ID");
                AuthTokenHandler.invalidateAuthToken(session);
            }
            else {
                // Any other status, including the empty one before the app answers, keeps the
                // request alive; only its STATUS is cleared, so the app can answer again.
                result.put("eSTATUS", "adssp.reset_unlock.accounts.push_notification_fail");
                deleteStatus(requestID);
            }
        } catch(Exception e) {
            e.printStackTrace();
            result.put("eSTATUS", e.getMessage());
        }
        return result;
    }

    /**
     * Validate status for QRCode and enrolls through the enrollblocking
     * @param loginId
     * @param policyId
     * @param requestObject, result
     */
    public static void validateQRCode(Long loginId, Long policyId, JSONObject requestObject, JSONObject result) throws Exception {
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        try {
            JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
            mfaProps.getString("OPERATION");
            mfaProps.getBoolean("IS_GINA");
            // REQUEST_ID and OneAuthCode default to empty strings when absent from MFA_PROPS.
            String requestID = mfaProps.optString("REQUEST_ID");
            String code = mfaProps.optString("OneAuthCode");
            String status = getStatusForRequest(requestID);
            // Valid when the buffer STATUS equals, ignoring case, the code that doAuthenticate
            // generated and stored in MFA_PROPS.
            boolean isQRValid = status.equalsIgnoreCase(code);
            if(!mfaProps.optBoolean("IS_FROM_TFA")) {
                JSONObject prop = MFAUtil.enrollBlocking(loginId, policyId, isQRValid, "audit.action.mobile_app_auth.qr_code", requestObject);
                String statusMsg = prop.optString("statusMsg");
                if(!isQRValid){
                    SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.mobile_app_auth.qr_code", 0, "adssp.audit_rep.failed_attempt.status");
                }
                if(statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked")){
                    deleteRequest(requestID);
                    mfaProps.remove("REQUEST_ID");
                    mfaProps.remove("OneAuthCode");
                    result.put("ERROR", true);
                    result.put("eSTATUS", statusMsg);
                    return;
                }
            }
            // Success and denial both delete the request and drop the stored code. A denial also
            // invalidates the auth token. Any other status only clears STATUS, keeping the same
            // code and request for another scan.
            if(isQRValid) {
                deleteRequest(requestID);
                mfaProps.remove("REQUEST_ID");
                mfaProps.remove("OneAuthCode");
            }
            else if(status.equals(DENY)) {
                result.put("eSTATUS", "adssp.reset_unlock.accounts.qr_code_denied");
                result.put("ERROR", true);
                deleteRequest(requestID);
                mfaProps.remove("REQUEST_ID");
                mfaProps.remove("OneAuthCode");
                AuthTokenHandler.invalidateAuthToken(session);
            }
            else {
                result.put("eSTATUS", "adssp.reset_unlock.accounts.qr_code_fail");
                deleteStatus(requestID);
            }
        } catch(Exception e) {
            e.printStackTrace();
            result.put("eSTATUS", e.getMessage());
        }
    }

    /**
     * Validate status for Fingerprint and enrolls through the enrollblocking
     * @param loginId
     * @param policyId
     * @param requestObject, result
     */
    public static void validateFingerprint(Long loginId, Long policyId, JSONObject requestObject, JSONObject result) throws Exception {
        try {
            HttpSession session = (HttpSession)requestObject.get("SESSION");
            JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
            mfaProps.getString("OPERATION");
            mfaProps.getBoolean("IS_GINA");
            String status=null;
            String requestID=null;
            boolean isFingerprintValid=false;
            // Native-app calls must carry REQUEST_ID and RESULT; a missing one throws into the
            // catch, which reports the message in eSTATUS.
            if(requestObject.optBoolean("IS_NATIVE_APP", false)) {
                requestID = requestObject.getString("REQUEST_ID");
                status = requestObject.getString("RESULT");
            }
            else {
                requestID = mfaProps.optString("REQUEST_ID");
                status = getStatusForRequest(requestID);
            }
            // Compared ignoring case, so "SUCCESS" and "success" both pass.
            isFingerprintValid = status.equalsIgnoreCase(SUCCESS);
            if(!mfaProps.optBoolean("IS_FROM_TFA")) {
                JSONObject prop = MFAUtil.enrollBlocking(loginId, policyId, isFingerprintValid, "audit.action.mobile_app_auth.finger_print", requestObject);
                String statusMsg = prop.optString("statusMsg");
                if(!isFingerprintValid)
                {
                    SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.mobile_app_auth.finger_print", 0, "adssp.audit_rep.failed_attempt.status");
                }
                if(statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked")){
                    if(requestID != null){
                        deleteRequest(requestID);
                        mfaProps.remove("REQUEST_ID");
                    }
                    result.put("ERROR", true);
                    result.put("eSTATUS", statusMsg);
                    return;
                }
            }
            if(isFingerprintValid) {
                if(requestID != null){
                    deleteRequest(requestID);
                    mfaProps.remove("REQUEST_ID");
                }
            }
            else if(status.equalsIgnoreCase(DENY)) {
                result.put("eSTATUS", "adssp.reset_unlock.accounts.finger_print_deny");
                if(requestID != null){
                    deleteRequest(requestID);
                    mfaProps.remove("REQUEST_ID");
                }
                AuthTokenHandler.invalidateAuthToken(session);
                result.put("ERROR", true);
            }
            else if(status.equalsIgnoreCase(LATER)) {
                result.put("eSTATUS", "adssp.reset_unlock.accounts.mobile_one_auth.too_many_failures");
                if(requestID != null){
                    deleteRequest(requestID);
                    mfaProps.remove("REQUEST_ID");
                }
                result.put("ERROR", true);
            }
            else if(status.equalsIgnoreCase("disable")) {
                result.put("eSTATUS", "adssp.mobile.enrollment.touch_id.not_available");
                if(requestID != null){
                    deleteRequest(requestID);
                    mfaProps.remove("REQUEST_ID");
                }
                result.put("ERROR", true);
            }
            else {
                result.put("eSTATUS", "adssp.reset_unlock.accounts.finger_print_fail");
                if(requestID != null){
                    deleteStatus(requestID);
                }
            }
        } catch(Exception e) {
            result.put("eSTATUS", e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Validate status for TOTP and enrolls through the enrollblocking
     * @param loginId
     * @param policyId
     * @param requestObject, result
     */
    public static void validateTotp(Long loginId, Long policyId, JSONObject requestObject, JSONObject result) throws Exception {
        try {
            HttpSession session = (HttpSession)requestObject.get("SESSION");
            JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
            mfaProps.getString("OPERATION");
            mfaProps.getBoolean("IS_GINA");
            String requestID = mfaProps.optString("REQUEST_ID");
            String status = getStatusForRequest(requestID);
            String secretKey = "";
            String enteredCode = "";
            boolean isValidCode = false;
            Long time = 0L;
            // The captcha is checked first, only when it is not hidden and the app has posted no
            // status; a failed captcha returns with whatever validateCaptcha placed in result.
            if(mfaProps.optString("HIDE_CAPTCHA_TOTP").equals("0") && status.length() == 0
                    && !SelfServiceUtil.validateCaptcha(requestObject, result)){
                return;
            }
            // The entered code is checked only while STATUS is empty; any posted status leaves
            // isValidCode false. The secret is the request id without dashes, used with HmacSHA1
            // and the policy's code length.
            if(status.length() == 0){
                secretKey = requestID.replaceAll("-", "");
                enteredCode = requestObject.getString("CONFIRMATION_CODE");
                time = System.currentTimeMillis();
                isValidCode = verifyTotpCode(secretKey, enteredCode, time, "HmacSHA1", getTOTPCodeLength(policyId));
            }
            // Stays empty in the TFA flow, so the invalid-code fallback below applies there.
            JSONObject prop = new JSONObject();
            if(!mfaProps.optBoolean("IS_FROM_TFA")) {
                prop = MFAUtil.enrollBlocking(loginId, policyId, isValidCode, "audit.action.mobile_app_auth.totp", requestObject);
                String statusMsg = prop.optString("statusMsg");
                if(!isValidCode){
                    SelfServiceUtil.addAudit(requestObject, loginId, "audit.action.mobile_app_auth.totp", 0, "adssp.audit_rep.failed_attempt.status");
                }
                if(statusMsg.equals("adssp.security.que.rp.ua.page.account.blocked")){
                    deleteRequest(requestID);
                    result.put("ERROR", true);
                    result.put("eSTATUS", statusMsg);
                    return;
                }
            }
            if(isValidCode){
                deleteRequest(requestID);
                mfaProps.remove("REQUEST_ID");
            }
            else if(status.equals(DENY)){
                result.put("eSTATUS", "adssp.reset_unlock.accounts.totp_denied");
                result.put("ERROR", true);
                deleteRequest(requestID);
                mfaProps.remove("REQUEST_ID");
                AuthTokenHandler.invalidateAuthToken(session);
            }
            else {
                // Uses enrollBlocking's own message when it reported STATUS false, otherwise the
                // TOTP invalid-code key; the generic invalid-code key is mapped to the TOTP one as
                // well.
                String statusMessage = prop.has("STATUS")
                        && !prop.optBoolean("STATUS") ? prop.optString("statusMsg")
                        : "adssp.reset_unlock.accounts.status_msg.totp.enter_valid_ver_code";
                if(statusMessage.equals("adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code")) {
                    statusMessage = "adssp.reset_unlock.accounts.status_msg.totp.enter_valid_ver_code";
                }
                result.put("eSTATUS", statusMessage);
            }
        } catch(Exception e) {
            result.put("eSTATUS", e.getMessage());
            e.printStackTrace();
        }
    }

    public void register(JSONObject requestObject) throws Exception {
        try {
            // A missing LOGIN_ID becomes 0; a missing ONE_AUTH_UNIQUE_TOKEN throws, and the catch
            // ends registration without saving anything.
            Long loginId = requestObject.optLong("LOGIN_ID", 0L);
            JSONArray modeProps = getOneAuthProps();
            String uniqueToken = requestObject.getString("ONE_AUTH_UNIQUE_TOKEN");
            // The device's earlier mask supplies the bit of every mode that the request leaves
            // out.
            Long prevValue = getPrevEnrolledValue(uniqueToken, loginId);
            Long bitVal = 0L;
            for(int i=0; i<modeProps.length(); i++) {
                JSONObject mode = modeProps.getJSONObject(i);
                String modeName = mode.getString("MODE_NAME");
                Long modeId = mode.getLong("MODE_ID");
                Long modePos = getModePos(modeId);
                // A mode key present in the request sets the bit only when its value is "1" and
                // clears it otherwise; an absent key keeps the earlier bit. With earlier mask 576
                // and only FINGER_PRINT_AUTH="1" sent, push stays 1, fingerprint becomes 1, QR
                // stays 0 and TOTP stays 1, so 64 + 128 + 512 = 704.
                String modeVal = (requestObject.optString(modeName, null) != null) ? ((requestObject.optString(modeName, null).equals("1")) ? "1" : "0") : getBitValue(modePos, prevValue);
                if(modeVal.equals("1")) {
                    // 1<<modePos is an int shift; for positions 6 to 9 it yields 64 to 512.
                    bitVal = bitVal | (1<<modePos);
                }
            }
            // The recomputed mask replaces the stored one; a device without a matching row gets a
            // new token, written into requestObject.
            updateOneAuthEnrollmentStatus(requestObject, uniqueToken, loginId, bitVal);
        } catch(Exception e) { e.printStackTrace(); }
    }

    public boolean remove(Long loginId, Long verificationId) {
        try {
            // Ids outside 1 to 15, and ids equal to none of the four verification ids, change
            // nothing but still return true.
            if(verificationId > 0 && verificationId <= 15) {
                if(verificationId == MFAConfigurationHandler.PN_VERIFICATION_ID) {
                    removeEnrolledMode(loginId, PUSH_NOTIFICATION_ID);
                }
                else if(verificationId == MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID) {
                    removeEnrolledMode(loginId, FINGERPRINT_ID);
                }
                else if(verificationId == MFAConfigurationHandler.QR_CODE_VERIFICATION_ID) {
                    removeEnrolledMode(loginId, QR_CODE_ID);
                }
                else if(verificationId == MFAConfigurationHandler.TOTP_VERIFICATION_ID) {
                    removeEnrolledMode(loginId, TOTP_ID);
                }
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public static Long getEnrolledTime(Long loginId) {
        try{
            Criteria cri = new Criteria(new Column(SSPMOBILEONEAUTH, "USER_LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get(SSPMOBILEONEAUTH, cri);
            if(!dataObject.isEmpty()) {
                // Reads only the first device row of the user; MODIFIED_TIME, when set, takes
                // precedence over ENROLLED_TIME, and 0 comes back when the user has no row or the
                // query fails.
                Row row =dataObject.getFirstRow(SSPMOBILEONEAUTH);
                if(row.get("MODIFIED_TIME")!=null) {
                    return (Long)row.get("MODIFIED_TIME");
                }
                return (Long)row.get("ENROLLED_TIME");
            }
        } catch(Exception e) { e.printStackTrace(); }
        return 0L;
    }

    @Override
    public String isEnrolled(Long authId, Long loginId, Long policyId,
                             String loginName, String domainName, JSONObject requestObject) {
        // Passes checkNonSup false, so all of the user's devices count, whichever app sent the
        // request.
        return (isEnrolled(authId, loginId, policyId, false, requestObject)) ? "TRUE" : "FALSE";
    }

    @Override
    public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
        String attributeAction = requestObject.optString("ACTION");
        boolean isEdit = requestObject.optBoolean("IS_EDIT");
        // The enrollment token's current authenticator is used unless the user is already enrolled
        // or has nothing left to enroll; in that case an AUTH_ID in the request takes over.
        Long verificationId = enrollmentToken.getCurrentAuthId();
        if((enrollmentToken.isEnrolled() || !enrollmentToken.containsEnrollableAuths()) && requestObject.has("AUTH_ID")){
            verificationId = requestObject.optLong("AUTH_ID");
        }
        // Removal in edit mode signals success by putting sSTATUS and then throwing
        // ADSSPException("SUCCESS"), not by returning normally.
        if(isEdit && attributeAction.equalsIgnoreCase("REMOVE")) {
            if(remove(enrollmentToken.getLoginId(), verificationId)) {
                responseObject.put("sSTATUS", "Success");
                throw new ADSSPException("SUCCESS");
            }
            else {
                responseObject.put("eSTATUS", "Failure");
            }
        }
        else if(requestObject.has("checkStatus")) {
            // Polls enrollment with checkNonSup true, so a native-app request is matched against
            // its own device token only; once the mode bit is found, the flag is removed and
            // REGISTRATION_SUCCESS is thrown.
            if(isEnrolled(verificationId, enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), true , requestObject)) {
                requestObject.remove("checkStatus");
                throw new ADSSPException("REGISTRATION_SUCCESS");
            }
            responseObject.put("eSTATUS", "Enroll for Mobile App Authenticator");
        }
        else{
            // Otherwise the client gets the enroll component, icon class and display name recorded
            // for this verification id in the authenticator details.
            responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(verificationId)).getString("VERIFICATION_ENROLL_COMPONENT"));
            responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(verificationId)).getString("AUTHENTICATOR_ICON_CLASS"));
            responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(verificationId)).getString("AUTHENTICATOR_DISPLAY_NAME"));
            responseObject.put("AUTH_ID", verificationId);
        }
    }

    @Override
    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
        JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
        JSONObject mfaClientProps = (JSONObject)session.getAttribute("MFA_CLIENT_PROPS");
        Long authId = requestObject.getLong("CURR_AUTH_ID");
        // The request lifetime in minutes: SESSION_EXPIRY_TIME from MFA_PROPS when set; else the
        // session's inactive interval converted from seconds, so 1800 gives "30"; and "30" when
        // the interval is negative, meaning the session never times out.
        String sessionExpiryTime = mfaProps.optString("SESSION_EXPIRY_TIME");
        if(sessionExpiryTime.length() == 0){
            if (session.getMaxInactiveInterval() < 0) {
                sessionExpiryTime = "30";
            }
            else{
                sessionExpiryTime = Integer.toString(session.getMaxInactiveInterval()/60);
            }
        }
        // Validation runs only when a mode was started earlier (CURR_AUTH_ID in MFA_PROPS), a
        // request id is kept and the call is not marked init; otherwise a request is started or
        // renewed.
        if(mfaProps.has("CURR_AUTH_ID") && !requestObject.optString("init").equalsIgnoreCase("true") && mfaProps.optString("REQUEST_ID").length() > 0){
            JSONObject result = new JSONObject();
            // A status poll only reports the buffer STATUS for the given request id and records a
            // denial in MFA_PROPS; it returns before any validation or attempt counting.
            if(requestObject.has("checkAuthStatus")) {
                if(requestObject.has("REQUEST_ID")) {
                    checkOneAuthStatus(requestObject.getString("REQUEST_ID"), responseObject);
                    if(responseObject.optString("ONE_AUTH_STATUS").equalsIgnoreCase(DENY)) {
                        mfaProps.put("IS_AUTH_DENIED", true);
                    }
                }
                return;
            }
            String auditType = "";
            if(authId.equals(MFAConfigurationHandler.PN_VERIFICATION_ID)){
                validatePushNotification(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, result);
                auditType = "adssp.reports.audit_report.user_attempts.type_push_login_text";
            }
            else if(authId.equals(MFAConfigurationHandler.QR_CODE_VERIFICATION_ID)){
                validateQRCode(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, result);
                auditType = "adssp.reports.audit_report.user_attempts.type_qr_login_text";
            }
            else if(authId.equals(MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID)){
                validateFingerprint(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, result);
                auditType = "adssp.reports.audit_report.user_attempts.type_fp_login_text";
            }
            else if(authId.equals(MFAConfigurationHandler.TOTP_VERIFICATION_ID)){
                validateTotp(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject, result);
                auditType = "adssp.reports.audit_report.user_attempts.type_totp_login_text";
            }
            else {
                return;
            }
            if(!requestObject.has("checkAuthStatus")) {
                // Reset after each validation attempt, whatever its result.
                mfaProps.put("IS_NOTIFICATION_SENT", false);
                // An empty result means the validator accepted the answer: the mode is cleared
                // from MFA_PROPS and success is signalled by throwing VERIFICATION_SUCCESS.
                if(!result.has("eSTATUS") && !result.optBoolean("ERROR")){
                    mfaProps.remove("CURR_AUTH_ID");
                    throw new ADSSPException("VERIFICATION_SUCCESS");
                }
                String auditStatus = (result.getString("eSTATUS") != null) ? result.getString("eSTATUS") : "";
                // Maps the invalid-input keys of the TOTP, QR and fingerprint validators to audit
                // keys for the TFA failure log; other keys are logged as they are.
                if(auditStatus.equals("adssp.reset_unlock.accounts.status_msg.totp.enter_valid_ver_code")){
                    auditStatus = "adssp.login.tfa.audit_invalid_verification_code";
                }
                else if(auditStatus.equals("adssp.reset_unlock.accounts.qr_code_fail")){
                    auditStatus = "adssp.login.tfa.audit_invalid_qr_code";
                }
                else if(auditStatus.equals("adssp.reset_unlock.accounts.finger_print_fail")){
                    auditStatus = "adssp.login.tfa.audit_invalid_finger_print";
                }
                SelfServiceUtil.addTFAFailureLog(requestObject, mfaProps.optString("OPERATION"), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), auditType, auditStatus, 0);
                // Errors end the call by throwing their eSTATUS key; non-fatal failures go back as
                // eSTATUS so the user can try again.
                if(result.optBoolean("ERROR")) {
                    throw new ADSSPException(result.optString("eSTATUS"));
                }
                responseObject.put("eSTATUS", result.optString("eSTATUS"));
            }
        }
        else{
            // Marks the one-auth step as started, so the next call without init goes to
            // validation.
            mfaProps.put("CURR_AUTH_ID", MFAConfigurationHandler.ONE_AUTH_VERIFICATION_ID);
            mfaProps.put("IS_AUTH_DENIED", false);
            // A buffer row is created only when no request id is kept; for push this also sends
            // the notification, and a failed send throws CHOOSE_VERIFY when the user may choose
            // another method.
            if(mfaProps.optString("REQUEST_ID").length() == 0){
                if(authId.equals(MFAConfigurationHandler.PN_VERIFICATION_ID)){
                    if(!sendPushNotification(enrollmentToken.getLoginId(), enrollmentToken.getDomainName(), mfaProps.getString("OPERATION"), enrollmentToken.getLoginName(), sessionExpiryTime, requestObject)){
                        if(mfaProps.optBoolean("CHOOSE_VERIFICATION")) {
                            responseObject.put("eSTATUS", "adssp.reset_unlock.accounts.status.mobile_one_auth.push_send_failed");
                            throw new ADSSPException("CHOOSE_VERIFY");
                        }
                        else{
                            throw new ADSSPException("adssp.reset_unlock.accounts.push_notification.device_fail");
                        }
                    }
                    mfaProps.put("IS_NOTIFICATION_SENT", true);
                }
                else if(authId.equals(MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID)) {
                    // new Integer parses the lifetime in minutes; a non-numeric value throws out
                    // of doAuthenticate.
                    String uniqueId = updateBuffer(FINGERPRINT_ID, mfaProps.getLong("LOGIN_ID"), new Integer(sessionExpiryTime));
                    mfaProps.put("REQUEST_ID", uniqueId);
                }
                else if(authId.equals(MFAConfigurationHandler.QR_CODE_VERIFICATION_ID)) {
                    String uniqueId = updateBuffer(QR_CODE_ID, mfaProps.getLong("LOGIN_ID"), new Integer(sessionExpiryTime));
                    // The QR value is generated per policy and kept twice: in the session, for
                    // drawing the image below, and in MFA_PROPS, for validateQRCode to compare
                    // against.
                    String code = MFAConfigurationHandler.generateVerificationCode(enrollmentToken.getPolicyId(), ResourceBundleMgr.getInstance().getBundle(requestObject));
                    session.setAttribute("OneAuthCode", code);
                    mfaProps.put("OneAuthCode", code);
                    mfaProps.put("REQUEST_ID", uniqueId);
                }
                else if(authId.equals(MFAConfigurationHandler.TOTP_VERIFICATION_ID)) {
                    String uniqueId = updateBuffer(TOTP_ID, mfaProps.getLong("LOGIN_ID"), new Integer(sessionExpiryTime));
                    mfaProps.put("REQUEST_ID", uniqueId);
                }
            }
            else if(!authId.equals(MFAConfigurationHandler.PN_VERIFICATION_ID)){
                // A request that already exists gets its expiry moved forward from now, except
                // push, whose row is left unchanged.
                updateExpiryTime(mfaProps.optString("REQUEST_ID"), new Integer(sessionExpiryTime));
            }
            String requestId = mfaProps.optString("REQUEST_ID");
            if(authId.equals(MFAConfigurationHandler.QR_CODE_VERIFICATION_ID)) {
                String code = (String)session.getAttribute("OneAuthCode");
                // The image is drawn again on each init call, named after the request id so
                // deleteRequest can remove it; QR_PATH is its web path.
                ImageUtil.generateQRCodeForMFA(code, requestId);
                responseObject.put("QR_PATH", "/adssp/temp/mfa/" + requestId + ".png");
            }
            else if(authId.equals(MFAConfigurationHandler.TOTP_VERIFICATION_ID)) {
                int totpCodeLength = getTOTPCodeLength(enrollmentToken.getPolicyId());
                responseObject.put("TOTP_CODE_LENGTH", totpCodeLength);
                // The captcha is shown unless HIDE_CAPTCHA_TOTP is "1", while validateTotp checks
                // it only when the value is "0".
                responseObject.put("CAPTCHA", !mfaProps.optString("HIDE_CAPTCHA_TOTP").equals("1"));
            }
            // The request id is the TOTP secret that the app computes its codes from; the browser gets it for the others alone.
            if(!authId.equals(MFAConfigurationHandler.TOTP_VERIFICATION_ID)) {
                responseObject.put("REQUEST_ID", requestId);
            }
            // REQUEST_NUMBER is sent for every mode, and is 0 when the buffer row is missing.
            responseObject.put("REQUEST_NUMBER", getRowNumber(requestId));
            responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(authId)).getString("VERIFICATION_AUTH_COMPONENT"));
        }
        // Every path that neither throws nor returns early echoes the requested authenticator id.
        responseObject.put("CURR_AUTH_ID", authId);
    }

    @Override
    public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        // Reports only whether mobile app access is restricted, as IS_MOBILE_APP_RESTRICTED.
        responseObject.put("IS_MOBILE_APP_RESTRICTED", MobileUtil.isMobileAppAccessRestricted());
    }

    @Override
    public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession)requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken)session.getAttribute("ENROLLMENT_TOKEN");
        // Formats the time from getEnrolledTime, which is 0 when the user has no device, for the
        // enrollment token's user in the request's LOCALE.
        responseObject.put("ENROLLED_TIME", (TimeZoneUtil.getTimeInCustomFormat(getEnrolledTime(enrollmentToken.getLoginId()), enrollmentToken.getLoginId(), (Locale)requestObject.get("LOCALE"))));
    }
}
