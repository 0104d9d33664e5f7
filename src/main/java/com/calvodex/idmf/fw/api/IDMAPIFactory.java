/*
 * Lazily creates one shared factory and hands out the applications and internationalization
 * implementations, each resolved by a key string through the inherited lookup methods.
 */
package com.calvodex.idmf.fw.api;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.idmf.fw.i18n.IDMI18NAdapter;
import com.calvodex.idmf.fw.iamapps.server.interfaces.IDMApplicationsInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class IDMAPIFactory extends ObjectFactory{
	
	private static Logger logger = Logger.getLogger("IDMFLogger");
	private static IDMAPIFactory instance = null;
	
	/**
	 * Synchronized so concurrent first calls build only one instance; if the constructor throws,
	 * the exception is only logged, instance stays null and null is returned, so the next call
	 * tries again.
	 */
	public synchronized static IDMAPIFactory getInstance() {
		try{
			if(instance== null){
				instance = new IDMAPIFactory();
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception :: ", e);
		}
		return instance;
	}
	
	IDMApplicationsInterface idmApplicationsImpl=null;
	
	protected IDMAPIFactory() throws Exception {
	}
	
	public IDMApplicationsInterface getIdmApplicationsImpl() throws JSONException {
		return (IDMApplicationsInterface)getImplClassObj("IDM_APPLICATIONS");
	}

	public IDMI18NAdapter getI18NAdapter() {
		return (IDMI18NAdapter) getImpl("I18N_IMPL_CLASS");
	}

}
