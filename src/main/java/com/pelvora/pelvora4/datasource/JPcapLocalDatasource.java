/*
 * Captures live traffic on one local network interface through jNetPcap and turns it into flow
 * accounting records. A worker thread opens the device using the configured interface, promiscuous
 * flag and BPF filter. It passes a copy of each packet to a FlowEngine and regularly collects
 * expired flows, which it posts to db.map_billing as a DS_INPUT Event. init registers the config
 * properties and status items and applies saved values; try_start and start create a fresh
 * FlowEngine and worker, while try_stop and finish close the capture and flush the engine. The
 * fields iface, rule, is_promisc, packets_in and fe are shared between the datasource and its
 * worker thread.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.Event;
import com.pelvora.pelvora4.structures.ExceptionManager;
import com.pelvora.pelvora4.structures.Tag;
import com.pelvora.pelvora4.structures.TagSet;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.property_definition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jnetpcap.Pcap;
import org.jnetpcap.PcapAddr;
import org.jnetpcap.PcapBpfProgram;
import org.jnetpcap.PcapClosedException;
import org.jnetpcap.PcapIf;
import org.jnetpcap.PcapStat;
import org.jnetpcap.nio.JMemory;
import org.jnetpcap.packet.JPacket;
import org.jnetpcap.packet.JRegistry;
import org.jnetpcap.packet.JScanner;
import org.jnetpcap.packet.PcapPacket;

public class JPcapLocalDatasource extends Datasource {

/* 
 * JPCAP local datasource.
 * Provides primitive IP flow statistics 
 *  		
 */
	
    static Logger logger = Logger.getLogger(JPcapLocalDatasource.class);
	/**
	 * Read only by the worker's constructor when it opens the capture, so a new value takes effect
	 * at the next start().
	 */
	public String  iface;
	public String  rule;
	public boolean is_promisc;
	/**
	 * Incremented by the worker thread for each packet read, reset to 0 by start() and reported by
	 * status().
	 */
	public long    packets_in;
	
	public static String type = "JPcapLocal";
	public static String version = "1.1";
	public static String friendly_name = "JPcapLocalDataSource";
	
	/**
	 * Keys are the discovered devices and values their description text; getIfaces() rebuilds it
	 * and getCfgOptions() lists it.
	 */
	private HashMap<PcapIf, String> local_interfaces;
	
	/**
	 * Null when no capture has been started or after finish(); status() checks it before reading
	 * pcap statistics.
	 */
	private JPcapLocalDatasourceThread worker_thread = null;
	/**
	 * Replaced by a new engine on each start() and set to null by finish(); status() reports "n/a"
	 * for flow counts while it is null.
	 */
	private FlowEngine fe = null;
	
	class JPcapLocalDatasourceThread extends Thread {

		/**
		 * Part of the run loop condition; closePcap() and finish() clear it to end the loop.
		 */
		public boolean is_running = true;
		private Pcap 		pcap;
		private StringBuilder errstring;
		private JPcapLocalDatasource local;
		
		/**
		 * Opens the capture synchronously. If openLive fails, or the filter cannot be compiled or
		 * set, the status becomes STOPPED and pcap is left null, so run() exits at once.
		 */
		public JPcapLocalDatasourceThread(String s,JPcapLocalDatasource local_t) throws Exception {
			super(s);	
			local = local_t;
			errstring = new StringBuilder();
			// A flags value of 1 requests promiscuous mode; 0 leaves the interface in normal mode.
			int flags = 0;
			if (is_promisc)
				flags = 1;
			// snaplen 128 bytes, read timeout 1000 ms
			pcap = Pcap.openLive(iface, 128, flags, 1000, errstring);
			if (pcap == null) {			    
			    opstatus_msg = errstring.toString();
				ExceptionManager.handleError("Error while opening device for capture: " + opstatus_msg);
				setOpStatus("STOPPED");
				return;
			}
			// An empty rule installs no filter, so every packet on the interface is captured.
			if (!rule.equals("")) {
				PcapBpfProgram bpf = new PcapBpfProgram();			
				// Compiled with optimisation off and a netmask of 0.
				if (pcap.compile(bpf, rule, 0, 0) != 0) {
					ExceptionManager.handleError(pcap.getErr()); 
					closePcap();
					setOpStatus("STOPPED");
					return;
			    }
			    if (pcap.setFilter(bpf) != 0) {
			    	ExceptionManager.handleError(pcap.getErr()); 
			    	closePcap();
			    	setOpStatus("STOPPED");
			    	return;
			    }
			}
		}	
		
		
		/**
		 * Setting pcap to null stops both the run loop and status() from using the handle, and the
		 * null check makes a second call harmless.
		 */
		public void closePcap() {
			is_running = false;
			if (pcap != null)
				pcap.close();
			pcap = null;
		}
		
		/**
		 * Returns the handle's last error text, which start() copies into opstatus_msg.
		 */
		public String getOpStatus() {
			return pcap.getErr();
		}
		
		public void run() {
		    // nextEx points this packet at the library's own capture buffer, which the next read
		    // reuses, so each packet is deep-copied before fe keeps it.
		    final PcapPacket packet = new PcapPacket(JMemory.POINTER);
		    // nextEx result: 1 = packet read, 0 = read timeout, anything else ends the loop
		    int rc = 1;
		    // Counts loop passes, whether they read a packet or timed out.
		    int num = 0;
		    
		    // Resets bindings and turns off the heuristic check for registry entries 4 and 13,
		    // then reloads the default scanner so the change applies before the first packet is
		    // decoded.
		    JRegistry.resetBindings(4);
		    JScanner.heuristicCheck(4,false);
		    JRegistry.resetBindings(13);
		    JScanner.heuristicCheck(13,false);
		    JPacket.getDefaultScanner().reloadAll();
		    logger.debug("pcap loop called..");
		    while (is_running && pcap != null &&
		    		(rc == 1 || rc == 0)) {
		    	try {
		    	  // closePcap() from another thread can close the handle mid-read. The exception
		    	  // is swallowed and the loop ends.
		    	  rc = pcap.nextEx(packet);
		    	} catch (PcapClosedException e) {
		    		break;
		    	}
		        // Because timeouts count too, busy traffic runs expireSearch every 1000 packets,
		        // while an idle link runs it on every 1000 ms read timeout.
		        num++;
		        
		        if (rc == 1) {
		            PcapPacket copy = new PcapPacket(packet);
		            packets_in++;
		            fe.processPacket(copy);
		        }
		        
		        // expire flows every 1000 passes or on a read timeout
		        if (num >= 1000 || rc == 0) {
				        Vector<DsAccountingInfo> prepared_data = fe.expireSearch();
				        
				        // Events are posted only when a billing map exists and some flows expired;
				        // otherwise the returned vector is not used.
				        if (db.map_billing != null && prepared_data.size() != 0) {
				        	Event evt = new Event(Event.event_type.DS_INPUT);
				        	TagSet ts = new TagSet();
				        	ts.addTag(new Tag("ds-type","JPcapLocalDatasource"));
				        	ts.addTag(new Tag("iface",iface));
				        	ts.addTag(new Tag("ds-id",""+id));
				        	evt.input_tagset = ts;
				        	evt.datasource = local;
				        	evt.input_payload = prepared_data;
				        	db.map_billing.addEvent(evt);
				        }
				        // Reset in both cases, so the next expiry comes another 1000 passes later.
				        num = 0;
		        }
		    }		    
		    logger.debug("end of pcap loop.");
		}
		
	}//end of thread
	
	/**
	 * No interface or filter is set until init or set_cfg supplies one.
	 */
	public JPcapLocalDatasource() {
		super();
		iface = "";
		rule = "";
		is_promisc = false;
		local_interfaces = null;
	}
	
	/**
	 * config_element must find an existing entry, which init adds before it calls these setters.
	 */
	public void setIface(String value) {
		iface = value;
		
		obj4_unidata element = config_element("iface");
		element.setAttribute_value(value);
		
	}
	
	
	public void setRule(String value) {
		rule = value;
		obj4_unidata element = config_element("rule");
		element.setAttribute_value(value);
	}
	
	public void setPromisc(boolean value) {
		is_promisc = value;
		obj4_unidata element = config_element("promisc");
		// Stored as "true" or "false" so that init and set_cfg can parse it back with Boolean.
		element.setAttribute_value(Boolean.valueOf(value).toString());
	}
	
	public String toString() {
		return type + ", id=" + id + ", ver=" + version + ",iface=" + iface
				+ ", promisc=" + is_promisc + ", rule=\"" + rule + "\""; 
	}
	
	/**
	 * The default iface is the first key of local_interfaces, or empty when getIfaces() found
	 * none. HashMap order is not stable, so "first" is
	 * not fixed.
	 */
	public void init(Database my_db, int my_id,String x) {
		super.init(my_db,my_id,x);
		// Runs before the default is chosen, so that an interface list exists.
		getIfaces();
		String default_iface = local_interfaces.isEmpty() ? ""
				: local_interfaces.keySet().iterator().next().getName();
		
		property_definition prop;
		
		prop = new property_definition
					("Listen interface","Listen for traffic at given local interface",
					"iface",default_iface,property_definition.paramtype.STRING,true);
		prop_defs.add(prop);
		//this check will prevent us to overwrite existing variables. for example in case of module type reload
		if (config_element(prop.getDbkey()) == null)
			config.add(property2cfgitem(prop));		
		

		// Defaults to the filter "ip".
		prop = new property_definition
		                ("Filter rule","Filter for traffic by rule",
		                "rule","ip",property_definition.paramtype.STRING,true);
		prop_defs.add(prop);
		if (config_element(prop.getDbkey()) == null)
			config.add(property2cfgitem(prop));		

				
		// Kept as a STRING property; any value other than "true", ignoring case, parses as false.
		prop = new property_definition
				("Promisc","Set interface promisc mode",
				"promisc","false",property_definition.paramtype.STRING,true);
		prop_defs.add(prop);
		if (config_element(prop.getDbkey()) == null)
			config.add(property2cfgitem(prop));		
		
		
		// Only packets_in starts with a real value; the other items stay "n/a" until status()
		// fills them.
		status.add(createUnidata(Integer.toString(id),"Datasource packets processed",
				"packets_in",Long.toString(packets_in)));
		status.add(createUnidata(Integer.toString(id),"FlowEngine total processed flows",
				"fe_flows_total","n/a"));
		status.add(createUnidata(Integer.toString(id),"FlowEngine cached active flows",
				"fe_flows_active","n/a"));
		status.add(createUnidata(Integer.toString(id),"Pcap interface packets observed",
				"pc_packet_rcvd","n/a"));
		status.add(createUnidata(Integer.toString(id),"Pcap packets dropped",
				"pc_packet_drop","n/a"));
		
		// Saved values override the defaults. This loop runs after the config entries are added,
		// so the setters find their elements.
		for (obj4_unidata ud: this.myself.data) {
			if (ud.getAttribute_name().equals("iface"))
				setIface (ud.getAttribute_value());
			if (ud.getAttribute_name().equals("rule"))
				setRule (ud.getAttribute_value());
			if (ud.getAttribute_name().equals("promisc"))
				setPromisc(new Boolean (ud.getAttribute_value()));
		}
		
	}
	
	public void start () throws Exception {	
		logger.debug("JPcapLocalDataSource:" + id + " start thread");		
		// Does anything only when the status is RUNNING, which try_start sets just before calling
		// this.
		if (getOpStatus().equals("RUNNING")) {
		  getIfaces();
		  packets_in = 0;
		  // A fresh engine means no flow state from an earlier run carries over.
		  fe = new FlowEngine();
		  // Exceptions thrown while opening the capture propagate to try_start, which reports
		  // them.
		  worker_thread = new JPcapLocalDatasourceThread("JPcapLocalDatasourceThread_worker_" + id,this);
		  worker_thread.start();
		  opstatus_msg = worker_thread.getOpStatus();	
		}
	}

	/**
	 * The capture is closed before the flow engine is flushed, so no packet reaches fe after the
	 * flush. The run loop may still be inside processPacket when fe is set to null. A second
	 * finish (delete after stop) finds nothing left to close.
	 */
	public void finish() {
		logger.debug("JPcapLocalDataSource:" + id + " destroy thread");
        // A null worker means there is nothing to close or flush.
        if (worker_thread != null) {
        	worker_thread.is_running = false;
        	worker_thread.closePcap();
        	fe.flush();
        	fe = null;
        	worker_thread = null;
        }
        opstatus_msg = "Terminated";
	}
	
	
	@Override
	public boolean set_cfg(Vector<obj4_unidata> data) {
		super.set_cfg(data);		
		
		// Set when any of iface, rule or promisc changes; the caller decides whether to restart.
		boolean reload_required = false;
		
		for (obj4_unidata x: data) {
			//TODO: add NULL POINTER checks for all new values
			if (x.getAttribute_name().equals("iface")) {
				obj4_unidata tmp = lookup_cfg_element(x);
				String new_value = x.getAttribute_value();
				// For example, with iface "eth0" and a new value "eth1", the field becomes "eth1"
				// and true is returned. An equal value leaves the result unchanged, but the
				// element is still rewritten.
				if (!new_value.equals(iface)) {
					reload_required = true;
					iface = new_value;		
				}
				tmp.setAttribute_value(iface);
				continue;
			}
			if (x.getAttribute_name().equals("rule")) {
				obj4_unidata tmp = lookup_cfg_element(x);
				String new_value = x.getAttribute_value();
				if (!new_value.equals(rule)) {
					reload_required = true;
					rule = new_value;		
				}
				tmp.setAttribute_value(rule);
				continue;				
			}
			if (x.getAttribute_name().equals("promisc")) {
				obj4_unidata tmp = lookup_cfg_element(x);
				// Unboxed when compared with the primitive field; a value such as "yes" parses as
				// false.
				Boolean new_value = new Boolean (x.getAttribute_value());
				if (new_value != is_promisc) {
					reload_required = true;
					is_promisc = new_value;		
				}
				tmp.setAttribute_value(Boolean.valueOf(is_promisc).toString());
				continue;				
			}	
		}
		return reload_required;
	}
	
	
	public Vector<obj4_unidata> status() {
		// Statistics are read only while a worker holds an open handle.
		PcapStat stats = null;
		if (worker_thread != null) {
			if (worker_thread.pcap != null) {
				stats = new PcapStat();	
				worker_thread.pcap.stats(stats);
			}			
		}
		
		for (obj4_unidata x: status) {
			
			if (x.getAttribute_name().equals("packets_in"))
				x.setAttribute_value(Long.toString(packets_in));
			
			if (x.getAttribute_name().equals("fe_flows_total"))
				if (fe != null)
					x.setAttribute_value(Long.toString(fe.getTotal()));
				else 
					x.setAttribute_value("n/a");

			if (x.getAttribute_name().equals("fe_flows_active"))
				if (fe != null)
					x.setAttribute_value(Long.toString(fe.getActive()));
				else 
					x.setAttribute_value("n/a");
			
			
			// Needs both fe and stats, so after finish() both pcap items read "n/a".
			if (x.getAttribute_name().equals("pc_packet_rcvd"))
				if (fe != null && stats != null)
					x.setAttribute_value(Long.toString(stats.getRecv()));
				else 
					x.setAttribute_value("n/a");
			if (x.getAttribute_name().equals("pc_packet_drop"))
				if (fe != null && stats != null)
					x.setAttribute_value(Long.toString(stats.getDrop()));
				else 
					x.setAttribute_value("n/a");
		}
		return status;
	}

	@Override
	public String[] try_start() {
		// Set before start() because start() acts only when the status is RUNNING.
		setOpStatus("RUNNING");
		try {
			start();
		} catch (Exception e) {
			setOpStatus("STOPPED");
			return new String[]
				{ getOpStatus(), e.getMessage() }; 
		}
		return new String[]
			{ getOpStatus(), getOpstatus_msg() };
	}
	
	@Override
	public String[] try_stop() {
		// Set before finish() so that the returned pair reflects the stopped state.
		setOpStatus("STOPPED");		
		finish();
		return new String[]
			{ getOpStatus(), getOpstatus_msg() };		
	}

	@Override
	public obj4_unidata getHealth() {
		obj4_unidata health = super.getHealth();
		// Always reports OK, whatever the state of the capture.
		health.setAttribute_value("OK");
		return health;
	}
	
	/**
	 * Replaces the map. On an error or an empty device list it reports the problem and leaves the
	 * map empty.
	 */
	private void getIfaces() {
	    local_interfaces = new HashMap<PcapIf, String>();

		
		List<PcapIf> alldevs = new ArrayList<PcapIf>(); // Will be filled with NICs
		StringBuilder errbuf = new StringBuilder(); // For any error msgs
		
		int result = Pcap.findAllDevs(alldevs, errbuf);
		// findAllDevs returns -1 on error, with the message in errbuf.
		if (result == -1
		    || alldevs.isEmpty()) {
		    ExceptionManager.handleError("Can't read list of devices, error is " + errbuf.toString());
		    return;
		  }

		for (PcapIf device : alldevs) {
		      String description =
		          (device.getDescription() != null) ? device.getDescription()
		              : "No description available";
		      local_interfaces.put(device, description);
		      logger.info("discovered local iface " + device.getName() + " (" + description + ")");      
		}

	}

	@Override
	public Vector<obj4_unidata> getCfgOptions() {
		// Sized for one entry per interface plus the two promisc options.
		Vector <obj4_unidata> ret = new Vector<obj4_unidata>(local_interfaces.size() + 2);
		int index = 0;
		try {
		  // Keys number the options in order. With two interfaces, the iface entries get keys 0
		  // and 1, and promisc "true" and "false" get 2 and 3; interface order follows HashMap
		  // iteration.
		  for (PcapIf pi: local_interfaces.keySet()) {
			String addr = "";
			List<PcapAddr> la = pi.getAddresses();
			// Only the first address is shown; an interface with none gets an empty suffix.
			if (la != null && la.size() > 0 && la.get(0).getAddr() != null)
				addr = la.get(0).getAddr().toString();
			String if_name = pi.getName() + " (" + local_interfaces.get(pi) + ") " + addr; 		
			obj4_unidata u = new obj4_unidata();				
			u.setMod_name("_options_");
			u.setMod_key((index++) + "");
			u.setAttribute_name("iface");
			u.setAttribute_value(if_name);
			ret.add(u);
			logger.debug("getCfgOptions: " + u);
		  }
		} catch (Exception x) {
			ExceptionManager.handleError("getCfgOptions",x);
		}
		
		obj4_unidata u1 = new obj4_unidata();				
		u1.setMod_name("_options_");
		u1.setMod_key((index++) + "");
		u1.setAttribute_name("promisc");
		u1.setAttribute_value("true");
		ret.add(u1);
		
		obj4_unidata u2 = new obj4_unidata();				
		u2.setMod_name("_options_");
		u2.setMod_key((index++) + "");
		u2.setAttribute_name("promisc");
		u2.setAttribute_value("false");
		ret.add(u2);
	
		
		return ret;
	}
	
	@Override
	public Vector<obj4_unidata> getTypeAndVersion() {
		// Two entries keyed by id: ds_type and ds_version.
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
