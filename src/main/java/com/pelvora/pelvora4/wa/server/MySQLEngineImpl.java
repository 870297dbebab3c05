/*
 * Supplies the MySQL data source for AbstractSQLEngine and reads pages of the log table for
 * display. getSQLEngine creates one engine on its first call and returns that engine afterwards,
 * so properties passed to later calls are ignored. getEvents turns each log row into an
 * obj4_unidata. It uses getCountEvents for the total only when a page comes back full.
 */
package com.pelvora.pelvora4.wa.server;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;
import com.pelvora.pelvora4.types.PagingResult;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class MySQLEngineImpl extends AbstractSQLEngine {

	private static Logger logger = Logger.getLogger(MySQLEngineImpl.class);
	
	private static AbstractSQLEngine engine;

	public static AbstractSQLEngine getSQLEngine(Properties props) {
		if (engine == null) {
			engine = new MySQLEngineImpl(props);
		}
		return engine;
	}
	
	protected MySQLEngineImpl(Properties props) {
		super(props);
	}

	/**
	 * Create and return data source
	 */
	@Override
	protected DataSource createDataSource(Properties props) {

		String url = props.getProperty("db.sql.mysql.url", "jdbc:mysql://localhost/pelvora4");
		String username = props.getProperty("db.sql.mysql.user", "root");
		String password = props.getProperty("db.sql.mysql.password", ""); 

		// Only when the URL sets neither useUnicode nor characterEncoding is its query string
		// dropped and replaced by the fixed options, so a URL ending in ?x=1 loses x=1.
		if ( ! url.contains("useUnicode") && ! url.contains("characterEncoding") ) {
			int j = url.indexOf('?');
			if ( j != -1 ) {
				url = url.substring(0, j);
			}
			url = url.concat("?autoReconnect=true"
				+"&useUnicode=true"
				+"&characterEncoding=UTF-8"
			);
		} 
		MysqlDataSource dataSource = new MysqlDataSource();
		dataSource.setUser(username);
		dataSource.setPassword(password);
		dataSource.setURL(url);
		dataSource.setTcpKeepAlive(true);
		try {
			// 30*60*1000 ms is 1,800,000 ms, or 30 minutes; a failure to set it is only logged.
			dataSource.setConnectTimeout(30*60*1000);
		} catch (SQLException e) {
			logger.error(e);
		}
		return dataSource;
	}

	/**
	 * Get objects for portion for paging adapter
	 * @param offset
	 * @param count
	 * @param where
	 * @return
	 * @throws SQLException
	 */
	@Override
	public PagingResult getEvents(int offset, int count, String where) 
						throws SQLException {
		
		Locale locale = Locale.getDefault();
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
		try {
			Connection conn = getConnection();
			try {
				String sql = "select seq, element_id, ts, ekey, owner, message from log ";
				// where is inserted verbatim, so callers pass the filter text without the keyword.
				if ( where != null ) { sql+="where "+where; }
				sql+=" order by ts desc"; 
				PreparedStatement stat = conn.prepareStatement(sql);
				if ( count > 0 ) {
					// offset - 1 skipped rows plus count kept ones always fit within offset +
					// count.
					stat.setMaxRows(offset+count);
				}
				try {
					ResultSet rs = stat.executeQuery();
					Vector<obj4> list = new Vector<obj4>(count);
					int row = 1;
					// Skips offset - 1 rows, so offset is 1-based. The post-increment leaves row
					// at offset + 1, even on the failing test.
					while ( row++ < offset && rs.next() ) {}
					while ( rs.next() ) {
						obj4_unidata u = new obj4_unidata();
						u.setId(rs.getInt("element_id"));
						u.setMod_name(rs.getString("owner"));
						u.setMod_key(rs.getString("ekey"));
						Timestamp ts = rs.getTimestamp("ts");
						if (ts != null) {
							u.setAttribute_name(format.format(ts));
						}
						u.setAttribute_value(rs.getString("message"));
						list.add(u);
						// With offset 3 and count 2, rows 3 and 4 are added and row reaches 5 =
						// offset + count on the second.
						if ( count > 0 && row++ == offset+count ) break;
					}
					rs.close();
					PagingResult ds = new PagingResult();
					ds.setElements(list);
					ds.setOffset(offset);
					// A short page means the end was reached, so the total follows without a count
					// query: offset 3 with one row gives 3.
					if ( list.size() < count ) {
						ds.setTotalLength(offset+list.size()-1);
					} else {
						ds.setTotalLength(getCountEvents(conn, where));
					}
					logger.debug("Load events, size = "+ds.getElements().size()+", filter = "+where);
					return ds;
				} finally {
					stat.close();
				}
			} finally {
				// A close failure is dropped so it cannot replace the result or the original
				// exception.
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		} catch (SQLException e) {
			logger.error("Error when load events", e);
			throw e;
		}
	}

	/**
	 * Uses the same filter as getEvents and expects count(*) to return one row.
	 */
	protected int getCountEvents(Connection conn, String where) throws SQLException {
		String countSql = "select count(*) from log ";
		if ( where != null ) { countSql+= "where "+where; }
		PreparedStatement stat = conn.prepareStatement(countSql);
		try {
			ResultSet rs = stat.executeQuery();
			rs.next();
			return rs.getInt(1);
		} finally {
			stat.close();
		}
	}
	
}
