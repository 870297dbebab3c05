/*
 * Receives NetFlow v5 exports over UDP through a nettrack Collector and turns each flow record
 * into a DS_INPUT Event that carries one DsAccountingInfo and is handed to db.map_billing. init
 * declares the listen_at, port and accept_from properties, then applies stored values. set_cfg
 * reapplies them and reports whether a restart is needed. try_start sets RUNNING before calling
 * start, because start builds the collector and handler only in that state. The handler then calls
 * account for each flow. try_stop destroys the collector and drops both references, so status()
 * falls back to the last stored counter values.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.Event;
import com.pelvora.pelvora4.structures.ExceptionManager;
import com.pelvora.pelvora4.structures.Tag;
import com.pelvora.pelvora4.structures.TagSet;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.property_definition;

import java.net.Inet4Address;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Vector;

import nettrack.net.netflow.Accountant;
import nettrack.net.netflow.Collector;
import nettrack.net.netflow.Flow;
import nettrack.net.netflow.V5Flow;
import nettrack.net.netflow.V5FlowHandler;

import org.apache.log4j.Logger;

public class Netflow5Datasource extends Datasource implements Accountant {
	static Logger logger = Logger.getLogger(Netflow5Datasource.class);
	/**
	 * Mirrors the listen_at, accept_from and port config keys; set by init, the setters and
	 * set_cfg, and read by start when the collector and handler are built.
	 */
	public Inet4Address listen;
	public Inet4Address acceptfrom;
	public int port;

	/**
	 * These counters only seed the status entries in init; status() later overwrites those entries
	 * from the handler's statistics, not from these fields.
	 */
	public long packets_in = 0;
	public long flows_in = 0;
	public long flows_lost = 0;
	
	/**
	 * Created in start and set back to null in try_stop, so both are null before the first
	 * successful start.
	 */
	Collector collector;
	V5FlowHandler handler;
	
	public static String type = "Netflow5";
	public static String version = "1.1";
	public static String friendly_name = "NetflowDataSource";

/* ordinary setters/getters */
	public void setListen(String addr) {
		// On an unresolvable address the error is reported and listen keeps its previous value,
		// yet the config element still receives the raw string; config_element must already return
		// an entry here, which init ensures by adding defaults before applying stored data.
		try {
			this.listen = (Inet4Address) Inet4Address.getByName(addr);
		} catch (UnknownHostException e) {
			ExceptionManager.handleError("setListen", e);
		}
		obj4_unidata u  = config_element("listen_at");
		u.setAttribute_value(addr);

	}

	public void setAcceptfrom(String addr) {
		try {
			// Same resolution rule as setListen: on failure acceptfrom is unchanged but the config
			// element takes the raw string.
			this.acceptfrom = (Inet4Address) Inet4Address.getByName(addr);
		} catch (UnknownHostException e) {
			ExceptionManager.handleError("setAcceptfrom", e);
		}
		obj4_unidata u  = config_element("accept_from");
		u.setAttribute_value(addr);
	}
/* ordinary setters/getters */

/* config management */
	@Override
	public String toString() {
		return new StringBuilder().append(type).append(", id=").append(this.id)
				.append(", ver=").append(version).append(",listen=")
				.append(this.listen.getHostAddress()).append(", accept=")
				.append(this.acceptfrom.getHostAddress()).append(", port=")
				.append(this.port).toString();
	}

