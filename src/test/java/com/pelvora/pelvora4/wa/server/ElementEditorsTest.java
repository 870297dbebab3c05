/*
 * Drives the webadmin service in-process to store a new tariff and a new contract the way the
 * element editors build them. It then checks, through the core's XML collection calls, that the
 * stored fields, the ids and a later status change were kept. Both elements go in with id -1 and
 * come back from updateElement as stored copies with positive ids, which the later lookups use.
 */
package com.pelvora.pelvora4.wa.server;

import static org.junit.Assert.*;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** The core stores a contract and a tariff as the element editors (wa/types ee_*) send them. */
public class ElementEditorsTest {

	@Test
	public void coreStoresContractAndTariffFromEditors() throws Exception {
		Properties p = TestCore.settings();
		TestCore.start(p);
		N4InteractionServiceImpl wa = WebadminCalls.start(p);
		assertTrue(wa.tryLogin("pelvora", "pelvora").startsWith("SystemAdmin "));

		// new elements as ee_tariff.newUnit() and ee_contract.newUnit() make them, filled in
		obj4_tariff t = new obj4_tariff();
		t.setId(-1);
		t.setStatus("ACTIVE");
		t.setPeriodtype("ALL");
		t.setServicetype("IP");
		t.data = new Vector<obj4_unidata>();
		t.setName("Editor tariff");
		t.setClassname("FlatRate2");
		// The returned object replaces the local one, so t now carries the id the core assigned.
		t = (obj4_tariff) wa.updateElement(t);
		obj4_contract c = new obj4_contract();
		c.setId(-1);
		c.setContracttype("PERSONAL");
		c.setStatus("ACTIVE");
		c.setName("Editor customer");
		// A millisecond suffix keeps the web login distinct across runs against the same database.
		String login = "editor" + System.currentTimeMillis();
		c.setWeb_username(login);
		c = (obj4_contract) wa.updateElement(c);
		assertTrue(t.getId() > 0 && c.getId() > 0);

		// a change of the stored contract keeps its id
		c.setStatus("INACTIVE");
		assertEquals(c.getId(), wa.updateElement(c).getId());
		// An empty filter string fetches contracts, and getById picks this contract out by the id
		// that updateElement returned.
		collection<obj4_contract> cs = TestCore.fromXML(TestCore.call("collection_subset", new Object[] { "", 1, 1000, "contract" }));
		assertEquals("Editor customer", cs.getById(c.getId()).getName());
		assertEquals("INACTIVE", cs.getById(c.getId()).getStatus());
		assertEquals("PERSONAL", cs.getById(c.getId()).getContracttype());
		assertTrue(wa.checkUserName(login, 0));
		collection<obj4_tariff> ts = TestCore.fromXML(TestCore.call("collection_subset", new Object[] { "", 1, 1000, "tariff" }));
		assertEquals("FlatRate2", ts.getById(t.getId()).getClassname());
		assertEquals("ACTIVE", ts.getById(t.getId()).getStatus());
	}
}
