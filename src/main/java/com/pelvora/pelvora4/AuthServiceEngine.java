/*
 * Tracks users who log in with a username and password, binds each session to a free dynamic-IP
 * accounting unit and reports each login and logout to the billing engine through map_billing. The
 * constructor reads settings from "authservice"/"cfg" unidata rows and from the database
 * properties. On its first pass, loop can restore the sessions that finish saved through an
 * XStream XmlMap; each pass then expires idle sessions and, when enabled, sessions whose user
 * fails a presence check over HTTP. The rpc_ methods look up, open and end sessions, and an
 * unknown user may be given a newly created contract, account, accounting unit and service under a
 * guest tariff.
 */
package com.pelvora.pelvora4;

import com.pelvora.pelvora4.license.LicenseManager;
import com.pelvora.pelvora4.structures.DashBoardInfo;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.EngineThread;
import com.pelvora.pelvora4.structures.Event;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.AuthInfoState;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.persistence.FilePersistenceStrategy;
import com.thoughtworks.xstream.persistence.PersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * One instance registers itself as db.map_authservice, so other engines can reach it through the
 * shared Database.
 */
public class AuthServiceEngine extends EngineThread {
	/**
	 * Presence and RSL login outcomes: SUCCESS when the user is present or checking is off,
	 * NOTPRESENT when the check fails, TEMPPASS for usernames starting with nine zeros, and
	 * LOGIN_WITH_ID for usernames containing "@". getRslInfo passes the name to the caller.
	 */
	public enum RSL_RESULT { FAIL, SUCCESS, NOTPRESENT, TEMPPASS, NOSECONDLOGIN, LOGIN_WITH_ID }
	 
	static Logger logger = Logger.getLogger(AuthServiceEngine.class);
	private Database db;
	
	/**
	 * Set true only by an is_enabled row of "true"; while false, every rpc_ method returns null,
	 * an empty vector or false, and loop does only its one-time restore.
	 */
	public boolean should_be_running = false;
	private boolean run_once = true;
	/**
	 * active_sessions also serves as the lock for the session list; to_expire_sessions is scratch
	 * space that checkActiveSessions refills on each pass.
	 */
	private Vector<session> active_sessions, to_expire_sessions;
	/**
	 * Highest session id handed out so far; createSession pre-increments it, so the first id is 1.
	 */
	private long session_counter = 0;
	private String guest_tariff_name;
	
	/**
	 * Idle limit in seconds, measured from the accounting unit's last-active time; an empty
	 * "timeout" value gives 0, so a session expires after one idle second.
	 */
	public int active_timeout = 600; 
	public String allowed_from = "0.0.0.0/0";
	public String redirect_url = "http://localhost/";
	/**
	 * Minutes between presence checks; 0 turns them off, and the constructor forces 0 when the
	 * lic_feat_rsl feature is empty.
	 */
	private int rsl_presence_interval = 0;
	private String rsl_presence_url = null;
	/**
	 * Starting at 0 makes the first checkActiveSessions pass with a positive interval run a
	 * presence check.
	 */
	private long rsl_last_checked = 0; 
	private DefaultHttpClient httpclient; 
	
	public boolean keep_sessions = false;

	/**
	 * Key under which the whole session vector is stored in the XmlMap.
	 */
	private String xmlmaprootid = "authsessions";
	private String xmlmapdirectory;
	private XmlMap xm;

