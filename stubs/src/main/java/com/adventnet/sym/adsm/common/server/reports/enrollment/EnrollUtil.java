/* Stand-in for the maker's framework class EnrollUtil: enrollment bits of the authenticators, CSV
   import, and the restricted (stale) users of a domain. */
package com.adventnet.sym.adsm.common.server.reports.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.file.CSVReader;

import java.io.EOFException;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class EnrollUtil
{
	/** Enrollment bit of authenticator id i at index i-1. */
	public static final Long[] ENROLLMENT_TYPE_IDS = Arrays.copyOfRange(EnrollmentHandler.authIdVsEnrollment, 1, EnrollmentHandler.authIdVsEnrollment.length);

	/** HeaderVector: the first line's fields; CsvList: an ArrayList of the other lines' fields (Vectors), blank lines left out.
	    Read with the product's CSVReader; fields are trimmed and a byte order mark is dropped. */
	public static Hashtable getListFromCSV(File file, String encoding, boolean unused, int unusedToo) throws Exception
	{
		Vector header = new Vector();
		ArrayList<Vector> body = new ArrayList<Vector>();
		CSVReader reader = new CSVReader(new InputStreamReader(Files.newInputStream(file.toPath()), encoding));
		try
		{
			for (boolean first = true;; )
			{
				Vector fields = new Vector();
				for (Object f : reader.getAllFieldsInLine())
				{
					fields.add(f.toString().replace("\uFEFF", "").trim());
				}
				if (fields.isEmpty() || (fields.size() == 1 && fields.get(0).toString().isEmpty()))
				{
					continue;
				}
				if (first)
				{
					header = fields;
					first = false;
				}
				else
				{
					body.add(fields);
				}
			}
		}
		catch (EOFException end)
		{
		}
		finally
		{
			reader.close();
		}
		Hashtable h = new Hashtable();
		h.put("HeaderVector", header);
		h.put("CsvList", body);
		return h;
	}

	/** OBJECT_GUIDs of the restricted users (StaleAccountUsers) found in the domain user table. */
	public static String[] getStaleUsers(String domainUserTable) throws Exception
	{
		DataObject stale = CommonUtil.getPersistence().get("StaleAccountUsers", (Criteria) null);
		List<String> guids = new ArrayList<String>();
		for (Iterator it = stale.getRows("StaleAccountUsers"); it.hasNext();)
		{
			guids.add((String) ((Row) it.next()).get("OBJECT_GUID"));
		}
		if (guids.isEmpty())
		{
			return new String[0];
		}
		DataObject obj = CommonUtil.getPersistence().get(domainUserTable, new Criteria(Column.getColumn(domainUserTable, "OBJECT_GUID"), guids.toArray(new String[0]), QueryConstants.IN, false));
		List<String> found = new ArrayList<String>();
		for (Iterator it = obj.getRows(domainUserTable); it.hasNext();)
		{
			found.add((String) ((Row) it.next()).get("OBJECT_GUID"));
		}
		return found.toArray(new String[0]);
	}
}
