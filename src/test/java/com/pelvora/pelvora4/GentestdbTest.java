/*
 * Tests that gentestdb can produce a store the core starts on. The test moves the XML store into a
 * server/db directory and writes the changed settings as pelvora4.properties one level above
 * server, where gentestdb looks for them. It then runs gentestdb in server with 40 as its input
 * and checks the output line and the ROOT_40 file. Last, it starts a core on that root id and
 * counts the contracts and customer groups.
 */
package com.pelvora.pelvora4;

import static org.junit.Assert.*;

import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_cgroup;
import com.pelvora.pelvora4.types.obj4_contract;

import gnu.cajo.invoke.Remote;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.Test;

/** gentestdb writes its demo configuration into the XML store named by ../pelvora4.properties; the core starts on it. */
public class GentestdbTest {

	@Test
	public void demoConfigurationStartsTheCore() throws Exception {
		Properties p = TestCore.settings();
		File server = new File(p.getProperty("db.cfg.path"), "server");
		server.mkdirs();
		// The store path now points inside server, and the properties file goes in server's
		// parent, the original temporary store directory.
		p.setProperty("db.cfg.path", new File(server, "db").getPath());
		p.store(new FileWriter(new File(server.getParentFile(), "pelvora4.properties")), null);

		String out = XmlToMongoTest.run(server, "40\n", "com.pelvora.pelvora4.gentestdb");
		assertTrue(out, out.contains("Add acct/au/svc/con (40)") && new File(server, "db/string@ROOT_40.xml").length() > 0);

		// The core must load the generated ROOT_40 root, not the default one.
		p.setProperty("db.cfg.rootid", "ROOT_40");
		pelvora4 n4 = TestCore.start(p);
		collection<obj4_contract> contracts = TestCore.fromXML(TestCore.call("collection_subset", new Object[] { "", 1, 100, "contract" }));
		assertEquals(40, contracts.size());
		collection<obj4_cgroup> groups = TestCore.fromXML(TestCore.call("collection_subset", new Object[] { "", 1, 100, "cgroup" }));
		assertEquals(2, groups.size());
		n4.stop();
		Remote.shutdown();
	}
}
