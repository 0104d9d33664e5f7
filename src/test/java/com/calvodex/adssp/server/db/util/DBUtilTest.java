/*
 * Creates the test database once, then adds a login row through the persistence layer. It checks
 * that DBUtil's exists, column-value and count helpers find the row by a pattern and by domain,
 * and that the row is gone after deletion.
 */
package com.calvodex.adssp.server.db.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.TestDB;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DBUtilTest
{
	@BeforeAll
	static void db() throws Exception
	{
		TestDB.create();
	}

	@Test
	void addedLoginIsFoundByName() throws Exception
	{
		DataObject dobj = DBUtil.getPersistence().constructDataObject();
		Row login = new Row("AaaLogin");
		login.set("NAME", "dbutil-test-user");
		login.set("DOMAINNAME", "EXAMPLE");
		dobj.addRow(login);
		DBUtil.getPersistence().add(dobj);
		// The key is generated on add and written back into the same Row object, which is why it
		// is read only after add.
		Long loginId = (Long) login.get("LOGIN_ID");
		assertNotNull(loginId);

		// The pattern is in upper case while the stored name is in lower case, so finding the row
		// relies on the false flag making the match case-insensitive.
		Criteria byName = new Criteria(Column.getColumn("AaaLogin", "NAME"), "DBUTIL-TEST-*", QueryConstants.LIKE, false);
		assertTrue(DBUtil.isRowExist("AaaLogin", byName));
		assertEquals(loginId, DBUtil.getColumnValue("AaaLogin", "LOGIN_ID", byName));
		assertEquals(1, DBUtil.getRowsCount("AaaLogin", byName));

		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "EXAMPLE", QueryConstants.EQUAL));
		// Counts 1 only while no other AaaLogin row in this database has the domain EXAMPLE.
		assertEquals(1, DBUtil.getCount(sq));

		// Deletes by the generated key, so the check below shows that this very row is gone.
		DBUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		assertFalse(DBUtil.isRowExist("AaaLogin", byName));
	}
}
