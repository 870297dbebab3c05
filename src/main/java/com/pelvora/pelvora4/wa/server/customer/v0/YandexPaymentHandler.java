/*
 * Builds the Yandex.Money payment page. Each call to service first makes sure the receiving
 * account has been read from the properties file. Given a non-empty accountId, it then creates an
 * invoice and fills yandex.html with the account, contract, rounded amount, URL-encoded
 * description and ids. Without accountId it redirects to /accounts and returns null.
 */
package com.pelvora.pelvora4.wa.server.customer.v0;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.wa.server.customer.AbstractPaymentHandler;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Учетная запись ЯД для приема платежей берется из файла
 * /WEB-INF/config/yandex.properties (свойство account).
 */
public class YandexPaymentHandler extends AbstractPaymentHandler {
	/**
	 * Static, so once loaded one value is shared by every instance and request; null means it has
	 * not been loaded yet.
	 */
	private static String YANDEX_ACCOUNT = null;
	public static final String TEMPLATE = "yandex.html";
	private static final String REDIRECT_URI = "/payment";
	
	public YandexPaymentHandler(UserHandler servlet) throws Exception {
		super(servlet, PaymentMethod.YANDEXMONEY);
	}

	@Override
	protected UserHandler getServlet() {
		return (UserHandler) super.getServlet();
	}

	@Override
	public String service(obj4_contract contract, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Runs before the accountId check, so even a request that ends in a redirect triggers the
		// one-time load.
		loadPropertiesFromDefaultLocation(req);
		String accId = req.getParameter("accountId");
		if ((accId == null) || (accId.length() == 0)) {
			resp.sendRedirect("/accounts");
	    	return null;
		}

		Invoice invoice = createInvoice(accId, req, getPaySystem().getMethod());
		String t = getServlet().loadTemplate(req.getSession(), TEMPLATE);
		t = t.replace("%YANDEX_ACCOUNT%", YANDEX_ACCOUNT);
        t = t.replace("%CONTRACT_NAME%", contract.getName());
        t = t.replace("%CONTRACT_ID%", contract.getId() + "");
        t = t.replace("%INV_AMOUNT%", Math.round(invoice.getAmount()) + "");
        // URL-encoded as UTF-8 rather than HTML-escaped, so 'a b&c' becomes 'a+b%26c'.
        t = t.replace("%INV_DESCR%", URLEncoder.encode(invoice.getDescr(), "UTF-8"));
        t = t.replace("%ACCOUNT_NAME%", invoice.getAccountId() + "");
        t = t.replace("%PAYMENT_ID%", invoice.getId() + "");
        return t;

	}
	
	protected String getContextUrl(HttpServletRequest req) {
        StringBuilder url = new StringBuilder();
        url.append(req.getRequestURL().substring(0, req.getRequestURL().length()-req.getRequestURI().length()));
        url.append(req.getContextPath());
        return url.toString();
    }

	@Override
	public String getTitle() {
		return "Оплата через YandexMoney";
	}
	
	private void loadPropertiesFromDefaultLocation(HttpServletRequest req) {
		// A failed load leaves the account null, so the file is read again on the next request.
		if (YANDEX_ACCOUNT != null) return;
		Properties clientprops = new Properties();
		try {
		    InputStream inputStream = req.getSession().getServletContext().getResourceAsStream("/WEB-INF/config/yandex.properties");
			clientprops.load(inputStream);
			YANDEX_ACCOUNT = clientprops.getProperty("account");
		} catch (Exception e) {
		    logger.error("No Property files found or error reading them", e);
		}
	}
}
