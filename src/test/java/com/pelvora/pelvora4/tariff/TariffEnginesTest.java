/*
 * Exercises tariff engines with no database or RPC: a Database with cfg and sql types "none" holds
 * currency 1, accounts and services in memory. engine binds an engine to a tariff built from
 * key/value settings and runs init. add creates an account and a service, sets up the engine's
 * runtime for it and optionally sends SERVICE_ADD. flow feeds one NetFlow v5 record through
 * ds_accounting, and sync collects the utilization rows the engine would store. Tests call these
 * in that order and check permit/block results, persistent values and key to volume/cost maps.
 */
package com.pelvora.pelvora4.tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import com.pelvora.pelvora4.types.obj4_currency;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_utilization;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Bills services through the engines as BillingEngine does, in memory: no SQL, no RPC bridge. */
public class TariffEnginesTest {
	/**
	 * The engine's Mbyte size, used for both volumes and per-Mbyte prices.
	 */
	private static final long MB = FlatRate2.MB;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Database db;

	@Before
	public void setUp() {
		Properties p = new Properties();
		p.setProperty("db.cfg.type", "none");
		p.setProperty("db.sql.type", "none");
		db = new Database(p);
		obj4_currency c = new obj4_currency();
		c.setId(1);
		// Every account add() creates uses currency 1, which is registered here.
		db.cfg.Currency.add(c);
	}

	/** The engine bound to a tariff (id 0) with these settings (key, value, ...), as loadTariffEngine does. */
	private <T extends TariffEngine> T engine(T te, String... kv) {
		// The settings become the tariff's data entries; the data vector must exist before they
		// are added.
		te.ourtariff = new obj4_tariff();
		te.ourtariff.data = new Vector<obj4_unidata>();
		for (int i = 0; i < kv.length; i += 2) {
			obj4_unidata u = new obj4_unidata();
			u.setAttribute_name(kv[i]);
			u.setAttribute_value(kv[i + 1]);
			te.ourtariff.data.add(u);
		}
		// init must return 1, or the settings were not accepted.
		assertEquals(1, te.init(db));
		return te;
	}

	/** A service of a new account; added as BillingEngine adds one unless expected is null. */
	private obj4_service add(TariffEngine te, int id, double balance, AuthInfoState expected) {
		obj4_account ac = new obj4_account();
		ac.setId(id);
		ac.setCurrency_id(1);
		ac.setBalance(balance);
		db.cfg.Account.add(ac);
		obj4_service s = new obj4_service();
		s.setId(id);
		s.setAccount_id(id);
		s.setValid_until(1);
		db.cfg.Service.add(s);
		// The engine's per-service runtime is set up before any event; the "loaded" service in
		// flatRate2 gets only this step.
		te.init_service_runtime(s, false);
		// A null expected means the service is only loaded, with no SERVICE_ADD and so no charge
		// when it is added.
		if (expected != null) assertEquals(expected, te.service_action(Event.event_type.SERVICE_ADD, s, null, ac));
		return s;
	}

	/** One NetFlow record between the service's unit 192.168.0.1 and remote, matched as BillingEngine does. */
	private AuthInfoState flow(TariffEngine te, obj4_service s, boolean download, String remote, long octets) throws Exception {
		obj4_acctunit au = new obj4_acctunit();
		au.setUnittype("IP");
		au.setIp(Utils.stringToLong("192.168.0.1"));
		au.setMaskbits(32);
		DsAccountingInfo d = new DsAccountingInfo();
		d.type = DsDataType.NETFLOW5;
		d.octets = octets;
		// download decides the direction: the remote address is the source when downloading and
		// the destination when uploading.
		d.ip_src = download ? Utils.stringToLong(remote) : au.getIp();
		d.ip_dst = download ? au.getIp() : Utils.stringToLong(remote);
		// Each engine under test must accept NETFLOW5 records.
		assertTrue(te.isCapable(d));
		return te.ds_accounting(au, s, db.cfg.Account.getById(s.getAccount_id()), d, new DsMatchResult(au, d, new TagSet()), new TagSet());
	}

	/** The utilization rows the billing timer stores, key to "volume/cost". */
	private Map<String, String> sync(TariffEngine te, obj4_service s) {
		// The engine must have marked the service dirty, showing that accounting changed since the
		// last sync.
		assertTrue(s.getSp().is_dirty);
		Map<String, String> m = new HashMap<String, String>();
		for (obj4 o : te.sync_specific(s))
			m.put(((obj4_utilization) o).getService_key(), ((obj4_utilization) o).getService_volume() + "/" + ((obj4_utilization) o).getCost());
		return m;
	}

