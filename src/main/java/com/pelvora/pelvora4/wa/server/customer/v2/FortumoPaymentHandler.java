/*
 * Starts a Fortumo payment on the customer side. It reads the price and display type from
 * fortumo.properties, picks one of the contract's accounts, creates an invoice for it at that
 * price and hands the invoice to the view. A request without a usable account is redirected to the
 * account list. The type setting chooses between the mobile and the standard payment view.
 */
package com.pelvora.pelvora4.wa.server.customer.v2;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.server.customer.v1.AbstractPaymentAction;
import com.pelvora.pelvora4.wa.server.customer.v1.CustomerResourceImpl;
import com.pelvora.pelvora4.wa.types.WAUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class FortumoPaymentHandler extends AbstractPaymentAction {

    private static final Logger log = Logger.getLogger(FortumoPaymentHandler.class.getName());
    /**
     * Price and type are reloaded from the properties file on every run and kept on the instance,
     * so each request overwrites the values left by the previous one.
     */
    private String price;
    private String type;

    public FortumoPaymentHandler(String rpcPath, BaseUserHandler handler) throws Exception {
        super(rpcPath, handler, PaymentMethod.FORTUMO);
    }

    @Override
    public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        // Must run before createInvoice, which receives price. If the file cannot be read, the
        // fields keep the values from an earlier run or stay null.
        loadProperties(req);

        CustomerResourceImpl customer = getCustomer(req);
        String accId = findAccount(req, customer.getContract());
        if (accId == null || accId.length() == 0) {
            resp.sendRedirect("/accounts");
            // No view name is returned once the redirect has been sent.
            return null;
        }

        Invoice invoice = createInvoice(accId, req, getPaySystem().getMethod(), price);
        ArrayList<Object> elements = new ArrayList<Object>();
        elements.add(invoice);
        customer.setElements(elements);

        if ("mobile".equals(type)) {
            return "fortumo_mobile";
        }

        return "fortumo";
    }

    /**
     * Returns the account id as a string. When an accountId parameter is present it must match,
     * after trimming, one of the contract's accounts: " 7 " yields "7" if 7 is listed and null if
     * not. Without the parameter the first listed account is used. A null contract or an empty
     * list gives null.
     */
    protected String findAccount(HttpServletRequest req,
            obj4_contract contract) {
        if (contract == null) {
            return null;
        }
        int[] accs = WAUtils.splitList(contract.getAccount_list());
        String accId = req.getParameter("accountId");
        if (accId != null && accId.length() > 0) {
            for (int acc : accs) {
                if (Integer.toString(acc).equals(accId.trim())) {
                    return Integer.toString(acc);
                }
            }
            return null;
        }
        if (accs.length > 0) {
            return accs[0] + "";
        }
        return null;
    }

    private void loadProperties(HttpServletRequest req) {

            Properties props = new Properties();
            try {
                InputStream inputStream = req.getSession().getServletContext().
                    getResourceAsStream("/WEB-INF/config/fortumo.properties");

                props.load(inputStream);
                price = props.getProperty("price");
                if (price == null) {
                    log.error("Price in fortumo.properties is not set");
                }
                type = props.getProperty("type");
            } catch (Exception e) {
                log.error("No Property files found or error reading them, fix it to call Fortumo APIs", e);
            }
    }

    @Override
    public String getPage() {
        // Names the mobile view whatever type setting the last run loaded.
        return "fortumo_mobile";
    }
}
