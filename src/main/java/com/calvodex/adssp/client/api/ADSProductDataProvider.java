/*
 * Supplies fixed defaults to the framework's product-data hooks. It returns a JSON object of
 * certificate subject fields and a validity value for generating a SAML certificate. It also
 * returns the administrator's locale, looked up through the resource bundle manager with en_US as
 * the fallback.
 */
package com.calvodex.adssp.client.api;

import com.calvodex.ads.fw.util.ProductDataProvider;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSProductDataProvider extends ProductDataProvider {
	
	private static Logger logger = Logger.getLogger(ADSProductDataProvider.class.getName());

	@Override
	public JSONObject getSAMLCertConfigDetails() {
		//Configuration default values for certificate
		JSONObject certDetails = new JSONObject();
		try {
			certDetails.put("CN", "ADSelfServicePlus");
			certDetails.put("ORGANIZATIONALUNIT", "SSO");
			certDetails.put("ORGANIZATION", "ExampleOrg");
			certDetails.put("CITY", "Exampleville");
			certDetails.put("STATE", "TN");
			certDetails.put("COUNTRYCODE", "IN"); 
			certDetails.put("VALIDITY", 1);
		}
		catch (Exception e) {
			logger.log(Level.INFO,"error in getting SAML certDetails "+ e.getMessage());
		}
		return certDetails;
	}
	
	@Override
	public Locale getAdminLocale() {
		Locale locale = new Locale("en", "US");
		try {

			ResourceBundleMgr i18nBundle = ResourceBundleMgr.getInstance();

			// The locale is read for login ID 1; if any lookup step throws, the en_US value set
			// above is returned unchanged.
			Long loginID = 1L;
			Long locID = i18nBundle.getUserLocaleId(loginID);

			locale = i18nBundle.getLocale(locID);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return locale;
	}
}
