/*
 * Serves the customer payment page in one of three ways: it answers a return from a payment
 * provider, runs one named payment handler, or lists the enabled pay systems to choose from.
 * Handlers are built lazily by loadHandlers and kept in a map keyed by method name, which run()
 * consults on each call. updatePaymentStatus credits an invoice through the RPC changeBalance call
 * and records its status in the invoice DAO.
 */
package com.pelvora.pelvora4.wa.server.customer.v2;

import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.server.customer.v1.AbstractAction;
import com.pelvora.pelvora4.wa.server.customer.v1.AbstractPaymentAction;
import com.pelvora.pelvora4.wa.server.customer.v1.CustomerResourceImpl;

import gnu.cajo.invoke.Remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Process payment 
 *
 */
public class PaymentAction extends AbstractAction {
    
    /**
     * Null until loadHandlers first runs; after that it holds only handlers whose pay system was
     * enabled when they were added.
     */
    private Map<String, AbstractPaymentAction> paymentHandlers;
    private BaseUserHandler handler;
    
    public PaymentAction(String rpcPath, BaseUserHandler handler) {
        super(rpcPath);
        this.handler = handler;
    }

    @Override
    public String run(HttpServletRequest request, HttpServletResponse response) throws Exception {
        
        CustomerResourceImpl customer = getCustomer(request);
        String method = request.getParameter("method");
        String confirm=request.getParameter("confirm");
        String invoiceIdStr=request.getParameter("invoiceId");
        // A request carrying both confirm and invoiceId only chooses the result page: confirm=true
        // gives payment_success, and any other value gives payment_cancel, because
        // Boolean.parseBoolean is false for anything other than "true" in any letter case.
        if (confirm!=null && invoiceIdStr!=null) {
            boolean confirmParam=Boolean.parseBoolean(confirm);
            String res;
            if (confirmParam) {
                // PayPal's verified IPN credits the invoice; the return only shows the result.
                res = "payment_success";
            } else {
                res = "payment_cancel";
            }
            return res;
        }
        
        // A non-empty method names a handler key. A logged-in customer goes straight to that
        // handler; otherwise the handler's page is set as the active page and the login page name
        // is returned.
        if (method != null && method.length() != 0) {
            loadHandlers();
            AbstractPaymentAction handler = paymentHandlers.get(method);
            if (handler == null) {
                throw new Exception("Payment handler not found");
            }
            if (!handler.isEnabled()) {
                throw new Exception("Payment handler not enabled");
            }
            if (customer.getUserName() !=null && customer.getUserName().length() != 0) {
                return handler.run(request, response);
            }
            // Move to render page and return
            customer.setActivePage(handler.getPage());
            return "login"; 
            
        }
        loadHandlers();
        ArrayList<Object> list = new ArrayList<Object>();
        for (AbstractPaymentAction paymentHandler : paymentHandlers.values()) {
            // FORTUMO handlers are left out of the chooser list even when they are enabled.
            if (paymentHandler.isEnabled() && paymentHandler.getPaySystem().getMethod() != PaymentMethod.FORTUMO) {
                list.add(paymentHandler.getPaySystem());
            }
        }
        customer.setElements(list);
        return "payment";
    }


    protected Map<String, AbstractPaymentAction> getPaymentHandlers() {
        return paymentHandlers;
    }


    /**
     * Handlers whose pay system is disabled are never stored, so run() reports them as "not found"
     * rather than "not enabled".
     */
    protected void addPaymentHandler(AbstractPaymentAction handler) {
        if (handler.getPaySystem().isEnabled()) {
            paymentHandlers.put(handler.getPaySystem().getMethodName(), handler);
        }
    }

    
    /**
     * Synchronized so that concurrent first requests build the map only once. Each handler is
     * constructed in its own try block, so a failing constructor is only logged and the other
     * handler is still registered.
     */
    protected synchronized void loadHandlers() {
        
        if (paymentHandlers == null) {
            paymentHandlers = new HashMap<String, AbstractPaymentAction>();
            try {
                addPaymentHandler(new VpnPayPalHandler(rpcPath, handler));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            try {
                addPaymentHandler(new FortumoPaymentHandler(rpcPath, handler));
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
    
    
    /**
     * Credits the invoice for its full stored amount when status is 60, then records the status; a
     * missing invoice is only logged.
     */
    protected void updatePaymentStatus(int invoiceId, int status) throws Exception {

        Invoice invoice =  handler.getInvoiceDAO().getInvoice(invoiceId);
        if (invoice == null) {
            logger.error("Invoice with id="+invoiceId+" not found");
            return;
        }
        // paid already (PayPal's IPN may come first): not credited twice
        if (invoice.getStatus() == 60) {
            return;
        }
        Map<String, String> p=new HashMap<String, String>();
        Object o = Remote.getItem(rpcPath);
        p.put("account", ""+invoice.getAccountId());
        p.put("amount", ""+invoice.getAmount());
        p.put("ref_id", invoice.getDescr());
        p.put("invoice", ""+invoiceId);
        p.put("pay_type", invoice.getMethodName());
        p.put("user_login", invoice.getUser());
        p.put("user_from", Utils.longToString(invoice.getIp()));

        // The completion time stays 0 for any status other than 60.
        long complete=0;
        if (status==60) {
            Remote.invoke(o, "changeBalance", new Object[]{p});
            complete=System.currentTimeMillis();
        }
        handler.getInvoiceDAO().changePayment(invoiceId, status, complete);
    }
    

}
