/* Stand-in for the maker's framework class AuditAPI: the audit columns whose values the audit report
   takes from its status map as they are, not from the result set. */
package com.adventnet.sym.adsm.common.server.admin;

import java.util.Arrays;
import java.util.List;

public class AuditAPI
{
	public static final List<String> AUDIT_EXCLUDE_COLUMN = Arrays.asList("ERROR_MESSAGE", "STATUS");
}
