/* Stand-in for the maker's DBManager: the external data sources of enrollment (tables DataSource, DBConnector, DBAdapter)
   and JDBC connections to them. */
package com.adventnet.sym.adsm.common.server.mysql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceImpl;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class DBManager
{
	private static Criteria byId(String table, Object dsId)
	{
		return new Criteria(Column.getColumn(table, "DSID"), Long.valueOf(dsId.toString()), QueryConstants.EQUAL);
	}

	/** The data source's settings (DSID, DSNAME, DBSERVER, HOSTNAME, PORT, DBNAME, DOMAINNAME, USERNAME, PASSWORD, URL). */
	public static Properties getDSProp(Object dataSourceId, String idColumn, String nameColumn) throws Exception
	{
		Properties p = new Properties();
		for (String table : new String[] { "DataSource", "DBConnector", "DBAdapter" })
		{
			DataObject d = PersistenceImpl.getInstance().get(table, byId(table, dataSourceId));
			Row r = d.getFirstRow(table);
			for (int i = 0; r != null && i < r.getColumns().size(); i++)
			{
				if (r.getValues().get(i) != null)
				{
					p.put(r.getColumns().get(i), r.getValues().get(i).toString());
				}
			}
		}
		if (p.isEmpty())
		{
			throw new Exception("No data source " + dataSourceId);
		}
		return p;
	}

	public static DBManagerObject getConnectionObject(Properties dsProps)
	{
		return new DBManagerObject(dsProps.getProperty("URL"), dsProps.getProperty("USERNAME"), dsProps.getProperty("PASSWORD"));
	}

	/** The JDBC URL for the server type, host, port, database and options of the settings. */
	private static String url(Map props)
	{
		String server = String.valueOf(props.get("DBSERVER")).toUpperCase();
		String host = (String) props.get("HOSTNAME");
		String port = (String) props.get("PORT");
		String db = (String) props.get("DBNAME");
		boolean ssl = "true".equalsIgnoreCase(String.valueOf(props.get("SSL_CONNECTION")));
		String domain = (String) props.get("DOMAINNAME");
		switch (server)
		{
			case "ORACLE":
				return "SID".equalsIgnoreCase(String.valueOf(props.get("AUTHEN_TYPE"))) ? "jdbc:oracle:thin:@" + host + ":" + port + ":" + db : "jdbc:oracle:thin:@//" + host + ":" + port + "/" + db;
			case "POSTGRES":
			case "POSTGRESQL":
			case "PGSQL":
				return "jdbc:postgresql://" + host + ":" + port + "/" + db + (ssl ? "?ssl=true" : "");
			case "MYSQL":
				return "jdbc:mysql://" + host + ":" + port + "/" + db + (ssl ? "?useSSL=true" : "");
			default:
				return "jdbc:jtds:sqlserver://" + host + ":" + port + "/" + db + (ssl ? ";ssl=require" : "") + (domain != null && !domain.isEmpty() ? ";domain=" + domain : "");
		}
	}

	private static void fill(Row row, Map props, String... columns)
	{
		for (String c : columns)
		{
			if (props.get(c) != null)
			{
				row.set(c, props.get(c));
			}
		}
	}

	public static void addDataSource(Hashtable props) throws Exception
	{
		DataObject d = PersistenceImpl.getInstance().constructDataObject();
		Row ds = new Row("DataSource");
		fill(ds, props, "DSNAME");
		d.addRow(ds);
		Row con = new Row("DBConnector");
		con.set("DSID", ds.get("DSID"));
		fill(con, props, "DBSERVER", "HOSTNAME", "PORT", "DBNAME", "DOMAINNAME");
		d.addRow(con);
		Row ad = new Row("DBAdapter");
		ad.set("DSID", ds.get("DSID"));
		fill(ad, props, "USERNAME", "PASSWORD");
		ad.set("URL", url(props));
		d.addRow(ad);
		PersistenceImpl.getInstance().add(d);
	}

	public static void updateDataSource(Hashtable props) throws Exception
	{
		Object id = props.get("DSID");
		String[][] columns = { { "DataSource", "DSNAME" }, { "DBConnector", "DBSERVER", "HOSTNAME", "PORT", "DBNAME", "DOMAINNAME" }, { "DBAdapter", "USERNAME", "PASSWORD" } };
		for (String[] tc : columns)
		{
			DataObject d = PersistenceImpl.getInstance().get(tc[0], byId(tc[0], id));
			Row r = d.getFirstRow(tc[0]);
			if (r != null)
			{
				fill(r, props, java.util.Arrays.copyOfRange(tc, 1, tc.length));
				if (tc[0].equals("DBAdapter"))
				{
					r.set("URL", url(props));
				}
				d.updateRow(r);
				PersistenceImpl.getInstance().update(d);
			}
		}
	}

	public static void deleteDataSource(String dsId) throws Exception
	{
		for (String table : new String[] { "DBAdapter", "DBConnector", "DataSource" })
		{
			PersistenceImpl.getInstance().delete(byId(table, dsId));
		}
	}

	/** Whether another data source (not dsId) has the name. */
	public static boolean isDataSourceNameExists(String name, long dsId) throws Exception
	{
		Criteria c = new Criteria(Column.getColumn("DataSource", "DSNAME"), name, QueryConstants.EQUAL, false).and(new Criteria(Column.getColumn("DataSource", "DSID"), dsId, QueryConstants.NOT_EQUAL));
		return !PersistenceImpl.getInstance().get("DataSource", c).isEmpty();
	}
}
