/*
 * Permits traffic for guest services and can count each service's inbound and outbound octets at
 * no cost. init reads the accounting flag, speed limits and period from the tariff's stored data.
 * On SERVICE_ADD, service_action replaces the service's persistent data with one credentials
 * record carrying those speeds, and attaches an RGAServiceSpecific. ds_accounting adds octets to
 * that object's counters, and sync_specific turns nonzero counters into utilization records and
 * resets them, so counts build up between syncs. A service is blocked when it is deleted, when its
 * billing block flag is set, or when the match direction is unknown.
 */
package com.pelvora.pelvora4.tariff;

import com.pelvora.pelvora4.datasource.DsAccountingInfo;
import com.pelvora.pelvora4.datasource.DsDataType;
import com.pelvora.pelvora4.datasource.DsMatchResult;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.Event;
import com.pelvora.pelvora4.structures.TagSet;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.AuthInfoState;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_utilization;
import com.pelvora.pelvora4.types.specific;
import com.pelvora.pelvora4.types.ss_tariff;

import java.util.Vector;

import org.apache.log4j.Logger;

public final class RegisteredGuestAccess extends TariffEngine {
	
	/**
	 * Per-service runtime state: octet counters, plus the credentials record found among the
	 * service's persistent data.
	 */
	public static class RGAServiceSpecific extends specific {
		
		private static final long serialVersionUID = 1345380666100318761L;
		
		private long traffic_in = 0;
		private long traffic_out = 0;
		private obj4_unidata credentials;
		
		public RGAServiceSpecific(obj4_service me) {
			if (me.persistent == null) {
				logger.error("Create RGAServiceSpecific called when no persistent info attached to service!");
				return;
			}
			
			// If several persistent entries are named "credentials", the last one wins; if there
			// are none, credentials stays null and ds_accounting skips the timestamp update.
			for(obj4_unidata t : me.persistent) {
				if ("credentials".equals(t.getMod_name())) {
					this.credentials = t;
				}
			}
			
			if (this.credentials == null) {
				logger.error("Create RGAServiceSpecific called but no right credentials info found!");
				return;
			}
		}
		
		/**
		 * Synchronized with clear; sets is_dirty so the state shows it has counts waiting for a
		 * sync.
		 */
		synchronized public void update(long t_in,long t_out) {
			this.traffic_in+=t_in;
			this.traffic_out+=t_out;
			this.is_dirty = true;
		}
		
		synchronized public void clear() {
			this.traffic_in=0;
			this.traffic_out=0;
			this.is_dirty = false;
		}
	}

	private int upload_speed;
	private int download_speed;
	private int period;
	private boolean enable_accounting;

	private static Logger logger = Logger.getLogger(RegisteredGuestAccess.class);
	
	public RegisteredGuestAccess()
	{
		super();
		// Each dbkey here matches an attribute name that init looks for in the tariff data.
		this.parameters.add(new ss_tariff("Accounting", "Enable service accounting, true/false", "enable_accounting", "true", ss_tariff.paramtype.SELECT,new String[]{"true","false"}));
		this.parameters.add(new ss_tariff("Upload limit", "Upload transfer speed limit, Kbits/s", "upload_speed", "0", ss_tariff.paramtype.INTEGER,null));
		this.parameters.add(new ss_tariff("Download limit", "Download transfer speed limit, Kbits/s", "download_speed", "0", ss_tariff.paramtype.INTEGER,null));
		this.parameters.add(new ss_tariff("Period", "Service validity period, days", "period", "0", ss_tariff.paramtype.INTEGER,null));
	}
	
	@Override
	public int add_acctunit(obj4_acctunit unit) {
		return 0;
	}

	@Override
	public AuthInfoState service_action(Event.event_type action, obj4_service newS,
			obj4_service oldS, obj4_account ac) {
		
		// Deleting a service blocks it; actions other than add and delete are permitted with no
		// changes.
		if (action==Event.event_type.SERVICE_DEL) {
			return AuthInfoState.BLOCK;
		}
		if (action==Event.event_type.SERVICE_ADD) {
			logger.info("RegisteredGuestAccess create persistent (service="+newS.getId()+")");
			
			obj4_unidata credentials;
			obj4_unidata tmp=null;

			// Only the first existing persistent entry is read, for its attribute name and value;
			// the rest of the old vector is discarded.
			if (newS.persistent!=null)
				tmp = newS.persistent.firstElement();

			newS.persistent = new Vector<obj4_unidata>(1);
			credentials = new obj4_unidata();
			credentials.setMod_name("credentials");
			credentials.setAttribute_name((tmp!=null)?(tmp.getAttribute_name()):(""));
			credentials.setAttribute_value((tmp!=null)?(tmp.getAttribute_value()):(""));
			// mod_key stores upload & download values
			credentials.setMod_key(new StringBuilder(String.valueOf(this.upload_speed)).append(" ").append(this.download_speed).toString());
			// The key set just above holds the current speeds; for example, upload 512 and
			// download 1024 give "512 1024".
			newS.persistent.add(credentials);
			
			// Built after the vector is replaced, so its constructor finds the new credentials
			// record.
			RGAServiceSpecific fvs = new RGAServiceSpecific(newS);
			newS.setSp(fvs);
		}
		
		return AuthInfoState.PERMIT;
	}

