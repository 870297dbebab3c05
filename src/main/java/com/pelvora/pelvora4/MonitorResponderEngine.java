package com.pelvora.pelvora4;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.EngineThread;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * The monitor engine of the core: started and stopped with the others; its dashboard part is
 * empty, as Database reports the monitored records.
 */
public class MonitorResponderEngine extends EngineThread {
	static Logger logger = Logger.getLogger(MonitorResponderEngine.class);

	public MonitorResponderEngine(Database database) {
		super("monitor", database);
		logger.info("Init MonitorResponderEngine ...");
		// Registers itself as db.map_mre.
		database.map_mre = this;
	}

	/**
	 * No work per pass.
	 */
	public void loop() {
	}

	public void finish() {
	}

	/** Nothing of its own: the monitored records (js_monitored) are reported by Database. */
	public Vector<obj4_unidata> getDashBoardInfo() {
		return new Vector<obj4_unidata>();
	}
}
