/*
 * Issues short-lived RSA key pairs, saves each pair in the SSPSecureMessagingKeysBuffer table
 * under a time-based id, and later decrypts client data with the stored private key.
 * setEncryptionKeyDetails makes a pair in Java, stores it, keeps the id in the HTTP session and
 * returns the public key; getDecryptedPassword later reads that session id to decrypt a Base64
 * password. generateServerRSAKey and decryptSecureHashes follow the same store-then-lookup path,
 * but key creation and decryption go through ADSNativeHandler. A stored pair stays usable for 60
 * seconds after its id's timestamp, after which both decrypt methods return an empty string.
 */
package com.calvodex.adssp.server.security;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.mobile.MobileUtil;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.CommonUtil;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class SecurityHandler {

    private static Logger logger = Logger.getLogger(SecurityHandler.class.getName());

    /**
     * Passed as the type argument of the ADSNativeHandler RSA calls; decryptSecureHashes uses
     * PRIVATE_KEY_ENCRYPTION for both of its calls.
     */
    public static final int PRIVATE_KEY_ENCRYPTION = 1;
    public static final int PUBLIC_KEY_ENCRYPTION = 0;
    
    /**
     * <br>
     * This method acts as the core decryption method when the encrypted data and the key's uniqueId are given.
     * @return decrypted message, or an empty string if the key has expired.
     */
    public static String decryptMessageUsingPrivateKey(byte[] message, String uniqueId) throws Exception {
        JSONObject encrypDetails = getEncryptionKeyDetails(uniqueId);

        // When no row matched, getEncryptionKeyDetails returns an empty object, so getLong throws
        // a JSONException here instead of yielding an empty string.
        if (System.currentTimeMillis() <= encrypDetails.getLong("KEY_EXP_TIME")) {
            KeyFactory keyFactory;
            RSAPrivateKey privateKey;
            // The column holds Base64 of PKCS#8 bytes, which is the form RSAPrivateKey.getEncoded
            // gives in setEncryptionKeyDetails.
            PKCS8EncodedKeySpec PKCS8KeySpec = new PKCS8EncodedKeySpec(Base64.decodeBase64(encrypDetails.optString("PRIVATE_KEY_SALT"))); // private key is stored in the encoded form.
            keyFactory = KeyFactory.getInstance("RSA");
            privateKey = (RSAPrivateKey) keyFactory.generatePrivate(PKCS8KeySpec);
            Cipher cipher;
            cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);// init cipher with instance
            return new String(cipher.doFinal(message), "UTF-8");
        } else {
            return "";
        }
    }

    public static String getDecryptedPassword(Boolean is_Encrypted, String password, HttpServletRequest request) throws Exception {
        // Decryption needs this client feature check, a true flag and a non-empty password; if any
        // fails, the input comes back unchanged.
        if (MobileUtil.isThisFeatureSupported(request, 145L, 141L)) {
            if (is_Encrypted && password.length() > 0) {
                byte[] message = Base64.decodeBase64(password);
                // Needs UNIQUE_ID to have been set on this same session by
                // setEncryptionKeyDetails; once the key has expired, the result is an empty
                // string.
                password = decryptMessageUsingPrivateKey(message, (String) request.getSession().getAttribute("UNIQUE_ID"));
            }
        }
        return password;
    }
    
    public static void setEncryptionKeyDetails(HttpSession session, JSONObject responseObj) throws Exception {
        KeyPair pair = keyPairGeneration("RSA", 1024);
        RSAPrivateKey privateKey = (RSAPrivateKey) pair.getPrivate();
        RSAPublicKey publicKey = (RSAPublicKey) pair.getPublic();

        String publicKeyString = Base64.encodeBase64String(publicKey.getEncoded());
        String privateKeyString = Base64.encodeBase64String(privateKey.getEncoded());
        String keyPairs[] = {privateKeyString, publicKeyString};

        // The pair is saved before the public key is handed out, so any ciphertext the client
        // sends can be matched to a stored private key.
        Long uniqueId = addSSPSecureMessagingKeysBufferDetail(keyPairs);
        // Only the session holds the id; the response carries just the public key.
        session.setAttribute("UNIQUE_ID", uniqueId.toString());
        responseObj.put("PUBLIC_KEY", publicKeyString);
    }

    public static KeyPair keyPairGeneration(String algorithm, int keySize) throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen;
        keyGen = KeyPairGenerator.getInstance(algorithm);
        keyGen.initialize(keySize);
        return keyGen.generateKeyPair();
    }

    /**
     * <br>This method will generate server RSA key from the native code. make all as an encoded string.
     * Which will be used to store in the server table.
     * @return JSONObject with the uniqueId of the key and the private and public keys.
     */
    public static JSONObject generateServerRSAKey() throws Exception {
        JSONObject encryptionDetails = new JSONObject();
        ADSNativeHandler nativeHandler = new ADSNativeHandler();
        // Index 0 is the private key and index 1 the public key, the order
        // addSSPSecureMessagingKeysBufferDetail stores them in.
        String[] keyPairs = nativeHandler.getRSAKeyPair();

        Long uniqueId = addSSPSecureMessagingKeysBufferDetail(keyPairs);

        encryptionDetails.put("UNIQUE_ID", uniqueId);
        encryptionDetails.put("PRIVATE_KEY", keyPairs[0]);
        encryptionDetails.put("PUBLIC_KEY", keyPairs[1]);

        return encryptionDetails;
    }

    /**
     * <br>
     * This method should be used when the data hashes should be decrypted and get the decrypted data.
     * @return Decrypted data.
     */
    public static String decryptSecureHashes(String uniqueId, String secKeyHash, String hData) throws Exception {
        JSONObject encrypDetails = getEncryptionKeyDetails(uniqueId);

        if (System.currentTimeMillis() <= encrypDetails.getLong("KEY_EXP_TIME")) {
            ADSNativeHandler nativeHandler = new ADSNativeHandler();
            String secKey = nativeHandler.getDecryptedTextRSA(secKeyHash, encrypDetails.getString("PRIVATE_KEY_SALT"), PRIVATE_KEY_ENCRYPTION);
            String dataHash = nativeHandler.getDecryptedTextRSA(hData, encrypDetails.getString("PRIVATE_KEY_SALT"), PRIVATE_KEY_ENCRYPTION);
            // The number after the last comma is the block length; for dataHash "12,34,56,3" it is
            // 3.
            int block_length = Integer.parseInt(dataHash.substring(dataHash.lastIndexOf(',') + 1));
            String[] values = dataHash.split(",");
            // For that example, 3 is not below 4 - 1 and not above the string length, so it
            // passes; this bound also keeps the values within the array below.
            if (block_length < values.length - 1 || block_length > dataHash.length()) {
                throw new IllegalArgumentException("Invalid block length");
            }
            // Every comma-separated value is copied, including the trailing length, so
            // "12,34,56,3" gives {12, 34, 56, 3}; unused slots stay 0.
            int[] encrypted_bytes = new int[block_length + 1];
            int iterator = 0;
            for (String value : values) {
                encrypted_bytes[iterator++] = Integer.parseInt(value);
            }
            return nativeHandler.getDecryptedText(encrypted_bytes, secKey);
        } else {
            return "";
        }
    }

    public static String getEncryptedRSAText(String data, String key, int type) throws Exception {
        ADSNativeHandler nativeHandler = new ADSNativeHandler();
        return nativeHandler.getEncryptedTextRSA(data, key, type);
    }

    /**
     * <br>
     * This is the generalized method for getting the RSA key fields when the uniqueId is given
     * @return JSONObject list containing salts and the keyExpTime
     */
    public static JSONObject getEncryptionKeyDetails(String uniqueId) {
        JSONObject keyRow = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPSecureMessagingKeysBuffer", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPSecureMessagingKeysBuffer", crit);
            Row row = null;
            if (!dataObject.isEmpty()) {
                row = dataObject.getFirstRow("SSPSecureMessagingKeysBuffer");
                keyRow.put("PRIVATE_KEY_SALT", (String) row.get("PRIVATE_KEY_SALT"));
                keyRow.put("PUBLIC_KEY_SALT", (String) row.get("PUBLIC_KEY_SALT"));
                keyRow.put("KEY_EXP_TIME", (Long) row.get("KEY_EXP_TIME"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns an empty object when no row matches or the lookup throws, since the exception is
        // only printed.
        return keyRow;
    }

    /**
     * Guarded by the synchronized nextUniqueId, which is its only reader and writer.
     */
    private static long lastUniqueId = 0L;

    private static synchronized long nextUniqueId() {
        long now = System.currentTimeMillis();
        // Ids strictly increase even within one millisecond: with now = 1000 and lastUniqueId =
        // 1000 the result is 1001.
        lastUniqueId = now > lastUniqueId ? now : lastUniqueId + 1;
        return lastUniqueId;
    }

    public static Long addSSPSecureMessagingKeysBufferDetail(String keyPairs[]) {
        Long uniqueId = nextUniqueId();
        try {
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("SSPSecureMessagingKeysBuffer");
        row.set("UNIQUE_ID", uniqueId);
        row.set("PRIVATE_KEY_SALT", keyPairs[0]);
        row.set("PUBLIC_KEY_SALT", keyPairs[1]);
        // The id is a millisecond timestamp, so the key expires 60 seconds after it; an id bumped
        // past the clock gets a slightly later expiry.
        row.set("KEY_EXP_TIME", uniqueId + 60000L);
            dObj.addRow(row);
            CommonUtil.getPersistence().update(dObj);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured in addEntr");
            // Wrapping in a RuntimeException means callers never get an id for a row that was not
            // saved.
            throw new RuntimeException(e);
        }
        return uniqueId;
    }

}
