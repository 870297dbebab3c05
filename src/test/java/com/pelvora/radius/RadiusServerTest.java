package com.pelvora.radius;

import static org.junit.Assert.*;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.NasType;
import com.pelvora.pelvora4.types.UnitType;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_nas;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.radius.service.N4RadiusServerStarter;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HexFormat;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.AccountingRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;

/**
 * N4RadiusServerStarter on UDP 1812/1813 against a core that has a running LocalJustRadius data
 * source, the NAS 127.0.0.1 and two services with VPN logins; a tinyradius client is the NAS.
 */
public class RadiusServerTest {
	/**
	 * Must be the same for the NAS record saved in setup and for every RadiusClient, or the server
	 * cannot verify the packets.
	 */
	private static final String SECRET = "testing123";
	private static final long MB = 1024 * 1024;
	/**
	 * Id of the service behind the "acct" login, set in setup and used to select its utilization
	 * and operation rows.
	 */
	private static int accountingService;

	@BeforeClass
	public static void start() throws Exception {
		TestCore.start();
		// none is the empty argument list for data source commands; type carries only the class
		// name of the data source to create.
		Vector<obj4_unidata> none = new Vector<obj4_unidata>(), type = new Vector<obj4_unidata>();
		type.add(ud("LocalJustRadius.class", null, null, null));
		TestCore.call("ds_cmd", new Object[] { "new", 0, "en", type });
		// Lists the data sources and starts each one whose value is "LocalRadius", using its
		// mod_key as the data source id.
		for (obj4_unidata u : TestCore.<Vector<obj4_unidata>> fromXML(TestCore.call("ds_cmd", new Object[] { "info", 0, "en", none })))
			if ("LocalRadius".equals(u.getAttribute_value()))
				TestCore.call("ds_cmd", new Object[] { "start", Integer.parseInt(u.getMod_key()), "en", none });
		obj4_nas nas = new obj4_nas();
		nas.setId(-1);
		nas.setName("NAS");
		nas.setIpaddr(Utils.stringToLong("127.0.0.1"));
		nas.setSecret(SECRET);
		nas.setEnabled(true);
		nas.setType(NasType.VPNServer.name());
		TestCore.call("update_element", nas);
		// the login and password of RFC 2759's MS-CHAPv2 example
		service("PeriodicFeeRateLimit", "10.0.0.5", "User", "clientPass", "upload_rate", "512", "download_rate", "1024");
		// Charged at 2 for each Mbyte downloaded, which gives the expected cost of 6 for the 3
		// Mbytes of the accounting test.
		accountingService = service("PeriodicFeeIncludedVolume", "10.0.0.6", "acct", "acctpass", "price_down", "2");
		File settings = File.createTempFile("radius", ".properties");
		// The server is told only the core's RPC port; the file is written before main reads it.
		Files.write(settings.toPath(), ("radius.rpc.remote.port=" + TestCore.RPC_PORT).getBytes());
		N4RadiusServerStarter.main(new String[] { settings.getPath() });
	}

