/*
 * Reads the extactionlog table. One overload counts entries in a time window. The other returns up
 * to 1000 time-ordered entries, optionally narrowed to one ds_id and a list of unit ids. Both
 * require non-null dates and close the connection and statement in finally blocks.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.wa.server.AbstractDAO;
import com.pelvora.pelvora4.types.EACRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import javax.sql.DataSource;

public class ExternalActionDAO extends AbstractDAO {
    public ExternalActionDAO(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Both dates are required and the window is inclusive; count(*) always returns one row, so an
     * empty window gives 0.
     */
    public long getRecords(Date startDate, Date endDate) throws SQLException {
        String selectSql = "select count(*) from extactionlog where ts between ? and ?";
        long res = 0;

        Connection con = getConnection();
        try {
            PreparedStatement stat = con.prepareStatement(selectSql);
            try {
                stat.setTimestamp(1, new java.sql.Timestamp(startDate.getTime()));
                stat.setTimestamp(2, new java.sql.Timestamp(endDate.getTime()));
                ResultSet rs = stat.executeQuery();
                rs.first();
                res = rs.getLong(1);
            } finally {
                stat.close();
            }
        } finally {
            con.close();
        }
        return res;

    }

    /**
     * A ds_id of 0 means no data-source filter; a non-zero value is inlined as an int literal. A
     * null unit_list means no unit filter.
     */
    public Vector<EACRecord> getRecords(Date startDate, Date endDate, int ds_id, String unit_list) throws SQLException {
        Vector<EACRecord> records = new Vector<EACRecord>();
        String ds_clause = "";
        String contract_clause = "";
        String[] units = new String[0];
        if (ds_id != 0) {
            ds_clause = "ds_id=" + ds_id + " AND ";
        }
        if (unit_list != null) {
            // one bound placeholder per comma-separated unit id
            units = unit_list.split(",");
            // For "5, 7" this builds "unit_id IN (?,?)", and the loop below binds "5" and "7"
            // after trimming. An empty string still yields one placeholder bound to "".
            StringBuilder marks = new StringBuilder();
            for (int k = 0; k < units.length; k++) {
                if (k > 0) marks.append(",");
                marks.append("?");
            }
            contract_clause = "unit_id IN (" + marks + ") AND ";
        }
        // Rows are read below by column position: 1 ds_id, 2 ts in Unix seconds, 3
        // remote_agent_ip, 4 command, 5 unit_id, 6 unit_ip, 7 unit_maskbits.
        String selectSql = "select ds_id, unix_timestamp(ts), remote_agent_ip, command, unit_id, unit_ip, unit_maskbits from extactionlog where " +
                ds_clause +
                contract_clause +
                " ts between ? and ? order by ts limit 1000";

        Connection con = getConnection();
        try {
            PreparedStatement stat = con.prepareStatement(selectSql);
            try {
                // Unit ids are bound first, then the two timestamps, matching their order in the
                // SQL text.
                int idx = 1;
                for (String unit : units) {
                    stat.setString(idx++, unit.trim());
                }
                stat.setTimestamp(idx++, new java.sql.Timestamp(startDate.getTime()));
                stat.setTimestamp(idx, new java.sql.Timestamp(endDate.getTime()));
                ResultSet rs = stat.executeQuery();
                while (rs.next()) {
                    int am = rs.getInt(5);
                    // Rows with unit_id 0 are dropped after the 1000-row limit, so fewer than 1000
                    // records may return even when more rows match.
                    if (am == 0) {
                        continue;
                    }


                    // Unix seconds are multiplied by 1000 to get Date milliseconds.
                    EACRecord r = new EACRecord(rs.getInt(1), new Date(rs.getLong(2) * 1000), rs.getLong(3), rs.getString(4), rs.getInt(5), rs.getLong(6), rs.getInt(7));

                    records.add(r);
                }
            } finally {
                stat.close();
            }
        } finally {
            con.close();
        }
        return records;
    }
}
