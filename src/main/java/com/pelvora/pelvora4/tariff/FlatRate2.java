package com.pelvora.pelvora4.tariff;

import com.pelvora.pelvora4.AlarmEventManager;
import com.pelvora.pelvora4.datasource.DsAccountingInfo;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Periodic flat fee, unlimited traffic. The fee is charged once per tariff period (on service
 * addition, on the billing timer, when funds arrive, or on the first traffic of the period); a
 * service whose account cannot pay it is answered BLOCK. Traffic is counted into utilization rows "traffic-in" (towards the unit) and
 * "traffic-out" at no cost. PeriodicFeeIncludedVolume prices part of it; PolicyBasedEngine uses an
 * instance of this class for its fee.
 */
public class FlatRate2 extends PeriodicFeeBase {
	/**
	 * 1 MiB, the volume unit shown to users.
	 */
	static final long MB = 1024 * 1024;
	/**
	 * Slot offsets within one accounting's pair of slots.
	 */
	static final int IN = 0, OUT = 1;
	/**
	 * The index of a name here selects Period.values(), so both must be in the same order.
	 */
	private static final String[] PERIODS = { "hourly", "daily", "weekly", "monthly", "yearly" };
	/**
	 * Row key of slot i; sync_specific reports only the first two slots.
	 */
	private static final String[] KEYS = { "traffic-in", "traffic-out" };
	private static Logger logger = Logger.getLogger(FlatRate2.class);

	/**
	 * Service-specific part: traffic and its cost per key slot since the last sync (slot 2*i+IN or
	 * 2*i+OUT of accounting i), and the persistent record whose attribute_value is the last paid
	 * tariff period.
	 */
	public static class FRSpecific extends VPNServiceSpecific {
		private static final long serialVersionUID = 1L;
		private long[] volume = new long[2];
		private double[] cost = new double[2];
		private obj4_unidata periodinfo;

		public FRSpecific(obj4_service me) {
			periodinfo = persistent(me, "persistent_periodinfo");
		}

		public synchronized void update(int slot, long bytes, double c) {
			if (slot >= volume.length) {
				// Grown to slot + 2 so the pair fits: slot 2 gives length 4, room for its OUT slot
				// 3.
				volume = Arrays.copyOf(volume, slot + 2);
				cost = Arrays.copyOf(cost, slot + 2);
			}
			volume[slot] += bytes;
			cost[slot] += c;
			// Marks counters not yet synced.
			is_dirty = true;
		}

		@Override
		public boolean getPermitMultipleLogins() {
			return false;
		}
	}

	public FlatRate2() {
		parameters.add(new ss_tariff("Currency", "Default tariff plan billing currency", "currency", "1", ss_tariff.paramtype.INTEGER, null));
		parameters.add(new ss_tariff("Periodicity", "How often we have to charge periodic fee", "period", "Monthly", ss_tariff.paramtype.SELECT,
				new String[] { "Yearly", "Monthly", "Weekly", "Daily", "Hourly" }));
		parameters.add(new ss_tariff("Periodic fee", "Fee charged every given period", "fee", "0", ss_tariff.paramtype.DOUBLE, null));
		parameters.add(new ss_tariff("Fee adjustment at apply time", "Fee adjustment at apply time", "fee_adjust", "Proportional", ss_tariff.paramtype.SELECT,
				new String[] { "Proportional", "None" }));
	}

	/** The service's persistent record of that name, added when missing. */
	static obj4_unidata persistent(obj4_service s, String name) {
		if (s.persistent == null) s.persistent = new Vector<obj4_unidata>();
		for (obj4_unidata u : s.persistent)
			if (name.equals(u.getMod_name())) return u;
		obj4_unidata u = new obj4_unidata();
		u.setMod_name(name);
		s.persistent.add(u);
		return u;
	}

	/** The service's specific part, created when missing or left by another engine. */
	FRSpecific sp(obj4_service s) {
		// Another engine's specific part is replaced with a fresh one of this class.
		if (!(s.getSp() instanceof FRSpecific)) s.setSp(new FRSpecific(s));
		return (FRSpecific) s.getSp();
	}

	/** IN for a record towards the unit (download), OUT for one from it, -1 otherwise. */
	static int direction(DsMatchResult mr) {
		return mr.getKey() == DsMatchResult.MATCH_DST ? IN : mr.getKey() == DsMatchResult.MATCH_SRC ? OUT : -1;
	}

