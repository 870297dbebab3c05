/*
 * Starts the core and a web admin service from the same settings, then checks in order that the
 * dashboard is refused before login, that a wrong password fails and leaves no user, that the
 * right one logs in as system administrator and fills the dashboard, and that logout clears the
 * user.
 */
package com.pelvora.pelvora4.wa.server;

import static org.junit.Assert.*;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.types.WebadminException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/** Logging in to the web admin and opening its dashboard. */
public class WebadminLoginTest {

	@Test
	public void refusesWithoutLoginThenLogsInAndShowsTheDashboard() throws Exception {
		Properties p = TestCore.settings();
		TestCore.start(p);
		N4InteractionServiceImpl wa = WebadminCalls.start(p);

		try {
			wa.getDashboard("");
			fail("dashboard without login");
		} catch (WebadminException e) {
			assertEquals(WebadminException.Cause.SESSION_NOTFOUND, e.getWebadminCause());
		}
		assertTrue(wa.tryLogin("pelvora", "wrong").startsWith("FAIL"));
		assertNull(wa.getUser());
		assertTrue(wa.tryLogin("pelvora", "pelvora").startsWith("SystemAdmin "));
		assertEquals("pelvora", wa.getUser().getName());

		Map<String, String> board = new HashMap<String, String>();
		// Items are keyed by mod_key with attribute_value as value, so a key that repeats keeps
		// only its last value.
		for (obj4_unidata u : wa.getDashboard("")) board.put(u.getMod_key(), u.getAttribute_value());
		assertNotNull(board.get("js_num_contracts"));
		assertEquals("test", board.get("ws_server_info"));
		assertTrue(board.containsKey("js_billing_queue"));

		wa.logout();
		assertNull(wa.getUser());
	}
}
