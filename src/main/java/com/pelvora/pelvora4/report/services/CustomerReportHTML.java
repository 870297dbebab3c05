/*
 * Renders the customer card as hand-built HTML instead of a JDBR template. It joins the header
 * (html format only), content and footer templates, then replaces %...% placeholders with
 * HTML-escaped contract and Customer values. It builds table rows for accounts, acctunits and
 * services, using the CustomerReport beans for parameter text, block status and period.
 * replaceParams finishes the page, which is returned as UTF-8 bytes. Errors follow the same
 * pattern as CustomerReport: PelvoraException is logged and rethrown, anything else is wrapped.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_contract;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class CustomerReportHTML extends AbstractReportService implements
		IReportService {

	public CustomerReportHTML(ReportServiceFactoryImpl factory) {
		super();
		setFactory(factory);
	}

	public String getDescription(String lang) {
		return Messages.getString("CustomerReportHTML.descr", lang);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected byte[] genReport(Map<String, Object> params, String format)
			throws PelvoraException {
		long startTime = System.currentTimeMillis();

		String lang = (String) params.get("locale");
		String templ = "";
		// The header is added only for the html format; content and footer are always added.
		if (format.equals("html")) {
			templ += loadTemplate(lang, HEADER_TEMPLATE);
		}
		// Load main content
		StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE);
		templ += content;

		// Load footer of page
		content = loadTemplate(lang, FOOTER_TEMPLATE);
		templ += content;

		// This step and the template loading sit outside the try, so a failure here escapes
		// without the logging done in the catch blocks.
		templ = templ.replace("%REPORT_NAME%", this.getName());

		try {
			Integer contractId = (Integer) params.get("contractId");

			// Null or non-positive ids fail with the not_specified message; an unknown id fails
			// with contr_with, the id and not_found, as in CustomerReport.
			if (contractId != null && contractId > 0) {
				collection<obj4_contract> coll = (collection) factory.getObjCollection("id=" + contractId,
                        1, 1, "contract");
				obj4_contract contract = coll.getById(contractId);
				if (contract == null) {
					throw new PelvoraException(Messages.getString(
							"CustomerReport.contr_with", lang)
							+ contractId
							+ Messages.getString("CustomerReport.not_found",
									lang));
				}

				collection<obj4_unidata> unidata = (collection) factory.getContractElements(
						"", contractId, 0,
						Integer.MAX_VALUE, "unidata");

				// The CustomerReport.Customer bean is used here only to parse unidata and to
				// choose the contract number.
				CustomerReport.Customer cust = new CustomerReport.Customer(contract,
						factory.isExtids() ? contract.getExt_id()
								: "" + contract.getId(), unidata);

				templ = templ.replace("%CONTRACT_NAME%", escapeHtml(contract.getName()));
				templ = templ.replace("%CONTRACT_NUMBER%", escapeHtml(cust.getId()));
				templ = templ.replace("%CONTRACT_TYPE%",
						escapeHtml(contract.getContracttype()));
				templ = templ.replace("%CONTRACT_STATUS%",
						escapeHtml(contract.getStatus()));
				// String.replace rejects a null replacement, so optional values become an empty
				// string instead of being escaped.
				templ = templ.replace("%CONTRACT_LOGIN%",
						contract.getWeb_username() == null ? "" : escapeHtml(contract.getWeb_username()));
				templ = templ.replace("%CONTRACT_PASSWORD%",
						contract.getWeb_password() == null ? "" : escapeHtml(contract.getWeb_password()));
				templ = templ.replace("%CONTRACT_ADDRESS%",
						cust.getAddress() == null ? "" : escapeHtml(cust.getAddress()));
				templ = templ.replace("%CONTRACT_PHONE%",
						cust.getPhone() == null ? "" : escapeHtml(cust.getPhone()));
				templ = templ.replace("%CONTRACT_EMAIL%",
						cust.getEmail() == null ? "" : escapeHtml(cust.getEmail()));
				templ = templ.replace("%CONTRACT_PASSPORT%",
						cust.getPassport() == null ? "" : escapeHtml(cust.getPassport()));

				// Fill table with Accounts data
				StringBuffer sb = new StringBuffer();
				// Each account becomes one row of id, currency and balance, where the id is
				// external or numeric as for the contract number; an empty list replaces the
				// placeholder with nothing.
				collection<obj4_account> acs = (collection) factory.getContractElements("",
						contractId, 1, Integer.MAX_VALUE, "account");
				for (obj4_account ac : acs.values()) {
					sb.append("<tr><td>")
							.append(escapeHtml(factory.isExtids() ? ac.getExt_id() : "" + ac.getId()))
							.append("</td><td>")
							.append(escapeHtml(ac.getHr_currency())).append("</td><td>")
							.append(ac.getBalance()).append("</td></tr>");
				}
				templ = templ.replace("%ACCOUNTS_TABLE%", sb.toString());

				// Fill table with Acctunits data
				sb = new StringBuffer();
				collection<obj4_acctunit> aus = (collection) factory.getContractElements("",
						contractId, 1, Integer.MAX_VALUE, "acctunit");

				// Each row shows the acctunit id, its unit type and the parameter text built by
				// CustomerReport.Acctunit, which is escaped because it can include the profile
				// name.
				for (obj4_acctunit au : aus.values()) {
					CustomerReport.Acctunit AU = new CustomerReport.Acctunit(au);
					sb.append("<tr><td>").append(au.getId()).append("</td><td>")
							.append(escapeHtml(au.getUnittype())).append("</td><td>")
							.append(escapeHtml(AU.getParams())).append("</td></tr>");
				}
				templ = templ.replace("%ACCTUNITS_TABLE%", sb.toString());

				// Fill table with Services data
				sb = new StringBuffer();
				collection<obj4_service> srv = (collection) factory.getContractElements("",
						contractId, 1, Integer.MAX_VALUE, "service");
				// Service rows reuse CustomerReport.Service for the block status and validity
				// period; every text cell goes through escapeHtml.
				for (obj4_service se : srv.values()) {
					CustomerReport.Service SE = new CustomerReport.Service(se);
					sb.append("<tr><td>").append(se.getId()).append("</td><td>")
							.append(escapeHtml(SE.getStatus())).append("</td><td>")
							.append(escapeHtml(se.getHr_tariff())).append("</td><td>")
							.append(escapeHtml(se.getHr_account())).append("</td><td>")
							.append(escapeHtml(SE.getPeriod())).append("</td><td>")
							.append(escapeHtml(se.getHr_acctunit())).append("</td></tr>");
				}
				templ = templ.replace("%SERVICES_TABLE%", sb.toString());
				// Replace template params with actual data
				templ = replaceParams(params, startTime, templ);

				return templ.getBytes("UTF-8");

			} else {
				throw new PelvoraException(Messages.getString(
						"CustomerReport.not_specified", lang));
			}
		} catch (PelvoraException e) {
			// PelvoraException is rethrown unchanged after logging; other failures, including the
			// checked UnsupportedEncodingException from getBytes, are wrapped unchecked.
			logger.error("Error of formation of the report " + getName(), e);
			throw e;
		} catch (Exception e) {
			logger.error("Error of formation of the report " + getName(), e);
			throw new RuntimeException(e);
		}
	}

	@Override
	protected String getDefaultName(String lang) {
		return Messages.getString("CustomerReportHTML.name", lang);
	}

	public Collection<String> getParams() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("contractId");
		return list;
	}

	/**
	 * Only html is offered, because the output is hand-built HTML text.
	 */
	public String[] getFormats() {
		return new String[] { "html" };
	}

	/**
	 * Escapes the five HTML-significant characters; for example a<b becomes a&lt;b. Null passes
	 * through as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		// The builder starts at the input length and grows when entities make the text longer.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
    /**
     * These template resources are joined in header, content, footer order to form the page.
     */
    public static final String HEADER_TEMPLATE = "templates/report_header.html";
    public static final String CONTENT_TEMPLATE = "templates/customer_content.html";
    public static final String FOOTER_TEMPLATE = "templates/report_footer.html";

}