	public AuthServiceEngine(Database database) {
		super("authservice", database);

		logger.info("Init AuthServiceEngine ...");
		active_sessions = new Vector<session>();
		to_expire_sessions = new Vector<session>();
		db = database;
		db.map_authservice = this;
		
		// Only unidata rows with mod name "authservice" and key "cfg" are read. redirect_url is
		// taken only when longer than two characters, so a very short value keeps the default.
		for (obj4_unidata ud:db.cfg.Unidata.values()) if (ud.getMod_name().equals("authservice") && ud.getMod_key().equals("cfg")) {
			if (ud.getAttribute_name().equals("is_enabled")) {
				if (ud.getAttribute_value().equals("true")) should_be_running = true;
			}
			else if (ud.getAttribute_name().equals("allow_from")) {
				allowed_from = ud.getAttribute_value();
			}
			else if (ud.getAttribute_name().equals("redirect_url") && ud.getAttribute_value().length()>2) {
				redirect_url = ud.getAttribute_value();
			}	
			else if (ud.getAttribute_name().equals("timeout")) { 
				active_timeout = (ud.getAttribute_value() != null && ud.getAttribute_value().length()>0) ? Integer.parseInt(ud.getAttribute_value()) : 0;
			}
			else if (ud.getAttribute_name().equals("keep_sessions")) if (ud.getAttribute_value().equals("true")) {
				keep_sessions = true;
			}
		}
		Properties p = db.getProperties();
		guest_tariff_name = p.getProperty("db.guest.tariff", "");
		// A missing or unparsable interval falls back to 0, which disables presence checks.
		rsl_presence_interval = Utils.safeParseInt(p.getProperty("rsl.presence.interval", "0"), 0); 
		rsl_presence_url = p.getProperty("rsl.presence.url", null);
		if (LicenseManager.getInstance().getLicensedFeature("lic_feat_rsl").equals("")) rsl_presence_interval = 0;

		httpclient = new DefaultHttpClient();
		logger.debug("RSL presence check interval: " + (rsl_presence_interval>0 ? rsl_presence_interval + " minutes." : "disabled.")); 
			
		this.xmlmapdirectory = db.getProperties().getProperty("db.cfg.path", "db");
		XStream xs = new XStream(); 
		// The package alias shortens class names in the saved XML. The au field is left out, so a
		// saved session keeps only au_id, and loop resolves that id again on restore.
		xs.aliasPackage("n4", "com.pelvora.pelvora4");
		xs.omitField(session.class, "au");
		
		File xmlmapfile = new File(xmlmapdirectory);   
		PersistenceStrategy strategy = new FilePersistenceStrategy(xmlmapfile, xs);
		// FilePersistenceStrategy keeps each map entry as a file in the db.cfg.path directory,
		// "db" by default.
		xm = new XmlMap(strategy);		 
	}
	
	@Override
	public void loop() {
		// The restore runs before the should_be_running check, so saved sessions are loaded even
		// while the service is disabled.
		if (run_once) { // once
			run_once = false;
			if (keep_sessions) {
				try { // try to restore from disk cache
					// A missing key gives null, which the else branch below replaces with an empty
					// vector.
					active_sessions = (Vector<session>)this.xm.get(xmlmaprootid);
				} catch (Exception x) {
					logger.warn("Error loading cached active sessions database, nested exception is: " + x.getMessage());
					// Clearing drops every entry in the map, not just the session key.
					this.xm.clear(); // drop the unreadable cache
				}
				if (active_sessions != null) {
					int j = 0;
					long now = System.currentTimeMillis();
					for (Iterator<session> it = active_sessions.iterator(); it.hasNext(); ) {
						session s = it.next();
						// The counter moves past the highest saved id, so new sessions cannot
						// reuse an id that was restored.
						if (s.session_id > session_counter) session_counter = s.session_id;
						obj4_acctunit au = db.cfg.Acctunit.getById(s.au_id);
						// Sessions whose accounting unit no longer exists in the configuration are
						// dropped.
						if (au == null) { it.remove(); continue; } // should not happen in real life
						s.au = au;
						// rpc_tryLogin treats a unit whose IP is 0 as free, so the saved address
						// is put back to mark the unit as taken.
						s.au.setIp(s.logged_from);
						j++;
					}
					logger.info("cached active sessions database restored with " + active_sessions.size() + " records, [" + j + "] valid");
					// Sessions that went idle past the timeout while the engine was stopped expire
					// here, before any RPC sees them.
					checkActiveSessions();
					logger.info("cached active sessions after cleanup: "+active_sessions.size()); 
				}
				else active_sessions = new Vector<session>();
			}
		}
		if (should_be_running) {
			checkActiveSessions(); 
		}
	}
	
