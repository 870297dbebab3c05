/*
 * Pays an invoice from a customer's Yandex.Money wallet using the library's OAuth and P2P payment
 * calls. Without an accountId, run lists the contract's accounts. Otherwise it looks for an access
 * token in the session, then in the contract's stored "ym_token" attribute. If there is none, it
 * redirects to the authorization URI, whose return to /payment brings a code that is exchanged for
 * a token and saved on the contract. With a token it creates an invoice, then requests and
 * processes the payment to the configured account, deleting the invoice when a step reports
 * failure. The client id and account are loaded into static fields shared by all instances.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.Invoice;
import com.pelvora.pelvora4.types.PaymentMethod;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;

import gnu.cajo.invoke.Remote;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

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

public class YandexPaymentHandler  extends AbstractPaymentAction  {

	/**
	 * Recipient of P2P payments; stays null until the properties file has been read.
	 */
	private static String YANDEX_ACCOUNT = null;
	
	private static final String REDIRECT_URI = "/payment";
	
	/**
	 * A non-null value marks the properties as loaded; if client_id is absent, the file is read
	 * again on every request.
	 */
	private static String CLIENT_ID = null;
	  
  	public YandexPaymentHandler(String rpcPath, BaseUserHandler handler)throws Exception { 
		super(rpcPath, handler, PaymentMethod.YANDEXMONEY);
	}

  	
	@SuppressWarnings("unchecked")
	public String run(HttpServletRequest req, HttpServletResponse resp)throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		obj4_contract contract = customer.getContract();
	  	loadPropertiesFromDefaultLocation(req);

		HttpSession session = req.getSession();
	
		String accId = req.getParameter("accountId");
		
		// Without an account the handler shows the "accounts" page, filled with the contract's
		// account elements.
		if( accId == null || accId.length() ==0 ){
			Map<Object,obj4> col = getContractElements(contract.getId(), "account");
			customer.setElements( new ArrayList(col.values()) );
			return "accounts";
		}else{

			// look for a stored YM token
			String token = (String) session.getAttribute("token");
			if(token == null){
				Object rpc = Remote.getItem( rpcPath);
				collection<obj4> coll = (collection<obj4>) Remote.invoke(rpc, "getContractElements", new Object[]{ "attribute_name=ym_token", contract.getId(), 0, Integer.MAX_VALUE, "unidata"} );
				if(coll.size()>0){
					// The collection is keyed by module, id and attribute name, e.g. contract 42
					// gives "contract42ym_token"; an empty value counts as no token.
					obj4_unidata obj = (obj4_unidata) coll.get("contract"+contract.getId()+"ym_token");
					if(obj!=null && obj.getAttribute_value()!=null && obj.getAttribute_value().length()>0){
						token = obj.getAttribute_value();
						session.setAttribute("token",token);
					}
				}
			}
			
			if(token == null){
				
				String code = req.getParameter("code");
				
				if( code ==null )
				{	
						// The return URL carries accountId, invAmount and invDescr, so the
						// callback request can go straight on to the payment step.
						String returnUrl = getContextUrl(req)+REDIRECT_URI+"?method="+getPaySystem().getMethod().getName()+"&accountId="+accId+"&invAmount="+req.getParameter("invAmount")+"&invDescr="+req.getParameter("invDescr");
					    YandexMoney ym = new YandexMoneyImpl(CLIENT_ID);  
					     
					    Collection<Permission> scope = new LinkedList<Permission>(); 
					    scope.add(new MoneySource(true, true)); // на чтение номера ЯД и проведение операций на платежных средствах 
					    scope.add(new PaymentP2P().limit(30, "1000")); // на проведение p2p-платежей 
					   
					    String codeReqUri = ym.authorizeUri(scope, returnUrl);
					    // перенаправляем пользователя по полученному адресу 
					    resp.sendRedirect(codeReqUri);
					    
					    // A null page together with the committed redirect makes
					    // UserHandler.service return without forwarding.
					    return null;    
				}else{
						// The token exchange is passed the same redirect URI as the authorization request.
						String returnUrl = getContextUrl(req)+REDIRECT_URI+"?method="+getPaySystem().getMethod().getName()+"&accountId="+accId+"&invAmount="+req.getParameter("invAmount")+"&invDescr="+req.getParameter("invDescr");
				    
					    YandexMoneyImpl ym = new YandexMoneyImpl(CLIENT_ID);
					   
					    // On success the token is cached in the session and saved as a contract
					    // attribute, so later sessions find it through the lookup above.
					    ReceiveOAuthTokenResponse rsp = ym.receiveOAuthToken(code, returnUrl); 
					    if( rsp.isSuccess() ){
					    	session.setAttribute("token", rsp.getAccessToken());
					    	token = rsp.getAccessToken();
							obj4_unidata obj = new obj4_unidata();
							obj.setMod_name("contract");
							obj.setMod_key(contract.getId()+"");
							obj.setAttribute_name("ym_token");
							obj.setAttribute_value(token);
							updateElement(obj);
					    }else{
					    	throw new Exception( customer.getProp().getProperty("payment_receive_error") +rsp.getError());
					    }         
				}
			}
		
			try{
				// The invoice is created before the service is contacted; invoiceId is kept so
				// each failure path below can delete it.
				Invoice invoice = createInvoice(accId, req, getPaySystem().getMethod());
				
				int invoiceId = invoice.getId();
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("sum",Math.round(invoice.getAmount())+"");
				map.put("descr",invoice.getDescr());
				
				YandexMoneyImpl ym = new YandexMoneyImpl(CLIENT_ID); 
				RequestPaymentResponse rpresp = ym.requestPaymentP2P(token, YANDEX_ACCOUNT, BigDecimal.valueOf(invoice.getAmount()), invoice.getDescr(), invoice.getDescr()); 
			    if( rpresp.isSuccess() ){
			    	// The request id is passed through the session and read back for the
			    	// processing call.
			    	session.setAttribute("requestId", rpresp.getRequestId());
			    	
			    }else{
			    	deleteInvoice(invoiceId, customer.getLang());
			    	throw new Exception( customer.getProp().getProperty("payment_receive_error") +rpresp.getError());
			    }	
			    
			    String requestId = (String)session.getAttribute("requestId");

			    ProcessPaymentResponse presp = null;
			    try
			    {
			    	ym = new YandexMoneyImpl(CLIENT_ID);
			    	// Any exception from processing deletes the invoice and is rethrown as a
			    	// generic payment error, so the specific catches below do not see it.
			    	presp=  ym.processPaymentByWallet(token, requestId);
			    }catch(Exception e){
			    	deleteInvoice(invoiceId, customer.getLang());
			    	throw new Exception( customer.getProp().getProperty("payment_receive_error") +e.getMessage());
			    }
			   if( presp.isSuccess() ){
				    // Marks the paid invoice with status 60 and redirects to the payments list for
				    // this account.
				    updatePaymentStatus(invoiceId, 60);
				    
				   
				    resp.sendRedirect( "/payments?accountId="+accId );
		       }else{	    			    	
		    	   deleteInvoice(invoiceId, customer.getLang());
		    	   throw new Exception( customer.getProp().getProperty("payment_receive_error") +presp.getError());
		       }

			}catch (InternalServerErrorException e) { 
				// Exceptions from requestPaymentP2P reach these catches and get their own
				// localized message prefixes.
				throw new Exception( customer.getProp().getProperty("payment_yandex_error") +e.getMessage());
			}catch (InsufficientScopeException e) {
				throw new Exception( customer.getProp().getProperty("payment_insufficient_privileges")+e.getMessage());
			}
			  
			return getPage();
		}
		 
	}

	protected String getContextUrl( HttpServletRequest req){
		StringBuilder url = new StringBuilder();
		url.append( req.getRequestURL().substring(0, req.getRequestURL().length() - req.getRequestURI().length()) );
		url.append(req.getContextPath());
		return url.toString();
	}
		   
	 private void loadPropertiesFromDefaultLocation(HttpServletRequest req) {
		 if( CLIENT_ID != null )return;
		 Properties clientprops = new Properties();
		 try {
			// A missing resource yields a null stream, so load throws and the error is only
			// logged, leaving CLIENT_ID null.
			InputStream inputStream = req.getSession().getServletContext().getResourceAsStream("/WEB-INF/config/yandex.properties");
			clientprops.load(inputStream);
			CLIENT_ID = clientprops.getProperty("client_id");
			YANDEX_ACCOUNT = clientprops.getProperty("account");
		} catch (Exception e) {
			logger.error("No Property files found or error reading them",e);
		}
	 
	 }

	@Override
	public String getPage() {
		return "payments";
	}
			 
}
