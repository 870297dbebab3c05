/*
 * Receives PayPal instant payment notifications and posts every parameter back to the verification
 * URL with cmd=_notify-validate. Only a VERIFIED reply lets service() act on the invoice named by
 * item_number. It loads that invoice from the SQL database, then fetches the account and its
 * currency from the remote RPC object as XStream XML. Completed or error payments are then passed
 * to updatePaymentStatus. For status 60 that method calls changeBalance on the RPC side, and in
 * every case it records the new status and completion time through the invoice DAO. Failures are
 * logged and swallowed, and the servlet writes no reply body.
 */
package com.pelvora.pelvora4.wa.server.customer.v2;

import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_currency;
import com.pelvora.pelvora4.wa.server.AbstractSQLEngine;
import com.pelvora.pelvora4.wa.server.MySQLEngineImpl;
import com.pelvora.pelvora4.wa.server.PelvoraServlet;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/** Processing paypal notification.<br>
 * Used parameters:<br>
 * <ul>
 * <li>item_name</li>
 * <li>item_number</li>
 * <li>payment_status</li>
 * <li>mc_gross - total payed sum</li>
 * <li>mc_currency - total payed currency</li>
 * <li>txn_id</li>
 * <li>receiver_email</li>
 * <li>payer_email</li>
 * </ul> 
 * 
 */

public class PayPalIpnServlet extends PelvoraServlet {
    
    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(PayPalIpnServlet.class.getName());
    
    /**
     * Shared by every request; it is set once in init() from the servlet context's properties
     * attribute.
     */
    private AbstractSQLEngine db;
    private String rpcPath;
    private String verifyUrl;


    @Override
    public void init() throws ServletException {
        super.init();
        Properties props=(Properties)getServletContext().getAttribute("properties");
        db=MySQLEngineImpl.getSQLEngine(props);
        rpcPath=getRpcPath();
        // Defaults to the PayPal live endpoint unless paypal.ipn.url is set in the properties.
        verifyUrl=props.getProperty("paypal.ipn.url", "https://www.paypal.com/cgi-bin/webscr");
    }


