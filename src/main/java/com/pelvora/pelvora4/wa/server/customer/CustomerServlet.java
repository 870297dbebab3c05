/*
 * Routes each customer request to one of several handlers, chosen by theme name. init builds every
 * handler on the same SQL engine and RPC path and keys them by getThemeName. It then sets the
 * default theme from three sources, each overriding the last: the last registered handler, the
 * webadmin.user.theme property, and a root_url record fetched over RPC. service uses the session
 * user's theme when a handler exists for it, and the default otherwise.
 */
package com.pelvora.pelvora4.wa.server.customer;

import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.AbstractSQLEngine;
import com.pelvora.pelvora4.wa.server.MySQLEngineImpl;
import com.pelvora.pelvora4.wa.server.PelvoraServlet;
import com.pelvora.pelvora4.wa.server.customer.v1.UserHandler;
import com.pelvora.pelvora4.wa.server.customer.v2.VpnUserHandler;
import com.pelvora.pelvora4.wa.types.LoggedUser;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that provide an interface to billing for subscribers
 *
 */
public class CustomerServlet extends PelvoraServlet {
    /**
     * Static, so all instances share it and each init call overwrites it; the initial value is
     * replaced before any request is served.
     */
    private static String DEFAULT_THEME = "red";
	private static final long serialVersionUID = 1L;
	private AbstractSQLEngine db;
	private String rpc_path;
	/**
	 * Keyed by theme name; a handler whose name repeats an earlier one replaces it.
	 */
	private Map<String, BaseUserHandler> handlers = new HashMap<String, BaseUserHandler>();

    @Override
    public void init() throws ServletException {
		super.init();
		Properties p = (Properties)getServletContext().getAttribute("properties");
		db = MySQLEngineImpl.getSQLEngine(p);
		rpc_path = getRpcPath();
		BaseUserHandler handler;

		handler = new BlockUserHandler(rpc_path, p, db);
		handlers.put(handler.getThemeName(), handler);

		handler = new RedirectUserHandler(rpc_path, p, db);
		handlers.put(handler.getThemeName(), handler);

		handler = new AuthsvcUserHandler(rpc_path, p, db);
		handlers.put(handler.getThemeName(), handler);

		handler = new VpnUserHandler(rpc_path, p, db);
		handlers.put(handler.getThemeName(), handler);

		handler = new UserHandler(rpc_path, p, db);
		handlers.put(handler.getThemeName(), handler);

		handler = new com.pelvora.pelvora4.wa.server.customer.v0.UserHandler(rpc_path, p, db);
		handlers.put(handler.getThemeName(), handler);

		// The v0 handler, registered last, supplies the fallback theme when neither the property
		// nor the remote record gives one.
		DEFAULT_THEME = handler.getThemeName();

    	try {
			DEFAULT_THEME = p.getProperty("webadmin.user.theme", DEFAULT_THEME);

			Object rpc_obj = Remote.getItem(rpc_path);

			// The RPC call returns XML for at most one unidata record; XStream turns it into a
			// collection, and the lookup key below joins the filter's three values.
			String tmp = (String) Remote.invoke(rpc_obj, "collection_subset", new Object[] {"mod_name=backup_restore and mod_key=sys and attribute_name=root_url", 1, 1, "unidata"});
			XStream xs = new XStream();
			collection<obj4> col = (collection<obj4>) xs.fromXML(tmp);

			obj4_unidata obj = (obj4_unidata) col.get("backup_restoresysroot_url");
			// A record found overrides the property; any failure in the RPC call, parsing or casts
			// is logged and keeps the default set before it.
			if(obj!=null) DEFAULT_THEME = obj.getAttribute_value();

		} catch (Exception e) { logger.error(e); }
    }

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String theme = DEFAULT_THEME;
		// getSession() creates a session when none exists, so every request ends up with one.
		HttpSession session = req.getSession();
		LoggedUser user = (LoggedUser)session.getAttribute("customer");
		if (user != null && user.getTheme() != null) {
			String t = user.getTheme();
			if (handlers.containsKey(t)) {
				theme = t;
			}
		}
		// DEFAULT_THEME must name a registered handler, because get returns null for a key not in
		// the map.
		BaseUserHandler handler = handlers.get(theme);
		handler.service(req, resp);
	}
}
