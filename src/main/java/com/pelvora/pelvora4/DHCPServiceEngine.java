package com.pelvora.pelvora4;

import com.pelvora.pelvora4.structures.DashBoardInfo;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.EngineThread;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.AuthInfoState;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_dhcppool;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * DHCP server on UDP. Answers DISCOVER, REQUEST and RELEASE with addresses of the enabled DHCP pools
 * and keeps the leases in memory. Settings are the Unidata rows "dhcp"/"server".
 */
public class DHCPServiceEngine extends EngineThread {
	static Logger logger = Logger.getLogger(DHCPServiceEngine.class);
	/**
	 * The DHCP magic cookie that follows the 236-byte BOOTP header; a packet without it at offset
	 * 236 is ignored.
	 */
	private static final int MAGIC = 0x63825363;
	/**
	 * Message type values as carried in option 53.
	 */
	private static final int DISCOVER = 1, OFFER = 2, REQUEST = 3, ACK = 5, NAK = 6, RELEASE = 7;

	private Database db;
	public boolean dhcp_server_active = false;
	private boolean option82_enabled;
	private long lease_duration; // seconds
	private String address, allowed_relays;
	private volatile DatagramSocket socket;
	private InetAddress host;
	private long requests;
	/**
	 * Holds both pending offers and bound leases, keyed by IP; a client's lease is found by
	 * scanning for its key.
	 */
	private Map<Long, Lease> leases = new HashMap<Long, Lease>(); // by IP

	public DHCPServiceEngine(Database database) {
		super("dhcp", database);
		logger.info("Init DHCPServiceEngine ...");
		db = database;
		db.map_dhcp = this;
		loadCfg();
	}

	private String cfg(String name, String def) {
		// Unidata rows are looked up by mod_name, mod_key and attribute_name run together, e.g.
		// "dhcp" + "server" + "active".
		obj4_unidata ud = db.cfg.Unidata.get("dhcpserver" + name);
		return ud != null && ud.getAttribute_value() != null ? ud.getAttribute_value() : def;
	}

	private void loadCfg() {
		dhcp_server_active = "true".equals(cfg("active", "false"));
		option82_enabled = "true".equals(cfg("option82_enabled", "false"));
		lease_duration = Utils.safeParseLong(cfg("lease_duration", ""), 0);
		// A missing, unparsable, zero or negative lease time falls back to one hour.
		if (lease_duration <= 0) lease_duration = 3600;
		address = cfg("address", "0.0.0.0:67");
		allowed_relays = cfg("allowed_relays", "");
	}

	/** Stores the "dhcp"/"server" rows given and applies them; returns the status rows. */
	public Vector<obj4_unidata> setCfg(Vector<obj4_unidata> param) {
		String old = address;
		synchronized (db.cfg) {
			for (obj4_unidata ud : param)
				if ("dhcp".equals(ud.getMod_name()) && "server".equals(ud.getMod_key()))
					RPCBridgeEngine.update_unidata(db.cfg.Unidata, ud);
			loadCfg();
		}
		if (!address.equals(old)) closeSocket(); // loop() listens again on the new address
		Vector<obj4_unidata> ret = new Vector<obj4_unidata>();
		ret.add(row("dhcp", "status", "requests", "" + requests));
		ret.add(row("dhcp", "status", "leases", "" + bound(0)));
		return ret;
	}