	@Test
	public void flatRate2() throws Exception {
		FlatRate2 te = engine(new FlatRate2(), "fee", "10", "fee_adjust", "None");
		// With a fee of 10, rich (500) is permitted and poor (5) cannot pay and is blocked; loaded
		// is never added.
		obj4_service rich = add(te, 1, 500, AuthInfoState.PERMIT);
		obj4_service poor = add(te, 2, 5, AuthInfoState.BLOCK);
		obj4_service loaded = add(te, 3, 50, null);
		// After the timer, both the added and the loaded service store the current absolute period
		// in persistent_periodinfo.
		te.timer_event(db, new Event(Event.event_type.TIMER));
		String paid = "" + te.get_absolute_tariff_period();
		assertEquals(paid, FlatRate2.persistent(rich, "persistent_periodinfo").getAttribute_value());
		assertEquals(paid, FlatRate2.persistent(loaded, "persistent_periodinfo").getAttribute_value());
		assertEquals(AuthInfoState.PERMIT, flow(te, rich, true, "8.8.8.8", 1000));
		flow(te, rich, false, "8.8.8.8", 500);
		assertEquals(AuthInfoState.BLOCK, flow(te, poor, true, "8.8.8.8", 1000));
		// The flat rate counts volume but prices traffic at 0: 1000 bytes in and 500 out cost
		// nothing.
		assertEquals(Map.of("traffic-in", "1000/0.0", "traffic-out", "500/0.0"), sync(te, rich));
	}

	@Test
	public void includedVolume() throws Exception {
		// One Mbyte of download is included and each extra Mbyte costs 2; no upload volume is
		// included.
		PeriodicFeeIncludedVolume te = engine(new PeriodicFeeIncludedVolume(), "fee", "10", "fee_adjust", "None", "included_down", "1", "price_down", "2");
		obj4_service s = add(te, 1, 500, AuthInfoState.PERMIT);
		// The included volume lives in persistent counters: MB bytes left for download and 0 for
		// upload.
		assertEquals("" + MB, FlatRate2.persistent(s, "p_vleft_in").getAttribute_value());
		assertEquals("0", FlatRate2.persistent(s, "p_vleft_out").getAttribute_value());
		assertEquals(AuthInfoState.PERMIT, flow(te, s, true, "8.8.8.8", MB / 2));
		// This second record takes the total past the included Mbyte, and with a balance of 500
		// the service stays permitted.
		assertEquals(AuthInfoState.PERMIT, flow(te, s, true, "8.8.8.8", MB));
		// Upload has no price set, so these 100 bytes cost 0.
		assertEquals(AuthInfoState.PERMIT, flow(te, s, false, "8.8.8.8", 100));
		assertEquals("0", FlatRate2.persistent(s, "p_vleft_in").getAttribute_value());
		// half a Mbyte beyond the included one, at 2 per Mbyte
		assertEquals(Map.of("traffic-in", (MB * 3 / 2) + "/1.0", "traffic-out", "100/0.0"), sync(te, s));
	}

	@Test
	public void policyBased() throws Exception {
		File f = tmp.newFile("prefixes");
		Files.write(f.toPath(), "10.0.0.0/8 local\n".getBytes());
		PolicyBasedEngine te = engine(new PolicyBasedEngine(), "accountings", "local:0:0, world:2:1", "prefix_file", f.getPath());
		// The tags are the accounting name plus -in or -out, in the order the setting lists them.
		assertEquals("world-in", te.getAccountings().get(1).in_tag);
		assertEquals("local-out", te.getAccountings().get(0).out_tag);
		obj4_service s = add(te, 1, 500, AuthInfoState.PERMIT);
		assertEquals(AuthInfoState.PERMIT, flow(te, s, false, "10.1.2.3", MB));
		assertEquals(AuthInfoState.PERMIT, flow(te, s, true, "8.8.8.8", MB));
		assertEquals(AuthInfoState.PERMIT, flow(te, s, false, "8.8.8.8", MB));
		// One Mbyte each: local-out is free, world-in costs 1 × 2 = 2.0 and world-out 1 × 1 = 1.0;
		// local-in is absent because nothing local was downloaded.
		assertEquals(Map.of("local-out", MB + "/0.0", "world-in", MB + "/2.0", "world-out", MB + "/1.0"), sync(te, s));
	}

	@Test
	public void prefixesNestedOrNotAlignedToTheirMask() throws Exception {
		File f = tmp.newFile("nested");
		// A /24 nested inside the first /12, and a /12 whose address has bits set past its mask.
		Files.write(f.toPath(), "10.1.2.0/24 A\n10.0.0.0/12 B\n10.250.0.0/12 C\n".getBytes());
		PrefixTree t = new PrefixTree();
		assertTrue(t.load(f.getPath()));
		assertEquals("A", t.match(Utils.stringToLong("10.1.2.5")));
		assertEquals("B", t.match(Utils.stringToLong("10.1.5.5")));
		// C matches even though its address is not aligned to /12, so the loaded prefix is
		// compared under its mask.
		assertEquals("C", t.match(Utils.stringToLong("10.250.1.1")));
	}
}
