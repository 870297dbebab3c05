/*
 * Receives payment notifications posted by Yandex Money and credits the matching invoice. doPost
 * loads the notification secret once, accepts only p2p-incoming notifications whose sha1_hash
 * matches a SHA-1 of the posted fields plus the secret, and parses the label into an account and
 * an invoice number. updateBill checks the invoice in the database, calls changeBalance on the
 * remote RPC item and marks the invoice paid. Rejections are thrown as ServletException.
 */
package com.pelvora.pelvora4.wa.server.customer;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.wa.server.AbstractSQLEngine;
import com.pelvora.pelvora4.wa.server.MySQLEngineImpl;
import com.pelvora.pelvora4.wa.server.PelvoraServlet;

import gnu.cajo.invoke.Remote;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class YandexServlet extends PelvoraServlet {

	private static final long	serialVersionUID	= 1L;

	private static final Logger log = Logger.getLogger(YandexServlet.class.getName());

	/**
	 * Null until yandex.properties is read successfully; once it is set, it is never reloaded.
	 */
	private String notificationSecret;
	
	private AbstractSQLEngine db;
	
	private String rpc_path;
	
	public YandexServlet() {
	}

	@Override
	public void init() {
		Properties p = (Properties) getServletContext().getAttribute("properties");
		db = MySQLEngineImpl.getSQLEngine(p);
		rpc_path = getRpcPath();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		loadPropertiesFromDefaultLocation(req);
		if (notificationSecret == null) {
			log.error("Notification secret is not configured");
			throw new ServletException("Invalid request");
		}

		String ntype = req.getParameter("notification_type");
		if (!"p2p-incoming".equals(ntype)) {
			throw new ServletException("Invalid request");
		}

		String operationId = req.getParameter("operation_id");
		String amount = req.getParameter("amount");
		String currency = req.getParameter("currency");

		String datetime = req.getParameter("datetime");
		String sender = req.getParameter("sender");
		String codepro = req.getParameter("codepro");

		String label = req.getParameter("label");
		String sha1Hash = req.getParameter("sha1_hash");
		boolean testNotification = Boolean.parseBoolean(req.getParameter("test_notification"));

		// The fields are joined with "&" in this fixed order, with the secret between codepro and
		// label; changing the order breaks every hash check.
		String checkStr  = ntype+"&"+operationId+"&"+amount+"&"+currency+"&"+datetime+"&"+sender+"&"+codepro+"&"+notificationSecret+"&"+label;
		
		if (!sha1Hash.equals(sha1Hex(checkStr))) {
			log.error("sha1Hash not equals parameters");
			throw new ServletException("Invalid request");
		}
		// Test notifications are verified like real ones but never change an invoice.
		if (testNotification) {
			log.info("Test notification from yandex");
			return;
		}
		
        try {
        	updateInvoice(Double.parseDouble(amount), label);
      	} catch (Exception e1) {
       		// Any failure in parsing or crediting is logged and rethrown as a ServletException
       		// without a message.
       		log.error(e1.getMessage(), e1);
			throw new ServletException();
       	}
	}

    private void updateInvoice(Double amount, String details) throws Exception {
    	
    	log.debug("Payment details: '" + details + "', amount: " + amount);

    	// After apostrophes are removed, the label must be "account invoice" with one space, so
    	// "'15 342'" gives account 15 and invoice 342; other shapes, or a part that safeParseInt
    	// does not turn into a number above zero, are only logged.
    	details = details.replace("'","");
    	String[] s = details.split(" ");
    	if (s.length == 2) {
    		int acc_number = com.pelvora.pelvora4.structures.Utils.safeParseInt(s[0], 0);
    		int tr_number = com.pelvora.pelvora4.structures.Utils.safeParseInt(s[1], 0);
    		if (acc_number > 0 && tr_number > 0) {
    			updateBill(tr_number, acc_number, 60, amount);
    			return;
    		}
    	}
    	log.error("Account or payment ID is not found");
    }

    /**
     * synchronized makes invoice checks and updates run one at a time on this servlet instance, so
     * two notifications for one invoice are not both read as unpaid here.
     */
    private synchronized void updateBill(int invoiceId, int accountId, int status, double amount) throws Exception {

		Invoice invoice = db.getInvoiceDAO().getInvoice(invoiceId);
		  	
		if (invoice == null) {
		 	logger.error("Invoice with id=" + invoiceId + " not found");
		 	return;
		}
		 	
		if (invoice.getStatus() == 60) {
			logger.error("Invoice with id=" + invoiceId + " already paid");
			return;
		}
		
		// The invoice amount is taken to be 0.5% more than what the payer sends. Invoice 100.5
		// with payment 100 matches (100.5 / 1.005 = 100) and credits 100.5. Payment 50 credits
		// 50.25. An overpayment of 120 is warned about but still credits 100.5.
		double credit = invoice.getAmount();
		if ( Math.abs(invoice.getAmount() / 1.005 - amount ) > 0.01 ) {
			logger.warn("Payment amount not equals");
			if (amount < invoice.getAmount() / 1.005)
				credit = amount * 1.005;
		}

		// A mismatch returns before any remote call or database change.
		if (accountId != invoice.getAccountId()) {
			logger.error("Account in response " + accountId + " not equals invoice account " + invoice.getAccountId());
			return;
		}	
		
		Map<String, String> p = new HashMap<>();
		Object rpc = Remote.getItem(rpc_path);
		p.put("account", ""+invoice.getAccountId());
		p.put("amount", ""+credit);
		p.put("ref_id", invoice.getDescr());
		p.put("invoice", ""+invoiceId);
		p.put("pay_type", PaymentMethod.YANDEXMONEY.getName());
		p.put("user_login", invoice.getUser());
		p.put("user_from", com.pelvora.pelvora4.structures.Utils.longToString(invoice.getIp()));
		
		long time = 0;
	    // Only status 60 credits the balance and stamps the payment time; any other status would
	    // be recorded with time 0.
	    if (status == 60) {
	   		Remote.invoke(rpc, "changeBalance", new Object[] { p });
	   		time = System.currentTimeMillis();
	    }	    
	    // The invoice is updated after the remote credit, so if changeBalance throws, the invoice
	    // stays unpaid and the exception reaches doPost.
	    db.getInvoiceDAO().changePayment(invoiceId, status, time);
    
    }
	
	private void loadPropertiesFromDefaultLocation(HttpServletRequest req) {
		// After a failed load the secret stays null, so the next request tries again.
		if (notificationSecret != null) return;

		Properties clientprops = new Properties(); 

		try {
            InputStream inputStream;
            inputStream = req.getSession().getServletContext().getResourceAsStream("/WEB-INF/config/yandex.properties");
            clientprops.load(inputStream);
            notificationSecret = clientprops.getProperty("notification_secret");
		} catch (Exception e) {
			logger.error("No Property files found or error reading them", e);
		}
	}
	
    /**
     * Returns the 40-character lowercase hex SHA-1 of the UTF-8 bytes; on either caught exception
     * it prints the trace and returns an empty string.
     */
    private static String sha1Hex(String str) {
        try {
        	MessageDigest crypt = MessageDigest.getInstance("SHA-1");
        	crypt.reset();
    		crypt.update(str.getBytes("UTF-8"));
    		Formatter formatter = new Formatter();
            for (byte b : crypt.digest()) {
                formatter.format("%02x", b);
            }
            final String result = formatter.toString();
            formatter.close();
			return result;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return "";
    }
	
}
