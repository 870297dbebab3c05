package com.pelvora.pelvora4.structures;

import com.pelvora.pelvora4.datasource.DsAccountingInfo;
import com.pelvora.pelvora4.datasource.DsMatchResult;
import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.ChangeEntry;
import com.pelvora.pelvora4.types.aem_event;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_utilization;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Interface to persistent storage
 */
public interface SQLEngine {
	public void save();

	public void sync();

	public void close();

	// syslog message
	public void log(int eId, long ts, String key, String owner, String message) throws SQLException;

	/**
	 * update data by service usage
	 * 
	 * @param serviceId
	 *            id of the service
	 * @param timestamp
	 *            period of the usage
	 * @param serviceKey
	 *            key of the service usage
	 * @param volume
	 *            used volume
	 * @param cost
	 *            cost of the usage
	 */
	public void utilization(int serviceId, Date timestamp, String serviceKey, long volume, double cost)
			throws SQLException;

	public void extactionlog(int dsId, long data_exporter_ip, String command,
			int unit_id, long peer_ip, int peer_rd) throws SQLException;

	/**
	 * Returns records for one service and the given keys within the from/to period.
	 */
	public Vector<obj4_utilization> select(int serviceId, String[] serviceKeys, Date from, Date to);
	
	public Vector<obj4_unidata> getDashBoardInfo();

	/**
	 * Records the match of one datasource item against an accounting unit, with its tags, at the
	 * given time.
	 */
	public void monitor(long currentTimeMillis, obj4_acctunit au,
			DsAccountingInfo dsItem, TagSet tags, DsMatchResult mr) throws SQLException;

	/**
	 * The where clause takes its values from params.
	 */
	public Vector<aem_event> getLogInfo(String where, Object ... params) throws SQLException;

	public void operation(AccntEntry entry) throws SQLException;

	public List<AccntEntry> getOperations(int accounting_id, Date startDate, Date endDate)
			throws SQLException;
	
	public AccntEntry getLastPay(int accounting_id) throws SQLException;

	public double getAccountBalance(int accounting_id, Date toDate) throws SQLException;

	public void logging(ChangeEntry entry) throws SQLException;
}
