/*
 * Sets up the shared world for the report server tests. start drops and recreates a MySQL
 * database, then starts a core in this JVM with a report port and a loopback SMTP sink. It fills
 * in contracts, units and services, launches ReportServer in its own JVM, and polls until its
 * remote factory answers. fill creates objects through the core's update_element call and writes
 * utilization, monitor and external-action rows straight over JDBC. report and html build
 * name/value requests and render them. The static fields are set by start, so start must run
 * before any test reads them, and stop ends both sides.
 */
package com.pelvora.pelvora4.report.server;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.pelvora4;
import com.pelvora.pelvora4.report.ReportServiceFactory;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;

import gnu.cajo.invoke.Remote;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * A core in this JVM (TestCore) on the database pelvora4_test_report with a customer, a debtor,
 * a deleted service and their traffic, payments, changes and commands; the report server started
 * from dist/server as the README says; a mail sink on a loopback port.
 */
public class ReportFixture {
	static final String DB = "pelvora4_test_report";
	/**
	 * createDatabaseIfNotExist makes the connection create a missing database, so the drop in
	 * start always has one to drop, and the core's later connection recreates it.
	 */
	static final String URL = "jdbc:mysql://127.0.0.1:3306/" + DB + "?createDatabaseIfNotExist=true&useUnicode=true&characterEncoding=UTF-8&useSSL=false";
	static final String PORT = "11199";
	/**
	 * Synchronized because the mail sink thread appends while test threads read and clear the
	 * list.
	 */
	static final List<String> mails = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * These fields stay null until start runs; fill assigns the objects and the tests read them.
	 */
	static pelvora4 core;
	static Process server;
	static ReportServiceFactory factory;
	static obj4_contract customer, debtor;
	static obj4_account account;
	static obj4_service service, deleted;

