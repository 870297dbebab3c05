/*
 * Routes customer page requests through one servlet entry point. An optional "action" request
 * parameter selects an entry in the actions map, and the last URI segment, with its extension
 * replaced, selects an entry in the handlers map; the constructor fills both maps once. service
 * keeps a per-session CustomerResourceImpl under "cust", creating it and trying a remote IP
 * auto-login on first visit. It then runs the action, then the page handler, and forwards to the
 * theme's main.jsp with any error message stored on the customer. A handler that commits the
 * response ends the request before the forward.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.AbstractSQLEngine;
import com.pelvora.pelvora4.wa.server.PelvoraServlet;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.pelvora.pelvora4.wa.server.customer.Utils;
import com.pelvora.pelvora4.wa.types.LoggedUser;

import gnu.cajo.invoke.Remote;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class UserHandler extends BaseUserHandler {
	private static final long serialVersionUID = 1L;
		
	/**
	 * Prefix used for JSP forwards, giving "themes/v1/main.jsp", and appended to the base URL
	 * built by getBaseUrl.
	 */
	private final static String root = "themes/v1/";
	public final static String THEME_NAME = "blue";
	
	/**
	 * Keyed by the "action" parameter; an action runs before the page handler and may return a
	 * page name that replaces the path.
	 */
	protected Map<String, Action> actions;
	/**
	 * Keyed by page path; a path with no entry makes getHandler throw, and service shows that
	 * message as the error.
	 */
	protected HashMap<String, Action> handlers; 
	
	private final static String[] URLS = new String[]{"data", "accounts", "acctunits", "services", "reports", "support"};
	
	/**
	 * intiActions must run before intiHandlers because the "logout" handler reuses the action
	 * instance.
	 */
	public UserHandler(String rpc_path, Properties properties, AbstractSQLEngine db){
		super(rpc_path, properties, db);
		
		intiActions();
		intiHandlers();
	}

	protected void intiActions(){
		actions = new HashMap<String, Action>();
		
		actions.put("setlang", new LangAction(rpcPath) );
		actions.put("contract_params", new UpdateParamAction(rpcPath) );
		actions.put("closeMessage", new CloseMessageAction(rpcPath, this) );
		actions.put("new_user", new NewUserAction(rpcPath) );
		actions.put("deleteInvoice", new DeleteInvoiceAction(rpcPath, this) );
		actions.put("login", new LoginAction(rpcPath) );
		actions.put("logout", new LogoutAction(rpcPath) );
		actions.put("sendMessage", new SendMessageAction(rpcPath, this) );
		actions.put("recovery", new RecoveryAction(rpcPath, this) );
		actions.put("register", new RegisterAction(rpcPath, this) );
	}			
	
	protected void intiHandlers(){
		Action emptyAction = new EmptyAction(); //nothing to do
		
		handlers = new HashMap<String, Action>();
		handlers.put("data", new DataAction(rpcPath) );
		handlers.put("accounts", new AccountsAction(rpcPath) );
		handlers.put("acctunits", new AcctunitsAction(rpcPath) );
		handlers.put("services", new ServicesAction(rpcPath) );
		handlers.put("reports", new ReportsAction(rpcPath) );
		handlers.put("support", new SupportAction(rpcPath, this) );
		handlers.put("password", new ChangePasswordAction(rpcPath) );
		handlers.put("payments", new PaymentsAction(rpcPath, this) );
		handlers.put("payment", new PaymentAction(rpcPath, this) );
		handlers.put("printReport", new PrintReportAction(rpcPath) );
		handlers.put("openMessage", new MessageAction(rpcPath, this) );
		handlers.put("detailService", new ServiceAction(rpcPath) );
		handlers.put("attach", new AttachAction(rpcPath, this) );
		// Shares the LogoutAction instance from actions; if actions had no "logout" entry this
		// would store null and getHandler would still throw.
		handlers.put("logout", actions.get("logout") );
		
		// Pages with nothing to prepare still need an entry, or getHandler would throw for them.
		handlers.put("recovery", emptyAction);
		handlers.put("register", emptyAction);
		handlers.put("newdata", emptyAction);
	}	
	
	

	/**
	 * The exception from an unknown name is caught in service and becomes the page error, except
	 * for "logout", where it is only logged.
	 */
	public Action getAction(String name){
		Action action = actions.get(name);
		if( action == null )
			throw new RuntimeException("Not found action named '"+name+"'.");
		return action;
	}
	
	public Action getHandler(String name){
		Action action = handlers.get(name);
		if( action == null )
			throw new RuntimeException("Not found handler named '"+name+"'.");
		return action;
	}
	
	public void service(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		HttpSession session = req.getSession();	
		String path = PelvoraServlet.changeFileExtension(PelvoraServlet.extractLastPath(req.getRequestURI()), "");
        Cookie[] cookies = req.getCookies();
        // Defaults to "en" and takes the last "lang" cookie seen; it is applied only when a new
        // session customer is created.
        String lang = "en";
        if(cookies != null)
        	for(Cookie c : cookies){
        		if("lang".equals(c.getName()))
					lang = c.getValue();
        	}
        String error = null;
        String action = req.getParameter("action");
        
        // Logout runs before any session customer is created and ends the request without
        // forwarding; an error is only logged.
        if( "logout".equals(action) ){
        	try {
				getAction(action).run(req, resp);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			return;
        }
        // The logout page runs the "logout" handler. An error is only logged, and the method
        // returns without forwarding to main.jsp.
        if( "logout".equals(path)){
        	try {
				getHandler(path).run(req, resp);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			return;
        }
        		
		CustomerResourceImpl customer = (CustomerResourceImpl) session.getAttribute("cust");
        try{
        	if( customer == null ){                    		
        		customer = new CustomerResourceImpl();                    		
        		customer.setLang(lang);
        		customer.setBaseUrl(getBaseUrl(req));
        		customer.setThemeName(getThemeName());
        		customer.setUrls( getMenuUrls() );
        		session.setAttribute("cust", customer);
        		// Runs inside the try after the customer is already in the session, so a failed
        		// remote call is shown as an error on this visit.
        		loginByIp(customer,req);
        	}else if( !getThemeName().equals(customer.getThemeName()) ){
        		customer.setBaseUrl(getBaseUrl(req));
        		customer.setThemeName(getThemeName());
        		customer.setUrls( getMenuUrls() );    		
        	}
	        
			// Set before the action runs, so the action and the handler both see the requested
			// page.
			customer.setActivePage(path);
			
			if( action != null ){			
				// A non-null page returned by the action changes which handler runs next, not only
				// the page that is shown.
				String page = executeAction(action, req, resp);
				if(page!=null){
					customer.setActivePage(page);
					path = page;
				}
			}
			
			String page = runHandler(path, req, resp);			
			// A committed response means the handler has already redirected or written it, so
			// forwarding now would fail. A null page keeps the current one.
			if( resp.isCommitted() ) return;
			if( page != null ) customer.setActivePage(page);
		}catch(Exception e){
			logger.debug(e.getMessage(), e);
			error = e.getMessage();
		}
		
		// A null error clears the message left by an earlier request.
		customer.setError(error);
		forward(req, resp, "main");
	}

	
	/**
	 * Asks the remote service for a contract bound to the client address; a null result leaves the
	 * visitor anonymous. A match puts a LoggedUser under the "customer" session attribute and on
	 * the customer.
	 */
	private void loginByIp(CustomerResourceImpl customer, HttpServletRequest req) throws Exception{
		Object rpc = Remote.getItem( rpcPath);
		obj4_unidata param = new obj4_unidata();
		param.setMod_key( Utils.safeGetRemoteAddr(req) );
		obj4_contract contract = (obj4_contract) Remote.invoke(rpc, "getAutoLogin", param );
		if( contract != null){
			LoggedUser user = new LoggedUser(contract.getWeb_username() );
			user.setFrom( Utils.safeGetRemoteAddr(req) );
			user.setTheme( getThemeName() );
			req.getSession().setAttribute("customer", user);
			customer.setUser(user);
			customer.setContract(contract );
		}
	}
	
	protected String[] getMenuUrls() {
		return URLS;
	}
	
	protected String getBaseUrl(HttpServletRequest req){
		StringBuffer url = req.getRequestURL();
		String uri = req.getRequestURI();
		
		if(uri!=null && uri.length()>0){
			int i = url.lastIndexOf(uri);
			if( i>0 )
				url.delete(i, url.length());
		}
		url.append("/").append(getRoot());
		
		return url.toString();
	}
	
	private String executeAction(String actionName, HttpServletRequest req, HttpServletResponse resp) throws Exception {
			 Action action = getAction(actionName);
			 return action.run(req, resp);
	}
	
	private String runHandler(String path, HttpServletRequest req, HttpServletResponse resp) throws Exception {
		Action action = getHandler(path);
		return action.run(req, resp);
	}
	
	/**
	 * The page name is resolved under the theme root, so "main" becomes "themes/v1/main.jsp".
	 */
	private void forward(HttpServletRequest req, HttpServletResponse resp, String page) throws ServletException, IOException {
		RequestDispatcher dispatcher = req.getRequestDispatcher(getRoot()+page+".jsp");
		dispatcher.forward(req, resp);
	}

	public String getThemeName() {
		return THEME_NAME;
	}

	public String getRoot(){
		return root;
	}
	
}
