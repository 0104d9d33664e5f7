/* Stand-in for the maker's RelationalAPI: JDBC connections to PostgreSQL (one per call) and running queries into DataSets.
   The first connection creates the database if missing and, if the schema is missing (no AaaLogin table), runs
   conf/adssp-schema.sql and then conf/adssp-seed.sql when present. */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.QueryImpl;
import com.adventnet.ds.query.SqlBuilder;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI
{
	private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
	private static final RelationalAPI INSTANCE = new RelationalAPI();
	private volatile boolean ready;
	private final DBAdapter adapter = new DBAdapter();

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	private Connection open(String database) throws SQLException
	{
		Properties db = PersistenceInitializer.getDefaultDBProps();
		Properties p = new Properties();
		p.setProperty("user", db.getProperty("username"));
		if (!db.getProperty("password").isEmpty())
		{
			p.setProperty("password", db.getProperty("password"));
		}
		p.setProperty("stringtype", "unspecified");
		return DriverManager.getConnection("jdbc:postgresql://" + db.getProperty("host", "127.0.0.1") + ":" + db.getProperty("port", "5432") + "/" + database, p);
	}

	/** A new connection to the product database; the caller closes it. */
	public Connection getConnection() throws SQLException
	{
		if (!ready)
		{
			init();
		}
		return open(PersistenceInitializer.getConfigurationValue("database"));
	}

	private synchronized void init() throws SQLException
	{
		if (ready)
		{
			return;
		}
		String name = PersistenceInitializer.getConfigurationValue("database");
		try (Connection con = open("postgres"); PreparedStatement ps = con.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?"))
		{
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
				{
					try (Statement st = con.createStatement())
					{
						st.execute("CREATE DATABASE \"" + name.replace("\"", "\"\"") + "\"");
						LOGGER.log(Level.INFO, "Created database {0}", name);
					}
				}
			}
		}
		try (Connection con = open(name); Statement st = con.createStatement())
		{
			boolean exists;
			try (ResultSet rs = st.executeQuery("SELECT to_regclass('aaalogin') IS NOT NULL"))
			{
				rs.next();
				exists = rs.getBoolean(1);
			}
			if (!exists)
			{
				File conf = new File(PersistenceInitializer.getServerHome(), "conf");
				con.setAutoCommit(false);
				for (String file : new String[] { "adssp-schema.sql", "adssp-seed.sql" })
				{
					File f = new File(conf, file);
					if (f.exists())
					{
						LOGGER.log(Level.INFO, "Running {0}", f);
						// ${name} in the file stands for the system property of that name
						java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([\\w.]+)\\}").matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
						StringBuffer sql = new StringBuffer();
						while (m.find())
						{
							m.appendReplacement(sql, java.util.regex.Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
						}
						st.execute(m.appendTail(sql).toString());
					}
				}
				// rows given with explicit keys: the key sequences continue after the largest key
				java.util.List<String[]> serials = new java.util.ArrayList<String[]>();
				try (ResultSet rs = st.executeQuery("SELECT table_name, column_name FROM information_schema.columns WHERE table_schema = current_schema() AND column_default LIKE 'nextval(%'"))
				{
					while (rs.next())
					{
						serials.add(new String[] { rs.getString(1), rs.getString(2) });
					}
				}
				for (String[] tc : serials)
				{
					try (PreparedStatement ps = con.prepareStatement("SELECT setval(pg_get_serial_sequence(?, ?), COALESCE((SELECT MAX(" + SqlBuilder.id(tc[1]) + ") FROM " + SqlBuilder.id(tc[0]) + "), 0) + 1, false)"))
					{
						ps.setString(1, tc[0]);
						ps.setString(2, tc[1]);
						ps.executeQuery().close();
					}
				}
				con.commit();
				PersistenceInitializer.setColdStart(true);
			}
		}
		catch (java.io.IOException e)
		{
			throw new SQLException("Cannot read the schema files", e);
		}
		ready = true;
	}

	/** A prepared statement of the SQL with its parameters set. */
	public static PreparedStatement prepare(Connection con, SqlBuilder b) throws SQLException
	{
		PreparedStatement ps = con.prepareStatement(b.sql.toString());
		for (int i = 0; i < b.params.size(); i++)
		{
			Object v = b.params.get(i);
			if (v instanceof UniqueValueHolder)
			{
				v = ((UniqueValueHolder) v).getValue();
			}
			if (v instanceof Character)
			{
				v = v.toString();
			}
			else if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date))
			{
				v = new java.sql.Timestamp(((java.util.Date) v).getTime());
			}
			if (v == null)
			{
				ps.setNull(i + 1, java.sql.Types.NULL);
			}
			else
			{
				ps.setObject(i + 1, v);
			}
		}
		return ps;
	}

	/** Runs the select or union query on the connection; the caller closes the DataSet and the connection. */
	public DataSet executeQuery(Query query, Connection connection) throws SQLException, QueryConstructionException
	{
		SqlBuilder b = ((QueryImpl) query).toSQL();
		PreparedStatement ps = prepare(connection, b);
		try
		{
			return new DataSet(ps.executeQuery(), ps);
		}
		catch (SQLException e)
		{
			ps.close();
			throw new SQLException(e.getMessage() + " [" + b.sql + " " + b.params + "]", e.getSQLState(), e);
		}
	}

	/** The SQL of the query, with its parameter values listed after it (for logging). */
	public String getSelectSQL(Query query)
	{
		return query.toString();
	}

	public DBAdapter getDBAdapter()
	{
		return adapter;
	}
}
