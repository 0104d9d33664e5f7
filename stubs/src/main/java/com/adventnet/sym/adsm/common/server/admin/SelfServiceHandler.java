/* Stand-in for the maker's framework class SelfServiceHandler: the user id of an account (AaaLogin)
   and the reset/unlock attempt limit (product UserUtil). */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.UserUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SelfServiceHandler
{
	private static final Logger LOGGER = Logger.getLogger(SelfServiceHandler.class.getName());

	public static Long getUserId(Long loginId)
	{
		try
		{
			DataObject obj = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			return obj.isEmpty() ? null : (Long) obj.getFirstRow("AaaLogin").get("USER_ID");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "getUserId", e);
			return null;
		}
	}

	public static boolean isPSSLimitExceeded(String userName, String domainName, String operation, Long policyId)
	{
		return UserUtil.isPSSLimitExceeded(userName, domainName, operation, policyId);
	}
}
