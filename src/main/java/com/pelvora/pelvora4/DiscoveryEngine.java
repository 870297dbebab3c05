/*
 * Turns traffic reported by datasources into newly provisioned billing objects for addresses
 * inside configured subnets. discovery() queues each accounting record while at least one enabled
 * discovery element has a valid subnet. loop drains that queue through processRequest, which tests
 * the source and then the destination address against each element's parsed subnet list. A match
 * missing from a 1000-slot ring of recent addresses goes to processDiscoveredAddress, which may
 * create a contract, acctunit, account and service and then posts SERVICE_ADD to billing.
 * loadConfig rebuilds subnet_cache and discovery_needed from the discovery and subnet
 * configuration.
 */
package com.pelvora.pelvora4;

import com.pelvora.pelvora4.datasource.DsAccountingInfo;
import com.pelvora.pelvora4.structures.DashBoardInfo;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.EngineThread;
import com.pelvora.pelvora4.structures.Event;
import com.pelvora.pelvora4.structures.TagSet;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_discovery;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_subnet;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

public class DiscoveryEngine extends EngineThread {

	static Logger logger = Logger.getLogger(DiscoveryEngine.class);

	private Database db;

	/**
	 * Set by loadConfig only when an enabled element has a valid subnet; it gates both discovery()
	 * and loop.
	 */
	public boolean discovery_needed = false;

	public final static int DISCOVERY_QUEUE_CAPACITY = 10000;

	/**
	 * Bounded at DISCOVERY_QUEUE_CAPACITY; once it is full, add throws and discovery() returns
	 * false.
	 */
	private ArrayBlockingQueue<DiscoveryReq> queue;

	private long req_processed; // statistics
	private long items_discovered; // statistics

	/**
	 * Elements whose subnet is missing or not of type "subnet" have no entry here, which is how
	 * processRequest skips them.
	 */
	private HashMap<obj4_discovery, SubnetCache> subnet_cache;

	/**
	 * Ring of the last 1000 discovered addresses, used to avoid provisioning the same address
	 * twice; created_cache_ptr indexes the slot written last.
	 */
	private long created_cache[];
	private int created_cache_ptr = 0;
	
	public DiscoveryEngine(Database database) {
		super("discovery", database);
		logger.info("Init DiscoveryEngine ...");
		
		db = database;
    	db.map_discovery = this;

    	queue = new ArrayBlockingQueue<DiscoveryReq>(DISCOVERY_QUEUE_CAPACITY, true);

    	subnet_cache = new HashMap<obj4_discovery, SubnetCache>();

    	req_processed = 0;
    	items_discovered = 0;
    	
    	created_cache = new long[1000];
    	
    	loadConfig();
	}

	public void loadConfig() {
		
		// Clearing first drops elements that were removed from the configuration.
		subnet_cache.clear();
		
		discovery_needed = false;
		
		for (obj4_discovery d : db.cfg.Discovery.values()) {
			if (d.getSubnet_id() > 0) {
				obj4_subnet subnet = db.cfg.Subnet.get(d.getSubnet_id());
				if ((subnet == null) || (!"subnet".equals(subnet.getSubnettype()))) {
					logger.debug("discovery element ID="+d.getId()+" subnet declaration is wrong");
				} else {
					if (d.getEnabled()) {
						discovery_needed = true;
					}
					// Disabled elements are cached too; processRequest checks the enabled flag on
					// every request.
					subnet_cache.put(d, new SubnetCache(subnet.getHr()));
				}
			}
		}
		logger.debug("loadConfig [needed="+discovery_needed+", elements="+subnet_cache.size()+"]");
	}

	public void loop() {
		if (discovery_needed) { processQueue(); }
	}

	private void processQueue() {

		if (queue.size()==0) return;

		while(!queue.isEmpty()) {
			DiscoveryReq r = queue.remove();
			processRequest(r);
		}
	}

	/**
	 * We use 2 level processing:
	 * level 1 - for all enabled obj4_discovery elements (1 per configured detection)
	 * level 2 - for all SubnetDecl elements (1 per declared subnet)
	 * A source or destination IP address matching a declared subnet
	 * and not yet in the created cache is processed as discovered.
	 */	

