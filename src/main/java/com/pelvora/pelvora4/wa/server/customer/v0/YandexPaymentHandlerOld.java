/*
 * Pays an invoice straight from the customer's Yandex.Money wallet using the Yandex.Money API and
 * OAuth. service looks for an access token first in the session, then among the contract's stored
 * attributes fetched over a cajo remote call. Without one, it either redirects the user to Yandex
 * authorization or trades the returned code for a token, keeping it in the session and the
 * database. With a token it creates an invoice, requests a P2P payment to the configured account
 * and processes it from the wallet. service1 instead redirects a POST to a direct-payment form.
 */
package com.pelvora.pelvora4.wa.server.customer.v0;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.customer.AbstractPaymentHandler;
import com.pelvora.pelvora4.wa.types.WAUtils;

import gnu.cajo.invoke.Remote;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import ru.yandex.money.api.InsufficientScopeException;
import ru.yandex.money.api.InternalServerErrorException;
import ru.yandex.money.api.YandexMoney;
import ru.yandex.money.api.YandexMoneyImpl;
import ru.yandex.money.api.response.ProcessPaymentResponse;
import ru.yandex.money.api.response.ReceiveOAuthTokenResponse;
import ru.yandex.money.api.response.RequestPaymentResponse;
import ru.yandex.money.api.rights.MoneySource;
import ru.yandex.money.api.rights.PaymentP2P;
import ru.yandex.money.api.rights.Permission;

public class YandexPaymentHandlerOld extends AbstractPaymentHandler {
	
	/**
	 * The receiving wallet account, read together with CLIENT_ID; both are static and shared
	 * across instances.
	 */
	private static String YANDEX_ACCOUNT = null;
	public static final String TEMPLATE = "yandex.html";
	private static final String REDIRECT_URI = "/payment";
	/**
	 * Also serves as the loaded flag checked before the properties file is read.
	 */
	private static String CLIENT_ID = null;
	/**
	 * Ends with '&' so that service1 can append its encoded form parameters directly.
	 */
	private static String DIRECT_PAYMENT_URI = "https://money.yandex.ru/direct-payment.xml?isDirectPaymentFormSubmit" +
	"=true&ErrorTemplate=ym2xmlerror&ShowCaseID=7&SuccessTemplate=ym2xmlsuccess&isViaWeb=true&js=0" +
	"&p2payment=1&rnd=595587893&scid=767&secureparam5=5&shn=ShowcaseName&showcase_comm=0.5%25&" +
	"suspendedPaymentsAllowed=true&targetcurrency=643&"; 
	
	
	public YandexPaymentHandlerOld(UserHandler servlet) throws Exception {
		super(servlet, PaymentMethod.YANDEXMONEY);
	}

	@Override
	protected UserHandler getServlet() {
		return (UserHandler) super.getServlet();
	}

