/*
 * Shows one contract service and lets the customer set or clear its user block time. run fetches
 * the service by id through the remote cajo object and wraps it as Service at index 0 of the
 * customer's elements. It then appends the service's accounting units and compares the blockTime
 * parameter with the stored value. Only on a change does it update the service remotely and log
 * the change. The nested Service class turns the raw service into display strings.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.wa.server.customer.Utils;
import com.thoughtworks.xstream.XStream;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceAction extends AbstractAction {

	protected DateFormat dtf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
			DateFormat.MEDIUM);

	DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);

	public ServiceAction(String rpcPath) {
		super(rpcPath);
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		CustomerResourceImpl customer = getCustomer(req);

		String serviceId = req.getParameter("serviceId");

		// Without a serviceId only the list view name is returned, and no elements are set.
		if (serviceId == null || serviceId.length() == 0) {
			return "services";
		}

		// Parsed up front so only a number goes into the remote query
		int id = Integer.parseInt(serviceId);

		Object rpc = gnu.cajo.invoke.Remote.getItem(rpcPath);
		@SuppressWarnings("unchecked")
		collection<obj4_service> list = (collection<obj4_service>) gnu.cajo.invoke.Remote
				.invoke(rpc, "getContractElements", new Object[] {
						"id=" + id, customer.getContract().getId(), 0,
						1, "service" });
		// A missing result ends the request with an exception before the customer's elements are
		// replaced.
		obj4_service service = list.getById(id);
		if (service == null) {
			throw new Exception("Service is not found");
		}

		ArrayList<Object> elements = new ArrayList<Object>();
		elements.add(new Service(service, customer));
		customer.setElements(elements);

		collection<obj4_acctunit> acctlist = null;
		String[] accts = service.getAcctunit_list() != null ? service
				.getAcctunit_list().split(",") : null;
		// Builds an OR query from the comma-separated list, so "3,7" gives "id=3 or id=7".
		if (accts != null && accts.length > 0) {
			String query = "";
			for (String a : accts) {
				if (query.length() > 0)
					query += " or ";
				query += "id=" + a;
			}
			acctlist = (collection<obj4_acctunit>) gnu.cajo.invoke.Remote
					.invoke(rpc, "getContractElements", new Object[] { query,
							customer.getContract().getId(), 0, Integer.MAX_VALUE, "acctunit" });
			elements.addAll(acctlist.values());
		}

		long newTime = service.getBlocked_by_user();
		String v = req.getParameter("blockTime");

		// An absent parameter keeps the stored time and a blank one clears it to 0. Other text is
		// tried first as a medium date-time, then as a medium date. If both fail, the error is
		// only logged and the stored time is kept.
		if (v != null) {
			if (v.trim().length() == 0) {
				newTime = 0;
			} else {
				try {
					newTime = dtf.parse(v).getTime();
				} catch (Exception e) {
					try {
						newTime = df.parse(v).getTime();
					} catch (Exception e1) {
						logger.debug(e1.getMessage(), e1);
					}
				}
			}
		}

		// The remote update returns the saved service as XStream XML. The log entry is written
		// only when the returned block time equals the requested one, and a failing log call is
		// rethrown as PelvoraException.
		if (newTime != service.getBlocked_by_user()) {
			service.setBlocked_by_user(newTime);
			String tmp = (String) gnu.cajo.invoke.Remote.invoke(rpc,
					"update_element", service);
			XStream xs = new XStream();
			obj4_service newservice = (obj4_service) xs.fromXML(tmp);
			try {
				if (newservice.getBlocked_by_user() == newTime) {
					gnu.cajo.invoke.Remote.invoke(rpc, "logging", new Object[] { newservice.getContract_id(), "service",
							newservice.getId(), "update", "blocked_by_user=" + newTime, customer.getUserName(),
							Utils.safeGetRemoteAddr(req) });
				}
			} catch (Exception e) {
				throw new PelvoraException(e);
			}
		}

		return "service";
	}

	/**
	 * Read-only view of a service for the page. Every date uses a medium date-only format, and a
	 * block time of 0 means not set.
	 */
	public static class Service {

		private obj4_service srv;

		private DateFormat dtf = DateFormat.getDateInstance(DateFormat.MEDIUM);

		private CustomerResourceImpl customer;

		public Service(obj4_service srv, CustomerResourceImpl customer) {
			this.srv = srv;
			this.customer = customer;
		}

		public int getId() {
			return srv.getId();
		}

		/**
		 * Joins the admin, user and billing block tags with "<br>", so admin and user blocks give
		 * "ADM_BLK [date]<br>USR_BLK [date]". With no block set it returns "ACTIVE".
		 */
		public String getStatus() {
			String out = "";
			if (srv.getBlocked_by_admin() > 0)
				out += "ADM_BLK [" + dtf.format(new Date(srv.getBlocked_by_admin()))
						+ "]";
			if (srv.getBlocked_by_user() > 0)
				out += (out.length() > 0 ? "<br>" : "") + "USR_BLK ["
						+ dtf.format(new Date(srv.getBlocked_by_user())) + "]";
			if (srv.getBlocked_by_billing() > 0)
				out += (out.length() > 0 ? "<br>" : "") + "BILL_BLK ["
						+ dtf.format(new Date(srv.getBlocked_by_billing())) + "]";
			if (out.length() == 0)
				return "ACTIVE";
			return out;
		}

		public String getBlockedByUser() {
			if (srv.getBlocked_by_user() == 0)
				return "";
			return dtf.format(new Date(srv.getBlocked_by_user()));
		}

		public String getWhenCreated() {
			return dtf.format(new Date(srv.getWhen_created()));
		}

		public int getAccountId() {
			return srv.getAccount_id();
		}

		public String getAccount() {
			return srv.getHr_account();
		}

		public String getValidFrom() {
			return longToText(srv.getValid_from());
		}

		public String getValidUntil() {
			return longToText(srv.getValid_until());
		}

		/**
		 * The values 0 and 1 map to the localized "past" and "infinite" texts, and any other value
		 * is formatted as a millisecond timestamp.
		 */
		private String longToText(long valid) {
			if (valid == 0)
				return customer.getProp().getProperty("past");
			if (valid == 1)
				return customer.getProp().getProperty("infinite");
			return dtf.format(valid);
		}

	}

}