	// check sessions autologout + optional RSL-based expelling
	private void checkActiveSessions() {	 
		// An empty list returns at once and so also skips the presence check and its timestamp
		// update.
		if (active_sessions.size() == 0) return;
		long now = System.currentTimeMillis();
		to_expire_sessions.clear();
		boolean rsl_check_now = false;
		// Integer seconds are compared with minutes times 60. With an interval of 5, a check runs
		// once more than 300 s have passed since rsl_last_checked.
		if (rsl_presence_interval > 0 && (now - rsl_last_checked)/1000 > rsl_presence_interval*60) { 
			rsl_last_checked = now;
			rsl_check_now = true;
		 
			logger.debug("checkActiveSessions ["+now+"] active: "+active_sessions.size() + (rsl_check_now ? " rsl_check_now" : ""));
		}
		// Expired sessions are only collected in this pass and removed in the next, because
		// removing from a Vector while iterating it with for-each would throw
		// ConcurrentModificationException.
		synchronized(active_sessions) {
		for (session s:active_sessions) {
			if (s.au == null) continue; // should not happen in real life
			// With active_timeout 600, a unit last active 601 s ago gives 601 > 600, so its
			// session expires.
			if ((now - s.au.getLastactive())/1000 > active_timeout) {
				to_expire_sessions.add(s);
			}
			else if  (rsl_check_now) {
				// Any result other than SUCCESS expires the session. This includes TEMPPASS and an
				// HTTP failure, which gives NOTPRESENT, so such sessions last only until the next
				// presence check.
				if ( isInTheBuildingRSL( s.username ) != RSL_RESULT.SUCCESS) to_expire_sessions.add(s);
			} 
		}
		}
		synchronized(active_sessions) {
			for (session s:to_expire_sessions) {
				active_sessions.remove(s);
				logger.debug("remove expired session id="+s.session_id+" for AcctUnit id="+s.au.getId()+" [ip="+Utils.longToString(s.au.getIp())+"]");
				db.map_billing.billing_notify_datasource(AuthInfoState.LOGOUT, s.au, 0, s.au.getIp());	
				// Resetting the IP to 0 after the LOGOUT notice frees the unit for the next login.
				s.au.setIp(0);
			}
		}				
	}
	
	public Vector<obj4_unidata> rpc_getActiveSessions() {
		Vector<obj4_unidata> res = new Vector<obj4_unidata>();
		if (should_be_running) {
			synchronized(active_sessions) {
				for (session s:active_sessions) res.add(s.getInfo());
			}
		}
		return res;
	}
	
	/* return single session info by username */
	public obj4_unidata rpc_getSession(String username) {
		if (should_be_running) {
			synchronized(active_sessions) {
				for (session s:active_sessions) if (s.username.equals(username)) return s.getInfo(); 
			}
		}
		return null;
	}
	
	/* return username by ip_address or null */
	public String rpc_isLogged(String ipaddr) {
		if (should_be_running) {
			synchronized(active_sessions) {
				long this_ip = Utils.stringToLong(ipaddr);
				for (session s:active_sessions) if (s.logged_from == this_ip) return s.username; 
			}
		}
		return null;
	}	

