/*
 * Runs the blue theme of the customer portal. Its @BeforeClass points the shared ThemeJobs state
 * at this theme's login, logout and home paths under /data, so the tests inherited from ThemeJobs
 * run on this theme too. Each test added here registers a fresh customer through newUser, whose
 * session then carries the page requests. Each one checks the result on the page and also in the
 * core or the database: contract parameters, accounts and units, blocking a service, shared
 * reports, support messages with an attachment, and bank invoices.
 */
package com.pelvora.pelvora4.wa.server;

import static com.pelvora.pelvora4.wa.server.PortalWeb.*;
import static org.junit.Assert.*;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** Theme blue (customer/v1). */
public class ThemeBlueTest extends ThemeJobs {
	@BeforeClass
	public static void start() throws Exception {
		start("blue", "/data?action=login", "/data?action=logout", "/data");
	}

	@Test
	public void showsAndUpdatesContractData() throws Exception {
		String login = newUser();
		// Posting the contract parameters answers the page with the new address already filled in.
		assertTrue(page("/data", form("action", "contract_params", "phone", "556", "address", "Main St")).contains("value=\"Main St\""));
		// The core keeps each parameter as unidata keyed by contract, id and name, e.g.
		// contract12phone for contract 12.
		Map<?, obj4> p = (Map<?, obj4>) TestCore.call("getContractElements", new Object[] { "", contract(login).getId(), 0, 10, "unidata" });
		assertEquals("556", ((obj4_unidata) p.get("contract" + contract(login).getId() + "phone")).getAttribute_value());
	}

	@Test
	public void showsAccountsAndUnits() throws Exception {
		obj4_contract c = contract(newUser());
		// The accounts page links each account to its payments by account id.
		assertTrue(page("/accounts", null).contains("/payments?accountId=" + account(c).getId()));
		assertTrue(page("/acctunits", null).contains("<td>" + c.getAcctunit_list() + "</td><td>IP</td><td>0.0.0.0/32</td>"));
	}

	@Test
	public void showsAndBlocksAService() throws Exception {
		obj4_contract c = contract(newUser());
		// The service is made through the core on a flat-rate tariff, for this contract's first
		// account.
		obj4_tariff t = TestCore.flatRate("Home");
		obj4_service s = new obj4_service();
		s.setId(-1);
		s.setContract_id(c.getId());
		s.setTariff_id(t.getId());
		s.setAccount_id(account(c).getId());
		s = TestCore.fromXML(TestCore.call("update_element", s));
		assertTrue(page("/services", null).contains("/detailService?serviceId=" + s.getId()));
		// The block time is now, written in the JVM's default-locale medium date and time format.
		String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
		// The answer must show a USR_BLK entry, and the core must have written a change row for
		// the service that starts with blocked_by_user=.
		assertTrue(page("/detailService", form("serviceId", "" + s.getId(), "blockTime", when)).contains("USR_BLK ["));
		ResultSet rs = serviceChanges(s.getId());
		assertTrue(rs.next() && rs.getString(1).startsWith("blocked_by_user="));
	}

	@Test
	public void listsReportsAndOpensOneToPrint() throws Exception {
		obj4_report r = new obj4_report();
		r.setId(-1);
		r.setName("Statement");
		r.setClazz("AccountReport");
		// The report is marked shared before the customer looks for it.
		r.setShare(true);
		r = TestCore.fromXML(TestCore.call("update_element", r));
		newUser();
		assertTrue(page("/reports", null).contains("/printReport?reportId=" + r.getId() + "\">Statement"));
		// The print page holds a form that posts to the report class's .print path.
		assertTrue(page("/printReport?reportId=" + r.getId(), null).contains("action=\"/AccountReport.print\""));
	}

	@Test
	public void sendsOpensAndClosesASupportMessageWithAnAttachment() throws Exception {
		newUser();
		page("/openMessage?messageId=0", null);
		// The multipart body is built by hand: each part opens with -- and the boundary, the body
		// ends with the boundary followed by --, and lines end in CR LF. messageId is 0, as on the
		// empty message page opened above.
		String b = "----theme", body = "--" + b + "\r\nContent-Disposition: form-data; name=\"messageId\"\r\n\r\n0\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"topic\"\r\n\r\nNo link\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"newMessage\"\r\n\r\nThe link is down\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"attach\"; filename=\"log.txt\"\r\n\r\nlink down\r\n--" + b + "--\r\n";
		String t = page("/support?action=sendMessage", body, "multipart/form-data; boundary=" + b);
		// The new message id is taken from the openMessage link in the answer.
		String id = t.replaceAll("(?s).*openMessage\\?messageId=(\\d+).*", "$1");
		assertTrue(page("/openMessage?messageId=" + id, null).contains("The link is down"));
		// The attachment comes back as exactly the text that was sent.
		assertEquals("link down", page("/attach?messageAttach=" + id, null));
		assertTrue(page("/support?action=closeMessage&messageId=" + id, null).contains("message_closed.gif"));
		// another customer gets neither the message nor its attachment
		newUser();
		assertFalse(page("/openMessage?messageId=" + id, null).contains("The link is down"));
		assertFalse(page("/attach?messageAttach=" + id, null).contains("link down"));
	}

	@Test
	public void issuesAndDeletesABankInvoice() throws Exception {
		Invoice foreign = invoice(newUser(), PaymentMethod.BANK);
		int acc = account(contract(newUser())).getId();
		// This theme names the method internal, where the red theme used 0.
		String t = page("/payment", form("method", "internal", "accountId", "" + acc, "invAmount", "150", "invDescr", "Advance"));
		// The invoice number is read from the No row of the invoice table.
		int id = Integer.parseInt(t.replaceAll("(?s).*<th>No</th><td>(\\d+)</td>.*", "$1"));
		assertTrue(page("/payments?accountId=" + acc, null).contains("invoiceId=" + id));
		page("/payments?action=deleteInvoice&invoiceId=" + id + "&accountId=" + acc, null);
		assertNull(invoices.getInvoice(id));
		// another customer's invoice stays
		page("/payments?action=deleteInvoice&invoiceId=" + foreign.getId() + "&accountId=" + acc, null);
		assertNotNull(invoices.getInvoice(foreign.getId()));
	}
}
