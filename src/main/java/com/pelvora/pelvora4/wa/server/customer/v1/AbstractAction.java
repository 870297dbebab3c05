/*
 * Shared base for customer web actions: each action keeps the lookup name of a remote service and
 * invokes named methods on it to read contracts and elements, update data records and check
 * logins. State between requests lives in the CustomerResourceImpl stored in the session under
 * CUST_RESOURCE, which the helpers read back. login stores a LoggedUser beside that resource and
 * expects the resource to be in the session already, since it copies the resource's theme name.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.customer.Utils;
import com.pelvora.pelvora4.wa.types.LoggedUser;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public abstract class AbstractAction implements Action {

	/**
	 * Shared static logger, also used by subclasses such as the payment actions.
	 */
	public static Logger logger = Logger.getLogger(AbstractAction.class);

	/**
	 * The remote service is looked up by this name with Remote.getItem on every call; no service
	 * object is kept.
	 */
	protected String rpcPath;

	public AbstractAction(String rpcPath) {
		this.rpcPath = rpcPath;
	}

	/**
	 * Sends the whole obj4 record as the single argument of the remote update_element method.
	 */
	public void updateElement(obj4 obj) throws Exception {
		Object rpc = Remote.getItem(rpcPath);
		Remote.invoke(rpc, "update_element", obj);
	}

	/**
	 * Builds a contract attribute record keyed by the contract id as text and registers it in the
	 * resource's params map under its name, so later lookups find it. The value is left unset for
	 * the caller to fill before calling updateElement. The resource must hold a contract.
	 */
	protected obj4_unidata createContractParam(CustomerResourceImpl resource, String paramName) {
		obj4_unidata unit = new obj4_unidata();
		unit.setMod_name("contract");
		unit.setMod_key(resource.getContract().getId() + "");
		unit.setAttribute_name(paramName);

		resource.getParams().put(unit.getAttribute_name(), unit);
		return unit;
	}

	/**
	 * Returns null when no resource is stored; req.getSession() creates a session if none exists.
	 */
	protected CustomerResourceImpl getCustomer(HttpServletRequest req) {
		HttpSession session = req.getSession();
		CustomerResourceImpl customer = (CustomerResourceImpl) session.getAttribute(CUST_RESOURCE);
		return customer;
	}

	/**
	 * A parameter absent from the request is skipped, but an empty string is still sent. Unlike
	 * createContractParam, this does not touch the params map.
	 */
	protected void addParam(HttpServletRequest req, obj4_contract contract, String paramName) throws Exception {
		String value = req.getParameter(paramName);
		if (value != null) {
			obj4_unidata unit = new obj4_unidata();
			unit.setMod_name("contract");
			unit.setMod_key(contract.getId() + "");
			unit.setAttribute_name(paramName);
			unit.setAttribute_value(value);
			updateElement(unit);
		}
	}

	public obj4_contract getContract(String userName) throws Exception {
		Object rpc = Remote.getItem(rpcPath);
		obj4_contract obj = (obj4_contract) Remote.invoke(rpc, "getContract", new Object[] { userName });
		return obj;
	}

	/**
	 * Fetches every element of one type for a contract: empty query, offset 0, limit
	 * Integer.MAX_VALUE. The returned collection is used directly as the map.
	 */
	@SuppressWarnings("unchecked")
	public Map<Object, obj4> getContractElements(int contractId, String element) throws Exception {
		Object rpc = Remote.getItem(rpcPath);
		collection<obj4> coll = (collection) Remote.invoke(rpc, "getContractElements",
				new Object[] { "", contractId, 0, Integer.MAX_VALUE, element });
		return coll;
	}

	protected Map<Object, obj4> getElements(String element) throws Exception {
		return getElements(element, "");
	}

	/**
	 * collection_subset returns XML text, which XStream turns back into the collection. The
	 * one-argument overload passes an empty query.
	 */
	protected Map<Object, obj4> getElements(String element, String query) throws Exception {
		Object rpc = Remote.getItem(rpcPath);
		String tmp = (String) Remote.invoke(rpc, "collection_subset",
				new Object[] { query, 0, Integer.MAX_VALUE, element });

		XStream xs = new XStream();

		@SuppressWarnings("unchecked")
		collection<obj4> coll = (collection<obj4>) xs.fromXML(tmp);
		return coll;
	}

	/**
	 * The caller's address goes along as from; the Boolean reply is unboxed, so a null reply would
	 * throw.
	 */
	public boolean checkUser(String username, String password, String from) throws Exception {
		Object rpc = Remote.getItem(rpcPath);
		boolean result = (Boolean) Remote.invoke(rpc, "customer_login", new Object[] { username, password, from });
		return result;
	}

	/**
	 * On success, stores a LoggedUser under the session attribute customer, carrying the address
	 * and the resource's theme. The checkUser result is returned either way.
	 */
	public boolean login(HttpServletRequest req, String username, String password) throws Exception {
		String from = Utils.safeGetRemoteAddr(req);

		boolean result = checkUser(username, password, from);
		if (result) {
			LoggedUser user = new LoggedUser(username);
			user.setFrom(from);

			CustomerResourceImpl customer = getCustomer(req);
			user.setTheme(customer.getThemeName());

			req.getSession().setAttribute("customer", user);
		}
		return result;
	}

}
