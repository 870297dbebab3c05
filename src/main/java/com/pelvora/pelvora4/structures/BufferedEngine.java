/*
 * Decorates another SQLEngine: most calls pass straight through. A utilization or log write that
 * throws SQLException is reported and copied into an in-memory queue. Queuing starts one
 * background FlushThread, which waits a second and then replays the utilization queue followed by
 * the log queue in FIFO order, retrying each second until both are empty. close() is also routed
 * through the flush thread, which closes the wrapped engine only after the queues drain.
 */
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

import org.apache.log4j.Logger;

/**
 * BufferedEngine wraps an SQLEngine and collects failed utilization and log
 * records in memory to mitigate backend engine communication problems
 */
public class BufferedEngine implements SQLEngine {
	private static Logger logger = Logger.getLogger(BufferedEngine.class);

	/**
	 * Vector makes each add, get and remove synchronized on its own, as callers push while the
	 * flush thread drains.
	 */
	private Vector<obj4_utilization> utilList;
	private Vector<aem_event> logList;
	private SQLEngine engine;
	/**
	 * Non-null while a flush thread is alive. The thread's finally block resets it to null so a
	 * later push starts a new one.
	 */
	private FlushThread thread;

	/**
	 * Constructor
	 */
	public BufferedEngine(SQLEngine engine) {
		this.engine = engine;
		utilList = new Vector<obj4_utilization>();
		logList = new Vector<aem_event>();
	}

	private void push(obj4_utilization item) {
		utilList.add(item);
		startFlush(false);
	}

	/**
	 * Synchronized so two failures at once cannot start two flush threads. If a thread exists, a
	 * close request only sets its flag; a non-close push never clears the flag.
	 */
	private synchronized void startFlush(boolean close) {
		if (thread == null) {
			thread = new FlushThread();
			thread.close = close;
			thread.start();
		} else {
			if (close)
				thread.close = close;
		}
	}

	private void flushUtil() throws SQLException {
		while (!utilList.isEmpty()) {
			// The head is removed only after the write succeeds, so a record whose write throws
			// stays first in the queue for the next attempt.
			obj4_utilization t = utilList.get(0);
			engine.utilization(t.getService_id(), t.getPeriod(), t.getService_key(),
					t.getService_volume(), t.getCost());
			utilList.remove(0);
		}
	}

	private void push(aem_event item) {
		logList.add(item);
		startFlush(false);
	}

	private void flushLog() throws SQLException {
		while (!logList.isEmpty()) {
			aem_event t = logList.get(0);
			engine.log(t.element_id, t.when.getTime(), t.key, t.owner, t.message);
			logList.remove(0);
		}
	}

	@Override
	public void save() {
		engine.save();
	}

	@Override
	public void sync() {
		engine.sync();
	}

	@Override
	public void close() {
		// Does not close the engine directly. A running flush thread is told to close when done;
		// otherwise a new thread starts, waits a second, finds the queues empty and closes the
		// engine.
		startFlush(true);
	}

	@Override
	public void utilization(int service_id, Date period, String service_key,
			long service_volume, double service_cost) {
		try {
			engine.utilization(service_id, period, service_key, service_volume,
					service_cost);
		} catch (SQLException e) {
			ExceptionManager.handleError("utilization", e);
			// Rebuilds the failed call's arguments as a record, so flushUtil can replay the same
			// call later.
			obj4_utilization u = new obj4_utilization();						
			u.setService_id(service_id);
			u.setPeriod(period.getTime());
			u.setService_key(service_key);
			u.setService_volume(service_volume);
			u.setCost(service_cost);
			push(u);
		}
	}

	@Override
	public Vector<obj4_utilization> select(int serviceId, String[] serviceKeys,
			Date from, Date to) {
		return engine.select(serviceId, serviceKeys, from, to);
	}

	@Override
	public Vector<obj4_unidata> getDashBoardInfo() {
		return engine.getDashBoardInfo();
	}

	private class FlushThread extends Thread {
		volatile boolean close;

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			try {
				sleep(1000);
				// drain the traffic queue first, then the log queue
				while (!utilList.isEmpty()) {
					try {
						flushUtil();
					} catch (SQLException e) {
						logger.debug("Error saving of the traffic from queue - "
								+ e.getMessage());
						// After a failure the thread waits a second and retries the remaining
						// queue, with no retry limit; it stops only on success or interruption.
						sleep(1000);
					}
				}
				while (!logList.isEmpty()) {
					try {
						flushLog();
					} catch (SQLException e) {
						logger.debug("Error saving of the log from queue - "
								+ e.getMessage());
						sleep(1000);
					}
				}
			} catch (InterruptedException e) {
			} finally {
				// Clearing the reference lets startFlush create a fresh thread for later failures.
				// The engine is closed only when a close was requested.
				thread = null;
				if (close)
					engine.close();
			}
		}
	}

	@Override
	public void log(int eId, long ts, String key, String owner, String message)
			throws SQLException {
		try {
			engine.log(eId, ts, key, owner, message);
		} catch (SQLException e) {
			ExceptionManager.handleError("log " + e.getMessage(), e);
			aem_event event = new aem_event();
			event.element_id=eId;
			event.when=new Date(ts);
			event.key=key;
			event.owner=owner;
			event.message=message;
			push(event);
		}
	}

	@Override
	public void extactionlog(int ds_id, long remote_agent_ip, String command,
			int unit_id, long unit_ip, int unit_maskbits) throws SQLException {
		try {
			engine.extactionlog(ds_id, remote_agent_ip, command, unit_id, unit_ip,
					unit_maskbits);

		} catch (SQLException e) {
			// Action log entries are not queued for retry; a failure is only reported.
			ExceptionManager.handleError("extactionlog " + e.getMessage(), e);
		}
	}

	@Override
	public void monitor(long when, obj4_acctunit au, DsAccountingInfo dsItem, TagSet tags, DsMatchResult mr) {
		try {
			engine.monitor( when, au, dsItem, tags, mr );
		} catch (SQLException e){
			ExceptionManager.handleError("monitor " + e.getMessage(), e);
		}
	}

	@Override
	public Vector<aem_event> getLogInfo(String where, Object... params) throws SQLException {
		try {
			return engine.getLogInfo(where, params);
		} catch (SQLException e){
			ExceptionManager.handleError("LogInfo " + e.getMessage(), e);
			// A failure yields null instead of an exception, so callers must check for null.
			return null;
		}
	}
	
	@Override
	public void operation(AccntEntry entry) throws SQLException {
		engine.operation(entry);
	}
	
	@Override
	public List<AccntEntry> getOperations(int accounting_id, Date startDate, Date endDate) throws SQLException {
		return engine.getOperations(accounting_id, startDate, endDate);
	}
	
	@Override
	public AccntEntry getLastPay(int accounting_id) throws SQLException{
		return engine.getLastPay(accounting_id);
	}

	@Override
	public double getAccountBalance(int accounting_id, Date toDate) throws SQLException{
		return engine.getAccountBalance(accounting_id, toDate);
	}

	@Override
	public void logging(ChangeEntry entry) throws SQLException {
		engine.logging(entry);
	}

}
