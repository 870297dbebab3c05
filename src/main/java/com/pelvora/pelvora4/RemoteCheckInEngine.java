/*
 * Each call of loop returns at once until CHECKIN_PERIOD has passed since the last attempt. It
 * then sends one HTTP request, reads the first line of the reply and stores it in the Unidata
 * config. getSetting reads the backup_restore/sys settings by their joined key.
 */
package com.pelvora.pelvora4;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.EngineThread;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Remote check-in: while the setting backup_restore/sys/remote_checkin is on, checks in once an
 * hour at the address of the property remote.checkin.url with the key
 * backup_restore/sys/remote_checkin_key and this version, and keeps the release it answers as
 * backup_restore/sys/latestrelease, which the web admin's login compares with its own.
 */
public class RemoteCheckInEngine extends EngineThread {
	static Logger logger = Logger.getLogger(RemoteCheckInEngine.class);
	static final long CHECKIN_PERIOD = 3600 * 1000L;

	private Database db;
	private long last_checkin = 0;

	public RemoteCheckInEngine(Database database) {
		super("remotecheckin", database);
		db = database;
	}

	public void loop() {
		long now = System.currentTimeMillis();
		// last_checkin is 0 at start, so the first call runs. It is set before the URL and setting
		// checks, so a skipped or failed attempt also waits a full hour.
		if (now - last_checkin < CHECKIN_PERIOD) return;
		last_checkin = now;
		String url = db.getProperties().getProperty("remote.checkin.url");
		// getSetting returns "" for a missing row, so check-in stays off unless the value is
		// exactly "true".
		if (url == null || !"true".equals(getSetting("remote_checkin"))) return;
		try {
			String rev = RPCBridgeEngine.svnRevision;
			// The version is "4.0." followed by svnRevision from index 6 up to one character
			// before its last '$'. A string too short for this throws, and the catch below logs it
			// as a failed check-in.
			String version = "4.0." + rev.substring(6, rev.lastIndexOf('$') - 1);
			URLConnection c = new URL(url + "?key=" + URLEncoder.encode(getSetting("remote_checkin_key"), "UTF-8")
					+ "&version=" + version).openConnection();
			// Both timeouts are 10 s, so an unreachable address ends this call's attempt instead
			// of blocking the engine thread.
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
			String latest;
			try {
				latest = r.readLine();
			} finally {
				r.close();
			}
			// A missing or blank first line leaves the stored release unchanged.
			if (latest == null || latest.trim().length() == 0) return;
			// The key joins mod_name, mod_key and attribute_name, as getSetting does. When the row
			// is missing, a new one is built with the next spare id.
			obj4_unidata u = db.cfg.Unidata.get("backup_restoresyslatestrelease");
			if (u == null) {
				u = new obj4_unidata();
				u.setId(db.cfg.Unidata.getNextSpareId());
				u.setMod_name("backup_restore");
				u.setMod_key("sys");
				u.setAttribute_name("latestrelease");
			}
			u.setAttribute_value(latest.trim());
			db.cfg.Unidata.add(u);
			logger.info("Remote check-in done, latest release " + latest.trim());
		} catch (Exception e) {
			logger.warn("Remote check-in failed: " + e);
		}
	}

	private String getSetting(String name) {
		obj4_unidata u = db.cfg.Unidata.get("backup_restoresys" + name);
		return (u == null || u.getAttribute_value() == null) ? "" : u.getAttribute_value();
	}

	public void finish() {
	}

	public Vector<obj4_unidata> getDashBoardInfo() {
		return new Vector<obj4_unidata>();
	}
}
