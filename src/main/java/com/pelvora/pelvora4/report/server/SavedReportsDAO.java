/*
 * Stores and lists saved report records in the SAVED_REPORTS table, using connections from the
 * inherited data source. Construction probes the table and creates it if the probe fails, so later
 * calls can rely on it existing. Each public method opens its own connection and closes it before
 * returning. Writes commit explicitly only when auto-commit is off, and they roll back on SQL
 * failure.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.wa.server.AbstractDAO;
import com.pelvora.pelvora4.types.SavedReport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * SAVED_REPORTS(
 *   ID  NUMERIC(18) NOT NULL,
 *   FILE_NAME  VARCHAR(1024) NOT NULL,
 *   SAVED_TIME TIMESTAMP NOT NULL,
 *   DESCRIPTION VARCHAR(250) NOT NULL,
 */
public class SavedReportsDAO extends AbstractDAO {

	Logger logger = Logger.getLogger(this.getClass());

	public SavedReportsDAO(DataSource dataSource) {
		super(dataSource);
		try {
			// Failures are logged, not thrown, so the DAO is still built even when the table could
			// be neither probed nor created.
			checkTable();
		}catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}

	private void checkTable() throws SQLException {
		Connection con = getConnection();
		try{
			String selectSql = "select ID from SAVED_REPORTS";
			Statement stat = con.createStatement();
			try{
				// Any SQLException from this probe, not only a missing table, leads to a CREATE
				// TABLE attempt on the same connection.
				stat.executeQuery(selectSql);
			}catch(SQLException e){
				createTable(con);
			}
		}finally{
			con.close();
		}
	}

	public List<SavedReport> getList() throws SQLException {
		Connection con = getConnection();
		try {
			return load(con);
		} finally {
			con.close();
		}
	}

	private List<SavedReport> load(Connection con) throws SQLException {
		List<SavedReport> list = new ArrayList<SavedReport>();
		// Newest first. The ID column is fetched but not copied into SavedReport.
		String selectSql = "select * from SAVED_REPORTS order by SAVED_TIME desc";
		PreparedStatement stat = con.prepareStatement(selectSql);
		try{
			ResultSet rs = stat.executeQuery();
			while (rs.next()) {
				SavedReport sr = new SavedReport();
				sr.setFileName(rs.getString("FILE_NAME"));
				sr.setSavedTime(rs.getTimestamp("SAVED_TIME"));
				sr.setDescription(rs.getString("DESCRIPTION"));
				list.add(sr);
			}
		}finally{
			stat.close();
		}
		return list;
	}

	private void createTable(Connection con) throws SQLException {
		Statement stat = con.createStatement();
		String sql = "CREATE TABLE SAVED_REPORTS("
			+ " ID  NUMERIC(18) NOT NULL,"
			+ " FILE_NAME  VARCHAR(1024) NOT NULL,"
			+ " SAVED_TIME TIMESTAMP NOT NULL,"
			+ " DESCRIPTION VARCHAR(250) NOT NULL,"
			+ " PRIMARY KEY (ID)"
			+ ") DEFAULT CHARSET=utf8;";
		stat.execute(sql);
		// DDL is committed here only when auto-commit is off, because with auto-commit on the
		// driver has already committed it.
		if(!con.getAutoCommit()){
			con.commit();
		}
		logger.info("Create table SAVED_REPORTS");
	}

	/**
	 * Shared by all instances. It cycles through 0 to 99, so it fits the two low decimal digits
	 * made by the multiplication below.
	 */
	private static int counter = 0;

	public synchronized void insert(SavedReport report) throws SQLException {
		Connection con = getConnection();
		try{
			String sql = "insert into SAVED_REPORTS(ID, FILE_NAME, SAVED_TIME, DESCRIPTION)" +
					" values(?,?,?,?)";
			PreparedStatement stat = con.prepareStatement(sql);
			try{
				if(counter == 100){
					counter = 0;
				}
				// Example: at 1000 ms with counter 7 the ID is 100007, and counter becomes 8.
				stat.setLong(1, System.currentTimeMillis()*100+counter++);
				stat.setString(2, report.getFileName());
				stat.setTimestamp(3, new Timestamp(report.getSavedTime().getTime()));
				// The 250 matches the DESCRIPTION column width declared in createTable.
				stat.setString(4, truncate(report.getDescription(), 250));
				stat.execute();
				if(!con.getAutoCommit()){
					con.commit();
				}
			}
			finally{
				stat.close();
			}
		}catch(SQLException e){
			// Rollback errors are swallowed so that the original SQLException is the one rethrown.
			try{if(!con.getAutoCommit()){con.rollback();}}catch(Exception ee){}
			throw e;
		}
		finally{
			con.close();
		}
	}

	public void delete(List<SavedReport> reports) throws SQLException {
		Connection con = getConnection();
		try{
			String sql = "delete from SAVED_REPORTS where FILE_NAME=?";
			PreparedStatement stat = con.prepareStatement(sql);
			try{
				// Each report removes every row with its file name. When auto-commit is off, all
				// the deletes are committed together after the loop.
				for(SavedReport report: reports){
					stat.setString(1, report.getFileName());
					stat.execute();
				}
				if(!con.getAutoCommit()){
					con.commit();
				}
			}
			finally{
				stat.close();
			}
		}catch(SQLException e){
			try{if(!con.getAutoCommit()){con.rollback();}}catch(Exception ee){}
			throw e;
		}
		finally{
			con.close();
		}
	}

}
