/*
 * Acts as a RADIUS-backed datasource that holds its NAS secret and accounting interim settings and
 * turns RADIUS accounting records into billing input. init registers the two settings and three
 * request counters, then loads stored values through the private setters, which mirror each value
 * into its config item. set_cfg applies later changes and reports whether a reload is needed.
 * accounting() resolves a user name to an account unit through a contract or service with
 * VPNServiceSpecific. It then either sends IN/OUT traffic deltas to the billing map on
 * Stop/Interim-Update, or binds and checks the unit's IP on Start.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.Event;
import com.pelvora.pelvora4.structures.Tag;
import com.pelvora.pelvora4.structures.TagSet;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.tariff.VPNServiceSpecific;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_nas;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.property_definition;

import java.util.Vector;

import org.apache.log4j.Logger;

public class LocalJustRadius extends Datasource {

	static Logger logger = Logger.getLogger(LocalJustRadius.class);
	
	// counts
	public long authentication_requests = 0;
	public long authorization_requests = 0;
	public long accounting_requests = 0;
	
	// config
	public int interim_interval;
	/**
	 * Set only through setPassword, from stored data in init or from set_cfg.
	 */
	public String nas_password;
	public String radius_identity="";
	
	/**
	 * Reported by toString and as the ds_type entry of getTypeAndVersion.
	 */
	public static String type = "LocalRadius";
	public static String version = "1.1";
	public static String friendly_name = "LocalRadiusDataSource";
	
	public LocalJustRadius() {
		
		// Same default as the property definition's default and the parse fallback in
		// setInterimImterval.
		interim_interval = 60;
	}
	
	@Override
	public String toString() {
		return type+", id="+id+", ver="+version+", rad_identity='"+radius_identity+"'";
	}	
	
	@Override
	public void init(Database my_db, int my_id, String is) {
		
		super.init(my_db,my_id,is);
		
		property_definition prop;
		
		// A config item is added with the default only when none exists yet, so values already
		// loaded for this datasource are kept.
		prop = new property_definition("NAS secret", "NAS RADIUS access secret", "nas_password", "password",property_definition.paramtype.STRING,true);
		prop_defs.add(prop);
		if (config_element(prop.getDbkey())==null) config.add(property2cfgitem(prop));
		
		prop = new property_definition("Accounting interim", "Accounting interim interval, minutes", "interim_interval", "60",property_definition.paramtype.INTEGER,true);
		prop_defs.add(prop);
		if (config_element(prop.getDbkey())==null) config.add(property2cfgitem(prop));
		
		// These status entries are created with the counters' current values; status() refreshes
		// them on each call.
		status.add(createUnidata(Integer.toString(id), "Authentication requests", "authentication_requests", Long.toString(authentication_requests)));
		status.add(createUnidata(Integer.toString(id), "Authorization requests", "authorization_requests", Long.toString(authorization_requests)));
		status.add(createUnidata(Integer.toString(id), "Accounting requests", "accounting_requests", Long.toString(accounting_requests)));
		
		// initialize config from db
		
		for (obj4_unidata ud: myself.data) {
            // Runs after the config items above exist, because both setters write into
            // config_element for their key.
            if(ud.getAttribute_name().equals("nas_password")) setPassword(ud.getAttribute_value());
            else if (ud.getAttribute_name().equals("interim_interval")) setInterimImterval(ud.getAttribute_value());
        }	
	}

	@Override
	public boolean set_cfg(Vector<obj4_unidata> data) {
		// The parent is called first; the loop below then applies only the two keys this class
		// owns and ignores the rest.
		super.set_cfg(data);
		
		boolean reload_required=false;
		
		for (obj4_unidata x: data) {

            obj4_unidata tmp=null;
            String t;

            if(x.getAttribute_name().equals("nas_password")) {
                tmp = lookup_cfg_element(x);
                t = x.getAttribute_value();
                // A reload is flagged only when the incoming value differs from the field, so
                // resending the current secret returns false.
                if (!t.equals(this.nas_password)) {
                        reload_required=true;
                    setPassword(t);
                }
                // The effective value is written back into the element found by
                // lookup_cfg_element, whether or not it changed.
                tmp.setAttribute_value(this.nas_password);
            } // nas_password
            else if(x.getAttribute_name().equals("interim_interval")) {
                tmp = lookup_cfg_element(x);
                t = x.getAttribute_value();
                if (!t.equals(Integer.toString(interim_interval))) {
                    reload_required=true;
                    setInterimImterval(t);
                }
                tmp.setAttribute_value(Integer.toString(interim_interval));
            } // interim_interval
		} // for config elements

		return reload_required;
	}

	private void setPassword(String attribute_value) {
		this.nas_password = attribute_value;
		
		obj4_unidata u;
		u = config_element("nas_password");
		u.setAttribute_value(nas_password);
	}

	private void setInterimImterval(String attribute_value) {
		// Unparseable input falls back to 60 minutes.
		interim_interval = Utils.safeParseInt(attribute_value, 60);
		
		// The field keeps any parsed value, but the config item is updated only for 0 to 1440
		// minutes (24*60); with 2000, for example, the field holds 2000 and the item keeps its old
		// text.
		if (interim_interval >= 0 && interim_interval <=24*60) {  
			obj4_unidata u;
			u = config_element("interim_interval");
			u.setAttribute_value(Integer.toString(interim_interval));
		}
	}

	@Override
	public void start() throws Exception {
		logger.debug("LocalJustRadius:"+id+" start thread");
	}
	
	@Override
	public void finish() {
		logger.debug("LocalJustRadius:"+id+" destroy thread");
		opstatus_msg = "Terminated"; 
	}
	
	@Override
	public Vector<obj4_unidata> status() {
		// Copies the live counter fields into the matching status entries and returns the same
		// vector, not a copy.
		for (obj4_unidata x: status) {                
            if(x.getAttribute_name().equals("authentication_requests")) x.setAttribute_value(Long.toString(authentication_requests));
            if(x.getAttribute_name().equals("authorization_requests")) x.setAttribute_value(Long.toString(authorization_requests));
            if(x.getAttribute_name().equals("accounting_requests")) x.setAttribute_value(Long.toString(accounting_requests));
		}
		
		return status;
	}
	
	@Override
	public String[] try_start() {
		// RUNNING is set before start() runs and is turned back to STOPPED if start() throws; the
		// returned pair is the status and either the exception message or the current status
		// message.
		setOpStatus("RUNNING");
		try {
			start();
		}
		catch(Exception e) {
			setOpStatus("STOPPED");			
			return new String[] {this.getOpStatus(),e.getMessage()}; 
		}
		return new String[] {this.getOpStatus(),this.getOpstatus_msg()};
	}
	
	@Override
	public String[] try_stop() {
		// finish() runs after the status change and sets the message to "Terminated", which is
		// returned with "STOPPED".
		setOpStatus("STOPPED");
		finish();
		return new String[] {this.getOpStatus(),this.getOpstatus_msg()};
	}

	@Override
	public Vector<obj4_unidata> getTypeAndVersion() {
		// Two entries, ds_type and ds_version, each keyed by this datasource's id.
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
		// Reports false for every message without reading it.
		return false;
	}
	
	public static LocalJustRadius getAvailable(Vector<Datasource> dsl) {
		Datasource radius_ds=null;
		// Only the first LocalJustRadius in the list is checked; if it is not RUNNING, null is
		// returned even when a later one is.
		for (Datasource ds: dsl) {
			if(ds instanceof LocalJustRadius) {
				radius_ds = ds;
				break;
			}			
		}
		if (radius_ds!=null && radius_ds.getOpStatus().equals("RUNNING")) {
			return (LocalJustRadius)radius_ds;
		}
		else return null;
	}

    /**
     * Processes one RADIUS accounting request given as attribute name/value pairs. The returned
     * vector is always empty. Unknown attributes are ignored, and numbers that fail to parse
     * default to 0, or to -1 for a missing status type. Acct-Status-Type and Service-Type come as
     * the dictionary's value names ("Start", "Framed-User") or as numbers.
     */
    public Vector<obj4_unidata> accounting(Vector<obj4_unidata> param) {

    	// Every path returns this vector unchanged, so callers always receive an empty result.
    	Vector<obj4_unidata> res = new Vector<obj4_unidata>();
        // -1 stays only when Acct-Status-Type is absent; an unparseable value becomes 0. Neither
        // matches the Start (1), Stop (2) or Interim-Update (3) branches.
        int acct_status_type=-1,service_type=0;
        long packets_in=0,packets_out=0,octets_in=0,octets_out=0,framed_ip=0,nas_ip=0,calling_ip=0;
        String user_name=null;
        boolean nas_disable_accounting=false;

        for (obj4_unidata ud: param) {

            if("Acct-Status-Type".equals(ud.getAttribute_name())) {
                // "Stop" maps to 2 and "Interim-Update" to 3 through enumValue's 1-based position.
                acct_status_type = enumValue(ud.getAttribute_value(), "Start", "Stop", "Interim-Update");
            }
            else if("Acct-Input-Packets".equals(ud.getAttribute_name())) {
                packets_in = Utils.safeParseLong(ud.getAttribute_value(),0);
            }
            else if("Acct-Output-Packets".equals(ud.getAttribute_name())) {
                packets_out = Utils.safeParseLong(ud.getAttribute_value(),0);
            }
            else if("Acct-Input-Octets".equals(ud.getAttribute_name())) {
                octets_in = Utils.safeParseLong(ud.getAttribute_value(),0);
            }
            else if("Acct-Output-Octets".equals(ud.getAttribute_name())) {
                octets_out = Utils.safeParseLong(ud.getAttribute_value(),0);
            }
            else if("Framed-IP-Address".equals(ud.getAttribute_name())) {
                // Addresses are compared later as longs, against NAS and account unit IPs and
                // against 0.
                framed_ip = Utils.stringToLong(ud.getAttribute_value());
            }
            else if("NAS-IP-Address".equals(ud.getAttribute_name())) {
                nas_ip = Utils.stringToLong(ud.getAttribute_value());
            }
            else if("Calling-Station-Id".equals(ud.getAttribute_name())) {
                calling_ip = Utils.stringToLong(ud.getAttribute_value());
            }
            else if("User-Name".equals(ud.getAttribute_name())) {
                user_name = ud.getAttribute_value();
            }
            else if("Service-Type".equals(ud.getAttribute_name())) {
                // Gives "Framed-User" 2 and "Outbound-User" 5, the two values the Start branch
                // treats specially.
                service_type = enumValue(ud.getAttribute_value(), "Login-User", "Framed-User", "Callback-Login-User", "Callback-Framed-User", "Outbound-User");
            }
        }

        if (nas_ip!=0) { // check if we can disable accounting for NAS
            // The first NAS whose address matches is stamped active and supplies the flag that
            // later blocks traffic records for it.
            for (obj4_nas n: db.cfg.Nas.values()) {
                if (n.getIpaddr()==nas_ip) {
                    n.setLastactive(System.currentTimeMillis());
                    nas_disable_accounting=n.getDisable_accounting();
                    break;
                }
            }
        }
        // Checked after the NAS stamp, so NAS activity is recorded even for records without a user
        // name.
        if (user_name == null) {
            logger.info("RAD_ACCT no username specified in record!");
            return res;
        }

        obj4_acctunit au=null;
        obj4_service se=null;
        obj4_contract co=null;
        int[] au_list=null;
        obj4 xo = db.getObjectByUserName(user_name);
        if (xo!=null) {
            if (xo instanceof obj4_contract) {
                co = (obj4_contract)xo; // we have contract, need to get SE anyway
                for (obj4_service s: db.cfg.Service.values()) {
                    // A contract uses its first non-deleted service carrying VPNServiceSpecific;
                    // without one, au_list stays null and no unit is found.
                    if (s.getWhen_deleted()==0 && s.getContract_id() == co.getId() && s.getSp()!=null && s.getSp() instanceof VPNServiceSpecific) {
                        se = s;
                        break;
                    }
                }
                if (se!=null) {
                    au_list = Utils.splitList(se.getAcctunit_list());
                }
            }
            else if (xo instanceof obj4_service) {
                obj4_service t_se = (obj4_service)xo;
                if (t_se.getWhen_deleted()==0) {
                    if (t_se.getSp()!=null && t_se.getSp() instanceof VPNServiceSpecific) {
                        au_list = Utils.splitList(t_se.getAcctunit_list());
                        se = t_se;
                    }
                }
            }
            // now we have AU list
            if (au_list != null) {
                // The first id in the service's list that exists in Acctunit becomes the unit; ids
                // with no entry are skipped.
                for (int i=0;i<au_list.length;i++) {
                    obj4_acctunit tmp_au = db.cfg.Acctunit.getById(au_list[i]);
                    if (tmp_au!=null) {
                        au=tmp_au;
                        break;
                    }
                }
            }
        }
        else {
            logger.info("RAD_ACCT no SE or CO found for user_name '"+user_name+"', IP="+Utils.longToString(framed_ip));
            return res;
        }
        if (au==null) {
            logger.info("RAD_ACCT no AU found for user_name '"+user_name+"', IP="+Utils.longToString(framed_ip));
            return res;
        }
        
        // au is set only when au_list came from a VPN service, so se is non-null here and the cast
        // holds.
        VPNServiceSpecific vs = (VPNServiceSpecific)se.getSp();
        // Status 2 is Stop and 3 is Interim-Update; both report cumulative session totals.
        if ((acct_status_type == 2 || acct_status_type == 3) && framed_ip>0 && se!=null) { // interim update and bye
		
            au.setLastactive(System.currentTimeMillis());
            if(!nas_disable_accounting) {
                Vector<DsAccountingInfo> aiv = new Vector<DsAccountingInfo>();
                DsAccountingInfo aii = new DsAccountingInfo(); // IN
                DsAccountingInfo aio = new DsAccountingInfo(); // OUT
                // Each delta subtracts the last total stored on the service. Last 1000 and now
                // 1500 gives 500. If the stored total exceeds the new one, as after a session
                // restart with 200, the subtraction base drops to 0 and the delta is 200.
                long d=vs.getLastFrames(VPNServiceSpecific.direction.IN);

                if(d > packets_in) d=0;

                // The frame delta is narrowed to int, while octet deltas stay long.
                aii.frames=(int) (packets_in-d);
                // The new total is stored right after use, so the next update for this service
                // diffs against it; updates must therefore arrive in order.
                vs.setLastFrames(VPNServiceSpecific.direction.IN,packets_in);

                d = vs.getLastBytes(VPNServiceSpecific.direction.IN);
                if(d > octets_in) d=0;
                
                aii.octets=(octets_in-d);
                vs.setLastBytes(VPNServiceSpecific.direction.IN, octets_in);
                aii.type=DsDataType.RADIUS;
                aii.ip_src=framed_ip;
                // The IN record runs from the framed IP to Utils.MAX_IP-1, and the OUT record
                // below uses the reverse direction.
                aii.ip_dst=Utils.MAX_IP-1;
                aii.au_id=au.getId();
                
                d=vs.getLastFrames(VPNServiceSpecific.direction.OUT);
                if(d > packets_out) d=0;
                
                aio.frames = (int) (packets_out-d);
                vs.setLastFrames(VPNServiceSpecific.direction.OUT, packets_out);
                d = vs.getLastBytes(VPNServiceSpecific.direction.OUT);
                if(d > octets_out) d=0;
                
                aio.octets=(octets_out-d);
                vs.setLastBytes(VPNServiceSpecific.direction.OUT, octets_out);
                aio.type=DsDataType.RADIUS;
                aio.ip_src=Utils.MAX_IP-1;
                aio.ip_dst=framed_ip;
                aio.au_id=au.getId();
                
                // form Payload for Accounting
                if (db.map_billing!=null) {
                	
                	// The event is tagged with ds-type RADIUS and this datasource's id, and
                	// carries both records as its payload.
                	Event evt = new Event(Event.event_type.DS_INPUT);
                	TagSet ts = new TagSet();
                	ts.addTag(new Tag("ds-type","RADIUS"));
                	ts.addTag(new Tag("ds-id",Integer.toString(id)));
                	evt.input_tagset = ts;
                	evt.datasource = this;
                	aiv.add(aii);
                	aiv.add(aio);
                	evt.input_payload = aiv;		
                	
                	// Any exception from addEvent is caught and dropped, so accounting() still
                	// returns normally and the stored totals stay advanced.
                	try {
                		db.map_billing.addEvent(evt);
                	}
                	catch(Exception e) {}
                }
            } // nas_disable_accounting
        }
        else if (acct_status_type == 1 && au!=null && framed_ip>0) {
            // When a Service-Type was given, an action-log entry is written with the NAS IP,
            // calling station text, unit id and framed IP.
            if (service_type!=0) {
                String service_type_str="-";
                if (service_type == 5) service_type_str="O";
                else if (service_type == 2) service_type_str="P";
                
               	db.extactionlog(id, nas_ip, Utils.longToString(calling_ip), au.getId(), framed_ip, 32);
            }
            // For a dynamic-IP unit on a service that forbids multiple logins, Start binds the
            // framed IP to the unit. It logs when a different non-zero IP was already bound, but
            // it still replaces that IP.
            if (au.getDynamicip() && !vs.getPermitMultipleLogins()) {
                if ((au.getIp()!=0) && (au.getIp() != framed_ip)) {
                    logger.info("RAD_ACCT START MULTIPLE_LOGIN AU id="+au.getId()+" dynamic IP is set to ("+Utils.longToString(au.getIp())+") but attempted to assign another IP ("+Utils.longToString(framed_ip)+"), username='"+user_name+"'");
                }
                au.setIp(framed_ip); // switch-on dynamic ip allocation. note, ip will be deallocated on BYE
            }
            
            // Only a matching IP marks the unit active. Otherwise a static unit, or a dynamic one
            // allowing multiple logins, just logs the mismatch.
            if (au.getIp()==framed_ip) 
            	au.setLastactive(System.currentTimeMillis());
            else {
                    logger.info("RAD_ACCT START AU id="+au.getId()+" IP is static ("+Utils.longToString(au.getIp())+") but assigned different IP ("+Utils.longToString(framed_ip)+"), username='"+user_name+"'");
            }
        }
        // On Stop, a dynamic unit's IP is cleared only if it still equals this record's IP. A Stop
        // for IP B leaves a unit bound to IP A unchanged.
        if (acct_status_type == 2 && framed_ip>0 && au.getDynamicip()) {
            if (au.getIp() == framed_ip) au.setIp(0);
        }
		return res;
    }

    /** The number of a RADIUS value name, the n-th name being n; a number is read as is. */
    private static int enumValue(String value, String... names) {
    	// Names are matched exactly and case-sensitively. With ("Stop", "Start", "Stop", ...) the
    	// index 1 gives 2, while "3" parses to 3 and "x" to 0.
    	int i = java.util.Arrays.asList(names).indexOf(value);
    	return i >= 0 ? i + 1 : Utils.safeParseInt(value, 0);
    }
}
