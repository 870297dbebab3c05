/*
 * Holds the tests that both customer themes share; they run once for each subclass whose
 * @BeforeClass calls start with its theme and paths. start brings up the portal through
 * PortalWeb.start with the theme and a local SMTP port, fills the static paths and the invoice DAO
 * that the tests read, and opens a thread that acts as a mail server and keeps every message it
 * gets in mails. Tests that need a mailed link take it from the newest message with link, right
 * after the request that sends it. All page requests share one cookie jar, so each newUser or
 * login changes whose session the following requests use.
 */
package com.pelvora.pelvora4.wa.server;

import static com.pelvora.pelvora4.wa.server.PortalWeb.*;
import static org.junit.Assert.*;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/**
 * Jobs of the customer portal themes blue (customer/v1) and vpn (customer/v2) as a browser does
 * them (PortalWeb), with the setting webadmin.user.theme, mail to a local SMTP sink.
 */
public abstract class ThemeJobs {
	static final String SMTP_PORT = "18025";
	/**
	 * Every message the sink receives, oldest first; the sink thread adds to it while the tests
	 * read it.
	 */
	static Vector<String> mails = new Vector<String>();
	static InvoiceDAO invoices;
	/** where the theme logs in and out and its first page */
	static String loginPath, logoutPath, home;

