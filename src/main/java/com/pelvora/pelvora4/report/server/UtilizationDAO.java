/*
 * Reads, sums and deletes rows of the utilization table, where each row holds a service id, a
 * period timestamp, a service key naming the kind of usage, a volume and a cost. The list and sum
 * queries build their filters the same way: an optional period range is bound as parameters, and
 * an optional service id list is written into the SQL text. The top-N report chains several
 * queries through one LinkedHashMap of TrafficInfo keyed by service id. The first query ranks
 * services, and later ones fill in the other traffic direction for the ranked ids only, keeping
 * the first query's order. Every method opens and closes its own connection.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.wa.server.AbstractDAO;
import com.pelvora.pelvora4.report.services.TopNReport.TrafficInfo;
import com.pelvora.pelvora4.types.obj4_utilization;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class UtilizationDAO extends AbstractDAO {
	
	/**
	 * Selects which volume ranks services in getTopNList: inbound keys, outbound keys, or all keys
	 * together.
	 */
	public enum TopNOrder {
		IN, OUT, SUM
	};
	
	protected static Logger logger = Logger.getLogger(UtilizationDAO.class);

	public UtilizationDAO(DataSource dataSource) {
		super(dataSource);
	}
	
	/**
	 * Gives one row per service, key and calendar day. The sum variant below drops the day.
	 */
	private static String selectSql = "select service_id, DATE(period) period, service_key, sum(service_volume) service_volume, sum(service_cost) service_cost from utilization";
	private static String selectSumSql = "select service_id, service_key, sum(service_volume) service_volume, sum(service_cost) service_cost from utilization";
	
	/**
	 * Each top query binds the period start and end as parameters 1 and 2. Service filters go
	 * between it and the trailer, whose limit is parameter 3.
	 */
	private static String selectTop_IN = "select service_id, sum(service_volume) 'IN', sum(service_cost) 'COST' from utilization where (service_key='traffic-in' or service_key='vpn-in') and period between ? and ? ";
	private static String selectTop_OUT = "select service_id, sum(service_volume) 'OUT', sum(service_cost) 'COST' from utilization where (service_key='traffic-out' or service_key='vpn-out') and period between ? and ? ";
	private static String selectTop_SUM = "select service_id, sum(service_volume) 'SUM', sum(service_cost) 'COST' from utilization where period between ? and ? ";
	private static String selectTop_TRAILER = "group by service_id order by sum(service_volume) desc limit ?";

	public List<obj4_utilization> getList(Date startDate, Date endDate, int[] serviceId) throws SQLException {
		List<obj4_utilization> list = new ArrayList<obj4_utilization>();
		String sql = selectSql;
		String where = "";
		// The range filter applies only when both dates are given, so one null date means no date
		// filter at all. The binds below repeat the same test so the parameter indexes match.
		if(startDate != null && endDate != null){
			where += "period between ? and ?";
		}
		if(serviceId != null){
			// A non-null empty array means no services were asked for, so an empty list is
			// returned without a query. A null array means no service filter.
			if(serviceId.length == 0){
				return list;
			}
			StringBuilder b = new StringBuilder("(");
			int iMax = serviceId.length - 1;
			// Writes the ids comma separated, e.g. {3, 7} becomes (3,7). The break comes before
			// the comma, so there is no trailing one.
			for (int i=0; ; i++) {
				b.append(serviceId[i]);
				if (i == iMax)
					break;
				b.append(",");
			}
			b.append(')');
			if(where.length()>0){
				where += " and ";
			}
			where += "service_id in "+b.toString();
		}
		if(where.length()>0){
			sql += " where " + where;
		}
		sql += " group by service_id, service_key, DATE(period)";
		sql += " order by period";
		
		logger.debug("sql: "+sql);
		
		Connection con = getConnection();
		try {
			PreparedStatement stat = con.prepareStatement(sql);
			try {
				if(startDate != null && endDate != null){
					stat.setTimestamp(1, new Timestamp(startDate.getTime()));
					stat.setTimestamp(2, new Timestamp(endDate.getTime()));
				}
				ResultSet rs = stat.executeQuery();
				while (rs.next()) {
					obj4_utilization obj = new obj4_utilization();
					obj.setService_id(rs.getInt("service_id"));
					// period here is the DATE(period) alias, so each value marks the day rather
					// than the original time.
					obj.setPeriod(rs.getTimestamp("period").getTime());
					obj.setService_key(rs.getString("service_key"));
					obj.setService_volume(rs.getLong("service_volume"));
					obj.setCost(rs.getDouble("service_cost"));
					list.add(obj);
				}
			} finally {
				stat.close();
			}
		} finally {
			con.close();
		}
		return list;
	}
	
	/**
	 * Uses the same filters as getList but totals per service and key over the whole range, so
	 * period is left unset on the results.
	 */
	public List<obj4_utilization> getSumList(Date startDate, Date endDate, int[] serviceId) throws SQLException {
		List<obj4_utilization> list = new ArrayList<obj4_utilization>();
		String sql = selectSumSql;
		String where = "";
		if(startDate != null && endDate != null){
			where += "period between ? and ?";
		}
		if(serviceId != null){
			if(serviceId.length == 0){
				return list;
			}
			StringBuilder b = new StringBuilder("(");
			int iMax = serviceId.length - 1;
			for (int i=0; ; i++) {
				b.append(serviceId[i]);
				if (i == iMax)
					break;
				b.append(",");
			}
			b.append(')');
			if(where.length()>0){
				where += " and ";
			}
			where += "service_id in "+b.toString();
		}
		if(where.length()>0){
			sql += " where " + where;
		}
		sql += " group by service_id, service_key";
		
		logger.debug("sql: "+sql);
		
		Connection con = getConnection();
		try {
			PreparedStatement stat = con.prepareStatement(sql);
			try {
				if(startDate != null && endDate != null){
					stat.setTimestamp(1, new Timestamp(startDate.getTime()));
					stat.setTimestamp(2, new Timestamp(endDate.getTime()));
				}
				ResultSet rs = stat.executeQuery();
				while (rs.next()) {
					obj4_utilization obj = new obj4_utilization();
					obj.setService_id(rs.getInt("service_id"));
					obj.setService_key(rs.getString("service_key"));
					obj.setService_volume(rs.getLong("service_volume"));
					obj.setCost(rs.getDouble("service_cost"));
					list.add(obj);
				}
			} finally {
				stat.close();
			}
		} finally {
			con.close();
		}
		return list;
	}

	public double getAmount(int[] srvId, Date date) throws SQLException{
		if(date == null){
			return 0;
		}
		// Truncates the date to the start of its hour, e.g. 14:37:12.500 becomes 14:00:00.000,
		// while the hour itself is kept.
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);

		// Sums cost strictly before that hour, across the services in srvId joined with or.
		String selectSql = "select sum(service_cost) from utilization where period<? ";
		StringBuilder w = new StringBuilder();
		for(int srv: srvId){
			if(w.length() > 0){
				w.append(" or ");
			}
			w.append("service_id=").append(srv);
		}
		selectSql += " and (" + w.toString() + ")";
		Connection con = this.getConnection();
		try{
			PreparedStatement stmt = con.prepareStatement(selectSql);
			try{
				stmt.setTimestamp(1, new Timestamp(c.getTimeInMillis()));
				ResultSet rs = stmt.executeQuery();
				try{
					// An aggregate returns one row. With no matching rows the sum is SQL NULL,
					// which getDouble reads as 0.
					if(rs.next()){
						return round(rs.getDouble(1));
					}
				}finally{
					rs.close();
				}
			}finally{
				stmt.close();
			}
		}finally{
			con.close();
		}
		return 0;
	}

	public int delete(Date endDate, Set<Integer> serviceId) throws SQLException {
		int result = 0;
		// An empty set returns 0 without touching the database, so the IN list below is never
		// empty.
		if (serviceId.isEmpty()) return result;
		StringBuilder services = new StringBuilder();
		for(int id: serviceId){
			// Each id gets a trailing comma and the last one is removed below, e.g. {4, 9} gives
			// 4,9.
			services.append(id).append(',');
		}
		if(services.length()>0){
			services.deleteCharAt(services.length()-1);
		}

		// Deletes rows strictly before endDate. The returned count is the number of rows removed.
		String sql = "delete from utilization where period<? and service_id in ("+services+")";
		Connection con = getConnection();
		try{
			PreparedStatement stat = con.prepareStatement(sql);
			try{
				stat.setTimestamp(1, new Timestamp(endDate.getTime()));
				result = stat.executeUpdate();
				commit(con);
			}finally{
				stat.close();
			}
		}finally{
			con.close();
		}
		return result;
	}
	
	public LinkedHashMap<Integer,TrafficInfo> getTopNList(Date startDate, Date endDate, int[] serviceId, int recordCount, TopNOrder order) throws SQLException {
		LinkedHashMap<Integer,TrafficInfo> ret = new LinkedHashMap<Integer,TrafficInfo>(recordCount);

		String sids = null;
		// A null serviceId ranks every service. Otherwise the ranking is limited to the listed
		// ids.
		if(serviceId != null){
			StringBuffer bsids = new StringBuffer();			
			for(int i=0; i<serviceId.length; i++) {
				bsids.append(serviceId[i]+",");
			}
			sids = "and service_id IN ("+removeLastChar(bsids.toString())+") ";
		}
		
		if(order == TopNOrder.IN) {
			// Get top IN
			String sql = selectTop_IN;
			if(sids != null){
				sql += sids;
			}
			sql += selectTop_TRAILER;
			// The first pass adds up to recordCount services in descending inbound volume, and the
			// map's insertion order keeps that ranking.
			ret = getTopNList(startDate, endDate, recordCount, TopNOrder.IN, sql, ret);
			
			// Get out values for top IN
			StringBuffer bsids = new StringBuffer();
			for(int i: ret.keySet()) {
				bsids.append(i+",");
			}
			
			// Restricts the next query to the ranked ids. If none were found, removeLastChar
			// yields two single quotes, so the list is ('') rather than empty.
			sids = "and service_id IN ("+removeLastChar(bsids.toString())+") ";
			
			sql = selectTop_OUT + sids + selectTop_TRAILER;
			// Existing entries are updated in place, so the outbound values are added without
			// changing the ranking order.
			ret = getTopNList(startDate, endDate, recordCount, TopNOrder.OUT, sql, ret);
			
		} else if(order == TopNOrder.OUT) {
			// Get top OUT
			String sql = selectTop_OUT;
			if(sids != null){
				sql += sids;
			}
			sql += selectTop_TRAILER;
			ret = getTopNList(startDate, endDate, recordCount, TopNOrder.OUT, sql, ret);
			
			// Get in values for top OUT
			StringBuffer bsids = new StringBuffer();
			for(int i: ret.keySet()) {
				bsids.append(i+",");
			}
			
			sids = "and service_id IN ("+removeLastChar(bsids.toString())+") ";
			
			sql = selectTop_IN + sids + selectTop_TRAILER;
			ret = getTopNList(startDate, endDate, recordCount, TopNOrder.IN, sql, ret);
			
		} else {
			// Get top SUM
			String sql = selectTop_SUM;
			if(sids != null){
				sql += sids;
			}
			sql += selectTop_TRAILER;
			// This pass creates entries in rank order but stores no amount, since only IN and OUT
			// set fields on TrafficInfo.
			ret = getTopNList(startDate, endDate, recordCount, TopNOrder.SUM, sql, ret);
			
			// Get in values for top SUM
			StringBuffer bsids = new StringBuffer();
			for(int i: ret.keySet()) {
				bsids.append(i+",");
			}
			
			sids = "and service_id IN ("+removeLastChar(bsids.toString())+") ";
			
			sql = selectTop_IN + sids + selectTop_TRAILER;
			// With is_add false, rows for services not already ranked are skipped, so these two
			// passes only fill in direction values.
			ret = getTopNList(startDate, endDate, recordCount, TopNOrder.IN, sql, ret, false);
			
			// Get out values for top SUM
			sql = selectTop_OUT + sids + selectTop_TRAILER;
			ret = getTopNList(startDate, endDate, recordCount, TopNOrder.OUT, sql, ret, false);
		}
		
		// Copies at most recordCount entries, in map order, into the result.
		LinkedHashMap<Integer,TrafficInfo> ret_real = new LinkedHashMap<Integer,TrafficInfo>(recordCount);
		int i = 0;
		for(int j: ret.keySet()) {
			ret_real.put(j, ret.get(j));
			i++;
			if(i==recordCount)
				break;
		}
		return ret_real;
	}
	
	private LinkedHashMap<Integer,TrafficInfo> getTopNList(Date startDate, Date endDate, int recordCount, TopNOrder order, String sql, LinkedHashMap<Integer,TrafficInfo> ret) throws SQLException {
		// By default a pass may add new services to the map.
		return getTopNList(startDate, endDate, recordCount, order, sql, ret, true);
	}
	
	private LinkedHashMap<Integer,TrafficInfo> getTopNList(Date startDate, Date endDate, int recordCount, TopNOrder order, String sql, LinkedHashMap<Integer,TrafficInfo> ret, boolean is_add) throws SQLException {
		
		logger.debug("sql: "+sql);
		
		Connection con = getConnection();
		try {
			PreparedStatement stat = con.prepareStatement(sql);
			try {
				// All three top query texts expect exactly these three parameters in this order.
				stat.setTimestamp(1, new Timestamp(startDate.getTime()));
				stat.setTimestamp(2, new Timestamp(endDate.getTime()));
				stat.setInt(3, recordCount);

				ResultSet rs = stat.executeQuery();
				while (rs.next()) {
					int s = rs.getInt("service_id");
					// Looks up an existing entry so that later passes merge into the same
					// TrafficInfo.
					TrafficInfo ti = ret.get(s);
					if(ti == null && !is_add)
						continue;
					if(ti == null) {
						ti = new TrafficInfo();
						ti.service_id = s;
					}
					if(order == TopNOrder.IN) {
						ti.inamount = rs.getLong("IN");
						ti.incost = rs.getDouble("COST");
					} else if(order == TopNOrder.OUT) {
						ti.outamount = rs.getLong("OUT");
						ti.outcost = rs.getDouble("COST");
					}
					ret.put(ti.service_id, ti);
				}
			} finally {
				stat.close();
			}
		} finally {
			con.close();
		}
		
		return ret;
	}
	
	/**
	 * Drops the final character, e.g. "3,7," becomes "3,7". A null or one-character string gives
	 * two single quotes instead.
	 */
	private static String removeLastChar(String str) {
		if(str!=null && str.length()>1)
			return str.substring(0,str.length() - 1);
		else
			return "''";
	}

}
