/*
 * Exposes the server's configuration, billing, authentication, RADIUS, SNMP and DHCP functions as
 * remote calls. Once loop binds this object through cajo's ItemServer, a client can invoke each
 * public method, many of them with their arguments packed into an Object array. The methods read
 * and change the shared in-memory configuration db.cfg, taking its monitor for multi-step changes,
 * and pass service and account changes to the billing component as queued events. Many results go
 * back as XML written by XStream, while incoming XML is parsed with a restricted reader, and
 * tariff lock flags follow which services and discovery rules refer to each tariff.
 */
package com.pelvora.pelvora4;

import com.pelvora.pelvora4.datasource.Datasource;
import com.pelvora.pelvora4.datasource.LocalJustRadius;
import com.pelvora.pelvora4.datasource.SnmpDatasource;
import com.pelvora.pelvora4.license.LicenseManager;
import com.pelvora.pelvora4.structures.DashBoardInfo;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.EngineThread;
import com.pelvora.pelvora4.structures.Event;
import com.pelvora.pelvora4.structures.ExceptionManager;
import com.pelvora.pelvora4.structures.Search;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.tariff.FlatRate2;
import com.pelvora.pelvora4.tariff.PeriodicFeeIncludedVolume;
import com.pelvora.pelvora4.tariff.PolicyBasedEngine;
import com.pelvora.pelvora4.tariff.RegisteredGuestAccess;
import com.pelvora.pelvora4.tariff.TariffEngine;
import com.pelvora.pelvora4.tariff.VPNService;
import com.pelvora.pelvora4.tariff.VPNServiceSpecific;
import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.ChangeEntry;
import com.pelvora.pelvora4.types.Debtors;
import com.pelvora.pelvora4.types.NasType;
import com.pelvora.pelvora4.types.PagingResult;
import com.pelvora.pelvora4.types.PaySystem;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.UnitType;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_currency;
import com.pelvora.pelvora4.types.obj4_dhcppool;
import com.pelvora.pelvora4.types.obj4_discovery;
import com.pelvora.pelvora4.types.obj4_holiday;
import com.pelvora.pelvora4.types.obj4_nas;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_snmpdevice;
import com.pelvora.pelvora4.types.obj4_subnet;
import com.pelvora.pelvora4.types.obj4_sysuser;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_unitprofile;
import com.pelvora.pelvora4.types.obj4_utilization;
import com.pelvora.pelvora4.types.ss_tariff;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import gnu.cajo.invoke.Remote;
import gnu.cajo.utils.ItemServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.server.ExportException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Runs as an engine thread whose loop only publishes the object for remote calls; all later work
 * runs when remote callers invoke the public methods.
 */
public class RPCBridgeEngine extends EngineThread {
	/**
	 * Parsed by get_dashboard, login and getServiceInfo with substring(6, lastIndexOf('$')-1): for
	 * "$Rev: 1625 $" the last '$' is at index 11, so the end is 10 and the digits "1625" are
	 * taken.
	 */
	public static final String svnRevision = "$Rev: 1625 $";
	static Logger logger = Logger.getLogger(RPCBridgeEngine.class);
	private Database db;
	/**
	 * Lets loop bind only on its first call; it is cleared before binding, so a failed bind is not
	 * retried.
	 */
	private boolean run_once = true;
	/**
	 * Counter bumped at the start of many RPC entry points and reported by getRPCTimesCalled.
	 */
	private long times_called;
	/**
	 * Last logged-in user count pushed by webadmin_report; getDashBoardInfo publishes it as
	 * ws_logged_users.
	 */
	private long reported_num_logged;
	private pelvora4 n4;
	/**
	 * Base for js_uptime in getServiceInfo; restart resets it, so uptime counts from the latest
	 * restart.
	 */
	private long startTime;
	/**
	 * Ids of recently created contracts, newest first, capped at ten by setLastContract and read
	 * back by getLastContracts.
	 */
	private LinkedList<Integer> lastContracts = new LinkedList<Integer>();
	/**
	 * When true, lockTariff returns at once, so no tariff gets locked; the constructor sets it
	 * only when the property db.unlocked.tariff is exactly "true".
	 */
	public boolean always_unlocked_tariffs = false;

	public RPCBridgeEngine(Database database, pelvora4 n4) {
		super("rpcbridge", database);
		startTime = System.currentTimeMillis();
		logger.info("Init RPCBridgeEngine ...");
		db = database;
		// Registers this bridge on the database so other components can reach it through
		// db.map_rpcbridge.
		db.map_rpcbridge = this;
		times_called = 0;
		this.n4 = n4;
		if ("true".equals(db.getProperties().getProperty("db.unlocked.tariff"))) {
			this.always_unlocked_tariffs = true;
		}
		// Recomputes every tariff's locked flag from the current services before any RPC can
		// change them; it relies on always_unlocked_tariffs having been set just above.
		lockTariffs();
		Boolean.parseBoolean("" + getLicFeature("lic_feat_rsl"));
	}

	@Override
	public void loop() {
		if (run_once) {
			run_once = false;
			try {
				String ho = db.getProperties().getProperty("rpc.listen.host", "localhost");
				int po = Integer.parseInt(db.getProperties().getProperty("rpc.listen.port", "1198"));
				if (ho.equals("localhost")) ho = "127.0.0.1";
				Remote.config(ho, po, null, 0);
				ItemServer.bind(this, "jserverRPCbridge");
			} catch (ExportException ex) {
				// most likely that address is already bound to, meaning that there is another process already running
				logger.debug(ex.getMessage());
				String errmsg = "\n\nCannot bind to a given RPC port." +
						" Usually this means another PELVORA4 instance is running, so I immediately quit.\n";
				logger.fatal(errmsg); System.err.println(errmsg);
				// Ends the whole process with status 1 instead of running without a reachable RPC
				// endpoint.
				System.exit(1);
			} catch (IOException e) {
				// Other I/O failures are only reported; execution falls through and still logs
				// that the bridge started.
				ExceptionManager.handleError("loop", e);
			}
			logger.info("CAJO RPC bridge started");
		}
	}

	/**
	 * Dispatches an administrative command by exact string match and returns XML or a status token
	 * such as config_xml_saved, or FAIL, or "FAIL <message>" when the command is unknown or one of
	 * its steps throws.
	 */
	public String system(String arg) {
		times_called++;
		logger.info("CAJO system ["+arg+"]");
		if (arg.equals("dump")) {
			XStream xs = new XStream();
			xs.aliasPackage("n4", "com.pelvora.pelvora4");
			String unprotected_out = xs.toXML(db.cfg);
			// dump differs from exportcfg only by this rewrite, which turns each literal password=
			// in the XML into password=***.
			String protected_out = unprotected_out.replaceAll("password=", "password=***");
			return protected_out;
		} else if (arg.equals("exportcfg")) {
			XStream xs = new XStream();
			xs.aliasPackage("n4", "com.pelvora.pelvora4");
			return xs.toXML(db.cfg);
		} else if (arg.equals("savecfg")) {
			// savecfg writes the in-memory configuration through db.save and records an xml-save
			// event.
			db.save();
			AlarmEventManager.submitEvent("xml-save", "-", "XML configuration saved (webadmin)");
			return "config_xml_saved";
		} else if (arg.equals("backupcfg")) {
			// Saves first so that backupCfg copies the configuration as it stands in memory; a
			// failing backup returns FAIL and submits no event.
			db.save();
			try {
				db.backupCfg();
			} catch (Exception e) {
				ExceptionManager.handleError("backupCfg", e);
				return "FAIL "+e.getMessage();
			}
			AlarmEventManager.submitEvent("xml-backup", "-", "XML configuration saved and backed up (webadmin)");
			return "config_xml_backed";
		} else if (arg.equals("restorecfg")) {
			try {
				// The restore is followed by restart so the restored configuration gets loaded; if
				// either throws, the error is handled, "FAIL <message>" is returned and no
				// xml-restore event is submitted.
				db.restoreCfg();
				this.restart();
			} catch (Exception e) {
				ExceptionManager.handleError("restoreCfg", e);
				return "FAIL "+e.getMessage();
			}
			AlarmEventManager.submitEvent("xml-restore", "-", "XML configuration restored (webadmin)");
			return "config_xml_restored";
		} else if (arg.equals("backupdb")) {
			try {
				// backupdb only backs up the database and submits no event.
				db.backupDb();
			} catch (Exception e) {
				ExceptionManager.handleError("backupDb", e);
				return "FAIL "+e.getMessage();
			}
			return "config_db_backed";
		} else
			return "FAIL";
	}

	/**
	 * Returns an XML vector of dashboard elements: "chartinfo" yields only the live billing
	 * counters, while any other param yields DashBoardInfo's full set plus the RPC revision
	 * number.
	 */
	public String get_dashboard(String param) throws Exception {
		times_called++;
		Vector<obj4_unidata> dbi = new Vector<obj4_unidata>();
		if (!param.equals("chartinfo")) {
			logger.info("CAJO get_dashboard ["+param+"]");
			try {
				DashBoardInfo.fill(dbi, db);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw e;
			}
			String rev = svnRevision;
			// Uses the revision parsing described at svnRevision; the resulting int goes out as
			// js_version.
			int rev2 = Integer.parseInt(rev.substring(6, rev.lastIndexOf('$')-1));
			dbi.add(DashBoardInfo.createElement("js_version", "Jserver RPC version", rev2));
		} else {
			// The current milliseconds, as text, becomes the description of every chart element of
			// this call, so they all carry one time stamp.
			String ts = ""+System.currentTimeMillis();
			obj4_unidata bf = DashBoardInfo.createElement("js_billing_flows", ts, db.map_billing.getBillingFlowsProcessed());
			dbi.add(bf);
			// Index 0 of the returned pair is traffic in and index 1 is traffic out.
			long[] io = db.map_billing.getBillingTrafficInOut();
			obj4_unidata tr_in = DashBoardInfo.createElement("js_traffic_in", ts, io[0]);
			dbi.add(tr_in);
			obj4_unidata tr_out = DashBoardInfo.createElement("js_traffic_out", ts, io[1]);
			dbi.add(tr_out);
			obj4_unidata active = DashBoardInfo.createElement("js_billing_active", ts, db.map_billing.getActiveAcctUnits());
			dbi.add(active);
			obj4_unidata monitored = DashBoardInfo.createElement("js_monitored", ts, db.getMonitoredItems());
			dbi.add(monitored);
		}
		XStream xs = new XStream();
		return xs.toXML(dbi);
	}

	/**
	 * Only a logged_users attribute is taken, parsed with Utils.parseInt; any other attribute name
	 * is ignored.
	 */
	public void webadmin_report(obj4_unidata ud) {
		if (ud.getAttribute_name().equals("logged_users"))
			reported_num_logged = Utils.parseInt(ud.getAttribute_value());
	}

	/**
	 * Args are [query, minRange, maxRange, elementType]. Every element passing the filters is
	 * counted, but only those whose 1-based position is in minRange..maxRange (inclusive) get
	 * display fields and are returned; number_of_elements carries the total so a client can page.
	 * Example: 25 matches with range 11..20 return positions 11 to 20 and number_of_elements 25. A
	 * null collection for elementType yields an empty result with count 0.
	 */
	public String collection_subset(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		String query = (String)argsarray[0];
		int minRange = (Integer)argsarray[1];
		int maxRange = (Integer)argsarray[2];
		String elementType = (String)argsarray[3];
		logger.info("CAJO collection_subset [q='"+query+"', "+minRange+", "+maxRange+", "+elementType+"]");
		collection cx = db.cfg.getCollectionByName(elementType);
		collection out = new collection();
		int count = 0;
		if (cx!=null) {
			Iterator it = cx.values().iterator();
			int j = 1;
			String q[] = null;
			String q_or[] = null;
			boolean deleted = false;
			// A query holding " or " becomes an OR list, otherwise an AND list. A leading
			// deleted=true term is stripped and turns on deleted objects: "deleted=true and
			// name=x" gives q ["name=x"] with deleted set. The term is recognised only in first
			// place.
			if ((query!=null) && (!query.equals(""))) {
				if (query.contains(" or ")) {
					q_or = query.split(" or ");
					if (q_or[0].equals("deleted=true")) {
						q_or = Arrays.copyOfRange(q_or, 1, q_or.length);
						deleted = true;
					}
				} else {
					q = query.split(" and ");
					if (q[0].equals("deleted=true")) {
						q = Arrays.copyOfRange(q, 1, q.length);
						deleted = true;
					}
				}
			}
			while (it.hasNext()) {
				obj4 xx = (obj4)it.next();
				// Soft-deleted objects (when_deleted above zero) are hidden unless the query asked
				// for them.
				if (xx.getWhen_deleted()>0 && !deleted)
					continue;
				// A query of just deleted=true leaves an empty array, which skips both filters, so
				// every element, deleted ones included, matches.
				if (q!=null && q.length>0) {
					if (!searchElement(q, elementType, xx))
						continue;
				} else if (q_or!=null && q_or.length>0) {
					if (!existsElement(q_or, elementType, xx))
						continue;
				}
				count++;
				// j counts matches only, so positions refer to the filtered sequence in the
				// collection's iteration order.
				if (j >= minRange && j <= maxRange) {
					refreshHumanReadableContext(xx);
					out.add(xx);
				}
				j++;
			}
		}
		out.number_of_elements = count;
		logger.info("CAJO collection_subset [q='"+query+"', "+elementType+"] returns="+count);
		XStream xs = new XStream();
		return xs.toXML(out);
	}

	/**
	 * AND filter: true only when Search.searchInObject accepts every term, stopping at the first
	 * rejection; a null or empty term array accepts everything.
	 */
	protected boolean searchElement(String[] q, String elementType, obj4 xx) {
		if (q==null) return true;
		boolean search = true;
		for (int i=0; i<q.length; i++) {
			if (!Search.searchInObject(xx, elementType, q[i])) {
				search = false;
				break;
			}
		}
		return search;
	}

	/**
	 * OR filter: true as soon as one term matches. A null array accepts everything, but an empty
	 * array accepts nothing because the result starts false.
	 */
	protected boolean existsElement(String[] q, String elementType, obj4 xx) {
		if (q==null) return true;
		boolean search = false;
		for (int i=0; i<q.length; i++) {
			if (Search.searchInObject(xx, elementType, q[i])) {
				search = true;
				break;
			}
		}
		return search;
	}

