/*
 * Base class for customer payment handlers, each bound to one payment method. The constructor
 * loads that method's paysystem settings over the cajo RPC bridge as XStream XML. createInvoice
 * builds an invoice from request parameters and stores it. updatePaymentStatus sends a
 * changeBalance call for an invoice and then records its new status. Subclasses supply service and
 * getTitle and reach the invoice DAO and RPC path through getServlet.
 */
package com.pelvora.pelvora4.wa.server.customer;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.PaySystem;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public abstract class AbstractPaymentHandler
{
	protected static Logger	logger	= Logger.getLogger(AbstractPaymentHandler.class);

	private PaySystem paySystem;
	private BaseUserHandler servlet;

	/**
	 * Any RPC or parsing failure propagates, so a handler never exists without a paySystem.
	 */
	public AbstractPaymentHandler(BaseUserHandler servlet, PaymentMethod method) throws Exception
	{
		this.servlet = servlet;
		Object rpc = Remote.getItem(servlet.getRpcPath());
		XStream xs = new XStream();
		Object[] args = new Object[] { "mod_name=paysystem and mod_key=" + method, 0, Integer.MAX_VALUE, "unidata" };
		String tmp = (String) Remote.invoke(rpc, "collection_subset", args);
		collection<obj4_unidata> coll = (collection<obj4_unidata>) xs.fromXML(tmp);
		paySystem = new PaySystem(method, coll.values());
	}


	public PaySystem getPaySystem()
	{
		return paySystem;
	}


	protected BaseUserHandler getServlet()
	{
		return servlet;
	}


	public abstract String service(obj4_contract contract, HttpServletRequest req, HttpServletResponse resp)
	        throws Exception;

	public abstract String getTitle();

	protected Invoice createInvoice(String accId, HttpServletRequest req, PaymentMethod m) throws Exception
	{
		// getSession(false) never creates a session; without one, no user is stored on the
		// invoice.
		HttpSession session = req.getSession(false);
		Object user = session != null ? session.getAttribute("customer") : null;

		Invoice invoice = new Invoice();
		invoice.setMethod(m);
		invoice.setAccountId(Integer.parseInt(accId));
		if (user != null)
		{
			invoice.setUser(user.toString());
		}
		// This unqualified Utils is this package's own class, distinct from the structures Utils
		// used below. A failed IP conversion is ignored and leaves the IP unset.
		String from = Utils.safeGetRemoteAddr(req);
		if ((from != null) && (from.length() > 0))
		{
			try
			{
				invoice.setIp(com.pelvora.pelvora4.structures.Utils.stringToLong(from));
			}
			catch (Exception e)
			{
			}
		}
		// invAmount is required. For example, "12.50" becomes 12.5, while a blank or non-numeric
		// value throws a PelvoraException with a user-facing message.
		String amount = req.getParameter("invAmount");
		if ((amount == null) || (amount.trim().length() == 0))
			throw new PelvoraException("Не указана сумма платежа");
		try
		{
			invoice.setAmount(Double.parseDouble(amount));
		}
		catch (NumberFormatException e)
		{
			throw new PelvoraException("Неверно указана сумма платежа");
		}
		invoice.setDate(new Date());
		invoice.setDescr(req.getParameter("invDescr"));
		// The invoice is inserted before it is returned, so the caller gets the stored object.
		getServlet().getInvoiceDAO().insert(invoice);
		return invoice;
	}


	/**
	 * changeBalance is invoked whatever the status; only status 60 stamps the current time, other
	 * statuses store 0.
	 */
	protected void updatePaymentStatus(int invoiceId, int status) throws Exception
	{
		Invoice invoice = getServlet().getInvoiceDAO().getInvoice(invoiceId);
		if (invoice == null)
		{
			logger.error("Invoice with id=" + invoiceId + " not found");
			return;
		}

		Map<String,String> p = new HashMap<String, String>();
		Object rpc = Remote.getItem(servlet.getRpcPath());
		p.put("account", invoice.getAccountId() + "");
		p.put("amount", invoice.getAmount() + "");
		p.put("ref_id", invoice.getDescr());
		p.put("invoice", invoiceId + "");
		p.put("pay_type", getPaySystem().getMethod().getName());
		p.put("user_login", invoice.getUser());
		p.put("user_from", com.pelvora.pelvora4.structures.Utils.longToString(invoice.getIp()));
		Remote.invoke(rpc, "changeBalance", new Object[]{p});
		long time = 0;
		if (status == 60) time = System.currentTimeMillis();
		getServlet().getInvoiceDAO().changePayment(invoiceId, status, time);
	}

	public boolean isEnabled()
	{
		return getPaySystem().isEnabled();
	}

	/**
	 * The id is the enum ordinal, so reordering the PaymentMethod constants changes every id.
	 */
	public int getMethodId()
	{
		return getPaySystem().getMethod().ordinal();
	}
}
