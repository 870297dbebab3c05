package com.pelvora.pelvora4.tariff;

import com.pelvora.pelvora4.AlarmEventManager;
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
import com.pelvora.pelvora4.types.ss_tariff;

import java.sql.Date;
import java.text.DateFormat;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Limit connection to service (access to net) by rate. This service assumes that there is some inner mechanism to
 * channel customers' traffic to ourselves, so we can track it and enforce rates. This mechanism can be implemented as
 * OpenVPN, for example. PFRL charge periodic fee, takes data submission and drops service-related DS item right away.
 * Data type can be NETFLOW5, PCAP, RAGENT or RADIUS.
 */
public final class PeriodicFeeRateLimit extends PeriodicFeeBase implements VPNService {
	// 1 Mbyte = 1048576 bytes

	private int upload_rate;
	private int download_rate;
	private int promo_upload_rate;
	private int promo_download_rate;
	private boolean permit_multiple_logins;
	private static Logger logger = Logger.getLogger(PeriodicFeeRateLimit.class);

	/**
	 * Service-specific accounting info. Contains traffic accumulated since last synchronization.
	 */
	public class PFRLSpecific extends VPNServiceSpecific {

		private static final long serialVersionUID = 7188872859348761L;

		private long traffic_in = 0;
		private long traffic_out = 0;

		protected obj4_unidata persistent_periodinfo;

		/**
		 * Load persistent info, or create new
		 * 
		 * @param me
		 */
		public PFRLSpecific(obj4_service me) {
			// Without persistent info the object is left with persistent_periodinfo null, and any
			// later charge or add_funds on this service will fail on it.
			if (me.persistent == null) {
				logger.error("Create PFRLSpecific called when no persistent info attached to service!");
				return;
			}
			/* Pick up persistent info */
			for (obj4_unidata t : me.persistent) {
				if ("persistent_periodinfo".equals(t.getMod_name())) {
					persistent_periodinfo = t;
				}
			}
			if (persistent_periodinfo == null) {
				/*
				 * Either corrupt or not initialized, create new
				 */
				logger.warn("Create PFRLSpecific called but no right persistent found!");
				// Replaces the whole persistent list, discarding any entries with other module
				// names.
				me.persistent = new Vector<obj4_unidata>(1);
				persistent_periodinfo = new obj4_unidata();
				persistent_periodinfo.setMod_name("persistent_periodinfo");
				me.persistent.add(persistent_periodinfo);
			} else {
				/*
				 * OK, found right thing. Reset persistent data (supposed to be empty anyway)
				 */
				me.persistent.clear();
				me.persistent.add(persistent_periodinfo);
			}
		}

		/**
		 * Perform logical update to take into account datasource item data.
		 * 
		 * @param t_in
		 *            how much incoming bytes to account
		 * @param t_out
		 *            how much outgoing bytes to account
		 */
		public synchronized void update(obj4_account ac, long t_in, long t_out) {
			// Counters only grow until sync_specific reads and clears them; the synchronized
			// update and clear keep concurrent datasource threads from losing increments.
			traffic_in += t_in;
			traffic_out += t_out;
			is_dirty = true;
		}

		/**
		 * Clear accounting state to start next period with new memory
		 */
		public synchronized void clear() {
			traffic_in = 0;
			traffic_out = 0;
			is_dirty = false;
		}

		@Override
		public boolean getPermitMultipleLogins() {
			return permit_multiple_logins;
		}

	}