	/**
	 * Fills the hr_ display fields of configuration objects in place, recursing into referenced
	 * objects (an account pulls in its currency, a service its units, tariff and account). Any
	 * exception, such as one raised by a missing referenced object, is swallowed and leaves the
	 * remaining fields of that object as they were. Some branches also change data: unresolved
	 * contract parents and tariff replacements are reset to 0, and SNMP port values are rewritten.
	 */
	private void refreshHumanReadableContext(obj4 a) {
		try {
			if (a instanceof obj4_account) {
				obj4_account aa = (obj4_account)a;
				obj4_currency c = db.cfg.Currency.getById(aa.getCurrency_id());
				refreshHumanReadableContext(c);
				aa.setHr_currency(c.getHr());
				// The label is the rounded balance, the currency abbreviation and the id, e.g.
				// "<rounded balance> USD (id=7)" for account 7 held in USD.
				aa.setHr(Utils.round(aa.getBalance())+" "+c.getAbbreviation()+" (id="+aa.getId()+")");
			} else if (a instanceof obj4_currency) {
				obj4_currency c = (obj4_currency)a;
				c.setHr(c.getDescription()+" ("+c.getAbbreviation()+")");
			} else if (a instanceof obj4_cgroup) {
				obj4_cgroup cg = (obj4_cgroup)a;
				cg.setHr(cg.getName());
				// Members are rebuilt on every call from contracts whose parent is this group,
				// packed into unidata fields: id is the contract id, mod_key its status, mod_name
				// its name, attribute_name its type and attribute_value its web username.
				cg.members = new Vector<obj4_unidata>();
				for (obj4_contract ct : db.cfg.Contract.values()) {
					if (ct.getParent()==cg.getId()) {
						obj4_unidata m = new obj4_unidata();
						m.setId(ct.getId());
						m.setMod_key(ct.getStatus());
						m.setMod_name(ct.getName());
						m.setAttribute_name(ct.getContracttype());
						m.setAttribute_value(ct.getWeb_username());
						cg.members.add(m);
					}
				}
			} else if (a instanceof obj4_contract) {
				obj4_contract co = (obj4_contract)a;
				String id = null;
				// With db.extids and a non-empty external id the label uses "N <ext id>",
				// otherwise "id=<id>": contract Smith of type home with ext id A17 shows
				// "Smith/home (N A17)", and without one "Smith/home (id=5)".
				if (db.extids) {
					id = co.getExt_id();
					if (id!=null && id.length()>0) id = "N "+id;
				}
				if (id==null || id.length()==0) id = "id="+co.getId();
				co.setHr(co.getName()+"/"+co.getContracttype()+" ("+id+")");
				// A parent id that no longer resolves to a group is reset to 0 on the object
				// itself; parent 0 gets an empty parent label.
				if (co.getParent()!=0) {
					obj4_cgroup cg = db.cfg.Cgroup.getById(co.getParent());
					if (cg!=null)
						co.setHr_parent(cg.getName());
					else
						co.setParent(0);
				} else
					co.setHr_parent("");
			} else if (a instanceof obj4_tariff) {
				obj4_tariff c = (obj4_tariff)a;
				c.setHr(c.getName());
				// Same pattern for the replacement tariff: an unresolved replacement_id is set
				// back to 0.
				if (c.getReplacement_id()!=0) {
					obj4_tariff at = db.cfg.Tariff.getById(c.getReplacement_id());
					if (at!=null)
						c.setHr_replacement(at.getName());
					else
						c.setReplacement_id(0);
				}
				obj4_unitprofile pro = db.cfg.Unitprofile.getById(c.getProfile_id());
				if (pro != null)
					c.setHr_profile(pro.getName());
				else
					c.setHr_profile("");
			} else if (a instanceof obj4_acctunit) {
				obj4_acctunit au = (obj4_acctunit)a;
				obj4_contract ac = db.cfg.Contract.getById(au.getOwning_contract());
				refreshHumanReadableContext(ac);
				au.setHr_owning_contract(ac.getHr());
				obj4_unitprofile up = db.cfg.Unitprofile.getById(au.getProfile());
				if (up!=null) refreshHumanReadableContext(up);
				au.setHr_profile(up!=null ? up.getHr() : "");
				// IP units show Utils.longToString of the address, a slash and the mask bits;
				// other unit types show their property in brackets; both end with the id.
				if (au.getUnittype().equals(UnitType.IP.name()))
					au.setHr(au.getUnittype()+" "+Utils.longToString(au.getIp())+"/"+au.getMaskbits()+" (id="+au.getId()+")");
				else
					au.setHr(au.getUnittype()+" ["+au.getProperty()+"] (id="+au.getId()+")");
			} else if (a instanceof obj4_service) {
				obj4_service as = (obj4_service)a;
				obj4_contract ac = db.cfg.Contract.getById(as.getContract_id());
				as.setHr_contract(ac.getName()+"/"+ac.getContracttype());
				// Acctunit labels are joined with ';' in list order, with no separator before the
				// first.
				int au_ids[] = Utils.splitList(as.getAcctunit_list());
				as.setHr_acctunit("");
				for (int i=0; i<au_ids.length; i++) {
					obj4_acctunit au = db.cfg.Acctunit.getById(au_ids[i]);
					refreshHumanReadableContext(au);
					as.setHr_acctunit(as.getHr_acctunit()+(as.getHr_acctunit().length()==0 ? "" : ";")+au.getHr());
				}
				obj4_tariff at = db.cfg.Tariff.getById(as.getTariff_id());
				as.setHr_tariff(at.getName());
				obj4_account aa = db.cfg.Account.getById(as.getAccount_id());
				refreshHumanReadableContext(aa);
				as.setHr_account(aa.getHr());
				as.setHr(ac.getName()+"/"+at.getName()+" (id="+as.getId()+")");
			} else if (a instanceof obj4_discovery) {
				obj4_discovery d = (obj4_discovery)a;
				obj4_currency c = db.cfg.Currency.getById(d.getAccount_currency());
				if (c!=null) {
					refreshHumanReadableContext(c);
					d.setHr_account_currency(c.getHr());
				}
				// Datasource 0 means no specific source and is labelled "any running"; a non-zero
				// id that matches no datasource leaves the label unchanged.
				if (d.getDatasource()!=0) {
					for (Datasource ds : db.map_datasource.dslist)
						if (ds.id==d.getDatasource())
							d.setHr_datasource(ds.getName());
				} else
					d.setHr_datasource("any running");
				obj4_tariff at = db.cfg.Tariff.getById(d.getService_tariff());
				if (at!=null) {
					refreshHumanReadableContext(at);
					d.setHr_service_tariff(at.getHr());
				}
				obj4_subnet subnet = db.cfg.Subnet.get(d.getSubnet_id());
				if (subnet!=null) {
					refreshHumanReadableContext(subnet);
					d.setHr_subnet(subnet.getHr());
				} else
					d.setHr_subnet("");
			} else if (a instanceof obj4_unitprofile) {
				obj4_unitprofile u = (obj4_unitprofile)a;
				u.setHr(u.getName());
			} else if (a instanceof obj4_snmpdevice) {
				obj4_snmpdevice s = (obj4_snmpdevice)a;
				// Each port's attribute_value holds an acctunit id and is rewritten to "<id> <unit
				// label>"; an id whose unit no longer exists becomes "0", and a value of 0 is left
				// alone.
				if (s.ports != null) {
					for (obj4_unidata ud : s.ports) {
						int au_id = Utils.parseInt(ud.getAttribute_value());
						if (au_id!=0) {
							obj4_acctunit au = db.cfg.Acctunit.getById(au_id);
							if (au!=null) {
								refreshHumanReadableContext(au);
								ud.setAttribute_value(au_id+" "+au.getHr());
							} else {
								ud.setAttribute_value("0");
							}
						}
					}
				}
			} else if (a instanceof obj4_subnet) {
				obj4_subnet s = (obj4_subnet)a;
				String property = "";
				// ip-pool subnets show "start-end"; other subnets show the address, with "/bits"
				// appended only when maskbits is above 0.
				if ("ip-pool".equals(s.getSubnettype())) {
					property = Utils.longToString(s.getIp_start()) + "-" +
							Utils.longToString(s.getIp_end());
				} else {
					property = Utils.longToString(s.getIp());
					if (s.getMaskbits() > 0)
						property += "/" + s.getMaskbits();
				}
				s.setHr(property);
			} else if (a instanceof obj4_dhcppool) {
				obj4_dhcppool p = (obj4_dhcppool)a;
				// Pool usage is filled only when the DHCP component exists.
				if (db.map_dhcp != null)
					p.setPool_usage(db.map_dhcp.dhcp_getpoolusage(p));
			}
		} catch (Exception e) {}
	}

	/**
	 * Stores one object sent by a client and returns its XML with display fields filled, all under
	 * the db.cfg monitor. Id -1 marks a new object, which gets the collection's next spare id.
	 * Type-specific steps run before the add (ext-id checks, password hashing, acctunit cache
	 * carry-over, tariff engine load, service attribute merge) or after it (discovery reload,
	 * tariff lock, billing event).
	 */
	public String update_element(obj4 object) throws Exception {
		times_called++;
		logger.info("CAJO update_element ["+object+"]");
		synchronized (db.cfg) {
			collection<obj4> cx = db.cfg.getCollectionByObject(object);
			boolean new_object = false;
			if (object instanceof obj4_contract) {
				// Contracts go through ext-id and user-name bookkeeping before they replace the
				// stored copy.
				db.checkExtId(object);
				db.updateUserName(object);
			}
			if (object.getId()==-1) {
				object.setId(cx.getNextSpareId());
				logger.info("CAJO update_element new ID = ["+object.getId()+"]");
				new_object = true;
			}
			if(object instanceof obj4_sysuser){
				obj4_sysuser ou = (obj4_sysuser)object;
				// Runs before the add, so the stored object already carries the result of
				// Utils.updateHashedPassword.
				Utils.updateHashedPassword(ou);
			}
			if (object instanceof obj4_acctunit) {
				// An edited unit replaces the stored one, so the runtime service_cache and
				// when_blocked are carried over from the stored instance; a new unit starts with
				// 32 zeroed cache slots.
				if (!new_object) {
					obj4_acctunit updated = (obj4_acctunit) object;
					obj4_acctunit existing = db.cfg.Acctunit.getById(updated.getId());
					updated.service_cache = existing.service_cache;
					updated.setWhen_blocked(existing.getWhen_blocked());
				} else
					((obj4_acctunit)object).service_cache = new int[32]; // default all to zero
			}
			if (object instanceof obj4_account) {
				db.checkExtId(object);
				// The account change is queued for billing before the add, with the incoming
				// object attached.
				Event acct_ch = new Event(Event.event_type.ACCT_UPDATED);
				acct_ch.ac = (obj4_account)object;
				db.map_billing.addEvent(acct_ch);
			}
			if (object instanceof obj4_tariff) {
				obj4_tariff t = (obj4_tariff)object;
				// A tariff whose engine fails to load raises a minor alarm and returns an empty
				// string, and the object is not stored.
				if (!db.map_billing.loadTariffEngine(t)) {
					AlarmEventManager.raiseAlarm("new_tariff", t.getName()+" load failed", AlarmEventManager.MINOR, 5);
					return "";
				}
			}
			if (object instanceof obj4_service) {
				db.updateUserName(object);
				if (!new_object) {
					obj4_service new_s = (obj4_service)object;
					obj4_service ols_s = db.cfg.Service.getById(new_s.getId());
					if (ols_s!=null) {
						logger.debug("updating existing obj4_service ID="+ols_s.getId());
						// sp is never taken from the client; the stored service's value is kept.
						new_s.setSp(ols_s.getSp()); // preserve specific data if any
						// merge: start from the old persistent attributes and apply the flagged new ones
						Vector<obj4_unidata> tmp = new Vector<obj4_unidata>();
						if (ols_s.persistent!=null)
							tmp.addAll(ols_s.persistent);
						if (new_s.persistent!=null) {
							for (obj4_unidata p : new_s.persistent) {
								// Only entries the client flagged with is_test above 0 count as
								// edits: the flag is cleared, then a stored entry with the same
								// mod_name takes the new key, name and value, or the entry is
								// appended; unflagged incoming entries are dropped. Example:
								// stored [p_vleft_in=5] and sent [p_vleft_in=9 flagged, x=1
								// unflagged] give [p_vleft_in=9]. Stored entries change in place,
								// since tmp holds the same objects.
								if (p.getIs_test()>0) {
									p.setIs_test(0);
									boolean updated = false;
									for (obj4_unidata x : tmp) {
										if (x.getMod_name().equals(p.getMod_name())) {
											x.setMod_key(p.getMod_key());
											x.setAttribute_name(p.getAttribute_name());
											x.setAttribute_value(p.getAttribute_value());
											updated = true;
											break;
										}
									}
									if (!updated) {
										tmp.add(p);
									}
								}
							}
						}
						// apply results
						if (tmp.size()>0)
							new_s.persistent = tmp;
						else
							new_s.persistent = null;
					}
				}
			}
			// Adding replaces any stored object with the same key, so the client's copy becomes
			// the live one.
			cx.add(object);
			if (object instanceof obj4_discovery) {
				// Discovery rules are reloaded only after the new rule is in the collection.
				db.map_discovery.loadConfig();
			}
			if (object instanceof obj4_service) {
				obj4_service s = (obj4_service)object;
				obj4_tariff tar = db.cfg.Tariff.getById(s.getTariff_id());
				// The tariff of every stored service is locked, unless always_unlocked_tariffs is
				// set.
				lockTariff(tar.getId());
				if (new_object) {  // put new acctunits to the new profile, unconditional
					// Only for new services, and only when the tariff has a profile, are all
					// listed units moved to that profile; edits leave unit profiles alone.
					if (tar.getProfile_id()!=0) {
						int au_ids[] = Utils.splitList(s.getAcctunit_list());
						for (int i=0; i<au_ids.length; i++) {
							obj4_acctunit au = db.cfg.Acctunit.getById(au_ids[i]);
							if (au!=null)
								au.setProfile(tar.getProfile_id());
						}
					}
					// Billing learns of the service through SERVICE_ADD for new ones and
					// SERVICE_MOD for edits.
					Event se_new = new Event(Event.event_type.SERVICE_ADD);
					se_new.se = s;
					db.map_billing.addEvent(se_new);
				} else {
					Event se_mod = new Event(Event.event_type.SERVICE_MOD);
					se_mod.se = s;
					db.map_billing.addEvent(se_mod);
				}
			}
			// Display fields are filled on the live object before it is serialized.
			refreshHumanReadableContext(object);
			// written under the lock: the billing thread fills a new service's records meanwhile
			return new XStream().toXML(object);
		}
	}

	/**
	 * Args are [contract id, element, element id, action, changes, owner, ip]. Entries with a
	 * contract id of 0 or less are dropped; the ip text is stored as the long from
	 * Utils.stringToLong.
	 */
	public void logging(Object[] args) throws Exception {
		int c_id = (Integer)args[0];
		String elem = (String)args[1];
		int elem_id = (Integer)args[2];
		String action = (String)args[3];
		String changes = (String)args[4];
		String owner = (String)args[5];
		String ip = (String)args[6];
		if (c_id>0) {
			db.logging(new ChangeEntry(c_id, elem, elem_id, action, changes, owner, Utils.stringToLong(ip)));
		}
	}

