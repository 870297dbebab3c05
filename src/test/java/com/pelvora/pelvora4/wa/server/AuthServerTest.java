package com.pelvora.pelvora4.wa.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.pelvora4;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/**
 * The captive-portal auth server (AuthServerApp on 8081, run from an install directory) against a
 * core with the auth service on and one unit with a web login.
 */
public class AuthServerTest {
	static final String AUTH = "http://127.0.0.1:8081";

	@Test
	public void loginPageLogonLogoff() throws Exception {
		Properties p = TestCore.settings();
		pelvora4 n4 = TestCore.start(p);
		unit("alice", "secret");
		Process app = launch(p, "AuthServerApp", 8081);
		try {
			// The root page shows the login form while nobody is logged on from this address.
			assertTrue(visible(get(AUTH + "/"), "form"));
			// A wrong password shows the invalid section and leaves the address at ON.
			assertTrue(visible(get(AUTH + "/authserver/auth?username=alice&password=wrong"), "invalid"));
			assertEquals("ON", TestCore.call("authservice_getinfo", "127.0.0.1"));

			assertTrue(visible(get(AUTH + "/authserver/auth?username=alice&password=secret"), "logon_ok"));
			assertEquals("LOGGED alice", TestCore.call("authservice_getinfo", "127.0.0.1"));
			// An empty address returns XML listing the logged-on sessions, which must name the
			// login.
			assertTrue(((String) TestCore.call("authservice_getinfo", "")).contains("<attribute__name>alice</attribute__name>"));
			assertTrue(visible(get(AUTH + "/"), "logout"));
			assertTrue(visible(get(AUTH + "/authserver/auth?logoff=1&username=alice"), "logoff_ok"));
			assertEquals("ON", TestCore.call("authservice_getinfo", "127.0.0.1"));

			// Service-based calls answer in plain text, and the ip parameter names the address to
			// act on.
			String svc = AUTH + "/authserver/auth?service-based=1&username=alice&action=logon&ip=";
			assertEquals("OK", get(svc + "127.0.0.1").trim());
			assertEquals("LOGGED alice", TestCore.call("authservice_getinfo", "127.0.0.1"));
			assertEquals("OK", get(svc.replace("logon", "logoff") + "127.0.0.1").trim());
			assertEquals("ON", TestCore.call("authservice_getinfo", "127.0.0.1"));
			assertEquals("FAIL IP_SPOOF", get(svc + "10.0.0.9").trim());
		} finally {
			app.destroy();
			// Waiting for exit means port 8081 is free before the core stops and before another
			// test launches a program.
			app.waitFor();
			n4.stop();
		}
	}

	/** A contract with a web login, a service (guest tariff) and a dynamic acct unit; the auth service is switched on. */
	static void unit(String login, String password) throws Exception {
		obj4_tariff t = new obj4_tariff();
		// Each new object gets id -1, and save returns the stored copy, whose id links the next
		// object.
		t.setId(-1);
		t.setName("Guest");
		t.setClassname("RegisteredGuestAccess");
		t.setStatus("ACTIVE");
		t.data = new Vector<obj4_unidata>();
		t = save(t);
		obj4_contract c = new obj4_contract();
		c.setId(-1);
		c.setName(login);
		c.setContracttype("PERSONAL");
		c.setStatus("ACTIVE");
		c.setWeb_username(login);
		c.setWeb_password(password);
		c = save(c);
		obj4_acctunit au = new obj4_acctunit();
		au.setId(-1);
		au.setUnittype("IP");
		au.setMaskbits(32);
		// No IP address is set on the unit; it is marked dynamic instead.
		au.setDynamicip(true);
		au.setOwning_contract(c.getId());
		au = save(au);
		obj4_service s = new obj4_service();
		s.setId(-1);
		s.setContract_id(c.getId());
		s.setAcctunit_list("" + au.getId());
		s.setValid_from(System.currentTimeMillis());
		s.setValid_until(1);
		s.setTariff_id(t.getId());
		save(s);
		// Once the unit's id is known, the contract is saved again with it as its unit list.
		c.setAcctunit_list("" + au.getId());
		save(c);
		// The is_enabled flag of module authservice, key cfg, is sent through authservice_setinfo
		// as a one-element vector.
		obj4_unidata on = new obj4_unidata();
		on.setMod_name("authservice");
		on.setMod_key("cfg");
		on.setAttribute_name("is_enabled");
		on.setAttribute_value("true");
		Vector<obj4_unidata> v = new Vector<obj4_unidata>();
		v.add(on);
		TestCore.call("authservice_setinfo", v);
	}

	static <T extends obj4> T save(T o) throws Exception {
		return TestCore.fromXML(TestCore.call("update_element", o));
	}

	/**
	 * Starts a web program of this package as from dist/server: a directory with war/ and the
	 * settings both one and two levels up, as the programs look for them; waits for its port.
	 */
	static Process launch(Properties p, String main, int port) throws Exception {
		// The run directory sits two levels below a fresh temp directory, so both "../" and
		// "../../" stay inside the temp tree.
		File dir = new File(Files.createTempDirectory("pelvora4-run").toFile(), "a/server");
		dir.mkdirs();
		// war/ is a symbolic link to the built web files, so nothing is copied; createSymbolicLink
		// throws where links are not allowed.
		Files.createSymbolicLink(new File(dir, "war").toPath(), new File("dist/server/war").getAbsoluteFile().toPath());
		for (String s : new String[] { "../pelvora4.properties", "../../pelvora4.properties" })
			try (FileWriter w = new FileWriter(new File(dir, s))) {
				p.store(w, null);
			}
		// Surefire's test classpath is used when it is set, and otherwise this JVM's classpath.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// Runs "java" found on the PATH, in the temp directory, with its output going to the
		// test's own console.
		Process pr = new ProcessBuilder("java", "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", cp, "com.pelvora.pelvora4.wa.server." + main, "../pelvora4.properties").directory(dir).inheritIO().start();
		// Up to 300 probes 100 ms apart, about 30 seconds; the first connection that succeeds is
		// closed at once and the process returned.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return pr;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// On timeout the process is destroyed before failing, so it does not outlive the test.
		pr.destroy();
		throw new IllegalStateException(main + " did not listen on " + port);
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A 4xx or 5xx status makes getInputStream throw, which fails the calling test.
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** AuthServer shows a section by turning its hidden style into display: block. */
	static boolean visible(String page, String section) {
		// Needs the exact markup "visual_" + section followed directly by style="display: block;,
		// with no space after the quote, so any change in the page's formatting makes this false.
		return page.contains("visual_" + section + "\"style=\"display: block;");
	}
}
