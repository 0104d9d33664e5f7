/*
 * Resets, changes and unlocks SQL Server logins, and links end-user accounts, over jTDS
 * connections. Each operation turns the request JSON into host settings with getHostInfo and opens
 * an admin connection through MsSQLDBAuthentication. It then checks sys.syslogins for the login
 * before running ALTER LOGIN or connecting as the user. Outcomes are stored as sSTATUS or eSTATUS
 * message keys in the instance's status object, and getStatus copies them into DISPLAY_MESSAGE.
 * resetPassword and changePassword must set the operation field before passwordOps runs, because
 * it is built into the status keys.
 */
package com.calvodex.idmf.fw.iamapps.server.passwordSync.onpremise.mssql;

import com.calvodex.idmf.fw.iamapps.server.passwordSync.PasswordSynchronizer;
import com.calvodex.idmf.fw.util.IDMStringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class MsSQLDBHandler implements PasswordSynchronizer {

	private static Logger logger = Logger.getLogger("IDMFLogger");
	/**
	 * Filled by getHostInfo; connectAccount later reads HOST_NAME, PORT_NO and PROTOCOL from it to
	 * build the end user's own data source.
	 */
	private JSONObject host;
	/**
	 * Created once in the constructor and only added to afterwards, so keys written by earlier
	 * calls on the same instance stay in it.
	 */
	private JSONObject status;
	private JtdsDataSource mssqldatasource;
	private String errorState;
	private String errorMessage;
	/**
	 * Stays -1 unless a SQLException was caught; connectAccount passes it to MsSQLDBException.
	 */
	private int errorCode = -1;
	private Connection mssqlserverconnection = null;
	/**
	 * Either "reset" or "change"; passwordOps puts it into keys, e.g.
	 * "idm.nonad.pwdsync.mssql.password_reset_success".
	 */
	String operation;

	MsSQLDBAuthentication mssqlauth = new MsSQLDBAuthentication();

	public MsSQLDBHandler() {
		host = null;
		status = new JSONObject();
	}

	private void openConnection(JSONObject host) throws Exception {
		// Callers use the stored connection field after this returns, so it must run before any
		// query is prepared.
		mssqlserverconnection = mssqlauth.openConnection(host);
	}

	/**
	 * A failed close is only logged and recorded as internal_error; the callers' finally blocks
	 * close the connection again.
	 */
	private void closeConnection() throws Exception {
		try {
			mssqlserverconnection.close();
			logger.log(Level.INFO, "sqlserver connection closed.");
		} catch (Exception e) {
			logger.log(Level.INFO, "Problem while closing sqlserver domain. {0} ", e.getMessage());
			status.put("eSTATUS", "idm.nonad.pwdsync.mssql.internal_error");
		}
	}

	/**
	 * Copies connection keys from the request; DOMAIN_NAME only for WIN authentication.
	 * AUTHENTICATION_TYPE must be present, since equalsIgnoreCase is called on it.
	 */
	private JSONObject getHostInfo(JSONObject details) throws Exception {
		host = new JSONObject();
		host.put("HOST_NAME", details.get("HOST_NAME"));
		host.put("USER_NAME", details.get("USER_NAME"));
		host.put("PASSWORD", details.get("PASSWORD"));
		host.put("PROTOCOL", details.get("PROTOCOL"));
		String authType = (String) details.get("AUTHENTICATION_TYPE");
		host.put("AUTHENTICATION_TYPE", authType);
		if (authType.equalsIgnoreCase("WIN")) {
			host.put("DOMAIN_NAME", details.get("DOMAIN_NAME"));
		}
		// With PARAMS present, every entry is copied and the top-level PORT_NO is not read, so
		// PARAMS must carry PORT_NO for connectAccount to parse it.
		if (details.has("PARAMS")) {
			JSONObject parameter = details.getJSONObject("PARAMS");
			Iterator it = parameter.keys();
			while (it.hasNext()) {
				String pName = it.next().toString();
				// The cast means a non-string PARAMS value raises ClassCastException.
				host.put(pName, (String) parameter.get(pName));
			}
		} else {
			host.put("PORT_NO", (String) details.get("PORT_NO"));
		}
		return host;
	}

	@Override
	public boolean authenticate(JSONObject details) throws Exception {
		return mssqlauth.authenticate(details);

	}

	/**
	 * Shared body of reset and change: it confirms the login exists, runs ALTER LOGIN with the new
	 * password and records the result in status instead of throwing.
	 */
	public void passwordOps(JSONObject details) throws Exception {
		PreparedStatement preStatement = null;
		ResultSet result = null;
		try {
			openConnection(getHostInfo(details));
			String username = (String) details.get("END_USER_NAME");
			String newpassword = (String) details.get("NEW_PASSWORD");
			// The name is escaped for LIKE by IDMStringUtil, then escapeSql doubles single quotes,
			// so O'Neil is sent as O''Neil.
			String queryUserName = IDMStringUtil.escapeSqlLikeQuery(username);
			String userCheck = "SELECT * FROM sys.syslogins WHERE loginname like N'"+StringEscapeUtils.escapeSql(queryUserName)+"'";
			preStatement = mssqlserverconnection.prepareStatement(userCheck);

			if ((result = preStatement.executeQuery()).next()) {
				// The login is wrapped in double quotes with inner ones doubled, so ab"c becomes
				// "ab""c"; single quotes in the password are doubled.
				String resetQuery = "ALTER LOGIN \""+ username.replace("\"","\"\"") +"\" WITH PASSWORD = '"+ StringEscapeUtils.escapeSql(newpassword) + "'";
				preStatement = mssqlserverconnection.prepareStatement(resetQuery);
				int count = preStatement.executeUpdate();
				// An update count of 0 is taken as success; any other count records the
				// operation's internal_error key.
				if (count == 0) {
					logger.log(Level.INFO, "Password Reset in sqlserver Domain for the user: {0} has been done",
							username);
					status.put("sSTATUS", "idm.nonad.pwdsync.mssql.password_" + operation + "_success");
				} else {
					logger.log(Level.INFO, "Password Reset in sqlserver Domain for the user: {0} Failed!", username);
					status.put("eSTATUS", "idm.nonad.pwdsync.mssql." + operation + "_internal_error");
				}
			} else {
				status.put("eSTATUS", "idm.nonad.pwdsync.mssql.user_not_found");
			}

			closeConnection();
		} catch (SQLException sqle) {
			errorState = sqle.getSQLState();
			errorCode = sqle.getErrorCode();
			errorMessage = sqle.getMessage();

			// MsSQLDBException maps the SQL Server error number onto an eSTATUS key.
			MsSQLDBException.setErrorStatus(status, errorCode);
				logger.log(Level.INFO, "Exception occuredduring {0} password in SQL server. ERROR CODE : {1} Detailed Message :{2}", new Object[] {operation, errorCode, errorMessage });
		}

		catch (Exception e) {
			errorMessage = e.getMessage();
			// A message holding the host_port key is reported as server_down; every other failure
			// becomes server_outdated.
			if (errorMessage.contains("idm.nonad.pwdsync.mssql.error.host_port")) {
				status.put("eSTATUS", "idm.nonad.pwdsync.mssql.server_down");
			} else {
				status.put("eSTATUS", "idm.nonad.pwdsync.mssql.server_outdated");
			}
			logger.log(Level.INFO, "Exception occured during {0} password in SQL server.Exception thrown : {1}", new Object[] { operation, errorMessage });
		} finally {
			// Cleanup failures are only logged, so they never replace the status already recorded.
			try {
				if (preStatement != null) {
					preStatement.close();
				}
				if(mssqlserverconnection != null) {
					mssqlserverconnection.close();
				}
				if(result != null) {
					result.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception :: ",e);
			}
			
		}
	}

	@Override
	public void resetPassword(JSONObject details) throws Exception {
		// Must be set before passwordOps, which reads it for the status keys.
		operation = "reset";
		passwordOps(details);
	}

	@Override
	public void changePassword(JSONObject details) throws Exception {
		operation = "change";
		passwordOps(details);
	}

	@Override
	public void unlockUser(JSONObject details) throws Exception {
		PreparedStatement preStatement = null;
		ResultSet result = null;

		try {
			String query = null;
			openConnection(getHostInfo(details));
			String username = (String) details.get("END_USER_NAME");
			String queryUserName = IDMStringUtil.escapeSqlLikeQuery(username);
			String userCheck = "SELECT * FROM sys.syslogins WHERE loginname like N'"+StringEscapeUtils.escapeSql(queryUserName)+"'";
			preStatement = mssqlserverconnection.prepareStatement(userCheck);
			result = preStatement.executeQuery();
			if (result.next()) {
				// The name is only quote-escaped here, not LIKE-escaped, because LOGINPROPERTY
				// takes an exact login name.
				query = "SELECT LOGINPROPERTY('" + StringEscapeUtils.escapeSql(username) + "', 'IsLocked') as locked";
				preStatement = mssqlserverconnection.prepareStatement(query);
				result = preStatement.executeQuery();
				if (result.next() && result.getObject(1) != null) {
					String isLocked = result.getObject(1).toString();
					if (isLocked.equals("1")) {
						String queryUser = username.replace("\"","\"\"");
						// Turning CHECK_POLICY off and back on is what clears the lock; both
						// statements go in one batch through a single executeUpdate.
						query = "ALTER LOGIN \""+queryUser+"\" WITH CHECK_POLICY=OFF";
						query+=";ALTER LOGIN \""+queryUser+"\" WITH CHECK_POLICY=ON";
						preStatement = mssqlserverconnection.prepareStatement(query);
						int count = preStatement.executeUpdate();

						if (count == 0) {
							logger.log(Level.INFO, "User {0} is unlocked successfully in sqlserver domain", username);
							status.put("sSTATUS", "idm.nonad.pwdsync.mssql.password_unlock_success");
						} else {
							logger.log(Level.INFO, "Unlock failed for the user {0} is sqlserver domain", username);
							status.put("eSTATUS", "idm.nonad.pwdsync.mssql.password_unlock_failed");
						}
					} else {
						logger.log(Level.INFO, "User {0} is not Locked in sqlserver Domain", username);
						status.put("eSTATUS", "idm.nonad.pwdsync.mssql.password_cannot_unlock");
					}
				} else {
					logger.log(Level.INFO, "Unlock account for {0} failed in sqlserver Domain", username);
					status.put("eSTATUS", "idm.nonad.pwdsync.mssql.unlock_sql_login");
				}
			} else {
				status.put("eSTATUS", "idm.nonad.pwdsync.mssql.user_not_found");
			}
			closeConnection();
		} catch (SQLException sqle) {
			errorState = sqle.getSQLState();
			errorCode = sqle.getErrorCode();
			errorMessage = sqle.getMessage();
			MsSQLDBException.setErrorStatus(status, errorCode);
			logger.log(Level.INFO, "Exception occured during unlock account in SQL server. ERROR CODE :{0} Detailed Message : {1}", new Object[] { errorCode, errorMessage });
		}catch (Exception e) {
			logger.log(Level.INFO, "Exception :: ",e);
			errorMessage = e.getMessage();
			if (errorMessage.contains("idm.nonad.pwdsync.mssql.error.host_port")) {
				status.put("eSTATUS", "idm.nonad.pwdsync.mssql.server_down");
			} else {
				status.put("eSTATUS", "idm.nonad.pwdsync.mssql.server_outdated");
			}
			logger.log(Level.INFO, "Exception occured during unlock account in SQL server.Exception thrown : {0} ", errorMessage );
		} finally {

			try {
				if (preStatement != null) {
					preStatement.close();
				}
				if(mssqlserverconnection != null) {
					mssqlserverconnection.close();
				}
				if(result != null) {
					result.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception :: ",e);
			}
		}
	}

	@Override
	public boolean connectAccount(JSONObject details) throws Exception {
		PreparedStatement preStatement = null;
		Statement st = null;
		ResultSet result = null;

		try {
			String username = (String) details.get("USER_NAME");
			String password = (String) details.get("PASSWORD");
			// The user's credentials are held in locals before being overwritten, so they can be
			// restored into details later.
			details.put("USER_NAME", (String) details.get("ADMIN_USER_NAME"));
			details.put("PASSWORD", (String) details.get("ADMIN_PASSWORD"));
			details.put("END_USER_NAME", username);
			openConnection(getHostInfo(details));
			String queryUserName = IDMStringUtil.escapeSqlLikeQuery(username);
			String userCheck = "SELECT * FROM sys.syslogins WHERE loginname like N'"+StringEscapeUtils.escapeSql(queryUserName)+"'";
			preStatement = mssqlserverconnection.prepareStatement(userCheck);

			if ((result = preStatement.executeQuery()).next()) {
				Connection userConnection = null;
				try {
					mssqldatasource = new JtdsDataSource();
					// host was set by the getHostInfo call above; a non-numeric PORT_NO reaches
					// the inner generic catch and records internal_error.
					mssqldatasource.setPortNumber(Integer.parseInt((String) host.get("PORT_NO")));
					mssqldatasource.setServerName((String) host.get("HOST_NAME"));
					String protocol = (String) host.get("PROTOCOL");
					if (protocol.equalsIgnoreCase("SSL")) {
						// For SSL, jTDS is set to "authenticate" instead of plain connections.
						mssqldatasource.setSsl("authenticate");
					}
					mssqldatasource.setUser(username);
					mssqldatasource.setPassword(password);
					userConnection = mssqldatasource.getConnection();
					details.put("USER_NAME", username);
					details.put("PASSWORD", password);

				} catch (SQLException sqle) {
					errorState = sqle.getSQLState();
					errorCode = sqle.getErrorCode();
					errorMessage = sqle.getMessage();
					// These two error codes are treated like a successful login: credentials are
					// restored and no eSTATUS is set.
					if (errorCode == 18488 || errorCode == 18487) {
						details.put("USER_NAME", username);
						details.put("PASSWORD", password);
					} else if (errorMessage.contains(
							"sun.security.validator.ValidatorException: PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException:")) {
						// A certificate path failure in the driver message is reported as
						// not_trussted_ca instead of going through the error-code mapping.
						status.put("eSTATUS", "idm.nonad.pwdsync.mssql.not_trussted_ca");
					} else {
						MsSQLDBException.setErrorStatus(status, errorCode);
					}
					logger.log(Level.INFO, "Problem while connecting sqlserver domain. [{0}]", errorMessage);
				} catch (Exception e) {
					logger.log(Level.INFO, "Problem while connecting sqlserver domain. {0} ", e.getMessage());
					status.put("eSTATUS", "idm.nonad.pwdsync.mssql.internal_error");
				}finally{
					try{
						if(userConnection != null){
							userConnection.close();
						}
					}
					catch(Exception e){
						logger.log(Level.INFO, "Error In closing Connections");
					}
				}
			} else {
				logger.log(Level.INFO, " User not found");
				status.put("eSTATUS", "idm.nonad.pwdsync.mssql.user_not_found");
			}
		} catch (SQLException sqle) {
			errorState = sqle.getSQLState();
			errorCode = sqle.getErrorCode();
			errorMessage = sqle.getMessage();
			MsSQLDBException.setErrorStatus(status, errorCode);
			logger.log(Level.INFO, "Account Linking in SQL server Failed: ERROR CODE :{0} Error Message: {1}", new Object[]{errorCode, errorMessage });
		} catch (Exception e) {
			errorMessage = e.getMessage();
			if (errorMessage.contains("idm.nonad.pwdsync.mssql.error.host_port")) {
				status.put("eSTATUS", "idm.nonad.pwdsync.mssql.server_down");
			} else {
				status.put("eSTATUS", "idm.nonad.pwdsync.mssql.server_outdated");
			}
			logger.log(Level.INFO, "Account Linking in SQL server Failed: {0}", errorMessage);
		} finally {
			try {
				if (st != null) {
					st.close();
				}
				if (preStatement != null) {
					preStatement.close();
				}
				if(mssqlserverconnection != null) {
					mssqlserverconnection.close();
				}
				// Any eSTATUS, from either try level, makes the method throw. The catch below
				// catches this throw and rethrows a new MsSQLDBException with the same status and
				// code.
				if (status.has("eSTATUS")) {
					throw new MsSQLDBException(status,errorCode);
				}
				if(result != null) {
					result.close();
				}
			}catch (Exception e) {
					logger.log(Level.INFO, "Exception :: ",e);
					throw new MsSQLDBException(status,errorCode);
			}
		}
		// Reached only when no eSTATUS was recorded.
		return true;
	}

	@Override
	public JSONObject getStatus() {
		try {
			// eSTATUS takes precedence when both keys are present; with neither, DISPLAY_MESSAGE
			// is not added.
			if (status.has("eSTATUS")) {
				status.put("DISPLAY_MESSAGE", status.get("eSTATUS"));
			} else if (status.has("sSTATUS")) {
				status.put("DISPLAY_MESSAGE", status.get("sSTATUS"));
			}

		} catch (Exception e) {
			logger.log(Level.INFO,"Exception :: ",e);
		}
		return status;
	}

	@Override
	public JSONObject getUserDetails(JSONObject details) throws Exception {
		// Always null; no lookup is made.
		return null;
	}

}
