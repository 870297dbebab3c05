/*
 * Builds an HTML page listing the debtors returned for a contract group and balance limit.
 * genReport joins the header (html only), content and footer templates, takes column captions from
 * properties extracted from the content template, and reads cell styles from
 * templates/debtors_styles.properties. It then fills a table with one row per debtor from
 * factory.getDebtors and substitutes the limit, group name and table into the joined template,
 * returned as UTF-8 bytes. DebtorsEmailReport reuses the constants, constructor and parameter list
 * but replaces genReport.
 */
package com.pelvora.pelvora4.report.services;

import com.pelvora.pelvora4.report.IReportService;
import com.pelvora.pelvora4.report.server.AbstractReportService;
import com.pelvora.pelvora4.report.server.ReportServiceFactoryImpl;
import com.pelvora.pelvora4.types.Debtors;
import com.pelvora.pelvora4.types.PelvoraException;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_cgroup;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The class generates subjects of debtors on a set sum and the contract
 * group.
 */
public class DebtorsReport extends AbstractReportService implements IReportService{
    /**
     * Parameter key for the balance limit, shared with DebtorsEmailReport.
     */
    protected static final String LIMIT = "limit";
    /**
     * Header, content and footer templates are joined in that order to form the page; the header
     * is used only for html output.
     */
    public static final String HEADER_TEMPLATE = "templates/report_header.html";
    public static final String CONTENT_TEMPLATE = "templates/debtors_content.html";
    public static final String FOOTER_TEMPLATE = "templates/report_footer.html";
    
    public DebtorsReport(ReportServiceFactoryImpl factory) {
        this.setFactory(factory);
    }
    
    @Override
    public String getDescription(String lang) {
        return Messages.getString("DebtorsReport.descr", lang);
    }
    
    @Override
    protected String getDefaultName(String lang) {
        return Messages.getString("DebtorsReport.name", lang);
    }
    
