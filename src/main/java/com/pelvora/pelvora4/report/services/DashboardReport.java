/*
 * Renders the dashboard through the JDBR template dashboard.jdbr, with the title and current date
 * as variables and the rows from factory.getDashboard() as the data source. Each row's attribute
 * name is localized first. If loading the data fails, the error is logged and the report is still
 * rendered without the data source; a rendering failure is wrapped in RuntimeException.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DashboardReport extends AbstractReportService implements
		IReportService {
	public DashboardReport() {
		super();
	}

	public DashboardReport(ReportServiceFactoryImpl factory) {
		super();
		setFactory(factory);
	}

	@Override
	protected String getDefaultName(String lang) {
		return Messages.getString("DashboardReport.name", lang);
	}

	public String getDescription(String lang) {
		return Messages.getString("DashboardReport.description", lang);
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	protected byte[] genReport(Map<String, Object> params, String format) {
		String lang = (String) params.get("locale");
		Map<String, Object> dsList = new HashMap<String, Object>();
		Map<Object, Object> vars = new HashMap<Object, Object>();
		vars.put("title", getDefaultName(lang));

		try {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
					DateFormat.SHORT);
			vars.put("_DATE", df.format(new Date()));
			// This inner catch logs only the message, so the report still renders with no data
			// source.
			try {
				Vector<obj4_unidata> data = factory.getDashboard();
				// Translate name of parameter
				for (obj4_unidata u : data) {
					// Rows are changed in place: mod_key is looked up as a message key, and a
					// non-null result replaces the displayed attribute name.
					String name = Messages.getString(u.getMod_key(), lang);
					if (name != null) {
						// Translated name
						u.setAttribute_name(name);
					}
				}
				dsList.put("data", data);
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
			return getReportService().getReportBuf(
					getTemplateURL(lang, "dashboard.jdbr"), dsList, vars,
					format);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String[] getFormats() {
		return new String[] { "html", "pdf", "ods", "odt" };
	}

}
