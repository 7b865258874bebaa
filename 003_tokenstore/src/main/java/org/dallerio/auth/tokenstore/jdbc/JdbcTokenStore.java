/*
 * Keeps auth tokens as rows of an AuthToken table reached through a DataSource given by
 * setDataSource, which has to be called before contains or put. Each call opens its own connection
 * through connect, runs one parameterised statement and, in finally, hands the connection and
 * statement to cleanUp. Connection and SQL failures are logged and rethrown as unchecked
 * IllegalStateException.
 */
package org.dallerio.auth.tokenstore.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.dallerio.auth.tokenstore.TokenStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC implementation of auth token store.
 * 
 * 
 */
public class JdbcTokenStore implements TokenStore {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(JdbcTokenStore.class);

	private DataSource dataSource;
	
	/**
	 * Turns a checked SQLException from getConnection into an IllegalStateException, so callers of
	 * contains and put never have to handle SQLException.
	 */
	private Connection connect() {
		Connection connection;
		try {
			connection = dataSource.getConnection();
		} catch (SQLException e) {
			LOGGER.error("Unable to connect to database.", e);
			throw new IllegalStateException("Unable to connect to database.");
		}
		return connection;
	}
	
	/**
	 * Each close has its own try, so a failure closing the statement still lets the connection
	 * close; nulls are skipped when connect or prepareStatement threw before assignment.
	 */
	private void cleanUp(Connection connection, Statement stmt) {
		try {
			if ( null != stmt ) {
				stmt.close();
			}
		} catch (Throwable t) {
			LOGGER.warn("Exception cleaning up JDBC statement.", t);
		}
		try {
			if ( null != connection ) {
				connection.close();
			}
		} catch (Throwable t) {
			LOGGER.warn("Exception cleaning up JDBC connection.", t);
		}
	}


	@Override
	public boolean contains(String loginToken) {
		Connection connection = null;
		PreparedStatement pstmt = null;
		try {
			connection = connect();
			pstmt = connection.prepareStatement("SELECT * FROM AuthToken WHERE token=?");
			pstmt.setString(1, loginToken);
			ResultSet resultSet = pstmt.executeQuery();
			// Only whether a first row exists matters, so a token stored twice still gives true.
			if ( resultSet.next() ) {
				return true;
			} else {
				return false;
			}
		} catch ( SQLException e ) {
			LOGGER.error("Unable to read auth token from database.", e);
			throw new IllegalStateException("Unable to read auth token from database.", e);
		} finally {
			cleanUp(connection, pstmt);
		}
	}

	@Override
	public void put(String loginToken) {
		Connection connection = null;
		PreparedStatement pstmt = null;
		try {
			connection = connect();
			pstmt = connection.prepareStatement("INSERT INTO AuthToken (token) VALUES (?)");
			pstmt.setString(1, loginToken);
			// The row count from executeUpdate must be exactly 1 for a single-row insert; any
			// other count is treated as a failure.
			if ( 1 != pstmt.executeUpdate() ) {
				LOGGER.error("Count not equal to 1 inserting auth token into database.");
				throw new IllegalStateException("Unexpected result storing login token.");
			}
		} catch ( SQLException e ) {
			LOGGER.error("Unable to write auth token to database.", e);
			throw new IllegalStateException("Unable to write auth token to database.", e);
		} finally {
			cleanUp(connection, pstmt);
		}

	}

	/**
	 * @param dataSource the dataSource to set
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

}