	/**
	 * BLOCK while the balance is negative or the current period's fee cannot be paid (it is charged
	 * here when due); BillingEngine sets or lifts the service's billing block from this answer.
	 */
	AuthInfoState state(obj4_service s, obj4_account ac) {
		// The fee is charged only when the balance is not negative; a negative balance blocks
		// without charging.
		return ac.getBalance() < 0.0 || charge_periodic_fee(s, ac, get_absolute_tariff_period()) < 0 ? AuthInfoState.BLOCK : AuthInfoState.PERMIT;
	}

	@Override
	public String getEngineName() {
		return "Flat rate v2";
	}

	@Override
	public String getEngineDescription() {
		return "Charges periodic fee. Traffic is unlimited and counted.";
	}

	@Override
	public int init(Database db) {
		localdatabase = db;
		is_customizable_per_service = false;
		volume_multiplier_int = (int) MB;
		volume_multiplier_str = "Mbytes";
		// The first currency is a default that a "currency" setting replaces.
		currency = db.cfg.Currency.values().iterator().next();
		fee = 0.0;
		period = Period.MONTH;
		fee_adjust_proportional = true;
		for (obj4_unidata x : ourtariff.data) {
			String k = x.getAttribute_name(), v = x.getAttribute_value();
			if (k.equals("currency")) currency = db.cfg.Currency.getById(Integer.parseInt(v));
			else if (k.equals("fee")) fee = Utils.parseDouble(v);
			else if (k.equals("fee_adjust")) fee_adjust_proportional = v.equalsIgnoreCase("proportional");
			else if (k.equals("period")) {
				// Matched case-insensitively; an unknown name keeps monthly.
				int p = Arrays.asList(PERIODS).indexOf(v.toLowerCase());
				if (p >= 0) period = Period.values()[p];
			} else init_param(k, v);
		}
		this_tariff_period = get_absolute_tariff_period();
		is_initialized = true;
		return 1;
	}

	/** Reads a tariff setting this class does not know. */
	protected void init_param(String key, String value) {
	}

	@Override
	public AuthInfoState service_action(Event.event_type action, obj4_service me, obj4_service oldS, obj4_account ac) {
		// Only service addition is checked; every other action is permitted.
		if (action != Event.event_type.SERVICE_ADD) return AuthInfoState.PERMIT;
		if (currency.getId() != ac.getCurrency_id()) {
			logger.info(getEngineName() + " service addition failed: account currency differs from tariff plan setting (service=" + me.getId() + ").");
			return AuthInfoState.BLOCK;
		}
		// A new service has no paid period, so state() charges the first fee at once.
		me.persistent = new Vector<obj4_unidata>();
		me.setSp(new FRSpecific(me));
		return state(me, ac);
	}

	@Override
	public AuthInfoState add_funds(obj4_service me, obj4_account ac) {
		return state(me, ac);
	}

	@Override
	public int timer_event(Database db, Event evt) {
		long now_tp = get_absolute_tariff_period();
		// Runs once per new tariff period, and on the first timer call.
		if (this_tariff_period == now_tp && !is_first_timer_loop) return 0;
		for (obj4_service se : db.cfg.Service.values()) {
			// valid_until = 1 means the service does not expire
			if (se.getTariff_id() == ourtariff.getId() && se.getBlocked_by_admin() == 0 && se.getBlocked_by_user() == 0 && se.getWhen_deleted() == 0
					&& se.getValid_from() < evt.when && (se.getValid_until() == 1 || se.getValid_until() > evt.when)) {
				obj4_account ac = db.cfg.Account.getById(se.getAccount_id());
				// A service without an account is skipped; the charge result is not used here.
				if (ac != null) charge_periodic_fee(se, ac, now_tp);
			}
		}
		this_tariff_period = now_tp;
		is_first_timer_loop = false;
		return 0;
	}

