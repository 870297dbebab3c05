/*
 * Receives Fortumo payment callbacks and settles the matching invoices. Each request loads the
 * settings file if it is not yet cached, checks the caller's address, then routes by the last path
 * segment. fortumo.sms and fortumo.report go to the SMS handler and fortumo.pay to the
 * mobile-payment handler. Both handlers verify the service id and an MD5 signature, fetch the
 * invoice's account and currency over cajo RPC, convert the amount when currencies differ, then
 * record the payment, delete the invoice or only log, depending on the reported status. An
 * exception or a null invoice ends in a 404 response.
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
import com.pelvora.pelvora4.wa.server.customer.Messages;
import com.pelvora.pelvora4.wa.types.WAUtils;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class FortumoServlet extends PelvoraServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger log =
            Logger.getLogger(FortumoServlet.class.getName());

    private static final String PENDING = "pending";
    private static final String OK = "OK";
    private static final String FAILED = "failed";
    private static final String COMPLETED = "completed";

    /**
     * db and rpcPath are set once in init and shared by all requests.
     */
    private AbstractSQLEngine db;
    private String rpcPath;

    /**
     * Settings cached from fortumo.properties. A non-null fortumoIp marks them as loaded, so
     * secret, serviceId and number are re-read only until fortumo_ip has been found.
     */
    private HashSet<String> fortumoIp;
    private String secret;
    private String serviceId;
    private String number;

    @Override
    public void init() throws ServletException {

        super.init();

        // Takes the shared Properties object stored under the "properties" context attribute and
        // uses it to obtain the SQL engine.
        Properties p = (Properties) getServletContext().getAttribute("properties");
        db = MySQLEngineImpl.getSQLEngine(p);
        rpcPath = getRpcPath();
    }

    public void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException {
        Invoice invoice = null;

        try {

            // Settings must be loaded before checkIp, which throws while fortumoIp is still null.
            loadProperties(req);
            checkIp(req.getRemoteAddr());

            // Path matching ignores case. Any other segment leaves invoice null and so gets a 404.
            String path = extractLastPath(req.getRequestURI());

            if ("fortumo.sms".equalsIgnoreCase(path)
                    || "fortumo.report".equalsIgnoreCase(path)) {
                invoice = payBySms(req, resp);

            } else if ("fortumo.pay".equalsIgnoreCase(path)) {
                invoice = payByMobile(req, resp);
            }

            // A handler returns null for an unknown or already-settled invoice and in test mode,
            // and each of these cases gets a 404 here.
            if (invoice == null) {
                try {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                } catch (IOException ioe) {
                    throw new ServletException(ioe);
                }
            }
        } catch (Exception e) {
            // Only the exception's string form is logged, without a stack trace, and the caller
            // sees the same 404 as for an unknown path.
            log.error(new StringBuilder("Fortumo error ").append(e).toString());
            try {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            } catch (IOException ioe) {
                throw new ServletException(ioe);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected Invoice payBySms(HttpServletRequest req, HttpServletResponse resp)
            throws Exception, SQLException, RemoteException, NotBoundException,
            IOException, ClassNotFoundException, InstantiationException,
            IllegalAccessException, MalformedURLException {

        // In SMS callbacks the message text carries the invoice id, which is parsed as an int
        // below.
        String invoiceId = req.getParameter("message");
        String sender = req.getParameter("sender");
        String price = req.getParameter("price");
        String currency = req.getParameter("currency");
        String service_id = req.getParameter("service_id");
        String message_id = req.getParameter("message_id");
        String keyword = req.getParameter("keyword");
        String shortcode = req.getParameter("shortcode");
        String operator = req.getParameter("operator");
        String billing_type = req.getParameter("billing_type");
        String status = req.getParameter("status");
        boolean test = Boolean.parseBoolean(req.getParameter("test"));

        // A shortcode that differs from the configured number is only logged, and processing
        // continues.
        if (!shortcode.equals(number)) {
            log.warn("shortcode in fortumo.properties is not equal phone number");
        }

        // Logs every request parameter at debug level, sig included.
        StringBuilder mess = new StringBuilder("Fortumo request: ");
        for (Object s : req.getParameterMap().keySet()) {
            mess.append(s).append("=").append(req.getParameter(s.toString()));
            mess.append(", ");
        }
        log.debug(mess.toString());

        // These checks run in order and each failure throws, which service turns into a 404. The
        // signature is checked only once the service id and secret are known to be set.
        if (serviceId == null || serviceId.length() == 0) {
            throw new Exception("service_id in fortumo.properties is not set");
        }
        if (!serviceId.equals(service_id)) {
            throw new Exception("Invalid service_id");
        }
        if (secret == null || secret.length() == 0) {
            throw new Exception("secret in fortumo.properties is not set");
        }
        if (!check_signature(req)) {
            throw new Exception("Invalid signature");
        }

        Invoice invoice = null;
        // When the test parameter parses as true, no invoice is touched, but the acceptance
        // message is still written.
        if (!test) {
            invoice = db.getInvoiceDAO().getInvoice(Integer.parseInt(invoiceId));
            if (invoice == null) {
                log.warn(new StringBuilder("Fortumo: invoice with id=").append(
                        invoiceId).append(" not found").toString());
                return null;
            }
            // An invoice with status 60, which this code logs as already paid, is not processed
            // again, so a repeated callback does not credit twice.
            if (invoice.getStatus() == 60) {
                log.info(new StringBuilder("Fortumo: invoice with id=").append(
                        invoiceId).append(" already paid").toString());
                return null;
            }

            double amount = Utils.parseDouble(price);
            // Fetches the account with a single-row collection_subset query filtered by id and
            // turns the XML reply into a collection with XStream. The currency is fetched the same
            // way.
            Object rpc = Remote.getItem(rpcPath);
            String tmp = (String) Remote.invoke(rpc, "collection_subset",
                new Object[]{new StringBuilder("id=").append(invoice.getAccountId()).toString(), 1, 1, "account"});

            XStream xs = new XStream();
            collection<obj4_account> coll = (collection<obj4_account>) xs.fromXML(tmp);
            obj4_account account = coll.get(invoice.getAccountId());

            if (account == null) {
                throw new Exception(new StringBuilder("Account for invoice id=").append(
                        invoiceId).append(" not found").toString());
            }

            tmp = (String) Remote.invoke(rpc, "collection_subset",
                new Object[]{new StringBuilder("id=").append(account.getCurrency_id()).toString(), 1, 1, "currency"});
            collection<obj4_currency> ccoll = (collection<obj4_currency>) xs.fromXML(tmp);

            obj4_currency cur = ccoll.get(account.getCurrency_id());
            if (cur == null) {
                throw new Exception("Currency for user is not set");
            }
            // The reported price is in the callback's currency. When that differs from the account
            // currency's abbreviation it is converted with the rate table; otherwise it is used as
            // is.
            if (!currency.equals(cur.getAbbreviation())) {
                amount = convert(req, amount, currency);
            }

            // Status OK credits the balance and marks the invoice with status 60. "failed" removes
            // the invoice through status 150. Any other status, such as pending, is only logged.
            if (OK.equalsIgnoreCase(status)) {

                String descr = new StringBuilder("sender=").append(sender).append(
                    ", currency=").append(currency).append(", price=").append(
                    price).append(", invoiceId=").append(invoiceId).toString();

                updatePaymentStatus(invoice, amount, 60, descr);
                log.info(new StringBuilder("Fortumo payment success for message=").append(
                        invoiceId).toString());

            } else {

                if (FAILED.equalsIgnoreCase(status)) {
                    updatePaymentStatus(invoice, amount, 150, null);
                }
                log.warn(new StringBuilder("Fortumo payment status=").append(
                    status).append(" for invoice id=").append(invoiceId).toString());
            }
        }

        // The reply body is the localized fortumo_accept message.
        Writer writer = resp.getWriter();
        writer.append(Messages.getString("fortumo_accept"));
        writer.close();
        return invoice;
    }

    @SuppressWarnings("unchecked")
    protected Invoice payByMobile(HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
            
        // Mobile payments pass the invoice id as cuid. The amount parameter is only recorded in
        // the description, while price gives the sum that is credited.
        String invoiceId = req.getParameter("cuid");
        String sender = req.getParameter("sender");
        String count = req.getParameter("amount");
        String price = req.getParameter("price");
        String currency = req.getParameter("currency");
        String service_id = req.getParameter("service_id");
        String operator = req.getParameter("operator");
        String status = req.getParameter("status");
        // Unlike the SMS handler, test mode here is set by the mere presence of the test
        // parameter, whatever its value.
        String test = req.getParameter("test");

        StringBuilder mess = new StringBuilder("Fortumo request: ");
        for (Object s : req.getParameterMap().keySet()) {
            mess.append(s).append("=").append(req.getParameter(s.toString()));
            mess.append(", ");
        }
        log.debug(mess.toString());

        if (serviceId == null || serviceId.length() == 0) {
            throw new Exception("service_id in fortumo.properties is not set");
        }
        if (!serviceId.equals(service_id)) {
            throw new Exception("Invalid service_id");
        }
        if (secret == null || secret.length() == 0) {
            throw new Exception("secret in fortumo.properties is not set");
        }
        if (!check_signature(req)) {
            throw new Exception("Invalid signature");
        }

        Invoice invoice = null;
        if (test == null) {

            invoice = db.getInvoiceDAO().getInvoice(Integer.parseInt(invoiceId));
            if (invoice == null) {
                log.warn(new StringBuilder("Fortumo: invoice with id=").append(
                        invoiceId).append(" not found").toString());
                return null;
            }

            if (invoice.getStatus() == 60) {
                log.info(new StringBuilder("Fortumo: invoice with id=").append(
                        invoiceId).append(" already paid").toString());
                return null;
            }

            double amount = Utils.parseDouble(price);
            Object rpc = Remote.getItem(rpcPath);
            String tmp = (String) Remote.invoke(rpc, "collection_subset",
                new Object[]{new StringBuilder("id=").append(invoice.getAccountId()).toString(), 1, 1, "account"});

            XStream xs = new XStream();
            collection<obj4_account> coll = (collection<obj4_account>) xs.fromXML(tmp);
            obj4_account account = coll.get(invoice.getAccountId());

            if (account == null) {
                throw new Exception(new StringBuilder("Account for invoice id=").append(
                        invoiceId).append(" not found").toString());
            }

            tmp = (String) Remote.invoke(rpc, "collection_subset",
                new Object[]{new StringBuilder("id=").append(account.getCurrency_id()).toString(), 1, 1, "currency"});
            collection<obj4_currency> ccoll = (collection<obj4_currency>) xs.fromXML(tmp);
            obj4_currency cur = ccoll.get(account.getCurrency_id());

            if (cur == null) {
                throw new Exception("Currency for user is not set");
            }
            if (!currency.equals(cur.getAbbreviation())) {
                amount = convert(req, amount, currency);
            }

            // The mobile flow treats "completed" as success; failed and other statuses are handled
            // as in payBySms. This handler writes no response body.
            if (COMPLETED.equalsIgnoreCase(status)) {
                String descr = new StringBuilder("sender=").append(sender).append(", count=").append(count).append(
                        ", currency=").append(currency).append(", price=").append(price).append(
                        ", invoiceId=").append(invoiceId).toString();

                updatePaymentStatus(invoice, amount, 60, descr);
                log.info(new StringBuilder("Fortumo payment success for message=").append(
                        invoiceId).toString());
            } else {
                if (FAILED.equalsIgnoreCase(status)) {
                    updatePaymentStatus(invoice, amount, 150, null);
                }
                log.warn(new StringBuilder("Fortumo payment status=").append(
                    status).append(" for invoice id=").append(invoiceId).toString());
            }
        }

        return invoice;
    }

    /**
     * Loads currency.properties on each call and multiplies by the rate stored under the
     * callback's currency code, rounding with WAUtils.round to 2 places. For example, amount 3.00
     * at rate 0.5 gives 1.50. A missing file or rate throws, which aborts the callback before any
     * status change.
     */
    private double convert(HttpServletRequest req, double amount,
            String currency) throws Exception {
            
        Properties props = new Properties();
        try {
            InputStream inputStream = req.getSession().getServletContext().
                    getResourceAsStream("/WEB-INF/config/currency.properties");
            props.load(inputStream);
        } catch (Exception e) {
            throw new Exception("currency.properties not found");
        }
        String rate = props.getProperty(currency);
        if (rate == null || rate.length() == 0) {
            throw new Exception(new StringBuilder("Currency ").append(currency).
                    append(" not found").toString());
        }
        return WAUtils.round(amount * WAUtils.parseDouble(rate), 2);
    }

    /**
     * Rebuilds the expected signature from every parameter except sig, joined as name=value in
     * ascending name order with the secret appended, then hashed to MD5 hex. For example, b=2 and
     * a=1 with secret S hash "a=1b=2S". Only the first value of each parameter is used, and the
     * comparison is case-sensitive against the lowercase hex produced.
     */
    private boolean check_signature(HttpServletRequest req) throws Exception {

        TreeMap<String, String> params = new TreeMap<String, String>();
        String signature;
        String s = "";
        String sig = req.getParameter("sig");

        for (Enumeration<?> names = req.getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement().toString();
            params.put(name, req.getParameter(name));
        }

        params.remove("sig");

        for (String key : params.keySet()) {
            s += new StringBuilder(key).append("=").append(params.get(key)).toString();
        }
        s += secret;
        signature = printMD5(s);
        return signature.equals(sig);
    }

    /**
     * The remote address must equal one configured entry exactly. Entries are split on commas
     * without trimming, so spaces around them in the file become part of the entry.
     */
    private void checkIp(String addr) throws Exception {
        if (fortumoIp == null) {
            throw new Exception("fortumo_ip in fortumo.properties is not set");
        }
        if (!fortumoIp.contains(addr)) {
            throw new Exception(new StringBuilder("Remote ip ").append(addr).
                    append(" is incorrect").toString());
        }
    }

    private void loadProperties(HttpServletRequest req) {
        // Once fortumoIp is set, the file is not read again for the life of the servlet. If
        // fortumo_ip is missing, the file is re-read on every request.
        if (fortumoIp != null) {
            return;
        }

        Properties props = new Properties();
        try {
            InputStream inputStream = req.getSession().getServletContext().
                    getResourceAsStream("/WEB-INF/config/fortumo.properties");
            props.load(inputStream);
            String ip = props.getProperty("fortumo_ip");
            if (ip != null) {
                String[] iplist = ip.split(",");
                if (iplist.length > 0) {
                    fortumoIp = new HashSet<String>();
                    for (String address : iplist) {
                        fortumoIp.add(address);
                    }
                }
            }

            secret = props.getProperty("secret");
            serviceId = props.getProperty("service_id");
            number = props.getProperty("number");
        } catch (Exception e) {
            log.error("No Property files found or error reading them, fix it to call Fortumo APIs", e);
        }
    }

    /**
     * Hashes the string's bytes in the platform default charset. The digest is taken from a clone,
     * and a clone failure is reported as NoSuchAlgorithmException.
     */
    public static String printMD5(String s) throws NoSuchAlgorithmException {
        // Obtain a message digest object.
        MessageDigest md = MessageDigest.getInstance("MD5");
        // Calculate the digest for the given bytes.
        byte[] buf = s.getBytes();
        md.update(buf);
        MessageDigest md2 = null;
        try {
            md2 = (MessageDigest) md.clone();
        } catch (CloneNotSupportedException e) {
            throw new NoSuchAlgorithmException(e);
        }
        byte[] mdbytes = md2.digest();
        return md5ToString(mdbytes);
    }

    /**
     * Produces two lowercase hex digits per byte. Integer.toHexString sign-extends negative bytes,
     * so -1 gives "ffffffff", cut to its last two digits "ff", and 10 gives "a", padded to "0a".
     */
    public static String md5ToString(byte[] mdbytes) {
        // Convert the bytes to hexadecimal format
        StringBuffer md5 = new StringBuffer();
        for (int i = 0; i < mdbytes.length; ++i) {
            String c = Integer.toHexString(mdbytes[i]);
            if (c.length() == 1) {
                md5.append('0');
            } else if (c.length() > 2) {
                c = c.substring(c.length() - 2);
            }
            md5.append(c);
        }
        return md5.toString();
    }

    /**
     * For status 60, the account is first credited through the remote changeBalance call, with the
     * invoice description plus descr as reference; only then are the payment time and amount
     * recorded on the invoice. If the remote call throws, the invoice is left unchanged. Status
     * 150 deletes the invoice, and any other status updates it with time 0.
     */
    protected void updatePaymentStatus(Invoice invoice, double amount,
            int status, String descr) throws Exception {
        long time = 0;
        if (status == 60) {
            Map<String, String> p = new HashMap<String, String>();
            Object rpc = Remote.getItem(rpcPath);

            p.put("account", invoice.getAccountId() + "");
            p.put("amount", amount + "");
            p.put("ref_id", invoice.getDescr()
                    + (descr != null ? (", " + descr) : ""));
            p.put("invoice", invoice.getId() + "");
            p.put("pay_type", invoice.getMethodName());
            p.put("user_login", invoice.getUser());
            p.put("user_from", Utils.longToString(invoice.getIp()));

            Remote.invoke(rpc, "changeBalance", new Object[]{p});
            time = System.currentTimeMillis();
            db.getInvoiceDAO().changePayment(invoice.getId(), status, time,
                    amount);
        } else if (status == 150) {
            db.getInvoiceDAO().delete(invoice.getId());
        } else {
            db.getInvoiceDAO().changePayment(invoice.getId(), status, time);
        }
    }
}
