/*
 * Registers a new customer from a form. It validates the email and the two password fields, adds
 * them to fixed defaults and calls addCustomer over the remote RPC path. The XML reply is read
 * with XStream as a vector whose first entry reports OK or an error text. On OK the new contract
 * is fetched by the returned key, address and phone parameters are attached, and the user is
 * logged in. The customer resource is then filled and the "data" view returned. Each validation
 * failure throws a localized message from the customer's properties.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.customer.Utils;
import com.pelvora.pelvora4.wa.types.LoggedUser;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NewUserAction extends AbstractAction {
	public NewUserAction(String rpcPath) {
		super(rpcPath);
	}

	@SuppressWarnings("unchecked")
	@Override
	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		// This is set before any check, so the active page is newdata even when a check below
		// throws.
		customer.setActivePage("newdata");
		String email = req.getParameter("email");
		if (email == null || email.trim().length() == 0) {
			throw new Exception(customer.getProp().getProperty("register_email_not_specified"));
		}
		String userName = req.getParameter("userName");
		if (userName == null || userName.trim().length() == 0) {
			// Without a user name, the email serves as both customer name and web login.
			userName = email;
		}
		String pass1 = req.getParameter("password");
		String pass2 = req.getParameter("newpass2");
		
		if (pass1 == null || pass1.trim().length() == 0) {
			throw new Exception(customer.getProp().getProperty("password_not_defined"));
		}
		// A missing newpass2 is null, so equals returns false and the mismatch error is raised.
		if (!pass1.equals(pass2)) {
			throw new Exception(customer.getProp().getProperty("password_not_equals"));
		}

		Map<String, String> prop = createProp();

		prop.put("c_name", userName.trim());
		prop.put("user_from", Utils.safeGetRemoteAddr(req));
		prop.put("c_web_user", userName.trim());
		prop.put("c_web_password", pass1.trim());
		prop.put("c_email", email);

		Object rpc = Remote.getItem(rpcPath);
		String tmp = (String) Remote.invoke(rpc, "addCustomer", prop);
		XStream xs = new XStream();
		Vector<obj4> res = (Vector<obj4>) xs.fromXML(tmp);
		if (res != null && res.size() > 0) {
			obj4_unidata ud = (obj4_unidata) res.get(0);
			// The first entry's attribute name holds the status and its value the error text; its
			// mod_key then serves as the new contract's id.
			if (!"OK".equals(ud.getAttribute_name())) {
				throw new Exception(
						customer.getProp().getProperty("register_error") + " " + ud.getAttribute_value());
			}

			List<obj4_contract> contracts = (List<obj4_contract>) Remote.invoke(rpc, "getContracts",
					new Object[] { "id=" + ud.getMod_key(), "contract" });
			if (contracts.size() > 0) {
				obj4_contract contract = contracts.get(0);
				addParam(req, contract, "address");
				addParam(req, contract, "phone");
				// The login result is not read; success is judged only by a LoggedUser appearing
				// in the session under "customer".
				login(req, userName, pass1);
				LoggedUser user = (LoggedUser) req.getSession().getAttribute("customer");
				if (user != null) {
					customer.setUser(user);
					customer.setContract(contract);
					customer.setParams(getContractElements(contract.getId(), "unidata"));
					return "data";
				}
			} else {
				throw new Exception(customer.getProp().getProperty("register_error"));
			}
		}

		// Null is returned when the reply is empty or no user ended up in the session.
		return null;
	}

	protected Map<String, String> createProp() {
		Map<String, String> prop = new HashMap<String, String>();
		prop.put("c_type", "PERSONAL");
		prop.put("c_activate", "ACTIVE");
		prop.put("au_ip", "0.0.0.0");
		prop.put("au_mask", "32");
		prop.put("au_dynamicip", "true");
		prop.put("au_type", "IP");
		return prop;
	}

}
