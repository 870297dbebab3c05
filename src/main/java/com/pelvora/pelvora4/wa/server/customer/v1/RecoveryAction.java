/*
 * Runs a two-step password recovery by email. A request without hash_code finds the contract by
 * login and mails a link with a fresh random code. It then stores that code with the contract id
 * and email in a static map shared by every instance and subclass. A later request carrying the
 * code takes the entry out, reloads the contract by the stored email and checks that the id still
 * matches. It then puts the contract and its unidata elements on the customer and returns
 * "password".
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RecoveryAction extends AbstractAction {

	/**
	 * Keyed by emailed code; any entry older than a day is purged whenever a code is stored or
	 * looked up.
	 */
	private static Map<String, RegisterData> registersUsers = Collections
			.synchronizedMap(new HashMap<String, RegisterData>());

	protected BaseUserHandler handler;

	public RecoveryAction(String rpcPath, BaseUserHandler handler) {
		super(rpcPath);
		this.handler = handler;
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse res)
			throws Exception {

		CustomerResourceImpl customer = getCustomer(req);

		String code = req.getParameter("hash_code");

		// No code means the first step: send the mail and return null.
		if (code == null) {
			String userName = req.getParameter("recovery_login");
			obj4_contract contract = getContract(userName);
			if (contract == null)
				throw new Exception(customer.getProp().getProperty(
						"recovery_contract_not_found"));
			String email = contract.getEmail();
			if (email == null || email.length() == 0)
				throw new Exception(customer.getProp().getProperty(
						"recovery_email_not_found"));
			code = newCode();
			String message = handler.loadTemplate(req.getSession(),
					"recovery_message.html");
			// The link points at the handler's configured server name, while %SERVER% below uses
			// the host of this request.
			String link = handler.serverName;
			link += "/password?action=recovery&hash_code=" + code;
			message = message.replace("%LINK%", link);
			message = message.replace("%SERVER%", req.getServerName());
			message = message.replace("%USER%", contract.getWeb_username());

			handler.postMail(customer.getProp().getProperty("recovery"),
					message, email);
			// Stored only after postMail returns, so a failed send leaves no usable code.
			setRegisterData(code, new RegisterData(contract.getId(), email));

			logger.info("Send recovery message to contract id="
					+ contract.getId() + " email: " + email + ".");

		} else {

			// The lookup removes the entry, so each emailed link works once.
			RegisterData data = getRegisterData(code);

			if (data == null)
				throw new Exception(customer.getProp().getProperty(
						"recovery_link_invalid"));

			obj4_contract contract = handler.getContract(data.getEmail());

			// Guards against the email now resolving to a different contract than the one the code
			// was issued for.
			if (contract == null || contract.getId() != data.getContractId())
				throw new Exception(customer.getProp().getProperty(
						"recovery_contract_not_found"));

			customer.setContract(contract);
			customer.setParams(getContractElements(contract.getId(), "unidata"));
			return "password";

		}
		return null;
	}

	/** WAUtils.genPassword draws in the browser only (GWT native), so the server makes its own codes. */
	protected static String newCode() {
		// 160 random bits written in base 36 give a code of at most 31 letters and digits, with no
		// fixed length.
		return new BigInteger(160, new SecureRandom()).toString(36);
	}

	protected void setRegisterData(String code, RegisterData registerData) {
		clearRegisterData();
		registersUsers.put(code, registerData);
	}

	protected RegisterData getRegisterData(String code) {
		clearRegisterData();
		return registersUsers.remove(code);
	}

	protected void clearRegisterData() {
		// 1000*60*60*24 = 86,400,000 ms, one day; this still fits in an int before widening to
		// long.
		long delta = 1000 * 60 * 60 * 24;
		long time = System.currentTimeMillis();
		for (Iterator<RegisterData> it = registersUsers.values().iterator(); it
				.hasNext();) {
			RegisterData data = it.next();
			if (time - data.getTime() > delta)
				it.remove();
		}
	}

}
