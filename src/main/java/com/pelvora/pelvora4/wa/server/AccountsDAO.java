/*
 * Reads and writes rows of the operation table, where each row is an account operation with a
 * timestamp, amount, status and payment type. Both getOperations methods build a WHERE clause from
 * only the filters supplied, bind parameters in the order the clauses were added, and map each row
 * through rsToEntry. changeStatus either updates the stored status codes or, for rejected, hands
 * off to rejected, which inserts a negated reversal row for each operation through insert. Both
 * paths finish with commit or rollback. Statuses are stored as PaymentStatus ordinals, so
 * reordering that enum changes what stored rows mean.
 */
package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.PaymentStatus;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class AccountsDAO extends AbstractDAO {
	
	Logger logger = Logger.getLogger(AccountsDAO.class);
	
	private static final String selectSql = "select * from operation";

	private static final String updateStatusSql = "update operation set stat=? where id=?";

	private static final String selectSumAmountSql = "select sum(amount) from operation where account_id=? and ts<?";

	public AccountsDAO(DataSource dataSource) {
		super(dataSource);
	}
	
	/**
	 * An accId of zero or less, or a null date, drops that filter; with no filters every operation
	 * is returned, ordered by ts. Both date bounds are inclusive.
	 */
	public List<AccntEntry> getOperations(int accId, Date startDate, Date endDate) throws SQLException {
		List<AccntEntry> result = new ArrayList<AccntEntry>();
		
		String sql = selectSql;
		String where = "";
		if (accId > 0) {
			where += "account_id=?";
		}
		
		if (startDate != null) {
			if (where.length() > 0)
				where += " and ";
			where += "ts>=?";
		}
		
		if (endDate != null) {
			if (where.length() > 0)
				where += " and ";
			where += "ts<=?";
		}

		if (where.length() > 0) {
			sql += " where " + where;
		}
		
		sql += " order by ts";
		
		PreparedStatement stmt = getConnection().prepareStatement(sql);
		try {
			// The index only advances for filters that were added, matching the clause order
			// above; e.g. accId 0 with both dates binds the start date to 1 and the end date to 2.
			int i = 1;
			if (accId > 0)
				stmt.setInt(i++, accId);
			
			if (startDate != null)
				stmt.setTimestamp(i++, new Timestamp(startDate.getTime()));
			
			if (endDate != null)
				stmt.setTimestamp(i++, new Timestamp(endDate.getTime()));
			
			ResultSet rs = stmt.executeQuery();
			
			try {
				while (rs.next()) {
					AccntEntry entry = rsToEntry(rs);
					result.add(entry);
				}
			}
			finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return result;
	}

	protected AccntEntry rsToEntry(ResultSet rs) throws SQLException {
		AccntEntry entry = new AccntEntry(rs.getInt("account_id"), rs.getTimestamp("ts"), rs
				.getString("user"));
		entry.setId(rs.getInt("id"));
		entry.setAmount(rs.getDouble("amount"));
		entry.setDescr(rs.getString("descr"));
		entry.setInvId(rs.getInt("inv_id"));
		entry.setIp(rs.getLong("ip"));
		entry.setPayType(rs.getString("pay_type"));
		// The stat column is read as an index into PaymentStatus.values(), the reverse of the
		// ordinal() written by changeStatus and insert.
		entry.setStatus(PaymentStatus.values()[rs.getInt("stat")]);
		return entry;
	}

	/**
	 * 
	 * @param type -- pay_type
	 * @throws SQLException 
	 */
	public List<AccntEntry> getOperations(String type, Date startDate,
			Date endDate) throws SQLException {
		List<AccntEntry> result = new ArrayList<AccntEntry>();
		
		String sql = selectSql;
		String where = "";
		// "internal" also matches rows whose pay_type is null or empty; any other value is bound
		// to the pay_type=? parameter below.
		if ("internal".equals(type))
			where += "(pay_type is null or pay_type='' or pay_type='internal')";
		else
			where += "pay_type=?";
		
		if (startDate != null) {
			if (where.length() > 0)
				where += " and ";
			where += "ts>=?";
		}
		
		if (endDate != null) {
			if (where.length() > 0)
				where += " and ";
			where += "ts<=?";
		}

		// The pay_type clause is always added in this method, so this condition always holds.
		if (where.length() > 0) {
			sql += " where " + where;
		}
		
		sql += " order by ts";
		
		PreparedStatement stmt = getConnection().prepareStatement(sql);
		try {
			int i = 1;
			if (!"internal".equals(type))
				stmt.setString(i++, type);
			
			if (startDate != null)
				stmt.setTimestamp(i++, new Timestamp(startDate.getTime()));
			
			if (endDate != null)
				stmt.setTimestamp(i++, new Timestamp(endDate.getTime()));
			
			ResultSet rs = stmt.executeQuery();
			
			try {
				while (rs.next()) {
					AccntEntry entry = rsToEntry(rs);
					result.add(entry);
				}
			}
			finally {
				rs.close();
			}
		} finally {
			stmt.close();
		}
		return result;
	}

	/**
	 * Returns 0 for a null date. Otherwise it sums amounts strictly before the date cut back to
	 * the start of its hour in the JVM default time zone; e.g. 14:37:12.500 becomes 14:00:00.000,
	 * so operations from 14:00 onward are left out.
	 */
	public double getAccountBalance(int accId, Date date) throws SQLException {
		if (date == null)
			return 0;
		
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		
		PreparedStatement stmt = getConnection().prepareStatement(selectSumAmountSql);
		try {
			stmt.setInt(1, accId);
			stmt.setTimestamp(2, new Timestamp(c.getTimeInMillis()));
			
			ResultSet rs = stmt.executeQuery();
			
			try {
				if (rs.next()) {
					// SUM over no matching rows gives SQL NULL, which getDouble reads as 0.
					return round(rs.getDouble(1));
				}
			}
			finally {
				rs.close();
			}
		}finally {
			stmt.close();
		}
		return 0;
	}

	/**
	 * Меняет статус операций
	 * @param list -- операции
	 * @param ps -- статус
	 * @throws SQLException
	 */
	public void changeStatus(List<AccntEntry> list, PaymentStatus ps) throws SQLException {
		// A rejection leaves the original rows unchanged and is handled entirely by rejected,
		// which writes compensating rows.
		if (ps == PaymentStatus.rejected) {
			rejected(list);
			return;
		}
		Connection conn = getConnection();
		PreparedStatement stmt = conn.prepareStatement(updateStatusSql);
		try {
			for (AccntEntry entry : list) {
				// The in-memory entry gets its new status before its row is updated, so after a
				// failure some entries can show the new status even though the database was rolled
				// back.
				entry.setStatus(ps);
				stmt.setInt(1, ps.ordinal());
				stmt.setInt(2, entry.getId());
				stmt.executeUpdate();
			}
		}
		catch(Exception e){
			rollback(conn);
			throw new SQLException(e);
		}finally {
			stmt.close();
		}
		commit(conn);
	}

	public void rejected(List<AccntEntry> list) throws SQLException {
		Connection conn = getConnection();
		try {
			for (AccntEntry entry : list) {
				// Each reversal is dated now and copies the user, ip, account and description. It
				// negates the amount so the original and the reversal sum to zero, and stores the
				// original operation id in inv_id.
				AccntEntry newEntry = new AccntEntry();
				newEntry.setDate(new Date());
				newEntry.setStatus(PaymentStatus.rejected);
				newEntry.setInvId(entry.getId());
				newEntry.setUser(entry.getUser());
				newEntry.setIp(entry.getIp());
				newEntry.setAccId(entry.getAccId());
				newEntry.setAmount(-entry.getAmount());
				newEntry.setDescr(entry.getDescr());
				
				insert(conn, newEntry);
			}
		}
		catch(Exception e){
			rollback(conn);
			throw new SQLException(e);
		}
		commit(conn);
	}
	
	public void insert(Connection conn, AccntEntry entry) throws SQLException {
		try {
			String query = "insert into operation(ts, account_id, inv_id, amount, descr, stat, user, ip) values"
					+ "(?,?,?,?,?,?,?,?)";
			PreparedStatement stmt = conn.prepareStatement(query);
			
			try {
				stmt.setTimestamp(1, new Timestamp(entry.getDate().getTime()));
				stmt.setInt(2, entry.getAccId());
				stmt.setInt(3, entry.getInvId());
				stmt.setDouble(4, entry.getAmount());
				stmt.setString(5, Utils.truncate(entry.getDescr(), 200));
				stmt.setInt(6, entry.getStatus().ordinal());
				stmt.setString(7, Utils.truncate(entry.getUser(), 64));
				stmt.setLong(8, entry.getIp());
				stmt.execute();
			}
			finally {
				stmt.close();
			}
		}
		catch(SQLException e) {
			throw e;
		}
		catch(Exception e) {
			throw new SQLException(e);
		}
	}
}
