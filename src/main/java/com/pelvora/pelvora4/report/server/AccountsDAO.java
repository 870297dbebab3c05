/*
 * Reads account operations from the operation table. getOperations lists one account's entries
 * over an optional time window in time order. getAccountBalance sums the amounts recorded before a
 * given hour. Both take a connection from AbstractDAO.getConnection and close their statement and
 * result set in finally blocks.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.wa.server.AbstractDAO;
import com.pelvora.pelvora4.types.AccntEntry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

public class AccountsDAO extends AbstractDAO {

    private static final String selectSql =
            "select * from operation" +
                    " where account_id=?";

    private static final String selectSumAmountSql =
            "select sum(amount) from operation" +
                    " where account_id=? and ts<?";

    public AccountsDAO(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * A null startDate or endDate drops that bound; both bounds are inclusive.
     */
    public List<AccntEntry> getOperations(int accId, Date startDate, Date endDate) throws SQLException {
        List<AccntEntry> result = new ArrayList<AccntEntry>();
        String sql = selectSql;
        if (startDate != null)
            sql += " and ts>=?";
        if (endDate != null)
            sql += " and ts<=?";
        sql += " order by ts";
        PreparedStatement stmt = getConnection().prepareStatement(sql);
        try {
            // The index advances only for clauses that were appended, so bindings line up; with
            // only endDate set, its timestamp goes to parameter 2.
            int i = 1;
            stmt.setInt(i++, accId);
            if (startDate != null)
                stmt.setTimestamp(i++, new Timestamp(startDate.getTime()));
            if (endDate != null)
                stmt.setTimestamp(i++, new Timestamp(endDate.getTime()));
            ResultSet rs = stmt.executeQuery();
            try {
                while (rs.next()) {
                    AccntEntry entry = new AccntEntry(
                            rs.getInt("account_id"),
                            rs.getTimestamp("ts"),
                            rs.getString("user")
                    );
                    entry.setAmount(rs.getDouble("amount"));
                    entry.setDescr(rs.getString("descr"));
                    entry.setPayType(rs.getString("pay_type"));
                    entry.setInvId(rs.getInt("inv_id"));
                    entry.setIp(rs.getLong("ip"));
                    result.add(entry);
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }
        return result;
    }

    /**
     * The date is cut to the start of its hour in the default time zone, keeping the hour, so
     * 14:37:12 becomes 14:00:00. Operations at or after that instant are excluded.
     */
    public double getAccountBalance(int accId, Date date) throws SQLException {
        if (date != null) {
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
                        // A sum over no rows is SQL NULL, which getDouble reads as 0.
                        return round(rs.getDouble(1));
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        }
        // A null date yields a zero balance without querying.
        return 0.;
    }


}
