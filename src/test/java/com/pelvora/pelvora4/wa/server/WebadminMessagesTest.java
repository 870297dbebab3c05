/*
 * Logs in to the web admin, creates a fresh contract, sends it a message and reads it back both as
 * a list head and in full.
 */
package com.pelvora.pelvora4.wa.server;

import static org.junit.Assert.*;

import com.pelvora.pelvora4.TestCore;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.client.Message;
import com.pelvora.pelvora4.wa.client.MessageHead;

import java.util.Properties;

import org.junit.Test;

/** A message to a customer, as the customer panel sends and shows it. */
public class WebadminMessagesTest {

	@Test
	public void sendsAMessageAndReadsItBack() throws Exception {
		Properties p = TestCore.settings();
		TestCore.start(p);
		N4InteractionServiceImpl wa = WebadminCalls.start(p);
		wa.tryLogin("pelvora", "pelvora");
		obj4_contract c = new obj4_contract();
		c.setId(-1);
		// The time in the name keeps each run's contract apart from earlier ones in the same
		// database.
		c.setName("Message customer " + System.currentTimeMillis());
		// Id -1 asks for a new contract; the saved one, with its real id, replaces c so that its
		// id and name can address the message.
		c = (obj4_contract) wa.updateElement(c);

		Message m = new Message();
		m.setContractId(c.getId());
		m.setReceiver(c.getName());
		m.setTopic("Invoice");
		m.setText("Your invoice is ready");
		wa.sendMessage(m);

		// Page 1 of 10 for this contract only; the new contract has just this one message, so
		// index 0 is it.
		MessageHead head = wa.getMessages(1, 10, c.getId()).get(0);
		assertEquals("Invoice", head.getTopic());
		Message read = wa.getMessage(head.getId());
		assertEquals("Your invoice is ready", read.getText());
		assertTrue(read.getCanAnswer());
		assertEquals(0, read.getLastDirection());
	}
}
