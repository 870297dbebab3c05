/*
 * check probes QRTZ_LOCKS. Only when that query fails does it read the Quartz MySQL script from
 * the JobStoreTX class's resources, run it statement by statement and commit.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.wa.server.AbstractDAO;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.quartz.impl.jdbcjobstore.JobStoreTX;

/**
 * Creates the QRTZ_ tables of the Quartz job store in MySQL/MariaDB when they are missing, from
 * the script the Quartz jar ships.
 */
public class SchedullerDAO extends AbstractDAO {
	static Logger logger = Logger.getLogger(SchedullerDAO.class);

	public SchedullerDAO(DataSource dataSource) {
		super(dataSource);
	}

	public void check() throws Exception {
		Connection con = getConnection();
		try {
			Statement stat = con.createStatement();
			try {
				// A successful count means the tables exist. The return still passes through the
				// finally block that closes the connection.
				stat.executeQuery("select count(*) from QRTZ_LOCKS").close();
				return;
			} catch (SQLException e) {
				logger.info("Creating the QRTZ_ tables");
			}
			String script;
			try (InputStream in = JobStoreTX.class.getResourceAsStream("tables_mysql_innodb.sql")) {
				script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Lines starting with '#' are removed before splitting at ';'. Blank pieces and the
			// script's own COMMIT are skipped, because commit(con) ends the work.
			for (String sql : script.replaceAll("(?m)^#.*$", "").split(";")) {
				if (sql.trim().length() > 0 && !sql.trim().equalsIgnoreCase("commit")) stat.execute(sql);
			}
			commit(con);
			stat.close();
		} finally {
			con.close();
		}
	}
}