	/**
	 * Deletes the objects in an XML vector (args [xml, elementType]) and cascades: dependent
	 * services go first, then a contract's units and accounts, then the object itself. Subnet 1
	 * and tariffs still named by a discovery rule are skipped. Each removal goes through delete(),
	 * so it is soft unless db.delete is "true". Returns OK however many were skipped.
	 */
	public String delete_element(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		String v = (String)argsarray[0];
		String elementType = (String)argsarray[1];
		// Client XML is parsed with the restricted reader from createReader.
		XStream xs = createReader();
		Vector<obj4> coll = (Vector<obj4>) xs.fromXML(v);
		logger.info("CAJO delete_element ["+coll.size()+", "+elementType+"]");
		collection<obj4> cx = db.cfg.getCollectionByName(elementType);
		for (obj4 x : coll) {
			obj4_currency dcu = null;
			// At most one of these typed references is set, chosen by elementType, and it drives
			// the cascade below; the cast throws if an element is not of that type.
			if (elementType.equals("currency")) dcu = (obj4_currency)x;
			obj4_contract dco = null;
			if (elementType.equals("contract")) dco = (obj4_contract)x;
			obj4_acctunit dau = null;
			if (elementType.equals("acctunit")) dau = (obj4_acctunit)x;
			obj4_account dac = null;
			if (elementType.equals("account")) dac = (obj4_account)x;
			obj4_tariff dta = null;
			if (elementType.equals("tariff")) dta = (obj4_tariff)x;
			if (elementType.equals("subnet")) {
				obj4_subnet dsu = (obj4_subnet)x;
				// The subnet with id 1 is never deleted here.
				if (dsu.getId() == 1) continue;
			}
			if (x instanceof obj4_tariff) {
				obj4_tariff ta = (obj4_tariff)x;
				int di_id = -1;
				for (obj4_discovery di : db.cfg.Discovery.values()) {
					if (di.getService_tariff()==ta.getId()) {
						di_id = di.getId();
						break;
					}
				}
				// A tariff referred to by any discovery rule is kept, and only a warning is
				// logged.
				if (di_id>0) {
					logger.warn("Attempt to delete tariff id="+ta.getId()+" while it is referred by discovery id="+di_id);
					continue;
				}
			}
			Vector<obj4_service> service_delete = new Vector<obj4_service>();
			if (dcu != null) {
				Vector<obj4_account> account_delete = new Vector<obj4_account>();
				// Deleting a currency deletes every account in that currency and queues all
				// services billed to those accounts.
				for (obj4_account u : db.cfg.Account.values()) {
					if (dcu.getId() == u.getCurrency_id())
						account_delete.add(u);
				}
				for (obj4_account u : account_delete) {
					for (obj4_service s : db.cfg.Service.values()) {
						if (s.getAccount_id() == u.getId())
							service_delete.add(s);
					}
					logger.debug("delete_element obj4_account id="+u.getId());
					delete(db.cfg.Account, u);
				}
			}
			if (dta != null || dac != null || dau != null || dco != null) {
				for (obj4_service s : db.cfg.Service.values()) {
					if (dta != null && s.getTariff_id()==dta.getId()) service_delete.add(s);
					if (dac != null && s.getAccount_id()==dac.getId()) service_delete.add(s);
					// A deleted unit is cut out of each service's list; a service is deleted only
					// when that leaves its list empty.
					if (dau != null && Utils.isInList(s.getAcctunit_list(), dau.getId())) {
						s.setAcctunit_list(Utils.removeFromList(s.getAcctunit_list(), dau.getId()));
						if (s.getAcctunit_list().length() == 0)
							service_delete.add(s);
					}
					if (dco != null && s.getContract_id()==dco.getId()) service_delete.add(s);
				}
			}
			// Services are deleted before units and accounts; a service queued by two rules is
			// simply processed twice.
			for (obj4_service s : service_delete) {
				logger.debug("delete_element obj4_service id="+s.getId());
				delete(db.cfg.Service, s);
			}
			if (dco != null) {
				Vector<obj4_acctunit> acctunit_delete = new Vector<obj4_acctunit>();
				for (obj4_acctunit u : db.cfg.Acctunit.values()) {
					if (dco.getId() == u.getOwning_contract())
						acctunit_delete.add(u);
				}
				for (obj4_acctunit u : acctunit_delete) {
					logger.debug("delete_element obj4_acctunit id="+u.getId());
					delete(db.cfg.Acctunit, u);
				}
				// Accounts named in the contract's comma-separated account_list are deleted by id,
				// so those ids must be numeric.
				if (dco.getAccount_list()!=null && dco.getAccount_list().length()>0) {
					String[] accs = dco.getAccount_list().split(",");
					for (String acc : accs) {
						logger.debug("delete obj4_account id="+acc);
						delete(db.cfg.Account, db.cfg.Account.get(Integer.parseInt(acc)));
					}
				}
			}
			// delete returns the stored instance; for a service it is used to try unlocking its
			// tariff, and unlockTariff scans every service still in the collection, soft-deleted
			// ones included.
			obj4 obj = delete(cx, x);
			if (obj instanceof obj4_service) {
				unlockTariff(((obj4_service)obj).getTariff_id());
			}
		}
		return "OK";
	}

	/**
	 * Builds the XStream reader for client XML: all types are denied first, then null, primitives,
	 * arrays, Collection and Map implementations, String, Date and any class under
	 * com.pelvora.pelvora4 are allowed. Outgoing XML uses plain XStream instances.
	 */
	private static XStream createReader() {
		XStream xs = new XStream();
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.addPermission(ArrayTypePermission.ARRAYS);
		xs.allowTypeHierarchy(Collection.class);
		xs.allowTypeHierarchy(Map.class);
		xs.allowTypes(new Class[] { String.class, Date.class });
		xs.allowTypesByWildcard(new String[] { "com.pelvora.pelvora4.**" });
		return xs;
	}

	/**
	 * Clears every lock, then locks each tariff that any service refers to, soft-deleted services
	 * included; discovery references are not counted here, only in unlockTariff.
	 */
	private void lockTariffs() {
		for (obj4_tariff obj : db.cfg.Tariff.values()) {
			obj.setLocked(false);
		}
		for (obj4_service obj : db.cfg.Service.values()) {
			lockTariff(obj.getTariff_id());
		}
	}

	private void lockTariff(int tariffId) {
		// In always-unlocked mode nothing is locked; an unknown tariff id is ignored.
		if (always_unlocked_tariffs) return;
		obj4_tariff tariff = db.cfg.Tariff.getById(tariffId);
		if (tariff != null) {
			if (!tariff.getLocked()) {
				tariff.setLocked(true);
			}
		}
	}

	/**
	 * Unlocks only when no service and no discovery rule refers to the tariff any more; an
	 * unlocked or unknown tariff is left alone.
	 */
	private void unlockTariff(int tariffId) {
		obj4_tariff tariff = db.cfg.Tariff.getById(tariffId);
		if (tariff != null) {
			if (tariff.getLocked()) {
				for (obj4_service s : db.cfg.Service.values()) {
					if (s.getTariff_id() == tariffId) return;
				}
				for (obj4_discovery di : db.cfg.Discovery.values()) {
					if (di.getService_tariff() == tariffId) return;
				}
				tariff.setLocked(false);
			}
		}
	}

	/**
	 * Bulk upsert: each object from the XML (args [xml, elementType]) replaces the stored one with
	 * the same key or is added. Existing keys get when_modified, new ones when_created, and new
	 * services valid_from as well, all with one timestamp. No billing events are queued and no
	 * tariff is locked. Example: three objects, one already stored, give "OK, added 2, updated 1".
	 */
	public String set_collection(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		String v = (String)argsarray[0];
		String elementType = (String)argsarray[1];
		XStream xs = createReader();
		Vector<obj4> coll = (Vector<obj4>) xs.fromXML(v);
		logger.info("CAJO set_collection ["+coll.size()+", "+elementType+"]");
		int i = 0;
		int j = 0;
		long now = System.currentTimeMillis();
		synchronized (db.cfg) {
			collection<obj4> cx = db.cfg.getCollectionByName(elementType);
			for (obj4 x : coll) {
				if (cx.get(cx.getKey(x)) != null) {
					x.setWhen_modified(now);
					j++;
				} else {
					x.setWhen_created(now);
					if (x instanceof obj4_service) {
						obj4_service xx = (obj4_service)x;
						xx.setValid_from(now);
					}
					i++;
				}
				refreshHumanReadableContext(x);
				db.updateUserName(x);
				cx.add(x);
			}
		}
		return "OK, added "+i+", updated "+j;
	}

	/**
	 * Args are [command, datasource id, locale, params vector]; without a datasource component the
	 * XML of an empty string is returned.
	 */
	public String ds_cmd(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		String command = (String)argsarray[0];
		int id = (Integer)argsarray[1];
		String locale = (String)argsarray[2];
		Vector<obj4_unidata> params = (Vector<obj4_unidata>)argsarray[3];
		logger.info("CAJO datasource_cmd ["+command+", "+id+", ["+locale+"], params=["+params+"]]");
		XStream xs = new XStream();
		if (db.map_datasource == null)
			return xs.toXML("");
		Vector<obj4_unidata> result = db.map_datasource.ds_cmd(command, id, locale, params);
		return xs.toXML(result);
	}

