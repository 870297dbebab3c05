/*
 * Checks the webadmin service in process. A core starts on TestCore settings, then
 * N4InteractionServiceImpl comes from WebadminCalls.start on the same settings and logs in as the
 * built-in admin. The test adds an account and a contract through updateElement, reads them back
 * as the customers screen pages them, and charges 100. Then, logged in as a ViewOnly user, it
 * expects a second charge to fail with NO_PERMISSIONS and the balance to stay at 100.
 */
package com.pelvora.pelvora4.wa.server;

import static org.junit.Assert.*;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_sysuser;
import com.pelvora.pelvora4.wa.types.WebadminException;
import com.pelvora.pelvora4.wa.types.dataset;

import java.util.HashMap;
import java.util.Properties;

import org.junit.Test;

/** A customer made and found as the customers screen does it, and charged. */
public class WebadminCustomerTest {

	@Test
	public void addsACustomerWithAnAccountAndListsIt() throws Exception {
		Properties p = TestCore.settings();
		TestCore.start(p);
		N4InteractionServiceImpl wa = WebadminCalls.start(p);
		wa.tryLogin("pelvora", "pelvora");

		obj4_account a = new obj4_account();
		a.setId(-1);
		a.setCurrency_id(1);
		a = (obj4_account) wa.updateElement(a);
		obj4_contract c = new obj4_contract();
		c.setId(-1);
		c.setName("Web customer");
		c.setAccount_list("" + a.getId());
		c = (obj4_contract) wa.updateElement(c);

		// Filtering by id with the range 1 to 15 gives a page holding only this contract: 1
		// element, with indices 1 to 1.
		dataset page = wa.getElementCollection("id=" + c.getId(), 1, 15, "contract");
		assertEquals("contract", page.type);
		assertEquals(1, page.total_elements);
		assertEquals(1, page.min_index_range);
		assertEquals(1, page.max_index_range);
		assertEquals("Web customer", ((obj4_contract) page.elements.get(0)).getName());

		// The range 0 to Integer.MAX_VALUE lists every account of the contract; the first one is
		// the account made above.
		dataset accounts = wa.getContractElements("", c.getId(), 0, Integer.MAX_VALUE, "account");
		assertEquals(a.getId(), accounts.elements.get(0).getId());

		// the charge wizard's balance change, refused to a view-only user
		assertEquals(100, wa.changeBalance(a, 100, new HashMap<String, String>()).getBalance(), 0.001);
		obj4_sysuser viewer = new obj4_sysuser();
		viewer.setId(-1);
		viewer.setActive(true);
		viewer.setLogin("viewer");
		viewer.setPassword("viewer1");
		viewer.setRole("ViewOnly");
		wa.updateElement(viewer);
		// tryLogin switches the service's user, so the next charge runs with the ViewOnly role.
		assertTrue(wa.tryLogin("viewer", "viewer1").startsWith("ViewOnly "));
		try {
			wa.changeBalance(a, 100, new HashMap<String, String>());
			fail();
		} catch (WebadminException e) {
			assertEquals(WebadminException.Cause.NO_PERMISSIONS, e.getWebadminCause());
		}
		// The refused charge must leave the balance at 100.
		accounts = wa.getContractElements("", c.getId(), 0, Integer.MAX_VALUE, "account");
		assertEquals(100, ((obj4_account) accounts.elements.get(0)).getBalance(), 0.001);
	}
}