	public PeriodicFeeRateLimit() {
		parameters.add(new ss_tariff("Currency", "Default tariff plan billing currency", "currency", "1", ss_tariff.paramtype.INTEGER, null));
		/* Periodic fee stuff */
		parameters.add(new ss_tariff("Periodicity", "How often we have to charge periodic fee", "period", "Monthly", ss_tariff.paramtype.SELECT, new String[] {
				"Yearly",
				"Monthly",
				"Weekly",
				"Daily",
				"Hourly" }));
		parameters.add(new ss_tariff("Periodic fee", "Fee charged every given period", "fee", "0", ss_tariff.paramtype.DOUBLE, null));
		parameters.add(new ss_tariff("Upload rate", "Upload rate, Kbit/s", "upload_rate", "0", ss_tariff.paramtype.INTEGER, null));
		parameters.add(new ss_tariff("Download rate", "Download rate, Kbit/s", "download_rate", "0", ss_tariff.paramtype.INTEGER, null));

		parameters.add(new ss_tariff("Fee adjustment at apply time", "Fee adjustment at apply time", "fee_adjust", "Proportional", ss_tariff.paramtype.SELECT,
				new String[] {
						"Proportional",
						"None" }));
		parameters.add(new ss_tariff("Period calculates from", "Period calculates from absolute period beginning, or current moment", "period_from", "Absolute",
				ss_tariff.paramtype.SELECT,
				new String[] {
						"Absolute",
						"Current" }));
		parameters.add(new ss_tariff("Charge spreading", "periodic fee charging is spread over time?", "spreading", "No", ss_tariff.paramtype.SELECT,
				new String[] {
						"No",
						"Yes" }));
		parameters.add(new ss_tariff("Permit multiple logins", "Permit multiple simultaneous VPN service logins, true/false", "permit_multiple_logins", "false",
				ss_tariff.paramtype.SELECT,
				new String[] {
						"true",
						"false" }));
		/* Promotional period stuff */
		parameters.add(new ss_tariff("Promotional period", "Promotional period, in units of Periodicity", "promo_period", "0", ss_tariff.paramtype.INTEGER, null));
		parameters.add(new ss_tariff("Promotional upload rate", "Promotional upload rate, Kbit/s", "promo_upload_rate", "0", ss_tariff.paramtype.INTEGER, null));
		parameters.add(new ss_tariff("Promotional download rate", "Promotional dDownload rate, Kbit/s", "promo_download_rate", "0",
				ss_tariff.paramtype.INTEGER,
				null));
		parameters.add(new ss_tariff("Promotional periodic fee", "Fee charged while promo period", "promo_fee", "0", ss_tariff.paramtype.DOUBLE, null));
	}

	/** See subclass. This one does nothing */
	@Override
	public int add_acctunit(obj4_acctunit unit) {
		return 0;
	}

