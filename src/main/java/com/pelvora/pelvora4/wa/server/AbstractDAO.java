package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.structures.Utils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * JDBC base of the DAOs of the web admin and the report server: hands out connections of one
 * data source and commits or rolls back those that are not in auto-commit mode.
 */
public abstract class AbstractDAO {
	protected DataSource dataSource;

	public AbstractDAO(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	protected Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	protected void commit(Connection conn) throws SQLException {
		// Connections in auto-commit mode have committed each statement already, and JDBC refuses
		// commit on them.
		if (!conn.getAutoCommit()) conn.commit();
	}

	protected void rollback(Connection conn) {
		try {
			if (!conn.getAutoCommit()) conn.rollback();
		} catch (SQLException e) {
			// the failure that led here is what the caller reports
		}
	}

	/** Rounds a money amount to two decimals. */
	public static double round(double value) {
		// Example: 12.346 becomes 1234.6, rounds to 1235, giving 12.35.
		return Math.round(value * 100.0) / 100.0;
	}

	protected static String truncate(String s, int length) {
		return Utils.truncate(s, length);
	}
}