	/**
	 * Each call drops all data first, so every test class that calls it begins from the same
	 * fixture.
	 */
	static ReportServiceFactory start() throws Exception {
		Connection sql = DriverManager.getConnection(URL, "root", "");
		sql.createStatement().execute("drop database " + DB);
		sql.close();
		Properties p = TestCore.settings();
		p.setProperty("db.sql.mysql.url", URL);
		p.setProperty("report.listen.port", PORT);
		// The sink's port is picked by the system, and passing it here sends the core's report
		// mail to the sink.
		p.setProperty("smtp.port", "" + smtpSink());
		core = TestCore.start(p);
		// fill creates its objects through TestCore.call, so it needs the core already running.
		fill();
		File props = File.createTempFile("report", ".properties");
		// The report server reads the same settings, including the database URL and the listen
		// port, from this temp file.
		p.store(new FileWriter(props), null);
		// The child runs in dist/server and logs to target/report-server.log; pinning
		// java.rmi.server.hostname to loopback makes its remote references point at 127.0.0.1.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.util=ALL-UNNAMED",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Djava.rmi.server.hostname=127.0.0.1", "-cp", System.getProperty("java.class.path"),
				ReportServer.class.getName(), props.getAbsolutePath()).directory(new File("dist/server")).redirectErrorStream(true)
				.redirectOutput(new File("target/report-server.log")).start();
		// Retries every 500 ms until the server has bound and hands out a factory; the 122nd
		// failed attempt, after about a minute, rethrows the error.
		for (int i = 0; factory == null; i++) {
			try {
				// as the web admin's N4ReportServiceImpl.createReportFactory reaches it
				factory = (ReportServiceFactory) Remote.invoke(Remote.getItem("//127.0.0.1:" + PORT + "/reportServer"), "getReportFactory", new Object[0]);
			} catch (Exception e) {
				if (i > 120) throw e;
				Thread.sleep(500);
			}
		}
		return factory;
	}

	static void stop() {
		// Each part is checked for null, since start may have failed before setting it.
		if (server != null) server.destroy();
		if (core != null) core.stop();
		Remote.shutdown();
	}

	/**
	 * Every object is sent with id -1, and the core's XML reply is parsed and returned, so callers
	 * read the stored id from the result.
	 */
	static <T extends obj4> T put(T o) throws Exception {
		o.setId(-1);
		return TestCore.fromXML(TestCore.call("update_element", o));
	}

	private static void fill() throws Exception {
		obj4_tariff tariff = new obj4_tariff();
		tariff.setName("Guest");
		tariff.setClassname("RegisteredGuestAccess");
		tariff.setStatus("ACTIVE");
		tariff.data = new Vector<obj4_unidata>();
		tariff = put(tariff);
		obj4_cgroup group = new obj4_cgroup();
		group.setName("Report group");
		group = put(group);
		// Pays 100 in, the balance the reports show as 100.00.
		account = account(100);
		// Two IP units: the first stays with a live service, and the second, old, backs the
		// service that is deleted below.
		obj4_acctunit unit = unit(0x0A000005L), old = unit(0x0A000006L);
		// The unit list is the comma-separated ids of both units, and both go to the customer.
		customer = contract("Report customer", account, unit.getId() + "," + old.getId(), group);
		debtor = contract("Debtor", account(-50), "", group);
		// The units were saved before the customer existed, so their owning contract is set and
		// saved afterwards.
		for (obj4_acctunit u : new obj4_acctunit[] { unit, old }) {
			u.setOwning_contract(customer.getId());
			TestCore.call("update_element", u);
		}
		// service() reads the static customer and account, so it must run after both are assigned.
		service = service(tariff, unit);
		deleted = service(tariff, old);
		Vector<obj4_service> del = new Vector<obj4_service>();
		del.add(deleted);
		// delete_element takes the services as XStream XML together with the type name.
		TestCore.call("delete_element", new Object[] { new com.thoughtworks.xstream.XStream().toXML(del), "service" });
		// Writes the change-history entry that ChangeHistoryReport is checked against.
		TestCore.call("logging", new Object[] { customer.getId(), "contract", customer.getId(), "update", "name=Report customer", "pelvora", "127.0.0.1" });
		// A self_property with an empty key that holds the seller name printed by the invoice and
		// notify reports.
		obj4_unidata self = new obj4_unidata();
		self.setMod_name("self_property");
		self.setMod_key("");
		self.setAttribute_name("name");
		self.setAttribute_value("Pelvora ISP");
		put(self);

		// now lies one second back. past is 2 × 366 days earlier, outside any one-day period and
		// older than the one-year cleanup window.
		long now = System.currentTimeMillis() - 1000, past = now - 2 * 366 * 86400000L;
		Connection sql = DriverManager.getConnection(URL, "root", "");
		// The insert is positional, so the values must follow the table's column order.
		PreparedStatement u = sql.prepareStatement("insert into utilization values(?,?,?,?,?)");
		PreparedStatement m = sql.prepareStatement("insert into monitor values(?,?,?,?,6,0,?,?,40000,80,1,?,1)");
		for (obj4_service s : new obj4_service[] { service, deleted }) {
			// The live service gets the current time and the deleted one the old time, so only the
			// deleted one's rows are old enough for cleanup.
			Timestamp ts = new Timestamp(s == service ? now : past);
			for (int in = 0; in < 2; in++) {
				u.setInt(1, s.getId());
				u.setTimestamp(2, ts);
				u.setString(3, in == 0 ? "traffic-in" : "traffic-out");
				// For each service, in=0 writes traffic-in of 1048576 bytes (1 Mb) at cost 1.5,
				// and in=1 writes traffic-out of 2 Mb at cost 2.5.
				u.setLong(4, (in + 1) * 1048576L);
				u.setDouble(5, in + 1.5);
				u.execute();
			}
			// Each service's unit list holds one id, so it parses as an int.
			m.setInt(1, Integer.parseInt(s.getAcctunit_list()));
			m.setTimestamp(2, ts);
			m.setLong(3, 5000);
			m.setInt(4, 5);
			// The source address matches the unit of that service; the other columns are the same
			// literals for both rows.
			m.setLong(5, s == service ? 0x0A000005L : 0x0A000006L);
			m.setLong(6, 0x5DB8D822L);
			m.setString(7, "url: www.example.com/index.html");
			m.execute();
		}
		// One external-action row, stamped now and tied to the live service's unit.
		PreparedStatement e = sql.prepareStatement("insert into extactionlog values(1,?,2130706433,'block',?,167772165,32)");
		e.setTimestamp(1, new Timestamp(now));
		e.setInt(2, Integer.parseInt(service.getAcctunit_list()));
		e.execute();
		sql.close();
	}

	/**
	 * changeBalance pays the given amount in, so a negative value leaves a negative balance, as
	 * for the debtor; the core's reply is returned.
	 */
	private static obj4_account account(double balance) throws Exception {
		obj4_account a = new obj4_account();
		a.setCurrency_id(1);
		a = put(a);
		HashMap<String, String> pay = new HashMap<String, String>();
		pay.put("account", "" + a.getId());
		pay.put("amount", "" + balance);
		pay.put("user_login", "pelvora");
		pay.put("ref_id", "report test payment");
		return (obj4_account) TestCore.call("changeBalance", new Object[] { pay });
	}

	private static obj4_acctunit unit(long ip) throws Exception {
		obj4_acctunit u = new obj4_acctunit();
		u.setUnittype("IP");
		u.setIp(ip);
		u.setMaskbits(32);
		return put(u);
	}

	private static obj4_contract contract(String name, obj4_account a, String units, obj4_cgroup group) throws Exception {
		obj4_contract c = new obj4_contract();
		c.setName(name);
		c.setContracttype("PERSONAL");
		c.setStatus("ACTIVE");
		// The web login is the first three characters of the name, so every name passed here needs
		// at least three characters.
		c.setWeb_username(name.substring(0, 3));
		c.setWeb_password("secret");
		c.setAccount_list("" + a.getId());
		c.setAcctunit_list(units);
		c.setParent(group.getId());
		c.setEmail(name.toLowerCase().replace(' ', '.') + "@example.test");
		return put(c);
	}

	private static obj4_service service(obj4_tariff t, obj4_acctunit u) throws Exception {
		obj4_service s = new obj4_service();
		// Reads the static customer and account fields.
		s.setContract_id(customer.getId());
		s.setAccount_id(account.getId());
		s.setTariff_id(t.getId());
		s.setAcctunit_list("" + u.getId());
		return put(s);
	}

	/** A report as the web admin sends it: class, format, output and name=value parameters. */
	static obj4_report report(String clazz, String format, int out, String outName, Object... params) {
		obj4_report r = new obj4_report();
		r.setClazz(clazz);
		r.setFormat(format);
		r.setOut(out);
		r.setOutName(outName);
		r.data = new Vector<obj4_unidata>();
		// Params alternate name and value, and each value goes through String.valueOf so ids can
		// be passed as ints; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) {
			obj4_unidata d = new obj4_unidata();
			d.setAttribute_name((String) params[i]);
			d.setAttribute_value(String.valueOf(params[i + 1]));
			r.data.add(d);
		}
		return r;
	}

	static String html(String clazz, Object... params) throws Exception {
		// Format html with output 0 returns the rendered bytes, which are decoded as UTF-8.
		return new String(factory.genReport(report(clazz, "html", 0, null, params)), "UTF-8");
	}

	/** Takes mail on a loopback port and keeps each message's text. */
	private static int smtpSink() throws Exception {
		// Port 0 lets the system choose a free port; the socket is bound to loopback with a
		// backlog of 10.
		final ServerSocket ss = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		// Serves one connection at a time, and any exception from accepting or reading ends the
		// thread.
		Thread t = new Thread() {
			public void run() {
				while (true) {
					try (Socket s = ss.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
						PrintWriter out = new PrintWriter(s.getOutputStream(), true);
						out.print("220 sink\r\n");
						out.flush();
						StringBuilder mail = null;
						// A minimal SMTP dialogue: each command gets 250, except DATA (354) and
						// QUIT (221), and the lines after DATA are collected until a lone ".".
						for (String l; (l = in.readLine()) != null;) {
							if (mail != null && !l.equals(".")) {
								mail.append(l).append('\n');
								continue;
							}
							// Reaching here with a message open means the line was the closing
							// "."; the message is stored, and the dot gets an empty command and so
							// a 250 reply.
							if (mail != null) mails.add(mail.toString());
							String cmd = mail != null ? "" : l.toUpperCase();
							mail = cmd.startsWith("DATA") ? new StringBuilder() : null;
							out.print(cmd.startsWith("DATA") ? "354 go\r\n" : cmd.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
							out.flush();
						}
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		// A daemon thread, so the accept blocked on the socket does not keep the JVM alive after
		// the tests.
		t.setDaemon(true);
		t.start();
		return ss.getLocalPort();
	}
}
