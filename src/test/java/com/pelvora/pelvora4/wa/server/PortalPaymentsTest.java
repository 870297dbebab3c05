/*
 * Checks the red theme's customer payment pages and the QIWI, Yandex.Money and OSMP callbacks
 * against the core and web portal that PortalWeb.start brings up once for the class. Invoices are
 * written and read straight through the InvoiceDAO built from the same settings, while balances
 * come from the core through PortalWeb.balance. Every customer made by register stays logged in
 * through the shared cookie jar, so the one registered last owns the session for the next page
 * request. The tests rely on this to act on their own account and then try another customer's
 * invoice. Callback tests insert the invoice directly and then post what the payment system would
 * send.
 */
package com.pelvora.pelvora4.wa.server;

import static com.pelvora.pelvora4.wa.server.PortalWeb.*;
import static org.junit.Assert.*;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.obj4_contract;

import java.security.MessageDigest;
import java.util.Date;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/** Customer payments of the red theme and the callbacks of the payment systems (QIWI, Yandex.Money, OSMP refused unlicensed). */
public class PortalPaymentsTest {
	static InvoiceDAO invoices;

	@BeforeClass
	public static void start() throws Exception {
		Properties p = PortalWeb.start();
		// The DAO is built from the Properties that PortalWeb.start returned, which point at the
		// portal's own database.
		invoices = MySQLEngineImpl.getSQLEngine(p).getInvoiceDAO();
	}

	/** A new customer's account with an open invoice of 150 of the method. */
	static Invoice invoice(PaymentMethod m) throws Exception {
		// register leaves the session logged in as this new customer.
		String login = register();
		Invoice i = new Invoice();
		i.setMethod(m);
		i.setAccountId(account(contract(login)).getId());
		i.setAmount(150);
		i.setDate(new Date());
		i.setDescr("Advance payment");
		i.setUser(login);
		i.setIp(2130706433L);
		// The invoice goes straight into the database, bypassing the portal; callers then use the
		// id it carries.
		invoices.insert(i);
		return i;
	}

	@Test
	public void issuesAndDeletesABankInvoiceAndRefusesUnlicensedQiwiAndYandex() throws Exception {
		// This invoice belongs to a first customer; registering the second one below moves the
		// session to that second customer.
		Invoice foreign = invoice(PaymentMethod.BANK);
		obj4_contract c = contract(register());
		int acc = account(c).getId();
		String t = page("/new_payment", form("accountId", "" + acc));
		// Of the methods 0, 1 and 2, only 0 may be offered to this account.
		assertTrue(t.contains("paymentForm(this.form,\"0\")"));
		assertFalse(t.contains("paymentForm(this.form,\"1\")") || t.contains("paymentForm(this.form,\"2\")"));
		t = page("/payment", form("method", "0", "accountId", "" + acc, "invAmount", "150", "invDescr", "Advance <payment>"));
		// The description comes back HTML-escaped.
		assertTrue(t, t.contains("Advance &lt;payment&gt;"));
		// The regex keeps only the number from a heading such as <h2>Invoice 17 of ...; without
		// such a heading the whole page stays and parseInt fails.
		int id = Integer.parseInt(t.replaceAll("(?s).*<h2>Invoice (\\d+) of.*", "$1"));
		assertEquals(150, invoices.getInvoice(id).getAmount(), 0.001);
		page("/deleteInvoice", form("accountId", "" + acc, "invoiceId", "" + id));
		assertNull(invoices.getInvoice(id));
		// Deleting the other customer's invoice id through this session must leave that invoice in
		// place.
		page("/deleteInvoice", form("accountId", "" + acc, "invoiceId", "" + foreign.getId()));
		assertNotNull(invoices.getInvoice(foreign.getId()));
		// unlicensed: QIWI (1) and Yandex.Money (2) are not offered and not served
		page("/payment", form("method", "1", "accountId", "" + acc, "invAmount", "150"));
		assertEquals("/accounts", url);
		page("/payment", form("method", "2", "accountId", "" + acc, "invAmount", "150"));
		assertEquals("/accounts", url);
		// Neither refused request may have created an invoice.
		assertTrue(invoices.getInvoices(acc).isEmpty());
	}

