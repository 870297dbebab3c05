/*
 * Tests each data source class through a core shared by all tests, started once in start. Every
 * test makes and starts a data source through started, feeds it traffic on its own local port and
 * its own addresses, then polls with waitFor until the expected bytes appear as monitor rows,
 * checked with monitored, or until status counters change. The shared state is the core, the
 * tariff id and t0, the start time that limits the monitor and utilization queries to this run.
 * The helpers contract, ipUnit, service and customer build the billing objects a unit needs before
 * it can be monitored.
 */
package com.pelvora.pelvora4;

import static org.junit.Assert.*;

import com.pelvora.pelvora4.datasource.UDPMessage;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.*;

import gnu.cajo.invoke.Remote;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.*;
import java.util.concurrent.Callable;

import org.jnetpcap.Pcap;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each data source made, configured and started through ds_cmd on a core, fed on 127.0.0.1 with
 * real datagrams or a real capture, and its records seen as monitor rows (sFlow: its counters).
 */
public class DatasourcesTest {
	static final long MB = 1024 * 1024;
	static final String PW = "agentpw1";
	static pelvora4 n4;
	static long t0;
	static int tariff;

	@BeforeClass
	public static void start() throws Exception {
		// One second is taken off so that rows stamped in the same second as the start still pass
		// the ts >= t0 filters.
		t0 = System.currentTimeMillis() / 1000 - 1;
		n4 = TestCore.start();
		obj4_unitprofile p = new obj4_unitprofile();
		p.setId(-1);
		p.setName("monitored");
		p.setMonitored(true);
		// The tariff below points at this monitored profile.
		p = up(p);
		// fee 1 a month, download 2 a Mbyte
		obj4_tariff t = new obj4_tariff();
		t.setId(-1);
		t.setName("volume");
		t.setClassname("PeriodicFeeIncludedVolume");
		t.setStatus("ACTIVE");
		t.setProfile_id(p.getId());
		// These three parameters give the balance worked out in trafficChargeMovesBalance: fee 1,
		// and 2 for each Mbyte downloaded.
		t.data = new Vector<obj4_unidata>(List.of(ud("fee", "1"), ud("fee_adjust", "None"), ud("price_down", "2")));
		tariff = up(t).getId();
	}

	@AfterClass
	public static void stop() {
		n4.stop();
		Remote.shutdown();
	}

	static obj4_unidata ud(String k, String v) {
		obj4_unidata u = new obj4_unidata();
		u.setAttribute_name(k);
		u.setAttribute_value(v);
		return u;
	}

	static <T extends obj4> T up(T o) throws Exception {
		return TestCore.fromXML(TestCore.call("update_element", o));
	}

	/** A contract whose new account got this payment: {contract, account}. */
	static int[] contract(double pay) throws Exception {
		obj4_account a = new obj4_account();
		a.setId(-1);
		a.setCurrency_id(1);
		a = up(a);
		obj4_contract c = new obj4_contract();
		c.setId(-1);
		c.setName("ds test");
		c.setAccount_list("" + a.getId());
		c = up(c);
		// A pay of 0 skips the payment, leaving the account unable to pay for a service, as
		// remoteAgentBlockPermitAndData needs.
		if (pay != 0) pay(a.getId(), pay);
		return new int[] { c.getId(), a.getId() };
	}

	static void pay(int account, double amount) throws Exception {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("account", "" + account);
		m.put("amount", "" + amount);
		m.put("user_login", "pelvora");
		// System.nanoTime makes each ref_id different, so repeated payments are not seen as
		// duplicates.
		m.put("ref_id", "ds test " + System.nanoTime());
		TestCore.call("changeBalance", new Object[] { m });
	}

	static int ipUnit(String ip, int contract) throws Exception {
		obj4_acctunit u = new obj4_acctunit();
		u.setId(-1);
		u.setUnittype("IP");
		u.setIp(Utils.stringToLong(ip));
		u.setMaskbits(32);
		u.setOwning_contract(contract);
		return up(u).getId();
	}

