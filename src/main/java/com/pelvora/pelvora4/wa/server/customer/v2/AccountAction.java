/*
 * Prepares the account page for a logged-in customer. It loads the contract's accounts, the
 * invoices of one account, and, from the contract's first service, the tariff and a count of days
 * left, and stores them on the customer resource for the view named by the returned string.
 * Customers without a user name get the login view instead.
 */
package com.pelvora.pelvora4.wa.server.customer.v2;

import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.server.customer.v1.AbstractAction;
import com.pelvora.pelvora4.wa.server.customer.v1.CustomerResourceImpl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AccountAction extends AbstractAction {

    /**
     * Supplies the database that the invoice list is read from.
     */
    private BaseUserHandler handler;

    public AccountAction(String rpcPath, BaseUserHandler handler) {
        super(rpcPath);
        this.handler = handler;
    }

    @Override
    public String run(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {

        CustomerResourceImpl customer = getCustomer(req);
        if (customer.getUserName() == null || customer.getUserName().length() == 0) {
            return "login";
        }
        Map col = getContractElements(customer.getContract().getId(), "account");
        customer.setAccounts(col);

        // accountId stays 0 when the contract has no accounts. Otherwise it takes the first value
        // the map's iterator yields, so the chosen account depends on the map's order.
        int accountId = 0;
        for (Iterator it = col.values().iterator(); it.hasNext();) {
            accountId = ((obj4_account) it.next()).getId();
            break;
        }

        List invoices = handler.getDb().getInvoiceDAO().getInvoices(accountId);
        customer.setElements(invoices);

        if (customer.getContract() != null) {
            Map<Object, obj4> services = getContractElements(customer.getContract().getId(), "service");
            if (services.size() > 0) {
                obj4_service service = (obj4_service) services.values().iterator().next();
                // Only the first persistent entry whose module name is period_start is used. Its
                // attribute name is read as a millisecond timestamp, and an unparsable value
                // counts as 0.
                if (service.persistent != null) {
                    for (obj4_unidata t : service.persistent) {
                        if ("period_start".equals(t.getMod_name())) {
                            long ld = 0;
                            try {
                                ld = Long.parseLong(t.getAttribute_name());
                            } catch (NumberFormatException e) {
                            }
                            // The gap becomes one plus the number of whole days left. For example,
                            // a start 1.5 days ahead (129,600,000 ms) gives 1 + 1 = 2, and a past
                            // or unparsable start gives 0.
                            ld = ld - System.currentTimeMillis();
                            if (ld > 0) {
                                ld = 1 + ld / (24 * 3600 * 1000);
                            } else {
                                ld = 0;
                            }
                            // The day count becomes the value of the "days" parameter, and the
                            // entry's attribute value is carried along as its key.
                            obj4_unidata obj = new obj4_unidata();
                            obj.setAttribute_value(ld + "");
                            obj.setMod_key(t.getAttribute_value());
                            customer.getParams().put("days", obj);
                            break;
                        }
                    }
                }

                // The tariff is set whenever the contract has at least one service, even if no
                // period_start entry was found.
                obj4_unidata obj = new obj4_unidata();
                obj.setAttribute_value(service.getHr_tariff());
                customer.getParams().put("tariff", obj);
            }
        }
        return "account";
    }
}
