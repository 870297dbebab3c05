/*
 * Dispatches payment requests to the payment-system handlers. On first use, loadHandlers builds a
 * map from method name to handler, keeping only handlers whose pay system is enabled. Without a
 * method parameter, the pay systems of enabled handlers become the customer's elements for the
 * "payment" view. Otherwise the named handler runs and its result is returned.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PaymentAction extends AbstractAction {
	/**
	 * This map is null until the first loadHandlers call and is then shared by every request to
	 * this action.
	 */
	private Map<String, AbstractPaymentAction> paymentHandlers;
	private BaseUserHandler handler;

	public PaymentAction(String rpcPath, BaseUserHandler handler) {
		super(rpcPath);
		this.handler = handler;
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		loadHandlers();
		String methodName = req.getParameter("method");
		if (methodName == null) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (AbstractPaymentAction paymentHandler : paymentHandlers.values()) {
				if (paymentHandler.isEnabled()) {
					list.add(paymentHandler.getPaySystem());
				}
			}
			customer.setElements(list);
			return "payment";
		} else {
			// An unknown method name, or one dropped at load time, gives null here and the "not
			// found" error.
			AbstractPaymentAction payHandler = paymentHandlers.get(methodName);
			if (payHandler == null) {
				throw new Exception("Payment handler not found");
			}
			if (!payHandler.isEnabled()) {
				throw new Exception("Payment handler not enabled");
			}
			return payHandler.run(req, resp);
		}
	}

	protected Map<String, AbstractPaymentAction> getPaymentHandlers() {
		return paymentHandlers;
	}

	/**
	 * A handler whose pay system is disabled is left out; a later handler with the same method
	 * name replaces the earlier one.
	 */
	protected void addPaymentHandler(AbstractPaymentAction handler) {
		if (handler.getPaySystem().isEnabled()) {
			this.paymentHandlers.put(handler.getPaySystem().getMethodName(), handler);
		}
	}

	/**
	 * Synchronized, so concurrent first requests build the map only once. Each handler is
	 * constructed in its own try block, so a constructor that throws (for example on a failed
	 * remote call) is logged and the remaining handlers still load.
	 */
	protected synchronized void loadHandlers() {
		if (this.paymentHandlers == null) {
			this.paymentHandlers = new HashMap<>();
			try{
				addPaymentHandler(new BankPaymentHandler(rpcPath, handler));
			}catch(Exception ex){
				logger.error(ex.getMessage(), ex);
			}
			try{
				addPaymentHandler(new PayPalPaymentHandler(rpcPath, handler));
			}catch(Exception ex){
				logger.error(ex.getMessage(), ex);
			}
			try{
				addPaymentHandler(new PaysafecardPaymentHandler(rpcPath, handler));
			}catch(Exception ex){
				logger.error(ex.getMessage(), ex);
			}
			try{
				addPaymentHandler(new QiwiPaymentHandler(rpcPath, handler));
			}catch(Exception ex){
				logger.error(ex.getMessage(), ex);
			}
			try{
			addPaymentHandler(new YandexPaymentHandler(rpcPath, handler));
			}catch(Exception ex){
				logger.error(ex.getMessage(), ex);
			}
		}
	}
}
