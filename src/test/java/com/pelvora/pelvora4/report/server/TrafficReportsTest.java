/*
 * Renders the traffic, top-N, monitor, flow, URL and external-action reports over the rows
 * ReportFixture writes, and checks the ClearDBReport cleanup against the database. In the fixture
 * the live service has current utilization and monitor rows, while the deleted service's rows are
 * two years old, so a DAY period shows only the live service. clearDBReport really deletes rows,
 * so it then counts what is left straight from MySQL.
 */
package com.pelvora.pelvora4.report.server;

import static com.pelvora.pelvora4.report.server.ReportFixture.*;
import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The traffic reports and the database cleanup, run through the report server. */
public class TrafficReportsTest {

	@BeforeClass
	public static void up() throws Exception {
		start();
	}

	@AfterClass
	public static void down() {
		stop();
	}

	@Test
	public void trafficReport() throws Exception {
		// the period gives the dates, not the stale ones stored with the report
		String r = html("TrafficReport", "startDate", "946684800000", "endDate", "946771200000", "period", "DAY", "contractId", customer.getId());
		// 1.00 Mb and 2.00 Mb are the live service's in and out rows, and 2.5 is the out row's
		// cost.
		assertTrue(r, r.contains("1.00 Mb") && r.contains("2.00 Mb") && r.contains("2.5"));
		r = html("TrafficReport", "period", "DAY", "totalReport", "true");
		assertTrue(r, r.contains("Report customer") && r.contains("2.00 Mb"));
		// no period: the summary covers every record
		r = html("TrafficReport", "totalReport", "true");
		assertTrue(r, r.contains("Report customer") && r.contains("2.00 Mb"));
	}

	@Test
	public void topNReport() throws Exception {
		String r = html("TopNReport", "period", "DAY", "recordCount", "5", "orderBy", "IN", "contractGroupId", customer.getParent());
		// orderBy IN ranks by incoming traffic; 1.00 is the live service's incoming megabyte.
		assertTrue(r, r.contains("Report customer") && r.contains("by incoming traffic") && r.contains("1.00"));
	}

	@Test
	public void monitorAndFlowReports() throws Exception {
		String r = html("MonitorReport", "period", "DAY");
		// Without a contract, rows are listed with their contract and unit; 5000 is the value the
		// fixture writes in the monitor row's third column.
		assertTrue(r, r.contains("Report customer") && r.contains("10.0.0.5") && r.contains("5000"));
		r = html("MonitorReport", "period", "DAY", "contractId", customer.getId());
		// Narrowed to one contract, the report shows the remote address stored in the monitor row.
		assertTrue(r, r.contains("93.184.216.34") && r.contains("5000"));
		r = html("FlowReport", "period", "DAY", "contractId", customer.getId(), "recordCount", "10");
		// The flow report prints each end as address:port, using the ports from the fixed columns
		// of the monitor insert.
		assertTrue(r, r.contains("10.0.0.5:40000") && r.contains("93.184.216.34:80"));
	}

	@Test
	public void urlsReport() throws Exception {
		// The report must declare internalSites among its parameters.
		assertTrue(factory.getReportParams("UrlsReport").contains("internalSites"));
		String r = html("UrlsReport", "period", "DAY", "contractId", customer.getId(), "groupByDomain", "true", "internalSites", "false");
		// Grouping by domain shows the logged URL by its domain alone, as a link.
		assertTrue(r, r.contains(">example.com</a>"));
		// sites hosted by the customer: the unit is the source here, so none
		r = html("UrlsReport", "period", "DAY", "contractId", customer.getId(), "groupByDomain", "true", "internalSites", "true");
		assertFalse(r, r.contains("example.com"));
		// byUrl searches by the URL and lists the contract and unit that visited it.
		r = html("UrlsReport", "period", "DAY", "byUrl", "www.example.com");
		assertTrue(r, r.contains("Report customer") && r.contains("10.0.0.5"));
	}

	@Test
	public void externalActionCommands() throws Exception {
		String r = html("ExternalActionCommands", "period", "DAY", "contractId", customer.getId());
		// Shows the action text and the addresses from the fixture's external-action row.
		assertTrue(r, r.contains("block") && r.contains("127.0.0.1") && r.contains("10.0.0.5"));
	}

	@Test
	public void clearDBReport() throws Exception {
		// a contract that is not there narrows to nothing, not to every deleted service
		String r = html("ClearDBReport", "periodCount", "1", "period", "YEAR", "contractId", 999999);
		assertTrue(r, r.contains("Traffic records: 0"));
		// no deleted service in the debtor's contract: nothing to delete
		r = html("ClearDBReport", "periodCount", "1", "period", "YEAR", "contractId", debtor.getId());
		assertTrue(r, r.contains("Traffic records: 0"));
		r = html("ClearDBReport", "periodCount", "1", "period", "YEAR", "serviceId", deleted.getId());
		// For the deleted service, the one-year cleanup removes its one monitor row and its two
		// utilization rows.
		assertTrue(r, r.contains("Traffic records: 1") && r.contains("Utilization records: 2"));
		Connection sql = DriverManager.getConnection(URL, "root", "");
		ResultSet rs = sql.createStatement().executeQuery("select (select count(*) from utilization), (select count(*) from monitor)");
		rs.next();
		// Two utilization rows and one monitor row remain, those of the live service.
		assertEquals(2, rs.getInt(1));
		assertEquals(1, rs.getInt(2));
		sql.close();
	}
}
