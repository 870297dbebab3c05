/*
 * Switches the session language from the lang parameter and saves it through the remote service as
 * the contract's lang attribute.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.obj4_unidata;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LangAction extends AbstractAction {

	public LangAction(String rpcPath) {
		super(rpcPath);
	}

	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {

		CustomerResourceImpl customer = getCustomer(req);

		String lang = req.getParameter("lang");
		// Only a present value that differs from the current language triggers anything.
		if (lang != null && !lang.equals(customer.getLang())) {
			customer.setLang(lang);
			if (customer.getParams() != null) {
				obj4_unidata langunit = customer.getParams().get("lang");
				// If no lang record is stored and a contract exists, one is created.
				// createContractParam also adds it to params, so a later switch reuses it.
				if (langunit == null && customer.getContract() != null) {
					langunit = createContractParam(customer, "lang");
				}
				if (langunit != null) {
					langunit.setAttribute_value(lang);
					updateElement(langunit);
				}
			}
		}

		return null;
	}

}
