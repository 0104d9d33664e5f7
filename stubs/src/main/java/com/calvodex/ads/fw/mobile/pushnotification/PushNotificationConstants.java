/* Stand-in for the maker's framework interface PushNotificationConstants: status keys of push notification delivery. */
package com.calvodex.ads.fw.mobile.pushnotification;

public interface PushNotificationConstants
{
	String SUCCESS = "SUCCESS";
	String FAILURE = "FAILURE";
	String PN_SENT_SUCCESS = "ads.push_notification.pn_sent_success_txt";
	String PN_SENT_FAILED = "ads.push_notification.pn_sent_failed_txt";
}
