/*
 * Exercises the customer portal over HTTP as a browser would, through PortalWeb's shared cookie
 * jar and its url field, which holds the path reached after redirects. Setup starts the portal and
 * core on a fresh database, then the report server, and stores one tariff and one shared report
 * that several tests use. Each test registers its own customer through register(), which leaves
 * that customer logged in, so no test depends on another's account. Results are checked in the
 * returned HTML and against the core's own view of contracts, accounts and services.
 */
package com.pelvora.pelvora4.wa.server;

import static com.pelvora.pelvora4.wa.server.PortalWeb.*;
import static org.junit.Assert.*;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The customer portal, red theme (customer/v0), as a customer uses it in the browser. */
public class PortalCustomerTest {
	static obj4_tariff tariff;
	static obj4_report report;

	@BeforeClass
	public static void start() throws Exception {
		// PortalWeb.start() answers the settings the portal started with, and the report server is
		// started on those same settings.
		reportServer(PortalWeb.start());
		tariff = TestCore.flatRate("Home 100");
		report = new obj4_report();
		report.setId(-1);
		report.setName("Account statement");
		report.setClazz("AccountReport");
		report.setShare(true);
		report = TestCore.fromXML(TestCore.call("update_element", report));
	}

	@Test
	public void logsInRefusesAWrongPasswordAndLogsOut() throws Exception {
		String login = register();
		page("/logout", null);
		assertEquals("/auth", url);
		page("/data", null);
		assertEquals("/auth", url);
		assertTrue(page("/auth", form("username", login, "password", "wrong")).contains("name=\"visual_invalid\" style=\"display: block; \""));
		// The greeting uses the fio that register() set, "Customer " plus the login.
		assertTrue(page("/auth", form("username", login, "password", "secret1")).contains("Contract: Customer " + login));
		assertEquals("/data", url);
	}

	@Test
	public void registersItself() throws Exception {
		page("/logout", null);
		assertTrue(page("/auth", null).contains("name=\"visual_self_register\" style=\"display: block; \""));
		// A one-letter username with this short name is rejected with the error block shown; the
		// customer registered next starts in status NEW.
		assertTrue(page("/register", form("username", "x", "fio", "Short", "email", "x@example.com", "password", "secret1",
				"password2", "secret1")).contains("name=\"visual_error\" style=\"display: block; \""));
		String login = register();
		obj4_contract c = contract(login);
		assertEquals("NEW", c.getStatus());
		assertEquals(login + "@example.com", c.getEmail());
	}

	@Test
	public void showsAndUpdatesContractData() throws Exception {
		String login = register();
		String t = page("/data", form("email", "new@example.com", "phone", "+1 555 0100", "phone2", "", "email2", ""));
		assertTrue(t.contains("value=\"new@example.com\"") && t.contains("value=\"+1 555 0100\""));
		assertEquals("new@example.com", contract(login).getEmail());
	}

	@Test
	public void showsAccounts() throws Exception {
		obj4_contract c = contract(register());
		assertTrue(page("/accounts", null).contains("onClick=\"pay(this.form, " + account(c).getId() + ")\""));
	}

	@Test
	public void showsAccountUnits() throws Exception {
		obj4_contract c = contract(register());
		// Expects the contract's account unit list in a table cell followed by a cell with the IP
		// service type.
		assertTrue(page("/acctunits", null).contains(">" + c.getAcctunit_list() + "</td><td class=\"pelvora_table_td\">IP</td>"));
	}

	@Test
	public void addsAServiceWithTheTariffWizard() throws Exception {
		obj4_contract c = contract(register());
		assertTrue(page("/services", null).contains("name=tariff_id value=" + tariff.getId()));
		String t = page("/addService", form("tariff_id", "" + tariff.getId(), "contract_id", "" + c.getId(), "account_id", "" + account(c).getId()));
		// The wizard's result shows the tariff name and a read-only field with value 100, and
		// adding the service moves the freshly registered contract from NEW to ACTIVE.
		assertTrue(t, t.contains("readonly=true value=\"100\"") && t.contains("Home 100"));
		assertEquals("ACTIVE", contract(c.getWeb_username()).getStatus());
		assertTrue(page("/services", null).contains("detailService(this.form,"));
	}