	/**
	 * Quick report. With sid -1 it lists, for each service not deleted, a header row (id -1)
	 * followed by one row per measurable series of its tariff engine. With a real sid it returns
	 * the in and out series picked by pid from db.select. An unknown service, tariff or engine
	 * returns an empty string.
	 */
	public String qrep_cmd(Object args) throws Exception {
		times_called++;
		Object[] argsarray = (Object[]) args;
		int sid = (Integer)argsarray[0];
		int pid = (Integer)argsarray[1];
		Date from = (Date)argsarray[2];
		Date to = (Date)argsarray[3];
		logger.info("CAJO quickrep_cmd ["+sid+", "+pid+", "+from+", "+to+"]");
		XStream xs = new XStream();
		Vector<obj4_utilization> result = null;
		try {
			if (sid == -1) {
				result = new Vector<obj4_utilization>(db.cfg.Service.size());
				for (obj4_service s : db.cfg.Service.values()) {
					if (s.getWhen_deleted() != 0) continue;
					obj4_utilization ud = new obj4_utilization();
					obj4_contract x1 = db.cfg.Contract.getById(s.getContract_id());
					String ip_list = "";
					int au_ids[] = Utils.splitList(s.getAcctunit_list());
					for (int i=0; i<au_ids.length; i++) {
						obj4_acctunit x2 = db.cfg.Acctunit.getById(au_ids[i]);
						if (x2 == null) continue;
						String x2_str = "";
						if (x2.getUnittype().equals(UnitType.IP.name()))
							x2_str = Utils.longToString(x2.getIp());
						else
							x2_str = x2.getProperty();
						ip_list += (ip_list.length()==0 ? "" : ";") +x2_str;
					}
					obj4_tariff x3 = db.cfg.Tariff.getById(s.getTariff_id());
					ud.setId(-1);
					ud.setService_id(s.getId());
					// A service without a tariff gets no rows, although its header row was
					// prepared.
					if (x3 == null) continue;
					// Header key: contract name cut to 64 characters, the unit list in brackets,
					// then the tariff name, i.e. "<name> [<unit>;<unit>] <tariff>".
					ud.setService_key(Utils.truncate(x1.getName(), 64)+" [" +
						ip_list+"] "+x3.getName());
					result.add(ud);
					TariffEngine te = null;
					for (TariffEngine tt : db.map_billing.engines) {
						// Engines are matched by object identity with the configured tariff, so an
						// engine holding a different tariff instance is not found.
						if (tt.ourtariff == x3) {
							te = tt;
							break;
						}
					}
					if (te == null) continue;
					if (te instanceof FlatRate2 ||
						te instanceof PeriodicFeeIncludedVolume ||
						te instanceof RegisteredGuestAccess) {
						obj4_utilization ud1 = new obj4_utilization();
						ud1.setService_id(s.getId());
						ud1.setService_key("IP Traffic");
						result.add(ud1);
					} else if (te instanceof VPNService) {
						obj4_utilization ud1 = new obj4_utilization();
						ud1.setService_id(s.getId());
						ud1.setService_key("VPN Traffic");
						result.add(ud1);
					} else if (te instanceof PolicyBasedEngine) {
						PolicyBasedEngine pbe = (PolicyBasedEngine)te;
						Vector<PolicyBasedEngine.Accounting> va = pbe.getAccountings();
						for (PolicyBasedEngine.Accounting a : va) {
							obj4_utilization ud1 = new obj4_utilization();
							ud1.setService_id(s.getId());
							ud1.setService_key(a.title != null ? a.title : "{undefined}");
							result.add(ud1);
						}
					}
				}
			} else {
				obj4_service s = db.cfg.Service.getById(sid);
				if (s == null) return "";
				obj4_tariff t = db.cfg.Tariff.getById(s.getTariff_id());
				if (t == null) return "";
				TariffEngine te = null;
				for (TariffEngine tt : db.map_billing.engines) {
					if (tt.ourtariff == t) {
						te = tt;
						break;
					}
				}
				if (te == null) return "";
				// Stays [null, null] for engine types not listed below and is passed to db.select
				// as is.
				String[] service_keys = new String[2];
				if (te instanceof FlatRate2 ||
					te instanceof PeriodicFeeIncludedVolume ||
					te instanceof RegisteredGuestAccess) {
					service_keys[0] = "traffic-in";
					service_keys[1] = "traffic-out";
				} else if (te instanceof PolicyBasedEngine) {
					PolicyBasedEngine pbe = (PolicyBasedEngine)te;
					Vector<PolicyBasedEngine.Accounting> va = pbe.getAccountings();
					// A pid beyond the engine's accountings returns an empty string, e.g. pid 2
					// with two accountings.
					if (va.size()<=pid) return "";
					PolicyBasedEngine.Accounting a = va.elementAt(pid);
					service_keys[0] = a.in_tag;
					service_keys[1] = a.out_tag;
				} else if (te instanceof VPNService) {
					service_keys[0] = "vpn-in";
					service_keys[1] = "vpn-out";
				}
				result = db.select(sid, service_keys, from, to);
				// Included-volume tariffs get two extra rows, left_in and left_out, whose volumes
				// come from the service's p_vleft_in and p_vleft_out persistent attributes; a
				// missing attribute leaves that volume unset.
				if (te instanceof PeriodicFeeIncludedVolume) {
					obj4_utilization ut_in = new obj4_utilization();
					ut_in.setId(-1);
					ut_in.setService_key("left_in");
					obj4_utilization ut_out = new obj4_utilization();
					ut_out.setId(-1);
					ut_out.setService_key("left_out");
					if (s.persistent != null)
					for (obj4_unidata ud : s.persistent) {
						if (ud.getMod_name().equals("p_vleft_in"))
							ut_in.setService_volume(Utils.parseLong(ud.getAttribute_value()));
						if (ud.getMod_name().equals("p_vleft_out"))
							ut_out.setService_volume(Utils.parseLong(ud.getAttribute_value()));
					}
					result.add(ut_in);
					result.add(ut_out);
				}
			}
			return xs.toXML(result);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Collects the in and out series keys of one tariff's engine (tariffId above 0) or of all
	 * engines; result[0] holds in keys and result[1] out keys, de-duplicated by the sets. Only
	 * flat, included-volume, guest and policy engines contribute. The tariff is matched with
	 * equals here, unlike the identity test in qrep_cmd.
	 */
	public Collection<String>[] getTrafficInOutKeys(int tariffId) {
		Collection<String>[] result = new Collection[2];
		result[0] = new HashSet<String>();
		result[1] = new HashSet<String>();
		List<TariffEngine> tariffEngines;
		if (tariffId > 0) {
			tariffEngines = new ArrayList<TariffEngine>();
			obj4_tariff tariff = db.cfg.Tariff.getById(tariffId);
			for (TariffEngine tt : db.map_billing.engines) {
				if (tt.ourtariff.equals(tariff)) {
					tariffEngines.add(tt);
					break;
				}
			}
		} else {
			tariffEngines = db.map_billing.engines;
		}
		for (TariffEngine te : tariffEngines) {
			if (te instanceof FlatRate2 ||
				te instanceof PeriodicFeeIncludedVolume ||
				te instanceof RegisteredGuestAccess) {
				result[0].add("traffic-in");
				result[1].add("traffic-out");
			} else if (te instanceof PolicyBasedEngine) {
				PolicyBasedEngine pbe = (PolicyBasedEngine)te;
				for (PolicyBasedEngine.Accounting a : pbe.getAccountings()) {
					result[0].add(a.in_tag);
					result[1].add(a.out_tag);
				}
			}
		}
		return result;
	}

	/**
	 * Args are [classname, locale]. An empty classname returns billing's list_te; otherwise the
	 * class of that simple name in com.pelvora.pelvora4.tariff, e.g. FlatRate2, is created with
	 * its no-argument constructor and its parameters are localized. Any failure is logged and the
	 * vector collected so far is returned.
	 */
	public String get_tariff_params(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		String classname = (String)argsarray[0];
		String locale = (String)argsarray[1];
		logger.info("CAJO get_tariff_params ["+classname+"], locale=" + locale);
		Vector<ss_tariff> t2 = new Vector<ss_tariff>();
		if (classname.equals("")) {
			t2.addAll(db.map_billing.list_te);
		} else {
			try {
				Class<?> c = Class.forName("com.pelvora.pelvora4.tariff."+classname);
				TariffEngine te = (TariffEngine)c.newInstance();
				t2.addAll(te.parameters);
				Utils.localizeOutput(t2, "tariff", classname, locale);
			}
			catch (Exception e) {
				ExceptionManager.handleError("get_tariff_params", e);
			}
		}
		XStream xs = new XStream();
		String out = xs.toXML(t2);
		return out;
	}

	/**
	 * Args are [tariff id, params vector]. The tariff's data is replaced wholesale before billing
	 * reloads its engine, so a failed reload keeps the new data, raises an alarm and returns an
	 * empty string. An unknown id returns XStream's XML for null.
	 */
	public String set_tariff_params(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		int id = (Integer)argsarray[0];
		XStream xs = new XStream();
		Vector<obj4_unidata> params = (Vector<obj4_unidata>)argsarray[1];
		logger.info("CAJO set_tariff_params ["+id+", params=["+params.size()+"]]");
		obj4_tariff t = db.cfg.Tariff.getById(id);
		if (t==null)
			return xs.toXML(null);
		t.data.removeAllElements();
		t.data.addAll(params);
		if (!db.map_billing.loadTariffEngine(t)) {
			AlarmEventManager.raiseAlarm("old_tariff", t.getName()+" reload failed", AlarmEventManager.MINOR, 5);
			return "";
		}
		return xs.toXML(t);
	}

	/**
	 * Args are [username, password, from]. The first active sysuser with that login decides: a
	 * matching hash answers "<role> <cookie> <language>", a mismatch stops the search with FAIL.
	 * Example: role admin and language en give "admin 123456 en", and with update notification on
	 * and a latest release known, "admin 123456 en 4.0.1625 <latest>".
	 */
	public String login(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		String username = (String)argsarray[0];
		String password = (String)argsarray[1];
		String from = (String)argsarray[2];
		String res = "FAIL";
		for (obj4_sysuser su : db.cfg.Sysuser.values()) {
			// Inactive users are skipped before the name comparison, so an inactive duplicate
			// login never blocks an active one.
			if (!su.getActive()) continue;
			if (su.getLogin().equals(username)) {
				if (su.getPassword().equals(Utils.getHash(password))) {
					su.setLast_login_from(from);
					su.setLast_login_time(System.currentTimeMillis());
					// The cookie is a random non-negative int; it is returned and put into the
					// admin-login event, and this method keeps no copy.
					Integer cookie = (new SecureRandom()).nextInt(Integer.MAX_VALUE);
					res = su.getRole()+" "+cookie;
					res = res + " " + su.getLanguage();
					String oldVersion = "4.0."+svnRevision.substring(6, svnRevision.lastIndexOf('$')-1); 
					String newVersion = null;
					boolean checkVersion = false;
					obj4_unidata u = db.cfg.Unidata.get("backup_restoresyslatestrelease");
					if (u!=null)
						newVersion = u.getAttribute_value();
					u = db.cfg.Unidata.get("backup_restoresysnotify_updates");
					if (u!=null)
						checkVersion = Boolean.parseBoolean(u.getAttribute_value());
					if (checkVersion && newVersion!=null)
						res = res + " " + oldVersion + " " + newVersion;
					logger.info("CAJO login ["+username+", from="+from+"]");
					AlarmEventManager.submitEvent("admin-login", username, "Logged from "+from+", session="+cookie+", roles='"+su.getRole()+"'");
				}
				break;
			}
		}
		return res;
	}

	/**
	 * Args are [username, from, fullName]. A blank username answers a unidata with mod_name
	 * bad_username; otherwise the auth service is asked to log in with an empty password and
	 * is_service true, and its answer is returned unchanged.
	 */
	public obj4_unidata loginRsl(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		String username = (String)argsarray[0];
		String from = (String)argsarray[1];
		String fullName = (String)argsarray[2];
		if (username==null || username.trim().length()==0) {
			obj4_unidata r = new obj4_unidata();
			r.setMod_name("bad_username");
			return r;
		}
		logger.info("SSO login to RSL with username='"+username+"', from IP="+from+", fullName="+fullName);
		obj4_unidata login_res = db.map_authservice.rpc_tryLogin(username, "", from, true, fullName);
		logger.debug(login_res.toString());
		return login_res;
	}

	/**
	 * Args are [username, password, from]; a null or blank username or password returns false
	 * without any lookup.
	 */
	public boolean customer_login(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		String username = (String)argsarray[0];
		String password = (String)argsarray[1];
		String from = (String)argsarray[2];
		if (username==null || username.trim().length()==0)
			return false;
		if (password==null || password.trim().length()==0)
			return false;
		return customer_check(username, password, from);
	}

	/**
	 * The first non-deleted contract with that web username decides, comparing the password with
	 * web_password by equals; on a mismatch the search stops, so a later contract with the same
	 * username is never tried.
	 */
	private boolean customer_check(String username,
			String password, String from) {
		for (obj4_contract su : db.cfg.Contract.values()) {
			if (su.getWhen_deleted()!=0) continue;
			if (username.equals(su.getWeb_username())) {
				if (password.equals(su.getWeb_password())) {
					logger.info("CAJO login ["+username+", from="+from+"]");
					AlarmEventManager.submitEvent("customer-login", username, "Logged from "+from);
					return true;
				}
				break;
			}
		}
		return false;
	}

	public String config_management(String new_cfg) {
		times_called++;
		logger.info("CAJO config_management ["+new_cfg.length()+"]");
		Properties props = db.getProperties();
		String xmlmapdirectory = props.getProperty("db.cfg.path", "db");
		String xmlmaprootid = props.getProperty("db.cfg.rootid", "ROOT");
		File xmlmapfile = new File(xmlmapdirectory, "string@"+xmlmaprootid+".xml");
		try {
			db.suspend_save();
			PrintWriter pw = new PrintWriter(
					new OutputStreamWriter(
							new FileOutputStream(xmlmapfile),"UTF-8"));
			pw.print(new_cfg);
			pw.close();
			logger.debug("CAJO config_management wrote ["+new_cfg.getBytes("UTF-8").length+" bytes]");
			pw.close();
		} catch (IOException e) {
			// On a write failure saving is resumed and no restart happens.
			db.resume_save();
			return "There was a problem writing and applying new configuration.";
		}
		logger.info("-- this is time to restart --");
		this.restart();
		db.resume_save();
		return "New configuration was imported. Please wait while PELVORA is restarting, then try to log in again.";
	}

	public void restart() {
		// Delegates the restart to the main object, then resets the uptime base.
		n4.restart();
		startTime = System.currentTimeMillis();
	}

	/**
	 * Args are [map of form fields, step]. Step 1 resolves an account and a service from
	 * tb_account, else tb_service, else tb_contract, and returns whichever were found with display
	 * fields filled. Step 4 credits an account through changeBalance. Other steps return an empty
	 * vector. Each tb_ key that is consulted must be present, and an empty value skips that
	 * lookup.
	 */
	public String add_wiz(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		HashMap<String, String> x = (HashMap<String, String>)argsarray[0];
		int step = (Integer)argsarray[1];
		Properties prop = new Properties();
		for (String k : x.keySet())
			prop.put(k, x.get(k));
		logger.info("CAJO add_wiz [q='"+prop.size()+"', "+step+"]");

		Vector<obj4> out = new Vector<obj4>();
		if (step==1) {
			obj4_account oa = null;
			obj4_service os = null;
			String tb_account = (String)prop.get("tb_account");
			if (!tb_account.equals("")) {
				oa = db.cfg.Account.getById(Integer.parseInt(tb_account));
				if (oa!=null) {
					refreshHumanReadableContext(oa);
					for (obj4_service ostmp : db.cfg.Service.values()) {
						if (ostmp.getAccount_id()==oa.getId()) {
							os = ostmp;
							break;
						}
					}
					// An account without any service is paired with a placeholder service whose
					// unit and contract labels are "-".
					if (os==null) {
						os = new obj4_service();
						os.setHr_acctunit("-");
						os.setHr_contract("-");
					} else
						refreshHumanReadableContext(os);
				}
			}
			if (oa==null) {
				String tb_service = (String)prop.get("tb_service");
				if (!tb_service.equals("")) {
					os = db.cfg.Service.getById(Integer.parseInt(tb_service));
					if (os!=null) {
						refreshHumanReadableContext(os);
						oa = db.cfg.Account.getById(os.getAccount_id());
						refreshHumanReadableContext(oa);
					}
				}
			}
			if (oa==null) {
				String tb_contract = (String)prop.get("tb_contract");
				logger.info("CAJO add_wiz [interm tb_contract="+tb_contract+"]");
				if (!tb_contract.equals("")) {
					obj4_contract oc = null;
					int id = Integer.parseInt(tb_contract);
					// The contract is found by scanning for the id; then its first service in
					// iteration order supplies the account.
					for (obj4_contract octmp : db.cfg.Contract.values()) {
						if (octmp.getId() == id) {
							oc = octmp;
							break;
						}
					}
					logger.info("CAJO add_wiz [interm oc="+oc+"]");
					if (oc!=null) {
						for (obj4_service ostmp : db.cfg.Service.values()) {
							if (ostmp.getContract_id()==oc.getId()) {
								os = ostmp;
								break;
							}
						}
						if (os!=null) {
							refreshHumanReadableContext(os);
							oa = db.cfg.Account.getById(os.getAccount_id());
							refreshHumanReadableContext(oa);
						}
					}
				}
			}
			if (oa!=null) out.add(oa);
			if (os!=null) out.add(os);
			logger.info("CAJO add_wiz [resp oa='"+(oa==null ? "null" : oa)+"', os='"+(os==null ? "null" : os)+"']");
		} else if (step==4) {
			double amount = Utils.parseDouble(prop.getProperty("amount"));
			obj4_account oa = db.cfg.Account.getById(Integer.parseInt(prop.getProperty("account")));
			// Only positive amounts for an existing account are booked, and the response then
			// holds the caller's tr_id.
			if (oa!=null && amount>0.0d) {
				try {
					// Properties is passed as a raw Map to fit changeBalance's signature;
					// changeBalance reads user_login from it, so the form must carry that key.
					Map map = prop;
					changeBalance(map);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				obj4_unidata ud = new obj4_unidata();
				ud.setAttribute_value(prop.getProperty("tr_id"));
				out.add(ud);
			}
		}
		XStream xs = new XStream();
		return xs.toXML(out);
	}

	/**
	 * Creates a customer from a field map: a new contract, an account and an acctunit each taken
	 * by id or created, and a service on the chosen tariff. Objects are built first and added
	 * together under the db.cfg monitor, then an event is submitted. Any exception, a missing
	 * tariff included, answers FAIL with its message instead of OK with the contract id and name.
	 */
	public String new_cust_wiz(Object args) {
		times_called++;
		HashMap<String, String> x = (HashMap<String, String>)args;
		Properties prop = new Properties();
		for (String k : x.keySet())
			prop.put(k, x.get(k));
		logger.info("CAJO new_cust_wiz [q='"+prop.size()+"]");
	
		obj4_contract new_contract = null;
		obj4_cgroup ref_cgroup = null;
		obj4_account new_account = null;
		obj4_account ref_account = null;
		obj4_acctunit new_acctunit = null;
		obj4_acctunit ref_acctunit = null;
		obj4_tariff ref_tariff = null;
		obj4_service new_service = null;
		Vector<obj4> out = new Vector<obj4>();
		obj4_unidata ud = new obj4_unidata();
		try {
			String t = x.get("c_parent_g");
			if (t!=null && !t.equals(""))
				ref_cgroup = db.cfg.Cgroup.getById(Integer.parseInt(t));
			new_contract = new obj4_contract();
			new_contract.setId(db.cfg.Contract.getNextSpareId());
			new_contract.setExt_id(x.get("c_number"));
			new_contract.setName(x.get("c_name"));
			new_contract.setContracttype(x.get("c_type"));
			new_contract.setStatus(x.get("c_activate"));
			new_contract.setWeb_username(x.get("c_web_user"));
			new_contract.setWeb_password(x.get("c_web_password"));
			new_contract.setParent((ref_cgroup!=null) ? ref_cgroup.getId() : 0);
			db.checkExtId(new_contract);
			// 2 obtain account object: from parameter or create new
			t = x.get("ac_id");
			if (t!=null && !t.equals("")) {
				ref_account = db.cfg.Account.getById(Integer.parseInt(t));
			}
			if (ref_account==null) {
				new_account = new obj4_account();
				new_account.setId(db.cfg.Account.getNextSpareId());
				String curr = x.get("ac_currency");
				// Currency: ac_currency when given, else the first currency in iteration order,
				// else 1 if there are none.
				int currId = 1;
				if (curr!=null)
					currId = Integer.parseInt(x.get("ac_currency"));
				else
					for (obj4_currency c : db.cfg.Currency.values()) {
						currId = c.getId();
						break;
					}
				new_account.setCurrency_id(currId);
				new_account.setExt_id(x.get("ac_number"));
				db.checkExtId(new_account);
			}
			// 3 obtain acctunit object: from parameter or create new
			t = x.get("au_id");
			if (t!=null && !t.equals("")) {
				ref_acctunit = db.cfg.Acctunit.getById(Integer.parseInt(t));
			}
			if (ref_acctunit==null) {
				new_acctunit = new obj4_acctunit();
				new_acctunit.setId(db.cfg.Acctunit.getNextSpareId());
				new_acctunit.setIp(Utils.stringToLong(x.get("au_ip")));
				new_acctunit.setMaskbits(Integer.parseInt(x.get("au_mask")));
				new_acctunit.setUnittype(x.get("au_type"));
				new_acctunit.setOwning_contract(new_contract.getId());
			}
			// 4 find tariff
			t = x.get("s_tariff");
			if (t!=null && !t.equals(""))
				ref_tariff = db.cfg.Tariff.getById(Integer.parseInt(t));
			// When the id lookup finds nothing the tariff is looked up by exact name.
			if (ref_tariff==null) {
				for (obj4_tariff tr : db.cfg.Tariff.values()) {
					if (tr.getName().equals(t)) {
						ref_tariff = tr;
						break;
					}
				}
			}
			// 5 create service
			if (ref_tariff != null) {
				new_service = new obj4_service();
				new_service.setId(db.cfg.Service.getNextSpareId());
				new_service.setAccount_id((ref_account!=null) ? ref_account.getId() : new_account.getId());
				new_service.setAcctunit_list(""+((ref_acctunit!=null) ? ref_acctunit.getId() : new_acctunit.getId()));
				new_service.setContract_id(new_contract.getId());
				// c_activate must be present; ACTIVE leaves the service unblocked, any other
				// status blocks it by admin with Long.MAX_VALUE.
				if (x.get("c_activate").equals("ACTIVE"))
					new_service.setBlocked_by_admin(0);
				else
					new_service.setBlocked_by_admin(Long.MAX_VALUE);
				new_service.setTariff_id(ref_tariff.getId());
				long ts_from = Long.parseLong(x.get("s_v_from"));
				// s_v_from 0 means start now, and s_v_until is taken as sent; both must parse as
				// longs.
				if (ts_from==0L) ts_from = System.currentTimeMillis();
				new_service.setValid_from(ts_from);
				new_service.setValid_until(Long.parseLong(x.get("s_v_until")));
				// The tariff's profile is given only to a newly created unit; a reused unit keeps
				// its profile.
				if (ref_tariff.getProfile_id()!=0 && new_acctunit!=null)
					new_acctunit.setProfile(ref_tariff.getProfile_id());
			}
			if (new_service == null) throw new Exception("cannot create service: tariff is missing.");
			// 6 all 4 objects are ready, update collections atomically
			synchronized (db.cfg) {
				db.updateUserName(new_contract);
				db.cfg.Contract.add(new_contract);
				// The contract joins the recent list as soon as it is stored.
				setLastContract(new_contract.getId());
				// account_list and acctunit_list are set only for objects created here; the ids of
				// a reused account or unit are not written into the new contract's lists.
				if (ref_account==null) {
					db.cfg.Account.add(new_account);
					new_contract.setAccount_list(""+new_account.getId());
				}
				if (ref_acctunit==null) {
					db.cfg.Acctunit.add(new_acctunit);
					new_contract.setAcctunit_list(""+new_acctunit.getId());
				}
				db.cfg.Service.add(new_service);
				lockTariff(new_service.getTariff_id());
				Event se_ev = new Event(Event.event_type.SERVICE_ADD);
				se_ev.se = new_service;
				db.map_billing.addEvent(se_ev);
			}
			String reference = "new_contract="+new_contract.getId()+", "+
					"new_service="+new_service.getId()+", "+
					"ref_doc='"+x.get("reference_name")+"', "+
					"user_login="+x.get("user_login")+", "+
					"user_cookie="+x.get("user_cookie")+", "+
					"user_from="+x.get("user_from");
			// Escapes single quotes in the event text with a backslash: a reference name O'Neil
			// becomes O\'Neil.
			reference = reference.replaceAll("'", "\\\\'");
			logger.info("CAJO new_cust_wiz [finish: "+reference+"]");
			AlarmEventManager.submitEvent("new_cust_wiz", new_contract.getId(), prop.getProperty("user_login"), reference);	
			ud.setMod_key(""+new_contract.getId());
			ud.setAttribute_name("OK");
			ud.setAttribute_value(new_contract.getName());
		} catch (Exception exx) {
			ud.setAttribute_name("FAIL");
			ud.setAttribute_value(exx.getMessage());
		}
		out.add(ud);
		XStream xs = new XStream();
		return xs.toXML(out);
	}

	/**
	 * Like new_cust_wiz, but always creates a new contract, account and acctunit; the service is
	 * created only when s_tariff resolves, so a customer can be added without one. Default
	 * external ids are CON_<contract id> and ACC_<account id>, or ACC_<c_extid> when c_extid is
	 * given.
	 */
	public String addCustomer(Object args) {
		times_called++;
		HashMap<String, String> x = (HashMap<String, String>)args;
		Properties prop = new Properties();
		for (String k : x.keySet())
			prop.put(k, x.get(k));
		logger.info("CAJO addCustomer [q='"+prop.size()+"]");
	
		obj4_contract new_contract = null;
		obj4_account new_account = null;
		obj4_acctunit new_acctunit = null;
		Vector<obj4> out = new Vector<obj4>();
		obj4_unidata ud = new obj4_unidata();
		try {
			new_contract = new obj4_contract();
			new_contract.setId(db.cfg.Contract.getNextSpareId());
			String c_extid = x.get("c_extid");
			if (c_extid != null)
				new_contract.setExt_id(c_extid);
			else
				new_contract.setExt_id("CON_"+new_contract.getId());
			new_contract.setName(x.get("c_name"));
			new_contract.setContracttype(x.get("c_type"));
			new_contract.setHr_parent("");
			new_contract.setStatus(x.get("c_activate"));
			new_contract.setWeb_username(x.get("c_web_user"));
			new_contract.setWeb_password(x.get("c_web_password"));
			new_contract.setEmail(x.get("c_email"));
			// 2 obtain account object
			new_account = new obj4_account();
			new_account.setId(db.cfg.Account.getNextSpareId());
			if (c_extid != null)
				new_account.setExt_id("ACC_"+c_extid);
			else
				new_account.setExt_id("ACC_"+new_account.getId());
			String curr = x.get("ac_currency");
			int currId = 1;
			if (curr!=null)
				currId = Integer.parseInt(x.get("ac_currency"));
			else
				for (obj4_currency c : db.cfg.Currency.values()) {
					currId = c.getId();
					break;
				}
			new_account.setCurrency_id(currId);
			// 3 obtain acctunit object
			new_acctunit = new obj4_acctunit();
			new_acctunit.setId(db.cfg.Acctunit.getNextSpareId());
			new_acctunit.setDynamicip(Boolean.parseBoolean(x.get("au_dynamicip")));
			new_acctunit.setIp(Utils.stringToLong(x.get("au_ip")));
			new_acctunit.setMaskbits(Integer.parseInt(x.get("au_mask")));
			new_acctunit.setUnittype(x.get("au_type"));
			new_acctunit.setOwning_contract(new_contract.getId());
			// 4 create service
			obj4_tariff ref_tariff = null;
			obj4_service new_service = null;
			String t = x.get("s_tariff");
			if (t!=null && !t.equals("")) {
				int tid = 0;
				try {
					// s_tariff is tried as a numeric id; non-numeric text leaves tid 0 and is
					// matched against tariff names, e.g. "12" finds tariff 12 while "Basic" is
					// looked up by name.
					tid = Integer.parseInt(t);
				} catch(Exception ex){
					/* ok to ignore */
				}
				if (tid <= 0) {
					for (obj4_tariff tariff : db.cfg.Tariff.values()) {
						if (t.equals(tariff.getName())) {
							ref_tariff = tariff;
							break;
						}
					}
				} else {
					ref_tariff = db.cfg.Tariff.getById(tid);
				}
			}
			if (ref_tariff != null) {
				new_service = new obj4_service();
				new_service.setId(db.cfg.Service.getNextSpareId());
				new_service.setAccount_id(new_account.getId());
				new_service.setAcctunit_list(""+new_acctunit.getId());
				new_service.setContract_id(new_contract.getId());
				if (x.get("c_activate").equals("ACTIVE"))
					new_service.setBlocked_by_admin(0);
				else
					new_service.setBlocked_by_admin(Long.MAX_VALUE);
				new_service.setTariff_id(ref_tariff.getId());
				long ts_from = 0l;
				try {
					// Missing or unparsable dates fall back: s_v_from to now and s_v_until to 1.
					ts_from = Long.parseLong(x.get("s_v_from"));
				} catch (Exception ex) {
					/* ok to ignore */
				}
				if (ts_from==0L) ts_from = System.currentTimeMillis();
				long ts_until = 1l;
				try {
					ts_until = Long.parseLong(x.get("s_v_until"));
				} catch (Exception ex) {
					/* ok to ignore */
				}
				new_service.setValid_from(ts_from);
				new_service.setValid_until(ts_until);
			}
			// 5 all objects are ready, update collections atomically
			synchronized (db.cfg) {
				db.updateUserName(new_contract);
				db.cfg.Contract.add(new_contract);
				setLastContract(new_contract.getId());
				db.cfg.Account.add(new_account);
				new_contract.setAccount_list(""+new_account.getId());
				db.cfg.Acctunit.add(new_acctunit);
				new_contract.setAcctunit_list(""+new_acctunit.getId());
				if (new_service != null) {
					db.cfg.Service.add(new_service);
					lockTariff(new_service.getTariff_id());
					Event se_ev = new Event(Event.event_type.SERVICE_ADD);
					se_ev.se = new_service;
					db.map_billing.addEvent(se_ev);
				}
			}
			String reference = "new_contract="+new_contract.getId()+", "+
					"user_from="+x.get("user_from");
			reference = reference.replaceAll("'", "\\\\'");
			logger.info("CAJO addCustomer [finish: "+reference+"]");
			// The event is attributed to the customer's web user name.
			AlarmEventManager.submitEvent("addCustomer", new_contract.getId(), prop.getProperty("c_web_user"), reference);
			ud.setMod_key(""+new_contract.getId());
			ud.setAttribute_name("OK");
			ud.setAttribute_value(new_contract.getName());
		} catch (Exception exx) {
			ud.setAttribute_name("FAIL");
			ud.setAttribute_value(exx.getMessage());
		}
		out.add(ud);
		XStream xs = new XStream();
		return xs.toXML(out);
	}

	/**
	 * Args are [contract id, tariff id]. Adds one active service on that tariff for the contract's
	 * first account and first acctunit, sets the contract ACTIVE and queues SERVICE_ADD. Answers
	 * OK with the service id, the tariff name and the tariff's fee attribute, or FAIL with the
	 * reason.
	 */
	public obj4_unidata addService(Object args) {
		Object[] argsarray = (Object[]) args;
		int contract_id = (Integer)argsarray[0];
		int tariff_id = (Integer)argsarray[1];
		logger.info("CAJO addService [contract="+contract_id+", tariff="+tariff_id+"]");
	
		obj4_contract contract = db.cfg.Contract.getById(contract_id);
		obj4_tariff tariff = db.cfg.Tariff.getById(tariff_id);
		obj4_account account = null;
		obj4_acctunit acctunit = null;
		obj4_service service = null;
		obj4_unidata ud = new obj4_unidata();
		try {
			if (contract == null) throw new Exception("contract not found");
			if (tariff == null) throw new Exception("tariff not found");
			account = db.cfg.Account.getById(Utils.getListFirstElement(contract.getAccount_list()));
			if (account == null) throw new Exception("no accounts for contract");
			acctunit = db.cfg.Acctunit.getById(Utils.getListFirstElement(contract.getAcctunit_list()));
			if (acctunit == null) throw new Exception("no acctunits for contract");
			String fee = "";
			// If several fee entries exist the last one wins; with none the fee stays an empty
			// string.
			for (obj4_unidata ud1 : tariff.data) {
				if ("fee".equals(ud1.getAttribute_name()))
					fee = ud1.getAttribute_value();
			}
			// create service
			service = new obj4_service();
			service.setId(db.cfg.Service.getNextSpareId());
			service.setAccount_id(account.getId());
			service.setAcctunit_list(""+acctunit.getId());
			service.setContract_id(contract.getId());
			service.setBlocked_by_admin(0);
			service.setTariff_id(tariff.getId());
			service.setValid_from(System.currentTimeMillis());
			service.setValid_until(1L);
			// all objects are ready, update collections atomically
			synchronized (db.cfg) {
				contract.setStatus("ACTIVE");
				db.cfg.Service.add(service);
				lockTariff(service.getTariff_id());
				Event se_ev = new Event(Event.event_type.SERVICE_ADD);
				se_ev.se = service;
				db.map_billing.addEvent(se_ev);
			}
			ud.setMod_key(""+service.getId());
			ud.setMod_name(tariff.getName());
			ud.setAttribute_name("OK");
			ud.setAttribute_value(fee);
		} catch (Exception exx) {
			ud.setAttribute_name("FAIL");
			ud.setAttribute_value(exx.getMessage());
		}
		return ud;
	}

	/**
	 * Always starts with the stored authservice cfg entries. An empty param adds, while the auth
	 * service runs, a num_active status entry and the sessions themselves. Any other param is
	 * treated as an address and gets a plain token instead of XML: OFF when not running, SOURCE
	 * when outside allowed_from, "LOGGED <user>" or ON.
	 */
	public String authservice_getinfo(String param) {
		times_called++;
		logger.info("CAJO authservice_getinfo ["+param+"]");
		// get configuration
		Vector<obj4_unidata> dbi = new Vector<obj4_unidata>();
		for (obj4_unidata ud : db.cfg.Unidata.values()) {
			if (ud.getMod_name().equals("authservice") && ud.getMod_key().equals("cfg")) {
				dbi.add(ud);
			}
		}
		if (param.equals("")) {
			if (db.map_authservice!=null && db.map_authservice.should_be_running) {
				// add information about active sessions
				Vector<obj4_unidata> active = db.map_authservice.rpc_getActiveSessions();
				obj4_unidata status = new obj4_unidata();
				status.setMod_name("authservice");
				status.setMod_key("status");
				status.setAttribute_name("num_active");
				status.setAttribute_value(""+active.size());
				dbi.add(status);
				dbi.addAll(active);
			}
			XStream xs = new XStream();
			return xs.toXML(dbi);
		} else {
			if (db.map_authservice!=null && db.map_authservice.should_be_running) {
				if (Utils.check_acceptfrom(db.map_authservice.allowed_from, param)) {
					// user name, or null if the IP address is not logged in
					String m = db.map_authservice.rpc_isLogged(param);
					if (m!=null) {
						return "LOGGED "+m;
					} else {
						return "ON";
					}
				} else {
					return "SOURCE";
				}
			} else {
				return "OFF";
			}
		}
	}
	
	/**
	 * Args are [cmd, user, password, ipaddr, is_service]. logon and logoff need a non-empty ipaddr
	 * accepted by allowed_from; logon answers OK for a session, "BLOCKED <cause>" when blocked and
	 * FAIL otherwise.
	 */
	public String authservice_cmd(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		String cmd = (String)argsarray[0];
		String user = (String)argsarray[1];
		String password = (String)argsarray[2];
		String ipaddr = (String)argsarray[3];
		boolean is_service = (Boolean)argsarray[4];
		logger.info("CAJO authservice_cmd ["+cmd+", user="+user+", ip="+ipaddr+", service="+is_service+"]");
		if (db.map_authservice == null || !db.map_authservice.should_be_running)
			return "FAIL";
		if (!ipaddr.equals("") && Utils.check_acceptfrom(db.map_authservice.allowed_from, ipaddr)) {
			if (cmd.equals("logon")) {
				obj4_unidata login_result = db.map_authservice.rpc_tryLogin(user, password, ipaddr, is_service, "");
				if (login_result==null)
					return "FAIL";
				else if ("authservice_session".equals(login_result.getMod_name()))
					return "OK";
				else if ("BLOCKED".equals(login_result.getAttribute_name()))
					return "BLOCKED "+login_result.getMod_key(); // cause
			} else if (cmd.equals("logoff")) { // logoff by ip address
				if (db.map_authservice.rpc_tryLogout(user, ipaddr) != null)
					return "OK";
			}
		} else if (cmd.equals("logoff-force")) {
			// logoff-force sits in the else branch, so it is reached only when ipaddr is empty or
			// not accepted; user then carries the numeric session id.
			long sessionid = Long.parseLong(user);
			if (db.map_authservice.rpc_tryLogout(sessionid))
				return "OK";
		}
		return "FAIL";
	}

	/**
	 * Applies the settings is_enabled, allow_from, timeout, redirect_url and keep_sessions to the
	 * running auth component when it exists, and stores each one in Unidata; other attribute names
	 * are ignored. Always answers OK.
	 */
	public String authservice_setinfo(Vector<obj4_unidata> param) {
		times_called++;
		logger.info("CAJO authservice_setinfo ["+param.size()+"]");
		String ret = "OK";
		for (obj4_unidata tmp : param) {
			if (tmp.getAttribute_name().equals("is_enabled")) {
				if (db.map_authservice!=null) db.map_authservice.should_be_running = Boolean.parseBoolean(tmp.getAttribute_value());
				update_unidata(db.cfg.Unidata, tmp);
			}
			if (tmp.getAttribute_name().equals("allow_from")) {
				if (db.map_authservice!=null) db.map_authservice.allowed_from = tmp.getAttribute_value();
				update_unidata(db.cfg.Unidata, tmp);
			}
			if (tmp.getAttribute_name().equals("timeout")) {
				// An empty or null timeout becomes 0.
				if (db.map_authservice!=null) db.map_authservice.active_timeout = (tmp.getAttribute_value()!=null && tmp.getAttribute_value().length()>0)
						? Utils.parseInt(tmp.getAttribute_value()) : 0;
				update_unidata(db.cfg.Unidata, tmp);
			}
			if (tmp.getAttribute_name().equals("redirect_url")) {
				if (db.map_authservice!=null) db.map_authservice.redirect_url = tmp.getAttribute_value();
				update_unidata(db.cfg.Unidata, tmp);
			}
			if (tmp.getAttribute_name().equals("keep_sessions")) {
				if (db.map_authservice!=null) db.map_authservice.keep_sessions = Boolean.parseBoolean(tmp.getAttribute_value());
				update_unidata(db.cfg.Unidata, tmp);
			}
		}
		return ret;
	}

	/**
	 * Upserts a unidata entry by the collection's key for it. An existing entry receives only the
	 * new attribute_value and true is returned; otherwise the passed object itself gets the next
	 * spare id, is added, and false is returned.
	 */
	public static boolean update_unidata(collection<obj4_unidata> unidata, obj4_unidata tmp) {
		obj4_unidata to_update = unidata.get(unidata.getKey(tmp));
		if (to_update != null) {
			to_update.setAttribute_value(tmp.getAttribute_value());
			return true;
		} else {
			tmp.setId(unidata.getNextSpareId());
			unidata.add(tmp);
			return false;
		}
	}

	/**
	 * Looks the entry up by m_name + key + a_name joined with no separator, e.g. "authservice",
	 * "cfg" and "timeout" give "authservicecfgtimeout"; updates its value or creates the entry
	 * with the next spare id, and returns it either way.
	 */
	public static obj4_unidata set_unidata(collection<obj4_unidata> unidata, String m_name, String key, String a_name, String value) {
		obj4_unidata to_update = unidata.get(m_name + key + a_name);
		if (to_update != null) {
			to_update.setAttribute_value(value);
		} else {
			to_update = new obj4_unidata();
			to_update.setMod_name(m_name);
			to_update.setMod_key(key);
			to_update.setAttribute_name(a_name);
			to_update.setAttribute_value(value);
			to_update.setId(unidata.getNextSpareId());
			unidata.add(to_update);
		}
		return to_update;
	}

	/**
	 * Args are [mode, first, count, query]. Mode 0 wraps the three counts in PagingResult(dbi, 1,
	 * 1) and ignores the rest; first and count page through alarms or events, and query filters
	 * events only. Any other mode returns null.
	 */
	public String alarms_events(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		int param = (Integer)argsarray[0];
		int first = (Integer)argsarray[1];
		int count = (Integer)argsarray[2];
		String query = (String)argsarray[3];
		// 0 - get number of major alarms, minor alarms and events
		// 1 - get major alarms
		// 2 - get minor alarms
		// 3 - get events
		if (param==0) {
			Vector<obj4_unidata> dbi = new Vector<obj4_unidata>();
			obj4_unidata u1 = new obj4_unidata();
			u1.setMod_key("major");
			u1.setAttribute_value("" + AlarmEventManager.getInstance().getNumberOf(AlarmEventManager.MAJOR));
			dbi.add(u1);
			obj4_unidata u2 = new obj4_unidata();
			u2.setMod_key("minor");
			u2.setAttribute_value("" + AlarmEventManager.getInstance().getNumberOf(AlarmEventManager.MINOR));
			dbi.add(u2);
			obj4_unidata u3 = new obj4_unidata();
			u3.setMod_key("events");
			u3.setAttribute_value("" + AlarmEventManager.getInstance().getNumberOf(AlarmEventManager.EVENTS));
			dbi.add(u3);
			XStream xs1 = new XStream();
			return xs1.toXML(new PagingResult(dbi, 1, 1));
		} else {
			logger.info("CAJO alarms_events ["+param+", q='"+query+"']");
			if (param==1) {
				PagingResult dbi = AlarmEventManager.getInstance().getAlarms(AlarmEventManager.MAJOR, first, count);
				XStream xs1 = new XStream();
				return xs1.toXML(dbi);
			} else if (param==2) {
				PagingResult dbi = AlarmEventManager.getInstance().getAlarms(AlarmEventManager.MINOR, first, count);
				XStream xs1 = new XStream();
				return xs1.toXML(dbi);
			} else if (param==3) {
				PagingResult dbi = AlarmEventManager.getInstance().getEvents(first, count, query);
				XStream xs1 = new XStream();
				return xs1.toXML(dbi);
			}
		}
		return null;
	}

	public void clearAlarm(Long alarmId) {
		AlarmEventManager.clearAlarm(alarmId);
	}

	/**
	 * Args are [profile id, action]. add assigns the profile to every acctunit in the
	 * configuration; remove resets to 0 only the units that have it. Answers "OK <changed units>",
	 * e.g. OK 0 for an unknown action, or FAIL for an unknown profile.
	 */
	public String apply_unitprofile(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		int profile_id = (Integer)argsarray[0];
		String action = (String)argsarray[1];
		logger.info("CAJO apply_unitprofile ["+profile_id+", action=["+action+"]]");
		String ret = "FAIL";
		obj4_unitprofile up = db.cfg.Unitprofile.getById(profile_id);
		if (up!=null) {
			int changed_objs = 0;
			if (action.equals("add")) {
				for (obj4_acctunit au : db.cfg.Acctunit.values()) {
					au.setProfile(up.getId());
					changed_objs++;
				}
			} else if (action.equals("remove")) {
				for (obj4_acctunit au : db.cfg.Acctunit.values()) {
					if (au.getProfile()==up.getId()) {
						au.setProfile(0);
						changed_objs++;
					}
				}
			}
			ret = "OK "+changed_objs;
		}
		return ret;
	}

	@Override
	public void finish() {
		// Shuts down the cajo Remote layer when the engine stops.
		Remote.shutdown();
	}

	public long getRPCTimesCalled() {
		return times_called;
	}

	@Override
	public Vector<obj4_unidata> getDashBoardInfo() {
		Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
		ud.add(DashBoardInfo.createElement("ws_logged_users", "Number of logged users", reported_num_logged));
		return ud;
	}

	/**
	 * Moves live services from oldTariff to newTariff. Only services on the old tariff with no
	 * user or admin block are taken; each is ended now by soft delete (oldServicesAction "delete")
	 * or by an admin block, and a new service with the same account, units and contract,
	 * replacing_id pointing back and valid_until 1 is added with a SERVICE_ADD event. Returns the
	 * number of services moved.
	 */
	public int changeTariff(HashMap<String, String> prop) {
		logger.info("CAJO changeTariff");
		int oldTariffId = Integer.parseInt(prop.get("oldTariff"));
		int newTariffId = Integer.parseInt(prop.get("newTariff"));
		boolean deleteServices = "delete".equals(prop.get("oldServicesAction"));
		obj4_tariff newTariff = db.cfg.Tariff.getById(newTariffId);
		java.util.List<obj4_service> services = new ArrayList<obj4_service>();
		for (obj4_service obj : db.cfg.Service.values()) {
			if (obj.getTariff_id() == oldTariffId &&
					obj.getBlocked_by_user() == 0 && obj.getBlocked_by_admin() == 0) {
				services.add(obj);
			}
		}
		// The new tariff is locked once when at least one service moves.
		if (services.size() > 0) {
			lockTariff(newTariffId);
		}
		// One timestamp serves every ended and started service, so each end and start match
		// exactly.
		long time = System.currentTimeMillis();
		for (obj4_service service : services) {
			if (deleteServices)
				service.setWhen_deleted(time);
			else
				service.setBlocked_by_admin(time);
			service.setValid_until(time);
			obj4_service newService = new obj4_service();
			newService.setAccount_id(service.getAccount_id());
			newService.setAcctunit_list(service.getAcctunit_list());
			newService.setContract_id(service.getContract_id());
			newService.setHr_account(service.getHr_account());
			newService.setHr_acctunit(service.getHr_acctunit());
			newService.setHr_contract(service.getHr_contract());
			newService.setHr_tariff(newTariff.getName());
			newService.setReplacing_id(service.getId());
			newService.setBlocked_by_admin(0);
			newService.setTariff_id(newTariffId);
			newService.setWhen_created(time);
			newService.setValid_from(time);
			newService.setValid_until(1L);
			newService.setId(db.cfg.Service.getNextSpareId());
			// Each new service is added and announced under the db.cfg monitor; the old one was
			// ended just before, outside it.
			synchronized (db.cfg) {
				db.cfg.Service.add(newService);
				Event se_new = new Event(Event.event_type.SERVICE_ADD);
				se_new.se = newService;
				db.map_billing.addEvent(se_new);
			}
		}
		return services.size();
	}

	/**
	 * js_version holds the revision digits; js_uptime is the milliseconds since construction or
	 * the last restart.
	 */
	public Map<String, String> getServiceInfo() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("js_version", svnRevision.substring(6, svnRevision.lastIndexOf('$')-1));
		map.put("js_uptime", "" + (System.currentTimeMillis() - startTime));
		return map;
	}

	public obj4_holiday getDay(Date date) {
		return db.getDay(date);
	}

	public Collection<obj4_holiday> getHolidays(int year, boolean weekend) {
		return db.getHolidays(year, weekend);
	}

	/**
	 * Finds contracts related to objects of elementType matching an AND query. Deleted contracts
	 * are included only when the query starts with deleted=true. For service, acctunit and unidata
	 * the deletion test applies to the owning contract, and a contract appears once per matching
	 * object. Other types give an empty list.
	 */
	public List<obj4_contract> getContracts(String query, String elementType) {
		logger.debug("query="+query+", elementType="+elementType);
		collection<obj4> cx = db.cfg.getCollectionByName(elementType);
		String q[] = query.split(" and ");
		boolean deleted = false;
		if (q[0].equals("deleted=true")) {
			q = Arrays.copyOfRange(q, 1, q.length);
			deleted = true;
		}
		List<obj4_contract> list = new ArrayList<obj4_contract>();
		if ("contract".equals(elementType)) {
			for (obj4 obj : cx.values()) {
				if (searchElement(q, elementType, obj)) {
					if (obj.getWhen_deleted()==0 || deleted) {
						list.add((obj4_contract)obj);
					}
				}
			}
			return list;
		}
		if ("account".equals(elementType)) {
			collection<obj4_contract> ca = db.cfg.Contract;
			// For accounts only the first term counts, read as name=value, and the value is looked
			// up as text among the contract's account ids, e.g. "id=7" matches account_list "3,7".
			q = q[0].split("=");
			for (obj4_contract obj : ca.values()) {
				if (obj.getAccount_list() != null && obj.getAccount_list().length() > 0) {
					String[] accid = obj.getAccount_list().split(",");
					Arrays.sort(accid);
					if (Arrays.binarySearch(accid, q[1]) >= 0) {
						if (obj.getWhen_deleted()==0 || deleted) {
							list.add(obj);
						}
					}
				}
			}
			return list;
		}
		if ("service".equals(elementType)) {
			for (obj4 o : cx.values()) {
				if (searchElement(q, elementType, o)) {
					obj4_service obj = (obj4_service)o;
					obj4_contract contract = db.cfg.Contract.getById(obj.getContract_id());
					if (contract!=null)
						if (contract.getWhen_deleted()==0 || deleted) {
							list.add(contract);
						}
				}
			}
			return list;
		}
		if ("acctunit".equals(elementType)) {
			for (obj4 o : cx.values()) {
				if (searchElement(q, elementType, o)) {
					obj4_acctunit obj = (obj4_acctunit)o;
					obj4_contract contract = db.cfg.Contract.getById(obj.getOwning_contract());
					if (contract!=null)
						if (contract.getWhen_deleted()==0 || deleted) {
							list.add(contract);
						}
				}
			}
			return list;
		}
		if ("unidata".equals(elementType)) {
			for (obj4 o : cx.values()) {
				if (searchElement(q, elementType, o)) {
					obj4_unidata obj = (obj4_unidata)o;
					// Matched unidata entries must have a numeric mod_key naming the contract.
					obj4_contract contract = db.cfg.Contract.getById(Integer.parseInt(obj.getMod_key()));
					if (contract!=null)
						if (contract.getWhen_deleted()==0 || deleted) {
							list.add(contract);
						}
				}
			}
			return list;
		}
		return list;
	}

	/**
	 * Resolves a login to a non-deleted contract, ignoring case and surrounding spaces. Text with
	 * '@' after its first character is tried as an email first; then any login is tried as a web
	 * username. Null or blank gives null.
	 */
	public obj4_contract getContract(String login) {
		if (login == null || login.trim().length() == 0) return null;
		login = login.trim();
		collection<obj4_contract> cx = db.cfg.Contract;
		if (login.indexOf('@') > 0) {
			for (obj4_contract obj : cx.values()) {
				if (login.equalsIgnoreCase(obj.getEmail())) {
					if (obj.getWhen_deleted() == 0) {
						return obj;
					}
				}
			}
		}
		for (obj4_contract obj : cx.values()) {
			if (login.equalsIgnoreCase(obj.getWeb_username())) {
				if (obj.getWhen_deleted() == 0) {
					return obj;
				}
			}
		}
		return null;
	}

	/**
	 * Returns distinct non-deleted contracts having a service on tariffId, optionally filtered by
	 * an AND query on the contract; a null query matches all. Services count whatever their own
	 * deletion state, and the order follows the HashSet.
	 */
	public List<obj4_contract> getContractsByTariff(String query, int tariffId) throws Exception {
		List<obj4_contract> list = new ArrayList<obj4_contract>();
		try {
			String[] q = (query == null) ? null : query.split(" and ");
			Set<obj4_contract> set = new HashSet<obj4_contract>();
			collection<obj4> cx = db.cfg.getCollectionByName("service");
			for (obj4 o : cx.values()) {
				obj4_service service = (obj4_service)o;
				if (service.getTariff_id() == tariffId) {
					obj4_contract contract = db.cfg.Contract.getById(service.getContract_id());
					if (contract != null) {
						if (contract.getWhen_deleted() == 0) {
							if (searchElement(q, "contract", contract)) {
								set.add(contract);
							}
						}
					}
				}
			}
			list.addAll(set);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw e;
		}
		return list;
	}

	/**
	 * Gathers the elements of all contracts in group groupId into one paged collection, using the
	 * same query syntax as collection_subset, and stops once maxRange elements are collected.
	 */
	public collection<obj4> getGroupElements(String query, int groupId, int minRange, int maxRange, String elementType) {
		collection<obj4> list = new collection<obj4>();
		String q_and[] = null;
		String q_or[] = null;
		boolean deleted = false;
		if ((query!=null) && (!query.equals(""))) {
			if (query.contains(" or ")) {
				q_or = query.split(" or ");
				if (q_or[0].equals("deleted=true")) {
					q_or = Arrays.copyOfRange(q_or, 1, q_or.length);
					deleted = true;
				}
			} else {
				q_and = query.split(" and ");
				if (q_and[0].equals("deleted=true")) {
					q_and = Arrays.copyOfRange(q_and, 1, q_and.length);
					deleted = true;
				}
			}
		}
		for (obj4_contract contract : db.cfg.Contract.values()) {
			if (contract.getParent()!=groupId)
				continue;
			getContractElements(minRange, maxRange, elementType, list, q_and, q_or, deleted, contract);
			if (list.size()>=maxRange)
				break;
		}
		logger.debug("CAJO getGroupElements [q='"+query+"', "+groupId+", "+minRange+", "+maxRange+", "+elementType+"] returns="+list.size());
		return list;
	}
	
	/**
	 * Single-contract form of getGroupElements; an unknown contract gives an empty collection.
	 */
	public collection<obj4> getContractElements(String query, int contractId, int minRange, int maxRange, String elementType) {
		collection<obj4> list = new collection<obj4>();
		String q_and[] = null;
		String q_or[] = null;
		boolean deleted = false;
	
			if ((query!=null) && (!query.equals(""))) {
				if (query.contains(" or ")) {
					q_or = query.split(" or ");
					if (q_or[0].equals("deleted=true")) {
						q_or = Arrays.copyOfRange(q_or, 1, q_or.length);
						deleted = true;
					}
				} else {
					q_and = query.split(" and ");
					if (q_and[0].equals("deleted=true")) {
						q_and = Arrays.copyOfRange(q_and, 1, q_and.length);
						deleted = true;
					}
				}
			}
			obj4_contract contract = db.cfg.Contract.getById(contractId);
			if (contract!=null) {
				getContractElements(minRange, maxRange, elementType, list, q_and, q_or, deleted, contract);
			}
			logger.debug("CAJO getContractElements [q='"+query+"', "+contractId+", "+minRange+", "+maxRange+", "+elementType+"] returns="+list.size());
			return list;
		}

	/**
	 * Appends a contract's elements of elementType to list, numbering matches from list.size()+1
	 * so pages can continue across contracts. Positions minRange..maxRange inclusive are added,
	 * and each loop stops once the position passes maxRange. account and acctunit set
	 * number_of_elements to the length of the id list, while service, unidata and tariff add one
	 * per match.
	 */
	private void getContractElements(int minRange, int maxRange,
			String elementType, collection<obj4> list, String[] q_and,
			String[] q_or, boolean deleted, obj4_contract contract) {
		int j = list.size()+1;
		// A deleted contract shows its deleted elements too.
		if (contract.getWhen_deleted()>0)
			deleted = true;
		if ("account".equals(elementType)) {
			if (contract.getAccount_list()!=null) {
				String[] accs = contract.getAccount_list().split(",");
				list.number_of_elements = accs.length;
				for (String a : accs) {
					// Ids in account_list and acctunit_list must be numeric; ids with no object
					// are skipped without using a position.
					obj4 obj = db.cfg.Account.getById(Integer.parseInt(a));
					if (obj!=null)
						if (obj.getWhen_deleted()==0 || deleted) {
							if ((q_and==null && q_or==null) ||
								(q_and!=null && searchElement(q_and, elementType, obj)) ||
								(q_or!=null && existsElement(q_or, elementType, obj))) {
									if (j >= minRange && j <= maxRange) {
										refreshHumanReadableContext(obj);
										list.add(obj);
									}
									j++;
									if (j > maxRange) {
										break;
									}
							}
						}
				}
				return;
			}
		} else if ("acctunit".equals(elementType)) {
			if (contract.getAcctunit_list()!=null) {
				String[] accs = contract.getAcctunit_list().split(",");
				list.number_of_elements = accs.length;
				for (String a : accs) {
					obj4 obj = db.cfg.Acctunit.getById(Integer.parseInt(a));
					if (obj!=null)
						if (obj.getWhen_deleted()==0 || deleted) {
							if ((q_and==null && q_or==null) ||
								(q_and!=null && searchElement(q_and, elementType, obj)) ||
								(q_or!=null && existsElement(q_or, elementType, obj))) {
									if (j >= minRange && j <= maxRange) {
										refreshHumanReadableContext(obj);
										list.add(obj);
									}
									j++;
									if (j > maxRange) {
										break;
									}
							}
						}
				}
				return;
			}
		} else if ("service".equals(elementType)) {
			for (obj4_service obj : db.cfg.Service.values()) {
				if (obj.getContract_id()==contract.getId()) {
					if (obj.getWhen_deleted()==0 || deleted) {
						if ((q_and==null && q_or==null) ||
							(q_and!=null && searchElement(q_and, elementType, obj)) ||
							(q_or!=null && existsElement(q_or, elementType, obj))) {
								if (j >= minRange && j <= maxRange) {
									refreshHumanReadableContext(obj);
									list.add(obj);
								}
								list.number_of_elements++;
								j++;
								if (j > maxRange) {
									break;
								}
						}
					}
				}
			}
			return;
		} else if ("unidata".equals(elementType)) {
			// Unidata belongs to a contract when mod_name is "contract" and mod_key is its id as
			// text; these entries get no display fields.
			String id = String.valueOf(contract.getId());
			for (obj4_unidata obj : db.cfg.Unidata.values()) {
				if (id.equals(obj.getMod_key())) {
					if ("contract".equals(obj.getMod_name())) {
						if (obj.getWhen_deleted()==0 || deleted) {
							if ((q_and==null && q_or==null) ||
								(q_and!=null && searchElement(q_and, elementType, obj)) ||
								(q_or!=null && existsElement(q_or, elementType, obj))) {
									if (j >= minRange && j <= maxRange) {
										list.add(obj);
									}
									list.number_of_elements++;
									j++;
									if (j > maxRange) {
										break;
									}
							}
						}
					}
				}
			}
			return;
		} else if ("tariff".equals(elementType)) {
			// The tariff listing counts once per matching service of the contract.
			for (obj4_service srv : db.cfg.Service.values()) {
				if (srv.getContract_id()==contract.getId()) {
					if (srv.getWhen_deleted()==0 || deleted) {
						obj4_tariff obj = db.cfg.Tariff.getById(srv.getTariff_id());
						if ((q_and==null && q_or==null) ||
							(q_and!=null && searchElement(q_and, elementType, obj)) ||
							(q_or!=null && existsElement(q_or, elementType, obj))) {
								if (j >= minRange && j <= maxRange) {
									refreshHumanReadableContext(obj);
									list.add(obj);
								}
								list.number_of_elements++;
								j++;
								if (j > maxRange) {
									break;
								}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Adds amount to an account's balance (a negative amount lowers it), rounds with Utils.round,
	 * queues ACCT_UPDATED unless user_login is "<autodiscovery>", and books an AccntEntry through
	 * db.operation. Synchronized on this bridge, not on db.cfg. An unknown account returns null
	 * with nothing booked. Example: balance 10.0 and amount -2.5 give 7.5.
	 */
	public synchronized obj4_account changeBalance(Map<String, String> prop) throws Exception{
		double amount = Utils.parseDouble(prop.get("amount"));
		obj4_account oa = db.cfg.Account.getById(Integer.parseInt(prop.get("account")));
		if (oa!=null) {
			double sum = Utils.round(oa.getBalance() + amount);
			oa.setBalance(sum);
			// billing is told after the balance has moved, so it unblocks on the new balance
			if(!prop.get("user_login").equals("<autodiscovery>")) {
				Event acct_ch = new Event(Event.event_type.ACCT_UPDATED);
				acct_ch.ac = oa;
				db.map_billing.addEvent(acct_ch);
			}
			AccntEntry entry = new AccntEntry(oa.getId(),
					new Date(), prop.get("user_login"));
			// pay_type defaults to the BANK method's name, invoice must be numeric when given, and
			// user_from is stored as the long from Utils.stringToLong.
			if (prop.get("pay_type")!=null)
				entry.setPayType(prop.get("pay_type"));
			else
				entry.setPayType(PaymentMethod.BANK.getName());
			entry.setAmount(amount);
			entry.setDescr(prop.get("ref_id"));
			if(prop.get("invoice")!=null)
				entry.setInvId(Integer.parseInt(prop.get("invoice")));
			if(prop.get("user_from")!=null)
				entry.setIp(Utils.stringToLong(prop.get("user_from")));
			String reference = "accountId="+entry.getAccId()+", "+
					"amount="+entry.getAmount()+", "+
					"ref_id='"+entry.getDescr()+"', "+
					"invoice="+entry.getInvId()+", "+
					"pay_type="+entry.getPayType()+", "+
					"user_login="+prop.get("user_login")+", "+
					"user_cookie="+prop.get("user_cookie")+", "+
					"user_from="+prop.get("user_from");
			// ref_doc and tr_id are logged only when ref_doc is present.
			if(prop.get("ref_doc")!=null)
					reference += ", ref_doc='"+prop.get("ref_doc")+"'"+
					", tr_id="+prop.get("tr_id");				
			reference = reference.replaceAll("'", "\\\\'");
			logger.info("Change balance [" + reference + "]");
			db.operation(entry);
		}
		return oa;
	}

	/**
	 * OSMP terminal request {command (check|pay), txn_id, txn_date, account, sum}: check finds the
	 * account (by number when db.cfg.extids is set), pay also credits it. Answers {retcode (0 OK,
	 * 5 account not found, 8 the osmp pay system disabled), prv_txn, comment}.
	 */
	public synchronized Object[] extpay_get1_cmd(Object args) throws Exception {
		// Runs under the same monitor as changeBalance, which it re-enters for pay.
		times_called++;
		Object[] a = (Object[]) args;
		String acc = a[3].toString();
		obj4_account oa = null;
		// The loop does not stop at a match, so with duplicate numbers the last non-deleted
		// account in iteration order is used.
		for (obj4_account o : db.cfg.Account.values())
			if (o.getWhen_deleted() == 0 && acc.equals(db.extids ? o.getExt_id() : "" + o.getId())) oa = o;
		logger.info("CAJO extpay_get1_cmd [" + a[0] + ", txn_id=" + a[1] + ", account=" + acc + ", sum=" + a[4] + "]");
		// Pay-system settings are the non-deleted unidata whose mod_name is PaySystem.PAYSYSTEM
		// and whose mod_key is the OSMP method name.
		List<obj4_unidata> osmp = new ArrayList<obj4_unidata>();
		for (obj4_unidata u : db.cfg.Unidata.values())
			if (u.getWhen_deleted() == 0 && PaySystem.PAYSYSTEM.equals(u.getMod_name()) && PaymentMethod.OSMP.getName().equals(u.getMod_key()))
				osmp.add(u);
		// 8: payments refused (the osmp pay system is off, or not licensed)
		if (!new PaySystem(PaymentMethod.OSMP, osmp).isEnabled()) return new Object[] { 8, 0L, "payment system disabled" };
		// The disabled check comes first, so a disabled system answers 8 even for unknown
		// accounts; any command other than pay answers OK once the account is found.
		if (oa == null) return new Object[] { 5, 0L, "account not found" };
		if (!"pay".equals(a[0])) return new Object[] { 0, 0L, "OK" };
		// The booking uses the internal account id and the OSMP method name as both pay type and
		// user login.
		Map<String, String> p = new HashMap<String, String>();
		p.put("account", "" + oa.getId());
		p.put("amount", "" + a[4]);
		p.put("ref_id", "OSMP txn_id=" + a[1]);
		p.put("pay_type", PaymentMethod.OSMP.getName());
		p.put("user_login", PaymentMethod.OSMP.getName());
		changeBalance(p);
		// prv_txn is the current time in milliseconds.
		return new Object[] { 0, System.currentTimeMillis(), "OK" };
	}

	public List<AccntEntry> getAccountTransactions(int accId, Date startDate, Date endDate) throws Exception {
		return db.getAccountTransactions(accId, startDate, endDate);
	}

	public double getAccountBalance(int accId, Date date) throws Exception {
		return db.getAccountBalance(accId, date);
	}

	/**
	 * true means the name belongs to an object other than objId.
	 */
	public boolean checkUserName(String name, int objId) {
		obj4 obj = db.getObjectByUserName(name);
		if (obj==null || obj.getId() == objId)
			return false;
		return true;
	}

	/**
	 * true means the email belongs to an object other than objId.
	 */
	public boolean checkEmail(String email, int objId) {
		obj4 obj = db.getObjectByEmail(email);
		if (obj==null || obj.getId() == objId)
			return false;
		return true;
	}

	/**
	 * Same test for system user logins, compared case-sensitively; a null or empty name answers
	 * false.
	 */
	public boolean checkSysUserName(String name, int objId) {
		if (name==null || name.length()==0)
			return false;
		for (obj4_sysuser obj : db.cfg.Sysuser.values()) {
			if (obj.getId() == objId)
				continue;
			if (name.equals(obj.getLogin()))
				return true;
		}
		return false;
	}

	/**
	 * Deletes one object by its key: the stored instance, not the passed copy, is changed and
	 * returned. It loses its user name, gets when_deleted unless already set, and contracts become
	 * INACTIVE; it is removed from the map only when db.delete is "true" or it is unidata,
	 * otherwise a service is also admin-blocked. Null input or a missing key gives null.
	 */
	private obj4 delete(collection<? extends obj4> map, obj4 obj) {
		if (obj == null)
			return null;
		synchronized (db.cfg) {
			Object key = map.getKey(obj);
			obj = map.get(key);
			if (obj != null) {
				db.removeUserName(obj);
				if (obj.getWhen_deleted()==0)
					obj.setWhen_deleted(System.currentTimeMillis());
				if (obj instanceof obj4_contract) {
					obj4_contract contract = (obj4_contract)obj;
					contract.setStatus("INACTIVE");
				}
				if ("true".equals(db.getProperties().getProperty("db.delete")) || obj instanceof obj4_unidata)
					map.remove(key);
				else if (obj instanceof obj4_service) {
					obj4_service service = (obj4_service)obj;
					service.setBlocked_by_admin(System.currentTimeMillis());
				}
			}
			return obj;
		}
	}

	/**
	 * Books one amount on several accounts through changeBalance. With kind false, elements are
	 * service ids and each service's account is booked once per service; with kind true and
	 * account 0 or less, elements are contract ids and every account of each is booked; otherwise
	 * only the given account, once. Example: two listed services on account 5 with amount 3 raise
	 * its balance by 6.
	 */
	public void recalculation(Map<String, String> prop, List<Integer> elements) throws Exception {
		logger.debug("Start recalculation ");
		Map<String, String> map = new HashMap<String, String>();
		// Values are copied with +"", so a missing key becomes the text "null" rather than null,
		// and changeBalance always finds a user_login.
		map.put("user_login", prop.get("user_login")+"");
		map.put("user_from", prop.get("user_from")+"");
		map.put("ref_id", prop.get("ref_id")+"");
		map.put("amount", prop.get("amount")+"");

		boolean byContract = Boolean.parseBoolean(prop.get("kind").toString());
		if(!byContract) {
			for (Integer id : elements) {
				obj4_service service = db.cfg.Service.getById(id); 
				// A service id with no service throws; services with account id 0 are skipped.
				if (service.getAccount_id() > 0) {
					map.put("account", service.getAccount_id()+"");
					changeBalance(map);
				}
			}
		} else {
			int accountId = Integer.parseInt(prop.get("account").toString());
			if(accountId <=0){
				for (Integer id : elements) {
					collection<obj4> accs = getContractElements("", id, 0, Integer.MAX_VALUE, "account");
					for(obj4 obj : accs.values()){
						map.put("account", obj.getId()+"");
						changeBalance(map);
					}
				}				
			} else {
				map.put("account", prop.get("account")+"");
				changeBalance(map);
			}
		}
		logger.debug("Finish recalculation ");
	}

	/**
	 * Lists debtors: for each contract (only group contractGroup when above 0), every account with
	 * a balance at or below limit, with the contract's services billed to that account and the
	 * last payment date when one exists.
	 */
	public List<Debtors> getDebtors(int contractGroup, double limit) throws Exception {
		List<Debtors> result = new ArrayList<Debtors>();
		collection<obj4> accs;
		for (obj4_contract contract : db.cfg.Contract.values()) {
			if (contractGroup > 0) {
				if (contract.getParent() != contractGroup) continue;
			}
			accs = getContractElements("", contract.getId(), 0, Integer.MAX_VALUE, "account");
			for (obj4 obj : accs.values()) {
				obj4_account acc = (obj4_account)obj;
				if (acc.getBalance() <= limit) {
					Debtors deb = new Debtors(db.extids);
					deb.setContract(contract);
					deb.setAccount(acc);
					collection<obj4> servs = getContractElements("", contract.getId(), 0, Integer.MAX_VALUE, "service");
					for (obj4 srv : servs.values()) {
						if (((obj4_service)srv).getAccount_id() == acc.getId())
							deb.getServices().add((obj4_service)srv);
					}
					AccntEntry entry = db.getLastPay(acc.getId());
					if (entry != null)
						deb.setLastPay(entry.getDate());
					result.add(deb);
				}
			}
		}
		return result;
	}

	/**
	 * Returns a password only while a LocalJustRadius datasource is available, counting the
	 * request. The name may belong to a contract (its web password) or to a service
	 * (db.getServiceUserPassword); otherwise null.
	 */
	public String radiusGetUserPassword(String username) {
		times_called++;
		logger.debug("called rpc radiusGetUserPassword('"+username+"')");
		LocalJustRadius radius = LocalJustRadius.getAvailable(db.map_datasource.dslist);
		if (radius == null) return null;
		radius.authentication_requests++;
		obj4 x = db.getObjectByUserName(username);
		if (x!=null) {
			if (x instanceof obj4_contract)
				return ((obj4_contract)x).getWeb_password();
			else if (x instanceof obj4_service)
				return db.getServiceUserPassword((obj4_service)x);
		}
		return null;
	}

	/**
	 * Args are [username, nas ip]. Answers XML with a status entry, an optional interim interval
	 * and the allowed extra attributes. Status mod_key is no_nas for an unknown or disabled NAS,
	 * or noradius, notfound, noservice, inactive with the blocking state, deny_multiple_logins, or
	 * service_id with the id in attribute_name.
	 */
	public String radiusGetService(Object args) {
		times_called++;
		Object[] argsarray = (Object[]) args;
		String username = (String)argsarray[0];
		String nas_ip = (String)argsarray[1];
		obj4_unidata status = new obj4_unidata();
		Vector<obj4_unidata> dbi = new Vector<obj4_unidata>();
		obj4_nas ournas = null;
		for (obj4_nas nas : db.cfg.Nas.values()) {
			// The first NAS whose address equals the sent IP as a long is used.
			if (nas.getIpaddr() == Utils.stringToLong(nas_ip)) {
				ournas = nas;
				break;
			}
		}
		if (ournas != null && ournas.getEnabled()) {
			logger.debug("called rpc radiusGetService("+username+") from ["+nas_ip+"] ("+ournas.getName()+")");
			LocalJustRadius radius = LocalJustRadius.getAvailable(db.map_datasource.dslist);
			Vector<obj4_unidata> dbextra = new Vector<obj4_unidata>();
			if (radius==null) {
				status.setMod_key("noradius");
				dbi.add(status);
				XStream xs = new XStream();
				return xs.toXML(dbi);
			} else {
				// radius auth - fill attributes or return inactive
				obj4_contract contract = null;
				obj4_service service = null;
				obj4 x = db.getObjectByUserName(username);
				if (x!=null) {
					if (x instanceof obj4_contract) {
						// look for a VPN service of this contract
						contract = (obj4_contract)x;
						// A contract login uses the contract's first non-deleted service, in
						// iteration order, whose sp is a VPNServiceSpecific.
						for (obj4_service s : db.cfg.Service.values()) {
							if (s.getWhen_deleted()!=0) continue;
							if (s.getContract_id()!=contract.getId()) continue;
							// field sp refers to a VPNServiceSpecific object
							if (s.getSp()!=null && s.getSp() instanceof VPNServiceSpecific) {
								service = s;
								break;
							}
						}
					} else if (x instanceof obj4_service)
						service = (obj4_service)x;
				}
				radius.authorization_requests++;
				if (service==null && contract==null) {
					status.setMod_key("notfound");
				} else if (service==null && contract!=null) {
					status.setMod_key("noservice");
				} else if (service!=null && "ACTIVE".equals(Utils.getServiceBlockingState(service))==false) {
					status.setAttribute_value(Utils.getServiceBlockingState(service));
					status.setMod_key("inactive");
				} else if (service!=null) {
					status.setMod_key("service_id");
					status.setMod_name("parameters");
					status.setAttribute_name(service.getId()+"");
					status.setAttribute_value(Utils.getServiceBlockingState(service)); // same as inactive but we return service_id
					// Extra attributes come only from a VPNService engine for the service's
					// tariff: its persistent entries, then getVPNParameters.
					for (TariffEngine te : db.map_billing.engines)
						if (te.ourtariff.getId()==service.getTariff_id()) {
							if (te instanceof VPNService) {
								// add persistent data
								if (service.persistent!=null)
									dbextra.addAll(service.persistent);
								VPNService te_mvpn1 = (VPNService)te;
								dbextra.addAll(te_mvpn1.getVPNParameters(service));
								break;
							}
						}
					int aulist[] = Utils.splitList(service.getAcctunit_list());
					// Only the first unit of the list is checked; a static unit with an address
					// returns it as user_ip.
					if (aulist.length>0 && aulist[0]!=0) {
						obj4_acctunit au = db.cfg.Acctunit.getById(aulist[0]);
						if (au!=null && !au.getDynamicip() && au.getIp()>0) { // return static IP address of the service we have found
							obj4_unidata s_ip = new obj4_unidata();
							s_ip.setMod_key("user_ip");
							s_ip.setMod_name("Service IP address");
							s_ip.setAttribute_name("string");
							s_ip.setAttribute_value(Utils.longToString(au.getIp()));
							dbextra.add(s_ip);
						} else if (au!=null && au.getDynamicip() && au.getIp()>0) {
							// check whether we have active session for this IP
							logger.debug("rad_auth dynIP now="+System.currentTimeMillis()+", la="+au.getLastactive());
							// A dynamic unit last active within interim_interval minutes counts as
							// in session, e.g. 5 minutes is 300000 ms. Then, when sp is a
							// VPNServiceSpecific that does not permit multiple logins, extras are
							// dropped and the status becomes deny_multiple_logins; any other sp
							// lets the login through.
							if (System.currentTimeMillis()-au.getLastactive() < (radius.interim_interval*60*1000)) {
								// check whether we allow multiple logins
								if (!(!(service.getSp() instanceof VPNServiceSpecific) || ((VPNServiceSpecific)service.getSp()).getPermitMultipleLogins())) {
									dbextra.clear();
									status.setMod_key("deny_multiple_logins");
								}
							}
						}
					}
				}
			}
			dbi.add(status);
			// The interval is sent in seconds, e.g. 5 minutes becomes "300"; 0 or less sends none.
			if (radius.interim_interval > 0) {
				obj4_unidata interim = new obj4_unidata();
				interim.setMod_key("interim_interval");
				interim.setAttribute_value(""+(60*radius.interim_interval));
				dbi.add(interim);
			}
			for (obj4_unidata ud : dbextra) {
				// we return only following attributes:
				// 1. user_ip
				// 2. upload_rate
				// 3. download_rate
				// 4. filter_id
				// 5. session_timeout
				if ("user_ip".equals(ud.getMod_key()) ||
					"upload_rate".equals(ud.getMod_key()) ||
					"download_rate".equals(ud.getMod_key()) ||
					"filter_id".equals(ud.getMod_key()) ||
					"session_timeout".equals(ud.getMod_key()))
					dbi.add(ud);
			}
		} else {
			logger.debug("called rpc radiusGetService("+username+") from unknown NAS ["+nas_ip+"]");
			status.setMod_key("no_nas");
			dbi.add(status);
		}
		XStream xs = new XStream();
		return xs.toXML(dbi);
	}

	/**
	 * Forwards accounting attributes to the available LocalJustRadius and returns its reply as
	 * XML, or null when there is none.
	 */
	public String radiusAccounting(Vector<obj4_unidata> param) {
		times_called++;
		logger.debug("called rpc radiusAccounting("+param.size()+")");
		LocalJustRadius radius = LocalJustRadius.getAvailable(db.map_datasource.dslist);
		if (radius == null) return null;
		radius.accounting_requests++;
		Vector<obj4_unidata> ud = radius.accounting(param);
		XStream xs = new XStream();
		return xs.toXML(ud);
	}

	/**
	 * Stores the caller's identity on the radius datasource and returns, for each enabled
	 * VPNServer NAS, its address in mod_name and its secret in attribute_name, using the
	 * datasource's nas_password when the NAS has none. Without radius an empty vector is returned.
	 */
	public String radiusRegistration(String id) {
		times_called++;
		logger.debug("called rpc radiusRegistration("+id+")");
		LocalJustRadius radius = LocalJustRadius.getAvailable(db.map_datasource.dslist);
		Vector<obj4_unidata> dbi = new Vector<obj4_unidata>();
		if (radius!=null) {
			radius.radius_identity = id;
			for (obj4_nas nas : db.cfg.Nas.values()) {
				if (!nas.getEnabled()) continue;
				if (!NasType.VPNServer.name().equals(nas.getType())) continue;
				obj4_unidata ud = new obj4_unidata();
	        	ud.setMod_name(Utils.longToString(nas.getIpaddr()));
	        	String secret = nas.getSecret();
	        	if (secret==null || secret.equals(""))
	        		secret = radius.nas_password;
	        	ud.setAttribute_name(secret);
	        	dbi.add(ud);
			}
		}
		XStream xs = new XStream();
		return xs.toXML(dbi);
	}

	/**
	 * Fills a device's interface table through the available SNMP datasource; an unknown device or
	 * no datasource gives null.
	 */
	public obj4_snmpdevice snmpPopulateIfTable(int id) {
		times_called++;
		logger.debug("called rpc snmpPopulateIfTable ["+id+"]");
		obj4_snmpdevice sd = db.cfg.Snmpdevice.get(id);
		if (sd==null) return null;
		SnmpDatasource snmpds = SnmpDatasource.getAvailable(db.map_datasource.dslist);
		if (snmpds==null) return null;
		return snmpds.populateIfTable(sd);
	}

	/**
	 * Args are [device id, requests]. Each request names a port by id and a contract by mod_key; a
	 * Switchport unit with property "<device> <port name>" is created, appended to the contract's
	 * acctunit_list, and the port value set to "<unit id> <contract name>". Unknown ports or
	 * contracts are skipped. Returns the device.
	 */
	public obj4_snmpdevice snmpCreateAcctUnits(Object[] args) {
		times_called++;
		Object[] argsarray = args;
		int device_id = (Integer)argsarray[0];
		Vector<obj4_unidata> create = (Vector<obj4_unidata>)argsarray[1];
		logger.debug("called rpc_snmpCreateAcctUnits ["+device_id+", "+create.size()+"]");
		obj4_snmpdevice sd = db.cfg.Snmpdevice.get(device_id);
		if (sd==null) return null;
		synchronized (db.cfg) {
			for (obj4_unidata ud : create) {
				int portid = ud.getId();
				obj4_unidata pi = null;
				for (obj4_unidata po : sd.ports) {
					if (po.getId()==portid) pi = po;
				}
				if (pi!=null) {
					int contractid = Integer.parseInt(ud.getMod_key());
					obj4_contract co = db.cfg.Contract.getById(contractid);
					if (co!=null) {
						obj4_acctunit au = new obj4_acctunit();
						int new_id = db.cfg.Acctunit.getNextSpareId();
						au.setId(new_id);
						au.setUnittype(UnitType.Switchport.name());
						au.setProperty(sd.getName()+" "+pi.getMod_name());
						au.setOwning_contract(contractid);
						co.setAcctunit_list(Utils.putOntoList(co.getAcctunit_list(), new_id));
						db.cfg.Acctunit.add(au);
						pi.setAttribute_value(new_id+" "+co.getName());
						logger.debug("snmp_req created au=["+au.toString()+"], co=["+co.toString()+"]");
					}
				}
			}
		}
		return sd;
	}

	/**
	 * Maps a client IP (param mod_key) to the owning contract of the first acctunit with that
	 * address whose kind, static or dynamic, has auto-login enabled. Any later unit with the same
	 * address cancels the match, e.g. two units sharing the IP, the first of an allowed kind, give
	 * null.
	 */
	public obj4_contract getAutoLogin(obj4_unidata param) {
		/*
		 * 1. find unique acctunit of a given IP
		 * 2. return owning_contract
		 */
		times_called++;
		logger.debug("called rpc getAutoLogin(IP="+param.getMod_key()+")");
		boolean al_static=false, al_dynamic=false;
		obj4_unidata tmp = db.cfg.Unidata.get("backup_restoresyscust_autologin_static");
		if (tmp!=null) al_static = Boolean.parseBoolean(tmp.getAttribute_value());
		tmp = db.cfg.Unidata.get("backup_restoresyscust_autologin_dynamic");
		if (tmp!=null) al_dynamic = Boolean.parseBoolean(tmp.getAttribute_value());
		obj4_contract ret = null;
		if (al_static || al_dynamic) {
			long ip = Utils.stringToLong(param.getMod_key());
			// An unparsable or zero address gives no match.
			if (ip > 0L) {
				obj4_acctunit au_matched = null;
				boolean multimatch = false;
				for (obj4_acctunit au : db.cfg.Acctunit.values()) {
					if (au.getIp() == ip) {
						if (au_matched == null) {
							if ((au.getDynamicip() && al_dynamic) ||
								(!au.getDynamicip() && al_static)) {
								au_matched = au;
							}
						} else {
							multimatch = true;
							break;
						}
					}
				}
				if (au_matched != null && !multimatch) {
					ret = db.cfg.Contract.getById(au_matched.getOwning_contract());
				}
			}
		}
		return ret;
	}

	/**
	 * A NAS counts as online when last active within 900000 ms, i.e. 15 minutes; only enabled NAS
	 * are listed and counted.
	 */
	public Vector<obj4_unidata> getServiceInfoEx() {
		times_called++;
		logger.debug("called rpc getServiceInfoEx()");
		Vector<obj4_unidata> ret = new Vector<obj4_unidata>();
		ret.add(DashBoardInfo.createElement("js_num_contracts", "Number of contracts in the system", db.cfg.Contract.size()));
		ret.add(DashBoardInfo.createElement("js_billing_active", "Number of active acctunits viewed by Billing", db.map_billing.getActiveAcctUnits()));
		int i=0;
		long now = System.currentTimeMillis();
		for (obj4_nas n : db.cfg.Nas.values()) {
			if (!n.getEnabled()) continue;
			String status;
			if ((now - n.getLastactive())< 900000) {
				i++;
				status = "Online";
			} else
				status = "Offline";
			ret.add(DashBoardInfo.createElement("js_nas_"+n.getId(), n.getName(), status));
		}
		ret.add(DashBoardInfo.createElement("js_billing_nas", "Number of active NAS devices", i));
		return ret;
	}

	/**
	 * true when another contract, deleted ones included, already uses number as its external id.
	 */
	public boolean checkContractNumber(String number, int contractId) {
		for (obj4_contract c : db.cfg.Contract.values()) {
			if (contractId == c.getId())
				continue;
			if (number.equals(c.getExt_id()))
				return true;
		}
		return false;
	}

	/**
	 * true when another account, deleted ones included, already uses number as its external id.
	 */
	public boolean checkAccountNumber(String number, int accId) {
		for (obj4_account a : db.cfg.Account.values()) {
			if (accId == a.getId())
				continue;
			if (number.equals(a.getExt_id()))
				return true;
		}
		return false;
	}

	/**
	 * Passes through to the LicenseManager singleton.
	 */
	public Map<String, String> getLicData() throws Exception {
		return LicenseManager.getInstance().getProperties();
	}

	public String getLicFeature(String key) {
		return LicenseManager.getInstance().getLicensedFeature(key);
	}

	/**
	 * Newest first; contracts deleted or gone since are skipped.
	 */
	public List<obj4_contract> getLastContracts() {
		List<obj4_contract> list = new ArrayList<obj4_contract>();
		for (Integer id : lastContracts) {
			obj4_contract contract = db.cfg.Contract.get(id);
			if (contract != null) {
				if (contract.getWhen_deleted()==0)
					list.add(contract);
			}
		}
		return list;
	}

	/**
	 * Moves or puts the id at the front and trims the list to ten. indexOf boxes the int, while
	 * remove(i) removes by position. Example: [5,3,9] with 3 gives [3,5,9].
	 */
	public void setLastContract(int contractId) {
		int i = lastContracts.indexOf(contractId);
		if (i>=0)
			lastContracts.remove(i);
		lastContracts.push(contractId);
		if (lastContracts.size()>10)
			lastContracts.pollLast();
	}

	/**
	 * Hands the settings to the DHCP component when present and returns its answer plus all stored
	 * dhcp/server unidata.
	 */
	public Vector<obj4_unidata> dhcpservice_config(Vector<obj4_unidata> param) {
		times_called++;
		logger.info("CAJO dhcpservice_config ["+param.size()+"]");
		Vector<obj4_unidata> dbi = new Vector<obj4_unidata>();
		if (db.map_dhcp!=null) dbi.addAll(db.map_dhcp.setCfg(param));
		for (obj4_unidata ud : db.cfg.Unidata.values()) {
			if (ud.getMod_name().equals("dhcp") && ud.getMod_key().equals("server")) {
				dbi.add(ud);
			}
		}
		return dbi;
	}

	public Vector<obj4_unidata> dhcpleases_cmd(obj4_unidata cmd) {
		times_called++;
		logger.info("CAJO dhcpleases_cmd ["+cmd.toString()+"]");
		Vector<obj4_unidata> ret = new Vector<obj4_unidata>();
		// Without a DHCP component an empty vector is returned.
		if (db.map_dhcp!=null) ret = db.map_dhcp.dhcpleases_cmd(cmd);
		return ret;
	}

	/**
	 * Returns objects of elementType in the order of ids; ids with no object are skipped.
	 */
	public List<obj4> objectList(int[] ids, String elementType) throws Exception {
		logger.info("CAJO objectList [id="+Arrays.toString(ids)+"]");
		collection<obj4> cx = db.cfg.getCollectionByName(elementType);
		List<obj4> out = new ArrayList<obj4>();
		for (int id : ids) {
			obj4 obj = cx.get(id);
			if (obj!=null)
				out.add(obj);
		}
		return out;
	}
}
