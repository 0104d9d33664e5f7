/*
 * Supplies static helpers for the self-service MFA flows: reading and writing per-policy settings
 * rows keyed by POLICY_ID, counting wrong answers and blocking a user for a policy, issuing and
 * checking a trust cookie backed by a row in SSPTFATrust, and tracking which desktop logon
 * (Windows, macOS or Linux) started an MFA request. enrollBlocking and resetBlockCount both start
 * from isUserBlocked, read its result list by position, and then persist the changed user row.
 * isValidCookiePresent succeeds only against a trust row of the kind createADSSPTFACookie writes,
 * because it rebuilds the digest from that row's TIME. Methods that query the database directly
 * catch every exception and print it, so failures reach callers as an empty, default or null
 * result, or as a write that did not happen.
 */
package com.calvodex.adssp.server.configuration.mfa;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.notifications.PolicyNotifications;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.adssp.server.admin.AccessURLHandler;
import com.calvodex.adssp.server.audit.AuditAPI;
import com.calvodex.adssp.server.authentication.ADAuthHandler;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; apart from the constants, the logger is its single shared field.
 */
public class MFAUtil {
	
	/**
	 * Table names for the MFA settings; TFATRUST_TABLE holds the rows that createADSSPTFACookie
	 * writes, one per login, domain, IP and user agent that was issued a trust cookie.
	 */
	public static final String TFAPROVIDERS_TABLE="SSPTFAProviderModes";
	public static final String TFAPROVIDERPARAMS_TABLE="SSPTFAModeParams";
	public static final String TFATRUST_TABLE="SSPTFATrust";
	public static final String TFAMODEVSPOLICY_TABLE="SSPTFAModesVsPolicies";
	
	/**
	 * Column names in the policy settings tables; getTFACookieValidity reads TFA_COOKIE_VALIDITY
	 * from SSPSecurity as a count of days.
	 */
	public final static String TFA_COOKIE_VALIDITY="TFA_COOKIE_VALIDITY";
	public final static String TFA_STRICT_MODE_DISABLED="TFA_STRICT_MODE_DISABLED";
	public final static String TFA_VC_CODE_LENGTH="TFA_VC_CODE_LENGTH";
	public final static String TFA_ENABLE_TRUST_BY_DEFAULT="TFA_ENABLE_TRUST_BY_DEFAULT";
	public final static String EXCLUDE_TFA_FOR_SAML="EXCLUDE_TFA_FOR_SAML";
	
	/**
	 * Length constant for the Duo application key, and resource-bundle keys for the Duo setup
	 * error messages.
	 */
	public static final int TFA_DUOWEB_AKEY_LEN=40;
	public static final String TFA_DUOWEB_ERR_USER="adssp.login.tfa.tfa_not_configured";
	public static final String TFA_DUOWEB_ERR_IKEY="adssp.login.tfa.duoweb_ikey_error";
	public static final String TFA_DUOWEB_ERR_SKEY="adssp.login.tfa.duoweb_skey_error";
	public static final String TFA_DUOWEB_ERR_AKEY="adssp.login.tfa.duoweb_akey_error";
	public static final String TFA_DUOWEB_ERR_UNKNOWN="adssp.login.tfa.duoweb_unknown_error";

	/**
	 * RADIUS option lists stored as JSON array text: protocols, and retry counts and timeouts held
	 * as strings.
	 */
	public static final String SUPPORTED_SERVER_PROTOCOL = "[\"PAP\",\"CHAP\",\"MSCHAP\",\"MSCHAP2\"]";
	public static final String SUPPORTED_AUTH_RETRIES = "[\"1\",\"2\",\"5\"]";
	public static final String SUPPORTED_TIME_OUT = "[\"5\",\"10\",\"15\",\"20\"]";
	/**
	 * Username prefix and suffix tokens are paired with their labels by position, so
	 * %domainDNSName% shows as domain_dns_name and %% as EMPTY; both arrays must keep the same
	 * length and order.
	 */
	public static final String SUPPORTED_RADIUS_USER_PREFIX_SUFIX = "[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\"]";
	public static final String SUPPORTED_RADIUS_USER_PREFIX_SUFIX_LABEL = "[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\"]";
	/**
	 * After Java and JSON unescaping, the infix tokens are %\%, %@% and %%, and they match the
	 * labels \, @ and EMPTY by position.
	 */
	public static final String SUPPORTED_RADIUS_USER_INFIX = "[\"%\\\\%\",\"%@%\",\"%%\"]";
	public static final String SUPPORTED_RADIUS_USER_INFIX_LABEL = "[\"\\\\\",\"@\",\"EMPTY\"]";
	
