/*
 * Pays an invoice through the paysafecard merchant API. The constructor reads the currency
 * collection over RPC, takes the first currency's abbreviation unless it starts with RUR, and
 * takes the merchant id from the pay system. On each run, credentials are loaded once from a
 * web-app properties file, an account is chosen, an invoice is created and pay is called. pay
 * creates a disposition, redirects the customer to the payment panel and polls every 30 seconds
 * until the state reads D. It then debits the amount and updates the invoice status. The response
 * used for that redirect is held in a field that run sets before calling pay.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_currency;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.types.WAUtils;
import com.psc.merchantapi.MerchantAPIEnhanced;
import com.psc.merchantapi.MerchantAPIUtil;
import com.psc.merchantapi.PSCDispositionStateResult;
import com.psc.merchantapi.PSCResult;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class PaysafecardPaymentHandler extends AbstractPaymentAction {
	private static final String CANCEL_URL = "/deleteInvoice";
	private static final String RETURN_URL = "/payments";

	static Logger log = Logger.getLogger(PaysafecardPaymentHandler.class);
	// Flags for Disposition 'closed' or 'not close' after execute debit
	static final String FLAG_CLOSE_DISPOSITION = "1";
	static final String FLAG_DONT_CLOSE_DISPOSITION = "0";
	private HttpServletResponse servletResponse;
	/**
	 * Filled from the properties file and reused for every API call; it stays empty if the file
	 * cannot be read.
	 */
	private Properties credentials = new Properties();
	/**
	 * EUR stays when the currency collection is empty or its first entry starts with RUR.
	 */
	private String currency = "EUR";
	private String mid;

	public PaysafecardPaymentHandler(String rpcPath, BaseUserHandler handler) throws Exception {
		super(rpcPath, handler, PaymentMethod.PAYSAFECARD);
		Object rpc = Remote.getItem(rpcPath);
		XStream xs = new XStream();
		// An empty filter with a range from 0 to Integer.MAX_VALUE requests the whole currency
		// collection.
		Object[] args = new Object[] { "", 0, Integer.MAX_VALUE, "currency" };
		String tmp = (String) Remote.invoke(rpc, "collection_subset", args);
		collection<obj4_currency> coll = (collection<obj4_currency>) xs.fromXML(tmp);

		if (coll.size() > 0) {
			// Only the first value the collection yields is considered.
			Iterator<obj4_currency> it = coll.values().iterator();
			obj4_currency cur = it.next();
			String c = cur.getAbbreviation();
			if (!c.startsWith("RUR")) {
				currency = c;
			}
		}
		mid = getPaySystem().getId();
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		loadPropertiesFromDefaultLocation(req);
		String accId = findAccount(req, customer.getContract());
		// With no usable account the customer is redirected to /accounts and null is returned, so
		// no invoice is created.
		if (accId == null || accId.length() == 0) {
			resp.sendRedirect("/accounts");
			return null;
		}
		Invoice invoice = createInvoice(accId, req, getPaySystem().getMethod());
		// This must be set before pay, which redirects through getServletResponse.
		servletResponse = resp;
		String result = pay(customer.getContract(), invoice);
		// pay either returns "success" or throws, so in practice this returns null.
		if (!result.equals("success")) {
			return result;
		}
		return null;
	}

	/**
	 * An accountId parameter is used as given. Otherwise a contract with exactly one account uses
	 * it: an account list holding only 12 gives "12". Zero, two or more accounts give null.
	 */
	protected String findAccount(HttpServletRequest req, obj4_contract contract) {
		String accId = req.getParameter("accountId");
		if (accId != null && accId.length() > 0) {
			return accId;
		}
		int[] accs = WAUtils.splitList(contract.getAccount_list());
		if (accs.length == 1) {
			return String.valueOf(accs[0]);
		}
		return null;
	}

	@Override
	public String getPage() {
		return null;
	}

	public String pay(obj4_contract contract, Invoice invoice) throws Exception {
		String result = "success";
		// Check if merchant ID was set
		if (mid != null && mid.length() != 0) {
			// The invoice amount and id become the disposition amount and transaction id. The ok
			// and nok URLs carry the invoice and account ids back to the payments and
			// deleteInvoice pages.
			String amount = String.valueOf(invoice.getAmount());
			String mtid = String.valueOf(invoice.getId());
			String businessType = "O";// O-other shop, I-internet
			String reportingCriteria = "";
			String okurl = "/payments?invoiceId=" + invoice.getId() + "&accountId=" + invoice.getAccountId();
			String nokurl =  "/deleteInvoice?invoiceId=" + invoice.getId() + "&accountId=" + invoice.getAccountId();
			// calling create disposition
			MerchantAPIEnhanced api = new MerchantAPIEnhanced();
			PSCResult pscresult = api.create_disposition(mid, mtid, amount, currency, businessType, reportingCriteria,
					okurl, nokurl, credentials);
			reportResult(pscresult, "create_disposition");
			// forward to paysafecard
			String customerURL = "https://customer.test.at.paysafecard.com/psccustomer/GetCustomerPanelServlet?mid=" + mid + "&mtid="
					+ MerchantAPIUtil.escapeString(mtid) + "&amount=" + amount + "&currency=" + currency;
			System.out.println("forward customer to: " + customerURL);
			// The redirect is sent before polling, so this request's thread stays in the loop
			// below while the customer acts on the panel.
			getServletResponse().sendRedirect(customerURL);
			// wait for customers input -> get disposition state
			PSCDispositionStateResult pscresult2 = null;
			// The loop ends only when the state reads D; an interrupt merely cuts one 30-second
			// sleep short.
			do {
				pscresult2 = api.get_disposition_state(mid, mtid, credentials);
				reportResult(pscresult2, "get_disposition_state");
				if (!pscresult2.state.equals("D")) {
					System.out.println("disposition is not in state D yet (currently " + pscresult2.state
							+ "), sleeping for 30 seconds...");
					try {
						Thread.sleep(30000);
					} catch (InterruptedException ign) {
						;
					}
				} else {
					System.out.println("disposition is in state D now, we can continue");
				}
			} while (!pscresult2.state.equals("D"));

			// Debit disposition
			pscresult = api.execute_debit(mid, mtid, amount, currency, FLAG_CLOSE_DISPOSITION, credentials);
			reportResult(pscresult, "execute_debit");
			// A debit result code other than 0 throws with the API's error code and message,
			// before the invoice status is updated.
			if (!pscresult.resultcode.equals("0")) {
				throw new Exception("execute_debit failed: " + pscresult.errorcode + " " + pscresult.errormessage);
			}
			// This is reached only after a successful debit.
			updatePaymentStatus(invoice.getId(), 60);
			// For Debugging only
			pscresult2 = api.get_disposition_state(mid, mtid, credentials);
			reportResult(pscresult2, "get_disposition_state ");

			pscresult = api.initialize_merchant_test_data(mid, credentials);
			reportResult(pscresult, "initialize_merchant_test_data");
		} else {
			throw new Exception("Not specified Payment System ID");
		}
		return result;
	}

	/**
	 * Prints a disposition-state result to standard error: amount, currency and state on result
	 * code 0, or the result code, error code and message otherwise.
	 */
	protected static void reportResult(PSCDispositionStateResult result, String methodName) {
		if (result.resultcode.equals("0")) {
			System.err.println(methodName + " succcessful!");
			System.err.println("  amount=" + result.amount);
			System.err.println("  currency=" + result.currency);
			System.err.println("  state=" + result.state);
		} else {
			System.err.println(methodName + " result=");
			System.err.println("  " + result.resultcode);
			System.err.println("  " + result.errorcode);
			System.err.println("  " + result.errormessage);
		}
	}

	/**
	 * Prints a plain result to standard error: a success line on result code 0, or the codes and
	 * error message otherwise.
	 */
	protected static void reportResult(PSCResult result, String methodName) {
		if (result.resultcode.equals("0")) {
			System.err.println(methodName + " successful!");
		} else {
			System.err.println(methodName + " result=");
			System.err.println("  " + result.resultcode);
			System.err.println("  " + result.errorcode);
			System.err.println("  " + result.errormessage);
		}
	}

	public HttpServletResponse getServletResponse() {
		return servletResponse;
	}

	/**
	 * Returns at once when credentials already hold entries, so the file is read only until one
	 * load succeeds. A missing file makes load fail; the error is logged and credentials stay
	 * empty, so the next run tries again.
	 */
	private void loadPropertiesFromDefaultLocation(HttpServletRequest req) {
		if (credentials.size() > 0) {
			return;
		}
		Properties clientprops = new Properties();
		try {
			InputStream inputStream = req.getSession().getServletContext()
					.getResourceAsStream("/WEB-INF/config/paysafecard.properties");

			clientprops.load(inputStream);
			log.debug("API Credentials :");
			for (Map.Entry<Object, Object> entry : clientprops.entrySet()) {
				// Keys and values are copied as strings, and only the keys are logged.
				credentials.put(entry.getKey().toString(), entry.getValue().toString());
				log.debug(entry.getKey());
			}
		} catch (Exception e) {
			log.error("No Property files found or error reading them, fix it to call PayPal APIs", e);
		}
	}

}