	/** A service on the tariff for the unit: its id. */
	static int service(int[] ca, int unit) throws Exception {
		obj4_service s = new obj4_service();
		s.setId(-1);
		s.setContract_id(ca[0]);
		s.setAccount_id(ca[1]);
		s.setTariff_id(tariff);
		s.setValid_until(1);
		s.setAcctunit_list("" + unit);
		return up(s).getId();
	}

	/** A paying customer with an IP unit on the tariff: the unit's id. */
	static int customer(String ip) throws Exception {
		int[] ca = contract(100);
		int unit = ipUnit(ip, ca[0]);
		service(ca, unit);
		return unit;
	}

	static Vector<obj4_unidata> ds(String cmd, int id, obj4_unidata... p) throws Exception {
		// Every ds_cmd call passes "en" and its parameters as a Vector, and the XML answer is read
		// back through fromXML.
		return TestCore.fromXML(TestCore.call("ds_cmd", new Object[] { cmd, id, "en", new Vector<obj4_unidata>(Arrays.asList(p)) }));
	}

	/** A new data source of the class, set to key, value, ... and started: its id. */
	static int started(String cls, String... kv) throws Exception {
		obj4_unidata n = new obj4_unidata();
		n.setMod_name(cls + ".class");
		// The answer to "new" carries the new data source's id in its first element's mod_key.
		int id = Integer.parseInt(ds("new", 0, n).get(0).getMod_key());
		// The pairs are counted by integer division, so a trailing key with no value is dropped.
		obj4_unidata[] p = new obj4_unidata[kv.length / 2];
		for (int i = 0; i < p.length; i++)
			p[i] = ud(kv[2 * i], kv[2 * i + 1]);
		ds("set_cfg", id, p);
		// The start must answer with RUNNING; otherwise the test stops here, before any traffic is
		// sent.
		assertEquals("RUNNING", ds("start", id).get(0).getAttribute_name());
		return id;
	}

	static String status(int id, String key) throws Exception {
		// Scans the status list for the key and returns null when none matches.
		for (obj4_unidata u : ds("status", id))
			if (key.equals(u.getAttribute_name())) return u.getAttribute_value();
		return null;
	}

	static long sql(String q, Object... a) throws Exception {
		try (Connection c = TestCore.sql(); PreparedStatement st = c.prepareStatement(q)) {
			for (int i = 0; i < a.length; i++)
				st.setObject(i + 1, a[i]);
			ResultSet rs = st.executeQuery();
			// Returns the first column of the first row as a long, or 0 when the query gives no
			// rows.
			return rs.next() ? rs.getLong(1) : 0;
		}
	}

	/** Bytes of this run's monitor rows of the data source and unit. */
	static long monitored(int ds, int unit) throws Exception {
		// coalesce turns the empty sum into 0, so a test waiting for an exact byte count sees 0
		// rather than null before rows arrive.
		return sql("select coalesce(sum(bytes),0) from monitor where ds_id=? and acctunit_id=? and ts>=from_unixtime(?)", ds, unit, t0);
	}

	static void waitFor(int seconds, Callable<Boolean> c) throws Exception {
		// Polls every 100 ms, so 10 seconds means up to 100 tries. The final assertTrue calls the
		// condition once more and fails the test if it still does not hold.
		for (int i = 0; i < seconds * 10 && !c.call(); i++)
			Thread.sleep(100);
		assertTrue(c.call());
	}

	static void send(DatagramSocket s, byte[] d, int port) throws Exception {
		s.send(new DatagramPacket(d, d.length, InetAddress.getByName("127.0.0.1"), port));
	}

