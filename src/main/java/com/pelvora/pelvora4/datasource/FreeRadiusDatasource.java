/*
 * Answers FreeRadius authorization and accounting requests against the billing database.
 * authorization() maps a User-Name to a contract or service and rejects users with no matching
 * service, users whose blocked service has no blocking policy, and concurrent logins. It returns
 * reply attributes whose first entry is the response code. accounting() finds the same kind of
 * service and its first existing accounting unit, turns the cumulative packet and octet counters
 * of STOP and INTERIM records into deltas kept on the service's VPN specifics, and passes them to
 * the billing map as a DS_INPUT event. START and STOP records also set or clear the unit's IP, MAC
 * and last-active time, which authorization reads to detect concurrent logins.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.Event;
import com.pelvora.pelvora4.structures.Tag;
import com.pelvora.pelvora4.structures.TagSet;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.tariff.TariffEngine;
import com.pelvora.pelvora4.tariff.VPNService;
import com.pelvora.pelvora4.tariff.VPNServiceSpecific;
import com.pelvora.pelvora4.types.AuthInfoState;
import com.pelvora.pelvora4.types.NasType;
import com.pelvora.pelvora4.types.RadiusDictionary;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_nas;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_unitprofile;
import com.pelvora.pelvora4.types.specific;

import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Relies on inherited fields (db, id, interim_interval, the request counters, opstatus_msg); all
 * request work runs in authorization and accounting, called from outside.
 */
public class FreeRadiusDatasource extends RadiusDatasource
{
  static Logger logger = Logger.getLogger(FreeRadiusDatasource.class);
  /**
   * Static and not final, so this value, version and friendly_name are shared by every instance;
   * toString and getTypeAndVersion report them.
   */
  public static String type = "FreeRadius";
  public static String version = "1.1";
  public static String friendly_name = "FreeRadiusDatasource";
	
  public String toString(){
    return type + ", id=" + id + ", ver=" + version;
  }

  public void init(Database my_db, int my_id, String x)
  {
    super.init(my_db, my_id, x);
  }
  
  /**
   * Returns exactly two records keyed by this datasource's id, ds_type first and ds_version
   * second.
   */
  public Vector<obj4_unidata> getTypeAndVersion(){
    Vector<obj4_unidata> res = new Vector<obj4_unidata>(2);
    obj4_unidata t;
    t = new obj4_unidata();
    t.setMod_key(Integer.toString(id));
    t.setAttribute_name("ds_type");
    t.setAttribute_value(type);
    res.add(t);
    t = new obj4_unidata();
    t.setMod_key(Integer.toString(id));
    t.setAttribute_name("ds_version");
    t.setAttribute_value(version);
    res.add(t);
    return res;
  }
  
  /**
   * Starts no worker thread and only logs, so requests are handled on the caller's thread.
   */
  public void start() throws Exception
  {
     logger.debug("FreeRadiusDatasource:" + id + " start thread");
     return;
  }
  
  public void finish()
  {
    logger.debug("FreeRadiusDatasource:" + id + " destroy thread");
    // Only the status text changes; no other state is released here.
    opstatus_msg = "Terminated";
  }
   
  /**
   * Only the first FreeRadiusDatasource in the list is considered: if it is not RUNNING, null is
   * returned even when a later instance is running. A null list also gives null.
   */
  public static FreeRadiusDatasource getAvailable(Vector<Datasource> dsl){
    if (dsl == null)
	return null;
    Datasource radius_ds = null;
    for(Datasource ds : dsl)
    {
	if (ds instanceof FreeRadiusDatasource)
	{
	    radius_ds = ds;
	    break;
	}
    }
    if (radius_ds != null && radius_ds.getOpStatus().equals("RUNNING"))
	return (FreeRadiusDatasource) radius_ds;
    else
	return null;
  }
  

