/* Stand-in for the maker's registry of directory object classes. Users keep attribute ids 1-2000
 * (1501-2000 being the custom ones, as the product's layout code treats them); the other classes
 * follow in blocks of 1000. */
package com.adventnet.sym.adsm.common.server.model;

import java.util.Hashtable;

public class DirectoryObjectAPI
{
	private static DirectoryObjectAPI instance = new DirectoryObjectAPI();
	private Hashtable<String, ObjectClass> classes = new Hashtable<String, ObjectClass>();

	private DirectoryObjectAPI()
	{
		add(new ObjectClass("user", "ADSMUserGeneralDetails", "ADSMUserReportResult", 1, 2000));
		add(new ObjectClass("group", "ADSMGroupGeneralDetails", "ADSMGroupReportResult", 2001, 3000));
		add(new ObjectClass("computer", "ADSMComputerGeneralDetails", "ADSMComputerReportResult", 3001, 4000));
		add(new ObjectClass("contact", "ADSMContactGeneralDetails", "ADSMContactReportResult", 4001, 5000));
		add(new ObjectClass("organizationalUnit", "ADSMOUDetails", "ADSMOUReportResult", 5001, 6000));
	}

	private void add(ObjectClass c)
	{
		classes.put(c.getName().toLowerCase(), c);
	}

	public static DirectoryObjectAPI getInstance()
	{
		return instance;
	}

	public ObjectClass getObjectClass(String objectClass)
	{
		return objectClass == null ? null : classes.get(objectClass.toLowerCase());
	}
}