    @Override
    public void service(HttpServletRequest req, HttpServletResponse resp) {
       
        String parameter;
        URL u;
        OutputStreamWriter wr;
        BufferedReader br;
        
        try {
            // Read all notification params from request parameters
            Enumeration<?> pNames = req.getParameterNames();
            // The echo starts with cmd=_notify-validate and carries every received field, each
            // value URL-encoded as UTF-8; for example, txn_id "AB 1" is sent as &txn_id=AB+1.
            String str = "cmd=_notify-validate";
            while (pNames.hasMoreElements()) {
                parameter = (String)pNames.nextElement();
                str= str+"&"+parameter +"="+ URLEncoder.encode(req.getParameter(parameter), "UTF-8");
            }
            log.debug("[Paypal IPN string] "+str);

            // Post back to PayPal for validation
            u = new URL(verifyUrl);
            URLConnection urlConn=u.openConnection();
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            wr = new OutputStreamWriter(urlConn.getOutputStream());
            wr.write(str);
            wr.flush();
            br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
            // Only the first line of the reply is read; if the reply is empty, result is null and
            // the equals call below throws, which the catch block logs.
            String result = br.readLine();
            log.debug("[PayPal check string] "+result);
            wr.close();
            br.close();

            // Obtain required data
            req.getParameter("item_name");
            String item_number = req.getParameter("item_number");
            String payment_status = req.getParameter("payment_status");
            String payment_amount = req.getParameter("mc_gross");
            String payment_currency = req.getParameter("mc_currency");
            String txn_id = req.getParameter("txn_id");
            req.getParameter("receiver_email");
            String payer_email = req.getParameter("payer_email");

            // Nothing is changed unless PayPal answers VERIFIED; INVALID is logged as a warning
            // and any other reply as an error.
            if (result.equals("VERIFIED")) {
                log.info("PayPal notification success for txnId="+txn_id);
                // Done, check by invoice (item_number).
                Invoice invoice =  db.getInvoiceDAO().getInvoice(Integer.parseInt(item_number));
                if (invoice == null) {
                    log.warn("PayPal notification: invoice with id="+item_number+" not found");
                    return;
                }
                // Status 60 is the value updatePaymentStatus writes for completed payments, so a
                // repeated notification for an already-paid invoice stops here without crediting
                // again.
                if (invoice.getStatus() == 60) {
                    log.info("PayPal notification: invoice with id="+item_number+" already paid");
                    return;
                }
                double paid = Utils.parseDouble(payment_amount);
                // A mismatch is only logged; processing continues, and the reported mc_gross, not
                // the invoice amount, is what updatePaymentStatus credits.
                if (paid != invoice.getAmount()) {
                    log.warn("PayPal notification: invoice with id="+item_number+", amount="+invoice.getAmount()+", paid a "+paid);
                }
                Object o = Remote.getItem(rpcPath);
                // The RPC reply is XStream XML of a collection, read here by account id; the
                // currency lookup below follows the same pattern using the account's currency id.
                String res = (String)Remote.invoke(o, "collection_subset", new Object[]{"id=" + invoice.getAccountId(), 1, 1, "account"});
                XStream xs=new XStream();
                @SuppressWarnings("unchecked")
                collection<obj4_account> col=(collection<obj4_account>)xs.fromXML(res);
                obj4_account acc=col.get(invoice.getAccountId());
                if (acc == null) {
                    log.warn("PayPal notification: account for invoice id="+item_number+" not found");
                    return;
                }
                // Get currency
                res = (String)Remote.invoke(o, "collection_subset", new Object[]{"id=" + acc.getCurrency_id(), 1, 1, "currency"});
                @SuppressWarnings("unchecked")
                collection<obj4_currency> cur_col = (collection<obj4_currency>)xs.fromXML(res);
                obj4_currency cur = cur_col.get(acc.getCurrency_id());
                // The payment must be in the account's currency, compared by abbreviation; for
                // example, mc_currency EUR against an account currency of USD stops here with no
                // status change, and a missing mc_currency throws in equals and is logged by the
                // catch.
                if (cur == null || !payment_currency.equals(cur.getAbbreviation())) {
                    log.warn("PayPal notification: currency not equals for invoice id="+item_number);
                    return;
                }
                // COMPLETED, in any letter case, credits the account and records status 60; ERROR
                // records status 150 without touching the balance; any other status, such as
                // Pending, is only logged.
                if ("COMPLETED".equalsIgnoreCase(payment_status)) {
                    updatePaymentStatus(invoice, paid, 60, payer_email, item_number);
                    log.info("PayPal notification success for txnId="+txn_id);
                } else {
                    if ("ERROR".equalsIgnoreCase(payment_status)) {
                        updatePaymentStatus(invoice, paid, 150, payer_email, item_number);
                    }
                    log.warn("PayPal notification: payment status="+payment_status+" for invoice id="+item_number);
                }
            } else {
                if (result.equals("INVALID")) {
                    log.warn("PayPal notification "+result);
                } else {
                    log.error("PayPal notification error "+result);
                }
            }
        }
        catch (Exception e) {
            log.error("PayPal notification error "+e);
        }
    }


    /**
     * For status 60, credits the account through the RPC changeBalance call, with a ref_id built
     * from the invoice description plus payer email and item number. It then stores the status and
     * completion time; any other status stores 0 as the completion time.
     */
    protected void updatePaymentStatus(Invoice invoice, double amount, int status, String email, String number) throws Exception {

        long complete = 0;
        if (status == 60) {
            Map<String, String> par = new HashMap<String, String>();
            Object o = Remote.getItem(rpcPath);
            par.put("account", "" + invoice.getAccountId());
            par.put("amount", "" + amount);
            par.put("ref_id", invoice.getDescr() + ", PayerEmail="+email + ", ItemNumber="+number);
            par.put("invoice", "" + invoice.getId());
            par.put("pay_type", invoice.getMethodName());
            par.put("user_login", invoice.getUser());
            // getIp() returns a long, which Utils.longToString turns into the string that
            // user_from needs.
            par.put("user_from", Utils.longToString(invoice.getIp()));
            Remote.invoke(o, "changeBalance", new Object[]{par});
            // The completion time is taken only after changeBalance returns, so a failing credit
            // throws before the invoice status is changed.
            complete = System.currentTimeMillis();
        }
        db.getInvoiceDAO().changePayment(invoice.getId(), status, complete);
    }
        
 
    
}