	@Override
	public void loop() {
		// If opening fails, open() turns the server off, so it is not retried on every pass until
		// the settings change.
		if (dhcp_server_active && socket == null) open();
		// The loop works on a local copy, so a closeSocket() from setCfg ends it through
		// isClosed() instead of a null socket.
		DatagramSocket s = socket;
		byte[] buf = new byte[1500];
		while (s != null && is_running && !s.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
				handle(s, p);
			} catch (SocketTimeoutException e) {
				// The 200 ms receive timeout ends the pass, so expiry and setting changes take
				// effect even with no traffic.
				break;
			} catch (Exception e) {
				logger.debug("DHCP: " + e);
			}
		}
		expire();
		// While active, the socket stays open between passes.
		if (!dhcp_server_active || !is_running) closeSocket();
	}

	/** The address setting is "host[:port]", port 67 by default. */
	private void open() {
		try {
			int c = address.lastIndexOf(':');
			host = InetAddress.getByName(c < 0 ? address : address.substring(0, c));
			DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, c < 0 ? 67 : Integer.parseInt(address.substring(c + 1))));
			s.setBroadcast(true);
			s.setSoTimeout(200);
			socket = s;
			logger.info("DHCP server listens on " + address);
		} catch (Exception e) {
			logger.error("DHCP server cannot listen on " + address + ": " + e);
			dhcp_server_active = false;
		}
	}

	private synchronized void closeSocket() {
		if (socket != null) socket.close();
		socket = null;
	}

	private synchronized void handle(DatagramSocket s, DatagramPacket p) throws IOException {
		byte[] d = p.getData();
		ByteBuffer b = ByteBuffer.wrap(d, 0, p.getLength());
		// 240 bytes is the fixed header plus the cookie; only op 1 (a client request) is answered.
		if (p.getLength() < 240 || d[0] != 1 || b.getInt(236) != MAGIC) return;
		// Masked to read the 32-bit addresses as unsigned.
		long ciaddr = b.getInt(12) & 0xFFFFFFFFL, giaddr = b.getInt(24) & 0xFFFFFFFFL;
		// relayed requests are taken only from the allowed relays
		if (giaddr != 0 && !Utils.check_acceptfrom(allowed_relays, Utils.longToString(giaddr))) return;
		requests++;
		Map<Integer, byte[]> opt = new HashMap<Integer, byte[]>();
		// Each option is code, length, value. Pad (0) takes one byte and 255 ends the list; the
		// bound keeps a length byte present.
		for (int i = 240; i + 1 < p.getLength() && d[i] != (byte) 255; ) {
			if (d[i] == 0) { i++; continue; }
			opt.put(d[i] & 0xFF, Arrays.copyOfRange(d, i + 2, i + 2 + (d[i + 1] & 0xFF)));
			i += 2 + (d[i + 1] & 0xFF);
		}
		String mac = "";
		// hlen at offset 2, capped at 16, gives the bytes of chaddr at offset 28, e.g.
		// "00:1a:2b:3c:4d:5e".
		for (int i = 0; i < Math.min(d[2] & 0xFF, 16); i++) mac += (i > 0 ? ":" : "") + String.format("%02x", d[28 + i]);
		// with option 82 the client is the MAC on its relay port
		byte[] o82 = option82_enabled ? opt.get(82) : null;
		// The key is the MAC, a space and the option bytes in hex; BigInteger drops leading zero
		// digits.
		String key = o82 == null ? mac : mac + " " + new BigInteger(1, o82).toString(16);
		// Without option 53 the type is 0 and nothing is answered.
		int type = opt.containsKey(53) ? opt.get(53)[0] : 0;
		// The requested address (option 50) if given, else ciaddr, as on a renewal.
		long req = opt.containsKey(50) ? ip(opt.get(50)) : ciaddr;
		Lease l = null;
		// If several leases carry the key, the last one found is used.
		for (Lease x : leases.values()) if (x.key.equals(key)) l = x;
		if (type == DISCOVER) {
			// An existing offer or lease is offered again; a new one may take any free address.
			if (l == null) l = lease(key, mac, giaddr, req, false);
			if (l != null) reply(s, p, OFFER, l, o82);
		} else if (type == REQUEST) {
			if (opt.containsKey(54) && NetworkInterface.getByInetAddress(Utils.longToInetAddr(ip(opt.get(54)))) == null) { // another server's offer
				// A bound lease is kept; only this server's pending offer is withdrawn.
				if (l != null && !l.bound) leases.remove(l.ip);
				return;
			}
			// A REQUEST without an earlier offer gets the requested address or nothing.
			if (l == null) l = lease(key, mac, giaddr, req, true);
			// A NAK when no address can be given or the client asks for one other than its lease.
			if (l == null || l.ip != req) { reply(s, p, NAK, null, o82); return; }
			// Only the first ACK binds; later REQUESTs just extend the lease.
			if (!l.bound) { l.bound = true; bind(l, true); }
			l.since = System.currentTimeMillis();
			// In ms; e.g. 3600 s gives now + 3,600,000.
			l.expires = l.since + lease_duration * 1000;
			reply(s, p, ACK, l, o82);
		} else if (type == RELEASE && l != null && l.ip == ciaddr) {
			drop(l);
		}
	}

	/** A new offer from the first pool that serves the client, the requested address if free. */
	private Lease lease(String key, String mac, long giaddr, long req, boolean exact) {
		obj4_acctunit au = null;
		for (obj4_acctunit a : db.cfg.Acctunit.values())
			if (a.getMacaddr() != null && mac.equals(Utils.macAddressNormalize(a.getMacaddr()))) au = a;
		for (obj4_dhcppool p : db.cfg.Dhcppool.values()) {
			if (!serves(p, giaddr, au, mac)) continue;
			// The requested address is used if this pool has it free; with exact set, no other.
			long ip = free(p, req) ? req : 0;
			// Otherwise the lowest free address of the range.
			for (long i = p.getRange_begin(); ip == 0 && !exact && i <= p.getRange_end(); i++) if (free(p, i)) ip = i;
			// The pool is full for this client; the next pool that serves it is tried.
			if (ip == 0) continue;
			Lease l = new Lease();
			l.ip = ip; l.pool = p.getId(); l.key = key; l.mac = mac; l.au = au;
			l.expires = System.currentTimeMillis() + 60000; // an offer is kept a minute
			leases.put(ip, l);
			return l;
		}
		return null;
	}

	/**
	 * relays: giaddr must be one of them (empty: any); cgroup: the unit's contract must be in it;
	 * policy "known"/"unknown": only clients with/without an accounting unit of this MAC;
	 * use_radius: the MAC must be the user name of an active service, as RADIUS checks it.
	 */
	private boolean serves(obj4_dhcppool p, long giaddr, obj4_acctunit au, String mac) {
		if (!p.getEnabled()) return false;
		if (p.getRelays() != null && p.getRelays().trim().length() > 0 && !Utils.check_acceptfrom(p.getRelays(), Utils.longToString(giaddr))) return false;
		obj4_contract c = au == null ? null : db.cfg.Contract.getById(au.getOwning_contract());
		// The contract's parent must be the pool's cgroup.
		if (p.getCgroup() != 0 && (c == null || c.getParent() != p.getCgroup())) return false;
		if ("known".equals(p.getPolicy()) && au == null || "unknown".equals(p.getPolicy()) && au != null) return false;
		obj4_service s = p.getUse_radius() ? db.getServiceByUserPassword(mac, null, true) : null;
		return !p.getUse_radius() || s != null && "ACTIVE".equals(Utils.getServiceBlockingState(s));
	}

	/** excluded: addresses, subnets "a.b.c.d/n" or ranges "a-b", separated by spaces, commas or ';'. */
	private boolean free(obj4_dhcppool p, long ip) {
		// Zero, outside the range, or already offered or leased is never free.
		if (ip == 0 || ip < p.getRange_begin() || ip > p.getRange_end() || leases.containsKey(ip)) return false;
		if (p.getExcluded() != null) for (String t : p.getExcluded().split("[ ,;]+")) {
			int i = t.indexOf('-');
			// "a-b" is an inclusive range; any other token is an address or subnet.
			if (i > 0 ? ip >= Utils.stringToLong(t.substring(0, i)) && ip <= Utils.stringToLong(t.substring(i + 1))
					: Utils.check_acceptfrom(t, Utils.longToString(ip))) return false;
		}
		return true;
	}

	/** Replies to the relay, else to the sender's address or, if it has none, by broadcast; to the sender's port. */
	private void reply(DatagramSocket s, DatagramPacket p, int type, Lease l, byte[] o82) throws IOException {
		ByteBuffer r = ByteBuffer.allocate(576);
		// Keeps the first 44 bytes (header through chaddr), sets op 2 (reply), yiaddr and the
		// cookie; options start at 240. A NAK carries yiaddr 0.
		r.put(p.getData(), 0, 44).put(0, (byte) 2).putInt(16, l == null ? 0 : (int) l.ip).putInt(236, MAGIC).position(240);
		obj4_dhcppool pool = l == null ? null : db.cfg.Dhcppool.getById(l.pool);
		long giaddr = r.getInt(24) & 0xFFFFFFFFL, mask = pool == null ? 0 : pool.getIp_mask();
		// the pool's subnet broadcast leaves by its own interface
		InetAddress to = giaddr != 0 ? Utils.longToInetAddr(giaddr) : !p.getAddress().isAnyLocalAddress() ? p.getAddress()
				: Utils.longToInetAddr(mask != 0 ? l.ip | ~mask & 0xFFFFFFFFL : 0xFFFFFFFFL);
		opt(r, 53, new byte[] { (byte) type });
		opt(r, 54, ips(serverId(to)));
		// The lease time in seconds, as 4 bytes in network order.
		if (l != null) opt(r, 51, ByteBuffer.allocate(4).putInt((int) lease_duration).array());
		if (pool != null) {
			opt(r, 1, ips(pool.getIp_mask()));
			opt(r, 3, ips(pool.getIp_gateway()));
			// Zero addresses are left out, and an option with none is not sent.
			opt(r, 6, ips(pool.getIp_dns1(), pool.getIp_dns2(), pool.getIp_dns3()));
			opt(r, 44, ips(pool.getIp_wins1(), pool.getIp_wins2()));
			if (pool.getIp_domain() != null) opt(r, 15, pool.getIp_domain().getBytes("US-ASCII"));
		}
		if (o82 != null) opt(r, 82, o82);
		r.put((byte) 255);
		// Padded with zeros to at least 300 bytes.
		s.send(new DatagramPacket(r.array(), Math.max(300, r.position()), to, p.getPort()));
	}

	/** The server identifier: the listen address, or the local address a reply to "to" leaves from. */
	private long serverId(InetAddress to) {
		if (!host.isAnyLocalAddress()) return Utils.inetAddrToLong(host);
		try (DatagramSocket t = new DatagramSocket()) {
			t.setBroadcast(true);
			// Connecting a UDP socket sends nothing; it only picks the route and so the local
			// address. On failure 0 is returned and option 54 is left out.
			t.connect(to, 67);
			return Utils.inetAddrToLong(t.getLocalAddress());
		} catch (Exception e) {
			return 0;
		}
	}

	private static void opt(ByteBuffer r, int code, byte[] v) {
		if (v.length > 0) r.put((byte) code).put((byte) v.length).put(v);
	}

	private static byte[] ips(long... a) {
		ByteBuffer b = ByteBuffer.allocate(4 * a.length);
		// Zero addresses are skipped, so the result may be shorter than 4 per argument.
		for (long ip : a) if (ip != 0) b.putInt((int) ip);
		return Arrays.copyOf(b.array(), b.position());
	}

	private static long ip(byte[] v) {
		// Needs at least 4 bytes; a shorter option throws and the packet is dropped by loop().
		return ByteBuffer.wrap(v).getInt() & 0xFFFFFFFFL;
	}

	/** A dynamic accounting unit takes the leased address while the lease lasts. */
	private void bind(Lease l, boolean on) {
		// Only dynamic-IP units take the leased address; others keep theirs.
		if (l.au == null || !l.au.getDynamicip()) return;
		l.au.setIp(on ? l.ip : 0);
		if (db.map_billing != null)
			db.map_billing.billing_notify_datasource(on ? AuthInfoState.LOGIN : AuthInfoState.LOGOUT, l.au, 0, l.ip);
	}

	private void drop(Lease l) {
		leases.remove(l.ip);
		if (l.bound) bind(l, false);
	}

	private synchronized void expire() {
		long now = System.currentTimeMillis();
		// Iterates a copy, as drop() removes from the map. Offers end after a minute, leases after
		// lease_duration.
		for (Lease l : new ArrayList<Lease>(leases.values())) if (l.expires < now) drop(l);
	}

	/** Number of bound leases of the pool, of all pools for 0. */
	private synchronized int bound(int pool) {
		int n = 0;
		for (Lease l : leases.values()) if (l.bound && (pool == 0 || l.pool == pool)) n++;
		return n;
	}

	/** "leased/total" addresses of the pool. */
	public String dhcp_getpoolusage(obj4_dhcppool p) {
		return bound(p.getId()) + "/" + Math.max(0, p.getRange_end() - p.getRange_begin() + 1);
	}

	/**
	 * mod_name is the pool id, mod_key the command: get_leases, clear_one_lease (attribute_name is
	 * the IP) or clear_all_leases. Returns the pool's leases: IP, MAC, unit, lease time in ms.
	 */
	public synchronized Vector<obj4_unidata> dhcpleases_cmd(obj4_unidata cmd) {
		int pool = Utils.safeParseInt(cmd.getMod_name(), 0);
		// get_leases, or any other command, drops nothing.
		for (Lease l : new ArrayList<Lease>(leases.values()))
			if (l.pool == pool && ("clear_all_leases".equals(cmd.getMod_key())
					|| "clear_one_lease".equals(cmd.getMod_key()) && l.ip == Utils.stringToLong(cmd.getAttribute_name())))
				drop(l);
		Vector<obj4_unidata> ret = new Vector<obj4_unidata>();
		for (Lease l : leases.values())
			if (l.pool == pool && l.bound)
				ret.add(row(Utils.longToString(l.ip), l.mac,
						l.au == null ? "" : l.au.getId() + (l.au.getHr() != null ? " " + l.au.getHr() : ""), "" + l.since));
		return ret;
	}

	private static obj4_unidata row(String mod_name, String mod_key, String name, String value) {
		obj4_unidata ud = new obj4_unidata();
		ud.setMod_name(mod_name);
		ud.setMod_key(mod_key);
		ud.setAttribute_name(name);
		ud.setAttribute_value(value);
		return ud;
	}

	@Override
	public void finish() {
		closeSocket();
	}

	@Override
	public Vector<obj4_unidata> getDashBoardInfo() {
		Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
		ud.add(DashBoardInfo.createElement("js_dhcp_requests", "Number of DHCP requests", requests));
		ud.add(DashBoardInfo.createElement("js_dhcp_leases", "Number of DHCP leases", bound(0)));
		return ud;
	}

	private static class Lease {
		long ip, since, expires;
		int pool;
		String key, mac;
		obj4_acctunit au;
		boolean bound;
	}
}
