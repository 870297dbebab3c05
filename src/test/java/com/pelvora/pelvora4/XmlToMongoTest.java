package com.pelvora.pelvora4;

import static org.junit.Assert.*;

import com.pelvora.pelvora4.mongo.DAOFactory;
import com.pelvora.pelvora4.structures.XMLMAPConfigEngineImpl;
import com.pelvora.pelvora4.types.configuration;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;

import de.bwaldvogel.mongo.MongoServer;
import mongod.MongoStandIn;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.Test;

/** mongo.XmlToMongo copies an XML store into the stand-in, prints the counts and leaves the copy there. */
public class XmlToMongoTest {

	@Test
	public void copiesTheXmlStoreAndKeepsIt() throws Exception {
		MongoServer mongo = MongoStandIn.start(27119);
		Properties p = TestCore.settings();
		p.setProperty("db.mongo.port", "27119");
		configuration cfg = new configuration();
		for (int i = 1; i <= 3; i++) {
			obj4_account a = new obj4_account();
			a.setId(i);
			cfg.Account.add(a);
		}
		obj4_contract c = new obj4_contract();
		c.setId(1);
		c.setName("XML customer");
		cfg.Contract.add(c);
		new XMLMAPConfigEngineImpl(p).save(cfg);
		// The settings file goes into the configured cfg path, and its path is the program's only
		// argument, so the child sees the Mongo port set above.
		File settings = new File(p.getProperty("db.cfg.path"), "pelvora4.properties");
		p.store(new FileWriter(settings), null);

		String out = run(new File("dist/server"), "", "com.pelvora.pelvora4.mongo.XmlToMongo", settings.getPath());
		// Each count is matched with its trailing newline, so "Account = 3" cannot match a line
		// such as "Account = 30".
		assertTrue(out, out.contains("Account = 3\n") && out.contains("Contract = 1\n") && out.contains("Sysuser = 1\n"));
		configuration copy = new DAOFactory(p).load();
		assertEquals(3, copy.Account.size());
		assertEquals("XML customer", copy.Contract.getById(1).getName());
		mongo.shutdownNow();
	}

	/** Runs a program as a user does: its own JVM in dir, input on stdin; returns its output. */
	static String run(File dir, String input, String... mainAndArgs) throws Exception {
		// The child uses this JVM's own java binary and classpath, and the two add-opens flags
		// open java.util and java.lang to unnamed modules.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-opens", "java.base/java.util=ALL-UNNAMED",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"));
		for (String s : mainAndArgs) pb.command().add(s);
		// Stderr is merged into stdout, so the returned text and any failure message also include
		// error output.
		Process proc = pb.directory(dir).redirectErrorStream(true).start();
		proc.getOutputStream().write(input.getBytes());
		// Closing stdin after writing gives the child end-of-file; with empty input it sees
		// end-of-file at once.
		proc.getOutputStream().close();
		// readAllBytes blocks until the child closes its output, so waitFor below is reached after
		// the output is complete.
		String out = new String(proc.getInputStream().readAllBytes(), "UTF-8");
		// The output is the failure message, so a non-zero exit shows what the program printed.
		assertEquals(out, 0, proc.waitFor());
		return out;
	}
}