	/**
	 * Not an override of service; it never calls the API and only hands the browser to the
	 * direct-payment form.
	 */
	public String service1(obj4_contract contract, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		loadPropertiesFromDefaultLocation(req);
		String accId = req.getParameter("accountId");
		if ((accId == null) || (accId.length() == 0)) {
			resp.sendRedirect("/accounts");
	    	return null;
		}
		
		// A missing invoiceId, or the value 0, marks the first visit; a non-numeric value makes
		// parseInt throw NumberFormatException.
		int invoiceId = 0;
		
		if (req.getParameter("invoiceId") != null) {
			invoiceId = Integer.parseInt(req.getParameter("invoiceId"));
		}

		if (invoiceId == 0) { //Первый вход на страницу, сразу же создаем платеж, а следующий вход будет после
				//проведения платежа
			Invoice invoice = createInvoice(accId, req, getPaySystem().getMethod());
			req.setCharacterEncoding("UTF-8");
			// Only a POST is redirected to Yandex; for other methods the invoice is still created
			// and null is returned without any response being sent.
			if (req.getMethod().equals("POST")) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("FormComment", invoice.getDescr()));
				params.add(new BasicNameValuePair("destination", invoice.getDescr()));
				params.add(new BasicNameValuePair("short-dest", invoice.getDescr()));
				params.add(new BasicNameValuePair("receiver", YANDEX_ACCOUNT));
				params.add(new BasicNameValuePair("sum", WAUtils.round(invoice.getAmount(), 2) + ""));
				// URLEncodedUtils.format joins the pairs as name=value with '&', UTF-8 encoding
				// each part, so the description, receiver and sum follow the fixed query.
				resp.sendRedirect(DIRECT_PAYMENT_URI + URLEncodedUtils.format(params, "UTF-8"));
			}
		} else {
			// A non-zero invoiceId means the user is returning after paying, so they go to the
			// payments list for the same account.
			String returnUrl = "/payments" + "?accountId=" +  accId;
			resp.sendRedirect(returnUrl);
		}
		return null;
	}

	@Override
	public String service(obj4_contract contract, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		loadPropertiesFromDefaultLocation(req);
		HttpSession session = req.getSession();
		String accId = req.getParameter("accountId");
		if ((accId == null) || (accId.length() == 0)) {
			resp.sendRedirect("/accounts");
	    	return null;
		}
		
		// проверка токена
		String token = (String)session.getAttribute("token");
		// The session is checked first, so the remote lookup runs only until a token has been
		// found for this session.
		if (token == null) { // если нет кода доступа в сессии, то поищем его в базе
			Object rpc = Remote.getItem(getServlet().getRpcPath());
			collection<obj4> coll = (collection<obj4>)Remote.invoke(rpc, "getContractElements", 
					new Object[] { "attribute_name=ym_token", contract.getId(), 
						0, Integer.MAX_VALUE, "unidata" });
			if (coll.size() > 0) {
				// Entries are looked up by the key 'contract' + contract id + 'ym_token', for
				// example contract15ym_token for contract 15.
				obj4_unidata obj = (obj4_unidata)coll.get("contract" + contract.getId() 
						+ "ym_token");
				if (obj != null) {
					// An empty stored value is treated the same as no token.
					if ((obj.getAttribute_value() != null) && 
							(obj.getAttribute_value().length() > 0))
					{
						token = obj.getAttribute_value();
						session.setAttribute("token", token);
					}
				}
			}
		}
		
		if (token == null) { // если код доступа в сессии нигде не нашелся, надо его получить
			String code = req.getParameter("code"); // код, возвращенный ЯД
			if (code == null) {  // код неоткуда взять, отправляем клиента на авторизации в ЯД
				// The callback URL repeats method, accountId, invAmount and invDescr, so the
				// return request carries the same parameters after the user authorizes.
				String returnUrl = getContextUrl(req) + REDIRECT_URI + "?method=" + getPaySystem().getMethod().getName() 
						+ "&accountId=" +  accId + "&invAmount=" + req.getParameter("invAmount") 
							+ "&invDescr=" + req.getParameter("invDescr");

				YandexMoney ym = new YandexMoneyImpl(CLIENT_ID);
		        // try to authorize yandex.money user with permissions required for your application
		        Collection<Permission> scope = new LinkedList<Permission>();
		        scope.add(new MoneySource(true, true));
		        scope.add(new PaymentP2P().limit(30, "1000"));
		 
		        // get URI to which you should redirect user to authorize your application
		        String codeReqUri = ym.authorizeUri(scope, returnUrl);
		        // after that yandex.money redirects back to redirectUri with code
		        resp.sendRedirect(codeReqUri);
		        // Returns null because the response is already a redirect to Yandex; the flow
		        // resumes when the user comes back with a code.
		        return null;
			} else {     // код есть, переданный ЯД, получаем по нему код  доступа
				// This redirect URI must match the one sent with the authorization request.
				String returnUrl = getContextUrl(req) + REDIRECT_URI + "?method=" + getPaySystem().getMethod().getName() 
						+ "&accountId=" +  accId + "&invAmount=" + req.getParameter("invAmount") 
							+ "&invDescr=" + req.getParameter("invDescr");
				YandexMoney ym = new YandexMoneyImpl(CLIENT_ID);
				// get token
				ReceiveOAuthTokenResponse rsp = ym.receiveOAuthToken(code, returnUrl);
				// On failure the error text is returned as the page and nothing is stored.
				if(rsp.isSuccess()) {
				    // after this you will be able to make requests to yandex.money within obtained permissions
				    session.setAttribute("token", rsp.getAccessToken());
				} else {
					return "В ответе получена ошибка: " + rsp.getError();
				}
			    token = rsp.getAccessToken();
			    
			    // если пришли сюда, то получили новый код доступа от ЯД, сохраним его в базе
			    obj4_unidata obj = new obj4_unidata();
			    obj.setMod_name("contract");
			    obj.setMod_key(contract.getId() + "");
			    obj.setAttribute_name("ym_token");
			    obj.setAttribute_value(token);
			    // Saved under mod name 'contract', the contract id and 'ym_token', so later
			    // sessions find it in the lookup above without authorizing again.
			    getServlet().updateElement(obj);
			}
		}
		// теперь у нас есть код доступа ЯД, можно им пользоваться для зачисления
		// ==============================================
		try {
			// The invoice is created only once a token exists, so the authorization round trip
			// does not leave extra invoices behind.
			Invoice invoice = createInvoice(accId, req, getPaySystem().getMethod());
			int invoiceId = invoice.getId();
			// делаем запрос платежа
	        Map<String, String> map = new HashMap<String, String>();
	        map.put("sum", Math.round(invoice.getAmount()) + "");
	        map.put("descr", invoice.getDescr());
	        YandexMoneyImpl ym = new YandexMoneyImpl(CLIENT_ID);
	        // Asks for a transfer of the exact invoice amount, unrounded, to YANDEX_ACCOUNT, with
	        // the description passed twice.
	        RequestPaymentResponse rpresp = 
            		ym.requestPaymentP2P(token, YANDEX_ACCOUNT, 
            				BigDecimal.valueOf(invoice.getAmount()), invoice.getDescr(), invoice.getDescr()); 
            if (rpresp.isSuccess()) {
            	// The request id is kept in the session and read back just below for the
            	// processing step.
            	session.setAttribute("requestId", rpresp.getRequestId());
            } else {
            	// A rejected payment request removes the just-created invoice before returning the
            	// error text.
            	getServlet().deleteInvoice(invoiceId, "ru");
                return "В ответе получена ошибка: " + rpresp.getError(); 
            }
		    //=========================================
	        // Proceed with payment
	        // ========================================
		    String requestId = (String) session.getAttribute("requestId");
		    final ProcessPaymentResponse presp;
		    
		    try {
		    	ym = new YandexMoneyImpl(CLIENT_ID);
		        presp = ym.processPaymentByWallet(token, requestId);
		    } catch (Exception e) {
		    	getServlet().deleteInvoice(invoiceId, "ru");
		    	return "При выполнении возникла ошибка: " + e.getMessage();
		    }

		    if (presp.isSuccess()) {
		    	// Records status code 60 for the invoice before sending the user to the payments
		    	// list.
		    	this.updatePaymentStatus(invoiceId, 60);
		    	resp.sendRedirect("/payments" + "?accountId=" +  accId);
		    	return null;	
		    } else {
		    	getServlet().deleteInvoice(invoiceId, "ru");
                return "В ответе получена ошибка: " + presp.getError(); 
		    }
		} catch (InternalServerErrorException e) {
    		return "Внутренняя ошибка Яндекс.Денег, попробуйте позже: " + e.getMessage(); 
		} catch (InsufficientScopeException e) {
    		return "Недостаточно прав: " + e.getMessage();
		}
	}

	protected String getContextUrl(HttpServletRequest req) {
        StringBuilder url = new StringBuilder();
        // Same derivation as in the other Yandex handler: the full URL minus the URI, plus the
        // context path.
        url.append(req.getRequestURL().substring(0, req.getRequestURL().length()-req.getRequestURI().length()));
        url.append(req.getContextPath());
        return url.toString();
    }

	@Override
	public String getTitle() {
		return "Оплата через YandexMoney";
	}
	
	private void loadPropertiesFromDefaultLocation(HttpServletRequest req) {
		// Only CLIENT_ID guards the load. If reading fails, both values stay null and the file is
		// tried again on the next call; a null stream makes Properties.load throw, and the error
		// is logged.
		if (CLIENT_ID != null) return;
		Properties clientprops = new Properties();
		try {
		    InputStream inputStream = req.getSession().getServletContext().getResourceAsStream("/WEB-INF/config/yandex.properties");
			clientprops.load(inputStream);
			CLIENT_ID = clientprops.getProperty("client_id");
			YANDEX_ACCOUNT = clientprops.getProperty("account");
		} catch (Exception e) {
		    logger.error("No Property files found or error reading them", e);
		}
	}
}