   //
  // return Vector (list) of obj4_unidata items
  // first item is always response_code with "OK" or "FAIL" as possible values
  //
  public Vector<obj4_unidata> authorization (HashMap<String, String> vph, String cmd){
        // Counted before any validation, so rejected requests are included.
        authorization_requests += 1L;
	Vector<obj4_unidata> ret = new Vector<obj4_unidata>();
	// The response-code entry goes in first and is changed in place later, so it stays at index 0
	// whatever is appended; its attribute name is never set.
	obj4_unidata response = new obj4_unidata();
        response.setAttribute_value("OK");
	ret.add(response);
	// General algorithm
	// Extract "User-Name" and find the corresponding Contract or Service
	// Search corresponding Service with ACTIVE (or BILL_BLK) state
	boolean skip_inactive_check = false;
        obj4_unitprofile pr = null;
	String username = vph.get("User-Name");
	String password = "";
	if (username == null)
	{
	    response.setAttribute_value("FAIL no-username-specified");
	    return ret;
	}
	obj4_contract contract = null;
	obj4_service service = null;
	// The name may resolve to a contract or a service. For a contract, the first non-deleted VPN
	// service in ACTIVE or a BILL_BLK state (in the map's iteration order) is taken, and the
	// contract's web password is used.
	obj4 x = db.getObjectByUserName(username);
	if (x != null){
	    if (x instanceof obj4_contract){
	        contract = (obj4_contract) x;
	        password = contract.getWeb_password();
	        for(obj4_service s : db.cfg.Service.values()){
		    if (s.getWhen_deleted() == 0 &&
		        s.getContract_id() == contract.getId() &&
			    ( "ACTIVE".equals(Utils.getServiceBlockingState(s)) || Utils.getServiceBlockingState(s).contains("BILL_BLK") ) &&
	                s.getSp() != null && s.getSp() instanceof VPNServiceSpecific){
		        service = s;
		        break;
		    }
	        }
	    } else if (x instanceof obj4_service){
		service = (obj4_service) x;
		// A service matched by name is not filtered by state here; part 0 below checks its state.
		password = db.getServiceUserPassword((obj4_service) x);
	    }
	}
	if (service == null){
	    logger.debug("RAD_AUTH: attempt to authenticate user '" + username + "' with no service");
	    response.setAttribute_value("FAIL no-service");
	    return ret;
	}

        // disable active service check if the tariff's Unitprofile has a blocking policy
        ////////////// START OF PART 0:  IF SE is not ACTIVE and there is no blocking policy - reject the request
        obj4_tariff ta = db.cfg.Tariff.getById(service.getTariff_id());
        // Profile id 0 means no unit profile. A non-empty policy_block lets a non-ACTIVE service
        // through, e.g. a BILL_BLK service with a policy passes, while without one it gets "FAIL
        // inactive-service".
        if ( ta.getProfile_id() != 0 ){
	    pr = db.cfg.Unitprofile.getById(ta.getProfile_id());
            if ( pr != null && pr.getPolicy_block() != null && !"".equals(pr.getPolicy_block()) ){
                skip_inactive_check = true;
            }
        }
        if ( skip_inactive_check == false && !"ACTIVE".equals(Utils.getServiceBlockingState(service)) ){
            logger.debug("RAD_AUTH: attempt to authenticate user '" + username + "' having blocked SE=" + service.getId());
            response.setAttribute_value("FAIL inactive-service");
            return ret;
        }
        /////////////////// END OF PART 0
	
        //////////////// START OF PART 1: IF MULTILOGIN IS FORBIDDEN BY SE - INVALIDATE CONCURRENT LOGINS 
	// find corresponding Acctunit item
	// check if Acctunit has dynamicip == TRUE
	// if it has dynamicip==true and if there were no accounting_stop since last interim_accounting - return "FAIL denied-multiple-logins"
	// if it has dynamicip==false (static IP) - return its static IP-address
	int[] aulist = Utils.splitList(service.getAcctunit_list());
	// Only the first accounting unit in the list is examined; a leading 0 means the service has
	// none.
	if ( aulist.length > 0 && aulist[0] != 0){
	    obj4_acctunit au = db.cfg.Acctunit.getById(aulist[0]);
	    // A dynamic unit that still holds an IP and was seen within interim_interval minutes
	    // counts as logged in; interim_interval 5 gives a 300000 ms window. accounting() sets that
	    // IP and last-active time.
	    if (au != null && au.getDynamicip() && au.getIp() != 0 &&
		System.currentTimeMillis() - au.getLastactive() < interim_interval*60*1000 ){
		specific sp = service.getSp();
		if (sp instanceof VPNServiceSpecific){
            	    VPNServiceSpecific vsp = (VPNServiceSpecific) sp;
		    if (!vsp.getPermitMultipleLogins()){
			response.setAttribute_value("FAIL denied-multiple-logins");
			return ret;
		    }
		}
	    }
	    // A static IP is handed back as Framed-IP-Address for every command, not only post-auth.
	    if (au != null && !au.getDynamicip() && au.getIp() != 0){
	        obj4_unidata ipaddr = new obj4_unidata();
                ipaddr.setAttribute_name("Framed-IP-Address");
                ipaddr.setAttribute_value(Utils.longToString(au.getIp()));
                ret.add(ipaddr);
	    }
	}
	/////////////////// END OF PART 1

	/////////////////// START OF PART 2: STORE NAS lastactive time
	if (cmd.equals("post-auth"))
	{
	    // interim_interval is kept in minutes and sent in seconds: 5 becomes "300".
	    if (interim_interval > 0){
		obj4_unidata interim = new obj4_unidata();
		interim.setAttribute_name("Acct-Interim-Interval");
		interim.setAttribute_value(String.valueOf(60*interim_interval));
		ret.add(interim);
	    }
	    
            // The first NAS with this IP wins; with no match, no rate or filter attributes are
            // added, but the reply is still returned.
            long nas_ip = Utils.stringToLong(vph.get("NAS-IP-Address"));
	    obj4_nas nas = null;
		
	    for (obj4_nas n : db.cfg.Nas.values()){
		if (n.getIpaddr() == nas_ip){
		    nas = n;
		    break;
		}
	    }
	    
	    if (nas != null){
		nas.setLastactive(System.currentTimeMillis());
	        // Only the first engine whose tariff matches the service's tariff is consulted; the
	        // break leaves the loop even when that engine is not a VPNService.
	        for (TariffEngine te : db.map_billing.engines){
		    if (te.ourtariff.getId() == service.getTariff_id()){
		        if (te instanceof VPNService){
		    	    Vector<obj4_unidata> vpn_data = ((VPNService) te).getVPNParameters(service);
		    	    String ur = "";
		    	    String dr = "";
		    	    for(obj4_unidata ud : vpn_data){
				// Rates are matched on mod_key; a missing rate stays "", so the Mikrotik value can
				// come out as, e.g., "1M/" or "/".
				if ("upload_rate".equals(ud.getMod_key())) ur = ud.getAttribute_value();
				if ("download_rate".equals(ud.getMod_key())) dr = ud.getAttribute_value();
			    }
			    if (nas.getType().equals(NasType.Mikrotik.name())){
				obj4_unidata rate_data = new obj4_unidata();
				rate_data.setAttribute_name("Mikrotik-Rate-Limit");
				rate_data.setAttribute_value(ur + "/" + dr);
				ret.add(rate_data);
			    }
			    // add RADIUS field Filter-Id with the value of Unitprofile POLICY_BLOCK
			    if ( skip_inactive_check == true && Utils.getServiceBlockingState(service).contains("BILL_BLK") ){
				obj4_unidata filter_id_data = new obj4_unidata();
				filter_id_data.setAttribute_name("Filter-Id");
				filter_id_data.setAttribute_value(pr.getPolicy_block());
				ret.add(filter_id_data);
				logger.debug("RAD_POSTAUTH: user '" + username + "' has BILL_BLK SE=" + service.getId() + ", return PASS and filter: '" + pr.getPolicy_block() + "'");
			    }
		        }
		        break;
		    }
		}
            }
 	    logger.debug("RAD_POSTAUTH: request for user '" + username + "' having service ID=" + service.getId() + ", response_size=" + ret.size());
	    return ret;
	} //// END OF PART 2
	
	//// START OF PART 3: return the user's cleartext password for verification
	if (cmd.equals("auth")){
	    obj4_unidata op = new obj4_unidata();
	    op.setAttribute_name("Cleartext-Password");
	    op.setAttribute_value(password);
	    ret.add(op);
	    logger.debug("RAD_AUTH: request for user '" + username + "' having valid service ID=" + service.getId());
	}
	///// END OF PART 3
        return ret;
  }
  
