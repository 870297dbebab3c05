/*
 * Base for payment actions: the constructor loads the settings records for one payment method from
 * the remote service and wraps them in a PaySystem. The methods create invoices from request data
 * and later record their payment status through the handler's invoice DAO. Only for status 60 is
 * the remote changeBalance call made with the invoice data, before the DAO stores the status and a
 * time. Subclasses supply run and getPage.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.PaySystem;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractPaymentAction extends AbstractAction {

	protected PaySystem paySystem;

	protected BaseUserHandler handler;

	/**
	 * The remote query runs at construction, so building an action throws if the service call
	 * fails. It selects unidata records whose mod_name is paysystem and whose mod_key is the
	 * method's string form.
	 */
	public AbstractPaymentAction(String rpcPath, BaseUserHandler handler, PaymentMethod method) throws Exception {
		super(rpcPath);
		this.handler = handler;

		XStream xs = new XStream();
		Object rpc = Remote.getItem(rpcPath);
		Object args[] = new Object[] { "mod_name=paysystem and mod_key=" + method, 0, Integer.MAX_VALUE, "unidata" };
		String tmp = (String) Remote.invoke(rpc, "collection_subset", args);
		@SuppressWarnings("unchecked")
		collection<obj4_unidata> coll = (collection<obj4_unidata>) xs.fromXML(tmp);
		paySystem = new PaySystem(method, coll.values());
	}

	public PaySystem getPaySystem() {
		return paySystem;
	}

	/**
	 * Delegates to the PaySystem, which BankPaymentHandler switches on after loading.
	 */
	public boolean isEnabled() {
		return getPaySystem().isEnabled();
	}

	protected void updatePaymentStatus(int invoiceId, int status) throws Exception {
		updatePaymentStatus(invoiceId, status, null);
	}

	/**
	 * An unknown invoice id is logged and nothing else happens. A given descr is appended after a
	 * comma in ref_id, e.g. description Order and descr ok give Order, ok.
	 */
	protected void updatePaymentStatus(int invoiceId, int status, String descr) throws Exception {
		Invoice invoice = handler.getInvoiceDAO().getInvoice(invoiceId);
		if (invoice == null) {
			logger.error("Invoice with id=" + invoiceId + " not found");
			return;
		}

		Map<String, String> p = new HashMap<String, String>();

		Object rpc = Remote.getItem(rpcPath);

		p.put("account", invoice.getAccountId() + "");
		p.put("amount", invoice.getAmount() + "");
		p.put("ref_id", invoice.getDescr() + (descr != null ? ", " + descr : ""));
		p.put("invoice", invoiceId + "");
		p.put("pay_type", invoice.getMethodName());
		p.put("user_login", invoice.getUser());
		p.put("user_from", Utils.longToString(invoice.getIp()));

		// time stays 0 for every status other than 60, so the DAO gets 0 whenever changeBalance
		// was not called.
		long time = 0;
		if (status == 60) {
			Remote.invoke(rpc, "changeBalance", new Object[] { p });
			time = System.currentTimeMillis();
		}
		handler.getInvoiceDAO().changePayment(invoiceId, status, time);
	}

	protected Invoice createInvoice(String accId, HttpServletRequest req, PaymentMethod m) throws Exception {
		return createInvoice(accId, req, m, req.getParameter("invAmount"));
	}

	/**
	 * amount is required: a null or blank amount raises PelvoraException with the localized
	 * payment_not_amount text, and an unparsable one raises payment_amount_invalid. Both checks
	 * come before insert, so nothing is stored on bad input; a non-numeric accId already throws
	 * NumberFormatException.
	 */
	protected Invoice createInvoice(String accId, HttpServletRequest req, PaymentMethod m, String amount) throws Exception {
		CustomerResourceImpl customer = getCustomer(req);

		Invoice invoice = new Invoice();
		invoice.setMethod(m);
		invoice.setAccountId(Integer.parseInt(accId));
		invoice.setUser(customer.getUserName());
		String from = com.pelvora.pelvora4.wa.server.customer.Utils.safeGetRemoteAddr(req);
		// An address that fails to convert leaves the IP unset instead of failing the invoice.
		if (from != null && from.length() > 0) {
			try {
				invoice.setIp(Utils.stringToLong(from));
			} catch (Exception e) {
			}
		}

		if (amount == null || amount.trim().length() == 0) {
			throw new PelvoraException(customer.getProp().getProperty("payment_not_amount"));
		}
		try {
			invoice.setAmount(Utils.parseDouble(amount));
		} catch (NumberFormatException e) {
			throw new PelvoraException(customer.getProp().getProperty("payment_amount_invalid"));
		}

		invoice.setDate(new Date());
		invoice.setDescr(req.getParameter("invDescr"));

		handler.getInvoiceDAO().insert(invoice);
		return invoice;
	}

	/**
	 * Deletion is left to the handler, whose string result is returned unchanged.
	 */
	public String deleteInvoice(int invoiceId, String lang) {
		return handler.deleteInvoice(invoiceId, lang);
	}

	public abstract String getPage();

}
