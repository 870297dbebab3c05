/*
 * Reads, inserts, updates and deletes rows of the invoices table, mapping each row to an Invoice
 * through rsToInvoice so every query fills the same fields. Connections come from getConnection in
 * AbstractDAO. Read methods only close their statement and result set. Each write method ends with
 * commit on success or rollback on failure, both also inherited. Errors from writes reach callers
 * as SQLException, and insert writes the generated key back into the passed Invoice.
 */
package com.pelvora.pelvora4.wa.server;

import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class InvoiceDAO extends AbstractDAO {
    Logger logger = Logger.getLogger(InvoiceDAO.class);

    public InvoiceDAO(DataSource dataSource) {
        super(dataSource);
    }

    private static final String selectAllSql = "select * from invoices where account_id=? order by id desc";

    /**
     * Collects every invoice of one account in the order set by selectAllSql, and an account with
     * no invoices yields an empty list rather than null. The result set and the statement are each
     * closed in their own finally, so both are released even when mapping a row throws.
     */
    public List<Invoice> getInvoices(int accId) throws SQLException {
        List<Invoice> result = new ArrayList<Invoice>();
        PreparedStatement stmt = getConnection().prepareStatement(selectAllSql);
        try {
            stmt.setInt(1, accId);
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    Invoice invoice = rsToInvoice(rs);
                    result.add(invoice);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return result;
    }

    private static final String selectSql = "select * from invoices where id=?";

    /**
     * Returns the single invoice with this id, or null when no row matches, so callers must check
     * for null instead of catching an exception.
     */
    public Invoice getInvoice(int id) throws SQLException {
        PreparedStatement stmt = getConnection().prepareStatement(selectSql);
        try {
            stmt.setInt(1, id);
            ResultSet rs = stmt.executeQuery();
            try {
                if (rs.next()) {
                    return rsToInvoice(rs);
                } else {
                    return null;
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
    }

    /**
     * Builds an Invoice from the current row only, so the caller must already have moved the
     * cursor with next(). A SQL NULL pay_date reaches setPayDate as null, since getTimestamp
     * returns null for it.
     */
    private Invoice rsToInvoice(ResultSet rs) throws SQLException {
        Invoice invoice = new Invoice(rs.getInt("id"));
        invoice.setAccountId(rs.getInt("account_id"));
        invoice.setAmount(rs.getDouble("amount"));
        invoice.setDescr(rs.getString("descr"));
        // When PaymentMethod.byName returns null for the stored pay_type name, the setter is
        // skipped and the invoice keeps the method it got from its constructor.
        PaymentMethod method = PaymentMethod.byName(rs.getString("pay_type"));
        if (method != null) {
            invoice.setMethod(method);
        }
        invoice.setDate(rs.getTimestamp("create_date"));
        invoice.setPayDate(rs.getTimestamp("pay_date"));
        invoice.setStatus(rs.getInt("status"));
        invoice.setUser(rs.getString("user"));
        invoice.setIp(rs.getLong("ip"));
        return invoice;
    }

    private static final String updateSql = "update invoices set status=?, pay_date=? where id=?";
    /**
     * Same update as updateSql plus the amount column, used by the four-argument changePayment.
     */
    private static final String updateAPaymentSql = "update invoices set status=?, pay_date=?, amount=? where id=?";

    /**
     * Sets status, pay date and amount in one statement. Any exception, including an SQLException,
     * triggers a rollback and is rethrown wrapped in a new SQLException. Commit runs only after
     * the statement has executed and closed without error.
     */
    public void changePayment(int id, int status, long payDate, double amount) throws SQLException {
        Connection conn = getConnection();
        PreparedStatement stmt = conn.prepareStatement(updateAPaymentSql);
        try {
            stmt.setInt(1, status);
            // A payDate of 0 or less stores SQL NULL, so changePayment(7, s, 0, 10.0) clears
            // pay_date. A positive value is taken as epoch milliseconds.
            stmt.setTimestamp(2, payDate > 0 ? new Timestamp(payDate) : null);
            stmt.setDouble(3, amount);
            stmt.setInt(4, id);
            stmt.executeUpdate();
        } catch (Exception e) {
            rollback(conn);
            throw new SQLException(e);
        } finally {
            stmt.close();
        }
        commit(conn);
    }

    /**
     * Variant that leaves amount untouched, with the same payDate rule and the same
     * rollback-and-wrap handling as the four-argument overload.
     */
    public void changePayment(int id, int status, long payDate) throws SQLException {
        Connection conn = getConnection();
        PreparedStatement stmt = conn.prepareStatement(updateSql);
        try {
            stmt.setInt(1, status);
            stmt.setTimestamp(2, payDate > 0 ? new Timestamp(payDate) : null);
            stmt.setInt(3, id);
            stmt.executeUpdate();
        } catch (Exception e) {
            rollback(conn);
            throw new SQLException(e);
        } finally {
            stmt.close();
        }
        commit(conn);
    }

    /**
     * Inserts a new invoice and returns its database-generated id, also stored into the invoice
     * through setId. Status and pay_date are not in the column list, so this method does not write
     * them.
     */
    public int insert(Invoice invoice) throws SQLException {
        Connection conn = getConnection();
        try {
            String query = "insert into invoices(create_date, amount, account_id, pay_type, descr, user, ip)" +
                    " values(?,?,?,?,?,?,?)";

            PreparedStatement stmt = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            try {
                // invoice.getDate() must be non-null, and its millisecond time becomes
                // create_date.
                stmt.setTimestamp(1, new Timestamp(invoice.getDate().getTime()));
                stmt.setDouble(2, invoice.getAmount());
                stmt.setInt(3, invoice.getAccountId());
                stmt.setString(4, invoice.getMethod().getName());
                // Description and user go through Utils.truncate with limits of 200 and 64 before
                // binding.
                stmt.setString(5, Utils.truncate(invoice.getDescr(), 200));
                stmt.setString(6, Utils.truncate(invoice.getUser(), 64));
                stmt.setLong(7, invoice.getIp());
                stmt.execute();
                ResultSet rs = stmt.getGeneratedKeys();
                // Expects one generated-key row and takes the new id from its first column.
                rs.next();
                int id = rs.getInt(1);
                rs.close();
                invoice.setId(id);
                // Commit sits inside the try, so a failure while reading the key leads to a
                // rollback instead of a commit.
                commit(conn);
                return id;
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            rollback(conn);
            throw e;
        } catch (Exception e) {
            rollback(conn);
            throw new SQLException(e);
        }
    }

    private static final String deleteSql = "delete from invoices where id=?";

    /**
     * Deletes by id and commits. An id with no row affects nothing and still commits without
     * error.
     */
    public void delete(int id) throws SQLException {
        Connection conn = getConnection();
        try {
            PreparedStatement stmt = conn.prepareStatement(deleteSql);
            try {
                stmt.setInt(1, id);
                stmt.executeUpdate();
                commit(conn);
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            rollback(conn);
            throw e;
        } catch (Exception e) {
            rollback(conn);
            throw new SQLException(e);
        }
    }

    /**
     * Lists invoices created strictly between startDate and endDate, oldest first, and both dates
     * must be non-null. An account_id of 0 drops the account filter, so invoices of every account
     * are returned. The bounds are written into the SQL text as Timestamp strings. For account 5
     * the text reads where account_id=5 and create_date>'start' and create_date<'end' order by
     * create_date.
     */
    public List<Invoice> getInvoices(int account_id, Date startDate, Date endDate) throws SQLException {
        List<Invoice> result = new ArrayList<Invoice>();
        String sql = "select * from invoices where ";
        if (account_id != 0) {
            sql += "account_id=" + account_id + " and ";
        }
        sql += "create_date>'" + new Timestamp(startDate.getTime()) +
                "' and create_date<'" + new Timestamp(endDate.getTime()) +
                "' order by create_date";
        PreparedStatement stmt = getConnection().prepareStatement(sql);
        try {
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    Invoice invoice = rsToInvoice(rs);
                    result.add(invoice);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return result;
    }

}
