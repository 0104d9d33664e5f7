/* Stand-in for the maker's framework class GSConfigHandler: removes users (by OBJECT_GUID) from the
   group subscriptions (SSPGSUsers). */
package com.adventnet.sym.adsm.common.server.mailalias;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.adssp.server.selfservice.GroupSubscriptionHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.ArrayList;

public class GSConfigHandler
{
	public static void deleteFromGSUsersTable(ArrayList objectGuids) throws Exception
	{
		if (objectGuids != null && !objectGuids.isEmpty())
		{
			CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(GroupSubscriptionHandler.GS_USERS_TABLE, "OBJECT_GUID"), objectGuids.toArray(new String[0]), QueryConstants.IN, false));
		}
	}
}