	/**
	 * Charges the fee of tariff period now_tp unless the service has paid it.
	 * 
	 * @return 1 charged, 0 nothing due, -1 not enough money
	 */
	protected int charge_periodic_fee(obj4_service se, obj4_account ac, long now_tp) {
		FRSpecific fs = sp(se);
		// attribute_value holds the last paid period, 0 when missing or unparsable; a delta of 0
		// means this period is paid.
		if (get_tariff_period_delta(Utils.safeParseLong(fs.periodinfo.getAttribute_value(), 0)) == 0) return 0;
		double f = get_fee(se);
		// Locked on the account so charges to it see the balance one at a time.
		synchronized (ac) {
			// a zero fee never blocks
			if (f != 0.0 && f > ac.getBalance()) return -1;
			// Charged as a negative amount.
			reliablyChargeFee(localdatabase, -f, se, ourtariff, now_tp);
		}
		logger.info(getEngineName() + " charged fee [" + f + "] (service=" + se.getId() + ") from (account=" + ac.getId() + ")");
		AlarmEventManager.submitEvent("periodic_fee", se.getAccount_id(), se.getHr_contract(), "SERVICE_ID: " + se.getId() + ", TARIFF: " + se.getHr_tariff()
				+ ", FEE: " + f);
		// Recorded only after charging, so a refused fee is tried again.
		fs.periodinfo.setAttribute_value("" + now_tp);
		return 1;
	}

	@Override
	public AuthInfoState ds_accounting(obj4_acctunit au, obj4_service s, obj4_account ac, DsAccountingInfo d, DsMatchResult mr, TagSet tt) throws TariffException {
		// Without an account nothing is counted and no answer is given.
		if (ac == null) return null;
		int dir = direction(mr);
		// Records matching neither side are not counted, but the state is still checked.
		if (dir >= 0) account(s, sp(s), dir, d.octets);
		return state(s, ac);
	}

	/** Counts bytes of one record in direction dir. */
	protected void account(obj4_service s, FRSpecific fs, int dir, long bytes) {
		// Counted at no cost.
		fs.update(dir, bytes, 0);
	}

	@Override
	public Vector<obj4> sync_specific(obj4_service se) {
		return sync(se, KEYS);
	}

	/** Utilization rows of the counted traffic, slot i under keys[i]; their total cost is charged. */
	Vector<obj4> sync(obj4_service se, String[] keys) {
		FRSpecific fs = sp(se);
		Vector<obj4> data = new Vector<obj4>();
		double total = 0;
		synchronized (fs) {
			// Slots beyond keys are not reported but are still cleared below.
			for (int i = 0; i < fs.volume.length && i < keys.length; i++) {
				if (fs.volume[i] == 0) continue;
				obj4_utilization u = new obj4_utilization();
				u.setService_id(se.getId());
				u.setService_key(keys[i]);
				u.setService_volume(fs.volume[i]);
				u.setCost(fs.cost[i]);
				data.add(u);
				total += fs.cost[i];
			}
			// Counters are cleared before the charge, so a failed charge is not retried.
			Arrays.fill(fs.volume, 0);
			Arrays.fill(fs.cost, 0);
			fs.is_dirty = false;
		}
		// A zero total changes no balance; this class counts at cost 0.
		if (total != 0) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("user_login", "_traffic_");
			map.put("ref_id", "Traffic, tariff: '" + ourtariff.getName() + "', service: " + se.getId());
			map.put("amount", "" + (-total));
			map.put("account", "" + se.getAccount_id());
			try {
				localdatabase.map_rpcbridge.changeBalance(map);
			} catch (Exception x) {
				logger.error(getEngineName() + " traffic charge [" + total + "] failed (service=" + se.getId() + "): " + x);
			}
		}
		return data;
	}

	@Override
	public AuthInfoState ds_authorizarion(obj4_acctunit au, obj4_service s, obj4_account ac, DsAccountingInfo d, DsMatchResult mr, TagSet tt) {
		// No decision at authorization.
		return null;
	}

	@Override
	public boolean init_service_runtime(obj4_service s, boolean at_start) {
		// Counters start at zero; the paid period comes from the persistent records.
		s.setSp(new FRSpecific(s));
		return true;
	}

	/** Every record type carries octets. */
	@Override
	public boolean isCapable(DsAccountingInfo d) {
		return true;
	}

	@Override
	public int add_acctunit(obj4_acctunit unit) {
		return 0;
	}

	@Override
	public int remove_acctunit(obj4_acctunit unit) {
		return 0;
	}

	@Override
	public String dump() {
		return "Currency=" + currency.getAbbreviation() + ", fee=" + fee + ", period=" + period + ", this TP=" + this_tariff_period;
	}
}
