/*
 * Runs the customer-facing report classes through the remote report factory that ReportFixture
 * starts once for the class, using the fixture's customer, debtor, account and mail sink. Most
 * checks render HTML and look for values the fixture created, such as names, balances and the
 * seller name stored as a self property. The customer report is also rendered as PDF and ODS to
 * check those formats. All tests share one database and one mail list, so the test that counts
 * mail clears the list first.
 */
package com.pelvora.pelvora4.report.server;

import static com.pelvora.pelvora4.report.server.ReportFixture.*;
import static org.junit.Assert.*;

import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The reports of a customer, an account and the debtors, run through the report server. */
public class CustomerReportsTest {

	@BeforeClass
	public static void up() throws Exception {
		// Creates the core, fills the fixture data and waits for the report server; every test in
		// the class uses that one setup.
		start();
	}

	@AfterClass
	public static void down() {
		// Runs after all tests, even failed ones, and ends the report server process and the core.
		stop();
	}

	@Test
	public void accountReport() throws Exception {
		String r = html("AccountReport", "period", "DAY", "contractId", customer.getId(), "accountId", account.getId());
		// 100.00 is the balance the fixture pays into the customer's account under this reference
		// text.
		assertTrue(r, r.contains("report test payment") && r.contains("100.00") && r.contains("Report customer"));
	}

	@Test
	public void changeHistoryReport() throws Exception {
		String r = html("ChangeHistoryReport", "contractId", customer.getId());
		// The fixture logs an update with the text "name=Report customer" as user pelvora, and the
		// report must show that entry.
		assertTrue(r, r.contains("name=Report customer") && r.contains("changed") && r.contains("pelvora"));
	}

	@Test
	public void debtorsReport() throws Exception {
		String r = html("DebtorsReport", "limit", "0");
		// With limit 0 the debtor's -50 balance is listed, while the customer at +100 must not
		// appear.
		assertTrue(r, r.contains("Debtor") && r.contains("-50.00") && !r.contains("Report customer"));
	}

	@Test
	public void debtorsEmailAndBalanceNotifyReports() throws Exception {
		// The list is shared with the mail sink thread and the other tests, so it is emptied
		// before counting.
		mails.clear();
		assertTrue(html("DebtorsEmailReport", "limit", "0", "contractGroupId", debtor.getParent()).contains("sent"));
		// One message is expected: of the group's two contracts, only the debtor is below the
		// limit of 0.
		assertEquals(1, mails.size());
		assertTrue(mails.get(0), mails.get(0).contains("To: debtor@example.test") && mails.get(0).contains("-50.00"));
		String r = html("BalanceNotifyReport", "contractId", customer.getId(), "accountId", account.getId());
		// "Pelvora ISP" is the name the fixture stores as a self_property, and the notice must
		// print it.
		assertTrue(r, r.contains("100.00 roubles") && r.contains("Pelvora ISP"));
	}

	@Test
	public void customerReports() throws Exception {
		String r = html("CustomerReport", "contractId", customer.getId());
		assertTrue(r, r.contains("Report customer") && r.contains("10.0.0.5") && r.contains("Guest") && r.contains("100.0"));
		// ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text without
		// decoding errors.
		String pdf = new String(factory.genReport(report("CustomerReport", "pdf", 0, null, "contractId", customer.getId())), "ISO-8859-1");
		assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("(Name    Report customer)"));
		// An ODS file is a zip whose first entry, "mimetype", holds the content type; the factory
		// reports the same type for "ods".
		ZipInputStream ods = new ZipInputStream(new java.io.ByteArrayInputStream(factory.genReport(report("CustomerReport", "ods", 0, null, "contractId", customer.getId()))));
		assertEquals("mimetype", ods.getNextEntry().getName());
		assertEquals(factory.getContentType("ods"), new String(ods.readAllBytes(), "UTF-8"));
		r = html("CustomerReportHTML", "contractId", customer.getId());
		assertTrue(r, r.contains("Report customer") && r.contains("10.0.0.5") && r.contains("PERSONAL"));
	}

	@Test
	public void dashboardReport() throws Exception {
		String r = html("DashboardReport");
		// Two contracts are expected because the fixture creates exactly the customer and the
		// debtor.
		assertTrue(r, r.contains("<td>Contracts</td><td>2</td>"));
	}

	@Test
	public void invoiceAndReceiptReports() throws Exception {
		String r = html("InvoiceReport", "contractId", customer.getId(), "amount", "1180.5", "number", "7", "date", "01.02.2025");
		// The amount 1180.5 must appear in words, with the cents written as 50/100.
		assertTrue(r, r.contains("Invoice No. 7 of 01.02.2025") && r.contains("One thousand one hundred eighty and 50/100") && r.contains("Pelvora ISP"));
		// The date is passed through as plain text, so "x" appears unchanged in the PDF heading.
		String pdf = new String(factory.genReport(report("InvoiceReport", "pdf", 0, null, "contractId", customer.getId(), "amount", "20", "number", "7", "date", "x")), "ISO-8859-1");
		assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("(Invoice No. 7 of x)"));
		r = html("ReceiptReport", "contractId", customer.getId(), "amount", "20", "number", "8", "date", "01.02.2025");
		assertTrue(r, r.contains("Receipt No. 8") && r.contains("Twenty and 00/100"));
	}
}
