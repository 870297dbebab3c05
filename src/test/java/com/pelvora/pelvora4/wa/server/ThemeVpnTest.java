/*
 * Runs the vpn theme of the customer portal and feeds it payment callbacks over HTTP. Setup passes
 * the theme name, its login, logout and home paths and extra settings to start. It then stores the
 * tariff named in those settings and starts a local PayPal verifier that the portal is pointed at.
 * Tests create invoices for new users, call the Fortumo and PayPal endpoints, and read the account
 * balance from the core to see whether money was credited once, or not at all.
 */
package com.pelvora.pelvora4.wa.server;

import static com.pelvora.pelvora4.wa.server.PortalWeb.*;
import static org.junit.Assert.*;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.wa.server.customer.v2.FortumoServlet;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

/** Theme vpn (customer/v2) and the Fortumo and PayPal IPN callbacks. */
public class ThemeVpnTest extends ThemeJobs {
	@BeforeClass
	public static void start() throws Exception {
		// The paypal.ipn.url setting aims the portal at the verifier started below on port 18026.
		start("vpn", "/login", "/logout", "/home", "webadmin.user.v2.tariff", "VPN month", "paypal.ipn.url", "http://127.0.0.1:18026/cgi-bin/webscr");
		TestCore.call("update_element", TestCore.tariff("VPN month"));
		// the PayPal IPN verifier on this machine answers every notification VERIFIED
		HttpServer verifier = HttpServer.create(new InetSocketAddress("127.0.0.1", 18026), 0);
		verifier.createContext("/", x -> {
			x.getRequestBody().readAllBytes();
			// 9 is the byte length of "VERIFIED\n", eight letters plus the newline.
			x.sendResponseHeaders(200, 9);
			x.getResponseBody().write("VERIFIED\n".getBytes());
			x.close();
		});
		verifier.start();
	}

	@Test
	public void showsTheInformationPages() throws Exception {
		// Each page, the 404 page too, must answer status 200.
		for (String s : "home howToSetup setup faq news support tos privacy imprint contact 404".split(" ")) {
			page("/" + s, null);
			assertEquals(s, 200, status);
		}
		assertTrue(page("/faq", null).contains("<h2>FAQ</h2>"));
	}

	@Test
	public void showsTheStatus() throws Exception {
		assertTrue(page("/status", null).contains("Number of contracts in the system"));
	}

	@Test
	public void newVpnUserGetsTheTariffAndSeesTheAccount() throws Exception {
		String login = newUser();
		String t = page("/account", null);
		assertTrue(t, t.contains("Tariff: VPN month") && t.contains("<th>Balance</th><td>0.0"));
		Invoice i = invoice(login, PaymentMethod.FORTUMO);
		assertTrue(page("/account", null).contains("action=deleteInvoice&amp;invoiceId=" + i.getId()));
		page("/account?action=deleteInvoice&invoiceId=" + i.getId(), null);
		assertNull(invoices.getInvoice(i.getId()));
	}

	@Test
	public void returnsFromAPaymentCancelled() throws Exception {
		assertTrue(page("/payment?confirm=false&invoiceId=1", null).contains("The payment is cancelled"));
	}

	@Test
	public void returnFromPayPalCreditsNothing() throws Exception {
		Invoice i = invoice(newUser(), PaymentMethod.PAYPAL);
		assertTrue(page("/payment?confirm=true&invoiceId=" + i.getId(), null).contains("The payment is done"));
		// Returning from PayPal only shows the done page; without an IPN notification the balance
		// stays 0.
		assertEquals(0, balance(i.getAccountId()), 0.001);
	}

	/**
	 * Signs the pairs the way the callbacks check them: sorted by key, joined as key=value with no
	 * separators, the secret appended, and the MD5 added as sig. For just price=150 and
	 * currency=RUB the string would be currency=RUBprice=150 before the secret.
	 */
	static String signed(String... kv) throws Exception {
		TreeMap<String, String> m = new TreeMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		String s = "";
		for (String k : m.keySet())
			s += k + "=" + m.get(k);
		return form(kv) + "&sig=" + FortumoServlet.printMD5(s + "demo-secret");
	}

	@Test
	public void fortumoSmsWithTheRightSignatureCreditsTheInvoice() throws Exception {
		Invoice i = invoice(newUser(), PaymentMethod.FORTUMO);
		String f = signed("message", "" + i.getId(), "sender", "3725550000", "price", "150", "currency", "RUB", "service_id", "demo",
				"shortcode", "1234", "status", "OK", "test", "false");
		// Replacing the first character after sig= breaks the signature, so the call is refused
		// with 404 and nothing is credited.
		page("/fortumo.sms?" + f.replaceAll("sig=.", "sig=x"), null);
		assertEquals(404, status);
		assertEquals(0, balance(i.getAccountId()), 0.001);
		assertTrue(page("/fortumo.sms?" + f, null).contains("Thank you"));
		assertEquals(60, invoices.getInvoice(i.getId()).getStatus());
		assertEquals(150, balance(i.getAccountId()), 0.001);
		// Sending the same signed data to the report endpoint credits nothing more, so the balance
		// stays 150.
		page("/fortumo.report?" + f, null);
		assertEquals(150, balance(i.getAccountId()), 0.001);
	}

	@Test
	public void fortumoMobilePaymentCreditsTheInvoiceInTheAccountsCurrency() throws Exception {
		Invoice i = invoice(newUser(), PaymentMethod.FORTUMO);
		String f = signed("cuid", "" + i.getId(), "amount", "1", "price", "1.5", "currency", "EUR", "service_id", "demo", "status", "completed");
		// An extra 0 on the sig changes the signature, so this call is refused too.
		page("/fortumo.pay?" + f + "0", null);
		assertEquals(404, status);
		page("/fortumo.pay?" + f, null);
		assertEquals(150, balance(i.getAccountId()), 0.001);
	}

	@Test
	public void verifiedPayPalNotificationCreditsTheInvoice() throws Exception {
		Invoice i = invoice(newUser(), PaymentMethod.PAYPAL);
		page("/paypal", form("item_number", "" + i.getId(), "txn_id", "9XJ1", "payment_status", "Completed", "mc_gross", "150.00",
				"mc_currency", "RUB", "payer_email", "p@example.com"));
		assertEquals(60, invoices.getInvoice(i.getId()).getStatus());
		assertEquals(150, balance(i.getAccountId()), 0.001);
	}
}