	static Properties start(String theme, String login, String logout, String homePage, String... settings) throws Exception {
		// The theme and SMTP port are appended after the caller's pairs, e.g. {"a","b"} becomes
		// {"a","b","webadmin.user.theme",theme,"smtp.port","18025"}. PortalWeb.start applies the
		// pairs in order, so these override any earlier pair with the same key.
		String[] s = Arrays.copyOf(settings, settings.length + 4);
		System.arraycopy(new String[] { "webadmin.user.theme", theme, "smtp.port", SMTP_PORT }, 0, s, settings.length, 4);
		Properties p = PortalWeb.start(s);
		loginPath = login;
		logoutPath = logout;
		home = homePage;
		// The DAO comes from the settings that PortalWeb.start returned, which name the portal's
		// database.
		invoices = MySQLEngineImpl.getSQLEngine(p).getInvoiceDAO();
		// The sink listens on the loopback address only, with a backlog of 5.
		final ServerSocket ss = new ServerSocket(Integer.parseInt(SMTP_PORT), 5, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				// Each accepted connection is one try: any exception closes that socket and the
				// loop goes back to accept.
				while (true) try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					Writer out = new OutputStreamWriter(s.getOutputStream());
					StringBuilder mail = null;
					// The greeting goes out first, because an SMTP client waits for it before
					// sending its first command.
					out.write("220 sink\r\n");
					out.flush();
					// Outside DATA, each command gets 250, QUIT gets 221, and DATA gets 354 and
					// starts collecting lines until a lone dot.
					for (String l; (l = in.readLine()) != null;) {
						// At the dot, removing quoted-printable soft breaks (=\n) and turning =3D
						// back into = restores whole href links for link to find.
						if (mail != null && l.equals(".")) { mails.add(mail.toString().replace("=\n", "").replace("=3D", "=")); mail = null; out.write("250 ok\r\n"); }
						else if (mail != null) mail.append(l).append('\n');
						else if (l.startsWith("DATA")) { mail = new StringBuilder(); out.write("354 go\r\n"); }
						else out.write(l.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
						// Each reply is flushed at once, since the client waits for it.
						out.flush();
					}
				} catch (Exception e) {}
			}
		}.start();
		return p;
	}

	/**
	 * Writes one unidata attribute through the core, with module, key, name and value all given by
	 * the caller.
	 */
	static void unidata(String mod, String key, String name, String value) throws Exception {
		obj4_unidata u = new obj4_unidata();
		u.setMod_name(mod);
		u.setMod_key(key);
		u.setAttribute_name(name);
		u.setAttribute_value(value);
		TestCore.call("update_element", u);
	}

	/** A new user through the new_user action, logged in; answers the login (password "secret1"). */
	static String newUser() throws Exception {
		// nanoTime makes the login, and with it the e-mail, new on each call.
		String login = "t" + System.nanoTime();
		page("/newdata", form("action", "new_user", "email", login + "@example.com", "userName", login, "password", "secret1",
				"newpass2", "secret1", "phone", "555"));
		// The core must hold a contract for the new login.
		assertNotNull(contract(login));
		return login;
	}

	static String link() {
		return mails.lastElement().replaceAll("(?s).*href=\"" + PortalWeb.URL + "([^\"]*)\".*", "$1");
	}

	static Invoice invoice(String login, PaymentMethod m) throws Exception {
		// Inserts a 150 invoice straight into the database for the login's first account.
		Invoice i = new Invoice();
		i.setMethod(m);
		i.setAccountId(account(contract(login)).getId());
		i.setAmount(150);
		i.setDate(new Date());
		i.setDescr("VPN");
		i.setUser(login);
		invoices.insert(i);
		return i;
	}

	static String login(String login, String password) throws Exception {
		// Logs in on the theme's own login path; the page answered shows whether the login worked.
		return page(loginPath, form("username", login, "password", password));
	}

	@Test
	public void switchesLanguage() throws Exception {
		// The language switch works before any login; the expected heading depends on whether home
		// is /data.
		assertTrue(page(home + "?action=setlang&lang=ru", null).contains("<h2>" + (home.equals("/data") ? "Договор" : "Главная")));
		newUser();
		// After newUser, the page keeps the language chosen earlier in the same session.
		assertTrue(page(home, null).contains("Выйти"));
		assertTrue(page(home + "?action=setlang&lang=en", null).contains("Log out"));
	}

	@Test
	public void logsInAndOut() throws Exception {
		String login = newUser();
		page(logoutPath, null);
		// After logout the home page no longer names the user.
		assertFalse(page(home, null).contains("<b>" + login));
		assertTrue(login(login, "wrong").contains("Wrong user name or password"));
		assertTrue(login(login, "secret1").contains("<b>" + login + "</b>"));
	}

	@Test
	public void logsInByAddress() throws Exception {
		String login = newUser();
		// Turns on customer login by static address.
		unidata("backup_restore", "sys", "cust_autologin_static", "true");
		obj4_acctunit u = (obj4_acctunit) ((Map<?, obj4>) TestCore.call("getContractElements",
				new Object[] { "", contract(login).getId(), 0, 10, "acctunit" })).values().iterator().next();
		// The contract's first unit gets this fixed address and stops being dynamic.
		u.setIp(0x7F000001L);
		u.setDynamicip(false);
		TestCore.call("update_element", u);
		// A fresh cookie jar drops the session, so only the address can identify the customer.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		try {
			assertTrue(page(home, null).contains("<b>" + login + "</b>"));
		} finally {
			// The address is reset to 0 even when the check fails.
			u.setIp(0);
			TestCore.call("update_element", u);
		}
	}

	@Test
	public void registersByMailLink() throws Exception {
		// Logging out first makes the register page serve a visitor who is not logged in.
		page(logoutPath, null);
		String login = "r" + System.nanoTime();
		int n = mails.size();
		page("/register", form("action", "register", "email", login + "@example.com"));
		// The registration request must send exactly one mail.
		assertEquals(n + 1, mails.size());
		// The mailed link opens /newdata with the e-mail already filled in.
		assertTrue(page(link(), null).contains("value=\"" + login + "@example.com\""));
		assertEquals("/newdata", url);
		page("/newdata", form("action", "new_user", "email", login + "@example.com", "userName", login, "password", "secret1", "newpass2", "secret1"));
		assertEquals(login + "@example.com", contract(login).getEmail());
	}

	@Test
	public void recoversThePasswordByMailLink() throws Exception {
		String login = newUser();
		page(logoutPath, null);
		// the mailed link names the portal's own address (serverName), not the host the request named
		new URL(PortalWeb.URL.replace("127.0.0.1", "localhost") + "/recovery?action=recovery&recovery_login=" + login).openStream().close();
		// The link's page carries a hidden recovery=true field, and posting with it changes the
		// password without the old one.
		assertTrue(page(link(), null).contains("name=\"recovery\" value=\"true\""));
		page("/password", form("change", "true", "recovery", "true", "newpass", "secret2", "newpass2", "secret2"));
		assertTrue(contract(login).getWeb_password().equals("secret2"));
	}

	@Test
	public void changesThePassword() throws Exception {
		String login = newUser();
		// A wrong old password is refused.
		assertTrue(page("/password", form("change", "true", "oldpass", "bad", "newpass", "s2", "newpass2", "s2")).contains("Wrong password"));
		// recovery=true is also refused in a session that did not come through a recovery link.
		assertTrue(page("/password", form("change", "true", "recovery", "true", "newpass", "s2", "newpass2", "s2")).contains("Wrong password"));
		page("/password", form("change", "true", "oldpass", "secret1", "newpass", "secret2", "newpass2", "secret2"));
		assertEquals("secret2", contract(login).getWeb_password());
	}

	@Test
	public void refusesUnlicensedPaymentSystems() throws Exception {
		int acc = account(contract(newUser())).getId();
		// Each of the five methods, given by name, must be answered with Payment handler not
		// found.
		for (PaymentMethod m : new PaymentMethod[] { PaymentMethod.QIWI, PaymentMethod.YANDEXMONEY, PaymentMethod.PAYSAFECARD,
				PaymentMethod.PAYPAL, PaymentMethod.FORTUMO })
			assertTrue(page("/payment", form("method", m.getName(), "accountId", "" + acc, "invAmount", "10")).contains("Payment handler not found"));
		// No refused request may leave an invoice behind.
		assertTrue(invoices.getInvoices(acc).isEmpty());
	}
}