	@Test
	public void papChapAndMsChapV2LoginsGetTheServiceAttributes() throws Exception {
		RadiusClient nas = new RadiusClient("127.0.0.1", SECRET);
		for (String protocol : new String[] { AccessRequest.AUTH_PAP, AccessRequest.AUTH_CHAP }) {
			RadiusPacket r = nas.authenticate(access("clientPass", protocol));
			// The protocol is the assertion message, so a failure says whether PAP or CHAP broke.
			assertEquals(protocol, RadiusPacket.ACCESS_ACCEPT, r.getPacketType());
			assertEquals("10.0.0.5", r.getAttributeValue("Framed-IP-Address"));
			// Comes from the "timeout" setting that service() stores on the service.
			assertEquals("7200", r.getAttributeValue("Session-Timeout"));
			assertEquals("3600", r.getAttributeValue("Acct-Interim-Interval"));
			assertArrayEquals(new byte[] { 0, 0, 2, 0 }, vendor(r, 10055, 1));
			assertArrayEquals(new byte[] { 0, 0, 4, 0 }, vendor(r, 10055, 2));
			// The password differs from "clientPass" only in the case of one letter, so the
			// comparison is case-sensitive.
			assertEquals(RadiusPacket.ACCESS_REJECT, nas.authenticate(access("clientpass", protocol)).getPacketType());
		}

		// MS-CHAPv2 as in RFC 2759 9.2 (tinyradius cannot encode it); a wrong NT-Response is rejected
		String peerChallengeAndNtResponse = "21402324255E262A28295F2B3A337C7E000000000000000082309ECD8D708B5EA08FAA3981CD83544233114A3D85D6D";
		// communicate sends the packet as built, bypassing the protocol encoding that authenticate
		// applies. The constant lacks its last hex digit: with "F" it makes 96 digits, which is 48
		// bytes, while "E" changes the last byte, giving a wrong response that must be rejected.
		RadiusPacket r = nas.communicate(msChapV2(peerChallengeAndNtResponse + "F"), nas.getAuthPort());
		assertEquals(RadiusPacket.ACCESS_ACCEPT, r.getPacketType());
		// A fixed expected value is possible only because the request repeats the example's inputs
		// exactly.
		assertEquals("\1S=407A5589115FD0D6209F510FE9C04566932CDA56", new String(vendor(r, 311, 26)));
		assertEquals(34, vendor(r, 311, 16).length);
		assertEquals("10.0.0.5", r.getAttributeValue("Framed-IP-Address"));
		assertEquals(RadiusPacket.ACCESS_REJECT, nas.communicate(msChapV2(peerChallengeAndNtResponse + "E"), nas.getAuthPort()).getPacketType());

		// a NAS the server does not know (127.0.0.2) gets no answer
		RadiusClient stranger = new RadiusClient("127.0.0.1", SECRET) {
			@Override
			protected DatagramSocket getSocket() throws SocketException {
				DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0));
				s.setSoTimeout(500);
				return s;
			}
		};
		// With one try and a 500 ms timeout the missing answer turns quickly into the IOException
		// the test expects.
		stranger.setRetryCount(1);
		try {
			stranger.authenticate(access("clientPass", AccessRequest.AUTH_PAP));
			fail("answered an unknown NAS");
		} catch (IOException e) {
		}
	}

	@Test
	public void accountingStartInterimStopBecomeUsageAndCharges() throws Exception {
		// The current time cut to whole seconds, less one second: 12:00:05.700 becomes
		// 12:00:04.000, so rows stamped at second precision from now on still satisfy ts>=since.
		Timestamp since = new Timestamp(System.currentTimeMillis() / 1000 * 1000 - 1000);
		RadiusClient nas = new RadiusClient("127.0.0.1", SECRET);
		// The three packets share Acct-Session-Id "1" and carry cumulative octets: 0, then 1 MB,
		// then 3 MB in total.
		nas.account(accounting(AccountingRequest.ACCT_STATUS_TYPE_START, 0));
		nas.account(accounting(AccountingRequest.ACCT_STATUS_TYPE_INTERIM_UPDATE, MB));
		nas.account(accounting(AccountingRequest.ACCT_STATUS_TYPE_STOP, 3 * MB));

		// the session start is logged for the unit
		assertEquals(1, sum("select count(*) from extactionlog where unit_ip=? and ts>=?", Utils.stringToLong("10.0.0.6"), since), 0);
		// the 3 Mbytes downloaded are counted and charged at 2 a Mbyte on the billing sync (every 30 s)
		double volume = 0;
		// Polls up to 90 times, once a second, stopping at the first non-zero sum; the sleep sits
		// in the update clause, so the first query runs at once.
		for (int i = 0; i < 90 && volume == 0; i++, Thread.sleep(1000))
			volume = sum("select sum(service_volume) from utilization where service_id=? and service_key='traffic-in' and period>=?", accountingService, since);
		// 3 MB, not 0+1+3 = 4 MB: the server counts the session's cumulative total, not the sum of
		// the packets.
		assertEquals(3 * MB, volume, 0);
		// 3 Mbytes at price_down 2 give a cost of 6.
		assertEquals(6, sum("select sum(service_cost) from utilization where service_id=? and period>=?", accountingService, since), 0.001);
		// The charge appears as one or more operations totalling -6, matched by a description that
		// ends with this service's id.
		assertEquals(-6, sum("select sum(amount) from operation where descr like ? and ts>=?", "Traffic,%service: " + accountingService, since), 0.001);
	}

	/**
	 * Builds one setting row; null arguments leave those fields null.
	 */
	private static obj4_unidata ud(String mod_name, String mod_key, String name, String value) {
		obj4_unidata u = new obj4_unidata();
		u.setMod_name(mod_name);
		u.setMod_key(mod_key);
		u.setAttribute_name(name);
		u.setAttribute_value(value);
		return u;
	}

	/** A service on a new tariff (settings: key, value, ...) with a static IP unit, a VPN login and a 7200 s session timeout; its id. */
	private static int service(String engine, String ip, String login, String password, String... settings) throws Exception {
		obj4_tariff t = new obj4_tariff();
		t.setId(-1);
		t.setName(engine);
		t.setClassname(engine);
		t.setStatus("ACTIVE");
		t.data = new Vector<obj4_unidata>();
		// Settings come in name, value pairs; an odd count would make settings[i + 1] run past the
		// end of the array.
		for (int i = 0; i < settings.length; i += 2)
			t.data.add(ud(null, null, settings[i], settings[i + 1]));
		// Each update_element with id -1 saves a new record and returns it, with its assigned id,
		// as XML that fromXML turns back into the object.
		t = TestCore.fromXML(TestCore.call("update_element", t));
		obj4_account a = new obj4_account();
		a.setId(-1);
		a.setCurrency_id(1);
		a = TestCore.fromXML(TestCore.call("update_element", a));
		obj4_acctunit au = new obj4_acctunit();
		au.setId(-1);
		au.setUnittype(UnitType.IP.name());
		au.setIp(Utils.stringToLong(ip));
		// A 32-bit mask makes the unit the single address, so the framed IP of the requests maps
		// to this contract.
		au.setMaskbits(32);
		au = TestCore.fromXML(TestCore.call("update_element", au));
		obj4_contract c = new obj4_contract();
		c.setId(-1);
		c.setName(login);
		// Both lists are strings of ids; here each holds just the one id created above.
		c.setAccount_list("" + a.getId());
		c.setAcctunit_list("" + au.getId());
		c = TestCore.fromXML(TestCore.call("update_element", c));
		// addService answers with a unidata whose mod_key is the new service's id.
		int id = Integer.parseInt(((obj4_unidata) TestCore.call("addService", new Object[] { c.getId(), t.getId() })).getMod_key());
		// once the billing engine has set the service up, stored as the web admin's VPN editor does
		obj4_service s;
		// Re-reads the first 100 services every 100 ms, without limit, until the billing engine
		// has given this service its persistent settings.
		while ((s = TestCore.<collection<obj4_service>> fromXML(TestCore.call("collection_subset", new Object[] { "", 1, 100, "service" })).getById(id)).persistent == null)
			Thread.sleep(100);
		// The login is the setting's name and the password its value.
		s.persistent.add(ud("_user_info", null, login, password));
		// This becomes the Session-Timeout of 7200 in the access replies.
		s.persistent.add(ud("timeout", "session_timeout", null, "7200"));
		for (obj4_unidata u : s.persistent)
			u.setIs_test(1);
		TestCore.call("update_element", s);
		return id;
	}

	private static AccessRequest access(String password, String protocol) {
		// Every access request uses the login "User", so only the first service can accept it.
		AccessRequest r = new AccessRequest("User", password);
		r.setAuthProtocol(protocol);
		r.addAttribute("NAS-IP-Address", "127.0.0.1");
		return r;
	}

	/** An MS-CHAPv2 Access-Request of RFC 2759's example: Ident 1, Flags 0, then the given hex. */
	private static RadiusPacket msChapV2(String response) {
		// A plain Access-Request, so that the attributes tinyradius cannot encode can be added by
		// hand.
		RadiusPacket r = new RadiusPacket(RadiusPacket.ACCESS_REQUEST, RadiusPacket.getNextPacketIdentifier());
		r.addAttribute("User-Name", "User");
		r.addAttribute("NAS-IP-Address", "127.0.0.1");
		r.addAttribute(microsoft(11, "5B5D7C7D7B3F2F3E3C2C602132262628"));
		// "0100" plus the 96 hex digits of the response make 50 bytes of attribute data.
		r.addAttribute(microsoft(25, "0100" + response));
		return r;
	}

	private static VendorSpecificAttribute microsoft(int type, String hex) {
		VendorSpecificAttribute v = new VendorSpecificAttribute(311);
		RadiusAttribute a = new RadiusAttribute(type, HexFormat.of().parseHex(hex));
		// The vendor id is set on the sub-attribute as well as on its container.
		a.setVendorId(311);
		v.addSubAttribute(a);
		return v;
	}

	/**
	 * Returns the data of the first attribute of this vendor that holds the sub-type, or null when
	 * none does, which makes the array assertions fail.
	 */
	private static byte[] vendor(RadiusPacket r, int vendor, int type) {
		for (Object v : r.getVendorAttributes(vendor))
			if (((VendorSpecificAttribute) v).getSubAttribute(type) != null)
				return ((VendorSpecificAttribute) v).getSubAttribute(type).getAttributeData();
		return null;
	}

	private static AccountingRequest accounting(int status, long downloaded) {
		AccountingRequest r = new AccountingRequest("acct", status);
		r.addAttribute("NAS-IP-Address", "127.0.0.1");
		// Matches the static IP unit of the accounting service, which links the usage to that
		// service.
		r.addAttribute("Framed-IP-Address", "10.0.0.6");
		r.addAttribute("Service-Type", "Framed-User");
		r.addAttribute("Acct-Session-Id", "1");
		r.addAttribute("Acct-Output-Octets", "" + downloaded);
		return r;
	}

	/**
	 * Parameters are bound 1-based in order. Only the first column of the first row is read; a sum
	 * over no rows is SQL NULL, which getDouble returns as 0, so the polling loop sees 0 until
	 * rows exist.
	 */
	private static double sum(String query, Object... params) throws Exception {
		PreparedStatement st = TestCore.sql().prepareStatement(query);
		for (int i = 0; i < params.length; i++)
			st.setObject(i + 1, params[i]);
		ResultSet rs = st.executeQuery();
		rs.next();
		double d = rs.getDouble(1);
		// Closes the connection the statement came from, not just the statement, each time a query
		// is run.
		st.getConnection().close();
		return d;
	}
}