	// used for all kinds of authentication mechanisms
	public obj4_unidata rpc_tryLogin(String username, String password, String from_ip, boolean is_service, String fio) {
		if (!should_be_running) return null; 
		if (!Utils.check_acceptfrom(allowed_from, from_ip)) return null;				
		obj4_service service = db.getServiceByUserPassword(username, password, is_service);
		// An unknown username falls through to RSL auto-creation, which returns null when the
		// feature is unlicensed or no guest tariff is set up; a known one with a wrong password is refused.
		if (service == null) return db.getObjectByUserName(username) == null ? autocreateRSL(username, password, fio, from_ip) : null; // auto-create guest
		// Any blocking state other than "ACTIVE" is refused before any session is touched.
		if (!"ACTIVE".equals(Utils.getServiceBlockingState(service))) {
			obj4_unidata ret = new obj4_unidata();
			ret.setAttribute_name("BLOCKED");
			ret.setMod_key(redirect_url);
			return ret;
		}
		synchronized(active_sessions) {
			// An existing session for the same username is reused, whether or not the new IP
			// matches.
			for (session t:active_sessions) if (t.username.equals(username)) {
				obj4_unidata t1 = t.getInfo();
				String [] data = t1.getAttribute_value().split(" ");
				String session_from = "";
				for (int i=0; i<data.length; i++) {
					if (data[i].equals("logged_from")) session_from = data[i+1];
				}
				if (from_ip.equals(session_from)) { // if the session exists and ip match -> OK
					// Only logged_at is refreshed here; the unit's last-active time that drives
					// expiry is left as it was.
					t.logged_at = System.currentTimeMillis();
					logger.debug("re-login (same IP): au="+t.au.getId()+", ip="+Utils.longToString(t.au.getIp()));
					db.map_billing.billing_notify_datasource(AuthInfoState.LOGIN, t.au, 0, t.au.getIp());	
					return t.getInfo();
				}
				else {
					// On a new IP, the unit is logged out at its old address and logged in at the
					// new one, so billing sees the move as two events.
					t.logged_at = System.currentTimeMillis();
					long new_ip = Utils.stringToLong(from_ip);
					logger.debug("re-login (new IP): au="+t.au.getId()+", old ip="+Utils.longToString(t.au.getIp())+", new ip="+Utils.longToString(new_ip));
					db.map_billing.billing_notify_datasource(AuthInfoState.LOGOUT, t.au, 0, t.au.getIp());
					t.logged_from = new_ip; 
					t.au.setIp(new_ip);
					db.map_billing.billing_notify_datasource(AuthInfoState.LOGIN, t.au, 0, new_ip);					
					return t.getInfo();
				}
			}
			// can't find the session -> create one
			obj4_contract oc = db.cfg.Contract.getById( service.getContract_id() );
			// The presence check applies only to new sessions; the re-login paths above skip it.
			if (!LicenseManager.getInstance().getLicensedFeature("lic_feat_rsl").equals("")) {	
				RSL_RESULT rsl_status = isInTheBuildingRSL(username);
				if (rsl_status != RSL_RESULT.SUCCESS) return getRslInfo(rsl_status, username);	
			} 
			// Takes the first unit on the contract that exists, uses a dynamic IP and holds IP 0.
			int au_ids[] = Utils.splitList(oc.getAcctunit_list()); // get all AUs
			for (int i=0; i<au_ids.length; i++) {
				obj4_acctunit au = db.cfg.Acctunit.getById(au_ids[i]);
				if (au != null && au.getDynamicip() && au.getIp() == 0) { // found first free address								
					session new_session = createSession(username, password, from_ip, au, is_service); 
					db.map_billing.billing_notify_datasource(AuthInfoState.LOGIN, new_session.au, 0, new_session.au.getIp());					
					return new_session.getInfo(); 
				}
			}
			return null; // ip-addresses are finished for this contract
		}
	}
	
	// in case of login_from_RSL case
	private obj4_unidata getRslInfo(RSL_RESULT rsl_status, String username) {
		obj4_unidata d = new obj4_unidata();
		d.setMod_name( rsl_status.name() ); // contains result
		d.setAttribute_name( username ); // attribute_name contains the username
		return d;
	}
	
	// when login as username + ip
	public obj4_unidata rpc_tryLogout(String username, String from_ip) {
		if (!should_be_running) return null; 
		if (!Utils.check_acceptfrom(allowed_from, from_ip)) return null;		
		session our_session = null;
		synchronized(active_sessions) {
			for (session s:active_sessions) {
				if (s.username.equals(username) && s.logged_from == Utils.stringToLong(from_ip)) {
					our_session = s;
				}
			}
		}
		if (our_session == null) return null; 
		synchronized(active_sessions) {
			active_sessions.remove(our_session);
			logger.debug("logout session for AcctUnit id="+our_session.au.getId()+" [ip="+Utils.longToString(our_session.au.getIp())+"], id="+our_session.session_id);
			db.map_billing.billing_notify_datasource(AuthInfoState.LOGOUT, our_session.au, 0, our_session.au.getIp());
			our_session.au.setIp(0);			
		}
		return our_session.getInfo();
	}	
	// when login is disconnected from outside 
	public boolean rpc_tryLogout(long sessionid) {
		if (!should_be_running) return false;
		session our_session = null;
		synchronized(active_sessions) {
			for (session s:active_sessions) {
				if (s.session_id == sessionid) {
					our_session = s;
				}
			}
		}
		if (our_session == null) return false;
		synchronized(active_sessions) {
			active_sessions.remove(our_session);
			logger.debug("logout (force) session for AcctUnit id="+our_session.au.getId()+" [ip="+Utils.longToString(our_session.au.getIp())+"], id="+our_session.session_id);
			db.map_billing.billing_notify_datasource(AuthInfoState.LOGOUT, our_session.au, 0, our_session.au.getIp());
			our_session.au.setIp(0);			
		}
		return true;
	}	
		
