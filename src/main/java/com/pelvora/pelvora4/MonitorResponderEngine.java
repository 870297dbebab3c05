package com.pelvora.pelvora4;

import com.pelvora.pelvora4.structures.DashBoardInfo;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.EngineThread;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Answers the dashboard about traffic monitoring: how many records billing has written to the
 * monitor table since start.
 */
public class MonitorResponderEngine extends EngineThread {
	static Logger logger = Logger.getLogger(MonitorResponderEngine.class);

	private Database db;

	public MonitorResponderEngine(Database database) {
		super("monitor", database);
		logger.info("Init MonitorResponderEngine ...");
		db = database;
		db.map_mre = this;
	}

	public void loop() {
	}

	public void finish() {
	}

	public Vector<obj4_unidata> getDashBoardInfo() {
		Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
		ud.add(DashBoardInfo.createElement("js_monitored", "Monitored records", db.getMonitoredItems()));
		return ud;
	}
}