	private static Logger logger = Logger.getLogger(MFAUtil.class.getName());
	/**
	 * Reads the policy's settings row and copies only the listed columns whose values are
	 * non-null, each as its toString text; a missing row or any failure yields an empty object, so
	 * callers must supply their own defaults, as getTFACookieValidity does.
	 */
	public static JSONObject getRequiredPCValues(Long policyId, JSONArray columnNames, String tableName) {
		JSONObject ret = new JSONObject();
		try {
			Criteria crit = new Criteria(Column.getColumn(tableName, "POLICY_ID"),policyId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if(!obj.isEmpty()) {
				Row r = obj.getRow(tableName);
				for (int i=0;i<columnNames.length();i++) {
					if(r.get(columnNames.getString(i))!=null) {
						ret.put(columnNames.getString(i),r.get(columnNames.getString(i)).toString());
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Overwrites columns of the policy's existing row with each key of data; when no row exists,
	 * nothing is inserted and nothing is written. Every key must be a real column name of
	 * tableName.
	 */
	public static void setRequestedPCValues(Long policyId, String tableName, JSONObject data) {
		try {
			Criteria crit = new Criteria(Column.getColumn(tableName, "POLICY_ID"),policyId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get(tableName, crit);
			if(!obj.isEmpty()) {
				Row r =obj.getRow(tableName);
				Iterator it = data.keys();
				while(it.hasNext()) {
					String col = (String) it.next();
					// JSONObject.NULL is a single shared instance, so it is compared by identity
					// and becomes a database null.
					if(data.get(col)==JSONObject.NULL) {
						r.set(col, null);
					}
					else {
						r.set(col,data.get(col));
					}
				}
				obj.updateRow(r);
				CommonUtil.getPersistence().update(obj);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns one entry per matching PolicyNotifications row, keyed by the notification id as
	 * decimal text, so id 17 becomes key "17"; requested ids that have no row for the policy are
	 * simply absent.
	 */
	public static JSONObject getPolNotVals(Long policyId, String[] notIds) {
		JSONObject ret = new JSONObject();
		try {
			Criteria c = new Criteria(Column.getColumn("PolicyNotifications", "POLICY_ID"),policyId,QueryConstants.EQUAL);
			c=c.and(new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"),notIds,QueryConstants.IN));
			DataObject obj = CommonUtil.getPersistence().get("PolicyNotifications", c);
			if(!obj.isEmpty()) {
				Iterator it = obj.getRows("PolicyNotifications");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					JSONObject kv = new JSONObject();
					kv.put("NOTIFICATION_ID", row.get("NOTIFICATION_ID"));
					kv.put("NOTIFICATION_TYPE", row.get("NOTIFICATION_TYPE"));
					kv.put("SUBJECT", row.get("SUBJECT"));
					kv.put("MAIL_CONTENT", row.get("MAIL_CONTENT"));					
					kv.put("ENABLED", row.get("ENABLED"));
					ret.put(Long.toString((Long)row.get("NOTIFICATION_ID")), kv);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns the ALGORITHM of the first SSPQASettings row for the policy as text, or an empty
	 * string when there is no row or the lookup fails.
	 */
	public static String getAlgorithm(Long policyId) {
		String tableName = "SSPQASettings";
		Criteria c = null;
		String algorithm = "";
		try {
			c = new Criteria(Column.getColumn(tableName,"POLICY_ID"), policyId, QueryConstants.EQUAL, false);
			DataObject dataobject = CommonUtil.getPersistence().get(tableName,c);
			if(!dataobject.isEmpty())
			{
				com.adventnet.persistence.Row r = dataobject.getFirstRow(tableName);
				algorithm = r.get("ALGORITHM").toString();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return algorithm;
	}
	
	/**
	 * Queries SSPEncryptionAlgorithms with a null Criteria and copies id, display name and
	 * algorithm from each row returned; on failure the array keeps whatever rows were copied
	 * before the exception.
	 */
	public static JSONArray getEncryptionAlgorithms() {
		JSONArray algorithmArray = new JSONArray();
		String tableName = "SSPEncryptionAlgorithms";
		Criteria c = null;
		try {
			DataObject dataobject = CommonUtil.getPersistence().get(tableName,c);
			if(!dataobject.isEmpty())
			{
				Iterator it = dataobject.getRows(tableName);
				while(it.hasNext()) {
					JSONObject algorithm = new JSONObject();
					Row r =(Row) it.next();
					algorithm.put("ALGORITHM_ID", r.get("ALGORITHM_ID"));
					algorithm.put("ALGORITHM_DISPLAY_NAME", r.get("ALGORITHM_DISPLAY_NAME"));
					algorithm.put("ALGORITHM", r.get("ALGORITHM"));

					algorithmArray.put(algorithm);
					}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return algorithmArray;
	}
	
	/**
	 * kv must carry a String[] under NOTIFICATION_IDS, which selects the rows, plus a JSONObject
	 * for each selected id under its decimal text, whose every key is set as a column. A selected
	 * row with no such entry makes getJSONObject throw, and then nothing is written.
	 */
	public static void setPolNotVals(Long policyId, JSONObject kv) {
		try {
			String[] notIds = (String[]) kv.get("NOTIFICATION_IDS");
			Criteria c = new Criteria(Column.getColumn("PolicyNotifications", "POLICY_ID"),policyId,QueryConstants.EQUAL);
			c=c.and(new Criteria(Column.getColumn("PolicyNotifications", "NOTIFICATION_ID"),notIds,QueryConstants.IN));
			DataObject obj = CommonUtil.getPersistence().get("PolicyNotifications", c);
			if(!obj.isEmpty()) {
				Iterator it =obj.getRows("PolicyNotifications");
				while(it.hasNext()) {
					Row row = (Row) it.next();
					JSONObject det = kv.getJSONObject(Long.toString((Long)row.get("NOTIFICATION_ID")));
					Iterator e = det.keys();
					while(e.hasNext()) {
						String col = (String) e.next();
						row.set(col, det.get(col));
					}
					obj.updateRow(row);
				}
				// All changed rows are written together in one update after the loop.
				CommonUtil.getPersistenceLite().update(obj);
			}			
		}
		catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Reports whether the user is blocked under the policy and clears a block whose time has run
	 * out. BLOCKING_DURATION is in minutes and INVALID_ANS_TIME in epoch milliseconds: with 30
	 * minutes and a block time of 1,000,000, the block ends at 1,000,000 + 1,800,000 = 2,800,000
	 * ms. The returned list is empty if any step throws.
	 */
	public static ArrayList isUserBlocked(Long policyId, Long loginId) {
		ArrayList list = new ArrayList();
		Boolean blockStatus = false;
		try{
			Criteria crit = new Criteria(new Column("SSPBlocking","POLICY_ID"),policyId,QueryConstants.EQUAL);
			DataObject  o = CommonUtil.getPersistence().get("SSPBlocking",crit);
			Row blockingRow =null;
			Long blockDur =null;
			if(!o.isEmpty()){
				blockingRow = o.getFirstRow("SSPBlocking");
				blockDur = (Long)blockingRow.get("BLOCKING_DURATION");
			}
			Criteria c = new Criteria(new Column("SSPUserPropertyMap","USER_LOGIN_ID"), loginId,QueryConstants.EQUAL);
			DataObject obj = CommonUtil.getPersistence().get("SSPUserPropertyMap",c);
			// With no user row the status stays false and the list's last entry is null.
			Row userProRow =null;
			if(!obj.isEmpty()) {
				userProRow =obj.getFirstRow("SSPUserPropertyMap");
				// BLOCKING_STATUS is read through its text, so any numeric column type converts to
				// Long; the comparison with 1 below unboxes it and compares values, not
				// references.
				Long bStatus =  new Long((userProRow.get("BLOCKING_STATUS")).toString());
				Long bTime =(Long)userProRow.get("INVALID_ANS_TIME");
				Long cT = System.currentTimeMillis();
				// blockDur is reused here to hold the block's end time instead of its length.
				blockDur = bTime + (blockDur*60*1000);
				if (bStatus == 1) {
					blockStatus = true;
					// An expired block is cleared and persisted at once, so this check also
					// unblocks the user as a side effect, and the returned row already carries
					// status 0.
					if (cT>blockDur) {
						userProRow.set("BLOCKING_STATUS", new Long(0));
						obj.updateRow(userProRow);
						CommonUtil.getPersistenceLite().update(obj);
						blockStatus = false;
					}
				}
			} 
			// Order: block status, blocking policy row, user property data object, user property row
			list.add(blockStatus);
			list.add(blockingRow);
			list.add(obj);
			list.add(userProRow);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Records one answer against the policy's attempt limits and returns STATUS, true only for a
	 * correct answer that is let through, and statusMsg, a resource-bundle key that stays empty on
	 * success. Changes to the user row are written once, at the end; on failure the result is an
	 * empty object.
	 */
	public static JSONObject enrollBlocking(Long loginId, Long policyId, Boolean valAns, String type, JSONObject request) {
		JSONObject ret = new JSONObject();
		String statusMsg="";
		Boolean status = false;
		try{
			ArrayList list = isUserBlocked(policyId, loginId);
			// The indices follow the order in which isUserBlocked adds its entries; index 0, the
			// block flag, is not read here.
			Row blockingRow = (Row)list.get(1);
			Long maxAtt = (Long)blockingRow.get("MAX_ATTEMPTS");
			Long resetAtt = (Long)blockingRow.get("RESET_ATTEMPTS");
			Long blockDur = (Long)blockingRow.get("BLOCKING_DURATION");
			DataObject obj = (DataObject)list.get(2);
			Row userProRow =(Row)list.get(3);
			Long bStatus =  new Long((userProRow.get("BLOCKING_STATUS")).toString());
			Long bCount = (Long)userProRow.get("INVALID_ANS_COUNT");
			Long bTime =(Long)userProRow.get("INVALID_ANS_TIME");
			Long cT = System.currentTimeMillis();
			// Both limits become absolute end times measured from INVALID_ANS_TIME: with
			// RESET_ATTEMPTS 15, the counting window ends 900,000 ms after the recorded time.
			blockDur = bTime + (blockDur*60*1000);
			resetAtt = bTime + (resetAtt*60*1000);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			logger.log(Level.INFO, "Current Time ::: "+simpleDateFormat.format(cT));
			logger.log(Level.INFO, "DB Time ::: "+simpleDateFormat.format(bTime));
			logger.log(Level.INFO, "blockDur ::: "+simpleDateFormat.format(blockDur));
			logger.log(Level.INFO, "resetAtt ::: "+simpleDateFormat.format(resetAtt));
			// While the row is marked blocked, an answer is refused with the blocked message until
			// the block time has passed; after that, it is handled as though a fresh window had
			// started.
			if (bStatus == 1) {
				/**
				 * Block Scenario
				 */				
				if (cT>blockDur) {
					// A wrong answer after the block expires counts as the first failure, so with
					// MAX_ATTEMPTS 1 it blocks again at once and sends the notifications.
					if(!valAns) {
						if (maxAtt == 1) {
							userProRow.set("INVALID_ANS_COUNT", new Long(0));
							userProRow.set("INVALID_ANS_TIME", cT);
							userProRow.set("BLOCKING_STATUS", new Long(1));
							sendBlockedUserNotification(policyId, loginId, request);
							statusMsg="adssp.security.que.rp.ua.page.account.blocked";
						}
						else {
							userProRow.set("INVALID_ANS_COUNT", new Long(1));
							userProRow.set("INVALID_ANS_TIME", cT);
							userProRow.set("BLOCKING_STATUS", new Long(0));
							statusMsg = (type.equals("audit.action.security_ques"))?"adssp.security.que.rp.ua.page.invalid.answer" : "adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code";
						}
					}
					else {
						// A correct answer after the block clears the count, the time and the
						// status.
						userProRow.set("INVALID_ANS_COUNT", new Long(0));
						userProRow.set("INVALID_ANS_TIME", new Long(0));
						userProRow.set("BLOCKING_STATUS", new Long(0));
						status = true;
					}
					obj.updateRow(userProRow);
				} else {
					statusMsg="adssp.security.que.rp.ua.page.account.blocked";
				}
			} else {
				/**
				 * Enrollment Scenario
				 */
				if (!valAns) {
					// Within the window, the answer that would reach MAX_ATTEMPTS blocks the user:
					// with MAX_ATTEMPTS 3, the count goes from 0 to 1, then from 1 to 2, and the
					// third wrong answer finds 2+1 not below 3 and blocks.
					if (cT<resetAtt) {
						if (bCount+1<maxAtt) {
							userProRow.set("INVALID_ANS_COUNT", bCount+1);
							userProRow.set("BLOCKING_STATUS", new Long(0));
							// The window start is stamped only when none is recorded, so later
							// failures do not move it.
							if (bTime==0) {
								userProRow.set("INVALID_ANS_TIME", cT);
							}
							obj.updateRow(userProRow);
							statusMsg = (type.equals("audit.action.security_ques"))?"adssp.security.que.rp.ua.page.invalid.answer" : "adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code";
						} else {
							// Blocking resets the count and stamps the block start, from which
							// isUserBlocked measures BLOCKING_DURATION.
							userProRow.set("INVALID_ANS_COUNT", new Long(0));
							userProRow.set("INVALID_ANS_TIME", cT);
							userProRow.set("BLOCKING_STATUS", new Long(1));
							obj.updateRow(userProRow);
							sendBlockedUserNotification(policyId, loginId, request);		
							statusMsg="adssp.security.que.rp.ua.page.account.blocked";
						}
					}
					else {
						// Outside the window, the wrong answer opens a new window with count 1 at
						// the current time, or blocks at once when MAX_ATTEMPTS is 1. This
						// includes the first failure when INVALID_ANS_TIME is 0, because the
						// window end is then only RESET_ATTEMPTS minutes after the epoch.
						if (maxAtt == 1) {
							userProRow.set("INVALID_ANS_COUNT", new Long(0));
							userProRow.set("INVALID_ANS_TIME", cT);
							userProRow.set("BLOCKING_STATUS", new Long(1));
							obj.updateRow(userProRow);
							sendBlockedUserNotification(policyId, loginId, request);
							statusMsg="adssp.security.que.rp.ua.page.account.blocked";
						}
						else {
							userProRow.set("INVALID_ANS_COUNT", new Long(1));
							userProRow.set("INVALID_ANS_TIME", cT);
							userProRow.set("BLOCKING_STATUS", new Long(0));
							obj.updateRow(userProRow);
							statusMsg = (type.equals("audit.action.security_ques"))?"adssp.security.que.rp.ua.page.invalid.answer" : "adssp.reset_unlock.accounts.status_msg.enter_valid_ver_code";
						}
					}		
				}
				else {
					// A correct answer in the unblocked state leaves the count unchanged;
					// resetBlockCount is the method here that clears it.
					status = true;
				}
			}
			// The update runs even when no branch changed the row, as with an answer refused
			// during an active block.
			CommonUtil.getPersistenceLite().update(obj);
			ret.put("STATUS",status);
			ret.put("statusMsg",statusMsg);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Sends the blocked-user notifications and an audit record, filling a Hashtable of
	 * placeholders from the request JSON, which must carry IP_ADDRESS. Hashtable rejects null
	 * values, so a null date, host, IP or access URL throws, and the catch then skips every send
	 * that follows.
	 */
	public static void sendBlockedUserNotification(Long policyId, Long loginId, JSONObject request) {
		try {
			Hashtable keyPairValue = new Hashtable();
			keyPairValue.put("dateTime",TimeZoneUtil.getPresentDateTime(request, null));
			String ipAddress = request.getString("IP_ADDRESS");
			JSONObject result = CommonUtil.getHostDetails(request, ipAddress);
			keyPairValue.put("hostName",result.get("host"));
			keyPairValue.put("ipAddress",result.get("ip"));
			keyPairValue.put("accessURL",AccessURLHandler.getAccessURL());
			String domainName = DomainHandler.getDomainName(loginId);
			Properties domainDetails = ADAuthHandler.getLoginUserDetails(loginId);
			String loginName = domainDetails.getProperty("LOGIN_NAME");
			// The fixed notification ids 17, 18 and 20 are passed to sendNotification.
			ArrayList nIds = new ArrayList();
			nIds.add(17l);
			nIds.add(18l);
			nIds.add(20l);
			// The device id is added only for native-app requests that carry DEVICE_ID.
			if(request.optBoolean("IS_NATIVE_APP",false) && request.has("DEVICE_ID")) {
				keyPairValue.put("EXEMPTED_DEVICE", request.getString("DEVICE_ID"));
			}
			PolicyNotifications.sendNotification(domainName, loginName, policyId, nIds, keyPairValue);
			ADSSPResourceBundle adminRb = ResourceBundleMgr.getInstance().getBundle();
			// The action text and a second dateTime, computed with the 1L argument, are put after
			// sendNotification has been called, so only sendMailToAdmin receives them in the same
			// table.
			keyPairValue.put("action",adminRb.getString("adssp.notification.actio.block_user_action"));
			keyPairValue.put("actionPhrase",adminRb.getString("adssp.notification.actio.block_user"));
			keyPairValue.put("dateTime",TimeZoneUtil.getPresentDateTime(request, Long.valueOf(1L)));
			JSONObject jsonLog = AuditAPI.getInstance().setAuditProps(loginName, domainName, System.currentTimeMillis(),"adssp.notification.actio.block_user", (String) result.get("ip"), (String) result.get("host"),"", "adssp.reports.audit_report.user_attempts.error.user_blocked");
			logger.log(Level.INFO,"calling LogForwarderAPI : "+jsonLog.toString());
			LogForwarderAPI.getInstance().sendMessage(jsonLog);
			PolicyNotifications.sendMailToAdmin(domainName, loginName, policyId, keyPairValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears the count, time and status on the user's row, after isUserBlocked may already have
	 * cleared an expired block.
	 */
	public static void resetBlockCount(long policyId, long loginId) {
		try {
			ArrayList list = isUserBlocked(policyId, loginId);
			DataObject obj = (DataObject)list.get(2);
			Row userProRow =(Row)list.get(3);
			userProRow.set("INVALID_ANS_COUNT", new Long(0));
			userProRow.set("INVALID_ANS_TIME", new Long(0));
			userProRow.set("BLOCKING_STATUS", new Long(0));
			obj.updateRow(userProRow);
			CommonUtil.getPersistenceLite().update(obj);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Issues a trust cookie after deleting any SSPTFATrust row for the same login, domain, client
	 * IP and user agent, so each call leaves a single row for that combination. A cookie issued
	 * earlier to the same client stops matching once TIME changes, since TIME, the creation
	 * instant in ms, is the second input of the digest. MODE_ID is fixed at 1; the method returns
	 * null if any step fails.
	 */
	public static Cookie createADSSPTFACookie(HttpServletRequest request, String loginName, String domainName, Long policyId) {
		try {
			Long modeId = 1L;
			String ip=request.getRemoteAddr();
			String userAgent=request.getHeader("user-agent");
			Long time=System.currentTimeMillis();
			Criteria crit = new Criteria(Column.getColumn(TFATRUST_TABLE, "LOGIN_NAME"), loginName, QueryConstants.EQUAL);
			crit = crit.and( new Criteria(Column.getColumn(TFATRUST_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
			crit = crit.and( new Criteria(Column.getColumn(TFATRUST_TABLE, "IP"), ip, QueryConstants.EQUAL));
			crit = crit.and( new Criteria(Column.getColumn(TFATRUST_TABLE, "USER_AGENT"), userAgent, QueryConstants.EQUAL));
			CommonUtil.getPersistence().delete(crit);
			DataObject obj= CommonUtil.getPersistence().constructDataObject();
			Row r =new Row(TFATRUST_TABLE);
			r.set("MODE_ID",modeId);
			r.set("LOGIN_NAME",loginName);
			r.set("DOMAIN_NAME",domainName);
			r.set("IP", ip);
			r.set("USER_AGENT", userAgent);
			r.set("TIME", time);
			obj.addRow(r);
			CommonUtil.getPersistence().update(obj);
			JSONObject cookieParams = new JSONObject();
			cookieParams.put("MODE_ID",modeId);
			cookieParams.put("LOGIN_NAME", loginName);
			cookieParams.put("DOMAIN_NAME", domainName);
			cookieParams.put("IP",ip);
			cookieParams.put("USER_AGENT",userAgent);
			// The digest is encrypted with the product's key, so that no one without it can make the cookie.
			Cookie cookie = new Cookie("ADSSPTFA", CryptoUtil.encrypt(AuthUtil.getEncryptedPassword(cookieParams.toString(), String.valueOf(time),"MD5")));
			// Path / sends the cookie with every request to the server; the Secure flag is set
			// only when the request came over a secure channel.
			cookie.setPath("/");
			if(request.isSecure()) {
				cookie.setSecure(true);
			}
			// Max age is in seconds: the default of 180 days gives 24*60*60*180 = 15,552,000
			// seconds.
			cookie.setMaxAge(24*60*60*getTFACookieValidity(policyId));
			return cookie;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Accepts the cookie only if a trust row exists for this login, domain, IP and user agent and
	 * the cookie decrypts to the digest rebuilt from those values and the row's TIME; a request
	 * from another IP or browser finds no row and fails.
	 */
	public static Boolean isValidCookiePresent(HttpServletRequest request, String loginName, String domainName, Long policyId) {
		try {
			String tfaCookie = UserUtil.getCookieValue(request, "ADSSPTFA");
			if(tfaCookie!=null && !tfaCookie.equals("")) {
				String ip=request.getRemoteAddr();
				String userAgent=request.getHeader("user-agent");
				Criteria crit = new Criteria(Column.getColumn(TFATRUST_TABLE, "LOGIN_NAME"), loginName, QueryConstants.EQUAL);
				crit = crit.and( new Criteria(Column.getColumn(TFATRUST_TABLE, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL));
				crit = crit.and( new Criteria(Column.getColumn(TFATRUST_TABLE, "IP"), ip, QueryConstants.EQUAL));
				crit = crit.and( new Criteria(Column.getColumn(TFATRUST_TABLE, "USER_AGENT"), userAgent, QueryConstants.EQUAL));
				DataObject trustDO = CommonUtil.getPersistence().get(TFATRUST_TABLE, crit);
				if(!trustDO.isEmpty()) {
					// getRow takes a single row; createADSSPTFACookie deletes the older rows for
					// the combination before inserting.
					Row r = trustDO.getRow(TFATRUST_TABLE);
					String time = String.valueOf(r.get("TIME"));
					JSONObject cookieParams = new JSONObject();
					// MODE_ID comes from the row and the other fields from the current request, so
					// the same JSON text is rebuilt only when all of them match what was hashed
					// when the cookie was issued.
					cookieParams.put("MODE_ID", r.get("MODE_ID"));
					cookieParams.put("LOGIN_NAME", loginName);
					cookieParams.put("DOMAIN_NAME", domainName);
					cookieParams.put("IP", ip);
					cookieParams.put("USER_AGENT", userAgent);
					if(AuthUtil.getEncryptedPassword(cookieParams.toString(),time, "MD5").equals(CryptoUtil.decrypt(tfaCookie))) {
						return true;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns one column of the policy's row as text, falls back to the column's schema default
	 * when the policy has no row, and returns an empty string on failure.
	 */
	public static String getRequiredPCValue(Long policyId, String columnName, String tableName) {
		String ret="";
		try {
			Criteria crit = new Criteria(Column.getColumn(tableName, "POLICY_ID"),policyId,QueryConstants.EQUAL);
			DataObject obj = com.calvodex.ads.fw.util.CommonUtil.getPersistence(new boolean[0]).get(tableName, crit);
			if(!obj.isEmpty()) {
				Row r = obj.getRow(tableName);
				ret = r.get(columnName).toString();
			}
			else {
				ret = Column.getColumn(tableName, columnName).getDefinition().getDefaultValue().toString();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Removes, in place, every key of the request JSON that is not in neededKeys, keeping the
	 * session, client and device details.
	 */
	public static void clearRequestObject(JSONObject requestObject) {
		String[] neededKeys = 
				new String[]{"IS_NATIVE_APP", "IS_MOBILE", "IS_MOBILE_ACCESS", "MOBILE_PROVIDER",
						"USER_AGENT", "IS_MFA_SUPPORTED", "NON_SUPPORTED_LIST", "SESSION",
						"IP_ADDRESS", "HOST", "REQUEST_URI", "APP_VERSION","SERVER_PORT" ,"REQUEST_SCHEME", "CONTEXT_PATH",
						"ADMP_SESSION_LOGIN_ID", "SESSION", "LOCALE",
						"TFA_TRUST", "DUO_A_KEY"
						};
		List<String> keysList = Arrays.asList(neededKeys);
		List<String> unMatcedKeys = new ArrayList<String>();
		try {
			// Keys are gathered first and removed after the loop, so the object is not modified
			// while its key iterator is in use.
			Iterator iterator = requestObject.keys();
			while(iterator.hasNext()) {
				String key = (String)iterator.next();
				if(!keysList.contains(key)) {
					unMatcedKeys.add(key);
				}
			}
			for(String unMatchedKey:unMatcedKeys) {
				requestObject.remove(unMatchedKey);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Days a trust cookie lasts for the policy, or 180 when SSPSecurity has no value; there is no
	 * catch here, so non-numeric text makes Integer.parseInt throw to the caller.
	 */
	public static int getTFACookieValidity(Long policyId) {
		JSONObject value = getRequiredPCValues(policyId, new JSONArray().put(TFA_COOKIE_VALIDITY),"SSPSecurity");
		return Integer.parseInt(value.optString(TFA_COOKIE_VALIDITY,"180"));
	}
	
	/**
	 * Prefers REQUEST_ID inside the MFA_PROPS JSON, where a missing key yields an empty string,
	 * then falls back to a plain REQUEST_ID attribute; returns null when neither attribute is set.
	 */
	public static String getRequestIdFromSession(HttpSession session) {
		if(session.getAttribute("MFA_PROPS")!=null) {
			JSONObject mfaProps = (JSONObject)session.getAttribute("MFA_PROPS");
			return mfaProps.optString("REQUEST_ID");
		}
		else if(session.getAttribute("REQUEST_ID")!=null) {
			return (String)session.getAttribute("REQUEST_ID");
		}
		return null;
	}
	
	/**
	 * Only the presence of the parameter is checked, so any value, even an empty one, counts.
	 */
	public static Boolean hasWinTFARequest(HttpServletRequest request) {
		return request.getParameter("isWinLogTFA")!=null;
	}
	public static Boolean hasMacTFARequest(HttpServletRequest request) {
		return request.getParameter("isMACLogonTFA")!=null;
	}
	public static Boolean hasLinuxTFARequest(HttpServletRequest request) {
		return request.getParameter("isLinuxLogonTFA")!=null;
	}
	/**
	 * The session checks are false for a null session, so hasNoSystemMFASession is true in that
	 * case.
	 */
	public static Boolean hasWinTFASession(HttpSession session) {
		return session!=null && session.getAttribute("isWinLogTFA")!=null;
	}
	public static Boolean hasMacTFASession(HttpSession session) {
		return session!=null && session.getAttribute("isMACLogonTFA")!=null;
	}
	public static Boolean hasLinuxTFASession(HttpSession session) {
		return session!=null && session.getAttribute("isLinuxLogonTFA")!=null;
	}
	public static Boolean hasSystemMFARequest(HttpServletRequest request) {
		return hasWinTFARequest(request) || hasMacTFARequest(request) || hasLinuxTFARequest(request);
	}
	public static Boolean hasSystemMFASession(HttpSession session) {
		return hasWinTFASession(session) || hasMacTFASession(session) || hasLinuxTFASession(session);
	}
	public static Boolean hasNoSystemMFASession(HttpSession session) {
		return !hasWinTFASession(session) && !hasMacTFASession(session) && !hasLinuxTFASession(session);
	}
	/**
	 * True when the request names a logon type that its session has not yet recorded, for example
	 * isWinLogTFA in the request with no isWinLogTFA in the session.
	 */
	public static Boolean isNewSystemMFARequest(HttpServletRequest request,HttpSession session) {
		return (hasWinTFARequest(request) && !hasWinTFASession(session)) ||
				(hasMacTFARequest(request) && !hasMacTFASession(session)) ||
				(hasLinuxTFARequest(request) && !hasLinuxTFASession(session));
	}
	/**
	 * Records at most one logon type, checking Windows, then macOS, then Linux; SYSTEM_MFA_KEY is
	 * set from the key parameter on every call, and under the servlet rules a null value removes
	 * the attribute.
	 */
	public static void setSystemMFASession(HttpServletRequest request,HttpSession session) {
		if(hasWinTFARequest(request)) {
			session.setAttribute("isWinLogTFA", true);
		} else if(hasMacTFARequest(request)) {
			session.setAttribute("isMACLogonTFA", true);
		} else if(hasLinuxTFARequest(request)) {
			session.setAttribute("isLinuxLogonTFA", true);
		}
		session.setAttribute("SYSTEM_MFA_KEY", request.getParameter("key"));
	}
	/**
	 * Uses the same Windows, macOS, Linux priority as setSystemMFASession and returns an empty
	 * string when no type is set.
	 */
	public static String getSystemMFATypeFromSession(HttpSession session) {
		String sysMFAType=null;
		if(hasWinTFASession(session))
			sysMFAType = new String("Windows");
		else if(hasMacTFASession(session))
			sysMFAType = new String("macOS");
		else if(hasLinuxTFASession(session))
			sysMFAType = new String("Linux");
		return sysMFAType!=null?sysMFAType:"";
	}
	
	/**
	 * Maps a logon type to its audit-report text key; any other value, including the empty string
	 * from getSystemMFATypeFromSession, gets the Windows key.
	 */
	public static String getSystemMFAAuditType(String mfaType) {
		switch(mfaType) {
		case "Windows" : return "adssp.reports.audit_report.user_attempts.type_windows_login_text";
		case "macOS" : return "adssp.reports.audit_report.user_attempts.type_mac_login_text";
		case "Linux" : return "adssp.reports.audit_report.user_attempts.type_linux_login_text";
		default : return "adssp.reports.audit_report.user_attempts.type_windows_login_text";
		}
	}

		/**
		 * Allows a send while sendCount is at most the MAX_VC_RETRY_COUNT parameter; a missing or
		 * negative parameter means 5, so counts 1 to 5 pass and 6 fails, while a parameter of 0
		 * lets only counts of 0 or less pass.
		 */
		public static Boolean isSendLimit(Long sendCount)
		{
			Long resendLimit = 5L;
			resendLimit = ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")!=null && Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT"))>=0?Long.parseLong(ADSSPPersUtil.getSyMParameter("MAX_VC_RETRY_COUNT")):5;
			return (resendLimit>=sendCount);
		}
		

	/**
	 * The bit of each page or authenticator in a policy's HIDE_CAPTCHA mask, in the order the
	 * policy settings list them (bit n for entry n).
	 */
	public static JSONObject getDefaultCaptchaBitValues() {
		// The position of each key here fixes its bit, so new keys must only be appended;
		// reordering would change the bit that every later key maps to.
		String[] keys = {"CHOOSE_VERIFICATION_PAGE", "VC_AUTHENTICATOR_PAGE", "MICROSOFT_AUTHENTICATOR", "SQA_AUTHENTICATOR", "RESET_AND_UNLOCK_PAGE", "RSA_AUTHENTICATOR", "RADIUS_AUTHENTICATOR", "TOTP_AUTHENTICATOR", "ADSQA_AUTHENTICATOR", "YUBIKEY_AUTHENTICATOR"};
		JSONObject bits = new JSONObject();
		for (int i = 0; i < keys.length; i++) {
			// 1L << i gives CHOOSE_VERIFICATION_PAGE 1, VC_AUTHENTICATOR_PAGE 2,
			// MICROSOFT_AUTHENTICATOR 4 and YUBIKEY_AUTHENTICATOR 512; shifting a long keeps the
			// values valid beyond 31 entries.
			bits.put(keys[i], 1L << i);
		}
		return bits;
	}
}
