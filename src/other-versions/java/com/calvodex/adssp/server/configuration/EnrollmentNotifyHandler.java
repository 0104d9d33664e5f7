/*
 * Records push notification delivery results for users' devices in the audit logs. auditProcess
 * turns each notified user into audit properties keyed by device token and passes them to one of
 * two audit writers, getNotifyType supplies the report key by platform, and getMachineDomainNames
 * lists the configured domains.
 */
package com.calvodex.adssp.server.configuration;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.licensing.LicenseUtil;
import com.calvodex.ads.fw.mobile.pushnotification.PushNotificationConstants;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.audit.AuditAPI;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnrollmentNotifyHandler implements PushNotificationConstants{
	private static Logger enrollmentNotifyHandlerLogger=Logger.getLogger("EnrollmentNotifyHandlerLogger");
	
	/**
	 * Entries are keyed by DEVICE_TOKEN, so a repeated token keeps only the last user.
	 * MAIL_SENT_TIME starts as the user's SENT_TIME and is replaced by the caller's value when
	 * given. Quick enrollment and MFA notifications go to AuditAPI, every other source to
	 * SoonToExpireHandler; an empty list writes nothing.
	 */
	public static void auditProcess(JSONArray notifiedUserList,Hashtable notificationProps) throws Exception {
		
		Hashtable auditProps= new Hashtable();
		int length=notifiedUserList.length();
		for(int i=0;i<length;i++){
			Properties p= new Properties();
			JSONObject userProp=notifiedUserList.getJSONObject(i);
			String mDeviceToken=userProp.getString("DEVICE_TOKEN");
			p.put("NAME", userProp.getString("NAME"));
			p.put("DOMAIN_NAME", userProp.getString("DOMAIN_NAME"));
			p.put("STATUS", userProp.getString("STATUS"));
			p.put("MAIL_SENT_TIME", userProp.getLong("SENT_TIME"));
			p.put("DELIVERED_TIME", userProp.getLong("DELIVERED_TIME"));
			p.put("ACTION_NAME", notificationProps.get("ACTION_NAME").toString());
			// The default is written back into the caller's notificationProps, so later users and
			// the caller see it too.
			if (!notificationProps.containsKey("UNIQUE_GENERATION_ID") ||  LicenseUtil.isFreeToolModule()){
				notificationProps.put("UNIQUE_GENERATION_ID", "0"); // Device Logs page filter should contain this key
			}
			p.put("UNIQUE_GENERATION_ID", notificationProps.get("UNIQUE_GENERATION_ID").toString()); 
			p.put("NOTIFICATION_TYPE",getNotifyType(userProp.getString("PROVIDER_NAME")));				
			if(notificationProps.get("SCHEDULE_ID") != null){
					p.put("SCHEDULE_ID", (Long) notificationProps.get("SCHEDULE_ID"));
			}
			if(notificationProps.get("MAIL_SENT_TIME") != null){
				p.put("MAIL_SENT_TIME", (Long) notificationProps.get("MAIL_SENT_TIME"));
			}
			auditProps.put(mDeviceToken, p);			
		}
		if(!auditProps.isEmpty()){
			if(!notificationProps.get("NOTIFICATION_FROM").toString().equals("QUICK_ENROLLMENT") && !notificationProps.get("NOTIFICATION_FROM").toString().equals("MFA_NOTIFICATION")){
			SoonToExpireHandler.addSTEPushNotificationDeliveryReport(auditProps);}else{
			AuditAPI.addAuditLogs(auditProps);}
		}
	}
	
  
	/**
	 * Any name other than ANDROID, case ignored, gives the iOS key; a null name throws inside the
	 * try and returns the empty string.
	 */
	public static String getNotifyType(String providerName){
		String notificationtype="";
		try{	
			if(providerName.equalsIgnoreCase("ANDROID")) 
				notificationtype="adssp.reports.audit_report.notification_delivery_report.android.push_notification";
			else 
				notificationtype="adssp.reports.audit_report.notification_delivery_report.ios.push_notification";
		}catch(Exception e){
		
			e.printStackTrace();
		}
		
	return notificationtype;
	}
	
	/**
	 * Each DOMAIN_NAME is followed by a space, so rows a and b give "a b "; a failed read is
	 * logged and returns what was built so far.
	 */
	public static String getMachineDomainNames(){
		final String ADSM_DOMAIN_CONFIGURATION="ADSMDomainConfiguration";
		String domainNames="";
		try{
			DataObject obj = CommonUtil.getPersistence().get(ADSM_DOMAIN_CONFIGURATION,(Criteria)null);
			if(!obj.isEmpty()){
				Iterator it=obj.getRows(ADSM_DOMAIN_CONFIGURATION);
				while(it.hasNext()){
					Row r=(Row)it.next();
					domainNames+=r.get("DOMAIN_NAME")+ " ";
				}
			}
		}catch(Exception e){
			enrollmentNotifyHandlerLogger.log(Level.INFO, " ", e);
		}
		return domainNames;
		
	}
	
}
