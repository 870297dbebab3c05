package com.pelvora.pelvora4;

import static org.junit.Assert.*;

import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;

import de.bwaldvogel.mongo.MongoServer;
import gnu.cajo.invoke.Remote;
import mongod.MongoStandIn;

import java.util.Properties;

import org.junit.Test;

/** The core with db.cfg.type=mongodb on the MongoDB stand-in: fresh start, save, dashboard, load (with a service that billing has run, and a tariff with no parameters). */
public class MongoConfigStoreTest {

	@Test
	public void coreKeepsItsConfigurationInMongoDB() throws Exception {
		MongoServer mongo = MongoStandIn.start(27118);
		Properties p = TestCore.settings();
		p.setProperty("db.cfg.type", "mongodb");
		p.setProperty("db.mongo.port", "27118");
		pelvora4 n4 = TestCore.start(p);
		// On a fresh start with an empty database, the built-in admin already logs in.
		assertTrue(((String) TestCore.call("login", new Object[] { "pelvora", "pelvora", "127.0.0.1" })).startsWith("SystemAdmin "));
		obj4_contract c = new obj4_contract();
		c.setId(-1);
		c.setName("Mongo customer");
		c = TestCore.fromXML(TestCore.call("update_element", c));
		// a service on a FlatRate2 tariff
		obj4_account a = new obj4_account();
		a.setId(-1);
		a.setCurrency_id(1);
		a = TestCore.fromXML(TestCore.call("update_element", a));
		obj4_tariff t = TestCore.flatRate("Flat");
		obj4_service s = new obj4_service();
		s.setId(-1);
		s.setContract_id(c.getId());
		s.setTariff_id(t.getId());
		s.setAccount_id(a.getId());
		s = TestCore.fromXML(TestCore.call("update_element", s));
		// a tariff as the web admin first saves it: no parameters yet
		TestCore.call("update_element", TestCore.tariff("Not set up"));
		assertEquals("config_xml_saved", TestCore.call("system", "savecfg"));
		String dash = (String) TestCore.call("get_dashboard", "all");
		// The dashboard names the MongoDB address and database, and reports the config size.
		assertTrue(dash, dash.contains("127.0.0.1:27118 / pelvora4") && dash.contains("Size of MongoDB config"));
		n4.stop();
		Remote.shutdown();

		n4 = TestCore.start(p); // returns once billing has loaded every tariff, the empty one too
		collection<obj4_contract> found = TestCore.fromXML(TestCore.call("collection_subset", new Object[] { "", 1, 100, "contract" }));
		assertEquals("Mongo customer", found.getById(c.getId()).getName());
		n4.stop();
		Remote.shutdown();

		// billing gave the service its runtime part at that start; it is not stored, so a third start loads it
		n4 = TestCore.start(p);
		collection<obj4_service> services = TestCore.fromXML(TestCore.call("collection_subset", new Object[] { "", 1, 100, "service" }));
		assertEquals(t.getId(), services.getById(s.getId()).getTariff_id());
		n4.stop();
		Remote.shutdown();
		mongo.shutdownNow();
	}
}