	/**
	 * When money put into account, call this to be able to exit from negative state
	 * 
	 */
	@Override
	public AuthInfoState add_funds(obj4_service me, obj4_account ac) {
		try {
			if (ac.getBalance() >= 0.0) { //TODO no reaction on promised payment
				logger.info("PeriodicFeeRateLimit account updated, check if we should charge fee (service=" + me.getId() + ")");
				/* Check state of periodic fee charge */
				PFRLSpecific fvs = (PFRLSpecific) me.getSp();
				// The stored period is read from attribute_value, but this line writes
				// attribute_name; charge_periodic_fee below also reads attribute_value, so the two
				// fields hold different things and must not be swapped.
				long given_tp = Utils.safeParseLong(fvs.persistent_periodinfo.getAttribute_value(), 0);
				fvs.persistent_periodinfo.setAttribute_name(fee_available_until(me, ac) + "");
				long now_tp = this_tariff_period;

				// Periods are compared as plain longs, so a missing or unparsable stored value
				// reads as 0 and always counts as older than the current period, which forces a
				// charge.
				if (now_tp > given_tp) {
					/*
					 * Fee is not charged for current period yet (or this service is newly added, so we have to
					 * charge too)
					 */
					if (charge_periodic_fee(me, ac, now_tp) != 0)
						return AuthInfoState.BLOCK;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return AuthInfoState.PERMIT;
	}

	/**
	 * Response to whole service activation and termination. Note that this function is called on special occasions only
	 * (tariff changes, service expiration, addition).
	 * 
	 * @param action
	 *            ADD, APPLY, TERMINATE, EXPIRED
	 */

	@Override
	public AuthInfoState service_action(Event.event_type action, obj4_service me, obj4_service oldS, obj4_account ac) {
		if (action == Event.event_type.SERVICE_ADD) {
			/*
			 * If account does not suit this service, fail the service addition
			 */
			if (currency.getId() != ac.getCurrency_id()) {
				logger.info("PeriodicFeeRateLimit service addition failed: account currency differs from tariff plan setting (service=" + me.getId() + ").");
				return AuthInfoState.BLOCK;
			}
			/*
			 * Performing service initialization - set service-specific info and charge periodic fee
			 */
			logger.info("PeriodicFeeRateLimit create persistent (service=" + me.getId() + ")");
			// Persistent info must exist before PFRLSpecific is built, otherwise its constructor
			// logs an error and leaves no period record.
			me.persistent = new Vector<obj4_unidata>(1);
			obj4_unidata persistent_periodinfo = new obj4_unidata();
			persistent_periodinfo.setMod_name("persistent_periodinfo");
			// The promo end is kept in mod_key, separate from the paid period in attribute_value
			// and the availability value in attribute_name.
			persistent_periodinfo.setMod_key(when_promo_ends() + "");
			me.persistent.add(persistent_periodinfo);
			/* Create non-persistent part */
			PFRLSpecific fvs = new PFRLSpecific(me);
			me.setSp(fvs);
			/* Charge fee now, we've added service */
			if (charge_periodic_fee(me, ac, get_absolute_tariff_period()) != 0)
				return AuthInfoState.BLOCK;
			return AuthInfoState.PERMIT;
		}

		return AuthInfoState.PERMIT;
	}

	/**
	 * Increments downloads for user. Called when item from DS comes. The most significant and practically most actively
	 * called function.
	 * 
	 * @param s
	 *            NULL if service does not exist, or cannot be detected by userattr
	 */
	@Override
	public AuthInfoState ds_accounting(obj4_acctunit au, obj4_service s, obj4_account ac, DsAccountingInfo d, DsMatchResult match_result, TagSet tt) {
		// A null account or an unknown match key returns null rather than PERMIT or BLOCK, so
		// callers must handle null.
		if (ac == null)
			return null;
		long octets = d.octets;

		// s is dereferenced without a null check, so a null service here throws.
		PFRLSpecific fvs = (PFRLSpecific) s.getSp();
		if (fvs == null) {
			logger.error("PFRL ds_accounting called but no specific info is initialized! (service=" + s.getId() + ", HC=" + s.hashCode() + ")");
			return null;
		}
		/*
		 * On this point, it is so dangerous to block datasource communication by using sync{} block :-)
		 */
		if (match_result.getKey() == DsMatchResult.MATCH_SRC)
			fvs.update(ac, 0, octets);
		else if (match_result.getKey() == DsMatchResult.MATCH_DST)
			fvs.update(ac, octets, 0);
		else
			return null;
		// Traffic is recorded before the block check, so blocked services still have their bytes
		// accumulated and reported.
		if (ac.getBalance() < 0.0 || s.getBlocked_by_billing() != 0)
			return AuthInfoState.BLOCK;
		return AuthInfoState.PERMIT;
	}

	@Override
	public AuthInfoState ds_authorizarion(obj4_acctunit au, obj4_service s, obj4_account ac, DsAccountingInfo d, DsMatchResult match_result, TagSet tt) {
		return null;
	}

	/**
	 * Init service-specific run-time structures - this method should allocate PFRLSpecific object and set in in
	 * service obj
	 * 
	 * @param at_start
	 *            set to TRUE when called at startup; suppresses logging
	 */
	@Override
	public boolean init_service_runtime(obj4_service s, boolean at_start) {
		// Services without persistent info get no runtime object, and ds_accounting will then log
		// an error and return null for them.
		if (s.persistent == null) {
			logger.info("PFRL init_service_runtime skip create service-specific (service=" + s.getId() + ")");
		} else {
			PFRLSpecific fvs = new PFRLSpecific(s);
			s.setSp(fvs);
			if (!at_start)
				logger.info("PFRL init_service_runtime create service-specific (service=" + s.getId() + ", HC=" + s.hashCode() + ")" + ", FVS=" + fvs.hashCode());
		}
		return true;
	}

	/**
	 * Return description of this computing block
	 * 
	 * @return description text
	 */
	@Override
	public String getEngineDescription() {
		return "Charges periodic fee. Sets upload/download rate limit for VPN access.";
	}

	@Override
	public String getEngineName() {
		return "PeriodicFeeRateLimit";
	}

	@Override
	public int init(Database db) {
		/* Default tariff plan parameters */
		localdatabase = db;

		is_customizable_per_service = false;

		// Volumes are shown in Mbytes: for example, 5242880 bytes divided by 1048576 gives 5.
		volume_multiplier_int = (1024 * 1024);
		volume_multiplier_str = "Mbytes";
		// Falls back to the first configured currency; an empty currency table throws here.
		currency = db.cfg.Currency.values().iterator().next();
		upload_rate = 0;
		download_rate = 0;
		promo_upload_rate = 0;
		promo_download_rate = 0;
		fee = 0.0;
		promo_fee = 0.0;
		period = Period.MONTH;
		fee_adjust_proportional = true;
		period_from_absolute = true;
		period_spreading = false;
		permit_multiple_logins = false;
		/*
		 * Fill in tariff internals
		 */
		for (obj4_unidata x : ourtariff.data) {

			/* If it is a tariff-wide currency ID */
			if (x.getAttribute_name().equals("currency")) {
				// Integer.parseInt throws on a non-numeric value, aborting init, unlike the
				// safeParse calls used for the rates.
				currency = db.cfg.Currency.getById(Integer.parseInt(x.getAttribute_value()));
			}
			/* Upload rate */
			if (x.getAttribute_name().equals("upload_rate")) {
				upload_rate = Utils.safeParseInt(x.getAttribute_value(), 0);
			}
			/* Download rate */
			if (x.getAttribute_name().equals("download_rate")) {
				download_rate = Utils.safeParseInt(x.getAttribute_value(), 0);
			}
			/* Fee */
			if (x.getAttribute_name().equals("fee")) {
				fee = Utils.parseDouble(x.getAttribute_value());
			}
			/* Permit multiple logins to VPN service? */
			if (x.getAttribute_name().equals("permit_multiple_logins")) {
				// Any value other than "true" (case-insensitive) yields false.
				permit_multiple_logins = Boolean.parseBoolean(x.getAttribute_value());
			}
			/* Periodicity */
			if (x.getAttribute_name().equals("period")) {
				// An unknown periodicity string leaves the period at MONTH.
				String s = x.getAttribute_value();
				if (s.toLowerCase().equals("hourly"))
					period = Period.HOUR;
				else if (s.toLowerCase().equals("weekly"))
					period = Period.WEEK;
				else if (s.toLowerCase().equals("daily"))
					period = Period.DAY;
				else if (s.toLowerCase().equals("monthly"))
					period = Period.MONTH;
				else if (s.toLowerCase().equals("yearly"))
					period = Period.YEAR;
			}
			/* How the fee is adjusted at the moment of service addition */
			if (x.getAttribute_name().equals("fee_adjust")) {
				if (x.getAttribute_value().toLowerCase().equals("proportional"))
					fee_adjust_proportional = true;
				else
					fee_adjust_proportional = false;
			}
			/* Period calculates from absolute period beginning, or current moment */
			if (x.getAttribute_name().equals("period_from")) {
				if (x.getAttribute_value().toLowerCase().equals("absolute"))
					period_from_absolute = true;
				else
					period_from_absolute = false;
			}
			/* Periodic fee charging is spread over time? */
			if (x.getAttribute_name().equals("spreading")) {
				if (x.getAttribute_value().toLowerCase().equals("yes"))
					period_spreading = true;
				else
					period_spreading = false;
			}
			/* Promo period. In Periodicity units! */
			if (x.getAttribute_name().equals("promo_period")) {
				promo_period = Utils.safeParseInt(x.getAttribute_value(), 0);
			}
			/* Promotional upload rate */
			if (x.getAttribute_name().equals("promo_upload_rate")) {
				promo_upload_rate = Utils.safeParseInt(x.getAttribute_value(), 0);
			}
			/* Promotional download rate */
			if (x.getAttribute_name().equals("promo_download_rate")) {
				promo_download_rate = Utils.safeParseInt(x.getAttribute_value(), 0);
			}
			/* Promotional fee */
			if (x.getAttribute_name().equals("promo_fee")) {
				promo_fee = Utils.parseDouble(x.getAttribute_value());
			}

		}

		is_initialized = true;
		// Sets the current period so the first timer call relies on is_first_timer_loop to charge.
		this_tariff_period = get_absolute_tariff_period();

		return 1;
	}

	/**
	 * Tells datasource dispatchers that we are capable to handle this DsAccountingInfo
	 * 
	 * @param d
	 * @return true if can process this
	 */
	@Override
	public boolean isCapable(DsAccountingInfo d) {
		if (d.type == DsDataType.NETFLOW5)
			return true;
		if (d.type == DsDataType.PCAP)
			return true;
		if (d.type == DsDataType.RAGENT)
			return true;
		if (d.type == DsDataType.RADIUS)
			return true;

		return false;
	}

	/** See subclass. This one does nothing */
	@Override
	public int remove_acctunit(obj4_acctunit unit) {
		return 0;
	}

	/**
	 * Get traffic accounting info, veiled in accounting data objects, used for service-specific data synchronization
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Vector<obj4> sync_specific(obj4_service se) {
		/* Dump service-specific, checkpoint to account directly */
		PFRLSpecific fvs = (PFRLSpecific) se.getSp();
		Vector<obj4> data = new Vector<obj4>(2);
		/* Create utilization objects */

		/* IN traffic */
		if (fvs.traffic_in != 0) {
			obj4_utilization ou_in = new obj4_utilization();
			ou_in.setService_id(se.getId());
			ou_in.setService_key("vpn-in");
			ou_in.setService_volume(fvs.traffic_in);
			ou_in.setCost(0.0);

			data.add(ou_in);
		}
		/* OUT traffic */
		if (fvs.traffic_out != 0) {
			obj4_utilization ou_out = new obj4_utilization();
			ou_out.setService_id(se.getId());
			ou_out.setService_key("vpn-out");
			ou_out.setService_volume(fvs.traffic_out);
			ou_out.setCost(0.0);

			data.add(ou_out);
		}
		/* Clear */
		fvs.clear();
		return data;
	}
	
	/**
	 * Called by timer thread periodically. We must override it to implement periodic withdrawal of money from account.
	 * 
	 * @return 0
	 */
	@Override
	public int timer_event(Database db, Event evt) {
		long now_tp = get_absolute_tariff_period();

		// Runs the charge loop only once per tariff period change, plus once on the first timer
		// call so services get charged after startup even if the period has not moved.
		if (this_tariff_period == now_tp && !is_first_timer_loop)
			return 0;

		logger.debug("PFRL charge: tariff=" + ourtariff.getId() + ", old_tp=" + this_tariff_period + ", new_tp=" + now_tp);

		/* Iterate over own services */
		for (obj4_service se : db.cfg.Service.values()) {
			// A valid_until of 1 is treated as no expiry; any other value must lie after the event
			// time for the service to be charged.
			if (se.getTariff_id() == ourtariff.getId() && se.getBlocked_by_admin() == 0 && se.getBlocked_by_user() == 0 && se.getWhen_deleted() == 0
					&& se.getValid_from() < evt.when
					&& (se.getValid_until() == 1 || se.getValid_until() > evt.when)) { //note valid_until = 1 means service expiration has no effect
				/* This service is of our tariff, and is active now */
				obj4_account ac = null;
				// Linear search over all accounts for each matching service; a service whose
				// account is missing is logged and skipped without being blocked.
				for (obj4_account a : db.cfg.Account.values()) {
					if (a.getId() == se.getAccount_id()) {
						ac = a;
						break;
					}
				}
				if (ac != null) {
					charge_periodic_fee(se, ac, now_tp);
				} else {
					logger.info("PeriodicFeeRateLimit auto charge fee failed: no associated account, se=" + se.getId());
				}
			}
		}

		// Advanced even when some charges failed; failed services are then retried only by
		// add_funds or on the next period change.
		this_tariff_period = now_tp;
		is_first_timer_loop = false;
		return 0;
	}

	/**
	 * PFRL worker code for periodic fee charging
	 * 
	 * @return 0=ok, -1=blocked
	 */
	private int charge_periodic_fee(obj4_service se, obj4_account ac, long now_tp) {
		double charged_fee = get_fee(se);
		PFRLSpecific fvs = (PFRLSpecific) se.getSp();
		// A missing or unparsable stored period parses as 0; whether that yields a non-zero delta
		// and a charge depends on get_tariff_period_delta.
		long memorized_tp = Utils.safeParseLong(fvs.persistent_periodinfo.getAttribute_value(), 0);
		int delta = get_tariff_period_delta(memorized_tp);
		if (delta == 0) //no need to charge fee
			return 0;
		logger.info("PeriodicFeeRateLimit charge fee [" + charged_fee + "] (service=" + se.getId() + ") from (account=" + ac.getId() + ")");
		String this_tp = now_tp + "";
		synchronized (ac) {
			// A zero fee is never refused even on a negative balance, so a free tariff cannot
			// block a service here; any non-zero fee must not exceed the balance.
			if (charged_fee != 0.0 && charged_fee > ac.getBalance()) {
				/* Not enough money */
				fvs.persistent_periodinfo.setAttribute_name("0"); //TODO unpayment due to periodic cannot remove old tp... need check
				// The block flag holds the period that failed to be paid, not just a boolean; any
				// non-zero value makes ds_accounting return BLOCK.
				se.setBlocked_by_billing(now_tp);
				return -1;
			}

			// Charging happens while holding the account lock, so the balance check above and the
			// withdrawal cannot interleave with another charge on the same account.
			reliablyChargeFee(localdatabase, -charged_fee, se, ourtariff, now_tp);

			AlarmEventManager.submitEvent(
					"periodic_fee",
					se.getAccount_id(),
					se.getHr_contract(),
					"SERVICE_ID: " + se.getId() + ", TARIFF: " + se.getHr_tariff() + ", FEE: " + charged_fee + ", PERIOD: "
							+ DateFormat.getInstance().format(new Date(now_tp)));

			se.setBlocked_by_billing(0);
		}
		/* Mark periodic info */
		fvs.persistent_periodinfo.setAttribute_value(this_tp);
		/*
		 * Set available services until TP. Actually is redundant, because we already checked how much periods can be
		 * accounted for given TP
		 */
		fvs.persistent_periodinfo.setAttribute_name(this.fee_available_until(se, ac) + "");

		return 0;
	}

	@Override
	public String dump() {
		return 	"Currency=" + currency.getAbbreviation() + 
				", upload_rate=" + upload_rate + 
				", download_rate=" + download_rate +
				", this TP=" + this_tariff_period;
	}
	
	@Override
	public Vector<obj4_unidata> getVPNParameters(obj4_service s) {
		Vector<obj4_unidata> res = new Vector<obj4_unidata>();
		obj4_unidata ud = new obj4_unidata();
		ud.setMod_key("upload_rate");
		ud.setMod_name("Upload rate");
		ud.setAttribute_name("double");
		// Rates are sent as text of integer Kbit/s although labelled double; the promo values
		// apply while is_promo holds for the service.
		ud.setAttribute_value("" + (this.is_promo(s) ? promo_upload_rate : upload_rate));
		res.add(ud);
		ud = new obj4_unidata();
		ud.setMod_key("download_rate");
		ud.setMod_name("Download rate");
		ud.setAttribute_name("double");
		ud.setAttribute_value("" + (this.is_promo(s) ? promo_download_rate : download_rate));
		res.add(ud);
		return res;
	}
	
}