	private RSL_RESULT isInTheBuildingRSL(String username) {
		// With checks disabled, every user counts as present.
		if (rsl_presence_interval == 0) return RSL_RESULT.SUCCESS;
		// Spaces are removed before the prefix test, so "000 000 000 12" becomes "00000000012" and
		// gets TEMPPASS without an HTTP request.
		if (username.replaceAll(" ", "").startsWith("000000000")) return RSL_RESULT.TEMPPASS;
		// The username is appended to the configured URL as is.
		HttpGet httpGet = new HttpGet( rsl_presence_url + username );		
		boolean present = false;
		try {
			HttpResponse response = httpclient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			byte [] en = EntityUtils.toByteArray(entity);
			String resp = new String(en, "cp1251");
			// The body is decoded as cp1251, and the user counts as present only if it contains a
			// reader_info element with st="1".
			present = resp.contains("<reader_info st=\"1\"");
			EntityUtils.consume(entity);
		} catch (IOException e) {
			logger.debug("isInTheBuildingRSL exception: "+e.getMessage());
		} finally {
			httpGet.releaseConnection();
		}
		logger.debug("isInTheBuildingRSL presence for '"+username+"': "+present);
		return present ? RSL_RESULT.SUCCESS : RSL_RESULT.NOTPRESENT;
	}

	private obj4_unidata autocreateRSL(String username, String password, String fullname, String from_ip) { // authenticate via RSL-proxy and auto-create service
		if (LicenseManager.getInstance().getLicensedFeature("lic_feat_rsl").equals("")) return null;
		// An address-style username creates nothing and is returned with LOGIN_WITH_ID.
		if (username.contains("@")) return getRslInfo(RSL_RESULT.LOGIN_WITH_ID, username);
		
		RSL_RESULT rsl_status = isInTheBuildingRSL(username);
		if (rsl_status != RSL_RESULT.SUCCESS) return getRslInfo(rsl_status, username);
		
		if (guest_tariff_name.equals("")) return null;
		obj4_tariff tx = null;
		// The first tariff whose name equals db.guest.tariff is used.
		for (obj4_tariff t:db.cfg.Tariff.values()) {
			if (t.getName().equals(guest_tariff_name)) { tx = t; break; }
		}
		if (tx == null) return null; // no tariff
		logger.debug("RSL create: "+username+" ["+fullname+"]");
		obj4_contract new_co = new obj4_contract();
		// Each new object takes the next spare id of its own table; the contract, account and unit
		// are then linked to one another by those ids in lists and fields.
		new_co.setId( db.cfg.Contract.getNextSpareId());
		new_co.setContracttype("PERSONAL");
		new_co.setExt_id(username);
		new_co.setName(fullname);
		new_co.setWeb_username(username);
		new_co.setWeb_password("");
		new_co.setStatus("ACTIVE");
		obj4_account new_ac = new obj4_account();
		new_ac.setId( db.cfg.Account.getNextSpareId());
		new_ac.setBalance(0.0);
		new_ac.setCurrency_id(1);
		new_ac.setExt_id("AC-"+username);
		new_co.setAccount_list(""+new_ac.getId());
		obj4_acctunit new_au = new obj4_acctunit();
		new_au.setId( db.cfg.Acctunit.getNextSpareId());
		new_au.setDynamicip(true);
		new_au.setMaskbits(32);
		// The new unit already holds the caller's address, so it is taken from the moment it is
		// added; createSession sets it again.
		new_au.setIp(Utils.stringToLong(from_ip));
		new_au.setOwning_contract(new_co.getId());
		new_au.setUnittype("IP");
		new_co.setAcctunit_list(""+new_au.getId());
		
		obj4_service new_se = new obj4_service();
		new_se.setId( db.cfg.Service.getNextSpareId());
		new_se.setAccount_id( new_ac.getId());
		new_se.setAcctunit_list( ""+new_au.getId());
		new_se.setContract_id( new_co.getId());
		new_se.setValid_from(System.currentTimeMillis());
		new_se.setValid_until(1);

		new_se.setTariff_id( tx.getId());
		
		// The username and password are kept on the service as a "credentials" unidata entry.
		new_se.persistent = new Vector<obj4_unidata>(1);
		obj4_unidata tmp = new obj4_unidata();		
		tmp.setMod_name("credentials");
		tmp.setAttribute_name(username);
		tmp.setAttribute_value(password);		
		new_se.persistent.add(tmp);
		
		// All four objects are added and the SERVICE_ADD event is queued while holding the db.cfg
		// monitor, so code that locks db.cfg sees either none or all of them.
		synchronized(db.cfg) {
			db.cfg.Contract.add(new_co);
			db.cfg.Account.add(new_ac);
			db.cfg.Acctunit.add(new_au);
			db.cfg.Service.add(new_se);
			Event evt = new Event(Event.event_type.SERVICE_ADD);
			evt.se = new_se;
			db.map_billing.addEvent(evt);
		}
		// The session is bound directly to the new unit, without the free-unit search in
		// rpc_tryLogin.
		session s = createSession(username, password, from_ip, new_au, false);
		db.map_billing.billing_notify_datasource(AuthInfoState.LOGIN, s.au, 0, s.au.getIp());					
		return s.getInfo();
	}	
		
