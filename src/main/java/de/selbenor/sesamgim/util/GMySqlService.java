package de.selbenor.sesamgim.util;

import de.selbenor.parma.core.PmParameterManager;
import de.selbenor.sesamgim.param.GSqlPa;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Basic connector to a MySQL db.
 * 
 */
public class GMySqlService {
	
	private static Logger logger = Logger.getLogger(GMySqlService.class);
	
	/**
	 * A single static connection shared by all callers. It is reopened once it is null or closed.
	 */
	private static Connection con;	
	
	/** Singleton instance of this class. */
	protected static GMySqlService instance;
	
	private GMySqlService(){		
	}
	
	/** Get the singleton instance of this service.
	 * @return the instance
	 */
	public static GMySqlService getInstance() {
		// Created on first call.
		if (instance == null)
			instance = new GMySqlService();
		return instance;
	}
	
	/** Establish a connection to the given database if necessary.
	 * 
	 * @return the open connection
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	protected static Connection getConnection() throws InstantiationException,
		IllegalAccessException, ClassNotFoundException, SQLException {
		
		// Settings are checked in this order, and only the first missing one is reported.
		if (con == null || con.isClosed()) {			
			if (PmParameterManager.getParameter(GSqlPa.LOCATION) == null)
			{
				logger.error("Invalid database settings: Invalid database location!");
				throw new IllegalArgumentException("Invalid database settings: Invalid database location!");
			}
			if (PmParameterManager.getParameter(GSqlPa.DBNAME) == null)
			{
				logger.error("Invalid database settings: Invalid database name!");
				throw new IllegalArgumentException("Invalid database settings: Invalid database name!");
			}
			if (PmParameterManager.getParameter(GSqlPa.USER) == null)
			{
				logger.error("Invalid database settings: Invalid user name!");
				throw new IllegalArgumentException("Invalid database settings: Invalid user name!");
			}
			if (PmParameterManager.getParameter(GSqlPa.PASSWORD) == null)
			{
				logger.error("Invalid database settings: Invalid password!");
				throw new IllegalArgumentException("Invalid database settings: Invalid password!");
			}
			Properties properties = new Properties();
			properties.put("user", PmParameterManager.getParameter(GSqlPa.USER));
			properties.put("password", PmParameterManager.getParameter(GSqlPa.PASSWORD));
			String connectTo = "jdbc:mysql://"
					+ PmParameterManager.getParameter(GSqlPa.LOCATION)
					+ (((String) PmParameterManager.getParameter(GSqlPa.LOCATION)).endsWith("/") ? "" : "/")
					+ PmParameterManager.getParameter(GSqlPa.DBNAME);

			// Loading the driver class registers it with DriverManager before the connection is
			// requested.
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			con = DriverManager.getConnection(connectTo, properties);
		}
		return con;
	}

	/**
	 * Sends the given SQL to the MySQL database.
	 * 
	 * @param sql	SQL String to be either executed (update if sql starts with 'update:', 'INSERT' or 'UPDATE') or be sent as query.
	 * 				If no update string given, the result set is returned.
	 * @return a {@link ResultSet} of the query, <code>null</code> for updates
	 * @throws SQLException
	 */
	public ResultSet connect(String sql) throws SQLException, InstantiationException, IllegalAccessException, ClassNotFoundException {

		if (logger.isDebugEnabled())
			logger.debug(getConnection() + "> connect...");
		// The prefix is removed before execution, so "update:DELETE FROM t" runs "DELETE FROM t".
		if (sql.startsWith("update:")) {
			try (Statement statement = getConnection().createStatement()) {
				statement.executeUpdate(sql.substring("update:".length()));
			}
			return null;
		} else if (sql.startsWith("INSERT")
				|| sql.startsWith("UPDATE")) {
			try (Statement statement = getConnection().createStatement()) {
				statement.executeUpdate(sql);
			}
			return null;
		} else {
			return getConnection().createStatement().executeQuery(sql);
		}

	}

	/**
	 * The closed connection stays referenced, so the next getConnection opens a new one.
	 */
	public static void disconnect() {
		try {
			if (con != null && !con.isClosed())
				con.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (logger.isDebugEnabled())
			logger.debug(con + "> disconnected.");
	}
}
