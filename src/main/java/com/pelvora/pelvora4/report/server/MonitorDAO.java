/*
 * Reads and prunes rows of the monitor table for traffic reports. Each query method builds its SQL
 * by appending filter clauses to a where string, adding " and " only when something is already
 * there, then runs it as a prepared statement whose only bound parameters are the two timestamps
 * of the optional time range. Rows become obj4_monitorinfo objects, either inline or through
 * rsToSumObj and rsToObj, and tags in the URL queries pass through normalizeUrl. Every method
 * opens its own connection and closes the statement and connection in finally blocks.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.wa.server.AbstractDAO;
import com.pelvora.pelvora4.types.obj4_monitorinfo;

import java.net.IDN;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class MonitorDAO extends AbstractDAO {
	
	
	public MonitorDAO(DataSource dataSource) {
		super(dataSource);
	}
	
	
	/**
	 * Sums bytes per account unit, address pair and direction. A positive localIp replaces the
	 * account-unit filter rather than narrowing it, and remoteIp, dsId and port apply only when
	 * positive or non-empty. When startDate is set, endDate must be non-null too, because both are
	 * bound.
	 */
	public List<obj4_monitorinfo> getList(Date startDate, Date endDate, int[] acctunitId, long localIp, long remoteIp, int dsId, String port) throws SQLException {
		List<obj4_monitorinfo> list = new ArrayList<obj4_monitorinfo>();
		String selectSql = "select sum(bytes) bytes, acctunit_id, src_ip, dst_ip, direction from monitor ";
		String where = "";
											
		if (startDate != null) 
			where += " ts between ? and ? ";
		
		if (localIp > 0) {
			if (where.length() > 0)
				where += " and ";
			where += "(src_ip=" + localIp + " or dst_ip=" + localIp + ")";
		}
		else if (acctunitId != null  &&  acctunitId.length > 0) {
			// The loop has no exit test of its own and stops after writing the last index, which
			// the non-empty check makes reachable; for {3, 7} the result is "(3,7)".
			StringBuilder b = new StringBuilder("(");
			for (int i = 0, iMax = acctunitId.length - 1; ; i++) {
			        b.append(acctunitId[i]);
			        if (i == iMax)
			            break;
			        b.append(",");
			}
			b.append(')'); 					
										
			if (where.length() > 0)
				where += " and ";
			where += "acctunit_id in " + b.toString();
		}
		
		if (remoteIp > 0) {
			if (where.length() > 0)
			where += " and ";
			where += "(src_ip=" + remoteIp + " or dst_ip=" + remoteIp + ")";
		}
		
		if (dsId > 0) {
			if (where.length() > 0)
				where += " and ";
			
			where += "ds_id=" + dsId;
		}
		
		if (port != null && port.length() > 0) {
			if (where.length() > 0)
				where += " and ";
			
			// The same port list is matched against either end of the flow, so "80" becomes
			// "((src_port=80) or (dst_port=80))".
			String w1 = getPortWhere("src_port", port);
			String w2 = getPortWhere("dst_port", port);
			where += "(" + w1 + " or " + w2 + ")";
		}

		if (where.length() > 0)
			selectSql += " where " + where;

		// "order by 1" sorts by the first selected column, the summed bytes, largest first.
		selectSql += " group by acctunit_id, src_ip, dst_ip, direction order by 1 desc";
		Logger.getLogger(MonitorDAO.class).debug("getList: " + selectSql);
		
		Connection con = getConnection();
		try {
			PreparedStatement stat = con.prepareStatement(selectSql);
			try {
				// Parameters 1 and 2 exist in the SQL only when the time clause was added, so
				// binding must repeat the same startDate test.
				if (startDate != null) {
					stat.setTimestamp(1, new Timestamp(startDate.getTime()));
					stat.setTimestamp(2, new Timestamp(endDate.getTime()));
				}
				ResultSet rs = stat.executeQuery();
				while(rs.next()){
					list.add(rsToSumObj(rs));
				}
			}
			finally {
				stat.close();
			}
		}
		finally {
			con.close();
		}
		return list;
	}
	
	
	
	
	/**
	 * Counts rows per tag, account unit, address pair and direction, skipping empty tags. Because
	 * the where text starts with the tag test, it is never empty and every later clause gets an "
	 * and " prefix. The count is stored in the packets field.
	 */
	public List<obj4_monitorinfo> getUrlList(Date startDate, Date endDate, int[] acctunitId) throws SQLException {
		List<obj4_monitorinfo> list = new ArrayList<obj4_monitorinfo>();
		String selectSql = "select count(*) num, tags, acctunit_id, src_ip, dst_ip, direction from monitor ";
		String where = " tags!=''";
											
		if (startDate != null) 
			where += " and ts between ? and ? ";
		
		if (acctunitId != null  &&  acctunitId.length > 0) {
			StringBuilder b = new StringBuilder("(");
			for (int i = 0, iMax = acctunitId.length - 1; ; i++) {
			        b.append(acctunitId[i]);
			        if (i == iMax)
			            break;
			        b.append(",");
			}
			b.append(')'); 					
										
			if (where.length() > 0)
				where += " and ";
			where += "acctunit_id in " + b.toString();
		}

		if (where.length() > 0)
			selectSql += " where " + where;

		selectSql += " group by tags,acctunit_id,src_ip,dst_ip,direction";
		Logger.getLogger(MonitorDAO.class).debug("getUrlList: " + selectSql);
		
		Connection con = getConnection();
		try {
			PreparedStatement stat = con.prepareStatement(selectSql);
			try {
				if (startDate != null) {
					stat.setTimestamp(1, new Timestamp(startDate.getTime()));
					stat.setTimestamp(2, new Timestamp(endDate.getTime()));
				}
				ResultSet rs = stat.executeQuery();
				while(rs.next()){
					obj4_monitorinfo obj = new obj4_monitorinfo();
					
					obj.setTags(normalizeUrl(rs.getString("tags")));
					obj.setPackets(rs.getInt("num"));
					obj.setAcctunit_id(rs.getInt("acctunit_id"));
					obj.setIp_src(rs.getLong("src_ip"));
					obj.setIp_dst(rs.getLong("dst_ip"));
					obj.setDirection(rs.getInt("direction"));

					list.add(obj);
				}
			}
			finally {
				stat.close();
			}
		}
		finally {
			con.close();
		}
		return list;
	}
	
	/**
	 * Works like getUrlList but drops the destination address from the grouping and orders by
	 * count, largest first, so the destination field of each result stays unset.
	 */
	public List<obj4_monitorinfo> getServicesByUrl(String url, Date startDate, Date endDate, int[] acctunitId)  throws SQLException {
		List<obj4_monitorinfo> list = new ArrayList<obj4_monitorinfo>();
		String selectSql = "select count(*) num, tags, acctunit_id, src_ip, direction from monitor ";
		String where = " tags!=''";
											
		if (startDate != null) 
			where += " and ts between ? and ? ";
		
		if (acctunitId != null  &&  acctunitId.length > 0) {
			StringBuilder b = new StringBuilder("(");
			for (int i = 0, iMax = acctunitId.length - 1; ; i++) {
			        b.append(acctunitId[i]);
			        if (i == iMax)
			            break;
			        b.append(",");
			}
			b.append(')'); 					
										
			if (where.length() > 0)
				where += " and ";
			where += "acctunit_id in " + b.toString();
		}

		if (where.length() > 0)
			selectSql += " where " + where;

		selectSql += " group by tags,acctunit_id,src_ip, direction order by 1 desc";
		
		Connection con = getConnection();
		try {
			PreparedStatement stat = con.prepareStatement(selectSql);
			try {
				if (startDate != null) {
					stat.setTimestamp(1, new Timestamp(startDate.getTime()));
					stat.setTimestamp(2, new Timestamp(endDate.getTime()));
				}
				ResultSet rs = stat.executeQuery();
				while(rs.next()){
					obj4_monitorinfo obj = new obj4_monitorinfo();
					obj.setTags(normalizeUrl(rs.getString("tags")));
					obj.setPackets(rs.getInt("num"));
					obj.setAcctunit_id(rs.getInt("acctunit_id"));
					obj.setIp_src(rs.getLong("src_ip"));
					obj.setDirection(rs.getInt("direction"));
					
					list.add(obj);
				}
			}
			finally {
				stat.close();
			}
		}
		finally {
			con.close();
		}
		return list;
	}
	
	/**
	 * Removes rows older than endDate for the given account units and returns the number deleted.
	 * An empty set returns 0 without opening a connection. The change is committed through the
	 * inherited commit before the connection closes.
	 */
	public int delete(Date endDate, Set<Integer> acctunitId) throws SQLException {
		int result = 0;
		if (acctunitId.isEmpty()) return result;
		StringBuilder accts = new StringBuilder();
		for(int acctunit : acctunitId) {
			accts.append(acctunit).append(',');
		}
		// Drops the trailing comma, so {4, 9} gives "4,9" in set iteration order.
		if(accts.length() > 0) {
			accts.deleteCharAt(accts.length() - 1);
		}		
		
		String sql = "delete from monitor where ts<? and acctunit_id in (" + accts + ")";
				
        Connection con = getConnection();
        try {
            PreparedStatement stat = con.prepareStatement(sql);
            try {
            	stat.setTimestamp(1, new Timestamp(endDate.getTime()));
                result = stat.executeUpdate();
                commit(con);
            }
            finally {
                stat.close();
            }
        }
        finally {
            con.close();
        }
        return result;
		
	}
	

	/**
	 * Turns a comma-separated port list into a parenthesised or-condition on one column. For
	 * src_port, "80,1000-2000" gives "(src_port=80 or src_port between 1000 and 2000)". A leading
	 * dash, as in "-5", has dashIndex 0 and takes the equality branch, giving "src_port=5".
	 */
	private String getPortWhere(String field, String port) {
		String where = "";
		String[] ports = port.split(",");
	
		for (String p : ports) {
			if (where.length() > 0)
				where += " or ";
			int dashIndex = p.indexOf('-');
			if (dashIndex > 0) {
				// keep only digits so the port text cannot alter the query
				String p1 = p.substring(0, dashIndex).replaceAll("[^0-9]", "");
				String p2 = p.substring(dashIndex + 1).replaceAll("[^0-9]", "");
				
				where += field + " between " + p1 + " and " + p2;
			}
			else 
				where += field + "=" + p.replaceAll("[^0-9]", "");
		}
		where = "(" + where + ")";
		return where;
	}

	
	
	/**
	 * Maps a grouped getList row; the summed bytes are read as long and narrowed to int for the
	 * setter.
	 */
	private obj4_monitorinfo rsToSumObj(ResultSet rs) throws SQLException {
		obj4_monitorinfo obj = new obj4_monitorinfo();
		obj.setAcctunit_id(rs.getInt("acctunit_id"));
		obj.setBytes((int) rs.getLong("bytes"));
		obj.setIp_src(rs.getLong("src_ip"));
		obj.setIp_dst(rs.getLong("dst_ip"));
		obj.setDirection(rs.getInt("direction"));
		return obj;
		
	}
	
	/**
	 * Maps one raw getFlows row, reading every selected column; tags are copied as stored, without
	 * normalizeUrl.
	 */
	private obj4_monitorinfo rsToObj(ResultSet rs) throws SQLException {
		obj4_monitorinfo obj = new obj4_monitorinfo();
		obj.setTs(rs.getTimestamp("ts"));
		obj.setBytes(rs.getInt("bytes"));
		obj.setPackets(rs.getInt("packets"));
		obj.setIp_proto(rs.getInt("proto"));
		obj.setIp_src(rs.getLong("src_ip"));
		obj.setIp_dst(rs.getLong("dst_ip"));
		obj.setSrc_port(rs.getInt("src_port"));
		obj.setDst_port(rs.getInt("dst_port"));
		obj.setDirection(rs.getInt("direction"));
		obj.setTags(rs.getString("tags"));
		
		return obj;
	}
	
	
	/**
	 * Null gives "". If "url:" occurs, the text is kept from five characters past its start. A dot
	 * is prefixed before IDN.toUnicode and the first character of the result removed again; any
	 * exception leaves "".
	 */
	public static String normalizeUrl(String tag) {
		if(tag == null)
			return "";
		
		int i = tag.indexOf("url:"); 
		if(i >= 0) {
			tag = tag.substring(i + 5);
		}

		String ds = "";
		try {
			ds = IDN.toUnicode("." + tag).substring(1);
		} catch (Exception x) {
		}
		
		return ds;
		
	}

	/**
	 * Converts the other way with IDN.toASCII; on failure it logs the input at debug level and
	 * returns ".".
	 */
	public static String denormalizeUrl(String tag) {
		String ds = "";
		try {
			ds = IDN.toASCII(tag);
		} catch (Exception x) {
			Logger.getLogger(MonitorDAO.class).debug("denormalizeUrl err on: ["+tag+"]");
			ds = ".";
		}
		return ds;
	}
	
	/**
	 * Returns raw rows in ascending time order, capped by recordCount, which is written directly
	 * into the limit clause. The filter rules match getList, including the precedence of localIp
	 * over acctunitId.
	 */
	public List<obj4_monitorinfo> getFlows(Date startDate, Date endDate, 
			int[] acctunitId, long localIp, long remoteIp, int ds_id, String port, int recordCount) throws SQLException {
		List<obj4_monitorinfo> list = new ArrayList<obj4_monitorinfo>();
        String selectSql = "select ts, bytes, packets, proto, src_ip, dst_ip, src_port, dst_port, direction, tags from monitor ";
        String where = "";
        if(startDate != null) {
            where += " ts between ? and ? ";
        }
        if(localIp > 0) {
            if(where.length() > 0)
                where += " and ";
            where += "(src_ip=" + localIp + " or dst_ip=" + localIp + ")";
        } else if(acctunitId != null && acctunitId.length > 0) {
            StringBuilder b = new StringBuilder("(");
            int i = 0;
            for(int iMax = acctunitId.length - 1; ; i++) {
                b.append(acctunitId[i]);
                if(i == iMax)
                    break;
                b.append(",");
            }

            b.append(')');
            if(where.length() > 0)
                where += " and ";
            where += "acctunit_id in " + b.toString();
        }
        if(remoteIp > 0) {
            if(where.length() > 0)
                where += " and ";
            where += "(src_ip=" + remoteIp + " or dst_ip=" + remoteIp + ")";
        }
        if(ds_id > 0) {
            if(where.length() > 0)
                where += " and ";
            where += "ds_id=" + ds_id;
        }
        if(port != null && port.length() > 0) {
            if(where.length() > 0)
                where += " and ";
            String w1 = getPortWhere("src_port", port);
            String w2 = getPortWhere("dst_port", port);
            where = (new StringBuilder()).append(where).append("(").append(w1).append(" or ").append(w2).append(")").toString();
        }
        if(where.length() > 0)
            selectSql += " where " + where;
        selectSql += " order by ts asc limit " + recordCount;
        Connection con = getConnection();
        PreparedStatement stat;
        ResultSet rs;
        try {
            stat = con.prepareStatement(selectSql);
            try {
                if(startDate != null) {
                    stat.setTimestamp(1, new Timestamp(startDate.getTime()));
                    stat.setTimestamp(2, new Timestamp(endDate.getTime()));
                }
                rs = stat.executeQuery();
                while(rs.next()) {
                    list.add(rsToObj(rs));
                }
            } finally {
                stat.close();
            }
        } finally {
            con.close();
        }
		return list;
	}



}