/* config management */
/* internal management */

	@Override	
	public void init(Database my_db, int my_id, String x) {
		super.init(my_db, my_id, x);
		
		property_definition prop = new property_definition(
				"Listen IP",
				"Listen for flows at given local IP address",
				"listen_at",
				"0.0.0.0",
				property_definition.paramtype.STRING,
				true);
		// Each property is registered in prop_defs, but its default goes into config only when no
		// entry with that key exists, so previously loaded values are kept.
		prop_defs.add(prop);

		if (config_element(prop.getDbkey()) == null) {
			config.add(property2cfgitem(prop));
		}

		prop = new property_definition(
				"Listen port",
				"Listen for flows at given local UDP port",
				"port",
				"20001",
				property_definition.paramtype.INTEGER,
				true);
		prop_defs.add(prop);

		if (config_element(prop.getDbkey()) == null) {
			config.add(property2cfgitem(prop));
		}

		prop = new property_definition(
				"Accept",
				"Accept flows from given remote source IP address",
				"accept_from",
				"0.0.0.0",
				property_definition.paramtype.STRING,
				true);
		prop_defs.add(prop);

		if (config_element(prop.getDbkey()) == null) {
			config.add(property2cfgitem(prop));
		}
				
		// Status entries start with the counter values (0 at this point) and are refreshed by
		// status() once a handler exists.
		status.add( createUnidata(Integer.toString(id), "Netflow packets came in", "packets_in", Long.toString(packets_in)));
		status.add( createUnidata(Integer.toString(id), "Netflow flow records came in", "flows_in", Long.toString(flows_in)));
		status.add( createUnidata(Integer.toString(id), "Netflow flows lost", "flows_lost", Long.toString(flows_lost)));
		// Stored values are applied after the defaults exist, because each branch writes into
		// config_element's result without a null check; a non-numeric port makes Integer.parseInt
		// throw NumberFormatException out of init.
		for (obj4_unidata ud : myself.data ) {
			if (ud.getAttribute_name().equals("listen_at"))
				this.setListen(ud.getAttribute_value());
			if (ud.getAttribute_name().equals("accept_from"))
				this.setAcceptfrom(ud.getAttribute_value());
			if (ud.getAttribute_name().equals("port")) {
				this.port = Integer.parseInt(ud.getAttribute_value());
				obj4_unidata u  = config_element("port"); 
				u.setAttribute_value(ud.getAttribute_value());
				
			}
		} 
	}

	@Override
	public void start() throws Exception {
		logger.debug("Netflow5Datasource:" + id + " start thread");
		// Nothing is built unless the status is RUNNING. A SocketException, for example when the
		// port cannot be bound, is rethrown as a plain Exception with its message, which try_start
		// reports.
		if (getOpStatus().equals("RUNNING")) {
			try {
				this.collector = new Collector(this.listen, this.port);
				this.handler = new V5FlowHandler(this.acceptfrom, 32768);
				// Registering this object as accountant is what routes each received flow to
				// account().
				this.handler.addAccountant(this);
				this.collector.addFlowHandler(handler);
				collector.start();
			} catch (SocketException e) {
				throw new Exception(e.getMessage());
			}
		}
		opstatus_msg = this.handler.toString();
	}

	@Override
	public void account(Flow flow_x) {
		// The cast assumes the V5 handler passes only V5Flow instances.
		V5Flow flow = (V5Flow) flow_x;
		// Flows delivered after the status leaves RUNNING are dropped.
		if (!getOpStatus().equals("RUNNING"))
			return;

		// Without a billing map the flow is discarded and no event is created.
		if (db.map_billing != null) {
			Event evt = new Event(Event.event_type.DS_INPUT);
			DsAccountingInfo one = new DsAccountingInfo();
			// get payload here!
			one.frames = (int) flow.getDPkts();
			one.octets = flow.getDOctets();
			one.ip_src = flow.getSrcAddr();
			one.ip_dst = flow.getDstAddr();
			one.ip_proto = flow.getProt();
			one.src_port = flow.getSrcPort();
			one.dst_port = flow.getDstPort();
			one.type = DsDataType.NETFLOW5;

			TagSet ts = new TagSet();
			ts.addTag(new Tag("ds-type", "Netflow5Datasource"));
			ts.addTag(new Tag("ds-id", new StringBuilder().append(id).toString()));
			// The exporter tag combines the handler's source and version, e.g. "<source>/v=5".
			ts.addTag(new Tag("exporter", this.handler.getSource() + "/v="
					+ this.handler.getVersion()));

			evt.input_tagset = ts;
			evt.datasource = this;
			// Each event carries exactly one accounting record, one per flow.
			evt.input_payload = new Vector<DsAccountingInfo>(1);
			evt.input_payload.add(one);
			db.map_billing.addEvent(evt);
		}
	}

	public void destroy() {

	}

	@Override
	public void finish() {
		logger.debug("Netflow5Datasource:" + id + " destroy thread");
		// The null check covers a stop without a successful start, since collector is assigned
		// only in start.
		if (this.collector != null)
			this.collector.destroy();
		opstatus_msg = "Terminated";
	}

