/*
 * Lists entries from the changes table in time order. The list can be filtered by an inclusive
 * time window and by contract, and each row is mapped onto a ChangeEntry. The connection and
 * statement are closed in finally blocks.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.wa.server.AbstractDAO;
import com.pelvora.pelvora4.types.ChangeEntry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

public class ChangesDAO extends AbstractDAO {
    public ChangesDAO(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * The time filter applies only when both dates are given; a single date is ignored. A
     * contractId of 0 or less means all contracts, and a positive id is inlined as an int literal.
     */
    public List<ChangeEntry> getList(Date startDate, Date endDate, int contractId) throws SQLException {
        List<ChangeEntry> list = new ArrayList<ChangeEntry>();
        String selectSql = "select ts, contract_id, element_type, element_id, action, changes, user, ip from changes";
        String where = "";
        if (startDate != null && endDate != null) where += " ts between ? and ?";
        if (contractId > 0) {
            if (where.length() > 0) where += " and ";
            where += "contract_id=" + contractId;
        }
        if (where.length() > 0) selectSql += " where " + where;
        selectSql += " order by ts";

        Connection con = getConnection();
        try {
            PreparedStatement stat = con.prepareStatement(selectSql);
            try {
                // This condition mirrors the one that built the where clause, so the two
                // timestamps land on parameters 1 and 2 only when their placeholders exist.
                if (startDate != null && endDate != null) {
                    stat.setTimestamp(1, new Timestamp(startDate.getTime()));
                    stat.setTimestamp(2, new Timestamp(endDate.getTime()));
                }
                ResultSet rs = stat.executeQuery();
                while (rs.next()) {
                    ChangeEntry obj = new ChangeEntry();
                    obj.setTime(rs.getTimestamp("ts").getTime());
                    obj.setContractId(rs.getInt("contract_id"));
                    obj.setType(rs.getString("element_type"));
                    obj.setElementId(rs.getInt("element_id"));
                    obj.setAction(rs.getString("action"));
                    obj.setChanges(rs.getString("changes"));
                    obj.setUser(rs.getString("user"));
                    obj.setIp(rs.getLong("ip"));
                    list.add(obj);
                }
            } finally {
                // Closing the statement also closes its result set under JDBC rules.
                stat.close();
            }
        } finally {
            con.close();
        }
        return list;
    }


}