	@Test
	public void qiwiUpdateBillPaysTheInvoice() throws Exception {
		Invoice i = invoice(PaymentMethod.QIWI);
		String soap = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<updateBill xmlns=\"http://client.ishop.mw.ru/\"><login>%s</login><password>x</password><txn>" + i.getId()
				+ "</txn><status>60</status></updateBill></soapenv:Body></soapenv:Envelope>";
		// A login other than the shop id 4711 set in PortalWeb.start is answered with result 300
		// and credits nothing.
		assertTrue(page("/qiwi", String.format(soap, "other"), "text/xml").contains("<updateBillResult>300</updateBillResult>"));
		assertEquals(0, balance(i.getAccountId()), 0.001);
		// With the shop id the bill is updated: result 0, status 60 stored, a pay date set and the
		// invoice's 150 credited.
		assertTrue(page("/qiwi", String.format(soap, "4711"), "text/xml").contains("<updateBillResult>0</updateBillResult>"));
		assertEquals(60, invoices.getInvoice(i.getId()).getStatus());
		assertNotNull(invoices.getInvoice(i.getId()).getPayDate());
		assertEquals(150, balance(i.getAccountId()), 0.001);
	}

	@Test
	public void yandexNotificationWithTheRightSha1PaysTheInvoice() throws Exception {
		Invoice i = invoice(PaymentMethod.YANDEXMONEY);
		// The notification signed for 149.25 is first tampered with and then posted unchanged.
		String f = yandex(i, "149.25");
		// Replacing the hash makes the signature check fail: status 500 and no credit.
		page("/yandex", f.replaceAll("sha1_hash=.*", "sha1_hash=0000"));
		assertEquals(500, status);
		assertEquals(0, balance(i.getAccountId()), 0.001);
		// The right hash gives 200, invoice status 60 and a balance of 150.
		page("/yandex", f);
		assertEquals(200, status);
		assertEquals(60, invoices.getInvoice(i.getId()).getStatus());
		assertEquals(150, balance(i.getAccountId()), 0.001);
		// paid short: what was received is credited, not the invoice's amount
		Invoice s = invoice(PaymentMethod.YANDEXMONEY);
		page("/yandex", yandex(s, "99.50"));
		// The 99.50 received is expected to show as 99.5 × 1.005 = 99.9975, within 0.01.
		assertEquals(99.5 * 1.005, balance(s.getAccountId()), 0.01);
	}

	/** A Yandex notification of this amount for the invoice, signed with the secret. */
	static String yandex(Invoice i, String amount) throws Exception {
		// The label joins the account id and the invoice id with a space, e.g. "12 34".
		String label = i.getAccountId() + " " + i.getId(), date = "2026-01-05T10:00:00Z";
		// The signed string joins the notification type, operation id, amount, currency, time,
		// sender, codepro flag, the secret and the label with &, in this order.
		String check = "p2p-incoming&42&" + amount + "&643&" + date + "&41001&false&change-me&" + label;
		StringBuilder sha1 = new StringBuilder();
		// Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 gives 40
		// characters.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(check.getBytes("UTF-8")))
			sha1.append(String.format("%02x", b));
		return form("notification_type", "p2p-incoming", "operation_id", "42", "amount", amount, "currency", "643",
				"datetime", date, "sender", "41001", "codepro", "false", "label", label, "sha1_hash", sha1.toString());
	}

	/** Unlicensed, OSMP is refused even when the administrator turns it on. */
	@Test
	public void osmpIsRefusedUnlicensed() throws Exception {
		set("osmp", "enabled", "true");
		int acc = account(contract(register())).getId();
		// A pay request without txn_date answers result 8 with FAIL.
		assertTrue(page("/osmp?command=pay&txn_id=1003&account=" + acc + "&sum=10", null).contains("<result>8</result><comment>FAIL"));
		// check answers result 8 with the disabled message even though the setting is on.
		assertTrue(page("/osmp?command=check&txn_id=1002&account=" + acc + "&sum=10", null).contains("<result>8</result><comment>payment system disabled"));
		String t = page("/osmp?command=pay&txn_id=1002&txn_date=20260105100000&account=" + acc + "&sum=10", null);
		// A complete pay request is refused the same way.
		assertTrue(t, t.contains("<result>8</result><comment>payment system disabled"));
		// None of the three requests may credit the account.
		assertEquals(0, balance(acc), 0.001);
	}
}