/* Managerial API */
	@Override
	public boolean set_cfg(Vector<obj4_unidata> data) {
		// Returns true when a recognised key yields a value different from the current one. The
		// config element is always rewritten with the effective value, so an unresolvable address
		// leaves the old address in config.
		super.set_cfg(data);
		boolean reload_required = false;
		for (obj4_unidata x : data) {
			if (x.getAttribute_name().equals("listen_at")) {
				obj4_unidata tmp = lookup_cfg_element(x);
				Inet4Address t = listen;
				try {
					t = (Inet4Address) Inet4Address.getByName(x.getAttribute_value());
				} catch (UnknownHostException e) {
					// set to default ?
				}
				if (!t.equals(listen)) {
					reload_required = true;
					listen = t;
				}
				tmp.setAttribute_value(listen.getHostAddress());
			} else if (x.getAttribute_name().equals("accept_from")) {
				obj4_unidata tmp = lookup_cfg_element(x);
				Inet4Address t = acceptfrom;
				try {
					t = (Inet4Address) Inet4Address.getByName(x.getAttribute_value());
				} catch (UnknownHostException e) {
					// set to default ?
				}
				if (!t.equals(acceptfrom)) {
					reload_required = true;
					acceptfrom = t;
				}
				tmp.setAttribute_value(acceptfrom.getHostAddress());
			} else if (x.getAttribute_name().equals("port")) {
				obj4_unidata tmp = lookup_cfg_element(x);
				int t = Integer.parseInt(x.getAttribute_value());
				// Only 1 to 65534 is taken: "20002" against port 20001 sets reload_required, while
				// "0" or "65535" keeps 20001 and writes "20001" back. A non-numeric value throws
				// NumberFormatException.
				if (t > 0 && t < 65535 && t != port) {
					reload_required = true;
					port = t;
				}
				tmp.setAttribute_value(Integer.toString(port));
			}
		}
		return reload_required;
	}

	@Override
	public Vector<obj4_unidata> status() {
		// Before start or after try_stop there is no handler, so the stored entries are returned
		// unchanged.
		if (handler == null)
			return status;
		@SuppressWarnings("unchecked")
		HashMap<String, Long> statistics = (HashMap<String, Long>) handler
				.getStatistics();
		// Handler statistics keys "total packets", "total flows" and "missed flows" map onto
		// packets_in, flows_in and flows_lost.
		for (obj4_unidata x : status) {
			if (x.getAttribute_name().equals("packets_in")) {
				x.setAttribute_value(Long.toString(statistics
						.get("total packets")));
			}
			if (x.getAttribute_name().equals("flows_in")) {
				x.setAttribute_value(Long.toString(statistics.get("total flows")));
			}
			if (x.getAttribute_name().equals("flows_lost")) {
				x.setAttribute_value(Long.toString(statistics.get("missed flows")));
			}
		}
		return status;
	}

	@Override
	public String[] try_start() {
		// RUNNING must be set first because start checks it; on failure the status reverts to
		// STOPPED and the exception message is returned instead of opstatus_msg.
		setOpStatus("RUNNING");
		try {
			this.start();
		} catch (Exception e) {
			setOpStatus("STOPPED");
			return new String[] { getOpStatus(), e.getMessage() };
		}
		return new String[] { getOpStatus(), getOpstatus_msg() };
	}

	@Override
	public String[] try_stop() {
		// STOPPED is set before finish so account() ignores flows still arriving; clearing the
		// references makes the next try_start build a fresh collector and handler.
		setOpStatus("STOPPED");
		finish();
		collector = null;
		handler = null;
		return new String[] { getOpStatus(), getOpstatus_msg() };
	}

	@Override
	public obj4_unidata getHealth() {
		obj4_unidata t = super.getHealth();
		// The health value is fixed at "OK" whatever the collector's state.
		t.setAttribute_value("OK"); // TBD: implement
		return t;
	}

	@Override
	public Vector<obj4_unidata> getTypeAndVersion() {
		// Returns two entries keyed by this datasource's id: ds_type and ds_version.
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

	@Override
	public boolean forwardAuthActionMessage(UnitAuthInfo uai) {
		return false;
	}
}
