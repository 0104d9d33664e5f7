/* Stand-in for the maker's DBManagerObject: the JDBC settings of an external data source and a connection to it. */
package com.adventnet.sym.adsm.common.server.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBManagerObject
{
	private final String url;
	private final String user;
	private final String password;

	public DBManagerObject(String url, String user, String password)
	{
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection(url, user, password);
	}
}
