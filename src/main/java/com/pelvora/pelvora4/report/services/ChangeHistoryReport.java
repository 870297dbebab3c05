/*
 * Produces a change-history report for a single contract as UTF-8 bytes. genReport joins the
 * header (html only), content and footer templates, checks and loads the contract, and fills its
 * name. It reads the contract's change entries through the factory's ChangesDAO and renders them
 * as a styled HTML table. Captions, action names and object type names in that table come from the
 * content template's properties. Errors are logged: PelvoraException is rethrown and others are
 * wrapped in a RuntimeException.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.ChangesDAO;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.ChangeEntry;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.obj4_contract;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * ChangeHistoryReport class implements<br>
 * a service which makes the report from the change log.<br>
 * 
 */
public class ChangeHistoryReport extends AbstractReportService implements IReportService {
	/**
	 * Template paths joined in order; the header and footer are the same files the account report
	 * uses.
	 */
	public static final String HEADER_TEMPLATE = "templates/report_header.html";
	public static final String CONTENT_TEMPLATE = "templates/history_content.html";
	public static final String FOOTER_TEMPLATE = "templates/report_footer.html";

	public ChangeHistoryReport(ReportServiceFactoryImpl factory) {
		setFactory(factory);
	}

	/**
	 * Replaces the five HTML-special characters with entities; null input gives null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	protected String getDefaultName(String lang) {
		return Messages.getString("ChangeHistoryReport.name", lang);
	}

	@Override
	public String getDescription(String lang) {
		return Messages.getString("ChangeHistoryReport.description", lang);
	}

	/**
	 * Names of the parameters this report declares; genReport reads contractId from params.
	 */
	@Override
	public Collection<String> getParams() {
		List<String> list = new ArrayList<String>();
		list.add("contractGroupId");
		list.add("contractId");
		return list;
	}

	/**
	 * Needs locale and a positive contractId in params; format only decides whether the header is
	 * included.
	 */
	@Override
	protected byte[] genReport(Map<String, Object> params, String format) throws PelvoraException {
		final long startTime = System.currentTimeMillis();
		final String lang = (String) params.get("locale");
		String templ = "";
		// For any format other than html, the output starts directly with the content template.
		if (format.equals("html"))
			templ += loadTemplate(lang, HEADER_TEMPLATE);
		StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE);
		Properties prop = extractProperties(content);
		templ += content;
		templ += loadTemplate(lang, FOOTER_TEMPLATE);

		try {
			Integer contractId = (Integer) params.get("contractId");
			if (contractId == null || contractId <= 0)
				throw new PelvoraException(Messages.getString("CustomerReport.not_specified", lang));
			collection<obj4_contract> coll = (collection) factory.getObjCollection("id=" + contractId, 1, 1, "contract");
			obj4_contract contract = coll.getById(contractId);
			if (contract == null)
				throw new PelvoraException(Messages.getString("CustomerReport.contr_with", lang)
						+ contractId + Messages.getString("CustomerReport.not_found", lang));
			// The contract name is filled before the table is built, so the name placeholder is
			// replaced in the template text only.
			templ = templ.replace("%CONTRACT_NAME%", escapeHtml(contract.getName()));

			ChangesDAO dao = factory.getChangesDAO();
			// The change entries are requested with contractId as the third argument and null for
			// the first two.
			List<ChangeEntry> list = dao.getList(null, null, contractId);

			Properties styles = new Properties();
			// Styles come from a file relative to the working directory, and the stream is closed
			// in finally even when loading fails.
			FileInputStream in = new FileInputStream("templates/history_styles.properties");
			try {
				styles.load(in);
			} finally {
				in.close();
			}

			StringBuilder sb = new StringBuilder();
			String tableStyle = " style=\"" + styles.getProperty("tableStyle") + "\"";
			String style = " style=\"" + styles.getProperty("tdStyle") + "\"";
			sb.append("<table cellpadding=\"0\" cellspacing=\"0\" " + tableStyle + ">");
			sb.append("<thead align=\"center\" >");
			sb.append("<tr>");
			sb.append("<th width=\"90px\" " + style + " >").append(prop.getProperty("date")).append("</th>");
			sb.append("<th width=\"90px\" " + style + " >").append(prop.getProperty("who_changed")).append("</th>");
			sb.append("<th width=\"100px\" " + style + " >").append(prop.getProperty("change_type")).append("</th>");
			sb.append("<th width=\"100px\"").append(style).append(" >").append(prop.getProperty("object")).append("</th>");
			sb.append("<th width=\"320px\"").append(style).append(" >").append(prop.getProperty("changing")).append("</th>");
			sb.append("</tr>");
			sb.append("</thead>");
			sb.append("<tbody align=\"center\" >");
			for (ChangeEntry entry : list) {
				sb.append("<tr>");
				sb.append("<td ").append(style).append(" >").append(df.format(entry.getTime())).append("</td>");
				sb.append("<td").append(style).append(" >").append(escapeHtml(entry.getUser())).append("</td>");
				// Action and object type codes are shown through the template properties, so their
				// labels depend on the locale's template.
				sb.append("<td").append(style).append(" >").append(prop.getProperty(entry.getAction())).append("</td>");
				sb.append("<td").append(style).append(" >").append(prop.getProperty(entry.getType())).append(" (id=")
						.append(entry.getElementId()).append(")</td>");
				// An empty or missing change text renders as a non-breaking space so the cell
				// keeps its height.
				String changes = entry.getChanges();
				sb.append("<td align=\"left\" ").append(style).append(" >")
						.append(changes != null && changes.length() > 0 ? escapeHtml(changes) : "&nbsp;")
						.append("</td>");
				sb.append("</tr>");
			}
			sb.append("</tbody>");
			sb.append("</table>");
			// The table is inserted first, and replaceParams then runs over the whole text with
			// the request params and start time.
			templ = templ.replace("%CONTENT%", sb.toString());
			templ = replaceParams(params, startTime, templ);
			return templ.getBytes("UTF-8");
		} catch (PelvoraException e) {
			logger.error("Error of formation of the report " + getName(), e);
			throw e;
		} catch (Exception e) {
			logger.error("Error of formation of the report " + getName(), e);
			throw new RuntimeException(e);
		}
	}
}
