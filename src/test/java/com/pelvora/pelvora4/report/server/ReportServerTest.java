/*
 * Drives the report factory through the calls a web admin makes, in one ordered test, since later
 * steps use what earlier ones created. It lists report services and formats, adds a stored report
 * with file output, and renders with output modes 1, 2 and 3. It then schedules the stored report
 * every five seconds and waits for a run to save a file before removing the job. Finally it
 * reloads the server. It uses ReportFixture's server and mail sink.
 */
package com.pelvora.pelvora4.report.server;

import static com.pelvora.pelvora4.report.server.ReportFixture.*;
import static org.junit.Assert.*;

import com.pelvora.pelvora4.types.JobData;
import com.pelvora.pelvora4.types.SavedReport;
import com.pelvora.pelvora4.types.obj4_report;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The calls the web admin makes to the report server: lists, outputs, saved reports, schedules, reload. */
public class ReportServerTest {

	@BeforeClass
	public static void up() throws Exception {
		start();
	}

	@AfterClass
	public static void down() {
		stop();
	}

	@Test
	public void listsOutputsSavedReportsSchedulesAndReload() throws Exception {
		assertEquals(14, factory.getReportServices("en").size());
		assertEquals(4, factory.getReportFormats("DashboardReport").length);
		// Output mode 2 with a name stores the report definition; rendering it writes to that name
		// under completed_reports in the server's directory.
		obj4_report rep = factory.addReport(report("DashboardReport", "html", 2, "test/dash.html"));
		assertEquals("Dashboard", factory.getReports("en").get(0).getName());

		// 0 and 1: the bytes; 2: a file and a saved report; 3: mail
		assertTrue(new String(factory.genReport(report("DashboardReport", "html", 1, null)), "UTF-8").contains("Contracts"));
		// Mode 2 returns null, because the result goes to the file and a saved report instead of
		// back to the caller.
		assertNull(factory.genReport(rep));
		File file = new File("dist/server/completed_reports/test/dash.html");
		assertTrue(file.exists());
		List<SavedReport> saved = factory.getSavedReports();
		assertEquals("test/dash.html", saved.get(0).getFileName());
		assertTrue(new String(factory.getSavedReportData("test/dash.html"), "UTF-8").contains("Contracts"));
		// Deleting the saved report also removes its file.
		factory.deleteSavedReports(saved);
		assertFalse(file.exists());
		assertEquals(0, factory.getSavedReports().size());
		mails.clear();
		// Mode 3 mails the report to the address given as the output name, attached as report.pdf.
		assertNull(factory.genReport(report("DashboardReport", "pdf", 3, "admin@example.test")));
		assertTrue(mails.get(0).contains("To: admin@example.test") && mails.get(0).contains("filename=report.pdf"));

		// a job every five seconds saves its file (runs that overlap would share the report object)
		JobData job = new JobData();
		job.setName("dash every five seconds");
		job.setCronExpr("0/5 * * * * ?");
		job.setReport(rep);
		// Up to 22 attempts 500 ms apart, about ten seconds, before the last error is rethrown.
		for (int i = 0; ; i++) {
			try {
				factory.addJob(job);
				break;
			} catch (Exception e) {
				if (i > 20) throw e; // the scheduler starts after the server binds
				Thread.sleep(500);
			}
		}
		assertEquals("0/5 * * * * ?", factory.getSchedules().get(0).getCronExpr());
		// Polls up to 40 × 250 ms, ten seconds, which spans two five-second firings.
		for (int i = 0; factory.getSavedReports().isEmpty() && i < 40; i++) Thread.sleep(250);
		saved = factory.getSavedReports();
		// A scheduled run adds a twelve-digit stamp to the output name before the extension.
		assertTrue(saved.get(0).getFileName().matches("test/dash_\\d{12}\\.html"));
		factory.deleteJob(job);
		assertEquals(0, factory.getSchedules().size());
		factory.deleteSavedReports(saved);

		factory.reload();
		// After the reload no schedule remains, and one stored report, the one added above, is
		// still listed.
		assertEquals(0, factory.getSchedules().size());
		assertEquals(1, factory.getReports(null).size());
	}
}