	@Test
	public void blocksAService() throws Exception {
		obj4_contract c = contract(register());
		page("/addService", form("tariff_id", "" + tariff.getId(), "contract_id", "" + c.getId(), "account_id", "" + account(c).getId()));
		Map<?, obj4> services = (Map<?, obj4>) TestCore.call("getContractElements", new Object[] { "", c.getId(), 0, 10, "service" });
		// Only one service was added, so the first value of the contract's service map is that
		// service.
		int id = services.values().iterator().next().getId();
		// The same formatted string is sent as blockTime and expected back inside the USR_BLK
		// marker.
		String when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
		String t = page("/detailService", form("serviceId", "" + id, "blockTime", when));
		assertTrue(t, t.contains("USR_BLK [" + when + "]"));
		services = (Map<?, obj4>) TestCore.call("getContractElements", new Object[] { "", c.getId(), 0, 10, "service" });
		assertTrue(((obj4_service) services.values().iterator().next()).getBlocked_by_user() > 0);
		ResultSet rs = serviceChanges(id);
		// The core also logs the change: the first change row for this service starts with
		// blocked_by_user=.
		assertTrue(rs.next() && rs.getString(1).startsWith("blocked_by_user="));
	}

	@Test
	public void listsReportsAndOpensOneToPrint() throws Exception {
		obj4_contract c = contract(register());
		assertTrue(page("/reports", null).contains("Account statement</td>"));
		String t = page("/printReport", form("reportId", "" + report.getId()));
		// Opening a report by its numeric id yields the print form for its report class, prefilled
		// with the customer's contract id.
		assertTrue(t.contains("printReport(this.form, 'AccountReport')") && t.contains("name=\"contractId\" value=\"" + c.getId() + "\""));
		t = page("/printReport", form("reportId", "AccountReport", "accountId", "" + account(c).getId()));
		assertTrue(t.contains("<option value=\"" + account(c).getId() + "\"  selected=\"selected\" >"));
		t = page("/AccountReport.print", form("reportId", "AccountReport", "format", "html", "contractId", "" + c.getId(),
				"accountId", "" + account(c).getId(), "startDate", "", "endDate", ""));
		assertTrue(t, t.contains(c.getName()));
	}

	@Test
	public void sendsOpensAndClosesASupportMessageWithAnAttachment() throws Exception {
		register();
		String b = "----portal";
		// Builds the multipart body by hand: three text fields and a log.txt file part, each part
		// opened by -- and the boundary, and the body closed by the boundary followed by --.
		String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"messageId\"\r\n\r\n0\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"topic\"\r\n\r\nNo link\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"newMessage\"\r\n\r\nThe link is down\r\n"
				+ "--" + b + "\r\nContent-Disposition: form-data; name=\"attach\"; filename=\"log.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nlink down at 10:00\r\n--" + b + "--\r\n";
		String t = page("/sendMessage", body, "multipart/form-data; boundary=" + b);
		assertEquals("/support", url);
		// (?s) lets . cross line breaks, and the greedy leading .* makes the capture the last
		// openMessage(document.supportForm, N) call on the page; N is the new message id.
		int id = Integer.parseInt(t.replaceAll("(?s).*openMessage\\(document.supportForm, (\\d+)\\).*", "$1"));
		t = page("/openMessage", form("messageId", "" + id));
		assertTrue(t.contains("The link is down") && t.contains("/attach?messageAttach=" + id));
		// The attachment is served back as exactly the text the file part carried.
		assertEquals("link down at 10:00", page("/attach?messageAttach=" + id, null));
		assertTrue(page("/closeMessage", form("messageId", "" + id)).contains("message_closed.gif"));
		page("/logout", null);
		// Once logged out, the attachment link redirects to the login page instead of serving the
		// file.
		page("/attach?messageAttach=" + id, null);
		assertEquals("/auth", url);
	}

	@Test
	public void changesThePassword() throws Exception {
		String login = register();
		// The old password is checked first: a wrong one gives the error text and leaves secret1
		// in force.
		assertTrue(page("/password", form("change", "true", "oldpass", "wrong", "newpass", "secret2", "newpass2", "secret2"))
				.contains("Неверный пароль"));
		assertTrue(page("/password", form("change", "true", "oldpass", "secret1", "newpass", "secret2", "newpass2", "secret2"))
				.contains("Password changed"));
		page("/logout", null);
		page("/auth", form("username", login, "password", "secret2"));
		assertEquals("/data", url);
	}
}
