/*
 * Runs the core server through TestCore and drives it only by RPC names passed to TestCore.call,
 * decoding XML answers with TestCore.fromXML and checking money movements straight in SQL. The
 * first test depends on its order: login, then an account, then a contract naming that account,
 * then a payment, then a save, a stop and a fresh start on the same settings, after which the
 * balance must still read 125.5. The second reads the dashboard and, after an 11 s wait, the alarm
 * list. The third checks that stopping an engine thread runs its finish step.
 */
package com.pelvora.pelvora4;

import static org.junit.Assert.*;

import com.pelvora.pelvora4.structures.EngineThread;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;

import gnu.cajo.invoke.Remote;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** The core server as pelvora4 starts it, called over its RPC bridge. */
public class CoreServerTest {

	@Test
	public void coreServesLoginContractsBalanceAndKeepsItsConfiguration() throws Exception {
		// The same Properties serve both starts below and name the store file that is checked
		// after the save.
		Properties p = TestCore.settings();
		pelvora4 n4 = TestCore.start(p);

		// login as the built-in admin; a wrong password is refused
		assertTrue(((String) TestCore.call("login", new Object[] { "pelvora", "pelvora", "127.0.0.1" })).startsWith("SystemAdmin "));
		assertEquals("FAIL", TestCore.call("login", new Object[] { "pelvora", "wrong", "127.0.0.1" }));

		// a contract with an account, read back
		obj4_account a = new obj4_account();
		a.setId(-1);
		a.setCurrency_id(1);
		// An id of -1 makes update_element add the account; the element decoded from its answer
		// carries the id that the contract and the payment use.
		a = TestCore.fromXML(TestCore.call("update_element", a));
		obj4_contract c = new obj4_contract();
		c.setId(-1);
		c.setName("Test customer");
		c.setAccount_list("" + a.getId());
		c = TestCore.fromXML(TestCore.call("update_element", c));
		// An empty filter and the range 1 to 100 of type contract; getById picks the new contract
		// out of whatever else the database already holds.
		collection<obj4_contract> found = TestCore.fromXML(TestCore.call("collection_subset", new Object[] { "", 1, 100, "contract" }));
		assertEquals("Test customer", found.getById(c.getId()).getName());
		assertEquals("" + a.getId(), found.getById(c.getId()).getAccount_list());

		// a payment moves the balance and writes an operation row
		HashMap<String, String> pay = new HashMap<String, String>();
		pay.put("account", "" + a.getId());
		pay.put("amount", "125.5");
		pay.put("user_login", "pelvora");
		// The millisecond suffix makes the descr unique to this run, so the SQL sum below counts
		// only this payment: 125.5.
		String ref = "core test payment " + System.currentTimeMillis();
		pay.put("ref_id", ref);
		// changeBalance answers the account object itself, not XML, so it is cast instead of
		// decoded.
		obj4_account paid = (obj4_account) TestCore.call("changeBalance", new Object[] { pay });
		assertEquals(125.5, paid.getBalance(), 0.001);
		Connection sql = TestCore.sql();
		PreparedStatement st = sql.prepareStatement("select sum(amount) from operation where account_id=? and descr=?");
		st.setInt(1, a.getId());
		st.setString(2, ref);
		ResultSet rs = st.executeQuery();
		assertTrue(rs.next());
		assertEquals(125.5, rs.getDouble(1), 0.001);
		sql.close();

		// saved on request and on stop; a new start loads it
		assertEquals("config_xml_saved", TestCore.call("system", "savecfg"));
		assertTrue(TestCore.storeFile(p).length() > 0);
		// The server is stopped and cajo's Remote serving is shut down before the second start on
		// the same settings, and again at the end of the test.
		n4.stop();
		Remote.shutdown();
		n4 = TestCore.start(p);
		collection<obj4_account> accounts = TestCore.fromXML(TestCore.call("collection_subset", new Object[] { "", 1, 100, "account" }));
		assertEquals(125.5, accounts.getById(a.getId()).getBalance(), 0.001);
		n4.stop();
		Remote.shutdown();
	}

	@Test
	public void dashboardReadsSystemLoadAndAlarmsRaiseNoSigarFailure() throws Exception {
		pelvora4 n4 = TestCore.start();
		String dash = (String) TestCore.call("get_dashboard", "all");
		assertTrue(dash, dash.contains("js_aem_cpuload<") && dash.contains("js_aem_memused<"));
		// Splitting on js_monitored< gives two pieces only when the tag occurs exactly once with
		// text after it.
		assertEquals(dash, 2, dash.split("js_monitored<").length);
		// the system check runs every hundredth pass of the alarm engine (about 10 s)
		Thread.sleep(11000);
		String alarms = (String) TestCore.call("alarms_events", new Object[] { 1, 1, 100, "" });
		assertFalse(alarms, alarms.contains("sigar library is not properly configured"));
		n4.stop();
		Remote.shutdown();
	}

	@Test
	public void stopFinishesAnEngineWhoseLoopTakesTheInterrupt() throws Exception {
		// A one-element array lets the anonymous engine record that finish ran.
		final boolean[] finished = { false };
		EngineThread e = new EngineThread("test", null) {
			public void loop() {
				// The interrupt is swallowed and loop simply returns, which is the case this test
				// covers.
				try { Thread.sleep(5000); } catch (InterruptedException x) {}
			}
			public void finish() { finished[0] = true; }
			public Vector<obj4_unidata> getDashBoardInfo() { return null; }
		};
		new Thread(e).start();
		// 300 ms lets the thread get into its 5 s sleep before stop is called.
		Thread.sleep(300);
		e.stop();
		// The check runs right after stop returns, so finish must already have run by then.
		assertTrue(finished[0]);
	}
}
