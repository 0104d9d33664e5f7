/* Stand-in for the maker's framework interface SMSProvider: an SMS gateway client named by the
   ADSSMSProvider rows (CLASS_NAME), as the product's SMSHandler drives it. */
package com.adventnet.sym.adsm.common.server.sms;

import java.util.Properties;

public interface SMSProvider
{
	void setSMSProperties(Properties providerProps, Properties msgProps);

	void sendSMS() throws Exception;

	Boolean isMsgSent();

	String getDeliveryStatus();
}
