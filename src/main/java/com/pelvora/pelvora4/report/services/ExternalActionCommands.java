/*
 * Builds an HTML report of recorded external-agent commands over a date range. genReport joins the
 * header (html only), content and footer templates and fills the date, data source and contract
 * placeholders. It then asks the ExternalActionDAO for records by period, data source id and the
 * chosen contract's accounting-unit list. The records are walked twice: first to cache display
 * strings for data source ids and IP addresses, then to write one table row each, followed by a
 * record count.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.ExternalActionDAO;
import com.pelvora.pelvora4.report.server.NumUtils;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.EACRecord;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.obj4_contract;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Report for accounting operations with the control commands of 
 * agents of external management of devices.
 */
public class ExternalActionCommands extends AbstractReportService implements IReportService{
    /**
     * All three template paths are built on this prefix.
     */
    public static final String TEMPLATE_PATH = "templates/";
    public static final String HEADER_TEMPLATE = TEMPLATE_PATH + "report_header.html";
    public static final String CONTENT_TEMPLATE = TEMPLATE_PATH + "extaction_content.html";
    public static final String FOOTER_TEMPLATE = TEMPLATE_PATH + "report_footer.html";
    
    /**
     * This constructor sets no factory, and genReport calls factory.getExternalActionDAO, so a
     * factory must be set before a report is generated.
     */
    public ExternalActionCommands() {
    }
    
    public ExternalActionCommands(ReportServiceFactoryImpl factory) {
        this.setFactory(factory);
    }
    
    @Override
    protected String getDefaultName(String lang) {
        return Messages.getString("ExternalActionCommands.name", lang);
    }
    
    @Override
    public String getDescription(String lang) {
        return Messages.getString("ExternalActionCommands.description", lang);
    }
    
    /**
     * Returns the list of report parameters.
     */
    @Override
    public Collection<String> getParams() {
        // Only datasource and contractId are read under these names; genReport takes the range
        // from the startDate and endDate entries.
        List<String> list = new ArrayList<String>();
        list.add("datasource");
        list.add("period");
        list.add("contractId");
        return list;
    }
    /**
     * This method generates the report through data accepted with
     * parameters' map params. startDate and endDate must be Date values;
     * datasource and contractId are optional.
     */
    @Override
    protected byte[] genReport(Map<String, Object> params, String format) 
            throws PelvoraException {
        long startTime =  System.currentTimeMillis();
    	String lang = (String) params.get("locale");
    	// Download and process templates report.
    	String templ = "";
    	if (format.equals("html")) {
    		templ += loadTemplate(lang, HEADER_TEMPLATE);
    	}
    	StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE);
    	Properties prop = extractProperties(content);
    	templ += content;
    	templ += loadTemplate(lang, FOOTER_TEMPLATE);
    	// Obtain source settings data.
        Date startDate = (Date)params.get("startDate");
        Date endDate = (Date)params.get("endDate");
        // Values are turned into strings first, so a missing key is passed as "null"; 0 is the
        // fallback, and a data source of 0 is shown as any.
        int ds_id = NumUtils.safeParseInt(params.get("datasource") + "", 0);
        int contract_id = NumUtils.safeParseInt(params.get("contractId") + "", 0);
        List<obj4_contract> ct = null; String unit_list = null;
        try {
            // Lookup errors are ignored and leave ct null; the contract then shows as ?? and a
            // null unit list is passed to the DAO.
            if (contract_id != 0) ct = this.factory.getContracts("id=" + contract_id, "contract");
        } catch (Exception e) {}
        obj4_contract c_x = null;
        if (ct != null && ct.size()>0) {
            c_x = ct.get(0);
            // Only the first matching contract is used, and its accounting-unit list is passed to
            // the DAO as the unit filter.
            unit_list = c_x.getAcctunit_list();
        }
        
