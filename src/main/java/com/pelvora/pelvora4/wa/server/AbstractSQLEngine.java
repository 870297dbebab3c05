/*
 * Holds one DataSource that a subclass builds from configuration properties, and hands out
 * connections and DAOs on top of it. The constructor calls the abstract createDataSource, so an
 * override runs before the subclass's own field initializers and cannot rely on them. Each DAO
 * getter creates its DAO on first call with the shared DataSource and returns that same instance
 * afterwards. getDistinctValues opens and closes its own connection.
 */
package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.types.PagingResult;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Properties;
import java.util.TreeSet;

import javax.sql.DataSource;

public abstract class AbstractSQLEngine {

	private DataSource dataSource;
	
	private MessageDAO messageDAO;
	
	private AccountsDAO accountsDAO;
	
	private InvoiceDAO invoiceDAO;
	
	public AbstractSQLEngine(Properties props) {
		dataSource = createDataSource(props);
	}
	
	protected abstract DataSource createDataSource(Properties props);

	public DataSource getDataSource() {
		return dataSource;
	}
	
	public Connection getConnection() throws SQLException {
		return dataSource.getConnection();
	}

	public abstract PagingResult getEvents(int offset, int limit, String filter) throws SQLException;
	
	/**
	 * Returns the non-null values of one column as strings, with duplicates removed and sorted by
	 * the TreeSet; e.g. the values 3, null, 1, 3 yield [1, 3]. The table and field names are
	 * placed into the SQL text exactly as passed.
	 */
	public Collection<String> getDistinctValues(String table, String field) throws SQLException {
		Connection conn = getConnection();
		try {
			Statement stat = conn.createStatement();
			try {
				TreeSet<String> result = new TreeSet<String>();
				ResultSet rs = stat.executeQuery("select distinct " + field + " from " + table);
				while (rs.next()) {
					Object value = rs.getObject(1);
					if (value != null)
						result.add(value.toString());
				}
				rs.close();
				return result;
			} finally {
				stat.close();
			}
		}
		finally {
			// A failure while closing is ignored, so it cannot replace the returned result or an
			// exception already thrown.
			try{conn.close();}catch(SQLException e){}
		}
	}

	public MessageDAO getMessageDAO() throws SQLException {
		if (messageDAO == null)
			messageDAO = new MessageDAO(getDataSource());
		return messageDAO;
	}
	
	public AccountsDAO getAccountsDAO() throws SQLException {
		if (accountsDAO == null)
			accountsDAO = new AccountsDAO(getDataSource());
		return accountsDAO;
	}
		
	public InvoiceDAO getInvoiceDAO() throws SQLException {
		if (invoiceDAO == null)
			invoiceDAO = new InvoiceDAO(getDataSource());
		return invoiceDAO;
	}
}
