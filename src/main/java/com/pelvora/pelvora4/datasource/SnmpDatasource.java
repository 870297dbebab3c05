/*
 * Polls network devices over SNMP and turns interface counter growth into per-accounting-unit
 * traffic records. SnmpDatasource keeps the configuration (community, poll interval, overhead
 * adjustment) and status counters, and start() launches a SnmpDataSourceThread whose loop syncs a
 * cache of snmpdeviceinfo with enabled devices in db.cfg.Snmpdevice, copies each port's accounting
 * unit id into snmpportinfo, queries devices with fillDeviceInfo and fillPortInfo, and posts
 * DsAccountingInfo records as one DS_INPUT event to db.map_billing before sleeping.
 * populateIfTable runs a separate one-off query on its own Snmp session to fill port names, speeds
 * and link state for display. The worker and callers share db.cfg and the outer status fields.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.Event;
import com.pelvora.pelvora4.structures.Tag;
import com.pelvora.pelvora4.structures.TagSet;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_snmpdevice;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.property_definition;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

public class SnmpDatasource extends Datasource
{
	/**
	 * Bytes per frame subtracted from octet deltas in run() when adjust_overhead is on, under the
	 * 80% rule traced there.
	 */
	public static final int ETHERNET_OVERHEAD_VAL_1 = 38;

	static Logger logger = Logger.getLogger(SnmpDatasource.class);
	
	// --------------------------- auxiliary inner classes ---------------------------
	
	class snmpportinfo
	{
		String interface_name;			// v2: [ ifName ], v1: [ ifIndex ]
		String description;				// v2: [ ifAlias ], v1: [ ifDescr ]
		
		// [0][0] - if_in_octets_last
		// [0][1] - if_in_packets_last
		// [0][2] - if_out_octets_last
		// [0][3] - if_out_packets_last
		// [1][0] - if_in_octets_delta
		// [1][1] - if_in_packets_delta
		// [1][2] - if_out_octets_delta
		// [1][3] - if_out_packets_delta

		long[][] counters = new long [2][4];
		
		int speed;					// v2: [ ifHighSpeed ], v1: [ ifSpeed ]
		boolean connector_present;	// [ ifOperStatus ] is up
		
		int acctunit_id;	// internal id, represents user-defined port mapping
		/**
		 * Recomputed on every counter poll in fillPortInfo, so it follows the device's current
		 * version and uptime.
		 */
		boolean counter32;	// 32-bit counters (v1 ifTable) on a device up for a whole poll interval, so a drop is a wrap
		
		public snmpportinfo ()
		{
		}

		//
		// determines counter variations from old value 
		//
		
		public void safeUpdateCounters (int portid, int index, long value)
		{
			// Row 0 keeps the last raw reading and row 1 the delta since that reading; the delta
			// is what run() reports as traffic.
			long oldvar = counters[0][index];
			
			// A zero on either side means there is no baseline (first poll, or safeGetLongVariable
			// gave 0 for a missing or unreadable value), so the reading becomes the baseline and
			// this poll reports no traffic.
			if (value == 0 || oldvar == 0)
			{
				counters[0][index] = value;
				counters[1][index] = 0;
				return;
			}
			
			// Normal growth, e.g. old 1000 and new 1500 give a delta of 500; equal readings give
			// 0.
			if (oldvar <= value)	// addition is in progress, or no traffic flow at all
			{
				counters[0][index] = value;
				counters[1][index] = value - oldvar;
			} else if (counter32)	// 32-bit counter wrapped
			{
				counters[0][index] = value;
				// Adds 2^32 to undo one wrap: old 4294967000 and new 200 give 200 + 4294967296 -
				// 4294967000 = 496.
				counters[1][index] = value + 0x100000000L - oldvar;
			} else	// equipment reset occurred
			{
				counters[0][index] = value;
				// A drop without wrap handling is taken as a restart, so the whole new reading
				// counts as traffic since then.
				counters[1][index] = value;
			}

		}

		public String toString()
		{
			return 	"ifname=" + interface_name + 
					", speed=" + speed +
					", conn=" + connector_present +
					", descr='" + description + "', au=" + acctunit_id;
		}
		
	}
	
	
	/**
	 * Per-device poll state, kept in the worker's cache by device id; ports is keyed by interface
	 * index and carries counter baselines from one poll to the next.
	 */
	class snmpdeviceinfo
	{
		/**
		 * Milliseconds, set by fillDeviceInfo on the first answered request and kept afterwards.
		 */
		long first_polled;
		long last_polled;
		/**
		 * Milliseconds between the two latest answered requests; stays 0 until a second one.
		 */
		long delta_polled;
		/**
		 * Device uptime in milliseconds, read from sysUptime on every answered request.
		 */
		long uptime;
		String deviceinfo;
		String description;
		/**
		 * Parsed ifNumber, 0 when the text is not a number.
		 */
		int portcount;
		int snmpversion;	// 1 or 2
		
		HashMap <Integer, snmpportinfo> ports = new HashMap <Integer, snmpportinfo> ();
		
		public snmpdeviceinfo()
		{
		}
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			for (int i : ports.keySet()) {
				sb.append(i + " - " + ports.get(i).toString() + "\n");
			}
			
			String pd = sb.toString();
			return 	"first_polled="+ new Date(first_polled) +
					", last_polled="+ new Date(last_polled) +
					", uptime=" + uptime +
					", ver=" + this.snmpversion +
					", deviceinfo='" + deviceinfo + 
					"', descr='" + description +
					"', ports=[\n" + pd + "]";
		}
	}

	// ------------------------------ main class body start -----------------------------

	public static String type = "SNMP";
	public static String version = "1.2";	// MAKE SURE TO UPDATE THESE TWO VALUES ON VERSION CHANGE!!!
	public static String friendly_name = "SnmpDataSource";
	
	private String community;
	/**
	 * Seconds between poll cycles; setPollInterval keeps it at 30 or more.
	 */
	private int poll_interval;
	/**
	 * When true, run() subtracts ETHERNET_OVERHEAD_VAL_1 bytes per frame from octet deltas.
	 */
	private boolean adjust_overhead;
	
	/**
	 * These five counters are written by the worker thread, reset by start() and copied out by
	 * status().
	 */
	private long snmp_req_send;
	private long snmp_resp_received;
	private int devices_total;
	private int devices_responding;
	private int ports_examined;
	
	/**
	 * Created by start() only under RUNNING status and stopped through finish().
	 */
	private SnmpDataSourceThread worker_thread = null;	

	/**
	 * These defaults apply only until init() reads the stored settings from myself.data.
	 */
	public SnmpDatasource()
	{
		community = new String("public");
		poll_interval = 600;
		adjust_overhead = false;
	}

	/**
	 * Keeps field and config entry in step; config_element is used without a null check, so the
	 * community entry must already exist, as init() ensures.
	 */
	public void setCommunity (String value)
	{
		community = value;
		obj4_unidata u = config_element("community");
		u.setAttribute_value(value);
	}

	/**
	 * Unparsable text falls back to 600 and values under 30 rise to 30, e.g. "10" becomes 30; the
	 * clamped number, not the raw text, is written back to config.
	 */
	public void setPollInterval (String value)
	{
		poll_interval = Utils.safeParseInt(value, 600);
		if (poll_interval < 30) poll_interval = 30;
		obj4_unidata u = config_element("poll_int");
		u.setAttribute_value(Integer.toString(poll_interval));
	}

	@Override
	public String toString()
	{
		return type + ", id=" + this.id + ", ver=" + version + ", poll_int=" + this.poll_interval;
	}
	
	@Override
	public void init(Database my_db, int my_id, String x)
	{
		super.init(my_db, my_id, x);
		
		property_definition prop;
		
		prop = new property_definition (
				"Community",
				"Default SNMP access community",
				"community",
				"public",
				property_definition.paramtype.STRING,
				true);

		prop_defs.add(prop);
		
		// A default entry is added only when the key is missing, so a configuration restored
		// before init() keeps its values.
		if (config_element(prop.getDbkey()) == null) config.add(property2cfgitem(prop));

		prop = new property_definition (
				"Poll interval",
				"Device poll interval, sec.",
				"poll_int",
				"600",
				property_definition.paramtype.INTEGER,
				true);

		prop_defs.add(prop);
		
		if (config_element(prop.getDbkey()) == null) config.add(property2cfgitem(prop));

		prop = new property_definition (
				"Adjust overhead",
				"Adjust byte counters with Ethernet->IP overhead",
				"adjust_overhead",
				"false",
				property_definition.paramtype.STRING,
				false);

		prop_defs.add(prop);
		
		if (config_element(prop.getDbkey()) == null) config.add(property2cfgitem(prop));

		// Status entries start from the current counter values; status() refreshes them on each
		// read.
		status.add(createUnidata(Integer.toString(id), "SNMP requests sent", "snmp_req_send", Long.toString(snmp_req_send)));
		status.add(createUnidata(Integer.toString(id), "SNMP responses received", "snmp_resp_received", Long.toString(snmp_resp_received)));
		status.add(createUnidata(Integer.toString(id), "Total enabled devices", "devices_total", "0"));
		status.add(createUnidata(Integer.toString(id), "Total responding devices", "devices_responding", "0"));
		status.add(createUnidata(Integer.toString(id), "Current examining ports count", "ports_examined", "0"));
				
		// Runs after the defaults are in place so stored values win; setCommunity and
		// setPollInterval also rewrite the config entries they touch.
		for (obj4_unidata ud : myself.data) {
			if (ud.getAttribute_name().equals("community")) setCommunity(ud.getAttribute_value());
			if (ud.getAttribute_name().equals("poll_int")) setPollInterval(ud.getAttribute_value());
			// Boolean parsing yields true only for "true" in any letter case; any other text gives
			// false.
			if (ud.getAttribute_name().equals("adjust_overhead")) adjust_overhead = new Boolean(ud.getAttribute_value()).booleanValue();
		}
		
	}

	@Override
	public void start() throws Exception
	{
		logger.debug("SnmpDataSource:" + id + " start thread");
		// The worker is created only when the caller already set RUNNING, as try_start does; the
		// thread constructor opens the SNMP socket and can throw, which try_start turns into
		// STOPPED.
		if (getOpStatus().equals("RUNNING")) {
			worker_thread = new SnmpDataSourceThread("SnmpDataSourceThread_worker_" + id, this);
			worker_thread.start();
			opstatus_msg = worker_thread.getOpStatus();
		}
		// Zeroed after the thread starts; run() overwrites three of them at the start of each
		// cycle anyway.
		snmp_req_send = 0;
		snmp_resp_received = 0;
		devices_total = 0;
		devices_responding = 0;
		ports_examined = 0;
	}

	@Override
	public void finish()
	{
		logger.debug("SnmpDataSource:" + id + " destroy thread");
		// Closing the session and clearing is_running lets run() leave its loop after its current
		// sleep; the thread is not interrupted here.
		if (worker_thread != null) {
			worker_thread.closeSnmp();
			worker_thread.is_running = false;
		}
		opstatus_msg = "Terminated";
	}

	// -------------------------------------------------------------------------------
	
	public boolean set_cfg(Vector<obj4_unidata> data)
	{
		// Returns false in every case; run() reads community and poll_interval anew each cycle, so
		// changes apply without a restart.
		super.set_cfg(data);
		boolean reload_required = false;
		for (obj4_unidata x : data) {
			
			if (x.getAttribute_name().equals("community")) {
				setCommunity(x.getAttribute_value());
				continue;
			}
				
			if (x.getAttribute_name().equals("poll_int")) {
				setPollInterval(x.getAttribute_value());
				continue;
			}

			if (x.getAttribute_name().equals("adjust_overhead")) {
				// The stored entry is rewritten with the normalized text, e.g. "TRUE" is stored as
				// "true" and "yes" as "false".
				obj4_unidata tmp = lookup_cfg_element(x);
				Boolean t = new Boolean(x.getAttribute_value());
				if (t.booleanValue() != adjust_overhead) {
					adjust_overhead = t.booleanValue();
				}
				tmp.setAttribute_value(new Boolean(adjust_overhead).toString());
				continue;
			}

		}
		return reload_required;
	}
	
	public Vector<obj4_unidata> status()
	{
		// Matches entries by attribute name and updates them in place, returning the same vector
		// that init() filled.
		for (obj4_unidata x : status) {
			
			if (x.getAttribute_name().equals("snmp_req_send")) {
				x.setAttribute_value( Long.toString(snmp_req_send) );
				continue;
			}
			
			if (x.getAttribute_name().equals("snmp_resp_received")) {
				x.setAttribute_value( Long.toString(snmp_resp_received) );
				continue;
			}

			if (x.getAttribute_name().equals("devices_total")) {
				x.setAttribute_value( Integer.toString(devices_total) );
				continue;
			}

			if (x.getAttribute_name().equals("devices_responding")) {
				x.setAttribute_value( Integer.toString(devices_responding) );
				continue;
			}

			if (x.getAttribute_name().equals("ports_examined")) {
				x.setAttribute_value( Integer.toString(ports_examined) );
				continue;
			}
		}
		return status;
	}
	
	public String[] try_start()
	{
		// RUNNING is set before start() because start() creates the worker only under that status;
		// an exception rolls back to STOPPED and returns its message.
		setOpStatus("RUNNING");
		try {
			start();
		} catch (Exception e) {
			setOpStatus("STOPPED");
			return new String[] {getOpStatus(), e.getMessage()};
		}
		return new String[] {getOpStatus(), getOpstatus_msg()};
	}
	
	public String[] try_stop()
	{
		// Status goes to STOPPED before finish() so the pair returned reflects the stopped state
		// and finish()'s message.
		setOpStatus("STOPPED");
		finish();
		return new String[] {getOpStatus(), getOpstatus_msg()};
	}

	public obj4_unidata getHealth()
	{
		obj4_unidata t = super.getHealth();
		// Always reports OK, whatever the worker's state.
		t.setAttribute_value("OK");
		return t;
	}

	public Vector<obj4_unidata> getTypeAndVersion()
	{
		Vector<obj4_unidata> res = new Vector<obj4_unidata>(2);
		
		obj4_unidata t1 = new obj4_unidata();
		t1.setMod_key(Integer.toString(id));
		t1.setAttribute_name("ds_type");
		t1.setAttribute_value(type);
		res.add(t1);
		
		obj4_unidata t2 = new obj4_unidata();
		t2.setMod_key(Integer.toString(id));
		t2.setAttribute_name("ds_version");
		t2.setAttribute_value(version);
		res.add(t2);
		
		return res;
	}
	
	public Vector<obj4_unidata> getCfgOptions()
	{
		// Lists the two allowed adjust_overhead values under "_options_", keyed "0" and "1" in
		// that order.
		Vector<obj4_unidata> ret = new Vector<obj4_unidata>(2);
		
		int j = 0;
		obj4_unidata u1 = new obj4_unidata();
		u1.setMod_name("_options_");
		u1.setMod_key(""+j++);
		u1.setAttribute_name("adjust_overhead");
		u1.setAttribute_value("true");
		ret.add(u1);

		obj4_unidata u2 = new obj4_unidata();
		u2.setMod_name("_options_");
		u2.setMod_key(""+j++);
		u2.setAttribute_name("adjust_overhead");
		u2.setAttribute_value("false");
		ret.add(u2);
		
		return ret;
	}
	
	public boolean forwardAuthActionMessage(UnitAuthInfo uai)
	{
		// SNMP polling has no auth actions, so nothing is forwarded.
		return false;
	}
	
	
	// -------------------------------------------------------------------------------
	
	/**
	 * Find the @Datasource class from the loaded instances list and return it only if it's active
	 * @param dsl loaded instances vector
	 * @return SnmpDatasource instance or null if inactive
	 */
	
	public static SnmpDatasource getAvailable (Vector <Datasource>dsl)
	{
		Datasource snmp_ds = null;
		for (Datasource ds : dsl) {
			if (ds instanceof SnmpDatasource) {
				snmp_ds = ds;
				break;
			}
		}
		// Only the first SnmpDatasource in the vector is considered; if it is not RUNNING, null is
		// returned even when a later one is.
		if (snmp_ds != null && snmp_ds.getOpStatus().equals("RUNNING")) return (SnmpDatasource) snmp_ds;
    	return null;
	}
	
	
	/**
	 * delegates to the worker thread. actual populate happens over there
	 * @param sd - device description as from WEB interface
	 * @return new device description with displayed port information
	 */

	public obj4_snmpdevice populateIfTable (obj4_snmpdevice sd)
	{
		// Returns null when no worker exists or it has been stopped, so callers must handle null.
		if (worker_thread != null && worker_thread.is_running) {
			return worker_thread.populateIfTable(sd);
		} else {
			return null;
		}
	}
	
	// -------------------------------------------------------------------------------
	
	class SnmpDataSourceThread extends Thread
	{
		
		/**
		 * Cleared by finish() or by an interrupt during sleep; run() checks it once per cycle.
		 */
		public boolean is_running = true;

		// inner state autovariables

		private SnmpDatasource local;
		/**
		 * Poll state per device id, filled by run() and also read by populateIfTable, which runs
		 * on the caller's thread.
		 */
		private HashMap <Integer, snmpdeviceinfo> cache;	
		/**
		 * Session for the poll loop only; populateIfTable opens its own.
		 */
		private Snmp snmp = null;
		/**
		 * One target reused for all devices; run() sets version, community and address before each
		 * device's queries.
		 */
		private CommunityTarget target;
		/**
		 * Engine id given to the MPv3 model of both this session and populateIfTable's sessions.
		 */
		private OctetString localEngineID = new OctetString(MPv3.createLocalEngineID());

		public SnmpDataSourceThread(String s, SnmpDatasource local_t) throws Exception
		{
			super(s);
			this.local = local_t;
			this.cache = new HashMap <Integer, snmpdeviceinfo> ();
			
			SecurityProtocols.getInstance().addDefaultProtocols();
            MessageDispatcher disp = new MessageDispatcherImpl();
            disp.addMessageProcessingModel(new MPv1());
            disp.addMessageProcessingModel(new MPv2c());
            disp.addMessageProcessingModel(new MPv3(localEngineID.getValue()));
            SecurityProtocols.getInstance().addDefaultProtocols();
            SecurityProtocols.getInstance().addPrivacyProtocol(new Priv3DES());
            SecurityProtocols.getInstance().addPrivacyProtocol(new PrivAES256());
            
            snmp = new Snmp(disp, new DefaultUdpTransportMapping());
            target = new CommunityTarget();
            // Two retries with a 1000 ms timeout per request; listen() must run before send() can
            // receive responses.
            target.setRetries(2);
            target.setTimeout(1000);
            snmp.listen();
			
			// fill all port<=>au references with correct values
			synchronized (db.cfg) {
				// Normalizes each port mapping to "<au id> <contract hr>" or "0": the id is the
				// text before the first space, e.g. "17 old text" becomes "17 " plus the owning
				// contract's hr, and an unknown unit or one without a contract becomes "0".
				for (obj4_snmpdevice sd : db.cfg.Snmpdevice.values()) {
					for (obj4_unidata ud : sd.ports) {
						String au_str = ud.getAttribute_value();
						if (au_str == null) continue;
						if (au_str.equals("0")) continue;
						
						String x[] = au_str.split(" ",2);
						int au_id = Utils.safeParseInt(x[0], 0);
						obj4_acctunit au = db.cfg.Acctunit.getById(au_id);
						if (au != null) {
							obj4_contract co = db.cfg.Contract.getById(au.getOwning_contract());
							if (co != null) {
								ud.setAttribute_value(au.getId() + " " + co.getHr());
							} else {
								logger.warn("SNMP refresh: device " + sd.getName() +
												", port " + ud.getId() + "[" + ud.getMod_name() + "]" +
												" refer to au " + au_id + " with no contract behind!");
								ud.setAttribute_value("0");
							}
						} else {
							ud.setAttribute_value("0");
						}
					}
				}
			}
		}

		/**
		 * returns populated port name, connection status, speed.
		 * @param sd - device description as from WEB interface
		 * @return new device description with displayed port information
		 */

		public obj4_snmpdevice populateIfTable (obj4_snmpdevice sd)
		{
			// Uses a separate Snmp session with three retries, closed in finally, so a display
			// query does not share a session with the poll loop.
			Snmp localsnmp = null;
			
			try {
				MessageDispatcher localdisp = new MessageDispatcherImpl();
	            localdisp.addMessageProcessingModel(new MPv1());
	            localdisp.addMessageProcessingModel(new MPv2c());
	            localdisp.addMessageProcessingModel(new MPv3(localEngineID.getValue()));
	            localsnmp = new Snmp(localdisp, new DefaultUdpTransportMapping());
	            CommunityTarget localtarget = new CommunityTarget();
	            localtarget.setRetries(3);
	            localtarget.setTimeout(1000);
	            
            	// Version 1 selects SNMPv1; 0 and 2 both select v2c.
            	if (sd.getVersion() == 1) {
            		localtarget.setVersion(SnmpConstants.version1);
            	} else {
            		localtarget.setVersion(SnmpConstants.version2c);
            	}

	            localsnmp.listen();

				String cm = local.community;	// get default community
				// A non-empty device community overrides the datasource default.
				if (sd.getCommunity() != null && !sd.getCommunity().equals("")) cm = sd.getCommunity();	// get device-specific community
	            localtarget.setCommunity(new OctetString(cm));
	            
				// A nonzero stored address wins; otherwise the device name is used as the host, in
				// both cases on port 161.
				if (sd.getIpaddr() != 0) {
					localtarget.setAddress(new UdpAddress(Utils.longToString(sd.getIpaddr()) + "/161"));
				} else {
					localtarget.setAddress(new UdpAddress(sd.getName() + "/161"));
				}
	            
				snmpdeviceinfo si;
				
				obj4_snmpdevice sdtmp = null;
				// Looks up the stored device with the same id so results land on the configuration
				// object rather than the caller's copy.
				synchronized (db.cfg) {
					for (obj4_snmpdevice x : db.cfg.Snmpdevice.values()) {
						if (sd.getId() == x.getId()) {   // device already known, take the stored instance
							sdtmp = x;
							break;
						}
					}
				}
				
				// A device not yet stored gets fresh state; a stored one reuses the poll loop's
				// cache entry when present, so its ports already carry accounting unit ids.
				if (sdtmp == null) {	// total reset on Add
					si = new snmpdeviceinfo();
				} else {
					sd = sdtmp; // fetch the new data instance, preserve it's id
					si = cache.get(sd.getId());
					if (si == null) {
						si = new snmpdeviceinfo();
					}
				}

				si.snmpversion = sd.getVersion();
				// Version 0 is treated as 2, matching the v2c target chosen above.
				if (si.snmpversion == 0) si.snmpversion = 2;
				
				// fillDeviceInfo also moves the polling timestamps on si, which may be the live
				// cache entry used by run().
				boolean res = fillDeviceInfo(localsnmp, localtarget, si);
				if (res != true) {
					sd.setHr("<unsupported SNMP device>");
				} else {

					sd.setDescription(si.description);
					sd.setDevicetype(si.deviceinfo);
					// Shows "? / ifNumber" until the port walk finishes; on success it is replaced
					// by the four-count summary below.
					sd.setHr("? / " + si.portcount);
					
					// Full mode reads names, speeds, link state and descriptions but no counters.
					res = fillPortInfo(localsnmp, localtarget, si, true);
					if (res != true) {
						sd.setHr("<fillPortInfo failed>");
					} else {

						// Only an empty port list is replaced; existing entries are kept and
						// matched by interface index below.
						if (sd.ports.size() == 0) sd.ports = new Vector<obj4_unidata>(si.ports.size());
						
						int cpc = 0;	// connector present count
						int tpc = 0;	// typical ports count 
						int qpc = 0;	// custimized ports count
						
						// TreeMap orders ports by interface index, so new entries are appended in
						// index order.
						TreeMap <Integer, snmpportinfo> tm = new TreeMap <Integer, snmpportinfo> (si.ports);
						for (int pid : tm.keySet()) {
							snmpportinfo pi = tm.get(pid);
							// For v2 devices only interfaces whose names start with these prefixes
							// are listed; a version 1 device lists every interface, since its
							// names are bare ifIndex values.
							if (pi.interface_name.startsWith("Et") ||	// Ethernet
								pi.interface_name.startsWith("Fa") ||	// FastEthernet
								pi.interface_name.startsWith("Gi") ||	// GigabitEthernet
								pi.interface_name.startsWith("Te") ||	// TenGigabitEthernet
								pi.interface_name.startsWith("Po") ||	// Port-channel (etherchannel)
								pi.interface_name.toLowerCase().startsWith("vl") ||	// VLAN over any switchport
								pi.interface_name.startsWith("xe-") ||	// generic Juniper 10GE interface
								pi.interface_name.startsWith("ge-") ||	// generic Juniper 1GE interface
								pi.interface_name.startsWith("ae") ||	// Juniper etherchannel
								sd.getVersion() == 1) {	// ver1 mode, walk whole table

								tpc++;	// count all typical ports which supposed to be L2;
							
								obj4_unidata p = null;
									
								// Locks the device map while editing a port entry, the same lock
								// run() holds while reading sd.ports.
								synchronized (db.cfg.Snmpdevice) {
									for (obj4_unidata x : sd.ports) {
										if (x.getId() == pid) {
											p = x;
											break;
										}
									}
									if (p == null) {
										p = new obj4_unidata();
										sd.ports.add(p);
									}
									p.setId(pid);
									// v1 names get an "if-" prefix because they are bare index
									// numbers, e.g. index 3 shows as "if-3".
									p.setMod_name( (sd.getVersion() == 1 ? "if-" : "") + pi.interface_name);
									p.setMod_key(pi.description);
								}
								String sp_string = "";
								// v1 ifSpeed is in bit/s and v2 ifHighSpeed in Mbit/s: v1
								// 100000000 shows "100M", v2 1000 shows "1G", v2 100 shows "100M",
								// and v1 values up to 100 show "-".
								if (sd.getVersion() == 1) {
									if (pi.speed <= 100) {
										sp_string = "-";
									} else {
										sp_string =  (pi.speed / 1000000) + "M";
									}
								} else {	// (sd.getVersion() == 2 || sd.getVersion() == 0)
									if (pi.speed <= 100) {
										sp_string = pi.speed + "M";
									} else {
										sp_string = (pi.speed / 1000) + "G";
									}
								}
								p.setAttribute_name(sp_string + " " + (pi.connector_present ? "CONN" : "N/C"));
								// New ports start unmapped with "0"; any other value counts the
								// port as mapped in qpc.
								if (p.getAttribute_value() == null) p.setAttribute_value("0");
								
								if (!p.getAttribute_value().equals("0")) qpc++;
								if (pi.connector_present && pi.speed > 0) cpc++;
							}
						}
						
						// Summary reads mapped / connected / listed / all interfaces, e.g. "2 / 5
						// / 24 / 30".
						sd.setHr(qpc + " / " + cpc + " / " + tpc + " / " + si.ports.size());
					}
				}
				
			} catch (Exception x) {
				// Any failure returns null to the caller; sd.ports may already hold entries
				// updated before the failure.
				x.printStackTrace();
				return null;
			} finally {
				if (localsnmp != null) {
					try {
						localsnmp.close();
					} catch (IOException e) {
						e.printStackTrace();
						// Returning here replaces the normal result, so a failed close yields null
						// even after a successful query.
						return null;
					}
				}
			}
			logger.debug("populateIfTable for '" + sd.getName() + "' complete.");
			return sd;
		}
		
		// -------------------------------------------------------------------------------
		
		public void closeSnmp()
		{
			try {
				// Close errors are only logged; finish(), the interrupt handler and the end of
				// run() all call this.
				if (snmp != null) snmp.close();
			} catch (IOException e) {
				logger.debug(e.getMessage());
			}

		}

		public String getOpStatus ()
		{
			// Empty text, which start() copies into opstatus_msg.
			return "";
		}
		
		public void run()
		{
			// Each cycle syncs the cache with configuration under the device-map lock, polls every
			// cached device, posts the collected records, then sleeps.
			while (is_running && snmp != null) {
				
				synchronized (db.cfg.Snmpdevice) {
					
					for (obj4_snmpdevice sd : db.cfg.Snmpdevice.values()) {
						// This syncs the cache with enabled devices; deleted ones are dropped below.
						if (cache.containsKey(sd.getId())) {
							if (!sd.getEnabled()) {	// device was disabled, remove it
								cache.remove(sd.getId());
							}
						} else {
							// Newly enabled devices get empty state; their first answer only sets
							// counter baselines, because safeUpdateCounters reports 0 when the old
							// reading is 0.
							if (sd.getEnabled()) {
								logger.debug("poller loop: put ID=" + sd.getId() + ", '" + sd.getName() + "' onto the cache");
								cache.put(sd.getId(), new snmpdeviceinfo());
							}
						}
					}

					// Drops ids of devices removed from configuration; disabled ones were already
					// removed above.
					cache.keySet().retainAll(db.cfg.Snmpdevice.keySet());
					// Copies each configured port's accounting unit id into the cache, creating
					// entries for ports known only from configuration; null or "0" unmaps the port
					// so it is not measured.
					for (int sd_id : cache.keySet()) {	// update ports au information
						obj4_snmpdevice sd = db.cfg.Snmpdevice.getById(sd_id);
						snmpdeviceinfo si = cache.get(sd.getId());
						
						for (obj4_unidata ud : sd.ports) {
							snmpportinfo pi = null;
							if (si.ports.containsKey(ud.getId()) != true) {
								pi = new snmpportinfo();
								pi.interface_name = new String(ud.getMod_name());
								si.ports.put(ud.getId(), pi);
							} else {
								pi = si.ports.get(ud.getId());
							}
							String au_str = ud.getAttribute_value();
							if (au_str == null || au_str.equals("0")) {
								pi.acctunit_id = 0;
								continue;
							}
							
							// Only the text before the first space matters, e.g. "17 contract-hr"
							// gives 17; unparsable text gives 0.
							String x[] = au_str.split(" ");
							pi.acctunit_id = Utils.safeParseInt(x[0], 0);
						}
					}
					
				}

				// Reset each cycle so the status reflects the latest cycle only.
				local.devices_total = cache.size();
				local.devices_responding = 0;
				local.ports_examined = 0;
				
				Vector<DsAccountingInfo> aiv = new Vector<DsAccountingInfo> ();

				// Any exception leaves the device loop, so devices after the failing one are
				// skipped this cycle, while records already gathered are still posted.
				try {
					for (int sd_id : cache.keySet()) {
						obj4_snmpdevice sd = db.cfg.Snmpdevice.getById(sd_id);
						snmpdeviceinfo si = cache.get(sd.getId());
						si.snmpversion = sd.getVersion();
						// Version 0 is treated as 2, matching the v2c target set below.
						if (si.snmpversion == 0) si.snmpversion = 2;

						boolean res;
						
						logger.info("snmp phase I polling of '" + sd.getName() + "'");
						String cm = local.community;	// get default community
						if (sd.getCommunity() != null && !sd.getCommunity().equals("")) cm = sd.getCommunity();	// get device-specific community
						if (sd.getVersion() == 1) {
							target.setVersion(SnmpConstants.version1);
						} else {
							target.setVersion(SnmpConstants.version2c);
						}
		            	target.setCommunity(new OctetString(cm));
						if (sd.getIpaddr() != 0) {
							target.setAddress(new UdpAddress(Utils.longToString(sd.getIpaddr()) + "/161"));
						} else {
							target.setAddress(new UdpAddress(sd.getName() + "/161"));
						}
						
						// A device that does not answer is skipped and keeps its last readings, so
						// its next answer yields a delta over the longer gap.
						res = fillDeviceInfo(snmp, target, si);
						
						if (res != true) {
							continue;
						}
						
						sd.setDescription(si.description);
						sd.setDevicetype(si.deviceinfo);
						
						logger.info("snmp phase IIa polling of '" + sd.getName() + "', ver=" + si.snmpversion);
					        					        
						// Counter mode: only ports with an accounting unit are queried and have
						// their deltas updated.
						res = fillPortInfo(snmp, target, si, false);
						if (res != true) {
							logger.debug("snmp phase IIa polling failed on fillPortInfo");
							continue;
						}
						
						int aupc = 0;// accounting units walked count
						int cpc = 0;
						
						for (snmpportinfo x : si.ports.values()) {
							if (x.connector_present && x.speed > 0) cpc++;
							if (x.acctunit_id == 0) continue;
							aupc++;

							// collect some accounting information
							if (x.counters[1][0] > 0 && x.counters[1][1] > 0) {
								DsAccountingInfo aii = new DsAccountingInfo();
								aii.type = DsDataType.SNMP;
								aii.direction = 0;	// incoming
								aii.au_id = x.acctunit_id;
								aii.octets = x.counters[1][0];
								aii.frames = (int) x.counters[1][1];
								if (local.adjust_overhead) {
									// Subtracts 38 bytes per frame only if that leaves more than
									// 80% of the octets: 1000 frames give 38000, applied to 500000
									// octets (190000 < 500000) but not to 150000.
									long adj = aii.frames * ETHERNET_OVERHEAD_VAL_1;
									if (adj*5 < aii.octets) aii.octets -= adj;
								}
								aiv.add(aii);
							}
							
							if (x.counters[1][2] > 0 && x.counters[1][3] > 0) {
								DsAccountingInfo aio = new DsAccountingInfo();
								aio.type = DsDataType.SNMP;
								aio.direction = 1;	// outgoing
								aio.au_id = x.acctunit_id;
								aio.octets = x.counters[1][2];
								aio.frames = (int) x.counters[1][3];
								if (local.adjust_overhead) {
									long adj = aio.frames * ETHERNET_OVERHEAD_VAL_1;
									if (adj*5 < aio.octets) aio.octets -= adj;
								}
								aiv.add(aio);
							}
						}
						
						// Counts mapped ports on responding devices, whether or not they produced
						// records.
						local.ports_examined += aupc;
						local.devices_responding++;
						
						
					}

				} catch (Exception x) {
					x.printStackTrace();
				}

				// Records go out as one DS_INPUT event tagged with the datasource type and id;
				// nothing is sent when there are no records or no billing mapper, and an exception
				// from addEvent is ignored.
				if (aiv.size() > 0 && db.map_billing != null) {
					Event evt = new Event (Event.event_type.DS_INPUT);
					TagSet ts = new TagSet ();
					ts.addTag(new Tag ("ds-type", "SNMP"));
					ts.addTag(new Tag ("ds-id", new Integer(id).toString()));
					evt.input_tagset = ts;
					evt.datasource = local;
					evt.input_payload = aiv;
					try {
						db.map_billing.addEvent(evt);
					} catch (Exception e) {
						
					}
				}

				
				try {
					// poll_interval is read each cycle, so a changed interval applies from the
					// next sleep; an interrupt stops the loop and closes the session.
					sleep(local.poll_interval * 1000);
				} catch (InterruptedException e) {
					is_running = false;
					closeSnmp();
				}
			}
			closeSnmp();
		}
		
		// -------------------------------------------------------------------------------------
		
		/**
		 * populate @snmpdeviceinfo object with port information from the device specified
		 * @param si snmpdeviceinfo to be filled. of the device to be polled
		 * @param isFullInfo specifies that full information need to be collected, not only the counters
		 * @return true if it was filled correctly, false otherwise
		 */

		private boolean fillPortInfo (Snmp sn, CommunityTarget tgt, snmpdeviceinfo si, boolean isFullInfo)
		{
			// Every map is keyed by interface index; which ones get filled depends on version and
			// mode, and the rest stay null.
			HashMap <Integer, VariableBinding> if_in_oct = null;
			HashMap <Integer, VariableBinding> if_in_pkt = null;
			HashMap <Integer, VariableBinding> if_out_oct = null;
			HashMap <Integer, VariableBinding> if_out_pkt = null;

			HashMap <Integer, VariableBinding> if_speed = null;
			HashMap <Integer, VariableBinding> if_conn = null;
			HashMap <Integer, VariableBinding> if_descr = null;
			HashMap <Integer, VariableBinding> if_name;
			
			// Only version 2 reads the 64-bit HC counters; other versions walk the ifTable, whose
			// counters are 32-bit, which is why counter32 can be set for them.
			if (si.snmpversion == 2) {

				logger.debug("fillPortInfo- if_name");

				if_name = getSubTree(sn, tgt, new OID(new int []{1,3,6,1,2,1,31,1,1,1,1}));	// ifName

				if (isFullInfo != true) {
					// Counters are read with one GET per mapped port, not walked; this path never
					// returns null.
					if_in_oct = getPortCounters(sn, tgt, si, new int []{1,3,6,1,2,1,31,1,1,1,6}); 	// ifHCInOctets
					if_in_pkt = getPortCounters(sn, tgt, si, new int []{1,3,6,1,2,1,31,1,1,1,7}); 	// ifHCInUcastPkts

					if_out_oct = getPortCounters(sn, tgt, si, new int []{1,3,6,1,2,1,31,1,1,1,10}); 	// ifHCOutOctets
					if_out_pkt = getPortCounters(sn, tgt, si, new int []{1,3,6,1,2,1,31,1,1,1,11}); 	// ifHCOutUcastPkts
				} else {
					if_speed = getSubTree(sn, tgt, new OID(new int []{1,3,6,1,2,1,31,1,1,1,15}));	// ifHighSpeed
					if_conn = getSubTree(sn, tgt, new OID(new int []{1,3,6,1,2,1,2,2,1,8})); 		// ifOperStatus
					if_descr = getSubTree(sn, tgt, new OID(new int []{1,3,6,1,2,1,31,1,1,1,18}));	// ifAlias
				}

			} else {
				if_name = getSubTree(sn, tgt, new OID(new int []{1,3,6,1,2,1,2,2,1,1}));				// ifIndex
				
				if (isFullInfo != true) {
					if_in_oct = getSubTree(sn, tgt, new OID(new int []{1,3,6,1,2,1,2,2,1,10}));			// ifInOctet
					if_in_pkt = getSubTree(sn, tgt, new OID(new int []{1,3,6,1,2,1,2,2,1,11}));			// ifInUcastPkts

					if_out_oct = getSubTree(sn, tgt, new OID(new int []{1,3,6,1,2,1,2,2,1,16}));		// ifOutOctet
					if_out_pkt = getSubTree(sn, tgt, new OID(new int []{1,3,6,1,2,1,2,2,1,17}));		// ifOutUcastPkts
				} else {
					if_speed = getSubTree(sn, tgt, new OID(new int []{1,3,6,1,2,1,2,2,1,5}));		// ifSpeed
					if_conn = getSubTree(sn, tgt, new OID(new int []{1,3,6,1,2,1,2,2,1,8})); 			// ifOperStatus
					if_descr = getSubTree(sn, tgt, new OID(new int []{1,3,6,1,2,1,2,2,1,2}));			// ifDescr
				}
			}
			
			// A missing table fails the whole call before the loop, so si.ports is left as it was.
			if (if_name == null ||
					(isFullInfo != true && (if_in_oct == null || if_in_pkt == null || if_out_oct == null || if_out_pkt == null)) ||
					(isFullInfo == true && (if_speed == null || if_conn == null || if_descr == null))) {
				return false;
			}

			// fill port information fields

			for (int port_id : if_name.keySet()) {
				snmpportinfo pi = si.ports.get(port_id);
				if (pi == null) {
					pi = new snmpportinfo();	// port not known yet
					si.ports.put(port_id, pi);
				}
				pi.interface_name = if_name.get(port_id).getVariable().toString();
				if (isFullInfo != true) {	// check if this port is needed to be measured
					if (pi.acctunit_id != 0) {
						// Wrap handling applies only to non-v2 devices up at least one poll
						// interval, e.g. poll_interval 600 needs uptime of 600000 ms or more; with
						// shorter uptime a drop counts as a restart.
						pi.counter32 = si.snmpversion != 2 && si.uptime >= local.poll_interval * 1000L;
						// A missing or unreadable value reads as 0, which resets that counter's
						// baseline.
						pi.safeUpdateCounters(port_id, 0, safeGetLongVariable(if_in_oct.get(port_id)));
						pi.safeUpdateCounters(port_id, 1, safeGetLongVariable(if_in_pkt.get(port_id)));
						pi.safeUpdateCounters(port_id, 2, safeGetLongVariable(if_out_oct.get(port_id)));
						pi.safeUpdateCounters(port_id, 3, safeGetLongVariable(if_out_pkt.get(port_id)));
					}
				} else {
					// Full mode expects speed, status and description for every named index; a
					// missing one throws, and populateIfTable turns that into null.
					pi.speed = if_speed.get(port_id).getVariable().toInt();
					// ifOperStatus 1 means up; any other status is treated as not connected.
					pi.connector_present = if_conn.get(port_id).getVariable().toInt() == 1 ? true : false;
					pi.description = if_descr.get(port_id).getVariable().toString();
				}
			}
			
			return true;
		}
		
		// -------------------------------------------------------------------------------------
		
		/**
		 * fill the @snmpdeviceinfo object with device information
		 * @param sn snmp active connection instance
		 * @param tgt snmp peer address and port
		 * @param si snmpdeviceinfo to be filled. it's the pre-filled one.
		 * @return boolean "success" result
		 */
		
		private boolean fillDeviceInfo (Snmp sn, CommunityTarget tgt, snmpdeviceinfo si)
		{
			// One GETNEXT on these five prefixes returns the first instance under each, in this
			// order, so response positions 0 to 4 map to the objects listed.
			PDU pdu = new PDU();
			
            pdu.add(new VariableBinding (new OID(new int []{1,3,6,1,2,1,1,2})));	// sysObjectID
            pdu.add(new VariableBinding (new OID(new int []{1,3,6,1,2,1,1,3})));	// sysUptime
            pdu.add(new VariableBinding (new OID(new int []{1,3,6,1,2,1,1,5})));	// sysName
            pdu.add(new VariableBinding (new OID(new int []{1,3,6,1,2,1,2,1})));	// ifNumber
            pdu.add(new VariableBinding (new OID(new int []{1,3,6,1,2,1,47,1,1,1,1,2,1})));	// entPhysicalDescr
            
            pdu.setType(PDU.GETNEXT);
            // Counted before sending; the vendor-specific GETs and getPortCounters do not add to
            // it.
            local.snmp_req_send++;
            
            ResponseEvent response = null;
            
            try {
            	response = sn.send(pdu,  tgt);
            } catch (IOException e) {
            	e.printStackTrace();
            }
            
            if (response == null) return false;	// no SNMP response
        	
			// Gap between this answer and the previous one, e.g. previous 1000 and now 1600 give
			// 600; it stays 0 on the first answer. These steps run whenever send returned an
			// event, before the response itself is checked.
			si.delta_polled = si.last_polled;
         	si.last_polled = System.currentTimeMillis();
         	if (si.delta_polled != 0) si.delta_polled = si.last_polled - si.delta_polled;
         	
         	if (si.first_polled == 0) si.first_polled = si.last_polled;
			
			local.snmp_resp_received++;
         	
            PDU responsePDU = response.getResponse();
            if (responsePDU == null) {
            	return false;
            }

            // The casts rely on sysObjectID arriving as an OID and sysUptime as TimeTicks; another
            // type throws to the caller.
            OID vendor = (OID)responsePDU.get(0).getVariable();
            TimeTicks uptime = (TimeTicks)responsePDU.get(1).getVariable();
            si.uptime = uptime.toMilliseconds();
            si.description = responsePDU.get(2).toValueString();
            si.portcount = Utils.safeParseInt(responsePDU.get(3).toValueString(), 0);

            // The vendor prefix of sysObjectID selects how deviceinfo is built: the first branch
            // reuses entPhysicalDescr, the next two issue a vendor-specific GET, and any other
            // vendor keeps entPhysicalDescr unchanged.
            if (vendor.startsWith(new OID(new int []{1,3,6,1,4,1,9}))) {
            	// it's a Cisco product. it might be a switch|router|etc
            	String di = responsePDU.get(4).toValueString();
            	// Values starting with "WS-" get one prefix, values already starting with the
            	// vendor name in any case are kept, and any others get the vendor name prepended.
            	if (di.startsWith("WS-")) di = "Catalyst " + di;   // 1) any switching platform name is being started with this 
            	else if (di.toLowerCase().startsWith("cisco")) ;  // no correct esp. ASA line
            	else di = "Cisco " + di;
            	si.deviceinfo = di;
            } else if (vendor.startsWith(new OID(new int []{1,3,6,1,4,1,2636}))) {

            	// it's a Juniper product

            	pdu = new PDU();
            	pdu.add(new VariableBinding (new OID(new int []{1,3,6,1,4,1,2636,3,1,2,0})));	// box description
            	pdu.setType(PDU.GET);
            	response = null;
            	try {
            		response = sn.send(pdu,  tgt);
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            	// A failed or timed-out lookup still returns true, with a placeholder deviceinfo.
            	if (response != null && response.getResponse() != null) {
            		responsePDU = response.getResponse();    			
            		si.deviceinfo = responsePDU.get(0).toValueString();
            	} else {
            		si.deviceinfo = "Juniper <unknown>";
            	}

            } else if (vendor.startsWith(new OID(new int []{1,3,6,1,4,1,43}))) {

            	// it's a 3COM product

            	pdu = new PDU();
            	pdu.add(new VariableBinding (new OID(new int []{1,3,6,1,4,1,43,10,27,1,1,1,5,1})));
            	pdu.setType(PDU.GET);
            	response = null;
            	try {
            		response = sn.send(pdu,  tgt);
            	} catch (IOException e) {
            		e.printStackTrace();
            	}
            	if (response != null && response.getResponse() != null) {
            		responsePDU = response.getResponse();
            		si.deviceinfo = "3COM " + responsePDU.get(0).toValueString();
            	} else {
            		si.deviceinfo = "3COM <unknown>";
            	}

            } else {
            	si.deviceinfo = responsePDU.get(4).toValueString();
            }

            return true;
		}
		
		// --------------------------------------------------------------------------------------
		
		private HashMap <Integer, VariableBinding> getPortCounters (Snmp snmp, CommunityTarget target, snmpdeviceinfo si, int []root)
		{
			// Sends one GET per mapped port, appending the port index to root; unmapped or
			// unanswered ports are absent from the map, which fillPortInfo then reads as 0.
			HashMap <Integer, VariableBinding> outmap = new HashMap <Integer, VariableBinding> (10);
			
			for (Integer port_id : si.ports.keySet()) {
				
				snmpportinfo pi = si.ports.get(port_id);
				
				if (pi.acctunit_id != 0) {
					PDU pdu = new PDU();
					
					pdu.add(new VariableBinding (new OID(root, new int []{port_id})));
					pdu.setType(PDU.GET);
					
					ResponseEvent response = null;
					
					try {
						response = snmp.send(pdu,  target);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (response != null) {
						PDU responsePDU = response.getResponse();
						if (responsePDU != null) {
							outmap.put(port_id, responsePDU.get(0));
						}
					}
				}
				
			}
			
			return outmap;
		}
		
		/**
		 * go to the specified OID and try to retrieve the valid OID subtree,
		 * parsing all values in the last (rightmost) OID component
		 * @param snmp snmp active connection instance
		 * @param target snmp peer address and port
		 * @param root an OID classcall, indicating which part of the tree we need to retrieve
		 * @return a HashMap, where rightmost OID component is the interface index
		 */
		
		private HashMap <Integer, VariableBinding> getSubTree (Snmp snmp, CommunityTarget target, OID root)
		{
			HashMap <Integer, VariableBinding> outmap = new HashMap <Integer, VariableBinding> (10);

			// TreeUtils does the walk with a repetition setting of 10 and returns one event per
			// response.
			TreeUtils treeUtils = new TreeUtils(snmp, new DefaultPDUFactory());
			treeUtils.setMaxRepetitions(10);
			
			List<TreeEvent> oids = treeUtils.getSubtree(target, root);
			
			for (Object event : oids) {
				TreeEvent trEvent = (TreeEvent) event;
				// Any error or timeout event discards the whole walk and returns null, so callers
				// never get a partial table.
				if ((trEvent.isError())) {
					logger.debug("oid [" + root + "] " + trEvent.getErrorMessage());
					return null;
				}
				VariableBinding[] varBindings = trEvent.getVariableBindings();
				if (varBindings == null) {
					logger.debug("getSubTree request timed out " + root + ", " + snmp);
					return null;
				}
				for (VariableBinding vb : varBindings) {
					// Keyed by the last OID component, e.g. an OID ending in .5 maps to interface
					// index 5; a repeated index keeps the later binding.
					outmap.put(vb.getOid().last(), vb);
				}
			}
			
			return outmap;
		}
		
		private long safeGetLongVariable (VariableBinding vb)
		{
			// null or a value that cannot convert gives 0, which safeUpdateCounters treats as a
			// fresh baseline.
			if (vb == null) return 0;
			long l = 0;
			try {
				l = vb.getVariable().toLong();
			} catch (Exception e) {
			}
			return l;
		}
	}

}