	private void processRequest(DiscoveryReq r) {

		req_processed++;

		for (obj4_discovery d : db.cfg.Discovery.values()) { // loop level 1
			if (d.getEnabled()) {
				SubnetCache cache = subnet_cache.get(d);
				if (cache == null) { continue; } // element with wrong subnet declaration
				for (SubnetDecl sd : cache.subnet_decl) { // loop level 2
					// -1 means neither address matched; when both match, the source address wins.
					long matched_ip = -1;

					if (sd.match(r.d.ip_src)) { matched_ip = r.d.ip_src; }
						else
					if (sd.match(r.d.ip_dst)) { matched_ip = r.d.ip_dst; }

					if (matched_ip != -1) { 

						// check if this discovery already created new instance

						boolean already_created = false;

						// Every one of the 1000 slots is scanned for each match, whether or not it
						// has been filled.
						for (int i=0; i<1000; i++) {
							if (created_cache[i] == matched_ip) {
								already_created = true;
								break;
							}
						}

						if (!already_created) { 
							processDiscoveredAddress(matched_ip, d);
						}
					} // matched_ip
				} // u2
			} // enabled
		} // u1
	}

	/**
	 * Provisions objects for one new address according to the element's create flags, each later
	 * step linking to objects made by earlier ones.
	 */
	private void processDiscoveredAddress(long matched_ip, obj4_discovery d) {
		obj4_acctunit au;
		obj4_contract ca;
		obj4_account ac;

		logger.debug("discovered: "+Utils.longToString(matched_ip)+", obj4_discovery=["+d+"]");

		// store new address in already_created cache

		created_cache_ptr++;
		// The pointer advances before the write and wraps to slot 0, e.g. 999 becomes 1000 and
		// then 0.
		if (created_cache_ptr == 1000) { created_cache_ptr = 0; }
		created_cache[created_cache_ptr] = matched_ip;

		au = null;
		ca = null;

		// create new contract

		if (d.getCreate_contract()) {
			ca = new obj4_contract();
			ca.setStatus("ACTIVE");
			ca.setContracttype(d.getContract_type());
			ca.setId(db.cfg.Contract.getNextSpareId());
			String c_name = new String(d.getContract_naming());
			String s_ip = Utils.longToString(matched_ip);
			String [] s_ip_a = s_ip.split("\\.");
			c_name = c_name.replace("%1",s_ip_a[0]);
			c_name = c_name.replace("%2",s_ip_a[1]);
			c_name = c_name.replace("%3",s_ip_a[2]);
			c_name = c_name.replace("%4",s_ip_a[3]);
			// A reverse lookup runs only when the template asks for %h or %d.
			if ((c_name.contains("%h")) || (c_name.contains("%d"))) {
				try {
	                InetAddress inetAddress = InetAddress.getByName(s_ip);
	                String host_name;
	                String domain_name;
	                String full_host_name = inetAddress.getCanonicalHostName();
	                int j = full_host_name.indexOf('.');
	                // For "pc1.office.local" the host is "pc1" and the domain is "office.local";
	                // with no dot, or when the lookup returns the IP itself, the whole string is
	                // the host and the domain is empty.
	                if ( (j == -1) || (s_ip.equals(full_host_name)) ) { // does not have domain-part or this IP does not have name
	                	host_name = full_host_name;
	                	domain_name = "";
	                } else {
	                    host_name = full_host_name.substring(0, j);
	                    domain_name = full_host_name.substring(j+1);
	                }
					c_name = c_name.replace("%h", host_name);
					c_name = c_name.replace("%d", domain_name);
				} catch (UnknownHostException e) {
					c_name = c_name.replace("%h", s_ip); // use IP number instead host name
				}
			}

			ca.setName(c_name);
			if (d.getContract_cgroup() != 0) {
				obj4_cgroup cg = db.cfg.Cgroup.getById(d.getContract_cgroup());
				ca.setParent(d.getContract_cgroup());
			}
			// Configuration additions are made under the db.cfg lock because other engines read
			// the same configuration.
			synchronized (db.cfg) {
				db.cfg.Contract.add(ca);
			}
			logger.debug("new contract: "+ca);
		}

		// create new acctunit

		if (d.getCreate_acctunit()) {
			au = new obj4_acctunit();
			au.setIp(matched_ip);
			au.setMaskbits(32);
			au.setUnittype("IP");
			au.setId(db.cfg.Acctunit.getNextSpareId());
			if (ca != null) {
				au.setOwning_contract(ca.getId());
			} else { // no contract
				au.setOwning_contract(-1); // free acctunit = -1
			}

			synchronized (db.cfg) {
				db.cfg.Acctunit.add(au);
				if (ca != null) {
					// The contract is added again after its acctunit list is set, within the same
					// locked block as the acctunit.
					ca.setAcctunit_list(Integer.toString(au.getId()));
					db.cfg.Contract.add(ca);
				}
			}
			logger.debug("new acctunit: "+au);
		}

		// create new account

		ac = null;

		if (d.getCreate_account()) {
			ac = new obj4_account();
			ac.setId(db.cfg.Account.getNextSpareId());
			ac.setCurrency_id(d.getAccount_currency());

			synchronized (db.cfg) {
				db.cfg.Account.add(ac);
				if (ca != null) {
					ca.setAccount_list(Integer.toString(ac.getId()));
					db.cfg.Contract.add(ca);
				}
			}
			logger.debug("new account: "+ac);

			// add initial credits
			try {
				Map<String,String> map = new HashMap<String,String>();
				map.put("user_login","<autodiscovery>");
				map.put("ref_id","Initial value by Autodiscovery ["+d.getId()+"]");
				map.put("amount",d.getAccount_balance()+"");
				map.put("account",ac.getId()+"");
				db.map_rpcbridge.changeBalance(map);
			} catch (Exception x) { }
		}

		// create service only when acctunit, account and contract were all created here

		// get tariff_id from discovery element

		int t_id = d.getService_tariff();

		// get tariff
		obj4_tariff tar = db.cfg.Tariff.getById(t_id);

		// if "service_tariff" was incorrectly set than 'tar' is null
		if ((d.getCreate_service()) &&
			(au != null) && (ac != null) && (ca != null) && (tar != null) && (tar.getWhen_deleted() == 0)) {
			obj4_service se = new obj4_service();
			se.setId(db.cfg.Service.getNextSpareId());
			se.setAccount_id(ac.getId());
			se.setAcctunit_list(""+au.getId());
			se.setContract_id(ca.getId());
			se.setBlocked_by_admin(0);
			se.setBlocked_by_billing(0);
			se.setBlocked_by_user(0);
			se.setTariff_id(d.getService_tariff());
			se.setValid_from(System.currentTimeMillis());
			se.setValid_until(1);
			synchronized (db.cfg) {
				db.cfg.Service.add(se);
			}
			logger.debug("new service: "+se);
			// add Event.SERVICE_ADD to BillingEngine
			Event se_new = new Event(Event.event_type.SERVICE_ADD);
			se_new.se = se;
			// Billing is notified only after the service is stored in the configuration.
			db.map_billing.addEvent(se_new);
		}
		// Counted for every processed address, even when no create flag is set.
		items_discovered++;
	}