	static void send(byte[] d, int port) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			send(s, d, port);
		}
	}

	static int ip(String s) {
		return (int) Utils.stringToLong(s);
	}

	/** A NetFlow v5 datagram of UDP flows {src, dst, octets}. */
	public static byte[] netflow(int seq, long[]... flows) {
		// A 24-byte header plus 48 bytes per flow; two flows make 120 bytes.
		ByteBuffer b = ByteBuffer.allocate(24 + 48 * flows.length);
		b.putShort((short) 5).putShort((short) flows.length).putInt(1000).putInt((int) (System.currentTimeMillis() / 1000)).putInt(0).putInt(seq).putInt(0);
		// Each flow's octet count comes from f[2], and the protocol byte 17 marks it as UDP.
		for (long[] f : flows)
			b.putInt((int) f[0]).putInt((int) f[1]).putLong(0).putInt(1).putInt((int) f[2]).putLong(0)
					.putShort((short) 1000).putShort((short) 2000).putShort((short) 0).put((byte) 17).put((byte) 0).putLong(0);
		return b.array();
	}

	/** An sFlow v5 datagram: a flow sample with one raw Ethernet header and a generic interface counter sample. */
	public static byte[] sflow() {
		ByteBuffer b = ByteBuffer.allocate(240);
		b.putInt(5).putInt(1).putInt(ip("127.0.0.1")).putInt(0).putInt(1).putInt(1000).putInt(2);
		b.putInt(3).putInt(84).putInt(1).putInt(0).putInt(1).putInt(100).putInt(100).putInt(0).putInt(0).putInt(1).putInt(0).putInt(2).putInt(1);
		b.putInt(1).putInt(32).putInt(1).putInt(64).putInt(0).putInt(16).put(new byte[] { 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 1, 8, 0, 0, 0 });
		b.putInt(4).putInt(112).putInt(1).putInt(0).putInt(1).putInt(1).putInt(1).putInt(88).putInt(1);
		return b.array();
	}

	/** A RemoteAgent message of the type, with this body after the 8-byte header, hashed with the password. */
	public static byte[] agent(int type, byte[] body) {
		UDPMessage m = new UDPMessage(8 + body.length);
		m.setVersion(2);
		m.setLength();
		m.setMessageType(type);
		m.setData(body, body.length, 8);
		m.addHash(PW);
		return m.getBytes();
	}

	/** Waits for the agent's block/permit message (type 5) with the flag (1 permit, 2 block, 3 not found) for the IP. */
	static void feedback(DatagramSocket s, int flag, String ip) throws Exception {
		byte[] d = new byte[1500];
		while (true) {
			DatagramPacket p = new DatagramPacket(d, d.length);
			s.receive(p);
			UDPMessage m = new UDPMessage(Arrays.copyOf(d, p.getLength()));
			assertEquals(m.getHashValue(), m.calculateHash(PW));
			// Any other message is skipped. The caller's socket timeout ends the loop with an
			// exception if the wanted message never comes, and the hash of every message is
			// checked first.
			if (m.getMessageType() == 5 && d[8] == flag && ByteBuffer.wrap(d).getInt(9) == ip(ip)) return;
		}
	}

	@Test
	public void everyDatasourceClassIsListed() throws Exception {
		Set<String> types = new TreeSet<String>();
		for (obj4_unidata u : ds("info", 0))
			if ("-1".equals(u.getMod_key())) types.add(u.getMod_name());
		assertEquals(new TreeSet<String>(List.of("FreeRadiusDatasource.class", "JPcapLocalDatasource.class", "LocalJustRadius.class", "Netflow5Datasource.class",
				"RemoteAgentDatasource.class", "SflowDatasource.class", "SnmpDatasource.class")), types);
	}

	@Test
	public void netflow5() throws Exception {
		int unit = customer("127.0.5.1");
		int ds = started("Netflow5Datasource", "listen_at", "127.0.0.1", "port", "20571", "accept_from", "127.0.0.1");
		send(netflow(1, new long[] { ip("127.0.9.9"), ip("127.0.5.1"), 3000 }, new long[] { ip("127.0.5.1"), ip("127.0.9.9"), 1000 }), 20571);
		waitFor(10, () -> monitored(ds, unit) == 4000);
		assertEquals("2", status(ds, "flows_in"));
	}

	@Test
	public void sflowCounters() throws Exception {
		int ds = started("SflowDatasource", "listen_at", "127.0.0.1", "port", "20572", "accept_from", "127.0.0.1");
		send(sflow(), 20572);
		// The one datagram should count 2 in flows_in.
		waitFor(10, () -> "2".equals(status(ds, "flows_in")));
		assertEquals("1", status(ds, "packets_in"));
	}

	@Test
	public void remoteAgentBlockPermitAndData() throws Exception {
		int ds = started("RemoteAgentDatasource", "listen_at", "127.0.0.1", "port", "20573", "accept_from", "127.0.0.1", "password", PW);
		try (DatagramSocket a = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			// With the 10-second timeout, a missing reply fails the test instead of blocking it.
			a.setSoTimeout(10000);
			// registration: can block, name "agent1"
			send(a, agent(1, ByteBuffer.allocate(34).putShort((short) 1).put("agent1".getBytes()).array()), 20573);
			byte[] d = new byte[100];
			a.receive(new DatagramPacket(d, d.length));
			assertEquals(2, d[7]);
			// a service the account cannot pay is blocked, a payment permits it
			int[] ca = contract(0);
			int unit = ipUnit("127.0.7.1", ca[0]);
			service(ca, unit);
			feedback(a, 2, "127.0.7.1");
			pay(ca[1], 10);
			feedback(a, 1, "127.0.7.1");
			// data: one record of the unit, one of an unknown address, which is answered "not found"
			ByteBuffer b = ByteBuffer.allocate(49).put((byte) 1);
			b.put((byte) 1).putShort((short) 2).put((byte) 2).putInt(2000).put((byte) 3).putInt(ip("127.0.9.9")).put((byte) 4).putInt(ip("127.0.7.1")).put((byte) 130).putInt(1).put((byte) 128);
			b.put((byte) 1).putShort((short) 1).put((byte) 2).putInt(500).put((byte) 3).putInt(ip("127.0.9.8")).put((byte) 4).putInt(ip("127.0.9.7")).put((byte) 130).putInt(2).put((byte) 128);
			send(a, agent(3, b.array()), 20573);
			feedback(a, 3, "127.0.9.8");
			// Only the first record belongs to the unit, so exactly 2000 bytes are expected.
			waitFor(10, () -> monitored(ds, unit) == 2000);
			assertEquals("0", status(ds, "lost_records"));
			assertEquals("1", status(ds, "connected_agents"));
		}
	}

	@Test
	public void snmpPortOctets() throws Exception {
		// Skipped unless snmpd is installed and the test runs as root.
		Assume.assumeTrue("snmpd and root needed", new File("/usr/sbin/snmpd").exists() && "root".equals(System.getProperty("user.name")));
		File conf = File.createTempFile("snmpd", ".conf");
		Files.write(conf.toPath(), "rocommunity pelvora4test 127.0.0.1\n".getBytes());
		Process snmpd = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-C", "-c", conf.getPath(), "-Ln", "udp:127.0.0.1:161").start();
		// The hook stops snmpd even when the JVM exits before the finally block runs.
		Runtime.getRuntime().addShutdownHook(new Thread(snmpd::destroy));
		try {
			int ds = started("SnmpDatasource", "poll_int", "30");
			obj4_snmpdevice d = new obj4_snmpdevice();
			d.setId(-1);
			d.setName("localhost");
			d.setIpaddr(Utils.stringToLong("127.0.0.1"));
			d.setVersion(1);
			d.setEnabled(true);
			d.setCommunity("pelvora4test");
			int id = up(d).getId();
			Thread.sleep(500);
			d = (obj4_snmpdevice) TestCore.call("snmpPopulateIfTable", id);
			obj4_unidata lo = null;
			for (obj4_unidata p : d.ports)
				if ("lo".equals(p.getMod_key())) lo = p;
			int[] ca = contract(100);
			obj4_unidata req = new obj4_unidata();
			req.setId(lo.getId());
			// The request pairs the port's id with the contract id, which goes in mod_key as text.
			req.setMod_key("" + ca[0]);
			d = (obj4_snmpdevice) TestCore.call("snmpCreateAcctUnits", new Object[] { id, new Vector<obj4_unidata>(List.of(req)) });
			int unit = -1;
			for (obj4_unidata p : d.ports)
				if (p.getId() == lo.getId()) unit = Integer.parseInt(p.getAttribute_value().split(" ")[0]);
			service(ca, unit);
			// a new start polls at once for the counters' base, the octets since come one interval later
			ds("stop", ds);
			ds("start", ds);
			// Ten 1000-byte datagrams to a loopback port: 10 000 bytes of payload, which the added
			// headers push past the 10 000 the wait needs.
			for (int i = 0; i < 10; i++)
				send(new byte[1000], 20574);
			final int u = unit;
			waitFor(60, () -> monitored(ds, u) > 10000);
			assertEquals("1", status(ds, "devices_responding"));
		} finally {
			snmpd.destroy();
		}
	}

	@Test
	public void captureOnLo() throws Exception {
		boolean pcap;
		try {
			// findAllDevs must return 0. Any Throwable, such as a missing native library, makes
			// the test skip instead of fail.
			pcap = "root".equals(System.getProperty("user.name")) && Pcap.findAllDevs(new ArrayList<>(), new StringBuilder()) == 0;
		} catch (Throwable e) {
			pcap = false;
		}
		Assume.assumeTrue("root and libpcap needed", pcap);
		int unit = customer("127.0.0.1");
		int ds = started("JPcapLocalDatasource", "iface", "lo", "rule", "udp and port 20575");
		// a flow is handed on once it has been active for over a minute
		try (DatagramSocket s = new DatagramSocket()) {
			for (int i = 0; i < 3; i++)
				send(s, new byte[100], 20575);
			// Three packets start the flow, and the fourth comes after it has been active over a
			// minute.
			Thread.sleep(61000);
			send(s, new byte[100], 20575);
		}
		// Each packet counts 128 bytes: 100 of payload plus 8 of UDP header and 20 of IPv4 header,
		// so 4 × 128 = 512.
		waitFor(10, () -> monitored(ds, unit) == 4 * 128);
		assertEquals("4", status(ds, "packets_in"));
		// stopped, then deleted (which stops it again)
		assertEquals("STOPPED", ds("stop", ds).get(0).getAttribute_name());
		assertEquals("STOPPED", ds("delete", ds).get(0).getAttribute_name());
		// After the delete, get_cfg finds no configuration for the id.
		assertTrue(ds("get_cfg", ds).isEmpty());
	}

	@Test
	public void trafficChargeMovesBalance() throws Exception {
		int[] ca = contract(100);
		int se = service(ca, ipUnit("127.0.6.1", ca[0]));
		started("Netflow5Datasource", "listen_at", "127.0.0.1", "port", "20576", "accept_from", "127.0.0.1");
		// 3 × MB is 3 145 728 octets, which the utilization row must show as service_volume for
		// traffic-in.
		send(netflow(1, new long[] { ip("127.0.9.9"), ip("127.0.6.1"), 3 * MB }), 20576);
		// the billing timer stores the utilization and charges it within 40 s of the core's start, then every 30 s
		waitFor(100, () -> sql("select count(*) from utilization where service_id=? and period>=from_unixtime(?)", se, t0) > 0);
		assertEquals(3 * MB, sql("select service_volume from utilization where service_id=? and service_key='traffic-in' and period>=from_unixtime(?)", se, t0));
		// The balance is read from the account collection, which fromXML returns.
		collection<obj4_account> accounts = TestCore.fromXML(TestCore.call("collection_subset", new Object[] { "", 1, 1000, "account" }));
		// 100 paid, less the fee 1, less 3 Mbytes at 2
		assertEquals(93, accounts.getById(ca[1]).getBalance(), 0.001);
	}
}
