/*
 * Works the datasource commands of the webadmin service in-process. It finds the Netflow5 type
 * among the info rows, creates a datasource of that type and checks that it starts STOPPED and
 * answers a status. It then deletes the datasource and checks that it is gone from the info list.
 */
package com.pelvora.pelvora4.wa.server;

import static org.junit.Assert.*;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** The datasources screen: types, a new datasource, its status and its removal. */
public class WebadminDatasourcesTest {

	@Test
	public void createsListsAndDeletesADatasource() throws Exception {
		Properties p = TestCore.settings();
		TestCore.start(p);
		N4InteractionServiceImpl wa = WebadminCalls.start(p);
		wa.tryLogin("pelvora", "pelvora");

		obj4_unidata type = null;
		for (obj4_unidata u : wa.dsCommand("info", -1, null))
			if ("-1".equals(u.getMod_key()) && u.getMod_name().equals("Netflow5Datasource.class")) type = u;
		assertNotNull(type);
		Vector<obj4_unidata> params = new Vector<obj4_unidata>();
		params.add(type);
		// The new command answers the new datasource's id as the mod_key of its first row.
		int id = Integer.parseInt(wa.dsCommand("new", -1, params).get(0).getMod_key());

		String opstatus = null;
		for (obj4_unidata u : wa.dsCommand("info", -1, null))
			if (u.getMod_key().equals("" + id) && u.getAttribute_name().equals("opstatus")) opstatus = u.getAttribute_value();
		assertEquals("STOPPED", opstatus);
		assertFalse(wa.dsCommand("status", id, null).isEmpty());

		obj4_unidata deleted = wa.dsCommand("delete", id, null).get(0);
		assertEquals("delete", deleted.getMod_name());
		for (obj4_unidata u : wa.dsCommand("info", -1, null))
			assertFalse(u.getMod_key().equals("" + id));
	}
}
