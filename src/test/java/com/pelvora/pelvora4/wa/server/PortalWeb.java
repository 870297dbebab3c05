package com.pelvora.pelvora4.wa.server;

import static org.junit.Assert.assertTrue;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * The core (TestCore) and N4Service on dist/server/war (web.xml) started as the README says,
 * self-registration on, with one browser session (a cookie jar) that follows redirects.
 */
public class PortalWeb {
	public static final String URL = "http://127.0.0.1:18080";
	public static final String SQL_URL = TestCore.SQL_URL.replace("pelvora4_test", "pelvora4_test_portal");
	public static int status;
	public static String url;

	/** settings: more name, value pairs for the settings the web server starts with */
	public static Properties start(String... settings) throws Exception {
		Connection sql = DriverManager.getConnection(SQL_URL, "root", "");
		sql.createStatement().execute("drop database pelvora4_test_portal");
		sql.close();
		Properties p = TestCore.settings();
		p.setProperty("db.sql.mysql.url", SQL_URL);
		p.setProperty("webadmin.user.self_register", "true");
		p.setProperty("serverName", URL);
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		p.setProperty("report.listen.port", "11299");
		TestCore.start(p);
		// pay systems are read when the portal starts: the bank on, a QIWI shop id
		set("internal", "enabled", "true");
		set("qiwi", "id", "4711");
		p.setProperty("webadmin.listen.port", "18080");
		Process web = AuthServerTest.launch(p, "N4Service", 18080);
		Runtime.getRuntime().addShutdownHook(new Thread(web::destroy));
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		return p;
	}

	/** Starts the report server from dist/server on the settings, as the README says. */
	public static void reportServer(Properties p) throws Exception {
		File props = File.createTempFile("portal", ".properties");
		p.store(new FileWriter(props), null);
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.util=ALL-UNNAMED",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
				"com.pelvora.pelvora4.report.server.ReportServer", props.getAbsolutePath()).directory(new File("dist/server"))
				.redirectErrorStream(true).redirectOutput(new File("target/portal-report-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; ; i++) {
			try {
				N4ReportServiceImpl.createReportFactory(p);
				return;
			} catch (Exception e) {
				if (i > 120) throw e;
				Thread.sleep(500);
			}
		}
	}

	static void set(String paySystem, String name, String value) throws Exception {
		obj4_unidata u = new obj4_unidata();
		u.setMod_name("paysystem");
		u.setMod_key(paySystem);
		u.setAttribute_name(name);
		u.setAttribute_value(value);
		TestCore.call("update_element", u);
	}

	/** Requests a page (a POST of the form when given, of the content type when given too) and answers its text. */
	public static String page(String path, Object form, String... type) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type.length > 0 ? type[0] : "application/x-www-form-urlencoded");
			c.getOutputStream().write(form instanceof String ? ((String) form).getBytes("UTF-8") : (byte[]) form);
		}
		status = c.getResponseCode();
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		url = c.getURL().getPath();
		return out.toString("UTF-8");
	}

	public static String form(String... kv) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			sb.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return sb.toString();
	}

	/** Registers a new customer, who stays logged in; answers the login (password "secret1"). */
	public static String register() throws Exception {
		String login = "c" + System.nanoTime();
		page("/register", form("username", login, "fio", "Customer " + login, "email", login + "@example.com",
				"password", "secret1", "password2", "secret1"));
		assertTrue(url, url.equals("/data"));
		return login;
	}

	/** The change rows that the portal's core wrote for a service. */
	public static ResultSet serviceChanges(int id) throws Exception {
		PreparedStatement q = DriverManager.getConnection(SQL_URL, "root", "").prepareStatement(
				"select changes from changes where element_type='service' and element_id=?");
		q.setInt(1, id);
		return q.executeQuery();
	}

	public static obj4_contract contract(String login) throws Exception {
		return (obj4_contract) TestCore.call("getContract", new Object[] { login });
	}

	public static obj4_account account(obj4_contract c) throws Exception {
		for (obj4 a : ((java.util.Map<?, obj4>) TestCore.call("getContractElements", new Object[] { "", c.getId(), 0, 100, "account" })).values())
			return (obj4_account) a;
		return null;
	}

	/** An account's balance as the core holds it. */
	public static double balance(int accountId) throws Exception {
		return ((obj4_account) TestCore.<java.util.Map<Object, obj4>>fromXML(TestCore.call("collection_subset",
				new Object[] { "id=" + accountId, 1, 1, "account" })).get(accountId)).getBalance();
	}
}