	// if ok, au is finally updated
	private session createSession(String username, String password, String from_ip, obj4_acctunit au, boolean is_service) {
		session s = new session(); 
		// Ids come from an in-memory counter that starts at 0 when the engine starts and is moved
		// past the saved ids of restored sessions, which keep those ids.
		s.session_id = ++session_counter;
		s.username = username;
		s.logged_at = System.currentTimeMillis();
		long new_ip = Utils.stringToLong(from_ip);
		s.logged_from = new_ip;	
		s.au = au;
		s.au_id = s.au.getId();
		// Setting last-active to now keeps the next checkActiveSessions pass from expiring the new
		// session at once.
		s.au.setLastactive(System.currentTimeMillis());				
		// A nonzero IP marks the unit as taken for rpc_tryLogin's free-unit search.
		s.au.setIp(new_ip);
		s.is_service = is_service;	
		active_sessions.add(s);
		logger.debug("logged username="+username+", from_ip="+from_ip+", session="+s.session_id+", au="+au.getId()); 				
		return s;		
	}
	
	@Override
	public void finish() {
		if (keep_sessions) {
			xm.put(xmlmaprootid, active_sessions); // store in XML when shutting down
			logger.debug("saved "+active_sessions.size()+" sessions");
		}
		else {
			int j = 0;
			synchronized(active_sessions) {
				for (session s:active_sessions) {
					s.au.setIp(0);
					j++;
				}
			}
			if (j != 0) logger.debug("forcibly reset "+j+" sessions");
		}
	}
	
	/**
	 * au is the live configuration object, and au_id is its id as saved to disk; logged_from is
	 * the IP as a long.
	 */
	static class session {
		long session_id;
		String username; // username of session
		long logged_from; // ip address as long
		long logged_at;
		obj4_acctunit au; // not persisted, restored from au_id
		int au_id;
		boolean is_service = false; // false => web login
		
		private obj4_unidata getInfo() {
			obj4_unidata t = new obj4_unidata();
			t.setMod_name("authservice_session");
			t.setMod_key(""+session_id);
			t.setAttribute_name(username);
			t.setAttribute_value("logged_from "+Utils.longToString(au.getIp())+" logged_at "+logged_at+" last_seen "+au.getLastactive()+" au_id "+au.getId()+" method "+(is_service ? "service" : "web"));
			return t;	
		}	
	}
	
	@Override
	public Vector<obj4_unidata> getDashBoardInfo() {
		Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
		ud.add(DashBoardInfo.createElement("js_auth_logged", "Number of authenticated units", active_sessions!=null ? active_sessions.size() : 0));
		return ud;		
	}	
}
