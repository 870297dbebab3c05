/*
 * Tests the DHCP service end to end. It stores a pool over RPC, points the service at a free local
 * UDP port, and sends it hand-built DHCP datagrams through exchange. The fields client and port
 * are set in the test before any exchange and are read by it. DISCOVER, REQUEST, relayed requests
 * and lease clearing run in that order, because each later check counts the lease the REQUEST
 * made. Small helpers build the service settings and the lease commands.
 */
package com.pelvora.pelvora4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_dhcppool;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Vector;

import org.junit.Test;

/**
 * Drives the core's DHCP service, set up over RPC as the web admin does, with DHCP datagrams
 * over UDP on 127.0.0.1.
 */
public class DHCPServiceEngineTest {
	/**
	 * Set by the test before the first exchange call; the receive timeout set on it turns an
	 * unanswered request into a SocketTimeoutException.
	 */
	private DatagramSocket client;
	private int port;

	@Test
	public void discoverRequestRelayClear() throws Exception {
		pelvora4 n4 = TestCore.start();
		obj4_dhcppool pool = new obj4_dhcppool();
		pool.setId(-1);
		pool.setEnabled(true);
		pool.setRange_begin(Utils.stringToLong("10.9.0.10"));
		pool.setRange_end(Utils.stringToLong("10.9.0.20"));
		// The pool runs from .10 to .20, which is 11 addresses, and .10 is excluded, so the first
		// OFFER should be .11.
		pool.setExcluded("10.9.0.10");
		pool.setIp_mask(Utils.stringToLong("255.255.255.0"));
		pool = TestCore.fromXML(TestCore.call("update_element", pool));

		// Binding to port 0 gets a port the system reports free; the probe is closed so the DHCP
		// service can bind that port itself.
		DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		port = probe.getLocalPort();
		probe.close();
		TestCore.call("dhcpservice_config", new Object[] { settings("active", "true", "address", "127.0.0.1:" + port, "lease_duration", "600", "allowed_relays", "10.1.1.1") });
		// The pause gives the service time to bind its socket before the first DISCOVER is sent.
		Thread.sleep(500);
		client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		client.setSoTimeout(2000);

		// DISCOVER gets an OFFER of the first address not excluded
		ByteBuffer r = exchange(1, 0, 0);
		// Byte 242 is the value of the first option; the reply is expected to carry the message
		// type there, with 2 meaning OFFER.
		assertEquals(2, r.get(242));
		// yiaddr is at offset 16; masking with 0xFFFFFFFFL keeps the address unsigned before it is
		// converted to text.
		assertEquals("10.9.0.11", Utils.longToString(r.getInt(16) & 0xFFFFFFFFL));

		// REQUEST gets an ACK and the lease is listed
		r = exchange(3, 0, Utils.stringToLong("10.9.0.11"));
		assertEquals(5, r.get(242));
		Vector<obj4_unidata> leases = leases(pool, "get_leases");
		assertEquals(1, leases.size());
		assertEquals("10.9.0.11", leases.get(0).getMod_name());
		assertEquals("02:00:00:00:00:01", leases.get(0).getMod_key());
		collection<obj4_dhcppool> pools = TestCore.fromXML(TestCore.call("collection_subset", new Object[] { "", 1, 10, "dhcppool" }));
		// The usage is leased over the range size: 1 lease of the 11 addresses from .10 to .20
		// gives "1/11", with the excluded .10 still counted.
		assertEquals("1/11", pools.getById(pool.getId()).getPool_usage());

		// a request relayed by 127.0.0.1, not an allowed relay, is ignored
		try {
			exchange(1, Utils.stringToLong("127.0.0.1"), 0);
			fail("relayed request answered");
		} catch (SocketTimeoutException e) {
		}
		// once 127.0.0.1 is allowed, the relayed DISCOVER is answered
		TestCore.call("dhcpservice_config", new Object[] { settings("allowed_relays", "10.1.1.1, 127.0.0.1") });
		assertEquals(2, exchange(1, Utils.stringToLong("127.0.0.1"), 0).get(242));

		// clear_all_leases answers with the remaining leases, which should be none, and get_leases
		// then confirms this.
		assertEquals(0, leases(pool, "clear_all_leases").size());
		assertEquals(0, leases(pool, "get_leases").size());
		client.close();
		n4.stop();
	}

	private ByteBuffer exchange(int type, long giaddr, long requested) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(300);
		// op 1 (request), hardware type 1 with a 6-byte address, 0 hops, then the xid 0x1234 at
		// offset 4 and giaddr at offset 24.
		b.put(new byte[] { 1, 1, 6, 0 }).putInt(0x1234).putInt(24, (int) giaddr);
		b.position(28);
		// The client hardware address 02:00:00:00:00:01 at offset 28 becomes the lease key; the
		// DHCP magic cookie sits at 236 and options start at 240.
		b.put(new byte[] { 2, 0, 0, 0, 0, 1 }).putInt(236, 0x63825363).position(240);
		b.put(new byte[] { 53, 1, (byte) type });
		// Option 50, the requested address, is added only for a non-zero address, so a DISCOVER
		// carries just the message type.
		if (requested != 0) b.put((byte) 50).put((byte) 4).putInt((int) requested);
		b.put((byte) 255);
		client.send(new DatagramPacket(b.array(), 300, InetAddress.getByName("127.0.0.1"), port));
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		client.receive(p);
		// The reply must echo the xid 0x1234, which ties it to this request.
		assertEquals(0x1234, ByteBuffer.wrap(p.getData()).getInt(4));
		// Only the received length is wrapped, so the reply's offsets and limit match the
		// datagram.
		return ByteBuffer.wrap(p.getData(), 0, p.getLength());
	}

	private static Vector<obj4_unidata> settings(String... kv) {
		Vector<obj4_unidata> v = new Vector<obj4_unidata>();
		// Keys and values come in pairs; an odd-length list throws ArrayIndexOutOfBoundsException
		// on its last key.
		for (int i = 0; i < kv.length; i += 2) {
			obj4_unidata ud = new obj4_unidata();
			ud.setMod_name("dhcp");
			ud.setMod_key("server");
			ud.setAttribute_name(kv[i]);
			ud.setAttribute_value(kv[i + 1]);
			v.add(ud);
		}
		return v;
	}

	@SuppressWarnings("unchecked")
	private static Vector<obj4_unidata> leases(obj4_dhcppool pool, String command) throws Exception {
		obj4_unidata ud = new obj4_unidata();
		// The pool id goes in mod_name as text and the command in mod_key; the answer is the
		// pool's lease list.
		ud.setMod_name("" + pool.getId());
		ud.setMod_key(command);
		return (Vector<obj4_unidata>) TestCore.call("dhcpleases_cmd", ud);
	}
}