   // process RADIUS accounting record and send traffic information to Tariff Engine
   public String accounting (HashMap<String, String> vph)
   {
	// Stays "FAIL" for every early return; "OK" is returned only at the very end.
	String res = "FAIL";
	accounting_requests += 1L;
	int acct_status_type=-1;
	int service_type=0;
	int nas_port_type=0;
	long packets_in=0;
	long packets_out=0;
	long octets_in=0;
	long octets_out=0;
	long framed_ip=0;
	long nas_ip=0;
	long calling_ip=0;
	String user_name=null;
	boolean nas_disable_accounting = false;
	// Dictionary names become numeric codes; counters are parsed with 0 as the fallback, and IP
	// fields go through stringToLong.
	acct_status_type=RadiusDictionary.lookup("Acct-Status-Type", vph.get("Acct-Status-Type"));
	packets_in=Utils.safeParseLong(vph.get("Acct-Input-Packets"),0);
	packets_out=Utils.safeParseLong(vph.get("Acct-Output-Packets"),0);
	octets_in=Utils.safeParseLong(vph.get("Acct-Input-Octets"),0);
	octets_out=Utils.safeParseLong(vph.get("Acct-Output-Octets"),0);
	framed_ip=Utils.stringToLong(vph.get("Framed-IP-Address"));
	nas_ip=Utils.stringToLong(vph.get("NAS-IP-Address"));
	calling_ip=Utils.stringToLong(vph.get("Calling-Station-Id"));
	user_name=vph.get("User-Name");
	service_type=RadiusDictionary.lookup("Service-Type", vph.get("Service-Type"));
	nas_port_type=RadiusDictionary.lookup("NAS-Port-Type", vph.get("NAS-Port-Type"));
	
	// The NAS is refreshed and its disable_accounting flag is read before the user-name check, so
	// even records without a user touch the NAS.
	if (nas_ip != 0){
            for (obj4_nas n : db.cfg.Nas.values()){
		if (n.getIpaddr() == nas_ip){
		    n.setLastactive(System.currentTimeMillis());
		    nas_disable_accounting = n.getDisable_accounting();
		    break;
		}
	    }
	}
	
	if (user_name == null){
		logger.info("RAD_ACCT no username specified in record!");
	    return res;
	}
	
	// determine if it is SE or CO account query
	// if SE: need to find AU by ID from special.au_list
	// if CO: need to find SE among non-deleted services then AU 
	obj4_acctunit au = null;
	obj4_service se = null;
	// Unlike authorization, the contract path takes the first non-deleted VPN service regardless
	// of its blocking state.
	obj4 xo = db.getObjectByUserName(user_name);
	if (xo != null){
	    int[] au_list = null;
	    if (xo instanceof obj4_contract){ // try to determine AU of SE of this CO
		obj4_contract co = (obj4_contract) xo;
		for(obj4_service s : db.cfg.Service.values()){
		    if (s.getWhen_deleted() == 0 && s.getContract_id() == co.getId() &&
	                s.getSp() != null && s.getSp() instanceof VPNServiceSpecific){
	                    se = s;
	                    break;
	            }
		}
		if (se != null) au_list = Utils.splitList(se.getAcctunit_list());
	    } else if (xo instanceof obj4_service){
		obj4_service t_se = (obj4_service) xo;
		if (t_se.getWhen_deleted() == 0 && t_se.getSp() != null && t_se.getSp() instanceof VPNServiceSpecific){
		    au_list = Utils.splitList(t_se.getAcctunit_list());
		    se = t_se;
		}
	    }
	    if (au_list != null){
		// The first id that resolves to an existing unit is used; ids with no unit are skipped.
		for(int i=0; i<au_list.length; i++){
		    obj4_acctunit tmp_au = db.cfg.Acctunit.getById(au_list[i]);
		    if (tmp_au != null){
			au = tmp_au;
			break; // we need only one "active" AU in list
		    }
		}
	    }
	    if (au == null){ // no AU - return "FAIL", no billing proceed
		logger.info("RAD_ACCT no AU found for user_name '" + user_name + "', IP=" + Utils.longToString(framed_ip));
		return res;
	    }
	    //// Proceed IP and Traffic Accounting - for any SE, even disabled
	    VPNServiceSpecific vs = (VPNServiceSpecific) se.getSp();
            // Traffic is billed on STOP and INTERIM; START (1) only handles IP and MAC below.
            if (acct_status_type==2 || acct_status_type == 3) //// 2 = STOP, 3 = INTERIM
	    {
		// Refreshed even when the NAS disables accounting, so concurrent-login detection keeps
		// working.
		au.setLastactive(System.currentTimeMillis()); ///// update lastactive field to handle "concurrent login prevention" code
		// compute ingoing and outgoing traffic amounts
		if (!nas_disable_accounting){
		    // /// TRAFFIC Accounting /////////////////////////////////////////////
        	    Vector<DsAccountingInfo> aiv = new Vector<DsAccountingInfo>();
		    DsAccountingInfo aii = new DsAccountingInfo();
	    	    aii.direction = 0;
		    DsAccountingInfo aio = new DsAccountingInfo();;
	    	    aio.direction = 1;
		    ///================
    		    long d = vs.getLastFrames(VPNServiceSpecific.direction.IN);
    		    // NAS counters are cumulative per session, so the stored last value is subtracted.
    		    // With last 1000 and new 1500, 500 is billed; when the stored value is larger (a
    		    // new session or a reset), e.g. last 1500 and new 200, d becomes 0 and all 200 are
    		    // billed.
    		    if (d > packets_in) d = 0;
    		    aii.frames =(int) (packets_in - d);
    		    vs.setLastFrames(VPNServiceSpecific.direction.IN, packets_in);
    		    d = vs.getLastBytes(VPNServiceSpecific.direction.IN);
    		    if (d > octets_in) d = 0;
    		    aii.octets = octets_in - d;
    		    vs.setLastBytes(VPNServiceSpecific.direction.IN, octets_in);
	    	    aii.type  = DsDataType.RADIUS;
		    aii.ip_src = framed_ip;
		    // Inbound traffic runs from the framed IP to Utils.MAX_IP - 1; the outbound record
		    // below uses the same pair reversed.
		    aii.ip_dst = Utils.MAX_IP - 1L;
		    aii.au_id = au.getId();
		    ///=============
    		    d = vs.getLastFrames(VPNServiceSpecific.direction.OUT);
		    if (d > packets_out) d = 0;
		    aio.frames = (int) (packets_out - d);
		    vs.setLastFrames(VPNServiceSpecific.direction.OUT, packets_out);
		    d = vs.getLastBytes(VPNServiceSpecific.direction.OUT);
		    if (d > octets_out) d = 0;
		    aio.octets = octets_out - d;
		    vs.setLastBytes(VPNServiceSpecific.direction.OUT, octets_out);
	    	    aio.type  = DsDataType.RADIUS;
		    aio.ip_src = Utils.MAX_IP - 1L;
		    aio.ip_dst = framed_ip;
		    aio.au_id = au.getId();
	    	    ///============
    		    if (db.map_billing != null){
        		// Tagged with ds-type RADIUS and this datasource's id; the payload holds the
        		// inbound record, then the outbound one.
        		Event evt = new Event(Event.event_type.DS_INPUT);
			TagSet ts = new TagSet();
		        ts.addTag(new Tag ("ds-type", "RADIUS"));
		        ts.addTag(new Tag ("ds-id", Integer.toString(id)));
        		evt.input_tagset = ts;
        	    	evt.datasource = this;
	    		aiv.add(aii);
	    		aiv.add(aio);
                	evt.input_payload = aiv;
               	        try{
			    logger.debug("RAD_ACCT " + ((acct_status_type==2) ? "STOP":"UPDATE") + " SE=" + se.getId() + ", IP=" + Utils.longToString(framed_ip) + ", in/out=" + aio.octets + "/" + aii.octets);
        		    db.map_billing.addEvent(evt);
		        } catch (Exception ee){}
		    }      
		}
		// // IP Accounting /////////////////////////////////////////////////
	    } /// END OF TRAFFIC ACCOUNTING
	    // A STOP releases the IP only when the unit is dynamic and still holds this same IP, so a
	    // late STOP from an older session leaves a newer address alone.
	    if (acct_status_type==2 && framed_ip > 0) //// 2 = STOP
	    {
		if (au.getDynamicip() && au.getIp() == framed_ip)
		    au.setIp(0L);
	    } 
	    else if (acct_status_type==2 && nas_port_type != 0) //// Wireless users detection--> clear them out and notify billing
	    {
		logger.info("RAD_ACCT STOP user='" + user_name + "' AU id=" + au.getId() + " Wireless, CLEAR MAC from '" + au.getMacaddr() + "' and IP from " + Utils.longToString(au.getIp()));
		db.map_billing.billing_notify_datasource(AuthInfoState.LOGOUT, au, 0, au.getIp());
		au.setMacaddr("");
		au.setIp(0L);
	    }
	    else if (acct_status_type==1 && au != null && framed_ip > 0) //// IP accounting: acct_status_type = 1 = 'START'
	    {
		// The action log is written only when the service type or the port type is known.
		if (service_type != 0 || nas_port_type != 0){
		    String service_type_str = "-";
		    if (service_type == 5) service_type_str = "O";
		    else if (service_type == 2) service_type_str = "P";
		    if (nas_port_type == 19) service_type_str = "W";
		    db.extactionlog(id, nas_ip, Utils.longToString(calling_ip), au.getId(), framed_ip, 32);
		}
		// For a dynamic unit without multi-login, a different IP still replaces the stored one;
		// the conflict is only logged.
		if (au.getDynamicip() && !vs.getPermitMultipleLogins()){
		    if (au.getIp() != 0 && au.getIp() != framed_ip){
			logger.info("RAD_ACCT START MULTIPLE_LOGIN AU id=" + au.getId() + " dynamic IP is set to (" + Utils.longToString(au.getIp()) + ") but attempted to assign another IP (" + Utils.longToString(framed_ip) + "), username='" + user_name + "'");
		    }
		    au.setIp(framed_ip);
		}
		// Last-active is refreshed only when the unit's IP matches the framed IP; a static unit
		// with another IP keeps its address and is only logged.
		if (au.getIp() == framed_ip)
		    au.setLastactive(System.currentTimeMillis());
		else
		    logger.info("RAD_ACCT START AU id=" + au.getId() + " IP is static (" + Utils.longToString(au.getIp()) + ") but assigned different IP (" + Utils.longToString(framed_ip) + "), username='" + user_name + "'");
	    } 
	    else if (acct_status_type==1 && au != null && nas_port_type != 0) //// wireless users detection
	    {
		// With no framed IP, a START with a known port type stores the normalized
		// Calling-Station-Id as the unit's MAC.
		au.setMacaddr(Utils.macAddressNormalize(vph.get("Calling-Station-Id")));
		logger.info("RAD_ACCT START user='" + user_name + "' AU id=" + au.getId() + " Wireless, SET MAC to '" + au.getMacaddr() + "'");
	    }
        } // if (xo != null)
	else
	{
	    // An unknown user name ends with "FAIL" after the NAS refresh above.
	    logger.info("RAD_ACCT no SE or CO found for user_name '" + user_name + "', IP=" + Utils.longToString(framed_ip));
	    return res;
	}	
	return "OK";
    }
}
