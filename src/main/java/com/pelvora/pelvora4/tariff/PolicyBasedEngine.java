package com.pelvora.pelvora4.tariff;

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
import com.pelvora.pelvora4.types.ss_tariff;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Periodic fee, charged as FlatRate2 does (by an instance of it: this class must not be a
 * FlatRate2, which the RPC bridge lists as plain "IP Traffic"), plus traffic accounted into named
 * accountings, each with its price per Mbyte in and out. "accountings" lists them as
 * "title:price_in:price_out", comma separated. The policy picking one for a record is the remote
 * address looked up in "prefix_file" (lines "ip/mask title", see PrefixTree); an address not found
 * there goes to the last accounting. Traffic is stored in utilization rows "title-in"/"title-out".
 */
public class PolicyBasedEngine extends TariffEngine {
	private static Logger logger = Logger.getLogger(PolicyBasedEngine.class);

	/** One accounting: its title, the utilization keys of its traffic, its prices per Mbyte. */
	public static class Accounting {
		public String title;
		public String in_tag;
		public String out_tag;
		public double price_in;
		public double price_out;
	}

	/**
	 * Held rather than inherited; every fee, state, sync and timer call is passed on to this
	 * instance.
	 */
	private final FlatRate2 fee = new FlatRate2();
	private Vector<Accounting> accountings = new Vector<Accounting>();
	private String[] keys = new String[0];
	private PrefixTree prefixes = new PrefixTree();

	public PolicyBasedEngine() {
		parameters.addAll(fee.parameters);
		parameters.add(new ss_tariff("Accountings", "Accountings as title:price_in:price_out (per Mbyte), comma separated; the last one takes unlisted addresses",
				"accountings", "world:0:0", ss_tariff.paramtype.STRING, null));
		parameters.add(new ss_tariff("Prefix file", "File of 'ip/mask title' lines choosing the accounting by remote address", "prefix_file", "",
				ss_tariff.paramtype.STRING, null));
	}

	public Vector<Accounting> getAccountings() {
		return accountings;
	}

	@Override
	public String getEngineName() {
		return "Policy based accounting";
	}

	@Override
	public String getEngineDescription() {
		return "Charges periodic fee. Traffic is accounted and priced per accounting chosen by remote address.";
	}

	@Override
	public int init(Database db) {
		// fee gets this tariff before its init; currency and volume multiplier are then copied
		// from it, so both engines report the same.
		fee.ourtariff = ourtariff;
		fee.init(db);
		currency = fee.currency;
		volume_multiplier_int = fee.volume_multiplier_int;
		volume_multiplier_str = fee.volume_multiplier_str;
		// Defaults used when the tariff has no row for a parameter.
		String list = "world:0:0", file = "";
		for (obj4_unidata x : ourtariff.data) {
			if (x.getAttribute_name().equals("accountings")) list = x.getAttribute_value();
			if (x.getAttribute_name().equals("prefix_file")) file = x.getAttribute_value();
		}
		Vector<Accounting> v = new Vector<Accounting>();
		// Two keys per accounting, at 2*i+IN and 2*i+OUT; ds_accounting updates the same indexes,
		// so keys and the list must be built in one order.
		String[] k = new String[2 * list.split(",").length];
		// split always yields at least one item, so the list is never empty and the
		// last-accounting fallback always has a target.
		for (String s : list.split(",")) {
			String[] f = s.trim().split(":");
			Accounting a = new Accounting();
			a.title = f[0];
			k[2 * v.size() + FlatRate2.IN] = a.in_tag = f[0] + "-in";
			k[2 * v.size() + FlatRate2.OUT] = a.out_tag = f[0] + "-out";
			// Missing prices count as 0: "lan" alone is free both ways.
			a.price_in = f.length > 1 ? Utils.parseDouble(f[1]) : 0;
			a.price_out = f.length > 2 ? Utils.parseDouble(f[2]) : 0;
			v.add(a);
		}
		PrefixTree p = new PrefixTree();
		// an empty tree must not be used: its root has no branches to match against
		if (file.length() > 0 && !(p.load(file) && p.getNumberOfPrefixes() > 0)) {
			logger.error("PolicyBasedEngine: no prefixes loaded from " + file);
			p = new PrefixTree();
		}
		// The tree, list and keys replace the old ones only once fully built.
		prefixes = p;
		accountings = v;
		keys = k;
		is_initialized = true;
		return 1;
	}

	@Override
	public AuthInfoState ds_accounting(obj4_acctunit au, obj4_service s, obj4_account ac, DsAccountingInfo d, DsMatchResult mr, TagSet tt) {
		// Without an account nothing is accounted and no state is returned.
		if (ac == null) return null;
		// A negative direction is not accounted, but the fee state is still returned.
		int dir = FlatRate2.direction(mr);
		if (dir >= 0) {
			// Always the remote end: the source of incoming traffic, the destination of outgoing.
			String title = prefixes.match(dir == FlatRate2.IN ? d.ip_src : d.ip_dst);
			Vector<Accounting> v = accountings;
			int i = 0;
			while (i < v.size() - 1 && !v.get(i).title.equals(title)) i++;
			double price = dir == FlatRate2.IN ? v.get(i).price_in : v.get(i).price_out;
			// Example: 3 Mbytes at a price of 2 per Mbyte cost 6.
			fee.sp(s).update(2 * i + dir, d.octets, price * d.octets / FlatRate2.MB);
		}
		return fee.state(s, ac);
	}

	@Override
	public Vector<obj4> sync_specific(obj4_service se) {
		return fee.sync(se, keys);
	}

	@Override
	public AuthInfoState service_action(Event.event_type action, obj4_service newS, obj4_service oldS, obj4_account ac) {
		return fee.service_action(action, newS, oldS, ac);
	}

	@Override
	public AuthInfoState add_funds(obj4_service me, obj4_account ac) {
		return fee.add_funds(me, ac);
	}

	@Override
	public int timer_event(Database db, Event evt) {
		return fee.timer_event(db, evt);
	}

	@Override
	public boolean init_service_runtime(obj4_service s, boolean at_start) {
		return fee.init_service_runtime(s, at_start);
	}

	@Override
	public AuthInfoState ds_authorizarion(obj4_acctunit au, obj4_service s, obj4_account ac, DsAccountingInfo d, DsMatchResult mr, TagSet tt) {
		return null;
	}

	@Override
	public boolean isCapable(DsAccountingInfo d) {
		return fee.isCapable(d);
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
		return fee.dump() + ", accountings=" + accountings.size();
	}
}