	@Override
	public AuthInfoState ds_accounting(obj4_acctunit au, obj4_service s,
			obj4_account ac, DsAccountingInfo dsItem, DsMatchResult mr,TagSet tt)
	{
		// With no account the result is null, not a permit or block decision.
		if (ac==null) return null;
		// With accounting disabled, nothing is counted.
		if (!this.enable_accounting) return AuthInfoState.PERMIT;
		
		long octets = dsItem.octets;
		RGAServiceSpecific fvs = (RGAServiceSpecific)s.getSp();
		
		// A service without a specific gets one when its first record is accounted.
		if (fvs==null) {
			fvs=new RGAServiceSpecific(s);
			s.setSp(fvs);
		}
		
		// Stamps the credentials with the current time in milliseconds, so each accounted record
		// refreshes it.
		if (fvs.credentials != null)
			fvs.credentials.setWhen_modified(System.currentTimeMillis());
		
		// MATCH_SRC counts as outbound, MATCH_DST as inbound and MATCH_BOTH as both. Any other key
		// blocks without counting.
		if (mr.getKey()==DsMatchResult.MATCH_SRC) {
			fvs.update(0,octets);
		}
		else if (mr.getKey()==DsMatchResult.MATCH_DST) {
			fvs.update(octets,0);
		}else if (mr.getKey()==DsMatchResult.MATCH_BOTH) {
			// Example: a 1500-octet record matched on both ends adds 1500 to each counter.
			fvs.update(octets,octets);
		} else {
			return AuthInfoState.BLOCK;
		}
		
		// Counting happens before this check, so traffic of a billing-blocked service is still
		// recorded.
		if (s.getBlocked_by_billing() == 0) {
			return AuthInfoState.PERMIT;
		}
		
		return AuthInfoState.BLOCK;
	}

	@Override
	public AuthInfoState ds_authorizarion(obj4_acctunit au, obj4_service s,
			obj4_account ac, DsAccountingInfo dsItem, DsMatchResult mr,TagSet tt) {
		return null;
	}

	@Override
	public boolean init_service_runtime(obj4_service s, boolean at_start) {
		return true;
	}

	@Override
	public String getEngineDescription() {
		return "Provides free access to registered (authenticated) guests with upload/download speed limit, and validity period.";
	}

	@Override
	public String getEngineName() {
		return "Registered Guest Service v1";
	}

	@Override
	public int init(Database db) {
		// Defaults are reset first, so a value missing from the tariff data does not keep an
		// earlier setting.
		this.upload_speed=0;
		this.download_speed = 0;
		this.period = 0;
		this.enable_accounting = true;
		
		for(obj4_unidata x : ourtariff.data) {
			if (x.getAttribute_name().equals("enable_accounting")) {
				// parseBoolean treats anything other than "true", ignoring case, as false.
				this.enable_accounting = Boolean.parseBoolean(x.getAttribute_value());
			}
			if (x.getAttribute_name().equals("upload_speed")) {	
				this.upload_speed = Utils.safeParseInt(x.getAttribute_value(),0);
			}
			if (x.getAttribute_name().equals("download_speed")) {	
				this.download_speed = Utils.safeParseInt(x.getAttribute_value(),0);
			}
			if (x.getAttribute_name().equals("period")) {	
				this.period = Utils.safeParseInt(x.getAttribute_value(),0);
			}
		}
		
		// Example: a period of 400 or -1 becomes 0.
		if (this.period<0 || this.period>365)
			this.period = 0;
		
		this.is_initialized = true;
		return 1;
	}

	@Override
	public boolean isCapable(DsAccountingInfo data) {
		// Data of any other type is reported as not supported.
		if (data.type == DsDataType.NETFLOW5) return true;
		else if (data.type == DsDataType.PCAP) return true;
		else if (data.type == DsDataType.RAGENT) return true;
		else if (data.type == DsDataType.SNMP) return true;
		else if (data.type == DsDataType.RADIUS) return true;
		return false;
	}

	@Override
	public int remove_acctunit(obj4_acctunit unit) {
		return 0;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Vector<obj4> sync_specific(obj4_service se)
	{
		RGAServiceSpecific fvs = (RGAServiceSpecific)se.getSp();
		Vector data = new Vector(2);
		// A zero counter produces no record, and cost is always 0.0; traffic_in 0 with traffic_out
		// 5000 gives a single traffic-out record of 5000.
		if (fvs.traffic_in!=0) {
			obj4_utilization ou_in=new obj4_utilization();
			ou_in.setService_id(se.getId());
			ou_in.setService_key("traffic-in");
			ou_in.setService_volume(fvs.traffic_in);
			ou_in.setCost(0.0);
			data.add(ou_in);
		}
		if (fvs.traffic_out!=0) {
			obj4_utilization ou_out=new obj4_utilization();
			ou_out.setService_id(se.getId());
			ou_out.setService_key("traffic-out");
			ou_out.setService_volume(fvs.traffic_out);
			ou_out.setCost(0.0);
			data.add(ou_out);
		}
		// The counters are reset after reporting, so each sync reports only what arrived since the
		// previous one.
		fvs.clear();
		return data;
	}

	@Override
	public int timer_event(Database db, Event evt) {
		return 0;
	}

	@Override
	public String dump() {
		return new StringBuilder("enable_accounting=").append(this.enable_accounting).append(
		", upload=").append(this.upload_speed).append(
		", download=").append(this.download_speed).toString();
	}
}
