package com.pelvora.pelvora4.wa.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cas.CasStandIn;
import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.pelvora4;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.junit.Test;

/**
 * Single sign-on of the customer portal (theme rsl): N4Service with its web.xml, the CAS client
 * filters pointed at the CAS stand-in, readers coming through a proxy (X-Real-IP).
 */
public class SsoLoginTest {
	/**
	 * X-Real-IP makes the core see IP as the reader's address, so the session checks below ask
	 * about IP and not 127.0.0.1.
	 */
	static final String WEB = "http://127.0.0.1:18380", CAS = "http://127.0.0.1:18390/cas", IP = "10.0.0.7";
	private String cookie;

	@Test
	public void ticketLoginLogout() throws Exception {
		Properties p = TestCore.settings();
		p.setProperty("webadmin.listen.port", "18380");
		p.setProperty("casServerUrlPrefix", CAS);
		p.setProperty("casServerLoginUrl", CAS + "/login");
		p.setProperty("serverName", WEB);
		pelvora4 n4 = TestCore.start(p);
		AuthServerTest.unit("100200", "x");
		HttpServer cas = CasStandIn.start(18390);
		Process web = AuthServerTest.launch(p, "N4Service", 18380);
		try {
			// without a ticket the reader is sent to the CAS login
			String login = open(WEB + "/rsl/login").getHeaderField("Location");
			assertTrue(login, login.startsWith(CAS + "/login?service="));
			// with a ticket for reader 100200 he is logged in: a session in the core
			assertTrue(follow(login + "&username=ivanov&readerNumber=100200&lastname=Ivanov").contains("connected to the Internet"));
			assertEquals("LOGGED 100200", TestCore.call("authservice_getinfo", IP));
			assertTrue(follow(WEB + "/rsl/logout").contains("disconnected"));
			assertEquals("ON", TestCore.call("authservice_getinfo", IP));
			// a CAS account without a reader number is asked to log in with the reader ID
			cookie = null;
			assertTrue(follow(login + "&username=guest").contains("log in with your reader ID"));
			// an unknown reader would be created by RSL, a licensed feature: unlicensed the core refuses
			cookie = null;
			String page = follow(login + "&username=petrov&readerNumber=999");
			assertTrue(page, page.contains("Error") && !page.contains("connected to the Internet"));
			assertEquals("ON", TestCore.call("authservice_getinfo", IP));
		} finally {
			web.destroy();
			web.waitFor();
			cas.stop(0);
			n4.stop();
		}
	}

	private HttpURLConnection open(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are followed by hand in follow, so the cookie can be captured and sent on each
		// hop.
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("X-Real-IP", IP);
		// The session cookie goes only to the portal, never to CAS.
		if (cookie != null && url.startsWith(WEB))
			c.setRequestProperty("Cookie", cookie);
		// getHeaderField sends the request, so the Cookie header must be set before this line.
		// Only the name=value part of Set-Cookie is kept.
		if (c.getHeaderField("Set-Cookie") != null && url.startsWith(WEB))
			cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		return c;
	}

	private String follow(String url) throws Exception {
		HttpURLConnection c = open(url);
		// Loops on every 3xx answer, including hops through CAS, until a page is reached.
		while (c.getResponseCode() / 100 == 3)
			c = open(c.getHeaderField("Location"));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}
}
