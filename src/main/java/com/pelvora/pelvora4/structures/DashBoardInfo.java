package com.pelvora.pelvora4.structures;

import com.pelvora.pelvora4.license.LicenseManager;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

public class DashBoardInfo {
	/**
	 * Appends to the given vector in a fixed order: configuration counts, database and module
	 * entries, optional services, host name, then licensing.
	 */
	public static void fill(Vector<obj4_unidata> dbi, Database db){
		
		// number of contracts
		dbi.add(DashBoardInfo.createElement(
				"js_num_contracts", "Number of Contracts", db.cfg.Contract.size()) );
		// number of contract groups
		dbi.add(DashBoardInfo.createElement(
				"js_num_cgroups", "Number of Contract Groups", db.cfg.Cgroup.size()) );
		// number of services
		dbi.add(DashBoardInfo.createElement(
				"js_num_services", "Number of Services", db.cfg.Service.size()) );
		// number of accounts
		dbi.add(DashBoardInfo.createElement(
				"js_num_accounts", "Number of Accounts", db.cfg.Account.size()) );
		// number of accounting units
		dbi.add(DashBoardInfo.createElement(
				"js_num_acctunits", "Number of Accounting Units", db.cfg.Acctunit.size()) );
		// number of currencies
		dbi.add(DashBoardInfo.createElement(
				"js_num_currencies", "Number of Currencies", db.cfg.Currency.size()) );
		// number of tariffs
		dbi.add(DashBoardInfo.createElement(
				"js_num_tariffs", "Number of Tariffs", db.cfg.Tariff.size()) );

		// include some modules info
		dbi.addAll( db.getDashBoardInfo() );

		// These modules are used without null checks, so each must be set before this is called.
		dbi.addAll( db.map_datasource.getDashBoardInfo() );
		dbi.addAll( db.map_billing.getDashBoardInfo() );
		dbi.addAll( db.map_rpcbridge.getDashBoardInfo() );
       	dbi.addAll( db.map_aem.getDashBoardInfo() );
        dbi.addAll( db.map_mre.getDashBoardInfo() );
        
        // These are optional services, and can be null
        
        if ( db.map_authservice != null && db.map_authservice.is_running )
        	dbi.addAll( db.map_authservice.getDashBoardInfo() );
        
        // Optional services are listed only when present and, for auth and DHCP, running.
        if ( db.map_dhcp != null && db.map_dhcp.dhcp_server_active )
            dbi.addAll( db.map_dhcp.getDashBoardInfo() );

        if ( db.map_discovery != null )
        	dbi.addAll( db.map_discovery.getDashBoardInfo() );
        
        // should we know hostname ?
        try {
        	// Host name lookup failure just omits this entry.
        	dbi.add(DashBoardInfo.createElement(
        			"js_system_name", "System name", InetAddress.getLocalHost().getCanonicalHostName()) );
		} catch (UnknownHostException e) {
			// never mind (for now)
		}
        
        // Append Licensing DashBoardInfo
        dbi.addAll( LicenseManager.getInstance().getDashboardInfo() );
	}
	
	// Here we fill some service and web related information 
	public static obj4_unidata createElement(String key, String name, long n){
		return createElement(key, name, String.valueOf(n) );
	}
	
	/**
	 * Sets no mod_name, so the derived Unidata key starts with the mod_key.
	 */
	public static obj4_unidata createElement(String key, String name, String val){
		obj4_unidata ud = new obj4_unidata();
		ud.setMod_key(key);
		ud.setAttribute_name(name);
		ud.setAttribute_value(val);
		return ud;
	}
}