        templ = templ.replace("%startDate%", this.dtf.format(startDate));
        templ = templ.replace("%endDate%", this.dtf.format(endDate));
        // A data source id of 0 shows the template's any caption; otherwise, for example, 5 shows
        // as ID=5.
        templ = templ.replace("%DATASOURCE%", ds_id == 0 ? prop.getProperty("any") : 
            "ID="+ds_id);
        // Contract 0 shows the all_contracts caption; a set id whose lookup failed or found
        // nothing shows ??.
        templ = templ.replace("%CONTRACT%",
        		contract_id == 0 ? prop.getProperty("all_contracts") : c_x != null ? 
                    escapeHtml(c_x.getHr()) : "??");
        // DAO for external action records.
        ExternalActionDAO dao = factory.getExternalActionDAO();
        try {
        	Properties styles = new Properties();
        	FileInputStream in = new FileInputStream("templates/extaction_styles.properties");
        	try {
	        	styles.load(in);
	        } finally {
        		// The stream is closed even if loading fails; errors in opening or reading reach
        		// the catch at the end and become a RuntimeException.
        		in.close();
        	}
        	// Build the table of recorded commands.
            StringBuilder sb = new StringBuilder();
            String style = " style=\"" + styles.getProperty("tdStyle") + "\"";
            sb.append("<table cellpadding=\"2\" cellspacing=\"0\" ").append(style).append(" >");
            sb.append("<thead align=\"center\">");
            sb.append("<tr>");
            sb.append("<th ").append(style).append(" >").append(prop.getProperty("date")).append("</th>");
            sb.append("<th ").append(style).append(" >").append(prop.getProperty("source")).append("</th>");
            sb.append("<th ").append(style).append(" >").append(prop.getProperty("external_agent")).append("</th>");
            sb.append("<th ").append(style).append(" >").append(prop.getProperty("command")).append("</th>");
            sb.append("<th ").append(style).append(" >").append(prop.getProperty("accntunit")).append("</th>");
            sb.append("<th ").append(style).append(" >").append(prop.getProperty("ip")).append("</th>");
            sb.append("</tr>");
            sb.append("</thead>");
            sb.append("<tbody align=\"center\" >");
            // Records are fetched after the table header is built, and the same vector is iterated
            // twice below.
            Vector<EACRecord> records = dao.getRecords(startDate, endDate, ds_id, unit_list);
            // Cache display strings for data sources and IP addresses.
            HashMap<Integer, String> datasources = new HashMap<Integer, String>();
            HashMap<Long, String> ips = new HashMap<Long, String>();
            for (EACRecord rec : records) {
            	// Each distinct ds_id and IP value is converted once; later rows with the same
            	// value reuse the cached string.
            	if (datasources.get(rec.ds_id) == null) {
            		datasources.put(rec.ds_id, String.valueOf(rec.ds_id));
            	}
            	if (ips.get(rec.remote_agent_ip) == null) {
            		// Agent and unit addresses share one map keyed by the numeric IP, so an
            		// address used in both roles is converted only once.
            		ips.put(rec.remote_agent_ip, NumUtils.longToIp(rec.remote_agent_ip));
            	}
            	if (ips.get(rec.unit_ip) == null) {
            		ips.put(rec.unit_ip, NumUtils.longToIp(rec.unit_ip));
            	}
            }
            // Output the table rows.
            for (EACRecord rec : records) {
            	sb.append("<tr>");
            	sb.append("<td ").append(style).append(" >").append(this.dtf.format(rec.date))
            		.append("</td>");
            	sb.append("<td ").append(style).append(" >").append(datasources.get(rec.ds_id))
	        		.append("</td>");
            	sb.append("<td ").append(style).append(" >").append(ips.get(rec.remote_agent_ip))
	        		.append("</td>");
            	// The command is passed through String.valueOf and escaped; the other cells are
            	// numbers, dates or converted addresses.
            	sb.append("<td ").append(style).append(" >").append(escapeHtml(String.valueOf(rec.command)))
	        		.append("</td>");
            	sb.append("<td ").append(style).append(" >").append(rec.unit_id)
	        		.append("</td>");
            	String unit_s = ips.get(rec.unit_ip);
            	// A prefix length strictly between 0 and 32 is appended, so 24 gives address/24,
            	// while 32 or 0 leaves the bare address.
            	if (rec.unit_maskbits < 32 && rec.unit_maskbits > 0) {
            		unit_s += "/" + rec.unit_maskbits;
            	}
            	sb.append("<td ").append(style).append(" >").append(unit_s)
	        		.append("</td>");
            	sb.append("</tr>");
            }
            sb.append("</tbody>");
            sb.append("</table>");
            // A record-count line follows the table: the records caption, then for example 3 for
            // three rows.
            sb.append("<br><br>"+prop.getProperty("records") + records.size()+"<br>");
            templ = templ.replace("%CONTENT%", sb.toString());
            // Here %CONTENT% is substituted before replaceParams, so replaceParams also runs over
            // the table text.
            templ = replaceParams(params, startTime, templ);
            return templ.getBytes("UTF-8");
        } catch (Exception e) {
            logger.error("Error of formation of the report " + getName(), e);
            // Any failure in the table phase is logged and wrapped in a RuntimeException; nothing
            // in this block is rethrown as a PelvoraException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Escapes the five HTML-sensitive characters, so for example "x" becomes &quot;x&quot;; null
     * is returned unchanged.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // The builder starts at the input length; each escaped character makes the output longer.
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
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
}