    @Override
    public Collection<String> getParams() {
        // These two names are the parameters genReport reads besides locale.
        List<String> list = new ArrayList<String>();
        list.add("contractGroupId");
        list.add(LIMIT);
        return list;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected byte[] genReport(Map<String, Object> params, String format) 
            throws PelvoraException {
        long startTime =  System.currentTimeMillis();
    	String lang = (String) params.get("locale");
    	// Download and process templates report.
    	String templ = "";
    	// For other formats the header is skipped, but the content and footer are still appended.
    	if (format.equals("html")) {
    		templ += loadTemplate(lang, HEADER_TEMPLATE);
    	}
    	StringBuilder content = loadTemplate(lang, CONTENT_TEMPLATE);
    	// Column captions such as contract and balance come from properties extracted from the
    	// content template before that template is appended.
    	Properties prop = extractProperties(content);
    	templ += content;
    	templ += loadTemplate(lang, FOOTER_TEMPLATE);
        try {
            Integer groupId = 0;
            if (params.get("contractGroupId") != null) {
                try {
                    // Unlike DebtorsEmailReport, a non-numeric group here is only logged and
                    // leaves groupId at 0.
                    groupId = Integer.parseInt(params.get("contractGroupId").toString());
                } catch (NumberFormatException e) {
                    logger.debug(e.getMessage(), e);
                }
            }
            obj4_cgroup group = null;
            // If the contract group is defined.
            if (groupId > 0) {
                Map<Object, ? extends obj4> coll = 
                        factory.getObjCollection("id=" + groupId, 1, 1, "cgroup");
                group = (obj4_cgroup) coll.get(groupId);
                // An id that matches no group aborts the report with a PelvoraException, which the
                // catch below logs and rethrows.
                if (group == null) {
                    throw new PelvoraException(
                            Messages.getString("DebtorsEmailReport.group_not_found", lang));
                }
            }
            
            Double limit = 0d;
            if (params.get(LIMIT) != null) {
                try {
                    // A non-numeric limit is logged and left at 0.
                    limit = Double.parseDouble(params.get(LIMIT).toString());
                } catch (NumberFormatException e) {
                    logger.debug(e.getMessage(), e);
                }
            }
            
            List<Debtors> debtors = factory.getDebtors(groupId, limit);      
            Properties styles = new Properties();
            // Styles come from a fixed file path; if it cannot be opened or read, the general
            // catch turns the failure into a RuntimeException, and the finally block closes the
            // stream even when load fails.
            FileInputStream in = new FileInputStream("templates/debtors_styles.properties");
            try {
            	styles.load(in);
            } finally {
        		in.close();
            }
            
            StringBuilder sb = new StringBuilder();
            String tableStyle = " style=\"" + styles.getProperty("tableStyle") + "\"";
            // The same cell style string is reused for every header and body cell.
            String style = " style=\"" + styles.getProperty("tdStyle") + "\"";
            sb.append("<table cellpadding=\"0\" cellspacing=\"0\" ").append(tableStyle).append(" >");
            sb.append("<thead align=\"center\" >");
            //Table header.
            sb.append("<tr>");
            sb.append("<th width=\"200px\" ").append(style).append(" >").append(prop.getProperty("contract")).append("</th>");
            sb.append("<th width=\"120px\" ").append(style).append(" >").append(prop.getProperty("account")).append("</th>");
            sb.append("<th width=\"100px\" ").append(style).append(" >").append(prop.getProperty("balance")).append("</th>");
            sb.append("<th width=\"100px\" ").append(style).append(" >").append(prop.getProperty("last_date")).append("</th>");
            sb.append("<th width=\"100px\" ").append(style).append(" >").append(prop.getProperty("services")).append("</th>");
            sb.append("</tr>");
            sb.append("</thead>");
            //Output of the subjects of debtors.
            sb.append("<tbody>");
            for (Debtors deb : debtors) {
                sb.append("<tr>");
                // Contract and account names pass through escapeHtml before being placed in the
                // cells.
                sb.append("<td").append(style).append(" >").append(escapeHtml(deb.getContractName())).append("</td>");
                sb.append("<td").append(style).append(" >").append(escapeHtml(deb.getAccountName())).append("</td>");
                // %12.2f pads to twelve characters with two decimals, so -150.5 becomes five
                // spaces followed by -150.50.
                sb.append("<td").append(style).append(" align=\"center\" >").append(String.format("%12.2f", deb.getBalance())).append("</td>");
                sb.append("<td").append(style).append(" align=\"center\" >")
                            .append(deb.getLastPay() != null ? df.format(deb.getLastPay()) : "&nbsp;").append("</td>");
                sb.append("<td").append(style).append(" >").append(deb.getServiceStr().length() > 0 ? deb.getServiceStr() : "&nbsp;").append("</td>");
                sb.append("</tr>");
            }
            sb.append("</tbody>");
            
            sb.append("</table>");
            // replaceParams runs before %CONTENT% is substituted, so it works on the template text
            // and never sees the table rows.
            templ = replaceParams(params, startTime, templ);
            templ = templ.replace("%LIMIT%", String.format("%12.2f", limit));
            // Without a group the name placeholder becomes empty; otherwise the group's hr value
            // is escaped.
            templ = templ.replace("%CONTRACT_GROUP_NAME%", group != null ? escapeHtml(group.getHr()) : "");
            templ = templ.replace("%CONTENT%", sb.toString());
            return templ.getBytes("UTF-8");
        } catch (PelvoraException e) {
            logger.error("Error of formation of the report " + getName(), e);
            throw e;
        } catch (Exception e) {
            logger.error("Error of formation of the report " + getName(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Escapes the five HTML-sensitive characters, so for example a<b becomes a&lt;b; null is
     * returned unchanged.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        // The builder is sized to the input length since most characters are copied unchanged.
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
