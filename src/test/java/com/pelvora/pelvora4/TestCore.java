package com.pelvora.pelvora4;

import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.rpc.N4RpcCaller;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

/**
 * Starts the core server in this JVM as pelvora4.main does, on the sample settings with a
 * private RPC port, a temporary XML store and the MariaDB database pelvora4_test, and calls it
 * over RPC as the other programs do.
 */
public class TestCore {
	/**
	 * Every core started through settings() listens on this port, and call() always dials it, so
	 * only one core can be up at a time.
	 */
	public static final String RPC_PORT = "11198";
	public static final String SQL_URL = "jdbc:mysql://127.0.0.1:3306/pelvora4_test?createDatabaseIfNotExist=true&useUnicode=true&characterEncoding=UTF-8&useSSL=false";

	public static Properties settings() throws Exception {
		Properties p = new Properties();
		p.load(new FileReader("dist/pelvora4.properties"));
		// Each call makes a new temporary directory, so every core starts on an empty XML store.
		p.setProperty("db.cfg.path", Files.createTempDirectory("pelvora4-db").toString());
		p.setProperty("db.sql.mysql.url", SQL_URL);
		p.setProperty("rpc.listen.port", RPC_PORT);
		return p;
	}

	/** Starts a core on the settings and waits until its RPC bridge answers. */
	public static pelvora4 start(Properties p) throws Exception {
		pelvora4 n4 = new pelvora4(p);
		n4.start();
		// Polls up to 100 times, 100 ms apart, which is about ten seconds before giving up.
		for (int i = 0; i < 100; i++) {
			try {
				// Any answer shows that the bridge is up; this call only serves as a probe.
				call("get_dashboard", "chartinfo");
				return n4;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("core did not answer");
	}

	public static pelvora4 start() throws Exception {
		return start(settings());
	}

	public static Object call(String method, Object args) throws Exception {
		return new N4RpcCaller("127.0.0.1", RPC_PORT).call(method, args);
	}

	/** A new active FlatRate2 tariff of that name with no parameters yet, as the web admin first saves one. */
	public static obj4_tariff tariff(String name) {
		obj4_tariff t = new obj4_tariff();
		// An id of -1 makes update_element create a new element. Its answer carries the assigned
		// id.
		t.setId(-1);
		t.setName(name);
		t.setClassname("FlatRate2");
		t.setStatus("ACTIVE");
		return t;
	}

	/** Stores an active FlatRate2 tariff of that name with a fee of 100: the stored tariff. */
	public static obj4_tariff flatRate(String name) throws Exception {
		obj4_tariff t = tariff(name);
		obj4_unidata fee = new obj4_unidata();
		fee.setAttribute_name("fee");
		fee.setAttribute_value("100");
		t.data.add(fee);
		// The answer is the stored tariff as XStream XML, with the id the core gave it.
		return fromXML(call("update_element", t));
	}

	/** Reads an XStream answer of the core. */
	@SuppressWarnings("unchecked")
	public static <T> T fromXML(Object xml) {
		XStream xs = new XStream();
		// XStream refuses to build types it has not been allowed, so this admits the project's own
		// types, which are what the core sends back.
		xs.allowTypesByWildcard(new String[] { "com.pelvora.pelvora4.**" });
		return (T) xs.fromXML((String) xml);
	}

	public static Connection sql() throws Exception {
		// Uses the same database URL as the default settings, so this reaches the database a core
		// started by start() writes to.
		return DriverManager.getConnection(SQL_URL, "root", "");
	}

	static File storeFile(Properties p) {
		return new File(p.getProperty("db.cfg.path"), "string@ROOT.xml");
	}
}
