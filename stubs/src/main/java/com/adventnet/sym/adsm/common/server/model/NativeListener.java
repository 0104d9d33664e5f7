/* Stand-in for the maker's callback of directory searches: each found object is handed to addRow
 * as attribute -> ArrayList of values. */
package com.adventnet.sym.adsm.common.server.model;

import java.util.ArrayList;
import java.util.Properties;

public interface NativeListener
{
	void addRow(Properties prop);

	boolean isCompleted();

	ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop);

	String getPrimaryGroupToken(String domainName, String groupDn);
}