	/**
	 * Return list of UnitData elements with running state of this element
	 */

	public Vector<obj4_unidata> getDashBoardInfo() {
		Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
		ud.add(DashBoardInfo.createElement("js_discovery_req", "Number of discovery requests", req_processed));
		ud.add(DashBoardInfo.createElement("js_discovery_items", "Number of new items discovered", items_discovered));
		return ud;
	}

	/**
	 * Pairs one queued accounting record with its tag set.
	 */
	class DiscoveryReq {
		public DsAccountingInfo d;
		public TagSet t;
	}

	class SubnetCache {
		String subnet_str;
		Vector<SubnetDecl> subnet_decl;
		
		public SubnetCache(String subnets) {
			subnet_str = subnets;
			subnet_decl = new Vector<SubnetDecl>(1);
			SubnetDecl sd;
			
			// parse subnets separated by space, comma or semicolon into network/prefix elements (prefix 32 if / is missing)
			
			StringTokenizer st = new StringTokenizer(subnets, " ,;");
			String item;
			int item_m;
			int c;
			
			while (st.hasMoreTokens()) {
				item = st.nextToken();
				c = item.indexOf('/');
				if (c == -1) { item_m = 32; } else
				{
					item_m = Utils.safeParseInt(item.substring(c+1) , 32);
					item = item.substring(0, c);
				}
				sd = new SubnetDecl();
				sd.network = Utils.stringToLong(item);
				sd.prefix = item_m;
				subnet_decl.add(sd);
			}
		}
	}

	class SubnetDecl {
		long network;
		int prefix;

		public boolean match(long ip) {
			long mask = -1 << (32 - prefix);
			if (prefix == 0) { mask = 0; } // int shift by 32 would leave all bits set
			if (network == (ip & mask)) { return true; } else { return false; }
		}
	}

    /**
     * Returns true once the record is queued, and false when discovery is not needed or the queue
     * is full.
     */
    public boolean discovery(DsAccountingInfo dsItem, TagSet tags) {
    	
    	if (discovery_needed) {
    		DiscoveryReq req = new DiscoveryReq();
    		req.d = dsItem;
    		req.t = tags;
    		try {
    			queue.add(req);
    		    return true;
    		} catch (IllegalStateException x) {
    			return false;
    		}
    	} else { return false; }
    }

	
	@Override
	public void finish() {
		// Logs how many ring slots hold an address, which is never more than 1000 however many
		// were discovered.
		int k = 0;
		for (int i=0; i<1000; i++) {
			if (created_cache[i] != 0) { k++; }
		}
		logger.debug("discovered "+k+" IPs");
	}
}
