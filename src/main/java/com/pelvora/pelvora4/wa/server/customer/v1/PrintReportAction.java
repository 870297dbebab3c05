/*
 * Prepares a report for printing. The reportId parameter is looked up over RPC as a numeric id, or
 * as a report class name when it is not a number. Any accountId and serviceId request parameters
 * are written into the report's unidata. The report is then wrapped in a ReportDataImpl, which
 * gathers its parameters and the selectable options for them. Without a reportId the "reports"
 * view is returned, and a report that cannot be found throws report_not_found.
 */
package com.pelvora.pelvora4.wa.server.customer.v1;

import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_report;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.wa.server.customer.BaseUserHandler;
import com.thoughtworks.xstream.XStream;

import gnu.cajo.invoke.Remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PrintReportAction extends AbstractAction {

	public PrintReportAction(String rpcPath) {
		super(rpcPath);
	}

	@Override
	public String run(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		CustomerResourceImpl customer = getCustomer(req);
		String reportId = req.getParameter("reportId");
		if (reportId != null && reportId.length() != 0) {
			Object rpc = Remote.getItem(rpcPath);
			XStream xs = new XStream();
			obj4_report report = null;
			try {
				int id = Integer.parseInt(reportId);
				// Filter "id=N" with one row from offset 1; getById then picks the report with
				// that id from the result, or null.
				String tmp = (String) Remote.invoke(rpc, "collection_subset",
						new Object[] { "id=" + id, 1, 1, "report" });
				collection<obj4_report> coll = (collection<obj4_report>) xs.fromXML(tmp);
				report = coll.getById(id);
			} catch (NumberFormatException e) {
				// not a numeric id, look the report up by class name
				String tmp = (String) Remote.invoke(rpc, "collection_subset",
						new Object[] { "clazz=" + reportId, 1, 1, "report" });
				collection<obj4_report> coll = (collection<obj4_report>) xs.fromXML(tmp);
				// The first report returned is taken; an empty result leaves report null.
				for (obj4_report r : coll.values()) {
					report = r;
					break;
				}
			}
			if (report == null) {
				throw new PelvoraException(customer.getProp().getProperty("report_not_found"));
			} else {
				// Request values are written into the report's data before wrapping, so
				// ReportDataImpl sees them as parameters.
				addParameter(req, report, "accountId");
				addParameter(req, report, "serviceId");
				ArrayList<Object> list = new ArrayList<Object>();
				list.add(new ReportDataImpl(rpc, customer.getContract(), report));
				customer.setElements(list);
			}
		} else {
			return "reports";
		}
		return null;
	}

	/**
	 * Does nothing when the request lacks the parameter. Otherwise it creates the data vector on
	 * first use, overwrites the value of an entry with the same name found by
	 * BaseUserHandler.findParam, or appends a new entry.
	 */
	private void addParameter(HttpServletRequest req, obj4_report report, String param) {
		if (req.getParameter(param) != null) {
			obj4_unidata u = new obj4_unidata();
			u.setAttribute_name(param);
			u.setAttribute_value(req.getParameter(param));
			if (report.data == null) {
				report.data = new Vector<obj4_unidata>();
				report.data.add(u);
			} else {
				obj4_unidata obj = BaseUserHandler.findParam(param, report.data);
				if (obj == null) {
					report.data.add(u);
				} else {
					obj.setAttribute_value(req.getParameter(param));
				}
			}
		}
	}

	/**
	 * Read-only view of a report for the print page. params maps each report parameter name to its
	 * value, and values holds the selectable options for each recognised parameter. All lookups
	 * happen in the constructor, so it needs a working rpc handle.
	 */
	public static class ReportDataImpl {
		private obj4_report report;
		private Map<String, String> params = new HashMap<String, String>();
		private Map<String, Collection<Object>> values = new HashMap<String, Collection<Object>>();

		public ReportDataImpl(Object rpc, obj4_contract contract, obj4_report report) throws Exception {
			this.report = report;
			if (report.data != null) {
				for (obj4_unidata obj : report.data) {
					// A null value is stored as an empty string; a repeated name keeps its last
					// value.
					params.put(obj.getAttribute_name(), obj.getAttribute_value() != null ? obj.getAttribute_value() : "");
				}
			}

			// Each recognised parameter (serviceId, acctunitId, accountId or tariffId) costs one
			// remote call for its options; parameters the report does not declare cause no call.
			if (params.get("serviceId") != null) {
				// getContractElements returns a collection object directly, not the XML string
				// that collection_subset returns.
				collection objects = (collection) Remote.invoke(rpc, "getContractElements",
						new Object[] { "", contract.getId(), 1, Integer.MAX_VALUE, "service" });
				values.put("serviceId", objects.values());
			}

			if (params.get("acctunitId") != null) {
				collection objects = (collection) Remote.invoke(rpc, "getContractElements",
						new Object[] { "", contract.getId(), 1, Integer.MAX_VALUE, "acctunit" });
				values.put("acctunitId", objects.values());
			}

			if (params.get("accountId") != null) {
				collection objects = (collection) Remote.invoke(rpc, "getContractElements",
						new Object[] { "", contract.getId(), 1, Integer.MAX_VALUE, "account" });
				values.put("accountId", objects.values());
			}

			if (params.get("tariffId") != null) {
				// Tariffs are requested with an empty filter, not by contract, and arrive as XML
				// that XStream parses.
				String tariffColl = (String) Remote.invoke(rpc, "collection_subset",
						new Object[] { "", 1, Integer.MAX_VALUE, "tariff" });
				XStream xs = new XStream();
				collection objects = (collection) xs.fromXML(tariffColl);
				values.put("tariffId", objects.values());
			}
		}

		public Map<String, String> getParams() {
			return params;
		}

		public String getName() {
			return report.getName();
		}

		public String getClazz() {
			return report.getClazz();
		}

		public int getId() {
			return report.getId();
		}

		public Map<String, Collection<Object>> getValues() {
			return values;
		}
	}

}
